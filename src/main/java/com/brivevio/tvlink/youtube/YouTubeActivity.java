/*
 * Runs the YouTube section of the browser. It builds or reuses the section's fragments by tag,
 * gives them one shared listener, executor and handler, and routes their callbacks into playback,
 * screen changes through showDisplay, and account actions. Sign-in runs from the account picker
 * (request 123) to requestAuthToken, then to AuthTokenTask on its own thread, then back through
 * mainHandler to onAuthTokenReceived, which stores the email, the signed-in flag and the token
 * before handlePostAuth. Subscription, playlist and comment changes go either through
 * YouTubeFeedLoader with a RequestListener or through a ToastJob given to WorkingToastHelper, and
 * each reports a message and an error flag. Most shared state lives in the app object, such as the
 * token, the home data, cached subscription ids and the pending comment; the activity keeps the
 * fragment references, the opened playlist id and the pending selection.
 */
package com.brivevio.tvlink.youtube;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.brivevio.tvlink.base.AppSectionsState;
import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.hqcp.HQCPActivity;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment.ContentListener;
import com.brivevio.tvlink.hqcp.model.JsonMapper.ChannelInfo;
import com.brivevio.tvlink.hqcp.model.JsonMapper.Comment;
import com.brivevio.tvlink.hqcp.model.JsonMapper.ListState;
import com.brivevio.tvlink.hqcp.model.JsonMapper.Section;
import com.brivevio.tvlink.hqcp.model.JsonMapper.VideoItem;
import com.brivevio.tvlink.messages.ToastHelper;
import com.brivevio.tvlink.messages.WorkingToastHelper;
import com.brivevio.tvlink.ui.GroupAnimation;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.LayoutUtils.Bounds;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.vimeo.api.VimeoJson.Channel;
import com.brivevio.tvlink.vimeo.api.VimeoJson.Group;
import com.brivevio.tvlink.vimeo.api.VimeoJson.User;
import com.brivevio.tvlink.youtube.pages.TabbedFragment;
import com.brivevio.tvlink.youtube.api.CategoryLoader;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.AccountInfo;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.ApiResponse;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.HomeData;
import com.brivevio.tvlink.youtube.channel.ChannelFragment;
import com.brivevio.tvlink.youtube.channel.CommentAddFragment;
import com.brivevio.tvlink.youtube.channel.HomeTabsFragment;
import com.brivevio.tvlink.youtube.channel.SectionFragment;
import com.brivevio.tvlink.youtube.channel.YoutubePlaylistSource;
import com.brivevio.tvlink.youtube.player.YouTubePlayerActivity;
import com.brivevio.tvlink.youtube.request.YouTubeFeedLoader;
import com.brivevio.tvlink.youtube.request.YouTubeFeedLoader.FeedRequest;
import com.brivevio.tvlink.youtube.request.YouTubeFeedLoader.RequestListener;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*
    YouTube section of the HQCP browser. Hosts the YouTube fragments and
    handles Google sign-in as well as playlist and subscription changes.
 */
public class YouTubeActivity extends HQCPActivity
{
    //track the identifier for the opened playlist
    private String openedPlaylistId;

    //track the email used to sign in with YouTube.
    private String userEmail;

    /**
     * The fragment references are filled by the get...Result factories and by
     * restoreFragmentsFailed, so each stays null until its screen has been built or restored.
     * Every use below checks for null first.
     */
    private HomeTabsFragment tabs;
    private SectionFragment sectionFragment;
    private ChannelFragment channelFragment;
    private TabbedFragment accountFragment;
    private CommentAddFragment addCommentFragment;
    private SectionFragment searchFragment;
    private YoutubePlaylistSource playlistFragment;

    /**
     * Target of a comment draft. openAddComment builds it, getAddCommentResult passes it to
     * CommentAddFragment, and onSaveInstanceState and onCreate carry it across recreation through
     * the app rather than through the Bundle.
     */
    private ListState pendingSelection;

    /**
     * Shared by all section and tab fragments through setExecutorAndHandler. Its four threads end
     * after 30 s idle (see onCreate), so a destroyed activity leaves none behind. It is never shut
     * down: results posted after onDestroy can still queue work on it.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Both handlers are created while the activity is constructed, so they post to that thread's
     * looper. messageHandler goes to the fragments together with the executor. mainHandler is what
     * AuthTokenTask uses to bring its result back.
     */
    private final Handler messageHandler = new Handler();
    private final Handler mainHandler = new Handler();

