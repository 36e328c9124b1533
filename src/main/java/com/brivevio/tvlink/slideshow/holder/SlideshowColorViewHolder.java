package com.brivevio.tvlink.slideshow.holder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.ActionButton;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.UnifiedListItem;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * Row with a square-width thumbnail, a title and a selection toggle on a coloured container.
 * Clicks act only while currentState is 1, which bind sets as its last step.
 */
public class SlideshowColorViewHolder extends BaseViewHolder {

    private final View itemView;
    private final TextView titleView;
    private final ImageView thumbView;
    private final ImageView toggleView;
    private final RelativeLayout colorContainer;

    private final int height;

    private Context context;

    private boolean favourite = false;
    private boolean darkTheme = false;

    private SingleViewHolderEventListener listener;

    /**
     * create new text view holder. Holds title and checkbox
     *
     * @param v text holder view
     * @param itemHeight thumb size
     */
    public SlideshowColorViewHolder(View v, int itemHeight) {

        //set view
        super(v);

        this.itemView = v;
        this.height = itemHeight;

        //get view references
        thumbView = (ImageView) this.itemView.findViewById(R.id.slideshow_image_thumb);
        titleView = (TextView) this.itemView.findViewById(R.id.slideshow_image_title);
        colorContainer = (RelativeLayout)this.itemView.findViewById(R.id.slideshow_image_color_container);
        toggleView = (ImageView)this.itemView.findViewById(R.id.slideshow_selection_toggle);

    }

    @Override
    public void destroy() {
        // With listener null, both click handlers return early. With context null, the image
        // callback and applyImageLayout do nothing until the next bind.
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
        // State 0 makes both click listeners ignore clicks until bind sets it back to 1.
        this.currentState = 0;
    }

    /**
     * size the provided image view to align wide images within a set height
     *
     * @param iv image view
     * @param layoutType image orientation
     * @param width image width
     * @param height image height
     */
    private void applyImageLayout(ImageView iv, byte layoutType, int width, int height) {
        //null check
        if(iv == null || this.context == null) return;

        // Type 2 uses the fixed row height. Types 0 and 1 scale it by height/width: a row height
        // of 100 and a 400x200 image give 50. Any other type leaves the height unchanged.
        if (layoutType == 2) {
            //custom height
            iv.getLayoutParams().height = this.height;
        } else if(layoutType == 1) {
            //use width, we need to scale the height accordingly
            iv.getLayoutParams().height = Math.round(this.height * (height / (float)width));
        } else if(layoutType == 0) {
            //scale the height by the image aspect ratio
            iv.getLayoutParams().height = Math.round(this.height * (height / (float)width));
        }
    }

