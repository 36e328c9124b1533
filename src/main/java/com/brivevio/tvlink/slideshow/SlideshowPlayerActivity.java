/*
 * Shows a slideshow's images in a ViewPager and mirrors it on a remote device through a
 * ControlSender bound to the "SLIDESHOW" target. On creation it reads the saved full-screen
 * preference, takes the slideshow data and index from the app, then lays out the screen and sends
 * the image set once before building the pager. Swiping to a page stores the index and now-playing
 * details on the app and sends the index to the remote side. Service events go the other way: they
 * refresh the play/pause icon, store parsed effect names or move the pager to a slide the remote
 * side reports. The full-screen toggle changes the image bounds, background and bottom bar.
 */
package com.brivevio.tvlink.slideshow;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.BaseActivity;
import com.brivevio.tvlink.connection.protocol.ControlSender;
import com.brivevio.tvlink.images.ImageViewerAdapter;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.Animations;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlideshowPlayerActivity extends BaseActivity {

    // activity data
    private ImageViewerAdapter pagerAdapter;
    /**
     * Position of the slide on screen: it starts from the app's stored slideshow index and is
     * updated only by onSlideSelected.
     */
    private int currentIndex;
    /**
     * One slot per image, all null, handed to the pager adapter; the real path of each image is
     * read from slideshowData when the adapter asks for it through imageLoadListener.
     */
    private String[] imagePaths;
    /**
     * Kept across recreation through the saved instance state, so a recreated activity does not
     * send the same image set to the remote device again.
     */
    private boolean imageSetSent = false;
    /**
     * Mirrors the "slideshow_is_full_screen" preference; it decides the image bounds, the
     * background color, the bottom bar visibility and the pager padding.
     */
    private boolean fullScreen = false;

    // listeners
    private final ImageViewerAdapter.OnItemLoadListener imageLoadListener = new ImageViewerAdapter.OnItemLoadListener() {
        @Override
        public void onLoadRequested(int position, ImageView view, ProgressBar progress) {
            // The adapter loads images lazily and calls back here for each page it needs.
            loadImage(position, view, progress);
        }
    };

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Runs for user swipes and for setCurrentItem calls alike, so a slide chosen from a
            // service event is also reported back to the remote side.
            onSlideSelected(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private final View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Wired to the small floating button in applyScreenMode.
            togglePlayPause();
        }
    };

    // working data
    private SlideshowData slideshowData;

    // ----------------------------------------------------------------------------
    // ------------------------------- core ---------------------------------------
    // ----------------------------------------------------------------------------

    @Override
    public boolean handleSearchModeChange(byte code) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slideshow_player);

        // Must be read before initialize, because computeImageBounds and applyScreenMode depend on
        // it.
        fullScreen = new PreferenceStore(this).getBoolean("slideshow_is_full_screen", false);
        // Created before initialize because setUpImageSet may send the image set straight away.
        commandSender = new ControlSender("SLIDESHOW", app);

        if (savedInstanceState != null) {
            imageSetSent = savedInstanceState.getBoolean("imageSetSent");
        }

        Intent data = getIntent();
        // May be null or hold no images; setUpImageSet then builds no pager and sends nothing.
        slideshowData = app.getSlideshow();
        byte operation = 0;
        if (data != null) {
            // A missing extra gives 0, which leaves a restored imageSetSent unchanged.
            operation = data.hasExtra("operation") ? data.getByteExtra("operation", (byte) 0) : 0;
            // reset intent
            setIntent(new Intent());
        }

        // Operation 1 clears the flag, so setUpImageSet sends the image set again even if a saved
        // state said it was sent.
        if (operation == 1) {
            imageSetSent = false;
        }

        // Reopening the player returns to the slide last stored on the app, not to the first one.
        currentIndex = app.getSlideshowIndex();

        initialize();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so the set is not sent twice for one slideshow.
        outState.putBoolean("imageSetSent", imageSetSent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pagerAdapter != null) {
            // Lets the image adapter release its work when the screen goes away.
            pagerAdapter.shutdown();
        }
    }

    @Override
    public boolean hasPlaylist() {
        return false;
    }

    @Override
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void applyLayout() {
        // setElevation exists only from Lollipop on, so older versions keep the flat bottom bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RelativeLayout bottomContainer = (RelativeLayout) findViewById(R.id.slideshow_player_bottom_container);
            bottomContainer.setElevation(10f);
        }
    }

    @Override
    public boolean isActivityReady() {
        return false;
    }

    @Override
    protected boolean hasTransitions() {
        return false;
    }

    @Override
    protected boolean hasDrawer() {
        return false;
    }

    @Override
    protected byte getSectionId() {
        return 0;
    }

    @Override
    protected boolean isLocked() {
        return false;
    }

    @Override
    public boolean hasTransparentBars() {
        return false;
    }

    @Override
    public int getPrimaryColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.full_black);
    }

    @Override
    protected int getNavColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.full_black);
    }

    @Override
    public String getScreenTitle() {
        // Shows the current image's file name, such as "a.jpg" for a path ending in "/a.jpg", or
        // an empty title when it has no path; without valid data or index the generic slideshow
        // title is shown.
        if (slideshowData != null && slideshowData.images != null && currentIndex >= 0 && currentIndex < slideshowData.images.length) {
            return slideshowData.images[currentIndex].path != null && slideshowData.images[currentIndex].path.length() > 0 ? new File(slideshowData.images[currentIndex].path).getName() : "";
        } else {
            return getResources().getString(R.string.home_item_slideshow);
        }
    }

    @Override
    public int getIconRes() {
        return R.drawable.slideshow_large;
    }

    // ------------------------------ service listener ------------------------------------

    @Override
    public void onServiceEvent(int code, Intent data) {
        // Each listed code refreshes the play/pause icon, except the one carrying effect names;
        // unlisted codes are ignored.
        switch (code) {
            case 1048:
                EffectNameMapper mapper = new EffectNameMapper(SlideshowPlayerActivity.this);

                // The "param" extra holds the effect names in the form EffectNameMapper parses;
                // the parsed result is stored on the app.
                String currentEffect = data.getStringExtra("param");
                app.saveEffects(mapper.parseEffectNames(currentEffect));
                break;

            case 1049:
                updatePlayPauseIcon();
                break;
            case 1046:
                updatePlayPauseIcon();
                break;
            case 1047:
                updatePlayPauseIcon();
                break;
            case 1045:
                updatePlayPauseIcon();
                break;
            case 1043:
                updatePlayPauseIcon();
                // The "param" extra must be a decimal slide index, or parseInt throws; moving the
                // pager fires onSlideSelected, which stores the index and sends it back.
                showSlide(Integer.parseInt(data.getStringExtra("param")));
                break;
        }
    }

    private void showSlide(int target) {
        ViewPager pager = (ViewPager) findViewById(R.id.slideshow_player_pager);
        // ViewPager only fires onPageSelected when the target differs from the page already shown.
        pager.setCurrentItem(target);
    }

    // ----------------------------------------------------------------------------
    // ----------------------------- gallery manipulation --------------------------
    // ----------------------------------------------------------------------------

    private void updatePlayPauseIcon() {
        // reload play/pause
        FloatingActionButton smallFab = (FloatingActionButton) findViewById(R.id.slideshow_player_play_pause_toggle);
        // Shows the play icon while the slideshow is paused or not yet prepared, and the pause
        // icon otherwise.
        smallFab.setImageResource(app.isSlideshowPaused() || !app.isSlideshowPrepared() ? R.drawable.play_dark : R.drawable.pause_dark);
    }

    private void setUpImageSet() {
        // An empty or missing image set leaves the pager without an adapter.
        if (slideshowData != null && slideshowData.images != null && slideshowData.images.length > 0) {
            // Sends the whole set only once per slideshow; later calls just rebuild the local
            // pager.
            if (!imageSetSent) {
                sendSlideshow();
                imageSetSent = true;
            }

            int len = slideshowData.images.length;
            // Sized to the image count so pager positions match indexes into slideshowData.images.
            imagePaths = new String[len];
            for (int i = 0; i < len; i++) {
                imagePaths[i] = null;
            }

            // Builds the pager and then fills the title and details for the starting slide.
            createPagerAdapter();
            showImageDetails(currentIndex);
        }
    }

    private void loadImage(int position, ImageView imageView, ProgressBar spinner) {
        if (pagerAdapter != null) {
            // The position comes from the adapter built over imagePaths, which has the same length
            // as images.
            String path = slideshowData.images[position].path;
            pagerAdapter.setImage(position, path, imageView, spinner);
        }
    }

    /**
     * Builds a new pager adapter sized to the current image bounds and shows the slide at
     * currentIndex.
     */
    private void createPagerAdapter() {
                    /*
                        get appropriate screen dimensions
                     */
        float[] availableSize = computeImageBounds(null);
        // Without bounds, because the screen size or bottom container is unavailable, any existing
        // adapter stays in place.
        if (availableSize != null) {

            if (pagerAdapter != null) {
                pagerAdapter.shutdown();
            }
            // Only the width and height entries of the bounds are used; the offsets are ignored
            // here.
            pagerAdapter = new ImageViewerAdapter(this, imagePaths, (int) availableSize[2], (int) availableSize[3], false, imageLoadListener, uiTheme);
            ViewPager pager = (ViewPager) findViewById(R.id.slideshow_player_pager);
            pager.setAdapter(pagerAdapter);
            // Clearing first keeps a rebuilt adapter from adding the page listener twice, which
            // would report each selection twice.
            pager.clearOnPageChangeListeners();
            pager.addOnPageChangeListener(pageChangeListener);
            // Restores the remembered slide after a new adapter is set.
            pager.setCurrentItem(currentIndex);
        }
    }

    // ----------------------------------------------------------------------------
    // ----------------------------- ui ---------------------------------------
    // ----------------------------------------------------------------------------

    private void initialize() {
        // While pagerAdapter is null this also builds an adapter. The one setUpImageSet builds
        // afterwards replaces it.
        applyScreenMode(false);
        // Sends the image set if needed and rebuilds the pager over the full image list.
        setUpImageSet();
    }

    /**
     * Applies the current fullScreen mode to the button, background, bottom bar and pager; animate
     * chooses between an animated height change and an instant visibility switch.
     */
    private void applyScreenMode(boolean animate) {
        RelativeLayout rootContainer = (RelativeLayout) findViewById(R.id.activity_action_container);
        RelativeLayout bottomContainer = (RelativeLayout) findViewById(R.id.slideshow_player_bottom_container);
        ViewPager viewPager = (ViewPager) findViewById(R.id.slideshow_player_pager);
        FloatingActionButton smallFab = (FloatingActionButton) findViewById(R.id.slideshow_player_play_pause_toggle);

        Resources resources = getResources();
        // Without the pager view nothing is changed.
        if (viewPager != null) {
            if (app != null && resources != null) {
                // configure play/pause button
                smallFab.setImageResource(app.isSlideshowPaused() || !app.isSlideshowPrepared() ? R.drawable.play_dark : R.drawable.pause_dark);
                // Styles the button with the same near-white color for each of the three states
                // passed.
                int nearWhite = ViewHelper.getColorCompat(resources, R.color.near_full_white);
                ViewHelper.styleButton(smallFab, new int[] {nearWhite, nearWhite, nearWhite}, null, null);
                smallFab.setOnClickListener(playPauseClickListener);
            }

            // Gives the screen as width and height; if it is unavailable, the layout is left as it
            // was.
            int[] screenSize = LayoutUtils.getScreenSize(this, getWindowManager());
            if (screenSize != null) {
                /*
                    set image view size according to screen orientation
                */
                float[] availableSize = computeImageBounds(screenSize);

                // set bg color
                rootContainer.setBackgroundColor(ViewHelper.getColorCompat(getResources(), fullScreen ? R.color.alt_nearly_transparent_dark_bg : R.color.full_black));

                // pre-measure
                bottomContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // Leaving full screen grows the bar from 0 to its measured height; entering full
                // screen shrinks it from that height to 0.
                if (animate) {
                    // apply animations
                    int measuredHeight = bottomContainer.getMeasuredHeight();
                    // The bar is measured unconstrained just above, so measuredHeight is its full
                    // natural height.
                    Animations.height(bottomContainer, !fullScreen ? 0 : measuredHeight, !fullScreen ? measuredHeight : 0, null, uiTheme.shortAnimTime, measuredHeight, uiTheme);
                } else {
                    // no animations
                    bottomContainer.setVisibility(!fullScreen ? View.VISIBLE : View.GONE);
                }

                // set bottom padding
                viewPager.setPadding(0, 0, 0, !fullScreen ? LayoutUtils.dpToPxRes(resources, 32) : 0);


                // On the first call the adapter is built here; later calls keep it and resize its
                // images, starting from the page on screen.
                if (pagerAdapter == null) {
                    createPagerAdapter();
                } else {
                    if (availableSize != null) {
                        // A failed resize is ignored, leaving the images at their old size.
                        try {
                            // resize all images for screen size change
                            pagerAdapter.resize(viewPager.getCurrentItem(), (int) availableSize[2], (int) availableSize[3], true);
                        } catch (Exception ignored) {}
                    }
                }
            }
        }
    }

    /**
     * Returns {left offset, top offset, width, height} for images, or null; a passed screen size
     * array has its height reduced in place.
     */
    private float[] computeImageBounds(int[] screenSize) {
        Resources resources = getResources();
        float[] bounds = null;

        if (screenSize == null) {
            screenSize = LayoutUtils.getScreenSize(this, getWindowManager());
        }

        RelativeLayout bottomContainer = (RelativeLayout) findViewById(R.id.slideshow_player_bottom_container);
        // Needs a two-element {width, height} array and the bottom container view, or returns
        // null.
        if (screenSize != null && screenSize.length == 2 && resources != null && bottomContainer != null) {
            int bottomContainerHeight = LayoutUtils.dpToPxRes(resources, 56);
            int horizontalPadding = LayoutUtils.dpToPxRes(resources, 16);
            int doublePadding = horizontalPadding * 2;
            int statusBarSize = getStatusBarHeight();
            int navBarSize = getNavBarHeight();

            // Example, if 16dp is 32px, 56dp is 112px and 88dp is 176px: on 1080x1920 with a 50px
            // status bar and a 100px navigation bar, the height becomes 1770.
            screenSize[1] -= statusBarSize + navBarSize;

            // Continuing that example, windowed mode gives 1080-64=1016 wide and
            // 1770-112-176-64=1418 tall.
            if (!fullScreen) {
                int assumedTabHeight = LayoutUtils.dpToPxRes(resources, 88);
                int verticalPadding = bottomContainerHeight + horizontalPadding;
                int availableHorizontalSpace = screenSize[0] - doublePadding;
                int availableVerticalSpace = screenSize[1] - bottomContainerHeight - assumedTabHeight - doublePadding;

                bounds = new float[] {
                        horizontalPadding, verticalPadding,
                        availableHorizontalSpace, availableVerticalSpace
                };
            } else {
                // Full screen only takes the padding off each side: 1016 by 1770-64=1706 in the
                // same example.
                int availableHorizontalSpace = screenSize[0] - doublePadding;
                int availableVerticalSpace = screenSize[1] - doublePadding;

                bounds = new float[] {
                        0, 0,
                        availableHorizontalSpace, availableVerticalSpace
                };
            }

        }

        return bounds;
    }

    /**
     * Fills the title with the image's file name and the secondary line with the date taken and
     * resolution; an out-of-range section changes nothing.
     */
    private void showImageDetails(int section) {
        if (slideshowData != null && slideshowData.images != null && section >= 0 && section < slideshowData.images.length) {

            TextView title = (TextView) findViewById(R.id.slideshow_player_current_title);
            TextView secondary = (TextView) findViewById(R.id.slideshow_player_current_secondary);

            String titleText = slideshowData.images[section].path != null && slideshowData.images[section].path.length() > 0 ? new File(slideshowData.images[section].path).getName() : "";
            title.setText(titleText);
            String secondaryText = "";

            // date taken and resolution
            if (slideshowData.images[section].date > 0) {
                String monthName;
                Calendar calendar = Calendar.getInstance();
                // The date is in milliseconds since the epoch; a value of 0 or less leaves the
                // secondary line empty.
                calendar.setTimeInMillis(slideshowData.images[section].date);
                int day = calendar.get(Calendar.DATE);

                monthName = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());

                // Gives the day of month, the short month name in the default locale and the year,
                // followed by width x height in pixels.
                String date = Integer.toString(day) + " " + monthName + " " + calendar.get(Calendar.YEAR);
                secondaryText = date + " - " + Integer.toString(slideshowData.images[section].width) + "x" + Integer.toString(slideshowData.images[section].height);
            }

            secondary.setText(secondaryText);
        }
    }

    // ----------------------------------------------------------------------------
    // ------------------------- communication ------------------------------------
    // ----------------------------------------------------------------------------

    /**
     * sends the image set and slideshow settings to the remote device
     */
    private void sendSlideshow() {
        // Sends every image with its size plus the speed, effect and repeat settings in one
        // "PROCESS_SLIDESHOW" command.
        JSONObject params = new JSONObject();

        try {
            // list of paths
            JSONArray urls = new JSONArray();
            int imen = slideshowData.images.length;

            for (int i = 0; i < imen; i++) {
                JSONObject imgx = new JSONObject();
                // The "url" entry carries the image id, not its file path.
                imgx.put("url", slideshowData.images[i].id);
                imgx.put("width", slideshowData.images[i].width);
                imgx.put("height", slideshowData.images[i].height);
                urls.put(imgx);
            }

            params.put("images", urls);
            params.put("speed", slideshowData.speed);
            params.put("effect", slideshowData.effect);
            params.put("repeat", slideshowData.repeat);
            params.put("local", true);
        } catch (JSONException ignored) { }

        // The app index goes back to 0 on each send, but currentIndex and the pager stay where
        // they are.
        app.setSlideshowIndex(0);
        commandSender.sendCommandWithParams("PROCESS_SLIDESHOW", params);
    }

    /**
     * notifies remote device of new image selection by the user.
     *
     * @param index index of item selected by user
     */
    private void onSlideSelected(int index) {
        // Out-of-range indexes are ignored, so nothing is stored or sent for them.
        if (slideshowData != null && slideshowData.images != null && index >= 0 && index < slideshowData.images.length) {
            currentIndex = index;
            showImageDetails(index);
            app.setSlideshowIndex(index);

            // Sets the app's now-playing details to this image: its thumbnail, its width and
            // height, and the slideshow title with no subtitle.
            app.setMediaType((byte) 4);
            app.setNowPlayingImage(slideshowData.images[index].thumbnailPath);
            int[] mediaInfo = new int[] {slideshowData.images[index].width, slideshowData.images[index].height};
            app.setImageSizes(mediaInfo);
            app.setNowPlayingTitle(getResources().getString(R.string.home_item_slideshow));
            app.setNowPlayingSubtitle(null);

            // The index is sent as a decimal string, the same form parsed from the slide-change
            // service event.
            commandSender.sendCommandWithParam("SET_SLIDESHOW_INDEX", Integer.toString(index));
        }
    }

    // ----------------------------------------------------------------------------
    // ----------------------------- ui events ------------------------------------
    // ----------------------------------------------------------------------------

    public void onScreenSizeToggle(View view) {
        fullScreen = !fullScreen;
        // Stored at once so the next opening of the player starts in the same mode.
        new PreferenceStore(this).putBoolean("slideshow_is_full_screen", fullScreen);
        // Animated here, unlike the first layout in initialize.
        applyScreenMode(true);
    }

    /**
     * callback : larger play/pause button on image slideshow
     */
    private void togglePlayPause() {
        // A prepared slideshow is resumed or paused on the remote side; an unprepared one has its
        // whole image set sent again.
        boolean prepared = app.isSlideshowPrepared();
        boolean oldIsPaused = app.isSlideshowPaused();
        if (prepared) {
            if (oldIsPaused) {
                commandSender.sendCommand("RESUME_SLIDESHOW");
            } else {
                commandSender.sendCommand("PAUSE_SLIDESHOW");
            }
            updatePlayPauseIcon();
            // store new paused state
            app.setSlideshowPaused(!oldIsPaused);
        } else {
            // send slideshow
            sendSlideshow();
        }
    }
}
