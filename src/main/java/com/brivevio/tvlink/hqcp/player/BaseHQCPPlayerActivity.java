/*
 * Base screen for a media player: subclasses supply the video items, player type, colours,
 * now-playing data and the playback operations, and this class builds the tabbed pager, header
 * image, seek bar and play/pause controls around them. onCreate builds the page descriptors,
 * showDetails creates the pager adapter from them, and the end of the shared-element enter
 * transition (or onResume, when checkPlaybackState returns false) runs showBottomControls.
 * showBottomControls places the controls, binds their listeners and sets detailsShown, which the
 * app-bar offset listeners need before they do anything. Player time reaches the seek bar through
 * updateSeekBar and applyDuration. Loaded head images are colour-analysed off the UI thread to
 * pick a light or dark back button.
 */
package com.brivevio.tvlink.hqcp.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.TextViewCompat;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.BaseActivity;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.model.JsonMapper.Comment;
import com.brivevio.tvlink.hqcp.model.JsonMapper.ListState;
import com.brivevio.tvlink.hqcp.model.JsonMapper.VideoItem;
import com.brivevio.tvlink.hqcp.player.adapters.SectionPagerAdapter;
import com.brivevio.tvlink.hqcp.player.views.AddCommentFragment;
import com.brivevio.tvlink.hqcp.player.views.PlayerHeaderViewHolder;
import com.brivevio.tvlink.messages.ToastHelper;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.GroupAnimation;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.LayoutUtils.Bounds;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.TimeUtils;
import com.brivevio.tvlink.util.ViewHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p/>
 * An abstract implementation of the HQCP player that allows an extending class
 * to specify data structures, layouts and HQCP updates.
 */
public abstract class BaseHQCPPlayerActivity extends BaseActivity {

    /**
     * Looked up and cached by the portrait offset listener on its first call; setupPager and
     * onResume look the tab layout up themselves.
     */
    private TabLayout tabLayout;
    /**
     * Created by setupPager from pageInfos, so it stays null until showDetails runs; onResume,
     * onBackPressed and updateDetails all check for null.
     */
    private SectionPagerAdapter pagerAdapter;
    /**
     * landscapeHeader is inflated once by openLandscape and reused; headShadeView is prepared by
     * setupPortraitShade and its alpha follows the app-bar collapse in portrait.
     */
    private View landscapeHeader, headShadeView;
    /**
     * Cached by the offset listeners on first use; loadHeadImage and setDarkMode use their own
     * local lookups instead of these fields.
     */
    private ImageView backButton, darkBackButton, headImage;
    private TextView timeText;
    /**
     * detailsShown becomes true only at the end of showBottomControls and is cleared in onPause
     * and loadVideo; the offset listeners ignore offsets while it is false. commentsAttached means
     * the fragment has been added, commentsShown that the panel is slid in. seeking is true while
     * a finger is on the seek bar.
     */
    private boolean detailsShown = false,
            commentsShown = false, commentsAttached = false,
            buffering, seeking, darkTheme = false;
    /**
     * Created the first time comments are shown and reused after that; onSaveInstanceState removes
     * it and clears the reference.
     */
    private AddCommentFragment commentsFragment;
    /**
     * verticalOffset is the last app-bar offset seen in portrait, and 0 means fully expanded;
     * setDarkMode and isNewVideo act only at 0. tabPadding, tabTextSize and tabTextSizeStep are
     * pixel values, and 0 means not yet computed.
     */
    private int verticalOffset = 0, primaryColor, tabPadding, accentColor, tabTextSize, tabTextSizeStep;
    /**
     * Last path given to loadHeadImage; it is passed to the colour task and compared with the
     * playback session URL in isNewVideo.
     */
    private String headImageUrl;
    private ImageLoader imageLoader;
    /**
     * Built by setupTabs with two entries, or three for player types 1 and 2, and handed to
     * createPagerAdapter.
     */
    private PageInfo[] pageInfos;
    private VideoItem[] videoItems;
    private byte playerType;

    /**
     * Set together through setMedia; subclasses read them directly.
     */
    protected byte mediaType = 0;
    protected String mediaId, mediaTitle;

    /**
     * Abstract method that creates a subclass of the SectionPageAdapter
     * used to manage player tabs.
     *
     * @return
     */
    protected abstract SectionPagerAdapter createPagerAdapter(PageInfo[] pages);

    /**
     * Abstract method that should return the primary color that the player should be
     * displayed with.
     *
     * @return
     */
    protected abstract int getAccentColor();

    /**
     * Abstract method which should return the duration of the current media.
     */
    protected abstract int getMediaDuration();

    /**
     * Abstract method which should return the NowPlaying class for the video
     * or content currently playing.  This is used to update the head image and title.
     *
     * @return
     */
    protected abstract NowPlaying getNowPlaying();

    /**
     * Abstract method that should return the current video items.
     *
     * @return
     */
    protected abstract VideoItem[] getVideoItems();

    /**
     * Abstract method that should return the player type.  The player type
     * is used to set up the pager tabs.
     *
     * @return
     */
    protected abstract byte getPlayerType();

    /**
     * Abstract method to apply the specified time to the current media after the user
     * released the seek bar.
     *
     * @param timeSeconds
     */
    protected abstract void applyPlaybackTime(int timeSeconds);

    /**
     * Abstract method which, together with isPausedByUser(), decides whether the
     * player is treated as playing.
     *
     * @return
     */
    protected abstract boolean isActive();

    /**
     * Abstract method which, when true, makes an active player be treated as not playing.
     *
     * @return
     */
    protected abstract boolean isPausedByUser();

    /**
     * Abstract method called with true after playback was paused from the play/pause button
     * and with false after it was started from it.
     *
     * @param stepUp
     */
    protected abstract void setPausedByUser(boolean stepUp);

    /**
     * Sets the media and notifies the subclass through requestSignIn().
     */
    protected void setMedia(byte mediaType, String mediaId, String mediaTitle) {
        // The fields are assigned before requestSignIn(), so the subclass sees the new values.
        this.mediaType = mediaType;
        this.mediaId = mediaId;
        this.mediaTitle = mediaTitle;
        requestSignIn();
    }

    /**
     * Called only from setMedia in this class.
     */
    protected abstract void requestSignIn();

    @Override
    public void onCreate(Bundle state) {
        // Everything below runs during the subclass's call to super.onCreate, so the abstract
        // getters must not rely on state the subclass sets after that call.
        super.onCreate(state);
        // The platform accepts window features only before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setupTransitions();
        imageLoader = new ImageLoader(this);
        playerType = getPlayerType();
        videoItems = getVideoItems();
        accentColor = getAccentColor();

        // setupTabs reads the player type and video items again, so the values cached just above
        // match what it uses.
        setupTabs();
    }

    @Override
    public void onPause() {
        super.onPause();
        // With this cleared, the offset listeners stop reacting, and on resume the bottom controls
        // are laid out again unless checkPlaybackState resumed playback.
        detailsShown = false;
    }

