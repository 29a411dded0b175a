/*
 * Adds straight-line, wave and dashed-line tools on top of HPaintView's freehand pen. For these
 * three edit types, a touch defines one segment from the down point to the current point. The
 * segment is previewed on a separate overlay bitmap while the finger is down and committed into
 * the inherited buffer on the first draw after release. configPaint sets each tool's look, either
 * through WavePath's wave flag and width or a rectangle-stamping PathDashPathEffect. Erase mode
 * and other edit types fall through to HPaintView.
 */
package com.veldatix.ebag.ui.hw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LinePaintView extends HPaintView {

	/**
	 * This has the same value as the superclass's pen constant, so the pen type falls through to
	 * HPaintView.
	 */
	public static final int EDIT_TYPE_PEN = 4;
	public static final int EDIT_TYPE_WAVE = 6;
	public static final int EDIT_TYPE_LINE = 5;
	public static final int EDIT_TYPE_DASH = 7;
	private PathDashPathEffect effects;
	private Canvas overLayCanvas;
	private Bitmap overLayImg;
	/**
	 * This path is separate from HPaintView's private freehand path and serves only the three line
	 * tools.
	 */
	private WavePath mPath;
	private Path shape;

	public LinePaintView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public LinePaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LinePaintView(Context context) {
		super(context);
		init();
	}

	private void init() {
		invertMatrix = new Matrix();
		mPath = new WavePath();
		shape = new Path();
	}

	@Override
	protected void onTouchImgCanvasCreated(Canvas canvas) {
		super.onTouchImgCanvasCreated(canvas);
		if (overLayImg != null && !overLayImg.isRecycled()) {
			overLayImg.recycle();
		}
		// The overlay matches the image canvas size, so it can share the buffer's inverse matrix.
		overLayImg = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		overLayCanvas = new Canvas(overLayImg);
		if (canvasAntiAlias) {
			overLayCanvas.setDrawFilter(drawFiler);
		}
	}

	@Override
	protected void onMatrixChanged(Matrix m) {
		super.onMatrixChanged(m);
		// invertMatrix is shared with the superclass, which has already inverted m into it; the
		// result is the same.
		if (m.invert(invertMatrix)) {
			if (overLayCanvas != null) {
				overLayCanvas.setMatrix(invertMatrix);
			}
		}

	}

	@Override
	protected void configPaint() {
		super.configPaint();
		// This runs after the superclass has set the widths and cleared the effect; the pen type
		// keeps those settings.
		if (editType == EDIT_TYPE_LINE) {
			mPath.isWave(false);
			penPaint.setPathEffect(null);
		}
		else if (editType == EDIT_TYPE_DASH) {
			mPath.isWave(false);
			shape.reset();
			// Each stamp is a rectangle 2w long and w high, repeated every 3w along the path; with
			// w=4 that gives 8x4 dashes with 4-unit gaps, turned to follow the line.
			shape.addRect(-realPenWidth, -realPenWidth / 2, realPenWidth, realPenWidth / 2, Path.Direction.CCW);
			effects = new PathDashPathEffect(shape, realPenWidth * 3, realPenWidth * 3, PathDashPathEffect.Style.ROTATE);
			penPaint.setPathEffect(effects);
		}
		else if (editType == EDIT_TYPE_WAVE) {
			mPath.isWave(true);
			mPath.setWidth(realPenWidth);
			penPaint.setPathEffect(null);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Commits or previews before super.onDraw, so a released line is already in the buffer
		// when it is composited; the superclass flush draws nothing for these types.
		doDrawOverLay();

		super.onDraw(canvas);

		canvas.save();
		canvas.clipRect(screenRect);
		if (canvasAntiAlias) {
			canvas.setDrawFilter(drawFiler);
		}

		// The overlay is drawn after the buffer, so the preview sits on top of existing ink.
		if (overLayImg != null && !overLayImg.isRecycled() && (editType == EDIT_TYPE_LINE || editType == EDIT_TYPE_WAVE || editType == EDIT_TYPE_DASH)) {
			canvas.drawBitmap(overLayImg, touchImgMatrix, null);
		}

		canvas.restore();
	}

	// while touching, the shape is previewed on the overlay; on release it is committed to the buffer
	private void doDrawOverLay() {
		if (mode == MODE_EDIT && (editType == EDIT_TYPE_LINE || editType == EDIT_TYPE_WAVE || editType == EDIT_TYPE_DASH)) {
			// The overlay is wiped every frame so that only the current segment shows.
			overLayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			if (touchDown) {
				overLayCanvas.drawPath(mPath, penPaint);
			}
			else {
				// After release, the finished segment is committed once; the reset leaves an empty
				// path for later frames.
				bufferCanvas.drawPath(mPath, penPaint);
				mPath.reset();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mode == MODE_EDIT && (editType == EDIT_TYPE_LINE || editType == EDIT_TYPE_WAVE || editType == EDIT_TYPE_DASH)) {
			x3 = event.getX();
			y3 = event.getY();
			switch (event.getAction()) {
				// Returning true on DOWN keeps the MOVE and UP events of this gesture coming here.
				case MotionEvent.ACTION_DOWN:
					touchDown = true;
					x1 = x3;
					y1 = y3;
					mPath.reset();
					mPath.moveTo(x3, y3);
					return true;
				case MotionEvent.ACTION_MOVE:
					// Each move rebuilds the path from the anchor, so the preview follows the
					// finger.
					mPath.reset();
					mPath.moveTo(x1, y1);
					mPath.lineTo(x3, y3);
					invalidate();
					return true;
				case MotionEvent.ACTION_UP:
					touchDown = false;
					mPath.reset();
					mPath.moveTo(x1, y1);
					mPath.lineTo(x3, y3);
					invalidate();
					return true;
				default:
					return false;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * The line tools switch modes without resetting a path; other types go to the superclass,
	 * whose configPaint call still dispatches here.
	 */
	@Override
	public void setEditType(int type) {
		if (type == EDIT_TYPE_LINE) {
			mode = MODE_EDIT;
			editType = EDIT_TYPE_LINE;
			configPaint();
		}
		else if (type == EDIT_TYPE_WAVE) {
			mode = MODE_EDIT;
			editType = EDIT_TYPE_WAVE;
			configPaint();
		}
		else if (type == EDIT_TYPE_DASH) {
			mode = MODE_EDIT;
			editType = EDIT_TYPE_DASH;
			configPaint();
		}
		else {
			super.setEditType(type);
		}
	}

}
