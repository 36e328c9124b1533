package com.brivevio.tvlink.ui.recyclerviewdragdrop;

import android.support.v7.widget.RecyclerView;

/**
 * A touch helper callback that can listen for when an item is moved or swiped
 * by using the TouchHelperAdapter()
 */

public class TouchHelperCallback extends ExtendedItemTouchHelper.Callback {
    private final TouchHelperAdapter adapter;

    /**
     * Creates a touch helper callback passing the adapter
     *
     * @param a the adapter that will be notified each time a touch event
     *          occurs
     */
    public TouchHelperCallback(TouchHelperAdapter a) {
        adapter = a;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    /**
     * A holder that is not a MovableViewHolder is never dragged, even though long-press drag is
     * enabled above; the holder's own canMove() decides.
     */
    @Override
    public boolean allowItemMovement(RecyclerView.ViewHolder holder) {
        if(holder instanceof MovableViewHolder){
            return ((MovableViewHolder) holder).canMove();
        }else{
            return false;
        }
    }

    /**
     * The same rule applies to swiping, decided by canSwipe().
     */
    @Override
    public boolean allowItemSwipe(RecyclerView.ViewHolder holder) {
        if(holder instanceof MovableViewHolder){
            return ((MovableViewHolder) holder).canSwipe();
        }else{
            return false;
        }
    }

    @Override
    public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder viewHolder) {
        // drag up and down, swipe to the left
        return makeMovementFlags(3, 4);
    }

    /**
     * Positions are read at the moment of the move. getAdapterPosition can return
     * RecyclerView.NO_POSITION (-1), so onItemMove must tolerate -1. The move is always reported
     * as accepted, even when there is no adapter or a holder is null.
     */
    @Override
    public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        if (adapter != null && source != null && target != null) {
            adapter.onItemMove(source.getAdapterPosition(),
                    target.getAdapterPosition());
        }

        return true;
    }

    /**
     * The dismissed position can also be NO_POSITION (-1).
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (adapter != null && viewHolder != null) {
            adapter.onItemDismiss(viewHolder.getAdapterPosition());
        }
    }

    /**
     * Implemented by whoever owns the list data. The callback passes adapter positions and does
     * not change the data itself.
     */
    public interface TouchHelperAdapter {
        /**
         * Called when an item has been dropped onto a new position
         *
         * @param fromPosition the position moved from
         * @param toPosition   the position moved to
         */
        void onItemMove(int fromPosition, int toPosition);

        /**
         * called when an item has been swiped away.
         * This is commonly associated with dismissal of items from the view
         *
         * @param position the position of the item that was dismissed
         */
        void onItemDismiss(int position);
    }
}
