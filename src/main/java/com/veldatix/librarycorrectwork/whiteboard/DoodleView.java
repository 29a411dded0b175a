/*
 * Implements a touch whiteboard on a SurfaceView that draws local strokes and replays strokes
 * received from others onto one shared transparent line bitmap. Local touches are mapped back
 * through the current pan/zoom matrix into bitmap coordinates and drawn as MyPath or MyEraser
 * actions. Each point is also recorded as a down/move/up Transaction, with coordinates divided by
 * the zoom, and handed to a TransactionManager, which flushes them in batches. Incoming batches
 * arrive through onTransaction and are replayed on a single background thread. A render thread,
 * started after the surface exists, composes background, image and strokes every 50 ms. Call
 * init(...), then setWidth/setHeigth and initMeasue, before drawing, and end() on teardown.
 */
package com.veldatix.librarycorrectwork.whiteboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Toast;

import com.veldatix.librarycorrectwork.R;
import com.veldatix.librarycorrectwork.constants.Constants;
import com.veldatix.librarycorrectwork.utils.LogUtils;
import com.veldatix.librarycorrectwork.whiteboard.action.MyEraser;
import com.veldatix.librarycorrectwork.whiteboard.action.MyPath;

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
 * Also acts as the TransactionObserver that receives remote transaction batches when initialised
 * in PLAYBACK or BOTH mode.
 */
public class DoodleView extends SurfaceView implements SurfaceHolder.Callback, TransactionObserver {
    private final String TAG = "DoodleView";
    /**
     * Bounds for the zoom level used in transformCanvas, measured as drawing width divided by the
     * visible clip width; 3 means a third of the drawing's width is on screen.
     */
    private final int miniScale = 1;
    private final int maxScale = 3;
    boolean isCreater = false;
    /**
     * Values for mode: PAINT sends single-pointer touches to drawing, while MOVE and ZOOM send
     * them to panning and pinching.
     */
    public static final int MOVE = 0x12;
    public static final int ZOOM = 0x11;
    public static final int PAINT = 0x10;
    /**
     * Set by setWidth/setHeigth, then replaced by initMeasue with the size that fits the image
     * aspect ratio.
     */
    int width = 0;
    int heigth = 0;
    boolean isErase = false;
    /**
     * Cursor image chosen by init, setPaintType and setEraseType; only drawPen reads it.
     */
    private Bitmap cachePenBitmap;
    boolean drawPen = false;
    /**
     * Last touch point in bitmap coordinates, used as the cursor anchor.
     */
    float preX = 0, preY = 0;
    /**
     * Settings applied to each remote stroke when its "down" entry is replayed.
     */
    boolean syncEraser = false;
    int syncColor = 0xFFFFFFFF;
    float syncStrokeWidth = 0;

    /**
     * Entries of the local stroke in progress; a new list is made on each down, and the list is
     * set to null at up after it is saved.
     */
    List<Transaction> currentTransactions = new ArrayList<>();
    /**
     * Entries of the remote stroke in progress; null between strokes, so a "move" with no
     * preceding "down" starts a fresh list.
     */
    List<Transaction> syncTransactions = new ArrayList<>();
    /**
     * Millisecond timestamps used as keys in totalTransations.
     */
    long currentId = 0;
    long syncId = 0;
    /**
     * Becomes true only when a pinch gesture ends, so one-finger panning works only after a zoom.
     */
    boolean canMove = false;

    /**
     * When false, local strokes are drawn but nothing is sent or saved.
     */
    private boolean recordInfo = true;
    /**
     * A finished stroke with at least miniSendSize points since the last flush is flushed at once;
     * during a stroke the cache is flushed every maxiSendSize points.
     */
    private int miniSendSize = 4;
    private int maxiSendSize = 200;
    /**
     * True means no delayed flush is pending; a short stroke sets it to false after scheduling
     * one.
     */
    private boolean prepareSend = true;

    /**
     * Chooses whether init creates the local paint channel, registers for remote transactions, or
     * does both.
     */
    public enum Mode {
        PAINT, PLAYBACK, BOTH
    }

    private Context mContext;

    /**
     * Only created in PAINT or BOTH mode; setters such as setPaintColor, setPaintSize and
     * setPaintType dereference it directly and would fail on null in PLAYBACK mode.
     */
    private DoodleChannel paintChannel;

    /**
     * Only used by clearAll, which empties every channel in it; setPlaybackChannelMap replaces the
     * map.
     */
    private Map<String, DoodleChannel> playbackChannelMap = new HashMap<>();

    /**
     * Created lazily by initPlaybackChannel on the replay thread.
     */
    private DoodleChannel syncPaintChannel;

