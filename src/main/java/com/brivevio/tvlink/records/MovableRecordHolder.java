/*
 * Binds one favourite as a single card row in a drag-and-drop list: a letter badge, a title,
 * secondary text and a remove button that can be hidden. bind stores the item, callback and
 * Resources in fields. The two click listeners read item and callback only when tapped, so each
 * tap reports the item from the latest completed bind. destroy clears the callback so later taps
 * do nothing. Rows can be dragged but not swiped, and the move handlers grey the card while it is
 * held, so bind must run before a move starts.
 */
package com.brivevio.tvlink.records;

import android.content.res.Resources;
import android.graphics.Color;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.home.base.FavouritesFragment.FavouritesListener;
import com.brivevio.tvlink.ui.recyclerviewdragdrop.MovableViewHolder;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ViewHelper;

public class MovableRecordHolder extends MovableViewHolder {

    private final CardView cardView;
    private final FloatingActionButton thumb;
    private final ImageView removeButton;
    private final TextView thumbText;
    private final TextView title;
    private final TextView secondary;
    private final RelativeLayout padContainer;

    // buffered data
    private MediaItem item;

    // click callback
    private FavouritesListener callback;
    /**
     * Kept from bind because onStartedMoving and onStoppedMoving receive no Resources of their
     * own.
     */
    private Resources resources;

    @Override
    public boolean useRipple() {
        return true;
    }

    @Override
    public boolean canSwipe() {
        return false;
    }

    @Override
    public boolean canMove() {
        return true;
    }

    @Override
    public void setInitialDisplay(int initialDisplaySize) {
        // no op
    }

    @Override
    public void bindInvalidDataSet() {
        // no op
    }

    @Override
    public void destroy() {
        // Once cleared, both listeners ignore taps until a later bind supplies a new callback.
        this.callback = null;
    }

    /**
     * title, secondary and removeButton are used in bind without null checks, so the layout must
     * contain them; thumb, thumbText and padContainer may be absent.
     */
    public MovableRecordHolder(CardView itemView) {
        super(itemView);

        this.cardView = itemView;
        this.thumb = (FloatingActionButton) itemView.findViewById(R.id.media_record_thumb);
        this.removeButton = (ImageView) itemView.findViewById(R.id.media_record_remove_button);
        this.thumbText = (TextView) itemView.findViewById(R.id.media_record_thumb_text);
        this.title = (TextView)itemView.findViewById(R.id.media_record_title);
        this.secondary = (TextView)itemView.findViewById(R.id.media_record_secondary);
        this.padContainer = (RelativeLayout) itemView.findViewById(R.id.media_record_pad_container);

    }

    /**
     * An invalid argument returns before any field changes, so the row keeps its previous item,
     * callback and listeners.
     */
    public void bind(boolean isFirstItem, final MediaItem item, final Resources resources, FavouritesListener callback, boolean disableRemove) {

        // validate
        if (item == null || this.cardView == null || resources == null) {
            return;
        }

        // apply coloring
        ViewHelper.styleCard(cardView, LayoutUtils.dpToPxRes(resources, 2), Color.WHITE, 2);

        // hang onto resources
        this.resources = resources;

        // The first row gets a 16dp top margin and the others 8dp; if the container's layout
        // params are not RelativeLayout params, the cast throws, the exception is swallowed and
        // the margin stays as it was.
        if (this.padContainer != null) {

            // apply margin based on position
            try {

                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.padContainer.getLayoutParams();
                params.topMargin = LayoutUtils.dpToPxRes(resources, (isFirstItem ? 16 : 8));

                this.padContainer.setLayoutParams(params);

            } catch (Exception e) {

                // no op
            }
        }

        // hang onto item
        this.item = item;

        // update callback
        this.callback = callback;

        // The badge color comes from the palette for the name's letter group, and the badge is
        // handed itemClickListener, so tapping it reports the item just like tapping the card.
        if (this.thumb != null && this.thumbText != null) {

            // get the color scheme
            ThumbnailCache.ColorScheme scheme = ThumbnailCache.paletteFor(resources, ThumbnailCache.groupForLetter(item.displayName));

            // color the button
            ViewHelper.styleButton(thumb, new int[]{scheme.primaryColor, scheme.primaryColor, scheme.primaryColor}, null, this.itemClickListener);

            // apply the text
            final String displayName = (item.displayName != null ? item.displayName : "#");

            // A null name gives "#" through the fallback above; an empty name makes substring
            // throw, and the catch also yields "#".
            String catLetter;

            try {

                catLetter = displayName.substring(0, 1).toUpperCase();

            } catch (Exception e) {

                catLetter = "#";

            }

            thumbText.setText(catLetter);

        }

        // Unlike the section cards, missing text becomes an empty string and both views stay
        // visible, so they keep their place in the row.
        this.title.setText((item.displayName != null ? item.displayName : ""));
        this.secondary.setText((item.secondary != null ? item.secondary : ""));

        this.cardView.setOnClickListener(this.itemClickListener);

        // hide remove?
        if (disableRemove) {

            // disableRemove hides the button with GONE instead of leaving it visible but inert.
            this.removeButton.setVisibility(View.GONE);

        } else {

            this.removeButton.setVisibility(View.VISIBLE);
            this.removeButton.setOnClickListener(this.removeClickListener);

        }
    }

    /**
     * Listen for clicks on the record item.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Both checks drop taps that arrive after destroy or before any bind has stored an
            // item.
            if (callback != null && item != null) {

                callback.onItemTapped(item);

            }
        }
    };

    /**
     * Listen for clicks on the remove button.
     */
    private final View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (callback != null && item != null) {

                callback.onItemRemoved(item);

            }
        }
    };

    @Override
    public void onStartedMoving() {

        if (this.cardView != null) {

            // A held row turns negative_grey and goes back to full_white on release, using the
            // resources stored by the latest bind.
            this.cardView.setCardBackgroundColor(ViewHelper.getColorCompat(this.resources, R.color.negative_grey));

        }
    }

    @Override
    public void onStoppedMoving() {

        if (this.cardView != null) {

            this.cardView.setCardBackgroundColor(ViewHelper.getColorCompat(this.resources, R.color.full_white));

        }
    }

}
