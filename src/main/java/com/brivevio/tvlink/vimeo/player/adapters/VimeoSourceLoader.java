/*
 * Backs a Vimeo video list and fetches further pages of it in the background. The constructor
 * seeds the base list from a server result when one is given, and otherwise from a plain item
 * array, keeping that result as videoInfo. applyMode uses its nextPage token to request the next
 * page. videoListener then replaces videoInfo with each reply and posts the list update to the
 * handler's thread.
 */
package com.brivevio.tvlink.vimeo.player.adapters;

import android.content.Context;
import android.os.Handler;

import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.tvlink.hqcp.player.adapters.ResultListAdapter;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.api2.VimeoRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VimeoSourceLoader extends ResultListAdapter {
    private final ExecutorService executor;
    private final Handler handler;
    private final Context context;
    private final CacheStore storage;
    private final VimeoJson.Pair2 repository;
    private final BaseHQCPPlayerActivity.NowPlaying nowPlaying;
    private VimeoJson.ApiResult videoInfo;
    public VimeoSourceLoader(ExecutorService executor, Handler handler,
                             Context context, byte mode, JsonMapper.VideoItem[] result,
                             VimeoJson.ApiResult info, BaseHQCPPlayerActivity.NowPlaying subtitle,
                             int color, BaseHQCPPlayerActivity.PlayerControls listener) {
        // A given info wins over result, and the next-page token is kept only in mode 2, so mode 1
        // with info shows info.videos but never pages further.
        super(context, mode,  info != null ? info.videos : result,
                mode == 2 && info != null ? info.nextPage : null,
                color, listener);
        this.executor = executor;
        this.handler = handler;
        this.context = context;
        this.videoInfo = info;
        // The application object must be an ExtendedApp, otherwise this cast throws.
        ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        this.storage = app.getVimeoCacheStore();
        this.repository = app.getVimeoFavourites();
        this.nowPlaying = subtitle;
    }

    @Override
    protected byte resolveMode(ExtendedApp app) {
        // With no app object the mode falls back to 0.
        return app != null ? app.getVimeoMode() : 0;
    }

    @Override
    protected void applyMode(final byte mode) {
        // Paging needs every link in place: mode 2, a subtitle to key the request, a context and a
        // non-empty next-page token; an empty token counts as the end of the list.
        if(mode == 2 && this.nowPlaying != null && this.nowPlaying.subtitle != null
                && this.context != null && this.videoInfo != null &&
                this.videoInfo.nextPage != null && this.videoInfo.nextPage.length() > 0) {
            VimeoRequest task = new VimeoRequest(this.context);
            // This is the same request kind 29 the controls fragment uses for the first page, here
            // given the stored token and result.
            task.configure(this.storage, (byte) 29, nowPlaying.subtitle,
                    videoInfo.nextPage, videoInfo, true);
            Runnable runnable = task.createTask(this.storage, this.videoListener, this.repository);
            if(executor != null) {
                executor.execute(runnable);
            } else {
                // Without a shared executor a one-off thread runs the task; calling shutdown right
                // after submitting still lets that task finish, and then the thread ends.
                ExecutorService single = Executors.newSingleThreadExecutor();
                single.execute(runnable);
                single.shutdown();
            }
        }
    }

    private final HqcpCallbacks.VimeoCallback videoListener = new HqcpCallbacks.VimeoCallback() {

        @Override
        public void onVimeoLoaded(final VimeoJson.ApiResult result) {
            // Stored before posting, so applyMode sees the new token at once; a null result clears
            // it and stops further paging.
            videoInfo = result;
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            updateItems(result.videos, result.nextPage);
                        } else {
                            onLoadFailed();
                        }
                    }
                });
            }
        }

        @Override
        public void onLoadFailed() {
            // Clearing videoInfo ends paging until a new result arrives, and the posted update
            // empties the list.
            videoInfo = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateItems(null, null);
                    }
                });
            }
        }
    };
}
