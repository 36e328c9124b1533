/*
 * Turns one playlist page into RecyclerView rows, with a loading footer after the last item while
 * more pages exist. Three values tie the methods together: the items list, the stored pageToken
 * and the loadingPending flag. Every read or change of the list is synchronized on the list
 * itself. replaceItems rebuilds the list from a page, getItemViewType and createHolder choose the
 * rows, and bindHolder either binds an item or starts the next load. refreshItems is the only
 * place that clears loadingPending, so each subclass must call it whether a page arrives or fails,
 * or no further page is ever requested.
 */
package com.brivevio.tvlink.youtube.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.hqcp.callbacks2.ItemCallback;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.playlist.viewholder.PlaylistViewHolder;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.viewholders.LoadingViewHolder;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Flat item list for a playlist grid. When a next-page token exists, a trailing placeholder item
 * with isPending = true becomes the loading footer (view type 1). Binding that footer calls
 * loadMore, and subclasses answer through refreshItems.
 */
public abstract class BasePlaylistAdapter extends RecyclerView.Adapter {

    /**
     * Guarded by its own monitor wherever it is read or changed. It holds the current page's items
     * plus, when another page exists, one placeholder at the end.
     */
    private final ArrayList<JsonMapper.VideoItem> items = new ArrayList<>();
    /**
     * Given to each item row in bindHolder. setListener replaces it, and only rows bound after
     * that receive the new listener.
     */
    private ItemCallback listener;
    private final Resources resources;
    /**
     * Passed unchanged to the footer's setColor on every footer bind.
     */
    private final int loadingColor;
    private final LayoutInflater inflater;
    private final ImageLoader imageLoader;
    /**
     * Screen density in dpi, handed to each item row's bindItem.
     */
    private final int density;
    /**
     * The page token last given to replaceItems; loadMore receives it.
     */
    private String pageToken;
    /**
     * Set by the footer bind that calls loadMore and cleared only in refreshItems. Re-binding the
     * footer while a page loads therefore starts no second request.
     */
    private boolean loadingPending;

