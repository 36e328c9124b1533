/*
 * Fills a records card whose up to three rows show a rectangular thumbnail, a duration label, a
 * title and a secondary line. bind runs RecordsSectionHolder.bind with bottom padding enabled for
 * the header, tags, clicks and row visibility. It then passes data.items[0] and, as the count
 * allows, items 1 and 2 to bindItem. bindItem either loads a picture and sizes the thumbnail from
 * the loaded bitmap, or shows a padded drawable on a colored background sized by the style's group
 * type. Both paths set the size through applyThumbSize.
 */
package com.brivevio.tvlink.records;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.data.MediaItemHelper;
import com.brivevio.tvlink.data.MediaItemHelper.MediaItemGroup;
import com.brivevio.tvlink.home.base.FavouritesFragment.FavouritesListener;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;

public class WideRecordsHolder extends RecordsSectionHolder {

    private final CardView cardView2;
    private final ImageView firstThumb;
    private final TextView firstLength;
    private final TextView firstTitle;
    private final TextView firstSecondary;
    private final ImageView secondThumb;
    private final TextView secondLength;
    private final TextView secondTitle;
    private final TextView secondSecondary;
    private final ImageView thirdThumb;
    private final TextView thirdLength;
    private final TextView thirdTitle;
    private final TextView thirdSecondary;

    @Override
    public boolean useRipple() {
        return false;
    }

    /**
     * The item view is cast to CardView, so it must be one; every row's thumb, length, title and
     * secondary view is used in bindItem without a null check.
     */
    public WideRecordsHolder(View itemView) {
        super(itemView);

        this.cardView2 = (CardView) itemView;

        this.firstThumb = (ImageView) itemView.findViewById(R.id.media_records_first_item_thumb);
        this.secondThumb = (ImageView) itemView.findViewById(R.id.media_records_second_item_thumb);
        this.thirdThumb = (ImageView) itemView.findViewById(R.id.media_records_third_item_thumb);

        this.firstLength = (TextView)itemView.findViewById(R.id.media_records_first_item_length);
        this.secondLength = (TextView) itemView.findViewById(R.id.media_records_second_item_length);
        this.thirdLength = (TextView)itemView.findViewById(R.id.media_records_third_item_length);

        this.firstTitle = (TextView)itemView.findViewById(R.id.media_records_first_item_title);
        this.secondTitle = (TextView)itemView.findViewById(R.id.media_records_second_item_title);
        this.thirdTitle = (TextView)itemView.findViewById(R.id.media_records_third_item_title);

        this.firstSecondary = (TextView)itemView.findViewById(R.id.media_records_first_item_secondary);
        this.secondSecondary = (TextView)itemView.findViewById(R.id.media_records_second_item_secondary);
        this.thirdSecondary = (TextView)itemView.findViewById(R.id.media_records_third_item_secondary);

    }

    /**
     * The early return repeats the base checks and adds loader; because the base may stop when the
     * source type has no label, color or icon, rows can be filled while the header keeps older
     * content.
     */
    public void bind(final Context context, final ImageLoader loader, final Resources resources, final MediaItemGroup data, final int position, FavouritesListener callback, boolean isMoreMode) {

        // bind the header region
        super.bind(resources, data, position, callback, isMoreMode, false);

        // validate
        if (this.cardView2 == null || data == null || data.items == null || data.items.length <= 0 || resources == null || loader == null) {
            return;
        }

        // At least one item exists here, so data.items[0] is in range; rows two and three follow
        // the same counts the base uses to show or hide them.
        final int itemCount = data.items.length;

        // bind first item
        this.bindItem(context, resources, loader, data.items[0], this.firstThumb, this.firstLength, this.firstTitle, this.firstSecondary);

        // bind second item if applicable
        if (itemCount > 1) {

            this.bindItem(context, resources, loader, data.items[1], this.secondThumb, this.secondLength, this.secondTitle, this.secondSecondary);

            if (itemCount > 2) {

                this.bindItem(context, resources, loader, data.items[2], this.thirdThumb, this.thirdLength, this.thirdTitle, this.thirdSecondary);

            }
        }
    }

