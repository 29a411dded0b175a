/*
 * Tracks whether the device is held upright or sideways, using OrientationEventListener readings,
 * and exposes the result through isPortrait. Readings arrive only between enable and disable. The
 * flag starts as true and keeps its last value while the listener is off.
 */
package com.veldatix.commonlibrary.base.utils;

import android.app.Activity;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.OrientationEventListener;

import java.lang.ref.WeakReference;

public class MySensorHelper {
    private final static String TAG = MySensorHelper.class.getSimpleName();

    /**
     * Holds the activity weakly so the helper does not keep it alive.
     */
    private WeakReference<Activity> mActivityWeakRef;
    private OrientationEventListener mOrientationListener;

    private boolean isPortrait = true;

    /**
     * 传入需要控制的activity，并创建方向监听
     */
    public MySensorHelper(Activity activity) {
        mActivityWeakRef = new WeakReference<Activity>(activity);

        mOrientationListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                Log.d(TAG, "orientation" + orientation);
                // Bands: 45–135 and 225–315 mean sideways, and 135–225 and 315–360 or 0–45 mean
                // upright. The exact boundaries 0, 45, 135, 225 and 315 match no branch, and
                // neither does -1, the reading when the device lies flat, so those readings leave
                // the flag as it was. For example, 90 gives false and 180 gives true.
                if (orientation > 45 && orientation < 135) {
                    if (isPortrait) {
                        isPortrait = false;
                    }
                } else if (orientation > 135 && orientation < 225) {
                    if (!isPortrait) {
                        isPortrait = true;
                    }
                } else if (orientation > 225 && orientation < 315) {
                    if (isPortrait) {
                        isPortrait = false;
                    }
                } else if ((orientation > 315 && orientation < 360) || (orientation > 0 && orientation < 45)) {
                    if (!isPortrait) {
                        isPortrait = true;
                    }
                }
            }
        };
    }

    /**
     * 停止方向监听
     */
    public void disable() {
        Log.e(TAG, "disable");
        mOrientationListener.disable();
    }

    /**
     * 开始方向监听
     */
    public void enable() {
        // Starts sensor updates; pair it with disable so the sensor is not left running.
        mOrientationListener.enable();
    }

    public boolean isPortrait() {
        return isPortrait;
    }
}
