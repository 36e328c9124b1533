package com.brivevio.tvlink.vimeo.listing;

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
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.http.VimeoRequestLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Tabbed profile screen for the signed-in Vimeo account. Tabs are built from the account user,
 * either restored from the cache entry "account_user" or fetched in the background and then
 * cached.
 */
public class ProfilePagerFragment extends LoadableTabbedFragment
{
    /* fragment class members */
    private final Handler handler = new Handler();
    /**
     * Set by a child page through pagerListener and read once by isSelectable. It starts false, so
     * nothing is consumed until some page has reported a successful result.
     */
    private boolean pendingSelection = false;
    private TabInfo[] tabInfos;
    private TabPagerAdapter pagerAdapter;
    private Context context;
    private int tabColor;

    /**
     * Given to the content list and album pages so they can report their load result back to this
     * fragment.
     */
    private final LoadableMultiPageFragment.LoadListener pagerListener = new LoadableMultiPageFragment.LoadListener() {
        @Override
        public void onResult(boolean success)
        {
            /* remember the result reported by the page */
            pendingSelection = success;
        }
    };

    /**
     * Runs before the parent transition, so the album pages reload when a change is pending and
     * every attached page refreshes for the new background.
     */
    @Override
    public GroupAnimation animateBackgroundTransition(int fromColor, int toColor, GroupAnimation animations)
    {
        /* reset the fragments of all tabs */
        if(pagerAdapter != null)
        {
            // Only acts on AccountPlaylistsFragment pages; resetAll below refreshes every page the
            // adapter has recorded.
            pagerAdapter.reloadAlbumPagesIfPending();
            pagerAdapter.resetAll();
        }

        return super.animateBackgroundTransition(fromColor, toColor, animations);
    }

    /**
     * Returns true only when the current page consumed the action. The pending flag is cleared
     * even when the page declines, so each reported result is used at most once.
     */
    @Override
    public boolean isSelectable()
    {
        boolean consumed = false;

        /* let the current page decide once it reported a result */
        if(pendingSelection && pagerAdapter != null && pager != null)
        {
            // Cleared before asking the page, so a second call without a new result returns false.
            pendingSelection = false;
            final int page = pager.getCurrentItem();
            // Only portfolio and album pages can consume; every other tab returns false.
            consumed = pagerAdapter.consumeBack(page);
        }

        return consumed;
    }

    /**
     * The colour is cached in tabColor, and 0 means not yet resolved. Before createController has
     * supplied a context this returns 0.
     */
    @Override
    protected int getTabsBackgroundColor()
    {
        /* get the themed color for the resources */
        if(tabColor == 0 && context != null)
        {
            tabColor = ViewHelper.getColorCompat(context.getResources(), R.color.primary_vimeo);
        }

        return tabColor;
    }

    /**
     * Keeps the context, which bindController, applyUser and AccountLoader all require to be
     * non-null.
     */
    @Override
    public CacheStore createController(ExtendedApp app, Context context)
    {
        this.context = context;
        return app.getVimeoCacheStore();
    }

    /**
     * Restores the cached account user and applies it without saving it again. If there is no
     * usable cached user, the pager is hidden and the user is fetched on a background thread.
     */
    @Override
    public void bindController(CacheStore controller, View content, int channelId, String cacheGroup)
    {
        if(controller != null)
        {
            if(context != null)
            {
                /* apply the theme color to the tabs */
                applyTheme(getTabsBackgroundColor(), false, false, false);

                if(listener != null)
                {
                    listener.resetHeaderStyle();
                }
            }

            boolean applied = false;
            // The presence check and the string read below use the same key and the same flag.
            if(controller.getString("account_user", false) != null)
            {
                switchViews(true, false);

                /* create the user info directly from the stored json string */
                final String accountJson = controller.getString("account_user", false);
                try
                {
                    // A JSON error or a null result leaves applied false, which falls through to
                    // the network load instead of failing.
                    final VimeoJson.BrandedUser brandedUser = VimeoJson.brandedUserFromJson(new JSONObject(accountJson));

                    if(brandedUser != null)
                    {
                        applied = true;
                        applyUser(controller, brandedUser, false);
                    }
                }
                catch (Exception ignored){}
            }

            if(!applied)
            {
                switchViews(true, true);
                // Hidden until onContentLoaded attaches the adapter and shows it again.
                pager.setVisibility(View.INVISIBLE);
                setInitialShadowVisible(false);

                /* no stored user information, so load it in the background */
                final AccountLoader loader = new AccountLoader(controller);
                // A new single-thread executor is created on each call. AccountLoader posts its
                // result back through the main-thread handler.
                final ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(loader);
                executor.shutdown();
            }
        }
    }

