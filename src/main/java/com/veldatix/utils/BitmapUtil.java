package com.veldatix.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/** Pictures of the clip screen. */
public class BitmapUtil {
	/** Writes the bitmap to path as a JPEG; false when it can't be written. */
	public static boolean bitmapToFile(Bitmap bitmap, String path) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			// Quality 95 of 100. This also returns false when compress itself fails, and
			// try-with-resources closes the stream either way.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
