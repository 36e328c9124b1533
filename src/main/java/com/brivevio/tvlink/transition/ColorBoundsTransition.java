package com.brivevio.tvlink.transition;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.transition.ChangeBounds;
import android.transition.TransitionValues;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * <p>Implementation of ChangeBounds Transition that adds color animation support. Since this is based
 * on the android transition framework only Lollipop and later are supported.</p>
 */
@TargetApi(21)
public class ColorBoundsTransition extends ChangeBounds {

    // colors to animate from and to
    private int startColor = Color.WHITE;
    private int endColor = Color.BLACK;

    /**
     * <p>Sets the start and ending colors.</p>
     * @param start to transition from
     * @param end to transition to
     */
    public void setColors(int start, int end) {
        // The colors are read when createAnimator runs, so set them before the transition starts.
        // Without a call here the defaults animate from white to black.
        startColor = start;
        endColor = end;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        Animator baseAnimator = super.createAnimator(sceneRoot, startValues, endValues);
        Animator combinedAnimator = baseAnimator;
        // Only RelativeLayout targets get the color animation, played together with the bounds
        // change. Any other view, or a change without a bounds animator, gets the plain
        // ChangeBounds result unchanged.
        if(baseAnimator != null && endValues != null && endValues.view != null && endValues.view instanceof RelativeLayout) {
            // "backgroundColor" is resolved by reflection to setBackgroundColor on the target
            // view. ArgbEvaluator blends each color channel separately, which interpolating the
            // packed int directly would not do.
            final ObjectAnimator colorAnimator = ObjectAnimator.ofObject(endValues.view, "backgroundColor", new ArgbEvaluator(), startColor, endColor);
            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(baseAnimator, colorAnimator);
            combinedAnimator = animatorSet;
        }
        return combinedAnimator;
    }
}
