package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.GroupInfo;

public interface GetGroupInfoCallback {

    void gotResult(int responseCode, String responseMessage, GroupInfo info);
}
