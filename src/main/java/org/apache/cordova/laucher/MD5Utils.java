/*
 * Both public methods feed bytes into a fresh MessageDigest and pass the 16-byte result to hex.
 * The file variant reads in 8192-byte chunks and closes the stream in finally even when a read
 * throws, then prints the stack trace and gives up on any failure, while the string variant turns
 * any failure into an IllegalStateException.
 */
package org.apache.cordova.laucher;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 in lower-case hex, of a file's bytes or of a string's UTF-8 bytes; null if the file can't be read.
 */
public class MD5Utils {

    public static String getMD5(File file) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    md5.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return hex(md5.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getMD5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xff makes the byte unsigned, so -1 prints as ff rather than a
            // sign-extended value, and %02x pads 10 to 0a.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
