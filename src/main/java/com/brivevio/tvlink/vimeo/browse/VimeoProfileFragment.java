/*
 * Shows a Vimeo user profile as tabs in a view pager. bindController first tries the profile JSON
 * cached under "user_bas_" plus the id; on a miss or a parse failure it runs ProfileLoader on a
 * worker thread, which fetches the user, derives a colour from the banner image and posts
 * applyProfile back through the handler. applyProfile caches the profile when asked, builds the
 * tab list from the metadata the user has, creates a ProfilePagerAdapter and applies the theme;
 * onContentLoaded attaches that adapter to the pager and shows it. The pager adapter creates or
 * restores a fragment per tab, shares a two-thread executor among them, and keeps references so
 * padding and back handling can be forwarded to live pages.
 */
package com.brivevio.tvlink.vimeo.browse;

import android.content.Context;
import android.content.res.Resources;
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
import com.brivevio.tvlink.hqcp.fragment.LoadableMultiPageFragment;
import com.brivevio.tvlink.hqcp.fragment.LoadableTabbedFragment;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.ui.GroupAnimation;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.api2.VimeoRequest;
import com.brivevio.tvlink.vimeo.listing.UserHeaderFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 Fragment shows a tabbed layout with information about the vimeo user. The tabs shown depend on
 the content available for the user. The possible tabs are:
 - bio
 - videos list
 - likes list
 - portfolios list
 - albums list
 - channels list
 - groups list
 - users followed list
 - users that followed list
 **/

@SuppressWarnings("unused")
public class VimeoProfileFragment extends LoadableTabbedFragment {

    //tab types
    private static final byte TAB_BIO = 0;
    /**
     * These values only identify tab kinds; the order of tabs in the pager is set by buildTabs.
     */
    private static final byte TAB_CHANNELS = 1;
    private static final byte TAB_ALBUMS = 2;
    private static final byte TAB_VIDEOS = 3;
    private static final byte TAB_LIKES = 4;
    private static final byte TAB_FOLLOWERS = 5;
    private static final byte TAB_FOLLOWING = 6;
    private static final byte TAB_GROUPS = 7;
    private static final byte TAB_PORTFOLIOS = 8;

    /**
     Immutable holder for tab data
     */
    private final static class ProfileTab {

        /**
         * One of the TAB_ constants; the adapter maps it to a page kind and a request code.
         */
        public final byte type;
        public final String title;

        public ProfileTab(byte type, String title) {

            this.type = type;
            this.title = title;
        }
    }

    /**
     Pager adapter for the profile tabs. Keeps a reference to each page fragment that is created
     or restored, so that later settings can be forwarded to it.
     */
    private static class ProfilePagerAdapter extends FragmentStatePagerAdapter {

        private final ContentListener pageListener;
        private final String userId;
        private final FragmentManager fragmentManager;
        private final int primaryColor;
        private final LoadableMultiPageFragment.LoadListener loadListener;
        /**
         * Indexed by pager position and filled by setPage from getItem and instantiateItem;
         * entries stay null until that page has been created or restored.
         */
        private final BaseHqcpFragment[] pageFragments;
        private final ProfileTab[] tabs;
        /**
         * Handed to pages created after this point; setBottomPadding also updates it.
         */
        private int bottomPadding;
        /**
         * Created lazily by getExecutor and shared by all list and browse pages of this adapter.
         */
        private ExecutorService executor;

        @Override
        public CharSequence getPageTitle(int position) {

            return getTitle(position);
        }

        /**
         * Makes a two-thread pool on first use; after release it builds a new one on the next
         * request.
         */
        private ExecutorService getExecutor() {

            if( this.executor == null) {

                this.executor = Executors.newFixedThreadPool(2);
            }

            return this.executor;
        }

        /**
         * shutdown stops new submissions while queued tasks still run; clearing the field lets
         * getExecutor create a fresh pool.
         */
        private void release() {

            if( this.executor != null) {

                this.executor.shutdown();
                this.executor = null;
            }
        }

