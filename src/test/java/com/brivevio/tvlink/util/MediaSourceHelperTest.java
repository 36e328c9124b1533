/*
 * Checks MediaSourceHelper's lookups by category byte: every category from 0 to 28 has a distinct,
 * non-empty store code, and sample categories map to the expected label, icon, audio flag and
 * source group. Labels come from the app's resources, so the class runs under Robolectric.
 */
package com.brivevio.tvlink.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.brivevio.tvlink.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaSourceHelperTest {

    @Test
    public void everyCategoryHasItsOwnStoreCode() {
        // favourites, TV guide entries and ignored entries are stored under "fav_"/"tvi_" + code
        Set<String> codes = new HashSet<>();
        // The bound 28 is inclusive, so 29 categories are checked, and the byte counter stays far
        // below its maximum of 127.
        for (byte type = 0; type <= 28; type++) {
            String code = MediaSourceHelper.getTypeCode(type);
            assertNotEquals("type " + type, "", code);
            // Set.add returns false for a code already seen, and the message then names the later
            // of the two categories sharing it.
            assertTrue("type " + type + " shares " + code, codes.add(code));
        }
    }

    @Test
    public void categoriesMapToLabelsIconsAndGroups() {
        // The application's resources supply the label strings that getLabel looks up.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("Videos", MediaSourceHelper.getLabel(res, (byte) 0));
        assertEquals("Songs", MediaSourceHelper.getLabel(res, (byte) 2));
        assertEquals(R.drawable.video_large, MediaSourceHelper.getIcon((byte) 0));
        assertTrue(MediaSourceHelper.isAudioCategory((byte) 3));
        assertFalse(MediaSourceHelper.isAudioCategory((byte) 0));
        assertEquals(17, MediaSourceHelper.getSourceGroup((byte) 1));
        assertEquals(13, MediaSourceHelper.getSourceGroup((byte) 20));
    }
}
