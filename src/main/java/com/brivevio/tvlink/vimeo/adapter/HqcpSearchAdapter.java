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
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.viewholders.HQCPChannelViewHolder;
import com.brivevio.tvlink.hqcp.viewholders.HQCPGroupViewHolder;
import com.brivevio.tvlink.hqcp.viewholders.HQCPUserViewHolder;
import com.brivevio.tvlink.hqcp.viewholders.HQCPVideoViewHolder;
import com.brivevio.tvlink.ui.ActionButton;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.viewholders.LoadingViewHolder;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.browse.VimeoListFragment;
import com.brivevio.tvlink.vimeo.api2.VimeoRequest;
import com.brivevio.tvlink.vimeo.holders2.SearchHeaderViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Position 0 is always the search header, so a content row at position p maps to list index p - 1.
 * The search type picks the active list: 0 and 3 use channelItems, 2 uses groupItems and 1 uses
 * userItems. View types are 0 for the header, 1 for content and 2 for the loading row.
 */
public class HqcpSearchAdapter extends RecyclerView.Adapter {

    // collections of items
    private final ArrayList<VimeoJson.User> userItems = new ArrayList<>();
    private final ArrayList<VimeoJson.Group> groupItems = new ArrayList<>();
    /**
     * Holds video items for both search type 0 (video holders) and search type 3 (channel
     * holders).
     */
    private final ArrayList<JsonMapper.VideoItem> channelItems = new ArrayList<>();
    // handler
    private final Handler handler = new Handler();
    // boolean indicating page is loading
    private boolean loadingRequested = false;
    // api result containting the next pages data
    private VimeoJson.ApiResult pageInfo;
    // page size
    private final int pageSize;
    // density
    private final int density;
    // inflates layout
    private final LayoutInflater inflater;
    // loads images
    private final ImageLoader imageLoader;
    // context
    private final Context context;
    // resources
    private final Resources resources;
    // color
    private final int loadingColor;
    // app config for animations
    private final ExtendedApp.AnimationConfig appConfig;
    // keyword
    private final String keyword;
    // content listener
    private BaseHqcpFragment.ContentListener listener;
    // next page token
    private String nextPageToken;
    // search type
    private final byte searchType;
    // sort change callback
    private final VimeoListFragment.SortChangeListener searchTypeCallback;
    // collection of collapsed states
    private boolean[] overflowStates;
    // searchHeader
    private SearchHeaderViewHolder.SearchHeaderListener searchHeader;

    /**
     * Constructor.
     * @param context context.
     * @param resources resources.
     */
    public HqcpSearchAdapter(final Context context, final Resources resources,
                             final ExtendedApp.AnimationConfig appConfig,
                             final String keyword, final int pageSize, final String nextPage,
                             final VimeoJson.ApiResult apiResult,
                             final BaseHqcpFragment.ContentListener listener, final int loadingColor,
                             final byte type, final VimeoListFragment.SortChangeListener overflowCallback) {

        // variables
        this.pageInfo = apiResult;
        this.context = context;
        this.resources = resources;
        // The raw dpi value, for example 320 on an xhdpi screen, is passed on to the video and
        // channel holders.
        this.density = context.getResources().getDisplayMetrics().densityDpi;
        this.appConfig = appConfig;
        this.pageSize = pageSize;
        this.imageLoader = new ImageLoader(context);
        // May be replaced later through setListener; every click path checks it for null.
        this.listener = listener;
        // get the inflater
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // set loading color
        this.loadingColor = loadingColor;
        // set keyword
        this.keyword = keyword;
        // the type
        this.searchType = type;
        // sort change callback
        this.searchTypeCallback = overflowCallback;
        // set items
        this.applyPage(nextPage, apiResult);
    }

    /**
     * listener override
     * @param listener the listener to assign.
     */
    public void setListener(final BaseHqcpFragment.ContentListener listener) {
        this.listener = listener;
    }

