/*
 * A mutable record for one browsable or playable entry, tagged by the numeric type, with static
 * converters to and from the model classes of the music, video, gallery, guide, hqcp and Vimeo
 * layers, and to and from JSON. Each converter returns null for a null input and copies fields
 * pair by pair, so a round trip keeps only the fields that both sides carry. isPlayable checks the
 * item either on disk or against catalog counts, depending on its type. JSON handling is recursive
 * through members: toJsonObject calls toJsonArray for the nested items, and fromJsonObject calls
 * fromJsonArray.
 */
package com.brivevio.tvlink.data;

import android.content.Context;
import android.content.res.Resources;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.gallery.GalleryLoader;
import com.brivevio.tvlink.guide.GuideData;
import com.brivevio.tvlink.guide.GuideHelper;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.util.TimeUtils;
import com.brivevio.tvlink.videos.VideoQuery;
import com.brivevio.tvlink.vimeo.api.VimeoJson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is in public fields with no constructor logic, and the meaning of path, id and
 * secondary depends on type; for example, path is a file path for local types but a channel,
 * playlist, video or Vimeo id for remote ones.
 */
public final class MediaItem {

    /**
     * Kind tag switched on by isPlayable, MediaItemHelper.isSameItem and iconStyleFor, and written
     * to JSON under the key "group".
     */
    public byte type;
    public String displayName, path, secondary, thumb, thumbHD, artist, album, duration, caption, subtitle, link;
    /**
     * For the guide types 19 and 20, timestamp holds the start time and id holds the end time, not
     * a catalog id.
     */
    public long timestamp, id, albumId;

    // alternate identifier kept next to the numeric id
    public String altId;

    // embedded related items, serialised under "members"
    public MediaItem[] members;

    /**
     * Serialised as "isFavourite" and mapped to MediaQuery.MediaItem.checked; the selection flag
     * checked below is a different field.
     */
    public boolean favourite;

    // where the item came from, plus extra flags
    public byte sourceType, flags;

    // flag to select an item
    public boolean checked = false, expanded = false;

    /**
     * Only fromMusicItem and fromJsonObject set this, and only toMusicItem (as searchSection) and
     * toJsonObject read it.
     */
    private byte sortTag;
    /**
     * These two fields also carry the guide major and minor values set by fromGuideItem, not only
     * hqcp data.
     */
    public String hqcpChannelName;
    private String hqcpDescription;

    /**
     * Returns false for a null context or item; any type not listed in the switch is reported as
     * playable without any check.
     */
    public static boolean isPlayable(
            Context context, MediaItem item, boolean includeHidden) {

        boolean playable = context != null && item != null;

        if (playable) {

            // file based types must exist on disk and catalog types must have members; any other type is accepted
            switch (item.type) {

                // local files
                case 0:
                case 2:
                case 17:
                    // The path must be non-empty and point to an existing file; File.exists
                    // touches the file system on every call.
                    playable = item.path != null && item.path.length() > 0 && new File(item.path).exists();
                    break;
                // video has to be in the system catalog
                case 1:
                    // The path is used as the video bucket, and the bucket must hold at least one
                    // catalog video.
                    playable = item.path != null && item.path.length() > 0
                            && VideoQuery.countBucketVideos(context, item.path) > 0;
                    break;
                // audio has to be in the system catalog
                case 3:
                    // includeHidden is passed through to each catalog count, so the same album can
                    // be playable or not depending on the flag.
                    playable = MediaQuery.countTracksInAlbum(context, item.id, includeHidden) > 0;
                    break;
                case 4:
                    playable = MediaQuery.countAlbumsByArtist(context, item.id, includeHidden) > 0;
                    break;
                case 5:
                    playable = MediaQuery.countPlaylistMembers(context, item.id, includeHidden) > 0;
                    break;
                case 6:
                    playable = MediaQuery.countGenreMembers(context, item.id, includeHidden) > 0;
                    break;

                default:
                    break;
            }
        }

        return playable;
    }

