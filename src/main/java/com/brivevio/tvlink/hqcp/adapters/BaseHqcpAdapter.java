package com.brivevio.tvlink.hqcp.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.model.FeedTitles;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.viewholders.HQCPActivityChannelViewHolder;
import com.brivevio.tvlink.hqcp.viewholders.HQCPActivityMediaViewHolder;
import com.brivevio.tvlink.hqcp.viewholders.HQCPChannelHeaderViewHolder;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.viewholders.LoadingViewHolder;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;

import java.util.ArrayList;

/**
 * Adapter for a channel's activity feed: row 0 is the header, then one row per activity, then a
 * loading row when another page exists. Subclasses supply the channel id and the page loading.
 */
public abstract class BaseHqcpAdapter extends RecyclerView.Adapter<BaseViewHolder>
{
    private Context context;
    private final int densityDpi;
    private ImageLoader imageLoader;
    private LayoutInflater layoutInflater;

    private BaseHqcpFragment.ContentListener actionListener;
    private ChannelJsonCodec.FeedPage feed;

	private final JsonMapper.ChannelInfo channel;

    private final boolean isTablet;
    private String pageToken;

    /**
     * One flag per row, the same length as items.
     */
    private boolean[] overflowStates;
    private boolean loadingRequested;

    /**
     * Index 0 is an empty placeholder for the header; a trailing item with isLoadingTag marks the
     * loading row.
     */
    private final ArrayList<ChannelJsonCodec.ActivityItem> items = new ArrayList<>();
    private ExtendedApp.AnimationConfig appSettings;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // BaseHqcpAdapter ABSTRACT METHODS:
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    protected abstract String getChannelId();
    /**
     * Called from bindItem while holding the items lock, at most once until updateFeed runs;
     * updateFeed installs the new page and allows the next request.
     */
    protected abstract void loadPage(String pageToken, ChannelJsonCodec.FeedPage old);

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Listeners
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * listens for various events from each viewholder, such as item clicks, overflow actions and
     * overflow state changes.
     */
    private final BaseViewHolder.SingleViewHolderEventListener itemEventListener = new BaseViewHolder.SingleViewHolderEventListener() {
        /**
         * listens for item clicks, and will communicate those actions to the parent fragment.
         *
         * @param index is the index of the item clicked.
         */
        @Override
        public void onItemClick(final int index) {
            // Plain clicks carry no view bounds.
            onItemClick(index, null);
        }

        /**
         * listens for action button clicks
         * @param action is the ID of the action selected.
         * @param index is the position of the action.
         */
        @Override
        public void onActionClick(final byte action, final int index) {
            //nullcheck
            if (items != null) {
                // Locks the same list that updateFeed rebuilds, so the range check and the get see
                // one consistent list.
                synchronized (items) {
                    //ensure we have a valid range, and a listener
                    if (index >= 0 && index < items.size() && actionListener != null) {
                        // Action codes are 4 openAddToPlaylist, 2 addToQueue, 0 addFavourite and 1
                        // removeFavourite; any other code is ignored.
                        if (action == 4) {
                            actionListener.openAddToPlaylist(JsonMapper.youtubeToVideo(items.get(index)));
                        }
                        else if(action == 2)
                        {
                            actionListener.addToQueue(JsonMapper.youtubeToVideo(items.get(index)));
                        }
                        else if(action == 0)
                        {
                            actionListener.addFavourite(JsonMapper.youtubeToVideo(items.get(index)));
                        }
                        else if(action == 1)
                        {
                            actionListener.removeFavourite(JsonMapper.youtubeToVideo(items.get(index)));
                        }
                    }
                }
            }
        }

        @Override
        public void onItemClick(final int index, final LayoutUtils.Bounds views) {
            //ensure we can continue
            if (items != null) {
                synchronized (items) {
                    //ensure we have a valid range, and a listener
                    if (index >= 0 && index < items.size() && actionListener != null) {
                        //filter our clicks
                        final ChannelJsonCodec.ActivityItem act = items.get(index);
                        if (act != null) {
                            //convert the activity back to a video
                            final JsonMapper.VideoItem video = JsonMapper.youtubeToVideo(act);
                            if (video != null) {
                                // Overwrites whatever channel id the conversion produced with this
                                // adapter's channel.
                                video.channelId = getChannelId();
                                // Type 1 goes to channel activity, 2 to media activity and 3 to
                                // video click with the bounds; any other type is ignored.
                                if (act.type == 1) {
                                    actionListener.showChannel(video);
                                } else if (act.type == 2) {
                                    actionListener.showPlaylist(video);
                                } else if (act.type == 3) {
                                    actionListener.openVideo(video, views);
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onOverflowStateChange(final boolean overflowVisible, final int index) {
            //ensure the caching list has been initialized
            if (overflowStates != null) {
                //ensure we're within the index range
                if (index >= 0 && index < overflowStates.length) {
                    // Out-of-range indexes are ignored; the array is replaced on every feed
                    // update.
                    overflowStates[index] = overflowVisible;
                }
            }
        }

        @Override
        public boolean onItemClick(final int index, final LayoutUtils.Bounds views, final BaseViewHolder.TransitionReadyListener lis) {
            // This click path is not handled here.
            return false;
        }

        @Override
        public boolean onHandleItemClick(final int index) {
            // Not handled here either.
            return false;
        }
    };

    /**
     * handles various header events, such as signing out and subscribing to the channel.
     */
    private final BaseViewHolder.HeaderViewHolderEventListener headerEventListener = new BaseViewHolder.HeaderViewHolderEventListener() {
        @Override
        public boolean onSubscriptionToggle() {
            boolean ret = false;
            if (actionListener != null && channel != null) {
                final JsonMapper.VideoItem tmp = new JsonMapper.VideoItem();
                tmp.channelId = channel.id;
                tmp.channelName = channel.title;
                tmp.description = channel.description;
                // The channel has one thumbnail URL, so it fills all three sizes.
                tmp.defaultThumb = channel.channelIconHD;
                tmp.mediumThumb = channel.channelIconHD;
                tmp.largeThumb = channel.channelIconHD;
                ret = actionListener.toggleChannelSubscription(tmp);
            }
            // False when there is no listener or no channel.
            return ret;
        }

        @Override
        public void onSignout() {
            if (actionListener != null) {
                actionListener.signOut();
            }
        }

    };

    /**
     * constructor requiring a list of pre-pulled data.
     *
     * @param con      is the current context.
     * @param feed     is the feed page the data belongs to.
     * @param results is the data resulting from the operation.
     * @param callback is the callback used to pass data to the parent fragment.
     * @param info     is the channel shown in the header.
     */
    protected BaseHqcpAdapter(final Context con,
                              final ChannelJsonCodec.FeedPage feed,
                              final ChannelJsonCodec.ActivityItem[] results,
                              final BaseHqcpFragment.ContentListener callback,
                              final JsonMapper.ChannelInfo info) {
        //always store the context
        this.context = con;

        //cache the page token to allow for paginated content
        this.feed = feed;
        populateItems(feed, results);

        //store the listener
        actionListener = callback;
        channel = info;

        //cache the device type
        isTablet = con.getResources().getBoolean(R.bool.isTablet);

        //initialize the image loading engine
        imageLoader = new ImageLoader(con);

        //cache our inflater instance
        layoutInflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //cache a few necessary values
        densityDpi = con.getResources().getDisplayMetrics().densityDpi;

        appSettings = ((ExtendedApp) con.getApplicationContext()).getScreenConfig(con);
    }

    /**
     * this API will release any resources currently being used.
     */
    public void release() {
        //ensure we get rid of the image loader
        if(imageLoader != null)
        {
            imageLoader.shutdown();
        }

        //dump everything
        imageLoader = null;
        // After release, inflating or binding view holders no longer works because the inflater
        // and context are gone; items and channel are kept.
        context = null;
        layoutInflater = null;
        actionListener = null;
        appSettings = null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // SETTERS
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * sets the action listener for this instance.
     *
     * @param listener is the callback interface implemented in the parent fragment.
     */
    public void setActionListener(final BaseHqcpFragment.ContentListener listener) {
        actionListener = listener;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // HELPERS
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * fills the item list from the data and caches the page token of the feed page.
     * @param feed is the feed to which this data will belong.
     * @param data is the new data used for output to the UI.
     */
    private void populateItems(final ChannelJsonCodec.FeedPage feed, final ChannelJsonCodec.ActivityItem[] data) {
        // A null array leaves items, pageToken and overflowStates as they were.
        if (data != null) {
            int len = data.length;

            //clear the items
            items.clear();

            //add the header
            items.add(new ChannelJsonCodec.ActivityItem());

            //add the data
            for(final ChannelJsonCodec.ActivityItem act : data)
            {
                // Titles are resolved through the stored context, so the constructor must assign
                // context before calling populateItems.
                act.title = FeedTitles.resolveTitle(context, act.feedType, act.title);
                items.add(act);
            }

            //add one more item for the loading animation if needed.
            final boolean page = feed.nextPageToken != null && feed.nextPageToken.length() > 0;
            // The token is kept even when empty, but the loading row is only added for a non-empty
            // token.
            pageToken = feed.nextPageToken;
            if(page)
            {
                final ChannelJsonCodec.ActivityItem tagItem = new ChannelJsonCodec.ActivityItem();
                tagItem.isLoadingTag = true;
                items.add(tagItem);
            }

            //len (read only) + header + tag item
            len += page ? 2 : 1;

            //initialize the overflow state tracking
            overflowStates = new boolean[len];
            for (int i = 0; i < len; ++i) {
                overflowStates[i] = false;
            }
        }
    }

    /**
     * override of getItemCount. Must return the number of items the interface must display.
     * @return an integer value representing the number of view holders to create.
     */
    @Override
    public int getItemCount()
    {
        int ret = 0;
        if(items != null)
        {
            synchronized (items)
            {
                ret = items.size();
            }

        }
        return ret;
    }

    /**
     * override of getItemViewType(int) used to identify the type of contentView the adapter is
     * returning.
     * @param position is the index of the content to check.
     * @return an integer representing of the type of view being used.
     */
    @Override
    public int getItemViewType(final int position) {
        int type = 0;
        // Position 0 is always the header, whatever the placeholder item holds.
        if(position > 0) {
            type = getViewType(position);
        }
        return type;
    }

    /**
     * checks items to determine their type and returns a content view type. This data is used
     * elsewhere, but must be converted to a view type for use within the overridden methods.
     * @param index is the data to check.
     * @return a int representing the type of view to create.
     */
    private int getViewType(final int index)
    {
        int ret = 0;
        if(items != null)
        {
            synchronized (items)
            {
                if(items.get(index).isLoadingTag)
                {
                    ret = 3;
                }
                else
                {
                    // Activity type 1 maps to view type 2; every other activity type maps to view
                    // type 1.
                    ret = items.get(index).type == 1 ? 2 : 1;
                }
            }
        }
        return ret;
    }

    @Override
    public void onViewRecycled(final BaseViewHolder holder) {
        // Every recycled holder is destroyed before reuse.
        releaseViewHolder(holder);
    }

    /**
     * performs memory management cleanup on view holder instances to prevent issues related to
     * accumulating memory.
     * @param holder to be recycled.
     */
    public void releaseViewHolder(final BaseViewHolder holder) {
        if (holder != null) {
            holder.destroy();
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * initializes the contentView as well as the view holder class using the viewType param.
     * @param parent is the viewgroup displaying the view holder.
     * @param viewType is the type of view to create.
     * @return a BaseViewHolder instance, or null for an unknown view type.
     */
    public BaseViewHolder inflateViewHolder(final ViewGroup parent, final int viewType) {
        BaseViewHolder ret = null;
        View v;

        if (viewType == 0) {
            v = layoutInflater.inflate(R.layout.hqcp_header_view_holder, parent, false);
            ret = new HQCPChannelHeaderViewHolder(v, isTablet, R.drawable.subscribe_youtube, R.drawable.unsubscribe_youtube);
        } else if (viewType == 2) {
            v = layoutInflater.inflate(R.layout.hqcp_activity_channel_view_holder, parent, false);
            ret = new HQCPActivityChannelViewHolder(v);
        } else if (viewType == 1) {
            v = layoutInflater.inflate(R.layout.hqcp_activity_media_view_holder, parent, false);
            ret = new HQCPActivityMediaViewHolder(v);
        } else if (viewType == 3) {
            v = layoutInflater.inflate(R.layout.hqcp_section_item_loading, parent, false);
            ret = new LoadingViewHolder(v);
        }
        // Null for any view type other than 0 to 3.
        return ret;
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, final int position) {
       bindItem(holder, position);
    }

    /**
     * binds the data at the given position to the view holder; reaching the loading item requests
     * the next page.
     * @param holder is the viewholder instance being styled.
     * @param position is the position in the array that the data being displayed lives.
     */
    public void bindItem(final BaseViewHolder holder, final int position) {
        // Both the view type and the holder class must match before binding, so a mismatched
        // holder is left unbound.
        final int type = getItemViewType(position);
        if((type == 0) && (holder instanceof HQCPChannelHeaderViewHolder)) {
            ((HQCPChannelHeaderViewHolder) holder).bindData(context, channel, imageLoader, headerEventListener);
        } else if((type == 2) && (holder instanceof HQCPActivityChannelViewHolder)) {
            final HQCPActivityChannelViewHolder h = (HQCPActivityChannelViewHolder) holder;
            final JsonMapper.ActivityInfo info = JsonMapper.youtubeToActivity(context, items.get(position));
            h.bindData(position, imageLoader, JsonMapper.youtubeToVideo(items.get(position)), densityDpi, info, itemEventListener);
        } else if((type == 1) && (holder instanceof HQCPActivityMediaViewHolder)) {
            final HQCPActivityMediaViewHolder h = (HQCPActivityMediaViewHolder) holder;
            final JsonMapper.ActivityInfo info = JsonMapper.youtubeToActivity(context, items.get(position));
            // The flag is copied into a new one-element array, so writes by the holder never reach
            // overflowStates; changes are recorded through onOverflowStateChange instead.
            h.bindData(appSettings, position, imageLoader, JsonMapper.youtubeToVideo(items.get(position)), densityDpi, info, new boolean[]{ overflowStates[position] }, itemEventListener);
        } else if ((type == 3) && (holder instanceof LoadingViewHolder) && !loadingRequested) {
            loadingRequested = true;
            synchronized (items)
            {
                loadPage(pageToken, feed);
            }
        }
    }

    /**
     * updates the feed data with a new feed page.
     * @param old is the feed page to show.
     */
    protected void updateFeed(final ChannelJsonCodec.FeedPage old)
    {
        feed = old;
        synchronized (items) {
            // The list is rebuilt from this page's activities alone, so that array must hold every
            // item meant to be shown; all overflow flags are reset to false.
            populateItems(old, old.activities);
            notifyDataSetChanged();
        }
        // Cleared even when activities was null, so the next bind of the loading row requests a
        // page again.
        loadingRequested = false;
    }
}
