// Stand-in for OkGo (com.lzy.okgo, not served by a registry): a POST request with a form, a multipart body
// (fields and files) or a given body.
package com.lzy.okgo.request;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Builds a POST body from an explicit body, multipart form fields and files, or a URL-encoded
 * form, in that order of preference.
 */
public class PostRequest<T> extends Request<T, PostRequest<T>> {
    private final Map<String, List<String>> params = new LinkedHashMap<>();
    private final Map<String, List<File>> files = new LinkedHashMap<>();
    private boolean multipart;
    private RequestBody body;

    public PostRequest(String url) {
        super(url);
    }

    /** isReplace (default true) replaces an earlier value of the same name, else adds one more; null is left out. */
    public PostRequest<T> params(String key, String value, boolean... isReplace) {
        if (value == null) return this;
        if (!params.containsKey(key) || isReplace.length == 0 || isReplace[0]) {
            params.put(key, new ArrayList<String>());
        }
        params.get(key).add(value);
        return this;
    }

    public PostRequest<T> params(String key, long value, boolean... isReplace) {
        return params(key, String.valueOf(value), isReplace);
    }

    public PostRequest<T> addFileParams(String key, List<File> fileList) {
        if (!files.containsKey(key)) files.put(key, new ArrayList<File>());
        files.get(key).addAll(fileList);
        return this;
    }

    public PostRequest<T> isMultipart(boolean multipart) {
        this.multipart = multipart;
        return this;
    }

    public PostRequest<T> upRequestBody(RequestBody body) {
        this.body = body;
        return this;
    }

    @Override
    protected okhttp3.Request build() {
        RequestBody requestBody = body;
        if (requestBody == null && (multipart || !files.isEmpty())) {
            MultipartBody.Builder parts = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, List<String>> e : params.entrySet()) {
                for (String v : e.getValue()) parts.addFormDataPart(e.getKey(), v);
            }
            for (Map.Entry<String, List<File>> e : files.entrySet()) {
                for (File f : e.getValue()) {
                    // Every file part is sent as application/octet-stream, whereas the library
                    // guesses each file's type from its name.
                    parts.addFormDataPart(e.getKey(), f.getName(),
                            RequestBody.create(MediaType.parse("application/octet-stream"), f));
                }
            }
            requestBody = parts.build();
        } else if (requestBody == null) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, List<String>> e : params.entrySet()) {
                for (String v : e.getValue()) form.add(e.getKey(), v);
            }
            requestBody = form.build();
        }
        return builder.url(url).post(requestBody).build();
    }
}
