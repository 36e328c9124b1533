/*
 * Binds a header plus up to three group items into one summary row, with separate click targets
 * for the header and for each item. The constructor wires one shared listener to all three item
 * containers and a second listener to the header. Both listeners read a position tag from the
 * clicked view and forward it to a MultiViewHolderEventListener only while currentState is 1.
 * setHeaderText tags the header and setInitialDisplay hides the item slots and blocks clicks.
 * bindData then fills the slots, queues every thumbnail into one DisplayImageSet call and
 * re-enables clicks.
 */
package com.brivevio.tvlink.hqcp.viewholders;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.vimeo.api.VimeoJson;

import java.util.ArrayList;

/**
 * viewholder to assign data to each row item for display
 */
public class HQCPGroupsViewHolder extends BaseViewHolder{
    private final View rootView;
    private final RelativeLayout headerContainer;
    private final ImageView headThumb;
    private final TextView headText;
    private final RelativeLayout itemContainer1;
    private final TextView title1;
    private final TextView subscribers1;
    private final CircleImageView thumb1;
    private final RelativeLayout itemContainer2;
    private final TextView title2;
    private final TextView subscribers2;
    private final CircleImageView thumb2;
    private final RelativeLayout itemContainer3;
    private final TextView title3;
    private final TextView subscribers3;
    private final CircleImageView thumb3;

    /**
     * This class keeps its own byte currentState, which both click listeners in the constructor
     * read; 0 blocks clicks and 1 allows them.
     */
    private byte currentState;
    private MultiViewHolderEventListener eventListener;

    @Override
    public void destroy() {
        this.eventListener = null;
    }

    /**
     * The row as a whole gets no ripple, because the header and each item container get their own
     * through applyDefaultRipple in the constructor.
     */
    @Override
    public boolean useRipple() {
        return false;
    }

