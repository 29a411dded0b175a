/*
 * Declares the calls that link the editor to the screen that hosts it: page setup, pen tool, line
 * width and color, canvas save and restore, touch events, playback and recording progress, and
 * image-info updates. Every method is abstract, so any order or threading is left to the class
 * that implements it.
 */
package com.veldatix.editor;

import android.view.View;

import com.veldatix.editor.s8s.ImageInfoNet;
import com.veldatix.editor.s8s.PageInfo;

public interface UiControl {

	public void sendPageInit();

	public void sendPenToolChange(String tool);

	public void sendLineWidth(String lineWidth);
	public void sendLineColor(String black);
	/*省电笔事件*/
	public void sendElecPen(String xv);
	public void sendElecPenOld(String viewJson);
	public String saveCanvas();
	public void restoreCanvas(String encPath);
	public void showToast(String string);

	public void saveElecPen(int pageNum,int time,String xv);
	public void sendPageAction(String logstring);
	/**
	 * Both touch hooks return a boolean, but this interface sets no rule on what true means.
	 */
	public boolean sendAddPageEvent(View view, String id, int x, int y);
	public boolean sendCancasEvent(View view, String touchName, int key, int x);
	public void rerecordWeike();
	public void sendToolType(String weikeTool);
	public void sendShowInnerImage(String image_id);
	public void sendShowCanvasImage(PageInfo cpage);

	public void sendReadyPlay();
	public void sendPlayEnd();
	public void sendPlayTime(String current,int mode);
	public int getCanvasWidth();
	public int getCanvasHeight();
	public void sendCanvasBgColor(String color);
	public void sendPlayTotalTime(String total);
	public void saveWeikeSuccess();
	
	// ui下发标记清除命令
	public void sendClearCanvas();
	public void sendRecordTime(String time);
	public void sendMp3PlayStatus(int status);
	
	public void returnWeike();
	/*更新数据处理*/
	public void updateImageInfo(String inner_id,String attachment_id,ImageInfoNet imageInfo);
	
}
