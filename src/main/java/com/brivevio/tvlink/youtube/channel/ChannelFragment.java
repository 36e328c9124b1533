/*
 * Shows a channel as a five-page tabbed pager, themed with a colour taken from the channel.
 * bindController first tries to restore channel settings cached as JSON under "channel_bas_" plus
 * the channel id; if there are none or they fail to parse, it shows the loading view and runs
 * ChannelLoader on its own thread. ChannelLoader fetches the channel account, picks a theme colour
 * from the profile colour or the palette of a downloaded banner, fetches the page feed, and posts
 * applyChannel back through handler. applyChannel caches fresh settings, builds
 * ChannelPagerAdapter, themes the tabs and notifies the listener. createController must run first,
 * since the loader and applyChannel use the context and favourites it stores.
 */
package com.brivevio.tvlink.youtube.channel;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment.ActionCallback;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment.ContentListener;
import com.brivevio.tvlink.hqcp.fragment.LoadableTabbedFragment;
import com.brivevio.tvlink.hqcp.model.JsonMapper.Comment;
import com.brivevio.tvlink.ui.GroupAnimation;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.FavouriteIds;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.AppSettings;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.FeedPage;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.FeedQuery;
import com.brivevio.tvlink.youtube.request.YoutubeFeedLoader;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ChannelFragment extends LoadableTabbedFragment
{
    /**
     * Null until applyChannel builds it; addComment and setBottomPadding check for null, so calls
     * made before loading ends reach no page.
     */
    private ChannelPagerAdapter pagerAdapter;
    /**
     * Set by createController. getTabsBackgroundColor tolerates null, but ChannelLoader and
     * applyChannel use it without a check.
     */
    private Context context;
    /**
     * 0 means not resolved yet; getTabsBackgroundColor fills it lazily once a context is known.
     */
    private int primaryColor = 0;
    /**
     * Passed to every feed fetch the loader makes.
     */
    private FavouriteIds favouriteIds;
    /**
     * This pool is shared by every page fragment created by the adapter. Its threads end after
     * 30 s idle (see createController), so a destroyed fragment leaves none behind.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Bound to the looper of the thread that constructs the fragment; ChannelLoader posts its
     * results through it so applyChannel and hideLoading run there and not on the loader thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reset by createController; scrollListener sets it after its first refresh, so each
     * controller gets exactly one refresh from scrolling.
     */
    private boolean initialized = false;

    @Override
    protected int getTabsBackgroundColor()
    {
        // With no context yet the method returns 0 and tries again on the next call, rather than
        // caching a colour it could not resolve.
        if(this.primaryColor == 0 && context != null)
        {
            this.primaryColor = ViewHelper.getColorCompat(context.getResources(), R.color.primary_red);
        }

        return primaryColor;
    }

    /**
     * Stores the context and favourites for later loads, and resets initialized so the next first
     * page action refreshes again. Returns the app's YouTube cache store as the controller.
     */
    @Override
    public CacheStore createController(ExtendedApp app, Context context)
    {
        this.context = context;
        this.favouriteIds = app.getYouTubeFavourites();
        this.executor.allowCoreThreadTimeOut(true);
        this.initialized = false;
        return app.getYouTubeCacheStore();
    }

    @Override
    public void bindController(CacheStore controller, View view,
                               int channelColor, String data)
    {
        if(view != null)
        {
            // The tabs start in the default red with a light scheme; applyChannel later re-themes
            // them with the channel colour.
            this.applyTheme(this.getTabsBackgroundColor(), false, false, false);
            boolean success = false;
            // Must match the key applyChannel writes, or fresh loads would never be found here.
            String key = "channel_bas_" + data;
            if(controller.getString(key, false) != null)
            {
                String raw = controller.getString(key, false);
                try
                {
                    AppSettings settings = ChannelJsonCodec.parseAppSettings(new JSONObject(raw));
                    if(settings != null)
                    {
                        this.switchViews(false, false);
                        this.applyChannel(controller, data, settings, false);
                        success = true;
                    }
                }
                catch (Exception ignore){}
            }

            if(!success)
            {
                // Kept hidden until onContentLoaded attaches the adapter and shows it.
                pager.setVisibility(View.INVISIBLE);
                // The header is reset only when the caller supplied no channel colour.
                if(channelColor == 0 && context != null && listener != null)
                    listener.resetHeaderStyle();

                this.setInitialShadowVisible(true);
                this.switchViews(true, false);
                ChannelLoader loadTask = new ChannelLoader(data, controller);
                // A separate one-shot thread, not the shared pool. shutdown after execute lets the
                // queued task finish and then lets the thread end.
                final ExecutorService service = Executors.newSingleThreadExecutor();
                service.execute(loadTask);
                service.shutdown();
            }
        }
    }

    /**
     * attaches the adapter and shows the pager
     */
    @Override
    protected void onContentLoaded()
    {
        // With a limit of 5 and five pages, every page that has been created stays alive while the
        // pager exists.
        pager.setOffscreenPageLimit(5);
        // The adapter must be set before setCurrentItem so the restored currentPage is valid, and
        // before the tabs bind so they can read the page titles.
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(currentPage);
        tabs.setViewPager(pager);
        pager.setVisibility(View.VISIBLE);
    }

    /**
     * passes the posted comment on to the about page
     *
     * @param comment the posted comment
     */
    public void addComment(final Comment comment)
    {
        // A comment that arrives before the pager is built is dropped; the adapter also drops it
        // if the about page does not exist yet.
        if(comment != null && pagerAdapter != null)
            pagerAdapter.addComment(comment);
    }

    /**
     * loads the channel details and feeds in the background
     */
    private class ChannelLoader implements Runnable
    {

        /**
         * the channel to fetch
         */
        private final String channelId;

        /**
         * Handed to the feed loader for every fetch and to applyChannel, which writes the result
         * into it.
         */
        private final CacheStore cache;

        /**
         * constructor
         *
         * @param channelId the channelId to load
         * @param cache            the cache store controller
         */
        public ChannelLoader(String channelId, CacheStore cache)
        {
            this.channelId = channelId;
            this.cache = cache;

        }

        /**
         * Runs on a background thread and touches the UI only through handler. errorLevel records
         * the first failure: 1 when the first fetch has no items, 2 when its first item has no
         * account, 3 when a later feed fetch returns null. On 0 the settings are posted to
         * applyChannel; otherwise only hideLoading is posted.
         */
        @Override
        public void run()
        {
            YoutubeFeedLoader feedLoader = new YoutubeFeedLoader(context, null);
            // The first fetch is used only to read the channel account from its first item; the
            // values given to startLoad decide the query that getQuery returns.
            feedLoader.startLoad(cache, (byte) 6, channelId, 8, null, null,
                    true, favouriteIds, false, null, null);
            FeedQuery query = feedLoader.getQuery();
            FeedPage page = YoutubeFeedLoader.fetchFeed(context, cache, query, null, "1", favouriteIds);
            int errorLevel = 0;
            if(page != null && page.items != null && page.items.length > 0)
            {
                final AppSettings appSettings = new AppSettings();
                appSettings.channel = page.items[0].account;
                if(appSettings.channel != null)
                {
                    //do we have the color?
                    boolean loadImage = true;
                    // An empty string or "#000000" does not count as a colour. parseColor throws
                    // IllegalArgumentException on a bad format, which leaves loadImage true so the
                    // banner palette is tried instead; a colour such as "#CC0000" parses and skips
                    // the download.
                    if(appSettings.channel.profileColorRaw != null && appSettings.channel.profileColorRaw.length() > 0 && !appSettings.channel.profileColorRaw.equals("#000000"))
                    {
                        try
                        {
                            appSettings.channel.profileColor = Color.parseColor(appSettings.channel.profileColorRaw);
                            ThumbnailCache.PaletteInfo pInfo = ThumbnailCache.closestPalette(appSettings.channel.profileColor);
                            // A closest palette whose iconBase is 0 marks the scheme as dark.
                            appSettings.channel.profileSchemeIsDark = pInfo.iconBase == 0;
                            loadImage = false;
                        }
                        catch (IllegalArgumentException ignore){}
                    }

                    //prefer the tablet image on tablets
                    String url = context.getResources().getBoolean(R.bool.isTablet) && appSettings.channel.tabletBanner != null && appSettings.channel.tabletBanner.length() > 0 ? appSettings.channel.tabletBanner : appSettings.channel.mobileBanner;
                    // With no banner url the default red and light scheme replace any colour
                    // parsed above, and no download happens.
                    if(url == null || url.length() == 0)
                    {
                        loadImage = false;
                        appSettings.channel.profileColor = ViewHelper.getColorCompat(context.getResources(), R.color.primary_red);
                        appSettings.channel.profileSchemeIsDark = false;
                    }


                    boolean useDefaultColor = false;
                    // The download needs mounted external storage. If storage is not mounted,
                    // useDefaultColor stays false and the colour keeps whatever value it already
                    // has.
                    if(loadImage && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                    {
                        try
                        {
                            File root = context.getExternalCacheDir();
                            // The url's hashCode as a decimal string names the cache file, so the
                            // same banner url always maps to the same file; a negative hash gives
                            // a name such as "-12345".
                            String fileName = String.valueOf(url.hashCode());
                            File file = new File(root, fileName);
                            file = ImageLoader.downloadImage(url, file);
                            // A null result means the download failed, so the default colour is
                            // used.
                            if(file == null)
                            {
                                useDefaultColor = true;
                            }
                            else
                            {
                                // The average colour of the banner's palette becomes the channel
                                // colour; a missing palette falls back to the default.
                                ThumbnailCache.PaletteInfo paletteInfo = ThumbnailCache.getCachedInfo(context, "youtube", file.getAbsolutePath(), (byte) 0);
                                if(paletteInfo != null)
                                {
                                    appSettings.channel.profileColor = paletteInfo.average;
                                    appSettings.channel.profileSchemeIsDark = paletteInfo.iconBase == 0;
                                }
                                else
                                    useDefaultColor = true;
                            }
                        }
                        catch (Exception ignore)
                        {
                            // Any failure during download or palette lookup falls back to the
                            // default colour rather than aborting the load.
                            useDefaultColor = true;
                        }
                    }


                    if(useDefaultColor)
                    {
                        //If all else fails, use the default red
                        appSettings.channel.profileColor = ViewHelper.getColorCompat(context.getResources(), R.color.primary_red);
                        appSettings.channel.profileSchemeIsDark = false;
                    }


                    // Channels with a browse view load the query whose primaryItems are used;
                    // others load the one whose activities are used. Both are fetched with "50".
                    if(appSettings.channel.showBrowseView)
                    {
                        feedLoader.startLoad(cache, (byte) 6, channelId, 20,
                                null, null, true, favouriteIds, false, null, null);
                    }
                    else
                    {
                        feedLoader.startLoad(cache, (byte) 6, channelId, 23,
                                null, null, true, favouriteIds, false, null, null);
                    }


                    query = feedLoader.getQuery();
                    page = YoutubeFeedLoader.fetchFeed(context, cache, query, null, "50", favouriteIds);
                    if(page != null)
                    {
                        // feed keeps this first page even when the fallback below refetches.
                        appSettings.feed = page;
                        // A browse channel with no primary items is switched to the activity feed
                        // and refetched; if that fetch returns null the load ends with errorLevel
                        // 3 and nothing is applied.
                        if(appSettings.channel.showBrowseView && (page.primaryItems == null || page.primaryItems.length == 0))
                        {
                            //no primary items, load the other feed instead
                            appSettings.channel.showBrowseView = false;
                            feedLoader.startLoad(cache, (byte) 6, channelId, 23,
                                    null, null, true, favouriteIds, false, null, null);
                            query = feedLoader.getQuery();
                            page = YoutubeFeedLoader.fetchFeed(context, cache, query, null, "50", favouriteIds);
                            if(page == null)
                                errorLevel = 3;
                            else
                                appSettings.secondaryItems = page.activities;
                        }
                        else
                        {
                            if(appSettings.channel.showBrowseView)
                                appSettings.primaryItems = page.primaryItems;
                            else
                                appSettings.secondaryItems = page.activities;
                        }

                        // handler is a final field set at construction, so in practice only
                        // errorLevel decides whether the settings are applied.
                        if(handler != null && errorLevel == 0)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    applyChannel(cache, channelId, appSettings, true);
                                }
                            });
                        }
                    }
                    else
                        errorLevel = 3;

                }
                else
                    errorLevel = 2;
            }
            else
                errorLevel = 1;

            // Each error path clears the loading state through the listener; the pager stays
            // hidden and nothing is cached.
            if(errorLevel > 0 && handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        hideLoading();
                    }
                });
            }
        }
    }

    /**
     * hides the loading screen
     */
    private void hideLoading()
    {
        // Sends no channel and no animation, which lets the listener drop its loading branding.
        if(listener != null)
            listener.applyChannelBranding(null, null);
    }

    /**
     * Applies the settings to the UI. store is true only for freshly fetched settings, so the
     * cached path does not write itself back. settings.channel is dereferenced without a check, so
     * it must be non-null.
     */
    private void applyChannel(CacheStore cache, String channelId, AppSettings settings, boolean store)
    {
        if(settings != null)
        {
            // Assumes the application context is an ExtendedApp; any other type throws
            // ClassCastException.
            ExtendedApp app = (ExtendedApp)context.getApplicationContext();
            if(store)
            {
                // The same key that bindController reads back.
                String id = "channel_bas_" + channelId;
                JSONObject json = ChannelJsonCodec.encodeAppSettings(settings);
                if(json != null)
                    cache.putString(id, json.toString(), -3L);

                // Remembers the channel thumbnail for this channel id in the app session. This runs
                // only when all three values are present.
                if(settings.channel != null && settings.channel.channelIconHD != null && channelId != null)
                    app.putChannelThumbnail(channelId, settings.channel.channelIconHD);
            }

            // Records these settings as the app's current channel.
            app.setYouTubeChannel(settings);
            // Each call builds a new adapter and replaces the old one; the channel colour becomes
            // the accent of every page, and the current bottomPadding carries over.
            pagerAdapter = new ChannelPagerAdapter(executor, handler, context,
                    this.getChildFragmentManager(), channelId, listener,
                    settings.channel.profileColor, scrollListener, this.bottomPadding);

            // The animation returned by applyTheme is handed on to the listener along with the
            // channel.
            GroupAnimation folder = applyTheme(settings.channel.profileColor, settings.channel.profileSchemeIsDark, true, false);
            // Must come after the adapter is built, because onContentLoaded attaches pagerAdapter.
            onContentLoaded();

            if(listener != null)
                listener.applyChannelBranding(settings.channel, folder);

            notifyRefresh();
        }
    }

    /**
     * passes the bottom padding on to the pages
     */
    public void setBottomPadding(int index)
    {
        // Kept on the fragment as well, so an adapter built later starts with the latest value.
        this.bottomPadding = index;
        if(pagerAdapter != null)
            pagerAdapter.setBottomPadding(index);
    }

    /**
     * pager adapter for the channel pages
     */
    private static class ChannelPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Each field holds the fragment last handed out for its position. getItem fills them, and
         * instantiateItem refreshes them, because the state adapter can return fragments restored
         * by the fragment manager without calling getItem.
         */
        private ChannelHomeFragment homeFragment;
        private YoutubeHomeFragment
                videoFragment, playlistFragment,
                        channelsFragment, aboutFragment;
        /**
         * The channel's profile colour, given to the YoutubeHomeFragment pages.
         */
        private final int accentColor;
        private final Context context;
        private final String channelId;
        private final ContentListener source;
        private final ActionCallback listener;
        private final FragmentManager fragmentManager;

        private final ExecutorService executor;
        private final Handler handler;
        /**
         * The latest padding, applied to pages that are created or reattached later.
         */
        private int bottomPadding;

        /**
         * pageIndex carries the bottom padding, as the callers pass it.
         */
        public ChannelPagerAdapter(ExecutorService executor, Handler handler, Context context, FragmentManager fm,
                                   String channel, ContentListener listener, int accentColor,
                                   ActionCallback scrollListener, int pageIndex)
        {
            super(fm);

            this.executor = executor;
            this.handler = handler;
            this.context = context;
            this.source = listener;
            this.channelId = channel;
            this.fragmentManager = fm;
            this.accentColor = accentColor;
            this.listener = scrollListener;
            this.bottomPadding = pageIndex;
        }

        /**
         * passes the posted comment on to the about page
         *
         * @param comment the posted comment
         */
        public void addComment(final Comment comment)
        {
            // Comments are dropped until the about page has been created.
            if(this.aboutFragment == null || comment == null)
                return;

            aboutFragment.addComment(comment);
        }

        /**
         * passes the bottom padding on to the pages
         */
        public void setBottomPadding(int pageIndex)
        {
            // Stored first so pages created later also get the value, then pushed to each page
            // that exists.
            this.bottomPadding = pageIndex;
            if(homeFragment != null)
                homeFragment.setBottomPadding(pageIndex);

            if(videoFragment != null)
                videoFragment.setBottomPadding(pageIndex);

            if(playlistFragment != null)
                playlistFragment.setBottomPadding(pageIndex);

            if(channelsFragment != null)
                channelsFragment.setBottomPadding(pageIndex);

            if(aboutFragment != null)
                aboutFragment.setBottomPadding(pageIndex);
        }

        /**
         * Position 0 is the ChannelHomeFragment; positions 1 to 4 are YoutubeHomeFragment
         * instances configured with the kinds 3 to 6. An existing instance is reconfigured rather
         * than replaced. A position outside 0 to 4 returns null, but getCount keeps requests
         * within range.
         */
        @Override
        public Fragment getItem(int position)
        {
            BaseHqcpFragment requested = null;
            if(position == 0)
            {
                if(homeFragment == null)
                    homeFragment = new ChannelHomeFragment();

                homeFragment.setExecutorAndHandler(executor, handler);
                homeFragment.setPageListener(listener);
                homeFragment.setListener(source, bottomPadding);
                requested = homeFragment;
            }
            else if(position == 1)
            {
                if(videoFragment == null)
                    videoFragment = new YoutubeHomeFragment();

                videoFragment.setListener(source, bottomPadding);
                videoFragment.configure((byte) 3, channelId, null, accentColor, executor, handler);
                requested = videoFragment;
            }
            else if(position == 2)
            {
                if(playlistFragment == null)
                    playlistFragment = new YoutubeHomeFragment();

                playlistFragment.setListener(source, bottomPadding);
                playlistFragment.configure((byte) 4, channelId, null, accentColor, executor, handler);
                requested = playlistFragment;
            }
            else if(position == 3)
            {
                if(channelsFragment == null)
                    channelsFragment = new YoutubeHomeFragment();

                channelsFragment.setListener(source, bottomPadding);
                channelsFragment.configure((byte) 5, channelId, null, accentColor, executor, handler);
                requested = channelsFragment;
            }
            else if(position == 4)
            {
                if(aboutFragment == null)
                    aboutFragment = new YoutubeHomeFragment();

                aboutFragment.setListener(source, bottomPadding);
                aboutFragment.configure((byte) 6, channelId, null, accentColor, executor, handler);
                requested = aboutFragment;
            }

            return requested;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The fragment super returns may be one restored by the fragment manager that getItem
            // never configured, so it is rewired here with the same settings getItem uses and
            // stored in its field, letting addComment and setBottomPadding reach it.
            Object result = super.instantiateItem(container, position);
            if(result instanceof YoutubeHomeFragment)
            {
                if(position == 1)
                {
                    videoFragment = (YoutubeHomeFragment) result;
                    videoFragment.setListener(source, bottomPadding);
                    videoFragment.configure((byte) 3, channelId, null, accentColor, executor, handler);
                }
                else if(position == 2)
                {
                    playlistFragment = (YoutubeHomeFragment) result;
                    playlistFragment.setListener(source, bottomPadding);
                    playlistFragment.configure((byte) 4, channelId, null, accentColor, executor, handler);
                }
                else if(position == 3)
                {
                    channelsFragment = (YoutubeHomeFragment) result;
                    channelsFragment.setListener(source, bottomPadding);
                    channelsFragment.configure((byte) 5, channelId, null, accentColor, executor, handler);
                }
                else if(position == 4)
                {
                    aboutFragment = (YoutubeHomeFragment) result;
                    aboutFragment.setListener(source, bottomPadding);
                    aboutFragment.configure((byte) 6, channelId, null, accentColor, executor, handler);
                }
            }
            else if(result instanceof ChannelHomeFragment)
            {
                homeFragment = (ChannelHomeFragment)result;
                homeFragment.setExecutorAndHandler(executor, handler);
                homeFragment.setPageListener(listener);
                homeFragment.setListener(source, bottomPadding);

            }

            return result;
        }

        @Override
        public Parcelable saveState()
        {
            // Returns null when the manager holds no fragments. Any exception from the superclass
            // also yields null, so a failure to save state just means nothing is restored.
            if(fragmentManager != null)
            {
                List<Fragment> fragments = this.fragmentManager.getFragments();
                if(fragments == null || fragments.size() == 0)
                    return null;
            }

            try
            {
                return super.saveState();
            }
            catch (Exception ignore)
            {
                return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return getTitleText(position);
        }

        public String getTitleText(int index)
        {
            // res stays 0 for positions outside 0 to 4, which gives a null title.
            int res = 0;
            if(index == 0)
                res = R.string.home;
            else if(index == 1)
                res = R.string.video_ucf;
            else if(index == 2)
                res = R.string.audio_sort_playlists;
            else if(index == 3)
                res = R.string.channels;
            else if(index == 4)
                res = R.string.about;

            return res != 0 ? context.getResources().getString(res) : null;
        }

        @Override
        public int getCount()
        {
            // Must agree with the branches in getItem and getTitleText.
            return 5;
        }
    }

    /**
     * refreshes once on the first call, then hides the initial shadow
     */
    private final ActionCallback scrollListener = new ActionCallback()
    {
        // Given to the home page through the adapter. The first action after createController
        // triggers one refresh; every action hides the initial shadow.
        @Override
        public void onAction()
        {
            if(!initialized)
            {
                notifyRefresh();
                initialized = true;
            }

            setInitialShadowVisible(false);
        }
    };
}
