package cn.jpush.im.android.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import bolts.Task;

import com.google.gson.Gson;

import cn.jpush.im.android.SessionInfo;
import cn.jpush.im.android.api.content.CustomContent;
import cn.jpush.im.android.api.content.FileContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.LocationContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.conversation.MessageImpl;
import cn.jpush.im.android.protocol.receipt.MessageReceipts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/** 消息表的读写；table 为会话的消息表名，消息内容以 JSON 连同其类型存储 */
public class MessageDao {

    private static final Gson GSON = new Gson();
    /** 按 ContentType 的顺序排列的内容类 */
    private static final Class<?>[] CONTENT_CLASSES = {TextContent.class, ImageContent.class, VoiceContent.class,
            LocationContent.class, FileContent.class, CustomContent.class};

    /** 存入消息，并把行 ID 设为消息 ID */
    public static void insertMessage(MessageImpl msg, String table) {
        ContentValues values = new ContentValues();
        putContent(values, msg.getContent());
        values.put("server_id", msg.getServerMessageId());
        values.put("status", msg.getStatus().name());
        values.put("create_time", msg.getCreateTime());
        values.put("unreceipt_cnt", msg.getUnreceiptCnt());
        values.put("unreceipt_mtime", msg.getUnreceiptMtime());
        values.put("message", GSON.toJson(msg));
        msg.setId((int) DbOperator.getDatabase().insert(DbOperator.messageTable(table), null, values));
    }

    public static Message queryMessage(int msgId, Object targetInfo, ConversationType type, String table) {
        return first(query("WHERE _id = ?", new String[] {String.valueOf(msgId)}, targetInfo, type, table));
    }

    public static Message queryMessageByServerId(long serverMsgId, Object targetInfo, ConversationType type, String table) {
        return first(query("WHERE server_id = ?", new String[] {String.valueOf(serverMsgId)}, targetInfo, type, table));
    }

    public static MessageImpl queryLatestMessage(Object targetInfo, ConversationType type, String table) {
        return first(query("ORDER BY create_time DESC, _id DESC LIMIT 1", null, targetInfo, type, table));
    }

    public static List<Message> queryAllMessages(List<Message> list, Object targetInfo, ConversationType type, String table) {
        list.addAll(query("ORDER BY create_time, _id", null, targetInfo, type, table));
        return list;
    }

    /** 一页消息，order 原样作为 ORDER BY，为空时不排序 */
    public static List<Message> queryMessages(List<Message> list, String order, int offset, int limit,
                                              Object targetInfo, ConversationType type, String table) {
        String orderBy = TextUtils.isEmpty(order) ? "" : "ORDER BY " + order + " ";
        list.addAll(query(orderBy + "LIMIT ? OFFSET ?", new String[] {String.valueOf(limit), String.valueOf(offset)},
                targetInfo, type, table));
        return list;
    }

