package com.brivevio.tvlink.base;

import com.brivevio.tvlink.connection.protocol.NetworkUtils;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.gallery.GalleryLoader;
import com.brivevio.tvlink.guide.GuideData;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.slideshow.SlideshowData;

import java.util.ArrayList;

/**
 * App-wide state that the screens read from and write to the application: the lists being played
 * on the TV and their positions, the now-playing details, the connected TV. Each part of the app
 * keeps its members in its own region below.
 * <p/>
 * List modes: 0 - none, 1 - playing from the source list, 2 - playing from the queue.
 */
public abstract class AppSectionsState extends AppSettingsState {

    /**
     * A resolved entry of the queue or the source list.<br/>
     * <br/>
     * type:  The player activity that shows the entry, or null if none does.<br/>
     * flags: 1 if the entry can be played, otherwise 0.<br/>
     * item:  The entry.<br/>
     */
    public static class ItemRecord {
        public Class<?> type;
        public byte flags;
        public MediaItem item;
    }

    // region core

    /*
    time until which position reports of the TV are held back; 0 when no timeout is set
     */
    protected long uiTimeout;

    public boolean isUiTimeoutActive() {
        return uiTimeout > 0;
    }

    public void clearUiTimeout() {
        uiTimeout = 0;
    }

    /*
    changes that a screen picks up when it is shown again: the queue (reload), the playlists
    (refresh) and the favourite records (sync)
     */
    private boolean reloadPending;
    private boolean refreshPending;
    private boolean syncPending;

    public void requestReload() {
        reloadPending = true;
    }

    public void refreshData() {
        refreshPending = true;
    }

    public void refreshState() {
        syncPending = true;
    }

    /*
    time the servers were started
     */
    private long lastTimestamp;

    public void stampLastTimestamp() {
        lastTimestamp = System.currentTimeMillis();
    }

    /*
    now playing: artwork (image path, url or album id), title, subtitle, position and duration
     */
    private String nowPlayingImage;
    private String nowPlayingTitle;
    private String nowPlayingSubtitle;
    private int nowPlayingPosition;
    private int nowPlayingDuration;

    public void setPlaylistId(String image) {
        nowPlayingImage = image;
    }

    public void setLastQuery(String title) {
        nowPlayingTitle = title;
    }

    public void setSearchQuery(String subtitle) {
        nowPlayingSubtitle = subtitle;
    }

    public void setPageTotal(int position) {
        nowPlayingPosition = position;
    }

    public void setPageNumber(int duration) {
        nowPlayingDuration = duration;
    }

    /*
    video: the list, the playing index, the list mode, shuffle and repeat, the stream state and the
    duration in seconds
     */
    private MediaItem[] videoItems;
    private int videoIndex;
    private byte videoMode;
    private boolean videoShuffle;
    private boolean videoRepeat;
    private boolean videoPlaying;
    private boolean videoPaused;
    private int videoDuration;

    public MediaItem[] getMediaItems() {
        return videoItems;
    }

    public void setMediaItems(MediaItem[] items) {
        videoItems = items;
    }

    public int getPlaybackIndex() {
        return videoIndex;
    }

    public void setPlaybackIndex(int index) {
        videoIndex = index;
    }

    public byte getSlideshowMode() {
        return videoMode;
    }

    public void setSlideshowMode(byte mode) {
        videoMode = mode;
    }

    /**
     * @return Whether the videos are played in random order
     */
    public boolean isRepeating() {
        return videoShuffle;
    }

    /**
     * @return Whether the playing video is repeated
     */
    public boolean isInfoLoaded() {
        return videoRepeat;
    }

    public void setStreamOpen(boolean playing) {
        videoPlaying = playing;
    }

    public void setMuted(boolean paused) {
        videoPaused = paused;
    }

    public void setVideoIndex(int duration) {
        videoDuration = duration;
    }

    public boolean hasVideoQueue() {
        return videoItems != null && videoItems.length > 1;
    }

    /*
    music: the playing collection (its count is the playing track), the list mode, the list shown by
    the player, the playing index within the list sent to the TV and where that list starts in the
    collection, the duration, shuffle and repeat, and the album art of the media store
     */
    private MediaQuery.Collection musicCollection;
    private byte musicMode;
    private MediaQuery.MediaItem[] musicList;
    private boolean musicBrowsing;
    private int musicIndex;
    private int musicOffset;
    private int musicDuration;
    private boolean musicShuffle;
    private boolean musicRepeat;
    private MediaQuery.CountLabel[] albumArts;

