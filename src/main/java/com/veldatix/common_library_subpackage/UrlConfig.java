/*
 * Holds a base domain and relative API paths for login, update checks, share codes and chunked
 * uploads (verify, upload, merge); only UPDATE_VERSION is final, so the others can be reassigned
 * at runtime.
 */
package com.veldatix.common_library_subpackage;

public class UrlConfig {
    public static String domain = "http://api.example";

    public static String API_LOGIN = "/api_dist/?q=json/user/Login/login&info=";

    public static final String UPDATE_VERSION = "/api/?q=json/app/getNewPackage/getPackage";

    //获取分享码
    public static String SHARE_CODE = "/api/index.php?q=json/ebag/happy/UploadChunk/getShareCode";
    public static String CHECK_URL = "/api/index.php?q=json/ebag/happy/UploadChunk/verifyChunk";
    public static String UPLOAD_URL = "/api/index.php?q=json/ebag/happy/UploadChunk/Upload";
    public static String MERGE_URL = "/api/index.php?q=json/ebag/happy/UploadChunk/mergeFile";
}
