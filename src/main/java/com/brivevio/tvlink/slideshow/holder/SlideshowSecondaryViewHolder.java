package com.brivevio.tvlink.slideshow.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.ui.ActionButton;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.UnifiedListItem;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * Row with a thumbnail of fixed wide width, a title, secondary text and a toggle. A row click
 * reports onItemClick and leaves the favourite unchanged; only the toggle flips it.
 */
public class SlideshowSecondaryViewHolder extends BaseViewHolder {

    private final View itemView;
    private final TextView titleView;
    private final TextView secondaryView;
    private final ImageView thumbView;
    private final ImageView toggleView;

    private Context context;

    private boolean favourite = false;

    private SingleViewHolderEventListener listener;

    /**
     * create new text view holder. Holds title and checkbox
     *
     * @param v text holder view
     */
    public SlideshowSecondaryViewHolder(View v) {

        //set view
        super(v);

        this.itemView = v;

        //get view references
        thumbView = (ImageView) this.itemView.findViewById(R.id.slideshow_image_thumb);
        titleView = (TextView) this.itemView.findViewById(R.id.slideshow_image_title);
        secondaryView = (TextView)this.itemView.findViewById(R.id.slideshow_image_secondary);
        toggleView = (ImageView)this.itemView.findViewById(R.id.slideshow_selection_toggle);

    }

    @Override
    public void destroy() {
        // With listener null the click handlers return early. With context null the image callback
        // does nothing.
        this.context = null;
        this.listener = null;
    }

    @Override
    public boolean useRipple() {
        return true;
    }

    /**
     * set initial display, reset the state
     *
     * @param dir display direction
     */
    @Override
    public void setInitialDisplay(final int dir) {
        // State 0 makes both click listeners ignore clicks until the next bind.
        this.currentState = 0;
    }

    /**
     * size the provided image view to align wide images within a set height
     *
     * @param context this context
     * @param iv image view
     * @param layoutType thumb view orientation
     * @param width image width
     * @param height image height
     */
    private static void sizeThumb(Context context, ImageView iv, byte layoutType, int width, int height) {
        //null check
        if(iv == null || context == null) return;

        // Height is derived from the wide width dimension. Type 2 makes the thumb square. Types 0
        // and 1 scale by height/width: a width of 160 and a 300x150 image give 80.
        int w = (int)context.getResources().getDimension(R.dimen.material_image_wide_width);

        if (layoutType == 2) {
            //custom height
            iv.getLayoutParams().height = w;
        } else if(layoutType == 1) {
            //use width, we need to scale the height accordingly
            iv.getLayoutParams().height = Math.round(w * (height / (float)width));
        } else if(layoutType == 0) {
            //scale the height by the image aspect ratio
            iv.getLayoutParams().height = Math.round(w * (height / (float)width));
        }

    }

    /**
     * Runs only for items without known dimensions, resizing the thumb from the loaded bitmap.
     */
    private final ImageLoader.OnImageLoadedListener imageLoadedListener = new ImageLoader.OnImageLoadedListener() {

        @Override
        public void onImageLoaded(final ImageView image, final Bitmap bitmap) {
            //null check
            if(image == null || bitmap == null || context == null) return;

            //get width and height of bitmap
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            // Zero-sized bitmaps are skipped to avoid dividing by zero in sizeThumb.
            if(w > 0 && h > 0) {
                sizeThumb(context, image, imageLayoutType(w, h), w, h);
                // Layout params changed after layout, so a new layout pass is requested.
                image.requestLayout();
            }
        }
    };

