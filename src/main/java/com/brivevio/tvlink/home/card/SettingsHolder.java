/*
 * Binds a white home card with a floating button. A tap on either sends action code 9 to the
 * HomeFragmentListener given to bind. destroy clears that listener, after which taps do nothing.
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

public class SettingsHolder extends FeatureViewHolder {

    private HomeFragmentListener actionListener;
    /**
     * Shared by the card and the button, so both report the same action.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (actionListener != null) {
                actionListener.onAction((byte) 9);
            }
        }
    };
    private final CardView card;
    private final FloatingActionButton settingsButton;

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

    /**
     * After this, clicks on the card or the button reach no listener.
     */
    @Override
    public void destroy() {
        actionListener = null;
    }

    /**
     * The button is looked up once here; bind skips styling it if the layout has none.
     */
    public SettingsHolder(View rootView) {
        super(rootView);

        card = (CardView) rootView;
        settingsButton = (FloatingActionButton) rootView.findViewById(R.id.home_feature_settings_icon);
    }

    /**
     * Does nothing when card is null. The same color fills all three slots of the array passed to
     * styleButton. clickListener is passed there too, so the button reports action 9 like the
     * card.
     */
    public void bind(final Resources resources, final HomeFragmentListener actionListener) {
        if(card != null) {
            this.actionListener = actionListener;
            ViewHelper.styleCard(card,
                    LayoutUtils.dpToPxRes(resources, 2),
                    ViewHelper.getColorCompat(resources, R.color.full_white),
                    2.0F);
            card.setOnClickListener(clickListener);
            if (settingsButton != null) {
                final int color = ViewHelper.getColorCompat(resources, R.color.primary_black);
                ViewHelper.styleButton(settingsButton,
                        new int[] { color, color, color }, null, clickListener);
            }
        }
    }
}
