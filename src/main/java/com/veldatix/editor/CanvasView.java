/*
 * Paints a page in four layers: the background colour, the page's pictures at their placements, an
 * offscreen stroke bitmap, and the open path. Touches count only in record mode, where each down,
 * move and up both draws and is reported to the callback. In play mode the same touch_ methods are
 * called directly to redraw recorded strokes. saveCanvas and restoreCanvas turn a composed page
 * into a JPEG and back.
 */
package com.veldatix.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.veldatix.editor.s8s.ImageInfo;
import com.veldatix.editor.s8s.ImageInfoShow;
import com.veldatix.editor.s8s.PageInfo;
import com.veldatix.editor.s8s.TouchCallBack;
import com.veldatix.editor.tool.UtilTool;

import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The whiteboard of the micro-lesson: the page's pictures under a layer of pen strokes. While
 * recording, the strokes drawn by hand are passed to the TouchCallBack; while playing, they
 * arrive through touch_start/touch_move/touch_up.
 */
public class CanvasView extends View {
	private static final int MODE_IDLE = 0;
	private static final int MODE_RECORD = 1;
	private static final int MODE_PLAY = 2;

	private Paint mPaint = new Paint();
	private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Path mPath = new Path();
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private int mBackColor = Color.WHITE;
	private int mMode = MODE_IDLE;
	/**
	 * Only 11 (erase) is treated specially; any other value draws like the pen.
	 */
	private int mDrawMode = 10;
	private float mX, mY;
	private boolean mTouchStarted = false;
	private int mStartX, mStartY;
	private TouchCallBack mTouchCallBack;
	/**
	 * Parallel to mImageShows. setPageInfo adds to both lists together, so index i of each
	 * describes the same picture.
	 */
	private final ArrayList<Bitmap> mImages = new ArrayList<Bitmap>();
	private final ArrayList<ImageInfoShow> mImageShows = new ArrayList<ImageInfoShow>();

	public CanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			Bitmap old = mBitmap;
			// The old strokes are copied onto the new bitmap at 0,0, so a resize keeps them,
			// clipped if the view shrank.
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			if (old != null) mCanvas.drawBitmap(old, 0, 0, mBitmapPaint);
		}
	}

	private Canvas strokes() {
		// Drawing before the first layout still needs a bitmap, so one of at least 1x1 is made. A
		// later real size change copies it over.
		if (mCanvas == null) onSizeChanged(Math.max(getWidth(), 1), Math.max(getHeight(), 1), 0, 0);
		return mCanvas;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawPage(canvas);
		// In pen mode the open stroke is only painted on screen until touch_up commits it. In
		// erase mode it is already in the bitmap.
		if (mDrawMode != 11 && mTouchStarted) canvas.drawPath(mPath, mPaint);
	}

	private void drawPage(Canvas canvas) {
		canvas.drawColor(mBackColor);
		for (int i = 0; i < mImages.size(); i++) {
			ImageInfoShow s = mImageShows.get(i);
			canvas.drawBitmap(mImages.get(i), null,
					new Rect(s.getLeft(), s.getTop(), s.getLeft() + s.getWidth(), s.getTop() + s.getHeight()), mBitmapPaint);
		}
		if (mBitmap != null) canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
	}

	public void setPaint(Paint paint) {
		mPaint = paint;
	}

	/** 10 draws with the pen, 11 erases. */
	public void setDrawMode(int mode) {
		mDrawMode = mode;
	}

	public void setBackgoudcolor(int color) {
		mBackColor = color;
		invalidate();
	}

	public void setStartXY(int x, int y) {
		mStartX = x;
		mStartY = y;
	}

	public void startRecord(TouchCallBack callBack, int mode) {
		mTouchCallBack = callBack;
		setRecordMode();
	}

	public void setRecordMode() {
		mMode = MODE_RECORD;
	}

	public void setPlayMode() {
		mMode = MODE_PLAY;
	}

	public void setIdleMode() {
		mMode = MODE_IDLE;
	}

	public void resetTouchStart() {
		mTouchStarted = false;
		mPath.reset();
	}

	/** Shows the pictures of a page (none when pageInfo is null). */
	public void setPageInfo(PageInfo pageInfo, int width, int height) {
		mImages.clear();
		mImageShows.clear();
		if (pageInfo != null) {
			for (ImageInfo info : pageInfo.getImageHistory()) {
				String path = info.getImage_path();
				ImageInfoShow show = info.getmImageInfo();
				if (path == null || show == null) continue;
				Bitmap bmp = SbsUtil.getLoacalBitmap(path);
				if (bmp == null) continue;
				mImages.add(bmp);
				mImageShows.add(show);
			}
		}
		invalidate();
	}

	public void clearCanvas() {
		resetTouchStart();
		// Clears only the stroke layer; the pictures and the background stay.
		strokes().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		invalidate();
	}

	/** Saves the whole page as a picture in the cache folder and answers its path. */
	public String saveCanvas() {
		// Composes the background, the pictures and the committed strokes, without the open path,
		// at the view's current size.
		Bitmap bmp = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
		drawPage(new Canvas(bmp));
		String path = UtilTool.getCacheDir(getContext()) + UtilTool.createUUID() + ".jpg";
		try {
			FileOutputStream out = new FileOutputStream(path);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return path;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Puts a page saved by saveCanvas back under the strokes. */
	public void restoreCanvas(String path) {
		clearCanvas();
		Bitmap bmp = path == null ? null : SbsUtil.getLoacalBitmap(path);
		// The saved page becomes the base of the stroke layer, unscaled at the top-left. New
		// strokes draw over it, and clearCanvas removes it.
		if (bmp != null) strokes().drawBitmap(bmp, 0, 0, mBitmapPaint);
		invalidate();
	}

	public void touch_start(float x, float y) {
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
		mTouchStarted = true;
		// Erasing writes the growing path straight into the bitmap at every step.
		if (mDrawMode == 11) strokes().drawPath(mPath, mPaint);
		invalidate();
	}

	public void touch_move(float x, float y) {
		if (!mTouchStarted) {
			// A replayed move with no down before it starts a new stroke at that point instead of
			// being dropped.
			touch_start(x, y);
			return;
		}
		// Each segment curves to the midpoint, using the previous point as control. From (0,0), a
		// move to (10,20) ends the curve at (5,10).
		mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
		mX = x;
		mY = y;
		if (mDrawMode == 11) strokes().drawPath(mPath, mPaint);
		invalidate();
	}

	public void touch_up(float x, float y) {
		if (mTouchStarted) {
			mPath.lineTo(x, y);
			// Commits the stroke to the bitmap; an up with no started stroke draws nothing.
			strokes().drawPath(mPath, mPaint);
		}
		resetTouchStart();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Outside record mode, touches are consumed and ignored.
		if (mMode != MODE_RECORD) return true;
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touch_start(x, y);
				if (mTouchCallBack != null) mTouchCallBack.addTouchDown(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(x, y);
				if (mTouchCallBack != null) mTouchCallBack.addTouchMove(x, y);
				break;
			case MotionEvent.ACTION_UP:
				touch_up(x, y);
				if (mTouchCallBack != null) mTouchCallBack.addTouchUp(x, y);
				break;
		}
		return true;
	}
}
