/*
 * Shows a header with an optional round thumbnail and a title above up to three channel items,
 * each with a thumbnail, a title and a subscriber count. setHeaderText tags the header with the
 * adapter position. setInitialDisplay hides the three items and sets state 0. bindData fills as
 * many items as it is given, sends all thumbnail loads in one DisplayImageSet call and then sets
 * state 1. Header and item clicks are ignored until the state is 1; they read the position and
 * slot from the tapped container's RefTag and pass them to the listener, and item clicks also pass
 * the tapped thumbnail's bounds.
 */
package com.brivevio.tvlink.hqcp.viewholders;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

import java.util.ArrayList;

/**
 * ViewHolder responsible for up to three channel items below a header item.
 */
public class HQCPChannelsViewHolder extends BaseViewHolder {

    private final View rootView;
    private final TextView headText, title1, subscribers1, title2, subscribers2, title3, subscribers3;
    private final CircleImageView headThumb, thumb1, thumb2, thumb3;
    private final RelativeLayout headerContainer, itemContainer1, itemContainer2, itemContainer3;
    /**
     * This byte field hides the currentState that sibling holders inherit from BaseViewHolder, so
     * code in this class reads and writes only this copy.
     */
    private byte currentState;
    private MultiViewHolderEventListener eventListener;

    @Override
    public boolean useRipple() {
        return false;
    }

