/*
 * Displays a playlist video row with a thumbnail, duration, title, channel, a details line and an
 * optional remove button, and reports taps to an ItemActionListener. setInitialDisplay blanks the
 * thumbnail, hides the row and sets currentState to 0. bindItem stores the item and listener,
 * fills the views, wires the handlers and sets currentState to 1. The remove button calls
 * onItemClick, and a row tap calls onItemClickWithOptions with the thumbnail's bounds. Both
 * handlers need currentState 1 and a stored listener and item, so destroy, which clears the
 * listener, silences them.
 */
package com.brivevio.tvlink.hqcp.playlist.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.hqcp.callbacks.ItemActionListener;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * class used to show a video entry of a playlist
 */
public class PlaylistItemViewHolder extends BaseViewHolder
{
    private ItemActionListener listener;
    private JsonMapper.VideoItem item;

    // view references
    private final View rootView;
    private final ImageView thumbnail;
    private final TextView lengthView;
    private final TextView titleView;
    private final TextView channelView;
    private final TextView detailsView;
    private final ImageView removeButton;


    @Override
    public void destroy()
    {
        listener = null;
    }

    @Override
    public boolean useRipple()
    {
        return false;
    }

    public PlaylistItemViewHolder(View itemView)
    {
        super(itemView);
        rootView = itemView;
        thumbnail = (ImageView)rootView.findViewById(R.id.hqcp_section_thumb);
        lengthView = (TextView)rootView.findViewById(R.id.hqcp_section_length);
        titleView = (TextView)rootView.findViewById(R.id.hqcp_section_title);
        channelView = (TextView)rootView.findViewById(R.id.hqcp_section_channel);
        detailsView = (TextView)rootView.findViewById(R.id.hqcp_section_details);
        removeButton = (ImageView)rootView.findViewById(R.id.hqcp_section_remove_button);
    }

    @Override
    public void setInitialDisplay(int pos)
    {
        currentState = 0;
        // bindItem only replaces the image when a thumbnail URL exists, so items without one keep
        // this transparent drawable.
        thumbnail.setImageResource(R.drawable.trans);
        rootView.setVisibility(View.INVISIBLE);
    }

    public void bindItem(ImageLoader imageLoader, JsonMapper.VideoItem item, int thumbType, ItemActionListener listener)
    {
        // A null item hides the row with GONE. A null listener is stored as is and leaves taps
        // without effect.
        if (item != null)
        {
            this.listener = listener;
            this.item = item;
            final String thumb = JsonMapper.thumbnailUrl(thumbType, item);
            // thumbnail
            if (thumb != null && thumb.length() > 0)
            {
                imageLoader.DisplayImage(thumb, thumbnail, false);
            }

            // length text
            if (lengthView != null)
            {
                if (item.duration != null && item.duration.length() > 0)
                {
                    lengthView.setText(item.duration);
                    lengthView.setVisibility(View.VISIBLE);
                }
                else
                {
                    lengthView.setVisibility(View.GONE);
                }
            }

            // title text
            titleView.setText((item.title != null) ? item.title : "");

            // channel text
            if (item.channelName != null && item.channelName.length() > 0)
            {
                channelView.setText(item.channelName);
                channelView.setVisibility(View.VISIBLE);
            }
            else
            {
                channelView.setVisibility(View.GONE);
            }

            // details text
            String details = item.viewCount;
            // viewCount is preferred. userName replaces it only when viewCount is null or empty
            // and userName is non-null. For example, viewCount "" with userName "abc" shows "abc",
            // while viewCount "" with no userName keeps "".
            if ((details == null || details.length() == 0) && item.userName != null)
            {
                details = item.userName;
            }

            // show if we're not null
            if (details != null)
            {
                // When both are null, the details text is cleared.
                detailsView.setText(details);
            }
            else
            {
                // A null detail still writes an empty string, so text from an earlier bind of this
                // holder never stays visible.
                detailsView.setText("");
            }

            // remove button
            if (removeButton != null)
            {
                // Without a remove button in the layout, only the row tap remains.
                removeButton.setOnClickListener(removeClickListener);
            }

            // show
            rootView.setVisibility(View.VISIBLE);
            rootView.setOnClickListener(rootClickListener);
            // currentState becomes 1 only after the views and listeners are set, so a tap cannot
            // report a half-bound row.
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
     * listen for clicks and update via callback
     */
    private final View.OnClickListener removeClickListener = new View.OnClickListener()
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
     * listen for clicks on item
     */
    private final View.OnClickListener rootClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (currentState == 1 && listener != null && item != null && thumbnail != null)
            {
                // The thumbnail's bounds are computed at tap time and passed along with the item.
                LayoutUtils.Bounds bounds = LayoutUtils.getBounds(thumbnail, null, false);
                listener.onItemClickWithOptions(item, bounds);
            }
        }
    };
}
