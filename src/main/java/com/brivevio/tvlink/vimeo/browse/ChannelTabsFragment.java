/*
 * Shows a category as three pager tabs (videos, channels, groups), tinted with colours taken from
 * the category's thumbnail. bindController first tries branding JSON kept in the cache store under
 * a key built from the category id. On a miss or a parse error it finds the category in the app's
 * category list and runs ChannelImageLoader on a one-off background thread, which posts its result
 * back through the shared Handler. applyCategory then stores the branding when asked, publishes it
 * on the application, builds a fresh TabsAdapter and starts loading, and onContentLoaded installs
 * that adapter on the pager. The first page that reports ready triggers one refresh through
 * pageReadyListener.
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
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.fragment.LoadableTabbedFragment;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.ui.GroupAnimation;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.vimeo.api.VimeoJson;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ChannelTabsFragment extends LoadableTabbedFragment {
    /**
     * Replaced on every applyCategory call. The adapter it replaces is shut down when
     * onContentLoaded swaps the pager over.
     */
    private ChannelTabsFragment.TabsAdapter tabsAdapter;
    /**
     * Set only in createController. bindController returns early and ChannelImageLoader posts
     * resetHeader while it is null.
     */
    private Context context;
    /**
     * Bound to the thread that constructs the fragment. ChannelImageLoader uses it to hand its
     * results back to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Lets notifyRefresh run at most once for this fragment, even when pages report ready again
     * later.
     */
    private boolean initialized = false;
    private int primaryColor;

    @Override
    protected int getTabsBackgroundColor() {
        // Resolved lazily and then memoised, with 0 meaning not yet resolved. A colour resource
        // whose value is 0 would therefore be looked up again on every call.
        if (primaryColor == 0 && context != null) {
            primaryColor = ViewHelper.getColorCompat(context.getResources(), R.color.primary_vimeo);
        }
        return primaryColor;
    }

    private final BaseHqcpFragment.ActionCallback pageReadyListener = new BaseHqcpFragment.ActionCallback() {
        @Override
        public void onAction() {
            // Only the first ready page refreshes, but every ready report hides the initial
            // shadow.
            if (!initialized) {
                notifyRefresh();
                initialized = true;
            }
            setInitialShadowVisible(false);
        }
    };

    @Override
    public CacheStore createController(ExtendedApp appController, Context appContext) {
        // Stored here because bindController and the loader both depend on it and do nothing
        // without it.
        this.context = appContext;
        return appController.getVimeoCacheStore();
    }

    @Override
    public void bindController(CacheStore cacheStore, View contentView, int archiveType, String categoryId) {
        VimeoJson.BrandedCategory branded;
        // With a missing view, context or category id nothing is shown or loaded.
        if (contentView == null || context == null || categoryId == null) {
            return;
        }

        boolean success = false;

        // The same key is written by applyCategory, e.g. categoryId "music" gives
        // "category_bas_music".
        final String cachedBranded = "category_bas_" + categoryId;
        // Cached path: if the stored JSON parses, the tabs are built at once and applyCategory is
        // told not to write the cache again. A parse error falls through to the download path
        // below.
        if (cacheStore.getString(cachedBranded, false) != null) {
            String data = cacheStore.getString(cachedBranded, false);

            try {
                branded = VimeoJson.brandedCategoryFromJson(new JSONObject(data));
                if (branded != null) {
                    success = true;
                    switchViews(false, false);
                    applyCategory(cacheStore, categoryId, branded, false);
                }
            } catch (Exception e) {
            }
        }

        // Cache miss or unreadable cache: the pager stays hidden until onContentLoaded makes it
        // visible again.
        if (!success) {
            pager.setVisibility(View.INVISIBLE);

            // Only when archiveType is 0 are the default Vimeo colour and header style applied
            // while the branding is built.
            if (archiveType == 0 && context != null) {
                int primaryColor = getTabsBackgroundColor();
                applyTheme(primaryColor, false, false, false);
                if (listener != null) {
                    listener.resetHeaderStyle();
                }
            }

            setInitialShadowVisible(true);
            switchViews(true, false);
            VimeoJson.Category matchingCategory = null;
            ExtendedApp extendedApp = (ExtendedApp) context.getApplicationContext();
            VimeoJson.CategoryList categoryList = extendedApp.getVimeoCategoryList();
            if (categoryList != null) {
                // Linear search by id. The first match wins, and null entries or null ids are
                // skipped. With no match nothing is loaded and the pager stays invisible.
                for (VimeoJson.Category currentCategory : categoryList.categories) {
                    if (currentCategory != null && currentCategory.id != null) {
                        if (currentCategory.id.equals(categoryId)) {
                            matchingCategory = currentCategory;
                            break;
                        }
                    }
                }
            }
            if (matchingCategory != null) {
                ChannelImageLoader channelImageLoader = new ChannelImageLoader(matchingCategory, cacheStore);
                // A new single-thread executor per bind. Calling shutdown right after execute
                // still lets the queued loader run to the end, and then the thread exits.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(channelImageLoader);
                executor.shutdown();
            }
        }
    }

    @Override
    public void onContentLoaded() {
        // With three pages, a limit of 2 keeps every page alive from any position, e.g. from page
        // 0 pages 1 and 2 stay created.
        pager.setOffscreenPageLimit(2);
        Object oldAdapter = pager.getAdapter();
        pager.setAdapter(tabsAdapter);
        // The old adapter's shared pool is shut down only when it is a different instance. Work
        // already queued by its pages still finishes, but no new work is accepted.
        if (oldAdapter instanceof TabsAdapter && oldAdapter != tabsAdapter) {
            ((TabsAdapter) oldAdapter).shutdownExecutor();
        }
        // currentPage comes from the base class, so the previously selected tab is restored on the
        // new adapter.
        pager.setCurrentItem(currentPage);
        tabs.setViewPager(pager);

        pager.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Only the current adapter is shut down here, because adapters replaced earlier were shut
        // down in onContentLoaded.
        if (tabsAdapter != null) {
            tabsAdapter.shutdownExecutor();
        }
        super.onDestroy();
    }

    /**
     * The null arguments clear the channel branding. This is used when the loader could not build
     * any branding.
     */
    private void resetHeader() {
        if (listener != null) {
            listener.applyChannelBranding(null, null);
        }
    }

    /**
     * Runs on the Handler's thread and does nothing for null branding. cache is false on the
     * cached path so the stored JSON is not written back, and true from the loader.
     */
    private void applyCategory(CacheStore settings, String categoryId, VimeoJson.BrandedCategory branded, boolean cache) {
        if (branded != null) {
            if (cache) {
                final String cachedBranded = "category_bas_" + categoryId;
                JSONObject data = VimeoJson.brandedCategoryToJson(branded);
                if (data != null) {
                    // Stored as JSON text so that bindController can read it back with
                    // brandedCategoryFromJson.
                    settings.putString(cachedBranded, data.toString(), -4L);
                }
            }

            ((ExtendedApp) context.getApplicationContext()).setBrandedCategory(branded);
            // bottomPadding carries the bottom padding. The adapter keeps it in its bottomPadding field
            // and hands it to each page's setListener.
            tabsAdapter = new ChannelTabsFragment.TabsAdapter(context, getChildFragmentManager(), categoryId, listener,
                    branded.branding.profileColor, pageReadyListener, bottomPadding);
            // The GroupAnimation returned here is handed to the listener together with the
            // branding.
            GroupAnimation animationBundle = applyTheme(branded.branding.profileColor, branded.branding.profileSchemeIsDark,
                    true, false);
            // Loading starts only after the adapter and theme are in place, and showLoading then
            // displays the progress state.
            new LoadTask().execute();
            if (listener != null) {
                listener.applyChannelBranding(branded.branding, animationBundle);
            }
            showLoading();
        }
    }

    /**
     * The padding is stored in bottomPadding so that a later adapter picks it up. An existing adapter
     * forwards it to the pages it has already created.
     */
    public void setBottomPadding(int bottom) {
        this.bottomPadding = bottom;
        if (tabsAdapter != null) {
            tabsAdapter.setBottomPadding(bottom);
        }
    }

    /**
     * Builds the channel branding from the category thumbnail and derives its colours
     */
    private class ChannelImageLoader implements Runnable {
        /**
         * The category matched by id in bindController. Its id is later used as the cache key.
         */
        private final VimeoJson.Category category;
        private final CacheStore cache;

        public ChannelImageLoader(VimeoJson.Category channel, CacheStore settings) {
            this.category = channel;
            this.cache = settings;
        }

        @Override
        public void run() {
            final VimeoJson.BrandedCategory branded;
            // Stays non-zero only when context or category is null. In that case resetHeader is
            // posted instead of applyCategory.
            int loadingStatus = 4;

            if (context != null && category != null) {
                branded = new VimeoJson.BrandedCategory();
                branded.category = category;
                branded.branding = new JsonMapper.ChannelInfo();
                branded.branding.id = category.id;
                branded.branding.title = category.name;
                branded.branding.description = null;
                // Takes the first non-empty value of largeThumb and mediumThumb, and otherwise
                // defaultThumb even if that is empty or null. For example, largeThumb "" with a
                // non-empty mediumThumb gives mediumThumb.
                branded.branding.tabletBanner = (category.largeThumb != null && category.largeThumb.length() > 0) ? category.largeThumb :
                        (category.mediumThumb != null && category.mediumThumb.length() > 0) ? category.mediumThumb : category.defaultThumb;

                //same image for large and small banners
                branded.branding.mobileBanner = branded.branding.tabletBanner;
                branded.branding.channelIconHD = null;
                branded.branding.featuredChannelsUrls = null;


                final String imageLink = branded.branding.tabletBanner;
                // With no image link the branding gets a grey colour and a dark scheme. If the
                // download or palette step fails, the colour fields keep whatever a new
                // ChannelInfo holds.
                if (imageLink != null && imageLink.length() > 0) {
                    try {
                        // Images are saved under an "img" folder inside the external cache dir,
                        // which is created on first use.
                        File storage = new File(context.getExternalCacheDir(), "img");
                        if (!storage.exists()) {
                            storage.mkdirs();
                        }
                        // The file name is the decimal hash of the URL, so the same link always
                        // maps to the same file. A hash can be negative, e.g. "-12345", and two
                        // URLs can share one.
                        String sub = String.valueOf(imageLink.hashCode());
                        File saved = new File(storage, sub);
                        saved = ImageLoader.downloadImage(imageLink, saved);

                        if (saved != null) {
                            // The palette's average colour becomes the profile colour, and an
                            // iconBase of 0 marks the scheme as dark.
                            ThumbnailCache.PaletteInfo paletteInfo = ThumbnailCache.getCachedInfo(context, "vimeo", saved.getAbsolutePath(), (byte) 0);
                            if (paletteInfo != null) {
                                branded.branding.profileColor = paletteInfo.average;
                                branded.branding.profileSchemeIsDark = (paletteInfo.iconBase == 0);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                else {
                    branded.branding.profileColor = ViewHelper.getColorCompat(context.getResources(), R.color.negative_grey);
                    branded.branding.profileSchemeIsDark = true;
                }

                if (handler != null) {
                    // Posted to the main thread because applyCategory updates views. cache=true
                    // stores the branding that was just built.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // applyCategory is called with cache set to true.
                            applyCategory(cache, category.id, branded, true);
                        }
                    });
                }
                // Set even when the download failed, so applyCategory still runs with whatever
                // colours were set.
                loadingStatus = 0;
            }

            if (loadingStatus > 0 && handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        resetHeader();
                    }
                });
            }
        }
    }

    /**
     * Serves three fixed pages, each wired to a shared two-thread pool, the content listener and
     * the bottom padding. The list pages are also configured with the category id and the profile
     * colour. Restored fragments do not pass through getItem, so instantiateItem repeats the
     * wiring for them.
     */
    private static class TabsAdapter extends FragmentStatePagerAdapter {
        private final FragmentManager fragmentManager;
        private VimeoPageFragment videosFragment;
        private VimeoListPageFragment channelsFragment;
        private VimeoListPageFragment groupsFragment;
        private final Context context;
        private final BaseHqcpFragment.ContentListener pageListener;
        private final BaseHqcpFragment.ActionCallback pageReadyListener;
        private final String category;
        /**
         * Filled from the constructor's mode argument, which applyCategory passes as the
         * branding's profileColor.
         */
        private final int profileColor;
        private int bottomPadding;
        /**
         * Shared by all three pages. Pages that receive it through setExecutor do not own it, so
         * only shutdownExecutor stops it.
         */
        private ExecutorService executor;

        public TabsAdapter(Context context, FragmentManager fm, String category, BaseHqcpFragment.ContentListener listener,
                           int mode, BaseHqcpFragment.ActionCallback pageReadyListener,
                           int bottom) {
            super(fm);
            this.context = context;
            this.pageListener = listener;
            this.category = category;
            this.fragmentManager = fm;
            this.profileColor = mode;
            this.pageReadyListener = pageReadyListener;
            this.bottomPadding = bottom;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTitle(position);
        }

        /**
         * Created on first use, so an adapter whose pages are never requested starts no threads.
         */
        private ExecutorService getExecutor() {
            if (executor == null) {
                executor = Executors.newFixedThreadPool(2);
            }
            return executor;
        }

        /**
         * shutdown lets submitted page tasks finish and refuses new ones.
         */
        private void shutdownExecutor() {
            if (executor != null) {
                executor.shutdown();
            }
        }

        /**
         * Each page fragment is created once and reused, then its executor, listeners and padding
         * are reapplied on every call. A position outside 0 to 2 returns null.
         */
        @Override
        public Fragment getItem(int position) {
            BaseHqcpFragment fragment = null;

            if (position == 0) {
                if (videosFragment == null) {
                    videosFragment = new VimeoPageFragment();
                }
                videosFragment.setExecutor(getExecutor());
                videosFragment.setPageReadyListener(pageReadyListener);
                videosFragment.setListener(pageListener, bottomPadding);
                fragment = videosFragment;
            }
            else if (position == 1) {
                if (channelsFragment == null) {
                    channelsFragment = new VimeoListPageFragment();
                }
                channelsFragment.setExecutor(getExecutor());
                channelsFragment.setListener(pageListener, bottomPadding);
                // Pages 1 and 2 differ only in the byte code passed to configure.
                channelsFragment.configure((byte) 11, category, null, profileColor, null, null);
                fragment = channelsFragment;
            }
            else if (position == 2) {
                if (groupsFragment == null) {
                    groupsFragment = new VimeoListPageFragment();
                }
                groupsFragment.setExecutor(getExecutor());
                groupsFragment.setListener(pageListener, bottomPadding);
                groupsFragment.configure((byte) 12, category, null, profileColor, null, null);
                fragment = groupsFragment;
            }
            return fragment;
        }

        /**
         * Stored for pages created later and pushed to every page that already exists.
         */
        public void setBottomPadding(int bottom) {
            bottomPadding = bottom;
            if (videosFragment != null) {
                videosFragment.setBottomPadding(bottom);
            }
            if (channelsFragment != null) {
                channelsFragment.setBottomPadding(bottom);
            }
            if (groupsFragment != null) {
                groupsFragment.setBottomPadding(bottom);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either a fragment the manager restored or one from getItem.
            // Reassigning the fields makes setBottomPadding reach the live fragment in both cases.
            Object fragment = super.instantiateItem(container, position);

            // Any list page not at position 1 is taken to be the groups page.
            if (fragment instanceof VimeoListPageFragment) {
                if (position == 1) {
                    channelsFragment = (VimeoListPageFragment) fragment;
                    channelsFragment.setExecutor(getExecutor());
                    channelsFragment.setListener(pageListener, bottomPadding);
                    channelsFragment.configure((byte) 11, category, null, profileColor, null, null);
                }
                else {
                    groupsFragment = (VimeoListPageFragment) fragment;
                    groupsFragment.setExecutor(getExecutor());
                    groupsFragment.setListener(pageListener, bottomPadding);
                    groupsFragment.configure((byte) 12, category, null, profileColor, null, null);
                }
            }
            else if (fragment instanceof VimeoPageFragment) {
                VimeoPageFragment videos = (VimeoPageFragment) fragment;
                videos.setExecutor(getExecutor());
                videos.setPageReadyListener(pageReadyListener);
                videos.setListener(pageListener, bottomPadding);
            }

            return fragment;
        }

        @Override
        public Parcelable saveState() {
            Parcelable parcelable = null;
            if (fragmentManager != null) {
                List<Fragment> fragments = fragmentManager.getFragments();
                if (fragments == null || fragments.size() == 0) {
                    return null;
                }
            }
            try {
                parcelable = super.saveState();
            } catch (Exception e) {
                //do nothing here.
            }
            return parcelable;
        }

        /**
         * Title strings come from resources. A position outside 0 to 2 gets null.
         */
        public String getTitle(int position) {
            int res = 0;

            if (position == 0) {
                res = R.string.video_ucf;
            }
            else if (position == 1) {
                res = R.string.channels;
            }
            else if (position == 2) {
                res = R.string.groups;
            }

            if (res != 0) {
                return context.getResources().getString(res);
            }
            else {
                return null;
            }
        }

        @Override
        public int getCount() {
            // getItem and getTitle handle exactly these three positions.
            return 3;
        }
    }
}