    //___________________________________________________________________________________________________
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // The cast holds because createHolder only makes BaseViewHolder subclasses for the two
        // view types getItemViewType returns.
        bindHolder((BaseViewHolder) viewHolder, position);
    }


    //___________________________________________________________________________________________________
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        return createHolder(viewGroup, i);
    }

    //___________________________________________________________________________________________________
    BasePlaylistAdapter(Context context, JsonMapper.VideoItem [] playlist, String pageToken, ItemCallback listener, int loadingColorId) {

        // Package-private, so only classes in this package can build the adapter. The first page
        // goes through replaceItems like later pages, so a token adds the footer from the start.
        this.listener = listener;
        this.resources = context.getResources();
        this.loadingColor = loadingColorId;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = new ImageLoader(context);
        this.density = context.getResources().getDisplayMetrics().densityDpi;
        replaceItems(pageToken, playlist);
    }

    //___________________________________________________________________________________________________
    public void setListener(ItemCallback listener) {

        this.listener = listener;
    }

    //___________________________________________________________________________________________________
    private void replaceItems(String pageToken, JsonMapper.VideoItem[] items) {

        // Clears before refilling, so each call replaces the whole list instead of appending. A
        // null array leaves the list empty and keeps the old token. An empty array stores the
        // token but adds no footer, because the footer is only added after at least one item is
        // copied.
        if (this.items != null) {

            synchronized (this.items) {

                this.items.clear();

                if (items != null) {

                    int itemCount = items.length;
                    // A null or zero-length token both mean no next page. For example, 10 items
                    // with a token give 11 rows; without one they give 10.
                    boolean hasNextPageToken = pageToken != null && pageToken.length() > 0;
                    this.pageToken = pageToken;

                    if (itemCount > 0) {

                        Collections.addAll(this.items, items);

                        // add "fake" item cell for loading footer view column
                        if (hasNextPageToken) {

                            // The placeholder is a blank item whose isPending flag makes
                            // getItemViewType return 1.
                            JsonMapper.VideoItem item = new JsonMapper.VideoItem();
                            item.isPending = true;
                            this.items.add(item);
                        }
                    }
                }
            }
        }
    }

    //___________________________________________________________________________________________________
    @Override
    public int getItemViewType(int position) {

        // Defaults to 0, so positions out of range and null entries are treated as item rows.
        int itemType = 0;

        if (items != null) {

            synchronized (items) {

                if (position >= 0 && position < items.size()) {

                    JsonMapper.VideoItem item = items.get(position);

                    if (item != null && item.isPending) {
                        itemType = 1;
                    }
                }
            }
        }

        return itemType;
    }

    //___________________________________________________________________________________________________
    public BaseViewHolder createHolder(ViewGroup viewGroup, int viewType) {


        // Stays null for any view type other than 0 or 1, which getItemViewType never returns.
        BaseViewHolder holder;

        // item
        if (viewType == 0) {

            View view = inflater.inflate(R.layout.hqcp_modifiable_playlist_view_holder, viewGroup, false);
            holder = new PlaylistViewHolder(view);
        }
        // loading item
        else if (viewType == 1) {

            View view = inflater.inflate(R.layout.hqcp_section_item_loading, viewGroup, false);
            holder = new LoadingViewHolder(view);
        }
        else {

            holder = null;
        }

        return holder;
    }

    //___________________________________________________________________________________________________
    public void bindHolder(BaseViewHolder viewHolder, int position) {

        // The holder's class is checked as well as the type, so a holder that does not match the
        // position's current type is left unbound.
        int cellType = getItemViewType(position);

        if (items != null) {

            synchronized (items) {

                if (cellType == 0 && viewHolder instanceof PlaylistViewHolder) {

                    PlaylistViewHolder itemViewHolder = (PlaylistViewHolder) viewHolder;

                    if (position >= 0 && position < items.size()) {

                        itemViewHolder.bindItem(resources, imageLoader, items.get(position), density, listener, R.drawable.unsubscribe_youtube);
                    }
                }
                else if (cellType == 1 && viewHolder instanceof LoadingViewHolder) {

                    LoadingViewHolder loadingViewHolder = (LoadingViewHolder) viewHolder;
                    loadingViewHolder.setColor(loadingColor);

                    // Only the first footer bind after a refresh calls loadMore. Later binds of
                    // the same footer just recolor it.
                    if (!loadingPending) {
                        loadingPending = true;
                        // Runs while holding the list's monitor, with the token stored by the last
                        // replaceItems.
                        loadMore(pageToken);
                    }
                }
            }
        }
    }

    //___________________________________________________________________________________________________
    @Override
    public int getItemCount() {

        int itemCount = 0;

        if (items != null) {

            synchronized (items) {

                itemCount = items.size();
            }
        }

        return itemCount;
    }

    //___________________________________________________________________________________________________
    public void removeItem(JsonMapper.VideoItem itemToRemove) {

        // Matches on playlistId and removes only the first matching entry. It does nothing when
        // the item or its playlistId is null, or when no entry matches.
        if (items != null && itemToRemove != null && itemToRemove.playlistId != null) {

            synchronized (items) {

                int index = -1;
                int cellCount = items.size();

                for (int iter = 0; iter < cellCount; iter++) {

                    if (items.get(iter) != null  && itemToRemove.playlistId.equals(items.get(iter).playlistId)) {
                        index = iter;
                        break;
                    }
                }

                if (index >= 0 && index < items.size()) {
                    items.remove(index);
                    // List index and adapter position are the same here, so the index is reported
                    // directly. For example, removing the third item notifies position 2.
                    notifyItemRemoved(index);
                }
            }
        }
    }

    //___________________________________________________________________________________________________
    abstract protected void loadMore(String pageToken);

    //___________________________________________________________________________________________________
    void refreshItems(String pageToken, JsonMapper.VideoItem [] items) {

        // replaceItems takes the same monitor again, which Java monitors allow.
        // notifyDataSetChanged then redraws every row, including the new footer if the page has a
        // token.
        if (this.items != null) {

            synchronized (this.items) {

                replaceItems(pageToken, items);
                notifyDataSetChanged();
            }
        }

        // Cleared after the new list is in place, so binding the new footer can call loadMore
        // again.
        loadingPending = false;
    }

    //___________________________________________________________________________________________________
}
