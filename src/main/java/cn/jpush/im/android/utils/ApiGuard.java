/*
 * Checks SDK state before calls and holds helpers shared by them. checkSdkState passes only when
 * UnreadCounter.appContext and SessionInfo's username are both non-null. Otherwise it logs a
 * warning with the caller's name and reports ERROR_SDK_NOT_READY through invokeCallback, which
 * skips a null callback. It also keeps a map from each ownerKey to that owner's roamed-ID set.
 */
package cn.jpush.im.android.utils;

import cn.jpush.im.android.SessionInfo;
import cn.jpush.im.android.UnreadCounter;
import cn.jpush.im.api.BasicCallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** 接口调用前的 SDK 状态检查，以及各接口共用的小工具 */
public class ApiGuard {

    /** 未初始化或未登录 */
    public static final int ERROR_SDK_NOT_READY = 871300;

    /**
     * Synchronized so any thread can register or look up a set. Registering again for the same key
     * replaces the set, and an unregistered key gives null, which RoamingDao.loadRoamedIds answers
     * by reading the table.
     */
    private static final Map<String, Set<Long>> roamedIdCaches = Collections.synchronizedMap(new HashMap<String, Set<Long>>());

    /** 未初始化或未登录时返回 false，并以错误码回调 */
    public static boolean checkSdkState(String name, BasicCallback callback) {
        if (UnreadCounter.appContext != null && SessionInfo.getMyUsername() != null) {
            return true;
        }
        SdkLogger.warn("ApiGuard", name + ": sdk not initialized or not logged in");
        invokeCallback(callback, ERROR_SDK_NOT_READY, "sdk not initialized or not logged in");
        return false;
    }

    public static void invokeCallback(BasicCallback callback, int responseCode, String responseMessage) {
        if (callback != null) {
            callback.gotResult(responseCode, responseMessage);
        }
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /** 登记某个 ownerKey 的已漫游消息 ID 集合，同一 ownerKey 的会话共用它 */
    public static void registerRoamedIdCache(Set<Long> roamedIds, String ownerKey) {
        roamedIdCaches.put(ownerKey, roamedIds);
    }

    public static Set<Long> getRoamedIdCache(String ownerKey) {
        return roamedIdCaches.get(ownerKey);
    }
}
