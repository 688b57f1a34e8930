package cn.jpush.im.android.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.conversation.MessageImpl;

/** 会话表：每个会话一行，以类型、目标 ID 和 appKey 为键，首次写入时建行 */
public class ConversationDbManager {

    private static final ConversationDbManager INSTANCE = new ConversationDbManager();
    private static final String WHERE = "type = ? AND target_id = ? AND app_key = ?";

    public static ConversationDbManager getInstance() {
        return INSTANCE;
    }

    public boolean resetUnreadCount(ConversationType type, String targetId, String appKey) {
        return updateUnreadCount(type, targetId, appKey, 0, true);
    }

    public boolean updateUnreadCount(ConversationType type, String targetId, String appKey, int unreadCnt, boolean setByUser) {
        ContentValues values = new ContentValues();
        values.put("unread_cnt", unreadCnt);
        return write(type, targetId, appKey, values);
    }

    public int queryUnreadCount(ConversationType type, String targetId, String appKey) {
        Cursor cursor = DbOperator.getDatabase().query("conversation", new String[] {"unread_cnt"}, WHERE,
                new String[] {type.name(), targetId, appKey}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** 记录会话的最近一条消息，msg 为 null 时清空 */
    public boolean updateLatestMessage(ConversationType type, String targetId, String appKey, MessageImpl msg) {
        ContentValues values = new ContentValues();
        values.put("latest_type", msg == null ? null : msg.getContentType().name());
        values.put("latest_text", msg != null && msg.getContent() instanceof TextContent
                ? ((TextContent) msg.getContent()).getText() : "");
        values.put("latest_date", msg == null ? 0 : msg.getCreateTime());
        return write(type, targetId, appKey, values);
    }

    public boolean updateExtra(ConversationType type, String targetId, String appKey, String extra) {
        ContentValues values = new ContentValues();
        values.put("extra", extra);
        return write(type, targetId, appKey, values);
    }

    private synchronized boolean write(ConversationType type, String targetId, String appKey, ContentValues values) {
        SQLiteDatabase db = DbOperator.getDatabase();
        if (db.update("conversation", values, WHERE, new String[] {type.name(), targetId, appKey}) > 0) {
            return true;
        }
        values.put("type", type.name());
        values.put("target_id", targetId);
        values.put("app_key", appKey);
        return db.insert("conversation", null, values) != -1;
    }
}
