/*
 * Binds one video item into a card with a thumbnail, title and detail text, and recolours the card
 * later when video info for the item arrives. bindItem sets texts, image, margins, padding and
 * click handling, and marks the holder bound. applyItemInfo then moves the card's background and
 * text colours from the current scheme to the item's, animating unless the info came from cache.
 * The current colour and scheme are kept in fields so each change starts from the last one
 * applied. Thumbnail completion, or the lack of any image, is reported to the adapter's listener
 * with the bound position.
 */
package com.brivevio.tvlink.videos.slim;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.UnifiedListItem;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.videos.VideoAdapter;
import com.brivevio.tvlink.videos.VideoBrowserActivity;
import com.brivevio.tvlink.viewholders.MediaActionViewHolder;

public class VideoGridViewHolder extends MediaActionViewHolder {

    /**
     * Set on each bind and cleared in destroy; image callbacks and clicks check it before
     * reporting.
     */
    private VideoAdapter.VideoItemListener listener;
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Clicks that arrive before bindItem finishes, or after destroy, are ignored.
            if (currentState != STATE_BOUND || listener == null || v == null) {
                return;
            }

            final Object tag = v.getTag();
            // The tag carries the bound position, so the click reports the position of the item
            // currently shown.
            if (tag == null || !(tag instanceof RefTag)) {
                return;
            }

