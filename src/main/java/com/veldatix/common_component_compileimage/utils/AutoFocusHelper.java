/*
 * Turns a tap at a normalized display point (0 to 1 on each axis) into a Camera2 metering region
 * for auto focus or auto exposure. The point is first rotated into sensor orientation, then placed
 * inside a crop rectangle, normally the one from cropRegionForZoom, so the region follows the
 * current zoom. The region is a square sized as a fraction of the crop's shorter side, clamped to
 * the crop and given a fixed weight. Everything is static and the class holds no changing state.
 */
package com.veldatix.common_component_compileimage.utils;

import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.MeteringRectangle;

/**
 * " Auto focus helper. "
 */

public class AutoFocusHelper {
    private static final float AE_REGION_BOX = 0.3f;
    private static final float AF_REGION_BOX = 0.2f;
    private static final float REGION_WEIGHT = 0.022f;
    /**
     * A single empty rectangle at minimum weight, which can be used where a region array is needed
     * but no area should be metered.
     */
    private static final MeteringRectangle[] ZERO_WEIGHT_3A_REGION = new MeteringRectangle[]{
            new MeteringRectangle(0, 0, 0, 0, MeteringRectangle.METERING_WEIGHT_MIN)};
    /**
     * With the platform range 0 to 1000 this gives 0 + 0.022 × 1000 = 22.
     */
    private static final int CAMERA2_REGION_WEIGHT = (int) (lerp(MeteringRectangle.METERING_WEIGHT_MIN,
            MeteringRectangle.METERING_WEIGHT_MAX, REGION_WEIGHT));

    private AutoFocusHelper() {
    }

    public static MeteringRectangle[] getZeroWeightRegion() {
        return ZERO_WEIGHT_3A_REGION;
    }

    /**
     * Keeps a centred window of 1/ratio of the active array. For example, a 4000×3000 array at
     * ratio 2 gives deltas of 1000 and 750, so the result is (1000, 750, 3000, 2250). Ratio 1
     * returns the whole array.
     */
    public static Rect cropRegionForZoom(CameraCharacteristics characteristics, float ratio) {
        Rect sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int xCenter = sensorSize.width() / 2;
        int yCenter = sensorSize.height() / 2;
        int xDelta = (int) (0.5f * sensorSize.width() / ratio);
        int yDelta = (int) (0.5f * sensorSize.height() / ratio);
        return new Rect(xCenter - xDelta, yCenter - yDelta, xCenter + xDelta, yCenter + yDelta);
    }

    /**
     * sensorOrientation must be 0, 90, 180 or 270, because the converter returns null for anything
     * else.
     */
    public static MeteringRectangle[] regionsForNormalizedCoord(float x, float y, float regionBox, Rect cropRegion, int sensorOrientation) {
        // This is half the side of the square. For example, a 0.2 box on a 2000×1500 crop gives
        // 0.2 × 0.5 × 1500 = 150, so the square is 300×300.
        int size = (int) (regionBox * 0.5f * Math.min(cropRegion.width(), cropRegion.height()));
        PointF nsc = normalizedSensorCoordsForNormalizedDisplayCoords(x, y, sensorOrientation);
        int xCenterSensor = (int) (cropRegion.left + nsc.x * cropRegion.width());
        int yCenterSensor = (int) (cropRegion.top + nsc.y * cropRegion.height());
        Rect meteringRegion = new Rect(xCenterSensor - size, yCenterSensor - size, xCenterSensor + size, yCenterSensor + size);
        // Each edge is clamped on its own, so a tap near the border shrinks the square instead of
        // moving it back inside the crop.
        meteringRegion.left = clamp(meteringRegion.left, cropRegion.left, cropRegion.right);
        meteringRegion.top = clamp(meteringRegion.top, cropRegion.top, cropRegion.bottom);
        meteringRegion.right = clamp(meteringRegion.right, cropRegion.left, cropRegion.right);
        meteringRegion.bottom = clamp(meteringRegion.bottom, cropRegion.top, cropRegion.bottom);
        return new MeteringRectangle[]{new MeteringRectangle(meteringRegion, CAMERA2_REGION_WEIGHT)};
    }

    public static MeteringRectangle[] aeRegionsForNormalizedCoord(float x, float y, Rect cropRegion, int sensorOrientation) {
        return regionsForNormalizedCoord(x, y, AE_REGION_BOX, cropRegion, sensorOrientation);
    }

    public static MeteringRectangle[] afRegionsForNormalizedCoord(float x, float y, Rect cropRegion, int sensorOrientation) {
        return regionsForNormalizedCoord(x, y, AF_REGION_BOX, cropRegion, sensorOrientation);
    }

    /**
     * Rotates the normalized point by the sensor orientation. For example, at 90 the display point
     * (0.25, 0.1) maps to sensor (0.1, 0.75).
     */
    public static PointF normalizedSensorCoordsForNormalizedDisplayCoords(float nsdx, float nsdy, int orientation) {
        switch (orientation) {
            case 0:
                return new PointF(nsdx, nsdy);
            case 90:
                return new PointF(nsdy, 1.0f - nsdx);
            case 180:
                return new PointF(1.0f - nsdx, 1.0f - nsdy);
            case 270:
                return new PointF(1.0f - nsdy, nsdx);
            default:
                return null;
        }
    }

    /**
     * The max test runs first, so when min is greater than max any x above max returns max.
     */
    public static int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        } else {
            if (x < min) {
                return min;
            } else {
                return x;
            }
        }
    }

    public static float lerp(float a, float b, float t) {
        return a + t * (b - a);
    }
}
