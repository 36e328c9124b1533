/*
 * Pages through a fixed set of LoadablePageFragments, one for each PageIdentity the subclass
 * returns from createPageInfos. It keeps each fragment in pages and configures it with the current
 * executor, handler, listeners and page type. A fragment is made in getItem or restored by the
 * fragment manager and picked up in instantiateItem; both paths configure it the same way.
 * updateHosts swaps in new hosts and reconfigures the cached pages. selectPage and primePage
 * toggle whether a page is active.
 */
package com.brivevio.tvlink.hqcp.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.fragment.LoadablePageFragment;
import com.brivevio.tvlink.hqcp.fragment.LoadablePageFragment.PageIdentity;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Base pager adapter holding one loadable page per page identity.
 */
public abstract class HqcpPagerAdapter extends FragmentStatePagerAdapter {

    private BaseHqcpFragment.StateListener channelListener;
    private BaseHqcpFragment.ContentListener itemListener;
    private ExecutorService executor;
    private final int pageType;
    private final PageIdentity[] pageInfos;
    private FragmentManager fragmentManager;
    /**
     * Indexed like pageInfos. Slots are null until a page is created or restored, and stay null if
     * pageInfos is null.
     */
    private LoadablePageFragment[] pages;
    private Handler handler;
    /**
     * Passed to every page through setListener and also used by setCurrentIndex for bottom
     * padding.
     */
    private int currentIndex;

    public HqcpPagerAdapter(ExecutorService executor,
                            Handler main,
                            Context context,
                            FragmentManager fragmentManager,
                            int pageType,
                            BaseHqcpFragment.StateListener channelListener,
                            BaseHqcpFragment.ContentListener itemListener,
                            int currentIndex) {
        super(fragmentManager);
        this.executor = executor;
        this.handler = main;
        this.fragmentManager = fragmentManager;
        this.channelListener = channelListener;
        this.itemListener = itemListener;
        this.pageType = pageType;
        // createPageInfos runs during this constructor, before the subclass's own constructor
        // body, so an override can't rely on fields that body sets.
        this.pageInfos = this.createPageInfos(context.getResources());
        if (this.pageInfos != null) {
            final int length = this.pageInfos.length;
            this.pages = new LoadablePageFragment[length];
            for (int index = 0; index < length; index++) {
                this.pages[index] = null;
            }
        }
        this.currentIndex = currentIndex;
    }

    /**
     * Only pages already cached are reconfigured; pages made later get the new hosts through
     * getItem or instantiateItem. currentIndex is kept as it is.
     */
    public void updateHosts(ExecutorService executor,
                            Handler main,
                            FragmentManager fragmentManager,
                            BaseHqcpFragment.StateListener channelStateListener,
                            BaseHqcpFragment.ContentListener itemListener) {
        this.executor = executor;
        this.handler = main;
        this.fragmentManager = fragmentManager;
        this.channelListener = channelStateListener;
        this.itemListener = itemListener;
        if (this.pages != null && this.pageInfos != null) {
            final int pagesCount = this.pages.length;
            final int pageInfosCount = this.pageInfos.length;
            for (int index = 0; index < pagesCount; index++) {
                if (this.pages[index] != null && index < pageInfosCount && this.pageInfos[index] != null) {
                    this.pages[index].setListener(itemListener, this.currentIndex);
                    this.pages[index].configure(this.pageInfos[index].pageType, null, channelStateListener, this.pageType, this.executor, this.handler);
                }
            }
        }
    }

    /**
     * Every cached page is switched on or off, so an index with no page turns all of them off.
     */
    public void selectPage(int index) {
        if (this.pages != null) {
            final int length = this.pages.length;
            for (int indexInner = 0; indexInner < length; indexInner++) {
                if (this.pages[indexInner] != null) {
                    this.pages[indexInner].setActive(indexInner == index);
                }
            }
        }
    }

    /**
     * Turns the page on without turning any other page off.
     */
    public void primePage(int index) {
        if (this.pages != null && index >= 0 && index < this.pages.length && this.pages[index] != null) {
            this.pages[index].setActive(true);
        }
    }

    /**
     * Creates the identities of the pages shown by this adapter.
     * @param resources resources used to build the identities
     * @return the page identities
     */
    public abstract PageIdentity[] createPageInfos(final Resources resources);

    public abstract LoadablePageFragment createPage();

    /**
     * Returns the page at the given index, creating it first if none exists there yet,
     * and configures it; returns null for an index outside the pages.
     * @param index page index
     * @return Fragment
     */
    @Override
    public Fragment getItem(final int index) {
        if (this.pageInfos != null && index >= 0 && index < this.pageInfos.length && index < this.pages.length) {
            if (this.pages[index] == null) {
                this.pages[index] = createPage();
            }
            // Listeners and configuration are applied again even when the cached page is reused,
            // so it always sees the current hosts.
            this.pages[index].setListener(itemListener, this.currentIndex);
            this.pages[index].configure(this.pageInfos[index].pageType, null, this.channelListener, this.pageType, this.executor, this.handler);
            return this.pages[index];
        } else {
            return null;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The fragment returned may be one restored from saved state rather than one made by
        // getItem, so it is stored here so that pages points at the fragment actually shown.
        final Object item = super.instantiateItem(container, position);
        if (this.pageInfos != null && position >= 0 && position < this.pageInfos.length && position < this.pages.length && item instanceof LoadablePageFragment) {
            this.pages[position] = (LoadablePageFragment)item;
            this.pages[position].setListener(itemListener, this.currentIndex);
            this.pages[position].configure(this.pageInfos[position].pageType, null, this.channelListener, this.pageType, this.executor, this.handler);
        }
        return item;
    }

    /**
     * Stores the index for later setListener calls and applies it right away as bottom padding on
     * every cached page.
     */
    public void setCurrentIndex(int index) {
        this.currentIndex = index;
        if (this.pages != null && this.pages.length > 0) {
            for (LoadablePageFragment fragment : this.pages) {
                if (fragment != null) {
                    fragment.setBottomPadding(index);
                }
            }
        }
    }

    @Override
    public CharSequence getPageTitle(int index) {
        return getPageTitleText(index);
    }

    public String getPageTitleText(int index) {
        // The title is the identity's relevantId, or null for an index outside the pages.
        return this.pageInfos != null && index >= 0 && index < this.pageInfos.length ? this.pageInfos[index].relevantId : null;
    }

    @Override
    public int getCount() {
        return this.pageInfos != null ? this.pageInfos.length : 0;
    }

    @Override
    public Parcelable saveState() {
        // With no fragments in the manager, nothing is saved and null is returned.
        if (this.fragmentManager != null) {
            final List<Fragment> fragments = this.fragmentManager.getFragments();
            if (fragments == null || fragments.size() == 0) {
                return null;
            }
        }
        // Any exception from the parent's save is swallowed and null returned, so page state is
        // dropped rather than the save failing.
        try {
            return super.saveState();
        } catch (Exception ex) {
            return null;
        }
    }

}
