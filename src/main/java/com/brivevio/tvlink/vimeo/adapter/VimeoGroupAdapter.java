/*
 * Backs a RecyclerView list of groups with no header, where adapter position p is item p, so
 * holder positions index items directly. A non-empty page token adds a placeholder group with
 * selected set. Binding that placeholder starts fetchPage once, which runs a VimeoRequest on a
 * short-lived background thread. Results come back through pageCallback, which posts to handler so
 * that onPageLoaded replaces the rows and refreshes the list on the handler's thread. Clicks on
 * group rows go to the ContentListener's showGroup.
 */
package com.brivevio.tvlink.vimeo.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.hqcp.viewholders.HQCPGroupViewHolder;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.viewholders.LoadingViewHolder;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.api2.VimeoRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VimeoGroupAdapter extends RecyclerView.Adapter {

    /**
     * Rows in display order and the lock for row access. When more pages exist, the last row is a
     * placeholder.
     */
    private final ArrayList<VimeoJson.Group> items = new ArrayList<>();
    private final LayoutInflater inflater;
    private final ImageLoader imageLoader;
    private final byte sourceType;
    private final String source;
    private BaseHqcpFragment.ContentListener listener;
    private final Context context;
    /**
     * Latest API result, passed with the token to the next request's configure; it becomes null
     * after a failed load.
     */
    private VimeoJson.ApiResult page;
    private String pageToken;
    private final int tintColor;
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that builds the
     * adapter, and page results are delivered on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * True from the placeholder's first bind until onPageLoaded, so a page in flight is not
     * fetched twice.
     */
    private boolean isLoading = false;

    public VimeoGroupAdapter(Context context, byte sourceType, String source, String pageToken,
                             VimeoJson.ApiResult page, BaseHqcpFragment.ContentListener listener,
                             int tintColor) {
        // Reads page.groups, so page must not be null. It runs before the other fields are set,
        // which works because updateItems touches only items and pageToken.
        this.updateItems(pageToken, page.groups);
        this.context = context;
        this.page = page;
        this.sourceType = sourceType;
        this.source = source;
        this.imageLoader = new ImageLoader(context);
        this.listener = listener;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.tintColor = tintColor;
    }

    /**
     * Clicks read listener at click time, so the new one applies to rows already shown.
     */
    public void setItemClickListener(BaseHqcpFragment.ContentListener listener) {
        this.listener = listener;
    }

    /**
     * A non-empty array replaces all rows and nothing is appended; a non-empty token then adds a
     * placeholder. A null or empty array clears the list, leaving nothing to show. Example: 10
     * groups with a non-empty token give 11 rows, the last a placeholder.
     */
    private void updateItems(@Nullable String pageToken, @Nullable VimeoJson.Group[] groups) {

        boolean shouldRemoveItems = false;
        boolean addLoadingItem = false;

        if (groups != null && this.items != null) {
            int length = groups.length;

            if (pageToken != null && pageToken.length() > 0) {
                addLoadingItem = true;
            }

            // Stored even when the array is empty; a null array leaves the previous token in
            // place.
            this.pageToken = pageToken;
            if (length > 0) {
                synchronized (this.items) {
                    this.items.clear();
                    Collections.addAll(this.items, groups);
                    if (addLoadingItem) {
                        VimeoJson.Group item = new VimeoJson.Group();
                        // selected marks the placeholder. getItemViewType returns 1 for any row
                        // with it set, so real groups must arrive with it false.
                        item.selected = true;
                        this.items.add(item);
                    }
                }
            } else {
                shouldRemoveItems = true;
            }
        } else {
            shouldRemoveItems = true;
        }

        if (shouldRemoveItems && this.items != null) {
            synchronized (this.items) {
                this.items.clear();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (this.items != null) {
            synchronized (this.items) {
                VimeoJson.Group data = this.items.get(position);
                if (data.selected) {
                    return 1;
                } else {
                    return 0;
                }
            }
        } else {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindItem((BaseViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        this.recycleViewHolder((BaseViewHolder) holder);
    }

    /**
     * Builds a request from the stored token and current page and runs it on a new single-thread
     * executor. Calling shutdown right after execute still lets the queued task finish, and then
     * the thread ends, so each page uses its own thread. The result or failure arrives on
     * pageCallback.
     */
    private void fetchPage(String pageToken) {
        if (this.context != null) {
            ExtendedApp extendedApp = (ExtendedApp) context.getApplicationContext();
            VimeoRequest request = new VimeoRequest(context);
            request.configure(extendedApp.getVimeoCacheStore(), sourceType, source, pageToken, this.page, true);
            Runnable task = request.createTask(extendedApp.getVimeoCacheStore(), pageCallback, extendedApp.getVimeoFavourites());
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(task);
            executor.shutdown();
        }
    }

    @Override
    public int getItemCount() {
        if (this.items != null) {
            synchronized (this.items) {
                return this.items.size();
            }
        } else {
            return 0;
        }
    }

    /**
     * A position outside the list binds nothing. Otherwise the type is read and the holder bound
     * under the items lock.
     */
    public void bindItem(BaseViewHolder holder, int position) {
        if (this.items != null && position >= 0 && position < this.items.size()) {
            synchronized (this.items) {
                int viewType = this.getItemViewType(position);
                VimeoJson.Group item = this.items.get(position);
                if (viewType == 0) {
                    HQCPGroupViewHolder groupHolder = ((HQCPGroupViewHolder) holder);
                    groupHolder.bindData(position, this.imageLoader, item, this.itemClickListener);
                } else if (viewType == 1) {
                    LoadingViewHolder loadingHolder = ((LoadingViewHolder) holder);
                    loadingHolder.setColor(this.tintColor);
                    if (!this.isLoading) {
                        this.isLoading = true;
                        // Returns at once, since the request runs on its own thread, so the lock
                        // is not held during the network work.
                        this.fetchPage(this.pageToken);
                    }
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
     * Runs on the handler's thread. It stores the result, replaces the rows with its groups and
     * token, rebinds everything, then clears isLoading. On failure both arguments are null, which
     * clears every row, including those already shown, and sets page to null.
     */
    private void onPageLoaded(String pageToken, VimeoJson.ApiResult result) {
        this.page = result;
        synchronized (this.items) {
            this.updateItems(pageToken, result != null ? result.groups : null);
            this.notifyDataSetChanged();
        }
        this.isLoading = false;
    }

/*############################################################################
 * SUPPRESSED
 * #########################################################################*/

    @SuppressWarnings("all")
    public BaseViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        BaseViewHolder holder = null;
        View itemView;

        if (viewType == 0) {

            // group view holder
            itemView = this.inflater.inflate(R.layout.hqcp_group_view_holder, parent, false);
            holder = new HQCPGroupViewHolder(itemView);

        } else if (viewType == 1) {

            // loading view holder
            itemView = this.inflater.inflate(R.layout.hqcp_section_item_loading, parent, false);
            holder = new LoadingViewHolder(itemView);
        }

        return holder;
    }

/*############################################################################
 * INTERFACE: VimeoCallback
 * #########################################################################*/

    private final HqcpCallbacks.VimeoCallback pageCallback = new HqcpCallbacks.VimeoCallback() {
        @Override
        public void onVimeoLoaded(final VimeoJson.ApiResult result) {
            // Set here on the request's thread and again in onPageLoaded on the handler's thread.
            page = result;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The token for the following page comes from result.nextPage.
                        onPageLoaded(result.nextPage, result);
                    }
                });
            }
        }

        @Override
        public void onLoadFailed() {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Failure is reported as a null token and result, which updateItems treats
                        // as no rows.
                        onPageLoaded(null, null);
                    }
                });
            }
        }
    };

/*############################################################################
 * INTERFACE: BaseViewHolder.SimpleItemClickListener
 * #########################################################################*/

    private final BaseViewHolder.SimpleItemClickListener itemClickListener = new BaseViewHolder.SimpleItemClickListener() {
        @Override
        public void onClick(int position) {
            if (items != null) {
                synchronized (items) {
                    // position comes from the group holder and indexes items directly; showGroup
                    // is called while holding the items lock.
                    if (position >= 0 && position < items.size() && listener != null) {
                        VimeoJson.Group item = items.get(position);
                        listener.showGroup(item);
                    }
                }
            }
        }
    };
}
