package com.brivevio.tvlink.ui.recyclerviewdragdrop;

import android.view.View;

import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * A class extending the BaseViewHolder that should be used with the TouchHelperCallback.
 * This view holder exposes methods for a layout to enable/disable moving and swiping.
 * View holders that are not an instance of this class can neither be moved nor swiped.
 */

public abstract class MovableViewHolder extends BaseViewHolder {
    /**
     * The BaseViewHolder that should be extended and calls super with the item view
     *
     * @param v the View to set
     */
    protected MovableViewHolder(View v) {
        super(v);
    }

    /**
     * gets if this view should move or not
     *
     * @return true to enable movement/dragging this view holder, false to not enable moving
     */
    public abstract boolean canMove();

    /**
     * gets if this view should swipe or not
     *
     * @return true to enable swiping this view holder, false to not enable swiping
     */
    public abstract boolean canSwipe();

    /**
     * Paired hooks around a drag of this holder; anything onStartedMoving changes on the view
     * should be undone in onStoppedMoving.
     */
    public abstract void onStartedMoving();
    public abstract void onStoppedMoving();
}
