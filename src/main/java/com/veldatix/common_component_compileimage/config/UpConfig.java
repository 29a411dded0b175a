/*
 * Holds process-wide static fields for the logged-in session and the default image and video
 * display flags, which any code can read or overwrite.
 */
package com.veldatix.common_component_compileimage.config;

public class UpConfig {
    public static String JWT;//保存JWT
    public static String userId;//登陆用户ID
    public static String mAuthUrl;
    public static String mUserToken;//用户令牌
    public static String mModule;//用户模块
    public static boolean showImage = true;//默认显示图片
    public static boolean showVideo = false;//默认不显示视频
}
