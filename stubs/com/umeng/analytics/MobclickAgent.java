/* Stand-in for Umeng analytics (com.umeng.analytics): the served com.umeng.umsdk:analytics:8.0.0 jar, with the
 * common 2.0.0 jar it needs, fails bytecode verification on the JVM under Robolectric, and an analytics service is
 * not rebuilt. Only the members the app calls; it records nothing. */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
