/*
 * Shows the header of one media group on the Favourites screen: populate takes the group's type,
 * finds its colour, icon and label through MediaSourceHelper, and shows the number of items in the
 * group. The delete button is shown or hidden by a flag. When shown, its click calls
 * onRemoveRequested on the FavouritesListener from the latest populate call. destroy clears that
 * listener, so later delete clicks are ignored.
 */
package com.brivevio.tvlink.home.listitems;

import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.data.MediaItemHelper.MediaItemGroup;
import com.brivevio.tvlink.home.base.FavouritesFragment.FavouritesListener;
import com.brivevio.tvlink.util.MediaSourceHelper;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * ViewHolder for group headers on the Favourites screen
 */
public class FavouritesHeaderViewHolder extends BaseViewHolder{

    /**
     * Replaced on each populate and cleared by destroy. Read at click time.
     */
    private FavouritesListener listener;
    private final FloatingActionButton iconButton;
    private final TextView nameText;
    private final TextView secondaryText;
    private final ImageView deleteButton;

    public FavouritesHeaderViewHolder(View itemView) {
        super(itemView);

        this.iconButton = (FloatingActionButton) itemView.findViewById(R.id.home_favourites_group_header_icon);
        this.nameText = (TextView) itemView.findViewById(R.id.home_favourites_group_header_name);
        this.secondaryText = (TextView) itemView.findViewById(R.id.home_favourites_group_header_secondary);
        this.deleteButton = (ImageView) itemView.findViewById(R.id.single_playlist_management_action_delete);
    }

    public void populate(final  Resources resources,
                         final MediaItemGroup mediaItemGroup,
                         final FavouritesListener favouritesListener,
                         final boolean hideDelete){

        // The items array is needed for the count, so a group without one is skipped and the
        // header keeps whatever it showed before.
        if(mediaItemGroup == null || mediaItemGroup.items == null){
            return;
        }

        //store the listener
        this.listener = favouritesListener;

        final int color = ViewHelper.getColorCompat(resources, MediaSourceHelper.getColor(mediaItemGroup.type));
        // An icon id of 0 means no icon for this type. The button is then left as the previous
        // bind styled it.
        final int icon = MediaSourceHelper.getIcon(mediaItemGroup.type);

        //style the icon
        if(icon != 0){

            // The same colour is passed three times and no tag or click listener is given, so the
            // icon only decorates the header.
            ViewHelper.styleButton(this.iconButton, new int[]{color, color, color}, null, null);
            this.iconButton.setImageResource(icon);
        }

        //set name
        final String label = MediaSourceHelper.getLabel(resources, mediaItemGroup.type);
        this.nameText.setText(label == null ? "" : label);

        //set secondary
        final String secondary = resources.getString(R.string.count_items, Integer.toString(mediaItemGroup.items.length));
        this.secondaryText.setText(secondary);

        //manage delete button
        if(!hideDelete){

            // The click passes no group to the listener, so the listener has to know which group
            // this header belongs to.
            this.deleteButton.setOnClickListener(this.clickListener);
            this.deleteButton.setVisibility(View.VISIBLE);

        }else{

            this.deleteButton.setVisibility(View.GONE);
        }

    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(listener != null){
                listener.onRemoveRequested();
            }
        }
    };

    @Override
    public boolean useRipple() {
        return false;
    }

    @Override
    public void destroy() {
        this.listener = null;
    }

    @Override
    public void setInitialDisplay(int i) {

    }

    @Override
    public void bindInvalidDataSet() {

    }
}
