/*
 * Builds ready-made property animations for a View. Each animation is returned unstarted with a
 * duration of 2000 ms, and the caller starts it. tada runs a shrink and a rotation wobble together
 * on one animator; alpha fades the view up and back down with keyframes.
 */
package com.veldatix.commonlibrary.base.utils;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.util.Property;
import android.view.View;

public class AnimationUtils {

    /**
     * 抖动动画
     */
    public static ObjectAnimator tada(View view) {
        // Default amplitude of 5 degrees; tada multiplies it by 3, so the view swings ±15°.
        return tada(view, 5f);
    }

    /**
     * Alpha rises from 0.1 to full at 30% of the run, holds until 70%, then drops back to 0.1.
     * Over 2000 ms the view is fully opaque from 600 ms to 1400 ms and ends nearly transparent
     * rather than at its starting alpha.
     */
    public static ObjectAnimator alpha(View view) {
        PropertyValuesHolder rotat90 = PropertyValuesHolder.ofKeyframe(View.ALPHA,
                Keyframe.ofFloat(0f, 0.1f),
                Keyframe.ofFloat(0.1f, 0.5f),
                Keyframe.ofFloat(0.2f, 0.7f),
                Keyframe.ofFloat(0.3f, 1.0f),
                Keyframe.ofFloat(0.4f, 1.0f),
                Keyframe.ofFloat(0.5f, 1.0f),
                Keyframe.ofFloat(0.6f, 1.0f),
                Keyframe.ofFloat(0.7f, 1.0f),
                Keyframe.ofFloat(0.8f, 0.7f),
                Keyframe.ofFloat(0.9f, 0.5f),
                Keyframe.ofFloat(1f, 0.1f));
        return ObjectAnimator.ofPropertyValuesHolder(view, rotat90).setDuration(2000);
    }

    /**
     * 抖动动画
     *
     * @param shakeDegrees 角度
     */
    public static ObjectAnimator tada(View view, float shakeDegrees) {
        // Scale X and Y use the same keyframes: the view drops to 70% for the first 30%, then
        // grows through 80% and 90%, and is back at full size at the end.
        PropertyValuesHolder scaleXValue = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                Keyframe.ofFloat(0f, 1f), Keyframe.ofFloat(.1f, 0.7f), Keyframe.ofFloat(.2f, 0.7f),
                Keyframe.ofFloat(.3f, 0.7f), Keyframe.ofFloat(.4f, 0.8f), Keyframe.ofFloat(.5f, 0.8f),
                Keyframe.ofFloat(.6f, 0.8f), Keyframe.ofFloat(.7f, 0.9f), Keyframe.ofFloat(.8f, 0.9f),
                Keyframe.ofFloat(.9f, 0.9f), Keyframe.ofFloat(1f, 1f));
        PropertyValuesHolder scaleYValue = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                Keyframe.ofFloat(0f, 1f), Keyframe.ofFloat(.1f, 0.7f), Keyframe.ofFloat(.2f, 0.7f),
                Keyframe.ofFloat(.3f, 0.7f), Keyframe.ofFloat(.4f, 0.8f), Keyframe.ofFloat(.5f, 0.8f),
                Keyframe.ofFloat(.6f, 0.8f), Keyframe.ofFloat(.7f, 0.9f), Keyframe.ofFloat(.8f, 0.9f),
                Keyframe.ofFloat(.9f, 0.9f), Keyframe.ofFloat(1f, 1f));
        // Rotation alternates between -3 and +3 times shakeDegrees at each tenth after the first,
        // then returns to 0 so the view comes to rest upright; with 5 this gives -15°, -15°, +15°,
        // -15° and so on.
        PropertyValuesHolder rotateValue = PropertyValuesHolder.ofKeyframe(View.ROTATION,
                Keyframe.ofFloat(0f, 0f), Keyframe.ofFloat(.1f, -3f * shakeDegrees),
                Keyframe.ofFloat(.2f, -3f * shakeDegrees), Keyframe.ofFloat(.3f, 3f * shakeDegrees),
                Keyframe.ofFloat(.4f, -3f * shakeDegrees), Keyframe.ofFloat(.5f, 3f * shakeDegrees),
                Keyframe.ofFloat(.6f, -3f * shakeDegrees), Keyframe.ofFloat(.7f, 3f * shakeDegrees),
                Keyframe.ofFloat(.8f, -3f * shakeDegrees), Keyframe.ofFloat(.9f, 3f * shakeDegrees),
                Keyframe.ofFloat(1f, 0));
        return ObjectAnimator.ofPropertyValuesHolder(view, scaleXValue, scaleYValue, rotateValue).setDuration(2000);
    }
}