    /**
     * The offscreen limit equals the tab count, so every tab stays alive once created and the
     * adapter's fragments array keeps its entries. If there are no tabs yet, the limit falls back
     * to 5.
     */
    @Override
    public void onContentLoaded()
    {
        final int count = tabInfos != null ? tabInfos.length : 5;

        pager.setOffscreenPageLimit(count);
        // The adapter must be attached before setCurrentItem, or the saved page index has nothing
        // to select.
        pager.setAdapter(pagerAdapter);

        /* ensure we are at the proper page saved */
        pager.setCurrentItem(currentPage);

        /* attach the view pager to the tabs */
        tabs.setViewPager(pager);
        pager.setVisibility(View.VISIBLE);
    }

    /**
     * Opening a folder with null info clears the header. AccountLoader posts this on every failure
     * path.
     */
    private void resetHeader()
    {
        if(listener != null)
        {
            /* always ensure the top header is completely reset */
            listener.applyChannelBranding(null, null);
        }
    }

    /**
     * Returns null when the user or resources are missing. Profile (type 0) and Feed (type 1) are
     * always at positions 0 and 1. The other tabs follow in the fixed order shown, and each is
     * added only when its meta string is non-empty. For example, a user with videos and likes only
     * gets types [0, 1, 5, 6] at positions 0 to 3. Positions therefore differ between users, so
     * code should match tabs by type, never by index.
     */
    private static TabInfo[] buildTabs(Resources res, VimeoJson.User user)
    {
        TabInfo[] tabs = null;
        if(user != null && res != null)
        {
            final ArrayList<TabInfo> tabList = new ArrayList<>();

            /* always add the profile summary tab at index 0 */
            tabList.add(new TabInfo((byte) 0, res.getString(R.string.profile)));

            /* always add the user's feed at index 1 */
            tabList.add(new TabInfo((byte) 1, res.getString(R.string.feed)));

            /* add user videos if present */
            if(user.metaVideos != null && user.metaVideos.length() > 0)
            {
                tabList.add(new TabInfo((byte) 5, res.getString(R.string.videos)));
            }

            /* add user albums if present */
            if(user.metaAlbums != null && user.metaAlbums.length() > 0)
            {
                tabList.add(new TabInfo((byte) 3, res.getString(R.string.audio_sort_albums)));
            }

            /* add the watch later folder if present */
            if(user.metaWatchLater != null && user.metaWatchLater.length() > 0)
            {
                tabList.add(new TabInfo((byte) 10, res.getString(R.string.watch_later)));
            }

            /* add the groups folder if present */
            if(user.metaGroups != null && user.metaGroups.length() > 0)
            {
                tabList.add(new TabInfo((byte) 4, res.getString(R.string.groups)));
            }

            /* add the channels folder if present */
            if(user.metaChannels != null && user.metaChannels.length() > 0)
            {
                tabList.add(new TabInfo((byte) 2, res.getString(R.string.channels)));
            }

            /* add the likes folders if present */
            if(user.metaLikes != null && user.metaLikes.length() > 0)
            {
                tabList.add(new TabInfo((byte) 6, res.getString(R.string.likes)));
            }

            /* add the followers folder if present */
            if(user.metaFollowers != null && user.metaFollowers.length() > 0)
            {
                tabList.add(new TabInfo((byte) 7, res.getString(R.string.followers)));
            }

            /* add the following folder if present */
            if(user.metaFollowing != null && user.metaFollowing.length() > 0)
            {
                tabList.add(new TabInfo((byte) 8, res.getString(R.string.following)));
            }

            /* add the portfolios folder if present */
            if(user.metaPortfolios != null && user.metaPortfolios.length() > 0)
            {
                tabList.add(new TabInfo((byte) 9, res.getString(R.string.portfolios)));
            }

            // The array order is the list order, which is the pager order.
            final int size = tabList.size();
            int counter;

            /* instantiate the array */
            tabs = new TabInfo[size];

            for (counter = 0; counter < size; counter++)
            {
                tabs[counter] = tabList.get(counter);
            }
        }

        return tabs;
    }

