/* Stand-in for Umeng push (com.umeng.message): the served aar (com.umeng.umsdk:push:6.0.1) fails bytecode
 * verification on the JVM under Robolectric, and a push service is not rebuilt. Only the members the app calls; this
 * device never registers with a push server, so it has no registration id and sets no alias. */
package com.umeng.message;

public class UTrack {
    public interface ICallBack {
        void onMessage(boolean isSuccess, String message);
    }
}
