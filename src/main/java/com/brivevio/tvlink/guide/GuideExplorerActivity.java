package com.brivevio.tvlink.guide;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.messages.ToastHelper;
import com.brivevio.tvlink.base.BaseActivity;
import com.brivevio.tvlink.connection.protocol.ControlSender;
import com.brivevio.tvlink.favorites.FavoriteStore;
import com.brivevio.tvlink.favorites.TvInfoStore;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.MaterialAdapter;
import com.brivevio.tvlink.ui.UnifiedListItem;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GuideExplorerActivity
 * A unified activity class that allows users to access the TV guide, among other things, within
 * the TV section.
 */
public class GuideExplorerActivity extends BaseActivity {

    /**
     * byte
     * Reference to the secondary context, controlling what the user will see in the main portion
     * of the window: 0 guide, 1 channel programs, 2 schedule, 3 source, 4 ignored records,
     * 5 search results.
     */
    private byte subContext = 0;

    /**
     * boolean
     * Dictates if the device supports input source selection.
     */
    private boolean sourceEnabled = false;

    /**
     * boolean
     * When true, the user is scheduling a show; when false, the user is removing a scheduled one.
     */
    private boolean scheduleAddMode;

    /**
     * boolean
     * Dictates if we're currently showing the scheduler to the user.
     */
    private boolean scheduleNoticeVisible = false;

    /**
     * int
     * The focused channel and the channel/program indexes that the schedule panel refers to.
     */
    private int channelFocusIndex, scheduleProgramIndex, scheduleChannelIndex;

    /**
     * byte
     * Effectively, a reference to the current pending operation that we need to perform.
     */
    private byte pendingOperation;

    /**
     * String
     * The channel or program name that the pending operation refers to.
     */
    private String pendingReference;

    /**
     * boolean
     * When true, the overflow navbar is visible.
     */
    private boolean overflowOpen = false;

    /**
     * boolean
     * When true, the loading indicator is being shown.
     */
    private boolean loading;

    /**
     * String
     * Represents the last used search term.
     */
    private String searchTerm;

    /**
     * GuideData.InputSource Array
     * Stores search results on this side of the scope for quick access later on.
     */
    private GuideData.InputSource[] searchResults;

    /**
     * GuideData
     * Represents the user's guide data, as per the TV.
     */
    private GuideData guideData;

    /**
     * MaterialAdapter
     * Used to control the grid views the user sees in the activity.
     */
    private GuideGridAdapter guideAdapter;
    /**
     * searchAdapter serves only the search stage (5); secondaryAdapter serves stages 1 to 4 on the
     * same secondary grid.
     */
    private MaterialAdapter searchAdapter, secondaryAdapter;

    /**
     * UnifiedListItem
     * Stores the previously-loaded secondary items to the user.
     */
    private UnifiedListItem[] secondaryItems;

    /**
     * OnViewEventsListener
     * Catches the actions on the channels of the main guide grid.
     */
    private final MaterialAdapter.OnViewEventsListener mainListener = new MaterialAdapter.OnViewEventsListener() {

        // refIndex is the row position in the main grid, which equals the channel index.
        @Override
        public void onActionFavourite(int refIndex) {
            toggleChannelFavourite(true, refIndex);
        }

        @Override
        public void onActionUnfavourite(int refIndex) {
            toggleChannelFavourite(false, refIndex);
        }

        @Override
        public void onActionAddToQueue(int refIndex) {
        }

        @Override
        public void onActionAddToPlaylist(int refIndex) {
        }

        // Ignore hides the channel from the guide through ignoreChannel.
        @Override
        public void onActionIgnore(int refIndex) {
            ignoreChannel(refIndex);
        }

        @Override
        public void onActionSchedule(int refIndex) {
        }

        @Override
        public void onActionRestore(int refIndex) {
        }

        @Override
        public void onClick(int refIndex) {
        }
    };

    /**
     * OnViewEventsListener
     * Catches the actions on the programs of the focused channel.
     */
    private final MaterialAdapter.OnViewEventsListener programListener = new MaterialAdapter.OnViewEventsListener() {

        // This listener is only set for stage 1, so refIndex is a program index within
        // channelFocusIndex.
        @Override
        public void onActionFavourite(int refIndex) {
            toggleProgramFavourite(true, channelFocusIndex, refIndex);
        }

        @Override
        public void onActionUnfavourite(int refIndex) {
            toggleProgramFavourite(false, channelFocusIndex, refIndex);
        }

        @Override
        public void onActionAddToQueue(int refIndex) {
        }

        @Override
        public void onActionAddToPlaylist(int refIndex) {
        }

        // Ignore removes the program from the focused channel through ignoreProgram.
        @Override
        public void onActionIgnore(int refIndex) {
            ignoreProgram(channelFocusIndex, refIndex);
        }

        @Override
        public void onActionSchedule(int refIndex) {
            showScheduleEdit(channelFocusIndex, refIndex);
        }

        @Override
        public void onActionRestore(int refIndex) {
        }

        @Override
        public void onClick(int refIndex) {
        }
    };

    /**
     * OnViewEventsListener
     * Catches the restore action on the ignored records list.
     */
    private final MaterialAdapter.OnViewEventsListener ignoreListener = new MaterialAdapter.OnViewEventsListener() {
        @Override
        public void onActionFavourite(int refIndex) {}

        @Override
        public void onActionUnfavourite(int refIndex) {}

        @Override
        public void onActionAddToQueue(int refIndex) {}

        @Override
        public void onActionAddToPlaylist(int refIndex) {}

        @Override
        public void onActionIgnore(int refIndex) {}

        @Override
        public void onActionSchedule(int refIndex) {}

        // refIndex is a row of the ignored records list, captions included; restoreIgnoredRecord
        // maps it to a stored record.
        @Override
        public void onActionRestore(int refIndex) {
            restoreIgnoredRecord(refIndex);
        }

        @Override
        public void onClick(int refIndex) {}
    };