    /** 从 offset 起的 100 个服务器消息 ID，从大到小 */
    public static List<Long> queryServerMessageIds(int offset, String table) {
        Cursor cursor = DbOperator.getDatabase().rawQuery("SELECT server_id FROM " + DbOperator.messageTable(table)
                + " ORDER BY server_id DESC LIMIT 100 OFFSET ?", new String[] {String.valueOf(offset)});
        List<Long> ids = new ArrayList<Long>();
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    public static boolean deleteMessage(int msgId, String table) {
        return DbOperator.getDatabase().delete(DbOperator.messageTable(table), "_id = ?",
                new String[] {String.valueOf(msgId)}) > 0;
    }

    public static boolean deleteAllMessages(String table) {
        return DbOperator.getDatabase().delete(DbOperator.messageTable(table), null, null) > 0;
    }

    public static boolean updateMessageContent(String table, int msgId, MessageContent content) {
        ContentValues values = new ContentValues();
        putContent(values, content);
        return updateById(table, msgId, values);
    }

    public static Task<Boolean> updateMessageContentInBackground(final String table, final int msgId, final MessageContent content) {
        return Task.call(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return updateMessageContent(table, msgId, content);
            }
        }, DbOperator.BACKGROUND_EXECUTOR);
    }

    public static boolean updateMessageStatus(String table, int msgId, MessageStatus status) {
        ContentValues values = new ContentValues();
        values.put("status", status.name());
        return updateById(table, msgId, values);
    }

    public static Task<Boolean> updateMessageStatusInBackground(final String table, final int msgId, final MessageStatus status) {
        return Task.call(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return updateMessageStatus(table, msgId, status);
            }
        }, DbOperator.BACKGROUND_EXECUTOR);
    }

    public static boolean updateServerMessageId(String table, int msgId, Long serverMsgId) {
        ContentValues values = new ContentValues();
        values.put("server_id", serverMsgId);
        return updateById(table, msgId, values);
    }

    public static boolean updateCreateTime(String table, int msgId, long createTime) {
        ContentValues values = new ContentValues();
        values.put("create_time", createTime);
        return updateById(table, msgId, values);
    }

    public static boolean updateMessageReceipt(String table, long serverMsgId, int unreceiptCnt, long mtime) {
        ContentValues values = new ContentValues();
        values.put("unreceipt_cnt", unreceiptCnt);
        values.put("unreceipt_mtime", mtime);
        return DbOperator.update(table, values, "server_id = ?", new String[] {String.valueOf(serverMsgId)});
    }

    /** 在后台更新一批回执，任务结果为是否有消息被更新 */
    public static Task<Boolean> updateMessageReceipts(final String table, final Collection<MessageReceipts.ReceiptEntry> entries) {
        return Task.call(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean updated = false;
                for (MessageReceipts.ReceiptEntry entry : entries) {
                    updated |= updateMessageReceipt(table, entry.getServerMsgId(), entry.getUnreceiptCount(), entry.getMtime());
                }
                return updated;
            }
        }, DbOperator.BACKGROUND_EXECUTOR);
    }

    /** 在后台存入漫游下来的消息；会话令牌已变（重新登录）时不存 */
    public static Task<Void> insertRoamingMessages(final long requestToken, final List<MessageImpl> msgs, final String table) {
        return Task.call(new Callable<Void>() {
            @Override
            public Void call() {
                if (requestToken == SessionInfo.getSessionToken() && msgs != null) {
                    for (MessageImpl msg : msgs) {
                        insertMessage(msg, table);
                    }
                }
                return null;
            }
        }, DbOperator.BACKGROUND_EXECUTOR);
    }

    private static void putContent(ContentValues values, MessageContent content) {
        values.put("content_type", content.getContentType().name());
        values.put("content", GSON.toJson(content));
    }

    private static boolean updateById(String table, int msgId, ContentValues values) {
        return DbOperator.update(table, values, "_id = ?", new String[] {String.valueOf(msgId)});
    }

    private static MessageImpl first(List<MessageImpl> msgs) {
        return msgs.isEmpty() ? null : msgs.get(0);
    }

    private static List<MessageImpl> query(String clause, String[] args, Object targetInfo, ConversationType type, String table) {
        Cursor cursor = DbOperator.getDatabase().rawQuery("SELECT * FROM " + DbOperator.messageTable(table) + " " + clause, args);
        List<MessageImpl> msgs = new ArrayList<MessageImpl>();
        try {
            while (cursor.moveToNext()) {
                msgs.add(build(cursor, targetInfo, type));
            }
        } finally {
            cursor.close();
        }
        return msgs;
    }

    private static MessageImpl build(Cursor cursor, Object targetInfo, ConversationType type) {
        ContentType contentType = ContentType.valueOf(text(cursor, "content_type"));
        MessageImpl msg = GSON.fromJson(text(cursor, "message"), MessageImpl.class);
        msg.setId((int) number(cursor, "_id"));
        msg.setContentType(contentType);
        msg.setContent((MessageContent) GSON.fromJson(text(cursor, "content"), CONTENT_CLASSES[contentType.ordinal()]));
        msg.setServerMessageId(number(cursor, "server_id"));
        msg.setStatus(MessageStatus.valueOf(text(cursor, "status")));
        msg.setCreateTime(number(cursor, "create_time"));
        msg.setUnreceiptCnt((int) number(cursor, "unreceipt_cnt"));
        msg.setUnreceiptMtime(number(cursor, "unreceipt_mtime"));
        msg.setTargetType(type);
        msg.setTargetInfo(targetInfo);
        return msg;
    }

    private static String text(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static long number(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }
}