    public MediaQuery.Collection getMusicTrack() {
        return musicCollection;
    }

    public void setMusicTrack(MediaQuery.Collection collection) {
        musicCollection = collection;
    }

    public byte getMusicMode() {
        return musicMode;
    }

    public void setMusicMode(byte mode) {
        musicMode = mode;
    }

    public MediaQuery.MediaItem[] getMusicAlbums() {
        return musicList;
    }

    public void setMusicAlbums(MediaQuery.MediaItem[] items) {
        musicList = items;
    }

    /**
     * @return Whether the player shows another list than the one being played
     */
    public boolean isMusicBrowsing() {
        return musicBrowsing;
    }

    public int getMusicIndex() {
        return musicIndex;
    }

    public void setMusicIndex(int index) {
        musicIndex = index;
    }

    /**
     * @return The track of the collection at which the list sent to the TV starts
     */
    public int getMusicTotal() {
        return musicOffset;
    }

    public int getMusicCount() {
        return musicDuration;
    }

    public void setMusicCount(int duration) {
        musicDuration = duration;
    }

    /**
     * @return Whether the tracks are played in random order
     */
    public boolean isMusicMuted() {
        return musicShuffle;
    }

    /**
     * @return Whether the tracks are repeated
     */
    public boolean isMusicShuffle() {
        return musicRepeat;
    }

    public MediaQuery.CountLabel[] getMusicTracks() {
        return albumArts;
    }

    public void setMusicTracks(MediaQuery.CountLabel[] labels) {
        albumArts = labels;
    }

    public boolean hasMusicQueue() {
        return musicCollection != null && musicCollection.items != null && musicCollection.items.length > 1;
    }

    /*
    YouTube: the list, the playing index, the list mode, the item chosen for playback, the player
    state and the duration
     */
    private JsonMapper.VideoItem[] youTubeItems;
    private int youTubeIndex;
    private byte youTubeMode;
    private JsonMapper.VideoItem youTubeItem;
    private boolean youTubeEnded;
    private boolean youTubePaused;
    private boolean youTubeSeeking;
    private int youTubeDuration;

    public JsonMapper.VideoItem[] getHqcpChannels() {
        return youTubeItems;
    }

    public void setHqcpChannels(JsonMapper.VideoItem[] items) {
        youTubeItems = items;
    }

    public int getHqcpCount() {
        return youTubeIndex;
    }

    public void setHqcpCount(int index) {
        youTubeIndex = index;
    }

    public byte getPlayerState() {
        return youTubeMode;
    }

    public void setPlayerState(byte mode) {
        youTubeMode = mode;
    }

    public void setYouTubeItem(JsonMapper.VideoItem item) {
        youTubeItem = item;
    }

    public void setYouTubeEnded(boolean ended) {
        youTubeEnded = ended;
    }

    public void setPaused(boolean paused) {
        youTubePaused = paused;
    }

    public void setSeeking(boolean seeking) {
        youTubeSeeking = seeking;
    }

    public void setHqcpIndex(int duration) {
        youTubeDuration = duration;
    }

    public boolean hasYouTubeQueue() {
        return youTubeItems != null && youTubeItems.length > 1;
    }

    /*
    Vimeo: the list, the playing index, the list mode, whether the TV's player is ready, and the
    duration
     */
    private JsonMapper.VideoItem[] vimeoItems;
    private int vimeoIndex;
    private byte vimeoMode;
    private boolean vimeoBusy;
    private int vimeoDuration;

    public JsonMapper.VideoItem[] getHqcpPlaylist() {
        return vimeoItems;
    }

    public void setHqcpPlaylist(JsonMapper.VideoItem[] items) {
        vimeoItems = items;
    }

    public int getVimeoIndex() {
        return vimeoIndex;
    }

    public void setVimeoIndex(int index) {
        vimeoIndex = index;
    }

    public byte getVimeoMode() {
        return vimeoMode;
    }

    public void setVimeoMode(byte mode) {
        vimeoMode = mode;
    }

    public void setVimeoBusy(boolean busy) {
        vimeoBusy = busy;
    }

    public void setVimeoCount(int duration) {
        vimeoDuration = duration;
    }

    /**
     * Forgets the player state of the previous Vimeo video.
     */
    public void resetVimeoState() {
        vimeoBusy = false;
        vimeoDuration = 0;
    }

