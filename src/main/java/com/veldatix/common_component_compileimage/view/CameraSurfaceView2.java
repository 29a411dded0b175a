/*
 * Shows a camera preview on a SurfaceView through its own CameraUtils2 instance and overlays a
 * tap-to-focus marker in the parent layout. The surface callbacks drive the camera. Each new
 * non-zero surface size is handled on the main thread: any preview is stopped, the chosen camera
 * is opened with a fit-center display configuration, and preview starts on the holder. Destruction
 * saves the camera id and stops preview. The opened camera reports its preview size through
 * onLayoutView, which resizes this view to that aspect ratio inside the first surface size. A
 * rotation listener, active only while the window is visible, restarts a running preview when the
 * rotation changes.
 */
package com.veldatix.common_component_compileimage.view;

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

import com.veldatix.common_component_compileimage.R;
import com.veldatix.common_component_compileimage.utils.CameraUtils2;
import com.veldatix.common_component_compileimage.utils.camera.CameraRotationCallback;
import com.veldatix.common_component_compileimage.utils.camera.CameraRotationListener;
import com.veldatix.common_component_compileimage.utils.camera.DisplayConfiguration;
import com.veldatix.common_component_compileimage.utils.camera.Size;

public class CameraSurfaceView2 extends SurfaceView implements ViewFactory2,
        SurfaceHolder.Callback, ValueAnimator.AnimatorUpdateListener {
    private CameraUtils2.FocusTouchCallBack callBack;
    /**
     * lastWidth/lastHeight hold the size last acted on, so a repeated surfaceChanged with the same
     * size does not reopen the camera. firstWidth/firstHeight hold the first non-zero size since
     * the surface was created and bound the box that lauyoutView fits the preview into.
     */
    int lastWidth = 0, lastHeight = 0,firstWidth = 0,firstHeight = 0;
    private Context mContext;
    private ImageView focusImage;
    private ValueAnimator mAnimator; //动画
    private DisplayConfiguration displayConfiguration;
    /**
     * -1 means no camera has been chosen yet, so the back-facing one is looked up on the first
     * surface change. After a destroy it holds the camera that was in use, so that same camera is
     * reopened.
     */
    private int cameraId = -1;
    /**
     * needRefresh starts true and is cleared in surfaceDestroyed, after which refreshCamera does
     * nothing. showFocusRect decides whether startFocus draws the marker.
     */
    private boolean needRefresh = true,showFocusRect = true;
    private CameraRotationListener rotationListener = new CameraRotationListener();
    private CameraUtils2 mCameraUtils = new CameraUtils2();

    /**
     * Restarts the camera on a rotation change, but only while a preview is running, so a rotation
     * while stopped does not open the camera.
     */
    private CameraRotationCallback rotationCallback = new CameraRotationCallback() {
        @Override
        public void onRotationChanged(int rotation) {
            if(mCameraUtils.isPreviewing()){
                mCameraUtils.reStartCamera(getContext());
            }
        }
    };

    @Override
    public boolean canCamera2() {
        return false;
    }

    public CameraSurfaceView2(Context context) {
        super(context);
        init(context);
    }

    public CameraSurfaceView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 100 dp at density
     * 2.75 gives 275.5, which becomes 275.
     */
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getApplicationContext().getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Used to move surface callback work onto the main thread.
     */
    private Handler mainHandler;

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
        // Rotation tracking follows window visibility, so the listener is not left running while
        // the view is hidden or gone.
        if(visibility == View.VISIBLE){
            rotationListener.listen(getContext(),rotationCallback);
        }
        else if(visibility == View.GONE || visibility == View.INVISIBLE){
            rotationListener.stop();
        }
    }

    /**
     * 初始化
     */
    private void init(final Context context) {
        mContext = context;
        mainHandler = new Handler(Looper.getMainLooper());
        getHolder().addCallback(this);
        // Camera focus events draw and remove the marker. It is removed first because a view that
        // already has a parent cannot be added again. It is then centred on the touch point at 100
        // dp square and shrunk by the shared animator, with any exception printed.
        callBack = new CameraUtils2.FocusTouchCallBack() {
            @Override
            public void startFocus(float x, float y) {
                try {
                    refreshSurface();
                    if(showFocusRect) {
                        Log.i("iii","startFocus" + Thread.currentThread().getName());
                        if (focusImage == null) {
                            focusImage = new ImageView(mContext);
                            focusImage.setImageResource(R.mipmap.image_camera_focusing);
                        }
                        // With density 3, zoom is 300 px, so the marker's top-left sits 150 px up
                        // and left of the touch point.
                        int zoom = dip2px(getContext(), 100);
                        focusImage.setX(x - zoom / 2);
                        focusImage.setY(y - zoom / 2);
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(zoom, zoom);
                        ((ViewGroup) getParent()).addView(focusImage, params);
                        getAnimator().start();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void endFocus(boolean b) {
                Log.e("iii","endFocus"+b + Thread.currentThread().getName());
                refreshSurface();
            }
        };
        // Touches are handed to the camera utility for focusing. Returning false leaves the event
        // unconsumed, and any exception is printed rather than thrown.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try{
                    mCameraUtils.focusOnTouch(context,event);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     *
     * @param holder 句柄
     */
    @Override
    public void surfaceChanged(final SurfaceHolder holder, int format, final int width, final int height) {
        // The work is posted to the main thread. The size check skips zero sizes and sizes already
        // handled, so only a real change reopens the camera.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(width > 0 && height > 0 && (lastWidth != width || lastHeight != height)) {
                    lastWidth = width;
                    lastHeight = height;
                    if(firstWidth == 0){
                        firstWidth = width;
                    }
                    if(firstHeight == 0){
                        firstHeight = height;
                    }
                    displayConfiguration = new DisplayConfiguration(new Size(width, height), DisplayConfiguration.Type.FitCenter);
                    if(cameraId == -1){
                        cameraId = CameraUtils2.findBackFacingCamera();
                    }
                    // The focus callback is rebound and any running preview stopped before
                    // opening, so the camera starts again with the new display configuration.
                    mCameraUtils.bindFocusTouchCallBack(callBack);
                    mCameraUtils.stopPreview(mContext);
                    mCameraUtils.openCamera(mContext, cameraId, displayConfiguration, new CameraUtils2.PreviewFrame() {
                        @Override
                        public void onPreviewFrame(byte[] data, Camera camera) {

                        }
                        @Override
                        public void onLayoutView(int width, int height) {
                            lauyoutView(width, height);
                        }
                    });
                    mCameraUtils.startPreview(mContext, holder, true);
                }
            }
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e("TAG","surfaceDestroyed");
        // These fields are reset at once, before the posted work runs, so the next surfaceChanged
        // is treated as a first size and records firstWidth/firstHeight again.
        needRefresh = false;
        lastWidth = lastHeight = firstWidth = firstHeight = 0;
        showFocusRect = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshSurface();
                // The current camera id is saved before stopping, so a switched camera is reopened
                // when the surface comes back.
                cameraId = mCameraUtils.getCameraId();
                mCameraUtils.stopPreview(mContext);
            }
        });
    }

    /**
     * Records the requested size as the last handled size, so a surfaceChanged that reports this
     * same size will not reopen the camera. It then fixes the holder's buffer to that size.
     */
    public void resize(int width,int height) {
        lastWidth = width;
        lastHeight = height;
        getHolder().setFixedSize(lastWidth,lastHeight);
        requestLayout();
        invalidate();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (focusImage != null) {
            // The animated value runs from 1.5 down to 1, shrinking the marker onto its final
            // size.
            focusImage.setScaleX((Float) animation.getAnimatedValue());
            focusImage.setScaleY((Float) animation.getAnimatedValue());
        }
    }

    @Override
    public void switchCamera() {
        // Clears any marker. Switching is skipped until the first surface change has built
        // displayConfiguration.
        refreshSurface();
        if (displayConfiguration != null) {
            mCameraUtils.switchCamera(mContext, displayConfiguration, getHolder(), true, new CameraUtils2.PreviewFrame() {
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
    public void openFLash(boolean openLight) {
        mCameraUtils.setFlashLed(mContext, openLight);
    }

    /**
     * 移除对焦框
     */
    private void refreshSurface() {
        // If the marker is not attached, getParent returns null and the resulting exception is
        // caught and printed, so calling this with no marker shown has no further effect.
        if (focusImage != null) {
            try {
                ((ViewGroup) focusImage.getParent()).removeView(focusImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Built once and reused. It scales from 1.5 to 1 over 200 ms with ease-in-out and reports each
     * frame to onAnimationUpdate.
     */
    private ValueAnimator getAnimator() {
        if (mAnimator == null) {
            mAnimator = ValueAnimator.ofFloat(1.5f, 1f);
            mAnimator.addUpdateListener(this);
            mAnimator.setDuration(200L);
            mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        return mAnimator;
    }

    private void onRestartCamera() {
        // The restart is delayed by 100 ms and only happens if a preview is running at that
        // moment.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mCameraUtils.isPreviewing()) {
                    mCameraUtils.reStartCamera(getContext());
                }
            }
        },100);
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
        if(needRefresh){
            onRestartCamera();
        }
    }

    @Override
    public boolean hasFlash() {
        return mCameraUtils.hasFlash();
    }

    @Override
    public void hasFlashCallBack(CameraUtils2.FlashCallBack flashCallBack) {
        mCameraUtils.bindFlashStatusCallBack(flashCallBack);
    }

    @Override
    public boolean needShowFlash() {
        // True only when the active camera is the back-facing one and a flash is available.
        return mCameraUtils.getCameraId() == CameraUtils2.findBackFacingCamera() && mCameraUtils.hasFlash();
    }

    @Override
    public void takePhoto(String path, boolean isBack,CameraUtils2.TakePhotoCallBack callBack) {
        mCameraUtils.takePhoto(getContext(),path,isBack,callBack);
    }

    @Override
    public void saveOneFrame(CameraUtils2.OneFrameCallBack callBack) {
        mCameraUtils.setSaveOneFrame(callBack);
    }

    @Override
    public void showFocusRect(boolean show) {
        this.showFocusRect = show;
    }


    /**
     * Fits the preview size into the first surface size while keeping the preview's aspect ratio.
     * It stores the result in lastWidth/lastHeight, so the next surfaceChanged with that size is
     * not treated as a change. Example: with first size 1080x1920 and preview 640x480, the swap
     * gives max 480 and min 640. Then scaledWidth = 1920*480/640 = 1440, which exceeds 1080, so sf
     * = 0.75 and the view becomes 1080x1440.
     */
    private void lauyoutView(int width, int height) {

        try {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (layoutParams != null) {

                int max = Math.max(width, height);   //较高值
                int min = Math.min(width, height);   //较低值

                // When the first surface is portrait, max and min are swapped. max then holds the
                // preview's short side, matched to the view width, and min its long side, matched
                // to the view height.
                if(firstWidth <= firstHeight) {
                    int templ = min;
                    min = max;
                    max = templ;
                }

                float sf = 1;
                if((firstWidth / firstHeight) > (max / min)){
                    int scaledHeight = firstWidth * min / max;
                    // If the height needed for the full width would exceed the first height, both
                    // sides are scaled down by sf so the result fits.
                    if (scaledHeight > firstHeight) {
                        sf =Float.valueOf(firstHeight)/Float.valueOf(scaledHeight);
                    }
                    lastHeight = (int) (scaledHeight * sf);
                    lastWidth = (int) (firstWidth * sf);
                }
                else{
                    // Keeps the full first height and derives the width from the preview ratio.
                    // For example, 1080x1920 with preview 1280x720 gives 1920*720/1280 = 1080, so
                    // sf stays 1.
                    int scaledWidth = firstHeight * max / min;
                    if (scaledWidth > firstWidth) {
                        sf =Float.valueOf(firstWidth)/Float.valueOf(scaledWidth);
                    }
                    lastWidth = (int) (scaledWidth * sf);
                    lastHeight = (int) (firstHeight * sf);
                }
                layoutParams.width = lastWidth;
                layoutParams.height = lastHeight;
                setLayoutParams(layoutParams);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
