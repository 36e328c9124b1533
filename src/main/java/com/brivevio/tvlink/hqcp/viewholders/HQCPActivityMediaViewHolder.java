/*
 * Binds a video or playlist activity row on top of HQCPActionViewHolder with one action target
 * (ref 0). The bind order matters: the animation config is handed to the parent first, playlists
 * (type 2) then switch overflow off, the listener is shared with the parent, and the view content
 * is filled. After that, the overflow display is restored without animation from the adapter-held
 * overflowState array, of which only index 0 is read. actionClickAssignments runs last, once
 * useOverflow is settled. Row taps report the position and the thumbnail bounds. Action-button
 * taps go through the parent's handler to the same listener.
 */
package com.brivevio.tvlink.hqcp.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;

/**
 * Manages a video or playlist activity item.
 */
public class HQCPActivityMediaViewHolder extends HQCPActionViewHolder {

    // listens for events
    private SingleViewHolderEventListener eventListener;

    // views used
    private final View rootView;
    private final ImageView headIcon;
    private final TextView headText;
    private final ImageView thumb;
    private final RelativeLayout playlistContainer;
    private final TextView duration;
    private final TextView description;

    @Override
    public void setInitialDisplay(int localType) {
        // do nothing
    }

    @Override
    public boolean useRipple() {
        return false;
    }

    public HQCPActivityMediaViewHolder(View view) {
        // One action target with overflow enabled, so the parent sizes its overflow state array to
        // 1 and looks up only the first set of action buttons.
        super(view, 1, true);
        rootView = view;
        playlistContainer = (RelativeLayout) rootView.findViewById(R.id.hqcp_activity_media_playlist);
        headIcon = (ImageView) rootView.findViewById(R.id.hqcp_activity_media_header_icon);
        headText = (TextView) rootView.findViewById(R.id.hqcp_activity_media_header_text);
        thumb = (ImageView) rootView.findViewById(R.id.hqcp_activity_media_thumb);
        duration = (TextView) rootView.findViewById(R.id.hqcp_activity_media_length);
        description = (TextView) rootView.findViewById(R.id.hqcp_activity_media_description);
    }

    @Override
    public void destroy() {
        // The parent clears its own animation config and listener; this class keeps a separate
        // listener reference that must also be cleared.
        super.destroy();
        eventListener = null;
    }

    public void bindData(ExtendedApp.AnimationConfig animConfig, int position, ImageLoader loader, JsonMapper.VideoItem item, int thumbType,
                         JsonMapper.ActivityInfo headerInfo, boolean[] overflowState, SingleViewHolderEventListener listener) {

        // This is set before setOverflowDisplayState, which only animates when the parent holds a
        // non-null config.
        super.bindData(animConfig);

        // check if item exists
        if (item != null) {

            // check for playlist
            if(item.type == 2) {
                // setOverflowDisabled turns off useOverflow and hides the overflow button and
                // container, so the later overflow display and reference assignment calls do
                // nothing for playlists.
                setOverflowDisabled();
            }

            eventListener = listener;
            // The parent's action click handler checks for SingleViewHolderEventListener and calls
            // onActionClick(action, pos) and onOverflowStateChange(state, pos) without the ref
            // argument.
            onHaveEventListener(listener);

            // header details
            if(headerInfo.iconRes != 0) {
                // An icon id of 0 clears any earlier icon.
                headIcon.setImageResource(headerInfo.iconRes);
            } else {
                headIcon.setImageDrawable(null);
            }
            headText.setText(headerInfo.text);

            // thumbnail
            String url = JsonMapper.thumbnailUrl(thumbType, item);

            if(url != null && url.length() > 0) {
                loader.DisplayImage(url, thumb, false);
            }

            // video length header may not be shown
            if(duration != null) {
                // A null or empty duration hides the length label; the outer check covers layouts
                // that have no length view.
                if (item.duration != null && item.duration.length() > 0) {
                    duration.setText(item.duration);
                    duration.setVisibility(View.VISIBLE);
                 } else {
                    duration.setVisibility(View.GONE);
                }
            }

            // Type 2 is the same playlist check used above; it shows the playlist overlay, and
            // every other type hides it so a recycled row does not keep it.
            if(item.type == 2) {
                playlistContainer.setVisibility(View.VISIBLE);
            } else {
                playlistContainer.setVisibility(View.GONE);
            }

            // all other details
            description.setText(item.description != null ? item.description : "");

            // sets the overflow state properly per adapter model
            setOverflowDisplayState(0, overflowState[0], false);

            rootView.setVisibility(View.VISIBLE);
            rootView.setTag(new RefTag(position, 0));
            rootView.setOnClickListener(itemClick);

            // assign action, position and ref values to all buttons
            actionClickAssignments(position);
            // Both itemClick and the parent's action click handler require currentState == 1, so
            // neither responds until the bind has completed.
            currentState = 1;
        } else {
            // For a null item the row is hidden and neither listener is updated.
            bindInvalidDataSet();
        }
    }

    @Override
    public void bindInvalidDataSet() {
        if(rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    private final View.OnClickListener itemClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (currentState == 1 && v != null) {
                if (eventListener != null && thumb != null) {

                    // get tag info
                    final Object tag = v.getTag();

                    if (tag != null && tag instanceof RefTag) {
                        final RefTag ref = (RefTag) tag;
                        final LayoutUtils.Bounds sharedBounds = LayoutUtils.getBounds(thumb, null, false);
                        eventListener.onItemClick(ref.pos, sharedBounds);
                    }
                }
            }
        }
    };

}
