/*
 * Lets JavaScript open an activity that handles a fixed custom intent action, passing it four
 * values from the call, and reports back how that activity finished. execute stores the callback
 * and the four arguments in fields, correctWork builds an intent from those fields and starts the
 * activity for a result, and onActivityResult later answers the same kept callback. Because the
 * arguments and callback live in fields, a second call before the activity returns overwrites
 * them, and the result then goes to the latest callback.
 */
package org.apache.cordova.veldatix.correctwork;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.veldatix.commonlibrary.base.utils.PermissionsUtils;

import org.apache.cordova.BuildHelper;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that opens the activity answering the "com.veldatix.correctwork" action and reports
 * its result back to the same JavaScript callback.
 */
public class CorrectWorkHandler  extends CordovaPlugin {

    /**
     * Callback of the most recent execute call; onActivityResult answers through it, so it has to
     * outlive execute.
     */
    private CallbackContext callbackContext;
    public static int REQUST_WRITE =18;
    /**
     * Request code given to startActivityForResult; onActivityResult reacts only to results that
     * carry it.
     */
    public static int REQUST_CORRECT=19 ;
    public static String[] permissions = new String[]{

            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Numeric error payload sent from the permission callback when its flag is false, so
     * JavaScript can tell that case apart from a bare error.
     */
    public static final int PERMISSION_DENIED_ERROR = 20;
    /**
     * Arguments of the last studentWork call, copied into the intent extras by correctWork.
     */
    private String entity ="";
    private int userid =-1;
    private int position =0;
    private String uploadUrl ="";

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        this.callbackContext=callbackContext;
        if (action.equals("studentWork")){
            // Exactly four arguments are required, in order: entity string, upload URL string,
            // user id int and position int. Any other count fails at once without opening
            // anything, and a value of the wrong type makes getInt throw JSONException out of
            // execute.
            if (data.length()!=4){
                callbackContext.error("parameter error");
                return  true;
            }
            entity = data.getString(0);
            uploadUrl = data.getString(1);
            userid = data.getInt(2);
            position = data.getInt(3);
            correctWork();
            // NO_RESULT with keepCallback leaves the JavaScript callback open, so onActivityResult
            // can answer it later.
            PluginResult result= new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);//保持当前通道畅通
            return  true;
        }
        return false;
    }


    private void prepareCorrect() {
        PermissionsUtils.requestPerissions(cordova.getActivity(), permissions, "为保证正常使用该功能，请前往系统设置开启存储权限",new PermissionsUtils.CallBack(){

            @Override
            public void onError(boolean prememission) {
                if(!prememission){

                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                }else{
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }

            @Override
            public void onSuccess() {
                correctWork();
            }
        });
    }

    /**
     * 评阅
     */
    private void correctWork() {
        Intent intent = new Intent();
        intent.setAction("com.veldatix.correctwork");
        // The category is the app's own APPLICATION_ID read from its build config. Only an
        // activity that declares both this action and that category matches.
        intent.addCategory((String) BuildHelper.getBuildConfigValue(cordova.getActivity(),"APPLICATION_ID"));
        PackageManager packageManager = cordova.getActivity().getPackageManager();
        // Resolving first means an intent that nothing handles is never started. With no match the
        // callback gets an error.
        ResolveInfo info = packageManager.resolveActivity(intent, 0);
        if (info == null ) {
            callbackContext.error("open error");
            return;
        }
        intent.putExtra("entity",entity);
        intent.putExtra("userid",userid);
        intent.putExtra("position",position);
        intent.putExtra("uploadUrl",uploadUrl);
        // Passing this plugin sends the result to onActivityResult below, with request code
        // REQUST_CORRECT.
        cordova.startActivityForResult(this, intent, REQUST_CORRECT);
    }



    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Without a stored callback there is nobody to report the result to.
        if (callbackContext==null){
            return;
        }
        // RESULT_OK resolves the callback with the string refreshUI and RESULT_CANCELED rejects
        // it. Any other result code or request code leaves the callback open.
        if (requestCode==REQUST_CORRECT && resultCode== cordova.getActivity().RESULT_OK){
            callbackContext.success("refreshUI");
        }
        if (requestCode==REQUST_CORRECT && resultCode== cordova.getActivity().RESULT_CANCELED){
            callbackContext.error("error");
        }
    }

}
