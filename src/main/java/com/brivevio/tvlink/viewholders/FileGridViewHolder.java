/*
 * Binds one file entry into a grid cell whose width is fixed. The cell shows either a remote
 * thumbnail loaded through ImageLoader or a coloured fallback icon picked from the entry's folder
 * flag and type. bindData first hands the listener to the inherited action buttons, then fills the
 * thumbnail, title and size text. It also stores a RefTag with the position on the root view and
 * sets up the overflow and action buttons. Root clicks are dropped until bindData sets
 * currentState to STATE_BOUND. A null entry leaves the cell INVISIBLE, so it still takes up its
 * space.
 */
package com.brivevio.tvlink.viewholders;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.files.BaseFileBrowser;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.TimeUtils;
import com.brivevio.tvlink.util.ViewHelper;

/**
 * view holder for files
 */
public class FileGridViewHolder extends MediaActionViewHolder {

    /*
    fields
    */
    private final View rootView;
    /**
     * Gets its background colour only from assignColoring, which only the fallback icon path
     * calls.
     */
    private final RelativeLayout colorContainer;
    private final ImageView thumb;
    private final TextView title, secondary;
    private SingleViewHolderEventListener eventListener;
    /**
     * Pixel width given to the thumbnail in both paths; the fallback path also uses it as the
     * height, so that thumbnail is square.
     */
    private final int fixedSize;