    /**
     * AdapterView.OnItemClickListener
     * This listener is effectively for the grid that the user sees in the main portion of the
     * window.  This is generally being used to see additional information regarding the specific
     * channel that the user is interested in.
     */
    private final AdapterView.OnItemClickListener channelClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The focus must be set before switching, since stage 1 lists the programs of
            // channelFocusIndex.
            channelFocusIndex = position;
            showStage((byte) 1, true);
        }
    };

    /**
     * AdapterView.OnItemClickListener
     * Handles clicks on the secondary grid, depending on the current sub context.
     */
    private final AdapterView.OnItemClickListener secondaryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // In the guide (0) the program positions refer to the current channel. In channel
            // programs (1) they refer to the focused channel.
            if (subContext == 0 || subContext == 1) {
                // separated for readability purposes
                int channel = subContext == 0 ? guideData.currentIndex : channelFocusIndex;
                // Position 0 is the program airing now. In channel programs it tunes to the
                // focused channel, and in the guide it does nothing. Any other position opens the
                // schedule panel for that program.
                if (position == 0) {
                    if (subContext == 1) {
                        tuneFocusedChannel();
                    }
                } else {
                    showScheduleEdit(channel, position);
                }
            } else if (subContext == 2) {
                // The schedule list has no caption rows, so the position is the schedule entry
                // index.
                showScheduleRemove(position);
            } else if (subContext == 5) {
                // A tap on a search row is the watch action (flag 0).
                performSecondaryAction(position, (byte) 0);
            } else if (subContext == 3) {
                // transitionTo fills the source grid from this same array in the same order, so
                // positions line up with sources.
                GuideData.ChannelId[] sources = app.getInputSources();
                if (sources != null && position >= 0 && position < sources.length) {
                    app.setMediaType((byte) 5);
                    // send command to the TV
                    commandSender.sendCommandWithParam("SET_SOURCE", sources[position].first);
                } // else: do nothing since we have an invalid position
                // The view returns to the guide even when the position was out of range and
                // nothing was sent.
                showStage((byte) 0, true);
            }
        }

    };

    /**
     * OnViewEventsListener
     * Catches the actions on the search results.
     */
    private final MaterialAdapter.OnViewEventsListener searchListener = new MaterialAdapter.OnViewEventsListener() {

        // refIndex is a row of the search list, captions included; performSecondaryAction maps it
        // to a search result.
        @Override
        public void onActionFavourite(int refIndex) {
            performSecondaryAction(refIndex, (byte) 2);
        }

        @Override
        public void onActionUnfavourite(int refIndex) {
            performSecondaryAction(refIndex, (byte) 3);
        }

        @Override
        public void onActionAddToQueue(int refIndex) {
        }

        @Override
        public void onActionAddToPlaylist(int refIndex) {
        }

        @Override
        public void onActionIgnore(int refIndex) {
            performSecondaryAction(refIndex, (byte) 1);
        }

        @Override
        public void onActionSchedule(int refIndex) {
            performSecondaryAction(refIndex, (byte) 4);
        }

        @Override
        public void onActionRestore(int refIndex) {
        }

        @Override
        public void onClick(int refIndex) {
        }
    };

    /**
     * OnClickListener
     * This listener is responsible for allowing the user to select a channel to watch on the grid
     * without having to show any details regarding the specific network or airing in the process.
     */
    private final View.OnClickListener watchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // default position is -1 (none)
            int position = -1;
            // the tag holds the index of the channel to tune to
            try {
                // GuideGridAdapter sets the tag to the boxed channel index. A missing tag fails on
                // unboxing and a non-Integer tag fails the cast. Both are caught and leave
                // position at -1, so nothing is tuned.
                position = (Integer) v.getTag();
            } catch (Exception ex) {
                // no usable tag on this view
            }
            if (position >= 0) {
                tuneChannel(position, false);
            }
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPrimaryColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.status_green);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getNavColor() {
        // the color to be used in the nav window
        return ViewHelper.getColorCompat(getResources(), R.color.positive_green);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isLocked() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean hasTransitions() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean hasDrawer() {
        // yes, we'll have a drawer
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte getSectionId() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onServiceEvent(int result, Intent data) {
        // Event codes handled here: 1010 guide data, 1038 current channel, 1039 scheduled show
        // starting, 1061 current source, 1062 source change failed. Other codes are ignored.
        if (result == 1010) {
            // new guide data was received from the TV
            guideData = GuideHelper.parseGuide(this, (String) data.getSerializableExtra("data"));
            // showLoadedGuide(true) saves the freshly parsed guide before anything alters it.
            showLoadedGuide(true);
        } else if (result == 1038) {
            // the TV reported the channel it was tuned to
            selectChannel(data.getStringExtra("major"), data.getStringExtra("minor"));
        } else if (result == 1039) {
            // A missing, null or empty show name produces no message.
            if (data.hasExtra("show") && data.getStringExtra("show") != null && data.getStringExtra("show").length() > 0) {
                showScheduleStartToast(data.getStringExtra("show"));
            }
        } else if (result == 1061) {
            saveCurrentSource(data.getStringExtra("param"));
        } else if (result == 1062) {
            // notify the user that the source could not be changed
            Toast.makeText(GuideExplorerActivity.this, getResources().getString(R.string.guide_source_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        // restore the state of this activity
        if (instance != null) {
            // Keys must match those written in onSaveInstanceState.
            loading = instance.getBoolean("is_loading");
            subContext = instance.getByte("current_sub_context");
            channelFocusIndex = instance.getInt("channel_focus_index");
            sourceEnabled = instance.getBoolean("source_enabled");
            scheduleAddMode = instance.getBoolean("schedule_action_add");
            scheduleNoticeVisible = instance.getBoolean("schedule_action_visible");
            scheduleChannelIndex = instance.getInt("schedule_relevant_channel");
            scheduleProgramIndex = instance.getInt("schedule_relevant_item");
            searchTerm = instance.getString("current_search_term");
        }
        // commandSender must exist before onResume, which may request the guide through requestGuideData.
        commandSender = new ControlSender("TV", app);
        // first, set the layout
        setContentView(R.layout.guide);
        // next, configure the lower-level volume control panel
        initVolumeBar();
        // source selection is only offered when the TV reported its input sources
        if (app.getInputSources() != null && !app.isBluRay()) {
            sourceEnabled = true;
        }
        // Hiding the button is not the only guard; onGuideSetSource also checks sourceEnabled.
        if (!sourceEnabled) {
            ImageView iv = (ImageView) findViewById(R.id.guide_source_button);
            if (iv != null) {
                iv.setVisibility(View.GONE);
            }
        }
        if (app.isBluRay()) {
            RelativeLayout remote = (RelativeLayout) findViewById(R.id.volume_container);
            if (remote != null) {
                remote.setVisibility(View.GONE);
            }
        }
        // A schedule panel that was open is restored by visibility alone, without its slide
        // animation.
        if (scheduleNoticeVisible) {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.guide_schedule_notice);
            rl.setVisibility(View.VISIBLE);
        }
        // if the activity was started with a shortcut operation, remember it for later
        if (app.hasStoredGuide()) {
            Intent data = getIntent();
            if (data != null && data.hasExtra("guide:operation")) {
                // The operation is only read when a stored guide exists, and the reference is kept
                // only for a non-zero operation.
                pendingOperation = data.getByteExtra("guide:operation", (byte) 0);
                if (data.hasExtra("guide:reference")) {
                    if (pendingOperation != 0) {
                        pendingReference = data.getStringExtra("guide:reference");
                    }
                    // Both extras are removed once read, whether used or not, so later reads of
                    // this intent do not see them.
                    data.removeExtra("guide:reference");
                }
                data.removeExtra("guide:operation");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        boolean requiresGuide = true;
        // try to restore the guide from storage first
        if (app.hasStoredGuide()) {
            GuideData secondaryGuideData = GuideHelper.loadGuide(this);
            if (secondaryGuideData != null) {
                guideData = secondaryGuideData;
                // keep the schedule held by the application, if there is one
                if (app.getSchedule() != null) {
                    guideData.schedule = app.getSchedule();
                }
                showLoadedGuide(false);
                requiresGuide = false;
            }
        }
        // if the guide couldn't be restored, request it from the TV
        if (requiresGuide) {
            requestGuideData();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle instance) {
        super.onSaveInstanceState(instance);
        // remember the current state
        instance.putBoolean("is_loading", loading);
        instance.putByte("current_sub_context", subContext);
        instance.putInt("channel_focus_index", channelFocusIndex);
        instance.putBoolean("source_enabled", sourceEnabled);
        instance.putBoolean("schedule_action_add", scheduleAddMode);
        instance.putBoolean("schedule_action_visible", scheduleNoticeVisible);
        instance.putInt("schedule_relevant_channel", scheduleChannelIndex);
        instance.putInt("schedule_relevant_item", scheduleProgramIndex);
        instance.putString("current_search_term", searchTerm);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // An open drawer closes first, and any sub view returns to the guide. Back only leaves the
        // activity from the guide itself.
        if (isDrawerOpen()) {
            closeDrawer();
        } else if (subContext > 0) {
            if (subContext == 5) {
                // close the search
                setSearchMode((byte) 0);
            }
            // return the user to the main guide
            showStage((byte) 0, true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasTransparentBars() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Each adapter may still be null if its view was never shown.
        super.onDestroy();
        // force the adapters to shutdown
        if (secondaryAdapter != null) {
            secondaryAdapter.shutdown();
        }
        if (guideAdapter != null) {
            guideAdapter.shutdown();
        }
        if (searchAdapter != null) {
            searchAdapter.shutdown();
        }
    }

    /**
     * This is the primary method for retrieving the application's guide data from the TV.
     */
    private void requestGuideData() {
        // make sure we show the loading indicator to the user
        showLoading(true);
        // send the command to actually load the guide data from the TV
        commandSender.sendCommand("GET_GUIDE_DATA");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIconRes() {
        return R.drawable.source_tv;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getScreenTitle() {
        return getResources().getString(R.string.home_item_tv);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isActivityReady() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void applyLayout() {
        // customize the progress bar
        ProgressBar loadingIndicator = (ProgressBar) findViewById(R.id.guide_loading);
        if (loadingIndicator != null) {
            // set the tint of the loading indicator
            ViewHelper.tintProgressBar(loadingIndicator, ViewHelper.getColorCompat(getResources(), R.color.positive_green));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPlaylist() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean handleSearchModeChange(byte query) {
        // now, show either the search options or the guide
        if (subContext != 5) {
            // Queries 1 and 2 mean the search bar is in use. Query 0 means it was closed, which
            // clears the results and returns to the guide. Any other value only shows the header
            // again.
            if (query == 2 || query == 1) {
                // the user started interacting with the search bar
                showStage((byte) 5, true);
            }
        }
        TextView tv = (TextView) findViewById(R.id.guide_head_text);
        tv.setVisibility(query == 2 || query == 1 ? View.GONE : View.VISIBLE);
        // set the visibility of the top buttons
        RelativeLayout topButtons = (RelativeLayout) findViewById(R.id.guide_top_buttons_container);
        topButtons.setVisibility(query == 2 || query == 1 ? View.GONE : View.VISIBLE);
        if (query == 0) {
            searchResults = new GuideData.InputSource[0];
            showStage((byte) 0, true);
        }
        // Returns true for every query value.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSearchChanged(String query) {
        // filter the guide as the term changes
        onSearchSubmitted(query);
    }

    /**
     * Effectively, this starts the process of filtering the user's guide.
     *
     * @param query String containing the term the user wishes to filter the guide with
     */
    private void filterGuide(String query) {
        // remember the term
        searchTerm = query;
        // compare against the lowercase term
        query = query.toLowerCase(Locale.US);
        // An empty query matches every channel and program, since String.contains("") is true.
        // With no channels, searchResults and the view are left unchanged.
        if (guideData != null && guideData.channels != null && guideData.channels.length > 0) {
            ArrayList<GuideData.InputSource> temp = new ArrayList<>();
            int length = guideData.channels.length;
            for (int i = 0; i < length; i++) {
                // Both sides are lowercased with Locale.US, so matching ignores case and does not
                // change with the device locale.
                if (guideData.channels[i].name.toLowerCase(Locale.US).contains(query)) {
                    // the channel name matches; add the channel as a result
                    GuideData.InputSource input = new GuideData.InputSource();
                    input.type = 0;
                    input.major = guideData.channels[i].major;
                    input.minor = guideData.channels[i].minor;
                    input.label = guideData.channels[i].name;
                    input.detail = guideData.channels[i].physicalChannel;
                    temp.add(input);
                }
                // A channel can match by name and also through its programs. It then yields one
                // type 0 result plus one type 1 result per matching program.
                if (guideData.channels[i].programs != null && guideData.channels[i].programs.length > 0) {
                    int size = guideData.channels[i].programs.length;
                    for (int x = 0; x < size; x++) {
                        if (guideData.channels[i].programs[x].title.toLowerCase(Locale.US).contains(query)) {
                            // the program title matches; add the program as a result
                            GuideData.InputSource input = new GuideData.InputSource();
                            input.type = 1;
                            input.major = guideData.channels[i].major;
                            input.minor = guideData.channels[i].minor;
                            input.label = guideData.channels[i].name;
                            input.detail = guideData.channels[i].physicalChannel;
                            input.endTime = guideData.channels[i].programs[x].duration;
                            input.startTime = guideData.channels[i].programs[x].start;
                            input.name = guideData.channels[i].programs[x].title;
                            temp.add(input);
                        }
                    }
                }
            }
            // copy the results into the array and show them
            int size = temp.size();
            searchResults = new GuideData.InputSource[size];
            for (int x = 0; x < size; x++) {
                searchResults[x] = temp.get(x);
            }
            // No animation is used, so each change of the term shows the new results at once.
            showStage((byte) 5, false);
        }
    }

    /**
     * Builds the list items for the current search results, grouped into a channel section and a
     * program section.
     *
     * @return UnifiedListItem
     *                  The list items for the search results; empty if there are none.
     */
    private UnifiedListItem[] buildSearchResultItems() {
        // Row layout is an optional channel caption, the channel rows, an optional program
        // caption, then the program rows. For example, 2 channel matches and 3 program matches
        // give 2 + 3 + 2 captions = 7 rows: caption at 0, channels at 1-2, caption at 3, programs
        // at 4-6.
        UnifiedListItem[] results;

        if (searchResults != null && searchResults.length > 0) {
            Resources res = getResources();
            // channel results
            ArrayList<GuideData.InputSource> temp = new ArrayList<>();
            // program results
            ArrayList<GuideData.InputSource> secondaryTemp = new ArrayList<>();
            int size = searchResults.length;
            for (int x = 0; x < size; x++) {
                // inputId is overwritten on the shared result object, so it always equals the
                // result's current position in searchResults. After a result is removed, this list
                // must be rebuilt before refIndex values are used again, as performSecondaryAction
                // does.
                GuideData.InputSource input = searchResults[x];
                // remember the index of the result so list items can refer back to it
                input.inputId = x;
                if (searchResults[x].type == 0) {
                    temp.add(input);
                } else {
                    secondaryTemp.add(input);
                }
            }
            int secondaryIndex = 0;

            int channelCount = temp.size();
            // Total rows are the results plus one caption for each non-empty group; with no
            // results at all the else branch returns an empty array.
            int index = channelCount + secondaryTemp.size();
            if (channelCount > 0) {
                // we have channels; adjust length for the caption
                index++;
            }
            int programCount = secondaryTemp.size();
            if (programCount > 0) {
                // we have programs; adjust length for the caption
                index++;
            }
            results = new UnifiedListItem[index];
            if (channelCount > 0) {
                // section caption for the channels
                results[0] = new UnifiedListItem();
                // Caption rows use itemType 1. Result rows carry refID 0 for a channel and 1 for a
                // program, and refIndex points into searchResults.
                results[0].itemType = 1;
                results[0].displayText = res.getString(R.string.channels);
                secondaryIndex++;
                for (int i = 0; i < channelCount; i++) {
                    GuideData.InputSource input = temp.get(i);
                    results[secondaryIndex] = new UnifiedListItem();
                    results[secondaryIndex].displayText = input.label;
                    results[secondaryIndex].refID = 0L;
                    results[secondaryIndex].refIndex = input.inputId;
                    secondaryIndex++;
                }
            }
            if (programCount > 0) {
                // section caption for the programs
                results[secondaryIndex] = new UnifiedListItem();
                results[secondaryIndex].itemType = 1;
                results[secondaryIndex].displayText = res.getString(R.string.programs);
                secondaryIndex++;
                for (int i = 0; i < programCount; i++) {
                    GuideData.InputSource input = secondaryTemp.get(i);
                    results[secondaryIndex] = new UnifiedListItem();
                    results[secondaryIndex].displayText = input.name;
                    results[secondaryIndex].refID = 1L;
                    results[secondaryIndex].refIndex = input.inputId;
                    secondaryIndex++;
                }
            }
        } else {
            results = new UnifiedListItem[0];
        }

        return results;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSearchSubmitted(String query) {
        filterGuide(query);
    }

    /**
     * Adapter for the main channel grid; fills in the first two programs of each channel and the
     * watch button.
     */
    private class GuideGridAdapter extends MaterialAdapter {

        /**
         * Public constructor of this class; pretty standard stuff.
         *
         * @param parent Effectively the host activity
         * @param source UnifiedListItem array for the viewable items
         * @param options MaterialOptions containing the... options... used with the adapter
         * @param gridView GridView instance that the adapter is for
         */
        public GuideGridAdapter(Activity parent, UnifiedListItem[] source, MaterialOptions options, GridView gridView) {
            super(parent, source, options, gridView);
        }

        @Override
        public void extendView(View child, int reference) {
            // reference is the channel index, because populateGuideGrid builds one row per channel
            // in guide order. programs must be non-null here.
            if (guideData.channels[reference].programs.length > 0) {
                TextView time = (TextView) child.findViewById(R.id.guide_channel_row_time_1);
                TextView body = (TextView) child.findViewById(R.id.guide_channel_row_name_1);
                if (time != null && body != null) {
                    if (guideData.channels[reference].programs[0].title != null) {
                        body.setText(guideData.channels[reference].programs[0].title);
                    }
                    time.setText(GuideHelper.formatTime((int) guideData.channels[reference].programs[0].start, guideData.timezone));
                }
            }
            // Only the first two programs are shown. With a single program, the second row's views
            // keep whatever text they had.
            if (guideData.channels[reference].programs.length > 1) {
                TextView time = (TextView) child.findViewById(R.id.guide_channel_row_time_2);
                TextView body = (TextView) child.findViewById(R.id.guide_channel_row_name_2);
                if (time != null && body != null) {
                    if (guideData.channels[reference].programs[1].title != null) {
                        body.setText(guideData.channels[reference].programs[1].title);
                    }
                    time.setText(GuideHelper.formatTime((int) guideData.channels[reference].programs[1].start, guideData.timezone));
                }
            }
            ImageView iv = (ImageView) child.findViewById(R.id.watch_button);
            if (iv != null) {
                // The button is placed by comparing with guideData.currentIndex, so the grid must
                // be rebuilt after the current channel changes. tuneChannel and selectChannel do
                // this through showStage(0).
                if (reference != guideData.currentIndex) {
                    // allow the user to tune to this channel
                    iv.setTag(reference);
                    iv.setOnClickListener(watchClickListener);
                    iv.setVisibility(View.VISIBLE);
                } else {
                    // this is the current channel; nothing to tune to
                    iv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Presents the loaded guide to the user and performs any pending shortcut operation.
     *
     * @param saveNeeded boolean, when true the guide data is saved first
     */
    private void showLoadedGuide(boolean saveNeeded) {
        if (saveNeeded) {
            // save before doing *any* modifications to the data
            GuideHelper.saveGuide(this, guideData);
        }
        app.setMediaType((byte) 5);
        app.onGuideLoaded();
        // A pending operation runs only when a reference came with it. Operation 1 names a channel
        // for focusChannel, operation 2 a program title for focusProgram. Both fields are cleared
        // below in every case.
        if (pendingOperation != 0 && pendingReference != null) {
            // a pending operation exists, so let's do something with it
            if (pendingOperation == 1) {
                focusChannel(pendingReference);
            } else if (pendingOperation == 2) {
                focusProgram(pendingReference);
            }
        } // else: no pending operation exists, so we don't need to do anything here
        // clear these... whether they're needed or not.
        pendingOperation = 0;
        pendingReference = null;
        // hide the loading indicator and show the current view
        showLoading(false);
        refreshGuideView();
    }

    /**
     * Tests if a channel exists within our preloaded list of channels from the TV's source.  If it
     * does, the programs of that channel are shown.
     *
     * @param channelName String for the channel to focus
     */
    private void focusChannel(String channelName) {
        boolean found = false;
        if (channelName != null && guideData != null && guideData.channels != null) {
            int length = guideData.channels.length;
            for (int i = 0; i < length; i++) {
                // The match is exact and case-sensitive; the first channel with that name wins.
                // Nothing changes when no channel matches.
                if (guideData.channels[i].name != null && guideData.channels[i].name.equals(channelName)) {
                    // this is a valid channel, so lets remember this index
                    channelFocusIndex = i;
                    found = true;
                    // interrupt the loop since we don't need to continue searching now
                    break;
                }
            }
            if (found) {
                showStage((byte) 1, false);
            }
        }
    }

    /**
     * Focuses the channel airing the program with the given name and shows its programs.
     *
     * @param programName String for the program
     */
    private void focusProgram(String programName) {
        boolean found = false;
        if (programName != null) {
            // guideData and its channels must be non-null here; only the title is checked.
            int length = guideData.channels.length;
            for (int i = 0; i < length; i++) {
                if (guideData.channels[i] != null && guideData.channels[i].programs != null) {
                    for (GuideData.Program data : guideData.channels[i].programs) {
                        if (data != null && data.title != null && data.title.equals(programName)) {
                            channelFocusIndex = i;
                            found = true;
                            // only leaves the program loop; later channels may still match
                            break;
                        }
                    }
                }
            }
            // The outer loop keeps running after a match, so channelFocusIndex ends on the last
            // channel that airs the title.
            if (found) {
                showStage((byte) 1, false);
            }
        }
    }

    /**
     * This method controls if the user can view the loading indication from the view's switcher.
     *
     * @param show boolean representing whether we will or will not show the indicator
     */
    private void showLoading(boolean show) {
        // Child 0 of the switcher is the content and child 1 the loading indicator. The loading
        // flag keeps repeated calls from flipping the switcher twice.
        ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.guide_view_switcher);
        if (show) {
            if (!loading) {
                if (switcher.getDisplayedChild() == 0) {
                    switcher.showNext();
                }
                loading = true;
            }
        } else {
            if (loading) {
                if (switcher.getDisplayedChild() == 1) {
                    switcher.showPrevious();
                }
                loading = false;
            }
        }
    }

    /**
     * Refreshes the search bar, the current content and the current channel details.
     */
    private void refreshGuideView() {
        initSearchBar(R.string.guide);
        // Passing the same stage as both last and new redraws the current view without animation.
        transitionTo(subContext, subContext, false);
        showCurrentChannelDetails();
    }

    /**
     * Fills the main guide grid with the channels.
     */
    private void populateGuideGrid() {
        if (guideData != null && guideData.channels != null) {
            int length = guideData.channels.length;
            // Each channel is checked against every favourite with isSameChannel; any match marks
            // the row.
            GuideData.Channel[] favourites = FavoriteStore.getChannels(this);
            UnifiedListItem[] items = new UnifiedListItem[length];
            for (int i = 0; i < length; i++) {
                items[i] = new UnifiedListItem();
                items[i].displayText = guideData.channels[i].name;
                if (favourites != null) {
                    for (GuideData.Channel favourite : favourites) {
                        if (GuideHelper.isSameChannel(favourite, guideData.channels[i])) {
                            items[i].isFavourite = true;
                        }
                    }
                }
            }
            MaterialAdapter.MaterialOptions options = new MaterialAdapter.MaterialOptions();
            options.displayGroup = 1;
            options.forceLayout = R.layout.guide_channel_row;
            options.actionType = 2;
            options.hidePrimaryTextOnOverflow = false;
            options.extendGetView = true;
            GridView grid = (GridView) findViewById(R.id.guide_grid_view);
            // The old adapter is shut down before the grid gets a new one.
            if (guideAdapter != null) {
                guideAdapter.shutdown();
            }
            guideAdapter = new GuideGridAdapter(this, items, options, grid);
            guideAdapter.setMaterialActionListener(mainListener);
            grid.setNumColumns(1);
            grid.setOnItemClickListener(channelClickListener);
            grid.setAdapter(guideAdapter);
        }
    }

    /**
     * Toggles the favourite status of the channel with the index specified.
     *
     * @param add boolean, whether or not to add the item
     * @param index the channel to add to or remove from the favourites
     */
    private void toggleChannelFavourite(boolean add, int index) {
        // Out-of-range indexes do nothing and show no message.
        if (guideData != null && guideData.channels != null && index >= 0 && index < guideData.channels.length) {
            GuideData.Channel data = guideData.channels[index];
            if (add) {
                FavoriteStore.addChannel(this, data);
            } else {
                FavoriteStore.removeChannel(this, data);
            }
            ToastHelper.show(this, add ? getResources().getString(R.string.resource_added_to_favourites, guideData.channels[index].name) :
                    getResources().getString(R.string.resource_removed_from_favourites, guideData.channels[index].name));
        }
    }

    /**
     * Toggles the favourite status of the program as specified.
     *
     * @param add boolean, whether or not to add the item
     * @param channel the channel of the program
     * @param program the program to add to or remove from the favourites
     */
    private void toggleProgramFavourite(boolean add, int channel, int program) {
        String programName = null;
        // Only a program with valid channel and program indexes is changed; the favourite is
        // stored by title.
        if (guideData != null && guideData.channels != null && channel >= 0 && channel < guideData.channels.length &&
                guideData.channels[channel].programs != null && program >= 0 && program < guideData.channels[channel].programs.length) {
            programName = guideData.channels[channel].programs[program].title;
            if (add) {
                FavoriteStore.addProgram(this, programName);
            } else {
                FavoriteStore.removeProgram(this, programName);
            }
            ToastHelper.show(this, add ? getResources().getString(R.string.resource_added_to_favourites, programName) :
                    getResources().getString(R.string.resource_removed_from_favourites, programName));
        }
    }

    /**
     * Includes the channel in the ignore list and effectively removes it from the guide grid the user
     * sees.
     *
     * @param index the element to remove from the guide
     */
    private void ignoreChannel(int index) {
        // The guide array is rebuilt without the channel, so every later channel moves down one
        // index and grid positions shift with it.
        if (guideData != null && index >= 0 && index < guideData.channels.length) {
            // add the channel to the ignore list
            GuideData.Channel data = guideData.channels[index];
            TvInfoStore.addChannel(this, data);
            // now remove the channel from the guide
            int length = guideData.channels.length;
            int secondary = 0;
            // With 5 channels and index 2, the new array holds old channels 0, 1, 3 and 4 at
            // indexes 0 to 3.
            GuideData.Channel[] newData = new GuideData.Channel[length - 1];
            for (int i = 0; i < length; i++) {
                if (i != index) {
                    newData[secondary] = guideData.channels[i];
                    secondary++;
                }
            }
            guideData.channels = newData;
            // keep the current channel index on the same channel, or in range
            if (index < guideData.currentIndex || guideData.currentIndex == length - 1) {
                guideData.currentIndex--;
            }
            // now populate the grid with the new data
            populateGuideGrid();
            ToastHelper.show(this, getResources().getString(R.string.resource_added_to_ignore_list, data.name));
        }
    }

    /**
     * Adds the particular program to the ignore list and removes it from the channel; this is
     * typically triggered from the {@link #programListener} listener.
     *
     * @param channel the channel index that we're removing stuff from
     * @param program the program index that we're removing stuff from
     */
    private void ignoreProgram(int channel, int program) {
        String title;
        if (guideData != null && guideData.channels != null && channel >= 0 && channel < guideData.channels.length &&
                guideData.channels[channel].programs != null && program >= 0 && program < guideData.channels[channel].programs.length) {
            title = guideData.channels[channel].programs[program].title;
            // add it to the ignore list
            TvInfoStore.addProgram(this, title);
            int length = guideData.channels[channel].programs.length;
            // rebuild the channel's programs without the ignored one
            int index = 0;
            // With 4 programs and program 0 removed, the array keeps 1, 2 and 3. The next program
            // becomes index 0 and is then treated as airing now.
            GuideData.Program[] oldProgramData = new GuideData.Program[length - 1];
            for (int i = 0; i < length; i++) {
                if (i != program) {
                    oldProgramData[index] = guideData.channels[channel].programs[i];
                    index++;
                }
            }
            // now, overwrite the old reference
            guideData.channels[channel].programs = oldProgramData;
            // refresh the current content
            transitionTo(subContext, subContext, false);
            ToastHelper.show(this, getResources().getString(R.string.resource_added_to_ignore_list, title));
        }
    }

    /**
     * Removes an item from the ignore list.
     *
     * @param index int for the item in the ignored records list
     */
    private void restoreIgnoredRecord(int index) {
        String name = null;
        if (secondaryItems != null && index >= 0 && index < secondaryItems.length) {
            // refIndex indexes the arrays TvInfoStore returns now. This relies on them being in
            // the same order as when transitionTo built the list for stage 4.
            if (secondaryItems[index].refID == 0) {
                // an ignored channel
                GuideData.Channel[] data = TvInfoStore.getChannels(this);
                if (data != null && secondaryItems[index].refIndex >= 0 &&
                        secondaryItems[index].refIndex < data.length) {
                    name = data[secondaryItems[index].refIndex].name;
                    TvInfoStore.removeChannel(this, data[secondaryItems[index].refIndex]);
                }
            } else {
                // an ignored program
                String[] entries = TvInfoStore.getPrograms(this);
                if (entries != null && secondaryItems[index].refIndex >= 0 &&
                        secondaryItems[index].refIndex < entries.length) {
                    name = entries[secondaryItems[index].refIndex];
                    TvInfoStore.removeProgram(this, entries[secondaryItems[index].refIndex]);
                }
            }
            // rebuild the ignored records list
            showStage((byte) 4, true);
            if (name != null) {
                ToastHelper.show(this, getResources().getString(R.string.resource_removed_from_ignore_list, name));
            }
        }
    }

    /**
     * Invokes the {@link #transitionTo(byte, byte, boolean)} function from this object level.
     *
     * @param newStage byte representing the new stage
     * @param doSwitch boolean representing either an animated or a plain transition
     */
    private void showStage(byte newStage, boolean doSwitch) {
        transitionTo(subContext, newStage, doSwitch);
        // Order matters here: transitionTo runs while subContext still names the stage on screen.
        // It gets that stage as "last" to decide whether to animate and whether to collapse the
        // hidden records notice. Only afterwards does subContext take the new stage.
        subContext = newStage;
    }

    /**
     * Shows or hides the "no results" notice.
     *
     * @param show boolean, when true the notice is shown
     * @param animate boolean, when true the change is animated
     * @param messageRes string resource for the notice text; 0 keeps the current text
     */
    private void setNoResultsNotice(boolean show, boolean animate, int messageRes) {
        TextView notice = (TextView) findViewById(R.id.guide_no_results_notice);
        if (show) {
            if (messageRes != 0) {
                notice.setText(getResources().getString(messageRes));
            }
            if (animate) {
                Animations.alpha(notice, 0.0F, 1.0F, null, uiTheme.shortAnimTime, uiTheme);
            } else {
                notice.setAlpha(1.0F);
                notice.setVisibility(View.VISIBLE);
            }
        } else if (animate) {
            Animations.alpha(notice, 1.0F, 0.0F, null, uiTheme.shortAnimTime, uiTheme);
        } else {
            notice.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the entire presentation layouts that the user sees when the context of the guide
     * changes to another item.
     *
     * @param last byte representing the previous stage that the user may have seen
     * @param NEW byte representing the stage that the user should currently be viewing
     * @param doSwap boolean that is responsible for determining if an animated swap needs to occur
     */
    private void transitionTo(byte last, byte NEW, boolean doSwap) {
        boolean emptyList = false;
        int res = 0, displayColumns = 1;
        String pageTitle = "";
        // Reset on every transition, so listeners never index a list from another stage. Stages
        // that fill nothing, including the guide itself, leave it empty.
        secondaryItems = new UnifiedListItem[0];
        // create a new options array since we need to dictate what the adapter should do
        MaterialAdapter.MaterialOptions options = new MaterialAdapter.MaterialOptions();
        options.displayGroup = 1;
        GridView secondaryGrid = (GridView) findViewById(R.id.guide_secondary_grid_view);
        // first, let's see which context we're on
        if (NEW == 0) {
            // returning to the main context of the guide
            pageTitle = getResources().getString(R.string.guide);
            populateGuideGrid();
            setNoResultsNotice(false, false, 0);
        } else if (NEW == 5) {
            // search results
            if (searchResults != null && searchResults.length > 0) {
                secondaryItems = buildSearchResultItems();
                options.displayType = 1;
                options.forceLayout = R.layout.guide_search_row;
                options.hidePrimaryTextOnOverflow = false;
                options.actionType = 2;
                options.extendGetView = true;
            } else {
                // no results, so show no results notice
                emptyList = true;
                res = R.string.generic_no_results;
            }
        } else if (NEW == 1) {
            // the programs of the focused channel
            if (guideData != null && guideData.channels != null) {
                // channelFocusIndex must be a valid channel index and its programs non-null. This
                // branch makes no range check of its own.
                int index = this.channelFocusIndex;
                int length = guideData.channels[index].programs.length;
                secondaryItems = new UnifiedListItem[length];
                for (int i = 0; i < length; i++) {
                    secondaryItems[i] = new UnifiedListItem();
                    secondaryItems[i].displayText = guideData.channels[index].programs[i].title;
                    secondaryItems[i].secondary = GuideHelper.formatTime(guideData.channels[index].programs[i].start, guideData.timezone);
                }
                pageTitle = guideData.channels[index].name;
                options.displayType = 1;
                options.actionType = 2;
                options.forceLayout = R.layout.guide_program_row;
                options.hidePrimaryTextOnOverflow = false;
            }
        } else if (NEW == 2) {
            // the schedule
            if (guideData != null && guideData.schedule != null && guideData.schedule.length > 0) {
                int length = guideData.schedule.length;
                secondaryItems = new UnifiedListItem[length];
                for (int i = 0; i < length; i++) {
                    secondaryItems[i] = new UnifiedListItem();
                    secondaryItems[i].displayText = guideData.schedule[i].show;
                    secondaryItems[i].secondary = GuideHelper.formatTime(guideData.schedule[i].start, guideData.timezone);
                }
            } else {
                // nothing scheduled
                emptyList = true;
                res = R.string.guide_no_schedule_data;
            }
            pageTitle = getResources().getString(R.string.guide_schedule);
            // Schedule rows have no action buttons (actionType 0). A tap goes through
            // secondaryClickListener to showScheduleRemove.
            options.displayType = 5;
            options.actionType = 0;
        } else if (NEW == 4) {
            // the ignored records
            Resources recources = getResources();
            pageTitle = recources.getString(R.string.ignored_records);
            int programLength, channelLength;
            GuideData.Channel[] channels = TvInfoStore.getChannels(this);
            String[] programs = TvInfoStore.getPrograms(this);
            channelLength = channels != null ? channels.length : 0;
            programLength = programs != null ? programs.length : 0;
            int length = channelLength + programLength;
            // Same layout as the search list. For 1 ignored channel and 2 ignored programs there
            // are 5 rows: caption at 0, channel at 1, caption at 2, programs at 3 and 4.
            if (length > 0) {
                // add room for the section captions
                if (channelLength > 0) {
                    length++;
                }
                if (programLength > 0) {
                    length++;
                }
                secondaryItems = new UnifiedListItem[length];
                int index = 0;

                // now, handle the channels
                if (channelLength > 0) {
                    secondaryItems[0] = new UnifiedListItem();
                    secondaryItems[0].itemType = 1;
                    secondaryItems[0].displayText = recources.getString(R.string.channels);
                    index++;
                    for (int i = 0; i < channelLength; i++) {
                        secondaryItems[index] = new UnifiedListItem();
                        secondaryItems[index].displayText = channels[i].name;
                        secondaryItems[index].colorRef = 0;
                        secondaryItems[index].drawableId = R.drawable.hidden;
                        // refIndex is the position in the array from TvInfoStore.getChannels and
                        // refID 0 marks a channel. restoreIgnoredRecord reads both back.
                        secondaryItems[index].refIndex = i;
                        secondaryItems[index].refID = 0L;
                        index++;
                    }
                }
                // then the programs
                if (programLength > 0) {
                    secondaryItems[index] = new UnifiedListItem();
                    secondaryItems[index].itemType = 1;
                    secondaryItems[index].displayText = recources.getString(R.string.programs);
                    index++;
                    for (int i = 0; i < programLength; i++) {
                        secondaryItems[index] = new UnifiedListItem();
                        secondaryItems[index].displayText = programs[i];
                        secondaryItems[index].colorRef = 0;
                        secondaryItems[index].drawableId = R.drawable.hidden;
                        secondaryItems[index].refIndex = i;
                        secondaryItems[index].refID = 1L;
                        index++;
                    }
                }
                options.imageType = 2;
                options.displayType = 4;
                options.actionType = 4;
                options.fallbackSchemeIsDark = true;
            } else {
                // nothing ignored
                emptyList = true;
                res = R.string.no_records_found;
            }
        } else if (NEW == 3) {
            // the input sources available on the TV
            displayColumns = 2;
            options.displayType = 3;
            options.imageType = 2;
            GuideData.ChannelId[] sources = app.getInputSources();
            if (sources != null) {
                int length = sources.length;
                secondaryItems = new UnifiedListItem[length];
                for (int i = 0; i < length; i++) {
                    secondaryItems[i] = new UnifiedListItem();
                    secondaryItems[i].displayText = sources[i].second;
                    // the numeric id decides the image of the source
                    int seed = -1;
                    try {
                        seed = Integer.parseInt(sources[i].first);
                    } catch (Exception ex) {
                        // not a numeric id; keep the default image
                    }
                    // Only non-negative numeric ids get a colour and image; other sources keep the
                    // item defaults.
                    if (seed >= 0) {
                        secondaryItems[i].colorRef = GuideHelper.sourceColorGroup(seed);
                        secondaryItems[i].drawableId = GuideHelper.sourceIcon(seed);
                    }
                }
            }
            pageTitle = getResources().getString(R.string.source);
        }
        // An empty stage clears the grid adapter, so the previous stage's rows are not left behind
        // the notice.
        if (emptyList) {
            setNoResultsNotice(true, true, res);
            secondaryGrid.setAdapter(null);
        } else if (NEW != 0) {
            // Search keeps its own adapter; secondaryAdapter serves stages 1 to 4 on the same
            // grid.
            if (NEW == 5) {
                if (searchAdapter != null) {
                    searchAdapter.shutdown();
                }
                searchAdapter = new MaterialAdapter(this, secondaryItems, options, secondaryGrid);
                searchAdapter.setMaterialActionListener(searchListener);
                secondaryGrid.setOnItemClickListener(secondaryClickListener);
                secondaryGrid.setNumColumns(displayColumns);
                secondaryGrid.setAdapter(searchAdapter);
            } else {
                if (secondaryItems != null) {
                    if (secondaryAdapter != null) {
                        // the last adapter needs to be shutdown now that we know we can remove it
                        secondaryAdapter.shutdown();
                    }
                    secondaryAdapter = new MaterialAdapter(this, secondaryItems, options, secondaryGrid);
                    if (NEW == 4) {
                        // ignored records only have the restore action
                        secondaryGrid.setOnItemClickListener(null);
                        secondaryAdapter.setMaterialActionListener(ignoreListener);
                    } else {
                        secondaryGrid.setOnItemClickListener(secondaryClickListener);
                        // forward adapter clicks to the item click listener
                        secondaryAdapter.setMaterialActionListener(new MaterialAdapter.OnViewEventsListener() {
                            @Override
                            public void onClick(int reference) {
                                if (secondaryClickListener != null) {
                                    // parent and view are passed as null; secondaryClickListener
                                    // reads only the position.
                                    secondaryClickListener.onItemClick(null, null, reference, 0);
                                }
                            }

                            @Override
                            public void onActionFavourite(int refIndex) {

                            }

                            @Override
                            public void onActionUnfavourite(int refIndex) {

                            }

                            @Override
                            public void onActionAddToQueue(int refIndex) {

                            }

                            @Override
                            public void onActionAddToPlaylist(int refIndex) {

                            }

                            @Override
                            public void onActionIgnore(int refIndex) {

                            }

                            @Override
                            public void onActionSchedule(int refIndex) {

                            }

                            @Override
                            public void onActionRestore(int refIndex) {

                            }
                        });
                    }
                    // This replaces the forwarding listener set just above. For channel programs
                    // the adapter's onClick goes to programListener, whose onClick is empty, while
                    // row taps still come through the grid's item click listener.
                    if (NEW == 1) {
                        // programs get their own action listener
                        secondaryAdapter.setMaterialActionListener(programListener);
                    }
                    secondaryGrid.setNumColumns(displayColumns);
                    secondaryGrid.setAdapter(secondaryAdapter);
                }
            }
            // now, remove the visibility of the notice
            setNoResultsNotice(false, false, 0);
        }
        TextView pageTitleView = (TextView) findViewById(R.id.guide_head_text);
        // Stages that set no title fall back to the guide title; search never sets one.
        if (pageTitle == null || pageTitle.equals("")) {
            pageTitle = getResources().getString(R.string.guide);
        }
        if (pageTitleView != null) {
            pageTitleView.setText(pageTitle);
        }
        // finally, we can finish up the animations for the page
        ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.guide_view_switcher);
        // determine if we're on the primary state
        boolean isPrimary = NEW == 0;
        // Animation runs only when asked for and the stage really changes. Redrawing the same
        // stage goes through the plain visibility path.
        if (doSwap && last != NEW) {
            if (isPrimary) {
                // measure this to calculate the start position
                switcher.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), ViewGroup.LayoutParams.MATCH_PARENT);
                // slide the guide in from the left and the secondary grid out to the right
                float xTranslation_1, xTranslation_2, yTranslation_2;
                yTranslation_2 = secondaryGrid.getY();
                xTranslation_2 = secondaryGrid.getX();
                // The guide starts one measured width off the left edge, and the secondary grid
                // leaves by its own width to the right.
                xTranslation_1 = -switcher.getMeasuredWidth();
                float xTranslation_3 = secondaryGrid.getWidth();
                float yTranslation_3 = yTranslation_2;
                // When leaving the ignored records, the guide slides in at the height of the
                // action container and the hidden records notice collapses to 0.
                if (last == 4) {
                    RelativeLayout caption = (RelativeLayout) findViewById(R.id.guide_hidden_records_notice);
                    yTranslation_3 = ((RelativeLayout) findViewById(R.id.activity_action_container)).getHeight();
                    // collapse the hidden records notice
                    Animations.height(caption, caption.getHeight(), 0, null, uiTheme.shortAnimTime, 0, uiTheme);
                }
                Animations.xy(switcher, xTranslation_1, yTranslation_3, 0, yTranslation_3, uiTheme.shortAnimTime, uiTheme);
                Animations.xy(secondaryGrid, xTranslation_2, yTranslation_2, xTranslation_3, yTranslation_2, uiTheme.shortAnimTime, uiTheme);
            } else {
                // slide the secondary grid in from the right and the guide out to the left
                float xTranslation_1, xTranslation_2, xTranslation_3, yTranslation_1, yTranslation_2, yTranslation_3;
                xTranslation_1 = switcher.getWidth();
                xTranslation_2 = switcher.getX();
                yTranslation_2 = switcher.getY();
                yTranslation_1 = switcher.getY();
                xTranslation_3 = switcher.getX();
                // yTranslation_3 is used as the guide's end x, one width off the left edge.
                yTranslation_3 = -switcher.getWidth();
                if (NEW == 4) {
                    RelativeLayout caption = (RelativeLayout) findViewById(R.id.guide_hidden_records_notice);
                    caption.measure(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    // expand the hidden records notice above the grid
                    yTranslation_1 += caption.getMeasuredHeight();
                    Animations.height(caption, 0, caption.getMeasuredHeight(), null, uiTheme.shortAnimTime, ViewGroup.LayoutParams.WRAP_CONTENT, uiTheme);
                }
                Animations.xy(secondaryGrid, xTranslation_1, yTranslation_1, xTranslation_2, yTranslation_1, uiTheme.shortAnimTime, uiTheme);
                Animations.xy(switcher, xTranslation_3, yTranslation_2, yTranslation_3, yTranslation_2, uiTheme.shortAnimTime, uiTheme);
            }
        } else {
            // standard VISIBILITY calls
            switcher.setVisibility(!isPrimary ? View.GONE : View.VISIBLE);
            secondaryGrid.setVisibility(!isPrimary ? View.VISIBLE : View.GONE);
            // The hidden records notice is only touched when entering or leaving stage 4.
            if (last == 4 || NEW == 4) {
                RelativeLayout caption = (RelativeLayout) findViewById(R.id.guide_hidden_records_notice);
                caption.setVisibility(NEW == 4 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Performs an action on a search result.
     *
     * @param reference The position of the search result in the list
     * @param flag The action: 0 watch, 1 ignore, 2 favourite, 3 unfavourite, 4 schedule
     */
    private void performSecondaryAction(int reference, byte flag) {
        GuideData.Channel data;
        // reference arrives as a row position in the list built by buildSearchResultItems, captions
        // included. Both the row and the mapped search result index are range-checked before use.
        if (secondaryItems != null && reference >= 0 && reference < secondaryItems.length) {
            // from here on, reference is the index of the search result
            reference = secondaryItems[reference].refIndex;
            if (searchResults != null && reference >= 0 && reference < searchResults.length) {
                data = new GuideData.Channel();
                data.major = searchResults[reference].major;
                data.minor = searchResults[reference].minor;
                data.name = searchResults[reference].label;
                data.physicalChannel = searchResults[reference].detail;
                // determine if the channel actually exists
                int length = guideData.channels.length;
                int index = -1;
                for (int i = 0; i < length; i++) {
                    // Search results only copy the channel fields, so the channel is found again
                    // through isSameChannel. If it has since left the guide, index stays -1 and no
                    // action is taken.
                    if (GuideHelper.isSameChannel(guideData.channels[i], data)) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    // was a channel or a program found?
                    boolean channelFlag = searchResults[reference].type == 0;
                    if (channelFlag) {
                        // Watch closes the search bar before tuning; tuneChannel then returns the
                        // view to the guide.
                        if (flag == 0) {
                            // make sure we close the search bar
                            onActivityCancelSearch(null);
                            // tune to the channel now
                            tuneChannel(index, true);
                        } else if (flag == 1) {
                            // ignore the channel
                            ignoreChannel(index);
                            // remove the result from the search results
                            int collectionIndex = 0;
                            // ignoreChannel has already rebuilt the guide grid; here the result at
                            // reference is dropped. reference is known to be in range, so the
                            // array has at least one entry and length - 1 is never negative.
                            length = searchResults.length;
                            GuideData.InputSource[] remainingResults = new GuideData.InputSource[length - 1];
                            for (int i = 0; i < length; i++) {
                                if (i != reference) {
                                    remainingResults[collectionIndex] = searchResults[i];
                                    collectionIndex++;
                                }
                            }
                            searchResults = remainingResults;
                            // refresh the results without animation
                            showStage((byte) 5, false);
                        } else if (flag == 2) {
                            toggleChannelFavourite(true, index);
                        } else if (flag == 3) {
                            toggleChannelFavourite(false, index);
                        }
                    } else {
                        // find the program within the channel
                        if (guideData.channels[index].programs != null) {
                            int programLength = guideData.channels[index].programs.length;
                            int secondaryIndex = -1;
                            for (int i = 0; i < programLength; i++) {
                                // Programs are matched by title only. When a title airs more than
                                // once on the channel, the first airing is used.
                                if (guideData.channels[index].programs[i].title.equals(searchResults[reference].name)) {
                                    secondaryIndex = i;
                                    break;
                                }
                            }
                            if (secondaryIndex >= 0) {
                                if (flag == 0) {
                                    // Program index 0 is the one airing now, as showCurrentChannelDetails
                                    // also assumes, so "watch" tunes to it. Any later program
                                    // opens the schedule panel instead.
                                    if (secondaryIndex == 0) {
                                        // the program is airing now, so tune to it
                                        onActivityCancelSearch(null);
                                        tuneChannel(index, true);
                                    } else {
                                        showScheduleEdit(index, secondaryIndex);
                                    }
                                } else if (flag == 1) {
                                    // ignore the program
                                    ignoreProgram(index, secondaryIndex);
                                    // remove the result from the search results
                                    int collectionIndex = 0;
                                    // ignoreProgram has already redrawn the open view from the old
                                    // results; this removes the result and redraws again.
                                    // reference is in range, so length - 1 is never negative.
                                    length = searchResults.length;
                                    GuideData.InputSource[] remainingResults = new GuideData.InputSource[length - 1];
                                    for (int i = 0; i < length; i++) {
                                        if (i != reference) {
                                            remainingResults[collectionIndex] = searchResults[i];
                                            collectionIndex++;
                                        }
                                    }
                                    searchResults = remainingResults;
                                    // refresh the results without animation
                                    showStage((byte) 5, false);
                                } else if (flag == 2) {
                                    toggleProgramFavourite(true, index, secondaryIndex);
                                } else if (flag == 3) {
                                    toggleProgramFavourite(false, index, secondaryIndex);
                                } else if (flag == 4) {
                                    showScheduleEdit(index, secondaryIndex);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Slides the schedule panel in place of the guide controls, or back.
     *
     * @param OPEN boolean representing whether to open or close the schedule panel
     */
    private void setSchedulePanelOpen(boolean OPEN) {
        RelativeLayout guide = (RelativeLayout) findViewById(R.id.guide_controls_container);
        RelativeLayout schedule = (RelativeLayout) findViewById(R.id.guide_schedule_notice);
        scheduleNoticeVisible = OPEN;
        float xTranslation_1, xTranslation_2, yTranslation_1, yTranslation_2;
        if (OPEN) {
            // Here yTranslation_1 and yTranslation_2 hold x positions and xTranslation_1 the y
            // position; xTranslation_2 is the incoming panel's start x. Opening slides the guide
            // controls out to the left by their width and the schedule panel in from the right;
            // closing reverses both.
            yTranslation_1 = guide.getX();
            yTranslation_2 = -guide.getWidth();
            xTranslation_1 = guide.getY();
            xTranslation_2 = guide.getWidth();
            // close the guide and show the schedule to the user
            Animations.xy(guide, yTranslation_1, xTranslation_1, yTranslation_2, xTranslation_1, uiTheme.shortAnimTime, uiTheme);
            Animations.xy(schedule, xTranslation_2, xTranslation_1, yTranslation_1, xTranslation_1, uiTheme.shortAnimTime, uiTheme);
        } else {
            yTranslation_1 = schedule.getX();
            yTranslation_2 = schedule.getWidth();
            xTranslation_1 = schedule.getY();
            xTranslation_2 = -schedule.getWidth();
            // close the schedule and show the guide to the user
            Animations.xy(schedule, yTranslation_1, xTranslation_1, yTranslation_2, xTranslation_1, uiTheme.shortAnimTime, uiTheme);
            Animations.xy(guide, xTranslation_2, xTranslation_1, yTranslation_1, xTranslation_1, uiTheme.shortAnimTime, uiTheme);
        }
    }

    /**
     * Handles the ok or cancel response of the schedule panel: adds or removes the schedule entry,
     * notifies the TV and closes the panel.
     *
     * @param confirm boolean representing if the action was confirmed
     */
    private void finishScheduleEdit(boolean confirm) {
        // Cancel only closes the panel; the panel is closed in every case.
        if (confirm) {
            String command = null;
            JSONObject params = new JSONObject();
            if (scheduleAddMode) {
                command = "SCHEDULE_SHOW";
                GuideData.ScheduleEntry newEntry = new GuideData.ScheduleEntry();
                // scheduleChannelIndex and scheduleProgramIndex come from showScheduleEdit and
                // must still point at the same program. A null guideData.schedule is started
                // empty before the copy below.
                newEntry.major = guideData.channels[scheduleChannelIndex].major;
                newEntry.minor = guideData.channels[scheduleChannelIndex].minor;
                newEntry.channel = guideData.channels[scheduleChannelIndex].name;
                newEntry.start = (int) guideData.channels[scheduleChannelIndex].programs[scheduleProgramIndex].start;
                newEntry.show = guideData.channels[scheduleChannelIndex].programs[scheduleProgramIndex].title;
                // now, add this object to the schedule
                if (guideData.schedule == null) {
                    guideData.schedule = new GuideData.ScheduleEntry[0];
                }
                int index = guideData.schedule.length;
                // The new entry goes at the end: with 3 entries the new array has 4, the new one
                // at index 3.
                GuideData.ScheduleEntry[] scheduleEntries = new GuideData.ScheduleEntry[index + 1];
                System.arraycopy(guideData.schedule, 0, scheduleEntries, 0, index);
                scheduleEntries[scheduleEntries.length - 1] = newEntry;
                guideData.schedule = scheduleEntries;
                // The schedule is saved locally before the TV is told. If building the packet
                // fails, the command is cleared and nothing is sent, but the entry stays in the
                // local schedule.
                GuideHelper.saveGuide(this, guideData);
                // build the data packet for the TV
                try {
                    params.put("major", newEntry.major);
                    params.put("minor", newEntry.minor);
                    params.put("channel", newEntry.channel);
                    params.put("start", newEntry.start);
                    params.put("show", newEntry.show);
                } catch (Exception ex) {
                    command = null;
                }
            } else {
                try {
                    // The packet is built before removal because it reads the entry at
                    // scheduleProgramIndex. In remove mode this is a schedule index set by
                    // showScheduleRemove.
                    params.put("major", guideData.schedule[scheduleProgramIndex].major);
                    params.put("minor", guideData.schedule[scheduleProgramIndex].minor);
                    params.put("channel", guideData.schedule[scheduleProgramIndex].channel);
                    params.put("start", guideData.schedule[scheduleProgramIndex].start);
                    params.put("show", guideData.schedule[scheduleProgramIndex].show);
                    command = "SCHEDULE_REMOVE";
                } catch (Exception ex) {
                    // without the packet, no command is sent
                }
                int length = guideData.schedule.length;
                int secondaryIndex = 0;
                // With 3 entries and index 1, the new array keeps entries 0 and 2.
                GuideData.ScheduleEntry[] newEntries = new GuideData.ScheduleEntry[length - 1];
                // copy the schedule without the removed entry
                for (int i = 0; i < length; i++) {
                    if (i != scheduleProgramIndex) {
                        newEntries[secondaryIndex] = guideData.schedule[i];
                        secondaryIndex++;
                    }
                }
                guideData.schedule = newEntries;
                GuideHelper.saveGuide(this, guideData);
                // Redraws the schedule list without animation.
                showStage((byte) 2, false);
            }
            if (command != null) {
                commandSender.sendCommandWithParams(command, params);
            }
        }
        setSchedulePanelOpen(false);
    }

    /**
     * Opens the schedule panel for adding the given program of the given channel.
     *
     * @param channel int for the channel
     * @param reference int for the program
     */
    private void showScheduleEdit(int channel, int reference) {
        // Out-of-range input does nothing. The indexes are stored before the panel text reads them
        // back.
        if (guideData != null && guideData.channels != null && guideData.channels.length > 0 && channel >= 0 && channel < guideData.channels.length && guideData.channels[channel].programs != null &&
                guideData.channels[channel].programs.length > 0 && reference >= 0 && reference < guideData.channels[channel].programs.length) {
            scheduleAddMode = true;
            scheduleChannelIndex = channel;
            scheduleProgramIndex = reference;
            // first, update the text
            TextView title = (TextView) findViewById(R.id.guide_schedule_action);
            title.setText(getResources().getString(R.string.guide_schedule_text));
            // now update the info within the panel
            TextView show = (TextView) findViewById(R.id.guide_schedule_title);
            TextView time = (TextView) findViewById(R.id.guide_schedule_time);
            // start is narrowed to int, as it is for the schedule entry built on confirm.
            int channelStartTime = (int) guideData.channels[scheduleChannelIndex].programs[scheduleProgramIndex].start;
            String channelTitle = guideData.channels[scheduleChannelIndex].programs[scheduleProgramIndex].title;
            String channelTime = GuideHelper.formatTime(channelStartTime, guideData.timezone);
            show.setText(channelTitle);
            time.setText(channelTime);
            setSchedulePanelOpen(true);
        }
    }

    /**
     * Opens the schedule panel for removing the given schedule entry.
     *
     * @param program int representing the schedule entry
     */
    private void showScheduleRemove(int program) {
        if (guideData != null && guideData.schedule != null && program >= 0 && program < guideData.schedule.length) {
            // In remove mode scheduleProgramIndex holds a schedule index, and scheduleChannelIndex
            // is left unchanged.
            scheduleAddMode = false;
            scheduleProgramIndex = program;
            // now update the info within the panel
            TextView show = (TextView) findViewById(R.id.guide_schedule_title);
            TextView time = (TextView) findViewById(R.id.guide_schedule_time);
            int channelStartTime = guideData.schedule[scheduleProgramIndex].start;
            String channelTitle = guideData.schedule[scheduleProgramIndex].show;
            String channelTime = GuideHelper.formatTime(channelStartTime, guideData.timezone);
            show.setText(channelTitle);
            time.setText(channelTime);
            // now update the text
            TextView title = (TextView) findViewById(R.id.guide_schedule_action);
            title.setText(getResources().getString(R.string.guide_schedule_remove));
            setSchedulePanelOpen(true);
        }
    }

    /**
     * When activated, this method will handle all of the animations necessary for showing the user
     * more navigation options within the activity.
     *
     * @param open boolean - when true, shows the overflow to the user
     */
    private void toggleOverflow(boolean open) {
        overflowOpen = open;
        RelativeLayout mainButtons = (RelativeLayout) findViewById(R.id.guide_top_buttons);
        RelativeLayout overflowButtons = (RelativeLayout) findViewById(R.id.guide_top_buttons_overflow);
        RelativeLayout mainButtonsOverlord = (RelativeLayout) findViewById(R.id.activity_action_container);
        ImageView overflowIcon = (ImageView) findViewById(R.id.guide_overflow_button);
        float xTranslation_1, xTranslation_2, yTranslation_1, yTranslation_2;
        if (open) {
            // The main buttons leave upward by their own height, while the overflow buttons rise
            // from the container's height to the main buttons' y. Closing reverses it.
            yTranslation_1 = mainButtons.getY();
            yTranslation_2 = -mainButtons.getHeight();
            xTranslation_1 = mainButtons.getX();
            xTranslation_2 = mainButtonsOverlord.getHeight();
            // slide the main buttons up and the overflow buttons in from below
            Animations.xy(mainButtons, xTranslation_1, yTranslation_1, xTranslation_1, yTranslation_2, uiTheme.shortAnimTime, uiTheme);
            Animations.xy(overflowButtons, xTranslation_1, xTranslation_2, xTranslation_1, yTranslation_1, uiTheme.shortAnimTime, uiTheme);
        } else {
            yTranslation_1 = overflowButtons.getY();
            yTranslation_2 = mainButtonsOverlord.getHeight();
            xTranslation_1 = overflowButtons.getX();
            xTranslation_2 = -overflowButtons.getHeight();
            // slide the overflow buttons down and the main buttons in from above
            Animations.xy(overflowButtons, xTranslation_1, yTranslation_1, xTranslation_1, yTranslation_2, uiTheme.shortAnimTime, uiTheme);
            Animations.xy(mainButtons, xTranslation_1, xTranslation_2, xTranslation_1, yTranslation_1, uiTheme.shortAnimTime, uiTheme);
        }
        // The icon turns 90 degrees on both opening and closing.
        Animations.rightAngleRotation(overflowIcon, 90.f, uiTheme.shortAnimTime, uiTheme);
    }

    /**
     * XML click handler that toggles the top-level overflow menu.
     *
     * @param v View produced from the host button that the user clicked
     */
    @SuppressWarnings("unused")
    public void onGuideTopOverflow(View v) {
        toggleOverflow(!overflowOpen);
    }

    /**
     * XML click handler that reloads the guide from the TV.
     *
     * @param v A click from the XML
     */
    public void onGuideRefresh(View v) {
        // Ignored while loading, so a second request cannot be sent; the view returns to the
        // guide.
        if (!loading) {
            requestGuideData();
            showStage((byte) 0, true);
        }
    }

    /**
     * Opens or closes the source selector for the page.
     *
     * @param v A click from the XML
     */
    public void onGuideSetSource(View v) {
        if (!loading && sourceEnabled) {
            // The source button toggles: pressing it while the sources are shown returns to the
            // guide.
            if (subContext == 3) {
                showStage((byte) 0, true);
            } else {
                showStage((byte) 3, true);
            }
        }
    }

    /**
     * Shows the current schedule.
     *
     * @param v the view that was clicked from the XML
     */
    public void onGuideSchedule(View v) {
        if (!loading) {
            showStage((byte) 2, true);
        }
    }

    /**
     * Shows the ignored records.
     *
     * @param v the view that was clicked from the XML
     */
    public void onGuideHiddenRecords(View v) {
        if (!loading) {
            showStage((byte) 4, true);
        }
    }

    /**
     * This method confirms the action in the schedule panel.
     *
     * @param v the view that was clicked from the XML
     */
    @SuppressWarnings("unused")
    public void onGuideScheduleOk(View v) {
        finishScheduleEdit(true);
    }

    /**
     * This method handles the cancel event of the schedule panel to dismiss it from view.
     *
     * @param v the view that was clicked from the XML
     */
    @SuppressWarnings("unused")
    public void onGuideScheduleCancel(View v) {
        finishScheduleEdit(false);
    }

    /**
     * Tunes the TV to the focused channel, returns to the guide and updates the current channel
     * details.
     */
    private void tuneFocusedChannel() {
        // store the most recent change
        guideData.currentIndex = channelFocusIndex;
        // Tunes to channelFocusIndex. The new current channel is saved and the guide redrawn
        // before the TV command is sent.
        GuideHelper.saveGuide(this, guideData);
        showStage((byte) 0, true);
        // build the channel packet for the TV
        JSONObject data = new JSONObject();
        try {
            data.put("major", guideData.channels[guideData.currentIndex].major);
            data.put("minor", guideData.channels[guideData.currentIndex].minor);
            data.put("ptc", guideData.channels[guideData.currentIndex].physicalChannel);
        } catch (JSONException ex) {
            // this should never happen
        }
        app.setMediaType((byte) 5);
        // send the command to the TV
        commandSender.sendCommandWithParams("SET_TV_CHANNEL", data, "");
        // finally, update the current channel details
        showCurrentChannelDetails();
    }

    /**
     * Method used to set the TV to the reference channel and update the display.
     *
     * @param channelIndex int representing the channel to tune to
     * @param doSwap boolean representing whether we should do an animated transition
     */
    private void tuneChannel(int channelIndex, boolean doSwap) {
        // update the current channel reference
        guideData.currentIndex = channelIndex;
        // channelIndex must be a valid channel; it is stored and saved before its fields go into
        // the packet.
        GuideHelper.saveGuide(this, guideData);
        // build the channel packet for the TV
        JSONObject data = new JSONObject();
        try {
            data.put("major", guideData.channels[guideData.currentIndex].major);
            data.put("minor", guideData.channels[guideData.currentIndex].minor);
            data.put("ptc", guideData.channels[guideData.currentIndex].physicalChannel);
        } catch (JSONException ex) {
            // this should never happen
        }
        app.setMediaType((byte) 5);
        // send the command to the TV
        commandSender.sendCommandWithParams("SET_TV_CHANNEL", data, "");
        showStage((byte) 0, doSwap);
        // finally, update the current channel details
        showCurrentChannelDetails();
    }

    /**
     * Makes the channel the TV reported the current one, matched exactly on major and minor. An
     * unknown channel changes nothing.
     */
    private void selectChannel(String major, String minor) {
        // find the channel the TV reported
        int index = -1;
        int length = guideData.channels.length;
        for (int i = 0; i < length; i++) {
            if (guideData.channels[i].major.equals(major) && guideData.channels[i].minor.equals(minor)) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            // remember the channel as the current one
            guideData.currentIndex = index;
            GuideHelper.saveGuide(this, guideData);
            showStage((byte) 0, true);
            showCurrentChannelDetails();
        }
    }

    /**
     * Shows the current channel and its current program.
     */
    private void showCurrentChannelDetails() {
        // An out-of-range currentIndex leaves the details as they were. A channel with no programs
        // updates only the channel name.
        if (guideData != null && guideData.channels != null && guideData.currentIndex >= 0 && guideData.currentIndex < guideData.channels.length) {
            TextView channel = (TextView) findViewById(R.id.guide_current_details_channel);
            channel.setText(guideData.channels[guideData.currentIndex].name);
            if (guideData.channels[guideData.currentIndex].programs != null && guideData.channels[guideData.currentIndex].programs.length > 0) {
                // the first program is the one airing now
                TextView show = (TextView) findViewById(R.id.guide_current_details_show);
                show.setText(guideData.channels[guideData.currentIndex].programs[0].title);
            }
        }
    }

    /**
     * Stores the current source reported by the TV.
     *
     * @param source the current source
     */
    private void saveCurrentSource(String source) {
        // Saved with the rest of the guide right away.
        guideData.currentSource = source;
        GuideHelper.saveGuide(this, guideData);
    }

    /**
     * Tells the user that a scheduled show is starting.
     *
     * @param title the title of the show
     */
    private void showScheduleStartToast(String title) {
        // The message is two string resources with the title placed between them.
        Toast.makeText(this, getResources().getString(R.string.guide_schedule_start_1) + title + getResources().getString(R.string.guide_schedule_start_2), Toast.LENGTH_LONG).show();
    }
}
