/*
 * Part of the OneDrive SDK stand-in (see u): the signed-in user's drive, a folder on this machine.
 * Its items are its subfolders and its audio, video and image files; an item's id is its path in the
 * folder ("" is the folder itself). Like OneDrive's download and thumbnail URLs, the files are
 * fetched over HTTP, from a small server on this machine's loopback address (httpcore).
 */
package com.a.a.d;

import com.a.a.c.b;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public final class DriveFolder {

    private static final Map<String, DriveFolder> OPEN = new HashMap<>();
    private static final Map<String, String> KINDS = new HashMap<>();

    static {
        for (String ext : new String[]{"mp3", "wma", "wav", "m4a", "aac", "ogg", "flac"}) {
            KINDS.put(ext, "audio");
        }
        for (String ext : new String[]{"avi", "mkv", "asf", "wmv", "mp4", "m4v", "3gp", "mpg", "mpeg", "ts", "mov", "webm"}) {
            KINDS.put(ext, "video");
        }
        for (String ext : new String[]{"jpg", "jpeg", "png", "gif", "bmp"}) {
            KINDS.put(ext, "image");
        }
    }

    private final File root;
    private final String base;

    private DriveFolder(File folder) throws IOException {
        root = folder.getCanonicalFile();
        HttpServer server = ServerBootstrap.bootstrap()
                .setLocalAddress(InetAddress.getLoopbackAddress())
                .setListenerPort(0)
                .registerHandler("*", new HttpRequestHandler() {
                    public void handle(HttpRequest request, HttpResponse response, HttpContext context) {
                        download(request, response);
                    }
                })
                .create();
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getLocalPort() + "/";
    }

    /** The drive of a folder; the first call for a folder starts its server. */
    public static synchronized DriveFolder open(File folder) throws IOException {
        String key = folder.getCanonicalPath();
        DriveFolder drive = OPEN.get(key);
        if (drive == null) {
            drive = new DriveFolder(folder);
            OPEN.put(key, drive);
        }
        return drive;
    }

    /** The items of the folder with that id, by name. */
    List<p> children(String id) throws b {
        File folder = find(id);
        File[] files = folder != null ? folder.listFiles() : null;
        if (files == null) {
            throw new b("itemNotFound: " + id);
        }
        Arrays.sort(files);
        List<p> items = new ArrayList<>();
        for (File file : files) {
            String kind = KINDS.get(extension(file));
            if (file.isHidden() || (!file.isDirectory() && kind == null)) {
                continue;
            }
            p item = new p();
            item.a = file.getPath().substring(root.getPath().length() + 1).replace(File.separatorChar, '/');
            item.b = file.getName();
            if (file.isDirectory()) {
                String[] names = file.list();
                item.d = names != null ? names.length : 0;
            } else {
                String url;
                try {
                    url = base + URLEncoder.encode(item.a, "UTF-8").replace("+", "%20");
                } catch (IOException e) {
                    throw new b(e.toString());
                }
                item.a().put("@content.downloadUrl", url);
                if (kind.equals("audio")) {
                    item.c = kind;
                } else if (kind.equals("video")) {
                    item.g = kind;
                } else {
                    item.e = kind;
                    z thumbnails = new z();
                    thumbnails.a = new z.Thumbnail(url);
                    item.k = new p.Thumbnails(Collections.singletonList(thumbnails));
                }
            }
            items.add(item);
        }
        return items;
    }

    /** Serves the file the request's path names. */
    private void download(HttpRequest request, HttpResponse response) {
        String path = request.getRequestLine().getUri().replaceFirst("[?#].*", "");
        File file = null;
        try {
            file = find(URLDecoder.decode(path.substring(1), "UTF-8"));
        } catch (IOException | IllegalArgumentException e) {
            // a malformed path names no file
        }
        if (file != null && file.isFile()) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            response.setEntity(new FileEntity(file, type != null ? ContentType.create(type) : ContentType.APPLICATION_OCTET_STREAM));
        } else {
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
        }
    }

    /** The file of the drive with that id, or null. */
    private File find(String id) {
        try {
            File file = id.isEmpty() ? root : new File(root, id).getCanonicalFile();
            boolean inside = file.equals(root) || file.getPath().startsWith(root.getPath() + File.separator);
            return inside && file.exists() ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static String extension(File file) {
        String name = file.getName();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
    }
}
