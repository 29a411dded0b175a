/*
 * Fragment hosting a Cordova web view that adds an image picker for page file inputs and a
 * fallback for load errors. When the Crosswalk engine asks for a file, myOpenFileChooser stores
 * the page's callback and shows a chooser offering the gallery plus, if a camera app exists, a
 * capture into a new cache file. onActivityResult then either returns the picked content URI or,
 * when the capture came back without data, starts a crop of the photo and returns the crop's
 * output URI. The pending callback in mUploadMessage is shared state: it blocks new chooser
 * requests until it is answered and cleared.
 */
package org.apache.cordova.veldatix.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldatix.commonlibrary.base.utils.FileProviderUtil;
import com.veldatix.commonlibrary.base.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CordovaFragment;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.crosswalk.engine.XWalkCordovaUiClient;
import org.crosswalk.engine.XWalkCordovaView;
import org.crosswalk.engine.XWalkWebViewEngine;
import org.xwalk.core.XWalkView;

/**
 * 自定义WebFragment
 *
 */
public class WebFragment extends CordovaFragment {
    private final static String TAG = "WebFragment";
    private static final int RC_FILE_OPEN = 1000;
    private static final int RC_FILE_CROP = 666;
    /**
     * photoFile is the URI a camera capture writes to, and cropFile is where the crop activity
     * writes; both come from FileProviderUtil for files made by createImageFile.
     */
    private Uri cropFile = null, photoFile = null;
    /**
     * Callback waiting for the chosen image; non-null means a chooser or crop is in flight, and
     * each path through onActivityResult that answers it also sets it back to null.
     */
    private ValueCallback<Uri> mUploadMessage;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "WebFragment: onCreate");
        super.onCreate(savedInstanceState);

    }

    /**
     * Called when the view is first created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init() must run before appView is read, since the engine is taken from it just below.
        init();
        CordovaWebViewEngine engine = appView.getEngine();
        // Only the Crosswalk engine is routed to the custom chooser; the system engine gets a
        // chrome client whose onShowFileChooser defers to the default handling.
        if (engine instanceof XWalkWebViewEngine) {
            XWalkCordovaView xwalkCordovaView = (XWalkCordovaView) ((XWalkWebViewEngine) engine).getView();
            xwalkCordovaView.setUIClient(new XWalkCordovaUiClient((XWalkWebViewEngine) engine) {
                @Override
                public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadMessage, String acceptType, String capture) {
                    myOpenFileChooser(uploadMessage);
                }
            });

        } else if (engine instanceof SystemWebViewEngine) {
            SystemWebView sysWebView = (SystemWebView) ((SystemWebViewEngine) engine).getView();
            sysWebView.setWebChromeClient(new SystemWebChromeClient((SystemWebViewEngine) engine) {
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                }
            });

        }
        // The engine's UI client is replaced before the superclass builds the view that this
        // method returns.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    // 自定义从文件选择器返回的接口
    private void myOpenFileChooser(ValueCallback<Uri> uploadMsg) {
        // A second request while one is pending is ignored, and its callback is never answered.
        if (mUploadMessage != null) {
            return;
        }
        mUploadMessage = uploadMsg;
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture option is offered only when some activity can handle ACTION_IMAGE_CAPTURE;
        // if the output file cannot be created, the capture intent is dropped so the chooser shows
        // only the gallery.
        if (captureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            try {
                this.photoFile = FileProviderUtil.getUriForFile(getContext(), createImageFile());
            } catch (IOException ex) {
            }
            if (this.photoFile != null) {
                LogUtils.i("photoFile:" + this.photoFile);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.photoFile);

            } else {
                captureIntent = null;
            }
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        Intent[] intentArray;
        if (captureIntent != null) {
            intentArray = new Intent[]{captureIntent};
        } else {
            // With no capture intent, an empty array keeps EXTRA_INITIAL_INTENTS present but adds
            // no extra entries.
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "选择操作");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        startActivityForResult(chooserIntent, RC_FILE_OPEN);
    }


    /**
     * 图片裁剪跳转
     * 设定
     */
    public void showPhotoCropActivity() {

        // 调用android自带的裁剪功能，获得Intent
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        // 设置裁剪源数据和目标数据
        try {
            // The crop reads the captured photoFile and writes into a fresh cache file, so the
            // original capture is left as it is.
            cropFile = FileProviderUtil.getUriForFile(getContext(), createImageFile());
            cropIntent.setDataAndType(photoFile, "image/*");
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, cropFile);
        } catch (IOException e) {
            e.printStackTrace();
        }


        // 输出裁剪后的图片的格式
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        cropIntent.putExtra("return-data", false);
        cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        List<ResolveInfo> resInfoList =
                getActivity().getPackageManager().queryIntentActivities(cropIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // Each activity that can handle the crop is granted write access to cropFile by package
        // name, in addition to the flags set on the intent.
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            getActivity().grantUriPermission(packageName, cropFile, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }


        // 这里startActivityForResult和处理返回的图片在同一个Activity中，以回调监听的方式处理
        startActivityForResult(cropIntent, RC_FILE_CROP);
    }

    /**
     * 新建文件，以时间戳命名
     *
     * @return File 新建的文件
     * @throws IOException 文件命名异常
     */
    private File createImageFile() throws IOException {
        // Names follow the pattern img_yyyyMMdd_HHmmss_.jpg; two calls within the same second give
        // the same path, and createNewFile then leaves the existing file in place and returns
        // false.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = getActivity().getExternalCacheDir();
        File image = new File(storageDir.getAbsolutePath() + File.separator + imageFileName + ".jpg");
        image.createNewFile();
        LogUtils.e(image.getAbsolutePath());
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results for other request codes, or arriving with no pending callback, go only to the
        // superclass.
        if (requestCode == RC_FILE_OPEN && mUploadMessage != null) {
            if (resultCode == Activity.RESULT_OK) {
                // A capture that writes to EXTRA_OUTPUT usually returns no data URI, so an OK
                // result without data is treated as a finished capture and sent to cropping; the
                // callback stays pending until the crop returns.
                if (intent == null || intent.getData() == null) {
                    showPhotoCropActivity();
                    return;
                } else {
                    mUploadMessage.onReceiveValue(intent.getData());
                    mUploadMessage = null;
                }
            } else {
                // A cancel or failure answers the page with null so its file input is released.
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
            }
        }

        // On a successful crop the page receives cropFile, not the camera's photoFile; otherwise
        // it receives null.
        if (requestCode == RC_FILE_CROP && mUploadMessage != null) {
            if (resultCode == Activity.RESULT_OK) {
                mUploadMessage.onReceiveValue(cropFile);
                mUploadMessage = null;
            } else {
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
            }
        }
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // errorUrl comes from the Cordova preferences; when it is set and is not the page that
        // failed, it is loaded in place of a dialog, and the inequality check keeps a failing
        // error page from reloading itself.
        final String errorUrl = preferences.getString("errorUrl", null);
        if ((errorUrl != null) && !(failingUrl.equals(errorUrl)) && (appView != null)) {

            final WebFragment me = this;
            // Load URL on UI thread

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    me.appView.showWebPage(errorUrl, false, true, null);
                }
            });
        } else {
            // A host lookup failure (ERROR_HOST_LOOKUP) leaves exit false, so nothing is hidden or
            // shown; every other error code hides the web view and shows a dialog with exit set to
            // true.
            final boolean exit = !(errorCode == WebViewClient.ERROR_HOST_LOOKUP);
            final WebFragment me = this;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (exit) {
                        me.appView.getView().setVisibility(View.GONE);
                        me.displayError("Error", "访问失败，请重试", "OK", exit);
                    }
                }
            });
        }

    }

}
