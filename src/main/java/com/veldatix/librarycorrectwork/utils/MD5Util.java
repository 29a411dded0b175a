/*
 * Computes MD5 digests of a string's UTF-8 bytes, a byte array, or a file's contents, each turned
 * to text by HexDump.toHex. The string and byte methods throw RuntimeException on failure, while
 * the file method prints the error and returns null.
 */
package com.veldatix.librarycorrectwork.utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class MD5Util
{

    /**
     * 得到字符串的MD5值
     */
    public static String getStringMD5(String arg)
    {
        String ret = null;
        // Null, empty or whitespace-only input returns null; otherwise the untrimmed string is
        // hashed, so " a" and "a" give different digests.
        if((arg!=null)&&(arg.trim().length()>=1)){
        	try{
        		ret = getMD5(arg.getBytes("UTF-8"));
        	} catch(UnsupportedEncodingException e){
        		throw new RuntimeException(e.getMessage() , e);
        	}
        }
        return  ret;
    }
     
    /**
     * 得到字节数组的md5
     */
    public static String getMD5(byte[] arg){
    	String retStr = null;
        try{
            MessageDigest md = MessageDigest.getInstance("MD5") ;
            byte[] rets = md.digest(arg);
            retStr = HexDump.toHex(rets);
        }catch(Exception e){
        	throw new RuntimeException(e.getMessage() , e);
        }
        return  retStr ;
    }

    /**
     * 得到文件的MD5
     */
    public static String getStreamMD5(String arg){
        int len = 0;
        byte[] buffer = new byte[4 * 1024];
        BufferedInputStream bis = null;
        MessageDigest md = null;
        String ret = null;

        try {
            md = MessageDigest.getInstance("MD5");
            bis = new BufferedInputStream(new FileInputStream(arg));
            // read returns -1 at end of file, ending the loop after the last chunk of up to 4 KB
            // has been fed to the digest.
            while ((len = bis.read(buffer)) > 0) {
                md.update(buffer, 0, len);
            }
            bis.close();
            ret = HexDump.toHex(md.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
        	try{
        		// Closes the stream on the error path; after the close above, a second close has
        		// no effect.
        		if(bis!=null)bis.close();
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
        return ret;
    }
}
