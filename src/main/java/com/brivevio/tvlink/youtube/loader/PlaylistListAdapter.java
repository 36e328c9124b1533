/*
 * Adapter for the sections of a channel home page, in which each row loads up to three items for
 * its section. fetchItems picks a request code, key and count from section.type and starts the
 * loader with them. It then runs a task built from the same loader on the shared executor, and
 * that task's callback posts the items, or null on failure, to onItemsLoaded for the row. Header
 * text comes from the section title, or for playlist sections from the matching entry in the
 * playlist result, and otherwise falls back to FeedTitles. sections and playlistResult are held as
 * given and read on every header lookup.
 */
package com.brivevio.tvlink.youtube.loader;

import android.content.Context;
import android.os.Handler;

import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.hqcp.adapters.HQCPChannelsAdapter;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.model.FeedTitles;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.youtube.channel.ChannelHomeFragment;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.brivevio.tvlink.youtube.request.YoutubeFeedLoader;

import java.util.concurrent.ExecutorService;

public class PlaylistListAdapter extends HQCPChannelsAdapter {

    private final Context appContext;
    private final CacheStore cache;
    /**
     * Kept for getHeaderText and indexed by the same position the base adapter passes in.
     */
    private final JsonMapper.Section[] sections;
    /**
     * Source of playlist titles for type 14 sections. If it is null, those headers fall back to
     * the default title for the type.
     */
    private final ChannelHomeFragment.PlaylistLoadResult playlistResult;
    private final ChannelJsonCodec.FavouriteIds favouriteIds;
    private final Handler handler;
    private final ExecutorService executor;

    public PlaylistListAdapter(final ExecutorService executor, final Handler handler,
                               final Context context,
                               final JsonMapper.Section[] sections,
                               final ChannelHomeFragment.PlaylistLoadResult playlistResult,
                               final BaseHqcpFragment.ContentListener contentListener,
                               final JsonMapper.ChannelInfo channelInfo,
                               final CacheStore cacheStore,
                               final ChannelJsonCodec.FavouriteIds favouriteIds) {

        super(context, sections, contentListener, channelInfo);
        this.executor = executor;
        this.handler = handler;
        this.appContext = context;
        this.sections = sections;
        this.playlistResult = playlistResult;
        this.favouriteIds = favouriteIds;
        this.cache = cacheStore;
    }

