/*
 * Binds the home screen's maps card, which shows no data and only acts as a button. bind stores
 * the fragment listener, styles the card, and styles the icon button it looks up on each bind. The
 * card and the icon share one click listener that forwards an action to the stored listener, and
 * destroy clears it so later clicks do nothing.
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

/**
 * Keeps only the card view and the listener from the last bind; the icon is not kept as a field.
 */
public class MapsFeatureViewHolder extends FeatureViewHolder
{
    private final CardView card;
    /**
     * Set by bind and cleared by destroy; a null value makes clicks do nothing.
     */
    private HomeFragmentListener actionListener;

    /**
     * Shared by the card and the icon button so both send the same action.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            if (actionListener != null)
            {
                actionListener.onAction((byte) 10);
            }
        }
    };

    @Override
    public void destroy()
    {
        this.actionListener = null;
    }

    @Override
    public boolean useRipple()
    {
        return true;
    }

    /**
     * Constructor.
     */
    public MapsFeatureViewHolder(View itemView)
    {
        super(itemView);
        // itemView must be the CardView root; the cast throws ClassCastException otherwise.
        this.card = (CardView) itemView;
    }

    /**
     * Styles the maps card and its icon button.
     */
    public void bind(final Resources resources, final HomeFragmentListener listener)
    {
        // Without a card, nothing is styled and the listener is not stored.
        if (this.card != null)
        {
            this.actionListener = listener;

            ViewHelper.styleCard(this.card, LayoutUtils.dpToPxRes(resources, 2),
                    ViewHelper.getColorCompat(resources, R.color.full_white), 2.0F);

            this.card.setOnClickListener(this.clickListener);

            // The icon is looked up here on every bind; when the layout has no such view, button
            // styling is skipped while the card stays clickable.
            final FloatingActionButton button = (FloatingActionButton) this.card.findViewById(R.id.home_feature_maps_icon);
            if (button != null)
            {
                final int color = ViewHelper.getColorCompat(resources, R.color.primary_light_green);
                ViewHelper.styleButton(button, new int[] { color, color, color }, null, this.clickListener);
            }
        }
    }

    /* (non-Javadoc)
     * @see FeatureViewHolder#bindInvalidDataSet()
     */
    @Override
    public void bindInvalidDataSet() {}

    /* (non-Javadoc)
     * @see FeatureViewHolder#setInitialDisplay(int)
     */
    @Override
    public void setInitialDisplay(int state) {}
}