        /**
         * The channelId argument is kept as the user id that list and browse pages are configured
         * with.
         */
        public ProfilePagerAdapter(ProfileTab[] tabs, FragmentManager fm, String channelId,
                                   ContentListener listener,
                                   LoadableMultiPageFragment.LoadListener scrollListener,
                                   int primaryColor, int bottomPadding) {

            super(fm);

            this.tabs = tabs;
            this.pageFragments = new BaseHqcpFragment[tabs.length];
            this.pageListener = listener;
            this.userId = channelId;
            this.fragmentManager = fm;
            this.loadListener = scrollListener;
            this.primaryColor = primaryColor;
            this.bottomPadding = bottomPadding;
        }

        /**
         * Only album and portfolio pages (kind 2) are asked; their VimeoBrowseFragment decides,
         * and any other or out-of-range position gives false.
         */
        public boolean consumeBack(int position) {

            boolean isSelectable = false;

            if( this.tabs == null || this.pageFragments == null || position < 0
                    || position >= this.tabs.length || position >= this.pageFragments.length) {

                return isSelectable;
            }

            if( getPageType(position) == 2 && pageFragments[position] != null
                    && this.pageFragments[position] instanceof VimeoBrowseFragment) {

                isSelectable = ((VimeoBrowseFragment)this.pageFragments[position]).isSelectable();
            }

            return isSelectable;
        }

        /**
         Returns the type of fragment being represented at the specified position
         */
        private byte getPageType(int position) {

            // Page kinds: 0 is the user header, 1 a VimeoListPageFragment, 2 a
            // VimeoBrowseFragment, and 100 marks an unknown type or a position outside the tabs,
            // for which getItem returns null.
            byte type;

            if( this.tabs == null || position < 0 || position >= this.tabs.length) {

                type = 100;

            } else {

                switch( this.tabs[position].type) {

                    case TAB_BIO://user

                        type = 0;
                        break;

                    case TAB_VIDEOS://video list (use VideoListFragment objs)
                    case TAB_LIKES:
                    case TAB_FOLLOWERS:
                    case TAB_FOLLOWING:
                    case TAB_GROUPS:
                    case TAB_CHANNELS:

                        type = 1;
                        break;

                    case TAB_ALBUMS://albums and portfolios are non-generic atm
                    case TAB_PORTFOLIOS:

                        type = 2;
                        break;

                    default:

                        type = 100;
                }
            }

            return type;
        }

        /**
         Returns the request type code at the specified position. Returns 100 if unknown or
         invalid
         */
        private byte getPageCode(int position) {

            // Only kind-1 tabs have codes; for example TAB_LIKES gives 17, while bio, albums and
            // portfolios fall to 100 because their pages don't take a code.
            byte type;

            if( this.tabs == null || position < 0 || position >= this.tabs.length) {

                type = 100;

            } else {

                switch( this.tabs[position].type) {

                    case TAB_VIDEOS://video list (use VideoListFragment objs)

                        type = 18;
                        break;

                    case TAB_LIKES:

                        type = 17;
                        break;

                    case TAB_FOLLOWERS:

                        type = 14;
                        break;

                    case TAB_FOLLOWING:

                        type = 15;
                        break;

                    case TAB_GROUPS:

                        type = 16;
                        break;

                    case TAB_CHANNELS:

                        type = 13;
                        break;

                    default:

                        type = 100;
                }
            }

            return type;
        }

        /**
         * Ignores a null page or a position outside the array.
         */
        private void setPage(BaseHqcpFragment page, int position) {

            if( page != null && this.pageFragments != null && position >= 0
                    && position < this.pageFragments.length) {

                this.pageFragments[position] = page;
            }
        }

        /**
         * Forwards the padding to existing list and browse pages; header pages get padding only
         * when set up in getItem or instantiateItem.
         */
        public void setBottomPadding(int padding) {

            this.bottomPadding = padding;

            if( this.pageFragments != null) {

                for(BaseHqcpFragment f : pageFragments) {

                    if( f != null) {

                        if( f instanceof VimeoListPageFragment) {

                            ((VimeoListPageFragment)f).setBottomPadding(padding);

                        } else if( f instanceof VimeoBrowseFragment) {

                            ((VimeoBrowseFragment)f).setBottomPadding(padding);
                        }
                    }
                }
            }
        }

