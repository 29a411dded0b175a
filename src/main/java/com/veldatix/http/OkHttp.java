/*
 * Static helpers for blocking and queued HTTP GET and POST calls, multipart file uploads,
 * downloads to disk and a header probe for download metadata. Most helpers share one lazily built
 * client from getClient; the two FormBody POST helpers build a fresh client per call. Blocking
 * helpers read the whole body as a string, log it, return it on a 2xx status and otherwise throw
 * an Exception carrying the body text. Queued helpers give the Call to OkHttpCallBack via setCall
 * before enqueueing, then report to onResponse or onFailure. Upload and download progress flows
 * through OkHttpProgress as (total, current) byte counts.
 */
package com.veldatix.http;

import com.veldatix.commonlibrary.base.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

/**
 * <b>OkHttp工具类</b><p/>
 */
public class OkHttp {

    /**
     * Shared client, created on the first getClient call and reused afterwards; reads and writes
     * go through the synchronized getter.
     */
    private static OkHttpClient mOkHttpClient;

    /**
     * 获取OKHttpClient对象
     */
    public static synchronized OkHttpClient getClient() {
        // Lazy creation under the class monitor, so concurrent first callers all receive the same
        // instance; connect timeout is 5 s, with at most 20 requests in flight overall and 10 per
        // host.
        if (mOkHttpClient == null) {
            mOkHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .build();

            //默认的并发请求个数是5
            mOkHttpClient.dispatcher().setMaxRequestsPerHost(10);

            mOkHttpClient.dispatcher().setMaxRequests(20);
        }
        return mOkHttpClient;
    }


    /**
     * 获取OKHttpClient对象
     */
    private static OkHttpClient createOkHttpClient() {
        // Default connect timeout is 3000 ms, shorter than the 5 s used by the shared client.
        return createOkHttpClient(3000);
    }

    /**
     * 获取OKHttpClient对象
     */
    private static OkHttpClient createOkHttpClient(long connectTimeout) {
        // Each call builds an independent client with its own dispatcher and connection pool, so
        // the 20 and 10 concurrency limits apply per client, not across all callers of these
        // helpers.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .build();
        //默认的并发请求个数是5
        client.dispatcher().setMaxRequestsPerHost(10);
        client.dispatcher().setMaxRequests(20);
        return client;
    }

    /**
     * <b>同步Get请求</b>
     * <p>
     * 使Call包含了你请求的信息，有了它，你就可以发送这些请求。通过Response取到后台返回的信息。
     * 如果你还需要实时回调信息，就需要使用异步请求网络，更新到UI上。
     */
    public static String sGetSync(String url) throws Exception {
        // Blocks the calling thread until the whole body has been read; runs on the shared client.
        return sGetSync(getClient(), url);
    }

    /**
     * <b>同步Get请求</b>
     */
    private static String sGetSync(OkHttpClient client, String url) throws Exception {
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);