    private void bindItem(final Context context, final Resources resources, final ImageLoader loader, final MediaItem item, final ImageView thumb, final TextView length, final TextView title, final TextView secondary) {

        // discover the icon style for this file
        MediaItemHelper.IconStyle style = MediaItemHelper.iconStyleFor(context, item);
        // marks the item the thumbnail now shows, so a late load of an earlier item is not applied
        thumb.setTag(item);

        // A picture is loaded only when the style has no background color and does have a path,
        // whereas the circle card tests drawableRes; padding is cleared so the image fills the
        // view.
        if (style.colorRes == 0 && style.imagePath != null) {

            // reset padding
            thumb.setPadding(0, 0, 0, 0);

            // Sizing waits for this callback because the layout type depends on the loaded
            // bitmap's width and height.
            loader.DisplayImage(style.imagePath, thumb, new ImageLoader.OnImageLoadedListener() {
                @Override
                public void onImageLoaded(ImageView imageView, Bitmap bitmap) {

                    // A null bitmap, or one of an item bound earlier, leaves the thumbnail at its
                    // current size.
                    if (bitmap != null && thumb.getTag() == item) {

                        // imageLayoutType turns the bitmap's width and height into the byte that
                        // applyThumbSize switches on.
                        byte type = imageLayoutType(bitmap.getWidth(), bitmap.getHeight());

                        applyThumbSize(resources, thumb, type);

                    }
                }
            }, false);
        
        } else {

              // Icon case: 8dp padding on all sides and colorRes as background; the size is set
              // from groupType only when a drawable is set, otherwise the thumb keeps its previous
              // image and size.
              final int pad = LayoutUtils.dpToPx(context, 8);
            
            // apply drawable and color
            thumb.setPadding(pad, pad, pad, pad);

            thumb.setBackgroundColor(ViewHelper.getColorCompat(resources, style.colorRes));

            if (style.drawableRes != 0) {

                thumb.setImageResource(style.drawableRes);
                applyThumbSize(resources, thumb, style.groupType);

            }
        }

        // The label is hidden for null, empty or exactly "00:00"; a value such as "0:00" or
        // "00:00:00" is still shown.
        if (item.duration != null && item.duration.length() > 0 && !(item.duration.equals("00:00"))) {

            length.setVisibility(View.VISIBLE);
            length.setText(item.duration);

        } else {

            length.setVisibility(View.GONE);

        }

        // Title and secondary are each hidden with GONE when their text is null or empty, so no
        // blank lines remain.
        if (item.displayName != null && item.displayName.length() > 0) {

            title.setVisibility(View.VISIBLE);
            title.setText(item.displayName);

        } else {

            title.setVisibility(View.GONE);

        }

        if (item.secondary != null && item.secondary.length() > 0) {

            secondary.setVisibility(View.VISIBLE);
            secondary.setText(item.secondary);

        } else {

            secondary.setVisibility(View.GONE);

        }
    }

    /**
     * Width is always 0.7 of material_image_wide_width; the type picks only the height, which gets
     * the same 0.7 scale. Type 0 uses that width plus 32dp, type 1 material_image_wide_height,
     * type 2 the width itself (a square), and any other type leaves height 0. Example: a 100px
     * width with 32dp at 64px gives type 0 a 70 by 115 pixel thumb, since 164 × 0.7 = 114.8 rounds
     * to 115.
     */
    private static void applyThumbSize(Resources resources, ImageView thumb, byte type) {

        if (thumb != null && resources != null) {

            float height = 0;

            switch (type) {

                case 0:

                    height = resources.getDimension(R.dimen.material_image_wide_width) + LayoutUtils.dpToPxRes(resources, 32);

                    break;

                case 1:

                    height = resources.getDimension(R.dimen.material_image_wide_height);

                    break;

                case 2:

                    height = resources.getDimension(R.dimen.material_image_wide_width);

                    break;

                default:

                    break;

            }

            // get the native width
            final float width = resources.getDimension(R.dimen.material_image_wide_width) * 0.7f;

            thumb.getLayoutParams().width = Math.round(width);
            thumb.getLayoutParams().height = Math.round(height * 0.7f);

        }
    }

    /**
     * Both hooks are empty, so this card changes only through bind.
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
