/*
 * Base fragment showing a tab strip over a view pager, with a loading container it can slide or
 * toggle in place of the tabs. A subclass creates its CacheStore when the fragment attaches and
 * binds it to the inflated view in bindController, which runs on every view creation and again
 * from updateSection. applyTheme and the two animate methods color the tabs container, tab text,
 * indicator and loading views, and record the applied color and scheme so the next animation
 * starts from them. LoadTask lets subclasses run work off the main thread and then have
 * onContentLoaded called. Section, id, color, scheme and current page are kept across recreation
 * through the saved bundle.
 */
package com.brivevio.tvlink.hqcp.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.GroupAnimation;
import com.brivevio.tvlink.ui.LockableViewPager;
import com.brivevio.tvlink.ui.SlidingTabLayout;

/**
 * A fragment with a tab strip and a view pager whose content is bound through a data controller.
 */
public abstract class LoadableTabbedFragment extends AnimatedTabsFragment {

    protected LockableViewPager pager;
    protected SlidingTabLayout tabs;
    /**
     * Pager position, read back from the pager when state is saved and restored in onCreateView.
     */
    protected int currentPage;

    private View rootView;
    private Context context;
    private CacheStore controller;
    private byte section;
    private String referenceId;
    /**
     * Last color applied to the tabs container; applyTheme and animateBackground use it as the
     * animation start color and update it after each change.
     */
    private int tabsBackgroundColor;
    /**
     * Scheme from the last applyTheme call; it sets the starting color when the loading text is
     * animated.
     */
    private boolean isDarkScheme;

