/*
 * Shows a RecyclerView list of Vimeo channels one page at a time, with a trailing loading row when
 * the result names a next page. The constructor fills the list through setAlbums. Binding the
 * loading row calls fetchAlbums, which runs a loader task on a background executor. Its callback
 * posts back through the handler to onAlbumDataChanged, which replaces the list with the new page
 * and notifies the view. The loadRequested flag keeps at most one page fetch pending, and changes
 * to albums are made while holding the list's own monitor.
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
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.viewholders.LoadingViewHolder;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.api.VimeoJson.ApiResult;
import com.brivevio.tvlink.vimeo.api.VimeoJson.Channel;
import com.brivevio.tvlink.vimeo.holders.VideoViewHolder;
import com.brivevio.tvlink.vimeo.http.VimeoRequestLoader;
import com.brivevio.tvlink.vimeo.listing.AccountPlaylistsFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * adapter for Channels
 *
*/
public class AlbumAdapter extends RecyclerView.Adapter{

    /**
     * Set when the loading row starts a fetch and cleared only after a non-null page reaches
     * onAlbumDataChanged, so rebinding the loading row does not start a second request.
     */
    private boolean loadRequested;
    private final LayoutInflater inflater;
    /**
     * Paging key for the next fetch; setAlbums updates it whenever it receives a non-null channel
     * array, even an empty one.
     */
    private String nextPage;
    /**
     * Created on the constructing thread, so that thread needs a Looper; loader callbacks post
     * through it so that list changes and notify calls run on that thread.
     */
    private final Handler handler;
    private final Resources resources;
    /**
     * Rows in display order; when a next page exists, the last entry is a blank Channel with
     * selected set, which getItemViewType turns into the loading row.
     */
    private final ArrayList<VimeoJson.Channel> albums;
    private final ImageLoader imageLoader;
    /**
     * Latest page result, handed to the loader in fetchAlbums; it is written from the loader's
     * callback thread as well as from the handler-posted update.
     */
    private VimeoJson.ApiResult albumData;
    private final int accentColor;
    private final Context context;

    private AccountPlaylistsFragment.PlaylistCallback listener;

