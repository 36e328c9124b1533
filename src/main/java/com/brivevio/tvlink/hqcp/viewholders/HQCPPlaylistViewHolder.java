package com.brivevio.tvlink.hqcp.viewholders;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;

/**
 * view holder used where HQCP playlist items are displayed
 */
public class HQCPPlaylistViewHolder extends HQCPActionViewHolder {

    private final View rootView;
    private final ImageView thumb;
    private final TextView title;
    private final TextView channel;
    private final TextView details;
    private SingleViewHolderEventListener eventListener;

    /**
     * @return whether the ripple effect is used for this view holder
     */
    @Override
    public boolean useRipple() { return false; }

    /**
     * view holder used where HQCP playlist items are displayed
     * @param row root view under which all other views in the view holder are contained.
     */
    public HQCPPlaylistViewHolder(View row) {
        // The 1 and false go to the HQCPActionViewHolder constructor as they stand.
        super(row, 1, false);
        rootView = row;
        thumb = (ImageView) rootView.findViewById(R.id.hqcp_section_thumb);
        title = (TextView) rootView.findViewById(R.id.hqcp_section_title);
        channel = (TextView) rootView.findViewById(R.id.hqcp_section_channel);
        details = (TextView) rootView.findViewById(R.id.hqcp_section_details);
    }

    /**
     * used to clear resources and listeners when the view holder is no longer needed
     */
    @Override
    public void destroy() {
        super.destroy();
        eventListener = null;
    }

    /**
     * used to set data in the view hold to an initial state where no view binding has occurred for the
     * context.
     * @param position the position that equals this set of data in the list/grid on which the view
     *                 holder is used
     */
    @Override
    public void setInitialDisplay(int position) {
        currentState = 0;
        rootView.setVisibility(View.INVISIBLE);
    }

    /**
     * used to bind data to the views in the view holder
     * @param resources resource from the current context
     * @param displayAdjustment configuration passed on to the super class binding
     * @param position position in the list/gird on which the view holder is used and from where the
     *                 location of the appropriate data set was acquired
     * @param loader supported image loader class used to get image data and prepare it for display
     *               in the view holder instance.
     * @param video playlist item bound to the view
     * @param size value used to pick the thumbnail url for the item
     */
    public void bindData(final Resources resources,
                         final ExtendedApp.AnimationConfig displayAdjustment,
                         final int position, final ImageLoader loader, final JsonMapper.VideoItem video,
                         final int size, final SingleViewHolderEventListener eventListener) {
        // Runs before the null checks, so the display adjustment is applied even when the data is
        // then rejected.
        super.bindData(displayAdjustment);

        // Resources must be present because the details line below is built from a string
        // resource.
        if(video != null && resources != null) {
            this.eventListener = eventListener;
            // Passes the listener to the superclass before actionClickAssignments runs at the end
            // of binding.
            onHaveEventListener(this.eventListener);

            // The size argument picks which thumbnail URL is used. A null or empty result starts
            // no load and leaves the old image in place.
            final String thumbnailUrl = JsonMapper.thumbnailUrl(size, video);

            if (thumbnailUrl != null && thumbnailUrl.length() > 0) {
                loader.DisplayImage(thumbnailUrl, thumb, false);
            }

            title.setText(video.title != null ? video.title : "");
            channel.setText(video.channelName != null ? video.channelName : "");
            // The count goes in as text, for example playlistItemCount 12 becomes "12" in the
            // count_videos string.
            details.setText(resources.getString(R.string.count_videos, Integer.toString(video.playlistItemCount)));

            rootView.setVisibility(View.VISIBLE);
            rootView.setTag(new RefTag(position,0));
            rootView.setOnClickListener(itemClick);
            // Action buttons get the same list position as the row itself.
            actionClickAssignments(position);

            // Clicks are ignored until this point, as the click listener requires state 1.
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

    /*
     * view item click listener
     */
    private final View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // do nothing if the view is not in the content state
            if(currentState == 1 && eventListener != null
                    && view != null && thumb != null) {

                final Object o = view.getTag();

                if(o != null && o instanceof RefTag) {
                    final RefTag holder = (RefTag) o;
                    // The thumbnail's bounds go to the listener together with the position.
                    final LayoutUtils.Bounds bounds = LayoutUtils.getBounds(thumb, null, false);
                    eventListener.onItemClick(holder.pos, bounds);
                }
            }
        }
    };
}
