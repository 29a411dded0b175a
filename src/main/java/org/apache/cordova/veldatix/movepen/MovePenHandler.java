package org.apache.cordova.veldatix.movepen;

import android.content.Intent;

import com.veldatix.commonlibrary.base.utils.PermissionsUtils;

import org.apache.cordova.BuildHelper;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class MovePenHandler extends CordovaPlugin {

    private CallbackContext callbackContext;

    private String url = "";

    public static int REQUST_MOVEPEN = 19;

    public static int REQUST_WRITE = 18;

    public static final int PERMISSION_DENIED_ERROR = 20;

    //申请外部写权限
    public static String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        if (action.equals("startMovePen")) {
            // Exactly one argument is required; any other count answers "param error" but still
            // returns true, because the action name itself was recognised.
            if (args.length() == 1){
                String url1 = args.getString(0);
                if (url1.contains("http://")){
                    url = url1.replace("http://", "movepen://");
                }else if(url1.contains("https://")){
                    url = url1.replace("https://", "movepen://");
                }else {
                    url = "movepen://" + url1;
                }
                startMovePen();
                PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
                r.setKeepCallback(true);
                callbackContext.sendPluginResult(r);
            }else {
                callbackContext.error("param error");
            }
            return true;
        }
        return false;
    }

    /**
     * Asks for write and read storage permission with a settings prompt and calls startMovePen
     * only after it is granted.
     */
    private void prepareMovePen(){
        PermissionsUtils.requestPerissions(cordova.getActivity(), permissions, "为保证正常使用该功能，请前往系统设置开启存储权限", new PermissionsUtils.CallBack() {
            @Override
            public void onError(boolean ever) {
                // ever false sends code PERMISSION_DENIED_ERROR (20); ever true sends a bare
                // error.
                if (!ever){
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                }else {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }

            @Override
            public void onSuccess() {
                startMovePen();
            }
        });
    }

    private void startMovePen(){
        Intent intent = new Intent();
        intent.setAction("com.veldatix.movepen");
        intent.addCategory((String) BuildHelper.getBuildConfigValue(cordova.getActivity(), "APPLICATION_ID"));
        if (cordova.getActivity().getPackageManager().resolveActivity(intent, 0) != null){
            intent.putExtra("ip", url);
            // Starting through cordova routes the returned result to this plugin's
            // onActivityResult, which here only defers to the base class.
            cordova.startActivityForResult(this, intent, REQUST_MOVEPEN);
            callbackContext.success();
        }else {
            // If no activity matches the action and category, nothing is launched and the callback
            // gets "open error".
            callbackContext.error("open error");
        }
    }

    //权限申请回调
    @Override
    public void onRequestPermissionResult(int req, String[] permissions,
                                          int[] grantResults) throws JSONException {
    }


    /**
     * startActivityForResult之后的返回
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
