/*
 * Shows one app-wide loading dialog built from a custom layout with an optional progress indicator
 * and message. getInstance hands out a single shared instance whose fields hold the current dialog
 * and its inflated view, so repeated show calls while it is visible return the same dialog instead
 * of stacking new ones. show builds the dialog, shows it, then installs the layout; dismiss or the
 * dismiss listener clears the state so the next show creates a fresh dialog.
 */
package com.veldatix.librarycorrectwork.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.veldatix.librarycorrectwork.R;

/**
 * desc   : 显示等待的Dialog
 */
public class LoadingDialog {


    private static LoadingDialog instance = null;
    private AlertDialog mDialog = null;

    private View mView = null;

    private LoadingDialog() {
    }

    /**
     * Lazily creates the shared instance under the class lock, so concurrent first calls still
     * produce exactly one.
     */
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

    public AlertDialog show(Context context, boolean hasPb, boolean isCancelable) {
        return createAndShowDialog(context, "loading...", hasPb, isCancelable);
    }

    public AlertDialog show(Context context, String msg, boolean hasPb, boolean isCancelable) {
        return createAndShowDialog(context, msg, hasPb, isCancelable);
    }

    /**
     * When a dialog is already showing it is returned unchanged, ignoring the new message and
     * flags. Any exception is printed and swallowed, so the return may be null or a dialog whose
     * setup stopped part way.
     */
    private AlertDialog createAndShowDialog(Context context, String msg, boolean hasPb,
                                            boolean isCancelable) {

        try {
            if (mDialog != null && mDialog.isShowing()) {
                return mDialog;
            }

            mDialog = new AlertDialog.Builder(context).setCancelable(isCancelable).create();
            // Clears state only when the dismissed dialog is still the current one, so a late
            // dismiss of an older dialog cannot wipe a newer one.
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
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
            mDialog.show();

            mView = View.inflate(context, R.layout.dialog_loading, null);
            if (!hasPb) {
                mView.findViewById(R.id.pb).setVisibility(View.GONE);
            }

            mDialog.setContentView(mView);

            TextView tv = mView.findViewById(R.id.tv);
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

    /**
     * Returns the view of the last created dialog; null before the first show and after the
     * dialog is dismissed or cancelled.
     */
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
