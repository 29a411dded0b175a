/*
 * Wraps OkHttp for blocking GET, POST, multipart file upload and streamed file download, each
 * returning the body text or the saved file path. Most methods treat any status other than exactly
 * 200 as an error and throw it with the response body as the message; the download method accepts
 * any 2xx instead. The static s-prefixed methods build a fresh client on every call. The instance
 * methods share one lazily built client and keep each Call in mCalls while it is in flight, so
 * cancelCalls can abort them all from another thread. getAsync enqueues its request and reports
 * through OkHttpCallBack, dropping the call from the list once either callback runs.
 */
package com.veldatix.libs.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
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
import okhttp3.internal.Util;

public class OkHttp {
    /**
     * Calls started by instance methods and not yet finished. The list is guarded by locking on
     * itself, because async callbacks run on OkHttp dispatcher threads while cancelCalls may run
     * on any thread.
     */
    private final LinkedList<Call> mCalls = new LinkedList<Call>();
    /**
     * Built once by getClient and reused by every instance method, so they share one connection
     * pool and dispatcher.
     */
    private OkHttpClient mOkHttpClient;

    /**
     * 同步get请求
     *
     * @throws Exception
     */
    public static String sGetSync(String url) throws Exception {
        // A fresh client per call with a 5 s connect timeout and 30 s read and write timeouts; the
        // other static methods set only the connect timeout and keep the library defaults for the
        // rest.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS).build();
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        try {
            // execute blocks the calling thread until the response arrives, or throws an
            // IOException.
            Response response = call.execute();
            // The body is read in full before the status check, so an error response's text
            // becomes the exception message.
            String result = response.body().string();
            // Only exactly 200 passes, so 201 or 204 also throw.
            if (response.code() != 200)
                throw new Exception(result);
            Debug.i("url-->" + url + "\nresult-->" + result);
            return result;
        } catch (Exception e) {
            Debug.i("url-->" + url + "\nresult-->Exception");
            throw e;
        }
    }

