/*
 * Static native APK diff and patch calls from the "path" library, synchronized so only one runs at
 * a time.
 */
package com.welnora;

public final class ApkPatch {
    static {
        System.loadLibrary("path");
    }

    public static synchronized native boolean diff(String oldApk, String newApk, String patch);

    public static synchronized native boolean make(String input, String output, String patch);
}
