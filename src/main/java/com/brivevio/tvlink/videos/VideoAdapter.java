/*
 * Feeds an array of video list items into a RecyclerView. For each position it picks a list-style
 * holder or a grid holder and binds it with the shared image loader and one event listener.
 * Per-position arrays run parallel to the items: overflow open state, video info that arrives
 * later through updateItemInfo, and flags for whether a position has been bound and whether its
 * thumbnail has finished loading. Holders report thumbnail completion back through the listener,
 * and once every bound position is loaded the adapter asks the action callback to refresh.
 * Construction or update must happen before binding, and release drops the inflater, context and
 * image loader until update supplies new ones.
 */
package com.brivevio.tvlink.videos;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.UnifiedListItem;
import com.brivevio.tvlink.util.AspectRatio;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.videos.slim.VideoGridViewHolder;
import com.brivevio.tvlink.videos.slim.VideoListViewHolder;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.viewholders.MediaActionViewHolder;

public class VideoAdapter extends RecyclerView.Adapter {

    private Context context;
    private final ExtendedApp.AnimationConfig holderSettings;
    /**
     * detailMode is passed through to each holder. layoutMode 1 always produces list holders,
     * while 0 lets getItemViewType pick per item.
     */
    private byte detailMode, layoutMode;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private VideoBrowserActivity.ItemActionListener actionCallback;
    private UnifiedListItem[] items;
    private VideoBrowserActivity.VideoEntry[] itemInfos;
    /**
     * These arrays run parallel to items and are recreated by setItems, so each index refers to
     * the same adapter position.
     */
    private boolean[] overflowStates, loadedFlags, boundFlags;
    /**
     * Positions below this count are bound as top items and get the extra top margin.
     */
    private final int columnCount;

    /**
     * releases the adapter for GC
     */
    public void release() {
        context = null;
        actionCallback = null;
        inflater = null;
        // The loader is shut down before the reference is dropped. createHolder and bindHolder
        // then have no inflater or loader until update creates new ones.
        imageLoader.shutdown();
        imageLoader = null;
    }

    /**
     * updates adapter items for new list
     * @param items UnifiedListItem[]
     */
    public void update(final UnifiedListItem[] items, final Context context, final VideoBrowserActivity.ItemActionListener actionCallback, final byte layoutMode, final byte detailMode) {
        // Keeps holderSettings and columnCount from the constructor. setItems resets all
        // per-position state, so any info applied earlier is lost.
        this.context = context;
        this.setItems(items);
        this.actionCallback = actionCallback;
        // The inflater and image loader are rebuilt from the new context, replacing the references
        // held before.
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(this.context);
        this.layoutMode = layoutMode;
        this.detailMode = detailMode;
    }

    /**
     * return number of items
     * @return int
     */
    @Override
    public int getItemCount() {
        // A null item array gives an empty list rather than an exception.
        return items != null ? items.length : 0;
    }

    /**
     * returns item type
     * @param position int position
     * @return int
     */
    @Override
    public int getItemViewType(final int position) {
        // Type 1 (grid holder) is returned only when layoutMode is 0, info for the position has
        // arrived and AspectRatio.classify returns 0 for its size. Every other case, including
        // positions whose info has not arrived yet, is type 0.
        return layoutMode == 0 && itemInfos[position] != null && AspectRatio.classify(itemInfos[position].width, itemInfos[position].height) == 0 ? 1 : 0;
    }

