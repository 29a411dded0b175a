/*
 * Runs the app's version check and self-update through CheckUpdateUtils and launches the system
 * package installer on the downloaded file. execute stores the request parameters and callback in
 * fields; checkVersion then reports version data as JSON, while update starts the update flow
 * guarded by canUp so only one runs at a time. A finished download reaches installApk through the
 * listener's success path or through a local "downAction" broadcast. The permission and
 * activity-result handlers retry installation from the stored filePath, and mustInstall makes the
 * plugin post "exit".
 */
package org.apache.cordova.veldatix.update;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.veldatix.common_library_subpackage.CheckUpdateUtils;
import com.veldatix.commonlibrary.base.utils.LogUtils;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateHandler extends CordovaPlugin {
    private LocalBroadcastManager localBroadcastManager;
    private DownBroadcastReceiver downBroadcastReceiver;
    private CheckUpdateUtils checkUpdateUtils;
    /**
     * Request code matched in onRequestPermissionResult, where a grant installs filePath at once.
     */
    private final int INSTALL_PACKAGES_REQUESTCODE = 25;
    /**
     * Request code for the unknown-sources settings screen; its result comes back to
     * onActivityResult.
     */
    private final int GET_UNKNOWN_APP_SOURCES = 32;
    private String filePath;
    /**
     * Set by the listener or the broadcast; when true, launching the installer or a non-OK
     * activity result posts "exit" to the plugin manager.
     */
    private boolean mustInstall;
    private CallbackContext callbackContext;
    private String domain;
    private String user_id;
    private String school_id;
    private String target;
    /**
     * Cleared when update starts a check and set again by exit, success, error or any received
     * broadcast; while false, further checkUpdate calls fail at once.
     */
    private boolean canUp = true;
    /**
     * Third argument of checkUpdate; any nonzero value, such as 1, is passed to update as true.
     */
    private int willDialog = 0;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        downBroadcastReceiver = new DownBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("downAction");
        localBroadcastManager = LocalBroadcastManager.getInstance(cordova.getContext());
        localBroadcastManager.registerReceiver(downBroadcastReceiver, intentFilter);
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // The callback is kept open before the action is examined so the listeners can settle it
        // later; this is sent even for an unknown action that returns false.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
        if (action.equals("checkUpdate")) {
            // getString, getJSONObject and getInt throw JSONException when an argument is missing
            // or of the wrong type, while optString gives empty strings for absent keys.
            domain = args.getString(0);
            JSONObject data = args.getJSONObject(1);
            user_id = data.optString("user_id");
            school_id = data.optString("school_id");
            target = data.optString("target");
            willDialog = args.getInt(2);
            // Each call replaces the stored callback, so a still-running check reports to the
            // newest caller.
            this.callbackContext = callbackContext;
            update(willDialog != 0);
            return true;
        }

        if (action.equals("checkVersion")) {
            domain = args.getString(0);
            JSONObject data = args.getJSONObject(1);
            user_id = data.optString("user_id");
            school_id = data.optString("school_id");
            target = data.optString("target");
            this.callbackContext = callbackContext;
            checkVersion();
            return true;
        }
        return false;
    }

    private void checkVersion() {
        // Created lazily and shared with update, so both flows use one instance that onDestroy can
        // cancel.
        if (checkUpdateUtils == null) {
            checkUpdateUtils = new CheckUpdateUtils(cordova.getContext());
        }
        CheckUpdateUtils.UpdateParam updateParam = new CheckUpdateUtils.UpdateParam();
        updateParam.domian = domain;
        updateParam.user_id = user_id;
        updateParam.school_id = school_id;
        updateParam.target = target;
        checkUpdateUtils.checkNewVersion(updateParam, new CheckUpdateUtils.VersionListener() {
            @Override
            public void success(int versionCode, String versionName, boolean hasNew) {
                // Here callbackContext is the field; versionCode, versionName and hasNew are sent
                // together as one JSON object.
                if (callbackContext != null) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("versionCode", versionCode);
                        jsonObject.put("versionName", versionName);
                        jsonObject.put("hasNew", hasNew);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        UpdateHandler.this.callbackContext.error("error");
                    }
                    callbackContext.success(jsonObject);
                }
            }

            @Override
            public void error() {
                UpdateHandler.this.callbackContext.error("error");
            }
        });
    }

    private void update(boolean willDialog) {
        // Example: a second checkUpdate arriving before the first one's listener fires finds canUp
        // false and gets the please-wait error instead of a new check.
        if (canUp) {
            LogUtils.i("更新插件被调用");
            if (checkUpdateUtils == null) {
                checkUpdateUtils = new CheckUpdateUtils(cordova.getContext());
            }
            CheckUpdateUtils.UpdateParam updateParam = new CheckUpdateUtils.UpdateParam();
            updateParam.domian = domain;
            updateParam.user_id = user_id;
            updateParam.school_id = school_id;
            updateParam.target = target;
            canUp = false;
            checkUpdateUtils.checkUpdate(updateParam, false, willDialog, new CheckUpdateUtils.UpdateListener() {
                @Override
                public void exit() {
                    // Reopens the gate and sends "exit" to the other plugins through the plugin
                    // manager.
                    canUp = true;
                    webView.getPluginManager().postMessage("exit", null);
                }

                @Override
                public void success(String path, boolean mustInstall) {
                    UpdateHandler.this.mustInstall = mustInstall;
                    UpdateHandler.this.canUp = true;
                    // A non-empty path means a package is ready: it is stored in filePath and
                    // installed if the file exists, without settling the callback; an empty path
                    // resolves the callback with an up-to-date message.
                    if (!TextUtils.isEmpty(path)) {
                        filePath = path;
                        File file = new File(filePath);
                        if (file.exists()) {
                            checkIsAndroidO(file);
                        }
                    } else {
                        callbackContext.success("已经是最新版本!");
                    }
                }

                @Override
                public void error(String msg) {
                    canUp = true;
                    callbackContext.error(msg);
                }

            });
        } else {
            callbackContext.error("正在升级,请稍后...");
        }
    }

    private class DownBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an "action" extra of 1 carries a package, with its path in "flag" and
            // mustInstall defaulting to false; a missing extra reads as -1 and installs nothing.
            int action = intent.getIntExtra("action", -1);
            if (action == 1) {
                filePath = intent.getStringExtra("flag");
                mustInstall = intent.getBooleanExtra("mustInstall", false);
                if (!TextUtils.isEmpty(filePath)) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        checkIsAndroidO(file);
                    }
                }
            }
            // Any broadcast, whatever its action value, lets a new update start.
            canUp = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending work in CheckUpdateUtils and stops the receiver so the destroyed plugin
        // gets no more broadcasts.
        if (checkUpdateUtils != null) {
            checkUpdateUtils.cancel();
        }
        if (downBroadcastReceiver != null) {
            localBroadcastManager.unregisterReceiver(downBroadcastReceiver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Activity activity = cordova.getActivity();
        // Only an OK result for GET_UNKNOWN_APP_SOURCES retries installation; a non-OK result for
        // any request code shows a failure toast and posts "exit" when mustInstall is set.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case GET_UNKNOWN_APP_SOURCES:
                    File file = new File(filePath);
                    if (file.exists()) {
                        installApk(file);
                    }
                    break;
            }
        } else {
            if (mustInstall) {
                Toast toast = Toast.makeText(cordova.getContext(), "安装失败!", Toast.LENGTH_SHORT);
                toast.setText("安装失败!");
                toast.show();
                webView.getPluginManager().postMessage("exit", null);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case INSTALL_PACKAGES_REQUESTCODE:
                // A grant installs filePath if it still exists; a denial or empty result array
                // opens the unknown-app-sources settings, whose outcome returns to
                // onActivityResult under GET_UNKNOWN_APP_SOURCES.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        installApk(file);
                    }
                } else {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    cordova.startActivityForResult(UpdateHandler.this, intent, GET_UNKNOWN_APP_SOURCES);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Passes the file straight to installApk without checking the Android version.
     */
    private void checkIsAndroidO(File file) {
        installApk(file);
    }

    private void installApk(File file) {
        Log.e("installApk", "installApk");
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(cordova.getActivity(), cordova.getActivity().getPackageName() + ".provider", file);//通过FileProvider创建一个content类型的Uri
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        String type = "application/vnd.android.package-archive";
        //设置intent的Data和Type属性。
        intent.setDataAndType(uri, type);
        //跳转
        cordova.getActivity().startActivity(intent);
        // With a mandatory update, "exit" is posted right after the installer starts, without
        // waiting for installation to finish.
        if (mustInstall) {
            webView.getPluginManager().postMessage("exit", null);
        }
    }
}
