/*
 * Keeps favourite TV channels and program titles as JSON arrays under the keys "channels" and
 * "programs" in a CacheStore named "fav_" plus the type code MediaSourceHelper gives for type 19
 * (channels) or type 20 (programs). No state is held between calls: each method opens its own
 * CacheStore and reads the stored array again. An add parses the array, appends one entry and
 * writes the whole array back. A remove first reads the list through the matching getter, finds
 * the first equal entry and rewrites the array without it. Parse failures are caught, so an add or
 * remove that fails leaves the store as it was.
 */
package com.brivevio.tvlink.favorites;

import android.content.Context;

import com.brivevio.tvlink.guide.GuideData.Channel;
import com.brivevio.tvlink.guide.GuideHelper;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.util.MediaSourceHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FavoriteStore {
    /**
     * Appends without checking for an equal entry, so the same channel can be stored several
     * times. A missing value starts a new array. If the stored text cannot be parsed, the
     * exception is caught and nothing is written.
     */
    public static void addChannel(Context context, Channel channel) {
        if (channel == null || context == null) return;
        byte sourceType = (byte) 19;
        String typeCode = MediaSourceHelper.getTypeCode(sourceType);
        CacheStore store = new CacheStore(context, "fav_" + typeCode, true, (byte) 1);
        String json = store.getString("channels", false);
        try {
            JSONArray arr = json != null ? new JSONArray(json) : new JSONArray();
            arr.put(GuideHelper.channelToJson(channel));
            store.putString("channels", arr.toString());
        } catch (JSONException e) { }
    }

    public static void removeChannel(Context context, Channel channel) {
        // The index found here is used on the raw stored array. This works because getChannels
        // keeps stored order and stops at the first entry it cannot read, so any index it returns
        // also points at that entry in the stored array.
        Channel[] existing = getChannels(context);
        if (existing == null || context == null) return;
        int removeIndex = -1;
        int total = existing.length;
        for (int i = 0; i < total; i++) {
            // a channel matches only when name, major and minor are all equal; only the first match
            // is dropped, so a channel added twice needs two removals
            if (existing[i].name.equals(channel.name) && existing[i].major.equals(channel.major)
                    && existing[i].minor.equals(channel.minor)) {
                removeIndex = i;
                break;
            }
        }
        // No equal channel was found, so the store is left untouched.
        if (removeIndex < 0) return;
        byte sourceType = (byte) 19;
        String typeCode = MediaSourceHelper.getTypeCode(sourceType);
        CacheStore store = new CacheStore(context, "fav_" + typeCode, true, (byte) 1);
        try {
            // the channels that remain are written back as saved and in their saved order, so
            // entries that could not be read are kept
            JSONArray stored = new JSONArray(store.getString("channels", false));
            JSONArray arr = new JSONArray();
            for (int i = 0; i < stored.length(); i++) {
                if (i != removeIndex) {
                    arr.put(stored.get(i));
                }
            }
            store.putString("channels", arr.toString());
        } catch (JSONException e) { }
    }

    /**
     * Never returns null: a null context or nothing stored gives an empty array. If an entry
     * cannot be parsed, the channels read before it are still returned; for example, three stored
     * entries whose second fails give one channel.
     */
    public static Channel[] getChannels(Context context) {
        if (context == null) return new Channel[0];
        byte sourceType = (byte) 19;
        String typeCode = MediaSourceHelper.getTypeCode(sourceType);
        CacheStore store = new CacheStore(context, "fav_" + typeCode, true, (byte) 1);
        String json = store.getString("channels", false);
        ArrayList<Channel> list = new ArrayList<>();
        try {
            JSONArray arr = json != null ? new JSONArray(json) : new JSONArray();
            int count = arr.length();
            for (int i = 0; i < count; i++) {
                list.add(GuideHelper.channelFromJson(arr.getJSONObject(i)));
            }
        } catch (JSONException e) { }
        // The array is sized to the number of channels actually read, which can be fewer than the
        // stored count.
        Channel[] result = new Channel[list.size()];
        int i = 0;
        for (Channel item : list) {
            result[i++] = item;
        }
        return result;
    }

    /**
     * Titles are stored as plain JSON strings and appended without a duplicate check.
     */
    public static void addProgram(Context context, String title) {
        if (title == null || context == null) return;
        byte sourceType = (byte) 20;
        String typeCode = MediaSourceHelper.getTypeCode(sourceType);
        CacheStore store = new CacheStore(context, "fav_" + typeCode, true, (byte) 1);
        String json = store.getString("programs", false);
        try {
            JSONArray arr = json != null ? new JSONArray(json) : new JSONArray();
            arr.put(title);
            store.putString("programs", arr.toString());
        } catch (JSONException e) { }
    }

    /**
     * Matching uses String.equals and drops only the first hit. For example, removing "News" from
     * ["News","Film","News"] writes ["Film","News"].
     */
    public static void removeProgram(Context context, String title) {
        if (context == null || title == null) return;
        String[] existing = getPrograms(context);
        if (existing == null) return;
        int removeIndex = -1;
        int total = existing.length;
        for (int i = 0; i < total; i++) {
            if (existing[i].equals(title)) {
                removeIndex = i;
                break;
            }
        }
        if (removeIndex < 0) return;
        // The new array is built from the strings getPrograms returned, not from the raw stored
        // JSON.
        JSONArray arr = new JSONArray();
        for (int i = 0; i < total; i++) {
            if (i != removeIndex) {
                arr.put(existing[i]);
            }
        }
        byte sourceType = (byte) 20;
        String typeCode = MediaSourceHelper.getTypeCode(sourceType);
        CacheStore store = new CacheStore(context, "fav_" + typeCode, true, (byte) 1);
        store.putString("programs", arr.toString());
    }

    /**
     * Returns an empty array when nothing is stored, or the titles read before the first one that
     * fails to parse.
     */
    public static String[] getPrograms(Context context) {
        byte sourceType = (byte) 20;
        String typeCode = MediaSourceHelper.getTypeCode(sourceType);
        CacheStore store = new CacheStore(context, "fav_" + typeCode, true, (byte) 1);
        String json = store.getString("programs", false);
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray arr = json != null ? new JSONArray(json) : new JSONArray();
            int count = arr.length();
            for (int i = 0; i < count; i++) {
                list.add(arr.getString(i));
            }
        } catch (JSONException e) { }
        String[] result = new String[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }
}
