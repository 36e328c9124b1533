/*
 * Shows the play queue as a header row followed by one movable card per MediaItem in queue. Taps
 * and remove buttons on cards come back through mediaListener, which finds the item's index with
 * MediaItemHelper.isSameItem. It then either reports that index to QueueCallbacks or removes the
 * item. Drag moves and removals go through the ExtendedApp application object, and the list it
 * returns replaces queue. The header holder, kept as a CountListener after it is bound, is told
 * the new size after a removal. The adapter makes its own ImageLoader. After release shuts the
 * loader down and drops the context, item rows are no longer configured, because bindHolder
 * requires both.
 */
package com.brivevio.tvlink.home.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.data.MediaItemHelper;
import com.brivevio.tvlink.home.base.QueueFragment.QueueCallbacks;
import com.brivevio.tvlink.home.listitems.PlaylistItemViewHolder;
import com.brivevio.tvlink.home.listitems.PlaylistItemViewHolder.PlaylistItemListener;
import com.brivevio.tvlink.home.listitems.QueueHeaderViewHolder;
import com.brivevio.tvlink.home.listitems.QueueHeaderViewHolder.CountListener;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.recyclerviewdragdrop.TouchHelperCallback;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

import java.util.ArrayList;

/**
 * adapter to display queue data from a list of media items
 */
