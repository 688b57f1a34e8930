/*
 * Reads and writes the "roaming" table, whose rows pair an ownerKey with a server message ID and a
 * count. loadRoamedIds returns the set that ApiGuard holds for the ownerKey, or else builds a new
 * concurrent set from that owner's rows. saveRoamedMessages records each roamed message both in
 * the table, with count 0, and in the conversation. requestRoaming does the same kind of insert on
 * DbOperator's background executor. All writes go through the private insert.
 */
package cn.jpush.im.android.storage;

import android.content.ContentValues;
import android.database.Cursor;

import bolts.Task;

import cn.jpush.im.android.conversation.ConversationImpl;
import cn.jpush.im.android.conversation.MessageImpl;
import cn.jpush.im.android.utils.ApiGuard;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/** 漫游表：已请求漫游的消息 ID 与已漫游下来的消息 ID，按 ownerKey 区分 */
public class RoamingDao {

    /** 已漫游的消息 ID；该 ownerKey 已登记缓存时直接返回缓存，使同一 owner 的会话共用一个集合 */
    public static Set<Long> loadRoamedIds(String ownerKey) {
        Set<Long> cached = ApiGuard.getRoamedIdCache(ownerKey);
        if (cached != null) {
            return cached;
        }
        // A concurrent set, so the background executor and callers can read it and add to it at
        // the same time.
        Set<Long> ids = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
        Cursor cursor = DbOperator.getDatabase().query("roaming", new String[] {"server_id"}, "owner_key = ?",
                new String[] {ownerKey}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        // This set is not registered here, so a later call for the same ownerKey reads the table
        // again unless the caller passes the set to ApiGuard.registerRoamedIdCache.
        return ids;
    }

    public static void saveRoamedMessages(ConversationImpl conversation, List<MessageImpl> msgs, String ownerKey) {
        for (MessageImpl msg : msgs) {
            // Nothing stops duplicates: a message listed twice gets two rows, while the ID set
            // keeps it once.
            insert(ownerKey, msg.getServerMessageId(), 0);
            conversation.addRoamedId(msg.getServerMessageId());
        }
    }

    /** 在后台记录一次漫游请求，任务结果为新行的 ID */
    public static Task<Long> requestRoaming(final long msgId, final long cnt, final String ownerKey) {
        return Task.call(new Callable<Long>() {
            @Override
            public Long call() {
                // SQLiteDatabase.insert gives the new row ID, or -1 when the insert fails.
                return insert(ownerKey, msgId, cnt);
            }
        }, DbOperator.BACKGROUND_EXECUTOR);
    }

    private static long insert(String ownerKey, long serverId, long cnt) {
        ContentValues values = new ContentValues();
        values.put("owner_key", ownerKey);
        values.put("server_id", serverId);
        values.put("cnt", cnt);
        return DbOperator.getDatabase().insert("roaming", null, values);
    }
}
