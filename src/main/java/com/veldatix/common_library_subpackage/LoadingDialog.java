/*
 * Shows one loading dialog over a transparent window, built from the view_loading layout with an
 * optional animated image and an optional message. All three show overloads go through
 * createAndShowDialog. While a dialog is showing, createAndShowDialog returns it unchanged and
 * ignores the new arguments. mDialog and mView keep the latest dialog and its view until dismiss.
 */
package com.veldatix.common_library_subpackage;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class LoadingDialog {
    private AlertDialog mDialog = null;
    private View mView = null;

    public LoadingDialog() {
    }

    /**
     * Uses the default loading text, with animation on and the dialog cancelable.
     */
    public AlertDialog show(Context c) {
        return createAndShowDialog(c, "正在加载...", true, true);
    }

    public AlertDialog show(Context c, boolean isAnimation, boolean cancelable) {
        return createAndShowDialog(c, "正在加载...", isAnimation, cancelable);
    }

    public AlertDialog show(Context c, String msg, boolean isAnimation, boolean cancelable) {
        return createAndShowDialog(c, msg, isAnimation, cancelable);
    }

    private AlertDialog createAndShowDialog(Context c, String msg, boolean isAnimation, boolean cancelable) {
        try {
            if (null != mDialog && mDialog.isShowing()) {
                return mDialog;
            }
            // Reached when no dialog exists or the last one is hidden, so a hidden dialog is
            // replaced rather than shown again.
            mDialog = new AlertDialog.Builder(c).setCancelable(cancelable).create();
            Window window = mDialog.getWindow();
            if (null != window) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
            // setContentView is called only after show, once the dialog's window has been created.
            mDialog.show();

            mView = View.inflate(c, R.layout.view_loading, null);
            // With animation off the image is removed from the layout entirely, not just made
            // invisible.
            if (isAnimation) {
                Animation anim_loading = AnimationUtils.loadAnimation(c, R.anim.anim_loading);
                mView.findViewById(R.id.iv).startAnimation(anim_loading);
            } else {
                mView.findViewById(R.id.iv).setVisibility(View.GONE);
            }

            mDialog.setContentView(mView);
            TextView tv = (TextView) mView.findViewById(R.id.tv);
            if (!TextUtils.isEmpty(msg)) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(msg);
            } else {
                tv.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mDialog;
    }


    public View getDialogView() {
        return mView;
    }

    public void dismiss() {
        if (mDialog == null) {
            return;
        }
        if (mDialog.isShowing()) {
            try {
                mDialog.dismiss();
                // The reference is cleared only when the dialog was showing; a hidden dialog stays
                // referenced and isShowing reports false.
                mDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isShowing() {
        if (null != mDialog && mDialog.isShowing()) {
            return true;
        }
        return false;
    }

}
