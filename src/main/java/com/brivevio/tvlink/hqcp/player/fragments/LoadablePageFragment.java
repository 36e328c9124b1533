/*
 * Shows a result list behind a progress indicator, for a page whose content depends on a layout
 * mode byte set by the pager. onCreateView reads the animation timing, shows the loading state and
 * calls the subclass's loadPage with the mode and NowPlaying listener. The subclass later passes a
 * ResultListAdapter to showAdapter, which hides loading, reports to the activity and attaches the
 * list. supportsMode decides whether the indicator is shown at first and whether the switch back
 * to the list is animated. reload repeats the load, but only in layout mode 0.
 */
package com.brivevio.tvlink.hqcp.player.fragments;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.tvlink.hqcp.player.adapters.ResultListAdapter;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.SupportRecyclerView;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;

@SuppressWarnings("ALL")
abstract public class LoadablePageFragment extends PlayerBaseFragment {

    protected BaseHQCPPlayerActivity.NowPlaying nowPlaying;
    private View rootView;
    /**
     * Set by the pager before the view exists; onCreateView, showAdapter and reload all read it.
     */
    private byte layoutMode;
    /**
     * Null until onCreateView; toggleLoading and reload do nothing while it is null.
     */
    private ExtendedApp.AnimationConfig animTiming;

    public void setLayoutMode(byte mode) {
        this.layoutMode = mode;
    }

    public void setNowPlaying(BaseHQCPPlayerActivity.NowPlaying nowPlayingListener) {
        this.nowPlaying = nowPlayingListener;
    }

    /**
     * Needs rootView from onCreateView. Loading is always turned off here, with animation only
     * when supportsMode accepts the current layout mode.
     */
    protected void showAdapter(ResultListAdapter adapter) {
        // turn loading off
        toggleLoading(false, supportsMode(this.layoutMode));
        // notify the activity
        if (activityCallback != null) {
            activityCallback.onPageLoaded();
        }
        // check if data is set and ready
        if (adapter != null && context != null) {
            final SupportRecyclerView rv = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            // get the base resources
            if (rv != null) {
                final Resources resources = context.getResources();
                final boolean landscape = resources.getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE;
                final boolean isTabletXL = resources.getBoolean(R.bool.isTablet) &&
                        resources.getBoolean(R.bool.isExtraLarge);
                // GridLayoutManager extends LinearLayoutManager, so both fit this variable. Two
                // columns are used only in landscape on a device whose resources mark it both
                // tablet and extra large; otherwise the list has one column.
                final LinearLayoutManager layoutManager = landscape && isTabletXL ? new GridLayoutManager(context, 2) :
                        new LinearLayoutManager(context);
                // set the view bottom padding
                rv.setBottomPadding(LayoutUtils.dpToPxRes(resources, 16));
                // set the layout manager and assign the adapter
                rv.setLayoutManager(layoutManager);
                rv.setAdapter(adapter);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.hqcp_fragment_loadable_page, container, false);
        final SupportRecyclerView rv = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        rv.setLayoutManager(new LinearLayoutManager(context));
        // style the progress bar on Lollipop and above
        tintLoadingIndicator();
        // set the animTiming
        if (context != null) {
            this.animTiming = ((ExtendedApp) context.getApplicationContext()).getScreenConfig(this.context);
        } else {
            // Without a context, a default config is built with a short animation time of 300.
            this.animTiming = new ExtendedApp.AnimationConfig();
            animTiming.shortAnimTime = 300;
        }
        // toggle loading without animation
        toggleLoading(supportsMode(this.layoutMode), false);
        // load page
        loadPage(this.layoutMode, this.nowPlaying);
        return rootView;
    }

    protected abstract void loadPage(byte layoutMode, BaseHQCPPlayerActivity.NowPlaying listener);

    protected abstract boolean supportsMode(byte mode);

    public void reload() {
        // Only layout mode 0 reloads; the pager assigns that mode to the episodes page and calls
        // reload from updateDependencies.
        if (this.layoutMode == 0) {
            if (context != null && animTiming != null) {
                toggleLoading(supportsMode(layoutMode), false);
                loadPage(layoutMode, nowPlaying);
            }
        }
    }

    /**
     * Shows the progress bar and hides the list when enabled, and the reverse otherwise. With
     * supported true, both views fade over animTiming.shortAnimTime; with false, alpha and
     * visibility are set at once. rootView must already exist, since it is used before the null
     * checks.
     */
    protected void toggleLoading(boolean enabled, boolean supported) {
        final SupportRecyclerView rv = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        final ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
        // check if the base rootView is available
        if (rv != null && rootView != null && animTiming != null) {
            // animate between the loading indicator and the list
            if (supported) {
                // Example with enabled true: the bar fades from 0 to 1 and the list from 1 to 0;
                // enabled false swaps those ranges.
                Animations.alpha(pb, enabled ? 0.0f : 1.0f, enabled ? 1.0f : 0.0f, null, animTiming.shortAnimTime, animTiming);
                Animations.alpha(rv, enabled ? 1.0f : 0.0f, enabled ? 0.0f : 1.0f, null, animTiming.shortAnimTime, animTiming);
            } else {
                pb.setAlpha(enabled ? 1.0f : 0.0f);
                pb.setVisibility(enabled ? View.VISIBLE : View.GONE);
                rv.setAlpha(!enabled ? 1.0f : 0.0f);
                rv.setVisibility(!enabled ? View.VISIBLE : View.GONE);
            }
        }
    }

    @TargetApi(21)
    private void tintLoadingIndicator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
            final int elevation = getAccentColor();
            ViewHelper.tintProgressBar(pb, elevation);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            try {
                // ensure all views are removed
                final ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null) {
                    // This clears every child of the container, not only this fragment's root
                    // view; any exception from the detach is swallowed.
                    parent.removeAllViews();
                }
            } catch (Exception e) {
                // ignore failures while detaching the root view
            }
        }
    }

    protected abstract int getAccentColor();
}
