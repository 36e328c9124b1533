package com.brivevio.tvlink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.connection.ConnectionActivity;
import com.brivevio.tvlink.http.ServerHandle;
import com.brivevio.tvlink.ui.SlideInRecyclerView;
import com.brivevio.tvlink.util.PreferenceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.media.MediaProvider;
import standin.vimeo.VimeoServer;
import standin.youtube.YouTubeApiServer;
import standin.tv.StandInTv;

/**
 * Runs the whole app under Robolectric the way a phone would, doing the host's part and no more:
 * the phone's Wi-Fi has this machine's loopback address, the Play Store answers the billing bind
 * with the billing stand-in (unpaid), the media library is the stand-in MediaProvider over the
 * phone's external storage, the app's own services (UPnP) are created when a screen binds
 * them, the settings of the outside services point at this machine (UPnP discovery on 127.0.0.1,
 * the YouTube and Vimeo API stand-ins, Dropbox and OneDrive folders), and the stand-in TV runs in a
 * thread against the phone's comm server. Screens are created by Robolectric from the intents the
 * app starts. A JUnit rule: `@Rule public final AppHarness harness = new AppHarness();` in a test
 * class marked @LazyApplication(LazyApplication.LazyLoad.ON) (and @GraphicsMode(NATIVE) for
 * screenshots); after each test it stops the TV and frees the phone's fixed ports.
 */
public final class AppHarness extends ExternalResource {

    /** The phone's Wi-Fi address (this machine). */
    public static final String PHONE = "127.0.0.1";
    /** How long a wait lasts before it fails. */
    public static final long TIMEOUT = 10000;
    /** The phone's media server, as the TV reaches it (routes trk/, img/, cam/, vid ...). */
    public static final String MEDIA = "http://" + PHONE + ":32785/";

    public ExtendedApp app;
    /** The stand-in TV; post events with tv.post(name, data). */
    public final StandInTv tv = new StandInTv(PHONE, 32784);
    /** The commands the TV received, in order. */
    public final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    /** The YouTube and Vimeo APIs (stand-ins over their data files). */
    public final YouTubeApiServer youtube = new YouTubeApiServer(new File("stubs/standin/youtube/data.json"));
    public VimeoServer vimeo;
    /** The phone's media library (stand-in MediaStore over Environment.getExternalStorageDirectory()). */
    public MediaProvider media;
    /** What the TV reports when it synchronises (SYNCH); a test may change it before pairing. */
    public JSONObject synch;
    /** The phone's answer to the TV's SEARCH_TVL, once it came. */
    public volatile JSONObject phone;
    /** The screens opened, the last one in front. */
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** What the Play Store hands to the app's billing bind. */
    private final InAppBillingService billingService;
    private Thread tvThread;
    private volatile boolean running = true;
    private FileLock lock;

    /** The app with the billing stand-in, which answers unpaid. */
    public AppHarness() {
        this(new InAppBillingService());
    }

    /** The app with a test's own billing service (one that answers paid lies among the tests alone). */
    public AppHarness(InAppBillingService billing) {
        this.billingService = billing;
    }

