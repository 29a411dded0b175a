/*
 * Cordova plugin that handles only the "startNewWebActivity" action, opening WebActivity with a
 * title from argument 0 and a URL from argument 1; any other action returns false so Cordova
 * reports it as unknown.
 */
package org.apache.cordova.veldatix.activity;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ForkActivityPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = false;
        if (action.equals("startNewWebActivity")) {//启动新的h5页面
            Intent intent = new Intent(cordova.getActivity(), WebActivity.class);
            intent.putExtra("title", args.getString(0));
            intent.putExtra("url", args.getString(1));
            cordova.getActivity().startActivity(intent);
            result = true;
        }
        return result;
    }
}
