package com.brivevio.tvlink.viewholders;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.gallery.GalleryAdapter;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.UnifiedListItem;
import com.brivevio.tvlink.util.ViewHelper;

/**
 * Grid cell with a thumbnail, title, coloured container and favourite toggle. Clicks are ignored
 * until bindData sets currentState to 1.
 */
public class MediaImageGridViewHolder extends BaseViewHolder {

    private final View rootView;
    private final ImageView thumb;
    private final TextView primary;
    private final RelativeLayout colorContainer;
    private final ImageView favourite;
    private GalleryAdapter.ViewHolderListener eventListener;
    private final int fixedSize;
    /**
     * Local copy of the favourite flag. Clicks flip it at once, without waiting for the listener
     * to confirm.
     */
    private boolean isFavourite = false;
    private boolean currentSchemeIsDark = false;

    /**
     * create a new instance of this class used to display images in a grid
     * @param itemView parent view to display
     * @param fixedSize width of the thumbnail, also used as its default height
     */
    public MediaImageGridViewHolder(View itemView, int fixedSize) {
        super(itemView);
        rootView = itemView;
        this.fixedSize = fixedSize;
        thumb = (ImageView) rootView.findViewById(R.id.media_image_thumb);
        primary = (TextView) rootView.findViewById(R.id.media_image_title);
        colorContainer = (RelativeLayout) rootView.findViewById(R.id.media_image_color_container);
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
     * If data, loader or eventListener is null, the cell is hidden and the previous listener and
     * favourite flag are left as they were.
     */
    public void bindData(ImageLoader loader, final int position, UnifiedListItem data, boolean padBottomRow, GalleryAdapter.ViewHolderListener eventListener) {
        // null checks
        if (data == null || loader == null || eventListener == null) {
            bindInvalidDataSet();
            return;
        }

        this.eventListener = eventListener;
        rootView.setVisibility(View.VISIBLE);
        String namedImage = data.displayImage;
        byte layoutType = -1;
        // Width is always fixedSize and height is derived from it. Example: a 400x300 image with
        // fixedSize 200 gives 300 / 400 * 200 = 150.
        thumb.getLayoutParams().width = fixedSize;

        // adjust container based on data image sources next
        if (data.width > 0 && data.height > 0) {

            // Only types 0, 1 and 2 set the height. Any other value keeps the height from an
            // earlier bind of this recycled view.
            layoutType = imageLayoutType(data.width, data.height);

            if (layoutType == IMAGE_BOX) {

                // square thumbnail
                thumb.getLayoutParams().height = fixedSize;
            }

            else if (layoutType == IMAGE_LANDSCAPE) {

                // scale height by the image aspect ratio
                thumb.getLayoutParams().height = Math.round(((float)data.height / (float)data.width) * (float)fixedSize);
            }

            else if (layoutType == IMAGE_PORTRAIT) {

                // scale height by the image aspect ratio
                thumb.getLayoutParams().height = Math.round(((float)data.height / (float)data.width) * (float)fixedSize);
            }
        }

        else {

            // no image dimensions so use a square thumbnail
            thumb.getLayoutParams().height = fixedSize;
        }

        // onItemImageLoaded fires once the loader reports the image, or straight away when there is
        // no image name.
        if (namedImage != null && namedImage.length() > 0) {

            loader.DisplayImage(namedImage, thumb, 240, new ImageLoader.OnImageLoadedListener() {
                @Override
                public void onImageLoaded(ImageView img, Bitmap source) {
                    // The listener is read when the callback runs, so a destroy() after binding
                    // suppresses the notification.
                    if (MediaImageGridViewHolder.this.eventListener != null) {
                        MediaImageGridViewHolder.this.eventListener.onItemImageLoaded(position);
                    }
                }
            }, false);
        }

        // no image to load so notify straight away
        else if (this.eventListener != null) {
            this.eventListener.onItemImageLoaded(position);
        }

        primary.setText(data.displayText);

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

        // setup ui views
        this.currentState = STATE_BOUND;
    }

    /**
     * apply custom color profiles to display elements
     * @param res application resources
     * @param color color to use
     * @param isDark TRUE if to display as a dark color theme
     */
    public void assignColoring(Resources res, int color, boolean isDark) {

        // set text color dark or light based on param
        int txt = ViewHelper.getColorCompat(res, (isDark) ? R.color.secondary_black : R.color.primary_white);
        primary.setTextColor(txt);

        // update display colors
        this.colorContainer.setBackgroundColor(color);

        // Stored so later favourite toggles pick the matching dark or light icon.
        this.currentSchemeIsDark = isDark;

        // bindData does not set the favourite icon, so it only reflects the bound flag after this
        // method runs.
        applyFavouriteDisplayState();
    }

    /**
     * updates the image displayed for the favourite flag
     */
    private void applyFavouriteDisplayState() {

        int cellId;

        if (isFavourite) {

            cellId = (this.currentSchemeIsDark) ?
                    R.drawable.favourite_marked_dark :
                    R.drawable.favourite_marked;
        }

        else {

            cellId = (this.currentSchemeIsDark) ?
                    R.drawable.favourite_dark :
                    R.drawable.favourite;
        }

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

            // Ignored unless bound (state 1) and a listener is present. destroy() clears the
            // listener.
            if (currentState == STATE_BOUND && eventListener != null && v != null) {

                Object tag = v.getTag();

                // check for null
                if (tag != null && tag instanceof RefTag) {

                    RefTag tagged = (RefTag) tag;

                    // Action 1 means the item was a favourite before this click. Action 0 means it
                    // was not.
                    final byte action = (isFavourite) ?
                            (byte) 1 :
                            (byte) 0;

                    // The listener is called before the local flag flips, so it receives the
                    // pre-click state.
                    eventListener.onActionClick(action, tagged.pos);

                    // toggle state based on previous
                    isFavourite = (isFavourite) ? false : true;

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

                    // The position comes from the tag set during bind, not from the adapter.
                    eventListener.onItemClick(tagged.pos);
                }
            }
        }
    };
}
