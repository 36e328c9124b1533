/*
 * Hosts the settings screen: onCreate inflates the layout, reads the last shown tab index from any
 * saved state, then builds a two-page pager and links the tab strip to it. onSaveInstanceState
 * writes the pager's current item under the same "current_page" key that onCreate reads, so a
 * recreated activity reopens on the same tab. The remaining overrides answer the base activity's
 * questions about this screen with fixed values.
 */
package com.brivevio.tvlink.settings;

import android.os.Bundle;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.BaseActivity;
import com.brivevio.tvlink.ui.LockableViewPager;
import com.brivevio.tvlink.ui.SlidingTabLayout;
import com.brivevio.tvlink.util.ViewHelper;

public class SettingsActivity extends BaseActivity {
    /**
     * Tab index to open on; stays 0 unless a saved state carries "current_page".
     */
    private int currentPage = 0;
    private LockableViewPager viewPager;

    @Override
    public void onCreate(final Bundle savedInstano) {
        super.onCreate(savedInstano);
        setContentView(R.layout.settings);

        // Null on a fresh start; a saved state without the key also falls back to the first tab.
        if (savedInstano != null) {
            currentPage = savedInstano.containsKey("current_page") ? savedInstano.getInt("current_page") : 0;
        }

        setupPager();
    }

    private void setupPager() {
        final SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.settings_tabs);
        viewPager = (LockableViewPager) findViewById(R.id.settings_view_pager);

        // Without either view there is nothing to link, so setup stops here; a null viewPager also
        // makes onSaveInstanceState skip saving the tab.
        if (viewPager == null || slidingTabLayout == null) return;

        final SettingsPagerAdapter settingsPagerAdapter = new SettingsPagerAdapter(this, getResources());

        viewPager.setAdapter(settingsPagerAdapter);
        // Jumps to the restored page without a scroll animation; this follows setAdapter because
        // the pager has no pages before an adapter is set.
        viewPager.setCurrentItem(currentPage, false);
        // With only two pages, a limit of 3 keeps both pages built once created, so switching tabs
        // does not tear a page down and rebuild it.
        viewPager.setOffscreenPageLimit(3);
        // Linked last, so the tab strip reads its titles from the adapter already attached to the
        // pager.
        slidingTabLayout.setViewPager(viewPager);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (viewPager == null) return;

        outState.putInt("current_page", viewPager.getCurrentItem());
    }

    @Override
    protected boolean isActivityReady() {
        return false;
    }

    @Override
    protected boolean handleSearchModeChange(byte cast) {
        return false;
    }

    @Override
    protected boolean hasPlaylist() {
        return false;
    }

    @Override
    protected boolean hasTransparentBars() {
        return false;
    }

    @Override
    protected void applyLayout() {

    }

    @Override
    protected int getPrimaryColor() {
        return ViewHelper.getColorCompat(
            getResources(),
            R.color.status_deep_grey);
    }

    @Override
    protected int getNavColor() {
        return ViewHelper.getColorCompat(
            getResources(),
            R.color.positive_deep_grey);
    }

    @Override
    protected String getScreenTitle() {
        return getResources().getString(R.string.settings);
    }

    @Override
    protected int getIconRes() {
        return R.drawable.settings;
    }

    @Override
    protected boolean isLocked() {
        return false;
    }

    @Override
    protected boolean hasTransitions() {
        return false;
    }

    @Override
    protected boolean hasDrawer() {
        return true;
    }

    @Override
    protected byte getSectionId() {
        return 14;
    }
}
