package cn.jpush.im.android.common;

import android.app.NotificationManager;
import android.content.Context;

import cn.jpush.im.android.UnreadCounter;

/** 会话的通知栏通知，以 appKey 与目标 ID 为标记 */
public class UnreadNotifier {

    private static final UnreadNotifier INSTANCE = new UnreadNotifier();

    public static UnreadNotifier getInstance() {
        return INSTANCE;
    }

    public void cancelNotification(String targetId, String appKey) {
        NotificationManager manager = (NotificationManager) UnreadCounter.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(appKey + targetId, 0);
    }
}
