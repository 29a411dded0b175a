/* Stand-in for the Crosswalk runtime (org.xwalk.core), which no registry serves: only the members that the
 * cordova-plugin-crosswalk-webview engine and the app call, so that the Crosswalk branch compiles. It renders nothing;
 * the app runs on the system WebView engine. */
package org.xwalk.core;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public class ClientCertRequest {
    public void cancel() {
    }

    public String getHost() {
        return null;
    }

    public String[] getKeyTypes() {
        return null;
    }

    /**
     * Always -1; Crosswalk returns the request's port.
     */
    public int getPort() {
        return -1;
    }

    public Principal[] getPrincipals() {
        return null;
    }

    public void ignore() {
    }

    public void proceed(PrivateKey privateKey, List<X509Certificate> chain) {
    }
}
