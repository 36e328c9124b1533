/*
 * Sends the HTTP requests of the YouTube Data API screens, turns their JSON responses into the
 * model objects the lists show, and stores queries and channel screens as JSON for the cache. A
 * request fills a FeedQuery (public) or an ApiResponse (signed in) with the body and status code;
 * parseFeedQuery turns an ApiResponse into a FeedQuery, so every feed parser takes the same input.
 * Each feed parser reads the root object through root, walks its items array, builds one item per
 * usable entry, and joins the result after the previous page's entries. The codec keeps no mutable
 * state; its pattern and name tables are constants, and a parser only works once the query's
 * response is set.
 */
package com.brivevio.tvlink.youtube.api;

import android.content.Context;

import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.util.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The YouTube Data API's model classes and their JSON codec: the HTTP calls, the parsers that turn
 * a response into a FeedPage, and the JSON the loaders keep in the cache.
 * <p/>
 * A parser given the previous page of a feed returns that page's entries followed by the new ones,
 * so a list adapter can show the whole feed from the page it gets.
 */
public final class ChannelJsonCodec {

    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private ChannelJsonCodec() { }

    /**
     * One entry of an activity feed: what a channel did (activityType 1-11) with which resource
     * (type 1 channel, 2 media, 3 video).<br/>
     * activityType: 1 bulletin, 2 channel item, 3 comment, 4 favourite, 5 like, 6 playlist item,
     * 7 recommendation, 8 social, 9 subscription, 10 upload, 11 liked playlist.<br/>
     * feedType: the channel section type whose title the entry shows (0 keeps its own title).
     */
    public static class ActivityItem {
        public byte activityType;
        public byte type;
        public byte feedType;
        public String title;
        public String description;
        public String channelName;
        public String channelId;
        public String videoId;
        public String playlistId;
        public String playlistItemId;
        public String defaultThumb;
        public String mediumThumb;
        public String largeThumb;
        public boolean isLoadingTag;
    }

    /**
     * A video, channel or playlist of a feed.<br/>
     * hasDetails: the duration and statistics are in.<br/>
     * uploadsPlaylistId: a channel's uploads playlist.<br/>
     * account: a channel's branding (parseBranding).
     */
    public static class VideoItem extends JsonMapper.VideoItem {
        /**
         * Set only by readDetails when contentDetails has a duration; statistics alone leave it
         * false.
         */
        public boolean hasDetails;
        public String uploadsPlaylistId;
        public JsonMapper.ChannelInfo account;
    }

    /**
     * One page of a feed, with the entries of the pages before it.<br/>
     * items: videos, channels and playlists; activities: activity entries; comments: comment
     * threads or replies; primaryItems: channel sections.<br/>
     * failed: the request or its response failed; needsVideoDetails: the videos still need a
     * details request, whose response is cached under detailsCacheKey.
     */
    public static class FeedPage {
        public VideoItem[] items;
        public ActivityItem[] activities;
        public JsonMapper.Comment[] comments;
        public JsonMapper.Section[] primaryItems;
        /**
         * Copied from the response root by root; null on the last page or when the response
         * failed.
         */
        public String nextPageToken;
        public FeedQuery query;
        public boolean failed;
        public boolean needsVideoDetails;
        public String detailsCacheKey;
        /**
         * Copied from the query only when a response body exists; stays 0 otherwise.
         */
        public int statusCode;
        public com.brivevio.tvlink.cache.CacheStore cache;
        public long loadedAt;
    }

    /**
     * A public feed request (YoutubeFeedLoader) and, once sent, its response and status code.
     * cache and favouriteIds are handed on to the loader's tasks and are not stored by toJson.
     */
    public static class FeedQuery {
        public byte type;
        public boolean isNextPage;
        public String pageToken;
        public boolean isCached;
        public String cacheKey;
        public String channelCategoryId;
        public String channelId;
        public String playlistId;
        public String videoId;
        public String commentId;
        public String searchQuery;
        public String videoCategoryId;
        public String regionCode;
        public String languageCode;
        public boolean hasVideoDetails;
        public String detailsCacheKey;
        public boolean isRelatedSearch;
        public String relatedVideoId;
        /**
         * The raw JSON body; the parsers read nothing else from the query to build a page.
         */
        public String response;
        /**
         * Set to -1 by request when no response came at all.
         */
        public int statusCode;
        public com.brivevio.tvlink.cache.CacheStore cache;
        public FavouriteIds favouriteIds;
    }

    /**
     * The ids (record paths) of the favourite playlists, channels and videos, which the parsers
     * mark as favourites.
     */
    public static class FavouriteIds {
        public String[] playlistIds;
        public String[] channelIds;
        public String[] videoIds;
    }

    /**
     * The channel shown by the channel screen: its branding, the feed of its home page, and that
     * feed's sections or activities.
     */
    public static class AppSettings {
        public JsonMapper.ChannelInfo channel;
        public FeedPage feed;
        public JsonMapper.Section[] primaryItems;
        public ActivityItem[] secondaryItems;
    }

    /**
     * The signed-in account's profile.
     */
    public static class AccountInfo {
        public String displayName;
        public String imageUrl;
        public String email;
    }

    /**
     * A signed-in feed request (YouTubeFeedLoader), and the response of a request sent with a token.
     */
    public static class ApiResponse {
        public byte feedType;
        public boolean hasPageToken;
        public String pageToken;
        public String playlistId;
        public String regionCode;
        public String language;
        public FavouriteIds favouriteIds;
        public String body;
        public int responseCode;
    }

    /**
     * The start-up data of the YouTube screens: video categories and guide categories (first id,
     * second title).
     */
    public static class HomeData {
        public JsonMapper.TextPair[] categories;
        public JsonMapper.TextPair[] guideCategories;
    }

    /**
     * The playlist ids gathered from every section of a channel by parseSectionPlaylists, in
     * section order and with duplicates kept.
     */
    public static class SectionPlaylists {
        public String[] playlistIds;
    }

