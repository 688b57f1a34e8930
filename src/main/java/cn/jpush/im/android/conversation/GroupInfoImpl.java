package cn.jpush.im.android.conversation;

import cn.jpush.im.android.api.model.GroupInfo;

public class GroupInfoImpl extends GroupInfo {

    public void setGroupID(long groupID) {
        this.groupID = groupID;
    }
}
