/*
 * Image holder that swaps pictures with a vertical slide, using two stacked ImageViews.
 * currentView records which child is on screen; it starts unassigned, and the first swapImage
 * simply fills the main view. Each later swap loads the picture into the other child, slides the
 * current one up out of the frame and the new one up from below, then flips currentView. hideImage
 * and showImage slide the current child up out of sight and back down into place.
 */
package com.brivevio.tvlink.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivevio.tvlink.base.ExtendedApp;

public class SlideInImageView extends RelativeLayout {
    private final ImageView mainView;
    private final ImageView secondView;
    private static final byte VIEW_1 = 0;
    private static final byte VIEW_2 = 1;
    private static final byte UNASSIGNED = -1;
    private byte currentView = UNASSIGNED;
    private final Context context;
    private final ExtendedApp.AnimationConfig ANIM;

    public SlideInImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        // Both children are built from this view's XML attributes, so image settings apply to
        // each. Their ids are cleared so neither repeats this layout's id.
        mainView = new ImageView(context, attrs);
        secondView = new ImageView(context, attrs);
        mainView.setId(NO_ID);
        secondView.setId(NO_ID);

        // Outside ExtendedApp, fixed short, medium and long durations of 200, 350 and 500 are
        // used.
        if (context.getApplicationContext() instanceof ExtendedApp) {
            ANIM = ((ExtendedApp)(context.getApplicationContext())).getScreenConfig(context);
        } else {
            ANIM = new ExtendedApp.AnimationConfig();

            ANIM.shortAnimTime = 200;
            ANIM.mediumAnimTime = 350;
            ANIM.longAnimTime = 500;
        }


        addView(mainView);
        // The second child starts hidden, so only the main view shows until a swap.
        secondView.setVisibility(View.GONE);
        addView(secondView);
    }

    public SlideInImageView(Context context) {
        this(context, null, 0);
    }

    public SlideInImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Clicks go to both children so a tap works whichever one is showing; the layout itself
        // gets no listener.
        if (mainView != null && secondView != null) {
            mainView.setOnClickListener(l);
            secondView.setOnClickListener(l);
        }
    }

    public void hideImage() {
        ImageView v = (currentView == VIEW_1 || currentView == UNASSIGNED) ? mainView : secondView;
        Animations.y(v, 0, -v.getHeight(), null, ANIM.shortAnimTime, ANIM);
    }

    public void showImage() {
        ImageView showView = (currentView == VIEW_1 || currentView == UNASSIGNED) ? mainView : secondView;
        // The other child is hidden first, so only one picture slides back in.
        ImageView hiddenView = (currentView == VIEW_1 || currentView == UNASSIGNED) ? secondView : mainView;

        hiddenView.setVisibility(View.GONE);
        Animations.y(showView, -showView.getHeight(), 0, null, ANIM.shortAnimTime, ANIM);
    }

    public void setImageResource(int id) {
        // Sets the picture on the visible child at once, with no animation.
        ImageView v = (currentView == UNASSIGNED || currentView == VIEW_1) ? mainView : secondView;
        v.setImageResource(id);
    }

    public void swapImage(int resource, final Animations.AnimationEventListener listener) {
        // A zero id is ignored, and a resource that fails to load is swallowed, leaving the
        // current image in place.
        if (resource != 0) {
            try {
                Resources r = context.getResources();
                Drawable image = r.getDrawable(resource);
                swapImage(image, listener);
            } catch (Exception localException) {}
        }
    }

    private void swapImage(Drawable drawable, final Animations.AnimationEventListener listener) {
        // On the first swap there is no animation, and the listener is told right away.
        if (currentView == UNASSIGNED) {
            mainView.setImageDrawable(drawable);
            mainView.setVisibility(View.VISIBLE);

            currentView = VIEW_1;

            if (listener != null)
                listener.onAnimationFinished();
        } else {
            final ImageView showView = (currentView == VIEW_1)  ? mainView : secondView;
            final ImageView nextShowView = (currentView == VIEW_1) ? secondView : mainView;
            // The layout's height is the travel distance, so the outgoing view ends fully above
            // the frame and the incoming one starts fully below.
            final int offScreenY = this.getHeight();
            nextShowView.setImageDrawable(drawable);

            // The outgoing view is hidden once its slide finishes; the caller's listener is tied
            // to the incoming slide instead.
            Animations.y(showView, showView.getY(), -offScreenY, new Animations.AnimationEventListener() {
                @Override
                public void onAnimationFinished() {
                    showView.setVisibility(View.GONE);
                }
            }, ANIM.shortAnimTime, ANIM);

            Animations.y(nextShowView, offScreenY, 0, listener, ANIM.shortAnimTime, ANIM);

            // Flipped immediately, so a swap made before these animations end treats the new view
            // as the current one.
            currentView = (currentView == VIEW_1) ? VIEW_2 : VIEW_1;
        }
    }
}
