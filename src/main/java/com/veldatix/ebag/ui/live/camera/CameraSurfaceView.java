/*
 * Shows a camera preview driven by CameraUtils and exposes camera controls through ViewFactory.
 * surfaceChanged runs on the main thread. It records the surface size, builds a FitCenter
 * DisplayConfiguration and picks the back camera if none is chosen. It then opens the camera, or
 * sets isWaitOpen when the CAMERA permission is missing, so a later onAcResume or refreshCamera
 * opens it after 100 ms. The camera's onLayoutView callback goes to lauyoutView, which resizes the
 * view to the preview's aspect ratio. While the window is visible, rotation changes restart a
 * running preview, and touches go to CameraUtils for focusing, which shows an animated focus
 * image.
 */
package com.veldatix.ebag.ui.live.camera;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.veldatix.ebag.ui.live.camera.record.ViewFactory;
import com.veldatix.webmodule.R;
import com.hjq.permissions.XXPermissions;

public class CameraSurfaceView extends SurfaceView implements ViewFactory, SurfaceHolder.Callback, ValueAnimator.AnimatorUpdateListener {
    private Context mContext;
    private DisplayConfiguration displayConfiguration;
    private ValueAnimator mAnimator;
    private ImageView focusImage;
    private CameraUtils.FocusTouchCallBack callBack;
    private Handler mainHandler;
    /**
     * Size last accepted by surfaceChanged, or last set by lauyoutView or resize. Because
     * lauyoutView stores the size it lays out, the next surfaceChanged reporting that same size
     * fails the change check and does not reopen the camera.
     */
    int lastWidth = 0;
    int lastHeight = 0;
    /**
     * First non-zero surface size since the last surfaceDestroyed; lauyoutView fits the preview
     * inside this box.
     */
    int firstWidth = 0;
    int firstHeight = 0;
    /**
     * Set when the surface was ready but CAMERA permission was not granted; onRestartCamera then
     * opens the camera instead of restarting it.
     */
    boolean isWaitOpen = false;
    /**
     * -1 means no camera chosen yet. surfaceDestroyed stores the current id so that a switched
     * camera is reopened after the surface is recreated.
     */
    private int cameraId = -1;
    /**
     * Cleared by surfaceDestroyed, after which refreshCamera does nothing.
     */
    private boolean needRefresh = true;
    private boolean showFocusRect = true;
    private CameraRotationListener rotationListener = new CameraRotationListener();
    private CameraUtils mCameraUtils = new CameraUtils();
    /**
     * Restarts only a preview that is already running, so a rotation while stopped does not start
     * the camera.
     */
    private CameraRotationCallback rotationCallback = new CameraRotationCallback() {
        @Override
        public void onRotationChanged(int rotation) {
            if(mCameraUtils.isPreviewing()){
                mCameraUtils.reStartCamera(getContext());
            }
        }
    };

    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. 33dp at
     * density 1.5 gives 49.5 + 0.5 = 50.
     */
    public static int dip2px ( Context context,float dpValue){
        final float scale = context.getApplicationContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public CameraSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Log.e("TAG","onWindowFocusChanged:"+hasWindowFocus);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Log.e("TAG","onWindowVisibilityChanged:"+visibility);
        Log.e("TAG","onWindowVisibilityChanged:"+visibility);
        // 窗口可见时监听屏幕旋转，不可见时停止监听
        if (visibility == View.VISIBLE) {
            // lisener calls stop first, so repeated VISIBLE events replace the listener rather
            // than stacking several.
            rotationListener.lisener(getContext(), rotationCallback);
        } else if (visibility == View.GONE || visibility == View.INVISIBLE) {
            rotationListener.stop();
        }
    }

