package com.veldatix.ebag.ui.live.camera;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.WindowManager;

/**
 * 监听屏幕旋转变化工具类
 */
public class CameraRotationListener {
    private OrientationEventListener orientationEventListener;
    private WindowManager windowManager;
    private CameraRotationCallback callback;
    private int lastRotation;

    /**
     * Calls stop() first so a repeated call never leaves two sensor listeners enabled. Only the
     * application context is kept, so the listener does not hold on to the caller's context.
     */
    public void lisener(Context context, CameraRotationCallback callback){
        stop();
        context = context.getApplicationContext();
        this.callback = callback;
        windowManager = (WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);
        orientationEventListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Reads the fields once per sensor event. stop() clears them, so any event that
                // arrives after stop() finds a null callback and is dropped.
                WindowManager localManager = windowManager;
                CameraRotationCallback localCallback = CameraRotationListener.this.callback;
                if(windowManager != null && localCallback != null){
                    int rotation = localManager.getDefaultDisplay().getRotation();
                    // Sensor events arrive for every small change in angle, but the callback fires
                    // only when the display rotation (a Surface.ROTATION_* value) actually
                    // changes.
                    if(rotation != lastRotation){
                        lastRotation = rotation;
                        /**
                         *
                         * 各角度值可参看 {@link android.view.Surface}中的常量定义如下：
                         * <ul>
                         * <li>{@link android.view.Surface#ROTATION_0} corresponds to the natural rotation of the device.</li>
                         * <li>{@link android.view.Surface#ROTATION_90} corresponds to the natural rotation of the device rotated 90 degrees counter-clockwise. That is,
                         * when you rotate the device 90 degrees counter-clockwise from its natural orientation, it is being held in landscape mode.</li>
                         * <li>{@link android.view.Surface#ROTATION_180} corresponds to the natural rotation of the device rotated 180 degrees.</li>
                         * <li>{@link android.view.Surface#ROTATION_270} corresponds to the natural rotation of the device rotated 270 degrees counter-clockwise.</li>
                         * </ul>
                         */
                        localCallback.onRotationChanged(rotation);
                    }
                }
            }
        };
        orientationEventListener.enable();
        // Seeds the last rotation with the current one, so the first sensor event at the unchanged
        // rotation does not trigger the callback.
        lastRotation = windowManager.getDefaultDisplay().getRotation();
    }

    //停止监听
    public void stop(){
        // Can be called any number of times, including before lisener(). Clearing the callback
        // also silences any event that is still pending.
        if(orientationEventListener != null)
            orientationEventListener.disable();
        orientationEventListener = null;
        windowManager = null;
        callback = null;
    }

}
