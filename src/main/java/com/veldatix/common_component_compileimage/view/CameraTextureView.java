/*
 * Shows a camera preview on a TextureView through the shared CameraUtils singleton and overlays a
 * tap-to-focus marker in the parent layout. When the surface texture becomes available with a new
 * non-zero size, any preview is stopped, the chosen camera is opened with a fit-center display
 * configuration, and preview starts on that texture. The camera reports its preview size through
 * onLayoutView, which resizes this view to that aspect ratio inside the first texture size. On
 * destruction the camera id is kept, preview is stopped and the texture is released.
 */
package com.veldatix.common_component_compileimage.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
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

import com.veldatix.common_component_compileimage.R;
import com.veldatix.common_component_compileimage.utils.camera.CameraUtils;
import com.veldatix.common_component_compileimage.utils.camera.DisplayConfiguration;
import com.veldatix.common_component_compileimage.utils.camera.Size;

public class CameraTextureView extends TextureView implements ViewFactory,
        TextureView.SurfaceTextureListener, ValueAnimator.AnimatorUpdateListener {
    private CameraUtils.FocusTouchCallBack callBack;
    /**
     * lastWidth/lastHeight are the size last acted on. firstWidth/firstHeight are set once from
     * the first non-zero size and, unlike lastWidth/lastHeight, are not cleared when the texture
     * is destroyed.
     */
    int lastWidth = 0, lastHeight = 0,firstWidth = 0,firstHeight = 0;
    private Context mContext;
    private ImageView focusImage;
    private ValueAnimator mAnimator; //动画
    private DisplayConfiguration displayConfiguration;
    /**
     * -1 means no camera has been chosen yet and is resolved to the back-facing camera on first
     * use. Destruction stores the camera in use so that camera is reopened.
     */
    private int cameraId = -1;
    /**
     * Kept so switchCamera can restart preview on the same texture.
     */
    private SurfaceTexture mSurface;
    /**
     * Cleared on destruction, after which refreshCamera no longer restarts the camera.
     */
    private boolean needRefresh = true;

    public CameraTextureView(Context context) {
        super(context);
        init(context);
    }

    public CameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Rounds to the nearest pixel. For example, 100 dp at density 1.5 gives 150.5, which is
     * truncated to 150.
     */
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getApplicationContext().getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * 初始化
     */
    private void init(final Context context) {
        mContext = context;
        this.setSurfaceTextureListener(this);
        // Removes any previous marker before adding it again, since a view can have only one
        // parent. It then centres a 100 dp marker on the touch point and plays the shrink
        // animation. This callback has no try/catch, so an exception while adding the marker
        // reaches the caller.
        callBack = new CameraUtils.FocusTouchCallBack() {
            @Override
            public void startFocus(float x, float y) {
                refreshSurface();
                Log.e("iii","startFocus" + Thread.currentThread().getName());
                if (focusImage == null) {
                    focusImage = new ImageView(mContext);
                    focusImage.setImageResource(R.mipmap.image_camera_focusing);
                }
                int zoom = dip2px(getContext(), 100);
                focusImage.setX(x - zoom / 2);
                focusImage.setY(y - zoom / 2);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(zoom, zoom);
                ((ViewGroup) getParent()).addView(focusImage, params);

                getAnimator().start();
            }

            @Override
            public void endFocus(boolean b) {
                Log.e("iii","endFocus"+b + Thread.currentThread().getName());
                refreshSurface();
            }
        };
        // Touches go to the singleton for focusing. Returning false leaves the event unconsumed,
        // and any exception is printed.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try{
                    CameraUtils.getInstance().focusOnTouch(context,event);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.e("TAG","onSurfaceTextureAvailable"+width+","+height);
        // Only a non-zero size that differs from the last one handled reopens the camera.
        if(width > 0 && height > 0 && (lastWidth != width || lastHeight != height)) {
            lastWidth = width;
            lastHeight = height;
            if(firstWidth == 0){
                firstWidth = width;
            }
            if(firstHeight == 0){
                firstHeight = height;
            }
            mSurface = surface;
            displayConfiguration = new DisplayConfiguration(new Size(width, height), DisplayConfiguration.Type.FitCenter);
            if (cameraId == -1) {
                cameraId = CameraUtils.findBackFacingCamera();
            }
            // The focus callback is rebound to this view and any running preview is stopped before
            // opening, since the utility is shared.
            CameraUtils.getInstance().bindFocusTouchCallBack(callBack);
            CameraUtils.getInstance().stopPreview(mContext);
            CameraUtils.getInstance().openCamera(mContext, cameraId, displayConfiguration, new CameraUtils.PreviewFrame() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {

                }

                @Override
                public void onLayoutView(int width, int height) {
                    layoutView(width,height);
                }
            });
            CameraUtils.getInstance().startPreview(mContext, surface, true);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.e("TAG","onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        // Resetting the last size makes the next available texture count as a change, so it
        // reopens the camera.
        needRefresh = false;
        lastWidth = 0;
        lastHeight = 0;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                refreshSurface();
                cameraId = CameraUtils.getInstance().getCameraId();
                CameraUtils.getInstance().stopPreview(mContext);
                surface.release();
            }
        });
        // Returning false tells TextureView not to release the texture itself. It is released in
        // the posted task after preview has stopped.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (focusImage != null) {
            focusImage.setScaleX((Float) animation.getAnimatedValue());
            focusImage.setScaleY((Float) animation.getAnimatedValue());
        }
    }

    @Override
    public void onRestartCamera() {
        // Restarts at once, without checking whether a preview is running.
        CameraUtils.getInstance().reStartCamera(mContext);
    }

    @Override
    public void refreshCamera() {
        if(needRefresh){
            onRestartCamera();
        }
    }

    @Override
    public void switchCamera() {
        refreshSurface();
        // Skipped until a texture has been available, because displayConfiguration and mSurface
        // are only set there.
        if (displayConfiguration != null) {
            CameraUtils.getInstance().switchCamera(mContext, displayConfiguration, mSurface, true, new CameraUtils.PreviewFrame() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {

                }

                @Override
                public void onLayoutView(int width, int height) {
                    layoutView(width,height);
                }
            });

        }
    }

    @Override
    public void openFLash(boolean openLight) {
        CameraUtils.getInstance().setFlashLed(mContext, openLight);
    }

    /**
     * 移除对焦框
     */
    private void refreshSurface() {
        // removeView on a parent that does not hold the marker does nothing. A null parent throws,
        // and that exception is caught and printed.
        if (focusImage != null) {
            try {
                ((ViewGroup) getParent()).removeView(focusImage);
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

    /**
     * Fits the preview aspect ratio into the first texture size and stores the result in
     * lastWidth/lastHeight. Layout params are only changed while the view is attached to a window.
     * Before API 19 attachment cannot be queried, so it is assumed.
     */
    public void layoutView(int width, int height) {

        boolean attachedToWindow = true;
        try {
            if (Build.VERSION.SDK_INT >= 19) {
                attachedToWindow = isAttachedToWindow();
            }
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            int max = Math.max(width, height);
            int min = Math.min(width, height);

            // For a portrait first size, max becomes the preview's short side (the view width) and
            // min its long side (the view height). For example, preview 1280x720 gives max 720 and
            // min 1280.
            if(firstWidth <= firstHeight) {
                int templ = min;
                min = max;
                max = templ;
            }

            if (layoutParams != null && attachedToWindow) {
                float sf = 1;
                if((firstWidth / firstHeight) > (max / min)){
                    int scaledHeight = firstWidth * min / max;
                    // If the height needed for the full first width would exceed the first height,
                    // both sides are scaled down by sf so the result fits.
                    if (scaledHeight > firstHeight) {
                        sf =Float.valueOf(firstHeight)/Float.valueOf(scaledHeight);
                    }
                    lastHeight = (int) (scaledHeight * sf);
                    lastWidth = (int) (firstWidth * sf);
                }
                else{
                    // For example, with first size 720x1280 and preview 1280x720, scaledWidth =
                    // 1280*720/1280 = 720. That is not above 720, so sf stays 1 and the view stays
                    // 720x1280.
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
