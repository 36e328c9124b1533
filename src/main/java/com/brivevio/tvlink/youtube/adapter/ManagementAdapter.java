/*
 * Shows a playlist's contents for editing, with a header row above the items and a load-more
 * footer while a next-page token exists. applyItems fills the list. Binding the footer calls
 * loadNextPage, which runs a YouTubeFeedLoader task on a single-use executor. loaderCallback hands
 * the loaded page to updatePlaylist, which replaces the rows with that page and redraws
 * everything. Item rows report clicks through itemListener to pageListener, and setHeaderCount
 * reaches the header through the listener returned by its last bind.
 */
package com.brivevio.tvlink.youtube.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.callbacks2.ItemCallback;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.playlist.viewholder.MovableItemViewHolder;
import com.brivevio.tvlink.hqcp.playlist.viewholder.PlaylistHeaderViewHolder;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.brivevio.tvlink.youtube.request.YouTubeFeedLoader;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.viewholders.LoadingViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Position 0 is always the header (type 1). Position p ≥ 1 maps to list index p − 1. A trailing
 * placeholder with isPending = true is the load-more footer (type 2). Item rows are bound from
 * the list.
 */
public class ManagementAdapter extends RecyclerView.Adapter {

    /**
     * Bound to the thread that constructs the adapter and handed to every loader task built in
     * loadNextPage.
     */
    private final Handler handler = new Handler();
    private final Context context;
    private final Resources resources;
    /**
     * The playlist being managed. It is bound into the header, and its playlistId is sent with
     * each next-page request.
     */
    private final JsonMapper.VideoItem selectedItem;
    private final ImageLoader imageLoader;
    /**
     * The latest loaded page. It is replaced on each successful load and passed to the next fetch.
     */
    private ChannelJsonCodec.FeedPage playlist;
    /**
     * Null until the header is first bound; until then setHeaderCount does nothing.
     */
    private PlaylistHeaderViewHolder.VideoCountListener headerBinder;
    private final ItemCallback pageListener;
    private final ChannelJsonCodec.FavouriteIds favouriteIds;
    /**
     * Paged rows plus the footer placeholder. Used for view types, counts, removal and the array
     * passed to onPlayRequested.
     */
    private final ArrayList<ChannelJsonCodec.VideoItem> items = new ArrayList<>();
    /**
     * Set on the first footer bind of a page and cleared when the next page arrives, so each page
     * loads the following one once.
     */
    private boolean hasLoadingFooter;
    /**
     * Written by applyItems only when the item array is non-null. loadNextPage does nothing while
     * it is null.
     */
    private String nextPageToken;
    private final LayoutInflater inflater;
    /**
     * Given to each header holder as it is created.
     */
    private final ExtendedApp.AnimationConfig animationConfig;
    private final int density;

