/*
 * A TextureView that shows a live camera preview, using either a Camera2 helper singleton or the
 * legacy CameraUtils2 helper, chosen by the canCamera2 flag together with API level Lollipop MR1
 * or later. The surface listener drives the camera. When the texture becomes available it opens
 * the camera, the back camera by default, and starts the preview. When the texture is destroyed it
 * stops or releases the camera and the texture and resets the size bookkeeping. The legacy helper
 * reports the preview image size through onLayoutView, and layoutView then resizes this view to
 * that aspect ratio inside the first surface size seen. Touches trigger focus, whose callback
 * places an animated marker in the parent, while host lifecycle calls and device rotation restart
 * or stop the preview.
 */
package com.veldatix.common_component_compileimage.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraMetadata;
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
import com.veldatix.common_component_compileimage.utils.Camera2Utils;
import com.veldatix.common_component_compileimage.utils.CameraUtils2;
import com.veldatix.common_component_compileimage.utils.camera.CameraRotationCallback;
import com.veldatix.common_component_compileimage.utils.camera.CameraRotationListener;
import com.veldatix.common_component_compileimage.utils.camera.DisplayConfiguration;
import com.veldatix.common_component_compileimage.utils.camera.Size;

/**
 * The view registers itself as its own surface texture listener and as the update listener of the
 * focus marker's scale animation.
 */
public class CameraTextureView2 extends TextureView implements ViewFactory2, TextureView.SurfaceTextureListener, ValueAnimator.AnimatorUpdateListener {
    private Context mContext;
    private Handler mainHandler;

    /**
     * 是否能使用camera2
     */
    boolean canCamera2 = false;

    /**
     * Size the legacy camera was last opened for; 0 means no camera opened yet.
     * onSurfaceTextureAvailable reopens only when a new size differs, and layoutView overwrites
     * these with the resized view size.
     */
    int lastWidth = 0;
    int lastHeight = 0;
    /**
     * First non-zero surface size since the last destroy. layoutView fits the preview inside these
     * bounds, and the zeros written by onSurfaceTextureDestroyed let the next surface record them
     * again.
     */
    int firstWidth = 0;
    int firstHeight = 0;
    /**
     * 是否需要再resume的时候重新刷新一次
     */
    private boolean needRefresh = true;
    /**
     * 是否显示对焦框
     */

    private boolean showFocusRect = true;


    public CameraTextureView2(Context context) {
        super(context);
        init(context);
    }

