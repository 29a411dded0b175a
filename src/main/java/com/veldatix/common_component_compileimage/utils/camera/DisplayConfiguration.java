package com.veldatix.common_component_compileimage.utils.camera;

import java.util.List;

/**
 * The surface a camera preview is shown on and how the picture is fitted to it; chooses the
 * camera's preview and picture sizes for that surface.
 */
public class DisplayConfiguration {

    public enum Type {
        /** The whole picture, centred, not stretched. */
        FitCenter,
        /** The picture stretched to fill the surface. */
        FitXY
    }

    private final Size viewfinderSize;
    private final PreviewScalingStrategy previewScalingStrategy;

    public DisplayConfiguration(Size viewfinderSize, Type type) {
        this.viewfinderSize = viewfinderSize;
        // Any type other than FitXY uses the base FitCenter strategy.
        this.previewScalingStrategy = type == Type.FitXY ? new FitXYStrategy() : new PreviewScalingStrategy();
    }

    /**
     * Camera sizes are landscape; when the camera is rotated against the surface the surface is
     * compared turned by 90 degrees.
     */
    private Size desiredSize(boolean isRotated) {
        return isRotated ? viewfinderSize.rotate() : viewfinderSize;
    }

    public Size getBestPreviewSize(List<Size> sizes, boolean isRotated) {
        return previewScalingStrategy.getBestPreviewSize(sizes, desiredSize(isRotated));
    }

    /**
     * The largest picture size with the aspect ratio of the chosen preview for the surface, so
     * the photo shows what the preview showed.
     */
    public Size getBestPictureSize(List<Size> sizes, boolean isRotated) {
        Size preview = getBestPreviewSize(sizes, isRotated);
        Size best = null;
        for (Size size : sizes) {
            // Compares aspect ratios exactly in integers. 1920x1080 matches a 1280x720 preview,
            // since 1920*720 = 1080*1280 = 1382400.
            if (size.width * preview.height == size.height * preview.width
                    && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        // With no size of the same ratio, the preview size itself is used.
        return best != null ? best : preview;
    }
}
