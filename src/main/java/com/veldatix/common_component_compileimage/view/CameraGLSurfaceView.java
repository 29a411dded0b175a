/*
 * Shows the camera preview in a GL view through an external OES texture and overlays a
 * tap-to-focus marker. The GL thread creates the texture and its SurfaceTexture in
 * onSurfaceCreated. On each new non-zero size, onSurfaceChanged opens the back-facing camera and
 * starts preview into that SurfaceTexture. Every camera frame triggers requestRender, and
 * onDrawFrame latches and draws it. Touches are forwarded to CameraUtils. The focus callback
 * places an ImageView on the parent at the touch point and animates its scale; refreshSurface
 * removes it again. needRefresh gates refreshCamera: it is cleared on pause and set when the
 * surface is recreated.
 */
package com.veldatix.common_component_compileimage.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.veldatix.common_component_compileimage.R;
import com.veldatix.common_component_compileimage.utils.camera.CameraUtils;
import com.veldatix.common_component_compileimage.utils.camera.DisplayConfiguration;
import com.veldatix.common_component_compileimage.utils.camera.Size;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraGLSurfaceView extends GLSurfaceView
        implements ViewFactory, GLSurfaceView.Renderer,
        SurfaceTexture.OnFrameAvailableListener, ValueAnimator.AnimatorUpdateListener {
    private static final String TAG = "CameraGLSurfaceView";
    Context mContext;
    SurfaceTexture mSurface;
    DirectDrawer mDirectDrawer;

    /**
     * -1 marks that no texture exists yet. onSurfaceCreated replaces it.
     */
    int mTextureID = -1;

    /**
     * Both start at 0, so the first positive size always opens the camera.
     */
    int lastWidth = 0;
    int lastHeight = 0;

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        //设置版本 OpenGL ES 2.0
        setEGLContextClientVersion(2);
        //设置Renderer到GLSurfaceView
        setRenderer(this);
        //只有在绘制数据改变时才绘制view
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        // Built here but registered with CameraUtils only in onSurfaceChanged, so no focus events
        // arrive before the camera is opened.
        callBack = new CameraUtils.FocusTouchCallBack() {
            @Override
            public void startFocus(float x, float y) {
                // Detaches the marker from the previous tap first. Adding a view that already has
                // a parent throws IllegalStateException.
                refreshSurface();
                Log.e("iii", "startFocus" + Thread.currentThread().getName());
                if (focusImage == null) {
                    focusImage = new ImageView(mContext);
                    focusImage.setImageResource(R.mipmap.image_camera_focusing);
                }
                // At density 3.0, size is 300 px, so the marker is offset by 150 to centre it on
                // the tap.
                int size = dip2px(getContext(), 100);
                focusImage.setX(x - size / 2);
                focusImage.setY(y - size / 2);
                ViewGroup.LayoutParams mLayoutParams = new ViewGroup.LayoutParams(size, size);
                ((ViewGroup) getParent()).addView(focusImage, mLayoutParams);
                getAnimator().start();
            }

            @Override
            public void endFocus(boolean success) {
                Log.e("iii", "endFocus" + success + Thread.currentThread().getName());
                refreshSurface();
            }
        };
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                CameraUtils.getInstance().focusOnTouch(mContext, motionEvent);
                // Returning false leaves the touch unconsumed, so other handling still sees it.
                return false;
            }
        });
    }

    public static int dip2px(Context context, float dpValue) {
        Context appContext = context.getApplicationContext();
        float scale = appContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 100 dp at density
        // 2.625 gives 262.5 + 0.5, which becomes 263.
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.i(TAG, "onSurfaceCreated...");
        // Runs on the GL thread with a current context, which glGenTextures needs.
        mTextureID = createTextureID();
        mSurface = new SurfaceTexture(mTextureID);
        mSurface.setOnFrameAvailableListener(this);
        mDirectDrawer = new DirectDrawer(mTextureID);
        // A recreated surface allows refreshCamera to restart the camera again after a pause.
        needRefresh = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // The camera is opened again when either dimension changes; the same size returns early
        // and keeps the old camera setup.
        if (lastWidth == width && lastHeight == height) {
            return;
        }
        lastWidth = width;
        lastHeight = height;
        Log.i(TAG, "onSurfaceChanged...");
        // 设置视窗大小及位置
        GLES20.glViewport(0, 0, width, height);
        CameraUtils.getInstance().bindFocusTouchCallBack(callBack);
        // Runs after onSurfaceCreated, so mSurface exists when preview starts. The view size
        // becomes the fit-center target.
        int id = CameraUtils.findBackFacingCamera();
        displayConfiguration = new DisplayConfiguration(new Size(width, height),
                DisplayConfiguration.Type.FitCenter);
        CameraUtils.getInstance().openCamera(mContext, id, displayConfiguration, null);
        CameraUtils.getInstance().startPreview(mContext, mSurface, true);

    }

    @Override
    public void onDrawFrame(GL10 gl) {
        Log.i(TAG, "onDrawFrame...");
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT  | GLES20.GL_DEPTH_BUFFER_BIT);
        // Latches the newest camera frame into mTextureID. It must run on the GL thread that
        // created the texture.
        mSurface.updateTexImage();
        // 获得变换矩阵
        final float[] mtx = new float[16];
        // Fills the 4x4 matrix that maps texture coordinates for this frame. The drawer applies
        // it.
        mSurface.getTransformMatrix(mtx);
        mDirectDrawer.draw(mtx);
    }

    @Override
    public void onPause(){
        super.onPause();
        CameraUtils.getInstance().stopPreview(mContext);
        // After a pause refreshCamera no longer restarts the camera, until the surface is created
        // again on resume.
        needRefresh = false;
    }

    /**
     * Camera frames from a SurfaceTexture can only be sampled through a GL_TEXTURE_EXTERNAL_OES
     * texture, so the texture is bound to that target.
     */
    private int createTextureID() {
        // 创建纹理
        int[] texture = new int[1];
        // 生成纹理
        GLES20.glGenTextures(1, texture, 0);
        // 绑定纹理
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        // 设置缩小过滤为使用纹理中坐标最接近的若干个颜色，通过加权平均算法得到需要绘制的像素颜色
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        // 设置放大过滤为使用纹理中坐标最接近的若干个颜色，通过加权平均算法得到需要绘制的像素颜色
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // 设置环绕方向S，截取纹理坐标到[1/2n,1-1/2n]。将导致永远不会与border融合
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        // 设置环绕方向T，截取纹理坐标到[1/2n,1-1/2n]。将导致永远不会与border融合
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return texture[0];
    }

    private CameraUtils.FocusTouchCallBack callBack;
    private void refreshSurface() {
        if (focusImage != null) {
            // Any failure, including a view with no parent, is printed and ignored, so callers
            // continue.
            try {
                ((ViewGroup) getParent()).removeView(focusImage);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Returns null until onSurfaceCreated has run.
     */
    public SurfaceTexture _getSurfaceTexture() {
        return mSurface;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // May arrive off the GL thread. requestRender schedules onDrawFrame on the GL thread.
        Log.i(TAG, "onFrameAvailable...");
        //当摄像头获取到一帧数据的时候，通知OpenGL渲染
        requestRender();
    }

    /**
     * Set on the first accepted onSurfaceChanged. Both switchCamera methods do nothing until then.
     */
    DisplayConfiguration displayConfiguration;

    /**
     * Same as the no-argument switch, but passes a frame callback through to CameraUtils.
     */
    public void switchCamera(CameraUtils.PreviewFrame frameAvailable) {
        refreshSurface();
        if (displayConfiguration != null) {
            CameraUtils.getInstance().switchCamera(mContext, displayConfiguration, mSurface, true, frameAvailable);
        }
    }

    @Override
    public void switchCamera() {
        refreshSurface();
        if (displayConfiguration != null) {
            CameraUtils.getInstance().switchCamera(mContext, displayConfiguration, mSurface, true, null);
        }
    }

    @Override
    public void openFLash(boolean open) {
        CameraUtils.getInstance().setFlashLed(mContext, open);
    }

    @Override
    public void onRestartCamera() {
        CameraUtils.getInstance().reStartCamera(mContext);
    }

    private ImageView focusImage;

    @Override
    public void refreshCamera() {
        // False between onPause and the next onSurfaceCreated.
        if (needRefresh) {
            onRestartCamera();
        }
    }

    private boolean needRefresh = true;
    private ValueAnimator mAnimator;

    private ValueAnimator getAnimator() {
        if (mAnimator == null) {
            // Shrinks the marker from 1.5 times to normal size over 200 ms.
            mAnimator = ValueAnimator.ofFloat(1.5f, 1.0f);
            mAnimator.addUpdateListener(this);
            mAnimator.setDuration(200);
            mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        return mAnimator;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        if (focusImage != null) {
            // ofFloat animators report Float values, so the cast holds.
            focusImage.setScaleX((Float) animator.getAnimatedValue());
            focusImage.setScaleY((Float) animator.getAnimatedValue());
        }
    }


}
