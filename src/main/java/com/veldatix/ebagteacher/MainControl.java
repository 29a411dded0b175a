/*
 * Contract between the main screen and the web bridge. Implementers provide the activity, page
 * loading, toasts, the quit dialog and quitting, and keep the callback strings given to the many
 * set methods. The temporary original image path can be both read and written, while the edited
 * image path can only be read.
 */
package com.veldatix.ebagteacher;

import android.app.Activity;

import com.veldatix.plugin.utils.ApkUpgradeUtil;

/**
 * 主界面提供给网页接口(TeacherUtil)的操作
 */
public interface MainControl {
    /**
     * Both arguments are plain strings; what the implementation does with them is up to it.
     */
    void execCallBack(String jsfun, String value);

    Activity getActivity();

    int getWebScale();

    void showToast(String str);

    void loadUrl(String url);

    void showQuitAlert();

    void quit();

    void setBackKeyCallBack(String callback);

    void setJwtRefreshCallBack(String callback);

    void setJwtLogoutCallBack(String callback);

    void setQtiSelectSourceSuccess(String callback);

    void setQtiSelectSourceError(String callback);

    void setQtiHandPaintSuccess(String callback);

    void setQtiHandPaintError(String callback);

    String gettmpOrigImgFile();

    void settmpOrigImgFile(String str);

    String gettmpEditImgFile();

    String getdomain();

    void setQtiImgViewChange(String callback);

    ApkUpgradeUtil getApkUpgradeUtil();

    void setClipImageCallback(String clipImageCallback);

    void setMsgUrlandAlias(String url, String userid);

    void loadHome(String url, boolean clearHistory);

    void setScanQRCode(String callback);

    void removeTopViewFromJS();
}
