/* Stand-in for the Crosswalk runtime (org.xwalk.core), which no registry serves: only the members that the
 * cordova-plugin-crosswalk-webview engine and the app call, so that the Crosswalk branch compiles. It renders nothing;
 * the app runs on the system WebView engine. */
package org.xwalk.core;

public class XWalkJavascriptResult {
    public void confirm() {
    }

    public void cancel() {
    }

    public void confirmWithResult(String result) {
    }
}
