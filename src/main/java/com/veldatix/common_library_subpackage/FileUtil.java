package com.veldatix.common_library_subpackage;

import android.content.Context;

public class FileUtil {

    /**
     * The app's cache folder (the photo component's, external storage when mounted, else internal).
     */
    public static String getTempDirectoryPath(Context context) {
        // Only delegates; the choice between external and internal storage is made in the photo
        // component's FileUtil.
        return com.veldatix.common_component_compileimage.utils.FileUtil.getTempDirectoryPath(context);
    }
}
