/*
 * Checks ChannelJsonCodec against a local YouTubeApiServer that answers Data API requests from a
 * JSON data file. Each test builds a request URL, fetches it into a FeedQuery or ApiResponse, and
 * asserts what the codec's parse methods make of the result. A fresh server is started before each
 * test and stopped after it, so no test sees another's writes. The api field holds the base URL,
 * ending in "/youtube/v3/", that every path is appended to.
 */
package com.brivevio.tvlink.youtube.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivevio.tvlink.hqcp.model.JsonMapper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.youtube.YouTubeApiServer;

@RunWith(RobolectricTestRunner.class)
public class ChannelJsonCodecTest {

    /**
     * The Robolectric application context, which parseVideos, parseBranding, parseActivities and
     * parseSubscriptions take as their first argument.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private YouTubeApiServer server;
    private String api;

    @Before
    public void startServer() throws Exception {
        // The data file path is relative, so it resolves against the working directory the tests
        // run in.
        server = new YouTubeApiServer(new File("stubs/standin/youtube/data.json"));
        // Port 0 lets the server take any free port; start returns the base address to build on,
        // so no port is hard-coded.
        api = server.start(0) + "/youtube/v3/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Appends "&key=test" to the path, so the path must already carry a query string after "?".
     * The response is read into a new FeedQuery.
     */
    private ChannelJsonCodec.FeedQuery get(String path) {
        return ChannelJsonCodec.request(api + path + "&key=test", new ChannelJsonCodec.FeedQuery());
    }

    @Test
    public void chartPagesFollowThePreviousPage() {
        ChannelJsonCodec.FeedPage first = ChannelJsonCodec.parseVideos(context,
                get("videos?part=snippet,contentDetails,statistics&chart=mostPopular&maxResults=2"), null, new String[] {"sn01"});
        assertEquals(2, first.items.length);
        assertEquals("sn01", first.items[0].videoId);
        assertEquals((byte) 3, first.items[0].type);
        assertEquals("8:44", first.items[0].duration);
        assertTrue(first.items[0].hasDetails);
        assertTrue(first.items[0].isFavourite);
        assertEquals("Space Notes", first.items[0].channelName);
        assertEquals("CA2", first.nextPageToken);

        // The first page is passed as the previous page, so its 2 items are kept in front of the 2
        // new ones: 4 in all, with sn01 still first. Favourites are null here.
        ChannelJsonCodec.FeedPage second = ChannelJsonCodec.parseVideos(context,
                get("videos?part=snippet,contentDetails,statistics&chart=mostPopular&maxResults=2&pageToken=" + first.nextPageToken),
                first, null);
        assertEquals(4, second.items.length);
        assertEquals("sn01", second.items[0].videoId);
        assertFalse(second.items[2].videoId.equals(second.items[0].videoId));
        assertFalse(second.failed);
    }

    @Test
    public void aRefusedRequestGivesAFailedPage() {
        // Without "&key=test" the server refuses the request. parseVideos then returns a page
        // marked failed with no items instead of throwing, and a null query fails the same way.
        ChannelJsonCodec.FeedQuery query = ChannelJsonCodec.request(api + "videos?part=snippet&chart=mostPopular",
                new ChannelJsonCodec.FeedQuery());
        ChannelJsonCodec.FeedPage page = ChannelJsonCodec.parseVideos(context, query, null, null);
        assertTrue(page.failed);
        assertEquals(0, page.items.length);
        assertTrue(ChannelJsonCodec.parseVideos(context, null, null, null).failed);
    }

    @Test
    public void searchResultsAreTypedByTheirKind() {
        // The channel id passed as a favourite is the one the loop expects to see marked as a
        // favourite.
        ChannelJsonCodec.FeedPage page = ChannelJsonCodec.parseSearch(get("search?part=id,snippet&q=kitchen&maxResults=20"),
                null, false, null, new String[] {"UCkitchencorner"}, null);
        boolean channel = false;
        for (ChannelJsonCodec.VideoItem item : page.items) {
            // Type codes as this loop asserts them: 1 is a channel, 3 a video, and any other item
            // must be a 2, a playlist carrying a playlistId.
            if (item.type == 1) {
                channel = true;
                assertEquals("UCkitchencorner", item.channelId);
                assertTrue(item.isFavourite);
            } else if (item.type == 3) {
                assertNotNull(item.videoId);
            } else {
                assertEquals((byte) 2, item.type);
                assertNotNull(item.playlistId);
            }
        }
        assertTrue(channel);
    }

    @Test
    public void threadsCarryTheirTopCommentAndRepliesTheirParent() {
        ChannelJsonCodec.FeedPage threads = ChannelJsonCodec.parseComments(
                get("commentThreads?part=snippet&videoId=sn01&textFormat=plainText&maxResults=20"), null);
        assertEquals(3, threads.comments.length);
        JsonMapper.Comment first = threads.comments[0];
        // A top-level thread comment carries its own id as its parentId.
        assertEquals(first.commentId, first.parentId);
        assertNotNull(first.authorName);
        assertNotNull(first.commentBody);
        assertTrue(first.canReply);

        ChannelJsonCodec.FeedPage replies = ChannelJsonCodec.parseComments(
                get("commentThreads?part=replies&id=Ugsn01a&textFormat=plainText"), null);
        assertEquals(2, replies.comments.length);
        assertEquals("Ugsn01a", replies.comments[0].parentId);
        assertEquals("Ugsn01a.r1", replies.comments[0].commentId);
    }

