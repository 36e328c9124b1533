/*
 * Displays a subscription with a round thumbnail, a title, one detail line and an unsubscribe
 * button. setInitialDisplay hides the row, tags it with its position and sets currentState to 0.
 * bindSubscription stores the item and listener, fills the views and sets currentState to 1. A row
 * tap reports onItemClickWithOptions with the thumbnail's bounds, and the unsubscribe button
 * reports onItemClick. Both report only while currentState is 1 with a stored listener and item.
 */
package com.brivevio.tvlink.hqcp.playlist.viewholder;

import android.view.View;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.hqcp.callbacks.ItemActionListener;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.ui.ActionButton;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * class used to show a subscription entry
 */
public class SubscriptionViewHolder extends BaseViewHolder
{
    private ItemActionListener listener;
    private JsonMapper.VideoItem item;

    // view references
    private final View rootView;
    private final CircleImageView thumbnail;
    private final TextView titleView;
    private final TextView detailsView;
    private final ActionButton unsubscribeButton;


    @Override
    public void destroy()
    {
        listener = null;
    }

    @Override
    public boolean useRipple()
    {
        return true;
    }

    public SubscriptionViewHolder(View itemView)
    {
        super(itemView);
        rootView = itemView;
        // The row handler is attached once, here; the field initializer has already created it.
        // Until a bind completes, the currentState check keeps it silent.
        rootView.setOnClickListener(itemClickListener);
        thumbnail = (CircleImageView)rootView.findViewById(R.id.hqcp_section_thumb);
        titleView = (TextView)rootView.findViewById(R.id.hqcp_section_title);
        detailsView = (TextView)rootView.findViewById(R.id.hqcp_section_details);
        unsubscribeButton = (ActionButton)rootView.findViewById(R.id.hqcp_unsubscribe_button);
    }

    @Override
    public void setInitialDisplay(int pos)
    {
        currentState = 0;
        rootView.setVisibility(View.INVISIBLE);
        rootView.setTag(new RefTag(pos, 0));
    }

    public void bindSubscription(ImageLoader imageLoader, JsonMapper.VideoItem item, int thumbType,
                                 int removeIconRes, ItemActionListener listener)
    {
        // Only a null item is rejected, which hides the row with GONE.
        if (item != null)
        {
            this.item = item;
            this.listener = listener;
            final String thumb = JsonMapper.thumbnailUrl(thumbType, item);
            // thumbnail
            if (thumb != null && thumb.length() > 0)
            {
                imageLoader.DisplayImage(thumb, thumbnail, false);
            }

            // title
            titleView.setText((item.title != null) ? item.title : "");

            // subscribers
            if (item.subscriberCount != null)
            {
                // subscriberCount is shown in preference to subscriptionVideoCount, and only when
                // both are null is the details view removed with GONE. Each branch sets visibility
                // because the holder can be bound again with another item.
                detailsView.setVisibility(View.VISIBLE);
                detailsView.setText(item.subscriberCount);
            }
            else if (item.subscriptionVideoCount != null)
            {
                detailsView.setVisibility(View.VISIBLE);
                detailsView.setText(item.subscriptionVideoCount);
            }
            else
            {
                detailsView.setVisibility(View.GONE);
            }

            // unsubscribe button
            unsubscribeButton.setImageResource(removeIconRes);
            // The icon comes from removeIconRes, and the button is rewired on every bind with the
            // same handler.
            unsubscribeButton.setOnClickListener(clickListener);

            // show
            rootView.setVisibility(View.VISIBLE);
            // From here on, both handlers may report for this item.
            currentState = 1;
        }
        else
        {
            // fail safe in-case we have a null view block
            bindInvalidDataSet();
        }
    }

    @Override
    public void bindInvalidDataSet()
    {
        if (rootView != null)
        {
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * click event for the unsubscribe button
     */
    private final View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (currentState == 1 && listener != null && item != null)
            {
                listener.onItemClick(item);
            }
        }
    };

    /**
     * click event for the whole entry
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Unlike the button handler, this one also needs the tapped view and the thumbnail to
            // be present.
            if (currentState == 1 && view != null && listener != null
                    && thumbnail != null && item != null)
            {
                LayoutUtils.Bounds bounds = LayoutUtils.getBounds(thumbnail, null, false);
                listener.onItemClickWithOptions(item, bounds);
            }
        }
    };
}