    public HQCPChannelsViewHolder(View viewIn) {
        super(viewIn);
        this.rootView = viewIn;
        this.headerContainer = (RelativeLayout) viewIn.findViewById(R.id.hqcp_channel_summary_header);
        // Header clicks report only the adapter position taken from the tag that setHeaderText
        // sets; a header with no RefTag drops the click.
        this.headerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentState == 1 && eventListener != null && v != null) {
                    Object wrapper = v.getTag();

                    if (wrapper != null && wrapper instanceof RefTag) {
                        RefTag ref = (RefTag) wrapper;
                        eventListener.onHeadClick(ref.pos);
                    }
                }
            }
        });

        ViewHelper.applyDefaultRipple(this.headerContainer);

        this.headThumb = (CircleImageView) viewIn.findViewById(R.id.hqcp_channel_summary_header_thumb);
        this.headText = (TextView) viewIn.findViewById(R.id.hqcp_channel_summary_header_title);

        // One listener is shared by all three item containers; the tag's subPos (0, 1 or 2, set in
        // bindData) picks which thumbnail to measure, and any other value sends null bounds.
        View.OnClickListener itemClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentState == 1 && eventListener != null && v != null) {
                    Object wrapper = v.getTag();

                    if (wrapper != null && wrapper instanceof RefTag) {
                        RefTag ref = (RefTag) wrapper;
                        CircleImageView circleImage = null;

                        if (ref.subPos == 0) {
                            circleImage = thumb1;
                        } else if (ref.subPos == 1) {
                            circleImage = thumb2;
                        } else if (ref.subPos == 2) {
                            circleImage = thumb3;
                        }

                        LayoutUtils.Bounds b = (circleImage != null) ? LayoutUtils.getBounds(circleImage, null, false) : null;
                        eventListener.onItemClick(ref.pos, ref.subPos, b);
                    }
                }
            }
        };

        this.itemContainer1 = (RelativeLayout) viewIn.findViewById(R.id.hqcp_channel_summary_item_1);
        this.itemContainer1.setOnClickListener(itemClick);

        ViewHelper.applyDefaultRipple(this.itemContainer1);

        this.thumb1 = (CircleImageView) viewIn.findViewById(R.id.hqcp_channel_summary_item_1_thumb);
        this.title1 = (TextView) viewIn.findViewById(R.id.hqcp_channel_summary_item_1_title);
        this.subscribers1 = (TextView) viewIn.findViewById(R.id.hqcp_channel_summary_item_1_subscribers);

        this.itemContainer2 = (RelativeLayout) viewIn.findViewById(R.id.hqcp_channel_summary_item_2);
        this.itemContainer2.setOnClickListener(itemClick);

        ViewHelper.applyDefaultRipple(this.itemContainer2);

        this.thumb2 = (CircleImageView) viewIn.findViewById(R.id.hqcp_channel_summary_item_2_thumb);
        this.title2 = (TextView) viewIn.findViewById(R.id.hqcp_channel_summary_item_2_title);
        this.subscribers2 = (TextView) viewIn.findViewById(R.id.hqcp_channel_summary_item_2_subscribers);

        this.itemContainer3 = (RelativeLayout) viewIn.findViewById(R.id.hqcp_channel_summary_item_3);
        this.itemContainer3.setOnClickListener(itemClick);

        ViewHelper.applyDefaultRipple(this.itemContainer3);

        this.thumb3 = (CircleImageView) viewIn.findViewById(R.id.hqcp_channel_summary_item_3_thumb);
        this.title3 = (TextView) viewIn.findViewById(R.id.hqcp_channel_summary_item_3_title);
        this.subscribers3 = (TextView) viewIn.findViewById(R.id.hqcp_channel_summary_item_3_subscribers);
    }

    /**
     * Tags the header with subPos 0 so header clicks can report the position; it changes neither
     * visibility nor currentState.
     */
    @Override
    public void setHeaderText(int adapterPosition, String title) {
        this.headerContainer.setTag(new RefTag(adapterPosition, 0));
        this.headText.setText(title);
    }

    @Override
    public void setInitialDisplay(int adapterPosition) {
        // INVISIBLE hides the items but keeps their layout space; the header and its text are left
        // as they were.
        this.currentState = 0;
        this.itemContainer1.setVisibility(View.INVISIBLE);
        this.itemContainer2.setVisibility(View.INVISIBLE);
        this.itemContainer3.setVisibility(View.INVISIBLE);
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

    public void bindData(int adapterPosition, ImageLoader imageLoader, String headerThumb, JsonMapper.VideoItem items[], MultiViewHolderEventListener eventListener, boolean keepSpacing) {

        // A null array returns without hiding anything, and an empty array also changes nothing,
        // so a holder prepared by setInitialDisplay stays in state 0 with its items hidden.
        if (items == null || this.rootView == null) {
            return;
        }

        // Unfilled slots become INVISIBLE and keep their space when keepSpacing is true, otherwise
        // GONE; for example, two items with keepSpacing false show slots 1 and 2 and collapse slot
        // 3.
        final int visibility = (keepSpacing) ? View.INVISIBLE : View.GONE;
        // Only the first three entries are shown; extra items in a longer array are ignored.
        int count = items.length;

        if (count > 0) {
            ArrayList<ImageLoader.ImageToLoad> imageSet = new ArrayList<>();

            this.eventListener = eventListener;
            // Re-shows a row that bindInvalidDataSet set to GONE.
            this.rootView.setVisibility(View.VISIBLE);
            this.title1.setText(items[0].title);
            this.subscribers1.setText(items[0].subscriberCount);
            this.itemContainer1.setTag(new RefTag(adapterPosition, 0));
            this.itemContainer1.setVisibility(View.VISIBLE);
            // Each thumbnail uses mediumThumb and falls back to defaultThumb only when mediumThumb
            // is null, so an empty mediumThumb string is still used.
            imageSet.add(new ImageLoader.ImageToLoad((items[0].mediumThumb != null) ? items[0].mediumThumb : items[0].defaultThumb, this.thumb1, null, false));

            if (count > 1) {
                this.title2.setText(items[1].title);
                this.subscribers2.setText(items[1].subscriberCount);
                this.itemContainer2.setTag(new RefTag(adapterPosition, 1));
                this.itemContainer2.setVisibility(View.VISIBLE);
                imageSet.add(new ImageLoader.ImageToLoad((items[1].mediumThumb != null) ? items[1].mediumThumb : items[1].defaultThumb, this.thumb2, null, false));

                if (count > 2) {
                    this.title3.setText(items[2].title);
                    this.subscribers3.setText(items[2].subscriberCount);
                    this.itemContainer3.setTag(new RefTag(adapterPosition, 2));
                    this.itemContainer3.setVisibility(View.VISIBLE);
                    imageSet.add(new ImageLoader.ImageToLoad((items[2].mediumThumb != null) ? items[2].mediumThumb : items[2].defaultThumb, this.thumb3, null, false));
                } else {
                    this.itemContainer3.setVisibility(visibility);
                }
            } else {
                this.itemContainer2.setVisibility(visibility);
                this.itemContainer3.setVisibility(visibility);
            }

            // The header thumbnail is queued together with the items, and only when at least one
            // item exists; a null path hides it, but an empty string counts as present.
            if (headerThumb != null) {
                this.headThumb.setVisibility(View.VISIBLE);
                imageSet.add(new ImageLoader.ImageToLoad(headerThumb, this.headThumb, null, false));
            } else {
                this.headThumb.setVisibility(View.GONE);
            }

            // count is reused to hold the number of queued images, from one to four, for the array
            // that DisplayImageSet takes.
            count = imageSet.size();
            ImageLoader.ImageToLoad itl[] = new ImageLoader.ImageToLoad[count];

            for (int i=0; i<count; i++) {
                itl[i] = imageSet.get(i);
            }

            imageLoader.DisplayImageSet(itl);
            // Set last, so clicks are ignored until every text, tag and image request of this bind
            // is in place.
            this.currentState = 1;
        }
    }
}
