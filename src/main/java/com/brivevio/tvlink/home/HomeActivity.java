/*
 * Runs the home screen: a tabbed pager of two to five pages (features, queue, playlists,
 * favourites, search) chosen by what the app currently has stored. buildSections decides the pages
 * and setUpPager hands them to HomePagerAdapter. The tab strip and page listeners then blend
 * header, status-bar and navigation-bar colours while swiping, and slide the header away as the
 * user nears the search page. Fragments report taps through sectionListener, which routes them
 * into playback control (pause, skip and seek commands sent with ControlSender), into launches of
 * the browser and player activities, or into disconnect and power-off of the TV. Page state is
 * kept across recreation as JSON strings in the saved bundle and reapplied in onResume. A UPnP
 * service is bound in onResume and unbound in onPause so media servers it reports can be shown on
 * the first page.
 */
package com.brivevio.tvlink.home;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.messages.ToastHelper;
import com.brivevio.tvlink.base.AppSectionsState;
import com.brivevio.tvlink.base.BaseActivity;
import com.brivevio.tvlink.camera.CameraActivity;
import com.brivevio.tvlink.cloud.CloudBrowserActivity;
import com.brivevio.tvlink.connection.ConnectionActivity;
import com.brivevio.tvlink.connection.protocol.ControlSender;
import com.brivevio.tvlink.connection.protocol.NetworkUtils;
import com.brivevio.tvlink.dlna.NetworkBrowserActivity;
import com.brivevio.tvlink.dlna.DlnaBrowseHelper;
import com.brivevio.tvlink.util.ColorUtils;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.MediaOpener;
import com.brivevio.tvlink.util.PacketBuilder;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.util.TimeUtils;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.favorites.PlaylistStore;
import com.brivevio.tvlink.favorites.RecordStore;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.data.MediaItemHelper;
import com.brivevio.tvlink.gallery.GalleryBrowserActivity;
import com.brivevio.tvlink.gallery.GalleryLoader;
import com.brivevio.tvlink.guide.GuideExplorerActivity;
import com.brivevio.tvlink.home.adapter.HomePagerAdapter;
import com.brivevio.tvlink.home.base.BaseHomeFragment;
import com.brivevio.tvlink.home.card.NowPlayingHolder;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.tvlink.images.LocalImageViewerActivity;
import com.brivevio.tvlink.maps.MapsActivity;
import com.brivevio.tvlink.music.MusicBrowserActivity;
import com.brivevio.tvlink.music.list.AudioItemViews;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.settings.SettingsActivity;
import com.brivevio.tvlink.slideshow.SlideshowBrowserActivity;
import com.brivevio.tvlink.slideshow.SlideshowData;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.BackHandleEditText;
import com.brivevio.tvlink.ui.LockableViewPager;
import com.brivevio.tvlink.ui.SlidingTabLayout;
import com.brivevio.tvlink.ui.SlidingTabStrip;
import com.brivevio.tvlink.usb.USBBrowserActivity;
import com.brivevio.tvlink.videos.VideoBrowserActivity;
import com.brivevio.tvlink.videos.VideoQuery;
import com.brivevio.tvlink.vimeo.VimeoActivity;
import com.brivevio.tvlink.vimeo.player.VimeoPlayerActivity;
import com.brivevio.tvlink.youtube.YouTubeActivity;
import com.brivevio.tvlink.youtube.player.YouTubePlayerActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.fourthline.cling.android.c;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.c.d.l;
import org.fourthline.cling.e.a_2;
import org.fourthline.cling.e.d;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main landing page.
 */
public class HomeActivity extends BaseActivity
{
    /**
     * One pager page. type is 0 for features, 1 for playlists, 2 for queue, 3 for favourites and 4
     * for search, matching the titles in buildSections.
     */
    public static class HomeSection
    {
        /**
         * currentPage stores this type, not a pager index, so indexOfSection has to translate it
         * back to a position each time pages are added or removed.
         */
        public final byte type;
        /**
         * Background of the header container for this page. getTopColors replaces it for the
         * favourites page while a colour scheme is set, and the tab strip blends neighbouring
         * values while swiping.
         */
        public final int topColor;
        /**
         * Status-bar colour, applied during swipes only on API 21 and later; getPrimaryColor also
         * reports it for the visible page.
         */
        public final int statusColor;
        /**
         * Navigation-bar colour; for the favourites page with its sub-view open, currentNavColor
         * is used instead in applyPageColors and getNavColor.
         */
        public final int navColor;
        /**
         * Tab title, read from string resources in buildSections and returned by getScreenTitle
         * for the visible page.
         */
        public final String title;

        /**
         * buildSections is the only caller shown, and it creates all five kinds with colours from
         * resources.
         */
        public HomeSection(final byte type, final int topColor, final int statusColor, final int navColor, final String title)
        {
            this.type = type;
            this.topColor = topColor;
            this.statusColor = statusColor;
            this.navColor = navColor;
            this.title = title;
        }
    }

    /**
     * Sends the power-off key to the TV over a plain socket; powerOff runs it on a single-thread
     * executor so the network work stays off the main thread.
     */
    private class PowerOffTask implements Runnable
    {
        /**
         * Captured at construction, so the task still has the TV's details after disconnect sets
         * the app's connection info to null.
         */
        private final NetworkUtils.DeviceProfile profile;

        public PowerOffTask(final NetworkUtils.DeviceProfile device)
        {
            profile = device;
        }

        @Override
        public void run()
        {
            // A null profile sends nothing and opens no socket.
            if (profile == null) return;

            final String address = profile.address;
            final String macAddress = profile.macAddress;

            // Both packets are built before connecting: the key packet from the key name and the
            // profile label, the auth packet from the address and MAC address.
            final byte[] powerOff = PacketBuilder.buildSecondaryPacket("KEY_POWEROFF", profile.label);
            final byte[] auth = PacketBuilder.buildPacket(address, macAddress);

            final Socket socket = new Socket();

            try
            {
                // The connect waits at most 1000 ms, so an unreachable TV ends the task in about a
                // second instead of blocking the executor thread.
                socket.setSoTimeout(1000);
                socket.connect(new InetSocketAddress(profile.reference, 55000), 1000);

                final OutputStream os = socket.getOutputStream();

                os.write(auth);

                // The key packet follows the auth packet after a 400 ms pause; without it both
                // would be written back to back.
                Thread.sleep(400);

                os.write(powerOff);
            }
            catch (Throwable e) {}
            finally
            {
                // Any failure, including an interrupted sleep or a refused connection, is caught
                // and ignored, and the socket is closed here in every case.
                try
                {
                    socket.close();
                } catch (Throwable e) {}
            }
        }
    }

    /**
     * Views looked up lazily by the swipe listener and cached, so findViewById runs at most once
     * each while swiping.
     */
    private RelativeLayout topContainer;
    private RelativeLayout searchContainer;
    private RelativeLayout topButtons;
    private TextView headText;

    /**
     * Bound service binder, set in onServiceConnected and cleared in onServiceDisconnected;
     * onPause checks it for null before unregistering registryListener.
     */
    private c upnpService;
    /**
     * Grid layout for the pages, 2 or 1, stored under home_display_type with 2 as the default.
     */
    private byte displayType;
    /**
     * Section type of the visible page, not its pager index; 0 (features) until restored or
     * changed by a swipe.
     */
    private byte currentPage = 0;

    /**
     * Colours last applied; saved in the bundle and reapplied by setUpPager only when non-zero, so
     * 0 means none was set.
     */
    private int currentTopColor, currentStatusColor, currentNavColor;

    /**
     * Scheme set by the favourites fragment; while non-null it replaces the favourites page
     * colours in getTopColors, getStatusColors and getNavColors.
     */
    private ThumbnailCache.ColorScheme themeColors;

    /**
     * Set by the favourites fragment; while true the favourites page keeps currentNavColor on the
     * navigation bar instead of its fixed colour.
     */
    private boolean favouritesSubOpen = false;

    /**
     * Resting Y positions of the header buttons, search bar, head text and display toggle; -1
     * means not yet captured, and each is captured on the first swipe that moves it.
     */
    private float topY = -1, searchY = -1, headY = -1, toggleY = -1;

    private ImageView displayToggle;
    /**
     * Registered by the now-playing card through onProgressCallback; service events and skips
     * forward to it and do nothing while it is null.
     */
    private NowPlayingHolder.ProgressCallback callback;

    /**
     * Pages in pager order as built by buildSections(true): features first, search last.
     */
    private HomeActivity.HomeSection sections[];
    private HomePagerAdapter pagerAdapter;

    /**
     * Whether the search bar shows the last query as a label instead of the edit field; restored
     * from the bundle and read by setUpSearch.
     */
    private boolean showingSearchResults;
    /**
     * Last submitted query; an empty or null value makes onPageSelected raise the keyboard on the
     * search page.
     */
    private String currentSearchTerm;
    /**
     * Read from the adapter when state is saved, so it survives recreation alongside the search
     * term.
     */
    private boolean searchShowOnline;

    /**
     * Created by loadInterstitialAd and shown by adListener once it has loaded.
     */
    private InterstitialAd interstitialAd;

    /**
     * Per-page states captured in onSaveInstanceState, decoded in onCreate and reapplied to the
     * adapter in onResume; null when a page had nothing to save.
     */
    private BaseHomeFragment.DisplayState featuresRecord,
                                          favouritesRecord,
                                          playlistsRecord,
                                          queueRecord,
                                          searchRecord;

