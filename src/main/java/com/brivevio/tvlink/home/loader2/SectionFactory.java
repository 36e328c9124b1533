/*
 * Turns one search string into a fixed list of section loaders, each holding a Runnable task that
 * searches one source (on-device videos, music albums, artists, tracks and playlists, the stored
 * TV guide, the image gallery, YouTube, or Vimeo videos, channels, users and groups). When run, a
 * task converts the raw hits into MediaItem arrays wrapped in MediaItemGroup objects tagged with a
 * byte code. It marks favourites by checking RecordStore or FavoriteStore, then passes the groups,
 * which may be null, to the SectionCallback given to buildSections. Nothing runs when the loaders
 * are built; the caller chooses when and on which thread each task's run is called. The Vimeo
 * tasks share resolveVimeoStream, which rebuilds a cached request instead of fetching.
 */
package com.brivevio.tvlink.home.loader2;

import android.content.Context;
import android.content.res.Resources;

import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.gallery.GalleryLoader;
import com.brivevio.tvlink.gallery.GalleryLoader.ImageItem;
import com.brivevio.tvlink.guide.GuideData;
import com.brivevio.tvlink.guide.GuideData.Channel;
import com.brivevio.tvlink.guide.GuideData.InputSource;
import com.brivevio.tvlink.guide.GuideHelper;
import com.brivevio.tvlink.hqcp.model.JsonMapper.VideoItem;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.data.MediaItemHelper.MediaItemGroup;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.favorites.FavoriteStore;
import com.brivevio.tvlink.favorites.RecordStore;
import com.brivevio.tvlink.videos.VideoQuery;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.api.VimeoJson.ApiRequest;
import com.brivevio.tvlink.vimeo.api.VimeoJson.ApiResult;
import com.brivevio.tvlink.vimeo.api.VimeoJson.Pair2;
import com.brivevio.tvlink.vimeo.api2.VimeoRequest;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.FavouriteIds;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.FeedPage;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.FeedQuery;
import com.brivevio.tvlink.youtube.request.YoutubeFeedLoader;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds only static members: buildSections is the public entry point, and each private build
 * method creates one anonymous SectionTask subclass whose loadItems does the search and conversion
 * for one source.
 */
public class SectionFactory {

    /**
     * Receives the outcome of one SectionTask; with several loaders started, it is called once per
     * task that runs, in whatever order they finish.
     */
    public interface SectionCallback{

        /**
         * sections is whatever loadItems returned: null when the source had nothing or a guard
         * failed, otherwise one to three groups depending on the source.
         */
        void onSectionsLoaded(MediaItemGroup[] sections);

    }

    /**
     * Pairs a task with a cached flag; every builder in this class creates its loader with cached
     * set to false.
     */
    public static class SectionLoader{

        public final SectionTask task;
        /**
         * Set once at construction and not read anywhere in this class; callers of buildSections
         * see it through each returned loader.
         */
        public final boolean cached;

        public SectionLoader(SectionTask task, boolean cached){
            this.task = task;
            this.cached = cached;
        }

    }

    /**
     * Base for each per-source task: subclasses supply loadItems, and run feeds its result to the
     * callback captured at construction.
     */
    public static abstract class SectionTask implements Runnable{

        /**
         * May be null; run then still performs the whole search and simply drops the result.
         */
        private final SectionCallback callback;

        /**
         * constructor
         *
         * @param callback callback
         */
        public SectionTask(SectionCallback callback){
            this.callback = callback;
        }

        /**
         * implemented to retrieve items
         *
         * @return items
         */
        abstract MediaItemGroup[] loadItems();

        /**
         * runnable execution
         */
        @Override
        public void run() {
            // Runs synchronously on the calling thread, so YouTube and Vimeo tasks block it for
            // the network or cache work inside loadItems.
            MediaItemGroup[] items = loadItems();

            // A null callback is tolerated here even though buildSections never creates tasks with
            // one, since it returns before building when the callback is null.
            if(callback != null) {
                callback.onSectionsLoaded(items);
            }
        }
    }