    /**
     * 同步post请求
     *
     * @param body body
     * @throws Exception
     */
    public static String sPostSync(String url, RequestBody body) throws Exception {
        // Only the connect timeout is set here; read and write timeouts stay at the library
        // defaults.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).build();
        Request request = new Request.Builder().url(url)
                .post(body)
                .build();
        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            String result = response.body().string();
            if (response.code() != 200)
                throw new Exception(result);
            Debug.i("url-->" + url + "\nresult-->" + result);
            return result;
        } catch (Exception e) {
            Debug.i("url-->" + url + "\nresult-->IOException");
            throw e;
        }
    }

    /**
     * 文件上传
     *
     * @param url       url
     * @param fieldName fieldName
     * @param filePath  filePath
     * @return 返回值
     * @throws Exception
     */
    public static String sPostFileSync(String url, String fieldName, String filePath) throws Exception {
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).build();
        // RequestBody.create with a File opens the file only when the body is written, so a
        // missing file surfaces as an exception from execute inside the try block.
        File file = new File(filePath);
        Debug.i(filePath);
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        // A single-part form: the part is named fieldName and its filename is the last path
        // segment, e.g. "/sdcard/a/log.txt" sends filename "log.txt".
        RequestBody mvt = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(fieldName, file.getName(), fileBody)
                .build();
        Request request = new Request.Builder().url(url).post(mvt).build();
        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            String result = response.body().string();
            if (response.code() != 200)
                throw new Exception(result);
            Debug.i("url-->" + url + "\nresult-->" + result);
            return result;
        } catch (Exception e) {
            Debug.i("url-->" + url + "\nresult-->Exception");
            throw e;
        }
    }

    /**
     * 文件上传
     *
     * @param url       url
     * @param fieldName fieldName
     * @param filePath  filePath
     * @param progress  progress
     * @return 返回值
     * @throws Exception
     */
    public static String sPostFileSync(String url, String fieldName, String filePath, OkHttpProgress progress) throws Exception {
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).build();
        File file = new File(filePath);
        Debug.i(filePath);
        // Identical to the three-argument overload, except the file part is a FileRequestBody that
        // is also handed the progress callback.
        FileRequestBody fileBody = new FileRequestBody(MediaType.parse("application/octet-stream"), file, progress);
        RequestBody mvt = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(fieldName, file.getName(), fileBody)
                .build();
        Request request = new Request.Builder().url(url).post(mvt).build();
        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            String result = response.body().string();
            if (response.code() != 200)
                throw new Exception(result);
            Debug.i("url-->" + url + "\nresult-->" + result);
            return result;
        } catch (Exception e) {
            Debug.i("url-->" + url + "\nresult-->Exception");
            throw e;
        }
    }

    /**
     * 同步文件下载
     */
    public static String sGetFileSync(String url, String dir, OkHttpProgress progress) throws Exception {
        String file_name = url.substring(url.lastIndexOf("/") + 1);
        File file = new File(dir, file_name);
        // An existing file with that name counts as a finished download and is returned without
        // contacting the server.
        if (file.exists())
            return file.getAbsolutePath();
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).build();
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        Response response = null;
        InputStream is = null;
        byte[] buff = null;
        FileOutputStream fos = null;
        int len = 0;
        try {
            response = call.execute();
            // isSuccessful accepts any 2xx status, unlike the 200 check used by the other methods.
            if (!response.isSuccessful())
                throw new Exception(response.body().string());
            is = response.body().byteStream();
            fos = new FileOutputStream(file);
            buff = new byte[2048];
            // contentLength is -1 when the server sends no length, so the progress callback can
            // receive a total of -1 while sum keeps growing.
            long total = response.body().contentLength();
            Debug.i("total-->" + total);
            long sum = 0;
            // Copies the body in 2048-byte chunks and reports the running total after each write.
            // If every read fills the buffer, a 5000-byte body reports sums of 2048, 4096 and then
            // 5000.
            while ((len = is.read(buff)) != -1) {
                fos.write(buff, 0, len);
                sum += len;
                if (progress != null) {
                    progress.onProgress(total, sum);
                }
            }
            fos.flush();
            Debug.i("url-->" + url + "\nresult-->" + file.getAbsolutePath());
            return file.getAbsolutePath();
        } catch (Exception e) {
            // Closes the output stream before deleting the partial file, so the exists() shortcut
            // cannot return a truncated file on the next call.
            Util.closeQuietly(fos);
            if (file.exists()) {
                file.delete();
            }
            Debug.i("url-->" + url + "\nresult-->Exception");
            throw e;
        } finally {
            // Runs on both the success and the failure path, releasing the body stream, the file
            // and the response.
            Util.closeQuietly(is);
            Util.closeQuietly(fos);
            Util.closeQuietly(response);
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one shared client.
     */
    private synchronized OkHttpClient getClient() {
        if (mOkHttpClient == null) {
            mOkHttpClient = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).build();
        }
        return mOkHttpClient;
    }

    /**
     * Returns the Call so the caller can cancel this one request; the call is also tracked for
     * cancelCalls.
     */
    public Call getAsync(final String url, final OkHttpCallBack callBack) {
        final OkHttpClient client = getClient();
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        addCall(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Debug.i("url-->" + url + "\nresult-->" + e.getCause());
                e.printStackTrace();
                callBack.onFailure(e);
                removeCall(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Both callBack methods run on an OkHttp background thread, not on the thread that
                // called getAsync.
                String result = response.body().string();
                Debug.i("url-->" + url + "\nresult-->" + result);
                if (response.code() == 200) {
                    callBack.onResponse(result);
                } else {
                    // A non-200 response is delivered as a failure whose message is the body text.
                    callBack.onFailure(new Exception(result));
                }
                removeCall(call);
            }
        });
        return call;
    }


    /**
     * 同步get请求
     *
     * @throws Exception
     */
    public String getSync(String url) throws Exception {
        // The call is registered before execute, so cancelCalls on another thread can abort it
        // mid-flight and make execute throw; the finally block removes it on every outcome.
        Call call = getClient().newCall(new Request.Builder().url(url).build());
        addCall(call);
        try {
            Response response = call.execute();
            String result = response.body().string();
            if (response.code() != 200)
                throw new Exception(result);
            Debug.i("url-->" + url + "\nresult-->" + result);
            return result;
        } catch (Exception e) {
            Debug.i("url-->" + url + "\nresult-->Exception");
            throw e;
        } finally {
            removeCall(call);
        }
    }

    /**
     * 同步post请求
     *
     * @param body body
     * @throws Exception
     */
    public String postSync(String url, FormBody body) throws Exception {
        // Takes only a FormBody, whereas the static sPostSync accepts any RequestBody.
        Call call = getClient().newCall(new Request.Builder().url(url).post(body).build());
        addCall(call);
        try {
            Response response = call.execute();
            String result = response.body().string();
            if (response.code() != 200)
                throw new Exception(result);
            Debug.i("url-->" + url + "\nresult-->" + result);
            return result;
        } catch (Exception e) {
            Debug.i("url-->" + url + "\nresult-->Exception");
            throw e;
        } finally {
            removeCall(call);
        }
    }

    /**
     * 文件上传
     *
     * @param url       url
     * @param fieldName fieldName
     * @param filePath  filePath
     * @return 返回值
     * @throws Exception
     */
    public String postFileSync(String url, String fieldName, String filePath) throws Exception {
        // Same upload as sPostFileSync, but on the shared client and tracked in mCalls so it can
        // be cancelled.
        OkHttpClient client = getClient();
        File file = new File(filePath);
        Debug.i(filePath);
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        RequestBody mvt = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(fieldName, file.getName(), fileBody)
                .build();
        Request request = new Request.Builder().url(url).post(mvt).build();
        Call call = client.newCall(request);
        addCall(call);
        try {
            Response response = call.execute();
            String result = response.body().string();
            if (response.code() != 200)
                throw new Exception(result);
            Debug.i("url-->" + url + "\nresult-->" + result);
            return result;
        } catch (Exception e) {
            Debug.i("url-->" + url + "\nresult-->Exception");
            throw e;
        } finally {
            removeCall(call);
        }
    }

    /**
     * 文件上传
     *
     * @param url       url
     * @param fieldName fieldName
     * @param filePath  filePath
     * @param progress  progress
     * @return 返回值
     * @throws Exception
     */
    public String postFileSync(String url, String fieldName, String filePath, OkHttpProgress progress) throws Exception {
        OkHttpClient client = getClient();
        File file = new File(filePath);
        Debug.i(filePath);
        FileRequestBody fileBody = new FileRequestBody(MediaType.parse("application/octet-stream"), file, progress);
        RequestBody mvt = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(fieldName, file.getName(), fileBody)
                .build();
        Request request = new Request.Builder().url(url).post(mvt).build();
        Call call = client.newCall(request);
        addCall(call);
        try {
            Response response = call.execute();
            String result = response.body().string();
            if (response.code() != 200)
                throw new Exception(result);
            Debug.i("url-->" + url + "\nresult-->" + result);
            return result;
        } catch (Exception e) {
            Debug.i("url-->" + url + "\nresult-->Exception");
            throw e;
        } finally {
            removeCall(call);
        }
    }

    private void addCall(Call call) {
        synchronized (mCalls) {
            mCalls.add(call);
        }
    }

    private void removeCall(Call call) {
        synchronized (mCalls) {
            mCalls.remove(call);
        }
    }

    /**
     * Cancels every tracked call and then empties the list. A later removeCall for one of those
     * calls finds nothing, and LinkedList.remove then just returns false.
     */
    public void cancelCalls() {
        synchronized (mCalls) {
            for (Call call : mCalls) {
                call.cancel();
            }
            mCalls.clear();
        }
    }
}
