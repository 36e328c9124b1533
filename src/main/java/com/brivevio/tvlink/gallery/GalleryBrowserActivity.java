/*
 * Shows the device's images from MediaStore in one of four gallery contexts: albums, all images,
 * images by date or images by size. It also offers a text search, favourite marking and a top bar
 * tinted from each album's cached palette. On each resume, rebuildUi calls loadContent, which
 * fills albums or mediaItems through GalleryLoader; populateList turns them into UnifiedListItem
 * rows, and refreshGallery wraps those rows in a GalleryAdapter. Rows whose thumbnail file is
 * missing go to ThumbnailTask, which asks MediaStore for a thumbnail and then calls loadThumbnail
 * to read the new path into the adapter. The fields galleryContext, albumOpen, selectedIndex and
 * searchOpenFlag decide every branch, and listItems positions match albums or mediaItems, so any
 * code that changes one array must rebuild listItems after it.
 */
package com.brivevio.tvlink.gallery;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import com.brivevio.tvlink.images.LocalImageViewerActivity;
import com.brivevio.tvlink.messages.ToastHelper;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.SlideInRecyclerView;
import com.brivevio.tvlink.ui.SlideInTextView;
import com.brivevio.tvlink.ui.UnifiedListItem;
import com.brivevio.tvlink.util.ColorUtils;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ViewHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseActivity, which supplies the drawer, search bar, status bar colouring, uiTheme
 * animation timings, navBarMode and the bar height helpers used here. The overrides below set how
 * that base screen behaves for the gallery, and the private methods drive the gallery's own
 * content and top bar.
 */
public class GalleryBrowserActivity extends BaseActivity {

    /**
     * The primary action adds a favourite and the secondary action removes it. onAllImagesLoaded ends
     * the loading state with animation.
     */
    private final GalleryAdapter.GalleryCallback adapterListener = new GalleryAdapter.GalleryCallback(){

        // The coloring is the cached palette entry that refreshGallery built for this row. It is
        // null when no palette is cached for the row's image, and onItemClicked then ignores the
        // tap completely.
        @Override
        public void onItemTapped(int position, 
                                  GalleryAdapter.ItemColoring itemColoring) {

            GalleryBrowserActivity.this.onItemClicked(position, itemColoring);
        }

        @Override
        public void onPrimaryAction(int position) {
            // The position is an index into listItems, and setFavourite maps it to albums or to
            // mediaItems depending on whether album rows are currently shown.
            GalleryBrowserActivity.this.setFavourite(position,true);
        }

        @Override
        public void onSecondaryAction(int position) {
            // Uses the same position mapping as the primary action, but removes the record from
            // RecordStore instead of adding one.
            GalleryBrowserActivity.this.setFavourite(position, false);
        }

        @Override
        public void onAllImagesLoaded() {

            // The arguments mean hide the progress bar, animate, and do not force; setLoadingState
            // compares against the loading flag, so this changes nothing when loading is already
            // false.
            GalleryBrowserActivity.this.setLoadingState(
                    false,
                    true,
                    false);
        }
    };

    /**
     * The application object, cast in onCreate. It answers isTablet for the column count and
     * carries the image array and index over to the image viewer.
     */
    private ExtendedApp app2;
    /**
     * galleryAdapter feeds the main staggered grid and searchAdapter feeds the search results
     * list; refreshGallery builds both anew each time, and loadThumbnail picks one of them by
     * searchOpenFlag.
     */
    private GalleryAdapter galleryAdapter, searchAdapter;
    /**
     * Loaded lazily by loadContent or updateHeaderTitle; selectedIndex indexes this array when an
     * album is open, and the array is reloaded each time the album list is shown.
     */
    private GalleryLoader.Album[] albums;
    /**
     * Holds the images currently listed: an open album's images, a sorted list, or search results.
     * Rows in listItems line up with this array whenever album rows are not shown.
     */
    private GalleryLoader.ImageItem[] mediaItems;
    /**
     * Holds the rows handed to the adapters. They are rebuilt by populateList or
     * populateSearchResults, and row i stands for albums[i] or mediaItems[i].
     */
    private UnifiedListItem[] listItems;
    /**
     * Holds the last search query; it is saved in the instance state so rebuildUi can run it again
     * after recreation.
     */
    private String searchTerm;
    /**
     * Created on first use in refreshGallery, created again when it reports itself invalidated,
     * and shut down and cleared in onDestroy.
     */
    private ImageLoader imageLoader;
    /**
     * toggleIconRes is the drawable last put on the display toggle, so a transition runs only when
     * the icon actually changes. The three colors are what the top bar shows now and are the start
     * points of the next color animation.
     */
    private int toggleIconRes, primaryColor, statusColor, navColor;
    /**
     * isDark is set from an album palette's lightText and picks the dark back, search and toggle
     * icons. loading mirrors the progress bar so setLoadingState can skip repeated requests.
     */
    private boolean isDark, albumOpen = false, selectionOpen = false, loading;
    /**
     * galleryContext is 0 for albums, 1 for all images, 2 for by date and 3 for by size, persisted
     * as gallery_context. displayType 0 gives the multi-column layout and 1 gives one column, or
     * two in landscape when navBarMode is 1; it is persisted as gallery_display_type.
     */
    private byte galleryContext = 0, displayType = 0;
    /**
     * Index into albums of the open album; it is restored from the instance state together with
     * albumOpen.
     */
    private int selectedIndex;
    /**
     * True while the search list is shown in place of the main grid; setSearchOpen flips it only
     * after its views have been changed.
     */
    private boolean searchOpenFlag = false;

