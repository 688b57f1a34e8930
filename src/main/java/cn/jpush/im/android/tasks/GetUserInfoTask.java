/*
 * Delivers one user's info through the callback. A cached entry is reported at once with code 0
 * unless forceRefresh is set. Otherwise one Runnable does GET /users/{userName}/{appKey}, parses
 * the body with Gson, sets the appKey, optionally caches the result and reports it. An
 * IOException, including the one for a non-200 reply, is reported as ERROR_SERVER. The Runnable
 * runs on DbOperator's background executor when inBackground is set; otherwise it runs on the
 * caller's thread before execute returns.
 */
package cn.jpush.im.android.tasks;

import bolts.Task;

import com.google.gson.Gson;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.conversation.UserInfoImpl;
import cn.jpush.im.android.storage.DbOperator;
import cn.jpush.im.android.storage.UserInfoCache;
import cn.jpush.im.android.utils.HttpUtils;

import java.io.IOException;
import java.util.concurrent.Executors;

/** 从聊天服务器获取用户信息 */
public class GetUserInfoTask {

    private final String userName;
    private final String appKey;
    private final GetUserInfoCallback callback;
    private final boolean saveToCache;
    private final boolean forceRefresh;
    private final boolean inBackground;

    /** saveToCache：结果存入缓存；forceRefresh：缓存中已有仍向服务器获取；inBackground：在后台线程获取 */
    public GetUserInfoTask(String userName, String appKey, GetUserInfoCallback callback,
                           boolean saveToCache, boolean forceRefresh, boolean inBackground) {
        this.userName = userName;
        this.appKey = appKey;
        this.callback = callback;
        this.saveToCache = saveToCache;
        this.forceRefresh = forceRefresh;
        this.inBackground = inBackground;
    }

    public void execute() {
        UserInfoImpl cached = UserInfoCache.getInstance().getUserInfo(userName, appKey);
        if (!forceRefresh && cached != null) {
            callback.gotResult(0, "", cached);
            return;
        }
        // The fetch is a single Runnable, so the synchronous and background paths share the same
        // steps and the same callback behaviour.
        Runnable fetch = new Runnable() {
            @Override
            public void run() {
                UserInfoImpl info;
                try {
                    // For user "alice" and appKey "demo-app" the path is "/users/alice/demo-app";
                    // neither part is encoded.
                    info = new Gson().fromJson(HttpUtils.request("GET", "/users/" + userName + "/" + appKey), UserInfoImpl.class);
                } catch (IOException e) {
                    callback.gotResult(HttpUtils.ERROR_SERVER, e.getMessage(), null);
                    return;
                }
                // The cache key is built from this appKey and the user name in the response body,
                // so a later getUserInfo hits only if the server echoed the same user name.
                info.setAppKey(appKey);
                // Without saveToCache, the next call that does not force a refresh fetches again.
                if (saveToCache) {
                    UserInfoCache.getInstance().putUserInfo(info);
                }
                callback.gotResult(0, "", info);
            }
        };
        if (inBackground) {
            // Executors.callable wraps the Runnable as a Callable that returns null. The returned
            // Task is not kept, so results come back only through the callback.
            Task.call(Executors.callable(fetch), DbOperator.BACKGROUND_EXECUTOR);
        } else {
            fetch.run();
        }
    }
}