        /**
         * FragmentStatePagerAdapter calls this only when it has no fragment for the position; each
         * new page is configured and recorded through setPage.
         */
        @Override
        public Fragment getItem(int position) {

            byte type = getPageType(position);
            BaseHqcpFragment fragment = null;

            if( type == 0) {

                fragment = new UserHeaderFragment();
                ((UserHeaderFragment)fragment).setListener(this.pageListener, this.bottomPadding);
                setPage(fragment, position);

            } else if( type == 1) {

                byte code = getPageCode(position);
                fragment = new VimeoListPageFragment();
                ((VimeoListPageFragment)fragment).setExecutor(getExecutor());
                ((VimeoListPageFragment)fragment).setListener(this.pageListener, this.bottomPadding);
                ((VimeoListPageFragment)fragment).configure(code, userId, null, this.primaryColor, null, null);
                setPage(fragment, position);

            } else if( type == 2) {

                // Albums are passed as browse type 0 and portfolios as 1.
                byte t2 = (byte) ((this.tabs[position].type == TAB_ALBUMS) ? 0 : 1);

                fragment = new VimeoBrowseFragment();
                ((VimeoBrowseFragment)fragment).setExecutor(getExecutor());
                ((VimeoBrowseFragment)fragment).configure(t2, this.userId, null);
                ((VimeoBrowseFragment)fragment).setLoadListener(this.loadListener);
                ((VimeoBrowseFragment)fragment).setListener(this.pageListener, this.bottomPadding);
                setPage(fragment, position);
            }

            return fragment;
        }

        /**
         * The inherited call may return a fragment restored from saved state that getItem never
         * configured, so the executor and listeners are attached again here and the page is
         * recorded; fresh pages from getItem pass through this as well.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            byte type = getPageType(position);
            Object value = super.instantiateItem(container, position);
            BaseHqcpFragment frag;

            //if the instantiated item is an instance. reuse it n the internal array
            if( type == 0 && value instanceof UserHeaderFragment) {

                frag = (BaseHqcpFragment)value;
                ((UserHeaderFragment)frag).setListener(this.pageListener, this.bottomPadding);
                setPage(frag, position);

            } else if( type == 2 && value instanceof VimeoBrowseFragment) {

                ((VimeoBrowseFragment)value).setExecutor(getExecutor());
                ((VimeoBrowseFragment)value).setLoadListener(this.loadListener);
                ((VimeoBrowseFragment)value).setListener(this.pageListener, this.bottomPadding);
                setPage((BaseHqcpFragment)value, position);

            } else if( type == 1 && value instanceof VimeoListPageFragment) {

                ((VimeoListPageFragment)value).setExecutor(getExecutor());
                ((VimeoListPageFragment)value).setListener(this.pageListener, this.bottomPadding);
                setPage((BaseHqcpFragment)value, position);
            }

            return value;
        }

        /**
         * With no fragments in the manager the state stays null; any exception from the inherited
         * save also yields null.
         */
        @Override
        public Parcelable saveState() {

            Parcelable state = null;

            //nothing is saved while no fragments are attached
            if( fragmentManager != null) {

                List<Fragment> list = fragmentManager.getFragments();
                if( list == null || list.size() == 0) {

                    return state;
                }
            }

            try{ state = super.saveState(); } catch(Exception ignored) {}
            return state;
        }

        /**
         * Gives null for positions outside the tab array.
         */
        public String getTitle(int position) {

            if( tabs != null && position >= 0 && position < tabs.length) {

                return this.tabs[position].title;
            }

            return null;
        }

        @Override
        public int getCount() {

            return (tabs != null) ? tabs.length : 0;
        }
    }

    /**
     * Used by ProfileLoader to move its results from the worker thread onto this fragment's
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Zero means not yet resolved; getTabsBackgroundColor fills it from the resource on demand.
     */
    private int accentColor;
    private Context context;
    /**
     * The current tab list; onContentLoaded sizes the pager's offscreen limit from it.
     */
    private ProfileTab[] tabs2;
    private ProfilePagerAdapter pagerAdapter;
    /**
     * Set by pageLoadListener and cleared by isSelectable, so each pending report is consumed by
     * one call.
     */
    private boolean pageLoading = false;

