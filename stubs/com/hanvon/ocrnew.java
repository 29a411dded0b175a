package com.hanvon;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Hanvon OCR engine (a native library no registry serves), with the members the app calls.
 * The recognition is done by Debian's tesseract-ocr (the `tesseract` program, languages chi_sim and eng);
 * the text comes back as the engine's does, UCS-2 bytes (UTF-16 with its byte-order mark) and their count.
 */
public class ocrnew {
	/** The engine's data: here the tesseract languages to read with. */
	public static Object dealOcrData(Context context) {
		return "chi_sim+eng";
	}

	/** Reads the text of the picture at path into out; len[0] = bytes written. Answers 0, or -1 when it can't read. */
	public static int rcgTextBlock(Object data, String path, int flag, byte[] out, int[] len, int left, int top,
			int right, int bottom, int mode) {
		len[0] = 0;
		String text = recognize(String.valueOf(data), path);
		if (text == null) {
			return -1;
		}
		byte[] bytes = text.getBytes(StandardCharsets.UTF_16);
		len[0] = Math.min(bytes.length, out.length) & ~1;
		System.arraycopy(bytes, 0, out, 0, len[0]);
		return 0;
	}

	/** The form some models call, with one more option. */
	public static int rcgTextBlock(Object data, String path, int flag, byte[] out, int[] len, int left, int top,
			int right, int bottom, int mode, int option) {
		return rcgTextBlock(data, path, flag, out, len, left, top, right, bottom, mode);
	}

	/** Tidies recognised text: trims each line and drops the empty ones. */
	public static String processOCRText(String text) {
		StringBuilder tidy = new StringBuilder();
		for (String line : text.split("\r?\n")) {
			if (line.trim().length() > 0) {
				tidy.append(tidy.length() > 0 ? "\n" : "").append(line.trim());
			}
		}
		return tidy.toString();
	}

	/** The text tesseract reads in the picture, or null when the picture or the program is missing. */
	static String recognize(String languages, String path) {
		if (!new File(path).isFile()) {
			return null;
		}
		try {
			Process p = new ProcessBuilder("tesseract", path, "stdout", "-l", languages).redirectErrorStream(false).start();
			p.getOutputStream().close();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			try (InputStream in = p.getInputStream()) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					text.write(buffer, 0, n);
				}
			}
			return p.waitFor() == 0 ? new String(text.toByteArray(), StandardCharsets.UTF_8) : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
