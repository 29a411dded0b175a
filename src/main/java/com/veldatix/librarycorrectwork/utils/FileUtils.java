package com.veldatix.librarycorrectwork.utils;

import android.content.Context;

public class FileUtils {

    /** The app's own cache folder, where the correction screen keeps its temporary pictures. */
    public static String getTempDirectoryPath(Context context) {
        // The system may delete cache files when space runs low, so files here are only temporary.
        return context.getCacheDir().getAbsolutePath();
    }
}
