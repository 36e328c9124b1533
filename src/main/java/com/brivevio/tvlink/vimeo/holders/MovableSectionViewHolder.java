/*
 * Shows one video of a playlist as a row that can be dragged but not swiped, and forwards taps on
 * the row or its remove icon to a PlaylistCallback. setInitialDisplay() hides the row and sets
 * state 0. bind() fills the thumbnail, length, title and channel from a VideoItem, stores the item
 * and the callback, and sets state 1. The click handlers act only in state 1. A null item hides
 * the row through bindInvalidDataSet() and leaves the state and stored references unchanged.
 */
package com.brivevio.tvlink.vimeo.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.model.JsonMapper.VideoItem;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.recyclerviewdragdrop.MovableViewHolder;
import com.brivevio.tvlink.vimeo.listing.AccountPlaylistsFragment.PlaylistCallback;

public class MovableSectionViewHolder extends MovableViewHolder {

    // listeners
    private final View.OnClickListener removeButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // validate (state 1 = ready)
            if(currentState == 1 && listener != null && videoItem != null) {

                // Passes the VideoItem that was bound last, not a row position.
                listener.onVideoRemoved(videoItem);
            }
        }
    };

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // validate (state 1 = ready)
            if(currentState == 1 && listener != null && videoItem != null && thumb != null) {

                // get the bounds
                LayoutUtils.Bounds bounds = LayoutUtils.getBounds(thumb, null, false);

                listener.onPlayVideo(null, videoItem, bounds);
            }
        }
    };

    // views
    private final View rootView;
    private final ImageView thumb;
    private final TextView lengthView;
    private final TextView titleView;
    private final TextView channelView;
    private final ImageView removeButton;

    // references
    private VideoItem videoItem;
    /**
     * Set on every bind with a non-null item, even when the new callback is null, and cleared by
     * destroy(). Either way, a null value makes both click handlers do nothing.
     */
    private PlaylistCallback listener;

    @Override
    public void destroy() {
        // Only the listener is cleared. videoItem stays, but the click handlers stop because they
        // need a listener.
        listener = null;
    }

    @Override
    public boolean useRipple() {
        return false;
    }

    public MovableSectionViewHolder(View layout) {
        super(layout);
        rootView = layout;
        thumb = (ImageView) layout.findViewById(R.id.hqcp_section_thumb);
        lengthView = (TextView) layout.findViewById(R.id.hqcp_section_length);
        titleView = (TextView) layout.findViewById(R.id.hqcp_section_title);
        channelView = (TextView) layout.findViewById(R.id.hqcp_section_channel);
        removeButton = (ImageView) layout.findViewById(R.id.hqcp_section_remove_button);
    }

    @Override
    public void setInitialDisplay(int viewType) {
        // Resetting to 0 blocks clicks on a recycled row until bind() sets 1 again. The
        // transparent image keeps the previous video's thumbnail from showing.
        currentState = 0;
        thumb.setImageResource(R.drawable.trans);
        // INVISIBLE keeps the row's space in the layout, unlike the GONE used by
        // bindInvalidDataSet().
        rootView.setVisibility(View.INVISIBLE);
    }

    public void bind(ImageLoader loader, VideoItem item, int size, PlaylistCallback listener, int resourcesRes) {

        if(item != null) {
            // store reference
            this.videoItem = item;

            // interaction listener
            this.listener = listener;

            // get thumbnail url
            String key = JsonMapper.thumbnailUrl(size, item);

            // display image
            if(key != null && key.length() > 0) {
                loader.DisplayImage(key, thumb, false);
            }

            // set length
            if(lengthView != null) {
                if(item.duration != null && item.duration.length() > 0) {
                    lengthView.setText(item.duration);
                    lengthView.setVisibility(View.VISIBLE);
                }
                else {
                    // GONE rather than INVISIBLE lets the neighbouring views take the space of a
                    // missing duration. The channel view below follows the same rule.
                    lengthView.setVisibility(View.GONE);
                }
            }

            // set title
            titleView.setText((item.title != null ? item.title : ""));

            // set channel
            if(item.channelName != null && item.channelName.length() > 0) {
                channelView.setText(item.channelName);
                channelView.setVisibility(View.VISIBLE);
            }
            else {
                channelView.setVisibility(View.GONE);
            }

            // baked remove icon resource
            removeButton.setImageResource(resourcesRes);

            // assign listener
            removeButton.setOnClickListener(removeButtonClickListener);

            // display
            rootView.setVisibility(View.VISIBLE);

            // assign click listener
            rootView.setOnClickListener(itemClickListener);

            // set the state to ready
            currentState = 1;
        }
        else {
            bindInvalidDataSet();
        }
    }

    @Override
    public void bindInvalidDataSet() {
        if(rootView != null) {
            // Only visibility changes here. currentState, videoItem and listener keep their values
            // from any earlier bind.
            rootView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean canMove() {
        // Rows can be dragged to reorder but not swiped away. Removal goes through the remove icon
        // instead.
        return true;
    }

    @Override
    public boolean canSwipe() {
        return false;
    }

    @Override
    public void onStartedMoving() {

    }

    @Override
    public void onStoppedMoving() {

    }
}