    /**
     * Must run on the main thread: it builds the child adapter and updates the header. user.user
     * must be non-null, because its name is read before any check. With save set, the user is
     * written back to "account_user" so the next bind can skip the network.
     */
    private void applyUser(CacheStore cache, VimeoJson.BrandedUser user, boolean save)
    {
        if(user != null && context != null)
        {
            /* save the branded user json to the account store if required */
            if(save)
            {
                JSONObject brandJson = VimeoJson.brandedUserToJson(user);
                if(brandJson != null)
                {
                    cache.putString("account_user", brandJson.toString(), -1L);
                }
            }

            /* remember the user name */
            if(user.user.name != null && user.user.name.length() > 0)
            {
                final PreferenceStore store = new PreferenceStore(context);
                store.putString("vimeo_known_user_name", user.user.name);
            }

            /* store the user in the application */
            ExtendedApp app = (ExtendedApp)context.getApplicationContext();
            app.setVimeoAccount(user);

            /* apply the tabs */
            tabInfos = buildTabs(context.getResources(), user.user);
            // A new adapter replaces any earlier one. It receives the tab colour as its
            // primaryColor, which VideoListFragment.configure then receives.
            pagerAdapter = new TabPagerAdapter(tabInfos, getChildFragmentManager(), listener, pagerListener, getTabsBackgroundColor(), bottomPadding);

            /* now set up the header */
            if(listener != null)
            {
                listener.applyChannelBranding(user.branding, null);
            }

            /* start loading the content */
            new LoadTask().execute();
            // Loading is shown after LoadTask is started. The pager is attached only when
            // onContentLoaded runs.
            showLoading();
        }
    }

    /**
     * The index is also forwarded to pages that already exist. Pages created later read it through
     * the adapter's bottomPadding.
     */
    public void setBottomPadding(int index)
    {
        this.bottomPadding = index;
        if(pagerAdapter != null)
        {
            pagerAdapter.setBottomPadding(index);
        }
    }

    /* fetches the vimeo user from the network and applies it to the fragment */
    private class AccountLoader implements Runnable
    {
        /**
         * The CacheStore used for the request. When the fetch succeeds, the user is saved back to
         * this same store.
         */
        private final CacheStore cache;

        public AccountLoader(CacheStore account)
        {
            this.cache = account;
        }

