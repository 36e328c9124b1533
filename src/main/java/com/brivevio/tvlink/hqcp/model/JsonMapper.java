/*
 * Converts the app's plain data holders (video items, comments, sections and channel info) to and
 * from org.json objects, and builds display text from them. Each writer and its matching parser
 * use the same key names. The parsers check has() before every read, so an absent key becomes
 * null, 0, false or the field's declared default. A JSONException during any read makes the whole
 * result null rather than partial. Some fields are never written, so they reset to their defaults
 * after a round trip. The remaining helpers turn a YouTube ActivityItem into a VideoItem or into a
 * localized sentence with an icon, format counts for the default locale and pick a thumbnail by
 * view width.
 */
package com.brivevio.tvlink.hqcp.model;

import android.content.Context;
import android.content.res.Resources;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.ActivityItem;

import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonMapper {

    /**
     * Result of youtubeToActivity; iconRes stays 0 and text stays null for activity types it has
     * no branch for.
     */
    public static final class ActivityInfo {
        public int iconRes;
        public String text;
    }

    /**
     * channelInfoToJson and jsonToChannelInfo carry every field here except subscriberCount and
     * note, which come back null after a round trip.
     */
    public static final class ChannelInfo {
        public String id;
        public String title;
        public String description;
        public String tabletBanner;
        public String mobileBanner;
        public String channelIconHD;
        public String subscriberCount;
        public boolean showBrowseView;
        public String featuredChannelsTitle;
        /**
         * channelInfoToJson writes a null array as an empty JSON array, so after a round trip this
         * is a zero-length array rather than null.
         */
        public String[] featuredChannelsUrls;
        public String profileColorRaw;
        public String note;
        public int profileColor;
        public boolean profileSchemeIsDark;
    }

    /**
     * commentsToJson does not write isMarked or isPending, so jsonToComments always returns them
     * as false.
     */
    public static final class Comment {
        public String parentId;
        public String commentId;
        public boolean canReply;
        public String channelId;
        public String videoId;
        public String replyCount;
        public String authorName;
        public String authorProfileUrl;
        public String likeCount;
        public String commentBody;
        public String timestamp;
        public boolean isMarked;
        public boolean isPending;
    }

    public static final class TextPair {
        public String first;
        public String second;
    }

    /**
     * Only type, style, title, channelId, playlists and channels pass through sectionsToJson and
     * jsonToSections. After parsing, items is null and the three flags are false.
     */
    public static final class Section {
        public byte type;
        public byte style;
        public String title;
        public String channelId;
        public String[] playlists;
        public String[] channels;
        public VideoItem[] items;
        public boolean isExpanded = false;
        public boolean isCollapsed = false;
        public boolean hasMore = false;
    }

    /**
     * videoToJson writes every field except isMarked, isPending, state and extra, so jsonToVideo
     * leaves those four at their defaults.
     */
    public static class VideoItem {
        public byte type;
        public byte subType;
        public byte tertiaryType;
        /**
         * jsonToVideo falls back to this same 50 when the key is absent, so a new item and a
         * parsed item agree.
         */
        public byte privacy = 50;
        public String videoId;
        public String playlistId;
        public String playlistItemId;
        public String channelId;
        public String subscriptionId;
        public String title;
        public String description;
        public String duration;
        public String date;
        public String channelName;
        public String defaultThumb;
        public String mediumThumb;
        public String largeThumb;
        public String bannerImage;
        public String viewCount;
        public String likeCount;
        public String dislikeCount;
        public String subscriberCount;
        /**
         * This is the only count held as an int; the other counts are strings.
         */
        public int playlistItemCount;
        public String subscriptionVideoCount;
        public String userName;
        public boolean isFavourite = false;
        public boolean isMarked = false;
        public boolean isPending = false;
        public String userId;
        public String userLocation;
        public String userBio;
        public String userPicture;
        public byte state;
        public String extra;
    }

    public static final class ListState {

        public boolean primaryFlag;
        public boolean secondaryFlag;
        public byte mode;
        public VideoItem primaryItem;
        public VideoItem secondaryItem;
        public Comment comment;
        public String text;

    }

    /**
     * For a null array, the for-each throws inside the try and the method returns null.
     * sectionsToJson then puts that null, and org.json drops the key, so jsonToSections reads the
     * field back as null.
     */
    private static JSONArray toJsonArray(String[] values) {
        JSONArray ret;
        try {
            ret = new JSONArray();
            for (String s : values) {
                ret.put(s);
            }
        } catch (Exception ignored) {
            ret = null;
        }
        return ret;
    }

    /**
     * Any JSONException while reading elements makes the whole result null rather than a partly
     * filled array.
     */
    private static String[] toStringArray(JSONArray values) {
        String[] ret;
        try {
            int intLength = values.length();
            ret = new String[intLength];
            for (int itemIndex = 0; itemIndex < intLength; itemIndex++) {
                ret[itemIndex] = values.getString(itemIndex);
            }
        } catch (JSONException ignored) {
            ret = null;
        }
        return ret;
    }

    /**
     * Used only for activityType 1: item type 3 gets the play icon, and every other type gets the
     * transparent drawable.
     */
    private static int iconForType(byte type) {
        int icon;
        switch (type) {
            case 3:
                icon = R.drawable.play_dark;
                break;

            default:
                icon = R.drawable.trans;
                break;
        }
        return icon;
    }

    /**
     * Returns user-friendly string for given activity info.
     * @param context - resource parent.
     * @param activity - current activity info.
     * @return - populated entry.
     */
    public static ActivityInfo youtubeToActivity(Context context, ActivityItem activity) {
        ActivityInfo info = new ActivityInfo();
        Resources res = context.getResources();
        String title;
        String channel;

        // set values based on activity type
        if (activity.activityType == 1) {
            info.iconRes = iconForType(activity.type);
            // A missing name or title becomes an empty string, so the format arguments are never
            // null. The channel name is always the first argument and the title the second, except
            // in the type 2 branch, where they are swapped.
            title = (activity.channelName != null) ? activity.channelName : "";
            info.text = res.getString(R.string.name_posted_resource, title, (activity.title != null) ? activity.title : "");
        } else if (activity.activityType == 2) {
            info.iconRes = R.drawable.channel_dark;
            title = (activity.title != null) ? activity.title : "";
            channel = (activity.channelName != null) ? activity.channelName : "";
            info.text = res.getString(R.string.resource_added_to_name, title, channel);
        } else if (activity.activityType == 3) {
            info.iconRes = R.drawable.comment_dark;
            title = (activity.channelName != null) ? activity.channelName : "";
            channel = (activity.title != null) ? activity.title : "";
            info.text = res.getString(R.string.name_commented_on_resource, title, channel);
        } else if (activity.activityType == 4) {
            info.iconRes = R.drawable.favourite_dark;
            title = (activity.channelName != null) ? activity.channelName : "";
            channel = (activity.title != null) ? activity.title : "";
            info.text = res.getString(R.string.name_added_resource_to_their_favourites, title, channel);
        } else if (activity.activityType == 5 || activity.activityType == 11) {
            title = (activity.channelName != null) ? activity.channelName : "";
            channel = (activity.title != null) ? activity.title : "";
            info.text = res.getString(R.string.name_liked_resource, title, channel);
            info.iconRes = R.drawable.like_dark;
        } else if (activity.activityType == 6) {
            info.iconRes = R.drawable.playlist_dark;
            title = (activity.channelName != null) ? activity.channelName : "";
            channel = (activity.title != null) ? activity.title : "";
            // Uses the same string as type 1 and differs only in its fixed playlist icon.
            info.text = res.getString(R.string.name_posted_resource, title, channel);
        } else if (activity.activityType == 7) {
            info.iconRes = R.drawable.like_dark;
            title = (activity.channelName != null) ? activity.channelName : "";
            channel = (activity.title != null) ? activity.title : "";
            info.text = res.getString(R.string.name_recommends_resource, title, channel);
        } else if (activity.activityType == 8) {
            info.iconRes = R.drawable.share_dark;
            title = (activity.channelName != null) ? activity.channelName : "";
            channel = (activity.title != null) ? activity.title : "";
            info.text = res.getString(R.string.name_shared_resource, title, channel);
        } else if (activity.activityType == 9) {
            info.iconRes = R.drawable.add_circle_dark;
            title = (activity.channelName != null) ? activity.channelName : "";
            channel = (activity.title != null) ? activity.title : "";
            info.text = res.getString(R.string.name_subscribed_to, title, channel);
        } else if (activity.activityType == 10) {
            info.iconRes = R.drawable.play_dark;
            title = (activity.channelName != null) ? activity.channelName : "";
            channel = (activity.title != null) ? activity.title : "";
            info.text = res.getString(R.string.name_added_resource, title, channel);
        }
        // For an activityType outside 1 to 11, for example 0 or 12, the result has iconRes 0 and
        // text null, so callers must allow a null text.
        return info;
    }

    /**
     * Converts a YouTube activity item to a video item.
     *
     * @param activity - source activity item.
     * @return - mapped video item.
     */
    public static VideoItem youtubeToVideo(ActivityItem activity) {
        VideoItem video;
        // A null activity gives null; otherwise only the fields copied below are set, and
        // everything else keeps the VideoItem defaults.
        if (activity != null){
            video = new VideoItem();
            video.type = activity.type;
            video.channelId = activity.channelId;
            video.channelName = activity.channelName;
            video.defaultThumb = activity.defaultThumb;
            video.description = activity.description;
            video.largeThumb = activity.largeThumb;
            video.mediumThumb = activity.mediumThumb;
            video.playlistId = activity.playlistId;
            video.playlistItemId = activity.playlistItemId;
            // The activity kind goes into subType, while type and tertiaryType both take
            // activity.type.
            video.subType = activity.activityType;
            video.tertiaryType = activity.type;
            video.title = activity.title;
            video.videoId = activity.videoId;
        } else {
            video = null;
        }
        return video;
    }

    /**
     * Converts comments to a JSONArray.
     *
     * @param comments - source comment array.
     * @return - mapped comment array.
     */
    public static JSONArray commentsToJson(Comment[] comments) {
        JSONArray ret;
        if (comments != null) {
            try {
                ret = new JSONArray();
                // Null entries are skipped, so the output can be shorter than the input; for
                // example three comments with a null middle one yield a two-element array.
                for (Comment c : comments) {
                    if (c != null) {
                        JSONObject comment = new JSONObject();
                        // A null string value makes org.json drop the key, which jsonToComments
                        // then reads back as null.
                        comment.put("parentId", c.parentId);
                        comment.put("commentId", c.commentId);
                        comment.put("channelId", c.channelId);
                        comment.put("videoId", c.videoId);
                        comment.put("canReply", c.canReply);
                        comment.put("replyCount", c.replyCount);
                        comment.put("authorName", c.authorName);
                        comment.put("authorProfileUrl", c.authorProfileUrl);
                        comment.put("likeCount", c.likeCount);
                        comment.put("commentBody", c.commentBody);
                        comment.put("timestamp", c.timestamp);
                        ret.put(comment);
                    }
                }
            } catch (JSONException ignored) {
                ret = null;
            }
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Converts a JSONArray to Comment objects.
     *
     * @param comments - source comments.
     * @return - mapped array.
     */
    public static Comment[] jsonToComments(JSONArray comments) {
        Comment[] ret;
        if (comments != null) {
            int len = comments.length();
            ret = new Comment[len];
            try {
                for (int commentIndex = 0; commentIndex < len; commentIndex++) {
                    // If an element is not a JSON object, getJSONObject throws and the whole
                    // result becomes null.
                    JSONObject comment = comments.getJSONObject(commentIndex);
                    ret[commentIndex] = new Comment();
                    // Each string field is null when its key is absent, and canReply is false in
                    // that case.
                    ret[commentIndex].parentId = (comment.has("parentId")) ? comment.getString("parentId") : null;
                    ret[commentIndex].commentId = (comment.has("commentId")) ? comment.getString("commentId") : null;
                    ret[commentIndex].channelId = (comment.has("channelId")) ? comment.getString("channelId") : null;
                    ret[commentIndex].videoId = (comment.has("videoId")) ? comment.getString("videoId") : null;
                    ret[commentIndex].canReply = (comment.has("canReply") && comment.getBoolean("canReply"));
                    ret[commentIndex].replyCount = (comment.has("replyCount")) ? comment.getString("replyCount") : null;
                    ret[commentIndex].authorName = (comment.has("authorName")) ? comment.getString("authorName") : null;
                    ret[commentIndex].authorProfileUrl = (comment.has("authorProfileUrl")) ? comment.getString("authorProfileUrl") : null;
                    ret[commentIndex].likeCount = (comment.has("likeCount")) ? comment.getString("likeCount") : null;
                    ret[commentIndex].commentBody = (comment.has("commentBody")) ? comment.getString("commentBody") : null;
                    ret[commentIndex].timestamp = (comment.has("timestamp")) ? comment.getString("timestamp") : null;
                }
            } catch (JSONException ignored) {
                ret = null;
            }
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Converts a JSONArray to Section objects.
     *
     * @param sections - source sections array.
     * @return - mapped section array.
     */
    public static Section[] jsonToSections(JSONArray sections) {
        Section[] ret;
        if (sections != null) {
            try {
                int sectionCount = sections.length();
                ret = new Section[sectionCount];
                for (int secIndex = 0; secIndex < sectionCount; secIndex++) {
                    // If an element is not a JSON object, getJSONObject throws; the Exception
                    // catch then turns the whole result into null.
                    JSONObject section = sections.getJSONObject(secIndex);
                    if (section != null) {
                        ret[secIndex] = new Section();
                        // Numbers are cast to byte, so a stored 300 becomes 44 and 200 becomes
                        // -56; a missing type or style becomes 0.
                        ret[secIndex].type = (section.has("type")) ? (byte) section.getInt("type") : (byte) 0;
                        ret[secIndex].style = (section.has("style")) ? (byte) section.getInt("style") : (byte) 0;
                        ret[secIndex].title = (section.has("title")) ? section.getString("title") : null;
                        ret[secIndex].channelId = (section.has("channelId")) ? section.getString("channelId") : null;
                        // An absent key gives null, and a present array of strings gives a String
                        // array of the same length.
                        ret[secIndex].playlists = (section.has("playlists")) ? toStringArray(section.getJSONArray("playlists")) : null;
                        ret[secIndex].channels = (section.has("channels")) ? toStringArray(section.getJSONArray("channels")) : null;
                    }
                }
            } catch (Exception ignored) {
                ret = null;
            }
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Converts the sections to a JSONArray.
     * @param sections - source section values.
     * @return mapped array.
     */
    public static JSONArray sectionsToJson(Section[] sections) {
        JSONArray ret;
        try {
            ret = new JSONArray();
            // A null sections array throws here and the catch turns it into null. A null element
            // does the same, because sec.type is read without a check.
            for (Section sec : sections) {
                JSONObject section = new JSONObject();
                section.put("type", sec.type);
                section.put("style", sec.style);
                // Null title or channelId values drop their keys, so jsonToSections restores them
                // as null.
                section.put("title", sec.title);
                section.put("channelId", sec.channelId);
                section.put("playlists", toJsonArray(sec.playlists));
                section.put("channels", toJsonArray(sec.channels));
                ret.put(section);
            }
        } catch (Exception ignored) {
            ret = null;
        }
        return ret;
    }

    /**
     * Converts ChannelInfo to a JSONObject.
     *
     * @param i - source info.
     * @return - mapped info.
     */
    public static JSONObject channelInfoToJson(ChannelInfo i) {
        JSONObject ret;
        try {
            ret = new JSONObject();
            ret.put("id", i.id);
            ret.put("title", i.title);
            ret.put("description", i.description);
            ret.put("tabletBanner", i.tabletBanner);
            ret.put("mobileBanner", i.mobileBanner);
            ret.put("showBrowseView", i.showBrowseView);
            ret.put("featuredChannelsTitle", i.featuredChannelsTitle);
            ret.put("channelIconHD", i.channelIconHD);
            // The array is always written, even when it is empty, so the matching parser always
            // takes its array path.
            JSONArray futuredChannelsArray = new JSONArray();
            if (i.featuredChannelsUrls != null) {
                int len = i.featuredChannelsUrls.length;
                for (int idx = 0; idx < len; idx++) {
                    futuredChannelsArray.put(i.featuredChannelsUrls[idx]);
                }
            }
            ret.put("featuredChannelsUrls", futuredChannelsArray);
            ret.put("profileColorRaw", i.profileColorRaw);
            // The resolved int colour is stored next to the raw string; jsonToChannelInfo reads it
            // back with 0 as the fallback.
            ret.put("profileColor", i.profileColor);
            ret.put("profileSchemeIsDark", i.profileSchemeIsDark);
        } catch (JSONException ignored) {
            ret = null;
        }
        return ret;
    }

    /**
     * Parses channel info from a JSONObject.
     *
     * @param channelInfo - json block.
     * @return - channel info, or null on failure.
     */
    public static ChannelInfo jsonToChannelInfo(JSONObject channelInfo) {
        ChannelInfo ret;
        if (channelInfo != null) {
            try {
                ret = new ChannelInfo();

                // main info.
                ret.id = (channelInfo.has("id")) ? channelInfo.getString("id") : null;
                ret.title = (channelInfo.has("title")) ? channelInfo.getString("title") : null;
                ret.description = (channelInfo.has("description")) ? channelInfo.getString("description") : null;
                ret.tabletBanner = (channelInfo.has("tabletBanner")) ? channelInfo.getString("tabletBanner") : null;
                ret.mobileBanner = (channelInfo.has("mobileBanner")) ? channelInfo.getString("mobileBanner") : null;
                // The flag is false when the key is absent and is otherwise read as a boolean.
                ret.showBrowseView = (channelInfo.has("showBrowseView") && channelInfo.getBoolean("showBrowseView"));
                ret.featuredChannelsTitle = (channelInfo.has("featuredChannelsTitle")) ? channelInfo.getString("featuredChannelsTitle") : null;
                ret.channelIconHD = (channelInfo.has("channelIconHD")) ? channelInfo.getString("channelIconHD") : null;

                // featured channels
                JSONArray futuredChannelsArray = (channelInfo.has("featuredChannelsUrls")) ? channelInfo.getJSONArray("featuredChannelsUrls") : null;
                // With no featuredChannelsUrls key the field stays null; an empty array gives a
                // zero-length array.
                if (futuredChannelsArray != null) {
                    int len = futuredChannelsArray.length();
                    ret.featuredChannelsUrls = new String[len];
                    for (int idx = 0; idx < len; idx++) {
                        ret.featuredChannelsUrls[idx] = futuredChannelsArray.getString(idx);
                    }
                }

                // profile values
                ret.profileColorRaw = (channelInfo.has("profileColorRaw")) ? channelInfo.getString("profileColorRaw") : null;
                ret.profileColor = (channelInfo.has("profileColor")) ? channelInfo.getInt("profileColor") : 0;
                ret.profileSchemeIsDark = (channelInfo.has("profileSchemeIsDark") && channelInfo.getBoolean("profileSchemeIsDark"));
            } catch (JSONException ignored) {
                ret = null;
            }
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Converts a VideoItem to a JSONObject.
     *
     * @param i - source item.
     * @return - mapped item.
     */
    public static JSONObject videoToJson(VideoItem i) {
        // A null item gives null instead of an empty object.
        JSONObject ret = null;
        if (i != null) {
            try {
                ret = new JSONObject();
                // The byte fields use put's int overload, so jsonToVideo can read them back with
                // getInt.
                ret.put("type", i.type);
                ret.put("subType", i.subType);
                ret.put("tertiaryType", i.tertiaryType);
                ret.put("privacy", i.privacy);
                ret.put("videoId", i.videoId);
                ret.put("playlistId", i.playlistId);
                ret.put("playlistItemId", i.playlistItemId);
                ret.put("channelId", i.channelId);
                ret.put("subscriptionId", i.subscriptionId);
                ret.put("title", i.title);
                ret.put("description", i.description);
                ret.put("duration", i.duration);
                ret.put("date", i.date);
                ret.put("channelName", i.channelName);
                ret.put("defaultThumb", i.defaultThumb);
                ret.put("mediumThumb", i.mediumThumb);
                ret.put("largeThumb", i.largeThumb);
                ret.put("bannerImage", i.bannerImage);
                ret.put("viewCount", i.viewCount);
                ret.put("likeCount", i.likeCount);
                ret.put("dislikeCount", i.dislikeCount);
                ret.put("subscriberCount", i.subscriberCount);
                ret.put("playlistItemCount", i.playlistItemCount);
                ret.put("subscriptionVideoCount", i.subscriptionVideoCount);
                ret.put("userName", i.userName);
                // isFavourite is the only boolean written; isMarked and isPending are not stored.
                ret.put("isFavourite", i.isFavourite);
                ret.put("userId", i.userId);
                ret.put("userLocation", i.userLocation);
                ret.put("userBio", i.userBio);
                ret.put("userPicture", i.userPicture);
            } catch (JSONException ignored) {
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Parses a video item from a JSONObject.
     *
     * @param i - JSONObject.
     * @return - VideoItem.
     */
    public static VideoItem jsonToVideo(JSONObject i) {
        VideoItem ret;
        try {
            ret = new VideoItem();
            // The same byte casts as in jsonToSections apply, so values outside -128 to 127 wrap,
            // for example 300 becomes 44.
            ret.type = (i.has("type")) ? (byte) i.getInt("type") : (byte) 0;
            ret.subType = (i.has("subType")) ? (byte) i.getInt("subType") : (byte) 0;
            ret.tertiaryType = (i.has("tertiaryType")) ? (byte) i.getInt("tertiaryType") : (byte) 0;
            ret.privacy = (i.has("privacy")) ? (byte) i.getInt("privacy") : (byte) 50;
            ret.videoId = (i.has("videoId")) ? i.getString("videoId") : null;
            ret.playlistId = (i.has("playlistId")) ? i.getString("playlistId") : null;
            ret.playlistItemId = (i.has("playlistItemId")) ? i.getString("playlistItemId") : null;
            ret.channelId = (i.has("channelId")) ? i.getString("channelId") : null;
            ret.subscriptionId = (i.has("subscriptionId")) ? i.getString("subscriptionId") : null;
            ret.title = (i.has("title")) ? i.getString("title") : null;
            ret.description = (i.has("description")) ? i.getString("description") : null;
            ret.duration = (i.has("duration")) ? i.getString("duration") : null;
            ret.date = (i.has("date")) ? i.getString("date") : null;
            ret.channelName = (i.has("channelName")) ? i.getString("channelName") : null;
            ret.defaultThumb = (i.has("defaultThumb")) ? i.getString("defaultThumb") : null;
            ret.mediumThumb = (i.has("mediumThumb")) ? i.getString("mediumThumb") : null;
            ret.largeThumb = (i.has("largeThumb")) ? i.getString("largeThumb") : null;
            ret.bannerImage = (i.has("bannerImage")) ? i.getString("bannerImage") : null;
            ret.viewCount = (i.has("viewCount")) ? i.getString("viewCount") : null;
            ret.likeCount = (i.has("likeCount")) ? i.getString("likeCount") : null;
            ret.dislikeCount = (i.has("dislikeCount")) ? i.getString("dislikeCount") : null;
            ret.subscriberCount = (i.has("subscriberCount")) ? i.getString("subscriberCount") : null;
            // A missing count becomes 0, matching the int field's default.
            ret.playlistItemCount = (i.has("playlistItemCount")) ? i.getInt("playlistItemCount") : 0;
            ret.subscriptionVideoCount = (i.has("subscriptionVideoCount")) ? i.getString("subscriptionVideoCount") : null;
            ret.userName = (i.has("userName")) ? i.getString("userName") : null;
            // The flag is false unless the key is present and true.
            ret.isFavourite = (i.has("isFavourite") && i.getBoolean("isFavourite"));
            ret.userId = (i.has("userId")) ? i.getString("userId") : null;
            ret.userLocation = (i.has("userLocation")) ? i.getString("userLocation") : null;
            ret.userBio = (i.has("userBio")) ? i.getString("userBio") : null;
            ret.userPicture = (i.has("userPicture")) ? i.getString("userPicture") : null;
        } catch (JSONException ignored) {
            ret = null;
        }
        return ret;
    }

    /**
     * Formats the display value for the given count type.
     *
     * @param context - calling context.
     * @param count - value to format.
     * @param type - of count.
     * @return - formatted string.
     */
    public static String formatCount(Context context, String count, byte type) {
        int resId;
        int val;
        int viewCount;
        try {
            // A null or empty string, a decimal like "1.5", a grouped value like "1,234" or
            // anything beyond int range fails to parse and counts as 0, which leads to a null
            // result.
            viewCount = Integer.parseInt(count);
        } catch (Exception ignored) {
            viewCount = 0;
        }
        // Zero and negative counts produce no text.
        if (viewCount > 0) {
            switch (type) {
                case 1:
                    val = viewCount;
                    resId = R.string.count_views;
                    break;
                case 2:
                    val = viewCount;
                    resId = R.string.count_subscribers;
                    break;
                case 3:
                    val = viewCount;
                    resId = R.string.count_likes;
                    break;
                case 5:
                    val = viewCount;
                    resId = R.string.count_videos;
                    break;
                // Type 4 and any other value not listed produce null even for a positive count.
                default:
                    val = 0;
                    resId = 0;
            }
        } else {
            val = 0;
            resId = 0;
        }

        // return formatted string.
        String ret;
        if (resId != 0) {
            // The number is grouped for the device's default locale before it is put into the
            // resource. For example, count "1234567" with type 1 in a US English locale passes
            // "1,234,567" to count_views.
            NumberFormat format = NumberFormat.getInstance();
            ret = context.getResources().getString(resId, format.format(val));
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Returns the thumbnail url based on width.
     *
     * @param width - of view.
     * @param item  - video item.
     * @return - thumbnail url.
     */
    public static String thumbnailUrl(int width, VideoItem item) {
        String thumbUrl;
        if (item != null) {
            // A width below 320 or a missing or empty medium thumbnail selects defaultThumb, which
            // may itself be null. For example, width 480 with a medium URL returns that URL, and
            // width 200 returns defaultThumb.
            if (width < 320 || item.mediumThumb == null || item.mediumThumb.length() <= 0) {
                thumbUrl = item.defaultThumb;
            } else {
                thumbUrl = item.mediumThumb;
            }
        } else {
            thumbUrl = null;
        }
        return thumbUrl;
    }

}
