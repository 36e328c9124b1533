/*
 * Fills a favourites card whose up to three rows show a colored letter badge, a title and a
 * secondary line. bind hands the group to RecordsSectionHolder.bind with disablePadding set. The
 * base class then sets the header, row tags, clicks and row visibility but leaves every row's
 * bottom padding alone. bind then passes data.items[0] and, as the count allows, items 1 and 2 to
 * bindItem. No images are loaded, so only Resources are needed and there is no Context or
 * ImageLoader parameter.
 */
package com.brivevio.tvlink.records;

import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.data.MediaItemHelper.MediaItemGroup;
import com.brivevio.tvlink.home.base.FavouritesFragment.FavouritesListener;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ViewHelper;

public class FavouritesRecordsHolder extends RecordsSectionHolder {

    private final CardView cardView3;
    private final FloatingActionButton firstThumb;
    private final TextView firstThumbText;
    private final TextView firstTitle;
    private final TextView firstSecondary;
    private final FloatingActionButton secondThumb;
    private final TextView secondThumbText;
    private final TextView secondTitle;
    private final TextView secondSecondary;
    private final FloatingActionButton thirdThumb;
    private final TextView thirdThumbText;
    private final TextView thirdTitle;
    private final TextView thirdSecondary;

    /**
     * The item view is cast to CardView, so it must be one; each row pairs a badge button with a
     * separate TextView that carries the badge letter.
     */
    public FavouritesRecordsHolder(View itemView) {
        super(itemView);

        // get the cardView
        this.cardView3 = (CardView)itemView;

        this.firstThumb = (FloatingActionButton) itemView.findViewById(R.id.media_records_first_item_thumb);
        this.secondThumb = (FloatingActionButton) itemView.findViewById(R.id.media_records_second_item_thumb);
        this.thirdThumb = (FloatingActionButton) itemView.findViewById(R.id.media_records_third_item_thumb);

        this.firstThumbText = (TextView) itemView.findViewById(R.id.home_favourites_first_item_thumb_text);
        this.secondThumbText = (TextView) itemView.findViewById(R.id.home_favourites_second_item_thumb_text);
        this.thirdThumbText = (TextView) itemView.findViewById(R.id.home_favourites_third_item_thumb_text);

        this.firstTitle = (TextView)itemView.findViewById(R.id.media_records_first_item_title);
        this.secondTitle = (TextView)itemView.findViewById(R.id.media_records_second_item_title);
        this.thirdTitle = (TextView)itemView.findViewById(R.id.media_records_third_item_title);

        this.firstSecondary = (TextView)itemView.findViewById(R.id.media_records_first_item_secondary);
        this.secondSecondary = (TextView)itemView.findViewById(R.id.media_records_second_item_secondary);
        this.thirdSecondary = (TextView)itemView.findViewById(R.id.media_records_third_item_secondary);
    }

    /**
     * The early return repeats the base checks, so rows are still filled when the base stopped
     * only because the source type had no label, color or icon.
     */
    public void bind(final Resources resources, final MediaItemGroup data, final int position, FavouritesListener callback, boolean isMoreMode) {

        // bind the header region
        super.bind(resources, data, position, callback, isMoreMode, true);

        // validate
        if (this.cardView3 == null || data == null || data.items == null || data.items.length <= 0 || resources == null) {
            return;
        }

        // apply coloring
        ViewHelper.styleCard(cardView3, LayoutUtils.dpToPxRes(resources, 2), ViewHelper.getColorCompat(resources, R.color.full_white), 2);

        // bind first item
        final int itemCount = data.items.length;

        // At least one item exists here, so index 0 is in range; rows two and three are reached
        // only when the count reaches 2 and 3.
        this.bindItem(resources, data.items[0], this.firstThumb, this.firstThumbText, this.firstTitle, this.firstSecondary);

        // bind second item if applicable
        if (itemCount > 1) {

            this.bindItem(resources, data.items[1], this.secondThumb, this.secondThumbText, this.secondTitle, this.secondSecondary);

            if (itemCount > 2) {

                this.bindItem(resources, data.items[2], this.thirdThumb, this.thirdThumbText, this.thirdTitle, this.thirdSecondary);

            }
        }
    }

    /**
     * title and secondary are used without checks and must be non-null; only the badge step
     * tolerates absent views.
     */
    private void bindItem(final Resources resources, MediaItem item, final FloatingActionButton thumb, final TextView cat, final TextView title, final TextView secondary) {

        // The "?" fallback gives the badge a first character even for an unnamed item, while the
        // title check below still tests the raw field, so such an item shows "?" in its badge and
        // no title.
        final String displayName = (item.displayName != null && item.displayName.length() > 0 ? item.displayName : "?");

        // The palette group is looked up from the raw displayName, not the "?" fallback, and the
        // same primary color is passed for all three entries of the button's color array.
        if (thumb != null && cat != null) {

            // get the color scheme
            ThumbnailCache.ColorScheme scheme = ThumbnailCache.paletteFor(resources, ThumbnailCache.groupForLetter(item.displayName));

            // color the button
            ViewHelper.styleButton(thumb, new int[]{scheme.primaryColor, scheme.primaryColor, scheme.primaryColor}, null, null);

            // apply the text
            String catLetter;

            try {

                // Example: "weather" gives "W"; if taking the first character throws, the badge
                // shows "U".
                catLetter = displayName.substring(0, 1).toUpperCase();

            } catch (Exception e) {

                catLetter = "U";

            }

            cat.setText(catLetter);

        }

        if (item.displayName != null && item.displayName.length() > 0) {

            title.setVisibility(View.VISIBLE);
            title.setText(displayName);

        } else {

            title.setVisibility(View.GONE);

        }

        // A null or empty secondary text is hidden with GONE rather than shown blank, just like
        // the title above.
        if (item.secondary != null && item.secondary.length() > 0) {

            secondary.setVisibility(View.VISIBLE);
            secondary.setText(item.secondary);

        } else {

            secondary.setVisibility(View.GONE);

        }
    }

    /**
     * These hooks do nothing, so the card's row count and content come only from bind.
     */
    @Override
    public void setInitialDisplay(int initialDisplaySize) {
        // no op
    }

    @Override
    public void bindInvalidDataSet() {
        // no op
    }

    @Override
    public boolean useRipple() {
        return false;
    }
}
