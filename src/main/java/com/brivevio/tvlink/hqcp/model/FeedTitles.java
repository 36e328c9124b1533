/*
 * Translates a byte feed type into two independent values: a sort group from 1 to 6, and a display
 * title that prefers a non-empty stored title and otherwise falls back to a string resource chosen
 * by type. Both methods are static table lookups with no shared state.
 */
package com.brivevio.tvlink.hqcp.model;

import android.content.Context;

import com.brivevio.tvlink.R;

/**
 * Maps feed types to sort types and titles.
 *
 */
public class FeedTitles {

    /**
     * Returns the sort type for the given feed type.
     * @param type - feed type.
     * @return - sort type.
     */
    public static byte mapSortType(byte type) {
        // Groups types 1 to 16 into sort values 1 to 5, with every type except 11 covered; for
        // example type 10 falls in the case list with 4, 8, 12 and 13 and returns 3.
        byte sort;
        switch (type) {
            case 1:
            case 3:
            case 7:
            case 9:
                sort = 1;
                break;
            case 6:
            case 15:
                sort = 2;
                break;
            case 4:
            case 8:
            case 10:
            case 12:
            case 13:
                sort = 3;
                break;
            case 2:
            case 5:
            case 16:
                sort = 4;
                break;
            case 14:
                sort = 5;
                break;
            // Every other value returns 6, including 0, 11, negatives and anything above 16.
            default:
                sort = 6;
        }
        return sort;
    }

    /**
     * Resolves the feed title based on the feed type.
     * @param context - calling context.
     * @param type - feed type.
     * @param title - the stored title.
     * @return - resolved title.
     */
    public static String resolveTitle(Context context, byte type, String title) {
        int resId;
        // Several types share one resource: 1, 7, 9 and 14 all give the playlists string, and 12
        // and 13 both give the recent videos string.
        switch (type) {
            case 1:
                resId = R.string.audio_sort_playlists;
                break;
            case 2:
                resId = R.string.completed_events;
                break;
            case 3:
                resId = R.string.liked_playlists;
                break;
            case 4:
                resId = R.string.liked_videos;
                break;
            case 5:
                resId = R.string.live_events;
                break;
            case 6:
                resId = R.string.channels;
                break;
            case 7:
                resId = R.string.audio_sort_playlists;
                break;
            case 8:
                resId = R.string.youtube_popular;
                break;
            case 9:
                resId = R.string.audio_sort_playlists;
                break;
            case 10:
                resId = R.string.video_ucf;
                break;
            case 11:
                resId = R.string.recent_activity;
                break;
            case 12:
                resId = R.string.recent_videos;
                break;
            case 13:
                resId = R.string.recent_videos;
                break;
            case 14:
                resId = R.string.audio_sort_playlists;
                break;
            case 15:
                resId = R.string.subscriptions;
                break;
            case 16:
                resId = R.string.upcoming_events;
                break;
            default:
                // Zero means there is no fallback resource, so the stored title is returned
                // unchanged even when it is null or empty.
                resId = 0;
        }

        // return title
        String ret;
        // A non-empty stored title always wins. For example, type 12 with title "" returns the
        // recent videos string, type 12 with "Mine" returns "Mine", and type 11 with null returns
        // null.
        if (resId == 0 || (title != null && title.length() > 0)) {
            ret = title;
        } else {
            // The context is only read on this branch, so it goes unused when a stored title or an
            // unmapped type decides the result.
            ret = context.getResources().getString(resId);
        }
        return ret;
    }

}