    public boolean hasVimeoQueue() {
        return vimeoItems != null && vimeoItems.length > 1;
    }

    /*
    photos: the gallery shown by the image viewers and the slideshow, whether the TV has prepared
    the slideshow and whether it is paused
     */
    private GalleryLoader.ImageItem[] galleryItems;
    private SlideshowData slideshow;
    private boolean slideshowPrepared;
    private boolean slideshowPaused;

    public void setGalleryItems(GalleryLoader.ImageItem[] items) {
        galleryItems = items;
    }

    public SlideshowData getSlideshow() {
        return slideshow;
    }

    public void setSlideshow(SlideshowData data) {
        slideshow = data;
    }

    public void setResultsReady(boolean prepared) {
        slideshowPrepared = prepared;
    }

    public void setPlaybackLocked(boolean paused) {
        slideshowPaused = paused;
    }

    public boolean hasPhotoQueue() {
        return slideshow != null && slideshow.images != null && slideshow.images.length > 1;
    }

    /*
    the TV: the device chosen for pairing, its details after the SYNCH, the hosts that answered
    lately, its input sources and schedule, and whether it plays the next item on its own
     */
    private NetworkUtils.DeviceProfile connectionInfo;
    private NetworkUtils.DeviceProfile homeItem;
    private NetworkUtils.DeviceInfo deviceInfo;
    private final ArrayList<String> recentRequests = new ArrayList<>();
    private GuideData.ChannelId[] inputSources;
    private GuideData.ScheduleEntry[] schedule;
    private boolean autoPlay;
    private boolean connected;

    public NetworkUtils.DeviceProfile getConnectionInfo2() {
        return connectionInfo;
    }

    public void setConnectionInfo(NetworkUtils.DeviceProfile profile) {
        connectionInfo = profile;
    }

    public void setHomeItem(NetworkUtils.DeviceProfile profile) {
        homeItem = profile;
    }

    public void setHqcpDeviceInfo(NetworkUtils.DeviceInfo info) {
        deviceInfo = info;
    }

    public void markRecentRequest(String host) {
        synchronized (recentRequests) {
            if (host != null && !recentRequests.contains(host)) {
                recentRequests.add(host);
            }
        }
    }

    public boolean isRecentRequest(String host) {
        synchronized (recentRequests) {
            return recentRequests.contains(host);
        }
    }

    public void clearRecentRequests() {
        synchronized (recentRequests) {
            recentRequests.clear();
        }
    }

    public void setGuidePrograms(GuideData.ChannelId[] sources) {
        inputSources = sources;
    }

    public void setGuideChannels(GuideData.ScheduleEntry[] entries) {
        schedule = entries;
    }

    public void setAutoPlay(boolean enabled) {
        autoPlay = enabled;
    }

    public void setConnected(boolean enabled) {
        connected = enabled;
    }

    // endregion core

    // region ui

    // endregion ui

    // region music

    // endregion music

    // region media

    // endregion media

    // region tools

    // endregion tools

    // region cloud

    // endregion cloud

    // region hqcp

    // endregion hqcp

    // region youtube

    // endregion youtube

    // region vimeo

    /**
     * The base address of the Vimeo API: the setting "vimeo_api_base" of tvlink_settings, by
     * default the real API's.
     */
    public static String getVimeoApiBase(android.content.Context context) {
        return new com.brivevio.tvlink.util.PreferenceStore(context).getString("vimeo_api_base",
                "https://api.vimeo.com");
    }

    /*
    Vimeo sign-in: whether a user is signed in, the user's access token, and whether a sign-in has
    been started
     */
    private boolean vimeoActive;
    private String vimeoToken;
    private boolean vimeoSignInStarted;

    public boolean isVimeoActive() {
        return vimeoActive;
    }

    public void setVimeoActive(boolean active) {
        vimeoActive = active;
    }

    public String getVimeoToken() {
        return vimeoToken;
    }

    public void setVimeoToken(String token) {
        vimeoToken = token;
    }

    public boolean isReady() {
        return vimeoSignInStarted;
    }

    public void markReady() {
        vimeoSignInStarted = true;
    }

