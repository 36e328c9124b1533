/*
 * Maps a one-byte media or source type code, recognised from 0 to 29, to derived attributes:
 * whether it is audio, a three-letter type code, a localized label, a drawable id, a color
 * resource id, a group code and a class code. Each method is an independent switch over the same
 * code range with no shared state, so a new code needs a case in every method that must recognise
 * it. Unknown codes, including every negative byte, fall to per-method defaults: a decimal string,
 * null, 0 or false.
 */
package com.brivevio.tvlink.util;

import android.content.res.Resources;

import com.brivevio.tvlink.R;

/**
 * All members are static lookups; nothing is kept between calls.
 */
public final class MediaSourceHelper
{
    //region static logic

    public static boolean isAudioCategory(final byte category)
    {
        boolean audio;

        // True for exactly the five codes 2 to 6 and false for every other byte; of these, 3 and 4
        // share group codes with types outside the audio range in getSourceGroup.
        switch (category)
        {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            {
                audio = true;
                break;
            }
            default:
            {
                audio = false;
                break;
            }
        }

        return(audio);
    }

    /**
     * Returns a fixed three-letter lowercase code for each type 0 to 29, all thirty distinct, so
     * no two types share one.
     */
    public static String getTypeCode(final byte category)
    {
        final String code;

        switch (category)
        {
            case 0:
            {
                code = "vid";
                break;
            }
            case 1:
            {
                code = "vda";
                break;
            }
            case 2:
            {
                code = "son";
                break;
            }
            case 3:
            {
                code = "alb";
                break;
            }
            case 4:
            {
                code = "art";
                break;
            }
            case 5:
            {
                code = "pla";
                break;
            }
            case 6:
            {
                code = "gen";
                break;
            }
            case 7:
            {
                code = "yvi";
                break;
            }
            case 8:
            {
                code = "ypl";
                break;
            }
            case 9:
            {
                code = "ych";
                break;
            }
            case 10:
            {
                code = "yvc";
                break;
            }
            case 11:
            {
                code = "ycc";
                break;
            }
            case 12:
            {
                code = "vvi";
                break;
            }
            case 13:
            {
                code = "vch";
                break;
            }
            case 14:
            {
                code = "vus";
                break;
            }
            case 15:
            {
                code = "vgp";
                break;
            }
            case 16:
            {
                code = "val";
                break;
            }
            case 17:
            {
                code = "lim";
                break;
            }
            case 18:
            {
                code = "lia";
                break;
            }
            case 19:
            {
                code = "tvc";
                break;
            }
            case 20:
            {
                code = "tvp";
                break;
            }
            case 21:
            {
                code = "rim";
                break;
            }
            case 22:
            {
                code = "dln";
                break;
            }
            case 23:
            {
                code = "dnd";
                break;
            }
            case 24:
            {
                code = "clp";
                break;
            }
            case 25:
            {
                code = "ond";
                break;
            }
            case 26:
            {
                code = "dpb";
                break;
            }
            case 27:
            {
                code = "usm";
                break;
            }
            case 28:
            {
                code = "usd";
                break;
            }
            case 29:
            {
                code = "upl";
                break;
            }
            default:
            {
                // Integer.toString widens the byte, so 42 gives "42" and -1 gives "-1"; these
                // digits never equal one of the letter codes above.
                code = Integer.toString(category);
                break;
            }
        }

        return(code);
    }

