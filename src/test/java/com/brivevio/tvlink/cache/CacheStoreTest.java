/*
 * Exercises CacheStore, a string store opened with a context, a name, a flag and a byte. Values
 * written through one instance are read back through a fresh one built with the same arguments.
 * Entries can carry a lifetime that is checked on read, and keys can be listed and removed.
 */
package com.brivevio.tvlink.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valuesPersistPerStoreNameAndLocation() {
        // A new instance still reads the value, so it outlives the object that wrote it. Changing
        // only the name (fav_alb) or only the byte (0) gives null.
        new CacheStore(context, "fav_son", true, (byte) 1).putString("records", "[1]");
        assertEquals("[1]", new CacheStore(context, "fav_son", true, (byte) 1).getString("records", false));
        assertNull(new CacheStore(context, "fav_alb", true, (byte) 1).getString("records", false));
        assertNull(new CacheStore(context, "fav_son", true, (byte) 0).getString("records", false));

        CacheStore store = new CacheStore(context, "fav_son", false, (byte) 1);
        store.remove("records");
        assertNull(store.getString("records", true));
    }

    @Test
    public void expiredValuesAreReadOnlyWhenAllowed() throws InterruptedException {
        CacheStore store = new CacheStore(context, "youtube", true, (byte) 0);
        // With a lifetime of 1 the entry has lapsed after the 20 ms sleep, so a plain read returns
        // null while a read passing true still returns it. The -2 entry reads normally after the
        // same sleep.
        store.putString("home_chart", "old", 1L);
        store.putString("guide", "kept", -2L);
        Thread.sleep(20);
        assertNull(store.getString("home_chart", false));
        assertEquals("old", store.getString("home_chart", true));
        assertEquals("kept", store.getString("guide", false));
    }

    @Test
    public void keysAreListedAsTheyWereSaved() {
        CacheStore store = new CacheStore(context, "playlists", true, (byte) 1);
        assertEquals(0, store.listKeys().length);
        store.putString("Mix", "{}");
        store.putString("Mix_0", "{}");
        // A slash, an apostrophe and asterisks in a key survive the round trip, and removing Mix
        // leaves Mix_0 in place.
        store.putString("Road trip/80's *best*", "{}");
        store.remove("Mix");
        String[] keys = store.listKeys();
        // Sorted so the check does not depend on the order listKeys returns.
        Arrays.sort(keys);
        assertArrayEquals(new String[]{"Mix_0", "Road trip/80's *best*"}, keys);
    }
}
