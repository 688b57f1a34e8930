package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.Conversation;

/** 会话需要刷新：未读数变化或漫游消息同步完成 */
public class ConversationRefreshEvent {

    public enum Reason {
        UNREAD_CNT_UPDATED, MSG_ROAMING_COMPLETE
    }

    private final Conversation conversation;
    private final Reason reason;

    public ConversationRefreshEvent(Conversation conversation, Reason reason) {
        this.conversation = conversation;
        this.reason = reason;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public Reason getReason() {
        return reason;
    }
}
