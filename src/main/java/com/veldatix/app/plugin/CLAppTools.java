/*
 * Cordova plugin that lets page script show toasts, close the host activity, launch other apps (by
 * label, package name, MIME type and path, or as a Flash file) and register callback names on the
 * host activity. It also turns navigation to five custom URL schemes into intents. execute maps
 * each action string to one handler. Most launch handlers answer page script through success or
 * error on the given callbackId and return null. Those that launch something report "ok" before
 * calling startActivity, so the script hears success before the launch is tried.
 */
package com.veldatix.app.plugin;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.veldatix.app.CLActivity;
import com.phonegap.api.Plugin;

import java.net.URISyntaxException;
import java.util.List;

import org.apache.cordova.DroidGap;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class CLAppTools extends Plugin{

	/**
	 * Custom launcher category; open_clapp_by_appname searches only activities that declare it
	 * with ACTION_MAIN, not the standard launcher category.
	 */
	public final static String CLCORE_CATEGORY_LAUNCHER = "CLCore.intent.category.LAUNCHER";

	
	public void setContext(CordovaInterface ctx)
    {
		super.setContext(ctx);
    }

    public void onDestroy()
    {
    	super.onDestroy();
    }

    public void onPause(boolean multitasking)
    {
    	super.onPause(multitasking);
    }

    public void onResume(boolean multitasking)
    {
    	super.onResume(multitasking);
    }
	
	
	/**
	 * For a URL that is not an "intent:" URI, Intent.parseUri yields an ACTION_VIEW intent with
	 * the URL as its data. Clearing the component and selector makes the system choose the target
	 * from action, data and categories alone. Masking out the read and write grant flags keeps the
	 * launched activity from receiving URI permissions through this intent.
	 */
	private Intent parseSchemeIntent(String url) throws URISyntaxException {
		Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
		intent.setComponent(null);
		intent.setSelector(null);
		intent.setFlags(intent.getFlags()
				& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		return intent;
	}
	
	@Override
	public boolean onOverrideUrlLoading(String url) {
		// Stays true for the five handled schemes, so the WebView does not load them even when
		// parsing fails; any other URL falls through to the default handling.
		boolean result = true;
		if(url.startsWith("abc://"))
		{
			// A malformed URI is only logged, and nothing is started.
			try {
				Intent intent = parseSchemeIntent(url);
		        ctx.startActivity(intent);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			
	        
		}
		else if(url.startsWith("nwf://"))
		{
			try {
				Intent intent = parseSchemeIntent(url);
		        ctx.startActivity(intent);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			
	        
		}
		else if(url.startsWith("ani://"))
		{
			try {
				Intent intent = parseSchemeIntent(url);
		        ctx.startActivity(intent);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			
	        
		}
		else if(url.startsWith("ivideo://"))
		{
			try {
				Intent intent = parseSchemeIntent(url);
		        ctx.startActivity(intent);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			
	        
		}
		else if(url.startsWith("kw://"))
		{
			try {
				Intent intent = parseSchemeIntent(url);
		        ctx.startActivity(intent);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			
	        
		}
		else
		result = super.onOverrideUrlLoading(url);
		return result;
	}
	
	/**
	 * Handlers that return null have already answered, or never answer, through the callback; only
	 * an unknown action produces a direct result, INVALID_ACTION with "{}".
	 */
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId)
	{    	
		PluginResult.Status status = PluginResult.Status.OK;
		String result = "";
		PluginResult r;
		if (action.equals("toast"))
		{
			r = toast(args, callbackId);
		}
		else if (action.equals("exit"))
		{
			r = exit(args, callbackId);
		}
		else if (action.equals("open_clapp_by_appname"))
		{
			r = open_clapp_by_appname(args, callbackId);
		}
		else if(action.equals("open_app_by_appname")) {
			r = open_app_by_appname(args, callbackId);
		}
		else if(action.equals("open_app_by_packagename")) {
			r = open_app_by_packagename(args, callbackId);			
		}
		else if(action.equals("open_app_by_mimetype_filepath")) {
			r = open_app_by_mimetype_filepath(args, callbackId);			
		}
		else if(action.equals("open_flash")) {
			r = open_flash(args, callbackId);			
		}
		else if (action.equals("set_userinfochangcallback"))
		{
			r = set_userinfochangcallback(args);
		}
        else if (action.equals("set_cpkInstalledcallback"))
        {
            r = set_cpkInstalledcallback(args);
        }
        else if (action.equals("set_iComUninstallcallback"))
        {
            r = set_iComUninstallcallback(args);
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
	 * args[0] is the text and args[1] is 1 to center it; any other number keeps the default
	 * position. The toast is built inside a Runnable on the UI thread because toasts need a Looper
	 * thread. Duration 0 is Toast.LENGTH_SHORT. No result is ever sent to the callback, and a JSON
	 * error is only logged.
	 */
	public PluginResult toast(JSONArray args, String callbackId)
	{
		try {
			final String text = args.getString(0);
			final int cen = args.getInt(1);
			final CordovaInterface ctx = this.ctx;
			Runnable runnable = new Runnable (){  
		        public void run(){
		        	Log.e("Gon", "text:"+text + " cen:"+cen);
		        	Toast toast = Toast.makeText(ctx.getContext(), text, 0);
		        	if(cen == 1)
		        		toast.setGravity(Gravity.CENTER, 0, 0);
		        	toast.show();  
		        } 
		     };
		     this.ctx.runOnUiThread(runnable); 
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
		
	}

	/**
	 * Works only when the host context is a DroidGap, since the cast is unchecked; no callback
	 * result is sent.
	 */
	public PluginResult exit(JSONArray args, String callbackId)
	{
		DroidGap g = (DroidGap)ctx;
		g.endActivity();
		
		return null;
	}

	/**
	 * args[0] must equal an application label exactly, and args[1] is passed to the target as the
	 * "para" extra. The first matching activity is started with a VIEW intent aimed at its exact
	 * class. If the loop ends without a match, script receives "Not found"; a missing argument
	 * yields "JSONException".
	 */
	public PluginResult open_clapp_by_appname(JSONArray args, String callbackId)
	{
		try {
			String appname = args.getString(0);
			String para = args.getString(1);
			
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);  
			mainIntent.addCategory(CLCORE_CATEGORY_LAUNCHER);
			List<ResolveInfo> allApps = ctx.getContext().getPackageManager()
					.queryIntentActivities(mainIntent, 0);
			
			for(ResolveInfo ri : allApps) {
				String name	= (String) ri.activityInfo.applicationInfo
				.loadLabel(ctx.getContext().getPackageManager());
				if(!name.equals(appname)) continue;

				Intent intent = new Intent("android.intent.action.VIEW");
				String packageName = ri.activityInfo.packageName;
				String className = ri.activityInfo.name;
			    
				intent.setClassName(packageName, className);
				
				
				intent.putExtra("para", para);
				PluginResult res = new PluginResult(PluginResult.Status.OK,
						"ok");
				res.setKeepCallback(false);
				this.success(res, callbackId);
				ctx.startActivity(intent);
	
				return null;
			}
			
			PluginResult res = new PluginResult(PluginResult.Status.ERROR, "Not found");
			res.setKeepCallback(false);
			this.error(res, callbackId);
			
			
		}
		catch (JSONException e) {	

			PluginResult res = new PluginResult(PluginResult.Status.ERROR, "JSONException");
			res.setKeepCallback(false);
			this.error(res, callbackId);
			
			e.printStackTrace();
		}
		
		
		
		return null;
	}
	
	/**
	 * Scans every installed package by label rather than only launcher entries. A package whose
	 * label matches but has no launch intent, or whose launch intent does not resolve, is skipped,
	 * and the scan goes on to later packages with the same label. The flags set on the launch
	 * intent serve only the resolve step; the VIEW intent actually started carries just the
	 * resolved class and the "para" extra.
	 */
	public PluginResult open_app_by_appname(JSONArray args, String callbackId)
	{
		try {
			String appname = args.getString(0);
			String para = args.getString(1);
			
			List<PackageInfo> allApps = ctx.getContext().getPackageManager()
					.getInstalledPackages(0);
			
			for(PackageInfo pi : allApps) {
				String name	= (String) pi.applicationInfo
				.loadLabel(ctx.getContext().getPackageManager());
				if(!name.equals(appname)) continue;

				final Context cx = ctx.getApplicationContext();
				final PackageManager pm = cx.getPackageManager();
		 
				// Launch the default app for this package
				final String packageName = pi.packageName;
				Intent intent = pm.getLaunchIntentForPackage(packageName);
				if(intent == null) continue;
		 
				intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_NEW_TASK);
				
				final ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if(ri == null) continue;
				
				String p = ri.activityInfo.packageName;
				String className = ri.activityInfo.name;
				
				
		
				Intent intent1 = new Intent("android.intent.action.VIEW");
				String packageName1 = p;
				String className1 = className;
			    
				intent1.setClassName(packageName1, className1);
				
				
				intent1.putExtra("para", para);
				PluginResult res = new PluginResult(PluginResult.Status.OK,
						"ok");
				res.setKeepCallback(false);
				this.success(res, callbackId);
				ctx.startActivity(intent1);
				
				return null;
			}
			
			PluginResult res = new PluginResult(PluginResult.Status.ERROR, "Not found");
			res.setKeepCallback(false);
			this.error(res, callbackId);
			
			
		}
		catch (JSONException e) {	

			PluginResult res = new PluginResult(PluginResult.Status.ERROR, "JSONException");
			res.setKeepCallback(false);
			this.error(res, callbackId);
			
			e.printStackTrace();
		}
		
		
		
		return null;
	}
	
	/**
	 * Same launch path as open_app_by_appname, but looked up directly by package name. A package
	 * with no launch intent leaves ri and intent1 null, giving "Not found".
	 */
	public PluginResult open_app_by_packagename(JSONArray args, String callbackId)
	{
		try {
			String packagename = args.getString(0);
			String para = args.getString(1);
			Log.e("Gon", "packagename:"+packagename + " para:"+para);
			 final Context cx = ctx.getApplicationContext();
			 final PackageManager pm = cx.getPackageManager();
			 // Launch the default app for this package
			 Intent intent = pm.getLaunchIntentForPackage(packagename);
	 
			 Intent intent1= null;
			 // Guards resolveActivity against the null launch intent returned for packages without
			 // a launcher entry.
			 final ResolveInfo ri = intent == null ? null : pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			 if(ri !=null) {
				 String packageName = ri.activityInfo.packageName;
				 String className = ri.activityInfo.name;
			     
			     intent1 = new Intent("android.intent.action.VIEW");
			     intent1.setClassName(packageName, className);
			 }
			
	
			
			if(intent1 ==null) {
				PluginResult res = new PluginResult(PluginResult.Status.ERROR, "Not found");
				res.setKeepCallback(false);
				this.error(res, callbackId);
			}
			else {
				intent1.putExtra("para", para);
				PluginResult res = new PluginResult(PluginResult.Status.OK, "ok");
				res.setKeepCallback(false);
				this.success(res, callbackId);
				ctx.startActivity(intent1);
			}
			
			
		}
		catch (JSONException e) {	

			PluginResult res = new PluginResult(PluginResult.Status.ERROR, "JSONException");
			res.setKeepCallback(false);
			this.error(res, callbackId);
			
			e.printStackTrace();
		}
		
		
		
		return null;
	}

	/**
	 * args are MIME type, data URI string and a level string. The custom sync action, carrying
	 * level as an extra, is tried first. If nothing resolves it, a plain ACTION_VIEW without the
	 * level extra is tried. When neither resolves, script receives "Not found".
	 */
	public PluginResult open_app_by_mimetype_filepath(JSONArray args, String callbackId)
	{
		try {
			String mimetype = args.getString(0);
			String path = args.getString(1);
			String level = args.getString(2);
			
			
			
			Intent it = new Intent();
			it.setAction("com.veldatix.Intent.ACTION_VIEW_SYNC");
			it.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_NEW_TASK);
			it.setDataAndType(Uri.parse(path),mimetype);
			it.putExtra("level", level);
			
			if(ctx.getApplicationContext().getPackageManager().resolveActivity(it, 0) == null) {
				it = new Intent(android.content.Intent.ACTION_VIEW);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.setDataAndType(Uri.parse(path),mimetype);
				if(ctx.getApplicationContext().getPackageManager().resolveActivity(it, 0) == null) {
					PluginResult res = new PluginResult(PluginResult.Status.ERROR, "Not found");
					res.setKeepCallback(false);
					this.error(res, callbackId);
				}
				else {
					PluginResult res = new PluginResult(PluginResult.Status.OK,
							"ok");
					res.setKeepCallback(false);
					this.success(res, callbackId);
					ctx.startActivity(it);
				}
			}
			else {
				PluginResult res = new PluginResult(PluginResult.Status.OK,
						"ok");
				res.setKeepCallback(false);
				this.success(res, callbackId);
				ctx.startActivity(it);
			}
			
		}
		catch (JSONException e) {	

			PluginResult res = new PluginResult(PluginResult.Status.ERROR, "JSONException");
			res.setKeepCallback(false);
			this.error(res, callbackId);
			
			e.printStackTrace();
		}
		
		
		
		return null;
	}
	
	/**
	 * args[0] is passed as the ExplorerOpen extra, and args[1] is parsed as the data URI. The
	 * action and "application/x-swf" type are fixed here. Unlike the other launchers, no NEW_TASK
	 * flag is set.
	 */
	public PluginResult	open_flash(JSONArray args, String callbackId) {

		try {
			boolean ExplorerOpen = args.getBoolean(0);
			String file = args.getString(1);
			
			
			
			Intent it = new Intent();
			it.putExtra("ExplorerOpen", ExplorerOpen);
			it.setAction("android.intent.action.swfExplorerView");
			it.setDataAndType(Uri.parse(file),"application/x-swf");
			
			
			if(ctx.getApplicationContext().getPackageManager().resolveActivity(it, 0) == null) {
				PluginResult res = new PluginResult(PluginResult.Status.ERROR, "Not found");
				res.setKeepCallback(false);
				this.error(res, callbackId);
			}
			else {
				PluginResult res = new PluginResult(PluginResult.Status.OK,
						"ok");
				res.setKeepCallback(false);
				this.success(res, callbackId);
				ctx.startActivity(it);
			}
			
			
		}
		catch (JSONException e) {	

			PluginResult res = new PluginResult(PluginResult.Status.ERROR, "JSONException");
			res.setKeepCallback(false);
			this.error(res, callbackId);
			
			e.printStackTrace();
		}
		
		
		
		return null;
		
	}
	
	/**
	 * Stores a JavaScript callback name on the host activity, which must be a CLActivity for the
	 * cast to hold. No callback result is sent, and a JSON error is only logged.
	 */
	public PluginResult set_userinfochangcallback(JSONArray args)
	{
		try {
			String callback = args.getString(0);
			((CLActivity)ctx).setUserInfoChangedCallBack(callback);
		}
		catch (JSONException e) {	
	
			
			e.printStackTrace();
		}
		
		
		return null;

	}
    /**
     * Same pattern as set_userinfochangcallback, for the host's CPK-installed callback.
     */
    public PluginResult set_cpkInstalledcallback(JSONArray args)
    {
        try {
            String callback = args.getString(0);
            ((CLActivity)ctx).setCpkInstalledCallBack(callback);
        }
        catch (JSONException e) {


            e.printStackTrace();
        }


        return null;

    }
    /**
     * Same pattern as set_userinfochangcallback, for the host's iCom-uninstall callback.
     */
    public PluginResult set_iComUninstallcallback(JSONArray args)
    {
        try {
            String callback = args.getString(0);
            ((CLActivity)ctx).setiComUninstallCallBack(callback);
        }
        catch (JSONException e) {


            e.printStackTrace();
        }


        return null;

    }
	/**
	 * Matches the argument against whole process names. A process named with a suffix such as
	 * "pkg:remote" does not count as "pkg", and an empty process list gives false.
	 */
	public boolean isRunnig(String packagename) {
		boolean result = false;
		ActivityManager mActivityManager=(ActivityManager) ctx.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		
		List<ActivityManager.RunningAppProcessInfo> appList = mActivityManager.getRunningAppProcesses();  

        for ( ActivityManager.RunningAppProcessInfo running : appList ) {
            Log.e("Gon", "running:"+running.processName);
            
            if(packagename.equals(running.processName)) {
            	result = true;
            	break;
            }
           
        }

		return result;
	}
}
