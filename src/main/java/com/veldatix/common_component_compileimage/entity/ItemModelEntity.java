/*
 * Describes one picked media item, made of a file path, a video flag and a duration. It can cross
 * Android component boundaries as a Parcelable, and writeToParcel and the Parcel constructor must
 * keep the same field order.
 */
package com.veldatix.common_component_compileimage.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ItemModelEntity
 *
 * @Description: 选择不同类型的Item，每个Item的信息；
 */
public class ItemModelEntity implements Parcelable {
    /**
     * 文件路径
     */
    private String filePath;

    /**
     * 是否是视频
     */
    private boolean isVideo = false;

    /**
     * 视频时长
     */
    private long duration = 0;

    /**
     * Reads the path string, then the video flag byte, then the duration long, exactly as
     * writeToParcel writes them. Reordering either side shifts every later value.
     */
    protected ItemModelEntity(Parcel in) {
        filePath = in.readString();
        // Any nonzero byte counts as true, though writeToParcel only ever writes 1 or 0.
        isVideo = in.readByte() != 0;
        duration = in.readLong();
    }

    public ItemModelEntity() {
    }

    public static final Creator<ItemModelEntity> CREATOR = new Creator<ItemModelEntity>() {
        @Override
        public ItemModelEntity createFromParcel(Parcel in) {
            return new ItemModelEntity(in);
        }

        @Override
        public ItemModelEntity[] newArray(int size) {
            return new ItemModelEntity[size];
        }
    };

    /**
     * Leaves duration at its initializer value 0, so a video's length stays 0 until setDuration is
     * called.
     */
    public ItemModelEntity(String filePath, boolean isVideo) {
        super();
        this.filePath = filePath;
        this.isVideo = isVideo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        dest.writeByte((byte) (isVideo ? 1 : 0));
        dest.writeLong(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
