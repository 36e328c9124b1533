/*
 * Shows one playlist as a list row with a thumbnail, name and video count, and reports taps on the
 * row or its remove icon to a PlaylistCallback along with the bound Channel. bind() runs only when
 * every looked-up view and every argument except the callback is non-null. Otherwise the row keeps
 * its previous content and handlers. Both handlers check the stored playlist and callback, so
 * nothing is reported before the first successful bind.
 */
package com.brivevio.tvlink.vimeo.holders;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.vimeo.api.VimeoJson.Channel;
import com.brivevio.tvlink.vimeo.listing.AccountPlaylistsFragment.PlaylistCallback;

public class VideoViewHolder extends BaseViewHolder {

    /**
     * Tapping the row selects the playlist. The remove icon has its own handler, so it reports a
     * removal instead.
     */
    private final View.OnClickListener selectClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // validate
            if(listener != null && playlist != null) {
                listener.onPlaylistSelected(playlist);
            }
        }
    };

    private final View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // validate
            if(listener != null && playlist != null) {
                listener.onPlaylistRemoved(playlist);
            }
        }
    };

    private final View rootView;
    private final ImageView thumb;
    private final TextView titleView;
    private final TextView secondaryView;
    private final ImageView removeButton;

    private Channel playlist;
    private PlaylistCallback listener;

    public VideoViewHolder(View layout) {
        super(layout);
        rootView = layout;
        thumb = (ImageView) layout.findViewById(R.id.hqcp_section_thumb);
        titleView = (TextView) layout.findViewById(R.id.hqcp_section_title);
        secondaryView = (TextView) layout.findViewById(R.id.hqcp_section_secondary);
        removeButton = (ImageView) layout.findViewById(R.id.hqcp_section_remove_button);
    }

    public void bind(Resources resources, ImageLoader loader, Channel item, PlaylistCallback listener) {

        // validate
        if(rootView != null && resources != null && loader != null && item != null &&
                thumb != null && titleView != null && secondaryView != null &&
                removeButton != null) {

            // store reference
            playlist = item;
            this.listener = listener;

            // check for a thumbnail link
            if(item.thumbLink != null) {
                // Padding is reset because the else branch adds padding around the placeholder
                // icon, and a recycled row would otherwise keep that padding around the loaded
                // image.
                thumb.setPadding(0, 0, 0, 0);
                loader.DisplayImage(item.thumbLink, thumb, false);
            }
            else {
                thumb.setBackgroundColor(ViewHelper.getColorCompat(resources, R.color.primary_black));

                // If 16dp converts to 48 pixels, the placeholder gets 96 pixels of padding left
                // and right and 48 top and bottom, so the icon sits inside a black border.
                int pad = LayoutUtils.dpToPxRes(resources, 16);
                thumb.setPadding((pad * 2), pad, (pad * 2), pad);
                thumb.setImageResource(R.drawable.video_large_inverted);
            }

            // assign remove button click listener
            removeButton.setOnClickListener(removeClickListener);

            // set title
            titleView.setText((item.name != null ? item.name : ""));

            // display video count
            secondaryView.setText(resources.getString(R.string.count_videos, Integer.toString(item.videoCount)));

            // assign click listener
            rootView.setOnClickListener(selectClickListener);
        }
    }

    @Override
    public void setInitialDisplay(int viewType) {

    }

    @Override
    public void bindInvalidDataSet() {

    }

    /**
     * Nothing is released here, so playlist and listener stay set after destroy().
     */
    @Override
    public void destroy() {

    }

    @Override
    public boolean useRipple() {
        return true;
    }
}
