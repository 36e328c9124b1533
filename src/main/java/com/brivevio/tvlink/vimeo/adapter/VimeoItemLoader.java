/*
 * Loads preview content for each channel row of the inherited channels adapter. Each onLoadItem
 * call builds a VimeoRequest for up to three items from the channel named by the row's subtitle,
 * runs it on the executor passed in, and hands the videos back to onItemResult on the handler's
 * thread, or null on failure. The Handler is created when the loader is built, so results are
 * posted to that thread's looper.
 */
package com.brivevio.tvlink.vimeo.adapter;

import android.content.Context;
import android.os.Handler;

import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.hqcp.adapters.HqcpChannelsAdapter;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks.VimeoCallback;
import com.brivevio.tvlink.vimeo.api.VimeoJson.ApiResult;
import com.brivevio.tvlink.vimeo.api.VimeoJson.Pair2;
import com.brivevio.tvlink.vimeo.api2.VimeoRequest;

import java.util.concurrent.ExecutorService;

public class VimeoItemLoader extends HqcpChannelsAdapter {

    private final Context context;
    private final Handler handler = new Handler();
    private final Pair2 favourites;
    private final CacheStore cacheStore;
    private ExecutorService executor;

    public VimeoItemLoader(ExecutorService executor, Context context, ChannelItem[] items,
                           BaseHqcpFragment.ContentListener contentListener, CacheStore cache, Pair2 favourites,
                           BaseHqcpFragment.ActionCallback actionCallback) {
        super(context, items, contentListener, actionCallback);
        this.context = context;
        this.executor = executor;
        cacheStore = cache;
        this.favourites = favourites;
    }

    @Override
    public void onLoadItem(final int position, ChannelItem item) {

        final VimeoRequest vr = new VimeoRequest(context);
        vr.setPerPage(3);

        // Same argument order as the album adapter's request: the row's subtitle takes the user-id
        // slot, and the next page and album are null, so every row fetches from the start.
        vr.configure(cacheStore, (byte) 2, item.subtitle, null, null, true);
        VimeoCallback callback = new VimeoCallback() {

            @Override
            public void onVimeoLoaded(final ApiResult apiResult) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            // apiResult is read on the handler thread, and only its videos reach
                            // onItemResult.
                            onItemResult(position, apiResult.videos);
                        }
                    });
                }
            }

            @Override
            public void onLoadFailed() {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            // A failure reaches onItemResult as null videos for the same position,
                            // so the row still gets a result.
                            onItemResult(position, null);
                        }
                    });
                }
            }
        };

        final Runnable task = vr.createTask(cacheStore, callback, favourites);
        // Without a task or an executor, the row never gets an onItemResult call.
        if (task != null && executor != null) {
            // A shut-down executor rejects new tasks, so nothing is loaded once the owner has shut
            // it down.
            if (this.executor.isShutdown()) {
                return;
            }
            executor.submit(task);
        }
    }
}
