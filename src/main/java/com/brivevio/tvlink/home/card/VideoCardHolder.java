/*
 * Binds a home-screen card for local videos, showing a title, a video count and a large thumbnail
 * that keeps rotating through the list. bindVideo shows a first thumbnail through the ImageLoader,
 * then starts loadNextThumbnail. That method finds the next video whose thumbnail file exists and
 * loads it on a background thread with a ThumbnailCache task. The task's callback reaches
 * showBitmap, which swaps the image in, animates text and icon colours when darkness changes,
 * advances currentIndex and requests the next load. The loading flag keeps one load in flight. The
 * destroyed flag, set by destroy and cleared by bindVideo, stops the chain, and a failed load also
 * ends it until the next bind.
 */
package com.brivevio.tvlink.home.card;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.home.base.BaseHomeFragment;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.SwitchableImageView;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.videos.VideoQuery;

import java.io.File;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoCardHolder extends FeatureViewHolder {
    private final int width;
    /**
     * Fixed at construction and may be null. Every index walk below wraps back to 0 at its end.
     */
    private final VideoQuery.VideoItem[] videos;
    private final CardView card;
    private final RelativeLayout topContainer;
    private final SwitchableImageView image;
    private final FloatingActionButton icon;
    private final TextView title;
    private final TextView secondary;
    private final ExtendedApp.AnimationConfig config;

    /**
     * Kept for showBitmap and the load task, and cleared by destroy.
     */
    private Context context;
    private Resources resources;

    private BaseHomeFragment.HomeFragmentListener listener;

    /**
     * Index of the next video to try. It wraps to 0 after the last entry, and bindVideo may
     * overwrite it with a randomly chosen index.
     */
    private int currentIndex;
    private boolean destroyed;
    private boolean loading;
    /**
     * Darkness of the image now shown. showBitmap compares against it to decide whether the
     * colours need animating.
     */
    private boolean dark;

    public VideoCardHolder(final ExtendedApp.AnimationConfig config,
                           final int width, View view, int currentIndex,
                           final VideoQuery.VideoItem[] videos) {

        super(view);

        this.config = config;
        this.width = width;
        this.videos = videos;
        this.currentIndex = currentIndex;

        card = (CardView) view;
        topContainer = (RelativeLayout) card.findViewById(R.id.home_feature_video_top_container);
        image = (SwitchableImageView) card.findViewById(R.id.home_feature_video_image);
        icon = (FloatingActionButton) card.findViewById(R.id.home_feature_video_icon);
        title = (TextView) card.findViewById(R.id.home_feature_video_title);
        secondary = (TextView) card.findViewById(R.id.home_feature_video_secondary);
    }

    private final View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onAction((byte) 0);
            }
        }
    };

    /**
     * Both outcomes clear loading. Only a successful load continues the rotation through
     * showBitmap, so after onFailed no further thumbnail is requested until bindVideo runs again.
     * The index passed to onLoaded is not used.
     */
    private final ThumbnailCache.Listener imageCallback = new ThumbnailCache.Listener() {
        @Override
        public void onLoaded(Bitmap bitmap, int index, boolean dark) {
            loading = false;
            showBitmap(bitmap, dark);
        }

        @Override
        public void onFailed() {
            loading = false;
        }
    };

    public void bindVideo(final ImageLoader imageLoader, int color, boolean dark, Context context, Resources resources,
                          BaseHomeFragment.HomeFragmentListener  listener) {
        if (card != null) {
            this.context = context;
            this.resources = resources;
            this.listener = listener;
            // Resetting destroyed lets a holder rebound after destroy start rotating again.
            this.destroyed = false;
            this.dark = dark;

            ViewHelper.styleCard(card, LayoutUtils.dpToPxRes(resources, 2), Color.WHITE, 2f);

            if (icon != null) {
                // A dark setting uses the plain play drawable with the black primary colour, and
                // the title and secondary text below follow the same dark-to-black pairing.
                icon.setImageResource(dark ? R.drawable.play : R.drawable.play_dark);
                int color2 = ViewHelper.getColorCompat(resources, (dark ? R.color.primary_black : R.color.primary_white));
                ViewHelper.styleButton(icon, new int[]{color2, color2, color2}, null, iconClickListener);
            }

            title.setText(resources.getString(R.string.video_ucf));
            title.setTextColor(ViewHelper.getColorCompat(resources, (dark ? R.color.primary_black : R.color.primary_white)));

            secondary.setText(resources.getString(R.string.count_videos,
                    Integer.toString((videos != null ? videos.length : 0))));

            secondary.setTextColor(ViewHelper.getColorCompat(resources, (dark ? R.color.secondary_black : R.color.secondary_white)));

            // The division is integer division, so the result is truncated before Math.round. A
            // width of 1000 gives 333, and the image is then sized to 666 high.
            int imageHeight = Math.round(this.width / 3);
            String imagePath = null;

            if (videos != null && videos.length > 0) {
                boolean useNextVideo = false;
                // The random fallback gives up after as many failed picks as there are videos.
                // Picks can repeat, so a list that has a valid thumbnail may still end with no
                // path and show the placeholder.
                int tries = videos.length;
                Random random = new Random();

                // The thumbnail at the current index is used without checking that the file
                // exists. Only the random picks below check for the file.
                if (currentIndex >= 0 && currentIndex < videos.length) {
                    imagePath = videos[currentIndex].thumbnailPath;
                }

                // Fall back to random videos until one has an existing thumbnail file
                if (imagePath == null || imagePath.length() == 0) {
                    while (!useNextVideo) {
                        int index = random.nextInt(videos.length);
                        imagePath = videos[index].thumbnailPath;
                        if (imagePath != null && imagePath.length() > 0) {
                            File f = new File(imagePath);
                            if (f.exists()) {
                                useNextVideo = true;
                                currentIndex = index;
                            } else {
                                imagePath = null;
                                tries--;
                            }
                        } else {
                            imagePath = null;
                            tries--;
                        }

                        if (tries <= 0) {
                            useNextVideo = true;
                        }
                    }
                }

                // Advancing here makes the following loadNextThumbnail start after the video just
                // shown instead of loading it again.
                if (currentIndex + 1 < videos.length) {
                    currentIndex++;
                } else {
                    currentIndex = 0;
                }

                if (imagePath != null) {

                    image.setVisibility(View.VISIBLE);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setSize(-1, 2 * imageHeight);
                    image.setMinimumHeight(2 * imageHeight);
                    // The tint uses alpha 10 out of 255, so the given colour only lightly tints
                    // the image.
                    image.setColorFilter(Color.argb(10, Color.red(color), Color.green(color), Color.blue(color)));

                    image.setTransitionType((byte) 1);
                    image.swapImage(imageLoader, this.width, imagePath, null, false);
                } else {
                    showPlaceholder();
                }

                // The card opens action 0 only when there are videos. With none, no card click
                // listener is set here.
                card.setOnClickListener(iconClickListener);
            } else {
                showPlaceholder();
            }

            // Called even after the placeholder is shown, so a later successful load can still
            // replace it.
            loadNextThumbnail();
        }
    }

    /**
     * Hides the image and switches both texts to black shades so they stay readable on the white
     * card. After destroy, resources is null and the colours are left as they are.
     */
    private void showPlaceholder() {
        if (image != null && title != null && secondary != null) {
            image.setVisibility(View.GONE);

            if (resources != null) {
                title.setTextColor(ViewHelper.getColorCompat(resources, R.color.primary_black));
                secondary.setTextColor(ViewHelper.getColorCompat(resources, R.color.secondary_black));
            }
        }
    }

    private void showBitmap(Bitmap bitmap, boolean dark) {
        // The destroyed check makes a load that finishes after destroy do nothing, and this also
        // ends the rotation chain.
        if (!this.destroyed && resources != null && card != null && bitmap != null &&
                topContainer != null && image != null && icon != null && title != null && secondary != null) {

            image.swapImage(bitmap, null, true, config.mediumAnimTime);

            // Colours are animated only when darkness changes. The second colour given for each
            // text is the one bindVideo uses for the new darkness, for example black text for a
            // dark image.
            if (this.dark != dark) {
                Animations.drawableTransition(context, icon, (dark ? R.drawable.video_large_inverted_dark : R.drawable.video_large_inverted),
                        null, config.mediumAnimTime, config);

                Animations.textColor(title, ViewHelper.getColorCompat(resources,
                                (dark ? R.color.primary_white : R.color.primary_black)),
                        ViewHelper.getColorCompat(resources,
                                (!dark ? R.color.primary_white : R.color.primary_black)),
                        config.shortAnimTime, config);

                Animations.textColor(secondary,
                        ViewHelper.getColorCompat(resources,
                                (dark ? R.color.secondary_white : R.color.secondary_black)),
                        ViewHelper.getColorCompat(resources,
                                (!dark ? R.color.secondary_white : R.color.secondary_black)),
                        config.shortAnimTime, config);
            }

            this.dark = dark;

            // videos is non-null here, because a load only starts after a path has been found in
            // it.
            if (currentIndex + 1 < videos.length) {
                currentIndex++;
            } else {
                currentIndex = 0;
            }

            loadNextThumbnail();
        }
    }

    @Override
    public void setInitialDisplay(int displayDestination) {}

    @Override
    public void bindInvalidDataSet() {}

    /**
     * Walks forward from currentIndex, wrapping at the end, until it finds a thumbnail file that
     * exists. It leaves currentIndex on that entry, and showBitmap advances past it later. An
     * out-of-range index is reset to 0 and nothing is loaded on that call. With three videos and
     * no existing files, the walk circles until tries passes 100 and then starts no load.
     */
    private void loadNextThumbnail() {
        // Only one load runs at a time. Loading is cleared by onLoaded and onFailed.
        if (!this.loading && !this.destroyed) {
            boolean foundValid = false;
            int tries = 0;
            String imagePath = null;

            // Advance to the next video with an existing thumbnail, giving up after 100 attempts
            while (!foundValid) {
                if (videos != null) {
                    if (currentIndex >= 0 && currentIndex < videos.length) {
                        if (videos[currentIndex].thumbnailPath != null && videos[currentIndex].thumbnailPath.length() > 0) {
                            File f = new File(videos[currentIndex].thumbnailPath);
                            if (f.exists()) {
                                imagePath = videos[currentIndex].thumbnailPath;
                                foundValid = true;
                            } else {
                                if (currentIndex + 1 < videos.length) {
                                    currentIndex++;
                                } else {
                                    currentIndex = 0;
                                }
                            }
                        } else {
                            if (currentIndex + 1 < videos.length) {
                                currentIndex++;
                            } else {
                                currentIndex = 0;
                            }
                        }
                    } else {
                        currentIndex = 0;
                        foundValid = true;
                    }
                } else {
                    foundValid = true;
                }

                tries++;
                if (tries > 100) {
                    foundValid = true;
                }
            }

            if (imagePath != null) {
                // The flag is set before the task starts, so any call arriving before the callback
                // does not start a second load.
                this.loading = true;
                // The no-argument Handler binds to the calling thread's Looper, so this must run
                // on a thread that has one, such as the main thread.
                ThumbnailCache.BitmapLoadTask task = new ThumbnailCache.BitmapLoadTask(this.context, new Handler(), this.imageCallback,
                        imagePath, this.width, 8000, (byte) 1);

                // Each load gets its own single-thread executor. Calling shutdown right after
                // execute still lets the submitted task run and then lets the thread end.
                ExecutorService service = Executors.newSingleThreadExecutor();
                service.execute(task);
                service.shutdown();
            }
        }
    }

    @Override
    public boolean useRipple() {
        return true;
    }

    /**
     * Dropping the references and setting destroyed makes a load already in flight end without
     * effect in showBitmap, and no new load starts.
     */
    @Override
    public void destroy() {
        this.listener = null;
        this.context = null;
        this.resources = null;
        this.destroyed = true;
    }
}
