/*
 * Shows a live camera preview on this TextureView and hands all camera work to one CameraUtils
 * instance. When the surface texture becomes available, setup is posted to the main thread: it
 * records the first size, stops any running preview, opens the camera and starts the preview. The
 * camera's layout callback then resizes this view through layoutView. Touches start focusing, and
 * the focus callbacks place and animate a marker image in the parent view. Destroying the surface
 * resets the stored sizes, remembers the active camera and releases the texture, while the control
 * methods pass live, record, photo and flash requests straight to CameraUtils.
 */
package com.veldatix.ebag.ui.live.camera;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.veldatix.ebag.ui.live.camera.record.ViewFactory;
import com.veldatix.webmodule.R;

public class CameraTextureView extends TextureView implements ViewFactory, TextureView.SurfaceTextureListener, ValueAnimator.AnimatorUpdateListener {

    /**
     * No code in this class assigns it, so canCamera2() reports false unless a subclass or code in
     * this package sets it.
     */
    boolean canCamera2 = false;

    /**
     * Last surface size seen, or the size layoutView chose; onSurfaceTextureAvailable compares
     * against it to skip repeat sizes, and a destroy resets it to zero.
     */
    int lastWidth = 0;
    int lastHeight = 0;
    /**
     * First non-zero surface size since the last destroy; layoutView fits the preview inside this
     * box, so it stays fixed while lastWidth and lastHeight change.
     */
    int firstWidth = 0;
    int firstHeight = 0;


    public CameraTextureView(Context context) {
        super(context);
        init(context);
    }

