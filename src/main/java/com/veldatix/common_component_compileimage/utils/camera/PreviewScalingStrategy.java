package com.veldatix.common_component_compileimage.utils.camera;

import android.graphics.Rect;

import java.util.List;

/**
 * Picks a camera size for a surface and places the picture on it. This base strategy fits the
 * whole picture inside the surface, centred, without stretching (FitCenter).
 */
public class PreviewScalingStrategy {

    /**
     * The size of the list that scores highest for the surface, or null when the list is empty.
     */
    public Size getBestPreviewSize(List<Size> sizes, Size surfaceSize) {
        Size best = null;
        // Starts below 0, so a size scoring 0 is still taken. A list that isn't empty never gives
        // null.
        float bestScore = -1;
        for (Size size : sizes) {
            float score = getScore(size, surfaceSize);
            if (score > bestScore) {
                bestScore = score;
                best = size;
            }
        }
        return best;
    }

    /**
     * 0..1: the same aspect ratio counts most, then a size close to the surface; a size smaller
     * than the surface costs more than a larger one.
     */
    protected float getScore(Size size, Size surfaceSize) {
        if (size.width <= 0 || size.height <= 0) {
            return 0.0f;
        }
        // Flipped so the ratio is always at least 1 and a mismatch either way costs the same.
        // Cubing it below makes the ratio count most.
        float ratio = size.width * 1.0f / size.height / (surfaceSize.width * 1.0f / surfaceSize.height);
        if (ratio < 1.0f) {
            ratio = 1.0f / ratio;
        }
        float scale = size.width * 1.0f / surfaceSize.width;
        // On a 1920x1080 surface, 1920x1080 scores 1, 2560x1440 scores 0.75, and 1280x720 scores
        // 0.44.
        float scaleScore = scale < 1.0f ? scale * scale : 1.0f / scale;
        return scaleScore / ratio / ratio / ratio;
    }

    /** The picture scaled to fit inside the surface, centred. */
    public Rect scalePreview(Size previewSize, Size surfaceSize) {
        // Example: a 1280x720 preview on 1080x1080 gives scale 0.84375. It is shown at 1080x608,
        // with top at 236.
        float scale = Math.min(surfaceSize.width * 1.0f / previewSize.width, surfaceSize.height * 1.0f / previewSize.height);
        int w = Math.round(previewSize.width * scale);
        int h = Math.round(previewSize.height * scale);
        int left = (surfaceSize.width - w) / 2;
        int top = (surfaceSize.height - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }
}
