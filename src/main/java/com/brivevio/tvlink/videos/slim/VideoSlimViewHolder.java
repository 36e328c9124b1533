package com.brivevio.tvlink.videos.slim;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * Manages various video elements within a view such as the content thumbnail,
 * title, and length.
 */
public class VideoSlimViewHolder extends BaseViewHolder
{
    private SingleViewHolderEventListener listener;

    // UI ELEMENTS
    private final View rootView;
    private final ImageView thumb;
    private final TextView title;
    private final TextView length;
    /**
     * class constructor, looks up the element widgets
     *
     * @param view : a view implementation to bind UI item to
     */
    public VideoSlimViewHolder(final View view)
    {
        super(view);
        rootView = view;
        thumb = (ImageView) rootView.findViewById(R.id.media_video_thumb);
        title = (TextView) rootView.findViewById(R.id.media_video_title);
        length = (TextView) rootView.findViewById(R.id.media_video_length);
    }

    /**
     * initialize current state details
     *
     * @param m_state : current integer representation of the state
     */
    @Override
    public void setInitialDisplay(final int m_state)
    {
        // The argument is ignored; a holder always starts waiting, so clicks do nothing until
        // bindData completes.
        currentState = STATE_WAITING;
    }

    /**
     * UI click event, allows sending item click information back through
     * the event listener
     */
    private final View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            // Clicks count only after a successful bind and while a listener is attached;
            // destroy() clears the listener, so a recycled holder reports nothing.
            if(currentState == STATE_BOUND && listener != null && view != null)
            {
                final Object tag = view.getTag();
                if(tag != null && tag instanceof RefTag)
                {
                    RefTag mTag = (RefTag) tag;
                    // Reports the data position stored in the tag at bind time, not the holder's
                    // current adapter position.
                    listener.onItemClick(mTag.pos);
                }
            }
        }
    };

    /**
     * @return : true if derived ViewHolder contains a Ripple effect implementation.
     */
    @Override
    public boolean useRipple()
    {
        return true;
    }

    /**
     * @param resources    : current Context Resources object
     * @param position     : current position within the data set
     * @param imageLoader  : the managing ImageLoader for media images
     * @param item         : the MediaItem associated with this ViewHolder subclass
     * @param itemListener : a SingleViewHolderEventListener to handle user actions
     */
    public void bindData(final Resources resources,
                         final int position,
                         final ImageLoader imageLoader,
                         final MediaItem item,
                         final SingleViewHolderEventListener itemListener)
    {
        if (item != null)
        {
            listener = itemListener;

            if (item.thumb != null && item.thumb.length() > 0)
            {
                // Holders are reused, so the 32dp placeholder padding from an earlier bind has to
                // be cleared before a real thumbnail is shown.
                thumb.setPadding(0, 0, 0, 0);
                imageLoader.DisplayImage(item.thumb, thumb, false);
            } else
            {
                int padding = LayoutUtils.dpToPxRes(resources, 32);
                thumb.setPadding(padding, padding, padding, padding);
                thumb.setBackgroundColor(ViewHelper.getColorCompat(resources, R.color.primary_black));
                thumb.setImageResource(R.drawable.video_large_inverted);
            }

            title.setText(item.displayName != null ? item.displayName : "");
            // Items of type 1 show their secondary text in the length slot; every other type shows
            // its duration. An empty or missing value hides the slot so no text from a reused
            // holder remains.
            if(item.type == 1)
            {
                if(item.secondary != null && item.secondary.length() > 0)
                {
                    length.setText(item.secondary);
                    length.setVisibility(View.VISIBLE);
                } else
                {
                    length.setVisibility(View.GONE);
                }
            } else
            {
                if(item.duration != null && item.duration.length() > 0)
                {
                    length.setText(item.duration);
                    length.setVisibility(View.VISIBLE);
                }
                else
                {
                    length.setVisibility(View.GONE);
                }
            }

            // A prior bindInvalidDataSet may have hidden this reused view.
            rootView.setVisibility(View.VISIBLE);
            rootView.setTag(new RefTag(position, 0));
            rootView.setOnClickListener(clickListener);
            // Set last so the click listener only acts once the tag and listener are in place.
            currentState = STATE_BOUND;
        } else
        {
            bindInvalidDataSet();
        }
    }

    @Override
    public void bindInvalidDataSet()
    {
        if(rootView != null)
        {
            rootView.setVisibility(View.GONE);
        }
    }

    @Override
    public void destroy()
    {
        listener = null;
    }
}
