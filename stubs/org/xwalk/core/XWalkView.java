/* Stand-in for the Crosswalk runtime (org.xwalk.core), which no registry serves: only the members that the
 * cordova-plugin-crosswalk-webview engine and the app call, so that the Crosswalk branch compiles. It renders nothing;
 * the app runs on the system WebView engine. */
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {
    private final XWalkSettings settings = new XWalkSettings();
    private final XWalkNavigationHistory history = new XWalkNavigationHistory();
    private String url;
    private String userAgent = "";

    public XWalkView(Context context) {
        super(context);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResourceClient(XWalkResourceClient client) {
    }

    public void setUIClient(XWalkUIClient client) {
    }

    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
    }

    public void pauseTimers() {
    }

    public void resumeTimers() {
    }

    /**
     * Only records the URL for getUrl; Crosswalk loads the page. load does the same and ignores
     * content.
     */
    public void loadUrl(String url) {
        this.url = url;
    }

    public void load(String url, String content) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void addJavascriptInterface(Object object, String name) {
    }

    public XWalkSettings getSettings() {
        return settings;
    }

    public boolean onNewIntent(Intent intent) {
        return false;
    }

    public void captureBitmapAsync(XWalkGetBitmapCallback callback) {
    }

    public void setInitialScale(int scaleInPercent) {
    }

    public void setNetworkAvailable(boolean available) {
    }

    public void setZOrderOnTop(boolean onTop) {
    }

    public void setUserAgentString(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgentString() {
        return userAgent;
    }

    public ExtensionManager getExtensionManager() {
        return new ExtensionManager();
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return history;
    }

    public void onDestroy() {
    }

    public void stopLoading() {
    }

    public void clearCache(boolean includeDiskFiles) {
    }

    /**
     * Runs no script and never calls back, unlike Crosswalk, which passes the result to the
     * callback.
     */
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
    }

    public static class ExtensionManager {
        public void loadExtension(String path) {
        }
    }
}
