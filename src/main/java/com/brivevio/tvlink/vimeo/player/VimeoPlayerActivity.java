package com.brivevio.tvlink.vimeo.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.AppSectionsState;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.connection.protocol.ControlSender;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.tvlink.hqcp.player.adapters.SectionPagerAdapter;
import com.brivevio.tvlink.hqcp.player.views.PlayerHeaderViewHolder;
import com.brivevio.tvlink.messages.WorkingToastHelper;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.util.TimeUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.http.VimeoRequest;
import com.brivevio.tvlink.vimeo.player.adapters.VimeoPlayerFactory;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.gson.GsonFactory;
import com.wuman.android.auth.AuthorizationFlow;
import com.wuman.android.auth.AuthorizationUIController;
import com.wuman.android.auth.DialogFragmentController;
import com.wuman.android.auth.OAuthManager;
import com.wuman.android.auth.oauth2.store.SharedPreferencesCredentialStore;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VimeoPlayerActivity extends BaseHQCPPlayerActivity {

    /**
     * Four worker threads shared by this activity, the pager adapter (createPagerAdapter) and the
     * base class (getExecutor), so comment pages, detail loads and actions all draw on the
     * same pool.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Created during field setup on the thread that builds the activity, so its posts run on the
     * main looper; results from the worker threads come back through it.
     */
    private final Handler mainHandler = new Handler();
    private BaseHQCPPlayerActivity.NowPlaying playbackInfo;
    private JsonMapper.VideoItem currentItem;
    private JsonMapper.Comment replyComment;
    private Runnable pollRunnable = null;
    private long lastActivityTime = 0;
    private boolean trackingActive = false;
    private boolean playbackActive = false;

    @Override
    public void onServiceEvent(final int eventType, final Intent parameters) {
        // Only acts when the app is still held by the activity; otherwise the event is ignored.
        if (eventType == 1081) {
            if(app != null){
                super.setSeekBarVisible(true);
                super.applyDuration(app.getVimeoDuration());
            }
        }else if(eventType == 1085){
            // While the UI timeout is still running, progress events only reset the time display,
            // so a value the user just set is not overwritten by the service.
            if(app != null && System.currentTimeMillis() > app.getUiTimeout()){

                // Each progress event refreshes lastActivityTime; checkForStall treats 2500 ms
                // without one as a stall.
                recordProgressEvent();
                super.setBufferingState(false, false, true);
                super.setSeekBarVisible(true);

                if(parameters.hasExtra("param")){
                    final String vol = parameters.getStringExtra("param");
                    int newValue = 0;
                    boolean test = true;

                    // A missing or non-numeric param leaves test false and the volume bar
                    // untouched.
                    try{
                        newValue = Integer.parseInt(vol);
                    }catch(Exception ex){
                        test = false;
                    }

                    if(test){
                        // While the UI timeout is active, only a value below 6 ends it and is
                        // shown; any other value is dropped until the timeout runs out.
                        if(app.isUiTimeoutActive()){
                            if(newValue < 6){
                                app.clearUiTimeout();
                                super.updateSeekBar(newValue);
                            }
                        }else{
                            super.updateSeekBar(newValue);
                        }
                    }
                }
            }else{
                super.resetTimeDisplay();
            }
        }else if(eventType == 1082){
            super.setBufferingState(true, true, true);
        }else if(eventType == 1084){
            // Clearing busy and both tracking flags lets a pending poll find them false and stop
            // without showing buffering.
            app.setVimeoBusy(false);
            playbackActive = false;
            trackingActive = false;
            super.setSeekBarVisible(false);
            super.setPlayPauseState(false, true, false);
        }else if(eventType == 1079){
            super.setPlayPauseState(true, true, false);
        }else if(eventType == 1086){
            super.setSeekBarVisible(false);
            super.showYoutubeError();
        }else if(eventType == 1083){
            super.setSeekBarVisible(true);
            super.setBufferingState(false, true, true);
        }else if(eventType == 1080){
            super.setPlayPauseState(true, true, true);
        }else if(eventType == 1092){
            super.reloadVideoItems();

            // Dropping the stored details makes the replay below rebuild them in loadItemDetails
            // instead of reusing stale ones.
            if(app != null){
                app.setVimeoNowPlaying(null);
            }

            // Reloads the current index without storing position or length again.
            reloadCurrentItem();
        }
    }

    @Override
    public void onDestroy(){
        playbackActive = false;
        trackingActive = false;
        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Clearing the flags is enough to stop the poll loop: a pending checkForStall still runs
        // but finds them false and does not reschedule.
        playbackActive = false;
        trackingActive = false;
        // Both copies of the details are cleared so loadItemDetails rebuilds them after the next
        // resume.
        playbackInfo = null;
        app.setVimeoNowPlaying(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        super.commandSender = new ControlSender("VIMEO", app);
        super.setContentView(R.layout.hqcp_player);
    }

    @Override
    public void onResume(){
        super.loadVideo(true, null, app.getVimeoIndex());
        super.onResume();
        resumePlaybackUnlessVimeo();
        super.resetTimeDisplay();
    }

    private void resumePlaybackUnlessVimeo(){
        // Every media type except 7 resumes playback on resume.
        if(app != null && app.getMediaType() != 7){
            super.resumePlayback();
        }
    }

    /**
     * Adds the video to likes when logged in; otherwise records action code 1 through setMedia so
     * repeatDeferredAction repeats it after login.
     */
    private void addLike(final String videoId, final String videoTitle) {
        if (videoId != null) {
            if (app.isVimeoActive()) {
                final Resources res = VimeoPlayerActivity.this.getResources();
                final String message = res.getString(R.string.resource_added_to_name, videoTitle, res.getString(R.string.likes));
                final String errorMessage = res.getString(R.string.generic_processing_error);

                // The toast runs the ActionTask and shows message on success or errorMessage on
                // failure; action 15 is the add request.
                WorkingToastHelper.showWorkingToast(this,
                        message, new ActionTask(this, (byte) 15, videoId, message, errorMessage));
            } else {
                super.setMedia((byte) 1, videoId, videoTitle);
            }
        }
    }

    /**
     * Mirror of addLike with request 16 and deferred code 2.
     */
    private void removeLike(final String videoId, final String videoTitle) {
        if (videoId != null) {
            if (app.isVimeoActive()) {
                final Resources res = VimeoPlayerActivity.this.getResources();
                final String message = res.getString(R.string.resource_removed_from_name, videoTitle, res.getString(R.string.likes));
                final String errorMessage = res.getString(R.string.generic_processing_error);

                WorkingToastHelper.showWorkingToast(this,
                        message, new ActionTask(this, (byte) 16, videoId, message, errorMessage));
            } else {
                super.setMedia((byte) 2, videoId, videoTitle);
            }
        }
    }

    /**
     * The id here is the uploader's user id (NowPlaying.uploadDate, see loadItemDetails), and the
     * follow state is looked up by that id.
     */
    private void toggleFollow(final String userId, final String userName) {
        if (userId != null) {
            if (app.isVimeoActive()) {
                final boolean isFlagged = app.isVimeoUserFollowed(userId);
                // An already flagged user gets request 5 (stop following), any other gets 4.
                final byte action = isFlagged ? (byte) 5 : (byte) 4;
                final Resources res = VimeoPlayerActivity.this.getResources();
                final String message = isFlagged ? res.getString(R.string.stopped_following) : res.getString(R.string.following);
                final String errorMessage = res.getString(R.string.generic_processing_error);

                WorkingToastHelper.showWorkingToast(this,
                        message, new ActionTask(this, action, userId, message, errorMessage));
            } else {
                // Deferred code 3; each code passed to setMedia must match a branch in
                // repeatDeferredAction.
                super.setMedia((byte) 3, userId, userName);
            }
        }
    }

    /**
     * Opens the comment composer for currentItem; does nothing until
     * loadItemDetails has set currentItem.
     */
    private void composeComment() {

        if (currentItem != null) {
            if (app.isVimeoActive()) {
                final JsonMapper.ListState state = new JsonMapper.ListState();
                state.mode = 1;
                state.primaryFlag = false;
                // secondaryFlag makes onCommentsRequested post the text as a comment on the video
                // (request 19).
                state.secondaryFlag = true;
                state.primaryItem = currentItem;
                state.secondaryItem = new JsonMapper.VideoItem();
                state.secondaryItem.channelId = currentItem.channelId;
                super.showComments(state);
            } else {
                super.setMedia((byte) 4, null, null);
            }
        }
    }

    /**
     * Opens the reply composer for previousClip; replyComment keeps it so repeatDeferredAction can repeat this
     * after login.
     */
    private void composeReply(final JsonMapper.Comment previousClip) {

        if (previousClip != null && currentItem != null) {
            replyComment = previousClip;

            if (app.isVimeoActive()) {
                final JsonMapper.ListState state = new JsonMapper.ListState();
                state.mode = 1;
                state.primaryFlag = false;
                // With neither flag and a comment set, onCommentsRequested posts a reply
                // (request 20).
                state.secondaryFlag = false;
                state.primaryItem = currentItem;
                state.comment = previousClip;
                state.secondaryItem = new JsonMapper.VideoItem();
                state.secondaryItem.channelId = currentItem.channelId;
                super.showComments(state);
            } else {
                super.setMedia((byte) 5, previousClip.commentId, null);
            }
        }
    }

    @Override
    protected void onCommentsRequested(JsonMapper.ListState state) {
        VimeoRequest task = null;

        // Nothing is sent without comment text.
        if (state != null && state.text != null && state.text.length() > 0) {
            if (app.isVimeoActive()) {

                final VimeoRequest request = new VimeoRequest(this);

                // primaryFlag is checked first: it edits the comment (request 21), which needs a
                // comment id.
                if (state.primaryFlag) {
                    if (state.comment != null && state.comment.commentId != null && state.primaryItem != null && state.primaryItem.videoId != null) {
                        request.prepare((byte) 21, state.text, state.comment.commentId, state.primaryItem);
                        task = request;
                    }
                } else if (state.secondaryFlag) {
                    if (state.primaryItem != null && state.primaryItem.videoId != null) {
                        request.prepare((byte) 19, state.text, state.primaryItem.videoId, null);
                        task = request;
                    }
                } else {
                    if (state.comment != null && state.comment.commentId != null && state.primaryItem != null && state.primaryItem.videoId != null) {
                        request.prepare((byte) 20, state.text, state.comment.commentId, state.primaryItem);
                        task = request;
                    }
                }

                if(task != null){
                    // Results arrive on mainHandler and go to commentPostListener, which parses a
                    // comment and updates the details.
                    final Runnable loadTask = task.createTask(mainHandler != null ? mainHandler : new Handler(), commentPostListener);

                    if(executor != null){
                        executor.submit(loadTask);
                    }else{
                        Executors.newSingleThreadExecutor().execute(loadTask);
                    }
                }
            }
        }
    }

    @Override
    protected int getSeekBarPrimaryColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.negative_light_blue);
    }

    /**
     * Starts the stall poll only on the first progress event after tracking was stopped; later
     * events only move lastActivityTime.
     */
    private void recordProgressEvent(){
        lastActivityTime = System.currentTimeMillis();

        if(!trackingActive){
            playbackActive = true;
            trackingActive = true;
            schedulePlaybackCheck();
        }
    }

    // schedules a playback check unless one is already pending
    private void schedulePlaybackCheck(){
        // pollRunnable is non-null only while a check is pending, so at most one check is ever
        // queued.
        if(trackingActive && playbackActive && pollRunnable == null){
            pollRunnable = new Runnable(){
                @Override
                public void run(){
                    checkForStall();
                }
            };

            mainHandler.postDelayed(pollRunnable, 1500);
        }
    }

    private void checkForStall(){
        // Cleared first so that the schedulePlaybackCheck call below can queue the next check.
        pollRunnable = null;

        if(trackingActive && playbackActive){
            // A stall needs more than 2500 ms since the last progress event, repeat off and the
            // player busy. With the last event at 0 ms, the check at 1500 ms reschedules and the
            // one at 3000 ms shows buffering, so a stall appears 2.5 to 4 s after the last event.
            if(System.currentTimeMillis() - lastActivityTime > 2500 && !app.isVimeoPaused() && app.isVimeoBusy()){
                playbackActive = false;
                trackingActive = false;
                super.setBufferingState(true, true, true);
            }else{
                schedulePlaybackCheck();
            }
        }
    }

    @Override
    protected int getSeekBarSecondaryColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.primary_light_blue);
    }

    @Override
    protected void requestSignIn(){
        startAuthorization();
    }

    private void reloadCurrentItem(){
        playItemAt(app.getVimeoIndex(), true, false);
    }

    // repeats the action that was put off until the user logged in
    private void repeatDeferredAction(){
        // mediaType 0 means nothing is deferred; the other codes match those passed to setMedia by
        // the actions above.
        if(mediaType != 0 && app.isVimeoActive()){
            if(mediaType == 1){
                addLike(mediaId, mediaTitle);
            }else if(mediaType == 2){
                removeLike(mediaId, mediaTitle);
            }else if(mediaType == 3){
                toggleFollow(mediaId, mediaTitle);
            }else if(mediaType == 4){
                composeComment();
            }else if(mediaType == 5){
                // Uses replyComment because setMedia stored only the comment id for code 5.
                composeReply(replyComment);
            }
        }
    }

    /**
     * Specialized player UI control listener called when the user
     * performs an action which is handled by the player.
     */
    private final PlayerControls controlListener = new PlayerControls(){

        @Override
        public void onLikeClicked(){
            // add to likes
            if (playbackInfo != null && playbackInfo.subtitle != null && playbackInfo.title != null) {
                // subtitle carries the video id (see loadItemDetails).
                addLike(playbackInfo.subtitle, playbackInfo.title);
            }
        }

        @Override
        public void onDislikeClicked(){
            // remove from likes
            if (playbackInfo != null && playbackInfo.subtitle != null){
                removeLike(playbackInfo.subtitle, playbackInfo.title);
            }
        }

        @Override
        public void onSubscribeClicked(){
            // follow channel
            if (playbackInfo != null && playbackInfo.uploadDate != null) {
                // uploadDate carries the uploader's user id, which toggleFollow works on.
                toggleFollow(playbackInfo.uploadDate, playbackInfo.title);
            }
        }

        @Override
        public void onRelatedClicked(){
            composeComment();
        }

        @Override
        public void onPositionSelected(int position){
            playListItem(position);
        }

        @Override
        public void onSeekRequested(int time){
            playQueueItem(time);
        }

        @Override
        public void onQueueSelected(JsonMapper.VideoItem[] items, int index){
            playItemsAt(items, index);
        }

        @Override
        public void onQueueSet(JsonMapper.VideoItem[] items, int index){
            playItemsAt(items, index);
        }

        @Override
        public void onPageLoaded(){
            // hide restore queue
            setLoadingVisible(false, true);
        }
    };

    /**
     * Listener for the "sourceListener" property which is passed to
     * VideoLoadTask upon its instantiation.
     */
    private interface SourceListener {
        void onSourceReady(BaseHQCPPlayerActivity.NowPlaying source);
    }

    /**
     * Stores and shows the details once they are loaded.
     */
    private final SourceListener sourceListener = new SourceListener() {

        @Override
        public void onSourceReady(NowPlaying source) {
            // Runs on the main thread through the VideoLoadTask's handler, on success and on
            // failure alike.
            playbackInfo = source;
            app.setVimeoNowPlaying(source);
            VimeoPlayerActivity.this.showDetails(source);
        }
    };

    @Override
    protected PlayerControls getPlayerControls() {
        return controlListener;
    }

    @Override
    protected ExecutorService getExecutor() {
        return executor;
    }

    @Override
    protected Handler getHandler() {
        return mainHandler;
    }

    @Override
    protected BaseHQCPPlayerActivity.NowPlaying getNowPlaying(){
        final BaseHQCPPlayerActivity.NowPlaying data = app.getVimeoNowPlaying();
        // Details stored in the app win over this activity's copy, which onPause clears.
        return data == null ? playbackInfo : data;
    }

    /**
     * Returns true only when a background load was started; false for a missing video or id and
     * when details could be shown at once.
     */
    @Override
    protected boolean loadItemDetails(final JsonMapper.VideoItem video) {
        boolean test;

        if (video == null || video.videoId == null) {
            test = false;
        } else {
            currentItem = video;

            final BaseHQCPPlayerActivity.NowPlaying source = app.getVimeoNowPlaying();

            // Details already stored for the same video id are reused without building or loading
            // new ones.
            if (source != null && source.subtitle != null && source.subtitle.equals(video.videoId)) {
                playbackInfo = source;
                showDetails(source);
                test = false;
            } else {
                // NowPlaying fields carry other data here: subtitle is the video id, uploadDate
                // the user id, viewCount the user name, channelName the description, description
                // the date, author the view count and tagline the user picture. VideoLoadTask
                // fills the same fields the same way.
                final BaseHQCPPlayerActivity.NowPlaying meta = new BaseHQCPPlayerActivity.NowPlaying();
                meta.mediaType = 1;
                meta.title = video.title;
                meta.subtitle = video.videoId;
                meta.viewCount = video.userName;
                meta.description = video.date;
                meta.uploadDate = video.userId;
                meta.channelName = video.description;
                meta.author = video.viewCount;
                // Follow state is keyed by user id, as in toggleFollow.
                meta.loaded = app.isVimeoUserFollowed(video.userId);
                meta.tagline = video.userPicture;
                // Takes the largest thumbnail present: large, then medium, then the default.
                meta.imageUrl = video.largeThumb != null ? video.largeThumb : video.mediumThumb != null ? video.mediumThumb : video.defaultThumb;

                if (meta.tagline == null) {
                    // Falls back to the picture showThumbnail stored for this user id.
                    meta.tagline = app.getStoredValue(video.userId);
                }

                // Only title, user name, user id, description and image are required; the others
                // may stay null.
                if (meta.title != null && meta.viewCount != null && meta.uploadDate != null && meta.channelName != null && meta.imageUrl != null) {
                    playbackInfo = meta;
                    app.setVimeoNowPlaying(meta);
                    showDetails(meta);
                    test = false;
                } else {
                    // missing details are loaded in the background
                    final VideoLoadTask task = new VideoLoadTask(this, mainHandler != null ? mainHandler : new Handler(), meta, app.getVimeoCacheStore(), app.getVimeoFavourites(), sourceListener);

                    if (executor != null) {
                        executor.submit(task);
                    } else {
                        Executors.newSingleThreadExecutor().execute(task);
                    }

                    test = true;
                }
            }
        }

        return test;
    }

    /**
     * Loads the video's missing details and hands them to the listener.
     *
     * Class Instantiation Parameters:
     * @param context is a reference to the parent activity
     * @param handler is used to post to the UI thread
     * @param info is the initially parsed media data
     * @param session is the cache manager
     * @param dataSource contains data for vimeo requests
     * @param callback receives the resolved media data to be displayed by the UI
     */
    private static final class VideoLoadTask implements Runnable {

        private final Context context;
        private final Handler handler;
        private final NowPlaying info;
        private final CacheStore session;
        private final VimeoJson.Pair2 dataSource;
        private final SourceListener callback;

        /**
         * The callback always gets info back exactly once through handler: with loaded fields on
         * success, unchanged on failure.
         */
        public VideoLoadTask(Context context, Handler handler, NowPlaying info, CacheStore session, VimeoJson.Pair2 dataSource, SourceListener callback) {
            this.context = context;
            this.handler = handler;
            this.info = info;
            this.session = session;
            this.dataSource = dataSource;
            this.callback = callback;
        }

        @Override
        public void run() {
            // 0 means success; 1 (missing input), 2 (no query) and 3 (no video) only pick the
            // failure path.
            int flag = 0;

            if (context == null || info == null || info.subtitle == null) {
                flag = 1;
            } else {
                final com.brivevio.tvlink.vimeo.api2.VimeoRequest request = new com.brivevio.tvlink.vimeo.api2.VimeoRequest(context);
                request.configure(session, (byte)32, info.subtitle, null, null, true);
                final VimeoJson.ApiRequest query = request.getQuery();

                if (query == null) {
                    // no query could be built
                    flag = 2;
                } else {
                    final VimeoJson.ApiResult result = com.brivevio.tvlink.vimeo.api2.VimeoRequest.fetchPage(context, session, query, null, "1", dataSource);

                    if (result == null || result.videos == null || result.videos.length <= 0) {
                        // video load failed
                        flag = 3;
                    } else {
                        // Only the first video of the result is used.
                        final JsonMapper.VideoItem video = result.videos[0];
                        // Same field mapping as loadItemDetails; description, author and tagline
                        // keep the values the task was created with.
                        info.channelName = video.description;
                        info.uploadDate = video.userId;
                        info.viewCount = video.userName;
                        info.title = video.title;
                        info.imageUrl = video.largeThumb != null ? video.largeThumb : video.mediumThumb != null ? video.mediumThumb : video.defaultThumb;

                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onSourceReady(info);
                                    }
                                }
                            });
                        }
                    }
                }
            }

            // Failure is posted to the same callback with info as created, so the UI still gets
            // whatever details it had.
            if (flag > 0 && handler != null) {
                // report back with the data at hand even when loading failed
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSourceReady(info);
                        }
                    }
                });
            }
        }
    }

    /**
     * Loads the user info for the given id and hands the user's
     * picture to the callback.
     *
     * @param mediaId identifies the item to load
     * @param button callback used to assign responding image
     */
    @Override
    protected void onMediaSelected(final String mediaId, final PlayerHeaderViewHolder.ImageCallback button) {
        // A null id loads nothing, so the callback is never called.
        if (mediaId != null) {
            final CacheStore session = app.getVimeoCacheStore();
            final VimeoJson.Pair2 category = app.getVimeoFavourites();
            final com.brivevio.tvlink.vimeo.api2.VimeoRequest request = new com.brivevio.tvlink.vimeo.api2.VimeoRequest(this);
            request.configure(session, (byte)14, mediaId, null, null, true);

            // The result comes back on a worker thread and is moved to the main thread before the
            // image is shown.
            final Runnable loadTask = request.createTask(session, new HqcpCallbacks.VimeoCallback() {

                @Override
                public void onVimeoLoaded(VimeoJson.ApiResult result) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (button != null) {
                                    showThumbnail(result, button);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onLoadFailed() {

                }
            }, category);

            // Each call runs on the shared pool.
            executor.execute(loadTask);
        }
    }

    /**
     * Stores the first user's picture and displays it through the callback.
     *
     * @param result the loaded user data
     * @param callback for image loading task
     */
    private void showThumbnail(final VimeoJson.ApiResult result, final PlayerHeaderViewHolder.ImageCallback callback) {
        // Only the first user of the result is used; an empty or missing list shows nothing.
        if (result != null && callback != null && result.users != null && result.users.length > 0) {
            final VimeoJson.User info = result.users[0];

            if (info != null) {
                // remember the picture for this user
                try {
                    app.putStoredValue(info.id, info.portrait);
                } catch (Exception ex) {

                }

                // handle image loading
                callback.displayImage(info.portrait, new ImageLoader(this));
            }
        }
    }

    @Override
    protected byte getPlayerType(){
        return app.getVimeoMode();
    }

    @Override
    protected JsonMapper.VideoItem[] getVideoItems(){
        // Mode mapping shared with playItemAt: 0 and 3 use the playlist, 1 the source list, 2 the
        // queue; any other mode gives an empty list here.
        final byte mode = app.getVimeoMode();
        final JsonMapper.VideoItem[] playListData;

        if(mode == 0 || mode == 3){
            playListData = app.getVimeoItems();
        }else if(mode == 2){
            playListData = app.getVimeoQueue();
        }else if(mode == 1){
            playListData = app.getVimeoSource();
        } else {
            playListData = new JsonMapper.VideoItem[0];
        }

        return playListData;
    }

    /**
     * Plays the item at the given position of the current list.
     * @param itemIndex is the media item position
     * @param canSkip indicates whether the item is loaded into the player
     * @param storePosition indicates whether the length and the position are stored
     */
    private void playItemAt(int itemIndex, boolean canSkip, boolean storePosition){
        final byte mode = app.getVimeoMode();
        final JsonMapper.VideoItem[] videos;

        if(mode == 0 || mode == 3){
            videos = app.getVimeoItems();
        }else if(mode == 1){
            videos = app.getVimeoSource();
        } else if(mode == 2){
            videos = app.getVimeoQueue();
        }else{
            videos = null;
        }

        // Out-of-range indexes and unknown modes do nothing, not even the buffering state.
        if(videos != null && itemIndex >= 0 && itemIndex < videos.length){
            super.setBufferingState(true, true, true);

            // A duration that cannot be parsed is ignored, and the index below is still stored and
            // played.
            if(storePosition){
                try{
                    if(videos[itemIndex].duration != null){
                        final int length = TimeUtils.parseDuration(videos[itemIndex].duration);
                        // The parsed length is stored even when it is 0; the seek bar range is
                        // only set for a positive length.
                        app.setVimeoDuration(length);

                        if(length > 0){
                            setSeekBarLength(length);
                        }
                    }
                }catch(Exception ex){

                }

                app.setVimeoIndex(itemIndex);
                app.playVimeoIndex(itemIndex);
            }

            if(canSkip){
                super.loadVideo(false, videos[itemIndex], itemIndex);
            }
        }
    }

    /**
     * Sets the seek bar's range to the media length and resets its progress.
     * @param length is the media's length.
     */
    private void setSeekBarLength(final int length){
        final SeekBar seeker = (SeekBar)this.findViewById(R.id.hqcp_player_seek_bar);

        if(seeker != null){
            seeker.setMax(length);
            seeker.setProgress(0);
        }
    }

    /**
     * Plays the selected item of the current list.
     * @param itemIndex is the position of the selected item
     */
    private void playListItem(int itemIndex){

        final byte mode = app.getVimeoMode();

        if(mode == 0 || mode == 3){

            playItemAt(itemIndex, true, true);

        }else if(mode == 1){

            final JsonMapper.VideoItem[] videos = app.getVimeoSource();

            // Items with an extra are played through the source list by their state and
            // extra; a position below 0 (not found) plays nothing.
            if(videos != null && videos.length > 0 && itemIndex >= 0 && itemIndex < videos.length){
                if(videos[itemIndex].extra != null){

                    final int position = app.indexOfSourceItem(videos[itemIndex].state, videos[itemIndex].extra);

                    if(position >= 0){
                        super.openSection(app.playSourceItem(this, position, false, true), app.getSourceItem(position), app.getPlaybackIndex(), true);
                    }
                }else{
                    playItemAt(itemIndex, true, true);
                }
            }
        }
    }

    /**
     * Plays the selected item of the queue.
     * @param queueIndex is the position of the selected item in the queue
     */
    private void playQueueItem(int queueIndex){

        final byte mode = app.getVimeoMode();

        if(mode == 2){

            final JsonMapper.VideoItem[] videos = app.getVimeoQueue();

            if(videos != null && videos.length > 0 && queueIndex >= 0 && queueIndex < videos.length){
                if(videos[queueIndex].extra != null){

                    final int queuePosition = app.indexOfItem(videos[queueIndex].state, videos[queueIndex].extra);

                    if(queuePosition >= 0){
                        // The current music track's position is passed when there is one, else 0.
                        super.openSection(app.prepareQueueItem(queuePosition, true), app.getQueueItem(queuePosition), app.getMusicCollection() != null ? app.getMusicCollection().currentIndex : 0, true);
                    }
                }else{
                    playItemAt(queueIndex, true, true);
                }
            }
        }
    }

    /**
     * Replaces the playlist with the single chosen item, so playback starts at index 0. For a list
     * of 10 and index 4, the playlist becomes [items[4]] and the other nine are dropped.
     */
    private void playItemsAt(JsonMapper.VideoItem[] videoItems, int itemIndex){

        if(videoItems != null && itemIndex >= 0 && itemIndex < videoItems.length){
            // Mode 0 makes playItemAt read the playlist just set.
            app.setVimeoMode((byte)0);
            app.setVimeoItems(new JsonMapper.VideoItem[]{videoItems[itemIndex]});
            super.reloadVideoItems();
            super.setupTabs();
            playItemAt(0, true, true);
        }
    }

    @Override
    protected SectionPagerAdapter createPagerAdapter(PageInfo[] meta) {
        return new VimeoPlayerFactory(executor, mainHandler, this, super.getSupportFragmentManager(), meta, playbackInfo, controlListener);
    }

    // starts the Vimeo OAuth login
    private void startAuthorization() {
        final AuthorizationFlow.Builder builder = new AuthorizationFlow.Builder(BearerToken.authorizationHeaderAccessMethod(),
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                new GenericUrl(AppSectionsState.getVimeoApiBase(this) + "/oauth/access_token"),
                new ClientParametersAuthentication("YOUR_VIMEO_CLIENT_ID",
                        "YOUR_VIMEO_CLIENT_SECRET"), "YOUR_VIMEO_CLIENT_ID",
                AppSectionsState.getVimeoApiBase(this) + "/oauth/authorize");

        builder.setCredentialStore(new SharedPreferencesCredentialStore(this, "vimeo_oauth",
                new GsonFactory()));
        // These scopes are requested at every login.
        builder.setScopes(Arrays.asList("public", "private", "create", "edit", "delete", "interact"));

        final AuthorizationFlow flow = builder.build();
        final OAuthManager manager = new OAuthManager(flow, authUiController);

        // The result arrives in authCallback.
        manager.authorizeExplicitly("userID", authCallback, uiHandler);
    }

    /**
     * A null token changes nothing; otherwise the login is recorded and the deferred action is
     * repeated.
     */
    private void handleAccessToken(final Credential token) {
        if (token != null) {
            final PreferenceStore prefs = new PreferenceStore(this);
            prefs.putBoolean("vimeo_indicate_has_logged_in", true);

            app.setVimeoActive(true);
            app.setVimeoToken(token.getAccessToken());
            // Runs only after the token is stored, so the ActionTask started by the repeated
            // action can read it.
            repeatDeferredAction();
        }
    }

    private final AuthorizationUIController authUiController = new DialogFragmentController(
            getSupportFragmentManager()) {

        @Override
        public boolean isJavascriptEnabledForWebView() {
            return true;
        }

        @Override
        public String getRedirectUri() {
            return "http://localhost/Callback";
        }
    };

    private final Handler uiHandler = new Handler();

    private final OAuthManager.OAuthCallback<Credential> authCallback = new OAuthManager.OAuthCallback<Credential>() {

        @Override
        public void run(OAuthManager.OAuthFuture<Credential> future) {
            try {
                // Any exception from getResult ends here, so no token is stored and the deferred
                // action is not run.
                handleAccessToken(future.getResult());
            } catch (Exception ex) {
            }
        }
    };

    // sends a Vimeo action for an item and reports the outcome to the attached callback
    private static final class ActionTask implements WorkingToastHelper.ToastJob {
        private final Context context;
        private final byte actionType;
        private final String itemId;
        private final String successMessage;
        private final String failureMessage;
        private WorkingToastHelper.ResultCallback resultListener;

        /**
         * resultListener is set later through attach; without it run still sends the request but
         * reports nothing.
         */
        public ActionTask(Context context, byte actionType, String itemId, String successMessage, String failureMessage) {
            this.context = context;
            this.actionType = actionType;
            this.itemId = itemId;
            this.successMessage = successMessage;
            this.failureMessage = failureMessage;
        }

        @Override
        public void run() {
            int state = 0;

            // States 1 (missing input), 2 (no token) and 3 (no result) all end in the failure
            // message below.
            if (context == null || itemId == null) {
                state = 1;
            } else {
                final String accessToken = ((ExtendedApp)context.getApplicationContext()).getVimeoToken();

                if (accessToken == null) {
                    state = 2;
                } else {
                    final VimeoRequest task = new VimeoRequest(context);
                    task.prepare(actionType, itemId, null, null);

                    final VimeoRequest.Result result = VimeoRequest.send(task.getMethod(), task.getType(), task.getUrl(), task.getBody(), accessToken);

                    if (result == null) {
                        state = 3;
                    } else {
                        if (result.success) {
                            // the account's lists and the follow state that toggleFollow and the
                            // header read follow the request, as in VimeoActivity's tasks
                            final ExtendedApp app = (ExtendedApp) context.getApplicationContext();
                            if (actionType == 15 || actionType == 16) {
                                app.markVimeoLikesChanged();
                            } else if (actionType == 4 || actionType == 5) {
                                app.markVimeoFollowingChanged();
                                app.putVimeoUserFollowed(itemId, actionType == 4);
                                final BaseHQCPPlayerActivity.NowPlaying details = app.getVimeoNowPlaying();
                                if (details != null && itemId.equals(details.uploadDate)) {
                                    details.loaded = actionType == 4;
                                }
                            }
                        }
                        if (resultListener != null) {
                            // A result whose success is false also reports the failure message.
                            if (result.success) {
                                resultListener.onResult(successMessage, false);
                            } else {
                                resultListener.onResult(failureMessage, true);
                            }
                        }
                        // Reset so the trailing check does not report a second time after a result
                        // was already reported.
                        state = 0;
                    }
                }
            }

            if(state > 0 && resultListener != null){
                resultListener.onResult(failureMessage, true);
            }
        }

        @Override
        public void attach(WorkingToastHelper.ResultCallback listener) {
            this.resultListener = listener;
        }
    }

    /**
     * Receives the results of the comment posts sent by onCommentsRequested.
     */
    private final VimeoRequest.Callback commentPostListener = new VimeoRequest.Callback() {
        @Override
        public void onSuccess(VimeoRequest.Result data) {
            if(data != null && data.value != null){

                final JsonMapper.Comment parsedComment = VimeoJson.parseComment(data.value);

                if (parsedComment != null) {
                    updateDetails(parsedComment);
                }
            }
        }

        @Override
        public void onFailure(VimeoRequest.Result data) {
            VimeoPlayerActivity.this.showGenericError();
        }
    };

    /**
     * @return true if the Vimeo player is busy, false if otherwise
     */
    @Override
    public boolean isActive() {
        return app.isVimeoBusy();
    }

    @Override
    public boolean isPausedByUser(){
        // The repeat flag, which checkForStall also checks, is what this reports.
        return app.isVimeoPaused();
    }

    @Override
    public void setPlaybackActive(boolean adjustUi){
        // The busy flag set here is one of the conditions checkForStall needs before it shows
        // buffering.
        app.setVimeoBusy(adjustUi);
    }

    @Override
    public void setPausedByUser(boolean loop){
        app.setVimeoPaused(loop);
    }

    @Override
    public void resumeVideo(){
        // Tracking is left as it is, so the poll only restarts on the next progress event through
        // recordProgressEvent.
        playbackActive = true;
        commandSender.sendCommand("RESUME_VIDEO");
    }

    @Override
    public void pauseVideo(){
        // Both flags are cleared so the pending poll stops without showing buffering.
        trackingActive = false;
        playbackActive = false;
        commandSender.sendCommand("PAUSE_VIDEO");
    }

    @Override
    public void applyPlaybackTime(int launchIndex){
        // The index is sent as a decimal string, e.g. 42 becomes "42".
        commandSender.sendCommandWithParam("SEEK_TO", Integer.toString(launchIndex));
    }

    @Override
    protected int getMediaDuration(){
        return app.getVimeoDuration();
    }

    @Override
    protected int getIconRes(){
        return R.drawable.vimeo;
    }

    @Override
    protected byte getSectionId(){
        return 0;
    }

    @Override
    protected String getScreenTitle(){
        return getResources().getString(R.string.home_item_vimeo);
    }

    @Override
    protected int getPrimaryColor(){
        return ViewHelper.getColorCompat(getResources(), R.color.full_black);
    }

    @Override
    protected int getAccentColor(){
        return ViewHelper.getColorCompat(getResources(), R.color.primary_vimeo);
    }

    @Override
    protected int getNavColor(){
        return ViewHelper.getColorCompat(getResources(), R.color.full_black);
    }

    @Override
    protected boolean hasDrawer(){
        return false;
    }

    @Override
    public void onSoftBack(final View focus){
        super.onSoftBack(focus);
    }
}
