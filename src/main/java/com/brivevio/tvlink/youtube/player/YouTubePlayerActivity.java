package com.brivevio.tvlink.youtube.player;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.brivevio.tvlink.base.AppSectionsState;
import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.connection.protocol.ControlSender;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.model.JsonMapper.Comment;
import com.brivevio.tvlink.hqcp.model.JsonMapper.ListState;
import com.brivevio.tvlink.hqcp.model.JsonMapper.VideoItem;
import com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.tvlink.hqcp.player.adapters.SectionPagerAdapter;
import com.brivevio.tvlink.hqcp.player.views.PlayerHeaderViewHolder.ImageCallback;
import com.brivevio.tvlink.messages.ToastHelper;
import com.brivevio.tvlink.messages.WorkingToastHelper;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.FavouriteIds;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.ApiResponse;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.FeedPage;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.FeedQuery;
import com.brivevio.tvlink.youtube.player.adapters.YoutubeSectionPagerAdapter;
import com.brivevio.tvlink.youtube.request.YouTubeFeedLoader;
import com.brivevio.tvlink.youtube.request.YouTubeFeedLoader.FeedRequest;
import com.brivevio.tvlink.youtube.request.YoutubeFeedLoader;
import com.brivevio.tvlink.ui.ImageLoader;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class YouTubePlayerActivity extends BaseHQCPPlayerActivity {

    // session data
    private String accountName;
    /**
     * Shared with the pager adapter, the feed loader and VideoLoader, so at most four of their
     * background jobs run at once. Its threads end after 30 s idle (see onCreate), so a destroyed
     * player leaves none behind.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private final Handler handler = new Handler();
    private JsonMapper.VideoItem currentVideo;
    private JsonMapper.Comment pendingComment;
    /**
     * Cleared in onPause. The player buttons read it, and it is shown only when the app holds no
     * session.
     */
    private NowPlaying currentSession;
    /**
     * Set by 1058 and cleared by 1056, 1057, 1092 or the next 1059. While it is set, 1059 takes
     * the reset branch.
     */
    private boolean resumePending = false;

    // handler used to post authentication results back to the main thread
    private final Handler mainHandler = new Handler();

    // listener used for performing youtube actions
    private final YouTubeFeedLoader.RequestListener youTubeListener =
            new YouTubeFeedLoader.RequestListener() {
        @Override
        public void onSuccess(YouTubeFeedLoader.FeedRequest job) {

            // ask the user to grant access if the request needs it
            if (job != null && job.authException != null) {
                launchAuthIntent(job.authException);
            }
        }

        @Override
        public void onFailure() {
            showGenericError();
        }
    };

    // listener used for player control feedback
    private final PlayerControls playerListener = new PlayerControls() {

        // Player buttons are mapped to YouTube actions: play likes, next unlikes, previous toggles
        // the subscription.
        @Override
        public void onLikeClicked() {
            // like item
            if (currentSession != null && currentSession.subtitle != null &&
                    currentSession.title != null) {
                likeResource(currentSession.subtitle, currentSession.title);
            }
        }

        @Override
        public void onDislikeClicked() {
            // unlike item
            if (currentSession != null && currentSession.subtitle != null &&
                    currentSession.title != null) {
                unlikeResource(currentSession.subtitle, currentSession.title);
            }
        }

        @Override
        public void onSubscribeClicked() {
            // subscribe to or unsubscribe from channel
            if (currentSession != null && currentSession.uploadDate != null &&
                    currentSession.viewCount != null) {
                toggleSubscription(currentSession.uploadDate, currentSession.viewCount);
            }
        }

        @Override
        public void onRelatedClicked() {
            writeComment();
        }

        @Override
        public void onPositionSelected(int index) {
            // process playlist selection
            playItemAt(index);
        }

        @Override
        public void onSeekRequested(int progress) {
            playQueueItemAt(progress);
        }

        @Override
        public void onQueueSelected(JsonMapper.VideoItem[] items, int position) {
            setQueueAndPlay(items, position);
        }

        @Override
        public void onQueueSet(JsonMapper.VideoItem[] newQueue, int startIndex) {
            setQueueAndPlay(newQueue, startIndex);
        }

        @Override
        public void onPageLoaded() {
            setLoadingVisible(false, true);
        }
    };

    // handles callbacks from session loader
    private final SessionListener sessionCallback = new SessionListener() {
        // Runs on the handler's thread with the session from VideoLoader, whether it is complete
        // or not. That session becomes both the app-wide and the local one.
        @Override
        public void onSessionReady(NowPlaying playerValues) {
            app.setYouTubeNowPlaying(playerValues);
            currentSession = playerValues;
            showDetails(playerValues);
        }
    };

    @Override
    public void onServiceEvent(int id, Intent intent) {

        // handle media player state updates
        switch (id) {
            case 1055:
                setSeekBarVisible(true);
                applyDuration(app.getYouTubeDuration());
                app.setYouTubeReady(true);
                break;
            case 1059:
                // After 1058 has set resumePending, the next 1059 only resets the time display and
                // clears the flag, skipping the state and volume updates.
                if (!resumePending) {
                    setBufferingState(false, false, true);
                    setSeekBarVisible(true);
                    if (!app.isYouTubeReady()) {
                        app.setYouTubeReady(true);
                        applyDuration(app.getYouTubeDuration());
                    }

                    // verify intent parameter was received
                    if (intent.hasExtra("param")) {
                        final String value = intent.getStringExtra("param");
                        boolean success = true;
                        int posInt = 0;
                        try {
                            posInt = Integer.parseInt(value);
                        } catch (Exception e) {
                            success = false;
                        }
                        if (success) {
                            updateSeekBar(posInt);
                        }
                    }
                } else {
                    resetTimeDisplay();
                    setSeekBarVisible(false);
                    resumePending = false;
                }
                break;
            case 1056:
                resumePending = false;
                setBufferingState(true, true, true);
                break;
            case 1058:
                resumePending = true;
                setSeekBarVisible(false);
                setPlayPauseState(true, true, false);
                resetTimeDisplay();
                break;
            case 1053:
                setPlayPauseState(true, true, false);
                break;
            case 1060:
                setBufferingState(false, false, true);
                showYoutubeError();
                break;
            case 1057:
                resumePending = false;
                setSeekBarVisible(true);
                setBufferingState(false, true, true);
                break;
            case 1054:
                setPlayPauseState(true, true, true);
                break;
            case 1092:
                resumePending = false;
                reloadVideoItems();
                app.setYouTubeNowPlaying(null);
                reloadCurrentItem();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        executor.allowCoreThreadTimeOut(true);

        // setup command sender
        this.commandSender = new ControlSender("YOUTUBE", app);

        // set the layout
        setContentView(R.layout.hqcp_player);
    }

    @Override
    public void onResume() {
        loadVideo(true, null, app.getYouTubeIndex());
        super.onResume();
        checkPlaybackState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both copies are cleared, so loadItemDetails builds the session again after the activity
        // returns.
        this.currentSession = null;
        app.setYouTubeNowPlaying(null);
    }

    /**
     * resumes playback unless the current media type is 6
     */
    private void checkPlaybackState() {
        // Media type 6 is left as it is; every other type resumes playback.
        if (app != null && app.getMediaType() != 6) {
            resumePlayback();
        }
    }

    @Override
    public byte getPlayerType() {
        return app.getYouTubeMode();
    }

    @Override
    protected int getMediaDuration() {
        return app.getYouTubeDuration();
    }

    @Override
    protected boolean isActive () {
        // return paused boolean flag
        return app.isYouTubeActive();
    }

    @Override
    public boolean isPausedByUser () {
        // return seeking boolean flag
        return app.isYouTubePaused();
    }

    @Override
    public void setPlaybackActive(boolean isTimeEditable) {
        app.setYouTubeActive(isTimeEditable);
    }

    @Override
    public void setPausedByUser(boolean isDown) {
        // stores the seeking flag
        app.setYouTubePaused(isDown);
    }

    /**
     * gets the items for the current player state
     */
    @Override
    protected VideoItem[] getVideoItems() {

        // This state-to-list mapping must stay in step with selectAndPlay, which indexes the same
        // lists: 0 and 3 use channels, 1 the source, 2 the queue. Unknown states yield an empty
        // array, never null.
        final byte mediaType = app.getYouTubeMode();
        if (mediaType == 0 || mediaType == 3) {
            return app.getYouTubeItems();
        } else if (mediaType == 2) {
            return app.getYouTubeQueue();
        } else if (mediaType == 1) {
            return app.getYouTubeSource();
        } else {
            // unknown state - send blank array
            return new VideoItem[0];
        }
    }

    /**
     * likes a video, or asks for sign-in first
     * @param videoId - ID of video liked
     * @param videoTitle - short title of video liked
     */
    private void likeResource(final String videoId, final String videoTitle) {
        if (videoId != null) {
            if (app.isYouTubeSignedIn()) {
                final Resources res = getResources();
                // getYouTubeToken returns the token stored by onAuthTokenReceived; YouTubeActionTask
                // takes it as its last argument.
                final String token = app.getYouTubeToken();
                final String successMessage = res.getString(R.string.resource_added_to_name,
                        videoTitle, res.getString(R.string.likes));
                final String errMsg = res.getString(R.string.generic_processing_error);
                // 17 and 18 are passed through to YouTubeFeedLoader.createRequest;
                // YouTubeActionTask itself only treats 5 and 6 specially.
                WorkingToastHelper.showWorkingToast(this, successMessage, new YouTubeActionTask(this,
                        (byte) 17, videoId, successMessage, errMsg, token));
            } else {
                // Signed out: code 1 is the like case that replayPendingAction replays after sign-in.
                setMedia((byte) 1, videoId, videoTitle);
            }
        }
    }

    /**
     * removes a like from a video, or asks for sign-in first
     * @param videoId - ID of video liked
     * @param videoTitle - short title of video liked
     */
    private void unlikeResource(final String videoId, final String videoTitle) {
        if (videoId != null) {
            if (app.isYouTubeSignedIn()) {
                final Resources res = getResources();
                final String token = app.getYouTubeToken();
                final String successMessage = res.getString(R.string.resource_removed_from_name,
                        videoTitle, res.getString(R.string.likes));
                final String errMsg = res.getString(R.string.generic_processing_error);
                WorkingToastHelper.showWorkingToast(this, successMessage, new YouTubeActionTask(this,
                        (byte) 18, videoId, successMessage, errMsg, token));
            } else {
                setMedia((byte) 2, videoId, videoTitle);
            }
        }
    }

    /**
     * subscribes to or unsubscribes from a channel, or asks for sign-in first
     * @param channelId - ID of channel to apply action on
     * @param channelTitle - short title of channel to apply action on
     */
    private void toggleSubscription(final String channelId, final String channelTitle) {
        if (channelId != null) {
            if (app.isYouTubeSignedIn()) {
                // check whether the channel is already subscribed
                final boolean cacheResult = app.hasStoredValue(channelId);
                // Subscription state comes from the app's key cache: 6 when the channel is cached,
                // else 5. YouTubeActionTask builds a post body and caches a created id only for 5,
                // and drops the cached entry only for 6.
                final int httpVerb = cacheResult ? 6 : 5;
                final Resources res = getResources();
                final String token = app.getYouTubeToken();
                final String msg;
                if (cacheResult)
                    msg = res.getString(R.string.unsubscribed_from_resource, channelTitle);
                else
                    msg = res.getString(R.string.subscribed_to_resource, channelTitle);
                final String errMsg = res.getString(R.string.generic_processing_error);
                WorkingToastHelper.showWorkingToast(this, msg, new YouTubeActionTask(this,
                        (byte)httpVerb, channelId, msg, errMsg, token));
            } else {
                setMedia((byte) 3, channelId, channelTitle);
            }
        }
    }

    /**
     * opens the comment action for the current video, or asks for sign-in first
     */
    private void writeComment() {
        if (currentVideo != null) {
            if (app.isYouTubeSignedIn()) {
                final ListState params = new ListState();
                params.mode = 0;
                params.primaryFlag = false;
                params.secondaryFlag = true;
                params.primaryItem = currentVideo;
                params.secondaryItem = new VideoItem();
                params.secondaryItem.channelId = currentVideo.channelId;
                showComments(params);
            } else {
                setMedia((byte) 4, null, null);
            }
        }
    }

    /**
     * opens the comment action for the given comment, or asks for sign-in first
     * @param rating comment to act on
     */
    private void replyToComment(final Comment rating) {
        if (rating != null && rating.commentId != null && currentVideo != null) {
            // Stored before the sign-in check so replayPendingAction can replay this comment once a
            // token arrives.
            pendingComment = rating;
            if (app.isYouTubeSignedIn()) {
                final ListState params = new ListState();
                params.mode = 0;
                params.primaryFlag = false;
                params.secondaryFlag = false;
                params.primaryItem = currentVideo;
                params.comment = rating;
                params.secondaryItem = new VideoItem();
                params.secondaryItem.channelId = currentVideo.channelId;
                showComments(params);
            } else {
                setMedia((byte) 5, rating.commentId, null);
            }
        }
    }

    /**
     * executes the comment request in the background when signed in
     * @param args request to execute
     */
    @Override
    protected void onCommentsRequested(final ListState args) {
        // Requests made while signed out are dropped here, not queued for replay.
        if (args != null && app.isYouTubeSignedIn()) {
            YouTubeFeedLoader.submitComment(this, app, args, youTubeListener);
        }
    }


    /**
     * returns the negative red color
     *
     * @return color int
     */
    @Override
    protected int getSeekBarPrimaryColor () {
        return ViewHelper.getColorCompat(getResources(), R.color.negative_red);
    }

    /**
     * returns the primary red color
     *
     * @return color int
     */
    @Override
    protected int getSeekBarSecondaryColor () {
        return ViewHelper.getColorCompat(getResources(), R.color.primary_red);
    }

    /**
     * reloads the item at the current index without playing it
     */
    private void reloadCurrentItem() {
        // Reloads the stored index without writing it back.
        selectAndPlay(app.getYouTubeIndex(), true, false);
    }

    /**
     * repeats the action that was pending before sign-in
     */
    private void replayPendingAction() {

        // mediaType, mediaId and mediaTitle are read here. Codes 1 to 5 match the ones passed to
        // setMedia by likeResource, unlikeResource, toggleSubscription, writeComment and
        // replyToComment. The isYouTubeSignedIn check keeps a replay from re-entering the sign-in branch
        // while still signed out.
        if (mediaType != 0 && app.isYouTubeSignedIn()) {
            if (mediaType == 1) {
                likeResource(mediaId, mediaTitle);
            } else if (mediaType == 2) {
                unlikeResource(mediaId, mediaTitle);
            } else if (mediaType == 3) {
                toggleSubscription(mediaId, mediaTitle);
            } else if (mediaType == 4) {
                // Types 4 and 5 replay from currentVideo and pendingComment, not from mediaId, so
                // those fields must still be set when sign-in completes.
                writeComment();
            } else if (mediaType == 5) {
                replyToComment(pendingComment);
            }
        }
    }

    /**
     * override to display the appropriate adapter to control filtered list display
     * @param array array to assign as the adapter's data source
     */
    @Override
    protected SectionPagerAdapter createPagerAdapter(final PageInfo[] array) {
        return new YoutubeSectionPagerAdapter(this.executor, this.handler, this,
                this.getSupportFragmentManager(), array, this.currentSession, this.playerListener);
    }

    /**
     * returns the listener for player controls
     */
    @Override
    protected PlayerControls getPlayerControls() {
        return this.playerListener;
    }

    @Override
    protected ExecutorService getExecutor() {
        return this.executor;
    }

    @Override
    protected Handler getHandler() {
        return this.handler;
    }

    /**
     * returns the video data for the bottom status bar
     */
    @Override
    protected NowPlaying getNowPlaying () {
        // prefer the app's session - fall back to the local one
        final NowPlaying result = app.getYouTubeNowPlaying();
        // The app-wide session takes priority; the local one covers the time before the app holds
        // one.
        return result == null ? currentSession : result;
    }

    /**
     * shows the details of the given item
     *
     * @return true if the details are being loaded in the background
     */
    @Override
    protected boolean loadItemDetails (VideoItem item) {

        if (item != null) {
            currentVideo = item;
            NowPlaying result = app.getYouTubeNowPlaying();
            // The app's session is reused only when it belongs to the same video; otherwise a new
            // one is built from the item.
            if (result == null || result.subtitle == null || !result.subtitle.equals(item.videoId)) {
                NowPlaying session = new NowPlaying();
                session.mediaType = 0;
                session.title = item.title;
                session.subtitle = item.videoId;
                session.viewCount = item.channelName;
                session.author = item.viewCount;
                session.uploadDate = item.channelId;
                session.loaded = app.hasStoredValue(item.channelId);
                session.duration = item.duration;
                session.description = item.date;
                // Reads the channel thumbnail that applyThumbnail cached under the channel id.
                session.tagline = app.getChannelThumbnail(session.uploadDate);
                // Picks the best thumbnail available: high, then medium, then default. With only
                // medium and default set, medium is used.
                session.imageUrl = item.largeThumb == null ?
                        item.mediumThumb == null ? item.defaultThumb :
                        item.mediumThumb : item.largeThumb;

                // Details show at once only when all four fields are present. If any is missing,
                // the session goes to VideoLoader, and the details appear later through
                // sessionCallback.
                if (session.title != null && session.viewCount != null &&
                        session.uploadDate != null && session.duration != null) {
                    currentSession = session;
                    showDetails(session);
                } else {
                    // load session values from youtube in background - values incomplete
                    final Handler push = handler == null ? new Handler() : handler;
                    final VideoLoader loader = new VideoLoader(this, push,
                            session, app.getYouTubeCacheStore(), app.getYouTubeFavourites(), sessionCallback);
                    if (executor != null)
                        executor.submit(loader);
                    else
                        Executors.newSingleThreadExecutor().execute(loader);
                    // True tells the caller the details are still loading.
                    return true;
                }
            } else {
                currentSession = result;
                showDetails(result);
            }
        }
        return false;
    }

    /**
     * opens the Google account chooser
     */
    @Override
    protected void requestSignIn () {
        // Opens the account chooser; the chosen account comes back to onActivityResult with
        // request code 123.
        openAccountPicker();
    }

    /**
     * loads the page info for the given id and shows its thumbnail
     */
    @Override
    protected void onMediaSelected(String id, final ImageCallback callback) {
        if (id != null && callback != null) {
            new YoutubeFeedLoader(this, new YoutubeFeedLoader.Listener() {
                @Override
                public void onLoaded (FeedPage data) {
                    // handle callback
                    applyThumbnail(data, callback);
                }

                // A failed load never calls the callback, so no image is shown.
                @Override
                public void onFailure() {

                }
            }).startLoad(app.getYouTubeCacheStore(), (byte) 6, id,
                    7, null, null, false,
                    app.getYouTubeFavourites(), true, executor, handler);
        }
    }

    /**
     * caches the thumbnail URL and displays it using the loader.
     */
    private void applyThumbnail(FeedPage pageInfo, ImageCallback callback) {
        if (pageInfo != null && pageInfo.items != null && pageInfo.items.length > 0 &&
                callback != null) {
            // Only the first item of the page is used.
            final VideoItem item = pageInfo.items[0];
            if (item != null && item.defaultThumb != null) {

                // cache the url value
                try {
                    // Keyed by channel id, the key loadItemDetails reads with getChannelThumbnail.
                    // A failed write is ignored so the image still shows.
                    app.putChannelThumbnail(item.channelId, item.defaultThumb);
                } catch (Exception e) {
                    // ignore
                }

                // call image downloader
                final ImageLoader loader = new ImageLoader(this);
                callback.displayImage(item.defaultThumb, loader);
            }
        }
    }

    /**
     * selects the item at the given index of the current list
     * @param searchValue index of the item
     * @param activeOnly whether to load the item
     * @param typeOnly whether to store the index as the current selection
     */
    private void selectAndPlay(int searchValue, final boolean activeOnly,
                               final boolean typeOnly) {

        // get correct datasource
        final byte mediaType = app.getYouTubeMode();
        VideoItem[] data = null;
        if (mediaType == 0 || mediaType == 3) {
            data = app.getYouTubeItems();
        } else if (mediaType == 1) {
            data = app.getYouTubeSource();
        } else if (mediaType == 2) {
            data = app.getYouTubeQueue();
        }

        // set the selection
        if (data != null && searchValue >= 0 && searchValue < data.length) {
            // Reached only for an index inside the current list; a null list or out-of-range index
            // changes nothing.
            setBufferingState(true, true, true);
            if (typeOnly) {
                // typeOnly writes the index as the count and sends the item to the TV.
                // reloadCurrentItem passes false to leave both as they are.
                app.setYouTubeIndex(searchValue);
                app.playYouTubeIndex(searchValue);
            }
            // load chosen video
            if (activeOnly)
                loadVideo(false, data[searchValue], searchValue);
        }
    }

    /**
     * plays the item at the given index of the current list
     *
     * @param itemIndex index of the item
     */
    private void playItemAt(int itemIndex) {

        // get correct datasource
        final byte mediaType = app.getYouTubeMode();
        int index;
        // State 2 is not handled here; queue positions go through playQueueItemAt.
        if (mediaType == 0 || mediaType == 3) {
            selectAndPlay(itemIndex, true, true);
        } else if (mediaType == 1) {
            final VideoItem[] data = app.getYouTubeSource();

            // ensure there is enough data
            if (data != null && data.length > 0 && itemIndex >= 0 && itemIndex < data.length) {
                // Items carrying a queueId are looked up in the source list and played from there.
                // A lookup result below 0 plays nothing.
                if (data[itemIndex].extra != null) {
                    index = app.indexOfSourceItem(data[itemIndex].state, data[itemIndex].extra);

                    // if item was found - play it
                    if (index >= 0) {
                        openSection(app.playSourceItem(this, index, false, true),
                                app.getSourceItem(index), app.getPlaybackIndex(),
                                true);
                    }
                } else {
                    selectAndPlay(itemIndex, true, true);
                }
            }
        }
    }

    /**
     * plays the queue item at the given position
     * @param position position in the queue
     */
    private void playQueueItemAt(int position) {
        if (app.getYouTubeMode() == 2) {
            final VideoItem[] data = app.getYouTubeQueue();

            // ensure there is enough data
            if (data != null && data.length > 0 && position >= 0 && position < data.length) {
                if (data[position].extra != null) {
                    final int index = app.indexOfItem(data[position].state, data[position].extra);

                    // if item was found - play it
                    if (index >= 0) {
                        // Playback starts at the music track's position when there is one, else at
                        // 0.
                        openSection(app.prepareQueueItem(index, true),
                                app.getQueueItem(index),
                                app.getMusicCollection() != null ? app.getMusicCollection().currentIndex : 0, true);
                    }
                } else {
                    selectAndPlay(position, true, true);
                }
            }
        }
    }

    /**
     * replaces the channel list with the selected item and plays it
     * @param items - array of items
     * @param position - position of selected item
     */
    private void setQueueAndPlay(final VideoItem[] items, final int position) {
        if (items != null && position >= 0 && position < items.length) {
            // State 0 is set before setupTabs so the tabs are built from the channel list. That
            // list now holds only the chosen item, which is why playback starts at index 0.
            app.setYouTubeMode((byte) 0);
            app.setYouTubeItems(new VideoItem[] {items[position]});
            reloadVideoItems();
            setupTabs();
            selectAndPlay(0, true, true);
        }
    }

    /**
     * sends a seek command
     *
     * @param position value to set playback to
     */
    @Override
    public void applyPlaybackTime(int position) {
        // The position is sent as a decimal string, so 95 becomes "95".
        commandSender.sendCommandWithParam("SEEK_TO", Integer.toString(position));
    }

    @Override
    public void resumeVideo() {
        commandSender.sendCommand("RESUME_VIDEO");
    }

    @Override
    public void pauseVideo() {
        commandSender.sendCommand("PAUSE_VIDEO");
    }

    /**
     * returns the primary red color
     * @return color int
     */
    @Override
    protected int getAccentColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.primary_red);
    }

    @Override
    protected int getPrimaryColor() {
        return ViewHelper.getColorCompat(getResources(), isDetailsShown() ?
            R.color.status_red : R.color.full_black);
    }

    /**
     * returns the black nav color
     * @return color int
     */
    @Override
    protected int getNavColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.full_black);
    }

    /**
     * returns the YouTube section title
     * @return title
     */
    @Override
    protected String getScreenTitle () {
        return getResources().getString(R.string.home_item_youtube);
    }

    /**
     * returns the youtube icon
     *
     * @return drawable
     */
    @Override
    protected int getIconRes() {
        return R.drawable.youtube;
    }

    /**
     * returns the false flag - youtube does not show a drawer for content
     *
     * @return boolean false
     */
    @Override
    protected boolean hasDrawer() {
        return false;
    }

    /**
     * returns this activity's section id
     *
     * @return byte section id
     */
    @Override
    protected byte getSectionId() {
        return 0;
    }

    @Override
    public void onSoftBack (View v) {
        super.onSoftBack(v);
    }

    /************************************************************************************/
    /******************************** AUTHENTICATION METHODS ****************************/
    /************************************************************************************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // account chosen - request a token for it
        if (requestCode == 123) {
            // Request code 123 is shared by the account chooser and the consent intent from
            // launchAuthIntent. A cancel passes true to finishSignIn, so the pending
            // action is not replayed.
            if (resultCode == RESULT_OK) {
                requestAuthToken(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            } else {
                finishSignIn(true);
            }
        }
    }

    /**
     * requests an auth token for the chosen account in the background
     * @param accountName name of the chosen account
     */
    private void requestAuthToken(final String accountName) {
        // Null or empty names are ignored. The name is kept in the field so onAuthTokenReceived can
        // persist it once the token arrives.
        if (accountName != null && accountName.length() > 0) {
            this.accountName = accountName;
            final AuthTokenFetcher fetcher = new AuthTokenFetcher(this, accountName,
                    "oauth2:https://www.googleapis.com/auth/youtube.force-ssl https://www.googleapis.com/auth/plus.login");
            // Each call starts its own single-thread executor, so the blocking token request stays
            // off the main thread.
            final ExecutorService service = Executors.newSingleThreadExecutor();
            service.execute(fetcher);
            service.shutdown();
        }
    }

    private final class AuthTokenFetcher implements Runnable {

        final Context context;
        final String accountName;
        final String scope;

        /**
         * creates a token request
         * @param context context to use for obtaining account info
         * @param accountName name associated with user's account
         * @param scope scope of request
         */
        public AuthTokenFetcher(Context context, String accountName, String scope) {
            this.context = context;
            this.accountName = accountName;
            this.scope = scope;
        }

        @Override
        public void run() {

            // get access token
            String token;
            boolean errMessage = false;
            boolean recoverable = false;
            boolean arg = false;
            UserRecoverableAuthException authException = null;
            try {
                // GoogleAuthUtil.getToken blocks and must not be called on the main thread.
                token = GoogleAuthUtil.getToken(context, accountName, scope);

                // if token is valid - load the user's profile
                if (token != null && token.length() > 0) {
                    // The profile is fetched before the token is posted. If this throws, the
                    // generic catch treats the whole sign-in as failed and the token is never
                    // stored.
                    app.setYouTubeAccount(accountName);
                    loadProfile(app, token);
                }

                if (mainHandler != null) {
                    final String value = token;

                    // store the token on the main thread
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onAuthTokenReceived(value);
                        }
                    });
                }

            } catch (GooglePlayServicesAvailabilityException gpsae) {
                // GooglePlayServicesAvailabilityException is a subclass of
                // UserRecoverableAuthException, so this catch has to stay ahead of the next one.
                // Setting arg routes it to the out-of-date toast instead of the consent screen.
                errMessage = true;
                recoverable = true;
                arg = true;
            } catch (UserRecoverableAuthException uae) {
                errMessage = true;
                recoverable = true;
                authException = uae;
            } catch (Exception e) {
                errMessage = true;
            }

            // if an error occurred - handle it on the main thread
            if (errMessage && mainHandler != null) {
                final boolean arg1 = recoverable;
                final boolean arg2 = arg;
                final UserRecoverableAuthException arg3 = authException;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A Play services problem shows a toast, a recoverable error opens the
                        // consent screen, and any other error ends the attempt without replay.
                        if (arg1) {
                            if (arg2) {
                                showPlayServicesOutOfDate();
                            } else {
                                launchAuthIntent(arg3);
                            }
                        } else {
                            finishSignIn(true);
                        }
                    }
                });
            }
        }

        /**
         * loads the data associated with the user
         * @param app - app object
         * @param token - authorization token of user
         */
        private void loadProfile(ExtendedApp app, final String token) {

            // request the profile and parse the response
            final String url = AppSectionsState.getApiBase() + "/plus/v1/people/me";
            final ChannelJsonCodec.ApiResponse postResponse =
                    ChannelJsonCodec.execute(url, new ChannelJsonCodec.ApiResponse(), token);
            if (postResponse != null && postResponse.body != null) {
                final ChannelJsonCodec.AccountInfo info = ChannelJsonCodec.parseAccountInfo(
                        postResponse.body);
                if (info != null) {
                    info.email = app.getYouTubeAccount();
                    app.setYouTubeProfile(info);
                }
            }
        }
    }

    /**
     * shows a message that Google Play services are out of date
     */
    private void showPlayServicesOutOfDate() {
        ToastHelper.show(this, "Google Play services out of date");
    }

    /**
     * starts the activity that lets the user grant access.
     */
    private void launchAuthIntent(final UserRecoverableAuthException authException) {
        if (authException != null) {
            startActivityForResult(authException.getIntent(), 123);
        }
    }

    /**
     * Stores the sign-in data and token, then repeats the pending action.
     * @param token auth token
     */
    private void onAuthTokenReceived(final String token) {
        if (token != null) {
            // save correct account info
            final PreferenceStore fileHandler = new PreferenceStore(this);
            // These preferences persist the sign-in. The stored email also decides whether the
            // account chooser forces a prompt.
            fileHandler.putBoolean("youtube_indicate_has_logged_in", true);
            fileHandler.putString("current_user_email", accountName);
            app.setYouTubeAccount(accountName);

            // isYouTubeSignedIn checks this flag, and getYouTubeToken then returns the token that the action
            // methods hand to YouTubeActionTask. Both must be set before the replay below, or the
            // pending action would go back to the sign-in branch.
            app.markYouTubeSignedIn();
            app.setYouTubeToken(token);
            finishSignIn(false);
        }
    }

    /**
     * Repeats the pending action unless in error state.
     *
     * @param failed true if sign-in failed
     */
    private void finishSignIn(final boolean failed) {
        // True means sign-in failed or was cancelled; then nothing is replayed.
        if (!failed) {
            replayPendingAction();
        }
    }

    /**
     * launches the Google account chooser
     */
    private void openAccountPicker() {
        // always ask for an account when none is stored
        final Intent i = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
                new PreferenceStore(this).getString("current_user_email", null) == null,
                null, null, null, null);
        startActivityForResult(i, 123);
    }

    /**
     * Class that loads additional session values from youtube in background
     */
    private static final class VideoLoader implements Runnable {

        /**
         * The class is static, so it keeps only the context it is given and holds no hidden
         * reference to the activity.
         */
        private final Context context;
        private final Handler handler;
        private final NowPlaying session;
        private final FavouriteIds favouriteIds;
        private final CacheStore cache;
        private final SessionListener callback;

        /**
         * create an object with values needed to load the content asynchronously
         * @param context - context associated with caller
         * @param playerValues - values to update on pass
         * @param favouriteIds - favourite ids used for youtube calls
         * @param callback - listener to call after thread finishes executing
         */
        public VideoLoader(Context context, Handler handler, NowPlaying playerValues,
                           CacheStore auth, FavouriteIds favouriteIds, SessionListener callback) {
            this.context = context;
            this.handler = handler;
            this.session = playerValues;
            this.cache = auth;
            this.favouriteIds = favouriteIds;
            this.callback = callback;
        }

        @Override
        public void run() {

            int errCode = 0;

            if (context != null && session != null && session.subtitle != null) {
                final YoutubeFeedLoader loader = new YoutubeFeedLoader(context, null);
                // startLoad is used here only to build the query. No listener, executor or handler
                // is passed, and the fetch below runs on this thread.
                loader.startLoad(cache, (byte) 26, session.subtitle,
                        31, null, null, true,
                        favouriteIds, true, null, null);
                final FeedQuery query = loader.getQuery();

                // synchronous fetch of the feed page
                final FeedPage result = YoutubeFeedLoader.fetchFeed(context, cache,
                        query, null, "1", favouriteIds);
                if (result != null && result.items != null && result.items.length > 0) {
                    // copy the loaded details into the session
                    final VideoItem item = result.items[0];
                    // Only these fields are refreshed; the rest of the session keeps the values
                    // copied from the item.
                    session.duration = item.duration;
                    session.uploadDate = item.channelId;
                    session.viewCount = item.channelName;
                    session.title = item.title;
                    session.imageUrl = item.largeThumb == null ?
                            item.mediumThumb == null ? item.defaultThumb :
                            item.mediumThumb : item.largeThumb;

                    if (handler != null) {
                        // pass new session object to interface for callback
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onSessionReady(session);
                                }
                            }
                        });
                    }

                    // exit
                    return;
                } else {
                    errCode = 2;
                }
            } else {
                errCode = 1;
            }

            // On failure the same incomplete session is delivered, so the listener has to cope
            // with missing fields.
            if (errCode > 0 && handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSessionReady(session);
                        }
                    }
                });
            }
        }
    }

    /**
     * Interface used to update new values on application's main thread
     */
    private interface SessionListener {
        void onSessionReady(NowPlaying playerValues);
    }

    /**
     * Perform various actions on YouTube's server in background.
     */
    private static final class YouTubeActionTask implements WorkingToastHelper.ToastJob {

        private final Context context;
        private final byte actionType;
        private final String itemId;
        private final String successMessage;
        private final String errorMessage;
        private final String accessToken;
        /**
         * Set through attach; while it is null, results are not reported.
         */
        private WorkingToastHelper.ResultCallback listener;

        /**
         * Create an new instance of this class. Listener used to receive progress updates on
         * action.
         * @param actionType type of action to perform
         * @param itemId id of item to apply action on
         */
        public YouTubeActionTask(final Context context, byte actionType, final String itemId,
                                 final String successMessage, final String errorMessage,
                                 final String accessToken) {
            this.context = context;
            this.actionType = actionType;
            this.itemId = itemId;
            this.successMessage = successMessage;
            this.errorMessage = errorMessage;
            this.accessToken = accessToken;
        }

        @Override
        public void run() {

            // int to hold error code
            int errCode = 0;
            if (context != null && itemId != null) {
                final YouTubeFeedLoader loader = new YouTubeFeedLoader(context, accessToken);

                final String postBody;
                if (actionType == 5) {
                    // subscribing - create post body
                    postBody = YouTubeFeedLoader.buildSubscriptionJson(itemId);
                } else {
                    postBody = null;
                }

                // An unsubscribe names the subscription, which the app keeps under the channel id.
                final String resourceId = (actionType == 6) ?
                        ((ExtendedApp) context.getApplicationContext()).getStoredValue(itemId) : itemId;
                final FeedRequest request =
                        loader.createRequest(actionType, postBody, null, resourceId, false);

                // execute it synchronously
                final ApiResponse response =
                        YouTubeFeedLoader.executeRequest(context, request);
                // Any status from 200 to 299 counts as success. A null response or any other
                // status reports errorMessage.
                if (response != null &&
                        (response.responseCode > 199 && response.responseCode < 300)) {

                    // write result to memory cache based on action taken if needed
                    try {
                        // Cache updates are best effort: an exception here is swallowed so the
                        // success message is still shown.
                        final ExtendedApp app = (ExtendedApp) context.getApplicationContext();
                        // A new subscription is cached only when the request returned a created
                        // id.
                        if (actionType == 5 && request.createdId != null) {
                            app.putStoredValue(itemId, request.createdId);
                        } else if (actionType == 6) {
                            app.removeStoredValue(itemId);
                        }
                    } catch (Exception e) {
                        // ignore
                    }

                    // show success message
                    if (listener != null) {
                        listener.onResult(successMessage, false);
                    }
                } else {
                    errCode = 3;
                }
            } else {
                errCode = 1;
            }

            // display error message if failure
            if (errCode > 0 && listener != null) {
                listener.onResult(errorMessage, true);
            }
        }

        @Override
        public void attach(WorkingToastHelper.ResultCallback listener) {
            this.listener = listener;
        }
    }
}