    /**
     * One category read by parseCategories; id or title is null when the entry lacks it.
     */
    public static class CategoryEntry {
        public String id;
        public String title;
    }

    //==HTTP==========================================================

    /**
     * GETs a public feed. The response and status code are set on the query, which is returned;
     * null when no response came.
     */
    public static FeedQuery request(String url, FeedQuery query) {
        // A null response from send means a connection or I/O failure, not an HTTP error status.
        ApiResponse response = send("GET", url, null, null);
        // -1 marks "no response" so it can't be mistaken for a real HTTP status.
        query.statusCode = (response != null) ? response.responseCode : -1;
        query.response = (response != null) ? response.body : null;
        return (response != null) ? query : null;
    }

    /**
     * GETs with the access token (none when null). The body and status code are set on the request,
     * which is returned; null when no response came.
     */
    public static ApiResponse execute(String url, ApiResponse request, String token) {
        // The token goes into a Bearer Authorization header in send; a null token sends the
        // request without one.
        ApiResponse response = send("GET", url, null, token);
        if (response == null) {
            return null;
        }
        // The caller's request object is filled and returned, so its feed fields travel on with
        // the response.
        request.body = response.body;
        request.responseCode = response.responseCode;
        return request;
    }

    /**
     * POSTs an insert or a rating (body may be null).
     */
    public static ApiResponse requestInsert(String url, String body, String token) {
        // A POST always writes a body, an empty one when body is null, as send treats POST apart
        // from the other methods.
        return send("POST", url, body, token);
    }

    /**
     * PUTs an update.
     */
    public static ApiResponse requestUpdate(String url, String body, String token) {
        return send("PUT", url, body, token);
    }

    /**
     * A DELETE with no body, so send opens no output stream.
     */
    public static ApiResponse requestDelete(String url, String token) {
        return send("DELETE", url, null, token);
    }

    /**
     * A DELETE that carries a JSON body; send writes it because it isn't null.
     */
    public static ApiResponse requestDelete(String url, String body, String token) {
        return send("DELETE", url, body, token);
    }

