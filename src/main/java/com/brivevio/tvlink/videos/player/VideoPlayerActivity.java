package com.brivevio.tvlink.videos.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.transition.Transition;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.BaseActivity;
import com.brivevio.tvlink.connection.protocol.ControlSender;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.messages.ToastHelper;
import com.brivevio.tvlink.transition.ColorBoundsTransition;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.GroupAnimation;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.SlideInRecyclerView;
import com.brivevio.tvlink.ui.SwitchableImageView;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.util.ThumbnailLoader;
import com.brivevio.tvlink.util.TimeUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.videos.VideoQuery;
import com.brivevio.tvlink.videos.player.adapter.MediaAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This activity controls video playback on the connected device.
 */
public class VideoPlayerActivity extends BaseActivity
{
    // Private class objects.
    private ImageLoader imageLoader;
    private MediaAdapter playlistAdapter; // Adapter for the playlist.
    private ImageView backButtonView; // Back button view icon.
    private MediaItem[] allItems; // Items of the current playback source.
    private MediaItem[] filteredItems; // Playlist items without the selected one.

    // Variables for viewable UI components.
    private int primaryColor, secondaryColor;
    private boolean darkMode, darkIcons;
    private boolean useNumericId; // Whether itemId holds a numeric ID.
    private float scrollFraction; // Monitors how much of the toolbar image is scrolled.
    private String itemId; // ID of the currently loaded item.
    private View backgroundView; // Viewable background for collapsing header.
    private int dominantColor; // Current background color of the controls.
    private boolean isBuffering; // Buffering state passed to the playlist.
    private boolean userSeeking = false; // Is the user dragging the seek bar.
    private byte coverToggle = -1; // Variable for determining animation transitions.
    private boolean animationsPlayed = false; // Keeps track of whether or not animations already played.
    private String usbFolder = "", proxyType = ""; // Values passed in by the starting intent.
    private long seekHoldUntil = 0; // Prevents momentary rewind after scrubbing.
    private boolean ignoreProgress = false; // Prevents showing initial media position.
    private int progressSkipCount = 0; // Allows video progress to continue for a number of cycles.
    private byte playbackSource; // Where we are fetching items from.

    // Fetch the items of the current playback source.
    private void loadItems()
    {
        // Sources 0 and 3 share the video items. Any other value leaves allItems as it was, which
        // is null on the first call.
        if (playbackSource == 0 || playbackSource == 3)
        {
            allItems = app.getMediaItems();
        }
        else if (playbackSource == 2)
        {
            allItems = app.getVideoQueue();
        }
        else if (playbackSource == 1)
        {
            allItems = app.buildVideoSource(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setupTransitions(); // Setup the opening animation transitions.
        setContentView(R.layout.video_player); // Set class layout.

        // This must be read before loadItems, which picks the item list from it.
        playbackSource = app.getVideoMode();
        final int vkBehavior = app.getRepeatMode();

        // Key handling mode 1 is kept only for source 2; any other source switches it to 0.
        if (playbackSource != 2 && vkBehavior == 1)
        {
            app.setRepeatMode((byte) 0);
        }

        // Fetch our items list.
        loadItems();
        commandSender = new ControlSender("VIDEO", app);
        PreferenceStore store = new PreferenceStore(this);
        boolean repeat = store.getBoolean("media_player_repeat", false);
        boolean shuffle = store.getBoolean("media_player_shuffle", false);
        app.setRepeatEnabled(repeat);
        app.setShuffleEnabled(shuffle);
        Intent startIntent = getIntent();

        // A missing extra counts as operation 0.
        final byte operation = startIntent.hasExtra("operation") ? startIntent.getByteExtra("operation", (byte) 0) : 0;

        // Restore the saved state unless the intent asks for operation 1.
        if (savedInstanceState != null && operation != 1)
        {
            // Saved values are read first so that extras in a new intent override them below.
            usbFolder = savedInstanceState.getString("usb_video_folder");
            proxyType = savedInstanceState.getString("proxy_type");

            // When the activity is restored while a video plays, buffering is turned off and the
            // controls are reset.
            if (app.isVideoPlaying())
            {
                setBuffering(false, false);
                resetControls();
            }
        }

        if (startIntent.hasExtra("usb_video_folder"))
        {
            usbFolder = startIntent.getStringExtra("usb_video_folder");
        }

        if (startIntent.hasExtra("proxy_type"))
        {
            proxyType = startIntent.getStringExtra("proxy_type");
        }

        // Remove the extras after extracting them.
        setIntent(new Intent());
        // This must run after setContentView, because it looks up views from the layout.
        initViews();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("usb_video_folder", usbFolder);
        savedInstanceState.putString("proxy_type", proxyType);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateSharedElement(); // Make sure the intro transitions are set for this screen.
        loadItems(); // Reload the items in case they changed.

        // When another screen is active, playback is resumed and the cover art and media info are
        // not loaded here.
        if (!resumeOtherPlayback())
        {
            final boolean transitionsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            final boolean backFromTransitions = app.isTransitionRunning();
            final VideoQuery.VideoSelection selection = app.getVideoSelection();
            // This is true unless the device is on Lollipop or newer and a shared element
            // transition is still running. In that case onTransitionEnd loads the media info
            // instead, so it is not loaded twice.
            final boolean transitionsDisabled = !(transitionsSupported && backFromTransitions);

            // Load the cover art.
            applyMediaInfoSelection(selection);

            // Without a selection, or when no transition is running, fetch the media info now.
            if (selection == null || transitionsDisabled)
            {
                fetchMediaInfo(false, true, false, false);
            }
        }
    }

    /**
     * Resumes playback when another screen is active.
     *
     * @return <code>true</code> If operations were performed.
     */
    private boolean resumeOtherPlayback()
    {
        boolean updated = false;

        // Any active screen other than 2 resumes playback and returns true.
        if (app != null && app.getMediaType() != 2)
        {
            resumePlayback(); // Resume the current playback session.
            updated = true;
        }

        return updated;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The adapter, the cover image and the image loader are released when the activity is
        // destroyed.
        releaseResources();
    }

    @Override
    public void onBackPressed()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && app.isEnabled(104))
        {
            exitWithAnimation();
        }
        else
        {
            super.onBackPressed();
        }
    }

    // Release the adapter, the cover image and the loader.
    private void releaseResources()
    {
        if (playlistAdapter != null)
        {
            playlistAdapter.release();
        }

        SwitchableImageView currentImage = (SwitchableImageView) findViewById(R.id.video_player_current_image);

        if (currentImage != null)
        {
            currentImage.flush();
        }

        if (imageLoader != null)
        {
            imageLoader.shutdown();
        }
    }

