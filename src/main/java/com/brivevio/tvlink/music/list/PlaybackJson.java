/*
 * Two builders turn a MediaQuery.Collection into a JSON object with mode, shuffle, repeat, current
 * and an items array of track objects, and register the playable items, index and offset on the
 * ExtendedApp. buildLocalPlaylistJson branches once on collection.kind and sends every item, while
 * buildDlnaPlaylistJson branches per item on sourceType and builds URLs against the first address
 * from refreshNetworkInfo on port 32785. Both read the "icp" palette string from the audio
 * CacheStore to add colour scheme fields to tracks with album art. JSONExceptions are swallowed,
 * so a failing put only loses that key or that track.
 */
package com.brivevio.tvlink.music.list;

import android.net.Uri;

import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.util.ThumbnailCache;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON playback request for a MediaQuery.Collection. As a side effect it also hands the
 * playable items to the app through setMusicItems.
 */
public final class PlaybackJson {

    private PlaybackJson() {
    }

    // Formats a colour as "#RRGGBB", dropping the alpha byte when present.
    private static String toColorHex(int color) {
        // Integer.toHexString does not zero-pad, so only an 8-digit result loses its first two
        // digits (the alpha byte): 0xFF336699 gives "#336699", while 0x00336699 already prints as
        // "336699" and only gains the "#".
        String hex = Integer.toHexString(color);
        if (hex.length() == 8) {
            hex = hex.substring(2);
        }
        return "#" + hex;
    }