    public CameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * dp转px
     */
    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 33 dp at
        // density 1.5 gives 49.5, then 50.0, then 50.
        final float scale = context.getApplicationContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 当窗口获取到焦点或失去焦点时调用此方法
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Log.e("TAG", "onWindowFocusChanged:" + hasWindowFocus);
    }

    /**
     * 当窗口的可视状态发生改变时被执行
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Log.e("TAG", "onWindowVisibilityChanged:" + visibility);
        // Registers the rotation listener only while the window is visible and stops it otherwise,
        // so rotation restarts happen only while the preview can be seen.
        if (visibility == VISIBLE) {
            if (rotationListener != null) {
                rotationListener.lisener(getContext(), rotationCallback);
            }
        } else if (visibility == GONE || visibility == INVISIBLE) {
            if (rotationListener != null) {
                rotationListener.stop();
            }
        }
    }
    private Context mContext;
    /**旋转监听器*/
    private CameraRotationListener rotationListener = new CameraRotationListener();
    private CameraUtils mCameraUtils = new CameraUtils();//相机工具
    private Handler mainHandler;
    private CameraUtils.FocusTouchCallBack callBack;
    private ValueAnimator mAnimator = null;


    private void init(Context context) {
        mContext = context;
        // Handler on the main looper, used to run surface setup and teardown on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
        setSurfaceTextureListener(this);
        callBack = new CameraUtils.FocusTouchCallBack() {
            @Override
            public void startFocus(float x, float y) {
                // Clears the previous marker first, since addView throws if the image still has a
                // parent.
                refreshSurface();
                if (showFocusRect) {
                    Log.e("iii", "startFocus" + Thread.currentThread().getName());
                    if (focusImage == null) {
                        focusImage = new ImageView(mContext);
                        focusImage.setImageResource(R.mipmap.image_camera_focusing);
                    }
                    // The marker is a 100 dp square, moved by half its size so its centre sits on
                    // the touch point; the parent must be a ViewGroup for the cast below.
                    int rectSize = dip2px(getContext(), 100);
                    focusImage.setX(x - rectSize/2);
                    focusImage.setY(y - rectSize/2);

                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(rectSize, rectSize);
                    ((ViewGroup) getParent()).addView(focusImage, layoutParams);
                    // Calling start() on a running animator restarts it, so a new focus replays
                    // the shrink from the beginning.
                    getAnimator().start();
                }
            }

            @Override
            public void endFocus(boolean results) {
                Log.e("iii", "endFocus" + results + Thread.currentThread().getName());
                // The marker is removed as soon as focusing ends, whatever the result.
                refreshSurface();
            }
        };
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    mCameraUtils.focusOnTouch(context, event);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false leaves the touch unconsumed, so other handling of the event
                // still runs; a failure to focus is only printed.
                return false;
            }
        });
    }

    private int cameraId = -1;// 当前摄像头
    private DisplayConfiguration displayConfiguration;// 摄像头宽高配置
    private boolean needRefresh = true;// 是否需要刷新
    private boolean showFocusRect = true;// 是否显示聚焦框

    /**
     * Restarts the camera on a rotation only while a preview runs, so a stopped camera stays
     * stopped.
     */
    private CameraRotationCallback rotationCallback = new CameraRotationCallback() {
        /**屏幕旋转回调*/
        @Override
        public void onRotationChanged(int degrees) {
            if (mCameraUtils.isPreviewing()) {
                mCameraUtils.reStartCamera(getContext());
            }
        }
    };

    private SurfaceTexture mSurface;//当前预览的 SurfaceTexture

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        Log.e("TAG", "onSurfaceTextureAvailable" + width + "," + height);
        // Setup runs later on the main thread through the handler, after this callback has
        // returned.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Zero sizes and a repeat of the last size are ignored, so a second callback with
                // the same size does not reopen the camera.
                if (width > 0 && height > 0) {
                    if (lastWidth != width || lastHeight != height) {
                        lastWidth = width;
                        lastHeight = height;

                        // Set only for the first size after a reset; later sizes update lastWidth
                        // and lastHeight but not this box.
                        if (firstWidth == 0) {
                            firstWidth = width;
                        }
                        if (firstHeight == 0) {
                            firstHeight = height;
                        }

                        mSurface = surface;
                        displayConfiguration = new DisplayConfiguration(new Size(width, height), DisplayConfiguration.Type.FitCenter);
                        // A camera chosen before, or saved when the previous surface was
                        // destroyed, is reused; otherwise the back-facing camera is picked.
                        if (cameraId == -1) {
                            cameraId = CameraUtils.findBackFacingCamera();
                        }
                        mCameraUtils.bindFocusTouchCallBack(callBack);
                        // Any running preview is stopped before the camera is opened on the new
                        // configuration.
                        mCameraUtils.stopPreview(mContext);
                        mCameraUtils.openCamera(mContext, cameraId, displayConfiguration, new CameraUtils.PreviewFrame() {
                            @Override
                            public void onLayoutView(int width, int height) {
                                layoutView(width, height);
                            }

                            @Override
                            public void onPreviewFrame(byte[] data, Camera camera) {

                            }
                        });
                        mCameraUtils.startPreview(mContext, surface, true);
                    }
                }
            }
        });
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
        Log.e("TAG", "onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.e("TAG", "onSurfaceTextureDestroyed");
        // After a destroy, refreshCamera no longer restarts the camera.
        needRefresh = false;
        // Zeroed sizes let the next available surface count as new and set a fresh first size.
        lastWidth = 0;
        lastHeight = 0;
        firstWidth = 0;
        firstHeight = 0;
        showFocusRect = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshSurface();
                // Saving the current camera id means the next surface reopens whichever camera was
                // active, for example the front one after switchCamera.
                cameraId = mCameraUtils.getCameraId();
                mCameraUtils.stopPreview(mContext);
                surface.release();
            }
        });
        // Returning false means this view releases the SurfaceTexture itself, after the preview stops.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        /*切勿打印Log，而且也不能写操作*/
    }


    /**
     * Builds a matrix that stretches one axis so the preview keeps its aspect ratio inside the
     * outgoing size, then shifts it to stay centred. For preview 1920x1080 (ratio 1.78) and
     * outgoing 1080x1080 (ratio 1), wScaled is true, Y is scaled by 1.78, the scaled height is
     * 1920 and yTranslate is (1080 - 1920) / 2 = -420, moving it up by half the overflow.
     */
    protected Matrix calculateTextureTransform(Size previewSize, Size outgoingSize) {
        float scaledHeight;
        float scaledWidth;

        float resultScaleY;
        float resultScaleX;

        float previewRatio = (float) previewSize.width / (float) previewSize.height;
        float outgoingRatio = (float) outgoingSize.width / (float) outgoingSize.height;

        boolean wScaled = outgoingRatio < previewRatio;
        //以宽度为基准适配
        if (wScaled) {
            //生成的矩阵的高度 缩放 比例
            resultScaleY = previewRatio / outgoingRatio;
            resultScaleX = 1;
        } else {
            //生成的矩阵的宽度 缩放 比例
            resultScaleX = outgoingRatio / previewRatio;
            resultScaleY = 1;
        }

        //生成的矩阵
        Matrix resultTransform = new Matrix();
        resultTransform.setScale(resultScaleX, resultScaleY);

        scaledWidth = resultScaleX * previewSize.width;
        scaledHeight = resultScaleY * previewSize.height;
        //需要左移的像素 如果是正数相当于右移
        float xTranslate = (previewSize.width - scaledWidth) / 2;
        //需要上移的像素 如果是正数相当于下移
        float yTranslate = (previewSize.height - scaledHeight) / 2;

        resultTransform.postTranslate(xTranslate, yTranslate);

        return resultTransform;
    }

    private void onRestartCamera() {
        // The restart runs 100 ms later on this view's message queue rather than at once.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mCameraUtils.reStartCamera(mContext);
            }
        }, 100);
    }

    @Override
    public void onAcResume() {
        onRestartCamera();
    }

    @Override
    public void onAcPause() {
        mCameraUtils.stopPreview(mContext);
    }

    @Override
    public void refreshCamera() {
        // Restarts only while needRefresh holds; it turns false when the surface is destroyed.
        if (needRefresh) {
            onRestartCamera();
        }
    }

    @Override
    public boolean needShowFlash() {
        // True only when the active camera is the back-facing one and it reports a flash.
        return mCameraUtils.getCameraId() == CameraUtils.findBackFacingCamera() && mCameraUtils.hasFlash();
    }

    @Override
    public void switchCamera() {
        refreshSurface();
        // Before the first surface setup there is no configuration, so switching does nothing.
        if (displayConfiguration!=null){
            mCameraUtils.switchCamera(mContext,displayConfiguration, mSurface, true, new CameraUtils.PreviewFrame() {
                @Override
                public void onLayoutView(int width, int height) {
                    layoutView(width, height);
                }

                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {

                }
            });
        }
    }

    @Override
    public void openFLash(boolean flashLedLight) {
        mCameraUtils.setFlashLed(mContext, flashLedLight);
    }

    @Override
    public boolean canCamera2() {
        return canCamera2;
    }


    @Override
    public void startControl(String rtmpUrl, String filePath, int sWidth, int sHeight, boolean isRecord, boolean isCamera2) {
        /*开始直播和录制*/
        if (isRecord) {
            // When recording, startLive is called here before the record and not again below.
            mCameraUtils.startLive(getContext(), rtmpUrl, sWidth, isCamera2);
            // The recording is given sHeight while the live stream is given sWidth.
            mCameraUtils.startRecord(getContext(), filePath, sHeight, isCamera2);
        } else {
            mCameraUtils.startLive(getContext(), rtmpUrl, sWidth, isCamera2);
        }

    }

    @Override
    public void stopControl() {
        /*停止直播和录制*/
        boolean isStop1 = mCameraUtils.stopLive();
        boolean isStop2 = mCameraUtils.stopRecord();
        Log.i("CameraUtils","stopControl"+(isStop1&&isStop2));

    }

    @Override
    public void showFocusRect(boolean showFocusRect) {
        this.showFocusRect = showFocusRect;
    }

    @Override
    public void pauseControl() {
        mCameraUtils.pauseLive();
        mCameraUtils.pauseRecord();
    }

    @Override
    public void resumeControl() {
        mCameraUtils.resumeLive();
        mCameraUtils.resumeRecord();
    }

    @Override
    public void takePhoto(String filePath, boolean isFlipHorizontal, CameraUtils.TakePhotoCallBack takePhotoCallBack) {
        mCameraUtils.takePhoto(getContext(), filePath, isFlipHorizontal, takePhotoCallBack);
    }

    @Override
    public void saveOneFrame(CameraUtils.OneFrameCallBack takeFrameCallBack) {
        mCameraUtils.setSaveOneFrame(takeFrameCallBack);
    }

    @Override
    public boolean hasFlash() {
        return mCameraUtils.hasFlash();
    }

    @Override
    public void hasFlashCallBack(CameraUtils.FlashCallBack hasFlashCallBack) {
        mCameraUtils.bindFlashStatusCallBack(hasFlashCallBack);
    }


    private void refreshSurface() {
        if (focusImage != null) {
            try {
                /*移除聚焦框*/
                ((ViewGroup) (focusImage.getParent())).removeView(focusImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private ImageView focusImage;//聚焦框

    private ValueAnimator getAnimator() {
        if (mAnimator == null) {
            // Created once on the first focus and reused for every later one.
            mAnimator = ValueAnimator.ofFloat(1.5f, 1.0f);
            mAnimator.addUpdateListener(this);
            mAnimator.setDuration(200);
            mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        return mAnimator;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        if (focusImage != null) {
            // The same animated value drives both axes, so the marker shrinks evenly around its
            // pivot.
            focusImage.setScaleX((float) valueAnimator.getAnimatedValue());
            focusImage.setScaleY((float) valueAnimator.getAnimatedValue());
        }
    }



    /**
     * Resizes this view to the camera preview's ratio, fitted inside the first surface size. The
     * preview's long and short sides are swapped when the first box is portrait, and both ratios
     * are whole-number quotients. For a 1080x1920 box and a 1920x1080 preview, mMax becomes 1080
     * and mMin 1920, both quotients are 0, so the else branch gives i = 1920 * 1080 / 1920 = 1080,
     * no scaling, and a 1080x1920 layout.
     */
    public void layoutView(int width, int height) {
        try {
            ViewGroup.LayoutParams params = getLayoutParams();

            // Without layout params there is nothing to resize yet.
            if (params==null)return;

            int mMax = Math.max(width, height);
            int mMin = Math.min(width, height);

            // 竖屏时交换预览宽高的顺序
            if (firstWidth<=firstHeight){
                int temp = mMax;
                mMax = mMin;
                mMin = temp;
            }
            if (firstWidth / firstHeight > mMax / mMin) {
                // 按照高的比例进行缩放
                int i = firstWidth * mMin/mMax;
                float sizeScale = 1.0f;
                if (i>firstHeight){
                    sizeScale = Float.valueOf(firstHeight)/Float.valueOf(i);
                }
                lastHeight = (int) (i * sizeScale);
                lastWidth = (int) (firstWidth * sizeScale);
                params.width = lastWidth;
                params.height = lastHeight;
                setLayoutParams(params);
            } else {
                // Width derived from the box height, shrunk together with the height when it
                // overflows the box width.
                int i = firstHeight * mMax/mMin;
                float sizeScale = 1.0f;
                if (i>firstWidth){
                    sizeScale = Float.valueOf(firstWidth)/Float.valueOf(i);
                }
                lastWidth = (int) (i * sizeScale);
                lastHeight = (int) (firstHeight * sizeScale);
                params.width = lastWidth;
                params.height = lastHeight;
                setLayoutParams(params);
            }
        } catch (Exception e) {
            // Exceptions, including an ArithmeticException when firstHeight or mMin is zero, are
            // printed and leave the layout as it was.
            e.printStackTrace();
        }
    }
}
