/*
 * Keeps named playlists of media items as JSON strings in the "playlists" cache store, keyed by
 * playlist id, and turns them back into Playlist objects. toJson and parsePlaylist convert in each
 * direction, and save is the only place that writes a playlist, so every add, remove, move and
 * create edits the Playlist in memory first and then saves it. Most changes then ask the
 * application to refresh through refreshApp. Loading can drop unplayable items and rewrite the
 * stored copy, and toListItems maps loaded playlists to list rows for display.
 */
package com.brivevio.tvlink.favorites;

import android.content.Context;
import android.content.res.Resources;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.ui.UnifiedListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaylistStore {
    /**
     * A null context does nothing. Any exception from requestRefresh, including a failed cast to
     * ExtendedApp, is ignored.
     */
    private static void refreshApp(Context con) {

        if(con != null) {

            try {

                ((ExtendedApp)con.getApplicationContext()).requestRefresh();
            } catch (Exception e) {}
        }
    }

    /**
     * Builds a Playlist from one stored JSON object and returns null if any field is missing or
     * any step throws. When omitItems is true, only the header fields are read and entries stays
     * null. When fromCaller is true, each entry that cannot be parsed or is not playable is
     * dropped and counted. Otherwise every entry is copied as parsed, so a slot can be null.
     */
    private static Playlist parsePlaylist(Context con, JSONObject parent, boolean omitItems, boolean fromCaller) {

        Playlist playlist = null;

        try {

            playlist = new Playlist();

            playlist.createdAt = parent.getLong("created");
            playlist.name = parent.getString("name");
            playlist.type = (byte) parent.getInt("type");
            playlist.id = parent.getString("id");
            playlist.itemCount = parent.getInt("count");

            JSONArray entries = parent.getJSONArray("entries");
            MediaItem item;
            int arrayCount = entries.length();
            int badFiles = 0;

            if(!omitItems) {

                // If a playlist has 5 entries and 2 are unplayable, entries ends up with 3 items
                // and the playlist is saved straight away. itemCount still holds the stored
                // "count" value.
                if(fromCaller) {

                    ArrayList<MediaItem> validFiles = new ArrayList<>();

                    for(int i=0; i < arrayCount; i++) {

                        item = MediaItem.fromJsonObject(entries.getJSONObject(i));

                        if(item != null) {


                            if(MediaItem.isPlayable(con, item, false)) {

                                validFiles.add(item);
                            } else {

                                badFiles ++;
                            }
                        } else {

                            badFiles ++;
                        }
                    }

                    arrayCount = validFiles.size();
                    playlist.entries = new MediaItem[arrayCount];

                    for(int i=0; i < arrayCount; i++) {

                        playlist.entries[i] = validFiles.get(i);
                    }

                    // if bad content was identified during load,
                    // scrub the playlist before returning it
                    // to the caller

                    if(badFiles > 0) {

                        save(con, playlist);
                    }
                } else {

                    playlist.entries = new MediaItem[arrayCount];

                    for(int x=0; x < arrayCount; x++) {

                        playlist.entries[x] = MediaItem.fromJsonObject(entries.getJSONObject(x));
                    }
                }
            }
        } catch (Exception e) {

            playlist = null;
        }

        return playlist;
    }

    /**
     * Serializes every field of the playlist and writes "count" from the length of entries rather
     * than from itemCount. It returns null for a null playlist or on a JSONException, and save
     * then writes nothing.
     */
    private static JSONObject toJson(Playlist playlist) {

        if(playlist != null) {

            try {

                JSONObject output = new JSONObject();

                output.put("created", playlist.createdAt);
                output.put("name", playlist.name);
                output.put("type", playlist.type);
                output.put("id", playlist.id);
                JSONArray items = new JSONArray();
                int entryCount = playlist.entries.length;

                output.put("count", entryCount);

                for(int p=0; p < entryCount; p++) {

                    items.put(MediaItem.toJsonObject(playlist.entries[p]));
                }

                output.put("entries", items);

                return output;
            } catch (JSONException e) {}
        }

        return null;
    }

    /**
     * In-memory form of one stored playlist, whose id is also its key in the store.
     */
    public final static class Playlist {

        public long createdAt;
        public String name;
        public byte type;
        public String id;
        public int itemCount;
        public MediaItem[] entries;
    }

    /**
     * Returns null when no string is stored under id, or when the stored text is not valid JSON or
     * lacks a field. A true removeUnavailableItems may rewrite the stored playlist with its
     * unplayable items removed.
     */
    public static Playlist load(Context con, String id, boolean removeUnavailableItems) {

        CacheStore store = new CacheStore(con, "playlists", true, (byte)1);

        if(store.getString(id, false) != null) {

            String data = store.getString(id, false);

            try {

                return parsePlaylist(con, new JSONObject(data), false, removeUnavailableItems);
            } catch (JSONException e) {}
        }

        return null;
    }

    /**
     * Loads every key in the store and keeps playlists whose type equals the requested one.
     * Playlists of type 0 match every request, and a request for type 20 matches every playlist.
     * Entries that cannot be parsed are skipped, and the result is an empty array rather than null
     * when there are no keys.
     */
    public static Playlist[] loadAll(Context con, byte type, boolean omitItems) {

        CacheStore store = new CacheStore(con, "playlists", true, (byte) 1);
        String[] playlistNames = store.listKeys();
        Playlist[] playlists;
        String rawData;
        int arrayCount;

        if(playlistNames != null) {

            arrayCount = playlistNames.length;
            ArrayList<Playlist> lists = new ArrayList<Playlist>();
            Playlist playlist;

            for(int x=0; x < arrayCount; x++) {

                try {

                    rawData = store.getString(playlistNames[x], false);
                    playlist = parsePlaylist(con, new JSONObject(rawData), omitItems, false);

                    if(playlist != null && (type == playlist.type || playlist.type == 0 || type == 20)) {

                        lists.add(playlist);
                    }
                } catch (JSONException e) {}
            }

            arrayCount = lists.size();
            playlists = new Playlist[arrayCount];

            for(int i=0; i < arrayCount; i++) {

                playlists[i] = lists.get(i);
            }
        } else {

            playlists = new Playlist[0];
        }

        return playlists;
    }

    /**
     * Appends the item by copying into an array one slot longer, then saves and refreshes. The
     * playlist and its entries must not be null.
     */
    public static void addEntry(Context con, Playlist playlist, MediaItem item) {

        int len = playlist.entries.length;
        MediaItem[] temp = new MediaItem[len + 1];

        System.arraycopy(playlist.entries, 0, temp, 0, len);

        temp[temp.length-1] = item;
        playlist.itemCount = temp.length;
        playlist.entries = temp;
        save(con, playlist);

        refreshApp(con);
    }

    /**
     * Rebuilds entries without the given index. For example, removing position 1 from [A, B, C]
     * gives [A, C]. An invalid position or a null playlist changes and saves nothing, and the same
     * object is returned.
     */
    public static Playlist removeEntry(Context con, Playlist playlist, int position) {

        if(playlist != null && playlist.entries != null && position >= 0 && position < playlist.entries.length) {

            int oldLen = playlist.entries.length;
            MediaItem[] temp = new MediaItem[oldLen - 1];

            int count = 0;

            for(int i=0; i < oldLen; i++) {

                if(i != position) {

                    temp[count] = playlist.entries[i];
                    count ++;
                }
            }

            playlist.itemCount = temp.length;
            playlist.entries = temp;
            save(con, playlist);
            refreshApp(con);
        }

        return playlist;
    }

    /**
     * Exchanges the two positions rather than shifting the items between them, so from 0 to 2 on
     * [A, B, C] gives [C, B, A]. It needs a non-null context and both indexes in range, otherwise
     * nothing is changed or saved.
     */
    public static Playlist moveEntry(Context con, Playlist playlist, int from, int to) {

        if(playlist != null && playlist.entries != null && con != null && from >= 0 && from < playlist.entries.length && to >= 0 && to < playlist.entries.length) {

            int size = playlist.entries.length;
            ArrayList<MediaItem> swapped = new ArrayList<>(size);
            swapped.addAll(Arrays.asList(playlist.entries).subList(0, size));

            Collections.swap(swapped, from, to);
            playlist.entries = new MediaItem[size];

            for(int i=0; i < size; i++) {

                playlist.entries[i] = swapped.get(i);
            }

            save(con, playlist);
            refreshApp(con);
        }

        return playlist;
    }

    /**
     * Overwrites whatever is stored under the playlist's id and does not request a refresh itself,
     * so callers do that.
     */
    public static void save(Context con, Playlist playlist) {

        JSONObject json = toJson(playlist);

        if(json != null) {

            CacheStore store = new CacheStore(con, "playlists", true, (byte)1);
            store.putString(playlist.id, json.toString());
        }
    }

    public static void delete(Context con, Playlist playlist) {

        if(con != null && playlist != null) {

            CacheStore store = new CacheStore(con, "playlists", true, (byte)1);
            store.remove(playlist.id);
            refreshApp(con);
        }
    }

    /**
     * Wraps the single item in a list and delegates to createWithEntries.
     */
    public static void createWithEntry(Context con, String name, MediaItem item, byte type) {

        ArrayList<MediaItem> entries = new ArrayList<MediaItem>(1);
        entries.add(item);

        createWithEntries(con, name, entries, type);

        refreshApp(con);
    }

    /**
     * Chooses a free id from the name: if "Mix" is already taken, it tries "Mix_0", "Mix_1" and so
     * on and uses the first unused key. A null entries list creates nothing.
     */
    public static void createWithEntries(Context con, String name, ArrayList<MediaItem> entries, byte type) {

        if(entries != null) {

            String id = null;
            CacheStore store = new CacheStore(con, "playlists", true, (byte)1);

            if(store.getString(name, false) == null) {

                id = name;
            } else {

                int count = 0;
                boolean valid = false;

                while(!valid) {

                    id = name + "_" + Integer.toString(count);

                    if(store.getString(id, false) == null) {

                        valid = true;
                    } else {

                        count ++;
                    }
                }
            }

            Playlist newPlaylist = new Playlist();
            newPlaylist.createdAt = System.currentTimeMillis();
            newPlaylist.name = name;
            newPlaylist.type = type;
            newPlaylist.id = id;
            newPlaylist.itemCount = 1;
            int entryCount = entries.size();
            newPlaylist.entries = new MediaItem[entryCount];

            for(int i=0; i < entryCount; i++) {

                newPlaylist.entries[i] = entries.get(i);
            }

            save(con, newPlaylist);
            refreshApp(con);
        }
    }

    /**
     * Returns null for a null or empty array, and also returns null as soon as it meets a null
     * element.
     */
    public static UnifiedListItem[] toListItems(Resources res, Playlist[] playlists) {

        UnifiedListItem[] loaded = null;

        if(playlists != null && playlists.length > 0) {

            int size = playlists.length;
            UnifiedListItem[] temp = new UnifiedListItem[size];

            for(int i=0; i < size; i++) {

                if(playlists[i] == null) {

                    return loaded;
                } else {

                    temp[i] = new UnifiedListItem();
                    temp[i].displayText = playlists[i].name;
                    temp[i].secondary = res.getString(R.string.count_items, Integer.toString(playlists[i].itemCount));

                    // Types 0 to 4 each choose a colour reference and an icon. Any other type
                    // leaves both fields at the UnifiedListItem defaults.
                    if(playlists[i].type == 1) {

                        temp[i].colorRef = 5;
                        temp[i].drawableId = R.drawable.songs;
                    } else if(playlists[i].type == 2) {

                        temp[i].colorRef = 19;
                        temp[i].drawableId = R.drawable.video_large_inverted;
                    } else if(playlists[i].type == 3) {

                        temp[i].colorRef = 7;
                        temp[i].drawableId = R.drawable.vimeo;
                    } else if(playlists[i].type == 4) {

                        temp[i].colorRef = 0;
                        temp[i].drawableId = R.drawable.youtube;
                    } else if(playlists[i].type == 0) {

                        temp[i].colorRef = 9;
                        temp[i].drawableId = R.drawable.mixed;
                    }
                }
            }

            loaded = temp;
        }

        return loaded;
    }
}
