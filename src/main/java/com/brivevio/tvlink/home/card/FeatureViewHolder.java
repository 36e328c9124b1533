package com.brivevio.tvlink.home.card;

import android.view.View;

import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * Base view holder class for the cards displayed
 * as part of the main feed.
 */
public abstract class FeatureViewHolder extends BaseViewHolder {

    /**
     * Base constructor
     *
     * @param view view used by the view holder
     */
    protected FeatureViewHolder(final View view) {
        // Subclasses pass their inflated card layout, which each one casts straight to CardView.
        super(view);
    }
}
