/*
 * One scanned item. Its Uri and kind are fixed at construction, the other details are set
 * afterwards, and the selected flag is the one value the gallery changes and reads back.
 */
package me.alnerix.imaging.gallery.model;

import android.net.Uri;

/**
 * One picture or video found by the gallery scan.
 */
public class IMGViewModel {
    /**
     * Values of type; the gallery passes type unchanged into each ModelEntity it returns.
     */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;

    private final Uri uri;
    private final int type;
    private long size;
    private String thumbPath;
    private int duration;
    private int position;
    /**
     * False until the gallery toggles it.
     */
    private boolean selected;

    public IMGViewModel(Uri uri, int type) {
        this.uri = uri;
        this.type = type;
    }

    public Uri getUri() {
        return uri;
    }

    public int getType() {
        return type;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
