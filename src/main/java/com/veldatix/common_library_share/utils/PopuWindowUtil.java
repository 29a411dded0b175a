/*
 * Shows a full-screen share sheet over an activity and reports which of five share targets the
 * user picked. shareUrlWindow inflates the layout into a PopupWindow and wires each target button
 * to call ShareUrlCallBack.shareMethod with a ShareConfig key and the given URL. It then shows the
 * window over the content view and slides the bar in with animationShow. Each of the five buttons,
 * and a tap on the surrounding frame, runs animationHide, which slides the bar out and dismisses
 * the window when the animation ends. The popup and bar live only in the listeners that capture
 * them, so the class keeps no static state.
 */
package com.veldatix.common_library_share.utils;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.veldatix.common_library_share.R;

public class PopuWindowUtil {



    public static void shareUrlWindow(final Activity context, View dropView, final String url,final ShareUrlCallBack shareUrlCallBack){
        ScreenMeasureUtil.init(context);
        View view = LayoutInflater.from(context).inflate(R.layout.share_popuwindow_shareurl_layout,null);
        // MATCH_PARENT in both directions makes the popup cover the screen, so the frame around
        // the bar can catch taps outside the bar.
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // A non-null background, even a transparent one, is what lets PopupWindow dismiss on
        // outside touches and the back key on older Android versions.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        FrameLayout frLayout = view.findViewById(R.id.fr_layout);
        TextView tvQq  = view.findViewById(R.id.tv_qq);
        TextView tvQzone  = view.findViewById(R.id.tv_qzone);
        TextView tvWeixin  = view.findViewById(R.id.tv_weixin);
        TextView tvWxcircle  = view.findViewById(R.id.tv_wxcircle);
        TextView tvSina  = view.findViewById(R.id.tv_sina);
        // Declared final so the click listeners can capture it; the show and hide animations move
        // only this bar, not the whole popup.
        final LinearLayout ll_share_bar = view.findViewById(R.id.ll_share_bar);
        tvQq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before the hide animation starts, so the share action begins
                // while the sheet is still sliding out.
                shareUrlCallBack.shareMethod(ShareConfig.QQ,url);
                animationHide(ll_share_bar,popupWindow);
            }
        });
        tvQzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareUrlCallBack.shareMethod(ShareConfig.QZONE,url);
                animationHide(ll_share_bar,popupWindow);
            }
        });
        tvWeixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareUrlCallBack.shareMethod(ShareConfig.WEIXIN,url);
                animationHide(ll_share_bar,popupWindow);
            }
        });
        tvWxcircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareUrlCallBack.shareMethod(ShareConfig.WXCIRCLE,url);
                animationHide(ll_share_bar,popupWindow);
            }
        });
        tvSina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareUrlCallBack.shareMethod(ShareConfig.SINA,url);
                animationHide(ll_share_bar,popupWindow);
            }
        });
        // A tap on the frame around the bar closes the sheet without calling the callback.
        frLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animationHide(ll_share_bar,popupWindow);
            }
        });
        // Shows the window over the activity's content view; the bar then slides in from below
        // through animationShow.
        popupWindow.showAtLocation((View) context.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.BOTTOM,0,0);
        animationShow(ll_share_bar);
    }


    /**
     * Slides targetView up into place over 300 ms: the value runs from 1 to 0 and is multiplied by
     * the view's current height, so a 200 px bar starts at translationY 200, fully below its spot,
     * and ends at 0.
     */
    private static void animationShow(final View targetView) {
        ValueAnimator va = ObjectAnimator.ofFloat(1.0f, 0.0f);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float value = (Float) animation.getAnimatedValue();
                targetView.setTranslationY(value*targetView.getHeight());
            }
        });
        va.setDuration(300);
        va.start();
    }

    /**
     * Reverse of animationShow: the value goes from 0 to 1 over 300 ms, pushing the bar down by up
     * to its full height, and then the popup is dismissed.
     */
    private static void animationHide(final View targetView,final PopupWindow pop) {
        ValueAnimator va = ObjectAnimator.ofFloat(0.0f, 1.0f);
        va.setDuration(300);
        va.start();
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float value = (Float) animation.getAnimatedValue();
                // When the value reaches 1.0 the popup is dismissed instead of moving the bar
                // further.
                if(value==1.0){
                    pop.dismiss();
                }else {
                    targetView.setTranslationY(value * targetView.getHeight());
                }
            }
        });
    }


    /**
     * Receives the chosen target as one of the ShareConfig keys, together with the URL given to
     * shareUrlWindow.
     */
    public interface ShareUrlCallBack{
        public void shareMethod(String type,String url);

    }
}
