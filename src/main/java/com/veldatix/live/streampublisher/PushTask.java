/*
 * Wraps a native live-stream publisher handle and drives it from a background send thread. The
 * constructor creates the native instance and starts that thread at once, but the thread only
 * sleeps until start() is called. Once started, it repeatedly calls naSend to push queued data,
 * while callers feed frames through addFrame. When stop() or finalize sets the exit flag, the
 * thread leaves its loop, ends the stream and frees the native instance. The teardown holds the
 * same lock that addFrame uses, so the two never run at the same time.
 */
package com.veldatix.live.streampublisher;

import android.util.Log;

/**
 * 直播流的推送模块
 */
public class PushTask {
    static {
        System.loadLibrary("anoahstpub");   // 对应libanoahstpub.so
    }

    private boolean exit = false;
    private boolean bStart = false;
    /**
     * Native handle returned by naNewInstance; every native call receives it, and the send thread
     * frees it when it exits.
     */
    private long pObject;
    private MyThread sendThread;

    public static final int ROTATE_0 = 0;
    public static final int ROTATE_90 = 1;
    public static final int ROTATE_180 = 2;
    public static final int ROTATE_270 = 3;

    /**
     * 源图片的视频格式定义
     */
    public static final int PIX_FMT_ARGB = 1;   // 4通道，含透明通道A
    public static final int PIX_FMT_ABGR = 2;   // 4通道，含透明通道A
    public static final int PIX_FMT_NV21 = 3;   // y UV交错，Android的YUV(NV21)原始数据
    public static final int PIX_FMT_NV12 = 4;   // y UV交错，NV12
    public static final int PIX_FMT_YUV420P = 5;// y uv按块分布

    /*
     * 推流模块的构造函数，对应JNI的naNewInstance
     *
     * 入参srcWidth、srcHeight、srcPixFmt，为原始图片，（宽度、高度、视频格式）
     * 入参dstWidth、dstHeight、dstRotate、dstPixFmt，为经转化后输出的图片（宽度、高度、旋转角度、视频格式）
     * 入参dstFmt，为输出格式
     * 入参dstUrl，为流服务端地址
     * 入参bitrate，为码率
     * 入参qmin、qmax，为码流质量
     * 入参fps、gop，为帧率、关键帧间隔
     *
     */
    public PushTask(int srcWidth, int srcHeight, int srcPixFmt, int dstWidth, int dstHeight, int dstRotate, int dstPixFmt, String dstFmt, String dstUrl, int bitrate, int qmin, int qmax, int fps, int gop) {
        pObject = naNewInstance(srcWidth, srcHeight, srcPixFmt, dstWidth, dstHeight, dstRotate, dstPixFmt, dstFmt, dstUrl, bitrate, qmin, qmax, fps, gop);
        sendThread = new MyThread();
        sendThread.start();
    }

    // 将一帧图片源送进推流编码队列中
    public int addFrame(byte[] img, int t) {
        // Locks the same monitor the send thread holds while ending and freeing the handle.
        synchronized (this) {    // 保持线程安全
            return naAddFrame(pObject, img, t);
        }
    }

    // 结束线程
    public void stop() {
        // Only sets the flag; the send thread notices it on its next loop pass and then releases
        // the native resources, and nothing restarts it.
        exit = true;
    }

    // 开始推流
    public void start() {
        // Until this is called, the send thread wakes every 100 ms without sending anything.
        bStart = true;
    }

    // 通知推流线程结束
    @Override
    protected void finalize() throws Throwable {
        exit = true;
        Log.i("PushTask", "---- finalize [0] -----");
    }

    /*************************************************
     * 推流发送线程，结束时释放底层资源
     ************************************************/
    class MyThread extends Thread {
        @Override
        public void run() {
            Log.i("PushTask","HHH33----------" + Thread.currentThread().getId());
            while (!exit) {
                if (!bStart) {
                    try { sleep(100); } catch (InterruptedException e) { }
                } else {
                    long t1 = System.currentTimeMillis();
                    int ret = naSend(pObject);
                    long dt = System.currentTimeMillis() - t1;
                    Log.i("PushTask", "send, ret=" + ret + ", dt=" + dt);
                    // A fast send is followed by a full 30 ms sleep, not the remainder: a 12 ms
                    // send makes the pass take about 42 ms, while a 40 ms send loops again at
                    // once.
                    if (dt < 30) {
                        try {
                            sleep(30);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            synchronized (PushTask.this) {
                naSendEnd(pObject);
                naFreeInstance(pObject);
            }

            Log.i("PushTask","HHH34----------" + Thread.currentThread().getId());
        }
    }

    /*
     * 程序JNI c函数
     */
    private native long naNewInstance(int srcWidth, int srcHeight, int srcPixFmt, int dstWidth, int dstHeight, int dstRotate, int dstPixFmt, String dstFmt, String dstUrl, int bitrate, int qmin, int qmax, int fps, int gop);
    private native int naAddFrame(long handle, byte[] img, int t);
    private native int naSend(long handle);
    private native int naSendEnd(long handle);
    private native int naFreeInstance(long handle);
}
