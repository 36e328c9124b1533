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
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks.VimeoCallback;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.vimeo.browse.VimeoBrowseFragment.SelectionListener;
import com.brivevio.tvlink.vimeo.holders2.SectionViewHolder;
import com.brivevio.tvlink.vimeo.api.VimeoJson.ApiResult;
import com.brivevio.tvlink.vimeo.api.VimeoJson.Channel;
import com.brivevio.tvlink.vimeo.api2.VimeoRequest;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.viewholders.LoadingViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Channel list for an album. A trailing hidden Channel acts as a sentinel: it shows a spinner and
 * fetches the next page when bound.
 */
public class VimeoAlbumAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private final ArrayList<Channel> items = new ArrayList<Channel>();  // constant
    private final ImageLoader imageLoader;                              // constant
    private final LayoutInflater inflater;                              // constant
    private final Context context;                                      // constant
    private final Resources resources;                                  // constant
    /**
     * Bound to the constructing thread's Looper, so posted results run on that thread.
     */
    private final Handler handler = new Handler();                      // constant
    private final String userId;                                        // constant
    private final byte sourceType;                                      // constant
    private final int loadingColor;                                     // constant
    private String nextPage;
    private ApiResult album;
    private SelectionListener clickListener;
    private boolean loadPending = false;

    /**
     * create new instance of this class. this adapter is specifically meant to be
     * used only for albums with each sub item being a channel instance.
     * @param context Android context
     * @param resources application resources
     * @param sourceType original source type
     * @param userId original user id
     * @param nextPage next page, a loading item is appended when set
     * @param album api instance
     * @param clickListener click listener for the object
     * @param loadingColor color to display for list spinner
     */
    public VimeoAlbumAdapter(Context context, Resources resources, byte sourceType, String userId, String nextPage,
                             ApiResult album, SelectionListener clickListener, int loadingColor) {
        // Runs before the other fields are set; it touches only items and nextPage. album must
        // be non-null because channels is read here.
        updateItems(nextPage, album.channels);
        this.context = context;
        this.resources = resources;
        this.album = album;
        this.sourceType = sourceType;
        this.userId = userId;
        this.imageLoader = new ImageLoader(context);
        this.clickListener = clickListener;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.loadingColor = loadingColor;
    }

    /**
     * adds a click listener to any element on the display screen
     * @param listener adapter listener to associate
     */
    public void setItemClickListener(SelectionListener listener) {
        this.clickListener = listener;
    }

    /**
     * remove all items from the existing list and replace them with the newly
     * passed in data set
     * @param nextPage next page
     * @param albums data set to place in the list
     */
    private void updateItems(String nextPage, Channel[] albums) {

        int size = 0;
        boolean isSet = false;
        // A non-empty nextPage appends the loading sentinel.
        boolean hasTitle = (nextPage != null && nextPage.length() > 0);

        // null checks
        if (albums != null && items != null) {

            size = albums.length;
            this.nextPage = nextPage;

            // An empty or null array clears the list completely, so no sentinel is added even with
            // a title, which ends paging.
            if (size > 0) {

                synchronized (items) {

                    // clear previous entries in associated array list
                    items.clear();

                    // update array list with passed in data elements
                    Collections.addAll(items, albums);

                    // if a title is set append the loading item for this adapter
                    if (hasTitle) {

                        Channel secItem = new Channel();
                        // The selected flag is what makes getItemViewType return 1 for this entry.
                        secItem.selected = true;   // mark as special

                        items.add(secItem);
                    }
                }
            }

            // empty data set so clear the list
            else {
                isSet = true;
            }
        }

        // set as empty
        else {
            isSet = true;
        }

        if (isSet && items != null) {
            synchronized (items) {

                // clear previous entries in associated array list
                items.clear();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {

        // lock so list stays in right order
        int viewType;

        if (items != null) {
            synchronized (items) {
                // Type 1 is the hidden sentinel and type 0 is a channel. An out-of-range position
                // throws here.
                viewType = (items.get(position).selected) ? 1 : 0;
            }
        }

        else {
            viewType = 0;
        }

        return viewType;
    }

    /**
     * get the services required to fetch the desired album
     * @param nextPage value passed on with the request
     */
    private void fetchAlbum(String nextPage) {

        if (context != null) {

            // request api result
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            VimeoRequest vr = new VimeoRequest(context);
            // nextPage is passed on as the request value.
            vr.configure(app.getVimeoCacheStore(), sourceType, userId, nextPage, album, true);
            Runnable task = vr.createTask(app.getVimeoCacheStore(), albumCallback, app.getVimeoFavourites());
            // Each fetch runs on its own newly created single-thread executor.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(task);
            executor.shutdown();
        }
    }

    @Override
    public int getItemCount() {

        int size;

        if (items != null) {
            synchronized (items) {
                size = items.size();
            }
        }

        else {
            size = 0;
        }

        return size;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        BaseViewHolder holder = null;

        // create normal view holder
        if (viewType == 0) {

            view = inflater.inflate(R.layout.vimeo_album_view_holder, parent, false);
            holder = new SectionViewHolder(view);
        }

        // create special views based on position
        else if (viewType == 1) {

            view = inflater.inflate(R.layout.hqcp_section_item_loading, parent, false);
            holder = new LoadingViewHolder(view);
        }

        // A view type other than 0 or 1 returns null.
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder viewHolder, int position) {

        // null checks
        if (items == null || position < 0 || position >= items.size()) { return; }

        synchronized (items) {

            // get type
            int type = getItemViewType(position);

            // cast to generic instance
            Channel channel = items.get(position);

            // bind the provided data for the desired elements to the give list views for use
            if (type == 0) {

                ((SectionViewHolder) viewHolder).bind(resources, imageLoader, position, channel, itemClickListener);
            }

            else if (type == 1) {

                ((LoadingViewHolder) viewHolder).setColor(this.loadingColor);

                // Rebinding the sentinel while a fetch is running must not start another one. The
                // flag is cleared only in onAlbumLoaded.
                if (!loadPending) {
                    loadPending = true;
                    this.fetchAlbum(this.nextPage);
                }
            }
        }
    }

    @Override
    public void onViewRecycled(BaseViewHolder holder) {
        if (holder != null) {
            holder.destroy();
        }
    }

    private void onAlbumLoaded(String nextPage, ApiResult album) {
        this.album = album;
        synchronized (items) {
            // The list is replaced by the new page's channels, not appended to.
            updateItems(nextPage, (album != null) ? album.channels : null);
            this.notifyDataSetChanged();
        }
        // Reset after the list update so the next bound sentinel can fetch again.
        this.loadPending = false;
    }

    private final VimeoCallback albumCallback = new VimeoCallback() {

        @Override
        public void onVimeoLoaded(final ApiResult album) {
            // Assigned on the callback's thread, then again on the handler thread inside
            // onAlbumLoaded.
            VimeoAlbumAdapter.this.album = album;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // update list with new items
                        onAlbumLoaded(album.nextPage, album);
                    }
                });
            }
        }

        @Override
        public void onLoadFailed() {

            // no result so clear the list
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Null title and album empty the list and reset loadPending.
                        onAlbumLoaded(null, null);
                    }
                });
            }
        }
    };

    /**
     * click listener to associate to all elements produced by this adapter
     */
    private final BaseViewHolder.SimpleItemClickListener itemClickListener =
            new BaseViewHolder.SimpleItemClickListener() {

        @Override
        public void onClick(int position) {

            Channel selectedChannel;

            // null check
            if (items != null) {

                // lock and get base value
                synchronized (items) {

                    // Checked under the lock because the list may be replaced between bind and
                    // click.
                    if (position >= 0 && position < items.size() && clickListener != null) {

                        // get selected item
                        selectedChannel = items.get(position);

                        // notify listener of the selection
                        clickListener.onAlbumSelected(selectedChannel);
                    }
                }
            }
        }
    };
}
