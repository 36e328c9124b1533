/*
 * Shows one image at a time from two stacked ImageView children, and can swap to a new image
 * either directly or with a fade or slide between the children. currentView records which child is
 * visible. It stays UNASSIGNED until the first image lands in mainView, then flips between VIEW_1
 * and VIEW_2 on each animated swap. Both overloads of swapImage choose a from/to pair from
 * currentView, fill the hidden child, and hand both children to doTransition, which drives
 * Animations helpers with the timings in ANIM. Styling setters forward to both children, so
 * whichever child becomes visible looks the same.
 */
package com.brivevio.tvlink.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;

@SuppressWarnings({"UnusedDeclaration", "unused", "WeakerAccess", "SameParameterValue"})
public class SwitchableImageView extends RelativeLayout {

    // mainView is the visible child while currentView is UNASSIGNED or VIEW_1, and secondView is
    // visible while it is VIEW_2. secondView is added after mainView, so it is drawn on top of it.
    private final ImageView mainView;
    private final ImageView secondView;

    //  view pointer
    private byte currentView = -1;

    //  available types of transitions
    private static final byte TRANSITION_FADE = 0;
    // doTransition treats any value other than TRANSITION_FADE as a slide, so unknown values
    // passed to setTransitionType also slide.
    public static final byte TRANSITION_SLIDE = 1;

    //  selected type of transition
    private byte transitionType = TRANSITION_FADE;

    //  constants
    private static final byte UNASSIGNED = -1;
    // UNASSIGNED shares the value -1 used to initialise currentView, which is why the checks below
    // compare against it.
    private static final byte VIEW_1 = 0;
    private static final byte VIEW_2 = 1;

    //  animation times
    private final ExtendedApp.AnimationConfig ANIM;

    //////////////////////////////////////////////////////////

    //  full constructor
    public SwitchableImageView(Context context, AttributeSet attrs, int defStyle) {
        // All three constructors end here, so every instance gets both children and ANIM.
        super(context, attrs, defStyle);

        //  creation
        mainView = new ImageView(context, attrs);
        // Both children are built from the same attributes, so XML settings on this layout are
        // applied to each image as well.
        secondView = new ImageView(context, attrs);

        //  ensure that these views never have an id attached to them
        mainView.setId(View.NO_ID);
        // attrs may carry this layout's android:id, which the children would otherwise copy, so
        // findViewById for that id could return a child instead of this layout.
        secondView.setId(View.NO_ID);

        //  get animation times
        if (context.getApplicationContext() instanceof ExtendedApp){
            // The timings come from the application when it is an ExtendedApp; otherwise the fixed
            // fallback values below are used.
            ANIM = ((ExtendedApp)context.getApplicationContext()).getScreenConfig(context);
        } else {
            ANIM = new ExtendedApp.AnimationConfig();
            ANIM.shortAnimTime = 200;
            ANIM.mediumAnimTime = 350;
            ANIM.longAnimTime = 500;
        }

        addView(mainView);

        // Only mainView shows at first; secondView stays GONE until a transition brings it in.
        secondView.setVisibility(GONE);
        addView(secondView);
    }

    //  default constructor
    public SwitchableImageView(Context context) {
        this(context, null, 0);
    }

    //  constructor with attributes
    public SwitchableImageView(Context context, AttributeSet attrs) {
        //  loads up default
        this(context, attrs, 0);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener goes to both children so a click works whichever one is visible. A null
        // listener is ignored, which leaves any earlier listener on the children in place.
        if (mainView != null && secondView != null && l != null){
            mainView.setOnClickListener(l);
            secondView.setOnClickListener(l);
        }
    }

    public void setImageResource(int resourceID){
        // Sets the image on the visible child directly, with no transition and no change to
        // currentView.
        final ImageView img = (currentView == UNASSIGNED || currentView == VIEW_1)?mainView:secondView;
        if (img != null)
            img.setImageResource(resourceID);
    }

    // Empties both children but leaves currentView as it is, so the next swap still animates from
    // the current child.
    public void flush(){
        if (mainView != null) mainView.setImageBitmap(null);
        if (secondView != null) secondView.setImageBitmap(null);
    }

    //  set transition type
    public void setTransitionType(byte type){
        // The stored type is read each time a swap runs, so a change affects only later swaps.
        transitionType = type;
    }

    //  set the child sizes
    public void setSize(int width, int height){
        // Only the LayoutParams fields are changed, so the new size applies at the next layout
        // pass. The children have params because addView assigned them in the constructor.
        if (mainView != null){
            mainView.getLayoutParams().width = width;
            mainView.getLayoutParams().height = height;
        }
        if (secondView != null){
            secondView.getLayoutParams().width = width;
            secondView.getLayoutParams().height = height;
        }
    }

