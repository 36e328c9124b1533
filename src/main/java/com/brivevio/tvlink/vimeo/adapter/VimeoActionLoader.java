/*
 * Pages through a Vimeo user feed for the shared HQCP base adapter, which starts with the first
 * result's next-page value and videos. Each requestLoad call maps actionType to a request type
 * code. It then configures a new VimeoRequest with the user id, the next-page value and the last
 * result, and runs its task on the executor. The callback stores the newest result and posts its
 * next page and videos through the handler to updateItems.
 */
package com.brivevio.tvlink.vimeo.adapter;

import android.content.Context;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.hqcp.adapters.HQCPBaseAdapter;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks.VimeoCallback;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.vimeo.api2.VimeoRequest;
import com.brivevio.tvlink.vimeo.api.VimeoJson.ApiResult;
import com.brivevio.tvlink.vimeo.api.VimeoJson.Pair2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * {@link com.brivevio.tvlink.hqcp.adapters.HQCPBaseAdapter}
 * implementation that pages through a Vimeo user feed
 */
public class VimeoActionLoader extends HQCPBaseAdapter {

    /*Main Thread handler for ui updates*/
    private final android.os.Handler handler = new android.os.Handler();

    /*Request configuration passed to every request*/
    private final CacheStore cache;
    private final Pair2 favourites;
    private final Context context;
    private final String userId;
    /**
     * Selects the request type in requestLoad: values 0 to 6 map to codes 1, 12, 15, 19, 20, 23
     * and 24, and any other value leaves the request unconfigured.
     */
    private final byte actionType;

    /*Last API result, used for loading the following page*/
    private ApiResult videoInfo;

    /*Task Executor for running request tasks*/
    private ExecutorService executor;

    /**
     * result must be non-null, since its nextPage and videos are read for the super call.
     */
    public VimeoActionLoader(
            ExecutorService executorService,
            Context context,
            ApiResult result,
            BaseHqcpFragment.ContentListener listener,
            byte actionType,
            String user,
            CacheStore cache,
            Pair2 favourites,
            int spanCount) {

        super(context,
                result.nextPage,
                result.videos,
                listener,
                spanCount);

        // May be null; requestLoad then creates a single-thread executor on first use.
        executor = executorService;
        this.context = context;
        // Seeds the page info that the first requestLoad passes to the request.
        videoInfo = result;
        this.cache = cache;
        this.favourites = favourites;
        userId = user;
        this.actionType = actionType;
    }

    @Override
    protected boolean isAuthenticated() {
        // Always reports this feed to the base adapter as not authenticated.
        return false;
    }

    @Override
    protected int getRemoveIconRes() {
        return R.drawable.unsubscribe_vimeo;
    }

    /**
     * A fresh request is built for every page, and each one gets the same cache, user id and
     * favourites along with the latest stored result.
     */
    @Override
    public void requestLoad(String nextPage) {
        /*Create a request obj, configure and start.*/
        VimeoRequest vimeoRequest = new VimeoRequest(context);

        // Example: actionType 2 skips the first two branches and configures request type code 15
        // for userId and the given nextPage.
        if (actionType == 0) {
            vimeoRequest.configure(cache,
                    (byte) 1,
                    userId,
                    nextPage,
                    videoInfo,
                    true);

        } else if (actionType == 1) {

            vimeoRequest.configure(cache,
                    (byte) 12,
                    userId,
                    nextPage,
                    videoInfo,
                    true);

        } else if (actionType == 2) {

            vimeoRequest.configure(cache,
                    (byte) 15,
                    userId,
                    nextPage,
                    videoInfo,
                    true);

        } else if (actionType == 3) {

            vimeoRequest.configure(cache,
                    (byte) 19,
                    userId,
                    nextPage,
                    videoInfo,
                    true);

        } else if (actionType == 4) {

            vimeoRequest.configure(cache,
                    (byte) 20,
                    userId,
                    nextPage,
                    videoInfo,
                    true);

        } else if (actionType == 5) {

            vimeoRequest.configure(cache,
                    (byte) 23,
                    userId,
                    nextPage,
                    videoInfo,
                    true);

        } else if (actionType == 6) {

            vimeoRequest.configure(cache,
                    (byte) 24,
                    userId,
                    nextPage,
                    videoInfo,
                    true);
        }

        /*Get a callback and load*/
        if (vimeoRequest.isReady()) {
            // createTask may return null, and then nothing is run for this page.
            Runnable task = vimeoRequest.createTask(cache, listener, favourites);
            if (task != null) {
                if (executor == null) {
                    // The new single-thread executor is kept in the field, so later page loads
                    // reuse it and run one at a time in submission order.
                    executor = Executors.newSingleThreadExecutor();
                }
                executor.execute(task);
            }
        }
    }

    /*API callback listener*/
    private final VimeoCallback listener = new VimeoCallback() {
        @Override
        public void onVimeoLoaded(final ApiResult result) {
            // Stored before the UI update is posted, so the next requestLoad sends this page's
            // info; the write happens on whichever thread delivers the callback.
            videoInfo = result;

            if (handler != null) {
                // The Handler was built without an explicit looper, so updateItems runs on the
                // looper of the thread that constructed the adapter.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateItems(result.nextPage, result.videos);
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
                        // A failure is passed to the base adapter as a null next page and null
                        // videos.
                        updateItems(null, null);
                    }
                });
            }
        }
    };
}