        /**
         * Runs off the main thread. Every result goes back through the handler: success applies
         * the user with save=true, and errorCode 1 to 4 resets the header. Code 0 means success,
         * so no reset is posted.
         */
        @Override
        public void run()
        {
            int errorCode = 0;
            if(context != null && cache != null)
            {
                /* get the loader and build the request for the user */
                final VimeoRequestLoader loader = new VimeoRequestLoader(context);

                loader.prepare(cache, (byte) 0, null, null,
                        null, false);

                /* fetch the request */
                final VimeoJson.ApiRequest request = loader.getRequest();
                if(request != null)
                {
                    /* load the result from the path provided */
                    final VimeoJson.ApiResult useResponse = VimeoRequestLoader.loadResponse(context, cache, request, null, "", null);
                    // Only the first user in the response is used.
                    if(useResponse != null && useResponse.users != null && useResponse.users.length > 0)
                    {
                        final VimeoJson.User user = useResponse.users[0];
                        if(user != null)
                        {
                            final VimeoJson.BrandedUser branded = new VimeoJson.BrandedUser();
                            branded.user = user;
                            branded.branding = new JsonMapper.ChannelInfo();
                            branded.branding.id = user.id;
                            branded.branding.title = user.name;
                            branded.branding.description = user.bio;

                            /* set the link to the banner for the header */
                            branded.branding.tabletBanner = user.portraitLarge != null && user.portraitLarge.length() > 0 ? user.portraitLarge : user.portrait;
                            // Both banners use the same image: the large portrait when it is
                            // non-empty, otherwise the standard portrait.
                            branded.branding.mobileBanner = branded.branding.tabletBanner;

                            /* ignore the following values */
                            branded.branding.channelIconHD = null;
                            branded.branding.featuredChannelsTitle = null;

                            /* determine the proper colors of the header */
                            String uri = branded.branding.tabletBanner;
                            if(uri != null && uri.length() > 0)
                            {
                                try
                                {
                                    /* determine the cache directory */
                                    final File cacheDirectory = new File(context.getExternalCacheDir(), "img");

                                    /* instantiate the directory if necessary */
                                    if(!cacheDirectory.exists())
                                    {
                                        cacheDirectory.mkdirs();
                                    }

                                    /* create a file name based on the uri's hash and attempt to download it */
                                    final String fileName = String.valueOf(uri.hashCode());
                                    // The file name is the decimal hashCode of the uri, so the
                                    // same uri always maps to the same file under the external
                                    // cache "img" directory.
                                    final File outFile = ImageLoader.downloadImage(uri, new File(cacheDirectory, fileName));
                                    if(outFile != null)
                                    {
                                        // The palette is read from the downloaded file. If the
                                        // download or the palette lookup fails, profileColor and
                                        // profileSchemeIsDark keep their default values.
                                        final ThumbnailCache.PaletteInfo info = ThumbnailCache.getCachedInfo(context, "vimeo", outFile.getAbsolutePath(),
                                                (byte) 0);

                                        /* store the colors of the user details */
                                        if(info != null)
                                        {
                                            branded.branding.profileColor = info.average;
                                            // An iconBase of 0 marks the header scheme as dark.
                                            branded.branding.profileSchemeIsDark = info.iconBase == 0;
                                        }
                                    }
                                }
                                catch (Exception ignored){}
                            }
                            else
                            {
                                // Without a banner, a fixed grey with a dark scheme is used.
                                branded.branding.profileColor = ViewHelper.getColorCompat(context.getResources(), R.color.negative_grey);
                                branded.branding.profileSchemeIsDark = true;
                            }

                            if(handler != null)
                            {
                                // This fires only when a user was found, whether or not the
                                // palette lookup succeeded.
                                handler.post(new Runnable(){
                                    public void run()
                                    {
                                        applyUser(cache, branded, true);
                                    }
                                });
                            }
                        }
                        else
                        {
                            /* failed to load the user in the response */
                            errorCode = 4;
                        }
                    }
                    else
                    {
                        /* failed to load the user information response from vimeo */
                        errorCode = 3;
                    }
                }
                else
                {
                    /* failed to open the request for the user builder */
                    errorCode = 2;
                }
            }
            else
            {
                /* invalid arguments supplied to the loader */
                errorCode = 1;
            }

            // Failures reset the header but leave the pager hidden, as bindController set it.
            if(errorCode > 0 && handler != null)
            {
                /* reset the header on failure */
                handler.post(new Runnable(){
                    public void run()
                    {
                        resetHeader();
                    }
                });
            }
        }
    }

    /* private adapter for the view pager */
    private static class TabPagerAdapter extends FragmentStatePagerAdapter
    {
        /* view types of the pager pages */
        private static final byte VIEW_TYPE_HEADER = 0;
        /**
         * View types: each tab type maps to one of these in typeOf. INVALID marks an out-of-range
         * position or an unknown tab type.
         */
        private static final byte VIEW_TYPE_VIDEO_LIST = 1;
        private static final byte VIEW_TYPE_ALBUMS = 2;
        private static final byte VIEW_TYPE_CONTENT_LIST = 3;
        private static final byte VIEW_TYPE_INVALID = 100;

