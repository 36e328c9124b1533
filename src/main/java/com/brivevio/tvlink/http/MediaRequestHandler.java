package com.brivevio.tvlink.http;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import com.brivevio.tvlink.camera.CameraHelper;
import com.brivevio.tvlink.gallery.GalleryLoader;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Handles the media server's requests: the files the TV fetches
 * from this device. The first path section picks the route:
 *   /aid/[audio id]   a music track of the media store, by its id
 *   /trk/[index]      a music track by its position (local playlists
 *                     give positions as paths)
 *   /art/[album id]   the album art of an album
 *   /img/[index]      a gallery or slideshow image by position
 *   /cam/[index]      a camera shot, by the index sendScene returned
 *   /vid              the local video being played
 *   /now              the now playing image
 *   /val/[key]        a stored value, as text
 *   /dpb?path=[path]  a Dropbox file
 *   /rly?path=[path]  a downloaded file inside the media root
 *   /sky?path=[id]    a OneDrive file, from the download address stored under its id (a title),
 *                     or from the id itself (a queued file's download address)
 *   /                 the media description
 * Anything else answers 404.
 */
public class MediaRequestHandler implements HttpRequestHandler {
  private Context context;
  private String mediaRoot;
  private String mediaDescription = "";
  private String nowPlaying;
  private String mediaPath;
  private HashMap<String, String> mediaMap = new HashMap<String, String>();
  private DropboxAPI<AndroidAuthSession> dropbox;
  private MediaQuery.CountLabel[] musicLabels;
  private MediaQuery.MediaItem[] musicTracks;
  private GalleryLoader.ImageItem[] galleryImages;
  private final ArrayList<String> scenes = new ArrayList<String>();

  public void setContext(Context context) {
    this.context = context;
  }

  /**
   * Sets the folder whose files the relay route may serve.
   * @param mediaRoot the folder path.
   */
  public void setMediaRoot(String mediaRoot) {
    this.mediaRoot = mediaRoot;
  }

  public void setMediaDescription(String mediaDescription) {
    this.mediaDescription = mediaDescription;
  }

  /**
   * Sets the now playing image.
   * @param image the image file path.
   */
  public void sendNowPlaying(String image) {
    nowPlaying = image;
  }

  public void sendMediaMap(HashMap<String, String> contents) {
    mediaMap = contents;
  }

  public void sendDropboxSession(DropboxAPI<AndroidAuthSession> session) {
    dropbox = session;
  }

  public void sendMusicLabels(MediaQuery.CountLabel[] labels) {
    musicLabels = labels;
  }

  public void sendMusicTracks(MediaQuery.MediaItem[] tracks) {
    musicTracks = tracks;
  }

  public void sendGalleryImages(GalleryLoader.ImageItem[] images) {
    galleryImages = images;
  }

  /**
   * Sets the local video being played.
   * @param path the video file path.
   */
  public void sendMediaPath(String path) {
    mediaPath = path;
  }

  /**
   * Adds a camera shot.
   * @param scene the shot.
   * @return the index the shot is served by.
   */
  public synchronized int sendScene(CameraHelper.SceneHolder scene) {
    scenes.add(scene.imagePath);
    return scenes.size() - 1;
  }

  private synchronized String getScene(int index) {
    return index >= 0 && index < scenes.size() ? scenes.get(index) : null;
  }

  @Override
  public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) {
    Uri location = Uri.parse(request.getRequestLine().getUri());
    String locationPath = location.getPath() != null ? location.getPath() : "";
    // strip the leading slash
    if(locationPath.length() > 0 && locationPath.charAt(0) == '/') {
      locationPath = locationPath.substring(1);
    }
    String section = locationPath.length() > 2 ? locationPath.substring(0, 3) : locationPath;
    // the part after "section/"
    String key = locationPath.length() > 4 ? locationPath.substring(4) : "";
    HttpEntity entity = null;

    try {
      switch(section) {
        case "":
          entity = new EntityTemplate(new StringContentProducer(mediaDescription));
          break;

        case "aid":
          // look the track up in the media store
          Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(
                  MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(key)),
                  new String[] { MediaStore.Audio.Media.DATA }, null, null, null);

          if(cursor != null) {
            if(cursor.moveToFirst()) {
              entity = fileEntity(cursor.getString(0));
            }
            cursor.close();
          }
          break;

        case "trk":
          MediaQuery.MediaItem[] list = musicTracks;
          int position = Integer.parseInt(key);

          if(list != null && position >= 0 && position < list.length && list[position] != null) {
            entity = fileEntity(list[position].path);
          }
          break;

        case "art":
          MediaQuery.CountLabel[] labels = musicLabels;
          int albumId = Integer.parseInt(key);

          for(int i = 0; labels != null && i < labels.length; i++) {
            if(labels[i] != null && labels[i].count == albumId) {
              entity = fileEntity(labels[i].label);
              break;
            }
          }
          break;

        case "img":
          GalleryLoader.ImageItem[] images = galleryImages;
          int imageIndex = Integer.parseInt(key);

          if(images != null && imageIndex >= 0 && imageIndex < images.length && images[imageIndex] != null) {
            entity = fileEntity(images[imageIndex].path);
          }
          break;

        case "cam":
          entity = fileEntity(getScene(Integer.parseInt(key)));
          break;

        case "vid":
          entity = fileEntity(mediaPath);
          break;

        case "now":
          entity = fileEntity(nowPlaying);
          break;

        case "val":
          String value = mediaMap != null ? mediaMap.get(key) : null;

          if(value != null) {
            entity = new EntityTemplate(new StringContentProducer(value));
          }
          break;

        case "dpb":
          String dropboxPath = location.getQueryParameter("path");

          if(dropbox != null && dropboxPath != null) {
            entity = new UploadEntity(dropbox, dropboxPath);
          }
          break;

        case "sky":
          // the Cloud screen names a file by its title in the map, the queue by its download address
          String skyPath = location.getQueryParameter("path");
          boolean stored = mediaMap != null && mediaMap.containsKey(skyPath);
          String download = stored ? mediaMap.get(skyPath) : skyPath;

          URL downloadUrl = download != null ? new URL(download) : null;

          // a path that is not a stored key may only name a web address
          if(downloadUrl != null && (stored || "http".equalsIgnoreCase(downloadUrl.getProtocol())
                  || "https".equalsIgnoreCase(downloadUrl.getProtocol()))) {
            entity = new InputStreamEntity(downloadUrl.openStream());
          }
          break;

        case "rly":
          String relayPath = location.getQueryParameter("path");

          if(relayPath != null && mediaRoot != null && new File(relayPath).getCanonicalPath()
                  .startsWith(new File(mediaRoot).getCanonicalPath() + File.separator)) {
            entity = fileEntity(relayPath);
          }
          break;
      }

    } catch(Exception ignored) { }

    if(entity != null) {
      response.setEntity(entity);

    } else {
      response.setStatusCode(HttpStatus.SC_NOT_FOUND);
    }
  }

  /**
   * Returns an entity streaming a file.
   * @param path the file path.
   * @return the entity or null if there is no such file.
   */
  private static HttpEntity fileEntity(String path) {
    if(path == null || !new File(path).isFile()) {
      return null;
    }

    String type = URLConnection.guessContentTypeFromName(path);
    return new FileEntity(new File(path), type != null
            ? ContentType.create(type) : ContentType.APPLICATION_OCTET_STREAM);
  }
}
