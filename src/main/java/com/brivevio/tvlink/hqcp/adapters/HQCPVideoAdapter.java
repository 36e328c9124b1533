/*
 * Displays a feed page of video items, choosing a video, subscription or playlist holder for each
 * from item.type. populateItems copies the page into items and sizes overflowStates to match.
 * refresh replaces the page and re-arms the next-page request that bindViewHolder issues through
 * the abstract loadNextPage. Row events arrive through itemEventListener for videos and playlists
 * and through authChannelListener for subscriptions, and are forwarded to selectionListener as the
 * stored item objects without conversion; action 11 also removes the row in place.
 */
package com.brivevio.tvlink.hqcp.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.hqcp.callbacks.ItemActionListener;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.playlist.viewholder.SubscriptionViewHolder;
import com.brivevio.tvlink.hqcp.viewholders.HQCPPlaylistViewHolder;
import com.brivevio.tvlink.hqcp.viewholders.HQCPVideoViewHolder;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.viewholders.LoadingViewHolder;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Paged list of videos, subscriptions and playlists with no header row. When the page has a token,
 * a marker item with isPending set is appended as the loading row. Binding that row requests the
 * next page once.
 */
public abstract class HQCPVideoAdapter extends RecyclerView.Adapter {
    /**
     * Nulled by release; every handler checks it, so events after release are dropped.
     */
    private BaseHqcpFragment.ContentListener selectionListener;
    private final Resources resources;
    /**
     * Rows in adapter order; also the lock for every read and change of the list.
     */
    private final ArrayList<JsonMapper.VideoItem> items = new ArrayList<>();
    private ImageLoader imageLoader;
    private final int screenDensity;
    private final ExtendedApp.AnimationConfig appComponent;
    private LayoutInflater inflater;
    private ChannelJsonCodec.FeedPage feed;
    /**
     * Expanded flags indexed by position; populateItems sizes the array to the item count plus the
     * loading row.
     */
    private boolean[] overflowStates;
    private String pageToken;
    /**
     * Guards loadNextPage so that the loading row triggers one request per page.
     */
    private boolean loadRequested = false;

    protected abstract void loadNextPage(final String pageToken, final ChannelJsonCodec.FeedPage feed);

