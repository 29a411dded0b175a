package com.veldatix.common_library_subpackage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtil {

    /**
     * The app's cache folder on external storage when it is mounted, else the internal one.
     */
    public static String getTempDirectoryPath(Context context) {
        File cache = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cache = context.getExternalCacheDir();
        }
        if (cache == null) {
            cache = context.getCacheDir();
        }
        cache.mkdirs();
        return cache.getAbsolutePath();
    }
}
