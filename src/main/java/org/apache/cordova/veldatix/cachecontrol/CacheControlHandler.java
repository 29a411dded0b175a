/*
 * Reports and clears the app's cache for JavaScript as a Cordova plugin. getCacheSize adds up
 * three cache folders and answers at once. clearCache stores the callback, answers NO_RESULT with
 * the callback kept open, then starts MyAsyncTask on the UI thread. The task deletes internal and
 * external cache in the background. Back on the UI thread it clears the WebView cache and sends
 * the recomputed size through the stored callback. onDestroy cancels the task held in myAsyncTask.
 */
package org.apache.cordova.veldatix.cachecontrol;

import android.Manifest;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.veldatix.commonlibrary.base.utils.PermissionsUtils;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * @Description 缓存控制
 */
public class CacheControlHandler extends CordovaPlugin {

    //申请存储读写权限
    private static String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
    private static int REQUST_PERMISSION = 53;
    private static final int PERMISSION_DENIED_ERROR = 20;
    private String mAction;
    /**
     * Callback of the latest clearCache call; MyAsyncTask answers through it after its work ends,
     * so each new call replaces the target of any earlier unfinished one.
     */
    private CallbackContext callbackContext;
    /**
     * Latest started clear task, kept so onDestroy can cancel it; each clearCache call replaces
     * it.
     */
    private MyAsyncTask myAsyncTask;

    /**
     * @param action   The action to execute.
     * @param args     JSONArry of arguments for the plugin.
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return 是否success
     * @throws JSONException
     */

    @Override
    public boolean execute(final String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
        mAction = action;
        if (action.equals("getCacheSize")) {
            // Answers synchronously through the parameter callback; a null or empty size, which
            // means getCacheSize failed, becomes the error "error".
            String compressSrc = getCacheSize();
            if(!TextUtils.isEmpty(compressSrc)){
                callbackContext.success(String.valueOf(compressSrc));
            } else {
            	callbackContext.error("error");
            }
            return true;
        }else if (action.equals("clearCache")){
    		// Stored before clearCache because the result arrives later through this field, not
    		// through the parameter.
    		this.callbackContext = callbackContext;
    		clearCache();
    		// NO_RESULT with keepCallback leaves the JavaScript callback open, so the later
    		// success or error from MyAsyncTask can still reach it.
    		PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
		    pluginResult.setKeepCallback(true);
		    callbackContext.sendPluginResult(pluginResult);
        	return true;
        }
        return false;
    }
    
    private void getCacheSizeI(){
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
                String compressSrc = getCacheSize();
                if(!TextUtils.isEmpty(compressSrc)){
                    callbackContext.success(String.valueOf(compressSrc));
                } else {
                	callbackContext.error("error");
                }
            }
        });
    }
    
    private void clearCacheI(){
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
                clearCache();
            }
        });
    }

    private void clearCache(){
		//在UI线程启动异步清除缓存任务
	    cordova.getActivity().runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	    		// Created and executed on the UI thread, as AsyncTask requires on older Android;
	    		// THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks instead of queuing
	    		// on the serial default executor.
	    		myAsyncTask = new MyAsyncTask();
	    		myAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        }
	    });
	}

    /**
     * Adds the Default/Cache folder inside the app's private xwalkcore directory, the external
     * cache dir and the internal cache dir, each measured by DataCleanManager.getFolderSize.
     * Returns the total as a decimal string, or null if any step throws.
     */
    private String getCacheSize() {
        try {
            //xwalk内核的缓存目录
            String clearWebViewCache = cordova.getContext().getDir("xwalkcore",Context.MODE_PRIVATE).getAbsolutePath()
                    + File.separator + "Default" + File.separator + "Cache";
            long cacheSize =   DataCleanManager.getFolderSize(new File(clearWebViewCache))+
                    DataCleanManager.getFolderSize(cordova.getContext().getExternalCacheDir()) +
                    DataCleanManager.getFolderSize(cordova.getContext().getCacheDir());
            // Totals under 10*1024 = 10240 are reported as 0: 8000 gives "0", while 20000 gives
            // "20000".
            if(cacheSize<10*1024){
            	cacheSize=0;
            }
            return String.valueOf(cacheSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    

    //异步清除缓存，完成后清除webview缓存并返回新的缓存大小
    class MyAsyncTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... arg0) {
            // Skips the deletion if the task was cancelled before it began; internal cache is
            // cleaned before external.
            if(!this.isCancelled()){
            	DataCleanManager.cleanInternalCache(cordova.getContext());
            	DataCleanManager.cleanExternalCache(cordova.getContext());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(!this.isCancelled()){
                // Runs on the UI thread, where the WebView cache can be cleared; the size is
                // measured only after all the cleaning, so JavaScript receives what remains.
                webView.clearCache();
                String compressSrc = getCacheSize();
                if(!TextUtils.isEmpty(compressSrc)){
                    callbackContext.success(compressSrc);
                } else {
                	callbackContext.error("error");
                }
            }
        }
    }
	
    @Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels, with interruption, only the task currently in myAsyncTask; onPostExecute then
		// sends nothing for it.
		if(myAsyncTask!=null){
			myAsyncTask.cancel(true);
		}
	}

    /**
     * Left empty; this plugin requests permissions through PermissionsUtils callbacks instead.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    }

}
