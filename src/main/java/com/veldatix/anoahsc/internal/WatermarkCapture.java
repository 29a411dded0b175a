/*
 * Mirrors the screen into a hardware video encoder and sends the encoded frames out through a
 * PushTask. The constructor connects the encoder's input surface to a SurfaceCompositor, then
 * creates a virtual display that renders into the compositor's input surface. doCapture applies
 * the current display rotation and sets hasFrame, which lets doEncode begin draining codec output.
 * doEncode sends each frame, requests periodic sync frames and refreshes the watchdog heartbeat;
 * the watchdog reports stalls through mCallback. doEncStart must run before doCapture or doEncode,
 * because both use the watchdog it creates.
 */
package com.veldatix.anoahsc.internal;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.veldatix.anoahsc.ScreenCaptureConfig;
import com.veldatix.base.utils.log.Log;
import com.veldatix.stoneax.glec.SurfaceCompositor;
import com.veldatix.streampublisher.CodecManager;
import com.veldatix.streampublisher.Configure;
import com.veldatix.streampublisher.PushTask;

import java.nio.ByteBuffer;

/**
 * 虚拟显示器屏幕采集
 * 增加了对非 Surface virtualdisplay创建方式的兼容代码
 */
public class WatermarkCapture extends AbstractMediaCapture {

    private static final String TAG = "VDCapture";

    //=====视频采集自用==========
    private VirtualDisplay virtualDisplay;
    private Display display;
    /**
     * Set by doCapStop and cleared by doCapStart; while it is true, doEncode returns 0 without
     * dequeuing output.
     */
    private boolean stopped = false;

    //======编码使用=============
    private MediaCodec encoder;
    private SurfaceCompositor surfaceEncoder;
    /**
     * Each encoded frame is copied into this array in doEncode, so the codec buffer can be
     * released before the frame is sent.
     */
    private byte[] encodedBuffer = ByteBuffer.allocateDirect(1048576).array();
    private long lastSyncRequestTime = 0;
    /**
     * Counts the startup phase of requestSyncFrame; once it reaches 3, requests fall back to the
     * 5-second interval.
     */
    private int syncRequestCount = 0;
    private WatchdogThread watchdog;

