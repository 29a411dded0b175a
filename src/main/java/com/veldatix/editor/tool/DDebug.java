package com.veldatix.editor.tool;

/** The app's debug log (see com.veldatix.libs.http.Debug) under the editor's name. */
public class DDebug extends com.veldatix.libs.http.Debug {
}
