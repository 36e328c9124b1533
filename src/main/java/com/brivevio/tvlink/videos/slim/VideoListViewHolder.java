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

/**
 * List-style holder for type 0 items in both layout modes. The color container and the overflow
 * handling in setInitialDisplay are only used in layout mode 0.
 */
public class VideoListViewHolder extends MediaActionViewHolder {

    private VideoAdapter.VideoItemListener listener;
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Clicks are ignored until bindItem has finished (state 1), and the view must carry a
            // RefTag holding its position.
            if (currentState != STATE_BOUND || VideoListViewHolder.this.listener == null || v == null) {
                return;
            }
            final Object tag = v.getTag();
            if (tag == null || !(tag instanceof RefTag)) {
                return;
            }
            final RefTag rTag = (RefTag) tag;
            final LayoutUtils.Bounds bounds = LayoutUtils.getBounds(rootView, thumbView, true);
            // The bounds are shifted up by the bottom padding, which bindItem sets only on the
            // last item.
            bounds.y -= rootView.getPaddingBottom();
            VideoListViewHolder.this.listener.onItemClick(rTag.pos, bounds);
        }
    };

    //this view
    private final View rootView;

    //layout mode
    private final byte layoutMode;
    private final byte detailMode;

    //views in layout
    private final ImageView thumbView, fallbackView;
    private final TextView lengthText, titleText, resolutionText, detailsText;
    private final FrameLayout thumbContainer;
    private RelativeLayout colorContainer;

    //current color
    private int backgroundColor;
    private boolean darkScheme;

    /**
     * destroy
     */
    @Override
    public void destroy() {
        super.destroy();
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
    public VideoListViewHolder(final View itemView, final ExtendedApp.AnimationConfig animations, final int cardColor, final boolean darkMode, final byte layoutMode, final byte detailMode) {
        super(itemView, animations, darkMode, true);
        rootView = itemView;
        this.layoutMode = layoutMode;
        this.detailMode = detailMode;
        //derive resources from itemview
        thumbView = rootView.findViewById(R.id.media_video_thumb);
        fallbackView = rootView.findViewById(R.id.media_video_fallback);
        lengthText = rootView.findViewById(R.id.media_video_length);
        titleText = rootView.findViewById(R.id.media_video_title);
        resolutionText = rootView.findViewById(R.id.media_video_resolution);
        detailsText = rootView.findViewById(R.id.media_video_alt_details);
        thumbContainer = rootView.findViewById(R.id.media_video_thumb_container);
        backgroundColor = cardColor;
        // The title's starting colour seeds the scheme that the first colour change in
        // applyItemInfo starts from.
        darkScheme = titleText.getCurrentTextColor() == ViewHelper.getColorCompat(rootView.getResources(), R.color.primary_black);
        if (layoutMode == 0) {
            // Only looked up in layout mode 0. Otherwise it stays null, which keeps applyItemInfo
            // out of the colour branch.
            colorContainer = rootView.findViewById(R.id.media_video_color_container);
        }
    }

    /**
     * sets initial display
     * @param state int state
     */
    @Override
    public void setInitialDisplay(final int state) {
        // The state argument is not used. Resetting to 0 blocks clicks until the next bind.
        currentState = STATE_WAITING;
        if (layoutMode == 0) {
            setOverflowVisible(false);
        }
    }

    /**
     * binds video item to viewholder
     * @param context Context app context
     * @param position int adapter position
     * @param imageLoader ImageLoader helper
     * @param item UnifiedListItem collection of item data
     * @param isTop boolean shows whether this is top view holder
     * @param isBot boolean shows whether this is bottom view holder
     * @param isOverflow boolean overflow state
     * @param listener VideoItemListener listener
     */
    public void bindItem(final Context context, final int position, final ImageLoader imageLoader, final UnifiedListItem item, final boolean isTop, final boolean isBot, final boolean isOverflow, final VideoAdapter.VideoItemListener listener) {
        if (item == null) {
            // A null item hides the whole row; a later bind makes it visible again.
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
                // Top items get an extra 8dp margin. Others are reset to 0 because the holder is
                // reused.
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
            imageLoader.DisplayImage(item.displayImage, thumbView, 200, new ImageLoader.OnImageLoadedListener() {
                @Override
                public void onImageLoaded(final ImageView source, final Bitmap bitmap) {
                    // The listener is read when the load finishes, so a load that completes after
                    // destroy() is dropped.
                    if (VideoListViewHolder.this.listener != null) {
                        VideoListViewHolder.this.listener.onItemLoaded(position);
                    }
                }
            }, false);
        } else {
            thumbContainer.setBackgroundColor(ViewHelper.getColorCompat(context.getResources(), R.color.secondary_black));
            thumbView.setVisibility(View.GONE);
            fallbackView.setVisibility(View.VISIBLE);
            // With no image there is nothing to wait for, so the load is reported at once.
            if (this.listener != null) {
                this.listener.onItemLoaded(position);
            }
        }
        //display the title
        titleText.setText(item.displayText != null ? item.displayText : "");
        //reset the overflow
        setOverflowDisplayState(isOverflow, false);
        // In detail mode 0 the secondary text goes in the length field. In other modes
        // applyItemInfo fills it with the duration.
        if (detailMode == 0) {
            //pre-display the sec text
            if (item.secondary != null && item.secondary.length() > 0) {
                lengthText.setText(item.secondary);
                lengthText.setVisibility(View.VISIBLE);
            } else {
                lengthText.setVisibility(View.GONE);
            }
        }
        //the list layout always uses the dark scheme
        if (layoutMode == 1) {
            setIsDarkScheme(true);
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
        // Set last so the click listener acts only on a fully bound row.
        currentState = STATE_BOUND;
    }

    /**
     * applies info on a video item
     * @param context Context context
     * @param info VideoBrowserActivity.VideoEntry info
     */
    public void applyItemInfo(final Context context, final VideoBrowserActivity.VideoEntry info) {
        // info must not be null; the adapter calls this only with a stored entry.
        if (detailMode != 0) {
            if (info.duration != null && info.duration.length() > 0) {
                lengthText.setText(info.duration);
                lengthText.setVisibility(View.VISIBLE);
            } else {
                lengthText.setVisibility(View.GONE);
            }
        }
        if (resolutionText != null && detailsText != null && layoutMode == 1) {
            //resolution text
            if (info.resolution != null && info.resolution.length() > 0 && detailMode != 0) {
                resolutionText.setText(info.resolution);
                resolutionText.setVisibility(View.VISIBLE);
            } else {
                resolutionText.setVisibility(View.GONE);
            }
            //alt details text
            if (info.altText != null && info.altText.length() > 0) {
                detailsText.setText(info.altText);
                detailsText.setVisibility(View.VISIBLE);
            } else {
                detailsText.setVisibility(View.GONE);
            }
        } else if (layoutMode == 0 && colorContainer != null) {
            //grid
            //animate the change to the color
            final Resources res = context.getResources();
            final int fromTextC = ViewHelper.getColorCompat(res, darkScheme ? R.color.secondary_black : R.color.primary_white);
            final int textC = ViewHelper.getColorCompat(res, !info.isDarkScheme ? R.color.primary_white : R.color.secondary_black);
            // Cached info is applied at once. Fresh info animates from the previous colours.
            if (!info.fromCache) {
                Animations.backgroundColor(colorContainer, backgroundColor, info.color, ANIM.shortAnimTime, ANIM);
                Animations.textColor(titleText, fromTextC, textC, ANIM.shortAnimTime, ANIM);
            } else {
                colorContainer.setBackgroundColor(info.color);
                titleText.setTextColor(textC);
            }
            setActionsColorScheme(context, info.isDarkScheme, !info.fromCache);
            setIsDarkScheme(info.isDarkScheme);
            // Stored after use so the next call animates from this item's colours.
            backgroundColor = info.color;
            darkScheme = info.isDarkScheme;
            setOverflowVisible(true);
        }
    }

    /**
     * binds an invalid or empty object
     */
    @Override
    public void bindInvalidDataSet() {
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

}
