package com.veldatix.common_library_aliupload.entity;

/**
 * Answer of ali_finish_url once the file is in OSS: status and the stored file's record.
 */
public class FinishResultEntity {

    private int status;
    private RecordsetBean recordset;

    public int getStatus() {
        return status;
    }

    public RecordsetBean getRecordset() {
        return recordset;
    }

    /**
     * Adds no fields. The finished file's record is read with the shared
     * VeldatixEntity.RecordsetBean layout.
     */
    public static class RecordsetBean extends VeldatixEntity.RecordsetBean {
    }
}