    @Test
    public void channelHomeReadsBrandingSectionsAndActivities() {
        ChannelJsonCodec.FeedQuery query = get("channels?part=snippet,brandingSettings,statistics&id=UCkitchencorner");
        // The channel id is put on the query by hand before parseBranding reads it.
        query.channelId = "UCkitchencorner";
        JsonMapper.ChannelInfo info = ChannelJsonCodec.parseBranding(context, query).items[0].account;
        assertEquals("UCkitchencorner", info.id);
        assertEquals("#d84315", info.profileColorRaw);
        assertTrue(info.showBrowseView);
        assertTrue(info.tabletBanner.endsWith("/banner/UCkitchencorner/1707.jpg"));

        JsonMapper.Section[] sections = ChannelJsonCodec.parseChannelSections(
                get("channelSections?part=snippet,contentDetails&channelId=UCspacenotes")).primaryItems;
        // Per the data, the first section is type 7, holding playlists, and the second is type 6,
        // holding two channels.
        assertEquals((byte) 7, sections[0].type);
        assertEquals("PLspacebeginners", sections[0].playlists[0]);
        assertEquals((byte) 6, sections[1].type);
        assertEquals(2, sections[1].channels.length);

        String activities = "activities?part=id,snippet,contentDetails&channelId=UCkitchencorner&maxResults=50";
        // The same activities response is parsed twice. Filter 0 keeps all 9 activities, while
        // filter 6 keeps the single one that adds kc02 to a playlist.
        ChannelJsonCodec.ActivityItem[] all = ChannelJsonCodec.parseActivities(context, get(activities), null, (byte) 0).activities;
        ChannelJsonCodec.ActivityItem[] added = ChannelJsonCodec.parseActivities(context, get(activities), null, (byte) 6).activities;
        assertEquals(1, added.length);
        assertEquals("PLkitchenbasics", added[0].playlistId);
        assertEquals("kc02", added[0].videoId);
        assertEquals(9, all.length);
        assertEquals((byte) 10, all[1].activityType);
        assertEquals((byte) 3, all[1].type);
        assertEquals("kc01", all[1].videoId);
    }

    @Test
    public void signedInWritesAndListsGoThroughTheToken() {
        // All three calls send the same token, so the playlist created here shows up in the
        // mine=true listing below.
        String token = "t1";
        ChannelJsonCodec.ApiResponse created = ChannelJsonCodec.requestInsert(api + "playlists?part=snippet,status",
                "{\"snippet\":{\"title\":\"Soups\"},\"status\":{\"privacyStatus\":\"unlisted\"}}", token);
        assertEquals(200, created.responseCode);
        ChannelJsonCodec.VideoItem playlist = ChannelJsonCodec.parseCreatedPlaylist(created);
        assertEquals("Soups", playlist.title);
        assertEquals((byte) 3, playlist.privacy);

        ChannelJsonCodec.ApiResponse mine = ChannelJsonCodec.execute(api + "playlists?part=id,snippet,status,contentDetails&mine=true&maxResults=50",
                new ChannelJsonCodec.ApiResponse(), token);
        ChannelJsonCodec.FeedPage page = ChannelJsonCodec.parsePlaylists(ChannelJsonCodec.parseFeedQuery(mine), null, null, true);
        // The new playlist comes back as the last item of the listing.
        assertEquals(playlist.playlistId, page.items[page.items.length - 1].playlistId);

        ChannelJsonCodec.FeedPage subscriptions = ChannelJsonCodec.parseSubscriptions(context, null, ChannelJsonCodec.parseFeedQuery(
                ChannelJsonCodec.execute(api + "subscriptions?part=id,snippet,contentDetails&mine=true", new ChannelJsonCodec.ApiResponse(), token)));
        assertTrue(subscriptions.items.length > 0);
        assertNotNull(subscriptions.items[0].subscriptionId);
        // The signed-in user's own channel id is not among the subscribed channels.
        assertFalse(subscriptions.items[0].channelId.equals("UCsamviewer"));
    }

    @Test
    public void aCachedQueryParsesLikeTheResponse() {
        ChannelJsonCodec.FeedQuery query = get("playlistItems?part=id,snippet,status&playlistId=PLkitchenbasics&maxResults=20");
        // type, playlistId and hasVideoDetails are set by hand so the toJson/fromJson round trip
        // can be checked to keep them.
        query.type = 4;
        query.playlistId = "PLkitchenbasics";
        query.hasVideoDetails = true;
        ChannelJsonCodec.FeedQuery restored = ChannelJsonCodec.fromJson(ChannelJsonCodec.toJson(query));
        assertEquals(4, restored.type);
        assertTrue(restored.hasVideoDetails);
        ChannelJsonCodec.FeedPage page = ChannelJsonCodec.parsePlaylistItems(restored, null, null, restored.playlistId);
        assertTrue(page.items.length > 0);
        assertNotNull(page.items[0].playlistItemId);
        assertEquals("PLkitchenbasics", page.items[0].playlistId);
        // Input that is not JSON makes fromJson return null instead of throwing.
        assertNull(ChannelJsonCodec.fromJson("not json"));
    }
}
