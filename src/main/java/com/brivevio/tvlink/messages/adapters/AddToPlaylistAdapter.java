package com.brivevio.tvlink.messages.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.mediaholders.CreatePlaylistViewHolder;
import com.brivevio.tvlink.mediaholders.PlaylistItemViewHolder;
import com.brivevio.tvlink.ui.UnifiedListItem;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * contains the source code for the recyclerview playlist adapter.
 *
 * <b>extends:</b>
 * <p>
 *  RecyclerView.Adapter
 * </p>
 */
public class AddToPlaylistAdapter
        extends RecyclerView.Adapter {

    /**
     * contains the inflater service.
     */
    private LayoutInflater inflater;

    /**
     * stores a handle of this context.
     */
    private Context context;

    /**
     * stores a handle of the resources object and must be non-nulled upon destroy().
     */
    private Resources resources;

    /**
     * contains the item click listener.
     */
    private PlaylistSelectionListener listener;

    /**
     * contains the items that will actually display in this adapter.
     */
    private final UnifiedListItem [] items;

    /**
     * always 0 and not read.
     */
    private final int headerCount = 0;

    /**
     * contains header boolean.
     */
    private boolean hasHeader = false;

    /**
     * listener that supports navigation upon item clicks or item button clicks.
     */
    public interface PlaylistSelectionListener {

        /**
         * supports playlist selection
         *
         * @param playlistIndex contains the selected item index.
         */
        public void onPlaylistSelected(int playlistIndex);

        /**
         * supports the creation of a new local playlist.
         */
        public void onNewPlaylistRequested();
    }

    /**
     * instantiates the playlist adapter.
     */
    public AddToPlaylistAdapter(Context context, UnifiedListItem [] items,
                                PlaylistSelectionListener listener, boolean hasHeader) {
        super();
        this.items = items;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
        this.context = context;
        this.hasHeader = hasHeader;
        this.resources = context.getResources();
    }

    /**
     * nulls class members upon completion.
     */
    public void release() {
        this.inflater = null;
        this.context = null;
        this.resources = null;
        this.listener = null;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        final BaseViewHolder holder0 = (BaseViewHolder)holder;

        if (holder0 != null) {
            recycleHolder(holder0);
        }
    }

    /**
     * destroys the holder upon completion. all but non-view members must be non-nulled.
     * @param holder contains the view holder base object.
     */
    public void recycleHolder(BaseViewHolder holder) {
        if (holder != null) {
            holder.destroy();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * used to return the view type at the specified index.
     *
     * @param index contains the index of the item in the adapter.
     *
     * @return int
     */
    @Override
    public int getItemViewType(int index) {
        return hasHeader && index == 0 ? 0 : 1;
    }

    /**
     * instantiates a new BaseViewHolder object.
     *
     * @param parent contains the ViewGroup container.
     * @param viewType contains the viewholder type.
     *
     * @return BaseHolder
     */
    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        final BaseViewHolder holder;

        // determine the queueType and return the appropriate view.
        if (viewType == 0) {
            final View view = inflater.inflate(R.layout.add_to_local_playlist_create_new_view_holder, parent, false);
            holder = new CreatePlaylistViewHolder(view);
        }
        else {
            final View view = inflater.inflate(R.layout.add_to_local_playlist_view_holder, parent, false);
            holder = new PlaylistItemViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder) holder, position);
    }

    /**
     * binds the view holder to the view.
     *
     * @param holder contains the view holder.
     * @param index contains the index to bind in the adapter.
     */
    public void bindHolder(BaseViewHolder holder, int index) {

        if (hasHeader && index == 0) {
            ((CreatePlaylistViewHolder)holder).bind(resources, listener,
                    R.string.new_playlist);
        }
        else {
            if (hasHeader) {
                index--;
            }

            if (items != null && index >= 0 && index < items.length) {
                ((PlaylistItemViewHolder) holder).bind(context, resources, index,
                        items[index],(index == 0 && !hasHeader),
                        (index == items.length - 1), listener);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.length + (hasHeader ? 1 :  0) : 0;
    }
}
