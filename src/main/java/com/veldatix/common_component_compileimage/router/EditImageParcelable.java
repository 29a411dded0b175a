/*
 * Bundles the options for the image editor: a source image Uri, an output path, a black-and-white
 * default, a finish-button label, and an optional next Intent with a finish-self flag.
 * writeToParcel and the Parcel constructor serialize these six fields in one fixed order.
 */
package com.veldatix.common_component_compileimage.router;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * EditImageParcelable
 *
 * @Description:  打开图片编辑需要的信息；
 */
public class EditImageParcelable implements Parcelable {

    /**
     * Stored as a Uri rather than a String, so it parcels as a nested Parcelable instead of a
     * plain string.
     */
    Uri srcImagePath;//针对相机是File路径，相册是图片路径；
    /**
     * 如果是相机拍出来的请尽量保持outPutImagePath和srcImagePath的地址是同一张，这样子编辑完成后原始图片就不存在了。
     **/
    String outPutImagePath;//图片编辑后的输出路径
    boolean defaultBlackAndWhite = false;//默认黑白模式
    String overButtonString = "";//完成按钮名字；默认为完成没有设置改值的时候；
    Intent startAcIntent;//Activity跳转的意图；
    boolean startAcWithFinishSelf = false;// startAcIntent跳转后是否需要finish自己;默认不finish；

    /**
     * Leaves the source and output unset, black-and-white off, the label empty and no follow-up
     * Intent.
     */
    public EditImageParcelable() {

    }

    /**
     * Reads in this order: Uri, output string, flag byte, label string, Intent, flag byte. Any
     * change must be made identically in writeToParcel.
     */
    protected EditImageParcelable(Parcel in) {
        // Uri's class loader is supplied so the nested object can be rebuilt; a null Uri
        // round-trips as null.
        srcImagePath = in.readParcelable(Uri.class.getClassLoader());
        outPutImagePath = in.readString();
        defaultBlackAndWhite = in.readByte() != 0;
        // A null label written by writeString reads back as null, not as the empty default, so
        // readers of overButtonString may see either.
        overButtonString = in.readString();
        startAcIntent = in.readParcelable(Intent.class.getClassLoader());
        startAcWithFinishSelf = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Forwards flags to the nested Uri and later to the nested Intent.
        dest.writeParcelable(srcImagePath, flags);
        dest.writeString(outPutImagePath);
        dest.writeByte((byte) (defaultBlackAndWhite ? 1 : 0));
        dest.writeString(overButtonString);
        dest.writeParcelable(startAcIntent, flags);
        dest.writeByte((byte) (startAcWithFinishSelf ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EditImageParcelable> CREATOR = new Creator<EditImageParcelable>() {
        @Override
        public EditImageParcelable createFromParcel(Parcel in) {
            return new EditImageParcelable(in);
        }

        @Override
        public EditImageParcelable[] newArray(int size) {
            return new EditImageParcelable[size];
        }
    };

    public Uri getSrcImagePath() {
        return srcImagePath;
    }

    public void setSrcImagePath(Uri srcImagePath) {
        this.srcImagePath = srcImagePath;
    }

    public String getOutPutImagePath() {
        return outPutImagePath;
    }

    public void setOutPutImagePath(String outPutImagePath) {
        this.outPutImagePath = outPutImagePath;
    }

    public boolean isDefaultBlackAndWhite() {
        return defaultBlackAndWhite;
    }

    public void setDefaultBlackAndWhite(boolean defaultBlackAndWhite) {
        this.defaultBlackAndWhite = defaultBlackAndWhite;
    }

    public String getOverButtonString() {
        return overButtonString;
    }

    public void setOverButtonString(String overButtonString) {
        this.overButtonString = overButtonString;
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
}
