/*
 * Shows a camera preview on this surface and, while pushing, streams each NV21 frame through a
 * PushTask. startPreview opens the camera that matches cameraPosition, picks a preview size and
 * registers this view for frames. The preview only starts once the surface exists, so
 * surfaceCreated repeats the call. startPush needs an open camera and builds the task from the
 * chosen size and mRotation, and onPreviewFrame then feeds it. switchCamera and exit stop the push
 * before releasing the camera.
 */
package com.veldatix.ebag.ui.live;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.veldatix.live.streampublisher.PushTask;

import java.util.List;

/**
 * The camera picture of the camera-live screen. It shows the preview of the back or front camera
 * and, while pushing, hands every preview frame (NV21) to PushTask, which streams it to
 * rtmp://host:streamPort/live/stream.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Handed to PushTask both as-is (15) and doubled (30).
     */
    private static final int FPS = 15;
    /**
     * 800 * 1000 = 800000, passed to PushTask after the pixel formats and container.
     */
    private static final int BITRATE = 800 * 1000;

    /** true while frames are being pushed */
    public boolean pushStatus = false;
    /** facing of the camera shown: Camera.CameraInfo.CAMERA_FACING_BACK (0) or _FRONT (1) */
    public int cameraPosition = Camera.CameraInfo.CAMERA_FACING_BACK;
    /** degrees (0/90/180/270) the pushed picture is turned, set from the device orientation */
    public int mRotation = 0;

    private final String host;
    private final String streamPort;
    private Camera camera;
    /**
     * Reused: the camera search fills it, then it is reloaded for the chosen id, so
     * correctRotation and onConfigChanged read the opened camera's facing and mounting angle.
     */
    private final Camera.CameraInfo info = new Camera.CameraInfo();
    private Camera.Size size;
    private PushTask pushTask;
    private boolean surfaceReady = false;

    public CameraPreview(Context context, String host, String streamPort) {
        super(context);
        this.host = host;
        this.streamPort = streamPort;
        getHolder().addCallback(this);
    }

    /** The turn of the pushed picture for a screen turn of rotation degrees: adds the sensor's mounting angle. */
    public int correctRotation(int rotation) {
        // For example, a sensor mounted at 90 with a screen turn of 270 gives (90 + 270) % 360 =
        // 0.
        return (info.orientation + rotation) % 360;
    }

    public void startPreview() {
        if (camera == null) {
            // If no camera faces cameraPosition, id stays 0 and the first camera is opened;
            // cameraPosition is then set to that camera's real facing.
            int id = 0;
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == cameraPosition) {
                    id = i;
                    break;
                }
            }
            // When nothing matched, the loop leaves info holding the last camera examined rather
            // than camera id, so info is read again for id.
            Camera.getCameraInfo(id, info);
            cameraPosition = info.facing;
            camera = Camera.open(id);
            Camera.Parameters params = camera.getParameters();
            size = bestSize(params.getSupportedPreviewSizes(), params.getPreviewSize());
            params.setPreviewSize(size.width, size.height);
            params.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(params);
            // Registered before the preview starts, so every preview frame reaches onPreviewFrame.
            camera.setPreviewCallback(this);
            onConfigChanged();
        }
        // Without a surface the camera stays open but not previewing. surfaceCreated calls this
        // method again, and the open block is skipped because camera is already set.
        if (surfaceReady) {
            try {
                camera.setPreviewDisplay(getHolder());
                camera.startPreview();
            } catch (Exception e) {
                Debug.debugError("preview: " + e);
            }
        }
    }

    /** The largest preview size up to 1280x720. */
    private static Camera.Size bestSize(List<Camera.Size> sizes, Camera.Size fallback) {
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                // Among sizes within 1280x720, the largest area wins; from 1920x1080, 1280x720 and
                // 640x480 it picks 1280x720. If none fits, the camera's current preview size is
                // kept.
                if (s.width <= 1280 && s.height <= 720 && (best == null || s.width * s.height > best.width * best.height)) {
                    best = s;
                }
            }
        }
        return best != null ? best : fallback;
    }

    public void startPush() {
        // Pushing needs the size chosen when the camera was opened; a second call while already
        // pushing is ignored.
        if (camera == null || pushStatus) {
            return;
        }
        String url = "rtmp://" + host + ":" + streamPort + "/live/stream";
        // At 90 or 270 degrees the output width and height are swapped. For example, a 1280x720
        // preview at 90 passes 720 and 1280, and 90 / 90 = 1 quarter turn.
        boolean turned = mRotation % 180 != 0;
        pushTask = new PushTask(size.width, size.height, PushTask.PIX_FMT_NV21,
                turned ? size.height : size.width, turned ? size.width : size.height, mRotation / 90,
                PushTask.PIX_FMT_YUV420P, "flv", url, BITRATE, 10, 30, FPS, FPS * 2);
        pushTask.start();
        pushStatus = true;
        Debug.debugLog("push to " + url);
    }

    public void stopPush() {
        if (pushTask != null) {
            pushTask.stop();
            pushTask = null;
        }
        pushStatus = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // The field is read once so the null check and addFrame use the same task even if stopPush
        // clears the field in between.
        PushTask task = pushTask;
        if (task != null && data != null) {
            task.addFrame(data, mRotation / 90);
        }
    }

    public void switchCamera() {
        // With a single camera there is nothing to switch to.
        if (Camera.getNumberOfCameras() < 2) {
            return;
        }
        // Remembered because stopPush clears pushStatus; the push then resumes on the new camera
        // with that camera's preview size.
        boolean pushing = pushStatus;
        stopPush();
        releaseCamera();
        cameraPosition = cameraPosition == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        startPreview();
        if (pushing) {
            startPush();
        }
    }

    /** Turns the preview with the screen. */
    public void onConfigChanged() {
        if (camera == null) {
            return;
        }
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees = wm.getDefaultDisplay().getRotation() * 90;
        // The front camera is mirrored, so its angle is added and then reflected. Front sensor at
        // 270 with a screen turn of 90: (360 - 360 % 360) % 360 = 0. Back sensor at 90 with a
        // screen turn of 90: (90 - 90 + 360) % 360 = 0.
        int result = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(result);
    }

    public void exit() {
        stopPush();
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first so no frame reaches onPreviewFrame while the camera is
            // being released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // Only resumes a camera that is already open; opening it is left to startPreview.
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            // The camera stays open without a surface, and surfaceCreated restarts the preview.
            camera.stopPreview();
        }
    }
}
