package com.brivevio.tvlink.ui.recyclerviewdragdrop;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.brivevio.tvlink.util.LayoutUtils;

/**
 * The support ItemTouchHelper with three additions: each row is gated by the callback's
 * allowItemMovement / allowItemSwipe, a MovableViewHolder is told when its drag starts and stops,
 * and an OnItemSwipeListener learns the bounds of the row being swiped.
 */
public class ExtendedItemTouchHelper extends ItemTouchHelper {
    private final CallbackBridge bridge;

    public ExtendedItemTouchHelper(final Callback callback) {
        this(new CallbackBridge(callback));
    }

    private ExtendedItemTouchHelper(final CallbackBridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    public void assignItemSwipeListener(final OnItemSwipeListener listener) {
        this.bridge.swipeListener = listener;
    }

    /**
     * Told when a row starts being swiped (with its bounds within the list) and when the swipe
     * has ended, whether the row was dismissed or went back.
     */
    public interface OnItemSwipeListener {
        void onSwipeStarted(LayoutUtils.Bounds itemBounds);
        void onSwipeFinished();
    }

    /**
     * What the list offers: the movement flags and the per-row gates that are applied on top of
     * them, and the move and swipe results.
     */
    public abstract static class Callback {

        public static int makeMovementFlags(final int dragFlags, final int swipeFlags) {
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
        }

        public abstract boolean isLongPressDragEnabled();
        public abstract boolean isItemViewSwipeEnabled();
        public abstract boolean allowItemMovement(RecyclerView.ViewHolder holder);
        public abstract boolean allowItemSwipe(RecyclerView.ViewHolder holder);
        public abstract int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder holder);
        public abstract boolean onMove(RecyclerView rv, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target);
        public abstract void onSwiped(RecyclerView.ViewHolder holder, int direction);
    }

    /**
     * Hands the support helper's calls on to the Callback and adds the gates and notifications.
     */
    private static final class CallbackBridge extends ItemTouchHelper.Callback {
        private final Callback callback;
        private OnItemSwipeListener swipeListener;
        // the row picked up last and what it was picked up for (drag or swipe)
        private RecyclerView.ViewHolder selected;
        private int selectedState;

        CallbackBridge(final Callback callback) {
            this.callback = callback;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return callback.isLongPressDragEnabled();
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return callback.isItemViewSwipeEnabled();
        }

        @Override
        public int getMovementFlags(final RecyclerView rv, final RecyclerView.ViewHolder holder) {
            // the flags carry the drag directions in their third byte and the swipe directions in
            // their second (see ItemTouchHelper.Callback.makeMovementFlags)
            final int flags = callback.getMovementFlags(rv, holder);
            final int dragFlags = callback.allowItemMovement(holder) ? (flags >> 16) & 0xff : 0;
            final int swipeFlags = callback.allowItemSwipe(holder) ? (flags >> 8) & 0xff : 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(final RecyclerView rv, final RecyclerView.ViewHolder source, final RecyclerView.ViewHolder target) {
            return callback.onMove(rv, source, target);
        }

        @Override
        public void onSwiped(final RecyclerView.ViewHolder holder, final int direction) {
            callback.onSwiped(holder, direction);
        }

        @Override
        public void onSelectedChanged(final RecyclerView.ViewHolder holder, final int actionState) {
            super.onSelectedChanged(holder, actionState);
            if (holder == null) {
                return;
            }
            selected = holder;
            selectedState = actionState;
            if (actionState == ACTION_STATE_DRAG && holder instanceof MovableViewHolder) {
                ((MovableViewHolder) holder).onStartedMoving();
            } else if (actionState == ACTION_STATE_SWIPE && swipeListener != null) {
                swipeListener.onSwipeStarted(LayoutUtils.getBounds(holder.itemView, null, false));
            }
        }

        @Override
        public void clearView(final RecyclerView rv, final RecyclerView.ViewHolder holder) {
            super.clearView(rv, holder);
            if (holder != selected) {
                return;
            }
            selected = null;
            if (selectedState == ACTION_STATE_DRAG && holder instanceof MovableViewHolder) {
                ((MovableViewHolder) holder).onStoppedMoving();
            } else if (selectedState == ACTION_STATE_SWIPE && swipeListener != null) {
                swipeListener.onSwipeFinished();
            }
        }
    }
}