    /**
     * Input type 0 becomes type 19 and shows label over name; any other input type becomes type 20
     * and shows name over a start time formatted relative to currentTime.
     */
    public static MediaItem fromGuideItem(GuideData.InputSource item, long currentTime) {

        MediaItem temp = null;

        if (item != null) {

            temp = new MediaItem();
            temp.type = item.type == 0 ? (byte) 19 : (byte) 20;
            temp.displayName = item.type == 0 ? item.label : item.name;
            temp.secondary = item.type == 0 ? item.name : GuideHelper.formatTime(item.startTime, currentTime);
            temp.timestamp = item.startTime;
            temp.id = item.endTime;
            // path carries the label because isSameItem matches types 19 and 20 by path.
            temp.path = item.label;

            // major and minor go into the hqcp channel name and description fields
            temp.link = item.detail;
            temp.hqcpChannelName = item.major;
            temp.hqcpDescription = item.minor;
        }

        return temp;
    }

    /**
     * Null or empty input gives null, not an empty array; null elements become null entries
     * through fromVimeoUser.
     */
    public static MediaItem[] fromVimeoUsers(VimeoJson.User[] values) {

        MediaItem[] ret = null;

        if (values != null && values.length > 0) {

            ret = new MediaItem[values.length];

            for (int x = 0; x < values.length; ++x) {

                ret[x] = fromVimeoUser(values[x]);
            }
        }

        return ret;
    }

    public static MediaItem[] fromVimeoGroups(VimeoJson.Group[] values) {

        MediaItem[] items = null;

        if (values != null && values.length > 0) {

            items = new MediaItem[values.length];

            for (int x = 0; x < values.length; ++x) {

                items[x] = fromVimeoGroup(values[x]);
            }
        }

        return items;
    }

    /**
     * Copies the array into a list only to reuse fromHqcpList; null or empty input gives null,
     * while fromHqcpList turns an empty list into a zero-length array.
     */
    public static MediaItem[] fromHqcpItems(Resources res, JsonMapper.VideoItem[] values, byte sourceType) {

        MediaItem[] items = null;

        if (values != null && values.length > 0) {

            ArrayList<JsonMapper.VideoItem> temp = new ArrayList<>(values.length);
            temp.addAll(Arrays.asList(values));

            items = fromHqcpList(res, temp, sourceType);
        }

        return items;
    }

    public static MediaItem[] fromHqcpList(Resources res, ArrayList<JsonMapper.VideoItem> values, byte sourceType) {

        MediaItem[] items = null;

        if (values != null) {

            items = new MediaItem[values.size()];

            for (int x = 0; x < items.length; ++x) {

                items[x] = fromHqcpItem(res, values.get(x), sourceType);
            }
        }

        return items;
    }

    /**
     * Returns null when value or res is null; res is needed for the playlist count string. A
     * sourceType of 0 picks types 9, 8 or 7, and any other sourceType picks 13, 16 or 12; for
     * example, a value of type 2 with sourceType 0 becomes type 8 with path set to the playlist
     * id. Any value type other than 1, 2 or 3 leaves the item at type 0 with only the thumbnails
     * and hqcp fields set.
     */
    public static MediaItem fromHqcpItem(Resources res, JsonMapper.VideoItem value, byte sourceType) {

        MediaItem temp = null;

        if (value != null && res != null) {
            temp = new MediaItem();
            temp.hqcpChannelName = value.channelName;
            temp.hqcpDescription = value.description;
            // Falls back to the medium thumbnail when the large one is missing, so toHqcpItem
            // later writes this one URL into both the large and medium slots.
            temp.thumbHD = value.largeThumb != null ? value.largeThumb : value.mediumThumb;
            temp.thumb = value.defaultThumb;

            if (value.type == 1) {

                temp.type = sourceType == 0 ? (byte) 9 : (byte) 13;

                temp.path = value.channelId;

                // prefer the channel name, else the title
                temp.displayName = value.channelName != null ? value.channelName : value.title;

                temp.secondary = value.subscriberCount;

            } else if (value.type == 2) {

                temp.type = sourceType == 0 ? (byte) 8 : (byte) 16;

                temp.path = value.playlistId;
                temp.displayName = value.title;

                // use this to fill out the collection size
                temp.secondary = res.getString(R.string.count_videos, Integer.toString(value.playlistItemCount));
            } else if (value.type == 3) {

                temp.type = sourceType == 0 ? (byte) 7 : (byte) 12;

                temp.path = value.videoId;
                temp.displayName = value.title;

                // first of the available secondary texts
                temp.secondary = value.viewCount != null ? value.viewCount : value.channelName != null ? value.channelName : value.userName;
            }
        }

        return temp;
    }

