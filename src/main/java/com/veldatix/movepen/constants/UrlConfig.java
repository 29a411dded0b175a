/*
 * Base server address plus relative request paths; callers join domain with a path, and since
 * nothing is final, domain can be changed at runtime.
 */
package com.veldatix.movepen.constants;

public class UrlConfig {
	public static  String domain = "http://192.168.41.17";

	/**
	 * The info parameter is a JSON object written straight into the query string.
	 */
	public static String GET_PC_DESKTOP =  "/capturescreen/?info={\"cap_wnd\":false,\"fmt\":\"\",\"save\":false}";
	public static String GET_BASE_DESKTOP =  "/getSaveCap/?info={}";
	public static String GET_PC_SYNC =  "/www/paint.png";
	
	public static String SEND_CLEAR= "/sendopcmd?type=16&clear=1";
	
	
	/**
	 * These paths end in "?" so the caller appends its own parameters.
	 */
	public static String PULL_FROM_PC = "/pullopcmd?";//矩阵信息传到笔端
	public static String SEND_TO_PC = "/sendopcmd?";//获取矩阵信息



	public static String UPLOAD_PIC  = "/api/?q=json/ebag/Upload/bit_upload&info={\"file_ext\":\"png\"}";

	public static String UPLOAD_PIC_URL = "/api/?q=json/ebag/HomeworkCorrecting/setPic";

}
