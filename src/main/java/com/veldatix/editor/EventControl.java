package com.veldatix.editor;

import android.view.MotionEvent;
import android.view.View;

/**
 * Delivers a replayed touch event to a view of the editor.
 */
public interface EventControl {
	/**
	 * view is the one that should receive event; implementations choose how it is dispatched.
	 */
	public void sendTouchEvent(View view, MotionEvent event);
}
