// Stand-in for OkGo (com.lzy.okgo, not served by a registry): what GET and POST requests share; real HTTP
// through okhttp.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;

/**
 * Holds the URL and an okhttp builder, with no cache modes, retries or common parameters, and runs
 * requests on a single shared okhttp client.
 */
public abstract class Request<T, R extends Request<T, R>> {
    protected final String url;
    protected final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

    Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        builder.tag(tag);
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R headers(String name, String value) {
        builder.header(name, value);
        return (R) this;
    }

    protected abstract okhttp3.Request build();

    /** Blocking call; the caller reads and closes the response. */
    public okhttp3.Response execute() throws IOException {
        return OkGo.getOkHttpClient().newCall(build()).execute();
    }

    /** Asynchronous call; the answer reaches the callback on the main thread. */
    public void execute(final StringCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        OkGo.getOkHttpClient().newCall(build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(new Response<String>(null, e));
                    }
                });
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                String body = null;
                Throwable error = null;
                try {
                    body = response.body().string();
                    if (!response.isSuccessful()) error = new IOException("HTTP " + response.code());
                } catch (IOException e) {
                    error = e;
                } finally {
                    response.close();
                }
                final Response<String> answer = new Response<>(body, error);
                final boolean ok = error == null;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) callback.onSuccess(answer);
                        else callback.onError(answer);
                    }
                });
            }
        });
    }
}
