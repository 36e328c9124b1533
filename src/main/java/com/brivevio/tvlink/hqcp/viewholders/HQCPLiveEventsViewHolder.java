/*
 * Shows a header and up to three live event entries in one list row, each entry with a thumbnail,
 * a title and a video-count line. The constructor looks up every view and attaches a header
 * listener and one shared item listener. Both listeners act only while currentState is 1 and read
 * a position tag from the tapped view. The adapter calls setInitialDisplay to hide the items and
 * setHeaderText for the header. bindData then fills the entries, hands all thumbnail URLs to the
 * loader in one DisplayImageSet call, sets currentState to 1 and re-tags every container through
 * clickAssignments.
 */
package com.brivevio.tvlink.hqcp.viewholders;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

import java.util.ArrayList;

/**
 * viewholder class for a header and up to three live event items
 */
public class HQCPLiveEventsViewHolder extends BaseViewHolder {
    private final View rootView;
    private final RelativeLayout headContainer;
    private final TextView headText;
    private final RelativeLayout itemContainer1;
    private final ImageView thumb1;
    private final TextView title1;
    private final TextView details1;
    private final RelativeLayout itemContainer2;
    private final ImageView thumb2;
    private final TextView title2;
    private final TextView details2;
    private final RelativeLayout itemContainer3;
    private final ImageView thumb3;
    private final TextView title3;
    private final TextView details3;
    /**
     * Density given by the caller and passed to JsonMapper.thumbnailUrl, so each entry's thumbnail
     * URL is chosen for this screen.
     */
    private final int SCREEN_DENSITY;
    private MultiViewHolderEventListener eventListener;

    @Override
    public void destroy() {
        eventListener = null;
    }

    @Override
    public boolean useRipple() {
        // The row as a whole takes no ripple; taps are handled by the header and item containers.
        return false;
    }

