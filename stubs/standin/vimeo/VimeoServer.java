/*
 * Stand-in for the Vimeo API v3.2 server, which can't be had. It serves only what the app's Vimeo
 * code calls: the OAuth token endpoints, the public resources (categories, channels, groups, users,
 * videos, albums, portfolios, comments and replies, search by `query`), the signed-in user's lists
 * under /me, and the writes (albums, likes, watch later, follows, channel subscriptions, group
 * membership, comments), all over the data file it is given and kept in memory for the run. Lists
 * page with `page`/`per_page` and answer only the `fields` asked for. The client id and secret are
 * not checked. Start: main(port, data file), or new VimeoServer(file).start(port or 0) and stop().
 */
package standin.vimeo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VimeoServer implements HttpHandler {

    private static final List<String> KINDS = Arrays.asList("users", "videos", "channels", "groups",
            "categories", "albums", "portfolios", "comments");
    // the user's own lists that are kept as ids on the user, and the kind each id names
    private static final Map<String, String> MEMBERS = new HashMap<>();

    static {
        MEMBERS.put("likes", "videos");
        MEMBERS.put("watchlater", "videos");
        MEMBERS.put("channels", "channels");
        MEMBERS.put("groups", "groups");
        MEMBERS.put("following", "users");
    }

    private final Map<String, List<JSONObject>> store = new HashMap<>();
    private final String me;
    private final Set<String> codes = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private String host;
    private int nextId = 5000;

    public VimeoServer(String dataFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        for (String kind : KINDS) {
            List<JSONObject> list = new ArrayList<>();
            JSONArray items = data.optJSONArray(kind);
            for (int i = 0; items != null && i < items.length(); i++) list.add(items.getJSONObject(i));
            store.put(kind, list);
        }
        me = data.getString("me");
    }

    /** Starts serving on the port (0 picks a free one) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this);
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Arguments: port (default 8090), data file (default stubs/standin/vimeo/data.json). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        String file = args.length > 1 ? args[1] : "stubs/standin/vimeo/data.json";
        System.out.println("Vimeo API stand-in at " + new VimeoServer(file).start(port));
    }

    // ---- HTTP ----

    private static final class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Reply {
        final int status;
        final JSONObject json;
        final String location;

        Reply(int status, JSONObject json, String location) {
            this.status = status;
            this.json = json;
            this.location = location;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            host = ex.getRequestHeaders().getFirst("Host");
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            try {
                if (path.startsWith("/oauth/")) {
                    reply = oauth(method, path, params(method.equals("GET") ? rawQuery : body));
                } else {
                    reply = api(method, path, rawQuery, body, ex.getRequestHeaders().getFirst("Authorization"));
                }
            } catch (Fail f) {
                reply = new Reply(f.status, new JSONObject().put("error", f.getMessage()), null);
            }
        } catch (Exception e) {
            reply = new Reply(500, null, null);
        }
        send(ex, reply);
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
        if (reply.json == null) {
            ex.sendResponseHeaders(reply.status, -1);
            ex.close();
            return;
        }
        byte[] bytes = reply.json.toString().getBytes(StandardCharsets.UTF_8);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(zipped);
            gzip.write(bytes);
            gzip.close();
            bytes = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    // ---- OAuth: the sign-in is granted at once for the data file's user ----

    private Reply oauth(String method, String path, Map<String, String> p) throws Fail, JSONException {
        if (path.equals("/oauth/authorize") && method.equals("GET")) {
            String redirect = p.get("redirect_uri");
            if (redirect == null || redirect.isEmpty()) throw new Fail(400, "invalid_request");
            String code = Long.toHexString(random.nextLong());
            codes.add(code);
            String state = p.get("state");
            return new Reply(302, null, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                    + (state != null ? "&state=" + encode(state) : ""));
        }
        if (!method.equals("POST")
                || !path.equals("/oauth/access_token") && !path.equals("/oauth/authorize/client")) {
            throw new Fail(404, "There is no such OAuth endpoint.");
        }
        String grant = p.get("grant_type");
        JSONObject token = new JSONObject().put("token_type", "bearer");
        if ("client_credentials".equals(grant)) {
            token.put("access_token", "app-" + Long.toHexString(random.nextLong()));
            token.put("scope", p.containsKey("scope") ? p.get("scope") : "public");
        } else if ("authorization_code".equals(grant) && path.equals("/oauth/access_token")) {
            // Any code this server handed out is accepted once, whatever client or redirect_uri
            // the token request names. An OAuth 2.0 server also checks that the code was issued to
            // the same client and that the redirect_uri matches the one given at authorize.
            if (!codes.remove(p.get("code"))) throw new Fail(400, "invalid_grant");
            token.put("access_token", "user-" + me + "-" + Long.toHexString(random.nextLong()));
            // The scope asked for at /oauth/authorize is not read, so every user token gets this
            // full list. Vimeo grants only the scopes the user approved and answers 403 when a
            // call needs a scope the token lacks. This server never checks scope at all.
            token.put("scope", "public private create edit delete interact");
            token.put("user", user(find("users", me)));
        } else {
            throw new Fail(400, "unsupported_grant_type");
        }
        return new Reply(200, token, null);
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            return text;
        }
    }

    /** The user a token stands for, "" for an app token (client credentials). */
    private String tokenUser(String authorization) throws Fail {
        // No token is stored. Any "Bearer app-…" value counts as an app token, and any "Bearer
        // user-<id>-…" value whose id is in the data file counts as that user. This holds even for
        // tokens this server never issued, where Vimeo answers 401 to a token it did not issue.
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        if (token.startsWith("app-")) return "";
        String[] parts = token.split("-");
        if (parts.length == 3 && parts[0].equals("user") && byId("users", parts[1]) != null) return parts[1];
        throw new Fail(401, "A valid access token is needed.");
    }

    // ---- API routes ----

    private Reply api(String method, String path, String rawQuery, String body, String authorization)
            throws Fail, IOException, JSONException {
        String user = tokenUser(authorization);
        String full = path;
        if (path.equals("/me") || path.startsWith("/me/")) {
            if (user.isEmpty()) throw new Fail(401, "This needs a signed-in user's access token.");
            full = "/users/" + user + path.substring(3);
        }
        Map<String, String> q = params(rawQuery);
        List<String> s = new ArrayList<>(Arrays.asList(full.substring(1).split("/")));
        s.removeAll(Collections.singleton(""));
        int n = s.size();
        boolean get = method.equals("GET");
        if (n == 0 || !Arrays.asList("users", "videos", "channels", "groups", "categories").contains(s.get(0))) {
            throw new Fail(404, "The requested resource couldn't be found.");
        }
        String kind = s.get(0);
        if (n == 1 && get) return list(search(kind, q.get("query")), path, rawQuery, q);
        if (n == 1) throw new Fail(405, "Method not allowed.");

        JSONObject top = find(kind, s.get(1));
        boolean mine = kind.equals("users") && s.get(1).equals(user);
        if (!get && kind.equals("users") && !mine) {
            throw new Fail(user.isEmpty() ? 401 : 403, "You may only change your own account.");
        }
        if (!get && kind.equals("videos") && user.isEmpty()) throw new Fail(401, "This needs a signed-in user.");
        if (n == 2) {
            if (get) return one(render(kind, top), q);
            throw new Fail(405, "Method not allowed.");
        }
        String sub = s.get(2);
        if (n == 3) {
            if (get) return list(collection(kind, top, sub), path, rawQuery, q);
            if (method.equals("POST") && kind.equals("users") && sub.equals("albums")) return createAlbum(user, body);
            if (method.equals("POST") && kind.equals("videos") && sub.equals("comments")) {
                return postComment(user, top, null, body);
            }
            throw new Fail(405, "Method not allowed.");
        }
        if (kind.equals("users") && MEMBERS.containsKey(sub) && n == 4) {
            return member(method, top, sub, find(MEMBERS.get(sub), s.get(3)));
        }
        JSONObject child;
        if (kind.equals("users") && (sub.equals("albums") || sub.equals("portfolios"))) {
            child = child(sub, s.get(3), "user", top);
        } else if (kind.equals("videos") && sub.equals("comments")) {
            child = child("comments", s.get(3), "video", top);
        } else {
            throw new Fail(404, "The requested resource couldn't be found.");
        }
        if (n == 4) {
            if (get) return one(render(sub, child), q);
            if (method.equals("PATCH") && sub.equals("albums")) return editAlbum(child, body);
            if (method.equals("PATCH") && sub.equals("comments")) return editComment(user, child, body);
            if (method.equals("DELETE") && sub.equals("albums")) {
                store.get("albums").remove(child);
                return new Reply(204, null, null);
            }
            throw new Fail(405, "Method not allowed.");
        }
        String leaf = s.get(4);
        if (n == 5 && get) return list(collection(sub, child, leaf), path, rawQuery, q);
        if (n == 5 && method.equals("POST") && sub.equals("comments") && leaf.equals("replies")) {
            return postComment(user, top, child, body);
        }
        if (n == 6 && sub.equals("albums") && leaf.equals("videos")) {
            return member(method, child, "videos", find("videos", s.get(5)));
        }
        throw new Fail(404, "The requested resource couldn't be found.");
    }

    /** The list a resource holds under the name `sub`, rendered. */
    private List<JSONObject> collection(String kind, JSONObject owner, String sub) throws Fail, JSONException {
        String id = owner.getString("id");
        List<JSONObject> items = null;
        if (kind.equals("categories") && Arrays.asList("channels", "videos", "groups").contains(sub)) {
            items = where(sub, "categories", id);
        } else if ((kind.equals("channels") || kind.equals("groups")) && sub.equals("users")) {
            items = where("users", kind, id);
        } else if (!kind.equals("users") && !kind.equals("videos") && sub.equals("videos")) {
            items = refs(owner, "videos", "videos");
        } else if (kind.equals("users") && MEMBERS.containsKey(sub)) {
            items = refs(owner, sub, MEMBERS.get(sub));
        } else if (kind.equals("users") && Arrays.asList("videos", "albums", "portfolios").contains(sub)) {
            items = where(sub, "user", id);
        } else if (kind.equals("users") && sub.equals("followers")) {
            items = where("users", "following", id);
        } else if (kind.equals("users") && sub.equals("feed")) {
            return feed(owner);
        } else if (kind.equals("videos") && sub.equals("videos")) {
            items = related(owner);
        } else if (kind.equals("videos") && sub.equals("comments")) {
            items = newest(comments(id), "created_on");
        } else if (kind.equals("comments") && sub.equals("replies")) {
            items = newest(where("comments", "parent", id), "created_on");
        }
        if (items == null) throw new Fail(404, "The requested resource couldn't be found.");
        String itemKind = kind.equals("comments") || sub.equals("comments") ? "comments"
                : MEMBERS.containsKey(sub) ? MEMBERS.get(sub) : sub.equals("followers") ? "users" : sub;
        List<JSONObject> rendered = new ArrayList<>();
        for (JSONObject item : items) rendered.add(render(itemKind, item));
        return rendered;
    }

    private List<JSONObject> search(String kind, String query) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        String term = query == null ? "" : query.toLowerCase(Locale.ROOT);
        for (JSONObject item : store.get(kind)) {
            String text = (item.optString("name") + " " + item.optString("description") + " "
                    + item.optString("bio")).toLowerCase(Locale.ROOT);
            if (text.contains(term)) found.add(render(kind, item));
        }
        return found;
    }

    /** Uploads of followed users, then videos of subscribed channels and joined groups, newest first. */
    private List<JSONObject> feed(JSONObject user) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject video : newest(new ArrayList<>(store.get("videos")), "created_time")) {
            String id = video.getString("id"), type = null;
            if (contains(user.optJSONArray("following"), video.getString("user"))) {
                type = "uploaded";
            } else if (holds(refs(user, "channels", "channels"), id)) {
                type = "channel";
            } else if (holds(refs(user, "groups", "groups"), id)) {
                type = "group";
            }
            if (type != null) {
                items.add(new JSONObject().put("uri", "/users/" + user.getString("id") + "/feed/" + id)
                        .put("type", type).put("time", video.getString("created_time")).put("clip", video(video)));
            }
        }
        return items;
    }

    private List<JSONObject> related(JSONObject video) {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject other : store.get("videos")) {
            if (other == video) continue;
            boolean sameCategory = false;
            JSONArray categories = video.optJSONArray("categories");
            for (int i = 0; categories != null && i < categories.length(); i++) {
                sameCategory |= contains(other.optJSONArray("categories"), categories.optString(i));
            }
            if (sameCategory || other.optString("user").equals(video.optString("user"))) items.add(other);
        }
        return items;
    }

    // ---- writes ----

    /** GET answers 204 when the target is in the owner's list, 404 when not; PUT adds, DELETE removes. */
    private Reply member(String method, JSONObject owner, String key, JSONObject target) throws Fail, JSONException {
        String id = target.getString("id");
        JSONArray ids = owner.optJSONArray(key);
        if (ids == null) owner.put(key, ids = new JSONArray());
        boolean held = contains(ids, id);
        if (method.equals("GET")) {
            if (!held) throw new Fail(404, "Not in this list.");
        } else if (method.equals("PUT")) {
            if (!held) {
                List<Object> values = new ArrayList<>();
                values.add(id);
                for (int i = 0; i < ids.length(); i++) values.add(ids.get(i));
                owner.put(key, new JSONArray(values));
            }
        } else if (method.equals("DELETE")) {
            for (int i = ids.length() - 1; i >= 0; i--) if (ids.optString(i).equals(id)) ids.remove(i);
        } else {
            throw new Fail(405, "Method not allowed.");
        }
        return new Reply(204, null, null);
    }

    private Reply createAlbum(String user, String body) throws Fail, JSONException {
        JSONObject in = json(body);
        String name = in.optString("name");
        if (name.isEmpty()) throw new Fail(400, "An album needs a name.");
        JSONObject album = new JSONObject().put("id", Integer.toString(nextId++)).put("user", user)
                .put("name", name).put("description", in.optString("description"))
                .put("created_time", now()).put("videos", new JSONArray());
        store.get("albums").add(0, album);
        return new Reply(201, album(album), null);
    }

    private Reply editAlbum(JSONObject album, String body) throws Fail, JSONException {
        JSONObject in = json(body);
        if (in.has("name") && in.optString("name").isEmpty()) throw new Fail(400, "An album needs a name.");
        if (in.has("name")) album.put("name", in.optString("name"));
        if (in.has("description")) album.put("description", in.optString("description"));
        return new Reply(200, album(album), null);
    }

    private Reply postComment(String user, JSONObject video, JSONObject parent, String body) throws Fail, JSONException {
        String text = json(body).optString("text");
        if (text.isEmpty()) throw new Fail(400, "A comment needs text.");
        JSONObject comment = new JSONObject().put("id", Integer.toString(nextId++))
                .put("video", video.getString("id")).put("user", user).put("text", text).put("created_on", now());
        if (parent != null) comment.put("parent", parent.getString("id"));
        store.get("comments").add(0, comment);
        return new Reply(201, comment(comment), null);
    }

    private Reply editComment(String user, JSONObject comment, String body) throws Fail, JSONException {
        if (!comment.optString("user").equals(user)) throw new Fail(403, "Only the author may edit a comment.");
        String text = json(body).optString("text");
        if (text.isEmpty()) throw new Fail(400, "A comment needs text.");
        comment.put("text", text);
        return new Reply(200, comment(comment), null);
    }

    private static JSONObject json(String body) throws Fail {
        try {
            return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        } catch (JSONException e) {
            throw new Fail(400, "The body is not JSON.");
        }
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    // ---- store ----

    private JSONObject byId(String kind, String id) {
        for (JSONObject item : store.get(kind)) if (item.optString("id").equals(id)) return item;
        return null;
    }

    private JSONObject find(String kind, String id) throws Fail {
        JSONObject item = byId(kind, id);
        if (item == null) throw new Fail(404, "The requested resource couldn't be found.");
        return item;
    }

    private JSONObject child(String kind, String id, String ownerKey, JSONObject owner) throws Fail {
        JSONObject item = find(kind, id);
        if (!item.optString(ownerKey).equals(owner.optString("id"))) {
            throw new Fail(404, "The requested resource couldn't be found.");
        }
        return item;
    }

    /** The items of a kind whose `key` is the id or an array holding it. */
    private List<JSONObject> where(String kind, String key, String id) {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject item : store.get(kind)) {
            JSONArray values = item.optJSONArray(key);
            if (values != null ? contains(values, id) : item.optString(key).equals(id)) {
                items.add(item);
            }
        }
        return items;
    }

    /** The items of a kind named by the ids in owner's `key`, in that order. */
    private List<JSONObject> refs(JSONObject owner, String key, String kind) {
        List<JSONObject> items = new ArrayList<>();
        JSONArray ids = owner.optJSONArray(key);
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject item = byId(kind, ids.optString(i));
            if (item != null) items.add(item);
        }
        return items;
    }

    private static boolean contains(JSONArray values, String id) {
        for (int i = 0; values != null && i < values.length(); i++) if (values.optString(i).equals(id)) return true;
        return false;
    }

    private static boolean holds(List<JSONObject> owners, String videoId) {
        for (JSONObject owner : owners) if (contains(owner.optJSONArray("videos"), videoId)) return true;
        return false;
    }

    private static List<JSONObject> newest(List<JSONObject> items, final String dateKey) {
        Collections.sort(items, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return b.optString(dateKey).compareTo(a.optString(dateKey));
            }
        });
        return items;
    }

    // ---- responses ----

    private static Reply one(JSONObject item, Map<String, String> q) throws JSONException {
        return new Reply(200, fields(item, q.get("fields")), null);
    }

    /** One page of the items, with the paging links the real API gives (paths with their query). */
    private static Reply list(List<JSONObject> items, String path, String rawQuery, Map<String, String> q)
            throws JSONException {
        // No upper bound is put on per_page, so any positive number gives a page that size. Vimeo
        // limits per_page to 100.
        int perPage = number(q.get("per_page"), 25), page = number(q.get("page"), 1);
        int total = items.size(), last = Math.max(1, (total + perPage - 1) / perPage);
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(total, page * perPage); i++) {
            data.put(fields(items.get(i), q.get("fields")));
        }
        StringBuilder rest = new StringBuilder();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (!pair.isEmpty() && !pair.startsWith("page=") && !pair.startsWith("per_page=")) rest.append('&').append(pair);
        }
        String link = path + "?page=", tail = "&per_page=" + perPage + rest;
        JSONObject paging = new JSONObject()
                .put("next", page < last ? link + (page + 1) + tail : JSONObject.NULL)
                .put("previous", page > 1 ? link + (page - 1) + tail : JSONObject.NULL)
                .put("first", link + 1 + tail)
                .put("last", link + last + tail);
        return new Reply(200, new JSONObject().put("total", total).put("page", page).put("per_page", perPage)
                .put("paging", paging).put("data", data), null);
    }

    private static int number(String text, int fallback) {
        try {
            int value = Integer.parseInt(text);
            return value > 0 ? value : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Keeps only the comma-separated dotted `fields` (all when none are asked for). */
    private static JSONObject fields(JSONObject item, String fields) throws JSONException {
        return fields == null || fields.isEmpty() ? item : (JSONObject) pick(item, Arrays.asList(fields.split(",")));
    }

    private static Object pick(Object value, List<String> paths) throws JSONException {
        if (value instanceof JSONArray) {
            JSONArray in = (JSONArray) value, out = new JSONArray();
            for (int i = 0; i < in.length(); i++) out.put(pick(in.get(i), paths));
            return out;
        }
        if (!(value instanceof JSONObject)) return value;
        Map<String, List<String>> byHead = new LinkedHashMap<>();
        for (String path : paths) {
            int dot = path.indexOf('.');
            String head = dot < 0 ? path : path.substring(0, dot);
            if (!byHead.containsKey(head)) byHead.put(head, new ArrayList<String>());
            byHead.get(head).add(dot < 0 ? null : path.substring(dot + 1));
        }
        JSONObject in = (JSONObject) value, out = new JSONObject();
        for (Map.Entry<String, List<String>> entry : byHead.entrySet()) {
            if (!in.has(entry.getKey())) continue;
            Object inner = in.get(entry.getKey());
            out.put(entry.getKey(), entry.getValue().contains(null) ? inner : pick(inner, entry.getValue()));
        }
        return out;
    }

    private JSONObject render(String kind, JSONObject item) throws JSONException {
        if (kind.equals("users")) return user(item);
        if (kind.equals("videos")) return video(item);
        if (kind.equals("channels") || kind.equals("groups")) return channelOrGroup(kind, item);
        if (kind.equals("categories")) return category(item);
        if (kind.equals("albums")) return album(item);
        if (kind.equals("portfolios")) return portfolio(item);
        return comment(item);
    }

    private JSONObject pictures(String kind, String id, int... widths) throws JSONException {
        JSONArray sizes = new JSONArray();
        for (int width : widths) {
            sizes.put(new JSONObject().put("width", width).put("height", kind.equals("users") ? width : width * 9 / 16)
                    .put("link", "http://" + host + "/pictures/" + kind + "/" + id + "_" + width + ".jpg"));
        }
        return new JSONObject().put("sizes", sizes);
    }

    private static JSONObject connection(JSONObject connections, String uri, int total) throws JSONException {
        return connections.put(uri.substring(uri.lastIndexOf('/') + 1), new JSONObject().put("uri", uri).put("total", total));
    }

    private JSONObject user(JSONObject u) throws JSONException {
        String id = u.getString("id"), uri = "/users/" + id;
        JSONObject connections = new JSONObject();
        connection(connections, uri + "/albums", where("albums", "user", id).size());
        connection(connections, uri + "/channels", refs(u, "channels", "channels").size());
        connection(connections, uri + "/followers", where("users", "following", id).size());
        connection(connections, uri + "/following", refs(u, "following", "users").size());
        connection(connections, uri + "/groups", refs(u, "groups", "groups").size());
        connection(connections, uri + "/likes", refs(u, "likes", "videos").size());
        connection(connections, uri + "/portfolios", where("portfolios", "user", id).size());
        connection(connections, uri + "/videos", where("videos", "user", id).size());
        connection(connections, uri + "/watchlater", refs(u, "watchlater", "videos").size());
        JSONArray websites = new JSONArray();
        if (!u.optString("website").isEmpty()) websites.put(new JSONObject().put("link", u.getString("website")));
        return new JSONObject().put("uri", uri).put("name", u.optString("name")).put("bio", u.optString("bio"))
                .put("location", u.optString("location")).put("account", u.optString("account", "basic"))
                .put("created_time", u.optString("created_time")).put("pictures", pictures("users", id, 30, 75, 100, 300))
                .put("websites", websites).put("metadata", new JSONObject().put("connections", connections));
    }

    private JSONObject video(JSONObject v) throws JSONException {
        String id = v.getString("id"), uri = "/videos/" + id;
        JSONObject connections = new JSONObject();
        connection(connections, uri + "/comments", comments(id).size());
        connections.put("related", new JSONObject().put("uri", uri + "/videos?filter=related"));
        // Only these fields are built for a video. Fields that Vimeo puts on every video, such as
        // its page link and embed data, never appear. Clients that read them get nothing.
        return owned(v, new JSONObject().put("uri", uri).put("name", v.optString("name"))
                .put("description", v.optString("description")).put("duration", v.optInt("duration"))
                .put("created_time", v.optString("created_time"))
                .put("privacy", new JSONObject().put("view", v.optString("privacy", "anybody")))
                .put("pictures", pictures("videos", id, 100, 200, 295, 640, 960, 1280))
                .put("stats", new JSONObject().put("plays", v.optInt("plays"))
                        .put("likes", where("users", "likes", id).size()))
                .put("metadata", new JSONObject().put("connections", connections)));
    }

    /** A channel or a group (kind "channels" or "groups"): its subscribers or members are its users. */
    private JSONObject channelOrGroup(String kind, JSONObject c) throws JSONException {
        String id = c.getString("id"), uri = "/" + kind + "/" + id;
        JSONObject connections = new JSONObject();
        connection(connections, uri + "/users", where("users", kind, id).size());
        connection(connections, uri + "/videos", refs(c, "videos", "videos").size());
        JSONObject privacy = new JSONObject().put("view", "anybody");
        if (kind.equals("groups")) {
            privacy.put("join", "anybody").put("videos", "members").put("comment", "members")
                    .put("forums", "members").put("invite", "members");
        }
        return owned(c, new JSONObject().put("uri", uri).put("name", c.optString("name"))
                .put("description", c.optString("description")).put("created_time", c.optString("created_time"))
                .put("modified_time", c.optString("created_time")).put("privacy", privacy)
                .put("pictures", pictures(kind, id, 100, 200, 295, 640))
                .put("header", pictures(kind, id + "_header", 960, 1920))
                .put("metadata", new JSONObject().put("connections", connections)));
    }

    private JSONObject category(JSONObject c) throws JSONException {
        String id = c.getString("id"), uri = "/categories/" + id;
        Set<String> uploaders = new HashSet<>();
        for (JSONObject video : where("videos", "categories", id)) uploaders.add(video.optString("user"));
        JSONObject connections = new JSONObject();
        connection(connections, uri + "/channels", where("channels", "categories", id).size());
        connection(connections, uri + "/groups", where("groups", "categories", id).size());
        connection(connections, uri + "/users", uploaders.size());
        connection(connections, uri + "/videos", where("videos", "categories", id).size());
        JSONArray subcategories = new JSONArray();
        JSONArray subs = c.optJSONArray("subcategories");
        for (int i = 0; subs != null && i < subs.length(); i++) {
            JSONObject sub = subs.getJSONObject(i);
            subcategories.put(new JSONObject().put("uri", uri + "/subcategories/" + sub.optString("id"))
                    .put("name", sub.optString("name")));
        }
        return new JSONObject().put("uri", uri).put("name", c.optString("name"))
                .put("pictures", pictures("categories", id, 100, 200, 295, 640, 960))
                .put("subcategories", subcategories).put("metadata", new JSONObject().put("connections", connections));
    }

    private JSONObject album(JSONObject a) throws JSONException {
        String uri = "/users/" + a.optString("user") + "/albums/" + a.getString("id");
        return owned(a, new JSONObject().put("uri", uri).put("name", a.optString("name"))
                .put("description", a.optString("description")).put("created_time", a.optString("created_time"))
                .put("privacy", new JSONObject().put("view", "anybody"))
                .put("pictures", pictures("albums", a.getString("id"), 100, 200, 295, 640))
                .put("metadata", new JSONObject().put("connections",
                        connection(new JSONObject(), uri + "/videos", refs(a, "videos", "videos").size()))));
    }

    private JSONObject portfolio(JSONObject p) throws JSONException {
        String uri = "/users/" + p.optString("user") + "/portfolios/" + p.getString("id");
        return new JSONObject().put("uri", uri).put("name", p.optString("name"))
                .put("description", p.optString("description")).put("created_time", p.optString("created_time"))
                .put("metadata", new JSONObject().put("connections",
                        connection(new JSONObject(), uri + "/videos", refs(p, "videos", "videos").size())));
    }

    private JSONObject comment(JSONObject c) throws JSONException {
        String uri = "/videos/" + c.optString("video") + "/comments/" + c.getString("id");
        return owned(c, new JSONObject().put("uri", uri).put("type", "video").put("text", c.optString("text"))
                .put("created_on", c.optString("created_on")).put("metadata", new JSONObject().put("connections",
                        connection(new JSONObject(), uri + "/replies", where("comments", "parent", c.getString("id")).size()))));
    }

    /** Adds the owner (the item's "user") in full, as the real API embeds it. */
    private JSONObject owned(JSONObject item, JSONObject out) throws JSONException {
        JSONObject owner = byId("users", item.optString("user"));
        return owner == null ? out : out.put("user", user(owner));
    }

    /** A video's comments that are not replies. */
    private List<JSONObject> comments(String videoId) {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject c : where("comments", "video", videoId)) if (c.optString("parent").isEmpty()) items.add(c);
        return items;
    }
}
