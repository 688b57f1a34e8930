/*
 * Process-wide singleton map from "appKey:userName" to user info, so "demo-app" and "alice" give
 * the key "demo-app:alice". It is a ConcurrentHashMap because background fetches write to it.
 */
package cn.jpush.im.android.storage;

import cn.jpush.im.android.conversation.UserInfoImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserInfoCache {

    private static final UserInfoCache INSTANCE = new UserInfoCache();

    private final Map<String, UserInfoImpl> userInfos = new ConcurrentHashMap<String, UserInfoImpl>();

    public static UserInfoCache getInstance() {
        return INSTANCE;
    }

    public UserInfoImpl getUserInfo(String userName, String appKey) {
        return userInfos.get(appKey + ":" + userName);
    }

    public void putUserInfo(UserInfoImpl userInfo) {
        userInfos.put(userInfo.getAppKey() + ":" + userInfo.getUserName(), userInfo);
    }
}
