/*
 * Robolectric tests that drive the app's YouTube screens end to end through AppHarness: pairing
 * with a TV, browsing tabs, sections, search and channels, playing on the TV, signing in, and
 * editing playlists, subscriptions, ratings and comments. Each test starts with open(), and those
 * needing an account call signIn(), which seeds an Android account and runs the picker through
 * pickAccount(). Screens are checked by walking the shown view tree for RecyclerViews with a given
 * adapter class (listOf, shelf, find). The TV side is checked through the commands the harness
 * records and the events it posts. What the app wrote to the YouTube Data API is read back with
 * GETs against the base URL kept in preferences, so assertions compare server state and not only
 * the screen.
 */
package com.brivevio.tvlink.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.brivevio.tvlink.AppHarness;
import com.brivevio.tvlink.R;
import com.brivevio.tvlink.favorites.PlaylistStore;
import com.brivevio.tvlink.favorites.RecordStore;
import com.brivevio.tvlink.home.HomeActivity;
import com.brivevio.tvlink.hqcp.adapters.AddToPlaylistAdapter;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.youtube.adapter.ManagementAdapter;
import com.brivevio.tvlink.youtube.adapter.SearchAdapter;
import com.brivevio.tvlink.youtube.loader.PlaylistListAdapter;
import com.brivevio.tvlink.youtube.loader.ShelfAdapter;
import com.brivevio.tvlink.youtube.loader.SubscriptionAdapter;
import com.brivevio.tvlink.youtube.loader.VideoAdapter;
import com.brivevio.tvlink.youtube.player.YouTubePlayerActivity;
import com.brivevio.tvlink.youtube.player.adapters.YoutubeCommentsAdapter;
import com.brivevio.tvlink.youtube.player.adapters.YoutubeResultAdapter;
import com.google.android.gms.common.AccountPicker;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class YouTubeJobsTest {

    /**
     * A fresh harness per test, so accounts, playlists, subscriptions and counts changed by one
     * test do not carry into the next; the tests' expected counts rely on starting from the same
     * data.
     */
    @Rule public final AppHarness harness = new AppHarness();

    /** Pairs and opens YouTube from the drawer; its Home tab shows the chart. */
    private void open() {
        harness.pair();
        harness.tapItem(harness.openDrawer(), "YouTube");
        harness.follow();
        // Waiting for a known video title makes sure the Home tab's content has loaded, not just
        // that the screen opened.
        harness.waitFor("the home tab", () -> harness.texts().contains("How far away is the Moon?"));
    }

    /** The titles of the shown section or search list that holds a title. */
    private List<String> shelf(String title) {
        // The list is filled inside the waitFor lambda and returned afterwards, which is why it is
        // a final local that is mutated rather than reassigned.
        List<String> titles = new ArrayList<>();
        harness.waitFor("a list with " + title, () -> {
            // Cleared on each retry so titles from a failed attempt never pile up across polls.
            titles.clear();
            shelves(harness.screen().getWindow().getDecorView(), title, titles);
            return !titles.isEmpty();
        });
        return titles;
    }

    /**
     * Depth-first walk of the view tree that fills titles from the first shown ShelfAdapter list
     * containing the title; hidden lists such as those of other tabs are skipped by isShown.
     */
    private void shelves(View view, String title, List<String> titles) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof ShelfAdapter && view.isShown()) {
            List<String> found = new ArrayList<>();
            for (List<String> item : harness.items((RecyclerView) view)) {
                // Index 1 of each row's texts is the one the assertions treat as the title, e.g.
                // "Trail shoes compared" in the Sports section.
                found.add(item.get(1));
            }
            // The isEmpty check keeps only the first matching list, so a second shown list holding
            // the same title cannot append its rows.
            if (titles.isEmpty() && found.contains(title)) {
                titles.addAll(found);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shelves(((ViewGroup) view).getChildAt(i), title, titles);
            }
        }
    }

    @Test
    public void browsesTheHomeTabsASectionSearchAndAChannel() {
        open();
        RecyclerView home = harness.list(R.id.hqcp_fragment_recyclerview);
        // The Home tab's first three rows are channel rows in this order, with the channel name as
        // each row's first text.
        assertEquals(Arrays.asList("Space Notes", "Kitchen Corner", "Trail Runner"),
                Arrays.asList(harness.items(home).get(0).get(0), harness.items(home).get(1).get(0), harness.items(home).get(2).get(0)));
        assertTrue(harness.items(home).get(0).contains("How far away is the Moon?"));

        harness.tap("Categories");
        // Lets the tab switch settle before the list is looked up, so the lookup finds the
        // Categories list and not the Home one.
        harness.frames();
        RecyclerView categories = harness.list(R.id.hqcp_fragment_recyclerview);
        // Waiting for a video inside the Sports row makes sure the row is populated before its
        // header is tapped.
        harness.waitFor("the Sports row", () -> AppHarness.textsOf(harness.row(categories, "Sports")).contains("Trail shoes compared"));
        harness.tapItem(categories, "Sports");
        harness.frames();
        assertEquals(Arrays.asList("My first mountain race", "Trail shoes compared", "Downhill running technique",
                "Running in the snow", "Hill repeats workout", "Valley ultra: the full broadcast"), shelf("Trail shoes compared").subList(0, 6));
        harness.back();

        harness.search("moon");
        // A search for "moon" is expected to return exactly one result, so the whole list is
        // compared.
        assertEquals(Arrays.asList("How far away is the Moon?"), shelf("How far away is the Moon?"));
        harness.back();

        harness.tap("Channels");
        harness.frames();
        // a guide category's header opens its channels
        RecyclerView channels = harness.list(R.id.hqcp_fragment_recyclerview);
        harness.waitFor("the Science row", () -> AppHarness.textsOf(harness.row(channels, "Science")).contains("Space Notes"));
        harness.tapItem(channels, "Science");
        // The Science category opens a list of exactly one channel row, name plus formatted
        // subscriber count.
        harness.waitFor("the category's channels", () -> harness.items(harness.list(R.id.hqcp_fragment_recyclerview))
                .equals(Arrays.asList(Arrays.asList("Space Notes", "96,100 subscribers"))));
        harness.back();
        harness.tapItem(harness.list(R.id.hqcp_fragment_recyclerview), "Kitchen Corner");
        // The channel screen shows its header, description, a comment and two playlist counts ("9
        // videos", "8 videos"), so all of its tabs have loaded.
        harness.waitFor("the channel's tabs", () -> harness.texts().containsAll(Arrays.asList("Subscribe", "Kitchen basics",
                "Everyday cooking: quick dinners, baking and kitchen basics.", "Please do a video on soups from around the world.",
                "9 videos", "8 videos")));

        // a channel of a channel's featured-channels section opens that channel
        harness.back();
        harness.tapItem(harness.list(R.id.hqcp_fragment_recyclerview), "Space Notes");
        // The PlaylistListAdapter list holds the channel's sections; "Friends" is the section
        // whose rows are other channels.
        RecyclerView sections = listOf(PlaylistListAdapter.class);
        harness.waitFor("the featured channels", () -> AppHarness.textsOf(harness.row(sections, "Friends")).contains("Trail Runner"));
        harness.tap(harness.row(sections, "Friends"), "Trail Runner");
        harness.waitFor("the channel", () -> harness.texts().contains("Running in the hills: races, training and gear, some of it live."));
    }

    /** Plays a video of the Home tab: the TV starts it once the player shows (the phone sends it first). */
    private Activity play(String title) throws Exception {
        // The latch from hold keeps the PROCESS_VIDEO exchange pending until countDown, which runs
        // only after follow returns the player, so the TV's reply finds the player screen open.
        CountDownLatch shown = harness.hold("PROCESS_VIDEO");
        harness.tapItem(harness.list(R.id.hqcp_fragment_recyclerview), title);
        Activity player = harness.follow();
        // Confirms the tap opened the player and not another screen before the held command is
        // released.
        assertTrue(player instanceof YouTubePlayerActivity);
        shown.countDown();
        return player;
    }

    @Test
    public void playsOnTheTvWithDetailsCommentsRepliesAndRelated() throws Exception {
        open();
        Activity player = play("How far away is the Moon?");
        // The command's params carry the video id; "sn01" is the id of the Moon video.
        assertEquals("sn01", harness.awaitCommand("PROCESS_VIDEO").getJSONObject("params").getString("id"));
        // the TV's YOUTUBE_READY gives the seek bar the video's length
        SeekBar seek = player.findViewById(R.id.hqcp_player_seek_bar);
        // A max of 60 comes only from the TV's ready event, so this shows the event reached the
        // seek bar.
        harness.waitFor("the TV's player ready", () -> seek.isShown() && seek.getMax() == 60);
        // a touch on the thumb without a move seeks to where the TV's time put it
        harness.tv.post("YOUTUBE_CURRENT_TIME", new JSONObject().put("time", "20"));
        // Posting time 20 moves the bar to 20 without any user input.
        harness.waitFor("the TV's time", () -> seek.getProgress() == 20);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seek).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seek);
        listener.onStopTrackingTouch(seek);
        // Start and stop tracking with no progress change sends the bar's current value, here the
        // 20 set by the TV.
        assertEquals("20", harness.awaitCommand("SEEK_TO").getString("param"));

        player.findViewById(R.id.hqcp_player_play_pause).performClick();
        // The play/pause button toggles: a first click pauses, a second one resumes.
        harness.awaitCommand("PAUSE_VIDEO");
        player.findViewById(R.id.hqcp_player_play_pause).performClick();
        harness.awaitCommand("RESUME_VIDEO");
        listener.onStartTrackingTouch(seek);
        seek.setProgress(42);
        // fromUser is true, as for a real drag; the stop below then sends 42.
        listener.onProgressChanged(seek, 42, true);
        listener.onStopTrackingTouch(seek);
        assertEquals("42", harness.awaitCommand("SEEK_TO").getString("param"));

        RecyclerView comments = listOf(YoutubeCommentsAdapter.class);
        // Five rows: the first holds the video details and the fifth is a comment with a Replies
        // link.
        harness.waitFor("the comments", () -> harness.items(comments).size() == 5);
        List<List<String>> shown = harness.items(comments);
        // The details row gives title, views, date, subscribe label and channel name.
        assertEquals(Arrays.asList("How far away is the Moon?", "2,310,000 views", "10 May 2024", "Subscribe", "Space Notes"), shown.get(0));
        assertEquals(Arrays.asList("Mia Ortega", "10 May 2024", "I never knew a mirror was left up there!", "Replies"), shown.get(4));
        harness.tap(harness.row(comments, "Mia Ortega"), "Replies");
        harness.waitFor("the replies", () -> harness.texts().containsAll(Arrays.asList(
                "Several of them, in fact. Thanks for watching!", "You can bounce a laser off them from a big telescope.")));
        // The related list's first row: duration, title, channel and views.
        assertEquals(Arrays.asList("13:02", "A year on Mars", "Space Notes", "1,770,000 views"), harness.items(listOf(YoutubeResultAdapter.class)).get(0));
        harness.tapItem(listOf(YoutubeResultAdapter.class), "A year on Mars");
        // Tapping a related video sends a second PROCESS_VIDEO, this time for "sn02"; no hold is
        // needed since the player is already shown.
        assertEquals("sn02", harness.awaitCommand("PROCESS_VIDEO").getJSONObject("params").getString("id"));
    }

    /** Signs in from the account button: the Google account picker hands back the phone's account. */
    private void signIn() {
        // A Google-type account in the shadow AccountManager gives the picker an account to hand
        // back.
        shadowOf(AccountManager.get(harness.app)).addAccount(new Account("sam.viewer@example.com", "com.google"));
        harness.screen().findViewById(R.id.hqcp_top_account_button).performClick();
        pickAccount();
        // "Sign out" shows only on the signed-in account screen, so its text marks the sign-in as
        // done.
        harness.waitFor("the account screen", () -> harness.texts().contains("Sign out"));
    }

    /** Runs the account picker the front screen started, as Android would, and hands its result back. */
    private void pickAccount() {
        // The intent the front screen started for a result, so its result can be routed back to
        // that screen.
        ShadowActivity.IntentForResult picking = shadowOf(harness.screen()).getNextStartedActivityForResult();
        Intent started = shadowOf(harness.app).peekNextStartedActivity();
        // The same start is also queued on the application; it is taken off when the actions
        // match, so later checks of started activities do not meet the picker.
        if (started != null && picking.intent.getAction().equals(started.getAction())) {
            shadowOf(harness.app).getNextStartedActivity();
        }
        // A copy of the intent is given to the picker, which setup takes through its start-up so
        // it sets its result code and data.
        Activity picker = Robolectric.buildActivity(AccountPicker.class, new Intent(picking.intent)).setup().get();
        // receiveResult delivers the picker's result to the screen that asked, as Android would on
        // the picker finishing.
        shadowOf(harness.screen()).receiveResult(picking.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** What the YouTube stand-in keeps: a GET of the Data API as the signed-in user. */
    private JSONArray api(String path) {
        try {
            // The base URL is the one the app itself reads from preferences; with no key it falls
            // back to "" and the URL is just the path.
            URL url = new URL(new PreferenceStore(harness.app).getString("youtube_api_base", "") + "/youtube/v3/" + path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Authorization", "Bearer test");
            // try-with-resources closes the stream once the body is read; only the "items" array
            // of the reply is returned.
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("items");
            }
        } catch (IOException | JSONException e) {
            // IO and JSON failures become an AssertionError because api is called inside waitFor
            // lambdas, where checked exceptions cannot escape, and the test should fail with the
            // cause.
            throw new AssertionError(e);
        }
    }

    /** The titles of the signed-in user's playlists the stand-in keeps. */
    private List<String> myPlaylists() throws Exception {
        List<String> titles = new ArrayList<>();
        // maxResults=50 asks for one page large enough for the few playlists these tests create.
        JSONArray items = api("playlists?part=snippet&mine=true&maxResults=50");
        for (int i = 0; i < items.length(); i++) {
            titles.add(items.getJSONObject(i).getJSONObject("snippet").getString("title"));
        }
        return titles;
    }

    @Test
    public void signsInShowsTheFeedsAndEditsRemovesFromAndDeletesAPlaylist() throws Exception {
        open();
        signIn();
        assertEquals("sam.viewer@example.com", new PreferenceStore(harness.app).getString("current_user_email", null));
        harness.waitFor("the account's feeds", () -> harness.items(listOf(VideoAdapter.class)).size() > 1
                && harness.items(listOf(SubscriptionAdapter.class)).size() == 2 && harness.items(listOf(SearchAdapter.class)).size() == 2);
        // Row 0 of the activity list is the account header, not a feed item.
        assertEquals(Arrays.asList("Sign out", "Sam Viewer", "sam.viewer@example.com"), harness.items(listOf(VideoAdapter.class)).get(0));
        assertEquals(Arrays.asList("Space Notes added Meteor shower live", "Watching the meteor shower together."),
                harness.items(listOf(VideoAdapter.class)).get(1));
        // The two subscribed channels with their video counts, in this order.
        assertEquals(Arrays.asList(Arrays.asList("Kitchen Corner", "8 videos"), Arrays.asList("Space Notes", "9 videos")),
                harness.items(listOf(SubscriptionAdapter.class)));
        assertEquals(Arrays.asList(Arrays.asList("Favourites", "3 videos"), Arrays.asList("For the weekend", "2 videos")),
                harness.items(listOf(SearchAdapter.class)));

        harness.tap("Playlists");
        harness.tap("For the weekend");
        // Three rows for a playlist of two videos ("2 videos" above), so one row is not a video.
        harness.waitFor("the playlist's videos", () -> harness.items(listOf(ManagementAdapter.class)).size() == 3);
        harness.screen().findViewById(R.id.hqcp_playlist_management_action_edit).performClick();
        ((EditText) harness.screen().findViewById(R.id.hqcp_playlist_management_header_edit_name_edittext)).setText("Weekend films");
        harness.screen().findViewById(R.id.hqcp_playlist_management_header_edit_okay).performClick();
        // The rename is confirmed on screen by a message with the new name, then checked on the
        // server below.
        harness.waitFor("the renamed playlist", () -> harness.texts().contains("Weekend films updated"));
        assertEquals(Arrays.asList("Favourites", "Weekend films"), myPlaylists());

        harness.row(listOf(ManagementAdapter.class), "My first mountain race").findViewById(R.id.hqcp_section_remove_button).performClick();
        // Removing one video takes the list from 3 rows to 2.
        harness.waitFor("the item removed", () -> harness.items(listOf(ManagementAdapter.class)).size() == 2);
        // The server is polled separately since the screen may update before the removal request
        // completes; one of the two items remains.
        harness.waitFor("the stand-in's playlist", () -> api("playlistItems?part=snippet&playlistId=PLsamlater").length() == 1);
        harness.back();
        // After Back the playlists list shows the new count, 2 minus 1 gives "1 videos".
        harness.waitFor("the count", () -> harness.items(listOf(SearchAdapter.class)).contains(Arrays.asList("Weekend films", "1 videos")));
        harness.tap("Weekend films");
        harness.waitFor("the playlist's videos", () -> harness.items(listOf(ManagementAdapter.class)).size() == 2);

        harness.screen().findViewById(R.id.hqcp_playlist_management_action_delete).performClick();
        // Deleting asks for confirmation; "OK" is the dialog's button.
        harness.tap("OK");
        harness.waitFor("the playlist deleted", () -> harness.texts().contains("Weekend films removed from your playlists"));
        // The server keeps only the other playlist once the delete finishes.
        assertEquals(Arrays.asList("Favourites"), myPlaylists());
        harness.waitFor("the list without it", () -> harness.items(listOf(SearchAdapter.class)).equals(Arrays.asList(Arrays.asList("Favourites", "3 videos"))));
    }

    /** Taps an action of the n-th (1..3) video of the Home tab's first row (Space Notes) after opening its overflow. */
    private void action(int n, String button) {
        // Lets pending frames run so the Home row is laid out before its buttons are looked up.
        harness.frames();
        // Item 0 of the Home list is the Space Notes row, whose n-th video is the target.
        View row = harness.item(harness.list(R.id.hqcp_fragment_recyclerview), 0);
        // Ids are built by name at runtime: action(2, "hqcp_favourite") clicks
        // hqcp_overflow_button_2, then hqcp_favourite_2.
        row.findViewById(id("hqcp_overflow_button_" + n)).performClick();
        row.findViewById(id(button + "_" + n)).performClick();
        // Lets the click's work run before the caller checks the result.
        harness.frames();
    }

    private int id(String name) {
        // getIdentifier looks the id up by name in the app's package and gives 0 when no such id
        // exists.
        return harness.app.getResources().getIdentifier(name, "id", harness.app.getPackageName());
    }

    /** The ids of a playlist's videos the stand-in keeps. */
    private List<String> videosOf(String playlistId) throws JSONException {
        List<String> ids = new ArrayList<>();
        JSONArray items = api("playlistItems?part=snippet&maxResults=50&playlistId=" + playlistId);
        for (int i = 0; i < items.length(); i++) {
            // Each playlist item points at its video through snippet.resourceId.videoId.
            ids.add(items.getJSONObject(i).getJSONObject("snippet").getJSONObject("resourceId").getString("videoId"));
        }
        return ids;
    }

    @Test
    public void keepsAVideoAsFavouriteInTheQueueAndInLocalAndYouTubePlaylists() throws Exception {
        open();
        action(2, "hqcp_favourite");
        // The favourite is saved locally as exactly one record; the wait covers the write
        // finishing after the click.
        harness.waitFor("the favourite kept", () -> RecordStore.getRecords(harness.app, (byte) 7, false).length == 1);
        assertEquals("sn01", RecordStore.getRecords(harness.app, (byte) 7, false)[0].path);
        action(2, "hqcp_add_to_queue");
        // The queue count shows on screen, and the queue's first entry is the same video id.
        harness.waitFor("the queue", () -> harness.texts().contains("1 in the queue"));
        assertEquals("sn01", harness.app.copyQueue().get(0).path);

        // signed out, the add-to-playlist panel has the local tab only
        action(2, "hqcp_add_to_playlist");
        ((EditText) harness.screen().findViewById(R.id.add_to_local_playlist_new_name_edittext)).setText("Space");
        harness.tap("Create");
        harness.waitFor("the local playlist", () -> harness.texts().contains("How far away is the Moon? added to Space"));
        // The new local playlist's first entry is the video that was added.
        assertEquals("sn01", PlaylistStore.loadAll(harness.app, (byte) 20, false)[0].entries[0].path);

        signIn();
        // Back leaves the account screen signIn ended on, so the Home row is reachable again.
        harness.back();
        action(2, "hqcp_add_to_playlist");
        harness.tapItem(listOf(AddToPlaylistAdapter.class), "For the weekend");
        harness.waitFor("the video added", () -> harness.texts().contains("How far away is the Moon? added to For the weekend"));
        // The video is appended after the playlist's two existing videos.
        assertEquals(Arrays.asList("tr01", "sn06", "sn01"), videosOf("PLsamlater"));

        action(3, "hqcp_add_to_playlist");
        // From the remote tab, "Add to New playlist" opens the form for a new YouTube playlist.
        harness.tapItem(listOf(AddToPlaylistAdapter.class), "Add to New playlist");
        ((EditText) harness.screen().findViewById(R.id.add_to_remote_playlist_new_name_edittext)).setText("Planets");
        harness.screen().findViewById(R.id.add_to_remote_playlist_new_add_button).performClick();
        harness.waitFor("the new playlist", () -> harness.texts().contains("A year on Mars added to Planets"));
        assertEquals(Arrays.asList("Favourites", "For the weekend", "Planets"), myPlaylists());
        // The third of the user's playlists is the new one, "Planets", and it holds only the video
        // it was made with.
        assertEquals(Arrays.asList("sn02"), videosOf(api("playlists?part=snippet&mine=true").getJSONObject(2).getString("id")));

        action(2, "hqcp_add_to_playlist");
        harness.screen().findViewById(R.id.hqcp_add_to_playlist_close).performClick();
        // Lets the panel's close run before Back is pressed.
        harness.frames();
        assertTrue(harness.back() instanceof HomeActivity); // the panel closed, so Back leaves YouTube
    }

    /** What the stand-in keeps of a resource: a field (a.b.c) of the first item a GET gives. */
    private String kept(String path, String field) {
        // A dotted field walks nested objects: for "statistics.likeCount" the loop enters
        // "statistics", then the last part is read with optString, which gives "" when it is
        // absent.
        JSONObject item = api(path).optJSONObject(0);
        String[] parts = field.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            item = item.optJSONObject(parts[i]);
        }
        return item.optString(parts[parts.length - 1]);
    }

    /** The channels the signed-in user subscribes to, as the stand-in keeps them. */
    private List<String> subscriptions() {
        List<String> ids = new ArrayList<>();
        JSONArray items = api("subscriptions?part=snippet&mine=true");
        for (int i = 0; i < items.length(); i++) {
            // Each subscription names its channel through snippet.resourceId.channelId.
            ids.add(items.optJSONObject(i).optJSONObject("snippet").optJSONObject("resourceId").optString("channelId"));
        }
        return ids;
    }

    @Test
    public void likesDislikesUnsubscribesAndCommentsFromThePlayer() throws Exception {
        open();
        signIn();
        // Returns from the account screen to the Home tab, where play() taps the video.
        harness.back();
        Activity player = play("How far away is the Moon?");
        RecyclerView comments = listOf(YoutubeCommentsAdapter.class);
        // Signed in and subscribed to Space Notes, the details row offers Unsubscribe; waiting for
        // it shows the account state reached the player.
        harness.waitFor("the details", () -> AppHarness.textsOf(harness.item(comments, 0)).contains("Unsubscribe"));
        harness.item(comments, 0).findViewById(R.id.hqcp_player_video_header_like_video).performClick();
        // One like raises the server's likeCount to 61001.
        harness.waitFor("the like", () -> kept("videos?part=statistics&id=sn01", "statistics.likeCount").equals("61001"));
        harness.item(comments, 0).findViewById(R.id.hqcp_player_video_header_dislike_video).performClick();
        harness.waitFor("the dislike", () -> kept("videos?part=statistics&id=sn01", "statistics.dislikeCount").equals("1526"));
        // The dislike also undoes the like, so likeCount is back to 61000 while dislikeCount has
        // become 1526.
        assertEquals("61000", kept("videos?part=statistics&id=sn01", "statistics.likeCount"));

        harness.item(comments, 0).findViewById(R.id.hqcp_player_video_header_subscribe_toggle_container).performClick();
        // Unsubscribing from Space Notes leaves only the Kitchen Corner subscription.
        harness.waitFor("unsubscribed", () -> subscriptions().equals(Arrays.asList("UCkitchencorner")));
        // The toggle's label flips, so a second click subscribes again.
        harness.waitFor("the subscribe button", () -> AppHarness.textsOf(harness.item(comments, 0)).contains("Subscribe"));
        harness.item(comments, 0).findViewById(R.id.hqcp_player_video_header_subscribe_toggle_container).performClick();
        harness.waitFor("subscribed", () -> subscriptions().contains("UCspacenotes"));

        // Row 1 of the comments list holds the "Add a comment" entry.
        harness.tap(harness.item(comments, 1), "Add a comment");
        ((EditText) player.findViewById(R.id.hqcp_fragment_add_comment_body)).setText("Lovely film");
        player.findViewById(R.id.hqcp_fragment_add_comment_post_button).performClick();
        // The comment is checked on the server as the first thread of the video, with the
        // signed-in user as its author.
        harness.waitFor("the comment", () -> kept("commentThreads?part=snippet&videoId=sn01", "snippet.topLevelComment.snippet.textOriginal").equals("Lovely film"));
        assertEquals("Sam Viewer", kept("commentThreads?part=snippet&videoId=sn01", "snippet.topLevelComment.snippet.authorDisplayName"));
    }

    @Test
    public void unsubscribesFromAndCommentsOnAChannel() throws Exception {
        open();
        signIn();
        harness.back();
        harness.tap("Channels");
        harness.frames();
        harness.tapItem(harness.list(R.id.hqcp_fragment_recyclerview), "Kitchen Corner");
        harness.waitFor("the channel", () -> harness.texts().containsAll(Arrays.asList("Unsubscribe", "Add a comment")));
        harness.tap("Unsubscribe");
        // The on-screen message confirms the unsubscribe, and the server then keeps only the other
        // subscription.
        harness.waitFor("unsubscribed", () -> harness.texts().contains("Unsubscribed from Kitchen Corner"));
        assertEquals(Arrays.asList("UCspacenotes"), subscriptions());

        harness.tap("Add a comment");
        ((EditText) harness.screen().findViewById(R.id.hqcp_fragment_add_comment_body)).setText("More soups please");
        harness.screen().findViewById(R.id.hqcp_fragment_add_comment_post_button).performClick();
        // A channel comment is posted to the channel's threads, read back by channelId.
        harness.waitFor("the comment", () -> kept("commentThreads?part=snippet&channelId=UCkitchencorner",
                "snippet.topLevelComment.snippet.textOriginal").equals("More soups please"));
    }

    @Test
    public void theTvsEndAndErrorShowInThePlayer() throws Exception {
        open();
        Activity player = play("How far away is the Moon?");
        // The PROCESS_VIDEO of play() must be received before the TV's end and error are sent.
        harness.awaitCommand("PROCESS_VIDEO");
        harness.waitFor("the TV's player ready", () -> player.findViewById(R.id.hqcp_player_seek_bar).isShown());
        // one video played alone: at its end nothing follows and the seek bar goes
        harness.tv.finish();
        // The bar hides at the end, since no other video follows a single one.
        harness.waitFor("the end", () -> !player.findViewById(R.id.hqcp_player_seek_bar).isShown());
        // An error event from the TV shows the app's own youtube_error text, whatever the code
        // sent.
        harness.tv.post("YOUTUBE_PLAYER_ERROR", new JSONObject().put("error", "150"));
        harness.waitFor("the error", () -> harness.texts().contains(harness.app.getString(R.string.youtube_error)));
        // No further PROCESS_VIDEO reached the TV, so neither the end nor the error started
        // another video.
        assertTrue(harness.received.stream().noneMatch(command -> command.optString("command").equals("PROCESS_VIDEO")));
    }

    @Test
    public void signingOutForgetsTheAccountAndASubscribeSignsInFirst() throws Exception {
        open();
        signIn();
        harness.tap("Sign out");
        harness.frames();
        // Sign out removes the email key outright rather than leaving an empty value.
        assertFalse(new PreferenceStore(harness.app).contains("current_user_email"));

        RecyclerView home = harness.list(R.id.hqcp_fragment_recyclerview);
        harness.waitFor("the Trail Runner row", () -> AppHarness.textsOf(harness.row(home, "Trail Runner")).contains("Trail shoes compared"));
        harness.tapItem(home, "Trail Runner");
        harness.waitFor("the channel", () -> harness.texts().contains("Subscribe"));
        // Subscribe while signed out starts the account picker first.
        harness.tap("Subscribe");
        pickAccount();
        // The subscription is sent only after the picker's result signs the user in.
        harness.waitFor("subscribed after signing in", () -> subscriptions().contains("UCtrailrunner"));
    }

    @Test
    public void aFurtherFeedPageThatFailsKeepsTheShownOne() throws Exception {
        open();
        // with Trail Runner too, the account's 26 activities give a first page of 20 and a loading row
        HttpURLConnection subscribe = (HttpURLConnection) new URL(new PreferenceStore(harness.app).getString("youtube_api_base", "")
                + "/youtube/v3/subscriptions?part=snippet").openConnection();
        // A direct POST to the server adds the Trail Runner subscription before sign-in;
        // setDoOutput is needed to write the body.
        subscribe.setRequestMethod("POST");
        subscribe.setDoOutput(true);
        subscribe.setRequestProperty("Authorization", "Bearer test");
        subscribe.getOutputStream().write("{\"snippet\":{\"resourceId\":{\"channelId\":\"UCtrailrunner\"}}}".getBytes(StandardCharsets.UTF_8));
        // The 200 check confirms the setup took, so the page counts below depend on it.
        assertEquals(200, subscribe.getResponseCode());
        signIn();
        RecyclerView feed = listOf(VideoAdapter.class);
        // 22 rows: the account header, a first page of 20 activities and a loading row.
        harness.waitFor("the first page", () -> feed.getAdapter().getItemCount() == 22);
        // Stopping the server makes the request for the next page fail.
        harness.youtube.stop();
        // Scrolling to the loading row at index 21 asks for the next page.
        feed.scrollToPosition(21);
        // The failed page removes only the loading row: 22 minus 1 is 21, so the header and the 20
        // shown activities stay.
        harness.waitFor("the loading row gone", () -> feed.getAdapter().getItemCount() == 21);
    }

    /** The shown list whose adapter is of this class. */
    private RecyclerView listOf(Class<?> adapter) {
        // A one-element array carries the result out of the lambda, which cannot assign a local
        // variable.
        RecyclerView[] found = new RecyclerView[1];
        // find is re-run on each poll, so the list is found once its screen or tab is shown.
        harness.waitFor("a list of " + adapter.getSimpleName(), () -> (found[0] = find(harness.screen().getWindow().getDecorView(), adapter)) != null);
        return found[0];
    }

    private static RecyclerView find(View view, Class<?> adapter) {
        // isInstance also matches subclasses of the adapter class; isShown skips lists that are
        // attached but hidden.
        if (view instanceof RecyclerView && adapter.isInstance(((RecyclerView) view).getAdapter()) && view.isShown()) {
            return (RecyclerView) view;
        }
        // The ViewGroup check sits in the loop condition, so a leaf view skips the loop and gives
        // null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = find(((ViewGroup) view).getChildAt(i), adapter);
            // The first match in depth-first order wins; a later shown list of the same class is
            // not reached.
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
