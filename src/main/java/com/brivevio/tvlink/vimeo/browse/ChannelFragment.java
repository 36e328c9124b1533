/*
 * Shows a Vimeo channel as a two-page tabbed pager: a video list page and a user list page.
 * bindController first tries a channel cached under "channel_bas_" plus the id. If none parses, it
 * hides the pager and runs ChannelLoadTask on a one-shot executor, which builds a BrandedChannel
 * from the first video of a request and posts it back through the handler. applyChannel caches a
 * freshly loaded channel, stores it on the application object and builds a new
 * ChannelPagerAdapter. onContentLoaded installs whatever adapter pagerAdapter holds and shuts down
 * the executor of the adapter it replaces, and onDestroy shuts down the current adapter's
 * executor.
 */
package com.brivevio.tvlink.vimeo.browse;

import android.content.Context;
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
import com.brivevio.tvlink.hqcp.fragment.LoadableTabbedFragment;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.ui.GroupAnimation;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.api2.VimeoRequest;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Uses the fields pager, tabs, listener, currentPage and bottomPadding, none of which are declared
 * in this class.
 */
public class ChannelFragment extends LoadableTabbedFragment {

    // ------------- variables -------------

    private                         Context                                 context;
    /**
     * Zero means not yet resolved; getTabsBackgroundColor fills it lazily from
     * R.color.primary_vimeo once a context is known.
     */
    private                         int                                     primaryColor;
    /**
     * Bound to the thread that constructs the fragment; ChannelLoadTask posts its results here so
     * applyChannel and resetHeader run on that thread, not the loader's.
     */
    private final                   Handler                                 handler         = new Handler();
    /**
     * Null until the first applyChannel call and replaced on each later one, so setBottomPadding
     * and onDestroy check it for null before use.
     */
    private                         ChannelPagerAdapter                     pagerAdapter;
    /**
     * Makes pageListener call notifyRefresh only on the first page callback; nothing in this class
     * resets it.
     */
    private                         boolean                                 channelLoaded   = false;
    /**
     * Handed through ChannelPagerAdapter to the video list page, which calls onAction after it has
     * shown its first results.
     */
    private final BaseHqcpFragment.ActionCallback pageListener    = new BaseHqcpFragment.ActionCallback() {

        @Override
        public void onAction() {
            if(!channelLoaded) {
                notifyRefresh();
                channelLoaded = true;
            }
            // Unlike the refresh above, this runs on every callback.
            setInitialShadowVisible(false);
        }

    };

    // ------------- initialization -------------

    @Override
    protected int getTabsBackgroundColor() {
        // Before createController has stored a context this returns 0, and the lookup is tried
        // again on the next call.
        if(primaryColor == 0) {
            if(context != null) {
                primaryColor = ViewHelper.getColorCompat(context.getResources(), R.color.primary_vimeo);
            }
        }
        return primaryColor;
    }

    @Override
    public CacheStore createController(ExtendedApp application, Context context) {
        // The context kept here is what getTabsBackgroundColor, applyChannel and ChannelLoadTask
        // read; until this runs they see null.
        this.context = context;
        return application.getVimeoCacheStore();
    }

    /**
     * Does nothing when parent is null. A cached channel that parses is applied at once with
     * notify false, so it is not written back to the cache; otherwise the pager is hidden and a
     * background load starts.
     */
    @Override
    public void bindController(CacheStore preferences, View parent, int type, String id) {
        if(parent != null) {
            applyTheme(getTabsBackgroundColor(), false, false, false);
            // The same key that applyChannel writes, so for id "abc" both use "channel_bas_abc".
            String mKey = "channel_bas_"+id;
            boolean loaded = false;
            if(preferences.getString(mKey, false) != null) {
                // Check for a cached channel.
                String obj = preferences.getString(mKey, false);
                // A parse error or a null result leaves loaded false, so a bad cache entry falls
                // through to a fresh download instead of failing.
                try {
                    VimeoJson.BrandedChannel results = VimeoJson.brandedChannelFromJson(new JSONObject(obj));
                    if(results != null) {
                        loaded = true;
                        switchViews(false, false);
                        applyChannel(preferences,  id, results, false);
                    }
                } catch(Exception e) {
                    // do nothing
                }
            }
            if(!loaded) {
                pager.setVisibility(View.INVISIBLE);
                // The header style is reset only for type 0, and only when both a context and a
                // listener exist.
                if(type == 0 && context != null && listener != null) {
                    listener.resetHeaderStyle();
                }
                setInitialShadowVisible(true);
                switchViews(true, false);
                ChannelLoadTask task = new ChannelLoadTask(id, preferences);
                // A new single-thread executor for each load; shutting it down right after execute
                // still lets the queued task run, then releases the thread.
                ExecutorService loader = Executors.newSingleThreadExecutor();
                loader.execute(task);
                loader.shutdown();
            }
        }
    }