        /**
         * Indexed by pager position, not by tab type, and filled by attach from both getItem and
         * instantiateItem.
         */
        private final BaseHqcpFragment[] fragments;
        private final BaseHqcpFragment.ContentListener listener;
        private final FragmentManager fragmentManager;
        private final LoadableMultiPageFragment.LoadListener pageListener;
        private final TabInfo[] tabs;
        private final int primaryColor;
        private int bottomPadding;

        /**
         * tabs must be non-null, because its length sizes the fragments array.
         */
        public TabPagerAdapter(TabInfo[] tabs, FragmentManager manager, BaseHqcpFragment.ContentListener listener,
                               LoadableMultiPageFragment.LoadListener pageListener, int primaryColor, int bottomPadding)
        {
            super(manager);

            /* save the tabs and instantiate the children fragments */
            this.tabs = tabs;
            this.fragments = new BaseHqcpFragment[tabs.length];
            this.listener = listener;
            this.fragmentManager = manager;
            this.pageListener = pageListener;
            this.bottomPadding = bottomPadding;
            this.primaryColor = primaryColor;
        }

        /**
         * Refreshes only the pages created so far. Empty slots are skipped.
         */
        public void resetAll()
        {
            final int length = fragments != null ? fragments.length : 0;
            int counter;

            if(length > 0)
            {
                for(counter = 0; counter < length; counter++)
                {
                    if(fragments[counter] != null)
                    {
                        fragments[counter].refresh();
                    }
                }
            }
        }

        /**
         * The tab index is checked against both arrays. A slot that is empty or holds the wrong
         * class returns false.
         */
        public boolean consumeBack(int tab)
        {
            boolean consumed = false;

            if(tabs != null && fragments != null && tab >= 0 && tab < tabs.length && tab < fragments.length)
            {
                final byte type = typeOf(tab);
                if(type == VIEW_TYPE_CONTENT_LIST && fragments[tab] != null && fragments[tab] instanceof ContentListFragment)
                {
                    final ContentListFragment fragment = (ContentListFragment)fragments[tab];
                    consumed = fragment.isSelectable();
                }
                else if(type == VIEW_TYPE_ALBUMS && fragments[tab] != null && fragments[tab] instanceof AccountPlaylistsFragment)
                {
                    final AccountPlaylistsFragment fragment = (AccountPlaylistsFragment)fragments[tab];
                    consumed = fragment.isSelectable();
                }
            }

            return consumed;
        }

        /**
         * Types 1, 2, 4, 5, 6, 7, 8 and 10 all use the video list. Type 3 uses the album page,
         * type 9 the content list, and type 0 the header.
         */
        private byte typeOf(int position)
        {
            /* determine the view type for the provided position */
            byte typeValue = VIEW_TYPE_INVALID;
            if(tabs != null && position >= 0 && position < tabs.length)
            {
                switch(tabs[position].type)
                {
                    case 0: /* Summary */
                        typeValue = VIEW_TYPE_HEADER;
                        break;

                    case 1: /* Feed */
                    case 2: /* Channels */
                    case 4: /* Groups */
                    case 5: /* Videos */
                    case 6: /* Likes */
                    case 7: /* Followers */
                    case 8: /* Following */
                    case 10: /* Watch Later */
                        typeValue = VIEW_TYPE_VIDEO_LIST;
                        break;

                    case 3: /* Albums */
                        typeValue = VIEW_TYPE_ALBUMS;
                        break;

                    case 9: /* Portfolio */
                        typeValue = VIEW_TYPE_CONTENT_LIST;
                        break;

                    default:
                        break;
                }
            }

            return typeValue;
        }

