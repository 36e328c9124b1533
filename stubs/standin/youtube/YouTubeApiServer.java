/*
 * Stand-in for the YouTube Data API v3 (and the retired Google+ "people/me" profile call), which the
 * project can't have: a small HTTP server with only the endpoints and parameters the app's youtube code
 * calls. It answers from the JSON data file it is given (data.json beside it) and keeps the writes
 * (playlists, playlist items, subscriptions, comments, ratings) in memory for the run. Point the app's
 * API base setting (which stands for "https://www.googleapis.com") at the URL that start() returns.
 * Start: java standin.youtube.YouTubeApiServer [port] [data file]
 */
package standin.youtube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves a subset of YouTube Data API requests over HTTP from resources held in one map of lists
 * keyed by resource name. start() must fix the base URL before load() runs, because load()
 * replaces "{base}" with it and normalize() builds thumbnail and author URLs from it. Each request
 * goes through handle(), which reads the token and query, and then route() picks a read or a write
 * by method and path. Reads filter the lists with where(), byId() and sorted(), and list() and
 * part() shape the reply. Writes change the same lists, so later reads see them, and any ApiError
 * becomes the API's JSON error body with its status code.
 */
public class YouTubeApiServer {

    /**
     * The resource lists of the data file, each with the kind its items carry.
     */
    private static final String[][] KINDS = {
            {"channels", "youtube#channel"}, {"videos", "youtube#video"}, {"playlists", "youtube#playlist"},
            {"playlistItems", "youtube#playlistItem"}, {"subscriptions", "youtube#subscription"},
            {"activities", "youtube#activity"}, {"commentThreads", "youtube#commentThread"},
            {"comments", "youtube#comment"}, {"channelSections", "youtube#channelSection"},
            {"videoCategories", "youtube#videoCategory"}, {"guideCategories", "youtube#guideCategory"}};

    private final File dataFile;
    private final Map<String, List<JSONObject>> store = new HashMap<>();
    private final Map<String, String> ratings = new HashMap<>();
    private JSONObject account;
    private HttpServer server;
    private String baseUrl;
    private int lastId = 0;

    public YouTubeApiServer(File dataFile) {

        this.dataFile = dataFile;

    }

    public static void main(String[] args) throws Exception {

        final int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8093;
        final File data = new File((args.length > 1) ? args[1] : "stubs/standin/youtube/data.json");

        System.out.println("YouTube Data API stand-in at " + new YouTubeApiServer(data).start(port));

    }

    /**
     * Loads the data file and serves it on the port (0 takes a free one). Returns the base URL.
     */
    public String start(int port) throws IOException {

        server = HttpServer.create(new InetSocketAddress(port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();

        try {

            load();

        } catch (JSONException e) {

            throw new IOException("bad data file " + dataFile, e);

        }

        server.createContext("/", this::handle);
        server.start();

        return baseUrl;

    }

    public void stop() {

        if (server != null) {

            server.stop(0);
            server = null;

        }

    }

    /**
     * "{base}" in the data file stands for this server's base URL.
     */
    private void load() throws IOException, JSONException {

        final String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        final JSONObject root = new JSONObject(text.replace("{base}", baseUrl));

        account = root.getJSONObject("account");

        for (String[] kind : KINDS) {

            final List<JSONObject> list = new ArrayList<>();
            final JSONArray array = root.optJSONArray(kind[0]);

            for (int i = 0; array != null && i < array.length(); i++) {

                list.add(array.getJSONObject(i).put("kind", kind[1]));

            }

            store.put(kind[0], list);

        }

        for (String[] kind : KINDS) {

            for (JSONObject resource : store.get(kind[0])) {

                normalize(kind[0], resource);

            }

        }

    }

    // ------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {

        int code = 200;
        JSONObject body;

        try {

            final Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            token = (token != null && token.startsWith("Bearer ")) ? token.substring(7).trim() : q.get("access_token");

            // Any non-empty bearer token other than "null" counts as signed in, unlike the real
            // API, which rejects tokens it did not issue.
            if (token != null && (token.isEmpty() || token.equals("null"))) {

                token = null;

            }

            body = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), q, token, readBody(exchange));

            if (body == null) {

                code = 204;

            }

        } catch (ApiError e) {

            code = e.code;
            body = e.toJson();

        } catch (JSONException | RuntimeException e) {

            code = 400;
            body = new ApiError(400, "parseError", "Bad request: " + e.getMessage()).toJson();

        }

        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");

        if (body == null) {

            exchange.sendResponseHeaders(code, -1);

        } else {

            final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);

