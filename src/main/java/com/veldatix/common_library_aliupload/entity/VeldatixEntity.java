package com.veldatix.common_library_aliupload.entity;

/**
 * Answer of an upload to the own store (signature_info_veldatix host or up2app_url): status and
 * the stored file's record.
 */
public class VeldatixEntity {

    private int status;
    /**
     * Left null when the reply has no recordset, so callers check it before reading the file's
     * fields.
     */
    private RecordsetBean recordset;

    public int getStatus() {
        return status;
    }

    public RecordsetBean getRecordset() {
        return recordset;
    }

    /**
     * The stored file: its md5, name, size, paths and hosts. The other answers carry the same
     * fields.
     */
    public static class RecordsetBean {
        private String md5;
        private String file_name;
        /**
         * A long, so a size above 2147483647 bytes (about 2 GB, the int limit) still fits.
         */
        private long file_size;
        private String path_physical;
        private String path_virtual;
        /**
         * Two hosts come back next to two paths. The record itself never joins a host to a path.
         */
        private String host_oss;
        private String host_static;

        public String getMd5() {
            return md5;
        }

        public String getFile_name() {
            return file_name;
        }

        public long getFile_size() {
            return file_size;
        }

        public String getPath_physical() {
            return path_physical;
        }

        public String getPath_virtual() {
            return path_virtual;
        }

        public String getHost_oss() {
            return host_oss;
        }

        public String getHost_static() {
            return host_static;
        }
    }
}