        /**
         * Gives the kind passed to VideoListFragment.configure. It is INVALID for types 0, 3 and
         * 9, which typeOf never sends to a video list.
         */
        private byte fragmentKindOf(int position)
        {
            /* determine the special video list fragment type for the provided position */
            byte kindType = VIEW_TYPE_INVALID;
            if(tabs != null && position >= 0 && position < tabs.length)
            {
                switch(tabs[position].type)
                {
                    case 1: /* Feed */
                        kindType = 1;
                        break;

                    case 2: /* Channels */
                        kindType = 2;
                        break;

                    case 4: /* Groups */
                        kindType = 5;
                        break;

                    case 5: /* Videos */
                        kindType = 7;
                        break;

                    case 6: /* Likes */
                        kindType = 6;
                        break;

                    case 7: /* Followers */
                        kindType = 3;
                        break;

                    case 8: /* Following */
                        kindType = 4;
                        break;

                    case 10: /* Watch Later */
                        kindType = 8;
                        break;

                    default:
                        break;
                }
            }

            return kindType;
        }

        /**
         * Null fragments and positions outside the array are ignored.
         */
        private void attach(BaseHqcpFragment fragment, int position)
        {
            /* saves the created fragment into the adapter array */
            if(fragment != null)
            {
                if(fragments != null && position >= 0 && position < fragments.length)
                {
                    fragments[position] = fragment;
                }
            }
        }

        /**
         * Only video list and content list pages get the new position here. Header and album pages
         * take bottomPadding only when they are created or restored.
         */
        public void setBottomPadding(int position)
        {
            /* apply the updated position */
            this.bottomPadding = position;

            if(fragments != null && fragments.length > 0)
            {
                /* pass the updated position to each list fragment */
                for(final BaseHqcpFragment fragment : fragments)
                {
                    if(fragment != null)
                    {
                        if(fragment instanceof VideoListFragment)
                        {
                            final VideoListFragment videoFragment = (VideoListFragment)fragment;
                            videoFragment.setBottomPadding(position);
                        }
                        else if(fragment instanceof ContentListFragment)
                        {
                            final ContentListFragment contentFragment = (ContentListFragment)fragment;
                            contentFragment.setBottomPadding(position);
                        }
                    }
                }
            }
        }

        /**
         * Called only when the manager holds no saved fragment for this position. Listeners are
         * set before the page is added.
         */
        @Override
        public Fragment getItem (int position)
        {
            Fragment createdFragment = null;
            final byte viewType = typeOf(position);

            /* determine if the profile summary is being created */
            if(viewType == VIEW_TYPE_HEADER)
            {
                final UserHeaderFragment header = new UserHeaderFragment();
                header.setListener(listener, bottomPadding);
                createdFragment = header;

                /* store the header against the type */
                attach(header, position);
            }

            /* determine if a video list is being created */
            else if(viewType == VIEW_TYPE_VIDEO_LIST)
            {
                // This is read from the tab type, so two video tabs at different positions can
                // load different lists.
                final byte fragmentKind = fragmentKindOf(position);
                final VideoListFragment list = new VideoListFragment();

                /* assign the item listener before the configuring the videos */
                list.setListener(listener, bottomPadding);

                /* configure the remaining values of the list */
                list.configure(fragmentKind, null, null,
                        primaryColor, null, null);
                createdFragment = list;

                /* store the video list against the type */
                attach(list, position);
            }

            /* determine if a content list is being created */
            else if(viewType == VIEW_TYPE_CONTENT_LIST)
            {
                final ContentListFragment list = new ContentListFragment();

                /* assign the listeners before the fragment is fully created */
                list.setLoadListener(pageListener);
                list.setListener(listener, bottomPadding);
                createdFragment = list;

                /* store the content list against the type */
                attach(list, position);
            }

            /* determine if a playlist list is being created */
            else if(viewType == VIEW_TYPE_ALBUMS)
            {
                final AccountPlaylistsFragment list = new AccountPlaylistsFragment();

                /* assign the listeners before the fragment is fully created */
                list.setCallback(pageListener);
                list.setListener(listener, bottomPadding);
                createdFragment = list;

                /* store the account list against the type */
                attach(list, position);
            }

            return createdFragment;
        }

