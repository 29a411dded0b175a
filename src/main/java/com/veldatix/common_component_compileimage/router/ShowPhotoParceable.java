/*
 * Carries an image list, a starting index and two flags as a Parcelable. The Parcel constructor
 * reads the list, then the int, then the two booleans as bytes, in the same order writeToParcel
 * writes them.
 */
package com.veldatix.common_component_compileimage.router;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldatix.common_component_compileimage.entity.ModelEntity;

import java.util.ArrayList;

public class ShowPhotoParceable implements Parcelable {
    ArrayList<ModelEntity> imageEntities;
    /**
     * Index of the first image to show; it defaults to 0 and is not range-checked here.
     */
    int showPosition = 0;
    boolean isShowNum = true; //是否显示图几/共几图,默认显示
    /**
     * Defaults to false; like isShowNum it is sent as one byte.
     */
    boolean fromCacheArrayList = false;

    public ShowPhotoParceable() {
    }

    /**
     * If the write order changes, this read order must change with it, or the flags will take the
     * wrong bytes.
     */
    protected ShowPhotoParceable(Parcel in) {
        imageEntities = in.createTypedArrayList(ModelEntity.CREATOR);
        showPosition = in.readInt();
        isShowNum = in.readByte() != 0;
        // Any non-zero byte reads back as true.
        fromCacheArrayList = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(imageEntities);
        dest.writeInt(showPosition);
        // Booleans are written as 1 or 0 in the same order the constructor reads them.
        dest.writeByte(isShowNum ? (byte) 1 : (byte) 0);
        dest.writeByte(fromCacheArrayList ? (byte) 1 : (byte) 0);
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

    public boolean isShowNum() {
        return isShowNum;
    }

    public void setShowNum(boolean showNum) {
        isShowNum = showNum;
    }

    public boolean isFromCacheArrayList() {
        return fromCacheArrayList;
    }

    public void setFromCacheArrayList(boolean fromCacheArrayList) {
        this.fromCacheArrayList = fromCacheArrayList;
    }

    public static final Creator<ShowPhotoParceable> CREATOR = new Creator<ShowPhotoParceable>() {
        @Override
        public ShowPhotoParceable createFromParcel(Parcel in) {
            return new ShowPhotoParceable(in);
        }

        @Override
        public ShowPhotoParceable[] newArray(int size) {
            return new ShowPhotoParceable[size];
        }
    };
}
