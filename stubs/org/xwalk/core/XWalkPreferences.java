/* Stand-in for the Crosswalk runtime (org.xwalk.core), which no registry serves: only the members that the
 * cordova-plugin-crosswalk-webview engine and the app call, so that the Crosswalk branch compiles. It renders nothing;
 * the app runs on the system WebView engine. */
package org.xwalk.core;

public class XWalkPreferences {
    public static final String ANIMATABLE_XWALK_VIEW = "animatable-xwalk-view";
    public static final String REMOTE_DEBUGGING = "remote-debugging";
    public static final String JAVASCRIPT_CAN_OPEN_WINDOW = "javascript-can-open-window";
    public static final String ALLOW_UNIVERSAL_ACCESS_FROM_FILE = "allow-universal-access-from-file";

    /**
     * Ignored; Crosswalk applies it to views.
     */
    public static void setValue(String key, boolean enabled) {
    }
}
