/*
 * Uploads one local file, plus any extra form parts, as a multipart POST on an AsyncTask and
 * reports start, progress and outcome to an OnPostListener. The constructor prepares the client
 * with connect and socket timeouts. onPreExecute checks the URL, then doInBackground starts a
 * watchdog thread, builds the entity and runs the request. onPostExecute routes the returned
 * string to onError or onSuccess. The watchdog, the entity's progress callback and the worker
 * share touchTime, progress, totalTime and the exit and aborted flags: the callback refreshes
 * touchTime, and the watchdog aborts the request once that time goes stale for longer than the
 * timeout.
 */
package com.veldatix.libs.http;

import android.os.AsyncTask;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URLConnection;
import java.nio.charset.Charset;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpFilePost extends AsyncTask<Void, Integer, String> {

    /**
     * The same boundary is passed to the entity and written into the Content-Type header, so both
     * must stay identical or the server cannot split the parts.
     */
    private static final String BOUNDARY = "----ThIs_Is_tHe_veldaTixCZuPloadRY_$"; // 数据分隔线

    private String encode = "UTF-8";
    private String url;
    private String file;
    private FormBodyPart[] parts;
    private String input_name;

    private OnPostListener onPostResultListener;
    private HttpContext httpContext = new BasicHttpContext();
    private HttpPost httpPost;
    private HttpClient httpClient;
    private HttpParams httpParameters;

    /**
     * Ends the watchdog loop; set in the finally block of doInBackground and in finalize.
     */
    private boolean exit = false;
    /**
     * True once the watchdog or onCancelled has aborted the request, so the catch block reports a
     * connect timeout instead of the raw exception.
     */
    private boolean aborted = false;

    /**
     * Last time data moved; the watchdog measures idleness from it and the progress callback
     * refreshes it.
     */
    private long touchTime = 0;
    private long totalSize;
    /**
     * Upload progress in thousandths of the total size, e.g. 250 means a quarter has been sent.
     */
    private long progress = 0;
    private int totalTime = 0;
    private int timeout = 0;

    /**
     * 初始化入参和网络参数.
     */
    public HttpFilePost(String url, String file, String input_name, String encode, int timeout, FormBodyPart... parts) {
        this.url = url;
        this.file = file;
        this.input_name = input_name;
        this.parts = parts;
        // A null or empty encoding falls back to UTF-8, the charset handed to the multipart
        // entity.
        this.encode = StringUtils.isEmpty(encode) ? "UTF-8" : encode;
        this.timeout = timeout;

        Debug.i("file=" + file);
        httpParameters = new BasicHttpParams();
        //设置连接超时和 Socket 超时
        int timeoutConnection = timeout * 1000;
        // timeout is in seconds; the same value drives the idle watchdog, so 30 gives 30000 ms
        // here and an abort after 30 s without progress.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = timeout * 1000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        // 实例化HTTP方法
        httpClient = new DefaultHttpClient(httpParameters);

        httpContext = new BasicHttpContext();
        httpPost = new HttpPost(url);
    }

    /**
     * AsyncTask runs this on the main thread after doInBackground has returned, in place of
     * onPostExecute, so the listener gets neither onError nor onSuccess for a cancelled upload.
     */
    @Override
    protected void onCancelled() {
        Debug.i();
        try {
            httpPost.abort();
            aborted = true;
        } catch (Exception e) {
        }
        super.onCancelled();
    }

    @Override
    protected void finalize() throws Throwable {
        Debug.i();
        exit = true;
        aborted = true;
        super.finalize();
    }

    @Override
    protected void onPreExecute() {
        // An invalid URL throws here on the calling thread, before any background work starts.
        if (!URLUtil.isNetworkUrl(url)) {
            throw new IllegalArgumentException("unvalid url for post!");
        }
        Debug.i("onPostResultListener=" + onPostResultListener);
        if (null != onPostResultListener) {
            Debug.i("file=" + file);
            onPostResultListener.onPreExec(file);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        onBackgroundPreExec();
        new Thread() { // 启动监视线程 ===>
            public void run() {
                Debug.i("Thread " + getId() + " start.");
                touchTime = System.currentTimeMillis();
                while (!exit) {
                    try {
                        long nowTime = System.currentTimeMillis();
                        // No progress for more than timeout seconds aborts the request and ends
                        // the loop; the worker's execute then fails and aborted turns the error
                        // into a connect timeout.
                        if (nowTime - touchTime > timeout * 1000) {
                            Debug.i("abort http !");
                            httpPost.abort();
                            aborted = true;
                            break;
                        } else if (nowTime - touchTime > 3 * 1000) {
                            // After 3 s without progress it repeats the last progress with speed 0
                            // and remaining time Integer.MAX_VALUE, so the listener can show a
                            // stall.
                            publishProgress((int) progress, 0, totalTime, Integer.MAX_VALUE);
                        }
                        sleep(1 * 1000);
                    } catch (Exception e) {
                    }
                }
                Debug.i("Thread " + getId() + " exit.");
            }
        }.start();// <=== 启动监视线程
        try {
            // 添加文件参数
            CustomMultiPartEntity multipartEntity = new CustomMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
                    BOUNDARY, Charset.forName(encode),
                    new CustomMultiPartEntity.ProgressListener() {
                        @Override
                        public void transferred(long bytesSent, float speed) {
                            // Clamping to 0.1 keeps the divisions below from exploding when speed
                            // is zero or tiny.
                            if (speed < 0.1) {
                                speed = 0.1f; // 防止出现除0异常
                            }
                            // Every callback counts as activity and postpones the watchdog's
                            // abort.
                            touchTime = System.currentTimeMillis(); // 更新超时计数器
                            // 总共需要的时间
                            totalTime = (int) (totalSize / speed);
                            // 剩余时间（秒）
                            int remainingTime = (int) ((totalSize - bytesSent) / speed);

                            // Per-mille progress: 500,000 of 2,000,000 bytes gives
                            // 500000*1000/2000000 = 250.
                            progress = (bytesSent * 1000) / totalSize;

                            publishProgress((int) progress, (int) speed, totalTime, remainingTime);
                        }
                    });

            File myFile = new File(file);
            // The MIME type is looked up from the file name's extension; unknown types fall back
            // to application/octet-stream.
            String contentType = URLConnection.getFileNameMap()
                    .getContentTypeFor(file);
            if (null == contentType) {
                contentType = "application/octet-stream";
            }
            ContentBody fileBody = new FileBody(myFile, contentType);
            multipartEntity.addPart(input_name, fileBody);
            // 添加字符串参数
            if (null != parts) {
                for (FormBodyPart part : parts) {
                    multipartEntity.addPart(part);
                }
            }
            // Read after every part is added and before execute, because the progress callback
            // divides by it.
            totalSize = multipartEntity.getContentLength();
            Debug.i("totalSize=" + totalSize);

            // 设置传输数据
            httpPost.setEntity(multipartEntity);
            httpPost.addHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // 执行请求
            HttpResponse response = httpClient.execute(httpPost, httpContext);
            int retCode = response.getStatusLine().getStatusCode();
            Debug.i("retCode=" + retCode);
            // Only status 200 returns the body; readLine drops line breaks, so the lines are
            // joined with nothing between them.
            if (200 == retCode) { // 返回为OK=200
                InputStream in = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(in));
                StringBuffer strBuffer = new StringBuffer();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    strBuffer.append(line);
                }
                reader.close();
                return strBuffer.toString();
            } else {
                // Non-200 replies carry the status code and reason phrase under "exception", so
                // onPostExecute reports them through onError.
                return "{\"msg\":\"post failed!\",\"exception\":"
                        + JSONObject.quote(retCode + ":" + response.getStatusLine().getReasonPhrase()) + "}";
            }
        } catch (Exception e) {
            e.printStackTrace();
            // After an abort the real exception is replaced, and the reply's exception reads
            // "class java.net.ConnectException:connect timeout".
            if (aborted) {
                ConnectException ex = new ConnectException("connect timeout");
                return "{\"msg\":\"post failed!\",\"exception\":\"" + ex.getClass() + ":" + ex.getMessage() + "\"}";
            } else {
                return "{\"msg\":\"post failed!\",\"exception\":"
                        + JSONObject.quote(e.getClass() + ":" + e.getMessage()) + "}";
            }
        } finally {
            // Runs on every path: stops the watchdog and aborts the request to release the
            // connection.
            exit = true;
            try {
                httpPost.abort();
            } catch (Exception ex) {
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (null != onPostResultListener) {
            // The arguments keep the publishProgress order: per-mille progress, speed, total time,
            // remaining time.
            onPostResultListener.onProgress(file, values[0], values[1],
                    values[2], values[3]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        Debug.i(result);
        if (null != onPostResultListener) {
            // 判定是否有返回值
            try {
                // A JSON reply with an "exception" key goes to onError with the whole string;
                // other JSON, or a body that is not JSON and makes the parser throw, goes to
                // onSuccess.
                JSONObject obj = new JSONObject(result);
                String exception = obj.optString("exception", null);
                if (null != exception) {
                    onPostResultListener.onError(file, result);
                    return;
                }
            } catch (JSONException e) {
            }
            onPostResultListener.onSuccess(file, result);
        }
    }

    /**
     * 注册上传回调接口.
     */
    public void setOnPostResultListener(
            OnPostListener onPostListener) {
        // Must be set before execute() for onPreExec to fire; every callback is skipped while this
        // is null.
        this.onPostResultListener = onPostListener;
    }

    /**
     * 上传结果回调接口.
     */
    public interface OnPostListener {

        public void onPreExec(String path);

        public void onError(String path, String result);

        public void onSuccess(String path, String result);

        /**
         * progress is in thousandths; during a stall speed is 0 and remainingTime is
         * Integer.MAX_VALUE.
         */
        public void onProgress(String path, Integer progress, Integer speed, Integer totalTime,
                Integer remainingTime);
    }

    /**
     * 用于特定需求.
     */
    protected void onBackgroundPreExec() {

    }
}
