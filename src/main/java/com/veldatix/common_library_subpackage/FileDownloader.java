/*
 * Downloads a URL into a file in a destination directory on a background thread, resuming from a
 * .tmp file left by earlier attempts. start turns away overlapping runs through bDownloading and
 * then calls getFileSync. getFileSync makes one request only to learn the content length, then a
 * second, ranged request whose body it writes to disk. Progress, pause, success or error are
 * reported through the callback. pause sets a flag checked after each chunk, and cancel aborts the
 * ranged call kept in the call field.
 */
package com.veldatix.common_library_subpackage;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

public class FileDownloader {
    private String fileUrl;
    private String destDir;
    private String fileName;
    /**
     * Created lazily inside getFileSync and reused by later downloads on this instance.
     */
    private OkHttpClient okHttpClient;
    private FileDownloadCallback callback;
    /**
     * Read by the download loop after each chunk; each run started by start sets it back to false
     * first.
     */
    private boolean bPause;
    private boolean bDownloading = false;
    /**
     * Holds only the second, ranged request, so cancel has no effect while the first length
     * request is running.
     */
    private Call call;

    public FileDownloader(String fileUrl, String destDir, FileDownloadCallback callback) {
        this.fileUrl = fileUrl;
        // The name is the text after the last slash, so any query string in the URL stays part of
        // the file name.
        this.fileName = getFileNameFromUrl(fileUrl);
        this.destDir = destDir;
        this.callback = callback;
    }

    /**
     * With this constructor every field is null, so start reaches the EmptyUrl branch with a null
     * callback and reports nothing.
     */
    public FileDownloader() {

    }

    private String getFileNameFromUrl(String url) {
        return fileUrl.substring(url.lastIndexOf("/") + 1);
    }

    public void start() {
        // The flag is set here, before the thread starts, so a second quick call to start is also
        // turned away.
        if (bDownloading) return;

        bDownloading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                bDownloading = true;
                bPause = false;
                getFileSync(fileUrl, destDir, fileName, callback);
                // Cleared however getFileSync returns, so start can be called again to resume a
                // paused download.
                bDownloading = false;
            }
        }).start();
    }

    public void pause() {
        bPause = true;
    }

    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }

    public boolean isbDownloading() {
        return bDownloading;
    }

    public void getFileSync(String url, String destDir, String fileName, FileDownloadCallback callback) {
        if (url == null || url.length() <= 0) {
            if (callback != null) {
                callback.onError(new Exception("EmptyUrl"));
            }
            return;
        }
        // An existing finished file is deleted first, so an earlier completed download is fetched
        // again rather than reused.
        File file = new File(destDir, fileName);
        Log.i("ddd", "request url-->" + url + "\nfilepath-->" + file.getAbsolutePath());
        if (file.exists()) {
            file.delete();
        }

        if (okHttpClient == null) {
            //设置超时时间
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        Request request = new Request.Builder().url(url).build();
        Call call = okHttpClient.newCall(request);
        long total = 0;
        Response response = null;
        try {
            // This response is used only for its length; the body is closed in finally without
            // being read, and contentLength gives -1 when the server sends no length.
            response = call.execute();
            total = response.body().contentLength();
            Log.i("ddd", "total-->" + total);
        } catch (IOException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(e);
            }
            return;
        } finally {
            Util.closeQuietly(response);
        }
        // The partial file sits beside the target with .tmp appended, and its current length is
        // the resume offset.
        File tmpFile = new File(destDir, fileName + ".tmp");
        Log.i("ddd", "tmpFile.length() : " + tmpFile.length());
        // resume from the bytes already in the temporary file
        Request request2 = new Request.Builder()
                .url(url)
                .header("RANGE", "bytes=" + tmpFile.length() + "-")
                .build();
        // For example, with 1000 bytes already in the temp file the header is bytes=1000-, and a
        // 206 reply appends from offset 1000.
        this.call = okHttpClient.newCall(request2);
        InputStream is = null;
        RandomAccessFile randomAccessFile = null;
        Response response2 = null;
        try {
            response2 = this.call.execute();
            if (!response2.isSuccessful()) {
                throw new IOException("HTTP " + response2.code());
            }
            is = response2.body().byteStream();
            long sum = 0;
            randomAccessFile = new RandomAccessFile(tmpFile, "rw");
            // Any other success code means the range was ignored, so keeping the old bytes would
            // put them in front of a second full copy.
            if (response2.code() != 206) {
                // full body returned, start the temporary file over
                randomAccessFile.setLength(0);
            }
            randomAccessFile.seek(randomAccessFile.length());
            byte[] buf = new byte[2048];
            int len = 0;
            // Progress counts the bytes already on disk, so in the 206 case sum reaches total when
            // the file is complete; after a reset it starts from 0.
            sum = randomAccessFile.length();
            while ((len = is.read(buf)) != -1) {
                randomAccessFile.write(buf, 0, len);
                sum += len;
                if (callback != null) {
                    callback.onProgress(total, sum);
                }
                // The temp file is left in place for the next start, and the thrown exception also
                // reaches onError right after onPause.
                if (bPause) {
                    if (callback != null) {
                        callback.onPause(total, sum);
                    }
                    Log.i("ddd", "Pause-->" + sum + "/" + total);
                    throw new Exception("Pause");
                }
            }
            // Reached only when the stream ends with no pause and no error; the temp file then
            // takes the final name.
            tmpFile.renameTo(file);
            Log.i("ddd", "url-->" + url + "\nresult-->" + file.getAbsolutePath());
            if (callback != null) {
                callback.onSuccess(file.getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("ddd", "url-->" + url + "\nresult-->Exception");
            if (callback != null) {
                callback.onError(e);
            }
        } finally {
            Util.closeQuietly(is);
            Util.closeQuietly(randomAccessFile);
            Util.closeQuietly(response2);
        }
    }

}
