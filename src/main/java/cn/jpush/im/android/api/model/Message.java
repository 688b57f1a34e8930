package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;

import java.util.List;

public abstract class Message {

    // transient 的字段存于消息表各列，其余字段以 JSON 存储
    protected transient int id;
    protected transient long serverMessageId;
    protected transient MessageContent content;
    protected transient ContentType contentType;
    protected transient long createTime;
    protected transient MessageStatus status;
    protected transient ConversationType targetType;
    protected MessageDirect direct;
    protected String fromID, fromAppKey, fromName;
    protected String targetID, targetAppKey, targetName;
    protected List<Long> atList;

    public int getId() {
        return id;
    }

    public long getServerMessageId() {
        return serverMessageId;
    }

    public MessageContent getContent() {
        return content;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public long getCreateTime() {
        return createTime;
    }

    public MessageDirect getDirect() {
        return direct;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public String getFromID() {
        return fromID;
    }

    public String getFromName() {
        return fromName;
    }

    public String getTargetName() {
        return targetName;
    }

    public List<Long> getAtList() {
        return atList;
    }
}