    /**
     * Called by the tab strip with the left page's position and an offset from 0 to 1 toward the
     * next page; on the last page position + 1 is out of range, so no blending is done there.
     */
    private final SlidingTabStrip.StatusChangeListener statusListener = new SlidingTabStrip.StatusChangeListener()
    {
        @Override
        public void onStatusChanged(final int state, final int position, final float offset)
        {
            if (topContainer == null)
            {
                topContainer = (RelativeLayout) findViewById(R.id.activity_top_container);
            }

            // The top colour is handed to blendColors together with the next page's colour and the
            // offset; each array is checked so a page count change mid-swipe cannot index past the
            // end.
            final int[] tops = getTopColors();

            if (tops != null && position + 1 < tops.length)
            {
                final int top = tops[position];
                final int blended = ColorUtils.blendColors(tops[position + 1], top, offset);
                topContainer.setBackgroundColor(blended);
            }

            // Status and navigation bars can only be coloured from API 21, and both arrays must
            // cover position + 1 before either bar changes.
            if (Build.VERSION.SDK_INT >= 21)
            {
                final int[] statuses = getStatusColors();
                final int[] navs = getNavColors();

                if (statuses != null && navs != null && position + 1 < statuses.length && position + 1 < navs.length)
                {
                    currentStatusColor = ColorUtils.blendColors(statuses[position + 1], statuses[position], offset);
                    setStatusBarColor2(currentStatusColor);
                    currentNavColor = ColorUtils.blendColors(navs[position + 1], navs[position], offset);
                    setNavigationBarColor2(currentNavColor);
                }
            }

            // The search container is needed below only when the next page is search, but is
            // fetched here once and cached.
            if (searchContainer == null)
            {
                searchContainer = (RelativeLayout) findViewById(R.id.activity_search_container);
            }

            //slide the header out and the search bar in when moving towards the search page
            if (sections != null && position + 1 < sections.length && sections[position + 1].type == 4)
            {
                // Both header views are fetched lazily and cached, like the other views in this
                // listener.
                if (topButtons == null)
                {
                    topButtons = (RelativeLayout) findViewById(R.id.activity_top_buttons);
                }

                if (headText == null)
                {
                    headText = (TextView) findViewById(R.id.activity_head_text);
                }

                // Made visible before its Y is read so the slide-in can be seen as soon as the
                // swipe starts.
                searchContainer.setVisibility(View.VISIBLE);

                // Resting positions are captured once, on the first swipe toward search, before
                // any view has been moved.
                if (topY < 0)
                {
                    topY = topButtons.getY();
                    searchY = searchContainer.getY();
                    headY = headText.getY();
                }

                // Worked example with head height 48, search height 56 and offset 0.5: the head
                // text moves 24 px above its rest, and the search bar sits 28 px below its rest,
                // reaching it at offset 1.
                if (offset > 0)
                {
                    final int headHeight = headText.getHeight();
                    final int buttonsHeight = topButtons.getHeight();
                    final int searchHeight = searchContainer.getHeight();
                    final float newHeadY = -headHeight * offset + headY;
                    final float newTopY = -buttonsHeight * offset + topY;
                    final float newSearchY = searchY + searchHeight - searchHeight * offset;
                    headText.setY(newHeadY);
                    topButtons.setY(newTopY);
                    searchContainer.setY(newSearchY);
                }
                else
                {
                    // An offset of 0 restores the captured positions, so settling back on the page
                    // undoes any partial slide.
                    headText.setY(headY);
                    topButtons.setY(topY);
                    searchContainer.setY(searchY);
                }
            }

            if (displayToggle == null)
            {
                displayToggle = (ImageView) findViewById(R.id.home_toggle_display);
            }

            //the display toggle only belongs to the features page
            if (sections != null && position < sections.length && sections[position].type == 0)
            {
                displayToggle.setVisibility(View.VISIBLE);

                // Resting Y of the toggle is captured on the first swipe that starts from the
                // features page.
                if (toggleY < 0)
                {
                    toggleY = displayToggle.getY();
                }

                // The toggle rises by its own height times the offset; with height 40 and offset
                // 0.75 it sits 30 px above its rest.
                if (offset > 0)
                {
                    final int height = displayToggle.getHeight();
                    displayToggle.setY(-height * offset + toggleY);
                }
                else
                {
                    displayToggle.setY(toggleY);
                }
            }
            else
            {
                // Hidden whenever the left page of the swipe is not features, which also covers
                // every other settled page.
                displayToggle.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Only page selection matters here; scroll progress is handled by statusListener.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrolled(final int position, final float offset, final int offsetPixels) {}

        @Override
        public void onPageSelected(final int position)
        {
            // Converts the selected index into a section type; an index outside sections leaves
            // currentPage unchanged.
            if (position >= 0 && sections != null && position < sections.length)
            {
                currentPage = sections[position].type;
            }

            // The getters at the end of the class derive colour, title and icon from currentPage,
            // so it is updated before the window style is refreshed.
            refreshWindowStyle();

            // Arriving on search with no query raises the keyboard; leaving search for any other
            // page hides it.
            if (currentPage == 4)
            {
                if (currentSearchTerm == null || currentSearchTerm.length() == 0)
                {
                    showKeyboard();
                }
            }
            else
            {
                hideKeyboard();
            }
        }

        @Override
        public void onPageScrollStateChanged(final int state) {}
    };

    /**
     * Bridge from the page fragments back to this activity; the adapter receives it in its
     * constructor and again through attachPagerListener on every resume.
     */
    private final BaseHomeFragment.HomeFragmentListener sectionListener = new BaseHomeFragment.HomeFragmentListener()
    {
        @Override
        public void onPlayPause()
        {
            togglePlayback();
        }

        @Override
        public void onNext()
        {
            skip(false);
        }

        @Override
        public void onPrevious()
        {
            skip(true);
        }

        @Override
        public void onSeek(final int seconds)
        {
            seekTo(seconds);
        }

        @Override
        public void onPowerOff()
        {
            confirmPowerOff();
        }

        @Override
        public void onAction(final byte action)
        {
            handleAction(action);
        }

        @Override
        public void onPlaylistSelected(final PlaylistStore.Playlist playlist, final int position)
        {
            playPlaylist(playlist, position);
        }

        @Override
        public void onQueueItemSelected(final int position)
        {
            openItem(position, true);
        }

        @Override
        public void onYouTubeVideoSelected(final JsonMapper.VideoItem video)
        {
            if (video != null)
            {
                // A single video is wrapped in a one-element list with section 0, so next and
                // previous in skipYouTube wrap back to the same video: index 0, length 1 gives 0
                // both ways.
                playYouTube((byte) 0, new JsonMapper.VideoItem[]{video}, 0);
            }
        }

        @Override
        public void onVimeoVideoSelected(final JsonMapper.VideoItem video)
        {
            if (video != null)
            {
                // Same as the video case above, with playback state stored in the Vimeo fields of
                // the app.
                playVimeo((byte) 0, new JsonMapper.VideoItem[]{video}, 0);
            }
        }

        @Override
        public void onFavouriteSelected(final MediaItemHelper.MediaItemGroup group, final int position)
        {
            // Section 3 marks the favourites page; together with 0 it allows local library lookups
            // and stores the music collection in playTracks.
            openGroupItem((byte) 3, group, position);
        }

        @Override
        public void onFeatureSelected(final MediaItemHelper.MediaItemGroup group, final int position)
        {
            // Section 0 marks the features page and is passed on to the play methods as the
            // playback mode.
            openGroupItem((byte) 0, group, position);
        }

        @Override
        public void onUsbDeviceSelected(final String device)
        {
            openUsbDevice(device);
        }

        @Override
        public void onDlnaHostSelected(final String host)
        {
            openDlnaHost(host);
        }

        @Override
        public void onCloudProviderSelected(final byte provider)
        {
            openCloudProvider(provider);
        }

        @Override
        public void onQueueCleared()
        {
            clearQueue();
        }

        @Override
        public void onSectionsChanged()
        {
            // Both section and content changes rebuild the whole pager and reset colours to the
            // features page.
            reloadSections();
        }

        @Override
        public void onContentChanged()
        {
            reloadSections();
        }

        @Override
        public void onCreatePlaylist(final String name)
        {
            createPlaylist(name);
        }

        @Override
        public void onProgressCallback(final NowPlayingHolder.ProgressCallback progressCallback)
        {
            // Replaces any earlier callback, so only the most recently registered card receives
            // progress events.
            callback = progressCallback;
        }

        @Override
        public void onColorSchemeCleared()
        {
            // A null scheme makes applyColorScheme animate the favourites header back to its
            // default deep-orange colours.
            applyColorScheme(null);
        }

        @Override
        public void onColorSchemeChanged(final ThumbnailCache.ColorScheme scheme)
        {
            applyColorScheme(scheme);
        }

        @Override
        public void onFavouritesSubStateChanged(final boolean open)
        {
            // Stored so applyPageColors and getNavColor keep the scheme's navigation colour while
            // the sub-view is open.
            favouritesSubOpen = open;
        }
    };

    private final View.OnClickListener clearSearchListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            // Emptying the field and refocusing it lets the user type a new query straight away.
            BackHandleEditText term = (BackHandleEditText) findViewById(R.id.activity_search_term);

            if (term != null)
            {
                term.setText("");
                term.requestFocus();
            }

            if (pagerAdapter != null)
            {
                // Search is always the last page built by buildSections, so the adapter refreshes
                // that page.
                pagerAdapter.refreshLastPage();
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            // Each element of upnpService.a().c() goes to onDeviceAdded before registryListener is
            // handed to a().a(...); onDeviceAdded skips devices the app already holds, so one
            // reported twice reaches the page only once.
            upnpService = (c) binder;

            for (l device : upnpService.a().c())
            {
                onDeviceAdded(device);
            }

            upnpService.a().a(registryListener);
            upnpService.b().b();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            // Cleared so onPause does not try to unregister the listener through a gone service.
            upnpService = null;
        }
    };

    private final a_2 registryListener = new a_2()
    {
        // Both overrides forward to methods that switch to the UI thread themselves before
        // touching the pager.
        @Override
        public void a(final d registry, final l device)
        {
            onDeviceAdded(device);
        }

        @Override
        public void b(final d registry, final l device)
        {
            onDeviceRemoved(device);
        }
    };

    /**
     * The ad is shown as soon as it finishes loading; showInterstitialAd re-checks the licence and
     * load state first.
     */
    private final AdListener adListener = new AdListener()
    {
        @Override
        public void onAdLoaded()
        {
            showInterstitialAd();
        }
    };

    /**
     * Routes service event codes onto the progress callback: 1003, 1012, 1043, 1055 and 1081 call
     * onRefresh, 1004, 1013, 1059 and 1085 call onProgress, and every other code is ignored.
     */
    @Override
    public void onServiceEvent(final int request, final Intent data)
    {
        switch (request)
        {
            case 1003: refreshProgress(); break;
            case 1004: updateProgress(); break;
            case 1012: refreshProgress(); break;
            case 1013: updateProgress(); break;
            case 1043: refreshProgress(); break;
            case 1055: refreshProgress(); break;
            case 1059: updateProgress(); break;
            case 1081: refreshProgress(); break;
            case 1085: updateProgress(); break;
        }
    }

    /**
     * Does nothing until a now-playing card has registered its callback.
     */
    private void refreshProgress()
    {
        if (callback != null)
        {
            callback.onRefresh();
        }
    }

    /**
     * Same null guard as refreshProgress, with onProgress as the call that is forwarded.
     */
    private void updateProgress()
    {
        if (callback != null)
        {
            callback.onProgress();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        // Read before the pages are built so the adapter is created with the stored layout; 2 when
        // nothing has been stored yet.
        displayType = (byte)new PreferenceStore(this).getInt("home_display_type", 2);

        if (savedInstanceState != null)
        {
            // Each value is restored only if its key is present, falling back to page 0, no search
            // results, no term and no colours.
            currentPage = savedInstanceState.containsKey("current_page") ? savedInstanceState.getByte("current_page") : (byte) 0;
            showingSearchResults = savedInstanceState.containsKey("showing_search_results") && savedInstanceState.getBoolean("showing_search_results");
            currentSearchTerm = savedInstanceState.containsKey("current_search_term") ? savedInstanceState.getString("current_search_term") : null;
            searchShowOnline = savedInstanceState.containsKey("current_search_show_online") && savedInstanceState.getBoolean("current_search_show_online");
            currentTopColor = savedInstanceState.containsKey("current_top_color") ? savedInstanceState.getInt("current_top_color") : 0;
            currentStatusColor = savedInstanceState.containsKey("current_status_color") ? savedInstanceState.getInt("current_status_color") : 0;
            currentNavColor = savedInstanceState.containsKey("current_navigation_color") ? savedInstanceState.getInt("current_navigation_color") : 0;
            favouritesSubOpen = savedInstanceState.containsKey("favourites_sub_state_is_open") && savedInstanceState.getBoolean("favourites_sub_state_is_open");

            // A record is decoded only when its key exists and holds a non-null string; otherwise
            // the field keeps null and onResume skips that page.
            if (savedInstanceState.containsKey("features_record"))
            {
                final String json = savedInstanceState.getString("features_record");

                if (json != null)
                {
                    featuresRecord = BaseHomeFragment.fromJson(json);
                }
            }

            if (savedInstanceState.containsKey("favourites_record"))
            {
                final String json = savedInstanceState.getString("favourites_record");

                if (json != null)
                {
                    favouritesRecord = BaseHomeFragment.fromJson(json);
                }
            }

            if (savedInstanceState.containsKey("playlists_record"))
            {
                final String json = savedInstanceState.getString("playlists_record");

                if (json != null)
                {
                    playlistsRecord = BaseHomeFragment.fromJson(json);
                }
            }

            if (savedInstanceState.containsKey("queue_record"))
            {
                final String json = savedInstanceState.getString("queue_record");

                if (json != null)
                {
                    queueRecord = BaseHomeFragment.fromJson(json);
                }
            }

            if (savedInstanceState.containsKey("search_record"))
            {
                final String json = savedInstanceState.getString("search_record");

                if (json != null)
                {
                    searchRecord = BaseHomeFragment.fromJson(json);
                }
            }
        }

        // Sections must exist before setUpPagerAndSearch, since setUpPager passes the array to the
        // adapter and reads its length.
        buildSections(true);
        setUpPagerAndSearch();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        LockableViewPager pager = (LockableViewPager) findViewById(R.id.home_view_pager);

        // Without the pager nothing beyond the superclass state is saved, so no page records
        // survive that recreation.
        if (pager != null)
        {
            final int selected = pager.getCurrentItem();

            // currentPage is re-derived from the pager so the saved type matches the page actually
            // shown.
            if (selected >= 0 && selected < sections.length)
            {
                currentPage = sections[selected].type;
                outState.putByte("current_page", currentPage);
            }

            outState.putBoolean("showing_search_results", showingSearchResults);
            outState.putString("current_search_term", currentSearchTerm);

            outState.putInt("current_top_color", currentTopColor);
            outState.putInt("current_status_color", currentStatusColor);
            outState.putInt("current_navigation_color", currentNavColor);

            outState.putBoolean("favourites_sub_state_is_open", favouritesSubOpen);

            if (pagerAdapter != null)
            {
                // Read from the adapter at save time so the restored search page shows the same
                // online or local results.
                searchShowOnline = pagerAdapter.isSearchShowingOnline();

                outState.putBoolean("current_search_show_online", searchShowOnline);

                // States are fetched by the page's current position, which indexOfSection works
                // out from each type.
                featuresRecord = pagerAdapter.getSavedState(indexOfSection((byte) 0));
                favouritesRecord = pagerAdapter.getSavedState(indexOfSection((byte) 3));
                playlistsRecord = pagerAdapter.getSavedState(indexOfSection((byte) 1));
                queueRecord = pagerAdapter.getSavedState(indexOfSection((byte) 2));
                searchRecord = pagerAdapter.getSavedState(indexOfSection((byte) 4));

                // Each record is stored only if it exists and converts to JSON; onCreate decodes
                // the same keys.
                if (featuresRecord != null)
                {
                    final JSONObject json = BaseHomeFragment.toJson(featuresRecord);

                    if (json != null)
                    {
                        outState.putString("features_record", json.toString());
                    }
                }

                if (favouritesRecord != null)
                {
                    final JSONObject json = BaseHomeFragment.toJson(favouritesRecord);

                    if (json != null)
                    {
                        outState.putString("favourites_record", json.toString());
                    }
                }

                if (playlistsRecord != null)
                {
                    final JSONObject json = BaseHomeFragment.toJson(playlistsRecord);

                    if (json != null)
                    {
                        outState.putString("playlists_record", json.toString());
                    }
                }

                if (queueRecord != null)
                {
                    final JSONObject json = BaseHomeFragment.toJson(queueRecord);

                    if (json != null)
                    {
                        outState.putString("queue_record", json.toString());
                    }
                }

                if (searchRecord != null)
                {
                    final JSONObject json = BaseHomeFragment.toJson(searchRecord);

                    if (json != null)
                    {
                        outState.putString("search_record", json.toString());
                    }
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        // The listener is removed before unbinding; an exception, such as unbinding a service that
        // was never bound, is caught and ignored.
        super.onPause();

        try
        {
            if (upnpService != null)
            {
                upnpService.a().b(registryListener);
            }

            unbindService(serviceConnection);
        }
        catch (Exception ex) {}
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Bound on every resume to pair with the unbind in onPause; onServiceConnected then feeds
        // existing devices and registers the listener.
        bindService(new Intent(this, AndroidUpnpServiceImpl.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // Styles the window for the restored or current page before the pager is checked for
        // changes.
        refreshWindowStyle();

        //finally add the pager listener
        attachPagerListener();

        //rebuild the pages if their set or their content changed
        final int newSectionCount = buildSections(false);
        // buildSections(false) only counts the pages the current data calls for. A count that
        // differs from the one stored on the app forces a rebuild, so pages appear or vanish when
        // playlists, the queue or favourites change while the activity is away.
        final int lastSectionCount = app.getPageCount();

        // Each flag also decides below whether its page reapplies saved state with a refresh: sync
        // for favourites, reload for queue, refresh for playlists.
        final boolean sync = app.consumeSync();
        final boolean reload = app.consumeReload();
        final boolean refresh = app.consumeRefresh();
        final boolean enableFeatures = app.isEnabled(101);

        // A now-playing card that no longer matches the playback state counts as a change, so the
        // features page is rebuilt with or without it.
        final boolean playbackChanged = pagerAdapter != null && pagerAdapter.hasNowPlayingCard() != isNowPlayingActive();

        // Any change in playback, the stored flags, the page count, or a stored guide not yet
        // shown rebuilds the pages.
        if (playbackChanged || sync || reload || refresh || newSectionCount != lastSectionCount || (app.hasStoredGuide() && !app.isGuideShown()))
        {
            // The guide term forces one rebuild on the first resume after a guide is stored.
            // markGuideShown then keeps that term false on later resumes.
            if (!app.isGuideShown() && app.hasStoredGuide()) app.markGuideShown();
            rebuildSections();
        }

        // Colours follow currentPage; if that page type no longer exists indexOfSection gives -1
        // and applyPageColors does nothing.
        applyPageColors(indexOfSection(currentPage));

        if (pagerAdapter != null)
        {
            if (featuresRecord != null)
            {
                // The features page refreshes only when setting 101 is on; search states are
                // reapplied without a refresh.
                pagerAdapter.applySavedState(indexOfSection((byte) 0), featuresRecord, enableFeatures);
            }

            if (favouritesRecord != null)
            {
                pagerAdapter.applySavedState(indexOfSection((byte) 3), favouritesRecord, sync);
            }

            if (playlistsRecord != null)
            {
                pagerAdapter.applySavedState(indexOfSection((byte) 1), playlistsRecord, refresh);
            }

            if (queueRecord != null)
            {
                pagerAdapter.applySavedState(indexOfSection((byte) 2), queueRecord, reload);
            }

            if (searchRecord != null)
            {
                pagerAdapter.applySavedState(indexOfSection((byte) 4), searchRecord, false);
            }
        }

        // Unlicensed users get an ad attempt on each resume, limited by the interval check in
        // loadInterstitialAd.
        if (!app.isLicensed()) loadInterstitialAd();

        //set to handle keyboard input
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Stores the status-bar height on the app as its top offset.
        if (app != null) app.setTopOffset(LayoutUtils.getStatusBarHeight(getResources()));
    }

    /**
     * True for active types 1, 2, 3, 4, 6 and 7 while the now-playing setting (101) is on. onResume
     * compares this with the adapter to detect a change in playback.
     */
    private boolean isNowPlayingActive()
    {
        if (app != null && app.isEnabled(101))
        {
            // Media types 0 and 5, and any other value, leave the card inactive.
            switch (app.getMediaType())
            {
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                case 7: return true;
            }
        }

        return false;
    }

    /**
     * Applies fixed colours for a pager index; a negative index or one past any of the arrays
     * changes nothing.
     */
    private void applyPageColors(final int selected)
    {
        if (selected >= 0)
        {
            final int[] tops = getTopColors();
            final int[] statuses = getStatusColors();
            final int[] navs = getNavColors();

            if (statuses != null && tops != null && sections != null && navs != null && selected < sections.length && selected < tops.length && selected < statuses.length && selected < navs.length)
            {
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_top_container);
                layout.setBackgroundColor(tops[selected]);
                setStatusBarColor2(statuses[selected]);

                // The favourites page with its sub-view open keeps the scheme's navigation colour
                // so it does not flash back to the default.
                if (sections[selected].type == 3 && favouritesSubOpen)
                {
                    setNavigationBarColor2(currentNavColor);
                }
                else
                {
                    setNavigationBarColor2(navs[selected]);
                }
            }
        }
    }

    /**
     * Returns the pager position of a section type, or -1 if that page is absent; with pages
     * features, queue, search, type 2 gives 1 and type 1 gives -1.
     */
    private int indexOfSection(final byte type)
    {
        if (sections != null)
        {
            final int count = sections.length;

            for (int i = 0; i < count; i++)
            {
                if (sections[i].type == type) return i;
            }
        }

        return -1;
    }

    private void attachPagerListener()
    {
        // Rebinds the fragment listener, so pages that kept an older listener reference report to
        // this activity again.
        if (pagerAdapter != null)
        {
            pagerAdapter.setListener(sectionListener);
        }
    }

    private void setUpPagerAndSearch()
    {
        // The pager is set up first so the search views it reveals exist before setUpSearch
        // configures them.
        setUpPager(false);
        setUpSearch();
    }

    @Override
    public void onBackPressed()
    {
        // Back goes first to the drawer, then to the visible page, and only if neither uses it
        // does it disconnect from the TV.
        boolean processed = false;

        if (isDrawerOpen())
        {
            closeDrawer();
            processed = true;
        }
        else
        {
            if (pagerAdapter != null)
            {
                // The page gets the press by its current position, letting it close an inner view
                // before the activity reacts.
                processed = pagerAdapter.handleBack(indexOfSection(currentPage));
            }
        }

        if (!processed)
        {
            // A stored "true" skips the dialog and disconnects straight away.
            if (new PreferenceStore(this).getString("home_auto_disconnect", "").equals("true"))
            {
                disconnect();
            }
            else
            {
                confirmDisconnect();
            }
        }
    }

    /**
     * Counts the pages current data calls for and, when rebuild is true, rebuilds sections; with
     * rebuild false the array is untouched, which lets onResume compare counts cheaply.
     */
    private int buildSections(final boolean rebuild)
    {
        final Resources r = getResources();
        final PlaylistStore.Playlist[] playlists = PlaylistStore.loadAll(this, (byte) 20, true);
        final boolean gotPlaylist = playlists != null && playlists.length > 0;
        final boolean gotQueue = (app.getQueueItem(0) != null);
        final boolean gotRecords = RecordStore.hasRecords(this);

        // Features and search are always present; a playlist makes 3, then queue and favourites
        // add one each, so all data present gives 5.
        int pages = 2;

        if (gotPlaylist) pages = 3;
        if (gotQueue) pages++;
        if (gotRecords) pages++;

        if (rebuild)
        {
            // Slots fill in order features, queue, playlists, favourites, search; with only
            // playlists stored, playlists takes 1 and search 2.
            sections = new HomeActivity.HomeSection[pages];

            sections[0] = new HomeActivity.HomeSection((byte) 0, ViewHelper.getColorCompat(r, R.color.positive_blue_grey), ViewHelper.getColorCompat(r, R.color.status_blue_grey), ViewHelper.getColorCompat(r, R.color.status_blue_grey), r.getString(R.string.features));

            int selected = 1;

            // The queue page appears when the app has a queue item at index 0.
            if (gotQueue)
            {
                sections[1] = new HomeActivity.HomeSection((byte) 2, ViewHelper.getColorCompat(r, R.color.primary_green), ViewHelper.getColorCompat(r, R.color.status_green), ViewHelper.getColorCompat(r, R.color.positive_green), r.getString(R.string.queue));
                selected = 2;
            }

            if (gotPlaylist)
            {
                sections[selected] = new HomeActivity.HomeSection((byte) 1, ViewHelper.getColorCompat(r, R.color.primary_blue), ViewHelper.getColorCompat(r, R.color.status_blue), ViewHelper.getColorCompat(r, R.color.positive_blue), r.getString(R.string.playlists));
                selected++;
            }

            if (gotRecords)
            {
                sections[selected] = new HomeActivity.HomeSection((byte) 3, ViewHelper.getColorCompat(r, R.color.primary_deep_orange), ViewHelper.getColorCompat(r, R.color.status_deep_orange), ViewHelper.getColorCompat(r, R.color.positive_deep_orange), r.getString(R.string.favourites));
                selected++;
            }

            // Search is placed in the last slot, which the search button and the clear listener
            // rely on.
            sections[selected] = new HomeActivity.HomeSection((byte) 4, ViewHelper.getColorCompat(r, R.color.app_black), ViewHelper.getColorCompat(r, R.color.status_black), ViewHelper.getColorCompat(r, R.color.positive_deep_grey), r.getString(R.string.search));
        }

        // The returned count is what onResume compares with the count stored by setUpPager.
        return pages;
    }

    /**
     * Unlike reloadSections, this keeps the current page selection and does not redo the search
     * setup or force features colours.
     */
    private void rebuildSections()
    {
        buildSections(true);
        setUpPager(true);
    }

    private void setUpPager(final boolean reset)
    {
        // Views are looked up each time because the pager and tabs are rebound on every rebuild.
        final LockableViewPager pager = (LockableViewPager) findViewById(R.id.home_view_pager);
        SlidingTabLayout layout = (SlidingTabLayout) findViewById(R.id.home_tabs);
        ImageView toggle = (ImageView) findViewById(R.id.home_toggle_display);
        ImageView searchButton = (ImageView) findViewById(R.id.activity_search_toggle);
        ImageView clearButton = (ImageView) findViewById(R.id.home_clear_search_button);

        // A new adapter is made only when there is none or a reset is asked for; otherwise the
        // existing one keeps its fragments and only the listeners are reattached.
        if (pagerAdapter == null || reset)
        {
            pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), sections, sectionListener);

            if (pager != null)
            {
                // The page count stored here is what onResume compares against; 5 stands in when
                // sections is null.
                app.setPageCount(sections != null ? sections.length : 5);
                pager.setAdapter(pagerAdapter);
                // The offscreen limit equals the page count, so every page stays alive and keeps
                // its state while swiping.
                pager.setOffscreenPageLimit(sections != null ? sections.length : 5);
                // The page is chosen by type, so a restored selection survives pages appearing or
                // vanishing.
                pager.setCurrentItem(indexOfSection(currentPage));
            }
        }

        // The tab strip gets the top colours for each page, including any favourites scheme in
        // effect.
        layout.setBackgroundColors(getTopColors());
        layout.setViewPager(pager);
        layout.setStatusChangeListener(statusListener);
        layout.setOnPageChangeListener(pageListener);

        //attach button listeners
        clearButton.setOnClickListener(clearSearchListener);

        toggle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                toggleDisplayType();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if (sections != null && pager != null)
                {
                    // Jumps to the last pager position, where buildSections always places search.
                    pager.setCurrentItem(sections.length - 1);
                }
            }
        });

        // The toggle icon is refreshed so it matches displayType after a rebuild.
        updateDisplayToggle();

        // Non-zero saved colours override page defaults, such as a favourites scheme restored
        // after recreation.
        if (currentTopColor != 0) ((RelativeLayout) findViewById(R.id.activity_top_container)).setBackgroundColor(currentTopColor);
        if (currentNavColor != 0) setNavigationBarColor2(currentNavColor);
    }

    private void updateDisplayToggle()
    {
        // The list icon is shown while the quilt layout (2) is active, and the quilt icon
        // otherwise.
        ImageView toggle = (ImageView) findViewById(R.id.home_toggle_display);

        if (toggle != null)
        {
            toggle.setImageResource(displayType == 2 ? R.drawable.display_list : R.drawable.display_quilt);
        }
    }

    private void toggleDisplayType()
    {
        // Nothing changes before the adapter exists, keeping preference and pages in step.
        if (pagerAdapter != null)
        {
            // Flips between 2 and 1; any other stored value becomes 2.
            displayType = displayType == 2 ? (byte) 1 : (byte) 2;
            new PreferenceStore(this).putInt("home_display_type", displayType);
            updateDisplayToggle();
            pagerAdapter.setDisplayType(displayType);
        }
    }

    /**
     * Builds one status colour per page; favourites uses the darkened scheme primary while a
     * scheme is set, and a null sections array gives null.
     */
    private int[] getStatusColors()
    {
        int[] statuses;

        if (sections != null)
        {
            final int len = sections.length;
            statuses = new int[len];

            for (int i = 0; i < len; i++)
            {
                if (sections[i].type == 3 && themeColors != null)
                {
                    statuses[i] = ColorUtils.darken(themeColors.primaryColor);
                }
                else
                {
                    statuses[i] = sections[i].statusColor;
                }
            }
        }
        else
        {
            statuses = null;
        }

        return statuses;
    }

    /**
     * Same rule as getStatusColors for the header, using the scheme primary colour unchanged.
     */
    private int[] getTopColors()
    {
        int[] tops;

        if (sections != null)
        {
            final int len = sections.length;
            tops = new int[len];

            for (int i = 0; i < len; i++)
            {
                if (sections[i].type == 3 && themeColors != null)
                {
                    tops[i] = themeColors.primaryColor;
                }
                else
                {
                    tops[i] = sections[i].topColor;
                }
            }
        }
        else
        {
            tops = null;
        }

        return tops;
    }

    /**
     * Same rule for the navigation bar, using the darkened scheme positive colour.
     */
    private int[] getNavColors()
    {
        int[] navs;

        if (sections != null)
        {
            final int len = sections.length;
            navs = new int[len];

            for (int i = 0; i < len; i++)
            {
                if (sections[i].type == 3 && themeColors != null)
                {
                    navs[i] = ColorUtils.darken(themeColors.positiveColor);
                }
                else
                {
                    navs[i] = sections[i].navColor;
                }
            }
        }
        else
        {
            navs = null;
        }

        return navs;
    }

    /**
     * Flips the stored pause flag for the active media and sends the matching command; types 1, 5
     * and others send nothing.
     */
    private void togglePlayback()
    {
        if (app != null)
        {
            final byte type = app.getMediaType();
            boolean isPaused;

            switch (type)
            {
                case 2:
                    // The new state is the inverse of the stored one; a playing video gives
                    // isPaused true, sends VIDEO_PAUSE and stores paused.
                    isPaused = !app.isVideoPaused();
                    ControlSender sender = new ControlSender("VIDEO", app);
                    sender.sendCommand(isPaused ? "VIDEO_PAUSE" : "VIDEO_RESUME");
                    app.setVideoPaused(isPaused);
                    break;
                case 3:
                    isPaused = !app.isMusicPaused();
                    sender = new ControlSender("AUDIO", app);
                    sender.sendCommand(isPaused ? "AUDIO_PAUSE" : "AUDIO_RESUME");
                    app.setMusicPaused(isPaused);
                    break;
                case 4:
                    isPaused = !app.isSlideshowPaused();
                    sender = new ControlSender("SLIDESHOW", app);
                    sender.sendCommand(isPaused ? "PAUSE_SLIDESHOW" : "RESUME_SLIDESHOW");
                    app.setSlideshowPaused(isPaused);

                    break;
                case 6:
                    isPaused = !app.isYouTubePaused();
                    sender = new ControlSender("YOUTUBE", app);
                    sender.sendCommand(isPaused ? "PAUSE_VIDEO" : "RESUME_VIDEO");
                    app.setYouTubePaused(isPaused);
                    break;
                case 7:
                    isPaused = !app.isVimeoPaused();
                    sender = new ControlSender("VIMEO", app);
                    sender.sendCommand(isPaused ? "PAUSE_VIDEO" : "RESUME_VIDEO");
                    app.setVimeoPaused(isPaused);
                    break;
            }
        }
    }

    //next and previous buttons for whatever is currently playing
    private void skip(final boolean previous)
    {
        if (app != null)
        {
            switch (app.getMediaType())
            {
                case 2: skipVideo(previous); break;
                case 3: skipAudio(previous); break;
                case 4: skipSlide(previous); break;
                case 6: skipYouTube(previous); break;
                case 7: skipVimeo(previous); break;
            }

            // The card is refreshed after every skip request, even for a media type no branch
            // handles.
            if (callback != null)
            {
                callback.onRefresh();
            }
        }
    }

    private void skipYouTube(final boolean previous)
    {
        if (app != null)
        {
            // Mode selects the list being played: 0 and 3 the app's items, 2 the queue, 1 the
            // source list; any other mode leaves videos null and nothing happens.
            final byte type = app.getYouTubeMode();
            JsonMapper.VideoItem videos[] = null;

            switch (type)
            {
                case 0:
                case 3: videos = app.getYouTubeItems(); break;
                case 2: videos = app.getYouTubeQueue(); break;
                case 1: videos = app.getYouTubeSource(); break;
            }

            if (videos != null)
            {
                int index = app.getYouTubeIndex();

                // Skipping wraps around: with 5 videos, previous from 0 gives 4 and next from 4
                // gives 0.
                if (previous)
                {
                    if (index > 0)
                    {
                        index--;
                    }
                    else
                    {
                        index = videos.length - 1;
                    }
                }
                else
                {
                    if (index + 1 < videos.length)
                    {
                        index++;
                    }
                    else
                    {
                        index = 0;
                    }
                }

                // Guards against an empty list, where previous from 0 would give -1.
                if (index >= 0 && index < videos.length)
                {
                    playYouTubeEntry(videos, type, index);
                }
            }
        }
    }

    private void playYouTubeIndex(final int position)
    {
        // The index is stored before playing so skips and the now-playing card read the new
        // position.
        app.setYouTubeIndex(position);
        app.playYouTubeIndex(position);
    }

    /**
     * The Vimeo index is stored before the video at it is played, as playVimeo does for its start
     * index.
     */
    private void playVimeoIndex(final int position)
    {
        app.setVimeoIndex(position);
        app.playVimeoIndex(position);
    }

    /**
     * Modes 0 and 3 play by index; for queue (2) and source (1), an entry with extra data is
     * matched to the app's own list by its state and extra, and one without extra also plays by
     * index.
     */
    private void playYouTubeEntry(final JsonMapper.VideoItem[] videos, final byte type, final int position)
    {
        if (videos != null)
        {
            if (type != 0 && type != 3)
            {
                if (type == 2)
                {
                    if (videos.length > 0 && position >= 0 && position < videos.length)
                    {
                        if (videos[position].extra != null)
                        {
                            final int index = app.indexOfItem(videos[position].state, videos[position].extra);
                            // A queue entry is started through the app's queue by its matched
                            // index.
                            app.prepareQueueItem(index, true);
                        }
                        else
                        {
                            playYouTubeIndex(position);
                        }
                    }
                }
                else if (type == 1)
                {
                    if (videos.length > 0 && position >= 0 && position < videos.length)
                    {
                        if (videos[position].extra != null)
                        {
                            final int index = app.indexOfSourceItem(videos[position].state, videos[position].extra);
                            final Context ctx = this;

                            Runnable task = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (app != null)
                                    {
                                        app.playSourceItem(ctx, index, true, false);
                                    }
                                }
                            };

                            // playSourceItem runs on a one-off single-thread executor; shutdown
                            // lets the queued task finish and then ends the thread.
                            ExecutorService pool = Executors.newSingleThreadExecutor();
                            pool.execute(task);
                            pool.shutdown();
                        }
                        else
                        {
                            playYouTubeIndex(position);
                        }
                    }
                }
            }
            else
            {
                playYouTubeIndex(position);
            }
        }
    }

    private void skipVimeo(final boolean previous)
    {
        if (app != null)
        {
            // Same mode-to-list mapping and wrap-around as skipYouTube, using the Vimeo fields of
            // the app.
            final byte type = app.getVimeoMode();
            JsonMapper.VideoItem videos[] = null;

            switch (type)
            {
                case 0:
                case 3: videos = app.getVimeoItems(); break;
                case 2: videos = app.getVimeoQueue(); break;
                case 1: videos = app.getVimeoSource(); break;
            }

            if (videos != null)
            {
                int index = app.getVimeoIndex();

                if (previous)
                {
                    if (index > 0)
                    {
                        index--;
                    }
                    else
                    {
                        index = videos.length - 1;
                    }
                }
                else
                {
                    if (index + 1 < videos.length)
                    {
                        index++;
                    }
                    else
                    {
                        index = 0;
                    }
                }

                if (index >= 0 && index < videos.length)
                {
                    playVimeoEntry(videos, type, index);
                }
            }
        }
    }

    /**
     * Mirrors playYouTubeEntry: queue and source entries with extra data are matched into the
     * app's lists, everything else plays by index.
     */
    private void playVimeoEntry(final JsonMapper.VideoItem[] videos, final byte type, final int position)
    {
        if (videos != null)
        {
            if (type != 0 && type != 3)
            {
                if (type == 2)
                {
                    if (videos.length > 0 && position >= 0 && position < videos.length)
                    {
                        if (videos[position].extra != null)
                        {
                            final int index = app.indexOfItem(videos[position].state, videos[position].extra);
                            app.prepareQueueItem(index, true);
                        }
                        else
                        {
                            playVimeoIndex(position);
                        }
                    }
                }
                else if (type == 1)
                {
                    if (videos.length > 0 && position >= 0 && position < videos.length)
                    {
                        if (videos[position].extra != null)
                        {
                            final int index = app.indexOfSourceItem(videos[position].state, videos[position].extra);
                            final Context ctx = this;

                            Runnable task = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (app != null)
                                    {
                                        app.playSourceItem(ctx, index, true, false);
                                    }
                                }
                            };

                            ExecutorService pool = Executors.newSingleThreadExecutor();
                            pool.execute(task);
                            pool.shutdown();
                        }
                        else
                        {
                            playVimeoIndex(position);
                        }
                    }
                }
            }
            else
            {
                playVimeoIndex(position);
            }
        }
    }

    private void skipAudio(final boolean previous)
    {
        if (app != null)
        {
            // For the source mode (1) the collection is rebuilt from the source list on each skip.
            final byte type = app.getMusicMode();
            MediaQuery.Collection collection = null;

            switch (type)
            {
                case 0:
                case 3: collection = app.getMusicCollection(); break;
                case 2: collection = app.getMusicQueue(); break;
                case 1: collection = app.buildMusicSource(this, true); break;
            }

            if (collection != null && collection.items != null)
            {
                // The position comes from the collection itself, not from an app-wide index, and
                // wraps like the video lists.
                int index = collection.currentIndex;

                if (previous)
                {
                    if (index > 0)
                    {
                        index--;
                    }
                    else
                    {
                        index = collection.items.length - 1;
                    }
                }
                else
                {
                    if (index + 1 < collection.items.length)
                    {
                        index++;
                    }
                    else
                    {
                        index = 0;
                    }
                }

                // When the app was handed the whole collection, the TV is told to step forward or
                // back instead of being given a track.
                final boolean requery = playAudioEntry(collection, type, index);

                if (requery)
                {
                    final ControlSender sender = new ControlSender("AUDIO", app);
                    sender.sendCommand(previous ? "AUDIO_GO_BACK" : "AUDIO_GO_FORWARD");
                }
            }
        }
    }

    /**
     * Returns true when the app was handed the whole collection. In that case the caller still has
     * to tell the TV to step forward or back. collection.currentIndex is updated first, so the stored
     * collection already points at the new track. An out-of-range position changes nothing and
     * returns false.
     */
    private boolean playAudioEntry(final MediaQuery.Collection collection, final byte type, final int position)
    {
        boolean forceRequery = false;

        if (collection != null && collection.items != null && position >= 0 && position < collection.items.length)
        {
            // Written before any branch so the collection handed to setMusicCollection already
            // points at the new track.
            collection.currentIndex = position;

            if (type != 0 && type != 3)
            {
                if (type == 2)
                {
                    // A queue or source track without a section key cannot be matched into the
                    // app's lists, so the whole collection is handed over instead.
                    if (collection.items[position].sectionKey == null)
                    {
                        forceRequery = true;
                    }
                }
                else if (type == 1)
                {
                    if (collection.items[position].sectionKey == null)
                    {
                        forceRequery = true;
                    }
                }
            }
            else
            {
                // Library modes 0 and 3 always hand over the whole collection.
                forceRequery = true;
            }

            if (forceRequery)
            {
                app.setMusicCollection(collection);
            }
            else
            {
                if (type == 2)
                {
                    // A matched queue track is started through the app's queue, like queue videos.
                    final int index = app.indexOfItem(collection.items[position].kind, collection.items[position].sectionKey);
                    app.prepareQueueItem(index, true);
                }
                else if (type == 1)
                {
                    final int index = app.indexOfSourceItem(collection.items[position].kind, collection.items[position].sectionKey);
                    final Context ctx = this;

                    Runnable task = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (app != null)
                            {
                                app.playSourceItem(ctx, index, true, false);
                            }
                        }
                    };

                    ExecutorService pool = Executors.newSingleThreadExecutor();
                    pool.execute(task);
                    pool.shutdown();
                }
            }
        }

        return forceRequery;
    }

    /**
     * Library (0 and 3) and playlist (1) sources reset the queue-driven repeat mode to 0 before
     * skipping; the queue source leaves it unchanged. An empty or missing list does nothing.
     */
    private void skipVideo(final boolean previous)
    {
        if (app != null)
        {
            byte source = app.getVideoMode();
            MediaItem items[] = null;

            // Mode selects the list: 0 and 3 the app's media items, 2 the queue, 1 a list rebuilt
            // from the source; any other mode leaves items null and nothing happens.
            switch (source)
            {
                case 0:
                case 3:
                    items = app.getMediaItems();
                    app.setRepeatMode((byte) 0);
                    break;
                case 2: items = app.getVideoQueue(); break;
                case 1:
                    items = app.buildVideoSource(this);
                    app.setRepeatMode((byte) 0);
                    break;
            }

            if (items != null && items.length > 0)
            {
                // The position comes from the app's playback index; with 3 items, previous from 0
                // gives 2 and next from 2 gives 0.
                final int index = app.getPlaybackIndex();
                int next;

                if (previous)
                {
                    next = (index > 0) ? index - 1 : items.length - 1;
                }
                else
                {
                    next = (index + 1 < items.length) ? index + 1 : 0;
                }

                playVideoEntry(items, source, next);
            }
        }
    }

    /**
     * Queue and source entries with a link are matched into the app's lists by flags and link;
     * library entries and entries without a link play by index.
     */
    private void playVideoEntry(final MediaItem[] items, final byte source, final int next)
    {
        if (source != 0 && source != 3)
        {
            if (source == 2)
            {
                if (items != null && items.length > 0 && next >= 0 && next < items.length)
                {
                    if (items[next].link != null)
                    {
                        final int index = app.indexOfItem(items[next].flags, items[next].link);
                        app.prepareQueueItem(index, true);
                    }
                    else
                    {
                        playVideoIndex(next);
                    }
                }
            }
            else if (source == 1)
            {
                if (items != null && items.length > 0 && next >= 0 && next < items.length)
                {
                    if (items[next].link != null)
                    {
                        final int index = app.indexOfSourceItem(items[next].flags, items[next].link);
                        final Context ctx = this;

                        Runnable task = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (app != null)
                                {
                                    // Runs off the main thread on a one-off executor, as in the
                                    // other source branches.
                                    app.playSourceItem(ctx, index, true, false);
                                }
                            }
                        };

                        ExecutorService pool = Executors.newSingleThreadExecutor();
                        pool.execute(task);
                        pool.shutdown();
                    }
                    else
                    {
                        playVideoIndex(next);
                    }
                }
            }
        }
        else
        {
            playVideoIndex(next);
        }
    }

    private void playVideoIndex(final int position)
    {
        if (app != null)
        {
            // Plays the index in the app's current media items.
            app.playVideoAt(position, true);
        }
    }

    /**
     * Sends an absolute position in seconds as a decimal string, e.g. 90 gives "90"; slideshows
     * and other media types ignore seeks.
     */
    private void seekTo(final int seconds)
    {
        if (app != null)
        {
            final ControlSender sender;

            switch (app.getMediaType())
            {
                case 2:
                    sender = new ControlSender("VIDEO", app);
                    sender.sendCommandWithParam("VIDEO_SET_TIME", Integer.toString(seconds));
                    break;
                case 3:
                    sender = new ControlSender("AUDIO", app);
                    sender.sendCommandWithParam("AUDIO_SET_TIME", Integer.toString(seconds));
                    break;
                case 6:
                    sender = new ControlSender("YOUTUBE", app);
                    sender.sendCommandWithParam("SEEK_TO", Integer.toString(seconds));
                    break;
                case 7:
                    sender = new ControlSender("VIMEO", app);
                    sender.sendCommandWithParam("SEEK_TO", Integer.toString(seconds));
                    break;
            }
        }
    }

    private void skipSlide(final boolean previous)
    {
        if (app != null)
        {
            SlideshowData data = app.getSlideshow();

            // A missing or empty slideshow does nothing, so the index arithmetic below always has
            // at least one image.
            if (data != null && data.images != null && data.images.length > 0)
            {
                final int offset = app.getSlideshowIndex();
                final int length = data.images.length;
                int slide;

                if (previous)
                {
                    // Wraps like the other skips: 4 images, previous from 0 gives 3.
                    slide = (offset > 0) ? offset - 1 : data.images.length - 1;
                }
                else
                {
                    slide = (offset + 1 < data.images.length) ? offset + 1 : 0;
                }

                if (slide >= 0 && slide < length)
                {
                    // App state is updated before the command is sent so the card shows the new
                    // slide's name and size at once.
                    app.setSlideshowIndex(slide);
                    // The title is the file name only, e.g. "/pictures/trip/beach.jpg" gives
                    // "beach.jpg".
                    app.setNowPlayingTitle(new File(data.images[slide].path).getName());
                    final int[] entries = new int[2];
                    entries[0] = data.images[slide].width;
                    entries[1] = data.images[slide].height;
                    app.setImageSizes(entries);
                    ControlSender sender = new ControlSender("SLIDESHOW", app);
                    // The TV receives the new slide index as a decimal string.
                    sender.sendCommandWithParam("SET_SLIDESHOW_INDEX", Integer.toString(slide));
                }
            }
        }
    }

    private void clearQueue()
    {
        // Clearing the queue removes the queue page, so the pages are rebuilt straight after.
        app.clearQueue();
        reloadSections();
    }

    private void reloadSections()
    {
        // Nulling the adapter forces setUpPager to create a new one from the rebuilt sections.
        pagerAdapter = null;
        buildSections(true);
        setUpPagerAndSearch();
        // Colours are set for pager index 0, which buildSections always fills with features.
        applyPageColors(0); //set to features
    }

    private void createPlaylist(final String name)
    {
        // A null or empty name creates nothing.
        if (name != null && name.length() > 0)
        {
            // The playlist is filled from a copy of the current queue.
            PlaylistStore.createWithEntries(this, name, app.copyQueue(), (byte) 0);
        }
    }

    /**
     * Animates the header and bars between the favourites page's default deep-orange colours and a
     * scheme's colours.
     */
    private void applyColorScheme(final ThumbnailCache.ColorScheme scheme)
    {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_top_container);
        Resources r = getResources();
        int topColor = ViewHelper.getColorCompat(r, R.color.primary_deep_orange);
        int statusColor = ViewHelper.getColorCompat(r, R.color.status_deep_orange);
        int navColor = ViewHelper.getColorCompat(r, R.color.positive_deep_orange);

        if (scheme == null)
        {
            // A null scheme after an earlier one animates from the old scheme back to the
            // defaults; with no earlier scheme the header is simply set to the default.
            if (themeColors != null)
            {
                currentNavColor = navColor;
                Animations.actionColoring(this, layout, hasBottomPanel(), themeColors.primaryColor, ColorUtils.darken(themeColors.primaryColor), ColorUtils.scaleBrightness(themeColors.primaryColor, 0.5f), topColor, statusColor, navColor, uiTheme.shortAnimTime, uiTheme);
            }
            else
            {
                layout.setBackgroundColor(topColor);
            }
        }
        else
        {
            // The scheme's navigation colour is its primary at half brightness, stored so
            // applyPageColors can keep it while the sub-view is open.
            currentNavColor = ColorUtils.scaleBrightness(scheme.primaryColor, 0.5f);
            // A new scheme is always animated from the default colours, even if another scheme was
            // showing.
            Animations.actionColoring(this, layout, hasBottomPanel(), topColor, statusColor, navColor, scheme.primaryColor, ColorUtils.darken(scheme.primaryColor), currentNavColor, uiTheme.shortAnimTime, uiTheme);
        }

        // Stored last, so the null branch above can still read the previous scheme.
        themeColors = scheme;
    }

    private void setUpSearch()
    {
        BackHandleEditText editText = (BackHandleEditText) findViewById(R.id.activity_search_term);

        if (editText != null)
        {
            Resources r = getResources();
            // The hint is built from two string resources, one inserted into the other.
            editText.setHint(r.getString(R.string.search_name, r.getString(R.string.everywhere)));

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
                {
                    // Enter or a Done, Go or Next action submits; returning false lets the
                    // editor's own handling of the action still run.
                    if (event != null || actionId >= 0)
                    {
                        int code = event != null ? event.getKeyCode() : -1;

                        if (code == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT)
                        {
                            submitSearch();
                        }
                    }

                    return false;
                }
            });

            TextView resultText = (TextView) findViewById(R.id.activity_search_result_text);

            // Only one of the edit field and the result label is visible, depending on whether
            // results are being shown.
            editText.setVisibility(showingSearchResults ? View.GONE : View.VISIBLE);
            resultText.setVisibility(showingSearchResults ? View.VISIBLE : View.GONE);

            if (currentSearchTerm != null)
            {
                resultText.setText(currentSearchTerm);
            }
        }
    }

    private void showKeyboard()
    {
        BackHandleEditText term = (BackHandleEditText) findViewById(R.id.activity_search_term);

        if (term != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED asks for the keyboard even if the field does not yet have focus.
            imm.showSoftInput(term, InputMethodManager.SHOW_FORCED);
        }
    }

    private void hideKeyboard()
    {
        BackHandleEditText term = (BackHandleEditText) findViewById(R.id.activity_search_term);

        if (term != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(term.getWindowToken(), 0);
        }
    }

    private void submitSearch()
    {
        BackHandleEditText term = (BackHandleEditText) findViewById(R.id.activity_search_term);

        if (term != null)
        {
            // Empty text is still submitted, setting currentSearchTerm to "", so returning to
            // search raises the keyboard again.
            String text = term.getText().toString();

            if (text.length() > 0)
            {
                // The field is cleared and the query moved to the result label only when something
                // was typed.
                term.setText("");
                ((TextView) findViewById(R.id.activity_search_result_text)).setText(text);
            }

            currentSearchTerm = text;

            onSearchSubmitted(text);
            hideKeyboard();
        }
    }

    @Override
    protected void onSearchSubmitted(final String term)
    {
        // The query goes to the last page, which is search, with false as the second argument.
        if (pagerAdapter != null)
        {
            pagerAdapter.applyLastPageQuery(term, false);
        }
    }

    private void confirmDisconnect()
    {
        // The layout supplies a checkbox that, when ticked, skips this dialog on later Back
        // presses.
        View contentView = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dont_ask_again, (RelativeLayout) findViewById(R.id.activity_root), false);
        final CheckBox dontAsk = (CheckBox) contentView.findViewById(R.id.generic_dont_ask);
        final PreferenceStore prefs = new PreferenceStore(this);
        final Resources r = getResources();

        new AlertDialog.Builder(this).setTitle(r.getString(R.string.disconnect)).
            setMessage(r.getString(R.string.disconnect_from_tv)).
            setIcon(R.drawable.warning_dark).
            setView(contentView).
            setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The choice is stored only when the user confirms, so tapping No keeps
                    // asking.
                    if (dontAsk != null && dontAsk.isChecked())
                    {
                        prefs.putString("home_auto_disconnect", "true");
                    }

                    disconnect();
                }
            }).
            setNegativeButton(android.R.string.no, null).show();
    }

    private void disconnect()
    {
        // the TV waits to be picked again, as Back on the pairing screen tells it
        final NetworkUtils.DeviceProfile profile = app.getConnectionInfo();

        // The host state is set while the profile is still available, since its reference is
        // cleared a few lines later.
        if (profile != null)
        {
            final JSONObject wait = new JSONObject();

            try
            {
                wait.put("command", "WAIT");
            }
            catch (JSONException e) {}

            app.setHostState(profile.reference, wait);
        }

        // Session, connection, playback and queue state on the app are all reset before returning
        // to the connection screen.
        app.clearSession();
        app.setInputSources(null);
        app.setMediaType((byte) 0);
        app.setConnectionInfo(null);
        app.setBluRay(false);
        app.setSlideshowPaused(false);
        app.setChannelCount(0);
        app.setSchedule(null);
        app.setInputSources(null);
        app.resetState();
        app.clearQueue();

        //clear skydrive buffer here
        File cache = getApplicationContext().getExternalCacheDir();

        try
        {
            // A missing file is skipped and any error deleting it is ignored.
            File file = new File(cache, "skydrive.buff");

            if (file.exists()) file.delete();
        }
        catch (Exception ex) {}

        // The shutdown command is sent after the app's state has been reset.
        final ControlSender sender = new ControlSender("SYSTEM", app);
        sender.sendCommandWithParam("SHUTDOWN", "");

        startActivity(new Intent(this, ConnectionActivity.class));
        // Finishing the activity keeps Back on the connection screen from returning here.
        finish();
    }

    private void confirmPowerOff()
    {
        final PreferenceStore preference = new PreferenceStore(this);
        // A stored "true" powers off without asking.
        final String result = preference.getString("home_auto_power_off", "");

        if (result != null && result.equals("true"))
        {
            powerOff();
        }
        else
        {
            View contentView = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dont_ask_again, (RelativeLayout) findViewById(R.id.activity_root), false);
            final CheckBox dontAsk = (CheckBox) contentView.findViewById(R.id.generic_dont_ask);
            final Resources r = getResources();
            final PreferenceStore prefs = new PreferenceStore(this);

            new AlertDialog.Builder(this).setTitle(r.getString(R.string.power_off)).
                    setMessage(r.getString(R.string.power_off_device)).
                    setIcon(android.R.drawable.ic_dialog_alert).
                    setView(contentView).
                    setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // As with disconnect, the choice is stored only on confirmation.
                            if (dontAsk != null && dontAsk.isChecked())
                            {
                                prefs.putString("home_auto_power_off", "true");
                            }

                            powerOff();
                        }
                    }).
                    setNegativeButton(android.R.string.no, null).show();
        }
    }

    private void powerOff()
    {
        // The profile is captured before disconnect clears it, and handed to the task.
        final NetworkUtils.DeviceProfile profile = app.getConnectionInfo();

        if (profile != null)
        {
            PowerOffTask task = new PowerOffTask(profile);
            ExecutorService pool = Executors.newSingleThreadExecutor();
            pool.execute(task);
            pool.shutdown();
        }

        // disconnect runs straight away and does not wait for the power-off packets to be sent.
        disconnect();
    }

    private void openUsbBrowser()
    {
        final NetworkUtils.DeviceProfile info = app.getConnectionInfo();

        // Opens the USB browser only when the connected TV reports at least one browser entry;
        // otherwise a toast says no USB is available.
        if (info != null && info.browserEntries != null && info.browserEntries.length > 0)
        {
            Intent usbIntent = new Intent(this, USBBrowserActivity.class);
            startActivity(usbIntent);
        }
        else
        {
            final Resources r = getResources();
            ToastHelper.show(this, r.getString(R.string.home_no_usb));
        }
    }

    private void openUsbDevice(final String device)
    {
        // A named device opens directly in the browser; null falls back to the checked open of the
        // plain browser.
        if (device != null)
        {
            Intent usbIntent = new Intent(this, USBBrowserActivity.class);
            usbIntent.putExtra("usb:opendevice", device);
            startActivity(usbIntent);
        }
        else
        {
            openUsbBrowser();
        }
    }

    private void openDlnaHost(final String data)
    {
        if (data != null)
        {
            // The saved browse state is cleared so the network browser starts at the chosen host.
            app.saveBrowseState(null);
            Intent dlnaIntent = new Intent(this, NetworkBrowserActivity.class);
            dlnaIntent.putExtra("dlna:openhost", data);
            startActivity(dlnaIntent);
        }
        else
        {
            // A null host opens the network browser at its start, through action 14.
            handleAction((byte) 14);
        }
    }

    private void openCloudProvider(final byte type)
    {
        // Providers 0 and 2 open directly; any other value opens the cloud browser without a
        // provider via action 5.
        if (type == 0 || type == 2)
        {
            Intent cloudIntent = new Intent(this, CloudBrowserActivity.class);
            cloudIntent.putExtra("cloud:openprovider", type);
            startActivity(cloudIntent);
        }
        else
        {
            handleAction((byte) 5);
        }
    }

    /**
     * The playlist is stored on the app first. playSourceItem then runs on a background thread, and
     * the item is started back on the thread that created the Handler. A null playlist or an
     * out-of-range position does nothing.
     */
    private void playPlaylist(final PlaylistStore.Playlist playlist, final int position)
    {
        if (playlist != null && playlist.entries != null && position >= 0 && position < playlist.entries.length)
        {
            app.setSourceList(playlist);

            // Created on the calling thread so the result is handled back there after
            // playSourceItem finishes in the background.
            final Handler handler = new Handler();
            final Context ctx = this;

            //the playlist is loaded off the main thread, then the item is started on it
            Runnable task = new Runnable()
            {
                @Override
                public void run()
                {
                    if (app != null)
                    {
                        final AppSectionsState.ItemRecord result = app.playSourceItem(ctx, position, true, true);

                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                openSection(result, playlist.entries[position], position, false);
                            }
                        });
                    }
                }
            };

            ExecutorService pool = Executors.newSingleThreadExecutor();
            pool.execute(task);
            pool.shutdown();
        }
    }

    private void openGuide(final byte action, final String filePath)
    {
        // Action 20 opens with operation 2 and action 19 with operation 1; a null path or any
        // other action opens the guide browser plainly via action 2.
        if (filePath != null && (action == 19 || action == 20))
        {
            final int type = action == 20 ? 2 : 1;

            Intent guideIntent = new Intent(this, GuideExplorerActivity.class);
            guideIntent.putExtra("guide:operation", (byte) type);
            guideIntent.putExtra("guide:reference", filePath);
            startActivity(guideIntent);
        }
        else
        {
            handleAction((byte) 2);
        }
    }

    /**
     * Actions 9, 11 and 10 map to operations 1, 2 and 3; any other action opens the screen without
     * extras, and a null results string opens nothing.
     */
    private void openYouTube(final byte action, final String results, final String title)
    {
        if (results != null)
        {
            int source = 0;

            if (action == 9)
            {
                source = 1;
            }
            else if (action == 11)
            {
                source = 2;
            }
            else if (action == 10)
            {
                source = 3;
            }

            Intent youtubeIntent = new Intent(this, YouTubeActivity.class);

            if (source != 0)
            {
                youtubeIntent.putExtra("hqcp:operation", (byte) source);
                youtubeIntent.putExtra("hqcp:reference", results);
                youtubeIntent.putExtra("hqcp:title", title);
            }

            startActivity(youtubeIntent);
        }
    }

    /**
     * Actions 13, 14 and 15 map to operations 1, 4 and 5; other actions open the screen without
     * extras, and null results open nothing.
     */
    private void openVimeo(final byte action, final String results, final String title)
    {
        if (results != null)
        {
            int source = 0;

            if (action == 13)
            {
                source = 1;
            }
            else if (action == 14)
            {
                source = 4;
            }
            else if (action == 15)
            {
                source = 5;
            }

            Intent vimeoIntent = new Intent(this, VimeoActivity.class);

            if (source != 0)
            {
                vimeoIntent.putExtra("hqcp:operation", (byte) source);
                vimeoIntent.putExtra("hqcp:reference", results);
                vimeoIntent.putExtra("hqcp:title", title);
            }

            startActivity(vimeoIntent);
        }
    }

    private void playYouTube(final byte section, final JsonMapper.VideoItem[] videos, final int startIndex)
    {
        // An empty list or out-of-range start index does nothing.
        if (videos != null && startIndex >= 0 && startIndex < videos.length)
        {
            // Mode, index and items are stored before playing so skipYouTube later walks the same
            // list.
            app.setYouTubeMode(section);
            app.setYouTubeIndex(startIndex);
            app.setYouTubeItems(videos);
            app.playYouTubeIndex(startIndex);

            BaseHQCPPlayerActivity.PlaybackSession session = new BaseHQCPPlayerActivity.PlaybackSession();
            session.viewSize = null;
            session.video = videos[startIndex];
            // The current screen orientation is stored as the player type.
            session.playerType = getResources().getConfiguration().orientation;
            // The thumbnail falls back from large to medium to default, taking the first that is
            // not null.
            session.url = videos[startIndex].largeThumb != null ? videos[startIndex].largeThumb : videos[startIndex].mediumThumb != null ? videos[startIndex].mediumThumb : videos[startIndex].defaultThumb;
            app.setPlaybackSession(session, true);
            app.setSelectionActive(false);

            app.setSelectionToken(null);

            final Intent youtubeIntent = new Intent(this, YouTubePlayerActivity.class);
            youtubeIntent.putExtra("operation", (byte) 1);
            startActivity(youtubeIntent);
        }
    }

    private void playVimeo(final byte section, final JsonMapper.VideoItem[] videos, final int startIndex)
    {
        // Same start-index rules as playYouTube, plus a null-app check.
        if (app != null && videos != null && videos.length > 0 && startIndex >= 0 && startIndex < videos.length)
        {
            app.setVimeoMode(section);
            app.setVimeoIndex(startIndex);
            // Position is reset so the card starts from zero for the new video.
            app.setNowPlayingPosition(0);

            if (videos[startIndex] != null && videos[startIndex].duration != null)
            {
                //store duration
                try
                {
                    final int durations = TimeUtils.parseDuration(videos[startIndex].duration);

                    // A zero or negative parsed duration leaves the stored durations unchanged; a
                    // parse exception sets both to 0.
                    if (durations > 0)
                    {
                        app.setNowPlayingDuration(durations);
                        app.setVimeoDuration(durations);
                    }
                }
                catch (Exception ex)
                {
                    app.setNowPlayingDuration(0);
                    app.setVimeoDuration(0);
                }
            }

            app.setVimeoItems(videos);
            app.playVimeoIndex(startIndex);

            BaseHQCPPlayerActivity.PlaybackSession session = new BaseHQCPPlayerActivity.PlaybackSession();
            session.viewSize = null;
            session.video = videos[startIndex];
            session.playerType = getResources().getConfiguration().orientation;
            session.url = videos[startIndex].largeThumb != null ? videos[startIndex].largeThumb : videos[startIndex].mediumThumb != null ? videos[startIndex].mediumThumb : videos[startIndex].defaultThumb;
            // Unlike playYouTube, the selection token is left as it is here.
            app.setPlaybackSession(session, false);
            app.setSelectionActive(false);

            final Intent vimeoIntent = new Intent(this, VimeoPlayerActivity.class);
            vimeoIntent.putExtra("operation", (byte) 1);
            startActivity(vimeoIntent);
        }
    }

    private void openImageFolder(final MediaItem item)
    {
        if (item != null)
        {
            // Loads every image in the item's bucket, identified by altId; an empty or missing
            // bucket opens nothing.
            GalleryLoader.ImageItem[] images = GalleryLoader.getImagesByBucket(this, item.altId, true);

            if (images != null)
            {
                final int len = images.length;

                if (len > 0)
                {
                    MediaItem[] items = new MediaItem[len];

                    for (int i = 0; i < len; i++)
                    {
                        items[i] = MediaItem.fromGalleryItem(images[i]);
                    }

                    // The folder always opens at its first image.
                    showImages(items, 0);
                }
            }
        }
    }

    private void showImages(final MediaItem[] items, final int startIndex)
    {
        // startIndex is passed to the app and to the viewer unchanged.
        if (items != null)
        {
            final int len = items.length;
            GalleryLoader.ImageItem[] gallery = new GalleryLoader.ImageItem[len];

            for (int i = 0; i < len; i++)
            {
                gallery[i] = MediaItem.toGalleryItem(items[i]);
            }

            app.setGalleryIndex(startIndex);
            app.setGalleryItems(gallery);

            final Intent intent = new Intent(this, LocalImageViewerActivity.class);
            // The viewer gets operation 1 plus the start index, while the images themselves are
            // stored on the app.
            intent.putExtra("operation", (byte) 1);
            intent.putExtra("index", startIndex);
            startActivity(intent);
        }
    }

    private void playMusicItems(final byte section, final MediaItem[] items, final int startIndex)
    {
        // Converts each item to a music track and plays the list from startIndex.
        if (items != null)
        {
            final int len = items.length;
            MediaQuery.MediaItem[] tracks = new MediaQuery.MediaItem[len];

            for (int i = 0; i < len; i++)
            {
                tracks[i] = MediaItem.toMusicItem(items[i]);
            }

            playTracks(section, tracks, startIndex);
        }
    }

    private void playTracks(final byte section, final MediaQuery.MediaItem[] tracks, final int startIndex)
    {
        if (tracks != null)
        {
            MediaQuery.Collection collection = new MediaQuery.Collection();
            collection.items = tracks;
            collection.currentIndex = startIndex;
            // A new collection of kind 0 is built around the tracks with startIndex as its
            // position.
            collection.kind = 0;

            //store for music information options later
            app.setMusicMode(section);

            // Only the features (0) and favourites (3) sections store the collection; others set
            // just the mode.
            if (section == 3 || section == 0)
            {
                app.setMusicCollection(collection);
            }

            // An out-of-range start index stores the state but opens no player.
            if (collection.currentIndex >= 0 && collection.currentIndex < collection.items.length)
            {
                final String path = app.getAlbumArtPath(collection.items[collection.currentIndex].albumId);
                MediaOpener.MusicListener callback = new MediaOpener.MusicListener()
                {
                    @Override
                    public void onMusicSelected(final AudioItemViews.LayoutSpec spec)
                    {
                        // The player opens only after the user picks an option in the dialog.
                        openMusicPlayer(spec, false, true);
                    }
                };

                MediaOpener.openMusic(this, path, collection.items[collection.currentIndex], startIndex, (RelativeLayout) findViewById(R.id.activity_root), callback);
            }
        }
    }

    private void playVideos(final byte section, final MediaItem[] items, final int startIndex)
    {
        if (items != null)
        {
            // Mode, items and index are stored before playing so skipVideo walks the same list
            // from this position.
            app.setVideoMode(section);
            app.setMediaItems(items);
            app.setPlaybackIndex(startIndex);
            app.playVideoAt(startIndex, true);

            VideoQuery.VideoItem item = MediaItem.toVideoItem(items[startIndex]);

            // Falls back to the numeric id when there is no display name, e.g. id 42 gives "42".
            String title = items[startIndex].displayName != null ? items[startIndex].displayName : Long.toString(items[startIndex].id);

            MediaOpener.VideoListener callback = new MediaOpener.VideoListener()
            {
                @Override
                public void onVideoSelected(final VideoQuery.VideoItem item, final VideoQuery.VideoSelection selection)
                {
                    // The player opens only when both the item and the user's choice are present.
                    if (item != null && selection != null)
                    {
                        openVideoPlayer(item, selection, false, true);
                    }
                }
            };

            MediaOpener.openVideo(this, title, item, items[startIndex], startIndex, (RelativeLayout) findViewById(R.id.activity_root), callback);
        }
    }

    private void playVideoFolder(final byte section, final MediaItem item)
    {
        if (item != null)
        {
            // Videos are loaded by the item's bucket id and played from the first; an empty bucket
            // does nothing.
            VideoQuery.VideoItem[] videos = VideoQuery.getBucketVideos(this, item.altId, true);

            if (videos != null)
            {
                final int len = videos.length;

                if (len > 0)
                {
                    MediaItem[] items = new MediaItem[len];

                    for (int i = 0; i < len; i++)
                    {
                        items[i] = MediaItem.fromVideoItem(videos[i]);
                    }

                    playVideos(section, items, 0);
                }
            }
        }
    }

    /**
     * Opens a tapped feature or favourite by its item type, playing the whole group where the type
     * is a list and opening a screen for other types.
     */
    private void openGroupItem(final byte section, final MediaItemHelper.MediaItemGroup group, final int position)
    {
        if (group != null && group.items != null && position >= 0 && position < group.items.length)
        {
            final MediaItem item = group.items[position];

            if (item != null)
            {
                switch (item.type)
                {
                    // Plain videos and music tracks play as a list starting at the tapped
                    // position.
                    case 0: playVideos(section, group.items, position); break;
                    case 1: if (position >= 0 && position < group.items.length) playVideoFolder(section, group.items[position]); break;
                    case 2: playMusicItems(section, group.items, position); break;

                    case 3:
                    case 5:
                    case 6:
                    {
                        //only the features and favourites pages play from the local library
                        if (section != 0 && section != 3)
                        {
                            break;
                        }

                        // Type 6 loads with folder 7, type 3 with folder 6 and type 5 with folder
                        // 8, each filtered by the item's id.
                        long filter = -1;
                        byte folder = 6;

                        if (item.type == 6)
                        {
                            folder = 7;
                            filter = item.id;
                        }
                        else if (item.type == 3)
                        {
                            filter = item.id;
                        }
                        else if (item.type == 5)
                        {
                            folder = 8;
                            filter = item.id;
                        }
                        else
                        {
                            folder = 0;
                        }

                        MediaQuery.MediaItem[] tracks = MediaQuery.loadItems(this, folder, filter, true);

                        if (tracks != null && tracks.length > 0)
                        {
                            final int len = tracks.length;
                            MediaItem[] items = new MediaItem[len];

                            for (int i = 0; i < len; i++)
                            {
                                items[i] = MediaItem.fromMusicItem(tracks[i]);
                            }

                            playMusicItems(section, items, 0);
                        }
                        break;
                    }
                    case 4:
                    {
                        // Loads the item's children with folder 5, then each child's tracks with
                        // folder 6, and plays them all as one list; two children with 3 and 4
                        // tracks give 7, starting at the first.
                        MediaQuery.MediaItem[] tracks = MediaQuery.loadItems(this, (byte) 5, item.id, true);

                        if (tracks != null && tracks.length > 0)
                        {
                            //grab the songs of every child and play them as one list
                            List<MediaQuery.MediaItem> items = new ArrayList<>();

                            for (MediaQuery.MediaItem parent : tracks)
                            {
                                if (parent != null)
                                {
                                    MediaQuery.MediaItem[] albums = MediaQuery.loadItems(this, (byte) 6, parent.id, true);

                                    if (albums != null)
                                    {
                                        Collections.addAll(items, albums);
                                    }
                                }
                            }

                            // If no child yields tracks, nothing plays.
                            if (items.size() > 0)
                            {
                                final int len = items.size();
                                MediaQuery.MediaItem[] albums = new MediaQuery.MediaItem[len];

                                for (int i = 0; i < len; i++)
                                {
                                    albums[i] = items.get(i);
                                }

                                playTracks(section, albums, 0);
                            }
                        }
                        break;
                    }
                    case 7:
                    case 8:
                    {
                        // The whole group is converted so next and previous move through the same
                        // list; types 7 and 8 go to the same player.
                        JsonMapper.VideoItem[] youtube = new JsonMapper.VideoItem[group.items.length];

                        for (int i = 0, len = group.items.length; i < len; i++)
                        {
                            youtube[i] = MediaItem.toHqcpItem(group.items[i]);
                        }

                        playYouTube(section, youtube, position);
                        break;
                    }
                    case 9:
                    case 10:
                    case 11:
                        // Types 9 to 11 pass on the type as the action along with path and display
                        // name.
                        openYouTube(item.type, item.path, item.displayName);
                        break;
                    case 12:
                    {
                        // Type 12 converts the whole group like the YouTube case, played with the
                        // Vimeo player.
                        JsonMapper.VideoItem[] vimeo = new JsonMapper.VideoItem[group.items.length];

                        for (int i = 0, len = group.items.length; i < len; i++)
                        {
                            vimeo[i] = MediaItem.toHqcpItem(group.items[i]);
                        }

                        playVimeo(section, vimeo, position);
                        break;
                    }
                    case 13:
                    case 14:
                    case 15:
                        // Types 13 to 15 are passed as actions to openVimeo, which maps them to
                        // operations.
                        openVimeo(item.type, item.path, item.displayName);
                        break;
                    // Images play from the tapped position; a folder item opens its bucket from
                    // the first image.
                    case 17: showImages(group.items, position); break;
                    case 18: if (position >= 0 && position < group.items.length) openImageFolder(group.items[position]); break;
                    case 19:
                    case 20:
                        // The guide's file path is carried in the display name.
                        openGuide(item.type, item.displayName);
                        break;
                    // The DLNA host and USB device values are used only when not null.
                    case 23: if (item.path != null) openDlnaHost(item.path); break;
                    case 24:
                        // The path holds the provider's key. Any other value, or null, does
                        // nothing.
                        if (item.path != null)
                        {
                            if (item.path.equals("dropbox"))
                            {
                                openCloudProvider((byte) 0);
                            }
                            else if (item.path.equals("onedrive"))
                            {
                                openCloudProvider((byte) 2);
                            }
                        }
                        break;
                    // The USB device name is carried in the display name.
                    case 28: if (item.displayName != null) openUsbDevice(item.displayName); break;
                }
            }
        }
    }

    private void loadInterstitialAd()
    {
        if (!app.isLicensed())
        {
            // An ad is requested only when more than 360000 ms have passed since the stored
            // timestamp.
            final long lastStamp = app.getLastTimestamp();
            final long time = System.currentTimeMillis();

            //run every 6 minutes
            if (time - lastStamp > 360000)
            {
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdListener(adListener);
                interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                // A fresh ad object and request are made each time, and adListener shows the ad
                // once loaded.
                AdRequest request = new AdRequest.Builder().build();
                interstitialAd.loadAd(request);
            }
        }
    }

    private void showInterstitialAd()
    {
        // The timestamp is reset only when an ad is actually shown, so a failed load leaves the
        // next resume free to try again.
        if (!app.isLicensed() && interstitialAd != null && interstitialAd.isLoaded())
        {
            //reset timer
            app.stampLastTimestamp();
            interstitialAd.show();
        }
    }

    @Override
    protected boolean isActivityReady() {
        return false;
    }

    @Override
    protected boolean handleSearchModeChange(byte aByte) {
        return false;
    }

    @Override
    protected boolean hasPlaylist() {
        return false;
    }

    @Override
    protected boolean hasTransparentBars() {
        return false;
    }

    @Override
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void applyLayout() {
    }

    @Override
    protected int getPrimaryColor() {
        // Returns the status colour of the visible page, or 0 if its type is absent from sections.
        int index = indexOfSection(currentPage);
        return sections != null && index >= 0 && index < sections.length ? sections[index].statusColor : 0;
    }

    @Override
    protected int getNavColor() {
        int index = indexOfSection(currentPage);
        // Gives the favourites page currentNavColor while its sub-view is open; otherwise the
        // page's fixed navigation colour, or 0 when the page is absent.
        return sections != null && index >= 0 && index < sections.length ? sections[index].type == 3 && favouritesSubOpen ? currentNavColor : sections[index].navColor : 0;
    }

    @Override
    protected String getScreenTitle() {
        int index = indexOfSection(currentPage);
        // Falls back to the app name when the current page type is not among the sections.
        return sections != null && index >= 0 && index < sections.length ? sections[index].title : getResources().getString(R.string.app_name);
    }

    @Override
    protected int getIconRes() {
        final int index = indexOfSection(currentPage);

        if (sections != null && index >= 0 && index < sections.length)
        {
            // Each section type has its own icon; a missing page gives the launcher icon.
            switch (sections[index].type)
            {
                case 0: return R.drawable.display_quilt;
                case 1: return R.drawable.playlist;
                case 2: return R.drawable.queue;
                case 3: return R.drawable.favourite;
                case 4: return R.drawable.search;
            }
        }

        return R.drawable.ic_launcher;
    }

    @Override
    protected boolean isLocked() {
        return false;
    }

    @Override
    protected boolean hasTransitions() {
        return false;
    }

    @Override
    protected boolean hasDrawer() {
        return true;
    }

    @Override
    protected byte getSectionId() {
        return 0;
    }

    /**
     * Listener and service calls can arrive on other threads, so the pager is touched only on the
     * UI thread.
     */
    private void onDeviceAdded(final l device)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Only devices whose detected type is 2 are handled.
                if (device != null && DlnaBrowseHelper.DeviceCallback.detectDeviceType(device) == 2)
                {
                    DlnaBrowseHelper.DeviceInfo info = DlnaBrowseHelper.toDeviceInfo(device);

                    if (info != null)
                    {
                        boolean cached = false;

                        if (app != null)
                        {
                            // The cache check runs before the add, so the page hears only about
                            // devices the app did not already hold.
                            cached = app.hasDlnaItem(info);
                            app.addDlnaItem(info);
                        }

                        if (!cached && pagerAdapter != null)
                        {
                            pagerAdapter.setFirstPageDevice(info);
                        }
                    }
                }
            }
        });
    }

    /**
     * Mirrors onDeviceAdded: a type 2 device is removed from the app's cache and from the first
     * page.
     */
    private void onDeviceRemoved(final l device)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (device != null && DlnaBrowseHelper.DeviceCallback.detectDeviceType(device) == 2)
                {
                    DlnaBrowseHelper.DeviceInfo info = DlnaBrowseHelper.toDeviceInfo(device);

                    if (info != null)
                    {
                        if (app != null)
                        {
                            app.removeDlnaItem(info);
                        }

                        if (pagerAdapter != null)
                        {
                            pagerAdapter.removeFirstPageDevice(info);
                        }
                    }
                }
            }
        });
    }

    /**
     * Maps an action code to the activity it opens; 7, 8 and any code without a case give null.
     */
    private static Class<?> classForSection(final byte type)
    {
        Class<?> launch = null;

        switch (type)
        {
            case 0: launch = VideoBrowserActivity.class; break;
            case 1: launch = MusicBrowserActivity.class; break;
            case 2: launch = GuideExplorerActivity.class; break;
            case 3: launch = YouTubeActivity.class; break;
            case 4: launch = VimeoActivity.class; break;
            case 5: launch = CloudBrowserActivity.class; break;
            case 6: launch = GalleryBrowserActivity.class; break;
            case 9: launch = SettingsActivity.class; break;
            case 10: launch = MapsActivity.class; break;
            case 11: launch = SlideshowBrowserActivity.class; break;
            case 12: launch = CameraActivity.class; break;
            case 13: launch = USBBrowserActivity.class; break;
            case 14: launch = NetworkBrowserActivity.class; break;
        }

        return launch;
    }

    private void handleAction(final byte action)
    {
        // Actions 8, 13 and 15 have their own handling; other codes launch the class from
        // classForSection, and an unmapped code does nothing.
        Class<?> launch = null;

        if (action == 8)
        {
            openNowPlaying();
        }
        else if (action == 13)
        {
            openUsbBrowser();
        }
        else if (action == 15)
        {
            bindBillingService();
        }
        else
        {
            if (action == 14)
            {
                // The network browser (action 14) starts without its saved browse state.
                app.saveBrowseState(null);
            }

            launch = classForSection(action);

            if (launch != null)
            {
                Intent newIntent = new Intent(this, launch);
                startActivity(newIntent);
            }
        }
    }

}