        try {
            // The body is read as a string before the status check so an error body can become the
            // exception message; string() also closes the body.
            Response response = call.execute();
            String result = response.body().string();
            if (response.isSuccessful()) {
                LogUtils.i("url-->" + url + "\nresult-->" + result);
                return result;
            } else {
                // For a non-2xx status the server's body text becomes the message; the catch below
                // logs it and rethrows it unchanged.
                throw new Exception(result);
            }
        } catch (Exception e) {
            // Network errors and the status error both pass through here; the log line carries
            // only the word Exception, not the cause.
            LogUtils.i("url-->" + url + "\nresult-->" + "Exception");
            throw e;
        }

    }

    /**
     * <b>异步Get请求</b>
     */
    public static Call sGetAsync(String url, final OkHttpCallBack callBack) {
        return sGetAsync(getClient(), url, callBack);
    }

    /**
     * <b>异步Get请求</b>
     */
    private static Call sGetAsync(OkHttpClient client, final String url, final OkHttpCallBack callBack) {
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        // The call is handed to the callback before enqueue, so the callback has it before any
        // result can arrive.
        if (callBack != null) {
            callBack.setCall(call);
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on an OkHttp dispatcher thread, not the caller's thread, as does
                // onResponse; callback methods are invoked on that thread.
                LogUtils.i("url-->" + url + "\nresult-->" + e.getCause());
                e.printStackTrace();
                if (callBack != null) {
                    callBack.onFailure(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read fully and closed before branching; a non-2xx status goes to
                // onFailure with the body text as the exception message.
                String result = response.body().string();
                LogUtils.i("url-->" + url + "\nresult-->" + result);
                if (response.isSuccessful()) {
                    if (callBack != null) {
                        callBack.onResponse(result);
                    }
                } else {
                    if (callBack != null) {
                        callBack.onFailure(new Exception(result));
                    }
                }
            }
        });
        return call;
    }

    /**
     * <b>同步Post请求</b>
     */
    public static String sPostSync(String url, RequestBody body) throws Exception {
        // Same status handling as sGetSync, with the caller's body sent as the POST payload on the
        // shared client.
        Request request = new Request.Builder().url(url).post(body).build();
        Call call = getClient().newCall(request);
        try {
            Response response = call.execute();
            String result = response.body().string();
            if (response.isSuccessful()) {
                LogUtils.i("url-->" + url + "\nresult-->" + result);
                return result;
            } else {
                throw new Exception(result);
            }
        } catch (Exception e) {
            LogUtils.i("url-->" + url + "\nresult-->IOException");
            throw e;
        }
    }

    /**
     * 上传文件同步请求
     *
     * @param url      请求地址
     * @param postName 文件的表单字段名
     * @param filePath 文件路径
     * @return 服务器返回的内容
     * @throws Exception
     */

    public static String sPostFileSync(String url, String postName, String filePath) throws Exception {
        OkHttpClient client = getClient();

        File file = new File(filePath);
        LogUtils.i(filePath);
        // The file is not read here; OkHttp streams it when the request body is written inside
        // execute, so a missing or unreadable file surfaces from execute.
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), file);

        // Builds a single multipart/form-data part whose field name is postName and whose filename
        // is the file's last path element.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(postName, file.getName(), body)
                .build();

        Request request = new Request.Builder().url(url).post(requestBody).build();
        Call call = client.newCall(request);

        try {
            Response response = call.execute();
            String result = response.body().string();
            if (response.isSuccessful()) {
                LogUtils.i("url-->" + url + "\nresult-->" + result);
                return result;
            } else {
                throw new Exception(result);
            }
        } catch (Exception e) {
            LogUtils.i("url-->" + url + "\nresult-->" + "Exception");
            throw e;
        }
    }


    /**
     * 上传文件同步请求
     *
     * @param url      请求地址
     * @param postName 文件的表单字段名
     * @param filePath 文件路径
     * @return 服务器返回的内容
     * @throws Exception
     */

    public static String sPostFileSync(String url, String postName, String filePath, OkHttpProgress progress) throws Exception {
        OkHttpClient client = getClient();

        File file = new File(filePath);
        LogUtils.i(filePath);
        // Identical to the overload above except that the part body reports write progress; a null
        // progress just disables reporting.
        RequestBody title = new FileRequestBody(MediaType.parse("application/octet-stream"), file, progress);

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(postName, file.getName(), title)
                .build();

        Request request = new Request.Builder().url(url).post(requestBody).build();
        Call call = client.newCall(request);

        try {
            // Progress callbacks fire on this calling thread while execute writes the request
            // body.
            Response response = call.execute();
            String result = response.body().string();
            if (response.isSuccessful()) {
                LogUtils.i("url-->" + url + "\nresult-->" + result);
                return result;
            } else {
                throw new Exception(result);
            }
        } catch (Exception e) {
            LogUtils.i("url-->" + url + "\nresult-->" + "Exception");
            throw e;
        }
    }


    /**
     * 上传文件异步请求
     *
     * @param url      请求地址
     * @param postName 文件的表单字段名
     * @param filePath 文件路径
     * @return 请求的Call
     * @throws Exception
     */

    public static Call sPostFileASync(String url, String postName, String filePath, OkHttpProgress progress, final OkHttpCallBack callBack) throws Exception {
        OkHttpClient client = getClient();

        File file = new File(filePath);
        LogUtils.i(filePath);
        // Progress callbacks here fire on the dispatcher thread that writes the request, not on
        // the thread that called this method.
        RequestBody title = new FileRequestBody(MediaType.parse("application/octet-stream"), file, progress);

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(postName, file.getName(), title)
                .build();

        Request request = new Request.Builder().url(url).post(requestBody).build();
        Call call = client.newCall(request);
        if (callBack != null) {
            callBack.setCall(call);
        }

        // Transport failures and non-2xx responses both end in callBack.onFailure; a 2xx response
        // delivers the body text to onResponse.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.i("url-->" + call.request().url() + "\nresult-->" + e.getCause());
                e.printStackTrace();
                if (callBack != null) {
                    callBack.onFailure(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                LogUtils.i("url-->" + call.request().url() + "\nresult-->" + result + ", response.code()=" + response.code());
                if (response.isSuccessful()) {
                    if (callBack != null) {
                        callBack.onResponse(result);
                    }
                } else {
                    if (callBack != null) {
                        callBack.onFailure(new Exception(result));
                    }
                }
            }
        });
        return call;
    }

    /*****************************************************************************************
     * 下载文件
     ******************************************************************************************/
    public static String sGetFileSync(String url, String fileDir, OkHttpProgress progress) throws Exception {
        // Passes a null name, so the file name is taken from the URL's last path segment.
        return sGetFileSync(url, null, fileDir, progress);
    }

    /**
     * @param url      下载连接
     * @param fileName 文件名，为null时取链接最后一段
     * @param fileDir  储存下载文件的目录
     * @param progress 下载进度的监听
     * @return 文件的绝对路径
     */
    public static String sGetFileSync(String url, String fileName, String fileDir, OkHttpProgress progress) throws Exception {
        String name = fileName != null ? fileName : url.substring(url.lastIndexOf("/") + 1);
        File file = new File(fileDir, name);
        // A file already at the target path is returned immediately with no request, whatever its
        // size or contents.
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        InputStream is = null;
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;
        Request request = new Request.Builder().url(url).build();
        Call call = getClient().newCall(request);
        Response response = null;
        try {
            // The whole download runs on the calling thread.
            response = call.execute();
            if (!response.isSuccessful()) {
                throw new Exception("error response.code: " + response.code());
            }
            is = response.body().byteStream();

            // The target file is created only after a successful status, so an error page body is
            // not saved as the file.
            fos = new FileOutputStream(file);
            // contentLength is -1 when the server sends no length, so progress then reports a
            // total of -1 while current keeps growing.
            long total = response.body().contentLength();

            LogUtils.i("total-->" + total);
            long sum = 0;
            // Reads until end of stream (-1) in chunks of at most 2048 bytes; sum is the running
            // count of bytes written so far.
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
                if (progress != null) {
                    progress.onProgress(total, sum);
                }
            }
            fos.flush();
            LogUtils.i("url-->" + url + "\nresult-->" + file.getAbsolutePath());
            return file.getAbsolutePath();
        } catch (Exception e) {
            // Any failure after the file was created, including a partial write, deletes it so a
            // later call does not return it through the exists shortcut above.
            if (file.exists()) {
                file.delete();
            }
            LogUtils.i("url-->" + url + "\nresult-->" + "Exception");
            throw e;
        } finally {
            // Closes both streams and the response whether or not an error occurred; closeQuietly
            // skips null references, since a failure can happen before they are assigned.
            Util.closeQuietly(is);
            Util.closeQuietly(fos);
            Util.closeQuietly(response);
        }
    }

    /**
     * Result of sDownloadFileSync: the absolute target path, a size, and whether the file was
     * already on disk, in which case nothing was downloaded.
     */
    public static class DownloadFileInfo {
        private boolean exists;
        private String path;
        /**
         * The on-disk length when exists is true; otherwise the server's Content-Length, which is
         * -1 when unknown.
         */
        private long size;

        public boolean isExists() {
            return exists;
        }

        public void setExists(boolean exists) {
            this.exists = exists;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }

    /**
     * @param url      下载连接
     * @param fileName 文件名，为null时取链接最后一段
     * @param fileDir  储存下载文件的目录
     * @param progress 下载进度的监听
     * @return 下载文件的信息（路径、大小、是否已存在）
     */
    public static DownloadFileInfo sDownloadFileSync(String url, String fileName, String fileDir, OkHttpProgress progress) throws Exception {
        DownloadFileInfo result = new DownloadFileInfo();
        String name = fileName != null ? fileName : url.substring(url.lastIndexOf("/") + 1);
        File file = new File(fileDir, name);
        // The path is set before the exists check so both the early return and a fresh download
        // report it.
        result.setPath(file.getAbsolutePath());
        if (file.exists()) {
            result.setSize(file.length());
            result.setExists(true);
            return result;
        }
        InputStream is = null;
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;
        Request request = new Request.Builder().url(url).build();
        Call call = getClient().newCall(request);
        Response response = null;
        try {
            response = call.execute();
            if (!response.isSuccessful()) {
                throw new Exception("error response.code: " + response.code());
            }
            is = response.body().byteStream();

            fos = new FileOutputStream(file);
            long total = response.body().contentLength();
            // Size comes from the response header, not from the bytes actually written.
            result.setSize(total);
            result.setExists(false);

            long sum = 0;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
                if (progress != null) {
                    progress.onProgress(total, sum);
                }
            }
            fos.flush();
        } catch (Exception e) {
            if (file.exists()) {
                file.delete();
            }
            LogUtils.i("url-->" + url + "\nresult-->" + "Exception");
            throw e;
        } finally {
            Util.closeQuietly(is);
            Util.closeQuietly(fos);
            Util.closeQuietly(response);
        }
        // Reached only after a complete download, since every failure has already deleted the file
        // and rethrown.
        return result;
    }

    /**
     * 请求链接，从响应头中获取文件名等信息
     *
     * @param downloadUrl 下载链接
     * @return [链接, Content-Type, Content-Disposition, 文件名, Content-Length]
     */
    public static String[] getFileNameFromUrl(String downloadUrl) {
        LogUtils.i("url=" + downloadUrl);
        Response response = null;
        // Slots: 0 the URL, 1 Content-Type, 2 Content-Disposition, 3 guessed file name, 4
        // Content-Length; any slot not filled stays null.
        String[] result = new String[]{downloadUrl, null, null, null, null};
        // Input that is not HTTP or HTTPS returns at once with only slot 0 set and no network
        // call.
        if (!downloadUrl.startsWith("http://") && !downloadUrl.startsWith("https://")) {
            return result;
        }
        OkHttpClient client = getClient();
        // Sends a full GET, not HEAD; only the headers are used, and the body is never read before
        // the response is closed in finally.
        Call call = client.newCall(new Request.Builder()
                .url(downloadUrl)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android;) Firefox/50.0 AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/33.0.0.0 Safari/537.36")
                .build());
        try {
            response = call.execute();
            int code = response.code();
            LogUtils.i("--------- code=" + code);
            if (response.isSuccessful()) {
                String contentType = response.header("Content-Type");
                String Content_Disposition = response.header("Content-Disposition");
                LogUtils.i("--------- Content_Type=" + contentType);
                LogUtils.i("--------- Content_Disposition=" + Content_Disposition);

                result[1] = contentType;
                result[2] = Content_Disposition;
                // A text content type such as text/html returns here, leaving slots 3 and 4 null.
                if (contentType != null && contentType.contains("text/")) {
                    return result;
                }

                // Name derivation is delegated; it receives the URL, the disposition header and
                // the content type.
                String filename = UrlUtil.guessFileName(downloadUrl, Content_Disposition, contentType);
                LogUtils.i("--------- filename=" + filename);
                result[3] = filename;

                // Stored as the raw header string, or null when the header is absent.
                String fileLength = response.header("Content-Length");
                LogUtils.i("--------- fileLength=" + fileLength);
                result[4] = fileLength;

            }
        } catch (Exception e) {
            // Errors are logged and swallowed; the caller gets whichever slots were filled before
            // the failure.
            LogUtils.i("url-->" + downloadUrl + "\nresult-->" + "Exception");
            e.printStackTrace();
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return result;
    }

    /**
     * 同步发送Post请求，结果通过回调返回
     *
     * @param url      请求地址
     * @param formBody 表单内容
     * @param callBack 结果回调
     */
    public static void sPostSync(String url, FormBody formBody, OkHttpCallBack callBack) {
        // Callers get the result through callBack, not a return value, and the request runs on the
        // calling thread.
        Request request = new Request.Builder().url(url).post(formBody).build();
        // A new client with a 3000 ms connect timeout is built for every call instead of using the
        // shared one.
        OkHttpClient okHttpClient = OkHttp.createOkHttpClient();
        Call call = okHttpClient.newCall(request);
        if (callBack != null) {
            callBack.setCall(call);
        }
        try {
            Response response = call.execute();
            // On success the body is read before the response is closed; on an error status the
            // response is closed first, and the status code reaches onFailure through the catch
            // below.
            if (response.isSuccessful()) {
                if (callBack != null) {
                    callBack.onResponse(response.body().string());
                }
                response.close();
            } else {
                response.close();
                throw new Exception("error response.code: " + response.code());
            }
        } catch (Exception e) {
            // Every exception, including the status error, ends in onFailure; none propagate to
            // the caller.
            e.printStackTrace();
            if (callBack != null) {
                callBack.onFailure(e);
            }
        }

    }

    /**
     * 异步发送Post请求
     *
     * @param url      请求地址
     * @param formBody 表单内容
     * @return 请求的Call
     */
    public static Call sPostAsync(String url, FormBody formBody, final OkHttpCallBack callBack) {
        Request request = new Request.Builder().url(url).post(formBody).build();
        OkHttpClient okHttpClient = OkHttp.createOkHttpClient();
        Call call = okHttpClient.newCall(request);
        if (callBack != null) {
            callBack.setCall(call);
        }
        try {
            // Queued on the dispatcher of the per-call client built above.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (callBack != null) {
                        callBack.onFailure(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (callBack != null) {
                        ResponseBody body = response.body();
                        callBack.onResponse(body.string());
                    }
                }
            });
        } catch (Exception e) {
            // Anything enqueue throws synchronously is reported through onFailure instead of
            // propagating.
            e.printStackTrace();
            if (callBack != null) {
                callBack.onFailure(e);
            }
        }
        // The Call is returned so the caller can cancel it or check its state.
        return call;
    }

}
