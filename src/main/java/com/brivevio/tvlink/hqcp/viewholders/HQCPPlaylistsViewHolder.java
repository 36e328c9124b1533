package com.brivevio.tvlink.hqcp.viewholders;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

import java.util.ArrayList;

/**
 * View holder used where HQCP playlists are displayed in the app
 */
public class HQCPPlaylistsViewHolder extends HQCPActionViewHolder {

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
     * Fixed at construction and used for all three slots when picking thumbnail URLs.
     */
    private final int SCREEN_DENSITY;
    private MultiViewHolderEventListener eventListener;

    /**
     * @return whether the ripple effect is used for this view holder
     */
    @Override
    public boolean useRipple() { return false; }

    /**
     * View holder used where HQCP playlists are displayed in the app
     * @param row root view on which all other views are contained
     * @param screenDensity screen density for the current device display, used to pick the
     *                      thumbnail url of each item.
     */
    public HQCPPlaylistsViewHolder(View row, int screenDensity) {
        // The three item slots are addressed as indices 0 to 2 in setOverflowDisplayState below.
        super(row, 3, false);
        rootView = row;
        SCREEN_DENSITY = screenDensity;

        // header container
        headContainer = (RelativeLayout) rootView.findViewById(R.id.hqcp_channel_section_single_playlist_header_container);
        headText = (TextView) rootView.findViewById(R.id.hqcp_channel_section_single_playlist_header_title);

        // first item container
        itemContainer1 = (RelativeLayout) rootView.findViewById(R.id.hqcp_channel_section_single_playlist_item_1_container);
        thumb1 = (ImageView) rootView.findViewById(R.id.hqcp_channel_section_single_playlist_item_1_thumb);
        title1 = (TextView) rootView.findViewById(R.id.hqcp_channel_section_single_playlist_item_1_title);
        details1 = (TextView) rootView.findViewById(R.id.hqcp_channel_section_single_playlist_item_1_details);

        // second item container
        itemContainer2 = (RelativeLayout) rootView.findViewById(R.id.hqcp_channel_section_single_playlist_item_2_container);
        thumb2 = (ImageView) rootView.findViewById(R.id.hqcp_channel_section_single_playlist_item_2_thumb);
        title2 = (TextView) rootView.findViewById(R.id.hqcp_channel_section_single_playlist_item_2_title);
        details2 = (TextView) rootView.findViewById(R.id.hqcp_channel_section_single_playlist_item_2_details);

        // third item container
        itemContainer3 = (RelativeLayout) rootView.findViewById(R.id.hqcp_channel_section_single_playlist_item_3_container);
        thumb3 = (ImageView) rootView.findViewById(R.id.hqcp_channel_section_single_playlist_item_3_thumb);
        title3 = (TextView) rootView.findViewById(R.id.hqcp_channel_section_single_playlist_item_3_title);
        details3 = (TextView) rootView.findViewById(R.id.hqcp_channel_section_single_playlist_item_3_details);

        // header container click listener
        headContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // do nothing if the view is not in the content state
                if (currentState == 1 && eventListener != null
                        && view != null) {

                    final Object o = view.getTag();

                    if (o != null && o instanceof RefTag) {
                        final RefTag holder = (RefTag) o;
                        eventListener.onHeadClick(holder.pos);
                    }
                }
            }
        });

        // item container click listener
        final View.OnClickListener itemListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // do nothing if the view is not in the content state
                if(currentState == 1 && eventListener != null
                        && view != null) {

                    final Object o = view.getTag();

                    if(o != null && o instanceof RefTag) {
                        final RefTag holder = (RefTag) o;
                        ImageView img = null;

                        // get imageview item location on screen
                        if(holder.subPos == 0) {
                            img = thumb1;
                        } else if(holder.subPos == 1) {
                            img = thumb2;
                        } else if(holder.subPos == 2) {
                            img = thumb3;
                        }

                        // create bounds for animation usage if needed
                        final LayoutUtils.Bounds bounds = img != null ? LayoutUtils.getBounds(img, null, false) : null;
                        eventListener.onItemClick(holder.pos, holder.subPos, bounds);
                    }
                }
            }
        };

        // assign click listeners
        itemContainer1.setOnClickListener(itemListener);
        itemContainer2.setOnClickListener(itemListener);
        itemContainer3.setOnClickListener(itemListener);
    }

    /**
     * used to clear resources and listeners when the view holder is no longer needed
     */
    @Override
    public void destroy() {
        super.destroy();
        eventListener = null;
    }

    /**
     * used to set top header text on the view holder.
     * @param position position in in the list/grid where the view holder is used
     * @param text text to display in place headerView
     */
    @Override
    public void setHeaderText(final int position, final String text) {
        // The header tag always carries subPos 0, the same value clickAssignments writes later.
        headContainer.setTag(new BaseViewHolder.RefTag(position, 0));
        headText.setText(text == null ? "" : text);
    }

    /**
     * used to set data in the view hold to an initial state where no view binding has occurred for the
     * context.
     * @param position the position that equals this set of data in the list/grid on which the view
     *                 holder is used
     */
    @Override
    public void setInitialDisplay(int position) {
        // Only the item slots are hidden. The header and its text stay as they were.
        currentState = 0;
        itemContainer1.setVisibility(View.INVISIBLE);
        itemContainer2.setVisibility(View.INVISIBLE);
        itemContainer3.setVisibility(View.INVISIBLE);
    }

    /**
     * used to bind data to the views in the view holder
     * @param resources resource from the current context
     * @param displayAdjustment configuration passed on to the super class binding
     * @param position position in the list/gird on which the view holder is used and from where the
     *                 location of the appropriate data set was acquired
     * @param loader supported image loader class used to get image data and prepare it for display
     *               in the view holder instance.
     * @param overFlow array describing if each item shows the action button.
     */
    public void bindData(final Resources resources,
                         final ExtendedApp.AnimationConfig displayAdjustment,
                         final int position, final ImageLoader loader, final JsonMapper.VideoItem[] videos,
                         final boolean[] overFlow, final MultiViewHolderEventListener eventListener) {
        // Runs before validation, so the adjustment applies even when videos is null or empty.
        super.bindData(displayAdjustment);

        // overFlow must have an entry for every slot bound, up to three, and resources must be
        // non-null. Neither is checked before indexing or use.
        if(videos != null && videos.length > 0 && rootView != null) {

            this.eventListener = eventListener;
            onHaveEventListener(this.eventListener);
            rootView.setVisibility(View.VISIBLE);

            // array used if thumbnails need to be loaded
            final ArrayList<ImageLoader.ImageToLoad> imageList = new ArrayList<>();
            ImageLoader.ImageToLoad entry;
            String thumbnailUrl;

            // check and load the first set of data
            thumbnailUrl = JsonMapper.thumbnailUrl(SCREEN_DENSITY, videos[0]);
            // Only a null URL hides the thumbnail. An empty string is still queued for loading.
            if (thumbnailUrl != null) {
                thumb1.setVisibility(View.VISIBLE);
                entry = new ImageLoader.ImageToLoad(thumbnailUrl, thumb1, null, false);
                imageList.add(entry);
            } else {
                thumb1.setVisibility(View.INVISIBLE);
            }

            // load info
            if(videos[0].title != null && videos[0].title.length() > 0) {
                title1.setVisibility(View.VISIBLE);
                title1.setText(videos[0].title);
            } else {
                title1.setVisibility(View.INVISIBLE);
            }
            details1.setText(resources.getString(R.string.count_videos, Integer.toString(videos[0].playlistItemCount)));
            itemContainer1.setVisibility(View.VISIBLE);
            setOverflowDisplayState(0, overFlow[0], false);

            // check for additional items to bind to layout
            if(videos.length > 1) {

                // check and bind second item
                thumbnailUrl = JsonMapper.thumbnailUrl(SCREEN_DENSITY, videos[1]);
                if (thumbnailUrl != null) {
                    thumb2.setVisibility(View.VISIBLE);
                    entry = new ImageLoader.ImageToLoad(thumbnailUrl, thumb2, null, false);
                    imageList.add(entry);

                } else {
                    thumb2.setVisibility(View.INVISIBLE);
                }

                if(videos[1].title != null && videos[1].title.length() > 0) {
                    title2.setVisibility(View.VISIBLE);
                    title2.setText(videos[1].title);
                } else {
                    title2.setVisibility(View.INVISIBLE);
                }
                details2.setText(resources.getString(R.string.count_videos, Integer.toString(videos[1].playlistItemCount)));
                itemContainer2.setVisibility(View.VISIBLE);
                setOverflowDisplayState(1, overFlow[1], false);

                // check for third item to bind
                if(videos.length > 2) {

                    // bind data for third item
                    thumbnailUrl = JsonMapper.thumbnailUrl(SCREEN_DENSITY, videos[2]);
                    if (thumbnailUrl != null) {
                        thumb3.setVisibility(View.VISIBLE);
                        entry = new ImageLoader.ImageToLoad(thumbnailUrl, thumb3, null, false);
                        imageList.add(entry);

                    } else {
                        thumb3.setVisibility(View.INVISIBLE);
                    }

                    if(videos[2].title != null && videos[2].title.length() > 0) {
                        title3.setVisibility(View.VISIBLE);
                        title3.setText(videos[2].title);
                    } else {
                        title3.setVisibility(View.INVISIBLE);
                    }

                    details3.setText(resources.getString(R.string.count_videos, Integer.toString(videos[2].playlistItemCount)));
                    itemContainer3.setVisibility(View.VISIBLE);
                    setOverflowDisplayState(2, overFlow[2], false);

                } else {
                    itemContainer3.setVisibility(View.GONE);
                }

            } else {
                itemContainer2.setVisibility(View.GONE);
                itemContainer3.setVisibility(View.GONE);
            }

            // Copies the queued requests into an array sized to what was actually queued. For
            // example, 3 videos with one null URL give an array of 2.
            final int listSize = imageList.size();
            // load image set
            if(listSize > 0) {
                ImageLoader.ImageToLoad[] set = new ImageLoader.ImageToLoad[listSize];
                for (int i = 0; i < listSize; i++) {
                    set[i] = imageList.get(i);
                }
                loader.DisplayImageSet(set);
            }

            // From here the header and item listeners respond.
            currentState = 1;

            clickAssignments(position);
        }
    }

    /**
     * used to bind an invalid data set set to the list view. hides the root view to remove views
     * from prior bindings when bad data has been received
     */
    @Override
    public void bindInvalidDataSet() {
        if(rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    /*
     * assigns the object "Refs" used to identify what to do on click.
     * the action buttons are set up by the super class.
     */
    private void clickAssignments(int pos) {
        // subPos 0, 1 and 2 must match the thumb1 to thumb3 lookup in the item listener.
        headContainer.setTag(new RefTag(pos, 0));
        itemContainer1.setTag(new RefTag(pos, 0));
        itemContainer2.setTag(new RefTag(pos, 1));
        itemContainer3.setTag(new RefTag(pos, 2));
        // The superclass assigns the action button positions.
        actionClickAssignments(pos);
    }
}