    /**
     * private, internal method to set collection of items.
     * @param nextPage the next page, a loading item is appended when set.
     * @param pageInfo the api result holding the items to set.
     */
    private void applyPage(final String nextPage, final VimeoJson.ApiResult pageInfo) {
        // boolan to indicate if failure to add items has occurred
        boolean itemError = false;
        // the size
        int size = -1;

        // check collection of items
        if (pageInfo != null) {
            // variables
            final boolean searchResults = (nextPage != null && nextPage.length() > 0);

            // set query/search mode
            this.nextPageToken = nextPage;

            // check search type
            if (this.searchType == 3 || this.searchType == 0) {

                // Search types 0 and 3 are filled from the videos array, and 2 and 1 from the
                // groups and users arrays.
                if (this.channelItems != null) {
                    // check count
                    if (pageInfo.videos.length > 0) {
                        synchronized (this.channelItems) {
                                // clear items
                                channelItems.clear();
                                // assign collection of items
                                Collections.addAll(channelItems, pageInfo.videos);
                                // check search results mode
                                if (searchResults) {
                                    // this is a search result, set loading view holder
                                    final JsonMapper.VideoItem videoItem = new JsonMapper.VideoItem();
                                    // On this placeholder, isPending marks the loading row, and
                                    // getItemViewType returns 2 for it.
                                    videoItem.isPending = true;
                                    // add item
                                    this.channelItems.add(videoItem);
                                }
                            // set size
                            size = this.channelItems.size();
                        }
                    } else {
                        // error occurred flag
                        itemError = true;
                    }
                }

            } else if (this.searchType == 2) {

                if (groupItems != null && pageInfo.groups.length > 0) {

                    synchronized (this.groupItems) {

                        // clear items
                        this.groupItems.clear();
                        // assign collection of items
                        Collections.addAll(this.groupItems, pageInfo.groups);
                        // check search results mode
                        if (searchResults) {
                            // this is a search result, set loading view holder
                            final VimeoJson.Group item = new VimeoJson.Group();
                            // selected marks the placeholder group that getItemViewType maps to
                            // view type 2.
                            item.selected = true;
                            // add item
                            this.groupItems.add(item);
                        }

                        // set size
                        size = this.groupItems.size();
                    }
                } else {
                    // error occurred flag
                    itemError = true;
                }

            } else if (this.searchType == 1) {

                if (userItems != null && pageInfo.users.length > 0) {

                    synchronized (this.userItems) {

                        // clear items
                        this.userItems.clear();
                        // assign collection of items
                        Collections.addAll(this.userItems, pageInfo.users);
                        // check search results mode
                        if (searchResults) {
                            // this is a search result, set loading view holder
                            final VimeoJson.User item = new VimeoJson.User();
                            // selected marks the placeholder user that getItemViewType maps to
                            // view type 2.
                            item.selected = true;
                            // add item
                            this.userItems.add(item);
                        }

                        // set size
                        size = this.userItems.size();

                    }

                } else {
                    // error occurred flag
                    itemError = true;
                }
            }
        } else {
            // error occurred flag
            itemError = true;
        }

        // clear collection if error
        if (itemError && this.channelItems != null) {
            // error occurred, remove all items
            synchronized (this.channelItems) {
                // clear items
                this.channelItems.clear();
            }
        }

        // clear collection if error
        if (itemError && this.userItems != null) {
            // error occurred, remove all items
            synchronized (this.userItems) {
                // clear items
                this.userItems.clear();
            }
        }

        // clear collection if error
        if (itemError && this.groupItems != null) {
            // On any error all three lists are cleared, not only the active one, and getItemCount
            // then reports just the header.
            synchronized (this.groupItems) {
                // clear items
                this.groupItems.clear();
            }
        }

        // Rebuilt only when a page applied successfully. The size counts the loading row, so 20
        // items plus the placeholder give 21 states. After an error the previous array stays.
        if (!itemError && size >= 0) {
            // create new collection of boolean values to store collapsed state
            this.overflowStates = new boolean[size];
            // initialize to false
            for (int index = 0; index < size; index++) {
                this.overflowStates[index] = false;
            }
        }
    }

    /**
     * method to refresh the header to specific state.
     */
    public void refreshHeader() {
        // Does nothing until the header has been bound once, because bindItem assigns
        // searchHeader.
        if (this.searchHeader != null) {
            // call on collapsed
            this.searchHeader.onCollapsed();
        }
    }

