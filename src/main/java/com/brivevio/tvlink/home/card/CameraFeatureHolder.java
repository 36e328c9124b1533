package com.brivevio.tvlink.home.card;

import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.View.OnClickListener;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.home.base.BaseHomeFragment.HomeFragmentListener;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;

/**
 * View holder implementation for the camera
 * card in the main feed.
 */
public class CameraFeatureHolder extends FeatureViewHolder {

    /** main card for this view holder */
    private final CardView card;
    /** callback for fragment reference */
    private HomeFragmentListener callback;

    @Override
    public boolean useRipple() {
        return true;
    }

    /**
     * Generates a new CameraFeatureHolder object
     *
     * @param view layout
     */
    public CameraFeatureHolder(final View view) {
        super(view);
        // The view must be the CardView root, because it is cast directly.
        this.card = (CardView)view;
    }

    @Override
    public void setInitialDisplay(int width) {
        // not needed for this product functionality
    }

    @Override
    public void bindInvalidDataSet() {
        // this should not be called for the camera feed
    }

    /**
     * Bind method - displays and applies click
     * listener to the card and icon image.
     *
     * @param res Android resources
     * @param callback base fragment callback
     */
    public void bind(final Resources res, final HomeFragmentListener callback) {
        // bind card object and display
        if(this.card != null) {
            // Clicks before bind or after destroy see a null callback and do nothing.
            this.callback = callback;
            // card setup
            ViewHelper.styleCard(this.card, LayoutUtils.dpToPxRes(
                    res, 2),
                    ViewHelper.getColorCompat(res, R.color.full_white), 2.0f);
            this.card.setOnClickListener(this.clickListener);
            // set fabs
            final FloatingActionButton cameraFab = (FloatingActionButton)this.card.findViewById(R.id.home_feature_camera_icon);
            // The layout may lack the camera button. In that case the card is still styled and
            // clickable without it.
            if(cameraFab != null) {
                final int color = ViewHelper.getColorCompat(res, R.color.primary_deep_orange);
                // The card and the button share one listener, so both report code 12.
                ViewHelper.styleButton(cameraFab, new int[]{ color, color, color}, null, this.clickListener);
            }
        }
    }

    /** card click listener */
    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if(CameraFeatureHolder.this.callback != null) {
                CameraFeatureHolder.this.callback.onAction((byte) 12);
            }
        }
    };

    @Override
    public void destroy() {
        // clean up callback reference
        this.callback = null;
    }
}