    @Override
    public void fetchItems(final int position, final JsonMapper.Section section) {
        // No listener is set. Results arrive only through the callback passed to createTask below.
        final YoutubeFeedLoader loader = new YoutubeFeedLoader(this.appContext, null);
        loader.setMaxResults(3);

        // Most section types use request code 6 with the section's channelId and a count specific
        // to the type. Type 7 uses code 3 with joined playlist ids, and type 14 uses code 4 with
        // the first playlist id. A type not listed starts no load here, but the task below is
        // still built and run.
        if(section.type == 1) {
            loader.startLoad(this.cache, (byte) 6, section.channelId, 9,
                    null, null, true, this.favouriteIds, true, null, null);
        } else if(section.type == 2) {
            loader.startLoad(this.cache, (byte) 6, section.channelId, 10,
                    null, null, true, this.favouriteIds, true, null, null);
        } else if(section.type == 3) {
            loader.startLoad(this.cache, (byte) 6, section.channelId, 11,
                    null, null, true, this.favouriteIds, true, null, null);
        } else if(section.type == 4) {
            loader.startLoad(this.cache, (byte) 6, section.channelId, 12,
                    null, null, true, this.favouriteIds, true, null, null);
        } else if(section.type == 5) {
            loader.startLoad(this.cache, (byte) 6, section.channelId, 13,
                    null, null, true, this.favouriteIds, true, null, null);
        } else if(section.type == 6) {
            // At most three channel ids are sent, and at least one must be present. For example,
            // ["a","b","c","d"] gives channelCount 3.
            int channelCount;

            // join at most three ids into a comma separated list
            if(section.channels.length > 3) {
                channelCount = 3;
            } else {
                channelCount = section.channels.length;
            }

            // Builds the comma separated key. For example, channels ["a","b"] give channelCount 2;
            // the loop runs once, producing "a,", and appending the last id gives "a,b". A single
            // id skips the loop and gives "a".
            String channelIds = "";

            for(int i = 0; i < (channelCount - 1); i++) {
                channelIds = channelIds + section.channels[i] + ",";
            }

            channelIds = channelIds + section.channels[channelCount - 1];

            loader.startLoad(this.cache, (byte) 6, channelIds,
                     7,
                     null, null, true, this.favouriteIds, true, null, null);
        } else if(section.type == 7) {
            // Uses the same joining as type 6, applied to section.playlists. For example,
            // ["p","q","r","s"] give "p,q,r". At least one playlist id must be present.
            int playlistCount;

            if(section.playlists.length > 3) {
                playlistCount = 3;
            } else {
                playlistCount = section.playlists.length;
            }

            String playlistIds = "";

            for(int i = 0; i < (playlistCount - 1); i++) {
                playlistIds = playlistIds + section.playlists[i] + ",";
            }

            playlistIds = playlistIds + section.playlists[playlistCount - 1];
            loader.startLoad(this.cache, (byte) 3, playlistIds,
                    100,
                    null, null, true, this.favouriteIds, true, null, null);
        } else if(section.type == 8) {
            loader.startLoad(this.cache, (byte) 6, section.channelId, 14,
                    null, null, true, this.favouriteIds, true, null, null);
        } else if(section.type == 9) {
            loader.startLoad(this.cache, (byte) 6, section.channelId, 15,
                    null, null, true, this.favouriteIds, true, null, null);
        } else if(section.type == 10) {
            loader.startLoad(this.cache, (byte) 6, section.channelId, 16,
                    null, null, true, this.favouriteIds, true, null, null);
        } else if(section.type == 11) {
            loader.startLoad(this.cache, (byte) 6, section.channelId, 17,
                    null, null, true, this.favouriteIds, true, null, null);
        } else if(section.type == 12) {
            loader.startLoad(this.cache, (byte) 6, section.channelId, 18,
                    null, null, true, this.favouriteIds, true, null, null);
        } else if(section.type == 13) {
            loader.startLoad(this.cache, (byte) 6, section.channelId, 19,
                    null, null, true, this.favouriteIds, true, null, null);
        } else if(section.type == 14) {
            // Only the first playlist id is sent. playlists must have at least one entry, or the
            // indexing throws.
            loader.startLoad(this.cache, (byte) 4, section.playlists[0],
                100,
                null, null, true, this.favouriteIds, true, null, null);
        } else if(section.type == 15) {
            loader.startLoad(this.cache, (byte) 6, section.channelId, 21,
                null, null, true, this.favouriteIds, true, null, null);
        } else if(section.type == 16) {
            loader.startLoad(this.cache, (byte) 6, section.channelId, 22,
                null, null, true, this.favouriteIds, true, null, null);
        }

        // Both callbacks post to the handler, so onItemsLoaded runs on the handler's thread.
        // onLoadFailed delivers null items for this position. If the handler is null, neither
        // result is delivered.
        final HqcpCallbacks.YoutubeCallback callback = new HqcpCallbacks.YoutubeCallback() {
            @Override
            public void onYoutubeLoaded(final ChannelJsonCodec.FeedPage feedPage) {
                if(PlaylistListAdapter.this.handler != null) {
                    PlaylistListAdapter.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            PlaylistListAdapter.this.onItemsLoaded(position, feedPage.items);
                        }
                    });
                }
            }

            @Override
            public void onLoadFailed() {
                if(PlaylistListAdapter.this.handler != null) {
                    PlaylistListAdapter.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            PlaylistListAdapter.this.onItemsLoaded(position, null);
                        }
                    });
                }
            }
        };

        // The task comes from the loader configured above and runs on the shared executor. If the
        // task or the executor is null, nothing runs and the row receives no result.
        final Runnable loaderTask = loader.createTask(this.cache, callback, this.favouriteIds);

        if(loaderTask != null && executor != null) {
            executor.execute(loaderTask);
        }
    }

    @Override
    public String getHeaderText(final int position) {
        String headerText = null;

        // A null sections array or an out-of-range position gives a null header.
        if(this.sections != null && position >= 0 && position < sections.length) {
            final JsonMapper.Section section = this.sections[position];

            // Playlist sections ignore section.title and use the title of the matching playlist
            // entry. For example, type 14 with playlists ["p1"] and no entry whose id is p1 falls
            // through to FeedTitles.resolveTitle(appContext, 14, null).
            if(section.type == 14) {
                if (section.playlists != null && section.playlists.length > 0) {
                    final ChannelHomeFragment.PlaylistEntry playlistEntry = findPlaylist(section.playlists[0]);

                    if(playlistEntry != null) {
                        return playlistEntry.title;
                    }
                }
            } else if(section.title != null && section.title.length() > 0) {
                // A non-playlist section with a null or empty title also falls through to the
                // default title for its type.
                return section.title;
            }

            // fall back to the default title for the section type
            headerText = FeedTitles.resolveTitle(appContext, section.type, null);
        }

        return headerText;
    }

    /**
     * Searches playlistResult.playlists in order for an exact playlistId match and returns the
     * first one. A null id or a missing result gives null. Every entry checked, and its
     * playlistId, must be non-null, because equals is called on it.
     */
    private ChannelHomeFragment.PlaylistEntry findPlaylist(final String id) {

        if(this.playlistResult != null && this.playlistResult.playlists != null && id != null) {
            final int size = this.playlistResult.playlists.length;

            for(int i = 0; i < size; i++) {
                if(this.playlistResult.playlists[i].playlistId.equals(id)) {
                    return playlistResult.playlists[i];
                }
            }
        }

        return null;
    }
}
