/*
 * Computes MD5 digests of a UTF-8 string, a byte array or a file's contents and returns them as
 * text produced by HexDump.toHex.
 */
package com.veldatix.movepen.utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class MD5Util {
	
	/**
	 * 获取字符串的MD5码  
	 * @param input 字符串
	 * @return 字符串的MD5码
	 */
	public static String getStringMD5(String input) {
		String res = null;
		// Null, empty or whitespace-only input returns null without hashing; any other input is
		// hashed untrimmed, so "a" and " a" give different digests.
		if (input != null && (!input.trim().equals("")) && input.trim().length() >= 1) {
			try {
				res = getMD5(input.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		return res;
	}
	
	public static String getMD5(byte[] source) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] temp = md5.digest(source);
			return HexDump.toHex(temp);
		} catch (Exception e) {
			// Any failure, including one from HexDump.toHex, is rethrown as an unchecked
			// exception.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
     * 获取文件 MD5 值
     *
     * @param fileName
     * @return
     */
    public static String getStreamMD5(String fileName) {
        MessageDigest m ;
        BufferedInputStream in = null;
        // The file is hashed in 4096-byte chunks, so memory use stays the same however large the
        // file is.
        byte[] buf = new byte[4096];
        String md5 = null;
        try {
            m = MessageDigest.getInstance("MD5");
            in = new BufferedInputStream(new FileInputStream(fileName));
            int len;
            while ((len = in.read(buf)) > 0) {
                m.update(buf, 0, len);
            }
            in.close();
            md5 = HexDump.toHex(m.digest());
        } catch (Exception e) {
            // A missing or unreadable file prints the stack trace and makes the method return null
            // instead of throwing.
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return md5;
    }


}