    /**
     * Back is consumed by one level at a time: an open drawer first, then an open search, then an
     * open album, and only then the default behaviour that leaves the screen.
     */
    @Override
    public void onBackPressed() {

        // Handle back button for drawer and standard functionality.

        if (this.isDrawerOpen()) {
            super.closeDrawer();
        } else {
            // Hands the close to the base class's search mode handling instead of calling
            // setSearchOpen directly.
            if (this.searchOpenFlag) {
                this.setSearchMode((byte)0);
            } else {

                // albumOpen must be cleared before updateTopBar runs, because updateTopBar works
                // out inAlbum from it; with the flag cleared it animates from the album colors
                // back to the default blue.
                if (this.albumOpen) {

                    this.albumOpen = false;
                    // The zero colors are never used: with inAlbum false, updateTopBar replaces
                    // them with the default light blue set and sets isDark to false.
                    this.updateTopBar(true, 0, 0, 0, false);
                    this.switchGalleryContext(this.galleryContext, true);

                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    protected boolean hasDrawer() {
        return true;
    }

    @Override
    protected byte getSectionId() {
        return 6;
    }

    @Override
    protected boolean hasTransitions() {
        return false;
    }

    @Override
    protected boolean isLocked() {
        return false;
    }

    @Override
    public int getIconRes() {
        return R.drawable.image;
    }

    /**
     * This reads albums[selectedIndex] whenever albumOpen is true, so albums must already be
     * loaded by the time the title is requested.
     */
    @Override
    public String getScreenTitle() {

        // The album name when an album is open, otherwise the gallery title.

        return this.albumOpen ?
                this.albums[this.selectedIndex].name :
                this.getResources().getString(R.string.home_item_gallery);
    }

    @Override
    protected int getNavColor() {
        return ViewHelper.getColorCompat(
                this.getResources(),
                R.color.primary_black);
    }

    @Override
    public int getPrimaryColor() {
        return this.statusColor;
    }

    @Override
    protected boolean usesStatusBarInset() {
        return true;
    }

    @Override
    public boolean isActivityReady() {
        return false;
    }

    @Override
    public boolean hasPlaylist() {
        return true;
    }

    @Override
    public int getNavInset() {

        // No navigation bar inset in landscape.

        return (this.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) ?
                0 :
                this.getNavBarHeight();
    }

    @Override
    public boolean hasTransparentBars() {
        return false;
    }

    @Override
    public boolean canShowQueue() {
        return false;
    }

    /**
     * Startup order matters here. The translucent navigation flag is added before the layout is
     * set, and applyBarInsets runs after setContentView because it looks up views from the layout.
     * No content is loaded in this method; onResume paints everything through rebuildUi.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTranslucentNavigation();

        final PreferenceStore prefs;

        // Get the preference store object.

        prefs = new PreferenceStore(this);

        // Get the display and context types.

        this.displayType = (byte)prefs.getInt("gallery_display_type", 0);
        // Both values are stored as ints and cast to byte, so only the low eight bits survive,
        // which is enough for the small codes used here.
        this.galleryContext = (byte)prefs.getInt("gallery_context", 0);

        // Only the album, search, selection and color state comes from the saved bundle. The
        // context and display type always come from preferences, which switchGalleryContext and
        // saveDisplayType keep current.
        if (savedInstanceState != null) {

            // We have information from a previous state
            // so re-instate it.

            this.albumOpen = savedInstanceState.getBoolean("album_open");
            this.selectedIndex = savedInstanceState.getInt("index");
            this.searchTerm = savedInstanceState.getString("current_search_term");
            this.selectionOpen = savedInstanceState.getBoolean("is_selection_container_open");
            this.primaryColor = savedInstanceState.getInt("current_gallery_color");
            this.statusColor = savedInstanceState.getInt("current_gallery_status_color");
            this.navColor = savedInstanceState.getInt("current_gallery_nav_color");
            this.isDark = savedInstanceState.getBoolean("current_gallery_is_dark");
            this.searchOpenFlag = savedInstanceState.getBoolean("is_search_open");

        } else {

            // Initialize values.

            final Resources resources = this.getResources();

            // A fresh start uses the light blue palette, the same set that updateTopBar treats as
            // the colors for a screen with no album open.
            this.primaryColor = ViewHelper.getColorCompat(
                    resources,
                    R.color.primary_light_blue);

            this.statusColor = ViewHelper.getColorCompat(
                    resources,
                    R.color.status_light_blue);

            this.navColor = ViewHelper.getColorCompat(
                    resources,
                    R.color.positive_light_blue);

            // A light top bar goes with the non-dark icons and text, matching the default blue
            // colors above.
            this.isDark = false;
        }

        // Set the content layout id of this view.

        this.setContentView(R.layout.gallery);

        // Apply the system bar insets.

        this.applyBarInsets();

        // Assign the application context.

        this.app2 = (ExtendedApp)this.getApplicationContext();
    }

    /**
     * Runs the base class teardown first, then releases the image loader and flushes both lists,
     * where they exist.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        final SlideInRecyclerView recyclerView, searchRecyclerView;

        // Release the image loader.

        if (this.imageLoader != null) {

            this.imageLoader.shutdown();
            // Clearing the field means any later refreshGallery call creates a new loader rather
            // than using the one that was shut down.
            this.imageLoader = null;
        }

        // Flush the recycler views.

        recyclerView = (SlideInRecyclerView)this.findViewById(R.id.gallery_recycler_view);
        searchRecyclerView = (SlideInRecyclerView)this.findViewById(R.id.gallery_search_recycler_view);

        // Each list is checked for null separately, because this can run when the layout was never
        // set.
        if (recyclerView != null) {
            recyclerView.flush();
        }

        if (searchRecyclerView != null) {
            searchRecyclerView.flush();
        }
    }

    /**
     * Because the whole UI is rebuilt on every resume, returning from the image viewer reloads the
     * content and the favourite flags from RecordStore.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Paint the UI with the current state.

        this.rebuildUi();
    }

    /**
     * Every key written here must match the key read in onCreate; a renamed key silently restores
     * a default value instead.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("album_open", this.albumOpen);
        savedInstanceState.putInt("index", this.selectedIndex);
        savedInstanceState.putString("current_search_term", this.searchTerm);
        savedInstanceState.putBoolean("is_selection_container_open", this.selectionOpen);

        savedInstanceState.putInt("current_gallery_color", this.primaryColor);
        savedInstanceState.putInt("current_gallery_status_color", this.statusColor);
        savedInstanceState.putInt("current_gallery_nav_color", this.navColor);
        savedInstanceState.putBoolean("current_gallery_is_dark", this.isDark);
        savedInstanceState.putBoolean("is_search_open", this.searchOpenFlag);
    }

    /**
     * The parameters are not used; the padding is always worked out again from the current player
     * mode and orientation. Example: in player mode, in portrait, with a nav bar 96px tall and
     * 64dp equal to 128px, both lists get 224px of bottom padding.
     */
    @Override
    public void onBottomBarVisibilityChanged(boolean makeVisible,
                                             boolean fromUserEvent) {

        final SlideInRecyclerView recyclerView, searchRecyclerView;
        final boolean isLandscape;

        // Get the recycler views.

        recyclerView = (SlideInRecyclerView)this.findViewById(R.id.gallery_recycler_view);
        searchRecyclerView = (SlideInRecyclerView)this.findViewById(R.id.gallery_search_recycler_view);

        // Determinate if we're in landscape.

        isLandscape = this.getOrientation() == Configuration.ORIENTATION_LANDSCAPE;

        // Get the overall bottom padding for the recyclers.

        final int pixels = (this.isPlayerMode() ?
                        LayoutUtils.dpToPxRes(
                                this.getResources(),
                                64) :
                        0) +
                (!isLandscape ?
                        this.getNavBarHeight() :
                        0);

        // Either list can be missing from the layout, so each one is checked before its padding is
        // set.
        if (recyclerView != null) {
            recyclerView.setBottomPadding(pixels);
        }

        if (searchRecyclerView != null) {
            searchRecyclerView.setBottomPadding(pixels);
        }
    }

    @Override
    public boolean handleSearchModeChange(byte searchMode) {

        // Toggle the search view.

        return this.toggleSearch(searchMode);
    }

    /**
     * Each change of the search text runs a full GalleryLoader query and rebuilds every row.
     */
    @Override
    public void onSearchChanged(final String search) {

        // This is the new term to find

        this.searchImages(search);
    }

    /**
     * The progress bar is tinted only on Lollipop and later; earlier versions keep the default
     * tint.
     */
    @Override
    public void applyLayout() {

        final ProgressBar bar;

        // Only for Lollipop+ handsets.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            bar = (ProgressBar)this.findViewById(R.id.gallery_loading);

            if (bar != null) {
                ViewHelper.tintProgressBar(
                        bar,
                        ViewHelper.getColorCompat(
                                this.getResources(),
                                R.color.positive_light_blue));
            }
        }
    }

    /**
     * Only portrait on KitKat and later gets the flag, which matches getNavInset returning 0 in
     * landscape and applyBarInsets using the same condition.
     */
    private void setTranslucentNavigation() {

        // Use a translucent navigation bar in portrait on KitKat+.

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) &&
                (this.getOrientation() == Configuration.ORIENTATION_PORTRAIT)) {

            final Window window;

            window  = this.getWindow();

            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }
    }

    /**
     * Pushes the action container below the status bar and pads the list above the navigation bar.
     * This happens only in portrait on KitKat and later, matching the flag set in
     * setTranslucentNavigation. The action container must exist.
     */
    private void applyBarInsets() {

        // Apply the status and navigation bar insets in portrait on KitKat+.

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) &&
                (this.getOrientation() == Configuration.ORIENTATION_PORTRAIT)) {

            final SlideInRecyclerView recyclerView;
            final RelativeLayout actionContainer;
            final int navInset, statusInset;

            // Retrieve the application UI elements we need to work with.

            recyclerView = (SlideInRecyclerView)this.findViewById(R.id.gallery_recycler_view);
            // actionContainer is used without a null check below, so the layout must always
            // contain this view.
            actionContainer = (RelativeLayout)this.findViewById(R.id.activity_action_container);

            // Get the nav bar inset.

            navInset = this.getNavBarHeight();

            // Get the status bar inset.

            statusInset = this.getStatusBarHeight();

            // Process the status bar inset.

            if ((statusInset > 0) &&
                    (actionContainer.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {

                final RelativeLayout.LayoutParams layoutParams;

                // The instanceof check above guards this cast, and no margin is applied when the
                // container sits in some other kind of parent.
                layoutParams = (RelativeLayout.LayoutParams)actionContainer.getLayoutParams();
                // Moving the container down by the status bar height keeps the action area from
                // sitting under the status bar.
                layoutParams.topMargin = statusInset;

                actionContainer.setLayoutParams(layoutParams);
            }

            // Process the navigation bar inset.

            if (navInset > 0) {

                if (recyclerView != null) {
                    // The list is padded by the nav bar height so its last rows can scroll clear
                    // of the translucent navigation bar.
                    recyclerView.setBottomPadding(navInset);
                }
            }
        }
    }

    /**
     * Builds adapters from the current listItems. animate is passed to the swap, and
     * withQueueClear makes the main grid use setAdapter and be rebuilt even while search is open.
     * retainScrollPosition keeps the first fully visible item of the previous staggered layout;
     * otherwise the list starts at the top.
     */
    private void refreshGallery(final boolean animate,
                                final boolean withQueueClear,
                                final boolean retainScrollPosition) {

        final SlideInRecyclerView recyclerView, searchRecyclerView;
        final TextView noResultsView;

        noResultsView = (TextView)this.findViewById(R.id.activity_search_no_results);

        // Get the recycler view object.

        recyclerView = (SlideInRecyclerView)this.findViewById(R.id.gallery_recycler_view);

        searchRecyclerView = (SlideInRecyclerView)this.findViewById(R.id.gallery_search_recycler_view);

        // Check if the image loader needs to be created.

        if ((this.imageLoader == null) ||
                this.imageLoader.invalidated()) {

            // Create the image loader.

            this.imageLoader = new ImageLoader(
                    this, 0, false);

            this.imageLoader.dontSetStub();
        }

        // An empty or null row array takes the else branch, which hides both lists and shows the
        // no-results text.
        if ((this.listItems != null) &&
                (this.listItems.length > 0)) {

            // Get the number of items.

            final int numItems = this.listItems.length;

            // Construct area to store item colors.

            final GalleryAdapter.ItemColoring[] itemColoring = new GalleryAdapter.ItemColoring[numItems];

            // Get the cache string for item coloring.

            final CacheStore cacheStore = new CacheStore(this, "gallery", true, (byte)0);

            // The gallery CacheStore holds, under this key, a JSON object of palette entries that
            // is searched by thumbnail path.
            String cacheStr = cacheStore.getString("icp", false);

            // Ensure the string is legit.

            if ((cacheStr == null) ||
                    (cacheStr.length() == 0)) {

                // Use an empty object.

                cacheStr = "{}";
            }

            // A malformed cache leaves cache null, so the lookup loop is skipped and every row
            // stays uncolored rather than the refresh failing.
            JSONObject cache = null;
            try {
                cache = new JSONObject(cacheStr);
            } catch (JSONException ignore) {
                // Invalid cache content.
            }

            String imagePath;

            // No coloring by default.

            for (int i = 0; i < numItems; i++) {
                itemColoring[i] = null;
            }

            if (cache != null) {
                for (int i = 0; i < numItems; i++) {

                    // Rows with no thumbnail path cannot be matched against the cache, so they
                    // keep a null coloring, and taps on them are ignored by onItemClicked.
                    if ((this.listItems[i] != null) &&
                            (this.listItems[i].displayImage != null)) {

                        // Obtain the thumbnail path.

                        imagePath = this.listItems[i].displayImage;

                        // Look up any stored color information for this item.

                        JSONObject obj = ThumbnailCache.findEntry(cache,
                                imagePath, (byte)1);

                        if (obj != null) {

                            ThumbnailCache.PaletteInfo info =
                                    ThumbnailCache.fromJson(obj);

                            // When fromJson returns null the row is treated the same as one with
                            // no cache entry.
                            if (info != null) {

                                // Create storage for item coloring.

                                itemColoring[i] = new GalleryAdapter.ItemColoring();

                                // The url and position are stored on the coloring so the adapter
                                // can hand it back through onItemTapped, where the album's colors
                                // tint the top bar.
                                itemColoring[i].imageUrl = this.listItems[i].displayImage;
                                itemColoring[i].position = i;

                                // We have information for this image.

                                itemColoring[i].primaryColor =
                                        info.average;

                                // lightText is true only when iconBase is 0, and onItemClicked
                                // passes it on as the isDark value for the top bar.
                                itemColoring[i].lightText =
                                        (info.iconBase == 0);

                                itemColoring[i].statusColor =
                                        info.primary;
                            }
                        }
                    }
                }
            }

            // Check if we should refresh the search option.

            if (this.searchOpenFlag) {

                // Search is open so set the search
                // adapter.

                this.searchAdapter = new GalleryAdapter(
                        this,
                        this.imageLoader,
                        this.listItems,
                        itemColoring,
                        (byte)1,
                        this.adapterListener,
                        0, 0);

                // While search is open the results use a single vertical LinearLayoutManager with
                // view type 1, and the thumbnail size and column count are passed as zero.
                searchRecyclerView.setItemAnimator(null);

                // The results are laid out in a vertical list.

                final LinearLayoutManager manager = new LinearLayoutManager(this);

                searchRecyclerView.swapAdapter(
                        this.searchAdapter,
                        manager,
                        null,
                        false,
                        -1, 0);

                searchRecyclerView.setVisibility(RecyclerView.VISIBLE);
            }

            // The main grid is rebuilt when search is closed, or whenever withQueueClear asks for
            // a full reset, as rebuildUi's content load does.
            if (!this.searchOpenFlag ||
                    withQueueClear) {

                // Determine the number of views per row based on orientation and device
                // as well as selected display option.

                int columns;

                // For display type 0: portrait gives 2 columns and landscape gives 3, plus one
                // more on tablets, so the count runs from 2 to 4. Display type 1 gives 2 only in
                // landscape with navBarMode 1, otherwise 1.
                if (this.displayType == 0) {

                    if (this.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                        columns = 3;
                    } else {
                        columns = 2;
                    }

                    if (this.app2.isTablet()) {
                        columns += 1;
                    }
                } else if (this.displayType == 1) {

                    columns = ((this.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) &&
                            (this.navBarMode == 1)) ? 2 : 1;
                } else {
                    columns = 1;
                }

                // Calculate the spacing between the columns.

                final int columnSpacing = this.dpToPx(8);
                // Gaps appear only between columns, so n columns have n - 1 gaps of 8dp each.
                final int totalSpacing = (columns - 1) * columnSpacing;

                // Get the screen size.

                final int[] sizes = LayoutUtils.getScreenSize(this, this.getWindowManager());

                // When the screen size is unknown the grid is not rebuilt and keeps its previous
                // adapter. Each column width is the screen width minus two outer 8dp margins and
                // the inner gaps, divided by the column count. Example: 1080px wide, 8dp equal to
                // 24px, 2 columns gives (1080 - 48 - 24) / 2 = 504px thumbnails.
                if ((sizes != null) &&
                        (sizes.length == 2)) {

                    // Calculate the size per column including column spaces and view padding.

                    final int thumbSize = Math.round(((float)((sizes[0] -
                            (columnSpacing * 2) -
                            totalSpacing)) / (float)columns));

                    // Set the view type for the adapter.

                    final int viewType = (this.displayType == 0) ? 0 : 1;

                    final int scrollPosition;

                    // Check if we should keep the scroll position.

                    if ((this.galleryAdapter != null) &&
                            retainScrollPosition) {

                        // The scroll position is kept only when an adapter already existed and the
                        // caller asked for it, as onChangeDisplayType does.
                        final RecyclerView.LayoutManager existingLayoutManager = recyclerView.getCurrentLayoutManager();

                        if ((existingLayoutManager != null) &&
                                (existingLayoutManager instanceof StaggeredGridLayoutManager)) {

                            // The array holds one entry per span, and the first span's position is
                            // used; with no entries the list restarts at 0.
                            final int[] partialViewPosition =
                                    ((StaggeredGridLayoutManager)existingLayoutManager).
                                            findFirstCompletelyVisibleItemPositions(null);

                            scrollPosition =
                                    (partialViewPosition != null) &&
                                            (partialViewPosition.length > 0) ?
                                            partialViewPosition[0] :
                                            0;
                        } else {
                            scrollPosition = 0;
                        }
                    } else {
                        scrollPosition = 0;
                    }

                    // Set the adapter, pass the reference to the thumbnail loader class.

                    this.galleryAdapter = new GalleryAdapter(
                            this,
                            this.imageLoader,
                            this.listItems,
                            itemColoring,
                            (byte)viewType,
                            this.adapterListener,
                            thumbSize,
                            columns);

                    // Set the layout.

                    final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(
                            columns,
                            StaggeredGridLayoutManager.VERTICAL);

                    recyclerView.setItemAnimator(null);

                    // Set the adapter and layout manager.

                    if (withQueueClear) {
                        // A queue-clearing refresh sets the adapter outright with no animation and
                        // no scroll restore; the normal path swaps it, with animation when asked
                        // and with the scroll position kept.
                        recyclerView.setAdapter(this.galleryAdapter, layoutManager, null, 0);
                    } else {
                        recyclerView.swapAdapter(
                                this.galleryAdapter,
                                layoutManager,
                                null,
                                animate,
                                -1,
                                scrollPosition);
                    }

                    // Add bottom padding for the player bar.

                    final int inset = (this.isPlayerMode() ?
                            LayoutUtils.dpToPxRes(this.getResources(), 64) :
                            0);

                    // Both lists get only the player bar padding here, 64dp in player mode and 0
                    // otherwise.
                    recyclerView.setBottomPadding(inset);
                    searchRecyclerView.setBottomPadding(inset);

                    recyclerView.setVisibility(RecyclerView.VISIBLE);
                }
            }

            // Hidden whenever there are rows, because a previous empty result may have shown it.
            noResultsView.setVisibility(View.GONE);

        } else {

            searchRecyclerView.setVisibility(View.GONE);

            recyclerView.setVisibility(View.GONE);

            noResultsView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Called from onChangeDisplayType and from each populateList, so the stored value always
     * follows the display type in use.
     */
    private void saveDisplayType(final byte type) {

        // Store the display type.

        (new PreferenceStore(this)).
                putInt("gallery_display_type", type);
    }

    /**
     * toggle true means show the progress bar. force skips the comparison with loading and also
     * turns off animation, which rebuildUi relies on to set a known state. When the screen size is
     * unavailable the animated path moves nothing, but loading is still updated.
     */
    private void setLoadingState(final boolean toggle,
                                 boolean animate,
                                 final boolean force) {

        final SlideInRecyclerView recyclerView;
        final ProgressBar progressBar;
        final int[] screenSizes;
        final float height;

        // Changing the parameter here, before the branch, lets the visibility branch below handle
        // the forced call.
        if (force) {

            // A forced update is never animated.

            animate = false;
        }

        // Equal requests are ignored unless forced, so the repeated onAllImagesLoaded callbacks
        // cost nothing.
        if ((toggle != this.loading) ||
                force) {

            // Retrieve the application UI elements we need to work with.

            recyclerView = (SlideInRecyclerView)this.findViewById(R.id.gallery_recycler_view);
            progressBar = (ProgressBar)this.findViewById(R.id.gallery_loading);

            // Process animation.

            if (animate) {

                // Get the screen size.

                screenSizes = LayoutUtils.getScreenSize(this, this.getWindowManager());

                // Process if successful.

                if ((screenSizes != null) &&
                        (screenSizes.length == 2)) {

                    // Get the height in a floating point format.

                    height = (float)screenSizes[1];

                    // Process animation.

                    Animations.alpha(
                            progressBar,
                            toggle ? 0.0f : 1.0f,
                            toggle ? 1.0f : 0.0f,
                            null,
                            this.uiTheme.shortAnimTime,
                            this.uiTheme);

                    // Showing the loader slides the list down by the full screen height and fades
                    // the progress bar in; hiding it brings the list back to 0 and fades the bar
                    // out.
                    Animations.y(
                            recyclerView,
                            toggle ? 0.0f : height,
                            toggle ? height : 0.0f,
                            null,
                            this.uiTheme.shortAnimTime,
                            this.uiTheme);
                }
            } else {

                // Process visibility immediately.

                progressBar.setVisibility(toggle ? View.VISIBLE : View.GONE);
                // The list becomes INVISIBLE rather than GONE, so it keeps its layout while the
                // progress bar is showing.
                recyclerView.setVisibility(toggle ? View.INVISIBLE : View.VISIBLE);
            }

            // Store the new value.

            this.loading = toggle;
        }
    }

    /**
     * The header shows the album name only in context 0 with an album open; otherwise it shows the
     * label for the current context. When no title can be found the header keeps its previous
     * text.
     */
    private void updateHeaderTitle(final boolean useTransition) {

        // Set the header text: the album name when an album is open,
        // otherwise the name of the sort type.

        String title = null;

        if (this.albumOpen &&
                (this.galleryContext == 0)) {

            // Albums may still be null here right after recreation with albumOpen restored, so
            // they are loaded before they are indexed.
            if (this.albums == null) {

                // Get the albums for the first time.

                this.albums = GalleryLoader.getAlbums(
                        this,
                        null,
                        true);
            }

            // An out of range selectedIndex leaves the title null, and the header text is left
            // unchanged.
            if ((albums != null) &&
                    ((this.selectedIndex >= 0) && (this.selectedIndex < this.albums.length))) {

                // Get the album name.

                title = this.albums[this.selectedIndex].name;
            }
        } else {

            // Contexts 0 to 3 map to the albums, all, date and size labels; any other value gives
            // -1, which is treated as no title.
            final int sortTypeResId = (this.galleryContext == 0) ?
                    R.string.audio_sort_albums :
                    (this.galleryContext == 1) ?
                            R.string.gallery_sort_all :
                            (this.galleryContext == 2) ?
                                    R.string.sort_date :
                                    (this.galleryContext == 3) ?
                                            R.string.sort_size : -1;

            if (sortTypeResId != -1) {

                // Put the string together.

                title = this.getResources().
                        getString(sortTypeResId);
            }
        }

        // Ensure we have a string.

        if (title != null) {

            final SlideInTextView slideInTextView;

            slideInTextView = (SlideInTextView)this.findViewById(R.id.gallery_head_text);

            // useTransition lets the SlideInTextView animate the change; otherwise the text is set
            // straight away.
            if (useTransition) {
                slideInTextView.swapText(title);

            } else {
                slideInTextView.setText(title);
            }
        }
    }

    /**
     * Writes into the album banner the span of capture dates of the images in the open album. The
     * format gets finer as the dates get closer: different years, different months, different
     * days, or the same day.
     */
    private void showAlbumDateRange() {

        // Show the date range of the images in the open album.

        String dateStr = null;

        if ((this.albums != null) &&
                ((this.selectedIndex >= 0) &&
                        (this.selectedIndex < this.albums.length))) {

            // size is the number of images in the selected album, and it decides between showing
            // one date and showing a range.
            final int size = this.albums[this.selectedIndex].images.length;

            // A single image shows its own date together with the year.
            if (size <= 1) {

                // Return the date of this asset.

                dateStr = DateUtils.formatDateTime(
                        this,
                        this.albums[this.selectedIndex].images[0].date,
                        DateUtils.FORMAT_SHOW_YEAR);

            } else {

                // Put values in a Collection to sort.

                final ArrayList<Long> list = new ArrayList<>();

                for (int i = 0; i < size; i++) {
                    list.add(this.albums[this.selectedIndex].images[i].date);
                }

                // Need to create a comparator that will let us sort Collection.

                class ReverseComparator implements Comparator<Long> {
                    /**
                     * Compares the longs in reverse, so larger timestamps sort first; equal dates
                     * return 0 and keep their relative order.
                     */
                    @Override
                    public int compare(final Long lhs, final Long rhs) {

                        if (lhs.longValue() < rhs.longValue()) {
                            return 1;
                        }

                        if (lhs.longValue() > rhs.longValue()) {
                            return -1;
                        }

                        // Equal.

                        return 0;
                    }
                }

                // Sort the collection from highest date to lowest.

                final ReverseComparator comparator = new ReverseComparator();
                // After this descending sort, index 0 holds the latest date and the last index
                // holds the earliest.
                Collections.sort(list, comparator);

                // Now get the latest date and earliest date.

                final long latest = list.get(0);
                final long earliest = list.get(size - 1);

                // Determine the level of difference.

                final Calendar c = Calendar.getInstance();

                // Calendar.getInstance uses the default time zone and locale, so the year, month
                // and day comparisons follow the device's local calendar.
                c.setTimeInMillis(latest);

                final int diffLevel;

                final int mostYear = c.get(Calendar.YEAR);
                final int mostMonth = c.get(Calendar.MONTH);
                final int mostDate = c.get(Calendar.DATE);

                c.setTimeInMillis(earliest);

                final int leastYear = c.get(Calendar.YEAR);
                final int leastMonth = c.get(Calendar.MONTH);
                final int leastDate = c.get(Calendar.DATE);

                // The coarsest field that differs wins. For example, two images from different
                // months of the same year give level 2, which formats the range without the year.
                if (mostYear != leastYear) {
                    diffLevel = 3;
                } else if (mostMonth != leastMonth) {
                    diffLevel = 2;
                } else if (mostDate != leastDate) {
                    diffLevel = 1;
                } else {
                    diffLevel = 0;
                }

                // Ask the helper to get us a date string prepared.

                if (diffLevel == 3) {

                    // Year difference.

                    dateStr = DateUtils.formatDateRange(
                            this,
                            earliest,
                            latest,
                            DateUtils.FORMAT_SHOW_YEAR);

                } else if (diffLevel == 2) {

                    // Month difference.

                    dateStr = DateUtils.formatDateRange(
                            this,
                            earliest,
                            latest,
                            DateUtils.FORMAT_NO_YEAR);

                } else if (diffLevel == 1) {

                    // Date difference.

                    dateStr = DateUtils.formatDateRange(
                            this,
                            earliest,
                            latest,
                            0);

                } else {

                    // Every image falls on the same day, so a single date with the year is shown
                    // instead of a range.
                    dateStr = DateUtils.formatDateTime(
                            this,
                            latest,
                            DateUtils.FORMAT_SHOW_YEAR);
                }
            }
        }

        // When there is no open album the banner text keeps whatever it held before.
        if (dateStr != null) {
            ((TextView)this.findViewById(R.id.gallery_sub_context_text)).setText(dateStr);
        }
    }

    /**
     * Adds or removes a favourite record for the row at position and shows a toast with its name.
     * Album rows are stored as type 18, keyed by album name, with the bucket id in altId and the
     * first image's thumbnail. Image rows are stored as type 17, keyed by file path, with the
     * image id and file name. A negative position does nothing at all.
     */
    private void setFavourite(int position, boolean add) {

        final boolean isAlbum;

        String title = null;

        // Make sure we have a valid position.

        if (position >= 0) {

            // Store the new state on the list item.

            if ((this.listItems != null) &&
                    (position < this.listItems.length)) {

                // The row's flag is changed in place before the store is updated; rows rebuilt
                // later take their flag from RecordStore again.
                this.listItems[position].isFavourite = add;
            }

            // Albums are shown in the album context when no album or search is open.

            isAlbum = (this.galleryContext == 0) &&
                        (!this.albumOpen) &&
                            (!this.searchOpenFlag);

            // isAlbum repeats the condition that onItemClicked uses to decide whether rows are
            // albums, so the record type matches what the row shows.
            final byte mediaType = isAlbum ?
                    (byte)18 :
                    (byte)17;

            // name2 is the image's file name. It is an empty string for album rows or when the
            // position has no matching image path.
            final String name2 = isAlbum ?
                    "" :
                    ((this.mediaItems != null) &&
                            (position >= 0) &&
                            (position < this.mediaItems.length) &&
                            (this.mediaItems[position].path != null)) ?
                            new File(this.mediaItems[position].path).getName() :
                            "";

            // The position is checked against the array that matches the row kind, albums for
            // album rows and listItems for image rows, before either array is read.
            if ((isAlbum && (this.albums != null) &&
                    (position < this.albums.length)) ||
                    (!isAlbum && (this.listItems != null) &&
                            (position < this.listItems.length))) {

                // Check if we're adding favourite.

                if (add) {

                    final MediaItem item = new MediaItem();

                    item.sourceType = 0;
                    item.type = mediaType;
                    // Album records carry the bucket id and an id of 0; image records carry the
                    // MediaStore id and no altId.
                    item.altId = isAlbum ? this.albums[position].bucketId : null;
                    item.id = isAlbum ? 0 : this.mediaItems[position].id;

                    item.path = isAlbum ?
                            this.albums[position].name : this.mediaItems[position].path;

                    // An album with no images is stored with an empty thumbnail path.
                    item.thumb = isAlbum ?
                            ((this.albums[position].images != null) &&
                                    (this.albums[position].images.length > 0)) ?
                                    this.albums[position].images[0].thumbnailPath :
                                    "" :
                            this.mediaItems[position].thumbnailPath;

                    item.displayName = isAlbum ?
                            this.albums[position].name : name2;

                    // The timestamp records when the favourite was added, in milliseconds since
                    // the epoch.
                    item.timestamp = System.currentTimeMillis();

                    // Set the title for the toast to provide visual result to user.

                    title = item.displayName;

                    // Add the record.

                    RecordStore.addRecord(
                            this,
                            item);

                } else {

                    // Remove the item.

                    final String removalPath;

                    // Albums are removed by name, which matches the path stored for them when
                    // added and the title that populateList checks.
                    if (isAlbum) {

                        if ((position >= 0) &&
                                (position < this.albums.length)) {

                            title = this.albums[position].name;
                            removalPath = this.albums[position].name;
                        } else {
                            removalPath = null;
                        }
                    } else {

                        if ((this.mediaItems != null) &&
                                (position >= 0) &&
                                (position < this.mediaItems.length)) {

                            removalPath = this.mediaItems[position].path;

                        } else {
                            removalPath = null;
                        }

                        // For images the toast uses the file name, which is an empty string when
                        // the position had no path.
                        title = name2;
                    }

                    // If we have a valid path, remove this item from the favourites list.

                    if (removalPath != null) {

                        // Nothing is removed when no key could be found, but the toast below still
                        // runs because title is non-null.
                        RecordStore.removeRecordByPath(
                                this,
                                mediaType,
                                removalPath);
                    }
                }
            }

            // Show a toast.

            if (title != null) {

                // The toast text takes the item's name as its format argument, in the added or the
                // removed form depending on add.
                ToastHelper.show(this,
                        add ?
                                this.getResources().getString(
                                        R.string.resource_added_to_favourites, title) :
                                this.getResources().getString(
                                R.string.resource_removed_from_favourites, title),
                        this.getNavBarHeight(), 0.4F);
            }
        }
    }

    /**
     * In context 0 with no album or search open, a tap opens that album. albumOpen is set before
     * updateTopBar so the bar animates from the default blue to the album's palette, with the nav
     * color at 70 percent brightness. switchGalleryContext then loads the album's images. In every
     * other state the tap opens the viewer at that position.
     */
    private void onItemClicked(int position, GalleryAdapter.ItemColoring metadata) {

        if (metadata != null) {

            // In the album context an album is opened, otherwise the image is viewed.

            if ((this.galleryContext == 0) &&
                    !this.albumOpen &&
                    !this.searchOpenFlag) {

                // Store the index.

                this.selectedIndex = position;

                // Indicate we're in the album.

                this.albumOpen = true;

                // Set the top bar for album.

                this.updateTopBar(true,
                        metadata.primaryColor,
                        metadata.statusColor,
                        ColorUtils.scaleBrightness(
                                metadata.primaryColor,
                                0.7F),
                        metadata.lightText);

                // Switch the content.

                this.switchGalleryContext(this.galleryContext, false);
            } else {

                // The user wants to view the item.

                this.openImageViewer(position);
            }
        }
    }

    /**
     * The whole mediaItems array goes to the viewer through the application object, and the intent
     * carries only operation 1 and the same index. Positions therefore have to index mediaItems,
     * which holds when image rows are shown.
     */
    private void openImageViewer(final int itemIndex) {

        // Hand the images and the selected index to the viewer.

        this.app2.setGalleryItems(this.mediaItems);
        this.app2.setGalleryIndex(itemIndex);

        final Intent intent = new Intent(
                this, LocalImageViewerActivity.class);

        intent.putExtra("operation",
                (byte)1);

        intent.putExtra("index",
                itemIndex);

        // Start the next activity.

        this.startActivity(intent);
    }

    private void updateDisplayToggle(final boolean useTransition) {

        // Pick the display toggle icon for the current display type and theme.

        int toggleRes;

        // Dark icons are used only inside an open album whose palette set isDark, matching the
        // other top bar icons.
        if ((this.galleryContext == 0) &&
                (this.albumOpen) &&
                this.isDark) {

            // Display type 0 shows the list icon, which offers the other layout, and type 1 shows
            // the grid icon.
            toggleRes = (this.displayType == 0) ?
                    R.drawable.display_list_dark :
                    R.drawable.display_grid_2_dark;

        } else {

            toggleRes = (this.displayType == 0) ?
                    R.drawable.display_list :
                    R.drawable.display_grid_2;
        }

        final ImageView toggleView = (ImageView)this.findViewById(R.id.gallery_toggle_display);

        // Only animate if this is a different resource ID than current,
        // otherwise just set the icon.

        if (useTransition &&
                (toggleRes != this.toggleIconRes)) {

            // The transition runs only when the icon resource actually changes; in every other
            // case the image is set directly.
            Animations.drawableTransition(
                    this,
                    toggleView,
                    toggleRes,
                    null,
                    this.uiTheme.shortAnimTime,
                    this.uiTheme);
        } else {
            toggleView.setImageResource(toggleRes);
        }

        // Stored so the next call can tell whether the icon changed.
        this.toggleIconRes = toggleRes;
    }

    /**
     * Flips between 0 and 1, and any other stored value becomes 0. It then updates the icon,
     * persists the choice and rebuilds the grid with the new columns while keeping the first
     * visible item.
     */
    public void onChangeDisplayType(final View v) {

        // Toggle between the two display types.

        this.displayType = (this.displayType == 0) ?
                (byte)1 :
                (byte)0;

        // Switch the icon based on selection and if dark or not.

        this.updateDisplayToggle(true);

        // The new type is saved at once, so it survives even if the screen is closed before the
        // next content load.
        this.saveDisplayType(this.displayType);

        // Refresh the UI.

        this.refreshGallery(
                false,
                false,
                true);
    }

    /**
     * Click handlers of the selection container: albums (context 0), all images (1), by date (2)
     * and by size (3). Each loads the new context and closes the container.
     */
    public void onSortSelectionAlbums(final View v) {
        this.selectContext((byte)0);
    }

    public void onSortSelectionAll(final View v) {
        this.selectContext((byte)1);
    }

    public void onSortSelectionDate(final View v) {
        this.selectContext((byte)2);
    }

    public void onSortSelectionSize(final View v) {
        this.selectContext((byte)3);
    }

    /**
     * The context switch runs first. onToggleSelection then receives null, so it closes the
     * container unless the new context is 0 with an album still open; in that case the guard skips
     * the toggle.
     */
    private void selectContext(final byte newContext) {

        this.switchGalleryContext(newContext, true);

        this.onToggleSelection(null);
    }

    /**
     * Maps context 2 to loader sort 1 and context 3 to loader sort 2; every other context,
     * including albums and all images, uses sort 0.
     */
    private byte getLoaderSortOrder() {

        // Map the gallery context to the sort type of the loader.

        return (this.galleryContext == 2) ?
                (byte)1 :
                (this.galleryContext == 3) ?
                        (byte)2 : (byte)0;
    }

    /**
     * Fills albums or mediaItems for the current context, then sets the header and builds the
     * rows. The album list is reloaded each time it is shown, but an open album reuses the
     * existing albums array, so selectedIndex stays valid against the same array.
     */
    private void loadContent(final boolean animate,
                                        final boolean withQueueClear) {

        // Context 0 with no album open shows album rows, so only albums is refreshed and
        // mediaItems is left as it was.
        if ((this.galleryContext == 0) &&
                !this.albumOpen) {

            // Load the albums.

            this.albums = GalleryLoader.getAlbums(
                    this,
                    null,
                    true);
        } else {

            // Contexts 1 to 3 all load the full image list, and differ only in the sort order
            // given to the loader.
            if ((this.galleryContext == 2) ||
                    (this.galleryContext == 3) ||
                    (this.galleryContext == 1)) {

                // Load the images in the chosen sort order.

                this.mediaItems = GalleryLoader.getSortedImages(
                        this,
                        this.getLoaderSortOrder(),
                        null,
                        true);
            } else {

                // Handle the open album.

                if (this.galleryContext == 0) {

                    // Get the albums.

                    if (this.albums == null) {

                        // Get the albums for the first time.

                        this.albums = GalleryLoader.getAlbums(
                                this,
                                null,
                                true);
                    }

                    // Set the media items from the index location.

                    this.mediaItems = this.albums[this.selectedIndex].images;
                }
            }
        }

        // A queue-clearing load sets the header text without a transition, matching the full reset
        // of the list.
        this.updateHeaderTitle(!withQueueClear);
        this.populateList(animate, withQueueClear);
    }

    /**
     * Inside an open album this updates the header and date banner and animates from the default
     * blue to the given colors. Outside an album the given colors and isDark are ignored; it
     * animates from the current colors back to the default blue with isDark false. The new colors
     * are stored only when both containers exist.
     */
    private void updateTopBar(final boolean useTransition,
                              int primary,
                              int status,
                              int nav,
                              boolean isDark) {

        // inAlbum uses the fields, so callers must set albumOpen and galleryContext before calling
        // this method.
        final boolean inAlbum = (this.galleryContext == 0) && this.albumOpen;
        final Resources resources = this.getResources();
        final int lightRes = ViewHelper.getColorCompat(resources, R.color.primary_white);
        final int darkRes = ViewHelper.getColorCompat(resources, R.color.secondary_black);

        int fromPrimary;
        int fromStatus;
        int fromNav;

        final RelativeLayout topContainerView = (RelativeLayout)this.findViewById(R.id.activity_top_container);
        final RelativeLayout subContextContainerView = (RelativeLayout)this.findViewById(R.id.gallery_sub_context_banner);
        final ImageView iconView, searchIconView;
        final SlideInTextView headTextView;
        final TextView subContextTextView;

        // Get the views we need.

        iconView = (ImageView)this.findViewById(R.id.gallery_back_button);
        searchIconView = (ImageView)this.findViewById(R.id.activity_search_toggle);
        headTextView = (SlideInTextView)this.findViewById(R.id.gallery_head_text);
        subContextTextView = (TextView)this.findViewById(R.id.gallery_sub_context_text);

        // The header and date banner are refreshed only in an album; outside one the header is set
        // by loadContent instead.
        if (inAlbum) {
            this.updateHeaderTitle(useTransition);
            this.showAlbumDateRange();

            // Set the common starting color.

            fromPrimary = ViewHelper.getColorCompat(
                    resources,
                    R.color.primary_light_blue);

            fromStatus = ViewHelper.getColorCompat(
                    resources,
                    R.color.status_light_blue);

            fromNav = ViewHelper.getColorCompat(
                    resources,
                    R.color.positive_light_blue);
        } else {

            // Assign the previous color this bar was showing.

            fromPrimary = this.primaryColor;
            // Leaving an album starts from the colors the bar shows now, which are the album's
            // colors.
            fromStatus = this.statusColor;
            fromNav = this.navColor;

            // Set the common ending color.

            primary = ViewHelper.getColorCompat(
                    resources,
                    R.color.primary_light_blue);

            status = ViewHelper.getColorCompat(
                    resources,
                    R.color.status_light_blue);

            nav = ViewHelper.getColorCompat(
                    resources,
                    R.color.positive_light_blue);

            // The isDark parameter shadows the field; the two are compared below to decide whether
            // the text and icons must change.
            isDark = false;
        }

        if ((topContainerView != null) &&
                (subContextContainerView != null)) {

            final ImageView selectionIconView;

            // Get the selection icon.

            selectionIconView = (ImageView)this.findViewById(R.id.gallery_toggle_selection_icon);

            // The sort selector icon fades out inside an album and fades in outside one; without a
            // transition only its visibility is set.
            if (useTransition) {
                Animations.alpha(
                        selectionIconView,
                        inAlbum ? 1.0f : 0.0f,
                        inAlbum ? 0.0f : 1.0f,
                        null,
                        this.uiTheme.shortAnimTime,
                        this.uiTheme);
            } else {

                // Just set the visibility since that is all we're controlling.

                selectionIconView.setVisibility(inAlbum ?
                        View.GONE : View.VISIBLE);
            }

            if (useTransition) {

                // On entering an album an open sort selector is closed first. It is passed the
                // real icon view so the onToggleSelection guard lets the call through.
                if (inAlbum) {

                    // Close the selector if it's open.

                    if (this.selectionOpen) {
                        this.onToggleSelection(selectionIconView);
                    }

                    Animations.actionColoring(
                            this,
                            topContainerView,
                            true,
                            fromPrimary,
                            fromStatus,
                            fromNav,
                            primary,
                            status,
                            nav,
                            this.uiTheme.shortAnimTime,
                            this.uiTheme);

                    // The banner is measured to get its natural height, and then it is expanded
                    // from zero to that height.
                    subContextContainerView.measure(ViewGroup.LayoutParams.MATCH_PARENT,
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                    final int height = subContextContainerView.getMeasuredHeight();

                    Animations.height(
                            subContextContainerView,
                            0,
                            height,
                            null,
                            this.uiTheme.shortAnimTime,
                            ViewGroup.LayoutParams.WRAP_CONTENT, this.uiTheme);

                } else {

                    Animations.actionColoring(
                            this,
                            topContainerView,
                            true,
                            fromPrimary,
                            fromStatus,
                            fromNav,
                            primary,
                            status,
                            nav,
                            this.uiTheme.shortAnimTime,
                            this.uiTheme);

                    // Collapses the banner from its current height to zero.
                    Animations.height(subContextContainerView,
                            subContextContainerView.getHeight(),
                            0,
                            null,
                            this.uiTheme.shortAnimTime,
                            0, this.uiTheme);
                }

                // Text and icon colors change only when the dark flag differs from the stored one,
                // which is why the field is updated after this block.
                if (isDark != this.isDark) {

                    headTextView.animateToTextColor(
                            isDark ? lightRes : darkRes,
                            isDark ? darkRes : lightRes,
                            this.uiTheme.shortAnimTime,
                            this.uiTheme);

                    Animations.textColor(
                            subContextTextView,
                            isDark ? lightRes : darkRes,
                            isDark ? darkRes : lightRes,
                            this.uiTheme.shortAnimTime,
                            this.uiTheme);

                    Animations.drawableTransition(this, iconView,
                            isDark ? R.drawable.back_dark : R.drawable.back, null,
                            this.uiTheme.shortAnimTime, this.uiTheme);

                    Animations.drawableTransition(this, searchIconView,
                            isDark ? R.drawable.search_dark : R.drawable.search, null,
                            this.uiTheme.shortAnimTime, this.uiTheme);
                }
            } else {

                subContextContainerView.setVisibility(inAlbum ?
                        View.VISIBLE : View.GONE);

                if (isDark != this.isDark) {
                    headTextView.setTextColor(isDark ? darkRes : lightRes);
                    subContextTextView.setTextColor(isDark ? darkRes : lightRes);

                    iconView.setImageResource(isDark ? R.drawable.back_dark : R.drawable.back);
                    searchIconView.setImageResource(isDark ? R.drawable.search_dark : R.drawable.search);
                }

                // Without a transition only the background and status bar are set; the nav color
                // is stored but not applied here.
                topContainerView.setBackgroundColor(primary);
                this.setStatusBarColor2(status);
            }

            // Update the colors.

            this.primaryColor = primary;
            // The fields are written last because the next call uses them as its start colors.
            this.statusColor = status;
            this.navColor = nav;
            this.isDark = isDark;

            // Update the display toggle icon.

            this.updateDisplayToggle(useTransition);
        }
    }

    /**
     * Opens or closes the sort selector with a height animation and flips the icon. A call with a
     * null view is ignored inside an open album in context 0; any real click always toggles.
     */
    public void onToggleSelection(final View v) {

        if ((this.galleryContext != 0) ||
                !this.albumOpen ||
                (v != null)) {

            // Get the icon we need to rotate.

            Animations.flipRotate(this.findViewById(R.id.gallery_toggle_selection_icon), this.uiTheme.shortAnimTime, this.uiTheme);

            // Get the sort container view.

            final LinearLayout selectionContainerView = (LinearLayout)this.findViewById(R.id.gallery_selection_container);

            // selectionOpen decides the direction, and it is flipped after each animation starts.
            if (this.selectionOpen) {

                // Close the selector.

                Animations.height(selectionContainerView,
                        selectionContainerView.getHeight(),
                        0,
                        null,
                        this.uiTheme.shortAnimTime,
                        0, this.uiTheme);

                this.selectionOpen = false;
            } else {

                // Open the selector.

                selectionContainerView.measure(ViewGroup.LayoutParams.MATCH_PARENT,
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                // Measured with an unspecified height so the container reports its full natural
                // height before it expands from zero.
                final int height = selectionContainerView.getMeasuredHeight();

                Animations.height(
                        selectionContainerView,
                        0,
                        height,
                        null,
                        this.uiTheme.shortAnimTime,
                        ViewGroup.LayoutParams.WRAP_CONTENT, this.uiTheme);

                this.selectionOpen = true;
            }
        }
    }

    /**
     * Rebuilds listItems from albums or from mediaItems and then refreshes the adapters without
     * keeping the scroll position. Rows whose thumbnail path is null, empty or points to a missing
     * file are gathered and sent to ThumbnailTask after the refresh, so the list shows at once and
     * fills in thumbnails later.
     */
    private void populateList(final boolean animate, final boolean withQueueClear) {

        final ArrayList<UnifiedListItem> readItems;
        final Resources resources;
        final MediaItem[] favourites;

        // Create object to hold images that do not have a thumbnail path
        // and therefore we'll need to make a request in a background
        // thread to get the thumbnail.

        readItems = new ArrayList<>();

        // Get the resources object.

        resources = this.getResources();

        // Album rows take their id, thumbnail and size from the album's first image.
        if ((this.galleryContext == 0) &&
                !this.albumOpen) {

            // Determinate how many albums we have.

            final int numAlbums = this.albums.length;

            // Create data objects to populate the views.

            this.listItems = new UnifiedListItem[numAlbums];

            // Get the favourites.

            favourites = RecordStore.getRecords(
                    this,
                    (byte)18,
                    false);

            // Album favourites are matched by album name against the type 18 records, the same key
            // that setFavourite stores.
            for (int i = 0; i < numAlbums; i++) {

                this.listItems[i] = new UnifiedListItem();
                this.listItems[i].refID = this.albums[i].images[0].id;
                this.listItems[i].displayImage = this.albums[i].images[0].thumbnailPath;
                this.listItems[i].width = this.albums[i].images[0].width;
                this.listItems[i].height = this.albums[i].images[0].height;
                this.listItems[i].displayText = this.albums[i].name;
                // The secondary text is the image count, formatted into the count_images string.
                this.listItems[i].secondary = resources.getString(
                        R.string.count_images, Integer.toString(this.albums[i].images.length));

                // Check if we have a thumbnail string currently available.

                if ((this.listItems[i].displayImage == null) ||
                        (this.listItems[i].displayImage.length() == 0) ||
                        !new File(this.listItems[i].displayImage).exists()) {

                    // Add this item to the thumbnail request list.

                    readItems.add(this.listItems[i]);
                }

                // Set the favourites.

                this.listItems[i].isFavourite = RecordStore.containsRecordTitle(
                        favourites, this.albums[i].name);
            }
        } else {

            // Determinate how many images we have.

            final int numItems = this.mediaItems.length;

            // Create data objects to populate the views.

            this.listItems = new UnifiedListItem[numItems];

            // Get the favourites.

            favourites = RecordStore.getRecords(
                    this,
                    (byte)17,
                    false);

            // Image favourites are matched by file path against the type 17 records.
            for (int i = 0; i < numItems; i++) {

                this.listItems[i] = new UnifiedListItem();
                this.listItems[i].refID = this.mediaItems[i].id;
                this.listItems[i].displayText = new File(this.mediaItems[i].path).getName();
                this.listItems[i].displayImage = this.mediaItems[i].thumbnailPath;
                this.listItems[i].width = this.mediaItems[i].width;
                this.listItems[i].height = this.mediaItems[i].height;

                final Date dateObject = new Date(this.mediaItems[i].date);
                final Calendar c = Calendar.getInstance();
                c.setTime(dateObject);

                // The secondary line is the short month name in the default locale, a space, and
                // the four-digit year of the image's date.
                this.listItems[i].secondary = c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) +
                        " " + c.get(Calendar.YEAR);

                // Check if we have a thumbnail string currently available.

                if ((this.listItems[i].displayImage == null) ||
                        (this.listItems[i].displayImage.length() == 0) ||
                        !new File(this.listItems[i].displayImage).exists()) {

                    // Add this item to the thumbnail request list.

                    readItems.add(this.listItems[i]);
                }

                // Set the favourites.

                this.listItems[i].isFavourite = RecordStore.containsRecordTitle(
                        favourites, this.mediaItems[i].path);
            }
        }

        // Store the display type and refresh the views.

        this.saveDisplayType(this.displayType);
        // The refresh comes before the task starts, so loadThumbnail always finds an adapter to
        // update.
        this.refreshGallery(animate, withQueueClear, false);

        // Create a work item for gathering thumbnails in the background
        // for each image file that needs a recreation.

        final int size = readItems.size();

        // No task is started when every row already has a thumbnail file.
        if (size > 0) {

            final ItemBatch itemBatch;
            final ThumbnailTask thumbnailTask;

            // The container will hold all items to generate thumbnails for.

            itemBatch = new ItemBatch();
            itemBatch.items = new UnifiedListItem[size];

            // Add the items to process to batch for work unit.

            for (int i = 0; i < size; i++) {
                itemBatch.items[i] = readItems.get(i);
            }

            // Run the background task.

            thumbnailTask = new ThumbnailTask();
            thumbnailTask.execute(itemBatch);
        }
    }

    /**
     * Persists the new context at once, so onCreate restores it next time, and then reloads
     * without a queue clear so the header and list can animate.
     */
    private void switchGalleryContext(final byte newType,
                                   final boolean animate) {

        // Assign the new property.

        this.galleryContext = newType;

        // Store the value.

        (new PreferenceStore(this)).
                putInt("gallery_context", this.galleryContext);

        // Load the new content.

        this.loadContent(animate, false);
    }

    /**
     * Resets the whole screen from the stored fields. It forces the loading state without
     * animation and applies the saved colors without transitions. It then either restores the
     * search with its results or loads the current context. The loader is hidden later by the
     * adapter's onAllImagesLoaded callback.
     */
    private void rebuildUi() {

        // Show the loading state, set up the search bar and the top bar.

        this.setLoadingState(
                true,
                false,
                true);

        // The search bar must be set up before setSearchOpen or searchImages touch the search
        // views.
        this.initSearchBar(R.string.images);

        this.updateTopBar(false,
                this.primaryColor,
                this.statusColor,
                this.navColor,
                this.isDark);

        // force is needed here because searchOpenFlag was already restored as true, and without
        // force setSearchOpen would skip. An open search with no saved term shows an empty search
        // list.
        if (this.searchOpenFlag) {

            // Restore the search view and its results.

            this.setSearchOpen(true,
                    false,
                    true);

            // Do the search.

            if (this.searchTerm != null) {
                this.searchImages(this.searchTerm);
            }
        } else {
            // withQueueClear rebuilds the grid from scratch, because this follows a resume or a
            // recreation.
            this.loadContent(false, true);
        }
    }

    /**
     * Reads the thumbnail path for the row's refID from the MediaStore thumbnails table.
     * loadInBackground is called directly, so the query runs on the thread that calls this method,
     * the main thread when reached from onProgressUpdate. When a non-empty path is found, the row
     * is updated in whichever adapter matches the search state.
     */
    private void loadThumbnail(final UnifiedListItem listItem) {

        final Cursor cursor;

        // Query the thumbnail path of this image.

        final CursorLoader cursorLoader = new CursorLoader(
                this,
                MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Images.Thumbnails.DATA },
                MediaStore.Images.Thumbnails.IMAGE_ID + " = " + Long.toString(listItem.refID),
                null,
                null);

        cursor = cursorLoader.loadInBackground();

        // Store in the item.

        boolean success = false;

        try {
            // Only the first matching row is read. With no rows, or on any exception such as a
            // missing column or a null cursor, success stays false and nothing changes.
            if (cursor.moveToFirst()) {

                final String path = cursor.getString(cursor.getColumnIndexOrThrow(
                        MediaStore.Images.Thumbnails.DATA));

                if ((path != null) &&
                        (path.length() > 0)) {

                    // The row object is changed in place, and updateItem is then given the same
                    // object.
                    listItem.displayImage = path;

                    success = true;
                }
            }
        } catch (final Exception e) {
            // Cursor failure.
        } finally {
            // Release the cursor.

            if (cursor != null) {
                cursor.close();
            }
        }

        // Notify the adapter if we were successful.

        if (success) {

            // The adapter is chosen by the search state at the time the result arrives, which may
            // differ from the state when the task started.
            if (!this.searchOpenFlag &&
                    (this.galleryAdapter != null)) {

                this.galleryAdapter.updateItem(listItem);
            } else if (this.searchOpenFlag && (this.searchAdapter != null)) {

                this.searchAdapter.updateItem(listItem);
            }
        }
    }

    /**
     * Searches using the current context's sort order and replaces mediaItems, so the results
     * become what the image viewer and setFavourite index.
     */
    private void searchImages(final String query) {

        // Cache the query.

        this.searchTerm = query;

        // Change the content to what the user is looking for.

        this.mediaItems = GalleryLoader.getSortedImages(
                this,
                this.getLoaderSortOrder(),
                query, true);

        // Process this result set.

        this.populateSearchResults();
    }

    /**
     * Builds search rows the same way as the image branch of populateList, except that
     * displayImage is the image file itself rather than its thumbnail path. A thumbnail request is
     * therefore made only when the image file is missing. The refresh afterwards builds the search
     * adapter while search is open.
     */
    private void populateSearchResults() {

        final ArrayList<UnifiedListItem> readItems;

        // Create object to hold images that do not have a thumbnail path
        // and therefore we'll need to make a request in a background
        // thread to get the thumbnail.

        readItems = new ArrayList<>();

        // Determinate how many images we have.

        final int numItems = this.mediaItems.length;

        // Create data objects to populate the views.

        this.listItems = new UnifiedListItem[numItems];

        // Get the favourites.

        final MediaItem[] favourites = RecordStore.getRecords(
                this,
                (byte)17,
                false);

        for (int i = 0; i < numItems; i++) {

            this.listItems[i] = new UnifiedListItem();
            this.listItems[i].refID = this.mediaItems[i].id;
            this.listItems[i].displayText = new File(this.mediaItems[i].path).getName();
            this.listItems[i].displayImage = this.mediaItems[i].path;
            this.listItems[i].width = this.mediaItems[i].width;
            this.listItems[i].height = this.mediaItems[i].height;

            final Date dateObject = new Date(this.mediaItems[i].date);
            final Calendar c = Calendar.getInstance();
            c.setTime(dateObject);

            this.listItems[i].secondary = c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) +
                    " " + c.get(Calendar.YEAR);

            // Check if we have a thumbnail string currently available.

            if ((this.listItems[i].displayImage == null) ||
                    (this.listItems[i].displayImage.length() == 0) ||
                    !new File(this.listItems[i].displayImage).exists()) {

                // Add this item to the thumbnail request list.

                readItems.add(this.listItems[i]);
            }

            // Set the favourites.

            this.listItems[i].isFavourite = RecordStore.containsRecordTitle(
                    favourites, this.mediaItems[i].path);
        }

        // Notify the adapter it has a new set of items.

        this.refreshGallery(false, false, false);

        // Create a work item for gathering thumbnails in the background
        // for each image file that needs a recreation.

        final int size = readItems.size();

        // As in populateList, the background task starts only after the adapters exist.
        if (size > 0) {

            final ItemBatch itemBatch;
            final ThumbnailTask thumbnailTask;

            // The container will hold all items to generate thumbnails for.

            itemBatch = new ItemBatch();
            itemBatch.items = new UnifiedListItem[size];

            // Add the items to process to batch for work unit.

            for (int i = 0; i < size; i++) {
                itemBatch.items[i] = readItems.get(i);
            }

            // Run the background task.

            thumbnailTask = new ThumbnailTask();
            thumbnailTask.execute(itemBatch);
        }
    }

    /**
     * Switches between the main grid and the search list, either sliding and recoloring the views
     * or setting them directly. It does nothing when the state already matches, unless forced. The
     * stored colors stay unchanged, so closing the search returns the bar to them.
     */
    private void setSearchOpen(final boolean open,
                               final boolean useTransition,
                               final boolean force) {

        final RelativeLayout topContainerView;
        final RelativeLayout subContextView;
        final SlideInRecyclerView recyclerView, searchRecyclerView;
        final SlideInTextView headTextView;
        final ImageView backView, displayToggleView, selectionView;
        final float width;
        final float height;
        final int openColor, closeColor;
        final Resources resources;

        // force lets rebuildUi apply the open state again after recreation, even though the flag
        // already reads true.
        if ((open != this.searchOpenFlag) ||
                force) {

            // Get the views.

            recyclerView = (SlideInRecyclerView)this.findViewById(R.id.gallery_recycler_view);
            searchRecyclerView = (SlideInRecyclerView)this.findViewById(R.id.gallery_search_recycler_view);
            headTextView = (SlideInTextView)this.findViewById(R.id.gallery_head_text);
            topContainerView = (RelativeLayout) this.findViewById(R.id.activity_top_container);
            selectionView = (ImageView) this.findViewById(R.id.gallery_toggle_selection_icon);
            displayToggleView = (ImageView) this.findViewById(R.id.gallery_toggle_display);
            backView = (ImageView) this.findViewById(R.id.gallery_back_button);
            subContextView = (RelativeLayout)this.findViewById(R.id.gallery_sub_context_banner);

            resources = this.getResources();

            // Get the colors.

            openColor = ViewHelper.getColorCompat(resources, R.color.negative_light_blue);
            // Opening uses negative_light_blue for the bar and primary_light_blue for the status
            // color; closing animates back to the stored colors.
            closeColor = ViewHelper.getColorCompat(resources, R.color.primary_light_blue);

            // Check if animating.

            if (useTransition) {

                // Show the full amount.

                width = (float)((RelativeLayout)this.findViewById(R.id.activity_root)).getWidth();

                // Slide off the top by the height of the action container.

                height = -(float)((RelativeLayout)this.findViewById(R.id.activity_action_container)).getHeight();

                // Close the gallery view and pop the search view.

                Animations.x(
                        recyclerView,
                        open ? 0.0f : -width,
                        open ? -width : 0.0f,
                        null,
                        this.uiTheme.shortAnimTime, this.uiTheme);

                // The main list slides off to the left by the root width while the search list
                // slides in from the right; closing reverses both moves.
                Animations.x(
                        searchRecyclerView,
                        open ? width : 0.0f,
                        open ? 0.0f : width,
                        null,
                        this.uiTheme.shortAnimTime, this.uiTheme);

                // height is the negative action container height, so the header, display toggle
                // and sort icon slide up out of view when search opens.
                Animations.y(
                        headTextView,
                        open ? 0.0f : height,
                        open ? height : 0.0f,
                        null,
                        this.uiTheme.shortAnimTime, this.uiTheme);

                Animations.y(
                        displayToggleView,
                        open ? 0.0f : height,
                        open ? height : 0.0f,
                        null,
                        this.uiTheme.shortAnimTime, this.uiTheme);

                Animations.y(
                        selectionView,
                        open ? 0.0f : height,
                        open ? height : 0.0f,
                        null,
                        this.uiTheme.shortAnimTime, this.uiTheme);

                // The search nav color is the open color at 70 percent brightness, the same
                // scaling used for album nav colors.
                final int openNavColor = ColorUtils.scaleBrightness(openColor, 0.7F);

                // Animate the top bar colors.

                Animations.actionColoring(
                        this,
                        topContainerView,
                        true,
                        open ? this.primaryColor : openColor,
                        open ? this.statusColor : closeColor,
                        open ? this.navColor : openNavColor,
                        open ? openColor : this.primaryColor,
                        open ? closeColor : this.statusColor,
                        !open ? this.navColor : openNavColor,
                        this.uiTheme.shortAnimTime,
                        this.uiTheme);

                // The date banner is collapsed or expanded only when an album is open, since it is
                // hidden otherwise.
                if (this.albumOpen) {

                    // Collapse or expand the sub context banner.

                    subContextView.measure(
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                    final int measuredHeight = subContextView.getMeasuredHeight();

                    Animations.height(subContextView,
                            open ? measuredHeight : 0,
                            open ? 0 : measuredHeight,
                            null,
                            this.uiTheme.shortAnimTime,
                            open ? 0 : measuredHeight, this.uiTheme);

                    // A dark album bar switches the back icon to the light version while the
                    // search bar is showing, and back to the dark version on close.
                    if (this.isDark) {
                        Animations.drawableTransition(this, backView,
                                open ? R.drawable.back : R.drawable.back_dark,
                                null,
                                this.uiTheme.shortAnimTime, this.uiTheme);
                    }
                }
            } else {

                // Modify the UI as needed.

                recyclerView.setVisibility(open ?
                        View.GONE : View.VISIBLE);

                searchRecyclerView.setVisibility(open ?
                        View.VISIBLE : View.GONE);

                headTextView.setVisibility(open ?
                        View.GONE : View.VISIBLE);

                selectionView.setVisibility(open ?
                        View.GONE : View.VISIBLE);

                topContainerView.setBackgroundColor(
                        open ?
                                openColor : this.primaryColor);

                // Without a transition the status bar always gets the stored status color, whether
                // search is opening or closing.
                this.setStatusBarColor2(this.statusColor);

                displayToggleView.setVisibility(open ?
                        View.GONE : View.VISIBLE);

                if (this.albumOpen) {

                    subContextView.setVisibility(open ?
                            View.GONE : View.VISIBLE);
                }

                backView.setImageResource(open ?
                        R.drawable.back : R.drawable.back_dark);
            }

            // Update property.

            this.searchOpenFlag = open;
        }
    }

    /**
     * Acts only when the requested state differs from the current one, and returns true in that
     * case. Closing reloads the current context first, replacing the search results in mediaItems
     * and listItems, and then animates the search away. For example, mode 2 while closed opens the
     * search and returns true, while mode 0 while closed returns false.
     */
    private boolean toggleSearch(final byte searchMode) {

        boolean result = false;

        // A non-zero type opens the search, zero closes it.

        if ((searchMode != 0) !=
                this.searchOpenFlag) {

            // When closing the search reload the gallery content.

            if (searchMode == 0) {

                this.switchGalleryContext(
                        this.galleryContext,
                        false);
            }

            // Set the view visibility.

            this.setSearchOpen(
                    searchMode != 0,
                    true,
                    false);

            // Handled

            result = true;
        }

        return result;
    }

    /**
     * Wraps the rows so they can be passed as a single AsyncTask argument; only the first batch is
     * ever read.
     */
    private class ItemBatch {
        UnifiedListItem[] items;
    }

    /**
     * For each row it asks MediaStore for a MINI_KIND thumbnail of the row's image id, which lets
     * MediaStore produce one when it is missing. The bitmap is dropped; only rows with a non-null
     * result are published, and loadThumbnail reads their path on the main thread.
     */
    private class ThumbnailTask extends AsyncTask<ItemBatch, UnifiedListItem, Void> {

        @Override
        protected Void doInBackground(ItemBatch... batch) {

            final int size = batch[0].items.length;

            for (int i = 0; i < size; i++) {

                // refID is the MediaStore image id set in populateList; for an album row it is the
                // album's first image.
                final long imageId = batch[0].items[i].refID;

                // Call MediaStore directly to ensure a thumbnail is available for
                // each image.

                Bitmap b = null;

                // Throwable is caught so that one failing image does not end the rest of the
                // batch.
                try {
                    b = MediaStore.Images.Thumbnails.getThumbnail(
                            GalleryBrowserActivity.this.getContentResolver(),
                            imageId,
                            MediaStore.Images.Thumbnails.MINI_KIND,
                            null);
                } catch (Throwable ignore) {
                    // Image no longer present.
                }

                if (b != null) {
                    // Each successful row is published on its own, so thumbnails appear one by one
                    // as they become available.
                    this.publishProgress(batch[0].items[i]);
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(UnifiedListItem... items) {
            // AsyncTask delivers progress on the main thread, so the adapter update inside
            // loadThumbnail happens there.
            this.onThumbnailLoaded(items);
        }

        protected void onThumbnailLoaded(UnifiedListItem... obj) {
            // publishProgress is always called with one row, so only the first argument is used.
            GalleryBrowserActivity.this.loadThumbnail(obj[0]);
        }
    }
}
