/*
 * One animation step on a GestureImageView; true asks for another step.
 */
package com.veldatix.ebagteacher.imagebrowser.gestureimage;

public interface Animation {
    public boolean update(GestureImageView view, long time);
}
