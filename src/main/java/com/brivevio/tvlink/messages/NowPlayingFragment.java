/*
 * Shows a card for the media item currently playing and keeps it in step with the playback state
 * held in ExtendedApp. onCreateView inflates the card and calls refresh, which reads the media
 * type, title, thumbnail path, duration, position and paused flag from the app, sizes the
 * thumbnail and starts a bitmap load. The result goes to styleThumbnail, which sets colors and the
 * light or dark icon set and then reveals the card. Tapping the play/pause control flips the app's
 * paused flag and sends a command through ControlSender, while tapping the card opens the matching
 * player activity. handleServiceEvent either redraws the card or only moves the progress bar;
 * these paths use the card and the context and app captured in onAttach.
 */
package com.brivevio.tvlink.messages;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.connection.protocol.ControlSender;
import com.brivevio.tvlink.images.LocalImageViewerActivity;
import com.brivevio.tvlink.images.RemoteImageViewerActivity;
import com.brivevio.tvlink.music.MusicPlayerActivity;
import com.brivevio.tvlink.slideshow.SlideshowPlayerActivity;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.AspectRatio;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ThumbnailCache.BitmapLoadTask;
import com.brivevio.tvlink.util.ThumbnailCache.Listener;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.videos.player.VideoPlayerActivity;
import com.brivevio.tvlink.vimeo.player.VimeoPlayerActivity;
import com.brivevio.tvlink.youtube.player.YouTubePlayerActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Card showing the current media item with its thumbnail, title, progress
 * and a play/pause control.
 */
