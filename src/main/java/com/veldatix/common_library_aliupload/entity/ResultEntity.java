/*
 * Parcelable record of a stored file's metadata: checksum, name, size, physical and virtual paths,
 * and two host strings, plus a local file path and a logout flag. The three setResult overloads
 * fill the seven metadata fields from different response bean types. localFilePath and isLogout
 * are set only through their own setters. The Parcel constructor and writeToParcel carry all nine
 * fields in one fixed order, and CREATOR is what Android uses to rebuild instances from a Parcel.
 */
package com.veldatix.common_library_aliupload.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ResultEntity implements Parcelable {

    /**
     * Strings start empty rather than null, so a new instance's getters return empty strings until
     * a setter or setResult replaces them.
     */
    private String md5 = "";
    private String file_name = "";
    private long file_size;
    private String path_physical = "";
    private String path_virtual = "";
    private String host_oss = "";
    private String host_static = "";
    /**
     * Not written by any setResult overload, so refreshing the metadata keeps the local path.
     */
    private String localFilePath = "";
    /**
     * Also untouched by every setResult overload.
     */
    private boolean isLogout = false;

    public ResultEntity() {

    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public long getFile_size() {
        return file_size;
    }

    public void setFile_size(long file_size) {
        this.file_size = file_size;
    }

    public String getPath_physical() {
        return path_physical;
    }

    public void setPath_physical(String path_physical) {
        this.path_physical = path_physical;
    }

    public String getPath_virtual() {
        return path_virtual;
    }

    public void setPath_virtual(String path_virtual) {
        this.path_virtual = path_virtual;
    }

    public String getHost_oss() {
        return host_oss;
    }

    public void setHost_oss(String host_oss) {
        this.host_oss = host_oss;
    }

    public String getHost_static() {
        return host_static;
    }

    public void setHost_static(String host_static) {
        this.host_static = host_static;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public boolean isLogout() {
        return isLogout;
    }

    public void setLogout(boolean logout) {
        isLogout = logout;
    }

    /**
     * Copies the seven metadata fields from the bean, while localFilePath and isLogout keep their
     * current values. A null bean throws NullPointerException at the first getter call.
     */
    public void setResult(FileMd5Entity.RecordsetBean.FileInfoBean fileInfoBean) {
        this.md5 = fileInfoBean.getMd5();
        this.file_name = fileInfoBean.getFile_name();
        this.file_size = fileInfoBean.getFile_size();
        this.path_physical = fileInfoBean.getPath_physical();
        this.path_virtual = fileInfoBean.getPath_virtual();
        this.host_oss = fileInfoBean.getHost_oss();
        this.host_static = fileInfoBean.getHost_static();
    }

    /**
     * Same field-by-field copy as the other overloads, here from a
     * FinishResultEntity.RecordsetBean.
     */
    public void setResult(FinishResultEntity.RecordsetBean entity) {
        this.md5 = entity.getMd5();
        this.file_name = entity.getFile_name();
        this.file_size = entity.getFile_size();
        this.path_physical = entity.getPath_physical();
        this.path_virtual = entity.getPath_virtual();
        this.host_oss = entity.getHost_oss();
        this.host_static = entity.getHost_static();
    }

    /**
     * Same copy again, from a VeldatixEntity.RecordsetBean. A field added to this class must be
     * added to all three overloads to stay in step.
     */
    public void setResult(VeldatixEntity.RecordsetBean entity) {
        this.md5 = entity.getMd5();
        this.file_name = entity.getFile_name();
        this.file_size = entity.getFile_size();
        this.path_physical = entity.getPath_physical();
        this.path_virtual = entity.getPath_virtual();
        this.host_oss = entity.getHost_oss();
        this.host_static = entity.getHost_static();
    }


    /**
     * Must read in exactly the order writeToParcel writes: eight values, then the flag byte.
     * Reordering or adding a field on only one side shifts every later read onto the wrong data.
     * Null strings round-trip as null.
     */
    protected ResultEntity(Parcel in) {
        md5 = in.readString();
        file_name = in.readString();
        file_size = in.readLong();
        path_physical = in.readString();
        path_virtual = in.readString();
        host_oss = in.readString();
        host_static = in.readString();
        localFilePath = in.readString();
        // The flag travels as a byte, and any nonzero byte reads back as true.
        isLogout = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(md5);
        dest.writeString(file_name);
        dest.writeLong(file_size);
        dest.writeString(path_physical);
        dest.writeString(path_virtual);
        dest.writeString(host_oss);
        dest.writeString(host_static);
        dest.writeString(localFilePath);
        // Writes 1 for true and 0 for false, matching the nonzero test in the Parcel constructor.
        dest.writeByte((byte) (isLogout ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Android's Parcelable contract requires this public static CREATOR field. It delegates to the
     * protected Parcel constructor.
     */
    public static final Parcelable.Creator<ResultEntity> CREATOR = new Creator<ResultEntity>() {
        @Override
        public ResultEntity createFromParcel(Parcel in) {
            return new ResultEntity(in);
        }

        @Override
        public ResultEntity[] newArray(int size) {
            return new ResultEntity[size];
        }
    };

}
