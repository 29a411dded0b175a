/*
 * Reports changes in display rotation to a callback, using orientation sensor events only as a cue
 * to re-read the default display's rotation. listen() first cancels any earlier registration, then
 * stores the callback and window manager and enables a sensor listener. It records the current
 * rotation as the baseline. Each sensor event compares the display rotation with the last one and
 * calls back only when it differs. stop() disables the listener and clears the shared fields, so
 * late events do nothing.
 */
package com.veldatix.common_component_compileimage.utils.camera;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.WindowManager;

public class CameraRotationListener {

    private int lastRotation;

    private OrientationEventListener orientationEventListener;

    private CameraRotationCallback callback;

    private WindowManager windowManager;

    public CameraRotationListener() {
        // No-op, use listen()
    }

    public void listen(Context context, CameraRotationCallback callback) {
        // Cancels any earlier registration so that calling listen twice never leaves two sensor
        // listeners feeding one object.
        stop();

        // Uses the application context so the service lookup and the listener do not hold the
        // passed context, which may be an activity.
        Context applicationContext = context.getApplicationContext();
        this.callback = callback;
        windowManager = (WindowManager) applicationContext
                .getSystemService(Context.WINDOW_SERVICE);

        orientationEventListener = new OrientationEventListener(applicationContext,
                SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int i) {
                // Copies the fields into locals so that the null check and the later use see the
                // same values, even if stop() clears them in between.
                final WindowManager windowManager1 = windowManager;
                final CameraRotationCallback callback1 = CameraRotationListener.this.callback;

                if (windowManager1 == null || callback1 == null) {
                    // it's a rogue callback that we can't stop
                    return;
                }
                // The sensor angle i is ignored. Only the display's rotation constant matters, so
                // small tilts that leave the display unrotated produce no callback.
                final int displayRotation = windowManager1.getDefaultDisplay().getRotation();
                if (displayRotation != lastRotation) {
                    lastRotation = displayRotation;
                    callback1.onRotationChanged(displayRotation);
                }
            }
        };

        orientationEventListener.enable();
        // Sets the baseline so that the first event, with the display still at rotation 0, finds
        // no change and does not call back.
        lastRotation = windowManager.getDefaultDisplay().getRotation();

    }

    /**
     * Stops future callbacks.
     */
    public void stop() {
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        orientationEventListener = null;
        windowManager = null;
        callback = null;
    }
}
