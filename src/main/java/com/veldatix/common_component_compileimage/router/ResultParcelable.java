/*
 * Holds the list of ModelEntity returned from the image screens; ImageRouter writes it under its
 * shared key and getResultParcelable reads it back. The parcel layout is a single typed list.
 */
package com.veldatix.common_component_compileimage.router;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldatix.common_component_compileimage.entity.ModelEntity;

import java.util.ArrayList;

public class ResultParcelable implements Parcelable {
    ArrayList<ModelEntity> modelEntities;

    public ResultParcelable() {
    }

    protected ResultParcelable(Parcel in) {
        // A list written as null reads back as null, so callers should check getModelEntities
        // before using it.
        modelEntities = in.createTypedArrayList(ModelEntity.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must remain the only value written, matching the constructor.
        dest.writeTypedList(modelEntities);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList<ModelEntity> getModelEntities() {
        return modelEntities;
    }

    public void setModelEntities(ArrayList<ModelEntity> modelEntities) {
        this.modelEntities = modelEntities;
    }

    public static final Creator<ResultParcelable> CREATOR = new Creator<ResultParcelable>() {
        @Override
        public ResultParcelable createFromParcel(Parcel in) {
            return new ResultParcelable(in);
        }

        @Override
        public ResultParcelable[] newArray(int size) {
            return new ResultParcelable[size];
        }
    };
}
