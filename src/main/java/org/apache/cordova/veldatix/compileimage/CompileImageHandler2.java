/*
 * Exposes three JavaScript actions, takePhoto, choosePhoto and showPhoto, to Cordova. Each one
 * stores its arguments in fields, asks for permissions through PermissionsUtils, and on success
 * starts an activity for result. execute answers at once with a kept NO_RESULT, so the same
 * CallbackContext stays open until a permission error or onActivityResult sends the final reply.
 * For the take and choose request codes, onActivityResult turns the returned path lists into a
 * JSON array on an RxJava io thread and delivers it on the main thread. Each execute call
 * overwrites the shared callbackContext field, so only the latest pending call receives a reply.
 */
package org.apache.cordova.veldatix.compileimage;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.veldatix.common_component_compileimage.activity.CameraActivity2;
import com.veldatix.common_component_compileimage.entity.ModelEntity;
import com.veldatix.common_component_compileimage.router.CameraParcelable;
import com.veldatix.commonlibrary.base.utils.PermissionsUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.BuildHelper;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.file.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class CompileImageHandler2 extends CordovaPlugin {
    /**
     * Sent as the ERROR payload when PermissionsUtils calls onError with denied set to false.
     */
    private final static int PERMISSION_DENIED_ERROR = 20;
    /**
     * takePhoto needs the camera as well as storage, because it opens the camera screen.
     */
    private static String[] permissionsTake = {Manifest.permission.WRITE_EXTERNAL_STORAGE
            , Manifest.permission.READ_EXTERNAL_STORAGE
            , Manifest.permission.CAMERA
    };
    private static int REQUST_PERMISSION_TAKE = 53;
    private static String[] permissionsChoose = {Manifest.permission.WRITE_EXTERNAL_STORAGE
            , Manifest.permission.READ_EXTERNAL_STORAGE
    };
    private static int REQUST_PERMISSION_CHOOSE = 55;
    private static String[] permissionsShow = {Manifest.permission.READ_EXTERNAL_STORAGE
    };
    private static int REQUST_PERMISSION_SHOW = 54;
    /**
     * These are the activity request codes. onActivityResult compares requestCode with the take
     * and choose values to decide how to reply.
     */
    private static int REQUST_TAKEPHOTO = 38;
    private static int REQUST_CHOOSEPHOTO = 39;
    private static int REQUST_SHOWPHOTO = 40;
    /**
     * Set on every execute call and read later by the asynchronous permission and activity
     * callbacks, which have no other handle on the JavaScript caller.
     */
    private CallbackContext callbackContext;
    List<ModelEntity> resultImageEntities = new ArrayList<ModelEntity>();
    /**
     * These are limits for the chooser. A zero chooseMaxSize or chooseVideoMaxSize leaves that
     * extra out of the intent, while the video byte size and time are always passed.
     */
    private int chooseMaxSize = 0;
    private int chooseVideoMaxSize = 0;
    private int maxVideoByteSize = 0;
    private int maxVideoTime = 0;
    private boolean showImage = true;
    private boolean showVideo = true;
    /**
     * Auth values come from takePhoto or choosePhoto, and choosePhoto forwards them only when
     * userId, JWT and mAuthUrl are all non-empty.
     */
    private String userId;
    private String JWT;
    private String mAuthUrl;
    private String mUserToken;
    private String mModule;
    private boolean isEdit = true;
    /**
     * State for showPhoto, filled in execute before the permission request and copied into the
     * intent afterwards.
     */
    private List<String> fileList = new ArrayList<>();
    private int position = -1;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;

        if (action.equals("takePhoto")) {
            try {
                // getString throws when arguments 0 to 2 are missing. The catch only logs, so the
                // remaining fields keep their earlier values and takePhotoI still runs.
                userId = args.getString(0);
                JWT = args.getString(1);
                mAuthUrl = args.getString(2);
                mUserToken = args.optString(3);
                mModule = args.optString(4);
            } catch (Exception e) {
                e.printStackTrace();
            }
            takePhotoI();
            // NO_RESULT with keepCallback tells Cordova the answer comes later. This keeps the
            // callback alive for onActivityResult or the permission error branch.
            PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
            r.setKeepCallback(true);
            callbackContext.sendPluginResult(r);


        } else if (action.equals("choosePhoto")) {
            try {
                // The opt getters return defaults instead of throwing: an empty string, 0, or true
                // for the two show flags. A short args array therefore still reaches choosePhotoI.
                userId = args.optString(0);
                JWT = args.optString(1);
                mAuthUrl = args.optString(2);
                chooseMaxSize = args.optInt(3);
                mUserToken = args.optString(4);
                mModule = args.optString(5);
                showImage = args.optBoolean(6, true);
                showVideo = args.optBoolean(7, true);
                chooseVideoMaxSize = args.optInt(8);
                maxVideoByteSize = args.optInt(9, 0);
                maxVideoTime = args.optInt(10, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            choosePhotoI();
            PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
            r.setKeepCallback(true);
            callbackContext.sendPluginResult(r);

        } else if (action.equals("showPhoto")) {
            // Cleared first so that paths from an earlier showPhoto call do not mix with this one.
            fileList.clear();
            try {
                // Argument 0 is itself a JSON array encoded as a string, so it is parsed a second
                // time here.
                String paths = args.getString(0);
                JSONArray jsonArray = new JSONArray(paths);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String url = jsonArray.getString(i);
                    if (url.startsWith("file://")) {
                        url = url.replace("file://", "");
                    }
                    fileList.add(url);
                }

                position = args.getInt(1);
                // Any non-zero value enables editing, so 1 or -1 give true and only 0 gives false.
                int edit = args.getInt(2);
                isEdit = edit != 0;

                showPhotoI();
                PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
                r.setKeepCallback(true);
                callbackContext.sendPluginResult(r);

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    private void takePhotoI() {

        // PermissionsUtils asks for all three permissions and then calls onSuccess or
        // onError(denied). The message string is handed to it unchanged.
        PermissionsUtils.requestPerissions(cordova.getActivity(), permissionsTake, "为保证正常使用该功能，请前往系统设置开启相机和存储权限", new PermissionsUtils.CallBack() {
            @Override
            public void onError(boolean denied) {
                // When denied is false, the reply is ERROR carrying 20. When denied is true, it is
                // ERROR with no payload. Both replies have keepCallback off, so either one
                // finishes the pending call.
                if (!denied) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                } else {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }

            }
            @Override
            public void onSuccess() {
                takePhoto();
            }
        });
    }
    private void  choosePhotoI(){
        // Same flow as takePhotoI, but only the storage permissions are requested.
        PermissionsUtils.requestPerissions(cordova.getActivity(),                permissionsChoose,"为保证正常使用该功能，请前往系统设置开启存储权限", new PermissionsUtils.CallBack() {
            @Override
            public void onError(boolean denied) {
                if (!denied) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                } else {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }

            @Override
            public void onSuccess() {
                choosePhoto();
            }
        });
    }

    private void showPhotoI(){
        // Displaying files needs only read access to storage.
        PermissionsUtils.requestPerissions(cordova.getActivity(), permissionsShow, "为保证正常使用该功能，请前往系统设置开启存储权限", new PermissionsUtils.CallBack() {
            @Override
            public void onError(boolean denied) {
                if (!denied) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                } else {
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
        // This is an implicit intent that matches only activities whose filter declares this
        // action together with the app's APPLICATION_ID as a category.
        Intent intent = new Intent();
        intent.setAction("com.veldatix.showphoto");
        intent.addCategory((String) BuildHelper.getBuildConfigValue(cordova.getActivity(), "APPLICATION_ID"));
        // resolveActivity returns null when nothing matches. The call then fails with "open error"
        // instead of startActivityForResult throwing.
        if (cordova.getActivity().getPackageManager().resolveActivity(intent, 0) != null) {
            // The raw cast is needed because the extra requires an ArrayList. fileList is always
            // created as one.
            intent.putStringArrayListExtra("fileList", (ArrayList) fileList);
            intent.putExtra("position", position);
            intent.putExtra("isEdit", isEdit);
            cordova.startActivityForResult(this, intent,
                    REQUST_SHOWPHOTO);
        } else {
            callbackContext.error("open error");
        }
    }

    private void takePhoto() {
        // Configures the camera screen for a single image, with gallery, camera switching and
        // flash enabled. The later setMaxRecordTime value of 1000 * 60 = 60000 is the one that
        // applies.
        CameraParcelable parcelable = new CameraParcelable();
        parcelable.setCanSwitchCamera(true);
        parcelable.setCanOpenFlash(true);
        parcelable.setCanUseGallery(true);
        parcelable.setMaxChooseImages(1);
        parcelable.setMaxRecordTime(1000 * 60 * 10);
        parcelable.setEditImageRootPath("");
        parcelable.setMaxRecordTime(1000 * 60);
        parcelable.setUseCameraType(0);
        parcelable.setDefaultBlackAndWhite(true);
        Intent intent = new Intent();
        // The explicit class target needs no resolve check. REORDER_TO_FRONT brings an existing
        // instance of the activity forward instead of stacking a new one.
        intent.setClass(cordova.getActivity(), CameraActivity2.class);
        intent.putExtra("parcelable", parcelable);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        cordova.startActivityForResult(this, intent, REQUST_TAKEPHOTO);
    }

    private void choosePhoto() {
        Intent intent = new Intent();
        intent.setAction("com.veldatix.choosephoto2");
        intent.addCategory((String) BuildHelper.getBuildConfigValue(cordova.getActivity(), "APPLICATION_ID"));
        if (cordova.getActivity().getPackageManager().resolveActivity(intent, 0) != null) {
            if (!TextUtils.isEmpty(userId) &&!TextUtils.isEmpty(JWT) &&
                    !TextUtils.isEmpty(mAuthUrl)) {//注入userid
                intent.putExtra("userId", userId);
                intent.putExtra("jwt", JWT);
                intent.putExtra("userToken",mUserToken);
                intent.putExtra("module",mModule);
                // Ensures the URL ends with a slash: "a/b" becomes "a/b/", while "a/b/" is
                // unchanged. The field itself is updated.
                if (mAuthUrl.lastIndexOf("/") != mAuthUrl.length() - 1) {
                    mAuthUrl = mAuthUrl + "/";
                }
                intent.putExtra("mAuthUrl", mAuthUrl);
            }
            if (chooseMaxSize != 0) {//注入最大文件数量
                intent.putExtra("chooseMaxSize", chooseMaxSize);
            }
            if (chooseVideoMaxSize != 0) {//注入最大视频选择数量
                intent.putExtra("chooseVideoMaxSize", chooseVideoMaxSize);
            }
            intent.putExtra("showImage", showImage);
            intent.putExtra("showVideo", showVideo);
            intent.putExtra("maxVideoByteSize", maxVideoByteSize);//注入最大文件大小
            intent.putExtra("maxVideoTime", maxVideoTime);//注入最大文件时长
            cordova.startActivityForResult(this, intent, REQUST_CHOOSEPHOTO);
        } else {
            callbackContext.error("open error");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 final Intent intent) {
        // The early return covers a result arriving when no execute call has set a callback yet.
        super.onActivityResult(requestCode, resultCode, intent);
        if (callbackContext == null) return;

        // Take and choose share one success path, and the returned intent carries parallel string
        // lists.
        if ((requestCode == REQUST_CHOOSEPHOTO && resultCode == Activity.RESULT_OK) ||
                (requestCode == REQUST_TAKEPHOTO && resultCode == Activity.RESULT_OK)) {
            final List<String> filePaths = intent.getStringArrayListExtra("filePaths");
            final List<String> servers = intent.getStringArrayListExtra("servers");
            final List<String> fileMd5 = intent.getStringArrayListExtra("fileMd5");
            final List<String> fileType = intent.getStringArrayListExtra("fileType");
            // filePaths, servers and fileMd5 must all be present and equal in size, otherwise the
            // reply is "error". Below this check, only filePaths is read out of the three, while
            // fileType is optional.
            if (filePaths != null && servers != null && fileMd5 != null &&
                    filePaths.size() == servers.size() &&
                    servers.size() == fileMd5.size()) {
                // The loop runs on the io scheduler because File.length touches the file system,
                // and the result is observed back on the main thread before the callback is used.
                Observable.create(new ObservableOnSubscribe<JsonArray>() {
                    @Override
                    public void subscribe(ObservableEmitter<JsonArray> emitter) throws Exception {
                        JsonArray jsonArray = new JsonArray();
                        for (int i = 0; i < filePaths.size(); i++) {
                            JsonObject jsonObject = new JsonObject();
                            try {
                                String filePath = filePaths.get(i);
                                File file = new File(filePath);
                                if (!filePath.startsWith("file://")) {
                                    filePath = "file://" + filePath;
                                }
                                jsonObject.addProperty("localPath", filePath);

                                Uri uri = Uri.parse(filePath);
                                // resolveNativeUri maps the native file URI to the file plugin's
                                // own URL form. Any exception for one entry aborts the whole batch
                                // through onError, so no partial array is sent.
                                String cordovaPath = FileUtils.getFilePlugin().resolveNativeUri(uri).toString();
                                jsonObject.addProperty("cordovaPath", cordovaPath);
                                // fileType is used only when its size matches filePaths. Otherwise
                                // every entry is labelled "image".
                                if (fileType != null && fileType.size() == filePaths.size()) {
                                    jsonObject.addProperty("fileType", fileType.get(i));
                                } else {
                                    jsonObject.addProperty("fileType", "image");
                                }
                                // File.length reports 0 for a path that does not exist, so a
                                // missing file still yields an entry.
                                jsonObject.addProperty("fileSize", file.length());
                            } catch (Exception e) {
                                e.printStackTrace();
                                emitter.onError(e);
                                return;
                            }
                            jsonArray.add(jsonObject);
                        }
                        emitter.onNext(jsonArray);
                        emitter.onComplete();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<JsonArray>() {
                            @Override
                            public void onSubscribe(Disposable disposable) {
                            }

                            @Override
                            public void onNext(JsonArray jsonArray) {
                                // The array is sent as a JSON string, so the JavaScript side
                                // receives text that it must parse.
                                callbackContext.success(jsonArray.toString());
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // Errors from any entry reach JavaScript as the exception's
                                // message text.
                                callbackContext.error(throwable.getMessage());
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
            } else {
                callbackContext.error("error");
            }
        } else if (requestCode == REQUST_CHOOSEPHOTO && resultCode == Activity.RESULT_CANCELED ||
                (requestCode == REQUST_TAKEPHOTO && resultCode == Activity.RESULT_CANCELED)) {
            // A cancelled result may carry isLogout, which lets the JavaScript side tell a logout
            // apart from a plain cancel.
            if (intent != null && intent.getBooleanExtra("isLogout",false)){
                callbackContext.error("isLogout");
            }else{
                callbackContext.error("error");
            }
        } else {
            // Any other pair, including every REQUST_SHOWPHOTO result and non-OK codes, replies
            // "error".
            callbackContext.error("error");
        }
    }

    /**
     * Left empty: in this class, permission outcomes arrive through the PermissionsUtils callbacks
     * instead.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
    }
}
