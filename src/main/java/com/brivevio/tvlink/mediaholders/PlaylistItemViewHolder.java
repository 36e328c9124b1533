/*
 * Binds one playlist row in a RecyclerView: an icon button coloured from the item's palette, a
 * title, a count line, a top margin and an optional bottom divider. The row and its icon each
 * carry a RefTag holding the adapter position, and a shared click listener turns a tap on either
 * into onPlaylistSelected(position). Because holders are reused, bind resets the margin and
 * removes any divider added by an earlier bind before deciding whether to add a new one. destroy
 * drops the listener, so later taps are ignored.
 */
package com.brivevio.tvlink.mediaholders;

import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.messages.adapters.AddToPlaylistAdapter.PlaylistSelectionListener;
import com.brivevio.tvlink.ui.UnifiedListItem;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * Holds individual playlist items, displays an icon button, name, and media count.
 */
public class PlaylistItemViewHolder extends BaseViewHolder {

    private final RelativeLayout rootLayout;
    private final FloatingActionButton  icon;
    private final TextView      titleText;
    private final TextView      countText;

    private PlaylistSelectionListener listener;
    /**
     * The divider this holder inserted most recently, kept so the next bind can remove it from the
     * reused layout.
     */
    private View divider;

    public PlaylistItemViewHolder(final View rootView) {

        super(rootView);
        this.rootLayout = (RelativeLayout)rootView;
        this.icon       = (FloatingActionButton) rootLayout.findViewById(R.id.add_to_local_playlist_item_icon);
        this.titleText  = (TextView)rootLayout.findViewById(R.id.add_to_local_playlist_item_title);
        this.countText  = (TextView)rootLayout.findViewById(R.id.add_to_local_playlist_item_count);

    }

    @Override
    public void setInitialDisplay(final int viewType) {}

    @Override
    public void destroy() {
        this.listener = null;
    }

    @Override
    public boolean useRipple() {
        return true;
    }

    public void bind(final Context context,
                     final Resources resources,
                     final int position,
                     final UnifiedListItem playlistItem,
                     final boolean applyTopMargin,
                     final boolean applyDivider,
                     final PlaylistSelectionListener listener) {

        // Without a root layout or an item nothing is rebound, so the views keep the previous
        // item's content.
        if (this.rootLayout != null && playlistItem != null) {

            // 8 dp is used both for the top margin and for the divider height.
            final int ITEM_SIZE = 8;

            this.listener = listener;
            // The icon gets its primary, negative and positive colours from the palette for the
            // item's colour reference.
            final ThumbnailCache.ColorScheme colors = ThumbnailCache.paletteFor(resources, playlistItem.colorRef);
            final RefTag                     holder = new RefTag(position, 0);

            if (this.icon != null) {

                this.icon.setImageResource(playlistItem.drawableId);
                // The icon carries its own tag for the same position, so a tap on the icon
                // resolves through the shared listener just like a tap on the row.
                this.icon.setTag(new RefTag(position, 0));
                ViewHelper.styleButton(this.icon,
                        new int[] {colors.primaryColor, colors.negativeColor, colors.positiveColor},
                        holder,
                        this.clickListener);

            }

            this.titleText.setText(playlistItem.displayText != null ? playlistItem.displayText : "");
            this.countText.setText(playlistItem.secondary != null ? playlistItem.secondary : "");

            this.rootLayout.setTag(holder);
            this.rootLayout.setOnClickListener(this.clickListener);

            // set or reset the top margin
            try {

                ((RecyclerView.LayoutParams) this.rootLayout.getLayoutParams()).topMargin = (applyTopMargin) ? LayoutUtils.dpToPxRes(resources, ITEM_SIZE) : 0;
                // Setting the same params object back makes the layout apply the changed margin;
                // if the params are not RecyclerView.LayoutParams, the cast throws and the margin
                // is left as it was.
                this.rootLayout.setLayoutParams(this.rootLayout.getLayoutParams());

            } catch(Exception e) {}

            // Removing the old divider first keeps it from becoming the anchor below, and stops
            // dividers from piling up across rebinds.
            if (this.divider != null) {
                this.rootLayout.removeView(this.divider);
                this.divider = null;
            }

            // The divider is added only when the last child is a RelativeLayout; with any other
            // last child, or with none, the row gets no divider even if applyDivider is true.
            if (applyDivider && this.rootLayout.getChildCount() > 0) {

                // bottom divider
                final View bottomDiv = this.rootLayout.getChildAt(this.rootLayout.getChildCount() - 1);

                if (bottomDiv != null && bottomDiv instanceof RelativeLayout) {

                    final View divider = new View(context);
                    // The rule needs an id to anchor to, and the layout gives this child none.
                    if (bottomDiv.getId() == View.NO_ID) {
                        bottomDiv.setId(ViewCompat.generateViewId());
                    }
                    // The divider spans the row's width and is 8 dp tall, converted by dpToPxRes,
                    // and sits directly below the anchor child.
                    final RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, LayoutUtils.dpToPxRes(resources, ITEM_SIZE));
                    dividerParams.addRule(RelativeLayout.BELOW, bottomDiv.getId());
                    divider.setLayoutParams(dividerParams);
                    divider.setBackgroundColor(0xFFFF04C8);

                    this.rootLayout.addView(divider);
                    this.divider = divider;

                }

            }

        }

    }

    @Override
    public void bindInvalidDataSet() {}

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

            final Object tag = view.getTag();

            if (tag != null && tag instanceof RefTag) {

                final RefTag holder = (RefTag)tag;

                if (listener != null) {
                    // The position reported is the one given at bind time.
                    listener.onPlaylistSelected(holder.pos);
                }

            }

        }
    };

}