    /**
     * build sections
     *
     * @param context context
     * @param query search query
     * @param local load local sections
     * @param online load online sections
     * @param callback callback
     * @return sections
     */
    public static SectionLoader[] buildSections(Context context, String query, boolean local,
                                                boolean online, SectionCallback callback){
        // Shared write position for both blocks below, so local loaders land right after any
        // online ones.
        int index = 0;

        // Returns null, not an empty array, if context, query or callback is null; with both flags
        // false it returns an empty array of length 0.
        if(context != null && query != null && callback != null) {
            SectionLoader[] sections = null;

            int count = 0;
            if(local){
                // 7 and 5 must equal the number of builder calls in the local and online blocks
                // below; adding a section without updating the count throws
                // ArrayIndexOutOfBoundsException.
                count += 7;
            }

            if(online){
                count += 5;
            }

            // Example: local and online both true gives count 12; online loaders take slots 0 to 4
            // and local loaders slots 5 to 11.
            sections = new SectionLoader[count];
            if(online){
                // The order here fixes the slot of each loader in the returned array, so callers
                // that index into it depend on this sequence.
                sections[index++] = buildYoutubeSection(context, callback, query);
                sections[index++] = buildVimeoVideoSection(context, callback, query);
                sections[index++] = buildVimeoChannelSection(context, callback, query);
                sections[index++] = buildVimeoUserSection(context, callback, query);
                sections[index++] = buildVimeoGroupSection(context, callback, query);
            }

            if(local) {
                sections[index++] = buildVideoSection(context, callback, query);//video section
                sections[index++] = buildAlbumSection(context, callback, query);//album section
                sections[index++] = buildArtistSection(context, callback, query);//artist section
                sections[index++] = buildTrackSection(context, callback, query);//music section
                sections[index++] = buildGuideSection(context, callback, query);//guide section
                sections[index++] = buildGallerySection(context, callback, query);//photo section
                sections[index++] = buildPlaylistSection(context, callback, query);//playlist section
            }

            // Every slot is filled because index ends equal to count for each flag combination.
            return sections;
        }else{
            return null;
        }
    }

    /**
     * builds the video section loader
     *
     * @param context context
     * @param callback callback
     * @param query search term
     * @return loader
     */
    private static SectionLoader buildVideoSection(final Context context, SectionCallback callback,
                                                   final String query){
        // The anonymous task captures context and query through final parameters; the callback
        // goes to the SectionTask constructor.
        SectionTask task = new SectionTask(callback) {
            @Override
            MediaItemGroup[] loadItems() {
                // Both are already checked by buildSections, but the task re-checks because it
                // runs later and may be run by any caller.
                if(query != null && context != null) {
                    MediaItem[] items = null;
                    // An empty or null search result makes the whole section null rather than an
                    // empty group.
                    VideoQuery.VideoItem[] videos = VideoQuery.searchVideos(context, query, false);
                    if(videos != null && videos.length > 0) {
                        // Favourites are loaded once per run with record type 0, then each item is
                        // checked against that array, so the store is read once rather than per
                        // item.
                        MediaItem[] favorites = RecordStore.getRecords(context, (byte) 0, false);
                        int size = videos.length;
                        items = new MediaItem[size];
                        for(int i = 0; i < size; i++) {
                            items[i] = MediaItem.fromVideoItem(videos[i]);
                            // A null item from fromVideoItem is skipped for marking but stays in
                            // the array as null.
                            if(items[i] != null && favorites != null) {
                                // Video favourites match on the item path via containsRecordTitle,
                                // not on an id.
                                items[i].favourite =
                                        RecordStore.containsRecordTitle(favorites, items[i].path);
                            }
                        }

                        // The group code 0 is the same value passed as the record type to
                        // getRecords above.
                        return new MediaItemGroup[]{new MediaItemGroup((byte) 0, items)};
                    }else {
                        return null;
                    }
                }else{
                    return null;
                }
            }
        };

        return new SectionLoader(task, false);
    }

    /**
     * builds the album section loader
     *
     * @param context context
     * @param callback callback
     * @param query search term
     * @return loader
     */
    private static SectionLoader buildAlbumSection(final Context context, SectionCallback callback,
                                                    final String query){
        SectionTask task = new SectionTask(callback) {
            @Override
            MediaItemGroup[] loadItems() {
                // Same guard, favourites lookup and single-group shape as the video task, but the
                // search goes to MediaQuery.queryItems with kind 2.
                if(query != null && context != null) {
                    MediaItem[] items = null;
                    MediaQuery.MediaItem[] albums = MediaQuery.queryItems(context, (byte) 2, 0L, query, false);
                    if(albums != null && albums.length > 0) {
                        // Album favourites use record type 3 and are matched by item id through
                        // containsRecordId.
                        MediaItem[] favorites = RecordStore.getRecords(context, (byte) 3, false);
                        int size = albums.length;
                        items = new MediaItem[size];
                        for(int i = 0; i < size; i++) {
                            items[i] = MediaItem.fromMusicItem(albums[i]);
                            if(favorites != null) {
                                items[i].favourite = RecordStore.containsRecordId(favorites, items[i].id);
                            }
                        }

                        // Group code 3 matches the record type used for the favourites lookup.
                        return new MediaItemGroup[] {new MediaItemGroup((byte) 3, items)};
                    }else {
                        return null;
                    }
                }else{
                    return null;
                }
            }
        };

        return new SectionLoader(task, false);
    }

