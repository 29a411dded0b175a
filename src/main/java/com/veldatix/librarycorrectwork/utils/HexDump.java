package com.veldatix.librarycorrectwork.utils;

/** Hex text of bytes (for MD5Util). */
public class HexDump {
    /** Two lower-case hex digits per byte. */
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The masks keep each nibble unsigned: byte 0xA5 gives "a5" instead of a negative
            // digit.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
