/*
 * Builds and shows three anchored popup pickers for a drawing pen: one for colors, one for stroke
 * widths, and one for both together. Each method inflates a layout and sizes a PopupWindow from a
 * dimension resource and the anchor view. It then wires every option so a click reports a value
 * through a callback and dismisses the window, and finally shows the window relative to the
 * anchor. Colors reach callbacks as R.color resource ids, not resolved colors, and widths reach
 * them as 2, 8 or 18.
 */
package com.veldatix.movepen.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.veldatix.ebagteacher.R;

/**
 * Lint's new-API warning is suppressed because the four-argument showAsDropDown overload is only
 * reached behind SDK_INT >= 19 checks.
 */
@SuppressLint("NewApi")
public class PopuWindowUtil {

	/**
	 * Receives a color resource id from showColorPopuWindow or a stroke width from
	 * showSizePopuWindow; the caller must know which picker it passed the callback to.
	 */
	public static interface PopCallBack {
		void callMethod(int color);
	}

	/**
	 * The boolean tells the two kinds of value apart: true means the int is a color resource id,
	 * false means it is a stroke width of 2, 8 or 18.
	 */
	public static interface PopCallBack1 {
		void callMethod(int i, boolean color);
	}

	/**
	 * 展示颜色选择框
	 * 
	 * @param context
	 * @param dirView
	 *            更改图片
	 */
	public static void showColorPopuWindow(Context context, final View dirView, final PopCallBack popCallBack) {
		// Inflated with a null parent, so the window size comes from the PopupWindow constructor
		// below rather than from the layout's root params.
		View popupwindowView = LayoutInflater.from(context).inflate(R.layout.popuwindow_color, null);
		int popWidth = (int) context.getResources().getDimension(R.dimen.popuwindow_color_line);
		// The window is as tall as the anchor so the strip lines up beside it; an anchor that has
		// not been laid out yet reports height 0.
		final PopupWindow mPopupWindow = new PopupWindow(popupwindowView, popWidth, dirView.getHeight());
		// 点击空白处时，隐藏掉pop窗口
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		// A background drawable, here fully transparent, is set along with focusable so outside
		// touches and the back key can dismiss the window on older platform versions.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
		mPopupWindow.update();
		// 颜色按钮
		ImageView black_color_image = (ImageView) popupwindowView.findViewById(R.id.black_color_image);
		ImageView red_color_image = (ImageView) popupwindowView.findViewById(R.id.red_color_image);
		ImageView yellow_color_image = (ImageView) popupwindowView.findViewById(R.id.yellow_color_image);
		ImageView green_color_image = (ImageView) popupwindowView.findViewById(R.id.green_color_image);
		ImageView blue_color_image = (ImageView) popupwindowView.findViewById(R.id.blue_color_image);
		ImageView purple_color_image = (ImageView) popupwindowView.findViewById(R.id.purple_color_image);

		black_color_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback runs before the anchor's icon is swapped; the cast requires dirView
				// to be an ImageView, otherwise the click throws ClassCastException.
				popCallBack.callMethod(R.color.color_balck_000000);
				((ImageView) dirView).setImageResource(R.drawable.move_palette_black);
				mPopupWindow.dismiss();
			}
		});

		red_color_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popCallBack.callMethod(R.color.color_red_d1021c);
				((ImageView) dirView).setImageResource(R.drawable.move_palette_red);
				mPopupWindow.dismiss();
			}
		});
		yellow_color_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popCallBack.callMethod(R.color.color_yellow_fddc01);
				((ImageView) dirView).setImageResource(R.drawable.move_palette_yellow);
				mPopupWindow.dismiss();
			}
		});
		green_color_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popCallBack.callMethod(R.color.color_green_7dd21f);
				((ImageView) dirView).setImageResource(R.drawable.move_palette_green);
				mPopupWindow.dismiss();
			}
		});
		blue_color_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popCallBack.callMethod(R.color.color_blue_228bf7);
				((ImageView) dirView).setImageResource(R.drawable.move_palette_blue);
				mPopupWindow.dismiss();
			}
		});
		purple_color_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popCallBack.callMethod(R.color.color_purple_9b0df5);
				((ImageView) dirView).setImageResource(R.drawable.move_palette_pink);
				mPopupWindow.dismiss();
			}
		});
		if (mPopupWindow != null) {

			LogUtils.e("mPopupWindow", mPopupWindow.getWidth() + "    " + mPopupWindow.getHeight());
			if (Build.VERSION.SDK_INT >= 19) {
				// Default drop-down placement is below the anchor's left edge; x = -popWidth
				// shifts the window fully to the anchor's left, and y = -height lifts it level
				// with the anchor's top. Example: popWidth 300 and anchor height 60 put the window
				// at anchor.left - 300, anchor.top.
				mPopupWindow.showAsDropDown(dirView, -popWidth, -dirView.getHeight(), Gravity.LEFT);

			} else {

				mPopupWindow.showAsDropDown(dirView, -popWidth, -dirView.getHeight());
			}

		}
	}

	/**
	 * 展示笔画粗细选择
	 * 
	 * @param context
	 * @param dirView
	 *            弹窗锚定的控件
	 */
	public static void showSizePopuWindow(Context context, final View dirView, final PopCallBack popCallBack) {
		// Same construction and placement as the color picker, using the width layout and its own
		// width dimension.
		View popupwindowView = LayoutInflater.from(context).inflate(R.layout.popuwindow_line, null);

		int popWidth = (int) context.getResources().getDimension(R.dimen.popuwindow_line_line);
		final PopupWindow mPopupWindow = new PopupWindow(popupwindowView, popWidth, dirView.getHeight());
		// 点击空白处时，隐藏掉pop窗口
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
		mPopupWindow.update();
		// 粗细按钮
		ImageView iv_3px = (ImageView) popupwindowView.findViewById(R.id.iv_3px);
		ImageView iv_5px = (ImageView) popupwindowView.findViewById(R.id.iv_5px);
		ImageView iv_8px = (ImageView) popupwindowView.findViewById(R.id.iv_8px);

		iv_3px.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reported widths 2, 8 and 18 are the values showSizeAndColorPopuWindow tests
				// when it pre-selects a button, so both methods must change together.
				popCallBack.callMethod(2);
				mPopupWindow.dismiss();
			}

		});

		iv_5px.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popCallBack.callMethod(8);
				mPopupWindow.dismiss();
			}

		});
		iv_8px.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popCallBack.callMethod(18);
				mPopupWindow.dismiss();
			}

		});
		if (mPopupWindow != null) {

			LogUtils.e("mPopupWindow", mPopupWindow.getWidth() + "    " + mPopupWindow.getHeight());
			if (Build.VERSION.SDK_INT >= 19) {
				mPopupWindow.showAsDropDown(dirView, -popWidth, -dirView.getHeight(), Gravity.LEFT);
			} else {
				// Same offsets as the SDK 19+ branch, without the gravity argument.
				mPopupWindow.showAsDropDown(dirView, -popWidth, -dirView.getHeight());
			}

		}
	}

	/**
	 * 展示笔画粗细颜色选择
	 * 
	 * @param context
	 * @param dirView
	 *            弹窗锚定的控件
	 */
	public static void showSizeAndColorPopuWindow(Context context, final View dirView, int color, int px,
			final PopCallBack1 popCallBack) {
		int popWidth, popHeight;
		View popupwindowView = LayoutInflater.from(context).inflate(R.layout.popuwindow_line_color, null);
		popWidth = (int) context.getResources().getDimension(R.dimen.popuwindow_line_color);
		// The window is twice the anchor's height in integer math; for example, a 45 px anchor
		// gives 45 * 20 / 10 = 90.
		popHeight = dirView.getHeight() * 20 / 10;
		final PopupWindow mPopupWindow = new PopupWindow(popupwindowView, popWidth, popHeight);
		// 点击空白处时，隐藏掉pop窗口
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
		mPopupWindow.update();
		// 笔画粗细
		ImageView iv_3px = (ImageView) popupwindowView.findViewById(R.id.iv_3px);
		ImageView iv_5px = (ImageView) popupwindowView.findViewById(R.id.iv_5px);
		ImageView iv_8px = (ImageView) popupwindowView.findViewById(R.id.iv_8px);
		// 颜色面板
		ImageView black_color_image = (ImageView) popupwindowView.findViewById(R.id.black_color_image);
		ImageView red_color_image = (ImageView) popupwindowView.findViewById(R.id.red_color_image);
		ImageView yellow_color_image = (ImageView) popupwindowView.findViewById(R.id.yellow_color_image);
		ImageView green_color_image = (ImageView) popupwindowView.findViewById(R.id.green_color_image);
		ImageView blue_color_image = (ImageView) popupwindowView.findViewById(R.id.blue_color_image);
		ImageView purple_color_image = (ImageView) popupwindowView.findViewById(R.id.purple_color_image);

		// 选中刚才选中的
		if (px == 2) {
			iv_3px.setSelected(true);
		} else if (px == 8) {
			iv_5px.setSelected(true);
		} else {
			iv_8px.setSelected(true);
		}

		// The color argument is compared with resolved color values from getColor, not with the
		// resource ids the callbacks emit. A caller that passes an id back in gets no match, so no
		// color is highlighted.
		if (color == context.getResources().getColor(R.color.color_balck_000000)) {
			black_color_image.setSelected(true);
		} else if (color == context.getResources().getColor(R.color.color_red_d1021c)) {
			red_color_image.setSelected(true);
		} else if (color == context.getResources().getColor(R.color.color_yellow_fddc01)) {
			yellow_color_image.setSelected(true);
		} else if (color == context.getResources().getColor(R.color.color_green_7dd21f)) {
			green_color_image.setSelected(true);
		} else if (color == context.getResources().getColor(R.color.color_blue_228bf7)) {
			blue_color_image.setSelected(true);
		} else if (color == context.getResources().getColor(R.color.color_purple_9b0df5)) {
			purple_color_image.setSelected(true);
		}
		// Any dismissal, whether by option click, outside touch or back key, unchecks a CheckBox
		// anchor, so the toggle that opened the popup returns to off.
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// isShowing is already false when this listener runs, so the check does not block
				// the reset; anchors that are not CheckBoxes are left alone.
				if (!mPopupWindow.isShowing() && dirView instanceof CheckBox) {
					((CheckBox) dirView).setChecked(false);
				}
			}
		});

		black_color_image.setOnClickListener(new OnClickListener() {// 黑色
			@Override
			public void onClick(View v) {
				// true marks the int as a color resource id for the receiver.
				popCallBack.callMethod(R.color.color_balck_000000, true);
				mPopupWindow.dismiss();
			}
		});

		red_color_image.setOnClickListener(new OnClickListener() {// 红色
			@Override
			public void onClick(View v) {
				popCallBack.callMethod(R.color.color_red_d1021c, true);
				mPopupWindow.dismiss();
			}
		});
		yellow_color_image.setOnClickListener(new OnClickListener() {// 黄色
			@Override
			public void onClick(View v) {
				popCallBack.callMethod(R.color.color_yellow_fddc01, true);
				mPopupWindow.dismiss();
			}
		});
		green_color_image.setOnClickListener(new OnClickListener() {// 绿色
			@Override
			public void onClick(View v) {
				popCallBack.callMethod(R.color.color_green_7dd21f, true);
				mPopupWindow.dismiss();
			}
		});
		blue_color_image.setOnClickListener(new OnClickListener() {// 蓝色
			@Override
			public void onClick(View v) {
				popCallBack.callMethod(R.color.color_blue_228bf7, true);
				mPopupWindow.dismiss();
			}
		});
		purple_color_image.setOnClickListener(new OnClickListener() {// 紫色
			@Override
			public void onClick(View v) {
				popCallBack.callMethod(R.color.color_purple_9b0df5, true);
				mPopupWindow.dismiss();
			}
		});
		iv_3px.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// false marks the int as a stroke width; iv_3px reports 2, matching the px == 2
				// check above.
				popCallBack.callMethod(2, false);
				mPopupWindow.dismiss();
			}
		});
		iv_5px.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popCallBack.callMethod(8, false);
				mPopupWindow.dismiss();
			}
		});
		iv_8px.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popCallBack.callMethod(18, false);
				mPopupWindow.dismiss();
			}
		});
		if (mPopupWindow != null) {
			LogUtils.e("mPopupWindow", mPopupWindow.getWidth() + "    " + mPopupWindow.getHeight());
			if (Build.VERSION.SDK_INT >= 19) {
				// The x offset centers the window on the anchor. Example: popWidth 400 and anchor
				// width 100 give -(200 - 50) = -150, so both centers line up. A y of 0 keeps the
				// window directly below the anchor, at twice its height.
				mPopupWindow.showAsDropDown(dirView, -(popWidth / 2 - dirView.getWidth() / 2), 0, Gravity.TOP);
			} else {
				mPopupWindow.showAsDropDown(dirView, -(popWidth / 2 - dirView.getWidth() / 2), 0);
			}
		}
	}
}
