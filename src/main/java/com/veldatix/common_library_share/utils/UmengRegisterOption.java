/*
 * Holds the ID and key pairs for three share platforms, plus a URL for the SINA one, and returns
 * them through getters. The values are set per platform with setQQ, setWEIXIN and setSINA. Each
 * field stays null until its setter runs.
 */
package com.veldatix.common_library_share.utils;

public class UmengRegisterOption {

    String QQID;
    String QQKEY;
    String WEIXINID;
    String WEIXINKEY;
    String SINAID;

    public String getQQID() {
        return QQID;
    }

    public String getQQKEY() {
        return QQKEY;
    }

    public String getWEIXINID() {
        return WEIXINID;
    }

    public String getWEIXINKEY() {
        return WEIXINKEY;
    }

    public String getSINAID() {
        return SINAID;
    }

    public String getSINAKEY() {
        return SINAKEY;
    }

    public String getSINAURL() {
        return SINAURL;
    }

    String SINAKEY;
    String SINAURL;

    /**
     * Sets both QQ values together; a second call overwrites both, and a null argument clears that
     * value.
     */
    public void setQQ(String id,String key){
        this.QQID = id;
        this.QQKEY = key;
    }
    public void setWEIXIN(String id,String key){
        this.WEIXINID = id;
        this.WEIXINKEY = key;
    }
    /**
     * Unlike the other two setters, this one also takes a URL, stored in SINAURL.
     */
    public void setSINA(String id,String key,String url){
        this.SINAID = id;
        this.SINAKEY = key;
        this.SINAURL = url;
    }
}