    /**
     * Every user becomes type 14 with the user id as path, matching the Vimeo user icon in
     * iconStyleFor.
     */
    private static MediaItem fromVimeoUser(VimeoJson.User value) {

        MediaItem temp = null;

        if (value != null) {

            temp = new MediaItem();
            temp.thumbHD = value.portraitLarge;
            temp.thumb = value.portrait;
            temp.type = 14;
            temp.path = value.id;
            temp.displayName = value.name;
            temp.secondary = value.metaVideos;
        }

        return temp;
    }

    /**
     * Every group becomes type 15 with the group id as path.
     */
    private static MediaItem fromVimeoGroup(VimeoJson.Group value) {

        MediaItem temp = null;

        if (value != null) {

            temp = new MediaItem();
            temp.thumbHD = value.largeThumb;
            temp.thumb = value.defaultThumb;
            temp.type = 15;
            temp.path = value.id;
            temp.displayName = value.name;
            temp.secondary = value.videoCount;
        }

        return temp;
    }

    /**
     * Inverse of fromHqcpItem for types 9, 13, 8, 16, 7 and 12.
     */
    public static JsonMapper.VideoItem toHqcpItem(MediaItem item) {

        JsonMapper.VideoItem temp = null;

        if (item != null) {

            temp = new JsonMapper.VideoItem();
            temp.channelName = item.hqcpChannelName;
            temp.description = item.hqcpDescription;
            temp.largeThumb = item.thumbHD;
            // MediaItem keeps a single large thumbnail, so it fills both the large and medium
            // slots.
            temp.mediumThumb = item.thumbHD;
            temp.defaultThumb = item.thumb;

            if (item.type == 9 ||
                    item.type == 13) {

                temp.type = 1;
                temp.channelId = item.path;
                // For channels, displayName overwrites the hqcpChannelName copied above.
                temp.channelName = item.displayName;

            } else if (item.type == 8 ||
                    item.type == 16) {

                temp.type = 2;
                temp.playlistId = item.path;
                temp.title = item.displayName;

            } else if (item.type == 7 ||
                    item.type == 12) {

                temp.type = 3;
                temp.videoId = item.path;
                temp.title = item.displayName;
                // secondary may have come from the channel name or the user name in fromHqcpItem,
                // so after a round trip that text sits in viewCount.
                temp.viewCount = item.secondary;

            } else {

                // other types keep only the title and the thumbnails
                temp.title = item.displayName;
                // Here the type is left unassigned, and thumb replaces all three thumbnails,
                // overriding the thumbHD values set above.
                temp.defaultThumb = item.thumb;
                temp.mediumThumb = item.thumb;
                temp.largeThumb = item.thumb;
            }
        }

        return temp;
    }

    /**
     * Copies a fixed set of fields. thumbHD, link, timestamp, altId, members and the hqcp fields
     * are not carried over, so a round trip through MediaQuery.MediaItem loses them.
     */
    public static MediaQuery.MediaItem toMusicItem(MediaItem item) {

        MediaQuery.MediaItem temp = null;

        if (item != null) {

            temp = new MediaQuery.MediaItem();
            temp.kind = item.type;
            temp.albumName = item.album;
            temp.albumId = item.albumId;
            temp.artistName = item.artist;
            temp.duration = item.duration;
            temp.id = item.id;
            temp.path = item.path;
            temp.title = item.displayName;
            temp.label = item.secondary;
            temp.searchSection = item.sortTag;
            temp.sourceType = item.sourceType;
            temp.artwork = item.thumb;
            temp.subtitle = item.subtitle;
            // caption and thumbnail are paired, and fromMusicItem reverses the pairing.
            temp.thumbnail = item.caption;
            temp.checked = item.favourite;
        }

        return temp;
    }


