/*
 * Holds the start image's resource id (0 until set) and its scale type, which defaults to FIT_XY,
 * stretching the image to fill the view.
 */
package com.veldatix.ebagteacher;

import android.widget.ImageView;

/**
 * 网页就绪前盖在网页上的启动图
 */
public class TopViewParam {
    private int resId;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }
}