    /**
     * Used only when the item has no known dimensions: the thumb is resized once the bitmap
     * arrives.
     */
    private final ImageLoader.OnImageLoadedListener imageLoadedListener = new ImageLoader.OnImageLoadedListener() {

        @Override
        public void onImageLoaded(final ImageView image, final Bitmap bitmap) {
            //null check
            if(image == null || bitmap == null || context == null) return;

            //get width and height of bitmap
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            // A zero side would divide by zero in applyImageLayout, so such bitmaps keep the
            // default size.
            if(w > 0 && h > 0) {
                //valid sizes
                applyImageLayout(image, imageLayoutType(w, h), w, h);
                // Layout params changed after the view may already be laid out, so a new layout
                // pass is needed.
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
     * @param listener view holder listener object
     */
    public void bind(Context context, ImageLoader imageLoader, int idx, UnifiedListItem item, final boolean isLastItem, SingleViewHolderEventListener listener) {
        //null check
        if(item == null) {
            // Only hides the row. The context, listener and state from an earlier bind are kept.
            bindInvalidDataSet();
            return;
        }

        //set initial data
        this.context = context;
        this.itemView.setVisibility(View.VISIBLE);
        this.listener = listener;

        //initialize views
        String imgUrl = item.displayImage;

        //set thumb width equal to the height
        thumbView.getLayoutParams().width = this.height;

        //image dimensions known, size the thumb to match
        if(item.width > 0 && item.height > 0) {

            //get image orientation
            byte layoutType = imageLayoutType(item.width, item.height);

            //apply image size
            applyImageLayout(thumbView, layoutType, item.width, item.height);

            //load image
            if(imgUrl != null && imgUrl.length() > 0)
                imageLoader.DisplayImage(imgUrl, thumbView, 240, false);

        } else {

            //use default wide image, we have no way to tell whether its tall or wide other than manual inspection afterwards.
            thumbView.getLayoutParams().height = (int)context.getResources().getDimension(R.dimen.material_image_wide_height);

            //load image
            if(imgUrl != null && imgUrl.length() > 0)
                imageLoader.DisplayImage(imgUrl, thumbView, 240, imageLoadedListener, false);

        }

        //store item data in views for later use, only data needed for click event tracking
        titleView.setText(item.displayText);
        // The toggle and the row both carry the list index, so either click reports the same
        // position.
        toggleView.setTag(new RefTag(idx, (byte)0));
        toggleView.setOnClickListener(clickListener);

        //store data in views for later use
        itemView.setTag(new RefTag(idx, (byte)0));
        // A row click toggles the favourite only when the listener's onHandleItemClick returns
        // true.
        itemView.setOnClickListener(selectListener);

        //apply bottom space for the last item
        itemView.setPadding(itemView.getPaddingLeft(), itemView.getPaddingTop(), itemView.getPaddingRight(), isLastItem ? itemView.getPaddingTop() : 0);

        //track favourite state
        this.favourite = item.isFavourite;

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
     * assign a theme to the text view holder
     *
     * @param resources resource pointer
     * @param bgColor background color
     * @param darkTheme is dark theme
     */
    public void setTheme(final Resources resources, final int bgColor, final boolean darkTheme){
        // Dark theme uses secondary_black text, otherwise primary_white.
        titleView.setTextColor(ViewHelper.getColorCompat(resources, darkTheme ? R.color.secondary_black : R.color.primary_white));
        colorContainer.setBackgroundColor(bgColor);

        //set dark effect
        this.darkTheme = darkTheme;

        //update toggle image
        this.updateToggleImage();
    }

    /**
     * update toggle image, set appropriate image based on current state
     */
    private void updateToggleImage() {
        int id;
        // The drawable is picked from favourite and darkTheme, four combinations in all.
        if(this.favourite) {
            //check for dark theme
            if(darkTheme) {
                id = R.drawable.checkbox_checked_dark;
            } else {
                id = R.drawable.checkbox_checked;
            }

        } else {
            //check for dark theme
            if(darkTheme) {
                id = R.drawable.checkbox_unchecked_dark;
            } else {
                id = R.drawable.checkbox_unchecked;
            }
        }

        //set image
        toggleView.setImageResource(id);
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

    //click logic
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            //ensure the holder is bound
            if(SlideshowColorViewHolder.this.currentState != 1 || listener == null || view == null) return;

            //handle favourite state change
            Object tag = view.getTag();
            if(tag != null && tag instanceof RefTag) {
                toggleFavourite(((RefTag)tag).pos);
            }
        }
    };

    private final View.OnClickListener selectListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            //ensure the holder is bound
            if(SlideshowColorViewHolder.this.currentState != 1 || listener == null || view == null) return;

            //handle favourite state change
            Object tag = view.getTag();
            if(tag != null && tag instanceof RefTag) {
                RefTag t = ((RefTag)tag);

                //toggle only if the listener handled the click
                if(listener.onHandleItemClick(t.pos)) {
                    toggleFavourite(t.pos);
                }

            }
        }
    };

    /**
     * The listener must be non-null; both callers check it. The action sent reflects the state
     * before the flip: a favourite sends ACTION_UNSELECT, then becomes unfavourite.
     */
    private void toggleFavourite(final int pos) {
        //start event
        listener.onActionClick(this.favourite ? ActionButton.ACTION_UNSELECT : ActionButton.ACTION_SELECT, pos);

        //change the state of the toggle
        this.favourite = !this.favourite;

        //update toggle icon
        this.updateToggleImage();
    }


}
