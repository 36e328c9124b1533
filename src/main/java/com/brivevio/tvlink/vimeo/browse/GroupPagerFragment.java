/*
 * Shows one Vimeo group as a two-tab pager. The group's branding comes from the cache store if it
 * is there, and otherwise is fetched and colored on a background thread. bindController first
 * tries to parse a cached branded group stored under "group_bas_" plus the group key. If that
 * fails, LoadGroupTask queries the server, derives a profile color from the header image and posts
 * applyGroup back through the handler. applyGroup stores the group on the application object,
 * builds a fresh GroupPagerAdapter and themes the tabs; onContentLoaded later attaches that
 * adapter to the pager. Child pages report their first results through pageListener, which
 * triggers one refresh.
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
 * Title: GroupPagerFragment
 * Description: Root Container for a Vimeo Group page
 *
 */
public class GroupPagerFragment extends LoadableTabbedFragment {

    /**
     * Bound to the looper of the thread that constructs the fragment. LoadGroupTask posts both its
     * success and its failure work through it, so applyGroup and resetContent run on that thread
     * rather than on the worker.
     */
    private final Handler handler = new Handler();
    /**
     * Makes notifyRefresh run at most once per fragment instance, however many times a child page
     * reports content.
     */
    private boolean groupLoaded = false;

    private Context context;
    private GroupPagerAdapter pagerAdapter;
    /**
     * Stays 0 until getTabsBackgroundColor resolves it, so 0 means "not looked up yet".
     */
    private int primaryColor;

    /**
     * Handed to GroupPagerAdapter and on to LoadablePageFragment, which calls onAction after it
     * first shows results.
     */
    private final BaseHqcpFragment.ActionCallback pageListener = new BaseHqcpFragment.ActionCallback() {
        @Override
        public void onAction() {
            if (!groupLoaded) {
                notifyRefresh();
                groupLoaded = true;
            }
            // Unlike the refresh, the shadow is hidden on every call, not just the first.
            setInitialShadowVisible(false);
        }
    };

    @Override
    protected int getTabsBackgroundColor() {
        // If this runs before createController has set context, it returns 0 and caches nothing,
        // so a later call can still resolve the color.
        if (primaryColor == 0 && context != null) {
            primaryColor = ViewHelper.getColorCompat(context.getResources(), R.color.primary_vimeo);
        }
        return primaryColor;
    }

    @Override
    public CacheStore createController(ExtendedApp app, Context context) {
        // Every later use of context (theming, LoadGroupTask, applyGroup) depends on this having
        // run first; LoadGroupTask reports failure code 1 when it is still null.
        this.context = context;
        return app.getVimeoCacheStore();
    }

    @Override
    public void bindController(CacheStore cache, View view, int userId, String groupKey) {
        if (view != null) {
            boolean loaded = false;

            // first, check if we have the object saved
            String key = "group_bas_" + groupKey;

            // The key prefix must match the one applyGroup writes with, or cached groups are never
            // found.
            if (cache.getString(key, false) != null) {
                String json = cache.getString(key, false);
                try {

                    // Malformed JSON or a failing conversion is swallowed by the catch below,
                    // leaving loaded false so the network path runs instead.
                    JSONObject object = new JSONObject(json);
                    VimeoJson.BrandedGroup group = VimeoJson.brandedGroupFromJson(object);

                    if (group != null) {

                        // branding is set, go ahead and load
                        loaded = true;
                        switchViews(false, false);

                        // save is false because the data just came from the cache, so it is not
                        // written back.
                        applyGroup(cache, groupKey, group, false);
                    }

                } catch (Exception ignored) {
                    // do nothing
                }
            }

            // object not found, request it
            if (!loaded) {

                // The pager stays hidden until onContentLoaded makes it visible again.
                pager.setVisibility(View.INVISIBLE);
                // apply default color and show progress
                if (userId == 0 && context != null) {
                    // apply temp colors
                    applyTheme(getTabsBackgroundColor(), false, false, false);
                    if (listener != null) {
                        listener.resetHeaderStyle();
                    }
                }

                // show shadow
                setInitialShadowVisible(true);

                // show progress bar
                switchViews(true, false);

                // create request
                LoadGroupTask requestTask = new LoadGroupTask(groupKey, cache);
                // run request
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(requestTask);
                executor.shutdown();

            }
        }
    }

