/*
 * Computes the MD5 of a file's bytes as lower-case hex, reading 8 KB at a time while
 * try-with-resources closes the stream. Any failure is printed and returns null.
 */
package com.veldatix.commonlibrary.base.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Utils {

    /** Lower-case hex MD5 of the file's bytes; null when it can't be read. */
    public static String getMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                // Formatting the Byte directly still gives two digits for negative values, because
                // %x treats a byte as unsigned; for example, (byte) -1 prints "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
