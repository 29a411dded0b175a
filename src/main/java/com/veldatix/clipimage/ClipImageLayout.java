package com.veldatix.clipimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The picture, fitted into the view (never enlarged), under a ClipBorderView whose corners are dragged;
 * clipBitmap cuts the part of the picture under the frame.
 */
public class ClipImageLayout extends FrameLayout {
	private final ImageView imageView;
	private final ClipBorderView borderView;
	private final Matrix matrix = new Matrix();
	private final RectF bounds = new RectF();
	private Options options;
	private Bitmap bitmap;
	private boolean square;

	public ClipImageLayout(Context context) {
		this(context, null);
	}

	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		imageView = new ImageView(context);
		// MATRIX makes the ImageView use the matrix set in fit().
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		borderView = new ClipBorderView(context);
		addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Added last, so the frame is drawn over the picture.
		addView(borderView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		options = new Options(context);
	}

	public void setImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		imageView.setImageBitmap(bitmap);
		fit();
	}

	public void setOptions(Options options) {
		this.options = options;
		borderView.setOptions(options);
		fit();
	}

	public void setSquare(boolean square) {
		this.square = square;
		borderView.setSquare(square);
		fit();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only on a size change; otherwise every layout pass would reset the frame the user
		// dragged.
		if (changed) {
			fit();
		}
	}

	/** Places the picture in the middle and a first frame of the options' size inside it. */
	private void fit() {
		// Before the first layout the width is 0. onLayout calls fit() again once there is a size.
		if (bitmap == null || getWidth() == 0) {
			return;
		}
		// Example: a 2000x1000 picture in a 1000x800 view gives scale min(1, 0.5, 0.8) = 0.5. It
		// is shown at 1000x500 and moved down by 150.
		float scale = Math.min(1f, Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight()));
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
		imageView.setImageMatrix(matrix);
		// bounds becomes the picture's rectangle on screen. The frame is kept inside it.
		bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		matrix.mapRect(bounds);
		// The frame is never larger than the picture as shown.
		float w = Math.min(options.clipWidth, bounds.width());
		float h = Math.min(options.clipHeight, bounds.height());
		if (square) {
			w = h = Math.min(w, h);
		}
		borderView.setClipRectF(new RectF(bounds.centerX() - w / 2, bounds.centerY() - h / 2, bounds.centerX() + w / 2, bounds.centerY() + h / 2));
	}

	/** Drags a corner of the frame, kept within the picture. */
	public boolean onClipImageLayoutTouch(MotionEvent event) {
		if (bitmap == null || borderView.getClipRectF() == null) {
			return false;
		}
		return borderView.iconOntouch(event, bounds);
	}

	/** The part of the picture under the frame, in the picture's own pixels; null without a picture. */
	public Bitmap clipBitmap() {
		if (bitmap == null || borderView.getClipRectF() == null) {
			return null;
		}
		RectF r = new RectF(borderView.getClipRectF());
		// intersect also clips the frame to the picture. A frame wholly outside it gives null.
		if (!r.intersect(bounds)) {
			return null;
		}
		Matrix inverse = new Matrix();
		// Maps screen pixels back to picture pixels. At scale 0.5, a 200px frame becomes 400
		// picture pixels.
		matrix.invert(inverse);
		inverse.mapRect(r);
		int x = Math.max(0, Math.round(r.left));
		int y = Math.max(0, Math.round(r.top));
		// Rounding can run one pixel past the picture's edge, so the size is clamped to what is
		// left from x and y.
		int w = Math.min(bitmap.getWidth() - x, Math.round(r.width()));
		int h = Math.min(bitmap.getHeight() - y, Math.round(r.height()));
		return w > 0 && h > 0 ? Bitmap.createBitmap(bitmap, x, y, w, h) : null;
	}

	/** The frame's size on the screen. */
	public RectF getClipRect() {
		return borderView.getClipRectF();
	}
}
