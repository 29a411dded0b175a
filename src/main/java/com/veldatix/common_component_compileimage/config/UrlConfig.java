/*
 * Defines server hosts and request paths as static strings. Each path begins with a slash, so it
 * can be appended directly to a host written without a trailing slash.
 */
package com.veldatix.common_component_compileimage.config;

public class UrlConfig {
    /**
     * host, host1 and updateDomain are not final, so they can be reassigned at runtime. DOMAIN and
     * every path constant are final.
     */
    public static String host = "http://e.dev.vendor.example";
    public static String host1 = "http://maidian.vendor.example";
    public static final String DOMAIN = "e.vendor.example";
    public static String updateDomain = "https://update.test.vendor.example";//更新域名 最后不带/
    //登录请求
    public static final String API_LOGIN = "/api_dist/?q=json/user/Login/login&info=";
    public static final String API_GET_CLASS = "/api_cache/?q=json/user/Info/getUserInfos&info=";
    public static final String START_CLASS = "/api_dist/?q=json/ebag/mutual/haveClass";
    public static final String END_CLASS = "/api_dist/?q=json/ebag/mutual/endClass";
    public static final String GET_RUSH_RESULT = "/api_dist/?q=json/ebag/Iclass/Responder/getResult";//获取抢答结果
    public static final String GET_GROUP_INFO = "/api_cache/?q=json/ebag/mutual/getGroupUserInfo";
    public static final String UPLOAD_BLACK_INFO = "/api/?q=json/ebag/Iclass/BlackboardScreenshot/saveScreenshot";//上传黑板截屏信息
    public static final String CALL_NAME = "/api_cache/?q=json/user/group/getUserListByClassId";

    public static final String API_SENT_PERMANENT = "/api/?q=json/Statistic/saveStatistics&info=";//永久发送数字埋点接口
    public static final String API_GET_CACHE = "/api/?q=json/cache/Entrance/method&info=";
    public static final String API_UPLOAD_PIC = "/api/?q=json/ebag/File/uploadFile";//图片上传接口统一地址
    public  static final String UPDATE_VERSION = "/api/?q=json/app/getNewPackage/getPackage";
    /**
     * Ends with a slash, so the value that completes the path is concatenated directly onto it.
     */
    public static final String ONLINE_STUDENT_LIST = "/online/?classtopic=mqtt_classtopic_stuclient:iclass/class/";//在线学生列表字段
    public static final String GET_SCREEN_DEVICE_INFO = "/api/?q=json/ebag/ScreenDevice/getInfo";//拿到所有大屏设备

    public static final String COURSE_HEART = "/api_dist/?q=json/ebag/SetPublish/updateLastActiveTime";//教师在线心跳接口
}