    /**
     * Mirror of toMusicItem with the same field pairs, so thumbHD, link, timestamp, altId, members
     * and the hqcp fields of the result stay unset.
     */
    public static MediaItem fromMusicItem(MediaQuery.MediaItem item) {

        MediaItem temp = null;

        if (item != null) {

            temp = new MediaItem();
            temp.album = item.albumName;
            temp.albumId = item.albumId;
            temp.artist = item.artistName;
            temp.duration = item.duration;
            temp.type = item.kind;
            temp.id = item.id;
            temp.path = item.path;
            temp.secondary = item.label;
            temp.sortTag = item.searchSection;
            temp.sourceType = item.sourceType;
            temp.thumb = item.artwork;
            temp.subtitle = item.subtitle;
            temp.caption = item.thumbnail;
            temp.favourite = item.checked;
            temp.displayName = item.title;
        }

        return temp;
    }

    /**
     * The type is not copied; fromVideoItem always restores it as 0.
     */
    public static VideoQuery.VideoItem toVideoItem(MediaItem item) {

        VideoQuery.VideoItem temp = null;

        if (item != null) {

            temp = new VideoQuery.VideoItem();
            temp.bucketId = item.altId;
            // The display string is parsed back to a number, the reverse of the formatSeconds call
            // in fromVideoItem.
            temp.duration = TimeUtils.parseDuration(item.duration);
            temp.caption = item.caption;
            temp.label = item.subtitle;
            temp.mediaType = item.sourceType;
            temp.date = item.timestamp;
            temp.thumbnailPath = item.thumb;
            temp.path = item.path;
            temp.id = item.id;
            temp.fileName = item.displayName;
        }

        return temp;
    }


    /**
     * Every result is type 0, whatever the video was.
     */
    public static MediaItem fromVideoItem(VideoQuery.VideoItem item) {

        MediaItem temp = null;

        if (item != null) {

            temp = new MediaItem();
            temp.altId = item.bucketId;
            temp.type = 0;
            // Zero or negative durations become an empty string instead of a formatted time.
            temp.duration = item.duration > 0 ? TimeUtils.formatSeconds(item.duration) : "";
            temp.caption = item.caption;
            temp.subtitle = item.label;
            temp.sourceType = item.mediaType;
            temp.timestamp = item.date;
            temp.thumb = item.thumbnailPath;
            temp.path = item.path;
            temp.id = item.id;
            temp.displayName = item.fileName;
        }

        return temp;
    }

    public static GalleryLoader.ImageItem toGalleryItem(MediaItem item) {

        GalleryLoader.ImageItem temp = null;

        if (item != null) {

            temp = new GalleryLoader.ImageItem();
            temp.id = item.id;
            temp.bucketId = item.altId;
            // When there is no path, displayName is used as the path.
            temp.path = item.path != null ? item.path : item.displayName;
            temp.thumbnailPath = item.thumb;
            temp.date = item.timestamp;
        }

        return temp;
    }

    /**
     * Every image becomes type 17 with sourceType 0, the type that isPlayable checks on disk and
     * iconStyleFor draws from its path.
     */
    public static MediaItem fromGalleryItem(GalleryLoader.ImageItem item) {

        MediaItem temp = null;

        if (item != null) {

            temp = new MediaItem();
            temp.sourceType = 0;
            temp.type = 17;
            temp.id = item.id;
            temp.altId = item.bucketId;
            temp.path = item.path;
            temp.thumb = item.thumbnailPath;
            // The name is the last path segment, so "/sdcard/DCIM/a.jpg" gives "a.jpg"; a null or
            // empty path gives an empty name.
            temp.displayName = item.path != null && item.path.length() > 0 ? new File(item.path).getName() : "";
            temp.timestamp = item.date;
        }

        return temp;
    }

    /**
     * A null array gives an empty JSONArray, so toJsonObject always writes a "members" key.
     */
    private static JSONArray toJsonArray(MediaItem[] array) {

        JSONArray retVal = new JSONArray();

        if (array != null) {

            for (MediaItem anArray : array) {

                retVal.put(toJsonObject(anArray));
            }
        }

        return retVal;
    }

