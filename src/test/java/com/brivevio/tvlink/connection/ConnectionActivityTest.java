package com.brivevio.tvlink.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.brivevio.tvlink.AppHarness;
import com.brivevio.tvlink.R;
import com.brivevio.tvlink.home.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ConnectionActivityTest {

    @Rule public final AppHarness harness = new AppHarness();

    @Test
    public void theAppStartsUnlicensedAndPairsWithTheTvItFinds() throws Exception {
        ConnectionActivity connection = harness.launch();
        assertEquals("127.0.0.1", ((TextView) connection.findViewById(R.id.connection_device_ip)).getText().toString());

        assertTrue(harness.pair(connection) instanceof HomeActivity);
        assertTrue(connection.isFinishing());
        assertFalse(harness.phone.getBoolean("licensed"));
        assertEquals(harness.app.getSharedPreferences("tvlink_settings", 0).getString("app_uuid", null),
                harness.phone.getString("uuid"));
        assertFalse(harness.app.isLicensed());
        harness.waitFor("Home to show the TV", () -> harness.texts().contains("standin-tv"));
    }
}
