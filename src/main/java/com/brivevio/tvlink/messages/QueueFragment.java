package com.brivevio.tvlink.messages;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.messages.adapters.QueueAdapter;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.SupportRecyclerView;
import com.brivevio.tvlink.ui.recyclerviewdragdrop.ExtendedItemTouchHelper;
import com.brivevio.tvlink.ui.recyclerviewdragdrop.TouchHelperCallback;

import java.util.ArrayList;

/**
 * Shows the playback queue and lets the user reorder, remove and clear its items.
 */
public final class QueueFragment extends Fragment {

    /**
     * Starts hidden so the first animateIn from onStart slides the queue in. Only animateIn sets
     * VISIBLE, and only the end of the slide-out sets HIDDEN.
     */
    private byte queueState = QUEUE_STATE_HIDDEN;

    /**
     * Whether the portrait list is open. toggleList flips it, and updateViews forces it true in
     * landscape, where the list is always shown.
     */
    private boolean expanded = false;
    /**
     * Three rows of 56dp, set in onAttach. computeListHeight never returns more than this.
     */
    private int maxListHeight;

    private Context context;
    private Resources resources;
    private ExtendedApp app;
    private ExtendedApp.AnimationConfig animConfig;

    private LayoutInflater inflater;
    private QueueAdapter adapter;
    private QueueListener listener;

    // views
    private View rootView;
    private RelativeLayout swipeHighlight;
    private CheckBox dontAskCheckBox;

