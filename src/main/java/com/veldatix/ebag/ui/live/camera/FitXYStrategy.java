/*
 * Scores candidate preview sizes by how close they are to a desired size, and stretches the chosen
 * preview over the whole view regardless of aspect ratio.
 */
package com.veldatix.ebag.ui.live.camera;

import android.graphics.Rect;

import com.veldatix.common_component_compileimage.utils.camera.PreviewScalingStrategy;
import com.veldatix.common_component_compileimage.utils.camera.Size;

public class FitXYStrategy extends PreviewScalingStrategy {
    private static final String TAG = FitXYStrategy.class.getSimpleName();

    @Override
    protected float getScore(final Size size, Size desiredMaxSize) {
        if (size.width <= 0 || size.height <= 0) return 0.0f;

        // Fill is 1 for an exact match and falls as either side differs; 1280x720 against
        // 1920x1080 gives 1 / 1.5 / 1.5 = 0.44.
        float fill = 1f / absRatio(size.width * 1.0f / desiredMaxSize.width) / absRatio(size.height * 1.0f / desiredMaxSize.height);

        // The aspect mismatch is cubed below, so a change of shape costs more than a change of
        // size.
        float nonFill = absRatio(size.width * 1.0f / size.height / (desiredMaxSize.width * 1.0f / desiredMaxSize.height));
        return fill * (1f / nonFill / nonFill / nonFill);
    }

    @Override
    public Rect scalePreview(Size previewSize, Size viewSize) {
        return new Rect(0, 0, viewSize.width, viewSize.height);
    }

    private static float absRatio(float ratio) {
        // Folds ratios below 1 to their reciprocal, so 0.5 and 2 both count as 2.
        return ratio < 1.0f ? 1.0f / ratio : ratio;
    }
}
