/*
 * Shows a confirmation dialog with a message and two buttons, and reports the chosen button
 * through IYesNoClickCallback. Unlike the loading dialogs, each show() builds a new dialog even
 * when one is visible and overwrites mDialog with it, so the singleton tracks only the most recent
 * one. Each button first closes its own dialog and then calls the callback, so the callback runs
 * after the dialog is gone.
 */
package com.veldatix.movepen.view;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.veldatix.ebagteacher.R;

public class YesNoDialog {

    private AlertDialog mDialog = null;

    private static YesNoDialog instance;

    private YesNoDialog() {

    }

    public static YesNoDialog getInstance() {
        synchronized (YesNoDialog.class) {
            if (instance == null) {
                instance = new YesNoDialog();
            }
        }
        return instance;
    }

    public AlertDialog show(Context context, String msg) {
        return createAndShowDialog(context, msg, true, null, null, null);
    }

    public AlertDialog show(Context context, String msg, IYesNoClickCallback callback) {
        return createAndShowDialog(context, msg, true, null, null, callback);
    }

    public AlertDialog show(Context context, String msg, boolean cancelable, IYesNoClickCallback callback) {
        return createAndShowDialog(context, msg, cancelable, null, null, callback);
    }

    public AlertDialog show(Context context, String msg, boolean cancelable, String yesBtn, String noBtn, IYesNoClickCallback callback) {
        return createAndShowDialog(context, msg, cancelable, yesBtn, noBtn, callback);
    }

    private AlertDialog createAndShowDialog(Context context, String msg, boolean cancelable, String yesBtn, String noBtn, final IYesNoClickCallback callback) {
        mDialog = new AlertDialog.Builder(context)
                .setCancelable(cancelable)
                .create();
        // Captured so the click handlers still close the dialog they belong to after a later
        // show() has replaced mDialog.
        final AlertDialog dialog = mDialog;
        Window win = mDialog.getWindow();
        if (win != null) {
            win.setBackgroundDrawableResource(android.R.color.transparent);
        }
        mDialog.show();
        View view = View.inflate(context, R.layout.dialog_yes_no, null);
        mDialog.setContentView(view);
        TextView tvMsg = (TextView) view.findViewById(R.id.tvMsg);
        TextView tvYes = (TextView) view.findViewById(R.id.tvYes);
        TextView tvNo = (TextView) view.findViewById(R.id.tvNo);
        // Blank text falls back to defaults: "提示" for the message, "确定" for yes and "取消" for no.
        // Given text is trimmed, so "  OK " shows as "OK".
        tvMsg.setText(TextUtils.isEmpty(msg) ? "提示" : msg.trim());
        tvYes.setText(TextUtils.isEmpty(yesBtn) ? "确定" : yesBtn.trim());
        tvNo.setText(TextUtils.isEmpty(noBtn) ? "取消" : noBtn.trim());
        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If this is still the current dialog, dismiss() also clears mDialog; otherwise
                // only this older dialog closes and the newer reference stays.
                if (dialog == mDialog) { dismiss(); } else { dialog.dismiss(); }
                if (callback != null) {
                    callback.onClickYes();
                }
            }
        });
        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog == mDialog) { dismiss(); } else { dialog.dismiss(); }
                if (callback != null) {
                    callback.onClickNo();
                }
            }
        });
        return mDialog;
    }

    /**
     * Closes only the most recent dialog; older ones still on screen cannot be reached through
     * here.
     */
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

    /**
     * A null callback is allowed; the buttons then only close the dialog.
     */
    public interface IYesNoClickCallback {

        void onClickYes();

        void onClickNo();

    }
}
