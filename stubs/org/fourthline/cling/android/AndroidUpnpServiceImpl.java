/*
 * Part of the cling stand-in: the Android service that runs UPnP discovery while screens are bound to
 * it. The network interface to search on is the setting "upnp_interface" (an address such as
 * "127.0.0.1") of the app's preferences "tvlink_settings"; without it, the default interface.
 */
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import org.fourthline.cling.b.b;
import org.fourthline.cling.e.d;

public class AndroidUpnpServiceImpl extends Service {

    private b controlPoint;
    private c binder;
    private WifiManager.MulticastLock multicastLock;

    @Override
    public void onCreate() {
        super.onCreate();
        String address = getSharedPreferences("tvlink_settings", Context.MODE_PRIVATE).getString("upnp_interface", null);
        d registry = new d();
        controlPoint = new b(registry, address);
        binder = new c(registry, controlPoint);
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            multicastLock = wifi.createMulticastLock("upnp");
            multicastLock.acquire();
        }
        controlPoint.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        controlPoint.stop();
        if (multicastLock != null) {
            multicastLock.release();
        }
        super.onDestroy();
    }
}
