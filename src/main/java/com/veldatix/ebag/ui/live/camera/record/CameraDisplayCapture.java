/*
 * Turns NV21 camera frames into I420 video and hands it to a PushTask, either as raw pictures or
 * as AVC output from a MediaCodec encoder. Callers push frames with addData into a small queue. A
 * capture thread takes the newest frame at the screenshot rate, rotates it by the device
 * orientation and converts it to I420. In video modes 2 and 3 it queues the result into the
 * encoder; in other modes it calls addPicture. An encode thread, paced by the frame rate, either
 * drains the encoder to sendEncodedPicture or calls sendPicture. doEncStart starts both loops and
 * doRelease joins them and frees the codec; static helpers rotate NV21 buffers and read SPS/PPS
 * from an encoder.
 */
package com.veldatix.ebag.ui.live.camera.record;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.OrientationEventListener;

import com.veldatix.anoahsc.internal.AbstractMediaCapture;
import com.veldatix.streampublisher.Configure;
import com.veldatix.streampublisher.PushTask;
import com.libyuv.util.YuvUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 摄像头画面捕捉类
 */
public class CameraDisplayCapture
{

    private static final String TAG = "CameraCapture";

    /**
     * Supplies width, height, frame rate, screenshot rate and video mode; both worker threads read
     * it on every pass.
     */
    private Configure mCfg;

    /**
     * Selects whether the upright and upside-down orientation buckets map to 0 or 180 degrees in
     * doCapture.
     */
    private boolean mIsFrontCamera;

    /**
     * Built only for video modes 2 and 3 and null otherwise, which is why start, stop and release
     * check it for null first.
     */
    private MediaCodec mediaCodec;

    /**
     * Timeout in microseconds (10 ms) for dequeueInputBuffer in doCapture; if no input buffer
     * frees up in that time, the frame is not encoded.
     */
    public static final int TIMEOUT_USEC = 10000;

    public PushTask pushTask;
    /**
     * Gets onSendError(-100) whenever one pass of either worker loop throws.
     */
    public AbstractMediaCapture.Callback mCallback;
    private Context mContext;

    /**
     * These two buffers are sized to the first captured frame's length on its first capture.
     */
    private byte[] tempYuvI420;
    /**
     * Holds the last frame taken from the queue, so when the queue is empty the capture loop
     * converts the previous frame again and output keeps the capture rate.
     */
    private byte[] currentData;
    private byte[] yuvI420;
    /**
     * timestamp and count drive updateFrame's sync-frame requests; count only grows to 3.
     */
    private long timestamp = 0;
    private int count = 0;

    private OrientationEventListener mOrientationEventListener = null;
    /**
     * Raw angle from the orientation listener, 0 to 359, or
     * OrientationEventListener.ORIENTATION_UNKNOWN (-1) when the device lies flat; read once per
     * capture.
     */
    private int mOrientation = 0;

    /**
     * Shared by the producer (addData) and CapThread. doEncStop and doRelease set it to null,
     * which is why every reader copies it to a local and checks for null.
     */
    private ConcurrentLinkedQueue<byte[]> dataQueue = new ConcurrentLinkedQueue<byte[]>();

    /**
     * Set after the first frame is converted; doEncode returns 0 until then, so the encoder is not
     * polled before it has any input.
     */
    AtomicBoolean hasFrame = new AtomicBoolean(false);
    HandlerThread handlerThread;
    Handler threadHandler;
    /**
     * Milliseconds from System.nanoTime, compared against capDuration to pace captures.
     */
    long prevCapTime = 0;
    /**
     * Integer milliseconds between passes; for example, frame rate 15 gives 1000 / 15 = 66 ms. A
     * rate of 0 throws ArithmeticException in the constructor.
     */
    private long encDuration;
    private long capDuration;

    /**
     * Stays -1 until the first known orientation; doCapture treats -1 as 0.
     */
    private int mRoundDegree = -1;

    long prevEncTime = System.currentTimeMillis();


