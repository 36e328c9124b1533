package com.brivevio.tvlink.base;

import android.content.Context;

import com.a.a.d.j;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.connection.protocol.NetworkUtils;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.dlna.DlnaBrowseHelper;
import com.brivevio.tvlink.dlna.NetworkBrowserActivity;
import com.brivevio.tvlink.files.BaseFileBrowser;
import com.brivevio.tvlink.gallery.GalleryLoader;
import com.brivevio.tvlink.guide.GuideData;
import com.brivevio.tvlink.home.loader.HomeFragment;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.tvlink.maps.MapPanController;
import com.brivevio.tvlink.music.adapter.MediaAudioAdapter;
import com.brivevio.tvlink.music.list.AudioItemViews;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.slideshow.SlideshowBrowserActivity;
import com.brivevio.tvlink.slideshow.SlideshowData;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.videos.VideoQuery;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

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

    public void requestRefresh() {
        refreshPending = true;
    }

    public void requestSync() {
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

    public void setNowPlayingImage(String image) {
        nowPlayingImage = image;
    }

    public void setNowPlayingTitle(String title) {
        nowPlayingTitle = title;
    }

    public void setNowPlayingSubtitle(String subtitle) {
        nowPlayingSubtitle = subtitle;
    }

    public void setNowPlayingPosition(int position) {
        nowPlayingPosition = position;
    }

    public void setNowPlayingDuration(int duration) {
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

    public byte getVideoMode() {
        return videoMode;
    }

    public void setVideoMode(byte mode) {
        videoMode = mode;
    }

    /**
     * @return Whether the videos are played in random order
     */
    public boolean isVideoShuffle() {
        return videoShuffle;
    }

    /**
     * @return Whether the playing video is repeated
     */
    public boolean isVideoRepeat() {
        return videoRepeat;
    }

    public void setVideoPlaying(boolean playing) {
        videoPlaying = playing;
    }

    public void setVideoPaused(boolean paused) {
        videoPaused = paused;
    }

    public void setVideoDuration(int duration) {
        videoDuration = duration;
    }

    public boolean hasVideoQueue() {
        return videoItems != null && videoItems.length > 1;
    }

    /*
    music: the playing collection (its currentIndex is the playing track), the list mode, the list shown by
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

    public MediaQuery.Collection getMusicCollection() {
        return musicCollection;
    }

    public void setMusicCollection(MediaQuery.Collection collection) {
        musicCollection = collection;
    }

    public byte getMusicMode() {
        return musicMode;
    }

    public void setMusicMode(byte mode) {
        musicMode = mode;
    }

    public MediaQuery.MediaItem[] getMusicList() {
        return musicList;
    }

    public void setMusicList(MediaQuery.MediaItem[] items) {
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
    public int getMusicOffset() {
        return musicOffset;
    }

    public void setMusicOffset(int offset) {
        musicOffset = offset;
    }

    public int getMusicDuration() {
        return musicDuration;
    }

    public void setMusicDuration(int duration) {
        musicDuration = duration;
    }

    /**
     * @return Whether the tracks are played in random order
     */
    public boolean isMusicShuffle() {
        return musicShuffle;
    }

    /**
     * @return Whether the tracks are repeated
     */
    public boolean isMusicRepeat() {
        return musicRepeat;
    }

    public MediaQuery.CountLabel[] getCachedAlbumArts() {
        return albumArts;
    }

    public void setCachedAlbumArts(MediaQuery.CountLabel[] labels) {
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
    private boolean youTubeReady;
    private boolean youTubeActive;
    private boolean youTubePaused;
    private int youTubeDuration;

    public JsonMapper.VideoItem[] getYouTubeItems() {
        return youTubeItems;
    }

    public void setYouTubeItems(JsonMapper.VideoItem[] items) {
        youTubeItems = items;
    }

    public int getYouTubeIndex() {
        return youTubeIndex;
    }

    public void setYouTubeIndex(int index) {
        youTubeIndex = index;
    }

    public byte getYouTubeMode() {
        return youTubeMode;
    }

    public void setYouTubeMode(byte mode) {
        youTubeMode = mode;
    }

    public void setYouTubeItem(JsonMapper.VideoItem item) {
        youTubeItem = item;
    }

    public void setYouTubeReady(boolean ready) {
        youTubeReady = ready;
    }

    public void setYouTubeActive(boolean active) {
        youTubeActive = active;
    }

    public void setYouTubePaused(boolean paused) {
        youTubePaused = paused;
    }

    public void setYouTubeDuration(int duration) {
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

    public JsonMapper.VideoItem[] getVimeoItems() {
        return vimeoItems;
    }

    public void setVimeoItems(JsonMapper.VideoItem[] items) {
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

    public void setVimeoDuration(int duration) {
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

    public void setSlideshowPrepared(boolean prepared) {
        slideshowPrepared = prepared;
    }

    public void setSlideshowPaused(boolean paused) {
        slideshowPaused = paused;
    }

    public boolean hasPhotoQueue() {
        return slideshow != null && slideshow.images != null && slideshow.images.length > 1;
    }

    /*
    the TV: the device chosen for pairing, its details after the SYNCH, the hosts that answered
    lately, its input sources and schedule, and whether it offers the TV guide
     */
    private NetworkUtils.DeviceProfile connectionInfo;
    private NetworkUtils.DeviceProfile homeItem;
    private NetworkUtils.DeviceInfo deviceInfo;
    private final ArrayList<String> recentRequests = new ArrayList<>();
    private GuideData.ChannelId[] inputSources;
    private GuideData.ScheduleEntry[] schedule;
    private boolean guideAvailable;
    private boolean bluRay;

    public NetworkUtils.DeviceProfile getConnectionInfo() {
        return connectionInfo;
    }

    public void setConnectionInfo(NetworkUtils.DeviceProfile profile) {
        connectionInfo = profile;
    }

    public void setHomeItem(NetworkUtils.DeviceProfile profile) {
        homeItem = profile;
    }

    public void setDeviceInfo(NetworkUtils.DeviceInfo info) {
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

    public void setInputSources(GuideData.ChannelId[] sources) {
        inputSources = sources;
    }

    public void setSchedule(GuideData.ScheduleEntry[] entries) {
        schedule = entries;
    }

    public void setGuideAvailable(boolean available) {
        guideAvailable = available;
    }

    public void setBluRay(boolean bluRay) {
        this.bluRay = bluRay;
    }

    // endregion core

    // region ui

    /*
    now playing, as the mini player and the drawer header show it
     */
    public String getNowPlayingImage() {
        return nowPlayingImage;
    }

    public String getItemTitle() {
        return nowPlayingTitle;
    }

    public String getNowPlayingSubtitle() {
        return nowPlayingSubtitle;
    }

    public int getPosition() {
        return nowPlayingPosition;
    }

    public int getDuration() {
        return nowPlayingDuration;
    }

    /*
    paused states that the players and the mini player toggle: video and YouTube keep theirs in
    the core region (setVideoPaused, setYouTubePaused), the slideshow in the media region; music and Vimeo here
     */
    private boolean musicPaused;
    private boolean vimeoPaused;

    /**
     * @return Whether the video is paused
     */
    public boolean isVideoPaused() {
        return videoPaused;
    }

    /**
     * @return Whether the YouTube video is paused
     */
    public boolean isYouTubePaused() {
        return youTubePaused;
    }

    public boolean isMusicPaused() {
        return musicPaused;
    }

    public void setMusicPaused(boolean paused) {
        musicPaused = paused;
    }

    public boolean isVimeoPaused() {
        return vimeoPaused;
    }

    public void setVimeoPaused(boolean paused) {
        vimeoPaused = paused;
    }

    /*
    the TV's volume (0 - 100); a connected Blu-ray player leaves the volume to the TV, so the
    volume controls are hidden
     */
    private int volume;

    public int getVolume() {
        return volume;
    }

    public void setVolume(int level) {
        volume = level;
    }

    /**
     * @return Whether the paired device is a Blu-ray player
     */
    public boolean isBluRay() {
        return bluRay;
    }

    /**
     * @return Whether the TV guide is offered: always for a TV, for a Blu-ray player when it
     * reports channels
     */
    public boolean isGuideAvailable() {
        return guideAvailable;
    }

    /*
    the DLNA media servers found on the network
     */
    private final ArrayList<DlnaBrowseHelper.DeviceInfo> dlnaItems = new ArrayList<>();

    public void addDlnaItem(DlnaBrowseHelper.DeviceInfo info) {
        synchronized (dlnaItems) {
            for (DlnaBrowseHelper.DeviceInfo item : dlnaItems) {
                if (item.id != null && item.id.equals(info.id)) {
                    return;
                }
            }
            dlnaItems.add(info);
        }
    }

    public void removeDlnaItem(DlnaBrowseHelper.DeviceInfo info) {
        synchronized (dlnaItems) {
            for (int i = dlnaItems.size() - 1; i >= 0; i--) {
                if (dlnaItems.get(i).id != null && dlnaItems.get(i).id.equals(info.id)) {
                    dlnaItems.remove(i);
                }
            }
        }
    }

    /*
    what a screen hands to the player it opens: the web video session, the music layout, the
    video selection
     */
    private BaseHQCPPlayerActivity.PlaybackSession playbackSession;
    private AudioItemViews.LayoutSpec musicLayout;
    private VideoQuery.VideoSelection videoSelection;
    private boolean selectionActive;
    private boolean directPlayback;

    /**
     * @param session The session, or null to forget it
     * @param youTube Whether the YouTube player (else the Vimeo player) opens it
     */
    public void setPlaybackSession(BaseHQCPPlayerActivity.PlaybackSession session, boolean youTube) {
        playbackSession = session;
    }

    public BaseHQCPPlayerActivity.PlaybackSession getPlaybackSession() {
        return playbackSession;
    }

    public void setMusicLayout(AudioItemViews.LayoutSpec layout) {
        musicLayout = layout;
    }

    public AudioItemViews.LayoutSpec getMusicLayout() {
        return musicLayout;
    }

    public void setVideoSelection(VideoQuery.VideoSelection selection) {
        videoSelection = selection;
    }

    public VideoQuery.VideoSelection getVideoSelection() {
        return videoSelection;
    }

    public void setSelectionActive(boolean active) {
        selectionActive = active;
    }

    public void setDirectPlayback(boolean direct) {
        directPlayback = direct;
    }

    // endregion ui

    // region music

    /*
    music: shuffle and repeat as the player sets them, and the styles of the chosen track (set in
    the tools region)
     */
    public void setMusicShuffle(boolean shuffle) {
        musicShuffle = shuffle;
    }

    public void setMusicRepeat(boolean repeat) {
        musicRepeat = repeat;
    }

    public MediaAudioAdapter.ItemState getPrimaryItemState() {
        return musicPrimaryState;
    }

    public MediaAudioAdapter.ItemState getSecondaryItemState() {
        return musicSecondaryState;
    }

    /*
    what the music browser keeps while the player is open: the item of the detail panel and the
    album opened inside it, and the y of its content in the window
     */
    private AudioItemViews.StyleSpec musicPanelItem;
    private AudioItemViews.StyleSpec musicPanelSecondaryItem;
    private int topOffset;

    public void setMusicItem(AudioItemViews.StyleSpec item) {
        musicPanelItem = item;
    }

    public AudioItemViews.StyleSpec getMusicItem() {
        return musicPanelItem;
    }

    public void setSecondaryMusicItem(AudioItemViews.StyleSpec item) {
        musicPanelSecondaryItem = item;
    }

    public AudioItemViews.StyleSpec getSecondaryMusicItem() {
        return musicPanelSecondaryItem;
    }

    public void setTopOffset(int y) {
        topOffset = y;
    }

    public int getTopOffset() {
        return topOffset;
    }

    /**
     * @return Whether a browser's shared transition to a player runs; the player clears it when
     * the transition ends
     */
    public boolean isTransitionRunning() {
        return transitionRunning;
    }

    /*
    video: shuffle and repeat as the player sets them, whether a video plays and its duration
     */
    public void setShuffleEnabled(boolean shuffle) {
        videoShuffle = shuffle;
    }

    public void setRepeatEnabled(boolean repeat) {
        videoRepeat = repeat;
    }

    public boolean isVideoPlaying() {
        return videoPlaying;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    // endregion music

    // region media

    /*
    photos: the image the viewers show and how the remote viewer fetches its images (1 by url,
    2 through the proxy named by the key: "dfi" Dropbox, "ofi" OneDrive), the size of the image on
    the TV, the TV's slideshow effects, the slide shown and the choices of the slideshow browser
     */
    private int galleryIndex;
    private byte galleryLoadMode;
    private String galleryProxy;
    private boolean galleryRemote;
    private int[] imageSizes;
    private String[] slideshowEffects;
    private int slideshowIndex;
    private SlideshowBrowserActivity.SavedState[] slideshowChoices;

    public GalleryLoader.ImageItem[] getGalleryItems() {
        return galleryItems;
    }

    public int getGalleryIndex() {
        return galleryIndex;
    }

    public void setGalleryIndex(int index) {
        galleryIndex = index;
    }

    public byte getGalleryLoadMode() {
        return galleryLoadMode;
    }

    public void setGalleryLoadMode(byte mode) {
        galleryLoadMode = mode;
    }

    public String getGalleryProxy() {
        return galleryProxy;
    }

    public void setGalleryProxy(String key) {
        galleryProxy = key;
    }

    /**
     * @return Whether the viewer shows images of another host (RemoteImageViewerActivity)
     */
    public boolean isRemoteImages() {
        return galleryRemote;
    }

    public void setGalleryRemote(boolean remote) {
        galleryRemote = remote;
    }

    /**
     * @return The width and height of the image shown
     */
    public int[] getImageSizes() {
        return imageSizes;
    }

    public void setImageSizes(int[] sizes) {
        imageSizes = sizes;
    }

    public String[] getEffects() {
        return slideshowEffects;
    }

    public void saveEffects(String[] effects) {
        slideshowEffects = effects;
    }

    public int getSlideshowIndex() {
        return slideshowIndex;
    }

    public void setSlideshowIndex(int index) {
        slideshowIndex = index;
    }

    public boolean isSlideshowPrepared() {
        return slideshowPrepared;
    }

    public boolean isSlideshowPaused() {
        return slideshowPaused;
    }

    public SlideshowBrowserActivity.SavedState[] getSavedState() {
        return slideshowChoices;
    }

    public void saveState(SlideshowBrowserActivity.SavedState[] choices) {
        slideshowChoices = choices;
    }

    // endregion media

    // region tools

    /*
    the TV guide: the TV's input sources and schedule (kept in region core), and whether a guide
    came from the TV since the app started (GuideHelper keeps it in the cache)
     */
    private boolean guideLoaded;

    public GuideData.ChannelId[] getInputSources() {
        return inputSources;
    }

    public GuideData.ScheduleEntry[] getSchedule() {
        return schedule;
    }

    public boolean hasStoredGuide() {
        return guideLoaded;
    }

    public void onGuideLoaded() {
        guideLoaded = true;
    }

    /*
    maps: the place search results, kept while the screen is recreated
     */
    private MapPanController.AddressResult[] mapsSearchResults;

    public MapPanController.AddressResult[] getMapsSearchResults() {
        return mapsSearchResults;
    }

    public void setMapsSearchResults(MapPanController.AddressResult[] results) {
        mapsSearchResults = results;
    }

    /*
    USB browser: the device and the folder shown, the folder entry being opened and whether it joins
    the path history, and the listings the TV sent (JSON by folder path)
     */
    private BaseFileBrowser.Device usbDevice;
    private String usbPath;
    private BaseFileBrowser.FileEntry usbEntry;
    private boolean usbEntryAdded;
    private final HashMap<String, String> usbListings = new HashMap<>();

    public BaseFileBrowser.Device getCurrentDevice() {
        return usbDevice;
    }

    public void setCurrentDevice(BaseFileBrowser.Device device) {
        usbDevice = device;
    }

    public String getCurrentPath() {
        return usbPath;
    }

    public void setCurrentPath(String path) {
        usbPath = path;
    }

    public void enterEntry(BaseFileBrowser.FileEntry entry, boolean addToHistory) {
        usbEntry = entry;
        usbEntryAdded = addToHistory;
    }

    public BaseFileBrowser.FileEntry getCurrentEntry() {
        return usbEntry;
    }

    public boolean isNavigable() {
        return usbEntryAdded;
    }

    public boolean hasCachedListing(String path) {
        synchronized (usbListings) {
            return usbListings.containsKey(path);
        }
    }

    public String getCachedListing(String path) {
        synchronized (usbListings) {
            return usbListings.get(path);
        }
    }

    public void cacheListing(String path, String json) {
        synchronized (usbListings) {
            usbListings.put(path, json);
        }
    }

    /*
    what the music player starts from (its own part sets them too): the styles of the chosen track,
    and whether a browser's shared transition to a player runs
     */
    private MediaAudioAdapter.ItemState musicPrimaryState;
    private MediaAudioAdapter.ItemState musicSecondaryState;
    private boolean transitionRunning;

    public void setPrimaryItemState(MediaAudioAdapter.ItemState state) {
        musicPrimaryState = state;
    }

    public void setSecondaryItemState(MediaAudioAdapter.ItemState state) {
        musicSecondaryState = state;
    }

    public void setTransitionRunning(boolean running) {
        transitionRunning = running;
    }

    // endregion tools

    // region cloud

    /*
    cloud browser: the Dropbox session and whether it is linked, signed in with a stored token or
    waiting for the sign-in screen to return; the OneDrive client and whether it is linked
     */
    private DropboxAPI<AndroidAuthSession> dropboxApi;
    private boolean dropboxLinked;
    private boolean storedDropboxToken;
    private boolean authPending;
    private j oneDriveClient;
    private boolean oneDriveLinked;

    public DropboxAPI<AndroidAuthSession> getDropboxApi() {
        return dropboxApi;
    }

    public void setDropboxApi(DropboxAPI<AndroidAuthSession> api) {
        dropboxApi = api;
    }

    public boolean isDropboxLinked() {
        return dropboxLinked;
    }

    public void setDropboxLinked(boolean linked) {
        dropboxLinked = linked;
    }

    public boolean isUsingStoredDropboxToken() {
        return storedDropboxToken;
    }

    public void setUsingStoredDropboxToken(boolean stored) {
        storedDropboxToken = stored;
    }

    public boolean isAuthPending() {
        return authPending;
    }

    public void setAuthPending(boolean pending) {
        authPending = pending;
    }

    public j getOneDriveClient() {
        return oneDriveClient;
    }

    public void setOneDriveClient(j client) {
        oneDriveClient = client;
    }

    public boolean isOneDriveLinked() {
        return oneDriveLinked;
    }

    public void setOneDriveLinked(boolean linked) {
        oneDriveLinked = linked;
    }

    /*
    network (DLNA) browser: the servers found and the folder shown, kept while the screen is
    recreated
     */
    private NetworkBrowserActivity.SavedState browseState;

    public NetworkBrowserActivity.SavedState getSavedBrowseState() {
        return browseState;
    }

    public void saveBrowseState(NetworkBrowserActivity.SavedState state) {
        browseState = state;
    }

    // endregion cloud

    // region youtube

    /*
    the application, for the settings that the static getters below read
     */
    private static AppSectionsState current;

    {
        current = this;
    }

    /**
     * @return The YouTube Data API key: the setting "youtube_api_key" ("" when none is set)
     */
    public static String getApiKey() {
        return current != null ? new PreferenceStore(current).getString("youtube_api_key", "") : "";
    }

    /**
     * @return The address the Google APIs (YouTube Data API, profile) are called at: the setting
     * "youtube_api_base", by default https://www.googleapis.com
     */
    public static String getApiBase() {
        final String base = "https://www.googleapis.com";
        return current != null ? new PreferenceStore(current).getString("youtube_api_base", base) : base;
    }

    /*
    the signed-in account: the access token, whether signed in, the account name, whether the
    account picker was opened, the profile; the favourite ids the feeds mark
     */
    private String youTubeToken;
    private boolean youTubeSignedIn;
    private String youTubeAccount;
    private boolean pickerOpened;
    private ChannelJsonCodec.AccountInfo youTubeProfile;
    private ChannelJsonCodec.FavouriteIds youTubeFavourites;

    public String getYouTubeToken() {
        return youTubeToken;
    }

    public void setYouTubeToken(String token) {
        youTubeToken = token;
    }

    public boolean isYouTubeSignedIn() {
        return youTubeSignedIn;
    }

    public void markYouTubeSignedIn() {
        youTubeSignedIn = true;
    }

    public void clearYouTubeSignedIn() {
        youTubeSignedIn = false;
    }

    public String getYouTubeAccount() {
        return youTubeAccount;
    }

    public void setYouTubeAccount(String account) {
        youTubeAccount = account;
    }

    public boolean isYouTubeSignInStarted() {
        return pickerOpened;
    }

    public void markYouTubeSignInStarted() {
        pickerOpened = true;
    }

    public ChannelJsonCodec.AccountInfo getYouTubeProfile() {
        return youTubeProfile;
    }

    public void setYouTubeProfile(ChannelJsonCodec.AccountInfo info) {
        youTubeProfile = info;
    }

    public ChannelJsonCodec.FavouriteIds getYouTubeFavourites() {
        return youTubeFavourites;
    }

    public void setYouTubeFavourites(ChannelJsonCodec.FavouriteIds favourites) {
        youTubeFavourites = favourites;
    }

    /*
    the feed cache, the start-up data, the channel shown by the channel screen, the section opened
    from it, the comment being written
     */
    private CacheStore youTubeCache;
    private ChannelJsonCodec.HomeData youTubeHome;
    private ChannelJsonCodec.AppSettings channelSettings;
    private JsonMapper.Section currentSection;
    private JsonMapper.ListState pendingComment;

    public CacheStore getYouTubeCacheStore() {
        return youTubeCache;
    }

    public void setYouTubeCacheStore(CacheStore cache) {
        youTubeCache = cache;
    }

    public ChannelJsonCodec.HomeData getYouTubeHome() {
        return youTubeHome;
    }

    public void setYouTubeHome(ChannelJsonCodec.HomeData data) {
        youTubeHome = data;
    }

    public ChannelJsonCodec.AppSettings getYouTubeChannel() {
        return channelSettings;
    }

    public void setYouTubeChannel(ChannelJsonCodec.AppSettings settings) {
        channelSettings = settings;
    }

    public JsonMapper.Section getCurrentSection() {
        return currentSection;
    }

    public void setCurrentSection(JsonMapper.Section section) {
        currentSection = section;
    }

    public JsonMapper.ListState getPendingComment() {
        return pendingComment;
    }

    public void setPendingComment(JsonMapper.ListState state) {
        pendingComment = state;
    }

    /*
    the account's playlists, and whether they changed since the playlists page showed them
     */
    private JsonMapper.VideoItem[] myPlaylists;
    private boolean myPlaylistsChanged;

    public JsonMapper.VideoItem[] getMyPlaylists() {
        return myPlaylists;
    }

    public void setMyPlaylists(JsonMapper.VideoItem[] playlists) {
        myPlaylists = playlists;
    }

    /**
     * Adds a playlist the account created.
     */
    public void addMyPlaylist(JsonMapper.VideoItem playlist) {
        if (myPlaylists != null) {
            JsonMapper.VideoItem[] playlists = Arrays.copyOf(myPlaylists, myPlaylists.length + 1);
            playlists[myPlaylists.length] = playlist;
            myPlaylists = playlists;
        }
        myPlaylistsChanged = true;
    }

    /**
     * Counts a video added to or removed from one of the account's playlists.
     */
    public void adjustMyPlaylistCount(String playlistId, boolean removed) {
        for (int i = 0; myPlaylists != null && i < myPlaylists.length; i++) {
            if (myPlaylists[i] != null && playlistId != null && playlistId.equals(myPlaylists[i].playlistId)) {
                myPlaylists[i].playlistItemCount = Math.max(0, myPlaylists[i].playlistItemCount + (removed ? -1 : 1));
                myPlaylistsChanged = true;
            }
        }
    }

    public boolean consumeMyPlaylistsChanged() {
        final boolean changed = myPlaylistsChanged;
        myPlaylistsChanged = false;
        return changed;
    }

    /*
    set when the subscriptions page should show the list it holds instead of loading it again
     */
    private boolean subscriptionsKept;

    public boolean consumeSubscriptionsKept() {
        final boolean kept = subscriptionsKept;
        subscriptionsKept = false;
        return kept;
    }

    /*
    channel thumbnails by channel id
     */
    private final HashMap<String, String> channelThumbnails = new HashMap<>();

    public String getChannelThumbnail(String channelId) {
        synchronized (channelThumbnails) {
            return channelThumbnails.get(channelId);
        }
    }

    public void putChannelThumbnail(String channelId, String thumbnail) {
        if (channelId != null && thumbnail != null) {
            synchronized (channelThumbnails) {
                channelThumbnails.put(channelId, thumbnail);
            }
        }
    }

    /*
    the selection: the playlist last opened in a section list, its items and the token of its next
    page
     */
    private String selectionKey;
    private JsonMapper.VideoItem[] selectionItems;
    private String selectionToken;

    public void cacheSectionItems(String playlistId, JsonMapper.VideoItem[] items, String nextPageToken) {
        selectionKey = playlistId;
        selectionItems = items;
        selectionToken = nextPageToken;
    }

    /**
     * @return The items of the selection if it is the given playlist, else null
     */
    public JsonMapper.VideoItem[] getSelectionItems(String playlistId) {
        return (playlistId != null && playlistId.equals(selectionKey)) ? selectionItems : null;
    }

    public String getSelectionKey() {
        return selectionKey;
    }

    /**
     * @return The token of the selection's next page
     */
    public String getSelectionToken() {
        return selectionToken;
    }

    public void setSelectionToken(String nextPageToken) {
        selectionToken = nextPageToken;
    }

    public void clearSelection() {
        selectionKey = null;
        selectionItems = null;
        selectionToken = null;
    }

    /*
    the player: what it shows of the video, and the YouTube state the TV reports (see region core)
     */
    private BaseHQCPPlayerActivity.NowPlaying youTubePlaying;

    public BaseHQCPPlayerActivity.NowPlaying getYouTubeNowPlaying() {
        return youTubePlaying;
    }

    public void setYouTubeNowPlaying(BaseHQCPPlayerActivity.NowPlaying playing) {
        youTubePlaying = playing;
    }

    /**
     * @return Whether the TV has reported the video ready
     */
    public boolean isYouTubeReady() {
        return youTubeReady;
    }

    public boolean isYouTubeActive() {
        return youTubeActive;
    }

    /**
     * @return The duration of the YouTube video in seconds
     */
    public int getYouTubeDuration() {
        return youTubeDuration;
    }

    // endregion youtube

    // region vimeo

    /**
     * The base address of the Vimeo API: the setting "vimeo_api_base" of tvlink_settings, by
     * default the real API's.
     */
    public static String getVimeoApiBase(Context context) {
        return new PreferenceStore(context).getString("vimeo_api_base",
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

    public boolean isVimeoSignInStarted() {
        return vimeoSignInStarted;
    }

    public void markVimeoSignInStarted() {
        vimeoSignInStarted = true;
    }

    /*
    Vimeo data: the disk cache of API answers, the categories (with the app-level access token),
    the local favourites' ids (videos first, channels second), the signed-in user, the browsed
    user, channel, group and category, and the signed-in user's albums
     */
    private CacheStore vimeoCache;
    private VimeoJson.CategoryList vimeoCategories;
    private VimeoJson.Pair2 vimeoFavourites;
    private VimeoJson.BrandedUser vimeoAccount;
    private VimeoJson.BrandedUser vimeoBrowsedUser;
    private VimeoJson.BrandedChannel vimeoChannel;
    private VimeoJson.BrandedGroup vimeoGroup;
    private VimeoJson.BrandedCategory vimeoCategory;
    private VimeoJson.Channel[] vimeoAlbums;

    public CacheStore getVimeoCacheStore() {
        if (vimeoCache == null) {
            vimeoCache = new CacheStore(this, "vimeo", true, (byte) 0);
        }
        return vimeoCache;
    }

    public VimeoJson.CategoryList getVimeoCategoryList() {
        return vimeoCategories;
    }

    public void setVimeoCategoryList(VimeoJson.CategoryList list) {
        vimeoCategories = list;
    }

    public VimeoJson.Pair2 getVimeoFavourites() {
        return vimeoFavourites;
    }

    public void setVimeoFavourites(VimeoJson.Pair2 favourites) {
        vimeoFavourites = favourites;
    }

    public VimeoJson.BrandedUser getVimeoAccount() {
        return vimeoAccount;
    }

    public void setVimeoAccount(VimeoJson.BrandedUser user) {
        vimeoAccount = user;
    }

    public VimeoJson.BrandedUser getBrandedUser() {
        return vimeoBrowsedUser;
    }

    public void setBrandedUser(VimeoJson.BrandedUser user) {
        vimeoBrowsedUser = user;
    }

    public VimeoJson.BrandedChannel getVimeoChannel() {
        return vimeoChannel;
    }

    public void setVimeoChannel(VimeoJson.BrandedChannel channel) {
        vimeoChannel = channel;
    }

    public VimeoJson.BrandedGroup getVimeoGroup() {
        return vimeoGroup;
    }

    public void setVimeoGroup(VimeoJson.BrandedGroup group) {
        vimeoGroup = group;
    }

    public VimeoJson.BrandedCategory getBrandedCategory() {
        return vimeoCategory;
    }

    public void setBrandedCategory(VimeoJson.BrandedCategory category) {
        vimeoCategory = category;
    }

    public VimeoJson.Channel[] getVimeoAlbums() {
        return vimeoAlbums;
    }

    public void setVimeoAlbums(VimeoJson.Channel[] albums) {
        vimeoAlbums = albums;
    }

    /**
     * Puts a new album first in the signed-in user's albums, when they are loaded.
     */
    public void addVimeoAlbum(VimeoJson.Channel album) {
        if (vimeoAlbums != null && album != null) {
            VimeoJson.Channel[] albums =
                    new VimeoJson.Channel[vimeoAlbums.length + 1];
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
            for (VimeoJson.Channel album : vimeoAlbums) {
                if (album != null && albumId.equals(album.id)) {
                    album.videoCount = Math.max(0, album.videoCount + (removed ? -1 : 1));
                }
            }
        }
    }

    /*
    Vimeo subscriptions as last seen, by uri: channels, groups joined and users followed
     */
    private final HashMap<String, Boolean> vimeoChannelFlags = new HashMap<>();
    private final HashMap<String, Boolean> vimeoGroupFlags = new HashMap<>();
    private final HashMap<String, Boolean> vimeoUserFlags = new HashMap<>();

    public boolean hasVimeoChannelState(String uri) {
        return vimeoChannelFlags.containsKey(uri);
    }

    public boolean isVimeoChannelSubscribed(String uri) {
        return Boolean.TRUE.equals(vimeoChannelFlags.get(uri));
    }

    public void putVimeoChannelSubscribed(String uri, boolean subscribed) {
        vimeoChannelFlags.put(uri, subscribed);
    }

    public boolean hasVimeoGroupState(String uri) {
        return vimeoGroupFlags.containsKey(uri);
    }

    public boolean isVimeoGroupJoined(String uri) {
        return Boolean.TRUE.equals(vimeoGroupFlags.get(uri));
    }

    public void putVimeoGroupJoined(String uri, boolean joined) {
        vimeoGroupFlags.put(uri, joined);
    }

    public boolean isVimeoUserFollowed(String uri) {
        return Boolean.TRUE.equals(vimeoUserFlags.get(uri));
    }

    public void putVimeoUserFollowed(String uri, boolean following) {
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

    public void markVimeoChannelsChanged() {
        vimeoChannelsChanged = true;
    }

    public boolean consumeVimeoChannelsChanged() {
        boolean changed = vimeoChannelsChanged;
        vimeoChannelsChanged = false;
        return changed;
    }

    public void markVimeoGroupsChanged() {
        vimeoGroupsChanged = true;
    }

    public boolean consumeVimeoGroupsChanged() {
        boolean changed = vimeoGroupsChanged;
        vimeoGroupsChanged = false;
        return changed;
    }

    public void markVimeoFollowingChanged() {
        vimeoFollowingChanged = true;
    }

    public boolean consumeVimeoFollowingChanged() {
        boolean changed = vimeoFollowingChanged;
        vimeoFollowingChanged = false;
        return changed;
    }

    public void markVimeoLikesChanged() {
        vimeoLikesChanged = true;
    }

    public boolean consumeVimeoLikesChanged() {
        boolean changed = vimeoLikesChanged;
        vimeoLikesChanged = false;
        return changed;
    }

    public void markVimeoWatchLaterChanged() {
        vimeoWatchLaterChanged = true;
    }

    public boolean consumeVimeoWatchLaterChanged() {
        boolean changed = vimeoWatchLaterChanged;
        vimeoWatchLaterChanged = false;
        return changed;
    }

    public void markVimeoAlbumsChanged() {
        vimeoAlbumsChanged = true;
    }

    public boolean consumeVimeoAlbumsChanged() {
        boolean changed = vimeoAlbumsChanged;
        vimeoAlbumsChanged = false;
        return changed;
    }

    /*
    the Vimeo player: the details of the playing video, and whether the TV's player is ready, the
    duration and the time until which its position reports are held back
     */
    private BaseHQCPPlayerActivity.NowPlaying vimeoNowPlaying;

    public BaseHQCPPlayerActivity.NowPlaying getVimeoNowPlaying() {
        return vimeoNowPlaying;
    }

    public void setVimeoNowPlaying(BaseHQCPPlayerActivity.NowPlaying details) {
        vimeoNowPlaying = details;
    }

    public boolean isVimeoBusy() {
        return vimeoBusy;
    }

    public int getVimeoDuration() {
        return vimeoDuration;
    }

    public long getUiTimeout() {
        return uiTimeout;
    }

    // endregion vimeo

    // region home

    /*
    the home screen: the number of pages it was built with, whether it was rebuilt once a guide
    came in, whether its search includes online results, and the state its features page loaded
    (counts, collages, accent colour)
     */
    private int homePageCount;
    private boolean guideShown;
    private boolean searchOnline;
    private HomeFragment.HomeState homeState;

    public int getPageCount() {
        return homePageCount;
    }

    public void setPageCount(int count) {
        homePageCount = count;
    }

    public boolean consumeReload() {
        final boolean pending = reloadPending;
        reloadPending = false;
        return pending;
    }

    public boolean consumeRefresh() {
        final boolean pending = refreshPending;
        refreshPending = false;
        return pending;
    }

    public boolean consumeSync() {
        final boolean pending = syncPending;
        syncPending = false;
        return pending;
    }

    /**
     * @return Whether the home screen was rebuilt after a guide came in
     */
    public boolean isGuideShown() {
        return guideShown;
    }

    public void markGuideShown() {
        guideShown = true;
    }

    /**
     * @return The time the servers were started or an interstitial ad was last shown
     */
    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public void setSearchActive(boolean online) {
        searchOnline = online;
    }

    public HomeFragment.HomeState getHomeState() {
        return homeState;
    }

    public void saveHomeState(HomeFragment.HomeState state) {
        homeState = state;
    }

    /*
    the short YouTube and Vimeo feeds of the features page (null while loading), each shown with
    an animation once after it came in
     */
    private JsonMapper.VideoItem[] homeYouTubeItems;
    private JsonMapper.VideoItem[] homeVimeoItems;
    private boolean youTubeIntroPending;
    private boolean vimeoIntroPending;

    public JsonMapper.VideoItem[] getHomeYouTubeItems() {
        return homeYouTubeItems;
    }

    public void setHomeYouTubeItems(JsonMapper.VideoItem[] items) {
        homeYouTubeItems = items;
        youTubeIntroPending = items != null;
    }

    public boolean claimYouTubeIntro() {
        final boolean pending = youTubeIntroPending;
        youTubeIntroPending = false;
        return pending;
    }

    public JsonMapper.VideoItem[] getHomeVimeoItems() {
        return homeVimeoItems;
    }

    public void setHomeVimeoItems(JsonMapper.VideoItem[] items) {
        homeVimeoItems = items;
        vimeoIntroPending = items != null;
    }

    public boolean claimVimeoIntro() {
        final boolean pending = vimeoIntroPending;
        vimeoIntroPending = false;
        return pending;
    }

    /*
    the paired TV: what it reported after the SYNCH, the DLNA servers known, and a reset on
    disconnecting
     */
    private int channelCount;

    public NetworkUtils.DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public DlnaBrowseHelper.DeviceInfo[] getDlnaItems() {
        synchronized (dlnaItems) {
            return dlnaItems.toArray(new DlnaBrowseHelper.DeviceInfo[dlnaItems.size()]);
        }
    }

    public boolean hasDlnaItem(DlnaBrowseHelper.DeviceInfo info) {
        synchronized (dlnaItems) {
            for (DlnaBrowseHelper.DeviceInfo item : dlnaItems) {
                if (item.id != null && item.id.equals(info.id)) {
                    return true;
                }
            }
            return false;
        }
    }

    public void setChannelCount(int count) {
        channelCount = count;
    }

    /**
     * Forgets what the paired TV reported: its details and whether it offers the TV guide.
     */
    public void clearSession() {
        setHomeItem(null);
        setDeviceInfo(null);
        setGuideAvailable(false);
    }

    /**
     * Forgets the now-playing details.
     */
    public void resetState() {
        setNowPlayingImage(null);
        setNowPlayingTitle(null);
        setNowPlayingSubtitle(null);
        setNowPlayingPosition(0);
        setNowPlayingDuration(0);
    }

    // endregion home
}
