/*
 * Loads the preview content of each group for the groups adapter it extends. For a group index, it
 * requests entries by the group's title with a page size of 3 on a shared executor. It then hands
 * the groups back through onGroupResult on the handler's thread, or null on failure. The executor
 * belongs to the caller, and once it is shut down, loads are skipped.
 */
package com.brivevio.tvlink.vimeo.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.hqcp.adapters.HqcpGroupsAdapter;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.api2.VimeoRequest;

import java.util.concurrent.ExecutorService;

public class VimeoPageLoader extends HqcpGroupsAdapter {

    private final CacheStore cache;
    /**
     * Shared with the caller, which decides when it shuts down.
     */
    private ExecutorService executor;
    private final VimeoJson.Pair2 favourites;
    /**
     * Bound to the Looper of the thread that builds the loader, so onGroupResult always runs
     * there.
     */
    private final Handler handler = new Handler();
    private final Context context;

    public VimeoPageLoader(ExecutorService executor, Context context, Resources resources,
                           GroupItem[] params, BaseHqcpFragment.ContentListener listener, CacheStore cache,
                           VimeoJson.Pair2 settings, BaseHqcpFragment.ActionCallback callback) {

        super(context, resources, params, listener, callback);
        this.context = context;
        this.executor = executor;
        this.cache = cache;
        this.favourites = settings;
    }

    @Override
    public void onLoadGroup(final int index, GroupItem item) {
        VimeoRequest request = new VimeoRequest(this.context);
        request.setPerPage(3);
        // No token or previous page is passed, so this always requests the first page.
        request.configure(cache, (byte) 4, item.title, null, null, true);
        HqcpCallbacks.VimeoCallback callback = new HqcpCallbacks.VimeoCallback() {
            @Override
            public void onVimeoLoaded(final VimeoJson.ApiResult result) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onGroupResult(index, result.groups);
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
                            onGroupResult(index, null);
                        }
                    });
                }
            }
        };

        Runnable task = request.createTask(cache, callback, favourites);
        // When createTask returns null or there is no executor, nothing runs and onGroupResult is
        // never called for this index.
        if (task != null && executor != null) {
            // Submitting to a shut-down executor throws RejectedExecutionException, so nothing is
            // submitted once the owner has shut it down.
            if (executor.isShutdown()) {
                return;
            }
            executor.submit(task);
        }
    }
}
