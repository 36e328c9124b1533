package com.brivevio.tvlink.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.ui.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class ThumbnailCache {

    /**
     * group is a color group id as chosen by closestPalette and taken by paletteFor. iconBase is 0
     * for a light tone and 1 for a dark one. position is 0 for the top band and anything else for
     * the bottom band. primary is the matched tone, and average is the measured color.
     */
    public static final class PaletteInfo {
        public byte group = 0;
        public byte iconBase = 0;
        public byte position = 0;
        public int primary = 0;
        public int average = 0;
    }

    /**
     * Filled by paletteFor. For a group id outside 0..19 every field keeps its default: zero
     * colors, accent group 0 and lightText false.
     */
    public static final class ColorScheme {
        public int primaryColor;
        public int negativeColor;
        public int positiveColor;
        public int accent;
        public byte accentGroup;
        public boolean lightText;
    }

    /**
     * Callbacks are posted through the task's Handler, so they run on that handler's thread.
     * lightIcon is true when the palette tone closest to the average color comes from a light
     * list.
     */
    public interface Listener {
        void onLoaded(Bitmap source, int averageColor, boolean lightIcon);
        void onFailed();
    }

    /**
     * Reads a palette entry from its JSON form.
     * @return the entry, or null if a field is missing.
     */
    public static PaletteInfo fromJson(JSONObject map) {
        PaletteInfo data = null;
        try {
            data = new PaletteInfo();
            // The fields are stored as ints and narrowed back to bytes. Values written by toJson
            // lie in -128..127, so the round trip is exact.
            data.group = (byte)map.getInt("group");
            data.iconBase = (byte)map.getInt("iconBase");
            data.primary = map.getInt("primary");
            data.average = map.getInt("average");
            data.position = (byte)map.getInt("position");
        } catch (JSONException e) {
            data = null;
        }
        return data;
    }

    /**
     * Writes a palette entry to its JSON form.
     * @return the JSON object, or null if it could not be built.
     */
    public static JSONObject toJson(PaletteInfo data) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("group", data.group);
            json.put("iconBase", data.iconBase);
            json.put("primary", data.primary);
            json.put("average", data.average);
            json.put("position", data.position);
        } catch (JSONException e) {
            json = null;
        }
        return json;
    }

    /**
     * Finds the entry stored under the key and position whose own position matches.
     * @return the entry, or null if none is found.
     */
    public static JSONObject findEntry(JSONObject map, String key, byte position) {
        JSONObject data = null;
        if (map != null && key != null) {
            // entries are stored under the key followed by the position
            key = key + "_" + Byte.toString(position);
            try {
                // Keys are compared exactly. A null map or key returns null without scanning.
                Iterator<String> iter = map.keys();
                while (iter.hasNext()) {
                    String k = iter.next();
                    if (k != null && k.equals(key)) {
                        data = map.getJSONObject(key);
                        // A key match alone is not enough: the stored position field must also
                        // equal the requested position, otherwise null is returned. A missing or
                        // non-integer position field throws and also yields null.
                        if (data.getInt("position") == position) {
                            data = map.getJSONObject(key);
                        } else {
                            data = null;
                        }
                        break;
                    }
                }
            } catch (JSONException e) {
                data = null;
            }
        }
        return data;
    }

    /**
     * Finds the element using the key and position from a JSON object
     * where the data in obtained from an encoded <code>String</code>.  If the JSON
     * data is invalid or unable to be parsed null is returned.
     * @param data
     * @param key
     * @param position
     * @return
     */
    public static JSONObject findEntryInJson(String data, String key, byte position) {
        JSONObject map = null;
        if (data != null && key != null) {
            try {
                // Unparseable data gives null, the same result as a missing entry.
                map = findEntry(new JSONObject(data), key, position);
            } catch (JSONException e) {/**/}
        }
        return map;
    }

    /**
     * Looks up the palette entry of a file in the store named by guid, computing and saving it
     * when absent. All entries of that store are kept in one JSON string under "icp".
     */
    public static PaletteInfo getCachedInfo(Context c, String guid, String file, byte position) {
        CacheStore store = new CacheStore(c, guid, true, (byte) 0);
        String data = store.getString("icp", true);
        // A missing or empty stored collection is replaced by an empty JSON object. Both the
        // lookup and the rebuild in getOrCreateInfo can then parse it.
        String wrapper = data == null || data.length() == 0 ? "{}" : data;
        return getOrCreateInfo(c, store, wrapper, file, position, true);
    }

    /**
     * Looks up the palette entry of an image, computing it when it is not stored yet.
     * @param save whether a newly computed entry is saved to the store.
     * @return the entry, or null if it could not be computed.
     */
    public static PaletteInfo getOrCreateInfo(Context c, CacheStore store, String wrapper, String file, byte position, boolean save) {
        PaletteInfo defaultInfo = null;
        // use a cached copy of remote images
        if (!new File(file).exists()) {
            if (file.contains("http://") || file.contains("https://")) {
                File cacheDir = c.getExternalCacheDir();
                // create filename from hash of the urlPath
                String encoded = Integer.toString(file.hashCode());
                File copy = new File(cacheDir, encoded);
                if (!copy.exists()) {
                    copy = ImageLoader.downloadImage(file, copy);
                }
                if (copy != null) {
                    file = copy.getAbsolutePath();
                }
            }
        }

        // first check to see if the map has the given entry
        JSONObject map = findEntryInJson(wrapper, file, position);

        if (map != null) {
            // entry found in store
            defaultInfo = fromJson(map);
        } else {
            // entry not found in store so
            // first calculate the photos average color
            try {
                // decodeSampled returns null on any failure, and computeAverageColor then yields
                // 0. A file that cannot be read therefore still gets an entry, the one nearest to
                // black, and it is stored when save is true.
                Bitmap bmp = decodeSampled(new File(file));
                defaultInfo = closestPalette(computeAverageColor(c, bmp, position, null, null));
                // closestPalette leaves position at 0, so it has to be set before the entry is
                // serialized. findEntry rejects a stored entry whose position field differs from
                // the requested one, so without this every entry for a non-zero position would be
                // recomputed on each lookup.
                defaultInfo.position = position;
                if (save) {
                    JSONObject out = toJson(defaultInfo);
                    // The collection is rebuilt from wrapper rather than re-read from the store.
                    // The saved string therefore holds exactly the entries in wrapper plus this
                    // one, so wrapper must be the current stored value or entries saved since it
                    // was read are dropped.
                    JSONObject data = new JSONObject(wrapper);
                    // This key has to match the one findEntry builds: the file path, an underscore
                    // and the position, for example "/sdcard/a.jpg_1". For a remote image the path
                    // is the local cached copy, not the URL.
                    data.put(file + "_" + Byte.toString(position), out);
                    // save the collection to the cache
                    store.putString("icp", data.toString());
                }
                // The bitmap is only needed for the average, so it is recycled here and never
                // handed back.
                if (bmp != null) bmp.recycle();
            } catch (Throwable t) {
                // Any other failure, including running out of memory, returns null and stores
                // nothing.
                defaultInfo = null;
            }
        }
        return defaultInfo;
    }

    /**
     * Decodes the file, halving the size while both sides stay at least 200 pixels.
     * @return the bitmap, or null if decoding failed.
     */
    private static Bitmap decodeSampled(File file) {
        Bitmap bitmap;
        try {
            int sampleSize = 1;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Reading only the bounds gives the image size without allocating pixel memory. The
            // file is then opened a second time for the real decode because the first stream has
            // been consumed.
            bounds.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(file);
            BitmapFactory.decodeStream(boundsStream, null, bounds);
            boundsStream.close();
            int width = bounds.outWidth;
            int height = bounds.outHeight;
            // Halves while both sides stay at 200 pixels or more, so inSampleSize is always a
            // power of two. Example: 1000 x 800 goes to 500 x 400 and then 250 x 200, giving 4. An
            // image under 400 pixels on either side decodes at full size. If the bounds cannot be
            // read the sizes are -1 and the sample size stays 1.
            while (width / 2 >= 200 && height / 2 >= 200) {
                width /= 2;
                height /= 2;
                sampleSize *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            FileInputStream stream = new FileInputStream(file);
            try {
                bitmap = BitmapFactory.decodeStream(stream, null, options);
            } finally {
                stream.close();
            }
        } catch (Throwable t) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Computes the average color of the provided <code>Bitmap</code> instance.
     * The key and cacheGuid are optional values and are not required but allow
     * for pre-caching functionality by using a unique key value to associate
     * the asset with a computed value.
     * @param context The context needed to access the persistent cache.
     * @param srcBitmap The bitmap to compute; may be null.
     * @param position Indicates whether to take the top quarter of the bitmap if
     * set to 0 or the bottom quarter of the bitmap if set to any other value.
     * @param cacheGuid The globally unique identifier used to cache the data.
     * @param key The key value used to identify a <code>Bitmap</code> instance. This
     * is commonly the path value of the file or file guid or hash of some other value.
     * @return The cached or computed color value; 0 if there is no bitmap.
     */
    public static int computeAverageColor(
            Context context,
            Bitmap srcBitmap,
            byte position,
            String cacheGuid,
            String key) {
        // Cache key suffix for the sampled region.
        String top = "T";
        String bottom = "B";
        String pos = position == 0 ? top : bottom;
        int color = 0;
        // Caching needs both key and cacheGuid. If either is null the color is always computed and
        // nothing is stored.
        if (key != null && cacheGuid != null) {
            // setup a persistent color cache
            CacheStore store = new CacheStore(context, cacheGuid + "_avg", true, (byte) 0);
            // The colors live in a separate store named cacheGuid plus "_avg", with one value per
            // key and band. For example, key "/a.jpg" with position 0 is stored as "/a.jpgT". A
            // stored value that does not parse as an integer is ignored, and the color is
            // recomputed when a bitmap is given.
            if (store.getString(key + pos, true) != null) {
                String stored = store.getString(key + pos, true);
                // a valid color was stored in the persistent cache return that
                try {
                    return Integer.parseInt(stored);
                } catch (Exception e) {/* ignored */}
            }
        }
        // With no bitmap and no cached value the result is 0.
        if (srcBitmap != null) {
            // The sums are long because each channel adds up to 255 per pixel, and an int would
            // overflow after about 8.4 million pixels.
            long redSum = 0;
            long greenSum = 0;
            long blueSum = 0;
            int height = srcBitmap.getHeight();
            int width = srcBitmap.getWidth();

            int startY;
            int endY;
            // Position 0 samples rows from 0 up to, but not including, a quarter of the height,
            // and always at least row 0.
            // Any other value samples from three quarters of the height to the bottom. Example:
            // height 100 gives rows 0 to 24 or rows 75 to 99, 25 rows either way.
            if (position == 0) {
                // top color
                startY = 0;
                endY = Math.max(1, (int) Math.floor(height * 0.25));
            } else {
                // bottom color;
                startY = (int) Math.floor(height * 0.75);
                endY = height;
            }
            for(int y = startY; y < endY; y++) {
                for (int x = 0; x < width; x++) {
                    // Get the color at this pixel location.
                    int pixel = srcBitmap.getPixel(x, y);
                    // Sum the RGB.
                    redSum += Color.red(pixel);
                    greenSum += Color.green(pixel);
                    blueSum += Color.blue(pixel);
                }
            }

            // Total pixels processed.
            int total = (endY - startY) * width;
            // Compute average RGB value for the bitmap.
            color = Color.rgb((int) (redSum / total), (int) (greenSum / total), (int) (blueSum / total));
            if (key != null && cacheGuid != null) {
                // create a connection to the persistent cache
                CacheStore store = new CacheStore(context, cacheGuid + "_avg", true, (byte) 0);
                // store the color in the cache so it is available in the future
                store.putString(key + pos, Integer.toString(color));
            }
        }
        return color;
    }

    /**
     * Darkens a color to 70% of each of its components.
     */
    public static int darken(int color) {
        // Each channel is scaled and rounded, and alpha is forced to 255. Example: rgb(128, 64, 0)
        // becomes rgb(90, 45, 0), since 89.6 rounds to 90 and 44.8 rounds to 45.
        return Color.rgb(Math.round(Color.red(color) * 0.7f),
                Math.round(Color.green(color) * 0.7f),
                Math.round(Color.blue(color) * 0.7f));
    }

    /**
     * Finds the palette tone closest to the given color.
     */
    public static PaletteInfo closestPalette(int color) {
        PaletteInfo palette = new PaletteInfo();
        int rTone = 0;
        int rIndex = 0;
        int rGroupId = 0;
        // Starts above any distance colorDistance can return, which stays a little over 800 at
        // most. The first tone tested therefore always becomes the first candidate.
        double rDistance = 16581375d;
        double delta;

        // test light colors
        int[] tone = new int[]{0xFFFDE0DC,0xFFF9BDBB,0xFFF69988,0xFFF36C60,0xFFE84E40};
        for(int i : tone) {
            delta = colorDistance(i, color);
            // The comparison is strict, so on a tie the tone tested earlier is kept and the order
            // of the lists below decides ties between groups.
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 0;
                rGroupId = 0;
            }
        }

        // test dark colors
        tone = new int[]{0xFFE51C23,0xFFDD191D,0xFFD01716,0xFFC41411,0xFFB0120A};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 1;
                rGroupId = 0;
            }
        }

        // test light colors
        tone = new int[]{0xFFFCE4EC,0xFFF8BBD0,0xFFF48FB1,0xFFF06292,0xFFEC407A};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 0;
                rGroupId = 1;
            }
        }

        // test dark colors
        tone = new int[]{0xFFE91E63,0xFFD81B60,0xFFC2185B,0xFFAD1457,0xFF880E4F};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 1;
                rGroupId = 1;
            }
        }

        // test light colors
        tone = new int[]{0xFFF3E5F5,0xFFE1BEE7,0xFFCE93D8};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 0;
                rGroupId = 2;
            }
        }

        // test dark colors
        tone = new int[]{0xFFBA68C8,0xFFAB47BC,0xFF9C27B0,0xFF8E24AA,0xFF7B1FA2,0xFF6A1B9A,0xFF4A148C};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 1;
                rGroupId = 2;
            }
        }

        // test light colors
        tone = new int[]{0xFFEDE7F6,0xFFD1C4E9,0xFFB39DDB};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 0;
                rGroupId = 3;
            }
        }

        // test dark colors
        tone = new int[]{0xFF9575CD,0xFF7E57C2,0xFF673AB7,0xFF5E35B1,0xFF512DA8,0xFF4527A0,0xFF311B92};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 1;
                rGroupId = 3;
            }
        }

        // test light colors
        tone = new int[]{0xFFE8EAF6,0xFFC5CAE9,0xFF9FA8DA};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 0;
                rGroupId = 4;
            }
        }

        // test dark colors
        tone = new int[]{0xFF7986CB,0xFF5C6BC0,0xFF3F51B5,0xFF3949AB,0xFF303F9F,0xFF283593,0xFF1A237E};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 1;
                rGroupId = 4;
            }
        }

        // test light colors
        tone = new int[]{0xFFE7E9FD,0xFFD0D9FF,0xFFAFBFFF,0xFF91A7FF,0xFF738FFE};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 0;
                rGroupId = 5;
            }
        }

        // test dark colors
        tone = new int[]{0xFF5677FC,0xFF4E6CEF,0xFF455EDE,0xFF3B50CE,0xFF2A36B1};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 1;
                rGroupId = 5;
            }
        }

        // test light colors
        tone = new int[]{0xFFE1F5FE,0xFFB3E5FC,0xFF81D4FA,0xFF4FC3F7,0xFF29B6F6};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 0;
                rGroupId = 6;
            }
        }

        // test dark colors
        tone = new int[]{0xFF03A9F4,0xFF039BE5,0xFF0288D1,0xFF0277BD,0xFF01579B};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 1;
                rGroupId = 6;
            }
        }

        // test light colors
        tone = new int[]{0xFFE0F7FA,0xFFB2EBF2,0xFF80DEEA,0xFF4DD0E1,0xFF26C6DA};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 0;
                rGroupId = 7;
            }
        }

        // test dark colors
        tone = new int[]{0xFF00BCD4,0xFF00ACC1,0xFF0097A7,0xFF00838F,0xFF006064};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 1;
                rGroupId = 7;
            }
        }

        // test light colors
        tone = new int[]{0xFFE0F2F1,0xFFB2DFDB,0xFF80CBC4,0xFF4DB6AC,0xFF26A69A};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 0;
                rGroupId = 8;
            }
        }

        // test dark colors
        tone = new int[]{0xFF009688,0xFF00897B,0xFF00796B,0xFF00695C,0xFF004D40};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 1;
                rGroupId = 8;
            }
        }

        // test light colors
        tone = new int[]{0xFFD0F8CE,0xFFA3E9A4,0xFF72D572,0xFF42BD41,0xFF2BAF2B};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 0;
                rGroupId = 9;
            }
        }

        // test dark colors
        tone = new int[]{0xFF259B24,0xFF0A8F08,0xFF0A7E07,0xFF056F00,0xFF0D5302};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 1;
                rGroupId = 9;
            }
        }

        // test light colors
        tone = new int[]{0xFFF1F8E9,0xFFDCEDC8,0xFFC5E1A5,0xFFAED581,0xFF9CCC65,0xFF8BC34A,0xFF7CB342,0xFF689F38};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 0;
                rGroupId = 10;
            }
        }

        // test dark colors
        tone = new int[]{0xFF558B2F,0xFF33691E};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 1;
                rGroupId = 10;
            }
        }

        // test light colors
        tone = new int[]{0xFFF9FBE7,0xFFF0F4C3,0xFFE6EE9C,0xFFDCE775,0xFFD4E157,0xFFCDDC39,0xFFC0CA33,0xFFAFB42B,0xFF9E9D24};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 0;
                rGroupId = 11;
            }
        }

        // test dark colors
        tone = new int[]{0xFF827717};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 1;
                rGroupId = 11;
            }
        }

        // test light colors
        tone = new int[]{0xFFFFF3E0,0xFFFFE0B2,0xFFFFCC80,0xFFFFB74D,0xFFFFA726,0xFFFF9800,0xFFFB8C00,0xFFF57C00};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 0;
                rGroupId = 14;
            }
        }

        // test dark colors
        tone = new int[]{0xFFEF6C00,0xFFE65100};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 1;
                rGroupId = 14;
            }
        }

        // test light colors
        tone = new int[]{0xFFFBE9E7,0xFFFFCCBC,0xFFFFAB91,0xFFFF8A65,0xFFFF7043};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 0;
                rGroupId = 15;
            }
        }

        // test dark colors
        tone = new int[]{0xFFFF5722,0xFFF4511E,0xFFE64A19,0xFFD84315,0xFFBF360C};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 1;
                rGroupId = 15;
            }
        }

        // test light colors
        tone = new int[]{0xFFEFEBE9,0xFFD7CCC8,0xFFBCAAA4};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 0;
                rGroupId = 16;
            }
        }

        // test dark colors
        tone = new int[]{0xFFA1887F,0xFF8D6E63,0xFF795548,0xFF6D4C41,0xFF5D4037,0xFF4E342E,0xFF3E2723};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 1;
                rGroupId = 16;
            }
        }

        // test light colors
        tone = new int[]{0xFFFAFAFA,0xFFF5F5F5,0xFFEEEEEE,0xFFE0E0E0,0xFFBDBDBD,0xFF9E9E9E};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 0;
                rGroupId = 17;
            }
        }

        // test dark colors
        tone = new int[]{0xFF757575,0xFF616161,0xFF424242,0xFF212121};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 1;
                rGroupId = 17;
            }
        }

        // test light colors
        tone = new int[]{0xFFECEFF1,0xFFCFD8DC,0xFFB0BEC5,0xFF90A4AE};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 0;
                rGroupId = 18;
            }
        }

        // test dark colors
        tone = new int[]{0xFF78909C,0xFF607D8B,0xFF546E7A,0xFF455A64,0xFF37474F,0xFF263238};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 1;
                rGroupId = 18;
            }
        }

        // test light colors
        tone = new int[]{0xFFFFFDE7,0xFFFFF9C4,0xFFFFF59D,0xFFFFF176,0xFFFFEE58,0xFFFFEB3B,0xFFFDD835,0xFFFBC02D,0xFFF9A825,0xFFF57F17};
        // Groups 12 and 13 are tested last and both count as light. Because ties keep the earlier
        // match, they win only when strictly closer than every other tone.
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 0;
                rGroupId = 12;
            }
        }

        // test light colors
        tone = new int[]{0xFFFFF8E1,0xFFFFECB3,0xFFFFE082,0xFFFFD54F,0xFFFFCA28,0xFFFFC107,0xFFFFB300,0xFFFFA000,0xFFFF8F00,0xFFFF6F00};
        for(int i : tone) {
            delta = colorDistance(i, color);
            if (delta < rDistance) {
                rDistance = delta;
                rTone = i;
                rIndex = 0;
                rGroupId = 13;
            }
        }

        // update the palette info object
        palette.primary = rTone;
        palette.iconBase = (byte)rIndex;
        palette.group = (byte)rGroupId;
        palette.average = color;
        return palette;
    }

    /**
     * Computes the RGB <code>double</code> distance between two RGB integers.
     * The lower the <code>double</code> value the closer the two colors are to
     * each other.
     *
     * @param rgbA the first integer to thats RGB components encoding a color
     * @param rgbB the second integer to compare and that RGB components encode a color
     * @return The RGB <code>double</code> distance between two RGB integers.
     */
    private static double colorDistance(int rgbA, int rgbB) {
        // rmean lies in 0..255, so both weights, 512 + rmean and 767 - rmean, stay positive and
        // the shifts by 8 divide by 256 rounding down. Example: black against white gives rmean
        // 127 and a sum of 162308 + 260100 + 162562 = 584970, a distance of about 765.
        long rmean = ( (long)Color.red(rgbA) + (long)Color.red(rgbB) )/2;
        long r = (long)Color.red(rgbA) - (long)Color.red(rgbB);
        long g = (long)Color.green(rgbA) - (long)Color.green(rgbB);
        long b = (long)Color.blue(rgbA) - (long)Color.blue(rgbB);
        // red and blue are weighted by the mean red level
        return Math.sqrt((((512 + rmean) * r * r) >> 8) + 4 * g * g + (((767 - rmean) * b * b) >> 8));
    }

    /**
     * Gets information regarding what colors should be assigned to elements on the
     * application page.  The {@link android.content.res.Resources} are required
     * to retrieve the localized color definition.
     *
     * @param rsc The <code>Resources</code> instance of the current
     *  {@link android.content.Context} instance.
     * @param groupId The group identifier used to lookup the color info.
     * @return the <code>ColorScheme</code> instance that defines what colors
     * should be applied to the various elements.
     */
    public static ColorScheme paletteFor(Resources rsc, byte groupId) {
        // Ids 0 to 18 all set lightText to true, and only 19 sets it to false. Any other id
        // returns the all-default scheme.
        ColorScheme info = new ColorScheme();
        if (groupId == 0) {
            info.primaryColor = ViewHelper.getColorCompat(rsc, R.color.primary_red);
            info.negativeColor = ViewHelper.getColorCompat(rsc, R.color.negative_red);
            info.lightText = true;
            info.positiveColor = ViewHelper.getColorCompat(rsc, R.color.positive_red);
            // assign a contrasting icon color
            info.accentGroup = 14;
            info.accent = ViewHelper.getColorCompat(rsc, R.color.primary_orange);
        } else if (groupId == 1) {
            info.primaryColor = ViewHelper.getColorCompat(rsc, R.color.primary_pink);
            info.negativeColor = ViewHelper.getColorCompat(rsc, R.color.negative_pink);
            info.lightText = true;
            info.positiveColor = ViewHelper.getColorCompat(rsc, R.color.positive_pink);
            // assign a contrasting icon color
            info.accentGroup = 5;
            info.accent = ViewHelper.getColorCompat(rsc, R.color.primary_blue);
        } else if (groupId == 2) {
            info.primaryColor = ViewHelper.getColorCompat(rsc, R.color.primary_purple);
            info.negativeColor = ViewHelper.getColorCompat(rsc, R.color.negative_purple);
            info.lightText = true;
            info.positiveColor = ViewHelper.getColorCompat(rsc, R.color.positive_purple);
            // assign a contrasting icon color
            info.accentGroup = 14;
            info.accent = ViewHelper.getColorCompat(rsc, R.color.primary_orange);
        } else if (groupId == 3) {
            info.primaryColor = ViewHelper.getColorCompat(rsc, R.color.primary_deep_purple);
            info.negativeColor = ViewHelper.getColorCompat(rsc, R.color.negative_deep_purple);
            info.lightText = true;
            info.positiveColor = ViewHelper.getColorCompat(rsc, R.color.positive_deep_purple);
            // assign a contrasting icon color
            info.accentGroup = 12;
            info.accent = ViewHelper.getColorCompat(rsc, R.color.primary_yellow);
        } else if (groupId == 4) {
            info.primaryColor = ViewHelper.getColorCompat(rsc, R.color.primary_indigo_blue);
            info.negativeColor = ViewHelper.getColorCompat(rsc, R.color.negative_indigo_blue);
            info.lightText = true;
            info.positiveColor = ViewHelper.getColorCompat(rsc, R.color.positive_indigo_blue);
            // assign a contrasting icon color
            info.accentGroup = 1;
            info.accent = ViewHelper.getColorCompat(rsc, R.color.primary_pink);
        } else if (groupId == 5) {
            info.primaryColor = ViewHelper.getColorCompat(rsc, R.color.primary_blue);
            info.negativeColor = ViewHelper.getColorCompat(rsc, R.color.negative_blue);
            info.lightText = true;
            info.positiveColor = ViewHelper.getColorCompat(rsc, R.color.positive_blue);
            // assign a contrasting icon color
            info.accentGroup = 1;
            info.accent = ViewHelper.getColorCompat(rsc, R.color.primary_pink);
        } else if (groupId == 6) {
            info.primaryColor = ViewHelper.getColorCompat(rsc, R.color.primary_light_blue);
            info.negativeColor = ViewHelper.getColorCompat(rsc, R.color.negative_light_blue);
            info.lightText = true;
            info.positiveColor = ViewHelper.getColorCompat(rsc, R.color.positive_light_blue);
            // assign a contrasting icon color
            info.accentGroup = 2;
            info.accent = ViewHelper.getColorCompat(rsc, R.color.primary_purple);
        } else if (groupId == 7) {
            info.primaryColor = ViewHelper.getColorCompat(rsc, R.color.primary_cyan);
            info.negativeColor = ViewHelper.getColorCompat(rsc, R.color.negative_cyan);
            info.lightText = true;
            info.positiveColor = ViewHelper.getColorCompat(rsc, R.color.positive_cyan);
            // assign a contrasting icon color
            info.accentGroup = 3;
            info.accent = ViewHelper.getColorCompat(rsc, R.color.primary_deep_purple);
        } else if (groupId == 8) {
            info.primaryColor = ViewHelper.getColorCompat(rsc, R.color.primary_teal);
            info.negativeColor = ViewHelper.getColorCompat(rsc, R.color.negative_teal);
            info.lightText = true;
            info.positiveColor = ViewHelper.getColorCompat(rsc, R.color.positive_teal);
            // assign a contrasting icon color
            info.accentGroup = 15;
            info.accent = ViewHelper.getColorCompat(rsc, R.color.primary_deep_orange);
        } else if (groupId == 9) {
            info.primaryColor = ViewHelper.getColorCompat(rsc, R.color.primary_green);
            info.negativeColor = ViewHelper.getColorCompat(rsc, R.color.negative_green);
            info.lightText = true;
            info.positiveColor = ViewHelper.getColorCompat(rsc, R.color.positive_green);
            // assign a contrasting icon color
            info.accentGroup = 14;
            info.accent = ViewHelper.getColorCompat(rsc, R.color.primary_orange);
        } else if (groupId == 10) {
            info.primaryColor = ViewHelper.getColorCompat(rsc, R.color.primary_light_green);
            info.negativeColor = ViewHelper.getColorCompat(rsc, R.color.negative_light_green);
            info.lightText = true;
            info.positiveColor = ViewHelper.getColorCompat(rsc, R.color.positive_light_green);
            // assign a contrasting icon color
            info.accentGroup = 16;
            info.accent = ViewHelper.getColorCompat(rsc, R.color.primary_brown);
        } else if (groupId == 11) {
            info.primaryColor = ViewHelper.getColorCompat(rsc, R.color.primary_lime);
            info.negativeColor = ViewHelper.getColorCompat(rsc, R.color.negative_lime);
            info.lightText = true;
            info.positiveColor = ViewHelper.getColorCompat(rsc, R.color.positive_lime);
            // assign a contrasting icon color
            info.accentGroup = 6;
            info.accent = ViewHelper.getColorCompat(rsc, R.color.primary_light_blue);
        } else if (groupId == 12) {
            info.primaryColor = ViewHelper.getColorCompat(rsc, R.color.primary_yellow);
            info.negativeColor = ViewHelper.getColorCompat(rsc, R.color.negative_yellow);
            info.lightText = true;
            info.positiveColor = ViewHelper.getColorCompat(rsc, R.color.positive_yellow);
            // assign a contrasting icon color
            info.accentGroup = 5;
            info.accent = ViewHelper.getColorCompat(rsc, R.color.primary_blue);
        } else if (groupId == 13) {
            info.primaryColor = ViewHelper.getColorCompat(rsc, R.color.primary_amber);
            info.negativeColor = ViewHelper.getColorCompat(rsc, R.color.negative_amber);
            info.lightText = true;
            info.positiveColor = ViewHelper.getColorCompat(rsc, R.color.positive_amber);
            // assign a contrasting icon color
            info.accentGroup = 1;
            info.accent = ViewHelper.getColorCompat(rsc, R.color.primary_pink);
        } else if (groupId == 14) {
            info.primaryColor = ViewHelper.getColorCompat(rsc, R.color.primary_orange);
            info.negativeColor = ViewHelper.getColorCompat(rsc, R.color.negative_orange);
            info.lightText = true;
            info.positiveColor = ViewHelper.getColorCompat(rsc, R.color.positive_orange);
            // assign a contrasting icon color
            info.accentGroup = 0;
            info.accent = ViewHelper.getColorCompat(rsc, R.color.primary_red);
        } else if (groupId == 15) {
            info.primaryColor = ViewHelper.getColorCompat(rsc, R.color.primary_deep_orange);
            info.negativeColor = ViewHelper.getColorCompat(rsc, R.color.negative_deep_orange);
            info.lightText = true;
            info.positiveColor = ViewHelper.getColorCompat(rsc, R.color.positive_deep_orange);
            // assign a contrasting icon color
            info.accentGroup = 2;
            info.accent = ViewHelper.getColorCompat(rsc, R.color.primary_purple);
        } else if (groupId == 16) {
            info.primaryColor = ViewHelper.getColorCompat(rsc, R.color.primary_brown);
            info.negativeColor = ViewHelper.getColorCompat(rsc, R.color.negative_brown);
            info.lightText = true;
            info.positiveColor = ViewHelper.getColorCompat(rsc, R.color.positive_brown);
            // assign a contrasting icon color
            info.accentGroup = 14;
            info.accent = ViewHelper.getColorCompat(rsc, R.color.primary_orange);
        } else if (groupId == 17) {
            info.primaryColor = ViewHelper.getColorCompat(rsc, R.color.primary_grey);
            info.negativeColor = ViewHelper.getColorCompat(rsc, R.color.negative_grey);
            info.lightText = true;
            info.positiveColor = ViewHelper.getColorCompat(rsc, R.color.positive_grey);
            // assign a contrasting icon color
            info.accentGroup = 13;
            info.accent = ViewHelper.getColorCompat(rsc, R.color.primary_amber);
        } else if (groupId == 18) {
            info.primaryColor = ViewHelper.getColorCompat(rsc, R.color.primary_blue_grey);
            info.negativeColor = ViewHelper.getColorCompat(rsc, R.color.negative_blue_grey);
            info.lightText = true;
            info.positiveColor = ViewHelper.getColorCompat(rsc, R.color.positive_blue_grey);
            // assign a contrasting icon color
            info.accentGroup = 9;
            info.accent = ViewHelper.getColorCompat(rsc, R.color.primary_green);
        } else if (groupId == 19) {
            info.primaryColor = ViewHelper.getColorCompat(rsc, R.color.primary_near_black);
            info.negativeColor = ViewHelper.getColorCompat(rsc, R.color.negative_near_black);
            info.lightText = false;
            info.positiveColor = ViewHelper.getColorCompat(rsc, R.color.positive_near_black);
            // assign a contrasting icon color
            info.accentGroup = 13;
            info.accent = ViewHelper.getColorCompat(rsc, R.color.primary_amber);
        }
        return info;
    }

    /**
     * Picks a color group from the first letter of a title; 5 if there is none.
     */
    public static byte groupForLetter(String title) {
        // Only the first character counts, compared in lower case. Null, empty, digits and other
        // characters keep the default 5. Several letters share a group; for example, "e" and "x"
        // both give 12. Group 19 comes only from "n".
        byte group = 5;
        try {
            if (title != null && title.length() > 0) {
                String letter = title.length() > 1 ? title.substring(0, 1) : title;
                switch (letter.toLowerCase()) {
                    case "a":
                        group = 13;
                        break;
                    case "b":
                        group = 16;
                        break;
                    case "c":
                        group = 7;
                        break;
                    case "d":
                        group = 15;
                        break;
                    case "e":
                    case "x":
                        group = 12;
                        break;
                    case "f":
                        group = 1;
                        break;
                    case "g":
                        group = 17;
                        break;
                    case "h":
                        group = 8;
                        break;
                    case "i":
                        group = 18;
                        break;
                    case "j":
                        group = 11;
                        break;
                    case "k":
                        group = 14;
                        break;
                    case "l":
                    case "r":
                        group = 10;
                        break;
                    case "m":
                        group = 9;
                        break;
                    case "n":
                        group = 19;
                        break;
                    case "o":
                    case "w":
                        group = 0;
                        break;
                    case "p":
                        group = 4;
                        break;
                    case "q":
                        group = 3;
                        break;
                    case "s":
                        group = 13;
                        break;
                    case "t":
                        group = 16;
                        break;
                    case "u":
                        group = 14;
                        break;
                    case "v":
                        group = 17;
                        break;
                    case "y":
                        group = 6;
                        break;
                    case "z":
                        group = 11;
                        break;
                    default:
                        break;
                }
            }
        } catch(Exception e) {}
        return group;
    }

    /**
     * A Runnable that waits delayMillis, computes the average color of an already decoded bitmap
     * and posts either the result or a failure to the Handler.
     */
    public static class BitmapColorTask implements Runnable {

        private final String path;
        private final Bitmap bitmap;
        private final Context context;
        private final Handler handler;
        private final WeakReference<Listener> listenerRef;
        private final int delayMillis;
        private final byte position;

        public BitmapColorTask(Context context, Handler handler, Listener listener, Bitmap bitmap, String path, int delayMillis, byte position) {
            this.bitmap = bitmap;
            this.path = path;
            this.context = context;
            this.handler = handler;
            // The listener is held weakly so a queued or sleeping task does not keep it alive. It
            // is resolved once, after the delay, and if it is already gone nothing is reported.
            this.listenerRef = new WeakReference<>(listener);
            this.delayMillis = delayMillis;
            this.position = position;
        }

        public void run() {
            // failed unless the color is computed
            int err = 1;
            boolean interrupted = false;
            int color = 0;
            boolean iconBase = false;
            // An interrupt during the delay counts as a failure. The color is not computed, and
            // onFailed is posted.
            if (this.delayMillis > 0) {
                interrupted = true;
                try {
                    Thread.sleep(this.delayMillis);
                    interrupted = false;
                } catch (InterruptedException e) {}
            }
            Listener listener = listenerRef.get();
            if (this.bitmap != null && !interrupted) {
                try {
                    // assume decode passed
                    err = 0;
                    if (this.context != null) {
                        // run worker and get color
                        color = computeAverageColor(this.context, this.bitmap, this.position, "video", this.path);
                        // The flag is true when the matched tone comes from a light list.
                        iconBase = ThumbnailCache.closestPalette(color).iconBase == 0;
                    } else {
                        // A missing context is reported as a failure even though a bitmap is
                        // present.
                        err = 1;
                    }
                } catch (Exception e) {err = 1;}
                if (err == 0) {
                    if (listener != null && handler != null) {
                        final int resultColor = color;
                        final boolean resultIcon = iconBase;
                        // The posted runnable keeps a strong reference to the listener until it
                        // runs. Exceptions thrown by the listener are swallowed.
                        handler.post(new Runnable() {
                            public void run() {
                                try {
                                    listener.onLoaded(bitmap, resultColor, resultIcon);
                                } catch (Exception e) {/**/}
                            }
                        });
                    }
                }
            }
            if (err > 0) {
                if (handler != null && listener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                listener.onFailed();
                            } catch (Exception e) {/**/}
                        }
                    });
                }
            }
        }

    }

    /**
     * Same flow as BitmapColorTask, but the bitmap is first loaded from a local path or a URL.
     */
    public static class BitmapLoadTask implements Runnable {

        private final String path;
        private final Context context;
        private final Handler handler;
        private final WeakReference<Listener> listenerRef;
        private final int sampleSize;
        private final int delayMillis;
        private final byte position;

        public BitmapLoadTask(Context context, Handler handler, Listener listener, String path, int sampleSize, int delayMillis, byte position) {
            this.path = path;
            this.context = context;
            this.handler = handler;
            this.listenerRef = new WeakReference<>(listener);
            this.sampleSize = sampleSize;
            this.delayMillis = delayMillis;
            this.position = position;
        }

        public void run() {
            // Error codes: 1 means decoding returned null or there is no context; 2 means decoding
            // or the color computation threw, including out of memory; 3 means there is no
            // listener or handler; 4 means an empty path or an interrupted delay. Only whether err
            // is above 0 matters.
            int err = 0;
            boolean interrupted = false;
            Bitmap bitmap = null;
            int color = 0;
            boolean iconBase = false;
            if (this.delayMillis > 0) {
                interrupted = true;
                try {
                    Thread.sleep(this.delayMillis);
                    interrupted = false;
                } catch (InterruptedException e) {}
            }
            Listener listener = listenerRef.get();
            // A null or empty path, or an interrupted delay, skips loading and reports failure.
            if (this.path != null && this.path.length() > 0 && !interrupted) {
                try {
                    if (this.path.contains("http://") || this.path.contains("https://")) {
                        // load remote image through the cache
                        bitmap = ImageLoader.getBitmap(this.context.getExternalCacheDir(), this.path);
                    } else {
                        // decode local file
                        bitmap = ImageLoader.decodeFile(new File(this.path), sampleSize);
                    }
                    // assume decode passed
                    err = 0;
                    if (bitmap != null && this.context != null) {
                        // run worker and get color
                        color = computeAverageColor(this.context, bitmap, this.position, "video", this.path);
                        iconBase = ThumbnailCache.closestPalette(color).iconBase == 0;
                    } else {
                        err = 1;
                    }
                } catch (Throwable t) {err = 2;}
                if (err == 0) {
                    if (listener != null && handler != null) {
                        // The decoded bitmap itself is handed to the listener and is not recycled
                        // here.
                        final Bitmap result = bitmap;
                        final int resultColor = color;
                        final boolean resultIcon = iconBase;
                        handler.post(new Runnable() {
                            public void run() {
                                try {
                                    listener.onLoaded(result, resultColor, resultIcon);
                                } catch (Exception e) {/**/}
                            }
                        });
                    } else {
                        // err 3 never leads to a callback, because the failure branch below needs
                        // the same listener and handler.
                        err = 3;
                    }
                }
            } else {
                err = 4;
            }
            if (err > 0) {
                if (handler != null && listener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                listener.onFailed();
                            } catch (Exception e) {/**/}
                        }
                    });
                }
            }
        }

    }

}