    /*
    Vimeo data: the disk cache of API answers, the categories (with the app-level access token),
    the local favourites' ids (videos first, channels second), the signed-in user, the browsed
    user, channel, group and category, and the signed-in user's albums
     */
    private com.brivevio.tvlink.cache.CacheStore vimeoCache;
    private com.brivevio.tvlink.vimeo.api.VimeoJson.CategoryList vimeoCategories;
    private com.brivevio.tvlink.vimeo.api.VimeoJson.Pair2 vimeoFavourites;
    private com.brivevio.tvlink.vimeo.api.VimeoJson.BrandedUser vimeoAccount;
    private com.brivevio.tvlink.vimeo.api.VimeoJson.BrandedUser vimeoBrowsedUser;
    private com.brivevio.tvlink.vimeo.api.VimeoJson.BrandedChannel vimeoChannel;
    private com.brivevio.tvlink.vimeo.api.VimeoJson.BrandedGroup vimeoGroup;
    private com.brivevio.tvlink.vimeo.api.VimeoJson.BrandedCategory vimeoCategory;
    private com.brivevio.tvlink.vimeo.api.VimeoJson.Channel[] vimeoAlbums;

    public com.brivevio.tvlink.cache.CacheStore getVimeoCacheStore() {
        if (vimeoCache == null) {
            vimeoCache = new com.brivevio.tvlink.cache.CacheStore(this, "vimeo", true, (byte) 0);
        }
        return vimeoCache;
    }

    public com.brivevio.tvlink.vimeo.api.VimeoJson.CategoryList getVimeoUser() {
        return vimeoCategories;
    }

    public void setVimeoCategoryList(com.brivevio.tvlink.vimeo.api.VimeoJson.CategoryList list) {
        vimeoCategories = list;
    }

    public com.brivevio.tvlink.vimeo.api.VimeoJson.Pair2 getVimeoCategory() {
        return vimeoFavourites;
    }

    public void setVimeoCategory(com.brivevio.tvlink.vimeo.api.VimeoJson.Pair2 favourites) {
        vimeoFavourites = favourites;
    }

    public com.brivevio.tvlink.vimeo.api.VimeoJson.BrandedUser getVimeoFolderBackup() {
        return vimeoAccount;
    }

    public void setVimeoUser(com.brivevio.tvlink.vimeo.api.VimeoJson.BrandedUser user) {
        vimeoAccount = user;
    }

    public com.brivevio.tvlink.vimeo.api.VimeoJson.BrandedUser getBrandedUser() {
        return vimeoBrowsedUser;
    }

    public void setBrandedUser(com.brivevio.tvlink.vimeo.api.VimeoJson.BrandedUser user) {
        vimeoBrowsedUser = user;
    }

    public com.brivevio.tvlink.vimeo.api.VimeoJson.BrandedChannel getVimeoChannel() {
        return vimeoChannel;
    }

    public void addChannel(com.brivevio.tvlink.vimeo.api.VimeoJson.BrandedChannel channel) {
        vimeoChannel = channel;
    }

    public com.brivevio.tvlink.vimeo.api.VimeoJson.BrandedGroup getVimeoGroup() {
        return vimeoGroup;
    }

    public void setVimeoGroup(com.brivevio.tvlink.vimeo.api.VimeoJson.BrandedGroup group) {
        vimeoGroup = group;
    }

    public com.brivevio.tvlink.vimeo.api.VimeoJson.BrandedCategory getVimeoAlbum() {
        return vimeoCategory;
    }

    public void setBrandedCategory(com.brivevio.tvlink.vimeo.api.VimeoJson.BrandedCategory category) {
        vimeoCategory = category;
    }

    public com.brivevio.tvlink.vimeo.api.VimeoJson.Channel[] getVimeoVideos() {
        return vimeoAlbums;
    }

    public void setVimeoVideos(com.brivevio.tvlink.vimeo.api.VimeoJson.Channel[] albums) {
        vimeoAlbums = albums;
    }

    /**
     * Puts a new album first in the signed-in user's albums, when they are loaded.
     */
    public void addVimeoVideo(com.brivevio.tvlink.vimeo.api.VimeoJson.Channel album) {
        if (vimeoAlbums != null && album != null) {
            com.brivevio.tvlink.vimeo.api.VimeoJson.Channel[] albums =
                    new com.brivevio.tvlink.vimeo.api.VimeoJson.Channel[vimeoAlbums.length + 1];
            albums[0] = album;
            System.arraycopy(vimeoAlbums, 0, albums, 1, vimeoAlbums.length);
            vimeoAlbums = albums;
        }
    }

