/*
 * Shows a row with two actions, adding to a new playlist and adding to watch later, and forwards
 * taps on either one to a RemotePlaylistListener. The constructor looks up the child views once.
 * bind() stores the listener and gives each entry's container and its icon the same click handler,
 * so a tap anywhere on an entry produces one callback. Until a bind succeeds, the listener field
 * is null and both handlers ignore taps.
 */
package com.brivevio.tvlink.vimeo.holders;

import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.hqcp.fragment.RemotePlaylistFragment.RemotePlaylistListener;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

public class AlbumAddViewHolder extends BaseViewHolder {

    /**
     * The watch-later entry reports onWatchLaterSelected() to the listener.
     */
    private final View.OnClickListener watchLaterClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(listener != null) {
                listener.onWatchLaterSelected();
            }
        }
    };

    /**
     * Handler for the new-playlist entry, shared by its container and its icon. It reports
     * onNewPlaylistRequested() rather than naming a playlist.
     */
    private final View.OnClickListener addToAlbumClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(listener != null) {
                listener.onNewPlaylistRequested();
            }
        }
    };

    private final View rootView;
    private final RelativeLayout addToAlbumContainer;
    private final RelativeLayout watchLaterContainer;
    private final FloatingActionButton addToAlbumIcon;
    private final TextView addToAlbumText;
    private final FloatingActionButton watchLaterIcon;

    /**
     * Set only inside bind(), after its null checks pass. The empty destroy() does not clear it,
     * so the handlers keep calling the last bound listener.
     */
    private RemotePlaylistListener listener;

    public AlbumAddViewHolder(View rootView) {
        super(rootView);

        // store root view
        this.rootView = rootView;

        // assign views
        addToAlbumContainer = (RelativeLayout) rootView.findViewById(R.id.vimeo_albums_add_to_new_album_container);
        watchLaterContainer = (RelativeLayout) rootView.findViewById(R.id.vimeo_albums_watch_later_container);
        addToAlbumIcon = (FloatingActionButton) rootView.findViewById(R.id.vimeo_albums_add_to_new_album_icon);
        addToAlbumText = (TextView) rootView.findViewById(R.id.vimeo_albums_add_to_new_album_text);
        watchLaterIcon = (FloatingActionButton) rootView.findViewById(R.id.vimeo_albums_watch_later_icon);
    }

    public void bind(Resources resources, RemotePlaylistListener listener) {

        // If any of these five is null, the whole bind is skipped and the row keeps its earlier
        // listeners and styling. Each icon is checked on its own below, so a missing icon skips
        // only its own styling.
        if(rootView != null && resources != null && listener != null &&
            addToAlbumContainer != null && watchLaterContainer != null) {

            // store listener
            this.listener = listener;

            // set container click listeners
            addToAlbumContainer.setOnClickListener(addToAlbumClickListener);
            watchLaterContainer.setOnClickListener(watchLaterClickListener);

            // cache accent color
            int primaryVimeoColor = ViewHelper.getColorCompat(resources, R.color.primary_vimeo);

            // The same accent color fills all three entries of the array that styleButton
            // receives.
            int[] colors = {primaryVimeoColor, primaryVimeoColor, primaryVimeoColor};

            if(addToAlbumIcon != null && addToAlbumText != null) {
                // style button
                addToAlbumIcon.setOnClickListener(addToAlbumClickListener);
                ViewHelper.styleButton(addToAlbumIcon, colors, null, addToAlbumClickListener);
            }

            if (watchLaterIcon != null) {
                // style button
                watchLaterIcon.setOnClickListener(watchLaterClickListener);
                ViewHelper.styleButton(watchLaterIcon, colors, null, watchLaterClickListener);
            }
        }
    }

    @Override
    public void setInitialDisplay(int viewType) {

    }

    @Override
    public void bindInvalidDataSet() {

    }

    @Override
    public void destroy() {

    }

    @Override
    public boolean useRipple() {
        // Ripple feedback is on for this row, while MovableSectionViewHolder and
        // PlaylistHeaderViewHolder return false.
        return true;
    }
}
