package cn.jpush.im.android;

public class SessionInfo {

    private static volatile long myUid;
    private static volatile String myUsername;
    private static volatile long sessionToken;

    /** 登录成功后记录当前用户，并换用新的会话令牌 */
    public static synchronized void setSession(long uid, String username) {
        myUid = uid;
        myUsername = username;
        sessionToken++;
    }

    public static long getMyUid() {
        return myUid;
    }

    public static String getMyUsername() {
        return myUsername;
    }

    public static long getSessionToken() {
        return sessionToken;
    }
}