public class QueueAdapter extends RecyclerView.Adapter implements TouchHelperCallback.TouchHelperAdapter
{
    private ArrayList<MediaItem> queue;
    private Context context;
    /**
     * Set each time the header row is bound; until then, removals update no count.
     */
    private CountListener queueHeader;
    private final Resources resources;
    private LayoutInflater inflater;
    private QueueCallbacks queueListener;
    private ImageLoader imageLoader;
    /**
     * Passed only to the header holder when it is configured.
     */
    private final ExtendedApp.AnimationConfig appSettings;
    /**
     * Read only when the header is bound, so a change made through setSaveVisible shows on the
     * next header bind.
     */
    private boolean saveVisible;
    /**
     * One listener shared by every item holder; it receives the item rather than a row position
     * and resolves the index itself.
     */
    private final PlaylistItemListener mediaListener = new PlaylistItemListener()
    {
        @Override
        public void onItemClicked(MediaItem item)
        {
            // A click reports the item's queue index through onItemClicked. The queue itself is
            // not changed here.
            int index = QueueAdapter.this.indexOf(item);
            if(queueListener != null && index >= 0)
                queueListener.onItemClicked(index);
        }

        @Override
        public void onRemoveClicked(MediaItem item)
        {
            // The first queue entry matching by isSameItem is removed; an item no longer in the
            // queue is ignored.
            int index = QueueAdapter.this.indexOf(item);
            if(index >= 0)
                QueueAdapter.this.removeItem(index);
        }
    };

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        recycleHolder((BaseViewHolder) holder);
    }

    public void release()
    {
        // resources and queue are kept, so the row count stays the same while item rows stop being
        // configured.
        context = null;
        inflater = null;
        queueListener = null;
        if(imageLoader != null)
            imageLoader.shutdown();
        imageLoader = null;
    }

    /**
     * context must be non-null here, because resources and the inflater are read from it.
     * showHeader only sets the initial saveVisible, and row 0 is a header regardless.
     */
    public QueueAdapter(ExtendedApp.AnimationConfig appSettings, Context context, ArrayList<MediaItem> queue,
                        QueueCallbacks listener, boolean showHeader)
    {
        this.appSettings = appSettings;
        this.context = context;
        this.resources = context.getResources();
        inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.queue = queue;
        queueListener = listener;
        this.saveVisible = showHeader;
        imageLoader = new ImageLoader(context);
    }

    public void setSaveVisible(boolean show)
    {
        this.saveVisible = show;
    }

    @Override
    public int getItemViewType(int position)
    {
        // 1: header, 0: queue item
        if(position > 0)
            return 0;
        else
            return 1;
    }

    //===========================
    //  abstract parent related
    //===========================

    public BaseViewHolder createHolder(ViewGroup parent, int viewType)
    {
        // getItemViewType returns only 0 or 1, so each row gets one of the two holders built
        // below.
        BaseViewHolder holder = null;
        View itemView;

        switch(viewType)
        {
            case 1:
                itemView = inflater.inflate(R.layout.home_queue_header_view_holder,
                        parent, false);
                holder = new QueueHeaderViewHolder(itemView);
                break;

            case 0:
                CardView cv = (CardView) inflater.inflate(R.layout.movable_media_item_view_holder,
                        parent, false);
                holder = new PlaylistItemViewHolder(cv);
                break;
        }

        return holder;
    }

    /**
     * Linear scan that returns the first match; a null item, a null queue or no match gives -1.
     * For example, a match at the third entry returns 2.
     */
    private int indexOf(MediaItem m)
    {
        if(m != null && queue != null)
        {
            int length = queue.size();

            if(length > 0)
            {
                for(int index = 0; index < length; index++)
                {
                    if(MediaItemHelper.isSameItem(queue.get(index), m))
                    {
                        return index;
                    }
                }
            }
        }

        return -1;
    }

    public void bindHolder(BaseViewHolder holder, int position)
    {
        int type = getItemViewType(position);

        // The header is given the current queue size, or 0 when queue is null, and returns the
        // CountListener used by removeItem.
        if(type == 1)
        {
            queueHeader = ((QueueHeaderViewHolder) holder).configure(appSettings,
                    resources, queue != null? queue.size() : 0, queueListener,
                    saveVisible);
        }
        else if(type == 0)
        {
            // offset through the header index
            int index = position > 0 ? position - 1 : 0;

            // Row 4 reads queue.get(3), so it needs at least four items; a row past the end, or a
            // missing loader, context or resources, leaves the holder unconfigured.
            if (queue != null && index < queue.size() && imageLoader != null &&
                    resources != null && context != null && mediaListener != null)
            {
                ((PlaylistItemViewHolder) holder).configure(imageLoader, queue.get(index),
                        context, resources, mediaListener);
            }
        }
    }

    @Override
    public int getItemCount()
    {
        // +1 for header
        return queue != null ? queue.size() + 1 : 0;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition)
    {
        // skip header item
        if(fromPosition > 0 && toPosition > 0)
        {
            // Both indices are checked against the current size. If the swap throws, the previous
            // list and rows are kept.
            if(queue != null && fromPosition - 1 < queue.size() &&
                    toPosition - 1 < queue.size() && context != null)
            {
                try
                {
                    // A drag from row 2 to row 5 asks the app to swap queue indices 1 and 4, and
                    // the list it returns becomes the adapter's queue.
                    queue = ((ExtendedApp) context.getApplicationContext())
                            .swapQueueItems(fromPosition - 1, toPosition - 1);
                    this.notifyItemMoved(fromPosition, toPosition);
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Swipe dismissal is ignored; items are removed only through the remove button.
     */
    @Override
    public void onItemDismiss(int position)
    {

    }

    /**
     * Reached only from onRemoveClicked, after indexOf has found a match, so queue is non-null
     * here. index is a queue index: index 0 removes row 1. The header count then uses the size of
     * the list the app returned.
     */
    private void removeItem(int index)
    {
        if(index >= 0 && index < queue.size())
        {
            if(context != null)
            {
                try
                {
                    queue = ((ExtendedApp) context.getApplicationContext())
                            .removeFromQueue(index, false);
                }
                catch (Exception e) {}
            }

            // offset through header
            notifyItemRemoved(index + 1);

            // update header count
            if(queueHeader != null)
                queueHeader.onCountChanged(queue.size());
        }
    }

    //====================
    //  view holder setup
    //====================

    public void recycleHolder(BaseViewHolder holder)
    {
        // A null holder is ignored; otherwise its destroy runs when the view is recycled.
        if(holder != null)
            holder.destroy();
    }
}
