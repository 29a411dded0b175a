/*
 * Runs the teacher app's Cordova web page and connects it to native features. onCreate builds the
 * web view through init, installs URL handling and one TeacherUtil bridge for whichever engine is
 * active (Crosswalk or the system WebView), then loads the start page. The page registers
 * JavaScript function names through the MainControl setters; native results go back by loading
 * "javascript:name(args)" URLs into the same view. Work that may start off the main thread goes
 * through mHandler, which also drives the APK upgrade flow: prompt, download with progress, md5
 * check and install. A broadcast receiver forwards JWT events and connectivity changes to the
 * page.
 */
package com.veldatix.ebagteacher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.veldatix.commonlibrary.base.utils.FileProviderUtil;
import com.veldatix.commonlibrary.base.utils.LogUtils;
import com.veldatix.commonlibrary.base.utils.ToastUtil;
import com.veldatix.ebag.count.CountService;
import com.veldatix.editor.activity.EditImageActivity;
import com.veldatix.editor.tool.MD5;
import com.veldatix.editor.tool.UtilTool;
import com.veldatix.librarycorrectwork.utils.BitmapUtil;
import com.veldatix.libs.http.FileDownloadCallback;
import com.veldatix.libs.http.FileDownloader;
import com.veldatix.youxueban.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.crosswalk.engine.XWalkCordovaResourceClient;
import org.crosswalk.engine.XWalkCordovaView;
import org.crosswalk.engine.XWalkWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkView;

public class MainActivity extends CordovaActivity implements MainControl{

	/**
	 * Set to this in onCreate; used where a Context is needed inside the handler and for
	 * UtilTool.getCacheDir.
	 */
	private Context mContext;
	private ToastUtil toastUtil;
	/**
	 * One Toast reused by MSG_TOAST, so a new message replaces the text on screen instead of
	 * queueing behind the previous toast.
	 */
	private Toast mToast;
    //用于下载的进度条
    private ProgressDialog mDialog_Download;
	/**
	 * Read only by the Crosswalk progress callback: while true, reaching 100% progress turns
	 * network images back on and clears the flag.
	 */
	boolean blockLoadingNetworkImage = false;
    private int webviewScacle=1;
	
    private TeacherUtil mTeacherUtil;
    private ThirdLogin mThirdLogin;

    /**
     * Paths of the temporary original and edited images. onCreate fills them, and they are read
     * and replaced through the MainControl getters and setter.
     */
    public String tmpOrigImgFile;
    public String tmpEditImgFile;
    public String domain;
    
    /**
     * When non-empty, each back press calls this page function instead of the exit prompt.
     */
    private String backKey_js_callback = null;     //返回键value
    private String jwtRefresh_js_callback=null;   //Jwt刷新callback
    private String jwtLogout_js_callback =null;   //Jwt失效callback
    /**
     * Page function names for the digital-pen results with request codes 80, 81 and 82. The
     * setters below fill them, and onActivityResult splices them into javascript: URLs.
     */
    private String onQtiSelectSourceSuccess;
    private String onQtiSelectSourceError;
    public String onQtiHandPaintSuccess;
    public String onQtiHandPaintError;
    public String onQtiImgViewChange;

    
    /**
     * Actions JWTBroadCastReceiver reacts to, besides the connectivity change.
     */
    public static final String Refresh_Action ="com.veldatix.jwt.refresh";
    public static final String Logout_Action = "action.jwt_login_expired";
    private JWTBroadCastReceiver mJwtBroadCastReceiver;
    
    
	/**
	 * Time of the press that showed the exit toast; a second press within 1000 ms of it exits.
	 */
	private long lastTime=0;//上次按返回键的时间
	/**
	 * Time and count of back presses that each follow the previous one within 500 ms; used by
	 * onBackPressed to fall through to the system back.
	 */
	private long backTime=0;
	private long backSize=0;

    /**
     * Request code for the QR scanner started by scanQRCode; its result is answered in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_SCAN_QR_CODE = 110;

    private static final int MSG_JS_CALLBACK=2;
    
    /**
     * Message codes for mHandler. MSG_APKUPGRADE expects the upgrade type in arg1 and a JSONObject
     * in obj; MSG_DOWNLOAD_PROGRESSCHANGE carries a percentage in arg1.
     */
    public static final int MSG_TOAST=1;
    public static final int MSG_APKUPGRADE = 3;
    public static final int MSG_DOWNLOAD_ERROR= 4;
    public static final int MSG_DOWNLOAD_PAUSE= 5;
    public static final int MSG_DOWNLOAD_PROGRESSCHANGE= 6;
    public static final int MSG_DOWNLOAD_SUCCESS= 7;
    public static final int MSG_SETMSGURLANDALIAS = 8;
    
    public com.veldatix.plugin.utils.ApkUpgradeUtil apkUpgradeUtil;

    /**
     * URL-decoded "param" extra from the launching intent. It waits until the page is at mMsgUrl,
     * is then passed to the page's jump() and cleared to "".
     */
    private String mParam="";
    private String mScanQRCodeCallback="";
    /**
     * Message page URL set by setMsgUrlandAlias. Together with mParam it decides whether
     * initMainUrl and MSG_SETMSGURLANDALIAS call jump() or navigate.
     */
    private String mMsgUrl="";
    
