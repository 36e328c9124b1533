package com.brivevio.tvlink.youtube.api;

/**
 * The YouTube Data API's model classes and their JSON codec.
 */
public final class ChannelJsonCodec {

    private ChannelJsonCodec() { }

    /**
     * One entry of an activity feed: what a channel did (activityType 1-11) with which resource
     * (type 1 channel, 2 media, 3 video).
     */
    public static class ActivityItem {
        public byte activityType;
        public byte type;
        public String title;
        public String description;
        public String channelName;
        public String channelId;
        public String videoId;
        public String playlistId;
        public String playlistItemId;
        public String defaultThumb;
        public String mediumThumb;
        public String largeThumb;
    }

    public static class VideoItem extends com.brivevio.tvlink.hqcp.model.JsonMapper.VideoItem { }
    public static class FeedPage { }
    public static class FeedQuery { }
    public static class AccountInfo2 { }
    public static class AppSettings { }
    public static class AccountInfo { }
    public static class ApiResponse { }
    public static class HomeData { }
    public static class PlaylistResource { }
    public static class SectionPlaylists { }
    public static class CategoryEntry { }
}
