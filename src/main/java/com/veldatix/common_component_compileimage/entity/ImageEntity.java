/*
 * Parcelable holder for one picture of the browse screen, carried between components in a Parcel.
 * The Parcel constructor reads the fields in the same order that writeToParcel writes them:
 * positon, filePath, editFilePath, modelType. Changing one order without the other mixes the
 * values up.
 */
package com.veldatix.common_component_compileimage.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture of the browse screen: its place in the list, its file, the file its edit is
 * written to, and its type (1 picture, 2 video).
 */
public class ImageEntity implements Parcelable {
    private int positon;
    private String filePath;
    private String editFilePath;
    /**
     * Starts at 1, a picture. There is no setter here, so only the Parcel constructor can change
     * it.
     */
    private int modelType = 1;

    public ImageEntity() {
    }

    protected ImageEntity(Parcel in) {
        positon = in.readInt();
        filePath = in.readString();
        editFilePath = in.readString();
        modelType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(positon);
        dest.writeString(filePath);
        dest.writeString(editFilePath);
        dest.writeInt(modelType);
    }

    @Override
    public int describeContents() {
        // 0, because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Rebuilds entities through the Parcel constructor; the platform finds this field by its name
     * CREATOR when unparcelling.
     */
    public static final Creator<ImageEntity> CREATOR = new Creator<ImageEntity>() {
        @Override
        public ImageEntity createFromParcel(Parcel in) {
            return new ImageEntity(in);
        }

        @Override
        public ImageEntity[] newArray(int size) {
            return new ImageEntity[size];
        }
    };

    public void setPositon(int positon) {
        this.positon = positon;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getEditFilePath() {
        return editFilePath;
    }

    public void setEditFilePath(String editFilePath) {
        this.editFilePath = editFilePath;
    }

    public int getModelType() {
        return modelType;
    }
}
