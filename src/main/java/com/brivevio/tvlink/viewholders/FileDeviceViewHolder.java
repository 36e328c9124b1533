package com.brivevio.tvlink.viewholders;

import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.files.BaseFileBrowser;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.ViewHelper;

/**
 * Manages the elements of a file device entry within a view such as the thumbnail,
 * name, and favourite button.
 */
public class FileDeviceViewHolder extends BaseViewHolder
{
    private BaseViewHolder.SingleViewHolderEventListener eventListener;

    // UI ELEMENTS
    private final View rootView;
    private final CircleImageView thumb;
    private final FloatingActionButton genericThumb;
    private final TextView title;
    private final ImageView favourite;
    private boolean isFavourite;
    /**
     * class constructor, looks up the element widgets
     *
     * @param view : a view implementation to bind UI item to
     */
    public FileDeviceViewHolder(final View view)
    {
        super(view);
        rootView = view;
        thumb = (CircleImageView) rootView.findViewById(R.id.file_device_thumb);
        genericThumb = (FloatingActionButton) rootView.findViewById(R.id.file_device_generic_thumb);
        title = (TextView) rootView.findViewById(R.id.file_device_name);

        favourite = (ImageView) rootView.findViewById(R.id.file_device_favourite_button);
    }

    /**
     * initialize current state details
     *
     * @param m_state : current integer representation of the state
     */
    @Override
    public void setInitialDisplay(final int m_state)
    {
        // The argument is ignored; the holder starts waiting, so neither click listener acts until
        // bindData completes.
        currentState = STATE_WAITING;
    }

    /**
     * UI click event, toggles the favourite state and reports it through
     * the event listener (0 when marked, 1 when unmarked)
     */
    private final View.OnClickListener favClick = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            // Clicks are ignored unless bound with a listener; the tag supplies the position
            // captured at bind time.
            if(currentState == STATE_BOUND && eventListener != null && view != null)
            {
                final Object tag = view.getTag();
                if(tag != null && tag instanceof RefTag)
                {
                    RefTag mTag = (RefTag) tag;
                    // The state flips and the icon updates before the listener hears of it; the
                    // listener receives the new state, 0 for marked and 1 for unmarked.
                    isFavourite = !isFavourite;
                    setFavouriteState();
                    eventListener.onActionClick(isFavourite ?
                            (byte) 0 : (byte) 1,
                            mTag.pos);
                }
            }
        }
    };

    /**
     * UI click event, allows sending item click information back through
     * the event listener
     */
    private final View.OnClickListener itemClick = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            if(currentState == STATE_BOUND && eventListener != null && view != null)
            {
                final Object tag = view.getTag();
                if(tag != null && tag instanceof RefTag)
                {
                    RefTag mTag = (RefTag) tag;
                    eventListener.onItemClick(mTag.pos);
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
     * @param resources         : current Context Resources object
     * @param imageLoader       : the managing ImageLoader for media images
     * @param position          : current position within the data set
     * @param item              : the BaseFileBrowser.FileEntry associated with this ViewHolder subclass
     * @param itemListener      : a SingleViewHolderEventListener to handle user actions
     * @param indicateFavourite : true if the favourite button should be shown
     */
    public void bindData(final Resources resources,
                         final ImageLoader imageLoader,
                         final int position,
                         final BaseFileBrowser.FileEntry item,
                         final BaseViewHolder.SingleViewHolderEventListener itemListener,
                         final boolean indicateFavourite)
    {
        if (item != null)
        {
            eventListener = itemListener;
            rootView.setVisibility(View.VISIBLE);

            // Exactly one of thumb and genericThumb is visible after a bind, since a reused holder
            // may have shown the other.
            if(item.imageUrl != null && item.imageUrl.length() > 0)
            {
                imageLoader.DisplayImage(item.imageUrl, thumb, 140, false);
                thumb.setVisibility(View.VISIBLE);
                genericThumb.setVisibility(View.GONE);
            } else
            {
                ViewHelper.styleButton(genericThumb,
                        new int[]{ViewHelper.getColorCompat(resources, R.color.primary_blue),
                                ViewHelper.getColorCompat(resources, R.color.negative_blue),
                                ViewHelper.getColorCompat(resources, R.color.positive_blue)},
                        new RefTag(position, 0), itemClick);
                // 0 is never a valid resource id, so it means no icon and the network drawable is
                // used.
                genericThumb.setImageResource(item.iconRes != 0 ? item.iconRes : R.drawable.network);
                genericThumb.setVisibility(View.VISIBLE);
                // The generic button handles its own clicks, so it needs the tag too; itemClick
                // reads the position from whichever view was clicked.
                genericThumb.setTag(new RefTag(position, 0));
                genericThumb.setOnClickListener(itemClick);
                thumb.setVisibility(View.GONE);
            }
            title.setText(item.name != null ? item.name : "");

            // The layout may lack the favourite button, so it is only touched when found.
            if(favourite != null)
            {
                if(indicateFavourite)
                {
                    // Only this holder's flag flips on toggle; a later bind reads item.selected
                    // again.
                    isFavourite = item.selected;
                    favourite.setTag(new RefTag(position, 0));
                    favourite.setVisibility(View.VISIBLE);
                    setFavouriteState();
                }
                else
                {
                    favourite.setVisibility(View.GONE);
                }
            }
            
            rootView.setTag(new RefTag(position, 0));
            rootView.setOnClickListener(itemClick);
            // Until this point clicks are ignored; destroy() clearing the listener disables them
            // again.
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
        eventListener = null;
    }


    private void setFavouriteState()
    {
        favourite.setImageResource(isFavourite ? R.drawable.favourite_marked_dark : R.drawable.favourite_dark);
        // The click listener is attached here, so favourite clicks are only wired up through a
        // bind with indicateFavourite set.
        favourite.setOnClickListener(favClick);
    }
}