    protected HQCPVideoAdapter(final Context context, final ChannelJsonCodec.FeedPage feed,
                               final BaseHqcpFragment.ContentListener selectionListener) {
        this.feed = feed;
        this.resources = context.getResources();
        // populateItems uses only the items list and its own fields, so it can run before the
        // image loader and inflater exist.
        populateItems(feed);
        this.imageLoader = new ImageLoader(context);
        this.selectionListener = selectionListener;
        this.screenDensity = context.getResources().getDisplayMetrics().densityDpi;
        this.appComponent = ((ExtendedApp) context.getApplicationContext()).getScreenConfig(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * Shuts down and drops the image loader, and drops the listener and inflater; the feed, items
     * and resources stay.
     */
    public void release() {
        this.selectionListener = null;
        if(imageLoader != null) {
            this.imageLoader.shutdown();
        }
        this.imageLoader = null;
        this.inflater = null;
    }

    public void setSelectionListener(final BaseHqcpFragment.ContentListener listener) {
        this.selectionListener = listener;
    }

    private void populateItems(final ChannelJsonCodec.FeedPage page) {
        int count = 0;
        boolean hasMoreData = false;
        boolean reset = true;

        // A null page clears the list and leaves pageToken and overflowStates as they were.
        if(page != null) {
            if(page.items != null) {
                count = page.items.length;
            }

            // An empty token is treated as no next page.
            hasMoreData = (page.nextPageToken != null && page.nextPageToken.length() > 0) ? true : false;
            this.pageToken = page.nextPageToken;

            if (hasMoreData) {
                count++;
            }

            // Only a non-empty page replaces the rows. An empty one falls through to the reset
            // below, so no loading row is added even when a token exists, and overflowStates keeps
            // its old array.
            if (page.items != null && page.items.length > 0) {
                reset = false;
                this.items.clear();
                Collections.addAll(this.items, page.items);

                // For example, 20 items with a token give 21 flags and, once the marker is added,
                // 21 rows with the marker last.
                this.overflowStates = new boolean[count];
                for (int pos = 0; pos < count; pos++) {
                    this.overflowStates[pos] = false;
                }

                if (hasMoreData) {
                    JsonMapper.VideoItem marker = new JsonMapper.VideoItem();
                    // isPending doubles as the loading-row flag, and getItemViewType checks it
                    // before type.
                    marker.isPending = true;
                    items.add(marker);
                }
            }
        }

        if(reset) {
            items.clear();
        }
    }

    @Override
    public int getItemViewType(int position) {
        int type = 0; //video item
        if(items != null) {
            synchronized (items) {
                // Precedence: a pending marker is type 3, then item type 1 becomes subscription
                // (1), type 2 playlist (2) and type 3 video (0); any other item type also falls
                // back to 0, the video holder.
                final JsonMapper.VideoItem item = items.get(position);
                if(item.isPending) {
                    type = 3;
                }
                else if(item.type == 1) {
                    type = 1;
                }
                else if(item.type == 2) {
                    type = 2;
                }
                else if(item.type == 3) {
                    type = 0;
                }
            }
        }
        return(type);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if(items != null) {
            synchronized (items) {
                count = items.size();
            }
        }
        return(count);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return(createItemViewHolder(parent, viewType));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder)holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        destroyViewHolder((BaseViewHolder)holder);
    }

    public void bindViewHolder(BaseViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        //media item
        if(viewType == 0) {
            // The casts rely on createItemViewHolder building the holder for the same type that
            // getItemViewType returns.
            HQCPVideoViewHolder holder1 = (HQCPVideoViewHolder) holder;
            // A new one-element array carries a copy of the flag, so the holder's writes to it do
            // not reach overflowStates; the stored value changes through onOverflowStateChange.
            boolean[] state = {overflowStates[position]};
            holder1.bindData(appComponent, position, imageLoader, items.get(position),
                    screenDensity, state, itemEventListener);
        }
        else if(viewType == 1) {
            //auth holder
            SubscriptionViewHolder holder1 = (SubscriptionViewHolder) holder;
            // Subscription rows bind with the unsubscribe drawable and authChannelListener instead
            // of itemEventListener.
            holder1.bindSubscription(imageLoader, items.get(position), screenDensity,
                    R.drawable.unsubscribe_youtube, authChannelListener);
        }
        else if(viewType == 2) {
            HQCPPlaylistViewHolder holder1 = (HQCPPlaylistViewHolder) holder;
            holder1.bindData(resources, appComponent, position, imageLoader, items.get(position),
                    screenDensity, itemEventListener);
        }
        else if(viewType == 3) {
            // The loading row is not styled here; binding it only triggers the next-page request,
            // once until refresh.
            if(!loadRequested) {
                loadRequested = true;
                synchronized (items) {
                    // loadNextPage runs while this thread holds the items lock.
                    loadNextPage(pageToken, feed);
                }
            }
        }
    }

    /**
     * Recycled holders release their resources through destroy.
     */
    public void destroyViewHolder(BaseViewHolder holder) {
        if(holder != null) {
            holder.destroy();
        }
    }

    protected void refresh(final ChannelJsonCodec.FeedPage feed) {
        this.feed = feed;
        // Rebuilding and notifying under the lock makes getItemCount and getItemViewType, which
        // take the same lock, wait until the list is complete.
        synchronized (items) {
            populateItems(feed);
            notifyDataSetChanged();
        }
        // Reset after the new page is in place, so its loading row can request the following page.
        this.loadRequested = false;
    }

    /**
     * For subscription rows, a click with options opens the channel and a plain click unsubscribes.
     * Null videos and a released listener are ignored.
     */
    private final ItemActionListener authChannelListener = new ItemActionListener() {
        @Override
        public void onItemClickWithOptions(JsonMapper.VideoItem video, LayoutUtils.Bounds bounds) {
            if(video != null && selectionListener != null) {
                selectionListener.showChannel(video);
            }
        }

        @Override
        public void onItemClick(JsonMapper.VideoItem video) {
            if(video != null && selectionListener != null) {
                selectionListener.unsubscribe(video);
            }
        }
    };

    private final BaseViewHolder.SingleViewHolderEventListener itemEventListener = new BaseViewHolder.SingleViewHolderEventListener() {
        @Override
        public void onItemClick(int position) {
            // A plain click is the bounds overload with null bounds.
            onItemClick(position, null);
        }

        // Action 11 unsubscribes and then removes the row; the other codes only forward the item.
        // Unknown codes, out-of-range positions and a null listener do nothing.
        @Override
        public void onActionClick(byte action, int position) {
            if(items != null) {
                synchronized (items) {
                    if(position >= 0 && position < items.size()) {
                        if(selectionListener != null) {
                            if(action == 4) {
                                selectionListener.openAddToPlaylist(items.get(position));
                            }
                            else if(action == 2) {
                                selectionListener.addToQueue(items.get(position));
                            }
                            else if(action == 0) {
                                selectionListener.addFavourite(items.get(position));
                            }
                            else if(action == 1) {
                                selectionListener.removeFavourite(items.get(position));
                            }
                            else if(action == 11) {
                                selectionListener.unsubscribe(items.get(position));
                                // removeItem takes the items lock again; Java monitors are
                                // reentrant, so this nested lock does not block.
                                removeItem(position);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onItemClick(int position, LayoutUtils.Bounds bounds) {
            if(items != null) {
                synchronized (items) {
                    if(position >= 0 && position < items.size()) {
                        if(selectionListener != null) {
                            JsonMapper.VideoItem item = items.get(position);
                            // 1 shows the channel, 2 the playlist, and 3 opens the video with the
                            // click bounds; other types do nothing.
                            if(item.type == 1) {
                                selectionListener.showChannel(item);
                            }
                            else if(item.type == 2) {
                                selectionListener.showPlaylist(item);
                            }
                            else if (item.type == 3) {
                                selectionListener.openVideo(item, bounds);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onOverflowStateChange(final boolean isExpanded, int position) {
            if(overflowStates != null) {
                if(position >= 0 && position < overflowStates.length) {
                    // Keeps the flag so a rebound row restores its expanded state; positions
                    // outside the array are ignored.
                    overflowStates[position] = isExpanded;
                }
            }
        }

        @Override
        public boolean onItemClick(int position, LayoutUtils.Bounds bounds, BaseViewHolder.TransitionReadyListener listener) {
            // The transition listener is not used; false is returned after the bounds click.
            onItemClick(position, bounds);
            return false;
        }

        @Override
        public boolean onHandleItemClick(int position) {
            return false;
        }
    };

    /**
     * Removes a single row. The rows after it shift up, with their overflow states, and are
     * rebound, so their holders take their new positions.
     */
    private void removeItem(int position) {
        if(items != null) {
            synchronized (items) {
                if(position >= 0 && position < items.size()) {
                    items.remove(position);
                    // For example, removing row 2 of 5 moves flags 3 and 4 into slots 2 and 3; the
                    // last slot keeps its previous value.
                    System.arraycopy(overflowStates, position + 1, overflowStates, position, overflowStates.length - position - 1);
                    notifyItemRemoved(position);
                    // With 10 rows left after removing position 4, this rebinds positions 4
                    // through 9.
                    notifyItemRangeChanged(position, items.size() - position);
                }
            }
        }
    }

    public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType only produces types 0 to 3; any other value would leave holder null.
        BaseViewHolder holder = null;
        //Media item
        if(viewType == 0) {
            View item = inflater.inflate(R.layout.hqcp_video_view_holder, parent, false);
            holder = new HQCPVideoViewHolder(item);
        }
        else if(viewType == 1) {
            View item = inflater.inflate(R.layout.hqcp_auth_channel_view_holder, parent, false);
            holder = new SubscriptionViewHolder(item);
        }
        else if(viewType == 2) {
            View item = inflater.inflate(R.layout.hqcp_playlist_view_holder, parent, false);
            holder = new HQCPPlaylistViewHolder(item);
        }
        else if(viewType == 3) {
            View item = inflater.inflate(R.layout.hqcp_section_item_loading, parent, false);
            holder = new LoadingViewHolder(item);
        }
        return(holder);
    }
}
