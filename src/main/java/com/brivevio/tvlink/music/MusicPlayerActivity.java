/*
 * Runs a full-screen music player that controls playback on a remote player: it reads the music
 * collection or queue from the shared app object, shows it in a pager (portrait) or a list with a
 * header (landscape), and sends AUDIO commands through a ControlSender. Service events arrive in
 * onServiceEvent and move the seek bar, buffering overlay and play/pause icon, while user actions
 * go through playItemAt, playCurrentItem and skipItem. Nearly every method reads playlist and its
 * currentIndex, and playlistSent and ignoreUntilReady decide what playCurrentItem sends and
 * whether progress is shown. A track change runs showCurrentItem, whose thumbnail result recolours
 * the screen through applyArtworkResult and applyTheme.
 */
package com.brivevio.tvlink.music;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.transition.Transition;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.AppSectionsState;
import com.brivevio.tvlink.base.BaseActivity;
import com.brivevio.tvlink.connection.protocol.ControlSender;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.favorites.RecordStore;
import com.brivevio.tvlink.messages.ToastHelper;
import com.brivevio.tvlink.music.adapter.MediaAudioAdapter;
import com.brivevio.tvlink.music.adapter.MusicPagerAdapter;
import com.brivevio.tvlink.music.list.AudioItemViews;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.music.list.PlaybackJson;
import com.brivevio.tvlink.transition.ColorBoundsTransition;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.LockableViewPager;
import com.brivevio.tvlink.ui.SupportRecyclerView;
import com.brivevio.tvlink.util.ColorUtils;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.MediaSourceHelper;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ThumbnailLoader;
import com.brivevio.tvlink.util.TimeUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as app, commandSender, uiTheme and navBarMode, and helpers such as dpToPx,
 * getOrientation and setVolume, are not declared here and come from BaseActivity or its ancestors.
 */
