package com.brivevio.tvlink.music;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.music.adapter.MediaAudioAdapter;
import com.brivevio.tvlink.music.list.AudioItemViews;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.SlideInRecyclerView;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

public class MusicBrowseFragment extends Fragment {

    /**
     * -1 is the "not yet set" marker for sortContext and displayType, and resetAdapters also
     * writes it to invalidatedPosition.
     */
    private final byte unsetMarker = -1;
    private Context context;
    //used to specify what kind of detail view to open
    private byte displayType = -1;
    //used to specify how to query the device's mediastore
    private byte sortContext = -1;
    //our listener reference
    private MusicEventListener browseListener;
    //state bool used to determine if a sub state is open(such as genre->artist)
    private boolean isSubStateOpen = false;
    //used to hold pointer to the item which needs to be animated/highlighted
    private int invalidatedPosition = -1;
    //relevantID for our current sort context, used to re-select this context whenever the user
    //returns to this fragment from another screen, allowing them to pick up right where they left
    //off
    private long subStateRelevantId;
    //used to store the relevant ID for the first state of this adapter
    private long bufferedArtistId;
    //used to record the nested sort context(if any(such as genre->artists)
    private byte subStateSortContext;
    //flag used to force the display style on device type
    private boolean isTablet;
    //used to indicate when we are only showing artist album information
    private boolean artistAlbumOpen;
    //flag used to indicate that we have a pending transition run
    private boolean pendingAnimate;
    //reference to the current transition listener
    private BaseViewHolder.TransitionReadyListener pendingReadyListener;
    //use for skirting animating state changes from one fragment to another
    private boolean animating;
    //pointer to our parent most view, used for save state handling
    private View rootView;
    //pointer to the recyclerview adapter
    private MediaAudioAdapter musicAdapter;
    //bottom padding applied to the list
    private int bottomPadding = 0;
    //runs any pending transition once the display type change animation completes
    private final Animations.AnimationEventListener animationListener = new Animations.AnimationEventListener() {
        // animating must be cleared first, because runPendingTransition only stores the request
        // while animating is true.
        public void onAnimationFinished() {

            //turn animating flag off
            animating = false;
            //force a check for a pending transition
            runPendingTransition(pendingReadyListener, pendingAnimate);
        }
    };


    /**
     * Returns true only when the details transition went to the listener together with a ready
     * listener. The artist-tree path and a missing listener both return false.
     */
    private final TransitionCallback selectionCallback = new TransitionCallback() {
        @Override
        public boolean onTransitionRequested(final MediaQuery.MediaItem item,
                                             final MediaAudioAdapter.ItemState style, final LayoutUtils.Bounds size,
                                             final byte queryType, final byte displayType, final int invalidatedPosition,
                                             final BaseViewHolder.TransitionReadyListener readyListener) {

            boolean isDetailsOpen, isArtistTree;
            AudioItemViews.StyleSpec styleSpec;
            BaseViewHolder.TransitionReadyListener localReadyListener;

            //record the position we need to animate in case of a backstack
            MusicBrowseFragment.this.invalidatedPosition = invalidatedPosition;

            //record the items queryID so we can use it to return to the same position in our previous adapter
            if (queryType != 5) {

                subStateRelevantId = item.id;
            }

            isDetailsOpen = false;
            isArtistTree = false;
            isSubStateOpen = true;

            //set the sub state sort context so we can restore it later if needed
            if (queryType == 2) {

                subStateSortContext = 6;
            }
            else if (queryType == 1) {

                subStateSortContext = 5;

            }
            else if (queryType == 3) {

                subStateSortContext = 7;
            }
            else if (queryType == 4) {

                subStateSortContext = 8;
            }
            else if (queryType == 5) {

                subStateSortContext = 6;

                //reset previously selected position since user clicked in a lower hierarchy
                MusicBrowseFragment.this.invalidatedPosition = -1;

                //preserve the current relevant id so we'll be able to restore our state when the user
                //taps the back button
                bufferedArtistId = subStateRelevantId;

                //record the new item id
                subStateRelevantId = item.id;
                isArtistTree = true;
            }

            //keep the previous display type, it is handed on with the style specification
            byte previousDisplayType = MusicBrowseFragment.this.displayType;

            // Query type 1 keeps the current display type; every other type takes the requested
            // one.
            if (queryType != 1) {

                //record requested properties
                MusicBrowseFragment.this.displayType = displayType;
            }

            if (browseListener != null) {

                styleSpec = new AudioItemViews.StyleSpec();
                styleSpec.kind = previousDisplayType;
                styleSpec.item = item;
                styleSpec.mediaType = queryType;
                styleSpec.size = size;
                styleSpec.orientation = context.getResources().getConfiguration().orientation;
                styleSpec.style = style;
                if (styleSpec.style == null) {

                    //defaulting if we have no active style
                    Resources resources = context.getResources();
                    styleSpec.style = new MediaAudioAdapter.ItemState();

                    styleSpec.style.style = 1;
                    //pick default primary color
                    styleSpec.style.primaryColor = ViewHelper.getColorCompat(resources,
                            R.color.primary_blue_grey);
                    //pick default secondary color
                    styleSpec.style.positiveColor = ViewHelper.getColorCompat(resources,
                            R.color.positive_blue_grey);
                    //no artwork by default
                    styleSpec.style.hasArtwork = false;
                    styleSpec.style.albumId = styleSpec.item.albumId;
                }

                //now send out the selection off to the higher level class
                if (isArtistTree == true) {
                    //we are just changing sub content in a sub display

                    //we are only opening the artist albums display
                    artistAlbumOpen = true;

                    //first update display with the new adapter
                    rebuildAdapter(true, false, null);

                    //now fire off the callback
                    browseListener.onDetailSelected(styleSpec);

                } else {
                    //we are changing display types

                    //artist album flag
                    artistAlbumOpen = false;

                    //create ready listener for swap event
                    localReadyListener = new BaseViewHolder.TransitionReadyListener() {
                        @Override
                        public void onReady() {

                            //fire off the received ready listener if needed
                            if (readyListener != null) {
                                readyListener.onReady();
                            }

                            //wait until we are ready to initiate the swap animation, and then we
                            //know it is safe to change datasets on the recyclerview even if we are
                            //animating, etc
                            rebuildAdapter(true, false, null);
                        }
                    };

                    //now send out the selection off to the higher level class
                    browseListener.onDetailSelectedWithReady(styleSpec, localReadyListener);
                    isDetailsOpen = true;
                }
            }

            return isDetailsOpen;
        }
    };