    /**
     * Resolves a localized string through res, which must be non-null for codes 0 to 29; an
     * unknown code returns null without touching res, so callers must handle null.
     */
    public static String getLabel(final Resources res, final byte mediaType)
    {
        final String label;

        switch (mediaType)
        {
            case 0:
            {
                label = res.getString(R.string.videos);
                break;
            }
            case 1:
            {
                label = res.getString(R.string.video_albums);
                break;
            }
            case 2:
            {
                label = res.getString(R.string.audio_sort_songs);
                break;
            }
            case 3:
            {
                label = res.getString(R.string.audio_sort_albums);
                break;
            }
            case 4:
            {
                label = res.getString(R.string.audio_sort_artists);
                break;
            }
            case 5:
            {
                label = res.getString(R.string.playlists);
                break;
            }
            case 6:
            {
                label = res.getString(R.string.audio_sort_genres);
                break;
            }
            case 7:
            {
                label = res.getString(R.string.home_item_youtube);
                break;
            }
            case 8:
            {
                label = res.getString(R.string.youtube_playlists);
                break;
            }
            case 9:
            {
                label = res.getString(R.string.youtube_channels);
                break;
            }
            case 10:
            {
                label = res.getString(R.string.youtube_categories);
                break;
            }
            case 11:
            {
                // Shares its string with code 10, so the label alone does not tell these two types
                // apart.
                label = res.getString(R.string.youtube_categories);
                break;
            }
            case 12:
            {
                label = res.getString(R.string.home_item_vimeo);
                break;
            }
            case 13:
            {
                label = res.getString(R.string.vimeo_channels);
                break;
            }
            case 14:
            {
                label = res.getString(R.string.vimeo_users);
                break;
            }
            case 15:
            {
                label = res.getString(R.string.vimeo_groups);
                break;
            }
            case 16:
            {
                label = res.getString(R.string.vimeo_album);
                break;
            }
            case 17:
            {
                label = res.getString(R.string.images);
                break;
            }
            case 18:
            {
                label = res.getString(R.string.image_albums);
                break;
            }
            case 19:
            {
                label = res.getString(R.string.channels);
                break;
            }
            case 20:
            {
                label = res.getString(R.string.programs);
                break;
            }
            case 21:
            {
                // Shares its string with code 17, though the two differ in getColor.
                label = res.getString(R.string.images);
                break;
            }
            case 22:
            {
                label = res.getString(R.string.network_media);
                break;
            }
            case 23:
            {
                label = res.getString(R.string.network_devices);
                break;
            }
            case 24:
            {
                label = res.getString(R.string.home_item_cloud);
                break;
            }
            case 25:
            {
                label = res.getString(R.string.onedrive_media);
                break;
            }
            case 26:
            {
                label = res.getString(R.string.dropbox_media);
                break;
            }
            case 27:
            {
                label = res.getString(R.string.usb_media);
                break;
            }
            case 28:
            {
                label = res.getString(R.string.usb_devices);
                break;
            }
            case 29:
            {
                label = res.getString(R.string.my_playlists);
                break;
            }
            default:
            {
                label = null;
                break;
            }
        }

        return(label);
    }

    /**
     * Returns a drawable resource id; unknown codes give 0, which Android never assigns as a
     * resource id, so callers should test for it before loading.
     */
    public static int getIcon(final byte mediaType)
    {
        final int icon;

        switch (mediaType)
        {
            case 0:
            {
                icon = R.drawable.video_large;
                break;
            }
            case 1:
            {
                icon = R.drawable.video_albums;
                break;
            }
            case 2:
            {
                icon = R.drawable.songs;
                break;
            }
            case 3:
            {
                icon = R.drawable.audio;
                break;
            }
            case 4:
            {
                icon = R.drawable.artists;
                break;
            }
            case 5:
            {
                // The same playlist drawable is returned for codes 5, 8, 16 and 29.
                icon = R.drawable.playlist;
                break;
            }
            case 6:
            {
                icon = R.drawable.genres;
                break;
            }
            case 7:
            {
                // Codes 7, 10 and 11 share this drawable, while 9 shares the channel drawable with
                // 13.
                icon = R.drawable.youtube;
                break;
            }
            case 8:
            {
                icon = R.drawable.playlist;
                break;
            }
            case 9:
            {
                icon = R.drawable.channel;
                break;
            }
            case 10:
            {
                icon = R.drawable.youtube;
                break;
            }
            case 11:
            {
                icon = R.drawable.youtube;
                break;
            }
            case 12:
            {
                icon = R.drawable.vimeo;
                break;
            }
            case 13:
            {
                icon = R.drawable.channel;
                break;
            }
            case 14:
            {
                icon = R.drawable.login;
                break;
            }
            case 15:
            {
                icon = R.drawable.group;
                break;
            }
            case 16:
            {
                icon = R.drawable.playlist;
                break;
            }
            // The only fall-through in this switch: 17 and 21 share one drawable.
            case 17:
            case 21:
            {
                icon = R.drawable.image;
                break;
            }
            case 18:
            {
                icon = R.drawable.image_albums;
                break;
            }
            case 19:
            {
                // 19 and 20 share a drawable, but getColor gives them different color resources.
                icon = R.drawable.source_tv;
                break;
            }
            case 20:
            {
                icon = R.drawable.source_tv;
                break;
            }
            case 22:
            {
                // Codes 22 and 27 reuse the drawable of code 0.
                icon = R.drawable.video_large;
                break;
            }
            case 23:
            {
                icon = R.drawable.network;
                break;
            }
            case 24:
            {
                icon = R.drawable.cloud;
                break;
            }
            case 25:
            {
                icon = R.drawable.onedrive;
                break;
            }
            case 26:
            {
                icon = R.drawable.dropbox;
                break;
            }
            case 27:
            {
                icon = R.drawable.video_large;
                break;
            }
            case 28:
            {
                icon = R.drawable.usb;
                break;
            }
            case 29:
            {
                icon = R.drawable.playlist;
                break;
            }
            default:
            {
                icon = 0;
                break;
            }
        }

        return(icon);
    }

