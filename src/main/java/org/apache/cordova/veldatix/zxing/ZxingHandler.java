/*
 * Cordova plugin that scans a QR code by first asking for camera permission and then launching a
 * scanner activity, sending its text back to JavaScript. execute stores the callback, starts the
 * permission request and immediately sends a kept-open empty result. When permission is granted,
 * startScan launches the scanner activity, and onActivityResult passes its "result" extra to the
 * stored callback. The mCallbackContext field is shared by all these steps.
 */
package org.apache.cordova.veldatix.zxing;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.veldatix.commonlibrary.base.utils.PermissionsUtils;

import org.apache.cordova.BuildHelper;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ZxingHandler extends CordovaPlugin {



    /**
     * Holds the callback from the latest execute call, so a second scan request replaces the first
     * one's callback.
     */
    private CallbackContext mCallbackContext;

    /**
     * Sent as the error payload when camera permission is refused without "never ask again".
     */
    public static final int PERMISSION_DENIED_ERROR = 20;
    private static final int REQUSET_ZXING = 25;
    private static final int REQUSET_ACTIVITY = 32;

    public static String permissions[] = {Manifest.permission.CAMERA};

    private void getZxingPermission(int requestCode) {
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext mCallbackContext) throws JSONException {
        this.mCallbackContext = mCallbackContext;
        if (action.equals("scanQRCode")) {
            // The permission outcome arrives later through this CallBack, and onSuccess starts the
            // scan.
            PermissionsUtils.requestPerissions(cordova.getActivity(), permissions, "为保证正常使用该功能，请前往系统设置开启相机权限", new PermissionsUtils.CallBack() {
                @Override
                public void onError(boolean neverAskAgain) {
                    // If neverAskAgain is false, the error carries code 20; if it is true, the
                    // error carries no payload.
                    if (!neverAskAgain) {
                        ZxingHandler.this.mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                    } else {
                        ZxingHandler.this.mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                    }
                }

                @Override
                public void onSuccess() {
                    startScan();
                }
            });

            // This is sent before the permission outcome is known. Marking the NO_RESULT result
            // with keepCallback leaves the JavaScript callback open so a later success or error
            // can still reach it.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            mCallbackContext.sendPluginResult(pluginResult);
            return true;
        } else {
            return false;
        }
    }

    private void startScan() {
        Intent intent = new Intent();
        intent.setAction("com.veldatix.zxing");//指明action与应用程序清单中指定的action元素相匹配
        // The category is set to this app's APPLICATION_ID build value, so only an activity that
        // declares both this action and that category matches the intent.
        intent.addCategory((String) BuildHelper.getBuildConfigValue(cordova.getActivity(), "APPLICATION_ID"));//此操作应用于哪类应用程序
        PackageManager localPackageManager = cordova.getActivity().getPackageManager();
        // A null result means no installed activity matches the intent. In that case the callback
        // gets "open error" instead of an activity launch.
        if (localPackageManager.resolveActivity(intent, 0) != null) {
            cordova.startActivityForResult(this, intent, REQUSET_ACTIVITY);
        } else {
            mCallbackContext.error("open error");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (mCallbackContext == null)
            return;

        // Only request code 32 is handled. An OK result returns the "result" string extra, a
        // cancel returns "error", and any other result code sends nothing.
        if (requestCode == REQUSET_ACTIVITY && resultCode == cordova.getActivity().RESULT_OK) {
            String scanResult = intent.getStringExtra("result");
            mCallbackContext.success(scanResult);
        } else if (requestCode == REQUSET_ACTIVITY && resultCode == cordova.getActivity().RESULT_CANCELED) {
            mCallbackContext.error("error");
        }
    }

    /**
     * 申请权限结果的回调
     *
     * @param requestCode  请求码
     * @param permissions  请求的权限
     * @param grantResults 通过否
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
            throws JSONException {
        // Scanning gets its permission outcome from the PermissionsUtils callback, so any call
        // that reaches this Cordova permission callback throws.
        throw new JSONException("do not use this callback");

    }
}
