/*
 * Builds OkHttp clients with the same XDns resolution, unpooled connections and socket factory as
 * OkHttpUtils, but without its logging listener or proxy override, and runs one request
 * synchronously to a body string.
 */
package com.x.http;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class XHttpUtils {

    public static OkHttpClient createClient() {
        return createClient(10000);
    }

    public static OkHttpClient createClient(long timeout) {
        return createClient(timeout, 0, 0);
    }

    public static OkHttpClient createClient(long timeout, long writeTimeout, long readTimeout) {
        return newClientBuilder(timeout, writeTimeout, readTimeout).build();
    }

    public static OkHttpClient.Builder newClientBuilder(long timeout, long writeTimeout, long readTimeout) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // No proxy is set here, so OkHttp's default proxy selection applies, unlike in
        // OkHttpUtils.
        builder.dns(new XDns(timeout))
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .connectionPool(new ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
                .socketFactory(new XSocketFactory());
        if (writeTimeout > 0) {
            builder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
        }
        if (readTimeout > 0) {
            builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        }
        return builder;
    }

    public static String request(Request request, OkHttpClient client) throws Exception {
        Response response = client.newCall(request).execute();
        // Any code outside 200 to 299 closes the response and throws with that code; a successful
        // response returns its whole body as a string, which consumes it.
        if (!response.isSuccessful()) {
            response.close();
            throw new Exception("Response code is " + response.code());
        }
        ResponseBody body = response.body();
        if (body == null) {
            throw new Exception("Response body is null");
        }
        return body.string();
    }
}
