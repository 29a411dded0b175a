package me.alnerix.imaging.core.util;

public class IMGUtils {

    /**
     * The largest power of two not above rawSampleSize (at least 1): BitmapFactory uses only
     * powers of two.
     */
    public static int inSampleSize(int rawSampleSize) {
        int size = 1;
        // E.g. 3 gives 2, 4 gives 4, 7 gives 4; 1, 0 or a negative value gives 1.
        while (size * 2 <= rawSampleSize) {
            size *= 2;
        }
        return size;
    }
}
