/*
 * Wraps each okhttp call: it builds one log entry from the request before sending it, times the
 * exchange, then builds a second entry from the response. Bodies are read without being used up,
 * so the rest of the chain still sees them.
 */
package com.x.http;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * Hands each call's request (method, url, headers, text body) and response (code, time, text body) to a
 * Logger, and a failed call's error to Logger.error.
 */
public class XLogInterceptor implements Interceptor {
    /** Longest body text that is logged. */
    private static final long MAX_BODY = 64 * 1024;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Logger logger;

    public XLogInterceptor(Logger logger) {
        this.logger = logger;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        StringBuilder log = new StringBuilder("--> ").append(request.method()).append(' ').append(request.url());
        log.append('\n').append(request.headers());
        RequestBody body = request.body();
        // Multipart bodies and non-text types are left out; a text body is written into a separate
        // buffer just for the log.
        if (body != null && !(body instanceof MultipartBody) && isText(body.contentType())) {
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            // Reads at most MAX_BODY bytes, so a 100 KiB JSON body logs only its first 64 KiB.
            log.append(buffer.readString(Math.min(buffer.size(), MAX_BODY), UTF8));
        }
        logger.log(log.toString());

        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            // A failed exchange goes to error and is rethrown, so callers still get the
            // IOException.
            logger.error("<-- HTTP FAILED: " + request.url() + " " + e);
            throw e;
        }
        // Nanoseconds to whole milliseconds, e.g. 2,750,000 ns gives 2 ms.
        long ms = (System.nanoTime() - start) / 1000000;
        log = new StringBuilder("<-- ").append(response.code()).append(' ').append(response.message())
                .append(' ').append(request.url()).append(" (").append(ms).append("ms)");
        if (response.body() != null && isText(response.body().contentType())) {
            // peekBody copies up to MAX_BODY bytes and leaves the real body unread for the caller.
            log.append('\n').append(response.peekBody(MAX_BODY).string());
        }
        logger.log(log.toString());
        return response;
    }

    private static boolean isText(MediaType type) {
        if (type == null) {
            return false;
        }
        String subtype = type.subtype().toLowerCase();
        // Any text type counts, as do subtypes naming json, xml or form encoding: application/json
        // passes, while image/png and a missing type do not.
        return "text".equals(type.type()) || subtype.contains("json") || subtype.contains("xml")
                || subtype.contains("x-www-form-urlencoded");
    }

    public interface Logger {
        void log(String message);

        void error(String message);
    }
}
