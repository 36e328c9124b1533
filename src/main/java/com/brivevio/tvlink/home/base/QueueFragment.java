package com.brivevio.tvlink.home.base;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.home.adapter.QueueAdapter;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.SlideInRecyclerView;
import com.brivevio.tvlink.ui.recyclerviewdragdrop.ExtendedItemTouchHelper;
import com.brivevio.tvlink.ui.recyclerviewdragdrop.TouchHelperCallback;
import com.brivevio.tvlink.util.LayoutUtils;

import java.util.ArrayList;

/**
 * A fragment in the Home primary view pager.
 * Refers primarily to the QueueAdapter that is used here.
 *
 */
public class QueueFragment extends BaseHomeFragment
{

    public interface QueueCallbacks
    {

        void onClearClicked();
        void onSaveVisibleChanged(boolean showDetails);
        void onSaveAsPlaylist(String name);
        void onItemClicked(int index);

    }

    private Context context2;
    private RelativeLayout layout;
    private boolean loading = false, saveVisible;
    /**
     * Starts at 0, so the first draw uses position 0. Set to -1 after each updateViews until
     * applyState stores a new position.
     */
    private int scrollPosition;
    private QueueAdapter queueAdapter;
    private ArrayList<MediaItem> items;
    /**
     * Created on the thread that builds the fragment, so queue changes are redrawn there whatever
     * thread reports them.
     */
    private final Handler handler = new Handler();
    private DisplayState pendingState;

