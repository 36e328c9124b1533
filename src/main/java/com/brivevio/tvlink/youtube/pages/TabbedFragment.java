package com.brivevio.tvlink.youtube.pages;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivevio.tvlink.base.AppSectionsState;
import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.fragment.AnimatedTabsFragment;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.fragment.LoadableMultiPageFragment;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.GroupAnimation;
import com.brivevio.tvlink.ui.LockableViewPager;
import com.brivevio.tvlink.ui.SlidingTabLayout;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Hosts three swipeable pages (home, subscriptions, playlists) in a pager that stays locked and
 * detached from its adapter until showTabs() runs. When no YouTube profile is present yet,
 * showTabs() waits for the profile fetch to finish.
 */
public class TabbedFragment extends AnimatedTabsFragment {

    // MEMBERS ////////////////////////////////////////////////////////////////////////////////////

    private View rootView;
    private Context context;
    private TabPagerAdapter pagerAdapter;
    private int currentPage;
    private int accentColor;
    private boolean playlistOpened;
    // worker threads //
    private final Handler HANDLER = new Handler();
    /**
     * One pool shared by every page through the adapter, so all three pages run their feed and
     * list work on these three threads. They end after 30 s idle (see onAttach), so a destroyed
     * fragment leaves none behind.
     */
    private final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(3, 3, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    // ui //
    private LockableViewPager viewPager;
    private SlidingTabLayout tabLayout;
    // listeners //
    private final LoadableMultiPageFragment.LoadListener PLAYLIST_OPENED_LISTENER = new LoadableMultiPageFragment.LoadListener() {
        @Override
        public void onResult(final boolean SIGNED_IN) {
            playlistOpened = SIGNED_IN;
        }
    };

    /**
     * Runs on HANDLER's thread. The fetcher passes null on any failure, and the tabs are still
     * revealed in that case.
     */
    private final ProfileCallback PROFILE_LISTENER = new ProfileCallback() {
        @Override
        public void onProfileResult(final ChannelJsonCodec.AccountInfo PROFILE) {
            setInitialShadowVisible(false);
            showLoading(false, true);
            saveProfile(PROFILE);
        }
    };

    // ABSTRACT OVERRIDES /////////////////////////////////////////////////////////////////////////

    @Override
    public boolean isSelectable() {
        // False until the adapter and pager exist, and also false while the current page reports
        // itself not selectable.
        return playlistOpened && pagerAdapter != null && viewPager != null && pagerAdapter.isPageReady(viewPager.getCurrentItem());
    }

    // STANDARD OVERRIDES /////////////////////////////////////////////////////////////////////////

    @Override
    public void onAttach(final Context CONTEXT) {
        super.onAttach(CONTEXT);
        context = CONTEXT;
        EXECUTOR.allowCoreThreadTimeOut(true);
        accentColor = ViewHelper.getColorCompat(CONTEXT.getResources(), R.color.primary_red);
    }

    @Override
    public void onSaveInstanceState(final Bundle OUTSTATE) {
        super.onSaveInstanceState(OUTSTATE);
        if (rootView != null) {
            // Stored in the bundle and also kept in the field, so showTabs() can restore the same
            // page when this instance builds a new view.
            currentPage = ((LockableViewPager) rootView.findViewById(R.id.hqcp_fragment_tabbed_view_pager)).getCurrentItem();
            OUTSTATE.putInt("currentPage", currentPage);
        }
    }

    // onCreateView - fragment draw entry point //
    @Override
    public View onCreateView(final LayoutInflater INFLATER, final ViewGroup CONTAINER, final Bundle SAVED_STATE) {
        // attach view //
        rootView = INFLATER.inflate(R.layout.hqcp_fragment_tabbed, CONTAINER, false);
        // be smart about reattachments //
        if (SAVED_STATE != null) {
            // A bundle without the key falls back to the first page.
            currentPage = SAVED_STATE.containsKey("currentPage") ? SAVED_STATE.getInt("currentPage") : 0;
        }
        // view pager //
        viewPager = (LockableViewPager) rootView.findViewById(R.id.hqcp_fragment_tabbed_view_pager);
        // With three pages, a limit of 3 keeps every page attached, so the adapter's page array
        // stays filled.
        viewPager.setOffscreenPageLimit(3);
        // Swiping stays locked until showTabs() attaches the adapter and unlocks the pager.
        viewPager.setIsLocked(true);
        // tabs //
        tabLayout = (SlidingTabLayout) rootView.findViewById(R.id.hqcp_fragment_tabbed_tabs);
        // tab adapter //
        pagerAdapter = new TabPagerAdapter(EXECUTOR, HANDLER, getChildFragmentManager(), context, listener, bottomPadding, PLAYLIST_OPENED_LISTENER);
        tabLayout.setBackgroundColor(ViewHelper.getColorCompat(context.getResources(), R.color.primary_red));
        // load the profile in the background when needed //
        final ExtendedApp APP_CONTEXT = (ExtendedApp) context.getApplicationContext();
        // When a profile is already present, the profile fetch is skipped and the tabs show
        // without animation. saveProfile(null) stores nothing but still schedules showTabs().
        if (APP_CONTEXT.getYouTubeProfile() != null) {
            setInitialShadowVisible(false);
            showLoading(false, false);
            saveProfile(null);
        } else {
            setInitialShadowVisible(true);
            showLoading(true, false);
            // The fetch runs on its own single thread, not the shared page pool. The result is
            // posted back through HANDLER.
            final ProfileFetcher FETCHER = new ProfileFetcher(HANDLER, PROFILE_LISTENER, APP_CONTEXT.getYouTubeToken());
            final ExecutorService SERVICE = Executors.newSingleThreadExecutor();
            SERVICE.execute(FETCHER);
            SERVICE.shutdown();
        }
        return rootView;
    }

    /**
     * Sets the bottom padding and passes it on to the pages.
     *
     * @param BOTTOM_PAD bottom padding
     */
    public void setBottomPadding(final int BOTTOM_PAD) {
        // Kept so an adapter created later in onCreateView starts with this padding.
        bottomPadding = BOTTOM_PAD;
        // pass padding on to the pages //
        if (pagerAdapter != null) {
            pagerAdapter.setBottomPadding(BOTTOM_PAD);
        }
    }

    /**
     * Toggles the visibility of the top shadow on this fragment instance.
     *
     * @param VISIBLE whether or not the top shadow is visible
     */
    private void setInitialShadowVisible(final boolean VISIBLE) {
        if (rootView != null) {
            final View INITIAL_SHADOW = rootView.findViewById(R.id.hqcp_fragment_loadable_tabbed_initial_shadow);
            if (INITIAL_SHADOW != null) {
                INITIAL_SHADOW.setVisibility(VISIBLE ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Attaches the current token to the fetched profile before storing it. A null profile stores
     * nothing, but the tabs are shown either way.
     */
    private void saveProfile(final ChannelJsonCodec.AccountInfo ACCOUNT_INFO) {
        if (ACCOUNT_INFO != null) {
            final ExtendedApp APP_CONTEXT = (ExtendedApp) context.getApplicationContext();
            ACCOUNT_INFO.email = APP_CONTEXT.getYouTubeAccount();
            APP_CONTEXT.setYouTubeProfile(ACCOUNT_INFO);
        }
        // showTabs() runs from onPostExecute, on the UI thread, after the current work has
        // finished.
        new PostLoadTask().execute();
    }

    /**
     * Order matters here. The tab strip reads the pager's adapter, so the adapter is set first.
     * The restored page can only be selected once pages exist. The pager unlocks last.
     */
    private void showTabs() {
        // sanity check //
        if (viewPager == null || pagerAdapter == null || tabLayout == null) {
            // Returns when the view has not been built, so the tabs are never shown without a
            // pager and adapter.
            return;
        }
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
        viewPager.setCurrentItem(currentPage);
        viewPager.setIsLocked(false);
        raiseTabElevation();
        revealTabs();
    }


    // utility methods for hiding/revealing the loading screen //
    private void revealTabs() {
        // Grows the tab strip from zero to its natural height, then makes the pager visible once
        // the growth finishes.
        if (rootView != null) {
            // show pager //
            final SlidingTabLayout TABS = (SlidingTabLayout) rootView.findViewById(R.id.hqcp_fragment_tabbed_tabs);
            // measure animation //
            TABS.measure(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // The height animates from 0 to the measured height and ends at WRAP_CONTENT, so later
            // layout changes still size the strip.
            Animations.height(TABS, 0, TABS.getMeasuredHeight(), new Animations.AnimationEventListener() {
                @Override
                public void onAnimationFinished() {
                    ((LockableViewPager) rootView.findViewById(R.id.hqcp_fragment_tabbed_view_pager)).setVisibility(View.VISIBLE);
                }
            }, animationDurations.shortAnimTime, ViewGroup.LayoutParams.WRAP_CONTENT, animationDurations);
        }
    }

    /**
     * Animates the loading and tab layouts against one another.
     *
     * @param SHOW_LOADING whether or not to show the loading layout, false to show tabs
     * @param ANIMATE      whether or not to animate the change
     */
    private void showLoading(final boolean SHOW_LOADING, final boolean ANIMATE) {
        // Slides both layouts by a full screen width in opposite directions. For example, with a
        // width of 1080, the tabs move from 0 to -1080 while loading moves from 1080 to 0.
        if (rootView != null) {
            final RelativeLayout LOADING_CONTAINER = (RelativeLayout) rootView.findViewById(R.id.hqcp_fragment_loadable_tabbed_loading_container);
            final SlidingTabLayout TABS = (SlidingTabLayout) rootView.findViewById(R.id.hqcp_fragment_loadable_tabbed_tabs);
            // sanity check //
            if (LOADING_CONTAINER == null || TABS == null) {
                return;
            }
            // show/hide with or without animation //
            if (ANIMATE && context != null && getActivity() != null) {
                // get screen width for animation if possible //
                final int[] SCREEN_SIZE = LayoutUtils.getScreenSize(context, getActivity().getWindowManager());
                // Without a screen size, the method returns and neither layout changes.
                if (SCREEN_SIZE == null) {
                    return;
                }
                // animate out tabs, animate in loading container //
                if (SHOW_LOADING) {
                    Animations.x(TABS, 0.0F, -SCREEN_SIZE[0], null, animationDurations.shortAnimTime, animationDurations);
                    Animations.x(LOADING_CONTAINER, SCREEN_SIZE[0], 0.0F, null, animationDurations.shortAnimTime, animationDurations);
                }
                // animate out loading container, animate in tabs //
                else {
                    Animations.x(LOADING_CONTAINER, 0.0F, -SCREEN_SIZE[0], null, animationDurations.shortAnimTime, animationDurations);
                    Animations.x(TABS, SCREEN_SIZE[0], 0.0F, null, animationDurations.shortAnimTime, animationDurations);
                }
            } else {
                // just show loading, or just show the tabs //
                LOADING_CONTAINER.setVisibility(SHOW_LOADING ? View.VISIBLE : View.GONE);
                TABS.setVisibility(SHOW_LOADING ? View.GONE : View.VISIBLE);
                // reset the position of the shown layout //
                if (SHOW_LOADING) {
                    LOADING_CONTAINER.setX(0.0F);
                } else {
                    TABS.setX(0.0F);
                }
            }
        }
    }

    private void raiseTabElevation() {
        // Elevation is applied only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewHelper.setElevationCompat(tabLayout, 16.0F);
        }
    }

    /**
     * Method called from the os when a fragments UI is detached.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            try {
                // Clear the child views when the fragment's view is being destroyed //
                final ViewGroup PARENT = (ViewGroup) rootView.getParent();
                if (PARENT != null) {
                    // Detaches every child of the container on teardown. Any exception here is
                    // ignored so destruction continues.
                    PARENT.removeAllViews();
                }
            } catch (final Exception E) {
            }
        }
    }

    // UI TRANSITION METHODS //////////////////////////////////////////////////////////////////////

    @Override
    public GroupAnimation animateBackground(final int END_COLOR, final GroupAnimation ANIMATION) {
        if (rootView != null && ANIMATION != null) {
            final SlidingTabLayout TABS_LAYOUT = (SlidingTabLayout) rootView.findViewById(R.id.hqcp_fragment_tabbed_tabs);
            if (TABS_LAYOUT != null) {
                // animation reflective of original color for this fragment //
                ANIMATION.setCurrentView(TABS_LAYOUT);
                // Starts from accentColor, the same color resource the tab strip was given in
                // onCreateView.
                ANIMATION.backgroundColor(accentColor, END_COLOR);
            }
        }
        return ANIMATION;
    }

    @Override
    public GroupAnimation animateBackgroundTransition(final int START_COLOR, final int END_COLOR, final GroupAnimation ANIMATION) {
        if (rootView != null) {
            final SlidingTabLayout TABS_LAYOUT = (SlidingTabLayout) rootView.findViewById(R.id.hqcp_fragment_tabbed_tabs);
            if (TABS_LAYOUT != null && ANIMATION != null) {
                ANIMATION.setCurrentView(TABS_LAYOUT);
                ANIMATION.backgroundColor(START_COLOR, END_COLOR);
            }
            if (pagerAdapter != null) {
                // Every background transition also reloads the playlists page if the playlists changed.
                pagerAdapter.refreshPages();
            }
        }
        return ANIMATION;
    }


    // PAGE ADAPTER CLASS /////////////////////////////////////////////////////////////////////////

    /**
     * ViewPager adapter class for showing fragments for the swipeable tabs.
     */
    private static class TabPagerAdapter extends FragmentStatePagerAdapter {

        private final ExecutorService EXECUTOR;
        private final Handler HANDLER;

        // fragment management classes //
        private final FragmentManager FRAGMENT_MANAGER;
        private final Context CONTEXT;
        private final BaseHqcpFragment.ContentListener PAGE_CONFIG;
        private final LoadableMultiPageFragment.LoadListener PLAYLIST_OPENED_LISTENER;

        // page management vars //
        private int bottomPadding;
        private BaseHqcpFragment[] pages;

        // overrides //
        @Override
        public CharSequence getPageTitle(final int POSITION) {
            return titleFor(POSITION);
        }

        public TabPagerAdapter(final ExecutorService EXECUTOR,
                               final Handler handler,
                               final FragmentManager FRAG_MANAGER,
                               final Context CONTEXT,
                               final BaseHqcpFragment.ContentListener PAGE_CONFIG,
                               final int PAGE_MODE,
                               final LoadableMultiPageFragment.LoadListener SIGN_IN_LISTENER) {
            super(FRAG_MANAGER);
            this.EXECUTOR = EXECUTOR;
            this.HANDLER = handler;
            this.FRAGMENT_MANAGER = FRAG_MANAGER;
            this.CONTEXT = CONTEXT;
            this.PAGE_CONFIG = PAGE_CONFIG;
            this.bottomPadding = PAGE_MODE;
            // Sized from getCount(), so it holds exactly positions 0 to 2.
            this.pages = new BaseHqcpFragment[getCount()];
            this.PLAYLIST_OPENED_LISTENER = SIGN_IN_LISTENER;
        }

        public boolean isPageReady(final int POSITION) {
            // Unknown positions and empty slots count as not ready.
            return pages != null && POSITION >= 0 && POSITION < pages.length && pages[POSITION] != null && pages[POSITION].isSelectable();
        }

        public void setBottomPadding(final int PAGE_MODE) {
            this.bottomPadding = PAGE_MODE;
            // find page and update padding //
            if (pages != null) {
                for (final BaseHqcpFragment PAGE : pages) {
                    // Only video list pages take the bottom padding.
                    if (PAGE != null && PAGE instanceof VideoListFragment) {
                        ((VideoListFragment) PAGE).setBottomPadding(PAGE_MODE);
                    }
                }
            }
        }

        public void refreshPages() {
            if (pages != null) {
                for (final BaseHqcpFragment PAGE : pages) {
                    if (PAGE != null && PAGE instanceof AccountPlaylistsFragment) {
                        ((AccountPlaylistsFragment) PAGE).reloadIfChanged();
                    }
                }
            }
        }

        /**
         * Reuses the cached fragment for a position when there is one and reconfigures it each
         * time. Positions outside 0 to 2 return null.
         */
        @Override
        public Fragment getItem(final int POSITION) {
            // conditional check to see if visible adjacent pages need to be reused //
            byte pageType = 0;
            if (POSITION == 0) {
                if (pages[POSITION] == null) {
                    pageType = 0;
                    pages[POSITION] = new VideoListFragment();
                }
            } else if (POSITION == 1) {
                // pageType selects the feed in VideoListFragment: 0 loads the home feed, 1 loads
                // subscriptions. Position 0 keeps the default of 0.
                pageType = 1;
                if (pages[POSITION] == null) {
                    pages[POSITION] = new VideoListFragment();
                }
            } else if (POSITION == 2) {
                if (pages[POSITION] == null) {
                    pages[POSITION] = new AccountPlaylistsFragment();
                }
            }
            // ensure correct type and update if needed //
            if (pages != null && POSITION >= 0 && POSITION < pages.length && pages[POSITION] != null) {
                // configure video list fragment //
                if (pages[POSITION] instanceof VideoListFragment) {
                    VideoListFragment videoListFragment = (VideoListFragment) pages[POSITION];
                    videoListFragment.setPageArgs(pageType, null);
                    videoListFragment.setWorkers(EXECUTOR, HANDLER);
                }
                // configure account playlists fragment //
                else if (pages[POSITION] instanceof AccountPlaylistsFragment) {
                    AccountPlaylistsFragment fragment = (AccountPlaylistsFragment) pages[POSITION];
                    // The playlists page reports an opened playlist back to the host fragment
                    // through this listener.
                    fragment.setLoadListener(PLAYLIST_OPENED_LISTENER);
                    fragment.setWorker(EXECUTOR, HANDLER);
                }
                // Every page gets the shared content listener and the current bottom padding.
                pages[POSITION].setListener(PAGE_CONFIG, bottomPadding);
                return pages[POSITION];
            }
            return null;
        }

        /**
         * Method called by view pager to show/instantiate page item.
         *
         * @return baseHqcpFragment new/existing fragment
         */
        @Override
        public Object instantiateItem(final ViewGroup CONTAINER, final int POSITION) {
            byte pageType = 0;
            final Object RET_OBJ = super.instantiateItem(CONTAINER, POSITION);
            if (RET_OBJ instanceof BaseHqcpFragment) {
                // check whether or not page cache needs to be initialized //
                if (pages == null) {
                    pages = new BaseHqcpFragment[getCount()];
                }
                // ensure safe position //
                if (POSITION >= 0 && POSITION < pages.length) {
                    // cache the instantiated fragment //
                    if (POSITION == 0) {
                        // The casts assume the same position-to-type mapping as getItem(). A page
                        // of another type at these positions would throw ClassCastException.
                        pages[POSITION] = (VideoListFragment) RET_OBJ;
                        pageType = 0;
                    } else if (POSITION == 1) {
                        pages[POSITION] = (VideoListFragment) RET_OBJ;
                        pageType = 1;
                    } else if (POSITION == 2) {
                        pages[POSITION] = (AccountPlaylistsFragment) RET_OBJ;
                    }
                    // set state for video list //
                    if (pages[POSITION] != null && pages[POSITION] instanceof VideoListFragment) {
                        VideoListFragment videoListFragment = (VideoListFragment) pages[POSITION];
                        videoListFragment.setPageArgs(pageType, null);
                        videoListFragment.setWorkers(EXECUTOR, HANDLER);
                    }
                    // set state for account playlists //
                    else if (pages[POSITION] != null && pages[POSITION] instanceof AccountPlaylistsFragment) {
                        AccountPlaylistsFragment fragment = (AccountPlaylistsFragment) pages[POSITION];
                        fragment.setLoadListener(PLAYLIST_OPENED_LISTENER);
                        fragment.setWorker(EXECUTOR, HANDLER);
                    }
                    pages[POSITION].setListener(PAGE_CONFIG, bottomPadding);
                }
            }
            return RET_OBJ;
        }

        @Override
        public Parcelable saveState() {
            Parcelable result = null;
            if (FRAGMENT_MANAGER != null) {
                final List<Fragment> FRAGMENTS = FRAGMENT_MANAGER.getFragments();
                if (FRAGMENTS == null || FRAGMENTS.size() == 0) {
                    return result;
                }
            }
            try {
                result = super.saveState();
            } catch (final Exception SAVE_STATE) {
            }
            return result;
        }

        /**
         * Positions outside 0 to 2 have no title and return null.
         */
        public String titleFor(final int POSITION) {
            int titleResId = 0;
            if (POSITION == 0) {
                titleResId = R.string.home;
            } else if (POSITION == 1) {
                titleResId = R.string.subscriptions;
            } else if (POSITION == 2) {
                titleResId = R.string.playlists;
            }
            return titleResId != 0 ? CONTEXT.getResources().getString(titleResId) : null;
        }

        @Override
        public int getCount() {
            // The page array, the titles and getItem() all assume exactly these three positions.
            return 3;
        }
    }

    // OUTER CLASS UTILITY STRUCTURES/INTERFACES //////////////////////////////////////////////////

    /**
     * Interface for post process callbacks.
     */
    private interface ProfileCallback {
        /**
         * Delivered on the handler's thread, and null means the fetch failed.
         */
        public void onProfileResult(final ChannelJsonCodec.AccountInfo PROFILE);
    }

    /**
     * Thread which loads the users profile info and posts the result to the callback.
     */
    private static final class ProfileFetcher implements Runnable {

        private final ProfileCallback CALLBACK;
        private final String ACCESS_TOKEN;
        private final Handler HANDLER;

        public ProfileFetcher(final Handler HANDLER, final ProfileCallback callback, final String ACCESS_TOKEN) {
            this.HANDLER = HANDLER;
            this.CALLBACK = callback;
            this.ACCESS_TOKEN = ACCESS_TOKEN;
        }

        @Override
        public void run() {
            final String PROFILE_URL = AppSectionsState.getApiBase() + "/plus/v1/people/me";
            byte errorCode = 0;
            // result object //
            final ChannelJsonCodec.AccountInfo ACCOUNT_INFO;
            // overall flow //
            if (ACCESS_TOKEN == null) {
                errorCode = 1;
            } else {
                // output container //
                final ChannelJsonCodec.ApiResponse RESPONSE = new ChannelJsonCodec.ApiResponse();
                // process request //
                final ChannelJsonCodec.ApiResponse RESPONSE_BODY = ChannelJsonCodec.execute(PROFILE_URL, RESPONSE, ACCESS_TOKEN);
                // A null wrapper and a null body are treated alike.
                if (RESPONSE_BODY == null || RESPONSE_BODY.body == null) {
                    errorCode = 2;
                } else {
                    ACCOUNT_INFO = ChannelJsonCodec.parseAccountInfo(RESPONSE_BODY.body);
                    if (ACCOUNT_INFO == null) {
                        errorCode = 3;
                    } else {
                        if (HANDLER != null) {
                            HANDLER.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (CALLBACK != null) {
                                        CALLBACK.onProfileResult(ACCOUNT_INFO);
                                    }
                                }
                            });
                        }
                    }
                }
            }
            // notify error //
            if (errorCode > 0 && HANDLER != null) {
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (CALLBACK != null) {
                            CALLBACK.onProfileResult(null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Does no background work. It exists so showTabs() runs in onPostExecute on the UI thread.
     */
    private class PostLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... PARAMS) {
            return null;
        }

        @Override
        protected void onPostExecute(final Void PARAM) {
            showTabs();
        }
    }
}
