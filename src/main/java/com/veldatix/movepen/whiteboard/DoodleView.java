/*
 * Implements a drawing surface that turns touch input into strokes on an offscreen ink bitmap,
 * records each local stroke as a list of Transaction points for TransactionManager to send, and
 * replays remote batches received through onTransaction into the same ink layer. Touches are
 * routed by an int mode into painting, pinch zoom or panning; pan and zoom deltas are left in
 * fields that a background draw thread reads and then resets. That thread starts 200 ms after the
 * surface is created and runs about every 50 ms. Each pass clamps the view transform, paints the
 * background image and the ink layer into totalBitmap, and posts it to the surface. The expected
 * order is setWidth/setHeigth, init(mode, ...), then initMeasue to allocate the bitmaps, and end
 * to release them. Most fields are read and written from the main thread, the draw thread and a
 * single-thread executor.
 */
package com.veldatix.movepen.whiteboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Toast;

import com.veldatix.ebagteacher.R;
import com.veldatix.movepen.constants.Constants;
import com.veldatix.movepen.utils.LogUtils;
import com.veldatix.movepen.whiteboard.action.MyEraser;
import com.veldatix.movepen.whiteboard.action.MyPath;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as a TransactionObserver only after init registers it, which happens in PLAYBACK or BOTH
 * mode.
 */