    /**
     * Returns a color resource id, not an ARGB value, so it must be resolved through Resources
     * before drawing; unknown codes give 0.
     */
    public static int getColor(final byte mediaType)
    {
        final int color;

        switch (mediaType)
        {
            case 0:
            {
                // Pairs that share a color here: 0 and 1, 22 and 23, 27 and 28.
                color = R.color.primary_black;
                break;
            }
            case 1:
            {
                color = R.color.primary_black;
                break;
            }
            case 2:
            {
                color = R.color.primary_teal;
                break;
            }
            case 3:
            {
                color = R.color.primary_blue;
                break;
            }
            case 4:
            {
                color = R.color.primary_green;
                break;
            }
            case 5:
            {
                color = R.color.primary_blue_grey;
                break;
            }
            case 6:
            {
                color = R.color.primary_orange;
                break;
            }
            case 7:
            {
                // Codes 7 to 11 all share this color, and they are also the codes getSourceGroup
                // maps to group 0.
                color = R.color.primary_red;
                break;
            }
            case 8:
            {
                color = R.color.primary_red;
                break;
            }
            case 9:
            {
                color = R.color.primary_red;
                break;
            }
            case 10:
            {
                color = R.color.primary_red;
                break;
            }
            case 11:
            {
                color = R.color.primary_red;
                break;
            }
            case 12:
            {
                // Codes 12 to 16 share one color, matching their shared group 19 in
                // getSourceGroup.
                color = R.color.primary_vimeo;
                break;
            }
            case 13:
            {
                color = R.color.primary_vimeo;
                break;
            }
            case 14:
            {
                color = R.color.primary_vimeo;
                break;
            }
            case 15:
            {
                color = R.color.primary_vimeo;
                break;
            }
            case 16:
            {
                color = R.color.primary_vimeo;
                break;
            }
            // These five fall through to one color; with 21, which has its own color, they are the
            // codes getSourceGroup maps to group 6.
            case 17:
            case 18:
            case 24:
            case 25:
            case 26:
            {
                color = R.color.primary_light_blue;
                break;
            }
            case 19:
            {
                color = R.color.primary_amber;
                break;
            }
            case 20:
            {
                color = R.color.positive_amber;
                break;
            }
            case 21:
            {
                color = R.color.positive_light_blue;
                break;
            }
            case 22:
            {
                color = R.color.primary_grey;
                break;
            }
            case 23:
            {
                color = R.color.primary_grey;
                break;
            }
            case 27:
            {
                color = R.color.primary_deep_green;
                break;
            }
            case 28:
            {
                color = R.color.primary_deep_green;
                break;
            }
            case 29:
            {
                color = R.color.positive_blue;
                break;
            }
            default:
            {
                color = 0;
                break;
            }
        }

        return(color);
    }

    /**
     * Collapses a source type into a group code that is itself a value in 0 to 29, so it can be
     * fed back into getLabel, getIcon or getColor; e.g. 27 and 28 both give 9, and 3 and 29 both
     * give 5.
     */
    public static byte getSourceGroup(final byte sourceType)
    {
        final byte group;

        switch (sourceType)
        {
            case 0:
            case 1:
            case 22:
            case 23:
            {
                // The only possible results are 17, 8, 5, 9, 18, 14, 0, 19, 6 and 13.
                group = 17;
                break;
            }
            case 2:
            {
                group = 8;
                break;
            }
            case 3:
            case 29:
            {
                group = 5;
                break;
            }
            case 4:
            case 27:
            case 28:
            {
                group = 9;
                break;
            }
            case 5:
            {
                group = 18;
                break;
            }
            case 6:
            {
                group = 14;
                break;
            }
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            {
                group = 0;
                break;
            }
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            {
                group = 19;
                break;
            }
            case 17:
            case 18:
            case 21:
            case 24:
            case 25:
            case 26:
            {
                group = 6;
                break;
            }
            case 19:
            case 20:
            {
                group = 13;
                break;
            }
            default:
            {
                // 0 is also the group of codes 7 to 11, so an unknown type cannot be told apart
                // from those by its group.
                group = 0;
                break;
            }
        }

        return(group);
    }

    /**
     * Sorts a source type into class 0, 1 or 2; only these three values are ever returned.
     */
    public static byte getSourceClass(final byte sourceType)
    {
        final byte mediaClass;

        switch (sourceType)
        {
            case 9:
            case 13:
            case 14:
            case 15:
            case 16:
            {
                // Class 1 covers exactly five codes: 9 and 13 to 16.
                mediaClass = 1;
                break;
            }
            case 10:
            case 11:
            case 19:
            case 20:
            case 23:
            case 24:
            case 27:
            case 28:
            case 29:
            {
                // Class 2 covers exactly nine codes, spread across several groups from
                // getSourceGroup.
                mediaClass = 2;
                break;
            }
            default:
            {
                // Every remaining code, and any unknown or negative byte, is class 0.
                mediaClass = 0;
                break;
            }
        }

        return(mediaClass);
    }

    //endregion
}