    public HQCPGroupsViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;
        headerContainer = (RelativeLayout) rootView.findViewById(R.id.hqcp_group_summary_header);
        headerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentState != 1 || eventListener == null || view == null) {
                    return;
                }

                Object obj = view.getTag();

                if (obj == null || !(obj instanceof RefTag)) {
                    return;
                }

                RefTag tag = (RefTag) obj;
                eventListener.onHeadClick(tag.pos);
            }
        });

        ViewHelper.applyDefaultRipple(headerContainer);
        headThumb = (ImageView) rootView.findViewById(R.id.hqcp_group_summary_header_thumb);
        headText = (TextView) rootView.findViewById(R.id.hqcp_group_summary_header_title);
        itemContainer1 = (RelativeLayout) rootView.findViewById(R.id.hqcp_group_summary_item_1);

        // One listener serves all three item containers; the subPos in each container's tag, 0 to
        // 2, tells which slot was tapped and picks that slot's thumbnail.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentState != 1 || eventListener == null || view == null) {
                    return;
                }

                Object obj = view.getTag();

                if (obj == null || !(obj instanceof RefTag)) {
                    return;
                }

                RefTag tag = (RefTag) obj;
                LayoutUtils.Bounds bounds = null;

                CircleImageView v = null;
                // A subPos outside 0 to 2 leaves v null, and onItemClick then receives null bounds
                // instead of the bounds of a thumbnail from LayoutUtils.getBounds.
                if (tag.subPos == 0) {
                    v = thumb1;
                } else if (tag.subPos == 1) {
                    v = thumb2;
                } else if (tag.subPos == 2) {
                    v = thumb3;
                }

                if (v != null) {
                    bounds = LayoutUtils.getBounds(v, null, false);
                }

                eventListener.onItemClick(tag.pos, tag.subPos, bounds);
            }
        };

        itemContainer1.setOnClickListener(listener);
        ViewHelper.applyDefaultRipple(itemContainer1);

        thumb1 = (CircleImageView) rootView.findViewById(R.id.hqcp_group_summary_item_1_thumb);
        title1 = (TextView) rootView.findViewById(R.id.hqcp_group_summary_item_1_title);
        subscribers1 = (TextView) rootView.findViewById(R.id.hqcp_group_summary_item_1_subscribers);
        itemContainer2 = (RelativeLayout) rootView.findViewById(R.id.hqcp_group_summary_item_2);
        itemContainer2.setOnClickListener(listener);
        ViewHelper.applyDefaultRipple(itemContainer2);

        thumb2 = (CircleImageView) rootView.findViewById(R.id.hqcp_group_summary_item_2_thumb);
        title2 = (TextView) rootView.findViewById(R.id.hqcp_group_summary_item_2_title);
        subscribers2 = (TextView) rootView.findViewById(R.id.hqcp_group_summary_item_2_subscribers);
        itemContainer3 = (RelativeLayout) rootView.findViewById(R.id.hqcp_group_summary_item_3);
        itemContainer3.setOnClickListener(listener);
        ViewHelper.applyDefaultRipple(itemContainer3);

        thumb3 = (CircleImageView) rootView.findViewById(R.id.hqcp_group_summary_item_3_thumb);
        title3 = (TextView) rootView.findViewById(R.id.hqcp_group_summary_item_3_title);
        subscribers3 = (TextView) rootView.findViewById(R.id.hqcp_group_summary_item_3_subscribers);
    }

    @Override
    public void setHeaderText(int adPosition, String text) {
        // The header tag uses subPos 0; the header listener reads only its pos and passes it to
        // onHeadClick.
        this.headerContainer.setTag(new RefTag(adPosition, 0));
        this.headText.setText(text);
    }

    @Override
    public void setInitialDisplay(int adPosition) {
        // INVISIBLE keeps the slots' layout space while clicks are blocked until bindData runs.
        this.currentState = 0;
        this.itemContainer1.setVisibility(View.INVISIBLE);
        this.itemContainer2.setVisibility(View.INVISIBLE);
        this.itemContainer3.setVisibility(View.INVISIBLE);
    }

    public void bindData(Resources res, int adPosition, ImageLoader imageLoader, String userImage, VimeoJson.Group[] items, MultiViewHolderEventListener clickListener, boolean makeVisible) {
        // A null or empty array returns early without touching visibility or currentState, so a
        // row prepared by setInitialDisplay stays blank and unclickable.
        if (items == null || this.rootView == null || items.length == 0) {
            return;
        }

        // makeVisible chooses how unused slots are hidden: true keeps their space with INVISIBLE,
        // false removes it with GONE. For example, two items with makeVisible true show slots 1
        // and 2 and leave slot 3 INVISIBLE.
        int visibility = View.GONE;
        if (makeVisible) {
            visibility = View.INVISIBLE;
        }

        // Thumbnails are collected so that all of them, plus the header image, reach the loader in
        // one DisplayImageSet call.
        ArrayList<ImageLoader.ImageToLoad> images = new ArrayList<>();
        this.eventListener = clickListener;
        this.title1.setText(items[0].name);
        // The subscriber count comes as a count_subscribers label (VimeoJson) and is shown as it is.
        this.subscribers1.setText(items[0].subscriberCount);
        // Each used container is re-tagged with this position and its slot index, so the shared
        // item listener reports the right group.
        this.itemContainer1.setTag(new RefTag(adPosition, 0));
        this.itemContainer1.setVisibility(View.VISIBLE);

        images.add(new ImageLoader.ImageToLoad(items[0].defaultThumb, thumb1, null, false));

        if (items.length > 1) {
            this.title2.setText(items[1].name);
            this.subscribers2.setText(items[1].subscriberCount);
            this.itemContainer2.setTag(new RefTag(adPosition, 1));
            this.itemContainer2.setVisibility(View.VISIBLE);
            images.add(new ImageLoader.ImageToLoad(items[1].defaultThumb, thumb2, null, false));

            if (items.length > 2) {
                this.title3.setText(items[2].name);
                this.subscribers3.setText(items[2].subscriberCount);
                this.itemContainer3.setTag(new RefTag(adPosition, 2));
                this.itemContainer3.setVisibility(View.VISIBLE);
                images.add(new ImageLoader.ImageToLoad(items[2].defaultThumb, thumb3, null, false));
            } else {
                this.itemContainer3.setVisibility(visibility);
            }
        } else {
            this.itemContainer2.setVisibility(visibility);
            this.itemContainer3.setVisibility(visibility);
        }

        if (userImage != null && this.headThumb != null) {
            // clear the previous image before loading the new one
            this.headThumb.setImageResource(R.drawable.trans);
            images.add(new ImageLoader.ImageToLoad(userImage, this.headThumb, null, false));
        }

        // The list is copied into an array because DisplayImageSet takes
        // ImageLoader.ImageToLoad[]; one item and no user image gives an array of one entry.
        int size = images.size();
        ImageLoader.ImageToLoad[] imgs = new ImageLoader.ImageToLoad[size];

        for (int i = 0; i < size; i++) {
            imgs[i] = images.get(i);
        }

        imageLoader.DisplayImageSet(imgs);
        // The root is shown again in case bindInvalidDataSet set it to GONE earlier, and clicks
        // are enabled only after every slot and tag is set.
        this.rootView.setVisibility(View.VISIBLE);
        this.currentState = 1;
    }

    @Override
    public void bindInvalidDataSet() {
        if (this.rootView == null) {
            return;
        }

        // GONE removes the whole row from the layout; currentState keeps whatever value it had.
        this.rootView.setVisibility(View.GONE);
    }
}
