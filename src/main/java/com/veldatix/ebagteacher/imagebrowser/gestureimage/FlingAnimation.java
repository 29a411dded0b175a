/*
 * Turns a fling into a series of decaying moves: each update converts the elapsed time and current
 * velocity into an x and y offset, hands it to the listener, then shrinks the velocity by factor.
 * Velocities must be set before the first update. The last onMove is followed by onComplete in the
 * same call.
 */
package com.veldatix.ebagteacher.imagebrowser.gestureimage;

public class FlingAnimation implements Animation {
    private FlingAnimationListener listener;

    private float velocityX, velocityY;
    /**
     * Per-step multiplier: at 0.95, a velocity of 1000 becomes 950 after one update and about 599
     * after ten.
     */
    private float factor = 0.95f;
    private float threshold = 10f;

    @Override
    public boolean update(GestureImageView view, long time) {
        // Time is divided by 1000, so velocity 1000 over a time of 16 gives an offset of 16.
        float offsetX = time / 1000f * velocityX;
        float offsetY = time / 1000f * velocityY;

        velocityX *= factor;
        velocityY *= factor;

        // Both axes must stay above 10 to continue, so a purely horizontal fling with velocityY 0
        // ends after its first step.
        boolean more = Math.abs(velocityX) > threshold && Math.abs(velocityY) > threshold;
        if (listener != null) {
            listener.onMove(offsetX, offsetY);
            if (!more) {
                listener.onComplete();
            }
        }

        return more;
    }

    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    public void setFactor(float factor) {
        this.factor = factor;
    }

    public void setListener(FlingAnimationListener listener) {
        this.listener = listener;
    }
}
