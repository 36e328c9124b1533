/*
 * Hosts a tabbed pager with three pages, home, channels and categories, each a YoutubeHomeFragment
 * told apart by a byte id. The pager adapter is built once in createAdapter, with the executor,
 * handler and color current at that moment. Later listener changes are pushed into it through
 * updateHosts. A private pool of four threads serves as the default executor and is shut down in
 * onDestroy. The first onContentReady after each attach triggers one refresh.
 */
package com.brivevio.tvlink.youtube.channel;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v4.app.FragmentManager;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.hqcp.adapters.HqcpPagerAdapter;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment.ContentListener;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment.StateListener;
import com.brivevio.tvlink.hqcp.fragment.LoadablePageFragment;
import com.brivevio.tvlink.hqcp.fragment.LoadablePageFragment.PageIdentity;
import com.brivevio.tvlink.hqcp.fragment.TabbedFragment;
import com.brivevio.tvlink.util.ViewHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HomeTabsFragment extends TabbedFragment {
	
	/**
	 * Shut down in onDestroy even when setExecutorAndHandler has replaced it; an executor passed
	 * in from outside is not shut down here.
	 */
	private final ExecutorService defaultExecutor = Executors.newFixedThreadPool(4);
	private ExecutorService executor = defaultExecutor;
	/**
	 * new Handler() binds to the looper of the thread that constructs the fragment.
	 */
	private Handler handler = new Handler();

	private int backgroundColor = 0;
    private TabsPagerAdapter adapter;
    private boolean refreshed;
	
	public HomeTabsFragment() {}
	
	public void setExecutorAndHandler(ExecutorService executor, Handler handler) {
		this.executor = executor;
		this.handler = handler;
	}

    @Override
    protected int getBackgroundColor() {
        // 0 marks the color as not yet resolved; the resource is read once and then reused.
        if (backgroundColor == 0) {
            backgroundColor = ViewHelper.getColorCompat(getResources(), R.color.primary_red);
        }
        return backgroundColor;
    }

    @Override
    public void setListener(ContentListener listener, int position) {
        super.setListener(listener, position);
        if (adapter != null) {
            // Refreshes the existing pages with the current executor, handler, state listener and
            // content listener.
            adapter.updateHosts(executor, handler, getChildFragmentManager(), stateListener, this.listener);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Reset so that the first onContentReady after each attach refreshes again.
        refreshed = false;
    }

    @Override
    public HqcpPagerAdapter createAdapter(FragmentManager manager, StateListener listener, ContentListener contentListener) {
        // Built once and reused; later calls ignore their arguments and return the same adapter.
        if (adapter == null) {
            adapter = new TabsPagerAdapter(executor, handler, context, manager, getBackgroundColor(), listener, contentListener, bottomPadding);
        }
        return adapter;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        defaultExecutor.shutdown();
    }

    @Override
    public void onContentReady() {
        if (!refreshed) {
            notifyRefresh();
            refreshed = true;
        }
    }

    @Override
    public boolean isLockedOnStart() {
        return false;
    }

    private static class TabsPagerAdapter extends HqcpPagerAdapter {
        public TabsPagerAdapter(ExecutorService executor, Handler handler, Context context, FragmentManager fm, int color, StateListener stateListener, ContentListener listener, int p) {
            super(executor, handler, context, fm, color, stateListener, listener, p);
        }

        @Override
        public PageIdentity[] createPageInfos(Resources resources) {
            // Byte ids 0, 1 and 2 identify the home, channels and categories pages; createPage
            // returns the same fragment class for each.
            return new PageIdentity[] { new PageIdentity((byte) 0, resources.getString(R.string.home)),
                    new PageIdentity((byte) 1, resources.getString(R.string.channels)),
                    new PageIdentity((byte) 2, resources.getString(R.string.categories)) };
        }

        @Override
        public LoadablePageFragment createPage() { return new YoutubeHomeFragment(); }
    }
}
