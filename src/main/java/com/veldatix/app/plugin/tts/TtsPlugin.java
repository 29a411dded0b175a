/*
 * Bridges JavaScript calls from a PhoneGap/Cordova page to the static methods of Tts. execute
 * looks up the action name in the function table and passes its index to execfun, which sends the
 * four speech actions to helpers. Each helper calls Tts and wraps the outcome in a PluginResult:
 * OK on success, or ERROR with an empty JSON object if anything throws. The lifecycle overrides
 * only log, and setContext keeps the host cast to DroidGap.
 */
package com.veldatix.app.plugin.tts;

import android.util.Log;

import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;

import org.apache.cordova.DroidGap;
import org.apache.cordova.api.CordovaInterface;
import org.json.JSONArray;

public class TtsPlugin extends Plugin 
{
	private static final String TAG  = "TtsPlugin";
	
	/**
	 * Each constant equals the index of its action name in the function array, and execfun
	 * switches on that index, so the two lists must stay in step when entries are added or
	 * reordered.
	 */
	private final static int TTS_INIT   		   = 0;
	private final static int TTS_UNINIT 		   = 1;
	private final static int TTS_SPEAK  		   = 2;
	private final static int TTS_STOP   		   = 3;
	private final static int APP_START  		   = 4;
	private final static int APP_STOP   		   = 5;
	private final static int APP_SEND   		   = 6;
	private final static int APP_SET    		   = 7;
	private final static int APP_CLASS  		   = 8;
	
	private final static int LOCK      = 9;
	private final static int UNLOCK    = 10;
	
	
    private static final String[] function = {
    	"TtsInit",
    	"TtsUninit",
    	"TtsSpeak",
    	"TtsStop",
    	"startAppStart",
    	"stopAppStart",
    	"sendData",
    	"setCallback", 
    	"setClassInfo",
    	"lockscreen",
    	"unlockscreen"
    	};
    
    private DroidGap content = null;
    private TtsPlugin instance = null;

    @Override
    public void setContext(CordovaInterface ctx)
    {
    	super.setContext(ctx); 
    	// The cast throws ClassCastException when the host is not a DroidGap.
    	content = (DroidGap)ctx;

    	instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, " onDestroy() ");
    };

    @Override
    public void onPause(boolean multitasking)
    {
        super.onPause(multitasking);
        Log.d(TAG, " onPause(boolean multitasking) ");
    }
    
    @Override
    public void onResume(boolean multitasking) 
    {
    	super.onResume(multitasking);
        Log.d(TAG, " onResume(boolean multitasking) ");
    }
	
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId)
	{
		Log.d(TAG, "start action = " + action);
		PluginResult result = null;
		// Linear scan with exact, case-sensitive matching, so "TtsSpeak" yields index 2 and
		// reaches ttsSpeak, while "ttsspeak" falls through to INVALID_ACTION below.
		for(int i = 0; i < function.length; i++)
		{
			if( function[i].equals(action) )
			{
				result = execfun(i, args, callbackId);
				return result;
			}
		}
		result = new PluginResult(PluginResult.Status.INVALID_ACTION, "{}");
		return result;
	}
	
	private PluginResult execfun(int action, JSONArray args, String callbackId)
	{
		PluginResult result = null;
		switch( action )
		{
			case TTS_INIT:
				result = ttsInit(args, callbackId);
				break;
			case TTS_UNINIT:
				result = ttsUninit(args, callbackId);
				break;
			case TTS_SPEAK:
				result = ttsSpeak(args, callbackId);
				break;
			case TTS_STOP:
				result = ttsStop(args, callbackId);
				break;
			// Only indices 0 to 3 have handlers here. Names such as "sendData" (index 6) or
			// "lockscreen" (index 9) pass the lookup in execute but end in this branch with
			// INVALID_ACTION and no message.
			default:
				result = new PluginResult(PluginResult.Status.INVALID_ACTION);
				break;
		}
		return result;
	}
	
	private PluginResult ttsInit(JSONArray args, String callbackId)
	{
		PluginResult result = null;
		
		// Any exception from Tts is printed and reported as ERROR rather than thrown back to the
		// bridge.
		try
		{
			Tts.TtsInit();
			result = new PluginResult(PluginResult.Status.OK);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			result = new PluginResult(PluginResult.Status.ERROR, "{}");
		}
		
		return result;
	}
	
	private PluginResult ttsUninit(JSONArray args, String callbackId)
	{
		PluginResult result = null;
		
		try
		{
			Tts.TtsUninit();
			result = new PluginResult(PluginResult.Status.OK);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			result = new PluginResult(PluginResult.Status.ERROR, "{}");
		}
		
		return result;
	}
	private PluginResult ttsSpeak(JSONArray args, String callbackId)
	{
		PluginResult result = null;
		
		try
		{
			// The text to speak is the first argument; a missing entry makes getString throw
			// JSONException, which the catch turns into ERROR.
			String data = args.getString(0);
			Tts.TtsSpeak(data);
			result = new PluginResult(PluginResult.Status.OK);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			result = new PluginResult(PluginResult.Status.ERROR, "{}");
		}
		
		return result;
	}
	
	private PluginResult ttsStop(JSONArray args, String callbackId)
	{
		PluginResult result = null;
		
		try
		{
			Tts.TtsStop();
			result = new PluginResult(PluginResult.Status.OK);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			result = new PluginResult(PluginResult.Status.ERROR, "{}");
		}
		
		return result;
	}
}
