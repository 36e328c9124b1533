/*
 * Stand-in for the TV (a device; its TV app can't be had). It plays the TV app's side of the TVLink
 * protocol against the phone's comm server: SEARCH_TVL, STATUS_CHECK until the phone answers
 * START_REVERSE, a SYNCH posted with CHECK_COMM, then CHECK_COMM polls that post the events it is
 * given and print each command the phone sends on one line (stdout), until the phone's SHUTDOWN
 * sends it back to STATUS_CHECK. What the TV does on a command
 * is looked up by the command's name in `reactions`. It also answers the phone's probe
 * (GET /ws/app/TVLink/info, POST /ws/app/TVLink/connect, POST /ws/app/TVLink/queue) and, given an
 * interface address, answers SSDP discovery as a Samsung TV whose description the probe serves.
 * Its reactions: READ_DIR lists a folder that stands for its USB drive (READ_DIR_OUT); GET_GUIDE_DATA
 * sends a guide file (GUIDE_DATA), SET_TV_CHANNEL, SET_SOURCE and SCHEDULE_SHOW/REMOVE change that
 * guide and answer REMOTE_CHANNEL_CHANGE, SOURCE_CHANGED and SCHEDULE_ITEM_SET; the commands that
 * make a TV play media fetch it (from the phone's media server, port 32785, or the USB folder),
 * print the byte count and answer the player's events (AUDIO_READY, VIDEO_READY and VIDEO_TIME,
 * SLIDESHOW_READY ..., or *_ERROR when the medium can't be had); an online video (PROCESS_VIDEO of
 * control YOUTUBE or VIMEO, by its id) plays in the TV's own player, which posts <control>_READY,
 * _PLAYING and _CURRENT_TIME, and answers PAUSE_VIDEO, RESUME_VIDEO and SEEK_TO with <control>_PAUSED,
 * _RESUMED and _CURRENT_TIME; finish() posts the *_FINISHED of
 * what plays. BUILD_MAPS answers MAPS_OPEN and SET_PEG_MAN MAPS_STREET_VIEW_OPEN (no map is drawn;
 * a place search's results are events a test posts). It also reads the remote-control packets sent to TCP port 55000 and prints the key.
 *
 * Run on its own: `java standin.tv.StandInTv`; events to post are read from stdin, one a line:
 * `NAME` or `NAME {json data}`, or FINISH. Settings (system properties): standin.tv.phone (the
 * phone's address, default this machine), standin.tv.commPort (32784), standin.tv.probePort (8080),
 * standin.tv.interval (poll interval in ms, 1000), standin.tv.uuid, standin.tv.type,
 * standin.tv.model, standin.tv.usb (the folder of the USB drive), standin.tv.guide (the guide file,
 * stubs/standin/tv/guide.json), standin.tv.upnp (the interface address to answer SSDP on, e.g.
 * 127.0.0.1; unset: none), standin.tv.remotePort (55000).
 */
package standin.tv;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.dlna.SsdpResponder;

public class StandInTv {

    /** What the TV does when the phone sends a command. */
    public interface Reaction {
        void react(StandInTv tv, JSONObject command) throws Exception;
    }

    /** Reactions by command name; commands without one are only printed. */
    public final Map<String, Reaction> reactions = new HashMap<>();

    /** The path of the USB drive's one partition; the paths below it name files of the usb folder. */
    public static final String USB_PARTITION = "/dtv/usb/sda1/";
    /** A medium whose length the TV can't tell plays this many seconds. */
    private static final int DURATION = 60;

    private final String phone;
    private final int commPort;
    private final List<JSONObject> events = new ArrayList<>();
    private HttpServer probe;
    private SsdpResponder ssdp;
    private ServerSocket remote;
    /** The phone's address as the probe's queue call told it, or null. */
    public volatile String remoteIp;
    /** The folder that stands for the USB drive, or null for an empty drive. */
    public File usb = System.getProperty("standin.tv.usb") != null
            ? new File(System.getProperty("standin.tv.usb")) : null;
    /** The guide file, in GUIDE_DATA's shape; its times are moved to the clock when it is read. */
    public File guideFile = new File(System.getProperty("standin.tv.guide", "stubs/standin/tv/guide.json"));
    /** What the TV fetched: byte count (-1: not had) by URL or USB path. */
    public final Map<String, Long> fetched = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The keys read on the remote-control port. */
    public final BlockingQueue<String> keys = new LinkedBlockingQueue<>();
    private JSONObject guide;
    private JSONObject playlist;
    private int track;
    /** The event that tells the phone that what plays has ended, or null. */
    private JSONObject finished;

