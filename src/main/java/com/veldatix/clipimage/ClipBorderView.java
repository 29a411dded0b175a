/*
 * Draws a dimmed overlay around a crop rectangle, with a thin border and L-shaped corner marks,
 * and resizes that rectangle when one of the four corners is dragged. On its first draw, onDraw
 * centres clipRectF from the Options size and caches the view size, then paints and rebuilds four
 * corner hit rectangles. A caller passes touch events and a limiting RectF to iconOntouch: the
 * down event picks the corner from those hit rectangles, each move shifts that corner's edges by
 * the finger delta, checkBroad clamps the result, and the view is redrawn. A draw must happen
 * before any touch, since clipRectF and the hit rectangles are built there. Square mode keeps
 * width and height equal while dragging.
 */
package com.veldatix.clipimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ClipBorderView extends View {
    /**
     * Finger position from the previous DOWN or MOVE event; each move measures its delta from here
     * and then overwrites it, so deltas are per event, not per gesture.
     */
    private float actionX, actionY;
    private Paint cutPaint;
    private RectF clipRectF;
    private Paint outSidePaint;
    private int borderColor = Color.parseColor("#ffbbbbbb");
    private int outSideColor = Color.parseColor("#88000000");
    private float borderWidth = 6;
    private float cornerBorderWidth = 6;
    private float cornerBorderLength = 48;
    private float lineWidth = 1;
    private Options options;
    /**
     * Entries stay null until the first onDraw fills them, so iconOntouch and isIconClick need at
     * least one draw before them.
     */
    private Rect[] rects = new Rect[4];//四个角图标矩形区域
    private int width = 0;//控件宽度;
    private int height = 0;
    /**
     * x positions of the two vertical third lines; they are worked out only when onDraw creates
     * clipRectF.
     */
    private int verLine1, verLine2;
    /**
     * Holds one of the four corner constants while a corner is dragged; -1 means no corner, which
     * makes every switch on it fall through.
     */
    private int action = -1;//当前操作方式
    private static final int LEFT_TOP_ICON_ACTION = 1;//左上图标操作
    private static final int LEFT_BOTTOM_ICON_ACTION = 2;//左下图标操作
    private static final int RIGHT_TOP_ICON_ACTION = 3;//右上图标操作
    private static final int RIGHT_BOTTOM_ICON_ACTION = 4;//右下图标操作
    private boolean isSquare = false;//是否是正方形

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
        outSidePaint.setColor(outSideColor);
        outSidePaint.setStyle(Paint.Style.FILL);
        options = new Options(getContext());

    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (clipRectF == null) {
            // Centres the rectangle on the first draw; getWidth() / 2 is integer division.
            // Example: width 1080 and clipWidth 600 give left 540 - 300 = 240 and right 840.
            clipRectF = new RectF(getWidth() / 2 - options.clipWidth / 2, (getHeight() - options.clipHeight) / 2,
                    getWidth() / 2 + (options.clipWidth) / 2, (getHeight() + (options.clipHeight)) / 2);
            verLine1 = (int) (clipRectF.left + clipRectF.width() / 3);
            verLine2 = (int) (clipRectF.left + clipRectF.width() * 2 / 3);
        }
        // Cached only while zero, so the size is read once; checkBroad uses these for the padding
        // limits on right and bottom.
        if (width == 0) width = getWidth();
        if (height == 0) height = getHeight();
        // drawRound must come first so the overlay and border are painted; drawIcon only
        // recomputes the hit rectangles from the current clipRectF.
        drawRound(canvas);
        drawIcon(canvas);

        super.onDraw(canvas);
    }

    /**
     * 获取四个图标对应的区域
     */
    private void drawIcon(Canvas canvas) {
        /****左上图标区域****/
        Rect rect0 = new Rect(
                (int) (clipRectF.left - borderWidth - cornerBorderWidth - options.iconClick),
                (int) (clipRectF.top - borderWidth - cornerBorderWidth - options.iconClick),
                (int) (clipRectF.left - borderWidth - cornerBorderWidth + options.iconClick),
                (int) (clipRectF.top - borderWidth - cornerBorderWidth + options.iconClick)
        );
        // Each hit rectangle is a square of side 2 * iconClick centred on a corner mark's vertex,
        // which sits borderWidth + cornerBorderWidth (12 by default) outside the crop corner.
        // Example: left 100, top 200, iconClick 30 gives (58, 158, 118, 218).
        rects[0] = rect0;
        /****左下图标区域****/
        Rect rect1 = new Rect(
                (int) (clipRectF.left - borderWidth - cornerBorderWidth - options.iconClick),
                (int) (clipRectF.bottom + borderWidth + cornerBorderWidth - options.iconClick),
                (int) (clipRectF.left - borderWidth - cornerBorderWidth + options.iconClick),
                (int) (clipRectF.bottom + borderWidth + cornerBorderWidth + options.iconClick)
        );
        rects[1] = rect1;
        /****右上图标区域****/
        Rect rect2 = new Rect(
                (int) (clipRectF.right + borderWidth + cornerBorderWidth - options.iconClick),
                (int) (clipRectF.top - borderWidth - cornerBorderWidth - options.iconClick),
                (int) (clipRectF.right + borderWidth + cornerBorderWidth + options.iconClick),
                (int) (clipRectF.top - borderWidth - cornerBorderWidth + options.iconClick)
        );
        rects[2] = rect2;
        /****右下图标区域****/
        Rect rect3 = new Rect(
                (int) (clipRectF.right + borderWidth + cornerBorderWidth - options.iconClick),
                (int) (clipRectF.bottom + borderWidth + cornerBorderWidth - options.iconClick),
                (int) (clipRectF.right + borderWidth + cornerBorderWidth + options.iconClick),
                (int) (clipRectF.bottom + borderWidth + cornerBorderWidth + options.iconClick)
        );
        rects[3] = rect3;
    }

    private void drawLine(Canvas canvas) {
        // Narrows the shared paint's stroke, which is why drawRound sets borderWidth back before
        // drawing the border.
        cutPaint.setStrokeWidth(lineWidth);
        // Horizontal third lines run across the whole padded width, from paddingWidth to width -
        // paddingWidth; vertical ones stay within the crop's top and bottom.
        canvas.drawLine(options.paddingWidth, clipRectF.top + clipRectF.height() / 3,
                width - options.paddingWidth, clipRectF.top + clipRectF.height() / 3, cutPaint);
        canvas.drawLine(options.paddingWidth, clipRectF.top + clipRectF.height() * 2 / 3,
                width - options.paddingWidth, clipRectF.top + clipRectF.height() * 2 / 3, cutPaint);
        canvas.drawLine(verLine1, clipRectF.top,
                verLine1, clipRectF.bottom, cutPaint);
        canvas.drawLine(verLine2, clipRectF.top,
                verLine2, clipRectF.bottom, cutPaint);
    }

    private void drawRound(Canvas canvas) {
        // Four rectangles cover everything outside the crop without overlap: a left strip and a
        // right strip between crop top and bottom, plus full-width bands above and below.
        canvas.drawRect(0, clipRectF.top, clipRectF.left, clipRectF.bottom, outSidePaint);
        canvas.drawRect(0, 0, width, clipRectF.top, outSidePaint);
        canvas.drawRect(clipRectF.right, clipRectF.top, width, clipRectF.bottom, outSidePaint);
        canvas.drawRect(0, clipRectF.bottom, width, height, outSidePaint);
        // Resets the stroke width on the shared paint, which drawLine may have narrowed to
        // lineWidth.
        cutPaint.setStrokeWidth(borderWidth);
        canvas.drawRect(clipRectF, cutPaint);

        //左上
        canvas.drawLine(clipRectF.left - borderWidth - cornerBorderWidth,
                clipRectF.top - borderWidth - cornerBorderWidth,
                clipRectF.left - borderWidth - cornerBorderWidth,
                clipRectF.top - borderWidth - cornerBorderWidth + cornerBorderLength, cutPaint);
        // Each corner mark is a vertical and a horizontal segment of cornerBorderLength from the
        // same vertex. The horizontal one starts borderWidth / 2 beyond the vertex, so with the
        // default butt caps it fills the square where the two thick strokes meet.
        canvas.drawLine(clipRectF.left - borderWidth - cornerBorderWidth - borderWidth / 2,
                clipRectF.top - borderWidth - cornerBorderWidth,
                clipRectF.left - borderWidth - cornerBorderWidth + cornerBorderLength,
                clipRectF.top - borderWidth - cornerBorderWidth, cutPaint);
        //左下
        canvas.drawLine(clipRectF.left - borderWidth - cornerBorderWidth,
                clipRectF.bottom + borderWidth + cornerBorderWidth,
                clipRectF.left - borderWidth - cornerBorderWidth,
                clipRectF.bottom + borderWidth + cornerBorderWidth - cornerBorderLength, cutPaint);
        canvas.drawLine(clipRectF.left - borderWidth - cornerBorderWidth - borderWidth / 2,
                clipRectF.bottom + borderWidth + cornerBorderWidth,
                clipRectF.left - borderWidth - cornerBorderWidth + cornerBorderLength,
                clipRectF.bottom + borderWidth + cornerBorderWidth, cutPaint);
        //右上
        canvas.drawLine(clipRectF.right + borderWidth + cornerBorderWidth,
                clipRectF.top - borderWidth - cornerBorderWidth,
                clipRectF.right + borderWidth + cornerBorderWidth,
                clipRectF.top - borderWidth - cornerBorderWidth + cornerBorderLength, cutPaint);
        // On the right side the horizontal segment runs leftward, so the half-width extension is
        // added to x instead of subtracted.
        canvas.drawLine(clipRectF.right + borderWidth + cornerBorderWidth + borderWidth / 2,
                clipRectF.top - borderWidth - cornerBorderWidth,
                clipRectF.right + borderWidth + cornerBorderWidth - cornerBorderLength,
                clipRectF.top - borderWidth - cornerBorderWidth, cutPaint);
        //右下
        canvas.drawLine(clipRectF.right + borderWidth + cornerBorderWidth ,
                clipRectF.bottom + borderWidth + cornerBorderWidth,
                clipRectF.right + borderWidth + cornerBorderWidth,
                clipRectF.bottom + borderWidth + cornerBorderWidth - cornerBorderLength, cutPaint);
        canvas.drawLine(clipRectF.right + borderWidth + cornerBorderWidth + borderWidth / 2,
                clipRectF.bottom + borderWidth + cornerBorderWidth,
                clipRectF.right + borderWidth + cornerBorderWidth - cornerBorderLength,
                clipRectF.bottom + borderWidth + cornerBorderWidth, cutPaint);
    }



    /**
     * Replaces the Options made in initView; once clipRectF exists its initial size and position
     * no longer depend on this.
     */
    public void setOptions(Options options) {
        this.options = options;
    }

    public boolean iconOntouch(MotionEvent event,RectF bounds) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // All four tests run, so if hit rectangles overlap on a small crop the later
                // corner wins, bottom-right last. A miss leaves action as it was, normally -1
                // after the last ACTION_UP.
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
            	// Previous minus current, so moving the finger right gives a negative disX.
            	// Example: actionX 300, finger at 310 gives disX -10, and left -= -10 moves the
            	// left edge 10 right.
            	float disX = actionX - event.getX();//x轴偏移量
            	float disY = actionY - event.getY();//y轴偏移量
            	switch (action) {
               	 case LEFT_TOP_ICON_ACTION:

               		 if (isSquare){
               			 // Signed minimum: dragging up-left with disX 10, disY 4 grows both edges
               			 // by 4; a mixed drag of disX 10, disY -5 gives -5 and shrinks both by 5.
               			 float horizontalDis = Math.min(disX, disY);//取水平垂直方向最小值
                        	clipRectF.left -= horizontalDis;
                        	clipRectF.top -= horizontalDis;
               		 }else {
                   		 clipRectF.left -= disX;
                		 clipRectF.top -= disY;
               		 }


                        break;
                   case LEFT_BOTTOM_ICON_ACTION:
                  		 if (isSquare){//正方形因为x轴y轴对称，所以取绝对值
                  			 // Uses the smaller magnitude and picks the direction from the signs:
                  			 // only finger moving left and down (disX > 0, disY < 0) grows
                  			 // outward. Example: disX 6, disY -8 moves left by -6 and bottom by
                  			 // +6; any other sign pair shrinks.
                  			 float horizontalDis = Math.min(Math.abs(disX), Math.abs(disY));//取水平垂直方向最小值
                  			 if (disX > 0 && disY < 0) {//控制左下角往左下移动
                              	clipRectF.left -= horizontalDis;
                              	clipRectF.bottom += horizontalDis;
							}else {//左下角往右上移动时
                              	clipRectF.left += horizontalDis;
                              	clipRectF.bottom -= horizontalDis;
							}
                  		 }else {
                   			 clipRectF.left -= disX;
                   			 clipRectF.bottom -= disY;
                  		 }

                        break;
                   case RIGHT_TOP_ICON_ACTION:

                  		 if (isSquare){
                  			 float horizontalDis = Math.min(Math.abs(disX), Math.abs(disY));//取水平垂直方向最小值
                  			 // Finger moving left and down (disX > 0, disY < 0) pulls this corner
                  			 // inward; every other sign pair grows it up and right by the smaller
                  			 // magnitude.
                  			 if (disX > 0 && disY < 0) {//控制右上角往左下移动
                              	clipRectF.right -= horizontalDis;
                              	clipRectF.top += horizontalDis;
							}else {//右上角往右上移动时
                              	clipRectF.right += horizontalDis;
                              	clipRectF.top -= horizontalDis;
							}
                  		 }else {
                      		 clipRectF.right -= disX;
                      		 clipRectF.top -= disY;
                  		 }

                        break;
                   case RIGHT_BOTTOM_ICON_ACTION:

                  		 if (isSquare){
                          	// Signed minimum again; positive deltas mean the finger moved up-left,
                          	// so both edges move inward.
                          	float horizontalDis = Math.min(disX, disY);//取水平垂直方向最小值
                          	clipRectF.right -= horizontalDis;
                          	clipRectF.bottom -= horizontalDis;
                  		 }else {
                   		 clipRectF.right -= disX;
                   		 clipRectF.bottom -= disY;
                  		 }

                        break;
                    default:
                        break;
                }
                // The clamp runs before the new position is stored and before redrawing, so the
                // drawn rectangle is always the clamped one.
                checkBroad(bounds);
                actionX = event.getX();
                actionY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                action = -1;
                break;
            default:
                break;
        }
        // Always consumes the event, including actions not handled here.
        return true;
    }

    /**
     * Clamps in a fixed order: height to min_height..max_height by moving the dragged corner's
     * edge, then top and bottom to padding and bounds, then the same for width, then the square
     * fix. Later steps win, so a padding or bounds clamp can leave a side below its minimum. With
     * action -1 no size rule applies but the edge clamps still do.
     */
    private void checkBroad(RectF bounds) {
        //区域高度的检测
        if (clipRectF.bottom - clipRectF.top < options.min_height){
            switch (action){
                case LEFT_TOP_ICON_ACTION:
                    // Example: min_height 200, top 500, bottom 650 while dragging top-left sets
                    // top to 450, keeping the opposite edge fixed.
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
        }else if (clipRectF.bottom - clipRectF.top > options.max_height){
            switch (action){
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
        //区域top的检测
        if (clipRectF.top < options.paddingHeight) {
            clipRectF.top = options.paddingHeight;
        }
        //区域bottom的检测
        if (clipRectF.bottom > height - options.paddingHeight) {
            clipRectF.bottom = height - options.paddingHeight;
        }

        //区域top的检测(是否超过bounds)
        if (clipRectF.top < bounds.top) {
            clipRectF.top = bounds.top;
        }
        //区域bottom的检测(是否超过bounds)
        if (clipRectF.bottom > bounds.bottom) {
            clipRectF.bottom = bounds.bottom;
        }

        //区域宽度的检测
        if (clipRectF.right - clipRectF.left < options.min_width){
            switch (action){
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
        }else if (clipRectF.right - clipRectF.left > options.max_width){
            switch (action){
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
        //区域left的检测
        if (clipRectF.left < options.paddingWidth) {
            clipRectF.left = options.paddingWidth;
        }
        //区域right的检测
        if (clipRectF.right > width - options.paddingWidth) {
            clipRectF.right = width - options.paddingWidth;
        }

        //区域left的检测(是否超过bounds)
        if (clipRectF.left < bounds.left) {
            clipRectF.left = bounds.left;
        }
        //区域right的检测(是否超过bounds)
        if (clipRectF.right > bounds.right) {
            clipRectF.right = bounds.right;
        }
        //正方形调整
        if (isSquare){
        	// Shortens the longer side to the shorter by moving the dragged corner's edge.
        	// Example: width 300, height 250 while dragging top-left sets left = right - 250.
        	if (clipRectF.width() != clipRectF.height()) {
				float min = Math.min(clipRectF.width(), clipRectF.height());
				switch (action) {
				case LEFT_TOP_ICON_ACTION:
					if (clipRectF.width() > clipRectF.height()) {
						clipRectF.left = clipRectF.right - min;
					} else {
						clipRectF.top = clipRectF.bottom - min;
					}
					break;
				case LEFT_BOTTOM_ICON_ACTION:
					if (clipRectF.height() > clipRectF.width()) {
						clipRectF.bottom = clipRectF.top + min;
					} else {
						clipRectF.left = clipRectF.right - min;
					}
					break;
				case RIGHT_TOP_ICON_ACTION:
					if (clipRectF.height() > clipRectF.width()) {
						clipRectF.top = clipRectF.bottom - min;
					} else {
						clipRectF.right = clipRectF.left + min;
					}
					break;
				case RIGHT_BOTTOM_ICON_ACTION:
					if (clipRectF.width() > clipRectF.height()) {
						clipRectF.right = clipRectF.left + min;
					} else {
						clipRectF.bottom = clipRectF.top + min;
					}
					break;
				}

			}
        }

    }

    /**
     * Unlike iconOntouch, the first matching corner wins and returns at once; the finger position
     * is recorded only on a miss.
     */
    public boolean isIconClick(MotionEvent event) {
        if (rects[0].contains((int) event.getX(), (int) event.getY())) {
            System.out.println("点击左上图标");
            action = LEFT_TOP_ICON_ACTION;
            return true;
        }
        if (rects[1].contains((int) event.getX(), (int) event.getY())) {
            System.out.println("点击左下图标");
            action = LEFT_BOTTOM_ICON_ACTION;
            return true;
        }
        if (rects[2].contains((int) event.getX(), (int) event.getY())) {
            System.out.println("点击右上图标");
            action = RIGHT_TOP_ICON_ACTION;
            return true;
        }
        if (rects[3].contains((int) event.getX(), (int) event.getY())) {
            System.out.println("点击右下图标");
            action = RIGHT_BOTTOM_ICON_ACTION;
            return true;
        }
        actionX = event.getX();
        actionY = event.getY();
        return false;
    }

    /**
     * Returns the live rectangle, so changes made by the caller move the crop directly, with no
     * clamping.
     */
    public RectF getClipRectF() {
        return clipRectF;
    }

    /**
     * A non-null value skips the centring in onDraw, and the third-line positions are not
     * recomputed; null makes the next draw centre a fresh rectangle.
     */
    public void setClipRectF(RectF clipRectF) {
        this.clipRectF = clipRectF;
        invalidate();
    }

	public boolean isSquare() {
		return isSquare;
	}

	/**
	 * Does not reshape the current rectangle or redraw; square mode first applies on the next move
	 * through checkBroad.
	 */
	public void setSquare(boolean isSquare) {
		this.isSquare = isSquare;
	}

}
