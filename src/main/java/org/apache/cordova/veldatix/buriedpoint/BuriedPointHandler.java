/*
 * Cordova plugin that forwards event-tracking calls to the shared BuriedPoint instance: recording
 * an action, setting an upload interval, setting upload URLs, and exiting. Each known action
 * checks its exact argument count and answers "parameter error" on a mismatch, still returning
 * true; unknown actions return false.
 */
package org.apache.cordova.veldatix.buriedpoint;

import com.veldatix.libraryburiedpoint.utils.BuriedPoint;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 埋点插件
 */
public class BuriedPointHandler extends CordovaPlugin {
    private final static int PERMISSION_DENIED_ERROR = 20;
    private static int REQUST_PHONE = 21;

    private BuriedPoint buriedPoint;
    private CallbackContext callbackContext;

    private long userId;
    private String eventId;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        // The instance is fetched on every call, before the action is checked, using the
        // application context.
        buriedPoint = BuriedPoint.getInstans(cordova.getActivity().getApplication());
        if (action.equals("addAction")) {
            // Exactly two arguments are required: a user id read with getLong, which throws
            // JSONException if it cannot be read as a number, and an event id.
            if (data.length() == 2) {
                userId = data.getLong(0);
                eventId = data.getString(1);
                buriedPoint.addAction(userId, eventId);
                callbackContext.success();
            } else {
                callbackContext.error("parameter error");
            }
            return true;
        }
        if (action.equals("setUploadWidthIntervalTime")) {
            if (data.length() == 1) {
                buriedPoint.setUploadWidthIntervalTime(data.getLong(0));
                callbackContext.success();
            } else {
                callbackContext.error("parameter error");
            }
            return true;
        }
        if (action.equals("setUpUrl")) {
            if (data.length() == 2) {
                buriedPoint.setUpUrl(data.getString(0),data.getString(1));
                callbackContext.success();
            } else {
                callbackContext.error("parameter error");
            }
            return true;
        }
        // exitUp takes no arguments and ignores any that are passed.
        if (action.equals("exitUp")) {
            buriedPoint.exitUp();
            callbackContext.success();
            return true;
        }


        return false;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {

    }

}
