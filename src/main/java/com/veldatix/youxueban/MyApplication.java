/*
 * Keeps the one Application object in a static field, records each activity from its creation to
 * its destruction so exitApp can finish them all, and holds the signed-in user id and the token
 * pair in AppData. The share library is set up in onCreate, before any activity is created.
 */
package com.veldatix.youxueban;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.veldatix.common_library_share.ShareUtil;
import com.veldatix.common_library_share.utils.UmengRegisterOption;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用：登录用户、登录令牌，退出时关闭所有界面
 */
public class MyApplication extends Application {
    /**
     * Set in onCreate, so getInstance returns null before the Application has been created.
     */
    private static MyApplication instance;

    public final AppData appData = new AppData();
    private String userid;
    /**
     * Activities in creation order, added and removed only by the lifecycle callbacks below and
     * read by exitApp.
     */
    private final List<Activity> activities = new ArrayList<>();

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ShareUtil.init(this, new UmengRegisterOption());
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    /** 关闭所有界面 */
    public void exitApp() {
        // Loops over a copy, so removals made by onActivityDestroyed can't break the iteration;
        // finish only asks each activity to close, and each one leaves the list when it is
        // destroyed.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }

    /** 登录令牌 */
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
