/*
 * Loads the contents of Vimeo sections for the HQCP videos adapter, with one request per section.
 * requestSection builds a callback that remembers the section index and maps the section's type to
 * a request type code. It configures a three-item request from the section URL and submits its
 * task to the shared executor. Results and failures are posted through a handler to updateSection
 * for that index.
 */
package com.brivevio.tvlink.vimeo.adapter;

import android.content.Context;
import android.os.Handler;

import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.hqcp.adapters.HQCPVideosAdapter;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks.VimeoCallback;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.vimeo.api2.VimeoRequest;
import com.brivevio.tvlink.vimeo.api.VimeoJson.ApiResult;
import com.brivevio.tvlink.vimeo.api.VimeoJson.Pair2;

import java.util.concurrent.ExecutorService;

/**
 * {@link com.brivevio.tvlink.hqcp.adapters.HQCPVideosAdapter}
 * implementation that loads the content of Vimeo sections
 */
public class VimeoBatchLoader extends HQCPVideosAdapter {

    /*Main Thread handler for ui updates*/
    private final Handler handler;

    /*Request configuration passed to every request*/
    private final CacheStore cache;
    private final Pair2 favourites;
    private final Context context;

    /*Task Executor for running request tasks*/
    private ExecutorService executor;

    /**
     * accountInfo is kept as the cache for every section request; if executorService is null, no
     * section task is ever submitted.
     */
    public VimeoBatchLoader(ExecutorService executorService,
                            Context context,
                            SectionData[] sections,
                            BaseHqcpFragment.ContentListener listener,
                            CacheStore accountInfo,
                            Pair2 favourites,
                            BaseHqcpFragment.ActionCallback callback) {

        super(context,
                sections,
                listener,
                callback);

        this.context = context;
        this.favourites = favourites;
        this.cache = accountInfo;
        // Created without a looper argument, so updateSection calls are posted to the looper of
        // the constructing thread.
        handler = new Handler();
        executor = executorService;
    }

    /**
     * Each call builds its own callback, so results from sections loading at the same time are
     * routed back by the captured sectionIndex.
     */
    @Override
    public void requestSection(final int sectionIndex, SectionData source) {

        /*API callback listener*/
        VimeoCallback listener = new VimeoCallback() {
            @Override
            public void onVimeoLoaded(final ApiResult result) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateSection(sectionIndex, result.videos);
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
                            // A failure is reported to updateSection as null videos for that
                            // section index.
                            updateSection(sectionIndex, null);
                        }
                    });
                }
            }
        };

        /*Configure request and load*/
        VimeoRequest request = new VimeoRequest(context);
        // Each section request asks for three items per page.
        request.setPerPage(3);

        // Section types 3, 4 and 5 map to request type codes 3, 2 and 4, with no next page or page
        // info passed; any other type leaves the request unconfigured.
        if (source.type == 3) {
            request.configure(cache,
                    (byte) 3,
                    source.url,
                    null,
                    null,
                    true);

        } else if (source.type == 4) {
            request.configure(cache,
                    (byte) 2,
                    source.url,
                    null,
                    null,
                    true);

        } else if (source.type == 5) {
            request.configure(cache,
                    (byte) 4,
                    source.url,
                    null,
                    null,
                    true);
        }

        if (request.isReady()) {
            Runnable task = request.createTask(cache, listener, favourites);
            // With no executor, or when createTask returns null, nothing is submitted for this
            // section.
            if (task != null && executor != null) {
                // A shut-down executor rejects new tasks, so the section is not requested once the
                // owner has shut it down.
                if (executor.isShutdown()) {
                    return;
                }

                // The returned Future is not kept, so the task cannot be cancelled from here.
                executor.submit(task);
            }
        }
    }
}
