/*
 * Fills a records card whose up to three rows each show a round thumbnail, a title and a secondary
 * line. bind first hands the group to RecordsSectionHolder.bind with bottom padding enabled. That
 * call sets the header, tags the row containers, wires clicks and hides the second and third rows
 * when the group is short. bind then runs bindItem on data.items[0] and, as the count allows, on
 * items 1 and 2, so items past the third are never shown. For each item, bindItem picks a loaded
 * picture or a padded icon from the IconStyle worked out for it.
 */
package com.brivevio.tvlink.records;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.data.MediaItemHelper;
import com.brivevio.tvlink.data.MediaItemHelper.MediaItemGroup;
import com.brivevio.tvlink.home.base.FavouritesFragment.FavouritesListener;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;

public class CircleRecordsHolder extends RecordsSectionHolder {

    private final CardView cardView4;
    private final CircleImageView firstThumb;
    private final TextView firstTitle;
    private final TextView firstSecondary;
    private final CircleImageView secondThumb;
    private final TextView secondTitle;
    private final TextView secondSecondary;
    private final CircleImageView thirdThumb;
    private final TextView thirdTitle;
    private final TextView thirdSecondary;

    @Override
    public boolean useRipple() {
        return false;
    }

    /**
     * The item view is cast straight to CardView, so it must be one; the three rows' views are
     * looked up in the same first, second, third order that bind feeds to bindItem.
     */
    public CircleRecordsHolder(View itemView) {
        super(itemView);

        // get the cardView
        this.cardView4 = (CardView)itemView;

        this.firstThumb = (CircleImageView) itemView.findViewById(R.id.media_records_first_item_thumb);
        this.secondThumb = (CircleImageView) itemView.findViewById(R.id.media_records_second_item_thumb);
        this.thirdThumb = (CircleImageView) itemView.findViewById(R.id.media_records_third_item_thumb);

        this.firstTitle = (TextView)itemView.findViewById(R.id.media_records_first_item_title);
        this.secondTitle = (TextView)itemView.findViewById(R.id.media_records_second_item_title);
        this.thirdTitle = (TextView)itemView.findViewById(R.id.media_records_third_item_title);

        this.firstSecondary = (TextView)itemView.findViewById(R.id.media_records_first_item_secondary);
        this.secondSecondary = (TextView)itemView.findViewById(R.id.media_records_second_item_secondary);
        this.thirdSecondary = (TextView)itemView.findViewById(R.id.media_records_third_item_secondary);
    }

    /**
     * The early return repeats the base class's data checks and adds loader, so a null loader
     * leaves the header bound but the rows untouched, while a group whose source type has no
     * label, color or icon still gets its rows filled.
     */
    public void bind(final Context context, final ImageLoader loader, final Resources resources, final MediaItemGroup data, final int position, FavouritesListener callback, boolean isMoreMode) {

        // bind the header region
        super.bind(resources, data, position, callback, isMoreMode, false);

        // validate
        if (this.cardView4 == null || data == null || data.items == null || data.items.length <= 0 || resources == null || loader == null) {
            return;
        }

        // The checks above guarantee at least one item, so data.items[0] is in range.
        final int itemCount = data.items.length;

        // apply coloring
        ViewHelper.styleCard(cardView4, LayoutUtils.dpToPxRes(resources, 2), ViewHelper.getColorCompat(resources, R.color.full_white), 2);

        // bind first item
        this.bindItem(context, loader, data.items[0], this.firstThumb, this.firstTitle, this.firstSecondary);

        // bind second item if applicable
        if (itemCount > 1) {

            // The nesting matches the base class's row visibility: 2 items fill rows one and two,
            // 3 or more fill all three, and a hidden row keeps whatever it last showed.
            this.bindItem(context, loader, data.items[1], this.secondThumb, this.secondTitle, this.secondSecondary);

            if (itemCount > 2) {

                this.bindItem(context, loader, data.items[2], this.thirdThumb, this.thirdTitle, this.thirdSecondary);

            }
        }
    }

    private void bindItem(final Context context, final ImageLoader loader, MediaItem item, final CircleImageView thumb, final TextView title, final TextView secondary) {

        // discover the icon style for this file
        MediaItemHelper.IconStyle style = MediaItemHelper.iconStyleFor(context, item);

        // A picture is loaded only when the style names no drawable but gives a path; padding is
        // cleared so the image fills the circle.
        if (style.drawableRes == 0 && style.imagePath != null) {

            // reset padding
            thumb.setPadding(0, 0, 0, 0);

            // load the image
            loader.DisplayImage(style.imagePath, thumb, false);

        } else {

            // Every other case gets 8dp padding so the icon sits inside the circle; when
            // drawableRes is also 0, no image is set and the thumbnail keeps its earlier content.
            final int pad = LayoutUtils.dpToPx(context, 8);

            // apply padding and drawable
            thumb.setPadding(pad, pad, pad, pad);

            if (style.drawableRes != 0) {

                thumb.setImageResource(style.drawableRes);

            }
        }

        // apply the text fields
        if (item.displayName != null && item.displayName.length() > 0) {

            title.setVisibility(View.VISIBLE);
            title.setText(item.displayName);

        } else {

            title.setVisibility(View.GONE);

        }

        // As with the title, a null or empty secondary text hides its view with GONE instead of
        // showing a blank line.
        if (item.secondary != null && item.secondary.length() > 0) {

            secondary.setVisibility(View.VISIBLE);
            secondary.setText(item.secondary);

        } else {

            secondary.setVisibility(View.GONE);

        }
    }

    /**
     * Both hooks are empty, so this card's content changes only through bind.
     */
    @Override
    public void setInitialDisplay(int initialDisplaySize) {
        // no op
    }

    @Override
    public void bindInvalidDataSet() {
        // no op
    }
}