    /**
     * builds the artist section loader
     *
     * @param context context
     * @param callback callback
     * @param query search term
     * @return loader
     */
    private static SectionLoader buildArtistSection(final Context context, SectionCallback callback,
                                                    final String query){
        SectionTask task = new SectionTask(callback) {
            @Override
            MediaItemGroup[] loadItems() {
                if(query != null && context != null) {
                    MediaItem[] items = null;
                    // queryItems kind 1 is used for this section; each converted hit then gets a
                    // further lookup below.
                    MediaQuery.MediaItem[] items2 =
                            MediaQuery.queryItems(context, (byte) 1, 0L, query, false);
                    if(items2 != null && items2.length > 0) {
                        // Artist favourites use record type 4, matching the group code returned
                        // below.
                        MediaItem[] favorites = RecordStore.getRecords(context, (byte) 4, false);
                        int size = items2.length;
                        items = new MediaItem[size];
                        for(int i = 0; i < size; i++) {
                            items[i] = MediaItem.fromMusicItem(items2[i]);
                            // One extra MediaQuery call per artist, so the cost of this task grows
                            // with the number of hits; the id passed is the one set by
                            // fromMusicItem.
                            items[i].albumId =
                                    MediaQuery.findAlbumIdByArtist(context, items[i].id, false);
                            if(favorites != null) {
                                items[i].favourite = RecordStore.containsRecordId(favorites, items[i].id);
                            }
                        }

                        // One group with code 4 holds every artist in the order queryItems
                        // returned them.
                        return new MediaItemGroup[]{new MediaItemGroup((byte) 4, items)};
                    }else {
                        return null;
                    }
                }else{
                    return null;
                }
            }
        };

        return new SectionLoader(task, false);
    }

    /**
     * builds the playlist section loader
     *
     * @param context context
     * @param callback callback
     * @param query search term
     * @return loader
     */
    private static SectionLoader buildPlaylistSection(final Context context, SectionCallback callback,
                                                    final String query){
        SectionTask task = new SectionTask(callback) {
            @Override
            MediaItemGroup[] loadItems() {
                if(query != null && context != null) {
                    MediaItem[] items = null;
                    // queryItems kind 4 selects this section's source; the rest follows the artist
                    // task's pattern.
                    MediaQuery.MediaItem[] items2 =
                            MediaQuery.queryItems(context, (byte) 4, 0L, query, false);
                    if(items2 != null && items2.length > 0) {
                        // Playlist favourites use record type 5, matched by id, and the group code
                        // below is also 5.
                        MediaItem[] favorites = RecordStore.getRecords(context, (byte) 5, false);
                        int size = items2.length;
                        items = new MediaItem[size];
                        for(int i = 0; i < size; i++) {
                            items[i] = MediaItem.fromMusicItem(items2[i]);
                            // Like the artist task, each playlist makes its own lookup, here
                            // through findAlbumIdInPlaylist.
                            items[i].albumId =
                                    MediaQuery.findAlbumIdInPlaylist(context, items[i].id, false);
                            if(favorites != null) {
                                items[i].favourite = RecordStore.containsRecordId(favorites, items[i].id);
                            }
                        }

                        return new MediaItemGroup[]{new MediaItemGroup((byte) 5, items)};
                    }else {
                        return null;
                    }
                }else{
                    return null;
                }
            }
        };

        return new SectionLoader(task, false);
    }