    public HQCPLiveEventsViewHolder(View rootView, int screenDensity) {
        super(rootView);
        this.SCREEN_DENSITY = screenDensity;
        this.rootView = rootView;
        this.headContainer = (RelativeLayout) this.rootView.findViewById(R.id.hqcp_live_events_header_container);
        this.headText = (TextView) this.rootView.findViewById(R.id.hqcp_live_events_header_title);
        this.itemContainer1 = (RelativeLayout) this.rootView.findViewById(R.id.hqcp_live_events_item_1_container);
        this.thumb1 = (ImageView) this.rootView.findViewById(R.id.hqcp_live_events_item_1_thumb);
        this.title1 = (TextView) this.rootView.findViewById(R.id.hqcp_live_events_item_1_title);
        this.details1 = (TextView) this.rootView.findViewById(R.id.hqcp_live_events_item_1_details);
        this.itemContainer2 = (RelativeLayout) this.rootView.findViewById(R.id.hqcp_live_events_item_2_container);
        this.thumb2 = (ImageView) this.rootView.findViewById(R.id.hqcp_live_events_item_2_thumb);
        this.title2 = (TextView) this.rootView.findViewById(R.id.hqcp_live_events_item_2_title);
        this.details2 = (TextView) this.rootView.findViewById(R.id.hqcp_live_events_item_2_details);
        this.itemContainer3 = (RelativeLayout) this.rootView.findViewById(R.id.hqcp_live_events_item_3_container);
        this.thumb3 = (ImageView) this.rootView.findViewById(R.id.hqcp_live_events_item_3_thumb);
        this.title3 = (TextView) this.rootView.findViewById(R.id.hqcp_live_events_item_3_title);
        this.details3 = (TextView) this.rootView.findViewById(R.id.hqcp_live_events_item_3_details);

        // The header tag comes from setHeaderText or clickAssignments, and only its pos reaches
        // onHeadClick.
        this.headContainer.setOnClickListener(new View.OnClickListener() {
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

        // Shared by all three item containers; the container's subPos, 0 to 2, picks the matching
        // thumbnail, and any other value sends null bounds to onItemClick.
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

                ImageView v = null;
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

        this.itemContainer1.setOnClickListener(listener);
        this.itemContainer2.setOnClickListener(listener);
        this.itemContainer3.setOnClickListener(listener);

    }

    @Override
    public void setHeaderText(int adPosition, String headText) {
        // Tagging here gives the header its position even if bindData later returns early, but
        // header taps still wait for currentState 1.
        this.headContainer.setTag(new RefTag(adPosition, 0));
        this.headText.setText((headText == null ? "" : headText));
    }

    @Override
    public void setInitialDisplay(int adPosition) {
        // Clicks are blocked and the item slots are INVISIBLE, keeping their space, until bindData
        // succeeds; the header stays visible.
        currentState = 0;
        this.itemContainer1.setVisibility(View.INVISIBLE);
        this.itemContainer2.setVisibility(View.INVISIBLE);
        this.itemContainer3.setVisibility(View.INVISIBLE);
    }

    /**
     * Only the first three rows are used. Null or empty rows return early, leaving listener, state
     * and tags as they were. Otherwise the root view, hidden by bindInvalidDataSet, shows again.
     */
    public void bindData(Resources resources, int adPosition, ImageLoader imageLoader, JsonMapper.VideoItem[] rows, MultiViewHolderEventListener clickListener) {
        if (rows == null || rows.length <= 0 || this.rootView == null) {
            return;
        }

        this.eventListener = clickListener;
        this.rootView.setVisibility(View.VISIBLE);

        // Only entries with a thumbnail URL are queued; a null URL leaves that thumbnail INVISIBLE
        // but still fills the title and details.
        ArrayList<ImageLoader.ImageToLoad> images = new ArrayList<>();

        // Slots are filled in turn: slot 1 always, slot 2 when there are two or more rows, slot 3
        // when there are three or more.
        String imageUrl = JsonMapper.thumbnailUrl(this.SCREEN_DENSITY, rows[0]);

        if (imageUrl != null) {
            this.thumb1.setVisibility(View.VISIBLE);
            images.add(new ImageLoader.ImageToLoad(imageUrl, this.thumb1, null, false));
        } else {
            this.thumb1.setVisibility(View.INVISIBLE);
        }

        // A null or empty title hides its TextView with INVISIBLE, which keeps the title's space
        // in the layout.
        if (rows[0].title != null && rows[0].title.length() > 0) {
            this.title1.setVisibility(View.VISIBLE);
            this.title1.setText(rows[0].title);
        } else {
            this.title1.setVisibility(View.INVISIBLE);
        }

        // The video count goes through the count_videos string resource; for example,
        // playlistItemCount 12 is passed into that format as the string "12". This line is set
        // even when the thumbnail or title is hidden.
        this.details1.setText(resources.getString(R.string.count_videos, Integer.toString(rows[0].playlistItemCount)));
        this.itemContainer1.setVisibility(View.VISIBLE);

        if (rows.length > 1) {
            imageUrl = JsonMapper.thumbnailUrl(SCREEN_DENSITY, rows[1]);

            if (imageUrl != null) {
                this.thumb2.setVisibility(View.VISIBLE);
                images.add(new ImageLoader.ImageToLoad(imageUrl, this.thumb2, null, false));
            } else {
                this.thumb2.setVisibility(View.INVISIBLE);
            }

            if (rows[1].title != null && rows[1].title.length() > 0) {
                this.title2.setVisibility(View.VISIBLE);
                this.title2.setText(rows[1].title);
            } else {
                this.title2.setVisibility(View.INVISIBLE);
            }

            this.details2.setText(resources.getString(R.string.count_videos, Integer.toString(rows[1].playlistItemCount)));
            this.itemContainer2.setVisibility(View.VISIBLE);

            if (rows.length > 2) {
                imageUrl = JsonMapper.thumbnailUrl(SCREEN_DENSITY, rows[2]);

                if (imageUrl != null) {
                    this.thumb3.setVisibility(View.VISIBLE);
                    images.add(new ImageLoader.ImageToLoad(imageUrl, this.thumb3, null, false));
                } else {
                    this.thumb3.setVisibility(View.INVISIBLE);
                }

                if (rows[2].title != null && rows[2].title.length() > 0) {
                    this.title3.setVisibility(View.VISIBLE);
                    this.title3.setText(rows[2].title);
                } else {
                    this.title3.setVisibility(View.INVISIBLE);
                }

                this.details3.setText(resources.getString(R.string.count_videos, Integer.toString(rows[2].playlistItemCount)));
                this.itemContainer3.setVisibility(View.VISIBLE);
            } else {
                // Missing entries use GONE, not INVISIBLE, so two rows leave slot 3 taking no
                // space and one row removes slots 2 and 3.
                this.itemContainer3.setVisibility(View.GONE);
            }
        } else {
            this.itemContainer2.setVisibility(View.GONE);
            this.itemContainer3.setVisibility(View.GONE);
        }

        int size = images.size();

        // DisplayImageSet is called only when at least one URL was found; with three null
        // thumbnail URLs the loader is not called at all.
        if (size > 0) {
            ImageLoader.ImageToLoad[] imgs = new ImageLoader.ImageToLoad[size];

            for (int i = 0; i < size; i++) {
                imgs[i] = images.get(i);
            }

            imageLoader.DisplayImageSet(imgs);
        }

        // Clicks are enabled only at the end. clickAssignments then tags all three containers with
        // subPos 0, 1 and 2 whatever the row count, and containers set to GONE receive no taps.
        this.currentState = 1;
        clickAssignments(adPosition);
    }

    @Override
    public void bindInvalidDataSet() {
        if (this.rootView == null) {
            return;
        }

        // Only the root's visibility changes here; listener, tags and currentState keep their
        // values.
        this.rootView.setVisibility(View.GONE);
    }

    /**
     * Gives the header and each item container a tag with this position; the item listener uses
     * the subPos to tell the slots apart.
     */
    private void clickAssignments(int adPosition) {
        this.headContainer.setTag(new RefTag(adPosition, 0));
        this.itemContainer1.setTag(new RefTag(adPosition, 0));
        this.itemContainer2.setTag(new RefTag(adPosition, 1));
        this.itemContainer3.setTag(new RefTag(adPosition, 2));
    }
}
