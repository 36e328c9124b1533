package com.brivevio.tvlink.messages.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.messages.QueueFragment;
import com.brivevio.tvlink.mediaholders.QueueItemViewHolder;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.recyclerviewdragdrop.TouchHelperCallback;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collections;

/**
 * contains the source code for the recyclerview queue adapter.
 *
 * <b>extends:</b>
 * <p>
 *  RecyclerView.Adapter
 * </p>
 *
 * <b>contains:</b>
 * <p>
 *  BaseViewHolder.MediaRecordClickListener
 *  TouchHelperCallback.TouchHelperAdapter
 * </p>
 */
public class QueueAdapter
        extends RecyclerView.Adapter
        implements TouchHelperCallback.TouchHelperAdapter {

    /**
     * contains the inflater service
     */
    private LayoutInflater inflater;

    /**
     * stores a handle of this context
     */
    private Context context;

    /**
     * stores a handle of the resources object and must be non-nulled upon destroy()
     */
    private Resources resources;

    /**
     * contains the image loader object.
     */
    private ImageLoader imageLoader;

    /**
     * contains the user-supplied action listener.
     */
    private QueueFragment.QueueListener clickCallback;

    /**
     * contains the callback notified after an item has been moved or swiped.
     */
    private QueueFragment.ItemActionListener moveCallback;

    /**
     * contains the items that will actually display in this adapter
     */
    private ArrayList<MediaItem> items;

    /**
     * instantiates the queue adapter.
     */
    public QueueAdapter(Context context, Resources resources, ArrayList<MediaItem> items,
            LayoutInflater inflater, QueueFragment.QueueListener clickCallback,
            QueueFragment.ItemActionListener moveCallback) {
        super();
        this.context = context;
        this.items = items;
        this.resources = resources;
        this.imageLoader = new ImageLoader(context);
        this.inflater = inflater;
        this.clickCallback = clickCallback;
        this.moveCallback = moveCallback;
    }

    /**
     * nulls class members upon completion
     */
    public void release() {
        this.items  = null;
        this.context    = null;
        this.resources = null;

        if (imageLoader != null) {
            imageLoader.shutdown();
        }

        this.imageLoader    = null;
        this.inflater       = null;
        this.clickCallback  = null;
        this.moveCallback   = null;
    }

    /**
     * handles clicks on queue items and passes the item's index to the click callback.
     */
    private final BaseViewHolder.MediaRecordClickListener clickListener =
            new BaseViewHolder.MediaRecordClickListener() {

                @Override
                public void onClick(MediaItem item) {
                    if (item != null) {
                        int index = indexOf(item);

                        if (clickCallback != null && items != null && items.size() > 0 &&
                                index >= 0 && index < items.size()) {
                            clickCallback.onItemSelected(index);
                        }
                    }
                }
            };

    /**
     * locates a media item in this adapter.
     *
     * @param item contains the media item.
     *
     * @return int
     */
    private int indexOf(MediaItem item) {
        int index = -1;

        if (items != null && item != null && item.path != null) {
            int len = items.size();

            for (int i=0; i<len; i++) {
                MediaItem child = items.get(i);

                if (child != null && child.type == item.type &&
                        child.path != null && child.path.equals(item.path)) {
                    return i;
                }
            }
        }

        return index;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        final BaseViewHolder holder0 = (BaseViewHolder)holder;

        if (holder0 != null) {
            recycleHolder(holder0);
        }
    }

    /**
     * destroys the holder upon completion. all but non-view members must be non-nulled
     *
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
     * instantiates a new BaseViewHolder object
     * @param parent contains the ViewGroup container.
     * @param viewType contains the viewholder type
     *
     * @return BaseHolder
     */
    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.queue_item_text, parent, false);
        final BaseViewHolder holder = new QueueItemViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder) holder, position);
    }

    /**
     * binds the view holder to the view
     *
     * @param holder contains the view holder
     * @param index contains the index to bind in the adapter
     */
    public void bindHolder(BaseViewHolder holder, int index) {

        if (holder instanceof QueueItemViewHolder) {
            ((QueueItemViewHolder) holder).bind(context, imageLoader,
                    items.get(index), index, resources, clickListener);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * returns the queue items currently in this adapter.
     *
     * @return MediaItem array, or null if there are no items
     */
    public MediaItem [] getItems() {
        MediaItem [] items0 = null;

        if (items != null) {
            int len = items.size();
            items0 = new MediaItem[len];

            for (int i=0; i<len; i++) {
                items0[i] = items.get(i);
            }
        }
        return items0;
    }

    /**
     * called to append an item to this adapter.
     *
     * @param item contains the item object.
     */
    public void addItem(MediaItem item) {
        if (items != null) {
            items.add(item);
            notifyItemInserted(items.size() - 1);
        }
    }

    /**
     * used to support moving items in this adapter.
     *
     * @param fromIndex contains the index of the array where the item currently exists.
     * @param toIndex contains the index of the array to where the item should move.
     */
    @Override
    public void onItemMove(int fromIndex, int toIndex) {
        notifyItemMoved(fromIndex, toIndex);

        if (moveCallback != null && items != null) {
            if (fromIndex >= 0 && fromIndex < items.size() &&
                    toIndex >= 0 && toIndex < items.size()) {
                Collections.swap(items, fromIndex, toIndex);
            }
            moveCallback.onItemSwapped(fromIndex, toIndex);

        }
    }

    /**
     * used to support swiping (dismissing) an item at the specified index.
     *
     * @param position contains the index of the item in the container to remove.
     */
    @Override
    public void onItemDismiss(int position) {
        notifyItemRemoved(position);

        if (moveCallback != null && items != null) {

            if (position >= 0 && position < items.size()) {
                items.remove(position);
                moveCallback.onItemDismissed(position);
            }
        }
    }
}
