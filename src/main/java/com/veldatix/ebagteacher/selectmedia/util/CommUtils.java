package com.veldatix.ebagteacher.selectmedia.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Shared limits and sizes of the media picker.
 */
public class CommUtils {

    /** The most files (images, videos and audios together) one pick may return. */
    public static final int COUNT_MAX = 9;

    /**
     * Full width in pixels of the activity's default display; used to size grid cells.
     */
    public static int getWidthPixels(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }
}
