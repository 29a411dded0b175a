/*
 * OkHttp request body that streams a file and reports progress. writeTo reads the file in chunks
 * of up to 2048 bytes through an Okio source into a buffer and writes each chunk to the sink.
 * After each chunk it passes the file length and the running byte count to OkHttpProgress. The
 * declared length is the file's size at the moment it is asked for.
 */
package com.veldatix.libs.http;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class FileRequestBody extends RequestBody {

    private MediaType contentType;
    private File file;
    private OkHttpProgress progress;

    public FileRequestBody(MediaType contentType, File file, OkHttpProgress progress) {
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
        Source source = null;
        try {
            source = Okio.source(file);
            Buffer buf = new Buffer();

            long total = contentLength();
            long read, sum = 0;

            // read moves up to 2048 bytes into buf, and sink.write takes exactly that many, so buf
            // is empty between rounds.
            while ((read = source.read(buf, 2048)) != -1) {
                sink.write(buf, read);

                sum += read;

                if (progress != null) {
                    progress.onProgress(total, sum);
                }
            }
        } finally {
            // The source is closed even if a write to the sink fails; the sink itself is left to
            // OkHttp.
            Util.closeQuietly(source);
        }

    }

}
