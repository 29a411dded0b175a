/*
 * Scores camera preview sizes and maps the chosen one so that it stretches over the whole surface.
 * getScore returns 0 for a size with no area and otherwise multiplies a closeness-of-size term by
 * a closeness-of-shape term. scalePreview ignores the preview size.
 */
package com.veldatix.common_component_compileimage.utils.camera;

import android.graphics.Rect;

/**
 * 应充满SurfaceView控件 但是会出现拉伸视频画面
 */

public class FitXYStrategy extends PreviewScalingStrategy {

    private static final String TAG = FitXYStrategy.class.getSimpleName();
    @Override
    protected float getScore(Size size, Size surfaceSize) {
        if(size.width <= 0 || size.height <= 0)
            return 0.0f;
        float scaleX = absRatio(size.width * 1.0f / surfaceSize.width);
        float scaleY = absRatio(size.height * 1.0f / surfaceSize.height);
        // Each ratio is at least 1, so both terms lie in (0,1]. An exact match scores 1.0, and an
        // aspect mismatch is penalised by its cube.
        float scaleDiff = 1.0f / scaleX/ scaleY;
        float ratioX = absRatio(size.width * 1.0f / size.height / (surfaceSize.width * 1.0f / surfaceSize.height));
        float ratioDiff = 1.0f / ratioX / ratioX / ratioX;
        return scaleDiff * ratioDiff;
    }

    private static float absRatio(float ratio) {
        return ratio < 1.0f ? 1.0f / ratio : ratio;
    }

    @Override
    public Rect scalePreview(Size previewSize, Size surfaceSize) {
        return new Rect(0, 0, surfaceSize.width, surfaceSize.height);
    }
}
