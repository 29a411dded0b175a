/*
 * Getter-only data holder for an md5_url answer; file_info reuses the fields of
 * VeldatixEntity.RecordsetBean.
 */
package com.veldatix.common_library_aliupload.entity;

/**
 * Answer of md5_url when the server already holds the file: recordset.file_info.
 */
public class FileMd5Entity {

    /**
     * Kept as the server sent it; the values are not interpreted here.
     */
    private int status;
    private RecordsetBean recordset;

    public int getStatus() {
        return status;
    }

    public RecordsetBean getRecordset() {
        return recordset;
    }

    public static class RecordsetBean {
        private FileInfoBean file_info;

        public FileInfoBean getFile_info() {
            return file_info;
        }

        public static class FileInfoBean extends VeldatixEntity.RecordsetBean {
        }
    }
}
