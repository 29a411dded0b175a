/*
 * Draws a crop frame over an image and lets the user resize it by dragging its corners. On the
 * first draw, onDraw centers clipRectF using the Options clip size. Each draw dims everything
 * outside the frame, strokes the border and four L-shaped corner marks, and rebuilds a square hit
 * area around each corner in rects. Callers use isIconClick or iconOntouch only after the first
 * draw, because rects and clipRectF are filled there. iconOntouch moves the grabbed corner's two
 * edges by the finger's movement, and checkBroad then clamps the frame to size limits, padding and
 * the image bounds.
 */
package com.veldatix.ebag.ui.clipimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 边界层
 */
public class ClipBorderView extends View {
    private int borderColor = Color.parseColor("#ffbbbbbb");
    private int outSideColor = Color.parseColor("#88000000");
    private float borderWidth = 6.0F;
    /**
     * Corner marks sit outward from the frame by borderWidth plus this value: 6 + 6 = 12 pixels.
     */
    private float cornerBorderWidth = 6.0F;
    private float cornerBorderLength = 48.0F;
    private float lineWidth = 1.0F;

    /**
     * x positions of the two vertical third lines; they are computed only when clipRectF is first
     * created, so later drags or setClipRectF leave them unchanged.
     */
    private int verLine1;
    private int verLine2;

    private Paint cutPaint;
    private Paint outSidePaint;

    private Options options;
    private RectF clipRectF;

    /**
     * Corner hit areas in fixed order: 0 left-top, 1 left-bottom, 2 right-top, 3 right-bottom.
     * They stay null until drawIcon runs.
     */
    private Rect[] rects = new Rect[4];
    /**
     * Last touch position; each move measures its offset from here.
     */
    private float actionX, actionY;
    private final static int LEFT_TOP_ICON_ACTION = 1;
    private final static int LEFT_BOTTOM_ICON_ACTION = 2;
    private final static int RIGHT_TOP_ICON_ACTION = 3;
    private final static int RIGHT_BOTTOM_ICON_ACTION = 4;

    /**
     * View size captured on the first draw while still zero; checkBroad and the dimming use these
     * values rather than the live size.
     */
    private int width = 0;
    private int height = 0;
    /**
     * Which corner is being dragged; -1 means none, so moves change no edge.
     */
    private int action = -1;

    public ClipBorderView(Context context) {
        super(context);
        initView();
    }

    public ClipBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ClipBorderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        cutPaint = new Paint();
        cutPaint.setColor(borderColor);
        cutPaint.setStrokeWidth(borderWidth);
        cutPaint.setStyle(Paint.Style.STROKE);
        outSidePaint = new Paint();
        outSidePaint.setAntiAlias(true);
        //设置镂空区域外的颜色
        outSidePaint.setColor(outSideColor);
        outSidePaint.setStyle(Paint.Style.FILL);
        options = new Options();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (clipRectF == null) {
            // Example: a 1080x1920 view with clip size 600x800 gives left 540-300=240, top
            // (1920-800)/2=560, right 840, bottom 1360.
            clipRectF = new RectF((getWidth() / 2) - (options.clipWidth / 2), (getHeight() - options.clipHeight) / 2, (getWidth() / 2)
                    + (options.clipWidth / 2), (getHeight() + options.clipHeight) / 2);
            // With that frame, the third lines fall at 240+200=440 and 240+400=640.
            verLine1 = (int) (clipRectF.left + clipRectF.width() / 3);
            verLine2 = (int) (clipRectF.left + clipRectF.width() * 2 / 3);
        }
        if (width == 0)
            width = getWidth();
        if (height == 0)
            height = getHeight();
        // save/restore keeps any canvas state changed while drawing from leaking into
        // super.onDraw.
        canvas.save();
        drawRound(canvas); // 绘制剪切框
        drawIcon(canvas);   // 画图标
        canvas.restore();

