/*
 * Shows short toasts through one reused Toast per style, bottom default or centred, held in static
 * fields. The first call creates the toast with the context it is given, and later calls only
 * replace the text and show it again. Rapid messages therefore update a single toast instead of
 * queueing several.
 */
package com.veldatix.common_component_compileimage.utils;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {
    private static Toast toast = null;

    public static void showToast(Context context, String msg) {
        if (context != null && msg != null) {
            if (toast == null) {
                toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            }
            toast.setText(msg);
            toast.show();
        } else {
            Log.i("iiii", "context 为空");
        }
    }

    private static Toast centerToast = null;

    public static void showToastCenter(Context context, String msg) {
        if (context != null && msg != null) {
            if (centerToast == null) {
                centerToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                centerToast.setDuration(Toast.LENGTH_SHORT);
                // Gravity is set only when the toast is created, and it persists because the same
                // instance is reused.
                centerToast.setGravity(Gravity.CENTER, 0, 0);
            }
            centerToast.setText(msg);
            centerToast.show();
        } else {
            Log.i("iiii", "context 为空");
        }
    }
}
