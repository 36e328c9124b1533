/*
 * Feeds a RecyclerView with a fixed array of channel rows that load lazily, one request per row. A
 * row starts loading when first bound or when bindRange covers it: it is marked loading and handed
 * to the subclass's onLoadItem. The subclass reports back through onItemResult, which stores the
 * channels or marks the row failed, redraws the row and may fire the one-time finished callback.
 * Every read and write of the rows is synchronized on the array itself. Taps from row holders
 * arrive through listener and reach the content listener only for rows that have loaded.
 */
package com.brivevio.tvlink.hqcp.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.viewholders.HQCPChannelsViewHolder;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

public abstract class HqcpChannelsAdapter extends RecyclerView.Adapter {

    private BaseHqcpFragment.ContentListener itemClickListener;
    private BaseHqcpFragment.ActionCallback callback;
    /**
     * Each row moves from idle, to loading, then to loaded or failed. loading is never cleared, so
     * a row is requested at most once and a failed row is not retried.
     */
    private final ChannelItem[] items;
    /**
     * While true, binding an idle row shows its placeholder but starts no load; bindRange clears
     * it.
     */
    private boolean suspended;
    /**
     * Ensures the finished callback runs at most once per adapter.
     */
    private boolean notified = false;
    private ImageLoader imageLoader;
    private boolean isTablet = false;
    private final BaseViewHolder.MultiViewHolderEventListener listener = new BaseViewHolder.MultiViewHolderEventListener() {

        @Override
        public void onHeadClick(int index) {
            if (items != null) {
                synchronized (items) {
                    // A header tap searches for the row's subtitle, but only once the row has
                    // loaded.
                    if (index >= 0 && index < items.length && itemClickListener != null && items[index] != null && items[index].loading && items[index].loaded) {
                        itemClickListener.searchFor(items[index].subtitle);
                    }
                }
            }
        }

        @Override
        public void onItemClick(int index, int itemIndex, LayoutUtils.Bounds bounds) {
            if (items != null) {
                synchronized (items) {
                    if (index >= 0 && index < items.length && itemIndex >= 0 && itemClickListener != null && items[index].loading && items[index].loaded && items[index].channels != null && items[index].channels.length > 0 && itemIndex < items[index].channels.length) {
                        // The channel's title is copied into channelName before it is handed to
                        // showChannel.
                        items[index].channels[itemIndex].channelName = items[index].channels[itemIndex].title;
                        itemClickListener.showChannel(items[index].channels[itemIndex]);
                    }
                }
            }
        }

        @Override
        public void onActionClick(byte action, int index, int itemIndex) {

        }

        @Override
        public void onOverflowStateChange(boolean isOpen, int index, int itemIndex) {

        }
    };

    /**
     * A null context leaves imageLoader null and isTablet false. isTablet is true only in
     * landscape on a device whose isTablet resource is true.
     */
    protected HqcpChannelsAdapter(Context context, ChannelItem[] items, BaseHqcpFragment.ContentListener itemListener, BaseHqcpFragment.ActionCallback callback) {
        this.items = items;
        this.itemClickListener = itemListener;
        this.callback = callback;
        if (context != null) {
            this.imageLoader = new ImageLoader(context);
            final Resources resources = context.getResources();
            isTablet = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && resources.getBoolean(R.bool.isTablet);
        }
    }

    /**
     * After release the finished callback can no longer fire and taps are dropped, but loads
     * already requested can still report results.
     */
    public void release() {
        this.itemClickListener = null;
        this.callback = null;
        if (this.imageLoader != null) {
            this.imageLoader.shutdown();
        }
        this.imageLoader = null;
    }

    protected abstract void onLoadItem(int index, ChannelItem item);

    public void setItemListener(BaseHqcpFragment.ContentListener listener) {
        this.itemClickListener = listener;
    }

    public void suspend() {
        this.suspended = true;
    }