    /**
     * Most methods read context without checking it, so they depend on this having run.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        //record context reference
        this.context = context;
        //record if we are a tablet or not for possible UI elements that need a pointer to our context
        isTablet = context.getResources().getBoolean(R.bool.isTablet);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //grab the recyclerview so we can grab it's backstate
        if (rootView != null) {

            //grab list
            SlideInRecyclerView recyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.fragment_slidein_recyclerview);
            SlideInRecyclerView.PreviousStateRecord[] stateRecords = recyclerView.getBackStack();
            if (stateRecords != null && stateRecords.length > 0) {

                //get length of state records array and use it to determine the length needed
                //for the flat int array we'll be using to save the contents of the state
                //records
                final int recordLength = stateRecords.length;
                final int[] record = new int[recordLength * 3];
                int recordIndex = 0;

                for (int i = 0; i < recordLength; i++) {

                    //compute offset into our flattened record so we can preserve multiple states
                    //within a single flat array, the actual mapping is:
                    //0 = hiddenItemIndex
                    //1 = scrollPosition
                    //2 = scrollYOffset
                    recordIndex = i * 3;
                    record[recordIndex] = stateRecords[i].hiddenItemIndex;
                    record[recordIndex + 1] = stateRecords[i].scrollPosition;
                    record[recordIndex + 2] = stateRecords[i].scrollYOffset;
                }

                //now save out the back stack
                outState.putIntArray("backStack", record);
            }

            //record misc variables
            outState.putByte("currentSortContext", sortContext);
            outState.putLong("currentSubStateRelevantID", subStateRelevantId);
            outState.putByte("currentSubStateSortContext", subStateSortContext);
            outState.putLong("bufferedArtistID", bufferedArtistId);
            outState.putBoolean("isSubStateOpen", isSubStateOpen);
            outState.putInt("currentInvalidatedPosition", invalidatedPosition);
            outState.putBoolean("isArtistAlbumOpen", artistAlbumOpen);
            outState.putByte("displayType", displayType);
        }
    }

    /**
     * The value is kept so later rebuilds apply it again; it takes effect at once only if the view
     * exists.
     */
    public void setBottomPadding(final int bottomPadding) {

        SlideInRecyclerView recyclerView;

        if (rootView != null) {

            recyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.fragment_slidein_recyclerview);
            if (recyclerView != null) {

                recyclerView.setBottomPadding(bottomPadding);
            }
        }

