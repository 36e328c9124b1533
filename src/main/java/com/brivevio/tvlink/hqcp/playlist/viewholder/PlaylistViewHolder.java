package com.brivevio.tvlink.hqcp.playlist.viewholder;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.hqcp.callbacks2.ItemCallback;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * class used to show a playlist entry
 */
public class PlaylistViewHolder extends BaseViewHolder
{
    /**
     * This holder uses ItemCallback: the row reports onItemSelected, and the remove button reports
     * onRemoveRequested.
     */
    private ItemCallback listener;
    private JsonMapper.VideoItem item;

    // view references
    private final View rootView;
    private final ImageView thumbnail;
    private final TextView titleView;
    private final TextView detailsView;
    private final ImageView removeButton;


    @Override
    public void destroy()
    {
    }

    @Override
    public boolean useRipple()
    {
        return false;
    }

    public PlaylistViewHolder(View itemView)
    {
        super(itemView);
        rootView = itemView;
        thumbnail = (ImageView)rootView.findViewById(R.id.hqcp_section_thumb);
        titleView = (TextView)rootView.findViewById(R.id.hqcp_section_title);
        detailsView = (TextView)rootView.findViewById(R.id.hqcp_section_details);
        removeButton = (ImageView)rootView.findViewById(R.id.hqcp_section_remove_button);
    }

    @Override
    public void setInitialDisplay(int pos)
    {
        // State 0 disables both handlers. Unlike the other holders, there is no thumbnail reset
        // and no RefTag.
        currentState = 0;
        rootView.setVisibility(View.INVISIBLE);
    }

    public void bindItem(Resources resources, ImageLoader imageLoader, JsonMapper.VideoItem item, int thumbType, ItemCallback listener,
                         int removeIconRes)
    {
        // Resources are needed to format the video count, so without them the row is hidden.
        if (item != null && resources != null)
        {
            this.listener = listener;
            this.item = item;
            final String thumb = JsonMapper.thumbnailUrl(thumbType, item);
            // thumbnail
            if (thumb != null && thumb.length() > 0)
            {
                imageLoader.DisplayImage(thumb, thumbnail, false);
            }

            // title
            titleView.setText((item.title != null) ? item.title : "");
            // video count
            String details = resources.getString(R.string.count_videos, Integer.toString(item.playlistItemCount));
            // The count is passed as text into count_videos; for example, playlistItemCount 12 is
            // passed as "12". A count of 0 is still shown.
            detailsView.setText(details);

            // remove button
            removeButton.setImageResource(removeIconRes);
            // The remove button reports through onRemoveRequested.
            removeButton.setOnClickListener(removeClickListener);

            // show
            rootView.setVisibility(View.VISIBLE);
            currentState = 1;
            // The row click is attached only on a successful bind, after state 1 is set.
            rootView.setOnClickListener(itemClickListener);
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
                listener.onRemoveRequested(item);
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
            if (currentState == 1 && listener != null && item != null)
            {
                listener.onItemSelected(item);
            }
        }
    };
}
