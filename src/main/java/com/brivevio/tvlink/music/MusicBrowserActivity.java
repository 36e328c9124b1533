package com.brivevio.tvlink.music;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.transition.Transition;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.BaseActivity;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.favorites.RecordStore;
import com.brivevio.tvlink.messages.ToastHelper;
import com.brivevio.tvlink.music.adapter.MediaAudioAdapter;
import com.brivevio.tvlink.music.list.AudioItemViews;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.transition.ColorBoundsTransition;
import com.brivevio.tvlink.util.ColorUtils;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.TimeUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.LockableViewPager;
import com.brivevio.tvlink.ui.SlideInImageView;
import com.brivevio.tvlink.ui.SlideInRecyclerView;
import com.brivevio.tvlink.ui.SlidingTabLayout;
import com.brivevio.tvlink.ui.SlidingTabStrip;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// browses the local music library by albums, artists, songs, playlists and genres,
// shows the sub state panel for a selected item and handles the music search.
public class MusicBrowserActivity extends BaseActivity {

    // colors associated with each page of the browser.
    private int[] statusColors;
    /**
     * Filled lazily by getPagePrimaryColors and indexed by pager position; it paints the tab strip
     * and the top container while browsing.
     */
    private int[] primaryColors;
    /**
     * Despite its name this array holds the navigation bar color of each page, filled lazily by
     * getPageNavColors.
     */
    private int[] positiveColors;

    // the current active view pager page displayed
    private int currentPage;

    // top container color, status bar color and navigation bar color
    private int topColor;
    /**
     * Last navigation bar color that was applied; zero is treated as unset by onResume.
     */
    private int navColor;
    /**
     * Last status bar color that was applied; zero is treated as unset by onResume and
     * getPrimaryColor.
     */
    private int statusColor;

    // store the display mode
    // 0 listview, 1, gridview
    private byte displayType = 0;

    // keep track of previous state and current state.
    // 0 browsing, 1 sub state open, 2 search open
    private byte displayState = 0;
    /**
     * -1 means there is no state to return to, so onBackPressed falls through to browsing;
     * storeDisplayState never writes the search state 2 here.
     */
    private byte previousDisplayState = -1;

    // drawable currently shown on the display type toggle
    private int toggleImageRes;

    // the top container holding the title and the action buttons
    private RelativeLayout topContainer;

    // the adapter responsible for paginating the layout.
    private MusicPagerAdapter pagerAdapter;

    // the search adapter
    private MediaAudioAdapter searchAdapter;

    // runs the searches one after another, in the order they were started
    private ExecutorService searchExecutor;

    // callback of the running artwork color load
    private SelectedItemCallback trackInfoCallback;

    // indicates whether or not the display type toggle is visible
    private boolean toggleVisible;

    // indicates whether or not the top scheme uses dark icons and text
    private boolean topSchemeDark;

    // indicates whether or not the sub state scheme is dark
    private boolean subStateDark;

    // color shown behind the sub state item
    private int subStateColor;

    // indicates whether or not a transition is queued up while another one runs
    private boolean pendingTransition;

    // page that was shown when the sub state was closed from the search
    private int pendingPage = -1;

    // set when leaving the search, so the next search mode change is handled as a return
    private boolean pendingRestore;

    // a secondary item is shown inside the open sub state
    private boolean secondarySubStateOpen;

    // views of the sub state panel
    private AudioItemViews.ViewHolder transitionViews;

    // item queued to open the sub state panel
    private AudioItemViews.StyleSpec pendingItem;

    // the secondary item shown in the sub state panel
    private AudioItemViews.StyleSpec pendingSelected;

    // style of the item shown before the secondary item
    private MediaAudioAdapter.ItemState lastItemMetadata;

    // indicates whether or not the sub state is transitioning
    private boolean transitioning;

    // the queued transition opens the sub state, otherwise it applies a display state
    private boolean pendingOpen;

    // pending display state
    private byte pendingDisplayState;

    // the display type toggle is animating
    private boolean animating;

    // the queued sub state should open without animation
    private boolean pendingNoAnim;

    // the player is being launched
    private boolean launching = false;