    /**
     * Leaving a screen forgets the opened playlist and the app's selection. A later openVideo with
     * no list then plays the item on its own instead of reusing that playlist's stored list.
     */
    @Override
    public void onBackPressed()
    {
        openedPlaylistId = null;
        app.clearSelection();

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this the four core threads would never time out, and the 30 s keep-alive would
        // apply to no thread, because the pool never grows past its core size.
        executor.allowCoreThreadTimeOut(true);

        // Only a recreation, with a non-null bundle, brings the pending comment back from the app.
        // A fresh start leaves pendingSelection null.
        if(savedInstanceState != null)
        {
            pendingSelection = app.getPendingComment();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Parked in the app object, where onCreate looks for it after recreation.
        app.setPendingComment(pendingSelection);

        if(playlistFragment != null)
        {
            // Committed before super.onSaveInstanceState, because FragmentManager rejects commit()
            // once state has been saved. If anything throws, the exception is swallowed and the
            // fragment and its slot are left as they were.
            try
            {
                getSupportFragmentManager().beginTransaction()
                        .remove(playlistFragment)
                        .commit();

                // 9 is the same value restoreFragmentsFailed passes when this fragment is absent.
                this.clearFragmentBound((byte) 9);
            }
            catch(Exception ignored){}
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBottomBarVisibilityChanged(boolean premium, boolean visible)
    {
        // Neither argument is read. The padding depends only on isPlayerMode through
        // getBottomPadding, and it is pushed to every live fragment except the comment and
        // playlist ones. tabs takes it through setPosition and the others through
        // setBottomPadding.
        final int pos = getBottomPadding();

        if(tabs != null)
        {
            tabs.setPosition(pos);
        }

        if(sectionFragment != null)
        {
            sectionFragment.setBottomPadding(pos);
        }

        if(channelFragment != null)
        {
            channelFragment.setBottomPadding(pos);
        }

        if(accountFragment != null)
        {
            accountFragment.setBottomPadding(pos);
        }

        if(searchFragment != null)
        {
            searchFragment.setBottomPadding(pos);
        }
    }

    @Override
    public void loadInitialData()
    {
        //load the home data
        loadHomeData();
    }

    /*
        Uses the home data already held by the app if there is any,
        otherwise loads it in the background.
     */
    private void loadHomeData()
    {
        // Home data already held by the app short-circuits the load. applyHomeData is called with
        // local false so the same object isn't stored again, but loading still resumes.
        final HomeData obj = app.getYouTubeHome();

        if(obj != null)
        {
            applyHomeData(obj, false);
        }
        else
        {
            //load the home data in the background
            final CategoryLoader loader = new CategoryLoader(
                    this, new Handler(), new CategoryLoader.LoadCallback()
            {
                // Runs from the loader. The Handler passed to it above was created on the calling
                // thread.
                @Override
                public void onResult(HomeData result)
                {
                    // A null result still continues to resumePendingOperation; only non-null data is
                    // stored.
                    applyHomeData(result, true);
                }
            });

            // A throwaway single-thread executor runs the loader. shutdown right after execute
            // still lets the queued task finish, and the thread ends afterwards.
            final ExecutorService svc = Executors.newSingleThreadExecutor();
            svc.execute(loader);
            svc.shutdown();
        }
    }

    /*
        Stores freshly loaded home data, then continues loading.
     */
    private void applyHomeData(HomeData obj, boolean local)
    {
        // Only freshly loaded, non-null data is written to the app, so a failed load leaves
        // whatever the app held before.
        if(obj != null && local)
        {
            app.setYouTubeHome(obj);
        }

        // Called on every path, including cached data and a null load result, so the base class
        // always gets to continue.
        resumePendingOperation();
    }

    private void submitComment(ListState state)
    {
        // A null state sends nothing and fires no callback, so handleCommentResult never runs and
        // the comment screen stays open.
        if(state != null)
        {
            YouTubeFeedLoader.submitComment(this, app, state, commentCallbacks);
        }
    }

    private void showPlaylistRemoveResult(FeedRequest r)
    {
        // A null request comes only from playlistRemoveCallbacks.onFailure and gives the failure
        // text. Otherwise the request's channelId is formatted into the removed message.
        final String message = r != null ?
                getResources().getString(
                        R.string.name_removed_from_playlists, r.channelId) :
                getResources().getString(R.string.failed_to_modify_playlists);

        //display short message
        ToastHelper.show(this, message);
    }

    private void showPlaylistAddResult(FeedRequest r)
    {
        // Type 11 is what createOrUpdatePlaylist sends for a new playlist and 12 for an update. So
        // a successful create shows the added text, any other non-null request shows the updated
        // text, and null shows the failure text.
        final String message = r != null ?
                r.type == 11 ? getResources().getString(
                        R.string.name_added_to_playlists, r.channelId) :
                        getResources().getString(R.string.name_updated, r.channelId) :
                getResources().getString(R.string.failed_to_modify_playlists);

        //display short message
        ToastHelper.show(this, message);
    }

    private void deletePlaylist(VideoItem item)
    {
        // When signed out or given a null item this does nothing, with no toast and no sign-in
        // prompt. The request's outcome goes to playlistRemoveCallbacks.
        if(app.isYouTubeSignedIn() && item != null)
        {
            new YouTubeFeedLoader(
                    this, app.getYouTubeToken(), playlistRemoveCallbacks).createRequest(
                    (byte)13, null, item.title, item.playlistId, true);
        }
    }

    private void applyFavourite(VideoItem item, boolean section)
    {
        // Maps the flag to the action byte for the base class's performItemAction: true gives 0
        // (addFavourite) and false gives 1 (removeFavourite). The third argument is 0 in both
        // cases.
        performItemAction(item, section ? (byte) 0 : (byte) 1, (byte) 0);
    }

    @Override
    public int getDefaultColor() {
        return R.color.primary_red;
    }

    //################################################
    // Getters, Setters
    //################################################

    @Override
    public String getSearchHint()
    {
        final Resources r = getResources();
        final String name = r.getString(R.string.home_item_youtube);

        return r.getString(R.string.search_name, name);
    }

    @Override
    protected String getDefaultTitle() {
        return getResources().getString(R.string.home_item_youtube);
    }

    @Override
    public int getPrimaryColor() {
        return ViewHelper.getColorCompat(
                getResources(), R.color.status_red);
    }

    @Override
    protected int getNavColor() {
        return ViewHelper.getColorCompat(
                getResources(), R.color.positive_red);
    }

    @Override
    public String getScreenTitle() {
        return getResources().getString(R.string.home_item_youtube);
    }

    @Override
    public int getIconRes() {
        return R.drawable.youtube;
    }

    @Override
    protected boolean isLocked() {
        return false;
    }

    @Override
    protected boolean hasDrawer() {
        return true;
    }

    //########################
    // HQCP Code below
    //########################

    @Override
    protected byte getSectionId() {
        return 4;
    }

    /**
     * @param remove if true, unsubscribe even when the channel is not cached
     */
    private boolean toggleSubscription(
            String channelId, String channelName, boolean remove)
    {
        // isYouTubeSignedIn() is the signed-in flag here. isSignedIn returns it and
        // signOut clears it on sign-out.
        if(app.isYouTubeSignedIn())
        {
            //a cached channel is unsubscribed, otherwise subscribed
            final boolean exists = app.hasStoredValue(channelId);

            // exists is true when the app caches a subscription id for this channel, which
            // SubscriptionTask stores after a subscribe. Either exists or remove gives type 6 with
            // no body; otherwise type 5 with a subscription JSON body. For example, an uncached
            // channel with remove false gives 5 and the subscribed text, while a cached channel
            // gives 6 and the unsubscribed text.
            final byte type = (byte)
                    (exists || remove ? 6 : 5);

            final String data = (exists || remove) ?
                    null : YouTubeFeedLoader.buildSubscriptionJson(channelId);

            // Both texts are built here on the calling thread and carried into the task, which
            // reports one of them depending on the response.
            final Resources r = getResources();
            final int resId = !(exists || remove) ?
                    R.string.subscribed_to_resource : R.string.unsubscribed_from_resource;
            final String message = r.getString(resId, channelName);

            final int failedResId = !(exists || remove) ?
                    R.string.failed_to_subscribe_to_resource : R.string.failed_to_unsubscribe_from_resource;
            final String failedMessage = r.getString(failedResId, channelName);

            //show user action is processing
            final SubscriptionTask job = new SubscriptionTask(
                    this, app.getYouTubeToken(), type, data, channelId, message, failedMessage);

            // WorkingToastHelper receives the success text together with the job, and the job
            // later reports either that text or failedMessage through its attached callback.
            WorkingToastHelper.showWorkingToast(this, message, job);
        }
        else if(!app.isYouTubeSignInStarted())
        {
            // While isYouTubeSignInStarted() is true, further calls when not signed in open
            // nothing, so repeated taps don't stack account pickers.
            app.markYouTubeSignInStarted();

            //open sign in
            requestSignIn((byte) 1, channelId, channelName);
        }

        // Returns false while not signed in; toggleChannelSubscription passes this straight back to the
        // fragment.
        return app.isYouTubeSignedIn();
    }

    /**
     * When signed out this does nothing. A non-null selected updates that playlist with type 12,
     * keyed by its playlistId; null creates a new one with type 11. Both report through
     * playlistChangeCallbacks, whose showPlaylistAddResult tells the two apart by type.
     */
    private void createOrUpdatePlaylist(VideoItem selected, String title, String description, byte privacy)
    {
        if(app.isYouTubeSignedIn())
        {
            if(selected != null)
            {
                //update the existing playlist
                new YouTubeFeedLoader(
                        this, app.getYouTubeToken(), playlistChangeCallbacks).createRequest(
                        (byte) 12, YouTubeFeedLoader.buildPlaylistJson(selected.playlistId, title, description, privacy), title, null, true);
            }
            else
            {
                //create a new playlist
                new YouTubeFeedLoader(
                        this, app.getYouTubeToken(), playlistChangeCallbacks).createRequest(
                        (byte) 11, YouTubeFeedLoader.buildPlaylistJson(null, title, description, privacy), title, null, true);
            }
        }
    }

    private void removePlaylistItem(VideoItem source, VideoItem selected)
    {
        if(source != null && selected != null)
        {
            // Unlike the other actions, no sign-in check is made here; the task receives whatever
            // token the app holds. On success the task builds the same removed text again itself.
            final RemoveResourceTask task = new RemoveResourceTask(
                    this, app.getYouTubeToken(), source, selected);

            final Resources r = getResources();
            final String message = r.getString(
                    R.string.resource_removed_from_name, selected.title, source.title);

            WorkingToastHelper.showWorkingToast(this, message, task);
        }
    }

    /**
     * The task's title, privacy and description slots receive itemId, type and tag, and item.path
     * is used as the video id. So itemId names the new playlist and also fills the message. A null
     * or empty itemId, or no selected video or path, does nothing.
     */
    @Override
    protected void addToNewPlaylist(String itemId, byte type, String tag)
    {
        final MediaItem item = app.getSelectedVideo();
        if(item != null && itemId != null &&
                itemId.length() > 0 && item.path != null)
        {
            // A missing display name becomes an empty string, so the formatted message never
            // contains "null".
            final String displayName = item.displayName != null ?
                    item.displayName : "";

            final String message = getResources().getString(
                    R.string.resource_added_to_name, displayName, itemId);

            //show user action is processing
            final AddToPlaylistTask job = new AddToPlaylistTask(
                    this, app.getYouTubeToken(), itemId, type, tag, item.path, message);

            WorkingToastHelper.showWorkingToast(this, message, job);
        }
    }

    /**
     * folderId is the playlist the video goes into; playlistId only fills the message. item.path
     * isn't checked here, and AddToExistingPlaylistTask reports a failure when its video id is
     * null.
     */
    @Override
    protected void addToPlaylist(String folderId, String playlistId)
    {
        final MediaItem item = app.getSelectedVideo();
        if(folderId != null && playlistId != null && item != null)
        {
            final String displayName = item.displayName != null ?
                    item.displayName : "";

            final String message = getResources().getString(
                    R.string.resource_added_to_name, displayName, playlistId);

            //show user action is processing
            final AddToExistingPlaylistTask job = new AddToExistingPlaylistTask(
                    this, app.getYouTubeToken(), folderId, item.path, message);

            WorkingToastHelper.showWorkingToast(this, message, job);
        }
    }

    @Override
    protected boolean hasLoadingBar() {
        return true;
    }

    @Override
    protected void addSelectedToWatchLater()
    {
        //NOOP
    }

    @Override
    protected String getThumbnailUrl(VideoItem item)
    {
        // Picks the largest thumbnail that is set: large, then medium, then default, which may
        // itself be null. A null item gives null.
        return item != null ?
                item.largeThumb != null ? item.largeThumb :
                        item.mediumThumb != null ? item.mediumThumb :
                                item.defaultThumb : null;
    }

    private void openAddComment(VideoItem selected, VideoItem source)
    {
        // A fresh ListState replaces any earlier draft. selected becomes the secondary item and
        // source the primary, with the secondary flag set.
        final ListState obj = new ListState();
        obj.secondaryFlag = true;
        obj.primaryFlag = false;
        obj.secondaryItem = selected;
        obj.primaryItem = source;
        pendingSelection = obj;
        // The app's copy is cleared so that a later restore can't bring back an older draft over
        // this one.
        app.setPendingComment(null);

        //reset to loading state
        showDisplay((byte) 7, (byte) 100, null, null, true, false, false, true);
    }

    private void handleCommentResult(boolean useErrorMessage, Comment result)
    {
        // Goes back first, whatever the outcome, and then clears the stored draft so it isn't
        // restored later.
        navigateBack();

        //clear global
        app.setPendingComment(null);

        // An error shows the generic toast. On success, a non-null comment is appended to the
        // channel fragment if one exists; a null comment only closes the screen.
        if(useErrorMessage)
        {
            ToastHelper.show(this, getResources()
                    .getString(R.string.generic_processing_error));
        }
        else if(result != null)
        {
            if(channelFragment != null)
            {
                channelFragment.addComment(result);
            }
        }
    }

    @Override
    public void onActivitySearchToggle(View anchor)
    {
        // After the base class handles the toggle, the same playlist context as on back press is
        // dropped.
        super.onActivitySearchToggle(anchor);

        openedPlaylistId = null;
        app.clearSelection();
    }

    private void openPlayer(VideoItem[] items, VideoItem selected, Bounds bounds)
    {
        if(selected != null)
        {
            // The stored list is reused only when the caller passed none and the item belongs to
            // the playlist last opened through showPlaylist. Any other open clears the
            // selection token.
            if(items == null && openedPlaylistId != null &&
                    selected.playlistId != null && openedPlaylistId.equals(selected.playlistId))
            {
                // The stored list may be null. items then stays null and the single-item branch
                // below plays just the selected video.
                items = app.getSelectionItems(openedPlaylistId);
            }
            else
            {
                //reset
                app.setSelectionToken(null);
            }

            app.setYouTubeMode((byte) 0);

            // position stays -1 when a list is given but selected has no playlistItemId, or no
            // entry matches it; in that case nothing is stored and the player isn't opened. For
            // example, items with playlistItemIds a, b and c and a selected id of b give position
            // 1.
            int position = -1;

            if(items != null)
            {
                //search the selection for item with matching id
                if(selected.playlistItemId != null)
                {
                    // Null entries and entries without a playlistItemId are skipped, and the first
                    // match wins.
                    for(int i = 0, j = items.length; i < j; ++i)
                    {
                        if(items[i] != null && items[i].playlistItemId != null &&
                                items[i].playlistItemId.equals(selected.playlistItemId))
                        {
                            position = i;
                            break;
                        }
                    }
                }
            }
            else
            {
                // With no list, the selected item alone forms the queue, at position 0.
                items = new VideoItem[] { selected };

                //set
                position = 0;
            }

            // The list, then the index, then playYouTubeIndex are all set in the app before
            // launchPlayer opens the player activity.
            if(position >= 0)
            {
                //set the list to populate the player
                app.setYouTubeItems(items);

                //set the position to complete the player configuration
                app.setYouTubeIndex(position);
                app.playYouTubeIndex(position);

                //open the player
                launchPlayer(YouTubePlayerActivity.class, selected, bounds);
            }
        }
    }

    /**
     * Receives the account chosen in the Google account picker
     * or the result of the auth recovery screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 123 is used both for the account picker here and for the recovery intent in
        // launchAuthIntent, so both results land in this branch.
        if(requestCode == 123)
        {
            if (resultCode == RESULT_OK)
            {
                // "authAccount" is the AccountManager key under which the picker returns the
                // chosen account name.
                String accountName = data.getStringExtra("authAccount");

                //try to authenticate again
                requestAuthToken(accountName);
            }
            else
            {
                //revert to normal, user canceled
                finishSignIn(true);
            }
        }
    }

    /*
        Requests an OAuth token for the chosen account in the background.
     */
    private void requestAuthToken(String accountName)
    {
        // A null or empty name does nothing. No token request is made and finishSignIn isn't
        // called.
        if(accountName != null && accountName.length() > 0)
        {
            // userEmail must be set before the token task starts, because onAuthTokenReceived later
            // saves this field to preferences and the app.
            this.userEmail = accountName;

            // The scope string asks GoogleAuthUtil.getToken for one OAuth2 token covering both
            // listed scopes.
            final AuthTokenTask task = new AuthTokenTask(this, accountName,
                    "oauth2:https://www.googleapis.com/auth/youtube.force-ssl https://www.googleapis.com/auth/plus.login");
            // Same throwaway-executor pattern as loadHomeData: the task runs on a fresh thread
            // that ends when it finishes.
            final ExecutorService svc = Executors.newSingleThreadExecutor();
            svc.execute(task);
            svc.shutdown();
        }
    }

    private void showPlayServicesOutOfDate()
    {
        // Only a toast is shown. finishSignIn isn't called on this path.
        ToastHelper.show(this, "Google Play services out of date");
    }

    private void launchAuthIntent(UserRecoverableAuthException e)
    {
        // The intent from the exception opens the screen where the user can grant access. Its
        // result comes back under 123, and RESULT_OK leads to another token request.
        if(e != null)
        {
            //attempt to recover
            final Intent intent = e.getIntent();
            startActivityForResult(intent, 123);
        }
    }

    /**
     * token is the string from getToken. It is stored through setYouTubeToken, and later
     * requests pass it to YouTubeFeedLoader and the tasks as their second argument.
     */
    private void onAuthTokenReceived(String token)
    {
        // A null token does nothing, so no flag, email or token is stored and handlePostAuth
        // doesn't run.
        if(token != null)
        {
            // The preferences keep sign-in across launches. requestSignIn later reads
            // current_user_email to decide whether to force the account chooser.
            final PreferenceStore store =
                    new PreferenceStore(this);

            //save the logged in flag
            store.putBoolean(
                    "youtube_indicate_has_logged_in", true);

            //save the email
            store.putString(
                    "current_user_email", userEmail);

            // The email, the signed-in flag and the token are all stored before handlePostAuth runs, so
            // isSignedIn() already returns true at that point.
            app.setYouTubeAccount(userEmail);
            app.markYouTubeSignedIn();
            app.setYouTubeToken(token);

            //success
            finishSignIn(false);
        }
    }

    /**
     * failed ends the attempt through the base class's onActivityCancelSearch(null). Success hands
     * over to the base class's handlePostAuth.
     */
    private void finishSignIn(boolean failed)
    {
        if(failed)
        {
            onActivityCancelSearch(null);
        }
        else
        {
            handlePostAuth();
        }
    }

    @Override
    protected void requestSignIn(byte desiredState, String itemId, String tag)
    {
        // The pending action is stored before the picker opens, so it is already in place when the
        // result comes back.
        setPostAuthAction(desiredState, itemId, tag);

        //open the Google account picker
        final PreferenceStore store =
                new PreferenceStore(this);

        final String email = store.getString(
                "current_user_email", null);
        // The chooser is forced only when no email is saved, that is on first sign-in or after
        // signOut removed it.
        final boolean alwaysPrompt = email == null;

        // Only accounts of type com.google are offered. When alwaysPrompt is true the chooser is
        // shown even if just one account exists.
        final Intent intent = AccountPicker.newChooseAccountIntent(
                null, null, new String[] { "com.google" }, alwaysPrompt, null, null, null, null);

        startActivityForResult(intent, 123);
    }

    @Override
    public String getFragmentTagPrefix() {
        return "youtube";
    }

    /**
     * Sign-out: removes both sign-in preference keys, then clears the signed-in flag and token, so
     * isSignedIn() returns false and toggleSubscription routes back to sign-in.
     */
    private void signOut()
    {
        final PreferenceStore store =
                new PreferenceStore(this);
        // Removing current_user_email makes the next requestSignIn force the account chooser.
        store.remove("youtube_indicate_has_logged_in");
        store.remove("current_user_email");

        //mark the account as cleared
        app.clearYouTubeSignedIn();
        app.setYouTubeToken(null);

        // After the flags are cleared, the display is redrawn through showDisplay.
        showDisplay((byte) 0, (byte) 100, null,
                null, true, true, true, false);
    }

    @Override
    protected void openPostAuth(byte type, String itemId, String tag)
    {
        //check for subscription operation
        if(type == 1)
        {
            // Only type 1, which toggleSubscription passes to requestSignIn, is handled, and an
            // empty id is ignored. The replay uses remove false, so a channel with a cached
            // subscription is unsubscribed and any other is subscribed.
            if(itemId != null && itemId.length() > 0)
            {
                //toggle a subscription based on channel Id
                toggleSubscription(itemId, tag, false);
            }
        }
    }

    @Override
    public boolean isSignedIn() {
        return app.isYouTubeSignedIn();
    }

    @Override
    public HQCPActivity.FragmentResult getHomeResult()
    {
        // The fragment the manager holds under youtube_hqcp_home is reused and reported as
        // retained; a failed lookup or cast falls back to a new instance. Either way it becomes
        // tabs and gets the listener, padding, executor and handler.
        HomeTabsFragment target = null;

        boolean retainedInstance = false;

        try
        {
            target = (HomeTabsFragment) getSupportFragmentManager()
                    .findFragmentByTag("youtube_hqcp_home");

            if(target != null)
            {
                retainedInstance = true;
            }
        }
        catch(Exception ignored)
        {
            target = null;
        }

        //create new instance if not currently in memory
        if(target == null)
        {
            target = new HomeTabsFragment();
        }

        tabs = target;

        //assign listener for this and all attached fragments
        target.setListener(hqcpCallbacks, getBottomPadding());

        //assign executor to execute tasks in background thread
        target.setExecutorAndHandler(executor, messageHandler);

        return new HQCPActivity.FragmentResult(target, retainedInstance);
    }

    @Override
    public HQCPActivity.FragmentResult getSectionResult(byte type, String filter, String tag)
    {
        SectionFragment target = null;

        boolean preInstance = false;

        // The header takes the primary colour, the tab height (0 before tabs exists) and tag as
        // its title.
        final SectionFragment.SectionHeaderStyle params = new SectionFragment.SectionHeaderStyle();
        params.color = ViewHelper.getColorCompat(getResources(), R.color.primary_red);
        params.height = tabs != null ? tabs.getTabHeight() : 0;
        params.title = tag;

        // Types 0, 1, 2 and 4 get an icon. Type 3, which getSearchResult uses for search, and any
        // other type keep the style's default.
        if(type == 1)
        {
            // Types 1 and 4 both use the channel icon, 2 the playlist icon and 0 the albums icon.
            params.drawable = R.drawable.channel;
        }
        else if(type == 2)
        {
            params.drawable = R.drawable.playlist;
        }
        else if(type == 0)
        {
            params.drawable = R.drawable.video_albums;
        }
        else if(type == 4)
        {
            params.drawable = R.drawable.channel;
        }

        try
        {
            // The held sectionFragment is preferred over a manager lookup. It is retitled through
            // setSectionWithTitle, and setSection below then runs as well, so a reused fragment
            // gets both calls while a new one only gets setSection.
            if(sectionFragment == null)
            {
                target = (SectionFragment) getSupportFragmentManager().findFragmentByTag("youtube_hqcp_section");

                if(target != null)
                {
                    preInstance = true;
                }
            }
            else
            {
                //update
                target = sectionFragment;
                preInstance = true;

                target.setSectionWithTitle(type, filter, tag, params);
            }
        }
        catch(Exception ignore)
        {
            target = null;
        }

        //create new instance if not currently in memory
        if(target == null)
        {
            target = new SectionFragment();
        }

        // The field is set before the data and listener are assigned, so it refers to the same
        // instance that is returned.
        sectionFragment = target;

        //assign data
        target.setSection(type, filter, params);

        //assign executor to execute tasks in background thread
        target.setExecutorAndHandler(executor, messageHandler);

        //assign listener for this and all attached fragments
        target.setListener(hqcpCallbacks, getBottomPadding());

        return new HQCPActivity.FragmentResult(target, preInstance);
    }

    @Override
    public HQCPActivity.FragmentResult getChannelResult(byte type, String filter)
    {
        ChannelFragment target = null;

        boolean preInstance = false;

        try
        {
            // As with the section fragment, the held field comes before the manager lookup.
            if(channelFragment == null)
            {
                target = (ChannelFragment) getSupportFragmentManager().findFragmentByTag("youtube_hqcp_channel");

                if(target != null)
                {
                    preInstance = true;
                }
            }
            else
            {
                target = channelFragment;
                preInstance = true;
            }
        }
        catch(Exception ignore)
        {
            target = null;
            preInstance = false;
        }

        //create new instance if not currently in memory
        if(target == null)
        {
            target = new ChannelFragment();
        }

        channelFragment = target;

        //assign data
        if(preInstance)
        {
            target.updateSection(type, filter);
        }
        else
        {
            target.configure(type, filter);
        }

        //assign listener for this and all attached fragments
        target.setListener(hqcpCallbacks, getBottomPadding());

        return new HQCPActivity.FragmentResult(target, preInstance);
    }

    @Override
    public HQCPActivity.FragmentResult getAccountResult()
    {
        TabbedFragment target = null;

        boolean preInstance = false;

        try
        {
            // Always looked up in the manager rather than taken from the field. The account
            // fragment is given no executor and no data, only the listener and padding.
            target = (TabbedFragment) getSupportFragmentManager().findFragmentByTag("youtube_hqcp_account");

            if(target != null)
            {
                preInstance = true;
            }
        }
        catch(Exception ignore)
        {
            target = null;
        }

        if(target == null)
        {
            target = new TabbedFragment();
        }

        accountFragment = target;

        //assign listener for this and all attached fragments
        target.setListener(hqcpCallbacks, getBottomPadding());

        return new HQCPActivity.FragmentResult(target, preInstance);
    }

    @Override
    public HQCPActivity.FragmentResult getAddCommentResult()
    {
        CommentAddFragment target = null;

        boolean preInstance = false;

        try
        {
            target = (CommentAddFragment) getSupportFragmentManager().findFragmentByTag("youtube_hqcp_add_comment");

            if(target != null)
            {
                preInstance = true;
            }
        }
        catch(Exception ignore)
        {
            target = null;
        }

        if(target == null)
        {
            target = new CommentAddFragment();
        }

        addCommentFragment = target;

        //assign listener for this and all attached fragments
        target.setListener(hqcpCallbacks, getBottomPadding());
        // setComment gets pendingSelection, which openAddComment sets and onCreate may restore; it
        // can be null.
        target.setComment(pendingSelection);

        return new HQCPActivity.FragmentResult(target, preInstance);
    }

    @Override
    public PlaylistFragmentResult getAddToPlaylistResult()
    {
        YoutubePlaylistSource target = null;

        boolean preInstance = false;

        try
        {
            target = (YoutubePlaylistSource) getSupportFragmentManager().findFragmentByTag("youtube_hqcp_add_to_playlist");

            if(target != null)
            {
                preInstance = true;
            }
        }
        catch(Exception ignore)
        {
            target = null;
        }

        if(target == null)
        {
            target = new YoutubePlaylistSource();
        }

        // Only the reference is kept; no listener, padding or executor is set here. This is the
        // fragment onSaveInstanceState removes before state is saved.
        playlistFragment = target;

        return new HQCPActivity.PlaylistFragmentResult(target, preInstance);
    }

    @Override
    protected HQCPActivity.FragmentResult getSearchResult(String query)
    {
        SectionFragment target = null;

        boolean preInstance = false;

        final SectionFragment.SectionHeaderStyle params = new SectionFragment.SectionHeaderStyle();
        params.color = ViewHelper.getColorCompat(getResources(), R.color.primary_red);
        params.height = tabs != null ? tabs.getTabHeight() : 0;
        // The search header always uses the fixed search title and icon, whatever the query.
        params.title = getResources().getString(R.string.search);
        params.drawable = R.drawable.search;

        try
        {
            target = (SectionFragment) getSupportFragmentManager().findFragmentByTag("youtube_hqcp_search");

            if(target != null)
            {
                preInstance = true;
            }
        }
        catch(Exception ignore)
        {
            target = null;
        }

        //create new instance if not currently in memory
        if(target == null)
        {
            target = new SectionFragment();
        }
        else
        {
            // Only an existing search fragment is retitled, with type 3 and the query. setSection
            // below runs in every case.
            target.setSectionWithTitle((byte) 3, query, params.title, params);
        }

        searchFragment = target;

        //assign data
        target.setSection((byte) 3, query, params);

        //assign executor to execute tasks in background thread
        target.setExecutorAndHandler(executor, messageHandler);

        //assign listener for this and all attached fragments
        target.setListener(hqcpCallbacks, getBottomPadding());

        return new FragmentResult(target, preInstance);
    }

    /**
     * While in player mode, 64 is passed through LayoutUtils.dpToPxRes to leave room at the
     * bottom; otherwise the padding is 0.
     */
    private int getBottomPadding()
    {
        //offset used while in player mode
        return isPlayerMode() ?
                LayoutUtils.dpToPxRes(getResources(), 64) : 0;
    }

    /**
     * Group, user and category screens have no YouTube form. Each of these three returns null.
     */
    @Override
    public FragmentResult getGroupResult(byte type, String filter)
    {
        //NOOP
        return null;
    }

    @Override
    public FragmentResult getUserResult(byte type, String filter)
    {
        //NOOP
        return null;
    }

    @Override
    public FragmentResult getCategoryResult(byte type, String filter)
    {
        //NOOP
        return null;
    }

    /**
     * Reattaches the fragments kept by the fragment manager.
     * Returns true if restoring failed.
     */
    @Override
    public boolean restoreFragmentsFailed(
            boolean channelFrag,
            boolean podcastFrag,
            boolean settingsFrag,
            boolean privateFragment,
            boolean historyFrag,
            boolean favouritesFrag,
            boolean hqcpFrag,
            boolean commentFrag)
    {
        // The boolean parameters are not read, and every known tag is checked. A missing fragment
        // gets clearFragmentBound with its slot: 0 home, 1 section, 2 channel, 3 account, 7
        // comment, 8 search and 9 playlist. Any exception, such as a failed cast, returns true.
        try
        {
            tabs = (HomeTabsFragment) getSupportFragmentManager().findFragmentByTag("youtube_hqcp_home");

            if(tabs != null)
            {
                tabs.setListener(hqcpCallbacks, getBottomPadding());
                // Only the home fragment gets the executor and handler again here. The section and
                // search fragments get theirs when their get...Result runs.
                tabs.setExecutorAndHandler(executor, messageHandler);
            }
            else
            {
                clearFragmentBound((byte) 0);
            }

            sectionFragment = (SectionFragment) getSupportFragmentManager().findFragmentByTag("youtube_hqcp_section");

            if(sectionFragment != null)
            {
                sectionFragment.setListener(hqcpCallbacks, getBottomPadding());
            }
            else
            {
                clearFragmentBound((byte) 1);
            }

            channelFragment = (ChannelFragment) getSupportFragmentManager().findFragmentByTag("youtube_hqcp_channel");

            if(channelFragment != null)
            {
                channelFragment.setListener(hqcpCallbacks, getBottomPadding());
            }
            else
            {
                clearFragmentBound((byte) 2);
            }

            accountFragment = (TabbedFragment) getSupportFragmentManager().findFragmentByTag("youtube_hqcp_account");

            if(accountFragment != null)
            {
                accountFragment.setListener(hqcpCallbacks, getBottomPadding());
            }
            else
            {
                clearFragmentBound((byte) 3);
            }

            addCommentFragment = (CommentAddFragment) getSupportFragmentManager().findFragmentByTag("youtube_hqcp_add_comment");

            if(addCommentFragment != null)
            {
                addCommentFragment.setListener(hqcpCallbacks, getBottomPadding());
            }
            else
            {
                clearFragmentBound((byte) 7);
            }

            //search fragment
            searchFragment = (SectionFragment) getSupportFragmentManager().findFragmentByTag("youtube_hqcp_search");

            if(searchFragment != null)
            {
                searchFragment.setListener(hqcpCallbacks, getBottomPadding());
            }
            else
            {
                clearFragmentBound((byte) 8);
            }

            playlistFragment = (YoutubePlaylistSource) getSupportFragmentManager().findFragmentByTag("youtube_hqcp_add_to_playlist");

            if(playlistFragment == null)
            {
                clearFragmentBound((byte) 9);
            }
        }
        catch(Exception ignore)
        {
            return true;
        }

        return false;
    }

    //################################################
    // Generic callbacks
    //################################################

    private final ContentListener hqcpCallbacks =
            new ContentListener()
    {
        // Channel colours are applied only when either display state check returns 2. A null
        // channel resets the display instead.
        @Override
        public void applyChannelBranding(ChannelInfo obj, GroupAnimation params)
        {
            if(obj != null)
            {
                final int showAdResult = getCurrentDisplayState();
                // getPendingDisplayState() is called only when getCurrentDisplayState() did not already return 2.
                // Either returning 2 applies the channel's colours.
                if(showAdResult == 2 || getPendingDisplayState() == 2)
                {
                    // The header is animated with the profile colour and a darker shade from
                    // ThumbnailCache.darken, timed from the current clock. setChannelColor then
                    // keeps the same colour and dark flag.
                    applyHeaderStyle(false,
                            obj.profileColor, ThumbnailCache.darken(
                                    obj.profileColor), obj.profileSchemeIsDark, true, System.currentTimeMillis(), true, params);

                    setChannelColor(obj.profileColor, obj.profileSchemeIsDark);
                }
            }
            else
            {
                showDisplay((byte) 0, (byte) 100,
                        null, null, true, false, true, false);
            }
        }

        @Override
        public void playVideos(VideoItem[] items, VideoItem selected, Bounds bounds)
        {
            openPlayer(items, selected, bounds);
        }

        // No list is passed, which lets openPlayer reuse the stored list of the playlist last
        // opened through showPlaylist.
        @Override
        public void openVideo(VideoItem obj, Bounds anchor)
        {
            openPlayer(null, obj, anchor);
        }

        // Action 3 of performItemAction, with the same trailing 0 as the favourite actions.
        @Override
        public void openAddToPlaylist(VideoItem item)
        {
            performItemAction(item, (byte) 3, (byte) 0);
        }

        // itemId is matched against the first element of each pair in the home data's
        // guideCategories, and the matched second element becomes the title for display 1 with 1.
        // With no home data, no list or no match, nothing opens. For example, a pair (x, Music)
        // and itemId x opens with the title Music.
        @Override
        public void searchFor(String itemId)
        {
            //open the channel with the specified id
            final HomeData runningData = app.getYouTubeHome();
            String title = null;

            if(runningData != null)
            {
                if(runningData.guideCategories != null)
                {
                    for(int i = 0, j = runningData.guideCategories.length; i < j; ++i)
                    {
                        // The comparison calls equals on each pair's first element, so every entry
                        // is expected to have one.
                        if(runningData.guideCategories[i].first.equals(itemId))
                        {
                            title = runningData.guideCategories[i].second;
                            break;
                        }
                    }
                }
            }

            if(title != null)
            {
                showDisplay((byte) 1, (byte) 1,
                        itemId, title, true, false, false, true);
            }
        }

        @Override
        public void postComment(ListState state)
        {
            submitComment(state);
        }

        @Override
        public void removeFromPlaylist(VideoItem source, VideoItem selected)
        {
            //display a confirmation for the removal
            removePlaylistItem(source, selected);
        }

        // Uses the same hide-header call that showChannel makes before opening a channel.
        @Override
        public void resetHeaderStyle()
        {
            //hide the header
            createHeaderAnimation(true, 0, 0, false,
                    false, System.currentTimeMillis(), false);
        }

        @Override
        public void removeFavourite(VideoItem item)
        {
            applyFavourite(item, false);
        }

        @Override
        public void addToQueue(VideoItem item)
        {
            performItemAction(item, (byte) 2, (byte) 0);
        }

        @Override
        public void addFavourite(VideoItem item) {
            applyFavourite(item, true);
        }

        // Like searchFor, but it looks in categories instead of guideCategories and opens display
        // 1 with 0.
        @Override
        public void search(String itemId)
        {
            //open the playlist with the specified id
            final HomeData runningData = app.getYouTubeHome();
            String title = null;

            if(runningData != null)
            {
                if(runningData.categories != null)
                {
                    for(int i = 0, j = runningData.categories.length; i < j; ++i)
                    {
                        if(runningData.categories[i].first.equals(itemId))
                        {
                            title = runningData.categories[i].second;
                            break;
                        }
                    }
                }
            }

            if(title != null)
            {
                showDisplay((byte) 1, (byte) 0,
                        itemId, title, true, false, false, true);
            }
        }

        @Override
        public void signOut() {
            YouTubeActivity.this.signOut();
        }

        // The first argument becomes the comment's secondary item and the second its primary one.
        @Override
        public void openAddComment(VideoItem remove, VideoItem add) {
            YouTubeActivity.this.openAddComment(remove, add);
        }

        @Override
        public void savePlaylist(VideoItem selected, String title, String description, byte privacy)
        {
            createOrUpdatePlaylist(selected, title, description, privacy);
        }

        // remove true forces type 6, an unsubscribe, even when no subscription id is cached for
        // the channel.
        @Override
        public void unsubscribe(VideoItem item)
        {
            toggleSubscription(item.channelId, item.channelName, true);
        }

        // The result is false whenever the user is not signed in, including the call that starts
        // sign-in.
        @Override
        public boolean toggleChannelSubscription(VideoItem item)
        {
            return toggleSubscription(item.channelId, item.channelName, false);
        }

        // Only the loading bar is hidden; no data is reloaded here.
        @Override
        public void refresh() {
            hideLoadingBar();
        }

        @Override
        public void pinPlaylist(VideoItem item) {
            //NOOP for YouTube
        }

        @Override
        public void unpinPlaylist(VideoItem item) {
            //NOOP for YouTube
        }

        // Closing a selection is handled as plain back navigation.
        @Override
        public void clearSelection() {
            navigateBack();
        }

        @Override
        public void openItem(VideoItem item, Bounds bounds)
        {
            // item must be non-null here. Types 3 and 5 both play the video, 1 opens the channel
            // and 2 the playlist; any other type does nothing.
            if(item.type == 1)
            {
                //go to channel
                showChannel(item);
            }
            else if(item.type == 5)
            {
                openVideo(item, bounds);
            }
            else if(item.type == 2)
            {
                showPlaylist(item);
            }
            else if(item.type == 3)
            {
                openVideo(item, bounds);
            }
        }

        @Override
        public void showChannel(VideoItem item)
        {
            // The channel colour is reset even when item is null. The header is hidden only for a
            // non-null item, before the channel display opens.
            setChannelColor(0, false);

            if(item != null)
            {
                createHeaderAnimation(true, 0, 0, false, false,
                        System.currentTimeMillis(), false);

                //show the channel immediately
                showDisplay((byte) 2, (byte) 0,
                        item.channelId, item.channelName, true, false, true, true);
            }
        }

        @Override
        public void showPlaylist(VideoItem item)
        {
            if(item != null && item.playlistId != null)
            {
                //remember the opened playlist
                openedPlaylistId = item.playlistId;

                showDisplay((byte) 1, (byte) 2,
                        item.playlistId, item.title, true, false, false, true);
            }
        }

        @Override
        public void deletePlaylist(VideoItem item) {
            YouTubeActivity.this.deletePlaylist(item);
        }

        @Override
        public void showGroup(Group group) {
            //NOOP for YouTube
        }

        @Override
        public void leaveGroup(Group group) {
            //NOOP for YouTube
        }

        @Override
        public void updateAlbum(Channel source, String userId, String title) {
            //NOOP for YouTube
        }

        @Override
        public void deleteAlbum(Channel channel) {
            //NOOP for YouTube
        }

        @Override
        public void showUser(User youTubeUser) {
            //NOOP for YouTube
        }

        @Override
        public void unfollowUser(User user) {
            //NOOP for YouTube
        }

        @Override
        public void removeAlbumVideo(Channel obj, VideoItem selected) {
            //NOOP for YouTube
        }

        // Group subscription and user follow have no YouTube form and always report false.
        @Override
        public boolean toggleGroupSubscription(Group group)
        {
            //NOOP for YouTube
            return false;
        }

        @Override
        public boolean toggleUserFollow(User user)
        {
            //NOOP for YouTube
            return false;
        }

        @Override
        public void playAlbumVideos(
                VideoItem[] items, VideoItem selected, Bounds bounds) {

            //NOOP
        }

        @Override
        public void openCategory(Section mediaItem)
        {
            if(mediaItem != null)
            {
                // The whole section is stored in the app, and its type byte is passed as a string
                // filter; for example, type 4 becomes "4".
                app.setCurrentSection(mediaItem);

                showDisplay((byte) 1, (byte) 4,
                        Byte.toString(mediaItem.type), mediaItem.title, true, false, false, true);
            }
        }

        @Override
        public void showCategory(String itemId)
        {
            //NOOP
        }
    };

    /**
     * Serves both create and update requests. A failure passes null so the failure text is shown.
     */
    private final RequestListener playlistChangeCallbacks =
            new RequestListener()
    {
        @Override
        public void onSuccess(FeedRequest r) {
            showPlaylistAddResult(r);
        }

        @Override
        public void onFailure() {
            showPlaylistAddResult(null);
        }
    };

    private final RequestListener playlistRemoveCallbacks =
            new RequestListener()
    {
        @Override
        public void onSuccess(FeedRequest r) {
            showPlaylistRemoveResult(r);
        }

        @Override
        public void onFailure() {
            showPlaylistRemoveResult(null);
        }
    };

    private final RequestListener commentCallbacks =
            new RequestListener()
    {
        @Override
        public void onSuccess(FeedRequest r)
        {
            // A success without a request object counts as an error, just like onFailure.
            if(r != null)
            {
                handleCommentResult(false, r.comment);
            }
            else
            {
                handleCommentResult(true, null);
            }
        }

        @Override
        public void onFailure() {
            handleCommentResult(true, null);
        }
    };

    /**
     * Use to obtain account information when user is logging in.
     */
    private static void fetchAndStoreProfile(ExtendedApp app, String authToken)
    {
        // A blocking network call that is made only from AuthTokenTask's background thread, once a
        // token has been obtained. A null response, a null body or an unparsed profile leaves the
        // stored profile unchanged.
        final ApiResponse token = ChannelJsonCodec.execute(
                AppSectionsState.getApiBase() + "/plus/v1/people/me", new ApiResponse(), authToken);

        if(token != null)
        {
            if(token.body != null)
            {
                final AccountInfo info = ChannelJsonCodec.parseAccountInfo(token.body);

                if(info != null)
                {
                    // The email comes from the app's account, which AuthTokenTask set to the
                    // chosen name just before this call, not from the response.
                    info.email = app.getYouTubeAccount();

                    app.setYouTubeProfile(info);
                }
            }
        }
    }

    /**
     * Non-static so it can post to mainHandler and call the activity's methods. It keeps the
     * activity reachable until run ends.
     */
    private final class AuthTokenTask implements Runnable
    {
        private final Context context;
        private final String accountName;
        private final String scope;

        public AuthTokenTask(Context context, String accountName, String scope)
        {
            this.context = context;
            this.accountName = accountName;
            this.scope = scope;
        }

        @Override
        public void run()
        {
            String s = null;
            boolean updatePlayServices = false;
            boolean failed = false;
            boolean playServicesNotAvailable = false;
            UserRecoverableAuthException ex = null;

            try
            {
                // GoogleAuthUtil.getToken blocks on I/O and must not run on the main thread. That
                // is why requestAuthToken hands this task to its own executor.
                s = GoogleAuthUtil.getToken(context, accountName, scope);

                // The profile is fetched on this background thread, and only for a non-empty
                // token, before the result is posted. So app.setYouTubeProfile can run before
                // onAuthTokenReceived does.
                if(s != null && s.length() > 0)
                {
                    app.setYouTubeAccount(accountName);
                    fetchAndStoreProfile(app, s);
                }
            }

            //Google Play services must be updated first
            catch (GooglePlayServicesAvailabilityException e) {

                // GooglePlayServicesAvailabilityException extends UserRecoverableAuthException, so
                // it has to be caught first. Otherwise it would be taken for a plain recoverable
                // error.
                updatePlayServices = true;
                playServicesNotAvailable = true;
                failed = true;
            }

            //user can recover from this
            catch (UserRecoverableAuthException e){

                // ex is kept so the posted Runnable can pass it to launchAuthIntent, whose
                // getIntent supplies the recovery screen.
                playServicesNotAvailable = true;
                ex = e;
                failed = true;
            }

            //no token
            catch (Exception ex2) {

                // Other failures, such as IOException or GoogleAuthException from getToken, or an
                // exception from fetchAndStoreProfile even after a token was obtained, leave both
                // flags false. The posted Runnable then calls finishSignIn(true).
                failed = true;
            }

            // Any caught exception sets failed, so this branch runs only when getToken
            // returned without throwing. A null token that gets here is ignored by
            // onAuthTokenReceived's null check.
            if(!failed)
            {
                if (mainHandler != null)
                {
                    final String token = s;

                    // onAuthTokenReceived and the toasts touch activity and UI state, so both
                    // outcomes are posted to mainHandler. That handler was created with the
                    // activity, on its thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            onAuthTokenReceived(token);
                        }
                    });
                }
            }
            else
            {
                if (mainHandler != null)
                {
                    // The flags are copied into finals for the Runnable. Availability error gives
                    // requiresResolution and needsUpdate, so an update toast. Recoverable error
                    // gives only requiresResolution, so the recovery intent. Any other failure
                    // falls back to finishSignIn(true).
                    final boolean requiresResolution = playServicesNotAvailable;
                    final boolean needsUpdate = updatePlayServices;
                    final UserRecoverableAuthException errorIntent = ex;

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            if(requiresResolution)
                            {
                                if(needsUpdate)
                                {
                                    //prompt the user to update play services
                                    showPlayServicesOutOfDate();
                                }
                                else
                                {
                                    launchAuthIntent(errorIntent);
                                }
                            }
                            else
                            {
                                finishSignIn(true);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Makes two requests in turn: it creates the playlist (type 11), reads the new id from the
     * response, and then adds the video (type 14). Success depends only on the create step and the
     * parsed id; the response to the add request is not read.
     */
    private static final class AddToPlaylistTask implements
            WorkingToastHelper.ToastJob
    {
        private final Context context;
        private final String title;
        private final byte privacy;
        private final String description;
        private final String videoId;
        private final String accessToken;
        private final String message;

        /**
         * Set by attach. If the job is never attached, run still makes its requests but reports
         * nothing.
         */
        private WorkingToastHelper.ResultCallback callback;

        /**
         * addToNewPlaylist passes itemId, type, tag and item.path into the title, privacy,
         * description and videoId slots.
         */
        public AddToPlaylistTask(Context context, String accessToken, String title,
                byte privacy, String description, String videoId, String message)
        {
            this.context = context;
            this.title = title;
            this.privacy = privacy;
            this.description = description;
            this.videoId = videoId;
            this.accessToken = accessToken;
            this.message = message;
        }

        @Override
        public void run()
        {
            boolean error = false;

            // context, title, description and videoId must all be non-null, or the task reports a
            // failure without any request. accessToken is not checked here.
            if(context != null && title != null && description != null && videoId != null)
            {
                final YouTubeFeedLoader loader = new YouTubeFeedLoader(context, accessToken);

                //create the playlist first
                FeedRequest r = loader.createRequest(
                        (byte) 11, YouTubeFeedLoader.buildPlaylistJson(null,
                                title, description, privacy), title, null, false);

                final ApiResponse json = YouTubeFeedLoader.executeRequest(context, r);

                if(json != null && json.body != null)
                {
                    //parse the new playlist
                    final ChannelJsonCodec.VideoItem resp = ChannelJsonCodec.parseCreatedPlaylist(json);
                    if(resp != null && resp.playlistId != null)
                    {
                        //add the item to the new playlist
                        r = loader.createRequest(
                                (byte) 14, YouTubeFeedLoader.buildAddToPlaylistJson(
                                        null, resp.playlistId, videoId), title, videoId, false);

                        YouTubeFeedLoader.executeRequest(context, r);

                        // The parsed playlist is added to the app's own list. A failure here is
                        // swallowed and doesn't change the reported result.
                        try
                        {
                            ((ExtendedApp) context.getApplicationContext()).addMyPlaylist(resp);
                        }
                        catch(Exception ignored){}
                    }
                    else
                    {
                        error = true;
                    }
                }
                else
                {
                    error = true;
                }
            }
            else
            {
                error = true;
            }

            if(callback != null)
            {
                String message = this.message;

                // On error, the success text is swapped for the failure text, or an empty string
                // when there is no context.
                if(error)
                {
                    message = context != null ? context.getResources().getString(
                            R.string.failed_to_modify_playlists) : "";
                }

                callback.onResult(message, error);
            }
        }

        @Override
        public void attach(WorkingToastHelper.ResultCallback progressCallback) {
            this.callback = progressCallback;
        }
    }

    private static final class AddToExistingPlaylistTask implements
            WorkingToastHelper.ToastJob
    {
        private final Context context;
        private final String accessToken;
        private final String listId;
        private final String videoId;
        private final String message;

        private WorkingToastHelper.ResultCallback callback;

        public AddToExistingPlaylistTask(Context context, String accessToken, String listId,
                                 String videoId, String message)
        {
            this.context = context;
            this.accessToken = accessToken;
            this.listId = listId;
            this.videoId = videoId;
            this.message = message;
        }

        @Override
        public void run()
        {
            // error starts true if any input is missing, and after the request it becomes the
            // opposite of a 2xx response. For example, 204 gives data true and error false, while
            // 404 or no response gives error true.
            boolean data, error = context == null || accessToken == null ||
                    listId == null || videoId == null;

            if(!error)
            {
                final FeedRequest r = new YouTubeFeedLoader(context, accessToken).createRequest(
                        (byte) 14, YouTubeFeedLoader.buildAddToPlaylistJson(
                                null, listId, videoId), videoId, videoId, false);

                //send to the YouTube side
                final ApiResponse j = YouTubeFeedLoader.executeRequest(context, r);

                //update locally on a 2xx response
                data = j != null && j.responseCode > 199 && j.responseCode < 300;

                if(data)
                {
                    // The app's count for listId is adjusted with false here; RemoveResourceTask
                    // passes true when it removes an item.
                    try
                    {
                        ((ExtendedApp) context.getApplicationContext()).adjustMyPlaylistCount(listId, false);
                    }
                    catch(Exception ignored){}
                }
                error = !data;
            }

            if(callback != null)
            {
                String message = this.message;

                if(error)
                {
                    message = context != null ? context.getResources().getString(
                            R.string.failed_to_modify_playlists) : "";
                }

                callback.onResult(message, error);
            }
        }

        @Override
        public void attach(WorkingToastHelper.ResultCallback progressCallback) {
            callback = progressCallback;
        }
    }

    private static final class RemoveResourceTask implements
            WorkingToastHelper.ToastJob
    {
        private final Context context;
        private final String accessToken;
        private final VideoItem sourceItem;
        private final VideoItem targetItem;

        private WorkingToastHelper.ResultCallback callback;

        public RemoveResourceTask(Context context, String accessToken, VideoItem sourceItem,
                                  VideoItem targetItem)
        {
            this.context = context;
            this.accessToken = accessToken;
            this.sourceItem = sourceItem;
            this.targetItem = targetItem;
        }

        @Override
        public void run()
        {
            // context, targetItem with its title and playlistItemId, and sourceItem must all be
            // present before any request is made; accessToken is not checked.
            boolean data, error = context == null || targetItem == null ||
                    targetItem.title == null || targetItem.playlistItemId == null || sourceItem == null;

            if(!error)
            {
                // Type 16 removes the entry named by the target's playlistItemId, not by its video
                // id.
                final FeedRequest r = new YouTubeFeedLoader(context, accessToken).createRequest(
                        (byte) 16, null, targetItem.title, targetItem.playlistItemId, false);

                //remove from the youTube side
                final ApiResponse j = YouTubeFeedLoader.executeRequest(context, r);

                data = j != null && j.responseCode > 199 && j.responseCode < 300;

                if(data && callback != null)
                {
                    final Resources res = context.getResources();
                    final String message = res.getString(R.string.resource_removed_from_name,
                            targetItem.title, sourceItem.title);

                    // The count is adjusted on the source playlist, the one the item was removed
                    // from, and a failure is swallowed.
                    try
                    {
                        //update the cached item count
                        ((ExtendedApp) context.getApplicationContext()).adjustMyPlaylistCount(sourceItem.playlistId, true);
                    }
                    catch(Exception ignored){}

                    callback.onResult(message, false);
                }
                else
                {
                    error = true;
                }
            }

            // Failures here use the generic processing error text rather than the playlist failure
            // text that the two add tasks use.
            if(callback != null && error)
            {
                final String message = context != null ? context.getResources().
                        getString(R.string.generic_processing_error) : "";

                callback.onResult(message, true);
            }
        }

        @Override
        public void attach(WorkingToastHelper.ResultCallback progressCallback) {
            callback = progressCallback;
        }
    }

    /**
     * Sends the subscribe or unsubscribe request that toggleSubscription chose, and keeps the
     * app's channel-to-subscription cache in step with it.
     */
    private static final class SubscriptionTask implements
            WorkingToastHelper.ToastJob
    {
        private final Context context;
        private final String accessToken;
        private final byte type;
        private final String data;
        private final String itemId;
        private final String message;
        private final String failed;

        private WorkingToastHelper.ResultCallback callback;

        public SubscriptionTask(Context context, String accessToken,
                byte type, String data, String itemId,
                    String message, String failed)
        {
            this.context = context;
            this.accessToken = accessToken;
            this.type = type;
            this.data = data;
            this.itemId = itemId;
            this.message = message;
            this.failed = failed;
        }

        @Override
        public void attach(WorkingToastHelper.ResultCallback progressCallback) {
            this.callback = progressCallback;
        }

        @Override
        public void run()
        {
            // Sign-in was already checked by toggleSubscription, so here only a missing context or
            // token counts as an error.
            boolean error = context == null || accessToken == null;

            if(!error)
            {
                // An unsubscribe names the subscription, which the app keeps under the channel id.
                final FeedRequest r = new YouTubeFeedLoader(context, accessToken).createRequest(
                        type, data, itemId, type == 6 ? ((ExtendedApp) context.getApplicationContext())
                                .getStoredValue(itemId) : itemId, false);

                //check for error: no response or a status outside 2xx
                final ApiResponse j = YouTubeFeedLoader.executeRequest(context, r);
                // Only 200 to 299 count as success. For example, 204 succeeds, while 199, 300, 404
                // or a null response fail and report the failure text.
                error = j == null || j.responseCode < 200 || j.responseCode > 299;

                // The cache is updated only when a callback is attached, so an unattached job
                // changes nothing locally even when the request succeeds.
                if(!error && callback != null)
                {
                    try
                    {
                        // A failure in the cache update is swallowed, and the success message is
                        // still reported.
                        final ExtendedApp gdApp = (ExtendedApp) context.
                                getApplicationContext();

                        // For a subscribe (type 5), the new subscription id is cached under the
                        // channel id, which is what toggleSubscription later reads through
                        // hasStoredValue.
                        if(r.type == 5)
                        {
                            //subscribed
                            gdApp.putStoredValue(r.channelId, r.createdId);
                        }
                        else if(r.type == 6)
                        {
                            //unsubscribed
                            gdApp.removeStoredValue(r.channelId);
                        }
                    }
                    catch(Exception ignored){}

                    //show the appropriate message
                    callback.onResult(message, false);
                }
            }

            // failed is the text toggleSubscription built for the matching subscribe or
            // unsubscribe case.
            if(error && callback != null)
            {
                //show the error message
                callback.onResult(failed, true);
            }
        }
    }
}
