/*
 * Backs a Vimeo comments list and loads further comment pages on demand. The constructor fills the
 * base comments adapter from the first page and keeps that page as lastPage. When the base adapter
 * calls loadMore, a request keyed by the playing item's subtitle and lastPage's token runs on the
 * executor. commentPageListener then stores the reply and posts the new comments to the handler's
 * thread.
 */
package com.brivevio.tvlink.vimeo.player.adapters;

import android.content.Context;
import android.os.Handler;

import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.adapters.HQCPCommentsAdapter;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.tvlink.hqcp.player.views.PlayerHeaderViewHolder;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.api2.VimeoRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VimeoStreamLoader extends HQCPCommentsAdapter {
    private final Context context;
    private final ExecutorService executor;
    private final Handler handler;
    private final CacheStore storage;
    private final VimeoJson.Pair2 repository;
    private final BaseHQCPPlayerActivity.NowPlaying nowPlaying;
    private VimeoJson.ApiResult lastPage;
    public VimeoStreamLoader(ExecutorService executor, Handler handler, Context context,
                             VimeoJson.ApiResult info, String pageToken, BaseHQCPPlayerActivity.NowPlaying subtitle,
                             int color, boolean showChannel, int scrollId,
                             boolean allowReply, JsonMapper.ChannelInfo header,
                             CommentListener listener, final PlayerHeaderViewHolder.PlayerHeaderListener thumbnaiLoader,
                             final boolean clickable) {
        // info must not be null, because its comments are read here before any field is set.
        super(context, info.comments, pageToken, subtitle, color, showChannel, scrollId, allowReply,
                header, clickable);
        setCommentListener(listener);
        this.executor = executor;
        this.handler = handler;
        setPlayerListener(thumbnaiLoader);
        this.lastPage = info;
        this.context = context;
        this.nowPlaying = subtitle;
        // Requires the application object to be an ExtendedApp; the cache and favourites it
        // returns are used by every request this loader makes.
        ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        this.storage = app.getVimeoCacheStore();
        this.repository = app.getVimeoFavourites();
    }

    /**
     * requests the next page of comments
     */
    @Override
    protected void loadMore() {
        // Nothing happens when the token is null or empty, which is how the end of the comments is
        // reached, or when the subtitle or context is missing.
        if(lastPage != null && lastPage.nextPage != null && lastPage.nextPage.length() > 0
                && this.context != null && nowPlaying != null && nowPlaying.subtitle != null) {
            VimeoRequest task = new VimeoRequest(this.context);
            // Kind 30 is the same comment request the playback fragment makes for the first page;
            // here it carries the saved token and page.
            task.configure(this.storage, (byte) 30, nowPlaying.subtitle,
                        lastPage.nextPage, lastPage, true);
            Runnable runnable = task.createTask(this.storage, commentPageListener, repository);
            if(executor != null) {
                executor.execute(runnable);
            } else {
                // When no executor was given, a single-use thread runs the task and shuts down
                // once that one task finishes.
                ExecutorService single = Executors.newSingleThreadExecutor();
                single.execute(runnable);
                single.shutdown();
            }
        }
    }

    /**
     * One callback serves every page request, so replies overwrite lastPage in the order they
     * arrive.
     */
    private final HqcpCallbacks.VimeoCallback commentPageListener = new HqcpCallbacks.VimeoCallback() {

        @Override
        public void onVimeoLoaded(final VimeoJson.ApiResult result) {
            // A null result clears lastPage, which stops loadMore until something else sets it.
            lastPage = result;
            // With no handler the page is still stored but the list is never updated.
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(result != null) {
                            updateComments(result.comments, result.nextPage);
                        } else {
                            onLoadFailed();
                        }
                    }
                });
            }
        }

        @Override
        public void onLoadFailed() {
            // Unlike onVimeoLoaded, this keeps lastPage, so loadMore can still request with the
            // old token after the list is cleared.
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateComments(null, null);
                    }
                });
            }
        }
    };
}
