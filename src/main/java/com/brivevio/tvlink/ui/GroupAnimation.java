package com.brivevio.tvlink.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.util.ColorUtils;

import java.util.ArrayList;

/**
 * Collects animations per view and plays them all together with one shared duration. When ANIM is
 * null or animateSimple is off, the per-property methods apply the end value at once instead of
 * animating.
 */
public class GroupAnimation {

    private View currentView;
    private ArrayList<Animator> currentViewAnimations;
    private final ArrayList<Animator> animatorsSet = new ArrayList<Animator>();
    private final int duration;                //time by which to set animation duration to
    private final Animations.AnimationEventListener listener;
    private final ExtendedApp.AnimationConfig ANIM;
    private boolean alreadyRunning = false;

    /**
     * Consumes and applies animations as a group, similar to AnimatorSet, however, a little more
     * convenient and significantly less code involved. The key to this entire thing, is that it
     * automatically sets the endProperty values if animation level isn't high enough.
     * @param duration animation duration (in milliseconds)
     * @param listener listener for each completion (of all added animations)
     * @param ANIM animation level
     */
    public GroupAnimation(int duration, Animations.AnimationEventListener listener, ExtendedApp.AnimationConfig ANIM) {

        this.duration = duration;
        this.listener = listener;
        this.ANIM = ANIM;
    }

    /**
     * Sets current view being consumed
     * @param currentView view
     */
    public void setCurrentView(View currentView) {

        //current view ref set?
        if(this.currentView != null)
            moveCurrentViewToSet();

        // The previous view has just been flushed into animatorsSet. Replacing the list before
        // that flush would drop its animations.
        this.currentView = currentView;
        currentViewAnimations = new ArrayList<Animator>();
    }

    /**
     * Moves current view-holding current view animations to animatorsSet
     */
    private void moveCurrentViewToSet() {

        //animations have been added?
        if(currentView != null && currentViewAnimations != null && currentViewAnimations.size() > 0) {
            // Each view's animators run together in their own set. A view with no animations adds
            // nothing, so play() with nothing queued never starts and never calls the listener.
            final AnimatorSet internalSet = new AnimatorSet();
            internalSet.playTogether(currentViewAnimations);
            animatorsSet.add(internalSet);
        }

        //clear refs so we can move on
        currentView = null;
        currentViewAnimations = null;
    }

    /**
     * Plays all animations
     */
    public void play() {

        //animation level enabled, let's run (not already running)
        if(!alreadyRunning && ANIM != null && ANIM.animateSimple) {

            // The last view is still pending because only setCurrentView() flushes the previous
            // one. Without this its animations would be left out.
            if(currentView != null) //set so add
                moveCurrentViewToSet();

            //gtg?
            if(animatorsSet.size() > 0) {

                //do it!
                AnimatorSet mainSet = new AnimatorSet();
                mainSet.playTogether(animatorsSet);
                // setDuration on an AnimatorSet overrides the duration of every child, including
                // the nested per-view sets. All properties therefore finish together after duration
                // milliseconds.
                mainSet.setDuration(duration);

                //add listener?
                if(listener != null)
                    mainSet.addListener(internalListener);

                //play
                alreadyRunning = true;
                // alreadyRunning is never reset, so play() starts animations at most once per
                // instance. Later calls do nothing.
                mainSet.start();
            }
        }
    }

