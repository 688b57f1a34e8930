package cn.jpush.im.android;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

public class UnreadCounter {

    public static volatile Context appContext;

    private static final AtomicInteger totalUnreadCount = new AtomicInteger();

    public static void addTotalUnreadCount(int count) {
        totalUnreadCount.addAndGet(count);
    }

    public static int getTotalUnreadCount() {
        return totalUnreadCount.get();
    }
}