public final class NowPlayingFragment extends Fragment {
    /**
     * Set only in styleThumbnail from the loader's dark flag (or true when there is no thumbnail);
     * every place that picks the play/pause drawable reads it to choose the dark variants.
     */
    private boolean darkTheme;
    /**
     * Copy of the app's paused flag for the current media type, taken during refresh and used when
     * the control icon is redrawn.
     */
    private boolean paused;
    /**
     * Recomputed by each refresh; handleServiceEvent checks it so progress events are ignored
     * while the bar is hidden.
     */
    private boolean showProgress;
    private Context context;
    private ExtendedApp app;
    private CardView card;
    private ImageLoader imageLoader;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        this.context = context;
        // A new loader is made on each attach; onDestroy shuts it down, so the two calls stay
        // paired.
        this.imageLoader = new ImageLoader(this.context);
        this.app = (ExtendedApp) context.getApplicationContext();
    }

    /**
     * Clears context and app, so refresh, updateProgress and handleServiceEvent must not run after
     * this point.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.imageLoader != null) {
            this.imageLoader.shutdown();
        }
        this.context = null;
        this.app = null;
    }

    /**
     * Fills the card with the current media item's thumbnail, title, progress
     * and play state.
     *
     * @param animate Whether to animate the card in once the thumbnail is styled.
     */
    private void refresh(final boolean animate) {
        // The card must already be inflated; onCreateView assigns it before the first call, so the
        // view lookups here cannot run on a null card.
        final ImageView image = this.card.findViewById(R.id.now_playing_image);
        final ImageView controlView = this.card.findViewById(R.id.now_playing_control);
        final TextView titleView = this.card.findViewById(R.id.now_playing_title);
        final ProgressBar progressBar = this.card.findViewById(R.id.now_playing_progress_bar);
        String imagePath = null;
        int duration;
        boolean squareArt = false;
        boolean asyncLoad = false;
        boolean hasImage;
        String title;
        byte mediaType;
        final Resources resources;

        // Reset on each refresh, so a media type not matched below shows the pause icon (not
        // paused).
        this.paused = false;
        resources = this.context.getResources();
        mediaType = this.app.getMediaType();
        // Music items keep a numeric album id in the playlist id field; it is parsed and the album
        // art found for it is used as the thumbnail path. A non-numeric id or any failure in the lookup leaves
        // imagePath null, so the type's fallback drawable is shown.
        if (mediaType == 3) {
            if (this.app.getNowPlayingImage() != null && this.app.getNowPlayingImage().length() > 0) {
                try {
                    final int playlistId;

                    playlistId = Integer.parseInt(this.app.getNowPlayingImage());
                    imagePath = this.app.findAlbumArt(playlistId);
                } catch (final Exception ignored) {
                }
            }
            title = this.app.getItemTitle();
        } else {
            imagePath = this.app.getNowPlayingImage();
            title = this.app.getItemTitle();
        }

        // Both values are reset on every refresh, so a type without progress hides a bar left
        // visible by an earlier item.
        this.showProgress = false;
        duration = 0;
        // slideshows and images have no progress
        if (mediaType != 4 && mediaType != 1) {
            duration = this.app.getDuration();
            if (duration > 0) {
                this.showProgress = true;
            }
        }

        if (progressBar != null) {
            if (this.showProgress) {
                final int position;

                position = this.app.getPosition();
                // The bar is shown only for a position in [0, duration); with duration 200,
                // position 0 shows an empty bar while position 200 hides it.
                if (position < 0 || position >= duration) {
                    this.showProgress = false;
                } else {
                    progressBar.setMax(duration);
                    progressBar.setProgress(position);
                }
            }
            // GONE rather than INVISIBLE, so the hidden bar takes no space in the card.
            progressBar.setVisibility(this.showProgress ? View.VISIBLE : View.GONE);
        }

        int backupDrawable = -1;
        int primary = R.color.app_black;
        if (mediaType == 3) {
            this.paused = this.app.isMusicPaused();
            backupDrawable = R.drawable.audio;
            primary = R.color.positive_blue_grey;
            squareArt = true;
            asyncLoad = true;
        } else if (mediaType == 2) {
            this.paused = this.app.isVideoPaused();
            backupDrawable = R.drawable.video_large;
            primary = R.color.positive_blue_grey;
            asyncLoad = true;
        } else if (mediaType == 7) {
            this.paused = this.app.isVimeoPaused();
            backupDrawable = R.drawable.vimeo;
            primary = R.color.primary_vimeo;
            asyncLoad = true;
        } else if (mediaType == 6) {
            this.paused = this.app.isYouTubePaused();
            backupDrawable = R.drawable.youtube;
            primary = R.color.primary_red;
            asyncLoad = true;
        } else if (mediaType == 4) {
            this.paused = this.app.isSlideshowPaused();
            backupDrawable = R.drawable.slideshow_large;
            primary = R.color.primary_teal;
            asyncLoad = true;
        } else if (mediaType == 1) {
            this.paused = false;
            backupDrawable = R.drawable.image;
            primary = R.color.primary_light_blue;
            asyncLoad = true;
        }

        // Null and empty paths are treated alike and both fall through to the type's fallback
        // drawable.
        hasImage = imagePath != null && imagePath.length() > 0;
        // 56 dp is the default thumbnail height and the width for square art or when no image is
        // available.
        final int squareSize = LayoutUtils.dpToPx(this.context, 56);

        //images are sized by their own dimensions, square or portrait ones narrower
        if (mediaType == 1) {
            final int dims[];

            dims = this.app.getImageSizes();
            int width = LayoutUtils.dpToPx(this.context, 56);
            int height = LayoutUtils.dpToPx(this.context, 100);

            if (dims != null && dims.length > 1) {

                if (dims[0] == dims[1]) {
                    height = LayoutUtils.dpToPx(this.context, 56);
                } else if (dims[1] > dims[0]) {
                    height = Math.round(((float) dims[0] / (float) dims[1]) * width);
                }
            }

            image.setLayoutParams(new RelativeLayout.LayoutParams(height, width));
        } else {
            // Non-music items with a thumbnail start 84 dp wide and music art starts 56 dp wide;
            // styleThumbnail may later change the width once the real bitmap size is known.
            image.setLayoutParams(new RelativeLayout.LayoutParams(!squareArt && hasImage ? LayoutUtils.dpToPx(this.context, 84) : squareSize, squareSize));
        }

        if (hasImage) {
            image.setPadding(0, 0, 0, 0);
            if (asyncLoad) {
                // When the context is not an Activity nothing is loaded and styleThumbnail is
                // never called, so the card keeps whatever colors and visibility it already had.
                if (this.context != null && this.context instanceof Activity) {
                    final Handler handler;
                    final Listener listener;
                    final BitmapLoadTask task;

                    // The handler is bound to the context's main looper and passed to the task
                    // with the listener, so the task has a UI-thread handler to report results
                    // through.
                    handler = new Handler(this.context.getMainLooper());
                    listener = new Listener() {
                        @Override
                        public void onLoaded(final Bitmap bitmap, final int color, final boolean dark) {
                            int width = 0;
                            int height = 0;

                            if (bitmap != null) {
                                // A null bitmap leaves the previous image in place and passes 0 ×
                                // 0, so styleThumbnail keeps the width set in refresh.
                                image.setImageBitmap(bitmap);
                                width = bitmap.getWidth();
                                height = bitmap.getHeight();
                            }
                            styleThumbnail(image, width, height, color, dark, animate);
                        }

                        @Override
                        public void onFailed() {
                            // -1 is the ARGB int for opaque white, so a failed load gives a white
                            // container with the dark icon and text set.
                            styleThumbnail(image, 0, 0, -1, true, animate);
                        }
                    };

                    task = new BitmapLoadTask(this.context, handler, listener, imagePath, 140, 0, (byte) 1);
                    // Each refresh creates its own single-thread executor; calling shutdown
                    // straight after execute does not cancel the submitted task, it only lets the
                    // thread end once the load finishes.
                    final ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(task);
                    executor.shutdown();
                }
            } else {
                // Reached only for a media type that matched none of the branches above, since
                // every matched type sets asyncLoad.
                this.imageLoader.DisplayImage(imagePath, image, false);
            }
        } else {
            final int padding;

            //no thumbnail: show the type's drawable on its color
            padding = LayoutUtils.dpToPx(this.context, 8);
            image.setPadding(padding, padding, padding, padding);
            image.setBackgroundColor(ViewHelper.getColorCompat(resources, primary));
            image.setImageResource(backupDrawable);
            // Styling happens synchronously here with a grey container and dark icons, and the 0 ×
            // 0 size keeps the 56 dp square width.
            styleThumbnail(image, 0, 0, ViewHelper.getColorCompat(resources, R.color.background_grey), true, animate);
        }
        // An empty or null title leaves the text from the previous refresh on screen.
        if(title != null && title.length() > 0) {
            titleView.setText(title);
        }
        // This uses the darkTheme value from the previous styling; styleThumbnail sets the icon
        // again once the theme for the new thumbnail is known.
        controlView.setImageResource(this.paused ? this.darkTheme ? R.drawable.play_dark : R.drawable.play : this.darkTheme ? R.drawable.pause_dark : R.drawable.pause);
        controlView.setOnClickListener(this.controlClickListener);

        final int stroke;

        // The stroke is converted from 2 dp through the resources so it scales with screen
        // density.
        stroke = LayoutUtils.dpToPxRes(resources, 2);
        ViewHelper.styleCard(this.card, stroke, -1, 4.0F);
        this.card.setOnClickListener(this.cardClickListener);
        applyShadow();
    }

    /**
     * Style the media thumbnail.
     *
     * @param view      The thumbnail view.
     * @param width     Thumbnail image width.
     * @param height    Thumbnail image height. Used with the width to pick the
     *                  thumbnail's display width.
     * @param primary   Background color of the card container.
     * @param darkTheme Whether to use dark icons and text.
     * @param animate   Whether to animate the control card.
     */
    private void styleThumbnail(final ImageView view, final int width, final int height, final int primary, final boolean darkTheme, final boolean animate) {
        final RelativeLayout layout;
        final ImageView controlView;
        final TextView titleView;

        // The async listener can fire after onDestroy has cleared the context, so this check skips
        // all styling in that case.
        if (this.context != null) {
            final Resources resources;

            resources = this.context.getResources();
            if (width != 0 && height != 0 && view != null) {
                final byte ratio;
                int dims;

                // Each known ratio class maps to a fixed width: class 0 gives 30 dp, class 2 gives
                // 54 dp and class 1 gives 86 dp. Any other value leaves the width unchanged.
                ratio = AspectRatio.classify(width, height);
                dims = 0;
                if (ratio == 0) {
                    dims = 30;
                } else if (ratio == 2) {
                    dims = 54;
                } else if (ratio == 1) {
                    dims = 86;
                }

                if (dims != 0) {
                    // The layout params are changed in place without another setLayoutParams call,
                    // so the new width depends on the next layout pass.
                    view.getLayoutParams().width = LayoutUtils.dpToPxRes(resources, dims);
                }
            }

            layout = this.card.findViewById(R.id.now_playing_container);
            if (layout != null) {
                // The primary argument is an already resolved color int, not a resource id, so it
                // is passed straight to setBackgroundColor.
                layout.setBackgroundColor(primary);
            }

            this.darkTheme = darkTheme;
            controlView = this.card.findViewById(R.id.now_playing_control);
            titleView = this.card.findViewById(R.id.now_playing_title);
            if (controlView != null && titleView != null) {
                // The paused flag was fixed by refresh before the load began, so only the theme
                // can differ from the icon set in refresh.
                controlView.setImageResource(this.paused ? this.darkTheme ? R.drawable.play_dark : R.drawable.play : this.darkTheme ? R.drawable.pause_dark : R.drawable.pause);
                titleView.setTextColor(ViewHelper.getColorCompat(resources, this.darkTheme ? R.color.secondary_black : R.color.primary_white));
            }

            // The first display slides the card in. Refreshes from handleServiceEvent only make it
            // visible.
            if (animate) {
                showCard();
            } else if (this.card != null) {
                this.card.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showCard() {
        final int offset;
        final ExtendedApp app;

        // Reads the app again from the context instead of the field, but returns without doing
        // anything once onDestroy has nulled the context.
        if (this.card != null && this.context != null) {
            app = (ExtendedApp) this.context.getApplicationContext();
            final ExtendedApp.AnimationConfig config = app.getScreenConfig(this.context);
            if (config != null) {
                // The card slides in over a 72 dp offset; without a screen config it appears at
                // once with no animation.
                offset = LayoutUtils.dpToPxRes(this.context.getResources(), 72);
                Animations.slideIn(this.card, offset, 0.0F, null, config.shortAnimTime, config);
            } else {
                this.card.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Update the progress bar.
     */
    private void updateProgress() {
        final int duration;
        final int position;

        duration = this.app.getDuration();
        position = this.app.getPosition();
        // Unlike refresh, a position of 0 is skipped here, and the bar's max is not changed; it
        // relies on the max that refresh set from the duration.
        if (position > 0 && position <= duration) {
            final ProgressBar progressBar;

            progressBar = this.card.findViewById(R.id.now_playing_progress_bar);
            if (progressBar != null) {
                progressBar.setProgress(position);
            }
        }
    }

    /**
     * A control button was tapped.
     */
    private final View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            String command = null;
            String destination = null;
            //stays true for types without a play state, which leaves the pause icon
            boolean resume = true;
            byte mediaType;

            // The type is read from the app at tap time, so the tap acts on whatever is playing
            // now and not on what the card last drew.
            mediaType = NowPlayingFragment.this.app.getMediaType();
            if (mediaType == 3) {
                resume = NowPlayingFragment.this.app.isMusicPaused();
                command = resume ? "AUDIO_RESUME" : "AUDIO_PAUSE";
                // The app flag is flipped before the command is sent; for example, playing music
                // gives resume false, sends AUDIO_PAUSE, stores paused as true and shows the play
                // icon.
                NowPlayingFragment.this.app.setMusicPaused(!resume);
                destination = "AUDIO";
            } else if (mediaType == 2) {
                resume = NowPlayingFragment.this.app.isVideoPaused();
                command = resume ? "VIDEO_RESUME" : "VIDEO_PAUSE";
                NowPlayingFragment.this.app.setVideoPaused(!resume);
                destination = "VIDEO";
            } else if (mediaType == 7) {
                resume = NowPlayingFragment.this.app.isVimeoPaused();
                // Vimeo and YouTube share the same command strings and differ only in destination.
                command = resume ? "RESUME_VIDEO" : "PAUSE_VIDEO";
                NowPlayingFragment.this.app.setVimeoPaused(!resume);
                destination = "VIMEO";
            } else if (mediaType == 6) {
                resume = NowPlayingFragment.this.app.isYouTubePaused();
                command = resume ? "RESUME_VIDEO" : "PAUSE_VIDEO";
                NowPlayingFragment.this.app.setYouTubePaused(!resume);
                destination = "YOUTUBE";
            } else if (mediaType == 4) {
                resume = NowPlayingFragment.this.app.isSlideshowPaused();
                command = resume ? "RESUME_SLIDESHOW" : "PAUSE_SLIDESHOW";
                NowPlayingFragment.this.app.setSlideshowPaused(!resume);
                destination = "SLIDESHOW";
            } else if (mediaType == 1) {
                // Images have no play state; the control opens the same viewer a card tap would,
                // and no command is sent because destination stays null.
                if (!NowPlayingFragment.this.app.isRemoteImages()) {
                    NowPlayingFragment.this.launchActivity(LocalImageViewerActivity.class);
                } else {
                    NowPlayingFragment.this.launchActivity(RemoteImageViewerActivity.class);
                }
            }

            ((ImageView) NowPlayingFragment.this.card.findViewById(R.id.now_playing_control)).setImageResource(resume ? NowPlayingFragment.this.darkTheme ? R.drawable.pause_dark : R.drawable.pause : NowPlayingFragment.this.darkTheme ? R.drawable.play_dark : R.drawable.play);
            // Only types with a play state set a destination, so an unmatched type or an image
            // never creates a sender.
            if (destination != null) {
                final ControlSender sender;

                sender = new ControlSender(destination, NowPlayingFragment.this.app);
                sender.sendCommand(command);
            }
        }
    };

    /**
     * Forwards the user to the correct media player activity, based on content type
     * and video type.
     */
    private final View.OnClickListener cardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            byte mediaType;

            // Types not matched below do nothing on tap.
            mediaType = NowPlayingFragment.this.app.getMediaType();
            if (mediaType == 6) {
                launchActivity(YouTubePlayerActivity.class);
            } else if (mediaType == 7) {
                launchActivity(VimeoPlayerActivity.class);
            } else if (mediaType == 2) {
                launchActivity(VideoPlayerActivity.class);
            } else if (mediaType == 3) {
                launchActivity(MusicPlayerActivity.class);
            } else if (mediaType == 4) {
                launchActivity(SlideshowPlayerActivity.class);
            } else if (mediaType == 1) {
                if (NowPlayingFragment.this.app.isRemoteImages()) {
                    launchActivity(RemoteImageViewerActivity.class);
                } else {
                    launchActivity(LocalImageViewerActivity.class);
                }
            }
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        this.card = (CardView) inflater.inflate(R.layout.now_playing, container, false);
        // Animating here makes the first display slide in once the thumbnail is styled; later
        // refreshes pass false.
        this.refresh(true);
        return this.card;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint("NewApi")
    private void applyShadow() {
        // On API 21 and later the card uses real elevation and hides the mock shadow view; older
        // versions keep the mock view as the shadow.
        if (Build.VERSION.SDK_INT >= 21) {
            this.card.setElevation(10);
            this.card.findViewById(R.id.now_playing_mock_shadow).setVisibility(View.GONE);
        }
    }

    /**
     * Opens the given activity.
     *
     * @param target Intent target.
     */
    private void launchActivity(final Class<?> target) {
        final Intent intent;

        // Uses the attached context for the intent while startActivity goes through the fragment,
        // so both need the fragment to be attached.
        intent = new Intent(this.context, target);
        startActivity(intent);
    }

    /**
     * These four service events redraw the whole card without animation. The second group only
     * moves the progress bar.
     */
    public void handleServiceEvent(final int event, final Intent data) {
        if (event == 1003) {
            this.refresh(false);
        } else if (event == 1058) {
            this.refresh(false);
        } else if (event == 1012) {
            this.refresh(false);
        } else if (event == 1043) {
            this.refresh(false);
        }

        //progress events only matter while the progress bar is shown
        if (this.showProgress && (event == 1004 || event == 1013 || event == 1059 || event == 1085)) {
            updateProgress();
        }
    }
}
