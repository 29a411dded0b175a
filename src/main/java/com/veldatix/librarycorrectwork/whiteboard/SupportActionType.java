package com.veldatix.librarycorrectwork.whiteboard;

/**
 * The channel type that marks the eraser: the same -1 that setPaintType(-1) selects in the views.
 */
public class SupportActionType {

    /**
     * Made eagerly, so getInstance never returns null.
     */
    private static final SupportActionType instance = new SupportActionType();

    public static SupportActionType getInstance() {
        return instance;
    }

    public int getEraserType() {
        return -1;
    }
}