        /**
         * After a state restore, super returns the restored fragment without calling getItem.
         * Listeners are therefore set again here, and the instance is recorded so consumeBack,
         * resetAll and setBottomPadding can reach it.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            /* attempt to store the saved instance of the single tab */
            Object instance = super.instantiateItem(container, position);

            /* assign a listener if the resultant object is a header fragment */
            final byte viewType = typeOf(position);
            // The instanceof checks also skip a restored fragment whose class no longer matches
            // the tab at this position.
            if(viewType == VIEW_TYPE_HEADER && instance instanceof UserHeaderFragment)
            {
                final UserHeaderFragment header = (UserHeaderFragment)instance;
                header.setListener(listener, bottomPadding);

                /* store the header against the type */
                attach(header, position);
            }

            /* assign a listener if the resultant object is a content list fragment */
            else if(viewType == VIEW_TYPE_CONTENT_LIST && instance instanceof ContentListFragment)
            {
                final ContentListFragment list = (ContentListFragment)instance;

                /* assign the listeners before the fragment is fully created */
                list.setLoadListener(pageListener);
                list.setListener(listener, bottomPadding);

                /* store the content list against the type */
                attach(list, position);
            }

            /* assign a listener if the resultant object is an account list fragment */
            else if(viewType == VIEW_TYPE_ALBUMS && instance instanceof AccountPlaylistsFragment)
            {
                final AccountPlaylistsFragment list = (AccountPlaylistsFragment)instance;

                /* assign the listeners before the fragment is fully created */
                list.setCallback(pageListener);
                list.setListener(listener, bottomPadding);

                /* store the account list against the type */
                attach(list, position);
            }

            /* assign a listener if the resultant object is a video list fragment */
            else if(viewType == VIEW_TYPE_VIDEO_LIST && instance instanceof VideoListFragment)
            {
                final VideoListFragment list = (VideoListFragment)instance;
                list.setListener(listener, bottomPadding);

                /* store the video list against the type */
                attach(list, position);
            }

            return instance;
        }

        /**
         * Only album pages are touched; other page types are left as they are.
         */
        public void reloadAlbumPagesIfPending()
        {
            final int length = fragments != null ? fragments.length : 0;
            if(length > 0)
            {
                for(BaseHqcpFragment fragment : fragments)
                {
                    if(fragment != null && fragment instanceof AccountPlaylistsFragment)
                    {
                        ((AccountPlaylistsFragment)fragment).reloadIfPending();
                    }
                }
            }
        }

        /**
         * Returns null when the manager holds no fragments, and also when the parent save throws.
         */
        @Override
        public Parcelable saveState()
        {
            /* ensure a fragment is alive before a save state attempt */
            Parcelable state = null;

            if(this.fragmentManager != null)
            {
                final List<Fragment> fragments = this.fragmentManager.getFragments();
                // With no live fragments, the parent save is skipped entirely.
                if(fragments == null || fragments.size() == 0)
                {
                    return state;
                }
            }

            /* attempt to save the state */
            try{state = super.saveState();}catch(Exception ignored){}

            return state;
        }

        /**
         * Returns null for positions outside the tabs array.
         */
        public String titleAt(int position)
        {
            /* get the title for the provided position */
            String title = null;

            if(tabs != null && position >= 0 && position < tabs.length)
            {
                title = tabs[position].title;
            }

            return title;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            /* return the tab title */
            return titleAt(position);
        }

        /**
         * Zero when tabs is null.
         */
        @Override
        public int getCount()
        {
            return tabs != null ? tabs.length : 0;
        }
    }

    /* private tab info object for the tab pager */
    private static final class TabInfo
    {
        /**
         * type is the code tested by typeOf and fragmentKindOf; title is the pager title.
         */
        public final String title;
        public final byte type;

        public TabInfo(byte type, String title)
        {
            this.type = type;
            this.title = title;
        }
    }
}
