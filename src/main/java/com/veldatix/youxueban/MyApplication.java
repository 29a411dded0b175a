package com.veldatix.youxueban;

import android.app.Application;

/**
 * The app's Application: holds the sign-in tokens (appData) that requests carry.
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    public final AppData appData = new AppData();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    /** The JWT and its refresh token, as the page hands them in (TeacherUtil.insertJwt). */
    public static class AppData {
        private String token;
        private String refreshToken;

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public void setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
        }
    }
}
