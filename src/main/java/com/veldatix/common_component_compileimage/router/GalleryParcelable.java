/*
 * Carries gallery picker options as a Parcelable. These are a list of already chosen ModelEntity
 * items, separate image and video limits, toggles for returning a result, showing the choose
 * button first and deleting files, an edit path, a finish label, a black-and-white default, an
 * optional follow-up Intent, and image and video visibility flags. Getters and setters store and
 * return values unchecked, and the list is kept by reference. The Parcel constructor rebuilds each
 * list element through ModelEntity.CREATOR and reads all thirteen fields in the order
 * writeToParcel writes them.
 */
package com.veldatix.common_component_compileimage.router;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.veldatix.common_component_compileimage.entity.ModelEntity;

import java.util.ArrayList;

public class GalleryParcelable implements Parcelable {
    /**
     * 相册：相机参数
     **/
    ArrayList<ModelEntity> modelEntities;
    /**
     * Default limits are 6 images and 0 videos, while showVideo below still defaults to true.
     */
    int maxChooseImages = 6;
    int maxChooseVideos = 0;
    boolean canReturnResult = true;
    boolean firstShowChooseButton = true;
    boolean canDeleteFile = false;
    String editImageRootPath = "";
    String overButtonString = "";
    boolean defaultBlackAndWhite = false;
    Intent startAcIntent;//Activity跳转的意图；
    boolean startAcWithFinishSelf = false;// startAcIntent跳转后是否需要finish自己;默认不finish；
    boolean showVideo = true;// 是否显示视频
    boolean showImage = true;//是否显示图片

    /**
     * Leaves modelEntities null and every other field at its initializer value.
     */
    public GalleryParcelable() {
    }

    /**
     * Returns the very list held here, so changes the caller makes to it are visible through this
     * object.
     */
    public ArrayList<ModelEntity> getModelEntities() {
        return modelEntities;
    }

    /**
     * Stores the caller's list without copying it.
     */
    public void setModelEntities(ArrayList<ModelEntity> modelEntities) {
        this.modelEntities = modelEntities;
    }

    public int getMaxChooseImages() {
        return maxChooseImages;
    }

    public void setMaxChooseImages(int maxChooseImages) {
        this.maxChooseImages = maxChooseImages;
    }

    public int getMaxChooseVideos() {
        return maxChooseVideos;
    }

    public void setMaxChooseVideos(int maxChooseVideos) {
        this.maxChooseVideos = maxChooseVideos;
    }

    public boolean isCanReturnResult() {
        return canReturnResult;
    }

    public void setCanReturnResult(boolean canReturnResult) {
        this.canReturnResult = canReturnResult;
    }

    public boolean isFirstShowChooseButton() {
        return firstShowChooseButton;
    }

    public void setFirstShowChooseButton(boolean firstShowChooseButton) {
        this.firstShowChooseButton = firstShowChooseButton;
    }

    public boolean isCanDeleteFile() {
        return canDeleteFile;
    }

    public void setCanDeleteFile(boolean canDeleteFile) {
        this.canDeleteFile = canDeleteFile;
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

    public Intent getStartAcIntent() {
        return startAcIntent;
    }

    public void setStartAcIntent(Intent startAcIntent) {
        this.startAcIntent = startAcIntent;
    }

    public boolean isStartAcWithFinishSelf() {
        return startAcWithFinishSelf;
    }

    public void setStartAcWithFinishSelf(boolean startAcWithFinishSelf) {
        this.startAcWithFinishSelf = startAcWithFinishSelf;
    }

    public boolean isShowVideo() {
        return showVideo;
    }

    public void setShowVideo(boolean showVideo) {
        this.showVideo = showVideo;
    }

    public boolean isShowImage() {
        return showImage;
    }

    public void setShowImage(boolean showImage) {
        this.showImage = showImage;
    }

    /**
     * Field order must match writeToParcel exactly: list, two ints, three boolean bytes, two
     * strings, a boolean byte, the Intent, then three boolean bytes.
     */
    protected GalleryParcelable(Parcel in) {
        // A list written as null reads back as null, and an empty list reads back as an empty
        // ArrayList. Each element is rebuilt by ModelEntity's Parcel constructor, so ModelEntity's
        // own field order also has to stay stable.
        modelEntities = in.createTypedArrayList(ModelEntity.CREATOR);
        maxChooseImages = in.readInt();
        maxChooseVideos = in.readInt();
        canReturnResult = in.readByte() != 0;
        firstShowChooseButton = in.readByte() != 0;
        canDeleteFile = in.readByte() != 0;
        editImageRootPath = in.readString();
        overButtonString = in.readString();
        defaultBlackAndWhite = in.readByte() != 0;
        // Intent's class loader lets the nested object be recreated; a null Intent comes back
        // null.
        startAcIntent = in.readParcelable(Intent.class.getClassLoader());
        startAcWithFinishSelf = in.readByte() != 0;
        showVideo = in.readByte() != 0;
        showImage = in.readByte() != 0;
    }

    public static final Creator<GalleryParcelable> CREATOR = new Creator<GalleryParcelable>() {
        @Override
        public GalleryParcelable createFromParcel(Parcel in) {
            return new GalleryParcelable(in);
        }

        @Override
        public GalleryParcelable[] newArray(int size) {
            return new GalleryParcelable[size];
        }
    };


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList writes the length and then each element through
        // ModelEntity.writeToParcel; a null list is written as a marker that the reader turns back
        // into null.
        dest.writeTypedList(modelEntities);
        dest.writeInt(maxChooseImages);
        dest.writeInt(maxChooseVideos);
        dest.writeByte((byte) (canReturnResult ? 1 : 0));
        dest.writeByte((byte) (firstShowChooseButton ? 1 : 0));
        dest.writeByte((byte) (canDeleteFile ? 1 : 0));
        dest.writeString(editImageRootPath);
        dest.writeString(overButtonString);
        dest.writeByte((byte) (defaultBlackAndWhite ? 1 : 0));
        dest.writeParcelable(startAcIntent, flags);
        dest.writeByte((byte) (startAcWithFinishSelf ? 1 : 0));
        dest.writeByte((byte) (showVideo ? 1 : 0));
        // Written last, so the reader must take showImage last as well; a new field goes at the
        // same position in both methods.
        dest.writeByte((byte) (showImage ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }




}
