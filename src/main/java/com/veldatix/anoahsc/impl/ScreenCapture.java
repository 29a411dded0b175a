/*
 * Takes a screenshot of the default display through hidden Surface or SurfaceControl screenshot
 * methods found by reflection, choosing the method signature by API level. The raw bitmap is
 * redrawn onto a new ARGB canvas, turned by the display rotation plus the configured degree. The
 * canvas size is swapped when that angle is not a multiple of 180. The result is returned as
 * full-quality JPEG bytes; on failure a broadcast reports the error and null is returned. The
 * reflected method is cached between calls, so the lookup is saved only when one instance is
 * reused.
 */
package com.veldatix.anoahsc.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.veldatix.base.utils.log.Log;
import com.veldatix.streampublisher.Configure;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class ScreenCapture {
    private static final String TAG = "ScreenCapture";
    private final Configure mCfg;
    private final Display mDisplay;
    private final DisplayMetrics mDisplayMetrics;
    /**
     * Resolved together with clsSurface on the first capture and reused afterwards.
     */
    private Method mScreenShot; // 截屏函数
    private Class<?> clsSurface; // Surface 或 SurfaceControl 类

    public ScreenCapture(Configure cfg) {
        mCfg = cfg;
        mDisplay = ((WindowManager) cfg.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        mDisplayMetrics = new DisplayMetrics();
    }

    /**
     * 根据系统值来得到真实的角度
     */
    private float getDegreesForRotation(int rotation) {
        // Returns the opposite turn to the display rotation: ROTATION_90 gives 270 and
        // ROTATION_270 gives 90; any other value gives 0.
        switch (rotation) {
            case Surface.ROTATION_90:
                return 270f;
            case Surface.ROTATION_180:
                return 180f;
            case Surface.ROTATION_270:
                return 90f;
        }
        return 0f;
    }

    private void saveBitmap(Bitmap bitmap, String filePath) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (Exception e) {
            Log.w(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.w(e);
                }
            }
        }
    }

    /**
     * 截屏
     * <br>失败时返回 null
     */
    public byte[] takeScreenShot() {
        float[] dims;
        float degrees;
        Matrix matrix = new Matrix();

        // getRealMetrics reports the full display size without subtracting system decorations;
        // before API 17 only getMetrics is available.
        if (Build.VERSION.SDK_INT < 17) { // < 4.2
            mDisplay.getMetrics(mDisplayMetrics);
        } else { // >= 4.2
            mDisplay.getRealMetrics(mDisplayMetrics);
        }

        dims = new float[]{mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels};
        // Example: ROTATION_90 with a configured degree of 0 gives 270.
        degrees = getDegreesForRotation(mDisplay.getRotation()) + mCfg.getDegree();
        matrix.reset();

        Bitmap sb = null;
        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 18) {
            // ICE_CREAM_SANDWICH
            try {
                if (clsSurface == null || mScreenShot == null) {
                    clsSurface = Class.forName("android.view.Surface");
                    mScreenShot = clsSurface.getMethod("screenshot", int.class, int.class);
                }

                // Rotating the width-height point backwards and taking absolute values swaps the
                // two when degrees is an odd multiple of 90. Example: 1080 by 1920 at 270 degrees
                // maps to (-1920, 1080), so the request becomes 1920 by 1080.
                if (degrees > 0) {
                    matrix.preRotate(-degrees);
                    matrix.mapPoints(dims);
                    dims[0] = Math.abs(dims[0]);
                    dims[1] = Math.abs(dims[1]);
                }

                sb = (Bitmap) mScreenShot.invoke(clsSurface, (int) dims[0], (int) dims[1]);
            } catch (Exception e) {
                Log.w(e);
            }
        }else if(Build.VERSION.SDK_INT < 28) {
            try {
                if (clsSurface == null || mScreenShot == null) {
                    // From API 18 to 27 the same two-int screenshot method is looked up on
                    // SurfaceControl, with the same size adjustment as above.
                    clsSurface = Class.forName("android.view.SurfaceControl");
                    mScreenShot = clsSurface.getMethod("screenshot", int.class, int.class);
                }

                if (degrees > 0) {
                    matrix.preRotate(-degrees);
                    matrix.mapPoints(dims);
                    dims[0] = Math.abs(dims[0]);
                    dims[1] = Math.abs(dims[1]);
                }
                Log.e(TAG, "degrees="+degrees+", dims[0]="+dims[0]+", dims[1]="+dims[1]);
                sb = (Bitmap) mScreenShot.invoke(clsSurface, (int) dims[0], (int) dims[1]);
            } catch (Exception e) {
                Log.w(e);
            }
        }else{
            try {
                if (clsSurface == null || mScreenShot == null) {
                    clsSurface = Class.forName("android.view.SurfaceControl");
                    mScreenShot = clsSurface.getMethod("screenshot",
                            Rect.class, int.class, int.class, int.class);
                }
                // From API 28 the variant that takes a crop rectangle and a rotation is used, and
                // the display rotation is passed to it directly.
                Rect rect = new Rect(0, 0, mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
                sb = (Bitmap) mScreenShot.invoke(clsSurface, rect, (int)dims[0], (int)dims[1],  mDisplay.getRotation());
                // Because the rotation is passed to the capture call, degrees is zeroed so that
                // the redraw below does not turn the image again. If the call throws, sb stays
                // null and the failure path runs.
                degrees = 0;
            } catch (Exception e) {
                Log.w(e);
            }
        }

        // Every capture failure ends here: receivers of the screenshot action get status 0 with an
        // error message, and the caller gets null.
        if (sb == null) {
            Log.e(TAG, "takescreenshot null");
            Intent intent = new Intent("com.veldatix.anoahsc.screenshot");
            intent.putExtra("status", 0);
            intent.putExtra("msg", "takescreenshot error");
            mCfg.getContext().sendBroadcast(intent);
            return null;
        }

        if (Build.VERSION.SDK_INT >= 28) {
            // A HARDWARE bitmap cannot be drawn into a software Canvas, so it is first copied to a
            // mutable ARGB_8888 bitmap.
            if(sb.getConfig() == Bitmap.Config.HARDWARE){
                sb = sb.copy(Bitmap.Config.ARGB_8888, true);
            }
        }
        dims[0] = sb.getWidth();
        dims[1] = sb.getHeight();
        BitmapCanvas bc;
        // 角度不是 180 的倍数时，宽高互换
        if (degrees % 180 == 0) {
            bc = new BitmapCanvas(sb.getWidth(), sb.getHeight(), true);
        } else {
            bc = new BitmapCanvas((int) dims[1], (int) dims[0], true);
        }
        // Example: a 1080 by 1920 capture with degrees 90 gives a 1920 by 1080 canvas, with dx
        // 420, dy -420 and a pivot of (540, 960). That pivot is the centre of the source bitmap,
        // because preTranslate comes first and the pivot is given in source coordinates. Turning
        // about it and then shifting by (dx, dy) leaves the image centred on the canvas.
        float dx = (bc.getWidth() - sb.getWidth()) / 2.f;
        float dy = (bc.getHeight() - sb.getHeight()) / 2.f;

        float px = bc.getWidth() / 2.f;
        float py = bc.getHeight() / 2.f;
        Log.e(TAG, "dx="+dx+", dy="+dy);
        // 平移到画布中央并绕中心旋转
        matrix.reset();
        matrix.preTranslate(dx, dy);
        matrix.preRotate(degrees, px - dx, py - dy);
        bc.drawBitmap(sb, matrix, null);

        byte[] data = null;
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            // Quality 100 keeps JPEG loss to a minimum; a compression error leaves data null.
            bc.compress(Bitmap.CompressFormat.JPEG, 100, out);
            data = out.toByteArray();
            out.close();
        } catch (Exception e) {
            Log.w(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.w(e);
                }
            }
        }

        // Both bitmaps are recycled before returning, so only the JPEG bytes outlive the call.
        sb.recycle(); // 扔
        bc.recycle(); // 扔
        return data;
    }

    /**
     * Owns an ARGB_8888 bitmap and a Canvas that draws into it; takeScreenShot draws the capture
     * onto it once and then compresses it.
     */
    public class BitmapCanvas {
        public Bitmap bitmap;
        private final Canvas canvas;

        public BitmapCanvas(int width, int height, boolean debug) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            // With debug set, drawing uses anti-aliasing and bitmap filtering, and the canvas is
            // first filled red, so any area that the turned capture does not cover shows as red.
            if (debug) {
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                canvas.drawColor(Color.RED);
            }
        }

        public void recycle() {
            // Checks isRecycled first, so a second call does nothing.
            if ((bitmap != null) && !bitmap.isRecycled()) bitmap.recycle();
        }

        public void compress(Bitmap.CompressFormat format, int quality, OutputStream stream) {
            bitmap.compress(format, quality, stream);
        }

        public void drawBitmap(Bitmap b, Matrix transformer, Paint paint) {
            canvas.drawBitmap(b, transformer, paint);
        }

        public int getWidth() {
            return bitmap.getWidth();
        }

        public int getHeight() {
            return bitmap.getHeight();
        }
    }
}
