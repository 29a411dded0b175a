package com.veldatix.librarycorrectwork.whiteboard;

/**
 * Kinds of stroke a doodle channel draws; the views pass getValue() to setPaintType, where -1
 * means the eraser, so no kind here takes -1.
 */
public enum ActionTypeEnum {
    /**
     * Path draws with value 1; any new kind must keep clear of -1, which means the eraser.
     */
    Path(1);

    private final int value;

    ActionTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
