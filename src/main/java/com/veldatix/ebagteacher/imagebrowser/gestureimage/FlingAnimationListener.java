/*
 * Receives each fling step's offset, then one completion notice.
 */
package com.veldatix.ebagteacher.imagebrowser.gestureimage;

public interface FlingAnimationListener {
    public void onMove(float offsetX, float offsetY);
    public void onComplete();
}