    /**
     * callback handler for paginated channels
    */
    private final HqcpCallbacks.VimeoCallback loadCallback = new HqcpCallbacks.VimeoCallback() {

        // Runs on the loader's thread; only the albumData assignment happens here, while the list
        // update and notifyDataSetChanged are posted to the handler's thread.
        @Override
        public void onVimeoLoaded(final ApiResult data) {

            albumData = data;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onAlbumDataChanged(data.nextPage, data);
                    }
                });
            }
        }

        // A failed load posts null data, which onAlbumDataChanged ignores; loadRequested stays
        // set, so rebinding the loading row does not retry.
        @Override
        public void onLoadFailed() {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onAlbumDataChanged(null, null);
                    }
                });
            }
        }
    };

    public AlbumAdapter(final Context context,
                        final Resources resources,
                        final String nextPage,
                        final VimeoJson.ApiResult albumData,
                        final AccountPlaylistsFragment.PlaylistCallback listener,
                        final int accentColor){
        this.loadRequested = false;
        this.handler = new Handler();
        this.albums = new ArrayList<>();
        // setAlbums only uses albums, which is assigned just above, so it can run before the other
        // fields are set; albumData must be non-null or reading its channels throws.
        this.setAlbums(nextPage, albumData.channels);
        this.context = context;
        this.resources = resources;
        this.albumData = albumData;
        this.imageLoader = new ImageLoader(context);
        this.listener = listener;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.accentColor = accentColor;
    }

    public void setListener(final AccountPlaylistsFragment.PlaylistCallback listener){
        this.listener = listener;
    }

    /**
     * Replaces the whole list with one page rather than appending to it. Null or empty channels
     * clear the list, and any non-null array updates nextPage. Three channels with next "p2" leave
     * four entries, the fourth being the placeholder, so getItemCount is 4 and position 3 has view
     * type 1.
     */
    private void setAlbums(String next, VimeoJson.Channel[] channels){
        boolean invalid = channels == null || albums == null;
        if(!invalid){
            final int size = channels.length;
            final boolean hasNext = null != next && next.length() > 0;
            this.nextPage = next;
            if(size > 0) {
                synchronized (albums) {
                    albums.clear();
                    Collections.addAll(albums, channels);
                    if(hasNext){
                        VimeoJson.Channel h = new VimeoJson.Channel();
                        h.selected = true;
                        albums.add(h);
                    }
                }
            }else{
                invalid = true;
            }
        }
        // Reached for a null or empty channel array; the list ends up empty, with no loading row.
        if(invalid && albums != null){
            //  reset or clear the list
            synchronized (albums){
                albums.clear();
            }
        }
    }

    @Override
    public int getItemCount(){
        int outgoing = 0;
        if(albums != null){
            synchronized (albums){
                outgoing = albums.size();
            }
        }
        return outgoing;
    }

    /**
     * Any entry whose selected flag is true is drawn as the loading row (type 1); all others use
     * the video holder (type 0).
     */
    @Override
    public int getItemViewType(int position) {
        int outgoing = 0;
        if(albums != null){
            synchronized (albums){
                outgoing = albums.get(position).selected ? 1 : 0;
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

    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder) {
       releaseViewHolder((BaseViewHolder) holder);
    }

    /**
     * loads the data for "more"
    */
    private void fetchAlbums(String nextKey){
        // Builds a loader from the app-wide cache store and favourites and runs its task on a new
        // single-thread executor. shutdown lets that thread end once the task finishes, and the
        // result comes back through loadCallback.
        if(context != null) {
            final ExtendedApp c = ((ExtendedApp) context.getApplicationContext());
            final VimeoRequestLoader l = new VimeoRequestLoader(context);
            l.prepare(c.getVimeoCacheStore(), (byte) 8, null, nextKey, albumData, true);
            final Runnable r = l.createTask(c.getVimeoCacheStore(), loadCallback, c.getVimeoFavourites());
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(r);
            executor.shutdown();
        }
    }

    public void bindItem(final BaseViewHolder h, final int _pos){
        // The bounds check reads the size before taking the lock; inside it, getItemViewType takes
        // the same monitor again, which Java's reentrant locks allow.
        if(albums != null && _pos >= 0 && _pos < albums.size()) {
            synchronized (albums) {
                final int port = getItemViewType(_pos);
                final Channel c = albums.get(_pos);
                // The holder is cast by view type, relying on createItemHolder having built the
                // matching class for that type.
                if (port == 0) {
                    //  bind the video holder
                    final VideoViewHolder vh = (VideoViewHolder) h;
                    vh.bind(resources, imageLoader, c, listener);
                } else if (port == 1) {
                    //  bind the loading holder
                    final LoadingViewHolder lh = (LoadingViewHolder) h;
                    lh.setColor(accentColor);
                    // Binding the loading row is what starts the next fetch, and only once until a
                    // page arrives.
                    if (!loadRequested) {
                        loadRequested = true;
                        fetchAlbums(nextPage);
                    }
                }
            }
        }
    }

    /**
     * Returns null for any view type other than 0 or 1; getItemViewType only produces those two.
     */
    public BaseViewHolder createItemHolder(final ViewGroup parent, final int viewType){
        BaseViewHolder out = null;
        View itemView;

        if(viewType == 0){
            //  normal view
            itemView = inflater.inflate(R.layout.vimeo_auth_album_view_holder, parent, false);
            out = new VideoViewHolder(itemView);

        }else if(viewType == 1){
            //  loading view
            itemView = inflater.inflate(R.layout.hqcp_section_item_loading, parent, false);
            out = new LoadingViewHolder(itemView);
        }
        return out;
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

    /**
     * Ignores null data from a failed load. Otherwise the new page replaces the list, the
     * app-level album store is updated with any exception (including from the cast) swallowed, and
     * the loading flag is cleared so the next loading row can fetch again.
     */
    private void onAlbumDataChanged(String nextPage, ApiResult data){
        if (data == null) {
            return;
        }
        this.albumData = data;
        //  store the data
        if(context != null) {
            try {
                ((ExtendedApp) context.getApplicationContext()).setVimeoAlbums(data.channels);
            } catch (Exception e) {
            }
        }

        synchronized (albums) {
            setAlbums(nextPage, data.channels);
            AlbumAdapter.this.notifyDataSetChanged();
        }
        this.loadRequested = false;
    }

    /**
     * Removes the first row whose id equals the channel's id. With no header row, the list index
     * is also the adapter position passed to notifyItemRemoved. A channel with a null id, or one
     * with no match, changes nothing.
     */
    public void removeAlbum(final Channel channel){
        if(albums != null && channel != null && channel.id != null){
            synchronized (albums){
                int removeIndex = -1;
                final int size = albums.size();
                for(int i = 0; i < size; i++){
                    if(albums.get(i) != null && channel.id.equals(albums.get(i).id)){
                        removeIndex = i;
                        break;
                    }
                }

                if(removeIndex >= 0 && removeIndex < albums.size()){
                    albums.remove(removeIndex);
                    AlbumAdapter.this.notifyItemRemoved(removeIndex);
                }
            }
        }
    }
}
