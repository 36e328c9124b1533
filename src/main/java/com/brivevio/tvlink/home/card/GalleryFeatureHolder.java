package com.brivevio.tvlink.home.card;

import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.home.base.BaseHomeFragment.HomeFragmentListener;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;

/**
 * View holder object used to display the main media gallery
 * option on the main feed.
 */
public class GalleryFeatureHolder extends FeatureViewHolder {

    /** main card for this view holder */
    private final CardView card;
    /** main art image for this gallery feature */
    private final ImageView image;
    /** base fragment callback */
    private HomeFragmentListener callback;

    @Override
    public boolean useRipple() {
        return true;
    }

    /**
     * Generates a new GalleryFeatureHolder object
     *
     * @param view layout
     */
    public GalleryFeatureHolder(final View view) {
        super(view);
        // The view must be the CardView root, since it is cast directly and searched for the
        // image.
        this.card = (CardView)view;
        this.image = (ImageView)this.card.findViewById(R.id.home_feature_gallery_image);
    }

    @Override
    public void setInitialDisplay(int width) {
        // not needed for this product functionality
    }

    @Override
    public void bindInvalidDataSet() {
        // this should not be called for the gallery feed
    }

    /**
     * Used to bind the view holder for this card
     *
     * @param loader image loader used to load cover art
     * @param res android resources
     * @param remoteUrl cover art url if an image is available
     * @param width screen width
     * @param callback base fragment callback
     */
    public void bind(final ImageLoader loader, final Resources res, final String remoteUrl,
                     final int width, final HomeFragmentListener callback) {
        // bind card object and display
        if(this.card != null) {
            // set fields
            this.callback = callback;
            // size the image based on screen width
            final int round = Math.round(width / 3);
            // Image height is two thirds of the width, with integer division done before rounding:
            // width 1080 gives 720 px, and width 1000 gives 666 px.
            final RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            round * 2);
            this.image.setLayoutParams(params);
            // The listener is a field initializer, so it already exists here even though it is
            // declared below.
            this.card.setOnClickListener(this.clickListener);
            // set card styles
            ViewHelper.styleCard(this.card, LayoutUtils.dpToPxRes(
                            res, 2),
                            Color.WHITE, 2.0f);
            // dim the image and load the cover art if available
            this.image.setColorFilter(536870912);
            // With a null loader or a null or empty URL, the image is left as it is, with the
            // filter still applied.
            if(loader != null && remoteUrl != null && remoteUrl.length() > 0) {
                loader.DisplayImage(remoteUrl, this.image, width, false);
            }
        }
    }

    /** Base fragment click listener */
    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if(GalleryFeatureHolder.this.callback != null) {
                // Any tap on the card sends code 6, and its meaning lies with the callback.
                GalleryFeatureHolder.this.callback.onAction((byte) 6);
            }
        }
    };

    /**
     * Clearing the callback makes taps delivered after this do nothing.
     */
    @Override
    public void destroy() {
        // clean references
        this.callback = null;
    }
}
