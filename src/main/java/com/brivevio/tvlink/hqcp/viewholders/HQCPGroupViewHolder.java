/*
 * Binds one group to a single tappable row made of a circular thumbnail, the group name and one
 * line of details. The adapter first calls setInitialDisplay, which hides the row and blocks
 * clicks. It then calls bindData, which fills the views, re-tags the root with the position and
 * enables clicks by setting currentState to 1. A tap on the root reaches the
 * SimpleItemClickListener with that position only while the row is bound.
 */
package com.brivevio.tvlink.hqcp.viewholders;

import android.view.View;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.vimeo.api.VimeoJson;

/**
 * view holder for a single hqcp group row
 */
public class HQCPGroupViewHolder extends BaseViewHolder {
    private final View rootView;
    private final CircleImageView thumb;
    private final TextView channelName;
    private final TextView details;

    /**
     * Set by bindData and cleared by destroy; the root click handler checks it for null, so a tap
     * after destroy does nothing.
     */
    private SimpleItemClickListener eventListener;

    @Override
    public void destroy() {
        eventListener = null;
    }

    @Override
    public boolean useRipple() {
        return true;
    }

    public HQCPGroupViewHolder(View root) {
        super(root);
        this.rootView = root;

        this.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // currentState is 0 between setInitialDisplay and a successful bindData, so taps
                // on a half-bound or recycled row are dropped.
                if (currentState != 1 || view == null) {
                    return;
                }

                Object obj = view.getTag();

                if (obj == null || !(obj instanceof RefTag)) {
                    return;
                }

                if (eventListener != null) {
                    RefTag tag = (RefTag) obj;
                    eventListener.onClick(tag.pos);
                }
            }
        });

        this.thumb = (CircleImageView) this.rootView.findViewById(R.id.hqcp_section_thumb);
        this.channelName = (TextView) this.rootView.findViewById(R.id.hqcp_section_title);
        this.details = (TextView) this.rootView.findViewById(R.id.hqcp_section_details);
    }

    @Override
    public void setInitialDisplay(int adPosition) {
        currentState = 0;

        this.rootView.setVisibility(View.INVISIBLE);
        this.rootView.setTag(new RefTag(adPosition, 0));
    }

    public void bindData(int adPosition,
                         ImageLoader imageLoader, VimeoJson.Group item,
                         SimpleItemClickListener clickListener) {

        // Without an item or an image loader the row is hidden with GONE, and currentState is not
        // touched here.
        if (item == null || imageLoader == null) {
            bindInvalidDataSet();
            return;
        }

        this.eventListener = clickListener;

        if (item.defaultThumb != null && item.defaultThumb.length() > 0) {
            imageLoader.DisplayImage(item.defaultThumb, thumb, false);
        } else {
            // Clearing the drawable stops a recycled row from keeping the thumbnail of the group
            // it showed before.
            thumb.setImageDrawable(null);
        }

        String title = "";

        if (item.name != null) {
            title = item.name;
        }

        this.channelName.setText(title);

        // Subscriber count wins over video count; with neither, details is set to GONE so it takes
        // no space in the row.
        if (item.subscriberCount != null) {
            this.details.setVisibility(View.VISIBLE);
            this.details.setText(item.subscriberCount);
        } else if (item.videoCount != null) {
            this.details.setVisibility(View.VISIBLE);
            this.details.setText(item.videoCount);
        } else {
            this.details.setVisibility(View.GONE);
        }

        this.rootView.setTag(new RefTag(adPosition, 0));
        this.rootView.setVisibility(View.VISIBLE);
        currentState = 1;
    }

    @Override
    public void bindInvalidDataSet() {
        if (this.rootView == null) {
            return;
        }

        this.rootView.setVisibility(View.GONE);
    }
}
