package com.veldatix.common_component_compileimage.utils.camera;

/**
 * A width and height in pixels.
 */
public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The same size with width and height swapped. */
    public Size rotate() {
        // Used to compare a portrait surface with the camera's landscape sizes.
        return new Size(height, width);
    }
}
