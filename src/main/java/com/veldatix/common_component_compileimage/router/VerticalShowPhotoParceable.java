/*
 * Carries an image list, a starting index and one flag as a Parcelable. The Parcel constructor
 * reads the list, then the int, then the flag as a byte, in the same order writeToParcel writes
 * them.
 */
package com.veldatix.common_component_compileimage.router;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldatix.common_component_compileimage.entity.ModelEntity;

import java.util.ArrayList;

public class VerticalShowPhotoParceable implements Parcelable {
    ArrayList<ModelEntity> imageEntities;
    /**
     * Starts at the first image by default; it is not checked against the list size here.
     */
    int showPosition = 0;
    /**
     * Defaults to false, so an unset instance carries the flag off.
     */
    boolean showOverButton = false;

    public VerticalShowPhotoParceable() {
    }

    /**
     * The read order must match writeToParcel exactly: list, int, then one byte.
     */
    protected VerticalShowPhotoParceable(Parcel in) {
        imageEntities = in.createTypedArrayList(ModelEntity.CREATOR);
        showPosition = in.readInt();
        // Any non-zero byte reads back as true.
        showOverButton = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as an absent list and reads back as null.
        dest.writeTypedList(imageEntities);
        dest.writeInt(showPosition);
        dest.writeByte(showOverButton ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList<ModelEntity> getImageEntities() {
        return imageEntities;
    }

    public void setImageEntities(ArrayList<ModelEntity> imageEntities) {
        this.imageEntities = imageEntities;
    }

    public int getShowPosition() {
        return showPosition;
    }

    public void setShowPosition(int showPosition) {
        this.showPosition = showPosition;
    }

    public boolean isShowOverButton() {
        return showOverButton;
    }

    public void setShowOverButton(boolean showOverButton) {
        this.showOverButton = showOverButton;
    }

    public static final Creator<VerticalShowPhotoParceable> CREATOR = new Creator<VerticalShowPhotoParceable>() {
        @Override
        public VerticalShowPhotoParceable createFromParcel(Parcel in) {
            return new VerticalShowPhotoParceable(in);
        }

        @Override
        public VerticalShowPhotoParceable[] newArray(int size) {
            return new VerticalShowPhotoParceable[size];
        }
    };
}
