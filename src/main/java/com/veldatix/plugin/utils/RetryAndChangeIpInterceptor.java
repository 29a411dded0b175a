/*
 * Attaches the stored token as the Authorization header of each request that passes through, then
 * inspects the JSON body of the response. When its errcode falls in 4001..4999, it calls the
 * refresh endpoint with the stored refresh token. It then saves the new token pair and replays the
 * request once with the new header. Tokens are shared through the application's appData: they are
 * read at the start of each call and written after a successful refresh.
 */
package com.veldatix.plugin.utils;

import android.text.TextUtils;

import com.veldatix.commonlibrary.base.utils.LogUtils;
import com.veldatix.youxueban.MyApplication;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

public class RetryAndChangeIpInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Headers headers = originalRequest.headers();
        // The token is read fresh on every call, so a value saved by an earlier refresh is used
        // without rebuilding the client. An empty token leaves the request untouched.
        String jwt = MyApplication.getInstance().appData.getToken();
        if (!TextUtils.isEmpty(jwt)) {
            // Both branches end with the stored token as the only Authorization value, because
            // header() replaces rather than appends, so a value set by the caller is overwritten.
            if (TextUtils.isEmpty(headers.get("Authorization"))) {
                originalRequest = originalRequest.newBuilder()
                        .header("Authorization", jwt)
                        .build();
            } else {
                if (!TextUtils.isEmpty(jwt)) {
                    originalRequest = originalRequest.newBuilder()
                            .header("Authorization", jwt)
                            .build();
                    LogUtils.i("jwt: <hidden>");
                }
            }
        }
        return processResponse(chain, originalRequest);
    }

    private Response processResponse(Chain chain, Request originalRequest) throws IOException {
        Response response = chain.proceed(originalRequest);
        ResponseBody responseBody = response.body();
        BufferedSource source = responseBody.source();
        source.request(Long.MAX_VALUE); // Buffer the entire body.
        Buffer buffer = source.buffer();
        Charset charset = Charset.forName("UTF-8");
        MediaType contentType = responseBody.contentType();
        if (null != contentType) {
            // charset(default) falls back to UTF-8 when the Content-Type has no charset parameter.
            charset = contentType.charset(Charset.forName("UTF-8"));
        }
        // Reading from a clone leaves the buffered bytes in place, so a Response returned below
        // still has its whole body for the caller to read.
        String responseBodyCopy = buffer.clone().readString(charset);
        JSONObject json = null;
        try {
            json = new JSONObject(responseBodyCopy);
            // A missing or non-numeric errcode yields -1, which falls outside the refresh range.
            int errcode = json.optInt("errcode", -1);
            // Both bounds are exclusive: 4001 and 4999 trigger a refresh, while 4000 and 5000 do
            // not.
            if (errcode > 4000 && errcode < 5000) {
                String jwtRefresh = OuterServerConfig.getInstance().jwtRefresh();
                HttpUrl.Builder builder = HttpUrl.parse(jwtRefresh).newBuilder();
                // The refresh token travels as the jwtRefresh query parameter of a plain GET, and
                // the original request's headers are not copied onto it.
                HttpUrl url = builder.addQueryParameter("jwtRefresh", MyApplication.getInstance().appData.getRefreshToken()).build();
                Request request = new Request.Builder().url(url).get().build();
                Response secondResponse = chain.proceed(request);
                response = secondResponse;
                BufferedSource secondSource = secondResponse.body().source();
                secondSource.request(Long.MAX_VALUE);
                Buffer secondBuffer = secondSource.buffer();
                Charset secondCharset = Charset.forName("UTF-8");
                MediaType secondContentType = secondResponse.body().contentType();
                if (null != secondContentType) {
                    secondCharset = secondContentType.charset(Charset.forName("UTF-8"));
                }
                String secondBodyCopy = secondBuffer.clone().readString(secondCharset);
                JSONObject secondJson = new JSONObject(secondBodyCopy);
                // The tokens start empty, so the check before the replay fails unless both values
                // are found under data below.
                JwtRefreshResult jwtRefreshResult = new JwtRefreshResult(secondJson.optInt("errcode", -1), "", "");
                if (jwtRefreshResult.code == 0) {
                    JSONObject dj = secondJson.optJSONObject("data");
                    if (null != dj) {
                        String jwt = dj.optString("jwt");
                        String jwtRef = dj.optString("jwtRefresh");
                        // Both tokens must be non-empty; if either is missing, neither is kept.
                        if (!TextUtils.isEmpty(jwt) && !TextUtils.isEmpty(jwtRef)) {
                            jwtRefreshResult.jwt = jwt;
                            jwtRefreshResult.jwtRefresh = jwtRef;
                        }
                    }
                }
                // The new tokens are saved before the replay, so later requests use them too. The
                // replay is sent once, so another 4001..4999 errcode is returned as received.
                if (jwtRefreshResult.code == 0 && !TextUtils.isEmpty(jwtRefreshResult.jwt) && !TextUtils.isEmpty(jwtRefreshResult.jwtRefresh)) {
                    MyApplication.getInstance().appData.setToken(jwtRefreshResult.jwt);
                    MyApplication.getInstance().appData.setRefreshToken(jwtRefreshResult.jwtRefresh);
                    Request refreshRequest = originalRequest.newBuilder()
                            .header("Authorization", jwtRefreshResult.jwt)
                            .build();
                    return chain.proceed(refreshRequest);
                }
            }
        } catch (JSONException e) {
            // A body that is not JSON is only logged; when that happens on the first response,
            // that response is returned unchanged.
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Holds the refresh outcome: code is the refresh endpoint's errcode, where only 0 counts as
     * success, and the two token fields are filled only when the data object carries both.
     */
    public static class JwtRefreshResult {
        int code = -1;
        String jwt;
        String jwtRefresh;

        public JwtRefreshResult(int code, String jwt, String jwtRefresh) {
            this.code = code;
            this.jwt = jwt;
            this.jwtRefresh = jwtRefresh;
        }
    }
}
