/*
 * Loads pages of YouTube Data API v3 results for a numeric section and subsection, and reads a
 * first page from a CacheStore when an entry exists. Otherwise it requests the page over the
 * network and writes the raw response back to the cache. Feeds that lack durations and statistics
 * get a second videos request, whose result is merged into the items. There are two ways in.
 * startLoad runs the load at once on an executor, posts internal callbacks to a Handler, and
 * reports to the Listener through deliverResult. createTask instead returns a CacheReadTask or
 * PageLoadTask that reports straight to a YoutubeCallback on the thread that runs it. The cache
 * keys built in startLoad must match the keys fetchFeed and loadVideoDetails write, or cached
 * pages are never found.
 */
package com.brivevio.tvlink.youtube.request;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Handler;

import com.brivevio.tvlink.base.AppSectionsState;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.brivevio.tvlink.youtube.api.LocaleCodes;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeFeedLoader {

    private final Context context;
    /**
     * Previous page, kept only when startLoad detects a next-page request. It is passed to
     * PageLoadTask and to the network retry in deliverResult, so for a first page those see null.
     */
    private ChannelJsonCodec.FeedPage feed;
    /**
     * Query built by the latest startLoad call. getQuery, createTask and the retry in
     * deliverResult all read this shared instance, so a new startLoad replaces what they see.
     */
    private ChannelJsonCodec.FeedQuery query;
    /**
     * Kept as text because it is appended straight into request URLs. It is also parsed back to
     * decide summary keys, so it must stay a valid integer string.
     */
    private String maxResults = "20";
    /**
     * Guards createTask, which returns null until startLoad has built a query.
     */
    private boolean started = false;

    /**
     * Stored only by a startLoad call without skipPreLoad. deliverResult reuses it for the retry
     * and the details request, and falls back to a one-off executor when it is null.
     */
    private ExecutorService executor;
    /**
     * Same lifetime as executor. When it is null, callbacks are posted to a Handler created on the
     * calling thread, which must have a Looper.
     */
    private android.os.Handler handler;

    private final Listener listener;

    /**
     * Receives results of the startLoad path only. Tasks from createTask report to a
     * HqcpCallbacks.YoutubeCallback instead.
     */
    public interface Listener {
        void onFailure();
        void onLoaded(ChannelJsonCodec.FeedPage feed);
    }

    public YoutubeFeedLoader(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    //==API==========================================================

    public void setMaxResults(int maxResults) {

        // Out-of-range values fall back to the default rather than being clamped. For example, 10
        // gives "10", while 0, -5 or 51 all give "20".
        this.maxResults = ((maxResults > 0 && maxResults <= 50 ? Integer.toString(maxResults) : "20"));

    }

    /**
     * Builds query from section, subSection and itemId. The query is marked cached when an entry
     * exists for a first page. Region and language come from the device locale. Unless skipPreLoad
     * is set, the query runs at once: over the network when it is not cached or is a next page,
     * otherwise as a cache read that falls back to the network. With skipPreLoad the query is kept
     * for createTask, and cache, account info, executor and handler are not stored.
     */
    public void startLoad(CacheStore cache, byte section, String itemId, final int subSection, final String pageToken, ChannelJsonCodec.FeedPage feed, boolean skipPreLoad, ChannelJsonCodec.FavouriteIds result, boolean preferLatest, ExecutorService executor, android.os.Handler handler) {

        //detect type of request to generate
        query = new ChannelJsonCodec.FeedQuery();
        // Both are reset on each call, so a first-page request never inherits the token or feed of
        // an earlier next-page request.
        query.isNextPage = false;
        this.feed = null;

        //used for pagination and requesting next pages
        //enable the next page query option
        if (pageToken != null && pageToken.length() > 0 && feed != null) {
            this.feed = feed;
            query.pageToken = pageToken;
            query.isNextPage = true;
        }

        boolean isSummary = false;

        try {
            // Pages of three or fewer results are summaries stored under a separate "sum_" key.
            // For example, setMaxResults(3) turns "playlists_X" into "sum_playlists_X", and the
            // default "20" gives false.
            isSummary = (Integer.parseInt(maxResults) <= 3);
        }
        catch (Exception e) {
            isSummary = false;
        }

        //home chart
        if (section == 0) {

            query.type = 5;

            String key = "home_chart";

            // The cache is checked only for first pages. Next pages always go to the network,
            // because only first-page responses are ever stored.
            if (!query.isNextPage && cache != null) {
                if (cache.getString(key, !preferLatest) != null) {
                    query.isCached = true;
                    query.cacheKey = key;
                }
            }
        }

        //channels category
        else if (section == 5) {
            query.type = 9;

            // With a null itemId the key ends in an empty id, but the lookup below is then
            // skipped, so no entry is read for it.
            String key = "channels_cat_" + (itemId != null ? itemId : "");
            query.channelCategoryId = itemId;

            if (isSummary) {
                key = "sum_" + key;
            }

            if (!query.isNextPage && itemId != null && cache != null) {
                if (cache.getString(key, !preferLatest) != null) {
                    query.isCached = true;
                    query.cacheKey = key;
                }
            }
        }

        //channel items
        else if (section == 6) {

            String key = null;

            // Defaulting to an empty string keeps "null" out of the keys. The length check further
            // down then skips the cache lookup for an empty id.
            if (itemId == null) {
                itemId = "";
            }

            // Every channel subsection below reads channelId. Types 12 and 28 also set their own
            // id fields from the same value.
            query.channelId = itemId;

            //channel branding
            if (subSection == 8) {
                query.type = 13;
                key = "channel_brn_" + itemId;
            }

            //channel playlists
            else if (subSection == 9) {
                query.type = 10;
                key = "channel_pls_" + itemId;
            }

            //channel completed events
            else if (subSection == 10) {
                query.type = 14;
                key = "channel_cme_" + itemId;
            }

            //channel tracks from activities
            else if (subSection == 11) {
                query.type = 15;
                key = "channel_tra_" + itemId;
            }

            //channel tracks from activities
            else if (subSection == 12) {
                query.type = 16;
                key = "channel_trl_" + itemId;
            }

            //channel live events
            else if (subSection == 13) {
                query.type = 17;
                key = "channel_liv_" + itemId;
            }

            //channel videos by rating
            else if (subSection == 14) {
                query.type = 18;
                key = "channel_pup_" + itemId;
            }

            //channel playlists
            else if (subSection == 15) {
                query.type = 19;
                key = "channel_ppl_" + itemId;
            }

            //channels videos recently published
            else if (subSection == 16) {
                query.type = 20;
                key = "channel_pvd_" + itemId;
            }

            //channel activities
            else if (subSection == 17) {
                query.type = 21;
                key = "channel_acs_" + itemId;
            }

            //channels videos recently published
            else if (subSection == 18) {
                // Subsections 16, 18 and 19 map to types 20, 22 and 23. fetchFeed sends the same
                // URL for all three and writes the same "channel_pvd_" key, so they share one
                // cached first page.
                query.type = 22;
                key = "channel_pvd_" + itemId;
            }

            //channels videos recently published
            else if (subSection == 19) {
                query.type = 23;
                key = "channel_pvd_" + itemId;
            }

            //channel sections
            else if (subSection == 20) {
                query.type = 24;
                key = "channel_sec_" + itemId;
            }

            //channel subscriptions
            else if (subSection == 21) {
                query.type = 25;
                key = "channel_sub_" + itemId;
            }

            //channel upcoming events
            else if (subSection == 22) {
                query.type = 26;
                key = "channel_upc_" + itemId;
            }

            //channels activities
            else if (subSection == 23) {
                query.type = 27;
                key = "channel_act_" + itemId;
            }

            //channel details
            else if (subSection == 7) {
                query.type = 12;
                query.channelId = itemId;
                key = "channel_det_" + itemId;
            }

            //channels uploads
            else if (subSection == 24) {
                // For uploads the item id is used as a playlist id. fetchFeed type 28 reads
                // playlistId, not channelId.
                query.type = 28;
                query.playlistId = itemId;
                key = "channel_upl_" + itemId;
            }

            //channel comments
            else if (subSection == 27) {
                query.type = 29;
                key = "channel_com_" + itemId;
            }

            // The key stays null when the subsection matched no branch. Then nothing is looked up,
            // and query.type keeps the value FeedQuery starts with.
            if (key != null) {

                if (isSummary) {
                    key = "sum_" + key;
                }

                // Checking itemId.length() rather than null works here because itemId was
                // defaulted to "" above.
                if (!query.isNextPage && itemId.length() > 0 && cache != null) {
                    if (cache.getString(key, !preferLatest) != null) {
                        query.isCached = true;
                        query.cacheKey = key;
                    }
                }
            }
        }

        //video items
        else if (section == 26) {

            //video comments
            if (subSection == 28) {

                query.type = 30;

                String key = "video_com_" + (itemId != null ? itemId : "");
                query.videoId = itemId;

                if (!query.isNextPage && itemId != null && cache != null) {
                    if (cache.getString(key, !preferLatest) != null) {
                        query.isCached = true;
                        query.cacheKey = key;
                    }
                }
            }

            //video_rel (related)
            else if (subSection == 30) {

                query.type = 32;

                String key = "video_rel_" + (itemId != null ? itemId : "");
                query.videoId = itemId;

                if (!query.isNextPage && itemId != null && cache != null) {
                    if (cache.getString(key, !preferLatest) != null) {
                        query.isCached = true;
                        query.cacheKey = key;
                    }
                }
            }

            //video details
            else if (subSection == 31) {
                query.type = 33;

                String key = "video_det_" + (itemId != null ? itemId : "");
                query.videoId = itemId;

                if (!query.isNextPage && itemId != null && cache != null) {
                    if (cache.getString(key, !preferLatest) != null) {
                        query.isCached = true;
                        query.cacheKey = key;
                    }
                }
            }
        }

        //comment replies
        else if (section == 25) {

            // Replies get no cache key. fetchFeed never stores them, so they always load over the
            // network.
            if (subSection == 29) {
                query.type = 31;
                query.commentId = itemId;
            }
        }

        //search for videos by keyword
        else if (section == 2) {
            // Searches are never cached. The raw text goes into searchQuery, and fetchFeed
            // URL-encodes it when it builds the request.
            query.type = 2;
            query.searchQuery = itemId;
        }

        //category chart
        else if (section == 1) {
            query.type = 1;

            String key = "category_" + (itemId != null ? itemId : "");
            query.videoCategoryId = itemId;

            if (!query.isNextPage && itemId != null && cache != null) {
                if (cache.getString(key, !preferLatest) != null) {
                    query.isCached = true;
                    query.cacheKey = key;
                }
            }
        }

        //playlists
        else if (section == 3) {
            // Playlist ids can be a single id or a comma-joined list, because fetchFeed appends
            // them straight into the id parameter of the playlists URL.
            query.type = 8;
            query.playlistId = itemId;

            String key = "playlists_" + (itemId != null ? itemId : "");

            if (isSummary) {
                key = "sum_" + key;
            }

            if (!query.isNextPage && itemId != null && cache != null) {
                if (cache.getString(key, !preferLatest) != null) {
                    query.isCached = true;
                    query.cacheKey = key;
                }
            }
        }

        //playlist items
        else if (section == 4) {
            query.type = 4;
            query.playlistId = itemId;

            String key = "playlist_itm_" + (itemId != null ? itemId : "");

            if (isSummary) {
                key = "sum_" + key;
            }

            if (!query.isNextPage && itemId != null && cache != null) {
                if (cache.getString(key, !preferLatest) != null) {
                    query.isCached = true;
                    query.cacheKey = key;
                }
            }
        }

        // Region and language are taken from the current configuration at every call, so a locale
        // change applies to the next load.
        Configuration config = context.getResources().getConfiguration();

        query.regionCode = config.locale.getCountry();
        query.languageCode = config.locale.getLanguage();

        // Empty or longer country codes fall back to US. For example, a locale with no country
        // gives "" and becomes "US", and a three-character code also becomes "US". fetchFeed later
        // normalises both codes through LocaleCodes.
        if (query.regionCode.equals("") || query.regionCode.length() > 2) {
            query.regionCode = "US";
        }

        // createTask returns null until this is set. It is set even with skipPreLoad.
        started = true;

        //execute the query on a background thread immediately
        if (!skipPreLoad) {

            // Executor and handler are stored here and nowhere else. The retry and details steps
            // in deliverResult depend on the values from the last non-skipped call.
            this.executor = executor;
            this.handler = handler;
            // NetworkFetchTask and the retry in deliverResult read cache and favourite ids from
            // the query itself. That is why they are attached here, before any task is built.
            query.cache = cache;
            query.favouriteIds = result;

            // The network is used when the entry is missing or the request is a next page. A
            // cached first page goes through CacheFetchTask, and a failure there still ends in a
            // network fetch through deliverResult.
            if (query != null && (!query.isCached || query.isNextPage)) {

                // The passed feed is used here, not this.feed, so a first page may also receive a
                // non-null previous feed.
                NetworkFetchTask task = new NetworkFetchTask(context, handler != null ? handler : new android.os.Handler(), query, feed, maxResults, loadCallback);

                if (executor != null) {
                    executor.execute(task);
                }
                else {
                    // shutdown lets the submitted task run to completion and then ends the thread.
                    // Each call without an executor costs one short-lived thread.
                    ExecutorService new_executor = Executors.newSingleThreadExecutor();
                    new_executor.execute(task);
                    new_executor.shutdown();
                }
            }
            else if (query != null && query.isCached && query.cacheKey != null) {

                // A failed cache read reports back through reloadCallback with a null page.
                // deliverResult then clears the youtube_ files and retries this query over the
                // network.
                FetchRequest req = new FetchRequest();

                req.cacheKey = query.cacheKey;
                req.query = query;
                req.cache = cache;
                req.favouriteIds = result;

                CacheFetchTask task = new CacheFetchTask(context, req, handler == null ? new android.os.Handler() : handler, reloadCallback);

                if (executor != null) {
                    executor.execute(task);
                }
                else {
                    ExecutorService new_executor = Executors.newSingleThreadExecutor();
                    new_executor.execute(task);
                    new_executor.shutdown();
                }
            }
        }
    }

    /**
     * Returns null before the first startLoad call. Callers may read or change the fields that
     * fetchFeed later uses.
     */
    public ChannelJsonCodec.FeedQuery getQuery() {
        return query;
    }

    //builds a task that loads the prepared query, from the cache when possible
    public Runnable createTask(CacheStore cache, HqcpCallbacks.YoutubeCallback callback, ChannelJsonCodec.FavouriteIds result) {

        // Stays null when startLoad has not run, so callers must check the result before
        // submitting it.
        Runnable runnable = null;

        if (started && query != null) {

            // This repeats the startLoad decision: only a cached first page with a non-empty key
            // is read from the cache, and everything else goes to the network.
            if (!query.isNextPage && query.isCached && query.cacheKey != null && query.cacheKey.length() > 0) {

                FetchRequest req = new FetchRequest();

                req.cacheKey = query.cacheKey;
                req.query = query;
                req.cache = cache;
                req.favouriteIds = result;

                runnable = new CacheReadTask(context, req, callback);
            }
            else {
                // this.feed is null unless startLoad detected a next page. PageLoadTask then
                // builds a fresh page rather than appending.
                runnable = new PageLoadTask(context, cache, query, feed, callback, maxResults, result);
            }
        }

        return runnable;
    }

    /**
     * Serves a cached first page on whatever thread runs it. The callback is called there
     * directly, not posted to a handler. When there is no entry or no page can be built, the
     * youtube_ files are cleared and callback.onLoadFailed is called.
     */
    public static final class CacheReadTask implements Runnable {

        private final Context context;
        private final CacheStore cache;
        private final HqcpCallbacks.YoutubeCallback callback;
        private final ChannelJsonCodec.FavouriteIds favouriteIds;
        private final FetchRequest request;

        /**
         * Cache and favourite ids come from the request. CacheReadTask therefore needs a fully
         * filled FetchRequest, because a null cache fails at the first read.
         */
        public CacheReadTask(Context context, FetchRequest request, HqcpCallbacks.YoutubeCallback callback) {
            this.context = context;
            this.request = request;
            this.callback = callback;

            this.cache = request.cache;
            this.favouriteIds = request.favouriteIds;
        }

        @Override
        public void run() {
            // The cached value is a serialized FeedQuery whose response holds the API body.
            // parseCachedFeed parses that body again, so no network call is made.
            String json = cache.getString(request.cacheKey, true);

            if (json != null) {
                ChannelJsonCodec.FeedQuery cachedQuery = ChannelJsonCodec.fromJson(json);

                if (cachedQuery != null) {
                    ChannelJsonCodec.FeedPage page = YoutubeFeedLoader.parseCachedFeed(context, cachedQuery, favouriteIds);

                    if (page != null) {

                        // hasVideoDetails and detailsCacheKey were saved on the query by
                        // fetchFeed. The details response itself was stored by loadVideoDetails
                        // under that key on an earlier first-page load.
                        if (cachedQuery.hasVideoDetails && cache.getString(cachedQuery.detailsCacheKey, true) != null) {

                            ChannelJsonCodec.FeedQuery videoCache = ChannelJsonCodec.fromJson(cache.getString(cachedQuery.detailsCacheKey, true));

                            if (videoCache != null) {

                                // Details that cannot be parsed are dropped silently. The page is
                                // still delivered, only without durations and counts.
                                try {
                                    JSONObject root = new JSONObject(videoCache.response);

                                    JSONArray arr = root.getJSONArray("items");

                                    page.items = mergeVideoDetails(context, page.items, arr);
                                } catch (JSONException e) {

                                }
                            }
                        }

                        if (callback != null) {
                            // Called on whatever thread runs this task, so UI callers must switch
                            // threads themselves.
                            callback.onYoutubeLoaded(page);
                        }
                    }
                    else {
                        fail();
                    }
                }
                else {
                    fail();
                }
            }
            else {
                fail();
            }
        }

        //clear the cached youtube files and report the failure
        private void fail() {
            // Deletes every youtube_ file in the external cache dir, not only the entry that
            // failed, so all cached feeds are reloaded afterwards.
            clearCache(context);

            if (callback != null) {
                callback.onLoadFailed();
            }
        }
    }

    /**
     * Fetches the query over the network on the running thread and adds video details when the
     * page needs them. It reports directly to callback: onLoadFailed when hasError is set,
     * otherwise onYoutubeLoaded.
     */
    public static final class PageLoadTask implements Runnable {

        private final Context context;
        private final CacheStore cache;
        private final HqcpCallbacks.YoutubeCallback callback;
        private final String maxResults;
        private final ChannelJsonCodec.FavouriteIds favouriteIds;

        private ChannelJsonCodec.FeedQuery query;
        private ChannelJsonCodec.FeedPage feed;

        public PageLoadTask(Context context,
                            CacheStore cache,
                            ChannelJsonCodec.FeedQuery query,
                            ChannelJsonCodec.FeedPage feed,
                            HqcpCallbacks.YoutubeCallback callback,
                            String maxResults,
                            ChannelJsonCodec.FavouriteIds result) {

            this.context = context;
            this.cache = cache;
            this.callback = callback;
            this.query = query;
            this.feed = feed;
            this.maxResults = maxResults;
            this.favouriteIds = result;
        }

        @Override
        public void run() {
            // The six-argument overload passes isPageLoad as false, so the raw response is not
            // attached to the returned page.
            ChannelJsonCodec.FeedPage feed_results = YoutubeFeedLoader.fetchFeed(context, cache, query, feed, maxResults, favouriteIds);

            String cacheKey = null;
            boolean setInCache = false;

            // Set by fetchFeed for searches, playlist items, uploads, related videos and latest
            // uploads, whose list responses lack durations and statistics.
            if (feed_results.needsVideoDetails) {

                LoadResult r = new LoadResult();

                // Next pages get no key, so only first pages keep their details in the cache. The
                // key is the same one loadVideoDetails already writes when addToCache is set.
                cacheKey = query.isNextPage ? null : feed_results.detailsCacheKey;

                r.cacheKey = cacheKey;
                r.query = query;
                r.feed = feed_results;

                // The details query replaces query. What is stored below is therefore the
                // videos-details response, not the feed response.
                LoadResult result = YoutubeFeedLoader.loadVideoDetails(context, cache, query, feed_results, maxResults, true);

                feed_results = result.feed;
                query = result.query;
                setInCache = true;
            }

            // A write happens only when details were fetched for a first page. Pages without
            // details were already stored by fetchFeed.
            if (setInCache && cache != null && cacheKey != null && cacheKey.length() > 0) {

                String json = ChannelJsonCodec.toJson(query);

                cache.putString(cacheKey, json, -3L);
            }

            if (callback != null) {
                // failed is set by loadVideoDetails on an error object, malformed JSON or a null
                // response. The feed request itself never sets it.
                if (feed_results.failed) {
                    callback.onLoadFailed();
                }
                else {
                    callback.onYoutubeLoaded(feed_results);
                }
            }
        }
    }

    //delete the cached youtube files from the external cache dir
    private static void clearCache(Context context) {
        try {
            File cache = null;

            // The external cache dir is used only while external storage is mounted. Otherwise
            // nothing is deleted.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                cache = context.getExternalCacheDir();
            }

            if (cache != null) {
                if (cache.exists()) {
                    File[] files = cache.listFiles();

                    for (File file : files) {
                        try {
                            // This matches the text anywhere in the file name, so a name such as
                            // "x_youtube_y" is deleted too.
                            if (file.getName().contains("youtube_")) {
                                file.delete();
                            }
                        }
                        catch (Exception e) {

                        }
                    }
                }
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Used by PageLoadTask and NetworkFetchTask. Passing isPageLoad as false leaves the page's
     * query field unset.
     */
    public static ChannelJsonCodec.FeedPage fetchFeed(Context context, CacheStore cache, ChannelJsonCodec.FeedQuery query, ChannelJsonCodec.FeedPage feed, String maxResults, ChannelJsonCodec.FavouriteIds result) {
        return fetchFeed(context, cache, query, feed, maxResults, result, false);
    }

    public static ChannelJsonCodec.FeedPage fetchFeed(Context context, CacheStore cache, ChannelJsonCodec.FeedQuery query, ChannelJsonCodec.FeedPage page, String maxResults, ChannelJsonCodec.FavouriteIds result, boolean isPageLoad) {

            ChannelJsonCodec.FeedPage new_feed = null;

            // The key, region and language suffix is built once and appended to every URL below.
            String apiKey = AppSectionsState.getApiKey();
            String key = "";
            String pageToken = "";

            // The normalised codes are written back into the query, so the stored JSON and any
            // later details request use the same values.
            query.regionCode = LocaleCodes.toSupportedRegion(query.regionCode);
            query.languageCode = LocaleCodes.toSupportedLanguage(query.languageCode);

            key = "&key=" + apiKey + "&regionCode=" + query.regionCode + "&hl=" + query.languageCode;

            //channel feed
            if (query.type == 11) {

                String channelId = query.channelId;

                //look up the playlists listed in the channel sections
                ChannelJsonCodec.FeedQuery sections_query = ChannelJsonCodec.request(AppSectionsState.getApiBase() + "/youtube/v3/channelSections?part=snippet,contentDetails&channelId=" + channelId + "&fields=items(snippet(type),contentDetails)" + key, query);

                if (sections_query != null) {

                    ChannelJsonCodec.SectionPlaylists sections = ChannelJsonCodec.parseSectionPlaylists(sections_query.response);

                    if (sections != null && sections.playlistIds != null && sections.playlistIds.length > 0) {

                        // Ids are joined with a trailing comma, which the substring below removes.
                        // For example, A and B give "A,B,", sent as "A,B".
                        int length = sections.playlistIds.length;
                        String playlistIds = "";

                        for (int i = 0; i < length; i++) {
                            playlistIds = playlistIds + sections.playlistIds[i] + ",";
                        }

                        ChannelJsonCodec.FeedQuery playlists_query = ChannelJsonCodec.request(AppSectionsState.getApiBase() + "/youtube/v3/playlists?part=id,snippet,status,contentDetails&id=" + playlistIds.substring(0, playlistIds.length() - 1) + "&fields=items(id,snippet(title,description,thumbnails),status,contentDetails)" + key, query);

                        if (playlists_query != null) {
                            return ChannelJsonCodec.parsePlaylists(playlists_query, null, result != null ? result.playlistIds : null, false);
                        }
                    }
                    else {

                        if (query.playlistId == null || query.playlistId.length() == 0) {

                            final String pl_url = AppSectionsState.getApiBase() + "/youtube/v3/channels?part=id,snippet,statistics,contentDetails,status&id=" + channelId + "&maxResults=" + maxResults + "&fields=nextPageToken,items(id,snippet(publishedAt,title,description,thumbnails),statistics(hiddenSubscriberCount,subscriberCount),contentDetails,status)" + key;

                            ChannelJsonCodec.FeedQuery new_query = ChannelJsonCodec.request(pl_url, query);

                            if (new_query != null) {

                                ChannelJsonCodec.FeedPage pl_feed = ChannelJsonCodec.parseChannels(context, new_query, null, result != null ? result.channelIds : null);

                                //grab the uploaded videos playlist id
                                if (pl_feed != null && pl_feed.items != null && pl_feed.items.length > 0) {
                                    query.playlistId = pl_feed.items[0].uploadsPlaylistId;
                                }
                            }
                        }

                        //load the playlist items from the uploads playlist_id
                        if (query.playlistId != null && query.playlistId.length() > 0) {

                            ChannelJsonCodec.FeedPage newFeedResults = new ChannelJsonCodec.FeedPage();
                            newFeedResults.needsVideoDetails = true;

                            final String url = AppSectionsState.getApiBase() + "/youtube/v3/playlistItems?part=snippet,status&playlistId=" + query.playlistId + "&maxResults=" + maxResults + "&fields=nextPageToken,items(id,snippet(publishedAt,title,channelId,description,thumbnails,resourceId),status)" + key;

                            ChannelJsonCodec.FeedQuery new_query = ChannelJsonCodec.request(url, query);

                            if (new_query != null) {
                                // A direct return with the page from the playlistItems parser.
                                // When none of these requests succeed, new_feed stays null and the
                                // method returns null for type 11.
                                return ChannelJsonCodec.parsePlaylistItems(new_query, null, result != null ? result.videoIds : null, null);
                            }
                        }
                    }
                }
            }
            else {

                // The token is appended only for a next page. Some URLs below never include
                // pageToken: the activities URLs of types 15, 16 and 21, channel details,
                // branding, sections and subscriptions. Those always return the first page.
                if (query.isNextPage) {
                    // The token comes from the query that startLoad marked as a next page. First
                    // pages are sent without it.
                    pageToken = "&pageToken=" + query.pageToken;
                }

                String url;
                boolean needsVideoDetails;
                boolean isChart;

                //search by keyword or related video
                if (query.type == 2) {

                    String encodedQuery = "";

                    try {
                        // UTF-8 form encoding turns "rock music" into "rock+music". A null
                        // searchQuery throws, the exception is swallowed, and encodedQuery stays
                        // "".
                        encodedQuery = URLEncoder.encode(query.searchQuery, "UTF-8");
                    } catch (Exception e) {

                    }

                    // Related searches use relatedVideoId. Keyword searches need non-empty encoded
                    // text. An empty keyword that is not a related search yields an empty URL.
                    url = encodedQuery.length() <= 0 && !query.isRelatedSearch ? ""
                            : query.isRelatedSearch
                            ? AppSectionsState.getApiBase() + "/youtube/v3/search?part=snippet&relatedToVideoId=" + query.relatedVideoId + "&type=video&maxResults=" + maxResults + "&fields=nextPageToken,pageInfo(totalResults),items(id(videoId),snippet(publishedAt,channelId,title,thumbnails,channelTitle))" + pageToken + key
                            : AppSectionsState.getApiBase() + "/youtube/v3/search?part=id,snippet&q=" + encodedQuery + "&maxResults=" + maxResults + "&fields=nextPageToken,pageInfo(totalResults),items(id,snippet(publishedAt,title,thumbnails,channelId,channelTitle,description))" + pageToken + key;
                    needsVideoDetails = true;
                    isChart = false;
                }

                //video categories
                else if (query.type == 0) {
                    // startLoad never sets type 0 or type 3. These categories are reached only
                    // when a caller sets the query type directly.
                    url = AppSectionsState.getApiBase() + "/youtube/v3/videoCategories?part=snippet&fields=items(id,snippet(title))" + pageToken + key;
                    needsVideoDetails = false;
                    isChart = false;
                }

                //category chart
                else if (query.type == 1) {
                    // The category filter is added only for a non-empty id. With an empty id, the
                    // request returns the overall most-popular chart.
                    url = AppSectionsState.getApiBase() + "/youtube/v3/videos?part=snippet,contentDetails,statistics,status&chart=mostPopular" + (query.videoCategoryId != null && query.videoCategoryId.length() > 0 ? "&videoCategoryId=" + query.videoCategoryId : "") + "&maxResults=" + maxResults + "&fields=nextPageToken,items(id,snippet(publishedAt,title,channelId,description,thumbnails,channelTitle),contentDetails(duration),statistics(viewCount,likeCount,dislikeCount),status)" + pageToken + key;
                    needsVideoDetails = false;
                    isChart = false;
                }

                //guide categories
                else if (query.type == 3) {
                    url = AppSectionsState.getApiBase() + "/youtube/v3/guideCategories?part=id,snippet&fields=items(id,snippet(channelId,title))" + key;
                    needsVideoDetails = false;
                    isChart = false;
                }

                //browse channels via categories
                else if (query.type == 9) {
                    url = AppSectionsState.getApiBase() + "/youtube/v3/channels?part=id,snippet,statistics,contentDetails,status&categoryId=" + query.channelCategoryId + "&maxResults=" + maxResults + "&fields=nextPageToken,items(id,snippet(publishedAt,title,description,thumbnails),statistics(hiddenSubscriberCount,subscriberCount),contentDetails,status)" + pageToken + key;
                    needsVideoDetails = false;
                    isChart = false;
                }

                //channel playlists
                else if (query.type == 10) {
                    url = AppSectionsState.getApiBase() + "/youtube/v3/playlists?part=snippet,status,contentDetails&channelId=" + query.channelId + "&maxResults=" + maxResults + "&fields=nextPageToken,items(id,snippet(publishedAt,title,description,thumbnails),status,contentDetails)" + pageToken + key;
                    needsVideoDetails = false;
                    isChart = false;
                }

                //playlist item feed
                else if (query.type == 4) {
                    url = AppSectionsState.getApiBase() + "/youtube/v3/playlistItems?part=id,snippet,status&playlistId=" + query.playlistId + "&maxResults=" + maxResults + "&fields=nextPageToken,items(id,snippet(publishedAt,channelId,title,description,thumbnails,resourceId),status)" + pageToken + key;
                    needsVideoDetails = true;
                    isChart = false;
                }

                //home chart
                else if (query.type == 5) {
                    // isChart is true only for the home chart. It changes the last argument of the
                    // cache write from -3L to -1L.
                    url = AppSectionsState.getApiBase() + "/youtube/v3/videos?part=snippet,contentDetails,statistics,status&chart=mostPopular&maxResults=" + maxResults + "&fields=nextPageToken,items(id,snippet(publishedAt,title,channelId,description,thumbnails,channelTitle),contentDetails(duration),statistics(viewCount,likeCount,dislikeCount),status)" + pageToken + key;
                    needsVideoDetails = false;
                    isChart = true;
                }

                //channel details
                else if (query.type == 12) {
                    url = AppSectionsState.getApiBase() + "/youtube/v3/channels?part=id,snippet,contentDetails,statistics,status&id=" + query.channelId + "&fields=items(id,snippet(title,thumbnails),contentDetails(relatedPlaylists),statistics(hiddenSubscriberCount,subscriberCount),status)" + key;
                    needsVideoDetails = false;
                    isChart = false;
                }

                //channel branding
                else if (query.type == 13) {
                    url = AppSectionsState.getApiBase() + "/youtube/v3/channels?part=snippet,brandingSettings,statistics&id=" + query.channelId + "&fields=items(snippet(thumbnails),brandingSettings(channel(title,description,showBrowseView,featuredChannelsTitle,featuredChannelsUrls,profileColor),image),statistics(hiddenSubscriberCount,subscriberCount))" + key;
                    needsVideoDetails = false;
                    isChart = false;
                }

                //playlists
                else if (query.type == 8) {
                    url = AppSectionsState.getApiBase() + "/youtube/v3/playlists?part=snippet,status,contentDetails&id=" + query.playlistId + "&maxResults=" + maxResults + "&fields=nextPageToken,items(id,snippet(publishedAt,title,description,thumbnails),status,contentDetails)" + pageToken + key;
                    needsVideoDetails = false;
                    isChart = false;
                }

                //channel completed events
                else if (query.type == 14) {
                    url = AppSectionsState.getApiBase() + "/youtube/v3/search?part=id,snippet&channelId=" + query.channelId + "&eventType=completed&type=video&maxResults=" + maxResults + "&fields=nextPageToken,pageInfo(totalResults),items(id,snippet(publishedAt,title,thumbnails,channelId,channelTitle,description))" + pageToken + key;
                    needsVideoDetails = false;
                    isChart = false;
                }

                //channel tracks from activities
                else if (query.type == 15 || query.type == 16) {
                    // Activities always request 50 entries with no page token, whatever
                    // setMaxResults chose. Types 15 and 16 share this request and differ only in
                    // how parseActivities filters the result.
                    url = AppSectionsState.getApiBase() + "/youtube/v3/activities?part=id,snippet,contentDetails&channelId=" + query.channelId + "&maxResults=50&fields=items(id,snippet(channelId,title,description,thumbnails,channelTitle,type,groupId),contentDetails)" + key;
                    needsVideoDetails = false;
                    isChart = false;
                }

                //channel live events
                else if (query.type == 17) {
                    url = AppSectionsState.getApiBase() + "/youtube/v3/search?part=id,snippet&channelId=" + query.channelId + "&eventType=live&type=video&maxResults=" + maxResults + "&fields=nextPageToken,pageInfo(totalResults),items(id,snippet(publishedAt,title,thumbnails,channelId,channelTitle,description))" + pageToken + key;
                    needsVideoDetails = false;
                    isChart = false;
                }

                //channel videos by rating
                else if (query.type == 18) {
                    url = AppSectionsState.getApiBase() + "/youtube/v3/search?part=id,snippet&channelId=" + query.channelId + "&order=rating&type=video&maxResults=" + maxResults + "&fields=nextPageToken,pageInfo(totalResults),items(id,snippet(publishedAt,title,thumbnails,channelId,channelTitle,description))" + pageToken + key;
                    needsVideoDetails = false;
                    isChart = false;
                }

                //channel playlists
                else if (query.type == 19) {
                    url = AppSectionsState.getApiBase() + "/youtube/v3/playlists?part=snippet,status,contentDetails&channelId=" + query.channelId + "&maxResults=" + maxResults + "&fields=nextPageToken,items(id,snippet(publishedAt,title,description,thumbnails),status,contentDetails)" + pageToken + key;
                    needsVideoDetails = false;
                    isChart = false;
                }

                //channel latest uploads
                else if (query.type == 20 || query.type == 22 || query.type == 23) {
                    url = AppSectionsState.getApiBase() + "/youtube/v3/search?part=id,snippet&channelId=" + query.channelId + "&order=date&type=video&maxResults=" + maxResults + "&fields=nextPageToken,pageInfo(totalResults),items(id,snippet(publishedAt,title,thumbnails,channelId,channelTitle,description))" + pageToken + key;
                    needsVideoDetails = true;
                    isChart = false;
                }

                //channel activities
                else if (query.type == 21) {
                    url = AppSectionsState.getApiBase() + "/youtube/v3/activities?part=id,snippet,contentDetails&channelId=" + query.channelId + "&maxResults=50&fields=items(id,snippet(channelId,title,description,thumbnails,channelTitle,type,groupId),contentDetails)" + key;
                    needsVideoDetails = false;
                    isChart = false;
                }

                //channel sections
                else if (query.type == 24) {
                    url = AppSectionsState.getApiBase() + "/youtube/v3/channelSections?part=snippet,contentDetails&channelId=" + query.channelId + "&fields=items(snippet,contentDetails)" + key;
                    needsVideoDetails = false;
                    isChart = false;
                }

                //channel subscriptions
                else if (query.type == 25) {
                    url = AppSectionsState.getApiBase() + "/youtube/v3/subscriptions?part=snippet,contentDetails&channelId=" + query.channelId + "&maxResults=" + maxResults + "&fields=items(snippet(title,resourceId,thumbnails),contentDetails(totalItemCount))" + key;
                    needsVideoDetails = false;
                    isChart = false;
                }

                //channel upcoming events videos
                else if (query.type == 26) {
                    url = AppSectionsState.getApiBase() + "/youtube/v3/search?part=id,snippet&channelId=" + query.channelId + "&eventType=upcoming&type=video&maxResults=" + maxResults + "&fields=nextPageToken,pageInfo(totalResults),items(id,snippet(publishedAt,title,thumbnails,channelId,channelTitle,description))" + pageToken + key;
                    needsVideoDetails = false;
                    isChart = false;
                }

                //channel activities
                else if (query.type == 27) {
                    // Unlike types 15, 16 and 21, type 27 honours maxResults and pagination. It
                    // also asks for nextPageToken.
                    url = AppSectionsState.getApiBase() + "/youtube/v3/activities?part=id,snippet,contentDetails&channelId=" + query.channelId + "&maxResults=" + maxResults + "&fields=nextPageToken,items(id,snippet(channelId,title,description,thumbnails,channelTitle,type,groupId),contentDetails)" + pageToken + key;
                    needsVideoDetails = false;
                    isChart = false;
                }

                //channel uploads
                else if (query.type == 28) {
                    url = AppSectionsState.getApiBase() + "/youtube/v3/playlistItems?part=snippet,status&playlistId=" + query.playlistId + "&maxResults=" + maxResults + "&fields=nextPageToken,items(id,snippet(publishedAt,channelId,title,description,thumbnails,resourceId),status)" + pageToken + key;
                    needsVideoDetails = true;
                    isChart = false;
                }

                //channel comments
                else if (query.type == 29) {
                    url = AppSectionsState.getApiBase() + "/youtube/v3/commentThreads?part=snippet&channelId=" + query.channelId + "&textFormat=plainText&maxResults=" + maxResults + "&fields=nextPageToken,items(id,snippet(topLevelComment(id,snippet(textDisplay,authorDisplayName,authorProfileImageUrl,likeCount,publishedAt)),canReply,totalReplyCount,isPublic))" + pageToken + key;
                    needsVideoDetails = false;
                    isChart = false;
                }

                //comment replies
                else if (query.type == 31) {
                    // Replies are fetched for one thread by its id, so commentId must hold a
                    // comment-thread id.
                    url = AppSectionsState.getApiBase() + "/youtube/v3/commentThreads?part=replies&id=" + query.commentId + "&textFormat=plainText&maxResults=" + maxResults + "&fields=nextPageToken,items(id,replies)" + pageToken + key;
                    needsVideoDetails = false;
                    isChart = false;
                }

                //video comments
                else if (query.type == 30) {
                    url = AppSectionsState.getApiBase() + "/youtube/v3/commentThreads?part=snippet&videoId=" + query.videoId + "&textFormat=plainText&maxResults=" + maxResults + "&fields=nextPageToken,items(id,snippet(topLevelComment(id,snippet(textDisplay,authorDisplayName,authorProfileImageUrl,likeCount,publishedAt)),canReply,totalReplyCount,isPublic))" + pageToken + key;
                    needsVideoDetails = false;
                    isChart = false;
                }

                //related videos
                else if (query.type == 32) {
                    url = AppSectionsState.getApiBase() + "/youtube/v3/search?part=snippet&relatedToVideoId=" + query.videoId + "&type=video&maxResults=" + maxResults + "&fields=nextPageToken,pageInfo(totalResults),items(id(videoId),snippet(publishedAt,channelId,title,thumbnails,channelTitle))" + pageToken + key;
                    needsVideoDetails = true;
                    isChart = false;
                }

                //video details
                else if (query.type == 33) {
                    // Video details take the video id as a filter. A page token is appended only
                    // for a next page.
                    url = AppSectionsState.getApiBase() + "/youtube/v3/videos?part=snippet,contentDetails,statistics,status&id=" + query.videoId + "&fields=items(id,snippet(publishedAt,title,channelId,description,thumbnails,channelTitle),contentDetails(duration),statistics(viewCount,likeCount,dislikeCount),status)" + pageToken + key;
                    needsVideoDetails = false;
                    isChart = false;
                }

                else {
                    url = "";
                    needsVideoDetails = false;
                    isChart = false;
                }

                ChannelJsonCodec.FeedQuery new_query = ChannelJsonCodec.request(url, query);

                new_feed = new ChannelJsonCodec.FeedPage();
                // Every parse branch below, except type 12, replaces new_feed with the parser's
                // page. The status code and the raw query set here survive only for type 12 and
                // for unmatched types.
                new_feed.statusCode = new_query != null ? new_query.statusCode : -1;

                if (isPageLoad) {
                    new_feed.query = new_query;
                }

                String cacheKey;

                // Each branch pairs a parser with the cache key startLoad looks up for the same
                // type. A renamed key on one side stops cache hits.
                if (query.type == 1) {
                    new_feed = ChannelJsonCodec.parseVideos(context, new_query, page, result != null ? result.videoIds : null);
                    cacheKey = "category_" + query.videoCategoryId;
                }
                else if (query.type == 2 || query.type == 7 || query.type == 6) {
                    new_feed = ChannelJsonCodec.parseSearch(new_query, page, false, result != null ? result.videoIds : null, result != null ? result.channelIds : null, result != null ? result.playlistIds : null);
                    cacheKey = null;
                }
                else if (query.type == 9) {
                    new_feed = ChannelJsonCodec.parseChannels(context, new_query, page, result != null ? result.channelIds : null);
                    cacheKey = "channels_cat_" + query.channelCategoryId;
                }
                else if (query.type == 10) {
                    new_feed = ChannelJsonCodec.parsePlaylists(new_query, page, result != null ? result.playlistIds : null, false);
                    cacheKey = "channel_pls_" + query.channelId;
                }
                else if (query.type == 4) {
                    cacheKey = "playlist_itm_" + query.playlistId;
                    new_feed = ChannelJsonCodec.parsePlaylistItems(new_query, page, result != null ? result.videoIds : null, query.playlistId);
                }
                else if (query.type == 5) {
                    new_feed = ChannelJsonCodec.parseVideos(context, new_query, page, result != null ? result.videoIds : null);
                    cacheKey = "home_chart";
                }
                else if (query.type == 12) {
                    cacheKey = "channel_det_" + query.channelId;
                    new_feed.items = ChannelJsonCodec.parseChannels(context, new_query, null, null).items;
                }
                else if (query.type == 13) {
                    cacheKey = "channel_brn_" + query.channelId;
                    new_feed = ChannelJsonCodec.parseBranding(context, new_query);
                }
                else if (query.type == 8) {
                    cacheKey = "playlists_" + query.playlistId;
                    new_feed = ChannelJsonCodec.parsePlaylists(new_query, page, result != null ? result.playlistIds : null, false);
                }
                else if (query.type == 14) {
                    cacheKey = "channel_cme_" + query.channelId;
                    new_feed = ChannelJsonCodec.parseSearch(new_query, page, false, result != null ? result.videoIds : null, result != null ? result.channelIds : null, result != null ? result.playlistIds : null);
                }
                else if (query.type == 15) {
                    cacheKey = "channel_tra_" + query.channelId;
                    // The byte arguments to parseActivities match those in parseCachedFeed, so a
                    // cached page is filtered the same way as a fresh one.
                    new_feed = ChannelJsonCodec.parseActivities(context, new_query, null, (byte) 11);
                }
                else if (query.type == 16) {
                    cacheKey = "channel_trl_" + query.channelId;
                    new_feed = ChannelJsonCodec.parseActivities(context, new_query, null, (byte) 5);
                }
                else if (query.type == 17) {
                    cacheKey = "channel_liv_" + query.channelId;
                    new_feed = ChannelJsonCodec.parseSearch(new_query, page, true, result != null ? result.videoIds : null, result != null ? result.channelIds : null, result != null ? result.playlistIds : null);
                }
                else if (query.type == 18) {
                    cacheKey = "channel_pup_" + query.channelId;
                    new_feed = ChannelJsonCodec.parseSearch(new_query, page, false, result != null ? result.videoIds : null, result != null ? result.channelIds : null, result != null ? result.playlistIds : null);
                }
                else if (query.type == 19) {
                    cacheKey = "channel_ppl_" + query.channelId;
                    new_feed = ChannelJsonCodec.parsePlaylists(new_query, page, result != null ? result.playlistIds : null, false);
                }
                else if (query.type == 20 || query.type == 22 || query.type == 23) {
                    cacheKey = "channel_pvd_" + query.channelId;
                    new_feed = ChannelJsonCodec.parseSearch(new_query, page, false, result != null ? result.videoIds : null, result != null ? result.channelIds : null, result != null ? result.playlistIds : null);
                }
                else if (query.type == 21) {
                    cacheKey = "channel_acs_" + query.channelId;
                    new_feed = ChannelJsonCodec.parseActivities(context, new_query, null, (byte) 0);
                }
                else if (query.type == 24) {
                    cacheKey = "channel_sec_" + query.channelId;
                    new_feed = ChannelJsonCodec.parseChannelSections(new_query);
                }
                else if (query.type == 25) {
                    cacheKey = "channel_sub_" + query.channelId;
                    new_feed = ChannelJsonCodec.parseSubscriptions(context, page, new_query);
                }
                else if (query.type == 26) {
                    cacheKey = "channel_upc_" + query.channelId;
                    new_feed = ChannelJsonCodec.parseSearch(new_query, page, false, result != null ? result.videoIds : null, result != null ? result.channelIds : null, result != null ? result.playlistIds : null);
                }
                else if (query.type == 27) {
                    cacheKey = "channel_act_" + query.channelId;
                    // Only type 27 passes the previous page's activities, so its next pages build
                    // on the earlier list.
                    new_feed = ChannelJsonCodec.parseActivities(context, new_query, page != null ? page.activities : null, (byte) 0);
                }
                else if (query.type == 28) {
                    cacheKey = "channel_upl_" + query.playlistId;
                    new_feed = ChannelJsonCodec.parsePlaylistItems(new_query, page, result != null ? result.videoIds : null, null);
                }
                else if (query.type == 29) {
                    cacheKey = "channel_com_" + query.channelId;
                    new_feed = ChannelJsonCodec.parseComments(new_query, page);
                }
                else if (query.type == 30) {
                    cacheKey = "video_com_" + query.videoId;
                    new_feed = ChannelJsonCodec.parseComments(new_query, page);
                }
                else if (query.type == 31) {
                    // Comment replies are never cached, and parseCachedFeed has no branch for
                    // type 31.
                    new_feed = ChannelJsonCodec.parseComments(new_query, page);
                    cacheKey = null;
                }
                else if (query.type == 32) {
                    cacheKey = "video_rel_" + query.videoId;
                    new_feed = ChannelJsonCodec.parseSearch(new_query, page, false, result != null ? result.videoIds : null, result != null ? result.channelIds : null, result != null ? result.playlistIds : null);
                }
                else if (query.type == 33) {
                    cacheKey = "video_det_" + query.videoId;
                    new_feed = ChannelJsonCodec.parseVideos(context, new_query, null, result != null ? result.videoIds : null);
                }
                else {
                    cacheKey = null;
                }

                new_feed.needsVideoDetails = needsVideoDetails;
                // The details key is the feed key with an "ext_" prefix. For example, "home_chart"
                // gives "ext_home_chart", and a null cacheKey gives "ext_null".
                new_feed.detailsCacheKey = "ext_" + cacheKey;
                query.detailsCacheKey = new_feed.detailsCacheKey;
                // These flags are saved on the query so they travel with it into the cached JSON.
                // CacheReadTask and CacheFetchTask read them back to decide whether to merge
                // stored details.
                query.hasVideoDetails = needsVideoDetails;

                //store the first page response
                if (!query.isNextPage && cacheKey != null && cache != null) {

                    // This repeats the summary rule of startLoad. A page of three or fewer results
                    // goes under "sum_" plus the key, so that full and summary pages never
                    // overwrite each other.
                    boolean isSummary = false;

                    try {
                        if (Integer.parseInt(maxResults) <= 3) {
                            isSummary = true;
                        }
                    }
                    catch (Exception e) {

                    }

                    // The raw response wrapper is stored, not the parsed page. parseCachedFeed
                    // parses it again on each cache read, so that read applies the favourite ids
                    // current at the time.
                    cache.putString(isSummary ? "sum_" + cacheKey : cacheKey, ChannelJsonCodec.toJson(new_query), isChart ? -1L : -3L);
                }

                // The cache is attached to the page so that loadCallback.onSuccess can hand
                // page.cache to deliverResult, and a details step reached through it can write to
                // the same store.
                new_feed.cache = cache;
            }

            return new_feed;
    }

    //==END API======================================================

    //==LOADERS======================================================

    private void deliverResult(CacheStore newCache, ChannelJsonCodec.FeedQuery newQuery, ChannelJsonCodec.FeedPage newFeed, boolean success) {

        //on error clear the cache and retry
        if (success && newFeed == null) {
            // success is true only for cache reads. A null feed there means the cached entry was
            // missing or unreadable, so the files are cleared and the query is fetched again over
            // the network.
            clearCache(context);

            // The retry uses the shared query and this.feed. It always goes to the network,
            // whatever isCached says, so one failed cache read cannot loop.
            NetworkFetchTask task = new NetworkFetchTask(context, handler != null ? handler : new android.os.Handler(), this.query, this.feed, this.maxResults, loadCallback);

            if (executor != null) {
                executor.execute(task);
            }
            else {
                ExecutorService new_executor = Executors.newSingleThreadExecutor();
                new_executor.execute(task);
                new_executor.shutdown();
            }
        }
        else if (newFeed != null && newQuery != null && (success || (newFeed.statusCode > 199 && newFeed.statusCode < 300))) {

            //certain feeds get their video details from an additional video details call
            if (newFeed.needsVideoDetails) {

                // The flag is cleared first. This branch is reached for a cache page, or for a
                // network page whose status code is between 200 and 299.
                newFeed.needsVideoDetails = false;

                LoadResult r = new LoadResult();

                // For a next page this key is still the first page's "ext_" key. Whether it is
                // written depends on what loadVideoDetails returns in the result.
                r.cacheKey = newFeed.detailsCacheKey;
                r.query = newQuery;
                r.feed = newFeed;
                r.cache = newCache;

                // The details result does not come back through deliverResult. pageCallback hands
                // it to onDetailsResult, which passes the merged feed to listener.onLoaded, or
                // calls onFailure for null.
                RefreshTask task = new RefreshTask(context, handler != null ? handler : new android.os.Handler(), r, pageCallback, maxResults);

                if (executor != null) {
                    executor.execute(task);
                }
                else {
                    ExecutorService new_executor = Executors.newSingleThreadExecutor();
                    new_executor.execute(task);
                    new_executor.shutdown();
                }
            }

            else {
                // loadedAt is stamped only for pages delivered here. Pages that went through the
                // details step reach the listener through onDetailsResult without it.
                newFeed.loadedAt = System.currentTimeMillis();

                if (listener != null) {
                    listener.onLoaded(newFeed);
                }
            }

        }
        else {
            // Reached for a network failure, or for a network page whose status code is outside
            // 200 to 299. For example, -1 from a request that returned null, or 404, ends here.
            if (listener != null) {
                listener.onFailure();
            }
        }
    }

    /**
     * Runs loadVideoDetails on a worker thread and posts the result to pageCallback on the handler
     * thread. It is the second stage of the startLoad path for feeds that need video details.
     */
    private static final class RefreshTask implements Runnable {

        private final LoadResult result;
        private final PageCallback callback;
        private final String maxResults;
        private final Context context;
        private final android.os.Handler handler;

        public RefreshTask(Context context, android.os.Handler handler, LoadResult result, PageCallback callback, String maxResults) {

            this.context = context;
            this.handler = handler;
            this.result = result;
            this.callback = callback;
            this.maxResults = maxResults;
        }

        @Override
        public void run() {

            boolean foundError = false;

            // A missing context or result is reported as a null result, which onDetailsResult
            // turns into listener.onFailure.
            if (this.context == null || result == null) {
                foundError = true;
            }
            else {
                // This makes a blocking network request, so it must stay off the main thread. The
                // returned LoadResult holds the merged feed and the details query.
                final LoadResult loaded = YoutubeFeedLoader.loadVideoDetails(context, result.cache, result.query, result.feed, maxResults, true);

                if (loaded.cache != null && loaded.cacheKey != null && loaded.cacheKey.length() > 0) {

                    String json = ChannelJsonCodec.toJson(loaded.query);

                    loaded.cache.putString(loaded.cacheKey, json, -3L);
                }

                if (handler != null) {
                    // loaded is never null here, so onDetailsResult passes loaded.feed to the
                    // listener even when loadVideoDetails marked it failed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onLoaded(loaded);
                            }
                        }
                    });
                }
                else {
                    foundError = true;
                }
            }

            // Without a handler nothing is posted at all. deliverResult always supplies one, so in
            // practice this covers only the missing-input case.
            if (foundError && handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onLoaded(null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Carries the details stage result from RefreshTask back into the loader instance through
     * pageCallback.
     */
    private interface PageCallback {
        void onLoaded(LoadResult result);
    }

    /**
     * Reads a cached first page on a worker thread and posts the page, or null, to reloadCallback
     * on the handler thread. It is the cache branch of startLoad.
     */
    private static final class CacheFetchTask implements Runnable {

        private final Context context;
        private final CacheStore cache;
        private final ChannelJsonCodec.FeedQuery query;
        private final ChannelJsonCodec.FavouriteIds favouriteIds;
        /**
         * A field rather than a local, because the posted Runnable reads it after run() has
         * assigned it.
         */
        private ChannelJsonCodec.FeedQuery resolvedQuery;
        private final android.os.Handler handler;
        private final ReloadCallback callback;
        private final String cacheKey;

        public CacheFetchTask(Context context, FetchRequest request, android.os.Handler handler, ReloadCallback callback) {

            this.context = context;
            this.query = request.query;
            this.cache = request.cache;
            this.favouriteIds = request.favouriteIds;
            this.cacheKey = request.cacheKey;

            this.handler = handler;

            this.callback = callback;
        }

        @Override
        public void run() {
            boolean foundError = false;

            // Missing inputs are treated like a cache miss. They lead to the clear-and-retry path
            // in deliverResult.
            if (this.context == null || cache == null || cacheKey == null) {
                foundError = true;
            }
            else {
               // The same read and parse as CacheReadTask, but the outcome is posted to the
               // handler instead of being reported on the worker thread.
               String json = cache.getString(cacheKey, true);

                if (json != null) {
                    resolvedQuery = ChannelJsonCodec.fromJson(json);

                    if (resolvedQuery != null) {
                        final ChannelJsonCodec.FeedPage page = YoutubeFeedLoader.parseCachedFeed(context, resolvedQuery, favouriteIds);

                        if (page != null) {

                            if (resolvedQuery.hasVideoDetails && cache.getString(resolvedQuery.detailsCacheKey, true) != null) {

                                ChannelJsonCodec.FeedQuery videoCache = ChannelJsonCodec.fromJson(cache.getString(resolvedQuery.detailsCacheKey, true));

                                if (videoCache != null) {
                                    try {
                                        JSONObject root = new JSONObject(videoCache.response);

                                        JSONArray arr = root.getJSONArray("items");

                                        page.items = mergeVideoDetails(context, page.items, arr);
                                    } catch (JSONException e) {

                                    }
                                }
                            }

                            // On success, the query decoded from the cache is reported, not the
                            // query built by startLoad. deliverResult then works with that decoded
                            // copy.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onReloaded(cache, resolvedQuery, page);
                                        }
                                    }
                                });
                            } else {
                                foundError = true;
                            }
                        }
                        else {
                            foundError = true;
                        }
                    }
                    else {
                        foundError = true;
                    }
                }
                else {
                    foundError = true;
                }
            }

            //on error clear the cache and report the original query
            if (foundError && handler != null) {

                // The youtube_ files are cleared before reporting, and deliverResult clears them
                // again before its retry.
                if (this.context != null) {
                    clearCache(context);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            // The query from startLoad is reported with a null page. deliverResult
                            // sees success true with a null feed and starts a network fetch.
                            callback.onReloaded(cache, query, null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Fetches the query over the network on a worker thread and posts the page or the failure to
     * loadCallback on the handler thread. It is used by startLoad and by the retry in
     * deliverResult.
     */
    private static final class NetworkFetchTask implements Runnable {

        private final Context context;
        private final LoadCallback callback;
        private final ChannelJsonCodec.FeedQuery query;
        private final ChannelJsonCodec.FeedPage feed;
        private final String maxResults;
        private final android.os.Handler handler;

        public NetworkFetchTask(Context context, android.os.Handler handler, ChannelJsonCodec.FeedQuery query, ChannelJsonCodec.FeedPage feed, String maxResults, LoadCallback callback) {
            this.context = context;
            this.callback = callback;
            this.handler = handler;
            this.query = query;
            this.feed = feed;
            this.maxResults = maxResults;
        }

        @Override
        public void run() {
            boolean foundError = false;

            if (context == null || query == null) {
                foundError = true;
            }
            else {
                // The cache and favourite ids are read from the query, where startLoad attached
                // them. A query without them fetches with no cache writes and no favourite marks.
                final ChannelJsonCodec.FeedPage page = YoutubeFeedLoader.fetchFeed(context, query.cache, query, feed, maxResults, query.favouriteIds);

                if (page != null) {

                    // This overwrites the page's status code with the one held on the query object
                    // passed to the request. deliverResult then checks it for the 200 to 299
                    // range.
                    page.statusCode = query.statusCode;

                    //flip the thread via the handler
                    if (handler != null) {

                        // Posting moves delivery onto the handler's thread, so deliverResult and
                        // the Listener run there and not on the executor thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onSuccess(query, page);
                                }
                            }
                        });
                    } else {
                        foundError = true;
                    }
                }
                else {
                    foundError = true;
                }
            }

            //report the failure on the handler thread
            if (foundError && handler != null) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            // The query is passed back, but loadCallback ignores everything except
                            // the failure itself and calls listener.onFailure through
                            // deliverResult.
                            callback.onFailure(query);
                        }
                    }
                });
            }
        }
    }

    /**
     * Network outcome of NetworkFetchTask. Both methods funnel into deliverResult with success
     * false.
     */
    private interface LoadCallback {
        void onFailure(ChannelJsonCodec.FeedQuery query);
        void onSuccess(ChannelJsonCodec.FeedQuery query, ChannelJsonCodec.FeedPage page);
    }

    /**
     * Cache outcome of CacheFetchTask. A null newFeed means the read failed and triggers the
     * network retry.
     */
    private interface ReloadCallback {
        void onReloaded(CacheStore newCache, ChannelJsonCodec.FeedQuery newQuery, ChannelJsonCodec.FeedPage newFeed);
    }

    /**
     * Result of the details stage. loadVideoDetails fills only query and feed, and leaves cacheKey
     * and cache null.
     */
    private static final class LoadResult {
        ChannelJsonCodec.FeedQuery query;
        ChannelJsonCodec.FeedPage feed;
        String cacheKey;
        CacheStore cache;
    }

    //determines if we should make additional video details feed call.
    private static LoadResult loadVideoDetails(Context context, CacheStore cache, ChannelJsonCodec.FeedQuery query, ChannelJsonCodec.FeedPage feed, String maxResults, boolean addToCache) {

        // Gets durations and statistics for video items (type 3) that have no details yet, in one
        // videos request, and merges them into feed.items. An error object, malformed JSON or a
        // null response sets feed.failed. With a null feed or an empty item array, query in the
        // result stays null. When no item needs details, it holds the query passed in.
        LoadResult result = new LoadResult();

        // With a null feed or null items nothing is requested, and the result holds the same feed
        // with a null query.
        if (feed != null && feed.items != null) {

            int length = feed.items.length;
            String videoIds = "";

            if (length > 0) {

                //collect the video ids required for video detail query
                ArrayList<String> ids = new ArrayList<String>();

                for (int i = 0; i < length; i++) {
                    // Only items of type 3 that have not been merged before are collected. Items
                    // already holding details are never requested twice.
                    if (feed.items[i].type == 3 && !feed.items[i].hasDetails) {
                        ids.add(feed.items[i].videoId);
                    }
                }

                //create the final string query for video details
                length = ids.size();

                if (length > 0) {
                    // Ids are joined with commas and no trailing separator. For example, v1, v2
                    // and v3 give "v1,v2,v3", sent in a single videos request.
                    for (int i = 0; i < length - 1; i++) {
                        videoIds += ids.get(i) + ",";
                    }

                    videoIds += ids.get(length - 1);

                    if (videoIds.length() > 0) {

                        String apiKey = AppSectionsState.getApiKey();

                        // The codes are normalised again, because a query may reach here without
                        // having gone through fetchFeed.
                        query.regionCode = LocaleCodes.toSupportedRegion(query.regionCode);
                        query.languageCode = LocaleCodes.toSupportedLanguage(query.languageCode);

                        String key = "&key=" + apiKey + "&regionCode=" + query.regionCode + "&hl=" + query.languageCode;

                        //load the details for the loaded videos in the feed
                        final String url = AppSectionsState.getApiBase() + "/youtube/v3/videos?part=id,contentDetails,statistics&id=" + videoIds + "&maxResults=" + maxResults + "&fields=items(id,contentDetails(duration),statistics(viewCount,likeCount,dislikeCount))" + key;

                        // The details response replaces the feed query in the result. Callers that
                        // store result.query store the details body.
                        result.query = ChannelJsonCodec.request(url, query);

                        //set the video details and re-save the feed
                        if (result.query != null && result.query.response != null) {
                            try {
                                final JSONObject root = new JSONObject(result.query.response);

                                // A response carrying "error" sets hasError. PageLoadTask then
                                // reports it through onLoadFailed instead of onYoutubeLoaded.
                                if (root.has("error")) {
                                    feed.failed = true;
                                } else {
                                    if (addToCache && cache != null && !query.isNextPage) {
                                        // The details response of a first page is stored under
                                        // feed.detailsCacheKey before merging. A later cache read
                                        // can then merge it without a request.
                                        cache.putString(feed.detailsCacheKey, ChannelJsonCodec.toJson(result.query), -3L);
                                    }

                                    //merge the new items with the original items
                                    JSONArray arr = root.getJSONArray("items");

                                    feed.items = mergeVideoDetails(context, feed.items, arr);
                                }
                            } catch (JSONException e) {
                                // Malformed JSON marks the feed failed. Items merged before the
                                // exception keep their details.
                                feed.failed = true;
                            }
                        } else {
                            // A null query or null response from the request is treated as a
                            // failure of the whole details step.
                            feed.failed = true;
                        }
                    }
                    else {
                        result.query = query;
                    }
                }
                else {
                    // When no item needs details, the original query is returned, so callers still
                    // get a usable query.
                    result.query = query;
                }
            }
        }

        // The feed is always returned, even when marked failed, so callers must check feed.failed.
        result.feed = feed;
        return result;
    }

    //merge the new items with the original items
    private static ChannelJsonCodec.VideoItem[] mergeVideoDetails(Context context, ChannelJsonCodec.VideoItem[] items, JSONArray arr) {

        // Each element of the details array is matched to items by videoId. Array elements that
        // match no item are skipped.
        int arrLength = arr.length();
        int length = items.length;

        for (int i = 0; i < arrLength; i++) {

            try {
                JSONObject obj = arr.getJSONObject(i);

                //grab json object with item data
                String videoId = null;

                if (obj.has("id")) {
                    videoId = obj.getString("id");
                }

                JSONObject details = null;
                JSONObject stats = null;

                if (videoId != null) {

                    int index = -1;

                    //update the matching video details in the original array of items
                    for (int j = 0; j < length; j++) {

                        // The search does not stop at the first match, so with duplicate ids only
                        // the last matching item receives the details.
                        if (items[j].videoId != null && items[j].videoId.equals(videoId)) {
                            index = j;
                        }
                    }

                    if (index >= 0) {

                        if (obj.has("contentDetails")) {
                            details = obj.getJSONObject("contentDetails");
                        }

                        if (details != null) {
                            // Duration is formatted through ChannelJsonCodec.formatDuration. A
                            // contentDetails object without a duration sets an empty string.
                            items[index].duration = details.has("duration") ? ChannelJsonCodec.formatDuration(details.getString("duration")) : "";
                        }

                        if (obj.has("statistics")) {
                            stats = obj.getJSONObject("statistics");
                        }

                        if (stats != null) {
                            // Only the view count is formatted for display. The like and dislike
                            // counts are stored as the raw strings from the response, and a
                            // missing field becomes "".
                            items[index].viewCount = stats.has("viewCount") ? com.brivevio.tvlink.hqcp.model.JsonMapper.formatCount(context, stats.getString("viewCount"), (byte) 1) : "";
                            items[index].likeCount = stats.has("likeCount") ? stats.getString("likeCount") : "";
                            items[index].dislikeCount = stats.has("dislikeCount") ? stats.getString("dislikeCount") : "";
                        }

                        // Marking the item stops loadVideoDetails from requesting its details
                        // again on a later pass.
                        items[index].hasDetails = true;
                    }
                }
            } catch (JSONException e) {
                //stop merging at the first malformed item
                break;
            }
        }

        // The same array is updated in place and returned. Callers that assign the result get the
        // array they passed in.
        return items;
    }

    /**
     * Bundles what a cache read needs. CacheReadTask and CacheFetchTask both copy its fields in
     * their constructors.
     */
    private class FetchRequest {
        public String cacheKey;
        public ChannelJsonCodec.FeedQuery query;
        public CacheStore cache;
        public ChannelJsonCodec.FavouriteIds favouriteIds;
    }

    //parse the stored response of a cached query without a network call
    public static ChannelJsonCodec.FeedPage parseCachedFeed(Context context, ChannelJsonCodec.FeedQuery query, ChannelJsonCodec.FavouriteIds result) {

        // Types without a branch, such as 0, 3, 11 and 31, return this empty page rather than
        // null. The caller's null check therefore catches only parser results.
        ChannelJsonCodec.FeedPage new_feed = new ChannelJsonCodec.FeedPage();

        //category chart
        if (query.type == 1) {
            // Every branch passes a null previous page. A cached entry is always parsed as a
            // standalone first page, matching how it was stored.
            new_feed = ChannelJsonCodec.parseVideos(context, query, null, result != null ? result.videoIds : null);

        } else if (query.type == 2 || query.type == 7 || query.type == 6) {
            new_feed = ChannelJsonCodec.parseSearch(query, null, false, result != null ? result.videoIds : null, result != null ? result.channelIds : null, result != null ? result.playlistIds : null);

        } else if (query.type == 9) {
            new_feed = ChannelJsonCodec.parseChannels(context, query, null, result != null ? result.channelIds : null);

        } else if (query.type == 10) {
            new_feed = ChannelJsonCodec.parsePlaylists(query, null, result != null ? result.playlistIds : null, false);

        //load first playlist page
        } else if (query.type == 4) {
            new_feed = ChannelJsonCodec.parsePlaylistItems(query, null, result != null ? result.videoIds : null, query.playlistId);

        } else if (query.type == 5) {
            new_feed = ChannelJsonCodec.parseVideos(context, query, null, result != null ? result.videoIds : null);

        } else if (query.type == 12) {
            // Type 12 keeps this FeedPage and copies only the channel items into it, the same as
            // the network branch.
            new_feed.items = ChannelJsonCodec.parseChannels(context, query, null, null).items;

        } else if (query.type == 13) {
            new_feed = ChannelJsonCodec.parseBranding(context, query);

        } else if (query.type == 8) {
            new_feed = ChannelJsonCodec.parsePlaylists(query, null, result != null ? result.playlistIds : null, false);

        } else if (query.type == 14) {
            new_feed = ChannelJsonCodec.parseSearch(query, null, false, result != null ? result.videoIds : null, result != null ? result.channelIds : null, result != null ? result.playlistIds : null);

        } else if (query.type == 15) {
            new_feed = ChannelJsonCodec.parseActivities(context, query, null, (byte) 11);

        } else if (query.type == 16) {
            new_feed = ChannelJsonCodec.parseActivities(context, query, null, (byte) 5);

        } else if (query.type == 17) {
            new_feed = ChannelJsonCodec.parseSearch(query, null, true, result != null ? result.videoIds : null, result != null ? result.channelIds : null, result != null ? result.playlistIds : null);

        } else if (query.type == 18) {
            new_feed = ChannelJsonCodec.parseSearch(query, null, false, result != null ? result.videoIds : null, result != null ? result.channelIds : null, result != null ? result.playlistIds : null);

        } else if (query.type == 19) {
            new_feed = ChannelJsonCodec.parsePlaylists(query, null, result != null ? result.playlistIds : null, false);

        } else if (query.type == 20 || query.type == 22 || query.type == 23) {
            new_feed = ChannelJsonCodec.parseSearch(query, null, false, result != null ? result.videoIds : null, result != null ? result.channelIds : null, result != null ? result.playlistIds : null);

        } else if (query.type == 21) {
            new_feed = ChannelJsonCodec.parseActivities(context, query, null, (byte) 0);

        } else if (query.type == 24) {
            new_feed = ChannelJsonCodec.parseChannelSections(query);

        } else if (query.type == 25) {
            new_feed = ChannelJsonCodec.parseSubscriptions(context, null, query);

        } else if (query.type == 26) {
            new_feed = ChannelJsonCodec.parseSearch(query, null, false, result != null ? result.videoIds : null, result != null ? result.channelIds : null, result != null ? result.playlistIds : null);

        } else if (query.type == 27) {
            // Unlike the network branch for type 27, no earlier activities are passed here,
            // because cached entries are first pages only.
            new_feed = ChannelJsonCodec.parseActivities(context, query, null, (byte) 0);

        //look up the videos from the channel upload video feed
        } else if (query.type == 28) {
            new_feed = ChannelJsonCodec.parsePlaylistItems(query, null, result != null ? result.videoIds : null, null);

        } else if (query.type == 29) {
            new_feed = ChannelJsonCodec.parseComments(query, null);

        } else if (query.type == 30) {
            new_feed = ChannelJsonCodec.parseComments(query, null);

        } else if (query.type == 32) {
            new_feed = ChannelJsonCodec.parseSearch(query, null, false, result != null ? result.videoIds : null, result != null ? result.channelIds : null, result != null ? result.playlistIds : null);

        } else if (query.type == 33) {
            new_feed = ChannelJsonCodec.parseVideos(context, query, null, result != null ? result.videoIds : null);
        }

        return new_feed;
    }

    /**
     * The final step for feeds that went through RefreshTask. A non-null result is delivered even
     * if its feed was marked failed.
     */
    private void onDetailsResult(LoadResult results) {

        if (listener != null) {
            if (results != null) {
                listener.onLoaded(results.feed);
            }
            else {
                listener.onFailure();
            }
        }
    }

    /**
     * Network results enter deliverResult with success false. Only a page whose status code is
     * between 200 and 299 reaches the listener.
     */
    private final LoadCallback loadCallback = new LoadCallback() {
        @Override
        public void onSuccess(ChannelJsonCodec.FeedQuery query,
                              ChannelJsonCodec.FeedPage page) {
            // page.cache was set by fetchFeed. It is passed on so a following details step targets
            // the same store.
            deliverResult(page.cache, query, page, false);
        }

        @Override
        public void onFailure(ChannelJsonCodec.FeedQuery query) {
            deliverResult(null, query, null, false);
        }
    };

    /**
     * Cache results enter with success true. A page is accepted without any status check, and a
     * null page triggers the network retry.
     */
    private final ReloadCallback reloadCallback = new ReloadCallback() {
        @Override
        public void onReloaded(CacheStore newCache, ChannelJsonCodec.FeedQuery newQuery, ChannelJsonCodec.FeedPage newFeed) {
            deliverResult(newCache, newQuery, newFeed, true);
        }
    };

    /**
     * Bridges RefreshTask's static context back to this instance, so that onDetailsResult can
     * reach the listener.
     */
    private final PageCallback pageCallback = new PageCallback() {
        @Override
        public void onLoaded(LoadResult result) {
            onDetailsResult(result);
        }
    };

    //==END LOADERS==================================================
}
