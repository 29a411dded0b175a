/*
 * Cordova plugin that forwards page-script calls to a bound remote service through its
 * IVeldatixAPIService proxy. "init" binds the service and spins until the connection callback
 * fires or a 5-second timer ends the wait. "call_API" sends three string arguments to publicAPI
 * and returns the response string. The proxy field is shared state: the connection callbacks set
 * and clear it, and call_API rebinds through the stored connection when it is null. Rebinding
 * happens only after init has created that connection. onDestroy unbinds.
 */
package com.veldatix.app.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.veldatix.app.CLActivity;
import com.veldatix.ubus.api.IVeldatixAPIService;
import com.phonegap.api.Plugin;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class CLCore_API extends Plugin{
	/**
	 * Null until the service connects, and reset to null on disconnect or destroy; call_API checks
	 * it before every use.
	 */
	IVeldatixAPIService VeldatixAPI;
	PlatformAPIServiceConnection conn;
	private CordovaInterface context;

	public void setContext(CordovaInterface ctx)
    {
		super.setContext(ctx);
    	this.context = ctx;
    	if(this.context instanceof CLActivity)
    	{
    		Log.e("Gon","right");
    	}
        
    }

    /**
     * Unbinds only while the proxy is non-null. After a disconnect has already cleared it, no
     * unbind happens here.
     */
    public void onDestroy()
    {
    	super.onDestroy();
    	if(VeldatixAPI != null)
    	{
    		((Context) ctx).unbindService(conn);
    		VeldatixAPI = null;
    		Log.d("XXX", "VeldatixAPI=" + VeldatixAPI);
    	}
    }

    public void onPause(boolean multitasking)
    {
    	super.onPause(multitasking);
    }

    public void onResume(boolean multitasking)
    {
    	super.onResume(multitasking);
    }
	
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId)
	{    	
		PluginResult.Status status = PluginResult.Status.OK;
		String result = "";
		PluginResult r;

		if (action.equals("init"))
		{
			r = Init_CLCore_API(args, callbackId);
		}
		else if (action.equals("call_API"))
		{
			r = call_CLCore_API(args, callbackId);
		}
		else
		{
			status = PluginResult.Status.INVALID_ACTION;
			result = "{}";
			r = new PluginResult(status, result);
		} 

		return r;
	}
	
	/**
	 * Bound to the callbackId of the call that created it, so every later connect, including a
	 * rebind from call_API, reports success to that first init callback.
	 */
	public class PlatformAPIServiceConnection implements ServiceConnection
    {
		private String mcallbackId;
		/**
		 * Volatile so that the loop polling it on another thread sees the change made by the
		 * connection callback or by the timer.
		 */
		public volatile boolean onServiceConnected;
          public PlatformAPIServiceConnection(String callbackId)
          {
             
        	  mcallbackId = callbackId;
        	  onServiceConnected = false;
          }

          /**
           * Sets the proxy before raising the flag, so a waiter released by the flag finds
           * VeldatixAPI already set.
           */
          public void onServiceConnected(ComponentName name, IBinder service)
          {
        	 
              VeldatixAPI = IVeldatixAPIService.Stub.asInterface(service);
              Log.d("XXX", "VeldatixAPI=" + VeldatixAPI);
              
              PluginResult res = new PluginResult(PluginResult.Status.OK, "Service bind is success,connection");
    			res.setKeepCallback(false);
    			success(res, mcallbackId);
    			onServiceConnected = true;
          }

          public void onServiceDisconnected(ComponentName name)
          {
        	  VeldatixAPI = null;
              Log.d("XXX", "VeldatixAPI=" + VeldatixAPI);
          }
    }
	
	/**
	 * Success is not reported here but from onServiceConnected. After 5000 ms the timer forces the
	 * flag true, which ends the spin loop even without a connection. If the proxy is still null at
	 * that point, the error "no connection" is sent instead.
	 */
	public PluginResult Init_CLCore_API(JSONArray args, String callbackId)
	{
		
		conn = new PlatformAPIServiceConnection(callbackId);
		
		Intent service = new Intent("com.veldatix.ubus.ubusService");
		((Context) ctx).bindService(service, conn, Context.BIND_AUTO_CREATE);
		
		Timer timer = new Timer();
		timer.schedule(new TimerTask()
		{
			public void run() {
				conn.onServiceConnected = true;
			}
		}, 5000);//wait 5 sec for service's link
		
		while(!conn.onServiceConnected);//wait loop
		
		if(this.VeldatixAPI == null)
		{
			PluginResult res = new PluginResult(PluginResult.Status.ERROR, "Service bind is error,no connection");
			res.setKeepCallback(false);
			this.error(res, callbackId);
		}
		return null;
	}
	
	/**
	 * args are API version, API name and a parameter string, all passed unchanged to publicAPI.
	 * With no proxy and an existing connection, the method rebinds and spins until connected or
	 * 5000 ms have passed. With no proxy and no prior init, it reports the error at once. The
	 * service's response string is returned as the OK message.
	 */
	public PluginResult call_CLCore_API(JSONArray args, String callbackId)
	{
		try {
			String api_version	= args.getString(0);
			String api_name		= args.getString(1);
			String paras 		= args.getString(2);
			try 
			{
				if(this.VeldatixAPI == null)
				{
					if(conn != null)
					{
						conn.onServiceConnected = false;
						Intent service = new Intent("com.veldatix.ubus.ubusService");
						((Context) ctx).bindService(service, conn, Context.BIND_AUTO_CREATE);
						long deadline = System.currentTimeMillis() + 5000;//wait 5 sec for service's link
						while(!conn.onServiceConnected && System.currentTimeMillis() < deadline);
					}
					if(this.VeldatixAPI == null)
					{
						PluginResult res = new PluginResult(PluginResult.Status.ERROR, "Service bind is error,no connection");
						res.setKeepCallback(false);
						this.error(res, callbackId);
						return null;
					}
				}
				String response = this.VeldatixAPI.publicAPI(api_version, api_name, paras);
				
				PluginResult res = new PluginResult(PluginResult.Status.OK, response);
				res.setKeepCallback(false);
				this.success(res, callbackId);
			} catch (RemoteException e) {
				

				PluginResult res = new PluginResult(PluginResult.Status.ERROR, "RemoteException");
				res.setKeepCallback(false);
				this.error(res, callbackId);
				e.printStackTrace();
			}
		} catch (JSONException e) {
			PluginResult res = new PluginResult(PluginResult.Status.ERROR, "JSONException");
			res.setKeepCallback(false);
			this.error(res, callbackId);
			e.printStackTrace();
			
		}

		return null;
	}
}
