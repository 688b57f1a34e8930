/*
 * Delivers a group's info through the callback. A cached entry is returned at once on the caller's
 * thread unless forceRefresh is set. Otherwise the code sends GET /groups/{id} on DbOperator's
 * background executor, parses the body with Gson, and caches and reports the result with code 0.
 * On an IOException it reports ERROR_SERVER with the exception message and null.
 */
package cn.jpush.im.android.tasks;

import bolts.Task;

import com.google.gson.Gson;

import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.conversation.GroupInfoImpl;
import cn.jpush.im.android.storage.DbOperator;
import cn.jpush.im.android.storage.GroupInfoCache;
import cn.jpush.im.android.utils.HttpUtils;

import java.io.IOException;
import java.util.concurrent.Callable;

/** 在后台从聊天服务器获取群组信息，存入 GroupInfoCache */
public class GetGroupInfoTask {

    private final long groupId;
    private final GetGroupInfoCallback callback;
    private final boolean forceRefresh;

    /** forceRefresh：缓存中已有仍向服务器获取 */
    public GetGroupInfoTask(long groupId, GetGroupInfoCallback callback, boolean forceRefresh) {
        this.groupId = groupId;
        this.callback = callback;
        this.forceRefresh = forceRefresh;
    }

    public void execute() {
        // The cache is read even when forceRefresh is set, but its value is then ignored.
        GroupInfoImpl cached = GroupInfoCache.queryGroupInfo(groupId);
        if (!forceRefresh && cached != null) {
            callback.gotResult(0, "", cached);
            return;
        }
        Task.call(new Callable<Void>() {
            @Override
            public Void call() {
                GroupInfoImpl info;
                try {
                    info = new Gson().fromJson(HttpUtils.request("GET", "/groups/" + groupId), GroupInfoImpl.class);
                } catch (IOException e) {
                    // Both this callback and the success callback run on the background thread,
                    // not the caller's.
                    callback.gotResult(HttpUtils.ERROR_SERVER, e.getMessage(), null);
                    return null;
                }
                // The ID comes from the request, so the cached info carries the requested group ID
                // whatever the body holds.
                info.setGroupID(groupId);
                GroupInfoCache.putGroupInfo(info);
                callback.gotResult(0, "", info);
                return null;
            }
        }, DbOperator.BACKGROUND_EXECUTOR);
    }
}
