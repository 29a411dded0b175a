/*
 * Wraps the legacy android.hardware.Camera API: it opens the front or back camera, picks preview
 * and picture sizes, works out the display rotation, and runs the preview onto either a
 * SurfaceHolder or a SurfaceTexture. The frame callback installed by openCamera hands each NV21
 * preview frame to a one-shot frame saver, then to the live and record CameraRecordControl
 * instances, then to the caller's PreviewFrame. Focus comes from taps, or from an accelerometer
 * listener that focuses on the screen centre once the device settles after moving. The expected
 * order is openCamera then startPreview. stopPreview releases the camera, stops the record control
 * and shuts down the executor, which the photo and frame-save paths recreate on demand.
 * rotaResult, previewSize, cameraId and the atomic flags (one pending photo, one pending frame
 * save) are shared across these paths.
 */
package com.veldatix.ebag.ui.live.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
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

import com.veldatix.base.utils.device.DeviceInfo;
import com.veldatix.ebag.ui.live.camera.record.CameraRecordControl;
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
 * One instance drives at most one open camera at a time. Its fields are read and written from
 * camera callbacks, sensor callbacks and the single executor thread, so the flags that must not
 * race are AtomicBooleans.
 */
public class CameraUtils {

    /**
     * Upper bound on width for both getSupportSize variants. For example, among widths 3840, 1920
     * and 1280 with a matching ratio, 1920 is picked.
     */
    private static final int resolutionWidth = 1920;

    /**
     * Single thread, so photo writes and frame saves run one after another. stopPreview shuts it
     * down, and saveOneFrame and PicCallback create a new one when they find it shut.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    private Camera.AutoFocusCallback autoFocusCallback;

    /**
     * Set by setSaveOneFrame to ask that the next preview frame be written to disk. The save task
     * clears it in its finally block.
     */
    private AtomicBoolean saveOneFrame = new AtomicBoolean(false);

    /**
     * Frames keep arriving while saveOneFrame is still true. The compareAndSet on this flag lets
     * only one save task be queued per request.
     */
    private final AtomicBoolean frameTaskQueued = new AtomicBoolean(false);

    private Camera camera;
    //摄像头的预览尺寸
    private Size previewSize;
    //拍照尺寸
    private Size pictureSize;
    //控制摄像头相关数据的类
    private DisplayConfiguration displayConfiguration;

    private PreviewFrame preCallBack;

    private boolean sensorAutofocus = false;
    private Sensor lightSensor;
    //传感器管理器
    private SensorManager mSensorManager;

    private SensorEventListener mSensorListener;

    private PicCallback picCallback;

    //SurfaceTexture
    private SurfaceTexture mSurfaceTexture;
    //Surface
    private SurfaceHolder mHolder;
    /**
     * Armed when the accelerometer state changes from moving to still. Cleared when the delayed
     * centre focus fires, or by restParams.
     */
    boolean canFocusIn;
    //是否正在预览
    private boolean previewing;

    //摄像是否打开
    private boolean isOpen;
    /**
     * Camera position CAMERA_POSITION_BACK
     */
    private int cameraPosition = 1;

    /**
     * Camera id
     */
    private int cameraId = INVALID_CAMERA_ID;
    /**
     * 闪光回调
     */
    private FlashCallBack flashStatusCallBack;
    /**
     * 屏幕方向
     */
    private int mOrientation;
    /**
     * 方向监听
     */
    private OrientationEventListener mOrientationListener;

    /**
     * True from the start of an area focus until the AutoFocusCallback runs. While it is set, tap
     * focus and sensor focus are ignored.
     */
    private boolean isFocusing = false;

    /**
     * 获取不同摄像头的不同角度预览，由 setCameraDisplayOrientation 计算
     */
    private int rotaResult = 0;

    /**
     * 摄像编录制控制类
     */
    private CameraRecordControl recordControl;

    /**
     * Equal to the -1 that findFrontFacingCamera and findBackFacingCamera return when no camera
     * faces the wanted way.
     */
    private static final int INVALID_CAMERA_ID = -1;

    public static boolean isCameraIdValid(int id) {
        return id != INVALID_CAMERA_ID;
    }

    /**
     * 是否支持闪光灯，目前总是返回 true
     * @param context
     * @return
     */
    public static boolean isSupportCameraLedFlash(Context context) {
        // Returns true unconditionally, so setFlashLed relies on getSupportedFlashModes being
        // non-null to decide whether flash modes exist.
        return true;
    }

    /**
     * Wraps every supported preview size in Size. If the supported list is null it falls back to
     * the single current preview size, and it returns an empty list if that is null too.
     */
    private static List<Size> getPreviewSizes(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        List<Size> results = new ArrayList<>();
        if (sizes == null) {
            Camera.Size size = parameters.getPreviewSize();
            if (size != null) {
                results.add(new Size(size.width, size.height));
            }
            return results;
        }
        for (Camera.Size size : sizes)
            results.add(new Size(size.width, size.height));
        return results;
    }

    /**
     * Same conversion as getPreviewSizes, applied to picture sizes, with the same fallback to the
     * current size and the same empty result.
     */
    private static List<Size> getPictureSizes(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        List<Size> results = new ArrayList<>();
        if (sizes == null) {
            Camera.Size size = parameters.getPictureSize();
            if (size != null) {
                results.add(new Size(size.width, size.height));
            }
            return results;
        }
        for (Camera.Size size : sizes)
            results.add(new Size(size.width, size.height));
        return results;
    }