    /**
     * bind dataset to view
     *
     * @param context application context
     * @param imageLoader image loader object
     * @param idx click event index
     * @param item list item
     * @param isLastItem true to apply bottom space
     * @param listener open event listener
     */
    public void bind(Context context, ImageLoader imageLoader, int idx, UnifiedListItem item, final boolean isLastItem, SingleViewHolderEventListener listener) {
        //null check
        if(item == null) {
            // Only hides the row; earlier bound context, listener and state stay.
            bindInvalidDataSet();
            return;
        }

        //set initial data
        this.context = context;
        this.listener = listener;

        //show the view, it may have been hidden by an earlier invalid bind
        itemView.setVisibility(View.VISIBLE);

        //initialize views
        String imgUrl = item.displayImage;

        //set thumb width to the default wide width
        thumbView.getLayoutParams().width = (int)context.getResources().getDimension(R.dimen.material_image_wide_width);

        if(item.width > 0 && item.height > 0) {

            //get image orientation
            byte layoutType = imageLayoutType(item.width, item.height);

            //apply image size
            sizeThumb(context, thumbView, layoutType, item.width, item.height);

            //load image
            if(imgUrl != null && imgUrl.length() > 0)
                imageLoader.DisplayImage(imgUrl, thumbView, 160, false);

        } else {

            //use default wide image, we have no way to tell whether its tall or wide other than manual inspection afterwards.
            thumbView.getLayoutParams().height = (int)context.getResources().getDimension(R.dimen.material_image_wide_height);

            //load image
            if(imgUrl != null && imgUrl.length() > 0)
                imageLoader.DisplayImage(imgUrl, thumbView, 160, imageLoadedListener, false);

        }

        //store item data in views for later use, only data needed for click event tracking
        titleView.setText(item.displayText);
        secondaryView.setText(item.secondary);
        toggleView.setTag(new RefTag(idx, (byte)0));
        toggleView.setOnClickListener(toggleClickListener);

        //store data in views for later use
        itemView.setTag(new RefTag(idx, (byte)0));
        // The row and the toggle share the same index, so both report the same position.
        itemView.setOnClickListener(itemClickListener);

        //apply bottom space for the last item
        itemView.setPadding(itemView.getPaddingLeft(), itemView.getPaddingTop(), itemView.getPaddingRight(), isLastItem ? itemView.getPaddingTop() : 0);

        //track favourite state
        this.favourite = item.isFavourite;

        //update toggle state
        updateToggleImage();

        //set current state
        this.currentState = 1;

    } //end method bind

    /**
     * set favourite state
     */
    public void setFavourite(boolean isFav) {
        this.favourite = isFav;
        this.updateToggleImage();
    }

    /**
     * when the adapter has no data to bind then
     * this method will be called to set
     * the view holder to a consistent state
     * in which no data has bound to the cell
     */
    @Override
    public void bindInvalidDataSet() {
        //hide the view
        if(this.itemView != null) this.itemView.setVisibility(View.INVISIBLE);
    }

    /**
     * update toggle image, set appropriate image based on current state
     */
    private void updateToggleImage() {
        // Always uses the dark drawables; this holder has no theme flag.
        toggleView.setImageResource(this.favourite ? R.drawable.checkbox_checked_dark : R.drawable.checkbox_unchecked_dark);
    }

    //click logic
    private final View.OnClickListener toggleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            //ensure the holder is bound
            if(SlideshowSecondaryViewHolder.this.currentState != 1 || listener == null || view == null) return;

            //handle favourite state change
            Object tag = view.getTag();
            if(tag != null && tag instanceof RefTag) {
                //start event
                listener.onActionClick(SlideshowSecondaryViewHolder.this.favourite ? ActionButton.ACTION_UNSELECT : ActionButton.ACTION_SELECT, ((RefTag)tag).pos);

                //change the state of the toggle
                SlideshowSecondaryViewHolder.this.favourite = !SlideshowSecondaryViewHolder.this.favourite;

                //update toggle icon
                updateToggleImage();

            }
        }
    };

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            //ensure the holder is bound
            if(SlideshowSecondaryViewHolder.this.currentState != 1 || listener == null || view == null) return;

            //handle item click
            Object tag = view.getTag();
            if(tag != null && tag instanceof RefTag) {
                listener.onItemClick(((RefTag)tag).pos);
            }
        }
    };


}