    /**
     * Request codes answered in onActivityResult; codes 80, 81 and 82 there are literal values.
     */
    public final static int REQ_CODE_S8SEDITOR        = 0x0010;
    public final static int REQ_CODE_ASK_CAMERA       = 0x2810;
    public final static int REQ_CODE_CLIPIMAGE        = 0x2126;
    public static final int CORRECT_PAINT_CODE = 8000;

    
    /**
     * Order matters here: init creates appView, so it must run before appView.getEngine(). The
     * engine-specific hooks and JavaScript interfaces are installed before initMainUrl loads the
     * first page.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("startAc", "startAc4");
        
        mContext = this;
        // The external cache is null when shared storage is unavailable, so the image paths fall
        // back to the internal cache directory.
        if( getExternalCacheDir() != null){
            tmpOrigImgFile = getExternalCacheDir().getAbsolutePath()+"/hpaOrig.png";
            tmpEditImgFile = getExternalCacheDir().getAbsolutePath()+"/hpaEdit.png";
        }else{
            tmpOrigImgFile = getCacheDir().getAbsolutePath()+"/hpaOrig.png";
            tmpEditImgFile = getCacheDir().getAbsolutePath()+"/hpaEdit.png";
        }

        // A full-screen welcome picture is laid over the web view. It stays until removeTopView
        // runs, either 5000 ms after the engine reports ready or when the page asks for it.
        TopViewParam tvp = new TopViewParam();
        tvp.setResId(R.mipmap.ic_welcome);
        tvp.setScaleType(ImageView.ScaleType.FIT_XY);
        init(true, tvp);

       mTeacherUtil = new TeacherUtil(this,this);
       toastUtil = new ToastUtil(this);
       // Receives mHandler, whose MSG_APKUPGRADE and download cases below show the upgrade and
       // download dialogs.
       apkUpgradeUtil = new com.veldatix.plugin.utils.ApkUpgradeUtil(this, mHandler);
       domain = Config.getDomain();
       	      
       CordovaWebViewEngine cordovaWebViewEngine = appView.getEngine();
       // Only these two engine types get URL interception and the JavaScript interfaces; with any
       // other engine the page loads without them.
       if( cordovaWebViewEngine instanceof XWalkWebViewEngine){
            XWalkWebViewEngine xWalkWebViewEngine = (XWalkWebViewEngine) cordovaWebViewEngine;
            final XWalkCordovaView xWalkCordovaView = (XWalkCordovaView)xWalkWebViewEngine.getView();
            // Turns on remote debugging for every Crosswalk view in the process.
            XWalkPreferences.setValue("remote-debugging", true);

            xWalkCordovaView.setResourceClient(new XWalkCordovaResourceClient(xWalkWebViewEngine){
	            @Override
	            public void onProgressChanged(XWalkView view, int newProgress){
		            // Once a page finishes loading, network images are unblocked and the flag is
		            // cleared, so this runs at most once per time the flag is set.
		            if(newProgress >=100 && blockLoadingNetworkImage)  {
		            	    xWalkCordovaView.getSettings().setBlockNetworkImage(false);
		            	    blockLoadingNetworkImage=false;
		            }
		            super.onProgressChanged(view,newProgress);
	            }
	        	@Override
	        	public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
	        		Debug.e(url);
	        		
	        		// Custom schemes are handled first. Plain http URLs are then loaded into this
	        		// same view and reported as handled; https and all other URLs go to Cordova's
	        		// default handling.
	        		if (myShouldOverrideUrlLoading(url)) {
	        			return true;
	        		}
	        		
					if (url.startsWith("http://")) {
						view.loadUrl(url);
						return true;
					}

	        		return super.shouldOverrideUrlLoading(view, url);
	        	}
			    @Override
			    public WebResourceResponse shouldInterceptLoadRequest(
					XWalkView view, String url) {
				    WebResourceResponse response = super.shouldInterceptLoadRequest(view, url);
	        		if(url!=null && url.startsWith("localjs://")){
	        			String f=url.substring(url.indexOf("localjs://")+10, url.length());
	        			try {
						   response = new WebResourceResponse(null,null,getAssets().open(f));
					    } catch (IOException e) {
						   e.printStackTrace();
					    }
	        		}				    
				    return response;
			    }	           
        	});

            // The same TeacherUtil object is exposed under five global names, so scripts using any
            // of these names reach the same Java methods.
            xWalkCordovaView.addJavascriptInterface(mTeacherUtil, "TeacherUtil"); 
            xWalkCordovaView.addJavascriptInterface(mTeacherUtil, "AskUtil");
            xWalkCordovaView.addJavascriptInterface(mTeacherUtil, "device");
            xWalkCordovaView.addJavascriptInterface(mTeacherUtil, "qti_interface");
            xWalkCordovaView.addJavascriptInterface(mTeacherUtil, "web_interface");

            
       }else if( cordovaWebViewEngine instanceof SystemWebViewEngine){
            SystemWebViewEngine systemWebViewEngine = (SystemWebViewEngine)cordovaWebViewEngine;
            SystemWebView systemWebView = (SystemWebView)systemWebViewEngine.getView();
            systemWebView.setWebViewClient(new SystemWebViewClient(systemWebViewEngine){
	        	@Override
	        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        		Debug.e(url);
	        		
	        		if (myShouldOverrideUrlLoading(url)) {
	        			return true;
	        		}
	        		
					if (url.startsWith("http://")) {
						view.loadUrl(url);
						return true;
					}

	        		return super.shouldOverrideUrlLoading(view, url);
	        	}
	        	
			    @Override
			    public WebResourceResponse shouldInterceptRequest(
					WebView view, String url) {
				    WebResourceResponse response = super.shouldInterceptRequest(view, url);
				    
	        		if(url!=null && url.startsWith("localjs://")){
	        			String f=url.substring(url.indexOf("localjs://")+10, url.length());
	        			try {
						   response = new WebResourceResponse(null,null,getAssets().open(f));
					    } catch (IOException e) {
						   e.printStackTrace();
					    }
	        		}
				    return response;
			    }	           	        	
        	});
            
            systemWebView.addJavascriptInterface(mTeacherUtil, "TeacherUtil"); 
            systemWebView.addJavascriptInterface(mTeacherUtil, "AskUtil");
            systemWebView.addJavascriptInterface(mTeacherUtil, "device");
            systemWebView.addJavascriptInterface(mTeacherUtil, "qti_interface");
            systemWebView.addJavascriptInterface(mTeacherUtil, "web_interface");
       }    
       
        // Loads the start or message page, then starts listening for JWT and network broadcasts,
        // push statistics and the counting service.
        initMainUrl(this.getIntent());
        this.registerBroadCast();
        PushAgent.getInstance(this).onAppStart();
        
        this.startService(new Intent(this, CountService.class));
    }

    
    
    
    /**
     * From Lollipop on, content is laid out under transparent status and navigation bars. On
     * KitKat, translucent flags are used instead and a transparent view as tall as the status bar
     * is appended to the content. In both cases the first content child fits system windows, so it
     * is padded clear of the bars.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
	private void initWindows()
    {
    	Window window = getWindow();
    	int color = this.getResources().getColor(android.R.color.transparent);//设置statusbar状态颜色

    	if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    	{
        	window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION); //清除TransLucent标识
        	window.getDecorView().setSystemUiVisibility(
        			View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION	//内容布局包含navigationbar
        			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 		//内容布局包含statusbar
        			);

        	window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); //绘制statusbar高亮区域
        	window.setStatusBarColor(color); //设置statusbar高亮区域颜色
        	window.setNavigationBarColor(color); //设置navigationbar高亮区域颜色
        	
			ViewGroup content=(ViewGroup) this.findViewById(android.R.id.content);
			View rootView = content.getChildAt(0);
            // The content frame may have no child yet, so the padding flag is set only when one
            // exists.
            if(rootView != null){
                rootView.setFitsSystemWindows(true);
            }
    	}
    	else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    	{
    		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
    			| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

    		ViewGroup content=(ViewGroup) this.findViewById(android.R.id.content);
			View rootView = content.getChildAt(0);
            if(rootView != null){
                rootView.setFitsSystemWindows(true);
            }
            //添加与statusbar等高的View
            View statusView = new View(this);
            statusView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this)));
            statusView.setBackgroundColor(color);
            content.addView(statusView);
    	}
    }
    
    //通过资源id获取statusbar高度
    private static int getStatusBarHeight(Context context)
    {
    	// Looks up the platform's status_bar_height dimension by name. If no such resource exists,
    	// the id is 0 and getDimensionPixelSize throws Resources.NotFoundException.
    	int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
    	return context.getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * Dispatch incoming touch events.
     * Crosswalk未就绪时抛出的异常会被吞掉并返回false。
     *
     * @param ev The touch event being dispatched.
     * @return Return true if the event was consumed, false otherwise.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = false;
        try {
            result = super.dispatchTouchEvent(ev);
        } catch (RuntimeException e) {
            // Only a RuntimeException with exactly this message is logged and the event reported
            // as not consumed; any other RuntimeException is rethrown unchanged.
            if(e.getMessage().compareTo("Crosswalk's APIs are not ready yet")==0){
                LogUtils.e("catch了异常 - " + e.getMessage());
            }else {
                throw e;
            }
        }
        return result;
    }




	/**
	 * Returns true when the URL was handled natively, or deliberately dropped, so the web view
	 * must not load it; false hands it back to the caller's own rules.
	 */
	public boolean myShouldOverrideUrlLoading(String url) {
		Debug.e(url);
		// Returns true so http links ending in .apk are neither shown nor downloaded by the web
		// view.
		if (url.startsWith("http://") && url.endsWith(".apk")) {
			//apk链接不在webview中处理
			return true;
		}

		if (url.startsWith("video://local")) {
			String filepath = url.replace("video://local/", "file:///");
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri uri = Uri.parse(filepath);
			intent.setDataAndType(FileProviderUtil.getUriForFile(this, new File(uri.getPath())), "video/*");
			intent.setFlags(58720256);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
			return true;
		}
		if (url.startsWith("video://web")) {
			String filepath = url.replace("video://web/", "http://");
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri uri = Uri.parse(filepath);
			intent.setDataAndType(uri, "video/*");
			intent.setFlags(58720256);
			startActivity(intent);
			return true;
		}

		// These schemes are parsed as intent URIs and started. A parse failure is only logged, but
		// true is still returned so the web view never tries to load the scheme itself.
		if (url.startsWith("abc://")) {
			try {
				Intent intent = parseBrowsableIntent(url);
				startActivity(intent);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			return true;
		}

		if (url.startsWith("nlsp://")) {
			try {
				url = url.replace("nlsp://", "air://");
				Intent intent = parseBrowsableIntent(url);
				startActivity(intent);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			return true;
		}

		if (url.startsWith("ivideo://")) {
			try {
				Intent intent = parseBrowsableIntent(url);
				startActivity(intent);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	/**
	 * Limits an intent parsed from a page URL: it must be BROWSABLE, component and selector are
	 * cleared so Android resolves it by matching only, and all URI-grant flags are removed.
	 */
	private Intent parseBrowsableIntent(String url) throws URISyntaxException {
		Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		// Intent.setSelector exists only from API 15.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			intent.setSelector(null);
		}
		intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
				| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
		return intent;
	}

    
    @Override
    protected void onNewIntent(Intent intent) {
    	Log.e("Gon","Gon-onNewIntent:"+intent);
    	if(intent==null)
    	return;
    	// A launcher relaunch (MAIN action with LAUNCHER category) keeps the current page; any
    	// other intent rebuilds the start URL through initMainUrl.
    	if(!intent.hasCategory("android.intent.category.LAUNCHER") || !intent.getAction().equals("android.intent.action.MAIN"))
    	{
    		initMainUrl(intent);
    	}
        super.onNewIntent(intent);
    }
    

    @Override
    protected void onPause()
    {
    	super.onPause();
    	MobclickAgent.onPause(this);
        // programatically call Quit Javascript method    	
    	super.loadUrl("javascript:onErrorExit()");
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    	Debug.e();
    	MobclickAgent.onResume(this);
    }

    /**
     * Key code of the last key-down, or -1 after a key-up, so onKeyUp can ignore releases that did
     * not start in this activity.
     */
    private int mCurrentKeyCode;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        mCurrentKeyCode = keyCode;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        /** 当前Key与按下时的不相同 */
        if (keyCode != mCurrentKeyCode) {
            mCurrentKeyCode = -1;
            return true;
        }
        mCurrentKeyCode = -1;
        // Back is acted on at release, not press, and always goes through onBackPressed below.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 500ms内连续按三次返回键时直接执行系统返回
     * */
    @Override
    public void onBackPressed() {
        Log.e("onBackPressed","onBackPressed");
        // backTime starts at 0, so the first press takes the else branch and sets backSize to 0.
        // With presses at 0, 200, 400 and 600 ms, backSize goes 0, 1, 2, 3, and only the fourth
        // press reaches super.onBackPressed. Any gap of 500 ms or more starts the count again.
        if (System.currentTimeMillis() - backTime < 500) {
            backTime = System.currentTimeMillis();
            if ((backSize += 1) >= 3) {
                super.onBackPressed();
                return;
            }
        } else {
            backSize = 0;
            backTime = System.currentTimeMillis();
        }

        // While the page has registered a back callback, the press is handed to it and the exit
        // toast logic is skipped.
        if (backKey_js_callback != null&&!backKey_js_callback.equals("")) {
            Log.e("onBackPressed","onBackPressed11");
            super.loadUrl("javascript:" + backKey_js_callback + "()");
            return;
        }

        // The first press shows the toast and records the time; a second press within 1000 ms
        // exits. The else-if test is simply the opposite of the first test.
        if (System.currentTimeMillis() - lastTime < 1000) {
            super.onBackPressed();
        } else if (System.currentTimeMillis() - lastTime >= 1000) {
        	toastUtil.showToast("再按一次退出程序!");
            lastTime = System.currentTimeMillis();
        }
    }

	/**
	 * The share SDK sees every result first. Non-OK results send only the error or empty callbacks
	 * for their codes; OK results are handled per request code below.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		UMShareAPI.get( this ).onActivityResult( requestCode, resultCode, data);
		// A result that a plugin (TeacherHandler) asked for is answered by that plugin alone.
		if (cordovaInterface.onActivityResult(requestCode, resultCode, data)) {
			return;
		}

		if (resultCode != Activity.RESULT_OK) {
    		
			 switch(requestCode){
			 case REQ_CODE_S8SEDITOR:
				 mTeacherUtil.execS8seditorCallback("{}");
				 return;
			 case REQ_CODE_ASK_CAMERA:
				 // A cancelled camera request whose intent sets photo=true sends no error callback
				 // to the page.
				 if(data != null && data.getBooleanExtra("photo", false)){
					 return;
				 }
				 getPicErrorCB();
				 return;
			 case 80:
				 appView.loadUrl("javascript:"+onQtiSelectSourceError+"()");
				 return;
			 case 81:
				 appView.loadUrl("javascript:"+onQtiHandPaintError+"()");
				 return;
			 }
			 
			 // Cancelled results for any other request code are ignored.
			 return;
    	}
		switch (requestCode) {
		case REQ_CODE_S8SEDITOR:
			 // resultCode is already RESULT_OK here, so the "{}" fallback below runs only when the
			 // s8s_data extra is missing.
			 if(resultCode == RESULT_OK){
			     String intentData = data.getStringExtra("s8s_data");
				if(intentData != null){
					mTeacherUtil.execS8seditorCallback(intentData);
					return;
				}
			 }
			 Debug.e("dsfdsfdfd 99");
			 mTeacherUtil.execS8seditorCallback("{}");
			return;
		case REQ_CODE_ASK_CAMERA:
			Debug.i("edit finish 00 data = " + data);
			// The crop target is the cache directory plus the MD5 of a random UUID, the machine
			// mode and the current time, so each capture gets a fresh name. The page is told about
			// that id in setPicToView before the editor is started to write the image there.
			String imagePath = data.getStringExtra("image-path");
			String cropPath = UtilTool.getCacheDir(mContext) + MD5.getMD5String(UUID.randomUUID().toString()
					+ "_" + Config.getMachineMode() + "_" + System.currentTimeMillis());
			setPicToView(cropPath, data.getIntExtra("width", 0), data.getIntExtra("height", 0),
					data.getIntExtra("swidth", 0), data.getIntExtra("sheight", 0));
			Debug.i("edit finish 01");
			Intent editIntent = new Intent(this, EditImageActivity.class);
			editIntent.putExtra("picturePath", imagePath);
			editIntent.putExtra("croppath", cropPath);
			editIntent.putExtra("more", false);
			editIntent.putExtra("show_info", 0);
			editIntent.putExtra("from", 0);
			startActivity(editIntent);
		 	break;
		case 80:  //数字笔：点击素材
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				// The json extra is put into the script as is, so it must already be a JavaScript
				// literal. A null value turns into the text null, giving callback(null).
				String json = bundle.getString("json");
				if (json != null) {
					Log.i("json", json);
				}
				
				appView.loadUrl("javascript:"+onQtiSelectSourceSuccess+"("+json+")");
			} else {
				appView.loadUrl("javascript:"+onQtiSelectSourceError+"()");
			}
			break;
		case 81:
			if (resultCode == RESULT_OK) {
				String result = data.getStringExtra("json");
				Debug.i("result=" + result);
				// Builds {"phimage":[{"src":<base64 of edit_file_name>}],"is_done":n}, with an
				// empty phimage array when no file name is given. A null result throws inside the
				// try and is caught, and then the error callback below runs.
				JSONObject values = new JSONObject();
				try {
					JSONObject json = new JSONObject(result);
						
					JSONArray phimage = new JSONArray();
				    String IntentfName = json.optString("edit_file_name", null);
					if (IntentfName != null) {
						String base64Code = Base64Utils.encodeBase64File(IntentfName);
						Debug.i("base64Code="+base64Code.substring(0, Math.min(40, base64Code.length())));
						
						JSONObject phitem = new JSONObject();
						phitem.put("src", base64Code);
						
						phimage.put(phitem);
					} 
					values.put("phimage", phimage);
					values.put("is_done", json.optInt("is_done", 0));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Partial values still go to the success callback when parsing failed on a
				// non-null result; only a null result calls the error callback.
				if (result != null) {
					String url = "javascript:"+onQtiHandPaintSuccess+"("+values.toString()+")";
					Debug.i("url.length()=" + url.length());
					appView.loadUrl(url);
				} else {
					appView.loadUrl("javascript:"+onQtiHandPaintError+"()");
				}
			}
			break;
		case 82:  //数字笔：图片编辑
			if (resultCode == RESULT_OK) {
				String result = data.getStringExtra("json");
				Debug.i("result=" + result);
				if (result != null) {
					// The json extra is again put into the script as is; a missing extra sends
					// nothing.
					String url = "javascript:"+onQtiImgViewChange+"("+result+")";
					Debug.i("url=" + url);
					appView.loadUrl(url);
				}
			}
			break;
		case REQ_CODE_CLIPIMAGE:
			if (resultCode == RESULT_OK) {
				String filePath = data.getStringExtra("filePath");
				int qtype = data.getIntExtra("qtype", 0);
				if (filePath != null) {
					// The clipped image is decoded, Base64-encoded and sent as
					// {"image":...,"qtype":n}. qtype defaults to 0 when the extra is absent.
					String base64Code = BitmapUtil.bitmapToBase64(BitmapFactory.decodeFile(filePath));
					JSONObject values = new JSONObject();
					try {
						values.put("image", base64Code);
						values.put("qtype", qtype);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String url = "javascript:"+mClipImageCallback+"(" + values.toString() + ")";
					appView.loadUrl(url);
				}
			}	
			break;
		case CORRECT_PAINT_CODE:
			if(resultCode == RESULT_OK && data != null){
				// The callback name comes from the finished activity's own result, not from a
				// stored field.
				String exCallback = data.getStringExtra("callBack");
				if(exCallback != null){
					String script = "javascript:"+exCallback+"()";
					appView.loadUrl(script);
				}
			}
			break;
		case REQUEST_CODE_SCAN_QR_CODE:
			if (resultCode == RESULT_OK) {
				String q_result = data.getStringExtra("result");
				System.out.println(getLocalClassName() + " result --> " + q_result);
				if (mScanQRCodeCallback != null && !mScanQRCodeCallback.equals("")) {
					// The scanned text is wrapped by jsString into a quoted literal. Nothing is
					// sent unless the page registered a callback with setScanQRCode.
					appView.loadUrl("javascript:" + mScanQRCodeCallback + "(" + jsString(q_result) + ")");
				}
			}
			break;
		default:
			break;
		}
	}
	
	/*
     * filePath 为裁剪后图片的路径，去掉缓存目录后作为image_id
     */
    private void setPicToView(final String filePath, final int fileWidth, final int fileHeight,final int screenWidth,final int screenHeight) {
    	Debug.i("setPicToView finish 00 croppath = "+filePath);
        final int filewidth  = fileWidth;
        final int fileheight = fileHeight;
    	// The image id is the crop path with the cache-directory prefix removed; for example
    	// "<cache>/9f3a..." gives "9f3a...". TeacherUtil records the task before the page is told
    	// about it.
    	final String uuid        = filePath.replace(UtilTool.getCacheDir(mContext), "");
    	Debug.i("setPicToView finish 00 uuid = "+uuid);
    	
    	mTeacherUtil.addImageTask(uuid, filewidth, fileheight,false);
    	
		JSONObject value = new JSONObject();
		try {
			value.put("type", "image");
			value.put("image_id", uuid);
			value.put("width",filewidth);
			value.put("height",fileheight);
			} catch (Exception e) {}
		
		// TeacherUtil's stored callback receives {type:"image",image_id,width,height}. Errors
		// while building the JSON are ignored, so the object may be partly filled.
		String jsfun = mTeacherUtil.getJsCallback();
		Debug.i("setPicToView finish jsfun = "+jsfun);
		if(jsfun != null && jsfun!= ""){
			Debug.i("javascript:"+jsfun+"("+value.toString()+")");
			super.loadUrl("javascript:"+jsfun+"("+value.toString()+")");
		}
	}
	

	/**
	 * Sends an empty object to the same TeacherUtil callback when the camera request was
	 * cancelled.
	 */
	private void getPicErrorCB(){
		String jsfun = mTeacherUtil.getJsCallback();
		if(jsfun != null && jsfun!= ""){
			super.loadUrl("javascript:"+jsfun+"({})");
		}
	}
	

	// 生成单引号JS字符串字面量，非字母数字字符按Unicode转义
	private static String jsString(String s) {
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.append('\'').toString();
	}

	/**
	 * Picks the first page. A third_login bundle with a token adds ?info={"token":...} to the host
	 * URL. A param extra, once a message URL is known, either calls jump() on the current page or
	 * loads the message page, and returns without loading the host URL. Otherwise the host URL is
	 * loaded.
	 */
	private void initMainUrl(Intent intent) {
		String mainUrl = Config.getHostUrl();
		if (intent != null ) {
			
			Bundle bundle = intent.getBundleExtra("third_login");
			
			if (bundle != null) {
				mThirdLogin = new ThirdLogin(bundle);
				String token = mThirdLogin.getToken();
				Debug.i("login_from : " + mThirdLogin.getLoginFrom());
				if (token != null && token.length() > 0) {
					JSONObject jObj = new JSONObject();
					try {
						jObj.put("token", token);
						// The JSON is added to the query string as is, without URL encoding.
						mainUrl += "?info=" + jObj.toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else
			{
				String param = intent.getStringExtra("param");
				if(param!=null)
				{
					try {
						// If decoding fails, the raw extra is kept as mParam.
						mParam=URLDecoder.decode(param,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						mParam=param;
					}
					
					// The toast shows the raw, still-encoded extra, not the decoded mParam.
					showToast(param);
					
					Log.e("Gon", "MainActivity----initMainUrl-----mParam:"+mParam+" mMsgUrl:"+mMsgUrl);
					if(mMsgUrl!=null && !mMsgUrl.equals("") && !mParam.equals(""))
					{
						String currentUrl=appView.getEngine().getCordovaWebView().getUrl();
						Log.e("Gon", "MainActivity----initMainUrl-----currentUrl:"+currentUrl+" mParam:"+mParam);
						// If the page is already at the message URL, the parameter is handed over
						// and cleared. Otherwise the message page is loaded and mParam is kept for
						// a later MSG_SETMSGURLANDALIAS.
						if(appView.getEngine().getCordovaWebView().getUrl().equals(mMsgUrl))
						{
							Log.e("Gon", "MainActivity----initMainUrl-----jump("+mParam+")");
							super.loadUrl("javascript:jump( " + jsString(mParam) + ")");
							mParam="";
						}
						else
						{
							Log.e("Gon", "MainActivity----initMainUrl-----loadUrl("+mMsgUrl+")");
							super.loadUrl(mMsgUrl);
						}
						
						return;
					}
				}
			}
		}
		 Debug.i("-->" + mainUrl);
		 super.loadUrl(mainUrl);
	}
	
	private void changeDomain(String eurl) {
	    // The work mode is chosen by the first matching substring, in this order: ".dev.", ".t.",
	    // ".test.". For example, "a.t.b" gives "t". An empty, null or unmatched URL gives
	    // "release".
	    if (eurl == null || eurl.equals("")) {
            Config.sWorkMode = "release";
        } else if (eurl.contains(".dev.")) {
            Config.sWorkMode = "dev";
        } else if (eurl.contains(".t.")) {
            Config.sWorkMode = "t";
        } else if (eurl.contains(".test.")) {
            Config.sWorkMode = "test";
        } else {
            Config.sWorkMode = "release";
		}

		// Copies the mode into UtilTool so both modules use the same value.
		UtilTool.WORK_MODE = Config.sWorkMode;

	}

    
	//以下为MainControl接口实现，界面操作通过mHandler切换到主线程
	@Override
	public void execCallBack(String jsfun, String value){
    	// May be called from any thread. The name and value are sent to mHandler and run on the
    	// main thread as jsfun('value').
    	Message msg = new Message();
    	msg.what = MSG_JS_CALLBACK;
    	ArrayList<String> list = new ArrayList<String>();
    	list.add(jsfun); list.add(value);
    	msg.obj = list;
    	mHandler.sendMessage(msg);
    	return;
    }
	
    /**
     * Created while the activity is constructed, so it runs its messages on the main thread; every
     * dialog and script load that starts from a background callback passes through it.
     */
    private final Handler mHandler = new Handler(){
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TOAST:
                	if( msg.obj instanceof String){
                	  // The first toast is created; later ones reuse it by changing its text and
                	  // showing it again.
                	  if( mToast == null){
                		 mToast = Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT);
                		 mToast.show();
                	  }else{
                		 mToast.setText((String)msg.obj);
                		 mToast.setDuration(Toast.LENGTH_SHORT);
                		 mToast.show();
                	   }
                	}
                    break;
                case MSG_JS_CALLBACK:
                	if( msg.obj instanceof ArrayList<?>){
                		Debug.i("java EXEC_JS_CALLBACK ");
                		ArrayList<String> list = (ArrayList<String>)msg.obj;
                		if(list.size() == 2){
                		  String jsfun = list.get(0);
                		  String value = list.get(1);
                		  // Only single quotes are escaped, for example it's becomes it\'s inside
                		  // '...'. Other characters are inserted unchanged.
                		  value = value.replaceAll("'", "\\\\'");
                		  
                		  // Calls CordovaActivity.loadUrl directly, skipping this class's
                		  // empty-URL check.
                		  MainActivity.super.loadUrl("javascript:"+jsfun+"( '"+value+"')");
                		  Debug.i("javascript:"+jsfun+"( '"+value+"')");
                		}
                	}
                    break;
                case MSG_APKUPGRADE:
                	{
                		int upgradeType = msg.arg1;
                		JSONObject info = (JSONObject)msg.obj;
                		showUpgradeDialog(upgradeType,info);
                	}
                	break;
                case MSG_DOWNLOAD_ERROR:
                    Log.e("Gon", "MSG_DOWNLOAD_ERROR");
                	// The progress dialog is closed before the failure dialog, so the two are not
                	// shown together.
                	if (mDialog_Download != null && mDialog_Download.isShowing())
                        mDialog_Download.dismiss();

        		    Dialog dialog = new AlertDialog.Builder(MainActivity.this)
                			.setTitle("下载更新")
                			.setMessage("下载失败")
                			.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                				@Override
                				public void onClick(DialogInterface dialog, int which) {
                				}
                			}).create();
            		dialog.setCanceledOnTouchOutside(false);
            		dialog.setCancelable(true);
            		dialog.show();
                	break;
                case MSG_DOWNLOAD_PAUSE:
                    Log.e("Gon", "MSG_DOWNLOAD_PAUSE");
                    if (mDialog_Download != null && mDialog_Download.isShowing())
                        mDialog_Download.dismiss();

                    Dialog pauseDialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle("下载更新")
                            .setMessage("下载暂停")
                            .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
                    pauseDialog.setCanceledOnTouchOutside(false);
                    pauseDialog.setCancelable(true);
                    pauseDialog.show();
                    break;
                case MSG_DOWNLOAD_PROGRESSCHANGE:
                    Log.e("Gon", "MSG_DOWNLOAD_PROGRESSCHANGE");
                	if (mDialog_Download != null && mDialog_Download.isShowing())
                    {
                		// arg1 is the percentage computed in showDownloadDialog's onProgress;
                		// updates arrive only while the progress dialog is showing.
                		int per=msg.arg1;
                        mDialog_Download.setProgress(per);
                    }
                	break;
                case MSG_DOWNLOAD_SUCCESS:
                    Log.e("Gon", "MSG_DOWNLOAD_SUCCESS");
                	if (mDialog_Download != null && mDialog_Download.isShowing())
                        mDialog_Download.dismiss();

                    String filePath = (String) msg.obj;
                    Bundle bundle = msg.getData();
                    String md5="";
                    if(bundle != null) {
                        md5 = bundle.getString("md5");
                    }

                    // With no expected MD5 the file is installed as is. On a mismatch the file is
                    // deleted, the upgrade info is rebuilt from the bundle, and the user can start
                    // the download again.
                    if(!md5.equals("")) {
                        String file_md5 = com.veldatix.plugin.utils.ApkUpgradeUtil.md5sum(filePath);
                        Log.e("Gon", "file_md5:" + file_md5 + " info md5:" + md5);
                        if (file_md5.equals(md5)) {
                            com.veldatix.plugin.utils.ApkUpgradeUtil.installPackage(MainActivity.this, filePath);
                        } else {
                            File file = new File(filePath);
                            if (file.exists()) {
                                file.delete();
                            }
                            JSONObject f_info = null;
                            try {
                                // If the info text cannot be parsed, info stays null and a retry
                                // from the dialog would start showDownloadDialog with null.
                                f_info = new JSONObject(bundle.getString("info"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            final JSONObject info = f_info;

                            Dialog md5Dialog = new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("版本更新")
                                    .setMessage("文件校验失败，是否重新下载")
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showDownloadDialog(info);
                                        }
                                    })
                                    .create();
                            md5Dialog.setCanceledOnTouchOutside(false);
                            md5Dialog.show();
                        }
                    }else{
                        com.veldatix.plugin.utils.ApkUpgradeUtil.installPackage(MainActivity.this, filePath);
                    }
                	break;
                case MSG_SETMSGURLANDALIAS:
                	// Same jump-or-navigate decision as in initMainUrl, run on the main thread
                	// after setMsgUrlandAlias. It needs both a message URL and a waiting
                	// parameter.
                	if(mMsgUrl!=null && !mMsgUrl.equals("") && !mParam.equals(""))
					{
                		String currentUrl=appView.getEngine().getCordovaWebView().getUrl();
                		Log.e("Gon", "MainActivity----setMsgUrlandAlias-----currentUrl:"+currentUrl+" mParam:"+mParam);
						if(appView.getEngine().getCordovaWebView().getUrl().equals(mMsgUrl))
						{
							Log.e("Gon", "MainActivity----setMsgUrlandAlias-----jump("+mParam+")");
							MainActivity.super.loadUrl("javascript:jump( " + jsString(mParam) + ")");
							mParam="";
						}
						else
						{
							Log.e("Gon", "MainActivity----setMsgUrlandAlias-----loadUrl("+mMsgUrl+")");
							MainActivity.super.loadUrl(mMsgUrl);
						}
					}
                	break;
				default:
					break;
            }
        }
    };
    
    private String mUserid="";

	public String getParam() {
		return mParam;
	}
	
	/**
	 * With no apk_path no dialog is shown; a null info is caught here and ends the same way. Type
	 * 1 offers only "update now", and cancelling it with back closes the activity. Any other type
	 * can be postponed or dismissed by touching outside.
	 */
	public void showUpgradeDialog(int upgradeType, JSONObject info) {
		String newVersionName="";
		String apkPath="";
		String updateContent="";
		try {
			newVersionName = info.optString("version_name", "");
			apkPath = info.optString("apk_path", "");
			updateContent = info.optString("update_content", "");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if(apkPath.equals(""))return;
        
        final JSONObject finfo=info;

	    // The message is HTML, so CRLF line breaks in the update notes become <br/>.
	    String message="最新版本："+newVersionName+"<br>"+updateContent.replaceAll("\r\n", "<br/>");

		if (upgradeType == 1) {
			com.veldatix.plugin.utils.ApkUpgradeUtil.resetUpgradeCheckDay(MainActivity.this);
		    Dialog dialog = new AlertDialog.Builder(MainActivity.this)
					.setTitle("版本更新")
					.setMessage(Html.fromHtml(message))
					.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showDownloadDialog(finfo);
						}
					}).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					MainActivity.this.finish();
				}
			});
			dialog.show();
		} else {
			com.veldatix.plugin.utils.ApkUpgradeUtil.setUpgradeCheckDay(MainActivity.this);
		    Dialog dialog = new AlertDialog.Builder(MainActivity.this)
					.setTitle("版本更新")
					.setMessage(Html.fromHtml(message))
					.setNegativeButton("稍后更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showDownloadDialog(finfo);
						}
					}).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}
    /**
     * Runs on the main thread because it creates a dialog. The downloader callbacks only post
     * messages, so all dialog changes happen in mHandler. A file already in the download folder
     * under the downloader's name is deleted first if an expected MD5 is given and it differs.
     */
    public void showDownloadDialog(final JSONObject info)
    {
    	String apkPath="";
        String md5="";
    	try {
    		apkPath = info.optString("apk_path", "");
            md5 = info.optString("file_md5","");
        } catch (Exception e1) {
        	e1.printStackTrace();
        }
        
        mDialog_Download = new ProgressDialog(MainActivity.this);
        mDialog_Download.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog_Download.setTitle("版本更新");
        mDialog_Download.setMessage("正在下载请稍候");
        mDialog_Download.setProgress(0);
        mDialog_Download.setIndeterminate(false);
        mDialog_Download.setCancelable(false);
        mDialog_Download.setCanceledOnTouchOutside(false);

        final String md5_f=md5;
        FileDownloader fileDownloader=new FileDownloader(apkPath, Config.getDownloadDir(MainActivity.this),new FileDownloadCallback(){
			@Override
			public void onError(Exception e) {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_DOWNLOAD_ERROR));
				super.onError(e);
			}
			@Override
			public void onPause(long total, long current) {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_DOWNLOAD_PAUSE));
				super.onPause(total, current);
			}
			@Override
			public void onProgress(long total, long current) {
			    Message msg = new Message();
			    msg.what=MSG_DOWNLOAD_PROGRESSCHANGE;
			    // Percentage from byte counts; for example, current 512 of total 2048 gives arg1 =
			    // 25.
			    msg.arg1=(int) ((100*current)/total);
			    Log.e("Gon","current:"+current+" total:"+total+" per:"+msg.arg1);
		        mHandler.sendMessage(msg);
				super.onProgress(total, current);
			}
			@Override
			public void onSuccess(String file) {
	            Message msg = new Message();
	            msg.what= MSG_DOWNLOAD_SUCCESS;
	            msg.obj=file;
                Bundle bundle = new Bundle();
                bundle.putString("md5",md5_f);
                // The original info travels with the success message so a failed MD5 check can
                // offer the same download again.
                bundle.putString("info",info.toString());
                msg.setData(bundle);
	            mHandler.sendMessage(msg);
			}
        });
        // 已下载的文件md5不一致时删除
        File file = new File(Config.getDownloadDir(MainActivity.this)+fileDownloader.fileName);
        if(file.exists() && !md5.equals("")){

        	String file_md5 = com.veldatix.plugin.utils.ApkUpgradeUtil.md5sum(file.getPath());
            Log.e("Gon","file_md5:"+file_md5+" info md5:"+md5);
        	if(!file_md5.equals(md5)){
                file.delete();
            }
        }
        mDialog_Download.show();
        fileDownloader.start();
    }

	/**
	 * Both engine-ready messages apply the web settings and schedule removal of the welcome
	 * picture after 5000 ms. "removeTopView" removes it at once; every message is still passed on
	 * to Cordova.
	 */
	@Override
	public Object onMessage(String id, Object data) {

		if ("onXWalkReady".equals(id)|| "onSysWebReady".equals(id)) {
			Log.e("startAc", "startAc5");

			initSetting();

			removeTopRunnable=new Runnable() {
				@Override
				public void run() {
					removeTopView();
				}
			};
			// Kept in a field so onDestroy can cancel the delayed removal.
			appView.getView().postDelayed(removeTopRunnable, 5000);
		} else if ("removeTopView".equals(id)) {
			removeTopViewFromJS();
		}

		return super.onMessage(id, data);
	}

	/**
	 * Applies the same settings to either engine: default initial scale, JavaScript and pop-ups,
	 * storage, file and content access. Universal file access is set only from API 16 and autoplay
	 * without a gesture only from API 17.
	 */
	private void initSetting(){
		CordovaWebViewEngine cordovaWebViewEngine = appView.getEngine();
		if (cordovaWebViewEngine instanceof XWalkWebViewEngine) {
			XWalkWebViewEngine xWalkWebViewEngine = (XWalkWebViewEngine) cordovaWebViewEngine;
			XWalkCordovaView xWalkCordovaView = (XWalkCordovaView) xWalkWebViewEngine.getView();
			xWalkCordovaView.setInitialScale(0);
			xWalkCordovaView.setVerticalScrollBarEnabled(false);

			XWalkSettings xWalkSettings = xWalkCordovaView.getSettings();
			xWalkSettings.setJavaScriptEnabled(true);
			xWalkSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			xWalkSettings.setLayoutAlgorithm(XWalkSettings.LayoutAlgorithm.NORMAL);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				xWalkSettings.setAllowUniversalAccessFromFileURLs(true);
			}
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
				xWalkSettings.setMediaPlaybackRequiresUserGesture(false);
			}

			xWalkSettings.setDatabaseEnabled(true);
			xWalkSettings.setDomStorageEnabled(true);
			xWalkSettings.setCacheMode(XWalkSettings.LOAD_DEFAULT);
			xWalkSettings.setAllowFileAccess(true);
			xWalkSettings.setAllowContentAccess(true);
			xWalkSettings.setSaveFormData(true);
			xWalkSettings.setLoadsImagesAutomatically(true);
		} else if (cordovaWebViewEngine instanceof SystemWebViewEngine) {
			SystemWebViewEngine systemWebViewEngine = (SystemWebViewEngine) cordovaWebViewEngine;
			SystemWebView systemWebView = (SystemWebView) systemWebViewEngine.getView();
			systemWebView.setInitialScale(0);
			systemWebView.setVerticalScrollBarEnabled(false);
			WebSettings webSettings = systemWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				webSettings.setAllowUniversalAccessFromFileURLs(true);
			}
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
				webSettings.setMediaPlaybackRequiresUserGesture(false);
			}

			// Only the system WebView has its text zoom pinned to 100%, so the device font size
			// does not scale page text.
			webSettings.setTextZoom(100);

			webSettings.setDatabaseEnabled(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			webSettings.setAllowFileAccess(true);
			webSettings.setAllowContentAccess(true);
			webSettings.setSaveFormData(true);
			webSettings.setLoadsImagesAutomatically(true);
		}
	}

	@Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Always reports a scale of 0, whatever webviewScacle holds.
     */
    @Override
    public int getWebScale() {
        return 0;
    }

    /**
     * Goes through mHandler so callers on any thread can show a toast.
     */
    @Override
    public void showToast(String str) {
    	Message msg = new Message();
    	msg.what = MSG_TOAST;
    	msg.obj = str;
    	mHandler.sendMessage(msg);
    }

    @Override
    public void loadUrl(String url) {
    	// Null or empty URLs are ignored; JWTBroadCastReceiver and other callers of this override
    	// rely on that check.
    	if (url==null || url.isEmpty()) {
			return ;
		}
    	super.loadUrl(url);    	
    }

    /**
     * Starts whatever activity handles this action; its result comes back under
     * REQUEST_CODE_SCAN_QR_CODE.
     */
    public void scanQRCode() {
        Intent mIntent = new Intent();
        mIntent.setAction("com.veldatix.zxing");
        startActivityForResult(mIntent, REQUEST_CODE_SCAN_QR_CODE);
    }
     
    @Override
    public void showQuitAlert() {
        // Posted to the UI thread because the bridge may call this from another thread. Only the
        // OK button finishes the activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            Dialog dialog = new AlertDialog.Builder(MainActivity.this)
    			.setTitle(R.string.app_name)
    			.setMessage(R.string.alert_quit)
    			.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    				}
    			})
                                   
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
        				MainActivity.this.finish();
    				}
    			}).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            }
        });
	}

    @Override
    public void quit() {
    	this.finish();
    }


    @Override
    public void setBackKeyCallBack(String callback) {
        backKey_js_callback = callback;
    }

    @Override
    public void setJwtRefreshCallBack(String callback) {
       jwtRefresh_js_callback=callback;
    }

    @Override
    public void setJwtLogoutCallBack(String callback) {
        jwtLogout_js_callback=callback;
    }
    
    /**
     * Registered once in onCreate and removed in onDestroy.
     */
    private void registerBroadCast(){
    	mJwtBroadCastReceiver = new JWTBroadCastReceiver();
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(Refresh_Action);
    	filter.addAction(Logout_Action);
    	filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    	// the app's own broadcasts (UpLoadUtils): Android 14 refuses an unflagged receiver at target 34
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    		registerReceiver(mJwtBroadCastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	} else {
    		registerReceiver(mJwtBroadCastReceiver, filter);
    	}
    }
    
    private void unRegisterBroadCast(){
    	if(mJwtBroadCastReceiver!=null){
    		unregisterReceiver(mJwtBroadCastReceiver);
    	}
    }

	@Override
	public void setQtiSelectSourceSuccess(String callback) {
		onQtiSelectSourceSuccess = callback;
	}

	@Override
	public void setQtiSelectSourceError(String callback) {
		onQtiSelectSourceError = callback;
	}

	@Override
	public void setQtiHandPaintSuccess(String callback) {
		onQtiHandPaintSuccess = callback;
	}

	@Override
	public void setQtiHandPaintError(String callback) {
		onQtiHandPaintError = callback;
	}
	
	@Override
	public String gettmpOrigImgFile(){
		return this.tmpOrigImgFile;
	}
	@Override
	public void settmpOrigImgFile(String str){
		this.tmpOrigImgFile = str;
	}

	@Override
	public String gettmpEditImgFile(){
		return this.tmpEditImgFile;
	}

	@Override
	public String getdomain(){
		return this.domain;
	}
	
	@Override
	public void setQtiImgViewChange(String callback) {
		onQtiImgViewChange = callback;
	}

	@Override
	public com.veldatix.plugin.utils.ApkUpgradeUtil getApkUpgradeUtil(){
		return apkUpgradeUtil;
	}
	
	/**
	 * Maps each action to its page callback and skips callbacks that are empty. Connectivity
	 * changes are passed to TeacherUtil as a connected or disconnected flag.
	 */
	class JWTBroadCastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Logout_Action)){
				 // programatically call JWT_Expired Javascript method
				if(!TextUtils.isEmpty(jwtLogout_js_callback)){
					Log.e("jwtLogout_js_callback", "jwtLogout_js_callback");
					loadUrl("javascript:" + jwtLogout_js_callback + "()");
				}
			}else if(intent.getAction().equals(Refresh_Action)){
				if(!TextUtils.isEmpty(jwtRefresh_js_callback)){
					Log.e("jwtRefresh_js_callback", "jwtRefresh_js_callback");
					loadUrl("javascript:" + jwtRefresh_js_callback + "()");	
				}
			}else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				mTeacherUtil.changeNetState(Config.isConnected(context));
			}
		}
	}

	@Override
	public void setClipImageCallback(String clipImageCallback) {
		mClipImageCallback = clipImageCallback;
	}
    
    @Override
    public void setMsgUrlandAlias(String url,String userid) {
    	Log.e("Gon", "MainActivity----setMsgUrlandAlias-----url:"+url+" userid:"+userid+" mParam:"+mParam);
    	// Stores the message URL and user id, then runs the jump-or-navigate check on the main
    	// thread through MSG_SETMSGURLANDALIAS.
    	mMsgUrl=url;
    	mUserid=userid;
    	mHandler.sendMessage(mHandler.obtainMessage(MSG_SETMSGURLANDALIAS));
    }

	@Override
	public void loadHome(final String url, final boolean b) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// History is cleared before the URL check, so clearing happens even when the URL
				// is empty.
				if (b) {
					appView.clearHistory();
				}
				if (url==null || url.isEmpty()) {
					return ;
				}
				MainActivity.super.loadUrl(url);
			}
		});
	}

	@Override
	public void setScanQRCode(String callback) {
		mScanQRCodeCallback = callback;
	}
    
    private String mClipImageCallback="";
   
	private Runnable removeTopRunnable;
	private ImageView topView;

	/**
	 * Cordova's init() with a picture over the web view until removeTopView(); tells onMessage
	 * "onSysWebReady" when the system web view runs (Crosswalk posts its own "onXWalkReady").
	 */
	protected void init(boolean showTopView, TopViewParam param) {
		super.init();
		// The picture is added on top of the content already placed by super.init, so it covers
		// the web view until it is removed.
		if (showTopView && param != null) {
			topView = new ImageView(this);
			topView.setImageResource(param.getResId());
			topView.setScaleType(param.getScaleType());
			addContentView(topView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// The system engine posts its ready message here during init; a Crosswalk engine sends
		// "onXWalkReady" to onMessage on its own.
		if (appView.getEngine() instanceof SystemWebViewEngine) {
			appView.getPluginManager().postMessage("onSysWebReady", null);
		}
	}

	/**
	 * Can be called more than once; after the first call topView is null and later calls do
	 * nothing.
	 */
	protected void removeTopView() {
		if (topView != null && topView.getParent() != null) {
			((ViewGroup) topView.getParent()).removeView(topView);
		}
		topView = null;
	}

	@Override
	public void removeTopViewFromJS() {

		// Called from the page bridge, so the view change is posted to the UI thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				removeTopView();

			}
		});

	}
	
	
	@Override
	public void onDestroy() {
		// Unregisters the receiver, releases the share SDK, lets the application run its exit
		// routine, and cancels a welcome-picture removal that is still pending.
		super.onDestroy();
		
		unRegisterBroadCast();
		
		UMShareAPI.get( this ).release();
        MyApplication.getInstance().exitApp();
        if (removeTopRunnable != null) {
        	appView.getView().removeCallbacks(removeTopRunnable);
		}

	}
	
}
