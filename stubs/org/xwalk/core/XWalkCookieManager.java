/* Stand-in for the Crosswalk runtime (org.xwalk.core), which no registry serves: only the members that the
 * cordova-plugin-crosswalk-webview engine and the app call, so that the Crosswalk branch compiles. It renders nothing;
 * the app runs on the system WebView engine. */
package org.xwalk.core;

public class XWalkCookieManager {
    public void setAcceptCookie(boolean accept) {
    }

    public void setCookie(String url, String value) {
    }

    /**
     * Always null; Crosswalk returns stored cookies.
     */
    public String getCookie(String url) {
        return null;
    }

    public void removeAllCookie() {
    }

    public void flushCookieStore() {
    }
}
