package com.veldatix.librarycorrectwork.utils;

public class ColorUtils {

    /** Keeps the 24 colour bits and makes the colour opaque: 0x123456 becomes 0xFF123456. */
    public static int convertRGBToARGB(int rgb) {
        // Any alpha in the input is replaced and never kept.
        return 0xFF000000 | (rgb & 0xFFFFFF);
    }
}
