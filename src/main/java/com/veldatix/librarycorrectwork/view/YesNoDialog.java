/*
 * Shows a confirmation dialog with a message and two buttons through one shared instance, and
 * reports the user's choice to an optional callback. Every show call builds and shows a new dialog
 * and points the shared field at it. Each button dismisses its own dialog, clears the field if it
 * still refers to that dialog, and then invokes the callback. dismiss() closes whichever dialog
 * the field currently refers to.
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
 * desc   : 显示YesNo的Dialog
 */
public class YesNoDialog {


    private static YesNoDialog instance = null;
    private AlertDialog mDialog = null;

    private YesNoDialog() {
    }

    /**
     * Lazily creates the single instance under the class lock.
     */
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

    public AlertDialog show(Context context, String msg, boolean isCancelable, IYesNoClickCallback callback) {
        return createAndShowDialog(context, msg, isCancelable, null, null, callback);
    }

    public AlertDialog show(Context context, String msg, boolean isCancelable, String yesStr, String NoStr, IYesNoClickCallback callback) {
        return createAndShowDialog(context, msg, isCancelable, yesStr, NoStr, callback);
    }

    /**
     * Empty message and button texts fall back to built-in defaults; other texts are trimmed. A
     * null callback makes both buttons only close the dialog.
     */
    private AlertDialog createAndShowDialog(Context context, String msg, boolean isCancelable,
                                            String yesStr, String NoStr, IYesNoClickCallback callback) {

        mDialog = new AlertDialog.Builder(context).setCancelable(isCancelable).create();
        // Captured by the click listeners so each button closes the dialog it belongs to, even
        // after a later show has replaced mDialog.
        final AlertDialog dialog = mDialog;
        Window window = mDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        mDialog.show();

        View view = View.inflate(context, R.layout.dialog_yes_no, null);

        // Must follow show(): AlertDialog builds its own layout on first show and would overwrite
        // a view set before it.
        mDialog.setContentView(view);

        TextView tvMsg = view.findViewById(R.id.tvMsg);
        TextView tvYes = view.findViewById(R.id.tvYes);
        TextView tvNo = view.findViewById(R.id.tvNo);

        msg = TextUtils.isEmpty(msg) ? "提示" : msg.trim();
        tvMsg.setText(msg);

        yesStr = TextUtils.isEmpty(yesStr) ? "确定" : yesStr.trim();
        tvYes.setText(yesStr);

        NoStr = TextUtils.isEmpty(NoStr) ? "取消" : NoStr.trim();
        tvNo.setText(NoStr);

        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback lets the callback open another dialog without
                // that dialog being cleared here; the identity check leaves a newer dialog's
                // reference intact.
                dialog.dismiss();
                if (mDialog == dialog) {
                    mDialog = null;
                }
                if (callback != null) {
                    callback.onClickYes();
                }
            }
        });

        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (mDialog == dialog) {
                    mDialog = null;
                }
                if (callback != null) {
                    callback.onClickNo();
                }
            }
        });


        return mDialog;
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


    /**
     * 回调接口
     */
    public interface IYesNoClickCallback {

        void onClickYes();

        void onClickNo();

    }


}
