package com.veldatix.plugin.upload;

import android.net.Uri;

import com.veldatix.plugin.utils.HttpUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.file.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUpLoadPlugin extends CordovaPlugin {

    public static final String TAG = "FileUpLoadPlugin";

    /**
     * Created lazily on the first upload and reused by every later one.
     */
    private OkHttpClient client;
    /**
     * Holds the most recent upload so `cancelUploadFile` can reach it; each new upload replaces
     * it.
     */
    private Call call;
    /**
     * Overwritten by every `execute` call, whatever the action.
     */
    private CallbackContext callbackContext;

    public static final String STATUS_UPLOADING = "uploading";
    public static final String STATUS_COMPLETE = "complete";
    public static final String STATUS_ERR = "error";


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // `upMultipartFile` copies this into a final local, so a later `execute` (for example a
        // cancel) does not redirect the results of an upload already running.
        this.callbackContext=callbackContext;
        if("uploadFile".equals(action)){
            JSONObject jsonObject = args.getJSONObject(0);
            // `optString` yields an empty string for a missing key, so a missing `serverUrl` fails
            // the scheme check below.
            String serverUrl = jsonObject.optString("serverUrl");
            String fileUrl = jsonObject.optString("fileUrl");
            String headerParam = jsonObject.optString("headerParam");
            if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
                callbackContext.error("服务器路径错误");
                return true;
            }
            if (fileUrl.startsWith("file://")){
                fileUrl = fileUrl.replace("file://", "");
            } else if (fileUrl.contains("cdvfile://")){
                Uri uri = Uri.parse(fileUrl);
                fileUrl = FileUtils.getFilePlugin().remapUri(uri).toString().replace("file://", "");
            }
            File file = new File(fileUrl);
            if (file.exists()) {
                // The upload is only enqueued here, so `execute` returns before any bytes are
                // sent.
                upMultipartFile(serverUrl, file, headerParam);
                //该设置必须，不然不能多次回掉接口执行回调操作
                PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            } else {
                callbackContext.error("文件路径错误");
            }
            return true;
        } else if ("cancelUploadFile".equals(action)){
            // Cancels whatever call was stored last, which may already have finished. The answer
            // goes to the cancel request's own callback, not the upload's.
            if (null != call){
                call.cancel();
                callbackContext.success("已取消");
            }else {
                callbackContext.error("上传任务未开始");
            }
        }

        // Reached for every action other than `uploadFile`, including `cancelUploadFile` after it
        // has answered.
        return false;
    }

    /**
     * description	：向js发送上传状态
     * param	：json    要发送给js的json对象
     * param	：status  状态：uploading(上传中) / complete(上传完成) / error(上传失败)
     * param	：current 当前进度
     * param	：total   进度总数
     * param	：msg     发送给js的提示信息
     * param	：callBackContext 回调类
     */
    private void sendMsg2Js(JSONObject json, String status, long current, long total, String msg, CallbackContext callbackContext) {
        // The same object is reused for every message of one upload, so each put overwrites the
        // previous values. Lengths are sent as strings, for example 1024 becomes "1024".
        try {
            json.put("status", status);
            json.put("currentLength", current + "");
            json.put("totalLength", total + "");
            json.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //只有传参数status为STATUS_UPLOADING时，才需要设置回调函数的返回结果
        if (STATUS_UPLOADING.equals(status)) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json.toString());
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } else if (STATUS_COMPLETE.equals(status)) {
            callbackContext.success(json.toString());
        } else if (STATUS_ERR.equals(status)) {
            callbackContext.error(json.toString());
        }
    }

    /**
     * description	：上传多媒体文件
     * param	：serverUrl 服务器路径
     * param	：file 上传文件
     * param	：headerParam 请求头multimedia的值
     */
    private void upMultipartFile(String serverUrl, final File file, final String headerParam) {

        // Captured at start so this upload's callbacks keep answering the request that started it.
        final CallbackContext uploadContext = callbackContext;
        final JSONObject uploadJson = new JSONObject();
        if (client == null) {
            client = HttpUtils.getJwtClient();
        }
        try {
            //生成文件体
            RequestBody mPathBody;

            // One form part named "file", carrying the file's own name and raw bytes as
            // `application/octet-stream`.
            MultipartBody requestBody = new MultipartBody.Builder()
                    .addFormDataPart("file", file.getName(),
                            RequestBody.create(MediaType.parse("application/octet-stream"), file))
                    .setType(MultipartBody.FORM).build();//文件
            //创建ProgressRequestBody对象，用来包装请求体，用来监听回调上传的
            mPathBody = new PluginProgressFileRequestBody(requestBody, new PluginProgressFileRequestBody.Listener() {
                @Override
                public void onRequestProgress(long bytesWritten, long contentLength, long percentage) {
                    // The listener's `percentage` is not passed on; JavaScript receives bytes
                    // written and total length.
                    sendMsg2Js(uploadJson, STATUS_UPLOADING, bytesWritten, contentLength, "", uploadContext);
                }
            });

            //执行上传异步请求

            Request request = new Request.Builder().header("multimedia", headerParam).url(serverUrl).post(mPathBody).build();
            call = client.newCall(request);
            call.enqueue(new Callback() {
                //请求失败
                @Override
                public void onFailure(Call call, IOException e) {
                    // Runs on an OkHttp background thread and sends only the exception message,
                    // not the JSON status object.
                    uploadContext.error(e.getMessage());
                }

                //收到响应
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // The file's own length is used as the total, not the multipart body
                        // length, which also counts part headers.
                        long total = file.length();
                        if (response.isSuccessful()) {
                            String responseInfo = response.body().string();
                            JSONObject jsonObject = new JSONObject(responseInfo);
                            // A reply without `errcode` defaults to -1 and is reported as an
                            // error. Only 0 means complete, sent with current equal to total. The
                            // raw reply text is passed as `msg` in every case.
                            int errcode = jsonObject.optInt("errcode", -1);
                            if (errcode == -1) {
                                sendMsg2Js(uploadJson, STATUS_ERR, 0, total, responseInfo, uploadContext);
                            } else if (errcode == 0) {
                                sendMsg2Js(uploadJson, STATUS_COMPLETE, total, total, responseInfo, uploadContext);
                            } else {
                                sendMsg2Js(uploadJson, STATUS_ERR, 0, total, responseInfo, uploadContext);
                            }
                        } else {
                            // A non-2xx HTTP status ends the callback with a plain text error
                            // carrying the code.
                            uploadContext.error("请求失败:" + response.code());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        uploadContext.error(e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures while building the request, for example `Request.Builder.url`
            // rejecting a malformed URL.
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }

    }

}
