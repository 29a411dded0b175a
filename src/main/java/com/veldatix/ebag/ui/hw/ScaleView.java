/*
 * Shows one working bitmap (touchImg) built from an image file path or a caller-supplied Bitmap,
 * sized against a 560-pixel design width, and lets the user drag, fling and pinch-zoom it, with
 * calls to scale, rotate and save it as JPEG. Loading runs configImgSize to pick
 * touchImgWidth/touchImgHeight, then onMySizeChanged draws the source into a new touchImg and
 * centres it through touchImgMatrix. Every gesture or call builds a candidate in tmpMatrix,
 * usually from a snapshot in saveMatrix; adjustLocation pulls it back against screenRect,
 * checkTmpMatrix may veto a zoom, and the result is copied into touchImgMatrix and redrawn. A
 * FlyThread started per view polls mode every 20 ms and keeps moving the image while a fling
 * decays, so mode, the velocities, dx/dy and touchImgBounds are shared between that thread and the
 * UI thread until destroy() ends the loop.
 */
package com.veldatix.ebag.ui.hw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.veldatix.libs.http.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScaleView extends ImageView {

	/**
	 * Values of mode; 0 is the idle state, set when a pinch ends or a fling has slowed to a stop.
	 */
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final int FLING = 3;
	
	/**
	 * Reported to OnScaleListener and passed to checkTmpMatrix; ZOOM_IN is picked whenever the
	 * step's scale factor is above 1.
	 */
	public static final int ZOOM_IN = 0;
	public static final int ZOOM_OUT = 1;
	
	/**
	 * checkTmpMatrix limits FIT to between initScale and 4 and AUTO to between a quarter of
	 * initScale and 10; FIT also lifts any pinch result below scale 1 back to 1.
	 */
	public static final int SCALE_POLICY_FIT = 1; 		//始终保持大小适应控制view
	public static final int SCALE_POLICY_AUTO = 2;		//根据原始图片大小缩放
	
	/**
	 * Called after each pinch move step and each scale() call; canDo is false when checkTmpMatrix
	 * refused the step and the matrix was left unchanged.
	 */
	public interface OnScaleListener {
		/**
		 * @param canDo	是否可以缩放
		 * @param scaleType	ZOOM_OUT, ZOOM_IN
		 */
		public void onScale(boolean canDo, int scaleType);
	}

	/**
	 * Fired at the end of rotate() with the current file name (null when the source is a Bitmap)
	 * and the total angle read back from touchImgMatrix, rounded to whole degrees.
	 */
	public interface OnRotateListener {
		public void onRotate(String imgFileName, float degree);
	}
	
	/**
	 * onSaving comes before the background write; exactly one of onSaveSuccess (with the file
	 * name) or onSaveFailure (with a message) follows, on the UI thread.
	 */
	public interface OnSaveListener {
		public void onSaving();
		public void onSaveSuccess(String fileName);
		public void onSaveFailure(String msg);
	}
	
	/**
	 * Wrapped around each rebuild of touchImg in onMySizeChanged.
	 */
	public interface OnLoadListener {
		public void onLoading();
		public void onLoaded();
	}
	
	/**
	 * Images narrower than this are drawn at width * imgScale, so on a 1120-pixel-wide screenRect
	 * (imgScale 2) a 300-pixel-wide image becomes 600 pixels wide.
	 */
	public static final int BMP_WIDTH = 560;		//基准图像宽度

	protected float imgScale = 1f;			//画布宽度相对BMP_WIDTH的缩放比例
	protected Rect screenRect = new Rect();		//画布
	/**
	 * Maps touchImg into view coordinates; onDraw and the centring in onMySizeChanged lock on this
	 * object.
	 */
	protected Matrix touchImgMatrix = new Matrix();	//图像的变换

	protected boolean paintAntiAlias = true;	//绘图是否处理Alias
	protected boolean canvasAntiAlias = false;	//操作图片是否处理Alias
	
	/**
	 * Used as the source only when imgFileName is null; recycle() frees touchImg alone, so this
	 * bitmap stays with whoever passed it in.
	 */
	private Bitmap mBitmap;
	private Paint mPaintClear;

	private int mode = 0;						// 初始状态

	/**
	 * Axis-aligned box from getMatrixBounds; it holds the candidate's box during a zoom and is put
	 * back from saveMatrix when the step is refused, and the scroll-bar methods read it.
	 */
	private Rect touchImgBounds = new Rect();	//对图片进行位移缩放变化，得到新的位置，此参数用来保存图片新大小,位置
	private Matrix tmpMatrix = new Matrix();	//图片的临时位置
	/**
	 * Snapshot taken when a gesture or call starts; pinch steps rebuild from it, so factors don't
	 * compound from one move event to the next.
	 */
	private Matrix saveMatrix = new Matrix();	//图片的原始位置
	/**
	 * reset() copies this, and nothing in this class changes it, so it stays the identity matrix.
	 */
	private Matrix initMatrix = new Matrix();	//图片的初始位置
	/**
	 * Scratch array shared by getMatrixScale and getMatrixBounds.
	 */
	private float[] tmpMatrixValues = new float[9];
	private GestureDetector mGesture = null; 	//有关多点触控的变换，GestureDetector.OnGestureListener
	/**
	 * Set only by destroy(); nothing resets it, so a stopped FlyThread is never restarted.
	 */
	private boolean threadExit = false;
	/**
	 * Rotation applied again after every rebuild of touchImg.
	 */
	private int degree = 0;
	private boolean imgIsCenter = false;
	private int canvasColor = Color.WHITE;
	/**
	 * Scale of the last step checkTmpMatrix accepted; 0 until the first one.
	 */
	private float prevScale = 0f;
	/**
	 * Size in pixels of touchImg and of the rectangle getMatrixBounds maps; both stay 0 until
	 * configImgSize runs.
	 */
	private float touchImgWidth = 0f;
	private float touchImgHeight = 0f;
	/**
	 * Scale right after a load, or after rotate() fitted the image; it is the lower zoom limit
	 * checkTmpMatrix uses.
	 */
	private float initScale = 1f;
	private boolean fillScreenWidth = false;	//宽度充满画布
	private boolean fillScreenHeight = false;	//高度充满画布
	/**
	 * Pinch pivot, fixed when the second finger goes down.
	 */
	private PointF mid = new PointF();
	/**
	 * Finger distance at the second finger's down event; each move's scale is measured against it.
	 */
	private float initDis = 1f;

	private OnScaleListener onScaleListener;	//检测放大缩小的事件
	private OnRotateListener onRotateListener;
	private OnSaveListener onSaveLinstener;
	private OnLoadListener onLoadListener;

	private int policy = SCALE_POLICY_FIT;
	
	public ScaleView(Context context) {
		super(context);
		init(context);
	}

	public ScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScaleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Frees the pixel memory of touchImg when the view is collected.
		recycle();
		super.finalize();
	}

	protected void recycle() {
		// Nulls touchImg after freeing it; onDraw checks for null and recycled before drawing.
		if (touchImg != null && !touchImg.isRecycled()) {
			touchImg.recycle();
			Debug.i("ooo recycle touchImg=" + touchImg);
			touchImg = null;
			System.gc();
		}
	}
	
	/**
	 * 减速线程
	 */
	private class FlyThread extends Thread
	{
		@Override
		public void run()
		{
			// Each 20 ms tick multiplies both velocities by 0.9, drops them to 0 under 30 px/s and
			// moves by velocity/30; a 3000 px/s fling moves 90 pixels on the first tick and stops
			// after about 44 ticks, under a second. adjustLocation also zeroes a velocity when the
			// image meets an edge.
			while (!threadExit)
			{
				if(mode == FLING )
				{
					mVelocityX = mVelocityX * 0.9f;
					if(mVelocityX > -30f && mVelocityX < 30f)
						mVelocityX = 0;
					mVelocityY = mVelocityY * 0.9f;
					if(mVelocityY > -30f && mVelocityY < 30f)
						mVelocityY = 0;
					
					if(mVelocityX == 0
							&& mVelocityY == 0)
					{
						mode = 0;
					}
					else
					{
						move(mVelocityX/30, mVelocityY/30);
					}
				}
				
				try
				{
					sleep(20);
				}catch (InterruptedException ex)
				{}
			}
		}
	}
	
	/**
	 * 检测拖动和滑动手势
	 */
	public class MyGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * Holds the view passed in; the callbacks change the outer view's fields.
		 */
		ScaleView mView;
		public MyGestureListener(ScaleView	v)
		{
			mView  = v;
		}
		
		@Override
		public boolean onDown(MotionEvent e)
		{
			return true;	// 按下操作，一定要设置返回true
		}
		
		/**
		 * Switching to FLING hands the motion to FlyThread; GestureDetector gives the velocities
		 * in pixels per second.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			//工具x方向的速度
			mode = FLING ;
			mVelocityX = velocityX;
			//工具y方向的速度
			mVelocityY = velocityY;
			
			return true;
		}
			
		/**
		 * 移动图片
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
		{
			// GestureDetector gives the distance as previous minus current position, so both are
			// negated to make the image follow the finger.
			move(-distanceX, -distanceY);

			return true;
		}
	}

	private void init(Context context) {
		// Only anti-aliasing and bitmap filtering are added by drawFiler, and only when
		// canvasAntiAlias is set.
		setDrawingCacheEnabled(false);
		mPaintClear = new Paint();
		mPaintClear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mPaintClear.setStyle(Style.FILL);
		
		drawFiler = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);	//抗锯齿
		
		touchImgScale = 1f;
		
		mGesture = new GestureDetector(context, new MyGestureListener(this));
		// One thread per view, running until destroy() is called; nothing in this class calls it.
		new FlyThread().start();
	}

	@Override
	protected int computeHorizontalScrollExtent() {

		// Scroll metrics: the extent is the visible area, the range is the image box, and the
		// offset is how far its edge sits before the view origin, so a left edge at -200 gives an
		// offset of 200.
		return screenRect.width();
	}

	@Override
	protected int computeHorizontalScrollOffset() {

		return -touchImgBounds.left;
	}

	@Override
	protected int computeHorizontalScrollRange() {

		return touchImgBounds.width();
	}

	@Override
	protected int computeVerticalScrollExtent() {

		return screenRect.height();
	}

	@Override
	protected int computeVerticalScrollOffset() {

		return -touchImgBounds.top;
	}

	@Override
	protected int computeVerticalScrollRange() {

		return touchImgBounds.height();
	}

	@Override
	protected void onAttachedToWindow() {
		// Rebuilds touchImg from the current source when a size is already known.
		if(touchImgWidth > 0 && touchImgHeight > 0) {
			onMySizeChanged(touchImgWidth, touchImgHeight);
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// screenRect is the view minus its padding, and all placement and clipping is measured
		// against it.
		screenRect.top = 0 + getPaddingTop();
		screenRect.left = 0  + getPaddingLeft();
		screenRect.right = w - getPaddingRight();
		screenRect.bottom = h - getPaddingBottom();
		
		// With a 720-pixel-wide screenRect imgScale is 720/560, about 1.286.
		imgScale = ((float)screenRect.width()) / BMP_WIDTH;	//设计屏时，缩放比例

		// A Bitmap source is sized from the bitmap itself, and any other case from the file's
		// bounds.
		if(imgFileName == null && mBitmap != null) {
			configImgSize(mBitmap);
		} else {
			configImgSize();
		}
		
		// Zero sizes fall back to the screen size, so the rebuild always has a canvas to draw on.
		if(touchImgWidth == 0) {
			touchImgWidth = screenRect.width();
		}
		if(touchImgHeight == 0) {
			touchImgHeight = screenRect.height();
		}
		onMySizeChanged(touchImgWidth, touchImgHeight);

	}
	
	/**
	 * touchImg已经创建
	 * @param tmpTouchImgCanvas	
	 */
	protected void onTouchImgCanvasCreated(Canvas tmpTouchImgCanvas) {
		
	}
	
	/**
	 * Builds a new touchImg of the given size, draws the file or mBitmap onto a canvasColor
	 * background, and places it centred on screen. It runs on the UI thread, and view updates
	 * go through postInvalidate.
	 */
	protected void onMySizeChanged(float touchImgWidth, float touchImgHeight) {

		OnLoadListener listener = onLoadListener;
		if(listener != null) {
			Debug.i();
			listener.onLoading();
		}
		
		// The old touchImg is freed first, so onDraw draws nothing until the new one is assigned
		// below.
		recycle();		//清理旧的图块，是因为存在旧图块的尺寸大于新的图块，所以下面需要对图块清空一次，应该没有影响。

		Bitmap tmpTouchImg;
		// A size of zero or less falls back to the size of screenRect.
		if(touchImgWidth > 0 && touchImgHeight > 0) {
			tmpTouchImg = Bitmap.createBitmap((int)touchImgWidth, (int)touchImgHeight, Bitmap.Config.ARGB_8888);
			Debug.i("ooo create tmpTouchImg=" + tmpTouchImg);
		} else {
			tmpTouchImg = Bitmap.createBitmap(screenRect.width(), screenRect.height(), Bitmap.Config.ARGB_8888);
			Debug.i("ooo create tmpTouchImg=" + tmpTouchImg);
		}
		
		if (imgFileName != null) {

			// The full file is decoded here; if decoding returns null, touchImg stays blank.
			Bitmap img = BitmapFactory.decodeFile(imgFileName);    
			
			if (img != null) {
				
				float drawTargetWidth, drawTargetHeight;	//原图缩放后的矩形
				{
					float w = img.getWidth();//dx
					float h = img.getHeight();//dy
					// With imgScale 1.286, a 400x300 file draws at about 514x386; wider results
					// are capped at the screen width, and files 560 or more wide fill the width of
					// touchImg. The height always keeps the image's aspect ratio.
					if(w < BMP_WIDTH) {
						drawTargetWidth = w * imgScale;
						if(drawTargetWidth > screenRect.width())
							drawTargetWidth = screenRect.width();
					} else {
						drawTargetWidth = tmpTouchImg.getWidth();
					}
					drawTargetHeight = h*drawTargetWidth/w;
				}
				
				RectF imgFromRect = new RectF(0, 0, drawTargetWidth, drawTargetHeight);
				// Without centring, the image sits at the top-left of touchImg, and any spare area
				// shows canvasColor.
				if (imgIsCenter)
					imgFromRect.offset((tmpTouchImg.getWidth() - drawTargetWidth) / 2,
							(tmpTouchImg.getHeight() - drawTargetHeight) / 2);
				
			    Canvas tmpTouchImgCanvas = new Canvas(tmpTouchImg);
				if(canvasAntiAlias) {
					tmpTouchImgCanvas.setDrawFilter(drawFiler);	//抗锯齿1
				}
				tmpTouchImgCanvas.drawColor(canvasColor, Mode.SRC_OVER);
				tmpTouchImgCanvas.drawBitmap(img, null, imgFromRect, null);
				
				// The decoded copy is freed once it has been drawn; only touchImg is kept.
				img.recycle();
				Debug.i("ooo recycle img=" + img);
			}
		} else if(mBitmap != null) {
			
			float drawTargetWidth, drawTargetHeight;	//原图缩放后的矩形
			{
				float w = mBitmap.getWidth();//dx
				float h = mBitmap.getHeight();//dy
				// Same sizing as the file branch, except that this width has no cap at the screen
				// width.
				if(w < BMP_WIDTH) {
					drawTargetWidth = w * imgScale;
				} else {
					drawTargetWidth = tmpTouchImg != null ? tmpTouchImg.getWidth() : screenRect.width();
				}
				drawTargetHeight = h*drawTargetWidth/w;
			}
			
			RectF imgFromRect = new RectF(0, 0, drawTargetWidth, drawTargetHeight);
			if (imgIsCenter)
				imgFromRect.offset((tmpTouchImg.getWidth() - drawTargetWidth) / 2,
						(tmpTouchImg.getHeight() - drawTargetHeight) / 2);
			
		    Canvas tmpTouchImgCanvas = new Canvas(tmpTouchImg);
			if(canvasAntiAlias) {
				tmpTouchImgCanvas.setDrawFilter(drawFiler);	//抗锯齿1
			}
			tmpTouchImgCanvas.drawColor(canvasColor, Mode.SRC_OVER);
			
			tmpTouchImgCanvas.drawBitmap(mBitmap, null, imgFromRect, null);	
		}
		
		Debug.i("tmpTouchImg=" + tmpTouchImg);
		
		if(tmpTouchImg == null)
			return;
		
		// Subclasses can draw on the new touchImg before it is shown.
		onTouchImgCanvasCreated(new Canvas(tmpTouchImg));
		
		synchronized (touchImgMatrix) {
			// Centres touchImg in screenRect: a 600-pixel-wide touchImg in a screenRect running
			// from 0 to 720 gets x = 60. A plain translation has scale 1, so initScale is 1 after
			// every load.
			touchImgMatrix.setTranslate(screenRect.left + (screenRect.width() - tmpTouchImg.getWidth()) / 2, screenRect.top
					+ (screenRect.height() - tmpTouchImg.getHeight()) / 2);
			getMatrixBounds(touchImgMatrix, touchImgBounds);
			touchImgScale = getMatrixScale(touchImgMatrix);
			initScale = touchImgScale;
			Debug.i("touchImgScale=" + touchImgScale + ", initScale=" + initScale);
			
			onMatrixChanged(touchImgMatrix);
			
			if (degree != 0) {
				// Reapplies the stored angle; rotate() may shrink the image to fit and set
				// initScale again.
				rotate(degree);
			}
		}
		
		// touchImg is assigned before onLoaded fires, so a listener that reads the image
		// during onLoaded sees the new one.
		touchImg = tmpTouchImg;
		
		listener = onLoadListener;
		if(listener != null) {
			listener.onLoaded();
		}
		Debug.i("touchImg=" + touchImg);
				
		postInvalidate();
	}

	protected void onMySaveDraw(Canvas canvas, Matrix matrix) {
		// Draws touchImg through the given matrix; saveTouchImg uses it to render the output, and
		// subclasses can add their own drawing.
		canvas.save();
		if(canvasAntiAlias) {
			canvas.setDrawFilter(drawFiler);	//抗锯齿2
		}
		canvas.drawBitmap(touchImg, matrix, null);

		canvas.restore();
	}

	/**
	 * Hook called after every change accepted into touchImgMatrix.
	 */
	protected void onMatrixChanged(Matrix matrix) {
		
	}
	
	private Bitmap touchImg;//当前显示和编辑的图片
	/**
	 * Current scale of touchImgMatrix, kept up to date by the touch, scale and rotate paths.
	 */
	protected float touchImgScale;

	protected PaintFlagsDrawFilter drawFiler;

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// Clipping keeps the image out of the padding.
		canvas.clipRect(screenRect);
		if(canvasAntiAlias) {
			canvas.setDrawFilter(drawFiler);	//抗锯齿2
		}
		
		if(touchImg != null && !touchImg.isRecycled()) {
			synchronized (touchImgMatrix) {
				canvas.drawBitmap(touchImg, touchImgMatrix, null);
			}
		}
		
		canvas.restore();
	}

	/**
	 * 触屏监听
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		float scale;
		// Masking strips the pointer index, so the second finger's down and up events match the
		// cases below.
		int eid = (event.getAction() & MotionEvent.ACTION_MASK);
		
		switch (eid) {
		case MotionEvent.ACTION_DOWN:// 按下
			mode = DRAG;
			
			// Fresh bounds and scale here are what move() and the pinch code start from.
			getMatrixBounds(touchImgMatrix, touchImgBounds);
			touchImgScale = getMatrixScale(touchImgMatrix);
			
			dx = dy = 0;
			saveMatrix.set(touchImgMatrix);

			// GestureDetector needs the down event to report later scrolls and flings.
			result = mGesture.onTouchEvent(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:// 第二点按下
			mode = ZOOM;
			dy = dx = 0;
			saveMatrix.set(touchImgMatrix);
			initDis = spacing(event);
			midPoint(mid, event);
			
			// When the image is narrower or shorter than the screen, that axis pivots on the
			// screen centre, so zooming keeps it centred.
			if(touchImgBounds.width() < screenRect.width())
				mid.x = screenRect.exactCenterX();
			
			if(touchImgBounds.height() < screenRect.height())
				mid.y = screenRect.exactCenterY();
			
			result = true;
			break;
		case MotionEvent.ACTION_MOVE:// 移动
			// Any move with two or more fingers is treated as a pinch.
			if(event.getPointerCount() > 1)
			{
				mode = ZOOM;
			}

			if (mode == DRAG) {
				result = mGesture.onTouchEvent(event);
			} else if (mode == ZOOM) {// 放大缩
				// Each move rebuilds from saveMatrix with the total factor since the second
				// finger: a spread from 200 to 300 pixels gives 1.5 and ZOOM_IN.
				tmpMatrix.set(saveMatrix);
				
				float newDis = spacing(event);
				scale = newDis / initDis;
				int scaleType = scale > 1f ? ZOOM_IN : ZOOM_OUT;
				
				tmpMatrix.postScale(scale, scale, mid.x, mid.y);
				// Under FIT, an overall scale below 1 is multiplied back up, so 0.8 gets an extra
				// factor of 1.25 and ends at 1.
				if(policy == SCALE_POLICY_FIT) {
					touchImgScale = getMatrixScale(tmpMatrix);
					if(touchImgScale < 1) {
						scale = 1f / touchImgScale;
						tmpMatrix.postScale(scale, scale, mid.x, mid.y);
					}
				}

				adjustLocation();

				// A refused step leaves touchImgMatrix as it was and only puts the bounds and
				// scale back from saveMatrix.
				if (checkTmpMatrix(scaleType)) {
					touchImgMatrix.set(tmpMatrix);
					
					onMatrixChanged(touchImgMatrix);
					
					postInvalidate();
					OnScaleListener listener = onScaleListener;
					if(listener != null) {
						listener.onScale(true, scaleType);
					}
				}
				else
				{
					Debug.i("---------恢复到上次正确的大小------------");
					
					getMatrixBounds(saveMatrix, touchImgBounds);
					touchImgScale = getMatrixScale(saveMatrix);
					OnScaleListener listener = onScaleListener;
					if(listener != null) {
						listener.onScale(false, scaleType);
					}
				}

				result = true;
			} else {
				result = true;
			}
			break;
		case MotionEvent.ACTION_UP:// 离开
			
			// A drag keeps mode DRAG here; if this up event ends in a fling, GestureDetector's
			// onFling then sets FLING. A pinch is reset to idle.
			if(mode != DRAG)
			{
				mode = 0;
				postInvalidate();	
			}
			
			result = mGesture.onTouchEvent(event);
			break;
            case MotionEvent.ACTION_POINTER_UP:// 第二点离开
			// With mode idle, the remaining finger's moves do nothing until a new down event.
			mode = 0;
			postInvalidate();
			result = true;
			break;
		case MotionEvent.ACTION_CANCEL:// 取消
			break;
		default: {
			Debug.i("-----------------" + event);
		}
		}
		return result;
	}

	private int spacing(MotionEvent event) {// 计算两点间的距离
		try {
			// The offsets are cut to whole pixels before the distance is taken: 3.7 and 4.9 become
			// 3 and 4, giving 5. If there is no second pointer, the result is 0.
			int x = (int) (event.getX(0) - event.getX(1));
			int y = (int) (event.getY(0) - event.getY(1));
			return (int) Math.sqrt(x * x + y * y);
		} catch (Exception e) {
			Log.v("TAG", e.getLocalizedMessage());
		}
		return 0;
	}

	private void midPoint(PointF point, MotionEvent event) {
		try {
			// If the second pointer is missing, point keeps its previous value.
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		} catch (IllegalArgumentException e) {
			Log.v("TAG", e.getLocalizedMessage());
		}
	}

	/**
	 * dx/dy are scratch offsets; the velocities are written by onFling, decayed by FlyThread and
	 * zeroed by adjustLocation.
	 */
	private float dx, dy;
	private float mVelocityX;
	private float mVelocityY;
	
	private void adjustLocation() {
		// First pass: when a gap opens on one side while the image still runs past the other,
		// slide it to close the gap. In a screen from 0 to 720, a box from 100 to 900 moves by
		// -100 to 0..800.
		getMatrixBounds(tmpMatrix, touchImgBounds);
		
		dy = dx = 0;
		if(touchImgBounds.left > screenRect.left && touchImgBounds.right > screenRect.right) {
			dx = screenRect.left - touchImgBounds.left;
			mVelocityX = 0;
		} else if(touchImgBounds.left < screenRect.left && touchImgBounds.right < screenRect.right) {
			dx = screenRect.right - touchImgBounds.right;
			mVelocityX = 0;
		} 
		if(touchImgBounds.top > screenRect.top && touchImgBounds.bottom > screenRect.bottom) {
			dy = screenRect.top - touchImgBounds.top;
			mVelocityY = 0;
		} else if(touchImgBounds.top < screenRect.top && touchImgBounds.bottom < screenRect.bottom) {
			dy = screenRect.bottom - touchImgBounds.bottom;
			mVelocityY = 0;
		} 
		tmpMatrix.postTranslate(dx, dy);
		
		getMatrixBounds(tmpMatrix, touchImgBounds);
		dy = dx = 0;//重新回到初始状态

		// Second pass: an axis where the image fits entirely is centred, and its fling velocity
		// stops; a box from 100 to 500 in 0..720 moves by 60, to 160..560.
		if(touchImgBounds.left >= screenRect.left && touchImgBounds.right <= screenRect.right) {
			dx = screenRect.exactCenterX() - touchImgBounds.exactCenterX();
			mVelocityX = 0;
		} 
		
		if(touchImgBounds.top >= screenRect.top && touchImgBounds.bottom <= screenRect.bottom) {
			dy = screenRect.exactCenterY() - touchImgBounds.exactCenterY();
			mVelocityY = 0;
		} 
		
		tmpMatrix.postTranslate(dx, dy);
	}
	
	private void move(float px, float py) {
		// Runs from onScroll and from FlyThread, starting each time from the current matrix.
		saveMatrix.set(touchImgMatrix);
		tmpMatrix.set(saveMatrix);
		dx = px;
		dy = py;
		
		// Uses the bounds last computed; an image that fits fully inside the screen can't be
		// dragged at all.
		if(touchImgBounds.left >= screenRect.left
				&& touchImgBounds.right <= screenRect.right
				&& touchImgBounds.top >= screenRect.top
				&& touchImgBounds.bottom <= screenRect.bottom) {
			return;
		}
		
		tmpMatrix.postTranslate(dx, dy);
		adjustLocation();

		touchImgMatrix.set(tmpMatrix);
		onMatrixChanged(touchImgMatrix);
		
		postInvalidate();
	}

	private boolean checkTmpMatrix(int scaleType) {//检查矩阵的变化是否符合规格
		
		// Refreshes the shared bounds and scale from the candidate, so callers that refuse a step
		// must put them back from saveMatrix.
		getMatrixBounds(tmpMatrix, touchImgBounds);
		touchImgScale = getMatrixScale(tmpMatrix);
		
		float scaleMax;// 最大缩放系数
		float scaleMin;// 最小缩放系数
		if(policy == SCALE_POLICY_AUTO) {
			scaleMax = 10f;	
			scaleMin = initScale * 0.25f;
		} else {
			scaleMax = 4f;
			scaleMin = initScale;
		}

		// A step is refused only when it keeps going past the limit, so the user can always zoom
		// back. After the first accepted step, a zoom-in is refused only once the previous
		// accepted scale was already at least 4, and a zoom-out only once it was already at or
		// below scaleMin, so one step may overshoot: under FIT, 3.8 to 4.3 is accepted and the
		// next step to 4.6 is not.
		if(prevScale == 0) {
			if (touchImgScale >= scaleMax && scaleType == ZOOM_IN) {// 超过最大缩放系数
				return false;
			} else if (touchImgScale <= scaleMin && scaleType == ZOOM_OUT) {// 小于最小缩放系数
				return false;
			}
		} else {
			if (touchImgScale >= scaleMax && prevScale >= 4f && scaleType == ZOOM_IN) {// 超过最大缩放系数
				return false;
			} else if (touchImgScale <= scaleMin && prevScale <= scaleMin && scaleType == ZOOM_OUT) {// 小于最小缩放系数
				return false;
			}
		}

		prevScale = touchImgScale;
		return true;
	}

	/**
	 * Finds the angle from the atan of MSKEW_Y / MSCALE_X and fixes the quadrant: (-0.707, 0.707)
	 * gives -45 + 180 = 135, and (0.5, -0.866) gives -60 + 360 = 300.
	 */
	private float getMartixDegree(Matrix matrix) {
		float x, y;
		float[] value = new float[9];
		matrix.getValues(value);
		x = value[Matrix.MSCALE_X];
		y = value[Matrix.MSKEW_Y];
		float A = Math.round(Math.toDegrees(Math.atan(y == 0 ? 0 : y / x)));
		if (x < 0) {
			A = A + 180;
		} else if (x == 0 && y < 0) {
		} else if (x > 0 && y < 0) {
			A = A + 360;
		}
		
		if(A == 360f)
			A = 0f;
		return A;
	}

	private float getMatrixScale(Matrix matrix) {
		matrix.getValues(tmpMatrixValues);
		
		// For a matrix made only of uniform scales, rotations and translations this is the scale;
		// a scale of 2 rotated 90 degrees gives hypot(0, 2) = 2.
		return (float)Math.hypot(tmpMatrixValues[0], tmpMatrixValues[3]);
	}

	private float[] x = new float[4]; // 四个顶点
	private float[] y = new float[4];

	/**
	 * Maps the corners of a touchImgWidth x touchImgHeight rectangle, ignoring the perspective
	 * row, and cuts them to ints. A 600x400 rectangle rotated 90 degrees about the origin gives
	 * left -400, right 0, top 0, bottom 600.
	 */
	private void getMatrixBounds(Matrix matrix, Rect bounds) {
		matrix.getValues(tmpMatrixValues); // 获得映射后的点

		/*
		 * |x| 0 1 2 |x| |y| = 3 4 5 * |y| |z| 6 7 8 * |1|
		 */
		x[0] = tmpMatrixValues[0] * 0 + tmpMatrixValues[1] * 0 + tmpMatrixValues[2];// 左上角点
		y[0] = tmpMatrixValues[3] * 0 + tmpMatrixValues[4] * 0 + tmpMatrixValues[5];
		x[1] = tmpMatrixValues[0] * touchImgWidth + tmpMatrixValues[1] * 0 + tmpMatrixValues[2];// 右上角点
		y[1] = tmpMatrixValues[3] * touchImgWidth + tmpMatrixValues[4] * 0 + tmpMatrixValues[5];
		x[2] = tmpMatrixValues[0] * 0 + tmpMatrixValues[1] * touchImgHeight + tmpMatrixValues[2];// 左下角点
		y[2] = tmpMatrixValues[3] * 0 + tmpMatrixValues[4] * touchImgHeight + tmpMatrixValues[5];
		x[3] = tmpMatrixValues[0] * touchImgWidth + tmpMatrixValues[1] * touchImgHeight + tmpMatrixValues[2];// 右下角点
		y[3] = tmpMatrixValues[3] * touchImgWidth + tmpMatrixValues[4] * touchImgHeight + tmpMatrixValues[5];

		bounds.left = (int) Math.min(x[0], x[1]);
		bounds.left = (int) Math.min(bounds.left, x[2]);
		bounds.left = (int) Math.min(bounds.left, x[3]);

		bounds.right = (int) Math.max(x[0], x[1]);
		bounds.right = (int) Math.max(bounds.right, x[2]);
		bounds.right = (int) Math.max(bounds.right, x[3]);

		bounds.top = (int) Math.min(y[0], y[1]);
		bounds.top = (int) Math.min(bounds.top, y[2]);
		bounds.top = (int) Math.min(bounds.top, y[3]);

		bounds.bottom = (int) Math.max(y[0], y[1]);
		bounds.bottom = (int) Math.max(bounds.bottom, y[2]);
		bounds.bottom = (int) Math.max(bounds.bottom, y[3]);
	}

	public void reset() {
		// Puts touchImg at the view origin at scale 1, not at the centred place onMySizeChanged
		// gives it.
		touchImgMatrix.set(initMatrix);
		touchImgScale = 1f;
		getMatrixBounds(touchImgMatrix, touchImgBounds);
		touchImgScale = getMatrixScale(touchImgMatrix);
		onMatrixChanged(touchImgMatrix);
		invalidate();
	}
	
	public void destroy() {
		threadExit = true;
	}

	public void setOnRotateListener(OnRotateListener l) {
		onRotateListener = l;
	}
	
	public void setOnScaleListener(OnScaleListener l) {
		onScaleListener = l;
	}

	public boolean scale(float scale) {

		saveMatrix.set(touchImgMatrix);
		tmpMatrix.set(saveMatrix);
		int scaleType = scale > 1 ? ZOOM_IN : ZOOM_OUT;
		tmpMatrix.postScale(scale, scale, screenRect.exactCenterX(), screenRect.exactCenterY());
		
		// Under FIT a result at or below scale 1 is replaced by a factor of 1/touchImgScale, and
		// that factor is at least 1.00001.
		if(policy == SCALE_POLICY_FIT) {
			touchImgScale = getMatrixScale(tmpMatrix);
			if(touchImgScale * scale <= 1) {
				scale = 1f / touchImgScale;
				if(scale <= 1)
					scale = 1.00001f;
			}
			tmpMatrix.postScale(scale, scale, mid.x, mid.y);
		}
		
		adjustLocation();

		if (checkTmpMatrix(scaleType)) {
			Debug.i("---------ok------------");
			touchImgMatrix.set(tmpMatrix);
			onMatrixChanged(touchImgMatrix);
			postInvalidate();
			
			OnScaleListener listener = onScaleListener;
			if(listener != null) {
				listener.onScale(true, scaleType);
			}
			
			return true;
		} else {
			Debug.i("---------恢复到上次正确的大小------------");
			
			getMatrixBounds(saveMatrix, touchImgBounds);
			touchImgScale = getMatrixScale(saveMatrix);
			
			OnScaleListener listener = onScaleListener;
			if(listener != null) {
				listener.onScale(false, scaleType);
			}
			return false;
		}

	}
	
	/**
	 * Adds to the current angle, so two calls with 90 give 180. The listener gets the total angle.
	 */
	public void rotate(float degree) {

		float w = screenRect.exactCenterX();
		float h = screenRect.exactCenterY();
		tmpMatrix.set(touchImgMatrix);
		
		float dx, dy;
		tmpMatrix.postRotate(degree, w, h); // 以 w,h 为中心进行旋转角度 degress
		getMatrixBounds(tmpMatrix, touchImgBounds);
		dy = h - touchImgBounds.exactCenterY();
		dx = w - touchImgBounds.exactCenterX();
		// After turning about the screen centre, the box is moved so its centre lands back on the
		// screen centre.
		tmpMatrix.postTranslate(dx, dy);
		
		if(touchImgWidth < screenRect.width() && touchImgHeight < screenRect.height()
				&& touchImgBounds.width() < screenRect.width() && touchImgBounds.height() < screenRect.height()) {
			//图片尺寸小于画布，不做处理
		} else {				
			getMatrixBounds(tmpMatrix, touchImgBounds);
			// Otherwise the image is fitted inside the screen and initScale follows: 720x960
			// turned 90 degrees in a 720x1280 screen gives s = min(720/960, 1280/720) = 0.75, so
			// 720x540. The scaling is about the origin, and adjustLocation then centres it.
			float s = Math.min((float)screenRect.width()/touchImgBounds.width(), (float)screenRect.height()/touchImgBounds.height());
			tmpMatrix.postScale(s, s);
			initScale = touchImgScale = getMatrixScale(tmpMatrix);
			Debug.i("initScale=" + initScale);
		}
		
		adjustLocation();

		touchImgMatrix.set(tmpMatrix);
		onMatrixChanged(touchImgMatrix);
		
		postInvalidate();
		
		OnRotateListener listener = onRotateListener;
		if(listener != null) {
			listener.onRotate(imgFileName, getMartixDegree(touchImgMatrix));
		}
	}
	
	public void antiAlias(boolean antiAlias) {
		// Applies to onDraw and to later rebuilds of touchImg.
		canvasAntiAlias = antiAlias;
	}
	
	public void fillScreenWidth(boolean fill) {
		// Both fill flags are read by configImgSize, so they take effect on the next load or size
		// change.
		fillScreenWidth = fill;
	}
	
	public void fillScreenHeight(boolean fill) {
		fillScreenHeight = fill;
	}
	
	public void setScalePolicy(int policy) {
		this.policy = policy;
	}
	
	private void configImgSize() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A bounds-only decode reads the size without loading pixels; this runs on a background
		// thread when setImageFileName starts it.
		opts.inJustDecodeBounds = true;
		try {
			if(imgFileName != null) {
				BitmapFactory.decodeFile(imgFileName, opts);
				Debug.i();
				System.gc();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Debug.i("opts.outWidth=" + opts.outWidth + ", opts.outHeight=" + opts.outHeight);

		// With imgScale 1.286, a 400x300 file gives about 514x386 and a 2000x1500 file gives
		// 720x540. fillScreenHeight makes touchImg taller than the drawn image, leaving a band of
		// canvasColor.
		if(fillScreenWidth) {
			touchImgWidth = screenRect.width();
		} else {
			touchImgWidth = Math.min(screenRect.width(), opts.outWidth * imgScale);
		}

		touchImgHeight = opts.outHeight * touchImgWidth / opts.outWidth;
		if(fillScreenHeight && touchImgHeight < screenRect.height()) {
			touchImgHeight = screenRect.height();
		}
	}
	
	private void configImgSize(Bitmap bitmap) {
		// A null bitmap leaves the old sizes, so deleteImg rebuilds a transparent touchImg the
		// same size as before.
		if(bitmap == null)
			return;
		
		if(fillScreenWidth) {
			touchImgWidth = screenRect.width();
		} else {
			touchImgWidth = Math.min(screenRect.width(), bitmap.getWidth() * imgScale);
		}
		touchImgHeight = bitmap.getHeight() * touchImgWidth / bitmap.getWidth();
		
		if(fillScreenHeight && touchImgHeight < screenRect.height()) {
			touchImgHeight = screenRect.height();
		}
	}
	
	private String imgFileName;

	/**
	 * Stores the angle and centring before the load begins.
	 */
	public void setImageFileName(String imgFileName, int degree, boolean imgIsCenter) {
		this.imgFileName = imgFileName;
		this.degree = degree;
		this.imgIsCenter = imgIsCenter;
		setImageFileName(imgFileName);
	}
	
	public void setImageFileName(String imgFileName) {
		
		this.imgFileName = imgFileName;		

		Debug.i("imgFileName=" + this.imgFileName);
		// Before layout only the name is stored; onSizeChanged loads it later.
		if(screenRect.width() == 0 || screenRect.height() == 0)
			return;

		// Sizes on a background thread, then rebuilds touchImg on the UI thread; each call starts
		// its own task.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				configImgSize();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				onMySizeChanged(touchImgWidth, touchImgHeight);
			}
			
		}.execute();
	}
	
	public void setCanvasColor(int imgFilterColor) {
		// Used as the background on the next rebuild.
		this.canvasColor = imgFilterColor;
	}
	
	public void setImage(Bitmap bmp, int degree, boolean imgIsCenter) {
		
		// The same instance is ignored even when the angle or centring differ.
		if(mBitmap == bmp)
			return;
		
		this.mBitmap = bmp;	
		this.degree = degree;
		this.imgIsCenter = imgIsCenter;
		// Clearing the file name makes onMySizeChanged use the bitmap branch; unlike the file
		// path, this load runs right away on the calling thread.
		imgFileName = null;

		if(screenRect.width() == 0 || screenRect.height() == 0)
			return;

		configImgSize(bmp);
		onMySizeChanged(touchImgWidth, touchImgHeight);

		postInvalidate();
	}
	
	public void deleteImg() {
		
		mBitmap = null;	
		imgFileName = null;
		
		if(screenRect.width() == 0 || screenRect.height() == 0)
			return;
		
		configImgSize(null);
		onMySizeChanged(touchImgWidth, touchImgHeight);

		postInvalidate();
	}
	
	private void saveTouchImg(String fileName, float degree) {	
		// Turns a touchImgWidth x touchImgHeight box by degree, measures it and shifts it to start
		// at 0,0, so the output bitmap exactly holds the turned touchImg; pan and zoom are left
		// out.
		Rect r = new Rect();
		Matrix m = new Matrix();
		m.postRotate(degree);
		getMatrixBounds(m, r);
		m.postTranslate(-r.left, -r.top);
		
		Bitmap bmp = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp); 
		
		Object[] args = new Object[]{bmp, fileName};
		if(bmp != null) {
			
			onMySaveDraw(canvas, m);
			new AsyncTask<Object, Void, Boolean>() {

				private String msg;

				@Override
				protected void onPreExecute() {
					OnSaveListener listener = onSaveLinstener;
					if(listener != null)
					listener.onSaving();
				}
				
				@Override
				protected Boolean doInBackground(Object... args) {
					boolean success = false;
					if(args != null && args.length > 1) {
						Bitmap bmp = (Bitmap)args[0];
						String fileName = (String)args[1];
						Debug.i("bmp=" + bmp + ", fileName=" + fileName);
						if(bmp != null && fileName != null) {
							

							FileOutputStream fos = null;
							Bitmap tempBmpFile = null;
							try {
								fos = new FileOutputStream(fileName);
								// Undoes imgScale: with imgScale 1.5, an 840x600 render is saved
								// at 560x400. When the size is unchanged, createScaledBitmap can
								// return the same bitmap, which the check below allows for.
								tempBmpFile = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth()/imgScale), (int)(bmp.getHeight()/imgScale), true);
								
								// JPEG at quality 80; msg carries the file name on success, or the
								// reason for failure.
								success = tempBmpFile.compress(CompressFormat.JPEG, 80, fos);
								if(!success) {
									msg = "compress failure!";
								} else {
									msg = fileName;
								}
							} catch (Exception e) {
								e.printStackTrace();
								msg = e.getClass()+":"+e.getMessage();
							} finally {
								if (fos != null) {
									try {
										fos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								
								if(tempBmpFile != bmp && tempBmpFile != null) {
									tempBmpFile.recycle();
								}
								// The render is freed after every attempt, whether it worked or
								// not.
								bmp.recycle();
							}
						} else {
							msg = "bmp="+bmp + ", fileName=" + fileName;
						}
					} else {
						msg = "args="+args + ", args.length" + args.length;
					}
					return success;
				}
				
				@Override
				protected void onPostExecute(Boolean result) {
					if(result) {
						Debug.i("save bitmap success!");
						if(onSaveLinstener != null) {
							onSaveLinstener.onSaveSuccess(msg);
						}
					} else {
						Debug.i("save bitmap failure!");
						if(onSaveLinstener != null) {
							onSaveLinstener.onSaveFailure(msg);
						}
					}
				}
			}.execute(args);			

		}
	}

	/**
	 * @param fileName
	 */
	public void saveRotateCanvasAsFile(String fileName) {
		// Without a name, it writes save.jpg in the external cache dir, or in the internal cache
		// dir if there isn't one, keeping the current angle.
		if(fileName == null) {
			File dir = getContext().getExternalCacheDir();
			if(dir == null) {
				dir = getContext().getCacheDir();
			}
			fileName = dir.getAbsolutePath() + "/save.jpg";
		}
		saveTouchImg(fileName, getMartixDegree(touchImgMatrix));
	}
	
	/**
	 * @param fileName
	 */
	public void saveCanvasAsFile(String fileName) {
		// Same default file, but saved unrotated.
		if(fileName == null) {
			File dir = getContext().getExternalCacheDir();
			if(dir == null) {
				dir = getContext().getCacheDir();
			}
			fileName = dir.getAbsolutePath() + "/save.jpg";
		}
		saveTouchImg(fileName, 0f);
	}
	
	public void setOnSaveLinstener(OnSaveListener l) {
		onSaveLinstener = l;
	}
	
	public void setOnLoadListener(OnLoadListener l) {
		onLoadListener = l;
	}
}
