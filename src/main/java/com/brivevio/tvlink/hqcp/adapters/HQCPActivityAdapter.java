/*
 * Shows an account's activity feed as a paged list: an account header row first, then one row per
 * activity item, then a loading row while the page has a next-page token. setFeed rebuilds the
 * items list and a parallel overflowStates array of the same length, getItemViewType and
 * createItemViewHolder choose a holder from each item, and bindViewHolder fills it. Binding the
 * loading row asks the subclass for the next page through loadNextPage once; refresh then installs
 * the new page and allows the next request. Clicks and menu actions from rows arrive through the
 * two listener fields and are forwarded to callbacks.
 */
package com.brivevio.tvlink.hqcp.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.model.FeedTitles;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.viewholders.HQCPAccountHeaderViewHolder;
import com.brivevio.tvlink.hqcp.viewholders.HQCPActivityChannelViewHolder;
import com.brivevio.tvlink.hqcp.viewholders.HQCPActivityMediaViewHolder;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.viewholders.LoadingViewHolder;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;

import java.util.ArrayList;

public abstract class HQCPActivityAdapter extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater inflater;
    private final int accentColor;
    /**
     * Index 0 holds an empty placeholder for the header, so list indexes equal adapter positions;
     * the list is also the lock used for reads and rebuilds.
     */
    private final ArrayList<ChannelJsonCodec.ActivityItem> items = new ArrayList<>();
    private ImageLoader imageLoader;
    private final int screenDensity;
    private ExtendedApp.AnimationConfig appComponent;
    private ChannelJsonCodec.FeedPage feed;
    /**
     * One expanded flag per adapter position, indexed the same way as items, header included.
     */
    private boolean[] overflowStates;
    private String pageToken;
    /**
     * Set when the loading row is first bound, so the next page is requested once per page;
     * refresh clears it.
     */
    private boolean loadRequested = false;
    private BaseHqcpFragment.ContentListener callbacks;
    private final ChannelJsonCodec.AccountInfo account;

    /**
     * Called with the stored token and the current feed while the items lock is held; refresh is
     * the method here that installs a new page and clears loadRequested.
     */
    protected abstract void loadNextPage(final String pageToken, final ChannelJsonCodec.FeedPage feedType);

    protected HQCPActivityAdapter(final Context context, final ChannelJsonCodec.FeedPage feed,
                                  final ChannelJsonCodec.ActivityItem items[],
                                  final ChannelJsonCodec.AccountInfo account,
                                  final BaseHqcpFragment.ContentListener callbacks, final int accentColor) {
        this.accentColor = accentColor;
        this.context = context;
        this.feed = feed;
        // setFeed runs after context is assigned because it resolves item titles with it.
        setFeed(feed, items);
        this.account = account;
        this.callbacks = callbacks;
        this.imageLoader = new ImageLoader(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.screenDensity = context.getResources().getDisplayMetrics().densityDpi;
        this.appComponent = ((ExtendedApp)context.getApplicationContext()).getScreenConfig(context);
    }
    /**
     * Drops the context, inflater, callbacks and screen config and shuts down the image loader;
     * after this the click and header handlers find callbacks null and do nothing.
     */
    public void release() {
        this.context = null;
        this.inflater = null;
        if(imageLoader != null) {
            this.imageLoader.shutdown();
        }
        this.imageLoader = null;
        this.callbacks = null;
        this.appComponent = null;
    }

    public void setCallbacks(final BaseHqcpFragment.ContentListener callbacks) {
        this.callbacks = callbacks;
    }

    private void setFeed(final ChannelJsonCodec.FeedPage page, final ChannelJsonCodec.ActivityItem items[]) {

        // With null items nothing changes: the old rows, token and overflow flags all stay as they
        // were.
        if(items != null) {
            boolean hasNextPage;
            int count = items.length;

            //reset items to prevent duplicates
            this.items.clear();
            this.items.add(new ChannelJsonCodec.ActivityItem());
            for(final ChannelJsonCodec.ActivityItem item : items) {
                // Titles are rewritten in place on the caller's items through FeedTitles before
                // the items are stored.
                item.title = FeedTitles.resolveTitle(context, item.feedType, item.title);
                this.items.add(item);
            }

            // An empty token counts as no next page, but pageToken still stores it as given.
            hasNextPage = (page.nextPageToken != null && page.nextPageToken.length() > 0) ? true : false;
            this.pageToken = page.nextPageToken;
            if(hasNextPage) {
                count++;
                ChannelJsonCodec.ActivityItem addItem = new ChannelJsonCodec.ActivityItem();
                addItem.isLoadingTag = true;
                this.items.add(addItem);
            }
            // count now equals the items list size: for example, 3 activities with a token give
            // header + 3 + loading row = 5 rows and 5 flags.
            count++; //accounts for the account header

            this.overflowStates = new boolean[count];

            for(int pos = 0; pos < count; pos++) {
                this.overflowStates[pos] = false;
            }
        }
    }
    @Override
    public int getItemCount() {
        int count = 0;
        if(items != null) {
            synchronized (items) {
                count = items.size();
            }
        }
        return(count);
    }

    @Override
    public int getItemViewType(int position) {
        int kind = 0;
        // Position 0 is always the header, type 0, and never reads items, so the placeholder at
        // index 0 is not inspected.
        if(position > 0) {
            kind = resolveViewType(position);
        }
        return(kind);
    }

    private int resolveViewType(final int position) {
        int viewType = 0;
        if(items != null) {
            synchronized (items) {
                // The loading flag is checked first, so it wins over type.
                if(items.get(position).isLoadingTag) {
                    viewType = 3; //loading item
                }
                else if(items.get(position).type == 1) {
                    viewType = 2; //channel
                }
                else {
                    // Anything that is neither loading nor type 1, including playlists and videos,
                    // uses the media holder.
                    viewType = 1; //media
                }
            }
        }
        return(viewType);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return(createItemViewHolder(parent, viewType));
    }
    public BaseViewHolder createItemViewHolder(final ViewGroup parent, int viewType) {
        // getItemViewType only returns types 0 to 3; any other value would leave holder null.
        BaseViewHolder holder = null;
        //account header
        if(viewType == 0) {
            View item = inflater.inflate(R.layout.hqcp_account_header_view_holder, parent, false);
            holder = new HQCPAccountHeaderViewHolder(item);
        }
        else if(viewType == 2) {
            View item = inflater.inflate(R.layout.hqcp_activity_channel_view_holder, parent, false);
            holder = new HQCPActivityChannelViewHolder(item);
        }
        else if(viewType == 1) {
            View item = inflater.inflate(R.layout.hqcp_activity_media_view_holder, parent, false);
            holder = new HQCPActivityMediaViewHolder(item);
        }
        else if(viewType == 3) {
            View item = inflater.inflate(R.layout.hqcp_section_item_loading, parent, false);
            holder = new LoadingViewHolder(item);
        }
        return(holder);
    }

    /**
     * Shared by every channel and media row. Each handler checks the position against the current
     * list size under the lock and ignores an out-of-range position.
     */
    private final BaseViewHolder.SingleViewHolderEventListener itemEventListener = new BaseViewHolder.SingleViewHolderEventListener() {
        @Override
        public void onItemClick(int position) {
            onItemClick(position, null);
        }

        @Override
        public void onActionClick(byte action, int position) {
            // Action codes: 4 opens add-to-playlist, 2 queues, 0 adds a favourite and 1 removes
            // one. Each first converts the row's activity with JsonMapper.youtubeToVideo, and
            // other codes do nothing.
            if(items != null) {
                synchronized (items) {
                    if(position >= 0 && position < items.size()) {
                        if(callbacks != null) {
                           if(action == 4) {
                               callbacks.openAddToPlaylist(JsonMapper.youtubeToVideo(items.get(position)));
                           }
                           else if(action == 2) {
                               callbacks.addToQueue(JsonMapper.youtubeToVideo(items.get(position)));
                           }
                           else if(action == 0) {
                               callbacks.addFavourite(JsonMapper.youtubeToVideo(items.get(position)));
                           }
                           else if(action == 1) {
                               callbacks.removeFavourite(JsonMapper.youtubeToVideo(items.get(position)));
                           }
                        }
                    }
                }
            }
        }

        @Override
        public void onItemClick(int position, LayoutUtils.Bounds bounds) {
            if(items != null) {
                synchronized (items) {
                    if(position >= 0 && position < items.size()) {
                        if(callbacks != null) {
                            ChannelJsonCodec.ActivityItem item = items.get(position);
                            // item.type picks the destination: 1 a channel, 2 a playlist, 3 a
                            // video opened with the click bounds; other types are ignored.
                            if(item.type == 1) {
                                callbacks.showChannel(JsonMapper.youtubeToVideo(item));
                            }
                            else if(item.type == 2) {
                                callbacks.showPlaylist(JsonMapper.youtubeToVideo(item));
                            }
                            else if (item.type == 3) {
                                callbacks.openVideo(JsonMapper.youtubeToVideo(item), bounds);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onOverflowStateChange(final boolean isExpanded, int position) {
            if(overflowStates != null) {
                if(position >= 0 && position < overflowStates.length) {
                    // Keeps the flag so a rebound media row restores its expanded state; positions
                    // outside the array are ignored.
                    overflowStates[position] = isExpanded;
                }
            }
        }

        @Override
        public boolean onItemClick(int position, LayoutUtils.Bounds bounds, BaseViewHolder.TransitionReadyListener listener) {
            // The transition listener is not passed on; the click goes to the bounds overload, and
            // false is returned.
            onItemClick(position, bounds);
            return false;
        }

        @Override
        public boolean onHandleItemClick(int position) {
            return false;
        }
    };
    private final BaseViewHolder.HeaderViewHolderEventListener headerEventListener = new BaseViewHolder.HeaderViewHolderEventListener() {
        @Override
        public boolean onSubscriptionToggle() {
            // Subscription toggling is not handled here and reports false.
            return false;
        }

        @Override
        public void onSignout() {
            // Signing out is handled by the owner.
            if(callbacks != null) {
                callbacks.signOut();
            }
        }
    };

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder) holder, position);
    }
    public void bindViewHolder(BaseViewHolder holder, int position) {
        // Each branch also checks the holder's class, so a holder of another kind is left unbound.
        int viewType = getItemViewType(position);

        //account header information
        if(viewType == 0 && holder instanceof HQCPAccountHeaderViewHolder) {
            HQCPAccountHeaderViewHolder holder1 = (HQCPAccountHeaderViewHolder) holder;
            holder1.bindData(account, imageLoader, headerEventListener);
        }
        else if(viewType == 2 && holder instanceof HQCPActivityChannelViewHolder) {
            HQCPActivityChannelViewHolder holder1 = (HQCPActivityChannelViewHolder) holder;
            // Channel rows get both an ActivityInfo and a converted video item, built from the
            // same activity on every bind.
            JsonMapper.ActivityInfo info = JsonMapper.youtubeToActivity(context, items.get(position));
            holder1.bindData(position, imageLoader, JsonMapper.youtubeToVideo(items.get(position)), screenDensity, info, itemEventListener);
        }
        else if(viewType == 1 && holder instanceof HQCPActivityMediaViewHolder) {
            HQCPActivityMediaViewHolder holder1 = (HQCPActivityMediaViewHolder) holder;
            JsonMapper.ActivityInfo info = JsonMapper.youtubeToActivity(context, items.get(position));
            // The holder gets a new one-element array holding a copy of the flag; writes to it do
            // not reach overflowStates, which changes through onOverflowStateChange.
            boolean[] state = {overflowStates[position]};
            holder1.bindData(appComponent, position, imageLoader, JsonMapper.youtubeToVideo(items.get(position)),
                    screenDensity, info, state, itemEventListener);
        }
        else if(viewType == 3 && holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder)holder).setColor(accentColor);
            // RecyclerView can bind the loading row again before the next page arrives; the flag
            // keeps this to one request until refresh.
            if(!loadRequested) {
                loadRequested = true;
                // The subclass's loadNextPage runs while this thread holds the items lock.
                synchronized (items) {
                    loadNextPage(pageToken, feed);
                }
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Recycled holders release their resources through destroy.
        destroyViewHolder((BaseViewHolder)holder);
    }

    public void destroyViewHolder(BaseViewHolder holder) {
        if(holder != null) {
            holder.destroy();
        }
    }

    protected void refresh(final ChannelJsonCodec.FeedPage feed) {
        this.feed = feed;
        synchronized (items) {
            // Rebuilding and notifying under the lock makes getItemCount and getItemViewType,
            // which take the same lock, wait until the list is complete.
            setFeed(feed, feed.activities);
            notifyDataSetChanged();
        }
        // Cleared after the rebuild, so the loading row of the new page can request the page after
        // it.
        this.loadRequested = false;
    }
}
