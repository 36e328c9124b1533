package com.brivevio.tvlink.vimeo.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.viewholders.LoadingViewHolder;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.browse.VimeoBrowseFragment;
import com.brivevio.tvlink.vimeo.api2.VimeoRequest;
import com.brivevio.tvlink.vimeo.holders2.ThumbFallbackViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lists showcases. When nextPage is non-empty, a hidden placeholder showcase is added as the last
 * row, and binding that row requests the next page through loadFeed.
 */
public class VimeoPortfolioAdapter extends RecyclerView.Adapter {
    // collection of items
    private final ArrayList<VimeoJson.Showcase> items = new ArrayList<>();
    // inflates layout
    private final LayoutInflater inflater;
    // loads images
    private final ImageLoader imageLoader;
    // context
    private final Context context;
    // resources
    private final Resources resources;
    // handler
    private final Handler handler = new Handler();
    // executor for page requests
    private ExecutorService executor;
    // boolean to determine if currently loading or not
    private boolean loading = false;
    // the color to use
    private final int color;
    // api result containting the next pages data
    private VimeoJson.ApiResult pageInfo;
    // request type
    private final byte type;
    // id of the portfolio's owner
    private final String sourceId;
    // optional next page token
    private String nextPage;
    // the selection listener
    private VimeoBrowseFragment.SelectionListener selectionListener;

    /**
     * Constructor.
     * @param context context.
     * @param resources resources.
     * @param type portfolio type.
     * @param sourceId id of the portfolio owner.
     * @param nextPage the next page, a loading item is appended when set.
     * @param color the color to use
     */
    public VimeoPortfolioAdapter(final ExecutorService executor, final Context context,
                                 final Resources resources, final byte type, final String sourceId,
                                 final String nextPage, final VimeoJson.ApiResult pageInfo,
                                 final VimeoBrowseFragment.SelectionListener listener, final int color) {

        // set items
        this.setItems(nextPage, pageInfo.showcases);
        // variables
        this.executor = executor;
        this.context = context;
        this.resources = resources;
        // Kept so that every later request can be configured from the most recent result.
        this.pageInfo = pageInfo;
        this.type = type;
        this.sourceId = sourceId;
        this.imageLoader = new ImageLoader(context);
        this.selectionListener = listener;
        // get the inflater
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // the color to use
        this.color = color;
    }

