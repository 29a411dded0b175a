/* Stand-in for the Crosswalk runtime (org.xwalk.core), which no registry serves: only the members that the
 * cordova-plugin-crosswalk-webview engine and the app call, so that the Crosswalk branch compiles. It renders nothing;
 * the app runs on the system WebView engine. */
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