    //___________________________________________________________________________________________________
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // The cast holds because createHolder only makes BaseViewHolder subclasses for the types
        // getItemViewType returns.
        bindHolder((BaseViewHolder) viewHolder, position);
    }


    //___________________________________________________________________________________________________
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        return createHolder(viewGroup, i);
    }


    //___________________________________________________________________________________________________
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {

        // Each recycled holder is passed to destroy through recycleHolder.
        recycleHolder((BaseViewHolder) viewHolder);
    }

    //___________________________________________________________________________________________________
    public ManagementAdapter(Context context, JsonMapper.VideoItem selectedItem, ChannelJsonCodec.FeedPage playlist,
                             ItemCallback listener, ExtendedApp.AnimationConfig animationConfig, ChannelJsonCodec.FavouriteIds favouriteIds) {

        // playlist must be non-null, because its token and items are read at the end of the
        // constructor.
        this.context = context;
        this.resources = context.getResources();
        this.selectedItem = selectedItem;
        this.imageLoader = new ImageLoader(context);
        this.playlist = playlist;
        this.pageListener = listener;
        this.favouriteIds = favouriteIds;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.animationConfig = animationConfig;
        this.density = resources.getDisplayMetrics().densityDpi;
        // The first page goes through the same applyItems path as later pages, so it gets a footer
        // whenever it carries a token.
        applyItems(playlist.nextPageToken, playlist.items);
    }

    //___________________________________________________________________________________________________
    private void applyItems(String nextPageToken, ChannelJsonCodec.VideoItem[] items) {

        // A null item array leaves both the list and the stored token unchanged. An empty array
        // stores the token and clears the list, but adds no footer.
        if (items != null && this.items != null) {

            this.nextPageToken = nextPageToken;

            synchronized (this.items) {

                this.items.clear();

                // A null or zero-length token both mean this is the last page.
                boolean hasNextPageToken = nextPageToken != null && nextPageToken.length() > 0;
                int itemCount = items.length;

                if (itemCount > 0) {

                    Collections.addAll(this.items, items);

                    // add "fake" item cell for loading footer view column
                    if (hasNextPageToken) {

                        // Blank placeholder; its isPending flag makes getItemViewType return 2.
                        ChannelJsonCodec.VideoItem item = new ChannelJsonCodec.VideoItem();
                        item.isPending = true;
                        this.items.add(item);
                    }
                }
            }
        }
    }

    //___________________________________________________________________________________________________
    public BaseViewHolder createHolder(ViewGroup viewGroup, int viewType) {

        // Stays null for any view type other than 0, 1 or 2, which getItemViewType never returns.
        BaseViewHolder holder;

        // item
        if (viewType == 0) {

            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.hqcp_modifiable_playlist_item_view_holder, viewGroup, false);
            holder = new MovableItemViewHolder(layout);
        }
        // header
        else if (viewType == 1) {

            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.hqcp_playlist_management_header_view_holder, viewGroup, false);
            holder = new PlaylistHeaderViewHolder(layout, animationConfig);
        }
        // load more
        else if (viewType == 2) {

            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.hqcp_section_item_loading, viewGroup, false);
            holder = new LoadingViewHolder(layout);
        }
        else {

            holder = null;
        }

        return holder;
    }

    //___________________________________________________________________________________________________
    public void setHeaderCount(int position) {

        // Forwards the value to the most recently bound header. Calls made before the first header
        // bind are dropped.
        if (headerBinder != null) {
            headerBinder.onCountChanged(position);
        }
    }

    //___________________________________________________________________________________________________
    public void bindHolder(BaseViewHolder viewHolder, int position) {

        // Position 0 is only bound when the holder really is a header holder.
        if (position == 0 ) {

            if (viewHolder instanceof PlaylistHeaderViewHolder) {

                // The returned listener is kept so setHeaderCount can reach the bound header.
                headerBinder = ((PlaylistHeaderViewHolder) viewHolder).bind(context, selectedItem, resources, pageListener, R.color.positive_red, ChannelJsonCodec.privacyTypes());
            }
        }
        else {

            // Converts the adapter position to a list index; for example, position 3 reads
            // items.get(2).
            int index = position - 1;

            // load more
            if (viewHolder instanceof LoadingViewHolder) {

                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) viewHolder;
                // The footer color is resolved from resources on every footer bind.
                loadingViewHolder.setColor(ViewHelper.getColorCompat(resources, R.color.primary_red));

                // loadNextPage only schedules the fetch on another thread, so the flag stays set
                // until updatePlaylist clears it on success. After a failed load it stays set, and
                // the current footer does not request that page again.
                if (!hasLoadingFooter) {
                    loadNextPage();
                    hasLoadingFooter = true;
                }

            }
            // item
            else if (viewHolder instanceof MovableItemViewHolder) {

                // The row reads the list, which removeItem keeps in step with the positions.
                synchronized (items) {

                    if (index >= 0 && index < items.size()) {

                        MovableItemViewHolder itemHolder = (MovableItemViewHolder) viewHolder;
                        // Rows receive itemListener rather than pageListener, so their clicks pass
                        // through the handlers defined below.
                        itemHolder.bindItem(imageLoader, items.get(index), density, itemListener, R.drawable.unsubscribe_youtube);
                    }
                }
            }
        }
    }

    //___________________________________________________________________________________________________
    @Override
    public int getItemCount() {

        int itemCount = 0;

        if (items != null) {

            synchronized (items) {

                int cellCount = items.size();
                // Adds one cell for the header; the footer placeholder is already in the list.
                // Example: 5 videos with a token give 6 list entries, so the count is 7.
                itemCount = cellCount + 1;
            }
        }

        return itemCount;
    }

    //___________________________________________________________________________________________________
    @Override
    public int getItemViewType(int position) {


        // Defaults to the item type 0 for positions past the end of the list and for null entries.
        int type = 0;

        if (items != null) {

            synchronized (items) {

                if (position == 0) {

                    type = 1;
                }
                else {

                    int index = position - 1;

                    if (index < items.size() && items.get(index) != null) {

                        type = (items.get(index).isPending) ? 2 : 0;
                    }
                }
            }
        }

        // Repeats the header rule outside the lock, so position 0 is type 1 whatever the list
        // holds.
        if (position == 0) {
            type = 1;
        }

        return type;
    }

    //___________________________________________________________________________________________________
    private void loadNextPage() {

        // Does nothing without a stored token or page. The request carries the stored token, the
        // current page and the managed playlist's id.
        if (nextPageToken != null && playlist != null) {

            ExtendedApp appContext = (ExtendedApp) context.getApplicationContext();
            YouTubeFeedLoader feed = new YouTubeFeedLoader(context, appContext.getYouTubeToken());
            // Called with a null handler and executor; createTask below then builds the runnable
            // that actually runs.
            feed.fetchFeed((byte) 4, nextPageToken, playlist, true, favouriteIds, selectedItem.playlistId, null, null);

            Runnable task = feed.createTask(handler, loaderCallback, favouriteIds);

            // Each request gets a new single-thread executor. shutdown right after execute still
            // lets the submitted task finish, then the thread ends.
            ExecutorService threadPool = Executors.newSingleThreadExecutor();
            threadPool.execute(task);
            threadPool.shutdown();
        }
    }

    //___________________________________________________________________________________________________
    private final HqcpCallbacks.YoutubeCallback loaderCallback = new HqcpCallbacks.YoutubeCallback() {

        // Passes the page on unchanged; updatePlaylist decides what to do with it.
        @Override
        public void onYoutubeLoaded(final ChannelJsonCodec.FeedPage page) {

            updatePlaylist(page);
        }


        @Override
        public void onLoadFailed() {

            // updatePlaylist ignores null, so a failed load leaves the list as it is.
            updatePlaylist(null);
        }
    };

    //___________________________________________________________________________________________________
    private void updatePlaylist(ChannelJsonCodec.FeedPage page) {

        // Each loaded page replaces the shown rows rather than being appended to them.
        // notifyDataSetChanged then redraws every position, including the header.
        if (page != null) {

            playlist = page;
            // the footer of the new page may load the page after it
            hasLoadingFooter = false;

            applyItems(playlist.nextPageToken, page.items);

            notifyDataSetChanged();
        }
    }

    //___________________________________________________________________________________________________
    private final MovableItemViewHolder.MovableItemListener itemListener = new MovableItemViewHolder.MovableItemListener() {
        // A plain click on a row is reported to pageListener as a removal request.
        @Override
        public void onItemClick(JsonMapper.VideoItem item) {

            if (pageListener != null) {

                pageListener.onItemRemoved(item);
            }
        }


        @Override
        public void onItemClickWithOptions(JsonMapper.VideoItem item, LayoutUtils.Bounds bounds) {

            // Copies the whole list in order into an array, including the footer placeholder when
            // present. Index i of the array is therefore adapter position i + 1.
            if (pageListener != null && items != null) {

                int size = items.size();
                JsonMapper.VideoItem [] videos = new JsonMapper.VideoItem[size];

                for (int i = 0; i < size; i++) {
                    videos[i] = items.get(i);
                }

                pageListener.onPlayRequested(videos, item, bounds);
            }
        }
    };

    //___________________________________________________________________________________________________
    public void removeItem(JsonMapper.VideoItem itemToRemove) {

        // Matches on playlistItemId and removes only the first matching entry. It does nothing
        // when the id is null or no entry matches.
        if (itemToRemove != null && items != null && itemToRemove.playlistItemId != null) {

            synchronized (items) {

                int index = -1;
                int cellCount = items.size();

                for (int iter = 0; iter < cellCount; iter++) {

                    if (items.get(iter) != null  && itemToRemove.playlistItemId.equals(items.get(iter).playlistItemId)) {
                        index = iter;
                        break;
                    }
                }

                // the header occupies adapter position 0
                if (index >= 0) {
                    // For example, the first video (list index 0) is reported as removed at
                    // adapter position 1.
                    items.remove(index);
                    notifyItemRemoved(index + 1);
                }
            }
        }
    }

    //___________________________________________________________________________________________________
    public void recycleHolder(BaseViewHolder viewHolder) {

        // Null holders are ignored.
        if (viewHolder != null) {
            viewHolder.destroy();
        }
    }

    //___________________________________________________________________________________________________
}
