package com.brivevio.tvlink.hqcp.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * View holder used where MediaItems are displayed in a slim layout with thumbnail, title and channel.
 * This view holder mirrors {@link HQCPVideoSlimViewHolder}
 */
public class HQCPPlaylistSlimViewHolder extends BaseViewHolder {

    /**
     * The holder keeps its own root reference; every show, hide and tag call below goes through
     * it.
     */
    private final View rootView;
    private final ImageView thumb;
    private final TextView title;
    private final TextView channel;
    private SingleViewHolderEventListener eventListener;

    /**
     * @return whether the ripple effect is used for this view holder
     */
    @Override
    public boolean useRipple() { return false; }

    /**
     * @param row root view for view holder
     */
    public HQCPPlaylistSlimViewHolder(View row) {
        super(row);
        rootView = row;
        thumb = (ImageView) rootView.findViewById(R.id.hqcp_section_thumb);
        title = (TextView) rootView.findViewById(R.id.hqcp_section_title);
        channel = (TextView) rootView.findViewById(R.id.hqcp_section_channel);
    }

    /**
     * used to set data in the view hold to an initial state where no view binding has occurred for the
     * context.
     * @param position the position that equals this set of data in the list/grid on which the view
     *                 holder is used
     */
    @Override
    public void setInitialDisplay(int position) {
        // State 0 makes the click listener ignore taps until bindData sets state 1. INVISIBLE
        // hides earlier content but keeps the row's space in the layout.
        currentState = 0;
        rootView.setVisibility(View.INVISIBLE);
    }

    /**
     * used to bind data to the views in the view holder
     * @param position position in the list/gird on which the view holder is used and from where the
     *                 location of the appropriate data set was acquired
     * @param loader supported image loader class used to get image data and prepare it for display
     *               in the view holder instance.
     * @param mediaItem media item bound to the view displaying the items in a slim layout
     */
    public void bindData(final int position, final ImageLoader loader, final MediaItem mediaItem,
                         final SingleViewHolderEventListener eventListener) {
        // A null item hides the row through bindInvalidDataSet instead of binding.
        if(mediaItem != null) {
            this.eventListener = eventListener;

            // A null or empty URL starts no load, so the ImageView keeps whatever image it already
            // holds.
            if(mediaItem.thumb != null && mediaItem.thumb.length() > 0) {
                loader.DisplayImage(mediaItem.thumb, thumb, false);
            }

            title.setText(mediaItem.displayName != null ? mediaItem.displayName : "");
            channel.setText(mediaItem.hqcpChannelName != null ? mediaItem.hqcpChannelName : "");

            rootView.setVisibility(View.VISIBLE);
            // The click listener reads the position back from this tag. Its second value is always
            // 0 here.
            rootView.setTag(new RefTag(position, 0));
            rootView.setOnClickListener(itemClick);

            // Set only after all views are filled, so a click can't report a half-bound row.
            currentState = 1;
        } else {
            bindInvalidDataSet();
        }
    }

    /**
     * used to bind an invalid data set set to the list view. hides the root view to remove views
     * from prior bindings when bad data has been received
     */
    @Override
    public void bindInvalidDataSet() {
        if(rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * used to clear resources and listeners when the view holder is no longer needed
     */
    @Override
    public void destroy() {
        // Once this is null, the click listener's null check turns every tap into a no-op.
        eventListener = null;
    }

    /*
     * view item click listener
     */
    private final View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // do nothing if the view is not in the content state
            if(currentState == 1 && eventListener != null
                    && view != null) {

                final Object o = view.getTag();

                if(o != null && o instanceof RefTag) {
                    final RefTag holder = (RefTag) o;
                    eventListener.onItemClick(holder.pos);
                }
            }
        }
    };
}
