/*
 * Sends HTTP requests through one shared OkHttp client to a pen endpoint and to main-server URLs,
 * and turns each outcome into one ICallback.onResponse call with RESPONSE_SUCCESS or
 * RESPONSE_FAILURE, a message and a data string. The two send methods that build JSON commands run
 * on a single-thread executor and block on execute, so their requests go out one at a time in call
 * order. The pull and doGetSendInfo3 use OkHttp's own async queue, and the two doMainPost
 * overloads block the thread that calls them. Replies with a JSON body are read for a status, a
 * message and a payload field, and only status 1 counts as success. Almost every result reaches
 * the callback through a Handler on the main looper, so callers can touch UI inside onResponse.
 */
package com.veldatix.movepen.utils;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.veldatix.App;
import com.veldatix.ebagteacher.R;
import com.veldatix.movepen.constants.UrlConfig;
import com.veldatix.movepen.entity.AppEntity;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Obtained only through getInstance, because the constructor is private, so every caller shares
 * the same client and executor.
 */
public class HttpManager {

    /**返回成功*/
    public final static int RESPONSE_SUCCESS = 1;
    /**返回错误*/
    public final static int RESPONSE_FAILURE = -1;
    /**
     * Class.toString yields "class " followed by the full class name, and that whole text becomes
     * the log tag.
     */
    private static final String TAG = HttpManager.class.toString();
    /**
     * Created once in the constructor, with a 5-second read timeout and retry on connection
     * failure; every method issues its calls through this client, so those settings apply to all
     * requests.
     */
    private OkHttpClient mClient = null;
    private final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static HttpManager instance = null;
    /**
     * Single-thread executor: tasks from doGetSendInfo and doGetSendInfo2 run strictly one after
     * another in submission order, so a slow send delays every send queued behind it.
     */
    private ExecutorService singleService;
    /**
     * 对返回结果进行处理
     * @return true:已处理,false:未处理
     */
    private boolean handleCode(int code,String msg){
        // Returns false for every code and message, so in both doMainPost overloads the parsed
        // result always goes on to the callback.
        return false;
    }