    /**
     * Sends the whole collection with "current" pointing at currentIndex. kind selects the mode: 0
     * local, 1 dlna with host and thumb taken from the collection's title and subtitle, 2 usb, 3
     * proxy with collection.path; any other kind stays "local" and its tracks keep empty paths.
     */
    public static JSONObject buildLocalPlaylistJson(ExtendedApp ctx, MediaQuery.Collection collection,
                                                    boolean shuffle, boolean repeat) {
        if (collection == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        JSONArray items = new JSONArray();
        if (collection.kind == 0) {
            // Only kind 0 loads album arts, and only kind 0 tracks call getAlbumArtPath below.
            ctx.loadAlbumArts();
        }
        try {
            String mode = "local";
            if (collection.kind == 2) {
                mode = "usb";
            } else if (collection.kind == 1) {
                mode = "dlna";
                json.put("dlna_host", collection.title);
                json.put("dlna_thumb", collection.subtitle);
            } else if (collection.kind == 3) {
                mode = "proxy";
                json.put("proxy", collection.path);
            }
            json.put("mode", mode);
            json.put("shuffle", shuffle);
            json.put("repeat", repeat);
            // items is the same JSONArray that the loop fills, so the object already holds the
            // tracks added later; the put near the end stores it again.
            json.put("items", items);
        } catch (JSONException e) {
        }
        // The palette string is read once per call, and a null or empty value falls back to "{}"
        // before the per-track lookups.
        String colorPalette = new CacheStore(ctx, "audio", true, (byte) 0).getString("icp", true);
        if (colorPalette == null || colorPalette.length() == 0) {
            colorPalette = "{}";
        }
        for (int i = 0, len = collection.items.length; i < len; i++) {
            MediaQuery.MediaItem file = collection.items[i];
            JSONObject track = new JSONObject();
            String path = "";
            String length = "";
            String album = "";
            String albumId = "";
            String hasArtwork = "";
            String artist = "";
            String artworkPath = null;
            if (collection.kind == 0) {
                // For local playback the path is the position in collection.items, not a file
                // path. It only resolves against the same array passed to setMusicItems at the
                // end.
                path = Integer.toString(i);
                length = file.duration;
                album = file.albumName;
                artist = file.artistName;
                albumId = Long.toString(file.albumId);
                artworkPath = ctx.getAlbumArtPath(file.albumId);
                // For local items, hasArtwork is "1" or "0" depending on whether getAlbumArtPath
                // returns a non-empty path.
                if (artworkPath != null && artworkPath.length() > 0) {
                    hasArtwork = "1";
                } else {
                    hasArtwork = "0";
                }
            } else if (collection.kind == 2) {
                // USB paths are the item's thumbnail field directly followed by its path, so "a/"
                // and "b.mp3" give "a/b.mp3"; nothing is inserted between them.
                path = file.thumbnail + file.path;
            } else if (collection.kind == 3) {
                path = file.path;
            } else if (collection.kind == 1) {
                path = file.path;
                // For DLNA the artwork field is passed through verbatim as the artwork value.
                hasArtwork = file.artwork;
            }
            // This rewrites the title on the shared item, so the stripped title is also what
            // setMusicItems receives. A null title becomes "", but a null album or artist stays
            // null, and org.json drops a key put with a null value.
            file.title = file.title != null ? file.title.replace("\"", "") : "";
            // Only double quotes are removed; an empty album or artist is left as it is, and
            // tracks of other kinds keep the initial empty strings.
            album = album != null && album.length() > 0 ? album.replace("\"", "") : album;
            artist = artist != null && artist.length() > 0 ? artist.replace("\"", "") : artist;
            boolean hasPalette = false;
            String colorHex = null;
            String palPrimColorHex = null;
            String palSecColorHex = null;
            boolean palDark = false;
            // The palette lookup runs only for kind 0 with a non-null art path; an empty path is
            // still looked up even though hasArtwork was set to "0".
            if (collection.kind == 0 && artworkPath != null) {
                JSONObject palEntry = ThumbnailCache.findEntryInJson(colorPalette, artworkPath, (byte) 1);
                if (palEntry != null) {
                    try {
                        ThumbnailCache.PaletteInfo palInfo = ThumbnailCache.fromJson(palEntry);
                        if (palInfo != null) {
                            // schemePrimary comes from the palette's average colour,
                            // schemePositive and schemeNegative from the ColorScheme for the
                            // palette group, and schemeIsDark is true when iconBase is 0.
                            ThumbnailCache.ColorScheme colors = ThumbnailCache.paletteFor(ctx.getResources(), palInfo.group);
                            colorHex = toColorHex(palInfo.average);
                            palPrimColorHex = toColorHex(colors.positiveColor);
                            palSecColorHex = toColorHex(colors.negativeColor);
                            palDark = palInfo.iconBase == 0;
                            hasPalette = true;
                        }
                    } catch (Exception e) {
                        // Any exception leaves hasPalette false, and the write below requires it,
                        // so partly computed hex strings are never emitted.
                        hasPalette = false;
                    }
                }
            }
            try {
                track.put("name", file.title);
                track.put("length", length);
                track.put("album", album);
                track.put("artist", artist);
                track.put("path", path);
                track.put("albumID", albumId);
                track.put("artwork", hasArtwork);
                // The four scheme fields are written together or not at all.
                if (hasPalette && colorHex != null && palPrimColorHex != null && palSecColorHex != null) {
                    track.put("schemePrimary", colorHex);
                    track.put("schemePositive", palPrimColorHex);
                    track.put("schemeNegative", palSecColorHex);
                    track.put("schemeIsDark", palDark);
                }
                items.put(track);
            } catch (JSONException e) {
            }
        }
        try {
            // "current" is collection.currentIndex, the starting position in the full list.
            json.put("current", collection.currentIndex);
            // Local playback sets index to currentIndex and offset to 0, the reverse of
            // buildDlnaPlaylistJson: with currentIndex 5 of 10, all 10 tracks go out with current
            // 5, index 5 and offset 0.
            ctx.setMusicIndex(collection.currentIndex);
            ctx.setMusicOffset(0);
            json.put("items", items);
        } catch (JSONException e) {
        }
        boolean local = collection.kind == 0;
        // The same array whose titles were rewritten above is registered, so track path i matches
        // entry i for kind 0; the local flag is true only for kind 0.
        ctx.setMusicItems(collection.items, local);
        return json;
    }

    /**
     * Only tracks from collection.currentIndex onward are sent, so "current" is reset to 0. The per-track
     * type comes from file.sourceType, and album art is preloaded only for kind 4. Items with a
     * non-null sectionKey become placeholders that are left out of the registered music items, so
     * track positions and playback item positions can differ.
     */
    public static JSONObject buildDlnaPlaylistJson(ExtendedApp ctx, MediaQuery.Collection collection,
                                                   boolean shuffle, boolean repeat) {
        if (collection == null) {
            return null;
        }
        // Unlike the local builder, album arts load for kind 4 only, while getAlbumArtPath is
        // called for every sourceType 0 item whatever the kind.
        if (collection.kind == 4) {
            ctx.loadAlbumArts();
        }
        JSONObject json = new JSONObject();
        JSONArray tracks = new JSONArray();
        ArrayList<MediaQuery.MediaItem> dlnaItems = new ArrayList<>();
        // A negative currentIndex throws on the first array access. A currentIndex at or past the end yields no
        // tracks.
        int focusedTrack = collection.currentIndex;
        // With currentIndex 5 of 10, index is 0 and offset 5, tracks hold items 5 to 9, and
        // current is sent as 0.
        ctx.setMusicIndex(0);
        ctx.setMusicOffset(focusedTrack);
        try {
            json.put("mode", "dlna");
            json.put("shuffle", shuffle);
            json.put("repeat", repeat);
            json.put("items", tracks);
            // The top-level dlna_host and dlna_thumb are always empty strings here; the host goes
            // into each track URL instead.
            json.put("dlna_host", "");
            json.put("dlna_thumb", "");
        } catch (JSONException e) {
        }
        int trackCount = collection.items.length;
        String dlnaHost = "";
        String[] hosts = ctx.refreshNetworkInfo();
        if (hosts != null && hosts.length > 0) {
            dlnaHost = hosts[0];
        }
        String colorPalette = new CacheStore(ctx, "audio", true, (byte) 0).getString("icp", true);
        if (colorPalette == null || colorPalette.length() == 0) {
            colorPalette = "{}";
        }
        for (int i = focusedTrack; i < trackCount; i++) {
            MediaQuery.MediaItem file = collection.items[i];
            JSONObject track = new JSONObject();
            // Items with a sectionKey skip all path and palette work and become placeholders in
            // the else branch.
            if (file.sectionKey == null) {
                String path = "";
                String length = "";
                String album = "";
                String albumId = "";
                String artwork = "";
                String artist = "";
                byte type = file.sourceType;
                boolean hasPalette = false;
                String colorHex = null;
                String palPrimColorHex = null;
                String palSecColorHex = null;
                boolean palDark = false;
                if (type == 0) {
                    path = "http://" + dlnaHost + ":32785/aid/" + Long.toString(file.id);
                    length = file.duration;
                    album = file.albumName;
                    artist = file.artistName;
                    albumId = Long.toString(file.albumId);
                    String artworkPath = ctx.getAlbumArtPath(file.albumId);
                    if (artworkPath != null && artworkPath.length() > 0) {
                        artwork = "http://" + dlnaHost + ":32785/art/" + Long.toString(file.albumId);
                        JSONObject palEntry = ThumbnailCache.findEntryInJson(colorPalette, artworkPath, (byte) 1);
                        if (palEntry != null) {
                            try {
                                ThumbnailCache.PaletteInfo palInfo = ThumbnailCache.fromJson(palEntry);
                                if (palInfo != null) {
                                    ThumbnailCache.ColorScheme colors = ThumbnailCache.paletteFor(ctx.getResources(), palInfo.group);
                                    colorHex = toColorHex(palInfo.average);
                                    palPrimColorHex = toColorHex(colors.positiveColor);
                                    palSecColorHex = toColorHex(colors.negativeColor);
                                    palDark = palInfo.iconBase == 0;
                                    hasPalette = true;
                                }
                            } catch (Exception e) {
                                hasPalette = false;
                            }
                        }
                    }
                } else if (type == 2) {
                    // USB tracks get "/dtv/usb/" in front of thumbnail plus path, a local path
                    // rather than a URL.
                    path = "/dtv/usb/" + file.thumbnail + file.path;
                } else if (type == 3) {
                    // The subtitle field is the route segment and the file path, encoded, goes in
                    // the query string.
                    path = "http://" + dlnaHost + ":32785/" + file.subtitle + "?path=" + Uri.encode(file.path);
                } else if (type == 1) {
                    // sourceType 1 passes path and artwork through unchanged; any other sourceType
                    // leaves path and artwork empty.
                    path = file.path;
                    artwork = file.artwork;
                }
                // As in the local builder, the stripped title is written back onto the item that
                // setMusicItems receives.
                file.title = file.title != null ? file.title.replace("\"", "") : "";
                album = album != null && album.length() > 0 ? album.replace("\"", "") : album;
                artist = artist != null && artist.length() > 0 ? artist.replace("\"", "") : artist;
                try {
                    track.put("name", file.title);
                    track.put("length", length);
                    track.put("album", album);
                    track.put("artist", artist);
                    track.put("path", path);
                    track.put("albumID", albumId);
                    track.put("artwork", artwork);
                    if (hasPalette && colorHex != null && palPrimColorHex != null && palSecColorHex != null) {
                        track.put("schemePrimary", colorHex);
                        track.put("schemePositive", palPrimColorHex);
                        track.put("schemeNegative", palSecColorHex);
                        track.put("schemeIsDark", palDark);
                    }
                    tracks.put(track);
                } catch (JSONException e) {
                }
                // Only non-placeholder items are collected, in order, for registration.
                dlnaItems.add(file);
            } else {
                // Placeholder tracks carry the unstripped title and the duration, empty strings
                // elsewhere and refVideoItem true, and are not added to dlnaItems. With items 5 to
                // 9 and item 7 sectioned there are 5 tracks but 4 registered items, so track 3
                // (item 8) is registered entry 2.
                try {
                    track.put("name", file.title);
                    track.put("length", file.duration);
                    track.put("album", "");
                    track.put("artist", "");
                    track.put("path", "");
                    track.put("albumID", "");
                    track.put("artwork", "");
                    track.put("refVideoItem", true);
                    tracks.put(track);
                } catch (JSONException e) {
                }
            }
        }
        try {
            // current is 0 because the array starts at the focused item.
            json.put("current", 0);
            json.put("items", tracks);
        } catch (JSONException e) {
        }
        MediaQuery.MediaItem[] itemCollection = new MediaQuery.MediaItem[dlnaItems.size()];
        for (int x = 0, cnt = dlnaItems.size(); x < cnt; x++) {
            itemCollection[x] = dlnaItems.get(x);
        }
        // The local flag is always true here, even though mode is "dlna".
        ctx.setMusicItems(itemCollection, true);
        return json;
    }
}
