/*
 * Wraps a file as an OkHttp request body that streams it to the sink in 1 KB chunks and, after
 * each chunk, reports the running byte count to an optional OkHttpProgress; contentLength is the
 * file's length at the moment it is asked.
 */
package com.veldatix.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

/**
 * 将上传文件的请求体进行包装，监听写入操作。
 */
public class FileRequestBody extends RequestBody {
    private MediaType contentType;
    private File file;
    private OkHttpProgress progress;

    public FileRequestBody(MediaType contentType, File file, OkHttpProgress progress) {
        super();
        this.contentType = contentType;
        this.file = file;
        this.progress = progress;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() throws IOException {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        //写入进度
        byte[] buffer = new byte[1024];
        FileInputStream is = null;
        // Total is read once before streaming, so a 2500-byte file typically gives progress calls
        // (2500, 1024), (2500, 2048), (2500, 2500).
        long len = contentLength();
        long sum = 0;
        try {
            is = new FileInputStream(file);
            int count;
            while ((count = is.read(buffer)) > 0) {
                sum += count;
                sink.write(buffer, 0, count);

                if (progress != null) progress.onProgress(len, sum);
            }
        } catch (Exception e) {
            // Read and write failures are printed and rethrown so the request fails instead of
            // going out with a body shorter than contentLength.
            e.printStackTrace();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        } finally {
            try {
                // Close errors are swallowed so they cannot replace the exception being rethrown
                // or fail a body that was fully written.
                if (is != null) is.close();
            } catch (Exception e) {
            }
        }
    }


}
