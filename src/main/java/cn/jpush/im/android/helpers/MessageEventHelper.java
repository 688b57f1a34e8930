package cn.jpush.im.android.helpers;

import android.content.Context;

import bolts.Task;

import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.conversation.ConversationImpl;
import cn.jpush.im.android.eventbus.EventBus;
import cn.jpush.im.android.storage.DbOperator;
import cn.jpush.im.android.utils.ApiGuard;
import cn.jpush.im.android.utils.HttpUtils;
import cn.jpush.im.api.BasicCallback;

import java.io.IOException;
import java.util.concurrent.Callable;

public class MessageEventHelper {

    /** 在后台请服务器撤回消息，成功后从会话中删除该消息 */
    public static void retractMessage(Context context, final long serverMsgId, final long uid,
                                      final ConversationImpl conversation, final Message message, final BasicCallback callback) {
        Task.call(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    HttpUtils.request("POST", "/retract/" + uid + "/" + serverMsgId);
                } catch (IOException e) {
                    ApiGuard.invokeCallback(callback, HttpUtils.ERROR_SERVER, e.getMessage());
                    return null;
                }
                conversation.deleteMessage(message.getId());
                ApiGuard.invokeCallback(callback, 0, "");
                return null;
            }
        }, DbOperator.BACKGROUND_EXECUTOR);
    }

    public static void notifyUnreadReset(ConversationImpl conversation, int oldUnreadCnt, long uid) {
        EventBus.getDefault().post(new ConversationRefreshEvent(conversation, ConversationRefreshEvent.Reason.UNREAD_CNT_UPDATED));
    }
}
