package com.brivevio.tvlink.ui;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.util.ColorUtils;

/**
 * Every helper follows one rule. It animates when animateSimple or animateComplex is
 * set, and otherwise applies the end state at once. The quickRefresh overloads animate only when
 * animateComplex is set.
 */
@SuppressLint("NewApi")
public final class Animations {

    /**
     * Called once when the end state has been applied, on both the animated and the immediate path
     * of the helpers that accept it.
     */
    public interface AnimationEventListener {
        void onAnimationFinished();
    }

    /**
     * Shared by every view Animation here so they all ease the same way. The ObjectAnimator
     * helpers do not use it.
     */
    private static Interpolator getInterpolator() {
        return new FastOutSlowInInterpolator();
    }

    /**
     * Same as the full overload with quickRefresh false.
     */
    public static void repos(View v,
                             float fromX, float fromY,
                             int fromWidth, int fromHeight,
                             float toX, float toY,
                             int toWidth, int toHeight,
                             AnimationEventListener l,
                             int speed,
                             ExtendedApp.AnimationConfig conf) {

        repos(v, fromX, fromY, fromWidth,
                fromHeight, toX, toY, toWidth,
                toHeight, l, speed, conf, false);
    }

    /**
     * Moves and resizes the view together. The view needs layout params. A null view or config
     * makes the call do nothing, and the listener is not called.
     */
    public static void repos(final View v,
                final float fromX, final float fromY,
                final int fromWidth, final int fromHeight,
                final float toX, final float toY,
                final int toWidth, final int toHeight,
                final AnimationEventListener l,
                final int speed,
                final ExtendedApp.AnimationConfig conf,
                final boolean quickRefresh) {

        // With quickRefresh the view only animates when animateComplex is set; otherwise it
        // jumps to the target and the listener runs synchronously.
        if (v != null && conf != null) {
            // if no animations are enabled then simply apply the final state and return
            if ((!conf.animateComplex && !conf.animateSimple) || (quickRefresh && !conf.animateComplex)) {
                // make sure visibility is set to true
                v.setVisibility(View.VISIBLE);

                // set the new width & height
                v.getLayoutParams().height = toHeight;
                v.getLayoutParams().width = toWidth;

                v.setX(toX);
                v.setY(toY);

                if (l != null) {
                    l.onAnimationFinished();
                }

                return;
            }

            // start with a height of at least 1
            final int starting = ((fromHeight < 1) ? 1 : fromHeight);

            // make sure visibility is set to true
            v.getLayoutParams().height = starting;
            v.setVisibility(View.VISIBLE);

            // Each axis stores a direction flag and a positive distance, and a mid frame moves
            // from the start by distance times time. For example, fromX 100 and toX 40 give a
            // distance of 60 and x = 70 at time 0.5.
            final boolean backwardsWidth = (toWidth < fromWidth);
            final boolean backwardsHeight = (toHeight < fromHeight);
            final boolean backwardsX = (toX < fromX);
            final boolean backwardsY = (toY < fromY);

            final float diffWidth = (backwardsWidth ? (fromWidth - toWidth) : (toWidth - fromWidth));
            final float diffHeight = (backwardsHeight ? (fromHeight - toHeight) : (toHeight - fromHeight));
            final float diffX = (backwardsX ? fromX - toX : toX - fromX);
            final float diffY = (backwardsY ? fromY - toY : toY - fromY);

            Animation a = new Animation() {

                private boolean called = false;

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    // The final frame writes the exact targets so truncation cannot leave the view
                    // a pixel short. The flag keeps the listener to a single call even if this
                    // frame is applied again.
                    if (interpolatedTime == 1) {
                        v.getLayoutParams().height = toHeight;
                        v.getLayoutParams().width = toWidth;

                        v.setX(toX);
                        v.setY(toY);

                        if (l != null && !called) {
                            called = true;
                            l.onAnimationFinished();
                        }

                    } else {
                        // Width and height are truncated to whole pixels. From 100 to 50 at time
                        // 0.3 this gives 85.
                        float curWidth = backwardsWidth ? (fromWidth - (diffWidth * interpolatedTime)) : (fromWidth + (diffWidth * interpolatedTime));
                        float curHeight = backwardsHeight ? (fromHeight - (diffHeight * interpolatedTime)) : (fromHeight + (diffHeight * interpolatedTime));
                        float curX = backwardsX ? fromX - (diffX * interpolatedTime) : fromX + (diffX * interpolatedTime);
                        float curY = backwardsY ? fromY - (diffY * interpolatedTime) : fromY + (diffY * interpolatedTime);

                        v.getLayoutParams().width = (int) curWidth;
                        v.getLayoutParams().height = (int) curHeight;

                        v.setX(curX);
                        v.setY(curY);
                    }

                    // Issue a request layout so the layout manager will know how to draw the sizes
                    v.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    // Returning true tells the framework the view's bounds change during the
                    // animation, so redraws are not limited to the original area.
                    return true;
                }
            };

            a.setInterpolator(getInterpolator());
            // The duration is in milliseconds. Animation.setDuration rejects a negative value, and
            // a duration of 0 applies the final frame on the first draw.
            a.setDuration(speed);
            v.startAnimation(a);
        }
    }

    public static void actionColoring(Activity activity, View v,
                                      boolean ignoreNavigationColoring,
                                      int fromColor,
                                      int fromStatusColor,
                                      int fromNavigationColor,
                                      int toColor,
                                      int toStatusColor,
                                      int toNavigationColor,
                                      int speed,
                                      ExtendedApp.AnimationConfig conf) {
        // Status and navigation bar colours can only be set from API 21. Older devices get only
        // the view background transition.
        if (Build.VERSION.SDK_INT >= 21) {
            lollipopActionColoring(activity, v, ignoreNavigationColoring, fromColor,
                    fromStatusColor, fromNavigationColor, toColor, toStatusColor, toNavigationColor,
                    speed, conf);
        } else {
            preLollipopActionColoring(v, fromColor, toColor, speed, conf);
        }
    }

    /**
     * Colours the view background and, when the settings allow, the status and navigation bars.
     * ignoreNavigationColoring leaves the navigation bar untouched on every path.
     */
    @SuppressLint("NewApi")
    @TargetApi(21)
    private static void lollipopActionColoring(Activity activity, final View v,
                                               final boolean ignoreNavigationColoring,
                                               final int fromColor,
                                               final int fromStatusColor,
                                               final int fromNavigationColor,
                                               final int toColor,
                                               final int toStatusColor,
                                               final int toNavigationColor,
                                               final int speed,
                                               final ExtendedApp.AnimationConfig conf) {

        if (v != null && conf != null && activity != null && Build.VERSION.SDK_INT >= 21) {

            // The application object must be an ExtendedApp; any other Application class makes
            // this cast throw.
            ExtendedApp ea = (ExtendedApp) activity.getApplicationContext();

            // Both flags are read once per call, so a settings change made while the animation
            // runs only applies from the next call.
            final boolean setStatusColor = ea.isEnabled(105);
            final boolean setNavigationColor = ea.isEnabled(106);
            final Window window = activity.getWindow();

            if (conf.animateSimple || conf.animateComplex) {
                // The start colour is applied before the animation starts, so the view shows it
                // even before the first frame is drawn.
                v.setBackgroundColor(fromColor);

                Animation a = new Animation() {

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {

                        if (interpolatedTime == 1) {
                            // set the main background color
                            v.setBackgroundColor(toColor);

                            if (setStatusColor) {
                                // set the status and navigation bar colors
                                window.setStatusBarColor(toStatusColor);
                            }

                            if (setNavigationColor && (!ignoreNavigationColoring)) {
                                window.setNavigationBarColor(toNavigationColor);
                            }

                        } else {

                            // first get a blend between the to and from colors and apply to the background view
                            v.setBackgroundColor(ColorUtils.blendColors(toColor, fromColor, interpolatedTime));

                            if (setStatusColor) {
                                // set the status and navigation bar colors
                                window.setStatusBarColor(ColorUtils.blendColors(toStatusColor, fromStatusColor, interpolatedTime));
                            }

                            if (setNavigationColor && (!ignoreNavigationColoring)) {
                                window.setNavigationBarColor(ColorUtils.blendColors(toNavigationColor, fromNavigationColor, interpolatedTime));
                            }
                        }
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return false;
                    }
                };

                a.setInterpolator(getInterpolator());
                a.setDuration(speed);
                v.startAnimation(a);
            } else {
                // set the main background color
                v.setBackgroundColor(toColor);

                if (setStatusColor) {
                    // set the status and navigation bar colors
                    window.setStatusBarColor(toStatusColor);
                }

                if (setNavigationColor && (!ignoreNavigationColoring)) {
                    window.setNavigationBarColor(toNavigationColor);
                }

            }
        }
    }

    /**
     * Older platforms only get the background transition; the status and navigation colours passed
     * to actionColoring are dropped.
     */
    private static void preLollipopActionColoring(final View v,
                                               final int fromColor,
                                               final int toColor,
                                               final int speed,
                                               final ExtendedApp.AnimationConfig conf) {

        if (v != null && conf != null) {

            if (conf.animateComplex || conf.animateSimple) {
                v.setBackgroundColor(fromColor);

                Animation a = new Animation() {

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {

                        if (interpolatedTime == 1) {
                            v.setBackgroundColor(toColor);
                        } else {

                            // first get a blend between the to and from colors and apply to the background view
                            int blend = ColorUtils.blendColors(toColor, fromColor, interpolatedTime);

                            v.setBackgroundColor(blend);
                        }
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return false;
                    }
                };

                a.setInterpolator(getInterpolator());
                a.setDuration(speed);
                v.startAnimation(a);
            } else {
                // set the main background color
                v.setBackgroundColor(toColor);
            }
        }
    }

    public static void floatingActionButtonColor(final FloatingActionButton button,
                                                 final int[] toSet,
                                                 final int speed,
                                                 final ExtendedApp.AnimationConfig conf) {
        if (button != null && toSet != null && conf != null) {

            if (conf.animateSimple || conf.animateComplex) {
                // if the button currently has a background tint already
                // get that color & use it as the from color
                final int fromColor;
                ColorStateList tintList = button.getBackgroundTintList();
                if (tintList != null) {
                    fromColor = tintList.getDefaultColor();
                } else {
                    // Without an existing tint the start colour equals the target, so every mid
                    // frame already shows the target colour. toSet must hold at least one colour,
                    // because element 0 is read here and in every frame.
                    fromColor = toSet[0];
                }

                Animation a = new Animation() {

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {

                        // Only the final frame passes the whole array to ViewHelper.styleButton.
                        // Earlier frames change just the background tint, from element 0.
                        if (interpolatedTime == 1) {
                            // use the styleButton method to set the fab colors
                            ViewHelper.styleButton(button, toSet, null, null);

                        } else {

                            // since this animation involves only 1 color
                            // and doesn't require the full style, just update the tint
                            int color = ColorUtils.blendColors(toSet[0], fromColor, interpolatedTime);

                            button.setBackgroundTintList(ColorStateList.valueOf(color));
                        }
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return false;
                    }
                };

                a.setInterpolator(getInterpolator());
                a.setDuration(speed);
                button.startAnimation(a);
            } else {
                // use the styleButton method to set the entire button's style
                ViewHelper.styleButton(button, toSet, null, null);
            }
        }
    }

    @TargetApi(21)
    public static void seekBarColor(final SeekBar seekBar,
                                    final int bgFrom,
                                    final int primaryFrom,
                                    final int bg,
                                    final int primary,
                                    final int speed,
                                    final ExtendedApp.AnimationConfig conf) {
        // Below API 21 the method does nothing at all, not even applying the final colours.
        if (Build.VERSION.SDK_INT >= 21) {

            if (seekBar != null && conf != null) {

                // SRC_IN keeps each drawable's shape and alpha and replaces its colour with the
                // tint. The modes are set before both branches, so the immediate assignment below
                // is tinted the same way.
                seekBar.setBackgroundTintMode(PorterDuff.Mode.SRC_IN);
                seekBar.setProgressBackgroundTintMode(PorterDuff.Mode.SRC_IN);
                seekBar.setThumbTintMode(PorterDuff.Mode.SRC_IN);
                seekBar.setProgressTintMode(PorterDuff.Mode.SRC_IN);

                if (conf.animateComplex || conf.animateSimple) {

                    Animation a = new Animation() {

                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {

                            if (interpolatedTime == 1) {

                                seekBar.setBackgroundTintList(ColorStateList.valueOf(bg));
                                seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(bg));

                                seekBar.setThumbTintList(ColorStateList.valueOf(primary));
                                seekBar.setProgressTintList(ColorStateList.valueOf(primary));

                            } else {

                                // blendColors is always called with the target colour first and
                                // the start colour second in this class; keep that order when
                                // adding calls.
                                int bgColor = ColorUtils.blendColors(bg, bgFrom, interpolatedTime);
                                int primaryColor = ColorUtils.blendColors(primary, primaryFrom, interpolatedTime);

                                seekBar.setBackgroundTintList(ColorStateList.valueOf(bgColor));
                                seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(bgColor));

                                seekBar.setThumbTintList(ColorStateList.valueOf(primaryColor));
                                seekBar.setProgressTintList(ColorStateList.valueOf(primaryColor));
                            }
                        }

                        @Override
                        public boolean willChangeBounds() {
                            return false;
                        }
                    };

                    a.setInterpolator(getInterpolator());
                    a.setDuration(speed);
                    seekBar.startAnimation(a);
                } else {
                    seekBar.setBackgroundTintList(ColorStateList.valueOf(bg));
                    seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(bg));

                    seekBar.setThumbTintList(ColorStateList.valueOf(primary));
                    seekBar.setProgressTintList(ColorStateList.valueOf(primary));
                }
            }
        }
    }

    @TargetApi(21)
    public static void progressBarColor(final ProgressBar bar, final int from, final int to, final int speed, final ExtendedApp.AnimationConfig conf) {
        // Below API 21 the bar keeps its current colour because nothing is applied.
        if (Build.VERSION.SDK_INT >= 21) {

            if (bar != null && conf != null) {

                // SRC_IN recolours the indeterminate drawable while keeping its shape and alpha.
                bar.setIndeterminateTintMode(PorterDuff.Mode.SRC_IN);

                if (conf.animateComplex || conf.animateSimple) {

                    Animation a = new Animation() {

                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {

                            if (interpolatedTime == 1) {

                                bar.setIndeterminateTintList(ColorStateList.valueOf(to));

                            } else {

                                bar.setIndeterminateTintList(ColorStateList.valueOf(ColorUtils.blendColors(to, from, interpolatedTime)));
                            }
                        }

                        @Override
                        public boolean willChangeBounds() {
                            return false;
                        }
                    };

                    a.setInterpolator(getInterpolator());
                    a.setDuration(speed);
                    bar.startAnimation(a);
                } else {
                    bar.setIndeterminateTintList(ColorStateList.valueOf(to));
                }
            }
        }
    }

    /**
     * The colour goes through setCardBackgroundColor, so the card keeps its own rounded background
     * and only its colour changes.
     */
    public static void cardBackgroundColor(final CardView card, final int fromColor, final int toColor, final int speed, final ExtendedApp.AnimationConfig conf) {
        if (card != null && conf != null) {
            if (conf.animateSimple || conf.animateComplex) {
                Animation a = new Animation() {

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {

                        if (interpolatedTime == 1) {

                            // set the main background color
                            card.setCardBackgroundColor(toColor);

                        } else {

                            // first get a blend between the to and from colors and apply to the background view
                            card.setCardBackgroundColor(ColorUtils.blendColors(toColor, fromColor, interpolatedTime));
                        }
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return false;
                    }
                };

                a.setInterpolator(getInterpolator());
                a.setDuration(speed);
                card.startAnimation(a);
            } else {
                // set the main background color
                card.setCardBackgroundColor(toColor);
            }
        }
    }

    // use this method to animate the change between two colors
    public static void backgroundColor(final View v, final int from, final int to, final int speed, final ExtendedApp.AnimationConfig conf) {
        backgroundColor(v, from, to, speed, conf, false);
    }

    public static void backgroundColor(final View v, final int from, final int to, final int speed, final ExtendedApp.AnimationConfig conf, final boolean quickRefresh) {
        if (v != null && conf != null) {
            // With quickRefresh the colour only animates when animateComplex is set;
            // animateSimple alone then jumps straight to the target.
            if ((!conf.animateComplex && !conf.animateSimple) || (quickRefresh && !conf.animateComplex)) {
                // set the main background color
                v.setBackgroundColor(to);
            } else {
                try {
                    // The "backgroundColor" property reaches View.setBackgroundColor by name, and
                    // ArgbEvaluator blends the four channels separately. This path uses the
                    // animator's default easing, not getInterpolator(). Any exception from
                    // building or starting the animator is swallowed.
                    ObjectAnimator.ofObject(v, "backgroundColor", new ArgbEvaluator(), from, to)
                        .setDuration(speed)
                        .start();

                } catch (Throwable e) {
                    // ignore
                }
            }
        }
    }

    // use this method to animate the change between two colors
    public static void textColor(final View v, final int from, final int to, final int speed, final ExtendedApp.AnimationConfig conf) {
        textColor(v, from, to, speed, conf, false);
    }

    public static void textColor(final View v, final int from, final int to, final int speed, final ExtendedApp.AnimationConfig conf, final boolean quickRefresh) {
        if (v != null && v instanceof TextView && conf != null) {
            if ((!conf.animateComplex && !conf.animateSimple) || (quickRefresh && !conf.animateComplex)) {

                // set the text color
                ((TextView) v).setTextColor(to);
            } else {

                try {
                    // "textColor" resolves to TextView.setTextColor(int); the instanceof check
                    // above guarantees the target has that setter.
                    ObjectAnimator.ofObject(v, "textColor", new ArgbEvaluator(), from, to)
                        .setDuration(speed)
                        .start();

                } catch (Throwable e) {
                    // ignore
                }
            }
        }
    }

    public static void flipRotate(final View v, final int speed, final ExtendedApp.AnimationConfig conf) {

        // Any exception in the flip is swallowed, so a failing view keeps whatever rotation it had
        // at that point.
        try {
            if (v != null && conf != null) {

                v.setVisibility(View.VISIBLE);

                // remember the rotation the flip starts from
                final float currentRotation = v.getRotation();

                if (conf.animateComplex || conf.animateSimple) {

                    // if a rotation is currently running, stop it
                    Animation a;
                    a = v.getAnimation();

                    // Only an animation that has started and not yet ended is cancelled. A
                    // finished animation still attached to the view is replaced without touching
                    // the rotation.
                    if (a != null && a.hasStarted() && !a.hasEnded()) {
                        a.cancel();

                        // determine whether or not we need to jump to 0 vs 180 degrees
                        if (v.getRotation() >= 180) {
                            v.setRotation(0);
                        } else {
                            v.setRotation(180);
                        }
                    }

                    final float startRotation = v.getRotation();

                    a = new Animation() {

                        @Override
                        public void applyTransformation(float interpolatedTime, Transformation t) {

                            if (interpolatedTime == 1) {
                                // set the final rotation
                                v.setRotation(startRotation + 180);

                            } else {
                                v.setRotation(startRotation + (180 * interpolatedTime));
                            }
                        }

                        @Override
                        public boolean willChangeBounds() {
                            return false;
                        }
                    };

                    a.setInterpolator(getInterpolator());
                    a.setDuration(speed);
                    v.startAnimation(a);
                } else {
                    v.setRotation(currentRotation + 180);
                }
            }
        } catch (Throwable e) {

            // ignore
        }
    }

    public static void rightAngleRotation(final View v, final float rotationIncrease, final int speed, final ExtendedApp.AnimationConfig conf) {
        if (v != null && conf != null) {

            final float currentRotation = v.getRotation();

            v.setVisibility(View.VISIBLE);

            if (conf.animateSimple || conf.animateComplex) {

                // Failures while cancelling or starting are swallowed. The rotation is then left
                // where the cancel step put it.
                try {
                    // if a rotation is currently running, stop it
                    Animation a = v.getAnimation();
                    if (a != null) {
                        if (a.hasStarted() && !a.hasEnded()) {
                            a.cancel();

                            // determine which angle to set the rotation to
                            float newAngle;
                            final float curRot = v.getRotation();

                            // A cancelled rotation snaps up to the next right angle. For example,
                            // 45 becomes 90, 200 becomes 270, exactly 90 stays 90, and anything
                            // above 270 becomes 0.
                            if (curRot > 270) {
                                newAngle = 0F;
                            } else if (curRot > 180) {
                                newAngle = 270F;
                            } else if (curRot > 90) {
                                newAngle = 180F;
                            } else {
                                newAngle = 90F;
                            }

                            v.setRotation(newAngle);
                        }
                    }

                    final float startRotation = v.getRotation();

                    a = new Animation() {

                        @Override
                        public void applyTransformation(float interpolatedTime, Transformation t) {

                            if (interpolatedTime == 1) {
                                v.setRotation(startRotation + rotationIncrease);

                            } else {
                                v.setRotation(startRotation + (rotationIncrease * interpolatedTime));
                            }
                        }

                        @Override
                        public boolean willChangeBounds() {
                            return false;
                        }
                    };

                    a.setInterpolator(getInterpolator());
                    a.setDuration(speed);
                    v.startAnimation(a);

                } catch (Throwable e) {
                    // ignore
                }
            } else {
                v.setRotation(currentRotation + rotationIncrease);
            }
        }
    }

    // use this method to change the alpha of a view from state 1 to state 2
    public static void alpha(final View v, final float from, final float to, final AnimationEventListener l, final int speed, final ExtendedApp.AnimationConfig conf) {
        alpha(v, from, to, l, speed, true, conf, false);
    }

    public static void alpha(final View v, final float from, final float to, final AnimationEventListener l, final int speed, final ExtendedApp.AnimationConfig conf, final boolean quickRefresh) {
        alpha(v, from, to, l, speed, true, conf, quickRefresh);
    }

    /**
     * The view is made visible first so a fade in from a GONE view can be seen. With
     * hideIfInvisible, a fade ending at exactly 0 leaves the view GONE.
     */
    public static void alpha(final View v, final float from, final float to, final AnimationEventListener l, final int speed, final boolean hideIfInvisible, final ExtendedApp.AnimationConfig conf, final boolean quickRefresh) {
        if (v != null) {
            // ensure visibility is set to visible
            v.setVisibility(View.VISIBLE);

            if ((!conf.animateComplex && !conf.animateSimple) || (quickRefresh && !conf.animateComplex)) {

                // if no animation is enabled then simply set the alpha
                v.setAlpha(to);

                // hide view based on the end alpha value & boolean
                if (to == 0 && hideIfInvisible) {
                    v.setVisibility(View.GONE);
                }

                // call the event listener if possible
                if (l != null) {
                    l.onAnimationFinished();
                }

            } else {

                try {
                    // start from the initial alpha
                    v.setAlpha(from);

                    // determine if going from a higher alpha to a lower alpha
                    final boolean backwards = to < from;

                    Animation a;
                    a = new Animation() {

                        private boolean called = false;

                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {

                            // final run so set it to the end alpha
                            if (interpolatedTime == 1) {
                                v.setAlpha(to);

                                if (to == 0 && hideIfInvisible) {
                                    v.setVisibility(View.GONE);
                                }

                                // call the event listener if possible
                                if (l != null && !called) {
                                    called = true;

                                    l.onAnimationFinished();
                                }

                                // mid animation, change the alpha step by step
                            } else {

                                // either increase or decrease the alpha based on the backwards boolean
                                float toSet = backwards
                                        ? (from - (from * interpolatedTime))
                                        : (from + ((to - from) * interpolatedTime));

                                // When fading down, alpha falls in proportion to from. For
                                // example, from 0.8 at time 0.25 gives 0.6, and the final frame
                                // then applies to exactly.
                                v.setAlpha(toSet);
                            }
                        }

                        @Override
                        public boolean willChangeBounds() {
                            return false;
                        }
                    };

                    a.setInterpolator(getInterpolator());
                    a.setDuration(speed);
                    v.startAnimation(a);
                } catch (Throwable e) {
                    // ignored
                }
            }
        }
    }

    // use this method to change the height of an item from state 1 to state 2
    public static void height(final View v, final int from, final int to, final AnimationEventListener l, final int speed, final int settle, final ExtendedApp.AnimationConfig conf) {
        height(v, from, to, l, speed, settle, conf, false);
    }

    /**
     * A negative settle replaces to as the final layout height. From 0 to 300 the param starts at
     * 1, but frames are computed from 0, so time 0.5 gives 150.
     */
    public static void height(final View v, final int from, final int to, final AnimationEventListener l, final int speed, final int settle, final ExtendedApp.AnimationConfig conf, final boolean quickRefresh) {

        if (v != null && conf != null) {

            if ((!conf.animateComplex && !conf.animateSimple) || (quickRefresh && !conf.animateComplex)) {
                // a negative settle value (e.g. match_parent) is used as the final height instead of to
                v.getLayoutParams().height = ((settle >= 0) ? to : settle);

                // set visibility based on the to height
                v.setVisibility((to == 0 ? View.GONE : View.VISIBLE));

                // call the event listener if possible
                if (l != null) {
                    l.onAnimationFinished();
                }

            } else {
                // start with a height of at least 1
                v.getLayoutParams().height = ((from < 1) ? 1 : from);

                // make sure visibility is set to true
                v.setVisibility(View.VISIBLE);

                // determine if going from a higher number to a lower number
                final boolean backwards = (to < from);

                // determine the positive difference between the two heights
                final float diff = (backwards ? (from - to) : (to - from));

                Animation a;
                a = new Animation() {

                    private boolean called = false;

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {

                        // final run so set it to the end height
                        if (interpolatedTime == 1) {
                            // a negative settle value (e.g. match_parent) is used as the final height instead of to
                            v.getLayoutParams().height = ((settle < 0) ? settle : to);

                            // set visibility based on the to height
                            if (to == 0) {
                                // A zero target hides the view at the end. A non-zero target keeps
                                // the VISIBLE set before the animation started.
                                v.setVisibility(View.GONE);
                            }

                            // call the event listener if possible
                            if (l != null && !called) {
                                called = true;

                                l.onAnimationFinished();
                            }

                            // mid animation, change the height step by step
                        } else {

                            // either increase or decrease the height of the element based on the backwards boolean
                            float toSet;

                            // either increase or decrease the size based on the backwards
                            if (backwards) {
                                toSet = (from - (diff * interpolatedTime));
                            } else {
                                toSet = (from + (diff * interpolatedTime));
                            }

                            // set the current height
                            v.getLayoutParams().height = Math.round(toSet);
                        }

                        // Issue a request layout so the layout manager will know how to draw the sizes
                        v.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };

                a.setInterpolator(getInterpolator());

                a.setDuration(speed);
                v.startAnimation(a);
            }
        }
    }

    // use this method to change the width & height of an item from state 1 to state 2
    public static void widthheight(final View v,
                                   final int fromWidth, final int fromHeight,
                                   final int toWidth, final int toHeight,
                                   final int speed,
                                   final ExtendedApp.AnimationConfig conf) {
        // There is no listener here. With animations off, the view is resized at once and hidden
        // if either target dimension is 0.
        if (v != null && conf != null) {
            // make sure visibility is set to visible
            v.setVisibility(View.VISIBLE);

            // only animate if animations are enabled
            if (conf.animateSimple || conf.animateComplex) {
                // Both dimensions start at least at 1, while the frames below still compute from
                // the given start values.
                v.getLayoutParams().width = ((fromWidth < 1) ? 1 : fromWidth);
                v.getLayoutParams().height = ((fromHeight < 1) ? 1 : fromHeight);

                // determine if going from a higher number to a lower number
                final boolean backwardsWidth = (toWidth < fromWidth);
                final boolean backwardsHeight = (toHeight < fromHeight);

                // determine the positive difference between the start and end sizes
                final float diffHeight = (backwardsHeight ? (fromHeight - toHeight) : (toHeight - fromHeight));
                final float diffWidth = (backwardsWidth ? (fromWidth - toWidth) : (toWidth - fromWidth));

                Animation a;
                a = new Animation() {

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {

                        // final run so set it to the end size
                        if (interpolatedTime == 1) {
                            v.getLayoutParams().width = toWidth;
                            v.getLayoutParams().height = toHeight;

                            // determine visibility based on if width or height is set to 0
                            if (toWidth == 0 || toHeight == 0) {
                                // A zero width or zero height hides the view, even if the other
                                // dimension is non-zero.
                                v.setVisibility(View.GONE);
                            }

                            // mid animation, change the width and height step by step
                        } else {

                            // either increase or decrease the height & width based on the backwards boolean
                            int to_set_height;
                            int to_set_width;

                            // either increase or decrease the height based on the backwards
                            if (backwardsHeight) {
                                // Height shrinks the same way as width. From 120 to 40 at time 0.5
                                // this gives 60, and from time 0.67 on the clamp holds it at 40.
                                to_set_height = fromHeight - (int) (fromHeight * interpolatedTime);
                            } else {
                                to_set_height = fromHeight + (int) (diffHeight * interpolatedTime);
                            }

                            // either increase or decrease the width based on the backwards
                            if (backwardsWidth) {
                                // Shrinking subtracts a share of the whole starting width, not of
                                // the difference, so the clamp below stops it at toWidth before
                                // time reaches 1. From 200 to 100 the width hits 100 at time 0.5
                                // and stays there.
                                to_set_width = fromWidth - (int) (fromWidth * interpolatedTime);
                            } else {
                                to_set_width = fromWidth + (int) (diffWidth * interpolatedTime);
                            }

                            // ensure the to_set integer is within the bounds specified ( if decreasing )
                            if (backwardsWidth && to_set_width < toWidth) {
                                to_set_width = toWidth;
                                // ensure the to_set integer is within the bounds specified ( if increasing )
                            } else if (!backwardsWidth && to_set_width > toWidth) {
                                to_set_width = toWidth;
                            }

                            // ensure the to_set integer is within the bounds specified ( if decreasing )
                            if (backwardsHeight && to_set_height < toHeight) {
                                to_set_height = toHeight;

                                // ensure the to_set integer is within the bounds specified ( if increasing )
                            } else if (!backwardsHeight && to_set_height > toHeight) {
                                to_set_height = toHeight;
                            }

                            // set the width and height
                            v.getLayoutParams().width = to_set_width;
                            v.getLayoutParams().height = to_set_height;
                        }

                        // Issue a request layout so the layout manager will know how to draw the sizes
                        v.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };

                a.setInterpolator(getInterpolator());

                a.setDuration(speed);
                v.startAnimation(a);
            } else {
                // set the final width & height
                v.getLayoutParams().width = toWidth;
                v.getLayoutParams().height = toHeight;

                // determine visibility based on if width or height is set to 0
                if (toWidth == 0 || toHeight == 0) {
                    v.setVisibility(View.GONE);
                }
            }
        }
    }

    // use this method to change the width & height of an item from state 1 to state 2
    // the width and height of the view must equal each other. currently supports integers
    public static void size(final View v, final int from, final int to, final AnimationEventListener l, final int speed, final int settle, final ExtendedApp.AnimationConfig conf) {
        // Width and height are set to the same value on every frame, so the view stays square. A
        // negative settle replaces to on both axes at the end.
        if (v != null && conf != null) {
            // make sure visibility is set to visible
            v.setVisibility(View.VISIBLE);

            // only animate if animations are enabled
            if (!conf.animateComplex && !conf.animateSimple) {
                // set the final width & height
                v.getLayoutParams().width = ((settle < 0) ? settle : to);
                v.getLayoutParams().height = ((settle >= 0) ? to : settle);

                // determine visibility based on if width or height is set to 0
                if (to == 0) {
                    v.setVisibility(View.GONE);
                }

                if (l != null) {
                    l.onAnimationFinished();
                }

            } else {
                // The start size is raised to 1 when from is below 1, but the growth below still
                // adds to the unraised from.
                v.getLayoutParams().width = ((from < 1) ? 1 : from);
                v.getLayoutParams().height = ((from < 1) ? 1 : from);

                // determine if going from a higher number to a lower number
                final boolean backwards = (to < from);

                // determine the positive difference between the two sizes
                final int diff = (backwards ? (from - to) : (to - from));

                Animation a;
                a = new Animation() {

                    private boolean called = false;

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {

                        // final run so set it to the end size
                        if (interpolatedTime == 1) {
                            v.getLayoutParams().width = ((settle < 0) ? settle : to);
                            v.getLayoutParams().height = ((settle < 0) ? settle : to);

                            // determine visibility based on if width or height is set to 0
                            if (to == 0) {
                                v.setVisibility(View.GONE);
                            }

                            // call the event listener if possible
                            if (l != null && !called) {
                                called = true;

                                l.onAnimationFinished();
                            }

                            // mid animation, change the width and height step by step
                        } else {

                            // either increase or decrease the size based on the backwards
                            int to_set;

                            // either increase or decrease the size based on the backwards
                            if (backwards) {
                                // From 100 down to 40, time 0.3 gives 70 and time 0.6 gives 40.
                                // After that the clamp keeps the size at the target until the
                                // final frame.
                                to_set = from - (int) (from * interpolatedTime);

                                // ensure the to_set integer is within the bounds specified ( if decreasing )
                                if (to_set < to) {
                                    to_set = to;
                                }
                            } else {
                                // Growing uses the real difference. From 40 to 100 at time 0.5
                                // this gives 40 + 30 = 70, and the clamp only catches rounding
                                // past the target.
                                to_set = from + (int) (diff * interpolatedTime);

                                // ensure the to_set integer is within the bounds specified ( if increasing )
                                if (to_set > to) {
                                    to_set = to;
                                }
                            }

                            // set the size
                            v.getLayoutParams().width = to_set;
                            v.getLayoutParams().height = to_set;

                        }

                        // Issue a request layout so the layout manager will know how to draw the sizes
                        v.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };

                a.setInterpolator(getInterpolator());

                a.setDuration(speed);
                v.startAnimation(a);
            }
        }
    }

    // collapses the view to a height of 0 and hides it
    public static void slideOut(final View v, final AnimationEventListener l, final int speed, final ExtendedApp.AnimationConfig conf) {
        // The view collapses to a height of 0 and ends GONE on both paths. The listener then runs
        // once.
        if (v != null && conf != null) {
            if (conf.animateSimple || conf.animateComplex) {
                // Assigning the layout height does not change getHeight() until the next layout
                // pass. The read below therefore still returns the height currently on screen, and
                // the collapse starts from that height.
                v.getLayoutParams().height = 1;

                // make sure views are visible
                v.setVisibility(View.VISIBLE);

                // grab the current height
                final int from = v.getHeight();

                Animation a;
                a = new Animation() {

                    private boolean called = false;

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        if (interpolatedTime == 1) {
                            // set the height to 0 and hide the view since it's gone by that point
                            v.getLayoutParams().height = 0;

                            // make the view invisible
                            v.setVisibility(View.GONE);

                            // call the event listener if possible
                            if (l != null && !called) {
                                called = true;

                                l.onAnimationFinished();
                            }
                        } else {
                            // The height falls in step with the interpolated time from the
                            // captured size. For example, a 240 pixel view at time 0.25 gets 240 -
                            // 60 = 180.
                            v.getLayoutParams().height = from - ((int) (from * interpolatedTime));
                        }
                        v.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };

                a.setInterpolator(getInterpolator());

                a.setDuration(speed);
                v.startAnimation(a);
            } else {
                // set the height of the view to 0
                v.getLayoutParams().height = 0;

                // hide the view
                v.setVisibility(View.GONE);

                if (l != null) {
                    l.onAnimationFinished();
                }
            }
        }
    }

    // use this method to animate the change in x and y for a view
    public static void xy(final View v, final float fromX, final float fromY, final float toX, final float toY, final int speed, final ExtendedApp.AnimationConfig conf) {
        // There is no listener; callers that need to know when the move ends must use x() or y().
        if (v != null && conf != null) {
            v.setVisibility(View.VISIBLE);

            if (conf.animateComplex || conf.animateSimple) {
                v.setX(fromX);
                v.setY(fromY);

                // determine if going from a higher position to a lower position
                final boolean backwardsX = (toX < fromX);
                final boolean backwardsY = (toY < fromY);

                // determine the difference between the two
                final float diffX = Math.abs(toX - fromX);
                final float diffY = Math.abs(toY - fromY);

                Animation a;
                a = new Animation() {

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {

                        // final run so set it to the end x & y combination
                        if (interpolatedTime == 1) {
                            v.setX(toX);
                            v.setY(toY);

                            // mid animation, move step by step
                        } else {

                            // either increase or decrease the x and y based on the backwards boolean
                            float curX = backwardsX ? fromX - (diffX * interpolatedTime) : fromX + (diffX * interpolatedTime);
                            float curY = backwardsY ? fromY - (diffY * interpolatedTime) : fromY + (diffY * interpolatedTime);

                            v.setX(curX);
                            v.setY(curY);
                        }

                        // Issue a request layout so the layout manager will know how to draw the sizes
                        v.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };

                a.setInterpolator(getInterpolator());
                a.setDuration(speed);
                v.startAnimation(a);
            } else {
                // set the final x and y combination
                v.setX(toX);
                v.setY(toY);
            }
        }
    }

    public static void x(final View v, final float fromX, final float toX, final AnimationEventListener l, final int speed, final ExtendedApp.AnimationConfig conf) {
        x(v, fromX, toX, l, speed, conf, false);
    }

    /**
     * With quickRefresh the move only animates when animateComplex is set; otherwise x jumps
     * to toX and the listener runs synchronously.
     */
    public static void x(final View v, final float fromX, final float toX, final AnimationEventListener l, final int speed, final ExtendedApp.AnimationConfig conf, final boolean quickRefresh) {
        if (v != null && conf != null) {
            v.setVisibility(View.VISIBLE);

            if ((!conf.animateComplex && !conf.animateSimple) || (quickRefresh && !conf.animateComplex)) {
                // set the final x value
                v.setX(toX);

                // call the event listener if possible
                if (l != null) {
                    l.onAnimationFinished();
                }
            } else {
                v.setX(fromX);

                // determine if going from a higher position to a lower position
                final boolean backwardsX = (toX < fromX);

                // determine the difference between the two
                final float diffX = Math.abs(toX - fromX);

                Animation a;
                a = new Animation() {

                    private boolean called = false;

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {

                        // final run so set it to the end x value
                        if (interpolatedTime == 1) {
                            v.setX(toX);

                            // call the event listener if possible
                            if (l != null && !called) {
                                called = true;
                                l.onAnimationFinished();
                            }

                            // mid animation, move step by step
                        } else {

                            // either increase or decrease the x based on the backwards boolean
                            float curX = backwardsX ? fromX - (diffX * interpolatedTime) : fromX + (diffX * interpolatedTime);

                            v.setX(curX);
                        }

                        // Issue a request layout so the layout manager will know how to draw the sizes
                        v.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };

                a.setInterpolator(getInterpolator());
                a.setDuration(speed);
                v.startAnimation(a);
            }
        }
    }

    // shows the view and slides it from offset px below its place (its translation) to "to"
    public static void slideIn(final View v, final int offset, final float to, final AnimationEventListener l, final int speed, final ExtendedApp.AnimationConfig conf) {
        if (v != null && conf != null) {
            v.setVisibility(View.VISIBLE);

            if (conf.animateSimple || conf.animateComplex) {
                v.setTranslationY(offset);

                Animation a = new Animation() {

                    private boolean called = false;

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        v.setTranslationY(offset + (to - offset) * interpolatedTime);

                        if (interpolatedTime == 1 && l != null && !called) {
                            called = true;
                            l.onAnimationFinished();
                        }
                    }
                };

                a.setInterpolator(getInterpolator());
                a.setDuration(speed);
                v.startAnimation(a);
            } else {
                v.setTranslationY(to);

                if (l != null) {
                    l.onAnimationFinished();
                }
            }
        }
    }

    // use this method to animate the change in y for a view
    public static void y(final View v, final float fromY, final float toY, final AnimationEventListener l, final int speed, final ExtendedApp.AnimationConfig conf) {
        // The start position is applied on both paths. Without animation, toY replaces it within
        // the same call, so nothing is drawn at fromY.
        if (v != null && conf != null) {
            // set the initial y value
            v.setY(fromY);

            v.setVisibility(View.VISIBLE);

            if (conf.animateComplex || conf.animateSimple) {
                final boolean backwardsY = (toY < fromY);

                // determine the difference between the two
                final float diffY = Math.abs(toY - fromY);

                Animation a;
                a = new Animation() {

                    private boolean called = false;

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {

                        // final run so set it to the end y value
                        if (interpolatedTime == 1) {
                            v.setY(toY);

                            // call the event listener if possible
                            if (l != null && !called) {
                                called = true;
                                l.onAnimationFinished();
                            }

                            // mid animation, move step by step
                        } else {

                            // either increase or decrease the y based on the backwards boolean
                            float curY = backwardsY ? fromY - (diffY * interpolatedTime) : fromY + (diffY * interpolatedTime);

                            v.setY(curY);
                        }

                        // Issue a request layout so the layout manager will know how to draw the sizes
                        v.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };

                a.setInterpolator(getInterpolator());
                a.setDuration(speed);
                v.startAnimation(a);
            } else {
                // set the final y value
                v.setY(toY);

                // call the event listener if possible
                if (l != null) {
                    l.onAnimationFinished();
                }
            }
        }
    }

    /**
     * Only the top padding changes. Left, right and bottom stay at the values read when the call
     * starts.
     */
    public static void paddingTop(final View v, final int toPadding, final int speed, final ExtendedApp.AnimationConfig conf) {
        if (v != null && conf != null) {
            // read the current padding
            final int padL = v.getPaddingLeft();
            final int padR = v.getPaddingRight();
            final int padB = v.getPaddingBottom();
            final int padT = v.getPaddingTop();

            if (conf.animateComplex || conf.animateSimple) {
                // determine if going from a higher padding to a lower padding
                final boolean backwards = (toPadding < padT);

                // determine the difference between the two
                final float diffY = (backwards ? padT - toPadding : toPadding - padT);

                Animation a;
                a = new Animation() {

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {

                        // final run so set it to the end padding
                        if (interpolatedTime == 1) {
                            v.setPadding(padL, toPadding, padR, padB);

                            // mid animation, change the padding step by step
                        } else {

                            // either increase or decrease the top padding based on the backwards boolean
                            float diff = (backwards ? padT - (diffY * interpolatedTime) : padT + (diffY * interpolatedTime));

                            v.setPadding(padL, ((int) diff), padR, padB);
                        }

                        // Issue a request layout so the layout manager will know how to draw the sizes
                        v.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };

                a.setInterpolator(getInterpolator());
                a.setDuration(speed);
                v.startAnimation(a);
            } else {
                v.setPadding(padL, toPadding, padR, padB);
            }
        }
    }

    // use this method to handle an image transition, fade out image & fade in new one
    public static void drawableTransition(Context c, ImageView i, int res, AnimationEventListener l, int speed, ExtendedApp.AnimationConfig conf) {
        // A zero resource id is treated as nothing to show. A failed lookup is swallowed, and the
        // listener is not called.
        if (c != null && i != null && res != 0) {
            try {
                drawableTransition(i, c.getResources().getDrawable(res), l, speed, conf);
            } catch (Exception e) {
                // ignored
            }
        }
    }

    private static void drawableTransition(final ImageView v, final Drawable d, final AnimationEventListener l, final int speed, final ExtendedApp.AnimationConfig conf) {
        if (v != null && d != null) {
            if (conf.animateComplex || conf.animateSimple) {
                // Integer division already drops the remainder, so Math.round changes nothing. A
                // speed of 301 gives 150 ms for the fade out and 150 ms for the fade in.
                final int halfSpeed = Math.round(speed / 2);

                Animation a;
                a = new Animation() {

                    private boolean called = false;

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {

                        if (interpolatedTime == 1) {
                            // Alpha is set to zero before the new drawable is swapped in, so the
                            // new image is never drawn at full opacity before its own fade in
                            // starts.
                            v.setAlpha(0F);
                            v.setImageDrawable(d);

                            // The fade in is a second animation started on the same view, and it
                            // replaces this one. Its target alpha is 1, so hideIfInvisible never
                            // hides the view here.
                            alpha(v, 0f, 1f, null, halfSpeed, conf);

                            // The listener fires when the fade out ends and the new drawable is
                            // set, not when the fade in finishes.
                            if (l != null && !called) {
                                called = true;

                                l.onAnimationFinished();
                            }
                        } else {
                            v.setAlpha(1F - interpolatedTime);
                        }
                        // Issue a request layout so the layout manager will know how to draw the sizes
                        v.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return false;
                    }
                };

                a.setInterpolator(getInterpolator());
                a.setDuration(halfSpeed);
                v.startAnimation(a);
            } else {
                // set the new drawable
                v.setImageDrawable(d);

                // call the event listener if possible
                if (l != null) {
                    l.onAnimationFinished();
                }

            }
        }
    }


    /**
     * Y and alpha move together on one animation, and there is no listener. With animations off,
     * both jump to their targets in the same call.
     */
    public static void y_alpha(final View v, final float fromAlpha, final float fromY, final float toAlpha, final float toY, final int speed, final ExtendedApp.AnimationConfig conf, final boolean quickRefresh) {
        if (v != null && conf != null) {
            v.setVisibility(View.VISIBLE);

            if ((!conf.animateComplex && !conf.animateSimple) || (quickRefresh && !conf.animateComplex)) {
                // set the final y and alpha values
                v.setY(toY);
                v.setAlpha(toAlpha);
            } else {
                v.setY(fromY);

                // determine if going from a higher position to a lower position
                final boolean backwardsY = (toY < fromY);

                // determine the difference between the two
                final float diffY = Math.abs(toY - fromY);

                final boolean backwardsAlpha = (toAlpha < fromAlpha);

                Animation a;
                a = new Animation() {

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {

                        // final run so set it to the end y & alpha combination
                        if (interpolatedTime == 1) {

                            v.setY(toY);
                            v.setAlpha(toAlpha);

                            // mid animation, change y and alpha step by step
                        } else {

                            // either increase or decrease the y based on the backwards boolean
                            float curY = backwardsY ? fromY - (diffY * interpolatedTime) : fromY + (diffY * interpolatedTime);

                            // either increase or decrease the alpha based on the backwards boolean
                            float curAlpha = backwardsAlpha ? fromAlpha - (fromAlpha * interpolatedTime) : fromAlpha + ((toAlpha - fromAlpha) * interpolatedTime);

                            // When alpha decreases it falls in proportion to fromAlpha, and the
                            // final frame then sets toAlpha exactly.
                            v.setAlpha(curAlpha);
                            v.setY(curY);
                        }

                        // Issue a request layout so the layout manager will know how to draw the sizes
                        v.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };

                a.setInterpolator(getInterpolator());
                a.setDuration(speed);
                v.startAnimation(a);
            }
        }
    }
}
