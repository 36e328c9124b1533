/*
 * Converts between Date and ISO-8601 text: format writes UTC with milliseconds, and parse reads
 * from a ParsePosition, taking the time, seconds, fraction and zone as optional parts. parse reads
 * fixed-width digit runs through number and steps over separators through skip, which lets a
 * separator be missing, so "20140612" reads like "2014-06-12". Any RuntimeException raised while
 * reading, such as an index past the end or a field the calendar rejects, becomes a
 * ParseException.
 */
package com.brivevio.tvlink.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * ISO-8601 dates as the web APIs send them: "2014-06-12T13:54:33+00:00", "2014-06-12T13:54:33.000Z"
 * or a plain "2014-06-12".
 */
public final class IsoDateUtils
{
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private IsoDateUtils() { }

    /**
     * Formats the date in UTC as yyyy-MM-ddTHH:mm:ss.SSSZ.
     */
    public static String format(final Date date)
    {
        Calendar c = new GregorianCalendar(UTC, Locale.US);
        c.setTime(date);
        // Calendar counts months from 0, so one is added for the text.
        return String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:%02d.%03dZ",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                c.get(Calendar.MILLISECOND));
    }

    /**
     * Parses a date from the position on; the position is moved past what was read.
     *
     * @throws ParseException if the text is not an ISO-8601 date
     */
    public static Date parse(final String text, final ParsePosition pos) throws ParseException
    {
        int i = pos.getIndex();
        try
        {
            int year = number(text, i, 4);
            i = skip(text, i + 4, '-');
            int month = number(text, i, 2);
            i = skip(text, i + 2, '-');
            int day = number(text, i, 2);
            i += 2;
            // A date with no time part is midnight in UTC.
            int hour = 0, minute = 0, second = 0, millis = 0;
            TimeZone zone = UTC;
            if (i < text.length() && (text.charAt(i) == 'T' || text.charAt(i) == ' '))
            {
                hour = number(text, i + 1, 2);
                i = skip(text, i + 3, ':');
                minute = number(text, i, 2);
                i += 2;
                if (i < text.length() && text.charAt(i) == ':')
                {
                    second = number(text, i + 1, 2);
                    i += 3;
                    if (i < text.length() && text.charAt(i) == '.')
                    {
                        int start = ++i;
                        while (i < text.length() && Character.isDigit(text.charAt(i))) i++;
                        // The fraction is padded or cut to three digits: ".5" gives "500" and 500
                        // ms, ".123456" gives "123". A '.' with no digits makes substring throw,
                        // which ends in a ParseException.
                        String fraction = (text.substring(start, i) + "00").substring(0, 3);
                        millis = Integer.parseInt(fraction);
                    }
                }
                if (i < text.length())
                {
                    char c = text.charAt(i);
                    if (c == 'Z')
                    {
                        i++;
                    }
                    else if (c == '+' || c == '-')
                    {
                        int offHours = number(text, i + 1, 2);
                        i = skip(text, i + 3, ':');
                        int offMinutes = 0;
                        // The offset minutes are optional, so "+05" is five hours.
                        if (i + 2 <= text.length() && Character.isDigit(text.charAt(i)))
                        {
                            offMinutes = number(text, i, 2);
                            i += 2;
                        }
                        // For "-05:30": (5*60+30)*60000*-1 = -19800000 ms.
                        int offset = (offHours * 60 + offMinutes) * 60000 * (c == '-' ? -1 : 1);
                        zone = new SimpleTimeZone(offset, "offset");
                    }
                }
            }
            Calendar cal = new GregorianCalendar(zone, Locale.US);
            // Non-lenient, so a month of 13 or a day of 32 throws in getTime and is caught below.
            cal.setLenient(false);
            // Clears the fields taken from the current time, so parts the text lacks are zero.
            cal.clear();
            cal.set(year, month - 1, day, hour, minute, second);
            cal.set(Calendar.MILLISECOND, millis);
            Date date = cal.getTime();
            // The position moves only after the date has been built.
            pos.setIndex(i);
            return date;
        }
        catch (RuntimeException e)
        {
            // i is the position reading had last reached.
            pos.setErrorIndex(i);
            throw new ParseException("Not an ISO-8601 date: " + text, i);
        }
    }

    private static int number(String text, int at, int digits)
    {
        for (int k = at; k < at + digits; k++)
        {
            // The digits are checked first because Integer.parseInt would accept a leading sign.
            // Text that is too short throws from charAt.
            if (!Character.isDigit(text.charAt(k))) throw new NumberFormatException(text);
        }
        return Integer.parseInt(text.substring(at, at + digits));
    }

    private static int skip(String text, int at, char separator)
    {
        return at < text.length() && text.charAt(at) == separator ? at + 1 : at;
    }
}
