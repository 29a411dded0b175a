/*
 * Shared numeric codes for pen kind, pen width, line style and window or command states, plus
 * non-final static fields that act as process-wide mutable state. Any class can write STYLE, TYPE,
 * FILE_NAME, IMG_WIDTH, IMG_HEIGHT, RATIO or BOTTO_STATUS, so their values are whatever was last
 * assigned.
 */
package com.veldatix.librarycorrectwork.constants;


/**
 * 功能描述：常量池
 */
public class Constants {

	
	/*画笔的类型*/
	public static final int LINE = 0;
	public static final int ERASER = 1;
	public static final int REGION_ERASER = 2;
	
	/*画笔的样式*/
	public static final int PAINT_SIZE2 = 3;
	public static final int PAINT_SIZE8 = 7;
	public static final int PAINT_SIZE18 = 12;
	
	/*画笔的线型*/
	public static final int BEELINE = 3;
	public static final int DOTLINE = 4;
	public static final int WAVELINE = 5;
	
	/*使用橡皮反应的时间 单位为帧*/
	public static final int TIME_OUT = 5; 
	/*橡皮里面的paint的大小*/
	public static final float ERASER_SIZE = 25.0f; 

	/*控制按钮的状态回退到底部*/
	public static float BOTTO_STATUS; 

	/*纠正图片*/
	public static int STYLE;
	/**
	 * Until assigned, STYLE and TYPE are 0, which equals LINE and TYPE_PAINT.
	 */
	public static int TYPE;
	/*画笔的状态*/
	public static final int TYPE_PAINT = 0;
	public static final int TYPE_CLEAR = 1;
	public static final int TYPE_OPEN_AIR = 1;
	public static final int TYPE_OPEN_WIN = 10;
	public static final int TYPE_CLOSE_WIN = 11;
	public static final int TYPE_CLOSEAND_SAVE_WIN = 12;
	
	public static String FILE_NAME = "img";
	public static int IMG_WIDTH,IMG_HEIGHT;
	public static float RATIO;
	
	/**
	 * With the sample message in AppEntity, cmd_id 31 matches this value.
	 */
	public static final int CMD_ID_OPEN_AIR = 31;
	
	public static final int CMD_ID_SEND_TO_PC = 54; /** 批注同步屏幕 */
	public static final int MINI_PC_TYPE = 5; /** 板书答疑pc端 */
	public static final int MINI_PDA_TYPE = 16; /** 板书答疑pda端  */
}
