/*
 * Copies the "token" and "login_from" strings out of the bundle once, at construction. Either is
 * null when its key is absent, and a null bundle throws.
 */
package com.veldatix.ebagteacher;

import android.os.Bundle;

/**
 * 第三方登录传入的数据（Intent 的 "third_login" Bundle）
 */
public class ThirdLogin {
    private final String token;
    private final String loginFrom;

    public ThirdLogin(Bundle bundle) {
        token = bundle.getString("token");
        loginFrom = bundle.getString("login_from");
    }

    public String getToken() {
        return token;
    }

    public String getLoginFrom() {
        return loginFrom;
    }
}
