/*
 * Runs the Vimeo section of the HQCP screen. It finds or creates each child fragment by tag, gives
 * it hqcpListener and a bottom offset, and turns listener callbacks into display changes, playback
 * or account requests. Album, like, watch-later and follow changes run as nested
 * WorkingToastHelper.ToastJob classes: each reads the token from the app, sends a VimeoRequest
 * prepared with a numeric code, updates cached flags and reports through the attached callback.
 * When signed out, the three toggle methods call requestSignIn, whose OAuth callback saves the
 * token and calls handlePostAuth. openPostAuth maps request ids 1 to 3 back to those toggles.
 */
package com.brivevio.tvlink.vimeo;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.AppSectionsState;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.hqcp.HQCPActivity;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.messages.WorkingToastHelper;
import com.brivevio.tvlink.ui.GroupAnimation;
import com.brivevio.tvlink.util.ColorUtils;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.util.TimeUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.vimeo.http.VimeoRequest;
import com.brivevio.tvlink.vimeo.listing.AlbumsTabFragment;
import com.brivevio.tvlink.vimeo.listing.ProfilePagerFragment;
import com.brivevio.tvlink.vimeo.api.ClientAuthTask;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.browse.ChannelFragment;
import com.brivevio.tvlink.vimeo.browse.ChannelTabsFragment;
import com.brivevio.tvlink.vimeo.browse.GroupPagerFragment;
import com.brivevio.tvlink.vimeo.browse.TabbedGroupFragment;
import com.brivevio.tvlink.vimeo.browse.VimeoListFragment;
import com.brivevio.tvlink.vimeo.browse.VimeoProfileFragment;
import com.brivevio.tvlink.vimeo.player.VimeoPlayerActivity;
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

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VimeoActivity extends HQCPActivity {

    // tags of the child fragments hosted by this activity.
    private static final String VIMEO_HOME_FRAGMENT_TAG = "vimeo_hqcp_home";
    private static final String VIMEO_CHANNEL_FRAGMENT_TAG = "vimeo_hqcp_channel";
    private static final String VIMEO_GROUP_FRAGMENT_TAG = "vimeo_hqcp_group";
    private static final String VIMEO_CATEGORY_FRAGMENT_TAG = "vimeo_hqcp_category";
    private static final String VIMEO_ACCOUNT_FRAGMENT_TAG = "vimeo_hqcp_account";
    private static final String VIMEO_USER_FRAGMENT_TAG = "vimeo_hqcp_user";
    private static final String VIMEO_SEARCH_FRAGMENT_TAG = "vimeo_hqcp_search";
    private static final String VIMEO_PLAYLIST_FRAGMENT_TAG = "vimeo_hqcp_add_to_playlist";

    /**
     * Cached fragment references. Only getChannelResult reuses a field that is already set. The
     * other getters and restoreFragmentsFailed overwrite theirs with a fresh tag lookup each time.
     * onBottomBarVisibilityChanged adjusts whichever of the seven fields from homeFragment2 to
     * searchFragment2 are non-null.
     */
    private TabbedGroupFragment homeFragment2;
    private ChannelFragment channelFragment2;
    private GroupPagerFragment groupFragment2;
    private ChannelTabsFragment categoryFragment2;
    private VimeoProfileFragment userFragment2;
    private ProfilePagerFragment accountFragment2;
    private VimeoListFragment searchFragment2;
    private AlbumsTabFragment playlistFragment;

    // hqcp listener object allowing for fragments to callback to the activity.
    private final BaseHqcpFragment.ContentListener hqcpListener =
            new BaseHqcpFragment.ContentListener() {
                @Override
                public void showChannel(JsonMapper.VideoItem playlist) {
                    if (playlist != null) {
                        // The header returns to colour 0 before the channel opens. applyChannelBranding
                        // recolours it once the channel's colour is known.
                        setChannelColor(0, false);
                        createHeaderAnimation(true, 0,
                                0, false, false,
                                System.currentTimeMillis(), false);
                        // Display id 2 is the one restoreFragmentsFailed uses for the channel fragment. The
                        // playlist's channel id and name pick the channel.
                        showDisplay((byte) 2, (byte) 0, playlist.channelId, playlist.channelName,
                                true, false, true,
                                true);
                    }
                }

                @Override
                public void showPlaylist(JsonMapper.VideoItem playlist) {

                }

                @Override
                public void openVideo(JsonMapper.VideoItem playlist, LayoutUtils.Bounds bounds) {
                    // playVideo passes no list, so startPlayback wraps this item in a one-element
                    // list and plays index 0.
                    playVideo(playlist, bounds);
                }

                @Override
                public void addToQueue(JsonMapper.VideoItem playlist) {
                    // Here performItemAction is given type 2. setFavourite uses 0 and 1 and
                    // openAddToPlaylist uses 3, all with 1 as the second byte.
                    performItemAction(playlist, (byte) 2, (byte) 1);
                }

                @Override
                public void addFavourite(JsonMapper.VideoItem playlist) {
                    // In setFavourite, true maps to type 0. removeFavourite passes false, which
                    // maps to type 1.
                    setFavourite(playlist, true);
                }

                @Override
                public void removeFavourite(JsonMapper.VideoItem playlist) {
                    setFavourite(playlist, false);
                }

                // Copies the title into channelName when it is missing, so toggleFollowChannel's null check
                // passes; this changes the caller's item. As with toggleUserFollow, calling it
                // can send a request or start authorization.
                @Override
                public boolean toggleChannelSubscription(JsonMapper.VideoItem playlist) {
                    if (playlist.channelName == null) {
                        playlist.channelName = playlist.title;
                    }
                    // The returned value is app.isVimeoActive() as read after the call. It tells
                    // whether the account is signed in, not whether the subscription request
                    // succeeded; that is only known later inside FollowUserTask.
                    return toggleFollowChannel(playlist.channelId, playlist.channelName, false);
                }

                @Override
                public void unsubscribe(JsonMapper.VideoItem playlist) {
                    // Same fallback as toggleChannelSubscription. Here toggleFollowChannel is forced to unsubscribe.
                    if (playlist.channelName == null) {
                        playlist.channelName = playlist.title;
                    }
                    // Passing true makes toggleFollowChannel pick type 1 whatever the cached
                    // subscribed flag says.
                    toggleFollowChannel(playlist.channelId, playlist.channelName, true);
                }

                @Override
                public boolean toggleUserFollow(VimeoJson.User user) {
                    // A null user returns false without starting sign-in. Otherwise the result is
                    // the sign-in state read at the end of toggleFollowUser.
                    return user != null && toggleFollowUser(user.id, user.name, false);
                }

                // Same as toggleUserFollow, but through toggleGroupMembership for a group.
                @Override
                public boolean toggleGroupSubscription(VimeoJson.Group group) {
                    // A null group returns false and starts nothing. Otherwise the result is the
                    // sign-in state read after toggleGroupMembership, not the outcome of the
                    // membership request.
                    return group != null && toggleGroupMembership(group.id, group.name, false);
                }

                @Override
                public void unfollowUser(VimeoJson.User user) {
                    if (user != null) {
                        // Passing true forces type 5 in toggleFollowUser even when the cached
                        // followed flag is not set. A null user is ignored.
                        toggleFollowUser(user.id, user.name, true);
                    }
                }

                @Override
                public void leaveGroup(VimeoJson.Group group) {
                    if (group != null) {
                        // Passing true forces type 3 in toggleGroupMembership. A null group is
                        // ignored.
                        toggleGroupMembership(group.id, group.name, true);
                    }
                }

                @Override
                public void signOut() {
                    // Signs out: signOut erases the stored login state.
                    VimeoActivity.this.signOut();
                }

                @Override
                public void playVideos(JsonMapper.VideoItem[] playlists, JsonMapper.VideoItem recycled, LayoutUtils.Bounds bounds) {

                }

                @Override
                public void removeFromPlaylist(JsonMapper.VideoItem src, JsonMapper.VideoItem dst) {

                }

                @Override
                public void updateAlbum(VimeoJson.Channel channel, String title, String desc) {
                    // renameAlbum edits the channel object in place before sending, so the
                    // caller's instance shows the new title at once, whatever the request later
                    // returns.
                    renameAlbum(channel, title, desc);
                }

                @Override
                public void removeAlbumVideo(VimeoJson.Channel channel, JsonMapper.VideoItem playlist) {
                    // removeFromAlbum ignores the call unless the channel name and id and the item
                    // title and videoId are all non-null.
                    removeFromAlbum(channel, playlist);
                }

                @Override
                public void clearSelection() {

                }

                @Override
                public void openAddComment(JsonMapper.VideoItem src, JsonMapper.VideoItem dst) {

                }

                @Override
                public void deletePlaylist(JsonMapper.VideoItem playlist) {

                }

                @Override
                public void savePlaylist(JsonMapper.VideoItem playlist, String title, String summary
                                        , byte privacy) {

                }

                @Override
                public void unpinPlaylist(JsonMapper.VideoItem playlist) {
                    // Routed to removeFromLikes, which sends request code 16 for the item's
                    // videoId.
                    removeFromLikes(playlist);
                }

                @Override
                public void pinPlaylist(JsonMapper.VideoItem playlist) {
                    // Routed to removeWatchLater, which sends request code 18 for the item's
                    // videoId.
                    removeWatchLater(playlist);
                }

                @Override
                public void refresh() {
                    // hideLoadingBar is the only action on refresh.
                    hideLoadingBar();
                }

                @Override
                public void openAddToPlaylist(JsonMapper.VideoItem playlist) {
                    // Same call as addToQueue but with type 3.
                    performItemAction(playlist, (byte) 3, (byte) 1);
                }

                @Override
                public void showCategory(String text) {
                    // showCategory and search both go through searchFor, which opens a display
                    // only when the text equals the id of a cached category.
                    searchFor(text);
                }

                @Override
                public void playAlbumVideos(JsonMapper.VideoItem[] playlist, JsonMapper.VideoItem selected, LayoutUtils.Bounds bounds) {
                    // The whole array becomes the play list, and selected picks the starting index
                    // inside it.
                    playVideoList(playlist, selected, bounds);
                }

                @Override
                public void postComment(JsonMapper.ListState state) {

                }

                @Override
                public void search(String query) {
                    searchFor(query);
                }

                @Override
                public void deleteAlbum(VimeoJson.Channel channel) {
                    // Deletes the album through deleteAlbum.
                    VimeoActivity.this.deleteAlbum(channel);
                }

                @Override
                public void showGroup(VimeoJson.Group group) {
                    setChannelColor(0, false);
                    if (group != null) {
                        // Display id 4 matches the group fragment in restoreFragmentsFailed. The colour is
                        // reset even when group is null.
                        showDisplay((byte) 4, (byte) 0, group.id, group.name, true,
                                false, true, true);
                    }
                }

                @Override
                public void showUser(VimeoJson.User user) {
                    setChannelColor(0, false);
                    if (user != null) {
                        // Display id 5 matches the user fragment in restoreFragmentsFailed.
                        showDisplay((byte) 5, (byte) 0, user.id,
                                user.name, true,
                                false, true, true);
                    }
                }

                @Override
                public void searchFor(String query) {
                    // Nothing happens for a null or empty query, before loadCategoryList has
                    // cached the list, or when no category id matches. Example: with categories
                    // whose ids are "animation" and "music", the query "music" opens display 6
                    // under that category's name, while "Music" matches nothing because equals is
                    // case-sensitive.
                    if (query != null && query.length() > 0) {
                        final VimeoJson.CategoryList categoryList = app.getVimeoCategoryList();
                        if (categoryList != null) {
                            // find the category whose id matches the query.
                            VimeoJson.Category match = null;
                            // The first matching category wins. Null entries and entries with a
                            // null id are skipped, not compared.
                            for (VimeoJson.Category category : categoryList.categories) {
                                if (category != null && category.id != null && category.id.equals(query)) {
                                    match = category;
                                    break;
                                }
                            }

                            // The display is titled with the category's name. The id passed is the
                            // query itself, which at this point equals match.id.
                            if (match != null) {
                                setChannelColor(0, false);
                                // Display id 6 matches the category fragment in restoreFragmentsFailed. The
                                // query string itself is used as the category id.
                                showDisplay((byte) 6, (byte) 0, query, match.name, true,
                                        false, true, true);
                            }
                        }
                    }
                }

                @Override
                public void applyChannelBranding(JsonMapper.ChannelInfo channel, GroupAnimation anim) {
                    if (channel != null) {
                        final byte current = getCurrentDisplayState();
                        final int previous = getPendingDisplayState();
                        // current comes from getCurrentDisplayState and previous from getPendingDisplayState. The
                        // header takes the channel colour only when either one is 2, 4, 5 or 6.
                        // These are the ids that showDisplay receives for a channel, group, user
                        // or category, and that restoreFragmentsFailed passes to clearFragmentBound for those
                        // same fragments. Any other pair leaves the header unchanged.
                        if (current == 2 || previous == 2 || current == 6
                                || previous == 6 || current == 4 ||
                                previous == 4 || current == 5 ||
                                previous == 5) {
                            // The header gets profileColor, ColorUtils.darken of it and the
                            // dark-scheme flag, animated with anim. The same colour and flag then
                            // go to setChannelColor. showChannel, showGroup, showUser and
                            // searchFor reset that colour to 0 before opening a display.
                            applyHeaderStyle(false, channel.profileColor, ColorUtils.darken(channel.profileColor),
                                    channel.profileSchemeIsDark, true,
                                    System.currentTimeMillis(), true, anim);
                            setChannelColor(channel.profileColor, channel.profileSchemeIsDark);
                        }
                    }
                }

                @Override
                public void openCategory(JsonMapper.Section channel) {

                }

                @Override
                public void resetHeaderStyle() {
                    // Same header reset as showChannel, without opening a display.
                    createHeaderAnimation(true, 0, 0,
                            false, false,
                            System.currentTimeMillis(), false);
                }

                @Override
                public void openItem(JsonMapper.VideoItem playlist, LayoutUtils.Bounds bounds) {
                    // Type 1 goes to showChannel, types 3 and 5 start playback, and type 2 goes
                    // to showPlaylist. Any other type is ignored.
                    if (playlist.type == 1) {
                        showChannel(playlist);
                    } else if (playlist.type == 5) {
                        openVideo(playlist, bounds);
                    } else if (playlist.type == 2) {
                        showPlaylist(playlist);
                    } else if (playlist.type == 3) {
                        openVideo(playlist, bounds);
                    }
                }
            };

    /**
     * Built with the no-argument Handler constructor, so it is tied to the looper of the thread
     * that constructs the activity. requestSignIn passes it to authorizeExplicitly as the handler
     * for oauthCallback.
     */
    private final Handler handler2 = new Handler();

    // implement the prompt for authentication.
    private final AuthorizationUIController authController =
            new DialogFragmentController(getSupportFragmentManager()) {
                @Override
                public String getRedirectUri() {
                    // The login web view in the authorization dialog watches its page loads for
                    // this redirect URI to pick up the authorization response. It therefore has to
                    // equal the redirect registered for the client.
                    return "http://localhost/Callback";
                }

                @Override
                public boolean isJavascriptEnabledForWebView() {
                    return true; // enables javascript in the login web view.
                }

            };

    // after a successful login or verification of Api Access, this is called.
    private final OAuthManager.OAuthCallback<Credential>
            oauthCallback = new OAuthManager.OAuthCallback<Credential>() {
        @Override
        public void run(OAuthManager.OAuthFuture<Credential> future) {
            try {
                // getResult() blocks until the authorization has finished.
                onCredentialReceived(future.getResult());
            } catch (Exception e) {
                // Any exception from getResult, including the one raised when the dialog is
                // cancelled, ends in onSignInFailed. A null credential takes the same path.
                onSignInFailed();
            }
        }

    };

    @Override
    public void loadInitialData() {
        // Loading the category list is the only initial work. The pending operation is resumed
        // once the list has been applied.
        loadCategoryList();
    }

    // use the cached vimeo user if there is one, otherwise load it in the background.
    private void loadCategoryList() {
        // A cached account is applied with loaded false, so the connection listener is set only
        // for an account loaded here.
        VimeoJson.CategoryList categories = app.getVimeoCategoryList();
        if (categories != null) {
            applyCategoryList(categories, false);
        } else {
            // ClientAuthTask runs on a new single-thread executor. Calling shutdown right after
            // execute still lets the queued task run to the end and then lets the thread stop, so
            // no executor is kept. The callback passes loaded true, so applyCategoryList caches
            // the result.
            ClientAuthTask clientAuth = new ClientAuthTask(this, new Handler(),
                    getSupportFragmentManager(),
                    new ClientAuthTask.AuthCallback() {
                        @Override
                        public void onAuthResult(VimeoJson.CategoryList categories) {
                            applyCategoryList(categories, true);
                        }
                    });
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(clientAuth);
            executor.shutdown();
        }
    }

    private void applyCategoryList(VimeoJson.CategoryList categories, boolean loaded) {
        // the pending operation is resumed even when the loaded account is null.
        if (categories != null && loaded) {
            // Only a newly loaded, non-null list is written to the app. A list that came from the
            // app cache is not written back.
            app.setVimeoCategoryList(categories);
        }

        // Runs whether the list was cached, freshly loaded or null from a failed load, so resuming
        // the pending operation does not depend on a successful load.
        resumePendingOperation();
    }

    private void setFavourite(JsonMapper.VideoItem item, boolean favourite) {
        // favourite picks type 0, otherwise 1. The second byte is always 1 from this path.
        performItemAction(item, favourite ? (byte) 0 : (byte) 1,
                (byte) 1);
    }

    @Override
    public int getDefaultColor() {
        return R.color.primary_vimeo;
    }

    @Override
    public String getSearchHint() {
        final Resources r = getResources();
        // The section name from home_item_vimeo is formatted into the search_name string.
        return r.getString(R.string.search_name, r.getString(R.string.home_item_vimeo));
    }

    @Override
    protected String getDefaultTitle() {
        return getResources().getString(R.string.home_item_vimeo);
    }

    private int getBottomOffset() {
        // The same value is computed inline in onBottomBarVisibilityChanged. Both give
        // LayoutUtils.dpToPxRes for 64 while isPlayerMode() is true, and 0 otherwise.
        return isPlayerMode() ? LayoutUtils.dpToPxRes(getResources(), 64) : 0;
    }

    @Override
    public FragmentResult getHomeResult() {
        boolean exists = false;

        // A fragment of another type under this tag throws ClassCastException. That or any other
        // lookup error is swallowed, and a new fragment is created instead.
        try {
            homeFragment2 = (TabbedGroupFragment) getSupportFragmentManager()
                    .findFragmentByTag(VIMEO_HOME_FRAGMENT_TAG);
            if (homeFragment2 != null) {
                exists = true;
            }
        } catch (Exception ignored) {
            homeFragment2 = null;
        }

        // check if the fragment was recalled. otherwise, generate a new instance for inclusion.
        if (homeFragment2 == null) {
            homeFragment2 = new TabbedGroupFragment();
        }

        // set the callback listener now.
        homeFragment2.setListener(hqcpListener, getBottomOffset());
        // exists is true only when the fragment was found in the fragment manager. The listener
        // and offset are applied in both cases.
        return new FragmentResult(homeFragment2, exists);
    }

    @Override
    public FragmentResult getChannelResult(byte requestId, String channelId) {
        boolean exists = false, recall = false;

        try {
            // An already set channelFragment2 skips the tag lookup and is treated as found, so
            // exists and recall are both true. The group, user, category and search getters always
            // look up by tag.
            if (channelFragment2 == null) {
                channelFragment2 = (ChannelFragment) getSupportFragmentManager()
                        .findFragmentByTag(VIMEO_CHANNEL_FRAGMENT_TAG);
                if (channelFragment2 != null) {
                    exists = recall = true;
                }
            } else {
                exists = recall = true;
            }
        } catch (Exception ignored) {
            channelFragment2 = null;
        }

        // same story with the channel as the home fragment. either recall or create a new one.
        if (channelFragment2 == null) {
            channelFragment2 = new ChannelFragment();
        }

        // A recalled fragment takes updateSection and a new one takes configure.
        if (recall) {
            // updateSection and configure both receive the request id and the channel id. A
            // recalled fragment is updated; a new one is configured before first use.
            channelFragment2.updateSection(requestId, channelId);
        } else {
            channelFragment2.configure(requestId, channelId);
        }

        channelFragment2.setListener(hqcpListener, getBottomOffset());
        return new FragmentResult(channelFragment2, exists);
    }

    @Override
    public FragmentResult getAccountResult() {
        boolean exists = false;

        try {
            accountFragment2 = (ProfilePagerFragment) getSupportFragmentManager()
                    .findFragmentByTag(VIMEO_ACCOUNT_FRAGMENT_TAG);
            if (accountFragment2 != null) {
                exists = true;
            }
        } catch (Exception ignored) {
            accountFragment2 = null;
        }

        if (accountFragment2 == null) {
            accountFragment2 = new ProfilePagerFragment();
        }

        // A new ProfilePagerFragment needs no configure call here, only the listener and the
        // bottom offset.
        accountFragment2.setListener(hqcpListener, getBottomOffset());
        return new FragmentResult(accountFragment2, exists);
    }

    @Override
    public FragmentResult getSectionResult(byte id, String unused1, String unused2) {
        return null;
    }

    @Override
    public FragmentResult getGroupResult(byte requestId, String groupId) {
        boolean exists = false, recall = false;

        try {
            groupFragment2 = (GroupPagerFragment) getSupportFragmentManager()
                    .findFragmentByTag(VIMEO_GROUP_FRAGMENT_TAG);
            if (groupFragment2 != null) {
                exists = recall = true;
            }
        } catch (Exception ignored) {
            groupFragment2 = null;
        }

        // check if the fragment was recalled. otherwise, generate a new instance for inclusion.
        if (groupFragment2 == null) {
            groupFragment2 = new GroupPagerFragment();
        }

        // Same recall rule as getChannelResult, except that the group fragment is always looked up
        // again by tag first.
        if (recall) {
            groupFragment2.updateSection(requestId, groupId);
        } else {
            groupFragment2.configure(requestId, groupId);
        }

        groupFragment2.setListener(hqcpListener, getBottomOffset());
        return new FragmentResult(groupFragment2, exists);
    }

    @Override
    public FragmentResult getUserResult(byte requestId, String userId) {
        boolean exists = false, recall = false;

        try {
            userFragment2 = (VimeoProfileFragment) getSupportFragmentManager()
                    .findFragmentByTag(VIMEO_USER_FRAGMENT_TAG);
            if (userFragment2 != null) {
                exists = recall = true;
            }
        } catch (Exception ignored) {
            userFragment2 = null;
        }

        // check if the fragment was recalled. otherwise, generate a new instance for inclusion.
        if (userFragment2 == null) {
            userFragment2 = new VimeoProfileFragment();
        }

        // userId goes to updateSection for a recalled fragment and to configure for a new one. The
        // listener is attached afterwards.
        if (recall) {
            userFragment2.updateSection(requestId, userId);
        } else {
            userFragment2.configure(requestId, userId);
        }

        userFragment2.setListener(hqcpListener, getBottomOffset());
        return new FragmentResult(userFragment2, exists);
    }

    @Override
    public FragmentResult getCategoryResult(byte requestId, String category) {
        boolean exists = false, recall = false;

        try {
            categoryFragment2 = (ChannelTabsFragment) getSupportFragmentManager()
                    .findFragmentByTag(VIMEO_CATEGORY_FRAGMENT_TAG);
            if (categoryFragment2 != null) {
                exists = recall = true;
            }
        } catch (Exception ignored) {
            categoryFragment2 = null;
        }

        // check if the fragment was recalled. otherwise, generate a new instance for inclusion.
        if (categoryFragment2 == null) {
            categoryFragment2 = new ChannelTabsFragment();
        }

        // Here the listener is set before updateSection or configure, while the channel, group and
        // user getters set it after.
        categoryFragment2.setListener(hqcpListener, getBottomOffset());
        if (recall) {
            categoryFragment2.updateSection(requestId, category);
        } else {
            categoryFragment2.configure(requestId, category);
        }

        return new FragmentResult(categoryFragment2, exists);
    }

    @Override
    protected FragmentResult getSearchResult(String value) {
        boolean exists = false, recall = false;

        try {
            searchFragment2 = (VimeoListFragment) getSupportFragmentManager()
                    .findFragmentByTag(VIMEO_SEARCH_FRAGMENT_TAG);
            if (searchFragment2 != null) {
                exists = recall = true;
            }
        } catch (Exception ignored) {
            searchFragment2 = null;
        }

        if (searchFragment2 == null) {
            searchFragment2 = new VimeoListFragment();
        }

        searchFragment2.setListener(hqcpListener, getBottomOffset());
        if (recall) {
            // A recalled search fragment only gets the new query. A new one gets sort 0 with the
            // query.
            searchFragment2.setQuery(value);
        } else {
            searchFragment2.setSearch((byte) 0, value);
        }

        return new FragmentResult(searchFragment2, exists);
    }

    @Override
    protected PlaylistFragmentResult getAddToPlaylistResult() {
        boolean exists = false;

        try {
            // This fragment is not given the content listener.
            playlistFragment = (AlbumsTabFragment) getSupportFragmentManager().findFragmentByTag
                    (VIMEO_PLAYLIST_FRAGMENT_TAG);
            if (playlistFragment != null) {
                exists = true;
            }
        } catch (Exception ignored) {
            playlistFragment = null;
        }

        if (playlistFragment == null) {
            playlistFragment = new AlbumsTabFragment();
        }

        // PlaylistFragmentResult carries the fragment and whether it was found, with no listener
        // or offset applied.
        return new PlaylistFragmentResult(playlistFragment, exists);
    }

    @Override
    protected FragmentResult getAddCommentResult() {
        return null;
    }

    /**
     * Each flag marks a fragment to look up again after recreation. A found fragment gets the
     * listener back. A missing one is reported to clearFragmentBound with its id: home 0, channel 2,
     * account 3, group 4, user 5, category 6, search 8, playlist 9.
     */
    @Override
    public boolean restoreFragmentsFailed(boolean homeTabDeleted, boolean channelTabDeleted, boolean accountTabDeleted,
                               boolean userTabDeleted, boolean groupTabDeleted, boolean categoryTabDeleted, boolean searchTabDeleted, boolean playlistTabDeleted) {
        // Starts true, so any exception in the lookups returns true, including a
        // ClassCastException from a fragment of the wrong type. It becomes false only after every
        // requested check finishes, even when some fragments were missing and reported to
        // clearFragmentBound.
        boolean hasErrors = true;

        try {
            // Each block handles one flag. A fragment of the wrong type throws here and skips all
            // the checks after it.
            if (homeTabDeleted) {
                homeFragment2 = (TabbedGroupFragment) getSupportFragmentManager()
                        .findFragmentByTag(VIMEO_HOME_FRAGMENT_TAG);
                if (homeFragment2 != null) {
                    homeFragment2.setListener(hqcpListener, getBottomOffset());
                } else {
                    clearFragmentBound((byte) 0);
                }
            }

            if (channelTabDeleted) {
                channelFragment2 = (ChannelFragment) getSupportFragmentManager()
                        .findFragmentByTag(VIMEO_CHANNEL_FRAGMENT_TAG);
                if (channelFragment2 != null) {
                    channelFragment2.setListener(hqcpListener, getBottomOffset());
                } else {
                    clearFragmentBound((byte) 2);
                }
            }

            if (groupTabDeleted) {
                groupFragment2 = (GroupPagerFragment) getSupportFragmentManager()
                        .findFragmentByTag(VIMEO_GROUP_FRAGMENT_TAG);
                if (groupFragment2 != null) {
                    groupFragment2.setListener(hqcpListener, getBottomOffset());
                } else {
                    clearFragmentBound((byte) 4);
                }
            }

            if (categoryTabDeleted) {
                categoryFragment2 = (ChannelTabsFragment) getSupportFragmentManager()
                        .findFragmentByTag(VIMEO_CATEGORY_FRAGMENT_TAG);
                if (categoryFragment2 != null) {
                    categoryFragment2.setListener(hqcpListener, getBottomOffset());
                } else {
                    clearFragmentBound((byte) 6);
                }
            }

            if (userTabDeleted) {
                userFragment2 = (VimeoProfileFragment) getSupportFragmentManager()
                        .findFragmentByTag(VIMEO_USER_FRAGMENT_TAG);
                if (userFragment2 != null) {
                    userFragment2.setListener(hqcpListener, getBottomOffset());
                } else {
                    clearFragmentBound((byte) 5);
                }
            }

            if (accountTabDeleted) {
                accountFragment2 = (ProfilePagerFragment) getSupportFragmentManager()
                        .findFragmentByTag(VIMEO_ACCOUNT_FRAGMENT_TAG);
                if (accountFragment2 != null) {
                    accountFragment2.setListener(hqcpListener, getBottomOffset());
                } else {
                    clearFragmentBound((byte) 3);
                }
            }

            if (searchTabDeleted) {
                searchFragment2 = (VimeoListFragment) getSupportFragmentManager()
                        .findFragmentByTag(VIMEO_SEARCH_FRAGMENT_TAG);
                if (searchFragment2 != null) {
                    searchFragment2.setListener(hqcpListener, getBottomOffset());
                } else {
                    clearFragmentBound((byte) 8);
                }
            }

            if (playlistTabDeleted) {
                playlistFragment = (AlbumsTabFragment) getSupportFragmentManager()
                        .findFragmentByTag(VIMEO_PLAYLIST_FRAGMENT_TAG);
                // The playlist fragment is only checked for presence. It gets no listener here or
                // in getAddToPlaylistResult.
                if (playlistFragment == null) {
                    clearFragmentBound((byte) 9);
                }
            }

            // Reached only if no lookup threw. A check whose flag is false is skipped entirely and
            // leaves its field as it was.
            hasErrors = false;
        } catch (Exception ignored) {
        }

        return hasErrors;
    }

    @Override
    public void onBottomBarVisibilityChanged(boolean isPlaybackVisible, boolean isReady) {
        // Both arguments are ignored. The offset comes from isPlayerMode, as in getBottomOffset.
        final int offset = isPlayerMode() ? LayoutUtils.dpToPxRes(getResources(), 64) : 0;

        if (homeFragment2 != null) {
            // The home fragment uses setPosition while the other six use setBottomPadding.
            // playlistFragment is not adjusted.
            homeFragment2.setPosition(offset);
        }

        if (channelFragment2 != null) {
            channelFragment2.setBottomPadding(offset);
        }

        if (groupFragment2 != null) {
            groupFragment2.setBottomPadding(offset);
        }

        if (categoryFragment2 != null) {
            categoryFragment2.setBottomPadding(offset);
        }

        if (userFragment2 != null) {
            userFragment2.setBottomPadding(offset);
        }

        if (accountFragment2 != null) {
            accountFragment2.setBottomPadding(offset);
        }

        if (searchFragment2 != null) {
            searchFragment2.setBottomPadding(offset);
        }
    }

    @Override
    public int getPrimaryColor() {
        // The primary colour is darkened rather than used as it stands.
        return ColorUtils.darken(ViewHelper.getColorCompat(getResources(), R.color.primary_vimeo));
    }

    @Override
    protected int getNavColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.full_black);
    }

    @Override
    public String getScreenTitle() {
        return getResources().getString(R.string.home_item_vimeo);
    }

    @Override
    public int getIconRes() {
        return R.drawable.vimeo;
    }

    @Override
    protected boolean isLocked() {
        return false;
    }

    @Override
    protected boolean hasDrawer() {
        return true;
    }

    @Override
    protected byte getSectionId() {
        return 5;
    }

    @Override
    protected String getFragmentTagPrefix() {
        return "vimeo";
    }

    @Override
    protected boolean hasLoadingBar() {
        return false;
    }

    @Override
    public boolean isSignedIn() {
        // The app flag read here is set to true in onCredentialReceived.
        return app.isVimeoActive();
    }

    // sign out: erase the stored login state and the saved oauth credential.
    private void signOut() {
        // Sign-out clears two preference keys and the stored OAuth credential, then leaves the
        // section through navigateBack.
        final PreferenceStore store = new PreferenceStore(this);

        // erase the current credentials and stored preferences related to the account.
        store.remove("vimeo_indicate_has_logged_in"); // basic sign in flag
        store.remove("vimeo_known_user_name");

        // The store name "vimeo_oauth" and the key "userID" are the ones the flow in requestSignIn
        // saves under, so this deletes that credential. A failed delete is ignored, and
        // navigateBack still runs.
        final SharedPreferencesCredentialStore credentialStore = new SharedPreferencesCredentialStore(this,
                "vimeo_oauth", new GsonFactory());
        try {
            credentialStore.delete("userID", null);
        } catch (Exception ignored) {
        }

        navigateBack();
    }

    @Override
    protected void requestSignIn(byte requestId, String userId, String whatToPlay) {
        // The pending action is recorded before the flow starts, so it is in place when
        // handlePostAuth runs from the OAuth callback. requestId is 1, 2 or 3 from the toggle
        // methods, the same ids openPostAuth expects.
        setPostAuthAction(requestId, userId, whatToPlay);
        // replace these values with your client ID and client secret
        final String clientId = "YOUR_VIMEO_CLIENT_ID",
                clientSecret = "YOUR_VIMEO_CLIENT_SECRET";

        // vimeo token server url
        final String serverUrl = AppSectionsState.getVimeoApiBase(this) + "/oauth/access_token";

        // begin the authorization request flow
        final String authorizationUrl = AppSectionsState.getVimeoApiBase(this) + "/oauth/authorize";
        // Credentials are saved in the "vimeo_oauth" store under "userID". signOut deletes
        // that same store and key when signing out, so these names must stay in step.
        AuthorizationFlow.Builder builder = new AuthorizationFlow.Builder(
                BearerToken.authorizationHeaderAccessMethod(),
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                new GenericUrl(serverUrl),
                new ClientParametersAuthentication(clientId, clientSecret),
                clientId,
                authorizationUrl)
        .setCredentialStore(
                new SharedPreferencesCredentialStore(this, "vimeo_oauth",
                        new GsonFactory()));

        // Six scopes are requested. The list is rebuilt on each call and handed to the builder
        // before build.
        ArrayList<String> authScopes = new ArrayList<>();
        authScopes.add("public");
        authScopes.add("private");
        authScopes.add("create");
        authScopes.add("edit");
        authScopes.add("delete");
        authScopes.add("interact");
        builder.setScopes(authScopes);

        // The scopes and credential store are set on the builder before build, so the flow is
        // created with them.
        AuthorizationFlow flow = builder.build();

        // oauthCallback runs through handler2 once authorization completes or fails.
        // authController supplies the dialog and redirect URI used for the login page.
        new OAuthManager(flow, authController).authorizeExplicitly("userID", oauthCallback, handler2);
    }

    // stores the received credential and continues, or falls back if there is none.
    private void onCredentialReceived(Credential receivedCredential) {
        // A null credential goes to onSignInFailed, like an exception in oauthCallback.
        if (receivedCredential != null) {
            final PreferenceStore store = new PreferenceStore(this);
            // The same key is removed by signOut on sign-out.
            store.putBoolean("vimeo_indicate_has_logged_in", true);
            // From here isVimeoActive returns true, which the toggle methods and openPostAuth
            // check. The access token saved next is what every task in this class reads with
            // getVimeoToken.
            app.setVimeoActive(true);
            app.setVimeoToken(receivedCredential.getAccessToken());

            // handle pending operations or handle fresh credentials
            handlePostAuth();
        } else {
            onSignInFailed();
        }
    }

    private void onSignInFailed() {
        // Used for both a null credential and a failed getResult. It only calls
        // onActivityCancelSearch with null.
        onActivityCancelSearch(null);
    }

    @Override
    protected void openPostAuth(byte requestId, String username, String category) {
        // Nothing is replayed unless sign-in has completed.
        if (app.isVimeoActive()) {
            // The request ids match the requestSignIn calls: 1 from toggleFollowChannel, 2 from
            // toggleGroupMembership and 3 from toggleFollowUser. Only id 1 checks username and
            // category here; the others rely on the null check inside the called method. false
            // means toggle by cached state rather than force removal.
            if (requestId == 1 && username != null && category != null) {
                toggleFollowChannel(username, category, false);
            } else if (requestId == 2) {
                toggleGroupMembership(username, category, false);
            } else if (requestId == 3) {
                toggleFollowUser(username, category, false);
            }
        }
    }

    private void playVideo(JsonMapper.VideoItem selected, LayoutUtils.Bounds bounds) {
        // No list is passed, so startPlayback builds a one-item list from selected.
        startPlayback(null, selected, bounds);
    }

    private void playVideoList(JsonMapper.VideoItem[] videos, JsonMapper.VideoItem selected,
                               LayoutUtils.Bounds target) {
        startPlayback(videos, selected, target);
    }

    // hand the playlist and the selected video to the app and open the player.
    private void startPlayback(JsonMapper.VideoItem[] videos, JsonMapper.VideoItem selected,
                               LayoutUtils.Bounds target) {
        // When selected or app is null nothing happens, not even setVimeoMode.
        if (selected != null && app != null) { // check selected local video exists.
            app.setVimeoMode((byte) 0);
            if (videos == null) { // check for playlist of videos. if non, create one.
                videos = new JsonMapper.VideoItem[]{selected};
            }

            // locate the index of the selected item and mark this as the play index.
            int index = 0, length = videos.length, pos = 0;
            // Example: for videos [A, B, C] with selected.videoId equal to B.videoId, the loop
            // stops at pos 1 and index becomes 1. When no list was given, the built list is
            // [selected] and index stays 0.
            if (selected.videoId != null) {
                // Finds the first entry whose videoId equals the selected one. If none matches,
                // or selected.videoId is null, index stays 0. Entries with a null videoId never
                // match.
                while (pos < length) {
                    // equals is called on selected.videoId, so a list entry with a null videoId
                    // does not throw here.
                    if (selected.videoId.equals(videos[pos].videoId)) {
                        index = pos;
                        break;
                    }

                    pos++;
                }
            }

            // reset these values to ensure the player is ready.
            app.setNowPlayingPosition(0);

            // store the duration of the selected video.
            int speedMs = 0;
            // A null duration skips this block and leaves any earlier duration values on the app
            // as they were.
            if (selected.duration != null) {
                try {
                    speedMs = TimeUtils.parseDuration(selected.duration); // duration of the video

                    // A parsed value of 0 or less leaves both stored durations unchanged. A thrown
                    // exception zeroes both in the catch below, even if they held a value from an
                    // earlier video.
                    if (speedMs > 0) {
                        app.setNowPlayingDuration(speedMs);
                        app.setVimeoDuration(speedMs);
                    }
                } catch (Exception ignored) {
                    app.setNowPlayingDuration(0);
                    app.setVimeoDuration(0);
                }
            }

            // store the playlist and the index of the selected video.
            app.setVimeoItems(videos);
            // The list and index are both written to the app before playVimeoIndex is called with
            // the same index and before the player activity is launched.
            app.setVimeoIndex(index);

            app.playVimeoIndex(index);
            launchPlayer(VimeoPlayerActivity.class, selected, target);
        }
    }

    @Override
    protected void addSelectedToWatchLater() {
        // add the selected video to watch later.
        final MediaItem video = app.getSelectedVideo();
        // The video's path is what the request sends, so a video without one gets no toast and no
        // request.
        if (video != null && video.path != null) {
            final Resources r = getResources();
            final String success = r.getString(R.string.resource_added_to_name,
                    video.displayName,
                    r.getString(R.string.watch_later));
            final String error = r.getString(R.string.generic_processing_error);
            // success is passed both as the toast text and to ClearSavedTask, which reports it or
            // error through its callback after request code 17.
            WorkingToastHelper.showWorkingToast(this, success,
                    new ClearSavedTask(app, this, video.path, success, error));
        }
    }

    @Override
    protected String getThumbnailUrl(JsonMapper.VideoItem item) {
        // the large thumbnail wins over the medium one. A null item gives null.
        return item != null ? item.largeThumb != null ? item.largeThumb : item.mediumThumb : null;
    }

    @Override
    protected void addToNewPlaylist(String playlistId, byte mime, String path) {
        final MediaItem video = app.getSelectedVideo();
        // playlistId must be non-null because it becomes the new album's name.
        if (playlistId != null && video != null && video.path != null) {
            // A missing display name becomes "" here, while addToPlaylist requires one.
            final String name = video.displayName != null ? video.displayName : "";
            final Resources r = getResources();
            final String success = r.getString(R.string.resource_added_to_name, name, playlistId),
                    error = r.getString(R.string.failed_to_modify_playlists);
            // AddVideoToAlbumTask takes playlistId as the album name, mime as privacy and path as
            // the description. video.path is the video added once the album exists.
            WorkingToastHelper.showWorkingToast(this, success,
                    new AddVideoToAlbumTask(app, this, playlistId, mime, path, video.path,
                            success, error));
        }
    }

    @Override
    protected void addToPlaylist(String channelId, String title) {
        final MediaItem video = app.getSelectedVideo();
        // All five values must be non-null, so a selected video without a display name is ignored
        // here, unlike in addToNewPlaylist.
        if (channelId != null && title != null && video != null && video.path != null &&
                video.displayName != null) {
            final Resources r = getResources();
            final String success = r.getString(R.string.resource_added_to_name, video.displayName,
                    title);
            final String error = r.getString(R.string.failed_to_modify_playlists);
            // UnsubscribeTask sends request code 13 with the video path and channelId.
            // AddVideoToAlbumTask uses the same code to put a video into its new album.
            WorkingToastHelper.showWorkingToast(this, success,
                    new UnsubscribeTask(app, this, channelId, video.path,
                            success, error));
        }
    }

    // creates a new album and then adds the video to it.
    private static final class AddVideoToAlbumTask implements WorkingToastHelper.ToastJob {
        private final ExtendedApp app;
        private final Context context;
        /**
         * name and description describe the album to create. path holds the id of the video added
         * afterwards.
         */
        private final String name, description, successMessage, errorMessage, path;
        private final byte privacy;
        /**
         * Set by attach and checked before each report. Because the precondition below does not
         * include it, a job that is never attached still sends its requests but reports nothing.
         */
        private WorkingToastHelper.ResultCallback callback;

        /**
         * addToNewPlaylist passes its playlistId here as title, mime as privacy and path as
         * summary. The first string is therefore the new album's name and the third its
         * description, and videoId is the video added afterwards.
         */
        public AddVideoToAlbumTask(ExtendedApp app, Context host, String title, byte mime,
                                   String summary, String videoId, String success, String error) {
            this.app = app;
            this.context = host;
            this.name = title;
            this.privacy = mime;
            this.description = summary;
            this.path = videoId;
            this.successMessage = success;
            this.errorMessage = error;
        }

        @Override
        public void attach(WorkingToastHelper.ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // attempts records where the job stopped: 1 for missing inputs, 2 for no token, 3 for
            // no result, 4 for a failed create, 5 for an album that was not parsed, 6 for a failed
            // add. The success path reports directly and leaves it 0; any other value gives one
            // error report at the end.
            int attempts = 0;
            if (app != null && context != null && name != null && path != null) {
                final String token = app.getVimeoToken();
                if (token != null) {
                    final VimeoRequest req = new VimeoRequest(context);
                    final JsonMapper.VideoItem item = new JsonMapper.VideoItem();
                    item.title = name;
                    item.description = description;
                    item.privacy = privacy;

                    // Code 10 takes the item with title, description and privacy, and no ids.
                    req.prepare((byte) 10, null, null, item);

                    // get the result of the request.
                    final VimeoRequest.Result add = VimeoRequest.send(req.getMethod(),
                            req.getType(), req.getUrl(), req.getBody(), token);
                    if (add != null) {
                        if (add.success) {
                            // The response body in add.value is parsed into a Channel, whose id is
                            // used by the second request.
                            final VimeoJson.Channel channel = VimeoJson.parseSingleChannelItem(context
                                    .getResources(), add.value, true);
                            // The new album is cached with addVimeoAlbum before the video is
                            // added, so it stays cached even when that add fails and attempts
                            // becomes 6.
                            if (channel != null) {
                                // store the new album, then add the video to it.
                                app.addVimeoAlbum(channel);
                                // The same VimeoRequest is prepared again with code 13, the video
                                // path first and the new album id second, in the same order as
                                // UnsubscribeTask's call.
                                req.prepare((byte) 13, path, channel.id, null);
                                final VimeoRequest.Result subrequest = VimeoRequest.send
                                        (req.getMethod(), req.getType(), req.getUrl(), req.getBody()
                                                , token);
                                if (subrequest != null && subrequest.success) {
                                    app.markVimeoAlbumsChanged();
                                    if (callback != null) {
                                        callback.onResult(successMessage, false);
                                    }
                                } else {
                                    // Reaching here means the album was created and cached but the
                                    // video was not added; only the error message is reported.
                                    attempts = 6;
                                }
                            } else {
                                attempts = 5;
                            }
                        } else {
                            attempts = 4;
                        }
                    } else {
                        attempts = 3;
                    }
                } else {
                    attempts = 2;
                }
            } else {
                attempts = 1;
            }

            // Only failures set attempts, so errorMessage is sent at most once and never after a
            // success report.
            if (attempts > 0 && callback != null) {
                callback.onResult(errorMessage, true);
            }
        }
    }

    // adds a video to an existing album.
    private static final class UnsubscribeTask implements WorkingToastHelper.ToastJob {
        private final ExtendedApp app;
        private final Context context;
        private final String successMessage, errorMessage, path, channelId;
        private WorkingToastHelper.ResultCallback callback;

        public UnsubscribeTask(ExtendedApp app, Context host, String channelId, String videoId,
                               String success, String error) {
            this.app = app;
            this.context = host;
            this.channelId = channelId;
            this.path = videoId;
            this.successMessage = success;
            this.errorMessage = error;
        }

        @Override
        public void attach(WorkingToastHelper.ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // Failure codes: 1 for missing inputs, 2 for no token, 3 for a request that is not
            // ready after prepare, 4 for no result or a failed result. Only attempts 0 avoids the
            // final error report.
            int attempts = 0;
            if (app != null && context != null && channelId != null && path != null) {
                final String token = app.getVimeoToken();
                if (token != null) {
                    final VimeoRequest req = new VimeoRequest(context);
                    // Code 13 with the video path first and channelId second.
                    req.prepare((byte) 13, path, channelId, null);

                    if (req.isReady()) {
                        // get the result of the request.
                        final VimeoRequest.Result remove = VimeoRequest.send(req.getMethod(),
                                req.getType(), req.getUrl(), req.getBody(), token);
                        if (remove != null && remove.success) {
                            // false here, while RemoveFromAlbumTask passes true for its channel
                            // after its code 14 request.
                            app.adjustVimeoCount(channelId, false);
                            if (callback != null) {
                                callback.onResult(successMessage, false);
                            }
                        } else {
                            attempts = 4;
                        }
                    } else {
                        attempts = 3;
                    }
                } else {
                    attempts = 2;
                }
            } else {
                attempts = 1;
            }

            if (attempts > 0 && callback != null) {
                callback.onResult(errorMessage, true);
            }
        }
    }

    // call this method if we wish to follow a Vimeo user.
    private boolean toggleFollowUser(String userId, String displayName, boolean active) {
        // Both values must be non-null. Otherwise nothing happens and only the sign-in state is
        // returned.
        if (userId != null && displayName != null) {
            if (app.isVimeoActive()) {
                final boolean follows = app.isVimeoUserFollowed(userId);
                // Example: with the user not followed and active false, type is 4 and the
                // following message is used. If the user is already followed or active is true,
                // type is 5 with the stopped-following message. The error text is the same in both
                // branches.
                final int type = follows || active ? 5 : 4;
                final Resources r = getResources();
                final String success, error;
                if (follows || active) {
                    success = r.getString(R.string.stopped_following);
                    error = r.getString(R.string.generic_processing_error);
                } else {
                    success = r.getString(R.string.following);
                    error = r.getString(R.string.generic_processing_error);
                }
                // The request runs in the WorkingToastHelper job, so the value returned below does not
                // reflect its result.
                WorkingToastHelper.showWorkingToast(this, success, new FollowUserTask(app, this, (byte)
                        type, userId, success, error));
            } else if (!app.isVimeoSignInStarted()) {
                // The started mark is set before requestSignIn, so further calls while signed out
                // skip sign-in as long as isVimeoSignInStarted stays true.
                app.markVimeoSignInStarted();
                requestSignIn((byte) 3, userId, displayName);
            }
        }

        // Reports whether the account is active, not the outcome of the request, which runs later.
        return app.isVimeoActive();
    }

    // runs a subscribe, group membership or follow request and updates the cached state.
    private static final class FollowUserTask implements WorkingToastHelper.ToastJob {
        private final ExtendedApp app;
        private final Context context;
        private final String successMessage, errorMessage, id;
        private final byte type;
        private WorkingToastHelper.ResultCallback callback;

        public FollowUserTask(ExtendedApp app, Context host, byte typeId, String userId,
                              String success, String error) {
            this.app = app;
            this.context = host;
            this.type = typeId;
            this.id = userId;
            this.successMessage = success;
            this.errorMessage = error;
        }

        @Override
        public void attach(WorkingToastHelper.ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // attempts is set only where no direct report is made: 1 for missing inputs, 2 for no
            // token, 3 for a request that is not ready, 4 for no result or no callback. With a
            // result and a callback, success or error is reported directly and attempts stays 0.
            int attempts = 0;
            if (app != null && context != null && id != null) {
                final String token = app.getVimeoToken();

                if (token != null) {
                    final VimeoRequest req = new VimeoRequest(context);
                    // type is one of the codes the toggle methods pass: 0 or 1 for channels, 2 or
                    // 3 for groups, 4 or 5 for users. id is the matching channel, group or user
                    // id.
                    req.prepare(type, id, null, null);

                    // A request that is not ready after prepare sets attempts 3 and is never sent.
                    if (req.isReady()) {
                        // get the result of the request.
                        final VimeoRequest.Result follow = VimeoRequest.send(req.getMethod(),
                                req.getType(), req.getUrl(), req.getBody(), token);

                        if (follow != null && callback != null) {
                            // The flag to update is chosen by follow.kind from the result, not by
                            // the type that was sent. Kinds 0 and 1 set or clear the sticky flag
                            // that toggleFollowChannel reads. Kinds 2 and 3 do the same for the visited
                            // flag that toggleGroupMembership reads, and kinds 4 and 5 for the seen
                            // flag that toggleFollowUser reads. A kind outside 0 to 5 changes no
                            // flag but still reports success.
                            if (follow.success) {
                                // update the cached state for the kind of request that was made.
                                if (follow.kind == 0) {
                                    app.markVimeoChannelsChanged();
                                    app.putVimeoChannelSubscribed(id, true);
                                } else if (follow.kind == 1) {
                                    app.markVimeoChannelsChanged();
                                    app.putVimeoChannelSubscribed(id, false);
                                } else if (follow.kind == 2) {
                                    app.markVimeoGroupsChanged();
                                    app.putVimeoGroupJoined(id, true);
                                } else if (follow.kind == 3) {
                                    app.markVimeoGroupsChanged();
                                    app.putVimeoGroupJoined(id, false);
                                } else if (follow.kind == 4) {
                                    app.markVimeoFollowingChanged();
                                    app.putVimeoUserFollowed(id, true);
                                } else if (follow.kind == 5) {
                                    app.markVimeoFollowingChanged();
                                    app.putVimeoUserFollowed(id, false);
                                }

                                callback.onResult(successMessage, false);
                            } else {
                                callback.onResult(errorMessage, true);
                            }
                        } else {
                            // Without a callback attempts becomes 4, but the final report also
                            // needs a callback, so nothing is reported in that case.
                            attempts = 4;
                        }
                    } else {
                        attempts = 3;
                    }
                } else {
                    attempts = 2;
                }
            } else {
                attempts = 1;
            }

            // if the request could not be made or read, inform the listener of the error.
            if (attempts > 0 && callback != null) {
                callback.onResult(errorMessage, true);
            }
        }
    }

    // call this method if we wish to join or leave a group.
    private boolean toggleGroupMembership(String id, String name, boolean unsubscribe) {
        // Same flow as toggleFollowChannel, with group codes 2 and 3 and the group-joined flag in
        // place of the channel flag.
        if (id != null && name != null) {
            if (app.isVimeoActive()) {
                final boolean subscribed = app.isVimeoGroupJoined(id);
                // unsubscribe forces type 3 even when the visited flag is not set. Request id 2
                // below matches the branch in openPostAuth that calls this method.
                final int type = subscribed || unsubscribe ? 3 : 2;
                final Resources r = getResources();
                final String success, error;
                if (subscribed || unsubscribe) {
                    // The messages name the group and use the same string resources that
                    // toggleFollowChannel uses for channels.
                    success = r.getString(R.string.unsubscribed_from_resource, name);
                    error = r.getString(R.string.failed_to_unsubscribe_from_resource, name);
                } else {
                    success = r.getString(R.string.subscribed_to_resource, name);
                    error = r.getString(R.string.failed_to_subscribe_to_resource, name);
                }
                WorkingToastHelper.showWorkingToast(this, success, new FollowUserTask(app, this, (byte)
                        type, id, success, error));
            } else if (!app.isVimeoSignInStarted()) { // tell the app we are trying to access.
                // Request id 2 is stored with the group id and name, so openPostAuth can call back
                // into this method after sign-in.
                app.markVimeoSignInStarted();
                requestSignIn((byte) 2, id, name);
            }
        }

        return app.isVimeoActive();
    }

    // call this method if we wish to subscribe to or unsubscribe from a channel.
    private boolean toggleFollowChannel(String id, String name, boolean unsubscribe) {
        if (id != null && name != null) {
            if (app.isVimeoActive()) {
                // subscribed comes from the app's cached flag, which FollowUserTask updates for
                // result kinds 0 and 1.
                final boolean subscribed = app.isVimeoChannelSubscribed(id);
                // unsubscribe forces type 1 even when the sticky flag is not set. Request id 1
                // below matches the branch in openPostAuth that calls this method.
                final int type = subscribed || unsubscribe ? 1 : 0;
                final Resources r = getResources();
                final String success, error;
                if (subscribed || unsubscribe) {
                    success = r.getString(R.string.unsubscribed_from_resource, name);
                    error = r.getString(R.string.failed_to_unsubscribe_from_resource, name);
                } else {
                    success = r.getString(R.string.subscribed_to_resource, name);
                    error = r.getString(R.string.failed_to_subscribe_to_resource, name);
                }
                // The toast job gets type 0 to subscribe or 1 to unsubscribe. The value returned
                // below is only the sign-in state.
                WorkingToastHelper.showWorkingToast(this, success, new FollowUserTask(app, this, (byte)
                        type, id, success, error));
            } else if (!app.isVimeoSignInStarted()) { // tell the app we are trying to access.
                app.markVimeoSignInStarted();
                requestSignIn((byte) 1, id, name);
            }
        }

        return app.isVimeoActive();
    }

    // renames an album and, if given, updates its description.
    private void renameAlbum(VimeoJson.Channel channel, String title, String summary) {
        // if the title and channel are not valid references, then we cannot proceed.
        if (channel != null && title != null) {
            // The caller's channel is changed before the request, so its new name stays even if
            // the request fails. A null or empty summary keeps the current description.
            channel.name = title;
            if (summary != null && summary.length() > 0) {
                channel.description = summary;
            }

            final Resources r = getResources();
            final String success = r.getString(R.string.name_updated, title);
            final String error = r.getString(R.string.generic_processing_error);
            // AddToAlbumTask reads the name, description and id back from this channel when it
            // runs.
            WorkingToastHelper.showWorkingToast(this, success, new VimeoActivity.AddToAlbumTask(app, this,
                    channel, success, error));
        }
    }

    // sends the edited album details.
    private static final class AddToAlbumTask implements WorkingToastHelper.ToastJob {
        private final ExtendedApp app;
        private final Context context;
        private final String successMessage, errorMessage;
        private final VimeoJson.Channel channel;
        private WorkingToastHelper.ResultCallback callback;

        public AddToAlbumTask(ExtendedApp app, Context host, VimeoJson.Channel channel,
                              String success, String error) {
            this.app = app;
            this.context = host;
            this.channel = channel;
            this.successMessage = success;
            this.errorMessage = error;
        }

        @Override
        public void attach(WorkingToastHelper.ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            int attempts = 0;
            // callback is part of the precondition here, so a job that was never attached sends
            // nothing and, with callback null, reports nothing.
            if (callback != null && app != null && context != null && channel != null) {
                final String token = app.getVimeoToken();

                if (token != null) {
                    final VimeoRequest req = new VimeoRequest(context);
                    final JsonMapper.VideoItem item = new JsonMapper.VideoItem();
                    item.title = channel.name;
                    item.description = channel.description;
                    item.playlistId = channel.id;
                    item.type = 2;
                    // Code 11 gets the channel id and an item carrying the new title, the
                    // description, the same id as playlistId, and type 2.
                    req.prepare((byte) 11, channel.id, null, item);

                    if (req.isReady()) {
                        // get the result of the request.
                        final VimeoRequest.Result album = VimeoRequest.send(req.getMethod(),
                                req.getType(), req.getUrl(), req.getBody(), token);
                        if (album != null && album.success) {
                            // Only the albums-changed mark is set. The album object itself is not
                            // altered here.
                            app.markVimeoAlbumsChanged();
                            if (callback != null) {
                                callback.onResult(successMessage, false);
                            }
                        } else {
                            attempts = 4;
                        }
                    } else {
                        attempts = 3;
                    }
                } else {
                    attempts = 2;
                }
            } else {
                attempts = 1;
            }

            if (attempts > 0 && callback != null) {
                callback.onResult(errorMessage, true);
            }
        }
    }

    // deletes an album.
    private static final class RemoveAlbumTask implements WorkingToastHelper.ToastJob {
        private final ExtendedApp app;
        private final Context context;
        private final String successMessage, errorMessage;
        private final VimeoJson.Channel channel;
        private WorkingToastHelper.ResultCallback callback;

        public RemoveAlbumTask(ExtendedApp app, Context host, VimeoJson.Channel channel, String success, String error) {
            this.app = app;
            this.context = host;
            this.channel = channel;
            this.successMessage = success;
            this.errorMessage = error;
        }

        @Override
        public void attach(WorkingToastHelper.ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            int attempts = 0;
            if (callback != null && app != null && context != null && channel != null) {
                final String token = app.getVimeoToken();

                if (token != null) {
                    final VimeoRequest req = new VimeoRequest(context);
                    // Code 12 with just the channel id.
                    req.prepare((byte) 12, channel.id, null, null);

                    if (req.isReady()) {
                        // get the result of the request.
                        final VimeoRequest.Result removeFolder = VimeoRequest.send(req.getMethod(),
                                req.getType(), req.getUrl(), req.getBody(), token);
                        if (removeFolder != null && removeFolder.success) {
                            // The album is not removed from the app's cache here; only the changed
                            // mark is set.
                            app.markVimeoAlbumsChanged();
                            if (callback != null) {
                                callback.onResult(successMessage, false);
                            }
                        } else {
                            attempts = 4;
                        }
                    } else {
                        attempts = 3;
                    }
                } else {
                    attempts = 2;
                }
            } else {
                attempts = 1;
            }

            if (attempts > 0 && callback != null) {
                callback.onResult(errorMessage, true);
            }
        }
    }

    // removes a single video from an album.
    private static final class RemoveFromAlbumTask implements WorkingToastHelper.ToastJob {
        private final ExtendedApp app;
        private final Context context;
        private final String successMessage, errorMessage;
        private final VimeoJson.Channel channel;
        private final JsonMapper.VideoItem item;
        private WorkingToastHelper.ResultCallback callback;

        public RemoveFromAlbumTask(ExtendedApp app, Context host, VimeoJson.Channel channel,
                                   JsonMapper.VideoItem item, String success, String error) {
            this.app = app;
            this.context = host;
            this.channel = channel;
            this.item = item;
            this.successMessage = success;
            this.errorMessage = error;
        }

        @Override
        public void attach(WorkingToastHelper.ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            int attempts = 0;
            // channel.id and item.videoId are checked again here, as in removeFromAlbum, since
            // both go into the request.
            if (callback != null && app != null && context != null && channel != null && channel.id != null && item != null && item.videoId != null) {
                final String token = app.getVimeoToken();

                if (token != null) {
                    final VimeoRequest req = new VimeoRequest(context);
                    // Code 14 takes the video id first and the album id second, the same order as
                    // code 13.
                    req.prepare((byte) 14, item.videoId, channel.id, null);

                    if (req.isReady()) {
                        // get the result of the request.
                        final VimeoRequest.Result removeSingle = VimeoRequest.send(req.getMethod(),
                                req.getType(), req.getUrl(), req.getBody(), token);
                        if (removeSingle != null && removeSingle.success) {
                            // true here, where UnsubscribeTask passes false after its code 13
                            // request.
                            app.adjustVimeoCount(channel.id, true);
                            if (callback != null) {
                                callback.onResult(successMessage, false);
                            }
                        } else {
                            attempts = 4;
                        }
                    } else {
                        attempts = 3;
                    }
                } else {
                    attempts = 2;
                }
            } else {
                attempts = 1;
            }

            if (attempts > 0 && callback != null) {
                callback.onResult(errorMessage, true);
            }
        }
    }

    private void deleteAlbum(VimeoJson.Channel channel) {
        // The name is needed for the success message and the id for the request. A channel missing
        // either is ignored.
        if (channel != null && channel.name != null && channel.id != null) {
            final Resources r = getResources();
            final String success = r.getString(R.string.resource_removed_from_name, channel.name,
                    r.getString(R.string.audio_sort_albums));
            final String error = r.getString(R.string.generic_processing_error);
            WorkingToastHelper.showWorkingToast(this, success, new RemoveAlbumTask(app, this, channel,
                    success, error));
        }
    }

    private void removeFromAlbum(VimeoJson.Channel channel, JsonMapper.VideoItem item) {
        // item.title is needed for the message, and item.videoId and channel.id for the request.
        // If any value is missing, there is no toast and no request.
        if (channel != null && item != null && channel.name != null && channel.id != null && item.title != null && item.videoId != null) {
            final Resources r = getResources();
            final String success = r.getString(R.string.resource_removed_from_name, item.title,
                    channel.name);
            final String error = r.getString(R.string.generic_processing_error);
            WorkingToastHelper.showWorkingToast(this, success, new RemoveFromAlbumTask(app, this,
                    channel, item, success, error));
        }
    }

    // removes a video from the liked videos.
    private void removeFromLikes(JsonMapper.VideoItem item) {
        // videoId is needed for the request and title for the success message. An item missing
        // either is ignored.
        if (item != null && item.videoId != null && item.title != null) {
            final Resources r = getResources();
            final String success = r.getString(R.string.resource_removed_from_name, item.title,
                    r.getString(R.string.liked_videos));
            final String error = r.getString(R.string.generic_processing_error);
            WorkingToastHelper.showWorkingToast(this, success, new ClearLikedTask(app, this,
                    item.videoId, success, error));
        }
    }

    /**
     * Sends request code 16 with a video id and, on success, marks likes as changed.
     * removeFromLikes is where it is created.
     */
    private static final class ClearLikedTask implements WorkingToastHelper.ToastJob {
        private final ExtendedApp app;
        private final Context context;
        private final String successMessage, errorMessage, id;
        private WorkingToastHelper.ResultCallback callback;

        public ClearLikedTask(ExtendedApp app, Context host, String id, String success,
                              String error) {
            this.app = app;
            this.context = host;
            this.id = id;
            this.successMessage = success;
            this.errorMessage = error;
        }

        @Override
        public void attach(WorkingToastHelper.ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            int attempts = 0;
            if (callback != null && app != null && context != null && id != null) {
                final String token = app.getVimeoToken();
                if (token != null) {
                    final VimeoRequest req = new VimeoRequest(context);
                    // Failure codes follow the same 1 to 4 pattern as the other single-request
                    // tasks, with callback required up front.
                    req.prepare((byte) 16, id, null, null);

                    if (req.isReady()) {
                        // get the result of the request.
                        final VimeoRequest.Result remove = VimeoRequest.send(req.getMethod(),
                                req.getType(), req.getUrl(), req.getBody(), token);
                        if (remove != null && remove.success) {
                            // Only the likes-changed mark is set. No per-video cache entry is
                            // touched.
                            app.markVimeoLikesChanged();

                            if (callback != null) {
                                callback.onResult(successMessage, false);
                            }
                        } else {
                            attempts = 4;
                        }
                    } else {
                        attempts = 3;
                    }
                } else {
                    attempts = 2;
                }
            } else {
                attempts = 1;
            }

            if (attempts > 0 && callback != null) {
                callback.onResult(errorMessage, true);
            }
        }
    }

    private void removeWatchLater(JsonMapper.VideoItem item) {
        // Same checks as removeFromLikes. The job here is ClearWatchLaterTask.
        if (item != null && item.title != null && item.videoId != null) {
            final Resources r = getResources();
            final String success = r.getString(R.string.resource_removed_from_name, item.title,
                    r.getString(R.string.watch_later));
            final String error = r.getString(R.string.generic_processing_error);
            WorkingToastHelper.showWorkingToast(this, success, new ClearWatchLaterTask(app, this,
                    item.videoId, success, error));
        }
    }

    /**
     * Sends request code 18 with a video id and marks watch later as changed on success.
     * removeWatchLater creates it.
     */
    private static final class ClearWatchLaterTask implements WorkingToastHelper.ToastJob {
        private final ExtendedApp app;
        private final Context context;
        private final String successMessage, errorMessage, id;
        private WorkingToastHelper.ResultCallback callback;

        public ClearWatchLaterTask(ExtendedApp app, Context host, String id, String success,
                                   String error) {
            this.app = app;
            this.context = host;
            this.id = id;
            this.successMessage = success;
            this.errorMessage = error;
        }

        @Override
        public void attach(WorkingToastHelper.ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            int attempts = 0;
            if (callback != null && app != null && context != null && id != null) {
                final String token = app.getVimeoToken();
                if (token != null) {
                    final VimeoRequest req = new VimeoRequest(context);
                    // Code 18 with the video id. ClearSavedTask uses code 17 with a path.
                    req.prepare((byte) 18, id, null, null);

                    if (req.isReady()) {
                        // get the result of the request.
                        final VimeoRequest.Result remove = VimeoRequest.send(req.getMethod(),
                                req.getType(), req.getUrl(), req.getBody(), token);
                        if (remove != null && remove.success) {
                            // Both ClearWatchLaterTask and ClearSavedTask call markVimeoWatchLaterChanged on
                            // success, with codes 18 and 17 respectively.
                            app.markVimeoWatchLaterChanged();

                            if (callback != null) {
                                callback.onResult(successMessage, false);
                            }
                        } else {
                            attempts = 4;
                        }
                    } else {
                        attempts = 3;
                    }
                } else {
                    attempts = 2;
                }
            } else {
                attempts = 1;
            }

            if (attempts > 0 && callback != null) {
                callback.onResult(errorMessage, true);
            }
        }
    }

    // adds a video to watch later.
    private static final class ClearSavedTask implements WorkingToastHelper.ToastJob {
        private final ExtendedApp app;
        private final Context context;
        private final String successMessage, errorMessage, path;
        private WorkingToastHelper.ResultCallback callback;

        public ClearSavedTask(ExtendedApp app, Context host, String path, String success, String error) {
            this.app = app;
            this.context = host;
            this.path = path;
            this.successMessage = success;
            this.errorMessage = error;
        }

        @Override
        public void attach(WorkingToastHelper.ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            int attempts = 0;
            if (callback != null && app != null && context != null && path != null) {
                final String token = app.getVimeoToken();
                if (token != null) {
                    final VimeoRequest req = new VimeoRequest(context);
                    // path is the selected MediaItem's path from addSelectedToWatchLater, sent
                    // with code 17.
                    req.prepare((byte) 17, path, null, null);

                    if (req.isReady()) {
                        // get the result of the request.
                        final VimeoRequest.Result add = VimeoRequest.send(req.getMethod(),
                                req.getType(), req.getUrl(), req.getBody(), token);
                        if (add != null && add.success) {
                            app.markVimeoWatchLaterChanged();

                            if (callback != null) {
                                callback.onResult(successMessage, false);
                            }
                        } else {
                            attempts = 4;
                        }
                    } else {
                        attempts = 3;
                    }
                } else {
                    attempts = 2;
                }
            } else {
                attempts = 1;
            }

            if (attempts > 0 && callback != null) {
                callback.onResult(errorMessage, true);
            }
        }
    }
}
