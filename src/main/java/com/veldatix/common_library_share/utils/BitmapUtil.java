/*
 * Two independent helpers: one draws a View into a new bitmap, the other writes any bitmap to a
 * path as a JPEG at quality 90.
 */
package com.veldatix.common_library_share.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtil {

    /**
     * 把View画成指定大小的Bitmap
     */
    public static Bitmap convertViewToBitmap(View view, int width, int height) {
        // Each side is at least 1 pixel because createBitmap rejects zero sizes, so a view that
        // has not been laid out (0x0) yields a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * 保存为JPEG，返回文件路径，失败返回null
     */
    public static String bmpToFile(Bitmap bitmap, String path) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
