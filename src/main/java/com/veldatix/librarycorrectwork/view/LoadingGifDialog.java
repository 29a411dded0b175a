/*
 * Shows a loading dialog themed with the LoadDialog style, with an optional animated indicator and
 * an optional message. Unlike the shared loading dialog, this class is created per caller, so each
 * instance tracks only its own dialog and view. A show call while that dialog is visible returns
 * it as is; dismiss hides it and drops the reference so the next show builds a new one.
 */
package com.veldatix.librarycorrectwork.view;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.veldatix.librarycorrectwork.R;

/**
 * desc   : 显示等待的Dialog
 */
public class LoadingGifDialog {

    private AlertDialog mDialog = null;
    private View mView = null;


    public AlertDialog show(android.content.Context context) {
        return createAndShowDialog(context, "loading...", true, true);
    }

    public AlertDialog show(android.content.Context context, boolean hasPb, boolean isCancelable) {
        return createAndShowDialog(context, "loading...", hasPb, isCancelable);
    }

    public AlertDialog show(android.content.Context context, String msg, boolean hasPb, boolean isCancelable) {
        return createAndShowDialog(context, msg, hasPb, isCancelable);
    }

    private AlertDialog createAndShowDialog(Context context, String msg, boolean hasPb,
                                            boolean isCancelable) {

        try {
            if (mDialog != null && mDialog.isShowing()) {
                return mDialog;
            }
            mDialog = new AlertDialog.Builder(context, R.style.LoadDialog).setCancelable(isCancelable)
                    .create();
            Window window = mDialog.getWindow();
            // A transparent window background leaves only the custom layout visible, without the
            // default dialog frame.
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
            mDialog.show();

            mView = View.inflate(context, R.layout.dialog_gif_loading, null);
            if (!hasPb) {
                mView.findViewById(R.id.gifview).setVisibility(View.GONE);
            }

            // Installed after show() because AlertDialog sets up its own layout on first show and
            // would replace a view set earlier.
            mDialog.setContentView(mView);

            TextView tv = mView.findViewById(R.id.tv);
            // A null or empty message hides the text view rather than leaving blank space.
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
        // A dialog that exists but is no longer showing stays referenced; if dismiss throws, the
        // reference is kept too.
        if (mDialog.isShowing()) {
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
