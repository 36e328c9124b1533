/*
 * Binds a channel activity row: an activity header icon and text, a circular channel thumbnail,
 * the channel title and an optional subscriber line. A tap on the row reports the adapter position
 * and the thumbnail's on-screen bounds to a SingleViewHolderEventListener. The position travels on
 * the root view's tag as a RefTag, and the inherited currentState is set to 1 only after a
 * successful bind, which gates the click handler. Passing a null item hides the row instead of
 * binding it.
 */
package com.brivevio.tvlink.hqcp.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * Manages a channel activity item.
 */
public class HQCPActivityChannelViewHolder extends BaseViewHolder {

    // listens for events
    private SingleViewHolderEventListener eventListener;

    // views used
    private final View rootView;
    private final ImageView headIcon;
    private final TextView headText;
    private final CircleImageView thumb;
    private final TextView channelName;
    private final TextView details;

    @Override
    public void setInitialDisplay(int localType) {
        // do nothing
    }

    @Override
    public boolean useRipple() {
        return true;
    }

    public HQCPActivityChannelViewHolder(View view) {
        super(view);
        rootView = view;
        // Instance field initializers run after super(view) and before the rest of this
        // constructor body, so itemClick is already assigned here.
        rootView.setOnClickListener(itemClick);
        headIcon = (ImageView) rootView.findViewById(R.id.hqcp_activity_channel_header_icon);
        headText = (TextView) rootView.findViewById(R.id.hqcp_activity_channel_header_text);
        thumb = (CircleImageView) rootView.findViewById(R.id.hqcp_activity_channel_thumb);
        channelName = (TextView) rootView.findViewById(R.id.hqcp_activity_channel_title);
        details = (TextView) rootView.findViewById(R.id.hqcp_activity_channel_subscribers);
    }

    @Override
    public void destroy() {
        eventListener = null;
    }

    public void bindData(int position, ImageLoader imageLoader, JsonMapper.VideoItem item, int thumbType,
                         JsonMapper.ActivityInfo headerInfo, SingleViewHolderEventListener listener) {

        // check if item exists
        if (item != null) {
            // The listener is only swapped when an item is present; a null item leaves the earlier
            // listener in place while the row is hidden.
            eventListener = listener;

            // header details
            headIcon.setImageResource(headerInfo.iconRes);
            headText.setText(headerInfo.text);

            // thumbnail
            String url = JsonMapper.thumbnailUrl(thumbType, item);

            // JsonMapper.thumbnailUrl picks the URL by thumbType, and a null or empty result skips
            // the image load.
            if(url != null && url.length() > 0) {
                imageLoader.DisplayImage(url, thumb, false);
            }

            // all other details
            channelName.setText(item.title != null ? item.title : "");

            // A null subscriber count hides the detail line rather than leaving an empty gap.
            if (item.subscriberCount != null) {
                details.setVisibility(View.VISIBLE);
                details.setText(item.subscriberCount);
            } else {
                details.setVisibility(View.GONE);
            }

            // Storing the position on the view lets the shared click handler read it from the
            // clicked view, since one listener serves whatever position the holder is currently
            // bound to.
            rootView.setTag(new RefTag(position, 0));
            rootView.setVisibility(View.VISIBLE);
            // Until this runs, taps are ignored by itemClick's currentState check.
            currentState = 1;
        } else {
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
                        // The bounds are measured at tap time, so they match the thumbnail's
                        // layout and scroll position at that moment, not at bind time.
                        final LayoutUtils.Bounds sharedBounds = LayoutUtils.getBounds(thumb, null, false);
                        eventListener.onItemClick(ref.pos, sharedBounds);
                    }
                }
            }
        }
    };
}
