/*
 * Shows a dialog with a transparent background, a fixed size taken from dimension resources and a
 * cancel view that closes it. It keeps the last dialog it made, so that dialog can later be
 * dismissed or queried.
 */
package com.veldatix.ebag.ui.live.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.veldatix.ebagteacher.R;

/**
 * 存储空间不足弹窗
 */
public class LocalSpaceNoticeDialog {

    private AlertDialog mDialog = null;
    private boolean isShowing = false;		//记录状态

    /**
     * 弹出dialog
     * @param context 上下文
     * @param canceledOnTouchOutside dialog 是否可取消
     * @return 弹窗对象
     */
    public AlertDialog show(Context context, boolean canceledOnTouchOutside) {
        AlertDialog dialog = createAndShowDialog(context, canceledOnTouchOutside);
        return dialog;
    }

    private  AlertDialog createAndShowDialog(Context context, boolean canceledOnTouchOutside) {
        // The flag passed in sets whether the dialog can be cancelled at all, for example by the
        // back key; each call makes a new dialog and the field keeps only the latest one, so an
        // earlier dialog is not dismissed here.
        mDialog = new AlertDialog.Builder(context).setCancelable(canceledOnTouchOutside).create();
        Window window = mDialog.getWindow();
        // The window's background and size and the content view are applied after show(); a null
        // window skips the sizing.
        mDialog.show();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = (int) context.getResources().getDimension(R.dimen.dialog_record_setting_width);
            params.height = (int) context.getResources().getDimension(R.dimen.dialog_record_setting_height);
            window.setAttributes(params);
        }

        View rootView = View.inflate(context, R.layout.dialog_space_notice, null);
        mDialog.setContentView(rootView);
        TextView cancel = rootView.findViewById(com.veldatix.webmodule.R.id.tv_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        isShowing = true;
        return mDialog;
    }

    /**
     * dismiss dialog
     */
    public void dismiss() {
        // Nothing to do when no dialog has been shown yet.
        if (mDialog == null)
            return ;

        // A dialog that is no longer showing is left alone, and the field keeps referring to it.
        if (mDialog.isShowing()) {
            try {
                mDialog.dismiss();
                mDialog = null;
                // The showing flag is cleared only when the dialog was actually showing and
                // dismissed without error; a dialog closed another way leaves the field true, so
                // isShowing() also checks the dialog itself.
                isShowing = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isShowing() {
        return isShowing && mDialog != null && mDialog.isShowing();
    }

}
