/*
 * Static wrappers that pass the tag and message straight to android.util.Log at debug, warn and
 * error levels.
 */
package cn.jpush.im.android.utils;

import android.util.Log;

public class SdkLogger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
