package com.veldatix.libs.http;

import android.util.Log;

/**
 * The app's debug log: each line goes to logcat, tagged with the calling class and headed by the calling
 * method, file and line (the no-argument forms log only that place). The Debug classes of the other packages
 * (and editor's DDebug) are this one under their package's name.
 */
public class Debug {
    /**
     * Protected so that each package's Debug class can extend it without making instances.
     */
    protected Debug() {
    }

    public static void i() {
        log(Log.INFO, null);
    }

    public static void i(String msg) {
        log(Log.INFO, msg);
    }

    public static void d(String msg) {
        log(Log.DEBUG, msg);
    }

    public static void e() {
        log(Log.ERROR, null);
    }

    public static void e(String msg) {
        log(Log.ERROR, msg);
    }

    public static void debugLog() {
        log(Log.INFO, null);
    }

    public static void debugLog(String msg) {
        log(Log.INFO, msg);
    }

    public static void debugDebug(String msg) {
        log(Log.DEBUG, msg);
    }

    public static void debugWarn(String msg) {
        log(Log.WARN, msg);
    }

    public static void debugError(String msg) {
        log(Log.ERROR, msg);
    }

    private static void log(int priority, String msg) {
        // Index 2 is the caller of the public method: 0 is log and 1 is i, d, e or a debug*
        // method. Calling log through any other depth would tag the wrong frame.
        StackTraceElement at = new Throwable().getStackTrace()[2];
        // Class name without its package. Inner classes keep their $ suffix, e.g. Foo$1.
        String tag = at.getClassName().substring(at.getClassName().lastIndexOf('.') + 1);
        String where = at.getMethodName() + "(" + at.getFileName() + ":" + at.getLineNumber() + ")";
        // With no message, only the place is logged.
        Log.println(priority, tag, msg == null ? where : where + " " + msg);
    }
}
