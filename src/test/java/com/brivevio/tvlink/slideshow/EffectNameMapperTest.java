/*
 * Checks EffectNameMapper in both directions: a JSON array of the TV's effect codes becomes
 * display names, and each name goes back to its code.
 */
package com.brivevio.tvlink.slideshow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EffectNameMapperTest {

    private final EffectNameMapper mapper = new EffectNameMapper(RuntimeEnvironment.getApplication());

    @Test
    public void theTvsEffectCodesAndTheirNamesMapBothWays() {
        String[] names = mapper.parseEffectNames("[0,3,9,12]");
        // From [0,3,9,12] only three names come back: 0, 3 and 9 map to Fade 1, Spiral and None,
        // while 12 yields no name.
        assertArrayEquals(new String[]{"Fade 1", "Spiral", "None"}, names);
        assertEquals(0, mapper.indexOfEffect(names[0]));
        assertEquals(3, mapper.indexOfEffect(names[1]));
        assertEquals(9, mapper.indexOfEffect(names[2]));
        assertEquals(-1, mapper.indexOfEffect("Sparkle"));
        // A non-numeric entry makes the whole parse return an empty array, not just drop that
        // entry.
        assertEquals(0, mapper.parseEffectNames("[0,\"x\"]").length);
    }
}
