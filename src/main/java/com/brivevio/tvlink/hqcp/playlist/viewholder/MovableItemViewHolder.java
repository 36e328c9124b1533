/*
 * Displays a video entry that can be dragged to a new position but not swiped, with a thumbnail,
 * duration, title, channel and a remove button. setInitialDisplay blanks the thumbnail, hides the
 * row and sets currentState to 0. bindItem fills the views, wires both click handlers and sets
 * currentState to 1. The remove button reports through onItemClick. A tap on the row reports
 * through onItemClickWithOptions, together with the thumbnail's bounds measured at tap time. The
 * handlers stay silent until a bind has completed, and again after destroy drops the listener.
 */
package com.brivevio.tvlink.hqcp.playlist.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.recyclerviewdragdrop.MovableViewHolder;

/**
 * class used to show a movable video entry
 */
public class MovableItemViewHolder extends MovableViewHolder
{
    private MovableItemListener listener;
    private JsonMapper.VideoItem item;

    // view references
    private final View rootView;
    private final ImageView thumbnail;
    private final TextView lengthView;
    private final TextView titleView;
    private final TextView channelView;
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

    public interface MovableItemListener
    {
        void onItemClick(JsonMapper.VideoItem video);
        void onItemClickWithOptions(JsonMapper.VideoItem video, LayoutUtils.Bounds bounds);
    }

    public MovableItemViewHolder(View itemView)
    {
        super(itemView);
        rootView = itemView;
        thumbnail = (ImageView)rootView.findViewById(R.id.hqcp_section_thumb);
        lengthView = (TextView)rootView.findViewById(R.id.hqcp_section_length);
        titleView = (TextView)rootView.findViewById(R.id.hqcp_section_title);
        channelView = (TextView)rootView.findViewById(R.id.hqcp_section_channel);
        removeButton = (ImageView)rootView.findViewById(R.id.hqcp_section_remove_button);
    }

    @Override
    public boolean canMove()
    {
        return true;
    }

    @Override
    public boolean canSwipe()
    {
        return false;
    }

    @Override
    public void onStartedMoving()
    {

    }

    @Override
    public void onStoppedMoving()
    {

    }

    @Override
    public void setInitialDisplay(int pos)
    {
        currentState = 0;
        // bindItem leaves the thumbnail untouched when the item has no URL. Such an item therefore
        // shows this transparent image, as long as this method ran before the bind.
        thumbnail.setImageResource(R.drawable.trans);
        rootView.setVisibility(View.INVISIBLE);
    }

    public void bindItem(ImageLoader imageLoader, JsonMapper.VideoItem item, int thumbType, MovableItemListener listener,
                         int removeIconRes)
    {
        // Only a null item is handled here, by hiding the row with GONE; the image loader is
        // needed only when the item has a thumbnail URL.
        if (item != null)
        {
            this.item = item;
            this.listener = listener;
            // The URL comes from JsonMapper.thumbnailUrl for the given thumbType; a null or empty
            // result skips loading.
            final String thumb = JsonMapper.thumbnailUrl(thumbType, item);
            // thumbnail
            if (thumb != null && thumb.length() > 0)
            {
                imageLoader.DisplayImage(thumb, thumbnail, false);
            }

            // length
            if (lengthView != null)
            {
                // lengthView is checked before use, and an empty duration hides it just like a
                // missing one.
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

            // title
            titleView.setText((item.title != null) ? item.title : "");
            // channel
            if (item.channelName != null && item.channelName.length() > 0)
            {
                channelView.setText(item.channelName);
                channelView.setVisibility(View.VISIBLE);
            }
            else
            {
                channelView.setVisibility(View.GONE);
            }

            // remove button
            removeButton.setImageResource(removeIconRes);
            // The icon resource comes from the caller, so the same holder can show different
            // remove icons.
            removeButton.setOnClickListener(clickListener);

            // show
            rootView.setVisibility(View.VISIBLE);
            currentState = 1;
            // The row listener is attached here rather than in the constructor, so a row that was
            // never bound has no tap handler at all.
            rootView.setOnClickListener(rootClickListener);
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
     * click event for the remove button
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
    private final View.OnClickListener rootClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (currentState == 1 && listener != null && item != null && thumbnail != null)
            {
                // Bounds are taken from the thumbnail view when it is tapped, not when it is
                // bound, so they reflect the layout at that moment.
                LayoutUtils.Bounds bounds = LayoutUtils.getBounds(thumbnail, null, false);
                listener.onItemClickWithOptions(item, bounds);
            }
        }
    };
}
