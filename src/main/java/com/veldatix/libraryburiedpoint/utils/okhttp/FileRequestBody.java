/*
 * Request body that streams a file to OkHttp and, when a listener is given, reports progress after
 * every chunk written to the sink. The length is the file's current size, and each writeTo call
 * opens and reads the file afresh.
 */
package com.veldatix.libraryburiedpoint.utils.okhttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class FileRequestBody extends RequestBody {
    private MediaType contentType;
    private File file;
    private OkHttpProgress progress;

    public FileRequestBody(MediaType mediaType, File file, OkHttpProgress progress) {
        this.contentType = mediaType;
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
        byte[] buffer = new byte[1024];
        int len;
        // Total is taken from the file length, so progress finishes with sum equal to total only
        // if the file does not change while it is being sent.
        long total = contentLength();
        long sum = 0;
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            while ((len = is.read(buffer)) > 0) {
                sink.write(buffer, 0, len);
                sum += len;
                if (progress != null) {
                    progress.onProgress(total, sum);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // writeTo may only throw IOException, so any other exception is wrapped in one.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
    }

}
