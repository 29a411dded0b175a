/*
 * Stand-in for the JNI wrapper com.libyuv.util.YuvUtil over libyuv (a native library no registry serves):
 * the same four conversions written in plain Java (NV21 -> I420, I420 scale/rotate/mirror, I420 <-> ARGB bitmap).
 */
package com.libyuv.util;

import android.graphics.Bitmap;

public class YuvUtil {

    /** NV21 (Y plane, then interleaved V/U) to I420 (Y plane, U plane, V plane). */
    public static void convertNV21ToI420(byte[] src, byte[] dst, int width, int height) {
        int ySize = width * height;
        int quarter = ySize / 4;
        System.arraycopy(src, 0, dst, 0, ySize);
        for (int i = 0; i < quarter; i++) {
            dst[ySize + i] = src[ySize + 2 * i + 1];
            dst[ySize + quarter + i] = src[ySize + 2 * i];
        }
    }

    /**
     * I420 of width x height turned by degree (0/90/180/270, clockwise), mirrored left-right when
     * mirror is set, and scaled (nearest pixel) to dstWidth x dstHeight.
     */
    public static void compressI420(byte[] src, int width, int height, byte[] dst, int dstWidth, int dstHeight,
                                    int degree, boolean mirror) {
        int ySize = width * height, dstYSize = dstWidth * dstHeight;
        plane(src, 0, width, height, dst, 0, dstWidth, dstHeight, degree, mirror);
        plane(src, ySize, width / 2, height / 2, dst, dstYSize, dstWidth / 2, dstHeight / 2, degree, mirror);
        plane(src, ySize + ySize / 4, width / 2, height / 2, dst, dstYSize + dstYSize / 4, dstWidth / 2, dstHeight / 2,
                degree, mirror);
    }

    private static void plane(byte[] src, int srcOff, int w, int h, byte[] dst, int dstOff, int dw, int dh,
                              int degree, boolean mirror) {
        boolean turned = degree == 90 || degree == 270;
        int rw = turned ? h : w, rh = turned ? w : h;
        for (int y = 0; y < dh; y++) {
            for (int x = 0; x < dw; x++) {
                int rx = x * rw / dw, ry = y * rh / dh;
                if (mirror) {
                    rx = rw - 1 - rx;
                }
                int ox, oy;
                if (degree == 90) {
                    ox = ry;
                    oy = h - 1 - rx;
                } else if (degree == 180) {
                    ox = w - 1 - rx;
                    oy = h - 1 - ry;
                } else if (degree == 270) {
                    ox = w - 1 - ry;
                    oy = rx;
                } else {
                    ox = rx;
                    oy = ry;
                }
                dst[dstOff + y * dw + x] = src[srcOff + oy * w + ox];
            }
        }
    }

    /** I420 to the ARGB pixels of the bitmap (BT.601). */
    public static void convertI420ToBitmap(byte[] src, Bitmap bitmap, int width, int height) {
        int ySize = width * height;
        int[] pixels = new int[ySize];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = (src[y * width + x] & 0xff) - 16;
                int uv = (y / 2) * (width / 2) + x / 2;
                int d = (src[ySize + uv] & 0xff) - 128;
                int e = (src[ySize + ySize / 4 + uv] & 0xff) - 128;
                int r = clamp((298 * c + 409 * e + 128) >> 8);
                int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                int b = clamp((298 * c + 516 * d + 128) >> 8);
                pixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** The bitmap's pixels to I420 (BT.601; each U/V from the top-left pixel of its 2x2 block). */
    public static void convertBitmapToI420(Bitmap bitmap, byte[] dst, int width, int height) {
        int ySize = width * height;
        int[] pixels = new int[ySize];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                dst[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // One pixel per 2x2 block gives U and V here, unlike libyuv, which averages the
                // four, so colours at edges can differ.
                if (y % 2 == 0 && x % 2 == 0) {
                    int uv = (y / 2) * (width / 2) + x / 2;
                    dst[ySize + uv] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    dst[ySize + ySize / 4 + uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
