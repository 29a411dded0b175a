/*
 * Carries one video's folder and full path, byte size, length, MIME type and thumbnail.
 * VideoAdapter reads the path for getItem, the size for its limit check and the bitmap for the
 * grid cell. No equals is defined, so lists match beans by identity.
 */
package com.veldatix.ebagteacher.selectmedia.util;

import android.graphics.Bitmap;

/**
 * Describes one video file. videoLength is in milliseconds (the JSON export divides it by 1000);
 * videoSize is in bytes, checked against the 10 MB limit.
 */
public class VideoBean {

    private String folderPath;

    private String fullpath;

    private long videoSize;

    private long videoLength;

    private String mime_type;

    /**
     * The grid thumbnail. If it was never set, the cell shows no image.
     */
    private Bitmap bitmap;

    public String getFullPath() {
        return fullpath;
    }

    public void setFullPath(String fullpath) {
        this.fullpath = fullpath;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public long getVideoSize() {
        return videoSize;
    }

    public void setVideoSize(long videoSize) {
        this.videoSize = videoSize;
    }

    public long getVideoLength() {
        return videoLength;
    }

    public void setVideoLength(long videoLength) {
        this.videoLength = videoLength;
    }

    public String getMime_type() {
        return mime_type;
    }

    public void setMime_type(String mime_type) {
        this.mime_type = mime_type;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
