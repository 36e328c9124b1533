package com.brivevio.tvlink.records;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.data.MediaItemHelper;
import com.brivevio.tvlink.home.base.FavouritesFragment.FavouritesListener;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.recyclerviewdragdrop.MovableViewHolder;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;

/**
 A ViewHolder implementation for media record items that contain a title, a thumbnail sized by its
 aspect, an optional length label and an optional secondary line of text.
 */
public class MediaRecordLengthViewHolder extends MovableViewHolder {

    // VIEWS //
    private final CardView card;
    private final ImageView thumb;
    private final TextView length;
    private final TextView title;
    private final TextView secondary;
    private final ImageView removeButton;
    private final RelativeLayout padContainer;

    // THEME //
    private Resources resources;

    // LISTENER //
    private FavouritesListener listener;

    // MEDIA ITEM //
    private MediaItem item;

    /**
     Releases the listener and resources references.
     */
    @Override
    public void destroy()
    {
        this.listener = null;
        // Clearing resources also makes a late image-loaded callback skip resizing.
        this.resources = null;
    }

    /**
     @return - value if item needs a bounding background click drawable.
     */
    @Override
    public boolean useRipple()
    {
        return true;
    }

    /**
     Main view holder constructor.  Looks up the child views of the card.

     @param view - the item's root view, should always be a CardView.
     */
    public MediaRecordLengthViewHolder(CardView view)
    {
        super(view);

        this.card = view;
        this.thumb = (ImageView)view.findViewById(R.id.media_record_thumb);
        this.length = (TextView)view.findViewById(R.id.media_record_length);
        this.title = (TextView)view.findViewById(R.id.media_record_title);
        this.secondary = (TextView)view.findViewById(R.id.media_record_secondary);
        this.removeButton = (ImageView)view.findViewById(R.id.media_record_remove_button);
        this.padContainer = (RelativeLayout)view.findViewById(R.id.media_record_pad_container);
    }

    /**
     * Binds the properties from the supplied {@link MediaItem} to the GUI.
     *
     * @param isElevated true to use the larger top margin, false for the smaller one.
     * @param loader the {@link ImageLoader} for loading image resources.
     * @param mediaItem the {@link MediaItem} to bind to the layout.
     * @param context the context.
     * @param resources the {@link Resources} for the margin, colors and thumbnail sizes.
     * @param listener the user interaction {@link FavouritesListener}.
     * @param hideRemove true if the remove button should be hidden.
     */
    public void bind(
        boolean isElevated,
        ImageLoader loader,
        MediaItem mediaItem,
        Context context,
        Resources resources,
        FavouritesListener listener,
        boolean hideRemove)
    {
        // Unlike MediaRecordViewHolder, only the item and card are checked here. A null context
        // still reaches this block, but loadThumbnail then leaves the thumbnail unchanged.
        if (mediaItem != null && this.card != null)
        {
            // style card //
            ViewHelper.styleCard(this.card, LayoutUtils.dpToPx(context,2), -1, 2.0f);

            // set up padding //
            if (this.padContainer != null)
            {
                // update padding //
                try
                {
                    RelativeLayout.LayoutParams params =
                        ((RelativeLayout.LayoutParams)this.padContainer.getLayoutParams());
                    params.topMargin = LayoutUtils.dpToPxRes(
                        resources,
                        (isElevated ? 16 : 8));
                    this.padContainer.setLayoutParams(params);
                }
                catch(Exception e) {}
            }

            // save object for view used for listener //
            this.item = mediaItem;

            // save resources instance //
            this.resources = resources;

            // save favourites listener //
            this.listener = listener;

            // load image //
            this.loadThumbnail(context, loader, mediaItem);

            // set data //
            if (mediaItem.duration != null && mediaItem.duration.length() > 0)
            {
                // The length label is shown only for a non-empty duration and hidden otherwise, so
                // a recycled holder does not show a stale length.
                this.length.setText(mediaItem.duration);
                this.length.setVisibility(View.VISIBLE);
            }
            else
            {
                this.length.setVisibility(View.GONE);
            }
            this.title.setText(mediaItem.displayName != null ? mediaItem.displayName : "");

            // update secondary //
            if (mediaItem.secondary != null && mediaItem.secondary.length() > 0)
            {
                // The secondary line is hidden when it is null or empty instead of taking up an
                // empty row.
                this.secondary.setText(mediaItem.secondary);
                this.secondary.setVisibility(View.VISIBLE);
            }
            else
            {
                this.secondary.setVisibility(View.GONE);
            }

            // attach listener //
            this.card.setOnClickListener(this.itemClickListener);

            // show or hide remove icon //
            if (hideRemove)
            {
                // hide remove button //
                this.removeButton.setVisibility(View.GONE);
            }
            else
            {
                // show remove button //
                this.removeButton.setVisibility(View.VISIBLE);
                // One listener instance serves every bind and reads the current item when clicked.
                this.removeButton.setOnClickListener(this.removeClickListener);
            }
        }
    }

