package com.brivevio.tvlink.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.ui.ActionButton;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.util.ViewHelper;

/**
 * media action view holder for folders, contacts, playlists, etc data items
 */
public abstract class MediaActionViewHolder extends BaseViewHolder {

    /*
    local fields
     */
    protected final ExtendedApp.AnimationConfig ANIM;
    private final boolean hideSubDetails;
    private final ActionButton overflow, addToPlaylist, addToQueue, favourite;
    private final RelativeLayout subDetails, overflowContainer;
    private boolean
            isFavourite,
            isDarkScheme,
            isOverflowing,
            overflowAnimationIsRunning,
            useOverflow;

    /*
    constructor
    */
    protected MediaActionViewHolder(View rootView, ExtendedApp.AnimationConfig animationConfig, boolean isDarkMode, boolean hideSubDetails) {
        super(rootView);
        useOverflow = true;
        overflowAnimationIsRunning = false;
        isOverflowing = false;
        ANIM = animationConfig;
        isDarkScheme = isDarkMode;
        this.hideSubDetails = hideSubDetails;
        // useOverflow was set to true just above, so the overflow button is always looked up here.
        overflow = useOverflow ? (ActionButton)rootView.findViewById(R.id.media_overflow_button) : null;
        addToPlaylist = (ActionButton)rootView.findViewById(R.id.media_add_to_playlist);
        addToQueue = (ActionButton)rootView.findViewById(R.id.media_add_to_queue);
        favourite = (ActionButton)rootView.findViewById(R.id.media_favourite);
        subDetails = (RelativeLayout)rootView.findViewById(R.id.media_sub_details_container);
        overflowContainer = (RelativeLayout)rootView.findViewById(R.id.media_overflow_container);
    }

    /**
     * destroy
     */
    @Override
    public void destroy() {
    }

    /**
     * set use overflow
     *
     * @param useOverflow will display overflow
     */
    protected void setUseOverflow(boolean useOverflow) {
        this.useOverflow = useOverflow;
    }

