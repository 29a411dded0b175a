package me.alnerix.imaging.core.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

/**
 * Reads the picture behind a Uri.
 */
public abstract class IMGDecoder {
    private final Uri uri;

    /**
     * The uri is fixed; decode can be called more than once with different options.
     */
    public IMGDecoder(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /** The picture, or null; with inJustDecodeBounds only the options' out fields are set. */
    public abstract Bitmap decode(BitmapFactory.Options options);
}
