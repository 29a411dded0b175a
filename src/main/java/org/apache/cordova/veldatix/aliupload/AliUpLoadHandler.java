/*
 * Cordova plugin that uploads local files through UpLoadUtils for the "upload" action. execute
 * parses credentials and a JSON list of paths into fields, asks for storage permissions, and
 * answers at once with a kept NO_RESULT so the JS callback stays open. Once permission is granted,
 * upLoad copies those fields and uploads the files one after another on Cordova's thread pool,
 * finishing with either an error or a JSON array of all results.
 */
package org.apache.cordova.veldatix.aliupload;

import com.veldatix.common_library_aliupload.UpLoadUtils;
import com.veldatix.common_library_aliupload.entity.ResultEntity;
import com.veldatix.commonlibrary.base.utils.PermissionsUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * 上传文件到阿里云
 *
 */
public class AliUpLoadHandler extends CordovaPlugin {
    /**
     * Sent as the error payload when storage permission is refused but the user did not pick the
     * never-ask-again option.
     */
    private final static int PERMISSION_DENIED_ERROR = 20;
    private static int REQUST_CHOOSEPHOTO=55;
    private static int REQUST_PERMISSION_CHOOSE = 70;
    private static String[] permissionsChoose = new String[]{
            WRITE_EXTERNAL_STORAGE,
            READ_EXTERNAL_STORAGE
    };
    /**
     * Holds the callback of the latest execute call; each call overwrites it, along with the
     * parsed fields below.
     */
    private CallbackContext callbackContext;
    private List<String> filePaths = new ArrayList<>();
    private String userId;
    private String JWT;
    private String mAuthUrl;
    private String mUserToken;
    private String mModule;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        if (action.equals("upload")) {
            // The list is cleared first so paths from an earlier call are not uploaded again.
            filePaths.clear();
            try {
                userId = data.getString(0);
                JWT = data.getString(1);
                mAuthUrl = data.getString(2);
                String filePathsJson = data.getString(3);
                // Arguments 4 and 5 are optional; optString gives an empty string when they are
                // missing.
                mUserToken = data.optString(4);
                mModule = data.optString(5);
                JSONArray jsonArray = new JSONArray(filePathsJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String filePath = jsonArray.getString(i);
                    if (filePath.startsWith("file://")) {
                        filePath = filePath.replace("file://", "");
                    }
                    //??先去掉临时的字样
                    if (filePath.contains("?")) {
                        filePath = filePath.substring(0, filePath.lastIndexOf("?"));
                    }
                    filePaths.add(filePath);
                }
            } catch (Exception e) {
                // Any parse failure, such as a missing required argument or invalid JSON in
                // argument 3, ends the call with "error" and returns true so Cordova does not also
                // report an unknown action.
                e.printStackTrace();
                callbackContext.error("error");
                return true;
            }
            PermissionsUtils.requestPerissions(cordova.getActivity(), permissionsChoose, "为保证正常使用该功能，请前往系统设置开启存储权限", new PermissionsUtils.CallBack() {

                @Override
                public void onSuccess() {
                    upLoad();
                }

                        @Override
                public void onError(boolean isNeverShow) {
                    if (!isNeverShow) {
                        //不是用户点击的“扔不在询问”
                        AliUpLoadHandler.this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                    } else {
                        //用户点击了“扔不在询问”之后 则向js发送消息   显示“型号权限信息”的弹窗
                        AliUpLoadHandler.this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                    }
                }
            });

            // Sent right after the permission request so the callback is kept open; the real
            // success or error arrives later from upLoad or the denial handler.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true); // Keep callback
            callbackContext.sendPluginResult(pluginResult);
            return true;
        }
        return false;
    }

    private void upLoad() {
        // Fields are copied into finals so a later execute call cannot change the paths,
        // credentials or callback this upload uses.
        final List<String> paths = new ArrayList<>(filePaths);
        final CallbackContext callbackContext = this.callbackContext;
        final String mAuthUrl = this.mAuthUrl;
        final String JWT = this.JWT;
        final String mUserToken = this.mUserToken;
        final String mModule = this.mModule;
        final String userId = this.userId;
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                List<ResultEntity> resultEntities = new ArrayList<>();
                for (String filePath : paths) {
                    // userId is parsed as a long here, once per file.
                    ResultEntity resultEntity = UpLoadUtils.syncUpLoadFiles(cordova.getContext(), mAuthUrl, JWT, mUserToken, mModule, Long.valueOf(userId), filePath);
                    // The first null result or logout flag ends the whole upload with an error;
                    // results already gathered for earlier files are dropped.
                    if (resultEntity == null) {
                        callbackContext.error("error");
                        return;
                    }
                    if (resultEntity.isLogout()){
                        callbackContext.error("isLogout");
                        return;
                    }
                    resultEntities.add(resultEntity);
                }
                // On success the page gets a JSON array with one serialized ResultEntity per path,
                // in input order.
                String s = new Gson().toJson(resultEntities);
                callbackContext.success(s);
            }
        });
    }

}
