/*
 * Zooms by setting the view's own scaleX and scaleY from a ScaleGestureDetector, so the picture
 * grows about the view's pivot.
 */
package com.veldatix.common_component_compileimage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Picture of the browse screen that zooms between 1x and 4x with two fingers.
 */
public class ZoomImageView extends ImageView {
    private final ScaleGestureDetector detector;
    private float scale = 1f;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Pinch factors multiply and are then clamped: at 3.5, a factor of 1.5 gives 5.25,
                // which is held to 4.
                scale = Math.max(1f, Math.min(4f, scale * d.getScaleFactor()));
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        // Once the picture is zoomed, the parent is asked not to take the touch, so a drag doesn't
        // turn the page.
        if (scale > 1f) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }
}