    @Override
    public void onContentLoaded() {
        // The old adapter is kept so its executor can be stopped after the swap; it is skipped
        // when it is the same object as the new adapter, so the new adapter's executor keeps
        // running.
        Object previous = pager.getAdapter();
        // With a limit of 2 and only two pages, both page fragments stay alive once created.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(pagerAdapter);
        if(previous instanceof ChannelPagerAdapter && previous != pagerAdapter) {
            ((ChannelPagerAdapter)previous).shutdown();
        }
        // currentPage is not assigned anywhere in this class.
        pager.setCurrentItem(currentPage);
        tabs.setViewPager(pager);
        pager.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Stops the current adapter's two-thread pool so page loads submitted to it don't outlive
        // the fragment.
        if(pagerAdapter != null) {
            pagerAdapter.shutdown();
        }
        super.onDestroy();
    }

    // ------------- internal methods -------------

    /**
     * Closes the channel which is currently loading.
     */
    private void resetHeader() {
        // Posted to the handler after any ChannelLoadTask failure; passes null branding and a null
        // animation to the listener.
        if(listener != null) {
            listener.applyChannelBranding(null, null);
        }
    }

    /**
     * Does nothing for a null channel. notify is true only when ChannelLoadTask posts a fresh
     * download, so only those results are written to the cache. It reads context without a null
     * check, so createController must have run first.
     */
    private void applyChannel(final CacheStore preferences, String id, final VimeoJson.BrandedChannel channel,  boolean notify) {
        if(channel != null) {
            if(notify) {
                // Cache results so we don't have to redownload.
                String mKey = "channel_bas_"+id;
                JSONObject obj = VimeoJson.brandedChannelToJson(channel);
                if(obj != null) {
                    preferences.putString(mKey, obj.toString(), -4L);
                }
            }
            ((ExtendedApp)context.getApplicationContext()).setVimeoChannel(channel);
            // The profile colour becomes the adapter's accent; bottomPadding carries the bottom padding
            // last given to setBottomPadding.
            pagerAdapter = new ChannelPagerAdapter(context, getChildFragmentManager(), id, listener, channel.branding.profileColor, pageListener, bottomPadding);
            // The animation returned here is handed to the listener below together with the
            // branding.
            GroupAnimation animation = applyTheme(channel.branding.profileColor, channel.branding.profileSchemeIsDark, true, false);
            // Start preparing the page for display
            new LoadTask().execute();
            if(listener != null) {
                // Notify the listener that the channel can be shown.
                listener.applyChannelBranding(channel.branding, animation);
            }
            showLoading();
        }
    }

    /**
     * Kept in bottomPadding so an adapter built later by applyChannel starts with it; an adapter
     * that already exists gets it passed on at once.
     */
    public void setBottomPadding(int padding) {
        this.bottomPadding = padding;
        if(pagerAdapter != null) {
            pagerAdapter.setBottomPadding(padding);
        }
    }

    /**
     * Runs off the main thread. It builds a BrandedChannel from the first video of the request
     * result and posts it to applyChannel; any failure posts resetHeader instead.
     */
    private class ChannelLoadTask implements Runnable {

        private final           String                  channelId;
        private final           CacheStore              cache;

        public ChannelLoadTask(String id, CacheStore cacheStore) {
            channelId = id;
            cache = cacheStore;
        }

