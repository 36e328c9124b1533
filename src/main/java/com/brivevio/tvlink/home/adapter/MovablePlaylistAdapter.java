package com.brivevio.tvlink.home.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.home.base.PlaylistFragment;
import com.brivevio.tvlink.home.listitems.PlaylistItemViewHolder;
import com.brivevio.tvlink.home.listitems.SinglePlaylistHeaderViewHolder;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.favorites.PlaylistStore;
import com.brivevio.tvlink.favorites.PlaylistStore.Playlist;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.recyclerviewdragdrop.TouchHelperCallback;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * adapter for a playlist with a management header at position 0 and entries at positions 1 to n;
 * drag moves are saved through PlaylistStore and reported to the listener
 */
public class MovablePlaylistAdapter extends RecyclerView.Adapter implements TouchHelperCallback.TouchHelperAdapter {

    // layout inflater
    private LayoutInflater inflater;
    private Context context;
    private Resources resources;

    // parent list
    private Playlist playlist;

    // local helpers
    private ImageLoader imageLoader;

    // app helpers
    private PlaylistFragment.PlaylistCallbacks listener;

    /**
     * passed to the header holder when it is created, not when it is bound
     */
    private ExtendedApp.AnimationConfig animationConfig;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleViewHolder((BaseViewHolder)holder);
    }

    /**
     * detach this adapter from all parents and resources
     */
    public void release() {

        // detach the inflater
        this.inflater = null;

        // detach context and resources
        this.context = null;
        this.resources = null;

        // fetch and cache queue
        if (imageLoader != null) {
            imageLoader.shutdown();
        }

        this.imageLoader = null;
        this.playlist = null;
        this.animationConfig = null;

        // detach listeners
        this.listener = null;
    }

    /**
     * attach this adapter to any given resources and listeners
     */
    public void attach(Context context, Resources resources, Playlist playlist,
                       PlaylistFragment.PlaylistCallbacks listener, ExtendedApp.AnimationConfig animationConfig) {

        // save the references to listeners / parent fragments
        this.context = context;

        // set the new resources
        this.resources = resources;

        // save the playlist
        this.playlist = playlist;

        // image loader
        this.imageLoader = new ImageLoader(context);

        // save the click listener
        this.listener = listener;

        // header animation config
        this.animationConfig = animationConfig;

        // make a new inflater
        this.inflater = context != null ? (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) : null;
    }

    public MovablePlaylistAdapter(Context context, Resources resources, Playlist playlist,
                                  PlaylistFragment.PlaylistCallbacks listener, ExtendedApp.AnimationConfig animationConfig) {

        // save the context and resources
        this.context = context;
        this.resources = resources;

        // image loader
        this.imageLoader = new ImageLoader(context);

        // pass in items and set listener
        this.playlist = playlist;
        this.listener = listener;

        // set the inflater
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // save header animation config
        this.animationConfig = animationConfig;
    }

    public BaseViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        // get a view holder for the view type
        View target;
        BaseViewHolder returnHolder;

        if (viewType == 0) {

            // normal list item
            target = inflater.inflate(R.layout.movable_media_item_view_holder, parent, false);
            returnHolder = new PlaylistItemViewHolder((CardView)target);
        }
        else if (viewType == 1) {

            // header item
            target = inflater.inflate(R.layout.single_playlist_management_header_view_holder, parent, false);
            returnHolder = new SinglePlaylistHeaderViewHolder((RelativeLayout)target, this.animationConfig);
        }
        else {
            target = null;
            returnHolder = null;
        }

        return returnHolder;
    }

    /**
     * clicks report the entry rather than a position, so the index is looked up at click time and
     * stays correct after moves and removals
     */
    private final PlaylistItemViewHolder.PlaylistItemListener itemListener = new PlaylistItemViewHolder.PlaylistItemListener() {

        @Override
        public void onItemClicked(MediaItem entry) {

            // get the position
            int position = indexOfItem(entry);

            // determine the position of the clicked item
            if (listener != null && position >= 0) {
                listener.onEntryClicked(playlist, position);
            }
        }

        @Override
        public void onRemoveClicked(MediaItem entry) {

            int position = indexOfItem(entry);

            // let the listener know
            if (listener != null && position >= 0) {
                listener.onEntryRemoved(position);
            }
        }
    };

    /**
     * get the index of the item matching the entry
     */
    private int indexOfItem(MediaItem target) {

        // safety check
        if (target != null && this.playlist != null && this.playlist.entries != null) {

            // first match by equals wins, so duplicate entries resolve to the lowest index;
            // returns -1 when nothing matches
            final int s = this.playlist.entries.length;

            if (s > 0) {

                for (int i = 0; i < s; i++) {
                    if (target.equals(this.playlist.entries[i])) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * bind to a view holder
     */
    public void bindItem(BaseViewHolder holder, int position) {

        if (position == 0) {

            // bind to playlist management header
            if (holder instanceof SinglePlaylistHeaderViewHolder) {
                ((SinglePlaylistHeaderViewHolder)holder).bind(this.context, this.playlist, this.context.getResources(), this.listener);
            }
        }
        else {

            // skip the header
            position -= 1;

            // bind to the playlist item view holder
            if (holder instanceof PlaylistItemViewHolder && this.playlist != null && this.playlist.entries != null) {
                if (position >= 0 && position < this.playlist.entries.length) {

                    ((PlaylistItemViewHolder)holder).configure(this.imageLoader, this.playlist.entries[position], this.context, this.resources, this.itemListener);
                }
            }
        }
    }

    @Override public int getItemCount() {
        if (this.playlist != null && this.playlist.entries != null) {
            // the header is always counted, e.g. 3 entries give 4 rows; with no playlist or
            // entries there are 0 rows, header included
            return this.playlist.entries.length+1;
        }
        else {
            return 0;
        }
    }

    @Override public int getItemViewType(int position) {
        // 1 is the header and 0 an entry; must match inflateViewHolder
        return position == 0 ? 1 : 0;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {

        // ignore header
        if (fromPosition > 0 && toPosition > 0) {

            // ignore header
            int from = fromPosition - 1;
            int to = toPosition - 1;

            int s;

            if (playlist != null && playlist.entries != null) {
                s = playlist.entries.length;
            }
            else {
                s = 0;
            }

            // from and to are already 0 or more here, so only the upper bound needs checking
            if (s > 0 && from < s && to < s) {

                // move the entry
                playlist = PlaylistStore.moveEntry(context, playlist, from, to);

                // let the main list know about changes
                if (listener != null) {
                    listener.onPlaylistUpdated(playlist);
                }

                // update items
                notifyItemMoved(fromPosition, toPosition);
            }
        }
    }

    /**
     * a swipe dismiss makes no change to the playlist
     */
    @Override
    public void onItemDismiss(int position) {

    }

    /**
     * remove the item at the position specified
     */
    public void removeItem(int position) {
        // position is an entry index; its row sits at position + 1 because of the header
        playlist = PlaylistStore.removeEntry(context, playlist, position);

        // update
        this.notifyItemRemoved(position+1);

        // dataset changed
        if (listener != null) {
            // a playlist emptied by this removal asks for a refresh instead of a change report; a
            // null playlist counts as changed
            if (playlist != null && playlist.entries != null && playlist.entries.length == 0) {
                listener.onRefreshRequested();
            }
            else {
                listener.onPlaylistChanged();
            }
        }
    }

    /**
     * clean up the view holder before it is recycled
     */
    public void recycleViewHolder(BaseViewHolder holder) {
        if (holder != null) {
            holder.destroy();
        }
    }
}