    /**
     * Slides the controls and the playlist off the screen and finishes the activity afterwards.
     */
    private void exitWithAnimation()
    {
        final RelativeLayout playbackControls = (RelativeLayout) findViewById(R.id.video_player_bottom_container);
        final SwitchableImageView coverArt = (SwitchableImageView) findViewById(R.id.video_player_current_image);
        final SeekBar progressBar = (SeekBar) findViewById(R.id.video_player_seek_bar);
        final ImageView backButton = (ImageView) findViewById(R.id.video_player_back_button);

        // We found the expected views!
        if (playbackControls != null && progressBar != null && coverArt != null && backButton != null)
        {
            // The cover art must be visible and opaque before the shared element return.
            coverArt.setAlpha(1.0f); // Need to reset the alpha of the view for anim.
            coverArt.setVisibility(View.VISIBLE);
            final int[] dimens = LayoutUtils.getScreenSize(this, getWindowManager());

            // Prep for animation.
            if (dimens != null)
            {
                final Resources resources = getResources();
                final boolean landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                // The screen height is the target, so every view ends just below the bottom edge.
                final float endY = dimens[1];
                // Each half of the exit animation uses half the base duration, for example
                // Math.round(300 / 2.0f) = 150.
                final int halfDur = Math.round(uiTheme.shortAnimTime / 2.0f);
                GroupAnimation animation = new GroupAnimation(halfDur, new Animations.AnimationEventListener()
                {
                    @Override
                    public void onAnimationFinished()
                    {
                        // The activity finishes only after the slide-out has completed.
                        finishWithTransition();
                    }
                }, uiTheme);

                animation.setCurrentView(backButton);
                animation.alpha(1.0f, 0.0f);
                animation.setCurrentView(playbackControls);
                animation.y(playbackControls.getY(), endY);
                animation.setCurrentView(progressBar);
                animation.y(progressBar.getY(), endY);

                // Handle portrait mode and recycler view.
                if (!landscape)
                {
                    SlideInRecyclerView list = (SlideInRecyclerView) findViewById(R.id.video_player_recyclerview);

                    if (list != null)
                    {
                        animation.setCurrentView(list);
                        animation.y(list.getY(), endY);
                    }
                }
                else
                {
                    CardView listContainer = (CardView) findViewById(R.id.video_player_playlist_container);

                    if (listContainer != null)
                    {
                        animation.setCurrentView(listContainer);
                        animation.y(listContainer.getY(), endY);
                    }
                }

                // Play animation.
                animation.play();
            }
        }
    }

    /**
     * Finishes the activity. On Lollipop and newer the shared element return transition is used when the
     * header is not scrolled, the orientation matches the selection and the selected item is still loaded.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void finishWithTransition()
    {
        boolean finishNow = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            final VideoQuery.VideoSelection selection = app.getVideoSelection();

            // The shared element return runs only when the header is not scrolled at all, the
            // orientation matches the one stored in the selection, and the loaded item is still
            // the selected one.
            if (selection != null && selection.item != null && !(scrollFraction > 0.0f) && selection.orientation == getOrientation())
            {
                if (useNumericId)
                {
                    long checkId = -1;
                    boolean invalidId = true;

                    try
                    {
                        // A non-numeric itemId leaves invalidId set, and the activity finishes
                        // without the transition.
                        checkId = Long.parseLong(itemId);
                        invalidId = false;
                    }
                    catch (Exception e)
                    {
                        // Non-numeric
                    }

                    // The IDs match so go back with the transition.
                    if (!invalidId && selection.item.id == checkId)
                    {
                        finishNow = false;
                    }
                }
                else if (selection.item.thumbnailPath == null || itemId == null || selection.item.thumbnailPath.equals(itemId))
                {
                    // A missing thumbnail URL or a missing itemId also counts as a match.
                    finishNow = false;
                }
            }

            if (finishNow)
            {
                // The selection is cleared only when the activity finishes without the return
                // transition.
                app.setVideoSelection(null);
                finish();
            }
            else
            {
                finishAfterTransition();
            }
        }
        else
        {
            finish();
        }
    }

    // Update views by fetching current media.
    private void refreshMediaInfo(boolean animate)
    {
        setControlsDisabled(true); // Disable the controls while loading.
        fetchMediaInfo(true, true, false, animate);
    }

    // Seek to a position in the video.
    private void seekTo(int progress)
    {
        SeekBar seekBar = (SeekBar) findViewById(R.id.video_player_seek_bar);
        seekBar.setProgress(progress);
        // Progress reports within 1.5 s of a seek are dropped, and resetControls does not reset
        // the bar in that time, so the bar does not jump back to a position reported before the
        // seek was applied.
        seekHoldUntil = System.currentTimeMillis() + 1500; // Hold progress from updating for a bit.
        commandSender.sendCommandWithParam("VIDEO_SET_TIME", Integer.toString(progress));
    }

    // Reset the controls and the times for a newly started video.
    private void resetControls()
    {
        ignoreProgress = false;
        setBuffering(false, true);
        setControlsDisabled(false);
        updatePlayPauseIcon();
        // The same duration sets both the seek bar maximum and the total time label.
        final int startDur = app.getVideoDuration();

        // Start video progress at 0.
        TextView currentTime = (TextView) findViewById(R.id.video_player_current_time);
        TextView duration = (TextView) findViewById(R.id.video_player_total_time);
        currentTime.setText(TimeUtils.formatSeconds(0));
        duration.setText(TimeUtils.formatSeconds(startDur));

        SeekBar progressBar = (SeekBar) findViewById(R.id.video_player_seek_bar);
        progressBar.setMax(startDur);

        // Reset seek to 0.
        if (System.currentTimeMillis() > seekHoldUntil)
        {
            progressBar.setProgress(0);
        }
    }

    /**
     * Updates the seek bar and the times with the reported playback progress.
     */
    private void updateProgress(VideoQuery.Resolution progress)
    {
        // Prevent a progress update from conflicting with the user's seek.
        if (!userSeeking && System.currentTimeMillis() > seekHoldUntil && !ignoreProgress)
        {
            setBuffering(false, false);

            SeekBar progressBar = (SeekBar) findViewById(R.id.video_player_seek_bar);
            progressBar.setEnabled(true);
            progressBar.setProgress(progress.height);

            TextView currentTime = (TextView) findViewById(R.id.video_player_current_time);
            TextView duration = (TextView) findViewById(R.id.video_player_total_time);

            // Update the text views for progress and duration.
            currentTime.setText(TimeUtils.formatSeconds(progress.height));

            // Update total time.
            duration.setText(TimeUtils.formatSeconds(app.getVideoDuration()));
        }
        else
        {
            // Every skipped report counts, including those dropped while dragging or during the
            // seek hold. On the sixth skip the count is above 5, so ignoreProgress clears and the
            // seventh report can be shown again.
            progressSkipCount++;

            // After five skipped updates accept progress again.
            if (progressSkipCount > 5)
            {
                progressSkipCount = 0;
                ignoreProgress = false;
            }
        }
    }

    // Refresh the play/pause button.
    private void updatePlayState()
    {
        updatePlayPauseIcon();
    }

