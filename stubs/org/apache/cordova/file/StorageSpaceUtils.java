// Stand-in for StorageSpaceUtils of the modified cordova-plugin-file that the app was built with
// (no published cordova-plugin-file version has it): only the member AudioRecorderPlugin calls.
package org.apache.cordova.file;

import android.os.Environment;

public class StorageSpaceUtils {
    /** Free space below which nothing more is written to external storage. */
    private static final long MIN_FREE_BYTES = 10L * 1024 * 1024;

    public static boolean canWriteDisk() {
        return Environment.getExternalStorageDirectory().getUsableSpace() > MIN_FREE_BYTES;
    }
}
