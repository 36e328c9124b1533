/*
 * Provides the home tabs to a ViewPager through FragmentStatePagerAdapter, one page per
 * HomeSection. The fragment class for a page is chosen from its section type. fragments caches the
 * fragment for each position, whether getItem created it or the pager restored it in
 * instantiateItem. pendingStates holds DisplayStates given through applySavedState before a tab's
 * fragment exists; getItem applies them when it serves that tab. The other public methods route
 * calls to cached fragments: HomeFragment anywhere, HomeFragment at index 0, or HomeSearchFragment
 * in the last tab.
 */
package com.brivevio.tvlink.home.adapter;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.brivevio.tvlink.dlna.DlnaBrowseHelper.DeviceInfo;
import com.brivevio.tvlink.home.HomeActivity.HomeSection;
import com.brivevio.tvlink.home.base.BaseHomeFragment;
import com.brivevio.tvlink.home.base.BaseHomeFragment.DisplayState;
import com.brivevio.tvlink.home.base.BaseHomeFragment.HomeFragmentListener;
import com.brivevio.tvlink.home.base.FavouritesFragment;
import com.brivevio.tvlink.home.base.HomeSearchFragment;
import com.brivevio.tvlink.home.base.PlaylistFragment;
import com.brivevio.tvlink.home.base.QueueFragment;
import com.brivevio.tvlink.home.loader.HomeFragment;

import java.util.List;

/**
 * adapter to provide home page fragments
 */
public class HomePagerAdapter extends FragmentStatePagerAdapter
{
    /**
     * Its length decides getCount, the page titles and the size of both arrays below.
     */
    private final HomeSection[] tabs;
    /**
     * Not final because instantiateItem rebuilds it when null; each slot stays null until that
     * tab's fragment is created or restored.
     */
    private BaseHomeFragment[] fragments;
    /**
     * One slot per tab; a slot is filled only while its tab has no fragment and is cleared once
     * the state is applied.
     */
    private final DisplayState[] pendingStates;
    private final HomeFragmentListener listener;
    private final FragmentManager fragmentManager;

    @Override
    public CharSequence getPageTitle(int position)
    {
        return tabTitle(position);
    }

    public HomePagerAdapter(FragmentManager fm, HomeSection[] tabs,
                            HomeFragmentListener listener)
    {
        super(fm);

        fragmentManager = fm;
        this.tabs = tabs;
        this.listener = listener;
        // getCount reads tabs, which is already assigned above, so both arrays match the number of
        // tabs; null tabs give empty arrays.
        fragments = new BaseHomeFragment[getCount()];
        pendingStates = new DisplayState[getCount()];
    }

    @Override
    public int getItemPosition(Object object)
    {
        // POSITION_NONE tells the pager that every page is gone after notifyDataSetChanged, so
        // each visible page is instantiated again.
        return POSITION_NONE;
    }

    private void storePendingState(int position, DisplayState state)
    {
        // kept until the fragment for this tab is created
        if(position >= 0)
        {
            if(state != null)
            {
                if(pendingStates != null && position < pendingStates.length)
                {
                    pendingStates[position] = state;
                }
            }
        }
    }

    public DisplayState getSavedState(int tab)
    {
        // Returns null while the tab has no fragment, even if a pending state is queued for it.
        if(fragments != null && tab >= 0 && tab < fragments.length &&
                fragments[tab] != null)
        {
            return fragments[tab].saveState();
        }

        return null;
    }

    public void applySavedState(int tab, DisplayState state, boolean resume)
    {
        if(fragments != null && tab >= 0 && tab < fragments.length)
        {
            // An existing fragment gets the state at once with the caller's resume flag; a queued
            // state is later applied with resume false.
            if(fragments[tab] != null)
            {
                fragments[tab].applyState(state, resume);
            }
            else
            {
                storePendingState(tab, state);
            }
        }
    }

    public boolean handleBack(int position)
    {
        // Tabs with no fragment report false, meaning the back press was not handled.
        return (fragments != null && position >= 0 && position < fragments.length
                && fragments[position] != null && fragments[position].handleBack());
    }

    /**
     * Reaches only fragments that already exist; the field listener is final, so getItem and
     * instantiateItem keep handing out the constructor's listener.
     */
    public void setListener(HomeFragmentListener listener)
    {
        if(fragments != null)
        {
            for (BaseHomeFragment fragment : fragments)
            {
                if (fragment != null)
                    fragment.setListener(listener);
            }
        }
    }

    @Override
    public Fragment getItem(int position)
    {
        BaseHomeFragment si = null;

        // Out-of-range positions return null. Section types 0 to 4 each select one fragment class,
        // created only when the slot is empty.
        if(fragments != null && this.tabs != null && position >= 0 && position < fragments.length && position < tabs.length)
        {
            if(fragments[position] == null)
            {
                if(tabs[position].type == 0)
                {
                    fragments[position] = new HomeFragment();
                }
                else if(tabs[position].type == 1)
                {
                    fragments[position] = new PlaylistFragment();
                }
                else if(tabs[position].type == 2)
                {
                    fragments[position] = new QueueFragment();
                }
                else if(tabs[position].type == 3)
                {
                    fragments[position] = new FavouritesFragment();
                }
                else if(tabs[position].type == 4)
                {
                    fragments[position] = new HomeSearchFragment();
                }
            }

            // add any pending states to freshly loaded fragments
            if(pendingStates != null && position < pendingStates.length &&
                    pendingStates[position] != null)
            {
                fragments[position].applyState(pendingStates[position], false);
                // Cleared so the state is applied once and not again on a later getItem for this
                // tab.
                pendingStates[position] = null;
            }

            // Set on every call, so a cached fragment served again is given the adapter's listener
            // once more.
            fragments[position].setListener(listener);
            si = fragments[position];
        }

        return si;
    }

