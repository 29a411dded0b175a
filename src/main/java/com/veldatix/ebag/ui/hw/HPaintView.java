/*
 * A zoomable drawing view extends ScaleView and records freehand pen strokes or erasures on an
 * offscreen ARGB buffer laid over the displayed image. In edit or erase mode, touch events build a
 * smoothed cubic path in view coordinates. The buffer canvas carries the inverse of the view
 * matrix, so that path lands in image space. Each onDraw first flushes the pending path, or a
 * requested clear, into the buffer, then lets the superclass draw, then composites the buffer
 * through touchImgMatrix. The buffer is rebuilt whenever the superclass creates its image canvas,
 * and it is optionally preloaded from an edit file.
 */
package com.veldatix.ebag.ui.hw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HPaintView extends ScaleView {
	public static final int	MODE_PREVIEW	= 1;
	public static final int	MODE_EDIT		= 2;
	public static final int	MODE_ERASE		= 3;

	/**
	 * In MODE_PREVIEW touches are not handled here and go to ScaleView's onTouchEvent.
	 */
	protected int			mode			= MODE_PREVIEW;
	/**
	 * This is the only edit type that doDrawBuffer strokes; other values draw nothing in this
	 * class.
	 */
	protected static final int	EDIT_TYPE_PEN	= 4;
	protected int				editType		= EDIT_TYPE_PEN;

	protected boolean	touchDown			= false;
	protected boolean	drawDebug			= false;
	/**
	 * When true, strokes are drawn straight onto the canvas handed to onTouchImgCanvasCreated
	 * instead of into a separate bitmap.
	 */
	private boolean		editOrig			= false;

	protected int		color;

	protected float	strokeWidth;
	protected float	eraseWidth;

	/**
	 * These are the requested widths multiplied by touchImgScale, and configPaint recomputes them
	 * after every matrix change.
	 */
	protected float	realEraseWidth;
	protected float	realPenWidth;
	/**
	 * Touch history: (x3,y3) is the current point, (x2,y2) the previous one and (x1,y1) the one
	 * before; px/py hold curve midpoints, and lx,ly,bx,by bound the newest segment.
	 */
	protected float	x1;
	protected float	y1;
	protected float	x2;
	protected float	y2;
	protected float	x3;
	protected float	y3;
	protected float	px1;
	protected float	py1;
	protected float	px2;
	protected float	py2;
	protected float	lx;
	protected float	ly;
	protected float	bx;
	protected float	by;

	protected Xfermode	xfermodePen;
	protected Paint		penPaint;
	protected Xfermode	xfermodeErase;
	protected Paint		erasePaint;
	private Paint		overlayPaint;
	private Paint		debugPaint;

	private Path		mPath;
	protected Bitmap	bufferImg;
	protected Canvas	bufferCanvas;
	protected Matrix	invertMatrix;

	/**
	 * Set by clear() and consumed by the next onDraw, so the wipe happens during drawing.
	 */
	private boolean	clearBuffer	= false;

	private String	editFileName;

	public HPaintView(Context context) {
		super(context);
		init();
	}

	public HPaintView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();

	}

	public HPaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		strokeWidth = 4.0f;
		eraseWidth = 20.0f;
		realPenWidth = strokeWidth * touchImgScale;
		realEraseWidth = eraseWidth * touchImgScale;

		mPath = new Path();

		xfermodePen = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
		xfermodeErase = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

		invertMatrix = new Matrix();

		penPaint = new Paint();
		if (paintAntiAlias) {
			penPaint.setAntiAlias(true);
		}
		penPaint.setDither(true);
		penPaint.setStrokeCap(Paint.Cap.ROUND);
		penPaint.setStrokeJoin(Paint.Join.ROUND);
		penPaint.setStyle(Paint.Style.STROKE);

		// The erase, overlay and debug paints are copied before the pen gets its width, xfermode
		// and colour, so they inherit only anti-aliasing, dither, cap, join and style.
		erasePaint = new Paint(penPaint);
		erasePaint.setStrokeWidth(realEraseWidth);
		erasePaint.setXfermode(xfermodeErase);

		overlayPaint = new Paint(penPaint);
		overlayPaint.setStrokeWidth(2);
		overlayPaint.setColor(Color.LTGRAY);

		debugPaint = new Paint(penPaint);
		debugPaint.setStrokeWidth(1);

		penPaint.setStrokeWidth(realPenWidth);
		penPaint.setXfermode(xfermodePen);
		penPaint.setColor(Color.RED);
		y3 = x3 = y2 = x2 = y1 = x1 = py1 = px1 = 0;
	}

	@Override
	protected void onTouchImgCanvasCreated(Canvas canvas) {
		super.onTouchImgCanvasCreated(canvas);
		// The old bitmap is recycled before it is replaced, which releases its pixel memory.
		if (bufferImg != null && !bufferImg.isRecycled()) {
			bufferImg.recycle();
		}
		if (editOrig) {
			bufferCanvas = canvas;
		}
		else {
			bufferImg = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
			bufferCanvas = new Canvas(bufferImg);

			Bitmap img = editFileName != null ? BitmapFactory.decodeFile(editFileName) : null;
			Debug.i("editFileName="+editFileName+", img="+img);
			if (img != null) {
				bufferCanvas.save();
				if (canvasAntiAlias) {
					bufferCanvas.setDrawFilter(drawFiler);
				}

				// narrow images are scaled with the view, wide ones fill the buffer width
				float sw = img.getWidth();
				float sh = img.getHeight();
				float dw = sw < 560 ? imgScale * sw : bufferImg.getWidth();
				// Aspect ratio is kept: a 400x300 file with imgScale 2 gives an 800x600 rectangle,
				// and an 800x600 file in a 1080-wide buffer gives 1080x810.
				float dh = dw * sh / sw;
				RectF dst = new RectF(0, 0, dw, dh);
				bufferCanvas.drawBitmap(img, null, dst, null);
				img.recycle();
				bufferCanvas.restore();
			}
		}
		if (canvasAntiAlias) {
			bufferCanvas.setDrawFilter(drawFiler);
		}
	}

	@Override
	protected void onMatrixChanged(Matrix m) {
		super.onMatrixChanged(m);
		// invert fails for a singular matrix, and the buffer then keeps its previous matrix.
		if (m.invert(invertMatrix)) {
			if (bufferCanvas != null) {
				bufferCanvas.setMatrix(invertMatrix);
			}
		}
		// Widths depend on touchImgScale, so the paints are resized after every matrix change.
		configPaint();
	}

	protected void configPaint() {
		realPenWidth = strokeWidth * touchImgScale;
		realEraseWidth = eraseWidth * touchImgScale;
		penPaint.setStrokeWidth(realPenWidth);
		erasePaint.setStrokeWidth(realEraseWidth);
		// The path effect is cleared here so that subclasses which add one do so after calling
		// this method.
		penPaint.setPathEffect(null);
	}

	@Override
	protected void onMySaveDraw(Canvas canvas, Matrix imageMatrix) {
		super.onMySaveDraw(canvas, imageMatrix);
		canvas.save();
		if (canvasAntiAlias) {
			canvas.setDrawFilter(drawFiler);
		}

		if (bufferImg != null) {
			canvas.drawBitmap(bufferImg, imageMatrix, null);
		}

		canvas.restore();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// A pending clear takes this frame's place, so the current path is not flushed in the same
		// pass.
		if (clearBuffer) {
			clearBuffer();
			clearBuffer = false;
		}
		else {
			// The whole accumulated stroke is redrawn, but clipped to the newest segment's box, so
			// only the region around the new segment changes.
			doDrawBuffer();
		}
		super.onDraw(canvas);

		canvas.save();
		// Everything below is clipped to screenRect.
		canvas.clipRect(screenRect);
		if (canvasAntiAlias) {
			canvas.setDrawFilter(drawFiler);
		}
		if (bufferImg != null && !bufferImg.isRecycled()) {
			canvas.drawBitmap(bufferImg, touchImgMatrix, null);
		}

		// While erasing, a grey circle with the eraser's radius follows the finger.
		if (touchDown && mode == MODE_ERASE) {
			canvas.drawCircle(x3, y3, realEraseWidth / 2, overlayPaint);
		}
		canvas.restore();
	}

	private void clearBuffer() {
		bufferCanvas.save();
		bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		bufferCanvas.restore();
	}

	private void doDrawBuffer() {
		if ((mode == MODE_EDIT || mode == MODE_ERASE) && bufferCanvas != null) {
			bufferCanvas.save();
			if (mode == MODE_ERASE) {
				// CLEAR makes the covered pixels transparent, which removes ink without touching
				// the image underneath.
				bufferCanvas.clipRect(lx - realEraseWidth, ly - realEraseWidth, bx + realEraseWidth, by + realEraseWidth, Region.Op.INTERSECT);
				bufferCanvas.drawPath(mPath, erasePaint);
			}
			else if (editType == EDIT_TYPE_PEN) {
				bufferCanvas.clipRect(lx - realPenWidth, ly - realPenWidth, bx + realPenWidth, by + realPenWidth, Region.Op.INTERSECT);
				bufferCanvas.drawPath(mPath, penPaint);
			}
			bufferCanvas.restore();

			if (drawDebug) {
				debugPaint.setColor(Color.GREEN);
				bufferCanvas.drawRect(lx - realPenWidth, ly - realPenWidth, bx + realPenWidth, by + realPenWidth, debugPaint);
				debugPaint.setColor(Color.RED);
				bufferCanvas.drawCircle(x1, y1, 4, debugPaint);
				debugPaint.setColor(Color.GREEN);
				bufferCanvas.drawCircle(x3, y3, 8, debugPaint);
				debugPaint.setColor(Color.CYAN);
				bufferCanvas.drawCircle(px2, py2, 10, debugPaint);
				Debug.i("realStrokeWidth=" + realPenWidth);
			}

		}
	}

	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) {
		if (mode == MODE_EDIT || mode == MODE_ERASE) {
			x3 = event.getX();
			y3 = event.getY();
			switch (event.getAction()) {
				// Seeding every history point with the down point makes the first MOVE curve start
				// exactly there.
				case MotionEvent.ACTION_DOWN:
					touchDown = true;
					mPath.reset();
					mPath.moveTo(x3, y3);
					x1 = x2 = x3;
					y1 = y2 = y3;
					px1 = x3;
					py1 = y3;
					break;
				case MotionEvent.ACTION_MOVE:

					// smooth the stroke through the midpoints of successive touch points
					px2 = (x3 + x2) / 2;
					py2 = (y3 + y2) / 2;
					mPath.cubicTo(px1, py1, x2, y2, px2, py2);
					// The curve lies inside the hull of its start px1, control x2 and end px2, so
					// the min/max of those three bounds it; for example px1=10, x2=20, px2=15
					// gives lx=10, bx=20.
					lx = px2 < px1 ? px2 : px1;
					lx = lx < x2 ? lx : x2;
					ly = py2 < py1 ? py2 : py1;
					ly = ly < y2 ? ly : y2;

					bx = px2 > px1 ? px2 : px1;
					bx = bx > x2 ? bx : x2;
					by = py2 > py1 ? py2 : py1;
					by = by > y2 ? by : y2;

					// Shifting the history turns this segment's end midpoint into the next
					// segment's start.
					px1 = px2;
					py1 = py2;
					x1 = x2;
					y1 = y2;
					x2 = x3;
					y2 = y3;
					invalidate();
					break;
				case MotionEvent.ACTION_UP:
					touchDown = false;
					// The half-pixel line ensures that a tap without any MOVE still leaves a
					// round-capped dot.
					mPath.lineTo(x3 + 0.5f, y3 + 0.5f);
					lx = lx < x3 ? lx : x3;
					ly = ly < y3 ? ly : y3;
					bx = bx > x3 ? bx : x3;
					by = by > y3 ? by : y3;
					// The final segment is committed right away, and the path is then reset so the
					// following onDraw flush draws nothing extra.
					doDrawBuffer();
					mPath.reset();
					invalidate();
					break;
				default:
					return false;
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Dropping the path stops a stroke started in one mode from being flushed in the next.
	 */
	public void setMode(int mode) {
		mPath.reset();
		this.mode = mode;
	}

	/**
	 * This takes effect the next time the superclass creates its image canvas.
	 */
	public void editOnOrig(boolean editOrig) {
		this.editOrig = editOrig;
	}

	public int getEditType() {
		return editType;
	}

	/**
	 * Choosing an edit type always switches the view into edit mode.
	 */
	public void setEditType(int type) {
		mode = MODE_EDIT;
		editType = type;
		mPath.reset();
		configPaint();
	}

	public float getPenWidth() {
		return strokeWidth;
	}

	public void setPenWidth(float width) {
		strokeWidth = width;
		realPenWidth = strokeWidth * touchImgScale;
		configPaint();
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
		penPaint.setColor(color);

	}

	public void setEraseWidth(float w) {
		this.eraseWidth = w;
		this.realEraseWidth = eraseWidth * touchImgScale;
		configPaint();
	}

	/**
	 * The edit file name is stored first, so it is in place for the next onTouchImgCanvasCreated,
	 * which decodes it into the buffer.
	 */
	public void setImageFileName(String imageFileName, String editFileName) {
		this.editFileName = editFileName;
		super.setImageFileName(imageFileName);
	}

	/**
	 * The clear is deferred to the next onDraw; postInvalidate also allows calls from non-UI
	 * threads.
	 */
	public void clear() {
		clearBuffer = true;
		postInvalidate();
	}

	@Override
	public void rotate(float increment) {
		mPath.reset();
		super.rotate(increment);
	}

}
