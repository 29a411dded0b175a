/*
 * Fetches one image by HTTP GET on an AsyncTask into the local path held by its ImgInfo, shrinks
 * it to a maximum width and records it with the ImgManager, reporting each stage to an
 * OnGetResultListener along with a root view. doInBackground first asks the manager for an entry
 * whose file already exists and returns at once if one is found. Otherwise it starts a watchdog
 * thread, streams the body to disk while publishing progress, checks the byte count against
 * Content-Length, decodes and scales the bitmap, and stores the entry. Results travel as JSON
 * strings: one with an "exception" key makes onPostExecute call onError, anything else calls
 * onSuccess with the ImgInfo. stop, onCancelled and finalize each set the exit and aborted flags
 * and abort the request.
 */
package com.veldatix.libs.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.URLUtil;

import com.veldatix.ebag.ui.hw.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpImageGet extends AsyncTask<Void, Integer, String> {

    private View rootView;

    private ImgManager imgManager;
    /**
     * The task's own ImgInfo, built from the constructor argument; it is replaced by the stored
     * entry when a cached file is found.
     */
    private ImgInfo img;

    private HttpParams httpParameters;
    private HttpContext httpContext = new BasicHttpContext();
    private HttpGet httpGet;
    private HttpClient httpClient;

    private OnGetResultListener onGetResultListener;

    /**
     * Ends the watchdog loop; set on success, at the end of doInBackground, and by stop,
     * onCancelled and finalize.
     */
    private boolean deamonThreadexit = false;
    /**
     * Marks an abort so the catch block reports a connect timeout, whatever exception actually
     * surfaced.
     */
    private boolean aborted = false;

    /**
     * Last time bytes arrived; the watchdog measures idleness from it.
     */
    private long touchTime = 0;
    /**
     * Download progress in thousandths of Content-Length.
     */
    private long progress = 0;
    /**
     * Reset just before the request; the speed estimate divides total bytes by the time elapsed
     * since then.
     */
    private long startTime = 0; // 起始时间
    private int timeout = 10;
    private int maxImgWidth = 900;

    /**
     * 初始化入参和网络参数.
     */
    public HttpImageGet(Context context, ImgManager imgManager, ImgInfo img, int timeout, int maxImgWidth, View rootView) {
        this.imgManager = imgManager;
        this.img = new ImgInfo(img);
        this.timeout = timeout;
        this.maxImgWidth = maxImgWidth;
        this.rootView = rootView;

        Debug.i("img.url=" + this.img.url);
        httpParameters = new BasicHttpParams();
        // 设置连接超时和 Socket 超时
        int timeoutConnection = timeout * 1000;
        // timeout is in seconds and also bounds the watchdog's idle time.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = timeout * 1000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        // 实例化HTTP方法
        httpClient = new DefaultHttpClient(httpParameters);

        this.httpContext = new BasicHttpContext();
        this.httpGet = new HttpGet(this.img.url);
    }

    /**
     * AsyncTask calls this after doInBackground has returned, instead of onPostExecute, so the
     * listener gets neither onError nor onSuccess.
     */
    @Override
    protected void onCancelled() {
        Debug.i("httpGet=" + this.hashCode() + ", onCancelled!!!");
        deamonThreadexit = true;
        aborted = true;
        try {
            httpGet.abort();
        } catch (Exception ex) {
        }
        super.onCancelled();
    }

    /**
     * 终止任务.
     */
    public void stop() {
        // Unlike cancel, this leaves the AsyncTask running through onPostExecute; an exception the
        // abort causes in the worker is reported through onError as a connect timeout because
        // aborted is set.
        Debug.i("httpGet=" + this.hashCode() + ", cancelling!!!");
        deamonThreadexit = true;
        aborted = true;
        try {
            httpGet.abort();
        } catch (Exception ex) {
        }
    }

    @Override
    protected void finalize() throws Throwable {
        Debug.i("httpGet=" + this.hashCode() + ", finalize!!!");
        deamonThreadexit = true;
        aborted = true;
        try {
            httpGet.abort();
        } catch (Exception ex) {
        }
        super.finalize();
    }

    @Override
    protected void onPreExecute() {
        Debug.i("httpGet=" + this.hashCode() + ", starting!!!");
        Debug.i("img.url=" + img.url);
        if (!URLUtil.isNetworkUrl(img.url)) {
            throw new IllegalArgumentException(
                    "unvalid url for get! url=" + img.url);
        }
        if (null != onGetResultListener) {
            onGetResultListener.onPreExec(rootView);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        Debug.i("httpGet=" + this.hashCode() + ", started!!!");
        if (null != onGetResultListener) {
            onGetResultListener.onBackgroundPreExec();
        }

        // A stored entry whose non-empty file name exists on disk short-circuits the download: it
        // is re-inserted with the false flag and the task reports ok without starting the
        // watchdog.
        ImgInfo info = imgManager.getItem(img.url);
        Debug.i("info=" + (null != info ? info.fileName : null));
        if (null != info && null != info.fileName && info.fileName.length() > 0) {
            File f = new File(info.fileName);
            if (f.exists()) {
                img = new ImgInfo(info);
                imgManager.insertOrReplaceItem(img, false); // update before.
                return "{\"msg\":\"ok\"}"; // return
            }
        }
        Debug.i();
        startTime = System.currentTimeMillis(); // 取得时间（毫秒）
        // 启动监视线程 ===>
        new Thread() {
            public void run() {
                Debug.i("DeamonThread " + getId() + " start.");
                touchTime = System.currentTimeMillis();
                while (!deamonThreadexit) {
                    try {
                        long nowTime = System.currentTimeMillis();
                        // After the idle timeout this aborts without leaving the loop, so the
                        // abort repeats every second until deamonThreadexit is set.
                        if (nowTime - touchTime > timeout * 1000) {
                            Debug.i("abort http !");
                            aborted = true;
                            httpGet.abort();
                        } else if (nowTime - touchTime > 3 * 1000) { // 3秒
                                                                     // 回调
                            publishProgress((int) progress, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
                        }
                        sleep(1 * 1000);
                    } catch (Exception e) {
                    }
                }
                Debug.i("DeamonThread " + getId() + " exit.");
            }
        }.start();// <=== 启动监视线程

        // 开始请求数据
        String result = null;
        InputStream in = null;
        OutputStream out = null;
        // Restarting both clocks right before execute keeps setup time out of the idle limit and
        // the speed figure.
        touchTime = startTime = System.currentTimeMillis(); // 更新超时计数器
        try {
            HttpResponse response = httpClient.execute(httpGet, httpContext);
            int retCode = response.getStatusLine().getStatusCode();
            Debug.i("retCode=" + retCode);
            if (200 == retCode) { // 返回为OK=200
                // Without a parseable Content-Length the length stays Integer.MAX_VALUE, so the
                // size check after reading is skipped.
                int contentLength = Integer.MAX_VALUE;
                Header[] headers = response.getHeaders("Content-Length");
                if (null != headers && headers.length > 0) {
                    try {
                        contentLength = Integer.parseInt(headers[0].getValue());
                        Debug.i("contentLength=" + contentLength);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Creates or truncates the target file; if any later step throws, the catch block
                // deletes it so no partial or undecodable image stays at img.fileName.
                out = new FileOutputStream(img.fileName);
                in = response.getEntity().getContent();
                byte[] buf = new byte[4 * 1024];
                int read = 0;
                // 计算下载速度
                long start = touchTime = System.currentTimeMillis(); // 更新超时计数器
                int totalRead = 0; // 已读字节数
                float Bps = 0; // 每秒字节数
                // read returns -1 only at end of stream, so a zero-length read just loops again;
                // every pass refreshes touchTime.
                while ((read = in.read(buf)) >= 0) { // 读取数据
                    totalRead += read;
                    out.write(buf, 0, read);
                    long nowTime = System.currentTimeMillis();
                    // Progress is published at most once per 200 ms of reading.
                    if (nowTime - start > 200) {// 当超过200毫秒时 回调
                        // Integer arithmetic giving KB/s since the request started: 512,000 bytes
                        // after 2,000 ms gives 512000/2000 = 256, then 256*1000/1024 = 250.
                        Bps = totalRead / (nowTime - startTime) * 1000L / 1024L;
                        // Per mille of Content-Length, e.g. 300,000 of 1,200,000 bytes gives 250;
                        // with an unknown length it stays near 0.
                        progress = (long) ((float) totalRead / (float) contentLength * 1000.0f);
                        Debug.i("progress=" + progress + ", Bps=" + Bps + "KB/s");
                        // When Bps is 0, a positive numerator divided by it gives infinity in
                        // float, which the int cast turns into Integer.MAX_VALUE.
                        publishProgress((int) progress, (int) Bps, (int) ((float) contentLength / (float) Bps),
                                (int) ((float) (contentLength - totalRead) / (float) Bps));
                        start = nowTime; // 复位起始时间
                    }
                    touchTime = nowTime; // 更新超时计数器
                }
                out.close();
                // A known length that differs from the bytes read counts as a broken download, so
                // the file is deleted and the error reported.
                if (Integer.MAX_VALUE != contentLength && totalRead != contentLength) {
                    throw new ConnectException("download error");
                }
                // 读完
                // 创建bmp
                Bitmap bmp = BitmapFactory.decodeFile(img.fileName);
                Debug.i("ooo create bmp=" + bmp);
                if (null == bmp) {
                    throw new IOException("bmp is null");
                }
                int w = bmp.getWidth();
                int h = bmp.getHeight();
                if (w > maxImgWidth) {
                    // 按比例缩放
                    h = h * maxImgWidth / w;
                    w = maxImgWidth;
                    Debug.i("w=" + w + ", h=" + h);
                    Bitmap scaledImg2 = Bitmap.createScaledBitmap(bmp, w, h, true);
                    Debug.i("ooo create scaledImg2=" + scaledImg2);
                    // createScaledBitmap can return the source itself, so only a distinct bitmap
                    // is written over the file, always as PNG whatever the original format; PNG
                    // ignores the quality value.
                    if (scaledImg2 != bmp && null != scaledImg2) {
                        OutputStream out2 = null;
                        try {
                            out2 = new FileOutputStream(img.fileName);
                            scaledImg2.compress(Bitmap.CompressFormat.PNG, 100, out2);
                        } finally {
                            if (null != out2) {
                                out2.close();
                            }
                            if (null != scaledImg2) {
                                scaledImg2.recycle();
                                Debug.i("ooo recycle scaledImg2=" + scaledImg2);
                            }
                        }
                    }
                }
                // 释放
                if (null != bmp) {
                    // Frees the decoded pixels at once; only the file on disk and the ImgInfo are
                    // kept.
                    bmp.recycle();
                    Debug.i("ooo recycle bmp=" + bmp);
                }
                Debug.i("---[0]img=" + img.toJSON().toString(2));
                // Recorded with the true flag, whereas the cache hit above passes false.
                imgManager.insertOrReplaceItem(img, true); // 新增加一个
                result = "{\"msg\":\"ok\"}";
                // The finally block still runs after this return, closing the streams and aborting
                // the request.
                deamonThreadexit = true;
                return result;
            }
            // A non-200 reply carries the status and reason phrase under the "exception" key,
            // so the listener gets onError.
            JSONObject failObj = new JSONObject();
            failObj.put("msg", "get failed!");
            failObj.put("exception", "HTTP " + retCode + ":" + response.getStatusLine().getReasonPhrase());
            result = failObj.toString();
        } catch (Exception ex) {
            // Any failure after an abort is reported as a connect timeout.
            if (aborted) {
                ex = new ConnectException("connect timeout");
            }
            JSONObject obj = null;
            try {
                obj = new JSONObject();
                obj.put("msg", "get failed!");
                obj.put("exception", ex.getClass().toString() + ":"
                        + ex.getMessage());
                result = obj.toString();
            } catch (JSONException e) {
                // If even building the JSON fails, the result is empty; onPostExecute cannot parse
                // that and falls through to onSuccess.
                result = "";
            }
            // 删除文件
            new File(img.fileName).delete();
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (Exception ex1) {
                }
            }
            if (null != out) {
                try {
                    out.close();
                } catch (Exception ex2) {
                }
            }
            try {
                // Aborting once the body has been consumed or abandoned releases the connection.
                httpGet.abort();
            } catch (Exception ex3) {
            }
        }
        Debug.i("httpGet=" + this.hashCode() + ", stoping!!!");
        // Stops the watchdog on the non-200 and failure paths, which fall through to here.
        deamonThreadexit = true;
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (null != onGetResultListener) {
            Debug.i();
            onGetResultListener.onProgress(rootView, values[0], values[1],
                    values[2], values[3]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        Debug.i(result);
        if (null != onGetResultListener) {
            // 判定是否有返回值
            try {
                // An "exception" key means onError; other JSON, or an empty result that fails to
                // parse, gives onSuccess with img, which on a cache hit is the stored entry.
                JSONObject obj = new JSONObject(result);
                String exception = obj.optString("exception", null);
                if (null != exception) {
                    onGetResultListener.onError(rootView, result);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onGetResultListener.onSuccess(rootView, img);
        }
        Debug.i("httpGet=" + this.hashCode() + ", stopped!!!");
    }

    /**
     * 注册一个用于获取数据后的回调接口.
     */
    public void setOnGetListener(OnGetResultListener onGetListener) {
        // Set before execute() for onPreExec and onBackgroundPreExec to be called.
        this.onGetResultListener = onGetListener;
    }

    /**
     * 清除回调接口.
     */
    public void clearOnGetListener() {
        // After this, progress and result callbacks are skipped, since each one checks for null.
        this.onGetResultListener = null;
    }

    /**
     * 用于获取数据后的回调接口.
     */
    public interface OnGetResultListener {
        public void onPreExec(View rootView);

        public void onBackgroundPreExec();

        public void onError(View rootView, String result);

        public void onSuccess(View rootView, ImgInfo info);

        /**
         * progress is in thousandths and speed in KB/s; during a stall speed is 0 and both times
         * are Integer.MAX_VALUE.
         */
        public void onProgress(View rootView, Integer progress, Integer speed, Integer totalTime,
                Integer remainingTime);
    }
}