    /**
     * Handed to the app in loadItems through addListener and removed again in onDestroy. Each change
     * posts reloadItems rather than redrawing directly.
     */
    private final ExtendedApp.QueueListener queueChangeListener = new ExtendedApp.QueueListener()
    {
        @Override
        public void onQueueChanged()
        {
            // reload queue
            if (null != handler)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        reloadItems();
                    }
                });
            }
        }
    };

    private final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup()
    {
        public int getSpanSize(int position)
        {
            return (position == 0 ? 2 : 1);
        }
    };

    /**
     * layout is nulled first so a reloadItems still queued on handler skips drawing. The cast to
     * ExtendedApp may throw, which is ignored; context2 is cleared regardless.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        layout = null;

        // clear up queue adapter
        if (null != queueAdapter)
            queueAdapter.release();

        // unregister queue listener
        try
        {
            items = null;

            if (null != context2)
                ((ExtendedApp) (context2.getApplicationContext())).removeListener(queueChangeListener);
        }
        catch (Exception ex)
        {
            // ignore
        }

        context2 = null;
    }

    private final QueueCallbacks callbacks = new QueueCallbacks()
    {

        @Override
        public void onClearClicked()
        {
            if (null != listener)
                listener.onQueueCleared();
        }

        @Override
        public void onSaveAsPlaylist(String name)
        {
            if (null != listener)
                listener.onCreatePlaylist(name);
        }

        @Override
        public void onSaveVisibleChanged(boolean showDetails)
        {
            // Kept so adapters rebuilt by updateViews start with the same header state.
            QueueFragment.this.saveVisible = showDetails;

            // update queue adapter state
            if (null != queueAdapter)
                queueAdapter.setSaveVisible(showDetails);
        }

        @Override
        public void onItemClicked(int index)
        {
            if (null != listener)
                listener.onQueueItemSelected(index);
        }

    };

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        context2 = context;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        try
        {
            if (null != layout)
            {
                ViewGroup parentView = (ViewGroup) layout.getParent();
                if (null != parentView)
                    parentView.removeAllViews();
            }

        }
        catch (Exception ex)
        {
            // parent container nulled by system. ignore.
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        layout = (RelativeLayout) inflater.inflate(R.layout.home_queue_fragment, container, false);

        // Set before replaying pendingState, so applyState only records the scroll position. The
        // load task then draws once.
        loading = true;

        if (null != pendingState)
        {
            applyState(pendingState, false);
            pendingState = null;
        }

        // kick off background task to refresh queue.
        new QueueLoadTask().execute();

        return layout;
    }

    @Override
    public DisplayState saveState()
    {
        DisplayState displayState = null;

        if (null != layout)
        {
            displayState = new DisplayState();

            SlideInRecyclerView collectionRecyclerView = (SlideInRecyclerView) layout.findViewById(R.id.home_queue_recyclerview);
            if (null != collectionRecyclerView)
            {
                RecyclerView.LayoutManager layoutManager = collectionRecyclerView.getCurrentLayoutManager();
                if (null != layoutManager && layoutManager instanceof LinearLayoutManager)
                    displayState.scrollOffset = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
            }
        }

        return displayState;
    }

    /**
     * Only the scroll position is compared. While loading, the new position is stored and applied
     * by the load task's updateViews.
     */
    @Override
    public void applyState(DisplayState displayState, boolean invalidate)
    {
        if (null != displayState && null != layout)
        {
            boolean doUpdate = false;

            // grab the recyclerView and test the scroll position.
            SlideInRecyclerView collectionRecyclerView = (SlideInRecyclerView) layout.findViewById(R.id.home_queue_recyclerview);
            if (null != collectionRecyclerView)
            {
                RecyclerView.LayoutManager layoutManager = collectionRecyclerView.getCurrentLayoutManager();
                if (null != layoutManager && layoutManager instanceof LinearLayoutManager)
                {
                    if (((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition() != displayState.scrollOffset)
                    {
                        doUpdate = true;
                        scrollPosition = displayState.scrollOffset;
                    }
                }
            }

            // update if it passes the doUpdate test or we are being forced.
            if ((doUpdate || invalidate) && !loading)
                refresh();
        }
        else
        {
            // stash incoming displayState so we can apply it once our UI is available.
            pendingState = displayState;
        }
    }

    private void refresh()
    {
        updateViews();
    }

    /**
     * Fetched from the app only while items is null. Later calls return the cached list until
     * reloadItems or onDestroy replaces it.
     */
    private ArrayList<MediaItem> loadItems()
    {
        if (null == items && null != context2)
        {
            items = ((ExtendedApp)context2.getApplicationContext()).addListener(queueChangeListener);
        }

        return items;
    }

    /**
     * Runs on the handler thread after a queue change. Replaces items with a fresh copy and
     * redraws; any exception is ignored, leaving the last drawn state.
     */
    private void reloadItems()
    {
        try
        {
            if (null != context2)
            {
                // take a copy of the current queue.
                items = ((ExtendedApp) context2.getApplicationContext()).copyQueue();

                // refresh our adapter with UI.
                updateViews();
            }
        }
        catch (Exception ex)
        {
            // ignore and move on. An error can occur if queue changes while we are updating our UI or vice-versa
        }
    }

    /**
     * Builds a new adapter, layout manager and drag helper on every call. With an empty or null
     * queue, the list is hidden and the empty notice is shown.
     */
    private void updateViews()
    {
        if (null != layout && null != context2)
        {
            final SlideInRecyclerView recyclerView = (SlideInRecyclerView) layout.findViewById(R.id.home_queue_recyclerview);
            TextView empty = (TextView) layout.findViewById(R.id.home_queue_no_items_notice);

            if ((null != ((ExtendedApp)context2.getApplicationContext())) && (null != recyclerView) && (null != empty))
            {
                // get items in queue from the app
                ArrayList<MediaItem> queue = loadItems();

                // test for entries
                if (null != queue && queue.size() > 0)
                {

                    // build a new adapter for the queue
                    queueAdapter = new QueueAdapter(animationConfig, context2, queue, callbacks, saveVisible);

                    final boolean isLandscape = context2.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

                    // Two columns in landscape, with item 0 across both; a single column in
                    // portrait.
                    LinearLayoutManager mLayoutManager = (isLandscape ? new GridLayoutManager(context2, 2) : new LinearLayoutManager(context2));
                    if (isLandscape)
                        ((GridLayoutManager)mLayoutManager).setSpanSizeLookup(spanSizeLookup);

                    // attach recyclerView layout manager and queue adapter to the recyclerView.
                    final TouchHelperCallback touchHelperCallback = new TouchHelperCallback(queueAdapter);
                    final ExtendedItemTouchHelper touchHelper = new ExtendedItemTouchHelper(touchHelperCallback);

                    final int padding = LayoutUtils.dpToPxRes(context2.getResources(), 8);
                    recyclerView.setRightPadding(padding);

                    // The drag helper is attached after the adapter animation ends, to the
                    // recycler view current at that point.
                    recyclerView.setAdapter(queueAdapter, mLayoutManager, new Animations.AnimationEventListener()
                    {
                        @Override
                        public void onAnimationFinished()
                        {
                            // attach touchHelper to be able to move queue items up and down via dragging
                            touchHelper.attachToRecyclerView(recyclerView.getCurrentRecyclerView());
                        }
                    }, scrollPosition);

                    // turn-off empty notice and show adapter
                    empty.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);

                }
                else
                {
                    // hide the recycler view and show the empty notice.
                    recyclerView.setVisibility(View.GONE);
                    empty.setVisibility(View.VISIBLE);
                }
            }

            // Runs whenever layout and context2 exist, even if the views were missing, so a stored
            // scroll is used at most once.
            scrollPosition = -1;
            loading = false;
        }
    }

    /**
     * Does no background work. onPostExecute runs refresh on the main thread after onCreateView
     * has returned.
     */
    private class QueueLoadTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... params)
        {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            onLoadFinished(result);
        }

        protected Void loadInBackground(Void... params)
        {
            return null;
        }

        protected void onLoadFinished(Void result)
        {
            refresh();
        }

    }

}