    /**
     * 记载交易纪录 -->> 所有绘制操作
     */
    private TransactionManager transactionManager;

    private int bgColor = Color.WHITE;
    private int paintColor = Color.BLACK;
    /**
     * Both equal Constants.RATIO after initMeasue. Local points are divided by them before
     * sending, and remote points are multiplied when replayed, so transactions carry image-space
     * coordinates: with RATIO 0.5, a touch at x=300 is sent as 600.
     */
    private float xZoom = 1.0f;
    private float yZoom = 1.0f;

    /**
     * Background image, drawn under the strokes and scaled by RATIO on every frame.
     */
    private Bitmap dstbmp;
    /**
     * Scaled copy that setErasaDstBmp stamps once into the line bitmap.
     */
    private Bitmap erasaDstBmp;

    /**
     * Transparent layer that every local and remote stroke is drawn on; created by initMeasue, so
     * it is null before that.
     */
    Canvas lineCanvas;
    Bitmap linBitmap;

    private SurfaceHolder surfaceHolder;
    /**
     * Last accepted local point, compared by isNewPoint and sent as the stroke's end point.
     */
    private float lastX = 0, lastY = 0;

    /**
     * False makes onTouchEvent swallow every touch without drawing.
     */
    private boolean enableView = true;
    private boolean isSurfaceViewCreated = false;
    private Map<String, LinkedList<Transaction>> userDataMap = new HashMap<>();
    /**
     * Maps each stroke id to its entry list. The same list object is put again as the stroke
     * grows, and it is changed only through the synchronized saveUserData.
     */
    private Map<Long, List<Transaction>> totalTransations = new HashMap<>();
    /**
     * Keeps the render loop running; only surfaceDestroyed clears it.
     */
    private boolean canDraw = true;
    /**
     * Offscreen frame sized to the fitted drawing; the pan/zoom transform is baked into it before
     * it is copied to the surface.
     */
    Bitmap totalBitmap;
    Canvas totalCanvas;

    /**
     * One worker thread, so remote batches are replayed in the order they arrived.
     */
    private ExecutorService singleThreadPool = Executors.newSingleThreadExecutor();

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

    public void setCreater(boolean isCreater) {
        this.isCreater = isCreater;
    }

    /**
     * Registers this view for surface lifecycle callbacks so that surfaceCreated can start the
     * render loop.
     */
    private void init() {
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        this.setFocusable(true);
    }

    /**
     * Must run before any touch or remote batch, because paintChannel and transactionManager are
     * created here. Note that the channel colour is stored as given, whereas setPaintColor forces
     * the alpha to opaque.
     */
    public void init(Mode mode, int bgColor, int paintColor, float size,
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
            paintChannel.setSize(size);
        }

