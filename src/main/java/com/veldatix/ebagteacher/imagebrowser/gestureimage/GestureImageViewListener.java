/*
 * Callbacks reporting a gesture image view's position, scale and touch coordinates.
 */
package com.veldatix.ebagteacher.imagebrowser.gestureimage;

public interface GestureImageViewListener {
    public void onPosition(float x, float y);
    public void onScale(float scale);
    public void onTouch(float x, float y);
}
