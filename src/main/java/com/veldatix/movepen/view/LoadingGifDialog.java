/*
 * Shows one shared loading dialog, styled with R.style.LoadDialog, with an optional animated image
 * and an optional message. The show() overloads route to createAndShowDialog, which returns the
 * visible dialog if there is one, and otherwise builds, shows and fills a new one. The shorter
 * overloads use "loading..." as the message, and the one-argument form also shows the image and
 * makes the dialog cancelable. No dismiss listener is set, so a dialog the user cancels stays
 * referenced by mDialog and mView until the next show() replaces them.
 */
package com.veldatix.movepen.view;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.veldatix.ebagteacher.R;

public class LoadingGifDialog {

    private static LoadingGifDialog instance;
    private AlertDialog mDialog = null;
    private View mView = null;

    private LoadingGifDialog() {

    }

    public static LoadingGifDialog getInstance() {
        synchronized (LoadingGifDialog.class) {
            if (instance == null) {
                instance = new LoadingGifDialog();
            }
        }
        return instance;
    }

    public AlertDialog show(Context context) {
        return createAndShowDialog(context, "loading...", true, true);
    }

    public AlertDialog show(Context context, boolean showCircle, boolean cancelable) {
        return createAndShowDialog(context, "loading...", showCircle, cancelable);
    }

    public AlertDialog show(Context context, String msg, boolean showCircle, boolean cancelable) {
        return createAndShowDialog(context, msg, showCircle, cancelable);
    }

    private AlertDialog createAndShowDialog(Context context, String msg, boolean showCircle, boolean cancelable) {
        try {
            if (mDialog != null && mDialog.isShowing()) {
                return mDialog;
            }
            mDialog = new AlertDialog.Builder(context, R.style.LoadDialog)
                    .setCancelable(cancelable)
                    .create();
            Window window = mDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
            mDialog.show();
            mView = View.inflate(context, R.layout.dialog_gif_loading, null);
            if (!showCircle) {
                // Here showCircle hides the gifview element.
                mView.findViewById(R.id.gifview).setVisibility(View.GONE);
            }
            mDialog.setContentView(mView);
            TextView tv = (TextView) mView.findViewById(R.id.tv);
            // A null or empty msg hides the text view instead of leaving a blank line.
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

    public View getDialogView(){
        return mView;
    }

    public void dismiss() {
        // Only a dialog that is still showing is dismissed and forgotten; a cancelled one keeps
        // its reference.
        if (mDialog != null && mDialog.isShowing()) {
            try {
                mDialog.dismiss();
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
