/*
 * Collects a text trace of one OkHttp call into the StringBuilder that OkHttpUtils.newRequest
 * attaches when logging is on, and does nothing for calls without it. Event callbacks record the
 * request line, DNS lookup, connection and failures. The application interceptor records the final
 * response and total time, while the network interceptor records each network exchange and its
 * time. Entries are appended as "\nLabel : value" lines in the order OkHttp fires the events and
 * interceptors.
 */
package com.x.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

@Deprecated
class XEventListener extends EventListener {
    private Interceptor interceptor;
    private Interceptor networkInterceptor;

    public XEventListener() {
        // Registered with addInterceptor, so it runs once per call and its Spend covers
        // connecting, redirects and retries.
        interceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                long beginTime = System.nanoTime();
                Response response = chain.proceed(request);
                double l = System.nanoTime() - beginTime;
                // Nanoseconds divided by 1e6 give milliseconds to one decimal: 12,345,678 ns
                // prints as 12.3, or 12,3 in locales with a decimal comma.
                String spendMs = String.format(Locale.getDefault(), "%.1f", l / 1e6);
                // Appended only after proceed returns; if proceed throws, this interceptor adds
                // nothing and callFailed records the error.
                StringBuilder stringBuilder = OkHttpUtils.getLog(chain.call());
                if (stringBuilder != null) {
                    stringBuilder.append("\nResponse : ")
                            .append(response.code()).append(", ").append(response.message())
                            .append("\nSpend : ").append(spendMs);
                }
                return response;
            }
        };
        // Registered with addNetworkInterceptor, so it runs for each network exchange, and a
        // redirected call logs several Net-Request and Net-Response pairs, each with its own URL.
        networkInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                StringBuilder stringBuilder = OkHttpUtils.getLog(chain.call());
                if (stringBuilder != null) {
                    // Logged before proceeding so the URL appears even if the exchange throws.
                    stringBuilder.append("\nNet-Request : ").append(request.url().toString());
                }
                long beginTime = System.nanoTime();
                Response response = chain.proceed(request);
                double l = System.nanoTime() - beginTime;
                String spendMs = String.format(Locale.getDefault(), "%.1f", l / 1e6);
                if (stringBuilder != null) {
                    stringBuilder.append("\nNet-Response : ")
                            .append(response.code()).append(", ").append(response.message())
                            .append("\nNet-Spend : ").append(spendMs);
                }
                chain.connection();
                return response;
            }
        };
    }

    @Override
    public void callStart(Call call) {
        StringBuilder stringBuilder = OkHttpUtils.getLog(call);
        if (stringBuilder != null) {
            Request request = call.request();
            stringBuilder.append("\nRequest : ")
                    .append(request.method()).append(", ").append(request.url());
        }
    }

    /**
     * callEnd and the other empty callbacks below add nothing to the trace.
     */
    @Override
    public void callEnd(Call call) {
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        StringBuilder stringBuilder = OkHttpUtils.getLog(call);
        if (stringBuilder != null) {
            stringBuilder.append("\nRequest-Error : ").append(ioe.toString());
        }
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        StringBuilder stringBuilder = OkHttpUtils.getLog(call);
        if (stringBuilder != null) {
            stringBuilder.append("\nDns-Domain : ").append(domainName);
        }
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        StringBuilder stringBuilder = OkHttpUtils.getLog(call);
        // Only the first resolved address is logged, and an empty list adds nothing.
        if (stringBuilder != null && inetAddressList.size() > 0) {
            InetAddress inetAddress = inetAddressList.get(0);
            stringBuilder.append("\nDns-IP : ").append(inetAddress.getHostAddress());
        }
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
    }

    @Override
    public void secureConnectStart(Call call) {
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy,
                           Protocol protocol) {
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy,
                              Protocol protocol, IOException ioe) {
        // Fired once for each failed route; the call may still succeed on another route, so this
        // line alone does not mean the call failed.
        StringBuilder stringBuilder = OkHttpUtils.getLog(call);
        if (stringBuilder != null) {
            stringBuilder.append("\nConnect-Error : ").append(ioe.toString());
        }
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        StringBuilder stringBuilder = OkHttpUtils.getLog(call);
        if (stringBuilder != null) {
            Route route = connection.route();
            // Logs the remote host name and address, the connection's protocol and the route's
            // proxy, which is the direct NO_PROXY for clients from OkHttpUtils.
            stringBuilder.append("\nConnection : ")
                    .append(route.socketAddress().getAddress().getHostName())
                    .append(", ").append(route.socketAddress().getAddress().getHostAddress())
                    .append(", ").append(connection.protocol())
                    .append(", ").append(route.proxy());
        }
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
    }

    @Override
    public void requestHeadersStart(Call call) {
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
    }

    @Override
    public void requestBodyStart(Call call) {
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
    }

    @Override
    public void responseHeadersStart(Call call) {
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
    }

    @Override
    public void responseBodyStart(Call call) {
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
    }

    /**
     * Exposed separately because OkHttpUtils registers one as an application interceptor and the
     * other as a network interceptor.
     */
    public Interceptor getInterceptor() {
        return interceptor;
    }

    public Interceptor getNetworkInterceptor() {
        return networkInterceptor;
    }
}