@SuppressLint("WrongCall")
public class DoodleView extends SurfaceView implements SurfaceHolder.Callback,
        TransactionObserver {
    // 默认开启多笔触批量记录并同步到服务器
    private boolean recordInfo = true;

    /**
     * Values of the int mode field. PAINT sends single-finger events to paintEvent. ZOOM and MOVE
     * switch between each other depending on how many fingers are down.
     */
    public static final int PAINT = 0x10;

    public static final int ZOOM = 0x11;

    public static final int MOVE = 0x12;

    // 设置每次同步的点的大小
    private int miniSendSize = 4;
    /**
     * pointSize threshold used during a stroke: when a stroke reaches 200 recorded points, the
     * cache is flushed before the finger is lifted.
     */
    private int maxiSendSize = 200;

    // 记录同步方法是否在执行
    private boolean prepareSend = true;

    /**
     * 视图模式
     */
    public static enum Mode {
        // 当前画板视图
        PAINT,

        // 回放的批量的点
        PLAYBACK,

        // 当前与回放同时画点
        BOTH;
    }

    private final String TAG = "DoodleView";
    private SurfaceHolder surfaceHolder;

    /**
     * Channel for the local pen. It is created only in PAINT or BOTH mode. setPaintColor,
     * setPaintSize, setPaintType and setEraseType dereference it, so they must be called after
     * such an init.
     */
    private DoodleChannel paintChannel;

    /**
     * Channel that replays remote strokes. It is created lazily on the executor thread when the
     * first batch arrives.
     */
    private DoodleChannel syncPaintChannel;

    /**
     * Only used by clearAll, which empties the history of each channel in this map.
     * setPlaybackChannelMap replaces the map.
     */
    private Map<String, DoodleChannel> playbackChannelMap = new HashMap<String, DoodleChannel>();

    /**
     * Both colours are opaque ARGB: white for the background and black for the pen.
     */
    private int bgColor = 0xFFFFFFFF;
    private int paintColor = 0xFF000000;

    /**
     * Set to Constants.RATIO by initMeasue. Local points are divided by it before sending and
     * remote points are multiplied by it, so transmitted coordinates are in image space. With
     * RATIO 0.5, a touch at x=300 is sent as 600, and a received 600 is drawn at 300.
     */
    private float xZoom = 1.0f;

    private float yZoom = 1.0f;

    /**
     * Copy of the bitmap passed to setErasaDstBmp, scaled by RATIO and painted once into the ink
     * layer.
     */
    private Bitmap erasaDstBmp;

    /**
     * Background image that drawHistoryActions paints under the ink on each frame, scaled by
     * RATIO.
     */
    private Bitmap dstbmp;

    private TransactionManager transactionManager;

    /**
     * Last local point accepted by isNewPoint, reset to the start point on each new stroke. The
     * end transaction sends this point, while the stored "up" record uses the coordinates of the
     * up event.
     */
    private float lastX = 0;
    private float lastY = 0;

    /**
     * When false, touches are still consumed but do nothing.
     */
    private boolean enableView = true;
    private boolean isSurfaceViewCreated = false;

    boolean isCreater = false;

    /**
     * View size given through setWidth/setHeigth. initMeasue then shrinks these to the image
     * aspect ratio. They bound hit-testing and the view clamping.
     */
    int width = 0;

    int heigth = 0;

    /**
     * Matrix last applied by drawHistoryActions. Touch hit-testing maps the canvas rectangle
     * through it, and paintEvent uses its inverse.
     */
    private Matrix surfaceMatrix;

    public void setCreater(boolean isCreater) {
        this.isCreater = isCreater;
    }

    /**
     * Cursor icon drawn by drawPen. setPaintType and setEraseType swap it between the pen icon and
     * the eraser icon.
     */
    private Bitmap cachePenBitmap;

    /**
     * Each constructor keeps the context for Handlers and Toasts, then registers for surface
     * callbacks.
     */
    public DoodleView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public DoodleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public DoodleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    private void init() {
        // Registering the callback is what lets surfaceCreated and surfaceDestroyed start and stop
        // the draw thread.
        surfaceHolder = getHolder(); // 获得surfaceHolder引用
        surfaceHolder.addCallback(this); // 为surfaceHolder添加callback来监听surface的变化
        setFocusable(true);
    }

    /**
     * Marks the view as initialised in TransactionCenter and creates a new TransactionManager on
     * every call. The pen channel must exist before its colour and size are set, which is why the
     * creation step comes first. The final clearAll drops stored transactions and wipes the ink
     * layer if it already exists.
     */
    public void init(Mode mode, int bgColor, int paintColor, float paintSize,
                     Context context) {
        TransactionCenter.getInstance().setDoodleViewInited(true);
        transactionManager = new TransactionManager(context);
        if (mode == Mode.PAINT || mode == Mode.BOTH) {
            paintChannel = new DoodleChannel();
        }
        if (mode == Mode.PLAYBACK || mode == Mode.BOTH) {
            transactionManager.registerTransactionObserver(this);
        }
        this.bgColor = bgColor;
        this.paintColor = paintColor;
        if (paintChannel != null) {
            paintChannel.setColor(paintColor);
            paintChannel.setSize(paintSize);
        }
        if (mode == Mode.PAINT || mode == Mode.BOTH) {
            cachePenBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.hpa_bt_dash_10);
        }
        clearAll();
    }

    public void init(Mode mode, int bgColor, int paintColor, float paintSize,
                     Context context, boolean recordInfo) {
        // Setting recordInfo before delegating means the chosen value already applies to the first
        // stroke.
        this.recordInfo = recordInfo;
        init(mode, bgColor, paintColor, paintSize, context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring is left to SurfaceView. The real size is imposed by initMeasue through the
        // layout params.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void initMeasue() {
        // If any size is zero, the method returns and the bitmaps stay null. In that case the draw
        // loop paints only the background colour.
        if (width == 0 || heigth == 0 || Constants.IMG_HEIGHT == 0
                || Constants.IMG_WIDTH == 0) {
            return;
        }
        // Fits the image inside the view while keeping its aspect ratio. For a view of 1080x1920
        // and an image of 1920x1080, the ratios are 0.5625 and 1.777. The smaller one, 0.5625, is
        // used, which gives 1080x607.
        float widthRatio = Float.valueOf(width) / Float.valueOf(Constants.IMG_WIDTH);
        float heightRatio = Float.valueOf(heigth) / Float.valueOf(Constants.IMG_HEIGHT);
        float ratio = Math.min(widthRatio, heightRatio);
        Constants.RATIO = ratio;

        width = (int) (Constants.IMG_WIDTH * ratio);
        heigth = (int) (Constants.IMG_HEIGHT * ratio);

        LogUtils.e("initMeasue", Constants.RATIO + "," + width + "," + heigth);
        // Each call allocates new bitmaps, so ink already in the old linBitmap is not carried
        // over.
        linBitmap = Bitmap.createBitmap(width, heigth,
                Bitmap.Config.ARGB_8888);
        lineCanvas = new Canvas(linBitmap);
        totalBitmap = Bitmap.createBitmap(width, heigth,
                Bitmap.Config.ARGB_8888);
        totalCanvas = new Canvas(totalBitmap);
        LogUtils.e("totalCanvas", totalCanvas.getWidth() + "" + totalCanvas.getHeight());
        // The view must already have layout params, because they are changed in place to the
        // fitted size.
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = heigth;
        this.setLayoutParams(layoutParams);
        xZoom = Constants.RATIO;
        yZoom = Constants.RATIO;
    }

    public void onResume() {
    }

    private void clearSyncData() {
        // Requires paintChannel, because it restores the pen colour after emptying the shared sync
        // map.
        TransactionCenter.getInstance().getSyncDataMap().clear();
        paintChannel.paintColor = paintColor;
    }

    public void end() {
        // After the recycles, drawHistoryActions still holds dstbmp but skips it because it checks
        // isRecycled.
        if (transactionManager != null) {
            transactionManager.end();
        }

        if (dstbmp != null) {
            dstbmp.recycle();
        }

        if (erasaDstBmp != null) {
            erasaDstBmp.recycle();
        }
        TransactionCenter.getInstance().getSyncDataMap().clear();
        TransactionCenter.getInstance().setDoodleViewInited(false);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // 延迟200ms后启动绘制线程
        new Handler(getContext().getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (!surfaceHolder.getSurface().isValid()) {
                    return;
                }
                isSurfaceViewCreated = true;
                // Each valid surfaceCreated starts a new loop thread. surfaceDestroyed clears
                // canDraw, and the loop ends after its current pass.
                canDraw = true;
                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (canDraw) {
                            LogUtils.e("current", System.currentTimeMillis() + "");
                            Canvas canvas = surfaceHolder.lockCanvas();
                            if (canvas != null) {
                                canvas.drawColor(bgColor);
                                if (totalCanvas != null) {
                                    // Pan, zoom and the composition are applied to totalCanvas.
                                    // totalBitmap is then drawn unscaled at the origin of the
                                    // surface canvas.
                                    drawHistoryActions(totalCanvas);
                                    canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                                    canvas.drawBitmap(totalBitmap, 0f, 0f, null);
                                }
                                surfaceHolder.unlockCanvasAndPost(canvas);
                                LogUtils.e("current", System.currentTimeMillis() + "");
                                try {
                                    // The pause only happens after a frame is posted, which gives
                                    // at most about 20 frames per second.
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
                thread.start();
            }
        }, 200);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Only logs. A size change does not resize the bitmaps.
        LogUtils.i("DoodleView", "surfaceView created, width = " + width
                + ", height = " + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isSurfaceViewCreated = false;
        canDraw = false;
    }

    public void setPaintColor(int color) {
        // The alpha of the argument is dropped, so the pen is always opaque.
        paintChannel.setColor(convertRGBToARGB(color));
    }

    public void setPlaybackColor(DoodleChannel playbackChannel, int color) {
        playbackChannel.setColor(convertRGBToARGB(color));
    }

    public void setPlaybackSize(DoodleChannel playbackChannel, float size) {
        playbackChannel.setSize(size);
    }

    /**
     * Keeps the RGB bytes and forces alpha to 0xFF. For example, 0x80336699 gives red 0x33, green
     * 0x66 and blue 0x99, which results in 0xFF336699.
     */
    public int convertRGBToARGB(int color) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = (color >> 0) & 0xFF;
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    public void setPaintSize(float size) {
        // Zero or negative sizes are ignored and the previous size is kept.
        if (size > 0) {
            paintChannel.paintSize = size;
        }
    }

    /**
     * Only affects the cursor icon and how drawPen scales it. Which stroke object is created
     * depends on paintChannel.type.
     */
    boolean isErase = false;

    public void setPaintType(int type) {
        // -1 selects the eraser icon. The type itself is forwarded to the channel.
        if (type == -1) {
            isErase = true;
            cachePenBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.hpa_bt_erase_10);
        } else {
            isErase = false;
            cachePenBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.hpa_bt_dash_10);
        }
        paintChannel.setType(type);
    }

    public void setEraseType(float size) {
        isErase = true;
        cachePenBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.hpa_bt_erase_10);
        // The eraser is configured with the background colour and the given size.
        paintChannel.setEraseType(bgColor, size);
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    public void clear() {
        // Wipes the local view first and then broadcasts a clear. Requires init to have created
        // transactionManager.
        clearAll();
        transactionManager.sendClearTransaction();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Always returns true so the view keeps receiving the rest of the gesture. getAction is
        // compared unmasked, so pointer-down and pointer-up events of a second finger match none
        // of the DOWN, UP or MOVE checks.
        if (enableView) {
            if (canControlCanvas(event)) {
                controlCanvas(event);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Lifting the finger re-arms zoomTouch, so the next pinch takes a new baseline
                // distance.
                zoomTouch = true;
            }
        }

        return true;
    }

    private boolean canControlCanvas(MotionEvent event) {
        int action = event.getAction();
        // UP and CANCEL always pass, even outside the canvas, so a stroke can end and the cursor
        // is hidden.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            drawPen = false;
            return true;
        }
        int w = width;
        int h = heigth;
        // The canvas rectangle is mapped into screen coordinates by the current view matrix. With
        // a scale of 2 about the origin and a width of 500, the right edge becomes 1000, so a
        // touch at x=800 is accepted.
        float[] point = new float[]{
                0, 0, w, h};

        if (surfaceMatrix != null) {
            surfaceMatrix.mapPoints(point);
        }
        // Every pointer has to be inside the canvas. With three or more pointers the method
        // returns false.
        if (event.getPointerCount() == 2) {
            float x = event.getX(0);
            float y = event.getY(0);
            float x1 = event.getX(1);
            float y1 = event.getY(1);
            if (isInCanvas(x, y, point[0], point[1], point[2], point[3])) {
                if (isInCanvas(x1, y1, point[0], point[1], point[2], point[3])) {
                    return true;
                }
            }
        } else if (event.getPointerCount() == 1) {
            float x = event.getX();
            float y = event.getY();
            if (isInCanvas(x, y, point[0], point[1], point[2], point[3])) {
                return true;
            }
        }
        return false;
    }

    private boolean isInCanvas(float x, float y, float endX1, float endY1,
                               float endX2, float endY2) {
        // The bounds are strict, so a point exactly on an edge is rejected.
        return x > endX1 && x < endX2 && y > endY1 && y < endY2;
    }

    private void controlCanvas(MotionEvent event) {

        // In PAINT mode only single-finger events draw, and two-finger events are ignored.
        if (mode == PAINT) {
            if (event.getPointerCount() == 1) {
                paintEvent(event);
            }
        } else if (mode == ZOOM || mode == MOVE) {
            // A pinch switches to ZOOM and blocks panning. canMove becomes true only when an UP
            // arrives while in ZOOM mode, and it starts false. So one-finger panning works only
            // after a first pinch has ended.
            if (event.getPointerCount() == 2) {
                mode = ZOOM;
                canMove = false;
                zoomEvent(event);
            } else if (canMove) {
                mode = MOVE;
                moveEvent(event);
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (mode == ZOOM) {
                        canMove = true;
                    }
                    break;
            }
        }
    }

    private float moveXBegin;
    private float moveYBegin;

    private void moveEvent(MotionEvent event) {
        // A drag step is applied only when the horizontal distance since the last anchor exceeds 5
        // px, and only then is the anchor moved. From (100,100) to (103,160) nothing happens. A
        // later move to (110,170) sets betX to 10 and betY to 70.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                moveXBegin = event.getX();
                moveYBegin = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float lastX = event.getX();
                float lastY = event.getY();
                if (Math.abs(lastX - moveXBegin) > 5) {
                    // betX and betY are the pending delta that the draw thread applies and then
                    // zeroes. moveX and moveY keep running totals.
                    betX = lastX - moveXBegin;
                    betY = lastY - moveYBegin;
                    moveXBegin = lastX;
                    moveYBegin = lastY;
                    LogUtils.e("moveEvent", betX + "  ,  " + betY);
                    moveX += betX;
                    moveY += betY;
                }

                break;
        }
    }

    private void zoomEvent(MotionEvent event) {
        float X = event.getX(1) - event.getX(0);
        float Y = event.getY(1) - event.getY(0);
        // The midpoint of the two fingers becomes the zoom pivot used by drawHistoryActions and
        // transformCanvas.
        zoomX = (event.getX(1) + event.getX(0)) / 2;
        zoomY = (event.getY(1) + event.getY(0)) / 2;
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // The first MOVE after zoomTouch is set only takes a baseline, so the initial
                // finger spread does not count as zoom.
                if (zoomTouch) {
                    beforeLenght = (float) Math.sqrt(X * X + Y * Y); // 欧几里德距离
                    zoomTouch = false;
                }
                float lastLenght = (float) Math.sqrt(X * X + Y * Y); // 欧几里德距离
                // The change in finger distance becomes a pending scale. From 300 to 350 px, scale
                // goes from 1 to 1.1, which the next frame applies and then resets.
                scale += (lastLenght - beforeLenght) / 500;
                beforeLenght = lastLenght;
                break;
        }
    }

    private void paintEvent(MotionEvent event) {

        int action = event.getAction();

        if (action == MotionEvent.ACTION_CANCEL) {
            return;
        }
        float touchX = event.getX();
        float touchY = event.getY();
        // Screen touches are mapped back through the inverse view matrix so strokes land in bitmap
        // coordinates under pan and zoom. If the matrix cannot be inverted, the raw point is used.
        float[] point = new float[]{touchX, touchY};
        if (surfaceMatrix != null) {
            Matrix newMatrix = new Matrix();
            if (surfaceMatrix.invert(newMatrix)) {
                newMatrix.mapPoints(point);
            }
        }
        preX = point[0];
        preY = point[1];
        LogUtils.i("DoodleView", "x=" + touchX + ", y=" + touchY);
        // Actions other than DOWN, UP and MOVE are ignored. preX and preY are still updated for
        // the cursor.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                drawPen = true;
                onPaintActionStart(preX, preY);
                break;
            case MotionEvent.ACTION_UP:
                drawPen = false;
                onPaintActionEnd(preX, preY);
                break;

            case MotionEvent.ACTION_MOVE:
                onPaintActionMove(preX, preY);
                break;
        }
    }

    /**
     * currentTransactions holds the points of the local stroke in progress. It is set to null when
     * the stroke ends. syncTransactions does the same for the remote stroke being replayed.
     */
    List<Transaction> currentTransactions = new ArrayList<>();
    List<Transaction> syncTransactions = new ArrayList<>();

    /**
     * Millisecond timestamps used as stroke ids and as keys in totalTransations. Two strokes
     * started in the same millisecond share a key, and the later list replaces the earlier one.
     */
    long currentId = 0;
    long syncId = 0;

    /**
     * Runs remote batches one at a time in arrival order, away from the main thread.
     */
    private ExecutorService singleThreadPool = Executors.newSingleThreadExecutor();

    /**
     * Number of points recorded in the current stroke since the last flush. It is reset at each
     * stroke start.
     */
    private int pointSize = 0;
    private Context mContext;

    private float moveX = 0;

    private float moveY = 0;

    /**
     * Pivot of the last pinch, in screen coordinates.
     */
    private float zoomX = 0;

    private float zoomY = 0;

    private int mode = PAINT;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    boolean canMove = false;

    /**
     * Starts a new stroke id and draws the first point. Coordinates are converted to image space
     * and the size is divided by RATIO: with RATIO 0.5, a pen size of 4 is sent as 8.
     */
    private void onPaintActionStart(float x, float y) {
        pointSize = 0;
        currentTransactions = new ArrayList<Transaction>();
        currentId = System.currentTimeMillis();
        onActionStart(x, y);
        if (recordInfo) {
            transactionManager.sendStartTransaction(currentId, x / xZoom, y / yZoom,
                    Constants.TYPE, Constants.STYLE, paintChannel.paintSize / Constants.RATIO, paintChannel.paintColor);
            pointSize++;
            currentTransactions.add(new Transaction("down", x / xZoom, y / yZoom,
                    Constants.TYPE, Constants.STYLE, paintChannel.paintSize / Constants.RATIO, paintChannel.paintColor));
        }
    }

    private void onPaintActionMove(float x, float y) {
        // The null check comes first, so isNewPoint, which updates lastX and lastY, runs only when
        // a pen channel exists.
        if (paintChannel != null && isNewPoint(x, y)) {
            onActionMove(x, y);
            if (recordInfo) {
                transactionManager.sendMoveTransaction(currentId, x / xZoom, y / yZoom,
                        Constants.TYPE, Constants.STYLE, paintChannel.paintSize / Constants.RATIO, paintChannel.paintColor);
                pointSize++;
                currentTransactions.add(new Transaction("move", x / xZoom, y / yZoom,
                        Constants.TYPE, Constants.STYLE, paintChannel.paintSize / Constants.RATIO, paintChannel.paintColor));
                // A long stroke is flushed every 200 points instead of waiting for the finger to
                // lift.
                if (pointSize >= maxiSendSize) {
                    transactionManager.sendCacheTransaction();
                    LogUtils.i("transactionManagerMove", prepareSend + "");
                    prepareSend = true;
                    pointSize = 0;
                }
            }

        }
    }

    private void onPaintActionEnd(float x, float y) {
        if (paintChannel != null) {
            onActionEnd(x, y);
            // The null check skips an UP that has no recorded DOWN. Setting the list to null
            // afterwards makes sure a second UP cannot add to the stroke again.
            if (recordInfo && currentTransactions != null) {
                transactionManager.sendEndTransaction(currentId, lastX / xZoom, lastY / yZoom,
                        Constants.TYPE, Constants.STYLE, paintChannel.paintSize / Constants.RATIO, paintChannel.paintColor);
                pointSize++;
                currentTransactions.add(new Transaction("up", x / xZoom, y / yZoom,
                        Constants.TYPE, Constants.STYLE, paintChannel.paintSize / Constants.RATIO, paintChannel.paintColor));
                saveUserData(currentId, currentTransactions, false);
                currentTransactions = null;
                // A stroke of 4 or more points is flushed at once. For example, a down, two moves
                // and an up give 4 points and are flushed immediately. A down, one move and an up
                // give 3 points and are flushed only by the deferred runnable.
                if (pointSize >= miniSendSize) {
                    transactionManager.sendCacheTransaction();
                    prepareSend = true;
                    pointSize = 0;
                    LogUtils.i("transactionManager", prepareSend + "");
                } else {
                    // Only one deferred flush is posted at a time. Short strokes that end within
                    // the 2 s window are sent by the flush that is already pending.
                    if (prepareSend) {
                        new Handler(mContext.getMainLooper()).postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!prepareSend) {
                                            LogUtils.i("transactionManagerprepareSend", prepareSend + "");
                                            transactionManager.sendCacheTransaction();
                                            prepareSend = true;
                                            pointSize = 0;
                                        }
                                    }
                                }, 2000);
                    }
                    prepareSend = false;
                }
            }
        }
    }

    @Override
    public void onTransaction(final List<Transaction> transactions) {

        singleThreadPool.execute(new Runnable() {
            public void run() {
                initPlaybackChannel();
                // Null entries are dropped before replay. The batch is always drawn through
                // syncPaintChannel.
                List<Transaction> cache = new ArrayList<Transaction>(
                        transactions.size());
                for (Transaction t : transactions) {
                    if (t != null) {
                        cache.add(t);
                    }
                }
                if (cache.size() > 0) {
                    onMultiTransactionsDraw(syncPaintChannel, cache);
                    cache.clear();
                }
            }
        });
    }

    private void setPlaybackEraseType(DoodleChannel playbackChannel,
                                      int size) {
        // The eraser is configured with the background colour and the given size.
        playbackChannel.setEraseType(bgColor, size);
    }

    private void initPlaybackChannel() {
        if (syncPaintChannel == null) {
            syncPaintChannel = new DoodleChannel();
        }
    }

    /**
     * Draws into linBitmap, the ink layer that local and remote strokes share.
     */
    Canvas lineCanvas;

    private void onActionStart(float x, float y) {
        DoodleChannel channel = paintChannel;
        if (channel != null) {
            Log.e("playbackChannel", "onActionStart  " + channel.paintColor);
            // lastxy 用于保存点击时的位置
            lastX = x;
            lastY = y;
            // The stroke object is an eraser or a path depending on the channel type. onStart
            // followed by onDraw puts the first point on the ink layer immediately.
            if (paintChannel.type == SupportActionType.getInstance().getEraserType()) {
                channel.action = new MyEraser(x, y, convertRGBToARGB(R.color.color_white_ffffff), channel.paintSize);
                channel.action.onStart(lineCanvas);
                channel.action.onDraw(lineCanvas);
            } else {
                channel.action = new MyPath(x, y, channel.paintColor, channel.paintSize);
                channel.action.onStart(lineCanvas);
                channel.action.onDraw(lineCanvas);
            }
        }
    }

    @SuppressLint("WrongCall")
    private void onActionMove(final float x, final float y) {
        DoodleChannel channel = paintChannel;
        if (channel != null) {
            if (channel.action == null) {
                // A move with no active stroke, for example one that arrives after an end, starts
                // a new stroke. That also sends a start transaction when recording is on.
                onPaintActionStart(x, y);
            }
            if (paintChannel.type == SupportActionType.getInstance().getEraserType()) {
                channel.action.onMove(x, y);
                channel.action.onDraw(lineCanvas);
            } else {
                channel.action.onMove(x, y);
                channel.action.onDraw(lineCanvas);
            }
        }
    }

    /**
     * Adds the final point, moves the finished stroke into the channel history and clears the
     * current action. Does nothing when no stroke is active.
     */
    private void onActionEnd(final float x, final float y) {
        DoodleChannel channel = paintChannel;
        if (channel != null && channel.action != null) {
            if (paintChannel.type == SupportActionType.getInstance().getEraserType()) {
                channel.action.onMove(x, y);
                channel.action.onDraw(lineCanvas);
            } else {
                channel.action.onMove(x, y);
                channel.action.onDraw(lineCanvas);
            }
            channel.actions.add(channel.action);
            channel.action = null;
        }
    }

    /**
     * True while a finger is down on the canvas. drawPen checks it before drawing the cursor.
     */
    boolean drawPen = false;

    /**
     * Latest touch in canvas coordinates, where drawPen anchors the cursor.
     */
    float preX = 0;

    float preY = 0;

    /**
     * Replays "down", "move" and "up" steps, skipping any other step string. Coordinates are
     * scaled back by the zoom, so with RATIO 0.5 an incoming x of 600 is drawn at 300. Colour and
     * width come from syncColor and syncStrokeWidth as they are at replay time. Each step is also
     * appended to syncTransactions and stored under syncId.
     */
    private void onMultiTransactionsDraw(DoodleChannel playbackChannel,
                                         List<Transaction> transactions) {
        LogUtils.e("size transactions", transactions.size() + "");
        if (transactions != null && transactions.size() != 0 && playbackChannel != null) {
            int i = 0;
            for (Transaction t : transactions) {
                if (t.getStep().equals("down")) {
                    // A new "down" while a stroke is still open adds the unfinished stroke to the
                    // history instead of losing it.
                    if (playbackChannel.action != null) {
                        playbackChannel.actions.add(playbackChannel.action);
                    }
                    if (syncEraser) {
                        playbackChannel
                                .setType(SupportActionType.getInstance().getEraserType());
                        // Remote erasers always use a fixed width of 25 scaled by RATIO.
                        playbackChannel.action = new MyEraser(t.getX() * xZoom, t.getY()
                                * yZoom, convertRGBToARGB(R.color.color_white_ffffff),
                                25 * Constants.RATIO);
                        playbackChannel.action.onStart(lineCanvas);
                        playbackChannel.action.onDraw(lineCanvas);
                        LogUtils.i("XXX", "START" + playbackChannel.action);
                    } else {
                        playbackChannel.action = new MyPath(t.getX() * xZoom, t.getY()
                                * yZoom, convertRGBToARGB(syncColor), syncStrokeWidth);
                        setPlaybackColor(playbackChannel, syncColor);
                        setPlaybackSize(playbackChannel, syncStrokeWidth);
                        playbackChannel.action.onStart(lineCanvas);
                        playbackChannel.action.onDraw(lineCanvas);
                        LogUtils.e("playbackChannel", syncColor + "     " + playbackChannel.paintColor);
                    }
                    syncTransactions = new ArrayList<>();
                    syncId = System.currentTimeMillis();
                    syncTransactions.add(t);
                    saveUserData(syncId, syncTransactions, false);
                    i++;
                } else if (t.getStep().equals("move")) {
                    LogUtils.e("onMultiTransactionsDraw", playbackChannel.paintColor + "");
                    if (playbackChannel.action != null) {
                        if (syncEraser) {
                            playbackChannel.action.onMove(t.getX() * xZoom, t.getY()
                                    * yZoom);
                            playbackChannel.action.onDraw(lineCanvas);
                        } else {
                            playbackChannel.action.onMove(t.getX() * xZoom, t.getY()
                                    * yZoom);
                            playbackChannel.action.onDraw(lineCanvas);
                        }
                    }
                    // A "move" with no preceding "down" in this view still gets a new list and id,
                    // so its points are kept.
                    if (syncTransactions == null) {
                        syncTransactions = new ArrayList<>();
                        syncId = System.currentTimeMillis();
                    }
                    syncTransactions.add(t);
                    saveUserData(syncId, syncTransactions, false);
                    i++;
                } else if (t.getStep().equals("up")) {
                    if (playbackChannel.action != null) {
                        if (syncEraser) {
                            playbackChannel.action.onMove(t.getX() * xZoom, t.getY()
                                    * yZoom);
                            playbackChannel.action.onDraw(lineCanvas);
                        } else {
                            playbackChannel.action.onMove(t.getX() * xZoom, t.getY()
                                    * yZoom);
                            playbackChannel.action.onDraw(lineCanvas);
                        }
                        playbackChannel.actions.add(playbackChannel.action);
                        playbackChannel.action = null;
                    }
                    // After an "up", the stored list is final and the next stroke needs a new
                    // "down" or "move" to start a list.
                    if (syncTransactions != null) {
                        syncTransactions.add(t);
                        saveUserData(syncId, syncTransactions, false);
                        syncTransactions = null;
                    }
                    i++;
                }
                LogUtils.e("size", i + "");
            }
        }
    }

    /**
     * A clear request empties every stored stroke. Otherwise the list for that id is stored by
     * reference and replaces any earlier entry, so re-putting the same growing list is harmless.
     */
    private void saveUserData(long userId, List<Transaction> list, boolean isClear) {
        if (isClear) {
            totalTransations.clear();
        } else {
            totalTransations.put(userId, list);
        }
    }

    private Map<String, LinkedList<Transaction>> userDataMap = new HashMap<>();
    /**
     * Stroke id mapped to the point list, for both local and remote strokes. clearAll empties it.
     */
    private Map<Long, List<Transaction>> totalTransations = new HashMap<>();

    /***
     * 将背景图与笔迹绘制到画布上
     * @param canvas 输出的画布
     */
    private void drawHistoryActions(Canvas canvas) {
        if (canvas != null) {
            // getMatrix returns the matrix the canvas already holds. On totalCanvas that is the
            // matrix set on the previous frame, so pan and zoom build up from frame to frame.
            // Pending deltas are applied once and then zeroed.
            surfaceMatrix = canvas.getMatrix();
            surfaceMatrix.preTranslate(betX, betY);
            betX = 0;
            betY = 0;
            surfaceMatrix.preScale(scale, scale, zoomX, zoomY);
            scale = 1;
            // saveToPic also calls this method with a fresh identity canvas. That call consumes
            // any pending deltas and overwrites surfaceMatrix until the next frame.
            transformCanvas(canvas, surfaceMatrix);

            canvas.drawColor(bgColor);
            if (dstbmp != null && !dstbmp.isRecycled()) {
                Matrix m = new Matrix();
                // Scaling by RATIO matches the background image to the fitted bitmap size computed
                // in initMeasue.
                m.setScale(Constants.RATIO, Constants.RATIO);
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setAntiAlias(true);
                paint.setDither(true);
                paint.setSubpixelText(true);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                canvas.drawBitmap(dstbmp, m, paint);

            }
            if (linBitmap != null) {
                canvas.drawBitmap(linBitmap, 0, 0, null);
            }
        }
    }

    /**
     * Clamps zoom to between 1 and 3 and keeps the visible area inside the bitmap. The clip bounds
     * are re-read after each change. scalex is the zoom level: with a width of 1000 and a clip
     * width of 250, scalex is 4, and postScale by 0.75 brings it back to 3. Below 1 the matrix is
     * reset to identity.
     */
    private Canvas transformCanvas(Canvas canvas, Matrix matrix) {
        canvas.setMatrix(matrix);
        Rect e = new Rect();
        e = canvas.getClipBounds();
        float scalex = Float.valueOf(width)
                / Float.valueOf(e.width());
        if (scalex > 3) {
            matrix.postScale(3 / scalex, 3 / scalex, zoomX, zoomY);
            canvas.setMatrix(matrix);
            e = canvas.getClipBounds();
        }
        if (scalex < 1 && scalex > 0) {
            matrix.reset();
            canvas.setMatrix(matrix);
            e = canvas.getClipBounds();
        }

        // A negative left edge is shifted by its own amount. For example, a clip left of -20 moves
        // 20 units, so it becomes 0. The top, right and bottom checks do the same.
        if (e.left < 0) {
            int between = e.left;//e.left - 0
            matrix.preTranslate(between, 0);
            canvas.setMatrix(matrix);
            e = canvas.getClipBounds();
        }
        if (e.top < 0) {
            int between = e.top;//e.top - 0
            matrix.preTranslate(0, between);
            canvas.setMatrix(matrix);
            e = canvas.getClipBounds();
        }
        if (e.right > width) {
            int between = e.right - width;
            matrix.preTranslate(between, 0);
            canvas.setMatrix(matrix);
            e = canvas.getClipBounds();
        }
        if (e.bottom > heigth) {
            int between = e.bottom - heigth;
            matrix.preTranslate(0, between);
            canvas.setMatrix(matrix);
            e = canvas.getClipBounds();
        }
        canvas.setMatrix(matrix);
        return canvas;
    }

    /**
     * Wipes stored strokes, the history of every channel and the ink layer, which is cleared to
     * transparent. The background bitmap is not touched.
     */
    public void clearAll() {
        saveUserData(0, null, true);
        for (Map.Entry<String, DoodleChannel> item : playbackChannelMap
                .entrySet()) {
            clear(item.getValue(), false);
        }
        clear(paintChannel, true);
        clear(syncPaintChannel, false);
        if (lineCanvas != null) {
            lineCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
    }

    private void clear(DoodleChannel playbackChannel, boolean isPaintView) {
        // When isPaintView is true, the argument is ignored and the local pen channel is cleared.
        // A null channel does nothing.
        DoodleChannel channel = isPaintView ? paintChannel : playbackChannel;
        if (channel != null) {
            if (channel.actions != null) {
                channel.actions.clear();
            }
            channel.action = null;
        }
    }

    private boolean isNewPoint(float x, float y) {
        // A point counts as new when it moves more than 0.1 on either axis. From (10,10), a point
        // at (10.05,10.05) is rejected and (10.2,10) is accepted and becomes the new last point.
        if (Math.abs(x - lastX) > 0.1f || Math.abs(y - lastY) > 0.1f) {
            lastX = x;
            lastY = y;
            return true;
        }
        return false;
    }

    /**
     * Keeps the given bitmap itself. end() recycles it, so the caller should not reuse it after
     * that.
     */
    public void setImageView(Bitmap bitmap) {
        if (bitmap != null) {
            dstbmp = bitmap;
        } else {
            dstbmp = null;
        }
    }

    /**
     * Draws a copy scaled by RATIO once into the ink layer at the origin. It then becomes part of
     * that layer, so clearAll erases it. Drawing needs the bitmaps from initMeasue.
     */
    public void setErasaDstBmp(Bitmap erasaDstBmp) {
        if (erasaDstBmp != null) {
            Matrix m = new Matrix();
            m.postScale(Constants.RATIO, Constants.RATIO);
            Bitmap b = Bitmap.createBitmap(erasaDstBmp, 0, 0, erasaDstBmp.getWidth(), erasaDstBmp.getHeight(), m, true);
            this.erasaDstBmp = b;
        } else {
            this.erasaDstBmp = null;
        }
        if (this.erasaDstBmp != null && linBitmap != null && !linBitmap.isRecycled()) {
            lineCanvas.drawBitmap(this.erasaDstBmp, 0, 0, null);
        }
    }

    /**
     * linBitmap holds all ink. totalCanvas carries the pan and zoom matrix and composes the
     * background and the ink into totalBitmap.
     */
    Bitmap linBitmap;
    Canvas totalCanvas;
    Bitmap totalBitmap;

    private void drawPen(Canvas c) {
        if (cachePenBitmap != null && !cachePenBitmap.isRecycled() && drawPen) {
            c.save();
            int width = cachePenBitmap.getWidth();
            int heigth = cachePenBitmap.getHeight();
            Matrix m = new Matrix();
            float radio = 0f;
            if (isErase) {
                // The icon grows with the pen size. For a 20 px icon and a size of 10, a pen gives
                // (15+20)/20 = 1.75 and an eraser gives (10+20)/20 = 1.5.
                radio = (paintChannel.paintSize * 1.0f + width * 1.0f) / width * 1.0f;
            } else {
                radio = (paintChannel.paintSize * 1.5f + width * 1.0f) / width * 1.0f;
            }
            m.preScale(radio, radio);
            Bitmap dstbmp = Bitmap.createBitmap(cachePenBitmap, 0, 0, width - 1, heigth - 1, m, true);
            // The scaled icon's bottom-left corner sits at the touch point. A new bitmap is made
            // on each call.
            c.drawBitmap(dstbmp, preX, preY - dstbmp.getHeight(), null);
            c.restore();
        }
    }

    /**
     * Read at each remote "down", so it affects remote strokes that start after it changes.
     */
    boolean syncEraser = false;

    /**
     * 保存图片
     */
    public void saveToPic() {
        // Renders the background and ink at the fitted view size. The JPEG is written at quality
        // 100 to the same path each time, replacing the previous file. Writing to external storage
        // needs the matching platform permission.
        Bitmap bitmap = Bitmap.createBitmap(width, heigth, Bitmap.Config.ARGB_8888);
        Canvas canvasTemp = new Canvas(bitmap);
        drawHistoryActions(canvasTemp);
        File file = new File(Environment.getExternalStorageDirectory() + java.io.File.separator + mContext.getPackageName() + java.io.File.separator + "cache" + File.separator + "cache.jpg");
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try {
            file = new File(Environment.getExternalStorageDirectory() + java.io.File.separator + mContext.getPackageName() + java.io.File.separator + "cache" + File.separator + "cache.jpg");
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.close();
            Toast.makeText(mContext, "保存图片成功:" + file.getPath(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(mContext, "保存图片失败", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } finally {
            // Recycled in finally, so the bitmap is released whether the write succeeds or fails.
            bitmap.recycle();
        }
    }

    public boolean isSyncEraser() {
        return syncEraser;
    }

    public void setSyncEraser(boolean isEraser) {
        this.syncEraser = isEraser;
    }

    // 绘制线程是否继续运行
    private boolean canDraw = true;

    public int getViewWidth() {
        return width;
    }

    public int getViewHeigth() {
        return heigth;
    }

    /**
     * Re-read on the first MOVE of each pinch, while zoomTouch is true.
     */
    private float beforeLenght = 0.0f;//两触点距离

    private final int miniScale = 1;
    private final int maxScale = 3;
    /**
     * Pan offset that is waiting for the draw thread.
     */
    private float betX = 0;

    private float betY = 0;

    /**
     * Pending zoom factor, where 1 means no change. It is reset after each frame.
     */
    private float scale = 1;

    /**
     * Set to true on each UP and cleared when a pinch takes its baseline.
     */
    private boolean zoomTouch = true;

    public boolean isErase() {
        return isErase;
    }

    /**
     * Remote strokes replayed before setSyncColor is called are drawn in opaque white. The alpha
     * of any colour set here is dropped during replay.
     */
    int syncColor = 0xFFFFFFFF;

    /**
     * Width used for remote path strokes. It stays 0 until setSyncStrokeWidth is called.
     */
    float syncStrokeWidth = 0;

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

    public void setPlaybackChannelMap(Map<String, DoodleChannel> playbackChannelMap) {
        this.playbackChannelMap = playbackChannelMap;
    }

    /**
     * Must be called before initMeasue, which replaces the value with the fitted width that
     * getViewWidth then returns.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeigth(int heigth) {
        this.heigth = heigth;
    }

}
