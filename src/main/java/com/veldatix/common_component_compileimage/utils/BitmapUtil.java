package com.veldatix.common_component_compileimage.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtil {

    /**
     * A JPEG copy of the picture scaled down to fit maxWidth x maxHeight, written next to it with
     * a time prefix. A picture that already fits is left as it is and its own path returned; null
     * when it can't be read or written.
     */
    public static String compressPic(String path, int maxWidth, int maxHeight) {
        File file = new File(path);
        return compress(path, maxWidth, maxHeight, file.getParent());
    }

    /** As {@link #compressPic(String, int, int)}, the copy written to the app's temp folder. */
    public static String compressPic(Context context, String path, int maxWidth, int maxHeight) {
        return compress(path, maxWidth, maxHeight, FileUtil.getTempDirectoryPath(context));
    }

    private static String compress(String path, int maxWidth, int maxHeight, String dir) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A file that can't be decoded leaves the size at -1, which gives null.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        if (options.outWidth <= maxWidth && options.outHeight <= maxHeight) {
            return path;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Keeps doubling while half the next size still reaches the limit. Example: 4000x3000 to
        // 1000x1000 gives 2, then 4, then stops, decoding about 1000x750.
        while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
                || options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // A power-of-two decode can still exceed the limit, so an exact scale follows. In the
        // example above the scale is min(1, 1.33) = 1, so nothing more is done.
        float scale = Math.min(maxWidth * 1.0f / bitmap.getWidth(), maxHeight * 1.0f / bitmap.getHeight());
        if (scale < 1.0f) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
            // The larger decode is freed once the scaled copy exists.
            bitmap.recycle();
            bitmap = scaled;
        }
        // The time prefix keeps the copy from overwriting the source or an earlier copy. The
        // original extension is kept even though the content is JPEG.
        String target = dir + File.separator + System.currentTimeMillis() + new File(path).getName();
        String result = bmpToFile(bitmap, target);
        // Freed here because the bitmap is never returned; only its path is.
        bitmap.recycle();
        return result;
    }

    /** Writes the bitmap as a JPEG; the path, or null when it can't be written. */
    public static String bmpToFile(Bitmap bitmap, String path) {
        FileOutputStream out = null;
        try {
            File file = new File(path);
            // A bare file name has no parent. The NullPointerException is caught below and gives
            // null.
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            // JPEG at quality 90, whatever the file's extension.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return path;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
