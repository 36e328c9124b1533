/*
 * Drives a RecyclerView over a fixed array of group rows, each filled lazily by the subclass's
 * onLoadGroup. A row is requested when first bound or when bindRange covers it. The subclass
 * answers through onGroupResult, which stores the groups or marks the row failed, redraws it and
 * fires the finished callback once. All row state is read and written while holding the groups
 * array's lock. Taps from row holders are forwarded to groupListener only for rows that have
 * loaded.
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
import com.brivevio.tvlink.hqcp.viewholders.HQCPGroupsViewHolder;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.vimeo.api.VimeoJson;

public abstract class HqcpGroupsAdapter extends RecyclerView.Adapter {

    private final Resources resources;
    private final BaseHqcpFragment.ActionCallback callback;
    /**
     * Rows go from idle to loading, then to loaded or failed. loading stays set, so each row is
     * requested at most once and failures are not retried.
     */
    private final GroupItem[] groups;
    private final ImageLoader imageLoader;
    private BaseHqcpFragment.ContentListener groupListener;
    /**
     * While set, binding an idle row shows its placeholder without requesting data; bindRange
     * clears it.
     */
    private boolean suspended;
    /**
     * Keeps the finished callback to a single call.
     */
    private boolean notified = false;
    private boolean isTablet = false;

    private final BaseViewHolder.MultiViewHolderEventListener listener = new BaseViewHolder.MultiViewHolderEventListener() {

        @Override
        public void onHeadClick(int index) {
            if (groups != null) {
                synchronized (groups) {
                    // A header tap opens the category named by the row's title, but only after the
                    // row has loaded.
                    if (index >= 0 && index < groups.length && groupListener != null && groups[index].loading && groups[index].loaded) {
                        groupListener.showCategory(groups[index].title);
                    }
                }
            }
        }

        @Override
        public void onItemClick(int index, int itemIndex, LayoutUtils.Bounds bounds) {
            if (groups != null) {
                synchronized (groups) {
                    if (index >= 0 && index < groups.length && itemIndex >= 0 && groups[index].loading && groups[index].loaded && groups[index].items != null && groups[index].items.length > 0 && itemIndex < groups[index].items.length && groupListener != null) {
                        // Opens the tapped group, once its row has loaded and the index falls
                        // inside its items.
                        groupListener.showGroup(groups[index].items[itemIndex]);
                    }
                }
            }
        }

        @Override
        public void onActionClick(byte type, int groupIndex, int groupLength) {
            //nothing needs to be done by this callback
        }

        @Override
        public void onOverflowStateChange(boolean isOpen, int groupIndex, int groupLength) {
            //nothing needs to be done by this callback
        }
    };

    /**
     * Unlike the channels adapter, context and resources are used without a null check. isTablet
     * is true only in landscape when the isTablet resource is true.
     */
    protected HqcpGroupsAdapter(Context context, Resources resources, GroupItem[] items, BaseHqcpFragment.ContentListener listener, BaseHqcpFragment.ActionCallback finished) {
        this.groups = items;
        this.resources = resources;
        this.groupListener = listener;
        this.callback = finished;
        this.imageLoader = new ImageLoader(context);
        this.isTablet = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && resources.getBoolean(R.bool.isTablet);
    }

    protected abstract void onLoadGroup(int index, GroupItem item);

    public void setItemListener(BaseHqcpFragment.ContentListener listener) {
        this.groupListener = listener;
    }

    public void suspend() {
        this.suspended = true;
    }

    /**
     * Inclusive on both ends, and it does nothing unless both bounds are valid indices. For
     * example, with 4 groups, bindRange(0, 3) requests every idle row, while bindRange(0, 4)
     * requests none.
     */
    public void bindRange(int lowerBound, int upperBound) {
        this.suspended = false;
        if (this.groups != null) {
            synchronized (this.groups) {
                if (lowerBound >= 0 && lowerBound < this.groups.length && upperBound >= 0 && upperBound < this.groups.length) {
                    for (int index = lowerBound; index < upperBound + 1; index++) {
                        loadGroup(index);
                    }
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindGroupsHolder((HQCPGroupsViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGroupsHolder(parent, viewType);
    }

    public HQCPGroupsViewHolder createGroupsHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hqcp_groups_view_holder, parent, false);
        return new HQCPGroupsViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // groups must not be null here, although the other methods check for null.
        return this.groups.length;
    }

    /**
     * The header shows the row's key, not its title. A row that is loading but has no result yet
     * gets only that header; loaded rows get their data and failed rows the invalid state.
     */
    public void bindGroupsHolder(HQCPGroupsViewHolder holder, int position) {
        synchronized (this.groups) {
            final boolean valid = this.groups[position].items != null || this.groups[position].loaded || this.groups[position].loading;
            holder.setHeaderText(position, groups[position].key);
            if (valid) {
                if ((groups[position].items != null && groups[position].loaded) || groups[position].failed) {
                    if (groups[position].failed) {
                        holder.bindInvalidDataSet();
                    } else {
                        bindGroupData(position, holder);
                    }
                }
            } else {
                // The placeholder is drawn even while suspended; only the request waits for
                // bindRange.
                holder.setInitialDisplay(position);
                if (!this.suspended) {
                    this.groups[position].loading = true;
                    onLoadGroup(position, this.groups[position]);
                }
            }
        }
    }

    private void loadGroup(final int index) {
        if (this.groups != null) {
            synchronized (this.groups) {
                // Uses the same idle test as bindGroupsHolder, so each row is requested once
                // whichever path reaches it first.
                if (index >= 0 && index < groups.length && !(this.groups[index].items != null || this.groups[index].loaded || this.groups[index].loading)) {
                    this.groups[index].loading = true;
                    onLoadGroup(index, groups[index]);
                }
            }
        }
    }

    private void bindGroupData(int index, HQCPGroupsViewHolder holder) {
        if (holder != null) {
            holder.bindData(this.resources, index, this.imageLoader, groups[index].imageUrl, groups[index].items, listener, isTablet);
        }
    }

    private void onGroupsLoaded(int index, VimeoJson.Group[] items) {
        if (this.groups != null) {
            synchronized (this.groups) {
                if (index >= 0 && index < this.groups.length) {
                    this.groups[index].loaded = true;
                    this.groups[index].items = items;
                    maybeFinishLoading();
                    // Rebinding the row now takes the loaded path and shows the groups.
                    notifyItemChanged(index);
                }
            }
        }
    }

    /**
     * Fires the callback a single time: when group 0 has loaded or failed if there are two or
     * more groups, otherwise on the first load or failure.
     */
    private void maybeFinishLoading() {
        if (!this.notified && this.callback != null) {
            final boolean isFinished;
            if (this.groups != null) {
                if (this.groups.length > 1) {
                    isFinished = this.groups[0].loaded || this.groups[0].failed;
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

    private void markGroupFailed(int index) {
        if (this.groups != null) {
            synchronized (this.groups) {
                if (index >= 0 && index < this.groups.length) {
                    this.groups[index].failed = true;
                    maybeFinishLoading();
                    notifyItemChanged(index);
                }
            }
        }
    }

    /**
     * An empty or null array marks the row failed. For example, a category that returns no groups
     * shows the invalid-data state.
     */
    protected void onGroupResult(int index, VimeoJson.Group[] items) {
        if (items != null && items.length >= 1) {
            onGroupsLoaded(index, items);
        } else {
            markGroupFailed(index);
        }
    }

    /**
     * One row: key is the header text, title is passed to showCategory, and imageUrl goes to the
     * holder.
     */
    public static final class GroupItem {
        public String key;
        public String title;
        public String imageUrl;
        public VimeoJson.Group[] items;
        public boolean loaded = false;
        public boolean loading = false;
        public boolean failed = false;
    }

}
