/*
 * A drawing board on a SurfaceView. After the surface is created, a background thread calls draw()
 * in a loop; each frame locks the surface canvas, applies a pan-and-zoom matrix, and paints a gray
 * fill, a white border, an optional background picture, the stroke cache bitmap and a pen cursor.
 * Touch input arrives through onTouch, which either drags the background picture or, when the
 * touch lies inside the transformed board, dispatches by mode to drawing, pinch zoom or panning.
 * Pen and eraser marks are written into cacheBitmap in board coordinates, found by inverting the
 * current surface matrix, and surfaceDestroyed stops the loop before recycling the bitmaps.
 */
package com.veldatix.movepen.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.veldatix.ebagteacher.R;
import com.veldatix.movepen.utils.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 自定义画板View
 */
@SuppressLint("DrawAllocation")
public class DrawView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {

    // 拖动 、 笔、画笔
    public static final int PAINT = 0X10;

    // 缩放
    public static final int ZOOM = 0X11;

    // 移动画布
    private static final int MOVE = 0X12;

    // 居中
    public static final int PIC_CENTER = 0X21;

    // 拖动背景图
    public static final int PIC_MOVE = 0X20;


    /**
     * Single Paint shared by pen strokes and eraser squares; drawLine resets its width and
     * transfer mode on every frame, so only the color set by setPaintColor persists between
     * frames.
     */
    private Paint mPaint;

    // 清除笔画迹的宽度
    private int clearStrokeWidth = 15;
    // 画笔画迹的宽度
    private int paintStrokeWidth = 3;

    // 当前模式(画笔、橡皮擦)
    private boolean isStomp = false;

    // surface X轴缩放比例
    private float scaleX = 1;

    // surface Y轴缩放比例
    private float scaleY = 1;


    // 两根手指之间的距离
    private float beforeLenght = 0.0f;

    // 当前模式 默认为画笔
    private int mode = PAINT;

    // 移动surface开始点X坐标
    private float moveXBegin = 0.0f;

    // 移动surface开始点Y坐标
    private float moveYBegin = 0.0f;


    /**
     * Stroke layer at view size, recreated in onMeasure only when missing, recycled or resized;
     * every pen and eraser mark accumulates here, clean() wipes it and save() copies it.
     */
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;


    /**
     * Border layer two pixels wider and taller than the view, rebuilt on every measure; drawMargin
     * paints a view-sized white rect into it and blits it each frame.
     */
    private Bitmap cacheMarginBitmap;
    private Canvas cacheMarginCanvas;


    // 背景图片
    private Bitmap cachePicBitmap;

    /**
     * Loop flag for MyThread: set in surfaceCreated and cleared in surfaceDestroyed, after which
     * the thread exits once its current frame ends.
     */
    public boolean canDraw = true;
    /**
     * Cursor image shown at the finger while drawing; setStomp swaps it between the pen and eraser
     * drawables.
     */
    private Bitmap cachePenBitmap;


    /**
     * Sets antialiasing and bitmap filtering, and clears no flags, on every canvas it is attached
     * to: the surface canvas and the one in save().
     */
    protected PaintFlagsDrawFilter drawFiler;
    /**
     * CLEAR makes the eraser punch transparent holes in cacheBitmap so the background picture
     * shows through; SRC_OVER draws strokes normally.
     */
    protected Xfermode xfermodeErase;
    protected Xfermode xfermodePen;

    // 全局点集合、坐标
    private float preX = 0.0f;
    /**
     * preX/preY hold the last accepted touch point in board coordinates: the control point of the
     * next curve segment, the center of the eraser square and the anchor of the cursor. The width
     * and tool setters reset them to -1.
     */
    private float preY = 0.0f;

    // 图片初使位置
    private float picX = 0.0f;
    /**
     * picX/picY are the center of the draggable picture in board coordinates; when both are zero
     * the picture is drawn at the top-left corner.
     */
    private float picY = 0.0f;


    // 画笔Path
    private Path mPath;

    private Context mContext;

    private SurfaceHolder mSurfaceHolder;


