/*
 * Serializable holder for an authority token, an integer upload type and two URL strings, exposed
 * only through plain getters and setters that do no checking. Unset fields keep Java defaults:
 * null strings and zero.
 */
package com.veldatix.common_library_aliupload.entity;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class structure. Adding, removing
 * or retyping a field changes that value, and instances serialized before the change can no longer
 * be read back.
 */
public class AuthEntity implements Serializable {

    private String mo_authority_token;
    /**
     * Stays 0 until setUpload_type is called.
     */
    private int upload_type;
    private String md5_url;
    private String up2app_url;

    public String getMo_authority_token() {
        return mo_authority_token;
    }

    public void setMo_authority_token(String mo_authority_token) {
        this.mo_authority_token = mo_authority_token;
    }

    public int getUpload_type() {
        return upload_type;
    }

    public void setUpload_type(int upload_type) {
        this.upload_type = upload_type;
    }

    public String getMd5_url() {
        return md5_url;
    }

    public void setMd5_url(String md5_url) {
        this.md5_url = md5_url;
    }

    public String getUp2app_url() {
        return up2app_url;
    }

    public void setUp2app_url(String up2app_url) {
        this.up2app_url = up2app_url;
    }
}