            try (OutputStream out = exchange.getResponseBody()) {

                out.write(bytes);

            }

        }

        exchange.close();

    }

    private static Map<String, String> parseQuery(String raw) throws IOException {

        final Map<String, String> q = new HashMap<>();

        if (raw != null) {

            for (String pair : raw.split("&")) {

                final int eq = pair.indexOf('=');

                if (eq > 0) {

                    q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));

                }

            }

        }

        return q;

    }

    private static String readBody(HttpExchange exchange) throws IOException {

        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        try (InputStream in = exchange.getRequestBody()) {

            final byte[] buffer = new byte[4096];
            int n;

            while ((n = in.read(buffer)) > 0) {

                out.write(buffer, 0, n);

            }

        }

        return new String(out.toByteArray(), StandardCharsets.UTF_8);

    }

    /**
     * Returns the response body, or null for "204 No Content".
     */
    private JSONObject route(String method, String path, Map<String, String> q, String token, String body) throws ApiError, JSONException {

        if (path.equals("/plus/v1/people/me") && method.equals("GET")) {

            requireToken(token);

            return account.getJSONObject("person");

        }

        final String name = path.startsWith("/youtube/v3/") ? path.substring(12) : "";
        final boolean mine = "true".equals(q.get("mine")) || "true".equals(q.get("home"));

        // On reads, any non-empty key passes, whereas the real API rejects keys it does not know.
        if (!method.equals("GET") || mine) {

            requireToken(token);

        } else if (token == null && (q.get("key") == null || q.get("key").isEmpty())) {

            throw new ApiError(403, "forbidden", "The request is missing a valid API key.");

        }

        final JSONObject in = (body.trim().isEmpty()) ? new JSONObject() : new JSONObject(body);

        switch (method + " " + name) {

            case "GET videos": return videos(q);
            case "GET channels": return channels(q);
            case "GET playlists": return playlists(q);
            case "GET playlistItems": return list("playlistItemList", itemsOf(q.get("playlistId")), q);
            case "GET search": return search(q);
            case "GET subscriptions": return subscriptions(q);
            case "GET activities": return activities(q);
            case "GET commentThreads": return commentThreads(q);
            case "GET channelSections": return list("channelSectionList", sorted(where("channelSections", "snippet.channelId", q.get("channelId")), "snippet.position", false), q, false);
            case "GET videoCategories": return list("videoCategoryList", store.get("videoCategories"), q, false);
            case "GET guideCategories": return list("guideCategoryList", store.get("guideCategories"), q, false);
            case "POST playlists": return part(insertPlaylist(in), q);
            case "PUT playlists": return part(updatePlaylist(in), q);
            case "DELETE playlists": return deletePlaylist(q.get("id"));
            case "POST playlistItems": return part(insertPlaylistItem(in), q);
            case "DELETE playlistItems": return deletePlaylistItem(q.get("id"));
            case "POST subscriptions": return part(insertSubscription(in), q);
            case "DELETE subscriptions": return deleteSubscription(q.get("id"));
            case "POST commentThreads": return part(insertCommentThread(in), q);
            case "PUT commentThreads": return part(updateComment(in, true), q);
            case "POST comments": return part(insertComment(in), q);
            case "PUT comments": return part(updateComment(in, false), q);
            case "POST videos/rate": return rate(q.get("id"), q.get("rating"));
            default: throw new ApiError(404, "notFound", "Not Found");

        }

    }

    private static void requireToken(String token) throws ApiError {

        if (token == null) {

            throw new ApiError(401, "authError", "Invalid Credentials");

        }

    }

    // ------------------------------------------------------------------------------------------
    // reads

    private JSONObject videos(Map<String, String> q) throws ApiError, JSONException {

        if (q.containsKey("id")) {

            return list("videoList", byIds("videos", q.get("id")), q, false);

        }

        if (!"mostPopular".equals(q.get("chart"))) {

            throw new ApiError(400, "missingRequiredParameter", "No filter selected.");

        }

        final String category = q.get("videoCategoryId");
        final List<JSONObject> chart = new ArrayList<>();

        for (JSONObject video : store.get("videos")) {

            if ((category == null || category.isEmpty() || category.equals(get(video, "snippet.categoryId")))
                    && availableIn(video, q.get("regionCode")) && "public".equals(get(video, "status.privacyStatus"))) {

                chart.add(video);

            }

        }

        return list("videoList", sorted(chart, "statistics.viewCount", true), q);

    }

    /**
     * A video's contentDetails.regionRestriction may allow or block regions.
     */
    private static boolean availableIn(JSONObject video, String region) {

        final JSONObject restriction = (JSONObject) find(video, "contentDetails.regionRestriction");

        if (region == null || restriction == null) {

            return true;

        }

        if (restriction.has("allowed")) {

            return restriction.optJSONArray("allowed").toString().contains("\"" + region.toUpperCase() + "\"");

        }

        return !String.valueOf(restriction.optJSONArray("blocked")).contains("\"" + region.toUpperCase() + "\"");

    }

    private JSONObject channels(Map<String, String> q) throws ApiError, JSONException {

        final List<JSONObject> found = q.containsKey("id") ? byIds("channels", q.get("id")) : where("channels", "guideCategoryId", q.get("categoryId"));

        for (JSONObject channel : found) {

            section(channel, "statistics").put("videoCount", String.valueOf(where("videos", "snippet.channelId", channel.getString("id")).size()));

        }

        return list("channelList", found, q, !q.containsKey("id"));

    }

    private JSONObject playlists(Map<String, String> q) throws ApiError, JSONException {

        final List<JSONObject> found;

        if (q.containsKey("id")) {

            found = byIds("playlists", q.get("id"));

        } else if (q.containsKey("mine")) {

            found = where("playlists", "snippet.channelId", myChannelId());

        } else {

            found = where(where("playlists", "snippet.channelId", q.get("channelId")), "status.privacyStatus", "public");

        }

        for (JSONObject playlist : found) {

            section(playlist, "contentDetails").put("itemCount", itemsOf(playlist.getString("id")).size());

        }

        return list("playlistList", found, q, !q.containsKey("id"));

    }

    /**
     * The items of a playlist in order, with their positions; a channel's uploads playlist is made
     * from its videos, newest first.
     */
    private List<JSONObject> itemsOf(String playlistId) throws ApiError, JSONException {

        final JSONObject uploader = first(where("channels", "contentDetails.relatedPlaylists.uploads", playlistId));
        final List<JSONObject> items;

        if (uploader != null) {

            items = new ArrayList<>();

            for (JSONObject video : sorted(where("videos", "snippet.channelId", uploader.getString("id")), "snippet.publishedAt", true)) {

                items.add(playlistItem(playlistId + video.getString("id"), playlistId, video.getString("id"), get(video, "snippet.publishedAt")));

            }

        } else {

            byId("playlists", playlistId, "playlistNotFound");
            items = where("playlistItems", "snippet.playlistId", playlistId);

        }

        for (int i = 0; i < items.size(); i++) {

            items.get(i).getJSONObject("snippet").put("position", i);

        }

        return items;

    }

    private JSONObject search(Map<String, String> q) throws ApiError, JSONException {

        final List<JSONObject> results = new ArrayList<>();
        final String related = q.get("relatedToVideoId");

        if (related != null) {

            final JSONObject video = byId("videos", related, "videoNotFound");

            for (JSONObject other : store.get("videos")) {

                if (other != video && (get(other, "snippet.channelId").equals(get(video, "snippet.channelId"))
                        || get(other, "snippet.categoryId").equals(get(video, "snippet.categoryId")))) {

                    results.add(searchResult(other, "youtube#video", "videoId"));

                }

            }

        } else {

            final String type = (q.get("type") != null) ? q.get("type") : "channel,playlist,video";
            // A query matches only when every lowercase word occurs somewhere in the title plus
            // description. Results keep store order unless order is date, rating or viewCount,
            // while the real search ranks by relevance by default.
            final String[] terms = (q.get("q") != null) ? q.get("q").toLowerCase().trim().split("\\s+") : new String[0];
            final String channelId = q.get("channelId");
            final String event = q.get("eventType");

            for (JSONObject channel : type.contains("channel") && event == null ? store.get("channels") : Collections.<JSONObject>emptyList()) {

                if ((channelId == null || channelId.equals(channel.getString("id"))) && matches(channel, terms)) {

                    results.add(searchResult(channel, "youtube#channel", "channelId"));

                }

            }

            for (JSONObject playlist : type.contains("playlist") && event == null ? store.get("playlists") : Collections.<JSONObject>emptyList()) {

                if ((channelId == null || channelId.equals(get(playlist, "snippet.channelId"))) && matches(playlist, terms)
                        && "public".equals(get(playlist, "status.privacyStatus"))) {

                    results.add(searchResult(playlist, "youtube#playlist", "playlistId"));

                }

            }

            for (JSONObject video : type.contains("video") ? store.get("videos") : Collections.<JSONObject>emptyList()) {

                if ((channelId == null || channelId.equals(get(video, "snippet.channelId"))) && matches(video, terms)
                        && (event == null || event.equals(get(video, "snippet.liveBroadcastContent"))
                        || (event.equals("completed") && find(video, "liveStreamingDetails.actualEndTime") != null))) {

                    results.add(searchResult(video, "youtube#video", "videoId"));

                }

            }

        }

        final String order = q.get("order");

        if ("date".equals(order)) {

            results.sort(compare("snippet.publishedAt", true));

        } else if ("rating".equals(order) || "viewCount".equals(order)) {

            final String by = "rating".equals(order) ? "likeCount" : "viewCount";
            results.sort(Comparator.comparingLong((JSONObject r) -> -number(byIdOrNull("videos", r.optJSONObject("id").optString("videoId")), "statistics." + by)));

        }

        return list("searchListResponse", results, q);

    }

    private static boolean matches(JSONObject resource, String[] terms) {

        final String text = (get(resource, "snippet.title") + " " + get(resource, "snippet.description")).toLowerCase();

        for (String term : terms) {

            if (!term.isEmpty() && !text.contains(term)) {

                return false;

            }

        }

        return true;

    }

    private JSONObject searchResult(JSONObject resource, String kind, String idName) throws JSONException {

        final JSONObject snippet = resource.getJSONObject("snippet");
        final JSONObject result = new JSONObject().put("kind", "youtube#searchResult");
        result.put("id", new JSONObject().put("kind", kind).put(idName, resource.getString("id")));
        result.put("snippet", new JSONObject(snippet, new String[]{"publishedAt", "title", "description", "thumbnails", "liveBroadcastContent"})
                .put("channelId", kind.equals("youtube#channel") ? resource.getString("id") : snippet.optString("channelId"))
                .put("channelTitle", kind.equals("youtube#channel") ? snippet.optString("title") : snippet.optString("channelTitle")));

        return result;

    }

    private JSONObject subscriptions(Map<String, String> q) throws ApiError, JSONException {

        final String subscriber = q.containsKey("mine") ? myChannelId() : byId("channels", q.get("channelId"), "subscriberNotFound").getString("id");
        final List<JSONObject> found = where("subscriptions", "snippet.channelId", subscriber);

        for (JSONObject subscription : found) {

            final int count = where("videos", "snippet.channelId", get(subscription, "snippet.resourceId.channelId")).size();
            // newItemCount is always 0 and activityType always "all" here, whatever the account
            // has seen or chosen.
            section(subscription, "contentDetails").put("totalItemCount", count).put("newItemCount", 0).put("activityType", "all");

        }

        return list("subscriptionList", found, q);

    }

    /**
     * A channel's activities, or (home=true) those of the channels the account subscribes to.
     */
    private JSONObject activities(Map<String, String> q) throws ApiError, JSONException {

        final List<JSONObject> found = new ArrayList<>();
        final List<String> channels = new ArrayList<>();

        if (q.containsKey("home")) {

            for (JSONObject subscription : where("subscriptions", "snippet.channelId", myChannelId())) {

                channels.add(get(subscription, "snippet.resourceId.channelId"));

            }

        } else {

            channels.add(q.get("channelId"));

        }

        for (JSONObject activity : store.get("activities")) {

            if (channels.contains(get(activity, "snippet.channelId"))) {

                found.add(activity);

            }

        }

        return list("activityListResponse", sorted(found, "snippet.publishedAt", true), q);

    }

    /**
     * Threads of a video, of a channel (about the channel itself), or by id; their replies
     * (part=replies) and reply counts come from the comments.
     */
    private JSONObject commentThreads(Map<String, String> q) throws ApiError, JSONException {

        final List<JSONObject> found;

        if (q.containsKey("id")) {

            found = byIds("commentThreads", q.get("id"));

        } else if (q.containsKey("videoId")) {

            found = where("commentThreads", "snippet.videoId", byId("videos", q.get("videoId"), "videoNotFound").getString("id"));

        } else {

            found = where(where("commentThreads", "snippet.channelId", byId("channels", q.get("channelId"), "channelNotFound").getString("id")), "snippet.videoId", "");

        }

        for (JSONObject thread : found) {

            final List<JSONObject> replies = sorted(where("comments", "snippet.parentId", thread.getString("id")), "snippet.publishedAt", false);
            thread.getJSONObject("snippet").put("totalReplyCount", replies.size());
            thread.put("replies", new JSONObject().put("comments", new JSONArray(replies)));

        }

        return q.containsKey("id") ? list("commentThreadListResponse", found, q, false)
                : list("commentThreadListResponse", sorted(found, "snippet.topLevelComment.snippet.publishedAt", true), q);

    }

    // ------------------------------------------------------------------------------------------
    // writes

    private JSONObject insertPlaylist(JSONObject in) throws ApiError, JSONException {

        final JSONObject playlist = new JSONObject().put("kind", "youtube#playlist").put("id", newId("PL"));
        playlist.put("snippet", new JSONObject().put("publishedAt", now()).put("channelId", myChannelId()));
        playlist.put("status", new JSONObject().put("privacyStatus", "public"));
        playlist.put("contentDetails", new JSONObject().put("itemCount", 0));
        editPlaylist(playlist, in);
        normalize("playlists", playlist);
        store.get("playlists").add(playlist);

        return playlist;

    }

    private JSONObject updatePlaylist(JSONObject in) throws ApiError, JSONException {

        final JSONObject playlist = myPlaylist(in.optString("id"));
        editPlaylist(playlist, in);

        return playlist;

    }

    /**
     * The title is required; a description left out is cleared, as the API does on update.
     */
    private static void editPlaylist(JSONObject playlist, JSONObject in) throws ApiError, JSONException {

        final String title = get(in, "snippet.title");

        if (title.isEmpty()) {

            throw new ApiError(400, "playlistTitleRequired", "The request must specify a playlist title.");

        }

        playlist.getJSONObject("snippet").put("title", title).put("description", get(in, "snippet.description"));

        if (!get(in, "status.privacyStatus").isEmpty()) {

            playlist.getJSONObject("status").put("privacyStatus", get(in, "status.privacyStatus"));

        }

    }

    private JSONObject deletePlaylist(String id) throws ApiError {

        final JSONObject playlist = myPlaylist(id);
        store.get("playlists").remove(playlist);
        store.get("playlistItems").removeAll(where("playlistItems", "snippet.playlistId", id));

        return null;

    }

    private JSONObject myPlaylist(String id) throws ApiError {

        final JSONObject playlist = byId("playlists", id, "playlistNotFound");

        if (!get(playlist, "snippet.channelId").equals(myChannelId())) {

            throw new ApiError(403, "playlistForbidden", "The playlist can't be changed by this account.");

        }

        return playlist;

    }

    private JSONObject insertPlaylistItem(JSONObject in) throws ApiError, JSONException {

        final String playlistId = myPlaylist(get(in, "snippet.playlistId")).getString("id");
        final String videoId = byId("videos", get(in, "snippet.resourceId.videoId"), "videoNotFound").getString("id");
        final JSONObject item = playlistItem(newId("PLI"), playlistId, videoId, now());
        item.getJSONObject("snippet").put("position", itemsOf(playlistId).size());
        store.get("playlistItems").add(item);

        return item;

    }

    private JSONObject deletePlaylistItem(String id) throws ApiError {

        final JSONObject item = byId("playlistItems", id, "playlistItemNotFound");
        myPlaylist(get(item, "snippet.playlistId"));
        store.get("playlistItems").remove(item);

        return null;

    }

    private JSONObject insertSubscription(JSONObject in) throws ApiError, JSONException {

        final JSONObject channel = byId("channels", get(in, "snippet.resourceId.channelId"), "publisherNotFound");
        final String channelId = channel.getString("id");

        if (channelId.equals(myChannelId())) {

            throw new ApiError(400, "subscriptionForbidden", "You cannot subscribe to your own channel.");

        }

        for (JSONObject subscription : where("subscriptions", "snippet.channelId", myChannelId())) {

            if (get(subscription, "snippet.resourceId.channelId").equals(channelId)) {

                throw new ApiError(400, "subscriptionDuplicate", "The subscription already exists.");

            }

        }

        final JSONObject subscription = new JSONObject().put("kind", "youtube#subscription").put("id", newId("SUB"));
        subscription.put("snippet", new JSONObject().put("publishedAt", now()).put("channelId", myChannelId())
                .put("resourceId", new JSONObject().put("kind", "youtube#channel").put("channelId", channelId)));
        subscription.put("contentDetails", new JSONObject().put("totalItemCount", where("videos", "snippet.channelId", channelId).size()).put("newItemCount", 0).put("activityType", "all"));
        normalize("subscriptions", subscription);
        store.get("subscriptions").add(subscription);
        addSubscribers(channel, 1);

        return subscription;

    }

    private JSONObject deleteSubscription(String id) throws ApiError, JSONException {

        final JSONObject subscription = byId("subscriptions", id, "subscriptionNotFound");

        if (!get(subscription, "snippet.channelId").equals(myChannelId())) {

            throw new ApiError(403, "subscriptionForbidden", "The subscription can't be changed by this account.");

        }

        store.get("subscriptions").remove(subscription);
        addSubscribers(byIdOrNull("channels", get(subscription, "snippet.resourceId.channelId")), -1);

        return null;

    }

    private static void addSubscribers(JSONObject channel, int change) throws JSONException {

        if (channel != null) {

            final JSONObject statistics = section(channel, "statistics");
            statistics.put("subscriberCount", String.valueOf(number(channel, "statistics.subscriberCount") + change));

        }

    }

    /**
     * A new thread on a video (snippet.videoId) or on a channel (snippet.channelId); like the API,
     * the thread and its top-level comment share one id.
     */
    private JSONObject insertCommentThread(JSONObject in) throws ApiError, JSONException {

        final String videoId = get(in, "snippet.videoId");
        final String channelId = videoId.isEmpty()
                ? byId("channels", get(in, "snippet.channelId"), "channelNotFound").getString("id")
                : get(byId("videos", videoId, "videoNotFound"), "snippet.channelId");
        final String id = newId("Ug");
        final JSONObject snippet = new JSONObject().put("channelId", channelId).put("canReply", true).put("totalReplyCount", 0).put("isPublic", true);

        if (!videoId.isEmpty()) {

            snippet.put("videoId", videoId);

        }

        snippet.put("topLevelComment", comment(id, get(in, "snippet.topLevelComment.snippet.textOriginal"), channelId, videoId, null));

        final JSONObject thread = new JSONObject().put("kind", "youtube#commentThread").put("id", id).put("snippet", snippet);
        store.get("commentThreads").add(thread);

        return thread;

    }

    private JSONObject insertComment(JSONObject in) throws ApiError, JSONException {

        final JSONObject thread = byId("commentThreads", get(in, "snippet.parentId"), "parentCommentNotFound");
        final JSONObject reply = comment(newId("Ug"), get(in, "snippet.textOriginal"), get(thread, "snippet.channelId"),
                get(thread, "snippet.videoId"), thread.getString("id"));
        store.get("comments").add(reply);

        return reply;

    }

    private JSONObject comment(String id, String text, String channelId, String videoId, String parentId) throws ApiError, JSONException {

        if (text.isEmpty()) {

            throw new ApiError(400, "commentTextRequired", "The comment must contain text.");

        }

        final JSONObject me = byId("channels", myChannelId(), "channelNotFound");
        final JSONObject snippet = new JSONObject().put("authorDisplayName", get(me, "snippet.title"))
                .put("authorProfileImageUrl", get(me, "snippet.thumbnails.default.url"))
                .put("authorChannelUrl", baseUrl + "/channel/" + myChannelId())
                .put("authorChannelId", new JSONObject().put("value", myChannelId()))
                .put("channelId", channelId).put("textDisplay", text).put("textOriginal", text)
                .put("canRate", true).put("viewerRating", "none").put("likeCount", 0)
                .put("publishedAt", now()).put("updatedAt", now());

        if (!videoId.isEmpty()) {

            snippet.put("videoId", videoId);

        }

        if (parentId != null) {

            snippet.put("parentId", parentId);

        }

        return new JSONObject().put("kind", "youtube#comment").put("id", id).put("snippet", snippet);

    }

    /**
     * Edits the text of the account's own comment: a thread's top-level comment, or any comment.
     */
    private JSONObject updateComment(JSONObject in, boolean thread) throws ApiError, JSONException {

        final String id = in.optString("id");
        final JSONObject found = byIdOrNull("commentThreads", id);
        final JSONObject comment = (found != null) ? found.getJSONObject("snippet").getJSONObject("topLevelComment") : byIdOrNull("comments", id);
        final String text = get(in, thread ? "snippet.topLevelComment.snippet.textOriginal" : "snippet.textOriginal");

        if (comment == null || (thread && found == null)) {

            throw new ApiError(404, thread ? "commentThreadNotFound" : "commentNotFound", "The comment could not be found.");

        }

        if (!get(comment, "snippet.authorChannelId.value").equals(myChannelId())) {

            throw new ApiError(403, "forbidden", "The comment can't be changed by this account.");

        }

        if (text.isEmpty()) {

            throw new ApiError(400, "commentTextRequired", "The comment must contain text.");

        }

        comment.getJSONObject("snippet").put("textOriginal", text).put("textDisplay", text).put("updatedAt", now());

        return thread ? found : comment;

    }

    /**
     * Keeps the account's rating of a video and its like and dislike counts.
     */
    private JSONObject rate(String videoId, String rating) throws ApiError, JSONException {

        final JSONObject video = byId("videos", videoId, "videoNotFound");

        if (!Arrays.asList("like", "dislike", "none").contains(rating)) {

            throw new ApiError(400, "invalidRating", "The rating is not valid.");

        }

        final String previous = ratings.containsKey(videoId) ? ratings.get(videoId) : "none";
        final JSONObject statistics = section(video, "statistics");

        for (String[] change : new String[][]{{previous, "-1"}, {rating, "1"}}) {

            if (!change[0].equals("none")) {

                final String count = change[0] + "Count";
                statistics.put(count, String.valueOf(number(video, "statistics." + count) + Long.parseLong(change[1])));

            }

        }

        ratings.put(videoId, rating);

        return null;

    }

    // ------------------------------------------------------------------------------------------
    // store helpers

    /**
     * Fills what a resource takes from the ones it points at (channel titles; a playlist item's
     * video; a subscription's channel; an upload activity's thumbnails), and thumbnails by id where
     * none are given.
     */
    private void normalize(String list, JSONObject resource) throws JSONException {

        final JSONObject snippet = section(resource, "snippet");

        if (list.equals("channels")) {

            section(section(resource, "contentDetails"), "relatedPlaylists").put("uploads", "UU" + resource.getString("id").substring(2));

        } else if (list.equals("subscriptions")) {

            final JSONObject channel = byIdOrNull("channels", get(resource, "snippet.resourceId.channelId"));
            snippet.put("title", get(channel, "snippet.title")).put("description", get(channel, "snippet.description"));
            snippet.put("thumbnails", find(channel, "snippet.thumbnails"));

        } else if (list.equals("playlistItems")) {

            final JSONObject video = byIdOrNull("videos", get(resource, "snippet.resourceId.videoId"));
            final JSONObject playlist = byIdOrNull("playlists", snippet.optString("playlistId"));
            snippet.put("channelId", get((playlist != null) ? playlist : video, "snippet.channelId"));
            snippet.put("title", get(video, "snippet.title")).put("description", get(video, "snippet.description"));
            snippet.put("thumbnails", find(video, "snippet.thumbnails"));
            snippet.put("videoOwnerChannelId", get(video, "snippet.channelId")).put("videoOwnerChannelTitle", get(video, "snippet.channelTitle"));
            resource.put("contentDetails", new JSONObject().put("videoId", get(video, "id")).put("videoPublishedAt", get(video, "snippet.publishedAt")));
            resource.put("status", new JSONObject().put("privacyStatus", get(video, "status.privacyStatus")));

        } else if (list.equals("activities") && !snippet.has("thumbnails")) {

            snippet.put("thumbnails", find(byIdOrNull("videos", get(resource, "contentDetails.upload.videoId")), "snippet.thumbnails"));

        }

        if (Arrays.asList("videos", "playlists", "playlistItems", "activities").contains(list)) {

            snippet.put("channelTitle", get(byIdOrNull("channels", snippet.optString("channelId")), "snippet.title"));

        }

        if (!snippet.has("thumbnails") && Arrays.asList("channels", "videos", "playlists", "activities").contains(list)) {

            final String url = baseUrl + "/img/" + resource.optString("id") + "/";
            snippet.put("thumbnails", new JSONObject()
                    .put("default", new JSONObject().put("url", url + "default.jpg").put("width", 120).put("height", 90))
                    .put("medium", new JSONObject().put("url", url + "mqdefault.jpg").put("width", 320).put("height", 180))
                    .put("high", new JSONObject().put("url", url + "hqdefault.jpg").put("width", 480).put("height", 360)));

        }

    }

    /**
     * A playlist item of a video, built as the API shows it.
     */
    private JSONObject playlistItem(String id, String playlistId, String videoId, String publishedAt) throws JSONException {

        final JSONObject item = new JSONObject().put("kind", "youtube#playlistItem").put("id", id);
        item.put("snippet", new JSONObject().put("publishedAt", publishedAt).put("playlistId", playlistId)
                .put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", videoId)));
        normalize("playlistItems", item);

        return item;

    }

    private String myChannelId() {

        return account.optString("channelId");

    }

    private String newId(String prefix) {

        return prefix + "-new-" + (++lastId);

    }

    private static String now() {

        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();

    }

    private JSONObject byId(String list, String id, String reason) throws ApiError {

        final JSONObject found = byIdOrNull(list, id);

        if (found == null) {

            throw new ApiError(404, reason, "The resource " + id + " could not be found.");

        }

        return found;

    }

    private JSONObject byIdOrNull(String list, String id) {

        return first(where(list, "id", id));

    }

    /**
     * The resources of a comma-separated id list, in its order; unknown ids are left out, as the
     * API does.
     */
    private List<JSONObject> byIds(String list, String ids) {

        final List<JSONObject> found = new ArrayList<>();

        for (String id : ids.split(",")) {

            final JSONObject resource = byIdOrNull(list, id.trim());

            if (resource != null) {

                found.add(resource);

            }

        }

        return found;

    }

    private List<JSONObject> where(String list, String path, String value) {

        return where(store.get(list), path, value);

    }

    /**
     * The resources whose field at the dotted path equals the value (a missing field is "").
     */
    private static List<JSONObject> where(List<JSONObject> list, String path, String value) {

        final List<JSONObject> found = new ArrayList<>();

        for (JSONObject resource : list) {

            if (get(resource, path).equals(value)) {

                found.add(resource);

            }

        }

        return found;

    }

    private static JSONObject first(List<JSONObject> list) {

        return list.isEmpty() ? null : list.get(0);

    }

    private static List<JSONObject> sorted(List<JSONObject> list, String path, boolean descending) {

        final List<JSONObject> copy = new ArrayList<>(list);
        copy.sort(compare(path, descending));

        return copy;

    }

    /**
     * Numbers (counts, positions) compare as numbers, everything else (ISO dates) as text.
     */
    private static Comparator<JSONObject> compare(String path, boolean descending) {

        final Comparator<JSONObject> order = (a, b) -> {

            final String x = get(a, path);
            final String y = get(b, path);

            return (x.matches("\\d+") && y.matches("\\d+")) ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);

        };

        return descending ? order.reversed() : order;

    }

    private static Object find(JSONObject resource, String path) {

        Object at = resource;

        for (String name : path.split("\\.")) {

            at = (at instanceof JSONObject) ? ((JSONObject) at).opt(name) : null;

        }

        return at;

    }

    private static String get(JSONObject resource, String path) {

        final Object value = (resource != null) ? find(resource, path) : null;

        return (value != null) ? value.toString() : "";

    }

    private static long number(JSONObject resource, String path) {

        final String value = get(resource, path);

        return value.matches("\\d+") ? Long.parseLong(value) : 0;

    }

    private static JSONObject section(JSONObject resource, String name) throws JSONException {

        if (!resource.has(name)) {

            resource.put(name, new JSONObject());

        }

        return resource.getJSONObject(name);

    }

    // ------------------------------------------------------------------------------------------
    // responses

    private static JSONObject list(String kind, List<JSONObject> all, Map<String, String> q) throws ApiError, JSONException {

        return list(kind, all, q, true);

    }

    /**
     * One page of a list response: maxResults (default 5, at most 50) from pageToken on, with
     * nextPageToken and prevPageToken, and each item cut to the requested parts. Lists by id and
     * lists the API doesn't page come whole.
     */
    private static JSONObject list(String kind, List<JSONObject> all, Map<String, String> q, boolean paged) throws ApiError, JSONException {

        final int max = !paged ? all.size() : Math.max(0, Math.min(50, q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : 5));
        final String token = q.get("pageToken");
        int from = 0;

        if (token != null && !token.isEmpty()) {

            // Page tokens here are "CA" followed by the item offset, so "CA10" starts at the
            // eleventh item. The real API's tokens are opaque and are only meant to be passed
            // back.
            if (!token.matches("CA\\d+") || Integer.parseInt(token.substring(2)) > all.size()) {

                throw new ApiError(400, "invalidPageToken", "The request specifies an invalid page token.");

            }

            from = Integer.parseInt(token.substring(2));

        }

        final int to = Math.min(all.size(), from + max);
        final JSONArray items = new JSONArray();

        for (JSONObject resource : all.subList(from, to)) {

            items.put(part(resource, q));

        }

        final JSONObject response = new JSONObject().put("kind", "youtube#" + kind).put("etag", etag(items));

        if (to < all.size()) {

            response.put("nextPageToken", "CA" + to);

        }

        if (from > 0) {

            response.put("prevPageToken", "CA" + Math.max(0, from - max));

        }

        response.put("pageInfo", new JSONObject().put("totalResults", all.size()).put("resultsPerPage", max));

        return response.put("items", items);

    }

    /**
     * A copy of the resource with only its kind, etag, id and the parts the request names.
     */
    private static JSONObject part(JSONObject resource, Map<String, String> q) throws JSONException {

        final JSONObject copy = new JSONObject().put("kind", resource.opt("kind")).put("etag", etag(resource)).put("id", resource.opt("id"));

        // With no part parameter, only kind, etag and id come back, whereas the real API requires
        // part on these calls and answers 400 without it.
        for (String name : (q.containsKey("part") ? q.get("part") : "id").split(",")) {

            if (!name.equals("id")) {

                copy.put(name, resource.opt(name));

            }

        }

        return copy;

    }

    private static String etag(Object value) {

        return Integer.toHexString(value.toString().hashCode());

    }

    /**
     * An error as the API gives it, with the HTTP status code.
     */
    private static final class ApiError extends Exception {

        private final int code;
        private final String reason;

        ApiError(int code, String reason, String message) {

            super(message);
            this.code = code;
            this.reason = reason;

        }

        JSONObject toJson() {

            try {

                final JSONObject detail = new JSONObject().put("domain", (code == 401) ? "global" : "youtube.api").put("reason", reason).put("message", getMessage());

                return new JSONObject().put("error", new JSONObject().put("code", code).put("message", getMessage())
                        .put("errors", new JSONArray().put(detail)));

            } catch (JSONException e) {

                return new JSONObject();

            }

        }

    }

}
