package org.apache.cordova.laucher;

import java.util.List;

/**
 * The answer of {domain}/ad/getAd/ as Gson reads it: a status and the launcher pictures.
 */
public class LaucherEntity {
    private int status;
    /**
     * Gson leaves fields that are absent from the answer at their defaults, so this can be null
     * and status can be 0.
     */
    private List<RecordsetBean> recordset;

    public int getStatus() {
        return status;
    }

    public List<RecordsetBean> getRecordset() {
        return recordset;
    }

    /**
     * One launcher picture as the server describes it. Any field can be null or 0 when the answer
     * leaves it out.
     */
    public static class RecordsetBean {
        private int desc;
        private String adMd5;
        private String adUrl;

        public int getDesc() {
            return desc;
        }

        public String getAdMd5() {
            return adMd5;
        }

        public String getAdUrl() {
            return adUrl;
        }
    }
}
