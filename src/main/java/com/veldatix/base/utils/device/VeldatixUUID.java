/*
 * Builds compact device identifiers. genUUID gathers device and user fields into a JSON object,
 * hashes it with MD5 and encodes the 16 digest bytes with a custom 64-character alphabet. encode
 * and decode convert between bytes and that alphabet through a string of bits. getMD5 gives the
 * same kind of digest as lowercase hex instead.
 */
package com.veldatix.base.utils.device;

import android.content.Context;
import android.os.Build;

import com.veldatix.base.utils.log.Log;
import com.veldatix.base.utils.net.NetUtils;

import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
* @Description: (设备id的生成与编码)
*/
public class VeldatixUUID {

    private static final String TAG = "VeldatixUUID";

    private final static String BASE64CODE =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_";

    /**
     * Writes all bits big-endian, left-pads them with zeros to a multiple of 6 and maps each 6-bit
     * group into BASE64CODE. Example: the byte 0xFF becomes 000011111111, split into 3 and 63,
     * giving "3_". A 16-byte digest has 128 bits, padded to 132, giving 22 characters whose first
     * is one of '0' to '3'.
     */
    public static String encode(byte[] bs) {
        // 将每个字节转换成二进制
        StringBuilder sb = new StringBuilder();
        for (byte b : bs) {
            String s = Integer.toBinaryString(b & 0x00FF);
            StringBuilder s1 = new StringBuilder(s);
            while (s1.length() < 8) {
                s1.insert(0, 0);
            }
            sb.append(s1.toString());
        }
        // 补足到6的倍数
        while (sb.length() % 6 != 0) {
            sb.insert(0, 0);
        }
        // 根据6位得到对应数值
        String doing = sb.toString();
        String result = "";
        char[] chars = new char[doing.length() / 6];
        for (int index = 0; index < chars.length; index++) {
            chars[index] = BASE64CODE.charAt(Integer.parseInt(doing.substring(0, 6), 2));
            doing = doing.substring(6);
        }
        result = String.valueOf(chars);
        return result;
    }

    /**
     * Reverses encode by dropping length % 8 leading bits; encode only ever pads 0, 2 or 4 bits,
     * so this removes exactly its padding. Example: "3_" yields 12 bits, the first 4 are dropped,
     * and 11111111 becomes the byte -1.
     */
    public static byte[] decode(String code) {
        if (code == null || code.length() == 0)
            return null;

        char[] chars = code.toCharArray();
        StringBuilder sb = new StringBuilder();

        for (char aChar : chars) {
            int i = BASE64CODE.indexOf(aChar);
            StringBuilder iStr = new StringBuilder(Integer.toBinaryString(i));
            while (iStr.length() < 6) {
                iStr.insert(0, 0);
            }
            sb.append(iStr);
        }

        String doing = sb.toString();
        doing = doing.substring(doing.length() % 8);
        byte[] result = new byte[doing.length() / 8];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(doing.substring(0, 8), 2);
            doing = doing.substring(8);
        }

        return result;
    }

    /**
     * @param user_id 用户的唯一id
     */
    public static String genUUID(String user_id, Context context) throws Exception {

        long start = System.nanoTime();

        JSONObject device = new JSONObject();
        device.put("os", "Android");
        device.put("os_version", Build.VERSION.RELEASE);
        device.put("product_id", DeviceInfo.getProductID(context));
        device.put("product_name", DeviceInfo.getProductName(context));
        device.put("product_model", DeviceInfo.getProductModel(context));
        device.put("cpu", android.os.Build.CPU_ABI);
        device.put("mac", NetUtils.getLocalMacAddress(context));
        device.put("mem", "mem");
        device.put("gpu", "gpu");
        device.put("disk", "disk");
        device.put("bios", "bios");
        device.put("browser", "browser");

        JSONObject info = new JSONObject();
        info.put("user_id", user_id);
        info.put("device", device);
        long end = System.nanoTime();
        // Milliseconds times 1000, plus the elapsed build time in microseconds modulo 1000; for
        // example, 2,345,678 ns elapsed adds 345. This time is hashed too, so repeated calls for
        // the same user and device usually give different results.
        String timestamp = "" + ((System.currentTimeMillis() * 1000) + (end - start) / 1000 % 1000);
        info.put("time", timestamp);

        String infoStr = info.toString();
        Log.d(TAG, "info=" + infoStr);

        return getUUID(infoStr);
    }

    public static String getUUID(String str) {
        String ret = "";
        try {
            // Returns "" when hashing or encoding fails.
            ret = encode(MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8")));
        } catch (Exception e) {
            Log.e(e);
        }
        return ret;
    }

    /**
     * Returns 32 lowercase hex digits, or null on failure.
     */
    public static String getMD5(String data) {
        String ret = null;
        try {
            ret = byte2HexString(MessageDigest.getInstance("MD5").digest(data.getBytes("UTF-8")));
        } catch (Exception e) {
            Log.e(e);
        }

        return ret;
    }

    /**
     * 把byte数组转为十六进制字符串
     */
    private static String byte2HexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        String value;
        for (byte element : b) {
            value = Integer.toHexString(element & 0xFF);
            if (value.length() == 1) {
                sb.append("0");
                sb.append(value);
            } else {
                sb.append(value);
            }
        }

        return sb.toString().toLowerCase(Locale.ENGLISH);
    }
}