        this.bottomPadding = bottomPadding;
    }

    /**
     * Sort context and display type are taken only while still -1, so restored or later-changed
     * values survive a repeated configure. The listener is always replaced.
     */
    public void configure(byte sortContext, byte displayType, MusicEventListener listener) {
        if (this.sortContext == unsetMarker) {
            this.sortContext = sortContext;
        }
        if (this.displayType == unsetMarker) {
            this.displayType = displayType;
        }
        this.browseListener = listener;
    }

    /**
     * Any display type other than 0 counts as a listing. Tablet: landscape 2 or 5, portrait 1 or
     * 3. Phone: landscape 1 or 3, portrait 1 or 2, as listing or grid. Artist albums in a sub
     * state override this with 2 on a landscape tablet and 1 elsewhere.
     */
    private int computeColumnCount() {

        boolean isTabletLocal = context.getResources().getBoolean(R.bool.isTablet);
        boolean isLandscape = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        boolean isOverviewDisplay = (displayType != 0);
        int colCount = 0;

        if (isTabletLocal) {
            //TABLET COLUMN COUNT

            if (isLandscape) {

                if (isOverviewDisplay) {

                    //landscape listing style
                    colCount = 2;
                } else {

                    //landscape grid style
                    colCount = 5;
                }

            } else {

                if (isOverviewDisplay) {

                    //portrait listing style
                    colCount = 1;
                } else {

                    //portrait grid style
                    colCount = 3;
                }
            }

        } else {
            //PHONE COLUMN COUNT

            if (isLandscape) {

                if (isOverviewDisplay) {

                    //landscape listing style
                    colCount = 1;
                } else {

                    //landscape grid style
                    colCount = 3;
                }

            } else {

                if (isOverviewDisplay) {

                    //portrait listing style
                    colCount = 1;
                } else {

                    //portrait grid style
                    colCount = 2;
                }
            }
        }

        //check for the single case of artist tree albums, which for phone portrait mode will
        //do fine with a single list column, but for landscape tablets should get
        //2 list columns
        if (isSubStateOpen && sortContext == 1 &&
                artistAlbumOpen) {

            if (!isTabletLocal || !isLandscape) {

                colCount = 1;
            } else {

                colCount = 2;
            }
        }

        return colCount;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        //inflate root view
        rootView = inflater.inflate(R.layout.fragment_slidein_recyclerview, viewGroup, false);

        PreferenceStore preferenceStore;

        if (savedInstanceState != null) {
            //scenario addressed here would be when returning from a different fragment, stateRecords
            //is used to restore the history of previously scrolled selections

            //we can't just directly restore our display type and sort context because it's possible
            //that the user was on a sub state, so we need to restore our sub state related properties
            //as needed
            sortContext = ((savedInstanceState.containsKey("currentSortContext") == true) ? savedInstanceState.getByte("currentSortContext") :
                    (byte) 0);
            subStateSortContext = savedInstanceState.getByte("currentSubStateSortContext");
            subStateRelevantId = savedInstanceState.getLong("currentSubStateRelevantID");
            invalidatedPosition = savedInstanceState.getInt("currentInvalidatedPosition");
            isSubStateOpen = savedInstanceState.getBoolean("isSubStateOpen");
            bufferedArtistId = savedInstanceState.getLong("bufferedArtistID");
            artistAlbumOpen = savedInstanceState.getBoolean("isArtistAlbumOpen");
            displayType = savedInstanceState.getByte("displayType");

            if (savedInstanceState.containsKey("backStack")) {

                SlideInRecyclerView.PreviousStateRecord[] stateRecords = null;
                final int[] stateRecordData = savedInstanceState.getIntArray("backStack");
                int recordLength;
                int recordIndex = 0;

                if (stateRecordData != null && stateRecordData.length > 0) {

                    //divide record length by 3 so we get the actual length needed for our record
                    //stack
                    recordLength = Math.round(stateRecordData.length / 3.0f);
                    if (recordLength > 0) {

                        stateRecords = new SlideInRecyclerView.PreviousStateRecord[recordLength];
                        for (int i = 0; i < recordLength; i++) {

                            //compute offset into our flattened record so we can preserve multiple states
                            //within a single flat array, the actual mapping is:
                            //0 = hiddenItemIndex
                            //1 = scrollPosition
                            //2 = scrollYOffset
                            recordIndex = (i * 3);

                            //restore the actual state record
                            stateRecords[i] = new SlideInRecyclerView.PreviousStateRecord();
                            stateRecords[i].hiddenItemIndex = stateRecordData[recordIndex];
                            stateRecords[i].scrollPosition = stateRecordData[recordIndex + 1];
                            stateRecords[i].scrollYOffset = stateRecordData[recordIndex + 2];
                        }

                        //finally restore the backstack if needed
                        if (stateRecords.length > 0) {

                            SlideInRecyclerView recyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.fragment_slidein_recyclerview);
                            if (recyclerView != null) {
                                recyclerView.setBackStack(stateRecords);
                            }
                        }
                    }
                }
            }

        } else {
            //first run scenario

            preferenceStore = new PreferenceStore(context);
            displayType = (byte) preferenceStore.getInt("music_display_type", 0);
        }

        //kick off the recyclerview adapter build
        new BackgroundLoadTask().execute();
        return rootView;
    }

    //used to adjust display type and setup correct adapter appropriately,
    public boolean changeDisplayType(final byte displayType, final byte sortContext) {

        // Returns true only when a full animated swap was started.
        boolean wasAnimated = false;

        // In this branch the sortContext argument is ignored. The view returns to sub context 5
        // and the id kept in bufferedArtistId.
        if (artistAlbumOpen == true) {
            //we are just swapping currently visible content with other types of content at the same
            //hiearchial level and not showing "details"

            //disable artist album flag
            artistAlbumOpen = false;

            //record requested properties
            MusicBrowseFragment.this.displayType = displayType;
            //restore the sub state sort context
            subStateSortContext = 5;
            //used buffer artistid
            subStateRelevantId = bufferedArtistId;

            //set the adapter
            //note: this is forced reselect flag to true so that the system at least will
            //reset the adapter and grab a new copy of the data to update the display
            rebuildAdapter(true, true, null);

        } else {
            //we need to actually fully swap to a new display type and query type and then use the
            //swap adapter to animate from the old selected item to the next/new selected item

            isSubStateOpen = false;
            wasAnimated = true;

            //set the animating flag which defers any pending transition until this change completes
            animating = true;

            //record requested properties
            MusicBrowseFragment.this.displayType = displayType;
            MusicBrowseFragment.this.sortContext = sortContext;

            //set the adapter
            //note: this is forced reselect flag to true so that the system at least will
            //reset the adapter and grab a new copy of the data to update the display
            rebuildAdapter(true, true, animationListener);
        }

        return wasAnimated;
    }

    public void resetAdapters() {

        SlideInRecyclerView recyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.fragment_slidein_recyclerview);
        if (recyclerView != null) {

            RecyclerView.Adapter activeAdapter = recyclerView.getCurrentAdapter();
            RecyclerView.Adapter bufferAdapter = recyclerView.getCurrentRecyclerViewAdapter();
            recyclerView.clearBackStack();

            if (activeAdapter != null && activeAdapter instanceof MediaAudioAdapter) {
                ((MediaAudioAdapter) activeAdapter).clearHighlights();
            }
            if (bufferAdapter != null && bufferAdapter instanceof MediaAudioAdapter) {
                ((MediaAudioAdapter) bufferAdapter).clearHighlights();
            }
        }

        // Resets to -1 through the byte constant, which widens to int.
        invalidatedPosition = unsetMarker;
    }

    public void notifyInvalidatedPosition() {

        RecyclerView.Adapter activeAdapter;

        // Does nothing while no position is recorded (-1).
        if (invalidatedPosition != -1) {

            activeAdapter = ((SlideInRecyclerView) rootView.findViewById(R.id.fragment_slidein_recyclerview)).getCurrentAdapter();
            if (activeAdapter != null && activeAdapter instanceof MediaAudioAdapter) {

                ((MediaAudioAdapter) activeAdapter).setItemHighlight(invalidatedPosition, true);
            }
        }
    }

    /**
     * While animating, only the latest listener and flag are kept; a listener replaced here is
     * never called.
     */
    public void runPendingTransition(final BaseViewHolder.TransitionReadyListener readyListener, final boolean runAnimation) {

        RecyclerView.Adapter adapter;

        if (animating == false) {

            adapter = ((SlideInRecyclerView) rootView.findViewById(R.id.fragment_slidein_recyclerview)).getCurrentAdapter();
            if (adapter != null && adapter instanceof MediaAudioAdapter) {

                ((MediaAudioAdapter) adapter).setItemHighlight(invalidatedPosition, runAnimation);
            }

            //notify if needed that this selection is ready
            if (readyListener != null) {

                readyListener.onReady();
            }

            //clear callback since we are done with it
            pendingReadyListener = null;

        } else {

            pendingAnimate = runAnimation;
            pendingReadyListener = readyListener;
        }
    }


    /**
     * Leaves every sub state and clears its fields; sortContext is unchanged.
     */
    public void setDisplayTypeAndReset(final byte displayType, final boolean resetSelection) {

        //set new showing display type
        this.displayType = displayType;

        //need to reset the following fields since we are leaving any sub state
        subStateSortContext = -1;
        subStateRelevantId = -1;
        isSubStateOpen = false;
        artistAlbumOpen = false;
        bufferedArtistId = -1;
        invalidatedPosition = -1;

        //now update our adapter
        rebuildAdapter(resetSelection, false, null);
    }

    /**
     * Sub context 6 maps back to sort context 2 and 5 to 1, the reverse of the selection callback.
     * Other values leave sortContext as it is. The adapter is replaced without the swap animation.
     */
    public void setSubState(final byte sortContext, final long relevantId) {

        if (sortContext == 6) {

            this.sortContext = 2;
        }
        else if (sortContext == 5) {

            this.sortContext = 1;
        }

        this.subStateSortContext = sortContext;
        this.subStateRelevantId = relevantId;
        this.isSubStateOpen = true;
        rebuildAdapter(false, false, null);
    }

    /**
     * If the screen size is unavailable, nothing is rebuilt and the old adapter stays in place.
     */
    private void rebuildAdapter(final boolean resetSelection, final boolean autoSelect, final Animations.AnimationEventListener animationEventListener) {

        final SlideInRecyclerView recyclerView;
        int columnWidthPx = 0;
        int itemMargins, itemGaps, totalGapMargins, columnCount, currentInvalidatedPosition, previousInvalidatedPosition;
        int[] screenSize;
        PreferenceStore preferenceStore;

        recyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.fragment_slidein_recyclerview);
        // -1 resolves from the sub state. Artist albums under sub context 1 use 2, other sub
        // contexts use 2, and everything else uses the stored preference.
        if (displayType == -1) {

            if (isSubStateOpen) {

                if (subStateSortContext == 1) {

                    if (artistAlbumOpen) {

                        //we don't use the preference store if we were previously on this sub menu
                        displayType = 2;
                    }
                    else {

                        //restore current preference store value for music display type
                        preferenceStore = new PreferenceStore(context);
                        displayType = (byte) preferenceStore.getInt("music_display_type", 0);
                    }
                }
                else {

                    displayType = 2;
                }

            } else {

                preferenceStore = new PreferenceStore(context);
                displayType = (byte) preferenceStore.getInt("music_display_type", 0);
            }
        }

        columnCount = computeColumnCount();

        //compute item sizes
        itemMargins = LayoutUtils.dpToPx(context, 8);
        itemGaps = (columnCount - 1) * itemMargins;


        //compute width based on percentages to item width
        screenSize = LayoutUtils.getScreenSize(context,
                ((!(getActivity() == null) == true) ? getActivity().getWindowManager() : null));

        if (screenSize != null) {

            //compute total gaps for columns as well as the edge margins
            totalGapMargins = itemMargins * 2;
            // For example, a 1080 px screen with 8 dp = 24 px and 3 columns gives (1080 - 48 - 48)
            // / 3 = 328 px.
            columnWidthPx = Math.round(((float) (screenSize[0] - totalGapMargins - itemGaps)) / (float) columnCount);

            // Captured before autoSelect overwrites the field below, so swapAdapter gets the
            // position from before the rebuild.
            currentInvalidatedPosition = this.invalidatedPosition;
            if (resetSelection == true && autoSelect == true) {
                // The recycler's previous position is used only when both flags are set; otherwise
                // it is -1.
                previousInvalidatedPosition = recyclerView.getPreviousInvalidatedPosition();
            } else {
                previousInvalidatedPosition = -1;
            }

            // The old adapter must be shut down before its reference is replaced, or it can no
            // longer be reached.
            if (musicAdapter != null) {

                //shut down previous adapter to ensure the background thread is stopped and the
                //on demand model and associated bitmaps are properly gc'ed
                musicAdapter.shutdown();
            }

            //build adapter
            musicAdapter = new MediaAudioAdapter(context, ((isSubStateOpen == true) ? subStateSortContext : sortContext),
                    displayType, ((isSubStateOpen == true) ? subStateRelevantId : 0L),
                    columnWidthPx, browseListener, selectionCallback, columnCount, previousInvalidatedPosition);

            //build layoutmanager
            LinearLayoutManager layoutManager = null;
            // A grid is used unless display type 1 or 2 is shown on a phone.
            if (!(displayType == 1 ||
                    displayType == 2) || isTablet) {

                layoutManager = new GridLayoutManager(context, computeColumnCount());
            } else {

                //use list style
                layoutManager = new LinearLayoutManager(context);
            }

            if (autoSelect == true) {

                //set invalidated position
                this.invalidatedPosition = previousInvalidatedPosition;
            }

            //set paddings
            recyclerView.setTopPadding(((displayType == 0) ? 0 : itemMargins));
            recyclerView.setRightPadding(itemMargins);
            recyclerView.setItemAnimator(null);
            // An explicit bottom padding wins. Otherwise display type 2 gets one item margin and
            // the rest get the stored value, which is 0 or less here.
            if (bottomPadding > 0) {

                recyclerView.setBottomPadding(bottomPadding);

            } else if (displayType == 2) {

                recyclerView.setBottomPadding(itemMargins);

            } else {

                recyclerView.setBottomPadding(bottomPadding);
            }

            //set the adapter
            if (resetSelection) {

                recyclerView.swapAdapter(musicAdapter, layoutManager, animationEventListener,
                        autoSelect, currentInvalidatedPosition, 0);

            } else {

                recyclerView.setAdapter(musicAdapter, layoutManager, animationEventListener, 0);
            }
        }
    }

    /**
     * Returns null when no adapter has been built yet.
     */
    public AudioItemViews.LayoutSpec getCurrentSelection() {
        //returns dimensions of current selected object

        return (musicAdapter != null ? musicAdapter.getFirstItemDetails() : null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //ensure adapter is set to release
        if (musicAdapter != null) {

            //shut down previous adapter to ensure the background thread is stopped and the
            //on demand model and associated bitmaps are properly gc'ed
            musicAdapter.shutdown();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes every child of the parent, not only this fragment's view. Any failure is
        // ignored.
        if (rootView != null) {

            //manual cleanup, we make sure to remove the views from the parent layout
            //so they can properly be garbagecollected
            try {

                //remove child views from the parent layout so the gc can kick in and claim them
                //out of ram
                ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
                if (parentViewGroup != null) {

                    parentViewGroup.removeAllViews();
                }
            } catch (Exception e) {

                //ignored
            }
        }
    }

    /**
     * doInBackground does no work. The task only defers rebuildAdapter to a later main-thread
     * callback.
     */
    private class BackgroundLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(final Void... params) {

            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(final Void data) {

            onPostLoad(data);
        }

        protected Void loadInBackground(final Void... params) {

            //nothing to load
            return null;
        }

        protected void onPostLoad(final Void data) {

            //set the adapter
            rebuildAdapter(false, false, null);
        }
    }

    //callback used to notify the parent activity that a selection has been made and needs to be
    //processed
    public interface MusicEventListener {

        void onDetailSelected(final AudioItemViews.StyleSpec styleSpecification);

        void onDetailSelectedWithReady(final AudioItemViews.StyleSpec styleSpecification,
                                     final BaseViewHolder.TransitionReadyListener readyListener);

        void onItemFavouriteAdded(final MediaQuery.MediaItem itemQuery);

        void onItemsSelected(final MediaQuery.MediaItem[] items, final int selectedIndex,
                             final AudioItemViews.LayoutSpec layoutSpec);

        void onItemDetailSelected(final MediaQuery.MediaItem item, final AudioItemViews.StyleSpec styleSpecification);

        void onItemQueued(final MediaQuery.MediaItem item);

        void onItemAddedToPlaylist(final MediaQuery.MediaItem item);

        void onItemFavouriteRemoved(final MediaQuery.MediaItem item);
    }

    /**
     * Returning true tells the caller that a details transition with a ready listener is under
     * way.
     */
    public interface TransitionCallback {

        boolean onTransitionRequested(final MediaQuery.MediaItem item, final MediaAudioAdapter.ItemState style, final LayoutUtils.Bounds size,
                                      final byte queryType, final byte displayType, final int invalidatedPosition,
                                      final BaseViewHolder.TransitionReadyListener readyListener);
    }
}