            final RefTag rTag = (RefTag) tag;
            // Thumbnail bounds are measured against the root, then moved up by the root's bottom
            // padding, which is nonzero only for the last item. The adapter passes these bounds on
            // to play.
            final LayoutUtils.Bounds bounds = LayoutUtils.getBounds(rootView, thumbView, true);
            bounds.y -= rootView.getPaddingBottom();
            listener.onItemClick(rTag.pos, bounds);
        }
    };

    //this view
    private final View rootView;

    //detail mode
    private final byte detailMode;

    //views in layout
    private final ImageView thumbView, fallbackView;
    private final TextView lengthText, titleText, detailsText;
    private final FrameLayout thumbContainer;
    private final RelativeLayout colorContainer;

    //current color
    private int backgroundColor;
    /**
     * Tracks whether the title currently uses the dark colour. applyItemInfo reads it as the
     * starting colour and then replaces it.
     */
    private boolean darkScheme;

    /**
     * destroy
     */
    @Override
    public void destroy() {
        super.destroy();
        // Cleared so a thumbnail load that finishes after recycling no longer calls onItemLoaded.
        listener = null;
    }

    /**
     * returns false, as this does not use ripple effect
     * @return boolean false
     */
    @Override
    public boolean useRipple() {
        return false;
    }

    /**
     * constructor
     * @param itemView View
     */
    public VideoGridViewHolder(final View itemView, final ExtendedApp.AnimationConfig animations, final int cardColor, final boolean darkMode, final byte detailMode) {
        super(itemView, animations, darkMode, true);
        //disable the overflow menu
        setUseOverflow(false);
        rootView = itemView;
        this.detailMode = detailMode;
        //derive resources from itemview
        thumbView = rootView.findViewById(R.id.media_video_thumb);
        fallbackView = rootView.findViewById(R.id.media_video_fallback);
        lengthText = rootView.findViewById(R.id.media_video_length);
        titleText = rootView.findViewById(R.id.media_video_title);
        detailsText = rootView.findViewById(R.id.media_video_alt_details);
        thumbContainer = rootView.findViewById(R.id.media_video_thumb_container);
        backgroundColor = cardColor;
        // Seeded from the inflated title colour, so the first colour change starts from what the
        // layout shows.
        darkScheme = titleText.getCurrentTextColor() == ViewHelper.getColorCompat(rootView.getResources(), R.color.primary_black);
        colorContainer = rootView.findViewById(R.id.media_video_color_container);
    }

    /**
     * sets initial display
     * @param state int state
     */
    @Override
    public void setInitialDisplay(final int state) {
        // The state argument is not used. The holder waits, and clicks stay ignored until bindItem
        // sets STATE_BOUND.
        currentState = STATE_WAITING;
    }

    /**
     * binds video item to viewholder
     * @param context Context app context
     * @param position int adapter position
     * @param imageLoader ImageLoader helper
     * @param item UnifiedListItem collection of item data
     * @param isTop boolean shows whether this is top view holder
     * @param isBot boolean shows whether this is bottom view holder
     * @param listener VideoItemListener listener
     */
    public void bindItem(final Context context, final int position, final ImageLoader imageLoader, final UnifiedListItem item, final boolean isTop, final boolean isBot, final VideoAdapter.VideoItemListener listener) {
        if (item == null) {
            // A null item hides the whole card and leaves it unbound.
            bindInvalidDataSet();
            return;
        }
        if (rootView instanceof CardView) {
            //style the background
            final Resources r = context.getResources();
            ViewHelper.styleCard((CardView) rootView, LayoutUtils.dpToPxRes(r, 2), ViewHelper.getColorCompat(r, R.color.full_white), 4f);
            //if top view holder, account for double elevation
            RelativeLayout topContainer = rootView.findViewById(R.id.media_video_elevation_container);
            if (topContainer != null) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) rootView.getLayoutParams();
                // Top items get 8dp; the margin is reset to 0 for other items because the holder
                // is reused.
                params.topMargin = isTop ? LayoutUtils.dpToPxRes(r, 8) : 0;
                rootView.setLayoutParams(params);
            }
        }
        //event listener
        onHaveEventListener(listener);
        this.listener = listener;
        //populate the thumb image
        if (item.displayImage != null && item.displayImage.length() > 0) {
            thumbContainer.setBackgroundColor(ViewHelper.getColorCompat(context.getResources(), R.color.full_white));
            thumbView.setVisibility(View.VISIBLE);
            fallbackView.setVisibility(View.GONE);
            // The callback reports the position captured at bind time.
            imageLoader.DisplayImage(item.displayImage, thumbView, 200, new ImageLoader.OnImageLoadedListener() {
                @Override
                public void onImageLoaded(final ImageView source, final Bitmap bitmap) {
                    if (VideoGridViewHolder.this.listener != null) {
                        VideoGridViewHolder.this.listener.onItemLoaded(position);
                    }
                }
            }, false);
        } else {
            thumbContainer.setBackgroundColor(ViewHelper.getColorCompat(context.getResources(), R.color.secondary_black));
            thumbView.setVisibility(View.GONE);
            fallbackView.setVisibility(View.VISIBLE);
            // With no image there is nothing to wait for, so the item counts as loaded at once.
            if (this.listener != null) {
                this.listener.onItemLoaded(position);
            }
        }
        //display the title
        titleText.setText(item.displayText != null ? item.displayText : "");
        // In detail mode 0 the item's secondary text fills the details line and the length label
        // is hidden. Other modes leave both to applyItemInfo.
        if (detailMode == 0) {
            detailsText.setText(item.secondary);
            lengthText.setVisibility(View.GONE);
        }
        //make the view visible now that it's been prepared
        rootView.setVisibility(View.VISIBLE);
        //update the tags for detection
        rootView.setTag(new RefTag(position, 0));
        rootView.setOnClickListener(clickListener);
        //update the view holder padding
        rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), isBot ? rootView.getPaddingTop() : 0);
        //update the panel state
        setIsFavourite(item.isFavourite);
        //assign listeners to overflow buttons
        actionClickAssignments(position);
        // Marking the holder bound last means clicks are handled only once the tag and listener
        // are in place.
        currentState = STATE_BOUND;
    }

    /**
     * applies info on a video item
     * @param context Context context
     * @param info VideoBrowserActivity.VideoEntry info
     */
    public void applyItemInfo(final Context context, final VideoBrowserActivity.VideoEntry info) {
        if (detailMode != 0) {
            // An empty or missing duration hides the length label.
            if (info.duration != null && info.duration.length() > 0) {
                lengthText.setText(info.duration);
                lengthText.setVisibility(View.VISIBLE);
            } else {
                lengthText.setVisibility(View.GONE);
            }
        }
        final Resources res = context.getResources();
        if (detailsText != null) {
            boolean isEmpty = false;
            if (detailMode != 0) {
                //details text (resolution or alt text)
                final String detailsInfo = info.resolution != null ? info.resolution : info.altText;
                if (detailsInfo != null && detailsInfo.length() > 0) {
                    detailsText.setText(detailsInfo);
                } else {
                    detailsText.setVisibility(View.GONE);
                    isEmpty = true;
                }
            }
            // In detail mode 0 isEmpty stays false, so the details line is always shown and
            // recoloured.
            if (!isEmpty) {
                detailsText.setVisibility(View.VISIBLE);
                int fromTextC = ViewHelper.getColorCompat(res, darkScheme ? R.color.secondary_black : R.color.secondary_white);
                int textC = ViewHelper.getColorCompat(res, info.isDarkScheme ? R.color.secondary_black : R.color.secondary_white);
                if (!info.fromCache) {
                    // The details text animates from the previous scheme's secondary colour to the
                    // new one; cached info is applied at once without animation.
                    Animations.textColor(detailsText, fromTextC, textC, ANIM.shortAnimTime, ANIM);
                } else {
                    detailsText.setTextColor(textC);
                }
            }
        }
        //animate the change to the color
        final int fromTextC = ViewHelper.getColorCompat(res, darkScheme ? R.color.primary_black : R.color.primary_white);
        final int textC = ViewHelper.getColorCompat(res, !info.isDarkScheme ? R.color.primary_white : R.color.primary_black);
        if (!info.fromCache) {
            // The background starts from backgroundColor, which holds the card colour at first and
            // afterwards the last info colour applied.
            Animations.backgroundColor(colorContainer, backgroundColor, info.color, ANIM.shortAnimTime, ANIM);
            Animations.textColor(titleText, fromTextC, textC, ANIM.shortAnimTime, ANIM);
        } else {
            colorContainer.setBackgroundColor(info.color);
            titleText.setTextColor(textC);
        }
        setActionsColorScheme(context, info.isDarkScheme, !info.fromCache);
        setIsDarkScheme(info.isDarkScheme);
        // Stored last so the next call animates from these values.
        backgroundColor = info.color;
        darkScheme = info.isDarkScheme;
    }

    /**
     * binds an invalid or empty object
     */
    @Override
    public void bindInvalidDataSet() {
        if (rootView != null) {
            // bindItem makes the view visible again when a valid item is bound.
            rootView.setVisibility(View.GONE);
        }
    }

}