    // Show the user this video can't be played.
    private void showVideoError()
    {
        setControlsDisabled(false);
        setBuffering(false, true);
        Toast.makeText(this, getResources().getString(R.string.video_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * For the media player this method initializes the views.
     */
    private void initViews()
    {
        boolean showVolume = true;

        // The volume bar is hidden in remote mode, and in landscape when navBarMode is 0.
        if (app.isBluRay())
        {
            showVolume = false;
        }
        else if (navBarMode == 0 && getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
        {
            showVolume = false;
        }

        if (showVolume)
        {
            initVolumeBar(); // Set initial volume.
        }
        else
        {
            RelativeLayout volumeContainer = (RelativeLayout) findViewById(R.id.volume_container);

            if (volumeContainer != null)
            {
                volumeContainer.setVisibility(View.GONE);
            }
        }

        // Set the on seek callback for the video seek bar.
        SeekBar playbackSeekBar = (SeekBar) findViewById(R.id.video_player_seek_bar);

        if (playbackSeekBar != null)
        {
            playbackSeekBar.setOnSeekBarChangeListener(seekListener);
            playbackSeekBar.setPadding(0, 0, 0, 0);
        }

        SeekBar volumeBar = (SeekBar) findViewById(R.id.volume_seekbar);

        if (volumeBar != null)
        {
            volumeBar.setPadding(0, 0, 0, 0);
        }

        final TextView currentTime = (TextView) findViewById(R.id.video_player_current_time);
        final TextView duration = (TextView) findViewById(R.id.video_player_total_time);
        currentTime.setText(TimeUtils.formatSeconds(0));
        duration.setText(TimeUtils.formatSeconds(0));
        updateShuffleIcon();
        updateRepeatIcon();
        positionSeekBar();
        elevateControls();
    }

    // Load the selection's thumbnail, or show a placeholder when it has none.
    private void applyMediaInfoSelection(VideoQuery.VideoSelection selection)
    {
        if (selection != null)
        {
            if (selection.item != null && selection.item.thumbnailPath != null && selection.item.thumbnailPath.length() > 0)
            {
                // Load the thumbnail.
                loadImageAsync(selection.item.thumbnailPath, false);
            }
            else
            {
                showPlaceholder(MediaItem.fromVideoItem(selection.item));
            }
        }
    }

    // Build the playlist from all items except the selected one.
    private void buildFilteredItems()
    {
        // allItems must be non-null. If the selected index is out of range, no item is skipped.
        // For example, 5 items with item 2 selected give 4 entries: 0, 1, 3 and 4.
        final int itemsLength = allItems.length;
        ArrayList<MediaItem> items = new ArrayList<>();
        final int selectedVideo = app.getPlaybackIndex();

        for (int i = 0; i < itemsLength; i++)
        {
            if (i != selectedVideo)
            {
                items.add(allItems[i]);
            }
        }

        // Convert our collection to an array.
        final int filteredLimit = items.size();
        filteredItems = new MediaItem[filteredLimit];

        for (int i = 0; i < filteredLimit; i++)
        {
            filteredItems[i] = items.get(i);
        }
    }

    // Set up the playlist view and its adapter.
    private void setupPlaylist(boolean animate)
    {
        SlideInRecyclerView recyclerView = (SlideInRecyclerView) findViewById(R.id.video_player_recyclerview);
        final int padTop = dpToPx(8);
        recyclerView.setTopPadding(padTop);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            recyclerView.setBottomPadding(padTop);
        }

        buildFilteredItems();
        int selectedVideo = app.getPlaybackIndex();

        // The adapter is rebuilt only for a valid selected index; otherwise the previous adapter
        // stays in place.
        if (filteredItems != null && allItems != null && selectedVideo >= 0 && selectedVideo < allItems.length)
        {
            MediaItem selectedItem = allItems[selectedVideo];
            // isBuffering carries the last buffering state, so a new adapter starts with it.
            playlistAdapter = new MediaAdapter(this, filteredItems, itemSelectListener, true, selectedItem, isBuffering);

            if (animate)
            {
                recyclerView.swapAdapter(playlistAdapter, new LinearLayoutManager(this), null, false, -1, 0);
            }
            else
            {
                recyclerView.setAdapter(playlistAdapter, new LinearLayoutManager(this), null, 0);
            }
        }

        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Get the size and translate values needed for the playlist.
     *
     * @param resources The resources from this activity.
     * @param screen    The current screen size of the display.
     * @return [0] = width, [1] = height, [2] = X position, [3] = Y position.
     */
    private int[] computeLayoutSizes(Resources resources, int[] screen)
    {
        int[] results = null;

        // The result is null unless the screen size has exactly two entries. animateControlsIn passes a
        // size array it has already checked.
        if (resources != null && screen != null && screen.length == 2)
        {
            final boolean landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            final int height = screen[1], sWidth = screen[0];
            final Resources resources1 = getResources();

            // Dimensions for landscape card size.
            final int xOffset = LayoutUtils.dpToPxRes(resources1, 112);
            final int margin = LayoutUtils.dpToPxRes(resources1, 16);
            // In landscape the card is narrowed by 224 dp, and x is set to 112 dp, so with no side
            // navigation bar it has 112 dp on each side.
            final int width = sWidth - LayoutUtils.dpToPxRes(resources1, 224) - getNavBarWidth();
            final int topPad = (int) resources.getDimension(R.dimen.media_head_image_height); // Header height in portrait.

            // The header is subtracted only in portrait. For example, 1920 px height, 600 px
            // header, 300 px bottom bar and 0 px navigation bar give 1020 px.
            final int rWidth, y, x, rHeight = height
                    - (landscape ? 0 : topPad)
                    - updateBottomBarVisibility()
                    - getNavBarHeight();

            if (landscape) // Evaluate the variables based on screen orientation.
            {
                rWidth = width;
                x = xOffset;
                y = margin;
            }
            else
            {
                rWidth = sWidth;
                x = 0;
                y = topPad;
            }

            // Create our results array.
            results = new int[4];
            results[0] = rWidth;
            // The landscape card is a further 40 dp shorter.
            results[1] = landscape ? rHeight - dpToPx(40) : rHeight;
            results[2] = x;
            results[3] = y;
        }

        return results;
    }

    // Animate the playlist and the controls into place.
    private void animateControlsIn()
    {
        // Kill redundant executions.
        if (!animationsPlayed)
        {
            final RelativeLayout bottomContainer = (RelativeLayout) findViewById(R.id.video_player_bottom_container);
            final SeekBar progressBar = (SeekBar) findViewById(R.id.video_player_seek_bar);
            final Resources resources = getResources();
            final boolean landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            final int[] sizes = LayoutUtils.getScreenSize(this, getWindowManager());

            if (sizes != null && sizes.length == 2)
            {
                int[] results = computeLayoutSizes(resources, sizes);
                final float endY = sizes[1];

                if (landscape) // Configure and animate the card for the recycler view.
                {
                    CardView container = (CardView) findViewById(R.id.video_player_playlist_container);
                    ViewHelper.styleCard(container, LayoutUtils.dpToPxRes(resources, 2), Color.WHITE, 4.0f);

                    // Set the adjusted layout params after initializing the card.
                    if (container.getLayoutParams() != null)
                    {
                        container.getLayoutParams().width = results[0];
                        container.getLayoutParams().height = results[1];
                    }
                    else
                    {
                        container.setLayoutParams(new RelativeLayout.LayoutParams(results[0], results[1]));
                    }

                    container.setX(results[2]);
                    // The card slides up from the bottom edge of the screen to a 16 dp margin,
                    // over twice the base duration.
                    Animations.y(container, endY, results[3], null, uiTheme.shortAnimTime * 2, uiTheme);
                }
                else
                {
                    AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.video_player_app_bar);
                    appBarLayout.addOnOffsetChangedListener(offsetListener);

                    SlideInRecyclerView list = (SlideInRecyclerView) findViewById(R.id.video_player_recyclerview);

                    if (list != null)
                    {
                        // Perform the initial animation of the recycler view.
                        Animations.y(list, endY, resources.getDimensionPixelOffset(R.dimen.media_head_image_height), null, uiTheme.shortAnimTime, uiTheme);
                    }
                }

                // Slide in the controls.
                final float yBottom = endY - updateBottomBarVisibility() - getNavBarHeight() - getStatusBarHeight();
                Animations.y(bottomContainer, endY, yBottom, null, uiTheme.shortAnimTime * 2, uiTheme);

                // Fade in the seek bar.
                Animations.alpha(progressBar, 0.0f, 1.0f, null, uiTheme.shortAnimTime, uiTheme);
                // This is set only after a valid screen size was found, so a failed lookup lets a
                // later call play the animations.
                animationsPlayed = true; // Play animations only once.
            }
        }
    }

    /**
     * Computes the height of the bottom controls.
     *
     * @return The bottom bar height in pixels.
     */
    private int updateBottomBarVisibility()
    {
        final Resources resources = getResources();
        final boolean isTablet = resources.getBoolean(R.bool.isTablet);
        final boolean landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // In remote mode the bar is 64 dp in every orientation. Otherwise it is 104 dp on a
        // landscape tablet, 64 dp on a landscape phone and 112 dp in portrait.
        int barDp = app.isBluRay() ? 64 : 104;
        final int portraitDp = app.isBluRay() ? 64 : 112;

        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            if (!isTablet)
            {
                barDp = 64;
            }
        }
        else
        {
            barDp = portraitDp;
        }

        final int height = LayoutUtils.dpToPxRes(resources, barDp);

        // A visible banner adds 32 dp in landscape or 50 dp in portrait. For example, portrait,
        // not in remote mode, with the banner shown gives 112 + 50 = 162 dp.
        return app.isLicensed() ? height : dpToPx(landscape ? 32 : 50) + height;
    }

    /**
     * Finds the item with the given path.
     *
     * @param path The path to look for.
     * @return The index of the first matching item, or -1.
     */
    private int indexOfPath(String path)
    {
        int position = -1;

        if (allItems != null && path != null)
        {
            final int length = allItems.length;

            for (int i = 0; i < length; i++)
            {
                // Only the first item whose path matches is returned, and null entries are passed
                // over.
                if (allItems[i] != null && allItems[i].path != null && allItems[i].path.equals(path))
                {
                    position = i;
                    break;
                }
            }
        }

        return position;
    }

    /**
     * Locate the index of an item by its link and flags.
     *
     * @param proxyName The link to look for.
     * @param hostType  The flags the item must have.
     * @return The index of the matching item, or -1.
     */
    private int indexOfLink(String proxyName, byte hostType)
    {
        if (proxyName != null && allItems != null)
        {
            final int length = allItems.length;

            for (int i = 0; i < length; i++)
            {
                // Both the link and the flags must match, so equal links with different flags are
                // not confused.
                if (allItems[i] != null && allItems[i].link != null && allItems[i].link.equals(proxyName) &&
                        allItems[i].flags == hostType)
                {
                    return i;
                }
            }
        }

        return -1;
    }

    // Load the thumbnail info of the selected item.
    private void fetchMediaInfo(final boolean resetList, final boolean resetVolume, final boolean resetThumb, final boolean resetButton)
    {
        ThumbnailLoader.ResultListener listener = new ThumbnailLoader.ResultListener()
        {
            @Override
            public void onResult(ThumbnailLoader.ThumbnailInfo info)
            {
                applyMediaInfo(info, resetList, resetVolume, resetThumb, false, resetButton);
            }
        };

        final int[] sizes = LayoutUtils.getScreenSize(this, getWindowManager());

        if (sizes != null && sizes.length == 2)
        {
            byte loaderType;
            int selectedVideo = app.getPlaybackIndex();

            // The selected index must be valid for allItems here. An item with a thumb is loaded
            // with loader type 0 by that thumb; otherwise (null or empty) type 2 is used with its
            // numeric id.
            if (allItems[selectedVideo].thumb != null && allItems[selectedVideo].thumb.length() > 0)
            {
                loaderType = 0;
                useNumericId = false;
                // itemId and useNumericId are compared with the selection in
                // finishWithTransition to decide whether the return transition can run.
                itemId = allItems[selectedVideo].thumb; // Store the currently loaded ID for the return transition.
            }
            else
            {
                loaderType = 2;
                useNumericId = true;
                itemId = Long.toString(allItems[selectedVideo].id);
            }

            // new Handler() binds to the calling thread's looper, so the result listener runs on
            // this thread.
            final ThumbnailLoader loader = new ThumbnailLoader(this, new Handler(), loaderType, listener, "vid", selectedVideo, sizes);

            if (loaderType == 0)
            {
                loader.requestThumbnail(allItems[selectedVideo].thumb);
            }
            else
            {
                loader.requestThumbnail(Long.toString(allItems[selectedVideo].id));
            }
        }
    }

    /**
     * Shows the loaded cover art, or a placeholder when there is none.
     *
     * @param info     Contains info about the current cover art.
     * @param item     The now playing media item.
     * @param coverArt The ImageView object for the coverArt.
     */
    private void applyItemImage(ThumbnailLoader.ThumbnailInfo info, MediaItem item, SwitchableImageView coverArt)
    {
        if (info != null && item != null && coverArt != null)
        {
            boolean showPlaceholder = true;

            // Items with source type 2 always show the placeholder, which uses the USB icon.
            if (item.sourceType != 2)
            {
                if (item.thumb != null && item.thumb.length() > 0)
                {
                    app.sendNowPlaying(item.thumb);

                    if (info.imagePath != null)
                    {
                        coverArt.setPadding(0, 0, 0, 0);
                        coverArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        loadImageAsync(info.imagePath, true); // Load the full image on a background thread.
                        showPlaceholder = false;
                    }
                }
            }

            if (showPlaceholder)
            {
                showPlaceholder(item);
            }
        }
    }

    // Apply the loaded media info to the views.
    private void applyMediaInfo(ThumbnailLoader.ThumbnailInfo info, boolean resetList, boolean resetVolume, boolean resetThumbnail, boolean skipPreload, boolean resetButton)
    {
        final MediaItem item = allItems[app.getPlaybackIndex()];
        app.setSelectedVideo(item);

        final Resources resources = getResources();
        final RelativeLayout bottomControls = (RelativeLayout) findViewById(R.id.video_player_controls);
        final TextView currentTime = (TextView) findViewById(R.id.video_player_current_time);
        final TextView duration = (TextView) findViewById(R.id.video_player_total_time);
        final SwitchableImageView coverArt = (SwitchableImageView) findViewById(R.id.video_player_current_image);
        final ImageView nextButton = (ImageView) findViewById(R.id.video_player_next_item);
        final ImageView prevButton = (ImageView) findViewById(R.id.video_player_previous_item);
        final ImageView toolbarIcon = (ImageView) findViewById(R.id.video_player_back_button);

        // skipPreload is true only from onTransitionEnd, where onResume has already requested the
        // selection's thumbnail.
        if (!skipPreload)
        {
            applyItemImage(info, item, coverArt);
        }

        if (info != null)
        {
            // darkIcons follows darkMode here. showPlaceholder later resets only darkMode, so the
            // two can differ after that.
            darkMode = info.topSwatch.iconBase == 0;
            darkIcons = darkMode;
            primaryColor = info.colorSet.primaryColor;
            secondaryColor = info.colorSet.positiveColor;
            // These icon updates read darkIcons, so they must run after it is assigned above.
            updatePlayPauseIcon(); // Update the button images.
            updateRepeatIcon();
            updateShuffleIcon();
            updateVolumeIcons();
            setBuffering(resetList, false);
            applyLayout();

            // Set the toolbar icon.
            toolbarIcon.setImageResource(darkMode ? R.drawable.back_dark : R.drawable.back);

            nextButton.setImageResource(darkIcons ?
                    R.drawable.media_next_dark : R.drawable.media_next);
            prevButton.setImageResource(darkIcons ?
                    R.drawable.media_previous_dark : R.drawable.media_previous);

            final int textColor = darkMode ?
                    ViewHelper.getColorCompat(resources, R.color.secondary_black) : ViewHelper.getColorCompat(resources, R.color.primary_white);
            currentTime.setTextColor(textColor);
            duration.setTextColor(textColor);

            // Animate the background color if it's set already.
            if (dominantColor != 0)
            {
                final GroupAnimation colorAnimation = new GroupAnimation(uiTheme.shortAnimTime, null, uiTheme);
                colorAnimation.setCurrentView(bottomControls);
                colorAnimation.backgroundColor(dominantColor, info.colorSet.negativeColor);
                colorAnimation.navBarColor(app, getWindow(), dominantColor, info.colorSet.negativeColor);
                colorAnimation.play();
            }
            else
            {
                bottomControls.setBackgroundColor(info.colorSet.negativeColor);
                setNavigationBarColor2(info.colorSet.negativeColor);
            }

            // Store the background color.
            dominantColor = info.colorSet.negativeColor;

            if (resetVolume)
            {
                // Set up the playlist.
                setupPlaylist(resetThumbnail);
            }

            if (!animationsPlayed)
            {
                animateControlsIn();
            }
        }
    }

    // Centers the seek bar on the top edge of the bottom controls.
    private void positionSeekBar()
    {
        final SeekBar progressBar = (SeekBar) findViewById(R.id.video_player_seek_bar);
        ((RelativeLayout) findViewById(R.id.video_player_bottom_container)).measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int[] sizes = LayoutUtils.getScreenSize(this, getWindowManager());

        if (sizes != null && sizes.length == 2)
        {
            final float screenHeight = sizes[1];
            final float barHeight = updateBottomBarVisibility();
            progressBar.measure(-1, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // The seek bar is centered on the top edge of the bottom controls. For example, 1920 -
            // 486 - 24 - 0 - 75 = 1335 px, where 24 is half of a 48 px bar. The half height uses
            // integer division, so 47 / 2 gives 23.
            progressBar.setY(screenHeight - barHeight - Math.round(progressBar.getMeasuredHeight() / 2) - getNavBarHeight() - getStatusBarHeight());

            // During a transition the seek bar is left hidden.
            if (!app.isTransitionRunning())
            {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    // Show the final bitmap.
    private void showBitmap(Bitmap bitmap, boolean backToHome)
    {
        if (bitmap != null)
        {
            boolean jump = true;

            // Only the first bitmap after creation is shown without animation. After that the
            // toggle alternates between 0 and 1, and every swap animates.
            if (coverToggle == -1)
            {
                jump = true;
                coverToggle = 0;
            }
            else if (coverToggle == 0)
            {
                jump = false;
                coverToggle = 1;
            }
            else // Last index is now 1 so reset to 0.
            {
                jump = false;
                coverToggle = 0;
            }

            final SwitchableImageView coverArt = (SwitchableImageView) findViewById(R.id.video_player_current_image);
            coverArt.setPadding(0, 0, 0, 0);
            coverArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final Resources resources = getResources();
            final int[] sizes = LayoutUtils.getScreenSize(VideoPlayerActivity.this, getWindowManager());

            if (sizes != null && sizes.length == 2)
            {
                final boolean landscape = getOrientation() == Configuration.ORIENTATION_LANDSCAPE;
                // In landscape the image fills the screen height; in portrait it fills the header.
                final int width = sizes[0], height = landscape ?
                        sizes[1] :
                        (int) resources.getDimension(R.dimen.media_head_image_height);
                coverArt.groupSetLayoutParams(width, height);
                coverArt.swapImage(bitmap, null, !jump, uiTheme.shortAnimTime);
            }
        }
    }

    // Create the bitmap task and add it to the executor service.
    private void loadImageAsync(String path, boolean backToHome)
    {
        // Don't execute the task with bad data.
        if (path != null && path.length() > 0)
        {
            if (imageLoader == null)
            {
                imageLoader = new ImageLoader(this, false);
            }

            final int[] sizes = LayoutUtils.getScreenSize(VideoPlayerActivity.this, getWindowManager());

            // Scale the full image down and display it.
            if (sizes != null && sizes.length == 2)
            {
                ScaledBitmapTask bitmapTask = new ScaledBitmapTask(imageLoader, new Handler(), path, sizes[0], backToHome);
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(bitmapTask);
                executor.shutdown();
            }
        }
    }

    /**
     * Shows the placeholder icon on the backdrop image view.
     *
     * @param item The now playing media item.
     */
    private void showPlaceholder(MediaItem item)
    {
        final SwitchableImageView backdropImage = (SwitchableImageView) findViewById(R.id.video_player_current_image);
        // The placeholder is padded by 64 dp in landscape and 32 dp in portrait.
        int pad = dpToPx(getOrientation() == Configuration.ORIENTATION_LANDSCAPE ?
                64 : 32);
        backdropImage.setPadding(pad, pad, pad, pad);
        backdropImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backdropImage.setBackgroundColor(Color.BLACK);
        boolean isUsb = item != null && item.sourceType == 2;
        backdropImage.setImageResource(isUsb ? R.drawable.usb_xl : R.drawable.video_large);
        int[] sizes = LayoutUtils.getScreenSize(this, getWindowManager());
        // Without a thumbnail, the offset listener uses the light back icon.
        darkMode = false; // Switch to the normal colors since there is no thumbnail.

        ImageView toolbarIcon = (ImageView) findViewById(R.id.video_player_back_button);
        boolean landscape = getOrientation() == Configuration.ORIENTATION_LANDSCAPE;
        toolbarIcon.setImageResource(R.drawable.back);

        if (sizes != null && sizes.length == 2)
        {
            final Resources resources = getResources();
            final int height = landscape ?
                    ViewGroup.LayoutParams.MATCH_PARENT : (int) resources.getDimension(R.dimen.media_head_image_height);
            backdropImage.groupSetLayoutParams(sizes[0], height);
        }
    }

    // Update the shuffle button state.
    private void updateShuffleIcon()
    {
        ((ImageView) findViewById(R.id.video_player_shuffle)).setImageResource(app.isVideoShuffle() ?
                (darkIcons ? R.drawable.shuffle_on_dark : R.drawable.shuffle_on) :
                (darkIcons ? R.drawable.shuffle_off_dark : R.drawable.shuffle_off));
    }

    // Update the repeat button state.
    private void updateRepeatIcon()
    {
        ((ImageView) findViewById(R.id.video_player_repeat)).setImageResource(app.isVideoRepeat() ?
                (darkIcons ? R.drawable.repeat_on_dark : R.drawable.repeat_on) :
                (darkIcons ? R.drawable.repeat_off_dark : R.drawable.repeat_off));
    }

    private void setBuffering(boolean buffering, boolean animate)
    {
        // The state is stored even without an adapter, so setupPlaylist can pass it to the next one.
        isBuffering = buffering;

        if (playlistAdapter != null)
        {
            playlistAdapter.setBuffering(buffering, animate);
        }
    }

    /**
     * Update the play/pause button image.
     */
    private void updatePlayPauseIcon()
    {
        final ImageView playPauseImage = (ImageView) findViewById(R.id.video_player_play_pause);
        // The pause icon is shown only while the video is playing and not paused.
        playPauseImage.setImageResource((!app.isVideoPaused() && app.isVideoPlaying()) ?
                (darkIcons ? R.drawable.pause_dark : R.drawable.pause) :
                (darkIcons ? R.drawable.play_dark : R.drawable.play));
    }

    // Setup image views.
    private void updateVolumeIcons()
    {
        final ImageView volumeDown = (ImageView) findViewById(R.id.volume_zero);
        final ImageView volumeUp = (ImageView) findViewById(R.id.volume_full);

        if (volumeDown != null && volumeUp != null)
        {
            volumeDown.setImageResource(darkIcons ? R.drawable.volume_off_dark : R.drawable.volume_off);
            volumeUp.setImageResource(darkIcons ? R.drawable.volume_dark : R.drawable.volume);
        }
    }

    // This method sets whether the buttons are enabled or disabled.
    private void setControlsDisabled(boolean disabled)
    {
        // After this line the parameter holds the enabled state, so true from the caller disables
        // the buttons.
        disabled = !disabled; // Now holds the enabled state.
        ImageView playPause = (ImageView) findViewById(R.id.video_player_play_pause);
        ImageView nextItem = (ImageView) findViewById(R.id.video_player_next_item);
        ImageView prevItem = (ImageView) findViewById(R.id.video_player_previous_item);
        ImageView shuffle = (ImageView) findViewById(R.id.video_player_shuffle);
        ImageView repeat = (ImageView) findViewById(R.id.video_player_repeat);
        playPause.setEnabled(disabled);
        nextItem.setEnabled(disabled);
        prevItem.setEnabled(disabled);
        shuffle.setEnabled(disabled);
        repeat.setEnabled(disabled);
    }

    // Moves position in list accounting for shuffle state.
    private void skipItem(boolean backward)
    {
        final int selectedVideo = app.getPlaybackIndex();
        int position = 0;

        if (app.isVideoShuffle())
        {
            // With shuffle on, no wrap position is computed; playVideoAt picks a random video
            // other than the one playing.
            app.playVideoAt(selectedVideo, false);
            refreshMediaInfo(backward);
        }
        else
        {
            final int batchSize = allItems.length;

            // Wrap around at the ends of the list.
            if (backward)
            {
                // This wraps at both ends. With 5 items, going back from 0 gives 4, and going
                // forward from 4 gives 0.
                position = selectedVideo - 1 >= 0 ?
                        selectedVideo - 1 : batchSize - 1;
            }
            else // Moving forward.
            {
                position = selectedVideo + 1 < batchSize ?
                        selectedVideo + 1 : 0;
            }

            playIndex(position, backward);
        }
    }

    /**
     * Plays the item at the given position, opening its section first if the item is one.
     *
     * @param submitPos The position of the item to be played.
     */
    private void playIndex(int submitPos, boolean backward)
    {
        // Sources 2 and 1 may open a section instead of playing. Any other source value does
        // nothing.
        if (playbackSource == 0 || playbackSource == 3)
        {
            startItem(submitPos, backward);
        }
        else if (playbackSource == 2)
        {
            if (allItems != null && allItems.length > 0 && submitPos >= 0 && submitPos < allItems.length)
            {
                // Items with a link open a section.
                if (allItems[submitPos].link != null)
                {
                    // A negative section index means no section was found, and nothing happens.
                    final int subsection = app.indexOfItem(allItems[submitPos].flags, allItems[submitPos].link);

                    if (subsection >= 0)
                    {
                        openSection(app.prepareQueueItem(subsection, true), app.getQueueItem(subsection), subsection, true);
                    }
                }
                else // Play the item.
                {
                    startItem(submitPos, backward);
                }
            }
        }
        else if (playbackSource == 1)
        {
            if (allItems != null && allItems.length > 0 && submitPos >= 0 && submitPos < allItems.length)
            {
                // Items with a link open a section.
                if (allItems[submitPos].link != null)
                {
                    final int subsection = app.indexOfSourceItem(allItems[submitPos].flags, allItems[submitPos].link);

                    if (subsection >= 0)
                    {
                        openSection(app.playSourceItem(this, subsection, false, true), app.getSourceItem(subsection), app.getPlaybackIndex(), true);
                    }
                }
                else // Play the item.
                {
                    startItem(submitPos, backward);
                }
            }
        }
    }

    // Select the item and load it.
    private void startItem(int submitPos, boolean backward)
    {
        // Progress reports are dropped until six of them have been skipped, so the old item's
        // position is never shown over the new one. The counter restarts here so earlier skips do
        // not shorten that window.
        ignoreProgress = true; // Ignore progress updates for a few cycles.
        progressSkipCount = 0; // Reset the progress skip count.
        resetSeekUi();
        app.playVideoAt(submitPos, true);
        refreshMediaInfo(backward);
    }

    // Resets the seek bar UI.
    private void resetSeekUi()
    {
        final TextView currentTime = (TextView) findViewById(R.id.video_player_current_time);
        final TextView totalTime = (TextView) findViewById(R.id.video_player_total_time);
        final SeekBar seekBar = (SeekBar) findViewById(R.id.video_player_seek_bar);

        if (currentTime != null && totalTime != null && seekBar != null)
        {
            currentTime.setText("");
            totalTime.setText("");
            seekBar.setProgress(0);
            seekBar.setEnabled(false);
        }
    }

    /**
     * @param v This view, but is passed in from the layout onClick.
     */
    public void onPlayPause(View v)
    {
        // If the video is paused, resume is sent; otherwise pause is sent.
        boolean play = app.isVideoPaused();

        if (play)
        {
            commandSender.sendCommand("VIDEO_RESUME");
        }
        else
        {
            commandSender.sendCommand("VIDEO_PAUSE");
        }

        // The paused flag is flipped locally at once, so the button changes without waiting for a
        // service event.
        app.setVideoPaused(!play);
        updatePlayPauseIcon();
    }

    /**
     * @param v This view, but is passed in from the layout onClick.
     */
    public void onRepeat(View v)
    {
        boolean repeat = !app.isVideoRepeat();
        app.setRepeatEnabled(repeat);
        final Resources resources = getResources();
        ToastHelper.show( this, resources.getString(repeat ? R.string.repeat_on : R.string.repeat_off));
        // The setting is stored, and onCreate reads it back into the app.
        new PreferenceStore(this).putBoolean("media_player_repeat", repeat);
        updateRepeatIcon();
    }

    /**
     * @param v This view, but is passed in from the layout onClick.
     */
    public void onShuffle(View v)
    {
        final boolean shuffle = !app.isVideoShuffle();
        app.setShuffleEnabled(shuffle);
        final Resources resources = getResources();
        ToastHelper.show( this, resources.getString(shuffle ? R.string.shuffle_on : R.string.shuffle_off));
        new PreferenceStore(this).putBoolean("media_player_shuffle", shuffle);
        updateShuffleIcon();
    }

    /**
     * @param v This view, but is passed in from the layout onClick.
     */
    public void onMediaItemNext(View v)
    {
        skipItem(false);
    }

    /**
     * @param v This view, but is passed in from the layout onClick.
     */
    public void onMediaItemBack(View v)
    {
        skipItem(true);
    }

    @Override
    public boolean handleSearchModeChange(byte playbackType)
    {
        return false;
    }

    @Override
    public boolean isActivityReady()
    {
        return true;
    }

    @Override
    public boolean hasPlaylist()
    {
        return false;
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupTransitions()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            final Window window = getWindow();
            final VideoQuery.VideoSelection selection = app.getVideoSelection();
            ColorBoundsTransition colorBoundsTransition = new ColorBoundsTransition();

            if (selection != null)
            {
                // The enter transition goes from the selection's color to white; the return
                // transition uses the reverse.
                colorBoundsTransition.setColors(selection.thumbnailInfo.bottomAverage, ViewHelper
                        .getColorCompat(getResources(), R.color.full_white));
            }

            colorBoundsTransition.addListener(new Transition.TransitionListener()
            {
                @Override
                public void onTransitionStart(Transition transition)
                {
                }

                @Override
                public void onTransitionEnd(Transition transition)
                {
                    // The running flag is cleared before loading, so later checks see the
                    // transition as finished.
                    app.setTransitionRunning(false); // Transition is complete so reset this flag.

                    // Load the images.
                    if (selection != null)
                    {
                        // The selection's playback info is used as the thumbnail info, and the
                        // image is not loaded again.
                        applyMediaInfo(selection.thumbnailInfo, false, true, false, true, false);
                    }
                    else
                    {
                        fetchMediaInfo(false, true, false, false);
                    }
                }

                @Override
                public void onTransitionCancel(Transition transition)
                {
                }

                @Override
                public void onTransitionPause(Transition transition)
                {
                }

                @Override
                public void onTransitionResume(Transition transition)
                {
                }
            });

            colorBoundsTransition.setDuration(uiTheme.shortAnimTime);
            window.setSharedElementEnterTransition(colorBoundsTransition);

            ColorBoundsTransition returnTransition = new ColorBoundsTransition();
            returnTransition.setDuration(uiTheme.shortAnimTime);

            if (selection != null)
            {
                returnTransition.setColors(Color.WHITE, selection.thumbnailInfo.bottomAverage);
            }

            window.setSharedElementReturnTransition(returnTransition);
            window.setEnterTransition(null);
            window.setExitTransition(null);
            window.setReenterTransition(null);
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updateSharedElement()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            final VideoQuery.VideoSelection selection = app.getVideoSelection();

            if (selection != null)
            {
                final Transition enterTransition = getWindow().getSharedElementEnterTransition();

                if (enterTransition != null && enterTransition instanceof ColorBoundsTransition)
                {
                    ColorBoundsTransition colorBoundsTransition = (ColorBoundsTransition) enterTransition;
                    // The colors are set again on every resume, because the selection may have
                    // changed since onCreate.
                    colorBoundsTransition.setColors(selection.thumbnailInfo.bottomAverage, Color.WHITE);
                    getWindow().setSharedElementEnterTransition(colorBoundsTransition);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void elevateControls()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            RelativeLayout playbackControls = (RelativeLayout) findViewById(R.id.video_player_bottom_container);
            ImageView backButton = (ImageView) findViewById(R.id.video_player_back_button);
            SeekBar progressBar = (SeekBar) findViewById(R.id.video_player_seek_bar);
            final float zToapply = 10;
            backButton.setElevation(zToapply);
            playbackControls.setElevation(zToapply);
            // The seek bar sits 6 above the controls because it overlaps their top edge.
            progressBar.setElevation(zToapply + 6);
        }
    }

    @Override
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    // Set the theme colors of the media player.
    protected void applyLayout()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            elevateControls();
            SeekBar volumeProgress = (SeekBar) findViewById(R.id.volume_seekbar);
            SeekBar videoProgress = (SeekBar) findViewById(R.id.video_player_seek_bar);

            // Theme these seekbars.
            final Resources resources = getResources();

            // Create a color for the volume depending on whether or not the image is dark or light.
            final int volumeBase = ViewHelper.getColorCompat(resources, darkMode ? R.color.primary_deep_grey : R.color.secondary_white);
            final int volumeProgressColor = ViewHelper.getColorCompat(resources, !darkMode ?
                    R.color.full_white : R.color.primary_deep_grey);
            ViewHelper.tintSeekBar(volumeProgress, volumeBase, volumeProgressColor);

            // Apply the colors of the loaded thumbnail.
            ViewHelper.tintSeekBar(videoProgress, primaryColor, secondaryColor);
        }
    }

    @Override
    public int getPrimaryColor()
    {
        return ViewHelper.getColorCompat(getResources(), R.color.full_black);
    }

    @Override
    protected int getNavColor()
    {
        return Color.WHITE;
    }

    // Supply the activity title.
    @Override
    public String getScreenTitle()
    {
        return getResources().getString(R.string.video_ucf);
    }

    @Override
    public int getIconRes()
    {
        return R.drawable.video_large;
    }

    @Override
    protected boolean isLocked()
    {
        return false;
    }

    @Override
    protected boolean hasTransitions()
    {
        return true;
    }

    @Override
    protected boolean hasDrawer()
    {
        return false;
    }

    @Override
    protected byte getSectionId()
    {
        return 0;
    }

    @Override
    public boolean hasTransparentBars()
    {
        return true;
    }

    /**
     * Loads a scaled bitmap in the background and shows it on the UI thread.
     */
    private class ScaledBitmapTask implements Runnable
    {
        // Class objects.
        private final WeakReference<ImageLoader> loaderRef;
        private final Handler handler;
        private final String path;
        private final int width;
        private final boolean keepAspect;

        // Constructor.
        public ScaledBitmapTask(ImageLoader imageLoader, Handler handler, String path, final int width, final boolean keepAspect)
        {
            // A weak reference does not keep the loader reachable. Once it is collected, run()
            // does nothing.
            loaderRef = imageLoader != null ? new WeakReference<>(imageLoader) : null;
            this.handler = handler;
            this.path = path;
            this.width = width;
            this.keepAspect = keepAspect;
        }

        @Override
        public void run()
        {
            // Don't execute if no data is found.
            if (path != null && handler != null && loaderRef != null && loaderRef.get() != null)
            {
                // The bitmap is decoded on the executor thread, and only the display is posted
                // back to the handler's thread. showBitmap ignores a null bitmap.
                final Bitmap scaledImage = loaderRef.get().getScaledBitmap(path, width);

                // Run the image update on the UI thread.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showBitmap(scaledImage, keepAspect);
                    }
                });
            }
        }
    }

    // Plays the item picked in the playlist.
    private final MediaAdapter.ItemClickListener itemSelectListener = new MediaAdapter.ItemClickListener()
    {
        @Override
        public void onItemClick(int position)
        {
            // Playlist positions index filteredItems, not allItems. They are mapped back by path,
            // or by link and flags. For example, with item 2 selected, position 2 is allItems[3].
            if (filteredItems != null && position >= 0 && position < filteredItems.length)
            {
                // Look the item up by its path.
                if (filteredItems[position].path != null)
                {
                    // With duplicate paths, the first matching item is played.
                    final int full = indexOfPath(filteredItems[position].path);

                    if (allItems != null && full >= 0 && full < allItems.length)
                    {
                        playIndex(full, false);
                    }
                }
                else if (filteredItems[position].link != null) // Otherwise look it up by its link.
                {
                    final int iPos = indexOfLink(filteredItems[position].link, filteredItems[position].flags);

                    if (allItems != null && iPos >= 0 && iPos < allItems.length)
                    {
                        playIndex(iPos, false);
                    }
                }
            }
        }
    };

    // Listener for the video seek bar; seeks when the user releases it.
    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener()
    {
        private int lastProgress;

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            // While this is true, updateProgress leaves the bar and the time labels alone.
            userSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            userSeeking = false;
            // The seek command is sent only on release, using the value the bar holds then,
            // not every intermediate value.
            seekTo(seekBar.getProgress());
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if (fromUser)
            {
                seekBar.setProgress(progress);
                lastProgress = progress;
                final TextView currentTime = (TextView) findViewById(R.id.video_player_current_time);
                currentTime.setText(TimeUtils.formatSeconds(progress));
            }
        }
    };

    /**
     * Fades in the toolbar background and swaps the back icon while the app bar collapses.
     */
    private final AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout.OnOffsetChangedListener()
    {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
        {
            // Offsets are negative while scrolled.
            final int absV = Math.abs(verticalOffset);

            // The views are looked up on the first offset event and then reused.
            if (backgroundView == null || backButtonView == null)
            {
                backgroundView = findViewById(R.id.video_player_action_container_background);
                backButtonView = (ImageView) findViewById(R.id.video_player_back_button);
            }

            // Alpha 1 is full visibility.
            if (absV > 0)
            {
                // The fraction of the scroll range used, for example 150 / 300 = 0.5, with 1
                // meaning fully collapsed.
                final float percentAlpha = (float) absV / appBarLayout.getTotalScrollRange();
                // finishWithTransition reads this value. Any fraction above 0 rules out the
                // shared element return.
                scrollFraction = percentAlpha;

                if (backgroundView.getVisibility() == View.GONE)
                    backgroundView.setVisibility(View.VISIBLE);
                backgroundView.setAlpha(percentAlpha);

                // In darkMode the icon is swapped at half of the scroll range and faded on both sides.
                if (darkMode)
                {
                    final float delta = 0.5f;

                    if (percentAlpha >= delta)
                    {
                        backButtonView.setImageResource(R.drawable.back);
                        // The icon is fully transparent at the 0.5 swap point, so the image change
                        // is not visible. For example, 0.75 gives (0.75 - 0.5) / 0.5 = 0.5 for the
                        // light icon, and 0.25 gives 1 - 0.25 / 0.5 = 0.5 for the dark one.
                        backButtonView.setAlpha((percentAlpha - delta) / delta);
                    }
                    else
                    {
                        backButtonView.setImageResource(R.drawable.back_dark);
                        backButtonView.setAlpha(1.0f - percentAlpha / delta);
                    }
                }
            }
            else
            {
                // With no offset, the background is hidden and the icon is reset for the current
                // darkMode.
                scrollFraction = 0.0f;
                backgroundView.setVisibility(View.GONE);
                backButtonView.setAlpha(1.0f); // Set to opaque.
                backButtonView.setImageResource(darkMode ? R.drawable.back_dark : R.drawable.back);
            }
        }
    };

    // Handle events sent by the service.
    @Override
    public void onServiceEvent(int requestCode, Intent data)
    {
        if (requestCode == 1003)
        {
            resetControls();
        }
        else if (requestCode == 1006)
        {
            showVideoError(); // The video can't be played.
        }
        else if (requestCode == 1004)
        {
            // The event carries a VideoQuery.Resolution under the "data" extra; height is the
            // current time.
            VideoQuery.Resolution progress = (VideoQuery.Resolution) data.getSerializableExtra("data");
            updateProgress(progress); // The video progress changed so update the view.
        }
        else if (requestCode == 1007)
        {
            refreshMediaInfo(false);
            updatePlayState();
        }
        else if (requestCode == 1034)
        {
            updatePlayPauseIcon();
        }
        else if (requestCode == 1035)
        {
            updatePlayPauseIcon();
        }
        else if (requestCode == 1036)
        {
            updatePlayPauseIcon();
        }
        else if (requestCode == 1087)
        {
            setBuffering(true, true);
        }
        else if (requestCode == 1088)
        {
            setBuffering(false, true);
        }
    }
}
