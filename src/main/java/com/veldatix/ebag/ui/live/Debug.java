package com.veldatix.ebag.ui.live;

/** The app's debug log (see com.veldatix.libs.http.Debug) under this package's name. */
public class Debug extends com.veldatix.libs.http.Debug {
}
