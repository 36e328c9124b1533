/*
 * Shared base for the app's screens: it styles the window, status bar, navigation bar and recents
 * entry from hooks each subclass implements, builds the navigation drawer, and manages a bottom
 * panel whose fragment follows contentMode. Window features are requested in onCreate, before any
 * content exists, and later restyling passes skip that step. The service receiver, drawer and ads
 * are set up on every resume, and the receiver is dropped again on pause. Broadcast events from
 * the webserver service drive volume updates, forced reconnection, schedule shows and queue
 * playback; most also reach onServiceEvent and the mini player. Volume keys, the volume seek bar,
 * the three-state search bar and a one-time purchase through the billing service all use the
 * ExtendedApp instance in app as their shared state store.
 */
package com.brivevio.tvlink.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.brivevio.tvlink.R;
import com.brivevio.tvlink.camera.CameraActivity;
import com.brivevio.tvlink.cloud.CloudBrowserActivity;
import com.brivevio.tvlink.connection.ConnectionActivity;
import com.brivevio.tvlink.connection.protocol.ControlSender;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.dlna.NetworkBrowserActivity;
import com.brivevio.tvlink.gallery.GalleryBrowserActivity;
import com.brivevio.tvlink.guide.GuideExplorerActivity;
import com.brivevio.tvlink.home.HomeActivity;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.tvlink.images.LocalImageViewerActivity;
import com.brivevio.tvlink.images.RemoteImageViewerActivity;
import com.brivevio.tvlink.maps.MapsActivity;
import com.brivevio.tvlink.messages.AddToPlaylistFragment;
import com.brivevio.tvlink.messages.NowPlayingFragment;
import com.brivevio.tvlink.messages.QueueFragment;
import com.brivevio.tvlink.messages.ToastHelper;
import com.brivevio.tvlink.messages.VolumeFragment;
import com.brivevio.tvlink.music.MusicBrowserActivity;
import com.brivevio.tvlink.music.MusicPlayerActivity;
import com.brivevio.tvlink.music.list.AudioItemViews;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.navmenu.NavMenuAdapter;
import com.brivevio.tvlink.navmenu.NavMenuItems;
import com.brivevio.tvlink.settings.SettingsActivity;
import com.brivevio.tvlink.slideshow.SlideshowBrowserActivity;
import com.brivevio.tvlink.slideshow.SlideshowPlayerActivity;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.BackHandleEditText;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.SupportRecyclerView;
import com.brivevio.tvlink.usb.USBBrowserActivity;
import com.brivevio.tvlink.util.AdLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.MediaOpener;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.videos.VideoBrowserActivity;
import com.brivevio.tvlink.videos.VideoQuery;
import com.brivevio.tvlink.videos.player.VideoPlayerActivity;
import com.brivevio.tvlink.vimeo.VimeoActivity;
import com.brivevio.tvlink.vimeo.player.VimeoPlayerActivity;
import com.brivevio.tvlink.youtube.YouTubeActivity;
import com.brivevio.tvlink.youtube.player.YouTubePlayerActivity;
import com.google.android.gms.ads.AdView;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.Executors;

/**
 * Subclasses supply layout facts and colours through the abstract hooks below. Several of them
 * (title, primary colour, transitions, icon, nav colour) are already called from onCreate, so they
 * must not rely on anything a subclass sets up after its super.onCreate call.
 */
public abstract class BaseActivity extends FragmentActivity
{
    // bottom content modes
    private static final byte CONTENT_MODE_IDLE = 0;
    /**
     * FULLSCREEN is the mode whose fragment is the NowPlayingFragment mini player. setContentMode
     * attaches a fragment for every mode here except IDLE, CLOSED and LOCK, and
     * updateBottomFragment drops contentMode back to IDLE whenever it removes one.
     */
    private static final byte CONTENT_MODE_FULLSCREEN = 1;
    private static final byte CONTENT_MODE_QUEUE = 2;
    private static final byte CONTENT_MODE_INFO = 3;
    /**
     * MESSAGE holds the AddToPlaylistFragment; a back press closes it before the screen itself is
     * left.
     */
    private static final byte CONTENT_MODE_MESSAGE = 4;
    private static final byte CONTENT_MODE_CLOSED = 5;
    /**
     * LOCK keeps the panel empty and also stops setContentMode from offering the restore-queue
     * button or switching to the queue.
     */
    private static final byte CONTENT_MODE_LOCK = 6;

    // search modes
    private static final byte SEARCH_MODE_IDLE = 0;
    /**
     * EDIT shows the edit box with the soft keyboard, SUBMIT shows the submitted term as plain
     * text, and IDLE shows only the toggle icon; the value survives recreation through the saved
     * instance state.
     */
    private static final byte SEARCH_MODE_EDIT = 1;
    private static final byte SEARCH_MODE_SUBMIT = 2;

    // navigation drawer sections
    private static final byte SECTION_ID_HOME = 0;
    private static final byte SECTION_ID_TV = 1;
    private static final byte SECTION_ID_MUSIC = 2;
    private static final byte SECTION_ID_VIDEOS = 3;
    private static final byte SECTION_ID_YOUTUBE = 4;
    private static final byte SECTION_ID_VIMEO = 5;
    private static final byte SECTION_ID_IMAGES = 6;
    private static final byte SECTION_ID_HOMECLOUD = 7;
    private static final byte SECTION_ID_USBCLOUD = 8;
    private static final byte SECTION_ID_WEBCLOUD = 9;
    private static final byte SECTION_ID_MAPS = 10;
    private static final byte SECTION_ID_SLIDESHOW = 11;
    private static final byte SECTION_ID_CAMERA = 12;
    /**
     * LICENSE and PRIVACY never map to an activity, because selectNavItem starts the purchase flow
     * or opens the privacy page for them. HOME is the only section that launchActivity does not
     * finish when another section opens.
     */
    private static final byte SECTION_ID_LICENSE = 13;
    private static final byte SECTION_ID_SETTINGS = 14;
    private static final byte SECTION_ID_PRIVACY = 15;

    /**
     * Cast from getApplicationContext in onCreate, so the manifest must name ExtendedApp or a
     * subclass of it as the application class, or the cast throws. It is null before onCreate,
     * which resumePlayback checks.
     */
    protected ExtendedApp app;

    /**
     * Animation timing and interpolation settings passed to every Animations call here; replaced
     * when the service broadcasts event 2002.
     */
    protected ExtendedApp.AnimationConfig uiTheme;

    /**
     * Current search state, one of the SEARCH_MODE_* values. It starts at IDLE (0) and changes
     * only through setSearchMode or through restoration in onCreate.
     */
    private byte searchState;

    /**
     * Current bottom panel mode, one of the CONTENT_MODE_* values, starting at IDLE. Removing a
     * fragment also resets it to IDLE as a side effect, so the order of removal and assignment in
     * setContentMode matters.
     */
    private byte contentMode;

    /**
     * Last non-empty text typed, or the last submitted text; set to null when search returns to
     * IDLE and saved with the instance state.
     */
    private String searchTerm;

    /**
     * 1 on tablets and 0 otherwise; it selects which system dimension names getNavBarHeight and
     * getNavBarWidth read.
     */
    protected byte navBarMode = 0;

    /**
     * True only after initSearchBar has found the edit box; until then the keyboard helpers and
     * the toggle and cancel handlers do nothing.
     */
    private boolean searchEnabled = false;

    // set when the matching fragment is attached.
    private boolean miniPlayerAttached = false;
    /**
     * Each flag records whether the matching fragment is in the fragment manager, so a second add,
     * or a removal of a fragment that was never added, is skipped.
     */
    private boolean queueAttached = false;
    private boolean infoAttached = false;
    private boolean bottomAttached = false;

    /**
     * The reference is kept after removal, but the receiver forwards events to it only while
     * contentMode is FULLSCREEN.
     */
    private NowPlayingFragment miniPlayerFragment;
    private QueueFragment queueFragment;
    private VolumeFragment infoFragment;
    private AddToPlaylistFragment bottomFragment;

    protected ControlSender commandSender;

    /**
     * Created anew on every resume and set back to null once unregistered, so onPause and
     * onDestroy can both call unregisterServiceReceiver without unregistering twice.
     */
    private ServiceReceiver serviceReceiver;

    /**
     * Created only for unlicensed users. onResume resumes it when present and otherwise tries
     * loadAds again.
     */
    private AdView adView;

    // Billing service
    private IInAppBillingService billingService;

    /**
     * Rebuilt on each bindBillingService call. onDestroy unbinds it only while billingService is
     * non-null, that is, after a connection was made and not lost.
     */
    private ServiceConnection billingConnection;

    /**
     * Lets the static DelayedLaunch class call back into launchActivity through the small
     * ActivityLauncher interface.
     */
    private final ActivityLauncher launcher = new ActivityLauncher()
    {
        @Override
        public void launch(Class<?> activityToLaunch)
        {
            launchActivity(activityToLaunch);
        }
    };

    /**
     * Checked on the UI thread before a queue item chosen by a broadcast is opened; returning
     * false drops that request.
     */
    protected abstract boolean isActivityReady();

    /**
     * Called from setSearchMode with the new mode before searchState changes. Returning true
     * requests the animated slide of the search bar (never used for SUBMIT); false places the
     * views directly.
     */
    protected abstract boolean handleSearchModeChange(byte appMode);

    protected abstract boolean hasPlaylist();

    /**
     * When true, applyElevations leaves the action bar, its mock shadow and the bottom container
     * untouched.
     */
    protected abstract boolean hasTransparentBars();

    /**
     * Called at the end of applyElevations on every resume, but only on Lollipop and newer.
     */
    protected abstract void applyLayout();

    /**
     * -1 skips the recents task description; -1 or 0 gives a black status bar.
     */
    protected abstract int getPrimaryColor();

    /**
     * -1 leaves the navigation bar colour unchanged; 0 becomes black.
     */
    protected abstract int getNavColor();

    protected abstract String getScreenTitle();

    /**
     * 0 falls back to the launcher icon for the recents entry.
     */
    protected abstract int getIconRes();

    /**
     * While true, the hardware volume keys are left to the system.
     */
    protected abstract boolean isLocked();

    protected abstract boolean hasTransitions();

    /**
     * When false, the drawer helpers skip all view lookups and the drawer is never set up.
     */
    protected abstract boolean hasDrawer();

    /**
     * Compared against drawer selections so the section on screen is not relaunched, and against
     * SECTION_ID_HOME to decide whether launching another section finishes this one.
     */
    protected abstract byte getSectionId();

    @Override
    protected void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // Window features can only be requested before any content view is set, so this call and
        // the transition features in applyWindowStyle must stay ahead of a subclass's
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // saved search state
        if(savedState != null)
        {
            // A missing key reads as 0, which is SEARCH_MODE_IDLE.
            searchState = savedState.getByte("search_state");

            searchTerm = savedState.getString("current_search_term");
        }

        // application instance
        app = (ExtendedApp)getApplicationContext();

        // nav bar
        navBarMode = app.isTablet() ? (byte)1 : (byte)0;

        // ui theme - initialize before applying styles
        this.uiTheme = app.loadScreenConfig(this, false);