        if (mode == Mode.PAINT || mode == Mode.BOTH) {
            cachePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hpa_bt_dash_10);
        }

        // Resets the saved strokes and channel actions; lineCanvas is still null on the first
        // call, so no pixels are cleared yet.
        clearAll();
    }

    public void init(Mode mode, int bgColor, int paintColor, float size,
                     Context context, boolean recordInfo) {
        // Set before delegating so that recording follows this flag from the first stroke.
        this.recordInfo = recordInfo;
        this.init(mode, bgColor, paintColor, size, context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Scales the drawing to fit inside the view while keeping the image aspect ratio. Example: a
     * view of 1080x1920 and an image of 2000x1500 give ratios 0.54 and 1.28; the smaller one,
     * 0.54, yields 1080x810. The view must already have layout params, and both bitmaps are
     * recreated, which drops any earlier stroke pixels.
     */
    public void initMeasue() {
        if (width != 0
                && heigth != 0
                && Constants.IMG_HEIGHT != 0
                && Constants.IMG_WIDTH != 0) {
            float scaleWidth = (Float.valueOf(width) / Float.valueOf(Constants.IMG_WIDTH));
            float scaleHeigth = (Float.valueOf(heigth) / Float.valueOf(Constants.IMG_HEIGHT));
            // Taking the smaller ratio keeps the whole image inside the view on both axes.
            float ratio = Math.min(scaleWidth, scaleHeigth);
            Constants.RATIO = ratio;
            width = (int) (Constants.IMG_WIDTH * ratio);
            heigth = (int) (Constants.IMG_HEIGHT * ratio);
            LogUtils.e("initMeasue", "" + Constants.RATIO + "," + width + "," + heigth);
            linBitmap = Bitmap.createBitmap(width, heigth, Bitmap.Config.ARGB_8888);
            lineCanvas = new Canvas(linBitmap);

            totalBitmap = Bitmap.createBitmap(width, heigth, Bitmap.Config.ARGB_8888);
            totalCanvas = new Canvas(totalBitmap);

            LogUtils.e("totalCanvas", "" + totalCanvas.getWidth() + totalCanvas.getHeight());

            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = width;
            params.height = heigth;
            setLayoutParams(params);

            // The zoom equals RATIO so that the transactions stay in image coordinates.
            xZoom = Constants.RATIO;
            yZoom = Constants.RATIO;
        }
    }

    private void clearSyncData() {
        TransactionCenter.getInstance().getSyncDataMap().clear();
        paintChannel.paintColor = paintColor;
    }

    /**
     * Stops the manager, recycles both bitmaps and clears the shared sync map. The render loop is
     * not stopped here; only surfaceDestroyed clears canDraw. drawHistoryActions skips dstbmp once
     * it has been recycled.
     */
    public void end() {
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
    public void surfaceCreated(SurfaceHolder arg0) {
        // Waits 200 ms, then checks that the surface is valid; if it is not, no render thread
        // starts and nothing retries.
        Handler handler = new Handler(getContext().getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!surfaceHolder.getSurface().isValid()) {
                    return;
                }
                isSurfaceViewCreated = true;
                canDraw = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each pass redraws totalBitmap from the current layers and copies it to
                        // the screen, so strokes appear within one frame.
                        while (canDraw) {
                            LogUtils.e("current", "" + System.currentTimeMillis());
                            Canvas canvas = surfaceHolder.lockCanvas();
                            // lockCanvas can return null; the loop then retries immediately
                            // without sleeping.
                            if (canvas == null) {
                                continue;
                            }
                            canvas.drawColor(bgColor);
                            if (totalCanvas != null) {
                                // Applies any pending pan or pinch to totalCanvas's matrix. The
                                // matrix is read back from the canvas, so the transforms build up
                                // from frame to frame.
                                drawHistoryActions(totalCanvas);
                                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                                // Drawn at the origin with no matrix, because the transform is
                                // already baked into totalBitmap.
                                canvas.drawBitmap(totalBitmap, 0, 0, null);
                            }
                            surfaceHolder.unlockCanvasAndPost(canvas);
                            LogUtils.e("current", "" + System.currentTimeMillis());
                            try {
                                // This gives roughly 20 frames per second.
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }).start();
            }
        }, 200);

    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int format, int width,
                               int height) {

        LogUtils.i(TAG, "surfaceView created, width = " + width + ", height = " + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
        // The render loop exits after its current pass.
        isSurfaceViewCreated = false;
        canDraw = false;
    }

    public void setPaintColor(int color) {
        // Example: 0x00FF8800 becomes the opaque 0xFFFF8800.
        paintChannel.setColor(convertRGBToARGB(color));
    }

    public void setPlaybackColor(DoodleChannel channel, int color) {
        channel.setColor(convertRGBToARGB(color));
    }

    public void setPlaybackSize(DoodleChannel channel, float size) {
        channel.setSize(size);
    }

    public void setPaintSize(float size) {
        // Zero or negative sizes are ignored, leaving the current size unchanged.
        if (size > 0) {
            paintChannel.paintSize = size;
        }
    }

    /**
     * A type of -1 picks the eraser cursor. The type is stored on the channel, where onActionStart
     * compares it with SupportActionType's eraser type.
     */
    public void setPaintType(int type) {
        if (type != -1) {
            isErase = false;
            cachePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hpa_bt_dash_10);
        } else {
            isErase = true;
            cachePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hpa_bt_erase_10);
        }
        paintChannel.setType(type);
    }

    public void setEraseType(float size) {
        isErase = true;
        cachePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hpa_bt_erase_10);

        // Uses the background colour, so erasing paints over strokes with it.
        paintChannel.setEraseType(bgColor, size);
    }

    public void setEnableView(boolean isEnable) {
        enableView = isEnable;
    }

    public void clear() {
        // Clears locally first, then sends a clear transaction to the others.
        this.clearAll();
        transactionManager.sendClearTransaction();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean canPaint = false;
        if (!enableView) {
            return true;
        }

        // Up and cancel always get through, so a stroke still ends when the finger lifts outside
        // the drawing.
        canPaint = canControlCanvas(event);
        if (canPaint) {
            controlCanvas(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Clearing this makes the next pinch take a fresh baseline distance instead of
            // comparing against the old gesture.
            zoomTouch = true;
        }
        return true;
    }

    /**
     * For events other than up and cancel, every pointer must lie strictly inside the drawing's
     * corners, mapped to screen space through surfaceMatrix. Three or more pointers return false,
     * and so does a touch exactly on the edge.
     */
    private boolean canControlCanvas(MotionEvent event) {
        boolean canPaint = false;
        if (event.getAction() == MotionEvent.ACTION_CANCEL ||
                event.getAction() == MotionEvent.ACTION_UP) {
            drawPen = false;
            canPaint = true;
        } else {
            float[] values = new float[]{0, 0, width, heigth};
            if (surfaceMatrix != null) {
                surfaceMatrix.mapPoints(values);
            }
            if (event.getPointerCount() == 2) {
                float x0 = event.getX(0);
                float y0 = event.getY(0);
                float x1 = event.getX(1);
                float y1 = event.getY(1);
                canPaint = isInCanvas(x0, y0, values[0], values[1], values[2], values[3])
                        && isInCanvas(x1, y1, values[0], values[1], values[2], values[3]);
            } else if (event.getPointerCount() == 1) {
                float x = event.getX();
                float y = event.getY();
                canPaint = isInCanvas(x, y, values[0], values[1], values[2], values[3]);
            }
        }

        return canPaint;
    }

    private void controlCanvas(MotionEvent event) {
        // In PAINT mode only single-pointer events draw, so a second finger is ignored and does
        // not start a stroke.
        if (mode == PAINT) {

            if (event.getPointerCount() == 1) {
                paintEvent(event);
            }

        } else if (mode == MOVE || mode == ZOOM) {
            // Two pointers switch to ZOOM and block panning until that pinch ends.
            if (event.getPointerCount() == 2) {
                mode = ZOOM;
                canMove = false;
                zoomEvent(event);

            } else if (canMove) {
                mode = MOVE;
                moveEvent(event);
            }
            // A pinch ends with ACTION_UP while mode is still ZOOM, so panning becomes possible
            // afterwards.
            if (event.getAction() == MotionEvent.ACTION_UP && mode == ZOOM) {
                //表示放大之后才让画布移动
                canMove = true;
            }
        }
    }

    /**
     * moveX/moveY keep a running total, but only betX/betY are consumed by drawHistoryActions.
     * zoomX/zoomY hold the midpoint of the pinch, which is the pivot for scaling.
     */
    private float moveX = 0, moveY = 0;
    private float zoomX = 0, zoomY = 0;
    private float moveXBegin = 0, moveYBegin = 0;
    private int mode = PAINT;

    /**
     * Only horizontal travel over 5 px is tested, and it gates both axes. Example: starting at
     * x=100, a move to 104 is ignored and a move to 108 stores a delta of 8 and rebases to 108.
     * betX/betY keep only the latest delta until the next frame consumes it.
     */
    private void moveEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                float moveEndX = event.getX();
                float moveEndY = event.getY();
                //移动操作
                if (Math.abs(moveEndX - moveXBegin) > 5) {
                    betX = moveEndX - moveXBegin;
                    betY = moveEndY - moveYBegin;
                    moveXBegin = moveEndX;
                    moveYBegin = moveEndY;
                    LogUtils.e("moveEvent", betX + "  ,  " + betY);
                    moveX += betX;
                    moveY += betY;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                //开始移动
                moveXBegin = event.getX();
                moveYBegin = event.getY();
                break;
        }
    }

    private float beforeLenght;
    private float betX = 0, betY = 0;
    private float scale = 1.0f;
    private boolean zoomTouch = true;

    /**
     * Relative scaling: scale moves by the change in finger distance divided by 500, and
     * drawHistoryActions applies it and resets it to 1 on each frame. Example: fingers going from
     * 200 px to 300 px apart add 0.2, giving a 1.2x step.
     */
    private void zoomEvent(MotionEvent event) {
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        zoomX = (event.getX(1) + event.getX(0)) / 2;
        zoomY = (event.getY(1) + event.getY(0)) / 2;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                if (zoomTouch) {
                    // On the first move after zoomTouch is reset, the baseline equals the current
                    // distance, so that event adds nothing.
                    beforeLenght = (float) Math.sqrt(x * x + y * y);
                    zoomTouch = false;
                }
                float afterLenght = (float) Math.sqrt(x * x + y * y);
                scale += (afterLenght - beforeLenght) / 500;
                //处理缩放行为
                beforeLenght = afterLenght;
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
    }

    private void paintEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_CANCEL) {
            return;
        }

        float x = event.getX();
        float y = event.getY();

        float xy[] = new float[2];
        xy[0] = x;
        xy[1] = y;

        // map the touch point back into canvas coordinates
        if (surfaceMatrix != null) {
            Matrix temp = new Matrix();
            if (surfaceMatrix.invert(temp)) {
                temp.mapPoints(xy);
            }
        }
        preX = xy[0];
        preY = xy[1];
        LogUtils.i(TAG, "x=" + x + ", y=" + y);

        // Locks the view, as the replay thread does, so local and remote drawing on lineCanvas do
        // not interleave.
        synchronized (this) {
            switch (action) {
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
                default:
                    break;
            }
        }
    }

    private int pointSize = 0;

    /**
     * Each stroke is keyed by the current time in milliseconds. The sent size is also normalised:
     * a paint size of 10 with RATIO 0.5 is sent as 20.
     */
    private void onPaintActionStart(float x, float y) {
        pointSize = 0;
        currentTransactions = new ArrayList<>();
        currentId = System.currentTimeMillis();
        onActionStart(x, y);
        if (recordInfo) {
            transactionManager.sendStartTransaction(currentId, x / xZoom, y / yZoom, Constants.TYPE, Constants.STYLE, paintChannel.paintSize / Constants.RATIO, paintChannel.paintColor);
            pointSize++;
            currentTransactions.add(new Transaction("down", x / xZoom, y / yZoom, Constants.TYPE, Constants.STYLE, paintChannel.paintSize / Constants.RATIO, paintChannel.paintColor));
        }
    }

    private void onPaintActionMove(float x, float y) {
        if (paintChannel == null) {
            return;
        }

        // Points within 0.1 px of the last accepted point are dropped entirely, so they are
        // neither drawn nor recorded.
        boolean isNewPoint = this.isNewPoint(x, y);
        if (!isNewPoint) {
            return;
        }

        onActionMove(x, y);

        if (recordInfo) {
            transactionManager.sendMoveTransaction(currentId, x / xZoom, y / yZoom, Constants.TYPE, Constants.STYLE, paintChannel.paintSize / Constants.RATIO, paintChannel.paintColor);
            pointSize++;
            currentTransactions.add(new Transaction("move", x / xZoom, y / yZoom, Constants.TYPE, Constants.STYLE, paintChannel.paintSize / Constants.RATIO, paintChannel.paintColor));
            // Long strokes are flushed every maxiSendSize points without waiting for the finger to
            // lift.
            if (pointSize >= maxiSendSize) {
                transactionManager.sendCacheTransaction();
                LogUtils.i("transactionManagerMove", "" + prepareSend);
                prepareSend = true;
                pointSize = 0;
            }
        }
    }

    /**
     * Returns early when no action is active, for example when the down was never seen. The end
     * point sent to the manager is the last accepted point (lastX/lastY), while the saved entry
     * uses the up position.
     */
    private void onPaintActionEnd(float x, float y) {
        if (paintChannel == null || paintChannel.action == null) {
            return;
        }

        onActionEnd(x, y);

        if (recordInfo) {
            transactionManager.sendEndTransaction(currentId, lastX / xZoom, lastY / yZoom, Constants.TYPE, Constants.STYLE, paintChannel.paintSize / Constants.RATIO, paintChannel.paintColor);
            pointSize++;
            currentTransactions.add(new Transaction("up", x / xZoom, y / yZoom, Constants.TYPE, Constants.STYLE, paintChannel.paintSize / Constants.RATIO, paintChannel.paintColor));
            this.saveUserData(currentId, currentTransactions, false);
            currentTransactions = null;
            // short strokes are batched and flushed after a delay
            if (pointSize < miniSendSize) {
                if (prepareSend) {
                    Handler handler = new Handler(mContext.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!prepareSend) {
                                LogUtils.i("transactionManagerprepareSend", "" + prepareSend);
                                transactionManager.sendCacheTransaction();
                                prepareSend = true;
                                pointSize = 0;
                            }
                        }
                    }, 2000);
                }
                prepareSend = false;
            } else {
                transactionManager.sendCacheTransaction();
                prepareSend = true;
                pointSize = 0;
                LogUtils.i("transactionManager", "" + prepareSend);
            }

        }
    }

    @Override
    public void onTransaction(final List<Transaction> transactions) {
        // Filters out null entries and replays the batch on the single worker, holding the view's
        // lock just as paintEvent and clearAll do.
        singleThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                DoodleView.this.initPlaybackChannel();
                List<Transaction> t = new ArrayList<>(transactions.size());
                for (Transaction entry : transactions) {
                    if (entry == null) {
                        continue;
                    }
                    t.add(entry);
                }
                if (t.size() > 0) {
                    synchronized (DoodleView.this) {
                        DoodleView.this.onMultiTransactionsDraw(DoodleView.this.syncPaintChannel, t);
                    }
                    t.clear();
                }
            }
        });
    }

    private void setPlaybackEraseType(DoodleChannel channel, int size) {
        channel.setEraseType(bgColor, size);
    }

    private void initPlaybackChannel() {
        if (syncPaintChannel == null) {
            syncPaintChannel = new DoodleChannel();
        }
    }

    /**
     * Resetting lastX/lastY makes isNewPoint measure from the down point. The channel type decides
     * whether the stroke erases or paints with the channel's colour and size.
     */
    private void onActionStart(float x, float y) {
        if (paintChannel == null) {
            return;
        }
        Log.e("playbackChannel", "onActionStart  " + paintChannel.paintColor);
        lastX = x;
        lastY = y;
        if (paintChannel.type == SupportActionType.getInstance().getEraserType()) {
            paintChannel.action = new MyEraser(x, y, convertRGBToARGB(R.color.color_white_ffffff), paintChannel.paintSize);
            paintChannel.action.onStart(lineCanvas);
            paintChannel.action.onDraw(lineCanvas);
        } else {
            paintChannel.action = new MyPath(x, y, paintChannel.paintColor, paintChannel.paintSize);
            paintChannel.action.onStart(lineCanvas);
            paintChannel.action.onDraw(lineCanvas);
        }
    }

    private void onActionMove(float x, float y) {
        if (paintChannel == null) {
            return;
        }
        // A move that arrives with no active action starts a stroke here, which also begins a new
        // transaction record.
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
     * Draws the final segment, then moves the finished action into the channel's history so that
     * the next down starts clean.
     */
    private void onActionEnd(float x, float y) {
        if (paintChannel == null || paintChannel.action == null) {
            return;
        }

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

    /**
     * Replays entries in order by their step name and ignores any other step. Coordinates are
     * multiplied by the zoom: with RATIO 0.5, x=600 is drawn at 300. channel.action and
     * syncTransactions are fields, so a stroke split across several batches continues where the
     * last batch stopped.
     */
    private void onMultiTransactionsDraw(DoodleChannel channel, List<Transaction> list) {
        LogUtils.e("size transactions", "" + list.size());
        if (list == null || list.size() == 0 || channel == null) {
            return;
        }
        int size = 0;
        for (Transaction entry : list) {
            if (entry.getStep().equals("down")) {
                // A new down while a stroke is still open files the open stroke into the history
                // first.
                if (channel.action != null) {
                    channel.actions.add(channel.action);
                }
                if (syncEraser) {
                    channel.setType(SupportActionType.getInstance().getEraserType());
                    // Remote erasing uses a fixed width of 25 scaled by RATIO, regardless of
                    // syncStrokeWidth.
                    channel.action = new MyEraser(entry.getX() * xZoom, entry.getY() * yZoom, convertRGBToARGB(R.color.color_white_ffffff), 25 * Constants.RATIO);
                    channel.action.onStart(lineCanvas);
                    channel.action.onDraw(lineCanvas);
                    LogUtils.i("XXX", "START" + channel.action);
                } else {
                    channel.action = new MyPath(entry.getX() * xZoom, entry.getY() * yZoom, convertRGBToARGB(syncColor), syncStrokeWidth);
                    setPlaybackColor(channel, syncColor);
                    setPlaybackSize(channel, syncStrokeWidth);
                    channel.action.onStart(lineCanvas);
                    channel.action.onDraw(lineCanvas);
                    LogUtils.e("playbackChannel", "" + syncColor + "     " + channel.paintColor);
                }
                // Remote strokes get a fresh local id taken from the time they are replayed, not
                // an id from the sender.
                syncTransactions = new ArrayList<>();
                syncId = System.currentTimeMillis();
                syncTransactions.add(entry);
                saveUserData(syncId, syncTransactions, false);
                size++;
            } else if (entry.getStep().equals("move")) {

                LogUtils.e("onMultiTransactionsDraw", "" + channel.paintColor);
                if (channel.action != null) {
                    if (syncEraser) {
                        channel.action.onMove(entry.getX() * xZoom, entry.getY() * yZoom);
                        channel.action.onDraw(lineCanvas);
                    } else {
                        channel.action.onMove(entry.getX() * xZoom, entry.getY() * yZoom);
                        channel.action.onDraw(lineCanvas);
                    }
                }
                // Starts a record for a move that has no preceding down, so its points are still
                // saved.
                if (syncTransactions == null) {
                    syncTransactions = new ArrayList<>();
                    syncId = System.currentTimeMillis();
                }
                syncTransactions.add(entry);
                saveUserData(syncId, syncTransactions, false);
                size++;
            } else if (entry.getStep().equals("up")) {
                if (channel.action != null) {
                    if (syncEraser) {
                        channel.action.onMove(entry.getX() * xZoom, entry.getY() * yZoom);
                        channel.action.onDraw(lineCanvas);
                    } else {
                        channel.action.onMove(entry.getX() * xZoom, entry.getY() * yZoom);
                        channel.action.onDraw(lineCanvas);
                    }
                    channel.actions.add(channel.action);
                    channel.action = null;
                }
                if (syncTransactions != null) {
                    syncTransactions.add(entry);
                    saveUserData(syncId, syncTransactions, false);
                    syncTransactions = null;
                }
                size++;
            }

            LogUtils.e("size", "" + size);
        }
    }

    /**
     * With isClear true all strokes are dropped. Otherwise the list is stored under its id,
     * replacing any earlier list with that id.
     */
    private synchronized void saveUserData(long id, List<Transaction> transactions, boolean isClear) {
        if (isClear) {
            totalTransations.clear();
        } else {
            totalTransations.put(id, transactions);
        }
    }

    private Matrix surfaceMatrix;

    /**
     * Pre-applies the pending pan delta and pinch scale around the pinch midpoint, then zeroes
     * them so each is applied only once. surfaceMatrix is also what touch mapping uses. saveToPic
     * calls this on a fresh canvas as well, which replaces surfaceMatrix with that canvas's matrix
     * and uses up any pending deltas.
     */
    private void drawHistoryActions(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        surfaceMatrix = canvas.getMatrix();
        surfaceMatrix.preTranslate(betX, betY);
        betX = 0;
        betY = 0;
        surfaceMatrix.preScale(scale, scale, zoomX, zoomY);
        scale = 1;
        transformCanvas(canvas, surfaceMatrix);
        canvas.drawColor(bgColor);

        if (dstbmp != null && !dstbmp.isRecycled()) {
            Matrix matrix = new Matrix();
            // The background image is scaled by RATIO, so it must be in image pixels to line up
            // with the fitted drawing.
            matrix.setScale(Constants.RATIO, Constants.RATIO);
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL_AND_STROKE);
            p.setAntiAlias(true);
            p.setDither(true);
            p.setSubpixelText(true);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            canvas.drawBitmap(dstbmp, matrix, p);
        }
        if (linBitmap != null) {
            canvas.drawBitmap(linBitmap, 0, 0, null);
        }
    }

    // clamps zoom to [miniScale, maxScale] and keeps the view inside the drawing bounds
    private Canvas transformCanvas(Canvas canvas, Matrix matrix) {
        canvas.setMatrix(matrix);
        Rect r = new Rect();
        r = canvas.getClipBounds();
        // The ratio is the current zoom level. Example: at ratio 4, b=0.75, which scales the view
        // back to exactly 3 around the pinch point. Below 1 the matrix is reset, so zooming out
        // past the fitted size snaps back to it.
        float ratio = (float) (Float.valueOf(width) / Float.valueOf(r.width()));
        if (ratio > maxScale) {
            float b = (float) (maxScale / ratio);
            matrix.postScale(b, b, zoomX, zoomY);
            canvas.setMatrix(matrix);
            r = canvas.getClipBounds();
        }
        if (ratio < miniScale && ratio > 0) {
            matrix.reset();
            canvas.setMatrix(matrix);
            r = canvas.getClipBounds();
        }

        // A clip left of -20 is shifted by -20, bringing the visible edge back to 0; each edge
        // check reads the bounds again after the previous adjustment.
        if (r.left < 0) {
            matrix.preTranslate(r.left, 0);
            canvas.setMatrix(matrix);
            r = canvas.getClipBounds();
        }
        if (r.top < 0) {
            matrix.preTranslate(0, r.top);
            canvas.setMatrix(matrix);
            r = canvas.getClipBounds();
        }
        if (r.right > width) {
            matrix.preTranslate(r.right - width, 0);
            canvas.setMatrix(matrix);
            r = canvas.getClipBounds();
        }
        if (r.bottom > heigth) {
            matrix.preTranslate(0, r.bottom - heigth);
            canvas.setMatrix(matrix);
            r = canvas.getClipBounds();
        }

        canvas.setMatrix(matrix);
        return canvas;

    }

    /**
     * Holds the view's lock, so it cannot run in the middle of a stroke or a replayed batch. The
     * line bitmap is erased to transparent; totalBitmap needs no clearing because it is redrawn on
     * each frame.
     */
    public synchronized void clearAll() {
        saveUserData(0, null, true);

        for (Map.Entry<String, DoodleChannel> entry : playbackChannelMap.entrySet()) {
            clear(entry.getValue(), false);
        }
        clear(paintChannel, true);
        clear(syncPaintChannel, false);

        if (lineCanvas != null) {
            lineCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
    }

    /**
     * When isPaint is true, the argument is ignored and paintChannel is cleared instead.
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
     * Example: with the last point at (10, 10), (10.05, 10.05) is rejected and (10.2, 10) is
     * accepted and becomes the new last point.
     */
    private boolean isNewPoint(float x, float y) {
        if (Math.abs(x - lastX) > 0.1f || Math.abs(y - lastY) > 0.1f) {
            lastX = x;
            lastY = y;
            return true;
        }
        return false;
    }


    public void setImageView(Bitmap bitmap) {
        if (bitmap != null) {

            // Only the reference is kept; the render loop draws it on each frame until it is
            // replaced, set to null or recycled by end().
            dstbmp = bitmap;
        } else {
            dstbmp = null;
        }

    }

    /**
     * The scaled copy is drawn once at the origin of the line bitmap, merging with the strokes, so
     * clearAll erases it as well. Nothing is drawn if initMeasue has not created linBitmap yet.
     */
    public void setErasaDstBmp(Bitmap bitmap) {
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postScale(Constants.RATIO, Constants.RATIO); //长和宽放大缩小的比例
            erasaDstBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } else {
            erasaDstBmp = null;
        }
        if (erasaDstBmp != null && linBitmap != null && !linBitmap.isRecycled()) {
            lineCanvas.drawBitmap(erasaDstBmp, 0, 0, null);
        }
    }

    private void drawPen(Canvas canvas) {
        // Shown only between down and up, while drawPen is true.
        if (cachePenBitmap != null && !cachePenBitmap.isRecycled() && drawPen) {
            canvas.save();
            int oldSizeX = cachePenBitmap.getWidth();
            int oldSizeY = cachePenBitmap.getHeight();
            float scale = 0;
            if (isErase) {
                scale = paintChannel.paintSize * 1.0f;
            } else {
                scale = paintChannel.paintSize * 1.5f;
            }
            // The cursor width grows by the paint size, times 1.5 for the pen. Example: a 40 px
            // bitmap with a pen size of 10 gives 15+40=55, a scale of 1.375. The bitmap is drawn
            // with its bottom-left corner at the touch point.
            float scale1 = scale * 1.0f + oldSizeX * 1.0f;
            float scale2 = scale1 / oldSizeX * 1.0f;
            Matrix matrix = new Matrix();
            matrix.preScale(scale2, scale2);
            Bitmap temp = Bitmap.createBitmap(cachePenBitmap, 0, 0, oldSizeX - 1, oldSizeY - 1, matrix, true);
            canvas.drawBitmap(temp, preX, preY - temp.getHeight(), null);
            canvas.restore();
        }
    }

    public void saveToPic() {
        // Renders at the fitted size through drawHistoryActions, so the saved picture contains
        // background, image and strokes.
        Bitmap bmp = Bitmap.createBitmap(width, heigth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawHistoryActions(canvas);

        File dirFile = new File(getContext().getCacheDir() + File.separator + mContext.getPackageName() + File.separator + "cache");

        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        try {
            // The file is overwritten on each save, and JPEG quality 100 keeps the most detail.
            File file = new File(getContext().getCacheDir() + File.separator + mContext.getPackageName() + File.separator + "cache" + File.separator + "cache.jpg");
            FileOutputStream out = new FileOutputStream(file);

            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            Toast.makeText(mContext, "保存图片成功" + ":" + file.getPath(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(mContext, "保存图片失败", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } finally {
            bmp.recycle();
        }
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
        // Expects PAINT, MOVE or ZOOM; controlCanvas itself only switches between MOVE and ZOOM,
        // so returning to drawing needs this call.
        this.mode = mode;
    }

    public void setPlaybackChannelMap(Map<String, DoodleChannel> map) {
        playbackChannelMap = map;
    }

    public void setWidth(int left) {
        // Must be called before initMeasue, which reads this value and replaces it with the fitted
        // size.
        width = left;
    }

    public void setHeigth(int top) {
        heigth = top;
    }

    private boolean isInCanvas(float x, float y, float l, float t, float r, float b) {
        // The comparisons are strict, so points exactly on the border count as outside.
        if (x > l && x < r && y > t && y < b) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 将RGB转为ARGB格式
     */
    public int convertRGBToARGB(int rgb) {
        // Keeps the low 24 bits and forces the alpha to 0xFF. Example: 0x12345678 becomes
        // 0xFF345678.
        return rgb >> 0 & 0xFF
                | ((rgb >> 16 & 0xFF) << 16 | 0xFF << 24
                | (rgb >> 8 & 0xFF) << 8);
    }
}
