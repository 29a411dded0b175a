package com.veldatix.librarycorrectwork.utils;

import android.util.Log;

/**
 * Log output of the correction screens; the flag of e(tag, msg, flag) is accepted and not used.
 */
public class LogUtils {

    public static void e(String tag, String msg) {
        // String.valueOf turns a null message into "null", because Log would throw on a null
        // message.
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, boolean flag) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
