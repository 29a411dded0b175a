/*
 * Records a session by pairing an audio recording through RecordUtil with timestamped touch and
 * image events collected in a DataManager. start sets the time base, and pause and resume shift it
 * so that paused spans are left out of event times. stop closes the audio and appends an end event
 * at the final record time. TimeManager polls getTime through TimeCallback to show the elapsed
 * time.
 */
package com.veldatix.editor.s8s;

import com.veldatix.editor.UiControl;
import com.veldatix.editor.tool.RecordUtil;

import org.json.JSONObject;

public class S8sRecorder implements TimeCallback , TouchCallBack{
	
	private long start_record_time = 0;
	private long start_pause_time = 0;
	private DataManager mDataManager = new DataManager();
	private TimeManager mTimeManager;
	private RecordUtil mRecorderManager;
	private String lastEvent = "";
	private int workMode = 0;
	public static final int ST_IDLE = 0;
	public static final int ST_RECORD = 1;
	public static final int ST_PAUSE = 2;
	public static final int ST_FINISH = 3;
	public S8sRecorder(UiControl uiControl,RecordUtil recorderManager){
		mRecorderManager = recorderManager;
		mTimeManager = new TimeManager(uiControl, S8sRecorder.this);
	}
	
	public long getTime(){
		return getRecordTime();
	}
	
	public boolean recordReady(){
		return true;
	}
	
	public void init(){
		mDataManager.clear();
		workMode = 0;
	}
	
	public void start(){
		setStartTime(System.currentTimeMillis());
		start_pause_time = 0;
		lastEvent = "";
		mRecorderManager.startRecord();
		workMode = ST_RECORD;
		mTimeManager.startShowRecordTime();
	}
	
	/**
	 * A pending pause is resumed first, so the paused span is folded into the start time before
	 * the end event's time is taken.
	 */
	public void stop(){
		if(start_pause_time > 0){
			resume();
		}
		mRecorderManager.stopRecord();
		mDataManager.addEndEvent((int)(getRecordTime()));
		workMode = ST_FINISH;
		mTimeManager.setRecordStatus(false);
		mTimeManager.stop();
		start_pause_time = 0;
	}
	
	/**
	 * Does not check the current mode. A second pause resets start_pause_time, so the span between
	 * the two pause calls is not excluded.
	 */
	public void pause(){
		start_pause_time = System.currentTimeMillis();
		mRecorderManager.pauseRecord();
		mTimeManager.setRecordStatus(false);
		workMode = ST_PAUSE;
	}
	
	public void resume(){
		if(start_pause_time > 0){
			setStartTime(getStartTime());
			start_pause_time = 0;
		}
		mRecorderManager.resumeRecord();
		mTimeManager.setRecordStatus(true);
		workMode = ST_RECORD;
	}
	private boolean auto_pause = false;
	public void pause_auto(){
		if(workMode == ST_RECORD){
			auto_pause = true;
			pause();
		}
	}
	public void resume_auto(){
		if(auto_pause && workMode == ST_PAUSE){
			resume();
			auto_pause = false;
		}
	}
	
	/**
	 * While paused, the time is frozen at the pause moment. Otherwise it is now minus the start. A
	 * start at 1000 and a pause at 4000 give 3000 for as long as the pause lasts.
	 */
	public long getRecordTime(){
		long time = 0;
		if(start_pause_time != 0){
			time = ((long)start_pause_time) - ((long)start_record_time);
		}else{
			time = (System.currentTimeMillis()) - ((long)getStartTime());
		}
		return time;
	}
	
	public int getWorkMode(){
		return workMode;
	}
	public void resetWorkMode(){
		this.workMode = 0;
	}
	
	public boolean isPause(){
		return workMode == ST_PAUSE;
	}
	
	/**
	 * Counts ST_FINISH as having worked, while isWorking excludes it.
	 */
	public boolean hasWorking(){
		return workMode > 0;
	}
	
	public boolean isWorking(){
		return (workMode > 0 && workMode != ST_FINISH);
	}
	
	public DataManager getDataManager(){
		return mDataManager;
	}
	
	public String getEventBuffer(){
		return mDataManager.toString();
	}
	
	private long getStartTime(){
		if(start_pause_time > 0){
			return (start_record_time + (System.currentTimeMillis() - start_pause_time));
		}else{
			return start_record_time;
		}
	}
	
	private void setStartTime(long time){
		start_record_time = time;
	}

	/**
	 * Each touch callback stores the current record time with the coordinates and a fixed "0"
	 * value.
	 */
	@Override
	public void addTouchUp(float x, float y) {
		mDataManager.addTouchUp(getRecordTime(), x, y, "0");
	}

	@Override
	public void addTouchMove(float x, float y) {
		mDataManager.addTouchMove(getRecordTime(), x, y, "0");
	}

	@Override
	public void addTouchDown(float x, float y) {
		mDataManager.addTouchDown(getRecordTime(), x, y, "0");
	}
	
	
	
	
	
	/**
	 * Stores the image uuid and page number as JSON, timestamped at the current record time. A
	 * failure is printed and the image event is skipped.
	 */
	public void saveImageData(ImageLocal mImageLocal,int num){
		JSONObject jObject;
		try {
			jObject = new JSONObject();
			jObject.put("uuid", mImageLocal.getUuid());
			jObject.put("pageno", num);
			mDataManager.addImageData(jObject.toString(),getRecordTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