    /**
     * 画布操作矩阵（移动、放大镜）（两根手指距离）
     */
    private Matrix surfaceMatrix;
    /**
     * moveX/moveY are the accumulated pan offset, applied as a post-translate in draw(); moveEvent
     * adds to them and ScaleCanvas zeroes them.
     */
    private float moveX;
    private float moveY;

    /**
     * 放大镜位置
     */
    private float zoomX = 0.0f;
    /**
     * zoomX/zoomY are the scaling pivot, set to the two-finger midpoint on each zoom event.
     */
    private float zoomY = 0.0f;
    private int width;
    /**
     * Measured view size; the stroke cache, border, picture clamping and save() output all use it.
     */
    private int heigth;
    /**
     * True while the picture is drawn centered; in this state it cannot be dragged and no color
     * filter is applied.
     */
    private boolean isCenterShow = true;

    /**
     * All three constructors share initView, so the surface callback, paint and touch listener are
     * set up however the view is created.
     */
    public DrawView(Context context) {
        super(context);
        initView(context);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        heigth = MeasureSpec.getSize(heightMeasureSpec);
        // 画布缓存
        if (cacheBitmap == null || cacheBitmap.isRecycled()
                || cacheBitmap.getWidth() != width || cacheBitmap.getHeight() != heigth) {
            // A size change replaces the bitmap, so strokes drawn before the resize are lost with
            // the old one.
            cacheBitmap = Bitmap.createBitmap(width, heigth, Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(cacheBitmap);
        }
        // The border layer holds nothing worth keeping, so it is rebuilt on every measure pass.
        cacheMarginBitmap = Bitmap.createBitmap(width + 2, heigth + 2, Bitmap.Config.ARGB_8888);
        cacheMarginCanvas = new Canvas(cacheMarginBitmap);
    }

    /**
     * 初始化View
     *
     * @param context
     */
    private void initView(Context context) {
        mContext = context;
        // Registering the callback ties the draw loop to the surface lifetime: surfaceCreated
        // starts it and surfaceDestroyed ends it.
        mSurfaceHolder = this.getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT); //设置背景透明
        xfermodeErase = new PorterDuffXfermode(PorterDuff.Mode.CLEAR); //擦除
        xfermodePen = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER); //画


