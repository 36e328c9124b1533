/*
 * Tabbed Vimeo browse screen with three tabs (videos, channels, groups), each served by a
 * VimeoListPageFragment. createAdapter lazily builds one four-thread executor, a Handler and a
 * TabsLoader that receives them. setListener pushes the current hosts to an existing loader.
 * onContentReady refreshes at most once, and onDestroy shuts the executor down and drops the
 * loader.
 */
package com.brivevio.tvlink.vimeo.browse;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v4.app.FragmentManager;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.hqcp.adapters.HqcpPagerAdapter;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.fragment.LoadablePageFragment;
import com.brivevio.tvlink.hqcp.fragment.LoadablePageFragment.PageIdentity;
import com.brivevio.tvlink.hqcp.fragment.TabbedFragment;
import com.brivevio.tvlink.util.ViewHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TabbedGroupFragment extends TabbedFragment {

    private int primaryColor = 0;
    private ExecutorService executor;
    private Handler handler;
    private TabsLoader loader;
    private boolean contentLoaded = false;

    @Override
    protected int getBackgroundColor() {
        // A value of 0 means not resolved yet; getResources needs the fragment to be attached.
        if (primaryColor == 0) {
            primaryColor = ViewHelper.getColorCompat(getResources(), R.color.primary_vimeo);
        }
        return primaryColor;
    }

    @Override
    public void setListener(BaseHqcpFragment.ContentListener listener, int position) {
        super.setListener(listener, position);
        // After super stores the new listener, the existing loader is handed the current executor,
        // handler, child fragment manager and listeners.
        if (loader != null) {
            loader.updateHosts(executor, handler, getChildFragmentManager(),
                    stateListener, this.listener);
        }
    }

    @Override
    public HqcpPagerAdapter createAdapter(FragmentManager fm, BaseHqcpFragment.StateListener stateListener,
                                          BaseHqcpFragment.ContentListener listener) {
        // The executor, handler and loader are each created once. Later createAdapter calls return
        // the same loader and ignore the fm, stateListener and listener passed to them.
        if (executor == null) {
            executor = Executors.newFixedThreadPool(4);
        }

        if (handler == null) {
            handler = new Handler();
        }

        if (loader == null) {
            loader = new TabsLoader(executor, handler, context, fm,
                    getBackgroundColor(), stateListener, listener, bottomPadding);
        }

        return loader;
    }

    @Override
    public void onContentReady() {
        // Later content-ready calls do nothing, so notifyRefresh runs once per fragment instance.
        if (!contentLoaded) {
            notifyRefresh();
            contentLoaded = true;
        }
    }

    @Override
    public boolean isLockedOnStart() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The executor and loader are cleared so that a later createAdapter builds fresh ones
        // rather than reusing a shut-down pool.
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        loader = null;
    }

    /**
     * TabsLoader
     * customize pages for each tab
     *
     */
    private static class TabsLoader extends HqcpPagerAdapter {

        private ExecutorService executor;

        /**
         * Used only when the constructor was given a null executor, in which case the loader makes
         * its own four-thread pool.
         */
        private ExecutorService getExecutor() {
            if (executor == null) {
                executor = Executors.newFixedThreadPool(4);
            }
            return executor;
        }

        public TabsLoader(ExecutorService executor, Handler handler, Context context,
                          FragmentManager fm, int backgroundColor, BaseHqcpFragment.StateListener stateListener,
                          BaseHqcpFragment.ContentListener listener, int position) {
            super(executor, handler, context, fm, backgroundColor,
                    stateListener, listener, position);
            this.executor = executor;
        }

        /**
         * The array order sets the tab order: videos, channels, groups.
         */
        @Override
        public PageIdentity[] createPageInfos(Resources resources) {
            return new PageIdentity[]{
                    new PageIdentity((byte) 7, resources.getString(R.string.videos)),
                    new PageIdentity((byte) 19, resources.getString(R.string.channels)),
                    new PageIdentity((byte) 8, resources.getString(R.string.groups))};
        }

        @Override
        public LoadablePageFragment createPage() {
            // return custom page here
            VimeoListPageFragment videoListFragment = new VimeoListPageFragment();
            // execute on page
            videoListFragment.setExecutor(getExecutor());
            // Every tab gets a VimeoListPageFragment running on the shared executor.
            return videoListFragment;
        }
    }
}
