/*
 * Drives the device-connection screen: devices found by a bound UPnP service or reported by
 * service events are registered with the shared app object, and discovered hosts are probed on
 * background tasks before being listed in a swipeable device pager. Probes are deduplicated
 * through a synchronized pending-host list and the app's recent-request check. Results return to
 * the UI thread through a Handler, which either clears the pending entry or schedules a delayed
 * retry. Picking a device stores it on the app, pauses the app's server, sends a reverse-start
 * command and slides from the pager to the instructions; back press or certain service events undo
 * this, and one event while connecting hands off to the home screen.
 */
package com.brivevio.tvlink.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheSetupTask;
import com.brivevio.tvlink.base.BaseActivity;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.connection.pager.DevicePagerAdapter;
import com.brivevio.tvlink.connection.protocol.NetworkUtils;
import com.brivevio.tvlink.connection.protocol.TvHttpClient;
import com.brivevio.tvlink.dlna.DlnaBrowseHelper;
import com.brivevio.tvlink.home.HomeActivity;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.SlidingTabLayout;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.util.ViewHelper;

import java.util.ArrayList;
import java.util.concurrent.Executors;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.c.d.l;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class ConnectionActivity extends BaseActivity {

    //saved instance keys
    private static final String GLOBAL_CURRENT_STATE = "current_main_state";

    //global layouts
    private static final byte ST_START = 0;
    /**
     * ST_START shows the device pager; ST_CONNECTING slides the pager away and shows the
     * instructions container, as setMainState lays out.
     */
    private static final byte ST_CONNECTING = 1;

    /**
     * Starts at ST_START through the field default of zero; setMainState compares against it to
     * decide whether and in which direction to animate, and launchHome resets it.
     */
    private byte mainState;

    @Override
    protected boolean hasAdSlot() {
        return true;
    }

    @Override
    protected void onAdsAttached() {
        // Counts screen openings in preferences and attaches the ad view only once the stored
        // count exceeds 3, after which the counter stops growing. Example: starting from 0, the
        // first four calls store 1 to 4 without attaching, and the fifth and later calls read 4
        // and attach.
        PreferenceStore prefs = new PreferenceStore(this);
        int count = prefs.getInt("conn_inst_count", 0);
        if(count > 3) {
            attachAdView();
        } else {
            count++;
            prefs.putInt("conn_inst_count", count);
        }
    }

    @Override
    protected boolean hasDrawer() {
        return false;
    }

    @Override
    public boolean hasPlaylist() {
        return false;
    }

    @Override
    public boolean handleSearchModeChange(byte playerState) {
        return false;
    }

    @Override
    protected boolean hasTransitions() {
        return false;
    }

    @Override
    protected byte getSectionId() {
        return 0;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_launcher;
    }

    @Override
    public boolean hasTransparentBars() {
        return false;
    }

    @Override
    public String getScreenTitle() {
        return getResources().getString(R.string.app_name);
    }

    @Override
    public int getPrimaryColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.status_black);
    }

    @Override
    protected int getNavColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.positive_deep_grey);
    }

    @Override
    public boolean isActivityReady() {
        return false;
    }

    @Override
    protected boolean isLocked() {
        return true;
    }

    @Override
    public void onServiceEvent(int event, Intent intent) {
        // Events are matched by number and unmatched numbers are ignored; event 1042 reads its
        // extras from intent, so intent must be non-null for it.
        switch(event) {
            case 1001: {
                // Only acts while pairing is in progress; otherwise the event is dropped and the
                // screen stays.
                if(connecting) {
                    launchHome();
                }
                break;
            }

            // resumeServer runs first, then showOutdatedMessage pauses the server again.
            // That method ends in setConnecting(false), which resumes it, so the server
            // finishes resumed.
            case 1032: {
                app.resumeServer();
                showOutdatedMessage();
                break;
            }

            case 1042: {
                // Extras missing from the intent arrive as null, and comm_ver falls back to 0;
                // registerDevice drops the event when host is null.
                String host = intent.getStringExtra("host");
                int commVer = intent.getIntExtra("comm_ver", 0);
                String uuid = intent.getStringExtra("uuid");
                String type = intent.getStringExtra("type");
                String model = intent.getStringExtra("model");
                registerDevice(host, commVer, uuid, type, model);
                break;
            }

            case 1069: {
                // Shows the same launch-app instruction that section 4 uses.
                setInstructionText(5);
                break;
            }

            case 1078: {
                // setConnecting(false) resumes the server through stopConnecting, so the
                // pauseServer call after it leaves the server paused.
                setConnecting(false);
                app.pauseServer();
                // forceDisplay is set so the pager comes back even if mainState is already
                // ST_START, in which case setMainState drops the animation.
                setMainState(ST_START, true, true);
                break;
            }

            case 1040: {
                // Rebuilds the pager adapter and rewrites the displayed address and code.
                setupDevicePager();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While pairing, back cancels it and returns to the pager instead of leaving the screen;
        // as in event 1078 the server ends up paused after setConnecting(false) resumed it.
        if(connecting) {
            setConnecting(false);
            app.pauseServer();
            setMainState(ST_START, true, true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //bind to current view
        setContentView(R.layout.connection);

        //restore members if available
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey(GLOBAL_CURRENT_STATE)) {
                // The restored state is re-applied with forceDisplay and no animation, so only the
                // instructions container's visibility is set, without sliding.
                mainState = savedInstanceState.getByte(GLOBAL_CURRENT_STATE);
                setMainState(mainState, true, false);
            }
        }

        //build & run a cache task on the external cache dir
        CacheSetupTask cacheSetup = new CacheSetupTask(getExternalCacheDir());
        // The cache task runs on its own executor thread, so onCreate does not wait for it.
        Executors.newSingleThreadExecutor().execute(cacheSetup);

    }

    @Override
    public void applyLayout() { }

    @Override
    public void onResume() {
        super.onResume();
        // The address from this call is discarded; setupDevicePager below queries it again.
        NetworkUtils.getLocalIpAddress(this);
        // The pager is rebuilt on every resume, which also refreshes the displayed address and
        // code.
        setupDevicePager();
        // bindUpnpService refreshes the loading state first; discovered devices arrive later
        // through serviceConnection.
        bindUpnpService();
        // Clearing the flag lets probeHost start probes again.
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // While set, probeHost refuses new probes, including delayed retries that were posted
        // before the pause.
        paused = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only mainState is saved; connecting and the pending hosts start from their defaults
        // after recreation.
        outState.putByte(GLOBAL_CURRENT_STATE, mainState);
    }

    @Override
    public void onDestroy() {
        unbindUpnpService();
        super.onDestroy();
    }


    /**
     * UPnP service binding
     */

    private void bindUpnpService() {
        // Redraws the device list or loading view without animation from the connections the app
        // already holds, before any discovery result arrives.
        refreshLoadingState(false);
        // bindService's return value records whether a bind took place, which unbindUpnpService
        // checks; BIND_AUTO_CREATE starts the service if it is not running.
        bound = bindService(new Intent(ConnectionActivity.this, AndroidUpnpServiceImpl.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * DLNA Registry Listener
     */

    private void unbindUpnpService() {
        // Skipped when the bind failed. Exceptions while detaching
        // are swallowed, and bound is cleared either way.
        if(bound) {
            try {
                if(dlnaRegistry.registry != null) {
                    dlnaRegistry.registry.a().b(dlnaRegistry);
                }
                unbindService(serviceConnection);
            } catch (Exception e) { }
            bound = false;
        }
    }

    /**
     * True between a successful bindService call and the next unbindUpnpService.
     */
    private boolean bound = false;
    /**
     * Each callback is reposted with runOnUiThread, so the work runs on the UI thread whichever
     * thread reports the device. detectDeviceType splits devices: type 1 goes through the
     * connection path of this activity, type 2 becomes a media item on the app, and other types
     * are ignored.
     */
    private final DlnaBrowseHelper.DeviceCallback dlnaListener = new DlnaBrowseHelper.DeviceCallback() {
        @Override
        public void onDeviceAdded(final l device) {
            runOnUiThread(new Runnable() {
                public void run() {
                    byte deviceType = DlnaBrowseHelper.DeviceCallback.detectDeviceType(device);
                    if (deviceType == 1) {
                        ConnectionActivity.this.onDeviceAdded(device);
                    } else if(deviceType == 2 && app != null) {
                        DlnaBrowseHelper.DeviceInfo deviceInfo = DlnaBrowseHelper.toDeviceInfo(device);
                        if(deviceInfo != null && app != null) {
                            app.addDlnaItem(deviceInfo);
                        }
                    }
                }
            });
        }

        @Override
        public void onDeviceRemoved(final l device) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if(device != null) {
                        byte deviceType = DlnaBrowseHelper.DeviceCallback.detectDeviceType(device);
                        if (deviceType == 1) {
                            // A type 1 device is only dropped when serialNumber is present and
                            // does not contain "SDK"; a missing detail or serial number keeps its
                            // connection.
                            String serialNumber = null;
                            org.fourthline.cling.c.d.d details = device.d();
                            if (details != null) {
                                serialNumber = details.c();
                            }
                            if (serialNumber != null && !serialNumber.contains("SDK")) {
                                ConnectionActivity.this.onDeviceRemoved(device);
                            }
                        } else if(deviceType == 2 && app != null) {
                            DlnaBrowseHelper.DeviceInfo deviceInfo = DlnaBrowseHelper.toDeviceInfo(device);
                            if(deviceInfo != null && app != null) {
                                app.removeDlnaItem(deviceInfo);
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Wraps dlnaListener; its registry field holds the bound service while connected and is null
     * otherwise, which unbindUpnpService checks before using it.
     */
    private final DlnaBrowseHelper.DeviceListener dlnaRegistry = new DlnaBrowseHelper.DeviceListener(dlnaListener);

    /**
     * Service connection binds the upnp services to this activity
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Stored on the listener object so unbindUpnpService and the calls below reach the
            // service through dlnaRegistry.
            dlnaRegistry.registry = (org.fourthline.cling.android.c) service;
            //notify of found devices (local)
            for (org.fourthline.cling.c.d.c deviceItem : dlnaRegistry.registry.a().d()) {
                // Devices already known at bind time are replayed through the same callback as new
                // ones, so they take the same UI-thread path.
                dlnaRegistry.callback.onDeviceAdded((l) deviceItem);
            }
            //setup remote discovery & search for remote devices
            dlnaRegistry.registry.a().a(dlnaRegistry);
            dlnaRegistry.registry.b().b();
        }

        public void onServiceDisconnected(ComponentName className) {
            // The binding stays active, so bound is kept and unbindUpnpService still unbinds.
            dlnaRegistry.registry = null;
        }
    };


    /**
     * TV Connection Logic
     */

    private boolean paused = false;

    /**
     * Bound to the looper of the thread that constructs the activity, so runnables posted by
     * ConnectionTask and retryProbe run there.
     */
    private final Handler handler = new Handler();
    /**
     * Hosts with a ConnectionTask in flight or awaiting its status, guarded by the list's own
     * lock. A host leaves on success or on any status result, and probeHost skips hosts still in
     * it.
     */
    private final ArrayList<String> pendingHosts = new ArrayList<>();
    /**
     * ConnectionTask is a static class and reaches the activity only through this listener.
     */
    private final ConnectionListener connectionListener = new ConnectionListener() {
        public void onHostConnected(String host) {
            ConnectionActivity.this.onHostConnected(host);
        }
        public void retryProbe(String host, byte state) {
            ConnectionActivity.this.retryProbe(host, state);
        }
    };

    /**
     * Every nested value read below is null-checked first, so a device with an incomplete
     * description is ignored. Fixed strings fill the type and vendor slots and -1 the
     * communication version.
     */
    private void onDeviceAdded(l device) {
        if(app != null && device != null && device.a() != null && device.a().d() != null && device.d() != null && device.d().d() != null) {
            String usn = device.a().a().toString();
            String host = device.a().d().getHost();
            String model = device.d().d().a();
            String serialNumber = device.d().c();
            // Unlike registerDevice, the result of connectDevice is not checked, so the list is
            // refreshed and the host probed regardless.
            app.connectDevice(host, usn, "samsung", model, serialNumber, "samsung", -1);
            refreshLoadingState(true);
            probeHost(host);
        }
    }

    private void onDeviceRemoved(l device) {
        // Removal is keyed by host alone, after which the list or loading view is redrawn with
        // animation.
        if(app != null  && device != null && device.a() != null && device.a().d() != null) {
            String host = device.a().d().getHost();
            app.removeConnection(host);
            refreshLoadingState(true);
        }
    }

    private void probeHost(String host) {
        // Probes only with a host, while not paused, when the app does not report the host as
        // recent (ConnectionTask marks it after a successful queue) and when no probe is pending.
        // Example: a device discovered twice while its first probe runs stops at isPending the
        // second time.
        if(host != null && !paused && !app.isRecentRequest(host) && !isPending(host)) {

            //fetch the latest network info
            String[] networkDetails = app.refreshNetworkInfo();
            // networkDetails[0] is passed as the phone's own address; with a null or empty result
            // nothing is queued and the host is not marked pending, so a later discovery can try
            // again.
            if(networkDetails != null && networkDetails.length > 0) {
                ConnectionTask task = new ConnectionTask(handler, app, networkDetails[0], host, connectionListener);
                // Marked pending before the task starts, so a call arriving before the task
                // finishes is refused.
                addPending(host);
                Executors.newSingleThreadExecutor().execute(task);
            }
        }
    }


    /**
     * A null host or an empty list gives false.
     */
    private boolean isPending(String host) {
        if(pendingHosts != null && host != null) {
            synchronized(pendingHosts) {
                if (pendingHosts.size() > 0) {
                    return pendingHosts.contains(host);
                }
            }
        }
        return false;
    }

    private void addPending(String host) {
        if(pendingHosts != null && host != null) {
            synchronized(pendingHosts) {
                // The contains check keeps at most one entry per host, so a single removePending
                // clears it.
                if(!pendingHosts.contains(host)) {
                    pendingHosts.add(host);
                }
            }
        }
    }

    /**
     * Removing a host that is not in the list changes nothing.
     */
    private void removePending(String host) {
        if(pendingHosts != null && host != null) {
            synchronized(pendingHosts) {
                if(pendingHosts.contains(host)) {
                    pendingHosts.remove(host);
                }
            }
        }
    }

    /**
     * The host must leave the pending list before the delayed retry, otherwise probeHost
     * would refuse it. State 1 retries after 5 s and state 2 after 1 s. State 0 is not retried,
     * but the host becomes eligible again on its next discovery.
     */
    private void retryProbe(final String host, byte state) {
        //remove this host, delay the next ping
        removePending(host);
        if(state == 1 || state == 2) {
            int delay = state == 1 ? 5000 : 1000;
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // The delayed probe passes through all of probeHost's guards again, so it
                        // is skipped if the screen was paused or the host became pending
                        // meanwhile.
                        probeHost(host);
                    }
                }, delay);
            }
        }
    }


    /**
     * Success only clears the pending entry; the app's recent-request mark, set by the task, is
     * what keeps probeHost from probing the host again.
     */
    private void onHostConnected(String host) {
        if(host != null) {
            removePending(host);
        }
    }

    private void registerDevice(String host, int commVer, String uuid, String type, String model) {
        // Unlike onDeviceAdded, no probe is started, and model fills both slots that onDeviceAdded
        // fills with model and serialNumber; the list is only refreshed when connectDevice returns
        // true.
        if(app != null && host != null && app.connectDevice(host, uuid, type, model, model, "samsung", commVer)) {
            refreshLoadingState(true);
        }
    }

    /**
     * Runs one probe of a host off the UI thread: it fetches the host's info, then connects and
     * queues the phone's address on the port the info selects. Results are never delivered on the
     * worker thread; they are posted through the handler as onHostConnected or as a status code
     * for retryProbe.
     */
    private static final class ConnectionTask implements Runnable {
        private final Handler handler;
        private final ConnectionListener listener;
        private final String phoneIp;
        private final String host;
        private final ExtendedApp app;

        public ConnectionTask(Handler handler, ExtendedApp app, String phoneIp, String host, ConnectionListener listener) {
            this.handler = handler;
            this.phoneIp = phoneIp;
            this.host = host;
            this.app = app;
            this.listener = listener;
        }

        // 0 - generalized error -- i.e. no contact
        // 1 - off
        // 2 - error off
        private void notifyStatus(final byte code) {
            // Posts the code to the handler's thread, where retryProbe clears the pending entry
            // and picks a delay.
            if(handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        if(listener != null) {
                            listener.retryProbe(host, code);
                        }
                    }
                });
            }
        }

        /**
         * One retry attempt, the same connect-then-queue pair as the first attempt in run, each
         * needing a 2xx status. On success it marks the host recent and posts onHostConnected
         * itself, so run only handles failure. A null port gives false.
         */
        private boolean verifyHost(String port) {
            if(port != null) {
                TvHttpClient.HttpResult connecting = TvHttpClient.connect(host, port);
                // Status 200 to 299 counts as success; a null result counts as failure.
                if (connecting != null && connecting.statusCode > 199 && connecting.statusCode < 300) {
                    TvHttpClient.HttpResult queueRes = TvHttpClient.queueRemoteIp(host, port, phoneIp);
                    if (queueRes != null && queueRes.statusCode > 199 && queueRes.statusCode < 300) {
                        if (app != null) {
                            app.markRecentRequest(host);
                        }
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    if (listener != null) {
                                        listener.onHostConnected(host);
                                    }
                                }
                            });
                        }
                        return true;
                    }
                }
            }
            return false;
        }

        public void run() {
            // With no phone IP or host, the task ends without posting any status, so the host stays
            // pending.
            if(phoneIp != null && host != null) {
                // A null info result is reported as code 0, which retryProbe does not retry.
                TvHttpClient.HttpResult info = TvHttpClient.fetchInfo(host);
                if (info != null) {
                    // An empty body or one containing "<state>stopped" is reported as code 1,
                    // retried after 5 s.
                    if(info.body != null && info.body.length() > 0 && !info.body.contains("<state>stopped")) {

                        // info.secure selects port 8080, otherwise 80; every later attempt reuses
                        // this port.
                        String port = info.secure ? "8080" : "80";
                        TvHttpClient.HttpResult connecting = TvHttpClient.connect(host, port);
                        if (connecting != null && connecting.statusCode > 199 && connecting.statusCode < 300) {
                            // The phone address is queued only after connect succeeds; a queue
                            // failure reports code 2 at once, without the sleeps.
                            TvHttpClient.HttpResult queueRes = TvHttpClient.queueRemoteIp(host, port, phoneIp);
                            if (queueRes != null && queueRes.statusCode > 199 && queueRes.statusCode < 300) {
                                if (app != null) {
                                    app.markRecentRequest(host);
                                }
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            if (listener != null) {
                                                listener.onHostConnected(host);
                                            }
                                        }
                                    });
                                }
                            } else {
                                notifyStatus((byte) 2);
                            }
                        } else {

                            //failure, retry up to four times
                            try {
                                // Worst case is four 5 s sleeps plus four attempts, so a host
                                // stays pending at least 20 s before code 2 is posted. An
                                // interrupted sleep is swallowed, and the next attempt starts
                                // early.
                                Thread.sleep(5000);
                            } catch (Exception e) { }
                            if(!verifyHost(port)) {

                                try {
                                    Thread.sleep(5000);
                                } catch (Exception e) { }
                                if(!verifyHost(port)) {

                                    try {
                                        Thread.sleep(5000);
                                    } catch (Exception e) { }
                                    if(!verifyHost(port)) {

                                        try {
                                            Thread.sleep(5000);
                                        } catch (Exception e) { }
                                        if(!verifyHost(port)) {

                                            // Code 2 makes retryProbe schedule a new probe after 1
                                            // s.
                                            notifyStatus((byte) 2);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        notifyStatus((byte) 1);
                    }
                } else {
                    notifyStatus((byte) 0);
                }
            }
        }
    }

    /**
     * Callbacks from ConnectionTask; both are invoked on the handler's thread.
     */
    private static interface ConnectionListener {
        public void onHostConnected(String host);
        public void retryProbe(final String host, byte state);
    }


    /**
     * Device Selection Handling
     * PagerAdapter, layouts & state handling
     */

    private final DevicePagerAdapter.DeviceSelectListener pagerListener = new DevicePagerAdapter.DeviceSelectListener() {
        // A device tap in the pager starts pairing with that profile.
        public void onDeviceSelected(NetworkUtils.DeviceProfile profile) {
            startPairing(profile);
        }
    };

    /**
     * Replaced on each setupDevicePager call; null until the first one, which is why the helpers
     * check it.
     */
    private DevicePagerAdapter pagerAdapter;

    /**
     * Set by startPairing and cleared by setConnecting(false) or stopConnecting; it gates
     * back-press handling, event 1001 and repeated pairing starts.
     */
    private boolean connecting = false;

    private void startPairing(NetworkUtils.DeviceProfile connectInfo) {
        if(connectInfo != null && app != null) {
            if (!connecting) { //avoid restart
                // Any commVersion above 2 shows the outdated-communication message instead of connecting.
                if(connectInfo.commVersion > 2) {

                    showOutdatedMessage();

                } else {

                    //establish a connection between the tv and device
                    setInstructionText(0);

                    //pause the server, store the selected device, show the connecting state
                    app.pauseServer();
                    // Stored before setConnecting, which reads it back to style the icon and
                    // address the reverse-start event.
                    app.setConnectionInfo(connectInfo);
                    setConnecting(true);
                }
            }
        }
    }

    private void setConnecting(boolean connecting) {
        // The flag changes even when the header or resources are missing, but then no command is
        // sent and the server is not resumed.
        this.connecting = connecting;
        TextView header = (TextView) findViewById(R.id.connection_head_text);
        Resources res = getResources();
        NetworkUtils.DeviceProfile connectionInfo = app.getConnectionInfo();
        if (header != null && res != null) {
            if (connecting) {
                String text = res.getString(R.string.connection_text);
                // With no stored profile the flag is set, yet the screen stays on the pager and no
                // start command is sent.
                if (connectionInfo != null) {
                    FloatingActionButton icon = (FloatingActionButton) findViewById(R.id.connection_establish_image);
                    if (icon != null) {
                        // Blu-ray profiles get a green icon with the bluray drawable. Others
                        // get blue-grey with the TV source drawable.
                        int color = ViewHelper.getColorCompat(getResources(), connectionInfo.bluRay ? R.color.primary_green : R.color.primary_blue_grey);
                        ViewHelper.styleButton(icon, new int[]{color, color, color}, null, null);
                        icon.setImageResource(connectionInfo.bluRay ? R.drawable.bluray : R.drawable.source_tv);
                    }
                    header.setText(text);

                    //signal the start of the reverse connection
                    JSONObject startReverseJSON = new JSONObject();
                    try {
                        startReverseJSON.put("command", "START_REVERSE");
                        startReverseJSON.put("data", "");
                        startReverseJSON.put("signature", "");
                        startReverseJSON.put("ios", "FALSE");
                    } catch (JSONException e) {
                    }
                    // The command goes to the app keyed by the profile's reference, as the state
                    // for that host.
                    app.setHostState(connectionInfo.reference, startReverseJSON);
                    // forceDisplay is false, so nothing moves if already connecting; from ST_START
                    // the pager slides out and the instructions slide in.
                    setMainState(ST_CONNECTING, false, true);
                }
            } else {
                String text = res.getString(R.string.app_name);
                header.setText(text);

                //return to a wait state
                JSONObject waitJSON = new JSONObject();
                try {
                    waitJSON.put("command", "WAIT");
                } catch (JSONException e) {
                }
                // WAIT is only sent when a profile is stored, but the header reset, stopConnecting
                // and loading refresh happen either way.
                if(connectionInfo != null) {
                    app.setHostState(connectionInfo.reference, waitJSON);
                }

                //set connection false, resume server
                stopConnecting();

                //ensure appropriate states are in use
                refreshLoadingState(false);
            }
        }
    }

    /**
     * When called from setConnecting this clears the flag again; it resumes the server, which is
     * why callers wanting it paused call pauseServer afterwards.
     */
    private void stopConnecting() {
        connecting = false;
        if(app != null) {
            app.resumeServer();
        }
    }

    /**
     * paused is set so a retry still queued on the handler stops at probeHost before the activity
     * finishes; clearing recent requests lets hosts be probed again later.
     */
    private void launchHome() {
        mainState = ST_START;
        paused = true;
        app.clearRecentRequests();
        Intent connectionActivity = new Intent(this, HomeActivity.class);
        startActivity(connectionActivity);
        finish();
    }

    /**
     * Pauses the server and calls setConnecting(false), which resumes it again, then shows the
     * outdated message. A failure to show the toast is swallowed.
     */
    private void showOutdatedMessage() {
        // Reached on pairing with commVersion above 2 and on event 1032.
        if(app != null) {
            app.pauseServer();
        }
        setConnecting(false);
        try {
            Resources res = getResources();
            String msg = res.getString(R.string.comm_outdated);
            Toast.makeText(ConnectionActivity.this, msg, Toast.LENGTH_LONG).show();
        } catch (Exception e) { }
    }

    private void setupDevicePager() {
        //set headers
        String address = NetworkUtils.getLocalIpAddress(this);
        String code = NetworkUtils.getPaddedIpCode(this);

        TextView codeTextView = (TextView) findViewById(R.id.connection_device_code);
        TextView ipAddressTextView = (TextView) findViewById(R.id.connection_device_ip);


        if (codeTextView != null && ipAddressTextView != null) {
            codeTextView.setText(code != null ? code : "");
            ipAddressTextView.setText(address != null ? address : "");
        }

        ViewPager pager = (ViewPager) findViewById(R.id.connection_view_pager);
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.connection_tabs);

        if(pager != null && slidingTabLayout != null) {
            // A fresh adapter is built each call, dropping the previous one; pagerListener is how
            // device taps reach startPairing.
            pagerAdapter = new DevicePagerAdapter(this, pagerListener);
            pager.setAdapter(pagerAdapter);
            slidingTabLayout.setViewPager(pager);
        }
    }

    private void showDevices() {
        if(app != null) {
            // With at least one connection the adapter fills its pages; with none, the loading
            // view is shown animated.
            if (app.getConnectionCount() > 0) {
                if(pagerAdapter != null) {
                    pagerAdapter.populateDevices();
                }
            } else {
                setLoadingVisible(true, true);
            }
        }
    }

    private void setLoadingVisible(boolean visible, boolean animated) {
        if(pagerAdapter != null) {
            pagerAdapter.setLoadingVisible(visible, animated);
        }
    }

    private void setInstructionText(int section) {
        TextView empty0 = (TextView) findViewById(R.id.connection_establish_text);
        Resources res = getResources();
        if(empty0 != null && res != null) {
            // Sections 0, 2, 3 and 4 or 5 pick a string; section 1 and any other number leave the
            // current text unchanged.
            if (section == 0) {
                String details = res.getString(R.string.waiting_for_connection);
                empty0.setText(details);
            } else if (section == 2) {
                String details = res.getString(R.string.pairing);
                empty0.setText(details);
            } else if (section == 3) {
                String details = res.getString(R.string.start_smart_hub);
                empty0.setText(details);
            } else if (section == 4 || section == 5) {
                String details = res.getString(R.string.launch_app);
                empty0.setText(details);
            }
        }
    }

    private void setMainState(byte state, boolean forceDisplay, boolean animate) {

        // Nothing happens when the state is unchanged unless forceDisplay is set, and a forced
        // redraw of the same state is never animated. Example: setMainState(ST_START, true, true)
        // while at ST_START only sets the instructions container to GONE.
        if(state != mainState || forceDisplay) {
            if(state == mainState) {
                animate = false; //ensures flags for force-display aren't transitioned
            }

            final ViewPager pager = (ViewPager) findViewById(R.id.connection_view_pager);
            final RelativeLayout instructionsContainer = (RelativeLayout) findViewById(R.id.connection_establish_container);


            if(pager != null && instructionsContainer != null) {


                if (animate) {

                    // screenSize[0] is the slide distance for both views in either direction.
                    int[] screenSize = LayoutUtils.getScreenSize(this, getWindowManager());

                    if (mainState == ST_START) {
                        if (state == ST_CONNECTING) {
                            //build params, force measure
                            instructionsContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                            //hide the view pager; show the instructions
                            Animations.x(pager, 0, -screenSize[0], null, uiTheme.shortAnimTime, uiTheme);
                            Animations.x(instructionsContainer, screenSize[0], 0, null, uiTheme.shortAnimTime, uiTheme);
                        }
                    } else if (mainState == ST_CONNECTING) {

                        //slide the pager back in
                        Animations.x(instructionsContainer, 0, screenSize[0], null, uiTheme.shortAnimTime, uiTheme);
                        Animations.x(pager, -screenSize[0], 0, null, uiTheme.shortAnimTime, uiTheme);
                    }
                } else {
                    // Without animation only the instructions container changes visibility; the
                    // pager keeps its current position and visibility.
                    instructionsContainer.setVisibility(state == ST_CONNECTING ? View.VISIBLE : View.GONE);
                }
            }
            //set the current
            mainState = state;
        }
    }

    //connection state
    private void refreshLoadingState(boolean animate) {
        // The animate flag reaches only the loading toggle; showDevices itself animates the
        // loading view when it finds no connections.
        if(app != null) {
            if(app.getConnectionCount() > 0) {
                setLoadingVisible(false, animate);
                showDevices();
            } else {
                setLoadingVisible(true, animate);
            }
        }
    }
}