    public CameraDisplayCapture(Configure mCfg, PushTask pushTask, boolean isFrontCamera, AbstractMediaCapture.Callback callback, Context context) throws IllegalArgumentException
    {
        // doEncode copies each encoded output into this buffer. It is sized at two bytes per
        // pixel, for example 640x480 gives 614,400 bytes.
        outData = ByteBuffer.allocateDirect(mCfg.getVideoWidth() * mCfg.getVideoHeight() * 2).array();
        this.mCfg = mCfg;
        mIsFrontCamera = isFrontCamera;
        encDuration = 1000 / mCfg.getFramerate();
        capDuration = 1000 / this.mCfg.getScreenShotRate();
        // Video modes 2 and 3 use the hardware encoder; every other mode uses the PushTask picture
        // path.
        if (this.mCfg.getVideoMode() == 3 || this.mCfg.getVideoMode() == 2)
        {
            mediaCodec = buildMediaCodec(this.mCfg);
        }
        this.pushTask = pushTask;
        this.mCallback = callback;
        // With no context there is no orientation listener, so mRoundDegree stays -1 and frames
        // get only the fixed 90-degree turn.
        if (context != null)
        {
            mContext = context.getApplicationContext();
            mOrientationEventListener = new OrientationEventListener(mContext)
            {
                @Override
                public void onOrientationChanged(int orientation)
                {
                    mOrientation = orientation;
                }
            };
        }
        // Started here and quit in doEncStop and doRelease.
        handlerThread = new HandlerThread("addData");
        handlerThread.start();
        threadHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Builds an AVC encoder that takes I420 planar input and configures it, but does not start it.
     */
    public static MediaCodec buildMediaCodec(Configure cfg)
    {

        MediaCodec encoder = null;
        MediaFormat videoFormat = null;
        // For 90 or 270 degrees the encoder size is transposed; for example, 640x480 becomes
        // 480x640. The byte count per frame stays the same.
        if (cfg.getDegree() == 90 || cfg.getDegree() == 270)
        {
            videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, cfg.getVideoHeight(), cfg.getVideoWidth());
        }
        else
        {
            videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, cfg.getVideoWidth(), cfg.getVideoHeight());
        }

        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, cfg.getBitrate());
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, cfg.getFramerate());
        // The key-frame interval in seconds comes from integer division; for example, GOP 30 at
        // screenshot rate 15 gives 2 seconds.
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, cfg.getGopSize() / cfg.getScreenShotRate());
        try
        {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        encoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return encoder;


    }

    /**
     * Keeps at most four frames: when more than three are waiting, the oldest is dropped first.
     * For example, size 4 becomes 3, then the add brings it back to 4. Null frames are ignored,
     * and after a stop the queue is null, so calls have no effect.
     */
    public void addData(byte[] data)
    {
        ConcurrentLinkedQueue<byte[]> queue = dataQueue;
        if (data != null && queue != null)
        {
            // keep only the newest frames
            if (queue.size() > 3)
            {
                queue.poll();
                Log.i(TAG, "addData fast");
            }
            queue.add(data);
        }
    }

    private void doCapture()
    {
        // When called before capDuration has passed, it sleeps 10 ms and returns; CapThread calls
        // again right away. With capDuration 66 this gives at most about 15 conversions a second.
        long currentTime = System.nanoTime() / 1000000;
        if (currentTime - prevCapTime < capDuration)
        {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                com.veldatix.base.utils.log.Log.w(e);
            }
            return;
        }
        prevCapTime = currentTime;

        byte[] data = null;

        ConcurrentLinkedQueue<byte[]> queue = dataQueue;
        if (queue != null && queue.size() > 0)
        {
            data = queue.poll();
        }

        if (data != null)
        {
            currentData = data;

        }
        // No frame has arrived yet, so hasFrame stays false and the encode side stays idle.
        if (currentData == null)
        {
            return;
        }

        if (null == yuvI420)
        {
            yuvI420 = new byte[currentData.length];
        }
        if (null == tempYuvI420)
        {
            tempYuvI420 = new byte[currentData.length];
        }

        int width = mCfg.getVideoWidth();
        int height = mCfg.getVideoHeight();
        byte[] tempData = currentData;
        ByteArrayOutputStream fos = new ByteArrayOutputStream();
        // The NV21 frame is turned into a JPEG at quality 100 and decoded back into a Bitmap so
        // that a Canvas can rotate it. The frame must be NV21 at the configured width and height.
        YuvImage image = new YuvImage(tempData, ImageFormat.NV21, width, height, null);
        image.compressToJpeg(new Rect(0, 0, width, height), 100, fos);
        byte[] outByteArray = fos.toByteArray();
        try
        {
            fos.close();
            fos = null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        Bitmap temp = BitmapFactory.decodeByteArray(outByteArray, 0, outByteArray.length);

        // Snapshot, because the listener can change mOrientation during this pass. Buckets: 315–45
        // gives 0 (back camera) or 180 (front camera); 46–135 gives 90; 136–225 gives 180 (back)
        // or 0 (front); 226–314 gives 270. A negative angle keeps the previous value. For example,
        // 100 gives 90, and the matrix then turns the image by 180.
        int tempOrientation = mOrientation;
        if (tempOrientation >= 0)
        {
            if (tempOrientation <= 45 || tempOrientation >= 315)
            {
                if (mIsFrontCamera)
                {
                    mRoundDegree = 180;
                }
                else
                {
                    mRoundDegree = 0;
                }
            }
            else if (tempOrientation <= 135)
            {
                mRoundDegree = 90;
            }
            else if (tempOrientation <= 225)
            {
                if (mIsFrontCamera)
                {
                    mRoundDegree = 0;
                }
                else
                {
                    mRoundDegree = 180;
                }
            }
            else
            {
                mRoundDegree = 270;
            }
        }

        Matrix matrix = new Matrix();
        // The extra 90 degrees is always added on top of the bucket angle. Until the first valid
        // orientation arrives, mRoundDegree is -1 and is treated as 0.
        matrix.setRotate(90 + Math.max(mRoundDegree, 0), width / 2f, height / 2f);
        // The target keeps the configured width x height whatever the rotation, so the I420 size
        // below never changes.
        Bitmap cubeBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cubeBmp);
        canvas.drawBitmap(temp, matrix, null);

        // Size of an I420 frame: one luma byte per pixel plus quarter-size U and V planes, for
        // example 640x480 gives 460,800 bytes.
        int size = width * height * 3 / 2;
        byte[] outData = new byte[size];
        YuvUtil.convertBitmapToI420(cubeBmp, outData, width, height);

        if (mCfg.getVideoMode() == 3 || mCfg.getVideoMode() == 2)
        {
            int size420 = size;
            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
            // The timestamp is System.nanoTime in microseconds. If no input buffer is free within
            // TIMEOUT_USEC, this frame is skipped but hasFrame is still set.
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (inputBufferIndex >= 0)
            {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(outData, 0, size420);
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, size420, System.nanoTime() / 1000, 0);
            }
        }
        else
        {
            pushTask.addPicture(outData, size);
        }

        hasFrame.set(true);
    }


    /**
     * Paced by wall-clock time: it returns 0 without sending until encDuration has passed since
     * the last send. Otherwise it returns the result of sendPicture, or 0 when pushTask is null.
     */
    protected int doSoftEncode()
    {
        long currentTime = System.currentTimeMillis();
        if (currentTime - prevEncTime < encDuration)
        {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
            }
            return 0;
        }
        prevEncTime = currentTime;
        int ret = 0;
        currentTime = System.currentTimeMillis();
        if (pushTask != null)
        {
            ret = pushTask.sendPicture();
        }
        currentTime = System.currentTimeMillis();
        return ret;
    }


    /**
     * Enables the orientation listener only while it runs. It loops doCapture while
     * mediaCodecStart is set; a throwing pass reports -100 and waits 3 s before retrying. On exit
     * it calls doEncStop, which stops the codec and clears the run flag for the encode thread too.
     */
    class CapThread extends Thread
    {
        @Override
        public void run()
        {

            if (mOrientationEventListener != null)
                mOrientationEventListener.enable();
            while (mediaCodecStart.get())
            {
                try
                {
                    doCapture();
                }
                catch (Exception e)
                {
                    Log.e(TAG, Log.getStackTraceString(e));
                    if (null != mCallback)
                    {
                        mCallback.onSendError(-100);
                    }
                    try
                    {
                        Thread.sleep(3000);
                    }
                    catch (InterruptedException e1)
                    {
                        e1.printStackTrace();
                    }

                }
            }

            if (mOrientationEventListener != null)
                mOrientationEventListener.disable();
            doEncStop();
        }
    }

    /**
     * Chooses the encoder drain or the picture send on each pass by the current video mode, with
     * the same report-and-wait-3-s handling on errors.
     */
    class EncodeThread extends Thread
    {
        @Override
        public void run()
        {
            while (mediaCodecStart.get())
            {
                try
                {
                    if (mCfg.getVideoMode() == 3 || mCfg.getVideoMode() == 2)
                    {
                        doEncode();
                    }
                    else
                    {
                        doSoftEncode();
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, Log.getStackTraceString(e));
                    if (null != mCallback)
                    {
                        mCallback.onSendError(-100);
                    }
                    try
                    {
                        Thread.sleep(3000);
                    }
                    catch (InterruptedException e1)
                    {
                        e1.printStackTrace();
                    }

                }
            }
        }
    }

    /**
     * The flag is set first so both loops run, and the codec is started before the capture thread
     * can queue input into it.
     */
    public void doEncStart()
    {
        mediaCodecStart.set(true);

        if (mediaCodec != null)
        {
            mediaCodec.start();
        }

        encodeThread = new EncodeThread();
        encodeThread.start();
        capThread = new CapThread();
        capThread.start();
    }

    /**
     * After this the queue is null, so later addData calls and captures have no effect. Errors
     * while stopping are only logged, and the run flag is cleared whatever happens.
     */
    public void doEncStop()
    {
        try {
            if (dataQueue != null)
                dataQueue.clear();
            dataQueue = null;
            hasFrame.set(false);
            if (handlerThread != null)
                handlerThread.quit();

            if (mediaCodec != null)
                mediaCodec.stop();
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
        mediaCodecStart.set(false);
    }

    protected boolean bPause;

    public void doPause()
    {
        bPause = true;
    }

    public void doResume()
    {
        bPause = false;
    }

    /**
     * Clears the run flag, then waits up to 2 s for each thread before repeating the queue cleanup
     * and stopping and releasing the codec. It needs doEncStart to have created both threads.
     */
    public void doRelease()
    {
        Log.i(TAG, "");
        Log.i("CameraUtils", "doRelease");
        mediaCodecStart.set(false);

        try {
            encodeThread.join(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try
        {
            capThread.join(2000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        if (dataQueue != null)
            dataQueue.clear();
        dataQueue = null;
        hasFrame.set(false);
        if (handlerThread != null)
            handlerThread.quit();

        try
        {
            if (mediaCodec != null)
            {
                mediaCodec.stop();
                mediaCodec.release();
                mediaCodec = null;
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
        Log.i("CameraUtils", "doRelease end");
    }


    private CapThread capThread;
    private EncodeThread encodeThread;
    private byte[] outData;
    /**
     * Run flag for both worker loops: doEncStart sets it, doEncStop and doRelease clear it.
     */
    private volatile AtomicBoolean mediaCodecStart = new AtomicBoolean(false);
    /**
     * True only while sendEncodedPicture runs.
     */
    private volatile AtomicBoolean encodeIng = new AtomicBoolean(false);

    /**
     * On API 21+ it is called after each sent output and asks the encoder for sync frames. The
     * first call only records the time (count 1); the next two requests come at least 300 ms apart
     * (count 2, then 3); after that a request comes at most every 5000 ms.
     */
    private void updateFrame(MediaCodec mediaCodec)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (timestamp == 0)
            {
                timestamp = System.currentTimeMillis();
                count++;
            }
            else
            {
                if (count < 3)
                {
                    if (System.currentTimeMillis() - timestamp >= 300)
                    {
                        Bundle params = new Bundle();
                        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                        mediaCodec.setParameters(params);
                        count++;
                        timestamp = System.currentTimeMillis();
                    }
                }
                else
                {
                    if (System.currentTimeMillis() - timestamp >= 5000)
                    {
                        Bundle params = new Bundle();
                        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                        mediaCodec.setParameters(params);
                        timestamp = System.currentTimeMillis();
                    }
                }
            }
        }
    }

    protected int doEncode()
    {
        // Waits up to 30 ms for encoded output. Buffer-set changes refresh the array and return 0.
        // A format change reads csd-0 and csd-1 into a combined buffer and returns 0. A timeout
        // sleeps 5 ms and returns 0. Any other negative index is returned as is.
        if (!hasFrame.get())
        {
            return 0;
        }
        // get output buffers for encode
        ByteBuffer[] inputBuffers = mediaCodec.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int ret = 0;

        int outputBufferIndex = mediaCodec.dequeueOutputBuffer(info, 30000);
        if (outputBufferIndex < 0)
        {
            switch (outputBufferIndex)
            {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                {
                    inputBuffers = mediaCodec.getOutputBuffers();
                    Log.w(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                    break;
                }
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                {

                    Log.w(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
                    MediaFormat format = mediaCodec.getOutputFormat();
                    ByteBuffer sps = format.getByteBuffer("csd-0");
                    ByteBuffer pps = format.getByteBuffer("csd-1");
                    ByteBuffer mBuffer = ByteBuffer.wrap(new byte[sps.capacity() + pps.capacity()]);
                    mBuffer.put(sps);
                    mBuffer.put(pps);
                    return ret;

                }
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                {

                    try
                    {
                        // wait 5ms
                        Thread.sleep(5, 0);
                    }
                    catch (InterruptedException e)
                    {
                    }
                    return ret;
                }
                default:
                {
                    Log.w(TAG, " ERROR outputBufferIndex=" + outputBufferIndex);
                    return outputBufferIndex;
                }
            }

        }
        else
        {

            // The bytes are copied into the shared outData before releaseOutputBuffer, because the
            // codec may reuse the buffer once it is released. The flags are passed on as the media
            // type.
            ByteBuffer buf = inputBuffers[outputBufferIndex];
            buf.rewind();
            buf.get(outData, 0, info.size);
            buf.rewind();
            buf = null;
            final byte[] data = outData;
            final int length = info.size;
            final long ptsUs = info.presentationTimeUs;
            final int mediaType = info.flags;
            mediaCodec.releaseOutputBuffer(outputBufferIndex, false);

            // If the loop was stopped while waiting, this output is dropped without sending.
            if (!mediaCodecStart.get())
            {
                return ret;
            }
            encodeIng.set(true);
            ret = pushTask.sendEncodedPicture(data, length, ptsUs, mediaType);
            encodeIng.set(false);
            updateFrame(mediaCodec);
        }
        return ret;
    }


    /**
     * NV21按角度旋转
     */
    public static byte[] rotateCameraPreview(int degree, byte[] rawData, int width, int height)
    {
        // Any degree other than 90, 180 or 270 returns the same input array.
        switch (degree)
        {
            case 90:
                return rotateCW(rawData, width, height);
            case 180:
                return rotate180(rawData, width, height);
            case 270:
                return rotateCCW(rawData, width, height);
            default:
                return rawData;
        }
    }


    /**
     * 顺时针旋转90度
     *
     * @param input  原数据
     * @param width  原宽
     * @param height 原高
     * @return 旋转后数据
     */
    public static byte[] rotateCW(byte[] input, int width, int height)
    {
        // The output is height x width. Each source column x is read from the bottom row up; for
        // example, with width 4 and height 2 the first output row is input[4], input[0]. Chroma
        // pairs are read column pair by column pair from the right and written backwards from the
        // last byte.
        byte[] output = new byte[width * height * 3 / 2];
        // rotate Y
        int k = 0;
        for (int x = 0; x < width; x++)
        {
            for (int y = height - 1; y >= 0; y--)
            {
                output[k++] = input[y * width + x];
            }
        }
        // rotate U, written from the end of the buffer
        int j = width * height * 3 / 2 - 1;
        for (int x = width - 1; x > 0; x = x - 2)
        {
            int uIndex = width * height;
            for (int y = 0; y < height / 2; y++)
            {
                output[j--] = input[uIndex + x];
                output[j--] = input[uIndex + (x - 1)];
                uIndex += width;
            }
        }
        return output;
    }

    /**
     * 旋转180度（仅Y分量）
     */
    public static byte[] rotate180(byte[] input, int width, int height)
    {
        // Reverses the bytes: output[0] = input[w*h-1], output[1] = input[w*h-2], and so on.
        byte[] output = new byte[width * height];
        int i = 0;
        int count = 0;
        for (i = width * height - 1; i >= 0; i--)
        {
            output[count] = input[i];
            count++;
        }
        return output;
    }

    /**
     * 逆时针旋转90度
     */
    public static byte[] rotateCCW(byte[] input, int width, int height)
    {
        // The output is height x width. Source columns are read from right to left, each from top
        // to bottom; chroma pairs are written forwards from index w*h.
        byte[] output = new byte[width * height * 3 / 2];
        // rotate Y
        int k = 0;
        for (int x = width - 1; x >= 0; x--)
        {
            for (int y = 0; y < height; y++)
            {
                output[k++] = input[y * width + x];
            }
        }
        // rotate U, written from the start of the chroma area
        int j = width * height;
        for (int x = width - 1; x > 0; x = x - 2)
        {
            int uIndex = width * height;
            for (int y = 0; y < height / 2; y++)
            {
                output[j++] = input[uIndex + (x - 1)];
                output[j++] = input[uIndex + x];
                uIndex += width;
            }
        }
        return output;
    }

    /**
     * For each luma column x from the right, the index maxY - (y*w + x) works out to w*(h-1-y) +
     * x, so rows are read bottom up; x = w-1, y = 0 reads the last pixel. For chroma, the pair at
     * byte x-1 and then byte x is taken from chroma row h/2-1-y.
     */
    private byte[] rotateYUVDegree270AndMirror(byte[] tempData, int imageWidth, int imageHeight)
    {
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
        // Rotate and mirror the Y luma
        int i = 0;
        int maxY = 0;
        for (int x = imageWidth - 1; x >= 0; x--)
        {
            maxY = imageWidth * (imageHeight - 1) + x * 2;
            for (int y = 0; y < imageHeight; y++)
            {
                yuv[i] = tempData[maxY - (y * imageWidth + x)];
                i++;
            }
        }

        // Rotate and mirror the U and V color components
        int uvSize = imageWidth * imageHeight;
        i = uvSize;
        int maxUV = 0;
        for (int x = imageWidth - 1; x > 0; x = x - 2)
        {
            maxUV = imageWidth * (imageHeight / 2 - 1) + x * 2 + uvSize;
            for (int y = 0; y < imageHeight / 2; y++)
            {
                yuv[i] = tempData[maxUV - 2 - (y * imageWidth + x - 1)];
                i++;
                yuv[i] = tempData[maxUV - (y * imageWidth + x)];
                i++;
            }
        }
        return yuv;
    }

    /**
     * Starts the encoder and feeds it blank I420 frames until it yields either a format change,
     * returned as csd-0 followed by csd-1, or an output whose flags are exactly
     * BUFFER_FLAG_CODEC_CONFIG, returned as is. The finally block stops and releases the encoder
     * on every path, so it cannot be reused. Returns null for a null encoder or after an
     * exception.
     */
    public static byte[] getPPSAndSPSData(MediaCodec encoder, Configure cfg)
    {
        if (encoder == null)
        {
            return null;
        }

        encoder.start();
        byte[] outData = null;
        try
        {
            // get input and output buffer for encode
            int timoutUs = 1000000 / cfg.getFramerate();
            while (true)
            {
                ByteBuffer[] inputBuffers = encoder.getInputBuffers();
                ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
                // Sized from the configured dimensions, which gives the same byte count as the
                // transposed size buildMediaCodec may use.
                byte[] rawData = new byte[cfg.getVideoWidth() * cfg.getVideoHeight() * 3 / 2];
                // first put one blank frame to encoder
                int index = encoder.dequeueInputBuffer(timoutUs);
                if (index >= 0)
                {
                    ByteBuffer buffer = inputBuffers[index];
                    buffer.clear();
                    buffer.put(rawData, 0, rawData.length);
                    // The size is the buffer's full capacity, with a fixed timestamp of 100,000
                    // microseconds.
                    encoder.queueInputBuffer(index, 0, buffer.capacity(), 100000, 0);
                }
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // get encoded frame into BufferInfo
                int outputBufferIndex = encoder.dequeueOutputBuffer(info, timoutUs);
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                {
                    MediaFormat format = encoder.getOutputFormat();
                    ByteBuffer sps = format.getByteBuffer("csd-0");
                    ByteBuffer pps = format.getByteBuffer("csd-1");
                    ByteBuffer mBuffer = ByteBuffer.wrap(new byte[sps.capacity() + pps.capacity()]);
                    mBuffer.put(sps);
                    mBuffer.put(pps);
                    return mBuffer.array();
                }
                else if (outputBufferIndex >= 0)
                {
                    ByteBuffer buf = outputBuffers[outputBufferIndex];
                    outData = new byte[info.size];
                    buf.get(outData);
                    buf.rewind();
                    buf = null;
                    if (info.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
                    {
                        return outData;
                    }
                    else
                    {
                        encoder.releaseOutputBuffer(outputBufferIndex, false);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        finally
        {
            try
            {
                encoder.stop();
            }
            catch (Exception e)
            {
                Log.e(TAG, Log.getStackTraceString(e));
            }
            try
            {
                encoder.release();
            }
            catch (Exception e)
            {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        return null;
    }

}
