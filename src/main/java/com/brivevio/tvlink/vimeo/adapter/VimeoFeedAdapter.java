package com.brivevio.tvlink.vimeo.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks.VimeoCallback;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment.ContentListener;
import com.brivevio.tvlink.hqcp.viewholders.HQCPUserViewHolder;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.viewholders.LoadingViewHolder;
import com.brivevio.tvlink.vimeo.api2.VimeoRequest;
import com.brivevio.tvlink.vimeo.api.VimeoJson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Adapter implementation for displaying a recyclerview of
 * Vimeo users
 */
public class VimeoFeedAdapter extends RecyclerView.Adapter {

    /*Media Data*/
    private final ArrayList<VimeoJson.User> items = new ArrayList<>();

    /*UI reference*/
    private final LayoutInflater layoutInflater;
    private final ImageLoader imageLoader;
    private final Context context;
    private final int accentColor;

    /*Generic api info*/
    private final byte feedType;
    private final String accountId;
    private String nextPage;

    /*Loading requests & data*/
    private VimeoJson.ApiResult feedInfo;
    private ExecutorService executor;
    private final Handler handler = new Handler();
    private ContentListener listener;
    private boolean loadRequested = false;

    /**
     * @param context     screen context of the container used to
     *                    call getSystemService() service and create a
     *                    LayoutInflater
     * @param feedType    vimeo feed type of the adapter
     * @param accountId   id passed to the feed request
     * @param query       next page value; when not empty a loading
     *                    item is appended to the list
     * @param content     response information used to populate the adapter
     * @param filter      listener notified when a user is clicked
     * @param accentColor user accent color used for displaying load color
     */
    public VimeoFeedAdapter(
            ExecutorService executorService,
            Context context,
            byte feedType,
            String accountId,
            String query,
            VimeoJson.ApiResult content,
            ContentListener filter,
            int accentColor) {

        // content must not be null, since its users are read here. replaceItems uses only the list
        // and nextPage, so it can run before the other fields are set.
        executor = executorService;
        feedInfo = content;
        replaceItems(query, content.users);
        this.context = context;
        imageLoader = new ImageLoader(context);
        this.listener = filter;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.accentColor = accentColor;
        this.feedType = feedType;
        this.accountId = accountId;
    }

    /**
     * @param query next page value, if not empty a loading item will be added
     * @param items content provided to the adapter
     */
    private void replaceItems(String query, VimeoJson.User[] items) {
        // The list ends up empty unless items is a non-null, non-empty array. Example: 10 users
        // with a non-empty next page give 11 entries, the last a placeholder. The same users with
        // a null or empty query give 10. An empty array gives 0, even with a next page.
        boolean clear = true;

        if (items != null && this.items != null) {

            int newLen = items.length;
            boolean search = (query != null && query.length() > 0);
            // Updated whenever items is non-null, even for an empty array. A null items leaves it
            // as it was.
            nextPage = query;

            if (newLen > 0) {
                clear = false;
                // The list is the lock shared with counting, binding and click handling, so
                // readers never see it half replaced.
                synchronized (this.items) {

                    /*Store the array in the current list*/
                    this.items.clear();
                    Collections.addAll(this.items, items);

                    if (search) {
                        /*Add a load indicator.*/
                        VimeoJson.User user = new VimeoJson.User();
                        user.selected = true;
                        this.items.add(user);
                    }
                }
            }
        }

        if (clear && this.items != null) {
            synchronized (this.items) {
                this.items.clear();
            }
        }
    }

    /**
     * @param position sets the item type, 0 for a user view item, 1 for the
     *                 loading item
     */
    @Override
    public int getItemViewType(int position) {
        // position must lie within the list, or get throws IndexOutOfBoundsException. Placeholders
        // give type 1, users type 0.
        int type = 0;

        if (items != null) {
            synchronized (items) {
                if (items.get(position).selected) {
                    type = 1;
                }
            }
        }

        return type;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (items != null) {
            synchronized (items) {
                count = items.size();
            }
        }

        return count;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleViewHolder((BaseViewHolder) holder);
    }

    /*
    *********************************************
    * ADAPTER HELPER METHODS
    *********************************************
    */
    public BaseViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;

