/*
 * Mutable holder for one audio file's name, folder, full path, length in milliseconds and size in
 * bytes, filled by the caller and read by the adapter and JSON builder.
 */
package com.veldatix.ebagteacher.selectmedia.util;

public class AudioBean {

    private String audioName;

    private String folderPath;

    private String fullpath;

    /**
     * In milliseconds: formatted as mm:ss by AudioAdapter and divided by 1000 in JSONUtils.
     */
    private long audioLength;

    /**
     * In bytes; compared against 10485760 before selection is allowed.
     */
    private long audioSize;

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

    public String getAudioName() {
        return audioName;
    }

    public void setAudioName(String audioName) {
        this.audioName = audioName;
    }

    public long getAudioLength() {
        return this.audioLength;
    }

    public void setAudioLength(long length) {
        this.audioLength = length;
    }

    public long getAudioSize() {
        return audioSize;
    }

    public void setAudioSize(long audioSize) {
        this.audioSize = audioSize;
    }
}