        @Override
        public void run() {
            // 1 no context, 2 no query, 3 empty result, 4 null first item; any nonzero value only
            // triggers resetHeader.
            int error = 0;
            if(context != null) {
                VimeoRequest request = new VimeoRequest(context);
                // If getQuery then returns null, the load ends as error 2 without any network
                // call.
                request.configure(cache, (byte) 5, channelId, null, null, false);
                final VimeoJson.ApiRequest apiRequest = request.getQuery();
                if(apiRequest != null) {
                    // Fetches one page synchronously on the loader thread; only its first video is
                    // used.
                    VimeoJson.ApiResult results = VimeoRequest.fetchPage(context, cache, apiRequest, null, "", null);
                    if(results != null && results.videos != null && results.videos.length > 0) {
                        JsonMapper.VideoItem video = results.videos[0];
                        if(video != null) {
                            // The branding is put together from fields of that first video: its
                            // banner serves as both tablet and mobile banner, and its medium
                            // thumbnail, or the default one if that is null, becomes the icon.
                            final VimeoJson.BrandedChannel channelData = new VimeoJson.BrandedChannel();
                            channelData.channel = video;
                            channelData.branding = new JsonMapper.ChannelInfo();
                            channelData.branding.id = video.channelId;
                            channelData.branding.title = video.title;
                            channelData.branding.description = video.description;
                            channelData.branding.tabletBanner = video.bannerImage;
                            channelData.branding.mobileBanner = video.bannerImage;
                            channelData.branding.channelIconHD = video.mediumThumb != null ? video.mediumThumb : video.defaultThumb;
                            channelData.branding.subscriberCount = video.subscriberCount;
                            // Fetch profile scheme details.
                            String image = video.bannerImage;
                            // With a banner URL, the colour and dark flag come from the banner's
                            // palette; if the download or the palette lookup fails, they stay as
                            // the new ChannelInfo left them and no error is raised. Without a
                            // banner, negative_grey with a dark scheme is used.
                            if(image != null && image.length() > 0) {
                                try {
                                    // Read cached thumbnail or download.
                                    File cacheFolder = new File(context.getExternalCacheDir(), "img");
                                    if(!cacheFolder.exists()) {
                                        cacheFolder.mkdirs();
                                    }
                                    // The banner URL's hashCode names the file, so loading the
                                    // same URL again finds the same file in the "img" folder of
                                    // the external cache.
                                    String cacheKey = String.valueOf(image.hashCode());
                                    File original = new File(cacheFolder, cacheKey);
                                    // A null return skips the palette lookup.
                                    File source = ImageLoader.downloadImage(image, original);
                                    if(source != null) {
                                        ThumbnailCache.PaletteInfo cachedInfo = ThumbnailCache.getCachedInfo(
                                                context, "vimeo", source.getAbsolutePath(), (byte) 0
                                        );
                                        if(cachedInfo != null) {
                                            channelData.branding.profileColor = cachedInfo.average;
                                            // The scheme counts as dark only when iconBase is 0.
                                            channelData.branding.profileSchemeIsDark = cachedInfo.iconBase == 0;
                                        }
                                    }
                                } catch(Exception e) {
                                    // do nothing
                                }
                            } else {
                                channelData.branding.profileColor = ViewHelper.getColorCompat(context.getResources(), R.color.negative_grey);
                                channelData.branding.profileSchemeIsDark = true;
                            }
                            // Success posts applyChannel with notify true so the result is cached;
                            // error stays 0 on this path, so resetHeader is not posted as well.
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        applyChannel(cache, channelId, channelData,  true);
                                    }
                                });
                            }
                        } else {
                            error = 4;
                        }
                    } else {
                        error = 3;
                    }
                } else {
                    error = 2;
                }
            } else {
                error = 1;
            }
            if(error > 0) {
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            resetHeader();
                        }
                    });
                }
            }

        }

    }

    /**
     * Static, so it holds no reference to the fragment; everything it needs comes through the
     * constructor. It keeps the two page fragments it created or got back from the manager, pushes
     * the executor, listener and padding into each, and gives both one two-thread pool that it
     * creates lazily.
     */
    private static class ChannelPagerAdapter extends FragmentStatePagerAdapter {

        private final           int                                   accentColor;
        private final           BaseHqcpFragment.ActionCallback   pageListener;
        private final           Context                               context;
        private final           BaseHqcpFragment.ContentListener      listener;
        private final           String                                channelId;
        private final           FragmentManager                       fragmentManager;
        private                 VimeoListPageFragment                      userFragment;
        private                 VideoListFragment                     listFragment;
        private                 int                                   bottomPadding;

        /**
         * Created on first use by getExecutor and cleared by shutdown, so pages set up after a
         * shutdown get a fresh pool.
         */
        private ExecutorService executor;

        private ExecutorService getExecutor() {
            if(executor == null) {
                executor = Executors.newFixedThreadPool(2);
            }
            return executor;
        }

        /**
         * ExecutorService.shutdown lets tasks already submitted finish but refuses new ones;
         * clearing the field keeps later pages off the stopped pool.
         */
        private void shutdown() {
            if(executor != null) {
                executor.shutdown();
                executor = null;
            }
        }

        /**
         * The final parameter is stored as bottomPadding.
         */
        public ChannelPagerAdapter(Context context, FragmentManager manager, String id, BaseHqcpFragment.ContentListener listener, int accent, BaseHqcpFragment.ActionCallback action, int position) {
            super(manager);
            this.context            = context;
            this.listener        = listener;
            this.channelId          = id;
            this.fragmentManager    = manager;
            // The accent colour is stored as accentColor and passed on to the user list's configure
            // call.
            this.accentColor            = accent;
            this.pageListener       = action;
            this.bottomPadding      = position;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTitle(position);
        }

        /**
         * Position 0 gives the video list and any other position the user list. Each fragment is
         * created once and reused, and each call gives it the current executor, listener and
         * padding. Only the video list gets pageListener, and only the user list is configured
         * with the channel id and accent.
         */
        @Override
        public Fragment getItem(int position) {
            BaseHqcpFragment item;
            if(position == 0) {
                if(listFragment == null) {
                    listFragment = new VideoListFragment();
                }
                listFragment.setExecutor(getExecutor());
                listFragment.setPageListener(pageListener);
                listFragment.setListener(listener, this.bottomPadding);
                item = listFragment;
            } else {
                if(userFragment == null) {
                    userFragment = new VimeoListPageFragment();
                }
                userFragment.setExecutor(getExecutor());
                userFragment.setListener(listener, this.bottomPadding);
                // The byte 9 and the null arguments are passed as they stand.
                userFragment.configure((byte) 9, channelId, null, accentColor, null, null);
                item = userFragment;
            }
            return item;
        }

        @Override
        public int getCount() {
            // Two pages, matching the two branches of getItem and the two titles of getTitle.
            return 2;
        }

        public void setBottomPadding(int padding) {
            this.bottomPadding = padding;
            if(listFragment != null) {
                listFragment.setBottomPadding(padding);
            }
            if(userFragment != null) {
                userFragment.setBottomPadding(padding);
            }
        }

        /**
         * FragmentStatePagerAdapter can return a fragment it restored from saved state without
         * calling getItem. This takes it back as userFragment or listFragment and gives it the
         * executor, listener and padding again, since a restored instance lacks them. Unlike
         * getItem, it does not call configure on the user list again.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            if(obj instanceof VimeoListPageFragment) {
                userFragment = (VimeoListPageFragment)obj;
                userFragment.setExecutor(getExecutor());
                userFragment.setListener(listener, this.bottomPadding);
            } else if(obj instanceof VideoListFragment) {
                listFragment = (VideoListFragment)obj;
                listFragment.setExecutor(getExecutor());
                listFragment.setPageListener(pageListener);
                listFragment.setListener(listener, this.bottomPadding);
            }
            return obj;
        }

        /**
         * Skips the superclass save when the manager reports no fragments, and turns any exception
         * from it into a null state; a null state makes the superclass restoreState do nothing.
         */
        @Override
        public Parcelable saveState() {
            boolean save = true;
            if(fragmentManager != null) {
                List<Fragment> fragments = fragmentManager.getFragments();
                if(fragments == null || fragments.size() == 0) {
                    save = false;
                }
            }
            Parcelable result = null;
            if(save) {
                try {
                    result = super.saveState();
                } catch(Exception e) {
                    // Ignore
                }
            }
            return result;
        }

        /**
         * Positions other than 0 and 1 give null.
         */
        public String getTitle(int position) {
            int strResId = 0;

            if(position == 0) {
                strResId = R.string.video_ucf;
            } else if(position == 1) {
                strResId = R.string.users;
            }
            return strResId != 0 ? context.getResources().getString(strResId) : null;
        }

    }

}
