/*
 * Keeps one Matrix and a zoom factor, applying every fit, zoom and pan to the matrix and pushing
 * it to the ImageView. Touches feed a ScaleGestureDetector for pinches and a GestureDetector for
 * scrolls, double taps and flings; panning and flinging only act while zoomed above 1. Animations
 * run through the step runnable every 16 ms with the elapsed time until update returns false. The
 * optional listener hears each scale, position and touch.
 */
package com.veldatix.ebagteacher.imagebrowser.gestureimage;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Picture that fits the view and zooms (pinch, double tap), pans while zoomed and keeps moving
 * after a fling through FlingAnimation.
 */
public class GestureImageView extends ImageView {

    private static final float MAX_SCALE = 5f;

    private final Matrix matrix = new Matrix();
    /**
     * Relative to the fitted picture: 1 means fitted, and the drawn pixel scale is this value
     * times the fit factor.
     */
    private float scale = 1f;
    private GestureImageViewListener listener;
    private Animation animation;
    private long lastFrame;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            // Passes the milliseconds since the previous frame. A false from update, or an
            // animation cleared to null (as fit does), ends the loop at this run.
            if (animation != null && animation.update(GestureImageView.this, now - lastFrame)) {
                lastFrame = now;
                // 16 ms gives roughly 60 frames per second.
                postDelayed(this, 16);
            } else {
                animation = null;
            }
        }
    };

    public GestureImageView(Context context) {
        this(context, null);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With MATRIX, the ImageView draws using the matrix set here instead of fitting the
        // picture itself.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The factor is the change since the previous scale event, so successive factors
                // multiply through zoom.
                zoom(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scale > 1f) {
                    // Scroll distances are the previous position minus the current one, so the
                    // signs are flipped to make the picture follow the finger.
                    move(-dx, -dy);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap toggles between the fitted view and twice that size, centred on the
                // tapped point.
                if (scale > 1f) {
                    fit();
                } else {
                    zoom(2f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (scale > 1f) {
                    FlingAnimation fling = new FlingAnimation();
                    fling.setVelocityX(vx);
                    fling.setVelocityY(vy);
                    fling.setListener(new FlingAnimationListener() {
                        @Override
                        public void onMove(float x, float y) {
                            // Each fling step moves the picture by the offsets the animation hands
                            // over.
                            move(x, y);
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
                    animate(fling);
                }
                return true;
            }
        });
    }

    public void setGestureImageViewListener(GestureImageViewListener listener) {
        this.listener = listener;
    }

    public float getScale() {
        return scale;
    }

    public void animate(Animation animation) {
        this.animation = animation;
        lastFrame = System.currentTimeMillis();
        // Dropping any pending step first keeps a single loop running when a new animation
        // replaces an old one.
        removeCallbacks(step);
        postDelayed(step, 16);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Every new picture starts fitted, discarding the previous zoom.
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A change in view size, such as a screen turn, refits the picture and resets the zoom.
        fit();
    }

    /** Shows the whole picture centred in the view, at scale 1. */
    public void fit() {
        Drawable d = getDrawable();
        animation = null;
        scale = 1f;
        // With no picture, no laid-out width or no known picture width, the matrix is left alone,
        // but scale is still reset to 1.
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) {
            return;
        }
        // CENTER scales uniformly so the whole picture fits. For example, a 2000x1000 picture in a
        // 1000x1000 view becomes 1000x500, placed 250 px from the top.
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
        if (listener != null) {
            listener.onScale(scale);
        }
    }

    private void zoom(float factor, float focusX, float focusY) {
        // Clamped to the range 1 to 5: scale 4 with factor 1.5 gives 5. Anything that ends at 1
        // refits instead, so zooming out lands exactly centred.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        if (target == 1f) {
            fit();
            return;
        }
        // Scales by the ratio of new to old around the focus point; for example, going from 2 to 3
        // posts 1.5.
        matrix.postScale(target / scale, target / scale, focusX, focusY);
        scale = target;
        setImageMatrix(matrix);
        if (listener != null) {
            listener.onScale(scale);
        }
    }

    private void move(float dx, float dy) {
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
        if (listener != null) {
            float[] v = new float[9];
            matrix.getValues(v);
            // The listener gets the picture's top-left corner in view pixels.
            listener.onPosition(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Decided once per gesture, at touch-down, from the scale at that moment.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // while zoomed the pager must not take the drag
            getParent().requestDisallowInterceptTouchEvent(scale > 1f);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (listener != null) {
            listener.onTouch(event.getX(), event.getY());
        }
        // Returning true claims the whole gesture, so both detectors receive every later event of
        // it.
        return true;
    }
}
