package com.brivevio.tvlink;

import android.app.Activity;
import android.os.Environment;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.media.MediaProvider;

/**
 * The start (README, "Start"): `mvn -B test -Dtest=Start`. Runs the app under Robolectric as a
 * phone would (AppHarness does the host's part; the phone's media library holds the media
 * provider stand-in's samples), pairs with the stand-in TV, opens HomeActivity and then each
 * screen of the navigation drawer, prints what each screen shows and saves a screenshot of each
 * under target/screens/. Not part of the test run (surefire runs the *Test classes).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {

    /** Drawer items that open no screen of the app: the one shown, the purchase, a web page. */
    private static final List<String> NOT_SCREENS = Arrays.asList("Home", "Purchase licence", "Privacy policy");

    @Rule public final AppHarness harness = new AppHarness();

    private final StringBuilder report = new StringBuilder();
    private int count;

    @Test
    public void start() throws Exception {
        PrintStream err = System.err;
        // Robolectric reports every broadcast on stderr
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        try {
            MediaProvider.makeSamples(Environment.getExternalStorageDirectory());
            harness.media.scan();
            Activity connection = harness.launch();
            harness.startTv();
            harness.waitFor("the stand-in TV in the list of TVs", () -> harness.texts().contains("Samsung TV"));
            show("the TV found");
            harness.tap("Samsung TV");
            show("pairing");
            harness.follow();
            show("paired, " + (harness.app.isLicensed() ? "licensed" : "unlicensed: the ads are placeholders"));
            for (List<String> item : harness.items(harness.openDrawer())) {
                if (!NOT_SCREENS.contains(item.get(0))) {
                    harness.tapItem(harness.openDrawer(), item.get(0));
                    harness.follow();
                    show("drawer item " + item.get(0));
                    harness.back();
                }
            }
        } finally {
            System.setErr(err);
            System.out.println(report);
        }
    }

    /** Prints the texts of the screen in front, a few lines of them, and saves its screenshot. */
    private void show(String how) throws Exception {
        for (int i = 0; i < 25; i++) {
            harness.idle();
        }
        Activity screen = harness.screen();
        String name = String.format("%02d-%s", ++count, screen.getClass().getSimpleName());
        report.append(String.format("%n== %s (%s), target/screens/%s.png%n", screen.getClass().getSimpleName(), how,
                name, name));
        harness.screenshot(name);
        StringBuilder line = new StringBuilder("   ");
        int lines = 0;
        for (String text : harness.texts()) {
            String shown = text.replace('\n', ' ');
            if (line.length() + shown.length() > 100) {
                report.append(line).append('\n');
                line = new StringBuilder("   ");
                if (++lines == 4) {
                    break;
                }
            }
            line.append(shown).append(" | ");
        }
        if (lines < 4) {
            report.append(line).append('\n');
        }
    }
}