    /**
     * Replaces the selection listener; with null, clicks are ignored because onClick checks it
     * first.
     */
    public void setSelectionListener(final VimeoBrowseFragment.SelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * private, internal method to set collection of items.
     * @param nextPage the next page, a loading item is appended when set.
     * @param items the array of items to set.
     */
    private void setItems(final String nextPage, final VimeoJson.Showcase[] items) {

        // boolan to indicate if failure to add items has occurred
        boolean itemError = false;

        // check collection of items
        if (items != null && this.items != null) {

            // variables
            final int count = items.length;
            // An empty string counts as no search, so no loading row is added and paging stops.
            final boolean searchResults = (nextPage != null && nextPage.length() > 0);

            // set nextPage/search mode
            this.nextPage = nextPage;

            // check count
            if (count > 0) {
                // Locks the list because the click listener and the binding code read it under the
                // same lock.
                synchronized (this.items) {
                    // clear items
                    this.items.clear();
                    // assign collection of items
                    Collections.addAll(this.items, items);
                    // check search results mode
                    if (searchResults) {
                        // this is a search result, set loading view holder
                        final VimeoJson.Showcase loadingShowcase = new VimeoJson.Showcase();
                        // The selected flag marks the placeholder; getItemViewType returns 1 for it
                        // and 0 for a real showcase.
                        loadingShowcase.selected = true;
                        // add item
                        this.items.add(loadingShowcase);
                    }
                }
            } else {
                // error occurred flag
                itemError = true;
            }
        } else {
            // error occurred flag
            itemError = true;
        }

        // A null or zero-length array empties the whole list, including any loading row, so a
        // failed or empty page leaves no row that could request another page.
        if (itemError && this.items != null) {
            // error occurred, remove all items
            synchronized (this.items) {
                // clear items
                this.items.clear();
            }
        }
    }

    /**
     * Only the values 0 and 1 are returned; createHolder and bindItem both branch on exactly these
     * two.
     */
    @Override
    public int getItemViewType(final int position) {
        // boolean used to determine if item is the loading cell or not
        boolean loadingCell = false;

        synchronized (this.items) {
            // The position must lie within the list, because get throws for an index outside it.
            loadingCell = this.items != null && this.items.get(position).selected;
        }
        // return view type
        return loadingCell ? 1 : 0;
    }

    /**
     * attempts to get the next page of data via a request task.
     * @param pageToken the pageToken to use.
     */
    private void loadFeed(final String pageToken) {

        // check context
        if (this.context != null) {
            // variables
            final ExtendedApp app = (ExtendedApp) this.context.getApplicationContext();
            // A new request object is built for every page.
            final VimeoRequest portfolioClient = new VimeoRequest(this.context);
            final Runnable portfolioTask;

            // create the runnable request
            portfolioClient.configure(app.getVimeoCacheStore(), this.type, this.sourceId, pageToken, this.pageInfo, true);
            // Results come back through loadListener, which reposts them to the handler before the
            // list changes.
            portfolioTask = portfolioClient.createTask(app.getVimeoCacheStore(), this.loadListener, app.getVimeoFavourites());

            // check executor
            if (this.executor == null) {
                // create executor
                this.executor = Executors.newSingleThreadExecutor();
            }

            // run task
            this.executor.execute(portfolioTask);

        }
    }

    /**
     * The count includes the trailing loading row when there is one.
     */
    @Override
    public int getItemCount() {
        int response = 0;
        synchronized (this.items) {
            response = this.items != null ? this.items.size() : 0;
        }
        // get item count
        return response;
    }

    /**
     * The cast holds because createHolder only builds BaseViewHolder subclasses.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // bind item at position
        this.bindItem((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create view holder
        return this.createHolder(parent, viewType);
    }

    /**
     * Recycled holders are destroyed, not reused as they are.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // recycle view holder
        this.recycleViewHolder((BaseViewHolder) holder);
    }

    /**
     * method is executed when a channel item has been selected.
     */
    private final BaseViewHolder.SimpleItemClickListener itemClickListener = new BaseViewHolder.SimpleItemClickListener() {

        // The index is checked under the lock, so a click carrying an index from before a page
        // swap past the list's end is ignored.
        @Override
        public void onClick(int position) {
            if (VimeoPortfolioAdapter.this.items != null) {
                synchronized (VimeoPortfolioAdapter.this.items) {
                    // check index
                    if (position >= 0 && position < items.size() && selectionListener != null) {
                        // notify listener
                        selectionListener.onPortfolioSelected(items.get(position));
                    }
                }
            }

        }
    };

    /**
     * method to bind data post creation.
     * @param holder the holder to bind to.
     * @param position the position to bind at.
     */
    public void bindItem(final BaseViewHolder holder, final int position) {
        // check collection of items and position
        if (this.items != null && position >= 0 && position < items.size()) {
            // Binding the loading row is what requests the next page. The loading flag keeps
            // repeated binds of that row to one request until applyPage clears it.
            synchronized (this.items) {
                // variables
                final int itemType = this.getItemViewType(position);
                // Only type 0 uses the showcase; the placeholder's fields go unread.
                final VimeoJson.Showcase showcase = this.items.get(position);

                // check view type
                if (itemType == 0) {
                    // portfolio item
                    ((ThumbFallbackViewHolder) holder).bind(this.resources, this.imageLoader,
                            position, showcase, this.itemClickListener);
                } else if (itemType == 1) {
                    // loading view holder, load next page
                    ((LoadingViewHolder) holder).setColor(this.color);
                    // check loading status
                    if (!this.loading) {
                        // set loading status
                        this.loading = true;
                        // load feed
                        this.loadFeed(this.nextPage);
                    }
                }
            }
        }
    }

    /**
     * method to recycle holder.
     * @param holder the holder to recycle.
     */
    public void recycleViewHolder(BaseViewHolder holder) {
        // check holder
        if (holder != null) {
            // destroy holder
            holder.destroy();
        }
    }

    /**
     * called when a page has been loaded
     */
    private final HqcpCallbacks.VimeoCallback loadListener = new HqcpCallbacks.VimeoCallback() {
        // The next-page token becomes the new nextPage, so a null or empty token adds no loading row
        // and ends paging.
        @Override
        public void onVimeoLoaded(final VimeoJson.ApiResult result) {
            // assign next page
            pageInfo = result;
            // check handler
            if (handler != null) {
                // new Handler() binds to the looper of the thread that built the adapter, so the
                // list change and notifyDataSetChanged run there and not on the request thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // apply loaded page
                        applyPage(result.nextPage, result);
                    }
                });
            }
        }

        // When a load starts, a null page is applied. This empties the list and resets the loading
        // flag until the result arrives.
        @Override
        public void onLoadFailed() {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyPage(null, null);
                    }
                });
            }
        }
    };

    /**
     * private method to apply page.
     * @param nextPage next page token.
     * @param apiResult api result.
     */
    private void applyPage(final String nextPage, final VimeoJson.ApiResult apiResult) {
        // assign page info
        this.pageInfo = apiResult;
        // update collection
        synchronized (this.items) {
            // set items
            this.setItems(nextPage, apiResult != null ? apiResult.showcases : null);
            // notify data set changed
            this.notifyDataSetChanged();
        }
        // update loading status
        this.loading = false;
    }

    /**
     * create a view holder.
     * @param viewGroup the parent view group.
     * @param viewType the View type.
     * @return created ViewHolder; otherwise null.
     */
    public BaseViewHolder createHolder(ViewGroup viewGroup, int viewType) {

        // Stays null for any view type other than 0 or 1.
        BaseViewHolder response = null;

        // check view type
        if (viewType == 0) {
            // attachToRoot is false because RecyclerView attaches the holder's view itself.
            final View holderView = this.inflater.inflate(R.layout.vimeo_portfolio_view_holder, viewGroup, false);
            response = new ThumbFallbackViewHolder(holderView);
        } else if (viewType == 1) {
            final View holderView = this.inflater.inflate(R.layout.hqcp_section_item_loading, viewGroup, false);
            response = new LoadingViewHolder(holderView);
        }

        return response;
    }
}
