/*
 * Base for section cards that show a group of media items under a header (an icon button, the
 * source type's label, an item count and a more or edit button), followed by up to three item
 * rows. Subclasses call bind first. It stores the group and callback, fills the header and tags
 * each visible row with a RefTag of group position and row index. It also hides rows beyond the
 * count and may pad the last visible row. The two listeners turn taps into FavouritesListener
 * calls using the stored group and callback.
 */
package com.brivevio.tvlink.records;

import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.data.MediaItemHelper.MediaItemGroup;
import com.brivevio.tvlink.home.base.FavouritesFragment.FavouritesListener;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.MediaSourceHelper;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

public abstract class RecordsSectionHolder extends BaseViewHolder {

    private final CardView cardView;
    private final RelativeLayout headerContainer;
    private final FloatingActionButton headerIcon;
    private final TextView moreButton;
    private final TextView headerTitle;
    private final TextView headerSecondary;
    private final RelativeLayout firstItemContainer;
    private final RelativeLayout secondItemContainer;
    private final RelativeLayout thirdItemContainer;

    // buffered data
    private MediaItemGroup data;

    // click callback
    private FavouritesListener callback;

    @Override
    public void destroy() {
        this.callback = null;
    }

    /**
     * Package-private, so subclasses must live in this package; the item view must be a CardView,
     * and every header and row container except headerIcon is used without a null check.
     */
    RecordsSectionHolder(View itemView) {
        super(itemView);

        this.cardView = (CardView) itemView;
        this.headerContainer = (RelativeLayout) itemView.findViewById(R.id.media_records_header_container);
        this.headerIcon = (FloatingActionButton) itemView.findViewById(R.id.media_records_header_icon);
        this.moreButton = (TextView) itemView.findViewById(R.id.media_records_header_more_button);
        this.headerTitle = (TextView) itemView.findViewById(R.id.media_records_header_title);
        this.headerSecondary = (TextView) itemView.findViewById(R.id.media_records_header_secondary);
        this.firstItemContainer = (RelativeLayout) itemView.findViewById(R.id.media_records_first_item_container);
        this.secondItemContainer = (RelativeLayout) itemView.findViewById(R.id.media_records_second_item_container);
        this.thirdItemContainer = (RelativeLayout) itemView.findViewById(R.id.media_records_third_item_container);

    }