        super.onDraw(canvas);
    }

    /**
     * 计算四个角图标的点击区域
     */
    private void drawIcon(Canvas canvas) {
        // 左上角图标
        Rect rect = new Rect((int) (clipRectF.left - borderWidth - cornerBorderWidth - options.iconClick),
                (int) (clipRectF.top - borderWidth - cornerBorderWidth - options.iconClick),
                (int) (clipRectF.left - borderWidth - cornerBorderWidth + options.iconClick),
                (int) (clipRectF.top - borderWidth - cornerBorderWidth + options.iconClick));
        rects[0] = rect;


        // 左下角图标
        Rect rect1 = new Rect((int) (clipRectF.left - borderWidth - cornerBorderWidth - options.iconClick),
                (int) (clipRectF.bottom + borderWidth + cornerBorderWidth - options.iconClick),
                (int) (clipRectF.left - borderWidth - cornerBorderWidth + options.iconClick),
                (int) (clipRectF.bottom + borderWidth + cornerBorderWidth + options.iconClick));
        rects[1] = rect1;


        // 右上角图标
        Rect rect2 = new Rect((int) (clipRectF.right + borderWidth + cornerBorderWidth - options.iconClick),
                (int) (clipRectF.top - borderWidth - cornerBorderWidth - options.iconClick),
                (int) (clipRectF.right + borderWidth + cornerBorderWidth + options.iconClick),
                (int) (clipRectF.top - borderWidth - cornerBorderWidth + options.iconClick));
        rects[2] = rect2;


        // 右下角图标
        Rect rect3 = new Rect((int) (clipRectF.right + borderWidth + cornerBorderWidth - options.iconClick),
                (int) (clipRectF.bottom + borderWidth + cornerBorderWidth - options.iconClick),
                (int) (clipRectF.right + borderWidth + cornerBorderWidth + options.iconClick),
                (int) (clipRectF.bottom + borderWidth + cornerBorderWidth + options.iconClick));
        rects[3] = rect3;
    }

    /**
     * 画线
     */
    private void drawLine(Canvas canvas) {
        // Leaves cutPaint at the thin line width; drawRound sets borderWidth again before
        // stroking, so call order does not affect the border.
        cutPaint.setStrokeWidth(lineWidth);
        float hor1 = clipRectF.top + clipRectF.height() / 3; // 水平线1
        // Horizontal third lines span the full width inside paddingWidth, while the vertical ones
        // span only the frame's height.
        canvas.drawLine(options.paddingWidth, hor1, width - options.paddingWidth, hor1, cutPaint);
        float hor2 = clipRectF.top + clipRectF.height() * 2 / 3; // 水平线2
        canvas.drawLine(options.paddingWidth, hor2, width - options.paddingWidth, hor2, cutPaint);
        canvas.drawLine(verLine1, clipRectF.top, verLine1, clipRectF.bottom, cutPaint);
        canvas.drawLine(verLine2, clipRectF.top, verLine2, clipRectF.bottom, cutPaint);
    }

    private void drawRound(Canvas canvas) {
        //画出镂空区域外的效果
        canvas.drawRect(0, clipRectF.top, clipRectF.left, clipRectF.bottom, outSidePaint);
        canvas.drawRect(0, 0, width, clipRectF.top, outSidePaint);
        canvas.drawRect(clipRectF.right, clipRectF.top, width, clipRectF.bottom, outSidePaint);
        canvas.drawRect(0, clipRectF.bottom, width, height, outSidePaint);
        cutPaint.setStrokeWidth(borderWidth);
        canvas.drawRect(clipRectF, cutPaint);
        // 左上角
        canvas.drawLine(clipRectF.left - borderWidth - cornerBorderWidth, clipRectF.top - borderWidth - cornerBorderWidth, clipRectF.left - borderWidth - cornerBorderWidth, clipRectF.top - borderWidth - cornerBorderWidth
                + cornerBorderLength, cutPaint);
        // Each horizontal arm starts half a stroke (3 pixels) beyond its vertical arm, so the
        // 6-pixel-wide vertical stroke and the horizontal stroke meet with the corner filled.
        canvas.drawLine(clipRectF.left - borderWidth - cornerBorderWidth - borderWidth / 2, clipRectF.top - borderWidth - cornerBorderWidth, clipRectF.left - borderWidth - cornerBorderWidth + cornerBorderLength, clipRectF.top - borderWidth - cornerBorderWidth, cutPaint);
        // 左下角
        canvas.drawLine(clipRectF.left - borderWidth - cornerBorderWidth, clipRectF.bottom + borderWidth + cornerBorderWidth, clipRectF.left - borderWidth - cornerBorderWidth, clipRectF.bottom + borderWidth + cornerBorderWidth - cornerBorderLength, cutPaint);
        canvas.drawLine(clipRectF.left - borderWidth - cornerBorderWidth - borderWidth / 2, clipRectF.bottom + borderWidth + cornerBorderWidth, clipRectF.left - borderWidth - cornerBorderWidth + cornerBorderLength, clipRectF.bottom + borderWidth + cornerBorderWidth, cutPaint);
        // 右上角
        canvas.drawLine(clipRectF.right + borderWidth + cornerBorderWidth, clipRectF.top - borderWidth - cornerBorderWidth, clipRectF.right + borderWidth + cornerBorderWidth, clipRectF.top - borderWidth - cornerBorderWidth + cornerBorderLength, cutPaint);
        canvas.drawLine(clipRectF.right + borderWidth + cornerBorderWidth + borderWidth / 2, clipRectF.top - borderWidth - cornerBorderWidth, clipRectF.right + borderWidth + cornerBorderWidth - cornerBorderLength, clipRectF.top - borderWidth - cornerBorderWidth, cutPaint);
        // 右下角
        canvas.drawLine(clipRectF.right + borderWidth + cornerBorderWidth, clipRectF.bottom + borderWidth + cornerBorderWidth, clipRectF.right + borderWidth + cornerBorderWidth, clipRectF.bottom + borderWidth + cornerBorderWidth - cornerBorderLength, cutPaint);
        canvas.drawLine(clipRectF.right + borderWidth + cornerBorderWidth + borderWidth / 2, clipRectF.bottom + borderWidth + cornerBorderWidth, clipRectF.right + borderWidth + cornerBorderWidth - cornerBorderLength, clipRectF.bottom + borderWidth + cornerBorderWidth, cutPaint);
    }

    /**
     * 传入参数
     */
    public void setOptions(Options options) {
        // Only affects the frame when set before the first draw; after that, clipRectF already
        // exists and is not recomputed.
        this.options = options;
    }

    /**
     * 监听四个角的事件
     *
     * @param imgRect 原始图片的矩形
     */
    public boolean iconOntouch(MotionEvent event, final RectF imgRect) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The checks are not chained, so where hit areas overlap, the last matching corner
                // (right-bottom ranks highest) wins.
                if (rects[0].contains((int) event.getX(), (int) event.getY())) {
                    action = LEFT_TOP_ICON_ACTION;
                }
                if (rects[1].contains((int) event.getX(), (int) event.getY())) {
                    action = LEFT_BOTTOM_ICON_ACTION;
                }
                if (rects[2].contains((int) event.getX(), (int) event.getY())) {
                    action = RIGHT_TOP_ICON_ACTION;
                }
                if (rects[3].contains((int) event.getX(), (int) event.getY())) {
                    action = RIGHT_BOTTOM_ICON_ACTION;
                }
                actionX = event.getX();
                actionY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The offset is old minus new, so subtracting it moves the edge with the finger.
                // With actionX 300 and the finger now at 320, x is -20 and the left edge moves 20
                // pixels right.
                float x = actionX - event.getX();
                float y = actionY - event.getY();
                switch (action) {
                    case LEFT_TOP_ICON_ACTION:
                        clipRectF.left = clipRectF.left - x;
                        clipRectF.top = clipRectF.top - y;
                        break;
                    case LEFT_BOTTOM_ICON_ACTION:
                        clipRectF.left = clipRectF.left - x;
                        clipRectF.bottom = clipRectF.bottom - y;
                        break;
                    case RIGHT_TOP_ICON_ACTION:
                        clipRectF.right = clipRectF.right - x;
                        clipRectF.top = clipRectF.top - y;
                        break;
                    case RIGHT_BOTTOM_ICON_ACTION:
                        clipRectF.right = clipRectF.right - x;
                        clipRectF.bottom = clipRectF.bottom - y;
                        break;
                }
                // Clamping runs even when no corner is grabbed; updating actionX/actionY afterward
                // makes each move step relative to the previous event.
                checkBroad(imgRect);
                actionX = event.getX();
                actionY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                action = -1;
                break;
        }
        // Always consumes the event, whichever action it carries.
        return true;
    }

    /**
     * 校验边界条件
     */
    private void checkBroad(RectF imgRect) {
        // The frame's height is limited first by moving only the edge of the grabbed corner. With
        // min_height 200, bottom 1360 and the top dragged to 1250, a left-top drag resets the top
        // to 1160.
        if (clipRectF.bottom - clipRectF.top < options.min_height) {
            switch (action) {
                case LEFT_TOP_ICON_ACTION:
                    clipRectF.top = clipRectF.bottom - options.min_height;
                    break;
                case LEFT_BOTTOM_ICON_ACTION:
                    clipRectF.bottom = clipRectF.top + options.min_height;
                    break;
                case RIGHT_TOP_ICON_ACTION:
                    clipRectF.top = clipRectF.bottom - options.min_height;
                    break;
                case RIGHT_BOTTOM_ICON_ACTION:
                    clipRectF.bottom = clipRectF.top + options.min_height;
                    break;
            }
        } else if (clipRectF.bottom - clipRectF.top > options.max_height) {
            switch (action) {
                case LEFT_TOP_ICON_ACTION:
                    clipRectF.top = clipRectF.bottom - options.max_height;
                    break;
                case LEFT_BOTTOM_ICON_ACTION:
                    clipRectF.bottom = clipRectF.top + options.max_height;
                    break;
                case RIGHT_TOP_ICON_ACTION:
                    clipRectF.top = clipRectF.bottom - options.max_height;
                    break;
                case RIGHT_BOTTOM_ICON_ACTION:
                    clipRectF.bottom = clipRectF.top + options.max_height;
                    break;
            }
        }
        // The padding and image clamps run after the size limits and take precedence, so they can
        // leave the frame below min_height near an edge.
        if (clipRectF.top < options.paddingHeight) {
            clipRectF.top = options.paddingHeight;
        }
        if (clipRectF.bottom > height - options.paddingHeight) {
            clipRectF.bottom = height - options.paddingHeight;
        }
        if (clipRectF.top < imgRect.top) {
            clipRectF.top = imgRect.top;

        }
        if (clipRectF.bottom > imgRect.bottom) {
            clipRectF.bottom = imgRect.bottom;
        }
        // Width is handled the same way as height: left corners move the left edge and right
        // corners move the right edge, then padding and image bounds clamp last.
        if (clipRectF.right - clipRectF.left < options.min_width) {
            switch (action) {
                case LEFT_TOP_ICON_ACTION:
                    clipRectF.left = clipRectF.right - options.min_width;
                    break;
                case LEFT_BOTTOM_ICON_ACTION:
                    clipRectF.left = clipRectF.right - options.min_width;
                    break;
                case RIGHT_TOP_ICON_ACTION:
                    clipRectF.right = clipRectF.left + options.min_width;
                    break;
                case RIGHT_BOTTOM_ICON_ACTION:
                    clipRectF.right = clipRectF.left + options.min_width;
                    break;
            }
        } else if (clipRectF.right - clipRectF.left > options.max_width) {
            switch (action) {
                case LEFT_TOP_ICON_ACTION:
                    clipRectF.left = clipRectF.right - options.max_width;
                    break;
                case LEFT_BOTTOM_ICON_ACTION:
                    clipRectF.left = clipRectF.right - options.max_width;
                    break;
                case RIGHT_TOP_ICON_ACTION:
                    clipRectF.right = clipRectF.left + options.max_width;
                    break;
                case RIGHT_BOTTOM_ICON_ACTION:
                    clipRectF.right = clipRectF.left + options.max_width;
                    break;
            }
        }
        if (clipRectF.left < options.paddingWidth) {
            clipRectF.left = options.paddingWidth;
        }
        if (clipRectF.right > width - options.paddingWidth) {
            clipRectF.right = width - options.paddingWidth;
        }
        if (clipRectF.left < imgRect.left) {
            clipRectF.left = imgRect.left;
        }
        if (clipRectF.right > imgRect.right) {
            clipRectF.right = imgRect.right;
        }
    }

    /**
     * 判断是否点中四个角的图标
     */
    public boolean isIconClick(MotionEvent event) {
        // Unlike iconOntouch, the else-if chain gives left-top the highest priority. The touch
        // position is recorded only when no corner is hit.
        boolean isIconClick = true;
        if (rects[0].contains((int) event.getX(), (int) event.getY())) {//左上
            System.out.println("点击左上图标");
            action = LEFT_TOP_ICON_ACTION;
        } else if (rects[1].contains((int) event.getX(), (int) event.getY())) {//左下
            System.out.println("点击左下图标");
            action = LEFT_BOTTOM_ICON_ACTION;
        } else if (rects[2].contains((int) event.getX(), (int) event.getY())) {//右上
            System.out.println("点击右上图标");
            action = RIGHT_TOP_ICON_ACTION;
        } else if (rects[3].contains((int) event.getX(), (int) event.getY())) {//右下
            System.out.println("点击右下图标");
            action = RIGHT_BOTTOM_ICON_ACTION;
        } else {
            actionX = event.getX();
            actionY = event.getY();
            isIconClick = false;
        }
        return isIconClick;
    }

    public RectF getClipRectF() {
        // Returns the live rectangle rather than a copy, so changes made through it alter the
        // frame directly. It is null until the first draw or setClipRectF.
        return clipRectF;
    }

    public void setClipRectF(RectF clipRectF) {
        // Replaces the frame and redraws; the third lines keep their earlier positions.
        this.clipRectF = clipRectF;
        invalidate();
    }

}