    /**
     * builds the music track section loader
     *
     * @param context context
     * @param callback callback
     * @param query search term
     * @return loader
     */
    private static SectionLoader buildTrackSection(final Context context, SectionCallback callback,
                                                    final String query){
        SectionTask task = new SectionTask(callback) {
            @Override
            MediaItemGroup[] loadItems() {
                if(query != null && context != null) {
                    MediaItem[] items = null;
                    // queryItems kind 0 feeds this section; no albumId lookup is done for tracks.
                    MediaQuery.MediaItem[] items2 =
                            MediaQuery.queryItems(context, (byte) 0, 0L, query, false);
                    if(items2 != null && items2.length > 0) {
                        // Track favourites use record type 2, and the group returned below carries
                        // code 2.
                        MediaItem[] favorites = RecordStore.getRecords(context, (byte) 2, false);
                        int size = items2.length;
                        items = new MediaItem[size];
                        for(int i = 0; i < size; i++) {
                            items[i] = MediaItem.fromMusicItem(items2[i]);
                            if(favorites != null) {
                                items[i].favourite = RecordStore.containsRecordId(favorites, items[i].id);
                            }
                        }

                        return new MediaItemGroup[]{new MediaItemGroup((byte) 2, items)};
                    }else {
                        return null;
                    }
                }else{
                    return null;
                }
            }
        };

        return new SectionLoader(task, false);
    }

    /**
     * builds the photo section loader
     *
     * @param context context
     * @param callback callback
     * @param query search term
     * @return loader
     */
    private static SectionLoader buildGallerySection(final Context context, SectionCallback callback,
                                                     final String query){
        SectionTask task = new SectionTask(callback) {
            @Override
            MediaItemGroup[] loadItems() {
                if(query != null && context != null) {
                    MediaItem[] items = null;
                    // Images come from GalleryLoader.getSortedImages with sort kind 0, so the
                    // group keeps that order.
                    ImageItem[] images =
                            GalleryLoader.getSortedImages(context, (byte) 0, query, false);
                    if(images != null && images.length > 0) {
                        // Gallery favourites use record type 17, the same value as the group code
                        // below.
                        MediaItem[] favorites =
                                RecordStore.getRecords(context, (byte) 17, false);
                        int size = images.length;
                        items = new MediaItem[size];
                        for(int i = 0; i < size; i++) {
                            items[i] = MediaItem.fromGalleryItem(images[i]);
                            if(favorites != null) {
                                // Matched by the source image path rather than the converted item,
                                // unlike the video task.
                                items[i].favourite =
                                        RecordStore.containsRecordTitle(favorites, images[i].path);
                            }
                        }

                        return new MediaItemGroup[]{new MediaItemGroup((byte) 17, items)};
                    }else {
                        return null;
                    }
                }else{
                    return null;
                }
            }
        };

        return new SectionLoader(task, false);
    }

