/*
 * Asks for runtime permissions through XXPermissions and turns the outcome into CallBack.onSuccess
 * or onError. When the library reports a permanent denial, it first shows PermissionsDialog with
 * the tip and offers the app's permission settings page.
 */
package com.veldatix.commonlibrary.base.utils;

import android.app.Activity;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.List;

public class PermissionsUtils {

    public static void requestPerissions(Activity activity, String[] permissions, String permissionsTip, CallBack callBack) {
        XXPermissions.with(activity)
                .permission(permissions)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // all is true only when every requested permission was granted; a partial
                        // grant reports onError(false).
                        if (all) {
                            if (callBack != null) callBack.onSuccess();
                        } else {
                            if (callBack != null)
                                callBack.onError(false);
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // After a permanent denial the system prompt no longer appears, so the
                        // dialog points the user to settings instead of asking again.
                        if (never) {
                            // Not cancelable and with its title shown, so the user must tap one of
                            // the two buttons; the empty labels leave both buttons with empty
                            // text.
                            PermissionsDialog.getInstance().show(activity, permissionsTip, false, true, "", "", new PermissionsDialog.IPermissionClickCallback() {
                                @Override
                                public void onClickYes() {
                                    // onError(true) tells the caller that settings were opened, so
                                    // it can check again when the user returns; the outcome of the
                                    // settings screen is not reported here.
                                    XXPermissions.startPermissionActivity(activity, permissions);
                                    if (null != callBack) {
                                        callBack.onError(true);
                                    }
                                }

                                @Override
                                public void onClickNo() {
                                    if (null != callBack)
                                        callBack.onError(false);
                                }
                            });
                        } else {
                            if (callBack != null)
                                callBack.onError(false);
                        }
                    }
                });
    }

    public interface CallBack {
        void onSuccess();

        /**
         * openSetting is true only when the user chose to open settings from the permanent-denial
         * dialog.
         */
        void onError(boolean openSetting);
    }
}
