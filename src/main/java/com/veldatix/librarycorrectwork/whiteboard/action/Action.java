/*
 * Base for drawable whiteboard shapes. It holds the start and stop points, colour and stroke size.
 * Subclasses render in onDraw and update their geometry in onMove, while onStart and onEnd are
 * optional hooks that do nothing. isSequentialAction defaults to false.
 */
package com.veldatix.librarycorrectwork.whiteboard.action;

import android.graphics.Canvas;
import android.graphics.Color;

public abstract class Action {

	protected float startX;
	protected float startY;
	protected float stopX;
	protected float stopY;
	protected int color = Color.BLACK;
	protected float size;
	

	Action(float startX, float startY, int color,
			float size) {
		super();
		this.startX = startX;
		this.startY = startY;
		// Stop begins equal to start, so a shape drawn before any move has zero length at its
		// start point.
		this.stopX = startX;
		this.stopY = startY;
		this.color = color;
		this.size = size;
	}


	/**
	 * 绘制时调用
	 * @param canvas
	 */
	public abstract void onDraw(Canvas canvas);
	
	
	public abstract void onMove(float stopX, float stopY);
	
	public void onStart(Canvas canvas) {
		
	}
	
	public void onEnd(float stopX, float stopY) {
		
	}
	
	public boolean isSequentialAction() {
		return false;
	}
	
}
