package cn.jpush.im.android.conversation;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;

import java.util.List;

public class MessageImpl extends Message {

    public String messageId;
    private String contentTypeString;
    private transient Object targetInfo;
    private transient int unreceiptCnt;
    private transient long unreceiptMtime;
    private int haveRead;
    private int customFromNameFlag;

    public MessageImpl(MessageDirect direct, MessageContent content, String fromID, String fromAppKey, String fromName,
                       String targetID, String targetAppKey, String targetName, ConversationType targetType, List<Long> atList) {
        this.direct = direct;
        this.content = content;
        this.contentType = content.getContentType();
        this.fromID = fromID;
        this.fromAppKey = fromAppKey;
        this.fromName = fromName;
        this.targetID = targetID;
        this.targetAppKey = targetAppKey;
        this.targetName = targetName;
        this.targetType = targetType;
        this.atList = atList;
    }

    /** 新消息的初始状态：发出的为 created，收到的为 receive_success */
    public void initDefaults() {
        status = direct == MessageDirect.send ? MessageStatus.created : MessageStatus.receive_success;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setServerMessageId(long serverMessageId) {
        this.serverMessageId = serverMessageId;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public void setContentTypeString(String contentTypeString) {
        this.contentTypeString = contentTypeString;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public void setTargetType(ConversationType targetType) {
        this.targetType = targetType;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public void setTargetInfo(Object targetInfo) {
        this.targetInfo = targetInfo;
    }

    public int getUnreceiptCnt() {
        return unreceiptCnt;
    }

    public void setUnreceiptCnt(int unreceiptCnt) {
        this.unreceiptCnt = unreceiptCnt;
    }

    public long getUnreceiptMtime() {
        return unreceiptMtime;
    }

    public void setUnreceiptMtime(long unreceiptMtime) {
        this.unreceiptMtime = unreceiptMtime;
    }

    public void setHaveRead(int haveRead) {
        this.haveRead = haveRead;
    }

    public void setCustomFromNameFlag(int customFromNameFlag) {
        this.customFromNameFlag = customFromNameFlag;
    }
}
