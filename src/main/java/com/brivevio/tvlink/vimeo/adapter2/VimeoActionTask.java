/*
 * Extends HQCPBaseAdapter with paged video loading for one list chosen by actionType. The
 * constructor hands the first page's cursor and videos to the base and sets its mode for types 5
 * and 6. requestLoad maps actionType to a loader request kind and runs the task on a one-off
 * background thread. loadListener stores each result and posts it to the handler, which passes the
 * videos to the base through updateItems.
 */
package com.brivevio.tvlink.vimeo.adapter2;

import android.content.Context;
import android.os.Handler;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.hqcp.adapters.HQCPBaseAdapter;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment.ContentListener;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks.VimeoCallback;
import com.brivevio.tvlink.vimeo.api.VimeoJson.ApiResult;
import com.brivevio.tvlink.vimeo.api.VimeoJson.Pair2;
import com.brivevio.tvlink.vimeo.http.VimeoRequestLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VimeoActionTask extends HQCPBaseAdapter {

    private final Context context;
    private final byte actionType;
    private final String extra;
    /**
     * Cache store given as session; it is used both to prepare the loader and to create its task.
     */
    private final CacheStore cache;
    /**
     * Passed to the loader's createTask with each request.
     */
    private final Pair2 favourites;
    private final Handler handler;
    /**
     * Latest ApiResult; it is replaced by each loaded page and sent with the next request.
     */
    private ApiResult currentData;

    public VimeoActionTask(final Context context, final ApiResult currentData,
                           final ContentListener listener, final byte actionType,
                           final String extra, final CacheStore session,
                           final Pair2 target, final int color) {

        // The base adapter starts with the first page's videos and its nextPage cursor.
        super(context, currentData.nextPage, currentData.videos, listener, color);

        this.handler = new Handler();
        this.context = context;
        this.currentData = currentData;
        this.cache = session;
        this.favourites = target;
        this.extra = extra;
        this.actionType = actionType;

        // Action type 5 (the liked videos) switches the base adapter to mode 2 (a tap removes the
        // like) and type 6 (watch later) to mode 1. All other types keep the default mode.
        if (this.actionType == 5 || this.actionType == 6) {
            this.setMode((this.actionType == 5) ? (byte) 2 : (byte) 1);
        }
    }


    @Override
    protected boolean isAuthenticated() {
        // Overrides the base check with a constant true.
        return true;
    }


    @Override
    protected int getRemoveIconRes() {
        return R.drawable.unsubscribe_vimeo;
    }

    /**
     * Maps actionType to a request kind; for example, type 4 uses kind 11 and forwards extra as
     * the extra argument. Types with no branch, such as 3, make no prepare call, and the task is
     * created only if the loader reports itself prepared.
     */
    @Override
    public void requestLoad(final String cursor) {

        final VimeoRequestLoader loader =
                new VimeoRequestLoader(this.context);

        if (actionType == 2) {
            loader.prepare(cache, (byte) 2, null, cursor, currentData, true);
        } else if (actionType == 0) {
            loader.prepare(cache, (byte) 1, null, cursor, currentData, true);
        } else if (actionType == 1) {
            loader.prepare(cache, (byte) 7, null, cursor, currentData, true);
        } else if (actionType == 4) {
            loader.prepare(cache, (byte) 11, extra, cursor, currentData, true);
        } else if (actionType == 5) {
            loader.prepare(cache, (byte) 6, null, cursor, currentData, true);
        } else if (actionType == 6) {
            loader.prepare(cache, (byte) 12, null, cursor, currentData, true);
        }

        if(loader.isPrepared()) {

            final Runnable task = loader.createTask(cache, this.loadListener, favourites);

            // createTask may return null, in which case no request runs.
            if (task != null) {

                final ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(task);
                executor.shutdown();

            }
        }

    }

    /**
     * Runs on the loader's thread and stores currentData there; the item update is posted to the
     * handler. A failure posts updateItems with null cursor and videos.
     */
    private final VimeoCallback loadListener =
            new VimeoCallback() {

                @Override
                public void onVimeoLoaded(final ApiResult result) {

                    currentData = result;

                    if(handler != null) {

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

                    if(handler != null) {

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
