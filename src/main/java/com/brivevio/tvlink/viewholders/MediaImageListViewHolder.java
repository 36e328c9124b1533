/*
 * Binds a gallery item into a list row. It sizes the thumbnail to a fixed width from resources and
 * a height from the image's aspect ratio, starts the image load, fills the title and secondary
 * text, and tags the row and the favourite button with the position. Clicks and image-load
 * notifications go to the GalleryAdapter.ViewHolderListener passed to bindData. setInitialDisplay
 * marks the holder waiting and bindData marks it bound, and both click listeners act only while
 * the holder is bound and a listener is set, so destroy() silences them. The favourite flag is
 * kept locally and flips on each favourite click.
 */
package com.brivevio.tvlink.viewholders;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.gallery.GalleryAdapter;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.UnifiedListItem;

public class MediaImageListViewHolder extends BaseViewHolder {

    private final View rootView;
    private final ImageView thumb;
    private final TextView primary;
    private final TextView secondary;
    private final ImageView favourite;
    /**
     * Set by bindData and cleared by destroy. The image callback and both click listeners read
     * this field when they fire, not when they were created, so events that arrive after destroy()
     * are dropped.
     */
    private GalleryAdapter.ViewHolderListener eventListener;
    /**
     * Local copy of the item's favourite state. favClick flips it without a rebind, so the icon
     * follows clicks until the next bindData.
     */
    private boolean isFavourite = false;

    public MediaImageListViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        thumb = (ImageView) rootView.findViewById(R.id.media_image_thumb);
        primary = (TextView) rootView.findViewById(R.id.media_image_title);
        secondary = (TextView) rootView.findViewById(R.id.media_image_secondary);
        favourite = (ImageView) rootView.findViewById(R.id.media_image_favourite_button);
    }

    @Override
    public void destroy() {
        eventListener = null;
    }

    @Override
    public boolean useRipple() {
        return false;
    }

    @Override
    public void setInitialDisplay(int position) {
        // set initial display state
        this.currentState = STATE_WAITING;
    }

    /**
     * Only data is null-checked. A null eventListener is accepted and just suppresses the
     * image-loaded call and all click handling for this bind.
     */
    public void bindData(Context context, ImageLoader loader, final int position, UnifiedListItem data, boolean padBottomRow, GalleryAdapter.ViewHolderListener eventListener) {
        // null checks
        if (data == null) {
            // INVISIBLE rather than GONE keeps the row's space in the layout while hiding its
            // contents.
            bindInvalidDataSet();
            return;
        }

        rootView.setVisibility(View.VISIBLE);
        this.eventListener = eventListener;
        String namedImage = data.displayImage;
        byte layoutType = -1;

        // define image during processing
        int currentWidth = (int)context.getResources().getDimension(R.dimen.material_image_wide_width);

        // Every row gets the same thumbnail width, and only the height varies with the image.
        thumb.getLayoutParams().width = currentWidth;

        // adjust container based on data image sources next
        if (data.width > 0 && data.height > 0) {

            // Example with a 200 px width: a 1280x720 image gives round(720/1280*200) =
            // round(112.5) = 113 px of height, and a 720x1280 image gives round(1280/720*200) =
            // 356 px; a box result uses the width as the height.
            layoutType = imageLayoutType(data.width, data.height);

            if (layoutType == IMAGE_BOX) {

                // square thumbnail
                thumb.getLayoutParams().height = currentWidth;
            }

            else if (layoutType == IMAGE_LANDSCAPE) {

                // scale height by the image aspect ratio
                thumb.getLayoutParams().height = Math.round(((float)data.height / (float)data.width) * (float)currentWidth);
            }

            else if (layoutType == IMAGE_PORTRAIT) {

                // scale height by the image aspect ratio
                thumb.getLayoutParams().height = Math.round(((float)data.height / (float)data.width) * (float)currentWidth);
            }
        }

        else {

            // no image dimensions so use the default display height
            thumb.getLayoutParams().height = (int)context.getResources().getDimension(R.dimen.material_image_wide_height);
        }

        if (namedImage != null && namedImage.length() > 0) {

            // The callback reports the position captured as final at bind time, not whatever the
            // holder shows when the load finishes.
            loader.DisplayImage(namedImage, thumb, 160, new ImageLoader.OnImageLoadedListener() {
                @Override
                public void onImageLoaded(ImageView img, Bitmap source) {
                    if (MediaImageListViewHolder.this.eventListener != null) {
                        MediaImageListViewHolder.this.eventListener.onItemImageLoaded(position);
                    }
                }
            }, false);
        }

        // no image to load so notify straight away
        else if (this.eventListener != null) {
            // Rows without an image name still produce an onItemImageLoaded call for their
            // position, straight away and on this thread.
            this.eventListener.onItemImageLoaded(position);
        }

        primary.setText(data.displayText);
        secondary.setText(data.secondary);

        // tag favourite for quick reference
        favourite.setTag(new RefTag(position, 0));

        // apply click listener for the favourite flag
        favourite.setOnClickListener(favClick);

        // tag views
        rootView.setTag(new RefTag(position, 0));

        // apply default listener to root view
        rootView.setOnClickListener(itemClick);

        // handle bottom padding
        rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(),
                (padBottomRow) ? rootView.getPaddingTop() : 0);

        // set favourite flag
        this.isFavourite = data.isFavourite;

        // apply current favourite state
        applyFavouriteDisplayState();

        // setup ui views
        this.currentState = STATE_BOUND;
    }

    /**
     * updates the image displayed for the favourite flag
     */
    private void applyFavouriteDisplayState() {

        int cellId;
        // Only the dark icon variants are used in this holder, chosen by the local flag alone.
        cellId = (isFavourite) ?
                R.drawable.favourite_marked_dark :
                R.drawable.favourite_dark;

        // apply new icon
        favourite.setImageResource(cellId);
    }

    @Override
    public void bindInvalidDataSet() {
        if (rootView != null) {
            rootView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * click listener for the favourite button
     */
    private final View.OnClickListener favClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Clicks are ignored until bindData has finished and set STATE_BOUND, and whenever no
            // listener is set.
            if (currentState == STATE_BOUND && eventListener != null && v != null) {

                Object tag = v.getTag();

                // check for null
                if (tag != null && tag instanceof RefTag) {

                    RefTag tagged = (RefTag) tag;

                    // The action reports the state before the click: 1 when the item was a
                    // favourite and 0 when it was not, so a marked item sends 1 and then shows the
                    // unmarked icon.
                    final byte action = (isFavourite) ?
                            (byte) 1 :
                            (byte) 0;

                    eventListener.onActionClick(action, tagged.pos);

                    // toggle state based on previous
                    isFavourite = (isFavourite) ? false : true;

                    // Redraws the icon from the flipped flag; the UnifiedListItem itself is not
                    // updated here.
                    applyFavouriteDisplayState();
                }
            }
        }
    };

    /**
     * click listener for the cell
     */
    private final View.OnClickListener itemClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (currentState == STATE_BOUND && eventListener != null && v != null) {

                Object tag = v.getTag();

                // check for null
                if (tag != null && tag instanceof RefTag) {

                    RefTag tagged = (RefTag) tag;

                    // The position comes from the RefTag stored in bindData, so a recycled row
                    // reports its most recently bound position.
                    eventListener.onItemClick(tagged.pos);
                }
            }
        }
    };
}
