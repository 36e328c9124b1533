/*
 * Fetches further pages of a channel's video list for the inherited list adapter, which receives
 * the first page at construction. Each page request is built from the stored type, the channel id
 * as keyword, the page token and the latest result, then run on a new single-thread executor. The
 * callback stores each result and posts onPageLoaded back to the handler's thread, passing nulls
 * on failure.
 */
package com.brivevio.tvlink.vimeo.adapter;

import android.content.Context;
import android.os.Handler;

import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.api2.VimeoRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VimeoBrandedListAdapter extends HqcpListAdapter {

    private final byte type;
    private final String keyword;
    private final Context context;
    private final CacheStore cache;
    /**
     * Created with the adapter, so it uses the looper of the thread that builds the adapter, and
     * page results are delivered on that thread.
     */
    private final Handler handler = new Handler();
    private final VimeoJson.Pair2 favourites;
    /**
     * Replaced by each loaded result and passed into the next request's configuration; a failed
     * load leaves it unchanged.
     */
    private VimeoJson.ApiResult pageInfo;

    public VimeoBrandedListAdapter(final byte vimeoType, final byte resource,
                            final Context context, final String categoryJson,
                            final CacheStore session, final VimeoJson.Pair2 filter,
                            final JsonMapper.ChannelInfo channelInfo, final String channelJson,
                            final VimeoJson.ApiResult apiResult, final ItemActionListener itemActionListener,
                            final int density) {

        // apiResult and channelInfo must be non-null, since their fields are read before any
        // check; only the first page's videos go to the parent.
        super(context, resource, categoryJson, channelInfo, channelJson, apiResult.videos, itemActionListener, density);

        this.pageInfo = apiResult;
        this.type = vimeoType;
        this.keyword = channelInfo.id;
        this.context = context;
        this.favourites = filter;
        this.cache = session;
    }


    @Override
    protected void loadPage(String pageToken) {
        // create the runnable request
        final VimeoRequest request = new VimeoRequest(this.context);
        request.configure(this.cache, this.type, this.keyword, pageToken, this.pageInfo, true);
        Runnable task = request.createTask(this.cache, this.pageListener, this.favourites);

        // Shutdown lets the one submitted task finish and then ends the thread, so each page
        // request gets its own short-lived executor.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(task);
        executor.shutdown();
    }

    /**
     * called when a page has been loaded
     */
    private final HqcpCallbacks.VimeoCallback pageListener = new HqcpCallbacks.VimeoCallback() {
        // Runs on the executor's thread; pageInfo is set there before the result is handed to the
        // handler.
        @Override
        public void onVimeoLoaded(final VimeoJson.ApiResult result) {
            // assign next page
            pageInfo = result;
            // check handler
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // apply loaded page
                        onPageLoaded(result.nextPage, result.videos);
                    }
                });
            }
        }

        @Override
        public void onLoadFailed() {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Null token and null videos report the failure through the same
                        // onPageLoaded path a success uses.
                        onPageLoaded(null, null);
                    }
                });
            }
        }
    };
}
