/*
 * Getter-only holder for the fields an md5_url answer gives for a new file: signatures for two
 * upload hosts, the URL to call when the OSS upload finishes, and a token. Field names keep the
 * answer's snake_case keys.
 */
package com.veldatix.common_library_aliupload.entity;

/**
 * Recordset of md5_url when the file is new: where and how to send it.
 */
public class FileRecordsetEntity {

    private SignatureInfoAliBean signature_info_ali;
    private SignatureInfoVeldatixBean signature_info_veldatix;
    /**
     * URL whose answer is read as FinishResultEntity once the file is in OSS.
     */
    private String ali_finish_url;
    private String signature_info_token;

    public SignatureInfoAliBean getSignature_info_ali() {
        return signature_info_ali;
    }

    public SignatureInfoVeldatixBean getSignature_info_veldatix() {
        return signature_info_veldatix;
    }

    public String getAli_finish_url() {
        return ali_finish_url;
    }

    public String getSignature_info_token() {
        return signature_info_token;
    }

    /** The OSS PostObject form: host, object key, policy, access id and signature. */
    public static class SignatureInfoAliBean {
        private String host;
        private String object_full;
        /**
         * policy and signature are passed on as given; nothing here decodes them.
         */
        private String policy;
        private String accessid;
        private String signature;

        public String getHost() {
            return host;
        }

        public String getObject_full() {
            return object_full;
        }

        public String getPolicy() {
            return policy;
        }

        public String getAccessid() {
            return accessid;
        }

        public String getSignature() {
            return signature;
        }
    }

    /**
     * Only the host is kept for the second upload target.
     */
    public static class SignatureInfoVeldatixBean {
        private String host;

        public String getHost() {
            return host;
        }
    }
}
