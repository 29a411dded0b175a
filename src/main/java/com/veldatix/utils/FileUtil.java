package com.veldatix.utils;

import android.content.Context;

/** Files of the clip screen. */
public class FileUtil {
	/** The app's folder for passing files between screens (the external cache, else the internal one), made when missing. */
	public static String getTempDirectoryPath(Context context) {
		// Delegates, so the clip screen and the image component use one and the same temp folder.
		return com.veldatix.common_component_compileimage.utils.FileUtil.getTempDirectoryPath(context);
	}
}