    /**
     * Both bounds are inclusive, and the whole range is ignored if either bound is outside the
     * array. For example, with 5 rows, bindRange(2, 4) requests rows 2, 3 and 4, while
     * bindRange(2, 5) requests none.
     */
    public void bindRange(int lowerBound, int upperBound) {
        this.suspended = false;
        if (this.items != null) {
            synchronized (this.items) {
                if (lowerBound >= 0 && lowerBound < this.items.length && upperBound >= 0 && upperBound < this.items.length) {
                    for (int index = lowerBound; index < upperBound + 1; index++) {
                        loadItem(index);
                    }
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindChannelsHolder((HQCPChannelsViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChannelsHolder(parent, viewType);
    }

    public HQCPChannelsViewHolder createChannelsHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hqcp_channels_view_holder, parent, false);
        return new HQCPChannelsViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // items must not be null here; the other methods guard against null but this one does not.
        return this.items.length;
    }

    /**
     * A row that has data, has loaded or has started loading is left without a new request. Failed
     * rows show the invalid state, loaded rows show their channels, and rows still loading keep
     * only their header.
     */
    public void bindChannelsHolder(HQCPChannelsViewHolder holder, int position) {
        synchronized (this.items) {
            final boolean valid = this.items[position].channels != null || this.items[position].loaded || this.items[position].loading;
            holder.setHeaderText(position, items[position].title);
            if (valid) {
                if (items[position].failed) {
                    holder.bindInvalidDataSet();
                } else if (items[position].channels != null && items[position].loaded) {
                    bindItemData(position, holder);
                }
            } else {
                // The placeholder is shown even while suspended, so the row appears before its
                // data is requested.
                holder.setInitialDisplay(position);
                if (!this.suspended) {
                    this.items[position].loading = true;
                    onLoadItem(position, this.items[position]);
                }
            }
        }
    }

    private void loadItem(final int index) {
        if (this.items != null) {
            synchronized (this.items) {
                // Same idle test as in bindChannelsHolder, so binding and bindRange never request
                // the same row twice.
                if (index >= 0 && index < items.length && !(this.items[index].channels != null || this.items[index].loaded || this.items[index].loading)) {
                    this.items[index].loading = true;
                    onLoadItem(index, items[index]);
                }
            }
        }
    }

    private void bindItemData(int index, HQCPChannelsViewHolder holder) {
        if (holder != null) {
            holder.bindData(index, this.imageLoader, items[index].imageUrl, items[index].channels, listener, isTablet);
        }
    }

    private void onItemsLoaded(int index, JsonMapper.VideoItem[] items) {
        if (this.items != null) {
            synchronized (this.items) {
                if (index >= 0 && index < this.items.length) {
                    this.items[index].loaded = true;
                    this.items[index].channels = items;
                    maybeFinishLoading();
                    // Causes the row to be bound again, and binding now takes the loaded path.
                    notifyItemChanged(index);
                }
            }
        }
    }

    /**
     * Signals the callback once. With two or more rows, that is when row 0 has loaded or failed;
     * with one row or none, it is on the first load or failure.
     */
    private void maybeFinishLoading() {
        if (!this.notified && this.callback != null) {
            final boolean isFinished;
            if (this.items != null) {
                if (this.items.length > 1) {
                    isFinished = this.items[0].loaded || this.items[0].failed;
                } else {
                    isFinished = true;
                }
            } else {
                isFinished = true;
            }
            if (isFinished) {
                this.notified = true;
                this.callback.onAction();
            }
        }
    }

    private void markItemFailed(int index) {
        if (this.items != null) {
            synchronized (this.items) {
                if (index >= 0 && index < this.items.length) {
                    this.items[index].failed = true;
                    maybeFinishLoading();
                    notifyItemChanged(index);
                }
            }
        }
    }

    /**
     * A null or empty result counts as failure. For example, a row whose request returns zero
     * channels ends up showing the invalid-data state.
     */
    protected void onItemResult(int index, JsonMapper.VideoItem[] items) {
        if (items != null && items.length >= 1) {
            onItemsLoaded(index, items);
        } else {
            markItemFailed(index);
        }
    }

    /**
     * One row of the list: title is its header text, subtitle is the search term for header taps,
     * and imageUrl goes to the row's holder.
     */
    public static final class ChannelItem {
        public String title;
        public String subtitle;
        public String imageUrl;
        public JsonMapper.VideoItem[] channels;
        public boolean loaded = false;
        public boolean loading = false;
        public boolean failed = false;
    }

}
