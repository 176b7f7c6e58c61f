/*
 * Static wrappers over android.util.Log. They write every message under one fixed tag with the
 * caller's label as a prefix, and they drop all output while enabled is false.
 */
package carinfo.cjspd.com.carinfo.common.log;

import android.util.Log;

public class LogUtil {

    /**
     * One switch for all five methods; a false value silences every level.
     */
    private static boolean enabled = true;
    private static String tag = "mg";

    public static void info(String t, String msg) {
        if (enabled) {
            Log.i(tag, t + ":   " + msg);
        }
    }

    public static void warn(String t, String msg) {
        if (enabled) {
            Log.w(tag, t + ":   " + msg);
        }
    }

    public static void error(String t, String msg) {
        if (enabled) {
            Log.e(tag, t + ":   " + msg);
        }
    }

    public static void verbose(String t, String msg) {
        if (enabled) {
            Log.v(tag, t + ":   " + msg);
        }
    }

    public static void debug(String t, String msg) {
        if (enabled) {
            Log.d(tag, t + ":   " + msg);
        }
    }

}
