/*
 * Shows one shared loading dialog with an optional spinner and an optional message line. Every
 * show() overload goes through createAndShowDialog, which returns the visible dialog if there is
 * one, or else builds and shows a new dialog, inflates the layout and hides the spinner or text as
 * asked. The shorter overloads use "loading..." as the message, and the one-argument form also
 * shows the spinner and makes the dialog cancelable. A dismiss listener clears the stored dialog
 * and view whenever the current dialog closes, including when the user cancels it.
 */
package com.veldatix.movepen.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.veldatix.ebagteacher.R;

public class LoadingDialog {

    private static LoadingDialog instance;
    private AlertDialog mDialog = null;
    private View mView = null;

    private LoadingDialog() {

    }

    public static LoadingDialog getInstance() {
        synchronized (LoadingDialog.class) {
            if (instance == null) {
                instance = new LoadingDialog();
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
            mDialog = new AlertDialog.Builder(context)
                    .setCancelable(cancelable)
                    .create();
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    // The identity check keeps a late callback from an older dialog from clearing
                    // fields that now belong to a newer one.
                    if (mDialog == d) {
                        mDialog = null;
                        mView = null;
                    }
                }
            });
            Window window = mDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
            // Content is set after show() because the AlertDialog installs its own layout when
            // first shown, which would replace an earlier view.
            mDialog.show();
            mView = View.inflate(context, R.layout.dialog_loading, null);
            if (!showCircle) {
                mView.findViewById(R.id.pb).setVisibility(View.GONE);
            }
            mDialog.setContentView(mView);
            TextView tv = (TextView) mView.findViewById(R.id.tv);
            // A null or empty msg hides the text view entirely instead of leaving a blank line.
            if (!TextUtils.isEmpty(msg)) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(msg);
            } else {
                tv.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any failure is printed, and whatever mDialog then holds is returned, which may be
            // null or a dialog that never showed.
            e.printStackTrace();
        }
        return mDialog;
    }

    public View getDialogView(){
        return mView;
    }

    public void dismiss() {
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
