/*
 * Cordova plugin that sends the app's version code or version name, read through
 * APKVersionCodeUtils, to the JavaScript success callback.
 */
package org.apache.cordova.veldatix.version;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class VersionHandler extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext mCallbackContext) throws JSONException {
        // Only these two action strings get a reply; any other action sends nothing to the
        // callback.
        if (action.equals("getVersionCode")) {
            mCallbackContext.success(APKVersionCodeUtils.getVersionCode(cordova.getContext()));
        } else if (action.equals("getVersionName")) {
            mCallbackContext.success(APKVersionCodeUtils.getVerName(cordova.getContext()));
        }
        return false;

    }


}
