package com.veldatix.librarycorrectwork.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels and dp conversion, read once from the activity that calls init.
 */
public class ScreenUtil {

    public static int screenWidth;
    public static int screenHeight;
    /**
     * density stays 1 until init runs, so dip2px then answers dp unchanged as pixels.
     */
    private static float density = 1;

    public static void init(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;
    }

    public static int dip2px(float dp) {
        // Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 5 px. Negative values
        // round toward zero instead.
        return (int) (dp * density + 0.5f);
    }
}
