/*
 * Shows a page's comments in a SlideInRecyclerView and lets the adapter be changed either at once
 * or deferred until the next back press. setAdapter installs and keeps a comments adapter,
 * honouring a pending animation request. swapAdapterDeferred installs one without keeping it and
 * raises swapPending, which hasPendingSwap later turns into a loadPage call with animateNext set.
 * The pager sets the NowPlaying listener and dependencies before onCreateView, which starts the
 * first loadPage.
 */
package com.brivevio.tvlink.hqcp.player.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.hqcp.adapters.HQCPCommentsAdapter;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.tvlink.ui.SlideInRecyclerView;
import com.brivevio.tvlink.util.ViewHelper;

@SuppressWarnings("ALL")
abstract public class LoadableMultiPageFragment extends PlayerBaseFragment {

    protected BaseHQCPPlayerActivity.NowPlaying nowPlaying;

    protected boolean ready;

    private View rootView;
    private HQCPCommentsAdapter adapter;
    /**
     * swapPending is raised only by swapAdapterDeferred and animateNext only by reloadPage;
     * setAdapter clears both after its swap.
     */
    private boolean swapPending = false;
    private boolean animateNext = false;

    public void markReady() {
        this.ready = true;
    }

    /**
     * Returning true also clears swapPending and reloads the page through loadPage as a side
     * effect.
     */
    public boolean hasPendingSwap() {
        if (swapPending) {
            reloadPage();
            return true;
        }
        return false;
    }

    public void addComment(JsonMapper.Comment data) {
        if (data != null && adapter != null) {
            adapter.addComment(data);
        }
    }

    public void setNowPlaying(BaseHQCPPlayerActivity.NowPlaying listener) {
        nowPlaying = listener;
    }

    /**
     * Needs onCreateView to have run, since rootView is read without a null check;
     * notifyLoadStarted runs even when the adapter or context is null.
     */
    protected void setAdapter(HQCPCommentsAdapter adapter) {
        notifyLoadStarted();
        if (context != null && adapter != null) {
            // keep the comments adapter
            this.adapter = adapter;
            final SlideInRecyclerView rv = (SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            if (rv != null) {
                rv.setLayoutManager(createLayoutManager());
                // The animation request set by reloadPage is consumed here and reset, so only the
                // first swap after a reload animates.
                rv.swapAdapter(this.adapter, createLayoutManager(), null, animateNext, 0, 0);
                animateNext = false;
                swapPending = false;
            }
        }
    }

    /**
     * Unlike setAdapter, this does not store the adapter, so addComment keeps reaching the adapter
     * last passed to setAdapter.
     */
    protected void swapAdapterDeferred(HQCPCommentsAdapter adapter) {
        notifyLoadStarted();
        if (context != null && adapter != null) {
            final SlideInRecyclerView rv = (SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            if (rv != null) {
                rv.setLayoutManager(createLayoutManager());
                rv.swapAdapter(adapter, createLayoutManager(), null, false, 0, 0);
                swapPending = true;
            }
        }
    }

    private void reloadPage() {
        animateNext = true;
        swapPending = false;
        loadPage(nowPlaying);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.hqcp_fragment_loadable_multi_page, container, false);
        final SlideInRecyclerView rv = (SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        final ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
        // set the default views layouts and styles
        pb.setVisibility(View.GONE);
        rv.setVisibility(View.VISIBLE);
        rv.setLayoutManager(new LinearLayoutManager(context));
        // style the progress bar on Lollipop and above
        tintLoadingIndicator();
        // load the page comments - nowPlaying must be set before this
        loadPage(nowPlaying);
        return rootView;
    }

    protected abstract void loadPage(BaseHQCPPlayerActivity.NowPlaying pageListener);

    private LinearLayoutManager createLayoutManager() {
        return this.context != null ? new LinearLayoutManager(context) : null;
    }

    /**
     * Reports through onPageLoaded on the activity callback; it does nothing before initialize
     * supplies that callback.
     */
    private void notifyLoadStarted() {
        if (activityCallback != null) {
            activityCallback.onPageLoaded();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            try {
                // ensure all views are removed
                final ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null) {
                    // removeAllViews clears every child of the container, not only this fragment's
                    // root view, and any exception from the detach is swallowed.
                    parent.removeAllViews();
                }
            } catch (Exception e) {
                // ignore failures while detaching the root view
            }
        }
    }

    @TargetApi(21)
    private void tintLoadingIndicator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
            // The value is the subclass accent color, used as the progress bar tint.
            final int elevation = getAccentColor();
            ViewHelper.tintProgressBar(pb, elevation);
        }
    }

    protected abstract int getAccentColor();
}