    public CameraTextureView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getApplicationContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, so 33 dp at density 1.5 gives
        // 49.5 + 0.5 = 50 px.
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Log.e("TAG", "onWindowFocusChanged:" + hasWindowFocus);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Log.e("TAG", "onWindowVisibilityChanged:" + visibility);
        // Rotation is watched only while the window is visible; GONE and INVISIBLE both stop the
        // listener.
        if (visibility == VISIBLE) {
            // 监控手动横竖屏旋转
            if (rotationListener != null) {
                rotationListener.listen(getContext(), rotationCallback);
            }
        } else if (visibility == GONE || visibility == INVISIBLE) {
            // 取消横竖屏旋转
            if (rotationListener != null) {
                rotationListener.stop();
            }
        }
    }

    /**
     * Runs from both constructors after the field initializers, so mCameraUtils and the rotation
     * objects already exist when the touch listener and focus callback are built.
     */
    private void init(Context context) {
        mContext = context;
        mainHandler = new Handler(Looper.getMainLooper());
        setSurfaceTextureListener(this);
        callBack = new CameraUtils2.FocusTouchCallBack() {
            @Override
            public void startFocus(float x, float y) {
                // Removes any earlier marker first, because adding a view that still has a parent
                // throws IllegalStateException.
                refreshSurface();
                if (showFocusRect) {
                    Log.e("iii", "startFocus" + Thread.currentThread().getName());
                    if (focusImage == null) {
                        focusImage = new ImageView(mContext);
                        focusImage.setImageResource(R.mipmap.image_camera_focusing);
                    }
                    // The marker is a 100 dp square centred on the touch point. At density 3 it is
                    // 300 px, so a touch at (500, 800) places it at (350, 650).
                    int width = dip2px(getContext(), 100);
                    focusImage.setX(x - width / 2);
                    focusImage.setY(y - width / 2);
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, width);
                    ((ViewGroup) (getParent())).addView(focusImage, lp);
                    // The one shared animator is restarted for each touch, replaying the shrink
                    // from 1.5 to 1.0.
                    getAnimator().start();
                }
            }

            @Override
            public void endFocus(boolean success) {
                Log.e("iii", "endFocus" + success + Thread.currentThread().getName());
                // The marker is removed when focus ends, whether it succeeded or not.
                refreshSurface();
            }
        };

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same API-level plus flag test as every other Camera2 branch in this class;
                // otherwise the legacy helper focuses, and its exceptions are only printed.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1 && canCamera2) {
                    Camera2Utils.getInstance(mContext).triggerFocusArea(context, event.getX(), event.getY());
                } else {
                    try {
                        mCameraUtils.focusOnTouch(context, event);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Returning false leaves the touch event unconsumed.
                return false;
            }
        });
    }

    private SurfaceTexture mSurface;

    /**
     * -1 means not chosen yet; the first open resolves it to the back camera. On destroy it takes
     * the helper's current camera, so a reopen returns to the camera last in use, such as the
     * front one after a switch.
     */
    private int cameraId = -1;

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        Log.e("TAG", "onSurfaceTextureAvailable" + width + "," + height);
        // Posted to the main handler, so the camera work runs in a later main-thread message
        // instead of inside this callback.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1 && canCamera2) {
                    Camera2Utils.getInstance(mContext).bindTextureView(CameraTextureView2.this);
                } else if (width > 0 && height > 0) {
                    // 仅在尺寸变化时重新打开相机
                    if (lastWidth != width || lastHeight != height) {
                        lastWidth = width;
                        lastHeight = height;

                        // Recorded only while zero, so later surface sizes do not move the bounds
                        // that layoutView fits the preview into.
                        if (firstWidth == 0) {
                            firstWidth = width;
                        }
                        if (firstHeight == 0) {
                            firstHeight = height;
                        }

                        mSurface = surface;

                        // The FitCenter configuration for this surface size is kept because
                        // switchCamera needs it to reopen the other camera.
                        displayConfiguration = new DisplayConfiguration(new Size(width, height), DisplayConfiguration.Type.FitCenter);
                        if (cameraId == -1) {
                            cameraId = CameraUtils2.findBackFacingCamera();
                        }

                        // Order matters: bind the focus callback, stop any running preview, open
                        // the camera with a frame callback that only forwards the image size to
                        // layoutView, then start the preview on this surface.
                        mCameraUtils.bindFocusTouchCallBack(callBack);
                        mCameraUtils.stopPreview(mContext);
                        mCameraUtils.openCamera(mContext, cameraId, displayConfiguration, new CameraUtils2.PreviewFrame() {
                            @Override
                            public void onPreviewFrame(byte[] data, Camera camera) {

                            }

                            @Override
                            public void onLayoutView(int imgw, int imgh) {
                                layoutView(imgw, imgh);
                            }
                        });
                        mCameraUtils.startPreview(mContext, surface, true);
                    }
                }
            }
        });
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.e("TAG", "onSurfaceTextureSizeChanged");
    }

    /**
     * 所有surface 销毁了 所以进行关闭摄像头
     */
    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        Log.e("TAG", "onSurfaceTextureDestroyed");
        // Returning false means the SurfaceTexture is released below, after the camera is stopped
        // on the main thread.
        needRefresh = false;
        // Zeroing the sizes makes the next available surface reopen the camera and record new
        // first sizes. needRefresh is cleared so that refreshCamera no longer restarts the camera.
        lastWidth = 0;
        lastHeight = 0;
        firstWidth = 0;
        firstHeight = 0;
        showFocusRect = true;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Removes a focus marker still left in the parent.
                refreshSurface();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1 && canCamera2) {
                    Camera2Utils.getInstance(mContext).release();
                } else {
                    // Saves the camera in use before stopping, so the next open uses the same
                    // camera.
                    cameraId = mCameraUtils.getCameraId();
                    mCameraUtils.stopPreview(mContext);
                }
                // The texture is released here, after the camera has been stopped, matching the
                // false return value.
                surface.release();
            }
        });

        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    // 创建TextureView的transform矩阵
    protected Matrix calculateTextureTransform(Size surfaceSize, Size previewSize) {
        float widthScale = 1.0f;
        float heightScale = 1.0f;
        // 两个size的宽高比例
        float surfaceRatio = (float) surfaceSize.width / (float) surfaceSize.height;
        float previewRatio = (float) previewSize.width / (float) previewSize.height;
        // Scales up the axis that is too narrow for the preview ratio. A 1000x1000 surface with a
        // 4:3 preview (ratio 1.333) gets widthScale 1.333 and heightScale 1.
        if (surfaceRatio < previewRatio) {
            widthScale = previewRatio / surfaceRatio;
        } else {
            heightScale = surfaceRatio / previewRatio;
        }

        // scale in x and y independently
        Matrix matrix = new Matrix();
        matrix.setScale(widthScale, heightScale);

        // center
        float scaledW = (float) surfaceSize.width * widthScale;
        float scaledH = (float) surfaceSize.height * heightScale;
        // Shifts by half the overflow so the scaled image stays centred. In the example, scaledW
        // is 1333, so x moves by (1000 - 1333) / 2 = -166.5 and the sides are cropped equally.
        matrix.postTranslate(((float) surfaceSize.width - scaledW) / 2.0f,
                ((float) surfaceSize.height - scaledH) / 2.0f);
        return matrix;
    }

    /**
     * 重新打开相机
     */
    private void onRestartCamera() {
        // Uses the view's own postDelayed, so the restart runs 100 ms later on the UI thread.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1 && canCamera2) {
                    // On Camera2, a restart is a full release followed by binding this view again.
                    Camera2Utils.getInstance(mContext).release();
                    Camera2Utils.getInstance(mContext).bindTextureView(CameraTextureView2.this);
                } else {
                    mCameraUtils.reStartCamera(mContext);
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
        // Pause stops only the legacy preview, on either path.
        mCameraUtils.stopPreview(mContext);
    }

    @Override
    public void refreshCamera() {
        // After the texture has been destroyed, needRefresh is false and this call does nothing.
        if (needRefresh) {
            onRestartCamera();
        }
    }

    @Override
    public boolean needShowFlash() {
        // The flash button applies only when the current camera is the back-facing one and the
        // helper reports a flash.
        return mCameraUtils.getCameraId() == CameraUtils2.findBackFacingCamera() && mCameraUtils.hasFlash();
    }

    private DisplayConfiguration displayConfiguration;

    @Override
    public void switchCamera() {
        refreshSurface();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1 && canCamera2) {
            Camera2Utils.getInstance(mContext).switchCamera();
        } else if (displayConfiguration != null) {
            // The legacy switch needs displayConfiguration and mSurface from an earlier available
            // surface; until then the call does nothing.
            mCameraUtils.switchCamera(mContext, displayConfiguration, mSurface, true, new CameraUtils2.PreviewFrame() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {

                }

                @Override
                public void onLayoutView(int imgw, int imgh) {
                    layoutView(imgw, imgh);
                }
            });
        }
    }

    @Override
    public void openFLash(boolean open) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1 && canCamera2) {
            if (open) {
                // Camera2 uses torch mode, so the light stays on continuously rather than firing
                // only at capture.
                Camera2Utils.getInstance(mContext).setFlashMode(CameraMetadata.FLASH_MODE_TORCH);
            } else {
                Camera2Utils.getInstance(mContext).setFlashMode(CameraMetadata.FLASH_MODE_OFF);
            }
        } else {
            mCameraUtils.setFlashLed(mContext, open);
        }
    }

    @Override
    public boolean canCamera2() {
        return canCamera2;
    }

    @Override
    public void showFocusRect(boolean show) {
        showFocusRect = show;
    }

    @Override
    public void takePhoto(String path, boolean isSound, CameraUtils2.TakePhotoCallBack callBack) {
        // Capture, single-frame grabs and flash queries go to the legacy helper whichever camera
        // path is active.
        mCameraUtils.takePhoto(getContext(), path, isSound, callBack);
    }

    @Override
    public void saveOneFrame(CameraUtils2.OneFrameCallBack callBack) {
        mCameraUtils.setSaveOneFrame(callBack);
    }

    @Override
    public boolean hasFlash() {
        return mCameraUtils.hasFlash();
    }

    @Override
    public void hasFlashCallBack(CameraUtils2.FlashCallBack flashCallBack) {
        mCameraUtils.bindFlashStatusCallBack(flashCallBack);
    }

    private CameraUtils2.FocusTouchCallBack callBack;

    /**
     * When the marker has no parent, getParent() is null and the resulting NullPointerException is
     * caught and printed.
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

    private ValueAnimator mAnimator;
    private ImageView focusImage;

    /**
     * Created lazily once and reused: it animates 1.5 down to 1.0 over 200 ms with ease-in-out,
     * and each frame goes to onAnimationUpdate.
     */
    private ValueAnimator getAnimator() {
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
            // The same animated value scales both axes, so the marker shrinks uniformly.
            focusImage.setScaleX((Float) animation.getAnimatedValue());
            focusImage.setScaleY((Float) animation.getAnimatedValue());
        }
    }

    /**
     * Resizes this view to the camera image's aspect ratio within the first surface size.
     * lastWidth and lastHeight receive the result, so a later surface of that size does not reopen
     * the camera.
     */
    public void layoutView(int imgw, int imgh) {
        try {
            ViewGroup.LayoutParams lps = getLayoutParams();
            if (lps != null) {
                int realMax;
                int realMin;
                // The image sides are sorted, then swapped for a portrait view, so realMax/realMin
                // follows the view's orientation.
                realMax = Math.max(imgw, imgh);
                realMin = Math.min(imgw, imgh);
                // 竖向视图时交换长短边，使其与视图方向一致
                if (firstWidth <= firstHeight) {
                    int temp = realMax;
                    realMax = realMin;
                    realMin = temp;
                }
                // Both ratios use integer division and truncate, so 1080/1920 gives 0. With
                // firstHeight still 0 the division throws, and the catch below leaves the layout
                // unchanged.
                int def = (firstWidth / firstHeight);
                int ogint = (realMax / realMin);
                if (def > ogint) {
                    // Width wins. For a 2400x1000 view and a 1280x960 image (ratios 2 > 1),
                    // newHeight is 2400*960/1280 = 1800, which exceeds 1000, so the scale is
                    // 0.5556 and the result is 1333x1000.
                    int newHeight = (firstWidth * realMin / realMax);
                    float newScale = 1;
                    if (newHeight > firstHeight) {
                        newScale = Float.valueOf(firstHeight) / Float.valueOf(newHeight);
                    }
                    lastHeight = (int) (newHeight * newScale);
                    lastWidth = (int) (firstWidth * newScale);
                    lps.width = lastWidth;
                    lps.height = lastHeight;
                    setLayoutParams(lps);
                } else {
                    // For a 1080x1920 portrait view and a 1440x1080 image, after the swap both
                    // ratios are 0. newWidth is 1920*1080/1440 = 1440, which exceeds 1080, so the
                    // scale is 0.75 and the result is 1080x1440.
                    int newWidth = (firstHeight * realMax / realMin);
                    float newScale = 1;
                    if (newWidth > firstWidth) {
                        newScale = Float.valueOf(firstWidth) / Float.valueOf(newWidth);
                    }
                    lastWidth = (int) (newWidth * newScale);
                    lastHeight = (int) (firstHeight * newScale);
                    lps.width = lastWidth;
                    lps.height = lastHeight;
                    setLayoutParams(lps);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Started and stopped from onWindowVisibilityChanged and reports changes to rotationCallback.
     */
    private CameraRotationListener rotationListener = new CameraRotationListener();

    private CameraUtils2 mCameraUtils = new CameraUtils2();

    private CameraRotationCallback rotationCallback = new CameraRotationCallback() {
        @Override
        public void onRotationChanged(int rotation) {
            if (mCameraUtils.isPreviewing()) {
                // The camera is restarted on rotation only while a preview is running, so a paused
                // or stopped camera stays closed.
                mCameraUtils.reStartCamera(getContext());
            }
        }
    };

}
