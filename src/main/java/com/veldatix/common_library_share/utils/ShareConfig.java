/*
 * String keys for the five share targets, passed as the type argument of
 * ShareUrlCallBack.shareMethod.
 */
package com.veldatix.common_library_share.utils;

public class ShareConfig {


    public static final String QQ = "QQ";
    public static final String QZONE = "QZONE";
    public static final String WEIXIN = "WEIXIN";
    public static final String WXCIRCLE = "WXCIRCLE";
    public static final String SINA = "SINA";

}
