package cn.jiguang.api;

/**
 * 替身（stand-in）：连接 SDK 的接口类，只有本项目调用的 getAppKey()。
 * AppKey 取自系统属性 jcore.appkey，未设置时为空串。
 */
public class JCoreInterface {

    public static String getAppKey() {
        return System.getProperty("jcore.appkey", "");
    }
}
