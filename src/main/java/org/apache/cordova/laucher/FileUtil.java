/*
 * Helpers for a folder of files: listing it by modification time, and writing a byte array to a
 * named file in it, making the folder when needed.
 */
package org.apache.cordova.laucher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileUtil {

    /**
     * The files of a folder, oldest first (files of the same time by name).
     */
    public static List<File> orderByDate(String dirPath) {
        File[] files = new File(dirPath).listFiles();
        // listFiles gives null when the path isn't a readable folder, which becomes an empty list;
        // subfolders are listed too.
        List<File> list = files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                int byDate = Long.compare(f1.lastModified(), f2.lastModified());
                // Two files both changed at time 5 sort by name, so a.jpg comes before b.jpg.
                return byDate != 0 ? byDate : f1.getName().compareTo(f2.getName());
            }
        });
        return list;
    }

    public static void byte2File(byte[] data, String dirPath, String fileName) throws IOException {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // An existing file of that name is overwritten, and the stream is closed in finally even
        // when write fails.
        FileOutputStream out = new FileOutputStream(new File(dir, fileName));
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