    //  set the scale type
    public void setScaleType(ImageView.ScaleType scaleType){
        if (mainView != null){
            mainView.setScaleType(scaleType);
        }
        if (secondView != null){
            secondView.setScaleType(scaleType);
        }
    }

    //  get currently visible view
    public ImageView getCurrentView(){
        // Before the first image arrives this returns mainView.
        return (currentView == UNASSIGNED || currentView == VIEW_1)?mainView:secondView;
    }

    //  repos view
    public void repos(float startFromX, float startFromY, int startFromWidth, int startFromHeight, float moveToX, float moveToY, int moveToWidth, int moveToHeight, Animations.AnimationEventListener eventListener, int animationTime){
        // get views
        final ImageView from = (currentView == UNASSIGNED || currentView == VIEW_1)?mainView:secondView;
        // The visible child is animated, while the hidden child jumps straight to the end
        // geometry. That way the next swap brings in an image already at the target position and
        // size.
        final ImageView to = (currentView == UNASSIGNED || currentView == VIEW_1)?secondView:mainView;

        //  perform animations
        if (from != null)
            Animations.repos(from, startFromX, startFromY, startFromWidth, startFromHeight, moveToX, moveToY, moveToWidth, moveToHeight, eventListener, animationTime, ANIM);
        if (to != null) {
            to.setX(moveToX);
            to.setY(moveToY);
            to.getLayoutParams().width = moveToWidth;
            to.getLayoutParams().height = moveToHeight;
        }
    }

