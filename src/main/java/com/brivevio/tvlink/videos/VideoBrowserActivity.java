/*
 * Shows the device's videos either as bucket rows (albums) or as flat video rows ordered by one of
 * several sort contexts, with a search mode on top. reloadContent picks the data from VideoQuery
 * according to sortContext and albumOpen, buildItems turns it into UnifiedListItem rows plus a
 * parallel array of VideoEntry records, and applyItems attaches one of two alternating adapters
 * and submits one VideoInfoLoader per entry to a three-thread pool. Each loader reads cached
 * metadata or extracts duration, resolution and colour, stores it as JSON, then posts
 * applyThumbnail to the UI thread to update the attached adapter. Tapping a video runs
 * startPlayback, ThumbnailLoader, launchPlayer and launchWithTransition, which adds temporary
 * views tagged "scene_transition_root" that removeTransitionViews later clears. Display type and
 * sort context persist in PreferenceStore; the rest of the screen state goes through the saved
 * instance bundle.
 */
package com.brivevio.tvlink.videos;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.transition.Transition;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.BaseActivity;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.favorites.RecordStore;
import com.brivevio.tvlink.messages.ToastHelper;
import com.brivevio.tvlink.transition.ColorBoundsTransition;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.SlideInRecyclerView;
import com.brivevio.tvlink.ui.SlideInTextView;
import com.brivevio.tvlink.ui.UnifiedListItem;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ThumbnailLoader;
import com.brivevio.tvlink.util.TimeUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.videos.player.VideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in the fields below and is shared by the list-building, playback and
 * favourites paths, all of which run on the UI thread except VideoInfoLoader, which only touches
 * the activity through runOnUiThread.
 */
public class VideoBrowserActivity extends BaseActivity {

    /**
     * 0 or 1, flipped by onChangeDisplayType and persisted under "video_display_type"; it drives
     * the column count, the list padding, the toggle icon and, when 1, the white full-window start
     * of the playback transition.
     */
    private byte displayType = 0;
    /**
     * Values 0 to 3 set by the sort handlers through changeSort and persisted under
     * "video_context": 0 shows buckets, 1 all videos, 2 and 3 sorted lists from
     * VideoQuery.getVideosSorted.
     */
    private byte sortContext = 0;
    /**
     * Last state applied by setLoading, so repeated calls with the same value do nothing unless
     * forced.
     */
    private boolean loadingVisible = false;
    /**
     * Set when startPlayback begins and cleared after startActivity, so a second tap while the
     * thumbnail is still loading is ignored.
     */
    private boolean isLaunching = false;

    /**
     * True after a bucket row was tapped under sort context 0; videos then holds that bucket's
     * items and Back returns to the bucket rows.
     */
    private boolean albumOpen = false;
    /**
     * Whether the sort selection container is expanded; onToggleSelection flips it together with
     * the height animation.
     */
    private boolean selectionOpen = false;
    /**
     * Only read from the saved bundle and passed to initViews; the value saved comes from
     * isSearchActive rather than from this field.
     */
    private boolean searchOpen = false;
    /**
     * Which adapter slot is attached: 0 for primaryAdapter, 1 for secondaryAdapter. applyItems
     * alternates slots so the outgoing adapter can stay attached while the other one is filled.
     */
    private byte currentAdapter = -1; // -1 == none

    /**
     * Both adapters are created lazily in applyItems, reused through update afterwards, and
     * released in onDestroy.
     */
    private VideoAdapter primaryAdapter;
    private VideoAdapter secondaryAdapter;

    /**
     * Holds VideoEntry JSON keyed by file path so metadata is extracted once per file; each
     * VideoInfoLoader keeps its own reference to it.
     */
    private CacheStore metaDataStore;

    /**
     * Queried once, when null, in reloadContent; bucket row positions index this array.
     */
    private VideoQuery.VideoBucket[] albums;
    /**
     * The flat list behind video rows; replaced by sorting, opening a bucket or searching, and its
     * positions match row positions, which play, the favourite actions and applyThumbnail rely on.
     */
    private VideoQuery.VideoItem[] videos;

    /**
     * Created in applyItems when missing or shut down, and shut down in onDestroy.
     */
    private ExecutorService executor;
    private String searchTerm;

    /**
     * Index into albums of the opened bucket; saved and restored so a recreated screen reopens the
     * same bucket.
     */
    private int selectedIndex;
    /**
     * The bucketType last passed to buildItems: 0 when album rows are shown, 1 for video rows.
     * toggleFavourite and buildFavourite check it so a position is read against the right array.
     */
    private byte displayState;

    /**
     * Handed to both adapters; every callback receives a row position, which is resolved against
     * albums or videos depending on what is on screen.
     */
    private final ItemActionListener itemListener = new ItemActionListener() {

        @Override
        public void favourite(int index) {
            toggleFavourite(index, true);
        }

        @Override
        public void unfavourite(int index) {
            toggleFavourite(index, false);
        }

        // Queue and add-to-playlist actions are routed to queueItem and showAddToPlaylist.
        @Override
        public void addToQueue(int index) {
            queueItem(index);
        }

        @Override
        public void addToPlaylist(int index) {
            showAddToPlaylist(index);
        }

        @Override
        public void refresh() {
            // Hides the loading state with animation; since force is false this does nothing when
            // loading is not showing.
            setLoading(false, true, false);
        }

        @Override
        public void play(int index, LayoutUtils.Bounds bounds) {
            // Under sort context 0 with no bucket open, a tap opens the bucket instead of playing.
            // For example, with sortContext 0, albumOpen false and index 2, selectedIndex becomes
            // 2 and reloadContent shows albums[2].items; the next tap on a row then plays from
            // that list.
            if ((sortContext != 0) || albumOpen) {
                startPlayback(index, bounds);
            } else {
                selectedIndex = index;
                albumOpen = true;
                reloadContent(true, false, false, false);
            }
        }
    };

