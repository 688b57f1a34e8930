package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.SessionInfo;
import cn.jpush.im.android.UnreadCounter;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.content.CustomContent;
import cn.jpush.im.android.api.content.FileContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.LocationContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.api.exceptions.JMFileSizeExceedException;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.common.UnreadNotifier;
import cn.jpush.im.android.eventbus.EventBus;
import cn.jpush.im.android.helpers.MessageEventHelper;
import cn.jpush.im.android.protocol.receipt.MessageReceipts;
import cn.jpush.im.android.storage.ConversationDbManager;
import cn.jpush.im.android.storage.DbOperator;
import cn.jpush.im.android.storage.GroupInfoCache;
import cn.jpush.im.android.storage.MessageDao;
import cn.jpush.im.android.storage.RoamingDao;
import cn.jpush.im.android.storage.UserInfoCache;
import cn.jpush.im.android.tasks.GetGroupInfoTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;
import cn.jpush.im.android.utils.ApiGuard;
import cn.jpush.im.android.utils.SdkLogger;
import cn.jpush.im.android.utils.SqlUtils;
import cn.jpush.im.api.BasicCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ConversationImpl extends Conversation implements Serializable {

    protected String myUsername, targetAppKey = "";
    private String targetName = "";
    private String ownerKey;
    private long lastReadMsgId = 0;
    /**
     * 缓存已经拉取过的消息ID，取出时比对，已拉过一次就不拉了
     */
    private Set<Long> serverMessageIds = null;
    private final static Object lock = new Object();

    private static final String[] STRINGS = decode(new String[] {
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", ""
    }, 1, 55, 7, 80, 37);

    private static final String[] ROAMING_STRINGS = decode(new String[] {"", ""}, 44, 27, 80, 36, 94);

    /**
     * 还原以循环异或方式保存的字符串
     */
    private static String[] decode(String[] encoded, int k0, int k1, int k2, int k3, int k4) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = k0;
                        break;
                    case 1:
                        mask = k1;
                        break;
                    case 2:
                        mask = k2;
                        break;
                    case 3:
                        mask = k3;
                        break;
                    default:
                        mask = k4;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    public ConversationImpl() {
        this.id = UUID.randomUUID().toString();
    }

    @Override
    public String getTargetId() {
        return targetId;
    }

    @Override
    public String getLatestText() {
        return latestText;
    }

    @Override
    public long getLastMsgDate() {
        return lastMsgDate;
    }

    @Override
    public String getTargetAppKey() {
        if (targetAppKey == null) {
            SdkLogger.warn(STRINGS[2], STRINGS[51]);
            if (ConversationType.single == this.type) {
                return JCoreInterface.getAppKey();
            }
            return "";
        } else {
            return targetAppKey;
        }
    }

    public final void setTargetAppKey(String targetAppKey) {
        this.targetAppKey = targetAppKey;
    }

    @Override
    public ContentType getLatestType() {
        return latestType;
    }

    public final void setId(String id) { this.id = id;}

    public final void setConversationType(ConversationType type) {
        this.type = type;
    }

    public final void setExtra(String extra) { this.extra = extra;}

    public final void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public final void setLatestText(String latestText) {
        this.latestText = latestText;
    }

    public final void setLastMsgDate(long lastMsgDate) {
        this.lastMsgDate = lastMsgDate;
    }

    public final void setUnReadMsgCnt(int unReadMsgCnt) {
        this.unReadMsgCnt = unReadMsgCnt;
    }

    public final void setLatestType(ContentType latestType) {
        this.latestType = latestType;
    }

    public final void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setAvatarFile(String path) {
        if (path == null) {
            avatar = null;
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            avatar = file;
        } else {
            avatar = null;
        }
    }

    public final String getMyUsername() {
        return myUsername;
    }

    public void setMyUsername(String myUsername) {
        this.myUsername = myUsername;
    }

    public final String getOwnerKey() {
        return ownerKey;
    }

    public void setOwnerKey(String ownerKey) {
        this.ownerKey = ownerKey;
    }

    public final void setLatestMessage(Message latestMessage) {
        this.latestMessage = latestMessage;
    }

    public final long getLastReadMsgId() {
        return lastReadMsgId;
    }

    public final void setLastReadMsgId(long lastReadMsgId) {
        this.lastReadMsgId = lastReadMsgId;
    }

    /**
     * 清空该会话的未读消息数
     */
    @Override
    public synchronized boolean resetUnreadCount() {
        if (!ApiGuard.checkSdkState(STRINGS[71], null)) {
            return false;
        }
        int oldUnreadCnt = unReadMsgCnt;

        ConversationDbManager.getInstance().resetUnreadCount(type, targetId, targetAppKey);

        if (!isNoDisturb()) {
            UnreadCounter.addTotalUnreadCount(-oldUnreadCnt);
        }
        unReadMsgCnt = 0;
        UnreadNotifier.getInstance().cancelNotification(targetId, targetAppKey);
        if (oldUnreadCnt > 0) {
            MessageEventHelper.notifyUnreadReset(this, oldUnreadCnt, SessionInfo.getMyUid());
        }
        return true;
    }

    /**
     * 设置会话的未读消息数
     *
     * @param unReadMessageCnt 0为清空未读消息数
     */
    @Override
    public synchronized boolean setUnReadMessageCnt(int unReadMessageCnt) {
        if (!ApiGuard.checkSdkState(STRINGS[19], null)) {
            return false;
        }
        if (unReadMessageCnt < 0) {
            SdkLogger.warn(STRINGS[2], STRINGS[20]);
            return false;
        }

        int oldUnreadCnt = getUnReadMsgCnt();
        boolean update = ConversationDbManager.getInstance().updateUnreadCount(this.type, this.targetId, this.targetAppKey, unReadMessageCnt, true);
        if (update) {
            if (!isNoDisturb()) {
                UnreadCounter.addTotalUnreadCount(-oldUnreadCnt);
                UnreadCounter.addTotalUnreadCount(unReadMessageCnt);
            }
            unReadMsgCnt = unReadMessageCnt;
        }
        return update;
    }

    /**
     * 在数据库中的未读数基础上增减会话的未读消息数，结果不小于0
     */
    protected synchronized boolean updateUnreadCount(int delta) {
        if (!ApiGuard.checkSdkState(STRINGS[44], null)) {
            return false;
        }
        if (delta == 0) {
            return false;
        }
        synchronized (lock) {
            int oldUnreadCnt = ConversationDbManager.getInstance().queryUnreadCount(type, targetId, targetAppKey);
            unReadMsgCnt = oldUnreadCnt + delta;
            unReadMsgCnt = unReadMsgCnt < 0? 0 : unReadMsgCnt;
            SdkLogger.debug(STRINGS[2], STRINGS[45] + unReadMsgCnt);
            if (!isNoDisturb()) {
                UnreadCounter.addTotalUnreadCount(unReadMsgCnt - oldUnreadCnt);
            }
            return ConversationDbManager.getInstance().updateUnreadCount(type, targetId, targetAppKey,
                    unReadMsgCnt, false);
        }
    }

    public synchronized int recalculateUnreadCount() {
        SdkLogger.debug(STRINGS[2], STRINGS[69] + unReadMsgCnt +
                STRINGS[70] + lastReadMsgId);
        int offset = 0;
        int newUnreadCnt = 0;
        int oldUnreadCnt = unReadMsgCnt;
        List<Long> idList = loadServerMessageIds(offset);
        while (idList != null && !idList.isEmpty()) {
            for (Long id : idList) {
                SdkLogger.debug(STRINGS[2], STRINGS[68] + id + STRINGS[70] + lastReadMsgId +
                        " " + (id > lastReadMsgId));
                if (id > lastReadMsgId) {
                    newUnreadCnt++;
                } else {
                    notifyUnreadChanged(oldUnreadCnt, newUnreadCnt);
                    return unReadMsgCnt;
                }
            }
            offset += 100;
            idList = loadServerMessageIds(offset);
        }
        notifyUnreadChanged(oldUnreadCnt, newUnreadCnt);
        return unReadMsgCnt;
    }

    private void notifyUnreadChanged(int oldCnt, int newCnt) {
        setUnReadMessageCnt(newCnt);
        if (oldCnt != newCnt) {
            EventBus.getDefault().post(new ConversationRefreshEvent(this,
                    ConversationRefreshEvent.Reason.UNREAD_CNT_UPDATED));
        }
        if (newCnt <= 0) {
            UnreadNotifier.getInstance().cancelNotification(getTargetId(), getTargetAppKey());
        }
        SdkLogger.debug(STRINGS[2], STRINGS[56] + unReadMsgCnt);
    }

    @Override
    public Message getMessage(int msgId) {
        if (!ApiGuard.checkSdkState(STRINGS[13], null)) {
            return null;
        }
        Message message = getLatestMessage();
        if (message != null && message.getId() == msgId) {
            return message;
        }

        try {
            return MessageDao.queryMessage(msgId, getTargetInfo(), type, myUsername);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Message getMessage(long serverMsgId) {
        if (!ApiGuard.checkSdkState(STRINGS[13], null)) {
            return null;
        }

        Message message = getLatestMessage();
        if (message != null && message.getServerMessageId() == serverMsgId) {
            return message;
        }

        try {
            return MessageDao.queryMessageByServerId(serverMsgId, getTargetInfo(), type, myUsername);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Message getLatestMessage() {
        if (!ApiGuard.checkSdkState(STRINGS[15], null)) {
            return null;
        }
        if (latestMessage != null) {
            return latestMessage;
        }

        try {
            MessageImpl messageImpl = MessageDao.queryLatestMessage(getTargetInfo(), type, myUsername);
            if (messageImpl != null) {
                messageImpl.setTargetName(getTargetDisplayName());
            }
            return messageImpl;
        } catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Object getTargetInfo() {
        if (!ApiGuard.checkSdkState(STRINGS[23], null)) {
            return null;
        }
        if (targetInfo != null) {
            return targetInfo;
        }
        if (type == ConversationType.single) {
            targetInfo = UserInfoCache.getInstance().getUserInfo(targetId, targetAppKey);
            if (targetInfo == null) {
                SdkLogger.debug(STRINGS[2], STRINGS[21]);
                UserInfoImpl userInfo = new UserInfoImpl();
                userInfo.setUserName(targetId);
                userInfo.setAppKey(targetAppKey);
                targetInfo = userInfo;
                new GetUserInfoTask(this.targetId, this.targetAppKey, new GetUserInfoCallback() {
                    @Override
                    public void gotResult(int responseCode, String responseMessage, UserInfo info) {
                        // 清除临时的目标信息和名称，下次访问时重新读取
                        targetInfo = null;
                        targetName = "";
                    }
                }, true, false, true).execute();
                return userInfo;
            }
            return targetInfo;
        } else if (type == ConversationType.group) {
            targetInfo = GroupInfoCache.queryGroupInfo(Long.parseLong(targetId));
            if (targetInfo == null) {
                GroupInfoImpl groupInfo = new GroupInfoImpl();
                groupInfo.setGroupID(Long.parseLong(targetId));
                targetInfo = groupInfo;
                new GetGroupInfoTask(Long.parseLong(this.targetId), new GetGroupInfoCallback() {
                    @Override
                    public void gotResult(int responseCode, String responseMessage, GroupInfo info) {
                        // 清除临时的目标信息，下次访问时重新读取
                        targetInfo = null;
                    }
                }, false).execute();
                return groupInfo;
            }
            return targetInfo;
        } else {
            SdkLogger.warn(STRINGS[2], STRINGS[22]);
            return null;
        }
    }

    public final boolean isNoDisturb() {
        boolean isNoDisturb = false;
        Object object = getTargetInfo();
        if (object != null) {
            if (type == ConversationType.single) {
                isNoDisturb = ((UserInfo) object).getNoDisturb() == 1;
            } else if (type == ConversationType.group) {
                isNoDisturb = ((GroupInfo) object).getNoDisturb() == 1;
            }
        }
        return isNoDisturb;
    }

    /**
     * 获取会话所有消息
     *
     * @return 该会话所有消息列表
     */
    @Override
    public List<Message> getAllMessage() {
        if (!ApiGuard.checkSdkState(STRINGS[0], null)) {
            return null;
        }

        try {
            return MessageDao.queryAllMessages(new ArrayList<Message>(), getTargetInfo(), type, myUsername);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public List<Message> getMessagesFromOldest(int offset, int limit) {
        if (!ApiGuard.checkSdkState(STRINGS[50], null)) {
            return null;
        }

        try {
            return MessageDao.queryMessages(new ArrayList<Message>(), STRINGS[49], offset, limit, getTargetInfo(), type, myUsername);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public List<Message> getMessagesFromNewest(int offset, int limit) {
        if (!ApiGuard.checkSdkState(STRINGS[62], null)) {
            return null;
        }

        try {
            return MessageDao.queryMessages(new ArrayList<Message>(), STRINGS[61], offset, limit, getTargetInfo(), type, myUsername);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        }
    }

    private List<Long> loadServerMessageIds(int offset) {
        if (!ApiGuard.checkSdkState(STRINGS[67], null)) {
            return null;
        }
        try {
            return MessageDao.queryServerMessageIds(offset, myUsername);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean deleteMessage(int messageId) {
        if (!ApiGuard.checkSdkState(STRINGS[14], null)) {
            return false;
        }

        try {
            boolean success = MessageDao.deleteMessage(messageId, myUsername);
            if (success) {
                MessageImpl newLatest = MessageDao.queryLatestMessage(getTargetInfo(), type, myUsername);
                ConversationDbManager.getInstance().updateLatestMessage(type, targetId, targetAppKey, newLatest);
            }
            return success;
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean deleteAllMessage() {
        if (!ApiGuard.checkSdkState(STRINGS[46], null)) {
            return false;
        }

        try {
            boolean success = MessageDao.deleteAllMessages(myUsername);
            if (success) {
                resetUnreadCount();
                ConversationDbManager.getInstance().updateLatestMessage(type, targetId, targetAppKey, null);
            }
            return success;

        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean updateConversationExtra(String extra) {
        if (!ApiGuard.checkSdkState(STRINGS[47], null)) {
            return false;
        }
        if (extra == null) {
            SdkLogger.error(STRINGS[2], STRINGS[48] + extra);
            return false;
        }
        return ConversationDbManager.getInstance().updateExtra(type, targetId, targetAppKey, extra);
    }

    @Override
    public boolean updateMessageExtra(Message msg, String key, String value) {
        if (!ApiGuard.checkSdkState(STRINGS[11], null)) {
            return false;
        }

        try {
            if (msg == null || null == msg.getContent() || key == null || value == null) {
                SdkLogger.error(STRINGS[2], STRINGS[12] + msg + STRINGS[9] + key + STRINGS[10] + value);
                return false;
            }
            msg.getContent().setStringExtra(key, value);
            return MessageDao.updateMessageContent(myUsername, msg.getId(), msg.getContent());
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean updateMessageExtra(Message msg, String key, Number value) {
        if (!ApiGuard.checkSdkState(STRINGS[11], null)) {
            return false;
        }

        try {
            if (msg == null || null == msg.getContent() || key == null || value == null) {
                SdkLogger.error(STRINGS[2], STRINGS[12] + msg + STRINGS[9] + key + STRINGS[10] + value);
                return false;
            }
            msg.getContent().setNumberExtra(key, value);
            return MessageDao.updateMessageContent(myUsername, msg.getId(), msg.getContent());
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean updateMessageExtra(Message msg, String key, Boolean value) {
        if (!ApiGuard.checkSdkState(STRINGS[11], null)) {
            return false;
        }
        try {
            if (msg == null || null == msg.getContent() || key == null || value == null) {
                SdkLogger.error(STRINGS[2], STRINGS[12] + msg + STRINGS[9] + key + STRINGS[10] + value);
                return false;
            }

            msg.getContent().setBooleanExtra(key, value);
            return MessageDao.updateMessageContent(myUsername, msg.getId(), msg.getContent());
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean updateMessageExtras(Message msg, Map<String, String> map) {
        if (!ApiGuard.checkSdkState(STRINGS[59], null)) {
            return false;
        }

        try {
            if (msg == null || null == msg.getContent() || map == null) {
                SdkLogger.error(STRINGS[2], STRINGS[57] + msg + STRINGS[58] + map);
                return false;
            }

            msg.getContent().setExtras(map);
            return MessageDao.updateMessageContent(myUsername, msg.getId(), msg.getContent());
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public Message createSendMessage(MessageContent content) {
        return createSendMessage(content, null);
    }

    @Override
    public Message createSendMessage(MessageContent content, String customFromName) {
        return createSendMessage(content, null, customFromName);
    }

    @Override
    public Message createSendMessage(MessageContent content, List<UserInfo> atList, String customFromName) {
        return createMessage(content, atList, false, customFromName);
    }

    @Override
    public Message createSendMessageAtAllMember(MessageContent content, String customFromName) {
        return createMessage(content, null, true, customFromName);
    }

    /**
     * 获取会话目标的显示名称：单聊为用户显示名，群聊为群名称
     */
    protected String getTargetDisplayName() {
        String targetName = "";
        if (ConversationType.single == this.type) {
            UserInfoImpl userInfo = UserInfoCache.getInstance().getUserInfo(targetId, targetAppKey);
            if (userInfo != null) {
                targetName = userInfo.getDisplayName(false);
            } else {
                targetName = targetId;
            }

        } else if (ConversationType.group == this.type) {
            try {
                GroupInfo groupInfo = GroupInfoCache.queryGroupInfo(Long.parseLong(targetId));
                if (groupInfo != null && !TextUtils.isEmpty(groupInfo.getGroupName())) {
                    targetName = groupInfo.getGroupName();
                }
            } catch (NumberFormatException e) {
                SdkLogger.error(STRINGS[2], STRINGS[60]);
            }
        }
        return targetName;
    }

    @Override
    public Message createSendTextMessage(String text) {
        return createSendTextMessage(text, null);
    }

    @Override
    public Message createSendTextMessage(String text, String customFromName) {
        return createSendMessage(new TextContent(text), customFromName);
    }

    @Override
    public Message createSendImageMessage(File image) throws FileNotFoundException {
        return createSendImageMessage(image, null);
    }

    @Override
    public Message createSendImageMessage(File imageFile, String customFromName) throws FileNotFoundException {
        return createSendMessage(new ImageContent(imageFile), customFromName);
    }

    @Override
    public Message createSendVoiceMessage(File voice, int duration) throws FileNotFoundException {
        return createSendVoiceMessage(voice, duration,null);
    }

    @Override
    public Message createSendVoiceMessage(File voice, int duration, String customFromName) throws FileNotFoundException {
        return createSendMessage(new VoiceContent(voice, duration),customFromName);
    }

    @Override
    public Message createSendCustomMessage(Map<? extends String, ? extends String> map) {
        return createSendCustomMessage(map, null);
    }

    @Override
    public Message createSendCustomMessage(Map<? extends String, ? extends String> map,String customFromName) {
        CustomContent content = new CustomContent();
        content.setAllValues(map);
        return createSendMessage(content, customFromName);
    }

    @Override
    public Message createSendFileMessage(File file, String fileName) throws FileNotFoundException, JMFileSizeExceedException {
        return createSendFileMessage(file, fileName,null);
    }

    @Override
    public Message createSendFileMessage(File file, String fileName, String customFromName) throws FileNotFoundException, JMFileSizeExceedException {
        return createSendMessage(new FileContent(file, fileName),customFromName);
    }

    @Override
    public Message createLocationMessage(double latitude, double longitude, int scale, String address) {
        return createSendMessage(new LocationContent(latitude, longitude, scale, address));
    }

    @Override
    public void retractMessage(Message message, BasicCallback callback) {
        if (!ApiGuard.checkSdkState(STRINGS[65], callback)) {
            return;
        }

        if (message == null) {
            SdkLogger.error(STRINGS[2], STRINGS[63]);
            ApiGuard.invokeCallback(callback, 871301, STRINGS[64]);
            return;
        }
        MessageEventHelper.retractMessage(UnreadCounter.appContext, message.getServerMessageId(),
                SessionInfo.getMyUid(), this, message, callback);
    }

    public final Message addReceivedMessage(MessageContent content, String fromName, String fromID, String fromAppKey, long createTime, long msgId, String messageId) {
        if (!ApiGuard.checkSdkState(STRINGS[7], null)) {
            return null;
        }

        if (content == null || TextUtils.isEmpty(fromID)) {
            SdkLogger.error(STRINGS[2], STRINGS[8] + content + STRINGS[6] + fromID);
            return null;
        }
        MessageImpl msg = buildMessage(MessageDirect.receive, content, fromName, fromID, fromAppKey, createTime, msgId, messageId, null);
        msg.setCustomFromNameFlag(0);
        saveMessage(msg);
        return msg;
    }

    /**
     * 将已经构造好的收到消息存入数据库, 並依需要累積未讀消息數
     */
    public final MessageImpl saveIncomingMessage(MessageImpl msg, boolean needReadCount) {
        if (needReadCount) {
            updateUnreadCount(1);
        }
        return (MessageImpl)saveMessage(msg);
    }

    public final List<MessageImpl> roamMessages(final long requestToken, final List<MessageImpl> msgList, final Collection<Long> pendingMessages, final Collection<Long> roamedMessages, MessageImpl msgToShow, int unreadCntInc) {
        if (!ApiGuard.checkSdkState(STRINGS[55], null)) {
            return null;
        }

        updateUnreadCount(unreadCntInc);

        Task<Void> task = MessageDao.insertRoamingMessages(requestToken, msgList, myUsername);
        if (msgToShow.getCreateTime() >= lastMsgDate) {
            ConversationDbManager.getInstance().updateLatestMessage(type, targetId, targetAppKey, msgToShow);
        }
        task.continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                if (requestToken != SessionInfo.getSessionToken()) {
                    SdkLogger.warn(ROAMING_STRINGS[1], ROAMING_STRINGS[0]);
                    return null;
                }
                if (msgList != null && !msgList.isEmpty()) {
                    if (serverMessageIds == null) {
                        serverMessageIds = RoamingDao.loadRoamedIds(ownerKey);
                    }
                    ApiGuard.registerRoamedIdCache(serverMessageIds, ownerKey);
                    RoamingDao.saveRoamedMessages(ConversationImpl.this, msgList, ownerKey);
                }
                if (!pendingMessages.isEmpty() && msgList != null) {
                    List<Message> previewMsg = new ArrayList<Message>();
                    for (MessageImpl message : msgList) {
                        if (pendingMessages.contains(message.getServerMessageId())) {
                            previewMsg.add(message);
                        }
                    }
                    EventBus.getDefault().post(new OfflineMessageEvent(
                            ConversationImpl.this, previewMsg));
                }
                if (!roamedMessages.isEmpty()) {
                    EventBus.getDefault().post(new ConversationRefreshEvent(ConversationImpl.this,
                            ConversationRefreshEvent.Reason.MSG_ROAMING_COMPLETE));
                }
                return null;
            }
        });
        return msgList;
    }

    private MessageImpl buildMessage(MessageDirect direct, MessageContent content, String fromName, String fromId, String fromAppKey, long createTime, long msgId, String messageId, List<Long> atList) {
        if (TextUtils.isEmpty(targetName)) {
            targetName = getTargetDisplayName();
        }
        MessageImpl msg = new MessageImpl(direct, content, fromId, fromAppKey, fromName, targetId, targetAppKey, targetName, type, atList);
        msg.initDefaults();
        msg.setServerMessageId(msgId);
        msg.messageId = messageId;
        if (0 == createTime) {
            msg.setCreateTime(ApiGuard.getCurrentTime());
        } else {
            msg.setCreateTime(createTime);
        }
        msg.setTargetInfo(getTargetInfo());

        return msg;
    }

    /**
     * will update latest message in CONVERSATION table
     */
    protected Message saveMessage(MessageImpl msg) {
        MessageDao.insertMessage(msg, myUsername);
        if (msg.getCreateTime() >= lastMsgDate) {
            ConversationDbManager.getInstance().updateLatestMessage(type, targetId, targetAppKey, msg);
        }
        return msg;
    }

    public boolean updateMessageContent(Message msg, MessageContent content) {
        if (!ApiGuard.checkSdkState(STRINGS[53], null)) {
            return false;
        }

        try {
            if (msg == null || content == null) {
                SdkLogger.error(STRINGS[2], STRINGS[52] + msg + STRINGS[54] + content);
                return false;
            }

            MessageImpl msgImpl = (MessageImpl) msg;
            msgImpl.setContentType(content.getContentType());
            msgImpl.setContentTypeString(content.getContentType().toString());
            msgImpl.setContent(content);
            return MessageDao.updateMessageContent(myUsername, msg.getId(), content);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public final void replaceMessageContent(Message msg, MessageContent content) {
        if (!ApiGuard.checkSdkState(STRINGS[53], null)) {
            return;
        }

        try {
            if (msg == null || content == null) {
                SdkLogger.error(STRINGS[2], STRINGS[52] + msg + STRINGS[54] + content);
                return;
            }

            MessageImpl msgImpl = (MessageImpl) msg;
            msgImpl.setContent(content);
            MessageDao.updateMessageContentInBackground(myUsername, msg.getId(), content);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    public boolean updateMessageStatus(Message msg, MessageStatus status) {
        if (!ApiGuard.checkSdkState(STRINGS[5], null)) {
            return false;
        }

        try {
            if (msg == null || status == null) {
                SdkLogger.error(STRINGS[2], STRINGS[3] + msg + STRINGS[4] + status);
                return false;
            }
            MessageImpl msgImpl = (MessageImpl) msg;
            msgImpl.setStatus(status);
            return MessageDao.updateMessageStatus(myUsername, msg.getId(), status);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public final void replaceMessageStatus(Message msg, MessageStatus status) {
        if (!ApiGuard.checkSdkState(STRINGS[5], null)) {
            return;
        }

        try {
            if (msg == null || status == null) {
                SdkLogger.error(STRINGS[2], STRINGS[3] + msg + STRINGS[4] + status);
                return;
            }
            MessageImpl msgImpl = (MessageImpl) msg;
            msgImpl.setStatus(status);
            MessageDao.updateMessageStatusInBackground(myUsername, msg.getId(), status);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    public boolean updateMessageServerId(Message msg, Long serverMessageId) {
        if (!ApiGuard.checkSdkState(STRINGS[33], null)) {
            return false;
        }

        try {
            if (msg == null || 0 >= serverMessageId) {
                SdkLogger.error(STRINGS[2], STRINGS[3] + msg + STRINGS[32] + serverMessageId);
                return false;
            }
            MessageImpl msgImpl = (MessageImpl) msg;
            msgImpl.setServerMessageId(serverMessageId);
            return MessageDao.updateServerMessageId(myUsername, msg.getId(), serverMessageId);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean updateMessageCreateTime(Message msg, long createTime) {
        if (!ApiGuard.checkSdkState(STRINGS[1], null)) {
            return false;
        }

        try {
            MessageImpl msgImpl = (MessageImpl) msg;
            msgImpl.setCreateTime(createTime);
            return MessageDao.updateCreateTime(myUsername, msg.getId(), createTime);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean updateMessageReceipt(Message msg, int unReceiptCnt, long mtime) {
        if (!ApiGuard.checkSdkState(STRINGS[34], null)) {
            return false;
        }
        MessageImpl msgImpl = (MessageImpl) msg;
        if (mtime > msgImpl.getUnreceiptMtime()) {
            msgImpl.setUnreceiptCnt(unReceiptCnt);
            msgImpl.setUnreceiptMtime(mtime);
            return saveMessageReceipt(msg.getServerMessageId(), unReceiptCnt, mtime);
        }
        return false;
    }

    private boolean saveMessageReceipt(long serverMsgId, int unReceiptCnt, long mtime) {
        if (!ApiGuard.checkSdkState(STRINGS[34], null)) {
            return false;
        }
        try{
           return MessageDao.updateMessageReceipt(myUsername, serverMsgId, unReceiptCnt, mtime);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public Task<Void> applyMessageReceipts(Collection<MessageReceipts.ReceiptEntry> entryList) {
        if (!ApiGuard.checkSdkState(STRINGS[66], null)) {
            return null;
        }
        for (MessageReceipts.ReceiptEntry entry : entryList) {
            MessageImpl message = (MessageImpl) getLatestMessage();
            if (message != null && entry.getServerMsgId() == message.getServerMessageId()) {
                message.setUnreceiptCnt(entry.getUnreceiptCount());
                message.setUnreceiptMtime(entry.getMtime());
            }
        }
        try {
            return MessageDao.updateMessageReceipts(myUsername, entryList).continueWith(new Continuation<Boolean, Void>() {
                @Override
                public Void then(Task<Boolean> task) throws Exception {
                    return null;
                }
            });
        } catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean markMessagesRead(Collection<Long> allMessages) {
        if (!ApiGuard.checkSdkState(STRINGS[25], null)) {
            return false;
        }
        for (Long serverMsgId : allMessages) {
            MessageImpl message = (MessageImpl) getLatestMessage();
            if (message != null && serverMsgId.equals(message.getServerMessageId())) {
                message.setHaveRead(1);
            }
        }
        try {
            ContentValues values = new ContentValues();
            values.put(STRINGS[26], 1);
            boolean result = DbOperator.update(myUsername, values, SqlUtils.buildInClause(STRINGS[29], allMessages), null);
            SdkLogger.debug(STRINGS[27], STRINGS[24] + allMessages + STRINGS[28] + result);
            return result;
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public final Collection<Long> filterRoamedIds(Collection<Long> pendingMessages) {
        if (pendingMessages.isEmpty()) {
            SdkLogger.debug(STRINGS[2], STRINGS[18]);
            return pendingMessages;
        }
        if (serverMessageIds == null) {
            serverMessageIds = RoamingDao.loadRoamedIds(ownerKey);
        }
        SdkLogger.debug(STRINGS[2], STRINGS[17] + targetId + STRINGS[16] + serverMessageIds);
        pendingMessages.removeAll(serverMessageIds);
        return pendingMessages;
    }

    public Task<Long> requestRoamingMessages(long msgId, long cnt) {
        if (serverMessageIds == null) {
            serverMessageIds = RoamingDao.loadRoamedIds(ownerKey);
        }

        ApiGuard.registerRoamedIdCache(serverMessageIds, ownerKey);
        if (serverMessageIds.add(msgId)) {
            return RoamingDao.requestRoaming(msgId, cnt, ownerKey);
        } else {
            return null;
        }
    }

    public final void addRoamedId(long id) {
        serverMessageIds.add(id);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return STRINGS[43] +
                type +
                STRINGS[38] + targetId + '\'' +
                STRINGS[35] + latestText + '\'' +
                STRINGS[41] + latestType +
                STRINGS[37] + lastMsgDate +
                STRINGS[40] + unReadMsgCnt +
                STRINGS[42] + myUsername + '\'' +
                STRINGS[39] + targetAppKey + '\'' +
                STRINGS[36] + extra + '\'' +
                '}';
    }

    private Message createMessage(MessageContent content, List<UserInfo> atUsers, boolean atAllMember, String customFromName) {
        if (!ApiGuard.checkSdkState(STRINGS[31], null)) {
            return null;
        }
        if (content == null) {
            SdkLogger.error(STRINGS[2], STRINGS[30]);
            return null;
        }

        List<Long> atList = null;
        if (atUsers != null && !atUsers.isEmpty() && type == ConversationType.group) {
            atList = new ArrayList<Long>();
            for (UserInfo userInfo : atUsers) {
                atList.add(userInfo.getUserID());
            }
        }
        if (atAllMember) {
            atList = new ArrayList<Long>();
            atList.add(1L);
        }
        return createMessageInner(content, customFromName, ApiGuard.getCurrentTime(), atList, TextUtils.isEmpty(customFromName) ? 0 : 1);
    }

    private Message createMessageInner(MessageContent content, String fromName, long createTime, List<Long> atList, int customNameFlag) {
        if (!ApiGuard.checkSdkState(STRINGS[31], null)) {
            return null;
        }
        if (content == null) {
            SdkLogger.error(STRINGS[2], STRINGS[30]);
            return null;
        }
        if (TextUtils.isEmpty(fromName)) {
            fromName = getSelfName();
        }
        String fromId = SessionInfo.getMyUsername();
        final MessageImpl msg = buildMessage(MessageDirect.send, content, fromName, fromId, JCoreInterface.getAppKey(), createTime, 0, "", atList);
        msg.setCustomFromNameFlag(customNameFlag);
        saveMessage(msg);
        return msg;
    }

    private String getSelfName() {
        String fromName = null;
        UserInfoImpl selfInfo = (UserInfoImpl) JMessageClient.getMyInfo();
        if (selfInfo != null) {
            fromName = selfInfo.getDisplayName(false);
        }
        return fromName;
    }

}
