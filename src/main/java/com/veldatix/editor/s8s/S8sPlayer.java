/*
 * Plays back a recorded session by replaying timed events from a RecordData text against the UI,
 * kept in step with an optional audio track. readyPlayData must run first: it points the audio
 * player at a cached or remote file, parses the content into a DataManager, and starts a
 * background image pre-download. start or start(int) then spawns a thread that walks the items in
 * order, waiting on each until the elapsed time reaches its timestamp, and dispatches it through
 * UiControl or as a synthesized MotionEvent. workMode and mPlayRunId are shared with that thread,
 * so stop, pause or a newer start can end or supersede a running walk.
 */
package com.veldatix.editor.s8s;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.veldatix.editor.EventControl;
import com.veldatix.editor.S8sConst;
import com.veldatix.editor.SbsUtil;
import com.veldatix.editor.UiControl;
import com.veldatix.editor.database.DBHelper;
import com.veldatix.editor.tool.DDebug;
import com.veldatix.editor.tool.PlayerUtil;
import com.veldatix.editor.tool.UtilTool;

import java.util.HashMap;

import org.json.JSONObject;

public class S8sPlayer implements TimeCallback{
	public static final int ST_STOP = 0;
	public static final int ST_PLAY = 1;
	public static final int ST_PAUSE = 2;
	private PlayerUtil mAudioPlayer;
	private RecordData mRecordData;
	private UiControl mUiControl;
	private EventControl mEventControl;
	private TimeManager mTimeManager;
	private Context mContext;
	private DataManager mDataManager = new DataManager();
	private S8sEvent mS8sEvent;
	/**
	 * Index of the next item for the playback thread; it is reset by init and each start.
	 */
	private int eIndex = 0;
	/**
	 * Wall-clock moment that playback counts from; pause and resume shift it so that paused time
	 * is not counted.
	 */
	private long startPlayTime = 0;
	private long play_time_bak = 0;
	/**
	 * Non-zero only while paused; getStartTime uses it to push the start forward by the time spent
	 * paused.
	 */
	private long pause_time = 0;
	private int workMode = ST_STOP;
	/**
	 * Each start increments this, and a playback thread keeps running only while its captured id
	 * still matches, so an older thread exits once a newer one begins.
	 */
	private volatile int mPlayRunId = 0;
	private XPathManager mXPathManager;
	/**
	 * Maps numeric view ids from type 2 items to the view identifiers that touch items later look
	 * up.
	 */
	private PlayXPath mPlayXPath = new PlayXPath();
	private DBHelper mDbHelper;
	private boolean debug_recorder_mp3 = false;
	public S8sPlayer(PlayerUtil mAudioPlayer,UiControl mUiControl,
			EventControl mEventControl,
			Context context,
			DBHelper dbHelper){
		this.mAudioPlayer = mAudioPlayer;
		this.mUiControl = mUiControl;
		this.mEventControl = mEventControl;
		mTimeManager = new TimeManager(this.mUiControl, S8sPlayer.this);
		mContext = context;
		mDbHelper= dbHelper;
		mS8sEvent = new S8sEvent();
	}
	private void init(){
		mDataManager = new DataManager();
		eIndex = 0;
		startPlayTime = 0;
		play_time_bak = 0;
		workMode = ST_STOP;
		mTimeManager.stop();
	}
	

	
	/**
	 * Must be called before start: it chooses the audio source, resets the time display and parses
	 * the content into events.
	 */
	public void readyPlayData(RecordData rData,XPathManager xm){

		mRecordData = rData;
		mXPathManager = xm;
		DDebug.debugDebug("fasdfdsafggg mp3 = " + mRecordData.getMp3());
		// A test_null.mp3 name not at position 0, the text "null" or an empty string means there
		// is no audio, so no path is set and only the debug flag is raised.
		if(mRecordData.getMp3().indexOf("test_null.mp3") > 0
				|| mRecordData.getMp3().equals("null")
				|| mRecordData.getMp3().equals("")){
			debug_recorder_mp3 = true;
		}else{
			String url = mRecordData.getMp3();
			if(url.startsWith("http://")){
				// A remote URL that DBHelper already maps to a downloaded file is played from that
				// local copy.
				String path = mDbHelper.getLacolPath(url);
				DDebug.debugError("xxxxxxx path = " + path);
				if(path!= null){
					mAudioPlayer.setPath("file://"+path,null);
				}else{
					final String ddd = url;
					// With no local copy, the remote URL is streamed now and a background download
					// stores it with addFinishFile, so a later call finds the local path.
					mAudioPlayer.setPath(url, null);
					// cache the remote audio locally for later playback
					new Thread(new Runnable(){
						public void run(){
							String path = SbsUtil.getFileFormNet(mContext,ddd, ".mp3");
							if(path != null){
								mDbHelper.addFinishFile(ddd,path);
							}
						}
					}).start();
				}
			}else{
				mAudioPlayer.setPath(url,null);
			}
			DDebug.debugDebug("fasdfdsafggg mp3 = " + mRecordData.getMp3());
		}
		DDebug.debugLog("readyPlayData finish " + mRecordData.getMp3());
		DDebug.debugLog("readyPlayData debug_recorder_mp3 = " + debug_recorder_mp3);
		mAudioPlayer.resetProgress();
		mTimeManager.updateTotalTime(mRecordData.getTime());
		this.init(mRecordData.getContent());
	}

