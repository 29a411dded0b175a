/*
 * Reports the active network's type name, or "NONE" when nothing is connected or there is no
 * ConnectivityManager. It can also open the system Wi-Fi settings screen.
 */
package com.veldatix.ebagteacher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class NetworkUtils {

    /** 网络类型：WIFI、MOBILE 等，无网络时为 "NONE" */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        return info.getTypeName();
    }

    public static void openWifiSettings(Activity activity) {
        // Started from the given activity, so that activity stays underneath the settings screen.
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}
