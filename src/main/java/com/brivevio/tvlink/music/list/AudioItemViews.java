/*
 * Builds and positions the row views for audio items in the music list. createSizedItemView picks
 * a grid or list holder from StyleSpec.kind, inflates it and fills it from the StyleSpec through
 * bindGridHolder or bindListHolder. layoutListItem then overrides the holder's position, size and
 * thumbnail size for the current orientation and device, so the layout step's values win over
 * those set while binding. The applyThumb helpers give a thumbnail ImageView a fixed background,
 * an image resource and equal padding, and createLayoutSpec produces a LayoutSpec whose two
 * ItemState styles start out identical.
 */
package com.brivevio.tvlink.music.list;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.music.adapter.MediaAudioAdapter;
import com.brivevio.tvlink.ui.SwitchableImageView;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;

public final class AudioItemViews {

    private AudioItemViews() {
    }

    /**
     * Returns null when item or items is null. Otherwise primaryStyle and secondaryStyle are
     * separate ItemState objects with the same values (style 1, the blue-grey colours, no artwork,
     * the item's albumId), so changing one later leaves the other untouched. orientation is read
     * from the resources at call time, so a spec built before a rotation keeps the old value.
     */
    public static LayoutSpec createLayoutSpec(Resources resources, MediaQuery.MediaItem item,
                                              MediaQuery.MediaItem[] items) {
        if (item == null || items == null) {
            return null;
        }
        LayoutSpec spec = new LayoutSpec();
        spec.item = item;
        spec.secondaryStyle = new MediaAudioAdapter.ItemState();
        spec.secondaryStyle.style = 1;
        spec.secondaryStyle.primaryColor = ViewHelper.getColorCompat(resources, R.color.primary_blue_grey);
        spec.secondaryStyle.positiveColor = ViewHelper.getColorCompat(resources, R.color.positive_blue_grey);
        spec.secondaryStyle.hasArtwork = false;
        spec.secondaryStyle.albumId = item.albumId;
        spec.primaryStyle = new MediaAudioAdapter.ItemState();
        spec.primaryStyle.style = 1;
        spec.primaryStyle.primaryColor = ViewHelper.getColorCompat(resources, R.color.primary_blue_grey);
        spec.primaryStyle.positiveColor = ViewHelper.getColorCompat(resources, R.color.positive_blue_grey);
        spec.primaryStyle.hasArtwork = false;
        spec.primaryStyle.albumId = item.albumId;
        spec.orientation = resources.getConfiguration().orientation;
        return spec;
    }

    /**
     * Does nothing when resources or thumb is null or res is 0; otherwise pads by
     * dpToPxRes(resources, 24) on every side through applyThumb.
     */
    public static void applyThumbResource(Resources resources, ImageView thumb, int res) {
        if (resources != null && thumb != null && res != 0) {
            int padding = LayoutUtils.dpToPxRes(resources, 24);
            applyThumb(resources, thumb, padding, res);
        }
    }

    /**
     * Same as applyThumbResource but always with R.drawable.audio, so only the two null checks can
     * skip it.
     */
    public static void applyDefaultThumb(Resources resources, ImageView thumb) {
        if (resources != null && thumb != null) {
            int padding = LayoutUtils.dpToPxRes(resources, 24);
            applyThumb(resources, thumb, padding, R.drawable.audio);
        }
    }

    /**
     * The caller supplies padding already in pixels, which the two wrappers compute with
     * dpToPxRes(resources, 24); it is applied equally to all four sides.
     */
    public static void applyThumb(Resources resources, ImageView thumb, int padding, int res) {
        if (resources != null && thumb != null && res != 0) {
            thumb.setBackgroundColor(ViewHelper.getColorCompat(resources, R.color.positive_blue_grey));
            thumb.setImageResource(res);
            thumb.setPadding(padding, padding, padding, padding);
        }
    }

    /**
     * Style kind 0 inflates a grid holder, anything else a list holder.
     */
    public static ViewHolder createSizedItemView(ViewGroup parent, Context context, StyleSpec style,
                                                 int y, int width) {
        ViewHolder itemView;
        if (style.kind == 0) {
            itemView = inflateGridHolder(context, parent, style);
        } else {
            itemView = inflateListHolder(context, parent, style);
        }
        // Layout runs after binding: the bind step sets root LayoutParams, grid position and
        // thumbnail size from style.size, and layoutListItem replaces them, so reversing the order
        // would let style.size win. style must not be null because style.kind is read first.
        return layoutListItem(context, itemView, style, y, width);
    }

