/*
 * Wraps a RecordToMp3 recorder that writes askrecord.mp3 in the app cache directory. Start, stop,
 * pause and resume forward to the recorder and return 0 when it exists, or -1 otherwise. recording
 * and getfilename fall back to false and an empty string.
 */
package com.veldatix.editor.tool;

import android.content.Context;
import android.util.Log;

import com.veldatix.lame.RecordToMp3;

import org.apache.http.NameValuePair;

public class RecordUtil {
	private RecordToMp3 mRecorder;
	public RecordUtil(Context context)
	{
		// The file name is appended directly, so the directory string must end with a separator
		// for the file to sit inside it.
		String fn = UtilTool.getCacheDir(context) + "askrecord.mp3";
		DDebug.debugLog("fn = " + fn);
		mRecorder = new RecordToMp3(fn, 16000);
	}
	
	public int startRecord( )
	{
		int ret = -1;  
		if(mRecorder != null)
		{
			Log.e("TTTTT", "startRecord.............");
			Log.e("TTTTT", "startRecord.............");
			Log.e("TTTTT", "startRecord.............");
			mRecorder.start();
			ret = 0;
		}
		return ret;
	}

	public int stopRecord( )
	{
		Log.e("TTTTT", "stopRecord.............");
		Log.e("TTTTT", "stopRecord.............");
		Log.e("TTTTT", "stopRecord.............");
		int ret = -1;  
		if(mRecorder != null)
		{
			mRecorder.stop();
			ret = 0;
		}
		return ret;
	}

	public int pauseRecord( )
	{
		Log.e("TTTTT", "pauseRecord.............");
		Log.e("TTTTT", "pauseRecord.............");
		Log.e("TTTTT", "pauseRecord.............");
		int ret = -1;  
		if(mRecorder != null)
		{
			mRecorder.pause();
			ret = 0;
		}
		return ret;
	}

	public int resumeRecord( )
	{
		Log.e("TTTTT", "resumeRecord.............");
		Log.e("TTTTT", "resumeRecord.............");
		Log.e("TTTTT", "resumeRecord.............");
		int ret = -1;  
		if(mRecorder != null)
		{
			mRecorder.resume();
			ret = 0;
		}
		return ret;
	}

	public boolean recording()
	{
		boolean ret = false;
		if(mRecorder != null)
		{
			ret = mRecorder.isRecording();
		}
		return ret;
	}

	public String getfilename()
	{
		String ret = "";
		if(mRecorder != null)
		{
			ret = mRecorder.getFileName();
		}
		return ret;
	}

	/**
	 * Minimal NameValuePair that returns the key and value given to its constructor.
	 */
	class MyNamePair implements NameValuePair{ 
		private String keyStr = "";
		private String valStr = "";
		public MyNamePair(String kk,String vv){
			this.keyStr = kk;
			this.valStr = vv;
		}
		@Override
		public String getValue() {
			return valStr ;
		}

		@Override
		public String getName() {
			return keyStr;
		}

	}

}
