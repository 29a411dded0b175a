/*
 * Receives each zoom step's offset and focus point, then completion.
 */
package com.veldatix.ebagteacher.imagebrowser.gestureimage;

public interface ZoomAnimationListener {
    public void onZoom(float offset, float focusX, float focusY);
    public void onComplete();
}