    private ArrayList<MediaItem> items;

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * posted reloads run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Queue changes are not applied inside the notification. The reload is posted, so it runs
     * after the notifying call has returned.
     */
    private final ExtendedApp.QueueListener queueChangeListener = new ExtendedApp.QueueListener() {
        @Override
        public void onQueueChanged() {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        reloadItems();
                    }
                });
            }
        }
    };

    /**
     * onItemSelected only reports a position for the host to open; the fragment does not remove
     * that item from the app queue. onClear fires after the app queue has already been cleared.
     */
    public interface QueueListener {

        void onRefresh();
        void onItemSelected(int position);
        void onHide();
        void onClear();
    }

    /**
     * Listens to queue item events such as swaps and removals.
     */
    public interface ItemActionListener {

        void onItemSwapped(int from, int to);
        void onItemDismissed(int position);
    }

    /**
     * There are only two states, and the state checks in refreshQueue rely on there being no
     * third.
     */
    private final static byte QUEUE_STATE_VISIBLE = 0;
    private final static byte QUEUE_STATE_HIDDEN = 1;

    /**
     * Lazily registers the queue change listener and keeps the list it returns. Whenever items is
     * null (after unregisterQueueListener, or after onItemDismissed resets it), the next call
     * registers again.
     */
    private ArrayList<MediaItem> getItems() {

        if (items == null) {
            items = app.addListener(queueChangeListener);
        }
        
        return items;
    }
    
    /**
     * items is cleared before unregistering, so a later getItems registers afresh even if the
     * unregister call throws. Any exception is dropped.
     */
    private void unregisterQueueListener() {

        try {
            items = null;
            app.removeListener(queueChangeListener);
        } catch (Exception e) {}
    }
    
    /**
     * Does nothing before onAttach has set app. The copy replaces the registered list, so getItems
     * will not register again until items is reset.
     */
    private void reloadItems() {

        if (app != null) {
            items = app.copyQueue();
            rebuildAdapter();
        }
    }

    /**
     * The adapter is released and the recycler flushed before the queue listener is removed.
     * rootView must already exist at this point.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            adapter.release();
        }

        adapter = null;
        inflater = null;

        // flush the recycler view
        final SupportRecyclerView supportRecyclerView = (SupportRecyclerView) rootView.findViewById(R.id.queue_recycler_view);

        if (supportRecyclerView != null) {
            supportRecyclerView.flush();
        }
        
        unregisterQueueListener();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // initialize variables
        this.context = context;
        resources = context.getResources();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        app = (ExtendedApp) context.getApplicationContext();

        animConfig = app.getScreenConfig(context);

        // 56dp is one row. For example, at density 2.0 a row is 112px and the cap is 336px.
        maxListHeight = LayoutUtils.dpToPxRes(resources, 56) * 3;
    }

    public void setListener(QueueListener listener) {
        this.listener = listener;
    }

    /**
     * Landscape gives a side panel 45% (tablet) or 60% of the screen width, at full height less
     * the status and navigation bars. Portrait gives full width and wrapped height, with the list
     * sized to the queue. Nothing changes if the view, the activity or a valid two-element screen
     * size is missing.
     */
    private void updateLayoutSize() {

        if (rootView != null && context != null && resources != null && getActivity() != null) {

            final int orientation = resources.getConfiguration().orientation;
            final boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
            final boolean isTablet = resources.getBoolean(R.bool.isTablet);

            // determine the number of pixels for different parts of the screen
            final int[] screenDimens = LayoutUtils.getScreenSize(context, getActivity().getWindowManager());

            if (screenDimens != null && screenDimens.length == 2) {

                int width;
                int height;

                if (landscape) {
                    // For example, a 1920px wide phone gives 1152px and a 2048px wide tablet gives
                    // 922px.
                    width = Math.round(screenDimens[0] * (isTablet ? 0.45f : 0.6f));

                    final int statusBar = LayoutUtils.getStatusBarHeight(resources);
                    final int navigationBar = LayoutUtils.getNavigationBarHeight(context);

                    // For example, a 1080px high screen with a 48px status bar and a 96px
                    // navigation bar leaves 936px.
                    height = screenDimens[1] - navigationBar - statusBar;

                } else {

                    // portrait
                    width = screenDimens[0];
                    // WRAP_CONTENT is -2, not 0, so the non-zero check below still applies it.
                    height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    // size the list to the number of queued items
                    final SupportRecyclerView mRecyclerView = (SupportRecyclerView) rootView.findViewById(R.id.queue_recycler_view);

                    if (app != null && mRecyclerView != null) {

                        final ArrayList<MediaItem> items = getItems();

                        // An empty queue leaves the list's current height untouched.
                        if (items != null && items.size() > 0) {

                            // determine how many items are in the queue and contract / expand accordingly
                            final int adjHeight = computeListHeight(items);

                            // we'll use 56dp as the default height and expand/contract from there
                            mRecyclerView.getLayoutParams().height = adjHeight;
                        }
                    }
                }

                // Only a zero width or height is skipped, such as a landscape width rounded from a
                // zero screen width.
                if (width != 0 && height != 0) {
                    rootView.getLayoutParams().width = width;
                    rootView.getLayoutParams().height = height;
                }
            }
        }
    }

    /**
     * Requires rootView. Each call re-binds the click listeners and installs a new gesture
     * detector, and with setupAdapter true it also builds a fresh adapter. An empty queue skips the
     * listeners and the adapter but still applies elevation and the fling handler.
     */
    private void updateViews(final boolean setupAdapter) {

        // initialize variables
        swipeHighlight = (RelativeLayout) rootView.findViewById(R.id.queue_swipe_highlight_container);
        // update the layout size
        updateLayoutSize();
        // retrieve information from views
        ImageView ivQueue = (ImageView) rootView.findViewById(R.id.queue_image);
        final ImageView ivControl = (ImageView) rootView.findViewById(R.id.queue_control);
        final ImageView ivClear = (ImageView) rootView.findViewById(R.id.queue_clear);
        final TextView tvMessage = (TextView) rootView.findViewById(R.id.queue_text);
        final RelativeLayout mTopRoot = (RelativeLayout) rootView.findViewById(R.id.queue_top);
        final SupportRecyclerView mRecyclerView = (SupportRecyclerView) rootView.findViewById(R.id.queue_recycler_view);
        final boolean landscape = resources.getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;

        // Landscape forces the list open. Rotating back to portrait leaves expanded true until
        // toggleList flips it.
        if (landscape) {
            expanded = true;
        }
        // retrieve queue items
        final ArrayList<MediaItem> items = getItems();
        // make sure there are items
        if (items != null && items.size() > 0) {

            // view visibility
            mRecyclerView.setVisibility(expanded ? View.VISIBLE : View.GONE);

            // determine how many items are in the queue and contract / expand accordingly
            final int queueSize = items.size();
            // set the text
            final String newText = resources.getString(R.string.count_items_in_queue, Integer.toString(queueSize));
            // assign the text to the text view
            tvMessage.setText(newText);
            // assign clear button click listener
            ivClear.setOnClickListener(clearClickListener);
            // assign control button click listener
            ivControl.setOnClickListener(controlClickListener);
            // assign top relative layout bar click listener
            mTopRoot.setOnClickListener(headerClickListener);

                // make sure the queue icon is visible
                ivQueue.setVisibility(View.VISIBLE);
                // make sure the clear icon is visible
                ivClear.setVisibility(View.VISIBLE);
                // add tap listeners
                ivQueue.setOnClickListener(imageClickListener);

            // update the adapter ui if we need to
            if (setupAdapter) {
                // setupRecycler replaces the adapter and attaches a new touch helper on every
                // call.
                setupRecycler();
            }
        }

        applyElevation();
        
        // create the gesture detector
        final GestureDetectorCompat detector = new GestureDetectorCompat(context, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down keeps the detector tracking the gesture. With false,
                // onFling would never be reported.
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) { }

            @Override
            public boolean onSingleTapUp(MotionEvent e) { return false; }

            @Override
            public boolean onScroll(MotionEvent e, MotionEvent e2, float distanceX, float distanceY) { return false; }

            @Override
            public void onLongPress(MotionEvent e) { }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // a fast horizontal fling to the right hides the queue
                try {

                    if (e1 == null || e2 == null) {
                        return false;
                    }

                    // The 200 limits are raw pixels, not dp, so on denser screens they cover a
                    // shorter physical distance.
                    if (Math.abs(e1.getY() - e2.getY()) > 200f) {
                        // the travel was on the Y axis
                        return false;
                    }

                    // Only a rightward fling of more than 200px at over 200px/s hides the queue.
                    // Leftward flings do nothing.
                    if (e2.getX() - e1.getX() > 200f && Math.abs(velocityX) > 200f) {

                        hideQueue();
                    }

                } catch (final Exception e) {
                    // nothing
                }

                // Always false, so a fling is never reported as consumed.
                return false;
            }
        });

        // assign the on touch listener to get detailed gestures
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyElevation() {

        // Below API 21, the layout's mock shadow stays visible in place of elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            rootView.setElevation(10f);
            // hide the mock shadow
            rootView.findViewById(R.id.queue_mock_shadow).setVisibility(View.GONE);
        }
    }

    private final View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClearClicked();
        }
    };

    /**
     * In landscape the list is always open, so tapping the header hides the whole queue instead of
     * toggling the list. Without a context it falls back to toggling.
     */
    private final View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // if landscape, try to hide the queue
            if (context != null) {

                final boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

                if (isLandscape) {

                    // hide the queue
                    hideQueue();

                } else {

                    // try toggling the list
                    toggleList();
                }

            } else {

                // try toggling the list
                toggleList();
            }
        }
    };

    /**
     * Only reports position 0 to the host; the fragment itself does not remove the item from the
     * app queue here.
     */
    private final View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // ask the host to open the top item (position 0)
            notifyItemSelected(0);
        }
    };

    /**
     * Hides the queue and stops listening. items becomes null, so any later getItems registers the
     * listener again.
     */
    private final View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            hideQueue();
            unregisterQueueListener();
        }
    };

    /**
     * Runs after onAttach, so the context field used by the layout manager is already set.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        // initialize variables
        rootView = inflater.inflate(R.layout.queue, container, false);
        // initialize the recycler view
        final SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.queue_recycler_view);
        final LinearLayoutManager layout = new LinearLayoutManager(context);
        // assign the layout manager
        recyclerView.setLayoutManager(layout);
        // load the queue data
        new LoadQueueTask().execute();

        return rootView;
    }

    /**
     * animateIn returns early unless the queue is hidden, so returning to the foreground while
     * visible does not replay the slide-in.
     */
    @Override
    public void onStart() {
        super.onStart();

        animateIn();
    }

    /**
     * Updates the queue text to accurately reflect the number of items in
     * the queue.
     */
    private void updateCountText() {
        // Does nothing before attach or view creation.
        if (rootView != null && app != null) {

            final ArrayList<MediaItem> items = getItems();

            TextView tView = (TextView) rootView.findViewById(R.id.queue_text);

            if (tView != null && items != null) {

                int queueSize = items.size();

                tView.setText(resources.getString(
                        R.string.count_items_in_queue, Integer.toString(queueSize)));
            }
        }
    }

    /**
     * Rebuilds the adapter.
     */
    private void rebuildAdapter() {

        // perform additional cleanup
        SupportRecyclerView mRecyclerView = (SupportRecyclerView) rootView.findViewById(R.id.queue_recycler_view);

        // The old adapter is detached and dropped so that updateViews(true) installs a new one
        // built on the current items.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }

        adapter = null;
        updateViews(true);
        updateCountText();
    }

    /**
     * items is replaced with a fresh copy first, so the count and adapter checks below see the
     * latest queue. Only growth is merged into the existing adapter. The other branches either
     * notify an insert or rebuild the views. The host gets onRefresh whenever the view exists.
     */
    public void refreshQueue() {
        // call an update on the queue to ensure the correct data is
        // being displayed
        this.items = app.copyQueue();
        final ArrayList<MediaItem> items = getItems();
        // if the rootView associated with the fragment exists
        if (rootView != null) {
            boolean refreshed = false;
            // make sure the queue count is updated
            updateCountText();

            if (adapter != null) {

                final MediaItem existingItems[] = adapter.getItems();

                if (existingItems != null && items != null) {

                    final int length = existingItems.length;
                    final int queueSize = items.size();
                    final boolean addableItem = queueSize != length &&
                            queueSize > 0;

                    // For example, if the adapter holds 3 and the queue holds 4, items.get(3) is
                    // appended. If the queue holds 2, nothing is appended.
                    if (addableItem && queueSize > length) {

                        final MediaItem mediaItem = items.get(
                                queueSize - 1);// last item
                        // add the item to the adapter
                        adapter.addItem(mediaItem);
                        // mark as refreshed (meaning the item was added)
                        refreshed = true;
                    }

                }
            }
            // determine the current screen orientation
            final boolean isLandscape = resources.getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE;

            // With only two states, this reduces to portrait, visible and list expanded. Otherwise
            // (landscape, hidden or collapsed), an insert is notified only when an item was
            // appended, or else the views are rebuilt. A hidden queue then slides in unless the
            // resume mode is 1, the value hideQueue stores.
            if (!isLandscape && queueState != QUEUE_STATE_HIDDEN && (queueState != QUEUE_STATE_VISIBLE || expanded)) {
                if (adapter != null && items != null && refreshed) {
                    // inform the adapter that an item was added
                    adapter.notifyItemInserted(items.size() - 1);
                    // resize the list (represents the last item)
                    animateListHeight();
                } else {
                    // rebuild the views
                    updateViews(true);
                }
            } else {
                // if the adapter is defined, a larger queue is imminent
                // and an item was successfully added
                if (adapter != null && items != null && items.size() > 0
                        && refreshed) {
                    // just notify the adapter an item as added
                    adapter.notifyItemInserted(items.size() - 1);
                } else {
                    // rebuild the views
                    updateViews(true);
                }
                // get the resume mode
                byte resumeMode = app.getResumeMode();
                // show the queue if it is hidden and the resume mode is not hidden
                if (queueState == QUEUE_STATE_HIDDEN && resumeMode != 1) {
                    // show the queue
                    animateIn();
                }
            }

            if (listener != null) {
                listener.onRefresh();
            }
        }
    }

    /**
     * Portrait only. Animates the list from its current height to the clamped height for the
     * queue, and skips the animation when the two match.
     */
    private void animateListHeight() {

        if (rootView != null && resources != null && app != null && animConfig != null) {
            // determine the current screen orientation
            final boolean landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            final ArrayList<MediaItem> queueItems = getItems();

            if (!landscape && queueItems != null) {
                // if not landscape, we'll need to perform a contract / expand on the list
                final SupportRecyclerView adapterView = (SupportRecyclerView) rootView.findViewById(R.id.queue_recycler_view);
                final int startHeight = adapterView.getHeight();
                // determine how many items are in the queue and contract / expand accordingly
                final int endHeight = computeListHeight(queueItems);
                // the last thing to do is animate the list height
                if (startHeight != endHeight) {
                    Animations.height(adapterView, startHeight, endHeight, null, animConfig.shortAnimTime, endHeight,
                            animConfig);
                }
            }
        }
    }

    /**
     * Runs only while hidden. The resume mode is stored before the size check, so it changes even
     * when an invalid screen size leaves the queue hidden.
     */
    private void animateIn() {

        if (resources != null && rootView != null && getActivity() != null &&
                queueState == QUEUE_STATE_HIDDEN) {

            // resume mode 3 when the list is expanded, 2 otherwise
            app.setResumeMode(expanded ? (byte) 3 : (byte) 2);
            // determine the number of pixels for different parts of the screen
            final int[] dimens = LayoutUtils.getScreenSize(context, getActivity().getWindowManager());
            // make sure the array is valid
            if (dimens != null && dimens.length == 2) {
                // determine the current screen orientation
                final boolean landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

                if (landscape) {
                    // determine the width of the queue
                    final boolean isTablet = resources.getBoolean(R.bool.isTablet);

                    // Same fraction as the panel width in updateLayoutSize, so the slide distance
                    // equals the panel width.
                    final float ratio = isTablet ? 0.45f : 0.6f;

                    final float width = Math.round(dimens[0] * ratio);
                    // slide in from the right edge
                    Animations.x(rootView, width, 0f, null, animConfig.shortAnimTime, animConfig);
                } else {

                    // For example, on a 1920px high screen the queue starts 1152px below its final
                    // position.
                    final int ratio = Math.round(dimens[1] * 0.6f);
                    // slide up from 60% of the screen height
                    Animations.y(rootView, ratio, 0f, null, animConfig.shortAnimTime, animConfig);
                }

                // Set when the animation starts, not when it ends.
                queueState = QUEUE_STATE_VISIBLE;
            }
        }
    }

    /**
     * Runs only while visible. queueState stays VISIBLE until the slide-out finishes, so animateIn
     * is ignored during it, and onHide is reported only after the animation ends.
     */
    private void animateOut() {

        if (resources != null && rootView != null && queueState == QUEUE_STATE_VISIBLE) {

            final Animations.AnimationEventListener end = new Animations.AnimationEventListener() {
                @Override
                public void onAnimationFinished() {

                    queueState = QUEUE_STATE_HIDDEN;
                    // inform the listener the queue is now hidden
                    if (listener != null) {
                        listener.onHide();
                    }
                }
            };

            // determine the current screen orientation
            final boolean landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (landscape) {
                Animations.x(rootView, 0f, rootView.getWidth(), end, animConfig.shortAnimTime, animConfig);
            } else {
                Animations.slideOut(rootView, end, animConfig.shortAnimTime, animConfig);
            }
        }
    }

    /**
     * The hidden resume mode is stored even when animateOut does nothing because the queue is not
     * visible.
     */
    public void hideQueue() {

        // set the resume mode to hidden
        app.setResumeMode((byte) 1);
        // animate the queue out
        animateOut();
    }

    private void notifyItemSelected(final int position) {
        // tell the listener which item was selected
        if (listener != null) {
            listener.onItemSelected(position);
        }
    }

    /**
     * Clamps n rows of 56dp to between one row and maxListHeight. For example, with 112px rows and
     * a 336px cap: 0 items gives 112, 2 gives 224, and 5 gives 336.
     */
    private int computeListHeight(final ArrayList<MediaItem> queueItems) {
        // compute total list height
        final int singleItemHeight = LayoutUtils.dpToPx(context, 56);
        final int heightTotal = queueItems.size() * singleItemHeight;
        // determine which is larger
        final int endHeight;

        if (heightTotal > maxListHeight) {

            endHeight = maxListHeight;

        } else if (heightTotal < singleItemHeight) {
            // size queue list to one item
            endHeight = singleItemHeight;

        } else {
            // acceptable value
            endHeight = heightTotal;
        }

        return endHeight;
    }

    /**
     * Portrait only. Expanding grows the list from 0, fades the clear icon in and stores resume
     * mode 3. Collapsing shrinks it to 0, then restores WRAP_CONTENT and hides it, and stores
     * resume mode 2.
     */
    private void toggleList() {

        if (resources != null && resources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {

            final ArrayList<MediaItem> queueItems = getItems();
            final SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.queue_recycler_view);
            final ImageView clearIcon = (ImageView) rootView.findViewById(R.id.queue_clear);

            // if the list is expanded, it needs to be limited 56dp * n
            if (!expanded && queueItems != null) {
                app.setResumeMode((byte) 3);

                final int animHeight = computeListHeight(queueItems);
                // expand the queue list
                Animations.height(recyclerView, 0, animHeight, null, animConfig.shortAnimTime, animHeight,
                        animConfig);

                Animations.alpha(clearIcon, 0f, 1f, null, animConfig.shortAnimTime, animConfig);
            } else {

                app.setResumeMode((byte) 2);
                // hide the queue list
                Animations.AnimationEventListener end = new Animations.AnimationEventListener() {
                    @Override
                    public void onAnimationFinished() {
                        // because of the way the animation is working, the finish must be set
                        // after the animation runs
                        recyclerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        recyclerView.setVisibility(View.GONE);
                    }
                };
                
                Animations.height(recyclerView, recyclerView.getHeight(), 0, end, animConfig.shortAnimTime, ViewGroup.LayoutParams.WRAP_CONTENT,
                        animConfig);
                Animations.alpha(clearIcon, 1f, 0f, null, animConfig.shortAnimTime, animConfig);
            }

            expanded = !expanded;
        }
    }

    /**
     * Does nothing for an empty queue, leaving any previous adapter in place. The adapter receives
     * the same list instance that items holds.
     */
    private void setupRecycler() {

        final ArrayList<MediaItem> queueItems = getItems();

        // only if the queue has items should the adapter be setup
        if (queueItems != null && queueItems.size() > 0 && rootView != null && context != null) {
            // if the inflater is null, create another
            if (inflater == null) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            final SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.queue_recycler_view);
            // create the adapter
            adapter = new QueueAdapter(context, resources, queueItems, inflater, listener, itemActionListener);
            // configure the callback
            final TouchHelperCallback callback = new TouchHelperCallback(adapter);
            // finally, assign the touch actions to the list
            final ExtendedItemTouchHelper helper = new ExtendedItemTouchHelper(callback);
            // Swipe feedback is drawn on swipeHighlight, which updateViews must have assigned
            // first.
            helper.assignItemSwipeListener(swipeListener);
            // attach to the recycler view
            helper.attachToRecyclerView(recyclerView);
            // assign the adapter to the recycler view
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * The prompt is skipped only when the stored value is exactly "true". A missing key reads as
     * "" and shows it. Answering no dismisses the prompt without clearing.
     */
    private void onClearClicked() {

        PreferenceStore store = new PreferenceStore(context);

        // find previous save
        String prevSave = store.getString("queue_ask_to_clear", "");
        // if the prevSave is empty (or not set at all, then show the prompt
        if (!prevSave.equals("true")) {

            // inflate the checkbox view
            LayoutInflater mInflater = ((LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE));
            // create the view
            View checkBoxLayout = mInflater.inflate(
                    R.layout.dont_ask_again, (RelativeLayout) rootView, false);
            // assign checkbox
            dontAskCheckBox = (CheckBox) checkBoxLayout.findViewById(R.id.generic_dont_ask);
            // dialog texts
            final String title = resources.getString(R.string.clear);
            final String msg = resources.getString(R.string.clear_queue_proposal);

            // show the dialog
            new AlertDialog.Builder(context).setTitle(title).setMessage(msg).
                    setIcon(android.R.drawable.ic_dialog_alert).setView(checkBoxLayout).
                    setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        // The checkbox is saved before clearing, and only this positive button
                        // stores it.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // save the don't ask again value
                            saveDontAskAgain();
                            // clear the queue
                            clearQueue();
                        }
                    }).
                    setNegativeButton(android.R.string.no, null).show();
        } else {
            // clear the queue
            clearQueue();
        }
    }

    /**
     * The app queue is cleared before onClear, so the host sees an empty queue.
     */
    private void clearQueue() {

        app.clearQueue();
        // inform the listener the queue has been cleared
        if (listener != null) {
            listener.onClear();
        }
    }

    /**
     * Only a checked box writes. Nothing ever writes another value, so once stored, the prompt
     * stays off. dontAskCheckBox holds the checkbox from the most recent prompt.
     */
    private void saveDontAskAgain() {

        if (dontAskCheckBox != null && dontAskCheckBox.isChecked()) {
            final PreferenceStore store = new PreferenceStore(context);
            // update the shared preference value
            store.putString("queue_ask_to_clear", "true");
        }
    }

    /**
     * The background step loads nothing. The task only defers updateViews to onPostExecute on the
     * main thread, after onCreateView has returned rootView. AsyncTask.execute has to be called
     * from the main thread.
     */
    private class LoadQueueTask extends AsyncTask<Void, Void, Void> {

        protected Void load(final Void... data) {

            return null;
        }

        protected void finish(final Void data) {
            // update the views
            updateViews(true);
        }

        @Override
        protected Void doInBackground(final Void... data) {
            return load(data);
        }

        @Override
        protected void onPostExecute(Void data) {
            finish(data);
        }
    }

    private final ItemActionListener itemActionListener = new ItemActionListener() {

        // Only the app queue is swapped; items is not reset here.
        @Override
        public void onItemSwapped(int from, int to) {

            // swap the queue items
            app.swapQueueItems(from, to);
        }

        // Removes the item from the app queue, updates the count and height using the list cached
        // before the reset, then drops the cache so getItems registers again and reads the current
        // queue. An empty result clears the queue and notifies onClear.
        @Override
        public void onItemDismissed(final int position) {

            if (getItems() != null) {
                // remove the item from the queue (will equal position)
                app.removeFromQueue(position, true);
                // update the current queue size
                updateCountText();
                // expand the list if possible
                animateListHeight();
                // re-obtain the media items
                items = null;

                // obtain the media items
                final ArrayList<MediaItem> queueItems = getItems();

                // clear the queue once it is empty
                if (queueItems != null && queueItems.size() == 0) {
                    clearQueue();
                }
            }
        }
    };

    private final ExtendedItemTouchHelper.OnItemSwipeListener swipeListener = new ExtendedItemTouchHelper.OnItemSwipeListener() {

        // Alpha is reset to 1 because onSwipeFinished leaves the highlight at 0 while still
        // VISIBLE.
        @Override
        public void onSwipeStarted(LayoutUtils.Bounds params) {

            // make sure the color is set to 100%
            swipeHighlight.setAlpha(1f);
            // make sure the highlight is visible
            swipeHighlight.setVisibility(View.VISIBLE);
            // match the bounds of the swiped item
            swipeHighlight.getLayoutParams().width = params.width;
            swipeHighlight.getLayoutParams().height = params.height;

            swipeHighlight.setX(params.x);
            // Shifted down by 56dp, one row height, from the item's reported y.
            swipeHighlight.setY(params.y + LayoutUtils.dpToPxRes(resources, 56));
        }

        @Override
        public void onSwipeFinished() {

            final int visibility = swipeHighlight.getVisibility();

            // Fades out but stays VISIBLE, so the next swipe start must restore the alpha.
            if (visibility == View.VISIBLE) {

                // once the swipe callback has finished, animate to the highlight to translucency
                Animations.alpha(swipeHighlight, 1f, 0f, null, animConfig.shortAnimTime, animConfig);
            }
        }
    };
}