    /**
     * The first check returns before anything is stored, so a bad group leaves the previous data,
     * callback and tags in place.
     */
    void bind(Resources resources, final MediaItemGroup data, final int position, FavouritesListener callback, boolean isMoreMode, boolean disablePadding) {

        // validate
        if (this.cardView == null || data == null || data.items == null || data.items.length <= 0 || resources == null) {
            return;
        }

        // hang onto it
        this.data = data;
        this.callback = callback;

        // value and coloration
        final String value = MediaSourceHelper.getLabel(resources, data.type);
        final int color = ViewHelper.getColorCompat(resources, MediaSourceHelper.getColor(data.type));
        final int icon = MediaSourceHelper.getIcon(data.type);

        // ensure that resources were discovered
        if (value == null || color == 0 || icon == 0) {
            // Stopping here happens after data and callback were replaced, so taps on rows tagged
            // by an earlier bind resolve against the new items while the header keeps its old
            // text.
            return;
        }

        // apply to view
        if (this.headerIcon != null) {

            // The icon button is handed the header listener and a RefTag carrying the group
            // position, so tapping it selects the group the same way the header does.
            this.headerIcon.setImageResource(icon);
            ViewHelper.styleButton(this.headerIcon, new int[]{color, color, color}, new RefTag(position, 0), this.itemClickListener);

        }

        // In more mode the button and the header tap exist only for groups larger than the three
        // rows shown; with 3 or fewer items the header listener is removed.
        if (isMoreMode) {

            if (data.items.length > 3) {

                this.moreButton.setVisibility(View.VISIBLE);
                this.moreButton.setText(resources.getString(R.string.more));

                this.headerContainer.setOnClickListener(this.itemClickListener);

            } else {

                this.moreButton.setVisibility(View.GONE);

                this.headerContainer.setOnClickListener(null);

            }

        } else {

            // Outside more mode the button is always shown and the header always tappable; the
            // label reads more above 3 items and edit otherwise, so 5 items give more and 2 give
            // edit.
            this.moreButton.setText(resources.getString((data.items.length > 3 ? R.string.more : R.string.edit)));

            this.moreButton.setVisibility(View.VISIBLE);

            this.headerContainer.setOnClickListener(this.itemClickListener);

        }

        ViewHelper.styleCard(cardView, LayoutUtils.dpToPxRes(resources, 2), ViewHelper.getColorCompat(resources, R.color.full_white), 2);

        // bind first item
        final int itemCount = data.items.length;

        // The header needs this tag because itemClickListener reads the group position only from
        // the tapped view's RefTag.
        this.headerContainer.setTag(new RefTag(position, 0));
        ViewHelper.applyDefaultRipple(this.headerContainer);

        this.headerTitle.setText(value);
        // For 7 items the count_items string is formatted with "7".
        this.headerSecondary.setText(resources.getString(R.string.count_items, Integer.toString(itemCount)));

        // Each row's RefTag pairs the group position with that row's index into data.items, which
        // subItemClickListener uses to pick the tapped item.
        this.firstItemContainer.setTag(new RefTag(position, 0));
        this.firstItemContainer.setOnClickListener(this.subItemClickListener);

        // 1 item shows only the first row, 2 items the first two, and 3 or more all three.
        this.secondItemContainer.setVisibility((itemCount > 1 ? View.VISIBLE : View.GONE));
        this.thirdItemContainer.setVisibility((itemCount > 2 ? View.VISIBLE : View.GONE));

        // bind second item if applicable
        if (itemCount > 1) {

            this.secondItemContainer.setTag(new RefTag(position, 1));
            this.secondItemContainer.setOnClickListener(this.subItemClickListener);

            // bind third item if applicable
            if (itemCount > 2) {

                this.thirdItemContainer.setTag(new RefTag(position, 2));
                this.thirdItemContainer.setOnClickListener(this.subItemClickListener);

            }
        }

        // Only the last visible row gets the 16dp bottom padding and the rows above it are reset
        // to 0, which clears padding left by an earlier bind: 1 item pads row one, 2 items row
        // two, 3 or more row three.
        if (!disablePadding) {

            final int pad = LayoutUtils.dpToPxRes(resources, 16);

            if (itemCount < 3 && itemCount > 0) {

                // pad the bottom of the last visible item
                if (itemCount == 1) {

                    RecordsSectionHolder.setBottomPadding(this.firstItemContainer, pad);

                } else {

                    RecordsSectionHolder.setBottomPadding(this.firstItemContainer, 0);
                    RecordsSectionHolder.setBottomPadding(this.secondItemContainer, pad);

                }

            } else {

                RecordsSectionHolder.setBottomPadding(this.firstItemContainer, 0);
                RecordsSectionHolder.setBottomPadding(this.secondItemContainer, 0);
                RecordsSectionHolder.setBottomPadding(this.thirdItemContainer, pad);

            }
        }
    }

    /**
     * Replaces only the bottom padding and keeps the other three sides; a null container is
     * skipped.
     */
    private static void setBottomPadding(RelativeLayout layout, int newPadding) {

        if (layout != null) {

            layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), newPadding);

        }
    }

    /**
     * Listen for clicks so they can be forwarded to the {@link FavouritesListener}.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Only the tag's position is read, so the header and the icon report the same group.
            if (callback != null) {

                final Object tag = v.getTag();

                if (tag != null && tag instanceof RefTag) {

                    final RefTag ref = (RefTag)tag;

                    callback.onGroupSelected(ref.pos);

                }
            }
        }
    };

    /**
     * Listen for clicks so they can be forwarded to the {@link FavouritesListener}.
     */
    private final View.OnClickListener subItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The row index is checked against the group stored now, so a tag left from a longer
            // group cannot index past the end; the item is read at tap time, not at bind time.
            if (callback != null && data != null && data.items != null) {

                final Object tag = v.getTag();

                if (tag != null && tag instanceof RefTag) {

                    final RefTag ref = (RefTag)tag;

                    if (ref.subPos >= 0 && ref.subPos < data.items.length) {

                        callback.onItemActivated(ref.pos, data.items[ref.subPos]);

                    }
                }
            }
        }
    };
}
