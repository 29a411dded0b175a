package com.veldatix.editor.tool;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.veldatix.editor.UiControl;

import java.io.File;

public class PlayerUtil {
	private MediaPlayer player;
	private Context mContext ;
	private String mp3_url;
	private Activity mainActivity;
	private Handler mHandler;
	private int status;//-1 error, 0 unknown, 1 playing, 2 stopped, 4 paused
	long get_progress_time;
	int  curr_progress;
	private boolean bReady;
	private String js_callback;
	/**
	 * A string literal is interned, so every PlayerUtil instance synchronizes on the same monitor.
	 */
	private String lock;
	/**
	 * True only while a pause made by pause_in is in effect; resume_in restarts playback only in
	 * that case.
	 */
	private boolean in_pause;
	
	public PlayerUtil(Context context , Handler stHandler){
		in_pause = false;
		lock = "onlineanswer_player";
		js_callback = null;
		curr_progress = 0;
		bReady = false;
		get_progress_time = 0;
		mp3_url = null;
		status = 0;
		
		player = new MediaPlayer();
		mContext = context;
		// The context is cast to Activity, so passing any other Context throws ClassCastException.
		mainActivity = (Activity)context;
		mHandler = stHandler;
	}
	
	public PlayerUtil(Context context , final UiControl stHandler){
		in_pause = false;
		lock = "onlineanswer_player";
		js_callback = null;
		curr_progress = 0;
		bReady = false;
		get_progress_time = 0;
		mp3_url = null;
		status = 0;
		
		player = new MediaPlayer();
		mContext = context;
		mainActivity = (Activity)context;
		// The UiControl argument is not stored.
		mHandler = null;
	}
	
	
	public int setPath ( final String addr  ,final String callback )
	{
		setPath_inner(addr, callback);
		return 0 ;

	}

	public int setPath_inner ( final String addr  ,final String callback )
	{


		// Playing or paused playback is reported as stopped before the source is replaced.
		if(status == 1||status == 4 ){
			status = 2;
			execCallBack(2);
			synchronized (lock) {
				try{
					if(player.isPlaying()){
						player.stop();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			}
		bReady = false;
		status = 0;
		mp3_url = null;
		
		js_callback = callback ;
		bReady = false;
		if(addr.startsWith("file://")){  
			String path = addr.replace("file://", "");
			File f =new File(path);
			if(f.exists()){
				mp3_url = path;
				playi();
			}

		}
		else if(addr.startsWith("http://")){
			mp3_url = addr;
			playi();
		}
		return 0 ;
	}

	public void play()
	{
		play_inner();
		return ;
		
	}
	
	public void play_inner( )
	{
		DDebug.debugLog("88888 001 play "+mp3_url);
		if(mp3_url==null){
			return ;
		}
		// A status of -1 blocks playback until setPath resets status to 0.
		if(player!=null && status>=0){
			try{
				
				// After a stop or completion, the player is prepared again from scratch. Setting
				// status to 0 first keeps the check below from starting a player that is not
				// prepared yet.
				if(status == 2){
					status = 0;
					playi();
				}
				
				DDebug.debugLog("88888 002 play");
				// Status 1 here means onPrepared already ran, so start now; otherwise onPrepared
				// will start once it sees the status set below.
				if(status == 1){
					player.start();
					DDebug.debugLog("88888 003 play");
				}
				status = 1;
			}catch(Exception e){ 
				e.printStackTrace();
				status = -1;

			}
		}
		DDebug.debugLog("88888 004 play");
		return ;

	}
	/**
	 * Resets and re-prepares the player on a new thread. The reset, listener setup, setDataSource
	 * and prepareAsync all run while holding lock.
	 */
	private void playi()
	{
		Thread t = new Thread( null ,new Runnable(){
		public void run(){
		DDebug.debugLog("playi "+mp3_url);
		curr_progress = 0;
		bReady = false;
		if(mp3_url==null){
			status = -1; 
			return;
		}
		DDebug.debugLog("playi 001");
		synchronized (lock) {
			DDebug.debugLog("playi 002");
			// The player is recreated only if it was set to null; otherwise it is stopped and
			// reset so setDataSource is allowed.
			if(player == null){
				player = new MediaPlayer();
			}else{
				if(player.isPlaying()){
					player.stop();
				}
				player.reset();
			}
			DDebug.debugLog("playi 003");
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

				@Override
				public void onCompletion(MediaPlayer arg0) {
					// Status 2 means a stop was already reported, so a second callback is skipped.
					if(status == 2){
						return;
					}
					status = 2;//finish
					bReady = false;
					execCallBack(2);
					DDebug.debugLog("xxxxxxxxxxx cccccccccccccccc ");
					DDebug.debugLog("play complete");
					DDebug.debugLog("xxxxxxxxxxx cccccccccccccccc ");
				}});
			player.setOnErrorListener( new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if(status != 2){
						execCallBack(-1);
					}
					
					status = -1;
					DDebug.debugLog("xxxxxxxxxxx cccccccccccccccc ");
					DDebug.debugLog("play error");
					DDebug.debugLog("xxxxxxxxxxx cccccccccccccccc ");
					// Returning false makes MediaPlayer also call the completion listener, which
					// then moves status from -1 to 2 and reports 2.
					return false;
				} 
			});
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// If playback was stopped while preparing, the player stays stopped and bReady
					// stays false.
					if(status == 2){
						return;
					}
					
					bReady = true;
					DDebug.debugLog("xxxxxxxxxxx cccccccccccccccc ");
					DDebug.debugLog("play ready");
					DDebug.debugLog("xxxxxxxxxxx cccccccccccccccc ");
					execCallBack(1);
					
					// Starts only when play already set status to 1. Either way, status 1
					// afterwards lets a later play call start the player.
					if(status == 1){
						player.start();
					}
					status = 1;//started
					
				}
			});
			
			player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener(){

				@Override
				public void onSeekComplete(MediaPlayer arg0) {
					DDebug.debugLog("xxxxxxxxxxx cccccccccccccccc ");
					DDebug.debugLog("play set complete");
					DDebug.debugLog("xxxxxxxxxxx cccccccccccccccc ");
				}});
		
