/*
 * Backs a RecyclerView list with a fixed header row followed by video, channel and playlist rows,
 * and loads more rows as the user reaches the end. Adapter position 0 always binds the header, and
 * position p above 0 binds item p - 1, so every index passed to view holders and to itemListener
 * is already shifted past the header. When a page token is present, updateItems appends a pending
 * placeholder row. Binding that row calls the subclass's loadPage once, guarded by isLoading, and
 * the subclass reports back through onPageLoaded, which replaces the rows and refreshes the list.
 * The items list is also the lock for row access, and overflowStates runs parallel to it by index.
 */
package com.brivevio.tvlink.vimeo.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.viewholders.HQCPChannelViewHolder;
import com.brivevio.tvlink.hqcp.viewholders.HQCPPlaylistViewHolder;
import com.brivevio.tvlink.hqcp.viewholders.HQCPVideoViewHolder;
import com.brivevio.tvlink.ui.ActionButton;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.viewholders.LoadingViewHolder;
import com.brivevio.tvlink.vimeo.holders2.ChannelHeaderViewHolder;

import java.util.ArrayList;
import java.util.Collections;

public abstract class HqcpListAdapter extends RecyclerView.Adapter {

    /**
     * Rows after the header, in display order, and the monitor that row reads and writes
     * synchronize on. It is final and created at declaration, so updateItems can use it even from
     * the constructor's first line.
     */
    private final ArrayList<JsonMapper.VideoItem> items = new ArrayList<>();
    private LayoutInflater inflater;
    private final Resources resources;
    private ItemActionListener listener;
    /**
     * sourceType, sourceId and itemOptions are only passed through to the header holder when it
     * binds.
     */
    private final byte sourceType;
    private final String sourceId;
    private final Context context;
    private ImageLoader imageLoader;
    /**
     * Token handed to loadPage when the placeholder binds. It is set from every non-null array
     * given to updateItems, even an empty one.
     */
    private String nextPageToken;
    /**
     * True from the moment the placeholder triggers loadPage until onPageLoaded finishes, so
     * rebinding the placeholder while a page is in flight does not start a second load.
     */
    private boolean isLoading = false;
    private final boolean isTablet;
    private final int density;
    private final ExtendedApp.AnimationConfig appConfig;
    /**
     * Open or closed state of each item's overflow menu, indexed like items, with a slot for the
     * placeholder too. It is rebuilt all-false on every non-empty update, so open menus reset when
     * a page arrives, and it is left as is when an update clears the list.
     */
    private boolean[] overflowStates;
    private final int tintColor;
    private final JsonMapper.ChannelInfo itemOptions;