    /**
     * Does the host's part and creates the app (the test class is @LazyApplication(ON), so that the
     * Play Store answers before the app binds it); the app then starts its servers.
     */
    @Override
    protected void before() throws Exception {
        // the phone's ports are fixed: one run at a time on this machine
        lock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "tvlink-phone-ports.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
        try {
            // they lie in the range the system hands out to connections and to servers on port 0:
            // one that a connection of this machine holds is free again once it ends (a minute at most)
            long end = System.currentTimeMillis() + 70000;
            while (!(portFree(32784) && portFree(32785)) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            // the app's own services (UPnP) are created when bound, as Android does
            System.setProperty("robolectric.bindRealServices", "true");
            vimeo = new VimeoServer("stubs/standin/vimeo/data.json");
            synch = StandInTv.defaultSynch();
            Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            billing.setPackage("com.android.vending");
            // ShadowApplication's registry belongs to the instrumentation, which exists before the app
            new ShadowApplication().setComponentNameAndServiceForBindServiceForIntent(billing,
                    new ComponentName("com.android.vending", InAppBillingService.class.getName()), billingService);
            app = (ExtendedApp) RuntimeEnvironment.getApplication();
            // the phone's media library (MediaStore) over its external storage, empty unless a test
            // adds files (then media.scan())
            media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setInetAddress(InetAddress.getByName(PHONE));
            shadowOf(wifi).setMacAddress("02:00:00:00:00:01");
            shadowOf(wifi).setSSID("\"standin\"");
            shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
            NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
            shadowOf(connectivity).setActiveNetworkInfo(network);
            // the stand-ins start once the phone's servers hold their ports
            waitFor("the phone's servers", () -> server("commServer") != null && server("mediaServer") != null);
            // the outside services are stand-ins on this machine
            PreferenceStore settings = new PreferenceStore(app);
            settings.putString("upnp_interface", PHONE);
            settings.putString("youtube_api_base", youtube.start(0));
            settings.putString("youtube_api_key", "standin");
            settings.putString("vimeo_api_base", vimeo.start(0));
            settings.putString("dropbox_folder", app.getDir("dropbox", 0).getPath());
            settings.putString("onedrive_folder", app.getDir("onedrive", 0).getPath());
        } catch (Exception | Error e) {
            after();
            throw e;
        }
    }

    /** Whether a server could open this port now (as the app's servers open theirs). */
    private static boolean portFree(int port) {
        try (ServerSocket socket = new ServerSocket()) {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Starts the launcher screen, ConnectionActivity. */
    public ConnectionActivity launch() {
        return (ConnectionActivity) open(Robolectric.buildActivity(ConnectionActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
    }

    /**
     * Launches the app and pairs: the TV announces itself (SEARCH_TVL), the user taps it in the
     * grid, the TV gets START_REVERSE and synchronises (SYNCH), and HomeActivity opens. The TV then
     * polls every 20 ms until the test ends.
     */
    public Activity pair() {
        return pair(launch());
    }

    /** Pairs from the launched ConnectionActivity (see pair()). */
    public Activity pair(ConnectionActivity connection) {
        startTv();
        return pick(connection);
    }

    /** Taps the TV in the pairing screen's grid; returns the screen that opens once the TV synchronises. */
    public Activity pick(ConnectionActivity connection) {
        GridView grid = connection.findViewById(R.id.connection_devices_gridview);
        waitFor("the TV in the grid", () -> grid.isShown() && grid.getChildCount() > 0);
        View tile = grid.getChildAt(0);
        grid.performItemClick(tile, 0, grid.getItemIdAtPosition(0));
        return follow();
    }

    /** Runs the TV: search, wait for START_REVERSE, SYNCH, then poll, keeping what it receives. */
    public void startTv() {
        tvThread = new Thread(() -> {
            try {
                String found = null;
                while (running && (found == null || found.equals("NULL"))) {
                    try {
                        found = tv.search("standin-tv", "samsung", "StandIn TV");
                    } catch (IOException e) {
                        // the phone doesn't answer yet
                    }
                    Thread.sleep(20);
                }
                phone = new JSONObject(found);
                while (running) {
                    tv.awaitStartReverse(20);
                    tv.synch(synch);
                    List<JSONObject> commands;
                    do {
                        received.addAll(commands = tv.poll());
                        Thread.sleep(20);
                    } while (running && !StandInTv.shutdown(commands));
                }
            } catch (InterruptedException e) {
                // stopped
            } catch (Exception e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }, "standin-tv");
        tvThread.start();
    }

    /** The screen in front. */
    public Activity screen() {
        return screens.get(screens.size() - 1).get();
    }

    /** Creates and shows a screen (the one in front pauses). */
    public Activity open(ActivityController<? extends Activity> controller) {
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).pause();
        }
        screens.add(controller);
        controller.setup();
        idle();
        settle();
        return controller.get();
    }

    /** Destroys the screens that finished; the one then in front resumes. */
    private void settle() {
        ActivityController<? extends Activity> front = screens.get(screens.size() - 1);
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (screen.get().isFinishing()) {
                screen.pause().stop().destroy();
                screens.remove(screen);
            }
        }
        if (!screens.isEmpty() && !screens.contains(front)) {
            screens.get(screens.size() - 1).resume();
            idle();
        }
    }

    /** Opens a screen of the app for an intent, as Android would. */
    public Activity open(Intent intent) {
        if (intent.getComponent() == null) {
            throw new AssertionError("not a screen of the app: " + intent);
        }
        try {
            return open(Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for the activity the front screen started and opens it; a screen that finished is
     * destroyed. Returns the new screen.
     */
    public Activity follow() {
        Intent[] next = new Intent[1];
        waitFor("a started screen", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return open(next[0]);
    }

    /**
     * Presses Back on the front screen; a screen that finishes is destroyed and the one below it
     * resumes. Returns the front screen.
     */
    public Activity back() {
        ActivityController<? extends Activity> front = screens.get(screens.size() - 1);
        front.get().onBackPressed();
        idle();
        settle();
        return screens.isEmpty() ? null : screen();
    }

    /** Presses Back until a screen of this class is in front; returns it. */
    public <T extends Activity> T backTo(Class<T> screen) {
        for (int i = 0; i < 10 && !screen.isInstance(screen()); i++) {
            back();
        }
        return screen.cast(screen());
    }

    /** Opens the front screen's navigation drawer (as a swipe would); returns its list. */
    public RecyclerView openDrawer() {
        DrawerLayout drawer = screen().findViewById(R.id.activity_with_drawer_root);
        drawer.openDrawer(screen().findViewById(R.id.activity_nav_drawer), false);
        idle();
        return screen().findViewById(R.id.nav_recyclerview);
    }

    /** The shown list with this id on the front screen (pagers hold several). */
    public RecyclerView list(int id) {
        waitFor("a shown list", () -> shownView(id) != null);
        return (RecyclerView) shownView(id);
    }

    private View shownView(int id) {
        List<View> found = new ArrayList<>();
        collectViews(screen().getWindow().getDecorView(), id, found);
        for (View view : found) {
            if (view.isShown() && view.getGlobalVisibleRect(new Rect())) {
                return view;
            }
        }
        return null;
    }

    private static void collectViews(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectViews(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** A list's item at a position, scrolled into view and laid out. */
    public View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts of each item of a list (scrolling through it). */
    public List<List<String>> items(RecyclerView list) {
        List<List<String>> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            items.add(textsOf(item(list, i)));
        }
        return items;
    }

    /** Taps the text in the first item of a list that shows it (see tap). */
    public void tapItem(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = item(list, i);
            if (textsOf(item).contains(text)) {
                tap(item, text);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** Taps a shown text of the front screen (see tap). */
    public void tap(String text) {
        tap(screen().getWindow().getDecorView(), text);
    }

    /**
     * Taps a shown text in a view as a finger would: the nearest view from the text up that
     * takes clicks gets the click (or the item of a list/grid that holds it).
     */
    public void tap(View scope, String text) {
        View view = find(scope, text);
        if (view == null) {
            throw new AssertionError("no text " + text + " in " + textsOf(scope));
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs what is due on the main looper (background threads post to it). */
    public void idle() {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    /** Idles the main looper until the condition holds; fails after TIMEOUT. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + (screens.isEmpty() ? ""
                        : "; " + screen().getClass().getSimpleName() + " shows " + texts()));
            }
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A condition that fails an assertion (a view not shown yet) does not hold yet. */
    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (AssertionError notYet) {
            return false;
        }
    }

    /** Waits for the TV to receive a command of this name; returns it (earlier ones are dropped). */
    public JSONObject awaitCommand(String name) {
        JSONObject[] found = new JSONObject[1];
        waitFor("the TV to receive " + name, () -> {
            for (JSONObject command; (command = received.poll()) != null; ) {
                if (name.equals(command.optString("command"))) {
                    found[0] = command;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The texts of the shown text views of the screen in front, depth first. */
    public List<String> texts() {
        return textsOf(screen().getWindow().getDecorView());
    }

    /** The texts of the shown text views in a view, depth first. */
    public static List<String> textsOf(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen in front into target/screens/NAME.png (needs @GraphicsMode(NATIVE)). */
    public File screenshot(String name) throws Exception {
        View decor = screen().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Stops the TV, closes the screens (unbinding the UPnP service) and frees the phone's ports. */
    @Override
    protected void after() {
        running = false;
        try {
            if (tvThread != null) {
                tvThread.interrupt();
                tvThread.join(TIMEOUT);
            }
            tv.stop();
            youtube.stop();
            if (vimeo != null) {
                vimeo.stop();
            }
            for (int i = screens.size() - 1; i >= 0; i--) {
                try {
                    screens.get(i).pause().stop().destroy();
                } catch (RuntimeException e) {
                    // a screen that is gone already
                }
            }
            for (String name : new String[] {"commServer", "mediaServer"}) {
                ServerHandle server = app != null ? server(name) : null;
                if (server != null) {
                    server.stop();
                }
            }
            System.clearProperty("robolectric.bindRealServices");
            lock.release();
            lock.channel().close();
        } catch (InterruptedException | IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The phone's comm or media server (ServerController's commServer / mediaServer), or null. */
    public ServerHandle server(String name) {
        try {
            Field controller = ExtendedApp.class.getDeclaredField("webServer");
            controller.setAccessible(true);
            Object servers = controller.get(app);
            if (servers == null) {
                return null;
            }
            Field field = servers.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (ServerHandle) field.get(servers);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The list a file browser (USB, cloud, DLNA) shows now. */
    public RecyclerView files() {
        return ((SlideInRecyclerView) screen().findViewById(R.id.file_browser_recyclerview)).getCurrentRecyclerView();
    }

    /** The item of a list that shows a text, laid out. */
    public View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (textsOf(item(list, i)).contains(text)) {
                return item(list, i);
            }
        }
        throw new AssertionError("no item " + text + " in " + items(list));
    }

    /** Writes a file of that many bytes, making its folders. */
    public static void write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }
    /** The list a shown SlideInRecyclerView with this id (one a page of a pager) of the front screen shows now. */
    public RecyclerView listIn(int id) {
        waitFor("a shown list", () -> shownView(id) != null);
        return ((SlideInRecyclerView) shownView(id)).getCurrentRecyclerView();
    }

    /**
     * Idles and draws the front screen for 600 ms, as the display would: its animations end and
     * the scrolls that move on drawing (a pager going to a tapped tab) too.
     */
    public void frames() {
        for (int i = 0; i < 30; i++) {
            idle();
            View decor = screen().getWindow().getDecorView();
            decor.draw(new Canvas(Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                    Bitmap.Config.ARGB_8888)));
        }
    }

    /** Opens the front screen's search bar, types the term and submits it. */
    public void search(String term) {
        screen().findViewById(R.id.activity_search_toggle).performClick();
        EditText field = screen().findViewById(R.id.activity_search_term);
        field.setText(term);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        frames();
    }

    /** What the Vimeo stand-in keeps now: a GET of an API path (e.g. /me/likes) as its signed-in user. */
    public JSONObject vimeoGet(String path) {
        try {
            java.net.HttpURLConnection get = (java.net.HttpURLConnection) new java.net.URL(
                    new PreferenceStore(app).getString("vimeo_api_base", "") + path).openConnection();
            get.setRequestProperty("Authorization", "Bearer user-101-test");
            try (java.util.Scanner in = new java.util.Scanner(get.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return new JSONObject(in.hasNext() ? in.next() : "{}");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Holds the TV's reaction to a command until the latch it returns is counted down (e.g. once the player shows). */
    public CountDownLatch hold(String command) {
        CountDownLatch release = new CountDownLatch(1);
        StandInTv.Reaction reaction = tv.reactions.get(command);
        tv.reactions.put(command, (standIn, received) -> {
            release.await();
            reaction.react(standIn, received);
        });
        return release;
    }
}
