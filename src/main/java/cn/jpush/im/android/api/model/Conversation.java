package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.exceptions.JMFileSizeExceedException;
import cn.jpush.im.api.BasicCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

public abstract class Conversation {

    protected String id;
    protected ConversationType type;
    protected String targetId;
    protected String latestText;
    protected ContentType latestType;
    protected long lastMsgDate;
    protected int unReadMsgCnt;
    protected String extra;
    protected String title;
    protected File avatar;
    protected Message latestMessage;
    protected Object targetInfo;

    public int getUnReadMsgCnt() {
        return unReadMsgCnt;
    }

    public abstract String getTargetId();

    public abstract String getLatestText();

    public abstract long getLastMsgDate();

    public abstract String getTargetAppKey();

    public abstract ContentType getLatestType();

    public abstract String getTitle();

    public abstract boolean resetUnreadCount();

    public abstract boolean setUnReadMessageCnt(int unReadMessageCnt);

    public abstract Message getMessage(int msgId);

    public abstract Message getMessage(long serverMsgId);

    public abstract Message getLatestMessage();

    public abstract Object getTargetInfo();

    public abstract List<Message> getAllMessage();

    public abstract List<Message> getMessagesFromOldest(int offset, int limit);

    public abstract List<Message> getMessagesFromNewest(int offset, int limit);

    public abstract boolean deleteMessage(int messageId);

    public abstract boolean deleteAllMessage();

    public abstract boolean updateConversationExtra(String extra);

    public abstract boolean updateMessageExtra(Message msg, String key, String value);

    public abstract boolean updateMessageExtra(Message msg, String key, Number value);

    public abstract boolean updateMessageExtra(Message msg, String key, Boolean value);

    public abstract boolean updateMessageExtras(Message msg, Map<String, String> map);

    public abstract Message createSendMessage(MessageContent content);

    public abstract Message createSendMessage(MessageContent content, String customFromName);

    public abstract Message createSendMessage(MessageContent content, List<UserInfo> atList, String customFromName);

    public abstract Message createSendMessageAtAllMember(MessageContent content, String customFromName);

    public abstract Message createSendTextMessage(String text);

    public abstract Message createSendTextMessage(String text, String customFromName);

    public abstract Message createSendImageMessage(File image) throws FileNotFoundException;

    public abstract Message createSendImageMessage(File imageFile, String customFromName) throws FileNotFoundException;

    public abstract Message createSendVoiceMessage(File voice, int duration) throws FileNotFoundException;

    public abstract Message createSendVoiceMessage(File voice, int duration, String customFromName) throws FileNotFoundException;

    public abstract Message createSendCustomMessage(Map<? extends String, ? extends String> map);

    public abstract Message createSendCustomMessage(Map<? extends String, ? extends String> map, String customFromName);

    public abstract Message createSendFileMessage(File file, String fileName) throws FileNotFoundException, JMFileSizeExceedException;

    public abstract Message createSendFileMessage(File file, String fileName, String customFromName) throws FileNotFoundException, JMFileSizeExceedException;

    public abstract Message createLocationMessage(double latitude, double longitude, int scale, String address);

    public abstract void retractMessage(Message message, BasicCallback callback);
}
