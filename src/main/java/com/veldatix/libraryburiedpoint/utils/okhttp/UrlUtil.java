package com.veldatix.libraryburiedpoint.utils.okhttp;

import android.webkit.URLUtil;

public class UrlUtil {

    /**
     * The file name a download is saved under, from the URL, its Content-Disposition header and
     * its MIME type.
     */
    public static String guessFileName(String url, String contentDisposition, String mimeType) {
        // A file name given in contentDisposition takes precedence over the last path segment of
        // the URL.
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }
}
