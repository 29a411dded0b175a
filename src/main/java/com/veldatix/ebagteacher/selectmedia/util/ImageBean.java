/*
 * Mutable holder for one image's folder, full path and size in bytes, filled by the caller and
 * read by ImageAdapter and JSONUtils.
 */
package com.veldatix.ebagteacher.selectmedia.util;

public class ImageBean {

    private String folderPath;

    private String fullpath;

    /**
     * In bytes; compared against 10485760 before selection is allowed.
     */
    private long picSize;

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getFullPath() {
        return fullpath;
    }

    public void setFullPath(String fullpath) {
        this.fullpath = fullpath;
    }

    public long getPicSize() {
        return picSize;
    }

    public void setPicSize(long picSize) {
        this.picSize = picSize;
    }
}
