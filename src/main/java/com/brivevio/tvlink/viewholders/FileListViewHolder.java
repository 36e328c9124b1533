/*
 * Binds one file entry into a list row. The row shows either a circular image thumbnail or a
 * FloatingActionButton styled from a ThumbnailCache palette and given a type icon. Binding needs
 * both an entry and a context. The size line is hidden when the entry has no size. Clicks on the
 * row or on the generic thumbnail go through itemClick using the RefTag position, but only once
 * bindData has set STATE_BOUND. Invalid data collapses the row with GONE, so it takes no space.
 */
package com.brivevio.tvlink.viewholders;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.files.BaseFileBrowser;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.TimeUtils;
import com.brivevio.tvlink.util.ViewHelper;

/**
 * view holder for files
 */
public class FileListViewHolder extends MediaActionViewHolder {

    /*
    fields
    */
    private final View rootView;
    /**
     * After a bind exactly one of genericThumb and thumb is visible; the other is GONE.
     */
    private final FloatingActionButton genericThumb;
    private final CircleImageView thumb;
    private final TextView title, secondary;
    private SingleViewHolderEventListener eventListener;

    /*
    row item click listener
     */
    private final View.OnClickListener itemClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Any click before a completed bind, or after setInitialDisplay, is dropped.
            if (currentState == STATE_BOUND && v != null) {
                Object t = v.getTag();
                if (t != null && t instanceof RefTag) {
                    RefTag r = (RefTag) t;
                    if (eventListener != null) {
                        eventListener.onItemClick(r.pos);
                    }
                }
            }
        }
    };

    /*
    constructor
     */
    public FileListViewHolder(View rootView, ExtendedApp.AnimationConfig animationConfig) {
        // Always starts in the dark scheme with sub details hidden while the overflow is open;
        // nothing in this class changes the scheme.
        super(rootView, animationConfig, true, true);
        this.rootView = rootView;
        thumb = (CircleImageView)this.rootView.findViewById(R.id.file_thumb);
        genericThumb = (FloatingActionButton)this.rootView.findViewById(R.id.file_generic_thumb);
        title = (TextView)this.rootView.findViewById(R.id.file_title);
        secondary = (TextView)this.rootView.findViewById(R.id.file_secondary);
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
        currentState = STATE_WAITING;
    }

    /**
     * get defaults based on file entry type
     */
    private int[] getDefaultProperties(BaseFileBrowser.FileEntry entry) {
        int paletteId;
        int positiveIcon;

        // The folder check comes before type, so a folder always gets palette 9 and the folder
        // icon.
        if (entry.isFolder) {
            paletteId = 9;
            positiveIcon = R.drawable.folder;
        } else if (entry.type == 0) { // audio
            paletteId = 18;
            positiveIcon = R.drawable.audio;
        } else if (entry.type == 1) { // video
            paletteId = 8;
            positiveIcon = R.drawable.video_large;
        } else if (entry.type == 2) { // image
            paletteId = 7;
            positiveIcon = R.drawable.image;
        } else { // final default (file)
            paletteId = 5;
            positiveIcon = R.drawable.file;
        }
        // Order is palette key, then icon resource; bindData reads them as props[0] and props[1].
        return new int[] {
                paletteId,
                positiveIcon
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
            final boolean showOverflow,
            final SingleViewHolderEventListener eventListener,
            final boolean showActions) {
        // A null context takes the invalid path too, because the fallback path needs its
        // resources.
        if (entry != null && context != null) {
            this.eventListener = eventListener;
            onHaveEventListener(this.eventListener);

            if (entry.imageUrl != null && entry.imageUrl.length() > 0) { // is there image data?
                // No load callback is passed here, so the circular thumbnail keeps its layout
                // size.
                imageLoader.DisplayImage(entry.imageUrl, thumb, 180, false);
                thumb.setVisibility(View.VISIBLE);
                this.genericThumb.setVisibility(View.GONE);
            } else {
                int[] props = getDefaultProperties(entry);
                // The palette key is narrowed to a byte for paletteFor; all the keys used here fit
                // in a byte.
                ThumbnailCache.ColorScheme cs = ThumbnailCache.paletteFor(context.getResources(), (byte)props[0]);
                // Colours are passed in the order primary, negative, positive, along with the same
                // position tag and click handler as the row.
                ViewHelper.styleButton(
                        genericThumb,
                        new int[] {
                                cs.primaryColor,
                                cs.negativeColor,
                                cs.positiveColor
                        },
                        new RefTag(position, 0),
                        itemClick);

                genericThumb.setImageResource(props[1]);
                genericThumb.setVisibility(View.VISIBLE);
                // The generic thumbnail carries the row's position, so tapping it opens the same
                // item as tapping the row.
                genericThumb.setTag(new RefTag(position, 0));
                genericThumb.setOnClickListener(itemClick);
                thumb.setVisibility(View.GONE);
            }

            // set title / subtitle
            title.setText(entry.name != null ? entry.name : "");

            if (entry.size > 0) { //has calc'd size then lets display it
                // Unlike the grid cell, the size line is hidden instead of emptied when there is
                // no size.
                secondary.setVisibility(View.VISIBLE);
                secondary.setText(TimeUtils.formatSeconds(entry.size));
            } else {
                secondary.setVisibility(View.GONE);
            }

            rootView.setTag(new RefTag(position, 0));
            rootView.setOnClickListener(itemClick);
            rootView.setVisibility(View.VISIBLE);

            // Same three cases as the grid cell; useOverflow set to false here stays false for
            // this holder.
            if (!showActions) {
                this.setUseOverflow(false);
                disableOverflow();
            } else if (entry.isFolder) {
                disableOverflow();
            } else {
                setIsFavourite(entry.selected);
                setOverflowDisplayState(showOverflow, false);
                actionClickAssignments(position);
            }
            currentState = STATE_BOUND;
        } else {
            this.bindInvalidDataSet();
        }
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
            // GONE collapses the row, so the list leaves no gap.
            rootView.setVisibility(View.GONE);
        }
    }

}
