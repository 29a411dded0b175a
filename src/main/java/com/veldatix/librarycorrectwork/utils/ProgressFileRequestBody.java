/*
 * Request body that takes its type, length and content from another RequestBody while counting the
 * bytes written. writeTo runs the wrapped body into a forwarding sink. That sink adds each chunk's
 * size to a running total and calls the listener with the total, the full length, and done as 1
 * once they are equal, otherwise 0.
 */
package com.veldatix.librarycorrectwork.utils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps a request body and reports the bytes written so far while OkHttp sends it.
 */
public class ProgressFileRequestBody extends RequestBody {

    public interface BodyListener {
        void onRequestProgress(long bytesWrite, long contentLength, long done);
    }

    private final RequestBody body;
    private final BodyListener listener;

    public ProgressFileRequestBody(RequestBody body, BodyListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once. If the wrapped body reports -1 for an unknown length, done never becomes 1.
        final long total = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            long written;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                listener.onRequestProgress(written, total, written == total ? 1 : 0);
            }
        });
        body.writeTo(counting);
        // The buffered sink passes its last bytes through the counting sink only on flush, so this
        // gives the final progress call.
        counting.flush();
    }
}
