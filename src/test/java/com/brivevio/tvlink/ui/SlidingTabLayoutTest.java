/*
 * Checks SlidingTabLayout over a ViewPager of three empty titled pages. show() builds the adapter,
 * places the tabs above the pager in an activity window, links them and records each colour report
 * from the status listener. The tests count and tap the tabs in the strip, which the layout holds
 * as its first child. They also check the colour reported as pages are selected or half dragged,
 * and a custom colorizer's clear backgrounds. Colours and listeners set before show() are expected
 * to take effect once the pager is linked.
 */
package com.brivevio.tvlink.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SlidingTabLayoutTest {

    private static final String[] TITLES = {"One", "Two", "Three"};

    /**
     * Field initialisers run per test instance, so each test gets its own activity, pager, tabs
     * and report list.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final ViewPager pager = new ViewPager(activity);
    private final SlidingTabLayout tabs = new SlidingTabLayout(activity);
    /**
     * Each report is colour, page position and scroll offset as a whole percentage, so an offset
     * of 0.5 becomes 50.
     */
    private final List<int[]> reports = new ArrayList<>();

    // three empty pages titled One, Two and Three, under the tabs in a shown window
    private void show() {
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(activity);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Fixed heights of 100 for the tabs and 400 for the pager, with MATCH_PARENT width, give
        // the pager a real width for the fake drag.
        root.addView(tabs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));
        activity.setContentView(root);
        tabs.setViewPager(pager);
        // The listener is attached after linking; lastReport() reads only the newest entry, so any
        // earlier reports do not affect the checks.
        tabs.setStatusChangeListener(new SlidingTabStrip.StatusChangeListener() {
            @Override
            public void onStatusChanged(int color, int position, float offset) {
                reports.add(new int[]{color, position, Math.round(offset * 100)});
            }
        });
        // Idling runs layout and posted work, so the tab views exist before the tests read or tap
        // them.
        ShadowLooper.idleMainLooper();
    }

    private ViewGroup strip() {
        return (ViewGroup) tabs.getChildAt(0);
    }

    private int[] lastReport() {
        return reports.get(reports.size() - 1);
    }

    @Test
    public void showsOneTabPerPageAndATapSelectsItsPage() {
        show();
        // One TextView tab per page title, in adapter order.
        assertEquals(3, strip().getChildCount());
        assertEquals("Two", ((TextView) strip().getChildAt(1)).getText().toString());

        strip().getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void reportsThePageColourBlendedAsThePagerScrolls() {
        // One background colour per page, in page order.
        tabs.setBackgroundColors(new int[]{Color.rgb(200, 0, 0), Color.rgb(0, 0, 200), Color.BLACK});
        final List<Integer> selected = new ArrayList<>();
        // The page listener is given to the tabs, not the pager, yet it must hear the selection of
        // page 1.
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selected.add(position);
            }
        });
        show();

        pager.setCurrentItem(1, false);
        assertEquals(Color.rgb(0, 0, 200), lastReport()[0]);
        assertTrue(selected.contains(1));

        pager.setCurrentItem(0, false);
        pager.beginFakeDrag();
        // Dragging left by half the width leaves position 0 at offset 0.5, reported as 50. The
        // colour blends half of rgb(200,0,0) with half of rgb(0,0,200), giving rgb(100,0,100).
        pager.fakeDragBy(-pager.getWidth() / 2f);
        int[] half = lastReport();
        assertEquals(0, half[1]);
        assertEquals(50, half[2]);
        assertEquals(Color.rgb(100, 0, 100), half[0]);
    }

    @Test
    public void aColorizerWithClearBackgroundsReportsClear() {
        // The colorizer supplies the background colours, so the report for page 2 is its
        // TRANSPARENT.
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return Color.WHITE;
            }

            @Override
            public int getBackgroundColor(int position) {
                return Color.TRANSPARENT;
            }
        });
        show();
        pager.setCurrentItem(2, false);
        assertEquals(Color.TRANSPARENT, lastReport()[0]);
    }
}