    public String tabTitle(int position)
    {
        if(this.tabs != null && position >= 0 && position < tabs.length)
        {
            return tabs[position].title;
        }

        return null;
    }

    @Override
    public int getCount()
    {
        return this.tabs != null? this.tabs.length : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Object object = null;

        if(this.tabs != null && position >= 0 && position < tabs.length)
        {
            // The base class returns a fragment restored from its saved state, or one it gets from
            // getItem.
            object = super.instantiateItem(container, position);
        }

        // Rebuilt with the current tab count if it is ever null.
        if(fragments == null)
            fragments = new BaseHomeFragment[getCount()];

        // keep a fragment restored by the pager, otherwise create one
        if(this.tabs != null && position >= 0 && position < tabs.length)
        {
            if (object != null && object instanceof BaseHomeFragment)
            {
                // A restored fragment replaces any cached one at this position, so later routing
                // calls reach the fragment the pager shows.
                fragments[position] = (BaseHomeFragment) object;
                fragments[position].setListener(listener);
            }
            else
            {
                object = getItem(position);
            }
        }

        return object;
    }

    @Override
    public Parcelable saveState()
    {
        // nothing is saved while there are no active fragments
        if(fragmentManager != null)
        {
            // The manager's fragment list can be null or empty; either case stops saving.
            final List<Fragment> activeList = fragmentManager.getFragments();
            if (activeList == null || activeList.size() == 0)
            {
                return null;
            }
        }

        // errors while saving are ignored
        Parcelable p;
        try
        {
            p = super.saveState();
        }

        catch (Throwable t)
        {
            p = null;
        }

        return p;
    }

    /**
     * Answers from the first HomeFragment in tab order only; no HomeFragment, or any Throwable,
     * gives false.
     */
    public boolean hasNowPlayingCard()
    {
        try
        {
            if (fragments != null)
            {
                for (BaseHomeFragment fragment : fragments)
                {
                    if (fragment != null && fragment instanceof HomeFragment)
                    {
                        return ((HomeFragment) fragment).hasNowPlayingCard();
                    }
                }
            }
        }

        catch(Throwable t)
        {

        }

        return false;
    }

    public void setDisplayType(byte type)
    {
        // The whole loop is inside the try, so a Throwable from one fragment also skips the
        // fragments after it.
        try
        {
            if (fragments != null)
            {
                for (BaseHomeFragment fragment : fragments)
                {
                    if (fragment != null && fragment instanceof HomeFragment)
                    {
                        ((HomeFragment) fragment).setDisplayType(type);
                    }
                }
            }
        }

        catch(Throwable t)
        {

        }
    }

    public boolean isSearchShowingOnline()
    {
        // Only the last tab is checked; instanceof is false for a null slot, so a missing fragment
        // gives false.
        if(fragments != null && fragments.length > 0 && fragments[fragments.length - 1] instanceof HomeSearchFragment)
            return ((HomeSearchFragment) fragments[fragments.length - 1]).isSearchMode();
        else

            return false;
    }

    public void applyLastPageQuery(String query, boolean force)
    {
        // The query is passed on only when the last tab holds a HomeSearchFragment; otherwise it
        // is dropped.
        if(fragments != null && fragments.length > 0 && fragments[fragments.length - 1] instanceof HomeSearchFragment)
            ((HomeSearchFragment) fragments[fragments.length - 1]).search(query, force);
    }

    public void refreshLastPage()
    {
        // Clears results only in a HomeSearchFragment held by the last tab.
        if(fragments != null && fragments.length > 0 && fragments[fragments.length - 1] instanceof HomeSearchFragment)
            ((HomeSearchFragment) fragments[fragments.length - 1]).resetResults();
    }

    public void setFirstPageDevice(DeviceInfo device)
    {
        // A null device is ignored, and only a HomeFragment in the first tab is told about the
        // device.
        if(fragments != null && fragments.length > 0 && device != null)
        {
            if(fragments[0] != null &&
                    fragments[0] instanceof HomeFragment)
            {
                ((HomeFragment) fragments[0]).onDeviceAdded(device);
            }
        }
    }

    public void removeFirstPageDevice(DeviceInfo device)
    {
        // Same checks as setFirstPageDevice: a null device or any other fragment type in tab 0
        // ignores the removal.
        if(fragments != null && fragments.length > 0 && device != null)
        {
            if(fragments[0] != null &&
                    fragments[0] instanceof HomeFragment)
            {
                ((HomeFragment) fragments[0]).onDeviceRemoved(device);
            }
        }
    }
}
