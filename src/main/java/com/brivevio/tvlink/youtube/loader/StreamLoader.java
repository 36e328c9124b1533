/*
 * Fills each section of a video grid with its own feed request. requestSection chooses the
 * startLoad arguments from the section's type, then runs the loader's task on the shared executor.
 * Results are posted back through handler into updateSection at that section's index. Type 0
 * sections also record their image URL and summary in the application object first. For a type
 * outside 0 to 2, startLoad is skipped, but the task is still built.
 */
package com.brivevio.tvlink.youtube.loader;

import android.content.Context;
import android.os.Handler;

import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.adapters.HQCPVideosAdapter;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.brivevio.tvlink.youtube.request.YoutubeFeedLoader;

import java.util.concurrent.ExecutorService;

public class StreamLoader extends HQCPVideosAdapter {

    /**
     * Shared pool that runs every section's load task.
     */
    private final ExecutorService executor;
    private final Handler handler;
    private final Context context;
    private final ChannelJsonCodec.FavouriteIds favouriteIds;
    /**
     * Cache passed to both startLoad and createTask for every section.
     */
    private final CacheStore preferences;


    public StreamLoader(ExecutorService executor, Handler handler, Context context,
                        HQCPVideosAdapter.SectionData [] sections, BaseHqcpFragment.ContentListener contentListener,
                        CacheStore preferences, ChannelJsonCodec.FavouriteIds settings2, BaseHqcpFragment.ActionCallback actionCallback) {

        super(context, sections, contentListener, actionCallback);
        this.executor = executor;
        this.handler = handler;
        this.context = context;
        this.favouriteIds = settings2;
        this.preferences = preferences;
    }


    @Override
    public void requestSection(final int index, HQCPVideosAdapter.SectionData section) {

        // Each section gets its own loader with a null token, limited to 3 results by
        // setMaxResults.
        YoutubeFeedLoader loader = new YoutubeFeedLoader(context, null);
        loader.setMaxResults(3);

        // The section type chooses the feed kind and the count argument: 24 for type 0, 0 for
        // types 1 and 2.
        if (section.type == 0) {

            if (section.imageUrl != null && section.summary != null) {
                // An exception while storing the thumbnail is swallowed, so the section still
                // loads.
                try {
                    ((ExtendedApp) context.getApplicationContext()).putChannelThumbnail(section.imageUrl, section.summary);
                }
                catch (Exception e) { }
            }

            loader.startLoad(preferences, (byte) 6, section.url, 24, null,
                    null, true, favouriteIds, true, null, null);
        }
        else if (section.type == 1) {
            loader.startLoad(preferences, (byte) 1, section.url, 0, null,
                    null, true, favouriteIds, true, null, null);
        }
        else if (section.type == 2) {
            loader.startLoad(preferences, (byte) 4, section.url, 0, null,
                    null, true, favouriteIds, true, null, null);
        }

        // Built after startLoad and joined to the loader through createTask below.
        HqcpCallbacks.YoutubeCallback callback = new HqcpCallbacks.YoutubeCallback() {

            @Override
            public void onYoutubeLoaded(final ChannelJsonCodec.FeedPage page) {

                // Results are posted to handler so that updateSection runs on its thread. With a
                // null handler the result is dropped.
                if (handler != null) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // index is captured per request, so a result fills the section that
                            // asked for it even when other sections finish first.
                            updateSection(index, page.items);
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
                           // A failed load gives the section a null item array.
                           updateSection(index, null);
                        }
                    });
                }
            }
        };

        // If createTask returns null or there is no executor, nothing runs and updateSection is
        // never called for this section.
        Runnable runnable = loader.createTask(preferences, callback, favouriteIds);

        if (runnable != null && executor != null) {
            executor.execute(runnable);
        }
    }

//___________________________________________________________________________________________________
}