        // false marks the first pass, the only one allowed to request transition features; uiTheme
        // has to be loaded before this point.
        applyWindowStyle(false);
        // initialize status bar color + title description
        setTitleAndStatusColor(getScreenTitle(), getPrimaryColor());
    }

    @Override
    public void onBackPressed()
    {
        // In MESSAGE mode back dismisses the add-to-playlist panel and recomputes the panel
        // instead of leaving the screen.
        if(contentMode == CONTENT_MODE_MESSAGE)
        {
            hidePanel();
            // CLOSED lets setContentMode choose what replaces the message, which may be the queue,
            // the mini player or nothing.
            setContentMode(CONTENT_MODE_CLOSED, false);
        }
        else
        {
            super.onBackPressed();
        }
    }

    protected void refreshUi()
    {
        // true skips requestFeature, which would fail once content exists.
        applyWindowStyle(true);
        setTitleAndStatusColor(getScreenTitle(), getPrimaryColor());
    }

    // Denotes soft back handler for navigational bar button.
    public void onSoftBack(View view)
    {
        // Lets a layout's onClick attribute route an on-screen button through the same back
        // handling as the hardware key.
        onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The receiver is registered only between resume and pause, so service broadcasts sent
        // while the screen is paused are not seen here.
        IntentFilter sFilter = new IntentFilter("com.brivevio.tvlink.webserver.HANDLE_EVENT");
        serviceReceiver = new ServiceReceiver();

        registerReceiver(serviceReceiver, sFilter);
        // Elevations and the drawer are rebuilt on every resume, so the drawer header reflects
        // what is playing at that moment.
        applyElevations();

        if(hasDrawer())
        {
            setupNavDrawer();
        }

        // Ads are paused and resumed with the activity; if none exist yet, loading is tried again.
        if(!app.isLicensed())
        {
            if(adView != null)
            {
                try
                {
                    // Failures of the ad view are swallowed so they cannot interrupt the resume.
                    adView.resume();
                }
                catch(Exception e)
                {}
            }
            else
            {
                loadAds();
            }
        }
    }

    @Override
    public void onResumeFragments()
    {
        super.onResumeFragments();

        // Runs after fragments are resumed, so the panel fragment can be added here. CLOSED lets
        // setContentMode choose queue, mini player or nothing; for example, a playlist screen with
        // three queued items and resume mode 2 opens the queue panel.
        setContentMode(CONTENT_MODE_CLOSED, false);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Paired with the registration in onResume.
        unregisterServiceReceiver();

        if(adView != null)
        {
            try
            {
                adView.pause();
            }
            catch(Exception e)
            {}
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The panel fragment's removal is committed before the superclass saves fragment state;
        // onResumeFragments builds a fresh panel through setContentMode afterwards.
        if(contentMode != CONTENT_MODE_IDLE)
        {
            updateBottomFragment(false);
        }

        // Both values are read back at the start of onCreate.
        outState.putByte("search_state", searchState);
        outState.putString("current_search_term", searchTerm);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // close connection
        if(billingService != null)
        {
            // Unbinds only when a service had connected; any exception is ignored.
            try
            {
                unbindService(billingConnection);
            }
            catch(Exception e)
            {
            }
        }

        // Covers the case where onPause did not get to unregister.
        unregisterServiceReceiver();

        if(adView != null)
        {
            try
            {
                adView.destroy();
            }
            catch(Exception e)
            {}
        }
    }

    private void loadAds()
    {
        // Licensed users never get ads.
        if(!app.isLicensed())
        {
            // Subclasses with their own ad slot take over in onAdsAttached; the rest get an AdView
            // built into R.id.activity_ad.
            if(hasAdSlot())
            {
                onAdsAttached();
            }
            else
            {
                attachAdView();
            }
        }
    }

    protected void attachAdView()
    {
        LinearLayout adSpace = (LinearLayout)findViewById(R.id.activity_ad);

        // Layouts without R.id.activity_ad show no ad, and adView stays null, so every onResume
        // tries again.
        if(adSpace != null)
        {
            this.adView = AdLoader.createAdView(this, adSpace);
        }
    }

    protected boolean hasAdSlot()
    {
        // The default false sends loadAds to attachAdView.
        return false;
    }

    protected void onAdsAttached()
    {
    }

    protected boolean isDrawerOpen()
    {
        // False when this screen has no drawer or either drawer view is missing from the layout.
        boolean isOpen = false;

        if(hasDrawer())
        {
            final DrawerLayout drawer = hasDrawer() ? (DrawerLayout)findViewById(R.id.activity_with_drawer_root) : null;

            final RelativeLayout navDrawer = hasDrawer() ? (RelativeLayout)findViewById(R.id.activity_nav_drawer) : null;

            if(drawer != null && navDrawer != null)
            {
                isOpen = drawer.isDrawerOpen(navDrawer);
            }
        }

        return isOpen;
    }

    protected void closeDrawer()
    {
        // Closes only an open drawer; screens without a drawer or without its views do nothing.
        final DrawerLayout drawer = hasDrawer() ? (DrawerLayout)findViewById(R.id.activity_with_drawer_root) : null;

        final RelativeLayout navDrawer = hasDrawer() ? (RelativeLayout)findViewById(R.id.activity_nav_drawer) : null;

        if(drawer != null && navDrawer != null)
        {
            if(drawer.isDrawerOpen(navDrawer))
            {
                drawer.closeDrawer(navDrawer);
            }
        }
    }

    /**
     * Convenience method that returns whether or not inset space needs to be considered when creating the nav drawer.
     *
     * @return True if the nav drawer must be padded by the status bar and nav bar heights, else false.
     */
    protected boolean usesStatusBarInset()
    {
        return false;
    }

    private void setupNavDrawer()
    {
        // Called on every onResume; a layout without the drawer view is skipped.
        final RelativeLayout navDrawer = (RelativeLayout)findViewById(R.id.activity_nav_drawer);

        if(navDrawer != null)
        {
            final ImageView headerImage = (ImageView)navDrawer.findViewById(R.id.nav_header_image);

            final RelativeLayout headerContainer = (RelativeLayout)navDrawer.findViewById(R.id.nav_header_current_container);

            final SupportRecyclerView recyclerView = (SupportRecyclerView)navDrawer.findViewById(R.id.nav_recyclerview);

            final TextView headerText = (TextView)navDrawer.findViewById(R.id.nav_head_primary_text);

            final TextView subHeadText = (TextView)navDrawer.findViewById(R.id.nav_head_secondary_text);

            final Resources res = getResources();

            if(usesStatusBarInset())
            { // translucent status bars. account for height + nav bar heights.
                // Top padding is the status bar height and bottom padding the nav bar height, both
                // of which are 0 when the system dimension is missing.
                navDrawer.setPadding(0, getStatusBarHeight(), 0, getNavBarHeight());
            }

            // All five header views must exist; otherwise neither the header nor the menu list is
            // set up.
            if(headerImage != null && headerContainer != null && recyclerView != null && headerText != null && subHeadText != null)
            {
                // For media type 3 this holds an album id as text, resolved just below.
                String headImage = app.getNowPlayingImage();

                // music items carry an album id instead of an image path
                if(app.getMediaType() == 3)
                {
                    try
                    {
                        // If the text is not a number the exception is swallowed and the original
                        // string is used as the image path.
                        int albumId = Integer.parseInt(headImage);

                        headImage = app.findAlbumArt(albumId);
                    }
                    catch(Exception e)
                    {}
                }

                final String headSubText = app.getNowPlayingSubtitle();

                final NavMenuItems.NavMenuItem currentItem = NavMenuItems.createItem(res, getSectionId());

                // Chooses between the now-playing header and the plain section header.
                final boolean isPlaying = app.isPlayableMedia();

                // header height while something is playing.
                final int sectionHeightDp = 190;

                // 190 dp in pixels for this display, for instance 570 px if the conversion uses a
                // density of 3.0.
                final int sectionHeightPx = LayoutUtils.dpToPx(this, sectionHeightDp);

                if(isPlaying)
                {
                    // Tapping the header while something plays opens the matching player through
                    // openNowPlaying.
                    headerContainer.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            openNowPlaying();
                        }
                    });

                    headerText.setText(res.getString(R.string.now_playing));

                    subHeadText.setText(headSubText);

                    // The artwork appears only when both an image and a subtitle exist; otherwise
                    // the header drops the image and uses a solid grey background.
                    if(headImage != null && headSubText != null)
                    {
                        headerImage.setVisibility(View.VISIBLE);

                        // set header height for text.
                        headerImage.getLayoutParams().height = sectionHeightPx;

                        // display image.
                        new ImageLoader(this).DisplayImage(headImage, headerImage, false);

                        // Over artwork the container uses a nearly transparent dark background.
                        headerContainer.setBackgroundColor(ViewHelper.getColorCompat(res, R.color.alt_nearly_transparent_dark_bg));
                    }
                    else
                    {
                        headerImage.setVisibility(View.GONE);

                        headerContainer.setBackgroundColor(ViewHelper.getColorCompat(res, R.color.primary_deep_grey));
                    }
                }
                else
                {
                    // Shows the current section title from NavMenuItems, or an empty string when
                    // the section id has no item or title.
                    final String headText = currentItem != null && currentItem.title != null ? currentItem.title : "";

                    headerText.setText(res.getString(R.string.app_name));

                    subHeadText.setText(headText);

                    headerImage.setVisibility(View.GONE);

                    headerContainer.setBackgroundColor(ViewHelper.getColorCompat(res, R.color.primary_blue_grey));
                }

                // set container height.
                ((RelativeLayout.LayoutParams)headerContainer.getLayoutParams()).height = isPlaying ? sectionHeightPx : LayoutUtils.dpToPxRes(res, 56);

                // The adapter is given the current section id; a tap on an item goes to
                // selectNavItem.
                final NavMenuAdapter adapter = new NavMenuAdapter(this, new NavMenuAdapter.OnNavItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(byte itemId)
                    {
                        selectNavItem(itemId);
                    }
                }, getSectionId());

                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.setAdapter(adapter);
            }
        }
    }

    /**
     * Launches an activity, finishing this one unless it is the home section.
     * @param activityClass Activity class to launch.
     */
    private void launchActivity(Class<?> activityClass)
    {
        // A null class is ignored.
        if(activityClass != null)
        {
            Intent intent = new Intent(this, activityClass);
            startActivity(intent);

            // finish here if not home
            if(getSectionId() != SECTION_ID_HOME)
            {
                // Home stays in the back stack when another section opens; any other section is
                // finished and replaced by the new one.
                finish();
            }
        }
    }

    protected void openNowPlaying()
    {
        // Unlike drawer navigation, this screen is not finished, so back returns here from the
        // player.
        Class<?> nowPlayingClass = getNowPlayingClass();

        // Media types with no mapped player, such as 0, do nothing.
        if(nowPlayingClass != null)
        {
            Intent intent = new Intent(this, nowPlayingClass);
            startActivity(intent);
        }
    }

    private Class<?> getNowPlayingClass()
    {
        Class<?> activityCls = null;

        // Maps the app-wide media type to its player screen; values not listed below return null.
        byte mediaType = app.getMediaType();

        if(mediaType == 6)
        {
            activityCls = YouTubePlayerActivity.class;
        }
        else if(mediaType == 7)
        {
            activityCls = VimeoPlayerActivity.class;
        }
        else if(mediaType == 2)
        {
            activityCls = VideoPlayerActivity.class;
        }
        else if(mediaType == 3)
        {
            activityCls = MusicPlayerActivity.class;
        }
        else if(mediaType == 9)
        {
            activityCls = CameraActivity.class;
        }
        else if(mediaType == 8)
        {
            activityCls = MapsActivity.class;
        }
        else if(mediaType == 4)
        {
            activityCls = SlideshowPlayerActivity.class;
        }
        else if(mediaType == 1)
        {
            // Type 1 picks the remote or local viewer from the app's current image source.
            activityCls = app.isRemoteImages() ? RemoteImageViewerActivity.class : LocalImageViewerActivity.class;
        }
        else if(mediaType == 5)
        {
            activityCls = GuideExplorerActivity.class;
        }

        return activityCls;
    }

    // called from navigation drawer.
    private void selectNavItem(byte sectionId)
    {
        // Drawer taps land here: the drawer closes first, then the item is handled.
        Class<?> activityClass = null;

        final DrawerLayout drawer = hasDrawer() ? (DrawerLayout)findViewById(R.id.activity_with_drawer_root) : null;

        final RelativeLayout navDrawer = hasDrawer() ? (RelativeLayout)findViewById(R.id.activity_nav_drawer) : null;

        // hide drawer if open.
        if(hasDrawer() && drawer != null && navDrawer != null)
        {
            if(drawer.isDrawerOpen(navDrawer))
            {
                drawer.closeDrawer(navDrawer);
            }
        }

        // Privacy opens an external web page through ACTION_VIEW.
        if(sectionId == SECTION_ID_PRIVACY)
        { // display privacy
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.publisher.example/privacy.html"));

            startActivity(intent);
        }
        else if(sectionId == SECTION_ID_LICENSE)
        { // licensing
            // License starts the purchase flow by binding the billing service; the purchase
            // request follows once it connects.
            bindBillingService();
        }
        else if(sectionId != getSectionId())
        { // load selected activity instance
            switch (sectionId)
            {
                case SECTION_ID_HOME:
                    activityClass = HomeActivity.class;
                    break;
                case SECTION_ID_TV:
                    activityClass = GuideExplorerActivity.class;
                    break;
                case SECTION_ID_MUSIC:
                    activityClass = MusicBrowserActivity.class;
                    break;
                case SECTION_ID_VIDEOS:
                    activityClass = VideoBrowserActivity.class;
                    break;
                case SECTION_ID_YOUTUBE:
                    activityClass = YouTubeActivity.class;
                    break;
                case SECTION_ID_VIMEO:
                    activityClass = VimeoActivity.class;
                    break;
                case SECTION_ID_IMAGES:
                    activityClass = GalleryBrowserActivity.class;
                    break;
                case SECTION_ID_HOMECLOUD:
                    activityClass = NetworkBrowserActivity.class;
                    break;
                case SECTION_ID_USBCLOUD:
                    activityClass = USBBrowserActivity.class;
                    break;
                case SECTION_ID_WEBCLOUD:
                    activityClass = CloudBrowserActivity.class;
                    break;
                case SECTION_ID_MAPS:
                    activityClass = MapsActivity.class;
                    break;
                case SECTION_ID_SLIDESHOW:
                    activityClass = SlideshowBrowserActivity.class;
                    break;
                case SECTION_ID_CAMERA:
                    activityClass = CameraActivity.class;
                    break;
                case SECTION_ID_SETTINGS:
                    activityClass = SettingsActivity.class;
                    break;
                // Unknown ids leave activityClass null, so nothing is launched.
                default:
                    break;
            }

            if(activityClass != null)
            {
                // delay so the drawer can close fully.
                DelayedLaunch delayedLaunch = new DelayedLaunch(
                        new Handler(),
                        activityClass,
                        100,
                        launcher);

                // The Handler is created here on the UI thread, so the launch runs on that thread
                // 100 ms later, through launcher and launchActivity.
                delayedLaunch.schedule();
            }
        }
    }

    /**
     * Before Lollipop nothing happens here, not even the applyLayout hook.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyElevations()
    {
        // apply action bar elevation - lollipop and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Base elevation unit in pixels; the action bar gets twice this, 16, and the bottom
            // panel 18 so it draws over the action bar.
            final int actionPadding = 8;

            if(!hasTransparentBars())
            {
                final View activityRoot = findViewById(R.id.activity_root);

                final View actionContainerShadow = findViewById(R.id.activity_mock_top_shadow);

                final RelativeLayout actionPanel = (RelativeLayout)findViewById(R.id.activity_top_container);

                final RelativeLayout actionContainer = (RelativeLayout)findViewById(R.id.activity_action_container);

                final RelativeLayout bottomFragmentContainer = (RelativeLayout)findViewById(R.id.activity_bottom_fragment);

                // the mock shadow is replaced by real elevation.
                if(actionContainerShadow != null)
                {
                    actionContainerShadow.setVisibility(View.GONE);
                }

                // remove elevation from view itself - not viewgroups.
                if(activityRoot != null)
                {
                    activityRoot.setElevation(0.0f);
                }

                // The top container takes the elevation when present; the action container is
                // raised only when there is no top container.
                if(actionPanel != null)
                {
                    actionPanel.setElevation((float)actionPadding * 2.0f);
                }
                else
                {
                    if(actionContainer != null)
                    {
                        actionContainer.setElevation((float)actionPadding * 2.0f);
                    }
                }

                if(bottomFragmentContainer != null)
                { // above the action bar
                    bottomFragmentContainer.setElevation(18.0f);
                }
            }

            applyLayout();
        }
    }

    /**
     * Every call after onCreate passes childRefresh true; only the first call may request window
     * features.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyWindowStyle(boolean childRefresh)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            final Window window = getWindow();

            final Resources resources = getResources();

            if(hasTransitions() && !childRefresh)
            {
                // Both features must be requested before content is added; the null exit and
                // reenter transitions below mean no animation when leaving this screen or coming
                // back to it.
                window.requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);

                window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

                window.setExitTransition(null);

                window.setReenterTransition(null);
            }

            // setStatusBarColor and setNavigationBarColor only take effect while the window draws
            // its own system bar backgrounds and the status bar is not translucent.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // A primary colour of -1 means no recents entry is set.
            if(getPrimaryColor() != -1)
            {
                int iconRes = getIconRes();

                iconRes = iconRes == 0 ? R.drawable.ic_launcher: iconRes;

                final Bitmap icon = BitmapFactory.decodeResource(resources, iconRes);

                final String title = getScreenTitle();

                final String appName = resources.getString(R.string.app_name);

                // A title such as "Music" gives "Music - " followed by the app name; a null or
                // empty title gives the app name alone.
                final String desc = title != null && title.length() != 0 ? title + " - " + appName : appName;

                setTaskDescription(new ActivityManager.TaskDescription(desc, icon, getPrimaryColor()));
            }

            // The nav colour is applied on the first pass and on every later one.
            setNavigationBarColor2(getNavColor());
        }
    }

    protected void refreshWindowStyle()
    {
        applyWindowStyle(true);
    }


    private void setTitleAndStatusColor(String title, int colour)
    {
        // A null or empty title keeps the window title unchanged.
        if(title != null && title.length() > 0)
        { // set title
            getWindow().setTitle(title);
        }

        // set status bar color
        setStatusBarColor2(colour);
    }

    // Specifically for switching colours.
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void setStatusBarColor2(int newColorId)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // -1, 0, or feature 105 being off all give opaque black (0xFF000000); any other value
            // is used as an ARGB colour as it stands.
            newColorId = newColorId == -1 || newColorId == 0 || !app.isEnabled(105) ? 0xFF000000 : newColorId;

            getWindow().setStatusBarColor(newColorId);
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void setNavigationBarColor2(int newColorId)
    {
        final Resources res = getResources();

        // In landscape, or with a colour of -1, the navigation bar keeps its current colour.
        if(res != null && res.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                if(newColorId != -1)
                {
                    // With feature 106 on, the queue and message panels override the screen's
                    // colour; with it off the bar is black. Example: in QUEUE mode the bar gets
                    // primary_blue_grey whatever getNavColor returned.
                    if(app.isEnabled(106))
                    {
                        if(contentMode == CONTENT_MODE_MESSAGE)
                        {
                            newColorId = ViewHelper.getColorCompat(res, R.color.positive_blue_grey);
                        }
                        else if(contentMode == CONTENT_MODE_QUEUE)
                        {
                            newColorId = ViewHelper.getColorCompat(res, R.color.primary_blue_grey);
                        }
                    }
                    else
                    {
                        newColorId = 0xFF000000;
                    }

                    // A transparent 0 is turned into opaque black.
                    newColorId = newColorId == 0 ? 0xFF000000 : newColorId;

                    getWindow().setNavigationBarColor(newColorId);
                }
            }
        }
    }

    private void unregisterServiceReceiver()
    {
        if(serviceReceiver != null)
        {
            // Exceptions from unregisterReceiver are ignored.
            try
            {
                unregisterReceiver(serviceReceiver);
                serviceReceiver = null;
            }
            catch(Exception e)
            {
                // ignored
            }
        }
    }

    // reopens the player of the currently playing media, if any.
    protected void resumePlayback()
    {
        // Only Vimeo and YouTube resumes start the player here and finish this screen; music and
        // video hand the item to openMediaItem, whose MediaOpener flow opens the player later. Any
        // exception ends the attempt silently.
        MediaItem item = null;

        Class<?> activityClass = null;

        boolean dismissContent = false;

        try
        {
            if(app != null)
            {
                int mode = app.getMediaType();

                if(mode == 7)
                { // vimeo
                    int state = app.getVimeoMode();

                    // States 1 and 2 both count as having something to resume; any other state
                    // does nothing.
                    if(state == 1 || state == 2)
                    {
                        JsonMapper.VideoItem[] items = app.getVimeoItems();

                        int position = app.getVimeoIndex();

                        // The stored index must lie inside the array and point to a non-null
                        // entry; for example, index 3 with 3 items is rejected.
                        if(items != null && position >= 0 && position < items.length && items[position] != null)
                        {
                            item = MediaItem.fromHqcpItem(getResources(), items[position], (byte)1);

                            activityClass = VimeoPlayerActivity.class;

                            dismissContent = true;
                        }
                    }
                }
                else if(mode == 6)
                { // youtube
                    int state = app.getYouTubeMode();

                    if(state == 1 || state == 2)
                    {
                        JsonMapper.VideoItem[] items = app.getYouTubeItems();

                        int position = app.getYouTubeIndex();

                        if(items != null && position >= 0 && position < items.length && items[position] != null)
                        {
                            item = MediaItem.fromHqcpItem(getResources(), items[position], (byte)0);

                            activityClass = YouTubePlayerActivity.class;

                            dismissContent = true;
                        }
                    }
                }
                else if(mode == 3)
                { // music
                    int state = app.getMusicMode();

                    MediaQuery.Collection collection;

                    // The assignment inside the condition fetches the collection once, and its
                    // current index must fall within its items.
                    if((state == 1 || state == 2) && (collection = app.getMusicCollection()) != null && collection.items != null && collection.currentIndex >= 0 && collection.currentIndex < collection.items.length)
                    {
                        item = MediaItem.fromMusicItem(collection.items[collection.currentIndex]);

                        activityClass = MusicPlayerActivity.class;
                    }
                }
                else if(mode == 2)
                { // video
                    int state = app.getVideoMode();

                    if(state == 1 || state == 2)
                    {
                        MediaItem[] videos = app.getMediaItems();

                        int position = app.getPlaybackIndex();

                        if(videos != null && position >= 0 && position < videos.length)
                        {
                            item = videos[position];

                            activityClass = VideoPlayerActivity.class;
                        }
                    }
                }

                if(item != null)
                {
                    // item.type, not mode, picks the branch in openMediaItem; false means the
                    // player opened later from a MediaOpener callback gets no operation mark.
                    openMediaItem(item.type, activityClass, item, false);

                    if(dismissContent)
                    {
                        // For web video openMediaItem only stores the playback session, so the
                        // player is started here and this screen closes.
                        Intent intent = new Intent(this, activityClass);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        }
        catch(Exception e)
        {}
    }

    private void launchSection(int index)
    {
        // Called from the receiver with an index parsed from the broadcast, or -1 when parsing
        // failed; prepareQueueItem still runs before the index is checked.
        final AppSectionsState.ItemRecord finalRecord = app.prepareQueueItem(index, false);

        final int finalIndex = index;

        // onReceive runs on the main thread, so this Runnable runs straight away there.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // canOpenSection calls openMediaItem as a side effect and returns true only for
                // the web video types, so only those start the target and finish here; music and
                // video items go on through MediaOpener instead.
                if(finalIndex >= 0 && isActivityReady() && finalRecord != null && finalRecord.type != null && finalRecord.item != null && canOpenSection(finalRecord, true))
                { // open queue item with the operation flags of this item.
                    Intent intent = new Intent(BaseActivity.this, finalRecord.type);
                    // The record's flags travel to the target as the "operation" extra.
                    intent.putExtra("operation", finalRecord.flags);
                    startActivity(intent);

                    finish();
                }
            }
        });
    }

    /**
     * Returns true only for the web video types, whose session is stored at once. Audio and video
     * types start MediaOpener, which calls back later to open the player, and return false. A null
     * class or item returns false without doing anything.
     */
    private boolean openMediaItem(byte mediaType, Class<?> activityClass, MediaItem mediaItem, final boolean finishThis)
    {
        boolean opened = false;

        if(activityClass != null && mediaItem != null)
        {
            if(mediaType == 3 || mediaType == 4 || mediaType == 6 || mediaType == 5 || mediaType == 2)
            { // audio items
                // The album art path for the item's album id is passed as the thumbnail.
                String thumb = app.getAlbumArtPath(mediaItem.albumId);

                // finishThis becomes openMusicPlayer's markOperation, and the player opens as a
                // new task, which finishes this screen.
                MediaOpener.MusicListener musicListener = new MediaOpener.MusicListener()
                {
                    @Override
                    public void onMusicSelected(final AudioItemViews.LayoutSpec layoutSpec)
                    {
                        openMusicPlayer(layoutSpec, true, finishThis);
                    }
                };

                MediaOpener.openMusic(
                        this,
                        thumb,
                        MediaItem.toMusicItem(mediaItem),
                        0,
                        (RelativeLayout)findViewById(R.id.activity_root),
                        musicListener);
            }
            else if(mediaType == 0 || mediaType == 1)
            { // video items
                VideoQuery.VideoItem videoItem = MediaItem.toVideoItem(mediaItem);

                // Without a thumbnail path the numeric id as text is used, e.g. id 42 gives "42".
                String mediaThumb = mediaItem.thumb != null ? mediaItem.thumb : Long.toString(mediaItem.id);

                MediaOpener.VideoListener videoListener = new MediaOpener.VideoListener()
                {
                    @Override
                    public void onVideoSelected(VideoQuery.VideoItem videoItem, VideoQuery.VideoSelection selection)
                    {
                        // A null item or selection means nothing was chosen, and no player opens.
                        if(videoItem != null && selection != null)
                        {
                            openVideoPlayer(videoItem, selection, true, finishThis);
                        }
                    }
                };

                MediaOpener.openVideo(
                        this,
                        mediaThumb,
                        videoItem,
                        mediaItem,
                        0,
                        (RelativeLayout)findViewById(R.id.activity_root),
                        videoListener);
            }
            else if(mediaType == 12 || mediaType == 7 || mediaType == 8)
            { // web video items
                BaseHQCPPlayerActivity.PlaybackSession session = new BaseHQCPPlayerActivity.PlaybackSession();

                session.viewSize = null;

                session.video = MediaItem.toHqcpItem(mediaItem);

                // playerType holds the current Configuration orientation value.
                session.playerType = getResources().getConfiguration().orientation;

                // The HD thumbnail is preferred when present.
                session.url = mediaItem.thumbHD != null ? mediaItem.thumbHD : mediaItem.thumb;

                // set session
                app.setPlaybackSession(session, activityClass == YouTubePlayerActivity.class);

                app.setSelectionActive(false);

                opened = true;
            }
        }

        return opened;
    }

    private boolean canOpenSection(AppSectionsState.ItemRecord record, boolean finishOriginal)
    {
        // Short-circuits, so openMediaItem runs only when the record has a type and an item.
        return record != null && record.type != null && record.item != null && openMediaItem(record.item.type, record.type, record.item, finishOriginal);
    }

    private void openSectionInActivity(int index)
    {
        // Same flow as launchSection, but the record comes from playSourceItem, and it is driven
        // by broadcast event 1090 instead of 1089.
        final AppSectionsState.ItemRecord finalRecord = app.playSourceItem(this, index, false, true);

        final int finalIndex = index;

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(finalIndex >= 0 && isActivityReady() && finalRecord != null && finalRecord.type != null && finalRecord.item != null && canOpenSection(finalRecord, true))
                {
                    Intent intent = new Intent(BaseActivity.this, finalRecord.type);
                    intent.putExtra("operation", finalRecord.flags);
                    startActivity(intent);

                    finish();
                }
            }
        });
    }

    // Called for service events not handled here.
    protected void onServiceEvent(int eventCode, Intent eventIntent)
    {
        // nothing by default.
    }

    private void showNetworkDown()
    {
        // Replaces this screen with the connection screen, marked as network down.
        Intent intent = new Intent(this, ConnectionActivity.class);
        intent.putExtra("network_down", true);
        startActivity(intent);

        finish();
    }

    private void openScheduleShow(final String showName)
    {
        // Setting media type 5 before launching makes the receiver ignore further 1039 events
        // while the type stays 5.
        app.setMediaType((byte)5);

        Intent intent = new Intent(this, GuideExplorerActivity.class);

        intent.putExtra("is_schedule", true);

        intent.putExtra("show", showName);

        startActivity(intent);

        finish();
    }

    private void showForcedConnection()
    {
        // Replaces this screen with the connection screen, flagged as forced.
        Intent intent = new Intent(this, ConnectionActivity.class);

        intent.putExtra("forced", true);

        startActivity(intent);

        finish();
    }

    protected int getOrientation()
    {
        return getResources().getConfiguration().orientation;
    }

    protected int dpToPx(int dp)
    {
        Resources r = getResources();

        // The cast truncates; e.g. 16 dp at density 2.625 is 42 px, and 5 dp at 2.625 (13.125) is
        // 13 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    // set volume
    protected void initVolumeBar()
    {
        // Screens without R.id.volume_seekbar skip this; on them a volume change opens the INFO
        // panel instead.
        final SeekBar volumeSeek = (SeekBar) findViewById(R.id.volume_seekbar);

        if(volumeSeek != null)
        {
            if(!app.isBluRay())
            { // set progress from 0 - 100
                volumeSeek.setMax(100);

                volumeSeek.setProgress(app.getVolume());

                volumeSeek.setOnSeekBarChangeListener(volumeListener);
            }
            else
            {
                // When app.isBluRay() is true the whole volume container is hidden.
                final RelativeLayout vc = (RelativeLayout)findViewById(R.id.volume_container);

                if(vc != null)
                {
                    vc.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * User drags send a command on every progress callback, and releasing the thumb sends the
     * final value once more.
     */
    private final SeekBar.OnSeekBarChangeListener volumeListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onStartTrackingTouch(SeekBar sb)
        {}

        @Override
        public void onStopTrackingTouch(SeekBar sb)
        { // sets volume.
            int progress = sb.getProgress();

            setVolume(progress);
        }

        @Override
        public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
        {
            // setProgress calls from updateVolumeBar or the receiver arrive with fromUser false
            // and send nothing, so a shown level is never sent back out.
            if(fromUser)
            {
                setVolume(progress);
            }
        }
    };

    protected void setVolume(int progress)
    {
        // A new sender is created on each call; the value is not clamped here, so callers pass 0
        // to 100.
        ControlSender sender = new ControlSender("SYSTEM", app);

        final String newVolume = Integer.toString(progress);

        app.setVolume(progress);

        // The level goes out as a decimal string, e.g. 35 becomes "35".
        sender.sendCommandWithParam("AUDIO_SET_VOLUME", newVolume);

        // Updates the seek bar, or opens the INFO panel when this screen has none.
        updateVolumeBar(progress);
    }

    // sets volume zero button
    public void onSetVolumeZero(View v)
    {
        // Sets the volume to 0 through setVolume, so the level is stored, sent and shown.
        setVolume(0);
    }

    // sets volume full button
    public void onSetVolumeFull(View v)
    {
        setVolume(100);
    }

    private boolean canHandleVolumeKeys()
    {
        // Volume keys are handled only when the screen is not locked, feature 100 is on and
        // app.isBluRay() is false; otherwise the system handles them.
        return !isLocked() && app != null && app.isEnabled(100) && !app.isBluRay();
    }

    // up/down vol keys
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        // A long press steps one unit and consumes the event.
        if(canHandleVolumeKeys())
        {
            if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            { // step down
                stepVolume(false);

                return true;
            }

            if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            { // step up.
                stepVolume(true);

                return true;
            }
        }

        return super.onKeyLongPress(keyCode, event);
    }

    // up/down vol keys
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean keyHandled = true;

        // Handled volume keys return true so the system does not change its own volume; each key
        // repeat while a key is held steps one more unit.
        if(canHandleVolumeKeys() && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP))
        {
            stepVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP);
        }
        else
        {
            keyHandled = super.onKeyDown(keyCode, event);
        }

        return keyHandled;
    }

    /**
     * With a seek bar the new level is shown there; without one the INFO volume panel opens unless
     * it is already showing.
     */
    private void updateVolumeBar(final int progress)
    { // update seek bar.
        final SeekBar volumeSeek = (SeekBar)findViewById(R.id.volume_seekbar);

        if(volumeSeek != null)
        {
            volumeSeek.setProgress(progress);
        }
        else if(contentMode != CONTENT_MODE_INFO)
        { // no volume bar on this screen: show the volume panel
            setContentMode(CONTENT_MODE_INFO, false);
        }
    }

    private void stepVolume(boolean isUp)
    {
        int newVolume;

        if(app != null)
        {
            int currVolume = app.getVolume();

            // One unit per call, clamped to 0..100; e.g. 100 stepped up gives 101, then 100, and
            // the unchanged 100 is still stored and sent.
            newVolume = isUp ? currVolume+ 1 : currVolume - 1;

            if(newVolume < 0)
            {
                newVolume = 0;
            }
            else if(newVolume > 100)
            {
                newVolume = 100;
            }

            // store + show change.
            app.setVolume(newVolume);

            new ControlSender("SYSTEM", app).sendCommandWithParam("AUDIO_SET_VOLUME", Integer.toString(newVolume));

            updateVolumeBar(newVolume);
        }
    }

    protected void initSearchBar(int resourcePlaceholder)
    {
        // Does nothing if the layout lacks R.id.activity_search_term; when it exists, the toggle,
        // container and result text views must exist too, since they are used without null checks.
        BackHandleEditText search = (BackHandleEditText)findViewById(R.id.activity_search_term);

        if(search != null)
        { // setup initial views.
            Resources res = getResources();

            // A placeholder of 0 keeps the hint from the layout.
            if(resourcePlaceholder != 0)
            {
                String title = res.getString(resourcePlaceholder);

                // This local searchTerm shadows the field, which stays unchanged; the hint is the
                // search_name string formatted with the section title.
                String searchTerm = res.getString(R.string.search_name, title);

                search.setHint(searchTerm);
            }

            // setup search listeners (clear, edited, click submit)
            TextView.OnEditorActionListener searchAction = new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // Hardware Enter and the Done, Go and Next IME actions submit; returning false
                    // lets the editor go on with its default handling.
                    if(event != null || actionId >= 0)
                    {
                        final int keyCode = event != null ? event.getKeyCode() : -1;

                        // enter key or done / go / next action
                        if(keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT)
                        {
                            submitSearch();
                        }
                    }

                    return false;
                }
            };

            TextWatcher watcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable ed)
                {
                    String editedText = ed.toString();

                    // Empty text, including the clearing done by submitSearch, is ignored there.
                    onSearchTextEdited(editedText);
                }
            };

            BackHandleEditText.OnEditTextBackListener backListener = new BackHandleEditText.OnEditTextBackListener()
            {
                @Override
                public void onBack()
                {
                    // The edit box's back callback returns search to IDLE.
                    setSearchMode(SEARCH_MODE_IDLE);
                }
            };

            // set hint + color
            search.setHintTextColor(ViewHelper.getColorCompat(res, R.color.secondary_white));

            // set listeners
            search.setOnEditTextBackListener(backListener);

            search.addTextChangedListener(watcher);

            Typeface fontLight = app.loadLightTypeface(this);

            search.setTypeface(fontLight);

            search.setOnEditorActionListener(searchAction);

            final RelativeLayout searchContainer = (RelativeLayout)findViewById(R.id.activity_search_container);

            final ImageView searchToggle = (ImageView)findViewById(R.id.activity_search_toggle);

            final TextView searchText = (TextView)findViewById(R.id.activity_search_result_text);

            final TextView headText = (TextView)findViewById(R.id.activity_head_text);

            // Visibility is restored from searchState, which onCreate may have reloaded from the
            // saved state.
            searchToggle.setVisibility(searchState == SEARCH_MODE_IDLE ? View.VISIBLE : View.GONE);

            search.setVisibility(searchState == SEARCH_MODE_EDIT ? View.VISIBLE : View.GONE);

            searchText.setVisibility(searchState == SEARCH_MODE_SUBMIT ? View.VISIBLE : View.GONE);

            searchContainer.setVisibility(searchState == SEARCH_MODE_IDLE ? View.GONE : View.VISIBLE);

            if(headText != null)
            {
                headText.setVisibility(searchState == SEARCH_MODE_IDLE ? View.VISIBLE : View.GONE);
            }

            // A restored term is shown as the submitted text.
            if(searchTerm != null)
            {
                searchText.setText(searchTerm);
            }

            // A screen recreated while editing reopens the keyboard.
            if(searchState == SEARCH_MODE_EDIT)
            {
                showSearchKeyboard();
            }

            // Set last, after the listeners exist, so the toggle and keyboard helpers start
            // working only now.
            searchEnabled = true;
        }
    }

    private void showSearchKeyboard()
    {
        if(searchEnabled)
        {
            BackHandleEditText search = (BackHandleEditText)findViewById(R.id.activity_search_term);

            if(search != null)
            {
                search.requestFocus();

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

                // SHOW_IMPLICIT asks for the keyboard without forcing it.
                imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    private void hideSearchKeyboard()
    {
        if(searchEnabled)
        {
            BackHandleEditText search = (BackHandleEditText)findViewById(R.id.activity_search_term);

            if(search != null)
            {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
            }
        }
    }

    // handles submit of search.
    private void submitSearch()
    {
        BackHandleEditText search = (BackHandleEditText)findViewById(R.id.activity_search_term);

        if(search != null)
        {
            // An empty box counts as a cancel; anything else becomes the submitted term.
            final String searchText = search.getText().toString();

            if(searchText.length() > 0)
            { // clear text
                // Clearing the box fires the text watcher with empty text, which
                // onSearchTextEdited ignores.
                search.setText("");

                // set text
                TextView searchResult = (TextView)findViewById(R.id.activity_search_result_text);

                if(searchResult != null)
                {
                    searchResult.setText(searchText);
                }

                setSearchMode(SEARCH_MODE_SUBMIT);
            }
            else
            { // hide search, clear text.
                setSearchMode(SEARCH_MODE_IDLE);
            }

            // Stored after setSearchMode, so an empty submit, which set the term to null through
            // IDLE, leaves it as the empty string; submitting "" gives searchTerm "".
            searchTerm = searchText;

            // Subclasses get every submission, empty ones included.
            onSearchSubmitted(searchText);
        }
    }

    protected void onSearchSubmitted(String term)
    {
        // nothing by default.
    }

    private void onSearchTextEdited(String term)
    {
        // Empty edits, such as the clearing after a submit, neither reach onSearchChanged nor
        // clear searchTerm.
        if(term != null && term.length() > 0)
        {
            searchTerm = term;

            onSearchChanged(term);
        }
    }

    protected void onSearchChanged(String term)
    {
        // nothing by default
    }

    /**
     * When true, setSearchMode skips all view and animation work and only calls
     * onSearchModeChanged; state, keyboard and term handling still run.
     */
    protected boolean usesInlineSearch()
    {
        return false;
    }

    protected void onSearchModeChanged(byte searchMode)
    {
        // nothing by default
    }

    // sets search mode - displays icon, text, instructions, etc
    protected void setSearchMode(byte searchMode)
    {
        // Setting the current mode again does nothing. searchState changes only after the view
        // work, so handleSearchModeChange and onSearchModeChanged still see the old mode through
        // getSearchMode.
        if(searchMode != searchState)
        {
            BackHandleEditText search = (BackHandleEditText)findViewById(R.id.activity_search_term);

            if(!usesInlineSearch())
            {
                final RelativeLayout searchContainer = (RelativeLayout)findViewById(R.id.activity_search_container);

                final ImageView searchToggle = (ImageView)findViewById(R.id.activity_search_toggle);

                final TextView searchText = (TextView)findViewById(R.id.activity_search_result_text);

                // edit or submitted search
                final boolean isActive = searchMode == SEARCH_MODE_EDIT || searchMode == SEARCH_MODE_SUBMIT;

                final boolean willAnimate = handleSearchModeChange(searchMode);

                int toggleVisibility = isActive ? View.GONE : View.VISIBLE;

                int barVisibility = isActive ? View.VISIBLE : View.GONE;

                // Inside the bar, EDIT shows the edit box and SUBMIT shows the result text.
                if(isActive)
                {
                    search.setVisibility(searchMode == SEARCH_MODE_EDIT ? View.VISIBLE : View.GONE);

                    searchText.setVisibility(searchMode == SEARCH_MODE_SUBMIT ? View.VISIBLE : View.GONE);
                }

                if(willAnimate && searchMode != SEARCH_MODE_SUBMIT)
                {
                    // Measuring with UNSPECIFIED gives the container its natural height even while
                    // it is hidden.
                    searchContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                    final float topCompPadPx = (float)dpToPx(16);

                    final float bottomPadPx = (float)dpToPx(32);

                    final float editBoxHeightPx = (float)searchContainer.getMeasuredHeight();

                    // Example with an edit box of 120 px at density 2: activating slides the
                    // container from 184 px (120 + 64) to 32 px and the toggle from 0 to -120;
                    // deactivating runs both the other way.
                    final float fromVal = isActive ? editBoxHeightPx + bottomPadPx : topCompPadPx;

                    final float toVal = isActive ? topCompPadPx : editBoxHeightPx + bottomPadPx;

                    final float fromVal2 = isActive ? 0.0f : -editBoxHeightPx;

                    final float toVal2 = isActive ? -editBoxHeightPx : 0.0f;

                    Animations.y(searchContainer, fromVal, toVal, null, uiTheme.shortAnimTime, uiTheme);

                    Animations.y(searchToggle, fromVal2, toVal2, null, uiTheme.shortAnimTime, uiTheme);
                }
                else
                {
                    // Without animation, and always for SUBMIT, the views are placed directly from
                    // the last measured height and their visibilities are set.
                    final float bottomPadPx = (float)dpToPx(32);

                    final float parBoxHeightPx = (float)searchContainer.getMeasuredHeight();

                    final float atVal = isActive ? -parBoxHeightPx : 0.0f;

                    final float atVal2 = isActive ? (float)dpToPx(16) : bottomPadPx + parBoxHeightPx;

                    searchToggle.setY(atVal);
                    searchContainer.setY(atVal2);

                    searchToggle.setVisibility(toggleVisibility);
                    searchContainer.setVisibility(barVisibility);
                }
            }
            else
            {
                onSearchModeChanged(searchMode);
            }

            searchState = searchMode;

            // Only EDIT keeps the typed text and the keyboard; SUBMIT and IDLE clear the box and
            // hide the keyboard.
            if(searchMode == SEARCH_MODE_EDIT)
            { // edit text box is active, show keyboard.
                showSearchKeyboard();
            }
            else
            {
                search.setText("");

                hideSearchKeyboard();
            }

            // deactivate search
            if(searchMode == SEARCH_MODE_IDLE)
            {
                // Leaving search clears the term, so getSearchTerm returns null while idle.
                searchTerm = null;
            }
        }
    }

    protected byte getSearchMode()
    {
        return searchState;
    }

    protected boolean isSearchActive()
    {
        // Needs initSearchBar to have run; EDIT and SUBMIT both count as active.
        return searchEnabled && (searchState == SEARCH_MODE_SUBMIT || searchState == SEARCH_MODE_EDIT);
    }

    // toggles between editing and idle
    public void onActivitySearchToggle(View v)
    {
        if(searchEnabled)
        {
            // A null view always closes search, so code can pass null to cancel.
            if(searchState == SEARCH_MODE_EDIT || searchState == SEARCH_MODE_SUBMIT || v == null)
            {
                setSearchMode(SEARCH_MODE_IDLE);
            }
            else
            {
                setSearchMode(SEARCH_MODE_EDIT);
            }
        }
    }

    public void onActivityCancelSearch(View v)
    {
        if(searchEnabled)
        {
            onActivitySearchToggle(v);
        }
    }

    // returns search term for current state
    protected String getSearchTerm()
    {
        return searchTerm;
    }

    /**
     * Asking for the mode already shown refreshes its fragment instead of rebuilding it; a newly
     * opened queue also hides the restore button.
     */
    private void switchContentMode(byte newMode, boolean isShowing)
    {
        if(newMode == contentMode)
        {
            refreshPanel();
        }
        else
        {
            setContentMode(newMode, isShowing);

            if(newMode == CONTENT_MODE_QUEUE)
            {
                hideRestoreQueue();
            }
        }
    }

    protected void setContentMode(byte newBottomMode, boolean showQueue)
    {
        // The requested mode is only a starting point: on playlist screens the queue, the mini
        // player or nothing may be chosen instead.
        final RelativeLayout bottomFragmentContainer = (RelativeLayout)findViewById(R.id.activity_bottom_fragment);

        // hiding previous.
        if(contentMode != CONTENT_MODE_IDLE)
        {
            // Leaving the queue for another mode brings back the restore-queue button.
            if(contentMode == CONTENT_MODE_QUEUE && newBottomMode != CONTENT_MODE_QUEUE)
            {
                setRestoreQueueVisible(true, true);
            }

            // This removal also resets contentMode to IDLE.
            updateBottomFragment(false);
        }

        // Screens that refuse the queue get CLOSED instead.
        if(newBottomMode == CONTENT_MODE_QUEUE && !canShowQueue())
        {
            newBottomMode = CONTENT_MODE_CLOSED;
        }

        // show new container
        if(bottomFragmentContainer != null)
        {
            // Feature 107 enables the mini player sheet.
            final boolean hasBottomSheet = app.isEnabled(107);

            // Without the bottom container the new mode is never stored.
            contentMode = newBottomMode;

            final boolean bottomBarOverlaps = (contentMode == CONTENT_MODE_MESSAGE || contentMode == CONTENT_MODE_INFO);

            // Message and volume panels are kept as requested; only other modes go through the
            // playlist decision.
            if(hasPlaylist() && !bottomBarOverlaps)
            {
                final ArrayList<MediaItem> items = app.copyQueue();

                // Resume mode 1 keeps the queue behind the restore button; opening the queue and
                // onActivityRestoreQueue both set mode 2.
                final boolean eligibleResume = app.getResumeMode() == 1;

                if(getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
                {
                    // In landscape the caller's request to show the queue is dropped.
                    showQueue = false;
                }

                final boolean hasItems = items != null && items.size() > 0;

                // Example: three queued items, resume mode 1, showQueue false and mode CLOSED show
                // the restore button and skip the queue.
                setRestoreQueueVisible(hasItems && eligibleResume && !showQueue && contentMode != CONTENT_MODE_LOCK, true);

                // The queue opens when items exist and either resume mode is not 1 or the caller
                // asked for it; opening it sets resume mode 2.
                if(hasItems && (!eligibleResume || showQueue) && contentMode != CONTENT_MODE_LOCK && canShowQueue())
                {
                    app.setResumeMode((byte)2);

                    contentMode = CONTENT_MODE_QUEUE;
                }
                else if(hasBottomSheet)
                {
                    // Media types 3, 2, 7, 6, 4 and 1 get the mini player; any other type keeps
                    // the requested mode, e.g. CLOSED.
                    final byte appMode = app.getMediaType();

                    if(appMode == 3 || appMode == 2 || appMode == 7 || appMode == 6 || appMode == 4 || appMode == 1)
                    { // switch to mini bottom player
                        contentMode = CONTENT_MODE_FULLSCREEN;
                    }
                }
                else
                {
                    // Without the sheet feature, and with no queue chosen, the panel is empty.
                    contentMode = CONTENT_MODE_IDLE;
                }
            }

            if(contentMode != CONTENT_MODE_IDLE && contentMode != CONTENT_MODE_CLOSED && contentMode != CONTENT_MODE_LOCK)
            { // create + add fragment
                // Only modes that own a fragment reach updateBottomFragment here.
                updateBottomFragment(true);
            }

            updateBottomBarVisibility();
        }
    }

    private void updateBottomBarVisibility()
    {
        // Reports to the subclass whether a bottom bar shows: the queue while resume mode is
        // neither 0 nor 1, the mini player when feature 107 is on, and the message panel; INFO,
        // CLOSED and LOCK report hidden. The nav bar colour is refreshed only for queue and
        // message.
        boolean updateNavColor = true;
        boolean isVisible;

        if(contentMode != CONTENT_MODE_IDLE)
        {
            final boolean hasBottomSheet = app.isEnabled(107);

            if(contentMode == CONTENT_MODE_QUEUE)
            {
                byte resumeMode = app.getResumeMode();

                isVisible = resumeMode != 0 && resumeMode != 1;
            }
            else if(contentMode == CONTENT_MODE_FULLSCREEN && hasBottomSheet)
            {
                isVisible = true;

                updateNavColor = false;
            }
            else if(contentMode == CONTENT_MODE_MESSAGE)
            {
                isVisible = true;
            }
            else
            {
                updateNavColor = false;

                isVisible = false;
            }

            if(updateNavColor)
            {
                setNavigationBarColor2(getNavColor());
            }
        }
        else
        {
            isVisible = false;
        }

        // The change is always reported as not animated here.
        onBottomBarVisibilityChanged(isVisible, false);
    }

    protected void onBottomBarVisibilityChanged(boolean isVisible, boolean isTransitionAnimated)
    {
        // nothing by default.
    }

    protected byte getContentMode()
    {
        return contentMode;
    }

    protected boolean hasBottomPanel()
    {
        // True only for QUEUE, INFO and MESSAGE.
        return contentMode != CONTENT_MODE_IDLE && contentMode != CONTENT_MODE_CLOSED && contentMode != CONTENT_MODE_LOCK && contentMode != CONTENT_MODE_FULLSCREEN;
    }

    protected boolean isPlayerMode()
    {
        return contentMode == CONTENT_MODE_FULLSCREEN;
    }

    private void hidePanel()
    {
        // Only the queue and message panels have a hide action; other modes do nothing.
        if(contentMode == CONTENT_MODE_QUEUE)
        {
            if(queueAttached && queueFragment != null)
            {
                queueFragment.hideQueue();
            }
        }
        else if(contentMode == CONTENT_MODE_MESSAGE)
        {
            if(bottomAttached && bottomFragment != null)
            {
                bottomFragment.dismiss(false, null);
            }
        }
    }

    protected void refreshPanel()
    {
        // Refreshes the attached fragment in place; the queue also recomputes bar visibility,
        // which depends on resume mode.
        if(contentMode == CONTENT_MODE_QUEUE)
        {
            if(queueAttached && queueFragment != null)
            {
                queueFragment.refreshQueue();
            }

            updateBottomBarVisibility();
        }
        else if(contentMode == CONTENT_MODE_MESSAGE)
        {
            if(bottomAttached && bottomFragment != null)
            {
                bottomFragment.refresh();
            }
        }
    }

    private void applyContentState(boolean refreshResume)
    {
        // Called from the queue's refresh callback with refreshResume true.
        final int appMode = app.getMediaType();

        // With refreshResume true the mini player mode set here is replaced at once by CLOSED,
        // which reruns the playlist decision; the restore button is then shown.
        if(appMode == 3 || appMode == 2 || appMode == 7 || appMode == 6 || appMode == 4 || appMode == 1)
        {
            setContentMode(CONTENT_MODE_FULLSCREEN, false);
        }
        else
        {
            updateBottomBarVisibility();
        }

        if(refreshResume)
        {
            setContentMode(CONTENT_MODE_CLOSED, false);

            setRestoreQueueVisible(true, true);
        }
    }

    public void onActivityRestoreQueue(View v)
    {
        // Setting resume mode 2 first makes setContentMode's queue test pass.
        app.setResumeMode((byte)2);

        switchContentMode(CONTENT_MODE_QUEUE, true);
    }

    /**
     * Mirrors the restore button's state so repeated requests for the same state are skipped; it
     * stays false while the button is missing from the layout.
     */
    private boolean restoreQueueShown = false;

    private void setRestoreQueueVisible(final boolean isVisible, boolean animate)
    {
        if(restoreQueueShown != isVisible)
        {
            final ImageView restoreQueue = (ImageView)findViewById(R.id.activity_restore_queue);

            if(restoreQueue != null)
            {
                if(animate)
                {
                    // The hidden position is 56 dp above the resting place, e.g. -168 px at
                    // density 3; showing slides from there to 0, and hiding slides back to it and
                    // then sets GONE.
                    final float hideVal = -(float)dpToPx(56);

                    final float fromVal = isVisible ? hideVal : 0.0f;

                    final float toVal = !isVisible ? hideVal : 0.0f;

                    Animations.y(restoreQueue, fromVal, toVal, new Animations.AnimationEventListener()
                    {
                        @Override
                        public void onAnimationFinished()
                        {
                            // hide button
                            if(!isVisible)
                                restoreQueue.setVisibility(View.GONE);
                        }
                    }, uiTheme.shortAnimTime, uiTheme);
                }
                else
                {
                    restoreQueue.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                }

                restoreQueueShown = isVisible;
            }
            else
            {
                restoreQueueShown = false;
            }
        }
    }

    private void hideRestoreQueue()
    {
        setRestoreQueueVisible(false, true);
    }

    private void showMessage(String message)
    { // display toast message if message length > 0
        // Null or empty messages show no toast.
        if(message != null && message.length() > 0)
        {
            ToastHelper.show(this, message);
        }
    }

    /**
     * A positive width replaces the computed panel width.
     */
    protected int getFragmentWidth()
    {
        return 0;
    }

    /**
     * A positive value replaces the computed x position.
     */
    protected float getFragmentX()
    {
        return 0.0f;
    }

    // Adds or removes the fragment of the current content mode and lays out its container.
    private void updateBottomFragment(boolean shouldAdd)
    {
        // Each branch adds the mode's fragment once, or removes it and resets contentMode to IDLE;
        // the container's size and position are then computed from the mode in effect after that.
        final Resources res = getResources();

        boolean updateLayout = false;

        // mini player: fixed height, doubled width and bottom margin
        boolean marginProvided = false;

        // alignTop puts the panel below the top bar at full height instead of at the bottom;
        // besideNavBar keeps the mini player clear of a side navigation bar.
        boolean alignTop = false;

        boolean besideNavBar = false;

        if(contentMode == CONTENT_MODE_MESSAGE)
        {
            // In landscape the message panel sits below the top bar.
            alignTop = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

            if(shouldAdd)
            {
                if(!bottomAttached)
                {
                    AddToPlaylistFragment.PlaylistCallback listener = new AddToPlaylistFragment.PlaylistCallback()
                    {
                        @Override
                        public void onPlaylistAdded(String message)
                        {
                            // After a playlist add the panel is removed, the message shown and the
                            // panel recomputed.
                            updateBottomFragment(false);

                            showMessage(message);

                            setContentMode(CONTENT_MODE_CLOSED, false);
                        }

                        @Override
                        public void onDismissStart()
                        {
                            // Tells the subclass, animated, that the bar is still shown while the
                            // panel dismisses.
                            onBottomBarVisibilityChanged(true, true);
                        }
                    };

                    bottomFragment = new AddToPlaylistFragment();

                    bottomFragment.setListener(listener);

                    // Commits are asynchronous, so the flag is set at once and a second call
                    // before the commit runs does not add another fragment.
                    getSupportFragmentManager().beginTransaction().add(R.id.activity_bottom_fragment, bottomFragment).commit();

                    bottomAttached = true;
                }
            }
            else
            {
                if(bottomAttached && bottomFragment != null)
                {
                    // A failed removal here leaves the flag and the mode unchanged.
                    try
                    {
                        getSupportFragmentManager().beginTransaction().remove(bottomFragment).commit();

                        bottomAttached = false;

                        contentMode = CONTENT_MODE_IDLE;
                    }
                    catch(Exception e)
                    {}
                }
            }

            updateLayout = true;
        }
        else if(contentMode == CONTENT_MODE_INFO)
        {
            if(shouldAdd)
            {
                if(!infoAttached)
                {
                    VolumeFragment.DismissListener dismissListener = new VolumeFragment.DismissListener()
                    {
                        @Override
                        public void onDismissed()
                        {
                            // Dismissing the volume panel removes it and recomputes the panel.
                            updateBottomFragment(false);

                            setContentMode(CONTENT_MODE_CLOSED, false);
                        }
                    };

                    infoFragment = new VolumeFragment();

                    infoFragment.setListener(dismissListener);

                    getSupportFragmentManager().beginTransaction().add(R.id.activity_bottom_fragment, infoFragment).commit();

                    infoAttached = true;
                }
            }
            else
            {
                if(infoAttached)
                {
                    getSupportFragmentManager().beginTransaction().remove(infoFragment).commit();

                    infoAttached = false;

                    contentMode = CONTENT_MODE_IDLE;
                }
            }

            updateLayout = true;
        }
        else if(contentMode == CONTENT_MODE_FULLSCREEN)
        {
            if(shouldAdd)
            {
                if(!miniPlayerAttached)
                {
                    miniPlayerFragment = new NowPlayingFragment();

                    getSupportFragmentManager().beginTransaction().add(R.id.activity_bottom_fragment, miniPlayerFragment).commit();

                    miniPlayerAttached = true;
                }
            }
            else
            {
                if(miniPlayerAttached)
                {
                    getSupportFragmentManager().beginTransaction().remove(miniPlayerFragment).commit();

                    miniPlayerAttached = false;

                    contentMode = CONTENT_MODE_IDLE;
                }
            }

            // The mini player uses the fixed-height, margin layout below.
            marginProvided = true;

            besideNavBar = true;

            updateLayout = true;
        }
        else if(contentMode == CONTENT_MODE_QUEUE)
        {
            // In landscape the queue sits below the top bar.
            alignTop = getOrientation() == Configuration.ORIENTATION_LANDSCAPE;

            if(shouldAdd)
            {
                if(!queueAttached)
                {
                    QueueFragment.QueueListener listener = new QueueFragment.QueueListener()
                    {
                        @Override
                        public void onRefresh()
                        {
                            // A refresh from the queue reruns the playlist decision with the
                            // restore button shown.
                            applyContentState(true);
                        }

                        @Override
                        public void onHide()
                        {
                            hideRestoreQueue();
                        }

                        @Override
                        public void onClear()
                        {
                            // Clearing the queue hides the restore button without animation before
                            // the panel is removed and recomputed.
                            setRestoreQueueVisible(false, false);

                            BaseActivity.this.updateBottomFragment(false);

                            setContentMode(CONTENT_MODE_CLOSED, false);
                        }

                        @Override
                        public void onItemSelected(int index)
                        {
                            // Choosing a queue item opens it through openItem.
                            openItem(index, true);
                        }
                    };

                    queueFragment = new QueueFragment();

                    queueFragment.setListener(listener);

                    getSupportFragmentManager().beginTransaction().add(R.id.activity_bottom_fragment, queueFragment).commit();

                    queueAttached = true;
                }
            }
            else
            {
                if(queueAttached)
                {
                    getSupportFragmentManager().beginTransaction().remove(queueFragment).commit();

                    queueAttached = false;

                    contentMode = CONTENT_MODE_IDLE;
                }
            }

            updateLayout = true;
        }

        // update size
        if(updateLayout)
        {
            // Tablet state comes from a resource boolean here, unlike navBarMode, which uses
            // app.isTablet().
            final boolean isTabletDevice = res.getBoolean(R.bool.isTablet);

            final boolean isDualPanel = contentMode == CONTENT_MODE_QUEUE || contentMode == CONTENT_MODE_MESSAGE;

            // The first entry of the size array serves as the screen width for scaling and for the
            // x position.
            final int[] realSizes = LayoutUtils.getScreenSize(this, getWindowManager());

            if(realSizes != null && realSizes.length == 2)
            {
                // Width share: 40% on tablets; on phones 60% for queue and message, 40% otherwise.
                float scalar = isTabletDevice ? 0.40f : isDualPanel ? 0.60f : 0.40f;

                final float px = (float)realSizes[0] * scalar;

                int width = getFragmentWidth();

                if(width <= 0)
                {
                    if(marginProvided)
                    {
                        // Example on a phone with width 1080: the mini player is 432 + 432 = 864
                        // px in portrait; in landscape it gets one share only, e.g. 768 px of a
                        // 1920 width.
                        width = Math.round(px) + (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : Math.round(px));
                    }
                    else if(alignTop)
                    {
                        // A top-aligned panel gets one share, e.g. a landscape phone queue of 0.60
                        // × 1920 = 1152 px; bottom panels span the full width.
                        width = Math.round(px);
                    }
                    else
                    {
                        width = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                }

                // The mini player is 56 dp high; top-aligned panels fill the height and bottom
                // panels wrap their content.
                final int height = marginProvided ? LayoutUtils.dpToPxRes(res, 56) : (alignTop ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);

                final RelativeLayout bottomLayout = (RelativeLayout)findViewById(R.id.activity_bottom_fragment);

                // Below the tab container when present, else below the action bar; with neither,
                // no vertical rule is set and the panel sits at the top of the parent.
                if(alignTop)
                {
                    if((RelativeLayout)findViewById(R.id.activity_top_container) != null)
                    { // set layout below tabs
                        layoutParams.addRule(RelativeLayout.BELOW, R.id.activity_top_container);
                    }
                    else if((RelativeLayout)findViewById(R.id.activity_action_container) != null)
                    { // set layout below action bar
                        layoutParams.addRule(RelativeLayout.BELOW, R.id.activity_action_container);
                    }
                }
                else
                { // align to bottom
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }

                final int navBarHeight = getNavInset();

                if(marginProvided)
                {
                    // The mini player floats 8 dp above the nav inset; other panels only clear the
                    // inset.
                    layoutParams.bottomMargin = LayoutUtils.dpToPxRes(res, 8) + getNavInset();
                }
                else if(navBarHeight > 0)
                {
                    layoutParams.bottomMargin = navBarHeight;
                }

                if(bottomLayout != null)
                {
                    bottomLayout.setLayoutParams(layoutParams);

                    final float x = getFragmentX();

                    if(x > 0.0f)
                    {
                        bottomLayout.setX(x);
                    }
                    else
                    { // right-aligned panels keep clear of a side nav bar
                        // Full-width bottom panels sit at x 0; the others are right-aligned.
                        // Example: width 1080, an 864 px mini player, 8 dp taken as 24 px and no
                        // side bar give 1080 - 864 - 24 = 192.
                        bottomLayout.setX(!alignTop && !marginProvided ? 0.0f : (float)realSizes[0] - width - (marginProvided ? LayoutUtils.dpToPxRes(res, 8) : 0) - (alignTop || besideNavBar ? getNavBarWidth() : 0));
                    }
                }
            }
        }

        // Runs on every call, whatever the mode.
        updateBottomBarVisibility();
    }

    protected boolean canShowQueue()
    {
        // Subclasses return false to keep the queue from opening; setContentMode then uses CLOSED.
        return true;
    }

    protected int getNavInset()
    {
        // Subclasses with a bottom nav overlay return its height; it feeds panel margins and toast
        // offsets.
        return 0;
    }

    protected void openSection(AppSectionsState.ItemRecord section, MediaItem item, int position, final boolean isNewTask)
    {
        // A null section or type does nothing. Video and music go through MediaOpener and open the
        // player from its callback with markOperation true; other types start the section's
        // activity directly, after storing a web video session for the YouTube and Vimeo players.
        if(section != null && section.type != null)
        {
            final boolean isVideo = section.type == VideoPlayerActivity.class;

            final boolean isMusic = section.type == MusicPlayerActivity.class;

            if(isVideo)
            {
                VideoQuery.VideoItem videoItem = MediaItem.toVideoItem(item);

                // item must be non-null on the video and music paths.
                String mediaThumb = item.thumb != null ? item.thumb : Long.toString(item.id);

                MediaOpener.VideoListener listener = new MediaOpener.VideoListener()
                {
                    @Override
                    public void onVideoSelected(final VideoQuery.VideoItem videoItem, final VideoQuery.VideoSelection selection)
                    {
                        if(videoItem != null && selection != null)
                        {
                            openVideoPlayer(videoItem, selection, isNewTask, true);
                        }
                    }

                };

                MediaOpener.openVideo(
                        this,
                        mediaThumb,
                        videoItem,
                        item,
                        position,
                        (RelativeLayout)findViewById(R.id.activity_root),
                        listener);
            }
            else if(isMusic)
            {
                String thumb = app.getAlbumArtPath(item.albumId);

                MediaOpener.MusicListener listener = new MediaOpener.MusicListener()
                {
                    @Override
                    public void onMusicSelected(AudioItemViews.LayoutSpec layoutSpec)
                    {
                        openMusicPlayer(layoutSpec, isNewTask, true);
                    }
                };

                MediaOpener.openMusic(
                        this,
                        thumb,
                        MediaItem.toMusicItem(item),
                        position,
                        (RelativeLayout)findViewById(R.id.activity_root),
                        listener);
            }
            else
            {
                if(section.type == YouTubePlayerActivity.class || section.type == VimeoPlayerActivity.class)
                { // set web video session
                    BaseHQCPPlayerActivity.PlaybackSession session = new BaseHQCPPlayerActivity.PlaybackSession();

                    Resources res = getResources();

                    session.viewSize = null;

                    session.video = MediaItem.toHqcpItem(item);

                    session.playerType = res.getConfiguration().orientation;

                    session.url = item.thumbHD != null ? item.thumbHD : item.thumb;

                    // set session
                    app.setPlaybackSession(session, section.type == YouTubePlayerActivity.class);

                    app.setSelectionActive(false);
                }

                Intent intent = new Intent(this, section.type);

                // Flags of 0 or less send no operation extra.
                if(section.flags > 0)
                {
                    intent.putExtra("operation", section.flags);
                }

                startActivity(intent);

                // isNewTask true finishes this screen after starting the target.
                if(isNewTask)
                { // finish if needed
                    finish();
                }
            }
        }
    }

    protected void openMusicPlayer(AudioItemViews.LayoutSpec item, boolean isNewTask, boolean markOperation)
    {
        if(item != null)
        {
            // The layout is stored on app before the player starts; the intent itself carries only
            // the flags below.
            app.setMusicLayout(item);

            Intent intent = new Intent(this, MusicPlayerActivity.class);

            if(markOperation)
            {
                // markOperation adds operation 1; audio:forcerefresh is always set.
                intent.putExtra("operation", (byte)1);
            }

            intent.putExtra("audio:forcerefresh", true);

            startActivity(intent);

            if(isNewTask)
            {
                finish();
            }
        }
    }

    protected void openVideoPlayer(VideoQuery.VideoItem videoItem, VideoQuery.VideoSelection selection, boolean isNewTask, boolean markOperation)
    {
        if(videoItem != null && selection != null)
        {
            // The selection goes through app rather than the intent, and direct playback is
            // switched off.
            app.setVideoSelection(selection);

            app.setDirectPlayback(false);

            Intent intent = new Intent(this, VideoPlayerActivity.class);

            if(markOperation)
            {
                intent.putExtra("operation", (byte)1);
            }

            startActivity(intent);

            if(isNewTask)
            {
                finish();
            }
        }
    }

    protected void openItem(int index, boolean isNewTask)
    {
        // Resume and repeat modes are both set to 1 before the item is prepared.
        app.setResumeMode((byte)1);

        app.setRepeatMode((byte)1);

        AppSectionsState.ItemRecord itemRecord = app.prepareQueueItem(index, isNewTask);

        MediaItem item = app.getQueueItem(index);

        if(itemRecord != null && item != null)
        {
            // isNewTask only reaches prepareQueueItem; openSection always gets false here, so this
            // screen stays open whichever path runs.
            openSection(itemRecord, item, index, false);
        }
    }

    protected int getStatusBarHeight()
    {
        int result = 0;

        try
        {
            Resources res = getResources();

            // Reads the system dimension by name; 0 when the platform has none or the lookup
            // fails.
            int resId = res.getIdentifier("status_bar_height", "dimen", "android");

            if(resId > 0)
            {
                result = res.getDimensionPixelSize(resId);
            }
        }
        catch(Exception e)
        {}

        return result;
    }

    /**
     * Convenience method that checks for a small screen in landscape.
     *
     * @param r Resources instance of application.
     * @param orientation Current orientation.
     * @return Whether or not the device is a small screen, in landscape mode.
     */
    protected boolean isSmallScreenLandscape(Resources r, int orientation)
    {
        // Screens below 600 dp smallest width count as small.
        return r.getConfiguration().smallestScreenWidthDp < 600 && orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    protected int getNavBarHeight()
    {
        int result = 0;

        try
        {
            // Devices with a permanent menu key or a hardware back key are treated as having no
            // soft bar.
            boolean permanentMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();

            boolean backKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

            // no soft nav bar when hardware keys exist.
            if(permanentMenuKey || backKey)
            {
                return 0;
            }

            Resources res = getResources();

            int orientation = res.getConfiguration().orientation;

            // Small screens in landscape report 0.
            if(isSmallScreenLandscape(res, orientation))
            {
                return 0;
            }

            boolean modern = navBarMode == 0x1;

            // Portrait always reads navigation_bar_height. In landscape, tablets (navBarMode 1)
            // read navigation_bar_height_landscape while phones read navigation_bar_width, so the
            // result is then a width.
            int resId = modern ? res.getIdentifier( orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android") : res.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");

            if(resId > 0)
            {
                result = res.getDimensionPixelSize(resId);
            }
        }
        catch(Exception e)
        {}

        return result;
    }

    protected int getNavBarWidth()
    {
        int result = 0;

        Resources res = getResources();

        int orientation = res.getConfiguration().orientation;

        try
        {
            // Portrait always gives 0; the width matters only for a side bar in landscape.
            if(orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                boolean permanentMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();

                boolean backKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

                if(permanentMenuKey || backKey)
                {
                    return 0;
                }

                int sizes[] = LayoutUtils.getScreenSize(this, getWindowManager());

                if(sizes != null && sizes.length == 2 && sizes[0] > 0)
                {
                    boolean modern = navBarMode == 0x1;

                    // Tablets read navigation_bar_width_landscape, phones navigation_bar_width.
                    int resId = modern ? res.getIdentifier("navigation_bar_width_landscape", "dimen", "android") : res.getIdentifier("navigation_bar_width", "dimen", "android");

                    if(resId > 0)
                    {
                        // Widths of a quarter of the screen width or more are replaced by 0.
                        result = clampNavWidth(res.getDimensionPixelSize(resId), sizes[0]);
                    }
                }
            }
        }
        catch(Exception e)
        {}

        return result;
    }

    /**
     * Convenience method that clamps the navigation bar width.
     *
     * @param currentWidth Current width of bar.
     * @param screenWidth Screen width.
     *
     * @return Revised bar width. Returns unchanged width if below 25 percent of screen width. Else, 0.
     */
    private int clampNavWidth(final int currentWidth, final int screenWidth)
    {
        // Example: with a 1920 px screen the limit is 480, so 126 stays 126 and 480 or more
        // becomes 0.
        return currentWidth >= Math.round(0.25f * (float)screenWidth) ? 0 : currentWidth;
    }

    // RECEIVER
    public class ServiceReceiver extends BroadcastReceiver
    {
        public ServiceReceiver()
        {
            super();
        }

        /**
         * Runs on the main thread, since the receiver is registered in onResume without a handler.
         * Three independent chains run in turn: theme and colour events, connection and volume
         * events, and queue launches. Every event that is not 1089 or 1090 also reaches
         * onServiceEvent and, in FULLSCREEN mode, the mini player.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing event extra reads as 0.
            int event = intent.getIntExtra("event", 0);

            if(event == 2002)
            {
                // Reloads the animation config used by later animations.
                uiTheme = app.loadScreenConfig(context, true);
            }
            else if(event == 2001)
            {
                // Reapplies both bar colours from the current hooks.
                setStatusBarColor2(getPrimaryColor());

                setNavigationBarColor2(getNavColor());
            }
            else if(event == 1039 && app.getMediaType() != 5)
            {
                String show = intent.getStringExtra("show");

                openScheduleShow(show);
            }

            if(event == 1030)
            {
                showForcedConnection();
            }
            else if(event == 1041)
            {
                showNetworkDown();
            }
            else if(event == 1016)
            {
                // Any non-negative parsed value is shown and stored; -1 after a failed parse is
                // ignored, and the seek bar itself caps progress at its maximum.
                int newVolume = -1;

                try
                {
                    String iStringVal = intent.getStringExtra("param");

                    newVolume = Integer.parseInt(iStringVal);
                }
                catch(Exception e)
                {}

                if(newVolume >= 0)
                {
                    SeekBar volumeSeek = (SeekBar)findViewById(R.id.volume_seekbar);

                    if(volumeSeek != null)
                    {
                        volumeSeek.setProgress(newVolume);
                    }

                    app.setVolume(newVolume);
                }
            }
            else if(event == 1037)
            {
                // Only 0..100 is accepted, and only the bar is updated; the volume stored on app
                // is left alone.
                int newVolume = -1;

                try
                {
                    String iStringVal = intent.getStringExtra("param");

                    newVolume = Integer.parseInt(iStringVal);
                }
                catch(Exception e)
                {}

                if(newVolume >= 0 && newVolume <= 100)
                {
                    SeekBar volumeSeek = (SeekBar)findViewById(R.id.volume_seekbar);

                    if(volumeSeek != null)
                    {
                        volumeSeek.setProgress(newVolume);
                    }
                }
            }

            if(event == 1089)
            {
                // -1 after a failed parse makes launchSection do nothing beyond
                // prepareQueueItem(-1).
                int position = -1;

                try
                {
                    String selIndexString = intent.getStringExtra("param");

                    position = Integer.parseInt(selIndexString);
                }
                catch(Exception e)
                {}

                launchSection(position);
            }
            else if(event == 1090)
            {
                int position = -1;

                try
                {
                    String selIndexString = intent.getStringExtra("param");

                    position = Integer.parseInt(selIndexString);
                }
                catch(Exception e)
                {}

                openSectionInActivity(position);
            }
            else
            {
                onServiceEvent(event, intent);

                // The mini player gets events only while it is the current panel.
                if(miniPlayerFragment != null && contentMode == CONTENT_MODE_FULLSCREEN)
                {
                    miniPlayerFragment.handleServiceEvent(event, intent);
                }
            }
        }
    }


    // One-time purchase
    private final int GOOGLE_PLAY_ACTIVITYCODE = 5072;

    /**
     * Each call creates a new connection and binds to the billing service of the
     * com.android.vending package by action and package name; the purchase is requested once the
     * connection is made. Failures to bind are ignored.
     */
    protected void bindBillingService()
    {
        try
        { // create connection
            billingConnection = new ServiceConnection()
            {
                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                    billingService = null;
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    // Converts the binder to the AIDL interface; connecting triggers the purchase
                    // request.
                    billingService = IInAppBillingService.Stub.asInterface(service);

                    requestPurchase();
                }
            };

            final String APPINBILLSERVICE = "com.android.vending.billing.InAppBillingService.BIND";

            final String PACKAGE_NAME = "com.android.vending";

            Intent bindIntent = new Intent(APPINBILLSERVICE);

            bindIntent.setPackage(PACKAGE_NAME);

            bindService(bindIntent, billingConnection, Context.BIND_AUTO_CREATE);
        }
        catch(Exception e)
        {}
    }

    // requests purchase
    private void requestPurchase()
    {
        // Uses the product id returned by ExtendedApp.markUrlDirty(). The Handler made here posts
        // the buy intent back to the main thread, while the blocking getBuyIntent call runs on a
        // new single-thread executor.
        if(billingService != null)
        {
            final String PRODUCT_ID = ExtendedApp.markUrlDirty();

            PurchaseTask task = new PurchaseTask(billingService, new Handler(), new PurchaseCallback()
            {
                @Override
                public void onPurchaseIntent(PendingIntent purchaseIntent)
                {
                    launchPurchaseIntent(purchaseIntent);
                }
            }, PRODUCT_ID);

            Executors.newSingleThreadExecutor().execute(task);
        }
    }

    private void launchPurchaseIntent(PendingIntent purchaseIntent)
    {
        // The result arrives in onActivityResult under GOOGLE_PLAY_ACTIVITYCODE.
        if(purchaseIntent != null)
        {
            try
            {
                IntentSender sender = purchaseIntent.getIntentSender();

                startIntentSenderForResult(sender, GOOGLE_PLAY_ACTIVITYCODE, new Intent(), 0, 0, 0);
            }
            catch(Exception e)
            {}
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are left to the superclass.
        if(requestCode == GOOGLE_PLAY_ACTIVITYCODE)
        {
            handlePurchaseResult(resultCode, data);
        }
    }

    private void handlePurchaseResult(int resultCode, Intent data)
    {
        if(data != null)
        {
            // An absent RESPONSE_CODE reads as 0; only RESULT_OK with code 0 is processed, and
            // anything else is dropped without a message.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);

            if(resultCode == Activity.RESULT_OK && responseCode == 0)
            {
                final String IN_APP_RESPONSE = "INAPP_PURCHASE_DATA";

                final String IN_APP_SIGNATURE = "INAPP_DATA_SIGNATURE";

                boolean didError = false;

                ExtendedApp.PurchaseInfo purchaseInfo = new ExtendedApp.PurchaseInfo();

                try
                { // get purchase
                    String response = data.getStringExtra(IN_APP_RESPONSE);

                    String signature = data.getStringExtra(IN_APP_SIGNATURE);

                    // Both purchase data and signature must be non-empty; otherwise the error
                    // toast shows.
                    if(response != null && response.length() > 0 && signature != null && signature.length() > 0)
                    {
                        purchaseInfo.purchaseData = response;

                        purchaseInfo.purchaseSignature = signature;
                    }
                    else
                    {
                        didError = true;
                    }
                }
                catch(Exception e)
                {
                    didError = true;
                }

                if(!didError)
                {
                    verifyPurchase(purchaseInfo);
                }
                else
                {
                    showPurchaseError();
                }
            }
        }
    }

    private void showPurchaseError()
    {
        int navBarHeight = getNavInset();

        // Shifted up by the nav inset when a subclass reports one.
        if(navBarHeight > 0)
        {
            ToastHelper.show(this, getResources().getString(R.string.purchase_error), navBarHeight);
        }
        else
        {
            ToastHelper.show(this, getResources().getString(R.string.purchase_error));
        }
    }

    private void verifyPurchase(ExtendedApp.PurchaseInfo purchaseInfo)
    {
        // Requires non-empty purchase data and a non-null signature; otherwise nothing is recorded
        // and no message shows.
        if(purchaseInfo != null && purchaseInfo.purchaseData != null && purchaseInfo.purchaseData.length() > 0 && purchaseInfo.purchaseSignature != null && purchaseInfo.purchaseData.length() > 0)
        {
            recordPurchase(purchaseInfo);
        }
    }

    // stores the licensed state and the purchase.
    private void recordPurchase(ExtendedApp.PurchaseInfo purchaseInfo)
    {
        PreferenceStore m_preferences = new PreferenceStore(this);

        // The licensed flag is written before the null check, so it is set even when purchaseInfo
        // is null.
        m_preferences.putBoolean("indicate_is_licensed", true);

        if(purchaseInfo != null)
        {
            // The purchase is kept on app and confirmed with a toast, offset by the nav inset like
            // the error toast.
            app.setPurchase(purchaseInfo);

            int navBarHeight = getNavInset();

            if(navBarHeight > 0)
            {
                ToastHelper.show(this, getResources().getString(R.string.purchase_verified), navBarHeight);
            }
            else
            {
                ToastHelper.show(this, getResources().getString(R.string.purchase_verified));
            }
        }
    }

    // receives the buy intent on the main thread.
    private interface PurchaseCallback
    {
        public void onPurchaseIntent(final PendingIntent purchaseIntent);
    }

    // requests the buy intent off the main thread.
    private class PurchaseTask implements Runnable
    {
        /**
         * Fields are set once in the constructor; the callback runs on the handler's thread.
         */
        private final IInAppBillingService service;

        private final Handler handler;

        private final PurchaseCallback callback;

        private final String productId;

        public PurchaseTask(IInAppBillingService service, Handler handler, PurchaseCallback callback, String productId)
        {
            this.service = service;

            this.handler = handler;

            this.callback = callback;

            this.productId = productId;
        }

        @Override
        public void run()
        {
            if(service != null)
            {
                // Billing API version 3 and the one-time "inapp" item type.
                final String COM_VERSION = "3", ITEM_TYPE = "inapp";

                SecureRandom random = new SecureRandom();

                // A developer payload built from 130 random bits is sent with each request.
                String dev_payload = new BigInteger(130, random).toString(64);

                try
                { // purchase response.
                    String packageName = getPackageName();

                    Bundle bundle = service.getBuyIntent(Integer.parseInt(COM_VERSION), packageName, productId, ITEM_TYPE, dev_payload);

                    // 0 is the success code; any other response, or any exception, ends the task
                    // silently.
                    int response = bundle.getInt("RESPONSE_CODE");

                    if(response == 0)
                    {
                        final PendingIntent intent = (PendingIntent)bundle.getParcelable("BUY_INTENT");

                        if(intent != null && handler != null)
                        {
                            // The buy intent goes back to the main thread, where
                            // launchPurchaseIntent starts it.
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(callback != null)
                                    {
                                        callback.onPurchaseIntent(intent);
                                    }
                                }
                            });
                        }
                    }
                }
                catch(Exception e)
                {}
            }
        }
    }


    private interface ActivityLauncher
    {
        /**
         * Implemented by the launcher field so DelayedLaunch can reach launchActivity.
         */
        public void launch(Class<?> activity);
    }

    // launches an activity after a delay.
    private static final class DelayedLaunch
    {
        /**
         * Holds everything needed for one delayed launch; a new one is built for each drawer
         * selection.
         */
        private final Handler handler;

        private final Class<?> target;

        private final ActivityLauncher listener;

        private final int delayMs;

        DelayedLaunch(Handler handler, Class<?> activityToLaunch, int delayMs, ActivityLauncher runner)
        {
            this.handler = handler;

            this.target = activityToLaunch;

            this.listener = runner;

            this.delayMs = delayMs;
        }

        public void schedule()
        {
            // A null target or handler schedules nothing.
            if(target != null && handler != null)
            {
                Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(listener != null)
                            listener.launch(target);
                    }
                };

                // Runs once after delayMs on the handler's thread.
                handler.postDelayed(runnable, delayMs);
            }
        }
    }
}