    /**
     * builds the guide section loader
     *
     * @param context context
     * @param callback callback
     * @param query search term
     * @return loader
     */
    private static SectionLoader buildGuideSection(final Context context, SectionCallback callback,
                                                   final String query){
        SectionTask task = new SectionTask(callback) {
            @Override
            MediaItemGroup[] loadItems() {
                if(query != null && context != null) {
                    // The cast requires the application object to be an ExtendedApp; any other
                    // Application type throws ClassCastException here.
                    ExtendedApp app = (ExtendedApp)context.getApplicationContext();
                    // Guide search only runs once hasStoredGuide returns true; before that the
                    // section is null.
                    if(app != null && app.hasStoredGuide()) {
                        // Loads the whole stored guide on every run, then searches it in memory.
                        GuideData data = GuideHelper.loadGuide(context);
                        if(data != null && data.channels != null && data.channels.length > 0) {
                            // Matching channels and matching programs are gathered separately and
                            // become separate groups.
                            ArrayList<InputSource> channels = new ArrayList<InputSource>();
                            ArrayList<InputSource> programs = new ArrayList<InputSource>();
                            int size = data.channels.length;
                            for(int i = 0; i < size; i++) {
                                // Names are lowercased with Locale.US so the result does not
                                // depend on the device locale. The query is lowercased the same
                                // way, so the match ignores case.
                                if(data.channels[i].name.toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US))) {
                                    InputSource channel = new InputSource();
                                    channel.type = 0;
                                    channel.major = data.channels[i].major;
                                    channel.minor = data.channels[i].minor;
                                    channel.label = data.channels[i].name;
                                    // The channel entry gets type 0; program entries below reuse
                                    // the same channel fields but get type 1.
                                    channel.detail = data.channels[i].physicalChannel;
                                    if(data.channels[i].programs != null &&
                                            data.channels[i].programs.length > 0) {
                                        // A matching channel's name is the title of its first
                                        // program when it has one; otherwise name stays unset.
                                        channel.name = data.channels[i].programs[0].title;
                                    }

                                    channels.add(channel);
                                }

                                // Programs are scanned for every channel, matched or not. Example:
                                // query "news" against channel "Sports One" with a program "Late
                                // News" yields no channel entry but one program entry.
                                if(data.channels[i].programs != null &&
                                        data.channels[i].programs.length > 0) {
                                    int length = data.channels[i].programs.length;
                                    for(int j = 0; j < length; j++) {
                                        // Program titles are compared the same way as channel
                                        // names, as a case-insensitive substring test.
                                        if(data.channels[i].programs[j].title.toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US))) {
                                            InputSource program = new InputSource();
                                            program.type = 1;
                                            program.major = data.channels[i].major;
                                            program.minor = data.channels[i].minor;
                                            program.label = data.channels[i].name;
                                            program.detail = data.channels[i].physicalChannel;
                                            // End time is start plus duration in the guide's own
                                            // units, e.g. start 1000 and duration 1800 give
                                            // endTime 2800.
                                            program.endTime = data.channels[i].programs[j].start + data.channels[i].programs[j].duration;
                                            program.startTime = data.channels[i].programs[j].start;
                                            program.name = data.channels[i].programs[j].title;

                                            programs.add(program);
                                        }
                                    }
                                }
                            }

                            int channelSize = channels.size();
                            int programSize = programs.size();
                            MediaItemGroup[] items = null;
                            // When nothing matched, items stays null and the task returns null.
                            if(channelSize > 0 || programSize > 0) {
                                // Two slots only when both kinds matched. Example: 3 channels and
                                // 0 programs gives an array of length 1 holding the channel group.
                                items = new MediaItemGroup[
                                        channelSize > 0 && programSize > 0 ? 2 : 1];
                                int index = 0;
                                if(channelSize > 0) {
                                    MediaItem[] channelItems = new MediaItem[channelSize];
                                    // Each channel is compared with every favourite, without
                                    // stopping at the first match; any match sets favourite to
                                    // true.
                                    Channel[] favorites = FavoriteStore.getChannels(context);
                                    for(int i = 0; i < channelSize; i++) {
                                        // The guide timezone is passed along so fromGuideItem can
                                        // convert the stored times.
                                        channelItems[i] = MediaItem.fromGuideItem(channels.get(i), data.timezone);
                                        if(favorites != null) {
                                            for(Channel favorite : favorites) {
                                                if(GuideHelper.matchesInput(favorite, channels.get(i))) {
                                                    channelItems[i].favourite = true;
                                                }
                                            }
                                        }
                                    }

                                    // The channel group always comes first, at slot 0, when
                                    // present.
                                    items[index++] = new MediaItemGroup((byte) 19, channelItems);
                                }

                                if(programSize > 0) {
                                    MediaItem[] programItems = new MediaItem[programSize];
                                    // Program favourites are plain strings compared against the
                                    // converted item's displayName, so a match depends on how
                                    // fromGuideItem builds that name.
                                    String[] favorites = FavoriteStore.getPrograms(context);
                                    for(int i = 0; i < programSize; i++) {
                                        programItems[i] = MediaItem.fromGuideItem(programs.get(i), data.timezone);
                                        if(favorites != null) {
                                            for(String favorite : favorites) {
                                                // Null and empty favourite strings are skipped, so
                                                // they never mark an item.
                                                if(favorite != null && favorite.length() > 0 &&
                                                        favorite.equals(programItems[i].displayName)) {
                                                    programItems[i].favourite = true;
                                                }
                                            }
                                        }
                                    }

                                    // index is 1 if a channel group was written, else 0, so
                                    // programs fill the last slot either way.
                                    items[index] = new MediaItemGroup((byte) 20, programItems);
                                }
                            }

                            return items;
                        }
                    }
                }

                // Reached when query or context is null, the guide is not stored, or it has no
                // channels.
                return null;
            }
        };

        return new SectionLoader(task, false);
    }

    /**
     * builds the youtube section loader
     *
     * @param context context
     * @param callback callback
     * @param query search term
     * @return loader
     */
    private static SectionLoader buildYoutubeSection(final Context context, SectionCallback callback,
                                                     final String query){
        SectionTask task = new SectionTask(callback) {
            @Override
            MediaItemGroup[] loadItems() {
                if(query != null && context != null) {
                    // Resources are needed by fromHqcpList when converting the hits below.
                    Resources rs = context.getResources();
                    // A new loader per run, so no feed state carries over between searches.
                    YoutubeFeedLoader loader = new YoutubeFeedLoader(context, null);
                    ExtendedApp app = (ExtendedApp)context.getApplicationContext();
                    // The application is not null-checked here, unlike the guide and Vimeo tasks;
                    // without a YouTube cache store the task returns null.
                    CacheStore webClient = app.getYouTubeCacheStore();
                    FavouriteIds info = app.getYouTubeFavourites();
                    if(webClient != null) {
                        // startLoad is called with kind 2 and the query, and here serves to build
                        // the feed query read back by getQuery; the page itself comes from
                        // fetchFeed below.
                        loader.startLoad(webClient, (byte) 2, query, 0, null,
                                null, true, info, false, null, null);
                        FeedQuery feed = loader.getQuery();
                        if(feed != null) {
                            // Fetches one page for the built query, passing the string "20" and
                            // the favourite ids.
                            FeedPage page = YoutubeFeedLoader.fetchFeed(context, webClient, feed,
                                    null, "20", info);

                            if(page != null && page.items != null && page.items.length > 0) {
                                ArrayList<VideoItem> videos = new ArrayList<VideoItem>();
                                ArrayList<VideoItem> channels = new ArrayList<VideoItem>();
                                ArrayList<VideoItem> playlists = new ArrayList<VideoItem>();
                                // Hits are split by type: 3 into videos, 1 into channels, 2 into
                                // playlists; any other type is dropped.
                                for(VideoItem video : page.items) {
                                    if(video.type == 3) {
                                        videos.add(video);
                                    }else if(video.type == 1) {
                                        channels.add(video);
                                    }else if(video.type == 2) {
                                        playlists.add(video);
                                    }
                                }

                                int videoSize = videos.size();
                                int channelSize = channels.size();
                                int playlistSize = playlists.size();
                                // Counts the non-empty groups first so the array can be sized
                                // exactly before filling it.
                                int section = 0;
                                if(videoSize > 0) {
                                    section++;
                                }

                                if(channelSize > 0) {
                                    section++;
                                }

                                MediaItemGroup[] items =
                                        new MediaItemGroup[playlistSize > 0 ? section+1 : section];
                                // Reset so the same counter now serves as the write position.
                                section = 0;
                                if(videoSize > 0) {
                                    // Groups come in the fixed order videos (code 7), channels
                                    // (code 9), playlists (code 8). Example: 4 videos, 0 channels
                                    // and 2 playlists give length 2 holding group 7 then group 8.
                                    items[section] = new MediaItemGroup((byte) 7,
                                            MediaItem.fromHqcpList(rs, videos, (byte) 0));
                                    section++;
                                }

                                if(channelSize > 0) {
                                    items[section] = new MediaItemGroup((byte) 9,
                                            MediaItem.fromHqcpList(rs, channels, (byte) 0));
                                    section++;
                                }

                                if(playlistSize > 0) {
                                    items[section] = new MediaItemGroup((byte) 8,
                                            MediaItem.fromHqcpList(rs, playlists, (byte) 0));
                                }

                                return items;
                            }
                        }
                    }
                }

                // Reached when a guard fails, there is no cache store, no feed query, or an empty
                // page.
                return null;
            }
        };

        return new SectionLoader(task, false);
    }

    /**
     * loads vimeo videos
     *
     * @param context context
     * @param callback callback
     * @param query search query
     * @return loader
     */
    private static SectionLoader buildVimeoVideoSection(final Context context,
                                                           SectionCallback callback,
                                                           final String query){
        // Builds request type 25 and returns group 12 from page.videos. Nothing runs unless
        // getVimeoCategoryList returns non-null.
        SectionTask task = new SectionTask(callback) {
            @Override
            MediaItemGroup[] loadItems() {
                // Stays null unless a page with videos comes back, and that null is returned to
                // the callback.
                if(query != null && context != null) {
                    Resources rs = context.getResources();
                    MediaItemGroup[] items = null;
                    ExtendedApp app = (ExtendedApp)context.getApplicationContext();
                    if(app != null && app.getVimeoCategoryList() != null) {
                        // A fresh request per run; configure below sets the request type and query
                        // for this task.
                        VimeoRequest request = new VimeoRequest(context);
                        // Vimeo requests go through the cache from getVimeoCacheStore. Without it the
                        // section is null.
                        CacheStore webClient = app.getVimeoCacheStore();
                        if(webClient != null) {
                            // The favourites value is passed to both the fetch and the
                            // cached-replay path; resolveVimeoStream returns null when it is null.
                            Pair2 category = app.getVimeoFavourites();
                            request.configure(webClient, (byte) 25, query,
                                    null, null, false);
                            // A null query means configure produced nothing usable, and the
                            // section ends as null.
                            ApiRequest feed = request.getQuery();
                            if(feed != null) {
                                ApiResult page = null;
                                // A request marked fromCache replays its stored copy instead
                                // of fetching the page directly.
                                if(feed.fromCache) {
                                    page = resolveVimeoStream(webClient, context, feed, category);
                                }else {
                                    // A direct fetch uses the same cache store and the string
                                    // "20", as in the YouTube task.
                                    page = VimeoRequest.fetchPage(context, webClient, feed,
                                            null, "20", category);
                                }

                                if(page != null && page.videos != null && page.videos.length > 0) {
                                    // Videos are converted with mode 1, unlike the YouTube groups,
                                    // which use mode 0.
                                    MediaItem[] videos = MediaItem.fromHqcpItems(rs, page.videos,
                                            (byte) 1);
                                    items = new MediaItemGroup[] {new MediaItemGroup((byte) 12, videos)};
                                }
                            }
                        }
                    }

                    // Returned whether or not a page arrived, so any failure past the first guard
                    // reaches the callback as null.
                    return items;
                }

                return null;
            }
        };

        return new SectionLoader(task, false);
    }

    /**
     * loads vimeo channels
     *
     * @param context context
     * @param callback callback
     * @param query search query
     * @return loader
     */
    private static SectionLoader buildVimeoChannelSection(final Context context,
                                                          SectionCallback callback,
                                                          final String query){
        // Builds request type 26 and returns group 13 from page.videos. Needs a non-null
        // getVimeoCategoryList.
        SectionTask task = new SectionTask(callback) {
            @Override
            MediaItemGroup[] loadItems() {
                // Same flow as the video task except for request type 26 and group code 13.
                if(query != null && context != null) {
                    Resources rs = context.getResources();
                    MediaItemGroup[] items = null;
                    ExtendedApp app = (ExtendedApp)context.getApplicationContext();
                    if(app != null && app.getVimeoCategoryList() != null) {
                        VimeoRequest request = new VimeoRequest(context);
                        CacheStore webClient = app.getVimeoCacheStore();
                        if(webClient != null) {
                            Pair2 category = app.getVimeoFavourites();
                            // Only the request type differs from the other Vimeo tasks; the fetch
                            // path and the conversion of page.videos are the same as in the video
                            // task.
                            request.configure(webClient, (byte) 26, query,
                                    null, null, false);
                            ApiRequest feed = request.getQuery();
                            if(feed != null) {
                                ApiResult page = null;
                                if(feed.fromCache) {
                                    page = resolveVimeoStream(webClient, context, feed, category);
                                }else {
                                    page = VimeoRequest.fetchPage(context, webClient, feed,
                                            null, "20", category);
                                }

                                if(page != null && page.videos != null && page.videos.length > 0) {
                                    MediaItem[] videos = MediaItem.fromHqcpItems(rs, page.videos,
                                            (byte) 1);
                                    items = new MediaItemGroup[] {new MediaItemGroup((byte) 13, videos)};
                                }
                            }

                            // Returns from inside the cache-store branch; when the store is null
                            // it falls through to the final null, so callers see the same result
                            // as in the other Vimeo tasks.
                            return items;
                        }
                    }
                }

                return null;
            }
        };

        return new SectionLoader(task, false);
    }

    /**
     * loads vimeo users
     *
     * @param context context
     * @param callback callback
     * @param query search query
     * @return loader
     */
    private static SectionLoader buildVimeoUserSection(final Context context,
                                                         SectionCallback callback,
                                                         final String query){
        // Builds request type 27 and returns group 14 built from page.users. Needs a non-null
        // getVimeoCategoryList.
        SectionTask task = new SectionTask(callback) {
            @Override
            MediaItemGroup[] loadItems() {
                // Users are converted without Resources, so no Resources are fetched in this task.
                if(query != null && context != null) {
                    MediaItemGroup[] items = null;
                    ExtendedApp app = (ExtendedApp)context.getApplicationContext();
                    if(app != null && app.getVimeoCategoryList() != null) {
                        VimeoRequest request = new VimeoRequest(context);
                        CacheStore webClient = app.getVimeoCacheStore();
                        if(webClient != null) {
                            Pair2 category = app.getVimeoFavourites();
                            // Type 27 selects the user search; results are read from page.users,
                            // not page.videos.
                            request.configure(webClient, (byte) 27, query,
                                    null, null, false);
                            ApiRequest feed = request.getQuery();
                            if(feed != null) {
                                ApiResult page = null;
                                if(feed.fromCache) {
                                    page = resolveVimeoStream(webClient, context, feed, category);
                                }else {
                                    page = VimeoRequest.fetchPage(context, webClient, feed,
                                            null, "20", category);
                                }

                                if(page != null && page.users != null && page.users.length > 0) {
                                    // fromVimeoUsers converts every user in the page into one
                                    // group with code 14.
                                    MediaItem[] users = MediaItem.fromVimeoUsers(page.users);
                                    items = new MediaItemGroup[] {new MediaItemGroup((byte) 14, users)};
                                }
                            }
                        }
                    }

                    return items;
                }

                return null;
            }
        };

        return new SectionLoader(task, false);
    }

    /**
     * loads vimeo groups
     *
     * @param context context
     * @param callback callback
     * @param query search query
     * @return loader
     */
    private static SectionLoader buildVimeoGroupSection(final Context context,
                                                         SectionCallback callback,
                                                         final String query){
        // Builds request type 28 and returns group 15 built from page.groups. Needs a non-null
        // getVimeoCategoryList.
        SectionTask task = new SectionTask(callback) {
            @Override
            MediaItemGroup[] loadItems() {
                // Same flow as the user task except for request type 28 and reading page.groups.
                if(query != null && context != null) {
                    MediaItemGroup[] items = null;
                    ExtendedApp app = (ExtendedApp)context.getApplicationContext();
                    if(app != null && app.getVimeoCategoryList() != null) {
                        VimeoRequest request = new VimeoRequest(context);
                        CacheStore webClient = app.getVimeoCacheStore();
                        if(webClient != null) {
                            Pair2 category = app.getVimeoFavourites();
                            request.configure(webClient, (byte) 28, query,
                                    null, null, false);
                            ApiRequest feed = request.getQuery();
                            if(feed != null) {
                                ApiResult page = null;
                                if(feed.fromCache) {
                                    page = resolveVimeoStream(webClient, context, feed, category);
                                }else {
                                    page = VimeoRequest.fetchPage(context, webClient, feed,
                                            null, "20", category);
                                }

                                if(page != null && page.groups != null && page.groups.length > 0) {
                                    // fromVimeoGroups converts every group in the page into one
                                    // group with code 15.
                                    MediaItem[] groups = MediaItem.fromVimeoGroups(page.groups);
                                    items = new MediaItemGroup[] {new MediaItemGroup((byte) 15, groups)};
                                }
                            }
                        }
                    }

                    return items;
                }

                return null;
            }
        };

        return new SectionLoader(task, false);
    }

    /**
     * looks up the stored request for the query url, parses it and runs it
     *
     * @param webClient cache
     * @param context context
     * @param query query
     * @param category category
     * @return new request result
     */
    private static ApiResult resolveVimeoStream(CacheStore webClient, Context context,
                                                ApiRequest query, Pair2 category) {
        // All four arguments must be non-null, including category, so the cached path yields null
        // when the app has no Vimeo favourites.
        if(webClient != null && context != null && query != null && category != null){
            // Reads the text cached under the request key and parses it back into a request before
            // running it.
            String old = webClient.getString(query.cacheKey, true);
            // The second argument to getString is passed as true; a missing entry ends the lookup
            // with null.
            if(old != null){
                // If the stored text does not parse into a request, no network or parse step runs.
                ApiRequest actual = VimeoJson.fromJson(old);
                if(actual != null){
                    // Runs the rebuilt request with null as the third argument and the same
                    // favourites value used by direct fetches.
                    ApiResult result = VimeoRequest.parse(context, actual, null, category);
                    if(result != null){
                        return result;
                    }
                }
            }
        }

        // One null covers every failure (a missing argument, no cached text, a bad parse or an
        // empty parse result), and the calling task then returns null for its section.
        return null;
    }

}