	public int getPlayTimeLen(){
		return mRecordData.getTime();
	}
	
	/**
	 * Rebuilds state through init(), then keeps each newline-separated line longer than 6
	 * characters as a DataItem. Null content leaves an empty DataManager.
	 */
	private void init(String data){
		init();
		if(data == null){
			DDebug.debugError("data == null ");
			return;
		}
		String arr[] = data.split("\n");
		for(int i = 0;i < arr.length;i++){
			if(arr[i].length() > 6){
				mDataManager.addData(new DataItem(arr[i]));
			}
		}
		// pre-download the images referenced by image events
		final DataManager images = mDataManager;
		new Thread(null,new Runnable(){

			@Override
			public void run() {
				int size = images.size();
				for(int i = 0;i < size;i++){
					DataItem mDataItem = images.get(i);
					if(mDataItem.getDataType() == 6){
						try {
							// Restores ',' from '&' in the item id, then reads the image name from
							// the JSON. A parse failure only skips that item.
							JSONObject jObject = new JSONObject(mDataItem.getDataId().replace("&", ","));
							String path = jObject.optString("name");
							if(path != null){
								if(path.indexOf("preset") >= 0){
									path = S8sConst.getPresetPath(mContext, path);
								}else{
									if(path.indexOf("http://") == 0 
										|| path.indexOf("file://") == 0){
										
									}else{
										path = UtilTool.getFileUrl() + path;
									}
								}
								// Downloads only when DBHelper has no local copy, so repeated
								// loads of the same content fetch each image once.
								if(mDbHelper.getLacolPath(path) == null){
									String local = SbsUtil.getFileFormNet(mContext,path, ".jpg");
									if(local != null){
										mDbHelper.addFinishFile(path, local);
									}
								}
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				}
			}
			
		},"predownload_img_s8s").start();
	}
	
	
	
	/**
	 * Plays from the beginning. The event thread spins on each item, decrementing eIndex and
	 * sleeping 10 ms while playOneEvent reports it is not yet due.
	 */
	public void start(){
		mPlayXPath.init();
		play_time_bak = 0;
		pause_time = 0;
		eIndex = 0;
		startPlayTime = System.currentTimeMillis();
		workMode = ST_PLAY;
		mAudioPlayer.play();
		mTimeManager.updateTotalTime(mRecordData.getTime());
		mTimeManager.startShowPlayTime();
		final int runId = ++mPlayRunId;
		new Thread(null,new Runnable(){

			@Override
			public void run() { 
				if(workMode == ST_STOP) return;
				eIndex = 0;
				int size = mDataManager.size();
				DataItem mDataItem = null;
				DDebug.debugDebug("fdsjfkldsjfkdsjf size = " + size);
				while(eIndex < size && workMode != ST_STOP && runId == mPlayRunId){
					mDataItem = mDataManager.get(eIndex++);
					if(mDataItem.getDataType() >= 0){
						if(!playOneEvent(mDataItem)){
							eIndex--;
							try {
								Thread.sleep(10);
							} catch (Exception ee) {
							}
						}
					}
				}
				// After the last item there is a one-second grace period. stop runs only if no
				// newer start took over meanwhile.
				try {
					Thread.sleep(1000);
				} catch (Exception ee) {
				}
				if(runId == mPlayRunId) S8sPlayer.this.stop();
			}
			
		},"").start();
	}
	
	/**
	 * Seeks to a percentage of the total length: for value 25 and a 200000 ms record, whereTime is
	 * 50000. If the audio status is not 4, it falls back to a full start from zero.
	 */
	public int start(int value){
		mPlayXPath.init();
		play_time_bak = 0;
		pause_time = 0;
		eIndex = 0;
		int whereTime = value * mRecordData.getTime() / 100;
		if(mAudioPlayer.getStatus() != 4){
			start();
			return 0;
		}else{
			mAudioPlayer.setProgress(whereTime);
			DDebug.debugError("fdsgfghh 00 " + whereTime);
			// Reads back the position the player actually reached and backdates startPlayTime by
			// it, so the wall-clock fallback in getTime agrees with the audio.
			whereTime = mAudioPlayer.getProgress();
			DDebug.debugError("fdsgfghh 11 " + whereTime);
			startPlayTime = System.currentTimeMillis() - whereTime;
			workMode = ST_PLAY;
			mAudioPlayer.play();
			mTimeManager.updateTotalTime(mRecordData.getTime());
			mTimeManager.startShowPlayTime();
			final int runId = ++mPlayRunId;
			new Thread(null,new Runnable(){

				@Override
				public void run() { 
					if(workMode == ST_STOP) return;
					// The walk restarts at item 0. Items whose time is already behind the seek
					// position pass their check at once and are replayed in a quick burst before
					// real-time pacing resumes.
					eIndex = 0;
					int size = mDataManager.size();
					DataItem mDataItem = null;
					DDebug.debugDebug("fdsjfkldsjfkdsjf size = " + size);
					while(eIndex < size && workMode != ST_STOP && runId == mPlayRunId){
						mDataItem = mDataManager.get(eIndex++);
						if(mDataItem.getDataType() >= 0){
							if(!playOneEvent(mDataItem)){
								eIndex--;
								try {
									Thread.sleep(10);
								} catch (Exception ee) {
								}
							}
						}
					}
					try {
						Thread.sleep(1000);
					} catch (Exception ee) {
					}
					if(runId == mPlayRunId) S8sPlayer.this.stop();
				}
				
			},"").start();
		}
		return 0;
	}

	/**
	 * Does anything only when not already stopped: it notifies the UI of the end, stops the audio
	 * and pushes 999999 to the time display before stopping the timer.
	 */
	public void stop(){
		if(workMode != ST_STOP){
			mUiControl.sendPlayEnd();
			workMode = ST_STOP;
			mAudioPlayer.stop();
			mTimeManager.updatePlayTime(999999);
			mTimeManager.stop();
		}
	}
	/**
	 * Ends the event thread by setting ST_STOP, but only pauses the audio and sends no end notice,
	 * so start(int) can seek and continue from there.
	 */
	public void stop_forseek(){
		if(workMode != ST_STOP){
			workMode = ST_STOP;
			mAudioPlayer.pause();
		}
	}
	

	public void pause(){
		if(workMode == ST_PLAY){
			pause_time = System.currentTimeMillis();
			mAudioPlayer.pause();
			workMode = ST_PAUSE;
		}
	}
	
	/**
	 * Folds the paused interval into startPlayTime before clearing pause_time. For example, a
	 * start at 10000, a pause at 15000 and a resume at 18000 give a new start of 13000, so elapsed
	 * time resumes at 5000.
	 */
	public void resume(){
		if(workMode == ST_PAUSE){
			workMode = ST_PLAY;
			setStartTime(getStartTime());
			pause_time = 0;
			mAudioPlayer.resume();
		}
	}
	private boolean auto_pause = false;
	/**
	 * Marks the pause as automatic, so resume_auto only undoes pauses made here and never a pause
	 * the user made.
	 */
	public void pause_auto(){
		if(workMode == ST_PLAY){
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
	public boolean isPausePlayer(){
		return pause_time>0;
	}
	
	public int getPlayStatus(){
		return workMode;
	}
	@Override
	public long getTime() {
		long ttt = System.currentTimeMillis() - getStartTime();
		if(mAudioPlayer.getStatus()>0){
			ttt = mAudioPlayer.getProgress();
		}
		return ttt;
	}
	
	private long getStartTime(){
		if(pause_time > 0){
			return (startPlayTime + (System.currentTimeMillis() - pause_time));
		}
		return startPlayTime;
	}
	
	private void setStartTime(long time){
		startPlayTime = time;
	}
	
	
	/**
	 * Returns false when the item is not due yet, and the caller then retries the same item. A
	 * time that fails to parse stays 0, so the item is due immediately.
	 */
	private boolean playOneEvent(DataItem dataItem){
		int time = 0;
		try{
			time = Integer.parseInt(dataItem.getDataTime());
		}catch(Exception e){
			
		}
		int ttt = (int)(System.currentTimeMillis() - getStartTime());
		if(mAudioPlayer.getStatus() > 0){
			ttt = mAudioPlayer.getProgress();
		}
		if((ttt - play_time_bak) > 300){
			play_time_bak = ttt;
		}
		switch(dataItem.getDataType()){
			case 0:{
				// Type 0 sends nothing. It only holds the walk until its time is reached or the
				// audio status is 2.
				if(ttt >= time || mAudioPlayer.getStatus() == 2){
				}else{
					return false;
				}
				break;
			}
			case 1:{
				if(ttt >= time){
					sendEvent(dataItem);
				}else{
					return false;
				}
				break;
			}
			// Type 2 is handled as soon as it is reached, with no time check. It registers the
			// view id and sets scale factors from the recorded size: a view 1080 wide recorded at
			// 540 gives kw = 2.0. Zero sizes leave the factors unchanged.
			case 2:{
				mPlayXPath.add(dataItem.getDataEvent(), Integer.valueOf(dataItem.getDataId()));
				try{
					JSONObject jObject = new JSONObject(dataItem.getDataExtend0());
					int w = jObject.optInt("w");
					int h = jObject.optInt("h");
					XPathManager.XPath mXPath = mXPathManager.getXPath(dataItem.getDataEvent());
					if(mXPath != null){
						if(w != 0){
							mXPath.kw = mXPath.w * 1.0f / w;
						}
						if(h != 0){
							mXPath.kh = mXPath.h * 1.0f / h;
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			}
			case 4:{
				if(ttt >= time){
					mUiControl.sendPenToolChange(dataItem.getDataId().replace("&", ","));
				}else{
					return false;
				}
				break;
			}
			case 5:{
				if(ttt >= time){
					mUiControl.sendElecPenOld(dataItem.getDataId().replace("&", ","));
				}else{
					return false;
				}
				break;
			}
			case 12:{
				if(ttt >= time){
					mUiControl.sendElecPen(dataItem.getDataId().replace("&", ","));
				}else{
					return false;
				}
				break;
			}
			case 8:{
				if(ttt >= time){
					mUiControl.sendLineWidth(dataItem.getDataId().replace("&", ","));
				}else{
					return false;
				}
				break;
			}
			case 9:{
				if(ttt >= time){
					mUiControl.sendLineColor(dataItem.getDataId().replace("&", ","));
				}else{
					return false;
				}
				break;
			}
			case 7:{
				if(ttt >= time){
					mUiControl.sendCanvasBgColor(dataItem.getDataId().replace("&", ","));
				}else{
					return false;
				}
				break;
			}
			case 10:{
				if(ttt >= time){
					mUiControl.sendToolType(dataItem.getDataId().replace("&", ","));
				}else{
					return false;
				}
				break;
			}
			case 6:{
				if(ttt >= time){
					mUiControl.sendShowInnerImage(dataItem.getDataId().replace("&", ","));
				}else{
					return false;
				}
				break;
			}
			case 11:{
				if(ttt >= time){
					DDebug.debugError("fdgfd page = " + dataItem.getDataId());
					mUiControl.sendPageAction(dataItem.getDataId().replace("&", ","));
				}else{
					return false;
				}
				break;
			}
		}
		return true;
	}
	
	
	
	/**
	 * Decodes the stored event name and dispatches on the first element of its classification. A
	 * null or empty classification drops the item.
	 */
	private void sendEvent(DataItem mDataItem){
		String evt = mS8sEvent.eventDecode(mDataItem.getDataEvent());
		String eTypeArray[] = mS8sEvent.getEvtClassify(evt);

		if(eTypeArray != null && eTypeArray.length >= 1)
		{
			if(eTypeArray[0].equals("MouseEvents"))
			{
				sendMouseEvent(mDataItem);
			}
			else if(eTypeArray[0].equals("KeyboardEvent"))
			{
				sendKeyEvent(mDataItem);
			}
			else if(eTypeArray[0].equals("DragEvent"))
			{
				sendDragEvent(mDataItem);
			}
			else if(eTypeArray[0].equals("WheelEvent"))
			{
				sendWheelEvent(mDataItem);
			}
			else if(eTypeArray[0].equals("UIEvent"))
			{
				sendUIEvent(mDataItem);
			}
			else if(eTypeArray[0].equals("FocusEvent"))
			{
				sendFocusEvent(mDataItem);
			}
			else if(eTypeArray[0].equals("InputEvent"))
			{
				sendInputEvent(mDataItem);
			}
			else if(eTypeArray[0].equals("CompositionEvent"))
			{
				sendCompositionEvent(mDataItem);
			}
			else if(eTypeArray[0].equals("TouchEvent"))
			{
				sendTouchEvent(mDataItem);
			}
			else if(eTypeArray[0].equals("MutationEvent"))
			{
				sendMutationEvent(mDataItem);
			}
			else if(eTypeArray[0].equals("HTMLEvents"))
			{
				sendHTMLEvent(mDataItem);
			}
			else if(eTypeArray[0].equals("windowEvents"))
			{
				sendWindowEvent(mDataItem);
			}
			else if(eTypeArray[0].equals("MediaEvents"))
			{
				sendMediaEvent(mDataItem);
			}
		}
	}

	/**
	 * Maps mousedown, mouseup and mousemove to touchstart, touchend and touchmove, and rewrites
	 * the item's event in place before forwarding it. Other mouse events are dropped.
	 */
	private void sendMouseEvent(DataItem mDataItem){
		String evt = mS8sEvent.eventDecode(mDataItem.getDataEvent());
		String ret = null;
		if(evt.equals("mousedown"))
		{
			ret = "touchstart";
		}
		else if(evt.equals("mouseup"))
		{
			ret = "touchend";
		}
		else if(evt.equals("mousemove"))
		{
			ret = "touchmove";
		}
		if(ret != null)
		{
			mDataItem.setDataEvent(mS8sEvent.eventEncode(ret));
			sendTouchEvent(mDataItem);
		}
	}
	
	
	/**
	 * Resolves the target view through the id that an earlier type 2 item registered. Without that
	 * registration, or without a matching view, the item is dropped.
	 */
	private void sendTouchEvent(DataItem mDataItem){
		if(mXPathManager == null){
			DDebug.debugDebug("sendTouchEvent mXPathManager = null");
			return;
		}
		String evt = mS8sEvent.eventDecode(mDataItem.getDataEvent());
		String view_id = mPlayXPath.getIdStr(Integer.valueOf(mDataItem.getDataId()));
		View myview = mXPathManager.getView(view_id);
		if(myview == null){
			DDebug.debugDebug("sendTouchEvent myview = null view_id = " + view_id);
			return;
		}
		int action ,x ,y,which;
		XPathManager.XPath xp = mXPathManager.getXPath(view_id);
		try{
			x = Integer.valueOf(mDataItem.getDataExtend0());
		}catch(Exception e){
			x = 0;
		}
		try{
			y = Integer.valueOf(mDataItem.getDataExtend1());
		}catch(Exception e){
			y = 0;
		}
		// Scales the recorded coordinates to the current view and truncates them to int: x = 100
		// with kw = 1.5 gives 150.
		x = (int)(x * xp.kw);
		y = (int)(y * xp.kh);
		// The canvas handler, then the add-page handler, may consume the event. Only if neither
		// returns true is a MotionEvent synthesized.
		if(mUiControl.sendCancasEvent(myview, evt, x, y) == true){
			return ;
		}
		if(mUiControl.sendAddPageEvent(myview, evt, x, y) == true){
			return ;
		}
		long downTime = SystemClock.uptimeMillis();
		long eventTime = SystemClock.uptimeMillis();
		if(evt.equals("touchstart"))
		{
			action = MotionEvent.ACTION_DOWN;
		}
		else if(evt.equals("touchmove"))
		{
			action = MotionEvent.ACTION_MOVE;
		}
		else if(evt.equals("touchend"))
		{
			action = MotionEvent.ACTION_UP;
		}
		else
		{
			action = -1;
		}
		if(action == -1){
			DDebug.debugDebug("no suppot touch type = " + mDataItem.getDataEvent());
			return ;
		}
		if(mDataItem.getDataType() == 1){
			which = Integer.valueOf(mDataItem.getDataWhich());
		}else{
			DDebug.debugDebug("no suppot date type = " + mDataItem.getDataType());
			return ;
		}
		// Down and event times are both the current uptime. The item's which value fills the
		// metaState argument of this MotionEvent.obtain overload.
		MotionEvent event = MotionEvent.obtain(
				downTime, 
				eventTime, 
				action, 
				x, 
				y, 
				which
		);
		mEventControl.sendTouchEvent(myview, event);	
		// The event is recycled right after dispatch, so it must not be kept or used after this
		// call returns.
		event.recycle();
	}
	
	
	private void sendHTMLEvent(DataItem mDataItem){
		return ;
	}

	private void sendKeyEvent(DataItem mDataItem){
		return ;
	}
	private void sendUIEvent(DataItem mDataItem){
		return ;
	}
	private void sendWheelEvent(DataItem mDataItem){
		return ;
	}
	private void sendWindowEvent(DataItem mDataItem){
		return ;
	}
	private void sendFocusEvent(DataItem mDataItem){
		return ;
	}
	private void sendInputEvent(DataItem mDataItem){
		return ;
	}
	private void sendCompositionEvent(DataItem mDataItem){
		return ;
	}
	private void sendMutationEvent(DataItem mDataItem){
		return ;
	}
	private void sendMediaEvent(DataItem mDataItem){
		return ;
	}
	private void sendDragEvent(DataItem mDataItem){
		
		return ;
	}
	
	
	
	class PlayXPath{
		private HashMap<Integer,String> map = new HashMap<Integer,String>();
		public PlayXPath(){
			
		}
		/**
		 * Later registrations for the same view id overwrite earlier ones.
		 */
		public void add(String event,int view_id){
			if(map.containsKey(event) == false){
				map.put(view_id, event);
			}
		}
		public String getIdStr(int id){
			return map.get(id);
		}
		public void init(){
			map.clear();
		}
	}
}