        mPaint = new Paint();
        mPath = new Path();
        mPaint.setAntiAlias(true);
        // STROKE style with round caps and joins makes the chained quadratic segments read as one
        // line; the eraser's drawRect uses the same style, so its square is stroked at the eraser
        // width.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.RED);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setDither(true);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        drawFiler = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        // 默认为画笔 非拖动
        cachePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hpa_bt_dash_10);
        // The view handles its own touches; onTouch returns true so it keeps receiving the whole
        // gesture.
        this.setOnTouchListener(this);
    }


    // 白板边框
    private void drawMargin(Canvas canvas) {
        // A new Paint is made each frame; the rect is drawn into the border layer and that layer
        // is blitted at the origin under the current surface matrix.
        if (cacheMarginBitmap != null && !cacheMarginBitmap.isRecycled()) {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(5f);
            paint.setXfermode(xfermodePen);
            // 边框
            cacheMarginCanvas.drawRect(0, 0, width, heigth, paint);
            canvas.save();
            canvas.drawBitmap(cacheMarginBitmap, 0, 0, null);
            canvas.restore();
        }
    }

    /**
     * 绘制图片
     */
    private void drawPic(Canvas canvas) {
        if (cachePicBitmap != null && !cachePicBitmap.isRecycled()) {
            canvas.save();
            int picWidth = cachePicBitmap.getWidth();
            int picHeight = cachePicBitmap.getHeight();

            // 计算缩放的比例
            float scaleX = 1;
            float scaleY = 1;
            // 横向缩小比例
            if (picWidth > canvas.getWidth() / 2) {
                scaleX = Math.round((canvas.getWidth() / 2f / picWidth) * 100) / 100f;
            }
            // 纵向缩小比例
            if (picHeight > canvas.getHeight() / 2) {
                scaleY = Math.round((canvas.getHeight() / 2f / picHeight) * 100) / 100f;
            }
            // The smaller factor is used for both axes to keep the aspect ratio; if neither side
            // exceeds half, the scale stays 1.
            float scale = Math.min(scaleX, scaleY);


            // 缩放
            Matrix m = new Matrix();
            // 翻转
            if (isFilp) {
                // A negative x scale mirrors the picture horizontally; createBitmap shifts the
                // transformed result so it still starts at 0,0.
                m.postScale(-scale, scale);
            } else {
                m.postScale(scale, scale);
            }
            // A new scaled bitmap is built from the source picture on every call.
            Bitmap dstbmp = Bitmap.createBitmap(cachePicBitmap, 0, 0, picWidth, picHeight, m, true);

            // 是否居中
            if (isCenterShow) {
                Rect src = new Rect(0, 0, dstbmp.getWidth(), dstbmp.getHeight());
                // Dest rect centered on the canvas midpoint using integer halves of the scaled
                // size.
                Rect dest = new Rect(canvas.getWidth() / 2 - dstbmp.getWidth() / 2, canvas.getHeight() / 2 - dstbmp.getHeight() / 2,
                        canvas.getWidth() / 2 + dstbmp.getWidth() / 2, canvas.getHeight() / 2 + dstbmp.getHeight() / 2);
                canvas.drawBitmap(dstbmp, src, dest, null);
            } else {
                Paint paint = new Paint();
                // While a drag is in progress, the paint takes a color-filter preset chosen by
                // animationSize, which the timer advances every 200 ms; any value outside 1 to 6
                // keeps the plain Paint.
                if (animationPic) {
                    switch ((int) animationSize) {
                        case 1:
                            paint = BitmapUtil.getColorPaint(BitmapUtil.Reminiscence_Color);
                            break;
                        case 2:
                            paint = BitmapUtil.getColorPaint(BitmapUtil.Polaroid_Color);
                            break;
                        case 3:
                            paint = BitmapUtil.getColorPaint(BitmapUtil.Red_Color);
                            break;
                        case 4:
                            paint = BitmapUtil.getColorPaint(BitmapUtil.Green_Color);
                            break;
                        case 5:
                            paint = BitmapUtil.getColorPaint(BitmapUtil.Blue_Color);
                            break;
                        case 6:
                            paint = BitmapUtil.getColorPaint(BitmapUtil.Yellow_Color);
                            break;
                        default:
                            break;
                    }
                }

                if (picX == 0 && picY == 0) {
                    canvas.drawBitmap(dstbmp, 0, 0, paint);
                } else {
                    // 以picX、picY为中心，限制在画布范围内
                    float X;
                    // Clamp so the left edge stays within 0..width minus picture width; with width
                    // 1080, picture 540 and picX 1000, 1000-270 = 730 exceeds 540, so X becomes
                    // 540. Y is clamped the same way.
                    if (picX - dstbmp.getWidth() / 2 < 0) {
                        X = 0;
                    } else if (picX - dstbmp.getWidth() / 2 > width - dstbmp.getWidth()) {
                        X = width - dstbmp.getWidth();
                    } else {
                        X = picX - dstbmp.getWidth() / 2;
                    }
                    float Y;
                    if (picY - dstbmp.getHeight() / 2 < 0) {
                        Y = 0;
                    } else if (picY - dstbmp.getHeight() / 2 > heigth - dstbmp.getHeight()) {
                        Y = heigth - dstbmp.getHeight();
                    } else {
                        Y = picY - dstbmp.getHeight() / 2;
                    }
                    canvas.drawBitmap(dstbmp, X, Y, paint);
                }
            }
            canvas.restore();
        }
    }

    /**
     * 游动画笔
     *
     * @param canvas
     */
    private void drawLine(Canvas canvas) {
        if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
            // The eraser clears a square of side clearStrokeWidth centered on the last point, so
            // each frame erases only at the current finger position, not along a path.
            if (isStomp) {
                mPaint.setStrokeWidth(clearStrokeWidth);
                mPaint.setXfermode(xfermodeErase);
                cacheCanvas.drawRect(preX - mPaint.getStrokeWidth() / 2f, preY - mPaint.getStrokeWidth() / 2f,
                        preX + mPaint.getStrokeWidth() / 2f, preY + mPaint.getStrokeWidth() / 2f, mPaint);

            } else {
                // The full path since touch-down is stroked into the cache each frame, so the line
                // grows as touchMove appends segments; after touchUp resets the path, the finished
                // stroke remains only as cache pixels.
                mPaint.setStrokeWidth(paintStrokeWidth);
                mPaint.setXfermode(xfermodePen);
                cacheCanvas.drawPath(mPath, mPaint);
            }
            canvas.save();
            // The cache is drawn through the surface matrix, so strokes stored in board
            // coordinates line up with the zoomed and panned view.
            canvas.drawBitmap(cacheBitmap, 0, 0, null);
            canvas.restore();
        }
    }

    /**
     * True only while a pen or eraser move is under way, so the cursor shows during a drag and
     * disappears on release.
     */
    boolean drawPen = false;

    /**
     * 绘制游标笔
     *
     * @param canvas
     */
    private void drawPen(Canvas canvas) {
        if (cachePenBitmap != null && !cachePenBitmap.isRecycled() && drawPen) {
            canvas.save();
            int pw = cachePenBitmap.getWidth();
            int ph = cachePenBitmap.getHeight();
            Matrix pm = new Matrix();
            float scalePen;
            if (isStomp) {
                // The cursor grows with tool width: for a 40 px image and eraser width 15, scale =
                // (40+15)/40 = 1.375; for the pen, width 3 adds 4.5 px, giving 1.1125.
                scalePen = (1f * pw + clearStrokeWidth * 1f) / pw * 1f;
            } else {
                scalePen = (1f * pw + paintStrokeWidth * 1.5f) / pw * 1f;
            }

            pm.preScale(scalePen, scalePen);
            // One pixel is cropped from the right and bottom edges before scaling, and a new
            // bitmap is made every frame.
            Bitmap dstbmp = Bitmap.createBitmap(cachePenBitmap, 0, 0, pw - 1, ph - 1, pm, true);
            // The bottom-left corner sits at the last touch point, so the cursor appears above and
            // to the right of the finger.
            canvas.drawBitmap(dstbmp, preX, preY - dstbmp.getHeight(), null);
            canvas.restore();
        }
    }

    /**
     * 绘图
     */
    private synchronized void draw() {
        // synchronized on the view, so surfaceDestroyed and clean() cannot recycle bitmaps
        // mid-frame; lockCanvas returns null when no surface is available, and that frame is
        // skipped.
        Canvas canvas = mSurfaceHolder.lockCanvas();
        if (canvas != null) {
            // The matrix is rebuilt from scratch each frame and kept in surfaceMatrix, which the
            // touch handlers invert to map screen points to board coordinates.
            surfaceMatrix = canvas.getMatrix();
            surfaceMatrix.reset();
            // 移动画布
            surfaceMatrix.postTranslate(moveX, moveY);
            // 缩放画布
            surfaceMatrix.preScale(scaleX, scaleY, zoomX, zoomY);
            canvas.setMatrix(surfaceMatrix);
            canvas.setDrawFilter(drawFiler);
            // 绘制背景颜色
            canvas.drawColor(Color.GRAY);
            // 绘制边距
            drawMargin(canvas);
            // 绘制图片
            drawPic(canvas);
            // 绘制画笔绘制或者橡皮擦
            drawLine(canvas);
            // 绘制游标笔
            drawPen(canvas);
            mSurfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    float animationSize = 1;
    boolean animationPic = false;

    /**
     * Each drag start launches a Timer that steps animationSize every 200 ms; once animationPic
     * turns false, the next tick cancels it but still increments once.
     */
    private void timeAnimation() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!animationPic) {
                    timer.cancel();
                }
                // Wraps after 6: 7 resets to 1 and is then incremented to 2, so from the start
                // value of 1 the ticks produce 2 through 7 in a cycle.
                if (animationSize > 6) {
                    animationSize = 1;
                }
                animationSize++;
            }
        }, 0, 200);
    }

    /**
     * 屏幕关联事件
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // In picture-drag mode this branch takes every touch; otherwise the gesture reaches canvas
        // control only when the fingers lie inside the transformed board.
        if (movePic && !isCenterShow) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Down starts the color-cycling timer and up stops it; the picture position
                    // changes only on moves.
                    animationPic = true;
                    timeAnimation();
                    break;
                case MotionEvent.ACTION_UP:
                    animationPic = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float x = event.getX();
                    float y = event.getY();
                    float[] pts = new float[]{x, y};
                    // The screen point is mapped back through the inverted surface matrix, so
                    // picX/picY are in the same board coordinates drawPic uses.
                    if (surfaceMatrix != null) {
                        Matrix inverse = new Matrix();
                        if (surfaceMatrix.invert(inverse)) {
                            inverse.mapPoints(pts);
                        }
                    }
                    picX = pts[0];
                    picY = pts[1];
                    break;
                default:
                    break;
            }
        } else {
            // 判断画布是否能控制
            if (canControlCanvas(event)) {
                controlCanvas(event);
            }
        }

        return true;
    }

    /**
     * 判断画布是否能操作
     *
     * @param event
     * @return
     */
    private boolean canControlCanvas(MotionEvent event) {
        // Hides the cursor on any lift, even one outside the board that paintEvent will never see.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            drawPen = false;
        }
        boolean inCanvas = false;
        // Board corners mapped to screen space; with scale 2 about pivot (0,0) and pan (10,0), a
        // 100x100 board covers x 10..210 and y 0..200.
        float[] pts = new float[]{0, 0, width, heigth};
        // 转换原始坐标系
        surfaceMatrix.mapPoints(pts);
        // With two pointers both must be inside; any other pointer count leaves inCanvas false.
        if (event.getPointerCount() == 2) {
            // 两根手指
            float x0 = event.getX(0);
            float y0 = event.getY(0);
            float x1 = event.getX(1);
            float y1 = event.getY(1);
            // 当前位置x和y是否在canvas中
            inCanvas = isInCanvas(x0, y0, pts[0], pts[1], pts[2], pts[3])
                    && isInCanvas(x1, y1, pts[0], pts[1], pts[2], pts[3]);
        } else if (event.getPointerCount() == 1) {
            // 一根手指
            float x0 = event.getX();
            float y0 = event.getY();
            // 当前位置x和y是否在canvas中
            inCanvas = isInCanvas(x0, y0, pts[0], pts[1], pts[2], pts[3]);
        }
        return inCanvas;
    }

    /**
     * 当前手指是否在canvas内
     *
     * @param x0
     * @param y0
     * @param endX1
     * @param endY1
     * @param endX2
     * @param endY2
     * @return
     */
    private boolean isInCanvas(float x0, float y0, float endX1, float endY1,
                               float endX2, float endY2) {
        // Strict bounds, so a touch exactly on an edge counts as outside.
        return x0 > endX1 && x0 < endX2 && y0 > endY1 && y0 < endY2;
    }

    // 是否移动游标
    boolean canMove = false;

    /**
     * 画布控制
     *
     * @param event
     */
    private void controlCanvas(MotionEvent event) {
        // In PAINT mode only single-finger events draw; a second finger is ignored rather than
        // starting a zoom.
        if (mode == PAINT) {
            if (event.getPointerCount() == 1) {
                // 画笔
                paintEvent(event);
            }
            // 当前为放大镜或者移动模式
        } else if (mode == ZOOM || mode == MOVE) {

            // Two fingers always mean zoom; canMove is cleared so single-finger panning waits
            // until the zoom gesture ends.
            if (event.getPointerCount() == 2) {
                // 放大镜移动
                mode = ZOOM;
                canMove = false;
                zoomEvent(event);
            } else {
                // 如果第一次双指移动
                if (canMove) {
                    mode = MOVE;
                    moveEvent(event);
                }
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // While a second finger is down, getAction reports a pointer-up rather than
                    // ACTION_UP for the first lift, so only the final lift sets canMove.
                    if (mode == ZOOM) {
                        canMove = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 移动事件
     *
     * @param event
     */
    private void moveEvent(MotionEvent event) {
        // 获取缩放倍数
        if (scaleX != 1.0f && scaleY != 1.0f) {
            // Panning runs only when both scale factors differ from 1, so an unzoomed board does
            // not move.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 获取移动的开始点的x和y坐标
                    moveXBegin = event.getX();
                    moveYBegin = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // 当前移动后的点的坐标
                    float lastX = event.getX();
                    float lastY = event.getY();
                    // Moves under 5 px on both axes are ignored and the start point is kept, so
                    // slow drags build up until they pass the threshold; a start of 100 and a
                    // finger at 106 pans by 6 and makes 106 the new start.
                    if (Math.abs(lastX - moveXBegin) > 5
                            || Math.abs(lastY - moveYBegin) > 5) {
                        float betX = lastX - moveXBegin;
                        float betY = lastY - moveYBegin;
                        moveXBegin = lastX;
                        moveYBegin = lastY;
                        // 大于容错阀值进行移动
                        moveX += betX;
                        moveY += betY;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 放大镜事件
     *
     * @param event
     */
    private void zoomEvent(MotionEvent event) {
        // Only called with two pointers, so pointer index 1 exists.
        float X = event.getX(1) - event.getX(0);
        float Y = event.getY(1) - event.getY(0);
        // 获取中心
        zoomX = (event.getX(1) + event.getX(0)) / 2;
        zoomY = (event.getY(1) + event.getY(0)) / 2;
        // 获取两根手指距离
        float scaleLenght;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 两根手指距离
                beforeLenght = (float) Math.sqrt(X * X + Y * Y);
                break;
            case MotionEvent.ACTION_MOVE:
                scaleLenght = (float) Math.sqrt(X * X + Y * Y);
                // 大于移动阀值
                if (beforeLenght - scaleLenght > 15
                        || beforeLenght - scaleLenght < -15) {
                    if (beforeLenght > scaleLenght) {
                        // 以X轴为准
                        if (scaleX > 0.8) {
                            scaleX -= 0.02;
                            scaleY -= 0.02;
                        }
                    } else {
                        if (scaleX < 3.0f) {
                            scaleX += 0.02;
                            scaleY += 0.02;
                        }
                    }
                    beforeLenght = scaleLenght;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 钢笔或者橡皮擦事件
     *
     * @param event
     */
    private void paintEvent(MotionEvent event) {
        // Down starts a subpath, moves extend it and show the cursor, and up ends it; the cache
        // itself is written by drawLine on the draw thread.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                drawPen = true;
                touchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                drawPen = false;
                touchUp(event);
                break;
            default:
                break;
        }
    }

    /**
     * 手指弹起
     *
     * @param event
     */
    private void touchUp(MotionEvent event) {
        // 轨迹归0
        mPath.reset();
    }

    /**
     * 手指移动（路径记录）
     *
     * @param event
     */
    private void touchMove(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // 传入转换前的点
        float[] pts = new float[]{x, y};
        // 转换原始坐标系
        if (surfaceMatrix != null) {
            Matrix inverse = new Matrix();
            if (surfaceMatrix.invert(inverse)) {
                inverse.mapPoints(pts);
            }
        }
        x = pts[0];
        y = pts[1];

        float dx = Math.abs(x - preX);
        float dy = Math.abs(y - preY);

        // Moves under 3 px on both axes are dropped, which avoids tiny segments.
        if (dx >= 3 || dy >= 3) {

            // Each segment uses the previous point as its control point and ends at the midpoint
            // to the new point; from (0,0) to (10,4) it ends at (5,2), giving a smooth curve
            // through the midpoints.
            float cX = (x + preX) / 2;
            float cY = (y + preY) / 2;

            mPath.quadTo(preX, preY, cX, cY);

            // 记录上次移动触点
            preX = x;
            preY = y;
        }
    }

    private void touchDown(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // 传入转换前的点
        float[] pts = new float[]{x, y};
        // 转换原始坐标系
        if (surfaceMatrix != null) {
            Matrix inverse = new Matrix();
            if (surfaceMatrix.invert(inverse)) {
                inverse.mapPoints(pts);
            }
        }
        preX = pts[0];
        preY = pts[1];
        // moveTo begins a new contour in the same Path; preX/preY also seed the eraser position
        // and the cursor anchor.
        mPath.moveTo(pts[0], pts[1]);
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    /**
     * Paints one frame at once, then starts the loop thread 50 ms later from the UI thread.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        canDraw = true;
        // 绘制
        draw();

        postDelayed(new Runnable() {
            @Override
            public void run() {
                new MyThread().start();
            }
        }, 50);
    }

    /**
     * Redraws back to back with no pause between frames until canDraw is false.
     */
    class MyThread extends Thread {
        @Override
        public void run() {
            while (canDraw) {
                draw();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // canDraw is cleared before the bitmaps are recycled, and recycling waits for any frame
        // in progress. The draw methods check isRecycled before use.
        canDraw = false;
        synchronized (this) {
            // 释放背景图资源
            if (cachePicBitmap != null && !cachePicBitmap.isRecycled()) {
                cachePicBitmap.recycle();
            }
            if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
                cacheBitmap.recycle();
            }
            if (cachePenBitmap != null && !cachePenBitmap.isRecycled()) {
                cachePenBitmap.recycle();
            }
            if (cacheMarginBitmap != null && !cacheMarginBitmap.isRecycled()) {
                cacheMarginBitmap.recycle();
            }
        }
    }

    /**
     * 清除画板
     */
    public void clean() {
        // 清除画笔轨迹
        mPath.reset();
        // 清除画板轨迹
        if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
            // CLEAR mode ignores the color and makes every cache pixel transparent.
            cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        // 清除背景图片
        synchronized (this) {
            if (cachePicBitmap != null && !cachePicBitmap.isRecycled()) {
                cachePicBitmap.recycle();
                cachePicBitmap = null;
            }
        }
    }

    /**
     * 设置橡皮擦宽度
     *
     * @param clearStorkeWidth
     */
    public void setClearStorkeWidth(int clearStorkeWidth) {
        // A new path and a last point of -1 keep the next stroke from joining the previous one;
        // setPaintStorkeWidth does the same.
        this.clearStrokeWidth = clearStorkeWidth;
        // 不必继承上次数据
        mPath = new Path();
        preX = -1;
        preY = -1;
    }

    /**
     * @param paintStorkeWidth 设置画笔宽度
     */
    public void setPaintStorkeWidth(int paintStorkeWidth) {
        this.paintStrokeWidth = paintStorkeWidth;
        // 不必继承上次数据
        mPath = new Path();
        preX = -1;
        preY = -1;
    }

    /**
     * 设置背景图
     *
     * @param background
     */
    public void setBackPic(int background) {
        // Decoded at full size; drawPic scales it down each frame to at most half the canvas.
        cachePicBitmap = BitmapFactory.decodeResource(getResources(), background);
    }

    /**
     * 设置背景图
     *
     * @param background
     */
    public void setBackPic(String background) {
        // decodeFile returns null for an unreadable path, and drawPic then draws nothing.
        cachePicBitmap = BitmapFactory.decodeFile(background);
    }

    public boolean isStomp() {
        return isStomp;
    }


    /**
     * 背景图选择
     *
     * @param setPicMode
     */
    public void setPicMode(int setPicMode) {
        // PIC_MOVE, when leaving centered mode, seeds the drag position at the view center so the
        // picture starts there instead of at the corner; PIC_CENTER turns dragging off.
        switch (setPicMode) {
            case PIC_MOVE:
                if (isCenterShow) {
                    picX = width / 2;
                    picY = heigth / 2;
                }
                isCenterShow = false;
                movePic = true;
                break;
            case PIC_CENTER:
                isCenterShow = true;
                movePic = false;
                break;
            default:
                break;
        }
    }

    /**
     * Switching tools also leaves picture drag and returns to PAINT mode.
     */
    public void setStomp(boolean isStomp) {
        movePic = false;
        mode = PAINT;
        this.isStomp = isStomp;
        // 切换橡皮擦或者画笔不必继承上次数据
        mPath = new Path();
        preX = -1;
        preY = -1;
        if (isStomp) {
            cachePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hpa_bt_erase_10);
        } else {
            cachePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hpa_bt_dash_10);
        }
    }

    /**
     * Any mode change cancels picture dragging; ZOOM sends touches to the zoom and pan branch of
     * controlCanvas.
     */
    public void setMode(int mode) {
        this.mode = mode;
        movePic = false;
    }

    /**
     * 保存
     */
    public String save() {
        // Composes the board in an off-screen bitmap with no surface matrix, so the output is
        // unzoomed and at view size.
        Bitmap bitmap = Bitmap.createBitmap(width, heigth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.setDrawFilter(drawFiler);
        // CLEAR ignores the given color and leaves every pixel transparent.
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
        if (cacheMarginBitmap != null && !cacheMarginBitmap.isRecycled()) {
            canvas.save();
            // drawMargin fills the area white, giving the saved image a white background behind
            // the picture and strokes.
            drawMargin(canvas);
            canvas.restore();

        }
        if (cachePicBitmap != null && !cachePicBitmap.isRecycled()) {
            canvas.save();
            drawPic(canvas);
            canvas.restore();
        }
        if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
            canvas.save();
            canvas.drawBitmap(cacheBitmap, 0, 0, null);
            canvas.restore();
        }
        String path = null;
        // Files go in a cache folder named after the app package on external storage, each named
        // by the current time in milliseconds.
        File dirFile = new File(Environment.getExternalStorageDirectory() + File.separator + mContext.getPackageName() + File.separator
                + "cache");
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        try {
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + mContext.getPackageName() + File.separator
                    + "cache" + File.separator + System.currentTimeMillis() + ".jpg");
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // Written as JPEG at quality 100; the path is returned only on success, and null after
            // any exception.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.close();
            Toast.makeText(mContext, "保存图片成功", Toast.LENGTH_SHORT).show();
            path = file.getPath();
        } catch (Exception e) {
            Toast.makeText(mContext, "保存图片失败", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } finally {
            // The temporary bitmap is recycled whether the write succeeds or fails.
            bitmap.recycle();
        }
        return path;
    }

    /**
     * @param x 绘屏时使用
     * @param y
     */
    public void ScaleCanvas(float x, float y) {
        // Sets an absolute scale and discards pan and pivot, so scaling is about the top-left
        // corner with no offset.
        scaleX = x;
        scaleY = y;
        moveX = 0;
        moveY = 0;
        zoomX = 0f;
        zoomY = 0f;
    }

    public boolean isFilp() {
        return isFilp;
    }

    public void setPicFilp(boolean picFilp) {
        this.isFilp = picFilp;
    }

    boolean isFilp = false;

    public void setPaintColor(int color) {
        mPaint.setColor(color);
    }

    boolean movePic = false;


    public boolean isMovePic() {
        return movePic;
    }

    public void setMovePic(boolean movePic) {
        // Dragging is granted only with a loaded, non-centered picture; a centered picture forces
        // the flag false with a toast, and with no picture the flag is left unchanged.
        if (movePic) {
            if (cachePicBitmap != null && !cachePicBitmap.isRecycled()) {
                if (isCenterShow) {
                    Toast.makeText(mContext, "居中图片不能拖动", Toast.LENGTH_SHORT).show();
                    this.movePic = false;
                } else {
                    this.movePic = true;
                }
            } else {
                Toast.makeText(mContext, "请先设置背景图", Toast.LENGTH_SHORT).show();
            }
        } else {
            this.movePic = movePic;
        }
    }

}
