/*
 * Binds one row of an add-to-playlist list: configure colours an icon button and a card from the
 * item, sets the title and count text, and tags both views with the row position. A click on
 * either view goes through one shared listener, which reads that position back from the tag and
 * passes it to the PlaylistAdapter.OnItemSelectedListener stored by the last configure call.
 * Because holders are reused, configure also resets the top margin and removes any spacer left by
 * an earlier bind before adding a new one on the last row. destroy drops the listener, so later
 * clicks do nothing.
 */
package com.brivevio.tvlink.home.listitems;

import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.home.adapter.PlaylistAdapter;
import com.brivevio.tvlink.ui.UnifiedListItem;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * View holder for single add to playlist item.
 */
public class AddToPlaylistItemViewHolder extends BaseViewHolder {

    /**
     * The card is the item view itself; the three child views are looked up once in the
     * constructor by id.
     */
    private final CardView card;
    private final FloatingActionButton iconButton;
    private final TextView titleText;
    private final TextView countText;

    /**
     * Set on each configure and read at click time, so a click always reports to the listener of
     * the latest bind.
     */
    private PlaylistAdapter.OnItemSelectedListener listener;

    /**
     * The spacer added on the last row, kept so the next bind of this reused holder can remove it.
     */
    private View spacerView;

    public AddToPlaylistItemViewHolder(View itemView) {
        super(itemView);

        //retrieve layout views
        this.card = (CardView) itemView;
        this.iconButton = (FloatingActionButton) itemView.findViewById(R.id.add_to_local_playlist_item_icon);
        this.titleText = (TextView) itemView.findViewById(R.id.add_to_local_playlist_item_title);
        this.countText = (TextView) itemView.findViewById(R.id.add_to_local_playlist_item_count);
    }

    /**
     * Configure the item.
     *
     * @param context : Context.
     * @param res : Resources.
     * @param itemPosition : int item position.
     * @param item : UnifiedListItem.
     * @param firstItem : boolean.
     * @param lastItem : boolean.
     * @param listener : PlaylistAdapter.OnItemSelectedListener.
     */
    public void configure(final Context context,
                          final Resources res,
                          final int itemPosition,
                          final UnifiedListItem item,
                          final boolean firstItem,
                          final boolean lastItem,
                          final PlaylistAdapter.OnItemSelectedListener listener){

        // Returns before anything is stored, so a null item leaves the views and listener from the
        // previous bind in place.
        if(this.card == null || item == null){
            return;
        }

        //store listener
        this.listener = listener;

        //get colours for item
        final ThumbnailCache.ColorScheme colorScheme = ThumbnailCache.paletteFor(res, item.colorRef);
        // Only the position is carried in the tag, as pos; the click listener uses nothing else
        // from it.
        final RefTag iconTag = new RefTag(itemPosition, 0);

        //style the button
        if(this.iconButton != null){

            this.iconButton.setImageResource(item.drawableId);

            // The three colours go to styleButton in the order primary, negative, positive.
            final int[] colors = new int[]{colorScheme.primaryColor, colorScheme.negativeColor, colorScheme.positiveColor};
            // The button gets its own RefTag with the same values, so a click on the button
            // reports the same position as a click on the card.
            this.iconButton.setTag(new RefTag(itemPosition, 0));
            ViewHelper.styleButton(this.iconButton, colors, iconTag, this.tagClickListener);
        }

        //set card data
        this.titleText.setText(item.displayText != null ? item.displayText : "");
        this.countText.setText(item.secondary != null ? item.secondary : "");

        //style the card
        ViewHelper.styleCard(this.card, LayoutUtils.dpToPxRes(res, 2), ViewHelper.getColorCompat(res, R.color.full_white), 2.0f);

        //set tag and listener
        this.card.setTag(iconTag);
        this.card.setOnClickListener(this.tagClickListener);

        // If the layout params are missing or not RecyclerView params, the exception is swallowed
        // and the margin keeps its old value.
        try {

            //update layout params
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) this.card.getLayoutParams();
            // An 8dp top margin is applied only on the first row.
            lp.topMargin = firstItem ? LayoutUtils.dpToPxRes(res, 8) : 0;
            this.card.setLayoutParams(lp);

        }catch (Exception e){
            //pass
        }

        //add a spacer view to the last item
        if(this.spacerView != null){
            this.card.removeView(this.spacerView);
            this.spacerView = null;
        }
        // The spacer is added only when the card's last child is a RelativeLayout, so the new view
        // sits after that content.
        if(lastItem && this.card.getChildCount() > 0 && this.card.getChildAt(this.card.getChildCount() - 1) instanceof RelativeLayout){

            View dividerView = new View(context);
            dividerView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutUtils.dpToPxRes(res, 8)));
            dividerView.setBackgroundColor(0xFF04C8);
            this.card.addView(dividerView);
            this.spacerView = dividerView;
        }
    }

    private final View.OnClickListener tagClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            //get tag and position
            final Object tag = v.getTag();
            // Views without a RefTag tag are ignored. The instanceof test alone would already
            // reject null.
            if(tag == null || !(tag instanceof RefTag)){

                return;
            }

            //cast and extract position
            RefTag refTag = (RefTag) tag;

            //notify listener
            if(AddToPlaylistItemViewHolder.this.listener != null){

                AddToPlaylistItemViewHolder.this.listener.onItemSelected(refTag.pos);
            }
        }
    };

    @Override
    public void setInitialDisplay(int animationTime) {

    }

    @Override
    public void bindInvalidDataSet() {

    }

    @Override
    public void destroy(){
        // Only the listener is cleared; the views keep their tags and click handlers.
        this.listener = null;
    }

    @Override
    public boolean useRipple(){
        return true;
    }
}
