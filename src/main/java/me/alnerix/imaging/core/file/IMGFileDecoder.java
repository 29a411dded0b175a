/*
 * Decodes the file named by the Uri's path with BitmapFactory; an empty path or a missing file
 * gives null and leaves the options untouched.
 */
package me.alnerix.imaging.core.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * Reads a picture from a file:// Uri.
 */
public class IMGFileDecoder extends IMGDecoder {

    public IMGFileDecoder(Uri uri) {
        super(uri);
    }

    @Override
    public Bitmap decode(BitmapFactory.Options options) {
        String path = getUri().getPath();
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(path, options);
    }
}
