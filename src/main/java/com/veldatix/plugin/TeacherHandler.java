/*
 * Bridges JavaScript calls from the Cordova web view to native Android screens, services and
 * dialogs. execute records each call's action, arguments and callback, then executeAction
 * dispatches on the action name. Quick queries are answered at once. Camera, media, image and
 * editor actions first request runtime permissions through PermissionsUtils, then start an
 * activity; the pending callback is parked in resultCallbackContext until onActivityResult answers
 * it. Download, upgrade and push-alias events post messages to MyHandler on the main looper, which
 * updates dialogs, installs packages or runs script in the web view. Every execute call overwrites
 * the shared callback and argument fields, so a newer call replaces whatever an older deferred
 * operation would answer.
 */
package com.veldatix.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.veldatix.commonlibrary.base.utils.PermissionsUtils;
import com.veldatix.device.DeviceInfo;
import com.veldatix.ebag.ui.hw.Debug;
import com.veldatix.ebag.ui.live.CameraLiveActivity;
import com.veldatix.ebagteacher.Base64Utils;
import com.veldatix.ebagteacher.Config;
import com.veldatix.ebagteacher.MainActivity;
import com.veldatix.ebagteacher.R;
import com.veldatix.ebagteacher.activity.ShowWebImageActivity;
import com.veldatix.ebagteacher.handpaint.HandPaintActivity;
import com.veldatix.ebagteacher.handpaint.ImgViewActivity;
import com.veldatix.ebagteacher.selectmedia.SelectMediaActivity;
import com.veldatix.editor.S8sEditor;
import com.veldatix.editor.activity.CameraActivity;
import com.veldatix.editor.activity.EditImageActivity;
import com.veldatix.editor.tool.AskUtil;
import com.veldatix.editor.tool.MD5;
import com.veldatix.editor.tool.UtilTool;
import com.veldatix.librarycorrectwork.utils.BitmapUtil;
import com.veldatix.libs.http.FileDownloadCallback;
import com.veldatix.libs.http.FileDownloader;
import com.veldatix.plugin.utils.ApkUpgradeUtil;
import com.veldatix.youxueban.MyApplication;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.BuildHelper;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova keeps one instance of a plugin per web view, so every field below is shared by all calls
 * from that page.
 */
public class TeacherHandler extends CordovaPlugin {

    public static String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
    public static String[] permissionsCamera = { Manifest.permission.CAMERA };
    /**
     * Sent as the error payload when a permission is refused with showSetting false, so the page
     * can tell that case apart from a plain error with no payload.
     */
    public static final int PERMISSION_DENIED_ERROR = 20;
    public static final int CORRECT_PAINT_CODE = 8000; // 请求批改码

    /**
     * Message.what codes dispatched in MyHandler.handleMessage. MSG_APKUPGRADE expects msg.arg1 to
     * be the upgrade mode and msg.obj a JSONObject; mHandler is handed to ApkUpgradeUtil in
     * initialize.
     */
    public static final int MSG_TOAST = 1;
    public static final int MSG_JS_CALLBACK = 2;
    public static final int MSG_APKUPGRADE = 3;
    public static final int MSG_DOWNLOAD_ERROR = 4;
    public static final int MSG_DOWNLOAD_PAUSE = 5;
    public static final int MSG_DOWNLOAD_PROGRESSCHANGE = 6;
    public static final int MSG_DOWNLOAD_SUCCESS = 7;
    public static final int MSG_SETMSGURLANDALIAS = 8;

    public static int REQUST_PERMISSION = 18;
    public static int REQUST_PERMISSIONCAMERA = 19;
    /**
     * Request codes passed to cordova.startActivityForResult and matched in onActivityResult; they
     * live in a separate namespace from the MSG_ codes, so the shared value 1 with MSG_TOAST does
     * not clash.
     */
    public static final int REQ_CODE_ASK_CAMERA = 1;
    public static final int REQ_CODE_S8SEDITOR = 16;
    public static final int REQ_CODE_CLIPIMAGE = 8486;

    /**
     * For LIVING, SHOWIMAGE, NETSET and CLIPIMAGE an OK result does nothing, while any other
     * result code sends an error on the stored callback.
     */
    private static final int REQUEST_ACTIVITY_LIVING = 33;
    private static final int REQUEST_ACTIVITY_SHOWIMAGE = 34;
    private static final int REQUEST_ACTIVITY_NETSET = 35;
    private static final int REQUEST_ACTIVITY_CLIPIMAGE = 36;
    private static final int REQUEST_CODE_SELECT_MEDIA = 80;
    private static final int REQUEST_CODE_HAND_PAINT = 81;
    private static final int REQUEST_CODE_IMG_VIEW = 82;
    private static final int REQUEST_CODE_SCAN_QR_CODE = 110;

    /**
     * Callback of the most recent execute call. Permission callbacks, MyAsyncTask and setPicToView
     * read this field when they run, not when they were created, so they answer whichever call
     * came last.
     */
    private CallbackContext callbackContext;
    /**
     * Set just before each startActivityForResult and read by onActivityResult, so only one
     * activity result can be pending at a time.
     */
    private CallbackContext resultCallbackContext;  // 等待Activity结果的调用的回调
    /**
     * Arguments of the latest call; handPaintI reads jsonArray only after the permission is
     * granted, so a call arriving in between changes what it decodes.
     */
    private JSONArray jsonArray;
    private String action;

    /**
     * Fixed paths built in initialize; MyAsyncTask overwrites these two files on every hand-paint
     * request, so a later request replaces the images of an earlier one.
     */
    private String tmpEditImgFile;  // 编辑图片临时文件（绝对路径）
    private String tmpOrigImgFile;  // 原始图片临时文件（绝对路径）

