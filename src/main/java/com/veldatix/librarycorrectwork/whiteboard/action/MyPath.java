/*
 * Freehand stroke. The constructor begins a Path at the start point, and onMove extends it with
 * quadratic curves that end at midpoints. onDraw strokes the accumulated path with a round-capped
 * paint that is built on the first draw. Unlike the Action default, this class reports itself as
 * sequential.
 */
package com.veldatix.librarycorrectwork.whiteboard.action;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * 普通笔画，往往由移动事件的轨迹连成一条笔画
 */
public class MyPath extends Action {
	/**
	 * @param startX
	 * @param startY
	 * @param color
	 * @param size
	 */
	public MyPath(Float startX, Float startY, Integer color, Float size) {
		super(startX, startY, color, size);
		
		this.lastX = startX;
		this.lastY = startY;
		this.path = new Path();
		this.path.reset();
		this.path.moveTo(startX, startY);
	}
	private float lastX;
	private float lastY;
	private Path path;
	private Paint paint;
	
	
	@Override
	public void onDraw(Canvas canvas) {
		if (canvas == null) return;
		// The Paint is built once and reused, so the colour and size in effect at the first draw
		// are the ones used for every later draw.
		if (paint == null) {
			try {
				this.paint = new Paint();
				paint.setAntiAlias(true);
				paint.setDither(true);
				paint.setColor(color);
				paint.setStrokeWidth(size);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeJoin(Paint.Join.ROUND);
				paint.setStrokeCap(Paint.Cap.ROUND);
				PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(
						PorterDuff.Mode.SRC_OVER);
				paint.setXfermode(porterDuffXfermode);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		canvas.drawPath(path, paint);
	}

	@Override
	public void onMove(float stopX, float stopY) {
		float dx = Math.abs(stopX - this.lastX);
		float dy = Math.abs(stopY - this.lastY);
		// A move smaller than 3 units on both axes is ignored and leaves lastX and lastY at the
		// last accepted point; for example, from (10,10) a move to (12,11) is skipped.
		if (dx >= 3 || dy >= 3) {
			// The last accepted point becomes the control point, and the midpoint to the new point
			// becomes the end. For example, last (0,0) and new (10,4) add a curve ending at (5,2),
			// so the drawn path trails the latest point by half a segment.
			path.quadTo(this.lastX, this.lastY, (stopX + this.lastX) / 2, (stopY + this.lastY) / 2);
			this.lastX = stopX;
			this.lastY = stopY;
		}
	}

	@Override
	public void onEnd(float stopX, float stopY) {
	}
	
	@Override
	public boolean isSequentialAction() {
		return true;
	}
	
}
