/*
 * Receives async request results as text; handling failures is optional.
 */
package com.veldatix.libs.http;

public abstract class OkHttpCallBack {
    public void onFailure(Exception e) {
    }

    public abstract void onResponse(String result);
}
