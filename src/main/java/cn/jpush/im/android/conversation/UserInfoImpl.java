package cn.jpush.im.android.conversation;

import android.text.TextUtils;

import cn.jpush.im.android.api.model.UserInfo;

public class UserInfoImpl extends UserInfo {

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /** 显示名：有昵称时为昵称，否则为用户名 */
    public String getDisplayName(boolean withNoteName) {
        return TextUtils.isEmpty(nickname) ? userName : nickname;
    }
}
