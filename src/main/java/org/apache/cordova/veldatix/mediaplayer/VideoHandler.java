/*
 * Launches an external video player for a URI sent from JavaScript. execute resolves the URI,
 * stores it and the chosen mode in fields, then asks for read-storage permission. Only when the
 * permission callback reports success does startPlayByTag build and fire the intent, so
 * fileUriStr, playTag and callbackContext must be set before the request is made. The JavaScript
 * callback is kept open with NO_RESULT so that a later success or error can still reach it.
 */
package org.apache.cordova.veldatix.mediaplayer;

import android.content.Intent;
import android.net.Uri;

import com.veldatix.commonlibrary.base.utils.PermissionsUtils;

import org.apache.cordova.BuildHelper;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class VideoHandler extends CordovaPlugin {

    private static String VLC = "vlc";

    private static String SYS = "sys";

    /**
     * Holds VLC or SYS between the permission request and its asynchronous callback;
     * startPlayByTag answers "error" for any other value.
     */
    private String playTag = "";

    private String fileUriStr;
    private CallbackContext callbackContext;

    public static int REQUST_READ = 17;

    public static final int PERMISSION_DENIED_ERROR = 20;

    public static String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE"};


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        CordovaResourceApi resourceApi = webView.getResourceApi();
        PluginResult.Status status = PluginResult.Status.OK;
        this.callbackContext = callbackContext;
        if (action.equals("playVideoByVlc") || action.equals("playVideoBySys")) {
            String targetUriStr = args.getString(0);
            try{
                // remapUri lets Cordova rewrite the URI for plugins that intercept it; if parsing
                // or remapping throws IllegalArgumentException, the raw argument string is stored
                // unchanged.
                Uri targetUri = resourceApi.remapUri(Uri.parse(targetUriStr));
                fileUriStr = targetUri.toString();
            }catch (IllegalArgumentException e){
                fileUriStr = targetUriStr;
            }
            if (action.equals("playVideoByVlc")){
                preparePlay(VLC);
            }else if(action.equals("playVideoBySys")){
                preparePlay(SYS);
            }
            // NO_RESULT with keepCallback leaves the callback open for the success or error sent
            // later from the permission flow.
            PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
            r.setKeepCallback(true);
            callbackContext.sendPluginResult(r);
            return true;
        }
        return false;
    }

    private void preparePlay(String tag){
        playTag = tag;
        // The prompt string asks the user to turn on storage permission in system settings when it
        // has been refused.
        PermissionsUtils.requestPerissions(cordova.getActivity(), permissions, "为保证正常使用该功能，请前往系统设置开启存储权限", new PermissionsUtils.CallBack() {
            @Override
            public void onError(boolean ever) {
                // When ever is false the error carries code PERMISSION_DENIED_ERROR (20); when
                // true a bare error is sent with no payload.
                if (!ever){
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                }else {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }

            @Override
            public void onSuccess() {
                startPlayByTag(playTag);
            }
        });
    }

    private void startPlayByTag(String tag){
        if (tag.equals(VLC)){
            Intent intent = new Intent();
            intent.setAction("com.veldatix.vlc");
            // The category is this app's own APPLICATION_ID from BuildConfig, so only an activity
            // declared with both the action and that category resolves.
            intent.addCategory((String) BuildHelper.getBuildConfigValue(cordova.getActivity(), "APPLICATION_ID"));
            if (cordova.getActivity().getPackageManager().resolveActivity(intent, 0) != null){
                intent.putExtra("url", fileUriStr);
                cordova.getActivity().startActivity(intent);
            }else {
                // With no matching activity, VLC mode falls back to the same generic ACTION_VIEW
                // intent used by SYS mode, typed video/mp4 whatever the actual file is.
                Uri uri = Uri.parse(fileUriStr);
                Intent intent1 = new Intent(Intent.ACTION_VIEW);
                intent1.setDataAndType(uri, "video/mp4");
                cordova.getActivity().startActivity(intent1);
            }
            // Success is sent as soon as the activity is started; nothing waits for playback to
            // end.
            callbackContext.success("OK");
        }else if (tag.equals(SYS)){
            Uri uri = Uri.parse(fileUriStr);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/mp4");
            cordova.getActivity().startActivity(intent);
            callbackContext.success("OK");
        }else {
            callbackContext.error("error");
        }
    }
    //权限申请回调
    @Override
    public void onRequestPermissionResult(int req, String[] permissions,
                                          int[] grantResults) throws JSONException {
        //这个方法我并没有使用到
    }
}
