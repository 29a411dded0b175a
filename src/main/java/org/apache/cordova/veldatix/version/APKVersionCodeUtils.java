package org.apache.cordova.veldatix.version;

import android.content.Context;

import com.veldatix.editor.tool.UtilTool;

/**
 * The installed app's version code and name from the package manager.
 */
public class APKVersionCodeUtils {
    /**
     * Both values only delegate to UtilTool, so they come from the same lookup.
     */
    public static int getVersionCode(Context context) {
        return UtilTool.getCurrVersionCode(context);
    }

    public static String getVerName(Context context) {
        return UtilTool.getCurrVersionName(context);
    }
}
