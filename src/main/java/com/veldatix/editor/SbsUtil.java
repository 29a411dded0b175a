package com.veldatix.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.veldatix.editor.tool.MD5;
import com.veldatix.editor.tool.UtilTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the files of a micro-lesson into the cache folder and loads pictures.
 */
public class SbsUtil {
	/** Downloads url into the cache folder; answers the local path, or null when it fails. */
	public static String getFileFormNet(Context context, String url, String suffix) {
		// Naming by the url's MD5 makes one url always map to the same file, so a new download
		// overwrites it.
		File file = new File(UtilTool.getCacheDir(context) + MD5.getMD5String(url) + suffix);
		// Data goes to the .part file and is renamed at the end, so the final name never holds a
		// half download.
		File part = new File(file.getPath() + ".part");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// Any status other than 200 answers null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			conn.disconnect();
			// A failed rename also answers null.
			return part.renameTo(file) ? file.getPath() : null;
		} catch (Exception e) {
			e.printStackTrace();
			part.delete();
			return null;
		}
	}

	/** Decodes a picture file (a plain or "file://" path); null when it can't be read. */
	public static Bitmap getLoacalBitmap(String path) {
		if (path.startsWith("file://")) {
			path = path.substring(7);
		}
		try {
			InputStream in = new FileInputStream(path);
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			return bmp;
		} catch (Exception e) {
			return null;
		}
	}
}
