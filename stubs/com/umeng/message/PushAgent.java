/* Stand-in for Umeng push (com.umeng.message): the served aar (com.umeng.umsdk:push:6.0.1) fails bytecode
 * verification on the JVM under Robolectric, and a push service is not rebuilt. Only the members the app calls; this
 * device never registers with a push server, so it has no registration id and sets no alias. */
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent instance;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void onAppStart() {
    }

    /** Null: not registered with a push server. */
    public String getRegistrationId() {
        return null;
    }

    public void addAlias(String alias, String type, UTrack.ICallBack callBack) {
        callBack.onMessage(false, "not registered");
    }
}
