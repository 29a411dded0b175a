/*
 * Polls elapsed milliseconds from the callback every 500 ms on a background thread and sends mm:ss
 * text to the UI control, as recording time or as play time with a progress value. Each start
 * increments mTimerRunId, so a thread from an earlier start leaves its loop at its next check, and
 * stop ends the current one by clearing bThreadRun. updateTotalTime sets the total that play
 * updates clamp to and divide by.
 */
package com.veldatix.editor.s8s;

import com.veldatix.editor.UiControl;

public class TimeManager {

	private UiControl mUiControl;
	private TimeCallback mTimeCallback;
	private long record_time_count = 0;
	private boolean s8s_record_flag = false;
	private boolean bThreadRun = false;
	/**
	 * Volatile so a polling thread sees a newer run id and exits.
	 */
	private volatile int mTimerRunId = 0;
	public TimeManager(UiControl control,TimeCallback callback){
		mUiControl = control;
		mTimeCallback = callback;
	}
	public void updateTime() {
		if (s8s_record_flag) {
			record_time_count = mTimeCallback.getTime();
			// Callback time is in milliseconds, and the division truncates, so 1999 ms shows as
			// 00:01.
			long time = record_time_count / 1000;
			mUiControl.sendRecordTime(getTimeStr(time));
		}
	}

	public void startShowRecordTime() {
		record_time_count = 0;
		s8s_record_flag = true;
		bThreadRun = true;
		final int runId = ++mTimerRunId;
		Thread thread = new Thread(null, new Runnable() {
			public void run() {
				while (bThreadRun && runId == mTimerRunId) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {

					}
					if(s8s_record_flag)
					{
						if (bThreadRun && runId == mTimerRunId) {
							updateTime();
						}
					}
				}
			}
		}, "s8s_record_time");
		thread.start();
	}

	public void stop() {
		bThreadRun = false;
		progress_bak = 0;
	}

	public long getMp3Len() {
		// Raises the stored count to at least 1000 ms, so a very short recording reports one
		// second.
		if (record_time_count < 1000) {
			record_time_count = 1000;
		}
		return record_time_count;
	}
	
	public void setRecordStatus(boolean status){
		this.s8s_record_flag = status;
	}
	private long progress_bak = 0;
	private int play_total_time = 0;
	public void updateTotalTime(int len){
		progress_bak = 0;
		play_total_time = len;
		// Rounds to the nearest second, so 1500 ms shows as 00:02.
		int time =  Math.round((float) (len * 1.0) / 1000);
		mUiControl.sendPlayTotalTime(getTimeStr(time));
	}

	public void startShowPlayTime() {
		bThreadRun = true;
		final int runId = ++mTimerRunId;
		Thread thread = new Thread(null, new Runnable() {
			public void run() {
				while (bThreadRun && runId == mTimerRunId) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {

					}
					if (bThreadRun && runId == mTimerRunId) {
						updatePlayTime();
					}
				}
			}
		}, "s8s_record_time");
		thread.start();
	}
	
	public void updatePlayTime(){
		updatePlayTime(mTimeCallback.getTime());
	}
	
	public void updatePlayTime(long time){
		int complete = 0;// 0:not complete,1:complete
		if(time > play_total_time){
			time = play_total_time;
			complete = 1;
		}
		// Only forward moves are shown; stop and updateTotalTime reset progress_bak to 0.
		if(time <= progress_bak){
			return;
		}
		progress_bak = time;
		
		int play_time = Math.round((float) (time * 1.0) / 1000);
		int progress = 0;
		if(complete != 1){
			// Seconds over milliseconds times 100000 gives a percentage: 50 s of a 200000 ms total
			// gives 25.
			progress = (int) (100000L*play_time/play_total_time);
		}else{
			progress = 100;
		}
		String time_str = getTimeStr(play_time);
		mUiControl.sendPlayTime(time_str,progress);
	}

	private String getTimeStr(long time) {
		StringBuffer str = new StringBuffer();
		long min = time / 60;
		if (min < 10) {
			str.append("0");
		} else if(min > 60){
			min = 60;
		}
		str.append(String.valueOf(min));
		str.append(":");
		long sec = time % 60;
		if (sec < 10) {
			str.append("0");
		}
		str.append(String.valueOf(sec));
		return str.toString();
	}

}
