package cn.jpush.im.android.protocol.receipt;

public class MessageReceipts {

    /** 一条消息的回执：未回执人数及其更新时间 */
    public static class ReceiptEntry {

        private final long serverMsgId;
        private final int unreceiptCount;
        private final long mtime;

        public ReceiptEntry(long serverMsgId, int unreceiptCount, long mtime) {
            this.serverMsgId = serverMsgId;
            this.unreceiptCount = unreceiptCount;
            this.mtime = mtime;
        }

        public long getServerMsgId() {
            return serverMsgId;
        }

        public int getUnreceiptCount() {
            return unreceiptCount;
        }

        public long getMtime() {
            return mtime;
        }
    }
}
