/*
 * Supports the app's self-upgrade: it checks a server for a newer version at most once per
 * calendar day unless forced, and launches the installer for a downloaded package. `checkUpgrade`
 * sends the version code and user id on a background thread. It reports through the supplied
 * `Handler`: `what` 1 carries a status text, and `what` 3 carries the offered version info, with
 * `arg1` set to the force flag. The day of the last check is kept as an int under key "day" in the
 * private preferences "etc_upgrade". That day is written only when an update with a package path
 * is offered, so an "already latest" reply does not suppress another check the same day. Static
 * helpers give a file's MD5 as hex and a MIME type from its extension.
 */
package com.veldatix.plugin.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.veldatix.ebagteacher.Config;
import com.veldatix.libs.http.OkHttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Date;

import org.json.JSONObject;

public class ApkUpgradeUtil {
    /**
     * Lowercase digits, so hex output is all lowercase.
     */
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    private Context mContext;
    /**
     * Messages are posted from a worker thread; the handler runs them on its own looper's thread.
     */
    private Handler mHandler;


    public ApkUpgradeUtil(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;

    }

    public static void resetUpgradeCheckDay(Context context) {
        // -1 never equals a day of month (1–31), so the next `checkNeedUpgrade` returns true.
        SharedPreferences sharedPreferences = context.getSharedPreferences("etc_upgrade", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("day", -1);
        editor.commit();
    }

    public static void setUpgradeCheckDay(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("etc_upgrade", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // `Date.getDate` is the day of month in local time. Only that number is kept, so a stored
        // 5 matches the 5th of any month.
        editor.putInt("day", new Date().getDate());
        editor.commit();
    }

    /**
     * Writes two characters per byte, high nibble first. Masking avoids sign extension: byte -1
     * (0xFF) gives indices 15 and 15, so "ff". An empty array yields "".
     */
    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Reads the file in 1 KB chunks and returns the 32-character lowercase hex digest, or null on
     * any failure such as a missing file.
     */
    public static String md5sum(String filename) {
        InputStream fis;
        byte[] buffer = new byte[1024];
        int numRead = 0;
        MessageDigest md5;
        try {
            fis = new FileInputStream(filename);
            md5 = MessageDigest.getInstance("MD5");
            while ((numRead = fis.read(buffer)) > 0) {
                md5.update(buffer, 0, numRead);
            }
            fis.close();
            return toHexString(md5.digest());
        } catch (Exception e) {
            System.out.println("error");
            return null;
        }
    }

    /**
     * The action is chosen by extension only; files that are neither apk nor cpk start nothing.
     */
    public static void installPackage(Context context, String f) {
        Log.e("Gon", "installPackage:" + f);
        File file = new File(f);

        if (getMIMEType(file).equals("application/vnd.android.package-archive")) {
            Intent intent = new Intent();
            //执行动作
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            //执行的数据类型
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            context.startActivity(intent);
        } else if (getMIMEType(file).equals("application/x-cpk")) {
            Intent intent = new Intent();
            // Some installed activity must handle this custom action, or `startActivity` throws
            // `ActivityNotFoundException`.
            intent.setAction("com.veldatix.ebag.CPK_INSTALL");
            intent.setDataAndType(Uri.parse("file://" + f), "application/x-cpk");
            context.startActivity(intent);
        }
    }

    public static String getMIMEType(File f) {
        String type = "";
        String fName = f.getName();
        String end = fName.
                substring(fName.lastIndexOf(".") + 1, fName.length()).
                toLowerCase();

        if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") ||
                end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
            type = "audio";
        } else if (end.equals("3gp") || end.equals("mp4")) {
            type = "video";
        } else if (end.equals("jpg") || end.equals("gif") ||
                end.equals("png") || end.equals("jpeg") || end.equals("bmp")) {
            type = "image";
        } else {
            type = "*";
        }

        type += "/*";
        // cpk and apk override the category result built above.
        if (end.equals("cpk")) {
            type = "application/x-cpk";
        }

        if (end.equals("apk")) {
            type = "application/vnd.android.package-archive";
        }
        return type;
    }

    public void checkUpgrade(final String uid, final boolean force) {
        boolean needCheck = checkNeedUpgrade(mContext);
        // Forcing skips the once-per-day check but still requires a network connection.
        if (force) {
            needCheck = true;
        }
        if (needCheck && Config.isConnected(mContext)) {
            // The HTTP request is synchronous, so it runs off the main thread; results return only
            // through the handler.
            new Thread() {
                public void run() {
                    try {
                        Message message = new Message();
                        message.what = 1;
                        String strMsg = "正在检测更新";
                        message.obj = strMsg;
                        mHandler.sendMessage(message);

                        JSONObject map = new JSONObject();

                        String url = Config.getDomain() + "/api/?q=json/ebag/update/iclassUpdate/version&info=";
                        map.put("version_code", Config.getCurrVersionCode(mContext));
                        map.put("userid", uid);
                        // The `info` parameter is the JSON object `{version_code, userid}`,
                        // URL-encoded.
                        url += URLEncoder.encode(map.toString());
                        Log.e("Gon", "checkUpgrade----url:" + url);
                        String ret = OkHttp.sGetSync(url);
                        Log.e("Gon", "checkUpgrade----content:" + ret);
                        // An empty reply is treated as "already the latest version".
                        if (!ret.equals("")) {
                            JSONObject jsonObject = new JSONObject(ret);
                            int status = jsonObject.getInt("status");
                            // `getJSONObject` throws if `recordset` is missing, which lands in the
                            // catch below and sends no further message.
                            if (status == 1 && jsonObject.getJSONObject("recordset") != null) {
                                JSONObject recordset = jsonObject.getJSONObject("recordset");
                                int is_force = recordset.optInt("is_force", 0);
                                JSONObject apk_info = recordset.optJSONObject("apk_info");
                                if (null != apk_info) {
                                    JSONObject version_info = apk_info;
                                    String apk_path = version_info.optString("apk_path", "");
                                    // With no package path, the thread ends without a message and
                                    // without recording the day.
                                    if (apk_path.equals("")) {
                                        return;
                                    }
                                    // Recorded only once an update is actually offered.
                                    setUpgradeCheckDay(mContext);

                                    message = new Message();
                                    message.what = 3;
                                    if (is_force == 1) {
                                        message.arg1 = 1;  //强制
                                    } else {
                                        message.arg1 = 0; //可选
                                    }
                                    // The receiver gets the whole `apk_info` object.
                                    message.obj = version_info;
                                    mHandler.sendMessage(message);
                                } else {
                                    message = new Message();
                                    message.what = 1;
                                    strMsg = "已经是最新版本";
                                    message.obj = strMsg;
                                    mHandler.sendMessage(message);
                                }
                            } else {
                                // Any status other than 1 shows the server's `msg`, or a fallback
                                // error text when that is empty.
                                message = new Message();
                                message.what = 1;
                                strMsg = jsonObject.optString("msg", "");
                                if (strMsg.equals("")) {
                                    strMsg = "接口返回错误";
                                }
                                message.obj = strMsg;
                                mHandler.sendMessage(message);
                            }
                        } else {
                            message = new Message();
                            message.what = 1;
                            strMsg = "已经是最新版本";
                            message.obj = strMsg;
                            mHandler.sendMessage(message);
                        }
                    } catch (Exception e) {
                        // After the initial "checking" message, the handler receives nothing more
                        // when an exception occurs.
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    public int getUpgradeCheckDay(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("etc_upgrade", Context.MODE_PRIVATE);
        // -1 when no check has been recorded.
        return sharedPreferences.getInt("day", -1);
    }

    public boolean checkNeedUpgrade(Context context) {
        Date date = new Date();
        // True whenever the stored day differs from today's day of month, including the default
        // -1.
        if (date.getDate() != getUpgradeCheckDay(context)) {
            return true;
        }
        return false;
    }
}