    /**
     * Never returns null: null input gives an empty array, and any JSONException, such as an
     * element that is not an object, discards the items parsed so far and returns an empty array.
     * Elements that fromJsonObject cannot parse become null entries instead.
     */
    public static MediaItem[] fromJsonArray(JSONArray json) {

        MediaItem[] retVal = null;

        if (json != null) {
            retVal = new MediaItem[json.length()];

            try {

                for (int i = 0; i < retVal.length; i++) {

                    retVal[i] = MediaItem.fromJsonObject(json.getJSONObject(i));
                }

            } catch (JSONException e) {

                retVal = new MediaItem[0];
            }

        } else {

            retVal = new MediaItem[0];
        }

        return retVal;
    }

    /**
     * Null strings are written as "", so they come back as "" rather than null. caption, subtitle,
     * link, timestamp, flags, checked and expanded are not written, and the result is null if the
     * JSON library raises an exception.
     */
    public static JSONObject toJsonObject(MediaItem item) {

        JSONObject retVal;

        try {

            retVal = new JSONObject();
            retVal.put("group", item.type);
            retVal.put("displayName", item.displayName != null ? item.displayName : "");
            retVal.put("path", item.path != null ? item.path : "");
            retVal.put("thumb", item.thumb != null ? item.thumb : "");
            retVal.put("thumbHD", item.thumbHD != null ? item.thumbHD : "");
            retVal.put("id", item.id);
            retVal.put("altId", item.altId != null ? item.altId : "");
            retVal.put("secondary", item.secondary != null ? item.secondary : "");
            retVal.put("duration", item.duration != null ? item.duration : "");
            retVal.put("artist", item.artist != null ? item.artist : "");
            retVal.put("album", item.album != null ? item.album : "");
            retVal.put("albumID", item.albumId);
            retVal.put("sourceType", item.sourceType);
            retVal.put("sortTag", item.sortTag);
            retVal.put("members", toJsonArray(item.members));
            retVal.put("hqcpChannelName", item.hqcpChannelName != null ? item.hqcpChannelName : "");
            retVal.put("hqcpDescription", item.hqcpDescription != null ? item.hqcpDescription : "");
            retVal.put("isFavourite", item.favourite);

        } catch (JSONException e) {

            retVal = null;
        }

        return retVal;
    }

    /**
     * Every key is optional except "sourceType", which is read without a has check, so a missing
     * or non-integer sourceType makes the whole item null. Missing displayName, thumbHD and hqcp
     * keys default to "", the other strings to null, and the numbers to 0.
     */
    public static MediaItem fromJsonObject(JSONObject json) {

        MediaItem retVal;

        try {

            retVal = new MediaItem();
            // The narrowing cast keeps only the low byte, so a stored value of 300 reads back as
            // 44.
            retVal.type = json.has("group") ? (byte) json.getInt("group") : 0;
            retVal.displayName = json.has("displayName") ? json.getString("displayName") : "";
            retVal.path = json.has("path") ? json.getString("path") : null;
            retVal.thumb = json.has("thumb") ? json.getString("thumb") : null;
            retVal.thumbHD = json.has("thumbHD") ? json.getString("thumbHD") : "";
            retVal.id = json.has("id") ? json.getLong("id") : 0;
            retVal.altId = json.has("altId") ? json.getString("altId") : null;
            retVal.secondary = json.has("secondary") ? json.getString("secondary") : null;
            retVal.duration = json.has("duration") ? json.getString("duration") : null;
            retVal.artist = json.has("artist") ? json.getString("artist") : null;
            retVal.album = json.has("album") ? json.getString("album") : null;
            retVal.albumId = json.has("albumID") ? json.getLong("albumID") : 0;
            retVal.sourceType = (byte) json.getInt("sourceType");
            retVal.sortTag = json.has("sortTag") ? (byte) json.getInt("sortTag") : 0;

            if (json.has("members")) {

                // A malformed nested array yields empty members instead of failing the parent
                // item.
                retVal.members = fromJsonArray(json.getJSONArray("members"));

            } else {

                retVal.members = new MediaItem[0];
            }

            retVal.hqcpChannelName = json.has("hqcpChannelName") ? json.getString("hqcpChannelName") : "";
            retVal.hqcpDescription = json.has("hqcpDescription") ? json.getString("hqcpDescription") : "";
            // A missing key counts as not favourite.
            retVal.favourite = json.has("isFavourite") && json.getBoolean("isFavourite");

        } catch (JSONException e) {

            retVal = null;
        }

        return retVal;
    }

}
