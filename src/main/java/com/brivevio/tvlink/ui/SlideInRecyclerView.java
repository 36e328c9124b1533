package com.brivevio.tvlink.ui;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * Hosts two stacked recycler views and swaps content by sliding one out while the other slides in.
 * currentView records which child holds the current content; it stays UNASSIGNED until the first
 * setAdapter or swapAdapter call, and flush sets it back.
 */
public class SlideInRecyclerView extends RelativeLayout {
    private static final byte UNASSIGNED = -1;
    private static final byte VIEW_1 = 0;
    private static final byte VIEW_2 = 1;
    private final Context context;
    private final SupportRecyclerView mainView, secondView;
    private RecyclerView.Adapter<?> mainAdapter, secondAdapter;
    private RecyclerView.LayoutManager mainLayoutManager, secondLayoutManager;
    private final ExtendedApp.AnimationConfig ANIM;
    private boolean isAnimating;
    private byte currentView = UNASSIGNED;
    /**
     * Grows by one record on each forward swap and shrinks by one on each swap with
     * backwards true, so it acts as a stack of scroll states to return to.
     */
    private PreviousStateRecord[] backStack;
    /**
     * The buffered fields keep only the most recent swap requested while an animation runs.
     * Earlier requests made during the same animation are overwritten and never applied.
     */
    private RecyclerView.Adapter<?> bufferedAdapter;
    private RecyclerView.LayoutManager bufferedLayoutManager;
    private Animations.AnimationEventListener bufferedFinishedListener;
    private boolean bufferedBackwards;
    private boolean reRunOnFinish;
    private int bufferedHiddenIndex;
    private int bufferedScrollPosition;

    public SlideInRecyclerView (final Context context) {
        this(context, null, 0);
    }