    /**
     * Posts a RESPONSE_FAILURE with the given message and null data to the main looper; it does
     * nothing when callback is null, and it catches any exception the callback throws so the
     * exception cannot escape the Handler.
     */
    private void postFailure(final ICallback callback, final String message) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onResponse(RESPONSE_FAILURE, message, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private HttpManager(){

        mClient = new OkHttpClient.Builder()
                .readTimeout(5, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true).build();
        singleService = Executors.newSingleThreadExecutor();
    }

    /**
     * Lazily creates the shared instance; the second null check under the class lock stops two
     * threads that both saw null from each building an instance.
     */
    public static HttpManager getInstance(){
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager();
                }
            }
        }
        return instance;
    }

    /**
     *向移动笔取数据
     * @param callback
     */
    public void doGetPullInfo(final ICallback callback) {
        // The query parameters are appended directly after UrlConfig.PULL_FROM_PC with no
        // separator added here, so the final URL depends on how that constant ends.
        String url = UrlConfig.domain + UrlConfig.PULL_FROM_PC;
        url = url + "type=16&timeout=5";
        final Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // enqueue returns at once and OkHttp runs these callbacks on its own worker thread, so
        // each outcome is reposted to the main looper before the caller sees it.
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                LogUtils.e(TAG, e.getMessage(), true);
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                callback.onResponse(RESPONSE_FAILURE, "无法连接到服务器！", null);
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A missing body is reported as a server error, using the app's server_err string
                // as the message.
                ResponseBody responseBody = response.body();
                LogUtils.e(TAG, "message:" + response.message() + "code:" + response.code() , true);
                if (responseBody == null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            if (callback != null) {
                                try {
                                    callback.onResponse(RESPONSE_FAILURE, App.getInstance().getString(R.string.server_err), null);
                                } catch (Exception e) {

                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    // The body is read in full and trimmed before the HTTP status is checked, so a
                    // non-200 reply still has its body consumed.
                    final String responseStr = responseBody.string().trim();
                    try {
                        Log.d(TAG, responseStr);
                        final int code = response.code();

                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                if (callback != null) {
                                    try {
                                        // Only HTTP 200 counts as success, and the data passed on
                                        // is the whole trimmed body, not a parsed field; for
                                        // example, a 200 with body " {"a":1} " gives onResponse(1,
                                        // "OK", "{"a":1}").
                                        if (200 == code) {
                                            callback.onResponse(RESPONSE_SUCCESS, "OK", responseStr);
                                        } else {
                                            callback.onResponse(RESPONSE_FAILURE, "无法连接到服务器！", null);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }catch (Exception e){

                    }
                }
            }
        });
    }

    /**
     *向移动笔发送数据
     * @param cmd_id
     * @param callback
     */
    public void doGetSendInfo(final String app_data,final int cmd_id, final ICallback callback) {
        // The whole request, including building the URL, runs on singleService, so this method
        // returns immediately and the send waits behind any earlier queued sends.
        singleService.execute(new Runnable() {
            @Override
            public void run() {
                String url = UrlConfig.domain + UrlConfig.SEND_TO_PC;
                JSONObject object=new JSONObject();
                try {
                    // A cmd_id of 0 is replaced by 54, and any other value, including a negative
                    // one, is sent unchanged; for example, doGetSendInfo("hi", 0, cb) builds
                    // {"cmd_id":54,"source":16,"content":"hi"}.
                    if(cmd_id==0){
                        object.put("cmd_id",54);
                    }else{
                        object.put("cmd_id",cmd_id);
                    }
                    object.put("source", 16);
                    object.put("content", app_data);
                }catch (Exception e){
                    // If a put fails, the stack trace is printed and the partly filled object is
                    // still sent.
                    e.printStackTrace();
                }
                // The JSON text is percent-encoded before it goes into the query.
                url = url + "type=5&info=" + Uri.encode(object.toString());
                final Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();
                LogUtils.e("HttpManager",url);
                try {
                    // A blocking execute is used because this code runs on the executor thread,
                    // not on the main thread.
                    Response response = mClient.newCall(request).execute();
                    // isSuccessful is false for any HTTP status outside 200 to 299; in that case
                    // the body is never read and a connection failure is reported.
                    if (!response.isSuccessful()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    LogUtils.e("sendError",response.message(), true);
                                    callback.onResponse(RESPONSE_FAILURE, "无法连接到服务器！", null);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                        return;
                    }
                    final ResponseBody responseBody = response.body();
                    if (responseBody == null) {
                        LogUtils.e("sendError",  response!=null?response.message():"error", true);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                if (callback != null) {
                                    try {
                                        callback.onResponse(RESPONSE_FAILURE, App.getInstance().getString(R.string.server_err), null);
                                    } catch (Exception e) {

                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } else {
                        // Only a non-null body reaches this point, and it is trimmed so that
                        // surrounding whitespace does not affect JSON parsing.
                        final String responseStr = responseBody.string().trim();
                        try {
                            Log.d(TAG, responseStr);
                            JSONObject jsonObject = new JSONObject(responseStr);

                            // These are the defaults for absent keys: status -1, which means
                            // failure, msg "ok" and info "{}". A status value that cannot be read
                            // as an int makes getInt throw, and control goes to the catch below.
                            int code = -1;
                            String msg = "ok";
                            String data = new JSONObject().toString();
                            if (jsonObject.has("status")) {
                                code = jsonObject.getInt("status");
                            }
                            if (jsonObject.has("msg")) {
                                msg = jsonObject.getString("msg").trim();
                            }
                            if (jsonObject.has("info")) {
                                data = jsonObject.getString("info").trim();
                            }
                            // A non-success status is only logged here; it is still delivered to
                            // the callback below.
                            if (RESPONSE_SUCCESS != code) {
                                LogUtils.e("sendError", "code:"+code+"  msg:"+msg+"  info:"+data, true);
                            }

                            // The values are copied into final locals because the Runnable below
                            // captures them.
                            final String finalMessage = msg;
                            final int finalCode = code;
                            final String finalData = data;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {

                                @Override
                                public void run() {
                                    if (callback != null) {
                                        try {
                                            // Maps status 1 to RESPONSE_SUCCESS and every other
                                            // value, including the -1 default, to
                                            // RESPONSE_FAILURE; for example, {"status":0,"msg":"
                                            // busy "} gives onResponse(-1, "busy", "{}").
                                            callback.onResponse(RESPONSE_SUCCESS == finalCode ? RESPONSE_SUCCESS : RESPONSE_FAILURE, finalMessage, finalData);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // Reached when the trimmed body is not a JSON object, for example an
                            // HTML page.
                            postFailure(callback, App.getInstance().getString(R.string.server_err));
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e("sendError", e.getMessage(), true);
                    // Network errors from execute and I/O errors while reading the body both end
                    // up here and are reported as a connection failure.
                    postFailure(callback, "无法连接到服务器！");
                }
            }
        });
    }
    /**
     *向移动笔发送数据
     * @param type
     * @param callback
     */
    public void doGetSendInfo2(final int type, final ICallback callback) {
        // Runs on the same singleService as doGetSendInfo, so calls to either method are sent in
        // the order they were made.
        singleService.execute(new Runnable() {
            @Override
            public void run() {
                // The command is fixed at cmd_id 31 with source 16; the only part that varies is
                // the type inside the content bean, and Gson serializes the whole entity into the
                // info parameter.
                AppEntity.Bean params = new AppEntity.Bean();
                params.setType(type);
                String url = UrlConfig.domain + UrlConfig.SEND_TO_PC;
                AppEntity appEntity = new AppEntity();
                appEntity.setCmd_id(31);
                appEntity.setSource(16);
                appEntity.setContent(params);
                String info = new Gson().toJson(appEntity);
                url = url + "type=5&info=" + info;
                final Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();
                LogUtils.e("HttpManager",url);
                try {
                    Response response = mClient.newCall(request).execute();
                    // The success branch parses status, msg and info exactly as doGetSendInfo
                    // does.
                    if (response.isSuccessful()) {
                        final ResponseBody responseBody = response.body();
                        if (responseBody == null) {
                            LogUtils.e("sendError",  response!=null?response.message():"error", true);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {

                                @Override
                                public void run() {
                                    if (callback != null) {
                                        try {
                                            callback.onResponse(RESPONSE_FAILURE, App.getInstance().getString(R.string.server_err), null);
                                        } catch (Exception e) {

                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        } else {
                            final String responseStr = responseBody.string().trim();
                            try {
                                Log.d(TAG, responseStr);
                                JSONObject jsonObject = new JSONObject(responseStr);

                                int code = -1;
                                String msg = "ok";
                                String data = new JSONObject().toString();
                                if (jsonObject.has("status")) {
                                    code = jsonObject.getInt("status");
                                }
                                if (jsonObject.has("msg")) {
                                    msg = jsonObject.getString("msg").trim();
                                }
                                if (jsonObject.has("info")) {
                                    data = jsonObject.getString("info").trim();
                                }
                                final String finalMessage = msg;
                                final int finalCode = code;
                                final String finalData = data;

                                if (RESPONSE_SUCCESS != code) {
                                    LogUtils.e("sendError", "code:"+code+"  msg:"+msg+"  info:"+data, true);
                                }

                                new Handler(Looper.getMainLooper()).post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            try {
                                                callback.onResponse(RESPONSE_SUCCESS == finalCode ? RESPONSE_SUCCESS : RESPONSE_FAILURE, finalMessage, finalData);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                postFailure(callback, App.getInstance().getString(R.string.server_err));
                            }
                        }
                    }else{
                        // On a non-2xx status the body is not read, and a failure is posted only
                        // when a callback was given.
                        if (callback != null) {
                            LogUtils.e("sendError", response!=null?response.message():"error", true);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        callback.onResponse(RESPONSE_FAILURE, "无法连接到服务器！", null);
                                    } catch (Exception e) {

                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any exception from execute or from reading the body is reported as a
                    // connection failure.
                    postFailure(callback, "无法连接到服务器！");
                }
            }
        });
    }

    /**
     *向移动笔发送数据
     * @param url
     * @param callback
     */
    public void doGetSendInfo3(String url, final ICallback callback) {
        // The caller supplies the complete URL; Request.Builder.url throws
        // IllegalArgumentException for a malformed one, and that happens here on the calling
        // thread, before any callback is registered.
        final Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        LogUtils.e("HttpManager",url);
        // Asynchronous like the pull, so results arrive on an OkHttp thread and are reposted to
        // the main looper.
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    // When the exception has no message, the log uses the call's canceled and
                    // executed flags instead, for example "false:true".
                    LogUtils.e("sendError", e.getMessage() == null ? call.isCanceled() + ":" + call.isExecuted() : e.getMessage(), true);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                callback.onResponse(RESPONSE_FAILURE, "无法连接到服务器！", null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    LogUtils.e("sendError",  response==null? call.isCanceled() + ":" + call.isExecuted():response.code() + ":" + response.message(), true);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            if (callback != null) {
                                try {
                                    callback.onResponse(RESPONSE_FAILURE, App.getInstance().getString(R.string.server_err), null);
                                } catch (Exception e) {

                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    // The HTTP status code is not consulted on this path; success depends only on
                    // the status field in the JSON body.
                    final String responseStr = responseBody.string().trim();
                    try {
                        Log.d(TAG, responseStr);
                        JSONObject jsonObject = new JSONObject(responseStr);

                        int code = -1;
                        String msg = "ok";
                        String data = new JSONObject().toString();
                        if (jsonObject.has("status")) {
                            code = jsonObject.getInt("status");
                        }
                        if (jsonObject.has("msg")) {
                            msg = jsonObject.getString("msg").trim();
                        }
                        if (jsonObject.has("info")) {
                            data = jsonObject.getString("info").trim();
                        }
                        final String finalMessage = msg;
                        final int finalCode = code;
                        final String finalData = data;
                        if (RESPONSE_SUCCESS != code) {
                            LogUtils.e("sendError", "code:"+code+"  msg:"+msg+"  info:"+data, true);
                        }

                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                if (callback != null) {
                                    try {
                                        callback.onResponse(RESPONSE_SUCCESS == finalCode ? RESPONSE_SUCCESS : RESPONSE_FAILURE, finalMessage, finalData);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        // A body that is not a JSON object is reported as a server error.
                        postFailure(callback, App.getInstance().getString(R.string.server_err));
                    }
                }
            }
        });
    }

    /**
     * 主服务器便捷请求(post)
     *
     * @param url
     */
    public void doMainPost(String url,String entity,final ICallback callback) {
        // Blocks the calling thread on execute, so this overload has to run off the main thread;
        // on Android a network call on the main thread throws NetworkOnMainThreadException, which
        // the outer catch turns into a server_err failure.
        try {
            // Sends the entity as the single form field info, which FormBody URL-encodes; a null
            // entity is sent as an empty value.
            RequestBody body = new FormBody.Builder()
                    .add("info", entity == null ? "" : entity)
                    .build();
            final Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            final Response response = mClient.newCall(request).execute();
            if (response.isSuccessful()) {
                final ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            if (callback != null) {
                                try {
                                    callback.onResponse(RESPONSE_FAILURE, App.getInstance().getString(R.string.server_err), null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    try {
                        // The body is parsed without trimming, and the payload comes from the
                        // recordset key rather than from info.
                        JSONObject jsonObject = new JSONObject(responseBody.string());
                        int code = -1;
                        String msg = "ok";
                        String data = new JSONObject().toString();
                        if (jsonObject.has("status")) {
                            code = jsonObject.getInt("status");
                        }
                        if (jsonObject.has("msg")) {
                            msg = jsonObject.getString("msg").trim();
                        }
                        if (jsonObject.has("recordset")) {
                            data = jsonObject.getString("recordset").trim();
                        }
                        final String finalMessage = msg;
                        final int finalCode = code;
                        final String finalData = data;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                // The main-thread hook gets the first chance at the result; if it
                                // reports the result as handled, the callback is skipped.
                                if (handleCode(finalCode, finalMessage))
                                    return;
                                if (callback != null) {
                                    try {
                                        callback.onResponse(RESPONSE_SUCCESS == finalCode ? RESPONSE_SUCCESS : RESPONSE_FAILURE, finalMessage, finalData);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // In this catch the callback runs directly on the calling thread, not
                        // through the main looper.
                        callback.onResponse(RESPONSE_FAILURE, App.getInstance().getString(R.string.server_err), null);
                    }
                }
            } else {
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                callback.onResponse(RESPONSE_FAILURE, "无法连接到服务器！", null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Also covers network failures from execute, and here too the callback runs on the
            // calling thread.
            callback.onResponse(RESPONSE_FAILURE, App.getInstance().getString(R.string.server_err), null);
        }
    }

    /**
     * 上传图片
     *
     * @param url
     * @param image_file
     * @param callback
     */
    public void doMainPost(String url, File image_file, final ICallback callback) {
        // Synchronous on the calling thread, with the same threading rules as the form-posting
        // overload.
        try {
            // The file's bytes make up the whole request body, typed image/png whatever the file
            // holds; OkHttp reads the file while writing the request, so a missing file shows up
            // as an exception from execute.
            RequestBody fileBody = RequestBody.create(MediaType.parse("image/png"), image_file);
            final Request request = new Request.Builder()
                    .url(url)
                    .post(fileBody)
                    .build();

            final Response response = mClient.newCall(request).execute();
            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            if (callback != null) {
                                try {
                                    callback.onResponse(RESPONSE_FAILURE, App.getInstance().getString(R.string.server_err), null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    try {
                        // Replies on this path use the message and data keys instead of msg and
                        // recordset; when a key is missing, the values fall back to "ok" and "{}".
                        JSONObject jsonObject = new JSONObject(responseBody.string());
                        int code = -1;
                        String msg = "ok";
                        String data = new JSONObject().toString();
                        if (jsonObject.has("status")) {
                            code = jsonObject.getInt("status");
                        }
                        if (jsonObject.has("message")) {
                            msg = jsonObject.getString("message").trim();
                        }
                        if (jsonObject.has("data")) {
                            data = jsonObject.getString("data").trim();
                        }
                        final String finalMessage = msg;
                        final int finalCode = code;
                        final String finalData = data;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                if (handleCode(finalCode, finalMessage))
                                    return;
                                if (callback != null) {
                                    try {
                                        callback.onResponse(RESPONSE_SUCCESS == finalCode ? RESPONSE_SUCCESS : RESPONSE_FAILURE, finalMessage, finalData);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The callback runs on the calling thread in this catch as well.
                        callback.onResponse(RESPONSE_FAILURE, App.getInstance().getString(R.string.server_err), null);
                    }
                }
            } else {
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                callback.onResponse(RESPONSE_FAILURE, "无法连接到服务器！", null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResponse(RESPONSE_FAILURE, App.getInstance().getString(R.string.server_err), null);
        }
    }

    /**
     * 转译Unicode码
     * @param string
     * @return
     */
    private String decodeUnicodeToString(String string){
        // Null or empty input yields an empty string.
        if(TextUtils.isEmpty(string)){
            return "";
        }
        StringBuilder sBuilder = new StringBuilder();
        int i = -1;
        int pos = 0;

        while((i=string.indexOf("\\u", pos)) != -1){
            sBuilder.append(string.substring(pos, i));
            if(i+5 < string.length()){
                pos = i+6;
                // If any of the four characters is not hex, parseInt throws NumberFormatException,
                // and the exception propagates to the caller.
                sBuilder.append((char)Integer.parseInt(string.substring(i+2, i+6), 16));
            } else {
                // incomplete escape at the end: keep the rest as it is
                pos = i;
                break;
            }
        }

        // Copies whatever follows the last handled escape, or the whole string when it has no
        // escape.
        sBuilder.append(string.substring(pos));

        return sBuilder.toString();
    }

    /***请求回调接口*/
    public interface ICallback {
        /**
         * code is RESPONSE_SUCCESS or RESPONSE_FAILURE. data is null on transport and HTTP
         * failures, the raw body for a successful pull, and otherwise the parsed payload field or
         * "{}".
         */
        public void onResponse(int code, String message, String data);
    }
}
