/*
 * Fills the info, episodes and related pages with Vimeo video lists. loadPage takes one of two
 * paths. Modes 0 and 1 build a VimeoSourceLoader at once from arrays the app object already holds.
 * Mode 2 requests a list keyed by the playing item's subtitle, and createAdapter builds the loader
 * once videoListener posts the reply back to the handler's thread.
 */
package com.brivevio.tvlink.vimeo.player.fragments;

import android.content.Context;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.tvlink.hqcp.player.fragments.LoadablePageFragment;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.api2.VimeoRequest;
import com.brivevio.tvlink.vimeo.player.adapters.VimeoSourceLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VimeoControlsFragment extends LoadablePageFragment {
    private VimeoJson.Pair2 repository;
    private int color;
    private CacheStore storage;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Resolved once per attach and handed to every loader this fragment builds.
        this.color = ViewHelper.getColorCompat(context.getResources(), R.color.primary_vimeo);
        ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        this.storage = app.getVimeoCacheStore();
        this.repository = app.getVimeoFavourites();
    }

    @Override
    protected boolean supportsMode(byte mode) {
        // Only mode 2 is reported as supported, though loadPage also handles modes 0 and 1.
        return mode == 2;
    }

    /**
     * loads content onto the active page
     * @param mode mode to load (0 and 1 use the lists kept by the app, 2 requests them)
     * @param nowPlaying now playing information. optional
     */
    @Override
    protected void loadPage(byte mode, BaseHQCPPlayerActivity.NowPlaying nowPlaying) {
        if(this.context != null) {
            if(mode == 1 || mode == 0) {
                ExtendedApp app = (ExtendedApp) this.context.getApplicationContext();
                JsonMapper.VideoItem[] items;
                // Mode 1 reads the source list when the app's own Vimeo mode is 1 and the items
                // list otherwise; mode 0 always reads the queue.
                if(mode == 1) {
                    items = app.getVimeoMode() == 1 ? app.getVimeoSource() :
                            app.getVimeoItems();
                } else {
                    items = app.getVimeoQueue();
                }
                // A missing array leaves the page as it was, and no loading state is changed.
                if(items != null) {
                    // Passing null info makes the loader use items and keeps its next-page token
                    // null, so these lists never page.
                    this.showAdapter(new VimeoSourceLoader(this.executor, this.handler,
                            this.context, mode, items, null, null,
                            this.color, this.activityCallback));
                }
            } else if(mode == 2 && nowPlaying != null) {
                VimeoRequest task = new VimeoRequest(this.context);
                // With no token and no prior result, this asks for the first page.
                task.configure(this.storage, (byte) 29,
                        nowPlaying.subtitle, null, null, true);
                Runnable runnable = task.createTask(this.storage, this.videoListener, repository);
                if(this.executor != null) {
                    executor.execute(runnable);
                } else {
                    ExecutorService single = Executors.newSingleThreadExecutor();
                    single.execute(runnable);
                    single.shutdown();
                }
            }
        }
    }

    /**
     * @return default color to apply to views corresponding to this fragments
     */
    @Override
    protected int getAccentColor() {
        return this.color;
    }

    /**
     * Runs on the handler's thread; a null result from either callback ends loading through
     * toggleLoading(false, true) instead of showing a list.
     */
    private void createAdapter(VimeoJson.ApiResult result) {
        if(result != null) {
            this.showAdapter(new VimeoSourceLoader(this.executor, this.handler,
                    this.context, (byte) 2, null, result, this.nowPlaying,
                    this.color, this.activityCallback));
        } else {
            this.toggleLoading(false, true);
        }
    }

    /**
     * If handler is null, both replies are dropped and the page keeps its loading state.
     */
    private final HqcpCallbacks.VimeoCallback videoListener = new HqcpCallbacks.VimeoCallback() {
        @Override
        public void onVimeoLoaded(final VimeoJson.ApiResult result) {
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        createAdapter(result);
                    }
                });
            }
        }

        @Override
        public void onLoadFailed() {
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        createAdapter(null);
                    }
                });
            }
        }
    };
}
