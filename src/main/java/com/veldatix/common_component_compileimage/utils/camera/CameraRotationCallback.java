package com.veldatix.common_component_compileimage.utils.camera;

/**
 * Callback fired by CameraRotationListener only when the display rotation value differs from the
 * last one seen, not on every sensor tick.
 */
public interface CameraRotationCallback {
    /**
     * This is called whenever the display orientation changes.
     *
     * @param displayOrientation {@link android.view.Display#getRotation()}
     */
    public void onRotationChanged(int displayOrientation);
}