    /**
     * Maps the Surface rotation constant to degrees. Any unexpected value gives 0.
     */
    public static int getDisplayRotation(Activity activity) {
        final int result;
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                result = 0;
                break;
            case Surface.ROTATION_90:
                result = 90;
                break;
            case Surface.ROTATION_180:
                result = 180;
                break;
            case Surface.ROTATION_270:
                result = 270;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    /**
     * Returns the index of the first front-facing camera, or -1 if there is none. Other methods
     * call it again and again to test whether cameraId is the front camera.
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
                Log.i("CameraUtil", "Camera found");
                break;
            }
        }
        return cameraId;
    }

    /**
     * Returns the index of the first back-facing camera, or -1 if there is none.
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
     * 根据宽度选择一个支持的最大的尺寸
     *
     * @param sizes 摄像头所支持的尺寸
     * @param width 预览窗口的宽度
     * @param height 预览窗口高度
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private static Camera.Size getSupportSize(List<Camera.Size> sizes, int width,
                                              int height) {
        double targetRatio;
        Camera.Size currentOptimalSize = null;
        int maxWidth = 0;

        // The target is the long side divided by the short side, so a portrait or landscape window
        // gives the same ratio. For example, 1080x1920 gives 1.778.
        if (height > width) {
            targetRatio = (double) height / width;
        } else {
            targetRatio = (double) width / height;
        }
        // Try to find an size match aspect ratio and size
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size o1, Camera.Size o2) {

                // Sorts by width in descending order. The sort changes the caller's list in place.
                if (o1.width > o2.width) {
                    return -1;
                } else if (o1.width == o2.width) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        // Keeps the widest size no wider than 1920 whose ratio is within 0.3 of the target. With a
        // target of 1.778, 1920x1080 (1.778) is kept and 1440x1080 (1.333, off by 0.44) is
        // skipped.
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > 0.3)
                continue;
            if (size.width > maxWidth && size.width <= resolutionWidth) {
                currentOptimalSize = size;
                maxWidth = size.width;
            }
        }
        // When no size matches the ratio, the choice falls back to width alone, ignoring the
        // ratio.
        if (currentOptimalSize == null) {
            return getSupportSize(sizes, resolutionWidth);
        }
        return currentOptimalSize;
    }

    /**
     * Returns null for a null list and the only entry for a one-element list. Otherwise it returns
     * the widest size not above maxWidth, or the narrowest size when all are wider. For example,
     * widths 4000 and 3000 with a limit of 1920 give 3000.
     */
    private static Camera.Size getSupportSize(List<Camera.Size> sizes, int maxWidth) {
        if (sizes == null) return null;
        if (sizes.size() == 1) {
            return sizes.get(0);
        }
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size o1, Camera.Size o2) {

                if (o1.width > o2.width) {
                    return -1;
                } else if (o1.width == o2.width) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        for (int i = 0; i < sizes.size(); i++) {
            if (sizes.get(i).width <= maxWidth) {
                return sizes.get(i);
            }
        }
        return sizes.get(sizes.size() - 1);
    }

    /**
     * From API 17 on, it uses real metrics, which include system decoration areas. Returns {width,
     * height} in the display's current orientation.
     */
    public static int[] getScreen(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (Build.VERSION.SDK_INT < 17) {
            //为了兼容的写法 17以下
            display.getMetrics(dm);
        } else {
            //17 或以上
            display.getRealMetrics(dm);
        }
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int[] screen = new int[]{width, height};
        return screen;
    }

    /**
     * Milliseconds the device must stay still after moving before the sensor path triggers a
     * centre focus. The three STATUS values are the states of that motion machine.
     */
    public static final int DELAY_DURATION = 300;//延迟时间
    public static final int STATUS_NONE = 0;
    public static final int STATUS_STATIC = 1;//静止
    public static final int STATUS_MOVE = 2;//移动
    /**
     * 开关摄像头
     *
     * @param context
     * @param displayConfiguration
     * @param holder
     * @param sensorAutofocus
     * @param preCallBack
     */
    public void switchCamera(Context context, final DisplayConfiguration displayConfiguration, SurfaceHolder holder, boolean sensorAutofocus, PreviewFrame preCallBack) {
        // Without the camera feature, it returns before changing cameraPosition or any other
        // state.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            return;
        int newCameraId;
        // cameraPosition 1 means back and 0 means front. It flips before the lookup, so it flips
        // even when no camera faces the wanted way, and the next call searches the opposite way.
        if (cameraPosition == 1) {
            //现在是后置， 变更为前置
            newCameraId = findFrontFacingCamera();
            cameraPosition = 0;
        } else {
            //现在是前置， 变更为后置
            newCameraId = findBackFacingCamera();
            cameraPosition = 1;
        }
        // When no camera faces the wanted way nothing is reopened, so the current camera and its
        // id stay as they were.
        if (isCameraIdValid(newCameraId)) {
            // isOpen is cleared so openCamera does not reject the call. openCamera then calls
            // safeCameraOpen, which calls stopPreview, releasing the old camera and clearing
            // previewing so startPreview can proceed.
            isOpen = false;
            isFocusing = false;
            openCamera(context, newCameraId, displayConfiguration, preCallBack);
            startPreview(context, holder, sensorAutofocus);
        }
    }

    /**
     * 开关摄像头
     *
     * @param context
     * @param displayConfiguration
     * @param texture
     * @param sensorAutofocus
     * @param preCallBack
     */
    public void switchCamera(Context context, final DisplayConfiguration displayConfiguration, SurfaceTexture texture, boolean sensorAutofocus, PreviewFrame preCallBack) {
        // Same toggle as the SurfaceHolder variant. The only difference is that the preview
        // restarts on the given texture.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            return;
        int newCameraId;
        if (cameraPosition == 1) {
            //现在是后置， 变更为前置
            newCameraId = findFrontFacingCamera();
            cameraPosition = 0;
        } else {
            //现在是前置， 变更为后置
            newCameraId = findBackFacingCamera();
            cameraPosition = 1;
        }
        if (isCameraIdValid(newCameraId)) {
            isOpen = false;
            isFocusing = false;
            openCamera(context, newCameraId, displayConfiguration, preCallBack);
            startPreview(context, texture, sensorAutofocus);
        }
    }

    /**
     * Last accelerometer reading on each axis, truncated to int, compared with the next event.
     */
    private float mX = 0, mY = 0, mZ = 0;
    private float mOrX = 0, mOrY = 0, mOrZ = 0;
    private long lastTime = 0;
    private long curTime = 0;
    private Boolean isMove = false;
    private float[] accelerate = new float[3];
    /**
     * Motion state: STATUS_NONE until a baseline reading exists, then STATUS_STATIC or
     * STATUS_MOVE.
     */
    private int STATUE = CameraUtils.STATUS_NONE;
    /**
     * Time in milliseconds when the device last went from moving to still. The focus delay is
     * measured from here.
     */
    private long lastStaticStamp = 0;
    Calendar mCalendar;

    private final float alpha = 0.8f;//重力加速度
    /**
     * Readings are truncated to int, so any change on an axis is at least 1, far above this 0.03
     * threshold. In effect, any change at all counts as movement.
     */
    private final double moveIs = 0.03;//移动达到值

    /**
     * Caches the configuration, opens the camera through safeCameraOpen, sets its parameters,
     * reports the accepted preview size, installs the frame callback and reports flash support.
     * isOpen becomes true only at the end, so a failure at any step leaves it false after logging.
     */
    public void openCamera(Context context, int cameraId, DisplayConfiguration displayConfiguration, PreviewFrame preCallBack) {
        try {
            //缓存 传过来的显示控制参数
            this.displayConfiguration = displayConfiguration;

            // Refuses a second open while isOpen is true. switchCamera clears the flag before
            // calling, and reStartCamera clears it through stopPreview.
            if (isOpen || !safeCameraOpen(context, cameraId)) {
                //打开失败及本地检查到已经打开了
                Log.e("CameraUtils", "openCameraError:isOpen:" + isOpen + ",Camera:" + (camera == null));
                return;
            }

            // Records the raw device orientation in degrees. The listener is disabled and dropped
            // again in stopPreview.
            mOrientationListener = new OrientationEventListener(context) {
                @Override
                public void onOrientationChanged(int i) {
                    mOrientation = i;
                }
            };

            mOrientationListener.enable();
            this.preCallBack = preCallBack;
            // cameraId must be set before initParameters, because the rotation calculation and the
            // front-camera checks inside it read this field.
            this.cameraId = cameraId;
            //这一步应该也要把计算出来的一些参数传到外层
            initParameters(context);
            // previewSize here is the size re-read from the camera at the end of initParameters,
            // so the layout gets the size the camera actually accepted.
            if (this.preCallBack != null) {
                this.preCallBack.onLayoutView(previewSize.width, previewSize.height);
            }
            //设置帧回调
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera mcamera) {
                    if (data == null) {
                        return;
                    }

                    // Returns at once unless a save was requested. Note that this reads the camera
                    // parameters once for every frame.
                    saveOneFrame(data, mcamera.getParameters().getPreviewFormat());

                    // Each consumer receives the same buffer together with the preview size.
                    // Consumers that have been released are skipped.
                    if (liveControl != null && !liveControl.isRelease()) {
                        liveControl.insertData(data, previewSize.width, previewSize.height);
                    }

                    if (recordControl != null && !recordControl.isRelease()) {
                        recordControl.insertData(data, previewSize.width, previewSize.height);
                    }

                    if (CameraUtils.this.preCallBack != null) {
                        //回调帧数据
                        CameraUtils.this.preCallBack.onPreviewFrame(data, mcamera);
                    }
                }
            });

