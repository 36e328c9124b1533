/*
 * Backs an editable RecyclerView of a playlist's videos: position 0 is a header, then one row per
 * video, with a trailing loading row when the result names a next page. Rows live in items at
 * index position minus one; setPlaylist fills them from the constructor's page and from each later
 * result. Binding the loading row calls loadMore, which runs a loader task on a background
 * executor, and loadCallback posts the result through the handler to onPlaylistUpdated, which
 * replaces items and notifies the view. Row actions reach itemListener, which filters them and
 * forwards them to the PlaylistCallback. The header's count listener is kept from its bind so that
 * setHeaderCount can use it.
 */
package com.brivevio.tvlink.vimeo.adapter2;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.hqcp.model.JsonMapper.VideoItem;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils.Bounds;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.viewholders.LoadingViewHolder;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.api.VimeoJson.ApiResult;
import com.brivevio.tvlink.vimeo.api.VimeoJson.Channel;
import com.brivevio.tvlink.vimeo.holders.MovableSectionViewHolder;
import com.brivevio.tvlink.vimeo.holders.PlaylistHeaderViewHolder;
import com.brivevio.tvlink.vimeo.http.VimeoRequestLoader;
import com.brivevio.tvlink.vimeo.listing.AccountPlaylistsFragment.PlaylistCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlaylistManagementAdapter extends RecyclerView.Adapter{

    /**
     * Screen density read once from the resources and passed to each video row's bind.
     */
    private final int densityDpi;
    private final LayoutInflater inflater;
    private final Context context;
    private final Resources resources;
    /**
     * Videos in display order, without the header; a trailing VideoItem with isPending set marks
     * the loading row.
     */
    private final ArrayList<VideoItem> items;
    /**
     * Passed only to the header holder's constructor.
     */
    private final ExtendedApp.AnimationConfig animationConfig;
    private final ImageLoader imageLoader;
    private final VimeoJson.Channel owner;
    /**
     * Request parameters given to the constructor and passed to the loader task in loadMore.
     */
    private final VimeoJson.Pair2 favourites;

    /**
     * Set when the loading row first triggers loadMore, even if loadMore returns without making a
     * request; cleared only after a non-null result arrives.
     */
    private boolean loadRequested;
    /**
     * Returned by the header holder's bind and replaced on each rebind; null until the header is
     * first bound.
     */
    private PlaylistHeaderViewHolder.CountListener headerListener;
    private final PlaylistCallback listener;
    /**
     * Bound to the constructing thread's Looper; loader results are posted through it.
     */
    private final Handler handler;
    /**
     * Latest page result, sent to the loader in loadMore and replaced on each successful update.
     */
    private VimeoJson.ApiResult playlist;
    /**
     * Paging key for loadMore; a null value stops loadMore from requesting anything.
     */
    private String nextPage;

    public PlaylistManagementAdapter(final Context context,
                                     final VimeoJson.Channel owner,
                                     final VimeoJson.ApiResult playlist,
                                     final PlaylistCallback listener,
                                     final ExtendedApp.AnimationConfig animationConfig,
                                     final VimeoJson.Pair2 requestParams){
        this.handler = new Handler();
        this.items = new ArrayList<>();
        this.context = context;
        this.resources = context.getResources();
        this.owner = owner;
        this.imageLoader = new ImageLoader(context);
        this.playlist = playlist;
        this.listener = listener;
        this.favourites = requestParams;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.animationConfig = animationConfig;
        this.densityDpi = resources.getDisplayMetrics().densityDpi;
        // Fills items from the first page. setPlaylist only touches items and nextPage, and
        // items is already assigned above.
        this.setPlaylist(playlist.nextPage, playlist.videos);
    }

    /**
     * Intercepts row actions before they reach listener. It drops selections with a null channel
     * and renames with a null channel or name, lets a null privacy through, and forwards removals
     * without null checks.
     */
    private final PlaylistCallback itemListener = new PlaylistCallback() {

        @Override
        public void onPlaylistSelected(final Channel channel) {
            if (listener != null && null != channel){
                listener.onPlaylistSelected(channel);
            }
        }

        @Override
        public void onPlaylistRenamed(final Channel channel, final String name, final String privacy) {
            if (listener != null && null != channel && null != name) {
                listener.onPlaylistRenamed(channel, name, privacy);
            }
        }

        @Override
        public void onPlaylistRemoved(final Channel channel) {
            if (listener != null) {
                listener.onPlaylistRemoved(channel);
            }
        }

        @Override
        public void onPlayVideo(final VideoItem[] movedItemArray,
                                      final VideoItem afterItemArray,
                                      final Bounds drawBounds) {

            // The forwarded array is a copy of every entry in items, not the movedItemArray
            // argument, and it includes the pending placeholder when one is at the end;
            // afterItemArray and drawBounds pass through unchanged.
            if (listener != null && null != items) {
                final int size = items.size();
                final VideoItem[] copy = new VideoItem[size];

                for (int i = 0; i < size; i++) {
                    copy[i] = items.get(i);
                }
                listener.onPlayVideo(copy, afterItemArray, drawBounds);
            }
        }

        @Override
        public void onVideoRemoved(final VideoItem video) {
            if (listener != null) {
                listener.onVideoRemoved(video);
            }
        }
    };

    /**
     * callback handler for paginated playlist videos
     */
    private final HqcpCallbacks.VimeoCallback loadCallback = new HqcpCallbacks.VimeoCallback() {

        // Runs on the loader's thread and only posts; the items change and notifyDataSetChanged
        // happen on the handler's thread.
        @Override
        public void onVimeoLoaded(final ApiResult result) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPlaylistUpdated(result);
                    }
                });
            }
        }

        // Posts a null result, which onPlaylistUpdated ignores, so loadRequested stays set and the
        // loading row does not retry.
        @Override
        public void onLoadFailed() {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPlaylistUpdated(null);
                    }
                });
            }
        }
    };

    /**
     * Replaces items with one page of videos. A null videos array leaves both items and
     * nextPage untouched, and an empty one clears items. When nextPage is non-empty, a blank
     * VideoItem with isPending set is appended as the loading placeholder.
     */
    private void setPlaylist(final String nextPage, final VideoItem[] videos){
        if (videos != null && items != null) {
            this.nextPage = nextPage;
            synchronized (items) {
                items.clear();
                final boolean hasNext = null != nextPage && nextPage.length() > 0;
                if(videos.length > 0) {
                    Collections.addAll(items, videos);
                    if(hasNext){
                        final VideoItem h = new VideoItem();
                        h.isPending = true;
                        items.add(h);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount(){
        int outgoing = 0;
        if(items != null){
            synchronized (items){
                //      items + header
                outgoing = items.size() + 1;

                // The loading placeholder, when present, is already one of the items. For example,
                // 3 videos with a next page give 3 + 1 placeholder + 1 header = 5.
            }
        }
        return outgoing;
    }

    /**
     * Position 0 is the header (type 1). Other positions map to items at position minus one: a
     * pending entry is the loading row (type 2) and any other entry is a video row (type 0). With
     * 3 videos and a next page, position 4 reads items[3], the placeholder, and gives 2. An
     * out-of-range or null entry falls back to 0, and with items null every position reports 1.
     */
    @Override
    public int getItemViewType(int position) {
        int outgoing = 1;
        if(items != null){
            synchronized (items){
                if(position == 0){
                    return 1;
                }else{
                    final int _pos = position - 1;
                    if(_pos < items.size() && items.get(_pos) != null){
                        outgoing = items.get(_pos).isPending ? 2 : 0;
                    }else{
                        outgoing = position == 0 ? 1 : 0;
                    }
                }
            }
        }
        return outgoing;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindItem((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * Forwards the selection count to the header; does nothing until the header has been bound.
     */
    public void setHeaderCount(int selected){
        if(headerListener != null){
            headerListener.onCountChanged(selected);
        }
    }

    /**
     * loads the data for "more"
    */
    private void loadMore(){
        // Needs a next-page key, a current result and an owner, whose id goes into the request.
        // The task runs only when the loader reports itself prepared and returns a non-null task;
        // it runs on a fresh single-thread executor that is shut down right after submission, so
        // its thread ends with the task.
        if(nextPage != null && playlist != null && owner != null) {
            final ExtendedApp c = ((ExtendedApp) context.getApplicationContext());
            final CacheStore s = c.getVimeoCacheStore();
            final VimeoRequestLoader l = new VimeoRequestLoader(context);
            l.prepare(s, (byte) 10, owner.id, nextPage, playlist, true);
            if (l.isPrepared()) {
                //  create the loader task
                final Runnable r = l.createTask(s, loadCallback, favourites);
                //  execute the runnable in a new thread
                if (r != null) {
                    final ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(r);
                    executor.shutdown();
                }
            }
        }
    }

    /**
     * A null result from a failed load changes nothing. Otherwise the new page replaces items
     * rather than extending them, the flag is cleared so the next loading row can fetch, and the
     * whole list is redrawn.
     */
    private void onPlaylistUpdated(ApiResult apiResult){
        if(apiResult != null){
            this.playlist = apiResult;
            loadRequested = false;
            setPlaylist(this.playlist.nextPage, apiResult.videos);
            PlaylistManagementAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Finds the first entry with the same videoId. The notified position adds one for the header,
     * so removing items index 2 notifies position 3. A null videoId or no match leaves the list
     * alone.
     */
    public void removeItem(final VideoItem item){
        if(null != item && null != items && item.videoId != null){
            synchronized (items){
                int removeIndex = -1;
                final int size = items.size();
                for(int i = 0; i < size; i++){
                    if(null != items.get(i) && item.videoId.equals(items.get(i).videoId)){
                        removeIndex = i;
                        break;
                    }
                }

                if(removeIndex >= 0){
                    items.remove(removeIndex);
                    PlaylistManagementAdapter.this.notifyItemRemoved(removeIndex + 1);
                }
            }
        }
    }

    /**
     * Dispatches on the holder's class rather than the view type. Position 0 binds only a
     * PlaylistHeaderViewHolder and keeps the count listener it returns.
     */
    public void bindItem(final BaseViewHolder h, final int pos){
        if(pos == 0){
            //  make sure we have the right holder
            if(h instanceof PlaylistHeaderViewHolder){
                headerListener = ((PlaylistHeaderViewHolder) h).bind(context, owner, resources, listener,
                        R.color.negative_deep_grey);
            }

        } else {
            final int _pos = pos - 1;
            // Binding the loading row calls loadMore once; the flag is set after the call whether
            // or not a request started.
            if (h instanceof LoadingViewHolder) {
                ((LoadingViewHolder) h).setColor(ViewHelper.getColorCompat(resources, R.color.primary_vimeo));
                if (!loadRequested) {
                    loadMore();
                    loadRequested = true;
                }
            } else if (h instanceof MovableSectionViewHolder) {
                // Video rows read from items, so the position must fall within items to be bound.
                if(null != items && _pos >= 0 && _pos < items.size() && null != items.get(_pos)) {
                    final MovableSectionViewHolder mvh = (MovableSectionViewHolder) h;
                    mvh.bind(imageLoader, items.get(_pos), densityDpi, itemListener,
                            R.drawable.unsubscribe_vimeo);
                }
            }
        }
    }

    /**
     * Each inflated layout root is cast to RelativeLayout, so these layouts need a RelativeLayout
     * root. View types 0, 1 and 2 build video, header and loading holders, and any other value
     * returns null.
     */
    public BaseViewHolder createItemHolder(final ViewGroup parent, final int viewType){
        BaseViewHolder out = null;

        if(viewType == 0){
            RelativeLayout itemView = (RelativeLayout) inflater.inflate(R.layout.hqcp_modifiable_playlist_item_view_holder,
                    parent, false);
            out = new MovableSectionViewHolder(itemView);

        } else if (viewType == 1) {
            RelativeLayout itemView = (RelativeLayout) inflater.inflate(R.layout.hqcp_playlist_management_header_view_holder,
                    parent, false);
            out = new PlaylistHeaderViewHolder(itemView, animationConfig);

        }else if(viewType == 2){
            RelativeLayout itemView = (RelativeLayout) inflater.inflate(R.layout.hqcp_section_item_loading,
                    parent, false);
            out = new LoadingViewHolder(itemView);
        }

        return out;
    }

    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder) {
       releaseViewHolder((BaseViewHolder) holder);
    }

    /**
     * releases the data associated with a viewholder
     *
     * @param h the holder
    */
    public void releaseViewHolder(final BaseViewHolder h){
        if(h != null){
            h.destroy();
        }
    }
}
