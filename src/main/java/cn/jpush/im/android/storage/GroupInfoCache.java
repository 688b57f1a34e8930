package cn.jpush.im.android.storage;

import cn.jpush.im.android.conversation.GroupInfoImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GroupInfoCache {

    private static final Map<Long, GroupInfoImpl> groupInfos = new ConcurrentHashMap<Long, GroupInfoImpl>();

    public static GroupInfoImpl queryGroupInfo(long groupId) {
        return groupInfos.get(groupId);
    }

    public static void putGroupInfo(GroupInfoImpl groupInfo) {
        groupInfos.put(groupInfo.getGroupID(), groupInfo);
    }
}
