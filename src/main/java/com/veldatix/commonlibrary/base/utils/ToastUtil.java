/*
 * Shows short toasts through reused Toast objects: one for plain and positioned messages, and
 * another fixed at the screen center. Each object is created on first use, and afterwards only its
 * text changes, so a new message replaces the one on screen instead of queuing behind it.
 */
package com.veldatix.commonlibrary.base.utils;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {
    private Toast mToast;
    private Toast centerToast;

    private Context context;

    public ToastUtil(Context context) {
        this.context = context;
    }

    private Context getContext() {
        return this.context;
    }

    public void showToast(String showMsg) {
        if (context != null && showMsg != null) {
            // Created once; later calls only swap the text through setText.
            if (mToast == null) {
                mToast = Toast.makeText(context, showMsg, Toast.LENGTH_SHORT);
            }
            mToast.setText(showMsg);
            mToast.show();
        } else {
            Log.i("iiii", "context 为空");
        }

    }

    /**
     * The gravity and offset set here stay on the shared mToast, so later plain showToast calls
     * also appear at this position.
     */
    public void showToast(String showMsg, int startX, int startY) {
        if (mToast == null) {
            mToast = Toast.makeText(getContext(), showMsg, Toast.LENGTH_SHORT);
        }
        mToast.setText(showMsg);
        mToast.setGravity(Gravity.LEFT | Gravity.TOP, startX, startY);
        mToast.show();
    }

    /**
     * Toast looks up the string resource itself, both when it creates the toast and in setText.
     */
    public void showToast(int resouceId) {
        if (mToast == null) {
            mToast = Toast.makeText(getContext(), resouceId, Toast.LENGTH_SHORT);
        }
        mToast.setText(resouceId);
        mToast.show();
    }

    /**
     * The passed context is used only when centerToast is first created; later calls reuse that
     * toast, and its center gravity is set once at creation.
     */
    public void showToastCenter(Context context, String showMsg) {
        if (context != null && showMsg != null) {
            if (centerToast == null) {
                centerToast = Toast.makeText(context, showMsg, Toast.LENGTH_SHORT);
                centerToast.setDuration(Toast.LENGTH_SHORT);
                centerToast.setGravity(Gravity.CENTER, 0, 0);
            }
            centerToast.setText(showMsg);
            centerToast.show();
        } else {
            Log.i("iiii", "context 为空");
        }

    }
}
