/*
 * Shows the now playing header: the media name, a play icon or buffering spinner, and a state
 * text. bindData styles the views, applies the buffering state without animation and returns an
 * inner listener. An outside handler can then call setBufferingState to switch between icon and
 * spinner later, with or without a fade. When mediaItem is null nothing is bound and null is
 * returned. bindInvalidDataSet collapses the header with GONE.
 */
package com.brivevio.tvlink.viewholders;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.util.ViewHelper;

/**
 * view holder for media header section for current playing media and informative stuff
 */
public class MediaHeaderViewHolder extends BaseViewHolder {

    /*
    event interface and listener for header view holder
     */
    public interface MediaHeaderUpdateEventListener {
        /**
         * Gives callers a way to change buffering without holding the view holder itself.
         */
        void setBufferingState(
                Resources resources,
                ExtendedApp.AnimationConfig animationConfig,
                boolean isBuffering,
                boolean hasAnimation);
    }

    /*
    buffering state update event listener
     */
    private final MediaHeaderUpdateEventListener eventListener = new MediaHeaderUpdateEventListener() {

        /**
         * set the buffering state
         *
         * @param isBuffering is buffering  true | false
         */
        @Override
        public void setBufferingState(
                final Resources resources,
                final ExtendedApp.AnimationConfig animationConfig,
                final boolean isBuffering,
                boolean hasAnimation) {
            // Forwards straight to handleBufferingState, so a later update works like the first
            // one in bindData.
            handleBufferingState(resources, animationConfig, isBuffering, hasAnimation);
        }
    };

    /*
    view holder fields and properties
    */
    private final View viewRoot;
    /**
     * The spinner and icon swap places: one shown while buffering, the other while playing.
     */
    private final ProgressBar buffering;
    private final FloatingActionButton icon;
    private final TextView stateView, videoName;

    /*
    constructor
    */
    public MediaHeaderViewHolder(View rootView) {
        super(rootView);
        viewRoot = rootView;
        icon = (FloatingActionButton)viewRoot.findViewById(R.id.media_header_now_playing_icon);
        stateView = (TextView)viewRoot.findViewById(R.id.media_header_now_playing_text);
        videoName = (TextView)viewRoot.findViewById(R.id.media_header_now_playing_label);
        buffering = (ProgressBar)viewRoot.findViewById(R.id.media_header_buffering);
    }

    /*
    return if this particular view holder uses ripple effects
     */
    @Override
    public boolean useRipple() {
        return false;
    }

    /**
     * destroy
     */
    @Override
    public void destroy() {

    }

    /**
     * set initial display
     */
    @Override
    public void setInitialDisplay(int nextState) {

    }

    /**
     * handle buffering update
     *
     * @param isBuffering is buffering state
     */
    private void handleBufferingState(
            Resources resources,
            ExtendedApp.AnimationConfig animationConfig,
            boolean isBuffering,
            boolean hasAnimation) {
        // Both the icon and the spinner are needed to switch states; the state text is optional.
        if (icon != null && buffering != null) {
            if (stateView != null) {
                // The label follows the state: the buffering string while buffering, the now
                // playing string otherwise.
                stateView.setText(resources.getString(isBuffering ? R.string.buffering : R.string.now_playing));
            }
            if (hasAnimation) {
                // When buffering starts, the icon fades from 1 to 0 and the spinner from 0 to 1;
                // the reverse happens when it stops.
                Animations.alpha(
                        icon,
                        isBuffering ? 1f : 0f,
                        isBuffering ? 0f : 1f,
                        null,
                        animationConfig.shortAnimTime,
                        true,
                        animationConfig,
                        false
                );
                Animations.alpha(
                        buffering,
                        isBuffering ? 0f : 1f,
                        isBuffering ? 1f : 0f,
                        null,
                        animationConfig.shortAnimTime,
                        true,
                        animationConfig,
                        false
                );
            } else {
                // Without animation, alpha and visibility are set together, so the hidden view is
                // GONE and takes no space.
                icon.setAlpha(!isBuffering ? 1f : 0f);
                icon.setVisibility(!isBuffering ? View.VISIBLE : View.GONE);
                buffering.setAlpha(!isBuffering ? 0f : 1f);
                buffering.setVisibility(!isBuffering ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * bind progress data
     *
     * @param mediaItem      media item data
     * @param isBuffering    is buffering state
     * @return event listener to external handler
     */
    public MediaHeaderUpdateEventListener bindData(
            Resources resources,
            ExtendedApp.AnimationConfig animationConfig,
            MediaItem mediaItem,
            boolean isBuffering) {
        // Stays null when there is no media item, which tells the caller nothing was bound.
        MediaHeaderUpdateEventListener l = null;

        if (mediaItem != null) {

            // Tints the spinner before the buffering state makes it visible.
            lollipopAssignments(resources);

            // set buffering status minus animation
            handleBufferingState(resources, animationConfig, isBuffering, false);

            if (icon != null) {
                // style the now playing icon
                int primary = ViewHelper.getColorCompat(resources, R.color.primary_black);
                // The same black is passed for all three colours, with no tag and no click
                // handler.
                ViewHelper.styleButton(
                        icon,
                        new int[] { primary, primary, primary },
                        null,
                        null);
                icon.setImageResource(R.drawable.play);
            }

            if (videoName != null) {
                // A null display name shows as empty text instead of leaving the old name.
                videoName.setText(mediaItem.displayName != null ? mediaItem.displayName : "");
            }
            // Hands out the single listener created with this holder, so every bind returns the
            // same object.
            l =  eventListener;
        }
        return l;
    }

    /*
    lollipop specific styling
     */
    @TargetApi(value = 21)
    private void lollipopAssignments(Resources resources) {
        // Below API 21 the spinner keeps its default colour.
        if (Build.VERSION.SDK_INT >= 21) {
            if (buffering != null) {
                ViewHelper.tintProgressBar(buffering, ViewHelper.getColorCompat(resources, R.color.primary_black));
            }
        }
    }

    /*
    bindInvalidDataSet
     */
    @Override
    public void bindInvalidDataSet() {
        if (viewRoot != null) {
            // GONE removes the header's space from the layout.
            viewRoot.setVisibility(View.GONE);
        }
    }
}
