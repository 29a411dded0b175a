/* Stand-in for the Crosswalk runtime (org.xwalk.core), which no registry serves: only the members that the
 * cordova-plugin-crosswalk-webview engine and the app call, so that the Crosswalk branch compiles. It renders nothing;
 * the app runs on the system WebView engine. */
package org.xwalk.core;

import android.app.Activity;

public class XWalkActivityDelegate {
    /**
     * Crosswalk later runs one command; this never runs either.
     */
    public XWalkActivityDelegate(Activity activity, Runnable cancelCommand, Runnable completeCommand) {
    }

    public void onResume() {
    }

    public boolean isXWalkReady() {
        return false;
    }
}
