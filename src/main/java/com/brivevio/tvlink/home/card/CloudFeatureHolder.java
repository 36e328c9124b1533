package com.brivevio.tvlink.home.card;

import android.content.res.Resources;
import android.graphics.Color;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.home.base.BaseHomeFragment.HomeFragmentListener;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;

/**
 * View holder object that will display the cloud card
 * for the main product feed.
 */
public class CloudFeatureHolder extends FeatureViewHolder {

    /** main card for this view holder */
    private final CardView card;
    /** dropbox row click listener */
    private final OnClickListener onDropboxClickListener = new OnClickListener() {
        // The three listeners are field initializers, so they exist before bind attaches them.
        @Override
        public void onClick(View view) {
            if(CloudFeatureHolder.this.callback != null) {
                // The provider rows call onCloudProviderSelected with their own code, while the card
                // and the floating button go through onAction.
                CloudFeatureHolder.this.callback.onCloudProviderSelected((byte) 0);
            }
        }
    };
    /** onedrive row click listener */
    private final OnClickListener onOneDriveClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if(CloudFeatureHolder.this.callback != null) {
                CloudFeatureHolder.this.callback.onCloudProviderSelected((byte) 2);
            }
        }
    };
    /** cloud fab click listener */
    private final OnClickListener onCloudClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if(CloudFeatureHolder.this.callback != null) {
                CloudFeatureHolder.this.callback.onAction((byte) 5);
            }
        }
    };
    /** cloud floating button */
    private final FloatingActionButton icon;
    /** top header container */
    private final RelativeLayout header;
    /** dropbox row that navigates to the provider */
    private final RelativeLayout dropboxRow;
    /** onedrive row that navigates to the provider */
    private final RelativeLayout onedriveRow;
    /** callback for fragment reference */
    private HomeFragmentListener callback;

    @Override
    public boolean useRipple() {
        // Returns false. Instead, this card puts ripples on the header and on each provider row in
        // bind, so each region gives its own touch feedback.
        return false;
    }

    /**
     * Generates a new CloudFeatureHolder object
     *
     * @param view layout
     */
    public CloudFeatureHolder(final View view) {
        super(view);
        this.card = (CardView)view;
        // Children are looked up once here. Only the icon is null-checked later; the header and
        // the rows are used without a check.
        this.icon = (FloatingActionButton)view.findViewById(R.id.home_feature_cloud_icon);
        this.header = (RelativeLayout)view.findViewById(R.id.home_feature_cloud_header_container);
        this.dropboxRow = (RelativeLayout)view.findViewById(R.id.home_feature_cloud_provider_dropbox);
        this.onedriveRow = (RelativeLayout)view.findViewById(R.id.home_feature_cloud_provider_onedrive);
    }

    @Override
    public void setInitialDisplay(int width) {
        // not needed for this product functionality
    }

    @Override
    public void bindInvalidDataSet() {
        // this should not be called for the cloud feed
    }

    /**
     * Bind method - displays and applies click
     * listener to the card and icon image.
     *
     * @param res Android resources
     * @param callback base fragment callback
     */
    public void bind(final Resources res, final HomeFragmentListener callback) {
        if(this.card != null) {
            this.callback = callback;
            // style the header button
            if(this.icon != null) {
                // The icon may be missing from the layout, and the rest of the bind goes on
                // without it.
                final int cloudColor = ViewHelper.getColorCompat(res, R.color.primary_light_blue);
                ViewHelper.styleButton(this.icon, new int[]{ cloudColor, cloudColor, cloudColor}, null, this.onCloudClickListener);
            }
            // setting the styles
            ViewHelper.styleCard(this.card, LayoutUtils.dpToPxRes(
                            res, 2),
                            Color.WHITE, 2.0f);
            ViewHelper.applyDefaultRipple(this.header);
            ViewHelper.applyDefaultRipple(this.dropboxRow);
            ViewHelper.applyDefaultRipple(this.onedriveRow);
            // attaching click listeners
            this.card.setOnClickListener(this.onCloudClickListener);
            // A tap on a row goes to that row's own listener rather than the card's, since the
            // innermost clickable view takes the click.
            this.dropboxRow.setOnClickListener(this.onDropboxClickListener);
            this.onedriveRow.setOnClickListener(this.onOneDriveClickListener);
        }
    }

    /**
     * Clearing the callback turns any later row, card or button tap into a no-op.
     */
    @Override
    public void destroy() {
        // clean up callback reference
        this.callback = null;
    }
}
