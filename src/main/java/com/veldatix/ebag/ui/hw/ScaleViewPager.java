package com.veldatix.ebag.ui.hw;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose pages zoom with two fingers: a multi-touch gesture is left to the page so a
 * pinch never turns the page.
 */
public class ScaleViewPager extends ViewPager {

	public ScaleViewPager(Context context) {
		super(context);
	}

	public ScaleViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getPointerCount() > 1) {
			return false;
		}
		try {
			// A single finger goes to super, so normal swiping still turns pages. The catch
			// answers no-intercept, which leaves the event with the page.
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) { // pointer index lost after a pinch
			return false;
		}
	}
}
