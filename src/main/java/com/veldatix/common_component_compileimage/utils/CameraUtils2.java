/*
 * Wraps the legacy android.hardware.Camera API for one camera session at a time. openCamera opens
 * a device through safeCameraOpen, initParameters picks preview and picture sizes through
 * DisplayConfiguration and the display rotation, and a startPreview overload attaches either a
 * SurfaceHolder or a SurfaceTexture. Every preview frame passes through saveOneFrame, which
 * encodes one NV21 frame to JPEG on a single-thread executor when setSaveOneFrame has asked for
 * it, and then goes to the PreviewFrame callback. takePhoto captures a full JPEG that PicCallback
 * rotates, mirrors for the front camera, writes to disk and can follow with a full reopen. Focus
 * comes from screen taps or, when sensorAutofocus is set, from the accelerometer once the device
 * settles after moving; the expected call order is openCamera, then startPreview, then
 * stopPreview.
 */
package com.veldatix.common_component_compileimage.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.veldatix.common_component_compileimage.utils.camera.DisplayConfiguration;
import com.veldatix.common_component_compileimage.utils.camera.Size;
import com.veldatix.commonlibrary.base.DeviceInfo;
import com.veldatix.commonlibrary.base.utils.LogUtils;
import com.libyuv.util.YuvUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 基于android.hardware.Camera的相机工具类
 * <p>
 * 根据DisplayConfiguration选择预览与图片的分辨率
 */
public class CameraUtils2 {

    /**
     * Sentinel for "no camera chosen"; the find methods also return -1 when no camera faces the
     * requested way, so their results can be passed straight to isCameraIdValid.
     */
    private static final int INVALID_CAMERA_ID = -1;
    /**
     * These statuses drive the accelerometer state machine in initAutofocus; STATUS_NONE means no
     * reference reading has been stored yet.
     */
    public static final int STATUS_NONE = 0; //静止状态
    public static final int STATUS_STATIC = 1; //开始静止
    public static final int STATUS_MOVE = 2; //移动
    /**
     * Milliseconds the device must stay still after a movement before the sensor listener triggers
     * autoOnTouch, measured from lastStaticStamp.
     */
    public static final int DELAY_DURATION = 300; //延时

    private static final int resolutionWidth = 1920;

    /**
     * SensorManager长频采集和分析传感器数据
     */
    private SensorManager mSensorManager;
    /**
     * 传感器信息回调
     */
    private SensorEventListener mSensorListener;

    /**
     * 预览 SurfaceTexture
     */
    private SurfaceTexture mSurfaceTexture;
    /**
     * 预览 SurfaceHolder
     */
    private SurfaceHolder mHolder;

    /**
     * Replaced on every accelerometer reading and used only to read the current wall-clock time in
     * milliseconds.
     */
    Calendar mCalendar;


    private OrientationEventListener mOrientationListener; // 屏幕方向改变监听器

    private FlashCallBack flashStatusCallBack;//闪光灯回调

    private DisplayConfiguration displayConfiguration;//屏幕配置，用于获取最佳预览与图片尺寸
    private FocusTouchCallBack focusTouchCallBack;//触屏获取的聚焦信息回调
    private TakePhotoCallBack takePhotoCallBack;
    private PreviewFrame preCallBack;//预览回调接口
    private OneFrameCallBack saveOnFrameCallBack;//保存一帧图片回调
    private Camera.AutoFocusCallback autoFocusCallback;
    /**
     * Assigned only by safeCameraOpen and set back to null by stopPreview after release, so a
     * non-null value means a camera is held by this object.
     */
    private Camera camera;
    /**
     * Holds the callback of the capture started by takePhoto; stopPreview drops the reference.
     */
    private PicCallback picCallback;

    //传感器基础数据
    private final float alpha = 0.8f;//权益系数
    /**
     * The distance it is compared with is built from whole-number differences, so any change of
     * one unit on an axis already exceeds it.
     */
    private final double moveIs = 0.03; //设备晃动时，三轴感应数据变化的最小值 ，会需要晃动设备才行
    private Sensor lightSensor; //环境光传感器
    /**
     * Raised when the device becomes still after moving and cleared when the centre focus fires or
     * restParams runs, so one settle gives at most one focus.
     */
    boolean canFocusIn = false;
    //控制变量
    private boolean previewing = false;//标记相机是否处于预览状态中
    private boolean isOpen = false;//相机打开标识
    /**
     * Starts at 1, so the first switchCamera looks for the front camera; the value flips whether
     * or not a camera is found.
     */
    private int cameraPosition = 1;//1代表后置摄像头，0代表前置摄像头
    /**
     * Stored by openCamera before initParameters; reStartCamera and PicCallback reopen this same
     * id.
     */
    private int cameraId = INVALID_CAMERA_ID;
    /**
     * Remembered from the last startPreview so restarts replay the same choice and stopPreview
     * knows whether a sensor listener needs removing.
     */
    private boolean sensorAutofocus = false;//传感器自动聚焦开关
    /**
     * True from the start of a focus-area request until onAutoFocus runs; while true, taps are
     * ignored and the sensor listener resets its state.
     */
    private boolean isFocusing = false;//聚焦中不执行传感器回调

    /**
     * Clockwise degrees, one of 0, 90, 180 or 270 once setCameraDisplayOrientation has run;
     * isCameraRotated, calculateTapArea and both save paths read it.
     */
    private int rotaResult = 0;//画面旋转角度
    private int mOrientation = 0;//屏幕方向监听器得到的方向

    /**
     * Shared by saveOneFrame and PicCallback, so frame saves and photo saves run one after another
     * on one thread; stopPreview shuts it down and both save paths create a new one when they find
     * it shut down.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();//保存图片的单线程池
    private AtomicBoolean saveOneFrame = new AtomicBoolean(false);// 标记是否是保存预览图中一帧图片的操作，避免两个保存预览图中一帧图片的操作同时进行
    /**
     * Raised when a frame has been handed to the executor so that frames arriving before that task
     * finishes are not queued as well; only the task clears it.
     */
    private final AtomicBoolean frameTaskQueued = new AtomicBoolean(false);

    //分辨率大小
    private Size pictureSize;
    /**
     * After initParameters this is the size the camera reports back, which is not always the
     * requested one; the frame save treats it as the NV21 buffer's width and height.
     */
    private Size previewSize;

