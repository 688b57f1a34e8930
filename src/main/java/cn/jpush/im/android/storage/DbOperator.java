package cn.jpush.im.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.jpush.im.android.UnreadCounter;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** SDK 的数据库：会话表、漫游表，以及每个会话各自的消息表 */
public class DbOperator {

    /** 后台任务依次在同一线程上运行，数据库写入保持先后顺序 */
    public static final Executor BACKGROUND_EXECUTOR = Executors.newSingleThreadExecutor();
    private static SQLiteDatabase database;
    private static final Set<String> messageTables = new HashSet<String>();

    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            database = UnreadCounter.appContext.openOrCreateDatabase("jmessage.db", Context.MODE_PRIVATE, null);
            database.execSQL("CREATE TABLE IF NOT EXISTS conversation (type TEXT, target_id TEXT, app_key TEXT, "
                    + "unread_cnt INTEGER DEFAULT 0, latest_type TEXT, latest_text TEXT, latest_date INTEGER DEFAULT 0, "
                    + "extra TEXT, PRIMARY KEY (type, target_id, app_key))");
            database.execSQL("CREATE TABLE IF NOT EXISTS roaming (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "owner_key TEXT, server_id INTEGER, cnt INTEGER)");
        }
        return database;
    }

    /** 关闭数据库，下次访问时从当前的应用上下文重新打开 */
    public static synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
        messageTables.clear();
    }

    /** 消息表的表名（已加引号），首次使用时建表 */
    public static synchronized String messageTable(String name) {
        String table = "\"" + name.replace("\"", "\"\"") + "\"";
        if (messageTables.add(name)) {
            getDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "server_id INTEGER, status TEXT, content_type TEXT, content TEXT, create_time INTEGER, "
                    + "unreceipt_cnt INTEGER, unreceipt_mtime INTEGER, message TEXT)");
        }
        return table;
    }

    /** 更新消息表，返回是否有行被更改 */
    public static boolean update(String table, ContentValues values, String where, String[] args) {
        return getDatabase().update(messageTable(table), values, where, args) > 0;
    }
}
