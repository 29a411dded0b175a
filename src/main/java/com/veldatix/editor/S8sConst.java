package com.veldatix.editor;

import android.content.Context;

import com.veldatix.editor.tool.UtilTool;

/**
 * Where the preset files that ship with a micro-lesson live on the device.
 */
public class S8sConst {
	/** Maps a url naming a preset file ("…preset/a/b.jpg") to its local copy under the main folder. */
	public static String getPresetPath(Context context, String url) {
		// Everything after the first PRESET_DIR is kept. A url without PRESET_DIR is appended
		// whole.
		int start = url.indexOf(UtilTool.PRESET_DIR);
		String name = start >= 0 ? url.substring(start + UtilTool.PRESET_DIR.length()) : url;
		return "file://" + UtilTool.getMainDir(context) + UtilTool.PRESET_DIR + name;
	}
}