    //获取支持的预览尺寸
    private static List<Size> getPreviewSizes(Camera.Parameters parameters) {
        // A null supported list falls back to the single current preview size, so the result is
        // empty only if that is null too.
        List<Camera.Size> list = parameters.getSupportedPreviewSizes();
        List<Size> result = new ArrayList<>();
        if (list == null) {
            Camera.Size cameraSize = parameters.getPreviewSize();
            if (cameraSize != null) {
                result.add(new Size(cameraSize.width, cameraSize.height));
            }
            return result;
        }
        for (Camera.Size size : list) {
            result.add(new Size(size.width, size.height));
        }
        return result;
    }

    //获取支持的图片尺寸
    private static List<Size> getPictureSizes(Camera.Parameters parameters) {
        // Same fallback as getPreviewSizes, using the current picture size.
        List<Camera.Size> list = parameters.getSupportedPictureSizes();
        List<Size> result = new ArrayList<>();
        if (list == null) {
            Camera.Size cameraSize = parameters.getPictureSize();
            if (cameraSize != null) {
                result.add(new Size(cameraSize.width, cameraSize.height));
            }
            return result;
        }
        for (Camera.Size size : list) {
            result.add(new Size(size.width, size.height));
        }
        return result;
    }

    /**
     * 获取相机方向
     */
    public static int getDisplayRotation(Activity activity) {
        // Maps the Surface rotation constant to degrees; any value outside the four constants
        // yields 0.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }

    /**
     * 查找前置摄像头，常用的
     */
    public static int findFrontFacingCamera() {
        // Returns the index of the first front-facing camera, or -1 when there is none, including
        // on a device with no cameras; other methods call it each time they need to know whether
        // cameraId is the front camera.
        int cameraId = -1;
        // Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                Log.d("CameraUtil", "Camera found");
                break;
            }
        }
        return cameraId;
    }

    /**
     * 查找后置摄像头
     */
    public static int findBackFacingCamera() {
        // Returns the first back-facing index, or -1 when none exists.
        int cameraId = -1;
        // Search for the back facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    /**
     * 计算预览帧的大小
     */
    private static Camera.Size getSupportSize(List<Camera.Size> sizes, int width, int height) {
        double targetRadio = 0;
        if (height > width) {
            targetRadio = (double) height / width;
        } else {
            targetRadio = (double) width / height;
        }
        Camera.Size optimalSize = null;
        int ss = 0;

        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                if (lhs.width > rhs.width) {
                    return -1;
                } else if (lhs.width == rhs.width) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRadio) > 0.3) {
                continue;
            }
            if (size.width > ss && size.width <= resolutionWidth) {
                optimalSize = size;
                ss = size.width;
            }
        }
        if (optimalSize == null) {
            return getSupportSize(sizes, 1920);
        }
        return optimalSize;
    }

    /**
     * 使用不超过指定宽度的最大尺寸
     */
    private static Camera.Size getSupportSize(List<Camera.Size> sizes, int width) {
        if (sizes == null)
            return null;
        if (sizes.size() == 1)
            return sizes.get(0);
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                if (lhs.width > rhs.width) {
                    return -1;
                } else if (lhs.width == rhs.width) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        for (int i = 0; i < sizes.size(); i++) {
            if (sizes.get(i).width <= width) {
                return sizes.get(i);
            }
        }
        return sizes.get(sizes.size() - 1);
    }

    /**
     * 获取设备屏幕尺寸
     *
     * @return 0宽 ,1高
     */
    public static int[] getScreen(Context context) {
        // Below API 17 getMetrics is used; from 17 getRealMetrics reports the full display without
        // subtracting system decorations. The values follow the current orientation, so width and
        // height swap when the screen rotates.
        int width = 0;
        int height = 0;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (Build.VERSION.SDK_INT < 17) {
            display.getMetrics(metrics);
        } else {
            display.getRealMetrics(metrics);
        }
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        return new int[]{width, height};
    }


    public CameraUtils2() {
    }


    /**
     * 动态切换摄像头
     *
     * @param context              上下文
     * @param displayConfiguration 屏幕配置，便于获取预览尺寸
     * @param mHolder              holder
     * @param sensorAutofocus      是否使用重力感应器聚焦
     * @param frame                每帧回调
     */
    public void switchCamera(Context context, DisplayConfiguration displayConfiguration, SurfaceHolder mHolder, boolean sensorAutofocus, PreviewFrame frame) {
        // FEATURE_CAMERA reports a back-facing camera; without it the method returns before
        // cameraPosition changes.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // Device does not support cameras.
            return;
        }

        int newCameraId;
        // cameraPosition tells which side is open now, so the lookup is for the opposite side.
        if (cameraPosition == 1) {
            newCameraId = findFrontFacingCamera();
            cameraPosition = 0;
        } else {
            newCameraId = findBackFacingCamera();
            cameraPosition = 1;
        }
        if (isCameraIdValid(newCameraId)) {
            // isOpen must be false or openCamera returns at once; the safeCameraOpen inside it
            // then stops and releases the current camera, which also clears previewing so the
            // startPreview that follows passes its guard.
            isOpen = false;
            // Cleared so the new camera accepts taps even when the old one had a focus request
            // whose onAutoFocus never arrived.
            isFocusing = false;
            openCamera(context, newCameraId, displayConfiguration, frame);
            startPreview(context, mHolder, sensorAutofocus);
        }
    }

    /**
     * 动态切换摄像头
     *
     * @param context              上下文
     * @param displayConfiguration 屏幕配置，便于获取预览尺寸
     * @param mSurfaceTexture      holder
     * @param sensorAutofocus      是否使用重力感应器聚焦
     * @param frame                每帧回调
     */
    public void switchCamera(Context context, DisplayConfiguration displayConfiguration, SurfaceTexture mSurfaceTexture, boolean sensorAutofocus, PreviewFrame frame) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // Device does not support cameras.
            return;
        }

        int newCameraId;
        if (cameraPosition == 1) {
            newCameraId = findFrontFacingCamera();
            cameraPosition = 0;
        } else {
            newCameraId = findBackFacingCamera();
            cameraPosition = 1;
        }
        // Same reopen sequence as the SurfaceHolder overload, ending with the texture variant of
        // startPreview.
        if (isCameraIdValid(newCameraId)) {
            isOpen = false;
            isFocusing = false;
            openCamera(context, newCameraId, displayConfiguration, frame);
            startPreview(context, mSurfaceTexture, sensorAutofocus);
        }
    }

    public boolean isPreviewing() {
        // All three must hold: the preview was started, the open finished, and a
        // DisplayConfiguration was supplied.
        return previewing && isOpen && displayConfiguration != null;
    }

    /**
     * Changes only the flag and calls nothing on the camera; startPreview refuses to run while it
     * is true.
     */
    public void setPreviewing(boolean previewing) {
        this.previewing = previewing;
    }

    /**
     * 查找相机，打开相机
     *
     * @param context              上下文
     * @param cameraId             相机Id，使用Camera.open时的指定摄像头id
     * @param displayConfiguration 屏幕配置，便于获取预览尺寸
     * @param frame                预览数据回调
     */
    public void openCamera(Context context, int cameraId, DisplayConfiguration displayConfiguration, PreviewFrame frame) {

        try {
            // Stored before the open is attempted, so reStartCamera and PicCallback reuse it even
            // after a failed open.
            this.displayConfiguration = displayConfiguration;

            // While isOpen is true the current camera is kept and nothing reopens; otherwise
            // safeCameraOpen stops and releases any previous camera before opening the new id.
            if (isOpen || !safeCameraOpen(context, cameraId)) {
                LogUtils.e("CameraUtils", "openCameraError:" + "isOpen:" + isOpen + "," + "Camera:" + (camera == null));
                return;
            }

            //屏幕方向改变监听器
            mOrientationListener = new OrientationEventListener(context) {

                @Override
                public void onOrientationChanged(int orientation) {
                    mOrientation = orientation;
                }

            };
            mOrientationListener.enable();

            preCallBack = frame;
            // Must be set before initParameters, because setCameraDisplayOrientation and the
            // front-camera checks read this field rather than the parameter.
            this.cameraId = cameraId;

            initParameters(context);//初始化参数

            // Called after initParameters so the view gets the size read back from the camera; the
            // values are in sensor orientation and are not swapped by rotaResult.
            if (frame != null) {
                frame.onLayoutView(previewSize.width, previewSize.height);//通知View布局的大小
            }
            int[] temp = new int[2];
            int max_fps = 25;
            camera.getParameters().getPreviewFpsRange(temp);
            max_fps = temp[1];
            max_fps = max_fps / 2000;
            //获取预览数据，回调
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {//这里的data就是原始的帧图像数据
                    if (data == null) return;
                    saveOneFrame(data, camera.getParameters().getPreviewFormat());
                    if (preCallBack != null) {
                        preCallBack.onPreviewFrame(data, camera);//回调预览数据
                    }
                }
            });
            // The flash result is reported only here, so bindFlashStatusCallBack must be called
            // before openCamera for it to arrive.
            if (flashStatusCallBack != null) {
                flashStatusCallBack.hasFlashCallBack(CameraUtils2.this.hasFlash());//返回闪光灯可以否使用回调
            }
            // Set last, so an exception anywhere above leaves isOpen false and a later openCamera
            // can try again.
            isOpen = true;


        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("CameraUtils", "openCameraError:" + "isOpen:" + isOpen + "," + "Camera:" + (camera == null));
        }
    }


    /**
     * 开启预览 使用SurfaceTexture
     *
     * @param context         上下文
     * @param mSurfaceTexture 预览窗口
     * @param sensorAutofocus 是否重力感应聚焦
     */
    public void startPreview(Context context, SurfaceTexture mSurfaceTexture, boolean sensorAutofocus) {
        // Returns while a preview is running or no camera is held; stopPreview is what clears
        // previewing, so a restart has to go through it.
        if (previewing || camera == null) {
            LogUtils.e("CameraUtils", "startCameraError:" + "previewing:" + previewing + "," + "Camera:" + (camera == null));
            return;
        }
        try {
            // Clearing the other surface field lets reStartCamera and PicCallback tell which
            // overload to replay: a texture with a null holder means this one.
            this.mHolder = null;
            this.mSurfaceTexture = mSurfaceTexture;
            // An IOException from attaching the texture is logged and leaves previewing false.
            camera.setPreviewTexture(mSurfaceTexture);
            camera.startPreview();
            this.sensorAutofocus = sensorAutofocus;
            // A fresh listener is built on every start and registered on the default
            // accelerometer; stopPreview removes it again.
            if (sensorAutofocus) {
                initAutofocus(context);
                registerListener();
            }
            // Set only after the preview started without an exception.
            previewing = true;
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.e("CameraUtils", "startCameraError:" + Log.getStackTraceString(e));
        }
    }

    /**
     * 开启预览 使用SurfaceHolder
     *
     * @param context         上下文
     * @param mHolder         预览窗口
     * @param sensorAutofocus 是否重力感应聚焦
     */
    public void startPreview(Context context, SurfaceHolder mHolder, boolean sensorAutofocus) {
        if (previewing || camera == null) {
            LogUtils.e("CameraUtils", "startCameraError:" + "previewing:" + previewing + "," + "Camera:" + (camera == null));
            return;
        }
        try {
            // Cleared so a capture can run again after a preview restarted following takePhoto.
            isTakingPhoto.set(false);
            this.mSurfaceTexture = null;
            // The texture field was cleared above, so a stored holder with a null texture tells
            // restarts to use this overload.
            this.mHolder = mHolder;
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            camera.setPreviewDisplay(mHolder);
            camera.startPreview();
            this.sensorAutofocus = sensorAutofocus;
            if (sensorAutofocus) {
                initAutofocus(context);
                registerListener();
            }
            previewing = true;
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.e("CameraUtils", "startCameraError:" + Log.getStackTraceString(e));
        }
    }

    /**
     * 停止预览并释放相机
     *
     * @param context 上下文
     */
    public void stopPreview(Context context) {
        // safeCameraOpen calls this before every open, so it runs on each switch and restart and
        // has to cope with no camera being held.
        try {
            isTakingPhoto.set(false);
            if (camera != null) {
                Log.e("stopPreview", "stopPreview");
                try {
                    // The torch is switched off while the camera can still take parameters, before
                    // it is released.
                    setFlashLed(context,false);
                    // The preview callback is removed first so no frame reaches saveOneFrame while
                    // the camera is being stopped and released.
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                    camera.release();
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e("CameraUtils", "closeCameraError:" + Log.getStackTraceString(e));
                }
                // Nulled even when stopping or releasing threw, so the next safeCameraOpen starts
                // from an empty state.
                camera = null;
            }
            if (mOrientationListener != null) {
                mOrientationListener.disable();
                mOrientationListener = null;
            }
            previewing = false;
            isOpen = false;
            isFocusing = false;
            picCallback = null;
            saveOneFrame.set(false);
            // The listener exists only when the last start asked for sensor focus;
            // unregisterListener also drops the reference.
            if (sensorAutofocus) {
                unregisterListener();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("CameraUtils", "closeCameraError:" + Log.getStackTraceString(e));
        } finally {
            // Runs on every call, including the stop inside each open; tasks already queued still
            // run after shutdown, and the save paths create a new executor when they need one.
            executorService.shutdown();
        }
    }


    //开关 开,闪光灯
    public void setFlashLed(Context context, boolean open) {
        if (camera == null || !isSupportCameraLedFlash(context)) {
            return;
        }
        try {
            // 获取到相机对象的参数
            Camera.Parameters parameters = camera.getParameters();
            // A null list means the camera exposes no flash modes; the parameters are then written
            // back unchanged.
            List<String> flashModes = parameters.getSupportedFlashModes();
            // 在常亮和关闭之间切换闪光灯模式
            if (flashModes != null) {
                if (open) {
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else {
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF))
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
            }
            // Any failure here, including a rejected flash mode, is printed and swallowed.
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //是否可以使用闪光灯
    public boolean hasFlash() {
        // Returns true whenever the supported flash-mode list is non-null, whatever modes it
        // holds; any exception, including the one thrown when no camera is held, yields false.
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes != null) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 保存预览图中的一帧图片
     * <p>
     * 注意！！此时保存的图片依旧是旋转过后的图片
     */
    private void saveOneFrame(final byte[] bytes, final int defineType) {
        // The flag is raised by setSaveOneFrame. Only the next frame after the request is encoded:
        // one task is queued at a time, and it clears the flag when it finishes.
        if (!saveOneFrame.get() || !frameTaskQueued.compareAndSet(false, true)) {
            return;
        }
        // startPhoto runs on the preview callback's thread, before the work is queued.
        if (saveOnFrameCallBack != null) {
            saveOnFrameCallBack.startPhoto();
        }
        // stopPreview shuts the executor down on every open, so a save after a switch or restart
        // has to create a new one.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadExecutor();
        }
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] byteCopyData = new byte[bytes.length];
                    System.arraycopy(bytes, 0, byteCopyData, 0, bytes.length);

                    // previewSize is read when the task runs and gives the dimensions of the NV21
                    // data.
                    int dwTextureWidth = previewSize.width;
                    int dwTextureHeight = previewSize.height;
                    LogUtils.i("CameraUtils", "保存一帧图片");
                    // NV21 and I420 both take width*height*3/2 bytes, so buffers sized to the
                    // input fit either; for 1920x1080 that is 3,110,400 bytes.
                    byte[] imageCompress = new byte[byteCopyData.length];
                    byte[] i420 = new byte[byteCopyData.length];
                    //返回的是nv21数据，但是旋转的话使用i420的旋转接口，便于速度
                    YuvUtil.convertNV21ToI420(bytes, i420, dwTextureWidth, dwTextureHeight);
                    int dwTargetWidth;
                    int dwTargetHeight;

                    // A quarter turn swaps the output's sides: a 1920x1080 frame with rotaResult
                    // 90 becomes a 1080x1920 image.
                    if (rotaResult == 90 || rotaResult == 270) {
                        dwTargetWidth = dwTextureHeight;
                        dwTargetHeight = dwTextureWidth;
                    } else {
                        dwTargetWidth = dwTextureWidth;
                        dwTargetHeight = dwTextureHeight;
                    }
                    // Receives the rotation and whether the open camera is the front one, and
                    // writes the result into imageCompress at the target size.
                    YuvUtil.compressI420(i420, dwTextureWidth,
                            dwTextureHeight, imageCompress, dwTargetWidth, dwTargetHeight, rotaResult, cameraId == findFrontFacingCamera());

                    Bitmap bitmap = Bitmap.createBitmap(dwTargetWidth, dwTargetHeight, Bitmap.Config.ARGB_8888);
                    //将byte数组转换为Bitmap图片
                    YuvUtil.convertI420ToBitmap(imageCompress, bitmap, dwTargetWidth, dwTargetHeight);
                    // The path comes from the callback; parent directories are created when the
                    // file does not exist yet.
                    File file = new File(saveOnFrameCallBack.filePath);
                    File fileDir = file.getParentFile();
                    if (!file.exists()) {
                        fileDir.mkdirs();//返回是否创建成功，一般都为true，如果不存在则创建多级目录
                    }
                    FileOutputStream outStream = new FileOutputStream(saveOnFrameCallBack.filePath);
                    Log.i("CameraUtis", saveOnFrameCallBack.filePath);

                    // Encoded as JPEG at quality 100 whatever extension the path has.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                    outStream.close();
                    // endPhoto runs on the executor thread here, not on the main thread; the
                    // callback is cleared afterwards so one request reports once.
                    if (saveOnFrameCallBack != null) {
                        saveOnFrameCallBack.endPhoto(saveOnFrameCallBack.filePath, true, null);
                        saveOnFrameCallBack = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in conversion or writing reports the exception message and
                    // clears the callback.
                    if (saveOnFrameCallBack != null) {
                        saveOnFrameCallBack.endPhoto(null, false, e.getMessage());
                        saveOnFrameCallBack = null;
                    }
                } finally {
                    // Both flags are cleared on success and on failure, so the next
                    // setSaveOneFrame can start a new save.
                    saveOneFrame.set(false);
                    frameTaskQueued.set(false);
                }
            }
        });
    }


    /**
     * 安全的打开指定Id的摄像头，并销毁之前的Camera实例
     *
     * @param context  上下文
     * @param cameraId 相机Id，使用Camera.open时的指定摄像头id
     * @return 是否成功打开相机
     */
    private boolean safeCameraOpen(Context context, int cameraId) {
        // Returns true only when a camera object was obtained for the given id.
        boolean qOpened = false;
        try {
            // Releases the previous camera and resets the state flags before the new open.
            stopPreview(context);
            // With an invalid id no open is attempted; stopPreview has already nulled camera, so
            // the method returns false.
            if (isCameraIdValid(cameraId))
                camera = Camera.open(cameraId);
            // An exception from Camera.open, for example when the device is busy, is logged and
            // leaves camera null, so false is returned.
            qOpened = (camera != null);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("CameraUtils", "safeCameraOpen:" + Log.getStackTraceString(e));
        }
        return qOpened;
    }


    /**
     * 初始化默认最佳预览帧与图片帧大小
     */
    private void initParameters(Context context) {
        // Requires an open camera; openCamera calls it right after safeCameraOpen succeeds.
        Camera.Parameters parameters = camera.getParameters();//设置照片的参数
        List<String> focusModes = parameters.getSupportedFocusModes();

        // When the camera supports both modes, the AUTO check below runs last and wins, so
        // CONTINUOUS_PICTURE stays only when AUTO is unsupported.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.cancelAutoFocus();
        }
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        // rotaResult is set here, from the open camera's info. The size choice below, the save paths
        // and isCameraRotated read it afterwards.
        setCameraDisplayOrientation(context, cameraId, camera);
        List<Size> supportedPreviewSizes = getPreviewSizes(parameters);
        List<Size> supportedPictureSizes = getPictureSizes(parameters);
        //获取预览尺寸
        if (supportedPreviewSizes.size() == 0) {
            previewSize = null;
        } else {
            // DisplayConfiguration chooses from the supported list, told whether the preview is
            // turned a quarter turn.
            previewSize = displayConfiguration.getBestPreviewSize(supportedPreviewSizes, isCameraRotated());
            String productName = DeviceInfo.getProductName(context).toLowerCase();
            //部分机型的前置摄像头使用固定分辨率
            if (cameraId == findFrontFacingCamera() && (productName.contains("s8") || productName.contains("s12") || productName.contains("u16") || productName.contains("u23") || productName.contains("u27"))) {
                previewSize = new Size(800, 600);
            }
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }
        //获取图片尺寸
        if (supportedPictureSizes.size() == 0) {
            pictureSize = null;
        } else {
            // Same selection and front-camera override as for the preview, applied to the captured
            // picture.
            pictureSize = displayConfiguration.getBestPictureSize(supportedPictureSizes, isCameraRotated());
            String productName = DeviceInfo.getProductName(context).toLowerCase();
            //部分机型的前置摄像头使用固定分辨率
            if (cameraId == findFrontFacingCamera() && (productName.contains("s8") || productName.contains("s12") || productName.contains("u16") || productName.contains("u23") || productName.contains("u27"))) {
                pictureSize = new Size(800, 600);
            }
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }

        // NV21 is the layout the frame save converts from, so this format has to stay in step with
        // saveOneFrame.
        parameters.setPreviewFormat(ImageFormat.NV21);//设置帧数据格式
        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.setRecordingHint(true);//录制模式

        // If the camera rejects the parameter set, the exception is printed and the camera keeps
        // its previous values.
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Re-reading makes previewSize match what the camera actually uses, for example its
        // earlier size when setParameters threw.
        parameters = camera.getParameters();// 重新获取一下值，此时的预览尺寸是正确的
        Camera.Size size = parameters.getPreviewSize();
        previewSize = new Size(size.width, size.height);
    }

    private int chooseFixedPreviewFps(Camera.Parameters parameters, int desiredThousandFps) {
        List<int[]> supported = parameters.getSupportedPreviewFpsRange();

        for (int[] entry : supported) {
            if ((entry[0] == entry[1]) && (entry[0] == desiredThousandFps)) {
                parameters.setPreviewFpsRange(entry[0], entry[1]);
                return entry[0];
            }
        }

        int[] tmp = new int[2];
        parameters.getPreviewFpsRange(tmp);
        int guess;
        if (tmp[0] == tmp[1]) {
            guess = tmp[0];
        } else {
            guess = tmp[1] / 2;
        }
        return guess;
    }

    /**
     * This method sets the display orientation for the camera preview output.
     * It changes whether the preview is displayed as it would appear in portrait or landscape
     *
     * @param activity the context used to get the display rotation
     * @param cameraId id of the camera whose info is used
     * @param camera   current camera object instance
     */
    private void setCameraDisplayOrientation(Context activity, int cameraId, Camera camera) {
        // Worked example: a back camera mounted at 90 degrees with the display at ROTATION_0 gives
        // (90 - 0 + 360) % 360 = 90.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        int result;
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Front example: sensor orientation 270 and display rotation 0 give (270 + 0) % 360 = 270,
        // then (360 - 270) % 360 = 90 after the mirror compensation.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else { // back-facing
            // Adding 360 keeps the value non-negative: orientation 90 with display 270 gives (90 -
            // 270 + 360) % 360 = 180.
            result = (info.orientation - degrees + 360) % 360;
        }
        // Stored before being applied so every later rotation-dependent step uses the same value
        // the preview shows.
        rotaResult = result;
        camera.setDisplayOrientation(result);
    }

    /**
     * 初始化Sensor传感器
     */
    private void initAutofocus(Context context) {
        // Only builds the listener; registerListener attaches it, and startPreview calls the two
        // in that order.
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensorListener =
                new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent sensorEvent) {
                        // Readings without a sensor object are ignored.
                        if (sensorEvent.sensor == null) return;

                        // While a focus request is pending the state is reset, so after
                        // onAutoFocus the next reading is treated as a first reading and a new
                        // focus needs a new movement.
                        if (isFocusing) {
                            restParams();
                            return;
                        }
                        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                            // Values are truncated to whole numbers, so acceleration changes under
                            // one unit on every axis never count as movement.
                            int x = (int) sensorEvent.values[0];
                            int y = (int) sensorEvent.values[1];
                            int z = (int) sensorEvent.values[2];
                            mCalendar = Calendar.getInstance();
                            long stamp = mCalendar.getTimeInMillis(); //获取当前时间毫秒
                            mCalendar.get(Calendar.SECOND);

                            // A non-zero status means a previous reading is stored in mX, mY and
                            // mZ to compare against.
                            if (STATUE != 0) {
                                float px = Math.abs(mX - x);
                                float py = Math.abs(mY - y);
                                float pz = Math.abs(mZ - z);
                                // Only the larger of the x and y changes is combined with z, and
                                // all three are whole numbers, so pf is either 0 or at least 1:
                                // changes of (0, 2, 1) give sqrt(4 + 1) = 2.24.
                                double pf = Math.sqrt(Math.max(px, py) * Math.max(px, py) + pz * pz);
                                if (pf > moveIs) {
                                    STATUE = STATUS_MOVE;
                                } else {
                                    // The first still reading after movement starts the stillness
                                    // clock and allows one focus.
                                    if (STATUE == STATUS_MOVE) {
                                        lastStaticStamp = stamp;
                                        canFocusIn = true;
                                    }
                                    if (canFocusIn) {
                                        // Example: still from t = 100 ms; a reading at t = 300
                                        // gives 200 ms and waits, and one at t = 450 gives 350 ms,
                                        // above DELAY_DURATION, so the centre focus runs once.
                                        if (stamp - lastStaticStamp > DELAY_DURATION && !isFocusing) {
                                            canFocusIn = false;
                                            if (camera != null) {
                                                try {
                                                    autoOnTouch(context);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    // Any still reading sets STATIC, so a later movement moves the
                                    // state back to MOVE and restarts the cycle.
                                    STATUE = STATUS_STATIC;
                                }
                            } else {
                                // The first reading only records a reference and a timestamp; no
                                // movement can be judged yet.
                                lastStaticStamp = stamp;
                                STATUE = STATUS_STATIC;
                            }

                            // The current reading becomes the reference for the next one.
                            mX = x;
                            mY = y;
                            mZ = z;
                        }
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int i) {
                    }
                };
    }

    /**
     * 重置参数
     */
    private void restParams() {
        // Returning to STATUS_NONE makes the next reading a fresh reference; zeroing the axes
        // clears the old one.
        STATUE = STATUS_NONE;
        canFocusIn = false;
        mX = 0;
        mY = 0;
        mZ = 0;
    }

    private float mX = 0, mY = 0, mZ = 0;
    private float mOrX = 0, mOrY = 0, mOrZ = 0;
    private long lastTime = 0;
    private long curTime = 0;
    private Boolean isMove = false;
    private float[] accelerate = new float[3];
    private int STATUE = STATUS_NONE;
    private long lastStaticStamp = 0;

    /**
     * 相机方向是否旋转了
     *
     * @return 如果已旋转返回true，否则返回false
     */
    public boolean isCameraRotated() {
        // True for 90 and 270: with a back camera at orientation 90 and the display at ROTATION_0,
        // rotaResult is 90, so sizes are matched as if width and height were swapped.
        if (rotaResult == -1) {
            throw new IllegalStateException("Rotation not calculated yet. Call configure() first.");
        } else {
            return rotaResult % 180 != 0;
        }
    }

    /**
     * 触摸屏幕聚焦
     *
     * @param context 上下文
     */
    public void focusOnTouch(Context context, MotionEvent event) {
        if (camera == null) {
            return;
        }
        if (isFocusing) {
            return;
        }

        int action = event.getAction();
        // Only the first touch of a gesture starts focusing; moves and lifts are ignored.
        if (action == MotionEvent.ACTION_DOWN) {
            // Created once and then shared with autoOnTouch; it clears isFocusing and reports the
            // outcome.
            if (autoFocusCallback == null) {
                autoFocusCallback = new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        isFocusing = false;
                        if (focusTouchCallBack != null) {
                            focusTouchCallBack.endFocus(success);
                        }
                    }
                };
            }

            Camera.Parameters params = camera.getParameters();
            // Without focus-area support the camera focuses on its default area; isFocusing stays
            // false and startFocus is not reported.
            if (params.getMaxNumFocusAreas() <= 0) {//如果设备不支持代表相机窗口的聚焦区域只能使用默认的窗口中心聚焦
                camera.autoFocus(autoFocusCallback);
                return;
            }

            // 如果支持点触自动聚焦模式
            isFocusing = true;
            Rect focusRect =
                    calculateTapArea(
                            context, event.getRawX(), event.getRawY(), 1f);
            // AUTO is needed for an area-driven focus; cancelAutoFocus stops any focus still
            // running before the new area is set.
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.cancelAutoFocus();
            if (focusTouchCallBack != null) {
                focusTouchCallBack.startFocus(event.getRawX(), event.getRawY());
            }
            List<Camera.Area> focusAreas = new ArrayList<>();
            // Camera.Area weights range from 1 to 1000; with a single area the weight has nothing
            // to compete with.
            focusAreas.add(new Camera.Area(focusRect, 600));
            params.setFocusAreas(focusAreas);

            // If the camera rejects the new area the exception is swallowed and autoFocus still
            // runs with the previous settings.
            try {
                camera.setParameters(params);
            } catch (Exception e) {//某些设备会有异常
                e.printStackTrace();
            }

            camera.autoFocus(autoFocusCallback);
        }
    }

    /**
     * 从屏幕中心聚焦
     *
     * @param context 上下文
     */
    private void autoOnTouch(Context context) {
        // Same focus request as focusOnTouch, aimed at the screen centre; the sensor listener
        // calls it after the device settles.
        if (camera == null) {
            return;
        }
        if (isFocusing) {
            return;
        }

        if (autoFocusCallback == null) {
            autoFocusCallback = new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    isFocusing = false;
                    if (focusTouchCallBack != null) {
                        focusTouchCallBack.endFocus(success);
                    }
                }
            };
        }

        Camera.Parameters params = camera.getParameters();
        if (params.getMaxNumFocusAreas() <= 0) {//如果设备不支持代表相机窗口的聚焦区域只能使用默认的窗口中心聚焦
            camera.autoFocus(autoFocusCallback);
            return;
        }

        // 如果支持点触自动聚焦模式
        isFocusing = true;
        // The centre comes from the real screen size, so e.g. a 1080x2340 display gives the point
        // (540, 1170).
        int[] screen = getScreen(context);
        Rect focusRect =
                calculateTapArea(
                        context, screen[0] / 2, screen[1] / 2, 1f);
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.cancelAutoFocus();
        List<Camera.Area> focusAreas = new ArrayList<>();
        focusAreas.add(new Camera.Area(focusRect, 600));
        params.setFocusAreas(focusAreas);
        if (focusTouchCallBack != null) {
            focusTouchCallBack.startFocus(screen[0] / 2, screen[1] / 2);
        }
        try {
            camera.setParameters(params);
        } catch (Exception e) {//某些设备会有异常
            e.printStackTrace();
        }

        camera.autoFocus(autoFocusCallback);
    }

    /**
     * 触屏得到聚焦信息
     *
     * @param context     上下文
     * @param x           触屏点的x
     * @param y           触屏点的y
     * @param coefficient 聚焦区域大小系数
     * @return 返回相机聚焦区域，区域为Rect组成
     */
    private Rect calculateTapArea(Context context, float x, float y, float coefficient) {
        // Camera focus areas use a fixed grid from -1000 to 1000 on both axes in sensor
        // orientation, so the screen point is normalised, mirrored and rotated back into that
        // grid.
        Point screenPoint = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(screenPoint);
        float focusAreaSize = 200;
        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
        int viewX =
                (int) (x / screenPoint.x * 2000 - 1000); //得到相对中心点的位置
        int viewY = (int) (y / screenPoint.y * 2000 - 1000);
        Matrix matrix = new Matrix();
        // The forward matrix mirrors for the front camera and then applies the display rotation;
        // its inverse takes a point as seen on screen back to sensor coordinates.
        matrix.setScale(cameraId == findFrontFacingCamera() ? -1 : 1, 1);
        matrix.postRotate(rotaResult);
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] focusPoint = {viewX, viewY};
        // Example with a back camera at rotaResult 90: the top-right screen corner, (1000, -1000)
        // on the grid, maps back to (-1000, -1000).
        inverse.mapPoints(focusPoint);
        int centerX = (int) focusPoint[0];
        int centerY = (int) focusPoint[1];
        // Left and top are clamped first; continuing the corner example, (-1100, -1100) becomes
        // (-1000, -1000).
        int left = clamp(centerX - areaSize / 2, -1000, 1000);
        int top = clamp(centerY - areaSize / 2, -1000, 1000);

        // Right and bottom are capped separately, so near an edge the square shrinks: centre x
        // 1000 gives left 900 and right 1100 capped to 1000, a 100-wide area.
        return new Rect(
                checkFocusArea(left),
                checkFocusArea(top),
                checkFocusArea(left + areaSize),
                checkFocusArea(top + areaSize));//设置摄像头聚焦区域
    }

    /**
     * Same bounds as clamp with the grid limits fixed at -1000 and 1000.
     */
    private int checkFocusArea(int point) {
        if (point > 1000) {
            return 1000;
        } else if (point < -1000) {
            return -1000;
        }
        return point;
    }

    /**
     * 将值限制在[min, max]范围内
     */
    private int clamp(int value, int min, int max) {
        if (value > max) {
            return max;
        } else if (value < min) {
            return min;
        }
        return value;
    }


    /**
     * Returns -1 until the first successful openCamera.
     */
    public int getCameraId() {
        return cameraId;
    }

    //是否支持闪光灯，目前始终返回true
    public static boolean isSupportCameraLedFlash(Context context) {
        return true;
    }

    /**
     * Only -1 counts as invalid; any other value is treated as a usable id.
     */
    public static boolean isCameraIdValid(int cameraId) {
        return cameraId != INVALID_CAMERA_ID;
    }

    //保存预览的一帧图
    public void setSaveOneFrame(OneFrameCallBack mSaveOneFrame) {
        // While a save is pending the new request fails at once and the pending callback is kept.
        if (saveOneFrame.get()) {//如果在保存图片中,则直接返回错误
            if (mSaveOneFrame != null) {
                mSaveOneFrame.endPhoto(null, false, "camera is null!");
            }
            return;
        }
        // This only requests the save; the encoding happens when the next preview frame reaches
        // saveOneFrame.
        saveOneFrame.set(true);
        this.saveOnFrameCallBack = mSaveOneFrame;

        // With no camera held no frame will arrive, so the request is undone and reported as
        // failed right away.
        if (camera == null) {
            saveOneFrame.set(false);
            if (saveOnFrameCallBack != null) {
                saveOnFrameCallBack.endPhoto(null, false, "camera is null!");
                saveOnFrameCallBack = null;
            }
            return;
        }
    }

    /**
     * Raised by takePhoto and cleared when PicCallback's task finishes, or by stopPreview or the
     * SurfaceHolder startPreview.
     */
    private AtomicBoolean isTakingPhoto = new AtomicBoolean(false);

    /**
     * 开始拍照（使用JPEG压缩）
     *
     * @param filepath 拍照后保存的路径
     */
    public void takePhoto(final Context context, String filepath, final boolean isReStart, TakePhotoCallBack callBack) {
        // The callback is stored before the checks, and each early failure reports through it and
        // then clears the field.
        this.takePhotoCallBack = callBack;
        if (camera == null) {
            if (callBack != null) {
                callBack.endPhoto(null, false, "camera is null!");
                takePhotoCallBack = null;
            }
            return;
        }

        if (isTakingPhoto.get()) {
            if (callBack != null) {
                callBack.endPhoto(null, false, "is takeing photo!");
                takePhotoCallBack = null;
            }
            return;
        }

        // The check looks for the substring anywhere, so "a.jpg.tmp" passes; the saved image is
        // JPEG in each case.
        if (!filepath.contains(".png") && !filepath.contains(".jpg") && !filepath.contains(".jpeg")) {
            isTakingPhoto.set(false);
            if (callBack != null) {
                callBack.endPhoto(null, false, "filePath is error!");
                takePhotoCallBack = null;
            }
            return;
        }


        // Raised before takePicture so a second call made while this capture is saving is refused.
        isTakingPhoto.set(true);
        picCallback = new PicCallback(context, filepath, isReStart, callBack);
        if (takePhotoCallBack != null) {
            takePhotoCallBack.startPhoto();
        }
        // Only the JPEG callback is passed, so shutter, raw and postview events are not delivered.
        camera.takePicture(null, null, null, picCallback);
        // Reported right after the capture request so a focus indicator can close.
        if (focusTouchCallBack != null) {
            focusTouchCallBack.endFocus(true);
        }
    }


    /**
     * 取消注册监听
     */
    private void unregisterListener() {
        // The listener reference is dropped, so registerListener does nothing until initAutofocus
        // builds a new one.
        if (mSensorManager != null && mSensorListener != null) {
            mSensorManager.unregisterListener(mSensorListener);
            mSensorListener = null;
        }

    }

    /**
     * 监听重力感应
     */
    private void registerListener() {
        // Registers on the default accelerometer at SENSOR_DELAY_NORMAL, a nominal interval of
        // about 200 ms, so DELAY_DURATION spans only one or two readings.
        if (mSensorManager != null && mSensorListener != null) {
            mSensorManager.registerListener(
                    mSensorListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }


    //照片拍摄回调
    class PicCallback implements Camera.PictureCallback {
        private String filePath;
        /**
         * Held weakly so a pending capture does not keep the caller's Context alive; the restart
         * below runs only while a reference object exists.
         */
        private WeakReference<Context> contextWeakReference;
        /**
         * When true, the camera is reopened and the preview restarted after the file is written.
         */
        boolean isReStart = true;
        private TakePhotoCallBack mCallBack;

        public PicCallback(Context context, String filePath, boolean isReStart, TakePhotoCallBack callBack) {
            this.filePath = filePath;
            this.mCallBack = callBack;
            this.contextWeakReference = new WeakReference<>(context);
            this.isReStart = isReStart;
        }

        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {
            // The executor may have been shut down by a stopPreview since the capture began, so a
            // new one is created when needed.
            if (executorService == null || executorService.isShutdown()) {
                executorService = Executors.newSingleThreadExecutor();
            }
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    FileOutputStream outSteam = null;
                    try {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // A sample size of 1 decodes at full resolution.
                        opts.inSampleSize = 1;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                        Matrix matrix = new Matrix();
                        // The front camera is mirrored. Its 90 and 270 rotations are swapped by
                        // adding 180: 90 becomes 270, and 270 becomes 450, which Matrix treats as
                        // 90. Only this photo's copy of rotaResult changes.
                        int rotation = rotaResult;
                        if (cameraId == findFrontFacingCamera()) {
                            // preScale and preRotate both prepend, so the bitmap is rotated first
                            // and then mirrored horizontally.
                            matrix.preScale(-1, 1);//前置镜像
                            if (rotation != 0) {
                                if (rotation == 90) {
                                    rotation = rotation + 180;
                                } else if (rotation == 270) {
                                    rotation = rotation + 180;
                                }
                            }
                            matrix.preRotate(rotation);
                        } else {

                            matrix.preRotate(rotation);
                        }

                        // Applies the matrix with filtering; for a 90-degree turn the output's
                        // width and height are swapped.
                        Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        File file = new File(filePath);
                        File mkdir = file.getParentFile();
                        // Creates any missing parent directories before the file is created.
                        mkdir.mkdirs();
                        file.createNewFile();
                        outSteam = new FileOutputStream(file);
                        resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outSteam);
                        if (mCallBack != null) {
                            // The result is posted to the main thread, unlike the frame save,
                            // which reports from the executor thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    mCallBack.endPhoto(filePath, true, "");
                                }
                            });
                        }
                        // The transformed copy is recycled after compression because the file
                        // holds the data now.
                        resizeBitmap.recycle();
                    } catch (final Exception e) {
                        e.printStackTrace();
                        if (mCallBack != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    mCallBack.endPhoto(null, false, Log.getStackTraceString(e));
                                }
                            });
                        }
                    } finally {
                        try {
                            if (outSteam != null)
                                outSteam.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // On Android the preview stops after takePicture, so the restart runs
                    // stopPreview, openCamera and the startPreview overload matching the stored
                    // surface, all on the main thread.
                    if (isReStart) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (contextWeakReference != null) {
                                    Context context = contextWeakReference.get();
                                    //清除上一套聚焦策略
                                    stopPreview(context);
                                    //重新开启预览
                                    openCamera(context, cameraId, displayConfiguration, preCallBack);
                                    if (mSurfaceTexture == null && mHolder != null) {
                                        startPreview(context, mHolder, sensorAutofocus);
                                    } else if (mSurfaceTexture != null && mHolder == null) {
                                        startPreview(context, mSurfaceTexture, sensorAutofocus);
                                    }
                                }
                            }
                        });
                    }
                    // Cleared on the executor thread, before the posted restart runs on the main
                    // thread.
                    isTakingPhoto.set(false);
                }
            });
        }
    }

    /**
     * 重启相机：停止预览后重新打开相机并开启预览
     */
    public void reStartCamera(Context context) {
        // Reuses the id, configuration, frame callback and sensor choice from the last open; if
        // neither surface was stored, the camera is opened but no preview starts.
        try {
            stopPreview(context);
            openCamera(context, cameraId, displayConfiguration, preCallBack);
            if (mSurfaceTexture == null && mHolder != null) {
                startPreview(context, mHolder, sensorAutofocus);
            } else if (mSurfaceTexture != null && mHolder == null) {
                startPreview(context, mSurfaceTexture, sensorAutofocus);
            }
        } catch (Exception e) {
            LogUtils.e("CameraUtils", Log.getStackTraceString(e));
        }
    }


    /**
     * Receives every preview frame and the chosen preview size from openCamera.
     */
    public interface PreviewFrame {
        /**
         * Called from the camera's preview callback for each frame, after saveOneFrame has had a
         * chance to copy it.
         */
        void onPreviewFrame(byte[] data, Camera camera);//获取预览帧回调

        /**
         * Called once per open with the read-back preview size in sensor orientation.
         */
        void onLayoutView(int preWidth, int preHeight);//预览view的长宽回调则回调
    }

    public interface FlashCallBack {
        void hasFlashCallBack(boolean has);//闪光灯回调，若有则可以使用
    }


    /**
     * Carries the target path that the save task reads when it writes the frame.
     */
    public abstract static class OneFrameCallBack {
        public String filePath;

        public OneFrameCallBack(String filePath) {
            this.filePath = filePath;
        }

        /**
         * Called before the save task is queued, on the preview callback's thread.
         */
        public abstract void startPhoto();//开始拍照回调

        /**
         * Called once per accepted request from the executor thread; a request refused by
         * setSaveOneFrame is answered on the caller's thread instead.
         */
        public abstract void endPhoto(String path, boolean state, String msg);//拍照后回调
    }

    /**
     * Early failures in takePhoto are reported on the caller's thread; results from PicCallback
     * arrive on the main thread.
     */
    public interface TakePhotoCallBack {

        void startPhoto();//开始拍照回调

        void endPhoto(String path, boolean state, String msg);//拍照后回调
    }

    //触屏聚焦时回调
    public interface FocusTouchCallBack {

        /**
         * Receives raw screen coordinates for a tap, or the screen centre for a sensor-triggered
         * focus.
         */
        void startFocus(float x, float y);//开始聚焦回调

        /**
         * Called from onAutoFocus with the camera's result, and with true after every takePhoto
         * request.
         */
        void endFocus(boolean isSuccess);//聚焦后回调
    }

    /**
     * 触屏聚焦后，有了聚焦坐标后，可以加入定制的图标显示，给用户一个聚焦体验
     */
    public void bindFocusTouchCallBack(FocusTouchCallBack focusTouchCallBack) {
        // Only the reference is stored; the callback is read at each focus and capture event.
        this.focusTouchCallBack = focusTouchCallBack;
    }

    /**
     * 用来配合 闪光灯 实现定制化操作图标
     */
    public void bindFlashStatusCallBack(FlashCallBack flashStatusCallBack) {
        // Read only inside openCamera, so it has to be bound before the camera is opened.
        this.flashStatusCallBack = flashStatusCallBack;
    }

}
