// Stand-in for OkGo (com.lzy.okgo, not served by a registry): a GET request.
package com.lzy.okgo.request;

public class GetRequest<T> extends Request<T, GetRequest<T>> {
    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request build() {
        return builder.url(url).get().build();
    }
}