    @Override
    public void onContentLoaded() {
        // results found, display
        pager.setOffscreenPageLimit(2);
        // The old adapter's executor is shut down only when a different GroupPagerAdapter is
        // replaced. Comparing against pagerAdapter keeps the executor just attached from being
        // stopped.
        Object previous = pager.getAdapter();
        pager.setAdapter(pagerAdapter);
        if (previous instanceof GroupPagerAdapter && previous != pagerAdapter
                && ((GroupPagerAdapter) previous).executor != null) {
            ((GroupPagerAdapter) previous).executor.shutdown();
        }
        // currentPage is inherited; it is applied after setAdapter because the pager has no pages
        // before that.
        pager.setCurrentItem(currentPage);

        // Tabs are bound after the adapter is set so they can read its page titles.
        tabs.setViewPager(pager);
        pager.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Shutting down stops new tasks on the adapter's two-thread pool; tasks already running
        // are not interrupted.
        if (pagerAdapter != null && pagerAdapter.executor != null) {
            pagerAdapter.executor.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Apply channel branding with default image/color
     */
    private void resetContent() {
        // Passing null branding and null animation asks the listener for its default look;
        // LoadGroupTask posts this whenever loading fails.
        if (listener != null) {
            listener.applyChannelBranding(null, null);
        }
    }

    /**
     * Apply re-colored group profile photo
     *
     * @param cache          cache store
     * @param groupKey       key for cache store
     * @param brandedGroup   group with its branding
     * @param save           if true, the group is saved to the cache
     */
    private void applyGroup(CacheStore cache, String groupKey, VimeoJson.BrandedGroup brandedGroup,
                            boolean save) {

        // A null group does nothing: nothing is cached, no adapter is built and no theme is
        // applied.
        if (brandedGroup != null) {
            if (save) {
                String key = "group_bas_" + groupKey;
                JSONObject json = VimeoJson.brandedGroupToJson(brandedGroup);

                if (json != null) {
                    // Written under the same key that bindController reads, so the next bind skips
                    // the network request.
                    cache.putString(key, json.toString(), -4L);
                }
            }

            // set group info
            ((ExtendedApp) context.getApplicationContext()).setVimeoGroup(brandedGroup);
            // A new adapter is built on every applyGroup. The one it replaces has its executor
            // shut down in onContentLoaded.
            pagerAdapter = new GroupPagerAdapter(context, getChildFragmentManager(), groupKey, listener,
                    brandedGroup.branding.profileColor, pageListener, bottomPadding);
            // The animation returned here is handed to applyChannelBranding below.
            GroupAnimation animation = applyTheme(brandedGroup.branding.profileColor,
                    brandedGroup.branding.profileSchemeIsDark, true, false);

            // start loading task
            LoadTask loadTask = new LoadTask();
            loadTask.execute();

            // notify of 2nd order branding
            if (listener != null) {
                listener.applyChannelBranding(brandedGroup.branding, animation);
            }

            showLoading();
        }
    }

    /**
     * The padding is kept for adapters created later and pushed at once to the current adapter,
     * which forwards it to any pages already created.
     */
    public void setBottomPadding(int pad) {

        bottomPadding = pad;

        if (pagerAdapter != null) {
            pagerAdapter.setBottomPadding(bottomPadding);
        }
    }

    /**
     * LoadGroupTask
     * request the group from the server in a background thread
     *
     */
    private class LoadGroupTask implements Runnable {

        /**
         * Captured at construction so the background run and the posted applyGroup use the same
         * key and cache store that bindController was given.
         */
        private final String groupKey;
        private final CacheStore cache;

        public LoadGroupTask(String groupsKey, CacheStore cache) {
            groupKey = groupsKey;
            this.cache = cache;
        }

        @Override
        public void run() {

            // marker for failure
            int fail = 0;

            // fail records why loading stopped: 1 means no context, 2 no query, 3 no groups in the
            // result, 4 a null first group. Any nonzero value leads to the same resetContent post
            // at the end.
            if (context != null) {
                // create request
                VimeoRequest request = new VimeoRequest(context);
                // context is read here on the worker thread, after being set earlier by
                // createController on the fragment side.
                request.configure(cache, (byte) 8, groupKey, null, null, false);
                VimeoJson.ApiRequest data = request.getQuery();

                // check data
                if (data != null) {

                    // read info from json object
                    VimeoJson.ApiResult result = VimeoRequest.fetchPage(context, cache, data,
                            null, "", null);

                    // Only the first returned group is used; any further groups are ignored.
                    if (result != null && result.groups != null && result.groups.length > 0) {

                        // apply group, update adapter, set ui theme
                        VimeoJson.Group group = result.groups[0];
                        if (group != null) {

                            final VimeoJson.BrandedGroup brandedGroup = new VimeoJson.BrandedGroup();
                            brandedGroup.group = group;

                            brandedGroup.branding = new JsonMapper.ChannelInfo();
                            brandedGroup.branding.id = group.id;
                            brandedGroup.branding.title = group.name;
                            brandedGroup.branding.description = group.description;

                            // banners
                            brandedGroup.branding.tabletBanner = group.headerImage;
                            // The same header image serves as both the tablet and the mobile
                            // banner.
                            brandedGroup.branding.mobileBanner = group.headerImage;

                            // icon
                            brandedGroup.branding.channelIconHD = group.largeThumb != null ? group.largeThumb : group.defaultThumb;
                            // subscribers
                            brandedGroup.branding.subscriberCount = group.subscriberCount;

                            final String url = group.headerImage;

                            // A null or empty header URL skips the download, and the group gets
                            // the negative_grey color with a dark scheme instead.
                            if (url != null && url.length() > 0) {

                                // palette info
                                int color;
                                boolean isDark;

                                try {

                                    // get image from cache
                                    File folder = new File(context.getExternalCacheDir(), "img");
                                    // The img folder under the external cache directory is created
                                    // on demand before the download writes into it.
                                    if (!folder.exists()) {
                                        folder.mkdirs();
                                    }

                                    // file name
                                    String fileName = String.valueOf(url.hashCode());
                                    // The file name is the decimal string of the URL's hashCode,
                                    // so the same URL maps to the same file; a hash of -12345
                                    // gives a file named "-12345".
                                    File inFile = new File(folder, fileName);
                                    File image = ImageLoader.downloadImage(url, inFile);

                                    if (image != null) {

                                        // generate palette
                                        ThumbnailCache.PaletteInfo info = ThumbnailCache.getCachedInfo(context,
                                                "vimeo", image.getAbsolutePath(), (byte) 0);

                                        if (info != null) {
                                            // The palette's average color becomes the profile
                                            // color, and the scheme counts as dark when iconBase
                                            // is 0. If the image or palette step fails, both
                                            // fields are left as they were.
                                            color = info.average;
                                            isDark = info.iconBase == 0;

                                            brandedGroup.branding.profileColor = color;
                                            brandedGroup.branding.profileSchemeIsDark = isDark;

                                        }
                                    }

                                } catch (Exception e) {
                                    // no need to do anything, default theme will be applied
                                }

                            } else {
                                // apply theme colors, group has no image
                                int color = ViewHelper.getColorCompat(context.getResources(), R.color.negative_grey);
                                brandedGroup.branding.profileColor = color;
                                brandedGroup.branding.profileSchemeIsDark = true;
                            }

                            // success post
                            if (handler != null) {

                                // applyGroup is posted with save true so the freshly built
                                // branding is cached for the next bindController.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        applyGroup(cache, groupKey, brandedGroup, true);
                                    }
                                });
                            }

                        } else {
                            // invalid group
                            fail = 4;
                        }

                    } else {
                        // no results
                        fail = 3;
                    }

                } else {
                    // couldn't build request
                    fail = 2;
                }

            } else {
                // no context
                fail = 1;
            }

            if (fail > 0 && handler != null) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // content not loaded, reset
                        resetContent();
                    }
                });
            }
        }
    }

    /**
     * GroupPagerAdapter
     * display content for group
     *
     */
    private static class GroupPagerAdapter extends FragmentStatePagerAdapter {

        private final Context context;
        private final BaseHqcpFragment.ContentListener listener;
        private final String groupKey;
        private final FragmentManager fragmentManager;
        private final int profileColor;
        private final BaseHqcpFragment.ActionCallback pageListener;

        /**
         * Both page references are reassigned in instantiateItem, because
         * FragmentStatePagerAdapter can hand back restored fragments without calling getItem.
         */
        private LoadablePageFragment pageFragment;
        private VimeoListPageFragment memberListFragment;

        private int bottomPadding = 0;

        /**
         * Created lazily as a two-thread pool and shared by both pages; the owning fragment shuts
         * it down in onContentLoaded or onDestroy.
         */
        private ExecutorService executor;

        private ExecutorService getExecutor() {
            if (executor == null) {
                executor = Executors.newFixedThreadPool(2);
            }
            return executor;
        }

        /**
         * constructor
         *
         * @param context        Context instance
         * @param fm             FragmentManager instance
         * @param groupKey       Key value for Group
         * @param listener       Content listener
         * @param profileColor   profile color
         * @param pageListener   listens for state changes of child pages, calls onAction callback when content loaded
         * @param btmPagePadding bottom padding
         */
        public GroupPagerAdapter(Context context, FragmentManager fm, String groupKey,
                                 BaseHqcpFragment.ContentListener listener, int profileColor,
                                 BaseHqcpFragment.ActionCallback pageListener, int btmPagePadding) {
            super(fm);
            this.context = context;
            this.listener = listener;
            this.groupKey = groupKey;
            // Kept separately so saveState can check whether the manager holds any fragments.
            fragmentManager = fm;

            this.profileColor = profileColor;
            this.pageListener = pageListener;
            bottomPadding = btmPagePadding;
        }

        @Override
        public Fragment getItem(int position) {

            // Position 0 is the group's video page, every other position its member list.
            if (position == 0) {
                // Cached instances are reused, and the executor, page listener and padding are set
                // again on each call.
                if (pageFragment == null) {
                    pageFragment = new LoadablePageFragment();
                }

                // info
                pageFragment.setExecutor(getExecutor());
                pageFragment.setPageListener(pageListener);
                pageFragment.setListener(listener, this.bottomPadding);
                return pageFragment;

            } else {
                if (memberListFragment == null) {
                    memberListFragment = new VimeoListPageFragment();
                }

                memberListFragment.setExecutor(getExecutor());
                memberListFragment.setListener(listener, this.bottomPadding);
                memberListFragment.configure((byte) 10, groupKey, null,
                        profileColor, null, null);
                return memberListFragment;
            }
        }

        /**
         * Despite its name, pos is the bottom padding; it is stored for pages created later and
         * pushed to both existing pages.
         */
        public void setBottomPadding(int pos) {

            bottomPadding = pos;

            // notify of updated bottom padding
            if (pageFragment != null) {
                pageFragment.setBottomPadding(pos);
            }

            if (memberListFragment != null) {
                memberListFragment.setBottomPadding(pos);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // super may return a fragment restored from saved state without calling getItem, so
            // the same dependencies getItem sets are injected again here.
            Object object = super.instantiateItem(container, position);

            if (object instanceof VimeoListPageFragment) {
                memberListFragment = (VimeoListPageFragment) object;
                memberListFragment.setExecutor(getExecutor());
                memberListFragment.setListener(listener, this.bottomPadding);
                memberListFragment.configure((byte) 10, groupKey, null,
                        profileColor, null, null);

            } else if (object instanceof LoadablePageFragment) {
                pageFragment = (LoadablePageFragment) object;
                pageFragment.setExecutor(getExecutor());
                pageFragment.setPageListener(pageListener);
                pageFragment.setListener(listener, this.bottomPadding);
            }

            return object;
        }

        @Override
        public Parcelable saveState() {
            // fragment reset
            if (fragmentManager != null) {
                // When the manager holds no fragments, null is returned and no page state is
                // saved.
                List<Fragment> manager = fragmentManager.getFragments();

                // nothing to save
                if (manager == null || manager.size() == 0) {
                    return null;
                }
            }

            // there are fragments in the manager, save state
            Parcelable parcelable = null;
            try {
                // Any exception from the base implementation is swallowed, and null is returned as
                // if there were no state.
                parcelable = super.saveState();
            } catch (Exception ignored) {
                // do nothing, we tried
            }

            return parcelable;
        }

        @Override
        public int getCount() {
            // Fixed at two, matching getItem (0 and everything else) and getPageTitleText (0 and
            // 1).
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getPageTitleText(position);
        }

        public String getPageTitleText(int position) {
            String title = null;
            int textId = 0;

            // Positions other than 0 and 1 keep textId 0 and get a null title.
            switch (position) {
                case 0:
                    textId = R.string.video_ucf;
                    break;
                case 1:
                    textId = R.string.users;
                    break;
            }

            if (textId != 0) {
                title = context.getResources().getString(textId);
            }

            return title;
        }
    }
}
