/*
 * Measures a directory tree by summing file lengths recursively. It also empties the app's
 * internal and external cache directories, deleting their contents depth first while leaving the
 * cache directories themselves in place.
 */
package org.apache.cordova.veldatix.cachecontrol;

import android.content.Context;

import java.io.File;

/**
 * 缓存大小与清除
 */
public class DataCleanManager {

    /**
     * 文件夹大小（字节），不存在时为0
     */
    public static long getFolderSize(File file) {
        long size = 0;
        File[] files = file == null ? null : file.listFiles();
        if (files == null) {
            // listFiles gives null for a plain file or for a missing or unreadable path, so a
            // single file reports its own length.
            return file != null && file.isFile() ? file.length() : 0;
        }
        for (File f : files) {
            size += f.isDirectory() ? getFolderSize(f) : f.length();
        }
        return size;
    }

    /**
     * 清除本应用内部缓存 /data/data/包名/cache
     */
    public static void cleanInternalCache(Context context) {
        deleteChildren(context.getCacheDir());
    }

    /**
     * 清除外部缓存 /mnt/sdcard/android/data/包名/cache
     */
    public static void cleanExternalCache(Context context) {
        deleteChildren(context.getExternalCacheDir());
    }

    private static void deleteChildren(File directory) {
        File[] files = directory == null ? null : directory.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteChildren(f);
            }
            // Children go first because a directory can only be deleted once it is empty; a failed
            // delete is ignored.
            f.delete();
        }
    }
}
