package com.veldatix.editor.tool;

import com.veldatix.librarycorrectwork.utils.MD5Util;

/** The editor's name for MD5Util.getStringMD5 (librarycorrectwork). */
public class MD5 {
	/**
	 * Callers get exactly what MD5Util.getStringMD5 answers for the text.
	 */
	public static String getMD5String(String text) {
		return MD5Util.getStringMD5(text);
	}
}
