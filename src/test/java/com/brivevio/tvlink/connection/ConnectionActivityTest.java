/*
 * Covers pairing with the TV and losing the link on ConnectionActivity, with the harness playing
 * the TV. A successful pairing leads to Home and finishes the connection screen. Back during
 * pairing, a TV cancel, an outdated protocol, a forced shutdown, a user disconnect and lost Wi-Fi
 * each keep or bring back the pairing screen. The tests also check the commands the TV receives
 * along the way.
 */
package com.brivevio.tvlink.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.TextView;

import com.brivevio.tvlink.AppHarness;
import com.brivevio.tvlink.R;
import com.brivevio.tvlink.home.HomeActivity;

import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ConnectionActivityTest {

    @Rule public final AppHarness harness = new AppHarness();

    @Test
    public void theAppStartsUnlicensedAndPairsWithTheTvItFinds() throws Exception {
        ConnectionActivity connection = harness.launch();
        // Under the test the screen shows the phone's address as 127.0.0.1.
        assertEquals("127.0.0.1", ((TextView) connection.findViewById(R.id.connection_device_ip)).getText().toString());

        assertTrue(harness.pair(connection) instanceof HomeActivity);
        assertTrue(connection.isFinishing());
        // The phone reports itself unlicensed and sends the app_uuid kept in tvlink_settings as
        // its uuid.
        assertFalse(harness.phone.getBoolean("licensed"));
        assertEquals(harness.app.getSharedPreferences("tvlink_settings", 0).getString("app_uuid", null),
                harness.phone.getString("uuid"));
        assertFalse(harness.app.isLicensed());
        harness.waitFor("Home to show the TV", () -> harness.texts().contains("standin-tv"));
    }

    @Test
    public void theTvFoundByUpnpIsProbedAndPairs() throws Exception {
        // With a probe on 8080 and UPnP pointing at the phone, the TV is found without a search
        // request. The wait ends once the probe has recorded the phone's address.
        harness.tv.startProbe(8080);
        harness.tv.startUpnp(AppHarness.PHONE);
        ConnectionActivity connection = harness.launch();

        harness.waitFor("the probe to queue the phone", () -> AppHarness.PHONE.equals(harness.tv.remoteIp));
        assertTrue(harness.texts().contains("uuid:standin-tv"));
        assertTrue(harness.pair(connection) instanceof HomeActivity);
    }

    @Test
    public void backWhilePairingTellsTheTvToWait() throws Exception {
        ConnectionActivity connection = harness.launch();
        harness.tv.search("standin-tv", "samsung", "StandIn TV");
        GridView grid = connection.findViewById(R.id.connection_devices_gridview);
        harness.waitFor("the TV in the grid", () -> grid.isShown() && grid.getChildCount() > 0);
        // Tapping the TV starts pairing, which the TV sees as START_REVERSE on its next status
        // check.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("START_REVERSE", harness.tv.statusCheck().optString("command"));

        // Back during pairing stays on the same screen but tells the TV WAIT, and the TV remains
        // listed.
        assertSame(connection, harness.back());
        assertEquals("WAIT", harness.tv.statusCheck().optString("command"));
        assertTrue(harness.texts().contains("standin-tv"));
        // tapped again, the TV's cancel shows the TVs again too
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("START_REVERSE", harness.tv.statusCheck().optString("command"));
        // A request to the local address carrying AD_CANCELLED returns the pager to x 0, after
        // which a further back yields no screen.
        new URL("http://127.0.0.1:32784/tvl?command=AD_CANCELLED").openStream().close();
        harness.frames();
        assertEquals(0f, connection.findViewById(R.id.connection_view_pager).getX(), 0f);
        assertNull(harness.back());
    }

    @Test
    public void aTvOfAnotherProtocolVersionIsNotPaired() throws Exception {
        ConnectionActivity connection = harness.launch();
        // comm_ver=3 in the search request marks this TV as another protocol version. Tapping it
        // shows comm_outdated, and the TV is told WAIT instead of START_REVERSE.
        new URL("http://127.0.0.1:32784/tvl?command=SEARCH_TVL&comm_ver=3&uuid=other-tv&type=samsung&model=Other").openStream().close();
        GridView grid = connection.findViewById(R.id.connection_devices_gridview);
        harness.waitFor("the TV in the grid", () -> grid.isShown() && grid.getChildCount() > 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);

        assertEquals(harness.app.getString(R.string.comm_outdated), ShadowToast.getTextOfLatestToast());
        assertEquals("WAIT", harness.tv.statusCheck().optString("command"));
    }

    @Test
    public void theTvsForceShutdownBringsThePairingScreenBack() throws Exception {
        harness.pair();
        // FORCE_SHUTDOWN posted by the TV sends the app back to ConnectionActivity.
        harness.tv.post("FORCE_SHUTDOWN", null);
        assertTrue(harness.follow() instanceof ConnectionActivity);
    }

    @Test
    public void theSameTvPairsAgainAfterADisconnect() {
        harness.pair();
        // Back on Home asks for confirmation. Accepting sends SHUTDOWN to the TV, and picking the
        // same TV again on the connection screen pairs anew.
        harness.back();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        harness.awaitCommand("SHUTDOWN");
        assertTrue(harness.pick((ConnectionActivity) harness.follow()) instanceof HomeActivity);
    }

    @Test
    public void aLostWifiBringsThePairingScreenBack() {
        harness.pair();
        // Wi-Fi is reported DISCONNECTED and the connectivity broadcast is sent explicitly so the
        // app hears the change.
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        shadowOf(harness.app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, lost);
        harness.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(harness.follow() instanceof ConnectionActivity);
    }
}
