/*
 * A Cordova activity that shows a web page, the bundled index.html unless another start URL is
 * set, and passes system events into that page's JavaScript. onCreate records network availability
 * and, on the first launch of a day, schedules an update check on mHandler three seconds later. It
 * also registers a broadcast receiver and creates the service connection, which onStart binds and
 * onStop unbinds. VeldatixAPI is non-null only between onServiceConnected and a disconnect or
 * onStop, and both update-check paths test it before sending. User-info, install and uninstall
 * broadcasts call JavaScript functions whose names the page stores in static fields through the
 * setters, while connectivity broadcasts keep the network flag that checkUpgrade reads.
 */
package com.veldatix.app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.veldatix.app.api.CLInterface;
import com.veldatix.ubus.api.IVeldatixAPIService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.cordova.DroidGap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CLActivity extends DroidGap implements CLInterface{

	// 官方提供
	private IVeldatixAPIService VeldatixAPI;

	private static final int MSG_CHECK_UPGRADE = 0;
	// APP启动后强制重定向的URL
	/**
	 * 当唤起此Activity时，强制重定向到该URL，为空时，使用默认URL
	 */
	private String load_url;
	private static final String URL = "file:///android_asset/index.html";

	// 网络相关
	private boolean mIsNetworkUp;

	// 当前按下的按键
	private int mCurrentKeyCode;

	// 后台核心服务连接
	private MyServiceConnection conn;

	/**
	 * The handler is created with the activity and runs the delayed update check on that thread's
	 * looper. If the service has not connected when the message fires, no request is sent and no
	 * day is stored, so the next launch on the same day tries again.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHECK_UPGRADE:
				// 每天第一次启动应用的时候才去检查应用更新
				try {
					String packagename = getPackageName();
					ApplicationInfo appInfo = getPackageManager()
							.getApplicationInfo(packagename,
									PackageManager.GET_META_DATA);
					// A missing cl_api_version key yields 0; any exception here, including a
					// missing package, is caught below and only printed.
					int api_version = appInfo.metaData.getInt("cl_api_version");
					if (VeldatixAPI != null) {
						// For a package com.veldatix.app the body is
						// {"token":"","app_key":"com.veldatix.app","info":{"package_name":"com.veldatix.app"}};
						// the returned string is ignored on this path.
						VeldatixAPI.publicAPI("" + api_version,"apps.info.checkForUpdate",
								"{\"token\":\"\"," + "\"app_key\":\""
										+ packagename + "\"," + "\"info\":"
										+ "{\"package_name\":\"" + packagename
										+ "\"}" + "}");// 最后一个参数是要检测的应用包名，不是当前包的包名
						// 存入当天日期
						SharedPreferences sharedata = getSharedPreferences(
								"UPGRADE", 0);
						SharedPreferences.Editor e = sharedata.edit();
						// Stores the day of month (1 to 31), which onCreate compares against on
						// the next launch.
						e.putInt("day", new Date().getDate());
						e.commit();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/** Called when the activity is first created. */

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These callback names are static and outlive an instance, so they are reset until the
		// newly loaded page registers its callbacks again.
		CLActivity.userinfochange_callback = "";
		CLActivity.cpkInstalled_callback = "";
		CLActivity.icomUninstall_callback = "";

		super.setIntegerProperty("backgroundColor", 0xFFFFFFFF);
		super.init();
		appView.clearCache(true);// 清除缓存

		ConnectivityManager cm = (ConnectivityManager) getSystemService("connectivity");
		NetworkInfo info = cm.getActiveNetworkInfo();

		// 存储网络状态
		if (info != null) {
			mIsNetworkUp = info.isAvailable();
		} else {
			mIsNetworkUp = false;
		}

		if (mIsNetworkUp) {
			// 判断是否在当日联网
			int day = getSharedPreferences("UPGRADE", 0).getInt("day", 0);

			Date date = new Date();
			int nday = date.getDate();
			// The stored default 0 never equals a day of month, so the first connected launch
			// always schedules a check; for example, stored 13 and today 14 schedules one.
			if (nday != day) {

				// Removing a pending message stops a repeated onCreate from queuing two checks,
				// and the 3-second delay gives the binding started in onStart time to connect.
				mHandler.removeMessages(MSG_CHECK_UPGRADE);
				mHandler.sendMessageDelayed(
						mHandler.obtainMessage(MSG_CHECK_UPGRADE), 3*1000);
			}
		}

		// 初始化广播接收器
		InitCLCoreReceiver();

		// Only created here; binding happens in onStart, which runs after onCreate.
		conn = new MyServiceConnection();
	}

	// 可以带参数跳转

	
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// Only a non-null para triggers a reload, with the value URL-encoded as the para query
			// parameter of load_url.
			String para = intent.getStringExtra("para");
			if (para != null) {
				try {
					super.loadUrl(load_url + "?para=" + URLEncoder.encode(para, "utf-8"));
				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();
				}
			}
		}
		super.onNewIntent(intent);
	}
	
	
	
	protected void onStart() {
		super.onStart();
		// 绑定后台核心服务
		Intent service = new Intent("com.veldatix.ubus.ubusService");
		// Binds with an action-only intent; the connection fills VeldatixAPI asynchronously in
		// onServiceConnected.
		bindService(service, conn, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {

		// 解绑后台核心服务
		if (VeldatixAPI != null) {
			// Clearing the field makes the handler and checkUpgrade treat the service as
			// unavailable until the next onStart connects again.
			unbindService(conn);
			VeldatixAPI = null;
		}
		super.onStop();
	}

	public void onDestroy() {
		if (mBroadcastReceiver != null) {
			// Pairs with the registration done in InitCLCoreReceiver during onCreate.
			this.unregisterReceiver(mBroadcastReceiver);
		}
		
		super.onDestroy();
		
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Remembered so onKeyUp can tell whether the release belongs to this press.
		mCurrentKeyCode = keyCode;
		Log.e("Gon", "keycode down:" + keyCode);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean back = true;
		// Down 4 then up 4 passes the release on; down 19 then up 4 returns true, consuming it.
		// Either way the stored code resets to -1.
		if (keyCode == mCurrentKeyCode) {
			mCurrentKeyCode = -1;
			Log.e("Gon", "keycode up:" + keyCode);
			back = super.onKeyUp(keyCode, event);
		} else {
			// 按下与放开的不是同一个键时，吞掉该事件
			mCurrentKeyCode = -1;
			return true;
		}
		return back;
	}

	//设置并跳转到首页
	@Override
	public void load_url(String url) {
		// The stored URL is also the base that later loads and onNewIntent use.
		load_url = url;
		load_url();
	}
	
	//跳转到首页
	@Override
	public void load_url() {
		// A null start URL falls back to the bundled index.html.
		if(load_url == null){
			load_url = URL;
		}
		Intent it = this.getIntent();
		if(it != null){
			String para = it.getStringExtra("para");
			if(para == null){
				super.loadUrl(load_url);
			}else{
				// An empty para loads the plain URL; a para "a b" loads load_url + "?para=a+b".
				if (para.equals("")) {
					super.loadUrl(load_url);
				}else {
					try {
						super.loadUrl(load_url + "?para=" + URLEncoder.encode(para, "utf-8"));
					} catch (UnsupportedEncodingException e) {
						super.loadUrl(load_url);
						e.printStackTrace();
					}
				}
			}
		}else{
			super.loadUrl(load_url);
		}
	}
	
	/**
	 * Checked exceptions go to the caller; every outcome the user should see is shown as a toast.
	 */
	public void checkUpgrade() throws RemoteException,
	PackageManager.NameNotFoundException, JSONException {
		if (isNetworkUp()) {
			Toast.makeText(this,"应用升级检查请求已提交", Toast.LENGTH_LONG).show();
			String packagename = this.getPackageName();
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
					packagename, PackageManager.GET_META_DATA);
			int api_version = appInfo.metaData.getInt("cl_api_version");
			// When not connected, this starts a bind and asks the user to retry; no request is
			// sent on this call.
			if (VeldatixAPI == null) {
				// 绑定后台核心服务
				Intent service = new Intent("com.veldatix.ubus.ubusService");
				bindService(service, conn, Context.BIND_AUTO_CREATE);
				Toast.makeText(this,"服务暂时不可用，请稍后重试", Toast.LENGTH_LONG).show();
			} else {
				// 发送检测更新请求
				String res = VeldatixAPI.publicAPI("" + api_version,"apps.info.checkForUpdate",
						"{\"token\":\"\"," + "\"app_key\":\""
								+ packagename + "\"," + "\"info\":"
								+ "{\"package_name\":\"" + packagename + "\"}"
								+ "}");// 最后一个参数是要检测的应用包名，不是当前包的包名
				Log.e("Gon", "res:" + res);

                                // {status:"1",message:"",recordset:[]}	recordset为空时，代表没有新版
				JSONObject res_json = new JSONObject(res);
				JSONArray recordset = res_json.getJSONArray("recordset");
				int status = res_json.getInt("status");
				if ( status == 1 ) {
					if (recordset.length() == 0)
						Toast.makeText(this,"应用已经是最新版本", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this,"服务暂时不可用，请稍后重试", Toast.LENGTH_LONG).show();
				}
			}
		} else {
			Toast.makeText(this,"检查更新失败，请检查网络连接", Toast.LENGTH_LONG).show();
		}
	}

	// 注册接收广播
	private void InitCLCoreReceiver() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService("connectivity");
		NetworkInfo info = cm.getActiveNetworkInfo();

		// 保存网络状态
		if (info != null) {
			// Unlike onCreate, a null network info leaves the flag unchanged here.
			mIsNetworkUp = info.isAvailable();
		}
		mIntentFilter = new IntentFilter();

		// 注册广播过滤器
		mIntentFilter.addAction("com.veldatix.clcore.userinfo_changed");
		mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// 开启注册的应用公钥已安装，此方法返回的intent带有result字段和type字段！！！
		mIntentFilter.addAction("com.veldatix.clcore.cpkinstall_done");
		// 官方商店卸载某个应用的时候，此方法返回的intent带有一个 packagename字段！！！
		mIntentFilter.addAction("com.veldatix.clcore.icomuninstall");

		mBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// An empty callback string means the page has not registered one, so that event is
				// dropped.
				if (intent.getAction().equals("com.veldatix.clcore.userinfo_changed")) {

					if (!userinfochange_callback.equals("")) {
						appView.loadUrl("javascript:"
								+ userinfochange_callback);
					}
				} else if (intent.getAction().equals(
						ConnectivityManager.CONNECTIVITY_ACTION)) {
					NetworkInfo info = (NetworkInfo) intent
							.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					// Reads availability from the NetworkInfo carried in the broadcast's
					// EXTRA_NETWORK_INFO.
					onNetworkToggle(info.isAvailable());
				} else if (intent.getAction().equals(
						"com.veldatix.clcore.cpkinstall_done")) {
					if (!cpkInstalled_callback.equals("")) {
						boolean result = intent.getBooleanExtra("result",
								false);
						String type = intent.getStringExtra("type");
						String packagename = intent
								.getStringExtra("packagename");
						String file = intent.getStringExtra("file");

						JSONObject json = new JSONObject();
						try {
							json.put("result", result);
							json.put("type", type);
							json.put("packagename", packagename);
							json.put("file", file);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// The page receives, for example,
						// javascript:cb({"result":true,"type":"...","packagename":"...","file":"..."});
						// fields missing from the intent are left out of the JSON.
						appView.loadUrl("javascript:"
								+ cpkInstalled_callback + "(" + json.toString()
								+ ")");
					}
				} else if (intent.getAction().equals(
						"com.veldatix.clcore.icomuninstall")) {
					if (!icomUninstall_callback.equals("")) {
						String packagename = intent.getStringExtra("packagename");
						// 包名作为JS字符串字面量传入
						appView.loadUrl("javascript:"
								+ CLActivity.icomUninstall_callback + "("
								+ JSONObject.quote(packagename) + ")");
					}
				}
			}

		};
		registerReceiver(mBroadcastReceiver, mIntentFilter);
	}

	/**
	 * Sets VeldatixAPI when the bind completes and clears it if the service process goes away.
	 */
	public class MyServiceConnection implements ServiceConnection {

		public void onServiceConnected(ComponentName className, IBinder service) {
			VeldatixAPI = com.veldatix.ubus.api.IVeldatixAPIService.Stub
					.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName name) {
			VeldatixAPI = null;
		}

	}

	// 注册接收器
	private BroadcastReceiver mBroadcastReceiver;
	private IntentFilter mIntentFilter;

	// 设置用户信息改变回调函数
	public static String userinfochange_callback;
	public void setUserInfoChangedCallBack(String callback){
		userinfochange_callback = callback;
	}
	// 设置官方商店安装指定包后回调函数
	public static String cpkInstalled_callback;
	public void setCpkInstalledCallBack(String callback){
		cpkInstalled_callback = callback;
	}
	// 设置官方商店卸载指定包后回调函数
	public static String icomUninstall_callback;
	public void setiComUninstallCallBack(String callback){
		icomUninstall_callback = callback;
	}
	
	// 更新网络状态
	public void onNetworkToggle(boolean up) {
		// The flag is only ever set to up, so this has the same effect as assigning it directly.
		if (up != this.mIsNetworkUp) {
			if (up == true) {
				this.mIsNetworkUp = true;
			} else {
				this.mIsNetworkUp = false;
			}
		}
	}

	// 判断网络是否连上
	boolean isNetworkUp() {
		// Reflects the last state seen in onCreate, the receiver setup or a connectivity
		// broadcast, not a live query.
		return this.mIsNetworkUp;
	}

}
