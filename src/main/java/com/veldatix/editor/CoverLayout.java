package com.veldatix.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The layer over the canvas that is tapped to start recording or playing.
 */
public class CoverLayout extends FrameLayout {
	/**
	 * Adds no behaviour of its own; this constructor lets layouts inflate it.
	 */
	public CoverLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