    /**
     * Reloads the video items.
     */
    protected void reloadVideoItems() {
        // Only the array is refreshed; pageInfos and the pager adapter are not rebuilt from it.
        videoItems = getVideoItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pagerAdapter != null) {
            // The adapter gets the current controls, executor, handler and now-playing data on
            // every resume.
            pagerAdapter.updateDependencies(this, getPlayerControls(), getExecutor(), getHandler(), getNowPlaying());
            ViewPager pager = (ViewPager) findViewById(R.id.hqcp_player_view_pager);
            // The adapter is null here after onSaveInstanceState detached it, so it is reattached
            // and the tabs are reconnected. setupWithViewPager rebuilds the tabs, so the 14dp
            // custom tab text is applied again afterwards.
            if (pager != null && pager.getAdapter() == null) {
                pager.setAdapter(pagerAdapter);
                TabLayout tabs = (TabLayout) findViewById(R.id.hqcp_player_tabs);
                if (tabs != null) {
                    tabs.setupWithViewPager(pager);
                    setTabTextSize(tabs, LayoutUtils.dpToPxRes(getResources(), 14));
                }
            }
        }
        // Called for its side effect as well: for every media type except 6 and 7 it resumes
        // playback.
        boolean showPauseControls = checkPlaybackState();
        if (!detailsShown) {

            if (!showPauseControls) {
                showBottomControls(false);
            }
        }
    }

    private boolean checkPlaybackState() {
        byte playbackState = app.getMediaType();
        boolean showPauseControls;
        // Any media type other than 6 (YouTube) or 7 (Vimeo) resumes playback and returns true.
        // onResume lays out the bottom controls only when this returns false.
        if (playbackState != 6 && playbackState != 7) {
            resumePlayback();
            showPauseControls = true;
        } else {
            showPauseControls = false;
        }
        return showPauseControls;
    }

    @Override
    public void onBackPressed() {
        // Back is consumed in this order: an open comments panel, then the current pager page
        // through the adapter. Only when neither takes it does the activity leave.
        boolean backHandled = false;
        if (commentsShown) {
            hideComments();
            backHandled = true;
        } else if (pagerAdapter != null) {
            ViewPager pager = (ViewPager) findViewById(R.id.hqcp_player_view_pager);
            if (pager != null) {
                backHandled = pagerAdapter.handleBack(pager.getCurrentItem());
            }
        }
        if (!backHandled) {
            // On API 21 and up, with app setting 104 enabled, the exit is animated and ends
            // through finishSafely; otherwise the default back handling finishes the activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && app.isEnabled(104)) {
                animateOutAndFinish();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outMeta) {
        // Detaching the adapter here leaves onResume a pager whose adapter is null, so it
        // reattaches the adapter and reconnects the tabs.
        ViewPager pager = (ViewPager) findViewById(R.id.hqcp_player_view_pager);
        if (pager != null) {
            pager.setAdapter(null);
        }
        // The removal is committed before super.onSaveInstanceState, so the comments fragment is
        // left out of the saved state and showComments creates a new one later. If the commit
        // throws, the exception is swallowed and both flags keep their old values.
        if (commentsAttached && commentsFragment != null) {
            try {
                getSupportFragmentManager().beginTransaction().remove(commentsFragment).commit();
                commentsAttached = false;
                commentsFragment = null;
            } catch (Exception e) {
            }
        }
        super.onSaveInstanceState(outMeta);
    }

    protected void showYoutubeError() {
        // Buffering is forced off with animation so the play/pause button comes back before the
        // message is shown.
        setBufferingState(false, true, false);
        ToastHelper.show(this, getResources().getString(R.string.youtube_error));
    }

    protected void showGenericError() {
        ToastHelper.show(this, getResources().getString(R.string.generic_processing_error));
    }

    /**
     * The fragment is created and added only once and reused for later openings; the commentsShown
     * check keeps a second call from sliding the panel in again.
     */
    protected void showComments(ListState listState) {
        if (!commentsShown) {
            RelativeLayout commentContainer = (RelativeLayout) findViewById(R.id.hqcp_player_comments_fragment);
            if (!commentsAttached && commentContainer != null) {
                commentsFragment = new AddCommentFragment();
                // The fragment reports submit and back to commentsListener, which hides the panel
                // again.
                commentsFragment.configure(listState, commentsListener, getAccentColor());
                getSupportFragmentManager().beginTransaction().add(R.id.hqcp_player_comments_fragment, commentsFragment).commit();
                commentsAttached = true;
            }
            setCommentsVisible(true, true);
            commentsShown = true;
        }
    }

    /**
     * The panel slides out only if the fragment was attached; commentsShown is cleared either way.
     */
    private void hideComments() {
        if (commentsShown) {
            if (commentsAttached) {
                setCommentsVisible(false, true);
            }
            commentsShown = false;
        }
    }

    /**
     * The animated path only moves the container's x between 0 and the screen width and never
     * changes its visibility; the plain path only toggles visibility. On a 1080px-wide screen,
     * showing animates x from 1080 to 0 and hiding from 0 to 1080.
     */
    private void setCommentsVisible(boolean visible, boolean animate) {
        RelativeLayout commentContainer = (RelativeLayout) findViewById(R.id.hqcp_player_comments_fragment);
        if (commentContainer != null) {
            if (animate) {
                int[] size = LayoutUtils.getScreenSize(this, getWindowManager());
                float fromX = !visible ? 0 : size[0];
                float toX = !visible ? size[0] : 0;

                Animations.x(commentContainer, fromX, toX, null, uiTheme.shortAnimTime, uiTheme);
            } else {
                commentContainer.setVisibility(!visible ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Data is dropped when the reference is null or no adapter exists yet, that is before
     * showDetails.
     */
    protected void updateDetails(Comment videoRef) {
        if (videoRef != null) {
            // Update description fragments
            if (pagerAdapter != null) {
                pagerAdapter.forwardData(videoRef);
            }
        }
    }

    /**
     * Shows or hides the seek bar and enables it accordingly.
     *
     * @param contentAvailable
     */
    protected void setSeekBarVisible(boolean contentAvailable) {
        // showBottomControls places the seek bar but leaves it GONE; this is the call that shows
        // it and makes it draggable.
        SeekBar seekBar = (SeekBar) findViewById(R.id.hqcp_player_seek_bar);
        seekBar.setVisibility(contentAvailable ? View.VISIBLE : View.GONE);
        seekBar.setEnabled(contentAvailable);
    }

    /**
     * Builds the page info for the pager tabs from the player type and video items.
     */
    protected void setupTabs() {
        // Worked cases. Type 0 with three items in portrait gives two pages: Now playing (0) and
        // Playlist (1). Type 2 in landscape gives three: Queue (2), Comments (5) and Related (4).
        // Type 1 in portrait gives Now playing, Playlist and Related. A single item of type 0 or 3
        // gives Related instead of Playlist.
        boolean online, queue;
        playerType = getPlayerType();
        videoItems = getVideoItems();
        Resources resources = getResources();
        online = playerType == 1 || playerType == 2;
        // A queue page needs more than one item; with null, empty or one-item arrays the related
        // page is used instead.
        queue = (playerType == 0 || playerType == 3)
                && videoItems != null && videoItems.length > 1;
        // The count depends only on the player type: three pages for types 1 and 2, two for all
        // others.
        pageInfos = new PageInfo[online ? 3 : 2];
        // multi-track players show a playlist, otherwise the queue or related videos
        if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            if (playerType == 1 || queue) {
                pageInfos[0] = new PageInfo((byte) 1, resources.getString(R.string.playlist));
            } else if (playerType == 2) {
                pageInfos[0] = new PageInfo((byte) 2, resources.getString(R.string.queue));
            } else {
                pageInfos[0] = new PageInfo((byte) 4, resources.getString(R.string.related));
            }
            pageInfos[1] = new PageInfo((byte) 5, resources.getString(R.string.comments));
            if (pageInfos.length > 2) {
                pageInfos[2] = new PageInfo((byte) 4, resources.getString(R.string.related));
            }
        } else {
            pageInfos[0] = new PageInfo((byte) 0, resources.getString(R.string.now_playing));
            if (playerType == 1 || queue) {
                pageInfos[1] = new PageInfo((byte) 1, resources.getString(R.string.playlist));
            } else if (playerType == 2) {
                pageInfos[1] = new PageInfo((byte) 2, resources.getString(R.string.queue));
            } else {
                pageInfos[1] = new PageInfo((byte) 4, resources.getString(R.string.related));
            }
            if (pageInfos.length > 2) {
                pageInfos[2] = new PageInfo((byte) 4, resources.getString(R.string.related));
            }
        }
    }

    /**
     * Returns a flag indicating that the details section of the UI is visible.
     *
     * @return
     */
    protected boolean isDetailsShown() {
        // Reflects whether showBottomControls has run since the last pause or loadVideo with the
        // play bar.
        return this.detailsShown;
    }

    /**
     * Sets the title of the current video.
     *
     * @param scheduleShowName
     */
    private void setVideoTitle(String scheduleShowName) {
        // A null title leaves the previous title on screen, as does a missing title view.
        if (scheduleShowName != null) {
            TextView titleTextView = (TextView) findViewById(R.id.hqcp_player_current_video_title);
            if (titleTextView != null) {
                titleTextView.setText(scheduleShowName);
            }
        }
    }


    /**
     * Ends buffering, shows the pause button and applies the duration to the seek bar.
     *
     * @param duration
     */
    protected void applyDuration(int duration) {
        // apply duration to progress bar
        setBufferingState(false, true, true);
        // forcePauseControl is true, so the pause icon is shown regardless of the player state.
        setPlayPauseState(true, true, true);
        // setBufferingState only stores the flag when both views exist, so it is cleared here in
        // any case.
        buffering = false;
        SeekBar seekBar = (SeekBar) findViewById(R.id.hqcp_player_seek_bar);
        if (seekBar != null) {
            seekBar.setMax(duration);
            // The progress is reset only after the 1.5 s window set by seekTo has passed, so a
            // fresh seek position is not thrown back to 0.
            if (System.currentTimeMillis() > lastSeekTime) {
                seekBar.setProgress(0);
            }
        }
    }

    /**
     * Updates the seek bar with the current time while playing.  If the player was buffering,
     * buffering ends first.
     */
    protected void updateSeekBar(int currentTime) {
        // The first time update after buffering ends runs applyDuration, which sets the seek bar
        // maximum and resets it to 0; updateProgress then moves it to the current time.
        if (buffering) {
            buffering = false;
            applyDuration(getMediaDuration());
        }
        updateProgress(currentTime);
    }

    /**
     * Time in ms until which updateProgress and applyDuration ignore player times; 0 means no seek
     * has happened.
     */
    private long lastSeekTime = 0;

    /**
     * Called when the user releases the seek bar. The display is updated before the window is set,
     * because updateProgress ignores calls inside the window. For a release at 90 s the text shows
     * 90 s against the duration, and player updates during the next 1500 ms leave the bar at 90 s
     * while the player catches up.
     */
    private void seekTo(int time) {
        // Forced with no animation, so the play/pause button is visible right away even if
        // buffering was not on.
        setBufferingState(false, false, true);
        updateProgress(time);
        lastSeekTime = System.currentTimeMillis() + 1500;
        applyPlaybackTime(time);
    }

    /**
     * Resets the time to empty and the seek bar to 0.
     */
    protected void resetTimeDisplay() {
        // Resets the seek bar to a 0 of 100 scale rather than to the media duration.
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.hqcp_player_current_video_time);
        }
        if (timeText != null) {
            timeText.setText("");
        }
        SeekBar seekBar = (SeekBar) findViewById(R.id.hqcp_player_seek_bar);
        if (seekBar != null) {
            seekBar.setMax(100);
            seekBar.setProgress(0);
        }
    }

    /**
     * Updates the seek bar with the current playback position, or resets it if
     * no duration or position is known.
     */
    private void refreshProgress() {
        // Both the duration and the position must be positive: a position of exactly 0 resets the
        // display. The check uses the app's duration, while updateProgress draws against
        // getMediaDuration.
        int duration = app.getDuration(), progress = app.getPosition();
        if (duration > 0 && progress > 0) {
            updateProgress(progress);
        } else {
            resetTimeDisplay();
        }
    }

    /**
     * Inside the post-seek window this does nothing at all. Otherwise, with a duration of 300 and
     * a current time of 90, the text shows both values formatted by TimeUtils.formatSeconds
     * through R.string.time_format. A current time past the duration blanks the text but still
     * moves the bar.
     */
    private void updateProgress(int currentTime) {
        if (System.currentTimeMillis() > lastSeekTime) {
            int duration = getMediaDuration();
            if (timeText == null) {
                timeText = (TextView) findViewById(R.id.hqcp_player_current_video_time);
            }
            if (timeText != null) {
                if (currentTime <= duration) {
                    String seekTo = TimeUtils.formatSeconds(currentTime);
                    String overall = TimeUtils.formatSeconds(duration);
                    timeText.setText(getResources().getString(R.string.time_format, seekTo, overall));
                } else {
                    timeText.setText("");
                }
            }
            // While the user is dragging, only the text follows the finger; the thumb is left
            // where the user holds it.
            if (!seeking) {
                SeekBar seekBar = (SeekBar) findViewById(R.id.hqcp_player_seek_bar);
                if (seekBar != null) {
                    // The maximum is reset only when it differs, so a duration change between
                    // updates is picked up without setting it on every tick.
                    if (seekBar.getMax() != duration) {
                        seekBar.setMax(duration);
                    }
                    seekBar.setProgress(currentTime);
                }
            }
        }
    }

    /**
     * Sets the play/pause button icon.
     *
     * @param animate           Whether the icon change should animate
     * @param forcePauseControl If false, the state is taken from the player instead of playing
     * @param playing           Whether the pause icon should be shown
     */
    protected void setPlayPauseState(boolean animate, boolean forcePauseControl, boolean playing) {
        // When forcePauseControl is false, the playing argument is ignored. The icon then follows
        // isActive() && !isPausedByUser().
        if (!forcePauseControl) {
            playing = isActive() && !isPausedByUser();
        }
        // The animated path crossfades to the new drawable through Animations.drawableTransition;
        // the plain path swaps it at once.
        final ImageView playPauseBtn = (ImageView) findViewById(R.id.hqcp_player_play_pause);
        if (animate) {
            Animations.drawableTransition(this, playPauseBtn, !playing ? R.drawable.play : R.drawable.pause, null, uiTheme.shortAnimTime, uiTheme);
        } else {
            playPauseBtn.setImageResource(!playing ? R.drawable.play : R.drawable.pause);
        }
    }

    /**
     * Toggles between the buffering spinner and the play/pause button, which occupy the same
     * place. For example, with buffering already false, a call with false and force true skips the
     * fade and only sets alpha and visibility.
     */
    protected void setBufferingState(boolean isBuffering, boolean animate, boolean force) {
        ProgressBar bufferingView = (ProgressBar) findViewById(R.id.hqcp_player_buffering);
        ImageView playPauseView = (ImageView) findViewById(R.id.hqcp_player_play_pause);
        // Without force, a call that repeats the current state does nothing.
        if (buffering != isBuffering || force) {
            if (force && buffering == isBuffering) {
                animate = false;
            }
            if (bufferingView != null && playPauseView != null) {
                // The stored state changes only when both views exist, so the next call compares
                // against what is actually on screen.
                buffering = isBuffering;
                if (animate) {
                    // The animated path changes only alpha and leaves visibility as it was. The
                    // plain path resets both alphas to 1 and switches visibility, so a view that
                    // was faded out earlier becomes fully visible again.
                    Animations.alpha(bufferingView, !isBuffering ? 1f : 0f, !isBuffering ? 0f : 1f, null, uiTheme.shortAnimTime, false, uiTheme, false);
                    Animations.alpha(playPauseView, !isBuffering ? 0f : 1f, !isBuffering ? 1f : 0f, null, uiTheme.shortAnimTime, false, uiTheme, false);
                } else {
                    playPauseView.setAlpha(1f);
                    bufferingView.setAlpha(1f);
                    bufferingView.setVisibility(!isBuffering ? View.GONE : View.VISIBLE);
                    playPauseView.setVisibility(!isBuffering ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Toggles playback from the play/pause button and updates its icon.
     */
    private void togglePlayback() {
        // The same test as setPlayPauseState without force decides the direction. Pausing marks
        // the pause as user-made; resuming clears that flag, marks playback active and shows the
        // pause icon.
        boolean playing = false;
        if (isActive() && !isPausedByUser()) {
            pauseVideo();
            setPausedByUser(true);
        } else {
            resumeVideo();
            setPausedByUser(false);
            setPlaybackActive(true);
            playing = true;
        }
        setPlayPauseState(true, true, playing);
    }

    /**
     * Loads the head image from the given path and starts extracting its colors
     * once it is loaded.
     */
    private void loadHeadImage(String path) {
        // A null path is ignored and leaves headImageUrl and the current image as they are.
        if (path != null) {
            headImageUrl = path;
            if (imageLoader == null) {
                imageLoader = new ImageLoader(this, false);
            }
            imageLoader.dontSetStub();
            ImageView headImage = (ImageView) findViewById(R.id.hqcp_player_head_image);
            if (headImage != null) {
                // Target size: 260dp in landscape, or the screen width in portrait, so 1080 px on
                // a 1080-wide portrait screen.
                int headMin = 0;
                int[] dimensions = LayoutUtils.getScreenSize(this, getWindowManager());
                if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    headMin = LayoutUtils.dpToPx(this, 260);
                } else {
                    headMin = dimensions[0];
                }
                if (dimensions != null && dimensions.length == 2) {
                    imageLoader.DisplayImage(path, headImage, headMin, imageLoadedListener, false);
                } else {
                    imageLoader.DisplayImage(path, headImage, imageLoadedListener, false);
                }
            }
        }
    }

    /**
     * A null bitmap skips colour analysis, so the back-button theme stays as it was.
     */
    private final ImageLoader.OnImageLoadedListener imageLoadedListener = new ImageLoader.OnImageLoadedListener() {

        @Override
        public void onImageLoaded(ImageView imageView, Bitmap bitmap) {
            if (bitmap != null) {
                processHeadImage(bitmap);
            }
        }
    };

    /**
     * Each image gets its own single-thread executor. shutdown lets the queued task finish and
     * then releases the thread. The new Handler is bound to the looper of the calling thread.
     */
    private void processHeadImage(Bitmap head) {
        ThumbnailCache.BitmapColorTask processingTask = new ThumbnailCache.BitmapColorTask(
                BaseHQCPPlayerActivity.this, new Handler(), bitmapListener, head, headImageUrl, 0, (byte) 0);
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(processingTask);
        service.shutdown();
    }

    private void setDarkMode(final boolean dark, boolean animate) {
        // The theme flag is stored even when the buttons are not touched. While the app bar is
        // collapsed (verticalOffset not 0), the offset listeners apply it on the next scroll
        // instead.
        if (darkTheme != dark) {
            darkTheme = dark;
            if (verticalOffset == 0) {
                ImageView backButton = (ImageView) findViewById(R.id.hqcp_player_back_button);
                ImageView darkBackButton = (ImageView) findViewById(R.id.hqcp_player_dark_back_button);
                if (animate) {
                    // Dark mode fades the light back button out and the dark one in, and light
                    // mode does the reverse. The plain path swaps their visibility.
                    Animations.alpha(backButton, dark ? 1.0f : 0.0f, dark ? 0.0f : 1.0f, null, uiTheme.shortAnimTime, uiTheme);
                    Animations.alpha(darkBackButton, dark ? 0.0f : 1.0f, dark ? 1.0f : 0.0f, null, uiTheme.shortAnimTime, uiTheme);
                } else {
                    backButton.setVisibility(dark ? View.GONE : View.VISIBLE);
                    darkBackButton.setVisibility(dark ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    private final ThumbnailCache.Listener bitmapListener = new ThumbnailCache.Listener() {

        @Override
        public void onLoaded(Bitmap result, int dominantColor, boolean darkTheme) {
            // The theme follows the flag computed from the image; a failed analysis falls back to
            // the light theme.
            setDarkMode(darkTheme, true);
        }

        @Override
        public void onFailed() {
            setDarkMode(false, true);
        }
    };

    /**
     * Sets up the head image and title for a new video and refreshes the
     * playback controls.
     */
    protected void loadVideo(boolean playBarVisible, VideoItem queueItem, int targetQueueIndex) {
        // Without the play bar, the playback session is cleared and the header comes from
        // queueItem: its large thumbnail, or null, which loadHeadImage ignores. With the play bar,
        // the now-playing image and title are used when an image URL exists; otherwise the item at
        // targetQueueIndex supplies a density-matched thumbnail and its title. Progress, the
        // play/pause icon and the loading indicator are refreshed in both cases.
        String thumbNail = null;
        videoItems = getVideoItems();
        if (!playBarVisible) {
            app.setPlaybackSession((PlaybackSession) null, false);
            if (queueItem != null) {
                thumbNail = queueItem.largeThumb != null ? queueItem.largeThumb : thumbNail;
                loadHeadImage(thumbNail);
                setVideoTitle(queueItem.title);
            }
        } else {
            initVolumeBar();
            // detailsShown is cleared here, so the offset listeners stay idle until
            // showBottomControls runs again.
            detailsShown = false;
            NowPlaying nowPlaying = getNowPlaying();
            boolean headerSet = false;
            if (nowPlaying != null && nowPlaying.imageUrl != null) {
                loadHeadImage(nowPlaying.imageUrl);
                setVideoTitle(nowPlaying.title);
                // headerSet depends only on the image URL, so a now-playing entry without an image
                // falls through to the queue item even if it has a title.
                headerSet = true;
            }
            if (!headerSet && videoItems != null && targetQueueIndex >= 0 && targetQueueIndex < videoItems.length) {
                VideoItem selected = videoItems[targetQueueIndex];
                if (selected != null) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    String url = JsonMapper.thumbnailUrl(metrics.densityDpi, selected);
                    if (url != null && url.length() > 0) {
                        loadHeadImage(url);
                    }
                    if (selected.title != null) {
                        setVideoTitle(selected.title);
                    }
                }
            }
        }
        refreshProgress();
        // forcePauseControl is false, so the third argument is ignored and the icon follows
        // isActive and isPausedByUser.
        setPlayPauseState(false, false, false);
        // An out-of-range index or missing item array leaves the loading indicator and pager as
        // they were.
        if (videoItems != null && targetQueueIndex >= 0 && targetQueueIndex < videoItems.length) {
            if (loadItemDetails(videoItems[targetQueueIndex])) {
                setLoadingVisible(true, false);
            } else {
                setLoadingVisible(false, false);
            }
        }
    }

    /**
     * Shows the loading indicator and hides the pager, or the other way round.
     */
    protected void setLoadingVisible(boolean visible, boolean animate) {
        // The loading indicator and the pager are shown exclusively. The animated path only
        // crossfades their alpha; the plain path sets both visibility and alpha.
        ProgressBar loading = (ProgressBar) findViewById(R.id.hqcp_player_loading);
        ViewPager pager = (ViewPager) findViewById(R.id.hqcp_player_view_pager);
        if (loading != null && pager != null) {
            if (animate) {
                Animations.alpha(loading, visible ? 0f : 1f, visible ? 1f : 0f, null, uiTheme.shortAnimTime, uiTheme);
                Animations.alpha(pager, visible ? 1f : 0f, visible ? 0f : 1f, null, uiTheme.shortAnimTime, uiTheme);
            } else {
                loading.setVisibility(visible ? View.VISIBLE : View.GONE);
                loading.setAlpha(visible ? 1f : 0f);
                pager.setVisibility(!visible ? View.VISIBLE : View.GONE);
                pager.setAlpha(!visible ? 1f : 0f);
            }
        }
    }

    /**
     * Sets up the pager and, in landscape, the details header for the given content.
     */
    protected void showDetails(NowPlaying nowPlaying) {
        // The adapter is created here, so this must run before updateDetails or onResume can pass
        // anything to pages. The landscape header is built only in landscape and only for non-null
        // data.
        setupPager();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && nowPlaying != null) {
            openLandscape(nowPlaying);
        }
    }

    /**
     * togglePlayback calls this with true after resuming playback.
     */
    protected abstract void setPlaybackActive(boolean forceOpaque);

    /**
     * Returns true if the loading indicator should be shown instead of the pager
     * for the given item.
     */
    protected abstract boolean loadItemDetails(VideoItem currentSubject);

    /**
     * Called to pause playback from the play/pause button.
     */
    protected abstract void pauseVideo();

    /**
     * Called to start playback from the play/pause button.
     */
    protected abstract void resumeVideo();

    /**
     * First seek bar tint color.
     */
    protected abstract int getSeekBarPrimaryColor();

    /**
     * Second seek bar tint color.
     */
    protected abstract int getSeekBarSecondaryColor();

    /**
     * Receives the comment state when the comments fragment submits; the panel is hidden right
     * after.
     */
    protected abstract void onCommentsRequested(ListState listState);

    /**
     * Reached through the header's loadChannelImage callback.
     */
    protected abstract void onMediaSelected(String tag, PlayerHeaderViewHolder.ImageCallback imageCallback);

    /**
     * Submit hands the state to the subclass before the panel slides out; back only hides it.
     */
    private final AddCommentFragment.AddCommentListener commentsListener = new AddCommentFragment.AddCommentListener() {

        @Override
        public void onSubmit(ListState listState) {
            onCommentsRequested(listState);
            hideComments();
        }

        @Override
        public void onBack() {
            hideComments();
        }
    };

    /**
     * Header buttons are forwarded to the current PlayerControls; clicks are dropped while
     * getPlayerControls returns null.
     */
    private final PlayerHeaderViewHolder.PlayerHeaderListener headerActionListener = new PlayerHeaderViewHolder.PlayerHeaderListener() {

        @Override
        public void onLikeClick() {
            if (getPlayerControls() != null) {
                getPlayerControls().onLikeClicked();
            }
        }

        @Override
        public void onDislikeClick() {
            if (getPlayerControls() != null) {
                getPlayerControls().onDislikeClicked();
            }
        }

        @Override
        public void onSubscribeClick() {
            if (getPlayerControls() != null) {
                getPlayerControls().onSubscribeClicked();
            }
        }

        @Override
        public void loadChannelImage(String tag, PlayerHeaderViewHolder.ImageCallback imageCallback) {
            onMediaSelected(tag, imageCallback);
        }
    };

    /**
     * Called again on each use, and on every resume to update the pager adapter, so a changed
     * instance is picked up.
     */
    protected abstract PlayerControls getPlayerControls();

    /**
     * Handed to the pager adapter with the handler on every resume.
     */
    protected abstract ExecutorService getExecutor();

    protected abstract Handler getHandler();

    /**
     * Of these callbacks, only the like, dislike and subscribe ones are called from this class.
     */
    public interface PlayerControls {

        void onRelatedClicked();

        void onPageLoaded();

        void onLikeClicked();

        void onDislikeClicked();

        void onSubscribeClicked();

        void onSeekRequested(int position);

        void onQueueSelected(VideoItem[] queue, int position);

        void onQueueSet(VideoItem[] queue, int position);

        void onPositionSelected(int position);
    }

    /**
     * A class used to pass data within a page.
     */
    public static final class PageInfo {

        /**
         * Values assigned in setupTabs: 0 now playing, 1 playlist, 2 queue, 4 related, 5 comments.
         */
        public final byte type;
        public final String title;

        public PageInfo(byte type, String title) {
            this.type = type;
            this.title = title;
        }
    }

    /**
     * isNewVideo compares url with headImageUrl and playerType with the current orientation
     * constant.
     */
    public static final class PlaybackSession {

        public VideoItem video;
        public Bounds viewSize;
        public String url;
        public int playerType;
    }

    /**
     * imageUrl and title feed the head image and title in loadVideo; the whole object is bound to
     * the landscape header and passed to the pager adapter.
     */
    public static final class NowPlaying {
        public byte mediaType;
        public boolean loaded;
        public String imageUrl, title, tagline, viewCount, subtitle, description,
                uploadDate, channelName, author, duration;
    }

    /**
     * Constant answers to BaseActivity hooks; isActivityReady and hasTransitions, further down,
     * return true.
     */
    @Override
    protected boolean hasTransparentBars() {
        return false;
    }

    @Override
    protected boolean isLocked() {
        return false;
    }

    @Override
    protected boolean handleSearchModeChange(byte pageType) {
        return false;
    }

    @Override
    protected boolean hasPlaylist() {
        return false;
    }

    @Override
    protected void applyLayout() {
        // Tints are applied only on API 21 and up. Buffering is white, loading uses the accent
        // colour, the seek bar uses the subclass colours and the volume bar uses two white shades.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SeekBar seekbar = (SeekBar) findViewById(R.id.hqcp_player_seek_bar);
            ProgressBar loading = (ProgressBar) findViewById(R.id.hqcp_player_loading);
            ProgressBar buffering = (ProgressBar) findViewById(R.id.hqcp_player_buffering);
            SeekBar volumeSeekBar = (SeekBar) findViewById(R.id.volume_seekbar);

            Resources resources = getResources();

            ViewHelper.tintProgressBar(buffering, ViewHelper.getColorCompat(resources, R.color.primary_white));
            ViewHelper.tintProgressBar(loading, getAccentColor());
            ViewHelper.tintSeekBar(seekbar, getSeekBarPrimaryColor(), getSeekBarSecondaryColor());
            ViewHelper.tintSeekBar(volumeSeekBar, ViewHelper.getColorCompat(resources, R.color.primary_white), ViewHelper.getColorCompat(resources, R.color.full_white));
        }
    }

    /**
     * Attached only by bindControls. Touch start sets seeking, so player updates stop moving the
     * thumb. Release clears it and seeks to the final progress, so a drag from 30 s to 90 s sends
     * one seek, to 90 s.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seeking = false;
            seekTo(seekBar.getProgress());
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user changes update the time display; the seek is sent on release.
            if (fromUser) {
                updateProgress(progress);
            }
        }
    };

    @Override
    protected boolean isActivityReady() {
        return true;
    }

    /**
     * inflate with attachToRoot true returns the root, so landscapeHeader holds the details
     * container itself. Leftover children are removed once before the first inflation. A new view
     * holder and image loader are created on every call.
     */
    private void openLandscape(NowPlaying nowPlaying) {
        if (nowPlaying != null) {
            RelativeLayout mediaDetails = (RelativeLayout) findViewById(R.id.hqcp_player_landscape_details_container);
            if (mediaDetails != null) {
                if (landscapeHeader == null) {
                    if (mediaDetails.getChildCount() > 0) {
                        mediaDetails.removeAllViews();
                    }
                    landscapeHeader = getLayoutInflater().inflate(R.layout.hqcp_player_video_header_view_holder, mediaDetails, true);
                }
                if (landscapeHeader != null) {
                    new PlayerHeaderViewHolder(landscapeHeader).bind(getResources(), new ImageLoader(this), nowPlaying, headerActionListener);
                }
            }
        }
    }

    /**
     * Registers the offset listener for the current orientation, creates the adapter from
     * pageInfos and connects the tabs. pageInfos must already be built by setupTabs.
     */
    private void setupPager() {
        AppBarLayout appBar = (AppBarLayout) findViewById(R.id.hqcp_player_app_bar);
        ViewPager viewPager = (ViewPager) findViewById(R.id.hqcp_player_view_pager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.hqcp_player_tabs);

        boolean showTabs, scrollable;
        int selectedTextColor, selectedTextColorAlpha;

        Resources resources = getResources();
        int o = resources.getConfiguration().orientation;

        scrollable = o == Configuration.ORIENTATION_LANDSCAPE;
        selectedTextColor = ViewHelper.getColorCompat(resources, R.color.secondary_black);
        selectedTextColorAlpha = ViewHelper.getColorCompat(resources, R.color.full_black);

        if (scrollable) {
            appBar.addOnOffsetChangedListener(landscapeOffsetListener);
        } else {
            appBar.addOnOffsetChangedListener(portraitOffsetListener);
        }

        pagerAdapter = createPagerAdapter(pageInfos);
        // The limit equals the page count, so every page stays alive; 2 is used when no pages were
        // built.
        viewPager.setOffscreenPageLimit(pageInfos != null ? pageInfos.length : 2);
        viewPager.setCurrentItem(0);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.removeAllTabs();
        // Tabs are fixed and centred with exactly two pages or in landscape; three pages in
        // portrait use scrollable mode.
        showTabs = pageInfos != null && pageInfos.length == 2 || scrollable;
        tabLayout.setTabMode(showTabs ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);
        if (showTabs) {
            tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        }
        // Unselected tabs use secondary black, and the selected tab and indicator use full black.
        tabLayout.setTabTextColors(selectedTextColor, selectedTextColorAlpha);
        tabLayout.setSelectedTabIndicatorColor(selectedTextColorAlpha);
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager rebuilds the tabs, so the custom text views are applied afterwards.
        setTabTextSize(tabLayout, LayoutUtils.dpToPxRes(resources, 14));
        tabLayout.setScrollPosition(0, 0, true);
        viewPager.setCurrentItem(0);
    }

    /**
     * Lays out the bottom controls and turns on the detail UI. For example, on a 1920px-tall
     * screen with a 216px container, a 48px seek bar (half 24), a 72px status bar and a 144px nav
     * bar, the bar's y is 1920 - 216 - 24 - 72 - 144 = 1464, putting its centre on the container's
     * top edge.
     */
    private void showBottomControls(boolean animate) {
        final ViewPager pager = (ViewPager) findViewById(R.id.hqcp_player_view_pager);
        final TabLayout tabs = (TabLayout) findViewById(R.id.hqcp_player_tabs);
        final ImageView back = (ImageView) findViewById(R.id.hqcp_player_back_button);
        SeekBar seekBar = (SeekBar) findViewById(R.id.hqcp_player_seek_bar);
        RelativeLayout bottomContainer = (RelativeLayout) findViewById(R.id.hqcp_player_bottom_container);

        final Resources resources = getResources();
        boolean landscape;
        int bottomHeight, pagerHeight;

        Configuration configuration = resources.getConfiguration();
        landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Only portrait gets a white app-bar background.
        if (!landscape) {
            View divider = findViewById(R.id.hqcp_player_app_bar_background);
            if (divider != null) {
                divider.setBackgroundColor(Color.WHITE);
            }
        }

        // 72dp is the distance above the top from which the back button slides in.
        bottomHeight = LayoutUtils.dpToPxRes(resources, 72);
        int[] screen = LayoutUtils.getScreenSize(this, getWindowManager());

        // swallow clicks so they do not reach the views below
        bottomContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

            }
        });
        // With the volume row (not for a Blu-ray player), the container is measured unconstrained
        // to get its natural height. Without it, the controls are fixed at 56dp.
        if (!app.isBluRay()) {
            int size = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            bottomContainer.measure(size, size);
            pagerHeight = bottomContainer.getMeasuredHeight();
        } else {
            pagerHeight = LayoutUtils.dpToPxRes(resources, 56);
        }

        // The seek bar is also measured unconstrained so its natural height can be halved for
        // centring.
        int size = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        seekBar.measure(size, size);
        int seekBarHalf = Math.round(seekBar.getMeasuredHeight() / 2f);

        // place the seek bar on the top edge of the bottom container
        float seekBarY = screen[1] - pagerHeight - seekBarHalf - getStatusBarHeight() - getNavBarHeight();
        // The bar is placed but stays hidden until setSeekBarVisible shows it.
        seekBar.setVisibility(View.GONE);
        seekBar.setY(seekBarY);

        // The back button slides from -72dp to 16dp, the pager and tabs fade in, and the container
        // grows from 0 to pagerHeight.
        if (animate) {
            GroupAnimation showAnimation = new GroupAnimation(uiTheme.shortAnimTime, null, uiTheme);
            showAnimation.setCurrentView(back);
            showAnimation.y(-bottomHeight, LayoutUtils.dpToPxRes(resources, 16));
            showAnimation.setCurrentView(pager);
            showAnimation.alpha(0f, 1f);
            showAnimation.setCurrentView(tabs);
            showAnimation.alpha(0f, 1f);
            showAnimation.setCurrentView(bottomContainer);
            showAnimation.height(0, pagerHeight);

            // Shortly after the animation time (plus 50 ms), the final position and alphas of the
            // back button, pager and tabs are set directly; the container height is not touched
            // there.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (back != null && pager != null && tabs != null) {
                        back.setY(LayoutUtils.dpToPxRes(resources, 16));
                        pager.setVisibility(View.VISIBLE);
                        pager.setAlpha(1f);
                        tabs.setAlpha(1f);
                    }
                }
            }, uiTheme.shortAnimTime + 50);

            showAnimation.play();
        } else {
            // The non-animated path sets visibility directly and writes the height into the
            // existing layout params.
            back.setVisibility(View.VISIBLE);
            pager.setVisibility(View.VISIBLE);
            tabs.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.VISIBLE);
            bottomContainer.getLayoutParams().height = pagerHeight;
        }

        // Landscape adds the landscape offset listener, which setupPager may already have added;
        // portrait prepares the white shade.
        if (landscape) {
            addLandscapeOffsetListener();
        } else {
            setupPortraitShade();
        }

        // Listeners are bound before detailsShown is set, and primaryColor is read from the base
        // class last.
        bindControls();
        detailsShown = true;
        primaryColor = getPrimaryColor();
    }

    /**
     * Sets the tab text size in pixels. TabLayout has no setter for it, so each tab gets its own
     * text view, which TabLayout fills with the tab title (android.R.id.text1), styled like the
     * default tab text and in the tab text colours.
     */
    private void setTabTextSize(TabLayout tabs, int px) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            if (tab != null) {
                // An existing TextView custom view is reused, so repeated calls from the offset
                // listener only change the size.
                if (!(tab.getCustomView() instanceof TextView)) {
                    TextView text = new TextView(this);
                    text.setId(android.R.id.text1);
                    TextViewCompat.setTextAppearance(text, android.support.design.R.style.TextAppearance_Design_Tab);
                    text.setTextColor(tabs.getTabTextColors());
                    text.setGravity(Gravity.CENTER);
                    text.setMaxLines(1);
                    tab.setCustomView(text);
                }
                ((TextView) tab.getCustomView()).setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
            }
        }
    }

    private void addLandscapeOffsetListener() {
        AppBarLayout appBar = (AppBarLayout) findViewById(R.id.hqcp_player_app_bar);
        appBar.addOnOffsetChangedListener(landscapeOffsetListener);
    }

    /**
     * The only place the seek bar and play/pause listeners are attached; before showBottomControls
     * runs, neither control responds.
     */
    private void bindControls() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.hqcp_player_seek_bar);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        ImageView playPauseView = (ImageView) findViewById(R.id.hqcp_player_play_pause);
        playPauseView.setOnClickListener(playPauseListener);
    }

    private void setupPortraitShade() {
        // The shade starts white and fully transparent; the portrait offset listener raises its
        // alpha as the app bar collapses.
        headShadeView = findViewById(R.id.hqcp_player_head_image_color_shade);
        headShadeView.setBackgroundColor(Color.WHITE);
        headShadeView.setAlpha(0);
    }

    /**
     * With an offset of -100 and a scroll range of 400, percentageUp is 0.25. The head image and
     * the light back button get alpha 0.75, and the dark back button 0.25. In dark theme only the
     * dark button is shown, fully opaque.
     */
    private final AppBarLayout.OnOffsetChangedListener landscapeOffsetListener = new AppBarLayout.OnOffsetChangedListener() {

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {

            if (detailsShown) {
                if (headImage == null) {
                    headImage = (ImageView) findViewById(R.id.hqcp_player_head_image);
                }
                if (backButton == null) {
                    backButton = (ImageView) findViewById(R.id.hqcp_player_back_button);
                }
                if (darkBackButton == null) {
                    darkBackButton = (ImageView) findViewById(R.id.hqcp_player_dark_back_button);
                }
                if (headImage != null && backButton != null && darkBackButton != null) {
                    float percentageUp = Math.abs(offset) / (float) appBarLayout.getTotalScrollRange();
                    float percentageDown = 1f - percentageUp;
                    headImage.setAlpha(percentageDown);

                    if (!darkTheme) {
                        if (darkBackButton.getVisibility() != View.VISIBLE) {
                            darkBackButton.setVisibility(View.VISIBLE);
                        }
                        if (backButton.getVisibility() != View.VISIBLE) {
                            backButton.setVisibility(View.VISIBLE);
                        }
                        darkBackButton.setAlpha(percentageUp);
                        backButton.setAlpha(percentageDown);
                    } else {
                        darkBackButton.setVisibility(View.VISIBLE);
                        darkBackButton.setAlpha(1f);
                        backButton.setVisibility(View.GONE);
                        backButton.setAlpha(0f);
                    }
                }
            }
        }
    };

    /**
     * With a range of 300 and an offset of -300 (fully collapsed), percentageUp is 1. The shade
     * becomes opaque, the tabs get 56dp padding on each side, and with three pages the tab text
     * shrinks from 14dp by the full 4dp step to 10dp. The offset is stored for setDarkMode and
     * isNewVideo.
     */
    private final AppBarLayout.OnOffsetChangedListener portraitOffsetListener = new AppBarLayout.OnOffsetChangedListener() {

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
            if (detailsShown) {
                if (headShadeView == null) {
                    headShadeView = findViewById(R.id.hqcp_player_head_image_color_shade);
                }
                if (tabPadding == 0) {
                    tabPadding = dpToPx(56);
                }
                if (backButton == null) {
                    backButton = (ImageView) findViewById(R.id.hqcp_player_back_button);
                }
                if (darkBackButton == null) {
                    darkBackButton = (ImageView) findViewById(R.id.hqcp_player_dark_back_button);
                }
                if (tabLayout == null) {
                    tabLayout = (TabLayout) findViewById(R.id.hqcp_player_tabs);
                }
                if (headShadeView != null && backButton != null && darkBackButton != null && tabLayout != null) {
                    float percentageUp = Math.abs(offset) / (float) appBarLayout.getTotalScrollRange();
                    float percentageDown = 1f - percentageUp;
                    headShadeView.setAlpha(percentageUp);

                    // Only the three-page layout shrinks tab text; two pages keep the size set in
                    // setupPager.
                    int itemCount = pageInfos != null && pageInfos.length > 2 ? 3 : 2;

                    int px = Math.round(percentageUp * tabPadding);
                    tabLayout.setPadding(px, 0, px, 0);
                    verticalOffset = offset;
                    // In dark theme this listener leaves the back buttons to setDarkMode.
                    if (!darkTheme) {
                        darkBackButton.setAlpha(percentageUp);
                        backButton.setAlpha(percentageDown);
                        if (darkBackButton.getVisibility() != View.VISIBLE) {
                            darkBackButton.setVisibility(View.VISIBLE);
                        }
                    }
                    if (itemCount > 2) {
                        // shrink the tab text as the app bar collapses
                        if (tabTextSize == 0) {
                            tabTextSize = dpToPx(14);
                            tabTextSizeStep = dpToPx(4);
                        }

                        int tabTextSizeChange = Math.round(tabTextSizeStep * (percentageUp));
                        int newTextSize = tabTextSize - tabTextSizeChange;
                        setTabTextSize(tabLayout, newTextSize);
                    }
                }
            }
        }
    };

    /**
     * The exit animation runs only when isNewVideo is false and every view was found; otherwise
     * the activity finishes at once. The fade lasts half the short animation time, and
     * finishSafely runs when the back button's slide ends.
     */
    private void animateOutAndFinish() {
        ViewPager pager = (ViewPager) findViewById(R.id.hqcp_player_view_pager);
        TabLayout tabs = (TabLayout) findViewById(R.id.hqcp_player_tabs);
        ImageView back = (ImageView) findViewById(R.id.hqcp_player_back_button);
        ImageView darkBack = (ImageView) findViewById(R.id.hqcp_player_dark_back_button);
        AppBarLayout appBar = (AppBarLayout) findViewById(R.id.hqcp_player_app_bar);
        RelativeLayout bottomContainer = (RelativeLayout) findViewById(R.id.hqcp_player_bottom_container);
        SeekBar seekBar = (SeekBar) findViewById(R.id.hqcp_player_seek_bar);

        int[] screenSize = LayoutUtils.getScreenSize(this, getWindowManager());

        if (!isNewVideo() && screenSize != null &&
                screenSize.length == 2 && pager != null && tabs != null &&
                back != null && appBar != null && bottomContainer != null && seekBar != null) {
            Resources resources = getResources();
            // The app bar background is made transparent before its contents fade.
            appBar.setBackgroundColor(ViewHelper.getColorCompat(resources, R.color.transparent));
            int duration = Math.round(uiTheme.shortAnimTime / 2f);
            int bottomBarHeight = LayoutUtils.dpToPxRes(resources, 72);
            Animations.alpha(pager, 1.0f, 0f, null, duration, uiTheme);
            Animations.alpha(tabs, 1.0f, 0f, null, duration, uiTheme);
            Animations.height(bottomContainer, bottomContainer.getHeight(), 0, null, duration, 0, uiTheme);
            Animations.alpha(seekBar, 1f, 0f, null, duration, uiTheme);

            Animations.y(darkBack, 0f, -bottomBarHeight, null, duration, uiTheme);
            Animations.y(back, 0f, -bottomBarHeight, new Animations.AnimationEventListener() {

                @Override
                public void onAnimationFinished() {
                    finishSafely();
                }
            }, duration, uiTheme);
        } else {
            finish();
        }
    }

    /**
     * Reports false only when a session with a URL exists, the app bar is fully expanded, the
     * session's playerType equals the current orientation constant and the head image came from
     * the same URL. Any other case counts as new.
     */
    private boolean isNewVideo() {
        boolean newVideo;
        PlaybackSession controller = app.getPlaybackSession();
        if (controller != null && controller.url != null &&
                verticalOffset == 0 && headImageUrl != null && controller.playerType == getOrientation() &&
                headImageUrl.equals(controller.url)) {
            newVideo = false;
        } else {
            newVideo = true;
        }
        return newVideo;
    }

    @TargetApi(21)
    private void finishSafely() {
        // isNewVideo is checked again when the animation ends. If it is now true, the session is
        // cleared and a plain finish is used; otherwise finishAfterTransition runs the
        // shared-element return transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isNewVideo()) {
                app.setPlaybackSession((PlaybackSession) null, false);
                finish();
            } else {
                finishAfterTransition();
            }
        } else {
            finish();
        }
    }

    @Override
    protected boolean hasTransitions() {
        return true;
    }

    /**
     * Attached by bindControls; each click toggles playback.
     */
    private final View.OnClickListener playPauseListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            togglePlayback();
        }
    };

    /**
     * On API 21 and up, the end of the shared-element enter transition marks the transition as
     * finished in the app and lays out the bottom controls with animation. The other window
     * transitions are cleared, so only the shared element moves.
     */
    @SuppressLint("NewApi")
    @TargetApi(21)
    private void setupTransitions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            ChangeBounds sharedElementTransition = new ChangeBounds();
            sharedElementTransition.addListener(new Transition.TransitionListener() {

                @Override
                public void onTransitionStart(Transition transition) {

                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    app.setTransitionRunning(false);
                    showBottomControls(true);
                }

                @Override
                public void onTransitionCancel(Transition transition) {

                }

                @Override
                public void onTransitionPause(Transition transition) {

                }

                @Override
                public void onTransitionResume(Transition transition) {

                }
            });
            sharedElementTransition.setDuration(uiTheme.shortAnimTime);
            window.setSharedElementEnterTransition(sharedElementTransition);
            // The return transition is a separate ChangeBounds without the listener, so returning
            // does not run showBottomControls again.
            sharedElementTransition = new ChangeBounds();
            sharedElementTransition.setDuration(uiTheme.shortAnimTime);
            window.setSharedElementReturnTransition(sharedElementTransition);
            window.setEnterTransition(null);
            window.setExitTransition(null);
            window.setReenterTransition(null);
        }
    }
}
