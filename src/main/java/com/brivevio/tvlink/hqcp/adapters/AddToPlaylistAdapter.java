/*
 * Backs a list for choosing a playlist to add to. Row 0 is a create-new entry, and every later row
 * shows one entry of menuItems, which is built once in the constructor from the given playlists
 * and token. getItemViewType maps each position to a type, createItemViewHolder inflates the
 * matching holder, and bindViewHolder fills it. The first row gets selectionListener directly, and
 * the playlist rows share clickListener, which reports their selections back through the same
 * listener.
 */
package com.brivevio.tvlink.hqcp.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.hqcp.fragment.RemotePlaylistFragment;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.playlist.viewholder.CreatePlaylistViewHolder;
import com.brivevio.tvlink.hqcp.playlist.viewholder.RemotePlaylistViewHolder;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.vimeo.holders.AlbumAddViewHolder;

public class AddToPlaylistAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final Resources resources;
    /**
     * Chooses which holder and layout the create-new row at position 0 uses; the playlist rows
     * look the same in both modes.
     */
    private final boolean vimeoMode;
    private final MediaItem[] menuItems;
    private final RemotePlaylistFragment.RemotePlaylistListener selectionListener;
    private final LayoutInflater inflater;
    private final ImageLoader imageLoader;

    public AddToPlaylistAdapter(final Context context, final JsonMapper.VideoItem[] playlists,
                                final RemotePlaylistFragment.RemotePlaylistListener selectionListener,
                                final byte playlistToken, final boolean vimeoMode) {
        this.resources = context.getResources();
        // menuItems is final and nothing here replaces it, so a different set of playlists needs a
        // new adapter.
        this.menuItems = MediaItem.fromHqcpItems(resources, playlists, playlistToken);
        this.selectionListener = selectionListener;
        this.context = context;
        this.vimeoMode = vimeoMode;
        this.imageLoader = new ImageLoader(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is type 1, the create-new row; every position above it is type 0, a playlist
        // row.
        return(position > 0 ? 0 : 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return(createItemViewHolder(parent, viewType));
    }
    public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Only types 0 and 1 come from getItemViewType; any other value would leave holder null.
        BaseViewHolder holder = null;
        if(viewType == 1) {
            if(vimeoMode) {
                View item = inflater.inflate(R.layout.vimeo_albums_new_watchlater_view_holder, parent, false);
                holder = new AlbumAddViewHolder(item);
            }
            else {
                View item = inflater.inflate(R.layout.add_to_local_playlist_create_new_view_holder, parent, false);
                holder = new CreatePlaylistViewHolder(item);
            }
        }
        else if(viewType == 0) {
            View item = inflater.inflate(R.layout.remote_playlist_view_holder, parent, false);
            holder = new RemotePlaylistViewHolder(item);
        }
        return(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder)holder, position);
    }
    public void bindViewHolder(BaseViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if(viewType == 1) {
            if(vimeoMode) {
                // Binding is skipped unless the holder is the kind this mode creates for the first
                // row.
                if(holder != null && holder instanceof AlbumAddViewHolder) {
                    ((AlbumAddViewHolder)holder).bind(context.getResources(), selectionListener);
                }
            }
            else {
                if(holder != null && holder instanceof CreatePlaylistViewHolder) {
                    ((CreatePlaylistViewHolder)holder).bind(context, selectionListener);
                }
            }
        }
        else if(viewType == 0) {
            RemotePlaylistViewHolder holder1 = (RemotePlaylistViewHolder) holder;
            // Row 0 is the create-new entry, so playlist rows are shifted by one: with 3 playlists
            // the count is 4, and position 2 binds menuItems[1].
            final int offsetPosition = position - 1;
            holder1.bind(resources, imageLoader, menuItems[offsetPosition], offsetPosition, clickListener);
        }
    }

    /**
     * Shared by all playlist rows; it passes on the index the holder reports and drops the click
     * when no listener was given.
     */
    private final BaseViewHolder.SimpleItemClickListener clickListener = new BaseViewHolder.SimpleItemClickListener() {
        @Override
        public void onClick(int position) {
            if(selectionListener != null) {
                selectionListener.onPlaylistSelected(position);
            }
        }
    };

    @Override
    public int getItemCount() {
        // Adds one row for the create-new entry; a null menuItems gives an empty list with not
        // even that row.
        return(menuItems != null ? menuItems.length + 1 : 0);
    }
}