		try {
			DDebug.debugLog("playi 004 mp3_url = "+mp3_url);
				String path = mp3_url;
				player.setDataSource(path.replace("file://", "")); 
			
			
			DDebug.debugLog("playi 005 path="+path.replace("file://", ""));
			DDebug.debugLog("playi 006");
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Returns at once; onPrepared or onError fires later.
			player.prepareAsync();
			DDebug.debugLog("playi 007");

		} catch (Exception e) {
			e.printStackTrace();
			status = -1;
		}
		}
		
		}
			}, "");
			t.start();
	}
	public void stop( )
	{
		stop_inner();
		return ;
	}
	
	public void stop_inner( )
	{
		DDebug.debugLog("88888 000 stop");
		// Returning when status is 2 means repeated stops report the stop only once.
		if(player==null || status == 2){
			return ;
		}
		DDebug.debugLog("88888 001 stop");
		synchronized (lock) {
			DDebug.debugLog("88888 002 stop");
			try{
				if(status == 1||status == 4 ){
					execCallBack(2);
					// Cleared after the stop is reported.
					js_callback = null;
				}
				status = 2;
				if(player.isPlaying()){
					player.stop();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		DDebug.debugLog("88888 003 stop");
		return ;
	}

	public void pause( )
	{
		pause_inner();
		return  ;
	}
	
	public void pause_inner( )
	{
		DDebug.debugLog("88888 001 pause");
		// Clearing in_pause makes this an explicit pause that resume_in will not undo.
		in_pause = false;
		if(player==null){
			return ;
		}
		DDebug.debugLog("88888 002 pause");
		synchronized (lock) {
			try{
				if(player.isPlaying()){
					player.pause();
					status = 4;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			DDebug.debugLog("88888 003 pause");
		}
		DDebug.debugLog("88888 004 pause");
		return ;
	}


	public  void resume( )
	{
		resume_inner();
		return ;
	}
	
	public  void resume_inner( )
	{
		in_pause = false;
		if(player==null){
			return ;
		}
		try{
			// Only a paused player (status 4) is restarted; in any other state the call changes
			// nothing.
			if( status == 4 )
			{
				player.start();
				status = 1;
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		DDebug.debugLog("88888 005 resume");
		return ;
	}


	public void pause_in( )
	{
		if(player==null){
			return ;
		}
		synchronized (lock) {
			try{
				if(player.isPlaying()){
					// Set only when something was actually playing, so resume_in does not start a
					// player that was idle.
					in_pause = true;
					player.pause();
					status = 4;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return ;
	}


	public void resume_in()
	{
		if(player==null){
			return ;
		}


		try{
			if( status == 4 && in_pause )
			{
				synchronized (lock) {
					player.start();
				}
				status = 1;
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		in_pause = false; 
		return ;
	}

	public void resetProgress(){
		curr_progress = 0;
	}


	public int getProgress( )
	{	
		long curr_time = System.currentTimeMillis();
		// Refreshes at most every 200 ms and returns the cached position in between. Example:
		// calls at 0, 150 and 250 ms query the player at 0 and 250 only.
		if(curr_time - get_progress_time>200){
			get_progress_time = curr_time;
			
			if(player==null ){
				return 0;
			}
			
			// Returns 0 when not playing, not started or not prepared, without updating the cached
			// position.
			if( !player.isPlaying() ||   status < 1 || !bReady ){
				return 0;
			}
			
			synchronized (lock) {
				curr_progress = player.getCurrentPosition() ; 
			}
		}

		
		return curr_progress;

	}
	
	public void setProgress(int position)
	{	
		final int pos = position;
		// Runs on the UI thread. It pauses, seeks, restarts, and then sleeps one second while
		// holding lock, so other calls that need lock wait during that second.
		mainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(player==null ){
					return ;
				}
				
				
				synchronized (lock) {
					try{
						player.pause();
						player.seekTo(pos);
						player.start();
						Thread.sleep(1000);
						
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		});
	}
	public int getDuration( )
	{	
		if(player==null ){
			return 0;
		}
		
		synchronized (lock) {
			// Reports 0 unless the player is currently playing.
			if(player.isPlaying()){
				return player.getDuration(); 
			}
			else{
				return 0;
			}
			
		}
	}

	public int getStatus( )
	{		
		return status;
	}
	
	public boolean ready(){
		return bReady;
	}
	/**
	 * Receives the state codes 2 (stopped or finished), 1 (prepared) and -1 (error) from the paths
	 * above.
	 */
	private void execCallBack(final  int state  ){
	}
}
