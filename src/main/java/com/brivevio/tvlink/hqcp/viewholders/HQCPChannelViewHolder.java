/*
 * Shows one channel row with a round thumbnail, a title and a details line, and reports taps on
 * the row with the adapter position and the thumbnail's on-screen bounds. setInitialDisplay hides
 * the row and sets state 0, and bindData fills it and sets state 1. Taps are ignored until the
 * state is 1.
 */
package com.brivevio.tvlink.hqcp.viewholders;

import android.view.View;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * ViewHolder responsible for a channel section component
 */
public class HQCPChannelViewHolder extends BaseViewHolder {

    private final TextView channelName, details;
    private final CircleImageView thumb;
    private final View rootView;
    private SingleViewHolderEventListener eventListener;

    @Override
    public boolean useRipple() {
        return true;
    }

    public HQCPChannelViewHolder(View viewIn) {
        super(viewIn);
        this.rootView = viewIn;
        // The click handler takes the position from the row's RefTag rather than from a field, so
        // it uses the position stored by the most recent setInitialDisplay or bindData.
        this.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentState == 1 && v != null) {
                    Object wrapper = v.getTag();

                    if (eventListener != null && thumb != null && wrapper != null && wrapper instanceof RefTag) {
                        RefTag tag = (RefTag) wrapper;
                        LayoutUtils.Bounds b = LayoutUtils.getBounds(thumb, null, false);
                        eventListener.onItemClick(tag.pos, b);
                    }
                }
            }
        });

        this.thumb = (CircleImageView) this.rootView.findViewById(R.id.hqcp_section_thumb);
        this.channelName = (TextView) this.rootView.findViewById(R.id.hqcp_section_title);
        this.details = (TextView) this.rootView.findViewById(R.id.hqcp_section_details);
    }

    public void bindData(int adapterPosition, ImageLoader imageLoader, JsonMapper.VideoItem item, int thumbQuality, SingleViewHolderEventListener eventListener) {

        // A null item or loader hides the row and leaves currentState unchanged, so a row left at
        // 0 by setInitialDisplay stays unclickable.
        if (item == null || imageLoader == null) {
            bindInvalidDataSet();
            return;
        }

        this.eventListener = eventListener;

        // thumbQuality selects which thumbnail URL JsonMapper returns; a null or empty result
        // skips the load, and the thumb view is not reset.
        String ref = JsonMapper.thumbnailUrl(thumbQuality, item);

        if (ref != null && ref.length() > 0) {
            imageLoader.DisplayImage(ref, this.thumb, false);
        }

        this.channelName.setText((item.title != null) ? item.title : "");

        // The subscriber count takes priority over the video count: an item with both shows only
        // the subscriber count, and an item with neither hides the line.
        if (item.subscriberCount != null) {
            this.details.setVisibility(View.VISIBLE);
            this.details.setText(item.subscriberCount);
        } else if (item.subscriptionVideoCount != null) {
            this.details.setVisibility(View.VISIBLE);
            this.details.setText(item.subscriptionVideoCount);
        } else {
            this.details.setVisibility(View.GONE);
        }

        // The subposition is 0 because the row holds a single item.
        this.rootView.setTag(new RefTag(adapterPosition, 0));
        this.rootView.setVisibility(View.VISIBLE);
        this.currentState = 1;
    }

    @Override
    public void setInitialDisplay(int adapterPosition) {
        this.currentState = 0;
        this.rootView.setVisibility(View.INVISIBLE);
        this.rootView.setTag(new RefTag(adapterPosition, 0));
    }

    @Override
    public void destroy() {
        this.eventListener = null;
    }

    @Override
    public void bindInvalidDataSet() {
        if (this.rootView != null) {
            this.rootView.setVisibility(View.GONE);
        }
    }
}
