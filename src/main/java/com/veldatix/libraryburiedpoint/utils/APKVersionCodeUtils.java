package com.veldatix.libraryburiedpoint.utils;

import android.content.Context;

import com.veldatix.editor.tool.UtilTool;

public class APKVersionCodeUtils {
    /**
     * The app's versionName, or "" when the package can't be read.
     */
    public static String getVerName(Context context) {
        // The value is passed on as given, so the empty name for an unreadable package comes from
        // UtilTool.
        return UtilTool.getCurrVersionName(context);
    }
}