    /**
     * Worked example, grid in portrait with style.size.width 400, sidePad32 64 and sidePad16 32:
     * itemContainerHeight is 400-64=336, itemContainerWidth is 400-64-64=272, the thumb is 272x272
     * and the colour container sits at x 304. A list row with a thumb dimen of 100 and the same
     * pads gets height 164 and width 100.
     */
    private static ViewHolder layoutListItem(Context context, ViewHolder view, StyleSpec style,
                                             int y, int width) {
        Resources resources = context.getResources();
        // Landscape on a phone: thumbnails are shown at half size
        boolean landscapePhone = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && !resources.getBoolean(R.bool.isTablet);
        boolean isGrid = style.kind == 0;
        boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int sidePad8 = LayoutUtils.dpToPx(context, 8);
        int sidePad16 = LayoutUtils.dpToPx(context, 16);
        int sidePad32 = LayoutUtils.dpToPx(context, 32);

        int imageDimension;
        if (isGrid) {
            imageDimension = style.size.width;
        } else {
            imageDimension = (int) resources.getDimension(R.dimen.media_audio_thumb_size);
        }

        if (landscapePhone) {
            // Math.round on a float rounds .5 up, so an odd dimension such as 301 becomes 151.
            imageDimension = Math.round(imageDimension / 2f);
        }

        // Portrait removes sidePad32 from the grid height and a second sidePad32 from the grid
        // width; list rows instead add sidePad32 to the height and keep imageDimension as the
        // width.
        int itemContainerHeight = isGrid ? imageDimension - (portrait ? sidePad32 : 0) : imageDimension + sidePad32;
        int itemContainerWidth = isGrid ? imageDimension - sidePad32 - (portrait ? sidePad32 : 0) : imageDimension;
        float workTextX;
        if (isGrid) {
            workTextX = itemContainerWidth + sidePad16;
        } else {
            workTextX = itemContainerWidth + sidePad32;
        }

        // workTextX and workTextY are used only in the grid branch, placing the colour container
        // to the right of the thumbnail and sidePad8 from the top.
        float workTextY = sidePad8;

        // Position is absolute: x is always 0 and y is the caller's offset, overriding the x and y
        // that bindGridHolder took from style.size; the width argument replaces style.size.width.
        view.root.setX(0);
        view.root.setY(y);
        view.root.getLayoutParams().width = width;
        view.root.getLayoutParams().height = itemContainerHeight;
        // Square thumbnail sized from itemContainerWidth, replacing the size set while binding;
        // for list rows this is the thumb dimen, halved on a landscape phone.
        view.thumb.setSize(itemContainerWidth, itemContainerWidth);

        if (isGrid) {
            RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) view.colorContainer.getLayoutParams());
            // An anchor of 0 removes the BELOW rule from the colour container so the setX and setY
            // calls below place it; colorContainer is looked up only for grid holders, which is
            // why this stays inside the grid branch.
            lp.addRule(RelativeLayout.BELOW, 0);
            view.colorContainer.setLayoutParams(lp);
            // This paints the grid root with the same primaryColor that bindGridHolder already put
            // on the colour container.
            view.root.setBackgroundColor(style.style.primaryColor);
        }

        if (isGrid) {
            view.thumb.setChildrenX(sidePad16);
            view.thumb.setChildrenY(sidePad16);
            view.colorContainer.setX(workTextX);
            view.colorContainer.setY(workTextY);
        }

        if (view.overflowButton != null) {
            // The overflow button gets alpha 0 on every layout; the null check covers a layout
            // that has no such view.
            ViewHelper.setAlphaCompat(view.overflowButton, 0f, false);
        }

        return view;
    }

    /**
     * Inflates with attachToRoot false, so the caller adds root to the parent itself;
     * colorContainer stays null for list holders.
     */
    public static ViewHolder inflateListHolder(Context context, ViewGroup parent, StyleSpec dimensions) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder root = new ViewHolder();
        root.root = (RelativeLayout) inflater.inflate(R.layout.media_audio_list_view_holder, parent, false);
        root.thumb = (SwitchableImageView) root.root.findViewById(R.id.media_audio_thumb);
        root.titleView = (TextView) root.root.findViewById(R.id.media_audio_title);
        root.secondaryView = (TextView) root.root.findViewById(R.id.media_audio_secondary);
        root.overflowButton = (ImageView) root.root.findViewById(R.id.media_overflow_button);
        return bindListHolder(context, root, dimensions);
    }

    private static ViewHolder bindListHolder(Context context, ViewHolder holder, StyleSpec style) {
        if (holder != null) {
            // The duration view is optional in the list layout; when it is present it is hidden.
            TextView duration = (TextView) holder.root.findViewById(R.id.media_audio_duration);
            if (duration != null) {
                duration.setVisibility(View.GONE);
            }
            holder.item = style;
            // Root LayoutParams come from style.size here, and layoutListItem later resets their
            // width and height.
            ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(style.size.width, style.size.height);
            holder.root.setLayoutParams(params);
            // Adds dpToPx(context, 8) to the inflated right padding rather than replacing it, and
            // keeps the other three sides as inflated.
            holder.root.setPadding(holder.root.getPaddingLeft(), holder.root.getPaddingTop(),
                    holder.root.getPaddingRight() + LayoutUtils.dpToPx(context, 8),
                    holder.root.getPaddingBottom());
            holder.titleView.setText(style.item.title);
            // A null subtitle shows as empty text, while the title is set as it is.
            holder.secondaryView.setText(style.item.subtitle != null ? style.item.subtitle : "");
            Resources resources = context.getResources();
            // List thumbnails take the thumb dimen, not style.size.
            int imageSize = (int) resources.getDimension(R.dimen.media_audio_thumb_size);
            holder.thumb.setSize(imageSize, imageSize);
        }
        return holder;
    }


    /**
     * Unlike the list holder, this one also looks up colorContainer, which both bindGridHolder and
     * layoutListItem use for grid rows.
     */
    public static ViewHolder inflateGridHolder(Context context, ViewGroup parent, StyleSpec dimensions) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder root = new ViewHolder();
        root.root = (RelativeLayout) inflater.inflate(R.layout.media_audio_grid_view_holder, parent, false);
        root.thumb = (SwitchableImageView) root.root.findViewById(R.id.media_audio_thumb);
        root.titleView = (TextView) root.root.findViewById(R.id.media_audio_title);
        root.secondaryView = (TextView) root.root.findViewById(R.id.media_audio_secondary);
        root.colorContainer = (RelativeLayout) root.root.findViewById(R.id.media_audio_color_container);
        root.overflowButton = (ImageView) root.root.findViewById(R.id.media_overflow_button);
        Resources resources = context.getResources();
        return bindGridHolder(resources, root, dimensions);
    }

    private static ViewHolder bindGridHolder(Resources res, ViewHolder view, StyleSpec style) {
        if (view != null) {
            view.item = style;
            ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(style.size.width, style.size.height);
            view.root.setLayoutParams(params);
            // Padding is zeroed and root is placed at style.size.x and y, though layoutListItem
            // moves it to x 0 and the requested y afterwards.
            view.root.setPadding(0, 0, 0, 0);
            view.root.setX(style.size.x);
            view.root.setY(style.size.y);
            int imageSize = style.size.width;
            // hasOther selects an explicit thumbnail size; otherwise the thumbnail is width by
            // width, so bounds of 300x420 give a 300x300 thumb.
            if (style.size.hasOther) {
                view.thumb.setSize(style.size.otherWidth, style.size.otherHeight);
            } else {
                view.thumb.setSize(style.size.width, imageSize);
            }
            // With hasArtwork the dark overflow icon and secondary_black text are used; without it
            // the plain icon and primary_white for both texts. The two text colour expressions
            // yield the same colour for a given hasArtwork.
            view.overflowButton.setImageResource(style.style.hasArtwork ? R.drawable.overflow_dark : R.drawable.overflow);
            view.colorContainer.setBackgroundColor(style.style.primaryColor);
            view.titleView.setTextColor(ViewHelper.getColorCompat(res, style.style.hasArtwork ? R.color.secondary_black : R.color.primary_white));
            view.secondaryView.setTextColor(ViewHelper.getColorCompat(res, !style.style.hasArtwork ? R.color.primary_white : R.color.secondary_black));
            view.titleView.setText(style.item.title);
            view.secondaryView.setText(style.item.subtitle != null ? style.item.subtitle : "");
        }
        return view;
    }

    /**
     * Holds the inflated views plus the StyleSpec they were bound from, in item; colorContainer is
     * set only by inflateGridHolder.
     */
    public static final class ViewHolder {
        public RelativeLayout root;
        public SwitchableImageView thumb;
        public TextView titleView;
        public TextView secondaryView;
        public RelativeLayout colorContainer;
        public ImageView overflowButton;
        public StyleSpec item;
        public String thumbPath;
    }

    /**
     * Input to createSizedItemView: kind 0 selects the grid layout and any other value the list
     * layout, size supplies root bounds and an optional thumbnail size, style supplies colours and
     * the artwork flag, and item supplies title and subtitle.
     */
    public static final class StyleSpec {
        public MediaQuery.MediaItem item;
        public MediaAudioAdapter.ItemState style;
        public LayoutUtils.Bounds size;
        public byte kind;
        public byte mediaType;
        public boolean topOffsetApplied = false;
        public boolean fromSearch;
        public int orientation;
    }

    /**
     * createLayoutSpec fills item, both styles and orientation; the other fields keep their
     * defaults there.
     */
    public static final class LayoutSpec {
        public MediaAudioAdapter.ItemState primaryStyle;
        public MediaAudioAdapter.ItemState secondaryStyle;
        public MediaQuery.MediaItem item;
        public byte viewType;
        public int orientation;
        public LayoutUtils.Bounds thumbSize;
        public boolean underTopBar = false;
        public MediaQuery.MediaItem[] items;
    }
}