    public WatermarkCapture(Configure cfg, byte[] vps_sps_pps, PushTask task) {
        super(cfg, task);


        //1.1创建编码器
        encoder = CodecManager.getSurfaceEncoder(mCfg);

        //1.4创建图像合成器
        surfaceEncoder = new SurfaceCompositor(encoder.createInputSurface(),
                mCfg.getVideoWidth(), mCfg.getVideoHeight(),
                mCfg.getHScale(), mCfg.getVScale(),
                mCfg.getScreenShotRate());


        //2.创建视频捕捉虚拟显示器
        DisplayManager displayManager = (DisplayManager) mCfg.getContext()
                .getSystemService(Context.DISPLAY_SERVICE);
        try{
            // A public virtual display is tried first; if creating it throws, the catch block
            // falls back to a MediaProjection display of the same size and surface.
            this.virtualDisplay = displayManager.createVirtualDisplay("public-display",
                    mCfg.getVideoWidth(), mCfg.getVideoHeight(), 1,
                    surfaceEncoder.getInputSurface(), DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC);
        }catch (Exception e) {
            // 创建失败时改用 MediaProjection 创建虚拟显示器
            MediaProjection mediaProjection = ScreenCaptureConfig.getMediaProjection();
            // With no projection available there is no way to get a display, so construction fails
            // with IllegalArgumentException.
            if (mediaProjection == null)
                throw new IllegalArgumentException("mediaProjection id null!");
            this.virtualDisplay = mediaProjection.createVirtualDisplay("public-display",
                    mCfg.getVideoWidth(), mCfg.getVideoHeight(), 1,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, surfaceEncoder.getInputSurface(), null, null);
        }

        //获取默认显示器对象
        display = ((WindowManager) mCfg.getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
    }
    /**
     * Called after each sent frame, so the timing only advances when output arrives. The first
     * call only records the time, with count 1. Later calls request a sync frame once 300 ms have
     * passed, twice, while the count goes 1 to 2 to 3. After that a request is sent every 5000 ms.
     * The timestamp only moves when a request is made.
     */
    private void requestSyncFrame(MediaCodec encoder) {
        // 定时请求同步帧
        if(Build.VERSION.SDK_INT >= 21) {
            //前三次,每300ms请求一次
            //后面的每5秒请求一次
            if(lastSyncRequestTime == 0) {
                lastSyncRequestTime = System.currentTimeMillis();
                syncRequestCount++;
            } else {
                if(syncRequestCount < 3) {
                    if(System.currentTimeMillis() - lastSyncRequestTime < 300)
                        return;
                    Bundle params = new Bundle();
                    params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                    encoder.setParameters(params);
                    syncRequestCount++;
                } else {
                    if(System.currentTimeMillis() - lastSyncRequestTime < 5000)
                        return;
                    Bundle params = new Bundle();
                    params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                    encoder.setParameters(params);
                }
                lastSyncRequestTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Polls every 200 ms against a heartbeat that the capture and encode paths refresh. A fresh
     * instance is needed for each start, because a Thread can only be started once.
     */
    class WatchdogThread extends Thread
    {
        private boolean stopped = false;
        private long lastActiveTime = 0;
        private long lastWarnTime = 0;
        /**
         * Starts watchdog thread
         */
        void startWatchdog() {
            stopped = false;
            resetHeartbeat();
            start();
        }

        /**
         * Stops watchdog thread
         */
        void stopWatchdog() {
            resetHeartbeat();
            // The loop is not interrupted; it notices the flag after its current sleep, up to 200
            // ms later.
            stopped = true;
        }

        /**
         * Reset heartbeat timestamp
         */
        public void resetHeartbeat() {
            lastActiveTime = System.currentTimeMillis();
        }


        @Override
        public void run() {
            while (!stopped) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Log.w(e);
                }
                long now = System.currentTimeMillis();

                // Example: a heartbeat 5200 ms old reports error -2, then resets the heartbeat, so
                // the next error needs another 5 s of silence. Without a callback nothing is reset
                // and nothing is reported.
                if(now - lastActiveTime > 5000) {  // over 5 seconds
                    if (mCallback != null) {
                        Log.e(TAG, "DeamonThread timeout :" + (now - lastActiveTime));
                        mCallback.onSendError(-2);
                        resetHeartbeat();
                    }
                } else if(((now - lastActiveTime) > 2000) && ((now - lastWarnTime) > 2500)) { //over 2s
                    if (mCallback != null) {
                        Log.w(TAG, "当前网络不稳定 DeamonThread timeout :" + (now - lastActiveTime));
                        mCallback.onSendWarn(1, "当前网络不稳定");
                    }
                    lastWarnTime = now;
                }
            }
        }
    }

    /**
     * Surface.ROTATION_0 and any unrecognized value map to 0 degrees.
     */
    private float rotationToDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90: {
                return 90.0f;
            }

            case Surface.ROTATION_180: {
                return 180.0f;
            }

            case Surface.ROTATION_270: {
                return 270.0f;
            }

            default: {
                return 0.0f;
            }
        }
    }
  
    @Override
    protected void doCapStart() {
        // Clearing hasFrame makes doEncode wait, polling every 10 ms, until doCapture has run once
        // after this start.
        hasFrame = false;
        stopped = false;
    }

    @Override
    protected void doCapture() {
        if (bExit) {
            return;
        }

        if (bPause) {
            // While paused, no frames are produced; refreshing the heartbeat here keeps the
            // watchdog from reporting a timeout.
            watchdog.resetHeartbeat();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        } else {
            try {
                //获取屏幕旋转方向
                int screenRotation = display.getRotation();
                //设置屏幕旋转角度
                float degree = rotationToDegrees(screenRotation);
                surfaceEncoder.setRotation(degree);

                hasFrame = true;
            } catch (Exception e) {
                Log.w(e);
            }
        }
    }

    @Override
    public void doCapStop() {
        stopped = true;
    }

    @Override
    public void doPause() {

    }

    @Override
    public void doResume() {

    }

