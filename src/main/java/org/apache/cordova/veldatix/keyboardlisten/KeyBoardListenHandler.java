/*
 * Streams keyboard visibility to JavaScript by watching global layout changes of the window's root
 * view. execute keeps the callback open, caches the navigation bar height, and registers a
 * listener. On every layout pass the listener subtracts the visible frame height and the bar
 * height from the root view height. It sends that value as the keyboard height when it is above
 * 200 pixels and -1 otherwise, keeping the callback alive each time. Each keyboardListen call adds
 * another listener, and every listener reports to the newest stored callback.
 */
package org.apache.cordova.veldatix.keyboardlisten;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 获取键盘高度
 */
public class KeyBoardListenHandler extends CordovaPlugin {

    private CallbackContext mCallbackContext;
    /**
     * Navigation bar height in pixels, read on each keyboardListen call and subtracted in every
     * layout pass.
     */
    private int navBarHeight=0;

    /**
     * 获取底部虚拟按键高度
     * @param context 上下文
     * @return 按键的高度
     */
    public static int getNavBarHeight(Context context) {
        int result = 0;
        Resources res = context.getResources();
        // If the platform has no navigation_bar_height dimen, the result stays 0 and nothing is
        // subtracted for the bar.
        int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        this.mCallbackContext = callbackContext;
        if (action.equals("keyboardListen")) { //键盘监听
            // The callback is kept open, because the listener below sends results on it for as
            // long as layouts happen.
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);//保持当前通道畅通
            navBarHeight = getNavBarHeight(cordova.getContext());
            final View rootView = cordova.getActivity().getWindow().getDecorView().getRootView();
            if (rootView!=null){
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Rect rect = new Rect();
                        //获取可视部分高度
                        rootView.getWindowVisibleDisplayFrame(rect);
                        // Example: a root height of 2340, a visible frame of 1400 and a bar of 126
                        // give 2340-1400-126 = 814, which is reported as the keyboard height.
                        int keyboardHeight = rootView.getRootView().getHeight() - (rect.height())-navBarHeight;

                        // The 200 pixel threshold absorbs the small difference that remains while
                        // no keyboard is shown.
                        if (keyboardHeight>200){
                            Log.i("eeee"," //键盘弹出 "+ keyboardHeight);
                            PluginResult result = new PluginResult(PluginResult.Status.OK, keyboardHeight);
                            result.setKeepCallback(true);
                            mCallbackContext.sendPluginResult(result);//保持当前通道畅通
                        }else{
                            Log.i("eeee"," //键盘收起 ");
                            if (mCallbackContext != null) {
                                // -1 means the keyboard is hidden. Results go out on every layout
                                // pass, so JavaScript can receive the same state many times in a
                                // row.
                                PluginResult result = new PluginResult(PluginResult.Status.OK, -1);
                                result.setKeepCallback(true);
                                mCallbackContext.sendPluginResult(result);
                            }
                        }


                    }
                });
            }else{
                mCallbackContext.error("error");
            }

            return true;
        }
        return false;
    }
}
