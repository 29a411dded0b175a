/*
 * Shared integer codes, sizes and process-wide settings for the drawing and native-command code.
 * The final fields are fixed. TYPE, STYLE, IMG_WIDTH, IMG_HEIGHT, RATIO, BOTTO_STATUS and
 * FILE_NAME are plain statics that any code can reassign, so they act as global state.
 */
package com.veldatix.movepen.constants;

public class Constants {
	public static final int TYPE_PAINT = 0;//用墨模式
	public static final int REGION_ERASER = 2;//区域擦模式
	public static final int ERASER = 1;// 橡皮擦模式
	
	/**
	 * Line-style codes skip 1 and 2. LINE shares the value 0 with TYPE_PAINT, so a 0 is read by
	 * which field it is compared against.
	 */
	public static final int LINE = 0;// 实线
	public static final int BEELINE = 3;// 短虚线
	public static final int DOTLINE = 4;// 点线
	public static final int WAVELINE = 5;// 波浪线
	// 画笔粗细
	public static final int PAINT_SIZE2 = 2;//细
	public static final int PAINT_SIZE8 = 8;//中
	public static final int PAINT_SIZE18 = 18;//粗
	//橡皮擦粗细
	public static final float ERASER_SIZE = 25f;
	
	/**
	 * TYPE and STYLE start at 0, which matches TYPE_PAINT and LINE.
	 */
	public static int TYPE = 0;
	public static int STYLE = 0;
	
	/**
	 * Image size and ratio stay zero until some code assigns them.
	 */
	public static int IMG_WIDTH = 0;
	public static int IMG_HEIGHT = 0;
	
	public static float RATIO = 0f;
	public static float BOTTO_STATUS = 0f;
	
	public static String FILE_NAME = "img";
	
	public static final int TYPE_CLEAR = 1;// 清屏
	public static final int TYPE_OPEN_AIR = 1;// 调用原生功能
	public static final int TYPE_OPEN_WIN = 10;// 调用原生功能  打开窗口
	public static final int TYPE_CLOSE_WIN = 11;// 调用原生功能 关闭当前窗口
	public static final int TYPE_CLOSEAND_SAVE_WIN = 12;// 调用原生功能 关闭当前窗口并保存画板状态
	
	public static final int CMD_ID_OPEN_AIR = 31;//调用原生功能 
	public static final int CMD_ID_SEND_TO_PC = 54;//调用批改功能
	public static final int MINI_PDA_TYPE = 16;
	public static final int MINI_PC_TYPE = 5;
	public static final int TIME_OUT = 5;// 请求的超时时间
}
