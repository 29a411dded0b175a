package com.hanvon;

import android.content.Context;

/**
 * Stand-in for Hanvon's online OCR client (a proprietary service no registry serves), with the members the
 * app calls: off by default, as in the app; when switched on it reads the picture with the same local
 * recognition as the ocrnew stand-in (Debian's tesseract-ocr).
 */
public class OcrOnline {
	public static boolean bUseOnlineOcr = false;

	/** The text of the picture at path, tidied; "" when it can't be read. */
	public static String execOcr(Context context, String path) {
		String text = ocrnew.recognize(String.valueOf(ocrnew.dealOcrData(context)), path);
		return text == null ? "" : ocrnew.processOCRText(text);
	}
}
