/*
 * Downloads a file from an HTTP or HTTPS URL into a folder under external storage and streams
 * progress to JavaScript, with an extra media-scan step for the media action. execute asks for
 * storage permission through downloadI, which calls download once permission is granted. download
 * checks the URL and the target path, then runs a FileDownloader on a new thread whose callbacks
 * report through sendMsg2Js. fileDownloader and reqJson are shared across calls, so cancel acts on
 * the most recently started download and every status message rewrites the same JSON object.
 */
package org.apache.cordova.veldatix.mediadownload;

import android.Manifest;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.veldatix.common_library_subpackage.FileDownloadCallback;
import com.veldatix.common_library_subpackage.FileDownloader;
import com.veldatix.commonlibrary.base.utils.PermissionsUtils;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.laucher.MD5Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaDownloadPlugin extends CordovaPlugin {

    public static final String TAG = "MediaDownloadPlugin";
    public static final String ACTION_MEDIA = "media";
    public static final String ACTION_FILE = "file";
    public static final String ACTION_CANCEL = "cancel";
    public static final String STATUS_DOWNLOADING = "downloading";
    public static final String STATUS_COMPLETE = "complete";
    public static final String STATUS_ERR = "error";

    /**
     * Downloader of the most recent download that passed the checks; cancel uses it, and it stays
     * null until then.
     */
    private FileDownloader fileDownloader;
    /**
     * One status object reused for every message; sendMsg2Js overwrites its four keys each time.
     */
    private final JSONObject reqJson = new JSONObject();

    public static String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Error payload sent when the permission callback's flag is false.
     */
    public static final int PERMISSION_DENIED_ERROR = 20;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (ACTION_MEDIA.equals(action) || ACTION_FILE.equals(action)) {

            downloadI(action, data, callbackContext);
            // The callback is kept open so progress and the final outcome can arrive later from
            // the permission and download callbacks.
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);//保持当前通道畅通

            return true;
        }
        if (ACTION_CANCEL.equals(action)){ //取消下载
            // If no download has started, cancel sends nothing to its callback.
            if (fileDownloader!=null){
                fileDownloader.cancel();
                // The cancel is reported as complete to the cancel call's own callback, not to the
                // callback of the download.
                sendMsg2Js(reqJson, STATUS_COMPLETE, 0, 0, "取消成功", callbackContext);
            }
            return  true;
        }
        return false;
    }

    /**
     * 文件下载
     *
     * @param action
     * @param data
     * @param callbackContext
     */
    private void downloadI(final String action, final JSONArray data, final CallbackContext callbackContext) {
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
                // Any exception from download, such as a missing first argument or a failing path
                // lookup, rejects the callback with a generic download failure.
                try{
                    download(action,data,callbackContext);
                }catch(Exception e){
                    callbackContext.error("下载失败");
                }
            }
        });
    }

    /**
     * 下载文件
     *
     * @param data            参数
     * @param callbackContext 回调
     * @throws Exception
     */
    private void download(final String action, JSONArray data, final CallbackContext callbackContext) throws Exception {
        JSONObject jsObj = data.getJSONObject(0);
        // optString returns an empty string for an absent key, so a missing url fails the scheme
        // check below.
        final String url = jsObj.optString("url");
        String folderName = jsObj.optString("folderName");
        String type = jsObj.optString("type");
        String fileName = jsObj.optString("fileName");

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            callbackContext.error("服务器路径错误");
            return;
        }
        // Without a fileName, the name comes from MD5Utils.getMD5 applied to the URL.
        if (TextUtils.isEmpty(fileName)) {
            fileName = MD5Utils.getMD5(url);
        }
        // The type is always appended as an extension, e.g. name report and type pdf give
        // report.pdf; an empty type leaves a trailing dot.
        fileName = fileName + "." + type;

        String savePath = Environment.getExternalStorageDirectory() + File.separator + folderName + File.separator + fileName;

        final File file = new File(savePath);
        String basePath = Environment.getExternalStorageDirectory().getCanonicalPath();
        // Canonical paths resolve .. segments, so a folderName or fileName such as ../x that would
        // land outside external storage is rejected before anything is created.
        if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
            callbackContext.error("文件路径错误");
            return;
        }
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        fileDownloader = new FileDownloader();
        // The download runs on a new thread, so the calling thread is not held while getFileSync
        // works.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fileDownloader.getFileSync(url, file.getParentFile().getAbsolutePath(), file.getName(), new FileDownloadCallback() {

                    @Override
                    public void onSuccess(String path) {
                        // On completion only the message text reaches JavaScript; the lengths are
                        // written into reqJson but not sent.
                        File f = new File(path);
                        sendMsg2Js(reqJson, STATUS_COMPLETE, f.length(), f.length(), "下载成功", callbackContext);
                        // For the media action the saved file is also handed to the media scanner,
                        // both through MediaScannerConnection and through the scan-file broadcast.
                        if (ACTION_MEDIA.equals(action)) {
                            MediaScannerConnection msc = new MediaScannerConnection(cordova.getActivity(), null);
                            msc.connect();
                            if (msc.isConnected()) {
                                msc.scanFile(file.getAbsolutePath(), null);
                            }
                            if (file.exists()) {
                                Uri uri = Uri.fromFile(file);
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                intent.setData(uri);
                                cordova.getActivity().sendBroadcast(intent);
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        super.onError(e);
                        sendMsg2Js(reqJson, STATUS_ERR, 0, 0, "下载失败", callbackContext);
                    }

                    @Override
                    public void onProgress(long totalLength, long currentLength) {
                        super.onProgress(totalLength, currentLength);
                        // The arguments are swapped here because sendMsg2Js takes the current
                        // length before the total.
                        sendMsg2Js(reqJson, STATUS_DOWNLOADING, currentLength, totalLength, "下载中", callbackContext);
                    }
                });
            }
        }).start();
    }


    /**
     * 传递下载信息
     * @param reqJson 请求返回参数
     * @param status  下载状态
     * @param currentLength 当前下载大小
     * @param totalLength 总共大小
     * @param msg 描述
     * @param callbackContext
     */
    private void sendMsg2Js(JSONObject reqJson, String status, long currentLength, long totalLength, String msg, CallbackContext callbackContext) {
        try {
            // Lengths are stored as strings, e.g. 1048576 becomes "1048576".
            reqJson.put("status",status);
            reqJson.put("currentLength", ""+currentLength);
            reqJson.put("totalLength", ""+totalLength);
            reqJson.put("msg", msg);
        } catch (JSONException ex) {
            ex.printStackTrace();
            callbackContext.error("下载异常");
        }

        // Only downloading messages carry the JSON and keep the callback open; complete and error
        // finish it with just the message text.
        if (STATUS_DOWNLOADING.equals(status)){
            PluginResult result = new PluginResult(PluginResult.Status.OK, reqJson.toString());
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }else if (STATUS_COMPLETE.equals(status)){
            callbackContext.success(msg);
        }else if (STATUS_ERR.equals(status)){
            callbackContext.error(msg);
        }
    }
}
