/*
 * Stores media records by type: each MediaItem type has a JSON array under the key "records" in a
 * CacheStore named "fav_" plus MediaSourceHelper's code for that type. Every change reads the
 * whole array, edits it and writes it back. After a successful write it calls refreshApp, which
 * asks the ExtendedApp application to requestSync. removeRecord sends each item to the path- or
 * id-based remover according to its type. getRecords can drop records that MediaItem.isPlayable
 * rejects and store the shorter list. getRecordGroups and hasRecords walk a fixed list of types.
 * The static helpers at the end search arrays that are already loaded.
 */
package com.brivevio.tvlink.favorites;

import android.content.Context;

import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.data.MediaItemHelper.MediaItemGroup;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.util.MediaSourceHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecordStore {
    /**
     * Any exception is swallowed, including a ClassCastException when the application object is
     * not an ExtendedApp, so a failed sync request never makes a store operation fail.
     */
    private static void refreshApp(Context context) {
        if (context != null) {
            try {
                ((ExtendedApp) context.getApplicationContext()).requestSync();
            } catch (Exception e) { }
        }
    }

    /**
     * Sets item.timestamp to the current time on the caller's object before serialising it.
     * Records are appended with no duplicate check, and a sync is requested only after the write
     * succeeds.
     */
    public static void addRecord(Context context, MediaItem item) {
        if (item == null) return;
        item.timestamp = System.currentTimeMillis();
        String code = MediaSourceHelper.getTypeCode(item.type);
        CacheStore store = new CacheStore(context, "fav_" + code, true,
                (byte) 1);
        String json = store.getString("records", false);
        try {
            JSONArray arr = (json != null)
                    ? new JSONArray(json)
                    : new JSONArray();
            arr.put(MediaItem.toJsonObject(item));
            store.putString("records", arr.toString());
            refreshApp(context);
        } catch (JSONException e) { }
    }

    /**
     * An empty type code returns before any store is opened, so no store named just "fav_" is
     * touched. The whole "records" key is removed rather than set to an empty array.
     */
    public static void clearRecords(Context context, byte type) {
        if (context == null) return;
        String code = MediaSourceHelper.getTypeCode(type);
        if (code.length() == 0) return;
        String prefsName = "fav_" + code;
        CacheStore store = new CacheStore(context, prefsName, false, (byte) 1);
        store.remove("records");
        refreshApp(context);
    }

    /**
     * Returns null on a null context, a negative or out-of-range position, no stored records, or a
     * parse error; otherwise it returns the full list after the swap. For example, stored [A,B,C]
     * with posA 0 and posB 2 becomes [C,B,A], which is both stored and returned. Equal positions
     * write the list back unchanged.
     */
    public static MediaItem[] swapRecords(Context context, byte type, int posA, int posB) {
        if (context == null || posA < 0 || posB < 0) return null;
        String code = MediaSourceHelper.getTypeCode(type);
        if (code.length() == 0) return null;
        String prefsName = "fav_" + code;
        CacheStore store = new CacheStore(context, prefsName, true, (byte) 1);
        String json = store.getString("records", false);
        if (json == null) return null;
        try {
            JSONArray arr = new JSONArray(json);
            int len = arr.length();
            if (posA >= len || posB >= len) return null;
            // The record at posA is held in temp because the next put overwrites that slot.
            JSONObject temp = arr.getJSONObject(posA);
            arr.put(posA, arr.getJSONObject(posB));
            arr.put(posB, temp);
            store.putString("records", arr.toString());
            refreshApp(context);
            return MediaItem.fromJsonArray(arr);
        } catch (JSONException e) {
            return null;
        }
    }

    public static void removeRecord(Context context, MediaItem item) {
        if (item == null) return;
        // Type 16 and any value outside 0–29 match neither group, so nothing is removed for them.
        switch (item.type) {
            // types whose records are keyed by path
            case 0:
            case 1:
            case 2:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29: {
                String path = item.path;
                removeRecordByPath(context, item.type, path);
                break;
            }
            // types whose records are keyed by id
            case 3:
            case 4:
            case 5:
            case 6: {
                long id = item.id;
                removeRecordById(context, item.type, id);
                break;
            }
        }
    }

    /**
     * Replaces the whole stored list with the given items. getRecords calls it only with a
     * non-empty array, so an empty "[]" is never written through this path.
     */
    private static void saveRecords(Context context, byte type, MediaItem[] items) {
        if (context == null || items == null) return;
        String code = MediaSourceHelper.getTypeCode(type);
        String prefsName = "fav_" + code;
        CacheStore store = new CacheStore(context, prefsName, true, (byte) 1);
        try {
            JSONArray arr = new JSONArray();
            for (MediaItem legacy : items) {
                arr.put(MediaItem.toJsonObject(legacy));
            }
            store.putString("records", arr.toString());
            refreshApp(context);
        } catch (Exception e) { }
    }

    /**
     * Compares each stored object's "path" string and removes the first match. If an object before
     * the match has no "path", getString throws, the exception is caught and nothing is written.
     */
    public static void removeRecordByPath(Context context, byte type, String targetPath) {
        if (targetPath == null) return;
        String code = MediaSourceHelper.getTypeCode(type);
        String prefsName = "fav_" + code;
        CacheStore store = new CacheStore(context, prefsName, true, (byte) 1);
        String json = store.getString("records", false);
        try {
            if (json == null) return;
            JSONArray arr = new JSONArray(json);
            int len = arr.length();
            int index = -1;
            for (int i = 0; i < len; i++) {
                if (arr.getJSONObject(i).getString("path").equals(targetPath)) {
                    index = i;
                    break;
                }
            }
            if (index < 0 || index >= len) return;
            JSONArray remaining = new JSONArray();
            for (int i = 0; i < len; i++) {
                if (i != index) remaining.put(arr.getJSONObject(i));
            }
            // When the last record goes, the key is removed instead of storing "[]". hasRecords
            // only checks that the key exists, so this keeps it in step with getRecordGroups,
            // which skips empty types.
            if (remaining.length() > 0) {
                store.putString("records", remaining.toString());
            } else {
                store.remove("records");
            }
            refreshApp(context);
            MediaItem.fromJsonArray(remaining);
        } catch (Exception ignored) { }
    }

    /**
     * Works like removeRecordByPath, but matches each stored object's "id" read as a long.
     */
    public static void removeRecordById(Context context, byte type, long targetId) {
        String code = MediaSourceHelper.getTypeCode(type);
        String prefsName = "fav_" + code;
        CacheStore store = new CacheStore(context, prefsName, true, (byte) 1);
        String json = store.getString("records", false);
        try {
            if (json == null) return;
            JSONArray arr = new JSONArray(json);
            int len = arr.length();
            int index = -1;
            for (int i = 0; i < len; i++) {
                if (arr.getJSONObject(i).getLong("id") == targetId) {
                    index = i;
                    break;
                }
            }
            if (index < 0 || index >= len) return;
            JSONArray remaining = new JSONArray();
            for (int i = 0; i < len; i++) {
                if (i != index) remaining.put(arr.getJSONObject(i));
            }
            if (remaining.length() > 0) {
                store.putString("records", remaining.toString());
            } else {
                store.remove("records");
            }
            refreshApp(context);
        } catch (Exception ignored) { }
    }

    /**
     * With validateUris false, every stored object is converted, and slots stay null where
     * MediaItem.fromJsonObject returns null. With it true, null and unplayable records are dropped
     * and the result is written back. For example, five stored records with two unplayable return
     * three and store three; if all five are unplayable, the key is removed and an empty array is
     * returned. Any exception gives an empty array.
     */
    public static MediaItem[] getRecords(Context context, byte type, boolean validateUris) {
        String code = MediaSourceHelper.getTypeCode(type);
        String prefsName = "fav_" + code;
        CacheStore store = new CacheStore(context, prefsName, true, (byte) 1);
        String json = store.getString("records", false);
        try {
            if (json == null) return new MediaItem[0];
            JSONArray arr = new JSONArray(json);
            int total = arr.length();
            if (validateUris) {
                ArrayList<MediaItem> list = new ArrayList<>();
                int removedCount = 0;
                for (int i = 0; i < total; i++) {
                    MediaItem record = MediaItem.fromJsonObject(arr.getJSONObject(i));
                    if (record != null) {
                        if (MediaItem.isPlayable(context, record, false)) {
                            list.add(record);
                        } else {
                            removedCount++;
                        }
                    } else {
                        removedCount++;
                    }
                }
                MediaItem[] items = new MediaItem[list.size()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = list.get(i);
                }
                // The store is rewritten only when something was dropped, so a read that drops
                // nothing causes no write and no sync request.
                if (removedCount > 0 && items.length > 0) {
                    saveRecords(context, type, items);
                } else if (removedCount > 0) {
                    store.remove("records");
                    refreshApp(context);
                }
                return items;
            } else {
                MediaItem[] items = new MediaItem[total];
                for (int i = 0; i < total; i++) {
                    items[i] = MediaItem.fromJsonObject(arr.getJSONObject(i));
                }
                return items;
            }
        } catch (Exception e) {
            return new MediaItem[0];
        }
    }

    /**
     * Returns each record's path, not a title. The array has one slot per stored object, and a
     * slot stays null when the record cannot be built, which containsString tolerates.
     */
    public static String[] getRecordTitles(Context context, byte type) {
        String code = MediaSourceHelper.getTypeCode(type);
        String prefsName = "fav_" + code;
        CacheStore store = new CacheStore(context, prefsName, true, (byte) 1);
        String json = store.getString("records", false);
        try {
            if (json == null) return new String[0];
            JSONArray arr = new JSONArray(json);
            int len = arr.length();
            String[] titles = new String[len];
            for (int i = 0; i < len; i++) {
                MediaItem record = MediaItem.fromJsonObject(arr.getJSONObject(i));
                if (record != null) {
                    titles[i] = record.path;
                }
            }
            return titles;
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * Types are visited in the fixed order below. A type is skipped when it has no key, an empty
     * array, or an exception while reading. Types 10, 11, 15, 16, 20 and 29 are not in the list,
     * so their records are never grouped here. Returns null rather than an empty array when no
     * group is found.
     */
    public static MediaItemGroup[] getRecordGroups(Context context) {
        // record types, in the order their groups are listed
        byte[] types = {0, 1, 19, 7, 8, 9, 13, 12, 14, 3, 4, 6, 2, 5, 17, 18, 21, 23, 22, 24, 26, 25, 28, 27};
        ArrayList<MediaItemGroup> list = new ArrayList<>();
        for (byte type : types) {
            try {
                String code = MediaSourceHelper.getTypeCode(type);
                String prefsName = "fav_" + code;
                CacheStore store = new CacheStore(context, prefsName,
                        true, (byte) 1);
                String json = store.getString("records", false);
                if (json != null) {
                    JSONArray arr = new JSONArray(json);
                    int len = arr.length();
                    if (len > 0) {
                        MediaItem[] records = new MediaItem[len];
                        for (int i = 0; i < len; i++) {
                            records[i] = MediaItem.fromJsonObject(arr.getJSONObject(i));
                        }
                        list.add(new MediaItemGroup(type, records));
                    }
                }
            } catch (Exception ignored) { }
        }
        int size = list.size();
        return size > 0 ? list.toArray(new MediaItemGroup[size]) : null;
    }

    /**
     * Returns true as soon as any listed type has a "records" key, without parsing it. It walks
     * the same type list as getRecordGroups.
     */
    public static boolean hasRecords(Context context) {
        byte[] types = {0, 1, 19, 7, 8, 9, 13, 12, 14, 3, 4, 6, 2, 5, 17, 18, 21, 23, 22, 24, 26, 25, 28, 27};
        for (byte type : types) {
            try {
                String code = MediaSourceHelper.getTypeCode(type);
                String prefsName = "fav_" + code;
                CacheStore store = new CacheStore(context, prefsName,
                        true, (byte) 1);
                String json = store.getString("records", false);
                if (json != null) return true;
            } catch (Exception ignored) { }
        }
        return false;
    }

    /**
     * Returns the first non-null record with the given id, or null when none matches or the array
     * is null or empty.
     */
    public static MediaItem findRecordById(MediaItem[] records, long targetId) {
        if (records != null && records.length > 0) {
            for (MediaItem record : records) {
                if (record != null && record.id == targetId) {
                    return record;
                }
            }
        }
        return null;
    }

    public static boolean containsRecordId(MediaItem[] records, long targetId) {
        if (records != null && records.length > 0) {
            for (MediaItem record : records) {
                if (record != null && record.id == targetId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches targetTitle against each record's path field.
     */
    public static boolean containsRecordTitle(MediaItem[] records, String targetTitle) {
        if (records == null || records.length <= 0 || targetTitle == null) return false;
        for (MediaItem record : records) {
            if (record.path != null && record.path.equals(targetTitle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips null entries, such as the empty slots getRecordTitles can return.
     */
    public static boolean containsString(String[] titles, String targetTitle) {
        if (titles != null && titles.length > 0 && targetTitle != null) {
            for (String title : titles) {
                if (title != null && title.equals(targetTitle)) {
                    return true;
                }
            }
        }
        return false;
    }
}
