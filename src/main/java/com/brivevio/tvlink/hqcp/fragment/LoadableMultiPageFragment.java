package com.brivevio.tvlink.hqcp.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.SlideInRecyclerView;

/**
 * A reusable fragment that shows a loadable page in a recycler view. It contains no data
 * of its own; the data controller is supplied by subclasses through createController.
 */
public abstract class LoadableMultiPageFragment extends BaseHqcpFragment {

    /**
     * An interface to be implemented on the object that is to receive data load updates.
     */
    public interface LoadListener {
        public void onResult(boolean success);
    }

    protected View rootView;
    protected byte pageType;
    protected String relevantId;
    protected String subState = null;
    protected Context context;
    protected CacheStore controller;
    private StateListener listener4;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match the ones read back in onCreateView. listener4 is not saved, so after
        // recreation it is null until configure is called again.
        super.onSaveInstanceState(outState);
        outState.putByte("pageType", pageType);
        outState.putString("relevantId", relevantId);
        outState.putString("currentSubState", subState);
    }

    /**
     * Interface to retrieve data for the RecyclerView
     * @return The data controller
     */
    protected abstract CacheStore createController(ExtendedApp app);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The application object must be an ExtendedApp or this cast throws. A new controller is
        // created on every attach.
        ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        this.controller = createController(app);
    }

    /**
     * Initializes the fragment with the page type to load and the optional id
     * the page relates to.
     *
     * @param pageType The page type to load
     * @param reqId The id the page relates to
     * @param listener4 Notified with the page type once the content is shown
     */
    public void configure(byte pageType, String reqId, StateListener listener4) {
        this.pageType = pageType;
        this.listener4 = listener4;
        this.relevantId = reqId;
    }

    /**
     * Returns the layout id for this fragment.  Can be overridden with a custom
     * layout id if necessary.
     *
     * @return The layout id to load
     */
    protected int getLayoutId() {
        return R.layout.hqcp_fragment_loadable_multi_page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);

        SlideInRecyclerView recycler;

        // Restored values replace whatever configure set before the view was rebuilt.
        if (savedInstanceState != null) {
            pageType = savedInstanceState.getByte("pageType");
            relevantId = savedInstanceState.getString("relevantId");
            subState = savedInstanceState.getString("currentSubState");
        }

        recycler = (SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        if (recycler != null) {
            // bottomPadding is the inherited field. Applying it here covers padding that
            // setBottomPadding stored before the view existed.
            recycler.setBottomPadding(this.bottomPadding);
        }

        hideTopShadow();

        return rootView;
    }

    public void setBottomPadding(int padding) {
        // Stored even without a view, so that onCreateView applies it later.
        this.bottomPadding = padding;
        if (rootView != null) {
            SlideInRecyclerView recycler = (SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            if (recycler != null) {
                recycler.setBottomPadding(this.bottomPadding);
            }
        }
    }

    protected void setLoadingProgress(int color) {
        // Requires rootView, so this may only be called after onCreateView.
        ProgressBar bar = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);

        ViewHelper.tintProgressBar(bar, color);
    }

    /**
     * Hides the mock top shadow on API 21 and above.
     */
    @SuppressLint("NewApi")
    @TargetApi(21)
    private void hideTopShadow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View v = rootView.findViewById(R.id.fragment_mock_top_shadow);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }

    protected void showContent() {
        if (rootView != null) {
            SlideInRecyclerView recycler = (SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            final ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);

            Animations.alpha(progress, 1.0f, 0.0f, null, animationDurations.shortAnimTime, animationDurations);
            Animations.alpha(recycler, 0.0f, 1.0f, null, animationDurations.shortAnimTime, animationDurations);

            // With no listener the state change is dropped, not deferred as in
            // LoadablePageFragment.
            if (listener4 != null) {
                listener4.onStateChanged(pageType);
            }
        }
    }

    protected void showLoading() {
        if (rootView != null) {
            SlideInRecyclerView recycler = (SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            final ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);

            Animations.alpha(progress, 0.0f, 1.0f, null, animationDurations.shortAnimTime, animationDurations);
            Animations.alpha(recycler, 1.0f, 0.0f, null, animationDurations.shortAnimTime, animationDurations);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (rootView != null) {
            try {
                // Only this fragment's root view leaves the parent container. Any failure is
                // ignored.
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if(parent != null)
                    parent.removeView(rootView);
            }catch(Exception e){
                //fail silently
            }
        }
    }
}