    /**
     * onHaveEventListener (setup click listeners)
     */
    protected void onHaveEventListener(final SingleViewHolderEventListener eventListener) {
        View.OnClickListener genericAction = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks are ignored until the subclass marks the holder bound (state 1). The
                // codes match actionClickAssignments: 5 is overflow, 4 playlist, 2 queue, and 0
                // and 1 are favourite off and on.
                if (currentState == STATE_BOUND && eventListener != null && v != null && v instanceof ActionButton) {
                    ActionButton btn = (ActionButton)v;
                    byte action = btn.getAction();
                    int tag = btn.getIndex();

                    if (action == 5) { //special case for overflow
                        setOverflowState(!isOverflowing, true);
                        // The listener receives the state after the toggle.
                        eventListener.onOverflowStateChange(isOverflowing, tag);
                    } else {
                        // The listener gets the code from before the toggle. The button's code is
                        // then flipped, so the next tap reports the opposite.
                        eventListener.onActionClick(action, tag);

                        // extra handling for favourite click
                        if (action == 0 || action == 1) {
                            setIsFavourite(!isFavourite);
                            btn.setAction(action == 0 ? (byte) 1 : (byte) 0);
                        }

                        // Any other action closes an open overflow.
                        setOverflowState(false, true); // close overflow on generic action
                    }
                }
            }
        };

        // generic click listeners
        if (useOverflow) {
            overflow.setOnClickListener(genericAction);
        }
        // These handlers are replaced on every call and capture the listener passed in.
        addToPlaylist.setOnClickListener(genericAction);
        addToQueue.setOnClickListener(genericAction);
        favourite.setOnClickListener(genericAction);
    }

    /**
     * set action assignments (tag / overflow reference)
     *
     * @param position data set position
     */
    protected void actionClickAssignments(int position) {
        if (useOverflow) {
            overflow.assignReferences((byte) 5, position, true, 0);
        }
        addToPlaylist.assignReferences((byte) 4, position, true, 0);
        addToQueue.assignReferences((byte) 2, position, true, 0);
        // The favourite code is 1 when already marked and 0 otherwise, so isFavourite must be set
        // before this call.
        favourite.assignReferences(isFavourite ? (byte) 1 : (byte) 0, position, true, 0);
    }

    /**
     * set dark scheme
     *
     * @param isDarkScheme is default styling dark scheme
     */
    protected void setIsDarkScheme(boolean isDarkScheme) {
        this.isDarkScheme = isDarkScheme;
    }

    /**
     * set is favourite state
     *
     * @param isFavourite favourite bool
     */
    protected void setIsFavourite(boolean isFavourite) {
        this.isFavourite = isFavourite;
        if (favourite != null) {
            // This uses the stored isDarkScheme, so setIsDarkScheme must run first to pick the
            // right variant.
            favourite.setImageResource(isFavourite ?
                    (isDarkScheme ? R.drawable.favourite_marked_dark : R.drawable.favourite_marked) :
                    (isDarkScheme ? R.drawable.favourite_dark : R.drawable.favourite)
            );
        }
    }

    /**
     * set overflow state
     *
     * @param isOverflowing should be overflowing
     */
    protected void setOverflowState(boolean isOverflowing, boolean hasAnimationEvent) {
        // With overflow disabled, or while an overflow animation runs, the open flag is left
        // unchanged, so it never gets out of step with the views.
        if (useOverflow && !overflowAnimationIsRunning) {
            this.isOverflowing = isOverflowing;
            setOverflowDisplayState(isOverflowing, hasAnimationEvent);
        }
    }

    /**
     * disable overflow (hide button and set container to gone)
     */
    void disableOverflow() {
        // Both views must exist, otherwise nothing is hidden.
        if (overflowContainer != null && overflow != null) {
            overflow.setVisibility(View.GONE);
            overflowContainer.setVisibility(View.GONE);
        }
    }

    /**
     * set overflow display state and animate now
     *
     * @param open is it open or close action
     */
    protected void setOverflowDisplayState(boolean open, boolean hasAnimation) {
        // A running animation blocks further changes until the container fade finishes, and calls
        // made meanwhile are dropped.
        if (useOverflow && !overflowAnimationIsRunning) {
            if (hasAnimation) {
                overflowAnimationIsRunning = true;
                Animations.rightAngleRotation(overflow, 90f, ANIM.shortAnimTime, ANIM);
                Animations.alpha(overflowContainer, open ? 0f : 1f, open ? 1f : 0f, new Animations.AnimationEventListener() {

                    @Override
                    public void onAnimationFinished() {
                        overflowAnimationIsRunning = false;
                    }
                }, ANIM.shortAnimTime, ANIM);

                // The sub-details fade opposite to the container, and only when hideSubDetails was
                // requested.
                if (subDetails != null && hideSubDetails) {
                    Animations.alpha(subDetails, open ? 1f : 0f, open ? 0f : 1f, null, ANIM.shortAnimTime, ANIM);
                }

            } else {
                // no animation so just transform properties
                ViewHelper.setRotationCompat(overflow, open ? 90f : 0f);
                ViewHelper.setAlphaCompat(overflowContainer, open ? 1f : 0f, open);
                if (subDetails != null && hideSubDetails) {
                    ViewHelper.setAlphaCompat(subDetails, open ? 0f : 1f, !open);
                }
                // make sure to hide overflow after rotation and alpha
                overflowContainer.setVisibility(open ? View.VISIBLE : View.GONE);
                // Without animation, visibility is set explicitly. The sub-details are toggled
                // here even when hideSubDetails is false.
                if (subDetails != null) {
                    subDetails.setVisibility(open ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * set colors of the action buttons icons
     *
     * @param isDark    is dark color scheme
     * @param doFading  do fade transition on drawable
     */
    protected void setActionsColorScheme(Context context, boolean isDark, boolean doFading) {

        // Only the overflow icon can cross-fade; the other buttons switch at once.
        if (useOverflow) {
            if (doFading) {
                Animations.drawableTransition(
                        context,
                        overflow,
                        !isDark ? R.drawable.overflow : R.drawable.overflow_dark,
                        null,
                        ANIM.shortAnimTime,
                        ANIM);
            } else {
                overflow.setImageResource((!isDark ? R.drawable.overflow : R.drawable.overflow_dark));
            }
        }

        if (addToPlaylist != null) {
            addToPlaylist.setImageResource(isDark ? R.drawable.playlist_add_dark : R.drawable.playlist_add);
        }
        if (addToQueue != null) {
            addToQueue.setImageResource(isDark ? R.drawable.add_to_queue_dark : R.drawable.add_to_queue);
        }
        if (favourite != null) {
            // The favourite icon follows the stored isFavourite, so setIsFavourite must run first
            // for the right image.
            if (isFavourite) {
                favourite.setImageResource(isDark ? R.drawable.favourite_marked_dark : R.drawable.favourite_marked);
            } else {
                favourite.setImageResource(isDark ? R.drawable.favourite_dark : R.drawable.favourite);
            }
        }
    }

    /**
     * set overflow visibility
     *
     * @param isVisible is visible
     */
    protected void setOverflowVisible(boolean isVisible) {
        // This does nothing once overflow is disabled.
        if (overflow != null && useOverflow) {
            overflow.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

}
