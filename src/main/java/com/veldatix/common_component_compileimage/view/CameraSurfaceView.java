/*
 * Shows a camera preview on a SurfaceView, driving the shared CameraUtils instance through the
 * surface callbacks. Each surfaceChanged with a non-zero size builds a FitCenter
 * DisplayConfiguration for the new size, then stops, reopens and restarts the preview.
 * surfaceDestroyed stores the current camera id and stops the preview, so the next surface reopens
 * the same camera. Touches go to focus, and needRefresh lets refreshCamera restart the camera only
 * while a surface exists.
 */
package com.veldatix.common_component_compileimage.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.veldatix.common_component_compileimage.utils.camera.CameraUtils;
import com.veldatix.common_component_compileimage.utils.camera.DisplayConfiguration;
import com.veldatix.common_component_compileimage.utils.camera.Size;

/**
 * SurfaceView preview driving the shared CameraUtils singleton (the SurfaceView twin of
 * CameraTextureView): the camera opens when the surface is made and stops when it goes.
 */
public class CameraSurfaceView extends SurfaceView implements ViewFactory, SurfaceHolder.Callback {
    /**
     * Passed to openCamera and switchCamera; both of its callbacks do nothing here.
     */
    private final CameraUtils.PreviewFrame previewFrame = new CameraUtils.PreviewFrame() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
        }

        @Override
        public void onLayoutView(int width, int heigth) {
        }
    };
    private DisplayConfiguration displayConfiguration;
    /**
     * -1 means no camera has been chosen yet; surfaceChanged then picks the back-facing one.
     */
    private int cameraId = -1;
    /**
     * True at first and from surfaceCreated until surfaceDestroyed, so refreshCamera restarts the
     * camera only while the surface is alive.
     */
    private boolean needRefresh = true;

    public CameraSurfaceView(Context context) {
        this(context, null);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CameraUtils.getInstance().focusOnTouch(getContext(), event);
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        needRefresh = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A zero size can't be scored against camera sizes, so such changes are skipped.
        if (width <= 0 || height <= 0) {
            return;
        }
        displayConfiguration = new DisplayConfiguration(new Size(width, height), DisplayConfiguration.Type.FitCenter);
        if (cameraId == -1) {
            cameraId = CameraUtils.findBackFacingCamera();
        }
        // The preview is stopped before the camera is reopened, so a size change restarts it with
        // the new configuration.
        CameraUtils.getInstance().stopPreview(getContext());
        CameraUtils.getInstance().openCamera(getContext(), cameraId, displayConfiguration, previewFrame);
        CameraUtils.getInstance().startPreview(getContext(), holder, true);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        needRefresh = false;
        cameraId = CameraUtils.getInstance().getCameraId();
        CameraUtils.getInstance().stopPreview(getContext());
    }

    @Override
    public void onRestartCamera() {
        CameraUtils.getInstance().reStartCamera(getContext());
    }

    @Override
    public void refreshCamera() {
        if (needRefresh) {
            onRestartCamera();
        }
    }

    @Override
    public void switchCamera() {
        if (displayConfiguration != null) {
            CameraUtils.getInstance().switchCamera(getContext(), displayConfiguration, getHolder(), true, previewFrame);
        }
    }

    @Override
    public void openFLash(boolean open) {
        CameraUtils.getInstance().setFlashLed(getContext(), open);
    }
}