    public StandInTv(String phone, int commPort) {
        this.phone = phone;
        this.commPort = commPort;
        reactions.put("READ_DIR", (tv, c) -> {
            String path = URLDecoder.decode(c.getJSONObject("params").getString("path"), "UTF-8").replace('+', ' ');
            JSONArray files = new JSONArray(), dirs = new JSONArray();
            File folder = tv.usbFile(path);
            File[] list = folder != null && folder.isDirectory() ? folder.listFiles() : new File[0];
            Arrays.sort(list);
            for (File file : list) {
                (file.isDirectory() ? dirs : files).put(file.getName());
            }
            tv.post("READ_DIR_OUT", new JSONObject().put("path", path)
                    .put("data", new JSONObject().put("files", files).put("dirs", dirs)));
        });
        reactions.put("GET_GUIDE_DATA", (tv, c) -> tv.post("GUIDE_DATA", tv.guide()));
        reactions.put("SET_TV_CHANNEL", (tv, c) -> {
            JSONObject to = c.getJSONObject("params");
            JSONArray channels = tv.guide().getJSONArray("channels");
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.getJSONObject(i);
                if (channel.getString("maj").equals(to.getString("major"))
                        && channel.getString("min").equals(to.getString("minor"))) {
                    tv.guide.put("currentChannel", new JSONObject(channel, new String[] {"name", "ptc", "maj", "min"}));
                }
            }
            tv.post("REMOTE_CHANNEL_CHANGE", new JSONObject().put("current",
                    new JSONObject().put("maj", to.getString("major")).put("min", to.getString("minor"))));
        });
        reactions.put("SET_SOURCE", (tv, c) -> {
            tv.guide().put("currentSource", c.getString("param"));
            tv.post("SOURCE_CHANGED", new JSONObject().put("source", c.getString("param")));
        });
        reactions.put("SCHEDULE_SHOW", (tv, c) -> tv.schedule(c.getJSONObject("params"), true));
        reactions.put("SCHEDULE_REMOVE", (tv, c) -> tv.schedule(c.getJSONObject("params"), false));
        // music: the playlist's paths are positions (local), proxied paths, the phone's URLs or USB paths
        reactions.put("PROCESS_PLAYLIST", (tv, c) -> {
            tv.playlist = c.getJSONObject("params");
            tv.playTrack(tv.playlist.getInt("current"));
        });
        reactions.put("PLAY_BY_INDEX", (tv, c) -> tv.playTrack(Integer.parseInt(c.getString("param"))));
        reactions.put("PLAY_BY_PROP", (tv, c) -> {
            JSONArray items = tv.playlist.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).getString("path").equals(c.getJSONObject("params").getString("path"))) {
                    tv.playTrack(i);
                }
            }
        });
        reactions.put("AUDIO_GO_FORWARD", (tv, c) -> tv.playTrack(tv.track + 1));
        reactions.put("AUDIO_GO_BACK", (tv, c) -> tv.playTrack(tv.track - 1));
        reactions.put("AUDIO_SET_TIME", (tv, c) -> tv.post("AUDIO_TIME",
                new JSONObject().put("currentTime", c.getString("param"))));
        // video: the phone's current video, a proxied one, a DLNA server's or one of the USB drive
        reactions.put("PLAY_CURRENT_VIDEO", (tv, c) -> tv.playVideo(tv.media("vid"), c.getJSONObject("params").getString("name")));
        reactions.put("PLAY_PROXY_VIDEO", (tv, c) -> {
            String path = c.getJSONObject("params").getString("current");
            tv.playVideo(tv.proxied(c.getJSONObject("params").getString("specific_proxy"), path), path);
        });
        reactions.put("PLAY_DLNA_VIDEO", (tv, c) -> tv.playVideo(c.getJSONObject("params").getString("current"),
                c.getJSONObject("params").getString("current")));
        reactions.put("PLAY_USB_VIDEO", (tv, c) -> tv.playVideo(c.getJSONObject("params").getString("path"),
                c.getJSONObject("params").getString("path")));
        reactions.put("VIDEO_SET_TIME", (tv, c) -> tv.post("VIDEO_TIME",
                new JSONObject().put("currentTime", c.getString("param")).put("totalTime", DURATION)));
        // online videos (control YOUTUBE or VIMEO): the TV plays the video of the id and answers its player's events
        reactions.put("PROCESS_VIDEO", (tv, c) -> {
            tv.post(c.getString("control") + "_READY", new JSONObject().put("data", new JSONObject().put("duration", DURATION)));
            tv.post(c.getString("control") + "_PLAYING", null);
            tv.post(c.getString("control") + "_CURRENT_TIME", new JSONObject().put("time", "0"));
            tv.finished = new JSONObject().put("command", c.getString("control") + "_FINISHED")
                    .put("data", new JSONObject().put("id", c.getJSONObject("params").getString("id")));
        });
        reactions.put("PAUSE_VIDEO", (tv, c) -> tv.post(c.getString("control") + "_PAUSED", null));
        reactions.put("RESUME_VIDEO", (tv, c) -> tv.post(c.getString("control") + "_RESUMED", null));
        reactions.put("SEEK_TO", (tv, c) -> tv.post(c.getString("control") + "_CURRENT_TIME",
                new JSONObject().put("time", c.getString("param"))));
        // images and slideshows
        reactions.put("GALLERY_IMAGE_SET", (tv, c) -> tv.fetch(tv.media("img/" + c.getJSONObject("params").getInt("init_pos"))));
        reactions.put("SHOW_GALLERY_IMAGE", (tv, c) -> tv.fetch(tv.media("img/" + c.getJSONObject("params").getInt("index"))));
        reactions.put("SHOW_PROXY_IMAGE", (tv, c) -> tv.fetch(tv.proxied(c.getJSONObject("params").getString("specific_proxy"),
                c.getJSONObject("params").getString("path"))));
        reactions.put("SHOW_USB_IMAGE", (tv, c) -> tv.fetch(URLDecoder.decode(c.getString("param"), "UTF-8").replace('+', ' ')));
        reactions.put("NEW_CAMERA_IMAGE", (tv, c) -> tv.fetch(tv.media("cam/" + c.getJSONObject("params").getInt("index"))));
        reactions.put("PROCESS_SLIDESHOW", (tv, c) -> {
            for (int i = 0; i < c.getJSONObject("params").getJSONArray("images").length(); i++) {
                tv.fetch(tv.media("img/" + i));
            }
            tv.post("SLIDESHOW_READY", null);
            tv.post("SLIDESHOW_NEW_INDEX", new JSONObject().put("param", "0"));
            tv.finished = new JSONObject().put("command", "SLIDESHOW_STOPPED");
        });
        reactions.put("PAUSE_SLIDESHOW", (tv, c) -> tv.post("SLIDESHOW_PAUSED", null));
        reactions.put("RESUME_SLIDESHOW", (tv, c) -> tv.post("SLIDESHOW_RESUMED", null));
        // maps: the map is shown, street view opens where the peg man is dropped
        reactions.put("BUILD_MAPS", (tv, c) -> tv.post("MAPS_OPEN", null));
        reactions.put("SET_PEG_MAN", (tv, c) -> tv.post("MAPS_STREET_VIEW_OPEN", null));
        reactions.put("GET_EFFECTS", (tv, c) -> tv.post("SLIDESHOW_TRANSITION_LIST",
                new JSONObject().put("effects", new JSONArray(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9)))));
    }

    public static void main(String[] args) throws Exception {
        final StandInTv tv = new StandInTv(System.getProperty("standin.tv.phone", "localhost"),
                Integer.getInteger("standin.tv.commPort", 32784));
        tv.startProbe(Integer.getInteger("standin.tv.probePort", 8080));
        if (System.getProperty("standin.tv.upnp") != null) {
            tv.startUpnp(System.getProperty("standin.tv.upnp"));
        }
        tv.startRemote(Integer.getInteger("standin.tv.remotePort", 55000));
        Thread input = new Thread(() -> {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    String[] parts = line.trim().split("\\s+", 2);
                    if (parts[0].equals("FINISH")) {
                        tv.finish();
                    } else if (parts[0].length() > 0) {
                        tv.post(parts[0], parts.length > 1 ? new JSONObject(parts[1]) : null);
                    }
                }
            } catch (IOException | JSONException e) {
                System.err.println("input: " + e);
            }
        });
        input.setDaemon(true);
        input.start();
        tv.run(Integer.getInteger("standin.tv.interval", 1000));
    }

    /** Searches until the phone answers, waits to be picked, synchronises, then polls until a SHUTDOWN, and again. */
    public void run(long interval) throws Exception {
        String found = null;
        while (found == null || found.equals("NULL")) {
            try {
                found = search(System.getProperty("standin.tv.uuid", "standin-tv"),
                        System.getProperty("standin.tv.type", "samsung"),
                        System.getProperty("standin.tv.model", "StandIn TV"));
            } catch (IOException e) {
                Thread.sleep(interval);
            }
        }
        System.err.println("SEARCH_TVL: " + found);
        while (true) {
            awaitStartReverse(interval);
            System.err.println("SYNCH: " + synch(defaultSynch()));
            while (!shutdown(poll())) {
                Thread.sleep(interval);
            }
        }
    }

    /** Whether the phone disconnected (SHUTDOWN): the TV then waits to be picked again. */
    public static boolean shutdown(List<JSONObject> commands) {
        return commands.stream().anyMatch(command -> command.optString("command").equals("SHUTDOWN"));
    }

    /** Announces the TV; returns the phone's answer (its JSON, or NULL). */
    public String search(String uuid, String type, String model) throws IOException {
        return request("SEARCH_TVL&comm_ver=2&uuid=" + encode(uuid) + "&type=" + encode(type)
                + "&model=" + encode(model), null);
    }

    /** Asks the phone what this TV is to do: {} (unknown), WAIT or START_REVERSE. */
    public JSONObject statusCheck() throws IOException, JSONException {
        return new JSONObject(request("STATUS_CHECK&comm_ver=2", null));
    }

    /** Checks the status until the user picks this TV on the phone. */
    public void awaitStartReverse(long interval) throws Exception {
        while (!"START_REVERSE".equals(statusCheck().optString("command"))) {
            Thread.sleep(interval);
        }
    }

    /** Sends the TV's state; the phone answers READY. */
    public String synch(JSONObject data) throws IOException, JSONException {
        JSONArray array = new JSONArray().put(new JSONObject().put("command", "SYNCH").put("data", data));
        return request("CHECK_COMM", "data=" + encode(array.toString()));
    }

    /**
     * A TV with one USB drive, two input sources (by the TV's source codes: 0 TV, 31 HDMI 1) and two
     * channels, on channel 1.
     */
    public static JSONObject defaultSynch() throws JSONException {
        JSONArray partitions = new JSONArray().put(new JSONObject().put("path", USB_PARTITION));
        return new JSONObject()
                .put("api_level", "2")
                .put("usb", new JSONArray().put(new JSONObject().put("id", "USB Drive")
                        .put("model", "sda").put("partitions", partitions)))
                .put("version", "1.0")
                .put("sources", new JSONArray().put(new JSONObject().put("id", "0").put("name", "TV"))
                        .put(new JSONObject().put("id", "31").put("name", "HDMI 1")))
                .put("current_source", "0")
                .put("channels", "2")
                .put("upnp", "false")
                .put("is_bluray", "false")
                .put("current_channel", "1")
                .put("current_show", "-1")
                .put("language", "en")
                .put("country", "GB")
                .put("current_volume", "20");
    }

    /** Queues an event for the next poll; data may be null. */
    public void post(String command, JSONObject data) throws JSONException {
        JSONObject event = new JSONObject().put("command", command);
        if (data != null) {
            event.put("data", data);
        }
        synchronized (events) {
            events.add(event);
        }
        System.out.println("-> " + event);
    }

    /** Posts the event that ends what plays (AUDIO_FINISHED, VIDEO_FINISHED, SLIDESHOW_STOPPED). */
    public void finish() throws JSONException {
        if (finished != null) {
            post(finished.getString("command"), finished.optJSONObject("data"));
            finished = null;
        }
    }

    /**
     * Polls once, posting the queued events. Prints each command received on one line, runs its
     * reaction, and returns the commands.
     */
    public List<JSONObject> poll() throws Exception {
        JSONArray sent = new JSONArray();
        synchronized (events) {
            for (JSONObject event : events) {
                sent.put(event);
            }
            events.clear();
        }
        String reply = request("CHECK_COMM", "data=" + (sent.length() > 0 ? encode(sent.toString()) : "NULL"));
        List<JSONObject> commands = new ArrayList<>();
        if (reply.startsWith("[")) {
            JSONArray array = new JSONArray(reply);
            for (int i = 0; i < array.length(); i++) {
                String text = array.getString(i);
                System.out.println(text);
                JSONObject command = new JSONObject(text);
                commands.add(command);
                Reaction reaction = reactions.get(command.optString("command"));
                if (reaction != null) {
                    reaction.react(this, command);
                }
            }
        }
        return commands;
    }

    /** Answers the phone's probe on a port. */
    public void startProbe(int port) throws IOException {
        probe = ServerBootstrap.bootstrap().setListenerPort(port)
                .registerHandler("/description.xml", (request, response, context) ->
                        response.setEntity(new StringEntity(description(), ContentType.TEXT_XML)))
                .registerHandler("/ws/app/TVLink/*", (request, response, context) -> {
                    String path = request.getRequestLine().getUri();
                    if (path.endsWith("/info")) {
                        response.setEntity(new StringEntity(
                                "<service><id>TVLink</id><state>running</state></service>", "UTF-8"));
                    } else if (path.endsWith("/queue") && request instanceof HttpEntityEnclosingRequest) {
                        String body = EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity());
                        try {
                            remoteIp = new JSONObject(body).getString("remip");
                            System.err.println("queue: phone at " + remoteIp);
                        } catch (JSONException e) {
                            response.setStatusCode(400);
                        }
                    } else if (!path.endsWith("/connect")) {
                        response.setStatusCode(404);
                    }
                }).create();
        probe.start();
    }

    /** Answers SSDP discovery on an interface address; the description is served by the probe. */
    public void startUpnp(String address) throws Exception {
        InetAddress iface = InetAddress.getByName(address);
        ssdp = new SsdpResponder(iface, "http://" + iface.getHostAddress() + ":" + probe.getLocalPort()
                + "/description.xml", description());
        ssdp.start();
    }

    /** A Samsung TV's device description (the MultiScreen service marks it). */
    private static String description() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:samsung.com:device:RemoteControlReceiver:1</deviceType>"
                + "<friendlyName>StandIn TV</friendlyName><manufacturer>stand-in</manufacturer>"
                + "<modelName>" + System.getProperty("standin.tv.model", "StandIn TV") + "</modelName>"
                + "<serialNumber>standin-1</serialNumber><UDN>uuid:" + System.getProperty("standin.tv.uuid", "standin-tv")
                + "</UDN><serviceList><service><serviceType>urn:samsung.com:service:MultiScreenService:1</serviceType>"
                + "<serviceId>urn:samsung.com:serviceId:MultiScreenService</serviceId><SCPDURL>/ws/app/TVLink/info</SCPDURL>"
                + "<controlURL>/ws/app/TVLink/connect</controlURL></service></serviceList></device></root>";
    }

    /**
     * Reads the remote-control packets sent to a TCP port (00, name length, 00, name, field length,
     * 00, field; the key packet's field is 00 00 00, key length, 00, the key in Base64) and prints
     * each key.
     */
    public void startRemote(int port) throws IOException {
        remote = new ServerSocket(port);
        Thread listener = new Thread(() -> {
            while (!remote.isClosed()) {
                try (Socket socket = remote.accept(); DataInputStream in = new DataInputStream(socket.getInputStream())) {
                    while (in.read() != -1) {
                        in.readFully(new byte[in.readUnsignedByte() + 1]);
                        byte[] field = new byte[in.readUnsignedByte()];
                        in.readByte();
                        in.readFully(field);
                        if (field[0] != 0x64) {
                            String key = new String(Base64.getMimeDecoder().decode(
                                    Arrays.copyOfRange(field, 5, 5 + (field[3] & 0xff))), "UTF-8");
                            System.out.println("key " + key);
                            keys.add(key);
                        }
                    }
                } catch (IOException e) {
                    // the phone is gone, or the TV stops
                }
            }
        }, "standin-tv-remote");
        listener.setDaemon(true);
        listener.start();
    }

    /** Stops answering the probe, discovery and the remote control. */
    public void stop() {
        if (probe != null) {
            probe.shutdown(0, java.util.concurrent.TimeUnit.SECONDS);
        }
        if (ssdp != null) {
            ssdp.stop();
        }
        try {
            if (remote != null) {
                remote.close();
            }
        } catch (IOException e) {
            // closed already
        }
    }

    /** The guide, read on first use with its times moved by whole half hours to the clock. */
    private JSONObject guide() throws IOException, JSONException {
        long now = System.currentTimeMillis() / 1000;
        if (guide == null) {
            guide = new JSONObject(new String(Files.readAllBytes(guideFile.toPath()), "UTF-8"));
            long shift = (now - guide.getLong("tv_time")) / 1800 * 1800;
            List<JSONObject> timed = new ArrayList<>();
            JSONArray channels = guide.getJSONArray("channels");
            for (int i = 0; i < channels.length(); i++) {
                JSONArray programs = channels.getJSONObject(i).getJSONArray("programs");
                for (int p = 0; p < programs.length(); p++) {
                    timed.add(programs.getJSONObject(p));
                }
            }
            for (int i = 0; i < guide.getJSONArray("schedule").length(); i++) {
                timed.add(guide.getJSONArray("schedule").getJSONObject(i));
            }
            for (JSONObject item : timed) {
                item.put("start", item.getLong("start") + shift);
            }
        }
        return guide.put("tv_time", now);
    }

    /** Adds a show to the guide's schedule or removes it, and sends the schedule. */
    private void schedule(JSONObject show, boolean add) throws IOException, JSONException {
        JSONArray schedule = guide().getJSONArray("schedule"), kept = new JSONArray();
        for (int i = 0; i < schedule.length(); i++) {
            JSONObject item = schedule.getJSONObject(i);
            if (!(item.getString("major").equals(show.getString("major"))
                    && item.getString("minor").equals(show.getString("minor"))
                    && item.getString("start").equals(show.getString("start")))) {
                kept.put(item);
            }
        }
        guide.put("schedule", add ? kept.put(show) : kept);
        post("SCHEDULE_ITEM_SET", new JSONObject().put("show", "").put("schedule", kept));
    }

    /** Plays a track of the playlist: fetches it and tells the phone which one plays. */
    private void playTrack(int index) throws Exception {
        JSONArray items = playlist.getJSONArray("items");
        if (index >= 0 && index < items.length()) {
            track = index;
            JSONObject item = items.getJSONObject(index);
            String path = item.getString("path");
            String mode = playlist.getString("mode");
            if (fetch(path.startsWith("http") ? path : mode.equals("local") ? media("trk/" + path)
                    : mode.equals("proxy") ? proxied(playlist.getString("proxy"), path) : path) < 0) {
                post("AUDIO_ERROR", new JSONObject().put("error", "can't play " + path));
                return;
            }
            int seconds = 0;
            for (String part : item.optString("length").split(":")) {
                seconds = seconds * 60 + (part.matches("\\d+") ? Integer.parseInt(part) : 0);
            }
            post("AUDIO_READY", new JSONObject().put("totalTime", seconds > 0 ? seconds : DURATION)
                    .put("index", index).put("name", item.optString("name")));
            finished = new JSONObject().put("command", "AUDIO_FINISHED").put("data", new JSONObject().put("id", path));
        }
    }

    /** Plays a video: fetches it and reports it ready at its start. */
    private void playVideo(String location, String id) throws JSONException {
        if (fetch(location) < 0) {
            post("VIDEO_ERROR", null);
        } else {
            post("VIDEO_READY", new JSONObject().put("totalTime", DURATION * 1000));
            post("VIDEO_TIME", new JSONObject().put("currentTime", 0).put("totalTime", DURATION));
            finished = new JSONObject().put("command", "VIDEO_FINISHED").put("data", new JSONObject().put("id", id));
        }
    }

    /** A URL of the phone's media server. */
    private String media(String route) {
        return "http://" + phone + ":32785/" + route;
    }

    /** A URL of the phone's media server for a file it fetches for the TV (route dpb, rly ...). */
    private String proxied(String route, String path) throws IOException {
        return media(route + "?path=" + encode(path).replace("+", "%20"));
    }

    /** The file of the USB folder a TV path names (below the partition's path), or null. */
    private File usbFile(String path) {
        int at = path.indexOf(USB_PARTITION);
        return usb != null && at >= 0 ? new File(usb, path.substring(at + USB_PARTITION.length())) : null;
    }

    /**
     * Reads a medium (a URL, or a path of the USB drive) as a TV would; prints, keeps and returns its
     * byte count, -1 when it can't be had.
     */
    public long fetch(String location) {
        long count = 0;
        File file = location.startsWith("http") ? null : usbFile(location);
        try (InputStream in = file == null ? new URL(location).openStream() : new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                count += read;
            }
        } catch (IOException e) {
            count = -1;
        }
        System.out.println("<- " + location + ": " + count + " bytes");
        fetched.put(location, count);
        return count;
    }

    /** GETs /tvl?command=..., or POSTs the form body when there is one; returns the reply. */
    private String request(String command, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + phone + ":" + commPort
                + "/tvl?command=" + command).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        if (connection.getResponseCode() != 200) {
            throw new IOException(command + ": HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toString("UTF-8");
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
