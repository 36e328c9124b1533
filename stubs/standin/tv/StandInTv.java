/*
 * Stand-in for the TV (a device; its TV app can't be had). It plays the TV app's side of the TVLink
 * protocol against the phone's comm server: SEARCH_TVL, STATUS_CHECK until the phone answers
 * START_REVERSE, a SYNCH posted with CHECK_COMM, then CHECK_COMM polls that post the events it is
 * given and print each command the phone sends on one line (stdout). What the TV does on a command
 * is looked up by the command's name in `reactions`. It also answers the phone's probe
 * (GET /ws/app/TVLink/info, POST /ws/app/TVLink/connect, POST /ws/app/TVLink/queue).
 *
 * Run on its own: `java standin.tv.StandInTv`; events to post are read from stdin, one a line:
 * `NAME` or `NAME {json data}`. Settings (system properties): standin.tv.phone (the phone's
 * address, default this machine), standin.tv.commPort (32784), standin.tv.probePort (8080),
 * standin.tv.interval (poll interval in ms, 1000), standin.tv.uuid, standin.tv.type,
 * standin.tv.model.
 */
package standin.tv;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInTv {

    /** What the TV does when the phone sends a command. */
    public interface Reaction {
        void react(StandInTv tv, JSONObject command) throws Exception;
    }

    /** Reactions by command name; commands without one are only printed. */
    public final Map<String, Reaction> reactions = new HashMap<>();

    private final String phone;
    private final int commPort;
    private final List<JSONObject> events = new ArrayList<>();
    private HttpServer probe;
    /** The phone's address as the probe's queue call told it, or null. */
    public volatile String remoteIp;

    public StandInTv(String phone, int commPort) {
        this.phone = phone;
        this.commPort = commPort;
    }

    public static void main(String[] args) throws Exception {
        final StandInTv tv = new StandInTv(System.getProperty("standin.tv.phone", "localhost"),
                Integer.getInteger("standin.tv.commPort", 32784));
        tv.startProbe(Integer.getInteger("standin.tv.probePort", 8080));
        Thread input = new Thread(() -> {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    String[] parts = line.trim().split("\\s+", 2);
                    if (parts[0].length() > 0) {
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

    /** Searches until the phone answers, waits to be picked, synchronises, then polls for good. */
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
        awaitStartReverse(interval);
        System.err.println("SYNCH: " + synch(defaultSynch()));
        while (true) {
            poll();
            Thread.sleep(interval);
        }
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

    /** A TV with one USB drive, two input sources and two channels, on channel 1. */
    public static JSONObject defaultSynch() throws JSONException {
        JSONArray partitions = new JSONArray().put(new JSONObject().put("path", "/dtv/usb/sda1/"));
        return new JSONObject()
                .put("api_level", "2")
                .put("usb", new JSONArray().put(new JSONObject().put("id", "USB Drive")
                        .put("model", "sda").put("partitions", partitions)))
                .put("version", "1.0")
                .put("sources", new JSONArray().put(new JSONObject().put("id", "TV").put("name", "TV"))
                        .put(new JSONObject().put("id", "HDMI1").put("name", "HDMI 1")))
                .put("current_source", "TV")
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

    /** Stops answering the probe. */
    public void stop() {
        if (probe != null) {
            probe.shutdown(0, java.util.concurrent.TimeUnit.SECONDS);
        }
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