    private final Animator.AnimatorListener internalListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) { }

        // Only a normal end notifies the listener. A cancel reports nothing.
        @Override
        public void onAnimationEnd(Animator animator) {

            //listener added?
            if(listener != null)
                listener.onAnimationFinished();
        }

        @Override
        public void onAnimationCancel(Animator animator) { }

        @Override
        public void onAnimationRepeat(Animator animator) { }
    };

    /**
     * Adds view height animation
     * @param startingHeight starting height
     * @param endingHeight ending height
     */
    public void height(int startingHeight, final int endingHeight) {

        //set?
        if(currentView != null) {

            //animations enabled?
            if(ANIM != null && ANIM.animateSimple) {

                //add to list?
                if(currentViewAnimations != null) {
                    final ValueAnimator heightAnim =
                            ValueAnimator.ofInt(startingHeight, endingHeight);

                    //stored view ref
                    final View cView = currentView;

                    //animate
                    heightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // This cast requires the view's parent to be a RelativeLayout. Any
                            // other parent throws ClassCastException on the first frame.
                            RelativeLayout.LayoutParams layoutParams =
                                    (RelativeLayout.LayoutParams)cView.getLayoutParams();
                            // ofInt produces boxed Integer values, so this unboxing cast matches.
                            layoutParams.height = (Integer)animation.getAnimatedValue();
                            // The params are set again so the changed height is applied to the
                            // view.
                            cView.setLayoutParams(layoutParams);
                        }
                    });

                    //add
                    currentViewAnimations.add(heightAnim);
                }

            } else //just do it
                currentView.getLayoutParams().height = endingHeight;
        }
    }

    /**
     * Animates a view's y coordinate
     * @param startingY starting y coordinate
     * @param endingY ending y coordinate
     */
    public void y(float startingY, float endingY) {

        //set?
        if(currentView != null) {

            //animations enabled?
            if(ANIM != null && ANIM.animateSimple && currentViewAnimations != null) {

                //animation
                final ObjectAnimator yAnimation = ObjectAnimator.ofObject(currentView, "y",
                        new FloatEvaluator(), startingY, endingY);
                currentViewAnimations.add(yAnimation);

            } else //set y
                currentView.setY(endingY);
        }
    }

    public void backgroundColor(int startingColor, int endingColor) {

        //set?
        if(currentView != null) {

            //enabled?
            if(ANIM != null && ANIM.animateSimple && currentViewAnimations != null) {

                // ArgbEvaluator blends each colour channel separately. Plain int interpolation
                // would pass through unrelated colours.
                final ObjectAnimator bgColorAnim = ObjectAnimator.ofObject(currentView,
                            "backgroundColor", new ArgbEvaluator(), startingColor, endingColor);
                currentViewAnimations.add(bgColorAnim);

            } else { //manual
                currentView.setBackgroundColor(endingColor);
            }
        }
    }

    /**
     * Views that are not TextViews are ignored completely, and no end colour is applied to them.
     */
    public void textColor(int startingColor, int endingColor) {

        //set, and is text view?
        if(currentView != null && currentView instanceof TextView) {

            //enabled?
            if(ANIM != null && ANIM.animateSimple && currentViewAnimations != null) {

                final ObjectAnimator bgColorAnim = ObjectAnimator.ofObject(currentView,
                        "textColor", new ArgbEvaluator(), startingColor, endingColor);
                currentViewAnimations.add(bgColorAnim);

            } else //manual
                ((TextView)currentView).setTextColor(endingColor);
        }
    }

    public void alpha(float startingAlpha, float endingAlpha) {

        //set?
        if(currentView != null) {

            //enabled?
            if(ANIM != null && ANIM.animateSimple && currentViewAnimations != null) {

                final ObjectAnimator alphaAnim = ObjectAnimator.ofObject(currentView,
                        "alpha", new FloatEvaluator(), startingAlpha, endingAlpha);
                currentViewAnimations.add(alphaAnim);

            } else //manual
                currentView.setAlpha(endingAlpha);
        }
    }

    /**
     * Animates nav bar Lollipop color
     * @param startingColor starting color
     * @param endingColor ending color
     */
    public void navBarColor(ExtendedApp application, final Window window, final int startingColor,
                            final int endingColor) {

        //lollipop+?
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Read once when the animation is built, not on every frame.
            boolean navBarColoring = application.isEnabled(106);

            //animation level enabled, flag set, and animating?
            if(ANIM != null && ANIM.animateSimple && navBarColoring && currentViewAnimations != null) {

                // The values run from 0 to 1 and only supply the fraction for blendColors. Nothing
                // is animated on the view itself.
                ValueAnimator alpha = ValueAnimator.ofFloat(0, 1);
                alpha.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        //safe to set color? (0.0 -> 1.0)
                        if(window != null) {

                            // Exceptions from the window during a frame are swallowed, so the
                            // animation keeps running.
                            try {

                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    window.setNavigationBarColor(
                                            ColorUtils.blendColors(endingColor, startingColor,
                                                    animation.getAnimatedFraction()));
                            } catch(Exception e) { }
                        }
                    }
                });

                //add
                currentViewAnimations.add(alpha);
            } else if(navBarColoring && window != null) //manual
                window.setNavigationBarColor(endingColor);
        }
    }

    /**
     * Applies coloring to bars. Before lollipop, only the background color is applied.
     * On lollipop, this will apply coloring accordingly, ensuring backwards compatibility.
     * @param activity activity
     * @param fromColor starting background color
     * @param fromStatBarColor starting statusbar color (lollipop)
     * @param fromNavBarColor starting navbar color (lollipop)
     * @param toColor end background color
     * @param toStatBarColor end statusbar color (lollipop)
     * @param toNavBarColor end navbar color (lollipop)
     */
    public void actionColoring(Activity activity, boolean ignoreNavBarColoring,
                               int fromColor,
                               int fromStatBarColor, int fromNavBarColor,
                               int toColor,
                               int toStatBarColor, int toNavBarColor) {

        //animate color view
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            lollipopActionColoring(activity, ignoreNavBarColoring,
                    fromColor, fromStatBarColor, fromNavBarColor,
                    toColor, toStatBarColor, toNavBarColor);
        else //set ref
            backgroundColor(fromColor, toColor);
    }

    /**
     * Applies coloring to bars
     * @param fromColor starting background color
     * @param fromStatBarColor starting statusbar color (lollipop)
     * @param fromNavBarColor starting navbar color (lollipop)
     * @param toColor end background color
     * @param toStatBarColor end statusbar color (lollipop)
     * @param toNavBarColor end navbar color (lollipop)
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint("NewApi")
    private void lollipopActionColoring(Activity activity, boolean ignoreNavBarColoring,
                                        int fromColor,
                                        int fromStatBarColor, int fromNavBarColor,
                                        int toColor,
                                        int toStatBarColor, int toNavBarColor) {

        //set?
        if(currentView != null && ANIM != null && activity != null) {

            //store ref so we can use in listener
            final View storedView = currentView;

            //this should be true, but just in case :)
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // This assumes the application object is an ExtendedApp. Any other application
                // class throws ClassCastException.
                ExtendedApp application = (ExtendedApp)activity.getApplicationContext();

                //store values for use in anim
                final boolean statBarColoring = application.isEnabled(105);
                final boolean navBarColoring = application.isEnabled(106);
                // Final copies let the anonymous listener below read the parameters.
                final int storedFromColor = fromColor;
                final int storedToColor = toColor;
                final int storedFromStatBarColor = fromStatBarColor;
                final int storedToStatBarColor = toStatBarColor;
                final int storedFromNavBarColor = fromNavBarColor;
                final int storedToNavBarColor = toNavBarColor;
                final Window windowRef = activity.getWindow();

                //no animation, set end values directly
                if(!ANIM.animateSimple) {
                    storedView.setBackgroundColor(storedToColor);

                    if(statBarColoring)
                        windowRef.setStatusBarColor(storedToStatBarColor);

                    // The navigation bar is left alone when ignoreNavBarColoring is set,
                    // here and in both animated branches.
                    if(navBarColoring && !ignoreNavBarColoring)
                        windowRef.setNavigationBarColor(storedToNavBarColor);

                } else { //pretty blends

                    //fill set view
                    storedView.setBackgroundColor(fromColor);
                    ValueAnimator colorAnimation = ValueAnimator.ofFloat(0, 1);
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animation) {
                            try {

                                float fraction = animation.getAnimatedFraction();

                                //set?
                                if(fraction == 1)
                                {
                                    storedView.setBackgroundColor(storedToColor);

                                    if(statBarColoring)
                                        windowRef.setStatusBarColor(storedToStatBarColor);

                                    if(navBarColoring && !ignoreNavBarColoring)
                                        windowRef.setNavigationBarColor(storedToNavBarColor);

                                } else { //animate

                                    // blendColors takes the end colour first and the start colour
                                    // second. The same order is used for every bar.
                                    storedView.setBackgroundColor(ColorUtils.blendColors(storedToColor,
                                            storedFromColor, fraction));

                                    if(statBarColoring)
                                        windowRef.setStatusBarColor(ColorUtils.blendColors(storedToStatBarColor,
                                                storedFromStatBarColor, fraction));

                                    if(navBarColoring && !ignoreNavBarColoring)
                                        windowRef.setNavigationBarColor(ColorUtils.blendColors(storedToNavBarColor,
                                                storedFromNavBarColor, fraction));
                                }

                            } catch(Exception e) { }
                        }
                    });

                    //add
                    currentViewAnimations.add(colorAnimation);
                }
            }
        }
    }
}
