/*
 * Holds one flat list of VideoItem entries and turns each entry into a RecyclerView row.
 * getItemViewType maps an entry to one of four view types, and onCreateViewHolder picks a layout
 * and holder for that type, switching on authRequired for videos and on isAuthenticated for
 * channels. onBindViewHolder wires each holder to one of three listener objects, which turn clicks
 * and action codes into ContentListener calls; pin, unpin and unsubscribe also drop the entry from
 * the list. When a title is supplied, a pending entry at the end calls requestLoad the first time
 * it is bound, and updateItems replaces the data and lets that request fire again. Reads and
 * removals lock the item list, and a parallel overflowStates array keeps per-position overflow
 * flags reported by video holders.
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
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment.ContentListener;
import com.brivevio.tvlink.hqcp.model.JsonMapper.VideoItem;
import com.brivevio.tvlink.hqcp.callbacks.ItemActionListener;
import com.brivevio.tvlink.hqcp.playlist.viewholder.PlaylistItemViewHolder;
import com.brivevio.tvlink.hqcp.playlist.viewholder.SubscriptionViewHolder;
import com.brivevio.tvlink.hqcp.viewholders.HQCPChannelViewHolder;
import com.brivevio.tvlink.hqcp.viewholders.HQCPPlaylistViewHolder;
import com.brivevio.tvlink.hqcp.viewholders.HQCPVideoViewHolder;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.viewholders.LoadingViewHolder;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Base adapter for a single list of videos, channels and playlists. When a title is given, a
 * trailing loading item is appended which requests more data once it is bound.
 */
