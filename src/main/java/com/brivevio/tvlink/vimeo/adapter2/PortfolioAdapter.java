/*
 * Shows showcases in a RecyclerView one page at a time, with an extra loading row at the end
 * whenever the page carries a next-page cursor. setItems rebuilds the shared items list, and
 * getItemViewType reports that loading row as type 1 through its selected flag. Binding the
 * loading row calls loadNextPage, which runs a VimeoRequestLoader task on a background thread.
 * loadListener posts the result through the handler to onDataLoaded, which swaps in the new page
 * and clears the loading flag. Every read or write of items synchronizes on the list itself.
 */
package com.brivevio.tvlink.vimeo.adapter2;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks.VimeoCallback;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.viewholders.LoadingViewHolder;
import com.brivevio.tvlink.vimeo.api.VimeoJson.ApiResult;
import com.brivevio.tvlink.vimeo.api.VimeoJson.Showcase;
import com.brivevio.tvlink.vimeo.holders2.ThumbFallbackViewHolder;
import com.brivevio.tvlink.vimeo.http.VimeoRequestLoader;
import com.brivevio.tvlink.vimeo.listing.ContentListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PortfolioAdapter extends RecyclerView.Adapter {

    /**
     * Holds the current page of showcases plus an optional trailing loading row, and is the lock
     * object for all list access.
     */
    private final ArrayList<Showcase> items;
    /**
     * Handler() binds to the Looper of the constructing thread, so the adapter must be built on a
     * looper thread; load results are posted back to it.
     */
    private final Handler handler;
    private final Context context;
    private final Resources resources;
    private final LayoutInflater inflater;
    private final ImageLoader imageLoader;

    private ContentListFragment.Listener selectListener;
    /**
     * The last ApiResult received; it is passed to the loader as context for the next page request
     * and is overwritten by every load.
     */
    private ApiResult pageData;
    /**
     * Next-page token stored by setItems; a non-empty value means the list ends with a loading
     * row.
     */
    private String cursor;
    /**
     * Set when the loading row is bound and cleared in onDataLoaded, so that only one page request
     * runs at a time.
     */
    private boolean loading;
    /**
     * Tint applied to the loading row's indicator.
     */
    private final int color;

    public PortfolioAdapter(final Context context, final Resources resources,
                            final String cursor, final ApiResult pageData,
                            final ContentListFragment.Listener selectListener, final int color) {

        // items is created first because setItems, called just below, fills it and reads no other
        // field.
        this.items = new ArrayList<>();
        this.handler = new Handler();
        this.loading = false;

        //setup
        setItems(cursor, pageData.showcases);
        this.context = context;
        this.resources = resources;
        this.pageData = pageData;
        this.imageLoader = new ImageLoader(context);
        this.selectListener = selectListener;
        // Used by buildViewHolder to inflate row layouts.
        this.inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.color = color;

    }

    public void setSelectListener(final ContentListFragment.Listener selectListener) {

        this.selectListener = selectListener;

    }

    /**
     * Replaces the list with the given page and appends a loading row when the cursor is
     * non-empty. For example, 3 showcases with cursor "abc" give 4 rows, and row 3 is the loading
     * row. A zero-length page empties the list but still stores the cursor. A null page empties
     * the list and leaves the old cursor in place.
     */
    private void setItems(final String cursor, final Showcase[] collection) {

        boolean empty = true;

        if(collection != null && this.items != null) {

            final int total = collection.length;
            empty = false;
            boolean hasMoreItems = false;

            // A null or empty cursor marks the last page, so no loading row is added.
            if(cursor != null && cursor.length() > 0) {

                hasMoreItems = true;

            }

            this.cursor = cursor;

            if(total > 0) {

                // Clearing and refilling happen under the lock, so getItemCount and binding never
                // see a half-built list.
                synchronized (this.items) {

                    this.items.clear();
                    Collections.addAll(this.items, collection);

                    if(hasMoreItems) {

                        // The loading row is a blank Showcase whose selected flag serves as the
                        // type-1 marker.
                        final Showcase show = new Showcase();
                        show.selected = true;
                        this.items.add(show);

                    }

                }

            } else {

                empty = true;

            }

        }

        // Reached for a null page or a zero-length page; this clears every row, including any
        // loading row.
        if(empty) {

            if(this.items != null) {

                synchronized(this.items) {

                    this.items.clear();

                }

            }

        }

    }

    /**
     * Returns 1 for the loading row (selected is true) and 0 for an ordinary showcase. Position
     * must be a valid index, because ArrayList.get throws otherwise.
     */
    @Override
    public int getItemViewType(int position) {

        int result = 0;

        if(this.items != null) {

            synchronized (this.items) {

                final Showcase show = this.items.get(position);

                if(show.selected) {

                    result = 1;

                }

            }

        }

        return result;

    }

    /**
     * Starts the next page request for this cursor, with request kind 9 and the previous pageData.
     * The result arrives asynchronously through loadListener.
     */
    private void loadNextPage(final String cursor) {

        if(this.context != null) {

            // The application context must be an ExtendedApp; it supplies the cache store and
            // favourites that are handed to the loader.
            final ExtendedApp application = (ExtendedApp) this.context.getApplicationContext();

            final VimeoRequestLoader loader =
                    new VimeoRequestLoader(this.context);

            loader.prepare(application.getVimeoCacheStore(),
                    (byte) 9, null, cursor, this.pageData,
                    true);

            final Runnable task =
                    loader.createTask(application.getVimeoCacheStore(),
                            this.loadListener, application.getVimeoFavourites());

            // Each page gets a fresh executor. Calling shutdown right after execute lets the
            // submitted task finish and then lets the thread end.
            final ExecutorService executor = Executors.newSingleThreadExecutor();

            executor.execute(task);
            executor.shutdown();

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        // Only view types 0 and 1 yield a holder; see buildViewHolder.
        return this.buildViewHolder(parent, viewType);

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // The cast holds because buildViewHolder creates BaseViewHolder subclasses for both types.
        this.bindViewHolder((BaseViewHolder) holder, position);

    }

    @Override
    public int getItemCount() {

        // The count includes the trailing loading row when there is one.
        int total = 0;

        if(this.items != null) {

            synchronized (this.items) {

                total = this.items.size();

            }

        }

        return total;

    }

    /**
     * Type 0 binds a showcase thumbnail and wires taps to itemClickListener. Type 1 tints the
     * loading row and, if no load is pending, requests the page after cursor. Positions outside
     * the list are ignored.
     */
    public void bindViewHolder(final BaseViewHolder holder, final int position) {

        if(this.items != null) {

            if(position >= 0 && position < this.items.size()) {

                final int type;
                synchronized (this.items) {

                    type = this.getItemViewType(position);
                    final Showcase album = this.items.get(position);

                    if(type == 0) {

                        final ThumbFallbackViewHolder alb =
                                (ThumbFallbackViewHolder) holder;

                        alb.bind(this.resources, this.imageLoader,
                                position, album, this.itemClickListener);

                    } else if(type == 1) {

                        final LoadingViewHolder loadingView =
                                (LoadingViewHolder) holder;

                        loadingView.setColor(this.color);

                        // The loading row can be bound again by scrolling before the page arrives;
                        // the flag stops a duplicate request.
                        if(!this.loading) {

                            this.loading = true;
                            this.loadNextPage(this.cursor);

                        }

                    }

                }

            }

        }

    }

    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder) {

        this.recycleViewHolder((BaseViewHolder) holder);

    }

    /**
     * Lets the holder release what it holds when RecyclerView recycles it.
     */
    public void recycleViewHolder(final BaseViewHolder holder) {

        if(holder != null) {

            holder.destroy();

        }

    }


    /**
     * Runs on the handler's thread. The new page replaces the previous rows rather than being
     * appended to them. On failure both arguments are null, so the list becomes empty and, with no
     * loading row left, no further loads are triggered.
     */
    private void onDataLoaded(final String cursor, final ApiResult result) {

        this.pageData = result;

        synchronized(this.items) {

            // a failed load delivers no result and clears the list
            this.setItems(cursor, result != null ? result.showcases : null);
            this.notifyDataSetChanged();

        }

        // Clearing loading lets the new page's loading row, once bound, start the following
        // request.
        this.loading = false;

    }

    /**
     * Type 0 inflates the portfolio row into a ThumbFallbackViewHolder and type 1 inflates the
     * loading row. Any other type returns null. The view is not attached to parent because
     * RecyclerView adds it itself.
     */
    public BaseViewHolder buildViewHolder(final ViewGroup parent, final int viewType) {

        BaseViewHolder holder = null;
        final View rootView;

        if(viewType == 0) {

            rootView = this.inflater.inflate(R.layout.vimeo_portfolio_view_holder,
                    parent, false);

            holder = new ThumbFallbackViewHolder(rootView);

        } else if(viewType == 1) {

            rootView = this.inflater.inflate(R.layout.hqcp_section_item_loading,
                    parent, false);

            holder = new LoadingViewHolder(rootView);

        }

        return holder;

    }

    /**
     * Called from the executor thread, so the list update is posted to the handler rather than run
     * here.
     */
    private final VimeoCallback loadListener =
            new VimeoCallback() {

                @Override
                public void onVimeoLoaded(final ApiResult result) {

                    pageData = result;

                    if(handler != null) {

                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                onDataLoaded(result.nextPage, result);

                            }

                        });

                    }

                }

                // A failure is posted as a load with no cursor and no data, which empties the list
                // in onDataLoaded.
                @Override
                public void onLoadFailed() {

                    if(handler != null) {

                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                onDataLoaded(null, null);

                            }

                        });

                    }

                }

            };

    /**
     * Looks up the tapped position under the list lock and forwards that showcase to the select
     * listener. Out-of-range positions, or the absence of a listener, do nothing.
     */
    private final BaseViewHolder.SimpleItemClickListener itemClickListener =
            new BaseViewHolder.SimpleItemClickListener() {

                @Override
                public void onClick(int position) {

                    //ensure list is not null
                    if(PortfolioAdapter.this.items != null) {

                        synchronized (PortfolioAdapter.this.items) {

                            //ensure index is valid
                            if(position >= 0 && position < PortfolioAdapter.this.items.size()) {

                                //notify listener
                                if (PortfolioAdapter.this.selectListener != null) {

                                    //get object
                                    final Showcase showcase =
                                            PortfolioAdapter.this.items.get(position);

                                    PortfolioAdapter.this.selectListener.onItemSelected(showcase);

                                }

                            }

                        }

                    }

                }

            };

}