    @Override
    public int getItemViewType(final int position) {
        // The header sits at position 0 whatever the search type.
        if (position == 0) {
            return 0;
        } else {

            // variables
            final int index = position - 1;

            // pre-check search type
            if (this.searchType == 3 || this.searchType == 0) {
                if (this.channelItems != null) {
                    synchronized (channelItems) {

                        JsonMapper.VideoItem item = null;

                        // An index past the end, or an unknown search type, falls through to the
                        // header type 0.
                        if (index < channelItems.size()) {
                            item = channelItems.get(index);
                        }

                        if (item != null) {
                            // 2 is the loading placeholder and 1 is a content row.
                            return (item.isPending) ? 2 : 1;
                        }
                    }
                }
            } else if (this.searchType == 2) {
                if (this.groupItems != null) {
                    synchronized (this.groupItems) {

                        VimeoJson.Group item = null;

                        if (index < this.groupItems.size()) {
                            item = this.groupItems.get(index);
                        }

                        if (item != null) {
                            return (item.selected) ? 2 : 1;
                        }
                    }
                }
            } else if (this.searchType == 1) {
                if (this.userItems != null) {
                    synchronized (this.userItems) {

                        VimeoJson.User item = null;

                        if (index < this.userItems.size()) {
                            item = this.userItems.get(index);
                        }

                        if (item != null) {
                            return (item.selected) ? 2 : 1;
                        }

                    }
                }
            }
        }

        // header type by default
        return 0;
    }

    /**
     * attempts to get the next page of data via a request task.
     * @param pageToken the pageToken to use.
     */
    private void loadNextPage(final String pageToken) {
        // check context
        if (this.context != null) {
            // variables
            final ExtendedApp app = (ExtendedApp) this.context.getApplicationContext();
            final VimeoRequest request = new VimeoRequest(this.context);
            final Runnable task;
            final int requestType;
            final ExecutorService executor;

            // map the search type to the request type
            if (this.searchType == 0) {
                // Maps search types to request types: 0 to 25, 3 to 26, 2 to 28 and 1 to 27. Any
                // other value falls back to 25.
                requestType = 25;
            } else if (this.searchType == 3) {
                requestType = 26;
            } else if (this.searchType == 2) {
                requestType = 28;
            } else if (this.searchType == 1) {
                requestType = 27;
            } else {
                requestType = 25;
            }

            // create the runnable request
            request.configure(app.getVimeoCacheStore(), (byte) requestType, this.keyword, pageToken,
                    this.pageInfo, true);
            // Results return through pageListener, which reposts them to the handler.
            task = request.createTask(app.getVimeoCacheStore(), pageListener, app.getVimeoFavourites());
            // Each page request runs on its own newly created single-thread executor.
            executor = Executors.newSingleThreadExecutor();
            // run task
            executor.execute(task);
            executor.shutdown();
        }
    }

