/*
 * Checks IsoDateFormat's parsing of UTC, offset, fractional and date-only text, its UTC output
 * with milliseconds, and how each parse overload fails.
 */
package com.brivevio.tvlink.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.ParseException;
import java.util.Date;

import org.junit.Test;

public class IsoDateFormatTest {

    private final IsoDateFormat format = new IsoDateFormat();

    @Test
    public void parsesZonesFractionsAndPlainDates() throws ParseException {
        assertEquals(1402581273000L, format.parse("2014-06-12T13:54:33Z").getTime());
        // 15:54:33 at +02:00 is 13:54:33 UTC, so this gives the same instant as the line above.
        assertEquals(1402581273000L, format.parse("2014-06-12T15:54:33+02:00").getTime());
        // The fraction .25 of a second adds 250 ms.
        assertEquals(1402581273250L, format.parse("2014-06-12T13:54:33.25Z").getTime());
        // A bare date parses as midnight UTC, 50073000 ms (13:54:33) before the first value.
        assertEquals(1402531200000L, format.parse("2014-06-12").getTime());
    }

    @Test
    public void formatsUtcAndReadsItBack() throws ParseException {
        Date date = new Date(1402581273123L);
        assertEquals("2014-06-12T13:54:33.123Z", format.format(date));
        assertEquals(date, format.parse(format.format(date)));
    }

    @Test(expected = ParseException.class)
    public void rejectsText() throws ParseException {
        format.parse("yesterday");
    }

    @Test
    public void parsePositionVariantGivesNullOnBadInput() {
        // Month 13 fails; this overload returns null where parse(String) throws.
        assertNull(format.parse("2014-13-45", new java.text.ParsePosition(0)));
    }
}
