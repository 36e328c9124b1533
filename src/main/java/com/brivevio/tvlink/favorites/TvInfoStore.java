/*
 * Keeps a second set of TV channel and program lists, built the same way as FavoriteStore's but in
 * CacheStores named "tvi_" plus the type code for type 19 (channels, key "channels") or type 20
 * (programs, key "programs"). Because the store names differ, entries here and in FavoriteStore
 * never affect each other. Each method opens its own CacheStore and reads the whole JSON array
 * again. Removes find the first equal entry through the getter and then write the array back
 * without it. JSON errors are caught, leaving the store as it was.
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

public class TvInfoStore {
    /**
     * Appends even if an equal channel is already stored; a missing value starts a new array.
     */
    public static void addChannel(Context context, Channel channel) {
        if (channel == null) return;
        byte sourceType = (byte) 19;
        String typeCode = MediaSourceHelper.getTypeCode(sourceType);
        CacheStore store = new CacheStore(context, "tvi_" + typeCode, true, (byte) 1);
        String json = store.getString("channels", false);
        try {
            JSONArray arr = json != null ? new JSONArray(json) : new JSONArray();
            arr.put(GuideHelper.channelToJson(channel));
            store.putString("channels", arr.toString());
        } catch (JSONException e) { }
    }

    public static void removeChannel(Context context, Channel channel) {
        // The index comes from getChannels, which keeps stored order and stops at the first entry
        // it cannot read, so it also points at the same entry in the raw stored array.
        Channel[] existing = getChannels(context);
        if (existing == null) return;
        int removeIndex = -1;
        int total = existing.length;
        for (int i = 0; i < total; i++) {
            // name, major and minor must all be equal; only the first match is removed
            if (existing[i].name.equals(channel.name) && existing[i].major.equals(channel.major)
                    && existing[i].minor.equals(channel.minor)) {
                removeIndex = i;
                break;
            }
        }
        // No match, so nothing is written.
        if (removeIndex < 0) return;
        byte sourceType = (byte) 19;
        String typeCode = MediaSourceHelper.getTypeCode(sourceType);
        CacheStore store = new CacheStore(context, "tvi_" + typeCode, true, (byte) 1);
        try {
            // the stored entries are copied as they are, so entries that could not be read are kept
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
     * Returns an empty array when nothing is stored; after a parse error it returns the channels
     * read up to that point.
     */
    public static Channel[] getChannels(Context context) {
        byte sourceType = (byte) 19;
        String typeCode = MediaSourceHelper.getTypeCode(sourceType);
        CacheStore store = new CacheStore(context, "tvi_" + typeCode, true, (byte) 1);
        String json = store.getString("channels", false);
        ArrayList<Channel> list = new ArrayList<>();
        try {
            JSONArray arr = json != null ? new JSONArray(json) : new JSONArray();
            int count = arr.length();
            for (int i = 0; i < count; i++) {
                list.add(GuideHelper.channelFromJson(arr.getJSONObject(i)));
            }
        } catch (JSONException e) { }
        Channel[] result = new Channel[list.size()];
        int i = 0;
        for (Channel item : list) {
            result[i++] = item;
        }
        return result;
    }

    /**
     * Titles are appended as JSON strings; duplicates are kept.
     */
    public static void addProgram(Context context, String title) {
        if (title == null) return;
        byte sourceType = (byte) 20;
        String typeCode = MediaSourceHelper.getTypeCode(sourceType);
        CacheStore store = new CacheStore(context, "tvi_" + typeCode, true, (byte) 1);
        String json = store.getString("programs", false);
        try {
            JSONArray arr = json != null ? new JSONArray(json) : new JSONArray();
            arr.put(title);
            store.putString("programs", arr.toString());
        } catch (JSONException e) { }
    }

    /**
     * Only the first title equal to the given one is removed; later duplicates stay.
     */
    public static void removeProgram(Context context, String title) {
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
        // The new array is rebuilt from the strings getPrograms returned, keeping their order.
        JSONArray arr = new JSONArray();
        for (int i = 0; i < total; i++) {
            if (i != removeIndex) {
                arr.put(existing[i]);
            }
        }
        byte sourceType = (byte) 20;
        String typeCode = MediaSourceHelper.getTypeCode(sourceType);
        CacheStore store = new CacheStore(context, "tvi_" + typeCode, true, (byte) 1);
        store.putString("programs", arr.toString());
    }

    /**
     * Returns an empty array when nothing is stored, or the titles read before the first entry
     * that fails.
     */
    public static String[] getPrograms(Context context) {
        byte sourceType = (byte) 20;
        String typeCode = MediaSourceHelper.getTypeCode(sourceType);
        CacheStore store = new CacheStore(context, "tvi_" + typeCode, true, (byte) 1);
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
