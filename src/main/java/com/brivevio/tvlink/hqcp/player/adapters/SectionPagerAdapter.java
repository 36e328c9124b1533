/*
 * Supplies the player screen's tabs from a PageInfo array: each entry's type picks one of five
 * fragment kinds, and its title labels the tab. Each kind is cached in its own field. getItem
 * builds a fragment through an abstract factory only when that field is empty, and instantiateItem
 * replaces the field with whatever fragment the pager actually holds. Every path that hands out a
 * fragment pushes in the current context, PlayerControls, executor and handler, plus the
 * NowPlaying listener and a fixed layout mode where used. This way, later calls to
 * updateDependencies, forwardData and handleBack act on the fragments on screen.
 */
package com.brivevio.tvlink.hqcp.player.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.tvlink.hqcp.player.fragments.LoadableMultiPageFragment;
import com.brivevio.tvlink.hqcp.player.fragments.LoadablePageFragment;

import java.util.concurrent.ExecutorService;

@SuppressWarnings("ALL")
abstract public class SectionPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Indexed by pager position; a null array makes the adapter empty and makes every position
     * lookup return null or false.
     */
    private final BaseHQCPPlayerActivity.PageInfo[] pages;

    /**
     * These dependency fields are replaced by updateDependencies and reapplied to each fragment
     * whenever it is handed out.
     */
    private BaseHQCPPlayerActivity.NowPlaying nowPlaying;
    private BaseHQCPPlayerActivity.PlayerControls callback;
    /**
     * Cached fragments, one per page type; each is null until that page is first created or
     * restored.
     */
    private LoadableMultiPageFragment videoFragment;
    private LoadableMultiPageFragment liveFragment;
    private LoadablePageFragment infoFragment;
    private LoadablePageFragment episodesFragment;
    private LoadablePageFragment relatedFragment;
    private ExecutorService executor;
    private Handler handler;
    private Context context;

    protected SectionPagerAdapter(
            ExecutorService executor, Handler handler, Context context,
            FragmentManager fragmentManager, BaseHQCPPlayerActivity.PageInfo[] pages,
            BaseHQCPPlayerActivity.NowPlaying listener, BaseHQCPPlayerActivity.PlayerControls callback) {
        super(fragmentManager);
        this.executor = executor;
        this.handler = handler;
        this.context = context;
        this.pages = pages;
        this.callback = callback;
        this.nowPlaying = listener;
    }

    /**
     * Stores the new dependencies so that fragments handed out later get them, then reinitializes
     * every cached fragment at once. Episodes also reload; that page's reload only acts in layout
     * mode 0, which is the mode this adapter assigns to it.
     */
    public void updateDependencies(
            Context context, BaseHQCPPlayerActivity.PlayerControls callback,
            ExecutorService executor, Handler handler,
            BaseHQCPPlayerActivity.NowPlaying activityListener) {
        this.context = context;
        this.callback = callback;
        this.executor = executor;
        this.handler = handler;
        this.nowPlaying = activityListener;
        // update main video
        if (videoFragment != null) {
            videoFragment.initialize(context, callback, executor, handler);
            videoFragment.setNowPlaying(activityListener);
        }
        // update live video
        if (liveFragment != null) {
            // Order relative to initialize does not matter here, because initialize does not touch
            // nowPlaying.
            liveFragment.setNowPlaying(activityListener);
            liveFragment.initialize(context, callback, executor, handler);
        }
        // update channel info
        if (infoFragment != null) {
            infoFragment.initialize(context, callback, executor, handler);
        }
        // update episodes
        if (episodesFragment != null) {
            episodesFragment.initialize(context, callback, executor, handler);
            episodesFragment.reload();
        }
        // update related results
        if (relatedFragment != null) {
            relatedFragment.setNowPlaying(activityListener);
            relatedFragment.initialize(context, callback, executor, handler);
        }
    }

    /**
     * Only page types 0 and 5 can consume a back press, and asking them has a side effect:
     * hasPendingSwap reloads the page when a deferred swap is waiting, then reports true. Example:
     * a type 5 page whose fragment swapped deferred returns true and reloads, while a type 1 page
     * always returns false.
     */
    public boolean handleBack(int position) {
        boolean ret = false;
        if (pages != null && position >= 0 && position < pages.length) {
            final byte type = pages[position].type;
            if (type == 5) {
                ret = liveFragment != null ? liveFragment.hasPendingSwap() : false;
            } else if (type == 0) {
                ret = videoFragment != null ? videoFragment.hasPendingSwap() : false;
            }
        }
        return ret;
    }

    /**
     * Delivers one comment to both comment-list fragments that exist, whichever page is shown;
     * null data is dropped.
     */
    public void forwardData(JsonMapper.Comment data) {
        if (data != null) {
            if (videoFragment != null) {
                videoFragment.addComment(data);
            }
            if (liveFragment != null) {
                liveFragment.addComment(data);
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside the array, or a page type with no case in createFragment such as 3,
        // produce null.
        if (pages != null && position >= 0 && position < pages.length) {
            return createFragment(pages[position].type);
        }
        return null;
    }

    /**
     * Reuses the cached fragment for a type instead of building a new one on each call. The
     * now playing item, layout mode and dependencies are applied again every time.
     */
    private Fragment createFragment(byte type) {
        // The layout modes set here (1 for info, 0 for episodes, 2 for related) must match those
        // in instantiateItem, since either path may configure a fragment last. They and the
        // NowPlaying listener are set before the fragment's view is created, which reads them.
        Fragment ret = null;
        switch (type) {
            // video fragment
            case 0:
                if (videoFragment == null) {
                    videoFragment = createVideoFragment();
                }
                if (videoFragment != null) {
                    videoFragment.markReady();
                    videoFragment.setNowPlaying(nowPlaying);
                    videoFragment.initialize(context, callback, executor, handler);
                }
                ret = videoFragment;
                break;
            // info fragment
            case 1:
                if (infoFragment == null) {
                    infoFragment = createInfoFragment();
                }
                if (infoFragment != null) {
                    // set the layout mode and initialize
                    infoFragment.setLayoutMode((byte) 1);
                    infoFragment.initialize(context, callback, executor, handler);
                }
                ret = infoFragment;
                break;
            // episodes fragment
            case 2:
                if (episodesFragment == null) {
                    episodesFragment = createEpisodesFragment();
                }
                if (episodesFragment != null) {
                    // set the layout mode and initialize
                    episodesFragment.setLayoutMode((byte) 0);
                    episodesFragment.initialize(context, callback, executor, handler);
                }
                ret = episodesFragment;
                break;
            // related videos fragment
            case 4:
                if (relatedFragment == null) {
                    relatedFragment = createRelatedFragment();
                }
                if (relatedFragment != null) {
                    relatedFragment.setNowPlaying(nowPlaying);
                    // set the layout mode and initialize
                    relatedFragment.setLayoutMode((byte) 2);
                    relatedFragment.initialize(context, callback, executor, handler);
                }
                ret = relatedFragment;
                break;
            // live stream fragment
            case 5:
                if (liveFragment == null) {
                    liveFragment = createLiveFragment();
                }
                if (liveFragment != null) {
                    liveFragment.setNowPlaying(nowPlaying);
                    liveFragment.initialize(context, callback, executor, handler);
                }
                ret = liveFragment;
                break;
        }
        return ret;
    }

    /**
     * After state restoration, super.instantiateItem can return a fragment the framework recreated
     * instead of one from getItem. The cache fields are replaced with that instance and
     * initialized again, so updateDependencies, forwardData and handleBack reach the fragment
     * actually shown.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Type -1 marks an out-of-range position; the super call is skipped then and null is
        // returned.
        Object obj = null;
        byte type = -1;
        if (pages != null && position >= 0 && position < pages.length) {
            type = pages[position].type;
            obj = super.instantiateItem(container, position);
        }
        // The instanceof checks leave obj as returned by the super call when the fragment is not
        // the expected class, and the cache field keeps its previous value.
        if (type != -1 && obj != null) {
            switch (type) {
                // set the main video fragment
                case 0:
                    if (obj instanceof LoadableMultiPageFragment) {
                        videoFragment = (LoadableMultiPageFragment) obj;
                        videoFragment.markReady();
                        videoFragment.setNowPlaying(nowPlaying);
                        videoFragment.initialize(context, callback, executor, handler);
                        obj = videoFragment;
                    }
                    break;
                // info fragment
                case 1:
                    if (obj instanceof LoadablePageFragment) {
                        infoFragment = (LoadablePageFragment) obj;
                        infoFragment.setLayoutMode((byte) 1);
                        infoFragment.initialize(context, callback, executor, handler);
                        obj = infoFragment;
                    }
                    break;
                // episodes fragment
                case 2:
                    if (obj instanceof LoadablePageFragment) {
                        episodesFragment = (LoadablePageFragment) obj;
                        episodesFragment.setLayoutMode((byte) 0);
                        episodesFragment.initialize(context, callback, executor, handler);
                        obj = episodesFragment;
                    }
                    break;
                // related videos fragment
                case 4:
                    if (obj instanceof LoadablePageFragment) {
                        relatedFragment = (LoadablePageFragment) obj;
                        relatedFragment.setNowPlaying(nowPlaying);
                        relatedFragment.setLayoutMode((byte) 2);
                        relatedFragment.initialize(context, callback, executor, handler);
                        obj = relatedFragment;
                    }
                    break;
                // live stream fragment
                case 5:
                    if (obj instanceof LoadableMultiPageFragment) {
                        liveFragment = (LoadableMultiPageFragment) obj;
                        liveFragment.setNowPlaying(nowPlaying);
                        liveFragment.initialize(context, callback, executor, handler);
                        obj = liveFragment;
                    }
                    break;
            }
        }
        return obj;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titleAt(position);
    }

    /**
     * Returns null for positions outside the array; getPageTitle passes that through unchanged.
     */
    public String titleAt(int position) {
        if (pages != null && position >= 0 && position < pages.length) {
            return pages[position].title;
        }
        return null;
    }

    @Override
    public int getCount() {
        return pages != null ? pages.length : 0;
    }

    /**
     * The factories are called only when the matching cache field is null; if one returns null,
     * the field stays empty and getItem returns null for that page.
     */
    abstract protected LoadableMultiPageFragment createVideoFragment();

    abstract protected LoadableMultiPageFragment createLiveFragment();

    abstract protected LoadablePageFragment createInfoFragment();

    abstract protected LoadablePageFragment createEpisodesFragment();

    abstract protected LoadablePageFragment createRelatedFragment();

}
