/*
 * Carries camera screen options as a Parcelable. These are the photo/video mode, a usage limit,
 * camera-switch, flash and gallery toggles, three storage paths, a black-and-white default, a
 * recording time limit, and an optional follow-up Intent with a finish-self flag. Defaults come
 * from the field initializers, and the getters and setters store and return values without checks.
 * The Parcel constructor reads the twelve fields in exactly the order writeToParcel writes them.
 */
package com.veldatix.common_component_compileimage.router;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class CameraParcelable implements Parcelable {


    /**
     * iCamera功能选项
     */
    public final static int CameraType_ONLY_TAKEPHOTO = 0;//只开启拍照功能
    /**
     * The three CameraType_ values 0, 1 and 2 are the only ones this class names for
     * useCameraType; nothing here rejects other numbers.
     */
    public final static int CameraType_ONLY_CAMERARECORD = 1;//只开启录像功能
    public final static int CameraType_USE_ALL = 2;//开启拍照和录像功能
    /*****大屏：相机参数**/
    /**
     * 摄像头最多能用几次不能为0；
     */
    int maxChooseImages = 6;
    /**
     * Camera 是否启用切换摄像头 默认不启用；
     */
    boolean canSwitchCamera = false;
    /**
     * Camera 是否启用打开闪光灯功能 默认不启用；
     */
    boolean canOpenFlash = false;
    /**
     * Camera 是否启用切图片功能 默认启用；
     */
    boolean canUseGallery = true;
    /**
     * Camera 编辑后图片存放路径 不能为空；
     */
    String editImageRootPath = "";
    /**
     * Camera 视频存放路径 不能为空；
     */
    String videoRootPath = "";
    /**
     * Camera 第一帧存放路径 不能为空；
     */
    String oneFrameRootPath = "";
    /**
     * Camera 编辑后图片默认样式
     */
    boolean defaultBlackAndWhite = false;
    /**
     * Camera 编辑完成是否需要跳转到一个新的Activity 默认不能跳转；
     */
    Intent startAcIntent;
    /**
     * Camera 跳转后是否需要finish自己 默认不finish；
     */
    boolean startAcWithFinishSelf = false;
    /**
     * Camera 拍视频最大时间 默认10分钟（600秒）
     */
    long maxRecordTime = 10 * 60 * 1000;
    /**
     * 开启iCamera哪些功能
     */
    int useCameraType = CameraType_ONLY_TAKEPHOTO;


    /**
     * Keeps every initializer default: six uses, photo-only mode, gallery enabled, switch and
     * flash disabled, empty paths and a null startAcIntent.
     */
    public CameraParcelable() {
    }

    /**
     * Must mirror writeToParcel step for step: an int, three boolean bytes, three strings, a
     * boolean byte, the Intent, a boolean byte, a long, and an int. A new field has to go in at
     * the same position in both methods, or every later value is misread.
     */
    protected CameraParcelable(Parcel in) {
        maxChooseImages = in.readInt();
        canSwitchCamera = in.readByte() != 0;
        canOpenFlash = in.readByte() != 0;
        canUseGallery = in.readByte() != 0;
        editImageRootPath = in.readString();
        videoRootPath = in.readString();
        oneFrameRootPath = in.readString();
        defaultBlackAndWhite = in.readByte() != 0;
        // Passes Intent's class loader so the nested Parcelable can be recreated; a null Intent
        // written by writeParcelable comes back as null.
        startAcIntent = in.readParcelable(Intent.class.getClassLoader());
        startAcWithFinishSelf = in.readByte() != 0;
        maxRecordTime = in.readLong();
        useCameraType = in.readInt();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(maxChooseImages);
        dest.writeByte((byte) (canSwitchCamera ? 1 : 0));
        dest.writeByte((byte) (canOpenFlash ? 1 : 0));
        dest.writeByte((byte) (canUseGallery ? 1 : 0));
        dest.writeString(editImageRootPath);
        dest.writeString(videoRootPath);
        dest.writeString(oneFrameRootPath);
        dest.writeByte((byte) (defaultBlackAndWhite ? 1 : 0));
        // Forwards the caller's flags to the nested Intent's own serialization.
        dest.writeParcelable(startAcIntent, flags);
        dest.writeByte((byte) (startAcWithFinishSelf ? 1 : 0));
        // The default here is 10 * 60 * 1000 = 600000, which matches the ten-minute (600 s) note
        // only when read as milliseconds.
        dest.writeLong(maxRecordTime);
        dest.writeInt(useCameraType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CameraParcelable> CREATOR = new Creator<CameraParcelable>() {
        @Override
        public CameraParcelable createFromParcel(Parcel in) {
            return new CameraParcelable(in);
        }

        @Override
        public CameraParcelable[] newArray(int size) {
            return new CameraParcelable[size];
        }
    };

    public int getMaxChooseImages() {
        return maxChooseImages;
    }

    /**
     * Stored as given, so keeping the value nonzero, as the field note asks, is left to the
     * caller.
     */
    public void setMaxChooseImages(int maxChooseImages) {
        this.maxChooseImages = maxChooseImages;
    }

    public boolean isCanSwitchCamera() {
        return canSwitchCamera;
    }

    public void setCanSwitchCamera(boolean canSwitchCamera) {
        this.canSwitchCamera = canSwitchCamera;
    }

    public boolean isCanOpenFlash() {
        return canOpenFlash;
    }

    public void setCanOpenFlash(boolean canOpenFlash) {
        this.canOpenFlash = canOpenFlash;
    }

    public boolean isCanUseGallery() {
        return canUseGallery;
    }

    public void setCanUseGallery(boolean canUseGallery) {
        this.canUseGallery = canUseGallery;
    }

    public String getEditImageRootPath() {
        return editImageRootPath;
    }

    /**
     * This setter, like those for the video and first-frame paths, stores the argument unchecked.
     * All three fields start as empty strings despite being documented as required.
     */
    public void setEditImageRootPath(String editImageRootPath) {
        this.editImageRootPath = editImageRootPath;
    }

    public String getVideoRootPath() {
        return videoRootPath;
    }

    public void setVideoRootPath(String videoRootPath) {
        this.videoRootPath = videoRootPath;
    }

    public String getOneFrameRootPath() {
        return oneFrameRootPath;
    }

    public void setOneFrameRootPath(String oneFrameRootPath) {
        this.oneFrameRootPath = oneFrameRootPath;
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

    /**
     * Keeps the given Intent by reference; only a Parcel round trip produces a separate Intent
     * object.
     */
    public void setStartAcIntent(Intent startAcIntent) {
        this.startAcIntent = startAcIntent;
    }

    public boolean isStartAcWithFinishSelf() {
        return startAcWithFinishSelf;
    }

    public void setStartAcWithFinishSelf(boolean startAcWithFinishSelf) {
        this.startAcWithFinishSelf = startAcWithFinishSelf;
    }

    public long getMaxRecordTime() {
        return maxRecordTime;
    }

    public void setMaxRecordTime(long maxRecordTime) {
        this.maxRecordTime = maxRecordTime;
    }

    public int getUseCameraType() {
        return useCameraType;
    }

    /**
     * Accepts any int; the named choices are the CameraType_ constants.
     */
    public void setUseCameraType(int useCameraType) {
        this.useCameraType = useCameraType;
    }
}
