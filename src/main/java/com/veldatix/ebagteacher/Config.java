/*
 * Works out the platform address and local paths; the version, model and network queries simply
 * pass through to UtilTool. When the server property is empty or unset, getDomain relies on
 * UtilTool's work mode, which it sets from sWorkMode on each call. The count and home addresses
 * are both derived from getDomain.
 */
package com.veldatix.ebagteacher;

import android.content.Context;

import com.veldatix.editor.tool.UtilTool;

import java.io.File;

/**
 * 应用配置：平台地址、下载目录、版本、机型、网络。
 * 平台地址取设置 "ebagteacher.server"（系统属性，如 -Debagteacher.server=http://127.0.0.1:8080），未设置时按 sWorkMode 取平台域名。
 */
public class Config {
    public static String sWorkMode = UtilTool.RELEASE_MODE;
    public static boolean bTestMode = false;

    public static String getDomain() {
        String server = System.getProperty("ebagteacher.server");
        if (server != null && server.length() > 0) {
            return server;
        }
        // Copied on every call, so a change to sWorkMode applies from the next getDomain; it also
        // overwrites any WORK_MODE set elsewhere.
        UtilTool.WORK_MODE = sWorkMode;
        return UtilTool.getApiUrl();
    }

    /** 统计上报地址 */
    public static String getCountDomain() {
        return getDomain();
    }

    /** 首页 */
    public static String getHostUrl() {
        return getDomain() + "/";
    }

    /** 下载目录，以"/"结尾 */
    public static String getDownloadDir(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable, and the internal
        // files folder is used instead; the result of mkdirs is not checked.
        File dir = context.getExternalFilesDir("download");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "download");
        }
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    public static String getMachineMode() {
        return UtilTool.getMachineMode();
    }

    public static String getCurrVersionName(Context context) {
        return UtilTool.getCurrVersionName(context);
    }

    public static int getCurrVersionCode(Context context) {
        return UtilTool.getCurrVersionCode(context);
    }

    public static boolean isConnected(Context context) {
        return UtilTool.isConnected(context);
    }
}
