package com.veldatix.anoahyuv;

/**
 * Native methods become usable only after both libraries load.
 */
public class LibYuvUtils {

    static {
        // Load order matters: "yuv" is loaded first so "anoahyuv" can resolve symbols from it when
        // it is loaded.
        System.loadLibrary("yuv");
        System.loadLibrary("anoahyuv");
    }

    /**
     * 对NV21格式的图片进行缩放
     * @param src_nv21_data 原始数据
     * @param width 原始图像的宽
     * @param height 原始图像的高
     * @param dstSize 要缩放到的目标大小
     * @param rotate 是颠倒
     */
    public static native void NV21ScaleMiddle(byte[] src_nv21_data, int width, int height, int dstSize ,int rotate, boolean lettlebox);

    /**
     * 对NV21格式的图片进行旋转
     */
    public static native void NV21ToI420Rotate(byte[] data,int width,int height,int mode);

}