    /**
     * Runs runTask on a background thread; once it finishes, onFinished runs on the main thread
     * and by default calls onContentLoaded.
     */
    public class LoadTask extends AsyncTask<Void, Object, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            return this.runTask(voids);
        }

        /**
         * Override point for the background work; the default does nothing and returns null.
         */
        protected Void runTask(Void... voids) {
            // over ride me
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onFinished(aVoid);
        }

        protected void onFinished(Void result) {
            onContentLoaded();
        }

    }

    /**
     * Receives the controller, the inflated root view, the last tabs color and the reference id;
     * the section is not among the arguments.
     */
    protected abstract void bindController(CacheStore c, View rootView, int color, String subreddit);

    /**
     * Interface to retrieve data for the RecyclerView
     * @return The data controller
     */
    protected abstract CacheStore createController(ExtendedApp app, Context context);
    protected abstract int getTabsBackgroundColor();
    protected abstract void onContentLoaded();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        this.controller = createController(app, context);
    }

    /**
     * Only stores the values, which the next onCreateView binds, while updateSection also rebinds
     * an existing view.
     */
    public void configure(byte section, String reqId) {
        this.section = section;
        this.referenceId = reqId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putByte("currentSection", this.section);
        outState.putString("currentReferenceId", this.referenceId);
        outState.putInt("currentTabsBackgroundColor", this.tabsBackgroundColor);
        outState.putBoolean("currentSchemeIsDark", this.isDarkScheme);
        // The page is saved only while a pager exists; when the key is missing, onCreateView falls
        // back to page 0.
        if (pager != null){
            currentPage = pager.getCurrentItem();
            outState.putInt("currentPage", currentPage);
        }
    }

    protected void setInitialShadowVisible(boolean visible) {
        if (rootView != null) {
            View view = rootView.findViewById(R.id.hqcp_fragment_loadable_tabbed_initial_shadow);
            if (view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.hqcp_fragment_loadable_tabbed, container, false);

        this.pager = (LockableViewPager) rootView.findViewById(R.id.hqcp_fragment_loadable_tabbed_view_pager);
        this.tabs = (SlidingTabLayout) rootView.findViewById(R.id.hqcp_fragment_loadable_tabbed_tabs);

        if (savedInstanceState != null) {
            this.section = savedInstanceState.getByte("currentSection");
            this.referenceId = savedInstanceState.getString("currentReferenceId");
            this.tabsBackgroundColor = savedInstanceState.getInt("currentTabsBackgroundColor");
            this.isDarkScheme = savedInstanceState.getBoolean("currentSchemeIsDark");

            if (savedInstanceState.containsKey("currentPage")) {
                this.currentPage = savedInstanceState.getInt("currentPage");
            }else{
                currentPage = 0;
            }
        }

        // Runs on every view creation, so a recreated view is bound with the restored color and
        // reference id.
        bindController(this.controller, this.rootView, this.tabsBackgroundColor, this.referenceId);

        return rootView;
    }

    protected void showLoading() {
        this.switchViews(false, true);
    }

    /**
     * Switches between the loading container and the tabs.
     * @param loading true to show the loading container, false to show the tabs
     * @param animate true to slide the views horizontally instead of toggling visibility
     */
    protected void switchViews(boolean loading, boolean animate) {
        if (rootView != null && context != null) {
            RelativeLayout loadingContainer = (RelativeLayout) rootView.findViewById(R.id.hqcp_fragment_loadable_tabbed_loading_container);
            SlidingTabLayout tabsx = (SlidingTabLayout) rootView.findViewById(R.id.hqcp_fragment_loadable_tabbed_tabs);

            if (loadingContainer != null && tabsx != null) {
                if (animate) {
                    // The screen width in pixels is the slide distance, so a view sliding out ends
                    // fully past the left edge; on a 1080-pixel screen, showing loading moves the
                    // tabs from 0 to -1080 and the loading container from 1080 to 0.
                    float x = context.getResources().getDisplayMetrics().widthPixels;
                    if (loading) {
                        // tabs slide out, loading slides in
                        Animations.x(tabsx, 0.0f, -x, null, animationDurations.shortAnimTime, animationDurations);
                        Animations.x(loadingContainer, x, 0.0f, null, animationDurations.shortAnimTime, animationDurations);
                    } else {
                        // loading slides out, tabs slide in
                        Animations.x(loadingContainer, 0.0f, -x, null, animationDurations.shortAnimTime, animationDurations);
                        Animations.x(tabsx, x, 0.0f, null, animationDurations.shortAnimTime, animationDurations);
                    }
                }
                else {
                    // Without animation the views are toggled by visibility, and the view being
                    // shown has its X reset to 0, since an earlier slide may have left it off
                    // screen.
                    loadingContainer.setVisibility(loading ? View.VISIBLE : View.GONE);
                    tabsx.setVisibility(loading ? View.GONE : View.VISIBLE);

                    // x translations

                    if (loading) {
                        loadingContainer.setX(0.0f);
                    }else {
                        tabsx.setX(0.0f);
                    }
                }
            }
        }
    }

    protected GroupAnimation applyTheme(int color, boolean isDarkScheme, boolean allowAnimate, boolean execute) {

        // With no context or view nothing is styled and the stored color and scheme stay
        // unchanged; the returned GroupAnimation is null whenever allowAnimate is false.
        Resources resources = (context != null) ? context.getResources() : null;
        GroupAnimation groupAnimation = (allowAnimate) ? new GroupAnimation(animationDurations.shortAnimTime, null, animationDurations) : null;

        if (resources != null && rootView != null) {
            RelativeLayout tabsContainer = (RelativeLayout) rootView.findViewById(R.id.hqcp_fragment_loadable_tabbed_tabs_container);
            TextView loadingText = (TextView) rootView.findViewById(R.id.hqcp_fragment_loadable_tabbed_loading_text);
            ProgressBar loadingBar = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_loadable_tabbed_loading_bar);

            final int secondaryBlack = ViewHelper.getColorCompat(resources, R.color.secondary_black);
            final int primaryWhite = ViewHelper.getColorCompat(resources, R.color.primary_white);
            final int secondaryWhite = ViewHelper.getColorCompat(resources, R.color.secondary_white);

            if (tabsContainer != null) {
                if (allowAnimate) {
                    groupAnimation.setCurrentView(tabsContainer);
                    // Animates from the previously applied color to the new one;
                    // tabsBackgroundColor changes only at the end of this block, so it still holds
                    // the old value here.
                    groupAnimation.backgroundColor(this.tabsBackgroundColor, color);
                }else{
                    tabsContainer.setBackgroundColor(color);
                }
            }

            if (tabs == null) {
                tabs = (SlidingTabLayout) rootView.findViewById(R.id.hqcp_fragment_loadable_tabbed_tabs);
            }

            if (tabs != null) {
                // Light schemes get primary white tab text, dark schemes secondary black.
                tabs.setCurrentTextColor(!isDarkScheme ? primaryWhite : secondaryBlack);

                // Copied into final locals so the anonymous colorizer can capture them; every tab
                // gets the same indicator color and a transparent background.
                final boolean dark = isDarkScheme;
                final int indicator = secondaryBlack;
                final int background = primaryWhite;

                SlidingTabLayout.TabColorizer tabColorizer = new SlidingTabLayout.TabColorizer() {
                    @Override
                    public int getIndicatorColor(int position) {
                        return dark ? indicator : background;
                    }

                    @Override
                    public int getBackgroundColor(int position) {
                        return Color.TRANSPARENT;
                    }
                };

                tabs.setCustomTabColorizer(tabColorizer);
            }

            if (allowAnimate) {
                groupAnimation.setCurrentView(loadingText);
                // this.isDarkScheme still holds the previous scheme, so the text fades from the
                // old scheme's color to the new one; switching from dark to light, for example,
                // fades from secondary black to primary white.
                groupAnimation.textColor(this.isDarkScheme ? secondaryBlack : primaryWhite,
                                         !isDarkScheme ? primaryWhite : secondaryBlack);
            }else{
                loadingText.setTextColor(!isDarkScheme ? primaryWhite : secondaryBlack);
            }

            if (loadingBar != null) {
                ViewHelper.tintProgressBar(loadingBar, (!isDarkScheme) ? secondaryWhite : secondaryBlack);
            }

            // Recorded last so that the animations above read the previous values.
            this.tabsBackgroundColor = color;
            this.isDarkScheme = isDarkScheme;
        }

        // With execute false the caller gets the unplayed group and can add further steps before
        // playing it.
        if (allowAnimate && execute) {
            groupAnimation.play();
        }

        return groupAnimation;
    }

    public void updateSection(byte section, String reqId) {
        this.section = section;
        this.referenceId = reqId;

        if (rootView != null) {
            bindController(this.controller, this.rootView, this.tabsBackgroundColor, this.referenceId);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (rootView != null) {
            try {
                // Clears all children of the parent container, including this fragment's root
                // view; any exception is swallowed.
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if(parent != null)
                    parent.removeAllViews();
            }catch(Exception e){
                //fail silently
            }
        }
    }

    @Override
    public GroupAnimation animateBackground(int color, GroupAnimation groupAnimation) {
        // The target color comes from getTabsBackgroundColor, and the stored color is set to it
        // even when the tabs container is missing; the group comes back unplayed.
        if (rootView != null && context != null && groupAnimation != null) {
            RelativeLayout tabsContainer = (RelativeLayout) rootView.findViewById(R.id.hqcp_fragment_loadable_tabbed_tabs_container);

            if (tabsContainer != null) {
                groupAnimation.setCurrentView(tabsContainer);
                groupAnimation.backgroundColor(tabsBackgroundColor, this.getTabsBackgroundColor());
            }

            tabsBackgroundColor = this.getTabsBackgroundColor();
        }

        return groupAnimation;
    }

    @Override
    public GroupAnimation animateBackgroundTransition(int color1, int color2, GroupAnimation groupAnimation) {
        // Does nothing when the colors match or no view exists, and leaves tabsBackgroundColor
        // unchanged, so a later applyTheme or animateBackground still starts from the previously
        // stored color.
        if (rootView != null && color1 != color2) {
            RelativeLayout tabsContainer = (RelativeLayout) rootView.findViewById(R.id.hqcp_fragment_loadable_tabbed_tabs_container);

            if (tabsContainer != null) {
                groupAnimation.setCurrentView(tabsContainer);
                groupAnimation.backgroundColor(color1, color2);
            }
        }

        return groupAnimation;
    }
}