    private void init(Context context) {
        mContext = context;
        mainHandler = new Handler(Looper.getMainLooper());
        getHolder().addCallback(this);
        // Focus callbacks from CameraUtils. startFocus first removes any earlier indicator so only
        // one is attached. It then centres a square of 100dp on the touch point, e.g. at density 2
        // a touch at (500, 300) places a 200px image at (400, 200), and shrinks it from 1.5x to
        // 1x. Exceptions, such as a parent that is not a ViewGroup, are caught and printed.
        callBack = new CameraUtils.FocusTouchCallBack() {
            @Override
            public void startFocus(final float x, final float y) {
                try {
                    refreshSurface();
                    if (showFocusRect) {
                        Log.i("iii", "startFocus" + Thread.currentThread().getName());
                        if (focusImage == null) {
                            focusImage = new ImageView(mContext);
                            focusImage.setImageResource(R.mipmap.image_camera_focusing);
                        }
                        int width = dip2px(getContext(), 100);
                        final int w = width;
                        int h = width;
                        focusImage.setX(x - width / 2);
                        focusImage.setY(y - width / 2);
                        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(w, h);
                        ((ViewGroup) getParent()).addView(focusImage, layoutParams);
                        getAnimator().start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void endFocus(boolean success) {
                Log.e("iii", "endFocus" + success + Thread.currentThread().getName());
                refreshSurface();
            }
        };
        // Returning false leaves the touch unconsumed, so other touch handling of the view still
        // receives it.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    mCameraUtils.focusOnTouch(context, event);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    @Override
    public void switchCamera() {
        refreshSurface();
        // displayConfiguration exists only after surfaceChanged has accepted a size; before that,
        // switching only clears the focus image.
        if (displayConfiguration != null) {
            mCameraUtils.switchCamera(mContext, displayConfiguration, getHolder(), true, new CameraUtils.PreviewFrame() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {

                }

                @Override
                public void onLayoutView(int width, int height) {
                    lauyoutView(width, height);
                }
            });
        }
    }

    @Override
    public void openFLash(boolean open) {
        mCameraUtils.setFlashLed(mContext, open);
    }

    /**
     * Detaches the focus image from whatever parent holds it. When it is not attached, getParent
     * is null and the resulting exception is caught and printed.
     */
    private void refreshSurface() {
        if (focusImage != null) {
            try {
                ((ViewGroup) focusImage.getParent()).removeView(focusImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private ValueAnimator getAnimator() {
        // Created once and reused for every focus tap: 200 ms, scale 1.5 down to 1.0, applied in
        // onAnimationUpdate.
        if (mAnimator == null) {
            mAnimator = ValueAnimator.ofFloat(1.5f, 1.0f);
            mAnimator.addUpdateListener(this);
            mAnimator.setDuration(200);
            mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        return mAnimator;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (focusImage != null) {
            focusImage.setScaleX((Float) animation.getAnimatedValue());
            focusImage.setScaleY((Float) animation.getAnimatedValue());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * After a 100 ms delay, a pending open (permission was missing) opens the camera on the
     * current holder. Otherwise only a preview that is already running is restarted.
     */
    private void onRestartCamera() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isWaitOpen) {
                    openCamera(null);
                } else if (mCameraUtils.isPreviewing()) {
                    mCameraUtils.reStartCamera(getContext());
                }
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
        if (needRefresh) {
            onRestartCamera();
        }
    }

    @Override
    public boolean hasFlash() {
        return mCameraUtils.hasFlash();
    }

    @Override
    public void hasFlashCallBack(CameraUtils.FlashCallBack flashCallBack) {
        mCameraUtils.bindFlashStatusCallBack(flashCallBack);
    }

    @Override
    public boolean needShowFlash() {
        // Flash is offered only when the open camera is the back-facing one and it has a flash.
        return mCameraUtils.getCameraId() == CameraUtils.findBackFacingCamera() && mCameraUtils.hasFlash();
    }

    @Override
    public boolean canCamera2() {
        return false;
    }

    @Override
    public void takePhoto(String uri, boolean save, CameraUtils.TakePhotoCallBack photoCallBack) {
        mCameraUtils.takePhoto(getContext(), uri, save, photoCallBack);
    }

    @Override
    public void saveOneFrame(CameraUtils.OneFrameCallBack callBack) {
        mCameraUtils.setSaveOneFrame(callBack);
    }

    @Override
    public void startControl(String uriLive,String uriRecord,int pauseTimeLive,int pauseTimeRecord,boolean isLiveStart,boolean camera2) {
        mCameraUtils.startLive(getContext(), uriLive, pauseTimeLive, camera2);
        if (isLiveStart) {
            mCameraUtils.startRecord(getContext(), uriRecord, pauseTimeRecord, camera2);
        }
    }

    @Override
    public void stopControl() {
        // The non-short-circuit & makes both stopLive and stopRecord run even when the first
        // returns false; the result is only logged.
        boolean isSuccess = (mCameraUtils.stopLive() & mCameraUtils.stopRecord());
        Log.i("CameraUtils", "stopControl" + isSuccess);
       
    }

    @Override
    public void showFocusRect(boolean show) {
        showFocusRect = show;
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
    public void surfaceChanged(final SurfaceHolder holder, int format, final int width, final int height) {
        // The work is posted to the main thread, so it runs after this callback returns. The final
        // width and height are captured for it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Zero sizes and repeats of the last accepted size are ignored, so the camera is
                // reopened only on a real size change.
                if (width > 0 && height > 0 && ( lastWidth != width || lastHeight != height ) ) {
                    lastWidth = width;
                    lastHeight = height;
                    if (firstWidth == 0) {
                        firstWidth = width;
                    }
                    if (firstHeight == 0) {
                        firstHeight = height;
                    }
                    // Rebuilt on every accepted size, so switchCamera and openCamera use the
                    // latest surface size.
                    displayConfiguration = new DisplayConfiguration(new Size(width, height), DisplayConfiguration.Type.FitCenter);
                    if(cameraId == -1){
                        cameraId = CameraUtils.findBackFacingCamera();
                    }
                    if(XXPermissions.isGrantedPermission(getContext(), Manifest.permission.CAMERA)){
                        openCamera(holder);
                    }else {
                        isWaitOpen = true;
                    }
                }
            }
        });
    }

    /**
     * Binds the focus callback and stops any running preview before opening cameraId. A null
     * holder, as passed from onRestartCamera, falls back to this view's own holder.
     */
    private void openCamera(SurfaceHolder holder) {
        mCameraUtils.bindFocusTouchCallBack(callBack);
        mCameraUtils.stopPreview(mContext);
        mCameraUtils.openCamera(mContext, cameraId, displayConfiguration, new CameraUtils.PreviewFrame() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
            }

            @Override
            public void onLayoutView(int width, int height) {
                lauyoutView(width, height);
            }
        });
        mCameraUtils.startPreview(mContext, holder==null?getHolder():holder, true);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e("TAG","surfaceDestroyed");
        // Resets the sizes so that the next surfaceChanged is treated as the first one and sets
        // new firstWidth and firstHeight.
        needRefresh = false;
        lastWidth = 0;
        lastHeight = 0;
        firstWidth = 0;
        firstHeight = 0;
        showFocusRect = true;
        // Posted to the main thread like surfaceChanged. The camera id is read before stopPreview
        // so the next open reuses the front or back choice.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshSurface();
                cameraId = mCameraUtils.getCameraId();
                mCameraUtils.stopPreview(mContext);
            }
        });

    }

    /**
     * Storing the size first makes a matching surfaceChanged skip reopening the camera;
     * setFixedSize sets the surface buffer size.
     */
    public void resize(int width, int height) {
        this.lastWidth = width;
        this.lastHeight = height;
        getHolder().setFixedSize(width, height);
        requestLayout();
        invalidate();
    }

    /**
     * 按预览尺寸的比例调整视图大小
     *
     * @param width  预览宽度
     * @param height 预览高度
     */
    private void lauyoutView(int width, int height) {
        try {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (layoutParams != null) {
                // Orients the preview size to the first surface size. In landscape (width >
                // height) maxSize is the preview's long side; in portrait the two are swapped, so
                // maxSize holds the short side.
                int minSize = Math.min(width, height);
                int maxSize = Math.max(width, height);
                if (firstWidth <= firstHeight) {
                    minSize = Math.max(width, height);
                    maxSize = Math.min(width, height);
                }
                // Integer division truncates both ratios, e.g. 2160/1080 = 2 and 1920/1080 = 1, so
                // the branch choice compares whole numbers only.
                int currentRatio = firstWidth / firstHeight;
                int realRatio = maxSize / minSize;
                int calculateHeight;
                int calculateWidth;
                // Landscape example: first 2160x1080, preview 1920x1080 gives ratios 2 > 1. The
                // height is 2160*1080/1920 = 1215, and since 1215 > 1080, rate = 1080/1215. The
                // view becomes (int)(2160*rate) x (int)(1215*rate) = 1920x1080, fitting inside the
                // first box.
                if (currentRatio > realRatio) {
                    float rate = 1;
                    calculateWidth = firstWidth * minSize / maxSize;
                    if (calculateWidth > firstHeight) {
                        rate = Float.valueOf(firstHeight) / Float.valueOf(calculateWidth);
                    }
                    int realWidth = (int) (firstWidth * rate);
                    calculateHeight = (int) (calculateWidth * rate);
                    lastWidth = realWidth;
                    lastHeight = calculateHeight;
                    layoutParams.width = lastWidth;
                    layoutParams.height = lastHeight;
                    this.setLayoutParams(layoutParams);
                } else {
                    float rate = 1;
                    // Here calculateWidth really is the width matching firstHeight. Portrait
                    // example: first 1080x2160, preview 1920x1080 gives 2160*1080/1920 = 1215.
                    // Since 1215 > 1080, rate = 1080/1215, and the view becomes 1080x1920.
                    calculateWidth = firstHeight * maxSize / minSize;
                    if (calculateWidth > firstWidth) {
                        rate = Float.valueOf(firstWidth) / Float.valueOf(calculateWidth);
                    }
                    int realWidth = (int) (calculateWidth * rate);
                    calculateHeight = (int) (firstHeight * rate);
                    lastWidth = realWidth;
                    lastHeight = calculateHeight;
                    layoutParams.width = lastWidth;
                    layoutParams.height = lastHeight;
                    this.setLayoutParams(layoutParams);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
