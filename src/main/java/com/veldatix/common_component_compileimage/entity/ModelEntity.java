/*
 * Records one selected media result, pairing a source path with an edited output path plus a type
 * code and a duration, and parcels the same way as ItemModelEntity. Equality is decided by path
 * rather than by identity, so two instances naming the same file compare equal.
 */
package com.veldatix.common_component_compileimage.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * ModelEntity
 *
 * @Description: 选择后总的信息；
 */
public class ModelEntity implements Parcelable {
    /**
     * These are the codes for the type field. The field's own initializer is 0, but the public
     * constructor always overwrites it with the argument.
     */
    public final static int TYPE_IMAGE = 1;
    public final static int TYPE_VIDEO = 2;
    /**
     * 源文件输出路径
     */
    private String srcFilePath;

    /**
     * 编辑后输出路径
     */
    private String outPutFilePath;

    /**
     * 文件类型：1 图片 2视频
     */
    private int type = 0;

    /**
     * 时长
     */
    private long duration = 0;

    /**
     * duration is not a parameter here and stays 0 until setDuration is called.
     */
    public ModelEntity(String srcFilePath, String outPutFilePath, int type) {
        this.srcFilePath = srcFilePath;
        this.outPutFilePath = outPutFilePath;
        this.type = type;
    }

    /**
     * Reads source path, output path, type int and duration long in the order writeToParcel writes
     * them; any new field must be added at the same position in both.
     */
    protected ModelEntity(Parcel in) {
        srcFilePath = in.readString();
        outPutFilePath = in.readString();
        type = in.readInt();
        duration = in.readLong();
    }

    public static final Creator<ModelEntity> CREATOR = new Creator<ModelEntity>() {
        @Override
        public ModelEntity createFromParcel(Parcel in) {
            return new ModelEntity(in);
        }

        @Override
        public ModelEntity[] newArray(int size) {
            return new ModelEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(srcFilePath);
        dest.writeString(outPutFilePath);
        dest.writeInt(type);
        dest.writeLong(duration);
    }

    public String getSrcFilePath() {
        return srcFilePath;
    }

    public void setSrcFilePath(String srcFilePath) {
        this.srcFilePath = srcFilePath;
    }

    public String getOutPutFilePath() {
        return outPutFilePath;
    }

    public void setOutPutFilePath(String outPutFilePath) {
        this.outPutFilePath = outPutFilePath;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Compares srcFilePath when this instance has a non-empty one, and otherwise outPutFilePath.
     * For example, two entities with source "a.jpg" but different output paths are equal, because
     * only the source path is checked.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ModelEntity) {
            if (!TextUtils.isEmpty(srcFilePath)) {
                return srcFilePath.equals(((ModelEntity) obj).srcFilePath);
            } else if (!TextUtils.isEmpty(outPutFilePath)) {
                return outPutFilePath.equals(((ModelEntity) obj).outPutFilePath);
            }
        }
        // Reached when obj is not a ModelEntity or when both of this instance's paths are null or
        // empty; the result then depends on reference identity alone.
        return super.equals(obj);
    }
}