            // Reports whether the newly opened camera lists any flash modes.
            if (flashStatusCallBack != null) {
                flashStatusCallBack.hasFlashCallBack(hasFlash());
            }

            isOpen = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CameraUtils", "openCameraError:isOpen:" + isOpen + ",Camera:" + (camera == null));
        }
    }


    /**
     * 开始预览
     *
     * @param context
     * @param holder
     * @param sensorAutofocus
     */
    public void startPreview(Context context, SurfaceHolder holder, boolean sensorAutofocus) {
        // Ignored when a preview is already running or no camera is open. The error log records
        // which condition applied.
        if (previewing || camera == null) {
            Log.e("CameraUtils", "startCameraError:previewing:" + previewing + ",Camera:" + (camera == null));
            return;
        }
        try {
            // Clears any photo-in-progress flag left by an earlier session, so takePhoto is not
            // refused.
            isTakingPhoto.set(false);
            // Exactly one of mSurfaceTexture and mHolder stays non-null. reStartCamera and
            // PicCallback use this to choose the target to restart on.
            mSurfaceTexture = null;
            mHolder = holder;
            //解决第二次打开黑屏的问题
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            camera.setPreviewDisplay(holder);
            camera.startPreview();

            // Stored so stopPreview knows whether to unregister the sensor listener, and so
            // restarts reuse the same setting.
            this.sensorAutofocus = sensorAutofocus;
            if (sensorAutofocus) {
                //自动聚焦
                initAutofocus(context);
                registerListener();
            }
            // Set only after the preview has started. An IOException from setPreviewDisplay leaves
            // previewing false.
            previewing = true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("CameraUtils", "startCameraError:" + Log.getStackTraceString(e));
        }
    }

    public void startPreview(Context context, SurfaceTexture surfaceTexture, boolean sensorAutofocus) {
        if (previewing || camera == null) {
            Log.e("CameraUtils", "startCameraError:previewing:" + previewing + ",Camera:" + (camera == null));
            return;
        }
        try {
            // Mirror of the holder variant: the holder is cleared so restarts go back to this
            // texture.
            mHolder = null;
            mSurfaceTexture = surfaceTexture;

            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();

            this.sensorAutofocus = sensorAutofocus;
            if (sensorAutofocus) {
                //自动聚焦
                initAutofocus(context);
                registerListener();
            }
            // Set only after the preview has started. An IOException from setPreviewTexture leaves
            // it false.
            previewing = true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("CameraUtils", "startCameraError:" + Log.getStackTraceString(e));
        }
    }

    /**
     * 停止预览,关闭Camera
     *
     * @param context
     */
    public void stopPreview(Context context) {
        try {
            isTakingPhoto.set(false);
            if (camera != null) {
                Log.e("stopPreview", "stopPreview");
                try {
                    // Turns the torch off while the camera can still take parameters.
                    setFlashLed(context, false);
                    // The frame callback is removed before stopping, so no more frames reach the
                    // saver or the record controls.
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                    camera.release(); //释放
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("CameraUtils", "closeCameraError:" + Log.getStackTraceString(e));
                }
                // The reference is dropped even when release threw, so the next open starts from a
                // null camera.
                camera = null;
            }
            // Only the record control is stopped here. liveControl keeps running until stopLive is
            // called.
            stopRecord();
            if (mOrientationListener != null) {
                mOrientationListener.disable();
                mOrientationListener = null;
            }
            previewing = false;
            isOpen = false;
            isFocusing = false;
            picCallback = null;
            saveOneFrame.set(false);
            // Uses the flag from the last startPreview to decide whether a sensor listener needs
            // unregistering.
            if (sensorAutofocus) {
                //注销自动聚焦
                unregisterListener();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CameraUtils", "closeCameraError:" + Log.getStackTraceString(e));
        } finally {
            // Runs in finally, so every stop shuts down the executor. Because safeCameraOpen calls
            // stopPreview, every open does too. Tasks already queued still run after shutdown.
            executorService.shutdown();
        }
    }

    private static final String TAG = "CameraUtils";
    private CameraRecordControl liveControl;

    /**
     * @param context
     * @param savePath      文件存储地址
     * @param videoMode     SD 高清 超高清
     * @param isPCMRecorder 是否支持录音
     * @return
     */
    public boolean startLive(final Context context, final String savePath, final int videoMode, final boolean isPCMRecorder) {

        // A live control that is still active is released before its replacement is created.
        if (liveControl != null) {
            liveControl.release();
        }

        int[] fps = new int[2];
        // 屏幕的数据会响应屏幕回调，需要那个上一次校陪出来的 赋值 即可。
        camera.getParameters().getPreviewFpsRange(fps);

        // Builds the recording info from the preview size, the front-camera flag, fps[1] / 2000 (a
        // maximum of 30000 gives 15), rotaResult and the audio flag.
        CameraRecordControl.RecordInfo recordInfo = new CameraRecordControl.RecordInfo
                (previewSize.width,
                        previewSize.height,
                        cameraId == findFrontFacingCamera(),
                        fps[1] / 2000,
                        rotaResult,
                        isPCMRecorder);

        liveControl = new CameraRecordControl(context, recordInfo);

        // Returns whatever startSC reports. The frame callback starts feeding this control on the
        // next frame.
        return liveControl.startSC(savePath, videoMode);
    }

    /**
     * @param context
     * @param savePath      文件存储地址
     * @param videoMode     SD 高清 超高清
     * @param isPCMRecorder 是否支持录音
     * @return
     */
    public boolean startRecord(final Context context, final String savePath, final int videoMode, final boolean isPCMRecorder) {

        // Same setup as startLive, but held in recordControl, which stopPreview also stops.
        if (recordControl != null) {
            recordControl.release();
        }

        int[] fps = new int[2];
        // 屏幕的数据会响应屏幕回调，需要那个上一次校陪出来的 赋值 即可。
        camera.getParameters().getPreviewFpsRange(fps);

        CameraRecordControl.RecordInfo recordInfo = new CameraRecordControl.RecordInfo
                (previewSize.width,
                        previewSize.height,
                        cameraId == findFrontFacingCamera(),
                        fps[1] / 2000,
                        rotaResult,
                        isPCMRecorder);

        recordControl = new CameraRecordControl(context, recordInfo);

        return recordControl.startSC(savePath, videoMode);
    }

    /**
     * Returns false when there is no live control or it was already released. Otherwise it stops
     * the control and drops it, so frames are no longer inserted.
     */
    public boolean stopLive() {
        if (liveControl == null || liveControl.isRelease()) {
            Log.i(TAG, "stoplive false");
            return false;
        }
        Log.i(TAG, "stoplive start" + Thread.currentThread().getName());

        liveControl.stopSC();
        liveControl = null;
        Log.i(TAG, "stoplive true");
        return true;
    }

    /**
     * Same as stopLive, for recordControl.
     */
    public boolean stopRecord() {
        if (recordControl == null || recordControl.isRelease()) {
            Log.i(TAG, "stopRecord false");
            return false;
        }
        Log.i(TAG, "stopRecord start" + Thread.currentThread().getName());

        recordControl.stopSC();
        recordControl = null;
        Log.i(TAG, "stopRecord true");
        return true;
    }

    /**
     * Delegates to pauseSC, or returns false when there is no active live control.
     */
    public boolean pauseLive() {
        if (liveControl == null || liveControl.isRelease()) {
            return false;
        }
        return liveControl.pauseSC();
    }

    /**
     * Delegates to pauseSC, or returns false when there is no active record control.
     */
    public boolean pauseRecord() {
        if (recordControl == null || recordControl.isRelease()) {
            return false;
        }
        return recordControl.pauseSC();
    }

    /**
     * Delegates to resumeSC, or returns false when there is no active live control.
     */
    public boolean resumeLive() {
        if (liveControl == null || liveControl.isRelease()) {
            return false;
        }
        return liveControl.resumeSC();
    }

    /**
     * Delegates to resumeSC, or returns false when there is no active record control.
     */
    public boolean resumeRecord() {
        if (recordControl == null || recordControl.isRelease()) {
            return false;
        }
        return recordControl.resumeSC();
    }

    /**
     * 开关 led
     *
     * @param context
     * @param isOpen
     */
    public void setFlashLed(Context context, boolean isOpen) {
        // Does nothing without an open camera.
        if (camera == null) return;
        if (isSupportCameraLedFlash(context)) {
            Camera.Parameters mParameters;
            try {
                //获取Parameters对象
                mParameters = camera.getParameters();
                //获取相机支持的闪光模式
                List<String> flashModes = mParameters.getSupportedFlashModes();
                // The parameters are written back even when no flash modes exist or the wanted
                // mode is missing. Any exception is caught and only printed.
                if (flashModes != null) {
                    if (isOpen) {
                        if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            //打开闪光灯
                            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        }
                    } else {
                        if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                            //关闭闪光灯
                            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                    }
                }
                //配置闪光模式
                camera.setParameters(mParameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 是否正在处于预览状态
     *
     * @return true 正在预览
     */
    public boolean isPreviewing() {
        // All three must hold. displayConfiguration is only set by openCamera.
        return previewing && isOpen && displayConfiguration != null;
    }

    /**
     * Overrides the flag directly. While it is true, both startPreview variants return early.
     */
    public void setPreviewing(boolean previewing) {
        this.previewing = previewing;
    }

    /**
     * Writes one preview frame as a JPEG file on the executor. It converts NV21 to I420, rotates
     * the frame by rotaResult, converts the result to an ARGB bitmap and compresses it.
     */
    private void saveOneFrame(final byte[] bytes, final int format) {

        // Runs only when a save was requested and no save task is queued yet, so each request
        // produces one task.
        if (!saveOneFrame.get() || !frameTaskQueued.compareAndSet(false, true)) return;

        if (saveOnFrameCallBack != null) {
            // startPhoto runs on the thread that delivers preview frames, before the task is
            // queued.
            saveOnFrameCallBack.startPhoto();
        }

        // stopPreview shuts the executor down, so a new one is created when needed.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadExecutor();
        }
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] copy = new byte[bytes.length];
                    System.arraycopy(bytes, 0, copy, 0, bytes.length);

                    // previewSize is read on the executor thread, at the time the task runs.
                    int mPreViewWidth = previewSize.width;
                    int mPreViewHeight = previewSize.height;

                    Log.i(TAG, "保存一帧图片");

                    // I420 uses the same number of bytes as NV21, width*height*3/2. For example,
                    // 1280x720 gives 1382400 bytes.
                    byte[] data_new = new byte[bytes.length];
                    byte[] data_rotate = new byte[bytes.length];

                    //保存I420
                    YuvUtil.convertNV21ToI420(bytes, data_new, mPreViewWidth, mPreViewHeight);

                    int mPreViewWidth_new;
                    int mPreViewHeight_new;

                    // A quarter turn swaps the dimensions. For example, 1280x720 with rotaResult
                    // 90 becomes 720x1280.
                    if (rotaResult == 90 || rotaResult == 270) {
                        mPreViewWidth_new = mPreViewHeight;
                        mPreViewHeight_new = mPreViewWidth;
                    } else {
                        mPreViewWidth_new = mPreViewWidth;
                        mPreViewHeight_new = mPreViewHeight;
                    }
                    // Passes the rotation angle and the front-camera flag along with the source
                    // and target dimensions.
                    YuvUtil.compressI420(data_new, mPreViewWidth, mPreViewHeight, data_rotate,
                            mPreViewWidth_new, mPreViewHeight_new, rotaResult, cameraId == findFrontFacingCamera());

                    // The bitmap has the rotated dimensions so that it matches data_rotate.
                    Bitmap bitmap = Bitmap.createBitmap(mPreViewWidth_new, mPreViewHeight_new, Bitmap.Config.ARGB_8888);
                    YuvUtil.convertI420ToBitmap(data_rotate, bitmap, mPreViewWidth_new, mPreViewHeight_new);
                    File file = new File(saveOnFrameCallBack.filePath);
                    File parentFile = file.getParentFile();
                    if(!file.exists()){
                        parentFile.mkdirs();
                    }

                    // The file is always JPEG at quality 100, whatever the path's extension.
                    FileOutputStream out = new FileOutputStream(saveOnFrameCallBack.filePath);
                    Log.i("CameraUtis", saveOnFrameCallBack.filePath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();

                    // endPhoto runs on the executor thread, and the callback is dropped so it
                    // fires only once.
                    if (saveOnFrameCallBack != null) {
                        saveOnFrameCallBack.endPhoto(saveOnFrameCallBack.filePath, true, null);
                        saveOnFrameCallBack = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (saveOnFrameCallBack != null) {
                        saveOnFrameCallBack.endPhoto(null, false, e.getMessage());
                        saveOnFrameCallBack = null;
                    }
                } finally {
                    // Both flags are cleared after success or failure, so the next setSaveOneFrame
                    // request can proceed.
                    saveOneFrame.set(false);
                    frameTaskQueued.set(false);
                }
            }
        });

    }


    /**
     * 安全打开摄像头
     */
    private boolean safeCameraOpen(Context context, int cameraId) {
        // stopPreview runs first, releasing any open camera and resetting all preview state. An
        // invalid id or an exception from Camera.open returns false.
        boolean qOpened = false;
        try {
            //先关闭
            stopPreview(context);
            if (isCameraIdValid(cameraId)) {
                //使用传入的cameraId ，去打开
                camera = Camera.open(cameraId);
            }
            if (camera != null) {
                qOpened = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CameraUtils", "safeCameraOpen:" + Log.getStackTraceString(e));
        }
        return qOpened;
    }

    /**
     * 初始化摄像头 最佳预览尺寸
     */
    private void initParameters(Context context) {
        //获取摄像头参数
        Camera.Parameters parameters = camera.getParameters();

        // When both modes are supported, FOCUS_MODE_AUTO wins because it is set second.
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains("continuous-picture")) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.cancelAutoFocus(); // 如果要实现连续的自动对焦，这一句必须加上
        }
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // Must run before the sizes are chosen and before frames are handed out, since rotaResult
        // set here drives the size choice, frame rotation and isCameraRotated.
        setCameraDisplayOrientation(context, cameraId, camera);

        //获取摄像头支持的NV21的预览尺寸，并用自己的Size包装数据
        List<Size> NV21PreviewSizes = CameraUtils.getPreviewSizes(parameters);
        List<Size> NV21pctureSiz = CameraUtils.getPictureSizes(parameters);

        // With no sizes, previewSize is null and setPreviewSize is skipped. previewSize is re-read
        // from the camera further down.
        if (NV21PreviewSizes.size() == 0) {
            previewSize = null;
        } else {
            //计算最佳的尺寸
            previewSize = displayConfiguration.getBestPreviewSize(NV21PreviewSizes, isCameraRotated());
            String deviceName = DeviceInfo.getProductName(context).toLowerCase();
            // For the front camera, when the lowercased product name contains any of the listed
            // substrings, both preview and picture sizes are forced to 800x600.
            if (cameraId == findFrontFacingCamera() && (deviceName.contains("s8") || deviceName.contains("s12")
                    || deviceName.contains("u16") || deviceName.contains("u23") || deviceName.contains("u27"))) {
                previewSize = new Size(800, 600);
            }
            //设置摄像头的预览大小
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }


        // Same choice as the preview size, applied to picture sizes. A null pictureSize leaves the
        // camera's default in place.
        if (NV21pctureSiz.size() == 0) {
            pictureSize = null;
        } else {
            //计算最佳图片的尺寸
            pictureSize = displayConfiguration.getBestPictureSize(NV21pctureSiz, isCameraRotated());
            String deviceName = DeviceInfo.getProductName(context).toLowerCase();
            if (cameraId == findFrontFacingCamera() && (deviceName.contains("s8") || deviceName.contains("s12")
                    || deviceName.contains("u16") || deviceName.contains("u23") || deviceName.contains("u27"))) {
                pictureSize = new Size(800, 600);
            }
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }

        //设置帧格式 ，数据格式
        parameters.setPreviewFormat(ImageFormat.NV21);
        //图片格式
        parameters.setPictureFormat(ImageFormat.JPEG);

        //不要频繁改变相机帧率，可能会导致卡顿。加上 setRecordingHint(true) ，可以提高性能，但是会降低质量。
        parameters.setRecordingHint(true);

        // A rejected parameter set is caught and only printed, so the camera keeps its previous
        // values.
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Re-reading makes previewSize reflect what the camera actually uses, even when
        // setParameters failed.
        Camera.Parameters parameters1 = camera.getParameters();
        Camera.Size size = parameters1.getPreviewSize();
        previewSize = new Size(size.width, size.height);

        Log.i(TAG, "View width:" + displayConfiguration.getViewfinderSize().width + ",view height:" + displayConfiguration.getViewfinderSize().height + ",previewSize width:"
                + previewSize.width + ",height:" + previewSize.height);
        // pictureSize is dereferenced here, so an empty picture-size list ends in the exception
        // caught by openCamera.
        Log.i(TAG, "pictureSize width:" + pictureSize.width + ",height:" + pictureSize.height);
    }

    /**
     * 选择固定帧率，找不到时返回当前帧率范围对应的值
     */
    private int chooseFixedPreviewFps(Camera.Parameters parameters, int desiredThousandFps) {
        // Looks for a fixed range (min equals max) equal to the desired value in thousandths, for
        // example 30000. On a match it sets that range on the given parameters and returns it.
        for (int[] range : parameters.getSupportedPreviewFpsRange()) {
            if (range[0] == range[1] && range[0] == desiredThousandFps) {
                parameters.setPreviewFpsRange(range[0], range[1]);
                return range[0];
            }
        }
        // On the fallback path nothing is set. A fixed current range returns its value, and a
        // range such as 15000-30000 returns 30000 / 2 = 15000.
        int[] tmp = new int[2];
        parameters.getPreviewFpsRange(tmp);
        return tmp[0] == tmp[1] ? tmp[0] : tmp[1] / 2;
    }

    /**
     * 设置相机显示的角度
     *
     * @param context
     * @param cameraId
     * @param camera
     */
    private void setCameraDisplayOrientation(Context context, int cameraId, Camera camera) {
        //设置相机显示的角度
        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        // info.orientation is the sensor's mounting angle. degrees below is the display rotation.
        android.hardware.Camera.getCameraInfo(cameraId, info);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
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
        // Front: (orientation + degrees) % 360, then 360 minus that for the mirrored preview. With
        // orientation 270 and display 0, mRotation is 270 and the display orientation is 90. Back:
        // with orientation 90 and display 90, the result is 0.
        int mRotation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            //屏幕的方向 + 相机底层的方向纠正
            mRotation = (info.orientation + degrees) % 360;
            //前置摄像头预览做镜像补偿
            camera.setDisplayOrientation((360 - mRotation) % 360);
        } else {
            mRotation = (info.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(mRotation);
        }
        // rotaResult keeps the unmirrored angle. Frame saving, photo rotation, tap mapping,
        // recording and isCameraRotated all use it.
        rotaResult = mRotation;
    }

    /**
     * 初始化自动聚焦功能
     *
     * @param context
     */
    private void initAutofocus(Context context) {
        // 获取传感器管理器
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // 加速度传感器监听
        mSensorListener = new SensorEventListener() {
            // The listener is only built here. registerListener attaches it to the default
            // accelerometer.
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                if (sensorEvent.sensor == null) {
                    return;
                }

                // While a focus is pending, the motion state is reset, so after the focus the
                // sequence starts again from a new baseline.
                if (isFocusing) {
                    //是否正在聚焦，不作任何操作
                    restParams();
                    return;
                }

                if ((sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)) {
                    //获取x、y、z的数值
                    int x = (int) sensorEvent.values[SensorManager.DATA_X];
                    int y = (int) sensorEvent.values[SensorManager.DATA_Y];
                    int z = (int) sensorEvent.values[SensorManager.DATA_Z];
                    // Wall-clock milliseconds are used for the stillness delay.
                    mCalendar = Calendar.getInstance();
                    long stamp = mCalendar.getTimeInMillis();
                    mCalendar.get(Calendar.SECOND);
                    // The first event after a reset only records a baseline and marks the device
                    // still, without checking for movement.
                    if (STATUE != STATUS_NONE) {
                        float px = Math.abs(mX - x);
                        float py = Math.abs(mY - y);
                        float pz = Math.abs(mZ - z);
                        // The distance combines the larger of the x and y changes with the z
                        // change. For example, changes of 2, 1 and 0 give 2.
                        double pf = Math.max(px, py);
                        double d = Math.sqrt(pf * pf + pz * pz);
                        if (d > moveIs) {
                            STATUE = STATUS_MOVE;
                        } else {
                            // Only the transition from moving to still records the time and arms
                            // the focus.
                            if (STATUE == STATUS_MOVE) {
                                //如果前一个是移动 则触发延迟聚焦
                                lastStaticStamp = stamp;
                                canFocusIn = true;
                            }

                            // The check runs only when the next event arrives. If movement stops
                            // at 0 ms and events come at 200 and 400 ms, the focus fires at 400.
                            if (canFocusIn && (stamp - lastStaticStamp) > DELAY_DURATION && !isFocusing) {
                                //移动后静止
                                canFocusIn = false;
                                if (camera != null) {
                                    try {
                                        autoOnTouch(context);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                            STATUE = STATUS_STATIC;
                        }
                    } else {
                        lastStaticStamp = stamp;
                        STATUE = STATUS_STATIC;
                    }
                    // Stores this reading as the baseline for the next event.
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
     * Puts the motion machine back in STATUS_NONE with a zero baseline and no armed focus.
     */
    private void restParams() {
        STATUE = CameraUtils.STATUS_NONE;
        canFocusIn = false;
        mX = 0;
        mY = 0;
        mZ = 0;
    }


    /**
     * @return 如果预览是旋转的 ，则返回true
     */
    public boolean isCameraRotated() {
        // True when rotaResult is 90 or 270, meaning the width and height of the camera frame are
        // swapped on screen.
        if (rotaResult == -1) {
            throw new IllegalStateException("Rotation not calculated yet. Call configure() first.");
        }
        return rotaResult % 180 != 0;
    }


    /**
     * 点击聚焦
     *
     * @param context appcontext
     */
    public void focusOnTouch(Context context, MotionEvent event) {
        // Taps are ignored without an open camera or while a focus is already pending.
        if (camera == null || isFocusing) {
            return;
        }
        // Only the down event starts a focus. Moves and ups are ignored.
        if (MotionEvent.ACTION_DOWN == event.getAction()) {
            // Created once and shared with autoOnTouch. It clears isFocusing and reports the
            // result through endFocus.
            if (autoFocusCallback == null) {
                autoFocusCallback = new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        isFocusing = false;
                        if (CameraUtils.this.focusTouchCallBack != null) {
                            CameraUtils.this.focusTouchCallBack.endFocus(success);
                        }
                    }
                };
            }

            Camera.Parameters parameters = camera.getParameters();
            // Without focus-area support it runs a plain autofocus without setting isFocusing, so
            // another tap is not blocked meanwhile.
            if (parameters.getMaxNumFocusAreas() <= 0) {
                camera.autoFocus(autoFocusCallback);
                return;
            }
            isFocusing = true;
            // Raw screen coordinates are used, so the area is relative to the whole display, not
            // the view.
            Rect focusRect = calculateTapArea(context, event.getRawX(), event.getRawY(), 1.0f);
             /*最大支持可以有几块区域 parameters.getMaxNumFocusAreas()   这里后面会报错*/
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.cancelAutoFocus();


            if (focusTouchCallBack != null) {
                focusTouchCallBack.startFocus(event.getRawX(), event.getRawY());
            }

            List<Camera.Area> focusList = new ArrayList<Camera.Area>();
            // The area weight must be in the API's 1..1000 range.
            Camera.Area focusArea = new Camera.Area(focusRect, 600);
            focusList.add(focusArea);

            parameters.setFocusAreas(focusList);
            // If setting the area fails, the exception is printed and autoFocus still runs with
            // the old areas.
            try {
                camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }

            camera.autoFocus(autoFocusCallback);
        }
    }

    /**
     * 自动聚焦，以屏幕中心为聚焦区域
     *
     * @param context
     */
    private void autoOnTouch(Context context) {
        // Same flow as focusOnTouch, but aimed at the centre of the real screen. Called from the
        // accelerometer listener.
        if (camera == null || isFocusing) {
            return;
        }
        if (autoFocusCallback == null) {
            autoFocusCallback = new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    isFocusing = false;
                    if (CameraUtils.this.focusTouchCallBack != null) {
                        CameraUtils.this.focusTouchCallBack.endFocus(success);
                    }
                }
            };
        }

        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getMaxNumFocusAreas() <= 0) {
            camera.autoFocus(autoFocusCallback);
            return;
        }

        isFocusing = true;
        // Centre of the full display. For example, 1080x1920 gives (540, 960).
        int screens[] = getScreen(context);
        Rect focusRect = calculateTapArea(context, screens[0] / 2, screens[1] / 2, 1.0f);
        //最大支持可以有几块区域 parameters.getMaxNumFocusAreas()   这里后面会报错
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.cancelAutoFocus();

        List<Camera.Area> focusList = new ArrayList<Camera.Area>();
        Camera.Area focusArea = new Camera.Area(focusRect, 600);
        focusList.add(focusArea);

        parameters.setFocusAreas(focusList);

        if (focusTouchCallBack != null) {
            focusTouchCallBack.startFocus(screens[0] / 2, screens[1] / 2);
        }

        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }

        camera.autoFocus(autoFocusCallback);
    }

    /**
     * 返回当前的id
     *
     * @return
     */
    public int getCameraId() {
        return cameraId;
    }


    /**
     * 判断当前的摄像头 是否支持闪光灯
     */
    public boolean hasFlash() {
        // Returns true when any flash mode is listed. Without a camera, the exception is caught
        // and it returns false.
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFlashModes() != null) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 保存一帧图片的回调
     */
    private OneFrameCallBack saveOnFrameCallBack;

    public void setSaveOneFrame(OneFrameCallBack saveOnFrameCallBack) {

        // While a save is pending, a new request is refused: its own callback is ended as failed,
        // and the pending save goes on.
        if (saveOneFrame.get()) {
            if (saveOnFrameCallBack != null) {
                saveOnFrameCallBack.endPhoto(null, false, "camera is null!");
            }
            return;
        }

        // Set before the camera check. From now on, the next frame that arrives queues the save.
        saveOneFrame.set(true);

        this.saveOnFrameCallBack = saveOnFrameCallBack;

        // With no camera, the request is undone and its callback ends as a failure right away.
        if (camera == null) {
            saveOneFrame.set(false);
            if (this.saveOnFrameCallBack != null) {
                this.saveOnFrameCallBack.endPhoto(null, false, "camera is null!");
                this.saveOnFrameCallBack = null;
            }
        }

    }

    private AtomicBoolean isTakingPhoto = new AtomicBoolean(false);
    private TakePhotoCallBack takePhotoCallBack;

    /**
     * 拍照
     *
     * @param context     appContext
     * @param filePath    图片保存路径
     * @param isReStart   是否复原预览状态   如果复原 则关闭摄像头 ，重启
     * @param photoStatus 拍照状态回调 开始 结束
     */
    public void takePhoto(Context context, String filePath, boolean isReStart, TakePhotoCallBack photoStatus) {

        // The field is stored before any check. The rejection branches below clear it again.
        this.takePhotoCallBack = photoStatus;

        if (camera == null) {

            if (takePhotoCallBack != null) {
                takePhotoCallBack.endPhoto(null, false, "camera is null!");
                takePhotoCallBack = null;
            }
            return;
        }

        // Only one capture at a time. The flag is cleared after the file is written, or by
        // startPreview and stopPreview.
        if (isTakingPhoto.get()) {
            if (photoStatus != null) {
                photoStatus.endPhoto(null, false, "is takeing photo!");
                takePhotoCallBack = null;
            }
            return;
        }

        // Substring check: the path must contain one of the three extensions somewhere. The
        // written image is always JPEG.
        if (!filePath.contains(".png") && !filePath.contains(".jpg") && !filePath.contains(".jpeg")) {

            isTakingPhoto.set(false);

            if (photoStatus != null) {
                photoStatus.endPhoto(null, false, "filePath is error!");
                takePhotoCallBack = null;
            }
            return;
        }

        // Set before takePicture, so a second call during capture is refused.
        isTakingPhoto.set(true);
        picCallback = new PicCallback(context, filePath, isReStart, photoStatus);
        if (takePhotoCallBack != null) {
            takePhotoCallBack.startPhoto();
        }

        //进行拍照
        camera.takePicture(null, null, null, picCallback);  //这个类似于回调的接口方法  JPEG格式的图片数据

        // endFocus(true) is reported as soon as the capture is issued, not when the picture
        // arrives.
        if (focusTouchCallBack != null) {
            focusTouchCallBack.endFocus(true);
        }
    }


    private FocusTouchCallBack focusTouchCallBack;

    /**
     * 注销自动聚焦  自动聚焦/点击聚焦 统一回调
     */
    private void unregisterListener() {
        // 销毁传感器管理器
        if (mSensorManager != null && mSensorListener != null) {
            // The listener is dropped, so a later startPreview with sensor focus rebuilds it in
            // initAutofocus.
            mSensorManager.unregisterListener(mSensorListener);
            mSensorListener = null;
        }
    }

    /**
     * 注册自动聚焦  自动聚焦/点击聚焦 统一回调
     */
    private void registerListener() {
        // Listens to the default accelerometer at normal rate. Nothing is registered if
        // initAutofocus has not run.
        if (mSensorManager != null && mSensorListener != null) {
            mSensorManager.registerListener(mSensorListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }


    /**
     * 点击聚焦的范围控制
     *
     * @param context
     * @param x
     * @param y
     * @param coefficient
     * @return 聚焦后的范围 区域
     */
    private Rect calculateTapArea(Context context, float x, float y, float coefficient) {

        // Maps a screen pixel into the camera's -1000..1000 focus coordinates and returns a
        // 200-unit square around it.
        Point point = new Point();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);//获取窗口管理器
        Display display = wm.getDefaultDisplay();
        display.getSize(point);

        float focusAreaSize = 200;
        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
        // Scales the pixel position to -1000..1000. For example, x 540 on a 1080-wide display
        // gives 0, and x 0 gives -1000.
        int viewX = (int) (x / point.x * 2000 - 1000);
        int viewY = (int) (y / point.y * 2000 - 1000);
        // The matrix models camera-to-view (mirrored for the front camera, then rotated by
        // rotaResult). Its inverse takes the view point back to camera space. For a back camera at
        // 90, view (500, 0) maps to (0, -500).
        Matrix matrix = new Matrix();
        matrix.setScale(cameraId == findFrontFacingCamera() ? -1 : 1, 1);
        matrix.postRotate(rotaResult);
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] focusPoint = {viewX, viewY};
        inverse.mapPoints(focusPoint);
        int centerX = (int) focusPoint[0];
        int centerY = (int) focusPoint[1];
        // Only left and top are clamped here. checkFocusArea then clamps right and bottom, so a
        // centre of 950 gives 850..1000 and the square shrinks to 150.
        int left = clamp(centerX - areaSize / 2, -1000, 1000);
        int top = clamp(centerY - areaSize / 2, -1000, 1000);
        RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);

        return new Rect(
                checkFocusArea(rectF.left),
                checkFocusArea(rectF.top),
                checkFocusArea(rectF.right),
                checkFocusArea(rectF.bottom)
        );
    }


    /**
     * 重启摄像机
     *
     * @param context
     */
    public void reStartCamera(Context context) {
        // Tears down and reopens with the remembered id, configuration and frame callback. mHolder
        // and mSurfaceTexture survive stopPreview, so the preview restarts on whichever target was
        // used last.
        try {
            stopPreview(context);
            //重启摄像机
            openCamera(context, cameraId, displayConfiguration, preCallBack);
            if (mSurfaceTexture == null && mHolder != null) {
                startPreview(context, mHolder, sensorAutofocus);
            } else if (mSurfaceTexture != null && mHolder == null) {
                startPreview(context, mSurfaceTexture, sensorAutofocus);
            }

        } catch (Exception e) {
            Log.e("CameraUtils", Log.getStackTraceString(e));
        }
    }

    /**
     * 绑定聚焦回调
     *
     * @param focusTouchCallBack
     */
    public void bindFocusTouchCallBack(FocusTouchCallBack focusTouchCallBack) {
        this.focusTouchCallBack = focusTouchCallBack;
    }

    /**
     * 绑定闪光灯状态回调
     *
     * @param flashStatusCallBack
     */
    public void bindFlashStatusCallBack(FlashCallBack flashStatusCallBack) {
        this.flashStatusCallBack = flashStatusCallBack;
    }

    /**
     * Limits a coordinate to -1000..1000 and truncates it toward zero.
     */
    private int checkFocusArea(float point) {
        if (point > 1000) {
            return 1000;
        } else if (point < -1000) {
            return -1000;
        } else {
            return (int) point;
        }
    }

    /**
     * 对输入的坐标做处理，因为聚焦区域的范围是 -1000 到 1000
     *
     * @param x   当前坐标
     * @param min 下限
     * @param max 上限
     */
    private int clamp(int x, int min, int max) {

        // Limits x to the range min..max.
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    /**
     * onLayoutView is called once per successful open with the accepted preview size.
     * onPreviewFrame is called after the internal consumers have had the frame.
     */
    public interface PreviewFrame {
        void onLayoutView(int previewWidth, int previewHeight);

        void onPreviewFrame(byte[] frame, Camera camera);
    }

    /**
     * startFocus receives raw tap coordinates or the screen centre. endFocus comes from the
     * autofocus callback, and also right after takePhoto issues a capture.
     */
    public interface FocusTouchCallBack {
        void startFocus(float x, float y);

        void endFocus(boolean success);
    }

    public interface FlashCallBack {
        void hasFlashCallBack(boolean hasFlash);
    }

    /**
     * For a finished capture, endPhoto is posted to the main thread. Early rejections in takePhoto
     * call it directly on the caller's thread.
     */
    public interface TakePhotoCallBack {
        void startPhoto();

        void endPhoto(String filePath, boolean success, String msg);
    }

    /**
     * filePath is read when the save task runs. startPhoto runs on the frame thread and endPhoto
     * on the executor thread.
     */
    public abstract static class OneFrameCallBack {

        public String filePath;

        public OneFrameCallBack(String filePath) {
            this.filePath = filePath;
        }

        public abstract void startPhoto();

        /**
         * @param filePath 文件地址
         * @param success， true 成功 ，false 失败
         * @param errorMsg 失败时 抛出的异常信息
         */
        public abstract void endPhoto(String filePath, boolean success, String errorMsg);
    }

    /**
     * 拍照结果回调处理
     */
    class PicCallback implements Camera.PictureCallback {

        /**
         * The destination path. The image written there is always JPEG.
         */
        private String filePath;
        private TakePhotoCallBack mCallBack;
        /**
         * Weak, so a pending restart does not hold the caller's context alive.
         */
        private WeakReference<Context> contextWeakReference;
        /**
         * When true, the camera is torn down and reopened on the main thread after the file is
         * written.
         */
        boolean isReStart = true;

        public PicCallback(Context context, String filePath, boolean isReStart, TakePhotoCallBack callBack) {
            this.filePath = filePath;
            this.mCallBack = callBack;
            this.contextWeakReference = new WeakReference<>(context);
            this.isReStart = isReStart;
        }

        /**
         * Receives the JPEG capture, then decodes, rotates and mirrors it and writes it on the
         * executor. The result and any restart are posted to the main looper.
         */
        @Override
        public void onPictureTaken(final byte[] bytes, Camera camera) {

            // The executor may have been shut down by stopPreview, so it is recreated when needed.
            if (executorService == null || executorService.isShutdown()) {
                executorService = Executors.newSingleThreadExecutor();
            }
            executorService.execute(new Runnable() {
                @SuppressWarnings("all")
                @Override
                public void run() {
                    Bitmap newBitmap = null;
                    FileOutputStream fos = null;
                    try {
                        //取出bitmap图片
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // Sample size 1 decodes the image at full resolution.
                        opts.inSampleSize = 1;
                        Bitmap lastapBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);

                        //实现矩阵从而改变图片对象
                        Matrix matrix = new Matrix();

                        // Both cameras rotate by rotaResult. Front-camera images are also flipped
                        // horizontally.
                        if (cameraId == findFrontFacingCamera()) {
                            //前置摄像
                            matrix.preScale(-1, 1);
                            matrix.preRotate(rotaResult);
                        } else {
                            matrix.preRotate(rotaResult);
                        }

                        // Filtering is enabled for the transform.
                        newBitmap = Bitmap.createBitmap(lastapBitmap, 0, 0, lastapBitmap.getWidth(), lastapBitmap.getHeight(), matrix, true);
                        File file = new File(filePath);
                        // Creates the parent directories and the file before opening the stream.
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                        fos = new FileOutputStream(file);

                        // Quality 100. The output stays JPEG even when the path ends in .png.
                        newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        if (mCallBack != null) {
                            // The success callback is posted to the main looper, not called on the
                            // executor thread.
                            new Handler(Looper.getMainLooper())
                                    .post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mCallBack.endPhoto(filePath, true, "");
                                        }
                                    });
                        }
                        // Recycled right after compressing. The decoded source bitmap is not
                        // recycled here.
                        newBitmap.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mCallBack != null) {
                            new Handler(Looper.getMainLooper())
                                    .post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mCallBack.endPhoto(null, false, Log.getStackTraceString(e));
                                        }
                                    });
                        }
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The restart is posted after the result callback, so the main thread delivers
                    // the result before the camera reopens.
                    if (isReStart) {
                        new Handler(Looper.getMainLooper()).post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (contextWeakReference != null) {
                                            Context context = contextWeakReference.get();

                                            //重启Camera
                                            stopPreview(context);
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
                    // Cleared on the executor thread once all the posts are queued, so a new
                    // takePhoto can then proceed.
                    isTakingPhoto.set(false);
                }
            });

        }
    }

}