public abstract class HQCPBaseAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * Mode values passed to setMode; any byte other than MODE_PIN or MODE_UNPIN becomes MODE_NONE.
     */
    private static final byte MODE_NONE = 0;
    private static final byte MODE_PIN = 1;
    private static final byte MODE_UNPIN = 2;

    /**
     * Backing list for every row, including the trailing pending entry when a title was given; the
     * list object is also the lock for all list access in this class.
     */
    private final ArrayList<VideoItem> items = new ArrayList<>();
    /**
     * Per-position overflow flags, sized to the data length plus one when a title is present, so
     * 10 items with a title give 11 slots; written by onOverflowStateChange and read when binding
     * plain video rows.
     */
    private boolean[] overflowStates;
    /**
     * Set when the pending row is first bound so requestLoad fires once; only updateItems clears
     * it.
     */
    private boolean loadRequested = false;
    /**
     * True only in pin or unpin mode; it makes video rows use the auth layout,
     * PlaylistItemViewHolder and modeListener.
     */
    private boolean authRequired = false;
    private byte mode = 0;

    private final int color;
    private final int thumbnailDensity;
    private LayoutInflater inflater;
    private ContentListener eventListener;
    private ImageLoader imageLoader;
    private String title;

    private final Resources resources;
    private ExtendedApp.AnimationConfig settings;

    /**
     * Listener for auth video rows: the options click opens the video with its bounds, and a plain
     * click pins or unpins the playlist depending on mode and then removes the row.
     */
    private final ItemActionListener modeListener = new ItemActionListener() {
        @Override
        public void onItemClickWithOptions(VideoItem data, LayoutUtils.Bounds bounds) {
            if(data != null && eventListener != null) {
                eventListener.openVideo(data, bounds);
            }
        }

        @Override
        public void onItemClick(VideoItem data) {
            final boolean isPin;
            int index;

            // pin or unpin the playlist
            if(eventListener != null && mode != MODE_NONE && data != null) {
                // Both the pin and the unpin branch set isPin, so the entry leaves the list after
                // either call.
                if (mode == MODE_PIN) {
                    isPin = true;
                    eventListener.pinPlaylist(data);
                } else if (mode == MODE_UNPIN) {
                    isPin = true;
                    eventListener.unpinPlaylist(data);
                } else {
                    isPin = false;
                }

                // remove the item from the list
                if (isPin) {
                    // The entry is found by equals rather than by adapter position, so the first
                    // matching entry is removed even if rows shifted since it was bound.
                    index = indexOfItem(data);
                    if (index >= 0) {
                        synchronized (items) {
                            items.remove(index);
                            // Notifying inside the lock keeps the removal and the RecyclerView
                            // update from interleaving with other locked list access.
                            notifyItemRemoved(index);
                        }
                    }
                }
            }
        }
    };

    /**
     * Listener for authenticated channel rows: the options click opens the channel, and a plain
     * click unsubscribes and removes the row.
     */
    private final ItemActionListener actionListener = new ItemActionListener() {
        @Override
        public void onItemClickWithOptions(VideoItem data, LayoutUtils.Bounds bounds) {
            if(data != null && eventListener != null) {
                eventListener.showChannel(data);
            }
        }

        @Override
        public void onItemClick(VideoItem data) {
            int index;
            if (data != null && eventListener != null) {
                // After unsubscribing, the entry is removed from this list, matched by equals.
                eventListener.unsubscribe(data);

                index = indexOfEntry(data);
                if (index >= 0) {
                    synchronized (items) {
                        items.remove(index);
                        // Shift the overflow flags left from the removed index so they stay
                        // aligned with the list; removing index 2 of a 5-slot array copies slots 3
                        // and 4 into 2 and 3 and then clears slot 4.
                        if (overflowStates != null && index < overflowStates.length) {
                            System.arraycopy(overflowStates, index + 1, overflowStates, index, overflowStates.length - index - 1);
                            overflowStates[overflowStates.length - 1] = false;
                        }
                        notifyItemRemoved(index);
                    }
                }
            }
        }
    };

    /**
     * Listener for plain video, channel and playlist rows; every position it receives is checked
     * against the current list size before use.
     */
    private final BaseViewHolder.SingleViewHolderEventListener itemListener = new BaseViewHolder.SingleViewHolderEventListener() {
        @Override
        public void onItemClick(int position) {
            // Delegates to the bounds variant with null bounds, so a video opened this way gets no
            // source bounds.
            onItemClick(position, null);
        }

        @Override
        public void onActionClick(byte action, int position) {
            // user has issued an action on the item
            VideoItem data;

            if (items != null) {
                synchronized (items) {
                    if (position >= 0 && position < items.size()) {
                        data = items.get(position);

                        // Action codes: 4 openAddToPlaylist, 2 addToQueue, 0 addFavourite, 1
                        // removeFavourite. Any other value is ignored.
                        if (action == 4) {
                            if (eventListener != null) {
                                eventListener.openAddToPlaylist(data);
                            }
                        } else if (action == 2) {
                            if (eventListener != null) {
                                eventListener.addToQueue(data);
                            }
                        } else if (action == 0) {
                            if (eventListener != null) {
                                eventListener.addFavourite(data);
                            }
                        } else if (action == 1) {
                            if (eventListener != null) {
                                eventListener.removeFavourite(data);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onItemClick(int position, LayoutUtils.Bounds bounds) {
            // user has clicked the item, perform an action depending on its type
            VideoItem item;

            if (items != null) {
                synchronized (items) {
                    if (position >= 0 && position < items.size()) {
                        if (eventListener != null) {
                            item = items.get(position);
                            // Item type codes here are 1 channel, 2 playlist and 3 video; any
                            // other type is ignored.
                            if (item.type == 1) {
                                // channel
                                eventListener.showChannel(item);
                            } else if (item.type == 2) {
                                // playlist
                                eventListener.showPlaylist(item);
                            } else if (item.type == 3) {
                                // video
                                eventListener.openVideo(item, bounds);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public boolean onItemClick(int position, LayoutUtils.Bounds bounds, BaseViewHolder.TransitionReadyListener listener) {
            // Returns false after dispatching the click; the TransitionReadyListener is not used.
            onItemClick(position, bounds);
            return false;
        }

        @Override
        public boolean onHandleItemClick(int position) {
            return false;
        }

        @Override
        public void onOverflowStateChange(boolean isOverflowing, int position) {
            // Reports for positions outside the array, or before any data has sized it, are
            // dropped.
            if(overflowStates != null && position >= 0 && position < overflowStates.length) {
                overflowStates[position] = isOverflowing;
            }
        }
    };


    /**
     * Initialize the adapter with the required data and a listener.
     *
     * @param data Data set to initialize with.
     * @param events Event listener.
     */
    protected HQCPBaseAdapter(Context context, String title, final VideoItem[] data, final ContentListener events, int color) {

        // loadItems runs first and uses none of the fields assigned below.
        loadItems(title, data);
        this.imageLoader = new ImageLoader(context);
        this.eventListener = events;
        this.resources = context.getResources();
        this.thumbnailDensity = context.getResources().getDisplayMetrics().densityDpi;
        // The application object must be an ExtendedApp, or this cast throws ClassCastException.
        this.settings = ((ExtendedApp)context.getApplicationContext()).getScreenConfig(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.color = color;
    }

    /**
     * Release the resources held by the adapter.
     */
    public void release() {
        // With the inflater cleared, onCreateViewHolder can no longer run, so call this only once
        // the adapter is out of use.
        eventListener = null;
        inflater = null;

        if(imageLoader != null) {
            imageLoader.shutdown();
        }

        imageLoader = null;
        settings = null;
    }

    /**
     * Pin and unpin both turn on the auth video layout, and any other byte resets to MODE_NONE and
     * the regular layout. onCreateViewHolder reads authRequired, so the mode should be set before
     * rows are created; a holder of the other kind is skipped when bound.
     */
    protected void setMode(final byte mode) {
        if(mode == MODE_PIN || mode == MODE_UNPIN) {
            authRequired = true;
            this.mode = mode;
        } else {
            authRequired = false;
            this.mode = MODE_NONE;
        }
    }

    public void setEventListener(final ContentListener events) {
        this.eventListener = events;
    }

    /**
     * Items are loaded directly to the data set on creation or repopulated
     * this way in the case of a complete refresh.
     */
    private void loadItems(String title, final VideoItem[] data) {
        int length;
        int size;
        boolean hasTitle;

        // A null array clears the list without touching title, and an empty one sets title but
        // adds no pending entry, so no further load is requested. overflowStates keeps its
        // previous array in both cases.
        if(data != null) {
            length = data.length;
            hasTitle = (title != null && title.length() > 0);

            this.title = title;

            // one extra slot for the loading item
            size = length + ((hasTitle) ? (1) : (0));

            if (length > 0) {
                // Clearing first makes a refresh replace the previous contents rather than append
                // to them.
                this.items.clear();
                Collections.addAll(this.items, data);

                overflowStates = new boolean[size];
                for(int i=0; i < size; i++) {
                    overflowStates[i] = false;
                }

                // append the loading item
                if(hasTitle) {
                    final VideoItem videoItem = new VideoItem();
                    // isPending marks the loading item. getItemViewType checks it before the item
                    // type.
                    videoItem.isPending = true;
                    items.add(videoItem);
                }
            } else {
                this.items.clear();
            }
        } else {
            this.items.clear();
        }
    }

    /**
     * View types: 0 video, 1 channel, 2 playlist, 3 loading item.
     */
    @Override
    public int getItemViewType(int position) {
        // position must lie within the list, or items.get throws IndexOutOfBoundsException.
        if(items != null) {
            synchronized (items) {
                final VideoItem item = items.get(position);
                if (item.isPending) {
                    return 3;
                } else if (item.type == 1) {
                    return 1;
                } else if(item.type == 2) {
                    return 2;
                } else if(item.type == 3) {
                    // Item type 3 (video) maps to view type 0, and any unknown type also ends at
                    // 0, the video layout.
                    return 0;
                }
            }
        }

        return 0;
    }

    @Override
    public int getItemCount() {
        int size = 0;
        if(items != null) {
            synchronized (items) {
                size = items.size();
            }
        }
        return size;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder = null;
        View view;

        // Video rows take the auth layout while a pin mode is set; channel rows switch on the
        // subclass's isAuthenticated. An unknown view type returns null.
        if(viewType == 0) {
            if(authRequired) {
                view = inflater.inflate(R.layout.hqcp_auth_video_view_holder, parent, false);
                viewHolder = new PlaylistItemViewHolder(view);
            } else {
                view = inflater.inflate(R.layout.hqcp_video_view_holder, parent, false);
                viewHolder = new HQCPVideoViewHolder(view);
            }
        } else if(viewType == 1) {
            if(isAuthenticated()) {
                view = inflater.inflate(R.layout.hqcp_auth_channel_view_holder, parent, false);
                viewHolder = new SubscriptionViewHolder(view);
            } else {
                view = inflater.inflate(R.layout.hqcp_channel_view_holder, parent, false);
                viewHolder = new HQCPChannelViewHolder(view);
            }
        } else if(viewType == 2) {
            view = inflater.inflate(R.layout.hqcp_playlist_view_holder, parent, false);
            viewHolder = new HQCPPlaylistViewHolder(view);
        } else if(viewType == 3) {
            view = inflater.inflate(R.layout.hqcp_section_item_loading, parent, false);
            viewHolder = new LoadingViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Video and channel branches check the holder class before casting because their layout
        // depends on mode or auth state, which may have changed since the holder was created.
        final int viewType = getItemViewType(position);
        final VideoItem item = items.get(position);
        // A one-element array so the holder receives the flag in a mutable container; only this
        // position's value is copied in.
        final boolean[] overflow = new boolean[1];

        if(viewType == 0) {
            if(authRequired) {
                if(holder != null && holder instanceof PlaylistItemViewHolder) {
                    ((PlaylistItemViewHolder) holder).bindItem(imageLoader, item, thumbnailDensity, modeListener);
                }
            } else {
                if (holder != null && holder instanceof HQCPVideoViewHolder) {
                    // bind only when the overflow state for this position is available
                    if(overflowStates != null && position >= 0 && position < overflowStates.length) {
                        overflow[0] = overflowStates[position];

                        ((HQCPVideoViewHolder) holder).bindData(settings, position, imageLoader, item, thumbnailDensity, overflow, itemListener);
                    }
                }
            }
        } else if(viewType == 1) {
            if(isAuthenticated()) {
                if (holder instanceof SubscriptionViewHolder) {
                    ((SubscriptionViewHolder) holder).bindSubscription(imageLoader, item, thumbnailDensity, getRemoveIconRes(), actionListener);
                }
            } else if(holder instanceof HQCPChannelViewHolder){
                ((HQCPChannelViewHolder)holder).bindData(position, imageLoader, item, thumbnailDensity, itemListener);
            }
        } else if(viewType == 2) {
            ((HQCPPlaylistViewHolder)holder).bindData(resources, settings, position, imageLoader, item, thumbnailDensity, itemListener);
        } else if(viewType == 3) {
            ((LoadingViewHolder)holder).setColor(color);

            // The first bind of the pending row requests more data, and later binds do nothing
            // until updateItems resets the flag. requestLoad runs while holding the list lock, and
            // Java lets the same thread re-enter that lock if the subclass calls updateItems from
            // it.
            if(!loadRequested) {
                loadRequested = true;
                synchronized (items) {
                    requestLoad(title);
                }
            }
        }
    }


    /**
     * Find the index of a particular item.
     *
     * @param item
     * @return
     */
    private int indexOfItem(final VideoItem item) {
        // Linear scan by equals under the lock; it returns the first match, or -1 for a null or
        // absent item.
        int size;

        if(item != null && items != null) {
            synchronized (items) {
                size = items.size();
                for (int i = 0; i < size; i++) {
                    if (item.equals(items.get(i))) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Find the index of a particular entry.
     *
     * @param item
     * @return
     */
    private int indexOfEntry(final VideoItem item) {
        // Same equals scan as indexOfItem, returning the first match or -1.
        int size;

        if(item != null && items != null) {
            synchronized (items) {
                size = items.size();
                for (int i = 0; i < size; i++) {
                    if (item.equals(items.get(i))) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    @Override
    public void onViewRecycled(BaseViewHolder holder) {
       if(holder != null) {
            // Calls each holder's destroy hook when RecyclerView recycles it.
            holder.destroy();
        }
    }

    /**
     * Replace the data in the current data set with newly loaded data.
     */
    protected void updateItems(final String title, final VideoItem[] data) {
        // Replacing and notifying under the lock keeps other locked readers from seeing the list
        // between the clear and the notify.
        synchronized (items) {
            loadItems(title, data);
            notifyDataSetChanged();
        }
        // Cleared after the refresh so the new pending row, once bound, can call requestLoad
        // again.
        loadRequested = false;
    }

    /**
     * Request more items from the data source.
     */
    protected abstract void requestLoad(final String title);

    /**
     * Determine if channel items use the authenticated layout.
     *
     * @return
     */
    protected abstract boolean isAuthenticated();

    /**
     * Get the remove icon passed to the authenticated channel view holder.
     *
     * @return Drawable resource id of the remove icon.
     */
    protected abstract int getRemoveIconRes();
}
