package com.brivevio.tvlink.util;

import android.content.res.Resources;

import com.brivevio.tvlink.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Static class that provides text formatting for times, using string resources
 * to hold the words.
 */
public final class TimeUtils {

    /**
     * puts the elapsed seconds into a more human friendly format
     */
    public static String formatElapsed(Resources r, long timeElapsed) {
        String timeCast = "";
        if (timeElapsed > 29030400) {
            // Thresholds are 28-day months and 12 such months per year: 2419200 = 4 × 604800 and
            // 29030400 = 12 × 2419200. The division is already integer, so Math.round does not
            // round up. 90000 s gives "1" day.
            timeCast = r.getString(R.string.count_years_ago, Integer.toString(Math.round(timeElapsed / 29030400)));
        } else if (timeElapsed > 2419200) {
            timeCast = r.getString(R.string.count_months_ago, Integer.toString(Math.round(timeElapsed / 2419200)));
        } else if (timeElapsed > 604800) {
            timeCast = r.getString(R.string.count_weeks_ago, Integer.toString(Math.round(timeElapsed / 604800)));
        } else if (timeElapsed > 86400) {
            timeCast = r.getString(R.string.count_days_ago, Integer.toString(Math.round(timeElapsed / 86400)));
        } else if (timeElapsed > 3600) {
            // Comparisons are strict, so exactly 3600 s reports 60 minutes, not 1 hour.
            timeCast = r.getString(R.string.count_hours_ago, Integer.toString(Math.round(timeElapsed / 3600)));
        } else if (timeElapsed > 60) {
            timeCast = r.getString(R.string.count_minutes_ago, Integer.toString(Math.round(timeElapsed / 60)));
        } else {
            // Anything of 60 s or less, including 0 and negative values, reports one minute.
            timeCast = r.getString(R.string.count_minutes_ago, Integer.toString(1));
        }

        return timeCast;
    }

    /**
     * Parses a string of seconds and converts it to the human time format
     *
     * @param rawText text to parse
     *
     * @return string result containing the human time format, empty if not numeric
     */
    public static String formatSecondsString(String rawText) {

        // sets the default
        String result = "";

        // attempts to parse the seconds
        try {

            // get the seconds
            int seconds = Integer.parseInt(rawText);

            // get the human readable time
            result = TimeUtils.formatSeconds(seconds);

        } catch (Exception ignored) {
        }

        // return the result
        return result;
    }

    /**
     * Gets the time in seconds and converts it to HH:mm:ss format
     *
     * @param secCount seconds
     * @return string representation of time
     */
    public static String formatSeconds(int secCount) {
        String hh = "";
        String mm = "00";
        if (secCount >= 3600) {
            // Example: 3725 gives "1:02:05" and 125 gives "2:05". Minutes are zero-padded only
            // when hours are shown.
            hh = Integer.toString((int) Math.floor(secCount / 3600));
            secCount = secCount % 3600;
        }

        // When hours exist but fewer than 60 seconds remain, mm keeps its "00" default, so 3605
        // gives "1:00:05".
        if (secCount >= 60) {
            mm = Integer.toString((int) Math.floor(secCount / 60));
            if (hh.length() > 0 && mm.length() == 1) {
                mm = "0" + mm;
            }
            secCount = secCount % 60;
        }

        // Under 60 s the minutes default still shows, so 59 gives "00:59".
        String ss = Integer.toString(secCount);
        if (ss.length() == 1) {
            ss = "0" + ss;
        }

        if (hh.equals("")) {
            return mm + ":" + ss;
        } else {
            return hh + ":" + mm + ":" + ss;
        }
    }

    /**
     * Gets the duration in seconds from a formatted string (HH:mm:ss or mm:ss)
     *
     * @param rawTime raw formatted time
     * @return int for the difference in seconds
     */
    public static int parseDuration(String rawTime) {

        // check if a time was passed
        if (rawTime != null && rawTime.contains(":")) {
            int hours = 0, minutes = 0, seconds = 0;
            // Example: "1:02:05" gives 3725. Any part that fails to parse counts as 0, and a split
            // into other than 2 or 3 parts gives 0.
            String[] components = rawTime.split(":");

            if (components.length == 3) {
                try {
                    hours = Integer.parseInt(components[0]);
                } catch (Exception ignored) {
                }

                try {
                    minutes = Integer.parseInt(components[1]);
                } catch (Exception ignored) {
                }

                try {
                    seconds = Integer.parseInt(components[2]);
                } catch (Exception ignored) {
                }
            } else if (components.length == 2) {
                try {
                    minutes = Integer.parseInt(components[0]);
                } catch (Exception ignored) {
                }

                try {
                    seconds = Integer.parseInt(components[1]);
                } catch (Exception ignored) {
                }
            }

            return seconds + (minutes * 60) + (hours * 3600);

        } else {
            // Null and strings without a colon give 0.
            return 0;
        }
    }

    /**
     * Takes a date, casts it and returns a formatted label
     *
     * @return string label for the date
     */
    public static String formatDateLabel(String rawDate) {

        // set the result string (with a default value)
        String result = "";

        // instantiates the calendar
        Calendar c = Calendar.getInstance();

        // variables for the date parts
        String year = "", day = "";
        // Expects "year-month-day...". Only the first two characters of the day part are used, so
        // "2016-03-05T10:00" gives "5", the month name and "2016".
        boolean hasError = false;

        // cast to date parts
        try {
            // split on the hyphen
            String[] dateParts = rawDate.split("-");

            // set the year part
            year = dateParts[0];

            // set the month
            int mm = Integer.parseInt(dateParts[1]);

            // set the calendar month (the calendar months are zero based)
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.MONTH, mm - 1);

            // gets only the first two digits of the day
            day = dateParts[2].substring(0, 2);

        } catch (Exception ignored) {

            // set error flag
            hasError = true;

        }

        // creates the date string
        if (!hasError) {

            // remove the first 0 if needed
            if (day.length() == 2 && day.charAt(0) == '0') {

                // remove the first 0 of the day
                day = day.substring(1);
            }

            // build the date string
            result = day + " " + c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + year;
        }

        // return the result
        return result;
    }

}
