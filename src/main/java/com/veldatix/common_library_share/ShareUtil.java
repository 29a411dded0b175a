/*
 * Wraps the Umeng social SDK to share either a web link or an image to QQ, QZone, WeChat, WeChat
 * Moments or Sina Weibo, and can render a view's full content into an image file. The static init
 * registers platform keys with PlatformConfig. Each instance is bound to one Activity, which every
 * share and thumbnail uses. A share maps a platform name to a SHARE_MEDIA value, builds the media
 * content, and forwards the SDK's callbacks to the caller's ShareResult through MyShareListener.
 */
package com.veldatix.common_library_share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.veldatix.common_library_share.utils.BitmapUtil;
import com.veldatix.common_library_share.utils.ShareEntity;
import com.veldatix.common_library_share.utils.ShareResult;
import com.veldatix.common_library_share.utils.UmengRegisterOption;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareUtil {

    private Activity mActivity;//上下文
    private AlertDialog dialog;//进度框

    public ShareUtil(Activity activity) {
        this.mActivity = activity;
        // Builds the dialog up front with an empty title, which hides its text view, starts the
        // loading animation and allows back-cancel. The field is null if building the dialog
        // threw.
        this.dialog = creatDialog(activity, "", true, true);
    }

    /**
     * 初始化
     *
     * @param context
     * @param mUmengRegisterOption Umeng的相关数据
     */
    public static void init(Context context, UmengRegisterOption mUmengRegisterOption) {

        // A platform is registered only when all of its values are non-empty. TextUtils.isEmpty
        // treats null as empty, so a partly filled option silently skips that platform.
        if (!TextUtils.isEmpty(mUmengRegisterOption.getQQID()) && !TextUtils.isEmpty(mUmengRegisterOption.getQQKEY())) {
            PlatformConfig.setQQZone(mUmengRegisterOption.getQQID(), mUmengRegisterOption.getQQKEY());
        }

        if (!TextUtils.isEmpty(mUmengRegisterOption.getWEIXINID()) && !TextUtils.isEmpty(mUmengRegisterOption.getWEIXINKEY())) {
            PlatformConfig.setWeixin(mUmengRegisterOption.getWEIXINID(), mUmengRegisterOption.getWEIXINKEY());
        }

        // Sina needs a third value, getSINAURL(), besides the id and the key.
        if (!TextUtils.isEmpty(mUmengRegisterOption.getSINAID()) && !TextUtils.isEmpty(mUmengRegisterOption.getSINAKEY()) && !TextUtils.isEmpty(mUmengRegisterOption.getSINAURL())) {
            PlatformConfig.setSinaWeibo(mUmengRegisterOption.getSINAID(), mUmengRegisterOption.getSINAKEY(), mUmengRegisterOption.getSINAURL());
        }
        // Runs after the PlatformConfig calls and fetches the UMShareAPI instance for the given
        // context.
        UMShareAPI.get(context);
    }

    /**
     * Inner class that adapts the SDK's four callbacks to ShareResult, mapping onResult to
     * onSuccess and dropping the platform argument. A null ShareResult turns every callback into a
     * no-op.
     */
    class MyShareListener implements UMShareListener {
        private ShareResult mShareResult;

        public MyShareListener(ShareResult shareResult) {
            mShareResult = shareResult;
        }

        @Override
        public void onStart(SHARE_MEDIA share_media) {
            if (mShareResult != null) {
                mShareResult.onStart();
            }
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            if (mShareResult != null) {
                mShareResult.onSuccess();
            }
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            if (mShareResult != null) {
                mShareResult.onError(throwable);
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            if (mShareResult != null) {
                mShareResult.onCancel();
            }
        }
    }

    /**
     * 截长图
     *
     * @param view    里面包裹的是ScrollView 得到他的子控件
     * @param picName 截取的图片名称或者路径
     * @return
     */
    public String clipLongWebView(View view, String picName) {
        // UNSPECIFIED in both directions lets the view report its full content size instead of a
        // size clipped to its parent. For example, content 3000 px tall measures 3000 px even on a
        // 1920 px screen.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Lays the view out at exactly that measured size from the origin, so all of its content
        // is drawn.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        // BitmapUtil receives the same measured width and height used for the layout.
        Bitmap bitmap = BitmapUtil.convertViewToBitmap(view, view.getMeasuredWidth(), view.getMeasuredHeight());
        // Returns whatever BitmapUtil.bmpToFile gives for the bitmap and the name.
        String pitures = BitmapUtil.bmpToFile(bitmap, picName);
        return pitures;
    }

    /**
     * 分享URL
     *
     * @param socialName
     */
    public void playShareUrl(String socialName, ShareEntity shareEntity, ShareResult shareResult) {

        // 分享URL
        UMWeb web = new UMWeb(shareEntity.getShareContent());
        web.setTitle(shareEntity.getTitleStr());
        // An iconId of 0 means no custom icon, so the bundled launcher drawable becomes the
        // thumbnail.
        web.setThumb(new UMImage(mActivity, shareEntity.getIconId() != 0 ? shareEntity.getIconId() : R.drawable.share_ic_launcher));
        web.setDescription(shareEntity.getDescriptionStr());
        ShareContent speceicContent = new ShareContent();
        speceicContent.mMedia = web;

        // Matching is exact and case-sensitive. Any other name leaves share_media null, and a null
        // socialName throws NullPointerException.
        SHARE_MEDIA share_media = null;
        if (socialName.equals("QQ")) {
            share_media = SHARE_MEDIA.QQ.toSnsPlatform().mPlatform;
        } else if (socialName.equals("QZONE")) {
            share_media = SHARE_MEDIA.QZONE.toSnsPlatform().mPlatform;
        } else if (socialName.equals("WEIXIN")) {
            share_media = SHARE_MEDIA.WEIXIN.toSnsPlatform().mPlatform;
        } else if (socialName.equals("WXCIRCLE")) {
            share_media = SHARE_MEDIA.WEIXIN_CIRCLE.toSnsPlatform().mPlatform;
        } else if (socialName.equals("SINA")) {
            share_media = SHARE_MEDIA.SINA.toSnsPlatform().mPlatform;
        }
        // Sends a fixed text together with the web media. The callback wraps shareResult, which
        // may be null.
        new ShareAction(mActivity).withText("示例应用")
                .setPlatform(share_media)
                .setShareContent(speceicContent)
                .setCallback(new MyShareListener(shareResult))
                .share();
    }

    /**
     * 分享图片
     *
     * @param socialName
     */
    public void playShareImage(String socialName, ShareEntity shareEntity, ShareResult shareResult) {

        // 分享Image
        UMImage image = new UMImage(mActivity, shareEntity.getShareContent());
        // Here shareContent was given to UMImage as the image source, whereas playShareUrl uses
        // the same value as the link.
        image.setTitle(shareEntity.getTitleStr());

        // A non-zero iconId is used as the thumbnail; otherwise the launcher icon is used.
        image.setThumb(new UMImage(mActivity, shareEntity.getIconId() != 0 ? shareEntity.getIconId() : R.drawable.share_ic_launcher));
        image.setDescription(shareEntity.getDescriptionStr());
        ShareContent speceicContent = new ShareContent();
        speceicContent.mMedia = image;

        // Same name-to-platform mapping as playShareUrl, including the null result for unknown
        // names.
        SHARE_MEDIA share_media = null;
        if (socialName.equals("QQ")) {
            share_media = SHARE_MEDIA.QQ.toSnsPlatform().mPlatform;
        } else if (socialName.equals("QZONE")) {
            share_media = SHARE_MEDIA.QZONE.toSnsPlatform().mPlatform;
        } else if (socialName.equals("WEIXIN")) {
            share_media = SHARE_MEDIA.WEIXIN.toSnsPlatform().mPlatform;
        } else if (socialName.equals("WXCIRCLE")) {
            share_media = SHARE_MEDIA.WEIXIN_CIRCLE.toSnsPlatform().mPlatform;
        } else if (socialName.equals("SINA")) {
            share_media = SHARE_MEDIA.SINA.toSnsPlatform().mPlatform;
        }
        // Same send step as playShareUrl, except that the media is the image.
        new ShareAction(mActivity).withText("示例应用")
                .setPlatform(share_media)
                .setShareContent(speceicContent)
                .setCallback(new MyShareListener(shareResult))
                .share();
    }


    /**
     * 返回进度框
     *
     * @param context     上下文
     * @param str         标题
     * @param ivImgIsShow 是否展示加载动画
     * @param backFlag    是否可以返回取消
     */
    private AlertDialog creatDialog(Context context, String str, boolean ivImgIsShow, boolean backFlag) {
        // Stays null if inflation or building fails, because the catch only prints the stack
        // trace. A failure after create() returns a partly configured dialog.
        AlertDialog myDialog = null;//Dialog
        try {
            // The layout must contain views with ids iv and tv. If one is missing, findViewById
            // returns null, the next call throws inside the try, and the exception is swallowed.
            final View view = View.inflate(context, R.layout.share_view_loading, null);
            //加载动画资源ID
            if (ivImgIsShow) {
                //设置加载动画
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.share_anim_loading);
                view.findViewById(R.id.iv).startAnimation(animation);
            } else {
                view.findViewById(R.id.iv).setVisibility(View.GONE);
            }
            // backFlag decides whether a back press can cancel the dialog.
            myDialog = new AlertDialog.Builder(context).setCancelable(backFlag).setView(view).create();
            Window window = myDialog.getWindow();
            // getWindow can return null, so the transparent background is applied only when a
            // window exists.
            if (null != window) {
                //设置背景透明
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
            //设置文字
            TextView tv = (TextView) view.findViewById(R.id.tv);
            // Null or empty text hides the label instead of showing a blank line.
            if (!TextUtils.isEmpty(str)) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(str);
            } else {
                tv.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myDialog;
    }
}