        if (viewType == 0) {
            /*List type*/
            int res = R.layout.hqcp_user_view_holder;

            View view = layoutInflater.inflate(res, parent, false);
            holder = new HQCPUserViewHolder(view);

        } else if (viewType == 1) {
            /*Loading view type*/
            int res = R.layout.hqcp_section_item_loading;

            View view = layoutInflater.inflate(res, parent, false);
            holder = new LoadingViewHolder(view);
        }

        return holder;
    }

    public void bindViewHolder(BaseViewHolder holder, int position) {
        if (items != null) {
            if (position >= 0 && position < items.size()) {
                synchronized (items) {
                    // getItemViewType locks the same list again. Java monitors are reentrant, so
                    // this thread does not block on itself.
                    int type = getItemViewType(position);
                    VimeoJson.User feed = items.get(position);

                    if (type == 0) {
                        /*Display a standard feed item*/
                        HQCPUserViewHolder holder_ =
                                (HQCPUserViewHolder) holder;

                        holder_.bindData(
                                position,
                                imageLoader,
                                feed,
                                itemClickListener);

                    } else if (type == 1) {
                        LoadingViewHolder holder_ =
                                (LoadingViewHolder) holder;

                        holder_.setColor(accentColor);
                        // Binding the placeholder again while a page is loading must not start a
                        // second request. onItemsLoaded clears the flag.
                        if (!loadRequested) {
                            /*If a load has not started, request a feed for the
                            placeholder view holder so the user can continue browsing
                            */
                            loadRequested = true;
                            // nextPage holds the next page value from the latest replaceItems
                            // call.
                            loadFeed(nextPage);
                        }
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

    private void loadFeed(String query) {
        if (context != null) {
            // The application object must be an ExtendedApp, or this cast throws
            // ClassCastException.
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            VimeoRequest request = new VimeoRequest(context);

            request.configure(app.getVimeoCacheStore(),
                    feedType,
                    accountId,
                    query, /*next page*/
                    feedInfo, /*page info*/
                    true);

            Runnable task = request.createTask(app.getVimeoCacheStore(),
                    loadListener,
                    app.getVimeoFavourites());

            if (executor == null) {
                // Used only when no executor was passed in, and requests then run one at a time.
                executor = Executors.newSingleThreadExecutor();
            }

            executor.execute(task);
        }
    }

    private void onItemsLoaded(String nextPage,
                               VimeoJson.User[] feed) {

        // The list is replaced, not extended. After a load it holds only the new page, plus a
        // placeholder when another page follows.
        replaceItems(nextPage, feed);
        notifyDataSetChanged();

        /*Reset a load watch flag*/
        loadRequested = false;
    }

    /*API callback listener*/
    private final VimeoCallback loadListener = new VimeoCallback() {
        @Override
        public void onVimeoLoaded(final VimeoJson.ApiResult result) {
            // Stored before the UI update is posted, so the next loadFeed pages on from this
            // result.
            feedInfo = result;

            if (handler != null) {
                // List changes and notifications run on the thread that created the adapter, which
                // must have a Looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onItemsLoaded(result.nextPage, result.users);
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
                        // A started load clears the list and the loadRequested flag, so the view
                        // stays empty until the page arrives.
                        onItemsLoaded(null, null);
                    }
                });
            }
        }
    };

    /**
     * @see ContentListener
     */
    public void setListener(ContentListener filter) {
        this.listener = filter;
    }

    /*
    *********************************************
    * ADAPTER HELPER OBJECTS
    *********************************************
    */
    private final BaseViewHolder.SimpleItemClickListener itemClickListener = new BaseViewHolder.SimpleItemClickListener() {
        @Override
        public void onClick(int position) {
            if (items != null) {
                synchronized (items) {
                    // The bounds are checked under the lock, so a list replaced after the click
                    // cannot cause an out of range read.
                    if (position >= 0 && position < items.size()) {
                        VimeoJson.User data = items.get(position);
                        // listener can be null or swapped through setListener. A click with no listener
                        // does nothing.
                        if (listener != null) {
                            listener.showUser(data);
                        }
                    }
                }
            }
        }
    };
}
