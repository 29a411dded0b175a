package com.veldatix.librarycorrectwork.whiteboard.action;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Eraser stroke: follows the finger like MyPath but clears the pixels of the stroke layer it is
 * drawn on, so the picture below shows again.
 */
public class MyEraser extends Action {

	private final Path path = new Path();
	private final Paint paint = new Paint();

	public MyEraser(float startX, float startY, int color, float size) {
		super(startX, startY, color, size);
		// The stroke starts at the touch-down point; each onMove extends this one path.
		path.moveTo(startX, startY);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(size);
		// CLEAR turns every pixel under the stroke transparent, so it erases only what is on the
		// canvas it is drawn on. The paint's color plays no part.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (canvas != null)
			canvas.drawPath(path, paint);
	}

	@Override
	public void onMove(float stopX, float stopY) {
		// The whole stroke so far is redrawn on every onDraw, not just the newest segment.
		path.lineTo(stopX, stopY);
		this.stopX = stopX;
		this.stopY = stopY;
	}

	@Override
	public boolean isSequentialAction() {
		return true;
	}
}
