/*
 * Lets JavaScript take a photo, pick photos from storage or view a list of photos, each through an
 * in-app activity started for result. execute stores the callback, copies the arguments into
 * fields, requests the needed storage and camera permissions through PermissionsUtils, and answers
 * NO_RESULT with the callback kept open. When permission is granted, the matching method builds an
 * implicit intent from those fields. onActivityResult turns the returned local paths, server
 * addresses and MD5 values into a JSON array of objects. A denied permission answers an error
 * carrying code 20 unless PermissionsUtils passes never as true.
 */
package org.apache.cordova.veldatix.compileimage;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.veldatix.common_library_aliupload.entity.ResultEntity;
import com.veldatix.commonlibrary.base.utils.PermissionsUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.BuildHelper;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 拍照、选择和查看图片
 */
public class CompileImageHandler extends CordovaPlugin {

    //申请相关权限，获取SDcard权限以及Camera权限
    private static String[] permissionsTake = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA};
    private static String[] permissionsChoose = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
    private static String[] permissionsShow = {Manifest.permission.READ_EXTERNAL_STORAGE};
    private static int REQUST_PERMISSION_TAKE = 53;
    private static int REQUST_PERMISSION_CHOOSE = 55;
    private static int REQUST_PERMISSION_SHOW = 54;
    private static final int PERMISSION_DENIED_ERROR = 20;
    private CallbackContext callbackContext;
    private static int REQUST_CHOOSEPHOTO = 39;
    private static int REQUST_TAKEPHOTO = 38;
    private static int REQUST_SHOWPHOTO = 40;
    private String userId;//用于上传鉴权
    private String JWT;
    private String mAuthUrl;//用于上传鉴权
    private String mUserToken;
    private String mModule;
    /**
     * When 0, choosePhoto leaves the chooseMaxSize extra out; only the choosePhoto action sets it.
     */
    private int chooseMaxSize = 0;
    private boolean isEdit = true;
    /**
     * Paths handed to the viewer; cleared at each showPhoto call and never reassigned, so it stays
     * an ArrayList and the cast in showPhoto holds.
     */
    private List<String> fileList = new ArrayList<String>();
    /**
     * Start index into fileList for the viewer, taken from showPhoto's second argument.
     */
    private int position = -1;

    /**
     * @param action   The action to execute.
     * @param args     JSONArry of arguments for the plugin.
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return 是否success
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        if (action.equals("takePhoto")) {
        	try {
            	// The first three arguments are read with getString, which throws when one is
            	// absent. The exception is only printed, so the fields after the failing one keep
            	// values from an earlier call and the flow goes on. optString yields "" for a
            	// missing token or module.
            	userId = args.getString(0);
                JWT = args.getString(1);
            	mAuthUrl = args.getString(2);
                mUserToken = args.optString(3);
                mModule = args.optString(4);
			} catch (Exception e) {
				e.printStackTrace();
			}
        	takePhotoI();
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
	    	pluginResult.setKeepCallback(true);
	    	callbackContext.sendPluginResult(pluginResult);
            return true;
        }else if(action.equals("choosePhoto")){
        	try {
            	userId = args.getString(0);
                JWT = args.getString(1);
            	mAuthUrl = args.getString(2);
                // Index 3 holds the maximum selection count, which shifts token and module to
                // indexes 4 and 5.
                chooseMaxSize = args.getInt(3);
                mUserToken = args.optString(4);
                mModule = args.optString(5);
			} catch (Exception e) {
				e.printStackTrace();
			}
        	choosePhotoI();
        	PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
		    pluginResult.setKeepCallback(true);
		    callbackContext.sendPluginResult(pluginResult);
            return true;
        }else if(action.equals("showPhoto")){
        	fileList.clear();
        	try {
        		String rtIds = args.getString(0);
        		JSONArray array =  new JSONArray(rtIds);
        		for (int i = 0; i < array.length(); i++) {
        			String path = array.getString(i);
        			if(path.startsWith("file://")){
        				path = path.replace("file://", "");
        			}
        			fileList.add(path);
				}
 
        		position = args.getInt(1);
        		isEdit = args.getInt(2)!=0;
        		
        		showPhotoI();
        		PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        		pluginResult.setKeepCallback(true);
        		callbackContext.sendPluginResult(pluginResult);
			} catch (Exception e) {
				e.printStackTrace();
				// Any parse failure returns false, so Cordova treats the call as not handled and
				// no NO_RESULT is sent.
				return false;
			}
            return true;
        }
        return false;
    }
    
    //take photo
    private void takePhotoI(){
        PermissionsUtils.requestPerissions(cordova.getActivity(), permissionsTake, "为保证正常使用该功能，请前往系统设置开启相机和存储权限", new PermissionsUtils.CallBack() {
            @Override
            public void onError(boolean never) {
                if (!never) {
                    // Code 20 is attached only when never is false; otherwise the error carries no
                    // message.
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                }else{
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }

            @Override
            public void onSuccess() {
                takePhoto();
            }
        });
    }
    
    //choose photo
    private void choosePhotoI(){
        PermissionsUtils.requestPerissions(cordova.getActivity(), permissionsChoose, "为保证正常使用该功能，请前往系统设置开启存储权限", new PermissionsUtils.CallBack() {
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
                choosePhoto();
            }
        });
    }
    
    //show photo
    private void showPhotoI(){
        PermissionsUtils.requestPerissions(cordova.getActivity(), permissionsShow, "为保证正常使用该功能，请前往系统设置开启存储权限", new PermissionsUtils.CallBack() {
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
            	showPhoto();
            }
        });
    }
    
    private void showPhoto(){
    	Intent intent=new Intent();
        intent.setAction("com.veldatix.showphoto");
        intent.addCategory((String) BuildHelper.getBuildConfigValue(cordova.getActivity(), "APPLICATION_ID"));  
        PackageManager pm =cordova.getActivity().getPackageManager();
    	ResolveInfo info = pm.resolveActivity(intent, 0);
    	if(info!=null){
    		intent.putStringArrayListExtra("fileList",(ArrayList<String>)fileList);
    		intent.putExtra("position", position);
    		intent.putExtra("isEdit", isEdit);
    		cordova.startActivityForResult(this, intent, REQUST_SHOWPHOTO);
    	}else{
    		callbackContext.error("open error");
    	}
    }
    
    private void takePhoto(){
    	Intent intent=new Intent();
        intent.setAction("com.veldatix.takephoto");
        intent.addCategory((String) BuildHelper.getBuildConfigValue(cordova.getActivity(), "APPLICATION_ID"));  
        // Unlike choosePhoto and showPhoto, this intent is limited to this app's own package.
        intent.setPackage(cordova.getActivity().getPackageName());
        PackageManager pm =cordova.getActivity().getPackageManager();
    	ResolveInfo info = pm.resolveActivity(intent, 0);
    	if(info!=null){
    		// The auth extras are added only when userId, JWT and mAuthUrl are all non-empty;
    		// otherwise the activity starts without any of them.
    		if(!TextUtils.isEmpty(userId)&&!TextUtils.isEmpty(JWT)&&!TextUtils.isEmpty(mAuthUrl)){
				intent.putExtra("userId", userId);
				intent.putExtra("jwt", JWT);
				intent.putExtra("userToken", mUserToken);
				intent.putExtra("module", mModule);
				// Appends a trailing slash once: "host/api" becomes "host/api/", while "host/api/"
				// stays as it is. The field itself changes, so later calls reuse the result.
				if(mAuthUrl.lastIndexOf("/") != mAuthUrl.length() - 1){
					mAuthUrl = mAuthUrl + "/";
				}
				intent.putExtra("mAuthUrl", mAuthUrl);
			}
    		cordova.startActivityForResult(this, intent, REQUST_TAKEPHOTO);
    	}else{
    		callbackContext.error("open error");
    	}
    }
    
    private void choosePhoto(){
    	Intent intent=new Intent();
        intent.setAction("com.veldatix.choosephoto");
        intent.addCategory((String) BuildHelper.getBuildConfigValue(cordova.getActivity(), "APPLICATION_ID"));  
        PackageManager pm =cordova.getActivity().getPackageManager();
    	ResolveInfo info = pm.resolveActivity(intent, 0);
    	if(info!=null){
    		if(!TextUtils.isEmpty(userId)&&!TextUtils.isEmpty(JWT)&&!TextUtils.isEmpty(mAuthUrl)){
				intent.putExtra("userId", userId);
				intent.putExtra("jwt", JWT);
				intent.putExtra("userToken", mUserToken);
				intent.putExtra("module", mModule);
				if(mAuthUrl.lastIndexOf("/") != mAuthUrl.length() - 1){
					mAuthUrl = mAuthUrl + "/";
				}
				intent.putExtra("mAuthUrl", mAuthUrl);
			}
    		// A zero count leaves the extra out.
    		if(chooseMaxSize!=0){
    			intent.putExtra("chooseMaxSize", chooseMaxSize);
    		}
    		cordova.startActivityForResult(this, intent, REQUST_CHOOSEPHOTO);
    	}else{
    		callbackContext.error("open error");
    	}
    	
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(callbackContext!=null){
			// Success needs one of the three request codes, RESULT_OK and non-null data.
			if ((requestCode == REQUST_CHOOSEPHOTO || requestCode == REQUST_TAKEPHOTO || requestCode == REQUST_SHOWPHOTO) && resultCode == cordova.getActivity().RESULT_OK && data != null) {
				// 本地路径、服务器地址和md5三个列表需一一对应
				List<String> dataList = data.getStringArrayListExtra("filePaths");
				List<String> servers = data.getStringArrayListExtra("servers");
				List<String> fileMd5 = data.getStringArrayListExtra("fileMd5");
				// The viewer answers its pictures as ResultEntity items; the server value is built
				// as the camera builds it.
				List<ResultEntity> entities = data.getParcelableArrayListExtra("resultEntitys");
				// For the viewer, a present entity list replaces all three string lists, with one
				// entry per entity in order.
				if (requestCode == REQUST_SHOWPHOTO && entities != null) {
					dataList = new ArrayList<>();
					servers = new ArrayList<>();
					fileMd5 = new ArrayList<>();
					for (ResultEntity entity : entities) {
						dataList.add(entity.getLocalFilePath());
						servers.add(entity.getHost_oss() + entity.getPath_physical());
						fileMd5.add(entity.getMd5());
					}
				}
				// Any missing list or size mismatch ends with "error": sizes 2, 2, 1 fail, while
				// 2, 2, 2 give two objects.
				if(dataList==null || servers==null || fileMd5==null || dataList.size()!=servers.size() || servers.size()!=fileMd5.size()){
					callbackContext.error("error");
					return;
				}
				JSONArray array = new JSONArray();
				for (int i = 0; i < dataList.size(); i++) {
					JSONObject object = new JSONObject();
					// A failed put is only printed; the object is still added, possibly without
					// some keys.
					try {
						object.put("localPath", dataList.get(i));
						object.put("fileMd5", fileMd5.get(i));
						object.put("server", servers.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					array.put(object);
				}
				callbackContext.success(array);
			}else if ((requestCode == REQUST_CHOOSEPHOTO || requestCode == REQUST_TAKEPHOTO || requestCode == REQUST_SHOWPHOTO) && resultCode == cordova.getActivity().RESULT_CANCELED) {
				// A cancelled activity can report a logout through the isLogout extra, which is
				// passed on as the error "isLogout".
				if(data!=null && data.getBooleanExtra("isLogout", false)){
					callbackContext.error("isLogout");
				}else{
					callbackContext.error("error");
				}
			}
			else {
				// Every other case, including RESULT_OK with null data or another result code,
				// answers "error".
				callbackContext.error("error");
			}
		}
        
	}

    /**
     * Left empty; permissions are handled through the PermissionsUtils callbacks.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    }

}