    /**
     * Back unwinds one layer at a time: drawer first, then search, then an opened bucket, and only
     * then the default behaviour.
     */
    @Override
    public void onBackPressed() {
        // handle removing the navigation drawer (if visible)
        if (isDrawerOpen()) {
            closeDrawer();
        } else if (isSearchActive()) {
            setSearchMode((byte) 0);
        } else if (albumOpen) {
            albumOpen = false;
            // With albumOpen cleared and sortContext 0, reloadContent rebuilds the bucket rows.
            reloadContent(true, false, false, false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.videos);
        // Stored preferences are read first so that a saved instance bundle, read next, can
        // override sortContext with the value the screen had before recreation.
        PreferenceStore store = new PreferenceStore(this);

        // retrieve a stored display mode (grid/list)
        displayType = (byte) store.getInt("video_display_type", 0);

        // get the previous context sorting option
        sortContext = (byte) store.getInt("video_context", 0);

        // Every key read here must match a key written in onSaveInstanceState.
        if (savedInstanceState != null) {
            albumOpen = savedInstanceState.getBoolean("album_open");
            selectedIndex = savedInstanceState.getInt("index");
            searchTerm = savedInstanceState.getString("current_search_term");
            sortContext = savedInstanceState.getByte("current_context");
            selectionOpen = savedInstanceState.getBoolean("is_selection_container_open");
            displayState = savedInstanceState.getByte("current_display_state");
            searchOpen = savedInstanceState.getBoolean("is_search_open");
            // Restoring the slot matters for forceMode in applyItems, which reuses this slot
            // instead of alternating; when it is still -1, applyItems picks slot 1 and disables
            // animation.
            currentAdapter = savedInstanceState.getByte("current_display_adapter");
        }

        // internal cache store for the video meta data
        metaDataStore = new CacheStore(this, "video_meta_data", true, (byte) 0);

        // save a reference to our custom app
        app = (ExtendedApp) getApplicationContext();
        // Either restores the search results from searchTerm or builds the default view; the
        // choice follows the restored search flag.
        initViews(searchOpen);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clears any transition views left in activity_root by a previous launch of the
            // player.
            removeTransitionViews();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Loaders already running still hold their own reference to the store, so clearing this
        // field does not stop them writing.
        metaDataStore = null;

        if (primaryAdapter != null) {
            primaryAdapter.release();
        }

        if (secondaryAdapter != null) {
            secondaryAdapter.release();
        }

        if (executor != null) {
            // shutdownNow drops loaders still waiting in the queue and interrupts running ones.
            executor.shutdownNow();
        }

        SlideInRecyclerView vRecycler = (SlideInRecyclerView) findViewById(R.id.videos_recyclerview);
        if (vRecycler != null) {
            vRecycler.flush();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys written here are read back in onCreate; "is_search_open" is taken from
        // isSearchActive so the live search state is saved.
        outState.putBoolean("album_open", albumOpen);
        outState.putInt("index", selectedIndex);
        outState.putByte("current_context", sortContext);
        outState.putString("current_search_term", searchTerm);
        outState.putBoolean("is_search_open", isSearchActive());
        outState.putBoolean("is_selection_container_open", selectionOpen);
        outState.putByte("current_display_state", displayState);
        outState.putByte("current_display_adapter", currentAdapter);
    }

    @Override
    public boolean isActivityReady() {
        return false;
    }

    @Override
    public boolean hasPlaylist() {
        return true;
    }

    /**
     * Chooses the rows and header for the current sort context and bucket state; animate,
     * forceFlatView, isForceMode and launchAnimation pass straight through buildItems to
     * applyItems.
     */
    private void reloadContent(boolean animate, boolean forceFlatView,
                               boolean isForceMode, boolean launchAnimation) {

        // stores the resource ID of the desired header text string
        final int RES_NONE = -1;

        String headStrOverride = null;
        int headStrRes = RES_NONE;
        int visibility;

        // Buckets are fetched only when the array is null, so later reloads reuse the first
        // result.
        if (albums == null) {
            albums = VideoQuery.getBuckets(this, true);
        }

        // Bucket rows appear only under sort context 0 with no bucket open; every other case
        // builds video rows.
        if ((sortContext == 0) && !albumOpen) {
            // buckets
            buildItems((byte) 0, animate,
                    forceFlatView, isForceMode, launchAnimation);
            headStrRes = R.string.audio_sort_albums;
            visibility = View.VISIBLE;
        } else {
            // The selection icon is hidden only inside an opened bucket. For example, sortContext
            // 0 with albumOpen true gives GONE, while sortContext 3 gives VISIBLE.
            visibility = View.GONE;

            if (sortContext != 0) {
                visibility = View.VISIBLE;
            }

            if (sortContext == 2) {
                videos = VideoQuery.getVideosSorted(this, (byte) 2, true);
                headStrRes = R.string.sort_size;
            } else if (sortContext == 3) {
                videos = VideoQuery.getVideosSorted(this,
                        (byte) 3, true);
                headStrRes = R.string.sort_video_length;
            } else if (sortContext == 1) {
                videos = VideoQuery.getVideos(this, true);
                headStrRes = R.string.sort_all;
            } else if (sortContext == 0) {
                // An opened bucket uses its own name as the header and its items as videos, so row
                // positions from play index into that bucket's list.
                headStrOverride = albums[selectedIndex].name;
                videos = albums[selectedIndex].items;
            }
            buildItems((byte) 1, animate,
                    forceFlatView, isForceMode, launchAnimation);
        }

        // A resource header is resolved here and replaces any override; only the opened-bucket
        // case reaches the next step with an override and no resource.
        if (headStrRes != RES_NONE) {
            headStrOverride = getResources().getString(headStrRes);
        }

        if (headStrOverride != null) {
            // update the head view
            SlideInTextView head = (SlideInTextView) findViewById(R.id.videos_head_text);
            head.swapText(headStrOverride);
        }

        ImageView selectOption = (ImageView) findViewById(R.id.videos_toggle_selection_icon);
        selectOption.setVisibility(visibility);
    }

    /**
     * Runs once per launch: the guard rejects taps while a launch or a shared-element transition
     * is in progress, and the player itself opens only from the ThumbnailLoader callback.
     */
    private void startPlayback(final int index, final LayoutUtils.Bounds origRect) {
        if (!isLaunching && !app.isTransitionRunning()) {
            isLaunching = true;

            if ((videos != null) && (index >= 0) && (index < videos.length)) {
                app.setVideoMode((byte) 0);

                // set the app video list
                app.setMediaItems(VideoMapper.convert(videos));

                // update the playback position
                app.setPlaybackIndex(index);
                // When there is no thumbnail path (VideoQuery leaves it empty), the video id is
                // used as the lookup name and the loader runs in mode 2 instead of 0.
                final boolean hasThumbnail = (videos[index].thumbnailPath != null)
                        && (videos[index].thumbnailPath.length() > 0);
                // Example: a video with id 42 and an empty thumbnailPath asks the loader for "42"
                // in mode 2; one with a path asks for the path in mode 0.
                final String basePathName = hasThumbnail ?
                        videos[index].thumbnailPath : Long.toString(videos[index].id);

                // The screen size is handed to ThumbnailLoader as the target dimensions.
                int[] dim = LayoutUtils.getScreenSize(this, getWindowManager());
                new ThumbnailLoader(this, new Handler(), !hasThumbnail ?
                        (byte) 2 : (byte) 0, new ThumbnailLoader.ResultListener() {

                    @Override
                    public void onResult(ThumbnailLoader.ThumbnailInfo result) {
                        // The loader result carries the thumbnail colours used later as the
                        // transition background.
                        launchPlayer(index, origRect, result);
                    }

                }, "vid", index, dim).requestThumbnail(basePathName);
            }
        }
    }

    private void launchPlayer(int index,
                              LayoutUtils.Bounds origRect,
                              ThumbnailLoader.ThumbnailInfo result) {
        // The selection bundles everything the transition needs; it is stored on the app so it can
        // be read back after the new activity starts.
        VideoQuery.VideoSelection selection = new VideoQuery.VideoSelection();
        selection.bounds = origRect;
        selection.item = videos[index];
        selection.thumbnailInfo = result;
        selection.orientation = getOrientation();

        RelativeLayout rootView = (RelativeLayout) findViewById(R.id.activity_top_container);
        if (rootView != null) {
            int viewHeight = rootView.getHeight();
            // underTopBar is set when the item's Y position sits more than 8dp above the bottom of
            // the top container. For example, with a height of 200px and 8dp = 16px, yPos must be
            // under 184. setupTransition uses this flag to fade the app bar in.
            float yPos = selection.bounds.windowY + selection.bounds.otherY;

            if ((int) yPos < viewHeight - dpToPx(8)) {
                selection.underTopBar = true;
            }
        }

        // Uses the index just stored by startPlayback, so playback starts on the tapped video.
        app.playVideoAt(app.getPlaybackIndex(), true);

        // save the selection to the app for later retrieval
        app.setVideoSelection(selection);

        Intent i = new Intent(VideoBrowserActivity.this, VideoPlayerActivity.class);

        // check API and main preference
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                && app.isEnabled(104)) {
            launchWithTransition(i, selection);
        } else {
            isLaunching = false;
            launchIntent(i);
        }
    }

    @SuppressLint(value = "NewApi")
    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    private View[] createTransitionViews(
            VideoQuery.VideoSelection selection) {

        // Returns the new background and image views as a two-element array, or null when there is
        // no selection.
        View[] comms = null;

        if (selection != null) {
            RelativeLayout container = (RelativeLayout) findViewById(R.id.activity_root);
            final boolean GO_FULLSCREEN;

            // With displayType 1 the background starts at otherWindowY on white; otherwise it
            // starts at bounds.y on the thumbnail's bottom average colour.
            GO_FULLSCREEN = (displayType == 1);

            RelativeLayout parent = new RelativeLayout(this);
            ImageView thumb = new ImageView(this);
            Resources resources = getResources();

            // Stays invisible until launchWithTransition shows it, in the image-loaded callback
            // when the item has a thumbnail.
            parent.setVisibility(View.INVISIBLE);

            // The top bar height is added to bounds.y only once per selection object. The topOffsetApplied
            // flag stops a second call from shifting the start position again.
            if (!selection.topOffsetApplied) {
                final RelativeLayout topBar = (RelativeLayout) findViewById(R.id.activity_top_container);
                float topOffset = topBar.getHeight();
                selection.bounds.y += topOffset;
                selection.topOffsetApplied = true;
            }

            // Background and image share the same size, taken from the row's otherWidth and
            // otherHeight.
            parent.setLayoutParams(new RelativeLayout.LayoutParams(selection.bounds.otherWidth,
                    selection.bounds.otherHeight));

            // set the beginning position
            parent.setX(selection.bounds.x);
            parent.setY((GO_FULLSCREEN) ? selection.bounds.otherWindowY : selection.bounds.y);
            // removeTransitionViews finds these temporary views by this tag, so the string must
            // stay the same in both places.
            parent.setTag("scene_transition_root");

            parent.setBackgroundColor((GO_FULLSCREEN) ? ViewHelper.getColorCompat(resources,
                    R.color.full_white) : selection.thumbnailInfo.bottomAverage);

            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setLayoutParams(new RelativeLayout.LayoutParams(
                    selection.bounds.otherWidth, selection.bounds.otherHeight));

            final String BACKGROUND_TRANSITION = resources.getString(R.string.video_transition_background);
            final String IMAGE_TRANSITION = resources.getString(R.string.video_transition_image);

            // The names come from the same string resources launchWithTransition pairs with these
            // views in ActivityOptions.
            parent.setTransitionName(BACKGROUND_TRANSITION);
            thumb.setTransitionName(IMAGE_TRANSITION);

            parent.addView(thumb);
            // Added to activity_root so it sits above the list at the tapped row's position.
            container.addView(parent);

            comms = new View[] {parent, thumb};
        }

        return comms;
    }

    private void launchIntent(Intent intent) {
        startActivity(intent);
        isLaunching = false;
    }

    @SuppressLint(value = "NewApi")
    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    private void launchWithTransition(
            final Intent in,
            final VideoQuery.VideoSelection selection) {

        // Stays true unless both transition views were built, so any missing bounds, thumbnail
        // info or views fall back to a plain launch at the end.
        boolean defCx = true;

        if ((selection != null) && (selection.bounds != null)
                && (selection.thumbnailInfo != null)) {

            final View[] views = createTransitionViews(selection);

            // set up the transition
            setupTransition(selection);

            if ((views != null) && (views.length == 2)) {
                defCx = false;

                Resources resources = getResources();
                final String BACKGROUND_TRANSITION = resources.getString(R.string.video_transition_background);
                final String IMAGE_TRANSITION = resources.getString(R.string.video_transition_image);

                // The image view is paired with the image name and the background view with the
                // background name.
                Pair<View, String> pair1 = Pair.create(views[0], BACKGROUND_TRANSITION);
                final ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this,
                        Pair.create(views[1], IMAGE_TRANSITION), pair1);

                // Setting this flag makes startPlayback refuse further launches, because it checks
                // isTransitionRunning.
                app.setTransitionRunning(true);

                // With a thumbnail path the launch waits until ImageLoader has drawn the image
                // into the shared view, so the transition starts from a filled picture; the
                // background is made visible just before startActivity.
                if ((selection.item.thumbnailPath != null)
                        && (selection.item.thumbnailPath.length() > 0)) {
                    ImageLoader loader = new ImageLoader(this);
                    loader.DisplayImage(selection.item.thumbnailPath, (ImageView) views[1],
                            new ImageLoader.OnImageLoadedListener() {

                        @Override
                        public void onImageLoaded(ImageView bmImage, Bitmap bmp) {
                            views[0].setVisibility(View.VISIBLE);
                            startActivity(in, options.toBundle());
                            isLaunching = false;
                        }
                    }, false);
                } else {
                    // use the dark video icon
                    int padding = dpToPx(24);
                    ImageView temp = (ImageView) views[1];
                    temp.setPadding(padding, padding, padding, padding);
                    temp.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    temp.setImageResource(R.drawable.video_large_inverted_dark);
                    startActivity(in, options.toBundle());
                    isLaunching = false;
                }
            }
        }

        // launch without transitions
        if (defCx) {
            launchIntent(in);
            isLaunching = false;
        }
    }