    // blends the top, status and navigation colors while the tabs are scrolled.
    private final SlidingTabStrip.StatusChangeListener statusListener = new SlidingTabStrip.StatusChangeListener() {

        // Receives the tab color blended by the strip, the index of the page on the left of the
        // scroll and the fraction scrolled toward the next page.
        @Override
        public void onStatusChanged(int color, int index, float fraction) {

            // rely on lazy initialization because onCreate may not have finished before this function fires.
            if (topContainer == null) {
                topContainer = (RelativeLayout) findViewById(R.id.activity_top_container);
            }

            // reset the topColor and set the color on the top container.
            topColor = color;
            topContainer.setBackgroundColor(color);

            // this feature requires api 21
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // Both arrays are built lazily, so this also works before initViews has asked for
                // them.
                int[] statusColors = getPageStatusColors();
                int[] navColors = getPageNavColors();

                // After the increment, index points at the page on the right and index - 1 at the
                // page on the left; on the last page there is no right neighbour, so the check
                // skips blending. Example: scrolling from page 1 toward 2 at fraction 0.25 blends
                // statusColors[2] and statusColors[1].
                index = index + 1;
                if (index < statusColors.length) {

                    // get the current color and blend it with the next color.
                    int status = ColorUtils.blendColors(
                            statusColors[index],
                            statusColors[index - 1],
                            fraction);

                    // set the status bar color and store the value in the instance statusColor variable.
                    applyStatusColor(status);

                    // do the same for the nav color
                    int nav = ColorUtils.blendColors(
                            navColors[index],
                            navColors[index - 1],
                            fraction);

                    // Stored so onResume and getNavColor can put the same color back later.
                    navColor = nav;
                    setNavigationBarColor2(nav);
                }
            }
        }
    };

    // monitor page changes
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        // Scroll offsets are handled by statusListener, so only the final selection matters here.
        @Override
        public void onPageScrolled(int i, float v, int i2) { }

        @Override
        public void onPageSelected(int position) {
            // currentPage is what getNavColor, getPrimaryColor and the color lookups index with,
            // so it must follow the pager.
            setCurrentPage(position);
        }

        @Override
        public void onPageScrollStateChanged(int i) { }
    };

    // toggle the view display type
    private final View.OnClickListener toggleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // animating is raised by updateToggleIcon while the icon swap runs; ignoring clicks
            // meanwhile keeps displayType and the shown icon in step.
            if (!animating) {

                // Flips between 0 (list) and 1 (grid).
                displayType = displayType == 0 ? (byte) 1 : (byte) 0;
                // Saves the new type to preferences, resets every page with it, and animates the
                // toggle icon to match.
                updateDisplayType(true, true, true, true);
            }
        }
    };

    // plays the items of the current selection when the sub state thumb is clicked.
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // The thumb only exists while the panel is built, and the adapter supplies the current
            // page's selection.
            if (transitionViews != null && pagerAdapter != null) {

                // Asks the fragment of the current page for the item it currently has selected.
                AudioItemViews.LayoutSpec item = pagerAdapter.getSelectedItem(currentPage);
                if (item != null) {

                    MediaQuery.MediaItem[] items = item.items;
                    // The items array is taken off the selection before being handed over, and
                    // playback starts from the first item.
                    item.items = null;
                    prepareSelection(items, 0, item);
                }
            }
        }
    };

    /**
     * MusicListLoader posts to the Handler created in searchLibrary, so this runs on the thread
     * that started the search.
     */
    private final ResultsCallback loadCallback = new ResultsCallback() {
        @Override
        public void onResultsLoaded(MediaQuery.MediaItem[] items) {
            showSearchResults(items);
        }
    };

    // listens for events
    private final MusicBrowseFragment.MusicEventListener musicListener = new MusicBrowseFragment.MusicEventListener() {

        // Opens the sub state for an item picked on a page.
        @Override
        public void onDetailSelectedWithReady(AudioItemViews.StyleSpec spec, BaseViewHolder.TransitionReadyListener callback) {

            // The app keeps the main item so back navigation, restores and closing the panel can
            // read it again through app.getMusicItem().
            app.setMusicItem(spec);
            // callback is handed to showSubState, which fires it once the panel's thumb has its
            // image or default thumb.
            setDisplayState((byte) 1, true, false, spec, callback);
        }

        @Override
        public void onDetailSelected(AudioItemViews.StyleSpec spec) {

            // Marks that a second item sits in the open panel, so onBackPressed first closes it,
            // and the app keeps it for showSubState to rebuild after recreation.
            secondarySubStateOpen = true;
            app.setSecondaryMusicItem(spec);
            updateSubStateItem(spec, false, null);
        }

        @Override
        public void onItemDetailSelected(MediaQuery.MediaItem item, AudioItemViews.StyleSpec style) {
            // Items chosen from the search list open the sub state on the matching page.
            applyItemToScene(item, style);
        }

        @Override
        public void onItemsSelected(MediaQuery.MediaItem[] items, int position, AudioItemViews.LayoutSpec item) {

            // search results hold section headers, artists, albums and playlists next to the
            // songs: only the songs are played, from the tapped one
            List<MediaQuery.MediaItem> tracks = new ArrayList<>();
            // Position of the tapped song inside tracks, which differs from position once headers
            // and other sections are removed.
            int start = 0;

            for (int i = 0; i < items.length; i++) {

                // Section headers are built with enabled true and songs carry searchSection 0.
                // Example: [artists header, artist, songs header, song A, song B] with position 4
                // gives tracks [song A, song B] and start 1.
                if (!items[i].enabled && items[i].searchSection == 0) {

                    // When the tapped entry is not a song, start stays 0 and playback begins with
                    // the first song.
                    start = i == position ? tracks.size() : start;
                    tracks.add(items[i]);
                }
            }

            // item is passed along so prepareSelection can read its album and fill its transition
            // bounds.
            prepareSelection(tracks.toArray(new MediaQuery.MediaItem[tracks.size()]), start, item);
        }

        @Override
        public void onItemFavouriteAdded(MediaQuery.MediaItem item) {
            // Favourites are stored through RecordStore in setFavourite, which also shows a toast.
            setFavourite(item, true);
        }

        @Override
        public void onItemFavouriteRemoved(MediaQuery.MediaItem item) {
            setFavourite(item, false);
        }

        @Override
        public void onItemQueued(MediaQuery.MediaItem item) {
            // The item becomes a MediaItem with its members filled before it enters the queue.
            queueItem(item);
        }

        @Override
        public void onItemAddedToPlaylist(MediaQuery.MediaItem item) {
            showAddToPlaylist(item);
        }
    };

    // handle on create
    @Override
    public void onCreate(Bundle savedBundle) {

        super.onCreate(savedBundle);

        // Read only on a fresh start; a restored bundle wins over the stored preference.
        PreferenceStore pref = new PreferenceStore(this);

        // get the display type for the grid
        if (savedBundle != null) {

            // Keys must match those written in onSaveInstanceState.
            displayType = savedBundle.getByte("current_display_type");
            displayState = savedBundle.getByte("current_display_state");
            previousDisplayState = savedBundle.getByte("previous_display_state");

            // current_page may be absent, in which case browsing starts on the first page.
            currentPage = savedBundle.containsKey("current_page") ? savedBundle.getInt("current_page") : 0;
            topColor = savedBundle.getInt("current_top_color");
            statusColor = savedBundle.getInt("current_status_color");
            navColor = savedBundle.getInt("current_nav_color");
            topSchemeDark = savedBundle.getBoolean("current_top_scheme_is_dark");
            subStateColor = savedBundle.getInt("sub_state_color");
            subStateDark = savedBundle.getBoolean("sub_state_scheme_is_dark");
            secondarySubStateOpen = savedBundle.getBoolean("secondary_sub_state_open");
            toggleVisible = savedBundle.getBoolean("toggle_display_state_is_visible");

        } else {

            // get the most recent display from preferences.
            displayType = (byte) pref.getInt("music_display_type", 0);
            // A fresh start begins in browsing, where the display type toggle is shown.
            toggleVisible = true;
        }

        // the caller may pass a media type as "display context".
        // if this parameter is set, set the current page in the view pager.
        Intent startValues = getIntent();
        // Applied after the bundle restore, so a display_context extra wins over a saved page.
        if (startValues != null && startValues.hasExtra("display_context")) {

            switch (startValues.getIntExtra("display_context", -1)) {

                // Mapping of context to page: 0 to songs (2), 1 to artists (1), 2 to albums (0), 3
                // to genres (4), 4 to playlists (3); any other value keeps the page already
                // chosen.
                case 0:

                    currentPage = 2;
                    break;

                case 1:

                    currentPage = 1;
                    break;

                case 2:

                    currentPage = 0;
                    break;

                case 3:

                    currentPage = 4;
                    break;

                case 4:

                    currentPage = 3;
                    break;

                default:
                    break;
            }
        }

        // initViews looks up views by id, so the layout has to be set first.
        setContentView(R.layout.music);
        // Sets up the pager, tabs and toggle, then applies the restored display state without
        // animation.
        initViews();
    }

    // handle on resume
    @Override
    public void onResume() {

        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Drops the scene root that startSharedTransition adds for the player launch, in case
            // the reenter transition did not remove it.
            removeTransitionViews();
        }

        // restore the stored bar colors
        if (statusColor != 0) {

            // Zero means no color was recorded, so the bars keep whatever the base activity set.
            setStatusBarColor2(statusColor);
        }

        if (navColor != 0) {

            setNavigationBarColor2(navColor);
        }
    }

    // handle on destroy
    @Override
    public void onDestroy() {

        super.onDestroy();

        if (searchExecutor != null) {

            // Interrupts a running search and discards queued ones.
            searchExecutor.shutdownNow();
        }

        if (searchAdapter != null) {

            searchAdapter.shutdown();
        }

        if (pagerAdapter != null) {

            // Resets the adapters of every page fragment that exists.
            pagerAdapter.releaseAll();
        }
    }

    // save state
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // store the current page
        LockableViewPager pager = (LockableViewPager) findViewById(R.id.music_view_pager);
        // The pager is read directly rather than trusting currentPage; without a pager the first
        // page is saved.
        int page = pager != null ? pager.getCurrentItem() : 0;

        outState.putByte("current_display_type", displayType);
        outState.putByte("current_display_state", displayState);
        outState.putByte("previous_display_state", previousDisplayState);
        outState.putInt("current_page", page);
        outState.putInt("current_top_color", topColor);
        outState.putInt("current_status_color", statusColor);
        outState.putInt("current_nav_color", navColor);
        outState.putBoolean("current_top_scheme_is_dark", topSchemeDark);
        outState.putInt("sub_state_color", subStateColor);
        outState.putBoolean("sub_state_scheme_is_dark", subStateDark);
        // Together with the music items kept by the app, this lets showSubState rebuild the
        // secondary item after recreation.
        outState.putBoolean("secondary_sub_state_open", secondarySubStateOpen);
        outState.putBoolean("toggle_display_state_is_visible", toggleVisible);
    }

    // handle back press events
    @Override
    public void onBackPressed() {

        // close the drawer first
        if (isDrawerOpen()) {

            // Back is handled in order: drawer, secondary item in the panel, return to the
            // previous state, return to browsing, and only then the default behaviour.
            closeDrawer();

        } else if (displayState == 1 && secondarySubStateOpen) {

            // Only the secondary item is dropped; the panel stays open on the main item.
            closeSecondaryItem();

        } else if (displayState != 0 && previousDisplayState != -1) {

            // Example: opening the search from the sub state stores previous state 1, so back
            // reopens the panel for app.getMusicItem().
            setDisplayState(previousDisplayState, true, false, app.getMusicItem(), null);
            // Cleared so the next back press from this state goes to browsing instead of repeating
            // the return.
            previousDisplayState = -1;

        } else if (displayState != 0) {

            // No recorded previous state, so back leaves the panel or the search for browsing.
            setDisplayState((byte) 0, true, false, null, null);

        } else {

            super.onBackPressed();
        }
    }

    @Override
    public boolean isActivityReady() {
        return false;
    }

    // this activity has a playlist
    @Override
    public boolean hasPlaylist() {
        return true;
    }

    // status bar colors for each page
    private int[] getPageStatusColors() {

        // Resolved once and cached; index order matches the tabs: albums, artists, songs,
        // playlists, genres.
        if (statusColors == null) {

            Resources r = getResources();

            statusColors = new int[5];
            statusColors[0] = ViewHelper.getColorCompat(r, R.color.status_blue);
            statusColors[1] = ViewHelper.getColorCompat(r, R.color.status_green);
            statusColors[2] = ViewHelper.getColorCompat(r, R.color.status_teal);
            statusColors[3] = ViewHelper.getColorCompat(r, R.color.status_blue_grey);
            statusColors[4] = ViewHelper.getColorCompat(r, R.color.status_orange);
        }

        return statusColors;
    }

    // primary colors for each page
    private int[] getPagePrimaryColors() {

        // Same lazy caching and page order as getPageStatusColors.
        if (primaryColors == null) {

            Resources r = getResources();
            primaryColors = new int[5];
            primaryColors[0] = ViewHelper.getColorCompat(r, R.color.primary_blue);
            primaryColors[1] = ViewHelper.getColorCompat(r, R.color.primary_green);
            primaryColors[2] = ViewHelper.getColorCompat(r, R.color.primary_teal);
            primaryColors[3] = ViewHelper.getColorCompat(r, R.color.primary_blue_grey);
            primaryColors[4] = ViewHelper.getColorCompat(r, R.color.primary_orange);
        }

        return primaryColors;
    }

    // navigation bar colors for each page
    private int[] getPageNavColors() {

        // Same lazy caching and page order as the other color arrays, stored in positiveColors.
        if (positiveColors == null) {

            Resources r = getResources();

            positiveColors = new int[5];
            positiveColors[0] = ViewHelper.getColorCompat(r, R.color.positive_blue);
            positiveColors[1] = ViewHelper.getColorCompat(r, R.color.positive_green);
            positiveColors[2] = ViewHelper.getColorCompat(r, R.color.positive_teal);
            positiveColors[3] = ViewHelper.getColorCompat(r, R.color.positive_blue_grey);
            positiveColors[4] = ViewHelper.getColorCompat(r, R.color.positive_orange);
        }

        return positiveColors;
    }

    // a page was selected
    private void setCurrentPage(int page) {

        // update current page.
        currentPage = page;
        // The window style is refreshed for the newly selected page.
        refreshWindowStyle();
    }

    // store and apply the status bar color
    private void applyStatusColor(int color) {

        // Keeping the field in step lets onResume and getPrimaryColor reuse the value.
        statusColor = color;
        setStatusBarColor2(statusColor);
    }

    // apply the top, status and navigation colors and the matching icons
    private void animateColors(int top, int status, int nav, boolean dark, boolean animate, boolean reverseToggle, boolean keepToggle) {

        // The animated path fades from the stored top, status and nav colors to the new ones, so
        // the fields must hold the colors currently on screen.
        if (animate) {

            byte contentMode = getContentMode();
            // extra is true for content modes 4 and 2, the same modes for which getNavColor picks
            // its own navigation bar colors.
            boolean extra = contentMode == 4 || contentMode == 2;

            Animations.actionColoring(this, topContainer, extra, topColor, statusColor, navColor, top, status, nav, uiTheme.shortAnimTime, uiTheme);

        } else {

            // A zero status or nav color leaves that bar as it is in the immediate path, while the
            // fields below still take the passed values.
            if (status != 0) {

                applyStatusColor(status);
            }

            if (nav != 0) {

                setNavigationBarColor2(nav);
            }

            topContainer.setBackgroundColor(top);
        }

        // get all of the relevant views for a color transition
        TextView headText = (TextView) findViewById(R.id.activity_head_text);
        ImageView search = (ImageView) findViewById(R.id.activity_search_toggle);
        ImageView queue = (ImageView) findViewById(R.id.activity_restore_queue);
        ImageView back = (ImageView) findViewById(R.id.music_back_button);

        // get the drawable resource for each view
        Resources r = getResources();
        // dark picks the _dark drawables, matching the secondary_black title color chosen below.
        int searchRes = dark ? R.drawable.search_dark : R.drawable.search;
        int queueRes = dark ? R.drawable.queue_dark : R.drawable.queue;
        int backRes = dark ? R.drawable.back_dark : R.drawable.back;

        // animate only when the scheme changes
        if (animate && dark != topSchemeDark) {

            // Old and new title colors come from the stored scheme and the requested one, so the
            // fade starts from what is shown.
            int textOld = ViewHelper.getColorCompat(r, topSchemeDark ? R.color.secondary_black : R.color.primary_white);
            int textNew = ViewHelper.getColorCompat(r, dark ? R.color.secondary_black : R.color.primary_white);

            Animations.textColor(headText, textOld, textNew, uiTheme.shortAnimTime, uiTheme);

            // transition state
            if (!keepToggle) {

                // With keepToggle the search icon is left for the direct set further down instead
                // of being cross-faded.
                Animations.drawableTransition(this, search, searchRes, null, uiTheme.shortAnimTime, uiTheme);
            }

            // check if visible before animating
            if (queue.getVisibility() == View.VISIBLE) {

                // A hidden queue button gets its image set directly, since a cross-fade would not
                // be seen.
                Animations.drawableTransition(this, queue, queueRes, null, uiTheme.shortAnimTime, uiTheme);

            } else {

                queue.setImageResource(queueRes);
            }

            Animations.drawableTransition(this, back, backRes, null, uiTheme.shortAnimTime, uiTheme);

        } else {

            // Without animation, or with an unchanged scheme, every icon and the title color are
            // set directly.
            headText.setTextColor(ViewHelper.getColorCompat(r, dark ? R.color.secondary_black : R.color.primary_white));
            search.setImageResource(searchRes);
            queue.setImageResource(queueRes);
            back.setImageResource(backRes);
        }

        // check if the search icon should be preserved
        if (keepToggle) {

            // The search icon switches at once even when the rest of the scheme animates.
            search.setImageResource(searchRes);
        }

        // reassign
        statusColor = status;
        // The stored colors become the start of the next animated change and are what
        // onSaveInstanceState writes out.
        navColor = nav;
        topColor = top;
        topSchemeDark = dark;

        // update the display type toggle icon
        if (reverseToggle) {

            // The toggle icon depends on topSchemeDark, so it is refreshed after the scheme field
            // was updated.
            updateToggleIcon(animate);
        }
    }

    // initialize the views
    private void initViews() {

        // Sets up the shared search bar with the music title.
        initSearchBar(R.string.home_item_music);

        // set the display type toggle icon
        updateDisplayType(false, false, false, true);

        // statusListener may already have found this view lazily; this assignment covers the case
        // where it has not.
        topContainer = (RelativeLayout) findViewById(R.id.activity_top_container);

        // updateDisplayType above ran with pagerAdapter still null, so it only set the toggle
        // icon; pages get displayType later through getItem and instantiateItem.
        pagerAdapter = new MusicPagerAdapter(getSupportFragmentManager());

        // set up classes related to the pager
        LockableViewPager pager = (LockableViewPager) findViewById(R.id.music_view_pager);
        SlidingTabLayout slidingTabs = (SlidingTabLayout) findViewById(R.id.music_tabs);

        // toggle button for list / grid view
        SlideInImageView toggle = (SlideInImageView) findViewById(R.id.music_toggle_display);
        // Clicks are ignored while the icon swap animates.
        toggle.setOnClickListener(toggleClickListener);

        pager.setAdapter(pagerAdapter);

        // explicitly set off screen page limit
        pager.setOffscreenPageLimit(5);

        // go to the correct page and assign the properties
        pager.setCurrentItem(currentPage);

        // The tab strip takes one background color per page from this array.
        int[] primaryColors = getPagePrimaryColors();

        // setup tab layout properties
        slidingTabs.setBackgroundColors(primaryColors);
        // The strip is bound to the pager after its colors are set, and then gets the color and
        // page listeners.
        slidingTabs.setViewPager(pager);
        slidingTabs.setStatusChangeListener(statusListener);
        slidingTabs.setOnPageChangeListener(pageListener);

        // if the previous display state wasn't normal...
        if (displayState != 0) {

            // The tabs are hidden when restoring into the sub state or the search, where they have
            // no room.
            slidingTabs.setVisibility(View.GONE);
        }

        // restore the search results
        if (displayState == 2) {

            // Search results are not saved in the bundle, so the stored term is searched again.
            searchLibrary(getSearchTerm());
        }

        // Keeps the page inside 0 to 4; a saved page of 7 would fall back to 0.
        currentPage = currentPage < primaryColors.length ? currentPage : 0;
        // isRestore forces the state to be applied even though it equals the current one, and
        // animation is off.
        setDisplayState(displayState, false, true, null, null);
    }

    // set the display state and animate the layouts accordingly:
    // 0 browsing
    // 1 sub state open
    // 2 search open
    private void setDisplayState(byte newState, boolean animate, boolean isRestore, AudioItemViews.StyleSpec selected,
                                 BaseViewHolder.TransitionReadyListener callback) {

        // ignore equivalent newState unless it is a restore (force) request
        if (displayState == newState && !isRestore) {

            return;
        }

        // Set by the branches below and applied once through setPagerLocked.
        boolean pageLocked = false;

        if (displayState == newState) {

            // Reapplying the same state, which only happens on restore, is never animated.
            animate = false;
        }

        // do not animate into or out of the sub state when animations are disabled
        if ((newState == 1 || displayState == 1) && !app.isEnabled(103)) {

            // The sub state animates only when the setting checked by app.isEnabled(103) is on.
            animate = false;
        }

        if (isRestore && newState == 1) {

            // On restore the panel is rebuilt from the main item the app kept.
            AudioItemViews.StyleSpec curSelected = app.getMusicItem();
            // override forces the toggle hidden even when toggleVisible already says so, because
            // the restored view may not match the field.
            setToggleVisible(false, false, true);

            if (curSelected != null) {

                // Builds the panel in its open layout at once, with restore set and no animation.
                showSubState(
                        curSelected,
                        callback,
                        false,
                        false,
                        true,
                        false);

            } else {

                // Without a main item there is nothing to show, so browsing is applied instead.
                newState = 0;
            }

            // The pager is locked while the panel is shown.
            pageLocked = true;

        } else if (isRestore && newState == 2) {

            // Restoring into the search hides the toggle the same way.
            setToggleVisible(false, false, true);
        }

        // reset the background color based on what the new currentPage is
        Resources r = getResources();
        int[] primaryColors = getPagePrimaryColors();

        // Clamped again because currentPage may have been set from an intent or a bundle.
        currentPage = currentPage < primaryColors.length ? currentPage : 0;
        // The top color follows the state being left: the page color when browsing, primary_black
        // in the search, and the current color in the sub state.
        topColor = displayState == 0 ? primaryColors[currentPage] : (displayState == 2 ? ViewHelper.getColorCompat(r, R.color.primary_black) : topColor);

        // Any non-restore change away from the sub state, to browsing or to the search, goes
        // through applyDisplayState, which closes the panel.
        if (displayState == 1 && !isRestore) {

            applyDisplayState(newState);

        } else if (newState == 1) {

            // get the selected state either from the item selected or a pending item
            AudioItemViews.StyleSpec s = secondarySubStateOpen && pendingSelected != null ? pendingSelected : (selected == null ? app.getMusicItem() : selected);

            // leaving the search
            if (displayState == 2) {

                // Set before setSearchMode, so handleSearchModeChange treats the next mode change as a return and
                // does not set the display state again.
                pendingRestore = true;
                // Mode 0 clears the search bar; because pendingRestore is set,
                // handleSearchModeChange only animates the title back.
                setSearchMode((byte) 0);
            }

            // On restore the panel was already built in the branch above, so it is not built
            // again.
            if (s != null && !isRestore) {

                showSubState(
                        s,
                        callback,
                        animate,
                        displayState == 2, // when transitioning from search to library, disable animations
                        false,
                        false);
            }

            // The pager stays locked while the panel is open.
            pageLocked = true;

        } else {

            // The search locks the pager; browsing unlocks it.
            pageLocked = newState == 2;
            // Switches between pager and search list, with the colors of the target.
            toggleSearchView(newState == 2, animate, false);

            // leaving the search
            if (displayState == 2 && newState != 2) {

                // Same guarded mode reset as in the sub state branch.
                pendingRestore = true;
                setSearchMode((byte) 0);
            }
        }

        // based on the new displayState, lock the pager if appropriate
        setPagerLocked(pageLocked);

        // the display type toggle is only visible while browsing
        setToggleVisible(
                newState == 0,
                animate,
                false);

        // A restore keeps the state pair loaded from the bundle untouched.
        if (!isRestore) {

            // Changes the field only after the work above, which still reads displayState as the
            // state being left.
            storeDisplayState(newState);
        }
    }

    // store the new display state and remember the previous one, the search state is never remembered.
    private void storeDisplayState(byte type) {

        // The search is replaced by 0, so a state entered from the search returns to browsing.
        // Example: displayState 2 and type 1 give previous 0 and current 1.
        byte testDisplayState = displayState != 2 ? displayState : 0;
        previousDisplayState = testDisplayState;
        displayState = type;
    }

    // toggle the view between fragments and the search panel
    private void toggleSearchView(boolean isSearch, boolean animate, boolean instant) {

        SlidingTabLayout slidingTabs = (SlidingTabLayout) findViewById(R.id.music_tabs);
        LockableViewPager viewPager = (LockableViewPager) findViewById(R.id.music_view_pager);
        SlideInRecyclerView recyclerView = (SlideInRecyclerView) findViewById(R.id.music_search_recyclerview);
        int[] primaryColors = getPagePrimaryColors();
        int[] statusColors = getPageStatusColors();
        int[] positiveColors = getPageNavColors();

        // Tabs are shown only outside the search.
        int tabVisibility = !isSearch ? View.VISIBLE : View.GONE;
        // Search colors are fixed resources; otherwise the current page's colors are used.
        int topColor = isSearch ? ViewHelper.getColorCompat(getResources(), R.color.primary_black) : primaryColors[currentPage];
        int statusColor = isSearch ? ViewHelper.getColorCompat(getResources(), R.color.positive_grey) : statusColors[currentPage];
        int navColor = isSearch ? ViewHelper.getColorCompat(getResources(), R.color.primary_deep_grey) : positiveColors[currentPage];

        if (animate) {

            // animate the tab height
            if (tabVisibility == View.VISIBLE) {

                // The tabs may be gone or 0 high, so their natural height is found by measuring
                // with an unspecified spec.
                int height, menuSpec;

                menuSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                slidingTabs.measure(0, menuSpec);
                height = slidingTabs.getMeasuredHeight();

                // Grows the tabs from 0 to the measured height.
                Animations.height(slidingTabs, 0, height, null, uiTheme.shortAnimTime, height, uiTheme);

            } else {

                // Collapses the tabs from their current height to 0.
                Animations.height(slidingTabs, slidingTabs.getHeight(), 0, null, uiTheme.shortAnimTime, 0, uiTheme);
            }

            // slide the pager and the search list
            if (!instant) {

                // With a pager 1080 px wide, showing the search moves the pager from 0 to -1080
                // and the list from 1080 to 0; hiding reverses it, the list ending at its own
                // width.
                float startXRecycler = isSearch ? 0 : -viewPager.getWidth();
                float endXRecycler = isSearch ? -viewPager.getWidth() : 0;

                float startXSearch = isSearch ? viewPager.getWidth() : 0;
                float endXSearch = isSearch ? 0 : recyclerView.getWidth();

                // hide the sub state panel once the search is shown
                Animations.AnimationEventListener listener = new Animations.AnimationEventListener() {

                    @Override
                    public void onAnimationFinished() {

                        // The panel is hidden only after the search list covers the screen, so it
                        // does not show through the slide.
                        hideSubStatePanel();
                    }
                };

                // The x animations run only when instant is false; applyDisplayState passes
                // instant true when closing to browsing.
                Animations.x(viewPager, startXRecycler, endXRecycler, null, uiTheme.shortAnimTime, uiTheme, false);

                Animations.x(recyclerView, startXSearch, endXSearch, isSearch ? listener : null,
                        uiTheme.shortAnimTime, uiTheme, false);
            }

            // The scheme is light in both cases; leaving the search also refreshes the toggle
            // icon.
            animateColors(topColor, statusColor, navColor, false, true, !isSearch, false);

        } else {

            // Same colors applied without animation.
            animateColors(topColor, statusColor, navColor, false, false, !isSearch, false);

            // instantly apply tab visibility
            slidingTabs.setVisibility(tabVisibility);

            if (!instant) {

                // Visibility is swapped only when not instant, mirroring the slides of the
                // animated path.
                viewPager.setVisibility(isSearch ? View.GONE : View.VISIBLE);
                recyclerView.setVisibility(isSearch ? View.VISIBLE : View.GONE);

                if (isSearch) {

                    // The panel is hidden at once when the search appears.
                    hideSubStatePanel();
                }
            }
        }
    }

    // hide the sub state panel
    private void hideSubStatePanel() {

        // The panel may never have been built or may already have been removed.
        if (transitionViews != null && transitionViews.root != null) {

            try {

                // Any exception while hiding is ignored.
                transitionViews.root.setVisibility(View.GONE);

            } catch (Exception e) { }
        }
    }

    // lock or unlock the pager
    private void setPagerLocked(boolean isLocked) {

        LockableViewPager pager = (LockableViewPager) findViewById(R.id.music_view_pager);
        // A locked pager is used while the panel or the search is open.
        pager.setIsLocked(isLocked);
    }

    // set the visibility of the toggle display button on screen and handle variations
    private void setToggleVisible(boolean visible, boolean animate, boolean override) {

        // Acts only on a change unless override forces the visibility to be applied again.
        if (toggleVisible != visible || override) {

            int endVisibility = View.VISIBLE;
            SlideInImageView toggle = (SlideInImageView) findViewById(R.id.music_toggle_display);

            // The view must be visible before showImage can animate it in.
            if (visible && toggle.getVisibility() != View.VISIBLE) {

                toggle.setVisibility(View.VISIBLE);
            }

            if (animate) {

                if (visible) {

                    // The SlideInImageView animates its own image in or out; the view itself stays
                    // visible.
                    toggle.showImage();

                } else {

                    toggle.hideImage();
                }

            } else {

                // Without animation the view is simply shown or removed.
                endVisibility = !visible ? View.GONE : endVisibility;
                toggle.setVisibility(endVisibility);
            }

            // Recorded so the next call can skip an unchanged state and so the bundle keeps it.
            toggleVisible = visible;
        }
    }


    // update the display type. this determines whether we are showing in a grid view or a list view.
    private void updateDisplayType(boolean saveValue, boolean update, boolean animate, boolean reverse) {

        // Only user toggles persist the type; initial and internal calls pass false.
        if (saveValue) {

            PreferenceStore pref = new PreferenceStore(this);
            pref.putInt("music_display_type", (int) displayType);
        }

        // based on the display type, the icon needs to change
        if (reverse) {

            // reverse only decides whether the toggle icon is refreshed.
            updateToggleIcon(animate);
        }

        LockableViewPager pager = (LockableViewPager) findViewById(R.id.music_view_pager);

        // apply the display type change and reset the lists.
        if (pagerAdapter != null && update) {

            // Every existing page gets the new type, and only the pager's current page is reset.
            pagerAdapter.setDisplayTypeForAllPages(displayType, pager.getCurrentItem());
        }
    }

    // update the display type toggle icon
    private void updateToggleIcon(boolean animate) {

        // based on the display type, the icon needs to change
        int autoDrawable;
        SlideInImageView toggle = (SlideInImageView) findViewById(R.id.music_toggle_display);

        // Four drawables: list or grid, each in a light and a dark version matching topSchemeDark.
        if (topSchemeDark) {

            autoDrawable = displayType == 0 ? R.drawable.display_list_dark : R.drawable.display_grid_2_dark;

        } else {

            autoDrawable = displayType == 0 ? R.drawable.display_list : R.drawable.display_grid_2;
        }

        if (animate) {

            // An unchanged drawable is not swapped, so the toggle is not blocked for nothing.
            if (autoDrawable != toggleImageRes) {

                toggleImageRes = autoDrawable;

                // block the toggle until the swap finished
                animating = true;
                // The listener clears animating, which toggleClickListener checks.
                toggle.swapImage(autoDrawable, new Animations.AnimationEventListener() {

                    @Override
                    public void onAnimationFinished() {

                        animating = false;
                    }
                });
            }

        } else {

            // The immediate path sets the drawable directly.
            toggle.setImageResource(autoDrawable);
        }
    }

    // move the sub state panel between the selected item's position and the full width header.
    // closing moves it back to the item, instant applies the open layout without animation.
    private void animateSubState(AudioItemViews.StyleSpec selected, boolean closing, final boolean waitForPage, boolean instant) {

        // A call during another panel animation is dropped here; callers queue their requests
        // through the pending fields instead.
        if (!transitioning && transitionViews != null && transitionViews.root != null) {

            RelativeLayout container = (RelativeLayout) findViewById(R.id.music_sub_state_container);
            SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.music_tabs);
            Resources r = getResources();

            // halfSize is landscape with navBarMode 0, where thumbs are drawn at half size.
            boolean landscape = getOrientation() == Configuration.ORIENTATION_LANDSCAPE;
            boolean halfSize = landscape && navBarMode == 0;
            // kind 0 marks a grid item; other kinds are list rows.
            boolean useGrid = selected.kind == 0;
            // Items with artwork get the dark scheme of icons and text.
            boolean dark = selected.style.hasArtwork;

            int dp8 = LayoutUtils.dpToPxRes(r, 8);
            int dp14 = LayoutUtils.dpToPxRes(r, 14);
            int dp16 = LayoutUtils.dpToPxRes(r, 16);
            int dp32 = LayoutUtils.dpToPxRes(r, 32);
            int dp56 = LayoutUtils.dpToPxRes(r, 56);
            // Space taken off a grid thumb in the open panel: 64 dp in portrait, 48 dp in
            // landscape.
            int thumbInset = dpToPx(landscape ? 48 : 64);

            LayoutUtils.Bounds size = selected.size;

            int thumbWidth;
            if (useGrid) {

                // A grid thumb is square on its width unless the bounds carry a separate other
                // size.
                thumbWidth = size.hasOther ? size.otherWidth : size.width;

            } else {

                // List rows use the fixed thumb size resource.
                thumbWidth = (int) r.getDimension(R.dimen.media_audio_thumb_size);
            }

            int thumbHeight;
            if (useGrid) {

                // The height falls back to the width, so a grid thumb without other bounds stays
                // square.
                thumbHeight = size.hasOther ? size.otherHeight : size.width;

            } else {

                thumbHeight = (int) r.getDimension(R.dimen.media_audio_thumb_size);
            }

            if (halfSize) {

                // Halved and rounded: 300 gives 150 and 301 gives 151, since Math.round rounds
                // 150.5 up.
                thumbWidth = Math.round(thumbWidth / 2.0F);
                thumbHeight = Math.round(thumbHeight / 2.0F);
            }

            int[] screen = LayoutUtils.getScreenSize(this, getWindowManager());

            // bounds of the panel at the item's position
            float startX = useGrid ? size.x : size.x - dp16;
            float startY = useGrid ? size.y : size.y - dp16;
            // List rows start 16 dp outside the row on every side, so the width and height grow by
            // 32 dp.
            int startWidth = useGrid ? size.width : size.width + dp32;
            int startHeight = useGrid ? size.height : size.height + dp32;

            // bounds of the open panel
            float rootY = dp56;
            // The open panel spans the screen, minus the navigation bar width in landscape.
            int rootWidth = screen[0] - (landscape ? getNavBarWidth() : 0);
            // Computed from the thumb before the inset below is taken off. Example: a 300 px grid
            // thumb gives 300 - 32 dp; a 150 px list thumb gives 150 + 16 dp.
            int rootHeight = useGrid ? thumbHeight - dp32 : thumbHeight + dp16;

            if (landscape) {

                // Landscape adds 16 dp for both kinds, portrait only for list rows.
                rootHeight += dp16;

            } else if (!useGrid) {

                rootHeight += dp16;
            }

            // The thumb animates from the item's own thumb size: the grid width, or the list thumb
            // height.
            int thumbStartWidth = useGrid ? size.width : thumbHeight;
            int thumbStartHeight;
            if (useGrid) {

                thumbStartHeight = size.hasOther ? size.otherHeight : size.width;

            } else {

                thumbStartHeight = thumbHeight;
            }

            if (useGrid) {

                // Grid thumbs shrink by the inset in the open layout, so the text beside them gets
                // room.
                thumbHeight -= thumbInset;
                thumbWidth -= thumbInset;
            }

            // bounds of the text container
            float textX = thumbHeight + dp16;
            // The text of a grid item starts below its square thumb, one width down from the top.
            float textStartY = size.width;
            float textY = dp8;
            int textStartWidth = size.width;
            // The text fills what is left of the panel after the thumb and 24 dp of margins.
            int textWidth = rootWidth - thumbWidth - dp16 - dp8;
            // A grid item starts the text container on the label strip under its square thumb,
            // which is height minus width tall. A list item starts it at height 0.
            int textStartHeight = useGrid && transitionViews.colorContainer != null ? size.height - size.width : 0;

            updateDisplayType(false, false, false, false);

            // An item without an accent color gets status_blue_grey, written into its style so
            // later calls reuse it.
            if (selected.style.accentColor == 0) {

                selected.style.accentColor = ViewHelper.getColorCompat(r, R.color.status_blue_grey);
            }

            if (!closing) {

                // Opening colors: top container in the positive color, status bar in the accent
                // and navigation bar in the primary color at 70 percent brightness.
                animateColors(selected.style.positiveColor, selected.style.accentColor,
                        ColorUtils.scaleBrightness(selected.style.primaryColor, 0.7f), selected.style.hasArtwork,
                        true, false, false);
            }

            if (useGrid) {

                // Removing the BELOW rule lets the text container be placed by its x and y alone
                // during the move.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) transitionViews.colorContainer.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, 0);
                transitionViews.colorContainer.setLayoutParams(params);
            }

            boolean animationsEnabled = app.isEnabled(103);

            // transitioning is raised only for a real animation; instant or disabled changes leave
            // it clear.
            if (animationsEnabled && !instant) {

                transitioning = true;
            }

            if (closing) {

                // Closing brings the tabs back to their height and fades the indicator in.
                Animations.height(tabs, 0, tabs.getHeight(), null, uiTheme.shortAnimTime, 0, uiTheme, true);
                tabs.fadeInIndicator(uiTheme.shortAnimTime);

                if (useGrid) {

                    if (animationsEnabled) {

                        // The title is kept on one line while the panel shrinks into the grid
                        // cell.
                        transitionViews.titleView.setSingleLine();
                        // Moves the panel from the open layout back to the item's bounds; when it
                        // ends, finishTransition removes the panel once the page is ready.
                        Animations.repos(transitionViews.root, 0.0F, rootY, rootWidth, rootHeight, startX, startY, startWidth, startHeight,
                                new Animations.AnimationEventListener() {

                                    @Override
                                    public void onAnimationFinished() {

                                        finishTransition(true, waitForPage, true);
                                    }
                                }, uiTheme.shortAnimTime, uiTheme, true);
                        // The thumb grows back to the cell size at the panel's corner.
                        transitionViews.thumb.repos(dp16, dp16, thumbWidth, thumbHeight, 0.0F, 0.0F, thumbStartWidth, thumbStartHeight, null, uiTheme.shortAnimTime);
                        Animations.repos(transitionViews.colorContainer, textX, textY, textWidth, thumbHeight, 0.0F, textStartY, textStartWidth, textStartHeight,
                                null, uiTheme.shortAnimTime, uiTheme, true);

                    } else {

                        // Without animations the panel is hidden at once, and transitioning was
                        // never raised.
                        transitionViews.root.setVisibility(View.INVISIBLE);
                    }

                    // The sub state container collapses to 0 so the pager moves up.
                    Animations.height(container, rootHeight, 0, null, uiTheme.shortAnimTime, 0, uiTheme, true);

                } else {

                    // List rows fade the panel background out to transparent while it moves back
                    // into the row.
                    Animations.backgroundColor(transitionViews.root, selected.style.primaryColor, 0, uiTheme.shortAnimTime, uiTheme, true);
                    Animations.repos(transitionViews.root, 0.0F, rootY, rootWidth, rootHeight, startX, startY, startWidth, startHeight,
                            new Animations.AnimationEventListener() {

                                @Override
                                public void onAnimationFinished() {

                                    finishTransition(true, waitForPage, true);
                                }
                            }, uiTheme.shortAnimTime, uiTheme, true);
                    Animations.height(container, rootHeight, 0, null, uiTheme.shortAnimTime, 0, uiTheme, true);

                    if (halfSize) {

                        // The half-size thumb returns to twice the start width.
                        transitionViews.thumb.widthheight(thumbWidth, thumbStartWidth * 2, null, uiTheme.shortAnimTime);
                    }

                    // Light items had white text in the panel; it returns to the black text of the
                    // list row.
                    if (!dark) {

                        Animations.textColor(transitionViews.titleView, ViewHelper.getColorCompat(r, R.color.primary_white),
                                ViewHelper.getColorCompat(r, R.color.primary_black), uiTheme.shortAnimTime, uiTheme, true);
                        Animations.textColor(transitionViews.secondaryView, ViewHelper.getColorCompat(r, R.color.secondary_white),
                                ViewHelper.getColorCompat(r, R.color.secondary_black), uiTheme.shortAnimTime, uiTheme, true);
                    }
                }

                if (transitionViews.overflowButton != null) {

                    if (useGrid) {

                        // The overflow button moves into the middle of the label strip under the
                        // square. Example: height 260, width 200 and a 48 px button give (60 - 48)
                        // / 2 = 6.
                        float overlayY = Math.round((size.height - size.width - transitionViews.overflowButton.getHeight()) / 2.0F);
                        Animations.y_alpha(transitionViews.overflowButton, 0.0F, transitionViews.overflowButton.getY(), 1.0F, overlayY,
                                uiTheme.shortAnimTime, uiTheme, true);

                    } else {

                        // List rows just fade the overflow button back in.
                        Animations.alpha(transitionViews.overflowButton, 0.0F, 1.0F, null, uiTheme.shortAnimTime, uiTheme, true);
                    }
                }

            } else {

                if (instant) {

                    // The instant path sets the tabs' height without animating.
                    tabs.getLayoutParams().height = 0;

                } else {

                    Animations.height(tabs, tabs.getHeight(), 0, null, uiTheme.shortAnimTime, 0, uiTheme, true);
                }

                // The tab indicator fades out while the panel opens.
                tabs.fadeOutIndicator(uiTheme.shortAnimTime);

                if (useGrid) {

                    if (instant) {

                        // Instant opening places the panel in its final bounds directly.
                        transitionViews.root.setVisibility(View.VISIBLE);
                        transitionViews.root.setX(0.0F);
                        transitionViews.root.setY(rootY);
                        transitionViews.root.getLayoutParams().width = rootWidth;
                        transitionViews.root.getLayoutParams().height = rootHeight;

                    } else {

                        // Moves the panel from the item's bounds to the open layout, then
                        // finishTransition ends the transition at once.
                        Animations.repos(transitionViews.root, startX, startY, startWidth, startHeight, 0.0F, rootY, rootWidth, rootHeight,
                                new Animations.AnimationEventListener() {

                                    @Override
                                    public void onAnimationFinished() {

                                        finishTransition(false, waitForPage, false);
                                    }
                                }, uiTheme.shortAnimTime, uiTheme, true);
                    }

                    // The thumb moves to a 16 dp margin and shrinks by the inset computed above.
                    transitionViews.thumb.repos(0.0F, 0.0F, thumbStartWidth, thumbStartHeight, dp16, dp16, thumbWidth, thumbHeight, null, uiTheme.shortAnimTime);

                    if (instant) {

                        container.getLayoutParams().height = rootHeight;

                    } else {

                        // The container grows to make room for the panel.
                        Animations.height(container, 0, rootHeight, null, uiTheme.shortAnimTime, thumbHeight, uiTheme, true);
                    }

                    if (instant) {

                        transitionViews.colorContainer.setX(textX);
                        transitionViews.colorContainer.setY(textY);
                        transitionViews.colorContainer.getLayoutParams().width = textWidth;
                        // The text container takes the final position next to the thumb.
                        transitionViews.colorContainer.getLayoutParams().height = thumbHeight;

                    } else {

                        Animations.repos(transitionViews.colorContainer, 0.0F, textStartY, textStartWidth, textStartHeight, textX, textY, textWidth, thumbHeight,
                                null, uiTheme.shortAnimTime, uiTheme, true);
                    }

                } else {

                    if (instant) {

                        // List rows get the item's primary color behind the panel.
                        transitionViews.root.setBackgroundColor(selected.style.primaryColor);

                    } else {

                        Animations.backgroundColor(transitionViews.root, 0, selected.style.primaryColor, uiTheme.shortAnimTime, uiTheme, true);
                    }

                    if (instant) {

                        transitionViews.root.setX(0.0F);
                        transitionViews.root.setY(rootY);
                        transitionViews.root.getLayoutParams().width = rootWidth;
                        transitionViews.root.getLayoutParams().height = rootHeight;

                    } else {

                        Animations.repos(transitionViews.root, startX, startY, startWidth, startHeight, 0.0F, rootY, rootWidth, rootHeight,
                                new Animations.AnimationEventListener() {

                                    @Override
                                    public void onAnimationFinished() {

                                        finishTransition(false, waitForPage, false);
                                    }
                                }, uiTheme.shortAnimTime, uiTheme, true);
                    }

                    if (instant) {

                        container.getLayoutParams().height = rootHeight;

                    } else {

                        Animations.height(container, 0, rootHeight, null, uiTheme.shortAnimTime, thumbHeight, uiTheme, true);
                    }

                    if (halfSize) {

                        // In half-size mode the thumb shrinks from twice its start width.
                        transitionViews.thumb.widthheight(thumbStartWidth * 2, thumbWidth, null, uiTheme.shortAnimTime);
                    }

                    // Items without artwork get white text on their primary color.
                    if (!dark) {

                        if (instant) {

                            transitionViews.titleView.setTextColor(ViewHelper.getColorCompat(r, R.color.primary_white));
                            transitionViews.secondaryView.setTextColor(ViewHelper.getColorCompat(r, R.color.secondary_white));

                        } else {

                            Animations.textColor(transitionViews.titleView, ViewHelper.getColorCompat(r, R.color.primary_black),
                                    ViewHelper.getColorCompat(r, R.color.primary_white), uiTheme.shortAnimTime, uiTheme, true);
                            Animations.textColor(transitionViews.secondaryView, ViewHelper.getColorCompat(r, R.color.secondary_black),
                                    ViewHelper.getColorCompat(r, R.color.secondary_white), uiTheme.shortAnimTime, uiTheme, true);
                        }
                    }
                }

                if (transitionViews.overflowButton != null) {

                    if (useGrid) {

                        // Start position of the overflow button in the label strip; it then moves
                        // to 8 dp while fading out.
                        float overlayY = (float) Math.round(((float) textStartHeight - transitionViews.overflowButton.getHeight() - dp16) / 2.0F) - dp14;

                        if (instant) {

                            // Instant opening removes the overflow button instead of fading it.
                            transitionViews.overflowButton.setVisibility(View.GONE);

                        } else {

                            Animations.y_alpha(transitionViews.overflowButton, 1.0F, overlayY, 0.0F, dp8, uiTheme.shortAnimTime, uiTheme, true);
                        }

                    } else if (instant) {

                        transitionViews.overflowButton.setVisibility(View.GONE);

                    } else {

                        Animations.alpha(transitionViews.overflowButton, 1.0F, 0.0F, null, uiTheme.shortAnimTime, uiTheme, true);
                    }
                }
            }
        }
    }

    // close the secondary item of the sub state panel: the panel goes back to the main item and
    // the page back to the artist's albums
    private void closeSecondaryItem() {

        // Cleared first so onBackPressed no longer treats the panel as holding a second item.
        secondarySubStateOpen = false;

        if (pagerAdapter != null) {

            // Sort id 1 is the one getItem gives the artists page, so the current page goes back
            // to that sort.
            pagerAdapter.changePageDisplayType(currentPage, displayType, (byte) 1);
        }

        if (pendingSelected != null) {

            // Goes back from the secondary item using its stored spec, with isBack set.
            updateSubStateItem(pendingSelected, true, null);
        }
    }

    // show a secondary item in the sub state panel, or go back to the main item
    private void updateSubStateItem(AudioItemViews.StyleSpec selected, boolean isBack, AudioItemViews.StyleSpec itemMetadata) {

        // Nothing to update without a built panel.
        if (transitionViews != null) {

            // store the secondary item if not back
            if (!isBack) {

                // Kept so closeSecondaryItem, setDisplayState and prepareSelection can reach the
                // secondary item.
                pendingSelected = selected;
            }

            // -1 when no previous style exists, so the first secondary item always compares as a
            // new album.
            long previousAlbumId = lastItemMetadata != null ? lastItemMetadata.albumId : -1;

            if (!isBack) {

                // Forward moves record the new item's style; back keeps the stored one so its
                // colors can be animated away.
                lastItemMetadata = selected.style;

            } else if (lastItemMetadata == null) {

                lastItemMetadata = selected.style;
            }

            Resources r = getResources();
            // curStyle is the panel's main item unless a caller passes its own style.
            AudioItemViews.StyleSpec curStyle = itemMetadata != null ? itemMetadata : transitionViews.item;
            int otherColor;

            // grid items carry the item color in the panel
            if (curStyle.kind == 0) {

                // Grid panels carry the item color in their background, so only they fade it.
                if (isBack) {

                    // animate the colors
                    if (lastItemMetadata.primaryColor != curStyle.style.primaryColor) {

                        // Going back fades from the secondary item's color to the main item's
                        // color.
                        Animations.backgroundColor(transitionViews.root, lastItemMetadata.primaryColor, curStyle.style.primaryColor, uiTheme.shortAnimTime, uiTheme, false);
                        Animations.backgroundColor(transitionViews.colorContainer, lastItemMetadata.primaryColor, curStyle.style.primaryColor, uiTheme.shortAnimTime, uiTheme, false);
                    }

                } else if (curStyle.style.primaryColor != selected.style.primaryColor) {

                    // Going forward fades from the main item's color to the new item's color.
                    Animations.backgroundColor(transitionViews.root, curStyle.style.primaryColor, selected.style.primaryColor, uiTheme.shortAnimTime, uiTheme, false);
                    Animations.backgroundColor(transitionViews.colorContainer, curStyle.style.primaryColor, selected.style.primaryColor, uiTheme.shortAnimTime, uiTheme, false);
                }

                // animate the title color
                if (isBack) {

                    // Text colors follow the artwork flag: secondary_black with artwork,
                    // primary_white without.
                    otherColor = ViewHelper.getColorCompat(r, curStyle.style.hasArtwork ? R.color.secondary_black : R.color.primary_white);
                    int mainColor = ViewHelper.getColorCompat(r, lastItemMetadata.hasArtwork ? R.color.secondary_black : R.color.primary_white);

                    Animations.textColor(transitionViews.titleView, mainColor, otherColor, uiTheme.shortAnimTime, uiTheme);

                } else if (curStyle.style.hasArtwork != selected.style.hasArtwork){

                    // The secondary line takes the new scheme at once while the title fades.
                    transitionViews.secondaryView.setTextColor(ViewHelper.getColorCompat(r, selected.style.hasArtwork ? R.color.secondary_black : R.color.secondary_white));

                    otherColor = ViewHelper.getColorCompat(r, curStyle.style.hasArtwork ? R.color.secondary_black : R.color.primary_white);
                    int mainColor = ViewHelper.getColorCompat(r, selected.style.hasArtwork ? R.color.secondary_black : R.color.primary_white);

                    Animations.textColor(transitionViews.titleView, otherColor, mainColor, uiTheme.shortAnimTime, uiTheme);
                }
            }

            // load the secondary text
            if (!isBack) {

                // The secondary line shows the selected item's title under the main item.
                transitionViews.secondaryView.setText(selected.item.title);
            }

            // animate text transition
            Animations.alpha(transitionViews.secondaryView, isBack ? 1 : 0, isBack ? 0 : 1, null, uiTheme.shortAnimTime, false, uiTheme, false);

            // see if album art needs replacing...
            long albumId = isBack && transitionViews != null ? curStyle.style.albumId : selected.style.albumId;
            // Going back loads the main item's art; going forward the selected item's.
            String newThumbPath = app.getAlbumArtPath(albumId);

            if (isBack) {

                // Without art the accent falls back to status_blue_grey, as animateSubState does.
                if (newThumbPath == null || newThumbPath.length() == 0) {

                    curStyle.style.accentColor = ViewHelper.getColorCompat(r, R.color.status_blue_grey);
                }

                // The bar colors are animated only when the positive colors differ.
                if (lastItemMetadata.positiveColor != curStyle.style.positiveColor) {

                    animateColors(
                            curStyle.style.positiveColor,
                            curStyle.style.accentColor,
                            ColorUtils.scaleBrightness(curStyle.style.primaryColor, 0.7f),
                            curStyle.style.hasArtwork,
                            true,
                            false,
                            false);
                }

            } else {

                if (newThumbPath == null || newThumbPath.length() == 0) {

                    selected.style.accentColor = ViewHelper.getColorCompat(r, R.color.status_blue_grey);
                }

                if (curStyle.style.positiveColor != selected.style.positiveColor) {

                    animateColors(
                            selected.style.positiveColor,
                            selected.style.accentColor,
                            ColorUtils.scaleBrightness(selected.style.primaryColor, 0.7f),
                            selected.style.hasArtwork,
                            true,
                            false,
                            false);
                }
            }

            // swap the thumb if it changed
            if ((selected.style.albumId != previousAlbumId || isBack) && !ColorUtils.equalsNullSafe(transitionViews.thumbPath, newThumbPath)) {

                // The thumb is reloaded only when the album changed, or on back, and the path
                // differs from the one shown.
                if (newThumbPath != null && newThumbPath.length() > 0) {

                    // Padding is cleared so loaded art fills the thumb.
                    transitionViews.thumb.setPadding(0, 0, 0, 0);
                    ImageLoader picasso = new ImageLoader(this);
                    transitionViews.thumb.swapImage(picasso, 160, newThumbPath, null, true);

                } else {

                    if (selected.kind == 0) {

                        transitionViews.root.setBackgroundColor(selected.style.primaryColor);
                    }

                    // Without art the default thumb is drawn, and grid panels take the item's
                    // primary color.
                    AudioItemViews.applyDefaultThumb(getResources(), transitionViews.thumb.getCurrentView());
                }

                // Recorded so an unchanged path is not loaded twice.
                transitionViews.thumbPath = newThumbPath;
            }

            // if previous, reset the last item metadata
            if (isBack) {

                // Cleared so the next secondary item starts from the main item's style.
                lastItemMetadata = null;
            }
        }
    }

    // close the sub state and move to the page of the shown item's media type.
    private void applyDisplayState(byte newDisplayState) {

        // While the panel animates, the request is queued in pendingDisplayState and replayed by
        // endTransition. A later request replaces an earlier one.
        if (!transitioning) {

            // With no panel built there is nothing to close.
            if (transitionViews != null ) {

                LockableViewPager pager = (LockableViewPager) findViewById(R.id.music_view_pager);

                // With the pager pushed down by the panel, the action container and the tabs are
                // measured with unspecified specs.
                if (pager.getY() > 0) {

                    RelativeLayout container = (RelativeLayout) findViewById(R.id.activity_action_container);
                    SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.music_tabs);

                    int menuSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    container.measure(menuSpec, menuSpec);

                    menuSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    tabs.measure(menuSpec, menuSpec);
                }

                // get active references
                RelativeLayout c = (RelativeLayout) findViewById(R.id.music_sub_state_container);
                // When getOrientation() differs from item.orientation, all page adapters are reset. The
                // panel is then slid out instead of being moved back into the item.
                boolean shouldReset = getOrientation() != transitionViews.item.orientation;

                // reset elevation
                if (transitionViews.item.kind == 0) {

                    // Undoes the elevation that showSubState gives the thumb and the panel.
                    setViewElevation(transitionViews.thumb, 0);
                    setViewElevation(transitionViews.root, 0);
                }

                // map the media type to a page and its sort
                int newPosition;
                byte sortId;
                // Selects the page and sort the pager returns to.
                byte mediaType = transitionViews.item.mediaType;

                // Mapping to pages named by getTabTitle: 6 to albums (sort 2), 1 or 5 to artists
                // (sort 1), 0 to songs (sort 0), 4 or 8 to playlists (sort 4), 3 or 7 to genres
                // (sort 3); any other type opens the first page with itself as sort.
                if (mediaType == 6) {

                    sortId = 2;
                    newPosition = 0;

                } else if (mediaType == 1 || mediaType == 5) {

                    sortId = 1;
                    newPosition = 1;

                } else if (mediaType == 0) {

                    sortId = mediaType;
                    newPosition = 2;

                } else if (mediaType == 4 || mediaType == 8) {

                    sortId = 4;
                    newPosition = 3;

                } else if (mediaType == 3 || mediaType == 7) {

                    sortId = 3;
                    newPosition = 4;

                } else {

                    sortId = mediaType;
                    newPosition = 0;
                }

                // item.fromSearch is set by applyItemToScene. So this branch covers panels opened from a
                // page that are not closing into the search.
                if (newDisplayState != 2 && !transitionViews.item.fromSearch) {

                    // check if the item was updated
                    boolean updated = false;

                    if (pagerAdapter != null) {

                        // The result from the page decides whether the panel can move back into an
                        // item.
                        updated = pagerAdapter.changePageDisplayType(newPosition, displayType, sortId);

                        if (shouldReset) {

                            // After an orientation change the saved bounds no longer match, so
                            // every page is reset.
                            pagerAdapter.releaseAll();
                        }
                    }

                    // The page used by finishTransition and the colors becomes the item's page.
                    currentPage = newPosition;

                    // if there was an update, move the panel back to the item
                    if (updated && !shouldReset) {

                        AudioItemViews.StyleSpec s = app.getMusicItem();
                        // Moves the panel back into the item and waits for the page to be ready
                        // before removing it.
                        animateSubState(s == null ? transitionViews.item : s, true, true, false);

                    } else {

                        // Without a matching item the container collapses and the panel slides off
                        // to the left.
                        Animations.height(c, c.getHeight(), 0, null, uiTheme.shortAnimTime, 0, uiTheme, true);
                        Animations.x(transitionViews.root, 0, -transitionViews.root.getWidth(), null, uiTheme.shortAnimTime, uiTheme, true);
                    }

                } else {

                    // Closing into the search, or a panel opened from the search, slides the panel
                    // out to the left.
                    Animations.height(c, c.getHeight(), 0, null, uiTheme.shortAnimTime, 0, uiTheme, true);
                    Animations.x(transitionViews.root, transitionViews.root.getX(), -transitionViews.root.getWidth(), null, uiTheme.shortAnimTime, uiTheme, true);
                    // Remembered so applyItemToScene can reset this page when the next search item
                    // is chosen.
                    pendingPage = pager.getCurrentItem();

                    if (transitionViews.item.fromSearch && pagerAdapter != null) {

                        // A panel opened from the search restores its page's normal sort.
                        pagerAdapter.changePageDisplayType(newPosition, displayType, sortId);
                    }
                }

                // instant when not going to the search, which skips the pager and list slides
                // there.
                toggleSearchView(newDisplayState == 2, true, newDisplayState != 2);
            }

        } else {

            // Only the latest request survives, since these fields are overwritten.
            pendingTransition = true;
            pendingOpen = false;
            pendingDisplayState = newDisplayState;
        }
    }

    // called when the sub state animation finished
    private void finishTransition(boolean decreaseHeight, boolean waitForPending, boolean overrideReady) {

        // The panel was added to this root by showSubState.
        final RelativeLayout root = (RelativeLayout) findViewById(R.id.activity_root);
        // Whether the setting checked by app.isEnabled(103) allows animations.
        boolean shouldAnimate = this.app.isEnabled(103);

        if (decreaseHeight) {

            if (shouldAnimate) {

                // remove the panel once the page shows the item
                BaseViewHolder.TransitionReadyListener t = waitForPending ? new BaseViewHolder.TransitionReadyListener() {

                    @Override
                    public void onReady() {

                        // Waits 300 ms after the page is ready, so the item is drawn before the
                        // panel above it is removed.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                try {

                                    // Exceptions from the removal and endTransition are ignored.
                                    root.removeView(transitionViews.root);
                                    endTransition();

                                } catch (Throwable exc) { }
                            }
                        }, 300L);
                    }
                } : null;

                if (pagerAdapter != null && waitForPending) {

                    // The page runs its own pending transition and calls t when it is done.
                    pagerAdapter.showPageReady(currentPage, t, overrideReady);
                }

            } else {

                try {

                    // Without animations the panel is removed and the transition ends at once.
                    root.removeView(transitionViews.root);
                    endTransition();

                } catch (Throwable t) { }
            }
        }

        // Opening moves end here at once, as do closings whose panel is already gone.
        if (!decreaseHeight || transitionViews == null) {

            endTransition();
        }
    }

    // end the transition and run a queued one
    private void endTransition() {

        // Cleared before replaying, so the queued request can start its own animation.
        transitioning = false;

        if (pendingTransition) {

            pendingTransition = false;

            if (pendingOpen) {

                // A queued open replays with animation and the stored no-animation flag, without a
                // ready callback.
                showSubState(pendingItem, null, true, pendingNoAnim, false, false);

            } else {

                // A queued close replays the last requested state.
                applyDisplayState(pendingDisplayState);
            }
        }
    }

    // build and show the sub state panel for the selected item
    private void showSubState(AudioItemViews.StyleSpec selected, BaseViewHolder.TransitionReadyListener transitionListener,
                              boolean animate, boolean disableAnimation, boolean restore, boolean fromGrid) {

        // if transitioning already, defer this.
        if (transitioning && animate && animate) {

            // The request is stored for endTransition; a later one replaces it.
            pendingTransition = true;
            pendingOpen = true;
            pendingItem = selected;
            pendingNoAnim = disableAnimation;

        } else {

            // Its height is the offset between window and pager coordinates.
            RelativeLayout topStatusContainer = (RelativeLayout) findViewById(R.id.activity_top_container);
            ExtendedApp app = (ExtendedApp) getApplicationContext();

            if (!app.isEnabled(103)) {
            }

            // the item bounds are measured below the top container
            if (animate && !selected.topOffsetApplied) {

                // Example: a 200 px top container and an item at y 300 give y 500; the flag keeps
                // a second open of the same spec from adding it again.
                float topHeight = topStatusContainer.getHeight();
                LayoutUtils.Bounds c = selected.size;

                c.y = topHeight + c.y;
                selected.topOffsetApplied = true;
            }

            // Saved in the bundle so the panel colors survive recreation.
            subStateColor = selected.style.positiveColor;
            subStateDark = selected.style.hasArtwork;

            // A restore with a secondary item open shows that item instead of the main one.
            if (restore && secondarySubStateOpen && app.getSecondaryMusicItem() != null) {

                AudioItemViews.StyleSpec previous = app.getMusicItem();
                selected = app.getSecondaryMusicItem();

                // swap title/artist
                if (previous != null) {

                    // The secondary item shows the main title with its own title as subtitle.
                    String swap = selected.item.title;
                    selected.item.title = previous.item.title;
                    selected.item.subtitle = swap;
                }
            }

            // Sized views are built when not animating or coming from the search; restore decides
            // whether measured sizes are used.
            transitionViews = buildTransitionViews(selected, !animate || disableAnimation, restore, disableAnimation);

            RelativeLayout root = (RelativeLayout) findViewById(R.id.activity_root);
            RelativeLayout c = (RelativeLayout) findViewById(R.id.music_sub_state_container);
            SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.music_tabs);
            boolean useGrid = selected.kind == 0;

            Resources r = getResources();

            // The panel is raised above the pager, and the thumb above the panel.
            setViewElevation(transitionViews.thumb, 4);
            setViewElevation(transitionViews.root, 8);
            root.addView(transitionViews.root);

            String newThumbPath = app.getAlbumArtPath(selected.item.albumId);
            // Only grid panels take the item color as background.
            int bgColor = selected.kind == 0 ? selected.style.primaryColor : 0;

            if (newThumbPath != null && newThumbPath.length() > 0) {

                transitionViews.thumb.setPadding(0, 0, 0, 0);
                ImageLoader picasso = new ImageLoader(this);
                final int bg = bgColor;

                // Once the art is shown, a grid panel takes its color and the caller's ready
                // listener fires.
                transitionViews.thumb.swapImage(picasso, 160, newThumbPath, new Animations.AnimationEventListener() {

                    @Override
                    public void onAnimationFinished() {

                        if (bg != 0) {

                            transitionViews.root.setBackgroundColor(bg);
                        }

                        if (transitionListener != null) {

                            transitionListener.onReady();
                        }
                    }
                }, false);

            } else {

                if (useGrid) {

                    transitionViews.root.setBackgroundColor(selected.style.primaryColor);
                }

                AudioItemViews.applyDefaultThumb(getResources(), transitionViews.thumb.getCurrentView());
                // Without art the ready listener fires at once.
                if (transitionListener != null) {

                    transitionListener.onReady();
                }
            }

            // Tapping the thumb plays the current selection.
            transitionViews.thumb.setOnClickListener(itemClickListener);
            transitionViews.thumbPath = newThumbPath;

            // the panel is halved in landscape without a navigation bar
            boolean multiState = getOrientation() == Configuration.ORIENTATION_LANDSCAPE && navBarMode == 0;
            // Grid panels are 32 dp narrower than the cell; list panels use the thumb size
            // resource.
            int currentWidth = useGrid ? selected.size.width - dpToPx(32) : (int) r.getDimension(R.dimen.media_audio_thumb_size);

            // Halved in landscape without a navigation bar, like the thumb in animateSubState.
            currentWidth = multiState ? Math.round((float) currentWidth / 2) : currentWidth;

            // coming from the search, slide the panel and the pager in and the search out
            if (disableAnimation) {

                final SlideInRecyclerView search = (SlideInRecyclerView) findViewById(R.id.music_search_recyclerview);

                // keepToggle leaves the search icon changing at once while the other colors
                // animate.
                animateColors(subStateColor, selected.style.accentColor, ColorUtils.scaleBrightness(selected.style.primaryColor, 0.7f), subStateDark, true, false, true);

                // set text colors
                transitionViews.titleView.setTextColor(r.getColor(selected.style.hasArtwork ? R.color.primary_black : R.color.primary_white));

                if (transitionViews.secondaryView != null) {

                    transitionViews.secondaryView.setTextColor(r.getColor(selected.style.hasArtwork ? R.color.secondary_black : R.color.secondary_white));
                }

                // The panel and the pager slide in from the left while the search list slides out
                // to the right.
                Animations.x(transitionViews.root, -root.getWidth(), 0, null, uiTheme.shortAnimTime, uiTheme, true);
                // The panel fades from white to the item's primary color.
                Animations.backgroundColor(transitionViews.root, Color.WHITE, selected.style.primaryColor, uiTheme.shortAnimTime, uiTheme, true);
                Animations.x((LockableViewPager) findViewById(R.id.music_view_pager), -root.getWidth(), 0, null, uiTheme.shortAnimTime, uiTheme, true);
                Animations.x(search, search.getX(), root.getWidth(), null, uiTheme.shortAnimTime, uiTheme, true);

                // Grid panels are as high as the thumb; list panels add 32 dp.
                int desiredHeight = useGrid ? currentWidth : currentWidth + dpToPx(32);
                Animations.height(c, 0, desiredHeight, null, uiTheme.shortAnimTime, desiredHeight, uiTheme, true);

                if (fromGrid) {

                    animateSubState(selected, false, false, false);

                } else if (secondarySubStateOpen && transitionViews.secondaryView != null) {

                    // A restored secondary item shows its line at once.
                    transitionViews.secondaryView.setVisibility(View.VISIBLE);
                }

            } else if (restore) {

                transitionViews.root.setVisibility(View.VISIBLE);
                // A restore places the panel in its open layout instantly.
                animateSubState(selected, false, false, true);

            } else {

                animateSubState(selected, false, false, false);
            }

            // on restore, match the container height to the panel after layout
            if (restore && transitionViews != null && transitionViews.root != null) {

                // The panel has no size before layout, so the container height is set after the
                // next global layout.
                final ViewTreeObserver vto = root.getViewTreeObserver();

                if (vto.isAlive()) {

                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {

                            // set the container height
                            int viewHeight = transitionViews.root.getHeight();

                            // Set only on a mismatch, and the listener removes itself after one
                            // pass.
                            if (c.getHeight() != viewHeight) {

                                c.getLayoutParams().height = viewHeight;
                            }

                            ViewHelper.removeLayoutListener(root, this);
                        }
                    });
                }
            }
        }
    }

    // open the sub state for an item chosen from the search
    private void applyItemToScene(MediaQuery.MediaItem selected, AudioItemViews.StyleSpec style) {

        // match the item
        style.mediaType = selected.searchSection;
        // Marks the panel as opened from the search, which applyDisplayState checks when closing
        // it.
        style.fromSearch = true;

        // determine the new position
        int newPosition;
        // Sections go to the pages named by getTabTitle: 6 to albums (0), 5 to artists (1), 8 to
        // playlists (3), anything else, songs included, to the first page.
        if (selected.searchSection == 6) {

            newPosition = 0;

        } else if (selected.searchSection == 5) {

            newPosition = 1;

        } else if (selected.searchSection == 8) {

            newPosition = 3;

        } else {

            newPosition = 0;
        }

        // update nav state
        currentPage = newPosition;
        // Back from this panel returns to browsing, not to the search.
        previousDisplayState = 0;

        // A page left when an earlier panel closed into the search is reset before the new one
        // opens.
        if (pendingPage != -1 && pagerAdapter != null) {

            byte mediaType = transitionViews.item.mediaType;
            byte sortId;

            // Same page-to-sort mapping as MusicPagerAdapter.getItem.
            if (pendingPage == 0) {

                sortId = 2;

            } else if (pendingPage == 1) {

                sortId = 1;

            } else if (pendingPage == 2) {

                sortId = 0;

            } else if (pendingPage == 3) {

                sortId = 4;

            } else if (pendingPage == 4) {

                sortId = 3;

            } else {

                sortId = mediaType;
            }

            // update the sort type on the set page
            pagerAdapter.changePageDisplayType(pendingPage, displayType, sortId);
            // The page is redrawn and every page adapter reset.
            pagerAdapter.refreshPage(pendingPage);
            pagerAdapter.releaseAll();
        }

        // update state
        secondarySubStateOpen = false;

        // remove the current panel
        if (transitionViews != null && transitionViews.root != null) {

            // The old panel is removed and the reference cleared, so showSubState builds a new
            // one.
            RelativeLayout root = (RelativeLayout) findViewById(R.id.activity_root);

            try {

                root.removeView(transitionViews.root);
                transitionViews = null;

            } catch (Exception e) { }
        }

        LockableViewPager view = (LockableViewPager) findViewById(R.id.music_view_pager);
        // Moves the pager to the item's page before the panel opens.
        view.setCurrentItem(newPosition);

        if (pagerAdapter != null) {

            // The page selects the item; if its fragment does not exist yet, the request waits for
            // instantiateItem.
            pagerAdapter.restorePendingState(selected.searchSection, selected.id, newPosition);
        }

        // start the details transition
        app.setMusicItem(style);
        // displayState is still 2, so setDisplayState leaves the search and shows the panel
        // through the path for items coming from the search.
        setDisplayState((byte) 1, true, false, style, null);
    }

    // build the sub state panel views for the item
    private AudioItemViews.ViewHolder buildTransitionViews(AudioItemViews.StyleSpec selected,
                                                           boolean referenceNavHeight, boolean referenceBounds, boolean useRestoredSubstate) {

        RelativeLayout c = (RelativeLayout) findViewById(R.id.activity_action_container);
        RelativeLayout root = (RelativeLayout) findViewById(R.id.activity_root);

        // A restored secondary item shows the main title, its own title moving to the subtitle.
        if (useRestoredSubstate && secondarySubStateOpen) {

            AudioItemViews.StyleSpec main = app.getMusicItem();

            if (main != null) {

                // swap the items positions
                String mainTitle = selected.item.title;
                selected.item.title = main.item.title;
                selected.item.subtitle = mainTitle;
            }
        }

        AudioItemViews.ViewHolder holder;
        // referenceNavHeight is set when the panel opens without an animation; referenceBounds is
        // set on restore.
        if (referenceNavHeight) {

            if (referenceBounds) {

                int menuSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                // On restore the views may not be laid out and report 0, so heights are measured
                // and the screen width is used.
                c.measure(menuSpec, menuSpec);

                // use the screen width
                int[] size = LayoutUtils.getScreenSize(this, getWindowManager());
                holder = AudioItemViews.createSizedItemView(root, this, selected, c.getMeasuredHeight(), size[0]);

            } else {

                // Otherwise the laid-out height of the action container and the width of the root
                // are used.
                holder = AudioItemViews.createSizedItemView(root, this, selected, c.getHeight(), root.getWidth());
            }

        } else {

            // Animated opens inflate the grid or list holder that matches the item's kind.
            holder = selected.kind == 0 ? AudioItemViews.inflateGridHolder(this, root, selected) : AudioItemViews.inflateListHolder(this, root, selected);
        }

        return holder;
    }

    // handles a search mode change, always consumed.
    @Override
    public boolean handleSearchModeChange(byte mode) {

        boolean enableViews = false;
        boolean handledBack = false;
        // The mode before the change, compared below to decide whether the title slides.
        byte searchType = getSearchMode();

        // Set when setDisplayState left the search; the flag is used once and no state change is
        // made.
        if (pendingRestore) {

            pendingRestore = false;

            if (mode == 0) {

                // A return to mode 0 still slides the title and buttons back in.
                handledBack = true;
            }

            enableViews = true;

        } else if (mode == 2 || mode == 1) {

            // Modes 1 and 2 open the search state and hide the title.
            setDisplayState((byte) 2, true, false, null, null);
            enableViews = false;

        } else {

            // The user closed the search: results are dropped and the state before the search
            // comes back.
            clearSearchResults();
            setDisplayState(previousDisplayState, true, false, null, null);
            enableViews = true;
        }

        // slide the title and the top buttons in or out
        if (handledBack || (searchType != mode && !(searchType == 1 && mode == 2))) {

            // Both slide 32 dp beyond their own height above the top when hidden, and settle at 16
            // dp when shown.
            TextView headText = (TextView) findViewById(R.id.activity_head_text);
            RelativeLayout topButtons = (RelativeLayout) findViewById(R.id.activity_top_buttons);
            float startHeight = dpToPx(16);
            float distance = dpToPx(32);

            Animations.y(headText, enableViews ? -(headText.getHeight() + distance) : startHeight, enableViews ? startHeight : -(headText.getHeight() + distance), null, uiTheme.shortAnimTime, uiTheme);
            Animations.y(topButtons, enableViews ? -(topButtons.getHeight() + distance) : startHeight, enableViews ? startHeight : -(topButtons.getHeight() + distance), null, uiTheme.shortAnimTime, uiTheme);
        }

        return true;
    }

    // get the sort title
    private static String getSortTitle(Resources res, byte kind) {

        // Kinds 7 and 8 share the playlists label; unknown kinds give an empty string.
        return kind == 0 ? res.getString(R.string.audio_sort_songs) :
                kind == 6 ? res.getString(R.string.audio_sort_albums) :
                        kind == 5 ? res.getString(R.string.audio_sort_artists) :
                                kind == 7 ? res.getString(R.string.audio_sort_playlists) :
                                        kind == 8 ? res.getString(R.string.audio_sort_playlists) : "";
    }

    // reset the search list with an empty adapter
    private void clearSearchResults() {

        SlideInRecyclerView recyclerView = (SlideInRecyclerView) findViewById(R.id.music_search_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        // update padding
        recyclerView.setBottomPadding(isPlayerMode() ? LayoutUtils.dpToPxRes(getResources(), 64) : 0);

        // The old adapter is shut down before it is replaced.
        if (searchAdapter != null) {

            searchAdapter.shutdown();
        }

        // An empty adapter clears the list without removing the view.
        searchAdapter = new MediaAudioAdapter(this, new MediaQuery.MediaItem[0], (byte) 1, 0, musicListener,
                1, -1);

        recyclerView.setAdapter(searchAdapter, layoutManager, null, 0);
    }

    // search the library in the background
    private void searchLibrary(String searchText) {

        // The Handler is bound to the calling thread, so results are delivered there. Searches
        // share one single thread executor, so they finish in the order they were started.
        MusicListLoader loader = new MusicListLoader(this, searchText, new Handler(), loadCallback);
        // A new executor is made after onDestroy shut the previous one down.
        if (searchExecutor == null || searchExecutor.isShutdown()) {
            searchExecutor = Executors.newSingleThreadExecutor();
        }
        // Each search is queued behind any running one.
        searchExecutor.execute(loader);
    }

    // show the search results
    private void showSearchResults(MediaQuery.MediaItem[] results) {

        TextView noResults = (TextView) findViewById(R.id.activity_search_no_results);
        SlideInRecyclerView list = (SlideInRecyclerView) findViewById(R.id.music_search_recyclerview);

        // A null result, which the loader delivers when nothing matched, shows the no-results
        // text.
        if (results != null && results.length > 0) {

            if (searchAdapter != null) {

                searchAdapter.shutdown();
            }

            searchAdapter = new MediaAudioAdapter(this, results, (byte) 1, 0, musicListener,
                    1, -1);

            LinearLayoutManager scroller = new LinearLayoutManager(this);
            // The new adapter replaces the old one in the existing list view.
            list.swapAdapter(searchAdapter, scroller, null, false, -1, 0);

            list.setVisibility(View.VISIBLE);
            noResults.setVisibility(View.GONE);

        } else {

            list.setVisibility(View.GONE);
            noResults.setVisibility(View.VISIBLE);
        }
    }

    // handle search requests
    @Override
    protected void onSearchSubmitted(String value) {

        // Every text change also calls this, so each keystroke queues a full search.
        searchLibrary(value);
    }

    @Override
    public void onSearchChanged(String value) {

        onSearchSubmitted(value);
    }

    // start playing the items. the colors of the item's artwork are read from the cache,
    // or loaded in the background when they are not cached.
    private void prepareSelection(MediaQuery.MediaItem[] items, int position, AudioItemViews.LayoutSpec item) {

        // launching and isTransitionRunning block a second launch. startSceneTransition sets
        // isTransitionRunning.
        if (!launching && !app.isTransitionRunning()) {

            // Cleared by launchPlayer, startSharedTransition or startSceneTransition once the
            // player is started.
            launching = true;

            MediaQuery.Collection collection = new MediaQuery.Collection();
            collection.items = items;
            // currentIndex carries the start position in items. position must index items, which is read
            // again below.
            collection.currentIndex = position;
            // The collection is played from the start index given by position.
            collection.kind = 0;
            app.setMusicMode((byte) 0);
            app.setMusicCollection(collection);

            // from the sub state, the transition starts at the panel's thumb
            if (displayState == 1) {

                // From the panel, the transition starts at the panel thumb's bounds.
                item.thumbSize = LayoutUtils.getBounds(transitionViews.root, transitionViews.thumb.getCurrentView(), true);

                // if secondary substate is open, make sure that its color is applied when returning
                if (secondarySubStateOpen && pendingSelected != null) {

                    // The return colors follow the secondary item when one is open.
                    item.secondaryStyle = pendingSelected.style;

                } else {

                    item.secondaryStyle = transitionViews.item.style;
                }
            }

            // The art of the selection's album decides the colors used for the transition.
            String thumbPath = app.getAlbumArtPath(item.item.albumId);

            if (thumbPath != null) {

                // The palette cache keeps its entries as one JSON string under the key icp.
                CacheStore cache = new CacheStore(this, "audio", true, (byte) 0);
                String json = cache.getString("icp", true);
                boolean scheduleUpdate = true;
                JSONObject c;

                if (json == null || json.length() == 0) {

                    // An empty cache becomes an empty object, so the lookup finds no entry.
                    json = "{}";
                }

                c = ThumbnailCache.findEntryInJson(json, thumbPath, (byte) 0);

                if (c != null) {

                    // A cache entry skips the background load unless parsing it fails.
                    scheduleUpdate = false;

                    try {

                        ThumbnailCache.PaletteInfo info = ThumbnailCache.fromJson(c);

                        if (info != null) {

                            MediaAudioAdapter.ItemState state = new MediaAudioAdapter.ItemState();
                            // The album and index come from the item being played.
                            state.albumId = items[position].albumId;
                            state.index = position;
                            state.primaryColor = info.average;
                            state.positiveColor = info.primary;

                            ThumbnailCache.ColorScheme scheme = ThumbnailCache.paletteFor(getResources(), info.group);
                            state.style = scheme.accentGroup;
                            state.accentColor = scheme.positiveColor;
                            // hasArtwork is set when iconBase is 0, as TrackInfoLoader does.
                            state.hasArtwork = info.iconBase == 0;

                            item.primaryStyle = state;

                            // With cached colors the player launches at once.
                            prepareTransitionItem(item);

                        } else {

                            scheduleUpdate = true;
                        }

                    } catch (Exception e) {

                        // A broken entry falls back to loading the colors in the background.
                        scheduleUpdate = true;
                    }
                }

                // if loading from cache fails, load the colors in the background
                if (scheduleUpdate) {

                    SelectedItemCallback callback = new SelectedItemCallback() {

                        @Override
                        public void onItemLoaded(AudioItemViews.LayoutSpec style) {

                            prepareTransitionItem(style);
                        }
                    };

                    // TrackInfoLoader only keeps a weak reference to the callback, so this field
                    // holds it until the load finishes.
                    trackInfoCallback = callback;
                    TrackInfoLoader loader = new TrackInfoLoader(this, thumbPath, item, callback);
                    // Each load gets its own executor; shutdown lets the task run and then ends
                    // the thread.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(loader);
                    executor.shutdown();
                }

            } else {

                // no artwork, use the default colors
                Resources r = getResources();

                // Without art, blue grey colors and no artwork are used.
                item.primaryStyle = new MediaAudioAdapter.ItemState();
                item.primaryStyle.style = 1;
                item.primaryStyle.primaryColor = ViewHelper.getColorCompat(r, R.color.primary_blue_grey);
                item.primaryStyle.positiveColor = ViewHelper.getColorCompat(r, R.color.positive_blue_grey);
                item.primaryStyle.hasArtwork = false;
                item.primaryStyle.albumId = item.item.albumId;

                prepareTransitionItem(item);
            }
        }
    }

    // adjust the thumb bounds and hand the item to the player
    private void prepareTransitionItem(AudioItemViews.LayoutSpec item) {

        // modify the offset if it originates from the library
        if (displayState == 0) {

            // From the pages, the window x is the thumb's x and the inner offset is cleared.
            item.thumbSize.windowX = item.thumbSize.x;
            item.thumbSize.otherX = 0;

        } else if (displayState == 1 && displayType == 1) {

            // Grid panels shift the thumb by 17 dp on both axes.
            int padding = dpToPx(17);
            item.thumbSize.otherX = item.thumbSize.otherX + padding;
            item.thumbSize.otherY = item.thumbSize.otherY + padding;
        }

        RelativeLayout container = (RelativeLayout) findViewById(R.id.activity_top_container);

        if (container != null) {

            // Compared against the item's window y plus its inner offset.
            int top = container.getHeight();

            // the item lies below the top container's bottom edge
            if ((int) (item.thumbSize.windowY + item.thumbSize.otherY) < top - dpToPx(8)) {

                // Example: a 200 px top container and an item at 150 px fall under 200 - 8 dp, so
                // startSharedTransition fades the top container out.
                item.underTopBar = true;
            }
        }

        float[] point = LayoutUtils.getWindowPosition((RelativeLayout) findViewById(R.id.activity_root));
        // The player can read where the root starts in the window.
        app.setTopOffset((int) point[1]);

        // The player reads the bounds and colors of the item from the app.
        app.setMusicLayout(item);

        launchPlayer(item);
    }

    // launch the player
    private void launchPlayer(AudioItemViews.LayoutSpec item) {

        Intent launchIntent = new Intent(this, MusicPlayerActivity.class);

        launchIntent.putExtra("operation", (byte) 1);

        // shared element transitions need api 21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && app.isEnabled(104)) {

            // Shared transitions need API 21 and the setting checked by app.isEnabled(104).
            startSharedTransition(item, launchIntent);

        } else {

            startActivity(launchIntent);
            // Without a transition, the launch finishes here and the guard is released.
            launching = false;
        }
    }

    // build out the shared elements then launch the shared transition
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startSharedTransition(AudioItemViews.LayoutSpec bounds, final Intent launchIntent) {

        // Stays true only when there are no bounds, in which case the player starts without a
        // transition.
        boolean error = true;

        if (bounds != null) {

            // The reenter transition is set up before this activity is left.
            setupSharedTransition(bounds);

            Resources r = getResources();

            // Grid items and the sub state use the return colors' primary as the backdrop. List
            // rows from browsing get opaque white.
            int bgColor = bounds.viewType == 0 || displayState == 1 ? bounds.secondaryStyle.primaryColor : Color.WHITE;

            // build the layout in code
            final RelativeLayout sceneRoot = new RelativeLayout(this);
            // A temporary background and image built in code act as the shared elements.
            final ImageView sceneItem = new ImageView(this);

            final String path = this.app.getAlbumArtPath(bounds.item.albumId);
            final String transitionName1 = r.getString(R.string.music_transition_background);
            final String transitionName2 = r.getString(R.string.music_transition_image);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    bounds.thumbSize.width, bounds.thumbSize.height);

            // The tag lets removeTransitionViews remove this view on resume and when the reenter
            // transition ends.
            sceneRoot.setTag("scene_transition_root");
            // Sized like the thumb, so the transition starts from the item's size.
            sceneRoot.setLayoutParams(params);

            // Panel or search items use the other window coordinates; list rows add the inner
            // offset to both window coordinates; grid items take their y from the other window y.
            if (displayState != 0) {

                sceneRoot.setX(bounds.thumbSize.otherWindowX);
                sceneRoot.setY(bounds.thumbSize.otherWindowY);

            } else if (displayType == 0) {

                sceneRoot.setX(bounds.thumbSize.windowX + bounds.thumbSize.otherX);
                sceneRoot.setY(bounds.thumbSize.windowY + bounds.thumbSize.otherY);

            } else {

                sceneRoot.setX(bounds.thumbSize.windowX + bounds.thumbSize.otherX);
                sceneRoot.setY(bounds.thumbSize.otherWindowY);
            }

            sceneRoot.setBackgroundColor(bgColor);
            sceneRoot.setTransitionName(transitionName1);

            sceneItem.setLayoutParams(new RelativeLayout.LayoutParams(
                    bounds.thumbSize.width, bounds.thumbSize.height));
            sceneItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
            sceneItem.setTransitionName(transitionName2);

            sceneRoot.addView(sceneItem);

            final RelativeLayout root = (RelativeLayout) findViewById(R.id.activity_root);
            // Kept invisible until the image is loaded, then startSceneTransition shows it.
            sceneRoot.setVisibility(View.INVISIBLE);
            root.addView(sceneRoot);

            RelativeLayout actionBar = (RelativeLayout) findViewById(R.id.activity_top_container);

            // A thumb flagged underTopBar lies within the top container, so the status color is cleared
            // and the container fades out. The reenter transition fades the container back in.
            if (bounds.underTopBar) {

                // Clears the status bar color and fades the top container so the thumb is not
                // hidden behind it.
                applyStatusColor(0);
                Animations.alpha(actionBar, 1, 0, null, uiTheme.shortAnimTime, false, uiTheme, false);
            }

            if (path != null) {

                // A transparent background keeps only the art visible.
                sceneItem.setBackgroundColor(0);

                final ImageLoader.OnImageLoadedListener l = new ImageLoader.OnImageLoadedListener() {

                    @Override
                    public void onImageLoaded(ImageView target, Bitmap b) {

                        // don't show scene root until the image is loaded...
                        startSceneTransition(launchIntent, sceneRoot, sceneItem, transitionName1, transitionName2);
                    }
                };

                // The image is decoded at screen width so it suits the enlarged player view.
                int[] size = LayoutUtils.getScreenSize(this, getWindowManager());
                if (size != null && size.length == 2) {

                    new ImageLoader(this, -1, false).DisplayImage(path, sceneItem, size[0], l, false);
                }

            } else {

                // Without art the default thumb is drawn and the transition starts at once.
                AudioItemViews.applyDefaultThumb(getResources(), sceneItem);
                startSceneTransition(launchIntent, sceneRoot, sceneItem, transitionName1, transitionName2);
            }

            // Bounds were present, so the transition path is responsible for the launch.
            error = false;
        }

        // start the new activity
        if (error) {

            startActivity(launchIntent);
            launching = false;
        }
    }

    // start the player with the shared element transition
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startSceneTransition(Intent launchIntent, View o1, View o2, String t1, String t2) {

        if (o1 != null && o2 != null && t1 != null && t2 != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // The scene root becomes visible only now, with its image in place.
            o1.setVisibility(View.VISIBLE);

            Pair p1 = Pair.create(o1, t1);

            // Two shared elements: the image and the background behind it.
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, Pair.create(o2, t2), p1);

            // Blocks prepareSelection from launching again while the transition runs.
            app.setTransitionRunning(true);
            startActivity(launchIntent, options.toBundle());

            // The guard is released once the launch is requested.
            launching = false;

        } else {

            startActivity(launchIntent);
            launching = false;
        }
    }

    // fill the record details: counts, duration, members, path and thumb
    private MediaItem fillFavouriteDetails(MediaItem r, MediaQuery.MediaItem item, boolean configure) {

        if (r != null) {

            // Type 4 loads a list of sub items with query kind 5 and reads the tracks of each one
            // with kind 6.
            if (r.type == 4) {

                MediaQuery.MediaItem[] list = MediaQuery.loadItems(this, (byte) 5, r.id, true);
                Resources res = getResources();

                if (list != null) {

                    int count = 0;
                    int totalTime = 0;
                    // The secondary line starts with the number of albums and later adds the
                    // number of songs.
                    r.secondary = res.getString(R.string.count_albums, Integer.toString(list.length)) + " - ";

                    for (MediaQuery.MediaItem track: list) {

                        // add the song count
                        MediaQuery.MediaItem[] tracks = MediaQuery.loadItems(this, (byte) 6, track.id, true);
                        int length = tracks.length;

                        if (configure) {

                            // grown by each album, so the tracks of the previous albums stay
                            r.members = Arrays.copyOf(r.members != null ? r.members : new MediaItem[0], count + length);
                        }

                        count += length;

                       for (int z = 0; z < length; z++) {

                            int itemTime = TimeUtils.parseDuration(tracks[z].duration);
                            // Durations are parsed per track and summed, then formatted once.
                            totalTime += itemTime;

                            if (configure) {

                                // Member tracks get kind 2 before they become MediaItems.
                                tracks[z].kind = 2;
                                r.members[count - length + z] = MediaItem.fromMusicItem(tracks[z]);
                            }
                        }
                    }

                    r.secondary += res.getString(R.string.count_songs, count);
                    r.duration = TimeUtils.formatSeconds(totalTime);
                }

            } else if (r.type == 3 || r.type == 6 || r.type == 5) {

                // Types 3, 6 and 5 load their tracks with query kinds 6, 7 and 8.
                byte subQueryType = 6;

                if (r.type == 6) {

                    subQueryType = 7;

                } else if (r.type == 5) {

                    subQueryType = 8;
                }

                MediaQuery.MediaItem[] list = MediaQuery.loadItems(this, subQueryType, r.id, true);
                Resources res = getResources();

                if (list != null) {

                    int count = list.length;
                    int totalTime = 0;

                    if (configure) {

                        // Members are replaced only when configure is set.
                        r.members = new MediaItem[count];
                    }

                    r.secondary = res.getString(R.string.count_songs, Integer.toString(count));

                    for (int x = 0; x < count; x++) {

                        int itemTime = TimeUtils.parseDuration(list[x].duration);
                        totalTime += itemTime;

                        if (configure) {

                            list[x].kind = 2;
                            r.members[x] = MediaItem.fromMusicItem(list[x]);
                        }
                    }

                    // Total duration of all tracks, formatted once after the loop.
                    r.duration = TimeUtils.formatSeconds(totalTime);
                }

                // These records keep the item id as their path.
                r.path = Long.toString(item.id);

            } else if (r.type == 2 && item != null) {

                // set the subtitle as album name / artist name
                if (item.albumName != null && item.albumName.length() > 0 && item.artistName != null && item.artistName.length() > 0) {

                    // Songs show album and artist, or whichever one is present.
                    r.secondary = item.albumName + " - " + item.artistName;

                } else if (item.albumName != null && item.albumName.length() > 0) {

                    // this item has only an album name
                    r.secondary = item.albumName;

                } else if (item.artistName != null && item.artistName.length() > 0) {

                    // item only has an artist name
                    r.secondary = item.artistName;
                }

                // set the item path
                r.path = item.path;
            }

            // load the thumbnail if it is not set in the music item
            if (r.thumb == null && r.albumId != 0) {

                // A record without a thumb takes the album art path when it has an album id.
                r.thumb = app.getAlbumArtPath(r.albumId);
            }
        }

        return r;
    }

    // add or remove the item from the favourites
    private void setFavourite(MediaQuery.MediaItem item, boolean add) {

        String title = null;

        if (add) {

            // The record copies the item, adds its kind as type and stamps the time.
            MediaItem r = MediaItem.fromMusicItem(item);
            r.type = item.kind;
            r.timestamp = System.currentTimeMillis();
            // The first pass fills the members, and the title shown in the toast is read after it.
            r = fillFavouriteDetails(r, item, true);

            title = r.displayName;
            // The second pass leaves members as they are and only refreshes secondary, duration
            // and path.
            r = fillFavouriteDetails(r, item, false);

            RecordStore.addRecord(this, r);

        } else {

            title = item.title;
            String path = item.path;
            // Removal matches on kind and the item's path.
            RecordStore.removeRecordByPath(this, item.kind, path);
        }

        // display toast notifying the user
        if (title != null) {

            Resources r = getResources();
            String message = add ? r.getString(R.string.resource_added_to_favourites, title) : r.getString(R.string.resource_removed_from_favourites, title);

            // The toast names the item added or removed.
            ToastHelper.show(this, message);
        }
    }

    // queue an item
    private void queueItem(MediaQuery.MediaItem item) {

        MediaItem r = MediaItem.fromMusicItem(item);
        r.type = item.kind;
        r.timestamp = System.currentTimeMillis();
        // Members are filled so the queue receives the tracks of a group item.
        r = fillFavouriteDetails(r, item, true);

        app.addToQueue(r);

        // Any content mode other than 2 switches to mode 5; in mode 2 the open panel is refreshed.
        if (getContentMode() != 2) {

            setContentMode((byte) 5, true);

        } else {

            refreshPanel();
        }
    }

    // open the add-to-playlist panel for an item
    private void showAddToPlaylist(MediaQuery.MediaItem item) {

        MediaItem r = MediaItem.fromMusicItem(item);
        r.type = item.kind;
        r.timestamp = System.currentTimeMillis();
        // configure is false, so no members are filled for the playlist picker.
        r = fillFavouriteDetails(r, item, false);

        // The app keeps the record for the add-to-playlist panel.
        app.setSelectedVideo(r);

        // Any other content mode switches to mode 4; in mode 4 the panel is refreshed.
        if (getContentMode() != 4) {

            // switch the mode and refresh the adapter
            setContentMode((byte) 4, true);

        } else {

            refreshPanel();
        }
    }

    // update the navigation bar color and the bottom padding of the pages
    @Override
    public void onBottomBarVisibilityChanged(boolean animate, boolean initial) {

        // Immediate or initial changes set the navigation bar color directly.
        if (!animate || initial) {

            setNavigationBarColor2(getNavColor());
        }

        if (pagerAdapter != null) {

            // The pages leave 64 dp at the bottom in player mode.
            int padding = isPlayerMode() ? LayoutUtils.dpToPx(this, 64) : 0;
            pagerAdapter.setBottomPadding(padding);
        }
    }

    // set the elevation
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setViewElevation(View v, float z) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Elevation exists only on API 21 and later; older versions skip it.
            v.setElevation(z);
        }
    }

    // remove the pager's elevation
    @Override
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void applyLayout() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            LockableViewPager pager = (LockableViewPager) findViewById(R.id.music_view_pager);
            // The pager gets no elevation.
            pager.setElevation(0);
        }
    }

    // set up the shared element reenter transition
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupSharedTransition(AudioItemViews.LayoutSpec item) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            ColorBoundsTransition tr1 = new ColorBoundsTransition();

            if (item != null) {

                // The transition animates from the return colors' positive color to their primary
                // color.
                tr1.setColors(item.secondaryStyle.positiveColor, item.secondaryStyle.primaryColor);
            }

            tr1.setDuration(uiTheme.shortAnimTime);

            tr1.addListener(new Transition.TransitionListener() {

                @Override
                public void onTransitionStart(Transition transition) {

                    RelativeLayout topBar = (RelativeLayout) findViewById(R.id.activity_top_container);

                    // restore the top container hidden on launch
                    if (item != null && item.underTopBar) {

                        // The top container and status color hidden at launch come back when the
                        // return starts.
                        applyStatusColor(getPrimaryColor());
                        Animations.alpha(topBar, 0, 1, null, uiTheme.shortAnimTime, false, uiTheme, false);
                    }
                }

                @Override
                public void onTransitionEnd(Transition transition) {

                    // The temporary scene views are removed once the return transition is over.
                    removeTransitionViews();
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

            // Used when coming back from the player.
            getWindow().setSharedElementReenterTransition(tr1);
        }
    }

    // remove the views added for the shared element transition
    private void removeTransitionViews() {

        RelativeLayout root = (RelativeLayout) findViewById(R.id.activity_root);

        if (root != null) {

            // count is read once; after a removal later indices can return null, which the v !=
            // null check skips.
            int count = root.getChildCount();

            for (int x = 0; x < count; x++) {

                View v = root.getChildAt(x);

                if (v != null && v instanceof RelativeLayout) {

                    Object tag = v.getTag();

                    if (tag != null && tag instanceof String) {

                        // Only views tagged by startSharedTransition are removed, children first.
                        if (((String) tag).equals("scene_transition_root")) {

                            try {

                                ((RelativeLayout) v).removeAllViews();
                                root.removeView(v);

                            } catch (Exception e) { }
                        }
                    }
                }
            }
        }
    }

    // return the status color of the activity based on page and status settings
    @Override
    protected int getPrimaryColor() {

        int r;

        // A stored status color wins.
        if (statusColor != 0) {

            r = statusColor;

        } else {

            // Pages 1 to 4 take their page status color; page 0 falls to status_blue, which is
            // also statusColors[0].
            if (currentPage > 0) {

                int[] primaryColors = getPageStatusColors();

                if (currentPage < primaryColors.length) {

                    return primaryColors[currentPage];
                }
            }

            r = ViewHelper.getColorCompat(getResources(), R.color.status_blue);
        }

        return r;
    }

    // return the nav color
    @Override
    protected int getNavColor() {

        int nav;
        byte contentMode = getContentMode();

        // set the nav color based on mode
        if (contentMode == 2) {

            // Content modes 2 and 4 have their own navigation bar colors.
            nav = ViewHelper.getColorCompat(getResources(), R.color.negative_blue_grey);

        } else if (contentMode == 4) {

            nav = ViewHelper.getColorCompat(getResources(), R.color.primary_deep_grey);

        } else if (displayState != 1 && displayState != 2) {

            // check current page count
            if (currentPage >= 0) {

                int[] navColors = getPageNavColors();

                if (currentPage < navColors.length) {

                    // Browsing uses the page's navigation color.
                    return navColors[currentPage];
                }
            }

            nav = ViewHelper.getColorCompat(getResources(), R.color.positive_blue);

        } else {

            // The sub state and the search reuse the last navigation color applied.
            nav = navColor;
        }

        return nav;
    }

    @Override
    public String getScreenTitle() {

        return getResources().getString(R.string.home_item_music);
    }

    // get the drawable resource
    @Override
    public int getIconRes() {

        return R.drawable.audio;
    }

    @Override
    protected boolean isLocked() {

        // Returns false to the base activity.
        return false;
    }

    @Override
    protected boolean hasTransitions() {

        return true;
    }

    // defines whether or not the page has a drawer
    @Override
    protected boolean hasDrawer() {

        return true;
    }

    // get the section id of the class
    @Override
    protected byte getSectionId() {
        // Section id 2 is reported to the base activity.
        return 2;
    }

    @Override
    public boolean hasTransparentBars() {

        return false;
    }

    // pager adapter for the five music pages
    private class MusicPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * A sub state requested for a page whose fragment does not exist yet, applied by
         * instantiateItem; -1 means none is waiting.
         */
        private int pendingPage = -1;
        private byte pendingSort = -1;
        private long pendingId = -1L;

        // fragment manager instance
        private final FragmentManager fragmentManager;

        // the page fragments
        private MusicBrowseFragment[] pages;

        // let the tab view know which string to load in
        @Override
        public CharSequence getPageTitle(int position) {

            return getTabTitle(position);
        }

        // the main constructor
        public MusicPagerAdapter(FragmentManager fm) {

            super(fm);

            fragmentManager = fm;
            // One slot per page, filled by getItem or instantiateItem.
            pages = new MusicBrowseFragment[5];
        }

        // get the selection of the page
        public AudioItemViews.LayoutSpec getSelectedItem(int position) {

            if (pages != null && position >= 0 && position < pages.length) {

                // The page fragment reports the selection it holds.
                return pages[position].getCurrentSelection();
            }

            return null;
        }

        // return the fragment showing in each section or page
        @Override
        public Fragment getItem(int position) {

            // Page to sort: 0 to 2, 1 to 1, 2 to 0, 3 to 4, 4 to 3, the same mapping used in
            // applyDisplayState.
            byte sortId = position == 1 ? (byte) 1 : (position == 2 ? (byte) 0 : (position == 3 ? (byte) 4 : (position == 4 ? (byte) 3 : (byte) 2)));

            // An existing fragment is reused and configured again.
            if (pages[position] == null) {

                pages[position] = new MusicBrowseFragment();
            }

            // Padding follows player mode, like setBottomPadding.
            int bottomPadding = isPlayerMode() ? LayoutUtils.dpToPxRes(getResources(), 64) : 0;
            pages[position].setBottomPadding(bottomPadding);
            // The fragment receives its sort, the current display type and the activity's event
            // listener.
            pages[position].configure(sortId, displayType, musicListener);

            return pages[position];
        }

        // set the bottom padding
        public void setBottomPadding(int padding) {

            if (pages != null) {

                for (MusicBrowseFragment page: pages) {

                    if (page != null) {

                        page.setBottomPadding(padding);
                    }
                }
            }
        }

        // return the title of the tab at the specified index.
        public String getTabTitle(int position) {

            // Positions outside 0 to 4 give no title.
            int res = 0;

            if (position == 0) {

                res = R.string.audio_sort_albums;

            } else if (position == 1) {

                res = R.string.audio_sort_artists;

            } else if (position == 2) {

                res = R.string.audio_sort_songs;

            } else if (position == 3) {

                res = R.string.audio_sort_playlists;

            } else if (position == 4) {

                res = R.string.audio_sort_genres;
            }

            return res != 0 ? getResources().getString(res) : null;
        }

        @Override
        public int getCount() {

            // Five fixed pages, matching the color arrays.
            return 5;
        }

        // keep references to the restored fragments
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The super call may return a fragment restored by the fragment manager instead of one
            // from getItem.
            Object obj =  super.instantiateItem(container, position);

            if (pages == null) {

                pages = new MusicBrowseFragment[getCount()];
            }

            if (obj instanceof MusicBrowseFragment) {

                MusicBrowseFragment fragment = (MusicBrowseFragment) obj;

                // Restored fragments are stored here so the adapter methods reach them.
                pages[position] = fragment;

                byte sortId = position == 1 ? (byte) 1 : (position == 2 ? (byte) 0 : (position == 3 ? (byte) 4 : (position == 4 ? (byte) 3 : (byte) 2)));
                // Restored fragments are configured again, since they lost the listener and may
                // have an older display type.
                fragment.configure(sortId, displayType, musicListener);

                // apply a sub state stored while the page was missing
                if (pendingPage == position) {

                    // The waiting sub state is applied once its page exists.
                    restorePendingState(pendingSort, pendingId, pendingPage);
                    pendingPage = -1;
                }
            }

            return obj;
        }

        // skip saving when there are no fragments and ignore failures
        @Override
        public Parcelable saveState() {

            Parcelable state = null;

            if (fragmentManager != null) {

                List<Fragment> list = fragmentManager.getFragments();

                // With no fragments there is nothing to save, so null is returned.
                if (list == null || list.size() == 0) {

                    return state;
                }
            }

            try {

                // Any error while saving gives null.
                state = super.saveState();

            } catch (Throwable t) { }

            return state;
        }

        // set the display type for all pages, resetting the current one
        public void setDisplayTypeForAllPages(byte displayType, int currentPosition) {

            if (pages != null) {

                int l = pages.length;

                for (int x = 0; x < l; x++) {

                    if (pages[x] != null) {

                        // Only the current page is reset; the others just take the new type.
                        pages[x].setDisplayTypeAndReset(displayType, x == currentPosition);
                    }
                }
            }
        }

        // set the sub state of the page, or store it until the page exists
        public void restorePendingState(byte sortId, long id, int position) {

            boolean save = false;

            if (pages != null && position >= 0 && position < pages.length) {

                if (pages[position] != null) {

                    // An existing page selects the item at once.
                    pages[position].setSubState(sortId, id);

                } else {

                    // A missing page stores the request; only one request is held, so a later one
                    // replaces it.
                    save = true;
                }
            }

            if (save) {

                pendingPage = position;
                pendingSort = sortId;
                pendingId = id;
            }
        }

        // change display type and sort of the page, returns the page's result
        public boolean changePageDisplayType(int currentPage, byte displayType, byte sortId) {

            // Missing or out-of-range pages report false, which applyDisplayState treats as no
            // update.
            return pages != null && currentPage >= 0 && currentPage < pages.length && pages[currentPage] != null
                    ? pages[currentPage].changeDisplayType(displayType, sortId) : false;
        }

        // refreshes the content of the page
        public void refreshPage(int position) {

            if (pages != null && position >= 0 && position < pages.length && pages[position] != null) {

                // Tells the page that its position is invalidated so it redraws.
                pages[position].notifyInvalidatedPosition();
            }
        }

        // run the pending transition of the page
        public void showPageReady(int currentPage, BaseViewHolder.TransitionReadyListener listener, boolean disableAnim) {

            if (pages != null && currentPage >= 0 && currentPage < pages.length) {

                // The page runs the transition it has pending and notifies the listener.
                pages[currentPage].runPendingTransition(listener, disableAnim);
            }
        }

        // reset the adapters of all pages
        public void releaseAll() {

            if (pages != null) {

                for (MusicBrowseFragment page: pages) {

                    if (page != null) {

                        // Every existing page resets its adapters.
                        page.resetAdapters();
                    }
                }
            }
        }
    }

    // loads the artwork colors of the selected item in the background
    private static final class TrackInfoLoader implements Runnable {

        // weak references
        private final WeakReference<Activity> activityRef;
        /**
         * Weak references let the activity and the callback be collected while the load runs.
         */
        private final WeakReference<SelectedItemCallback> callbackRef;

        // strong references
        private final String query;
        /**
         * The path and the item are held strongly; the item is filled here and handed back.
         */
        private final AudioItemViews.LayoutSpec item;

        public TrackInfoLoader(Activity context, String query, AudioItemViews.LayoutSpec item, SelectedItemCallback callback) {

            this.activityRef = new WeakReference<Activity>(context);
            this.query = query;
            this.item = item;
            this.callbackRef = new WeakReference<SelectedItemCallback>(callback);
        }

        @Override
        public void run() {

            boolean failedSearch = true;
            // The style is replaced first, so even an abandoned load leaves a fresh style on the
            // item.
            item.primaryStyle = new MediaAudioAdapter.ItemState();

            final Activity context = activityRef.get();
            final SelectedItemCallback callback = callbackRef.get();

            // Without the activity or the callback the result has nowhere to go and is dropped.
            if (context != null && callback != null) {

                if (query != null && query.length() > 0) {

                    // Looks up the palette stored for this path in the audio cache.
                    ThumbnailCache.PaletteInfo record = ThumbnailCache.getCachedInfo(context, "audio", query, (byte) 0);

                    if (record != null) {

                        ThumbnailCache.ColorScheme scheme = ThumbnailCache.paletteFor(context.getResources(), record.group);

                        if (scheme != null) {

                            // Same mapping as the cache branch in prepareSelection.
                            item.primaryStyle.style = scheme.accentGroup;
                            item.primaryStyle.primaryColor = record.average;
                            item.primaryStyle.positiveColor = record.primary;
                            item.primaryStyle.accentColor = scheme.positiveColor;
                            item.primaryStyle.hasArtwork = record.iconBase == 0;

                            // The defaults below are skipped only when both the record and its
                            // scheme were found.
                            failedSearch = false;
                        }
                    }
                }

                if (failedSearch) {

                    Resources r = context.getResources();

                    // build default
                    item.primaryStyle.style = 1;
                    // Without a palette, blue grey colors and no artwork are used.
                    item.primaryStyle.primaryColor = ViewHelper.getColorCompat(r, R.color.primary_blue_grey);
                    item.primaryStyle.positiveColor = ViewHelper.getColorCompat(r, R.color.positive_blue_grey);
                    item.primaryStyle.accentColor = ViewHelper.getColorCompat(r, R.color.positive_blue_grey);
                    item.primaryStyle.hasArtwork = false;

                }

                final AudioItemViews.LayoutSpec s = item;
                // The callback touches views, so it runs on the UI thread.
                context.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        callback.onItemLoaded(s);
                    }
                });
            }
        }
    }

    // callback for loading items
    private interface SelectedItemCallback {
        void onItemLoaded(AudioItemViews.LayoutSpec item);
    }

    // searches artists, albums, playlists and songs and builds the result list with section headers.
    private static final class MusicListLoader implements Runnable {

        /**
         * Holds the context strongly for the length of the search.
         */
        private final Context context;
        private final Handler handler;
        private final ResultsCallback callback;
        private final String query;

        public MusicListLoader(Context c, String q, Handler h, ResultsCallback r) {

            context = c;
            handler = h;
            callback = r;
            query = q;
        }

        @Override
        public void run() {

            MediaQuery.MediaItem[] results = null;

            if (context != null) {

                // Four queries with the same text fill the song, artist, album and playlist
                // arrays.
                MediaQuery.MediaItem[] all = MediaQuery.queryItems(context, (byte) 0, 0L, query, false);
                MediaQuery.MediaItem[] artists = MediaQuery.queryItems(context, (byte) 1, 0L, query, false);
                MediaQuery.MediaItem[] albums = MediaQuery.queryItems(context, (byte) 2, 0L, query, false);
                MediaQuery.MediaItem[] playlists = MediaQuery.queryItems(context, (byte) 4, 0L, query, false);

                int allTracks = all.length;
                int allArtists = artists.length;
                int allAlbums = albums.length;
                int allPlaylists = playlists.length;
                // Example: 3 songs, 2 artists, no albums and 1 playlist give 6 items plus 3
                // headers, 9 in all.
                int total = allTracks + allArtists + allAlbums + allPlaylists;

                // add one for each section header
                if (allTracks > 0) {

                    total++;
                }

                if (allArtists > 0) {

                    total++;
                }

                if (allAlbums > 0) {

                    total++;
                }

                if (allPlaylists > 0) {

                    total++;
                }

                // With no match results stay null, which showSearchResults shows as no results.
                if (total > 0) {

                    // query the favourite records for each kind
                    MediaItem[] recordsAlbum = RecordStore.getRecords(context, (byte) 3, false);
                    MediaItem[] recordsArtist = RecordStore.getRecords(context, (byte) 4, false);
                    MediaItem[] recordsPlaylist = RecordStore.getRecords(context, (byte) 5, false);
                    MediaItem[] recordsSong = RecordStore.getRecords(context, (byte) 2, false);

                    // get resources
                    Resources r = context.getResources();

                    // Filled in a fixed order: artists, albums, playlists, songs, each after its
                    // header.
                    results = new MediaQuery.MediaItem[total];

                    int idx = 0;
                    SparseIntArray counts = new SparseIntArray();

                    // build artists first
                    if (allArtists > 0) {

                        // Headers are enabled and carry the section label and the count, for
                        // example (2).
                        results[0] = new MediaQuery.MediaItem();
                        results[0].enabled = true;
                        results[0].title = getSortTitle(r, (byte) 5);
                        results[0].subtitle = "(" + Integer.toString(allArtists) + ")";
                        idx = 1;

                        int j = artists.length;

                        for (int x = 0; x < j; x++) {

                            MediaQuery.MediaItem a = artists[x];
                            results[idx] = a;
                            // searchSection records the section for applyItemToScene: 5 for artists, 6 for
                            // albums, 8 for playlists and 0 for songs.
                            results[idx].searchSection = 5;
                            // checked marks items already in the favourites.
                            results[idx].checked = RecordStore.containsRecordId(recordsArtist, results[idx].id);
                            // Artists get an album id so their art can be shown.
                            results[idx].albumId = MediaQuery.findAlbumIdByArtist(context, a.id, false);

                            idx++;
                        }

                        counts.put(5, allArtists);
                    }

                    // albums
                    if (allAlbums > 0) {

                        // Album section header, placed at the next free index.
                        results[idx] = new MediaQuery.MediaItem();
                        results[idx].enabled = true;
                        results[idx].title = getSortTitle(r, (byte) 6);
                        results[idx].subtitle = "(" + Integer.toString(allAlbums) + ")";
                        idx++;

                        int j = albums.length;

                        for (int x = 0; x < j; x++) {

                            results[idx] = albums[x];
                            // Albums open the albums page from the search.
                            results[idx].searchSection = 6;
                            results[idx].checked = RecordStore.containsRecordId(recordsAlbum, results[idx].id);
                            idx++;
                        }

                        counts.put(6, allAlbums);
                    }

                    // playlists
                    if (allPlaylists > 0) {

                        // Playlist section header.
                        results[idx] = new MediaQuery.MediaItem();
                        results[idx].enabled = true;
                        results[idx].title = getSortTitle(r, (byte) 8);
                        results[idx].subtitle = "(" + Integer.toString(allPlaylists) + ")";
                        idx++;

                        int j = playlists.length;

                        for (int x = 0; x < j; x++) {

                            MediaQuery.MediaItem o = playlists[x];
                            results[idx] = o;
                            results[idx].searchSection = 8;
                            results[idx].checked = RecordStore.containsRecordId(recordsPlaylist, results[idx].id);
                            // Playlists take an album id from their content for their art.
                            results[idx].albumId = MediaQuery.findAlbumIdInPlaylist(context, o.id, false);

                            idx++;
                        }

                        counts.put(8, allPlaylists);
                    }

                    // songs
                    if (allTracks > 0) {

                        // Song section header, last in the list.
                        results[idx] = new MediaQuery.MediaItem();
                        results[idx].enabled = true;
                        results[idx].title = getSortTitle(r, (byte) 0);

                        // assign the number of entries
                        results[idx].subtitle = "(" + Integer.toString(allTracks) + ")";
                        idx++;

                        int j = all.length;

                        for (int x = 0; x < j; x++) {

                            results[idx] = all[x];
                            // Songs get section 0, which onItemsSelected uses to pick the playable
                            // tracks.
                            results[idx].searchSection = 0;
                            results[idx].checked = RecordStore.containsRecordId(recordsSong, results[idx].id);
                            idx++;
                        }

                        counts.put(0, allTracks);
                    }
                }
            }

            // deliver the results on the handler's thread
            if (handler != null) {

                // The Handler delivers even a null result, so the list is always updated.
                final MediaQuery.MediaItem[] result = results;
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (callback != null) {

                            // Runs on the handler's thread.
                            callback.onResultsLoaded(result);
                        }
                    }
                });
            }
        }
    }

    // receives the search results
    private interface ResultsCallback {

        /**
         * Receives the built list, or null when nothing matched.
         */
        void onResultsLoaded(MediaQuery.MediaItem[] results);
    }
}
