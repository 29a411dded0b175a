/*
 * Places a picture at the spot and size held in its ImageInfoShow through the image matrix alone,
 * so the view itself never moves. A drag writes the new left and top back into that shared
 * ImageInfoShow and re-places the picture. init must run before touches count.
 */
package com.veldatix.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.veldatix.editor.s8s.ImageInfoShow;
import com.veldatix.editor.s8s.ImageLocal;

/**
 * Shows a new picture over the canvas where it will be placed; dragging it moves the place kept in
 * its ImageInfoShow until the user confirms.
 */
public class TouchImageView extends ImageView {
	private ImageLocal mImageLocal;
	private ImageInfoShow mImageShow;
	private float mDownX, mDownY;
	private int mDownLeft, mDownTop;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void init(Bitmap bmp, int canvasWidth, int canvasHeight, ImageLocal imageLocal, ImageInfoShow imageShow) {
		mImageLocal = imageLocal;
		mImageShow = imageShow;
		setImageBitmap(bmp);
		place();
	}

	public ImageLocal getmImageLocal() {
		return mImageLocal;
	}

	public ImageInfoShow getmImageShow() {
		return mImageShow;
	}

	private void place() {
		if (getDrawable() == null || mImageShow == null) return;
		Matrix m = new Matrix();
		// Stretches each axis to the placement size: a 200x100 picture in a 400x100 place gets
		// scales of 2 and 1.
		m.setScale((float) mImageShow.getWidth() / getDrawable().getIntrinsicWidth(),
				(float) mImageShow.getHeight() / getDrawable().getIntrinsicHeight());
		m.postTranslate(mImageShow.getLeft(), mImageShow.getTop());
		setImageMatrix(m);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a placement, touches are not consumed and go elsewhere.
		if (mImageShow == null) return false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = event.getX();
				mDownY = event.getY();
				mDownLeft = mImageShow.getLeft();
				mDownTop = mImageShow.getTop();
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// Offsets are measured from the down point. Dragging from (50,50) to (80,40) with
				// left 10 gives left 40, and a top 10 less than it was at the down.
				mImageShow.setLeft(mDownLeft + (int) (event.getX() - mDownX));
				mImageShow.setTop(mDownTop + (int) (event.getY() - mDownY));
				place();
				break;
		}
		return true;
	}
}
