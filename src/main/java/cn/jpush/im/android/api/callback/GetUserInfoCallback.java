package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.UserInfo;

public interface GetUserInfoCallback {

    void gotResult(int responseCode, String responseMessage, UserInfo info);
}
