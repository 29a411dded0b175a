package com.veldatix.libraryburiedpoint.utils.okhttp;

import okhttp3.Call;

/**
 * Only onResponse is required; failures are ignored unless onFailure is overridden. The call the
 * request runs on is handed in first, so a caller can cancel it.
 */
public abstract class OkHttpCallBack {
    private Call call;

    public void setCall(Call call) {
        this.call = call;
    }

    /**
     * This is null until setCall has run, so check it before cancelling.
     */
    public Call getCall() {
        return call;
    }

    /**
     * The default does nothing, so a failed request calls no callback at all unless this is
     * overridden.
     */
    public void onFailure(Exception e) {
    }

    public abstract void onResponse(String result);
}
