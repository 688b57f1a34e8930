package cn.jpush.im.android.api;

import android.content.Context;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.SessionInfo;
import cn.jpush.im.android.UnreadCounter;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.storage.DbOperator;
import cn.jpush.im.android.storage.UserInfoCache;

public class JMessageClient {

    /** 初始化 SDK：保存应用上下文，数据库下次访问时重新打开 */
    public static void init(Context context) {
        UnreadCounter.appContext = context.getApplicationContext();
        DbOperator.close();
    }

    public static UserInfo getMyInfo() {
        return UserInfoCache.getInstance().getUserInfo(SessionInfo.getMyUsername(), JCoreInterface.getAppKey());
    }
}
