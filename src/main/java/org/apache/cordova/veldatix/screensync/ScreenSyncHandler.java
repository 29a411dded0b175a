/*
 * Cordova action that opens a fixed activity in another app package. It passes the raw JavaScript
 * argument string as the "param" extra and the host app's application id, read from BuildConfig,
 * as an intent category.
 */
package org.apache.cordova.veldatix.screensync;

import android.content.ComponentName;
import android.content.Intent;

import org.apache.cordova.BuildHelper;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class ScreenSyncHandler extends CordovaPlugin {

    @Override
    public boolean execute(String action, String args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("ScreenSync")) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.veldatix.ebagteacher",
                    "com.veldatix.screensync.activity.ScreenSyncOptionActivity"));
            intent.addCategory((String) BuildHelper.getBuildConfigValue(cordova.getActivity(), "APPLICATION_ID"));
            intent.putExtra("param", args);
            // Checking resolveActivity first turns a missing target into the "open error" callback
            // instead of letting startActivity throw. When the launch succeeds, no result is sent
            // back.
            if (this.cordova.getActivity().getPackageManager().resolveActivity(intent, 0) != null) {
                this.cordova.getActivity().startActivity(intent);
            } else {
                callbackContext.error("open error");
            }
            return true;
        }
        return false;
    }
}
