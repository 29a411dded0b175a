package com.veldatix.editor.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Guide lines over the camera preview: thirds of the frame, and a centre line along the page for a portrait hold. */
public class CameraGridView extends View {
	private final Paint paint = new Paint();
	private boolean port;

	public CameraGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.argb(0x99, 0xff, 0xff, 0xff));
		paint.setStrokeWidth(2);
	}

	public void setPortFlag(boolean port) {
		this.port = port;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		// Lines at one and two thirds each way; a 900 px wide view gets vertical lines at 300 and
		// 600.
		for (int i = 1; i < 3; i++) {
			canvas.drawLine(w * i / 3f, 0, w * i / 3f, h, paint);
			canvas.drawLine(0, h * i / 3f, w, h * i / 3f, paint);
		}
		if (port) {
			// The portrait centre line at w/2 is drawn in addition to the thirds.
			canvas.drawLine(w / 2f, 0, w / 2f, h, paint);
		}
	}
}
