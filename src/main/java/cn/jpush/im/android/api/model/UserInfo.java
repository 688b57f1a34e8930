package cn.jpush.im.android.api.model;

public abstract class UserInfo {

    protected long userID;
    protected String userName;
    protected String nickname;
    protected String appKey;
    protected int noDisturb;

    public long getUserID() {
        return userID;
    }

    public String getUserName() {
        return userName;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAppKey() {
        return appKey;
    }

    public int getNoDisturb() {
        return noDisturb;
    }
}