    @Override
    public int getItemCount() {
        int response = 0;

        // The +1 counts the header, so an empty list still yields 1. An unknown search type yields
        // 0, with no header.
        if (this.searchType == 0 || this.searchType == 3) {
            if (this.channelItems != null) {
                synchronized (this.channelItems) {
                    response = this.channelItems.size() + 1;
                }
            }
        } else if (this.searchType == 2) {
            if (this.groupItems != null) {
                synchronized (this.groupItems) {
                    response = this.groupItems.size() + 1;
                }
            }
        } else if (this.searchType == 1) {
            if (this.userItems != null) {
                synchronized (this.userItems) {
                    response = this.userItems.size() + 1;
                }
            }
        }

        // get item count
        return response;
    }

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

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // recycle view holder
        this.destroyHolder((BaseViewHolder) holder);
    }


    /**
     * method to bind data post creation.
     * @param holder the holder to bind to.
     * @param position the position to bind at.
     */
    public void bindItem(final BaseViewHolder holder, final int position) {
        // obtain view type
        final int itemType = this.getItemViewType(position);

        // check view type and item
        if (itemType == 0) {

            // search header
            this.searchHeader = ((SearchHeaderViewHolder) holder).bind(this.resources,
                    this.appConfig, this.searchType, this.keyword, this.pageSize,
                    this.headerTypeListener);

        } else if (itemType == 2) {

            // loading view holder, load next page
            ((LoadingViewHolder) holder).setColor(this.loadingColor);
            // check loading status
            if (!this.loadingRequested) {
                // set loading status
                this.loadingRequested = true;
                // load feed
                this.loadNextPage(this.nextPageToken);
            }

        } else if (itemType == 1) {

            // View type 1 only occurs for position 1 or later, so this is always position - 1
            // here.
            final int index = position - 1 >= 0 ? position - 1 : 0;

            // Both the search type and the holder class must match; otherwise the holder is left
            // unbound.
            if (this.searchType == 0 && holder instanceof HQCPVideoViewHolder) {
                if (index >= 0 && index < channelItems.size()) {

                    // Defaults to expanded (false) when overflowStates has no entry for this
                    // index.
                    boolean[] collapsed = new boolean[] {false};

                    if (index >= 0 && index < this.overflowStates.length) {
                        collapsed[0] = this.overflowStates[index];
                    }

                    ((HQCPVideoViewHolder) holder).bindData(this.appConfig, index, this.imageLoader,
                            channelItems.get(index), this.density, collapsed, this.viewHolderListener);
                }
            } else if (this.searchType == 3 && holder instanceof HQCPChannelViewHolder) {
                if (index >= 0 && index < channelItems.size()) {
                    ((HQCPChannelViewHolder) holder).bindData(index, this.imageLoader,
                            channelItems.get(index), this.density, this.viewHolderListener);
                }
            } else if (this.searchType == 2 && holder instanceof HQCPGroupViewHolder) {
                if (index >= 0 && index < groupItems.size()) {
                    ((HQCPGroupViewHolder) holder).bindData(index, this.imageLoader,
                            groupItems.get(index), this.itemClickListener);
                }
            } else if (this.searchType == 1 && holder instanceof HQCPUserViewHolder) {
                if (index >= 0 && index < userItems.size()) {
                    ((HQCPUserViewHolder) holder).bindData(index, this.imageLoader,
                            userItems.get(index), this.itemClickListener);
                }
            }
        }
    }

    /**
     * method to recycle holder.
     * @param holder the holder to recycle.
     */
    public void destroyHolder(final BaseViewHolder holder) {
        // check holder
        if (holder != null) {
            // destroy holder
            holder.destroy();
        }
    }

    /**
     * called when a page has been loaded
     */
    private final HqcpCallbacks.VimeoCallback pageListener = new HqcpCallbacks.VimeoCallback() {
        // The next-page token is kept in nextPageToken, so a null or empty token adds no loading
        // row and stops further requests.
        @Override
        public void onVimeoLoaded(final VimeoJson.ApiResult result) {
            // assign next page
            pageInfo = result;
            // check handler
            if (handler != null) {
                // Applied on the handler's thread, which is the thread that created the adapter,
                // because applyPage changes the lists read while binding.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPageLoaded(result.nextPage, result);
                    }
                });
            }
        }

        // A load start applies a null page. This clears all lists, leaving only the header, and
        // resets loadingRequested.
        @Override
        public void onLoadFailed() {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPageLoaded(null, null);
                    }
                });
            }
        }
    };

    /**
     * listener used to get sort changes from the search header. Forwards changes to
     * the search type callback.
     */
    private final VimeoListFragment.SortChangeListener headerTypeListener = new VimeoListFragment.SortChangeListener() {
        // Forwards sort changes from the header only while a search type callback was supplied.
        @Override
        public void onSearchTypeChanged(byte item) {
            if (HqcpSearchAdapter.this.searchTypeCallback != null) {
                HqcpSearchAdapter.this.searchTypeCallback.onSearchTypeChanged(item);
            }
        }
    };

    /**
     * method is executed when a viewholder event occurs
     */
    private final BaseViewHolder.SingleViewHolderEventListener viewHolderListener = new BaseViewHolder.SingleViewHolderEventListener() {
        @Override
        public void onItemClick(int position) {
            this.onItemClick(position, null);
        }

        @Override
        public boolean onHandleItemClick(int position) {
            this.onItemClick(position, null);

            return false;
        }

        // The position is the list index given to bindData, not the adapter position. Search type
        // 3 shares, 0 chooses with the row bounds, and other types do nothing.
        @Override
        public void onItemClick(int position, LayoutUtils.Bounds bounds) {
            if (channelItems != null && position >= 0 && position < channelItems.size() && listener != null) {
                // check search type
                if (searchType == 3) {
                    listener.showChannel(channelItems.get(position));
                } else if (searchType == 0) {
                    listener.openVideo(channelItems.get(position), bounds);
                }
            }
        }

        @Override
        public boolean onItemClick(int position, LayoutUtils.Bounds bounds, BaseViewHolder.TransitionReadyListener readyListener) {
            this.onItemClick(position, bounds);
            // false for no scale animation
            return false;
        }

        // Action 4 adds to a playlist, 0 marks a favourite and 2 adds to the queue;
        // any other action code is ignored.
        @Override
        public void onActionClick(byte action, int position) {
            if (channelItems != null && position >= 0 && position < channelItems.size() && listener != null) {
                // dispatch action
                if (action == ActionButton.ACTION_ADD_TO_PLAYLIST) {
                    listener.openAddToPlaylist(channelItems.get(position));
                } else if (action == 0) {
                    listener.addFavourite(channelItems.get(position));
                } else if (action == ActionButton.ACTION_QUEUE) {
                    listener.addToQueue(channelItems.get(position));
                }
            }
        }

        // Out-of-range positions are ignored, for example a stale index after a page reset rebuilt
        // a shorter array.
        @Override
        public void onOverflowStateChange(boolean collapsed, int position) {
            // check array and position
            if (HqcpSearchAdapter.this.overflowStates != null && position >= 0 && position < HqcpSearchAdapter.this.overflowStates.length) {
                // update collapsed state
                HqcpSearchAdapter.this.overflowStates[position] = collapsed;
            }
        }
    };

    /**
     * item click listener
     */
    private final BaseViewHolder.SimpleItemClickListener itemClickListener = new BaseViewHolder.SimpleItemClickListener() {
        // Search type 1 opens a user and 2 opens a group, each checked against its own list under
        // that list's lock. Other types do nothing.
        @Override
        public void onClick(int position) {
            // check type
            if (searchType == 1) {
                if (userItems != null) {
                    synchronized (userItems) {
                        // check index
                        if (position >= 0 && position < userItems.size() && listener != null) {
                            // notify listener
                            listener.showUser(userItems.get(position));
                        }
                    }
                }
            } else if (searchType == 2) {
                if (groupItems != null) {
                    synchronized (groupItems) {
                        // check index
                        if (position >= 0 && position < groupItems.size() && listener != null) {
                            // notify listener
                            listener.showGroup(groupItems.get(position));
                        }
                    }
                }
            }
        }
    };

    /**
     * private method to handle loading of the next page
     * @param nextPage the next page pointer token.
     * @param feedModel the new api call data.
     */
    private void onPageLoaded(final String nextPage, final VimeoJson.ApiResult feedModel) {
        // apply page
        this.applyPage(nextPage, feedModel);
        // notify
        this.notifyDataSetChanged();
        // update loading requested status
        this.loadingRequested = false;
    }

    /**
     * create a view holder.
     * @param viewGroup the parent view group.
     * @param viewType the View type.
     * @return created ViewHolder; otherwise null.
     */
    public BaseViewHolder createHolder(ViewGroup viewGroup, int viewType) {

        BaseViewHolder response = null;

        // check view type
        if (viewType == 0) {
            final View holderView = this.inflater.inflate(R.layout.hqcp_search_header_view_holder, viewGroup, false);
            response = new SearchHeaderViewHolder(holderView);
        } else if (viewType == 1) {
            // For content rows the holder class follows the search type; an unknown search type
            // returns null.
            if (this.searchType == 3) {
                final View holderView = this.inflater.inflate(R.layout.hqcp_channel_view_holder, viewGroup, false);
                response = new HQCPChannelViewHolder(holderView);
            } else if (this.searchType == 2) {
                final View holderView = this.inflater.inflate(R.layout.hqcp_group_view_holder, viewGroup, false);
                response = new HQCPGroupViewHolder(holderView);
            } else if (this.searchType == 1) {
                final View holderView = this.inflater.inflate(R.layout.hqcp_user_view_holder, viewGroup, false);
                response = new HQCPUserViewHolder(holderView);
            } else if (this.searchType == 0) {
                final View holderView = this.inflater.inflate(R.layout.hqcp_video_view_holder, viewGroup, false);
                response = new HQCPVideoViewHolder(holderView);
            }
        } else if (viewType == 2) {
            // Shares the loading layout with the portfolio adapter; only its colour is set when
            // bound.
            final View holderView = this.inflater.inflate(R.layout.hqcp_section_item_loading, viewGroup, false);
            response = new LoadingViewHolder(holderView);
        }

        return response;
    }
}
