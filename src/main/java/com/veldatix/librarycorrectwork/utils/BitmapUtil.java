package com.veldatix.librarycorrectwork.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap conversions for the correction screens and for the pictures the main screen hands to the
 * web page.
 */
public class BitmapUtil {

    /** Accepts plain base64 or a "data:image/...;base64," URL; null when it is not a picture. */
    public static Bitmap base64ToBitmap(String base64) {
        try {
            // indexOf answers -1 without a comma, so substring(0) keeps plain base64 whole. With a
            // data URL the text after the first comma is decoded.
            byte[] bytes = Base64.decode(base64.substring(base64.indexOf(',') + 1), Base64.DEFAULT);
            // decodeByteArray answers null for bytes that are not an image. Bad base64 or a null
            // argument ends in the catch instead.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    /** PNG as base64 on one line. */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** PNG as base64 in lines of 76 characters. */
    public static String bitmapToBase64Two(Bitmap bitmap) {
        // Unlike bitmapToBase64, this throws on a null bitmap instead of answering null.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // This answers the drawable's own bitmap, not a new one, so recycling it affects the
        // drawable too.
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();
        // A drawable without intrinsic size reports -1, so at least 1×1 keeps createBitmap from
        // throwing.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