    HqcpListAdapter(Context context, byte sourceType, String nextPageToken, JsonMapper.ChannelInfo itemOptions,
                    String sourceId, JsonMapper.VideoItem[] items, ItemActionListener listener,
                    int tintColor) {

        // Runs before the other fields are set, which works because updateItems touches only
        // items, nextPageToken and overflowStates.
        this.updateItems(nextPageToken, items);
        this.context = context;
        this.resources = context.getResources();
        this.itemOptions = itemOptions;
        this.sourceType = sourceType;
        this.sourceId = sourceId;
        this.imageLoader = new ImageLoader(context);
        this.listener = listener;
        this.isTablet = context.getResources().getBoolean(R.bool.isTablet);
        this.density = context.getResources().getDisplayMetrics().densityDpi;
        // The application context must be an ExtendedApp, otherwise this cast throws
        // ClassCastException.
        this.appConfig = ((ExtendedApp)context.getApplicationContext()).getScreenConfig(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.tintColor = tintColor;
    }

    /**
     * Call this only once the list will no longer create or bind holders, since inflateViewHolder
     * and the bind paths read the fields nulled here.
     */
    public void release() {
        this.listener = null;
        this.inflater = null;
        if (this.imageLoader != null) {
            this.imageLoader.shutdown();
        }
        this.imageLoader = null;
    }

    /**
     * Item clicks read this field at click time, so the change applies at once to rows already
     * shown. The header receives the listener only when it is next bound.
     */
    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * A non-empty array replaces all rows and nothing is appended, so earlier rows survive only if
     * the caller passes them again. A null or empty array leaves only the header. Example: 20
     * items with a non-empty token give 21 rows (20 plus the placeholder), 21 overflow slots and
     * an item count of 22.
     */
    private void updateItems(@Nullable String pageToken, @Nullable JsonMapper.VideoItem[] items) {

        boolean shouldRemoveItems = false;
        boolean addLoadingItem = false;

        if (items != null) {

            int length = items.length;

            // A null or empty token means there is no further page, so no placeholder row is
            // added.
            if (pageToken != null && pageToken.length() > 0) {
                addLoadingItem = true;
            }

            // Stored even when the array is empty; a null array leaves the previous token in
            // place.
            this.nextPageToken = pageToken;

            // -- create and set our states array
            int arraySize = length + (addLoadingItem ? 1 : 0);
            if (length > 0) {
                this.items.clear();
                Collections.addAll(this.items, items);
                this.overflowStates = new boolean[arraySize];
                for (int i = 0; i < arraySize; i++) {
                    this.overflowStates[i] = false;
                }
                // -- add loading view holder at the bottom of our list
                if (addLoadingItem) {
                    JsonMapper.VideoItem item = new JsonMapper.VideoItem();
                    // isPending marks the loading placeholder. getItemViewType reads it first, so
                    // real items must arrive with it false.
                    item.isPending = true; // mark as loading item
                    this.items.add(item);
                }
            } else {
                shouldRemoveItems = true;
            }
        } else {
            shouldRemoveItems = true;
        }

        // Clearing the rows still leaves the header, because getItemCount always adds one.
        if (shouldRemoveItems) {
            this.items.clear();
        }
    }

    /**
     * Maps an adapter position to a holder type: 0 header, 1 video, 2 channel, 3 playlist, 4
     * loading placeholder. Position 0 never touches the list. Any other position is shifted down
     * by one, so position 3 reads item 2, and if that is the placeholder it returns 4 before the
     * item's type is checked.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            position--;
            if (this.items != null) {
                synchronized (this.items) {
                    JsonMapper.VideoItem data = this.items.get(position);
                    if (data.isPending) {
                        // -- loading item
                        return 4;
                    } else {
                        if (data.type == 1) {
                            // -- channel item
                            return 2;
                        } else if (data.type == 2) {
                            // -- playlist item
                            return 3;
                        } else if (data.type == 3) {
                            // -- normal video list
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                }
            }
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.inflateViewHolder(parent, viewType);
    }

    /**
     * Every holder made by inflateViewHolder is declared as a BaseViewHolder, so this cast holds
     * for them.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindItem((BaseViewHolder) holder, position);
    }

    /**
     * Lets each holder release what it holds through destroy when the RecyclerView recycles it.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        this.recycleViewHolder((BaseViewHolder) holder);
    }

    /**
     * One more than the row count, to make room for the header, so an empty list still shows the
     * header alone.
     */
    @Override
    public int getItemCount() {
        if (this.items != null) {
            synchronized (this.items) {
                return this.items.size() + 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Reads the view type first, then shifts position down by one so it indexes items. That
     * shifted index is what holders and itemListener later report back, so they can read items and
     * overflowStates without another shift.
     */
    public void bindItem(BaseViewHolder holder, int position) {
        int viewType = this.getItemViewType(position);
        JsonMapper.VideoItem item = null;
        position--;
        synchronized (this.items) {
            // The header has no row (its index would be -1), so the list is read only for the
            // other types.
            if (viewType != 0) {
                item = this.items.get(position);
            }
        }
        if (viewType == 0) {
            // -- header view
            ChannelHeaderViewHolder header = (ChannelHeaderViewHolder) holder;
            header.bind(this.context, this.sourceType, this.itemOptions, this.sourceId,
                    this.imageLoader, this.listener, this.isTablet,
                    R.drawable.subscribe_vimeo, R.drawable.unsubscribe_vimeo);
        } else if (viewType == 1) {
            // -- normal list item or video item
            HQCPVideoViewHolder videoHolder = (HQCPVideoViewHolder) holder;
            // The video holder gets a one-element copy of the flag, so writes to this array do not
            // reach overflowStates. Changes come back through onOverflowStateChange instead.
            boolean[] highlightState = { this.overflowStates[position] };
            videoHolder.bindData(this.appConfig, position, this.imageLoader,
                    item, this.density, highlightState, this.itemListener);
        } else if (viewType == 2) {
            // channel item
            HQCPChannelViewHolder channelHolder = (HQCPChannelViewHolder) holder;
            channelHolder.bindData(position, this.imageLoader, item, this.density, this.itemListener);
        } else if (viewType == 3) {
            // playlist item
            HQCPPlaylistViewHolder playlistHolder = (HQCPPlaylistViewHolder) holder;
            playlistHolder.bindData(this.resources, this.appConfig, position, this.imageLoader, item, this.density, this.itemListener);
        } else if (viewType == 4) {
            // loading item
            LoadingViewHolder loadingHolder = ((LoadingViewHolder) holder);
            loadingHolder.setColor(this.tintColor);
            // Only the first bind of the placeholder starts a load; later binds do nothing until
            // onPageLoaded clears the flag.
            if (!this.isLoading) {
                this.isLoading = true;
                synchronized (this.items) {
                    // Called while holding the items lock, so a loadPage that waited here for
                    // another thread needing this lock would deadlock.
                    this.loadPage(this.nextPageToken);
                }
            }
        }
    }

    public void recycleViewHolder(BaseViewHolder holder) {
        if (holder != null) {
            holder.destroy();
        }
    }

    /**
     * Subclasses call this once loadPage has a result. It replaces the rows under the lock, asks
     * the RecyclerView to rebind everything, then clears isLoading so the next placeholder bind
     * can load the following page. notifyDataSetChanged must run on the main thread, so this
     * should be called there. Passing null items clears the list down to the header and keeps the
     * old token.
     */
    void onPageLoaded(String pageToken, JsonMapper.VideoItem[] items) {
        synchronized (this.items) {
            this.updateItems(pageToken, items);
            this.notifyDataSetChanged();
        }
        this.isLoading = false;
    }

/*#############################################################################
 * ABSTRACT
 * #########################################################################*/

    protected abstract void loadPage(String pageToken);

/*############################################################################
 * SUPPRESSED
 * #########################################################################*/

    @SuppressWarnings("all")
    public BaseViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        // Creates the holder for a type from getItemViewType; a type outside 0 to 4 returns null.
        BaseViewHolder holder = null;
        View itemView;

        if (viewType == 0) {

            // -- header view holder
            itemView = this.inflater.inflate(R.layout.vimeo_header_view_holder, parent, false);
            holder = new ChannelHeaderViewHolder(itemView);

        } else if (viewType == 1) {

            // normal video item
            itemView = this.inflater.inflate(R.layout.hqcp_video_view_holder, parent, false);
            holder = new HQCPVideoViewHolder(itemView);

        } else if (viewType == 2) {

            // channel item
            itemView = this.inflater.inflate(R.layout.hqcp_channel_view_holder, parent, false);
            holder = new HQCPChannelViewHolder(itemView);

        } else if (viewType == 3) {

            // playlist item
            itemView = this.inflater.inflate(R.layout.hqcp_playlist_view_holder, parent, false);
            holder = new HQCPPlaylistViewHolder(itemView);

        } else if (viewType == 4) {

            // loading item view holder
            itemView = this.inflater.inflate(R.layout.hqcp_section_item_loading, parent, false);
            holder = new LoadingViewHolder(itemView);
        }

        return holder;
    }

/*############################################################################
 * INTERFACE: ItemActionListener
 * #########################################################################*/

    /**
     * Receives item clicks and item actions from the adapter.
     */
    public interface ItemActionListener {

        /**
         * Called when a channel item is clicked.
         *
         * @param item the clicked item.
         */
        void onChannelClick(JsonMapper.VideoItem item);

        /**
         * Called when a video item is clicked.
         *
         * @param item the clicked item.
         * @param startBounds the starting boundary.
         */
        void onVideoClick(JsonMapper.VideoItem item, LayoutUtils.Bounds startBounds);

        boolean toggleChannelSubscription();

        /**
         * Called when a playlist item is clicked.
         *
         * @param item the clicked item.
         */
        void onPlaylistClick(JsonMapper.VideoItem item);

        boolean toggleGroupMembership();

        /**
         * Called for the add-to-playlist action on an item.
         *
         * @param item the item the action was taken on.
         */
        void onItemAddToPlaylist(JsonMapper.VideoItem item);

        /**
         * Called for the add-to-queue action on an item.
         *
         * @param item the item the action was taken on.
         */
        void onItemAddToQueue(JsonMapper.VideoItem item);

        /**
         * Called for the mark-favourite action on an item.
         *
         * @param item the item the action was taken on.
         */
        void onItemMarkFavourite(JsonMapper.VideoItem item);

        /**
         * Called for the unmark-favourite action on an item.
         *
         * @param item the item the action was taken on.
         */
        void onItemUnmarkFavourite(JsonMapper.VideoItem item);
    }

/*############################################################################
 * INTERFACE: SingleViewHolderEventListener
 * #########################################################################*/

    private final BaseViewHolder.SingleViewHolderEventListener itemListener = new BaseViewHolder.SingleViewHolderEventListener() {

        @Override
        public boolean onHandleItemClick(int position) {
            return false;
        }

        @Override
        public void onItemClick(int position) {
            // A click without bounds is forwarded with null bounds, which reaches onVideoClick as
            // null for video rows.
            this.onItemClick(position, null);
        }

        @Override
        public boolean onItemClick(int position, LayoutUtils.Bounds startBounds, BaseViewHolder.TransitionReadyListener readyListener) {
            // The readyListener is not used, and false is returned for every row.
            this.onItemClick(position, startBounds);
            return false;
        }

        @Override
        public void onOverflowStateChange(boolean opened, int position) {
            // Positions are item indices as handed out by bindItem. Out-of-range values, or a call
            // before any non-empty page has built the array, are ignored.
            if (overflowStates != null && position >= 0 && position < overflowStates.length) {
                overflowStates[position] = opened;
            }
        }

        @Override
        public void onItemClick(int position, LayoutUtils.Bounds startBounds) {
            // position is an item index, so it reads items directly. Type 1 goes to
            // onChannelClick, 2 to onPlaylistClick and 3 to onVideoClick, while other types or a
            // null listener do nothing. The listener is called with the items lock held.
            if (items != null) {
                synchronized (items) {
                    if (position >= 0 && position < items.size() && listener != null) {
                        JsonMapper.VideoItem item = items.get(position);
                        if (item.type == 1) {
                            // -- channel item
                            listener.onChannelClick(item);
                        } else if (item.type == 2) {
                            // -- playlist item
                            listener.onPlaylistClick(item);
                        } else if (item.type == 3) {
                            listener.onVideoClick(item, startBounds);
                        }
                    }
                }
            }
        }

        @Override
        public void onActionClick(byte action, int position) {
            if (items != null) {
                synchronized (items) {
                    if (position >= 0 && position < items.size()) {
                        JsonMapper.VideoItem item = items.get(position);
                        if (action == ActionButton.ACTION_ADD_TO_PLAYLIST) {
                            // -- add to playlist
                            if (listener != null) {
                                listener.onItemAddToPlaylist(item);
                            }
                        } else if (action == ActionButton.ACTION_QUEUE) {
                            // -- add to queue
                            if (listener != null) {
                                listener.onItemAddToQueue(item);
                            }
                        } else if (action == 0) {
                            // -- mark as favourite
                            if (listener != null) {
                                listener.onItemMarkFavourite(item);
                            }
                        } else if (action == 1) {
                            // -- unmark favourite
                            if (listener != null) {
                                listener.onItemUnmarkFavourite(item);
                            }
                        }
                    }
                }
            }
        }
    };
}