    /**
     Loads the thumbnail either through the image loader or as a static icon resource, based on
     the item's icon style, and sizes it by its aspect.

     @param context - the context to retrieve the resource icon if one is needed.
     @param loader - the image loader.
     @param mediaItem - the media item.
     */
    private void loadThumbnail(Context context, ImageLoader loader, MediaItem mediaItem)
    {
        if (context != null && loader != null && mediaItem != null)
        {
            MediaItemHelper.IconStyle iconStyle =
                MediaItemHelper.iconStyleFor(context, mediaItem);
            // Loaded bitmaps get no padding. Static icons below get 16 dp plus a background color.
            if (iconStyle.colorRes == 0 && iconStyle.imagePath != null)
            {
                // set padding //
                this.thumb.setPadding(0, 0, 0, 0);

                // load thumbnail through the image loader //
                final MediaItem requestedItem = mediaItem;
                loader.DisplayImage(
                    iconStyle.imagePath,
                    this.thumb,
                    new ImageLoader.OnImageLoadedListener() {
                        @Override
                        public void onImageLoaded(ImageView view, Bitmap bitmap) {
                            // This callback can arrive after the holder was rebound or destroyed.
                            // After destroy, resources is null and resizing is skipped. After a
                            // rebind to another item, resizing is also skipped. It resizes
                            // this holder's thumb field, not the view argument.
                            if (bitmap != null && resources != null
                                && MediaRecordLengthViewHolder.this.item == requestedItem)
                            {
                                // The aspect type is taken from the loaded bitmap's own width and
                                // height and selects a case in applyThumbSize.
                                byte thumbType = imageLayoutType(bitmap.getWidth(), bitmap.getHeight());
                                MediaRecordLengthViewHolder.applyThumbSize(
                                    resources,
                                    MediaRecordLengthViewHolder.this.thumb,
                                    thumbType);
                            }
                        }
                    },
                    false);
            }
            else
            {
                // set padding //
                int padding = LayoutUtils.dpToPx(context,16);
                // The static-icon branch reads this.resources for the background color. bind
                // stores the resources field before calling loadThumbnail, so that order must
                // stay.
                this.thumb.setPadding(padding, padding, padding, padding);

                // set background color //
                this.thumb.setBackgroundColor(ViewHelper.getColorCompat(this.resources, iconStyle.colorRes));

                // fetch static icon resource //
                if (iconStyle.drawableRes != 0)
                {
                    // load icon //
                    this.thumb.setImageResource(iconStyle.drawableRes);
                    // Sizing here uses the style's group type and happens only when there is an
                    // icon resource. Otherwise the size left from the previous bind stays.
                    MediaRecordLengthViewHolder
                        .applyThumbSize(resources, this.thumb, iconStyle.groupType);
                }
            }
        }
    }


    /**
     * Adjusts the size of the supplied {@link ImageView} based on the supplied type.
     *
     * @param groupType the aspect type of the thumbnail.
     * @param resources the {@link Resources} for retrieving dimension values.
     * @param imageView the targeted {@link ImageView}.
     */
    private static void applyThumbSize(
        Resources resources, ImageView imageView, byte groupType)
    {
        if (imageView != null && resources != null)
        {
            float height = 0;

            // There is no default case: an unknown type leaves height at 0, giving the view a
            // height of 0.
            switch (groupType)
            {
                case 1:
                    height = resources.getDimension(R.dimen.varied_record_image_height);
                    break;

                case 0:
                    height = resources.getDimension(R.dimen.varied_record_image_height) +
                        LayoutUtils.dpToPxRes(resources, 32);
                    break;

                case 2:
                    // Using the width dimension makes this case square, since width below is
                    // scaled by the same ratio.
                    height = resources.getDimension(R.dimen.varied_record_image_width);
                    break;
            }

            // update layout size //
            float widthRatio = 0.7f;
            // Both sides are scaled by 0.7. For example, a 100 px width dimension gives a width of
            // 70. An 80 px height in case 1 gives 56. In case 0, if 32 dp is 64 px, the height is
            // (80 + 64) * 0.7 = 100.8, which rounds to 101.
            imageView.getLayoutParams().width = 
                Math.round(resources.getDimension(R.dimen.varied_record_image_width) * widthRatio);
            imageView.getLayoutParams().height = Math.round(height * widthRatio);
        }
    }

    /**
     Instructs the implementation class on whether or not it should provide functionality for
     moving items within their parent RecyclerView.

     @return - value indicating if move functionality should be enabled.
     */
    @Override
    public boolean canMove()
    {
        return true;
    }

    /**
     Instructs the implementation class on whether or not it should provide functionality based off
     swipe gestures.

     @return value indicating if swipe functionality should be enabled.
     */
    @Override
    public boolean canSwipe()
    {
        return false;
    }

    @Override
    public void setInitialDisplay(int height) {}

    @Override
    public void bindInvalidDataSet()
    {
    }

    // LISTENER METHODS //

    /**
     Called when the item starts moving.
     */
    @Override
    public void onStartedMoving()
    {
        if (this.card != null)
        {
            // The card turns grey while dragged; onStoppedMoving restores white.
            this.card.setCardBackgroundColor(
                ViewHelper.getColorCompat(
                    this.resources,
                    R.color.negative_grey));
        }
    }

    /**
     Called when the item has stopped moving.
     */
    @Override
    public void onStoppedMoving()
    {
        if (this.card != null)
        {
            this.card.setCardBackgroundColor(ViewHelper.getColorCompat(
                this.resources,
                R.color.full_white));
        }
    }

    // ITEM EVENT LISTENERS //

    /**
     * Listener for when our remove button is clicked.
     */
    private final View.OnClickListener removeClickListener
        = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Clicks after destroy or before the first bind are ignored.
            if (listener != null && item != null)
            {
                listener.onItemRemoved(item);
            }
        }
    };

    /**
     * Listener for when our parent container is tapped.
     */
    private final View.OnClickListener itemClickListener
        = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (listener != null && item != null)
            {
                listener.onItemTapped(item);
            }
        }
    };
}
