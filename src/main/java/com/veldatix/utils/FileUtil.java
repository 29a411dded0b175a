package com.veldatix.utils;

import android.content.Context;

import java.io.File;

/** Files of the clip screen. */
public class FileUtil {
	/** The app's folder for passing files between screens (the external cache, else the internal one), made when missing. */
	public static String getTempDirectoryPath(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