    /**
     * In-memory store behind setValueOfKey and getValueOfKey, lost with the plugin instance.
     * ConcurrentHashMap rejects null keys and values, which the null checks before put avoid.
     */
    private ConcurrentHashMap<String, String> kvMap;  // 简单KV键值对存储空间

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The handler is bound to the main looper, so work posted from the JS thread or from
        // download callbacks runs on the UI thread, where dialogs and web view calls belong.
        mHandler = new MyHandler(cordova.getActivity(), Looper.getMainLooper());
        mPushAgent = PushAgent.getInstance(cordova.getContext());
        apkUpgradeUtil = new ApkUpgradeUtil(cordova.getContext(), mHandler);
        mS8sAskUtil = AskUtil.getInstance(cordova.getContext());
        // getExternalCacheDir returns null when external storage is not available, so the internal
        // cache directory is used instead.
        File cache = cordova.getActivity().getExternalCacheDir();
        if (cache == null) {
            cache = cordova.getActivity().getCacheDir();
        }
        tmpOrigImgFile = cache.getAbsolutePath() + "/hpaOrig.png";
        tmpEditImgFile = cache.getAbsolutePath() + "/hpaEdit.png";
        kvMap = new ConcurrentHashMap<String, String>();    // 简单KV键值对存储空间
    }

    @Override
    public boolean execute(String action, JSONArray jsonArray, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        this.jsonArray = jsonArray;
        this.action = action;
        executeAction();
        return true;
    }

    /**
     * Each branch answers the callback at once, answers it later from a permission or activity
     * result, or not at all (upgrade, quit, debugLog, loadUrl, clearCache, and openClipImage when
     * nothing resolves). A JSONException from reading a missing or mistyped argument propagates
     * out of execute.
     */
    private void executeAction() throws JSONException {
        if (action.equals("Toast")) {
            if (jsonArray.getString(0) != null) {
                toast(jsonArray.getString(0));
                callbackContext.success();
            } else {
                callbackContext.error("parameter error");
            }
        } else if (action.equals("getVersion")) {
            callbackContext.success(Config.getCurrVersionName(cordova.getContext()));
        } else if (action.equals("screenSize")) {
            callbackContext.success(screenSize());
        } else if (action.equals("isNetConnect")) {
            // Connectivity is reported as the integer 1 or 0 rather than a boolean.
            callbackContext.success(Config.isConnected(cordova.getContext()) ? 1 : 0);
        } else if (action.equals("machineMode")) {
            callbackContext.success(Config.getMachineMode());
        } else if (action.equals("setBackKeyCallBack")) {
        } else if (action.equals("openCameraLive")) { //打开课堂回放
            openCameraLiveI(jsonArray);
        } else if (action.equals("closeCameraLive")) { //关闭课堂回放
            // Closing is done by broadcast, not through the activity result, and success is
            // answered without waiting for anything to close.
            Intent intent = new Intent("com.veldatix.ebagteacher.closecameralive");
            cordova.getActivity().sendBroadcast(intent);
            callbackContext.success();
        } else if (action.equals("openClipImage")) {  //打开一个裁切Activity
            // The implicit intent carries the app's APPLICATION_ID as its category, so it matches
            // only activities declaring that category. resolveActivity is checked first to avoid
            // ActivityNotFoundException; when nothing matches, the call gets no answer. The result
            // comes back under REQ_CODE_CLIPIMAGE.
            Intent intent = new Intent();
            intent.setAction("com.veldatix.clipimage");
            intent.addCategory((String) BuildHelper.getBuildConfigValue(cordova.getContext(), "APPLICATION_ID"));
            if (cordova.getActivity().getPackageManager().resolveActivity(intent, 0) != null) {
                intent.putExtra("url", jsonArray.getString(0));
                intent.putExtra("showToolBar", true);
                intent.putExtra("isSquare", false);
                resultCallbackContext = callbackContext;
                cordova.startActivityForResult(this, intent, REQ_CODE_CLIPIMAGE);
            }
        } else if (action.equals("setMsgUrlandAlias")) {
            // Works only when the host activity is a MainActivity, because the pending parameter
            // comes from its getParam. The URL and parameter are stored for MSG_SETMSGURLANDALIAS,
            // and the user id is bound as a push alias only when a registration id already exists.
            if(cordova.getActivity() instanceof MainActivity) {
                mMsgUrl = jsonArray.getString(0);
                String userid = jsonArray.getString(1);
                mParam = ((MainActivity) cordova.getActivity()).getParam();
                MyApplication.getInstance().setUserid(userid);
                // 获取设备 token
                String deviceToken = mPushAgent.getRegistrationId();
                Log.e("Gon", "setAlias----deviceToken:" + deviceToken);
                if(deviceToken != null && !deviceToken.isEmpty() && userid != null && !userid.isEmpty()) {
                    mPushAgent.addAlias(userid, "YOUXUEPAI", new UTrack.ICallBack() {
                        @Override
                        public void onMessage(boolean b, String s) {
                            Log.e("Gon", "setAlias----onMessage------isSuccess:" + b + " message:" + s);
                        }
                    });
                }
                // Navigation is posted to the main-thread handler because Cordova runs execute off
                // the UI thread and web view calls must happen on the UI thread.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SETMSGURLANDALIAS));
                callbackContext.success();
            } else {    // error: 参数错误
                callbackContext.error("error");
            }
        } else if (action.equals("upgrade")) {
            // A non-zero second argument becomes true for checkUpgrade; any dialog it leads to
            // arrives through MSG_APKUPGRADE, and this call itself is never answered.
            String upgradeURL=jsonArray.getString(0);
            boolean getUps=jsonArray.getInt(1)!= 0;
            apkUpgradeUtil.checkUpgrade(upgradeURL,getUps);
        } else if (action.equals("versionCode")) {
            callbackContext.success(Config.getCurrVersionCode(cordova.getContext()));
        } else if (action.equals("versionNow")) {
            callbackContext.success(Config.getCurrVersionName(cordova.getContext()));
        } else if (action.equals("quitAsk")) {
            showQuitAlert();
            callbackContext.success();
        } else if (action.equals("quit")) { // 退出程序
            // Finishes the current activity, then asks the application to exit; no callback is
            // sent.
            cordova.getActivity().finish();
            MyApplication.getInstance().exitApp();
        } else if (action.equals("debugLog")) { // 调试 Log 输出调用
            Log.e("CordovaLog", jsonArray.getString(0));
        } else if (action.equals("machine_info")) {
            String machine_number = DeviceInfo.getProductID(cordova.getContext());
            String machine_type = DeviceInfo.getProductName(cordova.getContext());
            // The reply is a JSON text built by concatenation with the keys machine_number and
            // machine_type, not a JSONObject.
            callbackContext.success("{\"machine_number\":\"" + machine_number + "\" ,\"machine_type\":\"" + machine_type + "\"}");
        } else if (action.equals("showImage")) {
            String imageurl = jsonArray.getString(0);
            showImageI(imageurl);
        } else if (action.equals("showImageMore") ) { // 参数为一个或以','分割的url，和当前位置
            String imageurl = jsonArray.getString(0);
            int position = jsonArray.getInt(1);
            showImageMoreI(imageurl, position);
        } else if (action.equals("download")) {
            // Success is answered as soon as download has launched its intents, not when any
            // download finishes.
            download(jsonArray.getString(0));
            callbackContext.success();
        } else if (action.equals("execS8seditorCallback")) {
        } else if (action.equals("openNetSet")) {  //打开网络设置
            openNetSet();
            callbackContext.success();
        } else if (action.equals("openCamera")) {  //打开摄像头
            openCameraI();
        } else if (action.equals("startLocalS8sEditor")) {  //打开编辑器
            // Needs seven arguments in order: userId (int), taskId, path, uiKind (int), orderName,
            // method and baseUrl; with fewer the call fails at once and no permission is
            // requested.
            if (jsonArray.length() >= 7) {
                startLocalS8sEditorI(jsonArray.getInt(0), jsonArray.getString(1), jsonArray.getString(2), jsonArray.getInt(3), jsonArray.getString(4), jsonArray.getString(5), jsonArray.getString(6));
            } else {
                callbackContext.error("error");
            }
        } else if (action.equals("deleteImageFile")) {  // 删除图片文件
            // The following actions query the AskUtil instance by the image id given as the first
            // argument.
            mS8sAskUtil.deleteImageFile();
            callbackContext.success();
        } else if (action.equals("getImageStatus")) {  // 查询当前上传状态
            callbackContext.success(mS8sAskUtil.getImageStatus(jsonArray.getString(0)));
        } else if (action.equals("getImageOcrTime")) {  // 查询识别所用时间
            // The recognition time is sent as a string, not a number.
            callbackContext.success(String.valueOf(mS8sAskUtil.getImageOcrTime(jsonArray.getString(0))));
        } else if (action.equals("getImageOcr")) {  // 查询识别结果
            callbackContext.success(mS8sAskUtil.getImageOcr(jsonArray.getString(0)));
        } else if (action.equals("getImageOcrFinish")) {  // 查询识别是否结束
            // Completion is reported as 1 or 0.
            callbackContext.success(mS8sAskUtil.getImageOcrFinish(jsonArray.getString(0)) ? 1 : 0);
        } else if (action.equals("getImageWH")) {  // 查询图片的宽高信息
            callbackContext.success(mS8sAskUtil.getImageWH(jsonArray.getString(0)));
        } else if (action.equals("getImageBase64")) {
            callbackContext.success(mS8sAskUtil.getImageBase64(jsonArray.getString(0)));
        } else if (action.equals("getImageLocalPath")) {
            callbackContext.success(mS8sAskUtil.getImageLocalPath(jsonArray.getString(0)));
        } else if (action.equals("initImagePostUrl")) {
            mS8sAskUtil.initImagePostUrl(jsonArray.getString(0));
            callbackContext.success();
        } else if (action.equals("getImageUrl")) {
            String uuid = mS8sAskUtil.getImageUrl(jsonArray.getString(0));
            Debug.e("fsdfdsf uuid =  " + uuid);
            if (uuid == null || uuid.equals("")) {
                callbackContext.error("error");
                return;
            }
            if (!uuid.startsWith("http://")) {
                uuid = UtilTool.getFileUrl() + uuid;
            }
            callbackContext.success(uuid);
        } else if (action.equals("getImageID")) { // 查询图片id
            callbackContext.success(mS8sAskUtil.getImageID(jsonArray.getString(0)));
        } else if (action.equals("postImageFile")) { // 上传图片文件
            mS8sAskUtil.postImageFile(jsonArray.getString(0));
            callbackContext.success();
        } else if (action.equals("getExternalStorageDirectory")) { // 获取外部存储的路径
            // Tries the external cache directory, then the external storage root, then the
            // internal cache, and returns the first non-null one as an absolute path.
            File file = cordova.getContext().getExternalCacheDir();
            if (file == null) { // 获取外部缓存目录失败
                file = Environment.getExternalStorageDirectory();
                if (file == null) { // 获取外部存储目录失败, 改用内部缓存
                    file = cordova.getContext().getCacheDir();
                }
            }
            callbackContext.success(file.getAbsolutePath());
        } else if (action.equals("selectMedia")) { // 选择多媒体素材
            // 在新版本Android(>=6.0)上需要动态申请文件存取权限
            selectMediaI();
        } else if (action.equals("handPaint")) {
            // 在新版本Android(>=6.0)上需要动态申请文件存取权限
            handPaintI();
        } else if (action.equals("imgView")) {
            // REORDER_TO_FRONT brings an existing ImgViewActivity in the task forward instead of
            // stacking a new one. The first argument equal to 1 shows the delete button, the
            // second is the image JSON, and domain is sent empty.
            Intent intent = new Intent(cordova.getActivity(), ImgViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // 地址json，加上domain拼成完整字符串，调入的Activity上是这样的格式
            intent.putExtra("json", jsonArray.getString(1));
            intent.putExtra("domain", "");
            intent.putExtra("showDelButton", jsonArray.getInt(0) == 1);
            resultCallbackContext = callbackContext;
            cordova.startActivityForResult(this, intent, REQUEST_CODE_IMG_VIEW);
        } else if (action.equals("setValueOfKey")) {
            String key = jsonArray.getString(0);    // key
            String value = jsonArray.getString(1);  // value
            if (key != null && value != null) {
                kvMap.put(key, value);
                callbackContext.success();
            } else {
                callbackContext.error("error");
            }
        } else if (action.equals("getValueOfKey")) {
            // An unknown key fails the call with "error".
            String key = jsonArray.getString(0);    // key
            if (key == null) {
                callbackContext.error("error");
            }
            String value = kvMap.get(key);
            if (value != null) {
                callbackContext.success(value);
            } else {
                callbackContext.error("error");
            }
        } else if (action.equals("loadUrl")) {
            // Navigates the Cordova web view; a null or empty URL is ignored, and neither case
            // answers the callback.
            String url = jsonArray.getString(0);
            if (url != null && !url.isEmpty()) {
                webView.loadUrl(url);
            }
        } else if (action.equals("clearCache")) {
            // Clears the web engine's cache without answering the callback.
            webView.getEngine().clearCache();
        }
    }

    /**
     * Asks for write-storage permission first. On grant, MyAsyncTask decodes the first argument's
     * images off the main thread and then opens HandPaintActivity, whose result arrives as
     * REQUEST_CODE_HAND_PAINT. The error branch uses the same showSetting split as the other
     * permission wrappers.
     */
    private void handPaintI() {
        // 先动态申请文件存取权限
        String err = "为保证正常使用该功能，请前往系统设置开启存储权限";
        PermissionsUtils.CallBack callBack = new PermissionsUtils.CallBack() {
            @Override
            public void onSuccess() {
                try {
                    // jsonArray is read at grant time, so it holds the arguments of the most
                    // recent execute call.
                    new MyAsyncTask(cordova.getActivity()).execute(jsonArray.getString(0));
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }

            @Override
            public void onError(boolean showSetting) {
                // showSetting false sends PERMISSION_DENIED_ERROR so the page can react to a
                // permanent refusal; true sends an error with no payload.
                if (!showSetting) {
                    // 动态申请存取权限失败，用户选择“拒绝”但是勾选了不再询问
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR)); // 无权访问
                } else {
                    // 动态申请存取权限失败，用户选择“拒绝”
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }
        };
        PermissionsUtils.requestPerissions(cordova.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, err, callBack);
    }

    /**
     * Asks for write-storage permission, then opens SelectMediaActivity; the chosen items return
     * as JSON under REQUEST_CODE_SELECT_MEDIA.
     */
    private void selectMediaI() {
        // 先动态申请文件存取权限
        String err = "为保证正常使用该功能，请前往系统设置开启存储权限";
        PermissionsUtils.CallBack callBack = new PermissionsUtils.CallBack() {
            @Override
            public void onSuccess() {
                try {
                    // 申请存取权限成功，选择多媒体素材
                    Intent intent = new Intent(cordova.getActivity(), SelectMediaActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    resultCallbackContext = callbackContext;
                    // TeacherHandler.this is needed because this inside the anonymous callback
                    // refers to the callback object, not the plugin.
                    cordova.startActivityForResult(TeacherHandler.this, intent, REQUEST_CODE_SELECT_MEDIA);
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }

            @Override
            public void onError(boolean showSetting) {
                if (!showSetting) {
                    // 动态申请存取权限失败，用户选择“拒绝”但是勾选了不再询问
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR)); // 无权访问
                } else {
                    // 动态申请存取权限失败，用户选择“拒绝”
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }
        };
        PermissionsUtils.requestPerissions(cordova.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, err, callBack);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The local name shadows the field, so inside this method callbackContext means the saved
        // result callback; setPicToView, however, answers through the field.
        CallbackContext callbackContext = resultCallbackContext;
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The camera returns the photo path and its original and crop sizes. The photo is
                // registered for upload and reported to the page at once, then handed to
                // EditImageActivity.
                case REQ_CODE_ASK_CAMERA:
                    if (intent != null && intent.getStringExtra("image-path") != null) {
                        String origPath = intent.getStringExtra("image-path");
                        int origWidth = intent.getIntExtra("width", 0);
                        int origHeight = intent.getIntExtra("height", 0);
                        int cropWidth = intent.getIntExtra("swidth", 0);
                        int cropHeight = intent.getIntExtra("sheight", 0);
                        // The image id is the MD5 of a random UUID, the machine mode and the
                        // current time, so each capture gets a new name under the cache directory;
                        // setPicToView strips that directory back off to get the id.
                        String croppath = UtilTool.getCacheDir(cordova.getContext()) + MD5.getMD5String(UUID.randomUUID().toString() + "_" + Config.getMachineMode() + "_" + System.currentTimeMillis());
                        setPicToView(croppath, origWidth, origHeight, cropWidth, cropHeight);
                        Debug.i("edit finish 01");
                        Intent intent_edit = new Intent(cordova.getActivity(), EditImageActivity.class);
                        intent_edit.putExtra("picturePath", origPath);
                        intent_edit.putExtra("croppath", croppath);
                        intent_edit.putExtra("more", false);
                        intent_edit.putExtra("show_info", 0);
                        intent_edit.putExtra("from", 0);  //拍照
                        // Request code 11 has no case in the switch below, so an OK result from
                        // the editor is ignored, while any other result reaches the error branch.
                        cordova.startActivityForResult(this, intent_edit, 11);
                    } else { // 信息不全
                        callbackContext.error("error");
                    }
                    break;
                case REQ_CODE_S8SEDITOR:    // 编辑器返回结果
                    // When s8s_data is absent the call is left unanswered.
                    String s8s_data = intent.getStringExtra("s8s_data");
                    if (s8s_data != null) {
                        callbackContext.success(s8s_data);
                    }
                    break;
                case REQUEST_ACTIVITY_LIVING: // 课堂回放
                    break;
                case REQUEST_ACTIVITY_SHOWIMAGE: //显示图片
                    break;
                case REQUEST_ACTIVITY_NETSET: //打开网络设置
                    break;
                case REQUEST_ACTIVITY_CLIPIMAGE: // 打开裁切浏览界面
                    break;
                case REQ_CODE_CLIPIMAGE: // 裁切返回
                    // The cropped file is decoded and sent back as base64 with its qtype (0 when
                    // missing), for example {"image":"...","qtype":2}; if decoding returns null,
                    // nothing is sent.
                    String path = intent.getStringExtra("filePath");
                    int qType = intent.getIntExtra("qtype", 0);
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    if (bitmap != null) {
                        String image = BitmapUtil.bitmapToBase64(bitmap);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("image", image);
                            jsonObject.put("qtype", qType);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callbackContext.success(jsonObject.toString());
                    }
                    break;
                case REQUEST_CODE_SELECT_MEDIA: {   // 选择多媒体素材的结果
                    // The selection JSON is read from the extras bundle; a missing key fails the
                    // call.
                    Bundle bundle = intent.getExtras();
                    String json = bundle.getString("json");
                    if (json != null) {
                        callbackContext.success(json);
                    } else {
                        callbackContext.error("error"); // 返回选择失败
                    }
                }
                break;
                case REQUEST_CODE_HAND_PAINT: { // 手写批改结果
                    // Rebuilds the activity's JSON for the page. For example
                    // {"edit_file_name":"/c/e.png","is_done":1} becomes
                    // {"phimage":[{"src":"<base64 of that file>"}],"is_done":1}. Without
                    // edit_file_name, phimage is an empty array. A parse or file error leaves the
                    // object partly filled, but it is still sent as long as result is non-null.
                    String result = intent.getStringExtra("json");
                    com.veldatix.ebagteacher.Debug.i("result=" + result);
                    JSONObject resultJsonObject = new JSONObject();
                    try {
                        JSONObject json = new JSONObject(result);
                        JSONArray phimage = new JSONArray();
                        String filePath = json.optString("edit_file_name", null);
                        if (filePath != null) {
                            String code64 = Base64Utils.encodeBase64File(filePath);
                            // Only the first 40 characters of the encoded file are logged, or
                            // fewer when it is shorter.
                            com.veldatix.ebagteacher.Debug.i("base64Code=" + code64.substring(0, Math.min(40, code64.length())));
                            JSONObject oneImg = new JSONObject();
                            oneImg.put("src", code64);
                            phimage.put(oneImg);
                        }
                        resultJsonObject.put("phimage", phimage);
                        resultJsonObject.put("is_done", json.optInt("is_done", 0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (result != null) {
                        callbackContext.success(resultJsonObject.toString());
                    } else {    // error: 参数错误
                        callbackContext.error("error");
                    }
                }
                break;
                case REQUEST_CODE_IMG_VIEW: {   // 查看图片的返回结果
                    // The viewer's JSON is passed through unchanged; a missing extra fails the
                    // call.
                    String result = intent.getStringExtra("json");
                    Debug.i("result=" + result);
                    if (result != null) {
                        callbackContext.success(result);
                    } else {
                        callbackContext.error("error"); // 返回查看图片失败
                    }
                }
                break;
            }
        } else {
            callbackContext.error("error");
        }
    }

    /**
     * Decodes the base64 original and edited images from the hand-paint request into the fixed
     * temp files on a worker thread, then opens HandPaintActivity on the main thread with their
     * paths. The activity is held weakly so the task does not keep a destroyed screen alive.
     */
    class MyAsyncTask extends AsyncTask<String, Void, Boolean> {
        WeakReference<Activity> weakReference;

        public MyAsyncTask(Activity activity) {
            this.weakReference = new WeakReference<>(activity);
        }

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes background writes
         * visible to onPostExecute.
         */
        String base64Orig = null;  // 原始图片的编码
        String base64Edit = null;  // 编辑图片的编码
        /**
         * Defaults to the temp file and is replaced by the URL when the original image is remote.
         */
        String origImgPath = tmpOrigImgFile;  // 原始图片的路径或网络地址

        @Override
        protected Boolean doInBackground(String... params) {
            // If the activity has been collected, false is returned and HandPaintActivity is not
            // opened.
            if (weakReference.get() == null) {
                return false;    // 异常退出
            }
            String json = params[0];    // 参数一：json string
            // An empty argument still counts as success, so HandPaintActivity opens without image
            // extras.
            if (json == null || json.length() == 0) {
                Debug.i("json=" + json);
                return true;    // 正常退出
            }
            try {
                JSONObject jsonObject = new JSONObject(json);
                String origImg = jsonObject.optString("orig_img", null);  // 原始图片的编码或网络地址
                // For a remote original, the text "null" marks base64Orig: it is non-empty, so
                // onPostExecute still passes origImgPath (the URL), but the decode step below
                // skips it.
                if (origImg != null && (origImg.startsWith("http://") || origImg.startsWith("https://"))) {
                    base64Orig = "null";
                    origImgPath = origImg;
                } else {
                    base64Orig = origImg;
                    if (base64Orig != null) {
                        Debug.i("base64Orig=" + base64Orig.substring(0, Math.min(40, base64Orig.length())));
                    }
                }
                base64Edit = jsonObject.optString("edit_img", null);  // 编辑图片的编码
                Debug.i("base64Edit=" + base64Edit.substring(0, Math.min(40, base64Edit.length())));
            } catch (Exception e) {
                e.printStackTrace();
            }
            //decode the png data
            try {
                if (base64Orig != null && !"null".equals(base64Orig)) {
                    // Removes a data-URI header up to the last ";base64,", so
                    // "data:image/png;base64,AAAA" becomes "AAAA"; text without the header is
                    // unchanged.
                    base64Orig = base64Orig.replaceAll("^.*;base64,", "");
                    // Decoding overwrites the temp file. An exception here makes the task return
                    // false, so the activity is not opened and the callback is not answered.
                    Base64Utils.decoderBase64File(base64Orig, tmpOrigImgFile);
                }
                if (base64Edit != null) {
                    base64Edit = base64Edit.replaceAll("^.*;base64,", "");
                    Base64Utils.decoderBase64File(base64Edit, tmpEditImgFile);
                }
                return true;    // 正常退出
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;   // 异常退出
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Extras are added only for images that were supplied; orig_img is either the temp
            // path or the remote URL, and edit_img is the temp path.
            if (result) {
                Intent intent = new Intent(cordova.getActivity(), HandPaintActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                if (base64Orig != null && base64Orig.length() != 0) {
                    intent.putExtra("orig_img", origImgPath);
                }
                if (base64Edit != null && base64Edit.length() != 0) {
                    intent.putExtra("edit_img", tmpEditImgFile);
                }
                resultCallbackContext = callbackContext;
                cordova.startActivityForResult(TeacherHandler.this, intent, REQUEST_CODE_HAND_PAINT);
            }
        }
    }

    /**
     * Left empty: permissions in this class are requested through PermissionsUtils rather than
     * cordova.requestPermissions, so Cordova routes nothing here.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        
    }

    /**
     * Live viewing needs storage, microphone and camera permission together. Unlike handPaintI,
     * the arguments are passed in as a parameter, so the granted call uses the arguments it was
     * given.
     */
    private void openCameraLiveI(JSONArray jsonArray) {
        String err = "为保证正常使用该功能，请前往系统设置开启存储、录音和相机权限";
        PermissionsUtils.requestPerissions(cordova.getActivity(),
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA
                }, err,
                new PermissionsUtils.CallBack() {
                    @Override
                    public void onSuccess() {
                        try {
                            openCameraLive(jsonArray);
                        } catch (Exception e) {
                            e.printStackTrace();
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                        }
                    }

                    @Override
                    public void onError(boolean showSetting) {
                        if (!showSetting) {
                            // 动态申请存取权限失败，用户选择“拒绝”但是勾选了不再询问
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR)); // 无权访问
                        } else {
                            // 动态申请存取权限失败，用户选择“拒绝”
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                        }
                    }
                });
    }

    private void openCameraLive(JSONArray jsonArray) throws JSONException {
        // Host and port are read as strings and passed unchanged as extras.
        String host = jsonArray.getString(0);
        String port = jsonArray.getString(1);
        Intent intent = new Intent(cordova.getActivity(), CameraLiveActivity.class);
        intent.putExtra("server_ip", host);
        intent.putExtra("server_port", port);
        resultCallbackContext = callbackContext;
        cordova.startActivityForResult(this, intent, REQUEST_ACTIVITY_LIVING);
        // Success is answered right after launch rather than when the live screen closes; an OK
        // result from it is ignored later.
        callbackContext.success();
    }

    /**
     * Only microphone permission is requested; the parameters are final so the callback can
     * capture them.
     */
    private void startLocalS8sEditorI(final int userId, final String taskId, final String path, final int uiKind, final String orderName, final String method, final String baseUrl) {
        String err = "为保证正常使用该功能，请前往系统设置开启麦克风权限";
        PermissionsUtils.requestPerissions(cordova.getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, err, new PermissionsUtils.CallBack() {
            @Override
            public void onSuccess() {
                startLocalS8sEditor(userId, taskId, path, uiKind, orderName, method, baseUrl);
            }

            @Override
            public void onError(boolean showSetting) {
                if (!showSetting) {
                    // 动态申请存取权限失败，用户选择“拒绝”但是勾选了不再询问
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR)); // 无权访问
                } else {
                    // 动态申请存取权限失败，用户选择“拒绝”
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }
        });
    }

    /**
     * Maps the arguments onto the editor's extra names: taskId as type, path as images, uiKind as
     * s8s_id, orderName as api_upload, method as api_s8s and baseUrl as host. The editor's output
     * returns under REQ_CODE_S8SEDITOR.
     */
    private void startLocalS8sEditor(int userId, String taskId, String path, int uiKind, String orderName, String method, String baseUrl) {
        Intent intent = new Intent();
        intent.setClass(cordova.getContext(), S8sEditor.class);
        intent.putExtra("userid", userId);
        intent.putExtra("type", taskId);
        intent.putExtra("images", path);
        intent.putExtra("s8s_id", uiKind);
        intent.putExtra("api_upload", orderName);   // 上传API
        intent.putExtra("api_s8s", method);
        intent.putExtra("host", baseUrl);

        try {
            resultCallbackContext = callbackContext;
            cordova.startActivityForResult(this, intent, REQ_CODE_S8SEDITOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the captured image with AskUtil under an id derived from its path, then answers
     * the page at once with its id and original size, for example
     * {"type":"image","image_id":"<md5>","width":3264,"height":2448}.
     */
    private void setPicToView(String path, int origWidth, int origHeight, int swidth, int sheight) {
        // 加入任务并正在后台上传图片
        com.veldatix.ebagteacher.Debug.i("setPicToView finish 00 croppath = " + path);
        // Removing the cache directory prefix turns the full crop path back into the bare MD5 name
        // built in onActivityResult.
        String uuid = path.replace(UtilTool.getCacheDir(cordova.getContext()), "");
        com.veldatix.ebagteacher.Debug.i("setPicToView finish 00 uuid = " + uuid);
        mS8sAskUtil.addImageTask(uuid, origWidth, origHeight, false);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "image");
            jsonObject.put("image_id", uuid);
            jsonObject.put("width", origWidth);
            jsonObject.put("height", origHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
        callbackContext.success(jsonObject.toString());
    }

    /**
     * Requests camera permission, then starts CameraActivity through openCamera; the photo returns
     * under REQ_CODE_ASK_CAMERA.
     */
    private void openCameraI() {
        // 先申请相机权限
        String err = "为保证正常使用该功能，请前往系统设置开启相机权限";
        PermissionsUtils.CallBack callBack = new PermissionsUtils.CallBack() {
            @Override
            public void onSuccess() {
                try {
                    // 申请相机权限成功，打开相机
                    openCamera();
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }

            @Override
            public void onError(boolean showSetting) {
                if (!showSetting) {
                    // 动态申请存取权限失败，用户选择“拒绝”但是勾选了不再询问
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR)); // 无权访问
                } else {
                    // 动态申请存取权限失败，用户选择“拒绝”
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }
        };
        PermissionsUtils.requestPerissions(cordova.getActivity(), new String[]{Manifest.permission.CAMERA}, err, callBack);
    }

    private void openCamera() {
        // Each capture uses the same file name in the cache directory.
        String path = UtilTool.getCacheDir(cordova.getContext()) + "s8s_camera.jpg";
        Intent intent = new Intent();
        intent.putExtra("extern", false);
        intent.putExtra("asks8s", true);
        intent.setClass(cordova.getContext(), CameraActivity.class);
        Debug.i(path);
        File file = new File(path);
        // Any file left from an earlier capture is removed before the camera writes to the same
        // path.
        if (file.exists()) {
            file.delete();
        }
        intent.putExtra(CameraActivity.CAMERA_PATH, path);
        try {
            resultCallbackContext = callbackContext;
            // On success the callback is answered later from onActivityResult; a failed launch is
            // only logged and leaves the call unanswered.
            cordova.startActivityForResult(this, intent, REQ_CODE_ASK_CAMERA);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system Wi-Fi settings; executeAction answers success right after, and an OK result
     * from the settings screen is ignored.
     */
    private void openNetSet() {
        Intent intent = new Intent();
        intent.putExtra("PassWordDialogTypeExtra", 21);
        intent.setAction("android.settings.WIFI_SETTINGS");
        try {
            resultCallbackContext = callbackContext;
            cordova.startActivityForResult(this, intent, REQUEST_ACTIVITY_NETSET);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created in initialize and used by the action branches and the handler.
     */
    private PushAgent mPushAgent;
    private ApkUpgradeUtil apkUpgradeUtil;
    private AskUtil mS8sAskUtil;

    private MyHandler mHandler = null;
    private Toast mToast = null;
    /**
     * Reuses one Toast so a new message replaces the visible text instead of queueing another
     * toast.
     */
    private void toast(String string) {
        if (mToast == null) {
            mToast = Toast.makeText(cordova.getContext(), string,
                    Toast.LENGTH_SHORT);
            mToast.show();
        } else {
            mToast.setText(string);
            mToast.setDuration(Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    /**
     * Packs a JavaScript function name and one string argument into a two-element list and posts
     * it as MSG_JS_CALLBACK, so the script runs on the main thread through loadCallBack.
     */
    private void execCallBack(String method, String param) {
        Message msg=new Message();
        msg.what= MSG_JS_CALLBACK;
        ArrayList<String> obj = new ArrayList<String>();
        obj.add(method);
        obj.add(param);
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }
    private void loadCallBack(ArrayList<String> data){
        // Lists without exactly two elements are ignored.
        if(data.size()==2){
            String method = data.get(0);
            String param = data.get(1);
            // Single quotes are escaped because the argument is placed inside a single-quoted
            // JavaScript string: method onDone with param it's produces javascript:onDone(
            // 'it\'s').
            param=param.replaceAll("\'","\\\\'");
            webView.loadUrlIntoView("javascript:"+method+"( '"+param+"')", true);
        }
    }

    // 获取屏幕尺寸
    private String screenSize() {
        // Reads the default display size and returns it as JSON text such as
        // {"width":1280,"height":800}.
        WindowManager wm = (WindowManager) cordova.getActivity().getWindowManager();
        //获取屏幕像素
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();

        Debug.i(" width = " + width + ",height = " + height);
        //特定机型下特殊处理
        if (Config.getMachineMode().contains("28")) {
            width = 1024;
            height = 720;
        }

        String pixel = "{\"width\":" + width + ",\"height\":" + height + "}";
        return pixel;
    }

    /**
     * Set by setMsgUrlandAlias and read by MSG_SETMSGURLANDALIAS; mParam is cleared after jump
     * runs, so the same parameter is delivered once.
     */
    private String mMsgUrl = "", mParam = "";

    /**
     * Runs every message on the main looper, so dialogs, the progress bar and web view calls
     * happen on the UI thread. The activity is referenced weakly, and messages are dropped once it
     * has been collected.
     */
    class MyHandler extends Handler {
        WeakReference<Activity> activityWeakReference = null;

        public MyHandler(Activity activity, Looper mainLooper) {
            super(mainLooper);
            this.activityWeakReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            if(activityWeakReference.get() == null){	//检测Activity是否存在
                return;	//不存在返回
            }
            switch (msg.what) {
                case MSG_TOAST:    // toast
                    // Only String payloads are shown; any other object is ignored.
                    if (msg.obj instanceof String) {
                        String resultString = (String) msg.obj;
                        toast(resultString);
                    }
                    break;
                case MSG_JS_CALLBACK:    // js callBack
                    // The list is cast to ArrayList<String> unchecked; loadCallBack ignores it
                    // unless it has exactly two entries.
                    if (msg.obj instanceof ArrayList) {
                        loadCallBack((ArrayList<String>) msg.obj);
                    }
                    break;
                case MSG_APKUPGRADE:    // 软件更新
                    int mode = msg.arg1;
                    JSONObject info = (JSONObject) msg.obj;
                    showUpgradeDialog(mode, info);
                    break;
                case MSG_SETMSGURLANDALIAS:
                    // Acts only when both the target URL and the parameter are non-empty.
                    if(mMsgUrl != null && !mMsgUrl.equals("") && mParam != null && !mParam.equals("")) {
                        Log.e("Gon", "MainActivity----setMsgUrlandAlias-----currentUrl:" + webView.getUrl() + " mParam:" + mParam);

                        if(webView.getUrl().equals(mMsgUrl)) {
                            Log.e("Gon", "MainActivity----setMsgUrlandAlias-----jump(" + mParam + ")");
                            // If the page is already the target URL, jump is called with the
                            // parameter; JSONObject.quote wraps and escapes it as a JavaScript
                            // string literal. Otherwise the target page is loaded and mParam is
                            // kept for a later message.
                            webView.loadUrlIntoView("javascript:" + "jump" + "(" + JSONObject.quote(mParam) + ")", true);
                            mParam = "";
                        } else {
                            Log.e("Gon", "MainActivity----setMsgUrlandAlias-----loadUrl(" + mMsgUrl + ")");
                            webView.loadUrlIntoView(mMsgUrl, true);
                        }
                    }
                    break;
                case MSG_DOWNLOAD_ERROR: // 下载失败
                    Log.e("Gon","MSG_DOWNLOAD_ERROR");
                    // Errors and pauses both close the progress dialog first and then show an
                    // alert whose only button just dismisses it.
                    if (mDialog_Download != null && mDialog_Download.isShowing()) {
                        mDialog_Download.dismiss();
                    }
                    Dialog errorAlert = new AlertDialog.Builder(cordova.getContext()).setTitle("下载更新").setMessage("下载失败")
                            .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).create();
                    errorAlert.setCanceledOnTouchOutside(false);
                    errorAlert.setCancelable(true);
                    errorAlert.show();
                    break;
                case MSG_DOWNLOAD_PAUSE: // 下载暂停
                    Log.e("Gon","MSG_DOWNLOAD_PAUSE");
                    if (mDialog_Download != null && mDialog_Download.isShowing()) {
                        mDialog_Download.dismiss();
                    }
                    Dialog pauseAlert = new AlertDialog.Builder(cordova.getContext()).setTitle("下载更新").setMessage("下载暂停")
                            .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).create();
                    pauseAlert.setCanceledOnTouchOutside(false);
                    pauseAlert.setCancelable(true);
                    pauseAlert.show();
                    break;
                case MSG_DOWNLOAD_PROGRESSCHANGE: // 下载进度变化
                    Log.e("Gon","MSG_DOWNLOAD_PROGRESSCHANGE");
                    if (mDialog_Download != null && mDialog_Download.isShowing()) {
                        // arg1 holds the percentage, 0 to 100, computed in onProgress.
                        int progress = msg.arg1;
                        mDialog_Download.setProgress(progress);
                    }
                    break;
                case MSG_DOWNLOAD_SUCCESS: // 下载成功
                    Log.e("Gon","MSG_DOWNLOAD_SUCCESS");
                    if (mDialog_Download != null && mDialog_Download.isShowing()) {
                        mDialog_Download.dismiss();
                    }
                    String filePath = (String) msg.obj;
                    Bundle data = msg.getData();
                    // The bundle carries the expected MD5 and the update info from
                    // showDownloadDialog.
                    String md5 = "";
                    if(data != null) {
                        md5 = data.getString("md5");
                    }
                    // With an expected MD5, the package is installed only if its computed sum
                    // matches; otherwise the file is deleted and the user may download it again
                    // with the same info. Without an MD5 the package is installed unchecked.
                    if(!md5.equals("")) {
                        String file_md5 = ApkUpgradeUtil.md5sum(filePath);
                        Log.e("Gon", "file_md5:" + file_md5 + " info md5:"+md5);
                        if(file_md5.equals(md5)) {
                            ApkUpgradeUtil.installPackage(cordova.getContext(), filePath); // 安装应用程序
                        } else {    // 文件校验失败
                            File deleteApk = new File(filePath);    // 删除下载的文件
                            if(deleteApk.exists()) {
                                deleteApk.delete();
                            }
                            JSONObject infoObject = null;
                            try {
                                // The info is rebuilt from its string form because the bundle
                                // holds only strings; a parse failure leaves it null.
                                infoObject = new JSONObject(data.getString("info"));
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            final JSONObject f_info = infoObject;
                            Dialog reUpgradeDialog = new AlertDialog.Builder(cordova.getContext()).setTitle("版本更新")
                                    .setMessage("文件校验失败，是否重新下载")
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showDownloadDialog(f_info);
                                        }
                                    }) .create();
                            reUpgradeDialog.setCanceledOnTouchOutside(false);
                            reUpgradeDialog.show();
                        }
                    } else {
                        ApkUpgradeUtil.installPackage(cordova.getContext(), filePath); // 安装应用程序
                    }
                    break;
            }
        }
    }

    /**
     * Confirming finishes the activity and exits the application; cancelling or touching outside
     * just closes the dialog.
     */
    private void showQuitAlert() {
        Dialog downloadAlert = new AlertDialog.Builder(cordova.getContext()).setTitle(com.x.patch.R.string.app_name).setMessage(R.string.alert_quit)
                .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        cordova.getActivity().finish();
                        MyApplication.getInstance().exitApp();
                    }
                }).create();
        downloadAlert.setCanceledOnTouchOutside(true);
        downloadAlert.show();
    }

    // 查看图片地址，向系统请求
    private void showImageI(final String imageurl) {
        // 先动态申请文件存取权限
        String err = "为保证正常使用该功能，请前往系统设置开启存储权限";
        // Requests write-storage permission, then shows one image through showImage; the error
        // branch uses the same showSetting split as the other wrappers.
        PermissionsUtils.CallBack callBack = new PermissionsUtils.CallBack() {
            @Override
            public void onSuccess() {
                showImage(imageurl);
            }

            @Override
            public void onError(boolean showSetting) {
                if (!showSetting) {
                    // 动态申请存取权限失败，用户选择“拒绝”但是勾选了不再询问
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR)); // 无权访问
                } else {
                    // 动态申请存取权限失败，用户选择“拒绝”
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }
        };
        PermissionsUtils.requestPerissions(cordova.getActivity(), new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, err, callBack);
    }

    // 查看图片的url处理后发往新的Activity
    private void showImage(String imageurl) {
        if (!imageurl.startsWith("http://") && !imageurl.startsWith("file://")) {
            String uuid = imageurl;
            String localPath = mS8sAskUtil.getImageLocalPath(uuid);
            if (localPath != null && localPath.equals("")) {
                return;
            }
            imageurl = "file://" + localPath;
            Debug.d("dddd xxx =" + imageurl);
        }
        // A single URL is sent to ShowWebImageActivity with position 0.
        Intent intent = new Intent();
        intent.putExtra("image_urls", imageurl);
        intent.putExtra("position", 0);
        intent.setClass(cordova.getContext(), ShowWebImageActivity.class);
        try {
            resultCallbackContext = callbackContext;
            cordova.startActivityForResult(this, intent, REQUEST_ACTIVITY_SHOWIMAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Success is answered right after launch, not when the viewer closes.
        callbackContext.success();
    }

    // 查看多张图片请求，还是查看图片请求
    private void showImageMoreI(final String imageurl, final int position) {
        // 先动态申请文件存取权限
        String err = "为保证正常使用该功能，请前往系统设置开启存储权限";
        // Same permission request as showImageI, then showImageMore.
        PermissionsUtils.CallBack callBack = new PermissionsUtils.CallBack() {
            @Override
            public void onSuccess() {
                showImageMore(imageurl, position);
            }

            @Override
            public void onError(boolean showSetting) {
                if (!showSetting) {
                    // 动态申请存取权限失败，用户选择“拒绝”但是勾选了不再询问
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR)); // 无权访问
                } else {
                    // 动态申请存取权限失败，用户选择“拒绝”
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }
        };
        PermissionsUtils.requestPerissions(cordova.getActivity(), new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, err, callBack);
    }

    private void showImageMore(String imageurl, int position) {
        Debug.i("url = " + imageurl);
        String[] urls = imageurl.split(",");
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < urls.length; i++) {
            // The separator is added before the id lookup, so an id with an empty local path
            // leaves an empty slot rather than shifting later items, and positions still match the
            // input order.
            if (i > 0) {
                stringBuffer.append(",");
            }

            if (urls[i].startsWith("http://") || urls[i].startsWith("file://")) {
                stringBuffer.append(urls[i]);
            } else {
                String uuid = urls[i];
                String localPath = mS8sAskUtil.getImageLocalPath(uuid);
                if (localPath != null && localPath.equals("")) {
                    continue;
                }
                stringBuffer.append("file://" + localPath);
            }
        }

        Debug.i("url = " + stringBuffer.toString());
        Intent intent = new Intent();
        intent.putExtra("image_urls", stringBuffer.toString());
        intent.putExtra("position", position);
        intent.setClass(cordova.getActivity(), ShowWebImageActivity.class);
        resultCallbackContext = callbackContext;
        cordova.startActivityForResult(this, intent, REQUEST_ACTIVITY_SHOWIMAGE);
        // Success is answered right after launch rather than when the viewer closes.
        callbackContext.success();
    }

    /**
     * Hands the URL to an external caching service and opens its manager screen; a null URL does
     * nothing.
     */
    private void download(String url) {
        if (url == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.noahedu.ucache.service.CacheService");
        intent.putExtra("url", url);
        // The implicit intent is resolved first and then given an explicit component, because
        // Android 5 and later reject implicit service intents; if nothing resolves, no service is
        // started.
        android.content.pm.ResolveInfo service = cordova.getActivity().getPackageManager().resolveService(intent, 0);
        if (service != null) {
            cordova.getActivity().startService(intent.setClassName(service.serviceInfo.packageName, service.serviceInfo.name));
        }

        Intent intent2 = new Intent();
        intent2.setClassName("com.noahedu.ucachemanager",
                "com.noahedu.ucachemanager.MainActivity");
        try {
            // Request code 22 has no case in onActivityResult, so an OK result is ignored; a
            // failed launch, for example when the app is absent, is only logged.
            resultCallbackContext = callbackContext;
            cordova.startActivityForResult(this, intent2, 22);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the upgrade prompt from the info fields; an empty apk_path shows nothing. Mode 1 is
     * forced: it has only an update button, and cancelling with back finishes the activity. Any
     * other mode adds a later button and allows touching outside.
     */
    public void showUpgradeDialog(int mode, JSONObject info) {
        String version_name = "";
        String apk_path = "";
        String update_content = "";
        try {
            version_name = info.optString("version_name", "");
            apk_path = info.optString("apk_path", "");
            update_content = info.optString("update_content", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (apk_path.equals("")) {
            return;
        }
        // Line breaks become HTML breaks for Html.fromHtml: version_name 2.1 and update_content
        // "a\r\nb" give the label, then 2.1<br>a<br/>b.
        String message = "最新版本：" + version_name + "<br>" +  update_content.replaceAll("\r\n", "<br/>");
        if (mode == 1) { // 强制升级
            // Forced and optional prompts call different ApkUpgradeUtil day methods, reset versus
            // set, before showing.
            ApkUpgradeUtil.resetUpgradeCheckDay(cordova.getContext());
            Dialog upgradeDialog = new AlertDialog.Builder(cordova.getContext()).setTitle("版本更新")
                    .setMessage(Html.fromHtml(message))
                    .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDownloadDialog(info);
                        }
                    }) .create();
            upgradeDialog.setCanceledOnTouchOutside(false);
            upgradeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cordova.getActivity().finish();
                }
            });
            upgradeDialog.show();
        } else { // 可以选择升级
            ApkUpgradeUtil.setUpgradeCheckDay(cordova.getContext());
            Dialog upgradeDialog = new AlertDialog.Builder(cordova.getContext()).setTitle("版本更新")
                    .setMessage(Html.fromHtml(message))
                    .setNegativeButton("稍后更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }) .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDownloadDialog(info);
                        }
                    }) .create();
            upgradeDialog.setCanceledOnTouchOutside(true);
            upgradeDialog.show();
        }
    }

    /**
     * Recreated by each showDownloadDialog call; the handler touches it only while it is showing.
     */
    private ProgressDialog mDialog_Download;
    /**
     * Shows a non-cancellable progress dialog and starts a FileDownloader into the download
     * directory. The download callbacks only post messages, leaving all UI work to MyHandler.
     */
    public void showDownloadDialog(final JSONObject info) {
        String apk_path = "";
        String file_md5 = "";
        try {
            apk_path = info.optString("apk_path", "");
            file_md5 = info.optString("file_md5", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        mDialog_Download = new ProgressDialog(cordova.getContext());
        mDialog_Download.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog_Download.setTitle("版本更新");
        mDialog_Download.setMessage("正在下载请稍候");
        mDialog_Download.setProgress(0);
        mDialog_Download.setIndeterminate(false);
        mDialog_Download.setCancelable(false);
        mDialog_Download.setCanceledOnTouchOutside(false);
        final String md5 = file_md5;
        FileDownloader f_downloader = new FileDownloader(apk_path, Config.getDownloadDir(cordova.getContext()), new FileDownloadCallback() {
            @Override
            public void onError(Exception e) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_DOWNLOAD_ERROR));
                super.onError(e);
            }
            @Override
            public void onPause(long total, long current) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_DOWNLOAD_PAUSE));
                super.onPause(total, current);
            }
            @Override
            public void onProgress(long total, long current) {
                Message msg = new Message();
                msg.what = MSG_DOWNLOAD_PROGRESSCHANGE;
                // Percentage in long arithmetic: 512000 of 2048000 bytes gives 51200000 / 2048000
                // = 25; the float cast does not change the whole-number result.
                msg.arg1 = (int) (float) (current * 100 / total);
                Log.e("Gon","current:"+current+" total:"+total+" per:"+msg.arg1);
                mHandler.sendMessage(msg);
                super.onProgress(total, current);
            }
            @Override
            public void onSuccess(String filePath) {
                Message msg = new Message();
                msg.what = MSG_DOWNLOAD_SUCCESS;
                msg.obj = filePath;

                Bundle data = new Bundle();
                // The expected MD5 and the info travel in the message bundle so the success
                // handler can verify the file and offer a retry with the same info.
                data.putString("md5", md5);
                data.putString("info", info.toString());
                msg.setData(data);
                mHandler.sendMessage(msg);
            }
        });

        // When a file of the same name already exists and an MD5 is given, it is deleted if its
        // sum differs; with no MD5 it is left as is.
        File downloadedApk = new File(Config.getDownloadDir(cordova.getContext()) + f_downloader.fileName);
        if(downloadedApk.exists() && !file_md5.equals("")) {    // 文件已下载，进行校验
            String file_md5_local = ApkUpgradeUtil.md5sum(downloadedApk.getPath());
            Log.e("Gon", "file_md5:" + file_md5_local + " info md5:"+file_md5);
            if (!file_md5_local.equals(file_md5)) {
                downloadedApk.delete();
            }
        }
        // The dialog is shown before the download starts so that the first progress message finds
        // it showing.
        mDialog_Download.show();
        f_downloader.start();
    }
}
