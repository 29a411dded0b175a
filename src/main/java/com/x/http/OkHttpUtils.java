/*
 * Builds OkHttp clients that resolve names through XDns, trace calls through XEventListener, keep
 * no idle connections and bypass proxies, and wraps them in request, call and execute helpers. A
 * request goes through newRequest, then newCall, then execute; request() chains all three on the
 * shared client and turns a non-2xx response into an IOException. The shared client in sClient is
 * created lazily by getClient and can be swapped with setClient. Building a request with log=true
 * tags it with a StringBuilder that the listener fills during the call and getLog reads
 * afterwards.
 */
package com.x.http;

import java.io.IOException;
import java.net.Proxy;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * OkHttp封装工具类
 */
@Deprecated
public class OkHttpUtils {
    /**
     * Shared client behind every overload without a client argument, and behind newCall when it is
     * given null.
     */
    private static OkHttpClient sClient;

    public static OkHttpClient createClient() {
        // Default of 10000 ms, used both as the connect timeout and as the XDns lookup budget.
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
        // 日志监听
        XEventListener eventListener = new XEventListener();
        builder.eventListener(eventListener);
        builder.addInterceptor(eventListener.getInterceptor());
        builder.addNetworkInterceptor(eventListener.getNetworkInterceptor());
        // The timeout goes separately to XDns and to the socket connect; a pool holding zero idle
        // connections with a 1 ns keep-alive keeps connections from being reused by later calls.
        builder.dns(new XDns(timeout))
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .connectionPool(new ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
                .socketFactory(new XSocketFactory())
                .proxy(Proxy.NO_PROXY);
        // Only positive values override; 0, as passed by the shorter overloads, keeps OkHttp's
        // default.
        if (writeTimeout > 0) {
            builder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
        }
        if (readTimeout > 0) {
            builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        }
        return builder;
    }

    // =================================         createCall        ======================================

    @Deprecated
    public static Call createCall(String url) {
        return createCall(getClient(), url, null, false);
    }

    @Deprecated
    public static Call createCall(String url, Map<String, String> headers) {
        return createCall(getClient(), url, headers, false);
    }

    @Deprecated
    public static Call createCall(OkHttpClient client, String url, Map<String, String> headers) {
        return createCall(client, url, headers, false);
    }

    @Deprecated
    public static Call createCall(OkHttpClient client, String url, Map<String, String> headers, boolean log) {
        return newCall(client, newRequest(url, headers, null, log));
    }

    @Deprecated
    public static Call createPostCall(String url, Map<String, String> headers, RequestBody requestBody) {
        return createPostCall(getClient(), url, headers, requestBody);
    }

    @Deprecated
    public static Call createPostCall(OkHttpClient client, String url, Map<String, String> headers, RequestBody requestBody) {
        return newCall(client, newRequest(url, headers, requestBody, false));
    }

    // =================================         newCall        ======================================

    public static Request newRequest(String url) {
        return newRequest(url, null, null, false);
    }

    public static Request newRequest(String url, RequestBody requestBody) {
        return newRequest(url, null, requestBody, false);
    }

    public static Request newRequest(String url, Map<String, String> headers, RequestBody requestBody) {
        return newRequest(url, headers, requestBody, false);
    }

    /**
     * A null body leaves the default GET and a non-null body makes a POST; with log set, an empty
     * StringBuilder is attached under the StringBuilder.class tag for XEventListener to append to.
     */
    public static Request newRequest(String url, Map<String, String> headers, RequestBody requestBody, boolean log) {
        Request.Builder builder = new Request.Builder().url(url);
        // An empty map is treated like null; a non-empty one replaces the builder's headers as a
        // whole.
        if (headers != null && headers.size() > 0) {
            builder.headers(Headers.of(headers));
        }
        if (requestBody != null) {
            builder.post(requestBody);
        }
        if (log) {
            builder.tag(StringBuilder.class, new StringBuilder());
        }
        return builder.build();
    }

    public static Call newCall(Request request) {
        return newCall(getClient(), request);
    }

    /**
     * A null client falls back to the shared client from getClient.
     */
    public static Call newCall(OkHttpClient client, Request request) {
        if (client == null) {
            client = getClient();
        }
        return client.newCall(request);
    }

    // =================================         execute        ======================================

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }

    public static Response execute(Request request) throws IOException {
        return newCall(request).execute();
    }

    public static Response execute(OkHttpClient client, Request request) throws IOException {
        return newCall(client, request).execute();
    }

    /**
     * string() reads and consumes the whole body, so call this once per response; null comes back
     * when there is no body or reading fails, with the error printed.
     */
    public static String getBody(Response response) {
        ResponseBody body = response.body();
        String string = null;
        if (body != null) {
            try {
                string = body.string();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return string;
    }

    public static String getError(Response response) {
        // Gives text such as "404, Not Found, <body>", with null in place of a body that could not
        // be read.
        return response.code() + ", " + response.message() + ", " + getBody(response);
    }

    /**
     * @param call 从其request的tag中取出日志StringBuilder
     * @return 日志StringBuilder，未开启日志时为null
     */
    public static StringBuilder getLog(Call call) {
        // Null unless the request was built with log=true in newRequest.
        return call.request().tag(StringBuilder.class);
    }

    // =================================         client        ======================================

    public static void setClient(OkHttpClient client) {
        sClient = client;
    }

    /**
     * Synchronized so concurrent first callers create a single client.
     */
    public static synchronized OkHttpClient getClient() {
        if (sClient == null) {
            sClient = createClient();
        }
        return sClient;
    }

    /**
     * Acts only when the client's resolver is an XDns, and the mapping lands in the table shared
     * by every XDns, so it reaches all such clients.
     */
    public void addLocalDns(OkHttpClient client, String domain, String ip) {
        Dns dns = client.dns();
        if (dns instanceof XDns) {
            XDns xdns = (XDns) dns;
            xdns.addLocalDns(domain, ip);
        }
    }

    public void addLocalDns(String domain, String ip) {
        addLocalDns(getClient(), domain, ip);
    }

    @Deprecated
    public static String getSync(String url) throws Exception {
        return request(url, null, null);
    }

    @Deprecated
    public static String getSync(String url, Map<String, String> headers) throws Exception {
        return request(url, headers, null);
    }

    @Deprecated
    public static String postSync(String url, RequestBody requestBody) throws Exception {
        return request(url, null, requestBody);
    }

    @Deprecated
    public static String postSync(String url, Map<String, String> headers, RequestBody requestBody) throws Exception {
        return request(url, headers, requestBody);
    }


    public static String request(String url) throws IOException {
        return request(url, null, null);
    }

    public static String request(String url, RequestBody requestBody) throws IOException {
        return request(url, null, requestBody);
    }

    public static String request(String url, Map<String, String> headers, RequestBody requestBody) throws IOException {
        Response response = request0(url, headers, requestBody);
        // isSuccessful covers codes 200 to 299; any other code becomes an IOException whose
        // message, from getError, includes the body.
        if (!response.isSuccessful()) {
            throw new IOException(getError(response));
        }
        return getBody(response);
    }

    public static Response request0(String url, Map<String, String> headers, RequestBody requestBody) throws IOException {
        // Uses the shared client without logging and returns the response unchecked for the caller
        // to inspect.
        return execute(newRequest(url, headers, requestBody));
    }

}