    /**
     If one of the pages reported a pending load, returns whether the current page should be
     selectable
     */
    @Override
    public boolean isSelectable() {

        // Example: a page reports pending; the next call clears the flag and asks the adapter
        // about the current page; a second call returns false until another pending report.
        int page = 0;
        boolean selectable = false;

        if( pageLoading && pagerAdapter != null && pager != null) {

            pageLoading = false;
            page = pager.getCurrentItem();
            selectable = pagerAdapter.consumeBack(page);
        }

        return selectable;
    }

    @Override
    protected int getTabsBackgroundColor() {

        // If the resource itself resolves to 0, it is read again on every call.
        if( accentColor == 0 && context != null) {

            final Resources resources = context.getResources();
            accentColor = ViewHelper.getColorCompat(resources, R.color.primary_vimeo);
        }

        return accentColor;
    }

    /**
     * Keeps the context for later callbacks and hands back the shared Vimeo cache store.
     */
    @Override
    public CacheStore createController(ExtendedApp application, Context context) {

        this.context = context;
        return application.getVimeoCacheStore();
    }

    @Override
    public void bindController(CacheStore store, View root, int position, String itemId) {

        // Without a store, root view, context or item id nothing is loaded.
        if( store == null || root == null || context == null || itemId == null) {

            return;
        }

        final String key = "user_bas_" + itemId;
        ProfileLoader loader;
        boolean cacheHit = false;
        String json;

        if( store.getString(key, false) != null) {

            switchViews(true, false);

            //parse the json in cache
            json = store.getString(key, false);

            try{

                // A parse exception is ignored, leaving cacheHit false so the network load below
                // runs.
                final VimeoJson.BrandedUser user = VimeoJson.brandedUserFromJson(new JSONObject(json));
                if( user != null) {
                    cacheHit = true;
                    // The data came from the cache, so it is not written back.
                    applyProfile(store, itemId, user, false);
                }

            } catch(Exception ignored) {}
        }

        if( !cacheHit) {

            //normal data load with loading visible
            switchViews(true, true);
            // The pager stays hidden until onContentLoaded makes it visible.
            pager.setVisibility(View.INVISIBLE);

            // The default tab colour and header reset apply only when binding position 0.
            if( position == 0 && context != null) {

                applyTheme(getTabsBackgroundColor(), false, false, false);

                if (listener != null) {

                    listener.resetHeaderStyle();
                }
            }

            super.setInitialShadowVisible(false);

            loader = new ProfileLoader(itemId, store);
            // The profile fetch runs on its own single-thread executor, separate from the
            // adapter's pool; shutdown lets the thread end when the loader finishes.
            ExecutorService loaderExecutor = Executors.newSingleThreadExecutor();
            loaderExecutor.execute(loader);
            loaderExecutor.shutdown();
        }
    }

