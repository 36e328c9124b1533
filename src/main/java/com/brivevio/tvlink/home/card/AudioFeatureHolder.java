package com.brivevio.tvlink.home.card;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.home.base.BaseHomeFragment.HomeFragmentListener;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;

/**
 * View holder object for the audio option in
 * the main product feed.
 */
public class AudioFeatureHolder extends FeatureViewHolder {

    /** main card for this view holder */
    private final CardView card;
    /** main art image for this audio feature */
    private final ImageView image;
    /** audio icon floating button */
    private final FloatingActionButton icon;
    /** title text */
    private final TextView title;
    /** secondary text under title */
    private final TextView secondaryText;
    /** top header container */
    private final RelativeLayout header;
    /** base fragment callback */
    private HomeFragmentListener callback;

    @Override
    public boolean useRipple() {
        return true;
    }

    /**
     * Generates a new AudioFeatureHolder object
     *
     * @param view layout
     */
    public AudioFeatureHolder(final View view) {
        // The view must be the card root itself, since it is cast to CardView and every child is
        // looked up inside it.
        super(view);
        this.card = (CardView)view;
        this.image = (ImageView)this.card.findViewById(R.id.home_feature_audio_image);
        this.icon = (FloatingActionButton)this.card.findViewById(R.id.home_feature_audio_icon);
        this.title = (TextView)this.card.findViewById(R.id.home_feature_audio_title);
        this.secondaryText = (TextView)this.card.findViewById(R.id.home_feature_audio_secondary);
        this.header = (RelativeLayout)this.card.findViewById(R.id.home_feature_audio_header_container);
    }

    @Override
    public void setInitialDisplay(int width) {
        // not needed for this product functionality
    }

    @Override
    public void bindInvalidDataSet() {
        // this should not be called for the audio feed
    }

    /**
     * Display image and show audio detail
     *
     * @param loader image loader used to display the remote art
     * @param remoteUrl optional remote url - takes priority if not null
     * @param image optional local image
     * @param width screen width
     * @param res current resources
     * @param callback master fragment callback
     * @param numberOfSongs number of songs to display
     */
    public void bind(final ImageLoader loader, final String remoteUrl,
                     final Bitmap image, final int width, final Resources res,
                     final HomeFragmentListener callback, final int numberOfSongs) {
        // bind card object and display
        if(this.card != null) {
            // The callback is stored first; clicks before bind or after destroy find it null and
            // do nothing.
            this.callback = callback;
            // card setup
            ViewHelper.styleCard(this.card, LayoutUtils.dpToPxRes(
                    res, 2),
                    Color.WHITE, 2.0f);
            this.applyElevation();
            this.secondaryText.setText(res.getString(R.string.count_songs, numberOfSongs));
            final int color = ViewHelper.getColorCompat(res, R.color.primary_indigo_blue);
            // The floating button shares the card's listener, so tapping either one reports the
            // same display type.
            ViewHelper.styleButton(this.icon, new int[] { color, color, color }, null, this.clickListener);
            // show the art when available, otherwise restyle the header
            if(remoteUrl != null || image != null) {
                // set layout params
                final RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                Math.round(width / 3) * 2);
                // Image height is two thirds of the width, with integer division done before
                // rounding: width 1080 gives 360 * 2 = 720 px, and width 1000 gives 333 * 2 = 666
                // px.
                this.image.setLayoutParams(params);
                // show art if available
                if(remoteUrl != null) {
                    // A non-null URL wins even when a local bitmap is also given, and the bitmap
                    // is then ignored.
                    loader.DisplayImage(remoteUrl, this.image, width, false);
                } else {
                    // Any exception from setting the local bitmap is swallowed, and the image view
                    // keeps whatever it showed before.
                    try {
                        this.image.setImageBitmap(image);
                    } catch (Exception ex) {
                        // swallow exception
                    }
                }
            }
            else {
                // style swapped - no image set
                this.title.setTextColor(ViewHelper.getColorCompat(res, R.color.primary_black));
                this.secondaryText.setTextColor(ViewHelper.getColorCompat(res, R.color.secondary_black));
                // With no art, the header loses its padding and its background, and the text is
                // darkened to stay readable on the white card.
                this.header.setPadding(0, 0, 0, 0);
                this.header.setBackgroundResource(R.color.transparent);
            }
            this.card.setOnClickListener(this.clickListener);
            // This is set only when the card is non-null and the whole bind has run.
            this.currentState = STATE_BOUND;
        }
    }

    /** card and floating button click listener */
    private final OnClickListener clickListener = new OnClickListener() {
        // This is a field initializer, so it exists from construction onward even though it is
        // declared below bind.
        @Override
        public void onClick(final View view) {
            if(AudioFeatureHolder.this.callback != null) {
                // The same fixed code is sent for both the card and the button, and its meaning
                // lies with the callback.
                AudioFeatureHolder.this.callback.onAction((byte) 1);
            }
        }
    };

    /**
     * Set elevation when API > 20
     */
    @SuppressLint("NewApi")
    @TargetApi(21)
    private void applyElevation() {
        // setElevation exists only from API 21. On older versions the card keeps its default look,
        // and the annotations above only silence lint for this guarded call.
        if(Build.VERSION.SDK_INT >= 21) {
            final RelativeLayout layout = (RelativeLayout)this.card.findViewById(R.id.home_feature_audio_elevation_container);
            layout.setElevation(8.0f);
        }
    }

    /**
     * Only the callback is dropped, so later clicks become no-ops, while the holder keeps its view
     * references.
     */
    @Override
    public void destroy() {
        // clean up references
        this.callback = null;
    }
}
