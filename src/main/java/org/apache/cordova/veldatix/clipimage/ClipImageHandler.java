/*
 * Opens an image-cropping activity for JavaScript and returns what it produced. execute stores the
 * callback and checks for exactly three arguments. It resolves the source address through
 * Cordova's resource API and keeps the address and two flags in fields. clipImage reads those
 * fields into an implicit intent and starts it for result with code 22. onActivityResult sends the
 * crop type and file path, or an error on cancellation, through the stored callback.
 */
package org.apache.cordova.veldatix.clipimage;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.veldatix.commonlibrary.base.utils.PermissionsUtils;

import org.apache.cordova.BuildHelper;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ClipImageHandler extends CordovaPlugin {
	private CallbackContext callbackContext;
	private static int REQUST_CLIP = 22;
    private static int REQUST_WRITE = 21;
    private String url;
    private boolean showToolbar = false;
    private boolean isSquare = false;
    //申请存储写权限
    private static String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int PERMISSION_DENIED_ERROR = 20;

    @Override
    public boolean execute(String action, JSONArray args,
    		CallbackContext callbackContext) throws JSONException {
    	// Stored on every call, so onActivityResult answers the most recent request.
    	this.callbackContext = callbackContext;
		//将传入的地址映射为可访问的uri
		CordovaResourceApi resourceApi = webView.getResourceApi();
    	if (action.equals("clipImage")) {
    		// Expects the source address, a toolbar flag and a square flag; each flag is an int
    		// where any nonzero value means true, so [src, 1, 0] shows the toolbar without forcing
    		// a square.
    		if(args.length()==3){
                String src = args.getString(0);
                showToolbar = args.getInt(1)!=0;
                isSquare = args.getInt(2)!=0;
                // remapUri turns plugin-visible addresses into ones the activity can load; if
                // parsing or remapping throws IllegalArgumentException, the raw string is passed
                // on unchanged.
                try {
					Uri urlt = Uri.parse(src);
					urlt = resourceApi.remapUri(urlt);
                    url = urlt.toString();
                } catch (IllegalArgumentException e) {
                    url = src;
                }
            	clipImage();
            	// Keeps the callback open for the result that onActivityResult delivers later.
            	PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
    		} else {
    			callbackContext.error("param error");
    		}
            return true;
        }
        return false;
    }
    
    private void clipImageI(){
        PermissionsUtils.requestPerissions(cordova.getActivity(), permissions, "为保证正常使用该功能，请前往系统设置开启存储权限", new PermissionsUtils.CallBack() {
            @Override
            public void onError(boolean never) {
                if (!never) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                }else{
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }

            @Override
            public void onSuccess() {
                clipImage();
            }
        });
    }
    
    private void clipImage() {
    	Intent intent=new Intent();    
        intent.setAction("com.veldatix.clipimage"); 
        // The category is the app's APPLICATION_ID from BuildConfig, so only activities whose
        // intent filter lists that category match; if none resolves, the call ends with "open
        // error".
        intent.addCategory((String) BuildHelper.getBuildConfigValue(cordova.getActivity(), "APPLICATION_ID"));  
        PackageManager pm =cordova.getActivity().getPackageManager();
    	ResolveInfo info = pm.resolveActivity(intent, 0);
    	if(info!=null){
    		intent.putExtra("url", url);
    		intent.putExtra("showToolBar", showToolbar);
    		intent.putExtra("isSquare", isSquare);
    		cordova.startActivityForResult(this, intent, REQUST_CLIP);
    	}else{
    		callbackContext.error("open error");
    	}
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(callbackContext!=null){
			// RESULT_OK answers a two-item array [qtype, filePath], with qtype 0 when the extra is
			// absent; cancellation answers "error", and any other result or request code sends
			// nothing.
			if(requestCode == REQUST_CLIP && resultCode == cordova.getActivity().RESULT_OK){
				int qtype = data.getIntExtra("qtype", 0);
				String compresSrc = data.getStringExtra("filePath");
				JSONArray array = new JSONArray();
		        array.put(qtype);
		        array.put(compresSrc);
		        callbackContext.success(array);
			}else if(requestCode == REQUST_CLIP && resultCode == cordova.getActivity().RESULT_CANCELED){
				callbackContext.error("error");
			}
		}
        
	}

    /**
     * Left empty; permissions here go through PermissionsUtils callbacks.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    }
}
