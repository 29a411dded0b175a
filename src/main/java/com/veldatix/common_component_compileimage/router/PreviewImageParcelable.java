/*
 * Carries the image list and display options for the preview screen that
 * ImageRouter.openPreviewImage launches. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them: list, int, three booleans, two strings, boolean. Booleans travel as
 * single bytes.
 */
package com.veldatix.common_component_compileimage.router;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldatix.common_component_compileimage.entity.ModelEntity;

import java.util.ArrayList;

public class PreviewImageParcelable implements Parcelable {
    /**
     * openPreviewImage rejects the request when this list is null or empty.
     */
    ArrayList<ModelEntity> modelEntities;
    /**
     * Index of the image shown first; it defaults to the first image and is not checked against
     * the list size here.
     */
    int showPosition = 0;
    /**
     * The three permission flags default to true, so a default instance allows editing, returning
     * a result and removing images.
     */
    boolean canEdit = true;
    boolean canReturnResult = true;
    boolean canRemoveImg = true;
    /**
     * Both strings default to empty rather than null, but the setters accept null and it
     * round-trips through the parcel.
     */
    String editImageRootPath = "";
    String overButtonString = "";//结束按钮显示文字
    boolean defaultBlackAndWhite = false;//默认编辑时去色的状态

    public PreviewImageParcelable() {
    }

    /**
     * Any change to the field order here must be made in writeToParcel too, or later fields will
     * read the wrong bytes.
     */
    protected PreviewImageParcelable(Parcel in) {
        modelEntities = in.createTypedArrayList(ModelEntity.CREATOR);
        showPosition = in.readInt();
        // Any non-zero byte reads back as true, which matches the 1 or 0 written below.
        canEdit = in.readByte() != 0;
        canReturnResult = in.readByte() != 0;
        canRemoveImg = in.readByte() != 0;
        editImageRootPath = in.readString();
        overButtonString = in.readString();
        defaultBlackAndWhite = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the same order the constructor reads.
        dest.writeTypedList(modelEntities);
        dest.writeInt(showPosition);
        dest.writeByte((byte) (canEdit ? 1 : 0));
        dest.writeByte((byte) (canReturnResult ? 1 : 0));
        dest.writeByte((byte) (canRemoveImg ? 1 : 0));
        dest.writeString(editImageRootPath);
        dest.writeString(overButtonString);
        dest.writeByte((byte) (defaultBlackAndWhite ? 1 : 0));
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

    public int getShowPosition() {
        return showPosition;
    }

    public void setShowPosition(int showPosition) {
        this.showPosition = showPosition;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public boolean isCanReturnResult() {
        return canReturnResult;
    }

    public void setCanReturnResult(boolean canReturnResult) {
        this.canReturnResult = canReturnResult;
    }

    public boolean isCanRemoveImg() {
        return canRemoveImg;
    }

    public void setCanRemoveImg(boolean canRemoveImg) {
        this.canRemoveImg = canRemoveImg;
    }

    public String getEditImageRootPath() {
        return editImageRootPath;
    }

    public void setEditImageRootPath(String editImageRootPath) {
        this.editImageRootPath = editImageRootPath;
    }

    public String getOverButtonString() {
        return overButtonString;
    }

    public void setOverButtonString(String overButtonString) {
        this.overButtonString = overButtonString;
    }

    public boolean isDefaultBlackAndWhite() {
        return defaultBlackAndWhite;
    }

    public void setDefaultBlackAndWhite(boolean defaultBlackAndWhite) {
        this.defaultBlackAndWhite = defaultBlackAndWhite;
    }

    public static final Creator<PreviewImageParcelable> CREATOR = new Creator<PreviewImageParcelable>() {
        @Override
        public PreviewImageParcelable createFromParcel(Parcel in) {
            return new PreviewImageParcelable(in);
        }

        @Override
        public PreviewImageParcelable[] newArray(int size) {
            return new PreviewImageParcelable[size];
        }
    };
}
