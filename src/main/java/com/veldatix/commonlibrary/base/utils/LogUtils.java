package com.veldatix.commonlibrary.base.utils;

import android.util.Log;

/**
 * Logcat output of the common layer; the one-argument forms use the default tag.
 */
public class LogUtils {
    private static final String TAG = "Veldatix";

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        // String.valueOf prints a null msg as the text "null" instead of passing null to Log.
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
