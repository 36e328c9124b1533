/*
 * Stand-in DLNA media server (a device) for running the app's DLNA browser on this machine. It serves
 * one folder: it answers SSDP discovery as urn:schemas-upnp-org:device:MediaServer:1 (SsdpResponder),
 * serves its device description and a ContentDirectory:1 service whose Browse (BrowseDirectChildren and
 * BrowseMetadata, with StartingIndex and RequestedCount) lists the folder's subfolders as containers and
 * its audio, video and image files as items, and serves those files over HTTP (with byte ranges).
 * Object ids are paths relative to the folder ("0" is the folder itself).
 *
 * Start: java -cp target/classes standin.dlna.MediaServer FOLDER [INTERFACE_ADDRESS [PORT]]
 * (defaults 127.0.0.1 and 8200), or new MediaServer(folder, address, port).start() / stop().
 */
package standin.dlna;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.fourthline.cling.Xml;
import org.w3c.dom.Element;

public final class MediaServer {

    private static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:ContentDirectory:1";
    private static final String SOAP_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope "
            + "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
    /**
     * Browse is the only action listed, while ContentDirectory:1 also requires
     * GetSearchCapabilities, GetSortCapabilities and GetSystemUpdateID; control() answers those
     * with fault 401.
     */
    private static final String SCPD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
            + "<actionList><action><name>Browse</name><argumentList>"
            + argument("ObjectID", "in", "A_ARG_TYPE_ObjectID") + argument("BrowseFlag", "in", "A_ARG_TYPE_BrowseFlag")
            + argument("Filter", "in", "A_ARG_TYPE_Filter") + argument("StartingIndex", "in", "A_ARG_TYPE_Index")
            + argument("RequestedCount", "in", "A_ARG_TYPE_Count") + argument("SortCriteria", "in", "A_ARG_TYPE_SortCriteria")
            + argument("Result", "out", "A_ARG_TYPE_Result") + argument("NumberReturned", "out", "A_ARG_TYPE_Count")
            + argument("TotalMatches", "out", "A_ARG_TYPE_Count") + argument("UpdateID", "out", "A_ARG_TYPE_UpdateID")
            + "</argumentList></action></actionList><serviceStateTable>"
            + variable("A_ARG_TYPE_ObjectID", "string") + variable("A_ARG_TYPE_BrowseFlag", "string")
            + variable("A_ARG_TYPE_Filter", "string") + variable("A_ARG_TYPE_Index", "ui4") + variable("A_ARG_TYPE_Count", "ui4")
            + variable("A_ARG_TYPE_SortCriteria", "string") + variable("A_ARG_TYPE_Result", "string")
            + variable("A_ARG_TYPE_UpdateID", "ui4") + "</serviceStateTable></scpd>";
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        String[] types = {"mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "ogg", "audio/ogg", "flac", "audio/flac",
                "wav", "audio/wav", "wma", "audio/x-ms-wma", "mp4", "video/mp4", "m4v", "video/x-m4v", "mkv", "video/x-matroska",
                "avi", "video/x-msvideo", "mov", "video/quicktime", "webm", "video/webm", "3gp", "video/3gpp", "mpg", "video/mpeg",
                "mpeg", "video/mpeg", "ts", "video/mp2t", "wmv", "video/x-ms-wmv", "jpg", "image/jpeg", "jpeg", "image/jpeg",
                "png", "image/png", "gif", "image/gif", "bmp", "image/bmp", "webp", "image/webp"};
        for (int i = 0; i < types.length; i += 2) {
            TYPES.put(types[i], types[i + 1]);
        }
    }

    private final File folder;
    private final InetAddress iface;
    private final String udn;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private String base;
    private SsdpResponder ssdp;

    public MediaServer(File folder, InetAddress iface, int port) throws IOException {
        this.folder = folder.getCanonicalFile();
        this.iface = iface;
        this.udn = "uuid:" + UUID.nameUUIDFromBytes(this.folder.getPath().getBytes(StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(iface, port), 0);
        http.setExecutor(executor);
        http.createContext("/description.xml", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, description());
            }
        });
        http.createContext("/ContentDirectory.xml", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, SCPD);
            }
        });
        http.createContext("/ContentDirectory/control", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                control(exchange);
            }
        });
        http.createContext("/media/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                media(exchange);
            }
        });
    }

    public static void main(String[] args) throws Exception {
        new MediaServer(new File(args[0]), InetAddress.getByName(args.length > 1 ? args[1] : "127.0.0.1"),
                args.length > 2 ? Integer.parseInt(args[2]) : 8200).start();
    }

    public void start() throws Exception {
        http.start();
        base = "http://" + iface.getHostAddress() + ":" + http.getAddress().getPort();
        ssdp = new SsdpResponder(iface, base + "/description.xml", description());
        ssdp.start();
    }

    public void stop() {
        ssdp.stop();
        http.stop(0);
        executor.shutdownNow();
    }

    /** The server's UDN, the id under which the app lists it. */
    public String getUdn() {
        return udn;
    }

    /**
     * The description advertises /ContentDirectory/event, but no context serves it, so GENA
     * subscriptions get HttpServer's 404 and the server never sends events.
     */
    private String description() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType>"
                + "<friendlyName>" + Xml.escape(folder.getName()) + " (stand-in media server)</friendlyName>"
                + "<manufacturer>stand-in</manufacturer><modelName>Stand-in media server</modelName>"
                + "<serialNumber>1</serialNumber><UDN>" + udn + "</UDN><serviceList><service>"
                + "<serviceType>" + SERVICE_TYPE + "</serviceType><serviceId>urn:upnp-org:serviceId:ContentDirectory</serviceId>"
                + "<SCPDURL>/ContentDirectory.xml</SCPDURL><controlURL>/ContentDirectory/control</controlURL>"
                + "<eventSubURL>/ContentDirectory/event</eventSubURL></service></serviceList></device></root>";
    }

    private static String argument(String name, String direction, String variable) {
        return "<argument><name>" + name + "</name><direction>" + direction + "</direction><relatedStateVariable>"
                + variable + "</relatedStateVariable></argument>";
    }

    private static String variable(String name, String type) {
        return "<stateVariable sendEvents=\"no\"><name>" + name + "</name><dataType>" + type + "</dataType></stateVariable>";
    }

    /** ContentDirectory control: Browse. */
    private void control(HttpExchange exchange) throws IOException {
        Element action;
        try (InputStream in = exchange.getRequestBody()) {
            action = Xml.child((Element) Xml.parse(in).getDocumentElement().getElementsByTagNameNS("*", "Body").item(0), "*");
        } catch (Exception e) {
            fault(exchange, 402, "Invalid Args");
            return;
        }
        if (!"Browse".equals(action.getLocalName())) {
            fault(exchange, 401, "Invalid Action");
            return;
        }
        File object = find(Xml.text(action, "ObjectID"));
        // Filter and SortCriteria are never read: each object carries every field, and children
        // come in case-insensitive name order whatever sort is asked for.
        String flag = Xml.text(action, "BrowseFlag");
        int start;
        int count;
        try {
            start = Integer.parseInt(Xml.text(action, "StartingIndex"));
            count = Integer.parseInt(Xml.text(action, "RequestedCount"));
        } catch (NumberFormatException e) {
            fault(exchange, 402, "Invalid Args");
            return;
        }
        if (object == null) {
            fault(exchange, 701, "No such object");
            return;
        }
        StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        int returned;
        int total;
        if ("BrowseMetadata".equals(flag)) {
            appendObject(didl, object);
            returned = 1;
            total = 1;
        } else if ("BrowseDirectChildren".equals(flag) && object.isDirectory()) {
            List<File> children = children(object);
            total = children.size();
            int end = count == 0 ? total : Math.min(total, start + count);
            for (int i = start; i < end; i++) {
                appendObject(didl, children.get(i));
            }
            returned = Math.max(0, end - start);
        } else {
            fault(exchange, 402, "Invalid Args");
            return;
        }
        didl.append("</DIDL-Lite>");
        // UpdateID is fixed at 0 rather than following changes to the folder.
        send(exchange, 200, SOAP_HEAD + "<u:BrowseResponse xmlns:u=\"" + SERVICE_TYPE + "\"><Result>" + Xml.escape(didl.toString())
                + "</Result><NumberReturned>" + returned + "</NumberReturned><TotalMatches>" + total
                + "</TotalMatches><UpdateID>0</UpdateID></u:BrowseResponse></s:Body></s:Envelope>");
    }

    private void appendObject(StringBuilder didl, File file) throws IOException {
        String id = id(file);
        String parent = file.equals(folder) ? "-1" : id(file.getParentFile());
        String name = file.getName();
        if (file.isDirectory()) {
            didl.append("<container id=\"").append(Xml.escape(id)).append("\" parentID=\"").append(Xml.escape(parent))
                    .append("\" childCount=\"").append(children(file).size()).append("\" restricted=\"1\"><dc:title>")
                    .append(Xml.escape(name)).append("</dc:title><upnp:class>object.container.storageFolder</upnp:class></container>");
            return;
        }
        String type = type(file);
        String upnpClass = type.startsWith("audio/") ? "object.item.audioItem.musicTrack"
                : type.startsWith("video/") ? "object.item.videoItem" : "object.item.imageItem.photo";
        String title = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        didl.append("<item id=\"").append(Xml.escape(id)).append("\" parentID=\"").append(Xml.escape(parent))
                .append("\" restricted=\"1\"><dc:title>").append(Xml.escape(title)).append("</dc:title><upnp:class>")
                .append(upnpClass).append("</upnp:class><res protocolInfo=\"http-get:*:").append(type).append(":*\" size=\"")
                .append(file.length()).append("\">").append(base).append("/media/")
                .append(URLEncoder.encode(id, "UTF-8").replace("+", "%20")).append("</res></item>");
    }

    /** Serves a media file, whole or the byte range asked for. */
    private void media(HttpExchange exchange) throws IOException {
        File file = find(exchange.getRequestURI().getPath().substring("/media/".length()));
        if (file == null || file.isDirectory()) {
            send(exchange, 404, "");
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Unlike a usual HTTP server, a suffix range such as bytes=-500 fails this test and gets
        // the whole file with status 200.
        if (range != null && range.startsWith("bytes=") && range.indexOf('-') > 6) {
            String[] bounds = range.substring(6).split("-", 2);
            from = Long.parseLong(bounds[0].trim());
            if (!bounds[1].trim().isEmpty()) {
                to = Math.min(to, Long.parseLong(bounds[1].trim()));
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", type(file));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long size = Math.max(0, to - from + 1);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        // A start at or past the end, such as bytes=1000- on a 1000-byte file, gives size 0 and a
        // 206 with no body, where HTTP answers 416 Range Not Satisfiable.
        exchange.sendResponseHeaders(status, head || size == 0 ? -1 : size);
        if (!head && size > 0) {
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(from);
                InputStream stream = Channels.newInputStream(in.getChannel());
                byte[] buffer = new byte[65536];
                for (long left = size; left > 0; ) {
                    int read = stream.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (read < 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    left -= read;
                }
            }
        }
        exchange.close();
    }

    /** The folder's entry of that id (a folder or a media file inside it), or null. */
    private File find(String id) throws IOException {
        if (id == null) {
            return null;
        }
        File file = "0".equals(id) ? folder : new File(folder, id).getCanonicalFile();
        boolean inside = file.equals(folder) || file.getPath().startsWith(folder.getPath() + File.separator);
        return inside && file.exists() && (file.isDirectory() || type(file) != null) ? file : null;
    }

    private String id(File file) {
        return file.equals(folder) ? "0" : file.getPath().substring(folder.getPath().length() + 1).replace(File.separatorChar, '/');
    }

    /** The subfolders and media files of a folder, by name. */
    private static List<File> children(File directory) {
        List<File> children = new ArrayList<>();
        File[] files = directory.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File a, File b) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File file : files) {
                if (!file.isHidden() && (file.isDirectory() || type(file) != null)) {
                    children.add(file);
                }
            }
        }
        return children;
    }

    private static String type(File file) {
        String name = file.getName();
        return TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
    }

    private static void fault(HttpExchange exchange, int code, String description) throws IOException {
        send(exchange, 500, SOAP_HEAD + "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode><errorDescription>"
                + description + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