    //  change height and width
    public void widthheight(int startFromSize, int moveToSize, Animations.AnimationEventListener eventListener, int animationTime){
        // get views
        final ImageView from = (currentView == UNASSIGNED || currentView == VIEW_1)?mainView:secondView;
        // Same split as repos: only the visible child animates, and the hidden one is given the
        // final square size right away.
        final ImageView to = (currentView == UNASSIGNED || currentView == VIEW_1)?secondView:mainView;

        //  perform animations
        if (from != null)
            Animations.size(from, startFromSize, moveToSize, eventListener, animationTime, moveToSize, ANIM);
        if (to != null){
            to.getLayoutParams().width = moveToSize;
            to.getLayoutParams().height = moveToSize;
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // The padding goes only to the children, not to this layout, because super is never
        // called.
        if (mainView != null){
            mainView.setPadding(left, top, right, bottom);
        }
        if (secondView != null){
            secondView.setPadding(left, top, right, bottom);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // Like setPadding, this colours the children and leaves this layout's own background
        // untouched.
        if (mainView != null){
            mainView.setBackgroundColor(color);
        }
        if (secondView != null){
            secondView.setBackgroundColor(color);
        }
    }

    //  set child x position
    public void setChildrenX(float x){
        // These positions are relative to this layout, and transitions later change X as well.
        if (mainView != null) mainView.setX(x);
        if (secondView != null) secondView.setX(x);
    }

    //  set child y position
    public void setChildrenY(float y){
        if (mainView != null) mainView.setY(y);
        if (secondView != null) secondView.setY(y);
    }

    //  set color filter of child views
    public void setColorFilter(int colorID){
        // The int is passed to ImageView.setColorFilter(int), so it is treated as a colour value,
        // not a resource id.
        if (mainView != null) mainView.setColorFilter(colorID);
        if (secondView != null) secondView.setColorFilter(colorID);
    }

    @Override
    public void setMinimumHeight(int height) {
        // Applied only to the children; this layout keeps its own minimum height.
        if (mainView != null) mainView.setMinimumHeight(height);
        if (secondView != null) secondView.setMinimumHeight(height);
    }

    //  set layout params
    public void groupSetLayoutParams(int width, int height){
        // super.getLayoutParams() is null until this layout is given params, and the swallowed
        // exception lets the children still be resized in that case.
        try {
            super.getLayoutParams().width = width;
            super.getLayoutParams().height = height;
        } catch (Exception e){}

        if (mainView != null){
            mainView.getLayoutParams().width = width;
            mainView.getLayoutParams().height = height;
        }
        if (secondView != null){
            secondView.getLayoutParams().width = width;
            secondView.getLayoutParams().height = height;
        }
    }

    //  swap loader image
    public void swapImage(final ImageLoader loader, final int size, final String url, final Animations.AnimationEventListener finishedListener, final boolean allowAnimate){
        // The first load goes into mainView without animation. currentView becomes VIEW_1 only in
        // the callback, so calls made before it completes also load into mainView.
        if (currentView == UNASSIGNED){
            if (mainView != null){
                loader.DisplayImage(url, mainView, size, new ImageLoader.OnImageLoadedListener() {
                    @Override
                    public void onImageLoaded(ImageView imageView, Bitmap bitmap) {
                        currentView = VIEW_1;
                        if (finishedListener != null)
                            finishedListener.onAnimationFinished();
                    }
                }, false);
            }
        } else if (allowAnimate) {
            //  determine the current and the next view
            final ImageView fromView = (currentView == VIEW_1)?mainView:secondView;
            // The animated path loads into the hidden child, and the transition starts only once
            // the loader reports the bitmap.
            final ImageView toView = (currentView == VIEW_1)?secondView:mainView;

            if (toView != null){
                loader.DisplayImage(url, toView, size, new ImageLoader.OnImageLoadedListener() {
                    @Override
                    public void onImageLoaded(ImageView imageView, Bitmap bitmap) {
                        try {
                            //  force to new view to be invisible
                            toView.setAlpha(0f);
                            // This overload always uses the short animation time, while the bitmap
                            // overload takes its duration from the caller.
                            doTransition(fromView, toView, finishedListener, ANIM.shortAnimTime, transitionType, ANIM);
                            // The toggle happens as soon as the transition starts, so
                            // getCurrentView already returns the incoming child. For example,
                            // VIEW_1 becomes VIEW_2, switching from mainView to secondView.
                            currentView = (currentView == VIEW_1)?VIEW_2:VIEW_1;
                        } catch (Exception e){}
                    }
                }, false);
            }
        } else {
            //  load straight into the current view
            final ImageView img = (currentView == VIEW_1)?mainView:secondView;
            // The image is replaced in the visible child. currentView is unchanged and no listener
            // is called on this path.
            if (img != null)
                loader.DisplayImage(url, img, size, null, false);
        }

    }

    //  swap bitmap image
    public void swapImage(Bitmap bitmap, final Animations.AnimationEventListener finishedListener, final boolean allowAnimate, final int animationDuration){
        // The first bitmap is set synchronously, so the listener fires before this method returns.
        if (currentView == UNASSIGNED){
            if (mainView != null){
                mainView.setImageBitmap(bitmap);
            }
            currentView = VIEW_1;
            if (finishedListener != null)
                finishedListener.onAnimationFinished();
        } else {
            //  determine the current and the next view
            final ImageView fromView = (currentView == VIEW_1)?mainView:secondView;
            final ImageView toView = (currentView == VIEW_1)?secondView:mainView;

            if (allowAnimate){
                if (fromView != null && toView != null){

                    Animations.AnimationEventListener transitionListener = new Animations.AnimationEventListener() {
                        @Override
                        public void onAnimationFinished() {
                            // Once the transition ends, the outgoing child is emptied and set to
                            // the trans drawable, so it shows nothing old when it is brought back.
                            // Only then is the caller's listener told.
                            try {
                                fromView.setImageBitmap(null);
                                fromView.setImageResource(R.drawable.trans);
                                if (finishedListener != null)
                                    finishedListener.onAnimationFinished();
                            } catch (Exception e){
                            }
                        }
                    };

                    // The bitmap is set before the transition so the incoming child has content as
                    // it appears.
                    toView.setImageBitmap(bitmap);
                    doTransition(fromView, toView, transitionListener, animationDuration, transitionType, ANIM);
                    // The toggle happens right away, not when the animation ends, matching the
                    // loader overload.
                    currentView = (currentView == VIEW_1)?VIEW_2:VIEW_1;
                }
            } else {
                // Without animation the bitmap goes into the visible child, the hidden child is
                // cleared, and currentView stays the same.
                if (toView != null){
                    toView.setImageResource(R.drawable.trans);
                    toView.setImageBitmap(null);
                }
                if (fromView != null)
                    fromView.setImageBitmap(bitmap);
                if (finishedListener != null)
                    finishedListener.onAnimationFinished();
            }
        }
    }

    //  add transition to views
    private static void doTransition(final View from, final View to, Animations.AnimationEventListener l, final int animationDuration, final byte transitionType, final ExtendedApp.AnimationConfig animConfig){

        //  verify both views exist
        if (from != null && to != null){
            // The outgoing view fades from 1 to 0 and is set GONE at the end. The incoming view
            // fades from 0 to 1, and only its completion calls l.
            if (transitionType == TRANSITION_FADE){

                to.setAlpha(0f);
                Animations.alpha(from, 1f, 0f, new Animations.AnimationEventListener(){

                    @Override
                    public void onAnimationFinished() {
                        try {
                            from.setVisibility(GONE);
                        } catch (Exception e){}
                    }
                }, animationDuration, animConfig);
                Animations.alpha(to, 0f, 1f, l, animationDuration, animConfig);
            } else {

                //  get width on leaving view
                final int width = from.getWidth();

                //  slide the leaving view out and the incoming view in
                Animations.x(from, 0f, -width, null, animationDuration, animConfig);
                // Example: with width 300, the leaving view ends at -300 and the incoming one
                // starts at 300. As with the fade, only the incoming view's slide receives l.
                Animations.x(to, width, 0f, l, animationDuration, animConfig);
            }
        }
    }
}