    @Override
    public void onContentLoaded() {

        // The limit equals the tab count so every tab page stays alive; 5 is used when no tabs
        // exist.
        pager.setOffscreenPageLimit((tabs2 != null) ? tabs2.length : 5);
        // A different ProfilePagerAdapter still attached is released first so its thread pool
        // shuts down.
        if( pager.getAdapter() instanceof ProfilePagerAdapter && pager.getAdapter() != this.pagerAdapter) {

            ((ProfilePagerAdapter) pager.getAdapter()).release();
        }
        pager.setAdapter(this.pagerAdapter);
        pager.setCurrentItem(this.currentPage);
        tabs.setViewPager(pager);
        pager.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the channel branding on the listener; ProfileLoader posts this when any step fails.
     */
    private void clearHeader() {

        if( listener != null) {

            listener.applyChannelBranding(null, null);
        }
    }

    /**
     Converts the tab listing to an array of tabs. Returns the total array or null if invalid input
     was provided
     */
    private static ProfileTab[] buildTabs(Resources resources, VimeoJson.User user) {

        // Bio comes first, then in order videos, portfolios, groups, albums, channels, followers,
        // following and likes, each only when its metadata is non-empty; for example a user with
        // only videos and likes gets bio, videos, likes.
        if( user != null && resources != null) {

            ArrayList<ProfileTab> tabs = new ArrayList<>();
            int len;

            //always comes first
            tabs.add(new ProfileTab(TAB_BIO, resources.getString(R.string.profile)));

            //truly optional
            if( user.metaVideos != null && user.metaVideos.length() > 0) {

                tabs.add(new ProfileTab(TAB_VIDEOS, resources.getString(R.string.videos)));
            }

            if( user.metaPortfolios != null && user.metaPortfolios.length() > 0) {

                tabs.add(new ProfileTab(TAB_PORTFOLIOS, resources.getString(R.string.portfolios)));
            }

            if( user.metaGroups != null && user.metaGroups.length() > 0) {

                tabs.add(new ProfileTab(TAB_GROUPS, resources.getString(R.string.groups)));
            }

            if( user.metaAlbums != null && user.metaAlbums.length() > 0) {

                tabs.add(new ProfileTab(TAB_ALBUMS, resources.getString(R.string.audio_sort_albums)));
            }

            if( user.metaChannels != null && user.metaChannels.length() > 0) {

                tabs.add(new ProfileTab(TAB_CHANNELS, resources.getString(R.string.channels)));
            }

            if( user.metaFollowers != null && user.metaFollowers.length() > 0) {

                tabs.add(new ProfileTab(TAB_FOLLOWERS, resources.getString(R.string.followers)));
            }

            if( user.metaFollowing != null && user.metaFollowing.length() > 0) {

                tabs.add(new ProfileTab(TAB_FOLLOWING, resources.getString(R.string.following)));
            }

            if( user.metaLikes != null && user.metaLikes.length() > 0) {

                tabs.add(new ProfileTab(TAB_LIKES, resources.getString(R.string.likes)));
            }

            // The list is copied into an array of exactly the collected size.
            len = tabs.size();
            ProfileTab[] finalTabs = new ProfileTab[len];

            for(int i = 0; i < len; i++) {

                finalTabs[i] = tabs.get(i);
            }

            return finalTabs;
        }

        return null;
    }

    /**
     Applies a profile to the current view, optionally storing it in the cache. This method must
     only be called from the main thread
     */
    private void applyProfile(CacheStore store, String searchKey, VimeoJson.BrandedUser branded,
                              boolean updateCache) {

        // Same key format that bindController reads, so a stored profile is found on the next
        // bind.
        final String key = "user_bas_" + searchKey;
        JSONObject json;

        if( branded != null) {

            // Only profiles fetched over the network are stored; cached ones pass false.
            if( updateCache) {

                json = VimeoJson.brandedUserToJson(branded);

                if( json != null) {

                    store.putString(key, json.toString(), -4L);
                }
            }

            ((ExtendedApp)context.getApplicationContext()).setBrandedUser(branded);

            // The new adapter is kept but not attached to the pager here; onContentLoaded does
            // that.
            this.tabs2 = buildTabs(context.getResources(), branded.user);
            this.pagerAdapter = new ProfilePagerAdapter(this.tabs2,
                    getChildFragmentManager(), searchKey, listener, this.pageLoadListener,
                    getTabsBackgroundColor(), this.bottomPadding);

            // The profile colour and dark-scheme flag set by ProfileLoader drive the theme, and
            // the returned animation is passed on with the branding.
            GroupAnimation anim = applyTheme(branded.branding.profileColor,
                    branded.branding.profileSchemeIsDark,
                    true, false);

            //set channel info
            if( listener != null) {

                listener.applyChannelBranding(branded.branding, anim);
            }

            new LoadTask().execute();
            showLoading();
        }
    }

    /**
     * Stores the padding and forwards it to the adapter's pages when an adapter exists.
     */
    public void setBottomPadding(int padding) {

        this.bottomPadding = padding;

        if( this.pagerAdapter != null) {

            this.pagerAdapter.setBottomPadding(padding);
        }
    }

    /**
     * Shuts down the adapter's shared pool before the inherited teardown.
     */
    @Override
    public void onDestroy() {

        if( this.pagerAdapter != null) {

            this.pagerAdapter.release();
        }

        super.onDestroy();
    }

    /**
     Called when a page reports whether it has a pending load
     */
    private final LoadableMultiPageFragment.LoadListener pageLoadListener
            = new LoadableMultiPageFragment.LoadListener() {

        // A page reports whether it has a pending load; isSelectable reads and resets the flag.
        @Override
        public void onResult(boolean isPending) {

            pageLoading = isPending;
        }
    };

    /**
     Fetches profile branding and user data
     */
    private class ProfileLoader implements Runnable {

        /**
         * Runs on a worker thread; it touches no views and reports back only through handler
         * posts.
         */
        private final String userId;
        private final CacheStore cacheStore;

        public ProfileLoader(String itemId, CacheStore store) {

            this.userId = itemId;
            this.cacheStore = store;
        }

        @Override
        public void run() {

            //step 1: fetch user data
            VimeoRequest task;
            VimeoJson.ApiResult result;
            VimeoJson.ApiRequest query;

            // Zero means success; 1 is missing input, 2 no query built, 3 no users returned and 4
            // a null first user, and any non-zero code posts clearHeader.
            byte errorCode = 0;

            if( context == null || userId == null || cacheStore == null) {

                errorCode = 1;

            } else {

                task = new VimeoRequest(context);
                task.configure(this.cacheStore, (byte) 14, this.userId,
                        null, null, false);

                query = task.getQuery();

                if( query == null) {

                    errorCode = 2;

                } else {

                    // The page is fetched synchronously on this worker thread.
                    result = VimeoRequest.fetchPage(context, this.cacheStore, query, null, "", null);

                    if( result == null || result.users == null || result.users.length <= 0) {

                        errorCode = 3;

                    } else {

                        //prepare final user profile obj
                        final VimeoJson.User user = result.users[0];

                        if( user != null) {

                            final VimeoJson.BrandedUser branded = new VimeoJson.BrandedUser();
                            branded.user = user;

                            //step 2: prepare a channel info obj in order to calculate accent color
                            branded.branding = new JsonMapper.ChannelInfo();
                            branded.branding.id = user.id;
                            branded.branding.title = user.name;
                            branded.branding.description = user.bio;
                            // The larger portrait is preferred when present and non-empty; the
                            // same image serves as both banners.
                            branded.branding.tabletBanner = (user.portraitLarge != null && user.portraitLarge.length() > 0)
                                    ? user.portraitLarge : user.portrait;
                            branded.branding.mobileBanner = branded.branding.tabletBanner;
                            branded.branding.channelIconHD = null;
                            branded.branding.featuredChannelsTitle = null;

                            final String thumb = branded.branding.tabletBanner;

                            if( thumb != null && thumb.length() > 0) {

                                try {

                                    File cache = new File(context.getExternalCacheDir(), "img");
                                    if( !cache.exists()) {

                                        //noinspection ResultOfMethodCallIgnored
                                        cache.mkdirs();
                                    }

                                    // The file name comes from the URL's hash code, so the same
                                    // URL maps to the same cached file.
                                    String fileName = String.valueOf(thumb.hashCode());
                                    final File file = new File(cache, fileName);
                                    File result2 = ImageLoader.downloadImage(thumb, file);
                                    ThumbnailCache.PaletteInfo info;

                                    if( result2 != null) {

                                        // When palette data is available, its average colour
                                        // becomes the profile colour, and an iconBase of 0 marks
                                        // the scheme as dark.
                                        info = ThumbnailCache.getCachedInfo(context, "vimeo", result2.getAbsolutePath(), (byte)0);

                                        if( info != null) {

                                            branded.branding.profileColor = info.average;
                                            branded.branding.profileSchemeIsDark = info.iconBase == 0;
                                        }
                                    }

                                } catch( Exception ignored) {}

                            } else {

                                // Without a banner image the profile uses the grey colour resource
                                // with a dark scheme.
                                branded.branding.profileColor = ViewHelper.getColorCompat(context.getResources(), R.color.negative_grey);
                                branded.branding.profileSchemeIsDark = true;
                            }

                            //attempt to apply the loaded profile information
                            if( handler != null) {

                                // applyProfile runs on the handler's thread with updateCache true,
                                // so the fetched profile is stored under its key.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        applyProfile(cacheStore, userId, branded, true);
                                    }
                                });
                            }

                        } else {

                            errorCode = 4;
                        }
                    }
                }
            }

            if( errorCode > 0) {

                if( handler != null) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            clearHeader();
                        }
                    });
                }
            }
        }
    }

}