    /**
     * Opens one connection per call and returns the status code with the body as UTF-8 text; any
     * exception (bad URL, timeout, I/O error) gives null, and the connection is always
     * disconnected in finally.
     */
    private static ApiResponse send(String method, String url, String body, String token) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // A connection must open within 15 seconds and each read must return within 30, or the
            // call fails and null is returned.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            // POST writes a body even when there is none, so the request carries an empty JSON
            // body rather than no output at all.
            if (body != null || method.equals("POST")) {
                // The body is encoded as UTF-8 to match the charset named in the Content-Type
                // header.
                byte[] bytes = (body != null ? body : "").getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            ApiResponse response = new ApiResponse();
            response.responseCode = connection.getResponseCode();
            // For 400 and above the body comes from the error stream, so an API error object is
            // still read; getErrorStream may give null, which leaves body null.
            InputStream in = response.responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop; each chunk of up
                // to 8192 bytes is appended.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    data.write(buffer, 0, n);
                }
                in.close();
                // Decoded as UTF-8 in one piece, so multi-byte characters split across chunks are
                // kept whole.
                response.body = data.toString("UTF-8");
            }
            return response;
        } catch (Exception e) {
            return null;
        } finally {
            // The connection is disconnected on success and failure alike, after the body has been
            // read or the exception caught.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    //==PARSERS=======================================================

    /**
     * The response's root object, or null (and page.failed) when there is none, it is no JSON or
     * it is an error.
     */
    private static JSONObject root(FeedQuery query, FeedPage page) {
        // Every parser passes its new page here first, so failure and the next page token are set
        // in one place.
        JSONObject root = null;
        // With no query or no body the status code is left at 0 and the page is marked failed
        // below.
        if (query != null && query.response != null) {
            page.statusCode = query.statusCode;
            try {
                root = new JSONObject(query.response);
            } catch (JSONException ignored) {
            }
        }
        // A body that isn't JSON, or an API error object such as {"error": {...}}, counts as a
        // failure; the parsers then get an empty items array.
        if (root == null || root.has("error")) {
            page.failed = true;
            return null;
        }
        // Read only from a good response; a failed page keeps a null token.
        page.nextPageToken = root.optString("nextPageToken", null);
        return root;
    }

    /**
     * Never returns null, so parsers can loop over the result without checks; a missing root or
     * missing items array gives an empty array.
     */
    private static JSONArray items(JSONObject root) {
        JSONArray items = (root != null) ? root.optJSONArray("items") : null;
        return (items != null) ? items : new JSONArray();
    }

    /**
     * Builds a new array holding the previous entries followed by the added ones; a null previous
     * array means a first page. type only supplies the array's element type.
     */
    private static <T> T[] join(T[] previous, ArrayList<T> added, T[] type) {
        ArrayList<T> all = new ArrayList<>();
        if (previous != null) {
            all.addAll(Arrays.asList(previous));
        }
        all.addAll(added);
        return all.toArray(type);
    }

    /**
     * Joins the items of the previous page, or starts afresh when there is none.
     */
    private static VideoItem[] join(FeedPage previous, ArrayList<VideoItem> added) {
        return join(previous != null ? previous.items : null, added, new VideoItem[0]);
    }

    /**
     * False when either the id list or the id is null, so an item without an id is never marked as
     * a favourite.
     */
    private static boolean contains(String[] ids, String id) {
        return ids != null && id != null && Arrays.asList(ids).contains(id);
    }

    /**
     * Title, description, channel, date and thumbnails of a snippet.
     */
    private static void readSnippet(JSONObject snippet, JsonMapper.VideoItem item) {
        if (snippet != null) {
            // Title, description and channel name are set to null when the snippet lacks them,
            // replacing any earlier value.
            item.title = snippet.optString("title", null);
            item.description = snippet.optString("description", null);
            // Unlike the other fields, channelId keeps the value already on the item when the
            // snippet has none.
            item.channelId = snippet.optString("channelId", item.channelId);
            item.channelName = snippet.optString("channelTitle", null);
            item.date = parseTimestamp(snippet);
            JSONObject thumbnails = snippet.optJSONObject("thumbnails");
            // Without a thumbnails object the three thumbnail fields are left as they were; a
            // missing size gives null.
            if (thumbnails != null) {
                item.defaultThumb = thumbnail(thumbnails, "default");
                item.mediumThumb = thumbnail(thumbnails, "medium");
                item.largeThumb = thumbnail(thumbnails, "high");
            }
        }
    }

    /**
     * Returns the url of one thumbnail size, or null when the size or its url is absent.
     */
    private static String thumbnail(JSONObject thumbnails, String size) {
        JSONObject thumbnail = thumbnails.optJSONObject(size);
        return (thumbnail != null) ? thumbnail.optString("url", null) : null;
    }

    /**
     * The duration, view, like and dislike counts of a video resource, if it has them.
     */
    private static void readDetails(Context context, JSONObject video, VideoItem item) {
        JSONObject details = video.optJSONObject("contentDetails");
        // hasDetails turns true only with a duration present, since a response without
        // contentDetails still carries the rest of the video.
        if (details != null && details.has("duration")) {
            item.duration = formatDuration(details.optString("duration"));
            item.hasDetails = true;
        }
        JSONObject statistics = video.optJSONObject("statistics");
        if (statistics != null) {
            // The raw count string is formatted by JsonMapper with the context; likes and dislikes
            // are kept as raw strings, "" when absent.
            item.viewCount = JsonMapper.formatCount(context, statistics.optString("viewCount"), (byte) 1);
            item.likeCount = statistics.optString("likeCount", "");
            item.dislikeCount = statistics.optString("dislikeCount", "");
        }
    }

    /**
     * Videos by id or of a chart.
     */
    public static FeedPage parseVideos(Context context, FeedQuery query, FeedPage previous, String[] favourites) {
        // Each entry becomes a video (type 3) with its snippet, details and favourite flag;
        // non-object entries are skipped.
        FeedPage page = new FeedPage();
        JSONArray array = items(root(query, page));
        ArrayList<VideoItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject video = array.optJSONObject(i);
            if (video != null) {
                VideoItem item = new VideoItem();
                item.type = 3;
                item.videoId = video.optString("id", null);
                readSnippet(video.optJSONObject("snippet"), item);
                readDetails(context, video, item);
                // favourites holds video ids; a null list marks nothing.
                item.isFavourite = contains(favourites, item.videoId);
                list.add(item);
            }
        }
        // The returned page holds the earlier pages' videos followed by these, so the adapter can
        // show the whole feed from this one page.
        page.items = join(previous, list);
        return page;
    }

    /**
     * The videos that videosToJson stored.
     */
    public static VideoItem[] parseVideos(JSONArray array) {
        // Entries that aren't objects, or that JsonMapper can't read, are left out.
        ArrayList<VideoItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            JsonMapper.VideoItem read = (json != null) ? JsonMapper.jsonToVideo(json) : null;
            if (read != null) {
                VideoItem item = new VideoItem();
                try {
                    // Copies each public field of JsonMapper.VideoItem, inherited ones included,
                    // from the read item onto the VideoItem subclass; if one copy fails, the rest
                    // of the loop is skipped and the item is still added.
                    for (Field field : JsonMapper.VideoItem.class.getFields()) {
                        field.set(item, field.get(read));
                    }
                } catch (IllegalAccessException ignored) {
                }
                // uploadsPlaylistId is read on its own because it belongs to this subclass, not to
                // the JsonMapper item.
                item.uploadsPlaylistId = json.optString("uploadsPlaylistId", null);
                list.add(item);
            }
        }
        return list.toArray(new VideoItem[0]);
    }

    /**
     * Writes the items as a JSON array for the cache, each entry JsonMapper's JSON plus the
     * uploadsPlaylistId that parseVideos(JSONArray) reads back.
     */
    public static String videosToJson(VideoItem[] items) {
        JSONArray array = new JSONArray();
        for (int i = 0; items != null && i < items.length; i++) {
            JSONObject json = JsonMapper.videoToJson(items[i]);
            if (json != null) {
                try {
                    // With org.json, putting a null value removes the key, so a null
                    // uploadsPlaylistId is simply absent and reads back as null.
                    array.put(json.put("uploadsPlaylistId", items[i].uploadsPlaylistId));
                } catch (JSONException ignored) {
                }
            }
        }
        return array.toString();
    }

    /**
     * Search results: channels (type 1), playlists (type 2) and videos (type 3). live tells that
     * the list holds live broadcasts; their entries are read the same way.
     */
    public static FeedPage parseSearch(FeedQuery query, FeedPage previous, boolean live, String[] videoFavourites,
                                       String[] channelFavourites, String[] playlistFavourites) {
        // Each result is typed by which id field it has: videoId makes a video, channelId a
        // channel, playlistId a playlist.
        FeedPage page = new FeedPage();
        JSONArray array = items(root(query, page));
        ArrayList<VideoItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject result = array.optJSONObject(i);
            JSONObject id = (result != null) ? result.optJSONObject("id") : null;
            if (id != null) {
                VideoItem item = new VideoItem();
                // The snippet is read first, so for a channel result the id below replaces the
                // snippet's channelId.
                readSnippet(result.optJSONObject("snippet"), item);
                if (id.has("videoId")) {
                    item.type = 3;
                    item.videoId = id.optString("videoId");
                    item.isFavourite = contains(videoFavourites, item.videoId);
                } else if (id.has("channelId")) {
                    item.type = 1;
                    // optString without a fallback can't give null here, because has just
                    // confirmed the key.
                    item.channelId = id.optString("channelId");
                    item.isFavourite = contains(channelFavourites, item.channelId);
                } else if (id.has("playlistId")) {
                    item.type = 2;
                    item.playlistId = id.optString("playlistId");
                    item.isFavourite = contains(playlistFavourites, item.playlistId);
                } else {
                    // A result with none of the three ids is skipped, so the list holds only the
                    // three known types.
                    continue;
                }
                list.add(item);
            }
        }
        page.items = join(previous, list);
        return page;
    }

    /**
     * Channels (type 1) with their uploads playlist and subscriber count.
     */
    public static FeedPage parseChannels(Context context, FeedQuery query, FeedPage previous, String[] favourites) {
        // Each object entry becomes one channel through readChannel; favourites holds channel ids.
        FeedPage page = new FeedPage();
        JSONArray array = items(root(query, page));
        ArrayList<VideoItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject channel = array.optJSONObject(i);
            if (channel != null) {
                list.add(readChannel(context, channel, favourites));
            }
        }
        page.items = join(previous, list);
        return page;
    }

    /**
     * Builds a channel item (type 1) from a channel resource; shared by parseChannels and
     * parseBranding.
     */
    private static VideoItem readChannel(Context context, JSONObject channel, String[] favourites) {
        VideoItem item = new VideoItem();
        item.type = 1;
        item.channelId = channel.optString("id", null);
        readSnippet(channel.optJSONObject("snippet"), item);
        // A channel's snippet title is its own name, so it also serves as the channel name.
        item.channelName = item.title;
        JSONObject statistics = channel.optJSONObject("statistics");
        // When the channel hides its subscriber count, subscriberCount is left unset and not
        // formatted.
        if (statistics != null && !statistics.optBoolean("hiddenSubscriberCount")) {
            item.subscriberCount = JsonMapper.formatCount(context, statistics.optString("subscriberCount"), (byte) 2);
        }
        JSONObject details = channel.optJSONObject("contentDetails");
        JSONObject related = (details != null) ? details.optJSONObject("relatedPlaylists") : null;
        // The uploads playlist comes from contentDetails.relatedPlaylists.uploads; null when any
        // level is missing.
        item.uploadsPlaylistId = (related != null) ? related.optString("uploads", null) : null;
        item.isFavourite = contains(favourites, item.channelId);
        return item;
    }

    /**
     * A channel's branding: items[0] is the channel, its account the ChannelInfo of the channel
     * screen. The id comes from the query, as the branding request asks for none.
     */
    public static FeedPage parseBranding(Context context, FeedQuery query) {
        // Only the first entry is read, and the items are not joined with any previous page:
        // branding is one channel.
        FeedPage page = new FeedPage();
        // For a failed or empty response optJSONObject(0) gives null and the page has no items.
        JSONObject json = items(root(query, page)).optJSONObject(0);
        ArrayList<VideoItem> list = new ArrayList<>();
        if (json != null) {
            VideoItem item = readChannel(context, json, null);
            // A non-empty channelId on the query replaces the one read from the resource.
            if (query.channelId != null && query.channelId.length() > 0) {
                item.channelId = query.channelId;
            }
            JsonMapper.ChannelInfo info = new JsonMapper.ChannelInfo();
            info.id = item.channelId;
            info.subscriberCount = item.subscriberCount;
            // The HD icon takes the largest thumbnail present: high, then medium, then default.
            info.channelIconHD = item.largeThumb != null ? item.largeThumb : item.mediumThumb != null ? item.mediumThumb : item.defaultThumb;
            JSONObject branding = json.optJSONObject("brandingSettings");
            JSONObject channel = (branding != null) ? branding.optJSONObject("channel") : null;
            JSONObject image = (branding != null) ? branding.optJSONObject("image") : null;
            if (channel != null) {
                info.title = channel.optString("title", null);
                info.description = channel.optString("description", null);
                info.showBrowseView = channel.optBoolean("showBrowseView");
                info.featuredChannelsTitle = channel.optString("featuredChannelsTitle", null);
                JSONArray featured = channel.optJSONArray("featuredChannelsUrls");
                if (featured != null) {
                    info.featuredChannelsUrls = new String[featured.length()];
                    for (int i = 0; i < featured.length(); i++) {
                        info.featuredChannelsUrls[i] = featured.optString(i);
                    }
                }
                info.profileColorRaw = channel.optString("profileColor", null);
            }
            if (image != null) {
                info.tabletBanner = image.optString("bannerTabletImageUrl", null);
                info.mobileBanner = image.optString("bannerMobileImageUrl", null);
            }
            // The branding title wins over the snippet title; with no branding title the snippet's
            // stays.
            item.title = info.title != null ? info.title : item.title;
            item.account = info;
            list.add(item);
        }
        // An empty array, not null, when the response had no channel.
        page.items = list.toArray(new VideoItem[0]);
        return page;
    }

    /*
    channel section types by their API names; the type is the index + 1
     */
    private static final String[] SECTION_TYPES = {"allPlaylists", "completedEvents", "likedPlaylists", "likes",
            "liveEvents", "multipleChannels", "multiplePlaylists", "popularUploads", "postedPlaylists", "postedVideos",
            "recentActivity", "recentPosts", "recentUploads", "singlePlaylist", "subscriptions", "upcomingEvents"};

    /**
     * A channel's sections (primaryItems), of a known type only.
     */
    public static FeedPage parseChannelSections(FeedQuery query) {
        FeedPage page = new FeedPage();
        JSONArray array = items(root(query, page));
        ArrayList<JsonMapper.Section> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            JSONObject snippet = (json != null) ? json.optJSONObject("snippet") : null;
            // indexOf gives -1 for an unknown type name, so the type becomes 0 and the section is
            // dropped; "likes", at index 3, gives type 4.
            int type = (snippet != null) ? Arrays.asList(SECTION_TYPES).indexOf(snippet.optString("type")) + 1 : 0;
            if (type > 0) {
                JsonMapper.Section section = new JsonMapper.Section();
                section.type = (byte) type;
                // Style 1 is a vertical list; every other style, or none, becomes 0.
                section.style = (byte) ("verticalList".equals(snippet.optString("style")) ? 1 : 0);
                section.title = snippet.optString("title", null);
                section.channelId = snippet.optString("channelId", null);
                JSONObject details = json.optJSONObject("contentDetails");
                // The playlist and channel id lists stay null when contentDetails or the array is
                // missing.
                section.playlists = strings(details != null ? details.optJSONArray("playlists") : null);
                section.channels = strings(details != null ? details.optJSONArray("channels") : null);
                list.add(section);
            }
        }
        // Sections are not joined with a previous page; the array is empty, not null, when the
        // response failed.
        page.primaryItems = list.toArray(new JsonMapper.Section[0]);
        return page;
    }

    /**
     * Copies a JSON array into strings; optString gives "" for an entry it can't read, and a null
     * array gives null.
     */
    private static String[] strings(JSONArray array) {
        if (array == null) {
            return null;
        }
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.optString(i);
        }
        return values;
    }

    /**
     * The playlists that a channel's sections list.
     */
    public static SectionPlaylists parseSectionPlaylists(String json) {
        // The JSON is wrapped in a query so the section parser can read it; status code stays 0.
        FeedQuery query = new FeedQuery();
        query.response = json;
        ArrayList<String> ids = new ArrayList<>();
        // primaryItems is never null, even for a failed response, so the loop needs no check.
        JsonMapper.Section[] sections = parseChannelSections(query).primaryItems;
        for (JsonMapper.Section section : sections) {
            if (section.playlists != null) {
                ids.addAll(Arrays.asList(section.playlists));
            }
        }
        SectionPlaylists playlists = new SectionPlaylists();
        // Empty when no section lists a playlist or the JSON can't be read.
        playlists.playlistIds = ids.toArray(new String[0]);
        return playlists;
    }

    /**
     * Playlists (type 2) with their item count; withPrivacy also reads their privacy (1 public,
     * 2 private, 3 unlisted).
     */
    public static FeedPage parsePlaylists(FeedQuery query, FeedPage previous, String[] favourites, boolean withPrivacy) {
        FeedPage page = new FeedPage();
        JSONArray array = items(root(query, page));
        ArrayList<VideoItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject playlist = array.optJSONObject(i);
            if (playlist != null) {
                list.add(readPlaylist(playlist, favourites, withPrivacy));
            }
        }
        page.items = join(previous, list);
        return page;
    }

    /**
     * Builds a playlist item (type 2); shared by parsePlaylists and parseCreatedPlaylist.
     */
    private static VideoItem readPlaylist(JSONObject playlist, String[] favourites, boolean withPrivacy) {
        VideoItem item = new VideoItem();
        item.type = 2;
        item.playlistId = playlist.optString("id", null);
        readSnippet(playlist.optJSONObject("snippet"), item);
        JSONObject details = playlist.optJSONObject("contentDetails");
        // Item count is 0 when contentDetails is missing, the same as an empty playlist.
        item.playlistItemCount = (details != null) ? details.optInt("itemCount") : 0;
        JSONObject status = playlist.optJSONObject("status");
        if (withPrivacy && status != null) {
            // indexOf + 1 maps "public" to 1, "private" to 2 and "unlisted" to 3; an unknown
            // status gives 0, as does not reading privacy at all.
            item.privacy = (byte) (Arrays.asList("public", "private", "unlisted").indexOf(status.optString("privacyStatus")) + 1);
        }
        item.isFavourite = contains(favourites, item.playlistId);
        return item;
    }

    /**
     * The playlist resource that a playlist insert returns.
     */
    public static VideoItem parseCreatedPlaylist(ApiResponse response) {
        // The body is a single playlist resource, not an items list, so root and items are not
        // used; a null response or bad JSON gives null.
        try {
            return readPlaylist(new JSONObject(response.body), null, true);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The videos (type 3) of a playlist, with their playlist item ids; playlistId, when given,
     * is the playlist they are marked with.
     */
    public static FeedPage parsePlaylistItems(FeedQuery query, FeedPage previous, String[] favourites, String playlistId) {
        FeedPage page = new FeedPage();
        JSONArray array = items(root(query, page));
        ArrayList<VideoItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            JSONObject snippet = (json != null) ? json.optJSONObject("snippet") : null;
            JSONObject resource = (snippet != null) ? snippet.optJSONObject("resourceId") : null;
            // Entries without a resourceId are skipped, as they carry no video id.
            if (resource != null) {
                VideoItem item = new VideoItem();
                item.type = 3;
                // The entry's own id is the playlist item id, the one a remove or move needs; the
                // video id comes from resourceId.
                item.playlistItemId = json.optString("id", null);
                item.videoId = resource.optString("videoId", null);
                readSnippet(snippet, item);
                // A given playlistId replaces the snippet's, so all the items are marked with the
                // playlist that was asked for.
                item.playlistId = (playlistId != null) ? playlistId : snippet.optString("playlistId", null);
                item.isFavourite = contains(favourites, item.videoId);
                list.add(item);
            }
        }
        page.items = join(previous, list);
        return page;
    }

    /*
    activity types by their API names; the type is the index + 1 (a liked playlist is 11)
     */
    private static final String[] ACTIVITY_TYPES = {"bulletin", "channelItem", "comment", "favorite", "like",
            "playlistItem", "recommendation", "social", "subscription", "upload"};

    /**
     * Activities, after those of the previous page; only those of activityType when it isn't 0.
     */
    public static FeedPage parseActivities(Context context, FeedQuery query, ActivityItem[] previous, byte activityType) {
        // previous is the activities array of the page before, which is kept in front of the new
        // entries.
        FeedPage page = new FeedPage();
        JSONArray array = items(root(query, page));
        ArrayList<ActivityItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            // Entries without a snippet are skipped: the snippet carries the type that selects the
            // details object.
            JSONObject snippet = (json != null) ? json.optJSONObject("snippet") : null;
            if (snippet == null) {
                continue;
            }
            String kind = snippet.optString("type");
            JSONObject details = json.optJSONObject("contentDetails");
            // The details of an activity sit under a key named after its type, for example
            // contentDetails.upload for "upload".
            JSONObject content = (details != null) ? details.optJSONObject(kind) : null;
            // When the details have a resourceId, the ids are read from it; otherwise they are
            // read from the details object itself.
            JSONObject resource = (content == null) ? null
                    : content.has("resourceId") ? content.optJSONObject("resourceId") : content;
            VideoItem read = new VideoItem();
            readSnippet(snippet, read);
            ActivityItem item = new ActivityItem();
            // "promotedItem" counts as a recommendation (7); other names map by index + 1, so
            // "upload" gives 10 and an unknown name gives 0.
            item.activityType = (byte) (kind.equals("promotedItem") ? 7 : Arrays.asList(ACTIVITY_TYPES).indexOf(kind) + 1);
            item.title = read.title;
            item.description = read.description;
            item.channelName = read.channelName;
            item.channelId = read.channelId;
            item.defaultThumb = read.defaultThumb;
            item.mediumThumb = read.mediumThumb;
            item.largeThumb = read.largeThumb;
            if (resource != null) {
                item.videoId = resource.optString("videoId", null);
                // playlistId comes from the resource, or from the details object when the resource
                // lacks it.
                item.playlistId = resource.optString("playlistId", content.optString("playlistId", null));
                item.playlistItemId = content.optString("playlistItemId", null);
                if (item.videoId != null) {
                    item.type = 3;
                } else if (item.playlistId != null) {
                    item.type = 2;
                    // A like of a playlist rather than a video becomes a liked playlist:
                    // activityType 5 turns into 11.
                    item.activityType = (byte) (item.activityType == 5 ? 11 : item.activityType);
                } else if (resource.has("channelId")) {
                    item.type = 1;
                    item.channelId = resource.optString("channelId");
                }
            }
            // Activities of unknown type (0) are dropped; a filter of 0 keeps every known type,
            // any other value only that type.
            if (item.activityType > 0 && (activityType == 0 || item.activityType == activityType)) {
                list.add(item);
            }
        }
        // The type argument gives the joined array its element type, ActivityItem.
        page.activities = join(previous, list, new ActivityItem[0]);
        return page;
    }

    /**
     * Subscriptions: the subscribed channels (type 1) with the subscription ids.
     */
    public static FeedPage parseSubscriptions(Context context, FeedPage previous, FeedQuery query) {
        FeedPage page = new FeedPage();
        JSONArray array = items(root(query, page));
        ArrayList<VideoItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            JSONObject snippet = (json != null) ? json.optJSONObject("snippet") : null;
            JSONObject resource = (snippet != null) ? snippet.optJSONObject("resourceId") : null;
            if (resource != null) {
                VideoItem item = new VideoItem();
                item.type = 1;
                item.subscriptionId = json.optString("id", null);
                readSnippet(snippet, item);
                // The subscribed channel's id comes from resourceId and replaces the one
                // readSnippet set from the snippet.
                item.channelId = resource.optString("channelId", null);
                item.channelName = item.title;
                JSONObject details = json.optJSONObject("contentDetails");
                // The video count is only formatted with a context; without one the field is left
                // unset.
                if (details != null && details.has("totalItemCount") && context != null) {
                    item.subscriptionVideoCount = JsonMapper.formatCount(context, details.optString("totalItemCount"), (byte) 5);
                }
                list.add(item);
            }
        }
        page.items = join(previous, list);
        return page;
    }

    /**
     * Comment threads (their top-level comments) or, for a thread asked for its replies, the
     * replies.
     */
    public static FeedPage parseComments(FeedQuery query, FeedPage previous) {
        FeedPage page = new FeedPage();
        JSONArray array = items(root(query, page));
        ArrayList<JsonMapper.Comment> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject thread = array.optJSONObject(i);
            JSONObject snippet = (thread != null) ? thread.optJSONObject("snippet") : null;
            JSONObject replies = (thread != null) ? thread.optJSONObject("replies") : null;
            // A comment thread gives one entry: its top-level comment. An entry without one is
            // read as a holder of replies instead.
            if (snippet != null && snippet.has("topLevelComment")) {
                JsonMapper.Comment comment = readComment(snippet.optJSONObject("topLevelComment"));
                // The thread id becomes the comment's parentId, the id replies are fetched under.
                comment.parentId = thread.optString("id", null);
                comment.canReply = snippet.optBoolean("canReply");
                comment.replyCount = snippet.has("totalReplyCount") ? snippet.optString("totalReplyCount") : null;
                comment.videoId = snippet.optString("videoId", comment.videoId);
                list.add(comment);
            } else if (replies != null) {
                JSONArray comments = replies.optJSONArray("comments");
                for (int j = 0; comments != null && j < comments.length(); j++) {
                    list.add(readComment(comments.optJSONObject(j)));
                }
            }
        }
        // Comments are joined after the previous page's comments, not its items.
        page.comments = join(previous != null ? previous.comments : null, list, new JsonMapper.Comment[0]);
        return page;
    }

    /**
     * A null json or a missing snippet gives a Comment with no fields set.
     */
    private static JsonMapper.Comment readComment(JSONObject json) {
        JsonMapper.Comment comment = new JsonMapper.Comment();
        JSONObject snippet = (json != null) ? json.optJSONObject("snippet") : null;
        if (snippet != null) {
            comment.commentId = json.optString("id", null);
            comment.parentId = snippet.optString("parentId", null);
            comment.channelId = snippet.optString("channelId", null);
            comment.videoId = snippet.optString("videoId", null);
            comment.authorName = snippet.optString("authorDisplayName", null);
            comment.authorProfileUrl = snippet.optString("authorProfileImageUrl", null);
            comment.likeCount = snippet.has("likeCount") ? snippet.optString("likeCount") : null;
            // textOriginal is preferred; textDisplay is used only when textOriginal is absent.
            comment.commentBody = snippet.has("textOriginal") ? snippet.optString("textOriginal") : snippet.optString("textDisplay", null);
            comment.timestamp = parseTimestamp(snippet);
        }
        return comment;
    }

    /**
     * Video categories, or guide categories: their ids and titles; null for no JSON or an error.
     */
    public static CategoryEntry[] parseCategories(String json) {
        // The JSON is wrapped in a query so root can tell a failed response.
        FeedQuery query = new FeedQuery();
        query.response = json;
        FeedPage page = new FeedPage();
        JSONArray array = items(root(query, page));
        // Failure is told by the null result, unlike the feed parsers, which return a page marked
        // failed.
        if (page.failed) {
            return null;
        }
        // One entry per array element, non-objects included; their id and title stay null.
        CategoryEntry[] entries = new CategoryEntry[array.length()];
        for (int i = 0; i < entries.length; i++) {
            JSONObject category = array.optJSONObject(i);
            JSONObject snippet = (category != null) ? category.optJSONObject("snippet") : null;
            entries[i] = new CategoryEntry();
            entries[i].id = (category != null) ? category.optString("id", null) : null;
            entries[i].title = (snippet != null) ? snippet.optString("title", null) : null;
        }
        return entries;
    }

    /**
     * The profile of the signed-in account (people/me).
     */
    public static AccountInfo parseAccountInfo(String json) {
        // An error object gives null, the same as unreadable JSON.
        try {
            JSONObject person = new JSONObject(json);
            if (person.has("error")) {
                return null;
            }
            AccountInfo info = new AccountInfo();
            info.displayName = person.optString("displayName", null);
            JSONObject image = person.optJSONObject("image");
            info.imageUrl = (image != null) ? image.optString("url", null) : null;
            JSONArray emails = person.optJSONArray("emails");
            // Only the first email of the emails array is read.
            JSONObject email = (emails != null) ? emails.optJSONObject(0) : null;
            info.email = (email != null) ? email.optString("value", null) : null;
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The activities of the page as videos, with the thumbnail that suits the screen density as
     * their default thumbnail.
     */
    public static VideoItem[] toVideoItems(int densityDpi, FeedPage page) {
        // A null page or null activities gives an empty array.
        ActivityItem[] activities = (page != null && page.activities != null) ? page.activities : new ActivityItem[0];
        VideoItem[] items = new VideoItem[activities.length];
        for (int i = 0; i < items.length; i++) {
            ActivityItem activity = activities[i];
            VideoItem item = new VideoItem();
            item.type = activity.type;
            // The activity type moves to subType, as type holds the resource kind (1 channel, 2
            // playlist, 3 video).
            item.subType = activity.activityType;
            item.title = activity.title;
            item.description = activity.description;
            item.channelId = activity.channelId;
            item.channelName = activity.channelName;
            item.videoId = activity.videoId;
            item.playlistId = activity.playlistId;
            item.playlistItemId = activity.playlistItemId;
            item.mediumThumb = activity.mediumThumb;
            item.largeThumb = activity.largeThumb;
            // Above 240 dpi the large thumbnail is used, above 160 the medium one, else the
            // default; at 320 dpi large, at 240 medium, at 160 default. A missing choice falls
            // back to the default.
            String thumb = densityDpi > 240 ? activity.largeThumb : densityDpi > 160 ? activity.mediumThumb : null;
            item.defaultThumb = thumb != null ? thumb : activity.defaultThumb;
            items[i] = item;
        }
        return items;
    }

    /**
     * The response of a signed-in request as a FeedQuery, for the parsers.
     */
    public static FeedQuery parseFeedQuery(ApiResponse response) {
        // A null response gives an empty query, whose parse marks the page failed.
        FeedQuery query = new FeedQuery();
        if (response != null) {
            query.response = response.body;
            query.statusCode = response.responseCode;
        }
        return query;
    }

    //==UTILITIES=====================================================

    private static final Pattern DURATION = Pattern.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

    /**
     * An ISO 8601 duration as "m:ss" or "h:mm:ss", e.g. "PT1H2M5S" gives "1:02:05"; "" when it
     * can't be read.
     */
    public static String formatDuration(String duration) {
        // A null or non-matching string gives ""; "P" alone matches with every group empty and
        // gives 0 seconds.
        Matcher m = (duration != null) ? DURATION.matcher(duration) : null;
        if (m == null || !m.matches()) {
            return "";
        }
        int seconds = 0;
        // Seconds per day, hour, minute and second, matching capture groups 1 to 4 of DURATION.
        int[] units = {86400, 3600, 60, 1};
        for (int i = 0; i < units.length; i++) {
            // "PT1H2M5S" sets groups 2, 3 and 4: 1 × 3600 + 2 × 60 + 5 × 1 = 3725 seconds; absent
            // groups add 0.
            seconds += (m.group(i + 1) != null) ? Integer.parseInt(m.group(i + 1)) * units[i] : 0;
        }
        return TimeUtils.formatSeconds(seconds);
    }

    /**
     * The snippet's publishedAt as a date label, or null without one.
     */
    public static String parseTimestamp(JSONObject snippet) {
        // A null snippet or a missing publishedAt gives null, so TimeUtils is only called with a
        // date.
        String date = (snippet != null) ? snippet.optString("publishedAt", null) : null;
        return (date != null) ? TimeUtils.formatDateLabel(date) : null;
    }

    /**
     * The privacy options of a playlist: 1 public, 2 private, 3 unlisted.
     */
    public static byte[] privacyTypes() {
        // A new array on each call, in the same order as the privacy values readPlaylist reads.
        return new byte[] { 1, 2, 3 };
    }

    //==CACHE=========================================================

    public static String toJson(FeedQuery query) {
        // Writes each field of the query except cache and favouriteIds; a null query gives null.
        if (query == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            // org.json drops keys put with null values, so null strings are simply absent and
            // fromJson reads them back as null.
            json.put("type", query.type).put("isNextPage", query.isNextPage).put("pageToken", query.pageToken)
                    .put("isCached", query.isCached).put("cacheKey", query.cacheKey)
                    .put("channelCategoryId", query.channelCategoryId).put("channelId", query.channelId)
                    .put("playlistId", query.playlistId).put("videoId", query.videoId).put("commentId", query.commentId)
                    .put("searchQuery", query.searchQuery).put("videoCategoryId", query.videoCategoryId)
                    .put("regionCode", query.regionCode).put("languageCode", query.languageCode)
                    .put("hasVideoDetails", query.hasVideoDetails).put("detailsCacheKey", query.detailsCacheKey)
                    .put("isRelatedSearch", query.isRelatedSearch).put("relatedVideoId", query.relatedVideoId)
                    .put("response", query.response).put("statusCode", query.statusCode);
        } catch (JSONException ignored) {
        }
        // On a JSONException the fields put so far are still returned.
        return json.toString();
    }

    /**
     * Reads back what toJson wrote; null, or text that isn't JSON, gives null. cache and
     * favouriteIds stay null.
     */
    public static FeedQuery fromJson(String text) {
        try {
            JSONObject json = new JSONObject(text);
            FeedQuery query = new FeedQuery();
            query.type = (byte) json.optInt("type");
            query.isNextPage = json.optBoolean("isNextPage");
            query.pageToken = json.optString("pageToken", null);
            query.isCached = json.optBoolean("isCached");
            query.cacheKey = json.optString("cacheKey", null);
            query.channelCategoryId = json.optString("channelCategoryId", null);
            query.channelId = json.optString("channelId", null);
            query.playlistId = json.optString("playlistId", null);
            query.videoId = json.optString("videoId", null);
            query.commentId = json.optString("commentId", null);
            query.searchQuery = json.optString("searchQuery", null);
            query.videoCategoryId = json.optString("videoCategoryId", null);
            query.regionCode = json.optString("regionCode", null);
            query.languageCode = json.optString("languageCode", null);
            query.hasVideoDetails = json.optBoolean("hasVideoDetails");
            query.detailsCacheKey = json.optString("detailsCacheKey", null);
            query.isRelatedSearch = json.optBoolean("isRelatedSearch");
            query.relatedVideoId = json.optString("relatedVideoId", null);
            // The cached response body, so a parser can build the page again without a request.
            query.response = json.optString("response", null);
            // A missing status code reads as 0.
            query.statusCode = json.optInt("statusCode");
            return query;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores the channel, the feed's next page token, the sections and the activity entries; a
     * null settings object or any JSON error gives null.
     */
    public static JSONObject encodeAppSettings(AppSettings settings) {
        try {
            JSONObject json = new JSONObject();
            // With org.json a null value removes the key, so an absent channel leaves no "channel"
            // entry and parseAppSettings rejects the JSON.
            json.put("channel", settings.channel != null ? JsonMapper.channelInfoToJson(settings.channel) : null);
            json.put("nextPageToken", settings.feed != null ? settings.feed.nextPageToken : null);
            json.put("primaryItems", settings.primaryItems != null ? JsonMapper.sectionsToJson(settings.primaryItems) : null);
            // The activities are written field by field; parseAppSettings reads back the same
            // keys.
            if (settings.secondaryItems != null) {
                JSONArray activities = new JSONArray();
                for (ActivityItem item : settings.secondaryItems) {
                    activities.put(new JSONObject().put("activityType", item.activityType).put("type", item.type)
                            .put("feedType", item.feedType).put("title", item.title).put("description", item.description)
                            .put("channelName", item.channelName).put("channelId", item.channelId)
                            .put("videoId", item.videoId).put("playlistId", item.playlistId)
                            .put("playlistItemId", item.playlistItemId).put("defaultThumb", item.defaultThumb)
                            .put("mediumThumb", item.mediumThumb).put("largeThumb", item.largeThumb));
                }
                json.put("secondaryItems", activities);
            }
            return json;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rebuilds what encodeAppSettings stored; the feed gets only its next page token, not its
     * items.
     */
    public static AppSettings parseAppSettings(JSONObject json) {
        AppSettings settings = new AppSettings();
        settings.channel = JsonMapper.jsonToChannelInfo(json.optJSONObject("channel"));
        // Without a channel the stored settings are unusable, so null is returned.
        if (settings.channel == null) {
            return null;
        }
        settings.feed = new FeedPage();
        settings.feed.nextPageToken = json.optString("nextPageToken", null);
        settings.primaryItems = JsonMapper.jsonToSections(json.optJSONArray("primaryItems"));
        JSONArray activities = json.optJSONArray("secondaryItems");
        if (activities != null) {
            // Each stored activity is read back with the keys encodeAppSettings wrote; a missing
            // number reads as 0 and a missing string as null.
            settings.secondaryItems = new ActivityItem[activities.length()];
            for (int i = 0; i < activities.length(); i++) {
                JSONObject a = activities.optJSONObject(i);
                ActivityItem item = new ActivityItem();
                item.activityType = (byte) a.optInt("activityType");
                item.type = (byte) a.optInt("type");
                item.feedType = (byte) a.optInt("feedType");
                item.title = a.optString("title", null);
                item.description = a.optString("description", null);
                item.channelName = a.optString("channelName", null);
                item.channelId = a.optString("channelId", null);
                item.videoId = a.optString("videoId", null);
                item.playlistId = a.optString("playlistId", null);
                item.playlistItemId = a.optString("playlistItemId", null);
                item.defaultThumb = a.optString("defaultThumb", null);
                item.mediumThumb = a.optString("mediumThumb", null);
                item.largeThumb = a.optString("largeThumb", null);
                settings.secondaryItems[i] = item;
            }
        }
        return settings;
    }
}