    /**
     * Counts a video added to (or removed from) one of the signed-in user's albums.
     */
    public void adjustVimeoCount(String albumId, boolean removed) {
        if (vimeoAlbums != null && albumId != null) {
            for (com.brivevio.tvlink.vimeo.api.VimeoJson.Channel album : vimeoAlbums) {
                if (album != null && albumId.equals(album.id)) {
                    album.videoCount = Math.max(0, album.videoCount + (removed ? -1 : 1));
                }
            }
        }
    }

    /*
    Vimeo subscriptions as last seen, by uri: channels (sticky), groups joined (visited) and users
    followed (seen)
     */
    private final java.util.HashMap<String, Boolean> vimeoChannelFlags = new java.util.HashMap<>();
    private final java.util.HashMap<String, Boolean> vimeoGroupFlags = new java.util.HashMap<>();
    private final java.util.HashMap<String, Boolean> vimeoUserFlags = new java.util.HashMap<>();

    public boolean hasStickyFlag(String uri) {
        return vimeoChannelFlags.containsKey(uri);
    }

    public boolean isStickyFlagSet(String uri) {
        return Boolean.TRUE.equals(vimeoChannelFlags.get(uri));
    }

    public void putStickyFlag(String uri, boolean subscribed) {
        vimeoChannelFlags.put(uri, subscribed);
    }

    public boolean hasVisitedFlag(String uri) {
        return vimeoGroupFlags.containsKey(uri);
    }

    public boolean isVisitedFlagSet(String uri) {
        return Boolean.TRUE.equals(vimeoGroupFlags.get(uri));
    }

    public void putVisitedFlag(String uri, boolean joined) {
        vimeoGroupFlags.put(uri, joined);
    }

    public boolean isSeenFlagSet(String uri) {
        return Boolean.TRUE.equals(vimeoUserFlags.get(uri));
    }

    public void putSeenFlag(String uri, boolean following) {
        vimeoUserFlags.put(uri, following);
    }

    /*
    the signed-in user's lists that changed and are loaded again when shown: channels, groups,
    following, likes, watch later and albums
     */
    private boolean vimeoChannelsChanged;
    private boolean vimeoGroupsChanged;
    private boolean vimeoFollowingChanged;
    private boolean vimeoLikesChanged;
    private boolean vimeoWatchLaterChanged;
    private boolean vimeoAlbumsChanged;

    public void requestLoad() {
        vimeoChannelsChanged = true;
    }

    public boolean consumePendingLoad() {
        boolean changed = vimeoChannelsChanged;
        vimeoChannelsChanged = false;
        return changed;
    }

    public void requestResume() {
        vimeoGroupsChanged = true;
    }

    public boolean consumePendingResume() {
        boolean changed = vimeoGroupsChanged;
        vimeoGroupsChanged = false;
        return changed;
    }

    public void requestPause() {
        vimeoFollowingChanged = true;
    }

    public boolean consumePendingPause() {
        boolean changed = vimeoFollowingChanged;
        vimeoFollowingChanged = false;
        return changed;
    }

    public void requestMute() {
        vimeoLikesChanged = true;
    }

    public boolean consumePendingMute() {
        boolean changed = vimeoLikesChanged;
        vimeoLikesChanged = false;
        return changed;
    }

    public void clearSaved() {
        vimeoWatchLaterChanged = true;
    }

    public boolean consumePendingVolume() {
        boolean changed = vimeoWatchLaterChanged;
        vimeoWatchLaterChanged = false;
        return changed;
    }

    public void requestFetch() {
        vimeoAlbumsChanged = true;
    }

    public boolean consumePendingFetch() {
        boolean changed = vimeoAlbumsChanged;
        vimeoAlbumsChanged = false;
        return changed;
    }

    /*
    the Vimeo player: the details of the playing video, and whether the TV's player is ready, the
    duration and the time until which its position reports are held back
     */
    private com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity.NowPlaying vimeoNowPlaying;

    public com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity.NowPlaying getPlayerSecondary() {
        return vimeoNowPlaying;
    }

    public void setPlayerSecondary(com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity.NowPlaying details) {
        vimeoNowPlaying = details;
    }

    public boolean isVimeoBusy() {
        return vimeoBusy;
    }

    public int getVimeoCount() {
        return vimeoDuration;
    }

    public long getUiTimeout() {
        return uiTimeout;
    }

    // endregion vimeo

    // region home

    // endregion home
}
