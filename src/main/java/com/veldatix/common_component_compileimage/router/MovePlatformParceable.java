/*
 * Wraps a list of ModelEntity in a Parcelable so it can travel in an intent or bundle.
 * writeToParcel and the Parcel constructor must keep the same single-list layout.
 */
package com.veldatix.common_component_compileimage.router;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldatix.common_component_compileimage.entity.ModelEntity;

import java.util.ArrayList;

public class MovePlatformParceable implements Parcelable {
    ArrayList<ModelEntity> imageEntities;

    public MovePlatformParceable() {
    }

    protected MovePlatformParceable(Parcel in) {
        // A list written as null comes back as null, and an empty list comes back as an empty
        // list.
        imageEntities = in.createTypedArrayList(ModelEntity.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This must stay the only value written, because the constructor reads exactly one typed
        // list.
        dest.writeTypedList(imageEntities);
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

    public static final Creator<MovePlatformParceable> CREATOR = new Creator<MovePlatformParceable>() {
        @Override
        public MovePlatformParceable createFromParcel(Parcel in) {
            return new MovePlatformParceable(in);
        }

        @Override
        public MovePlatformParceable[] newArray(int size) {
            return new MovePlatformParceable[size];
        }
    };
}
