/*
 * Implements a finger-drawing surface that stacks a gray background, a white frame, an optional
 * background picture and a transparent stroke layer, with a pen or eraser icon on top. A dedicated
 * render thread calls draw() in a loop between surfaceCreated and surfaceDestroyed, while touch
 * events on the UI thread update the path, the last touch point, the picture position and the pan
 * and zoom values that the loop reads on its next frame. Every frame applies one matrix built from
 * moveX/moveY and scaleX/scaleY around zoomX/zoomY, and touch points are mapped back through its
 * inverse into layer coordinates. The mode field routes single touches to painting, or two-finger
 * gestures to zooming and later panning; picture dragging takes over touches when it is enabled
 * and the picture is not centered. save() composes the layers without the view transform into a
 * JPEG in the app cache directory.
 */
package com.veldatix.librarycorrectwork.view;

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
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.veldatix.librarycorrectwork.R;
import com.veldatix.librarycorrectwork.utils.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class DrawView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {

    /**
     * Placement values accepted by setPicMode; PAINT and ZOOM are the values callers pass to
     * setMode, while MOVE is reached only internally from ZOOM.
     */
    public static final int PIC_MOVE = 32;
    public static final int PIC_CENTER = 33;
    public static final int PAINT = 16;
    public static final int ZOOM = 17;
    private static final int MOVE = 18;

    private int width, heigth;
    /**
     * Volatile because the render thread reads it in its loop while surfaceCreated and
     * surfaceDestroyed write it on the UI thread.
     */
    public volatile boolean canDraw = true;
    private MyThread mThread;
    private Context mContext;
    private SurfaceHolder mSurfaceHolder;
    private Path mPath;
    private Paint mPaint;
    private Matrix surfaceMatrix;
    private Bitmap cachePenBitmap;       // 画笔
    private Bitmap cacheBitmap;          // 绘画层(cacheCanvas的背景图片)
    private Bitmap cachePicBitmap;       // 底层图片
    private Bitmap cacheMarginBitmap;    // 画布边框
    private Canvas cacheCanvas;          // 画布绘制层
    private Canvas cacheMarginCanvas;    // 画布边框绘制层
    protected Xfermode xfermodeErase;    // 橡皮擦层
    protected Xfermode xfermodePen;      // 画笔层
    protected PaintFlagsDrawFilter drawFiler;

    /**
     * Enables one-finger panning; set only after a touch ends in ZOOM mode and cleared again
     * whenever two pointers are down.
     */
    boolean canMove = false;
    boolean drawPen = false;    // 是否显示画笔图片
    boolean isFilp = false;     // 图片翻转
    boolean movePic = false;    // 图片是否可以拖动
    boolean animationPic = false;   // 显示图片是否动画
    /**
     * Stepped by the timer in timeAnimation and read by drawPic, where its integer part selects
     * one of six color paints while a dragged picture is held.
     */
    float animationSize = 1.0f;

    private boolean isStomp = false;    // 是否为橡皮模式 默认画笔
    private boolean isCenterShow = true;    // 图片是否居中显示
    private int clearStrokeWidth = 15;   // 橡皮的宽度
    private int paintStrokeWidth = 3;    // 画笔宽度
    /**
     * View zoom applied by draw(); the locals of the same name in drawPic shadow these fields and
     * are unrelated.
     */
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float beforeLenght = 0.0f;   //两触点距离
    private int mode = PAINT; //初始状态

    /**
     * Screen position of the last accepted pan step; moveEvent advances it only when a drag
     * exceeds the 5 pixel threshold.
     */
    private float moveXBegin = 0.0f;
    private float moveYBegin = 0.0f;

    //历史记录点记录
    private float preX = 0;
    /**
     * preX and preY hold the last touch point in layer coordinates; they are the path's control
     * point, the center of the erased area and the pen icon's anchor.
     */
    private float preY = 0;
    //移动
    private float moveX = 0;
    /**
     * Pan offset in screen pixels, applied after the zoom.
     */
    private float moveY = 0;
    //缩放
    private float zoomX = 0;
    /**
     * Zoom pivot in screen coordinates, the midpoint of the two pointers of the latest pinch
     * event.
     */
    private float zoomY = 0;
    //图片移动
    private float picX = 0;
    /**
     * Picture center in layer coordinates while dragging; the pair (0, 0) makes drawPic place the
     * picture at the top-left corner instead.
     */
    private float picY = 0;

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

    /**
     * Sizes the stroke layer to the view and the frame layer two pixels larger in each direction.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The layer bitmaps are re-created only when the size changes or they were recycled, which
        // discards any strokes drawn so far.
        width = MeasureSpec.getSize(widthMeasureSpec);
        heigth = MeasureSpec.getSize(heightMeasureSpec);
        if (cacheBitmap != null && !cacheBitmap.isRecycled() && cacheBitmap.getWidth() == width
                && cacheBitmap.getHeight() == heigth) {
            return;
        }
        cacheBitmap = Bitmap.createBitmap(width, heigth, Bitmap.Config.ARGB_8888);
        cacheMarginBitmap = Bitmap.createBitmap(width + 2, heigth + 2, Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas(cacheBitmap);  // 画笔层画布
        cacheMarginCanvas = new Canvas(cacheMarginBitmap);  // 边框层画布
    }

    /**
     * Shared setup for all three constructors: registers the surface callbacks and the touch
     * listener, builds the two transfer modes and the rounded, anti-aliased stroke paint, and
     * loads the pen icon.
     */
    private void initView(Context context) {
        mContext = context;
        //surfaceview和surfaceholder建立响应的关联
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);//注册回调方法
        // A transparent surface format lets the gray fill drawn each frame and the layers above it
        // be the only visible content.
        mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        xfermodeErase = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);    // 橡皮擦
        xfermodePen = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);   // 画笔

        mPaint = new Paint();
        mPath = new Path();
        //设置画笔属性
        mPaint.setAntiAlias(true);  //设置画笔为抗锯齿
        mPaint.setStyle(Paint.Style.STROKE);   //设置画笔的style为STROKE：画线，勾画笔触，可以用来描边
        mPaint.setColor(Color.RED);  //设置画笔颜色为红色
        mPaint.setStrokeCap(Paint.Cap.ROUND);    //设置画笔类型为圆滑的
        mPaint.setDither(true);           //设定是否使用抖动（防抖）
        mPaint.setStrokeJoin(Paint.Join.ROUND);   //设置连接结点两边圆滑
        // Applied to every frame and to save() so scaled bitmaps are filtered and edges
        // anti-aliased.
        drawFiler = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        //加载画笔图片
        cachePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hpa_bt_dash_10);
        //surfaceview加载触摸监听
        this.setOnTouchListener(this);
    }

    /**
     * 画边框
     *
     * @param canvas
     */
    private void drawMargin(Canvas canvas) {
        // The frame rectangle is stroked into cacheMarginBitmap again on every call, then the
        // whole frame bitmap is drawn at the layer origin.
        if (cacheMarginBitmap != null && !cacheMarginBitmap.isRecycled()) {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(5);
            paint.setXfermode(xfermodePen);
            cacheMarginCanvas.drawRect(0, 0, width, heigth, paint);
        }
        canvas.save();
        canvas.drawBitmap(cacheMarginBitmap, 0, 0, null);
        canvas.restore();
    }

    /**
     * 画底层图片
     *
     * @param canvas
     */
    private synchronized void drawPic(Canvas canvas) {
        // Synchronized on this so clean() cannot recycle cachePicBitmap while a frame is reading
        // it.
        if (cachePicBitmap != null && !cachePicBitmap.isRecycled()) {
            canvas.save();
            //获取图片的宽高，进行缩放并居中显示
            int bitmapWidth = cachePicBitmap.getWidth();
            int bitmapHeigth = cachePicBitmap.getHeight();
            //避免大于宽高时覆盖不够， 小于宽高时显示太小
            float scaleX = bitmapWidth > canvas.getWidth() / 2 ? Math.round(((float) canvas.getWidth() / 2
                    / bitmapWidth) * 100) / ((float) 100) : 1;
            // Each axis shrinks the picture to half the canvas only when it exceeds half, rounded
            // to two decimals; for example an 800x600 picture on a 1080x1920 canvas gives 540/800
            // = 0.675, rounded to 0.68, while the height keeps 1, so the smaller 0.68 is used for
            // both axes.
            float scaleY = bitmapHeigth > canvas.getHeight() / 2 ?
                    Math.round(((float) canvas.getHeight() / 2 / bitmapHeigth) * 100) / ((float) 100) : 1;
            float scale = Math.min(scaleX, scaleY);

            Matrix mMatrix = new Matrix(); //缩放
            //设置翻转，缩放比例，镜像
            if (isFilp) {
                // A negative x scale makes createBitmap produce a horizontally mirrored copy at
                // the same size.
                mMatrix.postScale(-scale, scale);
            } else {
                mMatrix.postScale(scale, scale);
            }
            // The scaled copy is rebuilt on every frame from the original, so flip and canvas size
            // changes take effect immediately.
            Bitmap resizeBitmap = Bitmap.createBitmap(cachePicBitmap, 0, 0, bitmapWidth, bitmapHeigth,
                    mMatrix, true);
            // Centering uses integer halves of the canvas and picture sizes, so odd sizes can
            // shift the picture by one pixel.
            if (isCenterShow) {
                canvas.drawBitmap(resizeBitmap,
                        new Rect(0, 0, resizeBitmap.getWidth(), resizeBitmap.getHeight()),
                        new Rect(canvas.getWidth() / 2 - resizeBitmap.getWidth() / 2,
                                canvas.getHeight() / 2 - resizeBitmap.getHeight() / 2,
                                canvas.getWidth() / 2 + resizeBitmap.getWidth() / 2,
                                canvas.getHeight() / 2 + resizeBitmap.getHeight() / 2)
                        , null);
            } else {
                Paint paint = new Paint();
                if (animationPic) {
                    // The timer steps animationSize by one every 200 ms and resets it to 1 before
                    // the step once it exceeds 6, so after the first tick it runs 2, 3, 4, 5, 6,
                    // 7; a value of 7 matches no case and leaves the plain paint.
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
                    }
                }
                // Clamps the top-left corner to keep the picture inside the view; for example with
                // width 1080, a 544 pixel wide picture and picX 1000, 1000 - 272 = 728 exceeds
                // 1080 - 544 = 536, so x becomes 536.
                if(picX == 0 && picY == 0) {
                    canvas.drawBitmap(resizeBitmap, 0, 0 , paint);
                }else {
                    float distanceX = picX - resizeBitmap.getWidth()/2 < 0 ? 0 :
                            picX - resizeBitmap.getWidth()/2 > width - resizeBitmap.getWidth() ?
                                    width - resizeBitmap.getWidth() : picX - resizeBitmap.getWidth()/2;
                    float distanceY = picY - resizeBitmap.getHeight()/2 < 0 ? 0 :
                            picY - resizeBitmap.getHeight()/2 > heigth - resizeBitmap.getHeight() ?
                                    heigth - resizeBitmap.getHeight() : picY - resizeBitmap.getHeight()/2;
                    canvas.drawBitmap(resizeBitmap, distanceX, distanceY, paint);
                }
            }
            canvas.restore();
        }
    }

    /**
     * 画画笔层
     *
     * @param canvas
     */
    private void drawLine(Canvas canvas) {
        // Runs once per frame, so the whole current path is drawn again each time into
        // cacheBitmap; because mPath is reset on ACTION_UP, finished strokes survive only in that
        // bitmap.
        if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
            // Eraser mode clears a square outline with the eraser width around the last touch
            // point on every frame, so the erased area follows preX and preY without needing a
            // path.
            if (isStomp) {
                mPaint.setStrokeWidth(clearStrokeWidth);
                mPaint.setXfermode(xfermodeErase);  // 画笔颜色为透明
                cacheCanvas.drawRect(preX - mPaint.getStrokeWidth() / 2, preY - mPaint.getStrokeWidth() / 2,
                        preX + mPaint.getStrokeWidth() / 2, preY + mPaint.getStrokeWidth() / 2
                        , mPaint);
            } else {
                mPaint.setStrokeWidth(paintStrokeWidth);
                mPaint.setXfermode(xfermodePen);
                //将路径画到绘制层
                cacheCanvas.drawPath(mPath, mPaint);
            }
            //保存画布状态
            canvas.save();
            //将cacheBitmap画到画布上
            canvas.drawBitmap(cacheBitmap, 0, 0, null);
            canvas.restore();
        }
    }

    /**
     * 显示画笔图片
     *
     * @param canvas
     */
    private void drawPen(Canvas canvas) {
        if (cachePenBitmap != null && !cachePenBitmap.isRecycled() && drawPen) {
            canvas.save();
            int bitmapWidth = cachePenBitmap.getWidth();
            int bitmapHeigth = cachePenBitmap.getHeight();
            Matrix mMatrix = new Matrix(); //缩放
            //宽高随笔画粗细变化
            float scale = isStomp ? (clearStrokeWidth * 1f + bitmapWidth * 1f) / bitmapWidth * 1f :
                    (paintStrokeWidth * 1.5f + bitmapWidth * 1f) / bitmapWidth * 1f;
            mMatrix.preScale(scale, scale);
            // The icon grows with the stroke width; for a 40 pixel icon, a pen width of 3 gives
            // (4.5 + 40) / 40 = 1.1125 and an eraser width of 15 gives (15 + 40) / 40 = 1.375.
            Bitmap resizeBitmap = Bitmap.createBitmap(cachePenBitmap, 0, 0, bitmapWidth - 1, bitmapHeigth - 1,
                    mMatrix, true);
            // The icon's bottom-left corner sits on the last touch point.
            canvas.drawBitmap(resizeBitmap, preX, preY - resizeBitmap.getHeight(), null);
            canvas.restore();
        }
    }

    /**
     * 只有将surfaceholder锁住后才能绘制图形
     */
    private void draw() {
        // Returns without drawing when the surface has no canvas available.
        Canvas canvas = mSurfaceHolder.lockCanvas();
        if (canvas == null) {
            return;
        }
        // The matrix is kept in surfaceMatrix so touch handlers can invert it; for example with
        // scale 2 about pivot (100, 100) and moveX 10, layer point (150, 100) maps to 100 + 2 * 50
        // + 10 = 210 on screen.
        surfaceMatrix = canvas.getMatrix();
        surfaceMatrix.reset();
        surfaceMatrix.postTranslate(moveX, moveY);//平移
        surfaceMatrix.preScale(scaleX, scaleY, zoomX, zoomY);//缩放
        canvas.setMatrix(surfaceMatrix);
        //去除锯齿
        canvas.setDrawFilter(drawFiler);
        //将背景色换为灰色,
        canvas.drawColor(Color.GRAY);
        // Later layers paint over earlier ones: frame, picture, strokes, then the pen icon.
        drawMargin(canvas);
        drawPic(canvas);
        drawLine(canvas);
        drawPen(canvas);
        mSurfaceHolder.unlockCanvasAndPost(canvas);
    }

    /**
     * 显示图片是否动画的定时任务
     */
    private void timeAnimation() {
        // A new timer is started on each ACTION_DOWN while dragging; it cancels itself on its
        // first tick after animationPic becomes false.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!animationPic) {
                    timer.cancel();
                }
                if (animationSize > 6) {
                    animationSize = 1f;
                }
                animationSize += 1;
            }
        }, 0, 200);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Render loop body; it runs on its own thread, so every drawing helper it reaches runs off the
     * UI thread.
     */
    class MyThread extends Thread {

        @Override
        public void run() {
            // Draws continuously with no frame pacing until surfaceDestroyed sets canDraw to
            // false; surfaceCreated sets canDraw back to true for a re-created surface.
            while (canDraw) {
                draw();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Re-creates only the bitmaps that surfaceDestroyed recycled, so the stroke layer and
        // picture from before are not restored here.
        canDraw = true;
        if (cacheBitmap == null || cacheBitmap.isRecycled()) {
            cacheBitmap = Bitmap.createBitmap(width, heigth, Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(cacheBitmap);
        }
        if (cacheMarginBitmap == null || cacheMarginBitmap.isRecycled()) {
            cacheMarginBitmap = Bitmap.createBitmap(width + 2, heigth + 2, Bitmap.Config.ARGB_8888);
            cacheMarginCanvas = new Canvas(cacheMarginBitmap);
        }
        // The reloaded icon matches the current tool, since setStomp may have run while the
        // surface was gone.
        if (cachePenBitmap == null || cachePenBitmap.isRecycled()) {
            cachePenBitmap = BitmapFactory.decodeResource(getResources(),
                    isStomp ? R.drawable.hpa_bt_erase_10 : R.drawable.hpa_bt_dash_10);
        }
        // One synchronous frame shows content at once; the continuous loop starts 50 ms later from
        // the UI thread's message queue.
        draw();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mThread = new MyThread();
                mThread.start();
            }
        }, 50);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Joining the render thread before recycling ensures no frame is still drawing from these
        // bitmaps.
        canDraw = false;
        if (mThread != null) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
        // The background picture is recycled too, so a caller must set it again after the surface
        // returns.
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
        // Bitmaps are recycled after the loop has stopped.
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Picture dragging takes every touch event, including pointers outside the canvas;
        // otherwise events go to painting or pan and zoom only when all pointers lie inside the
        // transformed canvas.
        if (movePic && !isCenterShow) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    animationPic = true;
                    timeAnimation();
                    break;
                case MotionEvent.ACTION_UP:
                    animationPic = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The raw touch point is mapped through the inverse view matrix so picX and
                    // picY are in layer coordinates, the space drawPic clamps against.
                    float[] points = new float[]{event.getX(), event.getY()};
                    if (surfaceMatrix != null) {
                        Matrix maMatrix = new Matrix();
                        if (surfaceMatrix.invert(maMatrix)) {
                            maMatrix.mapPoints(points);
                        }
                    }
                    picX = points[0];
                    picY = points[1];
                    break;
            }
        } else {
            if (canControlCanvas(event))
                controlCanvas(event);
        }
        return true;
    }

    /**
     * 判断触点是否在画布内
     *
     * @param event
     * @return
     */
    private boolean canControlCanvas(MotionEvent event) {
        // The pen icon is hidden on every ACTION_UP before the bounds test, so lifting a finger
        // outside the canvas still hides it.
        if (event.getAction() == MotionEvent.ACTION_UP) drawPen = false;
        // Maps the layer corners (0, 0) and (width, heigth) to screen coordinates; with a positive
        // scale and a translation they stay the top-left and bottom-right corners.
        float[] points = new float[]{0, 0, width, heigth};
        surfaceMatrix.mapPoints(points);
        if (event.getPointerCount() == 2) {
            float event0X = event.getX(0);
            float event0Y = event.getY(0);
            float event1X = event.getX(1);
            float event1Y = event.getY(1);
            return (isInCanvas(event0X, event0Y, points[0], points[1], points[2], points[3])
                    && isInCanvas(event1X, event1Y, points[0], points[1], points[2], points[3]));
        } else if (event.getPointerCount() == 1) {
            return (isInCanvas(event.getX(), event.getY(), points[0], points[1], points[2], points[3]));
        }
        // Gestures with three or more pointers are ignored.
        return false;
    }

    /**
     * 控制画笔和画布控制
     *
     * @param event
     */
    private void controlCanvas(MotionEvent event) {
        // PAINT handles only single-pointer events, so a second finger never draws.
        switch (mode) {
            case PAINT:
                if (event.getPointerCount() == 1) {
                    paintEvent(event);  //画笔
                }
                break;
            // Two pointers switch to ZOOM and block panning; after any ACTION_UP in ZOOM,
            // single-finger events pan and set mode to MOVE until two pointers appear again.
            case ZOOM:
            case MOVE:
                if (event.getPointerCount() == 2) {
                    mode = ZOOM;
                    canMove = false;
                    zoomEvent(event);  //放大
                } else if (canMove) {
                    mode = MOVE;
                    moveEvent(event); //移动
                }
                if (event.getAction() == MotionEvent.ACTION_UP && mode == ZOOM) {
                    canMove = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 画布进行移动
     *
     * @param event
     */
    private void moveEvent(MotionEvent event) {
        // Panning works only when both scales differ from 1, so an unzoomed canvas cannot be
        // moved.
        if (scaleX != 1 && scaleY != 1) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    moveXBegin = event.getX();
                    moveYBegin = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float moveXEnd = event.getX();
                    float moveYEnd = event.getY();
                    // Small drags under 5 pixels on both axes leave the start point unchanged, so
                    // they add up until one axis passes the threshold.
                    if (Math.abs(moveXEnd - moveXBegin) > 5 || Math.abs(moveYEnd - moveYBegin) > 5) {
                        float x = moveXEnd - moveXBegin;
                        float y = moveYEnd - moveYBegin;
                        moveXBegin = moveXEnd;
                        moveYBegin = moveYEnd;
                        moveX += x;
                        moveY += y;
                    }
                    break;
            }
        }
    }

    /**
     * 放大
     *
     * @param event
     */
    private void zoomEvent(MotionEvent event) {
        // Pointer offsets give the pinch distance; the pivot is refreshed on every event,
        // including those that do not change the scale.
        float secondPointX = event.getX(1) - event.getX(0);
        float secondPointY = event.getY(1) - event.getY(0);
        zoomX = (event.getX(1) + event.getX(0)) / 2;
        zoomY = (event.getY(1) + event.getY(0)) / 2;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                beforeLenght = (float) Math.sqrt(secondPointX * secondPointX + secondPointY * secondPointY);
                break;
            // The distance must change by more than 15 pixels from beforeLenght before one 0.02
            // zoom step is applied; for example at scale 1.0, spreading the fingers 20 pixels
            // gives 1.02, and beforeLenght then takes the new distance.
            case MotionEvent.ACTION_MOVE:
                //两点的距离
                float afterLenght = (float) Math.sqrt(secondPointX * secondPointX + secondPointY * secondPointY);
                //避免过于敏感，临界范围内不放大
                if ((beforeLenght - afterLenght > 15) || (beforeLenght - afterLenght < -15)) {
                    if (beforeLenght > afterLenght) {
                        //要缩小该值
                        if (scaleX > 0.80) {
                            // The bound is checked before the step, so the scale can finish up to
                            // 0.02 past 0.80 or 3.0.
                            scaleX -= 0.02;
                            scaleY -= 0.02;
                        }
                    } else {
                        //该值变大
                        if (scaleX < 3.0) {
                            scaleX += 0.02;
                            scaleY += 0.02;
                        }
                    }
                    beforeLenght = afterLenght;
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                break;
        }
    }

    /**
     * 画笔事件
     *
     * @param event
     */
    private void paintEvent(MotionEvent event) {
        // Down starts a subpath, move extends it and shows the icon, and up hides the icon and
        // clears the path.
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
                mPath.reset();
                break;
            default:
                break;
        }
    }

    /**
     * 手指按下事件
     *
     * @param event
     */
    private void touchDown(MotionEvent event) {
        //准备新路径
        float[] pointss = new float[]{event.getX(), event.getY()};
        if (surfaceMatrix != null) {
            Matrix maMatrix = new Matrix();
            //获取手势的坐标转换为图像的坐标系
            if (surfaceMatrix.invert(maMatrix)) {
                maMatrix.mapPoints(pointss);
            }
        }
        preX = pointss[0];
        preY = pointss[1];
        // A new subpath starts at the mapped point, which is also the control point for the first
        // curve segment.
        mPath.moveTo(preX, preY);
    }

    /**
     * 手指移动事件
     *
     * @param event
     */
    private void touchMove(MotionEvent event) {

        // The touch point is converted to layer coordinates the same way as in touchDown, so
        // strokes land where the finger is at any zoom or pan.
        float[] pointss = new float[]{event.getX(), event.getY()};
        if (surfaceMatrix != null) {
            Matrix maMatrix = new Matrix();
            //获取手势的坐标转换为图像的坐标系
            if (surfaceMatrix.invert(maMatrix)) {
                maMatrix.mapPoints(pointss);
            }
        }
        float x = pointss[0];
        float y = pointss[1];

        final float previousX = preX;
        final float previousY = preY;

        // Moves under 3 pixels on both axes are skipped without updating preX and preY, so they
        // accumulate until one axis reaches 3.
        final float dx = Math.abs(x - previousX);
        final float dy = Math.abs(y - previousY);

        //两点之间的距离大于等于3时，生成贝塞尔绘制曲线
        if (dx >= 3 || dy >= 3) {
            //设置贝塞尔曲线的终点为起点和终点的中点
            float cX = (x + previousX) / 2;
            // The previous point becomes the control point and the midpoint the end, which keeps
            // segments smooth; for example from (10, 10) to (14, 11) the curve ends at (12, 10.5)
            // and preX, preY become (14, 11).
            float cY = (y + previousY) / 2;

            //二次贝塞尔，实现平滑曲线；previousX, previousY为操作点，cX, cY为终点
            mPath.quadTo(previousX, previousY, cX, cY);
            //第二次执行时，第一次结束调用的坐标值将作为第二次调用的初始坐标值
            preX = x;
            preY = y;
        }
    }

    /**
     * 清空画板事件，包括背景底图
     */
    public void clean() {
        // Clears the whole stroke layer to transparent; the frame and view transform stay as they
        // are.
        mPath.reset();
        if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
            cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        // Locks this so the render thread is not inside drawPic while the picture is recycled and
        // its field nulled.
        synchronized (this) {
            if (cachePicBitmap != null && !cachePicBitmap.isRecycled()) {
                cachePicBitmap.recycle();
                cachePicBitmap = null;
            }
        }
    }

    //设置橡皮宽度
    public void setClearStorkeWidth(int width) {
        // A fresh path and the last point parked at (-1, -1) make the next stroke start only from
        // the next ACTION_DOWN.
        clearStrokeWidth = width;
        mPath = new Path();
        preX = -1;
        preY = -1;
    }

    //设置画笔粗细
    public void setPaintStorkeWidth(int width) {
        paintStrokeWidth = width;
        mPath = new Path();
        preX = -1;
        preY = -1;
    }

    public void setBackPic(int drawable) {
        // Takes effect on the next frame; a failed decode yields null, which drawPic treats as
        // having no picture.
        cachePicBitmap = BitmapFactory.decodeResource(getResources(), drawable);
    }

    public void setBackPic(String path) {
        cachePicBitmap = BitmapFactory.decodeFile(path);
    }

    public boolean isStomp() {
        return isStomp;
    }

    public void setStomp(boolean stomp) {
        // Choosing a tool also returns to painting mode, stops picture dragging and swaps the icon
        // drawn by drawPen.
        movePic = false;
        mode = PAINT;
        isStomp = stomp;
        mPath = new Path();
        preX = -1;
        preY = -1;
        if (stomp) {    //图片替换
            cachePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hpa_bt_erase_10);
        } else {
            cachePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hpa_bt_dash_10);
        }
    }

    /**
     * 设置图片摆放方式
     *
     * @param center 摆放方式，PIC_CENTER 居中显示，PIC_MOVE 可拖动
     */
    public void setPicMode(int center) {
        // Values other than PIC_CENTER and PIC_MOVE are ignored.
        switch (center) {
            case PIC_CENTER:
                isCenterShow = true;
                movePic = false;
                break;
            case PIC_MOVE:
                // Leaving centered mode starts the picture at the view center in layer
                // coordinates, using integer division.
                if (isCenterShow) {
                    picX = width / 2;
                    picY = heigth / 2;
                }
                isCenterShow = false;
                movePic = true;
                break;
        }
    }

    public void setMode(int isDraw) {
        // Any mode change also stops picture dragging so touches reach controlCanvas again.
        mode = isDraw;
        movePic = false;
    }

    public String save() {
        // The result has the view's size and no view transform, gray background or pen icon, so it
        // holds the layers at their unzoomed positions.
        Bitmap resultBitmap = Bitmap.createBitmap(width, heigth, Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(resultBitmap);
        resultCanvas.setDrawFilter(drawFiler);
        // CLEAR mode ignores the color and leaves every pixel fully transparent.
        resultCanvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
        if (cacheMarginBitmap != null && !cacheMarginBitmap.isRecycled()) {
            resultCanvas.save();
            drawMargin(resultCanvas);
            resultCanvas.restore();
        }
        if (cachePicBitmap != null && !cachePicBitmap.isRecycled()) {
            resultCanvas.save();
            drawPic(resultCanvas);
            resultCanvas.restore();
        }
        if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
            resultCanvas.save();
            resultCanvas.drawBitmap(cacheBitmap, 0, 0, null);
            resultCanvas.restore();
        }
        // Files go into a subfolder of the app cache directory named after the package, each named
        // by the current time in milliseconds.
        String folder = getContext().getCacheDir() + File.separator + mContext.getPackageName() + File.separator + "cache";
        File file = new File(folder);
        if (!file.exists()) {
            file.mkdirs();
        }
        try {
            String filePath = getContext().getCacheDir() + File.separator + mContext.getPackageName() + File.separator + "cache"
                    + File.separator + System.currentTimeMillis() + ".jpg";
            File file1 = new File(filePath);
            FileOutputStream fileOutputStream = new FileOutputStream(file1);
            // JPEG at quality 100; the bitmap is recycled in the finally block whether writing
            // succeeds or fails.
            resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.close();
            Toast.makeText(mContext, "\u4fdd\u5b58\u56fe\u7247\u6210\u529f", Toast.LENGTH_SHORT).show();
            return file1.getPath();
        } catch (Exception e) {
            Toast.makeText(mContext, "\u4fdd\u5b58\u56fe\u7247\u5931\u8d25", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } finally {
            resultBitmap.recycle();
        }
        // Reached only after a write failure, so null tells the caller nothing was saved.
        return null;
    }

    /**
     * 画布缩放
     *
     * @param sx
     * @param sy
     */
    public void ScaleCanvas(float sx, float sy) {
        // Setting a scale also resets the pan and moves the zoom pivot to the top-left corner, so
        // the new scale applies from the origin.
        scaleX = sx;
        scaleY = sy;
        moveX = moveY = zoomX = zoomY = 0.0f;
    }

    public boolean isFilp() {
        return isFilp;
    }

    /**
     * 图片翻转
     *
     * @param flip
     */
    public void setPicFilp(boolean flip) {
        // Read by drawPic on the next frame, which mirrors the picture horizontally.
        isFilp = flip;
    }

    /**
     * 设置画笔颜色
     *
     * @param color
     */
    public void setPaintColor(int color) {
        mPaint.setColor(color);
    }

    public boolean isMovePic() {
        return movePic;
    }

    public void setMovePic(boolean movePic) {
        // Enabling dragging needs a picture that is not centered; without a picture a message is
        // shown and the current value stays as it was.
        if (movePic) {
            if (cachePicBitmap != null && !cachePicBitmap.isRecycled()) {
                if (isCenterShow) {
                    Toast.makeText(mContext, "\u5c45\u4e2d\u56fe\u7247\u4e0d\u80fd\u62d6\u52a8", Toast.LENGTH_SHORT).show();
                    this.movePic = false;
                } else {
                    this.movePic = true;
                }
            } else {
                Toast.makeText(mContext, "\u8bf7\u5148\u8bbe\u7f6e\u80cc\u666f\u56fe", Toast.LENGTH_SHORT).show();
            }
        } else {
            this.movePic = movePic;
        }
    }

    private boolean isInCanvas(float fx, float fy, float x, float y, float x1, float y1) {
        // Strict comparisons count points exactly on the canvas edge as outside.
        return fx > x && fx < x1 && fy > y && fy < y1;
    }
}
