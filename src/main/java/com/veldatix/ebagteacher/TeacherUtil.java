/*
 * Exposes native services to page script running in either the Android WebView or a Crosswalk
 * view: every annotated method can be called from JavaScript, and most hand the call to
 * MainControl, AskUtil, Config or DeviceInfo, or start an activity. Results that arrive later go
 * back to the page through named JavaScript callbacks. The page passes a callback name first, and
 * it is stored either on MainControl or in one of this class's fields. Native code then runs it
 * through mainControl.execCallBack or from an activity-result handler keyed by the request codes
 * used here. Callback state and kvMap live as long as this instance, so a callback set once stays
 * in force until it is replaced.
 */
package com.veldatix.ebagteacher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.veldatix.device.DeviceInfo;
import com.veldatix.ebag.count.DBHelper;
import com.veldatix.ebag.ui.hw.Debug;
import com.veldatix.ebag.ui.live.CameraLiveActivity;
import com.veldatix.ebagteacher.activity.ShowWebImageActivity;
import com.veldatix.ebagteacher.handpaint.HandPaintActivity;
import com.veldatix.ebagteacher.handpaint.ImgViewActivity;
import com.veldatix.ebagteacher.selectmedia.SelectMediaActivity;
import com.veldatix.editor.S8sEditor;
import com.veldatix.editor.activity.CameraActivity;
import com.veldatix.editor.tool.AskUtil;
import com.veldatix.editor.tool.UtilTool;
import com.veldatix.youxueban.MyApplication;
import com.nordnetab.chcp.main.utils.VersionHelper;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.BuildHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherUtil {
    /**
     * String store shared by setValueOfKey and getValueOfKey; a ConcurrentHashMap throws on null
     * keys or values, which is why both accessors screen out null before touching it.
     */
    ConcurrentHashMap<String, String> kvMap = new ConcurrentHashMap<>();
    private Context mContext = null;
    private MainControl mainControl;
    /**
     * Created on the first addAction call and reused by every later call.
     */
    private DBHelper dbHelper;
    private AskUtil mS8sAskUtil = null;
    private PushAgent mPushAgent;
    private String mUserid;

    /**
     * AskUtil and PushAgent are fetched once through their getInstance factories and kept for the
     * life of the bridge; the control may be used later both with and without a null check,
     * depending on the method.
     */
    public TeacherUtil(Context context, MainControl control)
    {
        mContext = context;
        mainControl = control;
        mS8sAskUtil = AskUtil.getInstance(context);
        mPushAgent = PushAgent.getInstance(context);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void Toast(String msg)
    {
        // With no control attached the message is silently dropped.
        if (null != mainControl)
        {
            mainControl.showToast(msg);
        }
    }
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getVersion()
    {
        // Returns the same string as versionName and versionNow.
        return Config.getCurrVersionName(mContext);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String screenSize()
    {
        // Takes the raw display size in pixels, forces a fixed 1024x720 for any machine mode
        // containing "28", then divides by the web scale so the page sees CSS-sized units.
        WindowManager wm = mainControl.getActivity().getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        Debug.i(" width = "+ width+",height = "+ height);
        if(Config.getMachineMode().contains("28"))
        {
            width = 1024;
            height = 720;
        }

        // Integer division applies only when the scale exceeds 1, e.g. 1280x800 with scale 2 gives
        // {"width":640,"height":400}; a scale of 0 or 1 leaves the values as they are.
        int scale = mainControl.getWebScale();
        if(scale > 1)
        {
            width /= scale;
            height /= scale;
        }
        return "{\"width\":"+width+",\"height\":"+height+"}";
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public boolean isNetConnect()
    {
        return Config.isConnected(mContext);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String machineMode()
    {
        return Config.getMachineMode();
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void setBackKeyCallBack(String callBack)
    {
        // Only the JavaScript function name is stored; MainControl decides when to invoke it on
        // back-key presses.
        if(null != mainControl)
        {
            mainControl.setBackKeyCallBack(callBack);
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void setJwtRefreshCallBack(String callBack)
    {
        // Stored on MainControl so native code can call the page when the token needs refreshing.
        if(null != mainControl)
        {
            mainControl.setJwtRefreshCallBack(callBack);
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void setJwtLogoutCallBack(String callBack)
    {
        // Stored on MainControl so native code can tell the page that the session has ended.
        if(null != mainControl)
        {
            mainControl.setJwtLogoutCallBack(callBack);
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public boolean addAction(int type,String info)
    {
        // DBHelper.add reports whether the record was written, and that boolean is returned
        // straight to the page.
        if(null == dbHelper)
            dbHelper = new DBHelper(mContext);
        return dbHelper.add(type,info);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void removeTopViewFromJS()
    {
        // Forwarded only when a control is attached; otherwise the call has no effect.
        if(mainControl != null)
        {
            mainControl.removeTopViewFromJS();
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void openCameraLive(String server_ip,String server_port,String stream_port)
    {
        if(mainControl != null){

            // The three connection values are passed as strings exactly as the page supplied them;
            // no parsing or checking happens here.
            Intent intent = new Intent(mainControl.getActivity(), CameraLiveActivity.class);
            intent.putExtra("server_ip",server_ip);
            intent.putExtra("server_port",server_port);
            intent.putExtra("stream_port",stream_port);
            mainControl.getActivity().startActivity(intent);
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void closeCameraLive()
    {
        if(mainControl != null) {
            // Closing is done by sending a broadcast with this action, not by finishing an
            // activity directly, so it only takes effect if a receiver for the action is
            // registered.
            Intent intent = new Intent("com.veldatix.ebagteacher.closecameralive");
            mainControl.getActivity().sendBroadcast(intent);
        }
    }
    /**
     * 打开一个图片截图界面
     * @param url 图片url
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void openClipImage(String url,String callback){

        if(mainControl != null){
            // The callback is stored before the launch so the handler for request code 8486 can
            // find it; it stays stored even when no activity matches below.
            mainControl.setClipImageCallback(callback);
            Intent clipImageIntent = new Intent();
            clipImageIntent.setAction("com.veldatix.clipimage");
            // Using the application ID as the category restricts matching to activities that
            // declare this app's own category.
            clipImageIntent.addCategory((String) BuildHelper.getBuildConfigValue(mContext, "APPLICATION_ID"));
            PackageManager mPackageManager = mainControl.getActivity().getPackageManager();
            // When no activity resolves, the call returns without launching anything and without
            // notifying the page.
            if (mPackageManager.resolveActivity(clipImageIntent, 0) != null) {
                clipImageIntent.putExtra("url", url);
                clipImageIntent.putExtra("showToolBar", true);
                clipImageIntent.putExtra("isSquare",false);
                clipImageIntent.putExtra("isAnswers",true);
                mainControl.getActivity().startActivityForResult(clipImageIntent, 8486);
            }
        }
    }

    /**
     * 设置消息的推送地址和别名
     * @param url
     * @param userid
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void setMsgUrlandAlias(String url,String userid){

        Log.e("Talvin","TeacherUtil----setMsgUrlandAlias-----url:"+url+" userid:"+userid);
        // The user id is kept both on this bridge and on the application singleton.
        mUserid = userid;
        MyApplication.getInstance().setUserid(userid);
        //别名
        String mDeviceToken = mPushAgent.getRegistrationId();
        Log.e("Talvin","setAlias----deviceToken:"+mDeviceToken);
        // The push alias is registered only when both the device registration id and the user id
        // are non-empty; otherwise that step is skipped, but the URL and user id are still handed
        // to MainControl.
        if(mDeviceToken != null && !mDeviceToken.isEmpty() && userid != null && !userid.isEmpty()) {
            mPushAgent.addAlias(userid, "YOUXUEPAI", new UTrack.ICallBack() {
                @Override
                public void onMessage(boolean b, String s) {
                    // The outcome of alias registration is only logged; the page is not told
                    // whether it succeeded.
                    Log.e("Talvin", "setAlias----onMessage------isSuccess:" + b + " message:" + s);
                }
            });
        }

        //接口地址
        mainControl.setMsgUrlandAlias(url,userid);
    }

    /**
     * 检查版本更新
     * @param userid
     * @param isAuto
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void upgrade(String userid, boolean isAuto)
    {
        Log.e("Talvin","upgrade(userid:"+userid+",force:"+isAuto);
        // The isAuto flag is passed through unchanged, though the log above labels it "force".
        mainControl.getApkUpgradeUtil().checkUpgrade(userid, isAuto);
    }

    /**
     * 同 versionName
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String versionNow() {return Config.getCurrVersionName(mContext);}
    /**
     * 版本字符
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String versionName() {return Config.getCurrVersionName(mContext);}
    /**
     * 版本号
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public int versionCode() {return Config.getCurrVersionCode(mContext);};
    /**
     * 扫描二维码
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void openScanQRCode(String callback)
    {
        // The callback is stored first, and then mContext is cast to MainActivity, so this call
        // requires the bridge to have been built with that activity as its context.
        mainControl.setScanQRCode(callback);
        ((MainActivity)mContext).scanQRCode();
    }
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void quitAsk()
    {
        if(mainControl != null)
        {
            // Asks for confirmation through MainControl, whereas quit and finish exit without
            // asking.
            mainControl.showQuitAlert();
        }
    }
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void quit()
    {
        if(mainControl != null)
        {
            mainControl.quit();
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void debugLog(String log)
    {
        // The "jslog:" prefix marks lines in the native log that came from page script.
        Debug.i("jslog:"+log);
    }

    /**
     * Name of the page function to call on connectivity changes; it stays null until
     * setNetStateChange is called.
     */
    private String mNetState_JsCb = null;
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void setNetStateChange(String callback)
    {
        mNetState_JsCb = callback;
    }
    /**
     * Called from native code rather than from the page (it has no bridge annotation); it does
     * nothing until a callback is registered, and otherwise sends "1" for connected or "0" for
     * disconnected.
     */
    public void changeNetState(boolean isConnect)
    {
        if(mNetState_JsCb == null)
        {
            return;
        }
        mainControl.execCallBack(mNetState_JsCb, isConnect?"1":"0");
    }
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String machine_info() {
        // The JSON is built by string concatenation, e.g. id P and name N give
        // {"machine_number":"P" ,"machine_type":"N"}.
        String machine_number = DeviceInfo.getProductID(mContext);
        String machine_type = DeviceInfo.getProductName(mContext);

        Log.e("machine_info", "{\"machine_number\":\"" + machine_number + "\" ," +
                "\"machine_type\":\"" + machine_type + "\"}");
        return "{\"machine_number\":\"" + machine_number + "\" ," +
                "\"machine_type\":\"" + machine_type + "\"}";
    }

    /**
     * Lets the camera result handler find the page function; it holds "" until a camera call
     * supplies a non-null callback.
     */
    public String getJsCallback()
    {
        return jsfun_camera_callbak;
    }

    private String jsfun_camera_callbak = "";
    /**
     * Shared body of openCamera and openCameraOne; a null callback keeps whatever callback was
     * stored before.
     */
    private void _openCamera(String js_callback){

        Debug.e("fsgddgfdgdfgfd js = "+ js_callback);
        if(js_callback != null)
        {
            jsfun_camera_callbak = js_callback;
        }

        // The capture always goes to one fixed file in the cache directory, so each capture
        // replaces the previous one.
        String cameFile=UtilTool.getCacheDir(mContext)+"s8s_camera.jpg";
        Intent intentCamera=new Intent();
        intentCamera.putExtra("extern", false);
        intentCamera.putExtra("asks8s", true);
        intentCamera.setClass(mContext, CameraActivity.class);
        Debug.i(cameFile);
        File file = new File(cameFile);
        // An old file at that path is removed before launch, so any file found there afterwards
        // comes from the new capture.
        if(file.exists())
            file.delete();
        intentCamera.putExtra(CameraActivity.CAMERA_PATH,cameFile);
        try {
            // Results come back under request code 10256; a launch failure is only printed, and
            // the page is never called.
            mainControl.getActivity().startActivityForResult(intentCamera, 10256);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void openCamera(String js_callback){
        // Identical to openCameraOne; both delegate to _openCamera.
        _openCamera(js_callback);
    }
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void openCameraOne(String js_callback){
        _openCamera(js_callback);
    }
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void showImage(String url){
        Debug.d("dddd ="+url);
        if(!url.startsWith("http://") &&
           !url.startsWith("file://")) {
            url = mS8sAskUtil.getImageLocalPath(url);
            if(url != null && url.equals(""))
                return;
            url = "file://"+url;
            Debug.d("dddd xxx ="+url);
        }
        Intent intentpic=new Intent();
        intentpic.putExtra("image_urls", url);
        intentpic.putExtra("position", 0);
        intentpic.setClass(mContext, ShowWebImageActivity.class);
        try {
            // Starts the viewer at position 0 with the single URL; a launch failure is printed and
            // swallowed.
            mainControl.getActivity().startActivity(intentpic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void openMovePen(String ip){
        Intent movepenActionIntent = new Intent();
        movepenActionIntent.setAction("com.veldatix.movepen");
        movepenActionIntent.addCategory((String) BuildHelper.getBuildConfigValue(mContext, "APPLICATION_ID"));
        PackageManager mPackageManager = mainControl.getActivity().getPackageManager();
        // Uses the same application-ID category check as openClipImage, and does nothing if no
        // activity matches.
        if (mPackageManager.resolveActivity(movepenActionIntent, 0) != null) {
            movepenActionIntent.putExtra("ip","movepen://"+ip);
            mainControl.getActivity().startActivity(movepenActionIntent);
        }
    }
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void openCorrectPaint(int userid,String entity,int position,String uploadUrl,String callBack){

        Intent correctwork = new Intent();
        correctwork.setAction("com.veldatix.correctwork");
        correctwork.addCategory((String) BuildHelper.getBuildConfigValue(mContext, "APPLICATION_ID"));
        PackageManager mPackageManager = mainControl.getActivity().getPackageManager();
        // Unlike most launches here, the callback name is passed to the activity as an extra
        // instead of being stored, and results return under request code 8000.
        if (mPackageManager.resolveActivity(correctwork, 0) != null) {
            correctwork.putExtra("userid",userid);
            correctwork.putExtra("entity",entity);
            correctwork.putExtra("uploadUrl",uploadUrl);
            correctwork.putExtra("position",position);
            correctwork.putExtra("callBack",callBack);
            mainControl.getActivity().startActivityForResult(correctwork,8000);
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void showImageMore(String url,int indx){
        Debug.i("url = "+ url);
        String[] urls = url.split(",");
        StringBuffer buf = new StringBuffer();
        for(int i=0; i<urls.length; i++)
        {
            if(i >0)
                buf.append(",");
            if(urls[i].startsWith("http://") ||
               urls[i].startsWith("file://"))
            {
                buf.append(urls[i]);
            }
            else
            {
                String u = mS8sAskUtil.getImageLocalPath(urls[i]);
                if(u != null && u.equals(""))
                    continue;
                buf.append("file://"+u);
            }
        }
        Debug.i("url = "+buf.toString());
        Intent intentpic=new Intent();
        intentpic.putExtra("image_urls", buf.toString());
        // The index is passed through as the viewer's starting position within the joined list.
        intentpic.putExtra("position", indx);
        intentpic.setClass(mContext, ShowWebImageActivity.class);
        mainControl.getActivity().startActivity(intentpic);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void download(String url){
        // A null URL returns at once; any other value goes to the service and the manager
        // activity.
        if(null == url) return;
        Intent intents = new Intent();
        intents.setAction("com.noahedu.ucache.service.CacheService");
        intents.putExtra("url", url);
        // The service is looked up by action and then started with an explicit package and class,
        // because Android rejects implicit service intents.
        android.content.pm.ResolveInfo service = mContext.getPackageManager().resolveService(intents, 0);
        if (service != null) {
            mContext.startService(intents.setClassName(service.serviceInfo.packageName, service.serviceInfo.name));
        }
        // The manager activity is launched whether or not the service resolved; if it is missing,
        // the exception is printed and ignored.
        Intent launchIntent = new Intent();
        launchIntent.setClassName("com.noahedu.ucachemanager", "com.noahedu.ucachemanager.MainActivity");
        try {
            mContext.startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Set by startLocalS8sEditor and read by execS8seditorCallback; it is never cleared, so it
     * keeps the last editor callback.
     */
    private String js_callback_s8seditor = null;//获取的答案回调
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void startLocalS8sEditor(String js_callback,int userid,String type,String images,int s8sid,
                                    String api_upload,String api_s8s,String host){
        js_callback_s8seditor = js_callback;
        Intent intent = new Intent();
        intent.setClass(mContext, S8sEditor.class);
        intent.putExtra("userid", userid);
        intent.putExtra("type", type);
        intent.putExtra("images", images);
        intent.putExtra("s8s_id", s8sid);
        intent.putExtra("api_upload", api_upload);
        intent.putExtra("api_s8s", api_s8s);
        intent.putExtra("host", host);
        try {
            // Editor results return under request code 16; a launch failure is printed and the
            // stored callback remains.
            mainControl.getActivity().startActivityForResult(intent, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void execS8seditorCallback(String result)
    {
        // Nothing happens until startLocalS8sEditor has stored a callback, and after that every
        // call reuses it.
        if(js_callback_s8seditor != null)
        {
            mainControl.execCallBack(js_callback_s8seditor, result);
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void openNetSet()
    {
        Intent intent = new Intent();
        intent.putExtra("PassWordDialogTypeExtra", 21);
        intent.setAction(Settings.ACTION_WIFI_SETTINGS);
        try {
            // If no settings activity can handle the Wi-Fi action, the failure is printed and the
            // page gets no feedback.
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no bridge annotation, so only native code can queue image tasks this way.
     */
    public boolean addImageTask(String url,int type,int s8sid,boolean uploadOnly)
    {
        return mS8sAskUtil.addImageTask(url,type,s8sid,uploadOnly);
    }
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void deleteImageFile(){ mS8sAskUtil.deleteImageFile();}
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public int getImageStatus(String uuid)
    {
        return mS8sAskUtil.getImageStatus(uuid);
    }
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public long getImageOcrTime(String uuid)
    {
        return mS8sAskUtil.getImageOcrTime(uuid);
    }
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getImageOcr(String uuid)
    {
        return mS8sAskUtil.getImageOcr(uuid);
    }
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public boolean getImageOcrFinish(String uuid)
    {
        return mS8sAskUtil.getImageOcrFinish(uuid);
    }
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getImageWH(String uuid)
    {
        return mS8sAskUtil.getImageWH(uuid);
    }
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getImageBase64(String uuid)
    {
        return mS8sAskUtil.getImageBase64(uuid);
    }
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getImageLocalPath(String uuid)
    {
        return mS8sAskUtil.getImageLocalPath(uuid);
    }
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void initImagePostUrl(String url)
    {
        mS8sAskUtil.initImagePostUrl(url);
    }
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getImageUrl(String uuid) {
        Debug.e("fsdfdsf uuid =  "+uuid);
        String ret = mS8sAskUtil.getImageUrl(uuid);
        Debug.e("fsdfdsf uuid =  "+ret);
        // A null or empty result from AskUtil becomes "", so the page never receives null here.
        if(ret == null || ret.equals(""))
            return "";
        if(!ret.startsWith("http://"))
        {
            ret = UtilTool.getFileUrl()+ret;
        }
        Debug.e("fsdfdsf uuid =  "+ret);
        return ret;
    }
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getImageID(String uuid) {
        return mS8sAskUtil.getImageID(uuid);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void postImageFile(String url) {
        mS8sAskUtil.postImageFile(url);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getExternalStorageDirectory()
    {
        // Falls back in order: the app's external cache directory, then the external storage root,
        // then the internal cache directory.
        File filesDir = mContext.getExternalCacheDir();
        if (filesDir == null)
        {
            filesDir = Environment.getExternalStorageDirectory();
            if (filesDir == null)
                filesDir = mContext.getCacheDir();
        }
        return filesDir.getAbsolutePath();
    }

    /**
     *调用本地显示媒体文件功能
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void selectMedia(String successCallback, String errorCallback)
    {
        if(null != mainControl)
        {
            // Both callbacks are stored before the launch; the handler for request code 80 chooses
            // between them.
            mainControl.setQtiSelectSourceSuccess(successCallback);
            mainControl.setQtiSelectSourceError(errorCallback);

            Intent intent = new Intent(mContext, SelectMediaActivity.class);
            // REORDER_TO_FRONT brings an existing SelectMediaActivity forward instead of stacking
            // a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            mainControl.getActivity().startActivityForResult(intent, 80);
        }
    }
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void handPaint(String jsonInfo, String successCallback, String errorCallback)
    {
        doHandPaint(jsonInfo, successCallback, errorCallback);
    }
    /**
     * The callbacks are set on the calling thread, base64 decoding to temporary files runs in the
     * AsyncTask's background step, and the editor is launched from onPostExecute on the UI thread
     * under request code 81.
     */
    private void doHandPaint(final String jsonInfo, String successCallback, String errorCallback)
    {
        mainControl.setQtiHandPaintSuccess(successCallback);
        mainControl.setQtiHandPaintError(errorCallback);
        new AsyncTask<String, Void, Boolean>()
        {
            // These fields carry the parse results from doInBackground to onPostExecute, which run
            // on different threads in a fixed order.
            String base64Orig = null;
            String base64Edit = null;
            // Defaults to the temporary original-image file, and is replaced by the URL when the
            // original image is remote.
            String origImgPath = mainControl.gettmpOrigImgFile();
            @Override
            protected Boolean doInBackground(String... params)
            {
                String json = params[0];
                Debug.i("params="+params);
                // An empty or null argument counts as success, so the editor opens with no image
                // extras.
                if (json == null || json.length() == 0)
                {
                    Debug.i("json="+json);
                    return true;
                }
                try
                {
                    JSONObject object = new JSONObject(json);
                    String orig_img = object.optString("orig_img", null);
                    // For a remote image the literal "null" marks it: decoding is skipped, yet the
                    // value is non-empty, so onPostExecute still passes the URL as orig_img.
                    if(orig_img != null && (orig_img.startsWith("http://") || orig_img.startsWith("https://"))){
                        // remote original image: keep the url, no base64 decoding
                        base64Orig = "null";
                        origImgPath = orig_img;
                    }else{
                        base64Orig = orig_img;
                        if(base64Orig != null)
                            Debug.i("base64Orig="+base64Orig.substring(0,Math.min(40,base64Orig.length())));
                    }
                    // Any exception while parsing or logging is printed and ends parsing; decoding
                    // below still runs with whatever fields were already set.
                    base64Edit = object.optString("edit_img", null);
                    Debug.i("base64Edit="+base64Edit.substring(0,Math.min(40,base64Edit.length())));
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                try
                {
                    if(base64Orig != null && !"null".equals(base64Orig)){
                        // Strips a data-URI header so only the payload is decoded, e.g.
                        // "data:image/png;base64,XYZ" becomes "XYZ".
                        base64Orig  = base64Orig.replaceAll("^.*;base64,","");
                        Base64Utils.decoderBase64File(base64Orig,mainControl.gettmpOrigImgFile());
                    }
                    if(base64Edit != null){
                        base64Edit = base64Edit.replaceAll("^.*;base64,","");
                        Base64Utils.decoderBase64File(base64Edit,mainControl.gettmpEditImgFile());
                    }
                }catch (Exception e)
                {
                    // Any decode failure returns false, so no editor starts and the stored
                    // callbacks are not invoked.
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
            @Override
            protected void onPostExecute(Boolean success)
            {
                if (success)
                {
                    Intent intent = new Intent(mContext, HandPaintActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // For a local image the extra is the temporary file just written; for a remote
                    // one it is the original URL.
                    if(base64Orig != null && base64Orig.length()!=0)
                        intent.putExtra("orig_img", origImgPath);
                    if(base64Edit != null && base64Edit.length()!=0)
                        intent.putExtra("edit_img", mainControl.gettmpEditImgFile());
                    mainControl.getActivity().startActivityForResult(intent, 81);
                }
            }
        }.execute(jsonInfo);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void imgView(int type, String jsonInfo, String successCallback)
    {
        // Type 1 is the only value that shows the delete button; results return under request code
        // 82, with the page's domain supplied from MainControl.
        mainControl.setQtiImgViewChange(successCallback);
        Intent intent = new Intent(mContext, ImgViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("json", jsonInfo);
        intent.putExtra("domain",mainControl.getdomain());
        intent.putExtra("showDelButton",(type==1));
        mainControl.getActivity().startActivityForResult(intent,82);
    }
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void setValueOfKey(String key, String value)
    {
        // A null key or value is ignored rather than passed on, since the map would throw on it.
        if(key == null || value == null)
            return;
        kvMap.put(key, value);
    }
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getValueOfKey(String key)
    {
        // A null or unknown key yields "", so script can treat a missing entry and an empty value
        // the same way.
        if(key == null)
            return "";
        String value = kvMap.get(key);
        return value != null ? value : "";
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void loadUrl(String url){
        mainControl.loadUrl(url);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void loadHome(String url,boolean isClearHistory){
        mainControl.loadHome(url,isClearHistory);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getConfig() {
        // The domain and userId entries are always empty strings; the version and device fields
        // come from VersionHelper and DeviceInfo using the application context.
        JSONObject configJson = new JSONObject();
        try {
            configJson.put("domain","");
            configJson.put("userId","");
            configJson.put("versionName", VersionHelper.applicationVersionName(MyApplication.getInstance()));
            configJson.put("versionCode",VersionHelper.applicationVersionCode(MyApplication.getInstance()));
            configJson.put("productId",DeviceInfo.getProductID(MyApplication.getInstance()));
            configJson.put("productName",DeviceInfo.getProductName(MyApplication.getInstance()));
            configJson.put("productModel", DeviceInfo.getProductModel(MyApplication.getInstance()));
        } catch (JSONException e) {
            // On a JSONException the fields put so far are still returned as JSON.
            e.printStackTrace();
        }
        String ret = configJson.toString();
        Debug.i("-->config:"+ret);
        return ret;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void finish(){
        // Does the same as quit.
        if(null!=mainControl)
        {
            mainControl.quit();
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getNetworkType(){
        // Uses the application instance rather than the activity, so it works even when no control
        // is attached.
        return NetworkUtils.getNetworkType(MyApplication.getInstance());
    }

    /**
     * 打开WiFi设置界面
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void openWifiSettings(){
        if(null!=mainControl)
        {
            // Unlike openNetSet, this goes through NetworkUtils with the control's activity, and
            // does nothing when no control is attached.
            NetworkUtils.openWifiSettings(mainControl.getActivity());
        }
    }

    /**
     * 返回东八区的时间
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getTimeForGMT8(){

        // A new formatter is made on each call because SimpleDateFormat holds mutable state;
        // fixing the zone to GMT+8 makes the result independent of the device's time-zone setting,
        // with millisecond precision.
        Date date=new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        return sdf.format(date);

    }

    /**
     * 保存 jwt 到app内存
     * @param access_token
     * @param refresh_token
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void insertJwt(String access_token,String refresh_token){

        // Both tokens are written to the application's data as given, so a null argument replaces
        // the stored value with null.
        MyApplication.getInstance().appData.setToken(access_token);
        MyApplication.getInstance().appData.setRefreshToken(refresh_token);
    }
}
