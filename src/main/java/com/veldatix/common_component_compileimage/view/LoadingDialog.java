/*
 * Keeps one AlertDialog that shows a loading layout with an optional animated icon and a text
 * line. The dialog and its inflated view are held in fields so the same instance can be reused,
 * queried and dismissed. Every show overload goes through createAndShowDialog, defaulting the text
 * to a loading message; the one-argument form also animates the icon and allows cancel.
 */
package com.veldatix.common_component_compileimage.view;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.veldatix.common_component_compileimage.R;

/**
 * 进度提示框
 */
public class LoadingDialog {
    private AlertDialog mDialog = null;
    private View mView = null;

    public AlertDialog show(Context context) {
        return createAndShowDialog(context, "正在加载...", true, true);
    }

    public AlertDialog show(Context context, boolean isShow, boolean isCloseAble) {
        return createAndShowDialog(context, "正在加载...", isShow, isCloseAble);
    }

    public AlertDialog show(Context context, String content, boolean isShow, boolean isCloseAble) {
        return createAndShowDialog(context, content, isShow, isCloseAble);
    }

    private AlertDialog createAndShowDialog(Context context, String content, boolean isShow, boolean isCloseAble) {
        try {
            // While a dialog is showing it is returned unchanged, and the new text, icon and
            // cancel arguments are ignored.
            if (null != mDialog && mDialog.isShowing()) {
                return mDialog;
            }

            mDialog = new AlertDialog.Builder(context,R.style.dialog).setCancelable(isCloseAble).create();

            // The custom view is set after show(), so it replaces the layout the AlertDialog
            // installs when first shown.
            mDialog.show();
            mView = View.inflate(context, R.layout.view_loading, null);
            if (isShow) {
                Animation loading = AnimationUtils.loadAnimation(context, R.anim.anim_loading);
                mView.findViewById(R.id.iv).startAnimation(loading);
            } else {
                // isShow false hides the icon instead of animating it.
                mView.findViewById(R.id.iv).setVisibility(View.GONE);
            }
            mDialog.setContentView(mView);


            TextView tv = (TextView) mView.findViewById(R.id.tv);
            // Null or empty content hides the text view.
            if (!TextUtils.isEmpty(content)) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(content);
            } else {
                tv.setVisibility(View.GONE);
            }



        } catch (Exception e) {
            e.printStackTrace();
        }
        // If any step threw, the exception is printed and whatever mDialog holds is returned,
        // possibly a shown dialog that is only partly set up.
        return mDialog;
    }

    public View getDialogView() {
        return mView;
    }

    public void dismiss() {
        if (null == mDialog) {
            return;
        }
        if (mDialog.isShowing()) {
            try {
                mDialog.dismiss();
                // The reference is cleared only after a dismiss that did not throw; a dialog that
                // is no longer showing stays referenced until the next show replaces it.
                mDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }
}
