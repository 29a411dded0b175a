/*
 * Upload payload of event points: uid, platform, version and imei at the top, and one LogsBean per
 * stored event in logs. It has only setters, so it is filled in and then serialized, and the field
 * names themselves become the JSON keys.
 */
package com.veldatix.libraryburiedpoint.entity;

import java.util.List;

/**
 * One upload of event points; Gson writes its field names as the JSON the server reads.
 */
public class UpBuriedPoint {
    private String uid;
    private String platform;
    private String version;
    private String imei;
    private List<LogsBean> logs;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setLogs(List<LogsBean> logs) {
        this.logs = logs;
    }

    public static class LogsBean {
        private String id;
        private long time;
        private String extra;
        /**
         * Boxed, like BuriedPointEntity.userId, so an event with no user keeps null here.
         */
        private Long uid;

        public void setId(String id) {
            this.id = id;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        public void setUid(Long uid) {
            this.uid = uid;
        }
    }
}
