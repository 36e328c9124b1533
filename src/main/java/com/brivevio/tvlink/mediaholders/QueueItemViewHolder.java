/*
 * Binds one media queue row with a thumbnail, title, secondary text and length, and supports drag
 * and swipe through MovableViewHolder. A tap on the row hands the bound MediaItem to a
 * MediaRecordClickListener. The icon style from MediaItemHelper decides whether the thumbnail is a
 * padded, coloured icon box or an image fetched by ImageLoader. Because holders are reused, the
 * image branch restores the background and size captured at construction. While the row is being
 * moved its background turns grey, and it returns to white when the move stops, using the
 * resources saved by bind.
 */
package com.brivevio.tvlink.mediaholders;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.data.MediaItemHelper;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.recyclerviewdragdrop.MovableViewHolder;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * Displays a queue item with its thumbnail, title, secondary text and length; it can be moved and swiped.
 */
public class QueueItemViewHolder extends MovableViewHolder {

    private final RelativeLayout rootLayout;
    private final ImageView  thumbView;
    private final TextView   titleText;
    private final TextView   secondaryText;
    private final TextView   lengthText;

    // The thumbnail's background and size as inflated, restored when an image replaces the icon box.
    private final Drawable   thumbBackground;
    private final int        thumbWidth;
    private final int        thumbHeight;

    private BaseViewHolder.MediaRecordClickListener listener;

    /**
     * Item and resources from the last bind are read by the click listener and the move callbacks;
     * destroy clears resources and the listener but keeps the item.
     */
    private MediaItem        item;
    private Resources        resources;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both are set by bind, so taps do nothing before the first bind or after destroy.
            if (listener != null && item != null) {
                listener.onClick(item);
            }
        }
    };

    public QueueItemViewHolder(final View itemView) {

        super(itemView);
        this.rootLayout    = (RelativeLayout)itemView;
        this.thumbView     = (ImageView)rootLayout.findViewById(R.id.queue_item_micro_thumb);
        this.thumbBackground = this.thumbView.getBackground();
        this.thumbWidth      = this.thumbView.getLayoutParams().width;
        this.thumbHeight     = this.thumbView.getLayoutParams().height;
        this.titleText     = (TextView)rootLayout.findViewById(R.id.queue_item_title);
        this.secondaryText = (TextView)rootLayout.findViewById(R.id.queue_item_secondary);
        this.lengthText    = (TextView)rootLayout.findViewById(R.id.queue_item_length);

    }

    @Override
    public void setInitialDisplay(final int viewType) {}

    @Override
    public void destroy() {
        this.listener = null;
        this.resources = null;
    }

    @Override
    public boolean useRipple() {
        return true;
    }

    public void bind(final Context context,
                     final ImageLoader imageLoader,
                     final MediaItem  playable,
                     final int position,
                     final Resources resources,
                     final BaseViewHolder.MediaRecordClickListener listener) {

        if (this.rootLayout != null && playable != null) {

            this.resources = resources;
            this.item = playable;
            this.listener = listener;

            this.titleText.setText(playable.displayName != null ? playable.displayName : "");
            this.secondaryText.setText(playable.secondary != null ? playable.secondary : "");

            // A duration of "00:00" shows as blank, as does a missing one.
            this.lengthText.setText(playable.duration != null && !playable.duration.equals("00:00") ? playable.duration : "");

            // The tag records the position, but the click listener uses the bound item and not
            // this tag.
            this.rootLayout.setTag(new BaseViewHolder.RefTag(position, 0));
            this.rootLayout.setOnClickListener(this.clickListener);

            loadThumbnail(context, imageLoader, playable);

        }

    }

    private void loadThumbnail(final Context context, final ImageLoader imageLoader, final MediaItem item) {

        if (context != null && imageLoader != null && item != null) {

            final Resources resources  = context.getResources();
            final MediaItemHelper.IconStyle style = MediaItemHelper.iconStyleFor(context, item);

            // The coloured icon box is used when the style has a colour or no imagePath. Otherwise
            // style.imagePath is handed to the image loader as the image source.
            if (style.colorRes != 0 || style.imagePath == null) {

                // The box is four times the padding: with 8 dp padding the thumbnail becomes 32 dp
                // square, which leaves a 16 dp area for the icon.
                final int padding       = LayoutUtils.dpToPx(context, 8);
                this.thumbView.setPadding(padding, padding, padding, padding);
                this.thumbView.setBackgroundColor(ViewHelper.getColorCompat(resources, style.colorRes));

                // A drawable of 0 sets no image, so the view keeps whatever image it last held.
                if (style.drawableRes != 0) {
                    this.thumbView.setImageResource(style.drawableRes);
                }

                this.thumbView.getLayoutParams().width  = padding * 4;
                this.thumbView.getLayoutParams().height = padding * 4;

            } else {

                // Clears any padding, background and size left on this reused view by an earlier icon binding.
                this.thumbView.setPadding(0, 0, 0, 0);
                this.thumbView.setBackgroundDrawable(this.thumbBackground);
                this.thumbView.getLayoutParams().width  = this.thumbWidth;
                this.thumbView.getLayoutParams().height = this.thumbHeight;
                // Needed because the size was changed through the existing params object, and the
                // view does not lay itself out again for that on its own.
                this.thumbView.requestLayout();
                imageLoader.DisplayImage(style.imagePath, this.thumbView, false);

            }
            
        }

    }

    @Override
    public void bindInvalidDataSet() {}

    @Override
    public boolean canMove() {
        return true;
    }

    @Override
    public boolean canSwipe() {
        return true;
    }

    @Override
    public void onStartedMoving() {
        // Uses the resources saved by bind, so this relies on bind having run for this row.
        this.rootLayout.setBackgroundColor(ViewHelper.getColorCompat(this.resources, R.color.negative_grey));
    }

    @Override
    public void onStoppedMoving() {
        this.rootLayout.setBackgroundColor(ViewHelper.getColorCompat(this.resources, R.color.full_white));
    }

}
