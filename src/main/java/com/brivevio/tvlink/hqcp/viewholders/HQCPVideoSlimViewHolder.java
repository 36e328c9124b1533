package com.brivevio.tvlink.hqcp.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * View holder used where MediaItems are displayed in a slim layout with thumbnail, title and
 * secondary text. This mirrors {@link HQCPPlaylistSlimViewHolder}.
 */
public class HQCPVideoSlimViewHolder extends BaseViewHolder {

    private final View rootView;
    private final ImageView thumb;
    private final TextView title;
    private final TextView secondary;
    private SingleViewHolderEventListener eventListener;

    /**
     * @return whether the ripple effect is used for this view holder
     */
    @Override
    public boolean useRipple() { return false; }

    /**
     * @param row root view for view holder
     */
    public HQCPVideoSlimViewHolder(View row) {
        super(row);
        rootView = row;
        thumb = (ImageView) rootView.findViewById(R.id.hqcp_section_thumb);
        title = (TextView) rootView.findViewById(R.id.hqcp_section_title);
        // This holder shows the item's secondary text in the view with the channel id.
        secondary = (TextView) rootView.findViewById(R.id.hqcp_section_channel);
    }

    /**
     * used to clear resources and listeners when the view holder is no longer needed
     */
    @Override
    public void destroy() {
        eventListener = null;
    }

    /**
     * used to set data in the view hold to an initial state where no view binding has occurred for the
     * context. the root view visibility is left unchanged.
     * @param position the position that equals this set of data in the list/grid on which the view
     *                 holder is used
     */
    @Override
    public void setInitialDisplay(int position) {
        // Unlike the playlist slim holder, visibility is not touched here. Earlier content stays
        // on screen, but clicks are ignored until bindData sets state 1.
        currentState = 0;
    }

    /**
     * used to bind data to the views in the view holder
     * @param position position in the list/gird on which the view holder is used and from where the
     *                 location of the appropriate data set was acquired
     * @param loader supported image loader class used to get image data and prepare it for display
     *               in the view holder instance.
     * @param videoItem media item bound to the view
     * @param eventListener    event listener notified when the item is clicked
     */
    public void bindData(final int position, final ImageLoader loader, final MediaItem videoItem,
                         final SingleViewHolderEventListener eventListener) {

        // A null item hides the row through bindInvalidDataSet instead of binding.
        if(videoItem != null) {
            this.eventListener = eventListener;

            // A non-null thumbHD wins even when empty. In that case the length check
            // below starts no load and thumb is not tried.
            final String imageUrl = videoItem.thumbHD != null ? videoItem.thumbHD : videoItem.thumb;
            // When no load starts, the ImageView keeps its earlier image.
            if(imageUrl != null && imageUrl.length() > 0) {
                loader.DisplayImage(imageUrl, thumb, false);
            }

            title.setText(videoItem.displayName != null ? videoItem.displayName : "");
            secondary.setText(videoItem.secondary != null ? videoItem.secondary : "");

            rootView.setVisibility(View.VISIBLE);
            // The click listener reads the position back from this tag. Its second value is always
            // 0 here.
            rootView.setTag(new RefTag(position, 0));
            rootView.setOnClickListener(itemClick);
            // Set last so taps are only reported once all views are filled.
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
