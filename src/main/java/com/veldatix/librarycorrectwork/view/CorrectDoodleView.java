/*
 * A zoomable, pannable Android view that lays a drawable line layer over a background bitmap. With
 * one finger the user draws or erases strokes; with two fingers the user pinch-zooms; in choose
 * mode one finger drags the image instead. Touch points are mapped through the inverse of
 * surfaceMatrix into image pixels and drawn by DoodleChannel actions onto linBitmap. Each onDraw
 * composites dstbmp and linBitmap into totalBitmap, applies the pending pan and zoom deltas,
 * clamps them in transformCanvas, and paints the result. Callers set the view size with
 * setWidth/setHeigth before initMeasue allocates the layers, and saveToPic writes a merged PNG and
 * a line-only PNG.
 */
package com.veldatix.librarycorrectwork.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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

import com.veldatix.librarycorrectwork.R;
import com.veldatix.librarycorrectwork.activity.CorrectPaintActivity;
import com.veldatix.librarycorrectwork.utils.BitmapUtil;
import com.veldatix.librarycorrectwork.utils.LogUtils;
import com.veldatix.librarycorrectwork.utils.MD5Util;
import com.veldatix.librarycorrectwork.whiteboard.DoodleChannel;
import com.veldatix.librarycorrectwork.whiteboard.SupportActionType;
import com.veldatix.librarycorrectwork.whiteboard.action.MyEraser;
import com.veldatix.librarycorrectwork.whiteboard.action.MyPath;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CorrectDoodleView extends View {

    private final String TAG = "DoodleView";
    /**
     * Number of consecutive frames in which transformCanvas pulls an edge back, counted per
     * direction, that must be exceeded before canMoveOut is set; the 21st correction in a row
     * triggers it.
     */
    private final int canOutSize = 20;
    private Context mContext;
    public static final int MODE_PAINT = 0x10; // 笔画模式
    public static final int MODE_CHOOSE = 0x11; // 移动模式
    private DrawFilter drawFilter;
    boolean isCreater = false;
    /**
     * Image size in pixels, fixed by initMeasue; linBitmap, totalBitmap and srcRectF all use these
     * dimensions.
     */
    private int imgWidth, imgHeight;
    //    中间图层
    Bitmap linBitmap;
    //    合成后的图层
    Bitmap totalBitmap;

    /**
     * lineCanvas draws into linBitmap and totalCanvas into totalBitmap; both stay null until
     * initMeasue succeeds, and onDraw draws nothing but the background until then.
     */
    Canvas lineCanvas;
    Canvas totalCanvas;
    private Paint historyPaint;
    /**
     * Background image given to setImageView; it is drawn under the strokes and is the base of the
     * merged image in saveToPic.
     */
    private Bitmap dstbmp;
    private Bitmap erasaDstBmp;
    /**
     * Filled only by setWidth/setHeigth, not by measurement; initMeasue does nothing while either
     * is zero.
     */
    int width = 0, heigth = 0;// 视图宽高
    boolean isErase = false;
    private HaveDrawCallBack haveDrawCallBack;

    /**
     * True from a painting ACTION_DOWN until ACTION_UP or ACTION_CANCEL; drawPen(Canvas) draws the
     * cursor only while it is set.
     */
    boolean drawPen = false;
    /**
     * Last touch point in image coordinates, after inverse mapping through surfaceMatrix.
     */
    float preX = 0f, preY = 0f;
    boolean syncEraser = false;
    int syncColor = -1;
    float syncStrokeWidth = 0;
    private boolean canDraw = true;
    /**
     * One-shot switch: the first onDraw after layers exist applies the fit-and-center transform,
     * then clears it.
     */
    boolean flag = true;

    /**
     * 记录当前手指状态模式,有{@link #MODE_PAINT}和{@link #MODE_CHOOSE}
     */
    private int mode = MODE_PAINT;
    /**
     * 当用一根手指触碰屏幕造成的手势样式,此时样式为涂鸦,样式
     */
    private static final int STYLE_PAINT = 0x21;
    /**
     * 当用两根手指触碰屏幕造成的手势样式,此时样式为缩放,样式
     */
    private static final int STYLE_ZOOM = 0x22;
    /**
     * 记录当前手势样式,有{@link #STYLE_PAINT}、{@link #STYLE_ZOOM}和{@link #STYLE_MOVE}
     */
    private int styleMode = STYLE_PAINT;
    /**
     * Style for a one-finger drag in MODE_CHOOSE; onTouchEvent restores it on ACTION_UP so
     * onDraw's edge counting still runs for later drags.
     */
    private static final int STYLE_MOVE = 0x23;

    /**
     * srcRectF is the image rectangle in image pixels; dstRectF is that rectangle mapped to view
     * coordinates, refreshed in transformCanvas and used for every hit test.
     */
    RectF srcRectF, dstRectF;
    /**
     * Rotation added in 90-degree steps by setRound and applied again when saving.
     */
    float degrees = 0;// 角度
    boolean isPerversion = false;// 是否旋转了90或270度
    /**
     * Fit scale computed by initMeasue as min(viewW/imgW, viewH/imgH); for a 1080x1920 view and a
     * 2160x2880 image this is min(0.5, 0.667) = 0.5. Pen and eraser sizes are multiplied by it
     * when set.
     */
    private float radio = 1.0f;
    /**
     * Maps image pixels to view coordinates; onDraw and setRound change it, and paintEvent inverts
     * it.
     */
    private Matrix surfaceMatrix;
    /**
     * 上一次两指间的距离
     */
    private float beforeLenght;
    /**
     * Bounds on the displayed scale enforced in transformCanvas; initMeasue lowers miniScale to
     * radio so the fitted size is allowed.
     */
    private float miniScale = 1.0f;
    private float maxScale = 4.0f;
    /**
     * 画布是否已被反复拖到边界的标志,true时触碰事件交给父控件
     */
    private boolean canMoveOut = false;
    // 各方向的越界计数,键为0,1,2,3
    private Map<String, Integer> canOutMap = new HashMap<>();

    private DoodleChannel syncPaintChannel;
    /**
     * Cursor icon drawn by drawPen, swapped between the pen and eraser drawables by setPaintType
     * and setEraseType.
     */
    private Bitmap cachePenBitmap;
    /**
     * betX/betY are the pan delta from the latest moveEvent and scale is a pending zoom factor;
     * onDraw applies all three and resets them to 0, 0 and 1.
     */
    private float betX = 0f, betY = 0f, scale = 1.0f;
    private float zoomX, zoomY;//画布缩放的原点坐标x和y
    /**
     * While true, the next two-finger move records a fresh finger distance as the baseline;
     * ACTION_UP sets it back to true.
     */
    private boolean zoomTouch = true;// 是否需要重新记录两指初始距离
    //回放通道
    private Map<String, DoodleChannel> playbackChannelMap = new HashMap<>();
    /**
     * PAINT and BOTH create the paint channel and pen cursor in init; PLAYBACK leaves paintChannel
     * null, so the stroke methods return early.
     */
    public static enum Mode {
        PAINT,
        PLAYBACK,
        BOTH
    }

    /**
     * 画笔类的唯一通道
     */
    private DoodleChannel paintChannel;
    /**
     * 背景色和画笔颜色
     */
    private int bgColor = 0xff888888;
    private int paintColor = Color.BLACK;
    /**
     * 画布的缩放比例
     */
    private float xZoom = 1.0f, yZoom = 1.0f;


    /**
     * 点击事件的最新一个历史触控点的xy
     */
    private float lastX = 0.0f, lastY = 0.0f;
    /**
     * 标识DoodleView是否可以点击
     */
    private boolean enableView = true;

    private String keyName;

    private boolean isSurfaceViewCreated = false;
    /**
     * 标记画布是否被涂抹过,对应与时候需要保存涂鸦信息
     */
    private boolean haveDrawed = false;

    /**
     * 保存图片原始倍数
     */
    private float originalScale = 1;

    /**
     * 手指触碰画布移动的x和y的距离
     */
    private float moveX = 0.0f, moveY = 0.0f;
    /**
     * 手指刚触碰屏幕时记录x和y坐标
     */
    private float moveXBegin = 0f, moveYBegin = 0;


    public CorrectDoodleView(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public CorrectDoodleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public CorrectDoodleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        init();
    }

    public void setCreater(boolean isCreater) {
        this.isCreater = isCreater;
    }

    /**
     * Sets up state that does not depend on size: the view matrix, an anti-aliased, dithered paint
     * for compositing, and four zeroed edge counters.
     */
    private void init() {
        setFocusable(true);
        surfaceMatrix = new Matrix();
        drawFilter = new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        historyPaint = new Paint();
        historyPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        historyPaint.setAntiAlias(true);
        historyPaint.setDither(true);
        historyPaint.setSubpixelText(true);

        initCanOutMap();
    }

    /**
     * Sets the colours, the callback key and the channel; the stored pen size is paintSize times
     * the current radio, so 10 at radio 0.5 is stored as 5. Ends with clearAll, which empties the
     * channels and the line layer.
     */
    public void init(Mode mode
            , int bgColor, int paintColor, float paintSize, Context context, String keyName, HaveDrawCallBack haveDrawCallBack) {
        this.keyName = keyName;
        this.haveDrawCallBack = haveDrawCallBack;

        // The channel is created only for PAINT and BOTH; for PLAYBACK it keeps any earlier value.
        if (mode == Mode.PAINT || mode == Mode.BOTH) {
            paintChannel = new DoodleChannel();
        }
        this.bgColor = bgColor;
        this.paintColor = paintColor;
        if (paintChannel != null) {
            paintChannel.setColor(paintColor);
            paintChannel.setSize(paintSize * radio);
        }
        if (mode == Mode.PAINT || mode == Mode.BOTH) {
            cachePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hpa_bt_dash_10);
        }
        clearAll();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Returns without change until the view size and the image size are all non-zero. Otherwise it
     * allocates a fresh line layer and composite layer at image resolution and resets the source
     * rectangle.
     */
    public void initMeasue(int imgWidth, int imgHeight) {

        if (this.width == 0 || this.heigth == 0 || imgWidth == 0 || imgHeight == 0) {
            return;
        }
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;
        radio = Math.min((Float.valueOf(this.width) / Float.valueOf(this.imgWidth)),
                (Float.valueOf(this.heigth) / Float.valueOf(this.imgHeight)));


//        重置最小值
        miniScale = Math.min(miniScale,radio);

//        初始化线条图层和合成图层
        linBitmap = Bitmap.createBitmap(this.imgWidth, this.imgHeight,
                Bitmap.Config.ARGB_8888);
        lineCanvas = new Canvas(linBitmap);
        Matrix matrix = new Matrix();
        // The composite target has the same size as the line layer, so drawHistoryActions can draw
        // both layers with an identity matrix.
        totalBitmap = Bitmap.createBitmap(linBitmap, 0, 0, linBitmap.getWidth(), linBitmap.getHeight(), matrix, true);
        totalCanvas = new Canvas(totalBitmap);

        LogUtils.e("totalCanvas", "" + totalCanvas.getWidth() + totalCanvas.getHeight());
        yZoom = xZoom = radio;

        srcRectF = new RectF(0, 0, this.imgWidth, this.imgHeight);
        dstRectF = new RectF();
        invalidate();
    }

    public float getOriginalScale() {
        return originalScale;
    }

    public void setOriginalScale(float originalScale) {
        this.originalScale = originalScale;
    }

    private void clearSyncData() {
        paintChannel.paintColor = paintColor;
    }

    /**
     * Recycles all four layer bitmaps, including the background the caller passed to setImageView.
     * onDraw still draws totalBitmap while totalCanvas is set, so the view must not redraw after
     * this.
     */
    public void end() {
        if (linBitmap != null) {
            linBitmap.recycle();
        }
        if (dstbmp != null) {
            dstbmp.recycle();
        }
        if (erasaDstBmp != null) {
            erasaDstBmp.recycle();
        }
        if (totalBitmap != null) {
            totalBitmap.recycle();
        }
    }

    /**
     * Rebuilds the composite and then updates surfaceMatrix in a fixed order: the initial fit, the
     * pending pan, the pending zoom about the pinch midpoint, and then the clamping in
     * transformCanvas.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(bgColor);
        if (totalCanvas != null) {
            // 首先绘制历史序列信息
            canMoveOut = false;
            drawHistoryActions(totalCanvas);


            if (flag) {
                // Scales to the fit ratio and then centers. With a 1080x1920 canvas, a 2160x2880
                // image and radio 0.5, the image shows at 1080x1440 with offset (0, 240).
                surfaceMatrix.postScale(radio, radio);
                surfaceMatrix.postTranslate(canvas.getWidth() / 2 - totalCanvas.getWidth() * radio / 2,
                        canvas.getHeight() / 2 - totalCanvas.getHeight() * radio / 2);
                flag = false;
            }
            // dstRectF still holds the previous frame's bounds. When the image is no wider than
            // the view, horizontal drags are dropped, and in zoom or move style they are first
            // counted by elasticityCanMove.
            if (dstRectF.width() <= width) {
                if (styleMode == STYLE_ZOOM || styleMode == STYLE_MOVE) {
                    elasticityCanMove(betX);
                }
                betX = 0f;
            }
            if (dstRectF.height() <= heigth) {
                betY = 0f;
            }
            surfaceMatrix.postTranslate(betX, betY);
            betX = 0f;
            betY = 0f;
            // Applies the accumulated pinch factor about the finger midpoint saved by zoomEvent.
            surfaceMatrix.postScale(scale, scale, zoomX, zoomY);
            scale = 1.0f;

            transformCanvas(canvas);


            LogUtils.e("onDraw", "" + totalCanvas.getWidth() + "," + totalCanvas.getHeight() + "," + imgWidth + "," + imgHeight);
            canvas.drawBitmap(totalBitmap, surfaceMatrix, historyPaint);
        }


    }

    /**
     * 设置当前画笔的颜色
     *
     * @param color 傳入的是color而不是color.resource
     */
    public void setPaintColor(int color) {

        if (paintChannel != null) {
            paintChannel.setColor(convertRGBToARGB(color));
        }
    }

    public void setPlaybackColor(DoodleChannel channel, int color) {
        channel.setColor(convertRGBToARGB(color));
    }

    public void setPlaybackSize(DoodleChannel drawChannel, float c) {
        drawChannel.setSize(c * radio);
    }

    /**
     * Sizes of zero or less are ignored; others are stored multiplied by radio.
     */
    public void setPaintSize(float c) {

        if (c > 0) {
            if (paintChannel != null) {
                paintChannel.paintSize = c * radio;
            }
        }
    }

    /**
     * Type -1 selects the eraser cursor and any other value selects the pen cursor; the type is
     * also forwarded to the channel, whose comparison with the eraser type chooses the action
     * class.
     */
    public void setPaintType(int type) {
        if (type != -1) {
            isErase = false;
            cachePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hpa_bt_dash_10);
        } else {
            isErase = true;
            cachePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hpa_bt_erase_10);
        }

        if (paintChannel != null) {
            paintChannel.setType(type);
        }
    }

    /**
     * Switches to the eraser cursor and passes the background colour and the radio-scaled size to
     * the channel.
     */
    public void setEraseType(float c) {
        isErase = true;
        cachePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hpa_bt_erase_10);
        c = c * radio;
        if (paintChannel != null) {
            paintChannel.setEraseType(bgColor, c);
        }
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    /**
     * 清除所有的画布内容,包括历史涂鸦线和动态线
     */
    public void clear() {
        if (!haveDrawed) {
            haveDrawed = true;
            if (haveDrawCallBack != null) {
                haveDrawCallBack.haveDrawed(keyName, true);
            }
        }
        clearAll();
    }


    /**
     * 将手势进行分发与处理
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableView && !canMoveOut) {
            getParent().requestDisallowInterceptTouchEvent(false);
            LogUtils.e("onTouchEvent", "out");
            return false;
        }
        // After repeated edge hits outside paint mode, exactly one event is refused and the flag
        // is cleared.
        if (canMoveOut && mode != MODE_PAINT) {//反复移动画布,则将触碰事件交给父控件
            LogUtils.e("onTouchEvent", "out");
            getParent().requestDisallowInterceptTouchEvent(false);
            canMoveOut = false;
            return false;
        }
        // Only single-finger events are checked here; a two-finger event passes and is checked in
        // canControlCanvas.
        if (event.getPointerCount() == 1 && !isInCanvas(event.getX(), event.getY())) {
            LogUtils.e("onTouchEvent", "out");
            getParent().requestDisallowInterceptTouchEvent(false);
            return false;
        }

        LogUtils.e("onTouchEvent", "in");

        getParent().requestDisallowInterceptTouchEvent(true);
        //只有发生在画布内的触屏才可触发画布的操作
        if (canControlCanvas(event)) {
            controlCanvas(event);
        }
        // Lifting the finger ends any zoom style and asks the next pinch to take a new baseline
        // distance.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mode == MODE_PAINT) {
                styleMode = STYLE_PAINT;
            } else {
                styleMode = STYLE_MOVE;
            }
            zoomTouch = true;
        }

        invalidate();
        return true;
    }

    /**
     * 判断是否能操作画布,
     * ActionCancel和ActionUp时结束画笔显示并可操作画布
     * 手势1根手指时触碰点需在画布内
     * 手势2根手指时两个触碰点都需在画布内
     */
    private boolean canControlCanvas(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            drawPen = false;
            return true;
        }
        float[] dst ={0,0,imgWidth,imgHeight};
        if (surfaceMatrix != null) {
            surfaceMatrix.mapPoints(dst);
        }
        if (event.getPointerCount() == 2) {
            float x1 = event.getX(0);
            float y1 = event.getY(0);
            float x2 = event.getX(1);
            float y2 = event.getY(1);
            boolean pre_1 = isInCanvas(x1, y1);
            boolean pre_2 = isInCanvas(x2, y2);
            if (pre_1 && pre_2) {
                return true;
            }
        } else if (event.getPointerCount() == 1 && isInCanvas(event.getX(), event.getY())) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否在画布内
     */
    private boolean isInCanvas(float x, float y) {
        if (dstRectF != null && dstRectF.contains(x, y)) {
            return true;
        }
        return false;
    }


    /**
     * 主要的画布操作方法
     * 操作方式分为涂鸦模式和非涂鸦模式
     * 涂鸦模式:一根手指为画笔取点,两根手指是缩放,不处理滑动
     * 非涂鸦模式:一根手指为移动,两根手指为缩放
     */
    private void controlCanvas(MotionEvent event) {
        if (mode == MODE_PAINT) {
            if (event.getPointerCount() == 1 && styleMode == STYLE_PAINT) {
                // The first stroke notifies the callback; haveDrawed is never cleared in this
                // class, so this happens at most once per instance.
                if (!haveDrawed) {
                    haveDrawed = true;
                    if (haveDrawCallBack != null) {
                        haveDrawCallBack.haveDrawed(keyName, true);
                    }
                }
                paintEvent(event);
            } else if (event.getPointerCount() == 2) {
                styleMode = STYLE_ZOOM;
                zoomEvent(event);
            }
        } else if (mode == MODE_CHOOSE) {
            if (event.getPointerCount() == 2) {
                styleMode = STYLE_ZOOM;
                zoomEvent(event);
            } else {
                styleMode = STYLE_MOVE;
                moveEvent(event);
            }
        }
    }

    /**
     * 画布的移动
     */
    private void moveEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                moveXBegin = event.getX();
                moveYBegin = event.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                float x = event.getX();
                float y = event.getY();
                if (Math.abs(x - moveXBegin) > 5) {
                    betX = x - moveXBegin;
                    betY = y - moveYBegin;
                    moveXBegin = x;
                    moveYBegin = y;
                    moveX += betX;
                    moveY += betY;
                }
            }
            break;
        }
    }


    /**
     * 画布的缩放
     */
    private void zoomEvent(MotionEvent event) {
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        zoomX = (event.getX(1) + event.getX(0)) / 2;
        zoomY = (event.getY(1) + event.getY(0)) / 2;
        float s = 0;
        if (event.getAction() == MotionEvent.ACTION_MOVE ) {
            if (zoomTouch) {
                beforeLenght = (float) Math.sqrt(dx * dx + dy * dy);
                zoomTouch = false;
            }
            float afterLenght = (float) Math.sqrt((dx * dx + dy * dy));
            s = (afterLenght - beforeLenght) / 500;
            scale += s;
            beforeLenght = afterLenght;
        }
    }

    /**
     * 画笔类的事件
     */
    private void paintEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            return;
        }

        float[] dst = { event.getX(), event.getY() };
        if (surfaceMatrix != null) {
            Matrix matrix = new Matrix();
            if (surfaceMatrix.invert(matrix)) {
                matrix.mapPoints(dst);
            }
        }

        preX = dst[0];
        preY = dst[1];

        switch (event.getAction()) {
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
     * 画笔类的事件分发
     */
    private void onPaintActionStart(float x, float y) {
        onActionStart(x, y);
    }

    /**
     * 画笔类的事件分发
     */
    private void onPaintActionMove(float x, float y) {
        if (paintChannel == null) {
            return;
        }

        // Points within 0.1 px of the previous accepted point are dropped; see isNewPoint.
        if (!isNewPoint(x, y)) {
            return;
        }

        onActionMove(x, y);
    }

    /**
     * 画笔类的事件分发
     */
    private void onPaintActionEnd(float x, float y) {
        if (paintChannel == null) {
            return;
        }
        onActionEnd(x, y);
    }

    private void setPlaybackEraseType(DoodleChannel channel, int size) {
        channel.setEraseType(bgColor, size);
    }

    /**
     * Creates the sync channel on first use only; clearAll empties it like the other channels.
     */
    private void initPlaybackChannel() {
        if (syncPaintChannel == null) {
            syncPaintChannel = new DoodleChannel();
        }
    }


    /**
     * 在当前的Channel序列上添加笔画，该方法是在onTouch事件上触发的操作，适合于手绘事件
     */
    private void onActionStart(float x, float y) {
        if (paintChannel == null) {
            return;
        }
        lastX = x;
        lastY = y;
        if (paintChannel.type == SupportActionType.getInstance().getEraserType()) {
            paintChannel.action = new MyEraser(x, y, convertRGBToARGB(R.color.color_white_ffffff), 25f);
            paintChannel.action.onStart(lineCanvas);
            paintChannel.action.onDraw(lineCanvas);
        } else {
            paintChannel.action = new MyPath(x, y, paintChannel.paintColor,
                    paintChannel.paintSize);
            paintChannel.action.onStart(lineCanvas);
            paintChannel.action.onDraw(lineCanvas);
        }
    }

    /**
     * 在当前的Channel序列上添加笔画，该方法是在onTouch事件上触发的操作，适合于手绘事件
     */
    private void onActionMove(float x, float y) {
        if (paintChannel == null) {
            return;
        }
        // A move with no current action, for example after a missed ACTION_DOWN, starts a new
        // action at this point.
        if (paintChannel.action == null) {
            onPaintActionStart(x, y);
        }
        if (paintChannel.type == SupportActionType.getInstance().getEraserType()) {
            paintChannel.action.onMove(x, y);
            paintChannel.action.onDraw(lineCanvas);

        } else {
            paintChannel.action.onMove(x, y);
            paintChannel.action.onDraw(lineCanvas);
        }
    }

    /**
     * 在当前的Channel序列上添加笔画，该方法是在onTouch事件上触发的操作，适合于手绘事件
     */
    private void onActionEnd(float x, float y) {
        if (paintChannel == null) {
            return;
        }
        if (paintChannel != null && paintChannel.action != null) {
            if (paintChannel.type == SupportActionType.getInstance().getEraserType()) {
                paintChannel.action.onMove(x, y);
                paintChannel.action.onDraw(lineCanvas);
            } else {
                paintChannel.action.onMove(x, y);
                paintChannel.action.onDraw(lineCanvas);
            }
            paintChannel.actions.add(paintChannel.action);
            paintChannel.action = null;
        }
    }

    /**
     * 画出历史涂抹(线和图/全图)
     */
    private void drawHistoryActions(Canvas c) {
        if (c == null) {
            return;
        }
        c.drawColor(bgColor, PorterDuff.Mode.CLEAR);
        Matrix p = new Matrix();
        if (dstbmp != null && !dstbmp.isRecycled()) {
            c.drawBitmap(dstbmp, p, historyPaint);
        }
        if (linBitmap != null) {
            c.drawBitmap(linBitmap, p, historyPaint);
        }
    }

    /**
     * Counts consecutive frames in which the user drags an image that is narrower than the view:
     * key "0" for rightward drags over 1 px and key "1" for leftward ones. A drag in one direction
     * zeroes the other counters. Two rightward frames in a row move "0" from 0 to 1 to 2, which is
     * more than 1, so canMoveOut is set and the counters are reset.
     */
    private void elasticityCanMove(float betX) {
        if (betX > 1f) {
            canOutMap.put("1", 0);
            canOutMap.put("2", 0);
            canOutMap.put("3", 0);
            canOutMap.put("0", canOutMap.get("0") + 1);
            LogUtils.e("elasticityCanMove", "right" + String.valueOf(canOutMap.get("0")));
            if (canOutMap.get("0") > 1) {
                canMoveOut = true;
                initCanOutMap();
            }
        } else if (betX < -1f) {
            canOutMap.put("0", 0);
            canOutMap.put("2", 0);
            canOutMap.put("3", 0);
            canOutMap.put("1", canOutMap.get("1") + 1);
            LogUtils.e("elasticityCanMove", "right" + String.valueOf(canOutMap.get("1")));

            if (canOutMap.get("1") > 1) {
                canMoveOut = true;
                initCanOutMap();
            }
        }
    }

    /**
     * First clamps the displayed scale, measured as the width on screen divided by the image
     * width, or by the image height after a 90 or 270 degree turn because the axes swap. At 5 with
     * maxScale 4, it scales by 0.8 about the pinch point. The bounds are then remapped after each
     * correction, because later checks read dstRectF.
     */
    private void transformCanvas(Canvas canvas) {
        surfaceMatrix.mapRect(dstRectF, srcRectF);

        float viewWidth = width;
        float viewHeight = heigth;

        float scale = !isPerversion ? (dstRectF.width() / imgWidth) : (dstRectF.width() / imgHeight);
        if (scale > maxScale) {
            surfaceMatrix.postScale((float) (maxScale / scale), (float) (maxScale / scale), zoomX, zoomY);
        } else if (scale <= miniScale && scale > 0) {
            surfaceMatrix.postScale((float) (miniScale / scale), (float) (miniScale / scale), zoomX, zoomY);
        }

        surfaceMatrix.mapRect(dstRectF, srcRectF);

        // When the image is wider than the view, no gap may show at a side, so the left edge is
        // pulled to 0 or the right edge to the view width. When it is narrower, it is kept inside
        // the view. Each pull counts toward its direction, and more than canOutSize pulls in a row
        // set canMoveOut.
        if (dstRectF.width() > viewWidth) {
            if (dstRectF.left > 0) {
                surfaceMatrix.postTranslate(-dstRectF.left, 0);
                canOutMap.put("1", 0);
                canOutMap.put("2", 0);
                canOutMap.put("3", 0);
                canOutMap.put("0", canOutMap.get("0") + 1);
                if (canOutMap.get("0") > canOutSize) {
                    canMoveOut = true;
                    initCanOutMap();
                }
            }
            if (dstRectF.right < viewWidth) {
                surfaceMatrix.postTranslate(viewWidth - dstRectF.right, 0);
                canOutMap.put("0", 0);
                canOutMap.put("2", 0);
                canOutMap.put("3", 0);
                canOutMap.put("1", canOutMap.get("1") + 1);
                if (canOutMap.get("1") > canOutSize) {
                    canMoveOut = true;
                    initCanOutMap();
                }
            }

        } else {

            if (dstRectF.left < 0) {
                surfaceMatrix.postTranslate(-dstRectF.left, 0);
                canOutMap.put("0", 0);
                canOutMap.put("1", 0);
                canOutMap.put("3", 0);
                canOutMap.put("2", canOutMap.get("2") + 1);
                if (canOutMap.get("2") > canOutSize) {
                    canMoveOut = true;
                    initCanOutMap();
                }
            }
            if (dstRectF.right > viewWidth) {
                surfaceMatrix.postTranslate(viewWidth - dstRectF.right, 0);
                canOutMap.put("0", 0);
                canOutMap.put("1", 0);
                canOutMap.put("2", 0);
                canOutMap.put("3", canOutMap.get("3") + 1);
                if (canOutMap.get("3") > canOutSize) {
                    canMoveOut = true;
                    initCanOutMap();
                }
            }
        }

        surfaceMatrix.mapRect(dstRectF, srcRectF);

        // The vertical axis follows the same rules without counting.
        if (dstRectF.height() > viewHeight) {
            if (dstRectF.top > 0) {
                surfaceMatrix.postTranslate(0, -dstRectF.top);
            }
            if (dstRectF.bottom < viewHeight) {
                surfaceMatrix.postTranslate(0, viewHeight - dstRectF.bottom);
            }
        } else {
            if (dstRectF.top < 0) {
                surfaceMatrix.postTranslate(0, -dstRectF.top);
            }
            if (dstRectF.bottom > viewHeight) {
                surfaceMatrix.postTranslate(0, viewHeight - dstRectF.bottom);
            }
        }

        surfaceMatrix.mapRect(dstRectF, srcRectF);

        // 画布小于视图时水平、垂直居中
        if (dstRectF.width() < width) {
            float centerX = (width + dstRectF.width()) / 2;
            surfaceMatrix.postTranslate(centerX - (dstRectF.right + dstRectF.right) / 2, 0);
        }
        // Moves the vertical centre to heigth/2: with heigth 1920 and bounds 300 to 1740, the
        // centre is 1020, so the shift is −60.
        if (dstRectF.height() < heigth) {
            surfaceMatrix.postTranslate(0, heigth / 2 - (dstRectF.top + dstRectF.bottom) / 2);
        }
    }


    /**
     * 清空所有通道的笔画和线条图层,并刷新视图
     */
    public void clearAll() {
        //PlaybackChannel
        for (Map.Entry<String, DoodleChannel> entry : playbackChannelMap.entrySet()) {
            clear(entry.getValue(), false);
        }
        clear(paintChannel, true);
        clear(syncPaintChannel, false);
        if (lineCanvas != null) {
            lineCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        invalidate();
    }

    /**
     * When isPaint is true, the argument is replaced by paintChannel; a null channel is skipped.
     */
    private void clear(DoodleChannel channel, boolean isPaint) {
        if (isPaint) {
            channel = paintChannel;
        }
        if (channel == null) {
            return;
        }
        if (channel.actions != null) {
            channel.actions.clear();
        }
        channel.action = null;
    }

    /**
     * 判断是否是一个新的点
     */
    private boolean isNewPoint(float x, float y) {
        if (Math.abs(x - lastX) <= 0.1f && Math.abs(y - lastY) <= 0.1f) {
            return false;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    /**
     * Stores the caller's bitmap by reference; end() later recycles it.
     */
    public void setImageView(Bitmap bitmap) {
        if (bitmap != null) {
            this.dstbmp = bitmap;
        } else {
            this.dstbmp = null;
        }
        invalidate();
    }

    /**
     * Draws the given bitmap at the origin of the line layer, over any existing strokes, once the
     * layers exist. Passing null only clears the field and leaves the line layer as it is.
     */
    public void setErasaDstBmp(Bitmap erasaDstBmp) {
        if (erasaDstBmp != null) {
            this.erasaDstBmp = erasaDstBmp;
            if (linBitmap != null && !linBitmap.isRecycled() && this.erasaDstBmp != null && !this.erasaDstBmp.isRecycled()) {
                lineCanvas.drawBitmap(this.erasaDstBmp, 0, 0, null);
            }
        } else {
            this.erasaDstBmp = null;
        }
        invalidate();
    }

    /**
     * Resets to the fitted, centered view and adds 90 degrees, rotating about the image centre in
     * image space. From 0, the calls go 90, 180, 270, 360; the next call resets to 0 and returns
     * without invalidating. isPerversion is true at 90 and 270.
     */
    public void setRound() {
        surfaceMatrix.reset();
        surfaceMatrix.postScale(radio, radio);
        surfaceMatrix.postTranslate(width / 2 - radio * imgWidth / 2, heigth / 2 - radio * imgHeight / 2);
        if (degrees == 360) {
            degrees = 0;
            return;
        }
        degrees += 90;

        if (degrees / 90 % 2 == 0) {
            isPerversion = false;
        } else {
            isPerversion = true;
        }
        surfaceMatrix.preRotate(degrees, imgWidth / 2, imgHeight / 2);
        invalidate();
    }

    /**
     * Scales the cursor so its width grows by penSize, which is 1.5 times the channel size for the
     * pen and 1 times for the eraser. For a 40 px icon and size 8, penSize is 12 and the scale is
     * 52/40 = 1.3. The cursor is drawn with its bottom-left corner at the last point.
     */
    private void drawPen(Canvas canvas) {

        if (cachePenBitmap == null || cachePenBitmap.isRecycled() || !drawPen) {
            return;
        }


        canvas.save();
        int beforeW = cachePenBitmap.getWidth();
        int beforeH = cachePenBitmap.getHeight();
        Matrix matrix = new Matrix();
        float penSize;
        if (isErase) {
            penSize = paintChannel.paintSize * 1.0f;
        } else {
            penSize = paintChannel.paintSize * 1.5f;
        }
        float mScale = (penSize + beforeW * 1.0f) / beforeW * 1.0f;
        matrix.preScale(mScale, mScale);
        Bitmap bitmap = Bitmap.createBitmap(cachePenBitmap, 0, 0, beforeW - 1, beforeH - 1, matrix, true);
        canvas.drawBitmap(bitmap, preX, preY - bitmap.getHeight(), null);
        canvas.restore();

    }

    /**
     * Returns an empty list if nothing was drawn, and null if there is no background or saving
     * fails. Otherwise it writes a merged image (background in RGB_565 with the lines drawn over
     * it) and a line-only image. Both are rotated by degrees and scaled by 1/originalScale, and
     * their two paths are returned in that order.
     */
    public List<String> saveToPic(String keyName) {
        List<String> keyPath = new ArrayList<>();
        if (!haveDrawed) {
            return keyPath;
        }
        String mixImagPath = CorrectPaintActivity.mixParentPath + File.separator + keyName + ".png";
        String eraseImagPath = CorrectPaintActivity.eraserParentPath + File.separator + keyName + ".png";
        Bitmap dstbmp = null;
        Canvas dstCanvas = null;
        if (this.dstbmp != null && !this.dstbmp.isRecycled()) {
            dstbmp = Bitmap.createBitmap(this.dstbmp.getWidth(), this.dstbmp.getHeight(),
                    Bitmap.Config.RGB_565);
            dstCanvas = new Canvas(dstbmp);
            dstCanvas.drawBitmap(this.dstbmp, 0, 0, null);
        }

        if (this.linBitmap != null && dstCanvas != null) {
            dstCanvas.drawBitmap(this.linBitmap, 0, 0, null);
        }
        File mixfile = new File(CorrectPaintActivity.mixParentPath, keyName + ".png");
        File eraserFile = new File(CorrectPaintActivity.eraserParentPath, keyName + ".png");
        FileOutputStream out = null;
        FileOutputStream fileOutputStream = null;
        //没有底图时不保存
        if (dstbmp == null) {
            try {
                out.close();
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        try {
            if (this.linBitmap == null || this.dstbmp == null) {
                return null;
            }
            Matrix matrix = new Matrix();
            // createBitmap sizes its output to the transformed bounds, so a 90 degree turn swaps
            // width and height. With originalScale 0.5, the output is twice the layer size.
            matrix.preRotate(degrees, imgWidth / 2, imgHeight / 2);
            LogUtils.e("save degrees", "" + degrees);
            if (originalScale != 0) {
                matrix.postScale(1 / originalScale, 1 / originalScale);
            }

            Bitmap bitmap1 = Bitmap.createBitmap(dstbmp, 0, 0, dstbmp.getWidth(), dstbmp.getHeight(), matrix, false);
            Bitmap bitmap2 = Bitmap.createBitmap(this.linBitmap, 0, 0, this.linBitmap.getWidth(), this.linBitmap.getHeight(), matrix, false);
            out = new FileOutputStream(mixfile);
            bitmap1.compress(Bitmap.CompressFormat.PNG, 100, out);
            fileOutputStream = new FileOutputStream(eraserFile);
            bitmap2.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            bitmap2.recycle();
            bitmap1.recycle();
            out.flush();
            fileOutputStream.flush();
        } catch (final Exception e) {
            // The exception message is shown as a toast posted to the main looper, because saving
            // may run off the UI thread.
            new Handler(mContext.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            // 此处捕获异常，可以由主界面发出提示，
            e.printStackTrace();
            return null;
        } finally {
            try {
                out.close();
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        keyPath.add(mixImagPath);
        keyPath.add(eraseImagPath);
        return keyPath;
    }

    /**
     * Hashes a Base64 encoding of the line layer, so layers with the same pixels give the same
     * string; returns null before initMeasue.
     */
    public String getLineBitmapMd5() {
        if (linBitmap != null) {
            return MD5Util.getStringMD5(BitmapUtil.bitmapToBase64Two(linBitmap));
        }
        return null;
    }

    public interface HaveDrawCallBack {
        void haveDrawed(String keyName, boolean isHaveDrawed);
    }

    /**
     * All four keys must exist, because the counter updates unbox the result of get().
     */
    private void initCanOutMap() {
        canOutMap.clear();
        canOutMap.put("0", 0);
        canOutMap.put("1", 0);
        canOutMap.put("2", 0);
        canOutMap.put("3", 0);
    }

    public void onResume() {
    }

    public int getViewWidth() {
        return width;
    }

    public int getViewHeigth() {
        return heigth;
    }

    public boolean isErase() {
        return isErase;
    }

    public boolean isSyncEraser() {
        return syncEraser;
    }

    public void setSyncEraser(boolean syncEraser) {
        this.syncEraser = syncEraser;
    }

    public int getSyncColor() {
        return syncColor;
    }

    public void setSyncColor(int syncColor) {
        this.syncColor = syncColor;
    }

    public float getSyncStrokeWidth() {
        return syncStrokeWidth;
    }

    public void setSyncStrokeWidth(float syncStrokeWidth) {
        this.syncStrokeWidth = syncStrokeWidth;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPlaybackChannelMap(Map<String, DoodleChannel> playbackChannelMap) {
        this.playbackChannelMap = playbackChannelMap;
    }

    /**
     * setWidth and setHeigth must be called before initMeasue, which returns early while either
     * value is zero.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeigth(int heigth) {
        this.heigth = heigth;
    }

    public float getRadio() {
        return radio;
    }

    /**
     * Overrides the fit scale; the next successful initMeasue recomputes it.
     */
    public void setRadio(float radio) {
        this.radio = radio;
    }

    public boolean isHaveDrawed() {
        return haveDrawed;
    }

    /**
     * Keeps the low 24 RGB bits and forces the alpha to 0xFF, so 0x80FF0000 becomes 0xFFFF0000.
     */
    public int convertRGBToARGB(int color){
        int A = 0xFF000000;
        int R = (color >> 16 & 0xFF)<<16;
        int G = (color >> 8 & 0xFF)<<8;
        int B = (color >> 0 & 0xFF);
        return R | B | G | A;
    }
}