    public SlideInRecyclerView (final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public SlideInRecyclerView (final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        this.context = context;

        // setup the two recycler views that are slid
        // in and out against each other
        this.mainView = new SupportRecyclerView(this.context, attributeSet);
        // Both children are built from this layout's own attribute set, so they pick up the same
        // XML styling as the container.
        this.secondView = new SupportRecyclerView(this.context, attributeSet);
        // The children would otherwise take the container's android:id from the shared attribute
        // set, so a lookup by that id could return a child instead of this layout.
        this.mainView.setId(NO_ID);
        this.secondView.setId(NO_ID);

        // setup the default layout managers
        this.mainLayoutManager = new LinearLayoutManager(this.context);
        this.secondLayoutManager = new LinearLayoutManager(this.context);
        this.mainView.setLayoutManager(this.mainLayoutManager);
        this.secondView.setLayoutManager(this.secondLayoutManager);

        // get screen / animation config
        final Context context_app = this.context.getApplicationContext();
        if (context_app instanceof ExtendedApp) {
            final ExtendedApp extendedApp = ((ExtendedApp) context_app);
            this.ANIM = extendedApp.getScreenConfig(this.context);
        }else{
            // Fallback durations, in the units Animations uses, for when the application is not an
            // ExtendedApp.
            this.ANIM = new ExtendedApp.AnimationConfig();
            this.ANIM.shortAnimTime = 200;
            this.ANIM.mediumAnimTime = 350;
            this.ANIM.longAnimTime = 500;
        }

        // add the main view first - always starts on the
        // main view when no adapter change has been made
        // add to the root view family
        this.addView(this.mainView);
        // The child added later is drawn above the earlier one. The second view starts hidden, so
        // only the main view shows until a swap.
        this.secondView.setVisibility(GONE);
        this.addView(this.secondView);
    }

    // =============================================================================================================== //
    // ======================================= flush all the memory stored by views ================================== //
    public void flush() {
        // reset any variable data
        this.currentView = UNASSIGNED;

        // release the views in both recycler views
        SlideInRecyclerView.doFlush(this.mainView);
        SlideInRecyclerView.doFlush(this.secondView);
    }

    /**
     * Only reaches holders of children currently attached to the layout manager. Holders sitting
     * in the recycled pool are not destroyed.
     */
    static void doFlush(final SupportRecyclerView v) {
        // will actually perform the flush operation on the view that was passed
        // in with the v parameter - will look at the attached child views
        // and get their view holders
        if (v != null) {
            final RecyclerView.LayoutManager layoutManager = v.getLayoutManager();
            if (layoutManager != null) {

                // get the number of attached child views
                final int itemCount =  layoutManager.getChildCount();
                if (itemCount > 0) {
                    // loop the child views and call the destroy
                    // method of every view holder that
                    // implements BaseViewHolder
                    for (int i = 0; i < itemCount; i++) {
                        final View v2 = layoutManager.getChildAt(i);
                        if (v2 != null) {
                            final RecyclerView.ViewHolder viewHolder = v.getChildViewHolder(v2);
                            if (viewHolder != null && viewHolder instanceof BaseViewHolder) {
                                ((BaseViewHolder) viewHolder).destroy();
                            }
                        }
                    }
                }
            }
        }
    }

    public void setBackStack(final PreviousStateRecord[] backStack) {
        this.backStack = backStack;
    }

    public PreviousStateRecord[] getBackStack() {
        return this.backStack;
    }

    public void setItemAnimator (final RecyclerView.ItemAnimator itemAnimator) {
        if (this.mainView != null)
            this.mainView.setItemAnimator(itemAnimator);

        if (this.secondView != null)
            this.secondView.setItemAnimator(itemAnimator);
    }

    // =============================================================================================================== //
    // ============================================== add a new layout manager ======================================= //
    public void setLayoutManager(final RecyclerView.LayoutManager layoutManager) {
        if (layoutManager != null) {
            final SupportRecyclerView vc;
            if (this.currentView == UNASSIGNED || this.currentView == VIEW_1)
                vc = this.mainView;
            else
                vc = this.secondView;

            if (vc != null) {
                vc.setLayoutManager(layoutManager);
            }
        }
    }

    public void setTopPadding(final int paddingTop) {
        if (this.mainView != null) {
            // Clip-to-padding is turned off so list items scroll through the padded area instead
            // of being cut at its edge.
            this.mainView.setPadding(this.mainView.getPaddingLeft(),
                    paddingTop,
                    this.mainView.getPaddingRight(),
                    this.mainView.getPaddingBottom());
            this.mainView.setClipToPadding(false);
        }

        if (this.secondView != null) {
            this.secondView.setPadding(this.secondView.getPaddingLeft(),
                    paddingTop,
                    this.secondView.getPaddingRight(),
                    this.secondView.getPaddingBottom());
            this.secondView.setClipToPadding(false);
        }
    }

    public void setRightPadding(final int paddingRight) {
        if (this.mainView != null) {
            this.mainView.setPadding(this.mainView.getPaddingLeft(),
                    this.mainView.getPaddingTop(),
                    paddingRight,
                    this.mainView.getPaddingBottom());
            this.mainView.setClipToPadding(false);
        }

        if (this.secondView != null) {
            this.secondView.setPadding(this.secondView.getPaddingLeft(),
                    this.secondView.getPaddingTop(),
                    paddingRight,
                    this.secondView.getPaddingBottom());
            this.secondView.setClipToPadding(false);
        }
    }

    public void setBottomPadding(final int paddingBottom) {
        if (this.mainView != null) {
            this.mainView.setPadding(this.mainView.getPaddingLeft(),
                    this.mainView.getPaddingTop(),
                    this.mainView.getPaddingRight(),
                    paddingBottom);
            this.mainView.setClipToPadding(false);
        }

        if (this.secondView != null) {
            this.secondView.setPadding(this.secondView.getPaddingLeft(),
                    this.secondView.getPaddingTop(),
                    this.secondView.getPaddingRight(),
                    paddingBottom);
            this.secondView.setClipToPadding(false);
        }
    }

    // =============================================================================================================== //
    // ============================== expose the adapter and layout manager access to children ======================= //
    public void setAdapter(final RecyclerView.Adapter<?> adapter,
                           final RecyclerView.LayoutManager layoutManager,
                           final Animations.AnimationEventListener finishedListener,
                           final int scrollPosition) {
        // sets the adapter and layout manager on the
        // current view without any animation and hides
        // the other view
        final SupportRecyclerView vc1, vc2;
        // UNASSIGNED is treated like VIEW_1, so the first content always goes into the main view.
        if (this.currentView == UNASSIGNED || this.currentView == VIEW_1) {
            vc1 = this.mainView;
            vc2 = this.secondView;
        } else {
            vc1 = this.secondView;
            vc2 = this.mainView;
        }

        // check to see if a view is already
        // assigned, if not then we will simply use the
        // first view
        if (this.currentView == UNASSIGNED) {
            // assign the current as view 1, assign layout manager and
            // adapter for the main view, display and hide accordingly
            this.currentView = VIEW_1;
            this.mainAdapter = adapter;
            this.mainLayoutManager = layoutManager;
            vc1.setLayoutManager(this.mainLayoutManager);
            vc1.setAdapter(this.mainAdapter);

            // check for scroll position
            if (scrollPosition > 0)
                vc1.scrollToPosition(scrollPosition);

            // visibility updates
            vc1.setVisibility(VISIBLE);
            this.secondView.setVisibility(GONE);
        } else {
            // assigned either adapter 1 or adapter 2
            // for placeholder reference
            if (this.currentView == VIEW_1) {
                this.mainAdapter = adapter;
                this.mainLayoutManager = layoutManager;
            } else {
                this.secondAdapter = adapter;
                this.secondLayoutManager = layoutManager;
            }

            // assign the adapter to the current view
            vc1.setLayoutManager(layoutManager);
            vc1.setAdapter(adapter);

            // check for scroll position
            if (scrollPosition > 0
              && layoutManager != null
              && scrollPosition < layoutManager.getItemCount()) {
                layoutManager.scrollToPosition(scrollPosition);
            }

            // visibility updates
            vc1.setVisibility(VISIBLE);
            vc2.setVisibility(GONE);
        }

        // notify the finished listener
        if (finishedListener != null)
            finishedListener.onAnimationFinished();
    }

    /**
     * Builds a new array one longer and appends the record at the end. For example, a stack of 2
     * becomes 3, with the new record at index 2. The old array is not modified.
     */
    private void addToBackStack(final int scrollPosition, final int scrollY, final int invalidatedPosition) {
        final int length;
        if (this.backStack != null)
            length = this.backStack.length;
        else
            length = 0;

        final PreviousStateRecord[] records = new PreviousStateRecord[length + 1];
        if (this.backStack != null)
            System.arraycopy(this.backStack, 0, records, 0, length);

        records[length] = new PreviousStateRecord();
        records[length].scrollPosition = scrollPosition;
        records[length].scrollYOffset = scrollY;
        records[length].hiddenItemIndex = invalidatedPosition;
        this.backStack = records;
    }

    /**
     * Pops the last record. Returns null when the stack is null or empty; popping the last entry
     * leaves an empty array rather than null.
     */
    private PreviousStateRecord grabAndRemoveFromBackStack() {
        if (this.backStack != null) {
            final int backStackLength = this.backStack.length;
            if (backStackLength > 0) {
                final PreviousStateRecord state = this.backStack[backStackLength - 1];
                final PreviousStateRecord[] records = new PreviousStateRecord[backStackLength - 1];
                System.arraycopy(this.backStack, 0, records, 0, backStackLength - 1);
                this.backStack = records;
                return state;
            }
        }

        return null;
    }

    /**
     * Drops every back-stack record.
     */
    public void clearBackStack() {
        this.backStack = null;
    }

    /**
     * Reads the newest record without removing it. Returns -1 when there is no record.
     */
    public int getPreviousInvalidatedPosition() {
        if (this.backStack != null && this.backStack.length > 0) {
            final PreviousStateRecord state = this.backStack[this.backStack.length - 1];
            return state.hiddenItemIndex;
        }

        return -1;
    }

    /**
     * While idle, slides the hidden view in with the new adapter and flips currentView. A call
     * made during an animation is stored and replayed when that animation finishes. When
     * backwards is true the swap is treated as going back: it slides the other way and
     * pops a back-stack record instead of pushing one.
     */
    public void swapAdapter(final RecyclerView.Adapter<?> adapter,
                            final RecyclerView.LayoutManager layoutManager,
                            final Animations.AnimationEventListener finishedListener,
                            final boolean backwards,
                            final int invalidatedPosition,
                            final int scrollPosition) {
        // swaps in a new adapter with a slide transition
        // between the two views - an event listener can be used
        // to perform additional tasks when the animation ends
        if (!this.isAnimating) {
            // this is the first instance of the load - the adapter
            // is simply set on the main view without any animation
            if (this.currentView == UNASSIGNED) {
                this.mainView.setLayoutManager(layoutManager);
                this.mainView.setAdapter(adapter);

                // check for scroll position
                if (scrollPosition > 0)
                    this.mainView.scrollToPosition(scrollPosition);

                this.mainView.setVisibility(VISIBLE);
                // On first load the second view's adapter is cleared, so it holds no stale content
                // until the first transition.
                this.secondView.setAdapter(null);
                this.secondView.setVisibility(GONE);
                this.mainAdapter = adapter;
                this.mainLayoutManager = layoutManager;
                this.currentView = VIEW_1;
            } else {
                // this is a view to view transition - determine the views by
                // our pre-existing adapters / view states and activate accordingly
                final SupportRecyclerView vc1, vc2;
                if (this.currentView == VIEW_1) {
                    vc1 = this.mainView;
                    vc2 = this.secondView;
                } else {
                    vc1 = this.secondView;
                    vc2 = this.mainView;
                }

                // assign the adapters / layout managers to the appropriate
                // buffers / view layout managers
                if (this.currentView == VIEW_1) {
                    this.secondAdapter = adapter;
                    this.secondLayoutManager = layoutManager;
                } else {
                    this.mainAdapter = adapter;
                    this.mainLayoutManager = layoutManager;
                }

                // locate the layout managers for us
                // to use when invalidating position to
                // prepare state
                RecyclerView.LayoutManager hiddenLayoutManager;
                RecyclerView.LayoutManager visibleLayoutManager;
                // After the assignment above, hiddenLayoutManager belongs to the outgoing view and
                // visibleLayoutManager is the new, incoming one.
                if (this.currentView == VIEW_1) {
                    hiddenLayoutManager = this.mainLayoutManager;
                    visibleLayoutManager = this.secondLayoutManager;
                } else {
                    hiddenLayoutManager = this.secondLayoutManager;
                    visibleLayoutManager = this.mainLayoutManager;
                }

                // if this is not a backward animation, the previous page
                // will need to be added to the back stack so when it is
                // pulled back on we can return to the previous location -
                // we need to determine the layout manager and invalidate
                // the current position which we will use for animation
                if (!backwards && hiddenLayoutManager != null) {
                    try {
                        if (hiddenLayoutManager instanceof StaggeredGridLayoutManager) {
                            final StaggeredGridLayoutManager sgl = (StaggeredGridLayoutManager) hiddenLayoutManager;
                            // Passing null lets the manager allocate the result array, with one
                            // entry per span.
                            final int[] array = sgl.findFirstCompletelyVisibleItemPositions(null); // assume vertical
                            if (array != null && array.length > 0) {
                                final View itemView = sgl.findViewByPosition(array[0]);
                                if (itemView != null){
                                    final int y = (int) itemView.getY();
                                    this.addToBackStack(array[0], y, invalidatedPosition);
                                }
                            }
                        } else if (hiddenLayoutManager instanceof GridLayoutManager) {
                            final GridLayoutManager gl = (GridLayoutManager) hiddenLayoutManager;
                            final int position = gl.findFirstVisibleItemPosition();
                            // Child 0 is the first attached row. Its y is its pixel offset from
                            // the top of the list and can be negative when the row is partly
                            // scrolled off; that value is later passed back as the scroll offset.
                            final View itemView = gl.getChildAt(0);
                            if (itemView != null) {
                                final int y = (int) itemView.getY();
                                this.addToBackStack(position, y, invalidatedPosition);
                            }
                        } else if (hiddenLayoutManager instanceof LinearLayoutManager) {
                            final LinearLayoutManager ll = (LinearLayoutManager) hiddenLayoutManager;
                            final int position = ll.findFirstVisibleItemPosition();
                            final View itemView = ll.getChildAt(0);
                            if (itemView != null) {
                                final int y = (int) itemView.getY();
                                this.addToBackStack(position, y, invalidatedPosition);
                            }
                        }
                    } catch (final Exception ignored) {

                    }
                }

                // assign the new adapter as well as the layout manager
                // accordingly - we can't be sure that the next view was
                // assigned before so we don't assume
                vc2.setLayoutManager(layoutManager);
                vc2.setAdapter(adapter);

                // check for back navigation - if a record exists
                // with a recorded yPos / selection index, we want
                // to scroll to that position and remove the record
                if (backwards && layoutManager != null) {
                    // try to obtain a previous state record -
                    // if we find one, scroll to the recorded
                    // position once the view has been laid out
                    final PreviousStateRecord state = this.grabAndRemoveFromBackStack();
                    if (state != null) {
                        // determine what we need to do
                        // in order to properly scroll
                        // to the position and offset
                        final int scrollPos = state.scrollPosition;
                        final int scrollY = state.scrollYOffset;

                        // use a global update listener to scroll
                        // to the index position in the view that we
                        // want to slide back to
                        if (scrollPos != RecyclerView.NO_POSITION) {
                            // apply global update listener to scroll
                            // to index
                            final ViewTreeObserver viewTreeObserver = vc2.getViewTreeObserver();
                            if (viewTreeObserver.isAlive()) {
                                final RecyclerView.LayoutManager toLayoutManager = layoutManager;
                                final SupportRecyclerView toView = vc2;
                                // The incoming view has no laid-out children right after
                                // setAdapter, so the scroll waits for the next layout pass. The
                                // listener then removes itself so it runs once.
                                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        try {
                                            // scroll to the given offset
                                            // depending on the type of layout manager
                                            // that is being used
                                            if (toLayoutManager instanceof StaggeredGridLayoutManager)
                                                ((StaggeredGridLayoutManager) toLayoutManager).scrollToPositionWithOffset(scrollPos, scrollY);
                                            else if (toLayoutManager instanceof GridLayoutManager)
                                                ((GridLayoutManager) toLayoutManager).scrollToPositionWithOffset(scrollPos, scrollY);
                                            else if (toLayoutManager instanceof LinearLayoutManager)
                                                ((LinearLayoutManager) toLayoutManager).scrollToPositionWithOffset(scrollPos, scrollY);

                                            // remove the global listener
                                            // once we have performed the
                                            // scrolling operation
                                            ViewHelper.removeLayoutListener(toView, this);
                                        } catch (final Exception ignored) {

                                        }
                                    }
                                });
                            }
                        }
                    }
                } else if (scrollPosition > 0
                  && visibleLayoutManager != null
                  && scrollPosition < visibleLayoutManager.getItemCount())
                    visibleLayoutManager.scrollToPosition(scrollPosition);

                // animate the view depending on the animation type
                // that is being used to transition
                final int width = this.getWidth();
                this.isAnimating = true;
                // Only the incoming view's animation carries this listener, so the finish logic
                // runs once per swap.
                final Animations.AnimationEventListener animationListener = new Animations.AnimationEventListener() {
                    @Override
                    public void onAnimationFinished() {
                        // set the animating state to false
                        SlideInRecyclerView.this.isAnimating = false;

                        // release the finished listener
                        if (finishedListener != null)
                            finishedListener.onAnimationFinished();

                        // check to see if we need to go again - there
                        // was a buffered update
                        if (SlideInRecyclerView.this.reRunOnFinish) {
                            SlideInRecyclerView.this.reRunOnFinish = false;
                            // isAnimating is already false here, so the replayed call takes the
                            // idle path and starts the next slide.
                            SlideInRecyclerView.this.swapAdapter(SlideInRecyclerView.this.bufferedAdapter,
                                    SlideInRecyclerView.this.bufferedLayoutManager,
                                    SlideInRecyclerView.this.bufferedFinishedListener,
                                    SlideInRecyclerView.this.bufferedBackwards,
                                    SlideInRecyclerView.this.bufferedHiddenIndex,
                                    SlideInRecyclerView.this.bufferedScrollPosition);

                        }
                    }
                };

                // animate accordingly
                if (backwards) {
                    // Going back, the outgoing view slides right and the incoming one enters from
                    // the left. For example, with a width of 1080, it moves from -1080 to 0.
                    Animations.x(vc1, 0, width, null, this.ANIM.shortAnimTime, this.ANIM);
                    Animations.x(vc2, -width, 0, animationListener, this.ANIM.shortAnimTime, this.ANIM);
                } else {
                    // Going forward, the outgoing view leaves to the left from wherever it
                    // currently sits, and the incoming one enters from the right and stops at that
                    // same x.
                    final float xPos = vc1.getX();
                    Animations.x(vc1, xPos, -width, null, this.ANIM.shortAnimTime, this.ANIM);
                    Animations.x(vc2, width, xPos, animationListener, this.ANIM.shortAnimTime, this.ANIM);
                }

                // update the current view based on the previous view -
                // if the current view was view2, the new current is now view1
                this.currentView = (this.currentView == VIEW_1) ? VIEW_2 : VIEW_1;
            }
        } else {
            // the animation is currently in progress - buffer
            // the data update for when it is finished
            this.reRunOnFinish = true;
            this.bufferedAdapter = adapter;
            this.bufferedLayoutManager = layoutManager;
            this.bufferedFinishedListener = finishedListener;
            this.bufferedBackwards = backwards;
            this.bufferedHiddenIndex = invalidatedPosition;
            this.bufferedScrollPosition = scrollPosition;
        }
    }

    // =============================================================================================================== //
    // ======================================== getters to access the various objects =============================== //
    public RecyclerView.LayoutManager getCurrentLayoutManager() {
        // Only VIEW_1 maps to the main fields. Both UNASSIGNED and VIEW_2 return the second view's
        // manager and adapter.
        return (this.currentView == VIEW_1) ? this.mainLayoutManager : this.secondLayoutManager;
    }

    public RecyclerView.Adapter<?> getCurrentAdapter() {
        return (this.currentView == VIEW_1) ? this.mainAdapter : this.secondAdapter;
    }

    /**
     * Returns the adapter of getCurrentRecyclerView(). When
     * UNASSIGNED it returns mainAdapter.
     */
    public RecyclerView.Adapter<?> getCurrentRecyclerViewAdapter() {
        return (this.currentView == VIEW_2) ? this.secondAdapter : this.mainAdapter;
    }

    /**
     * UNASSIGNED maps to the main view here, unlike the two getters above.
     */
    public SupportRecyclerView getCurrentRecyclerView() {
        return (this.currentView == VIEW_2) ? this.secondView : this.mainView;
    }

    // =============================================================================================================== //
    // ======================================== custom container class =============================================== //
    public final static class PreviousStateRecord {
        public int scrollPosition;
        public int scrollYOffset;
        public int hiddenItemIndex;
    }
}
