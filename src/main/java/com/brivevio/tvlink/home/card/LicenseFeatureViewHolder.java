/*
 * Binds the home screen's license card. bind stores the fragment listener, styles the card and its
 * icon, and when licensed is true swaps in the licensed icon and title text. The card and the icon
 * share one click listener that forwards an action to that listener, and destroy clears it so
 * later clicks do nothing.
 */
package com.brivevio.tvlink.home.card;

import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.home.base.BaseHomeFragment.HomeFragmentListener;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;

/**
 * Views are resolved once in the constructor; the only state that changes is the listener set by
 * bind.
 */
public class LicenseFeatureViewHolder extends FeatureViewHolder
{
    private final CardView card;
    private final FloatingActionButton icon;
    private final TextView title;
    /**
     * Set by bind and cleared by destroy; clicks are ignored while it is null.
     */
    private HomeFragmentListener actionListener;

    /**
     * Shared by the card and the icon so both send the same action.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            if (actionListener != null)
            {
                actionListener.onAction((byte) 15);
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
    public LicenseFeatureViewHolder(View itemView)
    {
        super(itemView);
        // itemView must be the CardView root; the cast throws ClassCastException otherwise.
        this.card = (CardView) itemView;
        this.icon = (FloatingActionButton) this.card.findViewById(R.id.home_feature_license_icon);
        this.title = (TextView) this.card.findViewById(R.id.home_feature_license_title);
    }

    /**
     * Styles the license card and switches it to the licensed state when {@code licensed} is set.
     */
    public void bind(final Resources resources, final boolean licensed,
                     final HomeFragmentListener listener)
    {
        // Without the card or the icon, nothing is styled and no listener is stored.
        if (this.card != null && this.icon != null)
        {
            this.actionListener = listener;

            ViewHelper.styleCard(this.card, LayoutUtils.dpToPxRes(resources, 2),
                    ViewHelper.getColorCompat(resources, R.color.full_white), 2.0F);

            this.card.setOnClickListener(this.clickListener);

            final int color = ViewHelper.getColorCompat(resources, R.color.primary_deep_green);
            ViewHelper.styleButton(this.icon, new int[] { color, color, color }, null, this.clickListener);

            // Only the licensed case changes the icon and the title; otherwise the views keep
            // whatever they already show.
            if (licensed)
            {
                this.icon.setImageResource(R.drawable.like);
                this.title.setText(resources.getString(R.string.licensed_user));
            }
        }
    }

    /* (non-Javadoc)
     * @see FeatureViewHolder#bindInvalidDataSet()
     */
    @Override
    public void bindInvalidDataSet()
    {
        // NA
    }

    /* (non-Javadoc)
     * @see FeatureViewHolder#setInitialDisplay(int)
     */
    @Override
    public void setInitialDisplay(int state)
    {
        // NA
    }
}