    @Override
    protected void doRelease() {
        Log.i(TAG, "");
        // The watchdog is stopped first, so it cannot report errors while the encoder and display
        // are being torn down.
        if(watchdog != null)
        {
            watchdog.stopWatchdog();
            watchdog = null;
        }

        if(surfaceEncoder != null)
        {
            surfaceEncoder.release();
            surfaceEncoder = null;
        }

        try{
            // stop() throws IllegalStateException if the codec is not in a started state, for
            // example after doEncStop. The catch lets release() of the virtual display still run.
            if (null != encoder){
                encoder.stop();
                encoder.release();
                encoder = null;
            }
        }catch (Throwable e){
            e.printStackTrace();
        }

        try{
            if (null != virtualDisplay){
                virtualDisplay.release();
                virtualDisplay = null;
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void doEncStart() {
        if(encoder != null)
            encoder.start();
        // Any earlier watchdog is stopped and replaced, so repeated starts never leave two threads
        // reporting.
        if (watchdog != null) {
            watchdog.stopWatchdog();
            watchdog = null;
        }
        watchdog = new WatchdogThread();
        watchdog.startWatchdog();
    }

    @Override
    public void doEncStop() {
        if (watchdog != null) {
            watchdog.stopWatchdog();
            watchdog = null;
        }

        try{
            if(encoder != null)
                encoder.stop();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
    public void setEncodeRate(int nRate) {
        // Both setters are ignored after doRelease has cleared the compositor.
        if(surfaceEncoder != null)
            surfaceEncoder.setEncodeRate(nRate);
    }
    public void setEncoderOption(String key, String value) {
        if(surfaceEncoder != null)
            surfaceEncoder.setOption(mCfg.getContext(), key, value);
    }

    @Override
    protected int doEncode() {
        // Nothing is dequeued until doCapture has run; returning 0 tells the caller there is no
        // data yet.
        if(!hasFrame)
        {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
            return 0; //wait for captured data
        }

        // The buffer array is fetched again on every call, which is how a new array after
        // INFO_OUTPUT_BUFFERS_CHANGED takes effect on the next call.
        ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        if(stopped)
        {
            return 0;
        }

        //dequeueOutputBuffer 超时时间为30毫秒
        int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 30000);
        if (outputBufferIndex >= 0) {

            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
            outputBuffer.rewind();
            // Only bufferInfo.size bytes are copied, starting at position 0 after the rewind;
            // size, pts and flags are saved before the buffer is released.
            outputBuffer.get(encodedBuffer, 0, bufferInfo.size);
            outputBuffer.rewind();

            final int size = bufferInfo.size;
            final long pts = bufferInfo.presentationTimeUs;
            final int flag = bufferInfo.flags;

            encoder.releaseOutputBuffer(outputBufferIndex, false);
            // The return value of sendEncodedPicture becomes the result of doEncode for this
            // frame.
            int ret = pTask.sendEncodedPicture(encodedBuffer, size, pts, flag);
            watchdog.resetHeartbeat();

            //按需请求同步帧
            requestSyncFrame(encoder);
            return ret;
        }
        else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

            Log.w(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
            MediaFormat format = encoder.getOutputFormat();
            ByteBuffer sps = format.getByteBuffer("csd-0");
            ByteBuffer pps = format.getByteBuffer("csd-1");
            ByteBuffer header = ByteBuffer.wrap(new byte[sps.capacity() + pps.capacity()]);
            header.put(sps);
            header.put(pps);
            return 0;
        }
        else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            outputBuffers = encoder.getOutputBuffers();
            Log.w(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
            return 0;
        }else if(outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER){
            try {
                Thread.sleep(5, 0);
            } catch (InterruptedException e) {
            }
            // The heartbeat is refreshed even when the encoder has no output, so a watchdog
            // timeout means this loop itself stopped cycling, such as a send that blocks for
            // seconds.
            watchdog.resetHeartbeat();
            return 0;
        } else {
            Log.w(TAG, " ERROR outputBufferIndex=" + outputBufferIndex);
            // Any other negative code from dequeueOutputBuffer is passed back to the caller
            // unchanged.
            return outputBufferIndex;
        }
    }


}