    /*
    row item click listener
     */
    private final View.OnClickListener itemClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clicks are forwarded only after a completed bind with a listener set. The position
            // comes from the RefTag stored by the most recent bindData, not from the adapter.
            if (currentState == STATE_BOUND && v != null && eventListener != null) {
                Object t = v.getTag();
                if (t != null && t instanceof RefTag) {
                    RefTag r = (RefTag) t;
                    eventListener.onItemClick(r.pos);
                }
            }
        }
    };

    /*
    constructor
     */
    public FileGridViewHolder(View rootView, ExtendedApp.AnimationConfig animationConfig, int fixedSize) {
        // Starts in the dark scheme with sub details hidden while the overflow is open;
        // assignColoring may later switch the scheme to light.
        super(rootView, animationConfig, true, true);
        this.rootView = rootView;
        this.fixedSize = fixedSize;
        thumb = (ImageView)this.rootView.findViewById(R.id.file_thumb);
        title = (TextView)this.rootView.findViewById(R.id.file_title);
        secondary = (TextView)this.rootView.findViewById(R.id.file_secondary);
        colorContainer = (RelativeLayout)this.rootView.findViewById(R.id.file_color_container);

    }

    /**
     * destroy references
     */
    @Override
    public void destroy() {
        super.destroy();
        // Clearing the listener makes itemClick drop every later click until bindData supplies a
        // new one.
        eventListener = null;
    }

    /**
     * return if this particular view holder uses ripple effects
     *
     * @return is using ripple true | false
     */
    @Override
    public boolean useRipple() {
        return true;
    }

    /**
     * set initial display
     */
    @Override
    public void setInitialDisplay(int nextState) {
        // nextState is ignored; moving to STATE_WAITING makes itemClick drop clicks until the next
        // bindData.
        currentState = STATE_WAITING;
    }

    /**
     * get defaults based on file entry type
     */
    private int[] getDefaultProperties(BaseFileBrowser.FileEntry entry) {
        int primaryColor;
        int positiveColor;
        int positiveIcon;

        // The folder check comes first, so a folder gets the green folder look whatever its type
        // value is.
        if (entry.isFolder) {
            primaryColor = R.color.primary_green;
            positiveColor = R.color.positive_green;
            positiveIcon = R.drawable.folder;
        } else if (entry.type == 0) { // audio
            primaryColor = R.color.primary_blue_grey;
            positiveColor = R.color.positive_blue_grey;
            positiveIcon = R.drawable.audio;
        } else if (entry.type == 1) { // video
            primaryColor = R.color.primary_teal;
            positiveColor = R.color.positive_teal;
            positiveIcon = R.drawable.video_large;
        } else if (entry.type == 2) { // image
            primaryColor = R.color.primary_cyan;
            positiveColor = R.color.positive_cyan;
            positiveIcon = R.drawable.image;
        } else { // final default (file)
            primaryColor = R.color.primary_blue;
            positiveColor = R.color.positive_blue;
            positiveIcon = R.drawable.file;
        }
        // Order is primary colour resource, icon resource, positive colour resource; bindData
        // reads props[0], props[1] and props[2] in that order. The colours are resource ids, so
        // the caller resolves them with getColorCompat.
        return new int[] {
                primaryColor,
                positiveIcon,
                positiveColor
        };
    }

    /**
     * binds file data to view and adjust color accordingly
     */
    public void bindData(
            final Context context,
            final ImageLoader imageLoader,
            final int position,
            final BaseFileBrowser.FileEntry entry,
            final boolean hasPaddingBottom,
            final boolean showOverflow,
            final SingleViewHolderEventListener eventListener,
            final boolean showActions) {
        if (entry != null) {
            this.eventListener = eventListener;
            // Registers the action button listeners before anything else; each bind makes new
            // click handlers that capture this listener.
            onHaveEventListener(this.eventListener);
            rootView.setVisibility(View.VISIBLE);

            // An empty URL is handled like a null one and takes the fallback icon path.
            if (entry.imageUrl != null && entry.imageUrl.length() > 0) { // is there image data?
                // A recycled cell may still have the fallback path's background colour and icon
                // padding, so both are cleared before the image loads.
                thumb.setBackgroundColor(0);
                thumb.setPadding(0, 0, 0, 0);
                imageLoader.DisplayImage(
                        entry.imageUrl,
                        thumb,
                        180,
                        new ImageLoader.OnImageLoadedListener() {

                            /**
                             * callback for image loaded event.
                             * also re-adjust the image height based on image aspect ratio.
                             *
                             * @param imageView view the image was loaded into
                             * @param loadedBitmap loaded image
                             */
                            @Override
                            public void onImageLoaded(ImageView imageView, Bitmap loadedBitmap) {
                                // With no bitmap the layout size is left as it was, so the cell
                                // keeps whatever width and height it last had.
                                if (imageView != null && loadedBitmap != null) {
                                    // Width is always fixedSize and height follows the bitmap. For
                                    // example, a 1920x1080 bitmap with fixedSize 300 gives a ratio
                                    // of 0.5625 and a height of round(168.75) = 169. When
                                    // imageLayoutType returns 2 (box), the thumb stays square.
                                    imageView.getLayoutParams().width = fixedSize;
                                    int newHeight;
                                    if (imageLayoutType(loadedBitmap.getWidth(), loadedBitmap.getHeight()) == IMAGE_BOX) {
                                        newHeight = fixedSize;
                                    } else {
                                        float ratio = (float)loadedBitmap.getHeight() / (float)loadedBitmap.getWidth();
                                        newHeight = Math.round(ratio * fixedSize);
                                    }

                                    imageView.getLayoutParams().height = newHeight;
                                }
                            }
                        },
                        false);

            } else { // no image data so determine fallback icon and color
                // Only this path gives colours and an icon, because no image is available.
                int[] props = getDefaultProperties(entry);
                thumb.setBackgroundColor(
                        ViewHelper.getColorCompat(
                                context.getResources(),
                                props[0]));

                thumb.getLayoutParams().width = fixedSize;
                thumb.getLayoutParams().height = fixedSize;

                // Centres a 64dp icon inside the square. For example, if dpToPx gives 128 and
                // fixedSize is 300, the padding is (300 - 128) / 2 = 86 on every side.
                int fallbackIconSize = LayoutUtils.dpToPx(context, 64);
                float padding = ((float)fixedSize - (float)fallbackIconSize) / 2;
                int paddingInt = Math.round(padding);

                thumb.setPadding(paddingInt, paddingInt, paddingInt, paddingInt);
                thumb.setImageResource(props[1]);
                // Resolves the positive colour resource before passing it on. isDark false gives
                // white text and light action icons. The image path does not call this, so there
                // the text and container colours stay as they were last set.
                assignColoring(
                        context,
                        ViewHelper.getColorCompat(
                                context.getResources(),
                                props[2]),
                        false);
            }


            // set title / subtitle
            title.setText(entry.name != null ? entry.name : "");

            // A size of zero or less clears the text, so a recycled cell shows no stale value.
            if (entry.size > 0) { //has calc'd size then lets display it
                secondary.setText(TimeUtils.formatSeconds(entry.size));
            } else {
                secondary.setText("");
            }

            // itemClick reads the position back from this tag.
            rootView.setTag(new RefTag(position, 0));
            rootView.setOnClickListener(itemClick);
            // Bottom padding copies the top padding when asked, otherwise it is 0; with a top of
            // 16 the bottom becomes 16.
            rootView.setPadding(
                    rootView.getPaddingLeft(),
                    rootView.getPaddingTop(),
                    rootView.getPaddingRight(),
                    hasPaddingBottom ? rootView.getPaddingTop() : 0
            );

            // No actions at all, a folder without actions, or a file with favourite, queue,
            // playlist and overflow buttons.
            if (!showActions) {
                // Nothing in this class sets useOverflow back to true, so after one bind without
                // actions the overflow stays off for this holder.
                this.setUseOverflow(false);
                disableOverflow();
            } else if (entry.isFolder) {
                // For folders useOverflow stays on, but the overflow button and its container are
                // hidden.
                disableOverflow();
            } else {
                // Must run before actionClickAssignments, which reads isFavourite to give the
                // favourite button action 1 or 0.
                setIsFavourite(entry.selected);
                setOverflowDisplayState(showOverflow, false);
                actionClickAssignments(position);
            }
            // Set last, so clicks that arrive while binding is in progress are dropped.
            currentState = STATE_BOUND;
        } else {
            this.bindInvalidDataSet();
        }
    }

    /**
     * scheme theme
     *
     * @param isDark is dark theme
     */
    public void assignColoring(Context context, int primaryColor, boolean isDark) {
        this.setIsDarkScheme(isDark);

        Resources res = context.getResources();

        // Both text views get the same colour: secondary_black on dark, primary_white otherwise.
        title.setTextColor(
                ViewHelper.getColorCompat(
                        res,
                        isDark ? R.color.secondary_black : R.color.primary_white
                )
        );

        secondary.setTextColor(
                ViewHelper.getColorCompat(
                        res,
                        isDark ? R.color.secondary_black : R.color.primary_white
                )
        );

        // Expects a resolved colour value here, not a resource id.
        colorContainer.setBackgroundColor(primaryColor);

        // now handle the action buttons colored images
        setActionsColorScheme(context, isDark, false);
    }

    /*
    ---- APPLICATION STATE ---
    */

    /**
     * bindInvalidDataSet (if we have no array items make sure to hide the item.)
     */
    @Override
    public void bindInvalidDataSet() {
        if (rootView != null) {
            // INVISIBLE rather than GONE keeps the grid cell's space in the layout.
            rootView.setVisibility(View.INVISIBLE);
        }
    }

}
