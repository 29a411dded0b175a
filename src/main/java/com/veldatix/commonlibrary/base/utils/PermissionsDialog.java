/*
 * Shows a confirmation dialog inflated from dialog_permission, with a message and yes and no
 * labels, and reports the tapped button through IPermissionClickCallback. getInstance hands out
 * one shared instance. That instance remembers only the most recently created Dialog, and dismiss
 * closes it. Every show overload fills in defaults and delegates to createAndShowDialog.
 */
package com.veldatix.commonlibrary.base.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.veldatix.commonlibrary.base.R;

public class PermissionsDialog {
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static PermissionsDialog instance;
    /**
     * Replaced on every show call, so dismiss can reach only the newest dialog.
     */
    private Dialog mDialog = null;

    private PermissionsDialog() {
    }

    public static PermissionsDialog getInstance() {
        synchronized (PermissionsDialog.class) {
            if (instance == null) {
                instance = new PermissionsDialog();
            }
        }
        return instance;
    }

    public Dialog show(Context context, String permissionsTip) {
        // Cancelable with the title shown; null button labels set both buttons' text to an empty
        // string.
        return createAndShowDialog(context, permissionsTip, true, true, null, null, null);
    }

    public Dialog show(Context context, String permissionsTip, IPermissionClickCallback callback) {
        return createAndShowDialog(context, permissionsTip, true, true, null, null, callback);
    }

    public Dialog show(Context context, String permissionsTip, boolean cancelable, boolean showTitle,
                       IPermissionClickCallback callback) {
        return createAndShowDialog(context, permissionsTip, cancelable, showTitle, null, null, callback);
    }

    public Dialog show(Context context, String permissionsTip, boolean cancelable, boolean showTitle,
                       String strYes, String strNo, IPermissionClickCallback callback) {
        return createAndShowDialog(context, permissionsTip, cancelable, showTitle, strYes, strNo, callback);
    }

    private Dialog createAndShowDialog(Context context, String permissionsTip, boolean cancelable,
                                       boolean showTitle, String strYes, String strNo,
                                       final IPermissionClickCallback callback) {
        // A new Dialog is built on each call rather than reusing the previous one.
        mDialog = new Dialog(context);
        mDialog.setCancelable(cancelable);

        View root = View.inflate(context,R.layout.dialog_permission,null);

        mDialog.show();
        mDialog.setContentView(root);
        mDialog.getWindow();

        // GONE hides the title so it also takes no layout space.
        TextView tv_title = (TextView) root.findViewById(R.id.tv_title);
        if(!showTitle){
            tv_title.setVisibility(View.GONE);
        }
        
        TextView tvMsg = (TextView) root.findViewById(R.id.tvMsg);
        TextView tvYes = (TextView) root.findViewById(R.id.tvYes);
        TextView tvNo = (TextView) root.findViewById(R.id.tvNo);

        // Null or empty strings become empty text; other strings are trimmed first.
        tvMsg.setText(TextUtils.isEmpty(permissionsTip) ? "" : permissionsTip.trim());
        tvYes.setText(TextUtils.isEmpty(strYes) ? "" : strYes.trim());
        tvNo.setText(TextUtils.isEmpty(strNo) ? "" : strNo.trim());

        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog before running the callback, so a callback that shows another
                // dialog does not have it cleared by this dismiss.
                dismiss();
                if (callback != null) {
                    callback.onClickYes();
                }
            }
        });

        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (callback != null) {
                    callback.onClickNo();
                }
            }
        });

        return mDialog;
    }

    /**
     * Does nothing when there is no dialog or it is not showing. mDialog is cleared only after a
     * showing dialog is dismissed without error.
     */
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

    public interface IPermissionClickCallback {
        void onClickYes();

        void onClickNo();
    }
}