public class MusicPlayerActivity extends BaseActivity {
    //general variables
    private boolean isRepeat = false;
    /**
     * Read from preferences in onCreate and copied into the app together with isRepeat. When true,
     * skipItem picks a random item or asks the remote for one instead of the neighbour, and
     * updateShuffleQueue keeps shuffleQueue filled.
     */
    private boolean isShuffle = false;
    /**
     * Copy of app.getMusicMode() taken in loadPlaylist. resetPlayback, playItemAt and
     * buildPlaylistJson read this copy, while other paths ask the app again.
     */
    private byte playbackMode;
    /**
     * Items still to be picked while shuffling. It is refilled with every playlist item once it
     * holds one or fewer, and the entry whose path matches the current item is removed each time a
     * track starts or shuffle is turned on.
     */
    private ArrayList<MediaQuery.MediaItem> shuffleQueue = new ArrayList<>();
    /**
     * Armed by playCurrentItem after a play command. While set, a progress event does not move the
     * seek bar and runs resetPlayback instead, which clears it, so only later events are shown.
     * Saved across recreation.
     */
    private boolean ignoreUntilReady = false;
    /**
     * Whether the remote side already holds the current playlist. When true playCurrentItem sends
     * only an index or a URL; when false it sends the whole playlist JSON and sets this. Cleared
     * when a collection item is started or the intent carries operation 1.
     */
    private boolean playlistSent = false;
    /**
     * True only while the seek bar thumb is being dragged, and cleared by event 1015;
     * updateProgress skips incoming positions meanwhile so they do not fight the drag.
     */
    private boolean isSeeking = false;
    /**
     * Which of the two artwork views holds the current image: 0 before any artwork was shown, 1
     * for the primary view and 2 for the transition view. A sliding change flips between 1 and 2
     * so the old image leaves one view while the new one enters the other.
     */
    private byte artworkSlot = 0;
    /**
     * Title view Y captured on the first page scroll; a negative value means it has not been
     * captured yet.
     */
    private float songTitleY = -1.0f;
    /**
     * Album id of the item whose artwork path is cached in currentImagePath. Together they let
     * source type 0 items skip the album art lookup when the album has not changed; both are saved
     * in onSaveInstanceState.
     */
    private long currentAlbumId;
    private String currentImagePath;
    /**
     * Set by the audio:forcerefresh intent extra. It makes bindViews ignore the item styles stored
     * in the app and use the layout spec's styles, and bindViews clears it at its end.
     */
    private boolean forceRefresh;
    /**
     * Time in milliseconds before which progress events and drag updates are ignored. Releasing
     * the seek bar sets it 1500 ms ahead so positions sent before the seek was processed do not
     * pull the thumb back.
     */
    private long seekLockUntil;
    //paging variables
    private LockableViewPager viewPager;
    /**
     * Portrait pager adapter, null in landscape. setupPagerAdapter shuts the old one down before
     * creating a new one, and onDestroy shuts it down.
     */
    private MusicPagerAdapter pagerAdapter;
    //landscape mode
    private MediaAudioAdapter recyclerAdapter;
    /**
     * Null until openItemsInRecycler has built a header for the landscape list; animateControls
     * checks it before calling onHeaderRefresh.
     */
    private MediaAudioAdapter.HeaderListener headerListener;
    private LinearLayoutManager layoutManager;
    private SupportRecyclerView recyclerView;
    //music pointer and artwork image views
    private ImageView primaryArtwork;
    /**
     * Whether the buffer overlay is showing; setBuffering disables the seek bar while true.
     * onCreate also sets it directly for a fresh playback so animateControls fades the overlay in
     * with the controls.
     */
    private boolean isBuffering;
    /**
     * The dark flags hold ItemState.hasArtwork for the top controls, the lower controls and the
     * last volume bar tint. When a flag is true the dark icon and text variants are chosen;
     * isDarkVolume lets applyControlColors animate the volume bar only when its scheme changes.
     */
    private boolean isDarkPrimary;
    private boolean isDarkSecondary;
    private boolean isDarkVolume;
    /**
     * Background colour of the info container and landscape controls, taken from the secondary
     * style. It stays 0 until a theme is applied, and getPrimaryColor and applyArtworkResult treat
     * 0 as not set yet.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * Seek bar colours from the last applyControlColors call, used as the start of the next colour
     * animation; 0 until the first call fills them in.
     */
    private int seekColor;
    private int seekSecondaryColor;
    /**
     * Screen width in pixels, refreshed in onResume; applyPageOffset uses it to move the favourite
     * button off the right edge.
     */
    private int screenWidth;
    /**
     * currentIndex is the index of the current item in items. Most methods index items[currentIndex] directly.
     */
    private MediaQuery.Collection playlist;
    //content containers and seek control
    private RelativeLayout topContainer;
    /**
     * Bound in bindViews. applyPageOffset fades, recolours and shifts these containers while the
     * pager scrolls, and animateControls measures them, so bindViews must run before either.
     */
    private RelativeLayout fadeContainer;
    private RelativeLayout currentInfoContainer;
    private RelativeLayout currentInfoShiftContainer;
    private RelativeLayout secondaryInfoContainer;
    private TextView songTitleView;
    private TextView artistAlbumView;
    private TextView metaInfoView;
    private TextView timeView;
    /**
     * Hidden for network, USB and cloud tracks and in landscape; isRemoteTrack looks it up itself
     * when this field is still null.
     */
    private FloatingActionButton favouriteButton;
    //favourite id is an album, song or artist id depending on the favourite type
    private boolean isFavourite;
    /**
     * With favouriteType 3 this holds an album id, with 2 an item id, and with 4 an artist id;
     * toggleFavourite removes a favourite by this pair for source type 0 items.
     */
    private long favouriteId;
    private byte favouriteType;
    //listeners
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isSeeking = false;
            //ignore progress updates for a moment after seeking
            seekLockUntil = System.currentTimeMillis() + 1500;
            // The position is sent only on release, so the remote player gets one AUDIO_SET_TIME
            // per drag; seekTo also shows the buffer overlay until the next accepted progress
            // update.
            seekTo(seekBar.getProgress());
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags after the lock has expired update the label; setProgress calls made
            // by updateProgress and resetPlayback report fromUser false and are ignored here.
            if (fromUser && System.currentTimeMillis() > seekLockUntil) {
                seekBar.setProgress(progress);
                updateTimeLabel(progress, false);
            }
        }
    };
    private final BaseViewHolder.SimpleItemClickListener recyclerItemListener = new BaseViewHolder.SimpleItemClickListener() {
        @Override
        public void onClick(int position) {
            //the first recycler item is a spacer, so shift the position
            if (position > 0 && playItemAt(position - 1, false)) {
                // playItemAt returns false for mode 2 clicks, because it starts the collection
                // item itself, and for items that open another section, so a play command is only
                // sent for direct playback.
                playCurrentItem();
            }
        }
    };
    /**
     * Portrait counterpart of the list listener: pager positions are playlist indexes directly,
     * with no spacer to subtract.
     */
    private final BaseViewHolder.SimpleItemClickListener itemListener = new BaseViewHolder.SimpleItemClickListener() {
        @Override
        public void onClick(int position) {
            //set current item
            if (playItemAt(position, false)) {
                playCurrentItem();
            }
        }
    };
    /**
     * The flag is flipped before toggleFavourite runs, so toggleFavourite reads the new state:
     * true adds a record and false removes the existing one.
     */
    private final View.OnClickListener favouriteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isFavourite = !isFavourite;
            toggleFavourite(true);
        }
    };

    /**
     * Dispatches numeric service events: 1011 shows an error toast, 1012 runs resetPlayback, 1013
     * carries a position in the param extra, 1015 ends a seek, 1033 shows the buffer overlay, 1035
     * and 1036 mark the player paused, 1034 marks it playing, and 1092 reloads the queue in mode
     * 2. Other values are ignored.
     */
    @Override
    public void onServiceEvent(int value, Intent data) {
        if (value == 1011) {
            showAudioError();
        } else if (value == 1012) {
            resetPlayback();
        } else if (value == 1013) {
            // While ignoreUntilReady is set the first progress event runs resetPlayback, which
            // clears the flag, so only later events reach updateProgress.
            if (!ignoreUntilReady) {
                //progress update
                updateProgress(data.getStringExtra("param"));
            } else {
                resetPlayback();
            }
        } else if (value == 1015) {
            isSeeking = false;
        } else if (value == 1033) {
            setBuffering(true, true);
        } else if (value == 1035) {
            updatePlayPauseIcon(true, true);
        } else if (value == 1034) {
            updatePlayPauseIcon(false, true);
        } else if (value == 1036) {
            updatePlayPauseIcon(true, true);
        } else if (value == 1092) {
            // Only mode 2 reacts: loadPlaylist(true) reads the queue rather than the collection,
            // then the list selection and artwork follow its current index.
            if (app != null && app.getMusicMode() == 2) {
                loadPlaylist(true);
                if (playlist != null) {
                    syncSelection();
                    showCurrentItem(false);
                }
            }
        }
    }

    /**
     * The saved state is restored before loadPlaylist and playCurrentItem, so a recreated
     * activity does not resend a playlist that was already delivered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSystemUi();
        setupTransitions();
        setContentView(R.layout.music_player);
        //get settings from storage
        final PreferenceStore store = new PreferenceStore(this);
        isRepeat = store.getBoolean("music_player_repeat", false);
        isShuffle = store.getBoolean("music_player_shuffle", false);
        // The stored flags are copied into the shared app state so code outside this activity
        // reads the same repeat and shuffle values.
        app.setMusicRepeat(isRepeat);
        app.setMusicShuffle(isShuffle);
        // Media type 3 marks music as the active media; checkPlayerState and updateSeekMax compare
        // against it, and playCurrentItem sets it again.
        app.setMediaType((byte) 3);
        // Every command this activity sends goes through this sender on the AUDIO channel.
        commandSender = new ControlSender("AUDIO", app);
        if (savedInstanceState != null) {
            //pick up where left off
            playlistSent = savedInstanceState.getBoolean("playlist_sent");
            ignoreUntilReady = savedInstanceState.getBoolean("ignore_until_ready");
            currentAlbumId = savedInstanceState.getLong("current_album_id");
            currentImagePath = savedInstanceState.getString("current_image_path");
        }
        //load the playlist for the current playback mode
        loadPlaylist(false);
        //check intent
        final Intent intent = getIntent();
        // the track the TV went on to; the TV counts from the track at which the list sent to it starts
        final int track = app.getMusicOffset() + app.getMusicIndex();
        // A null intent skips both branches. Otherwise, for example, an offset of 10 and an index
        // of 2 give track 12, which becomes currentIndex in modes 0 and 3 only when the list holds
        // more than 12 items.
        if (intent != null) {
            // Operation 1 asks for fresh playback: clearing playlistSent makes playCurrentItem
            // send the whole playlist, and isBuffering makes the buffer overlay fade in with the
            // controls.
            if (intent.hasExtra("operation") &&
                    intent.getByteExtra("operation", (byte) 0) == 1) {
                isBuffering = true;
                playlistSent = false;
                playCurrentItem();
            } else if ((playbackMode == 0 || playbackMode == 3) && playlist != null && playlist.items != null
                    && track >= 0 && track < playlist.items.length) {
                // opened again (mini player, Home's card): a track list shows the track the TV went on to
                playlist.currentIndex = track;
            }
            // setIntent then replaces the intent with an empty one, so any later getIntent call in
            // this instance finds no operation or refresh extras.
            if (intent.hasExtra("audio:forcerefresh")) {
                forceRefresh = true;
            }
            //reset the intent
            setIntent(new Intent());
        }
        //hide the volume slider when connected
        if (app.getConnectionCount() > 0) {
            final RelativeLayout container = (RelativeLayout) findViewById(R.id.volume_container);
            if (container != null) {
                container.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets playbackMode and playlist from the app for the current music mode. Modes 0 and 3 use
     * the collection, mode 1 builds a source list, and mode 2 uses the queue when showPlaylist is
     * true, otherwise the collection. Modes 0, 1 and 3 also set the repeat mode to 0. Any other
     * mode leaves playlist with its previous value.
     */
    private void loadPlaylist(final boolean showPlaylist) {
        playbackMode = app.getMusicMode();
        if (playbackMode == 0 || playbackMode == 3) {
            playlist = app.getMusicCollection();
            app.setRepeatMode((byte) 0);
        } else if (playbackMode == 2) {
            if (showPlaylist) {
                playlist = app.getMusicQueue();
            } else {
                playlist = app.getMusicCollection();
            }
        } else if (playbackMode == 1) {
            playlist = app.buildMusicSource(this, true);
            app.setRepeatMode((byte) 0);
        }
    }

    /**
     * Only one of the two adapters is built for a given orientation, so either field may be null
     * here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pagerAdapter != null) {
            pagerAdapter.shutdown();
        }
        if (recyclerAdapter != null) {
            recyclerAdapter.shutdown();
        }
    }

    /**
     * Keeps the flags that stop a recreated activity from resending the playlist or showing stale
     * progress, plus the album id and path that cache the artwork lookup.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //store this when the app asks us to recreate
        outState.putBoolean("playlist_sent", playlistSent);
        outState.putBoolean("ignore_until_ready", ignoreUntilReady);
        outState.putLong("current_album_id", currentAlbumId);
        outState.putString("current_image_path", currentImagePath);
    }

    /*
        event triggers
     */
    public void onCustomBackHandle(View view) {
        // Takes a View so it can serve as a click handler, and follows the same path as the system
        // back key.
        onBackPressed();
    }

    /**
     * On Lollipop and later, prepareExit hides the controls and finishes through
     * finishWithTransition; older versions finish through the default back handling.
     */
    @Override
    public void onBackPressed() {
        //only finish at the end of the exit animation if 5+
        //otherwise finish immediately
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            prepareExit();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters: checkPlayerState may stop here, mode 2 reloads and reselects the collection,
     * the enter transition gets current colours, the top containers are pushed below the status
     * bar, then views are bound and sized. Controls are shown here only when no shared-element
     * transition will show them when it ends.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (checkPlayerState()) {
            //early termination
            return;
        }
        if (app.getMusicMode() == 2) {
            loadPlaylist(false);
            if (playlist != null) {
                if (pagerAdapter != null) {
                    pagerAdapter.selectPage(playlist.currentIndex, true,
                            app.isMusicPaused());
                } else if (recyclerAdapter != null) {
                    recyclerAdapter.setSelection(playlist.currentIndex,
                            true, app.isMusicPaused());
                }
            }
        }
        //update the shared element transition colours
        updateEnterTransition();
        final int statusBarHeight = LayoutUtils.getStatusBarHeight(getResources());
        if (statusBarHeight > 0) {
            RelativeLayout bufferContainer = (RelativeLayout) findViewById(R.id.music_player_buffer_container);
            topContainer = (RelativeLayout) findViewById(R.id.music_player_top_container);
            if (topContainer != null && bufferContainer != null) {
                topContainer.setY(statusBarHeight);
                bufferContainer.setY(statusBarHeight);
            }
        }
        final int[] size = LayoutUtils.getScreenSize(this, getWindowManager());
        if (size != null && size.length == 2) {
            screenWidth = size[0];
        }
        final boolean showTransition;
        // On Lollipop with a transition running and a layout spec present, showTransition is false
        // and the enter transition's end listener shows the controls instead, so they are not
        // animated twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !app.isTransitionRunning() || app.getMusicLayout() == null) {
            showTransition = true;
        } else {
            showTransition = false;
        }
        //assign views and properties to view variables
        bindViews();
        //update seekbar maximum in case a different song is now playing in the collection
        updateSeekMax();
        // updateSeekMax ran after bindViews so the seek bar it looks up already has its listener
        // and starting label.
        if (showTransition) {
            //transition items
            animateControls(true, true);
        }
    }

    /*
        Utilities
     */
    private boolean checkPlayerState() {
        // Returns true when onResume must stop: either music is not the active media, in which
        // case resumePlayback is called, or the playlist is empty, in which case the media type is
        // set to 0 and the activity finishes. With app null it returns false.
        if (app != null) {
            if (app.getMediaType() != 3) {
                resumePlayback();
                return true;
            }
            loadPlaylist(false);
            if (playlist == null || playlist.items == null ||
                    playlist.items.length == 0) {
                //nothing to play
                app.setMediaType((byte) 0);
                finish();
                return true;
            }
        }
        return false;
    }

    /**
     * Both artwork views are made visible and the controls are hidden at once, without animation,
     * before the shared-element return starts.
     */
    private void prepareExit() {
        final ImageView artworkView = (ImageView) findViewById(R.id.music_player_transition_artwork);
        if (artworkView != null && primaryArtwork != null) {
            //turn on artwork
            primaryArtwork.setVisibility(View.VISIBLE);
            artworkView.setVisibility(View.VISIBLE);
        }
        animateControls(false, false);
        finishWithTransition();
    }

    /**
     * Finishes plainly when there is no layout spec, when its orientation differs from the current
     * one, or when its item's album differs from the current item's album. Only otherwise does
     * finishAfterTransition run the shared-element return. A spec with a null item counts as
     * unchanged.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void finishWithTransition() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final AudioItemViews.LayoutSpec params = app.getMusicLayout();
            //check orientation
            boolean activeChanged = false;
            if (params == null || params.orientation != getOrientation()) {
                activeChanged = true;
            }
            if (!activeChanged && playlist != null && playlist.items != null &&
                    playlist.currentIndex < playlist.items.length) {
                if (params.item != null && params.item.albumId != playlist.items[playlist.currentIndex].albumId) {
                    //we are changing the top item because album id has changed
                    activeChanged = true;
                }
            }
            if (activeChanged) {
                //just finish regularly
                finish();
            } else {
                finishAfterTransition();
            }
        } else {
            finish();
        }
    }

    /**
     * Chooses the colour styles: those the app stored last, unless a transition is running or
     * forceRefresh is set, falling back to the layout spec's styles when either one is missing. It
     * then binds every view field, applies the theme, lays out the artwork and builds the list.
     * Views are bound before applyTheme because it uses currentInfoContainer and favouriteButton.
     */
    private void bindViews() {
        MediaAudioAdapter.ItemState secondaryItem = null;
        MediaAudioAdapter.ItemState primaryItem = null;
        final AudioItemViews.LayoutSpec params = app.getMusicLayout();
        if (!app.isTransitionRunning() && !forceRefresh) {
            secondaryItem = app.getSecondaryItemState();
            primaryItem = app.getPrimaryItemState();
        }
        if (primaryItem == null || secondaryItem == null) {
            if (params != null) {
                secondaryItem = params.secondaryStyle;
                primaryItem = params.primaryStyle;
            }
        }
        //set favourite state
        updateFavouriteState();
        refreshUi();
        topContainer = (RelativeLayout) findViewById(R.id.music_player_top_container);
        fadeContainer = (RelativeLayout) findViewById(R.id.music_player_fade_container);
        currentInfoContainer = (RelativeLayout) findViewById(R.id.music_player_current_info_container);
        currentInfoShiftContainer = (RelativeLayout) findViewById(R.id.music_player_current_info_shift_container);
        secondaryInfoContainer = (RelativeLayout) findViewById(R.id.music_player_secondary_info_container);
        songTitleView = (TextView) findViewById(R.id.music_player_current_song);
        artistAlbumView = (TextView) findViewById(R.id.music_player_current_artist_album);
        metaInfoView = (TextView) findViewById(R.id.music_player_current_meta_info);
        timeView = (TextView) findViewById(R.id.music_player_current_time);
        favouriteButton = (FloatingActionButton) findViewById(R.id.music_player_favourite_button);
        //get ui containers
        primaryArtwork = (ImageView) findViewById(R.id.music_player_primary_artwork);
        viewPager = (LockableViewPager) findViewById(R.id.music_player_view_pager);
        recyclerView = (SupportRecyclerView) findViewById(R.id.music_player_recyclerview);
        //seekbar
        final SeekBar seekBar = (SeekBar) findViewById(R.id.music_player_seek_bar);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        //update time label to set default value as 00:00
        updateTimeLabel(0, true);
        int topOffset = app.getTopOffset();
        if (secondaryItem != null && primaryItem != null) {
            applyTheme(primaryItem, secondaryItem, false, true, true);
        }
        // The top offset is used only when a layout spec exists; it only affects the landscape
        // artwork top, which is 56 dp plus this value.
        layoutArtwork(true, (params != null && topOffset > 0) ? topOffset : 0);
        setupPlaylist();
        //reset refresh
        forceRefresh = false;
    }

    /**
     * Expects playlist.currentIndex to index items, and does nothing if the screen size is unavailable.
     * Source type 0 items get their artwork path from the album id, reusing the cached path when the
     * album matches. Other source types carry the path in artwork. With no path the placeholder icon is
     * shown.
     */
    private void layoutArtwork(final boolean configure, final int y) {
        final Resources resources = getResources();
        final int orientation = resources.getConfiguration().orientation;
        final boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        final int[] size = LayoutUtils.getScreenSize(this, getWindowManager());
        if (size != null && size.length == 2) {
            // In landscape, navBarMode 1 uses a 56 dp side margin instead of 16 dp for the artwork
            // and list.
            final boolean leftAlign = navBarMode == 1;
            String imagePath = null;
            if (playlist.items[playlist.currentIndex].sourceType == 0) {
                if (currentAlbumId == playlist.items[playlist.currentIndex].albumId && currentImagePath != null) {
                    //reuse the known path instead of resolving it again
                    imagePath = currentImagePath;
                } else {
                    imagePath = app.getAlbumArtPath(playlist.items[playlist.currentIndex].albumId);
                }
            } else {
                //get the item image path from the path
                imagePath = playlist.items[playlist.currentIndex].artwork;
            }
            // The album id is updated even when the path came from artwork, so the next source type 0
            // lookup compares against this item.
            currentAlbumId = playlist.items[playlist.currentIndex].albumId;
            final ImageView primaryImageView = (ImageView) findViewById(R.id.music_player_primary_artwork);
            final ImageView secondaryImageView = (ImageView) findViewById(R.id.music_player_transition_artwork);
            int width = 0;
            int height = 0;
            //layout image views
            if (isLandscape) {
                width = (int) getResources().getDimension(R.dimen.music_player_artwork_size_landscape);
                height = width;
            } else {
                //set width and then height
                width = size[0];
                // Portrait artwork is as wide as the screen. If dpToPx(16) is 48 and dpToPx(56) is
                // 168, a 1080 px wide screen gives a height of 1080 + 48 - 168 = 960 without a
                // bottom panel and 1128 with one.
                height = width + dpToPx(16) - (hasBottomPanel() ? 0 : dpToPx(56));
            }
            if (configure) {
                final RelativeLayout.LayoutParams primaryParams = new RelativeLayout.LayoutParams(width, height);
                final RelativeLayout.LayoutParams secondaryParams = new RelativeLayout.LayoutParams(width, height);
                primaryImageView.setLayoutParams(primaryParams);
                secondaryImageView.setLayoutParams(secondaryParams);
                final float startHorizontal = dpToPx(16);
                final float startTop = dpToPx(32);
                final float recycleTop = dpToPx(56);
                final float startTopYArtshift = dpToPx(56) + y;
                //layout artwork
                if (isLandscape) {
                    // The list leaves the side margin on both edges: a 1920 px screen with a 48 px
                    // margin gives 1824 px, less the navigation bar width on small landscape
                    // screens.
                    int recyclerWidth = size[0] - (int) ((leftAlign ? recycleTop : startHorizontal) * 2.0f);
                    if (isSmallScreenLandscape(resources, orientation)) {
                        recyclerWidth -= getNavBarWidth();
                    }
                    // The list height subtracts the top offset y, 112 dp, the navigation bar
                    // height, and a further 32 dp when there is no bottom panel.
                    int recyclerHeight = size[1] - y - dpToPx(112) - getNavBarHeight() - (hasBottomPanel() ? 0 : (int) startTop);
                    final int recyclerX = (int) (leftAlign ? recycleTop : startHorizontal);
                    primaryImageView.setX(recyclerX);
                    secondaryImageView.setX(recyclerX);
                    primaryImageView.setY(startTopYArtshift);
                    secondaryImageView.setY(startTopYArtshift);
                    recyclerView.setX(recyclerX);
                    final RelativeLayout.LayoutParams recyclerParams = new RelativeLayout.LayoutParams(recyclerWidth, recyclerHeight);
                    recyclerView.setLayoutParams(recyclerParams);
                }
            }
            //set the image path to get artwork
            if (imagePath != null) {
                //process image load
                loadArtwork(imagePath, false, false);
            } else {
                //no artwork, set placeholder resource
                AudioItemViews.applyThumbResource(getResources(), primaryImageView, getPlaceholderIcon());
            }
        }
    }

    /**
     * Reads app.getMusicCollection(), not this.playlist; the two can differ in mode 2. Source type 3 gives
     * the cloud placeholder and source type 2 the USB placeholder.
     */
    private boolean isCloudTrack() {
        final MediaQuery.Collection set = app.getMusicCollection();
        return (set != null && set.items != null && set.currentIndex >= 0 && set.currentIndex < set.items.length &&
                set.items[set.currentIndex].sourceType == 3);
    }

    private boolean isUsbTrack() {
        final MediaQuery.Collection set = app.getMusicCollection();
        return (set != null && set.items != null && set.currentIndex >= 0 && set.currentIndex < set.items.length &&
                set.items[set.currentIndex].sourceType == 2);
    }

    /**
     * Cloud is checked before USB; any other source type gets the generic audio icon.
     */
    private int getPlaceholderIcon() {
        return isCloudTrack() ? R.drawable.cloud_xl : (isUsbTrack() ? R.drawable.usb_xl : R.drawable.audio_xl);
    }

    /**
     * Shows the placeholder icon at 72 dp in one of the two artwork views. With slide set and a
     * slot already in use it flips the slot and slides the views; otherwise it fills the current
     * slot's view, hides the other view and makes the shown one visible. Clearing currentImagePath
     * makes the next real path count as a change.
     */
    private void showPlaceholderArtwork(final boolean slide, final boolean reverse) {
        final byte currentDrawable = artworkSlot;
        int artworkSize = dpToPx(72);
        ImageView nextImage;
        ImageView currentImage;
        if (currentDrawable != 0 && slide) {
            //shift
            artworkSlot = (currentDrawable == 1) ? (byte) 2 : (byte) 1;
            currentImage = (ImageView) findViewById((artworkSlot == 1) ? R.id.music_player_transition_artwork : R.id.music_player_primary_artwork);
            nextImage = (ImageView) findViewById((artworkSlot != 1) ? R.id.music_player_transition_artwork : R.id.music_player_primary_artwork);
            //assign drawable resource
            AudioItemViews.applyThumb(getResources(), nextImage, artworkSize, getPlaceholderIcon());
            slideArtwork(currentImage, nextImage, reverse);
        } else {
            // A first call picks slot 1, which puts the image into the primary artwork view and
            // hides the transition view.
            artworkSlot = (currentDrawable == 0) ? (byte) 1 : currentDrawable;
            currentImage = (ImageView) findViewById((artworkSlot == 1) ? R.id.music_player_transition_artwork : R.id.music_player_primary_artwork);
            nextImage = (ImageView) findViewById((artworkSlot != 1) ? R.id.music_player_transition_artwork : R.id.music_player_primary_artwork);
            //assign drawable resource
            AudioItemViews.applyThumb(getResources(), nextImage, artworkSize, getPlaceholderIcon());
            //hide the other image
            currentImage.setVisibility(View.GONE);
            if (nextImage.getVisibility() != View.VISIBLE) {
                nextImage.setVisibility(View.VISIBLE);
            }
        }
        //set state to empty
        currentImagePath = null;
    }

    /**
     * Uses the same slot handling as showPlaceholderArtwork but loads str through ImageLoader at
     * the screen width. A null or empty path, or no screen size, falls back to the placeholder.
     * currentImagePath is set before loading, so showCurrentItem treats this path as already
     * shown.
     */
    private void loadArtwork(final String str, final boolean slide, final boolean reverse) {
        final byte currentDrawable = artworkSlot;
        final int[] size = LayoutUtils.getScreenSize(this, getWindowManager());
        if (str != null && str.length() > 0 && size != null && size.length == 2) {
            ImageView nextImage;
            ImageView currentImage;
            currentImagePath = str;
            if (currentDrawable != 0 && slide) {
                //shift
                artworkSlot = (currentDrawable == 1) ? (byte) 2 : (byte) 1;
                currentImage = (ImageView) findViewById((artworkSlot == 1) ? R.id.music_player_transition_artwork : R.id.music_player_primary_artwork);
                nextImage = (ImageView) findViewById((artworkSlot != 1) ? R.id.music_player_transition_artwork : R.id.music_player_primary_artwork);
                nextImage.setPadding(0, 0, 0, 0);
                //load image
                final ImageLoader imageLoader = new ImageLoader(this, false);
                final ImageView finalCurrentImage = currentImage;
                final ImageView finalNextImage = nextImage;
                // When sliding, the slide starts from the load callback, so the outgoing image
                // stays in place until the new bitmap has arrived.
                imageLoader.DisplayImage(str, finalNextImage, size[0], new ImageLoader.OnImageLoadedListener() {
                    @Override
                    public void onImageLoaded(ImageView imageView, Bitmap bitmap) {
                        //slide next image in
                        slideArtwork(finalCurrentImage, finalNextImage, reverse);
                    }
                }, false);
            } else {
                artworkSlot = (currentDrawable == 0) ? (byte) 1 : currentDrawable;
                currentImage = (ImageView) findViewById((artworkSlot == 1) ? R.id.music_player_transition_artwork : R.id.music_player_primary_artwork);
                nextImage = (ImageView) findViewById((artworkSlot != 1) ? R.id.music_player_transition_artwork : R.id.music_player_primary_artwork);
                //load into image loader
                nextImage.setPadding(0, 0, 0, 0);
                final ImageLoader imageLoader = new ImageLoader(this, false);
                imageLoader.DisplayImage(str, nextImage, size[0], null, false);
                //hide the other image
                currentImage.setVisibility(View.GONE);
                if (nextImage.getVisibility() != View.VISIBLE) {
                    nextImage.setVisibility(View.VISIBLE);
                }
            }
        } else {
            showPlaceholderArtwork(slide, reverse);
        }
    }

    /**
     * Landscape has no sliding artwork views; the list header is rebound with the current item
     * instead. In portrait both views move horizontally by one screen width.
     */
    private void slideArtwork(final ImageView currentImage, final ImageView nextImage, final boolean forcedTransition) {
        if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            if (playlist != null && playlist.items != null &&
                    playlist.items.length > 0 && playlist.currentIndex < playlist.items.length) {
                bindRecyclerHeader(true, playlist.items[playlist.currentIndex], primaryColor, isDarkSecondary);
            }
        } else {
            //portrait mode requires animation
            final int[] size = LayoutUtils.getScreenSize(this, getWindowManager());
            if (size != null && size.length == 2) {
                //play the animation out of the left or right
                if (forcedTransition) {
                    // With forcedTransition the outgoing view gets 0 and +width and the incoming
                    // view -width and 0; the other branch passes the same values with the signs
                    // swapped.
                    final float curToY = -size[0];
                    final float nextFromY = size[0];
                    final float nextToY = 0;
                    Animations.x(currentImage, 0, nextFromY, null, uiTheme.shortAnimTime, uiTheme);
                    Animations.x(nextImage, curToY, nextToY, null, uiTheme.shortAnimTime, uiTheme);
                } else {
                    final float curToY = size[0];
                    final float nextFromY = -size[0];
                    Animations.x(currentImage, 0, nextFromY, null, uiTheme.shortAnimTime, uiTheme);
                    Animations.x(nextImage, curToY, 0, null, uiTheme.shortAnimTime, uiTheme);
                }
            }
        }
    }

    /**
     * Returns true when the current track is source type 1, 2 or 3, and in that case also hides the
     * favourite button. Callers show the button only when it returns false.
     */
    private boolean isRemoteTrack() {
        final MediaQuery.Collection audioSet = app.getMusicCollection();
        final boolean valid = audioSet != null && audioSet.items != null && audioSet.currentIndex >= 0 &&
                audioSet.currentIndex < audioSet.items.length &&
                (audioSet.items[audioSet.currentIndex].sourceType == 1 ||
                        audioSet.items[audioSet.currentIndex].sourceType == 2 ||
                        audioSet.items[audioSet.currentIndex].sourceType == 3);
        if (valid) {
            //network, usb and cloud items can't be favourites
            if (favouriteButton == null) {
                favouriteButton = (FloatingActionButton) findViewById(R.id.music_player_favourite_button);
            }
            if (favouriteButton != null) {
                favouriteButton.setVisibility(View.GONE);
            }
        }
        return valid;
    }

    /**
     * Recolours the whole player from two item styles. The hasArtwork flags choose dark or light
     * icons and text; animate cross-fades only the groups whose flag changed, and the background
     * colours animate only when a colour changed. It restyles the favourite button, control icons
     * and seek bars, refreshes the track text if asked, and stores both styles in the app. Nothing
     * happens when either style is null.
     */
    private void applyTheme(final MediaAudioAdapter.ItemState primaryStyle, final MediaAudioAdapter.ItemState secondaryStyle,
                            final boolean animate, final boolean updateInfo,
                            final boolean fastMode) {
        if (primaryStyle != null && secondaryStyle != null) {
            // These compare the old flags with the incoming styles before the flags are
            // overwritten below.
            final boolean primaryArtworkChanged = animate && isDarkPrimary != primaryStyle.hasArtwork;
            final boolean secondaryArtworkChanged = animate && isDarkSecondary != secondaryStyle.hasArtwork;
            final boolean isLandscapeMode = getOrientation() == Configuration.ORIENTATION_LANDSCAPE;
            final int origPrimary = primaryColor;
            final int origSecondary = secondaryColor;
            boolean animatePrimaryColor = false;
            //landscape uses the secondary style for the top controls
            isDarkPrimary = isLandscapeMode ? secondaryStyle.hasArtwork : primaryStyle.hasArtwork;
            isDarkSecondary = secondaryStyle.hasArtwork;
            // Both background colours come from the secondary style; from the primary style only
            // hasArtwork is read, for the portrait top controls and the status bar tint.
            primaryColor = secondaryStyle.primaryColor;
            secondaryColor = secondaryStyle.positiveColor;
            if (primaryColor != origPrimary) {
                animatePrimaryColor = true;
            }
            if (secondaryColor != origSecondary) {
                animatePrimaryColor = true;
            }
            if (!animate || !animatePrimaryColor) {
                animatePrimaryColor = false;
            }
            final RelativeLayout backgroundContainer = (RelativeLayout) findViewById(R.id.music_player_transition_background);
            final RelativeLayout controlsContainer = (RelativeLayout) findViewById(R.id.music_player_controls_container);
            final ImageView backButton = (ImageView) findViewById(R.id.music_player_back_button);
            final ImageView playlistButton = (ImageView) findViewById(R.id.music_player_playlist_button);
            final ImageView nextButton = (ImageView) findViewById(R.id.music_player_next_item);
            final ImageView previousButton = (ImageView) findViewById(R.id.music_player_previous_item);
            final ImageView volumeOffButton = (ImageView) findViewById(R.id.volume_zero);
            final ImageView volumeOnButton = (ImageView) findViewById(R.id.volume_full);
            final TextView bufferingText = (TextView) findViewById(R.id.music_player_buffer_text);
            final TextView currentSongText = (TextView) findViewById(R.id.music_player_current_song);
            final TextView artistAlbumText = (TextView) findViewById(R.id.music_player_current_artist_album);
            final TextView metaText = (TextView) findViewById(R.id.music_player_current_meta_info);
            final TextView timeText = (TextView) findViewById(R.id.music_player_current_time);
            final TextView secondaryArtistText = (TextView) findViewById(R.id.music_player_secondary_info_artist);
            final TextView secondaryAlbumText = (TextView) findViewById(R.id.music_player_secondary_info_album);
            //icons
            final Resources resources = getResources();
            final int primaryDark = ViewHelper.getColorCompat(resources, R.color.secondary_black);
            final int primaryLight = ViewHelper.getColorCompat(resources, R.color.primary_white);
            if (primaryArtworkChanged) {
                Animations.drawableTransition(this, backButton, isDarkPrimary ? R.drawable.back_dark : R.drawable.back,
                        null, uiTheme.shortAnimTime, uiTheme);
                if (!isLandscapeMode && playlistButton != null) {
                    Animations.drawableTransition(this, playlistButton, isDarkPrimary ? R.drawable.playlist_dark : R.drawable.playlist,
                            null, uiTheme.shortAnimTime, uiTheme);
                }
                // Animated text goes from the old shade to the new one: when the top flag becomes
                // dark, the colour moves from light to dark.
                Animations.textColor(bufferingText, isDarkPrimary ? primaryLight : primaryDark, isDarkPrimary ? primaryDark : primaryLight,
                        uiTheme.shortAnimTime, uiTheme);
                Animations.textColor(secondaryAlbumText, isDarkPrimary ? primaryLight : primaryDark, isDarkPrimary ? primaryDark : primaryLight,
                        uiTheme.shortAnimTime, uiTheme);
                Animations.textColor(secondaryArtistText, isDarkPrimary ? primaryLight : primaryDark, isDarkPrimary ? primaryDark : primaryLight,
                        uiTheme.shortAnimTime, uiTheme);
            } else {
                backButton.setImageResource(isDarkPrimary ? R.drawable.back_dark : R.drawable.back);
                if (!isLandscapeMode && playlistButton != null) {
                    playlistButton.setImageResource(isDarkPrimary ? R.drawable.playlist_dark : R.drawable.playlist);
                }
                bufferingText.setTextColor(isDarkPrimary ? primaryDark : primaryLight);
                secondaryAlbumText.setTextColor(isDarkPrimary ? primaryDark : primaryLight);
                secondaryArtistText.setTextColor(isDarkPrimary ? primaryDark : primaryLight);
            }
            if (secondaryArtworkChanged) {
                Animations.drawableTransition(this, nextButton, isDarkSecondary ? R.drawable.media_next_dark : R.drawable.media_next,
                        null, uiTheme.shortAnimTime, uiTheme);
                Animations.drawableTransition(this, previousButton, isDarkSecondary ? R.drawable.media_previous_dark : R.drawable.media_previous,
                        null, uiTheme.shortAnimTime, uiTheme);
                Animations.drawableTransition(this, volumeOnButton, isDarkSecondary ? R.drawable.volume_dark : R.drawable.volume,
                        null, uiTheme.shortAnimTime, uiTheme);
                Animations.drawableTransition(this, volumeOffButton, isDarkSecondary ? R.drawable.volume_off_dark : R.drawable.volume_off,
                        null, uiTheme.shortAnimTime, uiTheme);
                Animations.textColor(currentSongText, isDarkSecondary ? primaryLight : primaryDark, isDarkSecondary ? primaryDark : primaryLight,
                        uiTheme.shortAnimTime, uiTheme);
                Animations.textColor(artistAlbumText, isDarkSecondary ? primaryLight : primaryDark, isDarkSecondary ? primaryDark : primaryLight,
                        uiTheme.shortAnimTime, uiTheme);
                Animations.textColor(metaText, isDarkSecondary ? primaryLight : primaryDark, isDarkSecondary ? primaryDark : primaryLight,
                        uiTheme.shortAnimTime, uiTheme);
                Animations.textColor(timeText, isDarkSecondary ? primaryLight : primaryDark, !isDarkSecondary ? primaryLight : primaryDark,
                        uiTheme.shortAnimTime, uiTheme);
            } else {
                nextButton.setImageResource(isDarkSecondary ? R.drawable.media_next_dark : R.drawable.media_next);
                previousButton.setImageResource(isDarkSecondary ? R.drawable.media_previous_dark : R.drawable.media_previous);
                currentSongText.setTextColor(isDarkSecondary ? primaryDark : primaryLight);
                artistAlbumText.setTextColor(isDarkSecondary ? primaryDark : primaryLight);
                metaText.setTextColor(isDarkSecondary ? primaryDark : primaryLight);
                timeText.setTextColor(!isDarkSecondary ? primaryLight : primaryDark);
                volumeOnButton.setImageResource(isDarkSecondary ? R.drawable.volume_dark : R.drawable.volume);
                volumeOffButton.setImageResource(isDarkSecondary ? R.drawable.volume_off_dark : R.drawable.volume_off);
            }
            //backgrounds
            if (animatePrimaryColor) {
                Animations.backgroundColor(backgroundContainer, origSecondary, secondaryColor, uiTheme.shortAnimTime, uiTheme);
                Animations.backgroundColor(currentInfoContainer, origPrimary, primaryColor, uiTheme.shortAnimTime, uiTheme);
            } else {
                backgroundContainer.setBackgroundColor(secondaryColor);
                currentInfoContainer.setBackgroundColor(primaryColor);
            }
            //theme favourite button and seekbar
            final ThumbnailCache.ColorScheme theme = ThumbnailCache.paletteFor(getResources(), secondaryStyle.style);
            if (isLandscapeMode) {
                if (animatePrimaryColor) {
                    Animations.backgroundColor(controlsContainer, origPrimary, primaryColor, uiTheme.shortAnimTime, uiTheme);
                } else {
                    controlsContainer.setBackgroundColor(primaryColor);
                }
            }
            if (!isLandscapeMode && !isRemoteTrack()) {
                if (animatePrimaryColor) {
                    Animations.floatingActionButtonColor(favouriteButton, new int[]{theme.primaryColor,
                            theme.positiveColor, theme.negativeColor}, uiTheme.shortAnimTime, uiTheme);
                } else {
                    ViewHelper.styleButton(favouriteButton, new int[]{theme.primaryColor, theme.positiveColor,
                            theme.negativeColor}, null, null);
                }
                updateFavouriteIcon();
                favouriteButton.setOnClickListener(favouriteListener);
            } else {
                //no favourite button in landscape
                favouriteButton.setVisibility(View.GONE);
            }
            //apply shuffle, repeat, play/pause icons
            updateShuffleIcon(true, animate);
            updateRepeatIcon(true, animate);
            updatePlayPauseIcon(false, animate);
            //apply seek bar color
            applyControlColors(primaryArtworkChanged && secondaryArtworkChanged, theme, fastMode);
            if (updateInfo) {
                updateTrackInfo();
            }
            // The status bar tint follows the primary style in both orientations.
            setStatusBarColor(primaryStyle.hasArtwork);
            // Stored so a later bindViews, when no transition is running, can reapply the same
            // styles.
            app.setPrimaryItemState(primaryStyle);
            app.setSecondaryItemState(secondaryStyle);
        }
    }

    /**
     * Uses a faint black status bar (alpha 0x22) when the flag is true and a fully transparent one
     * otherwise; any exception from the window call is swallowed.
     */
    private void setStatusBarColor(final boolean hasColoredArtwork) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setStatusBarColor(hasColoredArtwork ? 0x22000000 : 0x00000000);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Fills in the title, artist and album lines for the current item. It does nothing unless the
     * views and playlist exist and currentIndex is in range.
     */
    private void updateTrackInfo() {
        if (songTitleView != null && artistAlbumView != null && metaInfoView != null && playlist != null) {
            final int itemIndex = playlist.currentIndex;
            if (playlist.items != null && itemIndex >= 0 && itemIndex < playlist.items.length) {
                MediaQuery.MediaItem currentItem = playlist.items[itemIndex];
                if (currentItem != null) {
                    String artist = null;
                    String album = null;
                    final Resources resources = getResources();
                    if (currentItem.sourceType == 0) {
                        if (currentItem.artistName == null || currentItem.artistName.length() == 0 ||
                                currentItem.albumName == null || currentItem.albumName.length() == 0) {
                            //try to source artist info from loader using item's album id
                            if (currentItem.albumId >= 0) {
                                // Query type 6 is run with the album id, and the first result's
                                // names are written into the item itself, which the playlist
                                // shares, so later calls read them from there.
                                MediaQuery.MediaItem[] result = MediaQuery.loadItems(this, (byte) 6,
                                        currentItem.albumId, true);
                                if (result != null && result.length > 0) {
                                    currentItem.artistName = result[0].artistName;
                                    currentItem.albumName = result[0].albumName;
                                }
                            }
                        }
                    } else if (currentItem.sourceType == 1) {
                        // Items of source types 1, 2 and 3 get their album name replaced with a source
                        // label on every call.
                        currentItem.albumName = resources.getString(R.string.network_media);
                    } else if (currentItem.sourceType == 3) {
                        // Subtitles dpb and sky choose the two cloud labels; any other non-null
                        // subtitle leaves albumName as it was.
                        if (currentItem.subtitle != null) {
                            if (currentItem.subtitle.equals("dpb")) {
                                currentItem.albumName = resources.getString(R.string.dropbox_media);
                            } else if (currentItem.subtitle.equals("sky")) {
                                currentItem.albumName = resources.getString(R.string.onedrive_media);
                            }
                        } else {
                            currentItem.albumName = resources.getString(R.string.network_media);
                        }
                    } else if (currentItem.sourceType == 2) {
                        currentItem.albumName = resources.getString(R.string.usb_media);
                    }
                    final String title = currentItem.title;
                    String primaryText = null;
                    // With artist A and album B the combined line reads A - B; with only one name
                    // that name is used; with neither, the unknown artist string.
                    if (currentItem.artistName == null && currentItem.albumName == null) {
                        primaryText = getResources().getString(R.string.unknown_artist);
                    } else if (currentItem.artistName != null && currentItem.albumName != null) {
                        primaryText = currentItem.artistName + " - " + currentItem.albumName;
                        artist = currentItem.artistName;
                        album = currentItem.albumName;
                    } else if (currentItem.artistName != null) {
                        primaryText = currentItem.artistName;
                        artist = currentItem.artistName;
                    } else {
                        primaryText = currentItem.albumName;
                        album = currentItem.albumName;
                    }
                    // Landscape shows the album on the first line and the artist on the second;
                    // portrait shows the title and the combined line.
                    if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                        songTitleView.setText(album != null ? album : "");
                        artistAlbumView.setText(artist != null ? artist : "");
                    } else {
                        songTitleView.setText(title != null ? title : "");
                        artistAlbumView.setText(primaryText);
                    }
                    final TextView albumTextView = (TextView) findViewById(R.id.music_player_secondary_info_album);
                    final TextView artistTextView = (TextView) findViewById(R.id.music_player_secondary_info_artist);
                    // When only one name is known it goes into the album view and the artist view
                    // is cleared; with neither, both views keep their previous text.
                    if (artist != null && album != null) {
                        artistTextView.setText(artist);
                        albumTextView.setText(album);
                    } else if (artist != null) {
                        albumTextView.setText(artist);
                        artistTextView.setText("");
                    } else if (album != null) {
                        albumTextView.setText(album);
                        artistTextView.setText("");
                    }
                    //load the year metadata in the background
                    if (currentItem.sourceType == 0) {
                        // The metadata read for source type 0 items runs on a new single-thread
                        // executor. The result is posted back through a Handler made here, so the
                        // view is updated on this thread.
                        final TextUpdater bridge = new TextUpdater() {
                            @Override
                            public void onTextUpdate(TextView textView, String result) {
                                setTextOrEmpty(textView, result);
                            }
                        };
                        final MetadataTextLoader loader = new MetadataTextLoader(new Handler(), metaInfoView, currentItem.path, bridge);
                        // Each call makes its own executor for one task; shutdown lets that task
                        // finish and then ends the thread.
                        final ExecutorService executor = Executors.newSingleThreadExecutor();
                        executor.execute(loader);
                        executor.shutdown();
                    } else {
                        setTextOrEmpty(metaInfoView, "");
                    }
                }
            }
        }
    }

    private void setTextOrEmpty(final TextView textView, final String value) {
        if (textView != null) {
            textView.setText((value == null) ? "" : value);
        }
    }

    /**
     * Tints the buffering spinner, the seek bar and the volume bar, on Lollipop and later only.
     * Without animation, or in fastMode, colours are set directly; otherwise they animate from the
     * stored colours. The stored colours and isDarkVolume are updated at the end, so the next call
     * starts from these.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyControlColors(final boolean animate, final ThumbnailCache.ColorScheme style, final boolean fastMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //buffer
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.music_player_buffering);
            //seekbar
            final SeekBar seekBar = (SeekBar) findViewById(R.id.music_player_seek_bar);
            final SeekBar volumeBar = (SeekBar) findViewById(R.id.volume_seekbar);
            final Resources resources = getResources();
            //mark first tint
            if (seekColor == 0) {
                // On the first call the start colours equal the targets, so the first seek bar
                // animation has no jump.
                seekColor = style.primaryColor;
                seekSecondaryColor = style.negativeColor;
            }
            // applyTheme passes animate only when both artwork flags changed, so in most changes
            // the colours are set directly here.
            if (!animate || fastMode) {
                ViewHelper.tintProgressBar(progressBar, ViewHelper.getColorCompat(resources,
                        isDarkPrimary ? R.color.secondary_black : R.color.primary_white));
                // negativeColor is passed first and primaryColor second, the same order the
                // animated branch uses for its target colours.
                ViewHelper.tintSeekBar(seekBar, style.negativeColor, style.primaryColor);
                int secondaryTrackColor = ViewHelper.getColorCompat(resources,
                        isDarkSecondary ? R.color.volume_dark_background : R.color.secondary_white);
                int secondaryThumbColor = ViewHelper.getColorCompat(resources,
                        isDarkSecondary ? R.color.volume_dark_primary : R.color.primary_white);
                ViewHelper.tintSeekBar(volumeBar, secondaryTrackColor, secondaryThumbColor);
            } else {
                Animations.progressBarColor(progressBar,
                        ViewHelper.getColorCompat(resources, isDarkPrimary ? R.color.primary_white : R.color.secondary_black),
                        ViewHelper.getColorCompat(resources, isDarkPrimary ? R.color.secondary_black : R.color.primary_white),
                        uiTheme.shortAnimTime, uiTheme);
                Animations.seekBarColor(seekBar, seekSecondaryColor, seekColor, style.negativeColor, style.primaryColor, uiTheme.shortAnimTime, uiTheme);
                // The volume bar animates only when its dark flag differs from the one used for
                // its last tint.
                if (isDarkSecondary != isDarkVolume) {
                    Animations.seekBarColor(volumeBar,
                            ViewHelper.getColorCompat(resources, isDarkVolume ?
                                    R.color.volume_dark_background : R.color.secondary_white),
                            ViewHelper.getColorCompat(resources, isDarkVolume ?
                                    R.color.volume_dark_primary : R.color.primary_white),
                            ViewHelper.getColorCompat(resources, isDarkSecondary ?
                                    R.color.volume_dark_background : R.color.secondary_white),
                            ViewHelper.getColorCompat(resources, isDarkSecondary ?
                                    R.color.volume_dark_primary : R.color.primary_white),
                            uiTheme.shortAnimTime, uiTheme);
                }
            }
            //set flag
            isDarkVolume = isDarkSecondary;
            seekSecondaryColor = style.negativeColor;
            seekColor = style.primaryColor;
        }
    }

    /**
     * Landscape builds the recycler list and portrait the pager; each builder checks the
     * orientation again.
     */
    private void setupPlaylist() {
        if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            openItemsInRecycler();
        } else {
            setupPagerAdapter();
        }
    }

    /**
     * Rebuilds the landscape adapter with a spacer item first, so list positions are playlist
     * indexes plus one. The adapter and header are created only when the layout spec has an item,
     * and the header takes its colour and dark flag from the spec's secondary style.
     */
    private void openItemsInRecycler() {
        if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            //populate recycler view
            if (recyclerAdapter != null) {
                recyclerAdapter.shutdown();
            }
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            if (playlist.items != null && playlist.items.length > 0) {
                //insert a new item at the start
                MediaQuery.MediaItem[] landscapeItems = new MediaQuery.MediaItem[playlist.items.length + 1];
                landscapeItems[0] = new MediaQuery.MediaItem();//spacer
                landscapeItems[0].enabled = true;
                // For three items the adapter gets four: the spacer at position 0 and items 0 to 2
                // at positions 1 to 3.
                System.arraycopy(playlist.items, 0, landscapeItems, 1, playlist.items.length);
                final AudioItemViews.LayoutSpec params = app.getMusicLayout();
                MediaQuery.MediaItem currentItem = null;
                // setHeader (through bindRecyclerHeader) returns the header listener that animateControls
                // calls once the list is shown.
                if (params != null && params.item != null) {
                    currentItem = params.item;
                    recyclerAdapter = new MediaAudioAdapter(this, landscapeItems, (byte) 4,
                            recyclerItemListener);
                    //set current item
                    recyclerAdapter.setSelection(playlist.currentIndex, false, app.isMusicPaused());
                    recyclerAdapter.setPlaybackState(true, app.isMusicPaused(), -1);
                    bindRecyclerHeader(false, currentItem, params.secondaryStyle.primaryColor, params.secondaryStyle.hasArtwork);
                    recyclerView.setItemAnimator(null);
                    recyclerView.setAdapter(recyclerAdapter);
                }
            }
        }
    }

    /**
     * Moves the list selection to playlist.currentIndex, adding 1 for the landscape spacer. It does
     * nothing when currentIndex is past the end.
     */
    private void syncSelection() {
        if (playlist != null && playlist.items != null && playlist.currentIndex < playlist.items.length) {
            if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                //recycler items are shifted by the spacer; the adapter adds it to the selection
                final int position = playlist.currentIndex + 1;
                if (recyclerAdapter != null) {
                    recyclerAdapter.setSelection(playlist.currentIndex, true, app.isMusicPaused());
                }
                if (layoutManager != null && recyclerView != null) {
                    // The scroll target uses the shifted position so the selected row, not the
                    // spacer, comes into view.
                    layoutManager.smoothScrollToPosition(recyclerView, null, position);
                }
            } else if (pagerAdapter != null) {
                pagerAdapter.selectPage(playlist.currentIndex, true, app.isMusicPaused());
            }
        }
    }

    /**
     * Pushes a changed playlist to the list: landscape rebuilds the recycler, and portrait reuses
     * the pager through setConfig when it exists or creates it otherwise.
     */
    private void refreshPlaylist() {
        if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            openItemsInRecycler();
        } else if (pagerAdapter != null) {
            pagerAdapter.setConfig(playlist);
            pagerAdapter.selectPage(playlist.currentIndex, true, app.isMusicPaused());
        } else {
            setupPagerAdapter();
        }
    }

    /**
     * Takes the finished queue item from the app; only when it exists and is an audio category
     * does playlist switch to the queue and the list refresh.
     */
    private void reloadPlaybackCollection() {
        final MediaItem record = app.takeFinishedQueueItem();
        if (record != null && MediaSourceHelper.isAudioCategory(record.type)) {
            playlist = app.getMusicQueue();
            refreshPlaylist();
        }
    }

    /**
     * Builds the landscape header texts: both names, one name, or the unknown artist label when
     * neither is known. update true refreshes the existing header; false creates it and keeps the
     * returned listener. Both use currentImagePath, so the artwork path must be set first, and
     * recyclerAdapter must exist.
     */
    private void bindRecyclerHeader(final boolean update, final MediaQuery.MediaItem item, final int color,
                                  final boolean isDark) {
        String album = null;
        final Resources resources = getResources();
        String artist;
        if (item.artistName == null && item.albumName == null) {
            artist = resources.getString(R.string.unknown_artist);
        } else if (item.artistName != null && item.albumName != null) {
            artist = item.artistName;
            album = item.albumName;
        } else if (item.artistName != null) {
            artist = item.artistName;
        } else {
            album = item.albumName;
            artist = null;
        }
        if (update) {
            recyclerAdapter.updateHeader(color, currentImagePath,
                    (int) resources.getDimension(R.dimen.music_player_artwork_size_landscape), isDark, album, artist);
        } else {
            headerListener = recyclerAdapter.setHeader(color, currentImagePath,
                    (int) resources.getDimension(R.dimen.music_player_artwork_size_landscape), isDark, album, artist);
        }
    }

    /**
     * Portrait only: replaces the pager adapter, selects the current page without animation and
     * attaches a page listener. Scrolling drives applyPageOffset, and a selection passes the
     * current index to setState with false for page 0 and true for any other page.
     */
    private void setupPagerAdapter() {
        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            //pager adapter
            if (pagerAdapter != null) {
                pagerAdapter.shutdown();
            }
            pagerAdapter = new MusicPagerAdapter(this, playlist, itemListener);
            pagerAdapter.selectPage(playlist.currentIndex, false, app.isMusicPaused());
            pagerAdapter.setState(false, app.isMusicPaused(), -1);
            viewPager.clearOnPageChangeListeners();
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    applyPageOffset(positionOffset);
                }

                @Override
                public void onPageSelected(int position) {
                    if (pagerAdapter != null && playlist != null) {
                        if (position == 0) {
                            pagerAdapter.setState(false, app.isMusicPaused(), playlist.currentIndex);
                        } else {
                            pagerAdapter.setState(true, app.isMusicPaused(), playlist.currentIndex);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            viewPager.setAdapter(pagerAdapter);
        }
    }

    private void applyPageOffset(float offset) {
        //the playlist page is fully shown
        if (offset == 0.0f && viewPager.getCurrentItem() == 1) {
            // An offset of 0 is reported at rest on either page, so the current item tells them
            // apart and page 1 counts as fully open.
            offset = 1.0f;
        }
        if (fadeContainer != null && topContainer != null) {
            final int red = Color.red(primaryColor);
            final int green = Color.green(primaryColor);
            final int blue = Color.blue(primaryColor);
            // At offset 0.5 the fade and top colours get alpha ceil(127.5) = 128, the info
            // background is halfway between white and primaryColor, and the info text moves left
            // by half its width.
            final int fadeColor = Color.argb((int) Math.ceil(255.0f * offset), 255, 255, 255);
            final int alpha = (int) Math.ceil(255.0f * offset);
            currentInfoContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            final int infoColor = ColorUtils.blendColors(Color.WHITE, primaryColor, offset);
            final int shiftX = offset > 0.0f ? -(int) Math.ceil(currentInfoShiftContainer.getWidth() * offset) + dpToPx(16) : dpToPx(16);
            currentInfoShiftContainer.setX(shiftX);
            currentInfoContainer.setBackgroundColor(infoColor);
            if (songTitleY < 0.0f) {
                songTitleY = songTitleView.getY();
            }
            final int topColor = Color.argb(alpha, red, green, blue);
            fadeContainer.setBackgroundColor(fadeColor);
            topContainer.setBackgroundColor(topColor);
            secondaryInfoContainer.setAlpha(offset);
            if (secondaryInfoContainer != null && offset > 0.0f && secondaryInfoContainer.getVisibility() != View.VISIBLE) {
                secondaryInfoContainer.setVisibility(View.VISIBLE);
            }
            //move the favourite button out of the screen
            final float buttonSize = dpToPx(72);
            final float buttonX = screenWidth - buttonSize;
            final float buttonShift = 1.1f * (screenWidth - buttonX);
            // With a 1080 px screen and a 216 px button, x goes from 864 at offset 0 to 864 +
            // 237.6, about 1101, at offset 1, just past the right edge.
            favouriteButton.setX(buttonX + buttonShift * offset);
            final int darkColor = ColorUtils.darken(primaryColor);
            final int themeColor = Color.argb(alpha, Color.red(darkColor), Color.green(darkColor), Color.blue(darkColor));
            // setStatusBarColor2 is called only while the list page is at least partly shown, with
            // the darkened primary colour at the same alpha.
            if (offset > 0.0f) {
                setStatusBarColor2(themeColor);
            }
            applyTopElevation(offset);
        }
    }

    /**
     * Elevation grows linearly from 0 at the artwork page to 16 at the list page.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyTopElevation(final float offset) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && topContainer != null) {
            topContainer.setElevation(16.0f * offset);
        }
    }

    /**
     * Shows or hides every control group, animated or at once. In portrait it first sizes the
     * pager to fill the space between the top container and the controls; in landscape the list
     * moves between the screen bottom and the top container's bottom, and the header refreshes
     * when that ends. It also places the favourite button and centres the seek bar on the
     * controls' top edge.
     */
    private void animateControls(final boolean show, final boolean animate) {
        final RelativeLayout controlsContainer = (RelativeLayout) findViewById(R.id.music_player_controls_container);
        final RelativeLayout bufferContainer = (RelativeLayout) findViewById(R.id.music_player_buffer_container);
        final SeekBar seekBar = (SeekBar) findViewById(R.id.music_player_seek_bar);
        // Measuring with UNSPECIFIED specs gives each container its natural height before layout
        // has run.
        controlsContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int controlsHeight = controlsContainer.getMeasuredHeight();
        final boolean isLandscape = getOrientation() == Configuration.ORIENTATION_LANDSCAPE;
        currentInfoContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        topContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        float topBottom = topContainer.getY() + topContainer.getMeasuredHeight();
        final int screenHeight = getResources().getDisplayMetrics().heightPixels;
        if (!isLandscape) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                topBottom -= 16.0f;
            }
            //the pager fills the space between top container and controls
            final int pagerHeight = screenHeight - (int) topBottom - controlsHeight;
            if (pagerAdapter != null) {
                pagerAdapter.setPageHeight(pagerHeight);
            }
            // For example a 1920 px screen, a top edge at 200 and 300 px of controls leave a 1420
            // px pager starting at y 200.
            viewPager.getLayoutParams().height = pagerHeight;
            viewPager.setY(topBottom);
        }
        final boolean showFavourite = !isRemoteTrack();
        if (animate) {
            final float fromAlpha = show ? 0.0f : 1.0f;
            final float toAlpha = show ? 1.0f : 0.0f;
            Animations.alpha(topContainer, fromAlpha, toAlpha, null, uiTheme.shortAnimTime, uiTheme);
            if (isBuffering) {
                Animations.alpha(bufferContainer, fromAlpha, toAlpha, null, uiTheme.shortAnimTime, uiTheme);
            }
            Animations.alpha(fadeContainer, fromAlpha, toAlpha, null, uiTheme.shortAnimTime, uiTheme);
            // In landscape the header refresh waits for the list to finish moving; without
            // animation it runs straight away below.
            if (isLandscape) {
                Animations.y(recyclerView, show ? screenHeight : topBottom, show ? topBottom : screenHeight,
                        new Animations.AnimationEventListener() {
                            @Override
                            public void onAnimationFinished() {
                                if (headerListener != null) {
                                    headerListener.onHeaderRefresh();
                                }
                            }
                        }, uiTheme.shortAnimTime, uiTheme);
            } else {
                final int infoHeight = currentInfoContainer.getMeasuredHeight();
                Animations.height(currentInfoContainer, show ? 0 : infoHeight, show ? infoHeight : 0, null,
                        uiTheme.shortAnimTime, infoHeight, uiTheme);
                Animations.alpha(viewPager, fromAlpha, toAlpha, null, uiTheme.shortAnimTime, uiTheme);
                if (showFavourite) {
                    Animations.alpha(favouriteButton, fromAlpha, toAlpha, null, uiTheme.shortAnimTime, uiTheme);
                } else {
                    favouriteButton.setVisibility(View.GONE);
                }
            }
            Animations.y(controlsContainer, screenHeight, screenHeight - controlsHeight, null, uiTheme.shortAnimTime, uiTheme);
        } else {
            topContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            controlsContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            if (isBuffering) {
                bufferContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            }
            fadeContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            if (isLandscape) {
                recyclerView.setVisibility(show ? View.VISIBLE : View.GONE);
                recyclerView.setY(topBottom);
                if (headerListener != null) {
                    headerListener.onHeaderRefresh();
                }
            } else {
                currentInfoContainer.setVisibility(show ? View.VISIBLE : View.GONE);
                viewPager.setVisibility(show ? View.VISIBLE : View.GONE);
                favouriteButton.setVisibility(show && showFavourite ? View.VISIBLE : View.GONE);
            }
        }
        if (!isLandscape && showFavourite) {
            final int[] size = LayoutUtils.getScreenSize(this, getWindowManager());
            if (size != null && size.length == 2) {
                //favourite button sits on the bottom edge of the artwork
                final float buttonY = size[0] - dpToPx(12) - (hasBottomPanel() ? 0 : dpToPx(56));
                // If dpToPx(12) is 36 and dpToPx(56) is 168, a 1080 px wide screen gives y = 1080
                // - 36 - 168 = 876 without a bottom panel.
                favouriteButton.setY(buttonY);
            }
        } else {
            favouriteButton.setVisibility(View.GONE);
        }
        //center the seekbar on the top edge of the controls
        seekBar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // A 1920 px screen, 300 px of controls and a 48 px tall seek bar put the bar's top at 1920
        // - 300 - 24 = 1596.
        seekBar.setY(screenHeight - controlsHeight - (int) Math.floor(seekBar.getMeasuredHeight() / 2));
        if (animate) {
            Animations.alpha(seekBar, show ? 0.0f : 1.0f, show ? 1.0f : 0.0f, null, uiTheme.shortAnimTime, uiTheme);
        } else {
            seekBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the shuffle icon for the current flag and dark scheme; unless silent, it also tells the
     * remote player the new shuffle state.
     */
    private void updateShuffleIcon(final boolean silent, final boolean animate) {
        final ImageView shuffleView = (ImageView) findViewById(R.id.music_player_shuffle);
        if (!isShuffle) {
            if (!silent) {
                commandSender.sendCommand("AUDIO_SHUFFLE_OFF");
            }
            if (animate) {
                Animations.drawableTransition(this, shuffleView, !isDarkSecondary ? R.drawable.shuffle_off : R.drawable.shuffle_off_dark,
                        null, uiTheme.shortAnimTime, uiTheme);
            } else {
                shuffleView.setImageResource(!isDarkSecondary ? R.drawable.shuffle_off : R.drawable.shuffle_off_dark);
            }
        } else {
            if (!silent) {
                commandSender.sendCommand("AUDIO_SHUFFLE_ON");
            }
            if (animate) {
                Animations.drawableTransition(this, shuffleView, isDarkSecondary ? R.drawable.shuffle_on_dark : R.drawable.shuffle_on,
                        null, uiTheme.shortAnimTime, uiTheme);
            } else {
                shuffleView.setImageResource(!isDarkSecondary ? R.drawable.shuffle_on : R.drawable.shuffle_on_dark);
            }
        }
    }

    /**
     * Same pattern as the shuffle icon: the icon follows isRepeat and the dark flag, and the
     * repeat command is sent only when silent is false.
     */
    private void updateRepeatIcon(final boolean silent, final boolean animate) {
        final ImageView repeatView = (ImageView) findViewById(R.id.music_player_repeat);
        if (isRepeat) {
            if (animate) {
                Animations.drawableTransition(this, repeatView, !isDarkSecondary ? R.drawable.repeat_on : R.drawable.repeat_on_dark,
                        null, uiTheme.shortAnimTime, uiTheme);
            } else {
                repeatView.setImageResource(!isDarkSecondary ? R.drawable.repeat_on : R.drawable.repeat_on_dark);
            }
            if (!silent) {
                commandSender.sendCommand("AUDIO_REPEAT_ON");
            }
        } else {
            if (animate) {
                Animations.drawableTransition(this, repeatView, isDarkSecondary ? R.drawable.repeat_off_dark : R.drawable.repeat_off,
                        null, uiTheme.shortAnimTime, uiTheme);
            } else {
                repeatView.setImageResource(!isDarkSecondary ? R.drawable.repeat_off : R.drawable.repeat_off_dark);
            }
            if (!silent) {
                commandSender.sendCommand("AUDIO_REPEAT_OFF");
            }
        }
    }

    /**
     * Stores paused in the app before choosing the icon; a paused player shows the play icon and a
     * playing one the pause icon.
     */
    private void updatePlayPauseIcon(final boolean paused, final boolean animate) {
        final ImageView playPauseView = (ImageView) findViewById(R.id.music_player_play_pause);
        app.setMusicPaused(paused);
        final int icon;
        if (isDarkSecondary) {
            icon = paused ? R.drawable.play_dark : R.drawable.pause_dark;
        } else {
            icon = paused ? R.drawable.play : R.drawable.pause;
        }
        if (animate) {
            Animations.drawableTransition(this, playPauseView, icon, null, uiTheme.shortAnimTime, uiTheme);
        } else {
            playPauseView.setImageResource(icon);
        }
    }

    /**
     * Disables the seek bar while buffering so no seek is sent before the player is ready, then
     * fades or toggles the overlay.
     */
    private void setBuffering(final boolean buffering, final boolean animate) {
        isBuffering = buffering;
        final SeekBar seekBar = (SeekBar) findViewById(R.id.music_player_seek_bar);
        if (seekBar != null) {
            seekBar.setEnabled(!isBuffering);
        }
        final RelativeLayout bufferContainer = (RelativeLayout) findViewById(R.id.music_player_buffer_container);
        if (animate) {
            Animations.alpha(bufferContainer, buffering ? 0.0f : 1.0f, buffering ? 1.0f : 0.0f, null, uiTheme.shortAnimTime, uiTheme);
        } else {
            bufferContainer.setVisibility(!buffering ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Writes current / total using the app's duration, capping the current value at it: progress
     * 250 with duration 200 shows the formatted 200 twice. resetDuration shows 0 as the total.
     */
    @SuppressLint("SetTextI18n")
    private void updateTimeLabel(final int progress, final boolean resetDuration) {
        if (timeView != null) {
            final int duration = app.getMusicDuration();
            final String current = TimeUtils.formatSeconds(progress > duration ? duration : progress);
            final String total = TimeUtils.formatSeconds(resetDuration ? 0 : duration);
            timeView.setText(current + " / " + total);
        }
    }

    /**
     * Expects playlist.currentIndex to be a valid index. Works out the artwork path for the current item
     * the same way layoutArtwork does. If the path is unchanged, only the text is updated.
     * Otherwise it stores the new album and path, recomputes the favourite state and loads
     * thumbnail palettes in the background. reverse is passed on to set the slide direction.
     */
    private void showCurrentItem(final boolean reverse) {
        final int index = playlist.currentIndex;
        final MediaQuery.MediaItem item = playlist.items[index];
        String imagePath;
        if (item.sourceType == 0) {
            imagePath = currentAlbumId == item.albumId && currentImagePath != null ? currentImagePath :
                    app.getAlbumArtPath(item.albumId);
        } else {
            imagePath = item.artwork;
        }
        // The && pairs bind before ||, so both paths being null also counts as unchanged and
        // moving between two items without artwork only refreshes the text.
        if (imagePath != null && imagePath.equals(currentImagePath) || imagePath == null && currentImagePath == null) {
            //same artwork, only the text changes
            updateTrackInfo();
        } else {
            currentAlbumId = playlist.items[index].albumId;
            currentImagePath = imagePath;
            updateFavouriteState();
            final ThumbnailLoader.ResultListener callback = new ThumbnailLoader.ResultListener() {
                @Override
                public void onResult(ThumbnailLoader.ThumbnailInfo result) {
                    applyArtworkResult(result, reverse);
                }
            };
            final int[] size = LayoutUtils.getScreenSize(this, getWindowManager());
            if (size != null) {
                final ThumbnailLoader loader = new ThumbnailLoader(this, new Handler(), (byte) 0, callback,
                        "alb", item.albumId, size);
                // A null or empty path goes to createPlaceholder, keyed by the album id given to the
                // loader.
                if (imagePath != null && imagePath.length() > 0) {
                    loader.requestThumbnail(imagePath);
                } else {
                    loader.createPlaceholder(imagePath);
                }
            }
        }
    }

    /**
     * Turns the loader's two swatches into item styles: hasArtwork is true when iconBase is 0,
     * primaryColor is the swatch average, positiveColor its primary, and the accent comes from the
     * group's palette. The top swatch feeds the primary style and the bottom one the secondary.
     * After applyTheme, portrait loads the artwork and landscape refreshes the list header.
     */
    private void applyArtworkResult(final ThumbnailLoader.ThumbnailInfo result, final boolean reverse) {
        boolean slide = false;
        final MediaAudioAdapter.ItemState primaryStyle = new MediaAudioAdapter.ItemState();
        final MediaAudioAdapter.ItemState secondaryStyle = new MediaAudioAdapter.ItemState();
        final int previousColor = primaryColor;
        final Resources resources = getResources();
        primaryStyle.hasArtwork = result.topSwatch.iconBase == 0;
        primaryStyle.primaryColor = result.topSwatch.average;
        primaryStyle.positiveColor = result.topSwatch.primary;
        final ThumbnailCache.ColorScheme primaryScheme = ThumbnailCache.paletteFor(resources, result.topSwatch.group);
        primaryStyle.style = primaryScheme.accentGroup;
        primaryStyle.accentColor = primaryScheme.positiveColor;
        secondaryStyle.hasArtwork = result.bottomSwatch.iconBase == 0;
        secondaryStyle.primaryColor = result.bottomSwatch.average;
        secondaryStyle.positiveColor = result.bottomSwatch.primary;
        final ThumbnailCache.ColorScheme secondaryScheme = ThumbnailCache.paletteFor(resources, result.bottomSwatch.group);
        secondaryStyle.style = secondaryScheme.accentGroup;
        secondaryStyle.accentColor = secondaryScheme.positiveColor;
        applyTheme(primaryStyle, secondaryStyle, true, true, false);
        // The artwork slides only while the artwork page (page 0) is showing; on the list page it
        // is swapped without a slide.
        if (viewPager != null && viewPager.getCurrentItem() == 0) {
            slide = true;
        }
        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT && viewPager != null && topContainer != null) {
            loadArtwork(result.imagePath, slide, reverse);
            // Both colours must be non-zero, meaning a theme had been applied before, for the top
            // bar colour to animate on the list page.
            if (viewPager.getCurrentItem() > 0 && primaryColor != 0 && previousColor != 0) {
                setStatusBarColor2(ColorUtils.darken(primaryColor));
                Animations.backgroundColor(topContainer, previousColor, primaryColor, uiTheme.shortAnimTime, uiTheme);
            }
        } else if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE && recyclerAdapter != null && playlist != null &&
                playlist.items != null && playlist.currentIndex >= 0 && playlist.currentIndex < playlist.items.length) {
            bindRecyclerHeader(true, playlist.items[playlist.currentIndex], secondaryStyle.primaryColor, secondaryStyle.hasArtwork);
        }
    }

    /**
     * Parses value as an int and moves the seek bar and label to it; values that do not parse are
     * ignored. Nothing happens while waiting for a new track, while dragging, or within the seek
     * lock. The first accepted update hides the buffer overlay.
     */
    private void updateProgress(final String value) {
        if (!ignoreUntilReady && !isSeeking && System.currentTimeMillis() > seekLockUntil) {
            if (isBuffering) {
                setBuffering(false, true);
            }
            final SeekBar seekBar = (SeekBar) findViewById(R.id.music_player_seek_bar);
            try {
                final int progress = Integer.parseInt(value);
                seekBar.setProgress(progress);
                updateTimeLabel(progress, false);
            } catch (Exception ex) {
            }
        }
    }

    private void showAudioError() {
        ToastHelper.show(this, getResources().getString(R.string.audio_error));
    }

    /**
     * Runs only when music is the active media; a zero or negative duration leaves the previous
     * maximum in place.
     */
    private void updateSeekMax() {
        if (app.getMediaType() == 3) {
            final int duration = app.getMusicDuration();
            final SeekBar seekBar = (SeekBar) findViewById(R.id.music_player_seek_bar);
            if (duration > 0 && seekBar != null) {
                seekBar.setMax(duration);
            }
        }
    }

    /**
     * Called for event 1012 and for the first progress event after a play command. In mode 2 it
     * reloads the queue when the app is resumable, otherwise the finished queue item's collection.
     * It then clears the waiting flag and buffering, resets the label and seek bar, shows the
     * playing icon, and in modes 0 and 3 follows the remote track index.
     */
    private void resetPlayback() {
        if (playbackMode == 2) {
            if (app.isResumable()) {
                playlist = app.getMusicQueue();
                setupPlaylist();
            } else {
                reloadPlaybackCollection();
            }
        }
        ignoreUntilReady = false;
        setBuffering(false, true);
        final int duration = app.getMusicDuration();
        updateTimeLabel(0, false);
        updatePlayPauseIcon(false, true);
        final SeekBar seekBar = (SeekBar) findViewById(R.id.music_player_seek_bar);
        if (System.currentTimeMillis() > seekLockUntil) {
            seekBar.setProgress(0);
        }
        seekBar.setMax(duration);
        final int itemCount = playlist.items.length;
        // a track list (modes 0 and 3) follows the track the TV went on to (end of a track, shuffle),
        // counted from the track at which the list sent to the TV starts
        final int index = app.getMusicOffset() + app.getMusicIndex();
        // For example offset 10 and index 3 with 20 items and currentIndex 12 move to item 13
        // through playItemAt with fromControls true, which also updates the selection and artwork.
        if ((playbackMode == 0 || playbackMode == 3) && index >= 0 && index < itemCount && index != playlist.currentIndex) {
            playItemAt(index, true);
        }
    }

    /**
     * Works only while shuffling. The existing queue is kept when it holds at least two items;
     * otherwise a new one gets every playlist item. Then the first entry whose path equals the
     * current item's path is removed, so a five-item playlist leaves four entries after a refill.
     */
    private void updateShuffleQueue() {
        boolean refill = true;
        if (isShuffle) {
            if (shuffleQueue == null) {
                shuffleQueue = new ArrayList<>();
            } else if (shuffleQueue.size() <= 1) {
                shuffleQueue = new ArrayList<>();
            } else {
                refill = false;
            }
            if (refill) {
                final int length = playlist.items.length;
                shuffleQueue.addAll(Arrays.asList(playlist.items).subList(0, length));
            }
            //remove the current item from the queue
            int found = -1;
            for (int index = 0; index < shuffleQueue.size(); index++) {
                if (shuffleQueue.get(index).path.equals(playlist.items[playlist.currentIndex].path)) {
                    found = index;
                    break;
                }
            }
            if (found >= 0) {
                shuffleQueue.remove(found);
            }
        }
    }

    /**
     * Mode 0 uses the local playlist builder and every other mode the DLNA builder; both get the
     * current shuffle and repeat flags.
     */
    private JSONObject buildPlaylistJson() {
        return playbackMode == 0 ? PlaybackJson.buildLocalPlaylistJson(app, playlist, isShuffle, isRepeat)
                : PlaybackJson.buildDlnaPlaylistJson(app, playlist, isShuffle, isRepeat);
    }

    /**
     * Decides whether index can play here: modes 0 and 3 always, modes 1 and 2 only when the item
     * has no sectionKey. In mode 2 a playable item picked from a list starts as a collection item
     * and returns false. Otherwise the selection moves, the playlist is stored back in the app and
     * the artwork changes, sliding backwards for a lower index. Items with a section key open that
     * section in modes 1 and 2.
     */
    private boolean playItemAt(final int index, final boolean fromControls) {
        final boolean changed = index != playlist.currentIndex;
        final boolean backwards = index < playlist.currentIndex;
        // playlist.currentIndex is moved to the requested index before anything is checked, so it points
        // at the new item even when that item is not playable and a section is opened instead.
        playlist.currentIndex = index;
        final boolean playable;
        if (playbackMode != 0 && playbackMode != 3) {
            if (playbackMode == 2) {
                playable = playlist.items[index].sectionKey == null;
            } else if (playbackMode == 1) {
                playable = playlist.items[index].sectionKey == null;
            } else {
                playable = false;
            }
        } else {
            playable = true;
        }
        if (playable) {
            if (playbackMode == 2 && !fromControls) {
                playCollectionItem(index);
                return false;
            }
            final int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE && recyclerAdapter != null) {
                recyclerAdapter.setSelection(index, true, app.isMusicPaused());
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT && pagerAdapter != null) {
                pagerAdapter.selectPage(index, true, app.isMusicPaused());
            }
            app.setMusicCollection(playlist);
            if (changed) {
                showCurrentItem(backwards);
            }
        } else if (playbackMode == 2) {
            //item belongs to another section, open it
            final int sectionIndex = app.indexOfItem(playlist.items[index].kind, playlist.items[index].sectionKey);
            // A negative index means the item's section was not found, and nothing is opened.
            if (sectionIndex >= 0) {
                final AppSectionsState.ItemRecord section = app.prepareQueueItem(sectionIndex, true);
                final MediaItem record = app.getQueueItem(sectionIndex);
                int position = 0;
                if (app.getMusicCollection() != null) {
                    position = app.getMusicCollection().currentIndex;
                }
                openSection(section, record, position, true);
            }
        } else if (playbackMode == 1) {
            final int collectionIndex = app.indexOfSourceItem(playlist.items[index].kind, playlist.items[index].sectionKey);
            if (collectionIndex >= 0) {
                openSection(app.playSourceItem(this, collectionIndex, true, true), app.getSourceItem(collectionIndex),
                        app.getPlaybackIndex(), true);
            }
        }
        return playable;
    }

    /**
     * Starts playback of playlist.currentIndex on the remote player. It marks the source type, clears the
     * time label's total, arms ignoreUntilReady, updates the shuffle queue and moves the list
     * selection to the new item. It does nothing when playlist is null.
     */
    private void playCurrentItem() {
        if (playlist != null) {
            app.setMediaType((byte) 3);
            final int index = playlist.currentIndex;
            // Once the playlist has been sent only an index or URL goes out; before that, or in
            // mode 2 with a negative index, the whole playlist is sent and marked sent.
            if (playlistSent && (playbackMode != 2 || index >= 0)) {
                final byte musicMode = app.getMusicMode();
                // This reads the app's current mode rather than playbackMode. Modes other than 1
                // and 2, or an index outside items, send PLAY_BY_INDEX; modes 1 and 2 with a valid
                // item send PLAY_BY_PROP with a URL and the item title.
                if (musicMode != 2 && musicMode != 1 || playlist.items == null || index < 0 || index >= playlist.items.length) {
                    commandSender.sendCommandWithParam("PLAY_BY_INDEX", Integer.toString(index));
                } else if (playlist.items[index] != null) {
                    final MediaQuery.MediaItem item = playlist.items[index];
                    final String[] addresses = app.refreshNetworkInfo();
                    String address = null;
                    if (addresses != null && addresses.length > 0) {
                        address = addresses[0];
                    }
                    if (address != null) {
                        // The URL uses the first network address, port 32785 and the item id, so
                        // an id of 42 gives a path ending in :32785/aid/42. Without an address, or
                        // if the JSON cannot be built, nothing is sent.
                        final String url = "http://" + address + ":32785/aid/" + Long.toString(item.id);
                        final JSONObject object = new JSONObject();
                        boolean failed = true;
                        try {
                            object.put("path", url);
                            object.put("name", item.title);
                            failed = false;
                        } catch (JSONException ex) {
                        }
                        if (!failed) {
                            commandSender.sendCommandWithParams("PLAY_BY_PROP", object);
                        }
                    }
                }
            } else {
                final JSONObject object = buildPlaylistJson();
                commandSender.sendCommandWithParams("PROCESS_PLAYLIST", object);
                playlistSent = true;
            }
            // The total reads 0 until updateTimeLabel runs again with a duration.
            updateTimeLabel(0, true);
            ignoreUntilReady = true;
            updateShuffleQueue();
            syncSelection();
        }
    }

    /**
     * Starts queue item index in the app, reloads the queue as playlist and sends it as a new
     * playlist because playlistSent is cleared first. The artwork then changes without a reverse
     * slide and the list selection follows.
     */
    private void playCollectionItem(final int index) {
        playlistSent = false;
        app.prepareQueueItem(index, false);
        loadPlaylist(true);
        if (playlist != null) {
            playCurrentItem();
            showCurrentItem(false);
            syncSelection();
        }
    }

    /**
     * With shuffle, mode 2 picks a random queue index here, while other modes leave the pick to
     * the remote with AUDIO_PLAY_SHUFFLE. Without shuffle the target is the neighbouring index,
     * and mode 2 restarts through the collection while other modes send a back or forward command.
     */
    private void skipItem(final boolean backwards) {
        int target = 0;
        if (isShuffle) {
            if (app.getMusicMode() == 2) {
                // Math.random is below 1, so the result lies in 0 to length - 1; the range check
                // only fails for an empty list.
                final int random = (int) (Math.random() * playlist.items.length);
                if (random >= 0 && random < playlist.items.length) {
                    playCollectionItem(random);
                }
            } else {
                commandSender.sendCommand("AUDIO_PLAY_SHUFFLE");
            }
        } else {
            // The target starts at 0, so with five items next from index 4 and back from index 0
            // both go to index 0.
            final int index = playlist.currentIndex;
            if (backwards) {
                if (index > 0) {
                    target = index - 1;
                }
            } else if (index + 1 < playlist.items.length) {
                target = index + 1;
            }
            if (playItemAt(target, true)) {
                if (app.getMusicMode() == 2) {
                    playCollectionItem(target);
                } else {
                    syncSelection();
                    if (backwards) {
                        commandSender.sendCommand("AUDIO_GO_BACK");
                    } else {
                        commandSender.sendCommand("AUDIO_GO_FORWARD");
                    }
                }
            }
        }
    }

    /**
     * The buffer overlay stays up until the next accepted progress update or a reset.
     */
    private void seekTo(final int position) {
        setBuffering(true, true);
        commandSender.sendCommandWithParam("AUDIO_SET_TIME", Integer.toString(position));
    }

    /**
     * Portrait only: flips the pager between page 0 and page 1 with animation.
     */
    public void onTogglePlaylist(View view) {
        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            final int currentItem = viewPager.getCurrentItem();
            viewPager.setCurrentItem(currentItem == 1 ? 0 : 1, true);
        }
    }

    /**
     * The icon and the app's paused flag change before the command is sent, without waiting for a
     * service event.
     */
    public void onPlayPause(View view) {
        if (app.isMusicPaused()) {
            updatePlayPauseIcon(false, true);
            commandSender.sendCommand("AUDIO_RESUME");
        } else {
            updatePlayPauseIcon(true, true);
            commandSender.sendCommand("AUDIO_PAUSE");
        }
        syncSelection();
    }

    /**
     * Saves the new flag, shows a toast and, since silent is false, sends the matching repeat
     * command.
     */
    public void onRepeat(View view) {
        isRepeat = !isRepeat;
        new PreferenceStore(this).putBoolean("music_player_repeat", isRepeat);
        ToastHelper.show(this,
                getResources().getString(isRepeat ? R.string.repeat_on : R.string.repeat_off));
        updateRepeatIcon(false, true);
    }

    public void onShuffle(View view) {
        isShuffle = !isShuffle;
        // Turning shuffle on drops the current item from the existing queue; turning it off leaves
        // the queue as it is.
        if (isShuffle && shuffleQueue != null) {
            //remove the current item from the queue
            final String currentPath = playlist.items[playlist.currentIndex].path;
            final int size = shuffleQueue.size();
            int found = -1;
            for (int index = 0; index < size; index++) {
                if (shuffleQueue.get(index).path.equals(currentPath)) {
                    found = index;
                    break;
                }
            }
            if (found > -1) {
                shuffleQueue.remove(found);
            }
        }
        ToastHelper.show(this,
                getResources().getString(isShuffle ? R.string.shuffle_on : R.string.shuffle_off));
        new PreferenceStore(this).putBoolean("music_player_shuffle", isShuffle);
        updateShuffleIcon(false, true);
    }

    public void onMusicItemNext(View view) {
        skipItem(false);
    }

    public void onMusicItemBack(View view) {
        skipItem(true);
    }

    @Override
    public void onSetVolumeZero(View view) {
        setVolume(0);
    }

    @Override
    public void onSetVolumeFull(View view) {
        setVolume(100);
    }

    /**
     * Clears isFavourite, then looks for a record of type 3 by album id, type 2 by item id and
     * type 4 by artist id, in that order; the first match sets the type and id. A song whose album
     * is a favourite therefore reports the album record. A null playlist leaves the state
     * unchanged.
     */
    private void updateFavouriteState() {
        if (playlist != null && playlist.items != null) {
            isFavourite = false;
            final int index = playlist.currentIndex;
            if (playlist.currentIndex >= 0 && playlist.currentIndex < playlist.items.length) {
                final MediaQuery.MediaItem item = playlist.items[index];
                // An index outside items leaves isFavourite false and the previous type and id in
                // place.
                if (RecordStore.findRecordById(RecordStore.getRecords(this, (byte) 3, false), item.albumId) != null) {
                    isFavourite = true;
                    favouriteType = 3;
                    favouriteId = item.albumId;
                } else if (RecordStore.findRecordById(RecordStore.getRecords(this, (byte) 2, false), item.id) != null) {
                    isFavourite = true;
                    favouriteType = 2;
                    favouriteId = item.id;
                } else if (RecordStore.findRecordById(RecordStore.getRecords(this, (byte) 4, false), item.artistId) != null) {
                    isFavourite = true;
                    favouriteType = 4;
                    favouriteId = item.artistId;
                }
            }
        }
    }

    /**
     * Called after isFavourite has been flipped, and does nothing when the index is past the end
     * of items. Adding saves a new song record (type 2) built from the current item and remembers
     * it as the favourite; removing deletes by the stored type and id or by path. A toast names
     * the item when showMessage is set and it has a title.
     */
    private void toggleFavourite(final boolean showMessage) {
        if (playlist != null && playlist.items != null && playlist.currentIndex < playlist.items.length) {
            if (!isFavourite) {
                // Source type 0 records are removed by id, and all other source types by path.
                if (playlist.items[playlist.currentIndex].sourceType == 0) {
                    RecordStore.removeRecordById(this, favouriteType, favouriteId);
                } else {
                    RecordStore.removeRecordByPath(this, favouriteType, playlist.items[playlist.currentIndex].path);
                }
            } else {
                final int index = playlist.currentIndex;
                final MediaItem record = new MediaItem();
                record.type = 2;
                record.timestamp = System.currentTimeMillis();
                record.duration = playlist.items[index].duration;
                // label is stored first and replaced by fillRecordDetails when the item has an
                // album or artist name.
                record.secondary = playlist.items[index].label;
                record.albumId = playlist.items[index].albumId;
                record.displayName = playlist.items[index].title;
                record.id = playlist.items[index].id;
                record.path = playlist.items[index].path;
                record.thumb = playlist.items[index].artwork;
                record.subtitle = playlist.items[index].subtitle;
                // includeChildren is false, so only the secondary text is filled, from the item's
                // album and artist names.
                final MediaItem savedRecord = fillRecordDetails(record, playlist.items[index], false);
                RecordStore.addRecord(this, savedRecord);
                favouriteType = 2;
                favouriteId = savedRecord.id;
            }
            if (showMessage) {
                final String title = playlist.items[playlist.currentIndex].title;
                if (title != null) {
                    ToastHelper.show(this,
                            getResources().getString(isFavourite ? R.string.resource_added_to_favourites
                                    : R.string.resource_removed_from_favourites, title));
                }
            }
            updateFavouriteIcon();
        }
    }

    /**
     * Remote tracks are skipped here, and isRemoteTrack hides their button.
     */
    private void updateFavouriteIcon() {
        final FloatingActionButton button = (FloatingActionButton) findViewById(R.id.music_player_favourite_button);
        if (button != null && !isRemoteTrack()) {
            button.setImageResource(isFavourite ? R.drawable.favourite_marked : R.drawable.favourite);
        }
    }

    /**
     * Fills secondary and duration for a record by its type. Type 4 counts albums with query 5 and
     * songs with query 6 per album and sums the durations; types 3, 6 and 5 count songs with
     * queries 6, 7 and 8. Type 2 builds album - artist from the item. includeChildren also copies
     * the songs into members.
     */
    private MediaItem fillRecordDetails(final MediaItem record, final MediaQuery.MediaItem item,
                                        final boolean includeChildren) {
        if (record != null) {
            // For example, if parseDuration returns 120, 180 and 90 for three songs, duration
            // becomes formatSeconds(390).
            if (record.type == 4) {
                //artist: count albums, songs and total duration
                final MediaQuery.MediaItem[] albums = MediaQuery.loadItems(this, (byte) 5, record.id, true);
                final Resources resources = getResources();
                if (albums != null) {
                    record.secondary = resources.getString(R.string.count_albums,
                            Integer.toString(albums.length)) + " - ";
                    int songCount = 0;
                    int totalDuration = 0;
                    for (MediaQuery.MediaItem album : albums) {
                        final MediaQuery.MediaItem[] songs = MediaQuery.loadItems(this, (byte) 6, album.id, true);
                        final int length = songs.length;
                        if (includeChildren) {
                            record.members = new MediaItem[length];
                        }
                        songCount += length;
                        for (int songIndex = 0; songIndex < length; songIndex++) {
                            totalDuration += TimeUtils.parseDuration(songs[songIndex].duration);
                            if (includeChildren) {
                                songs[songIndex].kind = 2;
                                record.members[songIndex] = MediaItem.fromMusicItem(songs[songIndex]);
                            }
                        }
                    }
                    record.secondary = record.secondary + resources.getString(R.string.count_songs, Integer.valueOf(songCount));
                    record.duration = TimeUtils.formatSeconds(totalDuration);
                }
            } else if (record.type != 3 && record.type != 6 && record.type != 5) {
                if (record.type == 2 && item != null) {
                    if (item.albumName != null && item.albumName.length() > 0 && item.artistName != null && item.artistName.length() > 0) {
                        record.secondary = item.albumName + " - " + item.artistName;
                    } else if (item.albumName != null && item.albumName.length() > 0) {
                        record.secondary = item.albumName;
                    } else if (item.artistName != null && item.artistName.length() > 0) {
                        record.secondary = item.artistName;
                    }
                }
            } else {
                // Query 6 for type 3, 7 for type 6 and 8 for type 5, each with the record id.
                int queryType = 6;
                if (record.type == 6) {
                    queryType = 7;
                } else if (record.type == 5) {
                    queryType = 8;
                }
                final MediaQuery.MediaItem[] songs = MediaQuery.loadItems(this, (byte) queryType, record.id, true);
                final Resources resources = getResources();
                if (songs != null) {
                    final int length = songs.length;
                    if (includeChildren) {
                        record.members = new MediaItem[length];
                    }
                    int totalDuration = 0;
                    // Here the count is formatted from a String, while the artist branch passes an
                    // Integer to the same resource.
                    record.secondary = resources.getString(R.string.count_songs, Integer.toString(length));
                    for (int songIndex = 0; songIndex < length; songIndex++) {
                        totalDuration += TimeUtils.parseDuration(songs[songIndex].duration);
                        if (includeChildren) {
                            songs[songIndex].kind = 2;
                            record.members[songIndex] = MediaItem.fromMusicItem(songs[songIndex]);
                        }
                    }
                    record.duration = TimeUtils.formatSeconds(totalDuration);
                }
            }
        }
        return record;
    }

    /**
     * The seek bar is raised above the controls so it draws over their top edge, and the landscape
     * list sits at 10.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void applyLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((RelativeLayout) findViewById(R.id.music_player_controls_container)).setElevation(16.0f);
            ((SeekBar) findViewById(R.id.music_player_seek_bar)).setElevation(18.0f);
            if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                ((SupportRecyclerView) findViewById(R.id.music_player_recyclerview)).setElevation(10.0f);
            }
        }
    }

    /**
     * Reapplies the layout spec's secondary colours to the transition set up in onCreate, so it
     * uses the spec current at resume.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updateEnterTransition() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final AudioItemViews.LayoutSpec params = app.getMusicLayout();
            if (params != null) {
                final Transition enterTransition = getWindow().getSharedElementEnterTransition();
                if (enterTransition != null && enterTransition instanceof ColorBoundsTransition) {
                    final ColorBoundsTransition transition = (ColorBoundsTransition) enterTransition;
                    transition.setColors(params.secondaryStyle.primaryColor, params.secondaryStyle.positiveColor);
                    getWindow().setSharedElementEnterTransition(transition);
                }
            }
        }
    }

    /**
     * Lets the layout extend under the status bar; onResume then moves the top containers down by
     * the status bar height.
     */
    private void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Both shared-element transitions are ColorBoundsTransition at shortAnimTime, and the return
     * one swaps the two colours. The end of the enter transition clears the app's transition flag
     * and shows the controls, which onResume skips while it runs. Other window transitions are
     * turned off.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupTransitions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            final AudioItemViews.LayoutSpec params = app.getMusicLayout();
            final ColorBoundsTransition enterTransition = new ColorBoundsTransition();
            if (params != null) {
                // The status bar tint is set from the spec's primary style before any theme is
                // applied.
                setStatusBarColor(params.primaryStyle != null && params.primaryStyle.hasArtwork);
                enterTransition.setColors(params.secondaryStyle.primaryColor, params.secondaryStyle.positiveColor);
            }
            enterTransition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {
                }

                // This is where the controls appear when onResume left them hidden because a
                // transition was running.
                @Override
                public void onTransitionEnd(Transition transition) {
                    app.setTransitionRunning(false);
                    animateControls(true, true);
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
            enterTransition.setDuration(uiTheme.shortAnimTime);
            window.setSharedElementEnterTransition(enterTransition);
            final ColorBoundsTransition returnTransition = new ColorBoundsTransition();
            returnTransition.setDuration(uiTheme.shortAnimTime);
            // Without a spec the return transition keeps its default colours.
            if (params != null) {
                //reverse the colours on return
                returnTransition.setColors(params.secondaryStyle.positiveColor, params.secondaryStyle.primaryColor);
            }
            window.setSharedElementReturnTransition(returnTransition);
            window.setEnterTransition(null);
            window.setExitTransition(null);
            window.setReenterTransition(null);
        }
    }

    /**
     * Fixed answers for BaseActivity: transparent bars, transitions on and screen kept on; no
     * toolbar, drawer, search, ad slot or playlist.
     */
    @Override
    protected boolean hasTransparentBars() {
        return true;
    }

    @Override
    protected boolean handleSearchModeChange(byte section) {
        return false;
    }

    protected boolean showsToolbar() {
        return false;
    }

    @Override
    protected boolean hasDrawer() {
        return false;
    }

    /**
     * Darkened current colour, or the default blue before any theme has set primaryColor.
     */
    @Override
    protected int getPrimaryColor() {
        return primaryColor != 0 ? ColorUtils.darken(primaryColor) : ViewHelper.getColorCompat(getResources(), R.color.primary_blue);
    }

    @Override
    protected int getNavColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.full_black);
    }

    @Override
    protected String getScreenTitle() {
        return getResources().getString(R.string.home_item_music);
    }

    @Override
    protected int getIconRes() {
        return R.drawable.audio;
    }

    protected boolean showsSearch() {
        return false;
    }

    protected boolean keepsScreenOn() {
        return true;
    }

    @Override
    protected boolean hasAdSlot() {
        return false;
    }

    @Override
    protected boolean isActivityReady() {
        return true;
    }

    @Override
    protected boolean hasPlaylist() {
        return false;
    }

    @Override
    protected boolean isLocked() {
        return false;
    }

    @Override
    protected boolean hasTransitions() {
        return true;
    }

    @Override
    protected byte getSectionId() {
        return 0;
    }

    /**
     * Reads the year tag from a file path with MediaMetadataRetriever on a worker thread and posts
     * the text back through the handler. Any failure leaves an empty string, and the retriever is
     * released once it has been created.
     */
    private static class MetadataTextLoader implements Runnable {
        private final TextView textView;
        private final String path;
        private final Handler handler;
        private final TextUpdater updater;

        public MetadataTextLoader(Handler handler, TextView textView, String path, TextUpdater updater) {
            this.textView = textView;
            this.path = path;
            this.handler = handler;
            this.updater = updater;
        }

        @Override
        public void run() {
            String year = "";
            try {
                final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    // Values longer than four characters keep only their first four, so a
                    // nine-character value is cut to four.
                    if (year != null && year.length() > 4) {
                        year = year.substring(0, 4);
                    }
                } finally {
                    retriever.release();
                }
            } catch (Exception ex) {
            }
            // Without a handler the result is dropped; the update runs on the thread of the
            // handler's looper.
            if (handler != null) {
                final String result = year;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (updater != null) {
                            updater.onTextUpdate(textView, result);
                        }
                    }
                });
            }
        }
    }

    /**
     * Receives the loaded text on the handler's thread, so it may change views.
     */
    private interface TextUpdater {
        void onTextUpdate(TextView textView, String value);
    }
}
