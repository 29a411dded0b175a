/*
 * Wraps the legacy android.hardware.Camera API in one shared instance that opens a camera, picks
 * its preview and picture sizes, sets the display rotation, and runs the preview on either a
 * SurfaceTexture or a SurfaceHolder. Callers use openCamera, then startPreview; stopPreview
 * releases everything, and switchCamera and reStartCamera chain those same three calls. Preview
 * frames reach a PreviewFrame listener through one reused byte buffer. Focus starts from a screen
 * tap or, optionally, from an accelerometer state machine that fires a centre focus once the phone
 * has been still long enough. takePhoto captures a JPEG, then rotates, mirrors and saves it on a
 * worker thread and reports the result on the main thread.
 */
package com.veldatix.common_component_compileimage.utils.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.veldatix.commonlibrary.base.DeviceInfo;
import com.veldatix.commonlibrary.base.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraUtils {

    public static final int STATUS_NONE = 0; //未激活状态，初始化与对焦时会回到这个状态
    public static final int STATUS_STATIC = 1; //静止状态
    public static final int STATUS_MOVE = 2; //移动状态，一点开始移动，就会由未激活状态转换成这个状态
    public static final int DELAY_DURATION = 300; //静止多少ms后开始对焦（1s=1000ms）

    private long lastStaticStamp = 0; //晃动变为静止状态，为开始对焦储存一个时间点
    /**
     * Holds STATUS_NONE, STATUS_STATIC or STATUS_MOVE; restParams puts it back to STATUS_NONE so
     * the next reading starts a fresh baseline.
     */
    private int STATUE = 0; //状态

    private Boolean isMove = false; //当前是否晃动
    private float[] accelerate = new float[3]; //储存第一个点加速度
    boolean canFocusIn = false; //晃动停止后，是否可以开始聚焦

    private final float alpha = 0.8f;
    /**
     * Readings are truncated to int before they are compared, so any change of one whole unit on
     * an axis is already above this threshold.
     */
    private final double moveIs = 0.03;//静止判断的重力加速单位（若无法对焦，请调大晃动的重力加速单位）
    /**
     * Updated by the orientation listener that openCamera enables; stopPreview disables that
     * listener.
     */
    private int mOrientation = 0;//手机转向时需要
    private SensorManager mSensorManager; //监听重力的管理器
    private SensorEventListener mSensorListener; //重力感应监听
    Calendar mCalendar;  //用于获得当前时间
    private float mX = 0.0f;
    private float mY = 0.0f;
    private float mZ = 0.0f;
    private float mOrX = 0.0f;
    private float mOrY = 0.0f;
    private float mOrZ = 0.0f;
    private long lastTime = 0;
    private long curTime = 0;
    private PreviewFrame preCallBack;
    /**
     * Id of the camera that is open now; it is reused by reStartCamera and by the restart after a
     * photo, and compared with findFrontFacingCamera to decide on mirroring.
     */
    private int cameraId = INVALID_CAMERA_ID;
    private static final int INVALID_CAMERA_ID = -1;
    private Size previewSize;
    private Size pictureSize;


    /**
     * Lazily created single instance; camera, preview and focus state all live in its fields, so
     * every caller shares one camera.
     */
    private static CameraUtils cameraUtils = null;

    public static CameraUtils getInstance() {
        if (cameraUtils == null) {
            cameraUtils = new CameraUtils();
        }
        return cameraUtils;
    }

    private CameraUtils() {
    }

    private Camera camera;
    private boolean previewing = false;
    private boolean isOpen = false;
    private DisplayConfiguration displayConfiguration;
    private OrientationEventListener mOrientationListener;
    /**
     * 1 means the back camera and 0 the front one; switchCamera flips it before it looks up the
     * new id, so the first switch goes to the front camera.
     */
    private int cameraPosition = 1;
    private PicCallback picCallback;
    private static final int resolutionWidth = 1920;
    /**
     * Remembered from the last startPreview so that restarts use the same setting and stopPreview
     * knows whether a sensor listener must be removed.
     */
    private boolean sensorAutofocus = false;
    /**
     * Set while an area autofocus is running and cleared in the AutoFocusCallback; it blocks new
     * focus requests and makes the sensor listener reset its state.
     */
    private boolean isFocusing = false;
    private FocusTouchCallBack focusTouchCallBack;

    /**
     * Copies the supported preview sizes into Size objects. When the camera reports no list, it
     * falls back to the current preview size, and it returns an empty list if that is null too.
     */
    private static List<Size> getPreviewSizes(Camera.Parameters parameters) {
        List<Camera.Size> rawSizes = parameters.getSupportedPreviewSizes();
        List<Size> sizes = new ArrayList<>();
        if (rawSizes == null) {
            Camera.Size s = parameters.getPreviewSize();
            if (s != null) {
                sizes.add(new Size(s.width, s.height));
            }
            return sizes;
        }


        for (Camera.Size s : rawSizes) {
            sizes.add(new Size(s.width, s.height));
        }
        return sizes;
    }

    /**
     * Same fallback as getPreviewSizes, applied to picture sizes.
     */
    private static List<Size> getPictureSizes(Camera.Parameters parameters) {
        List<Camera.Size> rawSizes = parameters.getSupportedPictureSizes();
        List<Size> sizes = new ArrayList<>();
        if (rawSizes == null) {
            Camera.Size s = parameters.getPictureSize();
            if (s != null) {
                sizes.add(new Size(s.width, s.height));
            }
            return sizes;
        }


        for (Camera.Size s : rawSizes) {
            sizes.add(new Size(s.width, s.height));
        }
        return sizes;
    }

    /**
     * Turns the window's Surface.ROTATION_* constant into degrees; an unknown value gives 0.
     */
    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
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
     * Any exception from the package manager is reported as no flash.
     */
    public static boolean hasFlash(Context context) {
        try {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the first camera id facing front, or -1 when there is none; other methods call it to
     * test whether the open cameraId is the front camera.
     */
    public static int findFrontFacingCamera() {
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
     * Same as findFrontFacingCamera for the first back-facing camera; -1 if none.
     */
    public static int findBackFacingCamera() {
        int cameraId = -1;
        //Search for the back facing camera
        //get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        //for every camera check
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
     * 获取支持的分辨率
     */
    private static Camera.Size getSupportSize(List<Camera.Size> sizes, int w, int h) {
        // Picks the widest size no wider than 1920 whose width/height ratio is within 0.3 of the
        // target ratio. For example, w=1080 and h=1920 give 1.778, so 1920x1080 (1.778) qualifies
        // and 2560x1440 is skipped for its width.
        Camera.Size correctSize = null;
        double resRatio;
        // The larger side is always divided by the smaller, so the target ratio is at least 1,
        // matching landscape camera sizes whatever orientation w and h describe.
        if (h > w) {
            resRatio = (double) h / (double) w;
        } else {
            resRatio = (double) w / (double) h;
        }
        double resRatioMin = 0.3;
        double optimalRatio = resRatioMin;

        // Sorts the caller's list in place, widest first.
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            public int compare(final Camera.Size a, final Camera.Size b) {
                return a.width > b.width ? -1 : a.width == b.width ? 0 : 1;
            } // 根据宽进行 降序 排列。
        });
        int resolutionWidth = 1920;
        int biggestWidth = 0;
        // A size is kept only when it is wider than the best so far, so in this descending order
        // the first size that fits the ratio and the width cap wins.
        for (Camera.Size size : sizes) {
            double sizeRatio = (double) size.width / (double) size.height;
            if (Math.abs(sizeRatio - resRatio) <= optimalRatio) {
                if (size.width > biggestWidth) {
                    if (size.width <= resolutionWidth) { // 约束到合理的尺寸吧
                        // OK找到合适的尺寸
                        correctSize = size;
                        biggestWidth = size.width;
                    }
                }
            }
        }

        // 如果没有找到合适的，用保险的 resolutionWidth 对应的尺寸。
        if (correctSize == null) {
            // No size matched the ratio, so only the width cap of 1920 is applied.
            correctSize = getSupportSize(sizes, resolutionWidth);
        }

        return correctSize;
    }

    /**
     * 从可用的分辨率中取宽度不超过上限的最大尺寸
     *
     * @param sizes 可用的分辨率列表
     * @param tourb 宽度上限
     */
    private static Camera.Size getSupportSize(List<Camera.Size> sizes, int tourb) {
        // A null list gives null, and a single size is returned without checking it against the
        // cap.
        if (sizes == null) {
            return null;
        }
        if (sizes.size() == 1) {
            return sizes.get(0);
        }
        // 做一下排序。比较笨的但好用。
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            public int compare(final Camera.Size a, final Camera.Size b) {
                return a.width > b.width ? -1 : a.width == b.width ? 0 : 1;
            } // 根据宽进行 降序 排列。
        });

        // With widths 3264, 1920 and 1280 and a cap of 1920 this returns 1920; with a cap of 1000
        // no width fits, and the loop falls through to the smallest size, 1280.
        for (int i = 0; i < sizes.size(); i++) {
            if (sizes.get(i).width <= tourb) {
                return sizes.get(i);
            }
        }

        return sizes.get(sizes.size() - 1);
    }


    /**
     * 获取屏幕 的宽高
     */
    @SuppressLint("NewApi")
    public static int[] getScreen(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Below API 17 only the app area is measured; from API 17 getRealMetrics gives the full
        // panel size including system bars.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getMetrics(dm);
        } else {
            display.getRealMetrics(dm);
        }
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /**
     * Does nothing when isOpen is already set. Otherwise it releases any previous camera, opens
     * the given id, applies parameters, tells the listener the chosen preview size and installs
     * the buffered frame callback. Any failure is only logged, and isOpen stays false.
     */
    public void openCamera(Context mContext, int cameraId, DisplayConfiguration displayConfiguration, PreviewFrame preCallBack) {
        try {
            this.displayConfiguration = displayConfiguration;

            // safeCameraOpen is only called when isOpen is false, so a second call without a stop
            // in between reuses the open camera and skips all setup.
            if (!isOpen && safeCameraOpen(mContext, cameraId)) {
                mOrientationListener = new OrientationEventListener(mContext) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        mOrientation = orientation;
                    }
                };
                mOrientationListener.enable();
                this.preCallBack = preCallBack;
                this.cameraId = cameraId;
                initParameters(mContext);
                // One frame needs 1.5 bytes per pixel here; a 1280x720 preview gives 921600 * 1.5
                // = 1382400 bytes. previewSize is the size read back from the camera at the end of
                // initParameters.
                int byteLength = previewSize.width * previewSize.height;
                byteLength *= 1.5;
                try {
                    if (this.preCallBack != null) {
                        // Called before any frame arrives, so the listener can size its views to
                        // the preview.
                        this.preCallBack.onLayoutView(previewSize.width, previewSize.height);
                    }
                    byte[] v1 = new byte[byteLength];
                    // Only one buffer is queued, so the camera can fill a new frame only after
                    // this buffer has been handed back.
                    camera.addCallbackBuffer(v1);
                    camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                        @Override
                        public void onPreviewFrame(byte[] data, Camera camera) {
                            // The buffer goes back into the queue before the listener runs, so a
                            // listener that needs the bytes after it returns must copy them.
                            camera.addCallbackBuffer(data);
                            if (CameraUtils.this.preCallBack != null) {
                                CameraUtils.this.preCallBack.onPreviewFrame(data, camera);
                            }
                        }
                    });
                    // Set only once the whole setup succeeds; if it throws, the camera stays open
                    // but isOpen stays false.
                    isOpen = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e("CameraUtils", "openCameraError:isOpen:" + isOpen + ",Camera:" + (camera == null));
                }

            } else {
                LogUtils.e("CameraUtils", "openCameraError:isOpen:" + isOpen + ",Camera:" + (camera == null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("CameraUtils", "openCameraError:isOpen:" + isOpen + ",Camera:" + (camera == null));
        }

    }

    /**
     * Only -1 is treated as invalid; other ids are not checked against the number of cameras.
     */
    public static boolean isCameraIdValid(int cameraId) {
        return cameraId != INVALID_CAMERA_ID;
    }

    /**
     * Returns true for any context, so setFlashLed depends only on the camera's list of supported
     * flash modes.
     */
    public static boolean isSupportCameraLedFlash(Context context) {
        return true;
    }

    /**
     * Starts the preview on a SurfaceTexture and, if asked, starts sensor autofocus. It does
     * nothing unless a camera is open and not already previewing, and an IOException from the
     * texture leaves previewing false.
     */
    public void startPreview(Context mContext, SurfaceTexture mSurfaceTexture, boolean sensorAutofocus) {
        if (!previewing && camera != null) {
            try {
                // Only one of mHolder and mSurfaceTexture is kept, which tells the restart code
                // which startPreview overload to use again.
                this.mHolder = null;
                this.mSurfaceTexture = mSurfaceTexture;
                camera.setPreviewTexture(mSurfaceTexture);
                camera.startPreview();
                this.sensorAutofocus = sensorAutofocus;
                // initAutofocus must run before registerListener, because registering does nothing
                // while mSensorListener is null.
                if (sensorAutofocus) {
                    //这部分代码主要写关于重力感应的东西，如果自动对焦不重要，可以不写
                    initAutofocus(mContext);
                    registerListener();
                }
                previewing = true;

            } catch (IOException e) {
                e.printStackTrace();
                LogUtils.e("CameraUtils", "startCameraError:" + Log.getStackTraceString(e));
            }

        } else {
            LogUtils.e("CameraUtils", "startCameraError:previewing:" + previewing + ",Camera:" + (camera == null));
        }
    }

    private SurfaceHolder mHolder;
    /**
     * Same steps as the SurfaceTexture version, but bound to a SurfaceHolder; it also clears
     * isTakingPhoto so a new capture is allowed once the preview is back.
     */
    public void startPreview(final Context mContext, SurfaceHolder mSurfaceHolder, boolean sensorAutofocus) {
        if (!previewing && camera != null) {
            try {
                isTakingPhoto.set(false);
                this.mSurfaceTexture = null;
                this.mHolder = mSurfaceHolder;
                camera.setPreviewDisplay(mSurfaceHolder);
                camera.startPreview();
                this.sensorAutofocus = sensorAutofocus;
                if (sensorAutofocus) {
                    //这部分代码主要写关于重力感应的东西，如果自动对焦不重要，可以不写
                    initAutofocus(mContext);
                    registerListener();
                }
                previewing = true;

            } catch (IOException e) {
                e.printStackTrace();
                LogUtils.e("CameraUtils", "startCameraError:" + Log.getStackTraceString(e));
            }

        } else {
            LogUtils.e("CameraUtils", "startCameraError:previewing:" + previewing + ",Camera:" + (camera == null));
        }
    }

    /**
     * Turns the flash off, stops the preview and releases the camera, then drops the orientation
     * listener and resets previewing, isOpen, isFocusing and the picture callback. Errors while
     * releasing are logged, and the camera field is still set to null.
     */
    public void stopPreview(Context mContext) {
        try {
            isTakingPhoto.set(false);
            if (camera != null) {
                Log.e("stopPreview", "stopPreview");
                try {
                    // The torch has to be switched off before release, since parameters can only
                    // be changed on an open camera.
                    setFlashLed(mContext, false);
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                    camera.release();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    LogUtils.e("CameraUtils", "closeCameraError:" + Log.getStackTraceString(e2));
                }

                // Cleared even if release threw, so later calls see no camera and open a new one.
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
            // Only the listener set up by a sensor-autofocus preview is removed;
            // unregisterListener also nulls it, so a second stop does nothing.
            if (sensorAutofocus) {
                unregisterListener();
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("CameraUtils", "closeCameraError:" + Log.getStackTraceString(e));
        }
    }

    /* 打开或关闭 闪光灯 */
    public void setFlashLed(Context context, boolean open) {
        // Reads the current parameters, asks for torch or off only when the camera lists that
        // mode, and writes them back. A device with no flash modes gets its parameters written
        // back unchanged.
        if (camera != null) {
            if (CameraUtils.isSupportCameraLedFlash(context)) {
                Camera.Parameters mParams = camera.getParameters();
                List<String> list = mParams.getSupportedFlashModes();

                if (list != null) {
                    if (open) {
                        if (list.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            mParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        }
                    } else {

                        if (list.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                            mParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                    }

                }

                // setParameters can throw on some drivers; the error is only printed, and the
                // flash state stays as it was.
                try {
                    camera.setParameters(mParams);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }
    }


    /**
     * 摄像头切换
     */
    public void switchCamera(Context mContext, DisplayConfiguration displayConfiguration, SurfaceHolder surfaceHolder, boolean sensorAutofocus, PreviewFrame preCallBack) {

        // Alternates between the front and back camera on a SurfaceHolder preview. Devices without
        // a camera feature return at once.
        if (!mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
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
        // A missing camera of the other facing leaves the current one running, although
        // cameraPosition has already been flipped.
        if (isCameraIdValid(newCameraId)) {
            // Clearing isOpen makes openCamera go through safeCameraOpen, whose stopPreview
            // releases the old camera and clears previewing so startPreview can run.
            isOpen = false;
            isFocusing = false;
            openCamera(mContext, newCameraId, displayConfiguration, preCallBack);
            startPreview(mContext, surfaceHolder, sensorAutofocus);
        }
    }

    /**
     * 摄像头切换
     */
    public void switchCamera(Context mContext, DisplayConfiguration displayConfiguration, SurfaceTexture mSurfaceTexture, boolean sensorAutofocus, PreviewFrame preCallBack) {

        // Same toggle as the SurfaceHolder version, restarting the preview on a SurfaceTexture.
        if (!mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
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
        if (isCameraIdValid(newCameraId)) {
            isOpen = false;
            isFocusing = false;
            openCamera(mContext, newCameraId, displayConfiguration, preCallBack);
            startPreview(mContext, mSurfaceTexture, sensorAutofocus);
        }
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public void setPreviewing(boolean previewing) {
        this.previewing = previewing;
    }

    /**
     * Returns true only when Camera.open produced a camera. stopPreview runs first, so the old
     * camera is always released before a new one is opened; otherwise opening the same id would
     * fail because it is busy.
     */
    private boolean safeCameraOpen(Context context, int id) {
        boolean qOpened = false;
        try {
            stopPreview(context);
            if (isCameraIdValid(id)) {
                camera = Camera.open(id);
            }
            // With an invalid id the camera field is already null from stopPreview, so this
            // returns false.
            qOpened = (camera != null);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("CameraUtils", "safeCameraOpen:" + Log.getStackTraceString(e));
        }
        return qOpened;
    }

    /**
     * Chooses the focus mode, sets the display orientation, and applies the best preview and
     * picture sizes from displayConfiguration. Sizes are forced to 800x600 on front cameras of the
     * listed product names. At the end it reads the preview size back from the camera.
     */
    private void initParameters(Context mContext) {
        Camera.Parameters parameters = camera.getParameters();
        //设置对焦方式
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.cancelAutoFocus();
        }
        // Runs after the continuous-picture check, so AUTO wins whenever both modes are supported.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        //设置拍照和预览图片大小
        // The orientation is computed from the open camera's info.
        this.setCameraDisplayOrientation(mContext, cameraId, camera);
        List<Size> previewSizes = getPreviewSizes(parameters);
        List<Size> pictureSizes = getPictureSizes(parameters);
        String productName;
        if (previewSizes.size() == 0) {
            previewSize = null;
        } else {
            // setCameraDisplayOrientation has just set rotaResult, and isCameraRotated reads it
            // here; running this before the orientation step would use the previous camera's
            // rotation.
            previewSize = displayConfiguration.getBestPreviewSize(previewSizes, isCameraRotated());
            productName = DeviceInfo.getProductName(mContext).toLowerCase();
            // When the lowercased product name contains one of these substrings and the front
            // camera is open, the choice is replaced by a fixed 800x600.
            if (cameraId == findFrontFacingCamera() && (productName.contains("s8") || productName.contains("s12") || productName.contains("u16") || productName.contains("u23") || productName.contains("u27"))) {
                previewSize = new Size(800, 600);
            }
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }

        if (pictureSizes.size() == 0) {
            pictureSize = null;
        } else {
            pictureSize = displayConfiguration.getBestPictureSize(pictureSizes, isCameraRotated());
            productName = DeviceInfo.getProductName(mContext).toLowerCase();
            if (cameraId == findFrontFacingCamera() && (productName.contains("s8") || productName.contains("s12") || productName.contains("u16") || productName.contains("u23") || productName.contains("u27"))) {
                pictureSize = new Size(800, 600);
            }
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }


        //保存设置
        try {
            // If the driver rejects the parameters, the exception is printed and the camera keeps
            // its previous settings.
            camera.setParameters(parameters);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The preview size is read back, so previewSize, and with it the buffer length and
        // onLayoutView, matches what the camera actually uses even when setParameters failed.
        parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        previewSize = new Size(size.width, size.height);
    }

    /**
     * 每次初始化Camera对象时，都要调用该方法，设置Camera的方向
     */
    private void setCameraDisplayOrientation(Context context, int cameraId, Camera camera) {
        // Works out the preview rotation from the sensor mounting angle and the current display
        // rotation, applies it, and stores it in rotaResult for sizing, tap mapping and photo
        // rotation.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        WindowManager wm = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);

        int degree = 0;
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
        }

        int result;
        // Front cameras show a mirrored preview, so the sum is negated. For example, sensor
        // orientation 270 with display rotation 0 gives (360 - 270) % 360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degree) % 360;
            result = (360 - result) % 360;
        } else {
            // Back camera: sensor orientation 90 with display rotation 90 gives (90 - 90 + 360) %
            // 360 = 0; the +360 keeps the value positive before the modulo.
            result = (info.orientation - degree + 360) % 360;
        }

        // rotaResult is always one of 0, 90, 180 or 270.
        rotaResult = result;
        camera.setDisplayOrientation(result);
    }

    private int rotaResult = 0;


    /**
     * Builds, but does not register, an accelerometer listener that drives the STATUS_* state
     * machine. A move followed by more than DELAY_DURATION ms of stillness triggers one centre
     * focus through autoOnTouch.
     */
    private void initAutofocus(final Context mContext) {
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensorListener = new SensorEventListener() {

            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {

                Sensor sensor = sensorEvent.sensor;
                if (sensor == null) {
                    return;
                }

                // Readings that arrive during a focus reset the state to STATUS_NONE, so after
                // focusing the next reading only sets a new baseline.
                if (isFocusing) {
                    restParams(); //正在对焦时重置状态从头再来
                    return;
                }

                if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    // Values are cut to whole numbers, so small shakes below one unit per axis are
                    // not seen as movement.
                    int gravitySensorValue_x = (int) sensorEvent.values[0];
                    int gravitySensorValue_y = (int) sensorEvent.values[1];
                    int gravitySensorValue_z = (int) sensorEvent.values[2];

                    // timeNow is the wall clock in ms and is only compared with lastStaticStamp,
                    // which comes from the same clock.
                    mCalendar = Calendar.getInstance();
                    long timeNow = mCalendar.getTimeInMillis();
                    long sec = mCalendar.get(Calendar.SECOND);

                    // In STATUS_NONE the reading only becomes the baseline (the else branch); from
                    // then on each reading is compared with the previous one.
                    if (STATUE != 0) {
                        //状态不为未激活，则判断是否晃动
                        float v = Math.abs(mX - gravitySensorValue_x);
                        float v1 = Math.abs(mY - gravitySensorValue_y);
                        float v2 = Math.abs(mZ - gravitySensorValue_z);
                        float bigOne = Math.max(v, v1);
                        // Takes the larger of the x and y changes and combines it with the z
                        // change as a vector length; for example, changes of 1, 0 and 0 give 1.0,
                        // which counts as moving.
                        double overallSpeend = Math.sqrt(bigOne * bigOne + v2 * v2);
                        if (overallSpeend > moveIs) {
                            //晃动超过阈值则是运动状态
                            STATUE = STATUS_MOVE;
                        } else {
                            // Only the step from moving to still arms a focus and restarts the
                            // timer, so the phone lying still from the start never triggers one.
                            if (STATUE == STATUS_MOVE) {//如果运动状态变为静止则取下当前点的时间，为对焦的延时做判断
                                lastStaticStamp = timeNow;
                                canFocusIn = true;
                            }
                            if (canFocusIn) {
                                // Example: the phone stops at 100 ms, which is stored as the
                                // stamp; a still reading at 350 ms (250 ms) waits, and one at 450
                                // ms (350 ms) focuses once and disarms canFocusIn.
                                if ((timeNow - lastStaticStamp) > DELAY_DURATION && !isFocusing) { //目前是静止状态，判断静止状态是否已经超过DELAY_DURATION，如果没超过就不管，超过了并且当前没有对焦，就开始对焦
                                    canFocusIn = false;
                                    if (camera != null) {
                                        try {
                                            autoOnTouch(mContext);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            STATUE = STATUS_STATIC; //反之就是静止状态，不需要去管他
                        }
                    } else {
                        //第一个点时间
                        lastStaticStamp = timeNow;
                        // First reading after a reset: its time becomes the stamp and the state
                        // becomes static without any focus.
                        STATUE = STATUS_STATIC;
                    }
                    // Stored after every reading, including the first, so each comparison uses the
                    // reading just before it.
                    mX = gravitySensorValue_x; //把当前的点的重力加速度存下来给下一个点做判断
                    mY = gravitySensorValue_y;
                    mZ = gravitySensorValue_z;
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }

        };
    }

    /**
     * Used while a focus is running: it forgets the baseline and disarms any pending sensor focus.
     */
    private void restParams() {
        STATUE = 0;
        canFocusIn = false;
        mX = 0.0f;
        mY = 0.0f;
        mZ = 0.0f;
    }


    /**
     * True for 90 and 270, meaning the preview is turned a quarter turn relative to the sensor;
     * initParameters passes this to the size choosers.
     */
    public boolean isCameraRotated() {
        if (rotaResult == -1) {
            throw new IllegalStateException("Rotation not calculated yet. Call configure() first.");
        }
        return rotaResult % 180 != 0;
    }

    private Camera.AutoFocusCallback autoFocusCallback;

    /**
     * On ACTION_DOWN only, runs an area autofocus around the touched point. It is ignored while a
     * focus is running or no camera is open. The callback is created once and reused, and it
     * clears isFocusing and reports the result to the bound FocusTouchCallBack.
     */
    public void focusOnTouch(Context mContext, MotionEvent event) {
        if ((camera != null) && (!isFocusing)) {
            final int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                if (autoFocusCallback == null) {
                    autoFocusCallback = new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            isFocusing = false;
                            if (null != CameraUtils.this.focusTouchCallBack) {
                                CameraUtils.this.focusTouchCallBack.endFocus(success);
                            }
                        }
                    };
                }
                Camera.Parameters params = camera.getParameters();
                // Cameras without focus areas get a plain autoFocus; isFocusing is not set, so
                // more taps are not blocked.
                if (params.getMaxNumFocusAreas() <= 0) {
                    camera.autoFocus(autoFocusCallback);
                    return;
                }
                // Set before the parameters change, so sensor readings and further taps are held
                // off until onAutoFocus clears it.
                isFocusing = true;
                Rect focusRect = calculateTapArea(mContext, event.getRawX(),
                        event.getRawY(), 1f);
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.cancelAutoFocus();
                if (null != focusTouchCallBack) {
                    focusTouchCallBack.startFocus(event.getRawX(), event.getRawY());
                }
                List<Camera.Area> focusList = new ArrayList<>();
                // Weight 600 sits within the allowed 1 to 1000; with a single area the weight has
                // no other area to compete with.
                Camera.Area focusArea = new Camera.Area(focusRect, 600);
                focusList.add(focusArea);
                params.setFocusAreas(focusList);

                try {
                    camera.setParameters(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                camera.autoFocus(autoFocusCallback);

            }

        }
    }

    /**
     * Same area focus as focusOnTouch, but centred on the screen, and started by the sensor
     * listener instead of a touch.
     */
    private void autoOnTouch(Context mContext) {
        if ((camera != null) && (!isFocusing)) {
            if (autoFocusCallback == null) {
                autoFocusCallback = new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        isFocusing = false;
                        if (null != CameraUtils.this.focusTouchCallBack) {
                            CameraUtils.this.focusTouchCallBack.endFocus(success);
                        }

                    }
                };
            }
            Camera.Parameters params = camera.getParameters();
            if (params.getMaxNumFocusAreas() <= 0) {
                camera.autoFocus(autoFocusCallback);
                return;
            }
            isFocusing = true;
            // getScreen gives the full panel size, and its halves are taken as the centre point
            // passed to calculateTapArea.
            int[] screens = getScreen(mContext);
            Rect focusRect = calculateTapArea(mContext, screens[0] / 2,
                    screens[1] / 2, 1f);
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.cancelAutoFocus();

            List<Camera.Area> focusList = new ArrayList<Camera.Area>();
            Camera.Area focusArea = new Camera.Area(focusRect, 600);
            focusList.add(focusArea);

            params.setFocusAreas(focusList);
            if(null!= focusTouchCallBack){
                focusTouchCallBack.startFocus(screens[0] / 2,
                        screens[1] / 2);
            }

            try {
                camera.setParameters(params);
            } catch (Exception e) {
                e.printStackTrace();
            }

            camera.autoFocus(autoFocusCallback);


        }
    }

    public int getCameraId() {
        return cameraId;
    }

    /**
     * Atomic because it is set on the caller's thread and cleared on the PicCallback worker
     * thread.
     */
    private AtomicBoolean isTakingPhoto = new AtomicBoolean(false);

    /**
     * Rejects the call when no camera is open, when a capture is running, or when the path
     * contains none of .png, .jpg or .jpeg. It then stores a PicCallback and asks for a JPEG only
     * (no shutter or raw callbacks), and the result arrives later through
     * takePhotoCallBack.endPhoto.
     */
    public void takePhoto(Context context, final String filePath, boolean reStart, TakePhotoCallBack takePhotoCallBack) throws Exception {
        if (camera == null) {
            throw new Exception("camera is null!");
        }
        if (isTakingPhoto.get()) {
            throw new Exception("is takeing photo");
        } else if (!(filePath.contains(".png") || filePath.contains(".jpg") || filePath.contains(".jpeg"))) {
            isTakingPhoto.set(false);
            throw new Exception("filePath is error!");
        }
        // Set only after all checks pass; it is cleared at the end of the worker thread, by
        // stopPreview, or by the SurfaceHolder startPreview.
        isTakingPhoto.set(true);
        this.takePhotoCallBack = takePhotoCallBack;
        picCallback = new PicCallback(context, filePath, reStart, takePhotoCallBack);
        if (null != takePhotoCallBack) {
            takePhotoCallBack.startPhoto();
        }
        // Runs asynchronously, and the preview stops while the picture is taken; PicCallback
        // restarts the camera afterwards when reStart is true.
        camera.takePicture(null, null, picCallback);
        // Called at once after the request, not when the picture arrives, so a focus indicator is
        // cleared as soon as the capture starts.
        if (null != focusTouchCallBack) {
            focusTouchCallBack.endFocus(true);
        }

    }

    /**
     * The listener reference is dropped, so a later preview needs initAutofocus again before
     * registerListener has any effect.
     */
    private void unregisterListener() {
        if (this.mSensorManager != null && this.mSensorListener != null) {
            this.mSensorManager.unregisterListener(this.mSensorListener);
            this.mSensorListener = null;
        }
    }

    private void registerListener() {
        if (this.mSensorManager != null && this.mSensorListener != null) {
            // Registers for the default accelerometer at SENSOR_DELAY_NORMAL; it does nothing
            // until initAutofocus has created mSensorListener.
            this.mSensorManager.registerListener(this.mSensorListener, this.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /** 增强的图片处理片段 */
    class PicCallback implements Camera.PictureCallback {

        /**
         * Each PicCallback serves one capture: it holds the target path, the result callback and
         * whether the camera should be reopened afterwards.
         */
        private String filePath;
        private TakePhotoCallBack mCallBack;
        /**
         * Weak, so the worker thread and the posted restart do not keep the context alive.
         */
        private WeakReference<Context> contextWeakReference;
        boolean isReStart = true;

        public PicCallback(Context context, String filePath, boolean reStart, TakePhotoCallBack takePhotoCallBack) {
            this.filePath = filePath;
            this.mCallBack = takePhotoCallBack;
            this.contextWeakReference = new WeakReference<>(context);
            this.isReStart = reStart;
        }

        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {

            // Decoding, rotating and writing run off the thread that delivers the picture, so that
            // thread is not held up by the file work.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        Bitmap tmpimg = BitmapFactory.decodeByteArray(data, 0, data.length);
                        Matrix m = new Matrix();
                        // For the front camera the image is mirrored horizontally before it is rotated.
                        // With the mirror applied, 90 and 270 are shifted by 180, so 90 becomes
                        // 270 and 270 becomes 450, which turns the same way as 90. A value of 180
                        // stays as it is.
                        int rotation = rotaResult;
                        // Mirroring is tied to the open camera being the first front camera found,
                        // the same test that calculateTapArea uses.
                        if (cameraId == findFrontFacingCamera()) {
                            m.preScale(-1, 1);
                            if(rotation!= 0){
                                if(rotation == 90){
                                    rotation+=180;
                                }else if(rotation == 180){

                                }else if(rotation == 270){
                                    rotation+=180;
                                }

                            }
                            m.preRotate(rotation); //翻转角度
                        }else{
                            m.preRotate(rotation); //翻转角度
                        }
                        // Bakes the matrix into a new bitmap; with filter set to true, the rotated
                        // pixels are smoothed.
                        final Bitmap bitmap = Bitmap.createBitmap(tmpimg, 0, 0, tmpimg.getWidth(), tmpimg.getHeight(), m, true);

                        File f = new File(filePath);
                        // Creates the missing parent folders, so any folder depth in the path
                        // works.
                        f.getParentFile().mkdirs();
                        f.createNewFile();
                        FileOutputStream fOut = new FileOutputStream(f);

                        // Always written as JPEG at quality 100, whatever extension the path has.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                        // The copy is what the main thread receives, because the bitmap it was
                        // made from is recycled before the posted endPhoto may run.
                        final Bitmap finalBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                        if (null != mCallBack) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    mCallBack.endPhoto(finalBitmap, true);
                                }
                            });

                        }

                        // The stream is closed only on success; any exception in decode, rotate or
                        // write reports endPhoto(null, false) on the main thread instead.
                        bitmap.recycle();
                        fOut.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (null != mCallBack) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    mCallBack.endPhoto(null, false);
                                }
                            });

                        }
                    }
                    // The camera is reopened on the main thread with the last id and
                    // configuration, then restarted on whichever surface type was last used.
                    if (isReStart) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (PicCallback.this.contextWeakReference != null) {
                                    Context mContext = PicCallback.this.contextWeakReference.get();
                                    stopPreview(mContext);
                                    openCamera(mContext, cameraId, displayConfiguration, preCallBack);
                                    // If neither surface is remembered, or both are, no preview is
                                    // started.
                                    if (mSurfaceTexture == null && mHolder != null) {
                                        startPreview(mContext, mHolder, sensorAutofocus);
                                    } else if (mSurfaceTexture != null && mHolder == null) {
                                        startPreview(mContext, mSurfaceTexture, sensorAutofocus);
                                    }
                                }
                            }
                        });

                    }
                    // Cleared after the restart has only been posted, so a new takePhoto may be
                    // accepted before that restart runs.
                    isTakingPhoto.set(false);
                }
            }).start();


        }
    }

    private SurfaceTexture mSurfaceTexture;

    /**
     * Maps a screen point into the camera's -1000..1000 focus space and returns a 200-unit square
     * around it. For example, x=540 on a 1080-wide display gives 540/1080*2000-1000 = 0, so left
     * and right are -100 and 100.
     */
    private Rect calculateTapArea(Context context,float x, float y, float coefficient) {
        float focusAreaSize = 200;
        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();

        Point sizePoint = new Point();

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getSize(sizePoint);
        // Dividing by display.getSize gives 0 at the left edge (-1000) and 1 at the right edge
        // (+1000).
        int viewX = (int) (x / sizePoint.x * 2000 - 1000);
        int viewY = (int) (y / sizePoint.y * 2000 - 1000);
        Matrix matrix = new Matrix();
        // The forward matrix applies the front-camera mirror and the display rotation, just as the
        // preview is shown, so its inverse takes view coordinates back to sensor coordinates.
        matrix.setScale(cameraId == findFrontFacingCamera() ? -1 : 1, 1);
        matrix.postRotate(rotaResult);
        Matrix inverse = new Matrix();
        // Mirror and rotation are both invertible, so invert always fills the inverse here.
        matrix.invert(inverse);
        float[] point = {viewX, viewY};
        inverse.mapPoints(point);
        int centerX = (int) point[0];
        int centerY = (int) point[1];
        // The left and top edges are clamped first and the far edges are built from them, so near
        // the -1000 border the square keeps its full size (-1000 to -800).
        int left = clamp(centerX - areaSize / 2, -1000, 1000);
        int top = clamp(centerY - areaSize / 2, -1000, 1000);
        int fixLeft = checkFocusArea(left);
        int fixTop = checkFocusArea(top);
        // Near the +1000 border only the far edge is cut; a centre of 1000 gives left 900 and
        // right 1000.
        int fixRight = checkFocusArea(left + areaSize);
        int fixBottom = checkFocusArea(top + areaSize);
        Rect rect = new Rect(fixLeft, fixTop, fixRight, fixBottom);
        return rect;
    }

    /**
     * Returns x limited to the closed range [min, max]; here that range is the -1000..1000 focus
     * space.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    private TakePhotoCallBack takePhotoCallBack;
    /**
     * startPhoto runs on the caller's thread before the capture; endPhoto runs on the main thread
     * with the saved bitmap and true, or with null and false.
     */
    public interface TakePhotoCallBack {
        void startPhoto();

        void endPhoto(Bitmap bitmap, boolean isSuccess);
    }

    /**
     * startFocus receives the screen point of a focus (the touch or the screen centre); endFocus
     * receives the camera's result, or true when a photo is started.
     */
    public interface FocusTouchCallBack {
        void startFocus(float x, float y);

        void endFocus(boolean isSuccess);
    }

    /**
     * Reopens the last camera with the stored configuration and restarts the preview on the last
     * surface used. The zero-delay post runs the work on the main thread after the current message
     * finishes.
     */
    public void reStartCamera(final Context context) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopPreview(context);
                openCamera(context, cameraId, displayConfiguration, preCallBack);
                // The surface checks match the ones in PicCallback: a preview starts only when
                // exactly one of the two surfaces is remembered.
                if (mSurfaceTexture == null && mHolder != null) {
                    startPreview(context, mHolder, sensorAutofocus);
                } else if (mSurfaceTexture != null && mHolder == null) {
                    startPreview(context, mSurfaceTexture, sensorAutofocus);
                }
            }
        }, 0);

    }

    public void bindFocusTouchCallBack(CameraUtils.FocusTouchCallBack focusTouchCallBack) {
        this.focusTouchCallBack = focusTouchCallBack;
    }

    /**
     * Limits a focus-area edge to the camera's -1000..1000 range; for example, 1100 becomes 1000.
     */
    private int checkFocusArea(int focus) {
        if (focus > 1000) {
            focus = 1000;
        } else if (focus < -1000) {
            focus = -1000;
        }

        return focus;
    }

    /**
     * onLayoutView gets the chosen preview width and height once per open; onPreviewFrame gets
     * each frame in the single shared buffer.
     */
    public interface PreviewFrame {
        void onPreviewFrame(byte[] data, Camera camera);

        void onLayoutView(int width, int heigth);
    }


}
