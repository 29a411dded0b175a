/* Stand-in for the Crosswalk runtime (org.xwalk.core), which no registry serves: only the members that the
 * cordova-plugin-crosswalk-webview engine and the app call, so that the Crosswalk branch compiles. It renders nothing;
 * the app runs on the system WebView engine. */
package org.xwalk.core;

public class XWalkSettings {
    public static final int LOAD_DEFAULT = -1;

    public enum LayoutAlgorithm { NORMAL, SINGLE_COLUMN, NARROW_COLUMNS, TEXT_AUTOSIZING }

    private String userAgent = "";

    /**
     * All setters but the user agent do nothing; Crosswalk applies them.
     */
    public void setJavaScriptEnabled(boolean flag) {
    }

    public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) {
    }

    public void setLayoutAlgorithm(LayoutAlgorithm algorithm) {
    }

    public void setAllowUniversalAccessFromFileURLs(boolean flag) {
    }

    public void setMediaPlaybackRequiresUserGesture(boolean flag) {
    }

    public void setDatabaseEnabled(boolean flag) {
    }

    public void setDomStorageEnabled(boolean flag) {
    }

    public void setCacheMode(int mode) {
    }

    public void setAllowFileAccess(boolean flag) {
    }

    public void setAllowContentAccess(boolean flag) {
    }

    public void setSaveFormData(boolean flag) {
    }

    public void setLoadsImagesAutomatically(boolean flag) {
    }

    public void setBlockNetworkImage(boolean flag) {
    }

    public void setUserAgentString(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgentString() {
        return userAgent;
    }
}
