/*
 * Freehand stroke: the constructor starts a path at the touch point, each accepted move appends a
 * smoothed quadratic segment, and drawing strokes that path with a round-capped paint. Ending adds
 * nothing, so the stroke stops at the midpoint of the last segment.
 */
package com.veldatix.movepen.whiteboard.action;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class MyPath extends Action {

    private float lastX;
    private float lastY;
    private Path path;
    private Paint paint;

    public MyPath(Float x, Float y, Integer color, Float size) {
        super(x, y, color, size);
        this.lastX = x;
        this.lastY = y;
        path = new Path();
        path.reset();
        path.moveTo(x, y);
    }

    @Override
    public boolean isSequentialAction(){
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (null != canvas) {
            // The paint is created on the first draw and reused afterwards.
            if (null == paint) {
                try {
                    paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setDither(true);
                    paint.setColor(color);
                    paint.setStrokeWidth(size);

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    PorterDuffXfermode xfermode_shape_pen = new PorterDuffXfermode(
                            PorterDuff.Mode.SRC_OVER
                    );
                    paint.setXfermode(xfermode_shape_pen);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void onMove(float x, float y) {
        // The tolerance is per axis: a move from (0,0) to (2,2) is ignored, while one to (3,0)
        // adds a segment.
        float dx = Math.abs(x - lastX), dy = Math.abs(y - lastY);
        if (dx >= 3 || dy >= 3) {// 当手的移动距离大于等于容差值时才画
            // Using the previous raw point as control and the midpoint as end joins segments
            // smoothly; e.g. last (0,0), now (10,4) ends at (5,2).
            float cX = (lastX + x) / 2;
            float cY = (lastY + y) / 2;

            // 二次贝塞尔，实现平滑曲线；lastX, lastY为操作点，cX, cY为终点
            path.quadTo(lastX, lastY, cX, cY);
            // Only accepted points advance lastX/lastY, so small moves add up until one crosses
            // the tolerance.
            lastX = x;
            lastY = y;
        }
    }

    @Override
    public void onEnd(float x, float y) {

    }

}
