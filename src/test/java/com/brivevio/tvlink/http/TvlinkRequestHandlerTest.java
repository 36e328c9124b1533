/*
 * Starts a ServerHandle in comm mode with a listener that records each callback into events, then
 * plays a TV against it with StandInTv over HTTP. The TV searches for the phone, gets a
 * START_REVERSE through its status check, syncs its state, posts events and polls queued commands.
 * Events from a TV that has not synced are dropped, and a paused server still answers searches
 * without reporting them.
 */
package com.brivevio.tvlink.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brivevio.tvlink.connection.protocol.NetworkUtils;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.tv.StandInTv;

@RunWith(RobolectricTestRunner.class)
public class TvlinkRequestHandlerTest {

    /**
     * A CopyOnWriteArrayList can be read by the test while the server's threads add to it.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private ServerHandle server;
    private StandInTv tv;

    @Before
    public void startServer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ServerHandle(port, new UploadListener() {
            // Each callback records a different kind of element, so the element's type tells which
            // callback fired: a "code:text" string, an integer code, the tag, or the Intent.
            public void onMessage(int code, String text) { events.add(code + ":" + text); }
            public void onState(int code) { events.add(code); }
            public void onResult(int code, Object tag) { events.add(tag); }
            public void onIntent(Intent intent) { events.add(intent); }
        }, "APPUUID1", "comm");
        tv = new StandInTv("localhost", port);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void tvPairsAndExchangesCommandsAndEvents() throws Exception {
        JSONObject phone = new JSONObject(tv.search("tv-1", "samsung", "UE40 [TV]"));
        assertEquals("APPUUID1", phone.getString("uuid"));
        // The first search reports a found device as an Intent with event 1042, the model and a
        // host, and that host names this TV in the later calls.
        Intent found = (Intent) events.get(0);
        assertEquals(1042, found.getIntExtra("event", 0));
        assertEquals("UE40 [TV]", found.getStringExtra("model"));
        String host = found.getStringExtra("host");

        // Nothing is queued yet, so the status check returns an empty answer.
        assertEquals(0, tv.statusCheck().length());
        server.commHandler.updateHostState(host, new JSONObject().put("command", "START_REVERSE"));
        tv.awaitStartReverse(10);

        // Syncing with the default state ends in a DeviceInfo given to onResult, carrying the
        // channel count, source, volume and USB devices of defaultSynch.
        assertEquals("READY", tv.synch(StandInTv.defaultSynch()));
        NetworkUtils.DeviceInfo info = (NetworkUtils.DeviceInfo) events.get(events.size() - 1);
        assertEquals(host, info.reference);
        assertEquals(2, info.channelCount);
        assertEquals("0", info.currentSource);
        assertEquals(20, info.volume);
        assertEquals("sda", new org.json.JSONArray(info.usbDevices).getJSONObject(0).getString("model"));

        server.commHandler.queueCommand("{\"control\":\"VIDEO\",\"command\":\"PAUSE_VIDEO\"}");
        // a video whose length the TV doesn't know yet
        tv.post("VIDEO_READY", new JSONObject().put("totalTime", ""));
        tv.post("VIDEO_FINISHED", new JSONObject().put("id", "7"));
        List<JSONObject> commands = tv.poll();
        assertEquals("PAUSE_VIDEO", commands.get(0).getString("command"));
        // VIDEO_FINISHED with id 7 reaches onMessage as code 1007 with text "7". The empty
        // totalTime posted before it is accepted without an error.
        assertEquals("1007:7", events.get(events.size() - 1));
        // A command is handed out by one poll only, so the second poll finds the queue empty.
        assertTrue(tv.poll().isEmpty());
    }

    @Test
    public void eventsOfAnUnsyncedTvAreDropped() throws Exception {
        tv.post("VIDEO_FINISHED", new JSONObject().put("id", "7"));
        // Polling here only gives the server time to handle the post before events is checked.
        tv.poll();
        assertTrue(events.isEmpty());
    }

    @Test
    public void pausedServerAnswersSearchesWithoutReportingThem() throws Exception {
        server.commHandler.pause();
        // While paused, the search still gets the app's answer, marked TVL.
        assertEquals("TVL", new JSONObject(tv.search("tv-1", "samsung", "UE40")).getString("app"));
        assertTrue(events.isEmpty());
        server.commHandler.resume();
        tv.search("tv-1", "samsung", "UE40");
        assertFalse(events.isEmpty());
    }
}
