/*
 * Base fragment for a single loadable page: it inflates a layout with a recycler view and a
 * progress bar, cross-fades between them, and leaves data loading to subclasses. A subclass
 * supplies its CacheStore from createController when the fragment attaches, and implements
 * loadData, which setActive calls. onLoadData runs once, started by whichever of configure and
 * setListener completes the setup second. Page type, id and color survive recreation through the
 * saved bundle, while listener5, executor and handler are not saved and stay null after recreation
 * until configure runs again.
 */
package com.brivevio.tvlink.hqcp.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.SupportRecyclerView;

import java.util.concurrent.ExecutorService;

public abstract class LoadablePageFragment extends BaseHqcpFragment {

    /**
     * Immutable pairing of a page type with the id that page relates to.
     */
    public static class PageIdentity {
        public PageIdentity(byte type, String ident) {
            this.pageType = type;
            this.relevantId = ident;
        }

        public final byte pageType;
        public final String relevantId;
    }

    protected Context context;
    protected View rootView;
    protected CacheStore controller;
    protected byte pageType = 0;
    protected String relevantId = null;
    protected int primaryColor;

    /**
     * Receives the page type when content is shown; if it is still null at that moment,
     * pendingNotify holds the call until configure sets it.
     */
    private StateListener listener5;

    protected ExecutorService executor;
    protected Handler handler;

    protected boolean active = false;
    /**
     * Set by showContent when listener5 is missing; configure clears it and delivers the missed
     * notification.
     */
    private boolean pendingNotify = false;
    /**
     * Ensures onLoadData runs at most once per instance, whichever of configure and setListener
     * starts it.
     */
    private boolean loaded = false;

    /**
     * Interface to retrieve data for the RecyclerView
     *
     * @return The data controller
     */
    protected abstract CacheStore createController(ExtendedApp app);

    /**
     * loadData is called on every call, whether the flag becomes true or false, so subclasses read
     * active to decide what to do.
     */
    public void setActive(boolean isActive) {
        active = isActive;
        loadData();
    }

    /**
     * The padding goes into the inherited field and reaches the recycler at once only when the
     * view and recycler already exist.
     */
    public void setBottomPadding(int padding) {
        this.bottomPadding = padding;
        if (rootView != null) {
            SupportRecyclerView recycler = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            if (recycler != null) {
                recycler.setBottomPadding(this.bottomPadding);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putByte("pageType", pageType);
        outState.putString("relevantId", relevantId);
        outState.putInt("primaryColor", primaryColor);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        this.controller = createController(app);
    }

    /**
     * The executor and handler are kept in protected fields for subclasses to use once loading
     * starts.
     */
    public void configure(byte pageType, String subreddit, StateListener listener5, int color, ExecutorService executor, Handler handler) {
        this.pageType = pageType;
        this.relevantId = subreddit;
        this.listener5 = listener5;
        this.primaryColor = color;
        this.executor = executor;
        this.handler = handler;

        // content was shown before a listener was set
        if (this.pendingNotify && listener5 != null) {
            this.pendingNotify = false;
            listener5.onStateChanged(pageType);
        }

        // Starts the load here when the inherited listener was already set; otherwise setListener
        // starts it later, once these fields are filled.
        if (this.listener !=null && !loaded) {
            this.loaded = true;
            onLoadData();
        }
    }

    @Override
    public void setListener(ContentListener listener, int position) {
        super.setListener(listener, position);
        // Executor and handler set here show that configure has already run, so the new listener
        // completes the setup and the load starts.
        if (!this.loaded && this.executor != null && this.handler != null) {
            this.loaded = true;
            onLoadData();
        }
    }

    /**
     * Hook run once when setup completes; empty by default.
     */
    protected void onLoadData() {

    }

    protected abstract void loadData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.hqcp_fragment_loadable_page, container, false);

        // Only the identity and color come back from the bundle; listener5, executor and handler
        // keep whatever this instance already holds.
        if (savedInstanceState != null) {
            pageType = savedInstanceState.getByte("pageType");
            relevantId = savedInstanceState.getString("relevantId");
            primaryColor = savedInstanceState.getInt("primaryColor");
        }

        hideTopShadow();
        return rootView;
    }

    protected void setLoadingProgress(int color) {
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

    /**
     * Fades the progress bar out and the recycler in over the short duration, then notifies
     * listener5 with the page type, or records the notification for configure to deliver.
     */
    protected void showContent() {
        if (rootView != null) {
            SupportRecyclerView recycler = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);

            if (progress != null) {
                Animations.alpha(progress, 1.0f, 0.0f, null, animationDurations.shortAnimTime, animationDurations);
            }

            Animations.alpha(recycler, 0.0f, 1.0f, null, animationDurations.shortAnimTime, animationDurations);

            if (listener5 != null) {
                listener5.onStateChanged(pageType);
            }else{
                pendingNotify = true;
            }
        }
    }

    protected void hideLoading() {
        // A page type of 0, the default before configure, leaves the progress bar untouched;
        // unlike showContent, this does not fade the recycler in.
        if (pageType != 0) {
            ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);

            if (progress != null) {
                Animations.alpha(progress, 1.0f, 0.0f, null, animationDurations.shortAnimTime, animationDurations);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches the root view from its container; any exception here is swallowed.
        if (rootView != null) {
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if(parent != null)
                    parent.removeView(rootView);
            }catch(Exception e){
                //fail silently
            }
        }
    }
}
