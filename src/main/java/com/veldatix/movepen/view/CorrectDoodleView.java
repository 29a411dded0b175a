/*
 * A zoomable, pannable drawing surface that layers the user's strokes over a background bitmap.
 * Touches are filtered in onTouchEvent; in PAINT mode they are mapped through the inverse of
 * surfaceMatrix into bitmap coordinates and drawn as MyPath or MyEraser actions onto linBitmap,
 * and in ZOOM or MOVE mode they leave pending scale and pan deltas. onDraw composites dstbmp and
 * linBitmap into totalBitmap, applies the pending deltas to surfaceMatrix, lets transformCanvas
 * clamp scale and position, and then draws the result. setWidth and setHeigth must precede
 * initMeasue, which builds the bitmaps and rectangles; init(Mode, ...) creates the paint channel
 * that stroke handling needs.
 */
package com.veldatix.movepen.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.veldatix.App;
import com.veldatix.ebagteacher.R;
import com.veldatix.movepen.utils.BitmapUtil;
import com.veldatix.movepen.utils.LogUtils;
import com.veldatix.movepen.utils.MD5Util;
import com.veldatix.movepen.whiteboard.DoodleChannel;
import com.veldatix.movepen.whiteboard.SupportActionType;
import com.veldatix.movepen.whiteboard.action.MyEraser;
import com.veldatix.movepen.whiteboard.action.MyPath;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("WrongCall") public class CorrectDoodleView extends View
{
	/** 画图模式 */
	public static final int PAINT = 0x10;

	/** 缩放模式 */
	public static final int ZOOM = 0x11;

	/** 拖动模式 */
	public static final int MOVE = 0x12;

	private final String TAG = "DoodleView";

	/**
	 * Channels whose action lists clearAll empties; setPlaybackChannelMap swaps in a caller's map.
	 */
	private Map<String, DoodleChannel> playbackChannelMap = new HashMap<String, DoodleChannel>();

	/**
	 * Holds the stroke colour, size, type, the stroke in progress and the finished actions. It is
	 * created only by init(Mode, ...) for PAINT or BOTH.
	 */
	private DoodleChannel paintChannel;

	private Paint historyPaint;

	private DrawFilter drawFilter;

	/**
	 * Fills the view behind the image in onDraw and is passed as the erase colour to setEraseType.
	 */
	private int bgColor = 0xff888888;

	private int paintColor = 0xff000000;

	private float xZoom = 1.0f;

	private float yZoom = 1.0f;

	/**
	 * Last point accepted by isNewPoint, in bitmap coordinates; onActionStart resets it at each
	 * stroke start.
	 */
	private float lastX = 0;

	private float lastY = 0;

	private boolean enableView = true;

	private Context mContext;

	/**
	 * Background image composited under the strokes; end() recycles it.
	 */
	private Bitmap dstbmp;

	private Bitmap erasaDstBmp;

	private boolean isSurfaceViewCreated = false;

	/**
	 * Pen or eraser icon chosen by setPaintType and setEraseType, scaled in drawPen.
	 */
	private Bitmap cachePenBitmap;

	private DoodleChannel syncPaintChannel;

	private String keyName;

	private HaveDrawCallBack haveDrawCallBack;

	boolean isCreater = false;

	// 界面大小
	int width = 0, heigth = 0;

	/**
	 * Becomes true on the first single-finger paint touch or on clear(), firing the callback once;
	 * saveToPic writes nothing while it is false.
	 */
	private boolean haveDrawed = false;

	private boolean canDraw = true;

	boolean isErase = false;

	boolean drawPen = false;

	/**
	 * Latest touch in bitmap coordinates, used by drawPen to place the icon.
	 */
	float preX = 0;

	float preY = 0;

	// 同步相关变量
	boolean syncEraser = false;

	int syncColor = 0xffffffff;

	float syncStrokeWidth = 0f;

	/**
	 * Maps bitmap coordinates to view coordinates; onDraw, transformCanvas and setRound build it
	 * up step by step, and paintEvent uses its inverse.
	 */
	private Matrix surfaceMatrix;

	/**
	 * Fit ratio from initMeasue, also used to scale stroke and eraser sizes. Sizes set before
	 * initMeasue runs are scaled by 1.
	 */
	private float radio = 1;

	private int imgWidth;

	private int imgHeight;

	private float moveX = 0;

	private float moveY = 0;

	/**
	 * Midpoint of the two pinch fingers, the pivot for zoom and scale clamping.
	 */
	private float zoomX = 0f;

	private float zoomY = 0f;

	/**
	 * Touch position that produced the last accepted pan step.
	 */
	private float moveXBegin = 0f;

	private float moveYBegin = 0f;

	// 控制canvas的模式
	private int mode = PAINT;

	/**
	 * Set on ACTION_UP while in ZOOM and cleared when two fingers touch, so a one-finger pan only
	 * moves the image after a pinch has ended.
	 */
	boolean canMove = false;

	/**
	 * Finger spacing at the previous pinch move.
	 */
	private float beforeLenght = 0f;

	/**
	 * Lower scale limit; initMeasue lowers it to the fit ratio when that is below 1.
	 */
	private float miniScale = 1.0f;

	private float maxScale = 4.0f;

	/**
	 * Cleared at the start of each onDraw and set when edge counters trip. While set, the next
	 * ZOOM or MOVE touch is handed to the parent.
	 */
	private boolean canMoveOut = false;

	/**
	 * Frames a single clamp case must repeat (more than 20) before canMoveOut is set.
	 */
	private final int canOutSize = 20;

	/**
	 * Counters under keys "0" to "3", one per clamp case; bumping one zeroes the others, so only
	 * consecutive hits of the same case add up.
	 */
	private Map<String, Integer> canOutMap = new HashMap<String, Integer>();

	public static enum Mode
	{
		PAINT, PLAYBACK, BOTH
	};

	// 画布
	Canvas lineCanvas, totalCanvas;

	/**
	 * Stroke layer at image size, and the composite that onDraw rebuilds each frame.
	 */
	Bitmap linBitmap, totalBitmap;

	/**
	 * True until the first onDraw fits and centres the image.
	 */
	boolean flag = true;

	// 记录移动矩阵的x,y坐标
	private float betX = 0;

	private float betY = 0;

	/**
	 * Pending zoom factor, where 1 means no change; onDraw applies it and resets it.
	 */
	private float scale = 1;

	/**
	 * True until the first pinch move records the starting spacing; reset on ACTION_UP.
	 */
	private boolean zoomTouch = true;

	/**
	 * Image bounds and their current mapped bounds in the view; touches count only inside
	 * dstRectF, which stays null until initMeasue.
	 */
	RectF srcRectF, dstRectF;

	// 图片角度
	float degrees = 0;

	/**
	 * True at 90 or 270 degrees, when the mapped width corresponds to the image height.
	 */
	boolean isPerversion = false;

	public CorrectDoodleView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	public CorrectDoodleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		init();
	}

	public CorrectDoodleView(Context context)
	{
		super(context);
		mContext = context;
		init();
	}

	public void setCreater(boolean isCreater)
	{
		this.isCreater = isCreater;
	}

	/**
	 * Every constructor ends here; it also seeds canOutMap so its unboxed reads never meet a
	 * missing key.
	 */
	private void init()
	{
		setFocusable(true);
		surfaceMatrix = new Matrix();
		drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		historyPaint = new Paint();
		historyPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		historyPaint.setAntiAlias(true);
		historyPaint.setDither(true);
		historyPaint.setSubpixelText(true);
		initCanOutMap();
	}

	/**
	 * The paint size is multiplied by radio, so its value depends on whether initMeasue ran first.
	 * clearAll at the end empties all stroke history.
	 */
	public void init(Mode mode, int bgColor, int paintColor, float paintSize, Context context, String keyName, HaveDrawCallBack haveDrawCallBack)
	{
		this.keyName = keyName;
		this.haveDrawCallBack = haveDrawCallBack;
		if (mode == Mode.PAINT || mode == Mode.BOTH)
		{
			paintChannel = new DoodleChannel();
		}

		this.bgColor = bgColor;
		this.paintColor = paintColor;
		paintChannel.setColor(paintColor);
		paintChannel.setSize(radio * paintSize);
		if (mode == Mode.PAINT || mode == Mode.BOTH)
		{
			cachePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hpa_bt_dash_10);
		}
		clearAll();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) //measure()的回调函数，测量自定义View的宽高
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Example: view 1080x1920, image 2160x2880 gives radioX 0.5, radioY about 0.667, so radio is
	 * 0.5 and the whole image fits.
	 */
	public void initMeasue(int w, int h)
	{
		// 画布大小
		if (width == 0 || heigth == 0 || w == 0 || h == 0)
			return;
		imgWidth = w;
		imgHeight = h;
		// 分别计算x轴y轴的缩放比， 选两个中较小的作为当前缩放比，即将大图缩小
		float radioX = Float.valueOf(width) / Float.valueOf(w);
		float radioY = Float.valueOf(heigth) / Float.valueOf(h);
		radio = Math.min(radioX, radioY);
		// Lets the user zoom out to the fitted size; with radio 0.5 the lower limit becomes 0.5.
		miniScale = Math.min(miniScale, radio);
		linBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		lineCanvas = new Canvas(linBitmap);
		Matrix m = new Matrix();
		// An identity matrix yields a separate bitmap of the same size as the stroke layer, used
		// as the composite.
		totalBitmap = Bitmap.createBitmap(linBitmap, 0, 0, linBitmap.getWidth(), linBitmap.getHeight(), m, true);
		totalCanvas = new Canvas(totalBitmap);
		LogUtils.e("totalCanvas", totalCanvas.getWidth() + "" + totalCanvas.getHeight());
		xZoom = radio;
		yZoom = radio;
		// 基础矩形区域
		srcRectF = new RectF(0, 0, w, h);
		dstRectF = new RectF();
		invalidate();
	}

	public void onResume()
	{
	}

	/**
	 * 清除同步数据
	 */
	private void clearSyncData()
	{
		// Restores the stroke colour to the one given to init(Mode, ...).
		paintChannel.paintColor = paintColor;
	}

	/**
	 * 释放资源
	 */
	public void end()
	{
		// 释放Bitmap资源
		if (linBitmap != null)
		{
			linBitmap.recycle();
		}
		if (dstbmp != null)
		{
			dstbmp.recycle();
		}
		if (erasaDstBmp != null)
		{
			erasaDstBmp.recycle();
		}
		if (totalBitmap != null)
		{
			totalBitmap.recycle();
		}
	}

	/**
	 * Order per frame: rebuild the composite, centre once, apply the pending pan, apply the
	 * pending zoom about the pinch midpoint, clamp, then draw. Each delta is reset after use so it
	 * is applied exactly once.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		canvas.drawColor(bgColor);
		if (totalCanvas != null)
		{
			canMoveOut = false;
			drawHistoryActions(totalCanvas);

			if (flag)
			{
				// 第一次加载时使图片居中
				surfaceMatrix.postScale(radio, radio);
				surfaceMatrix.postTranslate(canvas.getWidth() / 2 - totalCanvas.getWidth() * radio / 2, canvas.getHeight() / 2 - totalCanvas.getHeight() * radio / 2);
				flag = false;
			}

			// dstRectF still holds last frame's bounds. When the image fits horizontally,
			// horizontal pan is dropped, and in ZOOM or MOVE the drag direction is counted so
			// repeated drags release the gesture to the parent.
			if (dstRectF.width() <= width)
			{
				if (mode == ZOOM || mode == MOVE)
					elasticityCanMove(betX);
				betX = 0;
			}
			if (dstRectF.height() <= heigth)
			{
				betY = 0;
			}
			surfaceMatrix.postTranslate(betX, betY);
			betX = 0;
			betY = 0;
			surfaceMatrix.postScale(scale, scale, zoomX, zoomY);
			scale = 1;
			transformCanvas(canvas);
			LogUtils.e("onDraw", totalCanvas.getWidth() + "," + totalCanvas.getHeight() + "," + imgWidth + "," + imgHeight);
			canvas.drawBitmap(totalBitmap, surfaceMatrix, historyPaint);
		}
	}

	public void setPaintColor(int color)
	{
		if (paintChannel != null)
		{
			paintChannel.setColor(convertRGBToARGB(color));
		}
	}

	public void setPlaybackColor(DoodleChannel playbackChannel, int color)
	{
		playbackChannel.setColor(convertRGBToARGB(color));
	}

	public void setPlaybackSize(DoodleChannel playbackChannel, float size)
	{
		playbackChannel.setSize(radio * size);
	}

	/**
	 * Example: 0x00123456 becomes 0xFF123456; any alpha in the input is discarded.
	 */
	public int convertRGBToARGB(int colorRGB)
	{
		int colorA = 0xff;// 不透明
		int colorR = (colorRGB >> 16) & 0xff;
		int colorG = (colorRGB >> 8) & 0xff;
		int colorB = (colorRGB >> 0) & 0xff;
		return (colorA << 24) | (colorR << 16) | (colorG << 8) | colorB;
	}

	/**
	 * Non-positive sizes are ignored; with radio 0.5 a size of 10 becomes 5.
	 */
	public void setPaintSize(float paintSize)
	{
		if (paintSize > 0)
		{
			paintChannel.paintSize = radio * paintSize;
		}
	}

	/**
	 * A type of -1 selects the eraser icon; every other value selects the pen icon.
	 */
	public void setPaintType(int paintType)
	{
		if (paintType != -1)
		{
			isErase = false;
			cachePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hpa_bt_dash_10);
		} else
		{
			isErase = true;
			cachePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hpa_bt_erase_10);
		}

		if (paintChannel != null)
		{
			paintChannel.setType(paintType);
		}
	}

	public void setEraseType(float eraseSize)
	{
		isErase = true;
		cachePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hpa_bt_erase_10);
		eraseSize = radio * eraseSize;
		if (paintChannel != null)
		{
			paintChannel.setEraseType(bgColor, eraseSize);
		}
	}

	public void setEnableView(boolean enableView)
	{
		this.enableView = enableView;
	}

	/**
	 * Clearing counts as drawing, so saveToPic will write afterwards.
	 */
	public void clear()
	{
		if (!haveDrawed)
		{
			haveDrawed = true;
			if (haveDrawCallBack != null)
			{
				haveDrawCallBack.haveDrawed(keyName, haveDrawed);
			}
		}
		clearAll();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Each early exit returns false and lets the parent intercept the gesture again.
		if (!enableView && !canMoveOut)
		{
			getParent().requestDisallowInterceptTouchEvent(false);
			LogUtils.e("onTouchEvent", "out");
			return false;
		}

		if (canMoveOut && mode != PAINT)
		{
			LogUtils.e("onTouchEvent", "out");
			getParent().requestDisallowInterceptTouchEvent(false);
			canMoveOut = false;
			return false;
		}

		// A single finger outside the mapped image is not handled.
		if (event.getPointerCount() == 1 && !isInCanvas(event.getX(), event.getY()))
		{
			LogUtils.e("onTouchEvent", "out");
			getParent().requestDisallowInterceptTouchEvent(false);
			return false;
		}

		LogUtils.e("onTouchEvent", "in");
		// Once accepted, the parent may not steal the rest of the gesture.
		getParent().requestDisallowInterceptTouchEvent(true);
		if (canControlCanvas(event))
		{
			controlCanvas(event);
		}
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			zoomTouch = true;
		}
		invalidate();
		return true;
	}

	// 判断是否可以控制 canvas
	private boolean canControlCanvas(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
		{
			drawPen = false;
			return true;
		}

		int w = imgWidth;
		int h = imgHeight;
		float[] f = new float[] { 0, 0, w, h };
		if (surfaceMatrix != null)
		{
			surfaceMatrix.mapPoints(f);
		}

		if (event.getPointerCount() == 2)
		{
			float x = event.getX(0);
			float y = event.getY(0);
			float x2 = event.getX(1);
			float y2 = event.getY(1);
			if (isInCanvas(x, y) && isInCanvas(x2, y2))
			{
				return true;
			}
		} else if ((event.getPointerCount() == 1))
		{
			float x = event.getX();
			float y = event.getY();
			if (isInCanvas(x, y))
			{
				return true;
			}
		}

		return false;
	}

	private boolean isInCanvas(float x, float y)
	{
		return dstRectF != null && dstRectF.contains(x, y);
	}

	// 控制canvas 的 绘画 放大缩小 及移动
	private void controlCanvas(MotionEvent event)
	{
		if (mode == PAINT)
		{
			// 画笔处理
			if (event.getPointerCount() == 1)
			{
				if (!haveDrawed)
				{
					haveDrawed = true;
					if (haveDrawCallBack != null)
					{
						haveDrawCallBack.haveDrawed(keyName, haveDrawed);
					}

				}
				paintEvent(event);
			}
		} else if (mode == ZOOM || mode == MOVE)
		{
			// 放大缩小的 处理
			if (event.getPointerCount() == 2)
			{
				mode = ZOOM;
				canMove = false;
				zoomEvent(event);
			}
			// 移动处理
			else if (canMove)
			{
				mode = MOVE;
				moveEvent(event);
			}
			switch (event.getAction())
			{
			case MotionEvent.ACTION_UP:
				if (mode == ZOOM)
					canMove = true;
				break;
			}
		}

	}

	/**
	 * Only horizontal travel over 5 pixels counts. Example: start x 100, move to 103 is ignored;
	 * at 108 betX is 8 and the start becomes 108.
	 */
	private void moveEvent(MotionEvent event) // 移动事件
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			moveXBegin = event.getX();
			moveYBegin = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float movelastX = event.getX();
			float movelastY = event.getY();
			if (Math.abs(movelastX - moveXBegin) > 5)
			{
				betX = movelastX - moveXBegin;
				betY = movelastY - moveYBegin;
				moveXBegin = movelastX;
				moveYBegin = movelastY;
				moveX += betX;
				moveY += betY;
			}
			break;
		}
	}

	/**
	 * Scale grows by the spacing change divided by 500; spacing 300 to 350 gives 1.1. Several
	 * moves before a draw add up.
	 */
	private void zoomEvent(MotionEvent event) // 缩放事件
	{
		float X = (event.getX(1) - event.getX(0));
		float Y = (event.getY(1) - event.getY(0));
		zoomX = (event.getX(1) + event.getX(0)) / 2;
		zoomY = (event.getY(1) + event.getY(0)) / 2;
		switch (event.getAction())
		{
		case MotionEvent.ACTION_MOVE:
			if (zoomTouch)
			{
				beforeLenght = (float) Math.sqrt((X * X + Y * Y));
				zoomTouch = false;
			}
			float afterLenght = (float) Math.sqrt((X * X + Y * Y));
			scale += (afterLenght - beforeLenght) / 500;
			beforeLenght = afterLenght;
			break;
		}
	}

	/**
	 * 画笔模式下的监听事件处理
	 * 
	 * @param event
	 */
	private void paintEvent(MotionEvent event)
	{
		int action = event.getAction();
		if (action == MotionEvent.ACTION_CANCEL)
		{
			return;
		}
		float eventX = event.getX();
		float eventY = event.getY();
		float pos[] = { eventX, eventY };
		if (surfaceMatrix != null)
		{
			// 变换touch对应到canvas中的坐标
			Matrix invertM = new Matrix();
			if (surfaceMatrix.invert(invertM))
			{
				invertM.mapPoints(pos);
			}
		}
		preX = pos[0];
		preY = pos[1];

		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			drawPen = true;
			onPaintActionStart(preX, preY);
			break;
		case MotionEvent.ACTION_MOVE:
			onPaintActionMove(preX, preY);
			break;
		case MotionEvent.ACTION_UP:
			drawPen = false;
			onPaintActionEnd(preX, preY);
			break;
		}

	}

	/**
	 * 开始画图
	 * 
	 * @param x
	 * @param y
	 */
	private void onPaintActionStart(float x, float y)
	{
		onActionStart(x, y);
	}

	/**
	 * 画图模式下的Move
	 * 
	 * @param x
	 * @param y
	 */
	private void onPaintActionMove(float x, float y)
	{
		if (paintChannel != null)
		{// 判断当前位置离上一位置是否有差距
			if (isNewPoint(x, y))
			{
				onActionMove(x, y);
			}
		}
	}

	/**
	 * 画图模式下的Up
	 * 
	 * @param x
	 * @param y
	 */
	private void onPaintActionEnd(float x, float y)
	{
		if (paintChannel != null)
		{
			onActionEnd(x, y);
		}
	}

	private void setPlaybackEraseType(DoodleChannel playbackChannel, int size)
	{
		playbackChannel.setEraseType(bgColor, size);
	}

	/**
	 * 初始化回放的channel
	 */
	private void initPlaybackChannel()
	{
		if (syncPaintChannel == null)
		{
			syncPaintChannel = new DoodleChannel();
		}
	}

	/**
	 * 初始化action
	 * 
	 * @param x
	 * @param y
	 */
	private void onActionStart(float x, float y)
	{
		DoodleChannel c = paintChannel;
		if (c != null)
		{
			lastX = x;
			lastY = y;
			if (paintChannel.type == SupportActionType.getInstance().getEraserType())
			{
				// 橡皮擦
				c.action = new MyEraser(x, y, convertRGBToARGB(getResources().getColor(R.color.color_white_ffffff)), 25);
				c.action.onStart(lineCanvas);
				c.action.onDraw(lineCanvas);
			} else
			{
				// 画笔
				c.action = new MyPath(x, y, c.paintColor, c.paintSize);
				c.action.onStart(lineCanvas);
				c.action.onDraw(lineCanvas);
			}
		}

	}

	/**
	 * 画移动轨迹
	 * 
	 * @param x
	 * @param y
	 */
	private void onActionMove(float x, float y)
	{
		DoodleChannel c = paintChannel;
		if (c != null)
		{
			if (c.action == null)
			{
				onPaintActionStart(x, y);
			}
			if (paintChannel.type == SupportActionType.getInstance().getEraserType())
			{
				c.action.onMove(x, y);
				c.action.onDraw(lineCanvas);
			} else
			{
				c.action.onMove(x, y);
				c.action.onDraw(lineCanvas);
			}
		}
	}

	/**
	 * Draws the final point, stores the stroke in the channel's history and clears the current
	 * one.
	 */
	private void onActionEnd(float x, float y)
	{
		DoodleChannel c = paintChannel;
		if (c != null && c.action != null)
		{
			if (paintChannel.type == SupportActionType.getInstance().getEraserType())
			{
				c.action.onMove(x, y);
				c.action.onDraw(lineCanvas);
			} else
			{
				c.action.onMove(x, y);
				c.action.onDraw(lineCanvas);
			}
			c.actions.add(c.action);
			c.action = null;
		}
	}

	/**
	 * 绘制历史action
	 * 
	 * @param canvas
	 */
	private void drawHistoryActions(Canvas canvas)
	{
		if (canvas != null)
		{
			canvas.drawColor(bgColor, PorterDuff.Mode.CLEAR);
			Matrix m = new Matrix();
			if (dstbmp != null && !dstbmp.isRecycled())
			{
				canvas.setDrawFilter(drawFilter);
				canvas.drawBitmap(dstbmp, m, historyPaint);
			}

			if (linBitmap != null)
			{
				canvas.setDrawFilter(drawFilter);
				canvas.drawBitmap(linBitmap, m, historyPaint);
			}
		}
	}

	/**
	 * A step above 1 counts rightward and below -1 leftward, zeroing the other counters. Two
	 * consecutive steps one way set canMoveOut; steps from -1 to 1 change nothing.
	 */
	private void elasticityCanMove(float betx)
	{
		if (betx > 1)
		{
			canOutMap.put("1", 0);
			canOutMap.put("2", 0);
			canOutMap.put("3", 0);
			canOutMap.put("0", canOutMap.get("0") + 1);
			LogUtils.e("elasticityCanMove", "right" + String.valueOf(canOutMap.get("0")));
			if (canOutMap.get("0") > 1)
			{
				canMoveOut = true;
				initCanOutMap();
			}
		} else if (betx < -1)
		{
			canOutMap.put("0", 0);
			canOutMap.put("2", 0);
			canOutMap.put("3", 0);
			canOutMap.put("1", canOutMap.get("1") + 1);
			LogUtils.e("elasticityCanMove", "right" + String.valueOf(canOutMap.get("1")));
			if (canOutMap.get("1") > 1)
			{
				canMoveOut = true;
				initCanOutMap();
			}
		}
	}

	/**
	 * Current scale is mapped width over image width. Example: width 2000 mapped to 9000 gives
	 * 4.5, above 4, so it is scaled by 4/4.5 about the pinch midpoint.
	 */
	private void transformCanvas(Canvas dirCanvas)
	{
		surfaceMatrix.mapRect(dstRectF, srcRectF);
		float canvasWidth = width;
		float canvasHeight = heigth;
		float minScale = 0.0f;
		if (!isPerversion)
		{
			minScale = dstRectF.width() / imgWidth;
		} else
		{
			minScale = dstRectF.width() / imgHeight;
		}

		if (minScale > maxScale)
		{
			surfaceMatrix.postScale(maxScale / minScale, maxScale / minScale, zoomX, zoomY);
		} else if (minScale <= miniScale && minScale > 0)
		{
			surfaceMatrix.postScale(miniScale / minScale, miniScale / minScale, zoomX, zoomY);
		}
		surfaceMatrix.mapRect(dstRectF, srcRectF);
		// A wider image may not leave a gap at either side; each frame spent clamping the same
		// edge counts, and the 21st in a row sets canMoveOut.
		if (dstRectF.width() > canvasWidth)
		{
			if (dstRectF.left > 0)
			{
				surfaceMatrix.postTranslate(-dstRectF.left, 0);
				canOutMap.put("1", 0);
				canOutMap.put("2", 0);
				canOutMap.put("3", 0);
				canOutMap.put("0", canOutMap.get("0") + 1);
				if (canOutMap.get("0") > canOutSize)
				{
					canMoveOut = true;
					initCanOutMap();
				}

			}
			if (dstRectF.right < canvasWidth)
			{
				surfaceMatrix.postTranslate(canvasWidth - dstRectF.right, 0);
				canOutMap.put("0", 0);
				canOutMap.put("2", 0);
				canOutMap.put("3", 0);
				canOutMap.put("1", canOutMap.get("1") + 1);
				if (canOutMap.get("1") > canOutSize)
				{
					canMoveOut = true;
					initCanOutMap();
				}
			}
		} else
		// 横向宽度不大于画布宽度，限制在左右边界内
		{
			if (dstRectF.left < 0)
			{
				surfaceMatrix.postTranslate(-dstRectF.left, 0);
				canOutMap.put("0", 0);
				canOutMap.put("1", 0);
				canOutMap.put("3", 0);
				canOutMap.put("2", canOutMap.get("2") + 1);
				if (canOutMap.get("2") > canOutSize)
				{
					canMoveOut = true;
					initCanOutMap();
				}
			}
			if (dstRectF.right > canvasWidth)
			{
				surfaceMatrix.postTranslate(canvasWidth - dstRectF.right, 0);
				canOutMap.put("0", 0);
				canOutMap.put("1", 0);
				canOutMap.put("2", 0);
				canOutMap.put("3", canOutMap.get("3") + 1);
				if (canOutMap.get("3") > canOutSize)
				{
					canMoveOut = true;
					initCanOutMap();
				}
			}
		}

		surfaceMatrix.mapRect(dstRectF, srcRectF);
		// Vertical clamping follows the same rules without counters.
		if (dstRectF.height() > canvasHeight)
		// 上下超出边界回弹
		{
			if (dstRectF.top > 0)
			{
				surfaceMatrix.postTranslate(0, -dstRectF.top);
			}
			if (dstRectF.bottom < canvasHeight)
			{
				surfaceMatrix.postTranslate(0, canvasHeight - dstRectF.bottom);
			}
		} else
		{
			if (dstRectF.top < 0)
			{
				surfaceMatrix.postTranslate(0, -dstRectF.top);
			}
			if (dstRectF.bottom > canvasHeight)
			{
				surfaceMatrix.postTranslate(0, canvasHeight - dstRectF.bottom);
			}
		}

		surfaceMatrix.mapRect(dstRectF, srcRectF);

		// 图片小于画布时居中
		if (dstRectF.width() < width)
		{
			surfaceMatrix.postTranslate((width + dstRectF.width()) / 2 - (dstRectF.right + dstRectF.right) / 2, 0);
		}

		if (dstRectF.height() < heigth)
		{
			surfaceMatrix.postTranslate(0, heigth / 2 - (dstRectF.top + dstRectF.bottom) / 2);
		}

	}

	/**
	 * 清除界面上的所有内容
	 */
	public void clearAll()
	{
		for (Map.Entry<String, DoodleChannel> entry : playbackChannelMap.entrySet())
		{
			clear(entry.getValue(), false);
		}

		clear(paintChannel, true);

		clear(syncPaintChannel, false);

		if (lineCanvas != null)
		{
			lineCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		}

		invalidate();

	}

	/**
	 * 清除action和actions数据
	 * 
	 * @param playbackChannel
	 * @param isPaintView
	 */
	private void clear(DoodleChannel playbackChannel, boolean isPaintView)
	{
		DoodleChannel channel = isPaintView ? paintChannel : playbackChannel;
		if (channel != null)
		{
			// 清除action list中的数据
			if (channel.actions != null)
			{
				channel.actions.clear();
			}
			// 清除正在写的action
			channel.action = null;

		}
	}

	/**
	 * 如果当前位置离上一位置有一定差距，则为新点，否则不是新点
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	private boolean isNewPoint(float x, float y)
	{
		boolean isNewPoint = false;
		float minXDistance = Math.abs((x - lastX));
		float minYDistance = Math.abs((y - lastY));
		if ((minXDistance > 0.1f) || (minYDistance > 0.1f))
		{
			isNewPoint = true;
			lastX = x;
			lastY = y;
		}
		return isNewPoint;
	}

	public void setImageView(Bitmap bmp)
	{
		if (bmp != null)
		{
			dstbmp = bmp;
		} else
		{
			dstbmp = null;
		}
		invalidate();
	}

	/**
	 * The bitmap is drawn at the origin of the stroke layer on top of any strokes, and only once
	 * that layer exists.
	 */
	public void setErasaDstBmp(Bitmap bmp)
	{
		if (bmp != null)
		{
			erasaDstBmp = bmp;

			if (linBitmap != null && !linBitmap.isRecycled())
			{
				lineCanvas.drawBitmap(erasaDstBmp, 0, 0, null);
			}

		} else
		{
			erasaDstBmp = null;
		}
		invalidate();
	}

	/**
	 * Resets to the fitted, centred view, then rotates about the image centre in bitmap space.
	 * Calls step 90, 180, 270, 360, then back to 0 unrotated.
	 */
	public void setRound()
	{
		surfaceMatrix.reset();
		surfaceMatrix.postScale(radio, radio);
		surfaceMatrix.postTranslate(width / 2 - imgWidth * radio / 2, heigth / 2 - imgHeight * radio / 2);
		if (degrees == 360)
		{
			degrees = 0;
		} else
		{
			degrees += 90;
			if ((degrees / 90) % 2 == 0)
			{
				isPerversion = false;
			} else
			{
				isPerversion = true;
			}
			surfaceMatrix.preRotate(degrees, imgWidth / 2, imgHeight / 2);
			invalidate();
		}
	}

	/**
	 * Example: icon width 40 and pen size 10 give (40 + 15) / 40 = 1.375. The icon is drawn with
	 * its bottom-left corner at the touch point.
	 */
	private void drawPen(Canvas canvas)
	{
		if (cachePenBitmap != null && !cachePenBitmap.isRecycled() && drawPen)
		{
			canvas.save();
			int penWidth = cachePenBitmap.getWidth();
			int penHeigth = cachePenBitmap.getHeight();
			Matrix m = new Matrix();
			float penSize = 0;
			if (isErase)
			{
				penSize = (penWidth * 1 + paintChannel.paintSize * 1f) / penWidth * 1f;
			} else
			{
				penSize = (penWidth * 1 + paintChannel.paintSize * 1.5f) / penWidth * 1f;
			}
			m.preScale(penSize, penSize);
			Bitmap tmpBmp = Bitmap.createBitmap(cachePenBitmap, 0, 0, penWidth - 1, penHeigth - 1, m, true);
			canvas.drawBitmap(tmpBmp, preX, preY - tmpBmp.getHeight(), null);
			canvas.restore();
		}
	}

	/**
	 * Returns an empty list when nothing was drawn, null when either layer is missing or writing
	 * fails, otherwise the composite and stroke-layer paths.
	 */
	public List<String> saveToPic(final String name)
	{
		List<String> pathList = new ArrayList<String>();
		if (haveDrawed)
		{
			String mixPath = App.mixParentPath + File.separator + name + ".png";
			String eraserPath = App.eraserParentPath + File.separator + name + ".png";
			Bitmap b = null;
			Canvas c = null;
			if (dstbmp != null && !dstbmp.isRecycled())
			{
				// RGB_565 has no alpha, so the composite is saved opaque.
				b = Bitmap.createBitmap(dstbmp.getWidth(), dstbmp.getHeight(), Bitmap.Config.RGB_565);
				c = new Canvas(b);
				c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
				c.drawBitmap(dstbmp, 0, 0, null);
			}

			if (linBitmap != null && c != null)
			{
				c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
				c.drawBitmap(linBitmap, 0, 0, null);
			}
			File f = new File(App.mixParentPath, name + ".png");
			File mf = new File(App.eraserParentPath, name + ".png");
			try
			{
				if (b != null && linBitmap != null && dstbmp != null)
				{
					Matrix m = new Matrix();
					// The same rotation as on screen is applied to both files.
					m.preRotate(degrees, imgWidth / 2, imgHeight / 2);
					LogUtils.e("save degrees", degrees + "");
					b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
					Bitmap mb = Bitmap.createBitmap(linBitmap, 0, 0, linBitmap.getWidth(), linBitmap.getHeight(), m, true);
					FileOutputStream out = new FileOutputStream(f);
					b.compress(Bitmap.CompressFormat.PNG, 100, out);
					FileOutputStream eraserout = new FileOutputStream(mf);
					mb.compress(Bitmap.CompressFormat.PNG, 100, eraserout);
					mb.recycle();
					b.recycle();
					out.close();
					eraserout.close();
				} else
				{
					return null;
				}
			} catch (final Exception e)
			{
				// The error message is shown on the main thread, since this method may run
				// elsewhere.
				new Handler(mContext.getMainLooper()).post(new Runnable()
				{

					@Override
					public void run()
					{
						Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				});

				e.printStackTrace();
				return null;
			}
			pathList.add(mixPath);
			pathList.add(eraserPath);
		}
		return pathList;
	}

	public interface HaveDrawCallBack
	{
		public void haveDrawed(String keyName, boolean haveDrawed);
	}

	/**
	 * Returns null before initMeasue; otherwise hashes the stroke layer's encoding, so equal
	 * encodings give equal strings.
	 */
	public String getLineBitmapMd5()
	{
		String s = null;
		if (linBitmap != null)
		{
			s = BitmapUtil.bitmapToBase64Two(linBitmap);
			s = MD5Util.getStringMD5(s);
		}
		return s;
	}

	private void initCanOutMap()
	{
		canOutMap.clear();
		canOutMap.put("0", 0);
		canOutMap.put("1", 0);
		canOutMap.put("2", 0);
		canOutMap.put("3", 0);
	}
	
	public int getViewWidth(){
		return width;
	}
	
	public int getViewHeigth(){
		return heigth;
	}
	
	public boolean isErase(){
		return isErase;
	}
	
	// 同步相关参数的set get方法
	public boolean isSyncEraser()
	{
		return syncEraser;
	}

	public void setSyncEraser(boolean syncEraser)
	{
		this.syncEraser = syncEraser;
	}

	public int getSyncColor()
	{
		return syncColor;
	}

	public void setSyncColor(int syncColor)
	{
		this.syncColor = syncColor;
	}

	public float getSyncStrokeWidth()
	{
		return syncStrokeWidth;
	}

	public void setSyncStrokeWidth(float syncStrokeWidth)
	{
		this.syncStrokeWidth = syncStrokeWidth;
	}
	
	/**
	 * 设置当前的 mode
	 * @param i
	 */
	public void setMode(int i){
		this.mode = i;
	}
	
	public int getMode(){
		return this.mode;
	}
	
	/**
	 * set playbackChannelMap
	 * @param map
	 */
	public void setPlaybackChannelMap(Map<String, DoodleChannel> map){
		this.playbackChannelMap = map;
	}
	
	/**
	 * 设置宽度
	 * @param width
	 */
	public void setWidth(int width){
		this.width = width;
	}
	
	/**
	 * 设置高度
	 * @param h
	 */
	public void setHeigth(int h){
		this.heigth = h;
	}
	
	
	/**
	 * get radio
	 * @return
	 */
	public float getRadio(){
		return this.radio;
	}
	
	/**
	 * set radio
	 * @param radio
	 */
	public void setRadio(float radio){
		this.radio = radio;
	}
	
	public boolean isHaveDrawed(){
		return haveDrawed;
	}
}
