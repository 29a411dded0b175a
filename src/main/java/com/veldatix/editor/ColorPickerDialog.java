/*
 * Shows one row of square colour swatches: the given start colour first, then the ten fixed
 * colours, eleven in all. Tapping a swatch reports its colour to the listener, if one is set, and
 * closes the dialog.
 */
package com.veldatix.editor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Lets the user pick one of a row of colours, the first being the colour it starts from.
 */
public class ColorPickerDialog extends Dialog {
	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private static final int[] COLORS = {Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE, Color.RED,
			Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA};
	private OnColorChangedListener mListener;

	public ColorPickerDialog(Context context, int initColor) {
		super(context);
		LinearLayout row = new LinearLayout(context);
		// 48 dp in pixels: at density 2.0 each swatch is 96 px square.
		int size = (int) (48 * context.getResources().getDisplayMetrics().density);
		addSwatch(row, initColor, size);
		for (int color : COLORS) {
			addSwatch(row, color, size);
		}
		setContentView(row);
	}

	private void addSwatch(LinearLayout row, final int color, int size) {
		View swatch = new View(getContext());
		swatch.setBackgroundColor(color);
		swatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, a tap still closes the dialog but reports nothing.
				if (mListener != null) mListener.onColorChanged(color);
				dismiss();
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
		// These margins are raw pixels, not scaled by density.
		lp.setMargins(4, 4, 4, 4);
		row.addView(swatch, lp);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}
}
