/*
 * Receives the x and y offset of each move-animation step.
 */
package com.veldatix.ebagteacher.imagebrowser.gestureimage;

public interface MoveAnimationListener {
    public void onMove(float offsetX, float offsetY);
}