    /**
     * Linear scan comparing each record's path with data; null records give false. Album
     * favourites store the bucket name as path, so album rows are matched by name and video rows
     * by file path.
     */
    private static boolean isFavourite(MediaItem[] records, String data) {
        boolean result = false;

        if (records != null) {
            for (MediaItem record : records) {
                if (record.path.equals(data)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    private void initViews(boolean isSearch) {
        // set up the action and toolbar
        initSearchBar(R.string.videos);

        // update the display type toggle icon
        updateDisplayToggle();

        if (isSearch) {
            // restore the search phrase
            runSearch(searchTerm);
            updateTopBars(getSearchMode(), false, true);
            TextView tv = (TextView) findViewById(R.id.activity_search_result_text);

            if ((tv != null) && (searchTerm != null)
                    && (searchTerm.length() > 0)) {
                tv.setText(searchTerm);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            // default view
            reloadContent(false, false, true, true);
        }
    }

    /**
     * Builds the rows and a parallel VideoEntry list whose indices always match; bucketType 0
     * reads albums, 1 reads videos. The result goes to applyItems, which loads each entry's
     * details.
     */
    private void buildItems(byte bucketType, boolean animate,
                            boolean forceFlatView, boolean isForceMode,
                            boolean launchAnimation) {
        boolean isFlatView = false;
        UnifiedListItem[] listItems;
        List<VideoEntry> entries = new ArrayList<>();

        if (bucketType == 0) {
            // album view
            MediaItem[] favourites = RecordStore.getRecords(this,
                    (byte) 1, false);
            int index = 0;
            listItems = new UnifiedListItem[albums.length];

            for (VideoQuery.VideoBucket album : albums) {
                listItems[index] = new UnifiedListItem();
                // Picks the first item with a thumbnail path as the row's picture and metadata
                // source; if none has one, tmpOffset stays 0. For items without, without, with, it
                // becomes 2. Each bucket must hold at least one item, since album.items[tmpOffset]
                // is read either way.
                int tmpOffset = 0;
                final int NUM_VIDEOS = album.items.length;

                // loop until we find the first video that has a
                // thumbnail path
                for (int i = 0; i < NUM_VIDEOS; i++) {
                    if ((album.items[i].thumbnailPath != null)
                            && (album.items[i].thumbnailPath.length() > 0)) {
                        tmpOffset = i;
                        break;
                    }
                }

                listItems[index].drawableId = R.drawable.video_large;
                listItems[index].refID = album.items[tmpOffset].id;
                listItems[index].displayImage = album.items[tmpOffset].thumbnailPath;
                listItems[index].displayText = album.name;
                // Secondary text is the bucket's item count, for example 12 items formatted
                // through count_videos.
                listItems[index].secondary = getResources().getString(
                        R.string.count_videos, Integer.toString(album.items.length));

                // check if record is saved (favourite)
                if (isFavourite(favourites, album.name)) {
                    listItems[index].isFavourite = true;
                }

                // the positions in this list WILL ALWAYS be equal to the
                // positions in the listItems array. DO NOT REARRANGE the
                // positions.
                entries.add(new VideoEntry(bucketType, index, album.items[tmpOffset].id, album.items[tmpOffset].path));
                index++;
            }
        } else {
            MediaItem[] favourites = RecordStore.getRecords(this,
                    (byte) 0, false);
            int index = 0;
            listItems = new UnifiedListItem[videos.length];

            for (VideoQuery.VideoItem aItem : videos) {
                listItems[index] = new UnifiedListItem();

                listItems[index].drawableId = R.drawable.video_large;
                listItems[index].refID = aItem.id;
                // The row text is the file name without its directory.
                listItems[index].displayText = (new File(aItem.path)).getName();
                listItems[index].displayImage = aItem.thumbnailPath;

                // check if record is saved (favourite)
                if (isFavourite(favourites, aItem.path)) {
                    listItems[index].isFavourite = true;
                }

                Date d = new Date(aItem.date);
                Calendar cal = Calendar.getInstance();
                cal.setTime(d);

                // the positions in this list WILL ALWAYS be equal to the
                // positions in the listItems array. DO NOT REARRANGE the
                // positions.
                entries.add(new VideoEntry(bucketType, index, aItem.id, aItem.path));
                index++;
            }

            // video view
            isFlatView = true;
        }

        // overwrite the flatview
        if (forceFlatView) {
            isFlatView = true;
        }

        // Copies the entries into the array form applyItems expects; order and length equal
        // listItems.
        int num = entries.size();
        VideoEntryList resources = new VideoEntryList();
        resources.entries = new VideoEntry[num];

        for (int i = 0; i < num; i++) {
            resources.entries[i] = entries.get(i);
        }

        // Set before applyItems because the adapter constructor and update both receive
        // displayState.
        this.displayState = bucketType;
        applyItems(resources, listItems, animate, isFlatView, isForceMode,
                launchAnimation);
    }

    /**
     * Returns the column count. It must match the spans chosen in buildLayoutManager. On a tablet:
     * displayType 0 gives 3 in landscape and 2 in portrait, other types give 2 in landscape and 1
     * in portrait. On a phone: 2 only in landscape with displayType 0, otherwise 1.
     */
    private int getColumnCount() {
        int cols = 1;

        final boolean IS_TABLET = getResources().getBoolean(R.bool.isTablet);
        final boolean LANDSCAPE = (getOrientation() == Configuration.ORIENTATION_LANDSCAPE);

        if (IS_TABLET) {
            if (displayType != 0) {
                if (LANDSCAPE) {
                    cols = 2;
                }
            } else {
                cols = (LANDSCAPE) ? 3 : 2;
            }
        } else {
            if ((LANDSCAPE) && (displayType == 0)) {
                cols = 2;
            }
        }

        return cols;
    }

    /**
     * Builds the list's layout manager using the same tablet, orientation and displayType rules as
     * getColumnCount. Changing one without the other makes the column counts disagree.
     */
    private RecyclerView.LayoutManager buildLayoutManager() {
        RecyclerView.LayoutManager layoutManager;
        final boolean IS_TABLET = getResources().getBoolean(R.bool.isTablet);
        final boolean LANDSCAPE = (getOrientation() == Configuration.ORIENTATION_LANDSCAPE);

        if (IS_TABLET) {
            if (displayType != 0) {
                if (LANDSCAPE) {
                    layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                } else {
                    layoutManager = new LinearLayoutManager(this);
                }
            } else {
                int cols = (LANDSCAPE) ? 3 : 2;
                layoutManager = new StaggeredGridLayoutManager(cols, StaggeredGridLayoutManager.VERTICAL);
            }
        } else {
            if ((LANDSCAPE) && (displayType == 0)) {
                layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            } else {
                layoutManager = new LinearLayoutManager(this);
            }
        }

        return layoutManager;
    }

    /**
     * private class holding the entries whose details are to be loaded
     */
    private class VideoEntryList {

        VideoEntry[] entries;
    }

    /**
     * A simple class containing single identifying items about a Video
     */
    public static final class VideoEntry {

        public String duration;
        public String resolution;
        public String altText;
        public int width;
        public int height;
        /**
         * Index into the rows of the build that created the entry and, for video rows, into
         * videos.
         */
        public int itemPosition;
        public long id;
        /**
         * The bucketType of the build: 0 for an album row, 1 for a video row; applyThumbnail
         * writes durations back only for 1.
         */
        public byte type;
        public boolean isDarkScheme;
        public String path;
        /**
         * True when the values came from the metadata store instead of fresh extraction.
         */
        public boolean fromCache;
        public int color;

        public VideoEntry() {}

        public VideoEntry(byte type, int itemPosition, long id, String path) {
            this.itemPosition = itemPosition;
            this.id = id;
            this.type = type;
            this.path = path;
        }
    }

    /**
     * Attaches rows to the list, or shows the no-results text when there are none, then queues one
     * metadata loader per entry and records the slot in use.
     */
    private void applyItems(VideoEntryList resources,
                            UnifiedListItem[] listItems,
                            boolean animate,
                            boolean isFlatView, boolean forceMode,
                            boolean launchAnimation) {
        SlideInRecyclerView mRecyclerView = (SlideInRecyclerView) findViewById(R.id.videos_recyclerview);
        TextView noResults = (TextView) findViewById(R.id.activity_search_no_results);

        // display the list if not null, else alert the view that there
        // were no results
        if ((listItems != null) && (listItems.length > 0)) {
            noResults.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

            // toggle between 0 and 1
            if (currentAdapter == -1) {
                currentAdapter = 1;
                animate = false;
            } else if (forceMode) {
                animate = false;
            }

            byte targetAdapter;

            if (forceMode) {
                // keep the current adapter
                targetAdapter = currentAdapter;
            } else {
                // Alternating slots means the adapter leaving the screen is not the one being
                // rewritten for the new rows.
                targetAdapter = (currentAdapter == 1) ? (byte) 0 : (byte) 1;
            }

            if (targetAdapter == 0) {
                // init the primary
                if (primaryAdapter == null) {
                    // The column count passed here must agree with the spans buildLayoutManager
                    // returns, since both read the same rules.
                    primaryAdapter = new VideoAdapter(this, listItems, displayState, displayType,
                            getColumnCount(), itemListener);
                } else {
                    primaryAdapter.update(listItems, this, itemListener, displayType, displayState);
                    primaryAdapter.notifyDataSetChanged();
                }
            } else {
                // init the secondary
                if (secondaryAdapter == null) {
                    secondaryAdapter = new VideoAdapter(this, listItems, displayState, displayType,
                            getColumnCount(), itemListener);
                } else {
                    secondaryAdapter.update(listItems, this, itemListener, displayType, displayState);
                    secondaryAdapter.notifyDataSetChanged();
                }
            }

            Animations.AnimationEventListener animListener = null;

            if (launchAnimation) {
                // The listener exists only for launchAnimation and calls setLoading(true, false,
                // true) once the list animation finishes.
                animListener = new Animations.AnimationEventListener() {

                    @Override
                    public void onAnimationFinished() {
                        setLoading(true, false, true);
                    }
                };
            }

            // set the padding (if the player is showing)
            int bottomPadding = 0;
            // 64dp of bottom padding keeps the last rows clear of the player bar;
            // onBottomBarVisibilityChanged applies the same rule later.
            if (isPlayerMode()) {
                bottomPadding = LayoutUtils.dpToPxRes(getResources(), 64);
            }

            mRecyclerView.setBottomPadding(bottomPadding);
            mRecyclerView.setItemAnimator(null);

            // setPadding takes left, top, right, bottom: displayType 1 gives 8dp on top only,
            // otherwise 8dp on the right only.
            mRecyclerView.setPadding(0, (displayType == 1) ?
                    dpToPx(8) : 0, (displayType == 1) ?
                    0 : dpToPx(8), 0);

            // set a basic layout manager first
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

            if (animate) {
                mRecyclerView.swapAdapter((targetAdapter == 0) ? primaryAdapter : secondaryAdapter,
                        buildLayoutManager(), animListener, !isFlatView, -1, 0);
            } else {
                mRecyclerView.setAdapter((targetAdapter == 0) ? primaryAdapter : secondaryAdapter,
                        buildLayoutManager(), animListener, 0);
            }

            // load the details of each entry
            if ((resources != null)
                    && (resources.entries != null)
                    && (resources.entries.length > 0)) {

                // ensure executor is available
                if ((executor == null) || (executor.isShutdown())) {
                    executor = Executors.newFixedThreadPool(3);
                }

                final int LENGTH = resources.entries.length;

                for (int i = 0; i < LENGTH; i++) {
                    executor.submit(new VideoInfoLoader(VideoBrowserActivity.this,
                            metaDataStore, resources.entries[i]));
                }
            }

            // update the currently selected adapter
            currentAdapter = targetAdapter;
        } else {
            // hide the significant views, and show the message view
            mRecyclerView.setVisibility(View.GONE);
            noResults.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only when the loading state changes unless forced. Animated, the list slides down by
     * the screen height while the bar fades in; for a height of 1920, loading moves the list from
     * 0 to 1920 and finishing moves it back.
     */
    private void setLoading(boolean isLoading, boolean animate, boolean force) {
        if (loadingVisible != isLoading || force) {
            final SlideInRecyclerView recyclerView = (SlideInRecyclerView) findViewById(R.id.videos_recyclerview);
            final ProgressBar loading = (ProgressBar) findViewById(R.id.videos_loading);

            if (animate) {
                int[] screenSize = LayoutUtils.getScreenSize(this, getWindowManager());

                if ((screenSize != null) && (screenSize.length == 2)) {
                    float x = screenSize[1]; // y is index 1

                    Animations.y(recyclerView, (isLoading) ? 0f : x,
                            (isLoading) ? x : 0f, null, uiTheme.shortAnimTime, uiTheme);

                    Animations.alpha(loading, (isLoading) ? 0f : 1f, (isLoading) ? 1f : 0f,
                            null, uiTheme.shortAnimTime, true, uiTheme, false);
                }
            } else {
                // The direct path also restores full opacity, since an earlier fade may have left
                // the list transparent.
                recyclerView.setVisibility((isLoading) ? View.INVISIBLE : View.VISIBLE);

                // restore full opacity
                if (!isLoading && (recyclerView.getAlpha() < 1)) {
                    recyclerView.setAlpha(1f);
                }

                loading.setVisibility((isLoading) ? View.VISIBLE : View.GONE);
            }

            loadingVisible = isLoading;
        }
    }

    /**
     * Search modes 1 and 2 hide the header, icon and buttons on a grey bar; other modes show them
     * on black. Nothing happens when the mode is unchanged or moves from 1 to 2, unless forced;
     * for example 0 to 1 runs, 1 to 2 is skipped.
     */
    private void updateTopBars(byte state, boolean animate, boolean force) {
        byte currentState = getSearchMode();
        final boolean GROUP_SINGLE = ((state == 2) || (state == 1));
        final boolean GROUP_MISC = !GROUP_SINGLE;

        ImageView searchIcon = (ImageView) findViewById(R.id.videos_toggle_selection_icon);
        SlideInTextView slideText = (SlideInTextView) findViewById(R.id.videos_head_text);
        RelativeLayout buttons = (RelativeLayout) findViewById(R.id.videos_top_buttons);
        RelativeLayout rootView = (RelativeLayout) findViewById(R.id.activity_top_container);
        Resources resources = getResources();

        final int PRIMARY_BLACK = ViewHelper.getColorCompat(resources, R.color.primary_black);
        final int POSITIVE_GREY = ViewHelper.getColorCompat(resources, R.color.positive_grey);

        if ((currentState != state)
                && ((currentState != 1)
                || (state != 2)) || force) {

            if (!force && animate) {
                // setup animations only if true
                final float SMALL_OFFSET = dpToPx(16);
                final float LARGE_OFFSET = dpToPx(32);

                // Each view slides between its resting offset and a point above by its own height
                // plus 32dp; the buttons rest 16dp down. The background colour animates toward the
                // same end colours the direct path sets.
                Animations.y(searchIcon, (GROUP_MISC) ? -(searchIcon.getHeight() + LARGE_OFFSET) : 0f,
                        (GROUP_MISC) ? 0f : -(searchIcon.getHeight() + LARGE_OFFSET), null,
                        uiTheme.shortAnimTime, uiTheme);

                Animations.y(slideText, (GROUP_MISC) ? -(slideText.getHeight() + LARGE_OFFSET) : 0f,
                        (GROUP_MISC) ? 0f : -(slideText.getHeight() + LARGE_OFFSET), null,
                        uiTheme.shortAnimTime, uiTheme);

                Animations.y(buttons, (GROUP_MISC) ? -(buttons.getHeight() + LARGE_OFFSET) : SMALL_OFFSET,
                        (GROUP_MISC) ? SMALL_OFFSET : -(buttons.getHeight() + LARGE_OFFSET), null,
                        uiTheme.shortAnimTime, uiTheme);

                Animations.backgroundColor(rootView, (GROUP_SINGLE) ?
                        PRIMARY_BLACK : POSITIVE_GREY, (GROUP_SINGLE) ?
                        POSITIVE_GREY : PRIMARY_BLACK, uiTheme.shortAnimTime, uiTheme);
            } else {
                // The direct path only switches visibility and colour, with no movement.
                searchIcon.setVisibility((GROUP_SINGLE) ? View.GONE : View.VISIBLE);
                slideText.setVisibility((GROUP_SINGLE) ? View.GONE : View.VISIBLE);
                buttons.setVisibility((GROUP_SINGLE) ? View.GONE : View.VISIBLE);

                rootView.setBackgroundColor((GROUP_MISC) ?
                        PRIMARY_BLACK : POSITIVE_GREY);
            }
        }
    }

    /**
     * The icon shows the mode the tap switches to: the list icon while the grid (0) is shown.
     */
    private void updateDisplayToggle() {
        ImageView displayImage = (ImageView) findViewById(R.id.videos_toggle_display);

        // load the "toggle" image on load
        final int IMAGE_RES = (displayType == 0) ?
                R.drawable.display_list : R.drawable.display_grid_2;

        displayImage.setImageResource(IMAGE_RES);
    }

    /**
     * Saves the sort, rebuilds the list, then toggles the selection bar; the null view bypasses
     * the album check in onToggleSelection.
     */
    private void changeSort(byte newSort) {
        // set the new sorting option
        sortContext = newSort;

        // save the preference
        PreferenceStore temp = new PreferenceStore(this);
        temp.putInt("video_context", newSort);

        // request rebuild
        reloadContent(true, false, false, false);

        // close the selection
        onToggleSelection(null);
    }

    /**
     * adds or removes a favourite. Where the album list is shown an ALBUM is used,
     * otherwise a single VIDEO.
     *
     * @param position   the position of the item
     * @param addToFavourites true to add the item to favourites, false to remove it
     */
    private void toggleFavourite(int position, boolean addToFavourites) {
        // Positions mean bucket rows under sort context 0 with no bucket open, or an open bucket
        // while albums is null, and never while displayState is 1. For example, sortContext 0,
        // albumOpen false, displayState 0 gives true; a search sets displayState 1, giving false.
        final boolean IS_ALBUM = ((sortContext == 0 && !albumOpen)
                || (albumOpen && albums == null)) && (displayState != 1);

        if (((IS_ALBUM && (albums != null) && (position >= 0) && (position < albums.length))
                || (!IS_ALBUM && (videos != null) && (position >= 0) && (position < videos.length)))) {
            String data = null;

            if (addToFavourites) {
                // buildFavourite applies its own album test and returns null for an out-of-range
                // position, in which case no record is saved and no message is shown.
                MediaItem temp = buildFavourite(position, false);

                if (temp != null) {
                    data = temp.displayName;

                    // save the record
                    RecordStore.addRecord(this, temp);
                }
            } else {
                // remove the record
                data = (IS_ALBUM) ? albums[position].name
                        : videos[position].fileName;
                RecordStore.removeRecordByPath(this, (IS_ALBUM) ? (byte) 1
                        : (byte) 0, (IS_ALBUM) ? albums[position].name
                        : videos[position].path);
            }

            if (data != null) {
                // display a brief message acknowledging the result of the operation
                String result = ((addToFavourites)
                        ? getResources().getString(R.string.resource_added_to_favourites, data)
                        : getResources().getString(R.string.resource_removed_from_favourites, data));
                ToastHelper.show(this, result);
            }
        }
    }

    /**
     * Builds a MediaItem for a bucket (type 1, path set to the name, altId the bucket id,
     * thumbnail and id from the first item) or for a video (type 0), or returns null for a
     * position outside the array. addToSelection also fills members with one entry per video.
     */
    private MediaItem buildFavourite(int position, boolean addToSelection) {
        MediaItem result = new MediaItem();
        boolean badPosition = false; // tells the system if it is ok to proceed with the record request
        result.sourceType = 0;
        result.timestamp = System.currentTimeMillis();

        if (((sortContext == 0
                && !albumOpen) && (albums != null)) && (displayState == 0)) {

            if ((position >= 0) && (position < albums.length)) {
                // the altId stores the bucket ID
                result.displayName = albums[position].name;
                result.altId = albums[position].id;
                result.type = 1;
                result.path = albums[position].name;

                if ((albums[position].items != null)
                        && (albums[position].items.length > 0)) {
                    result.thumb = albums[position].items[0].thumbnailPath;
                    result.id = albums[position].items[0].id;

                    final int LENGTH = albums[position].items.length;

                    if (addToSelection) {
                        result.members = new MediaItem[LENGTH];
                    }

                    result.secondary = getResources().getString(R.string.count_videos,
                            Integer.toString(LENGTH));
                    int totalLength = 0;

                    // populate the array
                    for (int i = 0; i < LENGTH; i++) {
                        // ensure that we have the video length
                        if (albums[position].items[i].duration > 0) {
                            totalLength += albums[position].items[i].duration;
                        } else {
                            totalLength += TimeUtils.parseDuration(albums[position].
                                    items[i].detail);
                        }

                        if (addToSelection) {
                            result.members[i] = new MediaItem();
                            result.members[i].displayName = albums[position].items[i].fileName;
                            result.members[i].type = 0;
                            result.members[i].path = albums[position].items[i].path;
                            result.members[i].thumb = albums[position].items[i].thumbnailPath;
                            result.members[i].id = albums[position].items[i].id;
                        }
                    }

                    // store the length
                    result.duration = TimeUtils.formatSeconds(totalLength);
                }
            } else {
                badPosition = true;
            }
        } else {
            if ((videos != null) && (position >= 0) && (position < videos.length)) {
                result.displayName = videos[position].fileName;
                result.type = 0;
                result.path = videos[position].path;
                result.thumb = videos[position].thumbnailPath;
                result.id = videos[position].id;
                // The duration text is the detail string, so it stays empty until a loader result
                // has been written back.
                result.duration = videos[position].detail;

                // Secondary text is only set when both sides are known, for example "1920x1080".
                if ((videos[position].width > 0) && (videos[position].height > 0)) {
                    result.secondary = Integer.toString(videos[position].width) + "x"
                            + Integer.toString(videos[position].height);
                }
            } else {
                badPosition = true;
            }
        }

        // return a null result if the position was bad
        if (badPosition) {
            result = null;
        }

        return result;
    }

    /**
     * Queued items include their members, so queuing a bucket queues every video in it; the panel
     * is opened in mode 5 unless mode 2 is already showing, which is refreshed instead.
     */
    private void queueItem(int itemPosition) {
        MediaItem item = buildFavourite(itemPosition, true);

        if (item != null) {
            app.addToQueue(item);

            if (getContentMode() != 2) {
                setContentMode((byte) 5, true);
            } else {
                refreshPanel();
            }

        }
    }

    /**
     * Stores the item on the app for the playlist panel, opening mode 4 or refreshing it if it is
     * already open.
     */
    private void showAddToPlaylist(int itemPosition) {
        MediaItem item = buildFavourite(itemPosition, false);

        if (item != null) {
            app.setSelectedVideo(item);

            if (getContentMode() != 4) {
                setContentMode((byte) 4, true);
            } else {
                refreshPanel();
            }
        }
    }

    /*
     * ##########################
     * PUBLIC EVENT HANDLERS HERE
     * ##########################
     */

    /**
     * opens and closes the bar that displays the selection options
     *
     * @param view the clicked button
     */
    public void onToggleSelection(View view) {

        // Inside an album under album sorting, clicks are ignored. Only calls with a null view,
        // such as from changeSort, toggle the bar.
        if ((sortContext != 0) || !albumOpen
                || (view == null)) {
            // The icon flips on every toggle, so its rotation tracks selectionOpen.
            Animations.flipRotate(findViewById(R.id.videos_toggle_selection_icon),
                    uiTheme.shortAnimTime, uiTheme);

            LinearLayout containerView = (LinearLayout) findViewById(R.id.videos_selection_container);

            // check to see if the view is open
            if (selectionOpen) {
                Animations.height(containerView, containerView.getHeight(), 0, null, uiTheme.shortAnimTime,
                        0, uiTheme);
                selectionOpen = false;
            } else {
                // measure the full height before opening
                containerView.measure(ViewGroup.LayoutParams.MATCH_PARENT,
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int height = containerView.getMeasuredHeight();

                // animate open
                Animations.height(containerView, 0, height, null, uiTheme.shortAnimTime,
                        ViewGroup.LayoutParams.WRAP_CONTENT, uiTheme);
                selectionOpen = true;
            }
        }
    }

    /**
     * A public helper method that changes the display type - LIST or GRID. If this
     * is a ListView the Grid button appears, etc.
     *
     * @param view the clicked button
     */
    public void onChangeDisplayType(View view) {
        // update the preference
        displayType = (displayType == 0)
                ? (byte) 1 : (byte) 0;

        // update the view
        updateDisplayToggle();

        PreferenceStore store = new PreferenceStore(this);
        store.putInt("video_display_type", displayType);

        // reset the view
        reloadContent(true, true, false, false);
    }

    /**
     * show all videos. Not Grouped
     *
     * @param view the clicked button
     */
    public void onSortSelectionAll(View view) {
        changeSort((byte) 1);
    }

    /**
     * show results in album view
     *
     * @param view the clicked button
     */
    public void onSortSelectionAlbums(View view) {
        changeSort((byte) 0);
    }

    /**
     * show videos sorted by video length
     *
     * @param view the clicked button
     */
    public void onSortSelectionLength(View view) {
        changeSort((byte) 3);
    }

    /**
     * show videos sorted by video resolution
     *
     * @param view the clicked button
     */
    public void onSortSelectionResolution(View view) {
        // update the sortcontext
        changeSort((byte) 2);
    }

    /**
     * Runs on the UI thread with one loader result: looks up the MediaStore thumbnail file for the
     * video id, writes the duration back into videos for video rows, and passes both to whichever
     * adapter is attached when the result arrives.
     */
    private void applyThumbnail(VideoEntry parcel) {
        if (parcel != null) {

            String path = null;
            // Selects thumbnail rows whose VIDEO_ID equals the entry's numeric id.
            CursorLoader thumbCursor = new CursorLoader(this, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Video.Thumbnails.DATA}, MediaStore.Video.Thumbnails.VIDEO_ID
                    + " = " + Long.toString(parcel.id), null, null);

            Cursor cursor = thumbCursor.loadInBackground();
            try {
                // Only the first row is used; an empty DATA value leaves path null.
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA);
                    String data = cursor.getString(column_index);

                    if ((data != null) && data.length() > 0) {
                        path = data;
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // after loading the thumbnail, save the summary in memory (video rows only: an album
            // row's index does not point into videos)
            if ((parcel.type == 1) && (videos != null) && (parcel.itemPosition >= 0) && (parcel.itemPosition < videos.length)) {
                videos[parcel.itemPosition].detail = parcel.duration;
            }

            // update the adapter
            if ((currentAdapter == 0) && primaryAdapter != null) {
                primaryAdapter.updateItemInfo(parcel, path);
            } else if ((currentAdapter == 1) && secondaryAdapter != null) {
                secondaryAdapter.updateItemInfo(parcel, path);
            }
        }
    }

    /**
     * Runs on the executor once per entry: gets metadata from the cache or by extraction, caches
     * fresh results, and hands the entry back to the UI thread.
     */
    private class VideoInfoLoader implements Runnable {

        private final Context context;
        private final CacheStore metaStore;
        private VideoEntry entry;

        public VideoInfoLoader(Context context, CacheStore metaStore, VideoEntry entry) {
            this.entry = entry;
            this.context = context;
            this.metaStore = metaStore;
        }

        @Override
        public void run() {
            boolean cached = false;
            Bitmap bmp = null;

            // Cached metadata is keyed by file path. A hit replaces the entry with the stored
            // copy, but itemPosition and type are taken from the current entry, because the item's
            // list position may have changed since it was cached.
            if ((metaStore != null) && (metaStore.getString(entry.path, true) != null)) {
                // A stored entry that fromJson cannot read gives null and is treated as a cache
                // miss, so the values are extracted again.
                VideoEntry tmp = fromJson(metaStore.getString(entry.path, true));

                if (tmp != null) {
                    tmp.itemPosition = entry.itemPosition;
                    tmp.type = entry.type;
                    tmp.fromCache = true;
                    cached = true;
                    entry = tmp;
                }
            }

            if (!cached) {

                ContentResolver resolver = context.getContentResolver();
                // Without a MediaStore mini thumbnail the colour falls back to primary black with
                // a light scheme; otherwise it is the bitmap's average colour, and the scheme is
                // dark when the closest palette's iconBase is 0.
                bmp = MediaStore.Video.Thumbnails.getThumbnail(resolver, entry.id,
                        MediaStore.Video.Thumbnails.MINI_KIND, null);

                if (bmp == null) {
                    entry.color = ViewHelper.getColorCompat(context.getResources(), R.color.primary_black);
                    entry.isDarkScheme = false;
                } else {
                    entry.color = ThumbnailCache.computeAverageColor(context, bmp,
                            (byte) 1, null, null);
                    ThumbnailCache.PaletteInfo info = ThumbnailCache.closestPalette(entry.color);
                    entry.isDarkScheme = info.iconBase == 0;
                }

                if ((entry.path != null) && (entry.path.length() > 0)) {
                    // ok we are on the executor, time to get actual data about this object.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(entry.path);

                        // load the duration parameters
                        String summary = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        // The retriever reports milliseconds as text, for example "125400", which
                        // becomes 125 seconds before formatting; a missing value gives 0.
                        int glDuration = (summary != null) ? Integer.parseInt(summary) : 0;

                        // convert the duration to seconds
                        glDuration = glDuration / 1000;

                        entry.duration = TimeUtils.formatSeconds(glDuration);
                        String sWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        String sHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            String str = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

                            if ((str != null) && (str.length() > 0)) {
                                int rotation = Integer.parseInt(str);

                                // Rotated videos swap sides so the stored size matches the
                                // displayed picture; 1920 by 1080 at 90 degrees becomes 1080 by
                                // 1920.
                                if ((rotation == 90) || (rotation == 270)) {
                                    // invert heights
                                    String backUp = sWidth;
                                    sWidth = sHeight;
                                    sHeight = backUp;
                                }
                            }
                        }

                        // Missing or non-numeric values leave the size at 0, which the next check
                        // treats as unknown.
                        try {
                            entry.width = Integer.parseInt(sWidth);
                            entry.height = Integer.parseInt(sHeight);
                        } catch (Exception ignored) {
                        }

                        // Valid sizes also produce text such as "1080 x 1920"; otherwise the
                        // bitmap's size is used for width and height and no resolution text is
                        // set.
                        if ((entry.width != 0) && (entry.height != 0)) {
                            // save the resolution if valid
                            entry.resolution = ((sWidth != null) && (sWidth.length() > 0)
                                    && (sHeight != null) && (sHeight.length() > 0)) ? sWidth + " x " + sHeight : "";
                        } else if (bmp != null) {
                            // try to get it from the bmp if it was retrieved
                            entry.width = bmp.getWidth();
                            entry.height = bmp.getHeight();
                        }

                    } catch (Exception ignored) {
                    } finally {
                        try {
                            retriever.release();
                        } catch (Exception ignored) {
                        }
                    }
                }

                if (metaStore != null) {
                    // Only freshly built entries are written, keyed by file path, so the next
                    // build for the same file reads the cache instead.
                    metaStore.putString(entry.path, toJson(entry));
                }
            }

            // Posts the entry to the UI thread; anything thrown while posting is swallowed and the
            // row keeps its earlier values.
            try {
                ((Activity) context).runOnUiThread
                        (new Runnable() {

                            @Override
                            public void run() {
                                applyThumbnail(entry);
                            }
                        });
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The keys written here must match those read in fromJson. Null strings are stored
     * as "" so the reader gets non-null values back.
     */
    private static String toJson(VideoEntry entry) {
        // Row identity fields (itemPosition, type, fromCache) are not stored, because the loader
        // copies them from the current entry on a cache hit.
        JSONObject json = new JSONObject();

        try {
            json.put("id", entry.id);
            json.put("path", entry.path);
            json.put("color", entry.color);
            json.put("schemeIsDark", entry.isDarkScheme);
            json.put("duration", (entry.duration != null) ? entry.duration : "");
            json.put("resolution", (entry.resolution != null) ? entry.resolution : "");
            json.put("altStr", (entry.altText != null) ? entry.altText : "");
            json.put("width", entry.width);
            json.put("height", entry.height);
        } catch (JSONException ignored) {
        }

        return json.toString();
    }

    /**
     * id, path, color and schemeIsDark are required, and a missing one makes the result null; the
     * other fields default to "" or 0 when absent.
     */
    private static VideoEntry fromJson(String data) {
        VideoEntry entry = new VideoEntry();

        try {
            JSONObject json = new JSONObject(data);
            entry.id = json.getLong("id");
            entry.path = json.getString("path");
            entry.color = json.getInt("color");
            entry.isDarkScheme = json.getBoolean("schemeIsDark");
            entry.duration = json.has("duration") ? json.getString("duration") : "";
            entry.resolution = json.has("resolution") ? json.getString("resolution") : "";
            entry.altText = json.has("altStr") ? json.getString("altStr") : "";
            entry.width = json.has("width") ? json.getInt("width") : 0;
            entry.height = json.has("height") ? json.getInt("height") : 0;
        } catch (JSONException ignored) {
            entry = null;
        }

        return entry;
    }

    /**
     * Top bars animate to the new mode; only leaving search (state 0) rebuilds the normal list,
     * since search results are built by runSearch.
     */
    @Override
    public boolean handleSearchModeChange(byte state) {
        updateTopBars(state, true, false);

        // only refresh if search was closed
        if (state == 0) {
            reloadContent(true, false, false, false);
        }

        return true;
    }

    @Override
    public void onSearchChanged(String phrase) {
        runSearch(phrase);
    }

    /**
     * Search results always become video rows, so displayState is 1 afterwards and favourite
     * actions read videos.
     */
    private void runSearch(String phrase) {
        searchTerm = phrase;
        videos = VideoQuery.searchVideos(this, phrase, true);
        buildItems((byte) 1, true, false, false, false);
    }

    @Override
    protected int getPrimaryColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.status_black);
    }

    @Override
    protected int getNavColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.positive_deep_grey);
    }

    @Override
    public String getScreenTitle() {
        return getResources().getString(R.string.video_ucf);
    }

    @Override
    public int getIconRes() {
        return R.drawable.video_large;
    }

    @Override
    protected boolean isLocked() {
        return false;
    }

    @Override
    public void onBottomBarVisibilityChanged(boolean playerVisible, boolean animated) {
        // Recomputes the same 64dp bottom padding that applyItems sets when the player bar is
        // showing.
        SlideInRecyclerView vRecycler = (SlideInRecyclerView) findViewById(R.id.videos_recyclerview);

        if (vRecycler != null) {
            // set the padding (if the player is showing)
            int bottomPadding = 0;
            if (isPlayerMode()) {
                bottomPadding = LayoutUtils.dpToPxRes(getResources(), 64);
            }

            vRecycler.setBottomPadding(bottomPadding);
        }
    }

    @SuppressLint(value = "NewApi")
    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    private void setupTransition(final VideoQuery.VideoSelection selection) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorBoundsTransition transition = new ColorBoundsTransition();
            if (selection != null) {
                transition.setColors(selection.thumbnailInfo.bottomAverage, Color.WHITE);
            }
            transition.setDuration(uiTheme.shortAnimTime);
            transition.addListener(new Transition.TransitionListener() {

                @Override
                public void onTransitionStart(Transition transition) {
                    RelativeLayout appBar = (RelativeLayout) findViewById(R.id.activity_top_container);

                    // fade in the app bar
                    if ((selection != null) && (selection.underTopBar) && (appBar != null)) {
                        setStatusBarColor2(getPrimaryColor());
                        Animations.alpha(appBar, 0f, 1f, null, uiTheme.shortAnimTime, false, uiTheme, false);
                    }
                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    removeTransitionViews();
                }

                @Override
                public void onTransitionCancel(Transition transition) {}

                @Override
                public void onTransitionPause(Transition transition) {}

                @Override
                public void onTransitionResume(Transition transition) {}
            });

            getWindow().setSharedElementReenterTransition(transition);
        }
    }

    /**
     * Removes the temporary views added by createTransitionViews, found by type and the
     * "scene_transition_root" tag among activity_root's children.
     */
    private void removeTransitionViews() {
        // remove any lingering transition views
        RelativeLayout vParent = (RelativeLayout) findViewById(R.id.activity_root);

        if (vParent != null) {

            int count = vParent.getChildCount();

            for (int i = 0; i < count; i++) {
                View v = vParent.getChildAt(i);

                if ((v != null) && (v instanceof RelativeLayout)) {

                    Object tag = v.getTag();
                    if (tag != null && (tag instanceof String)
                            && ((String) tag).equals("scene_transition_root")) {
                        try {
                            ((RelativeLayout) v).removeAllViews();
                            vParent.removeView(v);
                        } catch (Exception ignored) {}
                    }
                }
            }
        }
    }

    @Override
    public void applyLayout() {
        // update the progress bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Tints the loading spinner primary black on API 21 and above.
            ProgressBar progress = (ProgressBar) findViewById(R.id.videos_loading);
            if (progress != null) {
                ViewHelper.tintProgressBar(progress, ViewHelper.getColorCompat(getResources(), R.color.primary_black));
            }
        }
    }

    @Override
    public boolean hasTransparentBars() {
        return false;
    }

    @Override
    protected boolean hasTransitions() {
        return true;
    }

    @Override
    protected boolean hasDrawer() {
        return true;
    }

    @Override
    protected byte getSectionId() {
        return 3;
    }

    /**
     * Callbacks for the actions on the list items
     */
    public interface ItemActionListener {

        void refresh();

        void favourite(int position);

        /**
         * origRect holds the tapped row's on-screen bounds, used as the starting shape of the
         * playback transition.
         */
        void play(int position, LayoutUtils.Bounds origRect);

        void unfavourite(int position);

        void addToQueue(int position);

        void addToPlaylist(int position);
    }
}
