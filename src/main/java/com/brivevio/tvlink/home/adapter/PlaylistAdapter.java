package com.brivevio.tvlink.home.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.home.listitems.AddToPlaylistItemViewHolder;
import com.brivevio.tvlink.ui.UnifiedListItem;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * adapter with one row per array entry and no header, so adapter position equals array index
 */
public class PlaylistAdapter extends RecyclerView.Adapter {

    // layout inflater
    private LayoutInflater inflater;
    private Context context;
    private Resources resources;

    // parent list
    private final UnifiedListItem[] items;

    // listener
    private OnItemSelectedListener listener;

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

        // detach listeners
        this.listener = null;
    }

    /**
     * attach this adapter to the listener and reestablish resources
     */
    public void attach(Context context, OnItemSelectedListener listener) {

        // save the references to listeners / parent fragments
        this.context = context;
        this.listener = listener;

        // set the new resources
        this.resources = context != null ? context.getResources() : null;

        // make a new inflater
        this.inflater = context != null ? (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) : null;
    }

    /**
     * unlike attach, this needs a non-null context, which is used directly for the inflater and
     * resources
     */
    public PlaylistAdapter(Context context, UnifiedListItem[] items, OnItemSelectedListener listener) {

        // save the items and the inflater
        this.items = items;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;

        // save the context and resources
        this.context = context;
        this.resources = context.getResources();
    }

    /**
     * set the displaytext at the index specified
     */
    public void updateDisplayText(int index, String text) {
        if (items != null && text != null) {
            // a null text or an index outside the array changes nothing and sends no notify
            if (index >= 0 && index < items.length) {
                // the array is changed in place, so the caller holding the same array sees the new
                // text too
                items[index].displayText = text;
                notifyItemChanged(index);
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

    /**
     * create the view holder
     */
    public BaseViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // there is a single row layout, so viewType is not used
        View target = inflater.inflate(R.layout.home_playlist_view_holder, parent, false);
        return new AddToPlaylistItemViewHolder(target);
    }

    /**
     * bind to the view holder
     */
    public void bindItem(BaseViewHolder holder, int position) {
        if (items != null && position >= 0 && position < items.length) {
            AddToPlaylistItemViewHolder castHolder = (AddToPlaylistItemViewHolder)holder;
            // flags for the first and last rows; with one item both are true
            castHolder.configure(context, resources, position, items[position], position == 0, position == items.length-1, listener);
        }
    }

    @Override public int getItemCount() {
        return items != null ? items.length : 0;
    }

    /**
     * interface for handling user selection on the playlist item
     */
    public interface OnItemSelectedListener {

        /**
         * the user has selected the playlist item at the index specified
         */
        void onItemSelected(int index);
    }
}
