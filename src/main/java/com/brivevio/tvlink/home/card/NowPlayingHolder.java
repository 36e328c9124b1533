/*
 * Shows the app's current media item on a home card: title, subtitle, thumbnail, times, a seek bar
 * and play/pause, next and previous buttons. bind stores the context, resources, app and listener,
 * styles the card, draws it once and returns a ProgressCallback that the caller uses to push
 * position ticks or full animated redraws. refreshDisplay picks the visible controls from
 * app.getMediaType(). It loads the thumbnail on a background thread and colors the card from the
 * bitmap or from a per-type icon through applyColors, which keeps the last color and theme so the
 * next change can animate from them. destroy clears app and the listener, so later callbacks do
 * nothing.
 */
package com.brivevio.tvlink.home.card;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.home.base.BaseHomeFragment.HomeFragmentListener;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.util.AspectRatio;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.TimeUtils;
import com.brivevio.tvlink.util.ViewHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NowPlayingHolder extends FeatureViewHolder {

    /**
     * Set by bind. destroy clears it, and refreshDisplay, updateProgress and the thumbnail
     * listener all return early while it is null.
     */
    private ExtendedApp app;
    /**
     * Theme applied by the last applyColors call. It is compared with the new theme to decide
     * whether text, seek bar and button colors need animating.
     */
    private boolean isDarkTheme;
    private Resources resources;
    private Context context;
    private HomeFragmentListener actionListener;
    /**
     * Card color set by the last applyColors call. 0 means none has run yet, and refreshDisplay
     * then turns animation off because there is no previous color to animate from.
     */
    private int backgroundColor = 0;
    /**
     * onProgressChanged ignores every change, including those made by refreshDisplay and
     * updateProgress through setProgress, so redraws never send a seek.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }

        // Only the release reports a position, so a drag sends one onSeek call rather
        // than one per step. The value is in the units passed to setMax in refreshDisplay.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (actionListener != null && seekBar != null) {
                actionListener.onSeek(seekBar.getProgress());
            }
        }
    };
    /**
     * Returned by bind so the owner can drive the card: onProgress moves only the position text
     * and seek thumb, while onRefresh rebuilds everything with animation allowed.
     */
    private final ProgressCallback progressCallback = new ProgressCallback() {

        @Override
        public void onProgress() {
            NowPlayingHolder.this.updateProgress();
        }

        @Override
        public void onRefresh() {
            NowPlayingHolder.this.refreshDisplay(true);
        }
    };
    /**
     * Tapping the top area sends action code 8 to the listener.
     */
    private final View.OnClickListener topClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (actionListener != null) {
                actionListener.onAction((byte) 8);
            }
        }
    };
    private final View.OnClickListener playPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (actionListener != null) {
                // The icon is swapped from the queue state read before the listener acts, and then
                // the listener toggles playback.
                updatePlayIcon();
                actionListener.onPlayPause();
            }
        }
    };
    private final View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (actionListener != null) {
                // Zeroes the times before switching items so the old item's position isn't shown
                // until the next onProgress or onRefresh.
                resetProgress();
                actionListener.onNext();
            }
        }
    };
    private final View.OnClickListener previousListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (actionListener != null) {
                resetProgress();
                actionListener.onPrevious();
            }
        }
    };
    private final CardView card;
    private final RelativeLayout seekContainer, topContainer;
    private final ImageView thumb, playPauseButton, nextButton, previousButton;
    private final TextView labelView, titleView, secondaryView, progressView, lengthView;
    private final SeekBar seekBar;
    /**
     * Supplies the short duration and the settings object passed to each Animations call in
     * applyColors.
     */
    private final ExtendedApp.AnimationConfig animationSettings;

    /**
     * Casts the root view to CardView and looks up the child views once; these final fields are
     * reused by every later bind.
     */
    public NowPlayingHolder(final View rootView, final ExtendedApp.AnimationConfig animationSettings) {
        super(rootView);

        card = (CardView) rootView;
        this.animationSettings = animationSettings;

        seekContainer = (RelativeLayout) itemView.findViewById(R.id.home_feature_now_playing_seek_container);
        topContainer = (RelativeLayout) itemView.findViewById(R.id.home_feature_now_playing_top_container);
        thumb = (ImageView) itemView.findViewById(R.id.home_feature_now_playing_thumb);
        playPauseButton = (ImageView) itemView.findViewById(R.id.home_feature_now_playing_play_pause);
        nextButton = (ImageView) itemView.findViewById(R.id.home_feature_now_playing_next);
        previousButton = (ImageView) itemView.findViewById(R.id.home_feature_now_playing_previous);
        labelView = (TextView) itemView.findViewById(R.id.home_feature_now_playing_label);
        titleView = (TextView) itemView.findViewById(R.id.home_feature_now_playing_title);
        secondaryView = (TextView) itemView.findViewById(R.id.home_feature_now_playing_secondary);
        progressView = (TextView) itemView.findViewById(R.id.home_feature_now_playing_progress);
        lengthView = (TextView) itemView.findViewById(R.id.home_feature_now_playing_length);
        seekBar = (SeekBar) itemView.findViewById(R.id.home_feature_now_playing_seek_bar);
    }

    @Override
    public void bindInvalidDataSet() {

    }

    @Override
    public boolean useRipple() {
        return false;
    }

    /**
     * Drops app, resources and the listener but keeps the view references. A thumbnail load still
     * in flight then finds app null and returns without touching the views.
     */
    @Override
    public void destroy() {
        actionListener = null;
        resources = null;
        app = null;
    }

    @Override
    public void setInitialDisplay(int rotation) {
        // do nothing
    }

    /**
     * Returns null without changing anything when card, app or topContainer is null; otherwise it
     * returns the same callback object on each bind. Binding again replaces the stored context,
     * resources, app and listener and redraws without animation.
     */
    public ProgressCallback bind(final Context context,
                                 final HomeFragmentListener actionListener,
                                 final Resources resources,
                                 final ExtendedApp app) {
        ProgressCallback callback = null;

        if(card != null && app != null && topContainer != null) {
            this.context = context;
            this.resources = resources;
            this.app = app;
            this.actionListener = actionListener;
            ViewHelper.styleCard(card,
                    LayoutUtils.dpToPxRes(resources, 2),
                    ViewHelper.getColorCompat(resources, R.color.positive_blue_grey),
                    2.0F);
            topContainer.setOnClickListener(topClickListener);
            refreshDisplay(false);
            callback = progressCallback;
        }

        return callback;
    }

    /**
     * Zeroes the seek thumb and both time labels. The seek bar's max is left as it was until
     * refreshDisplay sets it again.
     */
    private void resetProgress() {
        seekBar.setProgress(0);
        progressView.setText(TimeUtils.formatSeconds(0));
        lengthView.setText(TimeUtils.formatSeconds(0));
    }

    /**
     * Redraws every part of the card from the app's current state. The animate flag only affects
     * color changes in applyColors, and it is forced off until a first color has been applied.
     */
    private void refreshDisplay(boolean animate) {
        if (card != null && app != null) {
            if (backgroundColor == 0) {
                animate = false;
            }
            final byte currentType = app.getMediaType();
            // Types 3, 4, 2, 7 and 6 get the play/pause, next and previous buttons, and all of
            // these except 4 also get the seek row. Any other type hides all of them. applyColors
            // computes the same two flags again.
            final boolean hasControls = currentType == 3 || currentType == 4 ||
                    currentType == 2 || currentType == 7 ||
                    currentType == 6;
            final boolean hasSeekBar = hasControls && currentType != 4;

            // show seek container
            seekContainer.setVisibility(hasSeekBar ? View.VISIBLE : View.GONE);

            if (hasControls) {
                playPauseButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                previousButton.setVisibility(View.VISIBLE);
                // Listeners are set again on each refresh; when controls are hidden the old
                // listeners stay attached, but the views are gone.
                playPauseButton.setOnClickListener(playPauseListener);
                nextButton.setOnClickListener(nextListener);
                previousButton.setOnClickListener(previousListener);
            } else {
                nextButton.setVisibility(View.GONE);
                previousButton.setVisibility(View.GONE);
                playPauseButton.setVisibility(View.GONE);
            }

            // load thumbnail
            String thumbnail = app.getNowPlayingImage();
            // For type 3 the playing thumbnail may be an album id that findAlbumArt resolves. If
            // parsing fails, including on null, the string is kept as it is.
            if (currentType == 3) {
                try {
                    final int index = Integer.parseInt(thumbnail);
                    thumbnail = app.findAlbumArt(index);
                } catch (Exception ignored) { }
            }
            if (thumbnail != null && thumbnail.length() > 0 && context != null) {
                // Clears the padding and solid background that applyTypeIcon may have left, so the
                // loaded bitmap is not drawn inside the icon frame.
                thumb.setPadding(0, 0, 0, 0);
                thumb.setBackgroundColor(0);
                // animate may be reassigned above, so a final copy is needed for the anonymous
                // listener to read it.
                final boolean keepAnimate = animate;
                final ThumbnailCache.BitmapLoadTask loadTask = new ThumbnailCache.BitmapLoadTask(
                        context, new Handler(), new ThumbnailCache.Listener() {
                    @Override
                    public void onLoaded(Bitmap bitmap, int color, boolean darkTheme) {
                        // The load can finish after destroy; a null app means the holder was
                        // released, so the views are left as they are.
                        if (app == null) {
                            return;
                        }
                        if (bitmap != null) {
                            final double bmW = (double) bitmap.getWidth();
                            final double bmH = (double) bitmap.getHeight();
                            final byte aspect = AspectRatio.classify((int) bmW, (int) bmH);
                            final int thumbnailSize = LayoutUtils.dpToPxRes(resources, 56);
                            int width = 0, height = 0;
                            // Case 0 keeps the height at the thumbnail size and scales the width
                            // by the width/height ratio, case 1 does the reverse, and case 2 makes
                            // a square; any other value leaves both at 0. With thumbnailSize 112
                            // px, a 200x100 bitmap in case 0 gives width floor(2.0 * 112) = 224
                            // and height 112.
                            switch (aspect) {
                                case 0:
                                    width = (int) Math.floor(bmW / bmH * thumbnailSize);
                                    height = thumbnailSize;
                                    break;
                                case 1:
                                    width = thumbnailSize;
                                    height = (int) Math.floor(bmH / bmW * thumbnailSize);
                                    break;
                                case 2:
                                    width = height = thumbnailSize;
                                    break;
                            }
                            final RelativeLayout.LayoutParams params =
                                    new RelativeLayout.LayoutParams(width, height);
                            thumb.setLayoutParams(params);
                            // The card is colored with the color and dark-theme flag the loader
                            // delivered with the bitmap, before the bitmap itself is set.
                            applyColors(app, resources, color, darkTheme, keepAnimate);
                            thumb.setImageBitmap(bitmap);
                        } else {
                            // A finished load without a bitmap falls back to the per-type icon,
                            // the same as onFailed.
                            applyTypeIcon(app, resources, keepAnimate);
                        }
                    }

                    @Override
                    public void onFailed() {
                        if (app == null) {
                            return;
                        }
                        applyTypeIcon(app, resources, keepAnimate);
                    }
                },
                        thumbnail,
                        LayoutUtils.dpToPx(app, 56),
                        0,
                        (byte) 1);
                // Each refresh starts its own one-thread executor. Calling shutdown right after
                // execute still lets the queued load run to completion, and then the thread ends.
                final ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(loadTask);
                executor.shutdown();
            } else {
                // With no thumbnail string, or no context yet, the card shows the type icon
                // instead.
                applyTypeIcon(app, resources, animate);
            }

            // set title
            String value = app.getItemTitle();
            titleView.setText(value == null ? "" : value);

            if (hasSeekBar) {

                // update progress / length
                final int p = app.getPosition();
                final int l = app.getDuration();
                progressView.setText(TimeUtils.formatSeconds(p));
                lengthView.setText(TimeUtils.formatSeconds(l));

                // update seek bar
                seekBar.setMax(l);
                // Progress is set after max because SeekBar clamps progress to the current max.
                // With an old max of 100, a new duration of 300 and position 250, setting progress
                // first would leave the thumb at 100. Both values are the same integers that
                // formatSeconds formats.
                seekBar.setProgress(p);
                // Attached only when the seek row is shown; it stays set afterwards even if a
                // later type hides the row.
                seekBar.setOnSeekBarChangeListener(seekListener);
            }

            // update secondary text
            if (secondaryView != null) {
                value = app.getNowPlayingSubtitle();
                // A null or empty subtitle hides the line instead of showing empty text.
                if (value != null && value.length() > 0) {
                    secondaryView.setText(value);
                    secondaryView.setVisibility(View.VISIBLE);
                } else {
                    secondaryView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Moves only the thumb and the elapsed text; duration and max stay as the last refreshDisplay
     * set them. A position past the stored max is clamped by SeekBar until onRefresh sets the new
     * duration.
     */
    private void updateProgress() {
        if (app != null && seekBar != null && progressView != null) {
            final int progress = app.getPosition();
            seekBar.setProgress(progress);
            progressView.setText(TimeUtils.formatSeconds(progress));
        }
    }

    /**
     * Shows a built-in drawable on a solid color chosen by media type, and colors the card to
     * match with the light theme.
     */
    private void applyTypeIcon(final ExtendedApp app, final Resources resources, final boolean animate) {
        // setup thumbnail
        int id = 0, backgroundColor = 0;
        // The local backgroundColor holds a color resource id and hides the field of the same
        // name; the field only changes through applyColors. Types other than 3, 4, 2, 7 and 6
        // leave id at 0, so the thumbnail and card colors stay as they were.
        switch (app.getMediaType()) {
            case 3:
                id = R.drawable.audio;
                backgroundColor = R.color.primary_blue;
                break;
            case 4:
                id = R.drawable.slideshow_large;
                backgroundColor = R.color.primary_teal;
                break;
            case 2:
                id = R.drawable.video_large;
                backgroundColor = R.color.primary_black;
                break;
            case 7:
                id = R.drawable.vimeo;
                backgroundColor = R.color.primary_vimeo;
                break;
            case 6:
                id = R.drawable.youtube;
                backgroundColor = R.color.primary_red;
                break;
        }
        if (id != 0) {
            final int color = ViewHelper.getColorCompat(resources, backgroundColor);
            thumb.setImageResource(id);
            final int padding = LayoutUtils.dpToPxRes(resources, 8);
            thumb.setPadding(padding, padding, padding, padding);
            thumb.setBackgroundColor(color);
            applyColors(app, resources, color, false, animate);
        }
    }

    /**
     * Applies the card color and light or dark foreground colors, then records them as the
     * starting point for the next animated change.
     */
    private void applyColors(final ExtendedApp app,
                             final Resources resources,
                             final int primary,
                             final boolean darkTheme,
                             final boolean animate) {
        final byte currentType = app.getMediaType();
        final boolean hasControls = currentType == 3 || currentType == 4 ||
                currentType == 2 || currentType == 7 ||
                currentType == 6;
        final boolean hasSeekBar = hasControls && currentType != 4;
        final boolean hasItemsInQueue = app.hasQueueItems();

        if (animate) {
            Animations.cardBackgroundColor(card,
                    backgroundColor,
                    primary,
                    animationSettings.shortAnimTime,
                    animationSettings);
            // With animation the card always fades from the previous color, but the text, seek bar
            // and button drawables animate only when the theme flips. An animated call with the
            // same theme leaves them as they were, the play/pause drawable included.
            if (isDarkTheme != darkTheme) {
                Animations.textColor(labelView,
                        ViewHelper.getColorCompat(resources, isDarkTheme ? R.color.secondary_black : R.color.primary_white),
                        ViewHelper.getColorCompat(resources, darkTheme ? R.color.secondary_black : R.color.primary_white),
                        animationSettings.shortAnimTime,
                        animationSettings);
                Animations.textColor(titleView,
                        ViewHelper.getColorCompat(resources, isDarkTheme ? R.color.secondary_black : R.color.primary_white),
                        ViewHelper.getColorCompat(resources, darkTheme ? R.color.secondary_black : R.color.primary_white),
                        animationSettings.shortAnimTime,
                        animationSettings);
                Animations.textColor(secondaryView,
                        ViewHelper.getColorCompat(resources, isDarkTheme ? R.color.secondary_black : R.color.secondary_white),
                        ViewHelper.getColorCompat(resources, darkTheme ? R.color.secondary_black : R.color.secondary_white),
                        animationSettings.shortAnimTime,
                        animationSettings);
                if (hasSeekBar) {
                    Animations.textColor(progressView,
                            ViewHelper.getColorCompat(resources, isDarkTheme ? R.color.secondary_black : R.color.primary_white),
                            ViewHelper.getColorCompat(resources, darkTheme ? R.color.secondary_black : R.color.primary_white),
                            animationSettings.shortAnimTime,
                            animationSettings);
                    Animations.textColor(lengthView,
                            ViewHelper.getColorCompat(resources, isDarkTheme ? R.color.secondary_black : R.color.primary_white),
                            ViewHelper.getColorCompat(resources, darkTheme ? R.color.secondary_black : R.color.primary_white),
                            animationSettings.shortAnimTime,
                            animationSettings);
                    Animations.seekBarColor(seekBar,
                            ViewHelper.getColorCompat(resources, isDarkTheme ? R.color.volume_dark_background : R.color.secondary_white),
                            ViewHelper.getColorCompat(resources, isDarkTheme ? R.color.volume_dark_primary : R.color.primary_white),
                            ViewHelper.getColorCompat(resources, darkTheme ? R.color.volume_dark_background : R.color.secondary_white),
                            ViewHelper.getColorCompat(resources, darkTheme ? R.color.volume_dark_primary : R.color.primary_white),
                            animationSettings.shortAnimTime,
                            animationSettings);
                }
                if (hasControls) {
                    // Uses the play drawable when hasQueueItems is true and pause when it is
                    // false, in the dark or light variant.
                    Animations.drawableTransition(app, playPauseButton,
                            darkTheme ? hasItemsInQueue ? R.drawable.play_dark : R.drawable.pause_dark :
                                    hasItemsInQueue ? R.drawable.play : R.drawable.pause, null,
                            animationSettings.shortAnimTime,
                            animationSettings);
                    Animations.drawableTransition(app, nextButton,
                            darkTheme ? R.drawable.media_next_dark : R.drawable.media_next, null,
                            animationSettings.shortAnimTime,
                            animationSettings);
                    Animations.drawableTransition(app, previousButton,
                            darkTheme ? R.drawable.media_previous_dark : R.drawable.media_previous, null,
                            animationSettings.shortAnimTime,
                            animationSettings);
                }
            }
        } else {
            // Without animation every color, drawable and visibility is set directly, so the
            // result does not depend on what an earlier type left behind.
            card.setCardBackgroundColor(primary);
            labelView.setTextColor(ViewHelper.getColorCompat(resources, darkTheme ? R.color.secondary_black : R.color.primary_white));
            titleView.setTextColor(ViewHelper.getColorCompat(resources, darkTheme ? R.color.secondary_black : R.color.primary_white));
            secondaryView.setTextColor(ViewHelper.getColorCompat(resources, darkTheme ? R.color.secondary_black : R.color.secondary_white));
            playPauseButton.setVisibility(hasControls ? View.VISIBLE : View.GONE);
            nextButton.setVisibility(hasControls ? View.VISIBLE : View.GONE);
            previousButton.setVisibility(hasControls ? View.VISIBLE : View.GONE);
            progressView.setVisibility(hasSeekBar ? View.VISIBLE : View.GONE);
            lengthView.setVisibility(hasSeekBar ? View.VISIBLE : View.GONE);
            seekBar.setVisibility(hasSeekBar ? View.VISIBLE : View.GONE);
            if (hasControls) {
                playPauseButton.setImageResource(darkTheme ? hasItemsInQueue ? R.drawable.play_dark : R.drawable.pause_dark :
                        hasItemsInQueue ? R.drawable.play : R.drawable.pause);
                nextButton.setImageResource(darkTheme ? R.drawable.media_next_dark : R.drawable.media_next);
                previousButton.setImageResource(darkTheme ? R.drawable.media_previous_dark : R.drawable.media_previous);
            }
            if (hasSeekBar) {
                progressView.setTextColor(ViewHelper.getColorCompat(resources, darkTheme ? R.color.secondary_black : R.color.primary_white));
                lengthView.setTextColor(ViewHelper.getColorCompat(resources, darkTheme ? R.color.secondary_black : R.color.primary_white));
                ViewHelper.tintSeekBar(seekBar,
                        ViewHelper.getColorCompat(resources, darkTheme ? R.color.volume_dark_background : R.color.secondary_white),
                        ViewHelper.getColorCompat(resources, darkTheme ? R.color.volume_dark_primary : R.color.primary_white));
            }
        }

        // Recorded last, so the next call animates from these values and refreshDisplay knows a
        // color has been applied.
        backgroundColor = primary;
        isDarkTheme = darkTheme;
    }

    /**
     * Shows play when hasQueueItems is false and pause when it is true, in the current theme. The
     * play/pause click calls this before onPlayPause.
     */
    private void updatePlayIcon() {
        final boolean inQueue = !app.hasQueueItems();
        playPauseButton.setImageResource(inQueue ?
                isDarkTheme ? R.drawable.play_dark : R.drawable.play :
                isDarkTheme ? R.drawable.pause_dark : R.drawable.pause);
    }

    /**
     * Interface handed out by bind; a caller that got null from bind has no instance to call.
     */
    public interface ProgressCallback {

        void onProgress();

        void onRefresh();
    }
}
