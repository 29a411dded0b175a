/*
 * Exposes a Cordova action that, once one fixed package name is found installed, opens a share
 * popup and shares either a capture of the whole web view or the given content. execute saves its
 * callback in mCallbackContext and keeps it open, and the popup callback hands a ShareEntity to
 * ShareUtil, whose outcome reaches MyShareResult. initialize must run first because it creates
 * shareUtil, myShareResult and the capture path, and a later execute replaces mCallbackContext so
 * pending outcomes go to the newest caller.
 */
package org.apache.cordova.veldatix.share;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.veldatix.common_library_share.ShareUtil;
import com.veldatix.common_library_share.utils.PopuWindowUtil;
import com.veldatix.common_library_share.utils.ShareEntity;
import com.veldatix.common_library_share.utils.ShareResult;

import java.io.File;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareHandler extends CordovaPlugin {
    private ShareUtil shareUtil;
    private MyShareResult myShareResult;
    private String filePath;
    private CallbackContext mCallbackContext;

    /**
     * Walks every installed package and returns true at the first whose name equals the fixed
     * package name; a null list yields false.
     */
    public static boolean isWeixinAvilible(Context context) {
        // 获取packagemanager
        final PackageManager packageManager = context.getPackageManager();
        // 获取所有已安装程序的包信息
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                if (pinfo.get(i).packageName.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // One fixed file under the external cache directory, so each image share overwrites the
        // previous capture.
        filePath = cordova.getContext().getExternalCacheDir() + File.separator + "clipWebView.jpg";
        shareUtil = new ShareUtil(cordova.getActivity());
        myShareResult = new MyShareResult();
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Fails this call directly and returns true, so the action counts as handled and
        // mCallbackContext keeps its earlier value.
        if (!isWeixinAvilible(cordova.getContext())) {
            callbackContext.error("你没有安装微信哟～");
            return true;
        }
        mCallbackContext = callbackContext;
        JSONObject data = args.optJSONObject(0);
        // optString turns missing keys into empty strings, so absent fields are passed on as empty
        // text.
        final String title = data.optString("title");
        final String description = data.optString("description");
        final String iconName = data.optString("iconName");
        final String shareContent = data.optString("shareContent");
        PopuWindowUtil.shareUrlWindow(cordova.getActivity(), webView.getView().getRootView(), shareContent, new PopuWindowUtil.ShareUrlCallBack() {
            @Override
            public void shareMethod(String shareType, String option) {
                int getresId = getresId(iconName);
                ShareEntity shareEntity = new ShareEntity();
                shareEntity.setTitleStr(title);
                shareEntity.setDescriptionStr(description);
                shareEntity.setIconId(getresId);
                // An empty or null option picks the image path, where the web view is captured to
                // filePath and shared as a picture; any other option shares shareContent as a
                // link.
                if (TextUtils.isEmpty(option)) {
                    shareEntity.setShareContent(shareUtil.clipLongWebView(webView.getView(), filePath));
                    shareUtil.playShareImage(shareType, shareEntity, myShareResult);
                } else {
                    shareEntity.setShareContent(shareContent);
                    shareUtil.playShareUrl(shareType, shareEntity, myShareResult);
                }
            }
        });
        // NO_RESULT with keepCallback leaves the script callback pending so MyShareResult can
        // settle it after the user acts in the popup.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
        return true;
    }

    /**
     * Looks up name among this app's mipmap resources; the Android lookup gives 0 when nothing
     * matches.
     */
    public int getresId(String name) {
        return cordova.getContext().getResources().getIdentifier(name, "mipmap", cordova.getContext().getPackageName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Maps share outcomes onto mCallbackContext: success resolves it, an error passes the
     * throwable's message, a cancel is also reported as an error, and onStart sends nothing.
     */
    class MyShareResult implements ShareResult {


        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess() {
            mCallbackContext.success();
        }

        @Override
        public void onError(Throwable throwable) {
            mCallbackContext.error(throwable.getMessage());
        }

        @Override
        public void onCancel() {
            mCallbackContext.error("取消分享");
        }
    }
}
