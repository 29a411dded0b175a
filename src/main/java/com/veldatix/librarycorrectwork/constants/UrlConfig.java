/*
 * Server path fragments kept as mutable static strings. Each path starts with a slash and has no
 * host, so a full address is domain followed by the path.
 */
package com.veldatix.librarycorrectwork.constants;

public class UrlConfig {
	/**
	 * 上传图片
	 */
	public static  String UPLOAD_PIC = "/api/?q=json/ebag/Upload/bit_upload&info={\"file_ext\":\"png\"}";

	/**
	 * 上传图片对应的地址
	 */
	public static  String UPLOAD_PIC_URL = "/api/?q=json/ebag/HomeworkCorrecting/setPic";
	public static  String domain = "http://192.168.41.17";

	/**
	 * SEND_CLEAR is a complete query, while SEND_TO_PC ends at the question mark and needs its
	 * parameters appended.
	 */
	public static String SEND_CLEAR = "/sendopcmd?type=16&clear=1";
	/** 发送批注信息(帧值,坐标点,颜色） */
	public static  String SEND_TO_PC = "/sendopcmd?";
	/** 获取pc桌面截图 */
	public static  String GET_PC_DESKTOP = "/capturescreen/?info={\"cap_wnd\":false,\"fmt\":\"\",\"save\":false}";
	/** pc截图原图 */
	public static  String GET_BASE_DESKTOP = "/getSaveCap/?info={}";
	public static  String GET_PC_SYNC = "/www/paint.png";
	public static String PULL_FROM_PC ="/pullopcmd?";//同步，先和截屏图片一起加载，再同步批注内容
}
