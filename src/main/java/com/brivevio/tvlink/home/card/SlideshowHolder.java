/*
 * Binds a white home card with a teal floating button, and a tap on either sends action code 11 to
 * the listener given to bind. The button is looked up on each bind rather than in the constructor.
 * destroy clears the listener, so later taps do nothing.
 */
package com.brivevio.tvlink.home.card;

import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.View;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.home.base.BaseHomeFragment.HomeFragmentListener;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;

public class SlideshowHolder extends FeatureViewHolder {

    private HomeFragmentListener actionListener;
    /**
     * Used for both the card and the floating button.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (actionListener != null) {
                actionListener.onAction((byte) 11);
            }
        }
    };
    private final CardView card;

    @Override
    public void bindInvalidDataSet() {
        // do nothing
    }

    @Override
    public void setInitialDisplay(int rotation) {
        // do nothing
    }

    @Override
    public boolean useRipple() {
        return true;
    }

    @Override
    public void destroy() {
        actionListener = null;
    }

    public SlideshowHolder(final View rootView) {
        super(rootView);

        card = (CardView) rootView;
    }

    /**
     * Skips everything when card is null. The button is searched for on each bind and left
     * unstyled if it is absent. Rebinding replaces the listener.
     */
    public void bind(final Resources resources, final HomeFragmentListener actionListener) {
        if(card != null) {
            this.actionListener = actionListener;
            ViewHelper.styleCard(card,
                    LayoutUtils.dpToPxRes(resources, 2),
                    ViewHelper.getColorCompat(resources, R.color.full_white),
                    2.0F);
            card.setOnClickListener(clickListener);

            FloatingActionButton slideshow = (FloatingActionButton) card.findViewById(R.id.home_feature_slideshow_icon);
            if (slideshow != null) {
                final int color = ViewHelper.getColorCompat(resources, R.color.primary_teal);
                ViewHelper.styleButton(slideshow,
                        new int[] { color, color, color }, null, clickListener);
            }
        }
    }
}