    /**
     * create view holder
     * @param viewGroup ViewGroup
     * @param i int
     * @return RecyclerView.ViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
        return createHolder(viewGroup, i);
    }

    /**
     * bind viewholder
     * @param holder RecyclerView.ViewHolder
     * @param i int
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int i) {
        // All holders come from createHolder, which builds MediaActionViewHolder subclasses, so
        // the cast holds for holders this adapter created.
        bindHolder((BaseViewHolder) holder, i);
    }

    /**
     * viewholder recycled
     * @param holder RecyclerView.ViewHolder
     */
    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder) {
        // Destroying the holder clears its listener, so a thumbnail that finishes loading after
        // recycling no longer reports to markLoaded.
        recycleHolder((BaseViewHolder) holder);
    }

    /**
     * Constructor
     * @param context android Context
     * @param items UnifiedListItem[]
     * @param layoutMode byte mode
     */
    public VideoAdapter(final Context context, final UnifiedListItem[] items, final byte detailMode, final byte layoutMode, final int eagerCount, final VideoBrowserActivity.ItemActionListener actionCallback) {
        this.context = context;
        this.setItems(items);
        // Animation settings are read once here and handed to every holder created later.
        holderSettings = ((ExtendedApp) this.context.getApplicationContext()).getScreenConfig(this.context);
        this.detailMode = detailMode;
        this.layoutMode = layoutMode;
        this.actionCallback = actionCallback;
        this.columnCount = eagerCount;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(this.context);
    }

    /**
     * sets up items
     * @param items UnifiedListItem[]
     */
    private void setItems(final UnifiedListItem[] items) {
        this.items = items;
        // A null array gives length 0, so all four state arrays are empty and no position is
        // valid.
        int i, num = this.items != null ? this.items.length : 0;
        overflowStates = new boolean[num];
        for(i = 0; i < num; i++) {
            overflowStates[i] = false;
        }
        itemInfos = new VideoBrowserActivity.VideoEntry[num];
        for(i = 0; i < num; i++) {
            itemInfos[i] = null;
        }
        loadedFlags = new boolean[num];
        for(i = 0; i < num; i++) {
            loadedFlags[i] = false;
        }
        boundFlags = new boolean[num];
        for(i = 0; i < num; i++) {
            boundFlags[i] = false;
        }
    }

    /**
     * handles item image loads
     * @param position int
     */
    private void markLoaded(final int position) {
        // Positions outside the current arrays are ignored, for example a callback arriving after
        // the list was replaced by a shorter one.
        if (loadedFlags == null || position < 0 || position >= loadedFlags.length || position >= boundFlags.length) {
            return;
        }
        loadedFlags[position] = true;
        boolean allLoaded = true;
        // Only bound positions count, so positions never bound do not hold back the refresh.
        // Example: 0, 1 and 2 are bound and 0 and 1 are loaded; loading 2 leaves no
        // bound-but-unloaded entry, so refresh is called. Any later load while all bound items are
        // loaded calls refresh again.
        for (int i = 0; i < boundFlags.length && i < loadedFlags.length; i++) {
            if (boundFlags[i] && !loadedFlags[i]) {
                allLoaded = false;
                break;
            }
        }
        if (allLoaded && actionCallback != null) {
            actionCallback.refresh();
        }
    }

    /**
     * Creates correct view holder based on layout mode
     * @param parent ViewGroup
     * @param viewType int
     * @return BaseViewHolder holder
     */
    public BaseViewHolder createHolder(final ViewGroup parent, final int viewType) {
        MediaActionViewHolder holder;
        View view;
        // Layout mode 1 always uses the list holder with the list layout. In mode 0, type 0 gets
        // the list holder with the landscape grid layout and type 1 gets the portrait grid holder.
        if (viewType == 0 || layoutMode == 1) {
            view = inflater.inflate(layoutMode == 0 ? R.layout.media_video_land_grid_view_holder : R.layout.media_video_list_view_holder, parent, false);
            holder = new VideoListViewHolder(view, holderSettings, ViewHelper.getColorCompat(context.getResources(), R.color.primary_white), false, layoutMode, detailMode);
        } else {
            view = inflater.inflate(R.layout.media_video_port_grid_view_holder, parent, false);
            holder = new VideoGridViewHolder(view, holderSettings, ViewHelper.getColorCompat(context.getResources(), R.color.primary_white), false, detailMode);
        }
        return holder;
    }

    /**
     * Binds view holder
     * @param holder BaseViewHolder
     * @param position int
     */
    public void bindHolder(final BaseViewHolder holder, final int position) {
        final int itemViewType = getItemViewType(position);
        // The holder class must match the type computed now; if it does not, nothing is bound or
        // flagged for this position.
        if (itemViewType == 0 && holder instanceof VideoListViewHolder) {
            final VideoListViewHolder videoHolder = (VideoListViewHolder) holder;
            if (boundFlags != null && position >= 0 && position < boundFlags.length) {
                // The flag is set before binding so the position counts toward markLoaded's check
                // from now on. It is never cleared, even when the holder is recycled.
                boundFlags[position] = true;
            }
            // position < columnCount is passed as isTop, so each of the first columnCount items gets
            // the top margin. The saved overflow state is passed back so a reused holder shows
            // this item's state.
            videoHolder.bindItem(context, position, imageLoader, items[position], position < columnCount, position == items.length - 1, overflowStates[position], eventListener);
            if (itemInfos != null && position >= 0 && position < itemInfos.length && itemInfos[position] != null) {
                // Info that arrived earlier is reapplied on every bind, so a reused holder shows
                // this position's colour and details rather than the previous item's.
                videoHolder.applyItemInfo(context, itemInfos[position]);
            }
        } else if (itemViewType == 1 && holder instanceof VideoGridViewHolder) {
            final VideoGridViewHolder videoHolder = (VideoGridViewHolder) holder;
            if (boundFlags != null && position >= 0 && position < boundFlags.length) {
                boundFlags[position] = true;
            }
            // Grid holders get no overflow state, since they turn the overflow menu off.
            videoHolder.bindItem(context, position, imageLoader, items[position], position < columnCount, position == items.length - 1, eventListener);
            if (itemInfos != null && position >= 0 && position < itemInfos.length && itemInfos[position] != null) {
                videoHolder.applyItemInfo(context, itemInfos[position]);
            }
        }
    }

    /**
     * updates video info for an item
     * @param info VideoBrowserActivity.VideoEntry
     * @param img String path
     */
    public void updateItemInfo(final VideoBrowserActivity.VideoEntry info, final String img) {
        // info.itemPosition is taken as the adapter position. An index outside the arrays is
        // ignored.
        if (info == null) {
            return;
        }
        if (items != null && info.itemPosition >= 0 && info.itemPosition < items.length) {
            // An image already set on the item is kept; the supplied path only fills a missing
            // one.
            if (img != null && items[info.itemPosition].displayImage == null) {
                items[info.itemPosition].displayImage = img;
            }
        }
        if (itemInfos != null && info.itemPosition >= 0 && info.itemPosition < itemInfos.length) {
            itemInfos[info.itemPosition] = info;
            // The rebind this triggers reruns getItemViewType, so arriving info can move a
            // position from the list holder to the grid holder.
            notifyItemChanged(info.itemPosition);
        }
    }

    /**
     * Recycles view holder
     * @param holder BaseViewHolder
     */
    public void recycleHolder(final BaseViewHolder holder) {
        if (holder != null) {
            // Null holders are skipped; otherwise destroy releases the holder's listener.
            holder.destroy();
        }
    }

    /**
     * listeners to holder events
     */
    private final VideoItemListener eventListener = new VideoItemListener() {

        @Override
        public void onItemLoaded(final int position) {
            // Holders call this when the thumbnail has loaded, or straight away when there is no
            // image to load.
            markLoaded(position);
        }

        @Override
        public void onActionClick(final byte which, final int position) {
            if (items == null || position < 0 || position >= items.length) {
                return;
            }
            // Any action closes the overflow panel for the position first, so a rebind shows it
            // closed.
            onOverflowStateChange(false, position);
            // Action codes: 4 adds to the playlist, 2 adds to the queue, 0 favourites and 1
            // unfavourites. Any other code only closes the overflow.
            if (which == 4) {
                if (actionCallback != null) {
                    actionCallback.addToPlaylist(position);
                }
            } else if (which == 2) {
                if (actionCallback != null) {
                    actionCallback.addToQueue(position);
                }
            } else if (which == 0) {
                if (actionCallback != null) {
                    actionCallback.favourite(position);
                }
            } else if (which == 1) {
                if (actionCallback != null) {
                    actionCallback.unfavourite(position);
                }
            }
        }

        @Override
        public void onItemClick(final int position) {
            onItemClick(position, null, null);
        }

        @Override
        public void onItemClick(final int position, final LayoutUtils.Bounds bounds) {
            onItemClick(position, bounds, null);
        }

        @Override
        public boolean onItemClick(final int position, final LayoutUtils.Bounds bounds, @SuppressWarnings("UnusedParameters") final BaseViewHolder.TransitionReadyListener transitionReadyListener) {
            if (actionCallback != null) {
                actionCallback.play(position, bounds);
            }
            // This always returns false. The transition listener is not used, and play receives
            // the thumbnail bounds, or null, for the position.
            return false;
        }

        @Override
        public boolean onHandleItemClick(final int position) {
            // Returns the same false result as the three-argument click.
            return onItemClick(position, null, null);
        }

        @Override
        public void onOverflowStateChange(final boolean open, final int position) {
            // Holders report open and close here so the state survives recycling and is passed
            // back on the next bind.
            if (overflowStates != null && position >= 0 && position < overflowStates.length) {
                overflowStates[position] = open;
            }
        }

    };

    /**
     * Interface for click listeners in holder
     */
    public interface VideoItemListener extends BaseViewHolder.SingleViewHolderEventListener {

        /**
         * Notifies when load is complete (image)
         * @param position int
         */
        void onItemLoaded(int position);

    }

}
