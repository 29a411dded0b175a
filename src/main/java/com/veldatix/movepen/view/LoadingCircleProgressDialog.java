/*
 * Shows one shared, non-cancelable dialog with a donut progress indicator that callers update
 * while it is up. show() builds and displays the dialog unless one is already visible, and stores
 * the dialog, its view and the indicator in the singleton. setProgress() writes to that indicator
 * and dismiss() closes the dialog, so calls run show(), then setProgress() as often as needed,
 * then dismiss().
 */
package com.veldatix.movepen.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.veldatix.ebagteacher.R;
import com.github.lzyzsd.circleprogress.DonutProgress;

public class LoadingCircleProgressDialog {

    private static LoadingCircleProgressDialog instance;
    private AlertDialog mDialog = null;
    private View mView = null;
    private DonutProgress progress;

    private LoadingCircleProgressDialog() {

    }

    public static LoadingCircleProgressDialog getInstance() {
        synchronized (LoadingCircleProgressDialog.class) {
            if (instance == null) {
                instance = new LoadingCircleProgressDialog();
            }
        }
        return instance;
    }

    public AlertDialog show(Context context) {
        return createAndShowDialog(context, false);
    }

    private AlertDialog createAndShowDialog(Context context, boolean cancelable) {
        try {
            // While the dialog is visible, a repeated show() returns it instead of stacking a
            // second one.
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
            mView = View.inflate(context, R.layout.dialog_circle_progress, null);
            // The view is set only after show(), since an AlertDialog installs its own layout when
            // first shown, which would replace a view set earlier.
            mDialog.setContentView(mView);
            progress = (DonutProgress) mView.findViewById(R.id.donut_progress);
        } catch (Exception e) {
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

    public void setProgress(int p){
        // Does nothing until a show() has inflated the layout and found the indicator.
        if (progress != null){
            progress.setProgress(p);
        }
    }
}
