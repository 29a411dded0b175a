/*
 * Builds and shows three kinds of anchored pop-up pickers: colour only, stroke width only, or both
 * together, and reports the user's choice through a callback. Each method inflates its own layout,
 * sizes a PopupWindow from a dimension resource and the anchor's height, wires one click listener
 * per option, then shows the window next to the anchor. Every option listener calls the callback
 * first and then dismisses the window, so one tap both reports the value and closes the picker.
 * The combined picker also pre-selects the current width and colour, and clears a CheckBox anchor
 * when it closes.
 */
package com.veldatix.librarycorrectwork.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.veldatix.librarycorrectwork.R;

/**
 * 自定义PopuWindow的工具类
 */
public class PopuWindowUtil {


    /**
     * 显示选择不同颜色的PopuWindow
     *
     * @param context
     * @param dirView
     * @param popCallBack
     */
    public static void showColorPopuWindow(Context context, final View dirView, PopCallBack popCallBack) {

        View popupView = LayoutInflater.from(context).inflate(
                R.layout.popuwindow_color, null);
        //一条直线PopuWindow的长度
        int lineWidth = (int) context.getResources().getDimension(R.dimen.popuwindow_color_line);
        // The popup is as tall as the anchor, so dirView must already be laid out; before layout
        // getHeight() returns 0 and the window would have no height.
        final PopupWindow mPopupWindow = new PopupWindow(popupView, lineWidth, dirView.getHeight());
        //设置允许在外点击消失
        mPopupWindow.setOutsideTouchable(true);
        //设置此参数获得焦点，否则无法点击
        mPopupWindow.setFocusable(true);
        // A non-null background lets outside touches and the back key dismiss the window on older
        // platform versions; a fully transparent colour keeps the layout's own look.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mPopupWindow.update();

        // The inflated layout must contain all six ids; if any is missing, findViewById returns
        // null and the setOnClickListener call below throws.
        ImageView blackImage = (ImageView) popupView.findViewById(R.id.black_color_image);
        ImageView redImage = (ImageView) popupView.findViewById(R.id.red_color_image);
        ImageView yellowImage = (ImageView) popupView.findViewById(R.id.yellow_color_image);
        ImageView greenImage = (ImageView) popupView.findViewById(R.id.green_color_image);
        ImageView blueImage = (ImageView) popupView.findViewById(R.id.blue_color_image);
        ImageView purpleImage = (ImageView) popupView.findViewById(R.id.purple_color_image);


        blackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes a colour resource id, not a resolved colour value, so the receiver has to
                // resolve it itself.
                popCallBack.callMethod(R.color.color_balck_000000);
                ((ImageView) dirView).setImageResource(R.drawable.move_palette_black);
                mPopupWindow.dismiss();
            }
        });
        redImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popCallBack.callMethod(R.color.color_red_d1021c);
                ((ImageView) dirView).setImageResource(R.drawable.move_palette_red);
                mPopupWindow.dismiss();
            }
        });
        yellowImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popCallBack.callMethod(R.color.color_yellow_fddc01);
                ((ImageView) dirView).setImageResource(R.drawable.move_palette_yellow);
                mPopupWindow.dismiss();
            }
        });
        greenImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popCallBack.callMethod(R.color.color_green_7dd21f);
                ((ImageView) dirView).setImageResource(R.drawable.move_palette_green);
                mPopupWindow.dismiss();
            }
        });
        blueImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popCallBack.callMethod(R.color.color_blue_228bf7);
                ((ImageView) dirView).setImageResource(R.drawable.move_palette_blue);
                mPopupWindow.dismiss();
            }
        });
        purpleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popCallBack.callMethod(R.color.color_purple_9b0df5);
                ((ImageView) dirView).setImageResource(R.drawable.move_palette_pink);
                mPopupWindow.dismiss();
            }
        });

        LogUtils.e("mPopupWindow", mPopupWindow.getWidth() + "    " + mPopupWindow.getHeight());
        // The overload that takes a gravity argument exists only from API 19, so older devices use
        // the three-argument form.
        if (Build.VERSION.SDK_INT >= 19) {
            // An x offset of -lineWidth puts the popup's right edge at the anchor's left edge. A y
            // offset of -height lifts it from below the anchor up to the anchor's top, so the
            // strip sits level with the anchor, to its left.
            mPopupWindow.showAsDropDown(dirView, -lineWidth, -dirView.getHeight(), Gravity.LEFT);
        } else {
            mPopupWindow.showAsDropDown(dirView, -lineWidth, -dirView.getHeight());
        }
    }



    /**
     * 显示选择不同粗细的PopuWindow
     *
     * @param context
     * @param dirView
     * @param popCallBack
     */
    public static void showSizePopuWindow(Context context, final View dirView, PopCallBack popCallBack) {

        View popupView = LayoutInflater.from(context).inflate(
                R.layout.popuwindow_line, null);
        //一条直线PopuWindow的长度
        int lineWidth = (int) context.getResources().getDimension(R.dimen.popuwindow_line_line);
        // Same sizing rule as the colour picker: the width comes from its own dimension resource
        // and the height from the anchor, which must already be laid out.
        final PopupWindow mPopupWindow = new PopupWindow(popupView, lineWidth, dirView.getHeight());
        //设置允许在外点击消失
        mPopupWindow.setOutsideTouchable(true);
        //设置此参数获得焦点，否则无法点击
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mPopupWindow.update();


        ImageView image3px = (ImageView) popupView.findViewById(R.id.iv_3px);
        ImageView image5px = (ImageView) popupView.findViewById(R.id.iv_5px);
        ImageView image8px = (ImageView) popupView.findViewById(R.id.iv_8px);

        image3px.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports a stroke width as a plain number through the same one-argument callback
                // that the colour picker uses for resource ids, so the receiver has to know which
                // picker it opened.
                popCallBack.callMethod(3);
                mPopupWindow.dismiss();
            }
        });
        image5px.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three options report 3, 7 and 12; showSizeAndColorPopuWindow matches these
                // same values when it marks the current width.
                popCallBack.callMethod(7);
                mPopupWindow.dismiss();
            }
        });
        image8px.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popCallBack.callMethod(12);
                mPopupWindow.dismiss();
            }
        });

        LogUtils.e("mPopupWindow", mPopupWindow.getWidth() + "    " + mPopupWindow.getHeight());
        if (Build.VERSION.SDK_INT >= 19) {
            mPopupWindow.showAsDropDown(dirView, -lineWidth, -dirView.getHeight(), Gravity.LEFT);
        } else {
            mPopupWindow.showAsDropDown(dirView, -lineWidth, -dirView.getHeight());
        }
    }


    /**
     * 弹出颜色和粗细
     *
     * @param context
     * @param dirView
     * @param colorRes
     * @param pxRes
     * @param popCallBack
     */
    public static void showSizeAndColorPopuWindow(Context context,
                                                  final View dirView, int colorRes, int pxRes,
                                                  PopCallBack1 popCallBack) {
        View popupView = LayoutInflater.from(context).inflate(
                R.layout.popuwindow_line_color, null);
        //一条直线PopuWindow的长度
        int lineWidth = (int) context.getResources().getDimension(R.dimen.popuwindow_line_color);
        // The window is twice the anchor's height, because it holds both the width row and the
        // colour row; for example, a 48 px anchor gives a 96 px popup.
        final PopupWindow mPopupWindow = new PopupWindow(popupView, lineWidth, dirView.getHeight() * 20 / 10);
        //设置允许在外点击消失
        mPopupWindow.setOutsideTouchable(true);
        //设置此参数获得焦点，否则无法点击
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mPopupWindow.update();

        ImageView image3px = (ImageView) popupView.findViewById(R.id.iv_3px);
        ImageView image5px = (ImageView) popupView.findViewById(R.id.iv_5px);
        ImageView image8px = (ImageView) popupView.findViewById(R.id.iv_8px);

        ImageView blackImage = (ImageView) popupView.findViewById(R.id.black_color_image);
        ImageView redImage = (ImageView) popupView.findViewById(R.id.red_color_image);
        ImageView yellowImage = (ImageView) popupView.findViewById(R.id.yellow_color_image);
        ImageView greenImage = (ImageView) popupView.findViewById(R.id.green_color_image);
        ImageView blueImage = (ImageView) popupView.findViewById(R.id.blue_color_image);
        ImageView purpleImage = (ImageView) popupView.findViewById(R.id.purple_color_image);


        // pxRes is matched against the reported widths 3 and 7, and any other value, including 12,
        // selects the last option, so exactly one width option is always marked.
        if (pxRes == 3) {
            image3px.setSelected(true);
        } else if (pxRes == 7) {
            image5px.setSelected(true);
        } else {
            image8px.setSelected(true);
        }


        // colorRes is compared with resolved colour values from getColor, not with resource ids.
        // If it matches none of the six colours, no colour option is marked.
        if (colorRes == context.getResources().getColor(R.color.color_balck_000000)) {
            blackImage.setSelected(true);
        } else if (colorRes == context.getResources().getColor(R.color.color_red_d1021c)) {
            redImage.setSelected(true);
        } else if (colorRes == context.getResources().getColor(R.color.color_yellow_fddc01)) {
            yellowImage.setSelected(true);
        } else if (colorRes == context.getResources().getColor(R.color.color_green_7dd21f)) {
            greenImage.setSelected(true);
        } else if (colorRes == context.getResources().getColor(R.color.color_blue_228bf7)) {
            blueImage.setSelected(true);
        } else if (colorRes == context.getResources().getColor(R.color.color_purple_9b0df5)) {
            purpleImage.setSelected(true);
        }


        //PopupWindows的点击其他位置监听
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // By the time this runs the window has stopped showing, so the check passes on
                // every dismissal: an option tap, an outside touch or the back key. A CheckBox
                // anchor is then unchecked, so its checked state follows whether the picker is
                // open.
                if (!mPopupWindow.isShowing()) {
                    if (dirView instanceof CheckBox) {
                        ((CheckBox) dirView).setChecked(false);
                    }
                }
            }
        });



        // Colour taps send a resource id with flag true, and width taps below send a number with
        // flag false; the flag is the receiver's only way to tell which kind of value arrived.
        blackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popCallBack.callMethod(R.color.color_balck_000000, true);
                mPopupWindow.dismiss();
            }
        });
        redImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popCallBack.callMethod(R.color.color_red_d1021c, true);
                mPopupWindow.dismiss();
            }
        });
        yellowImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popCallBack.callMethod(R.color.color_yellow_fddc01, true);
                mPopupWindow.dismiss();
            }
        });
        greenImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popCallBack.callMethod(R.color.color_green_7dd21f, true);
                mPopupWindow.dismiss();
            }
        });
        blueImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popCallBack.callMethod(R.color.color_blue_228bf7, true);
                mPopupWindow.dismiss();
            }
        });
        purpleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popCallBack.callMethod(R.color.color_purple_9b0df5, true);
                mPopupWindow.dismiss();
            }
        });

        // Width options report 3, 7 and 12, the same values used above to decide which option
        // starts out selected.
        image3px.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popCallBack.callMethod(3, false);
                mPopupWindow.dismiss();
            }
        });
        image5px.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popCallBack.callMethod(7, false);
                mPopupWindow.dismiss();
            }
        });
        image8px.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popCallBack.callMethod(12, false);
                mPopupWindow.dismiss();
            }
        });

        LogUtils.e("mPopupWindow", mPopupWindow.getWidth() + "    " + mPopupWindow.getHeight());
        if (Build.VERSION.SDK_INT >= 19) {
            // The x offset centres the popup horizontally on the anchor. For example, with
            // lineWidth 300 and an anchor 60 wide, it is -(150 - 30) = -120. The y offset of 0
            // places the popup directly below the anchor.
            mPopupWindow.showAsDropDown(dirView, -(lineWidth / 2 - dirView.getWidth() / 2), 0, Gravity.TOP);
        } else {
            mPopupWindow.showAsDropDown(dirView, -(lineWidth / 2 - dirView.getWidth() / 2), 0);
        }

    }



    /**
     * 选择颜色或粗细的回调
     */
    public interface PopCallBack {
        /**
         * The value means a colour resource id or a stroke width, depending on which picker calls
         * it.
         */
        void callMethod(int colorRes);
    }

    /**
     * 更换不同颜色和粗细的回调
     */
    public interface PopCallBack1 {
        /**
         * When flag is true, position is a colour resource id; when it is false, position is a
         * stroke width of 3, 7 or 12.
         */
        void callMethod(int position, boolean flag);
    }
}
