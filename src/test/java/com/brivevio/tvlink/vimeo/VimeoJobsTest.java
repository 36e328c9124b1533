/*
 * Drives the Vimeo screens end to end against the harness's Vimeo API and TV. The tests cover
 * browsing, search, sign-in, playing on the TV, and managing likes, follows, comments, albums,
 * watch later, favourites, the queue and local playlists. open pairs and opens Vimeo from the
 * drawer, signIn then uses the account button, and play starts Paper Birds while holding the TV's
 * handling until the player shows. Results are checked on screen through row, which finds the
 * visible list row showing a text, and in the API's own lists through holds. renameTheSeaAlbum
 * opens and signs in by itself.
 */
package com.brivevio.tvlink.vimeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.brivevio.tvlink.AppHarness;
import com.brivevio.tvlink.R;
import com.brivevio.tvlink.favorites.PlaylistStore;
import com.brivevio.tvlink.favorites.RecordStore;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.vimeo.player.VimeoPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VimeoJobsTest {

    @Rule public final AppHarness harness = new AppHarness();

    /** Pairs and opens Vimeo from the drawer; its home tabs show the categories' videos. */
    private VimeoActivity open() {
        harness.pair();
        harness.tapItem(harness.openDrawer(), "Vimeo");
        VimeoActivity vimeo = (VimeoActivity) harness.follow();
        // Paper Birds is a home-tab video, so its text showing means the tabs have loaded.
        harness.waitFor("the home tabs", () -> harness.texts().contains("Paper Birds"));
        return vimeo;
    }

    /** Signs in with the account button (the stand-in's user) and opens My account. */
    private void signIn(VimeoActivity vimeo) {
        vimeo.findViewById(R.id.hqcp_top_account_button).performClick();
        // The account's description showing means the sign-in finished and My account opened.
        harness.waitFor("the account", () -> harness.texts().contains("Films the coast on weekends."));
    }

    /** Taps a tab or an item once its text shows, then waits for a text of what it opens. */
    private void go(String tap, String shows) {
        // The wait before the tap covers texts that show only once loaded.
        harness.waitFor(tap, () -> harness.texts().contains(tap));
        harness.tap(tap);
        harness.waitFor(shows, () -> harness.texts().contains(shows));
        harness.frames();
    }

    /** Whether the stand-in's list (an API path of the signed-in user) holds an item of that name. */
    private boolean holds(String path, String name) {
        // The check matches the whole quoted value, so Sea matches an album named Sea but not one
        // named Sea and shore.
        return harness.vimeoGet(path).toString().contains("\"name\":\"" + name + "\"");
    }

    /** The row that shows the text in the front list on screen (the last drawn; pages aside are off screen). */
    private View row(String text) {
        List<View> rows = new ArrayList<>();
        rows(harness.screen().getWindow().getDecorView(), text, rows);
        // When no row matches, an AssertionError is thrown rather than null returned.
        if (rows.isEmpty()) {
            throw new AssertionError("no row " + text);
        }
        // Views are collected depth first, each parent before its children, and the last match is
        // taken as the front list's row.
        return rows.get(rows.size() - 1);
    }

    private static void rows(View view, String text, List<View> rows) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // A view counts only if its parent is a RecyclerView, it is shown, its left edge lies
        // inside the screen width and its texts include the text; pages scrolled aside fail the
        // position check.
        if (view.getParent() instanceof RecyclerView && view.isShown() && at[0] >= 0
                && at[0] < view.getResources().getDisplayMetrics().widthPixels && AppHarness.textsOf(view).contains(text)) {
            rows.add(view);
        }
        // The search goes on into children even after a match, so rows of a nested list are
        // collected too.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            rows(((ViewGroup) view).getChildAt(i), text, rows);
        }
    }

    /** Opens the overflow of the first video of the row that shows the text and taps an action. */
    private void action(String text, int button) {
        View row = row(text);
        // The buttons ending in _1 belong to the row's first video.
        row.findViewById(R.id.hqcp_overflow_button_1).performClick();
        // idle lets the overflow open before its action is clicked.
        harness.idle();
        row.findViewById(button).performClick();
        harness.frames();
    }

    /** Signs in, opens the album Sea and submits the name given in its header. */
    private void renameTheSeaAlbum(String name) throws Exception {
        signIn(open());
        go("Albums", "Sea");
        harness.waitFor("the albums", () -> row("Sea") != null);
        harness.tap(row("Sea"), "Sea");
        // Sea starts with 3 videos, and its header shows that count once the album is open.
        harness.waitFor("the album", () -> harness.texts().contains("3 videos"));
        harness.screen().findViewById(R.id.hqcp_playlist_management_action_edit).performClick();
        harness.frames();
        ((EditText) harness.screen().findViewById(R.id.hqcp_playlist_management_header_edit_name_edittext)).setText(name);
        // Okay submits the name; the callers check the outcome, because an empty name is refused.
        harness.screen().findViewById(R.id.hqcp_playlist_management_header_edit_okay).performClick();
    }

    /** Plays Paper Birds from the home tab; the player opens and the TV plays the video. */
    private VimeoPlayerActivity play() throws Exception {
        // the TV starts the video once the player shows (the phone sends it before opening the player)
        CountDownLatch shown = harness.hold("PROCESS_VIDEO");
        harness.tap("Paper Birds");
        VimeoPlayerActivity player = (VimeoPlayerActivity) harness.follow();
        shown.countDown();
        JSONObject played = harness.awaitCommand("PROCESS_VIDEO");
        // The command names VIMEO as its control and carries the video id 301 as a string in
        // params.
        assertEquals("VIMEO", played.getString("control"));
        assertEquals("301", played.getJSONObject("params").getString("id"));
        // Add a comment shows once the video's details page has loaded.
        harness.waitFor("the details", () -> harness.texts().contains("Add a comment"));
        return player;
    }

    /** Taps a shown text and waits for the screen of that title, showing a text of it. */
    private void opens(String tap, String title, String shows) {
        harness.tap(tap);
        // A screen's title is its first text, so this waits for the new screen rather than for a
        // list row that carries the same name.
        harness.waitFor(title, () -> harness.texts().get(0).equals(title) && harness.texts().contains(shows));
    }

    @Test
    public void browsesHomeChannelGroupCategoryAndUserScreens() {
        open();
        go("Channels", "Small Stages");
        go("Groups", "Field Recordings");
        // row picks the visible Groups row, whose texts include the subscriber count.
        assertTrue(AppHarness.textsOf(row("Field Recordings")).contains("2 subscribers"));
        opens("Field Recordings", "Field Recordings", "Music recorded where it happens.");
        go("Users", "Chidi Okafor");
        opens("Chidi Okafor", "Chidi Okafor", "Live sets and studio sessions.");
        // Back retraces the screens in the order they were opened: user, then group, then home.
        harness.back();
        harness.waitFor("the group", () -> harness.texts().get(0).equals("Field Recordings"));
        harness.back();
        harness.waitFor("home", () -> harness.texts().get(0).equals("Vimeo"));
        opens("Small Stages", "Small Stages", "Live music in small rooms.");
        harness.back();
        harness.waitFor("home", () -> harness.texts().get(0).equals("Vimeo"));
        // Music is a category on the home screen, and its page shows an Uploads text.
        opens("Music", "Music", "Uploads");
    }

    @Test
    public void searchesVimeo() {
        open();
        harness.search("harbour");
        harness.waitFor("the found video", () -> harness.texts().contains("Harbour at Dawn"));
        // One video found shows as 1 items.
        assertTrue(harness.texts().contains("1 items"));
        // The second search reuses the search screen, and the kind of result is then switched,
        // first to users and then to groups.
        harness.search("coast");
        searchFor(R.id.hqcp_search_select_type_users, "Ann Lindqvist");
        searchFor(R.id.hqcp_search_selected_type_groups, "Coastlines");
    }

    /** Picks the kind of result in the search header; waits for a result. */
    private void searchFor(int kind, String found) {
        // The container opens the kind picker, and the frame lets it show before a kind is picked.
        harness.screen().findViewById(R.id.hqcp_search_select_button_container).performClick();
        harness.frames();
        harness.screen().findViewById(kind).performClick();
        harness.waitFor(found, () -> row(found) != null);
    }

    @Test
    public void signsInAndShowsTheAccountsLists() {
        signIn(open());
        // Signing in also sets this preference flag.
        assertTrue(new PreferenceStore(harness.app).getBoolean("vimeo_indicate_has_logged_in", false));
        go("Albums", "Favourites");
        go("Watch later", "Studio Diary");
        go("Liked videos", "Old Town Walk");
        go("Following", "Chidi Okafor");
        go("Portfolios", "Coast");
    }

    @Test
    public void playsAVideoAndThePlayerControlsTheTv() throws Exception {
        open();
        VimeoPlayerActivity player = play();
        SeekBar seek = player.findViewById(R.id.hqcp_player_seek_bar);
        // The TV's VIMEO_READY sets the bar's maximum to 60 and shows the bar.
        harness.waitFor("the TV's VIMEO_READY", () -> seek.isShown() && seek.getMax() == 60);
        player.findViewById(R.id.hqcp_player_play_pause).performClick();
        harness.awaitCommand("PAUSE_VIDEO");
        player.findViewById(R.id.hqcp_player_play_pause).performClick();
        harness.awaitCommand("RESUME_VIDEO");
        harness.tv.post("VIMEO_CURRENT_TIME", new JSONObject().put("time", "42"));
        // The TV sends the time as the string "42", and the bar takes it as progress 42.
        harness.waitFor("the TV's time on the seek bar", () -> seek.getProgress() == 42);
        SeekBar.OnSeekBarChangeListener drag = Shadows.shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        seek.setProgress(30);
        // As in a finger drag, the change is reported with fromUser true between start and stop
        // tracking.
        drag.onProgressChanged(seek, 30, true);
        drag.onStopTrackingTouch(seek);
        assertEquals("30", harness.awaitCommand("SEEK_TO").getString("param"));
        // Right after the drag the time text shows 30 of 60 seconds as 00:30 / 1:00.
        assertTrue(harness.texts().contains("00:30 / 1:00"));
        harness.tap("Related");
        // Related lists other videos; Clay Kitchen is sent to the TV as id 304.
        harness.tap("Clay Kitchen");
        assertEquals("304", harness.awaitCommand("PROCESS_VIDEO").getJSONObject("params").getString("id"));
        // its first comment (it has none) shows
        harness.waitFor("its details", () -> harness.texts().contains("Stop motion breakfast."));
        RecyclerView details = harness.listIn(R.id.hqcp_fragment_recyclerview);
        // Item 1 of the details list is the comment prompt.
        harness.tap(harness.item(details, 1), "Add a comment");
        harness.waitFor("the comment form", () -> harness.texts().contains("Post"));
        ((EditText) player.findViewById(R.id.hqcp_fragment_add_comment_body)).setText("Lovely clay.");
        harness.tap("Post");
        // The posted comment shows in the details list.
        harness.waitFor("the first comment shown", () -> harness.row(details, "Lovely clay.") != null);
    }

    @Test
    public void thePlayerLikesFollowsAndComments() throws Exception {
        open();
        VimeoPlayerActivity player = play();
        player.findViewById(R.id.hqcp_player_video_header_like_video).performClick();
        // The like is checked in the API's /me/likes list, not on screen.
        harness.waitFor("the like kept", () -> holds("/me/likes", "Paper Birds"));
        harness.tap("Follow");
        harness.waitFor("the uploader followed", () -> holds("/me/following", "Bruno Costa"));
        // Once the uploader is followed, the button reads Unfollow.
        harness.waitFor("Unfollow", () -> harness.texts().contains("Unfollow"));
        RecyclerView page = harness.listIn(R.id.hqcp_fragment_recyclerview);
        // Item 4 of the details page holds an existing comment on Paper Birds.
        assertTrue(harness.items(page).get(4).contains("The fold at the end is lovely."));
        harness.tap(harness.item(page, 1), "Add a comment");
        harness.waitFor("the comment form", () -> harness.texts().contains("Post"));
        ((EditText) player.findViewById(R.id.hqcp_fragment_add_comment_body)).setText("Lovely birds.");
        harness.tap("Post");
        // The comment is checked among the comments of video 301, the one playing.
        harness.waitFor("the comment kept", () -> harness.vimeoGet("/videos/301/comments").toString().contains("Lovely birds."));
        // a comment in another script keeps its letters
        ((EditText) player.findViewById(R.id.hqcp_fragment_add_comment_body)).setText("Красивые птицы.");
        harness.tap("Post");
        harness.waitFor("the comment kept as written", () -> harness.vimeoGet("/videos/301/comments").toString().contains("Красивые птицы."));
    }

    @Test
    public void favouritesQueuesAndAddsToALocalPlaylist() {
        signIn(open());
        // Back leaves My account for home, where the Paper Birds row is.
        harness.back();
        action("Paper Birds", R.id.hqcp_favourite_1);
        // Favourites are read back from category 12.
        assertEquals("Paper Birds", RecordStore.getRecords(harness.app, (byte) 12, false)[0].displayName);
        action("Paper Birds", R.id.hqcp_add_to_queue_1);
        assertTrue(harness.texts().contains("1 in the queue"));
        assertEquals("Paper Birds", harness.app.copyQueue().get(0).displayName);
        action("Paper Birds", R.id.hqcp_add_to_playlist_1);
        // The add-to-playlist dialog has a Local playlists tab, which is chosen before creating
        // Evening.
        harness.tap("Local playlists");
        harness.frames();
        ((EditText) harness.screen().findViewById(R.id.add_to_local_playlist_new_name_edittext)).setText("Evening");
        harness.tap("Create");
        harness.frames();
        // The local playlist is read from category 20, as in VideoJobsTest.
        PlaylistStore.Playlist playlist = PlaylistStore.loadAll(harness.app, (byte) 20, false)[0];
        assertEquals("Evening", playlist.name);
        assertEquals("Paper Birds", playlist.entries[0].displayName);
    }

    @Test
    public void managesAlbumsAndWatchLater() throws Exception {
        renameTheSeaAlbum("Sea and shore");
        // The API now lists the album under its new name.
        harness.waitFor("the album renamed", () -> holds("/me/albums", "Sea and shore"));
        harness.waitFor("the header closed", () -> row("Islands") != null);
        row("Islands").findViewById(R.id.hqcp_section_remove_button).performClick();
        // Islands is checked out of album 801, the album just renamed from Sea.
        harness.waitFor("the video out of the album", () -> !holds("/me/albums/801/videos", "Islands"));
        harness.screen().findViewById(R.id.hqcp_playlist_management_action_delete).performClick();
        harness.frames();
        // cancelled, then asked again: the confirm bar shows on screen again
        View notice = harness.screen().findViewById(R.id.hqcp_fragment_remove_notice);
        harness.screen().findViewById(R.id.hqcp_fragment_remove_notice_cancel).performClick();
        harness.frames();
        harness.screen().findViewById(R.id.hqcp_playlist_management_action_delete).performClick();
        harness.frames();
        // The bar's bottom must lie within its parent, so after a cancel the bar still shows fully
        // on screen when it is asked for again.
        assertTrue(notice.getY() + notice.getHeight() <= ((View) notice.getParent()).getHeight());
        harness.screen().findViewById(R.id.hqcp_fragment_remove_notice_okay).performClick();
        harness.waitFor("the album deleted", () -> !holds("/me/albums", "Sea and shore"));
        // Favourites still has 2 videos, and no text reading exactly Sea remains on screen.
        harness.waitFor("the albums without it", () -> AppHarness.textsOf(row("Favourites")).contains("2 videos") && !harness.texts().contains("Sea"));
        harness.back();
        harness.waitFor("home", () -> harness.texts().get(0).equals("Vimeo"));
        action("Paper Birds", R.id.hqcp_add_to_playlist_1);
        // Favourites, album 802, is an existing album and takes the video.
        harness.tapItem(harness.list(R.id.add_to_remote_playlist_existing_list), "Favourites");
        harness.waitFor("the video in the album", () -> holds("/me/albums/802/videos", "Paper Birds"));
        action("Paper Birds", R.id.hqcp_add_to_playlist_1);
        harness.screen().findViewById(R.id.vimeo_albums_watch_later_container).performClick();
        harness.waitFor("the video in watch later", () -> holds("/me/watchlater", "Paper Birds"));
        action("Paper Birds", R.id.hqcp_add_to_playlist_1);
        // The entry for a new album is labelled New playlist.
        assertTrue(AppHarness.textsOf(harness.screen().findViewById(R.id.vimeo_albums_add_to_new_album_container)).contains("New playlist"));
        harness.screen().findViewById(R.id.vimeo_albums_add_to_new_album_container).performClick();
        harness.frames();
        ((EditText) harness.screen().findViewById(R.id.add_to_remote_playlist_new_name_edittext)).setText("Birds");
        harness.screen().findViewById(R.id.add_to_remote_playlist_new_add_button).performClick();
        // The API lists the new album as album 5000, holding the video.
        harness.waitFor("the new album with the video", () -> holds("/me/albums/5000/videos", "Paper Birds"));
        assertTrue(holds("/me/albums", "Birds"));

        // My account, opened again, shows the new album and the video in watch later
        harness.screen().findViewById(R.id.hqcp_top_account_button).performClick();
        go("Albums", "Birds");
        // Favourites now counts 3: its earlier 2 plus Paper Birds.
        harness.waitFor("the albums", () -> AppHarness.textsOf(row("Favourites")).contains("3 videos") && row("Birds") != null);
        go("Watch later", "Studio Diary");
        harness.waitFor("watch later", () -> row("Paper Birds") != null);

        // a video removed from an album counts once
        go("Albums", "Birds");
        harness.tap(row("Favourites"), "Favourites");
        harness.waitFor("the album", () -> row("Paper Birds") != null);
        row("Paper Birds").findViewById(R.id.hqcp_section_remove_button).performClick();
        harness.waitFor("the video out of the album", () -> !holds("/me/albums/802/videos", "Paper Birds"));
        harness.back();
        // Back on the albums, the count drops once, to 2, and no further.
        harness.waitFor("the count", () -> AppHarness.textsOf(row("Favourites")).contains("2 videos"));
    }

    @Test
    public void subscribesJoinsUnfollowsAndClearsLikesAndWatchLater() {
        signIn(open());
        go("Liked videos", "Old Town Walk");
        // Each list's remove button takes the item out through the API, and the waits check the
        // API list rather than the screen.
        row("Old Town Walk").findViewById(R.id.hqcp_section_remove_button).performClick();
        harness.waitFor("the like removed", () -> !holds("/me/likes", "Old Town Walk"));
        go("Watch later", "Studio Diary");
        row("Studio Diary").findViewById(R.id.hqcp_section_remove_button).performClick();
        harness.waitFor("the video out of watch later", () -> !holds("/me/watchlater", "Studio Diary"));
        go("Following", "Chidi Okafor");
        // Rows in Following have their own stop-following button.
        row("Chidi Okafor").findViewById(R.id.hqcp_stop_following_button).performClick();
        harness.waitFor("Chidi unfollowed", () -> !holds("/me/following", "Chidi Okafor"));
        harness.back();
        go("Channels", "Slow Travel");
        opens("Slow Travel", "Slow Travel", "Subscribe");
        // Subscribe is on the channel page that opens showed.
        harness.tap("Subscribe");
        harness.waitFor("the channel subscribed", () -> holds("/me/channels", "Slow Travel"));
        harness.back();
        go("Groups", "Field Recordings");
        opens("Field Recordings", "Field Recordings", "Join");
        harness.tap("Join");
        harness.waitFor("the group joined", () -> holds("/me/groups", "Field Recordings"));
    }

    @Test
    public void subscribingBeforeSigningInSignsInThenSubscribes() {
        open();
        go("Channels", "Slow Travel");
        opens("Slow Travel", "Slow Travel", "Subscribe");
        // Signed out, Subscribe first signs in and then subscribes, as the /me/channels check and
        // isVimeoActive show.
        harness.tap("Subscribe");
        harness.waitFor("the channel subscribed", () -> holds("/me/channels", "Slow Travel"));
        assertTrue(harness.app.isVimeoActive());
    }

    @Test
    public void withoutSigningInTheLikeWaitsForTheSignInAndAlbumsAreLocal() throws Exception {
        open();
        action("Paper Birds", R.id.hqcp_add_to_playlist_1);
        // Signed out, the add-to-playlist dialog offers the mixed local playlist but no Vimeo
        // albums.
        assertTrue(harness.texts().contains("Mixed playlist"));
        assertFalse(harness.texts().contains("Vimeo albums"));
        harness.back();
        VimeoPlayerActivity player = play();
        // Playing a video does not sign in.
        assertFalse(harness.app.isVimeoActive());
        player.findViewById(R.id.hqcp_player_video_header_like_video).performClick();
        // The like starts a sign-in and is kept once the sign-in ends.
        harness.waitFor("the like kept after the sign-in", () -> holds("/me/likes", "Paper Birds"));
        assertTrue(harness.app.isVimeoActive());
    }

    @Test
    public void refusedRequestsAndTheTvsErrorsShowErrors() throws Exception {
        renameTheSeaAlbum("");
        // An empty name is refused, and the generic processing error shows.
        harness.waitFor("the refusal", () -> harness.texts().contains(harness.app.getString(R.string.generic_processing_error)));
        // The album keeps the name Sea.
        assertTrue(holds("/me/albums", "Sea"));
        harness.back();
        // The two backs return to where play() can tap Paper Birds.
        harness.back();
        VimeoPlayerActivity player = play();
        // The TV's player error shows the youtube_error string and hides the seek bar.
        harness.tv.post("VIMEO_PLAYER_ERROR", new JSONObject().put("error", "100"));
        harness.waitFor("the TV's error", () -> harness.texts().contains(harness.app.getString(R.string.youtube_error)));
        assertFalse(player.findViewById(R.id.hqcp_player_seek_bar).isShown());
    }
}
