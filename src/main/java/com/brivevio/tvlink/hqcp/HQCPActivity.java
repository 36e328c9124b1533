/*
 * An abstract browsing activity that shows one of nine screens at a time, each an
 * AnimatedTabsFragment supplied by a subclass and attached into its own top container. showDisplay
 * is the hub: it asks attachFragment for the fragment, slides the old and new containers, resets
 * or keeps the header style, cross-fades backgrounds on colored screens, records one step of back
 * history and sets the title. Every display, header, color, search and sign-in field is written to
 * the saved-state bundle and read back in onCreate, which then either replays the launch intent's
 * pending operation or calls loadInitialData, after which the subclass is expected to call
 * resumePendingOperation. Item actions (favourites, queue, playlists) run through a worker
 * FavouriteTask and come back on the UI thread through a Handler. The class also drives the
 * slide-in add-to-playlist panel, the inline search bar and player launches, which can use a
 * shared-element transition once a thumbnail has loaded.
 */
package com.brivevio.tvlink.hqcp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.BaseActivity;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.favorites.RecordStore;
import com.brivevio.tvlink.hqcp.fragment.AddToPlaylistFragment;
import com.brivevio.tvlink.hqcp.fragment.AnimatedTabsFragment;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.tvlink.messages.ToastHelper;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.BackHandleEditText;
import com.brivevio.tvlink.ui.GroupAnimation;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.AspectRatio;
import com.brivevio.tvlink.util.ColorUtils;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.youtube.player.YouTubePlayerActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Defines methods HQCPActivity objects must implement.
 */
public abstract class HQCPActivity extends BaseActivity {

    /**
     * Holds the value of the currently selected display reference.
     */
    private String currentDisplayReference;
    /**
     * Holds the value of the currently selected display title.
     */
    private String currentDisplayTitle;
    /**
     * Holds the value of the previously selected display reference.
     */
    private String previousDisplayReference;
    /**
     * Holds the value of the previously selected display title.
     */
    private String previousDisplayTitle;
    /**
     * Controls visibility of add to playlist fragment.
     */
    private boolean addToPlaylistOpen;
    /**
     * Holds the current header state
     */
    private byte headerState;
    /**
     * Holds the current header color.
     */
    private int currentHeaderColor;
    /**
     * Holds the status color of the current header.
     */
    private int currentStatusColor;
    /**
     * Holds whether the header scheme was dark or not
     */
    private boolean currentHeaderSchemeIsDark;
    /**
     * Holds current color for the channels screen.
     */
    private int channelCurrentColor;
    /**
     * Holds the scheme type for the channels screen.
     */
    private boolean channelSchemeIsDark;
    /**
     * Holds the search bar state.
     */
    private boolean isSearchOpen;
    /**
     * Holds the current search term.
     */
    private String currentSearchTerm;
    /**
     * Holds the post auth action.
     */
    private byte postAuthAction;
    /**
     * Holds the post auth channel id
     */
    private String postAuthSubscriptionChannelId;
    /**
     * Holds the post auth reference
     */
    private String postAuthReferenceTitle;
    /**
     * Time of the last back navigation.
     */
    private long lastNavigationTime;
    /**
     * Reference to home fragment.
     */
    private AnimatedTabsFragment homeFragment;
    /**
     * Reference to section fragment.
     */
    private AnimatedTabsFragment sectionFragment;
    /**
     * Reference to channel fragment.
     */
    private AnimatedTabsFragment channelFragment;
    /**
     * Reference to account fragment.
     */
    private AnimatedTabsFragment accountFragment;
    /**
     * Reference to group fragment.
     */
    private AnimatedTabsFragment groupFragment;
    /**
     * Reference to user fragment.
     */
    private AnimatedTabsFragment userFragment;
    /**
     * Reference to the add comment fragment.
     */
    private AnimatedTabsFragment addCommentFragment;
    /**
     * Reference to category fragment.
     */
    private AnimatedTabsFragment categoryFragment;
    /**
     * Reference to the search fragment.
     */
    private AnimatedTabsFragment searchFragment;
    /**
     * Reference to the add to playlist fragment.
     */
    private AddToPlaylistFragment addToPlaylistFragment;
    /**
     * Receives the outcome of a FavouriteTask that performItemAction runs on a worker executor. It
     * reposts the outcome through handler, so handleFavouriteResult touches views, the record
     * store and toasts on the thread that built the activity, which for an activity is the main
     * thread.
     */
    private final AspectRatio.FavouriteCallback favouriteListener = new AspectRatio.FavouriteCallback() {
        @Override
        public void onResult(final AspectRatio.FavouriteRequest req) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleFavouriteResult(req);
                    }
                });
            }
        }
    };
    /**
     * Holds the flag determining whether the add to playlist fragment is bound.
     */
    private boolean addToPlaylistBound;
    /**
     * Holds the flag determining whether the home fragment should be bound.
     */
    private boolean homeFragmentBound = false;
    /**
     * Holds the flag determining whether the section fragment should be bound.
     */
    private boolean sectionFragmentBound = false;
    /**
     * Holds the flag determining whether the channel fragment should be bound.
     */
    private boolean channelFragmentBound = false;
    /**
     * Holds the flag determining whether the account fragment should be bound.
     */
    private boolean accountFragmentBound = false;
    /**
     * Holds the flag determining whether the group fragment should be bound.
     */
    private boolean groupFragmentBound = false;
    /**
     * Holds the flag determining whether the user fragment should be bound.
     */
    private boolean userFragmentBound = false;
    /**
     * Holds the flag determining whether the search fragment should be bound.
     */
    private boolean searchFragmentBound = false;
    /**
     * Holds the flag determining whether the add comment fragment should be bound.
     */
    private boolean addCommentFragmentBound = false;
    /**
     * Holds the flag determining whether the category fragment should be bound.
     */
    private boolean categoryFragmentBound = false;
    /**
     * The current pending operation.
     */
    private byte pendingOperation = 0;
    /**
     * The current pending reference title.
     */
    private String pendingReference = null;
    /**
     * The current pending title.
     */
    private String pendingTitle = null;
    /**
     * Handler used for posting favourite results to the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set by the first hideLoadingBar call, so the loading bar swaps back to the top buttons at
     * most once per activity instance. It is not put in the saved-state bundle, so a recreated
     * activity starts with it false again.
     */
    private boolean loadingShown = false;
    /**
     * The current display state.
     */
    private byte currentDisplayState = 0;
    /**
     * The current display sub state.
     */
    private byte currentDisplaySubState = (byte) 100;
    /**
     * The current display state being loaded.
     */
    private int pendingDisplayState = -1;
    /**
     * The previous display state. Handles back button.
     */
    private byte previousDisplayState = (byte) 100;
    /**
     * The previous display sub state.
     */
    private byte previousDisplaySubState = (byte) 100;
    /**
     * Current title state for controlling the expected object type for title display.
     */
    private byte titleState = 0;
    /**
     * Guards launchPlayer against a second launch while one is under way. It is set before the
     * playback session is built and cleared just before the player activity is started, either at
     * once or from the thumbnail-loaded callback.
     */
    private boolean launchingPlayer = false;

    /**
     * Values for headerState. TRANSPARENT records that applyHeaderStyle last ran with the default
     * colors and COLOR that it ran with given colors; updateHeader reads the value to redraw the
     * header after recreation.
     */
    private static final byte HEADER_STATE_TRANSPARENT = 0;
    private static final byte HEADER_STATE_COLOR = 1;

    /**
     * Every callback from the add-to-playlist panel closes it. Adding to a new or an existing
     * playlist hides it at once without animation, while choosing watch later or starting a
     * dismiss slides it out. onPlaylistAdded also toasts the message through showMessage, which
     * drops null or empty text.
     */
    private final AddToPlaylistFragment.AddToPlaylistListener playlistListener = new AddToPlaylistFragment.AddToPlaylistListener() {
        @Override
        public void onAddToNewPlaylist(String playlistName, byte privacy, String description) {
            addToNewPlaylist(playlistName, privacy, description);
            setAddToPlaylistVisible(false, false, false);
        }

        @Override
        public void onAddToPlaylist(String id, String selectedName) {
            addToPlaylist(id, selectedName);
            setAddToPlaylistVisible(false, false, false);
        }

        @Override
        public void onPlaylistAdded(String message) {
            setAddToPlaylistVisible(false, false, false);
            showMessage(message);
        }

        @Override
        public void onWatchLaterSelected() {
            // The subclass acts on the item first, and then the panel slides away.
            addSelectedToWatchLater();
            setAddToPlaylistVisible(false, true, false);
        }

        @Override
        public void onDismissStart() {
            setAddToPlaylistVisible(false, true, false);
        }
    };

    /**
     * Screen ids 0 to 8. clearFragmentBound also uses 9 for the add to playlist fragment. The byte 100
     * is the "none" value for sub states and the previous state.
     */
    private interface UiState {
        /**
         * Stored in currentDisplayState and previousDisplayState and used as both the save key
         * values and the switch cases in clearFragmentBound, so the numbers must stay stable
         * across saved bundles.
         */
        byte HOME = 0;
        byte SECTION = 1;
        byte CHANNELS = 2;
        byte ACCOUNT = 3;
        byte GROUP = 4;
        byte USER = 5;
        byte CATEGORY = 6;
        byte ADD_COMMENT = 7;
        byte SEARCH = 8;
    }

    /**
     * Chooses how updateTitle picks the header text. REFERENCE shows the given text, DEFAULT uses
     * getDefaultTitle, and the others map to fixed string resources. showDisplay never picks
     * GROUPS or USERS, though updateTitle handles both.
     */
    private interface TitleState {
        byte DEFAULT = 0;
        byte REFERENCE = 1;
        byte SEARCH = 2;
        byte CATEGORIES = 3;
        byte CHANNELS = 4;
        byte GROUPS = 5;
        byte ACCOUNT = 6;
        byte COMMENTS = 7;
        byte USERS = 8;
    }

    @Override
    public void onBackPressed() {
        // Back is tried in order: the drawer, then the open add-to-playlist panel, then screen
        // navigation. handled stays true only when the drawer or the panel consumed the press.
        boolean handled = true;

        if (isDrawerOpen()) {
            closeDrawer();
        } else if (addToPlaylistOpen && addToPlaylistFragment != null) {
            // The panel fragment gets the first chance, for example to step back inside its own
            // views; when it returns false the panel itself slides closed.
            if (!addToPlaylistFragment.handleBack()) {
                setAddToPlaylistVisible(false, true, false);
            }
        } else {
            handled = false;
        }

        // When canHandleBack reports a selectable user or account fragment, nothing further runs
        // here. Otherwise any screen but HOME steps back through navigateBack, and HOME passes the
        // press to the base class.
        if (!canHandleBack() && !handled) {
            if (currentDisplayState != UiState.HOME) {
                // A search submitted from the search screen records SEARCH as its own previous
                // state (onSearchSubmitted calls showDisplay with recordState true). Clearing it
                // makes navigateBack fall through to HOME instead of re-showing the earlier
                // results.
                if (currentDisplayState == UiState.SEARCH && previousDisplayState == UiState.SEARCH) {
                    previousDisplayState = (byte) 100;
                }
                navigateBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    private boolean canHandleBack() {
        // True only on the USER or ACCOUNT screen, and only when that screen's fragment exists and
        // reports isSelectable.
        return (currentDisplayState == UiState.USER && userFragment != null && userFragment.isSelectable()) ||
                (currentDisplayState == UiState.ACCOUNT && accountFragment != null && accountFragment.isSelectable());
    }

    protected int getPendingDisplayState() {
        // Holds -1 outside showDisplay and the target state while showDisplay runs, so subclass
        // code called from attachFragment can tell which screen is being built.
        return pendingDisplayState;
    }

    protected void navigateBack() {
        // Back history holds a single step. A previous state is honoured only if more than 500 ms
        // have passed since the last such step; lastNavigationTime starts at 0, so the first back
        // always passes. Example: previous CHANNELS and the last step 200 ms ago gives 200, not
        // over 500, so HOME is shown.
        long navHold = 500,
                navTime = System.currentTimeMillis() - lastNavigationTime;
        if (previousDisplayState != (byte) 100 && navTime > navHold) {
            lastNavigationTime = System.currentTimeMillis();
            // Reverse slide, no overrideState and no recording; previousDisplayState is then
            // cleared, so a second back press lands on HOME.
            showDisplay(previousDisplayState, previousDisplaySubState, previousDisplayReference, previousDisplayTitle, true, true, false, false);
            previousDisplayState = (byte) 100;
        } else {
            // Also reached when no previous state was recorded, the "none" value being 100.
            showDisplay(UiState.HOME, (byte) 100, null, null, true, true, false, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every saved field is read back before super.onCreate runs. The subclass is then asked
        // through restoreFragmentsFailed whether its fragments could be recovered, and only a
        // false answer keeps isRestored true.
        boolean isRestored = false;

        if (savedInstanceState != null) {

            homeFragmentBound = savedInstanceState.getBoolean("homeFragmentBound");
            sectionFragmentBound = savedInstanceState.getBoolean("sectionFragmentBound");
            channelFragmentBound = savedInstanceState.getBoolean("channelFragmentBound");
            accountFragmentBound = savedInstanceState.getBoolean("accountFragmentBound");
            groupFragmentBound = savedInstanceState.getBoolean("groupFragmentBound");
            userFragmentBound = savedInstanceState.getBoolean("userFragmentBound");
            searchFragmentBound = savedInstanceState.getBoolean("searchFragmentBound");
            addCommentFragmentBound = savedInstanceState.getBoolean("addCommentFragmentBound");
            categoryFragmentBound = savedInstanceState.getBoolean("categoryFragmentBound");
            addToPlaylistBound = savedInstanceState.getBoolean("addToPlaylistBound");

            currentDisplayState = savedInstanceState.getByte("currentDisplayState");
            currentDisplaySubState = savedInstanceState.getByte("currentDisplaySubState");
            currentDisplayReference = savedInstanceState.getString("currentDisplayReference");
            currentDisplayTitle = savedInstanceState.getString("currentDisplayTitle");
            previousDisplayState = savedInstanceState.getByte("previousDisplayState");
            previousDisplaySubState = savedInstanceState.getByte("previousDisplaySubState");
            previousDisplayReference = savedInstanceState.getString("previousDisplayReference");
            previousDisplayTitle = savedInstanceState.getString("previousDisplayTitle");
            headerState = savedInstanceState.getByte("headerState");
            titleState = savedInstanceState.getByte("titleState");

            channelCurrentColor = savedInstanceState.getInt("channelCurrentColor");
            channelSchemeIsDark = savedInstanceState.getBoolean("channelSchemeIsDark");
            currentHeaderColor = savedInstanceState.getInt("currentHeaderColor");
            currentStatusColor = savedInstanceState.getInt("currentStatusColor");
            currentHeaderSchemeIsDark = savedInstanceState.getBoolean("currentHeaderSchemeIsDark");
            isSearchOpen = savedInstanceState.getBoolean("isSearchOpen");
            currentSearchTerm = savedInstanceState.getString("currentSearchTerm");
            postAuthAction = savedInstanceState.getByte("postAuthAction");
            postAuthSubscriptionChannelId = savedInstanceState.getString("postAuthSubscriptionChannelId");
            postAuthReferenceTitle = savedInstanceState.getString("postAuthReferenceTitle");

            // Passes the home, channel, account, user, group, category, search and playlist flags.
            // On a true result all ten bound flags are cleared and isRestored stays false, so the
            // fresh-start path below runs while the restored display, header and color fields are
            // kept.
            if (!restoreFragmentsFailed(homeFragmentBound, channelFragmentBound, accountFragmentBound, userFragmentBound, groupFragmentBound, categoryFragmentBound, searchFragmentBound, addToPlaylistBound)) {
                isRestored = true;
            } else {
                homeFragmentBound = false;
                sectionFragmentBound = false;
                channelFragmentBound = false;
                accountFragmentBound = false;
                groupFragmentBound = false;
                userFragmentBound = false;
                searchFragmentBound = false;
                addCommentFragmentBound = false;
                categoryFragmentBound = false;
                addToPlaylistBound = false;
            }
        }

        super.onCreate(savedInstanceState);
        // The layout must be set before setupSearchBar and the loading bar code below, since both
        // look up its views.
        setContentView(R.layout.hqcp_browser);

        // check for a pending operation
        Intent launch = getIntent();
        // An operation is taken from the launch intent only when all three extras are present.
        // After copying, the extras are removed, so the intent no longer carries the operation.
        if (launch != null && launch.hasExtra("hqcp:operation") &&
                launch.hasExtra("hqcp:reference") &&
                launch.hasExtra("hqcp:title")) {
            // A missing value falls back to 0, which processPendingOperation treats as no
            // operation.
            pendingOperation = launch.getByteExtra("hqcp:operation", (byte) 0);
            pendingReference = launch.getStringExtra("hqcp:reference");
            pendingTitle = launch.getStringExtra("hqcp:title");
            launch.removeExtra("hqcp:operation");
            launch.removeExtra("hqcp:reference");
            launch.removeExtra("hqcp:title");
        }

        setupSearchBar();

        // restored state shows the pending or current display, otherwise let the subclass start up
        if (isRestored) {
            // A restored activity skips loadInitialData; processPendingOperation shows either the
            // pending operation or the restored current display, the latter with overrideState so
            // its container is made visible again.
            processPendingOperation();
        } else {
            // A fresh start shows the loading bar in place of the top buttons until
            // hideLoadingBar runs.
            setLoadingBarVisible(true, false);
            loadInitialData();
        }
    }

    /**
     * Lets the subclass load its start data; it resumes the pending operation when done.
     */
    protected abstract void loadInitialData();

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Returning from the player leaves the thumbnail overlay from startPlayerTransition on
            // screen, so it is cleared here as well as at the end of the reenter transition.
            hideTransitionOverlay();
        }

        // make sure the top buttons are shown on the account screen
        if (currentDisplayState == UiState.ACCOUNT) {
            // The account screen always gets the top buttons back, hiding the loading bar without
            // animation.
            setLoadingBarVisible(false, false);
        }

        // if channel, group, user or add comment with a color make sure navigation bar is properly colored
        if (currentStatusColor != 0 && currentStatusColor != getPrimaryColor() &&
                currentDisplayState != UiState.HOME && currentDisplayState != UiState.SEARCH &&
                currentDisplayState != UiState.ACCOUNT && currentDisplayState != UiState.CATEGORY &&
                currentDisplayState != UiState.SECTION) {
            // Runs on every resume, since the navigation bar color is set from the last header
            // state rather than from the fragment.
            setNavigationBarColor2(ColorUtils.darken(currentStatusColor));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * clears the bound flag of the given fragment
     *
     * @param currentNavItem the fragment index, 9 being the add to playlist fragment
     */
    protected void clearFragmentBound(final byte currentNavItem) {
        // Used by subclasses when a fragment goes away, so the next save records it as unbound.
        // Value 9 clears the add-to-playlist flag, and any other value outside 0 to 9 changes
        // nothing.
        switch (currentNavItem) {
            case UiState.HOME:
                homeFragmentBound = false;
                break;
            case UiState.SECTION:
                sectionFragmentBound = false;
                break;
            case UiState.CHANNELS:
                channelFragmentBound = false;
                break;
            case UiState.ACCOUNT:
                accountFragmentBound = false;
                break;
            case UiState.GROUP:
                groupFragmentBound = false;
                break;
            case UiState.USER:
                userFragmentBound = false;
                break;
            case UiState.CATEGORY:
                categoryFragmentBound = false;
                break;
            case UiState.ADD_COMMENT:
                addCommentFragmentBound = false;
                break;
            case UiState.SEARCH:
                searchFragmentBound = false;
                break;
            case 9:
                addToPlaylistBound = false;
                break;
            default:
                break;
        }
    }

    /**
     * set post auth actions and values
     *
     * @param action the action to take
     * @param id     the remote value to post
     * @param title  the title to display
     */
    protected void setPostAuthAction(final byte action, final String id, final String title) {
        // The three values go into the saved-state bundle, so they survive recreation while
        // sign-in runs. handlePostAuth reads them: action 0 opens the account screen, 1 goes to
        // openPostAuth with the id and title, and any other value does nothing.
        postAuthAction = action;
        postAuthSubscriptionChannelId = id;
        postAuthReferenceTitle = title;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // remove the add to playlist fragment
        if (addToPlaylistFragment != null) {
            // The panel fragment is removed before super.onSaveInstanceState, because a fragment
            // commit after the state is saved throws; a failure here is swallowed.
            // addToPlaylistOpen itself is not saved.
            try {
                getSupportFragmentManager().beginTransaction().remove(addToPlaylistFragment).commit();
            } catch (Exception ignored) {
            }
        }
        super.onSaveInstanceState(outState);

        // Keys must match the reads in onCreate exactly; a field added to one side without the
        // other is lost on recreation or restores as the bundle default of false, 0 or null.
        outState.putBoolean("homeFragmentBound", homeFragmentBound);
        outState.putBoolean("sectionFragmentBound", sectionFragmentBound);
        outState.putBoolean("channelFragmentBound", channelFragmentBound);
        outState.putBoolean("accountFragmentBound", accountFragmentBound);
        outState.putBoolean("groupFragmentBound", groupFragmentBound);
        outState.putBoolean("userFragmentBound", userFragmentBound);
        outState.putBoolean("addCommentFragmentBound", addCommentFragmentBound);
        outState.putBoolean("categoryFragmentBound", categoryFragmentBound);
        outState.putBoolean("searchFragmentBound", searchFragmentBound);
        outState.putBoolean("addToPlaylistBound", addToPlaylistBound);
        outState.putByte("postAuthAction", postAuthAction);
        outState.putString("postAuthSubscriptionChannelId", postAuthSubscriptionChannelId);
        outState.putString("postAuthReferenceTitle", postAuthReferenceTitle);

        outState.putByte("currentDisplayState", currentDisplayState);
        outState.putByte("currentDisplaySubState", currentDisplaySubState);
        outState.putString("currentDisplayReference", currentDisplayReference);
        outState.putString("currentDisplayTitle", currentDisplayTitle);
        outState.putByte("previousDisplayState", previousDisplayState);
        outState.putByte("previousDisplaySubState", previousDisplaySubState);
        outState.putString("previousDisplayReference", previousDisplayReference);
        outState.putString("previousDisplayTitle", previousDisplayTitle);
        outState.putByte("headerState", headerState);
        outState.putByte("titleState", titleState);

        outState.putInt("currentHeaderColor", currentHeaderColor);
        outState.putInt("currentStatusColor", currentStatusColor);
        outState.putBoolean("currentHeaderSchemeIsDark", currentHeaderSchemeIsDark);

        outState.putInt("channelCurrentColor", channelCurrentColor);
        outState.putBoolean("channelSchemeIsDark", channelSchemeIsDark);
        outState.putBoolean("isSearchOpen", isSearchOpen);
        outState.putString("currentSearchTerm", currentSearchTerm);
    }

    /**
     * processes the pending operation again
     */
    protected void resumePendingOperation() {
        // The entry point a subclass calls once loadInitialData has finished on a fresh start; it
        // runs the same path as the restored case in onCreate.
        processPendingOperation();
    }

    /**
     * initializes the search bar and the header
     */
    private void setupSearchBar() {
        // When the layout has no search field, nothing here runs, including the header redraw.
        EditText search = (EditText) findViewById(R.id.activity_search_term);

        if (search != null) {
            search.setHint(getSearchHint());
            // Redraws the title and header colors from the restored fields before the search bar
            // is set to mode 0.
            updateHeader();
            initSearchBar(0);
        }
    }

    /**
     * updates the current header
     */
    private void updateHeader() {
        // Title and colors come from the saved fields, so after recreation the header matches what
        // was shown before, without animation.
        updateTitle(titleState, currentDisplayTitle);

        RelativeLayout actionRoot = (RelativeLayout) findViewById(R.id.activity_action_container);
        if (actionRoot != null) {
            if (headerState == HEADER_STATE_TRANSPARENT) {
                // The transparent state uses the default colors; the colored state replays the
                // saved header color, status color and text scheme. Both pass shouldAnimate false,
                // so the views are set at once.
                createHeaderAnimation(true, 0, 0, false, false, 0, false);
            } else {
                createHeaderAnimation(false, currentHeaderColor, currentStatusColor, currentHeaderSchemeIsDark, false, 0, false);
            }
        }
    }

    /**
     * @return the current display state
     */
    protected byte getCurrentDisplayState() {
        return currentDisplayState;
    }

    /**
     * given a display modeType, attach and show the new screen.
     *
     * @param newState         the new display to show
     * @param newSubState      the new sub state for the display
     * @param newReference     the new reference to use when loading the data
     * @param newDisplayTitle  the new title of the header
     * @param canAnimate       flag informing whether the display can be animated
     * @param reverseAnimation flag informing whether the animation should be in reverse (used for back)
     * @param overrideState    flag informing whether the method should ignore the current state and act on the new state
     *                         even if it is already the active display
     * @param recordState      flag. If false, the method will not update the previous state.
     */
    protected void showDisplay(final byte newState, final byte newSubState, final String newReference, final String newDisplayTitle,
                               boolean canAnimate, boolean reverseAnimation, boolean overrideState, boolean recordState) {
        // pendingDisplayState holds the target state only while showDisplay runs and goes back to
        // -1 at the end. This lets getPendingDisplayState report the screen being loaded while the
        // subclass builds fragments inside attachFragment.
        pendingDisplayState = newState;

        // attach fragments
        attachFragment(newState, newSubState, newReference, newDisplayTitle);

        // hide or show components as needed
        if (newState != currentDisplayState || overrideState) {
            // Both chains map each screen id to its fragment field and top container. For the
            // outgoing side they read currentDisplayState, which is why the state fields are only
            // overwritten after this block. Any id outside 0 to 8 leaves both null and falls to
            // the no-animation path.
            AnimatedTabsFragment oldFragment = null,
                    newFragment = null;
            RelativeLayout fromTop = null,
                    toTop = null;

            // get old list and top views
            if (currentDisplayState == UiState.HOME) {
                oldFragment = homeFragment;
                fromTop = (RelativeLayout) findViewById(R.id.hqcp_top_home_container);
            } else if (currentDisplayState == UiState.SECTION) {
                oldFragment = sectionFragment;
                fromTop = (RelativeLayout) findViewById(R.id.hqcp_top_section_container);
            } else if (currentDisplayState == UiState.CHANNELS) {
                oldFragment = channelFragment;
                fromTop = (RelativeLayout) findViewById(R.id.hqcp_top_channel_container);
            } else if (currentDisplayState == UiState.ACCOUNT) {
                oldFragment = accountFragment;
                fromTop = (RelativeLayout) findViewById(R.id.hqcp_top_account_container);
            } else if (currentDisplayState == UiState.GROUP) {
                oldFragment = groupFragment;
                fromTop = (RelativeLayout) findViewById(R.id.hqcp_top_group_container);
            } else if (currentDisplayState == UiState.USER) {
                oldFragment = userFragment;
                fromTop = (RelativeLayout) findViewById(R.id.hqcp_top_user_container);
            } else if (currentDisplayState == UiState.CATEGORY) {
                oldFragment = categoryFragment;
                fromTop = (RelativeLayout) findViewById(R.id.hqcp_top_category_container);
            } else if (currentDisplayState == UiState.ADD_COMMENT) {
                oldFragment = addCommentFragment;
                fromTop = (RelativeLayout) findViewById(R.id.hqcp_top_add_comment_container);
            } else if (currentDisplayState == UiState.SEARCH) {
                oldFragment = searchFragment;
                fromTop = (RelativeLayout) findViewById(R.id.hqcp_top_search_container);
            }

            // get new list and top views
            if (newState == UiState.HOME) {
                toTop = (RelativeLayout) findViewById(R.id.hqcp_top_home_container);
                newFragment = homeFragment;
            } else if (newState == UiState.SECTION) {
                toTop = (RelativeLayout) findViewById(R.id.hqcp_top_section_container);
                newFragment = sectionFragment;
            } else if (newState == UiState.CHANNELS) {
                toTop = (RelativeLayout) findViewById(R.id.hqcp_top_channel_container);
                newFragment = channelFragment;
            } else if (newState == UiState.ACCOUNT) {
                toTop = (RelativeLayout) findViewById(R.id.hqcp_top_account_container);
                newFragment = accountFragment;
            } else if (newState == UiState.GROUP) {
                toTop = (RelativeLayout) findViewById(R.id.hqcp_top_group_container);
                newFragment = groupFragment;
            } else if (newState == UiState.USER) {
                toTop = (RelativeLayout) findViewById(R.id.hqcp_top_user_container);
                newFragment = userFragment;
            } else if (newState == UiState.CATEGORY) {
                toTop = (RelativeLayout) findViewById(R.id.hqcp_top_category_container);
                newFragment = categoryFragment;
            } else if (newState == UiState.ADD_COMMENT) {
                toTop = (RelativeLayout) findViewById(R.id.hqcp_top_add_comment_container);
                newFragment = addCommentFragment;
            } else if (newState == UiState.SEARCH) {
                toTop = (RelativeLayout) findViewById(R.id.hqcp_top_search_container);
                newFragment = searchFragment;
            }

            // animate out the list and top
            int[] screenRes = LayoutUtils.getScreenSize(this, getWindowManager());
            GroupAnimation groupAnimation = null;

            // Every screen except CHANNELS, CATEGORY, USER and GROUP resets the header to the
            // default colors; those four leave the header as it is here. With canAnimate false the
            // style is applied at once and groupAnimation stays null, because applyHeaderStyle
            // returns the null it was given.
            if (newState != UiState.CHANNELS && newState != UiState.CATEGORY && newState != UiState.USER && newState != UiState.GROUP) {
                groupAnimation = createHeaderAnimation(true, getDefaultColor(), getPrimaryColor(), false, canAnimate, System.currentTimeMillis(), false);
            }

            // No slide is possible when a container is missing, the screen size is unusable, or
            // old and new are the same container (same screen with overrideState, as from
            // refreshDisplay). The tops looked up below are then hidden and only the target is
            // shown, without animation.
            if (fromTop == null || toTop == null || fromTop == toTop || screenRes == null || screenRes.length != 2) {

                RelativeLayout homeTop = (RelativeLayout) findViewById(R.id.hqcp_top_home_container);
                RelativeLayout sectionTop = (RelativeLayout) findViewById(R.id.hqcp_top_section_container);
                RelativeLayout channelTop = (RelativeLayout) findViewById(R.id.hqcp_top_channel_container);
                RelativeLayout accountTop = (RelativeLayout) findViewById(R.id.hqcp_top_account_container);
                RelativeLayout groupTop = (RelativeLayout) findViewById(R.id.hqcp_top_group_container);
                RelativeLayout userTop = (RelativeLayout) findViewById(R.id.hqcp_top_user_container);
                RelativeLayout commentTop = (RelativeLayout) findViewById(R.id.hqcp_top_add_comment_container);
                RelativeLayout categoryTop = (RelativeLayout) findViewById(R.id.hqcp_top_category_container);

                homeTop.setVisibility(View.GONE);
                sectionTop.setVisibility(View.GONE);
                channelTop.setVisibility(View.GONE);
                accountTop.setVisibility(View.GONE);
                groupTop.setVisibility(View.GONE);
                userTop.setVisibility(View.GONE);
                commentTop.setVisibility(View.GONE);
                categoryTop.setVisibility(View.GONE);

                // toTop can be null here when the new state has no container, in which case every
                // listed top stays hidden.
                if (toTop != null) {
                    toTop.setVisibility(View.VISIBLE);
                }
            } else {
                if (canAnimate) {
                    // A GroupAnimation is created when the header call did not return one, so that
                    // the slide-related background animations below still have something to join.
                    if (groupAnimation == null) {
                        groupAnimation = new GroupAnimation(uiTheme.shortAnimTime, null, uiTheme);
                    }
                    // The new top is measured before it slides in, so its size is known before the
                    // animation starts.
                    toTop.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), ViewGroup.LayoutParams.WRAP_CONTENT);
                    // A reverse (back) slide moves the old top right off screen while the new one
                    // comes in from the left; forward is the mirror. Example: on a 1080 px wide
                    // screen, forward moves the old top from x 0 to -1080 and the new one from
                    // 1080 to 0.
                    if (reverseAnimation) {
                        Animations.x(fromTop, 0, screenRes[0], null, uiTheme.shortAnimTime, uiTheme);
                        Animations.x(toTop, -screenRes[0], 0, null, uiTheme.shortAnimTime, uiTheme);
                    } else {
                        Animations.x(fromTop, 0, -screenRes[0], null, uiTheme.shortAnimTime, uiTheme);
                        Animations.x(toTop, screenRes[0], 0, null, uiTheme.shortAnimTime, uiTheme);
                    }
                    // The background is cross-faded whenever either side is a colored screen. Both
                    // colors start as the default, and the current channel color replaces either
                    // end when it is non-zero. For example, HOME to CHANNELS with channel color C
                    // fades from the default to C. The account gets the (default) transition too,
                    // which refreshes its lists that changed since it last showed.
                    if (currentDisplayState == UiState.CHANNELS || newState == UiState.CHANNELS ||
                            currentDisplayState == UiState.CATEGORY || newState == UiState.CATEGORY ||
                            currentDisplayState == UiState.USER || newState == UiState.USER ||
                            currentDisplayState == UiState.GROUP || newState == UiState.GROUP ||
                            newState == UiState.ACCOUNT) {
                        // getDefaultColor returns a color resource that must be resolved, while
                        // channelCurrentColor already holds a color value, so the two can be
                        // swapped in directly.
                        int targetColor = ViewHelper.getColorCompat(getResources(), getDefaultColor()),
                                startColor = targetColor;

                        if ((newState == UiState.CHANNELS || newState == UiState.CATEGORY || newState == UiState.USER || newState == UiState.GROUP) && channelCurrentColor != 0) {
                            targetColor = channelCurrentColor;
                        }
                        if ((currentDisplayState == UiState.CHANNELS || currentDisplayState == UiState.CATEGORY || currentDisplayState == UiState.USER ||
                                currentDisplayState == UiState.GROUP) && channelCurrentColor != 0) {
                            startColor = channelCurrentColor;
                        }
                        // Both fragments must exist; the old one fades toward the target color and
                        // the new one cross-fades from start to target inside the same
                        // GroupAnimation, so they run together with the header.
                        if (oldFragment != null && newFragment != null) {
                            oldFragment.animateBackground(targetColor, groupAnimation);
                            newFragment.animateBackgroundTransition(startColor, targetColor, groupAnimation);
                        }
                    }
                    if (groupAnimation != null) {
                        // One play call starts the header coloring, the background fades and
                        // anything else added to the shared animation.
                        groupAnimation.play();
                    }
                } else {
                    // Without animation the old top is hidden and parked one screen width to the
                    // left, and the new one is shown at x 0, so a later slide starts from known
                    // positions.
                    fromTop.setVisibility(View.GONE);
                    fromTop.setX(-screenRes[0]);

                    toTop.setVisibility(View.VISIBLE);
                    toTop.setX(0);
                }
            }
        }

        // store previous state values
        if (recordState) {
            // A reverse (back) step clears the history instead of recording the screen being left,
            // so back never bounces between two screens. Example: HOME to CHANNELS forward with
            // recordState records HOME as previous; a back from CHANNELS with recordState would
            // reset it to 100.
            previousDisplayState = reverseAnimation ? (byte) 100 : currentDisplayState;
            previousDisplaySubState = reverseAnimation ? (byte) 100 : currentDisplaySubState;
            previousDisplayReference = reverseAnimation ? null : currentDisplayReference;
            previousDisplayTitle = reverseAnimation ? null : currentDisplayTitle;
        }

        // store the state values
        currentDisplayState = newState;
        // Cleared only after attachFragment and the animation setup, so getPendingDisplayState
        // reports the target throughout that work.
        pendingDisplayState = -1;
        currentDisplaySubState = newSubState;
        currentDisplayReference = newReference;
        currentDisplayTitle = newDisplayTitle;

        // obj title handler
        byte state = TitleState.DEFAULT;
        // Only SECTION looks at the sub state: 1 gives the channels title, 0 the categories title,
        // and any other value, such as 100, shows the given text. HOME keeps DEFAULT and so shows
        // getDefaultTitle.
        if (currentDisplayState == UiState.SECTION) {
            if (currentDisplaySubState == (byte) 1) {
                state = TitleState.CHANNELS;
            } else if (currentDisplaySubState == (byte) 0) {
                state = TitleState.CATEGORIES;
            } else {
                state = TitleState.REFERENCE;
            }
        } else if (currentDisplayState == UiState.SEARCH) {
            state = TitleState.SEARCH;
        } else if (currentDisplayState == UiState.CHANNELS) {
            state = TitleState.REFERENCE;
        } else if (currentDisplayState == UiState.ACCOUNT) {
            state = TitleState.ACCOUNT;
        } else if (currentDisplayState == UiState.ADD_COMMENT) {
            state = TitleState.COMMENTS;
        } else if (currentDisplayState == UiState.USER) {
            state = TitleState.REFERENCE;
        } else if (currentDisplayState == UiState.GROUP) {
            state = TitleState.REFERENCE;
        } else if (currentDisplayState == UiState.CATEGORY) {
            state = TitleState.REFERENCE;
        }
        // Uses the local state, so the title follows the screen just shown; the titleState field
        // is left unchanged here.
        updateTitle(state, newDisplayTitle);
    }

    /**
     * updates the header title
     *
     * @param state the type of object to look for
     * @param text  the title text
     */
    private void updateTitle(byte state, String text) {
        Resources res = getResources();
        // Example: SEARCH with text "cats" shows the search string resource, REFERENCE with "cats"
        // shows "cats", and ACCOUNT with any non-null text shows the my-account string.
        String title = text;
        // REFERENCE shows the text as given. Other states swap in a fixed string. DEFAULT or null
        // text uses getDefaultTitle instead. A null title leaves the heading untouched.
        if (state != TitleState.DEFAULT && text != null) {
            if (state != TitleState.REFERENCE) {
                if (state == TitleState.SEARCH) {
                    title = res.getString(R.string.search);
                } else if (state == TitleState.CHANNELS) {
                    title = res.getString(R.string.channels);
                } else if (state == TitleState.CATEGORIES) {
                    title = res.getString(R.string.categories);
                } else if (state == TitleState.GROUPS) {
                    title = res.getString(R.string.groups);
                } else if (state == TitleState.ACCOUNT) {
                    title = res.getString(R.string.my_account);
                } else if (state == TitleState.COMMENTS) {
                    title = res.getString(R.string.comments);
                } else if (state == TitleState.USERS) {
                    title = res.getString(R.string.users);
                } else {
                    // A state value outside the table gives null, so the heading keeps its current
                    // text.
                    title = null;
                }
            }
        } else {
            title = getDefaultTitle();
        }
        if (title != null) {
            TextView headings = (TextView) findViewById(R.id.hqcp_top_head_text);
            headings.setText(title);
        }
    }

    protected GroupAnimation createHeaderAnimation(boolean shouldUseDefaults, int backgroundColor, int statusColor, boolean lightStatusBar, boolean animated, final long pixelDelay, boolean autoPlay) {
        // Convenience entry that never joins an existing animation; callers that pass animated
        // true get a new GroupAnimation back to play or extend.
        return applyHeaderStyle(shouldUseDefaults, backgroundColor, statusColor, lightStatusBar, animated, pixelDelay, autoPlay, null);
    }

    /**
     * applies a header style to the current header
     *
     * @param shouldUseDefaults tells the method to use the default header values
     * @param backgroundColor   the new header background color
     * @param statusColor       the new header status bar color
     * @param lightStatusBar    boolean flag informing whether to light or dark the status bar.
     * @param shouldAnimate     boolean flag informing the method whether to use the groupAnimation if available
     * @param pixelDelay        the time the style was requested, not used here
     * @param autoPlay          flag informing whether to play the animations immediately
     * @param groupAnimation    the groupAnimation object to draw on
     * @return the animation object, null when not animating and none was given
     */
    @SuppressWarnings("deprecation")
    protected GroupAnimation applyHeaderStyle(boolean shouldUseDefaults, int backgroundColor, int statusColor, boolean lightStatusBar,
                                              boolean shouldAnimate, final long pixelDelay, boolean autoPlay, GroupAnimation groupAnimation) {

        // setup default properties
        Resources res = getResources();
        // With defaults the background is the resolved default color resource and the status color
        // comes from getPrimaryColor; otherwise both are used as given. Every drawable starts as
        // its light-on-dark icon.
        int textColor,
                backColor = shouldUseDefaults ? ViewHelper.getColorCompat(res, getDefaultColor()) : backgroundColor,
                blackDrawable = R.drawable.back,
                searchDrawable = R.drawable.search,
                queueDrawable = R.drawable.queue,
                accountDrawable = R.drawable.login,
                darkButtonDrawable = R.drawable.cancel,
                updatedStatusColor = shouldUseDefaults ? getPrimaryColor() : statusColor;

        // The queue icon is only restyled when the app reports queued items; otherwise it keeps
        // its previous drawable.
        boolean showQueue = app.hasQueueItems();

        // find items on screen
        RelativeLayout headerContainer = (RelativeLayout) findViewById(R.id.activity_action_container);
        TextView headings = (TextView) findViewById(R.id.hqcp_top_head_text);
        ImageView headingLogo = (ImageView) findViewById(R.id.hqcp_top_back_button);
        ImageView searchToggle = (ImageView) findViewById(R.id.activity_search_toggle);
        ImageView restoreQueue = (ImageView) findViewById(R.id.activity_restore_queue);
        ImageView accountButton = (ImageView) findViewById(R.id.hqcp_top_account_button);
        ImageView cancelSearch = (ImageView) findViewById(R.id.activity_cancel_search);
        EditText searchText = (EditText) findViewById(R.id.activity_search_term);

        // Dark text and icons are used only for a given color scheme with a light status bar,
        // never with defaults. Example: shouldUseDefaults false with lightStatusBar true picks the
        // secondary black text and the dark icon variants.
        boolean darkTextScheme = !shouldUseDefaults && lightStatusBar;
        if (darkTextScheme) {
            textColor = ViewHelper.getColorCompat(res, R.color.secondary_black);
        } else {
            textColor = ViewHelper.getColorCompat(res, R.color.primary_white);
        }

        // apply animations if necessary
        if (shouldAnimate) {

            // When no animation is passed in, a new one is created and returned, so the caller
            // owns playing it unless autoPlay is set.
            if (groupAnimation == null) {
                groupAnimation = new GroupAnimation(uiTheme.shortAnimTime, null, uiTheme);
            }

            // Zero means no header has been styled yet, as on a fresh start; the defaults give the
            // color animation a real start value instead of 0.
            if (currentHeaderColor == 0) {
                currentHeaderColor = ViewHelper.getColorCompat(res, getDefaultColor());
            }
            if (currentStatusColor == 0) {
                currentStatusColor = getPrimaryColor();
            }

            blackDrawable = darkTextScheme ? R.drawable.back_dark : R.drawable.back;
            searchDrawable = darkTextScheme ? R.drawable.search_dark : R.drawable.search;
            queueDrawable = darkTextScheme ? R.drawable.queue_dark : R.drawable.queue;
            accountDrawable = darkTextScheme ? R.drawable.login_dark : R.drawable.login;

            Animations.drawableTransition(this, headingLogo, blackDrawable, null, uiTheme.shortAnimTime, uiTheme);
            Animations.drawableTransition(this, searchToggle, searchDrawable, null, uiTheme.shortAnimTime, uiTheme);
            if (showQueue) {
                Animations.drawableTransition(this, restoreQueue, queueDrawable, null, uiTheme.shortAnimTime, uiTheme);
            }
            Animations.drawableTransition(this, accountButton, accountDrawable, null, uiTheme.shortAnimTime, uiTheme);

            groupAnimation.setCurrentView(headerContainer);
            // Animates the header, status bar and navigation bar from the current colors to the
            // new ones, the navigation bar using the darkened status color at both ends.
            groupAnimation.actionColoring(this, hasBottomPanel(), currentHeaderColor, currentStatusColor,
                    ColorUtils.darken(currentStatusColor), backColor, updatedStatusColor, ColorUtils.darken(updatedStatusColor));
            // The text color is only animated when the scheme flips, from the old scheme's color
            // to the new one; with an unchanged scheme the headings keep their color.
            if (currentHeaderSchemeIsDark != darkTextScheme) {
                groupAnimation.setCurrentView(headings);
                groupAnimation.textColor(ViewHelper.getColorCompat(res,
                        currentHeaderSchemeIsDark ? R.color.secondary_black : R.color.primary_white), textColor);
            }
        } else {

            // The unanimated path sets the same text color, background and icons straight away.
            headings.setTextColor(textColor);
            headerContainer.setBackgroundColor(backColor);

            if (darkTextScheme) {
                blackDrawable = R.drawable.back_dark;
                searchDrawable = R.drawable.search_dark;
                queueDrawable = R.drawable.queue_dark;
                accountDrawable = R.drawable.login_dark;
            }

            headingLogo.setImageResource(blackDrawable);
            searchToggle.setImageResource(searchDrawable);

            if (showQueue) {
                restoreQueue.setImageResource(queueDrawable);
            }
            accountButton.setImageResource(accountDrawable);
        }

        // these items do not animate regardless
        if (darkTextScheme) {
            // The cancel button and the search text have no animated form, so they switch at once
            // on both paths.
            darkButtonDrawable = R.drawable.cancel_dark;
        }
        cancelSearch.setImageResource(darkButtonDrawable);
        searchText.setTextColor(ViewHelper.getColorCompat(res, darkTextScheme ? R.color.secondary_black : R.color.primary_white));

        // The header fields are overwritten only after the animation was set up, because the
        // animation reads the old values as its start colors.
        headerState = shouldUseDefaults ? HEADER_STATE_TRANSPARENT : HEADER_STATE_COLOR;

        // update the member variables
        currentHeaderColor = backColor;
        currentStatusColor = updatedStatusColor;
        currentHeaderSchemeIsDark = darkTextScheme;

        // applyLayout tints the loading bar with the new header color just stored.
        applyLayout();

        // When autoPlay is false or nothing animates, any play is left to the caller, as
        // showDisplay does once it has added its own animations.
        if (autoPlay && shouldAnimate) {
            groupAnimation.play();
        }

        return groupAnimation;
    }

    /**
     * runs the stored post auth action
     */
    protected void handlePostAuth() {
        // Action 0 re-shows the account screen with overrideState and recordState, so its
        // container is shown even when it is already current and the screen left becomes the back
        // target.
        if (postAuthAction == 0) {
            showDisplay(UiState.ACCOUNT, (byte) 100, null, getResources().getString(R.string.my_account), true,
                    false, true, true);
        } else if (postAuthAction == 1) {
            openPostAuth(postAuthAction, postAuthSubscriptionChannelId, postAuthReferenceTitle);
        }
    }

    /**
     * shows the current display again and then the given message
     *
     * @param message the message to show
     */
    protected void refreshDisplay(String message) {
        // Re-shows the current screen with overrideState but no animation or history. Since old
        // and new are the same container, showDisplay takes its no-animation path, then the
        // message is toasted.
        showDisplay(currentDisplayState, currentDisplaySubState, currentDisplayReference, currentDisplayTitle, false, false, true, false);
        ToastHelper.show(this, message);
    }

    /**
     * adds the fragment to the container unless a fragment with the tag already exists
     */
    private void addFragment(int containerId, Fragment fragment, String tag) {
        // Does nothing for a zero container id, a null fragment or tag, or when the manager
        // already holds a fragment with that tag, so a fragment is never added twice under one
        // tag.
        if (containerId != 0 && fragment != null && tag != null) {
            FragmentManager manager = getSupportFragmentManager();
            if (manager != null && manager.findFragmentByTag(tag) == null) {
                try {
                    // A commit that throws, for example after the state was saved, is swallowed
                    // and the fragment stays unadded.
                    manager.beginTransaction().add(containerId, fragment, tag).commit();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * gets the fragment for the given state and attaches it if it is not attached yet
     */
    private void attachFragment(byte state, byte subState, String reference, String title) {
        // Tags are the subclass prefix, an underscore and the screen name; for example prefix P
        // gives P_hqcp_home.
        String tag = getFragmentTagPrefix() + "_";
        if (state == UiState.HOME) {
            // Each branch follows one pattern: the subclass returns the fragment and whether it is
            // already attached; only an unattached one is added, and the bound flag is set either
            // way. A null result or fragment leaves the field and flag as they were.
            FragmentResult result = getHomeResult();
            if (result != null && result.fragment != null) {
                homeFragment = result.fragment;
                if (!result.attached) {
                    addFragment(R.id.hqcp_top_home_container, homeFragment, tag + "hqcp_home");
                }
                homeFragmentBound = true;
            }
        } else if (state == UiState.SECTION) {
            // SECTION is the only screen whose getter also gets the title; CHANNELS, GROUP, USER
            // and CATEGORY get sub state and reference, SEARCH gets the reference as its term, and
            // HOME, ACCOUNT and ADD_COMMENT get nothing.
            FragmentResult result = getSectionResult(subState, reference, title);
            if (result != null && result.fragment != null) {
                sectionFragment = result.fragment;
                if (!result.attached) {
                    addFragment(R.id.hqcp_top_section_container, sectionFragment, tag + "hqcp_section");
                }
                sectionFragmentBound = true;
            }
        } else if (state == UiState.CHANNELS) {
            FragmentResult result = getChannelResult(subState, reference);
            if (result != null && result.fragment != null) {
                channelFragment = result.fragment;
                if (!result.attached) {
                    addFragment(R.id.hqcp_top_channel_container, channelFragment, tag + "hqcp_channel");
                }
                channelFragmentBound = true;
            }
        } else if (state == UiState.ACCOUNT) {
            FragmentResult result = getAccountResult();
            if (result != null && result.fragment != null) {
                accountFragment = result.fragment;
                if (!result.attached) {
                    addFragment(R.id.hqcp_top_account_container, accountFragment, tag + "hqcp_account");
                }
                accountFragmentBound = true;
            }
        } else if (state == UiState.GROUP) {
            FragmentResult result = getGroupResult(subState, reference);
            if (result != null && result.fragment != null) {
                groupFragment = result.fragment;
                if (!result.attached) {
                    addFragment(R.id.hqcp_top_group_container, groupFragment, tag + "hqcp_group");
                }
                groupFragmentBound = true;
            }
        } else if (state == UiState.USER) {
            FragmentResult result = getUserResult(subState, reference);
            if (result != null && result.fragment != null) {
                userFragment = result.fragment;
                if (!result.attached) {
                    addFragment(R.id.hqcp_top_user_container, userFragment, tag + "hqcp_user");
                }
                userFragmentBound = true;
            }
        } else if (state == UiState.ADD_COMMENT) {
            FragmentResult result = getAddCommentResult();
            if (result != null && result.fragment != null) {
                addCommentFragment = result.fragment;
                if (!result.attached) {
                    addFragment(R.id.hqcp_top_add_comment_container, addCommentFragment, tag + "hqcp_add_comment");
                }
                addCommentFragmentBound = true;
            }
        } else if (state == UiState.CATEGORY) {
            FragmentResult result = getCategoryResult(subState, reference);
            if (result != null && result.fragment != null) {
                categoryFragment = result.fragment;
                if (!result.attached) {
                    addFragment(R.id.hqcp_top_category_container, categoryFragment, tag + "hqcp_category");
                }
                categoryFragmentBound = true;
            }
        } else if (state == UiState.SEARCH) {
            FragmentResult result = getSearchResult(reference);
            if (result != null && result.fragment != null) {
                searchFragment = result.fragment;
                if (!result.attached) {
                    addFragment(R.id.hqcp_top_search_container, searchFragment, tag + "hqcp_search");
                }
                searchFragmentBound = true;
            }
        }
    }

    /**
     * called when the account button is touched
     *
     * @param ignored v unused
     */
    @SuppressWarnings("unused")
    public void onAccount(View ignored) {
        // A true isSignedIn result opens the account screen here. Otherwise the subclass handles
        // the request.
        if (isSignedIn()) {
            // Action 0 with no id or title makes handlePostAuth open the account screen.
            setPostAuthAction((byte) 0, null, null);
            handlePostAuth();
        } else {
            // The same action 0 is handed over, so the subclass can run it once sign-in succeeds.
            requestSignIn((byte) 0, null, null);
        }
    }

    /**
     * runs a favourite or playlist request for the given item
     *
     * @param item      the mapped item
     * @param action    the operation type
     * @param mediaType the new media type
     */
    @SuppressWarnings("deprecation")
    protected void performItemAction(JsonMapper.VideoItem item, byte action, byte mediaType) {
        // The item is converted and time-stamped before any action runs. Removing a favourite
        // (action 1) is handled at once on this thread; every other action runs a FavouriteTask
        // whose result comes back through favouriteListener.
        final MediaItem converted = MediaItem.fromHqcpItem(getResources(), item, mediaType);
        converted.timestamp = System.currentTimeMillis();
        AspectRatio.FavouriteRequest req = new AspectRatio.FavouriteRequest();
        req.action = action;
        req.item = converted;
        if (action != 1) {
            AspectRatio.FavouriteTask task = new AspectRatio.FavouriteTask(this, req, favouriteListener);
            // A one-shot single-thread executor per request; shutdown lets the submitted task
            // finish and then ends the thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(task);
            executor.shutdown();
        } else {
            // The remove path skips the task and goes straight to the record store and toast.
            handleFavouriteResult(req);
        }
    }

    @SuppressWarnings("deprecation")
    private void handleFavouriteResult(final AspectRatio.FavouriteRequest req) {
        if (req != null) {
            String message = null;
            // Actions: 0 adds a favourite record, 1 removes one by type and path, 3 hands the item
            // to the playlist flow, and 2 adds it to the TV queue. Only 0 and 1 produce a toast.
            if (req.action == 0) {
                message = getResources().getString(R.string.resource_added_to_favourites, req.item.displayName);
                RecordStore.addRecord(this, req.item);
            } else if (req.action == 1) {
                message = getResources().getString(R.string.resource_removed_from_favourites, req.item.displayName);
                RecordStore.removeRecordByPath(this, req.item.type, req.item.path);
            } else if (req.action == 3) {
                handlePlaylistResult(req.item);
            } else if (req.action == 2) {
                app.addToQueue(req.item);
                // When the content mode is already 2, the panel is refreshed instead of switching
                // to mode 5.
                if (getContentMode() != 2) {
                    setContentMode((byte) 5, true);
                } else {
                    refreshPanel();
                }
            }
            if (message != null) {
                ToastHelper.show(this, message);
            }
        }
    }

    private void showMessage(final String message) {
        // Null or empty messages are dropped without a toast.
        if (message != null && message.length() > 0) {
            ToastHelper.show(this, message);
        }
    }

    private void handlePlaylistResult(final MediaItem result) {
        if (result != null && app != null) {
            // The item is stored on app before either branch, so whichever view opens next can
            // read it.
            app.setSelectedVideo(result);
            if (isSignedIn()) {
                // Signed in, the panel fragment is built or refreshed first and then shown with
                // showOverride, so it is positioned even when already open. Signed out, the
                // content mode switches to 4, or the panel refreshes when already in mode 4.
                showAddToPlaylist();
                setAddToPlaylistVisible(true, true, true);
            } else {
                if (getContentMode() != 4) {
                    setContentMode((byte) 4, true);
                } else {
                    refreshPanel();
                }
            }
        }
    }

    private void showAddToPlaylist() {
        // The listener is set each time, so a fragment restored or reused by the manager still
        // reports to this activity. An already attached fragment is refreshed instead of added.
        String tag = getFragmentTagPrefix() + "_";

        PlaylistFragmentResult result = getAddToPlaylistResult();
        if (result != null && result.fragment != null) {
            addToPlaylistFragment = result.fragment;
            addToPlaylistFragment.setListener(playlistListener);
            if (!result.attached) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.hqcp_add_to_playlist_fragment_container, addToPlaylistFragment, tag + "hqcp_add_to_playlist")
                        .commit();
            } else {
                addToPlaylistFragment.refresh();
            }
            addToPlaylistBound = true;
        }
    }

    private void setAddToPlaylistVisible(final boolean visible, boolean animate, boolean showOverride) {

        // Acts only when the open state changes or showOverride forces it. A forced call that does
        // not change the state is never animated and just re-places the panel.
        if (visible != addToPlaylistOpen || showOverride) {
            if (showOverride && visible == addToPlaylistOpen) {
                animate = false;
            }

            RelativeLayout container = (RelativeLayout) findViewById(R.id.hqcp_add_to_playlist_fragment_container);
            Resources res = getResources();
            // Landscape gives a right-side panel, 40% of the width on tablets and 60% on phones
            // after removing any navigation bar width; portrait gives a bottom panel 60% of the
            // height.
            int mode = res.getConfiguration().orientation,
                    screenRes[];
            boolean isLandscape = mode == Configuration.ORIENTATION_LANDSCAPE,
                    isTablet = res.getBoolean(R.bool.isTablet);
            screenRes = LayoutUtils.getScreenSize(this, getWindowManager());
            if (container != null && screenRes != null && screenRes.length == 2) {
                if (isLandscape) {
                    int navBar = getNavBarWidth();
                    if (navBar > 0) {
                        screenRes[0] -= navBar;
                    }
                    // Example: a landscape phone 1920 px wide with a 120 px navigation bar gives
                    // 1800; the panel is 1080 wide with its left edge at 720, and opening slides x
                    // from 1800 to 720.
                    int containerWidth = isTablet ? Math.round(screenRes[0] * 0.4f) : Math.round(screenRes[0] * 0.6f);
                    screenRes[0] -= containerWidth;
                    if (animate) {
                        // The animated path only moves the panel along x and leaves its visibility
                        // as it was.
                        Animations.x(container,
                                visible ? screenRes[0] + containerWidth : screenRes[0],
                                visible ? screenRes[0] : screenRes[0] + containerWidth, null, uiTheme.shortAnimTime, uiTheme);
                    } else {
                        container.setX(screenRes[0]);
                        container.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                } else {
                    // Example: a portrait screen 1920 px tall gives a 1152 px panel with its top
                    // at 768; opening slides y from 1920 to 768 and closing reverses it.
                    int containerHeight = Math.round(screenRes[1] * 0.6f);
                    screenRes[1] -= containerHeight;
                    if (animate) {
                        Animations.y(container,
                                visible ? screenRes[1] + containerHeight : screenRes[1],
                                visible ? screenRes[1] : screenRes[1] + containerHeight, null, uiTheme.shortAnimTime, uiTheme);
                    } else {
                        // Without animation the panel sits at its open spot and only its
                        // visibility changes.
                        container.setY(screenRes[1]);
                        container.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
                // The open flag changes only when the container and screen size were available;
                // otherwise the call has no effect.
                addToPlaylistOpen = visible;
            }
        }
    }

    /**
     * shows the display requested by the launch intent, or the current display if there is none.
     */
    private void processPendingOperation() {

        boolean completed = false;
        // Operation 1 opens CHANNELS, 2 a SECTION with sub state 1, 3 a SECTION with sub state 0,
        // 4 USER and 5 GROUP, each without animation or history. Operations 2 and 3 do not force
        // the state, so if SECTION is already current the container switch is skipped while
        // attachment and title still update.
        if (pendingOperation != 0 && pendingReference != null && pendingTitle != null) {

            // there is a pending operation being processed
            if (pendingOperation == 1) {

                showDisplay(UiState.CHANNELS, (byte) 100, pendingReference, pendingTitle, false, false, true, false);
                completed = true;

            } else if (pendingOperation == 2) {
                showDisplay(UiState.SECTION, (byte) 1, pendingReference, pendingTitle, false, false, false, false);
                completed = true;
            } else if (pendingOperation == 3) {

                showDisplay(UiState.SECTION, (byte) 0, pendingReference, pendingTitle, false, false, false, false);
                completed = true;
            } else if (pendingOperation == 4) {

                showDisplay(UiState.USER, (byte) 100, pendingReference, pendingTitle, false, false, true, false);
                completed = true;
            } else if (pendingOperation == 5) {

                showDisplay(UiState.GROUP, (byte) 100, pendingReference, pendingTitle, false, false, true, false);
                completed = true;
            }
            // The pending values are cleared whether or not the number matched, so an operation
            // runs at most once; an unknown number falls through to the current display below.
            pendingOperation = 0;
            pendingReference = null;
            pendingTitle = null;
        }
        if (!completed) {
            // With nothing completed, the current screen is re-shown with overrideState so its
            // container becomes visible again.
            showDisplay(currentDisplayState, currentDisplaySubState, currentDisplayReference, currentDisplayTitle, false, false, true, false);
        }
    }

    /**
     * shows the top buttons once, hiding the loading bar.
     */
    protected void hideLoadingBar() {
        if (!loadingShown) {
            // The flag is set before the call, so repeated calls from a subclass do nothing.
            loadingShown = true;
            setLoadingBarVisible(false, true);
        }
    }

    private void setLoadingBarVisible(boolean visible, boolean animate) {
        // When hasLoadingBar is false, the button row and shadow are left untouched.
        final ProgressBar bar = (ProgressBar) findViewById(R.id.hqcp_top_loading);
        if (hasLoadingBar()) {
            final RelativeLayout buttonContainer = (RelativeLayout) findViewById(R.id.hqcp_top_buttons);
            View v = findViewById(R.id.activity_mock_top_shadow);

            if (animate) {
                // The row is measured before an animated change, so its natural height is known
                // when it animates between 0 and that height.
                buttonContainer.measure(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // Here visible refers to the loading bar. True collapses the button row to height
                // 0 and shows the bar and shadow. False expands the row back to wrap content and
                // hides them. When hasLoadingBar is false, only the bar is hidden.
                if (visible) {
                    Animations.height(buttonContainer, buttonContainer.getMeasuredHeight(), 0, null, uiTheme.shortAnimTime, 0, uiTheme);
                } else {
                    Animations.height(buttonContainer, 0, buttonContainer.getMeasuredHeight(), null, uiTheme.shortAnimTime, ViewGroup.LayoutParams.WRAP_CONTENT, uiTheme);
                }
            } else {
                // Without animation the row's visibility flips instead of its height.
                buttonContainer.setVisibility(visible ? View.GONE : View.VISIBLE);
            }

            v.setVisibility(visible ? View.VISIBLE : View.GONE);
            bar.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            bar.setVisibility(View.GONE);
        }
    }

    /**
     * Shown as the hint of the search field in setupSearchBar.
     */
    protected abstract String getSearchHint();

    /**
     * Used by updateTitle for DEFAULT states and for a null title.
     */
    protected abstract String getDefaultTitle();

    /**
     * Each screen getter returns the fragment to show and whether it is already attached;
     * returning null leaves attachFragment to skip that screen.
     */
    protected abstract FragmentResult getHomeResult();

    protected abstract FragmentResult getAccountResult();

    protected abstract FragmentResult getAddCommentResult();

    /**
     * Read by showAddToPlaylist; an attached result is refreshed, otherwise it is added under the
     * tag suffix hqcp_add_to_playlist.
     */
    protected abstract PlaylistFragmentResult getAddToPlaylistResult();

    /**
     * Decides whether onAccount opens the account screen and whether a playlist request opens the
     * panel or changes the content mode.
     */
    protected abstract boolean isSignedIn();

    /**
     * False keeps the button row untouched and only hides the loading bar.
     */
    protected abstract boolean hasLoadingBar();

    protected abstract void addSelectedToWatchLater();

    /**
     * Prefix for every fragment tag built in attachFragment and showAddToPlaylist; it must stay
     * the same across recreation for addFragment's tag check to find existing fragments.
     */
    protected abstract String getFragmentTagPrefix();

    protected abstract FragmentResult getChannelResult(byte state, String condition);

    protected abstract FragmentResult getGroupResult(byte state, String condition);

    protected abstract FragmentResult getSectionResult(byte state, String condition, String title);


    protected abstract FragmentResult getUserResult(byte state, String condition);

    /**
     * Becomes the playback session url; a null url makes launchPlayer and startPlayerTransition
     * start the player without the thumbnail transition.
     */
    protected abstract String getThumbnailUrl(JsonMapper.VideoItem video);

    protected abstract FragmentResult getSearchResult(String term);

    protected abstract FragmentResult getCategoryResult(byte state, String reference);

    /**
     * Called from onCreate with the restored bound flags; true makes the activity clear every
     * bound flag and load its data again.
     */
    protected abstract boolean restoreFragmentsFailed(boolean isHomeBound, boolean isChannelBound,
                                                   boolean isAccountBound, boolean isUserBound,
                                                   boolean isGroupInfoBound, boolean isCategoryBound,
                                                   boolean isSearchBound, boolean isAddtoPlaylistBound);

    protected abstract void addToNewPlaylist(String name, byte privacy, String description);

    protected abstract void addToPlaylist(String id, String title);

    /**
     * Called by handlePostAuth for action 1 with the stored channel id and reference title.
     */
    protected abstract void openPostAuth(byte action, String reference, String title);

    /**
     * Called by onAccount when not signed in, carrying the action to run after sign-in.
     */
    protected abstract void requestSignIn(byte postAuth, String reference, String title);

    @Override
    public boolean isActivityReady() {
        return false;
    }

    @Override
    protected boolean handleSearchModeChange(final byte mode) {
        // Always returns false after updating the bar with animation.
        updateSearchBar(mode, true, false);

        return false;
    }

    @Override
    public void onSearchSubmitted(String term) {
        // The term is kept for saving; the header first shows the search string through REFERENCE,
        // the search bar is closed, and then the search screen opens with the term as both
        // reference and title, recording the screen left for back.
        currentSearchTerm = term;
        updateTitle(TitleState.REFERENCE, getResources().getString(R.string.search));
        onActivityCancelSearch(null);
        showDisplay(UiState.SEARCH, (byte) 100, term, term, true, false, false, true);
    }

    private void updateSearchBar(byte mode, boolean animate, boolean shouldRemove) {
        byte searchMode = getSearchMode();
        // Modes 1 and 2 count as search being on; isSearchOpening is true only for mode 0.
        boolean isSearchEnabled = mode == 2 || mode == 1,
                isSearchOpening = !isSearchEnabled;

        TextView heading = (TextView) findViewById(R.id.hqcp_top_head_text);
        RelativeLayout buttonContainer = (RelativeLayout) findViewById(R.id.hqcp_top_buttons);

        // Runs when the mode differs from the base class search mode, except for a move from 1 to
        // 2, or whenever shouldRemove is set, which also forces the unanimated path.
        if (searchMode != mode && !(searchMode == 1 && mode == 2) || shouldRemove) {

            if (shouldRemove) {
                animate = false;
            }
            if (animate) {
                // For a mode that turns search on, the heading and buttons move from 16 dp up to
                // minus their height plus 32 dp, out of view; mode 0 moves them back. Example at
                // density 1 with a 48 px heading: from 16 to -80.
                float miniGap = dpToPx(16),
                        bigGap = dpToPx(32),
                        h1Top = isSearchOpening ? -(heading.getHeight() + bigGap) : miniGap,
                        h1Bottom = isSearchOpening ? miniGap : -(heading.getHeight() + bigGap),
                        h2Top = isSearchOpening ? -(buttonContainer.getHeight() + bigGap) : miniGap,
                        h2Bottom = isSearchOpening ? miniGap : -(buttonContainer.getHeight() + bigGap);
                Animations.y(heading, h1Top, h1Bottom, null, uiTheme.shortAnimTime, uiTheme);
                Animations.y(buttonContainer, h2Top, h2Bottom, null, uiTheme.shortAnimTime, uiTheme);
            } else {
                // Without animation the heading and buttons are simply hidden while search is on
                // and shown otherwise.
                heading.setVisibility(isSearchEnabled ? View.GONE : View.VISIBLE);
                buttonContainer.setVisibility(isSearchEnabled ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public boolean usesInlineSearch() {
        return true;
    }

    @Override
    public void onSearchModeChanged(byte change) {
        // Mode 1 shows the editable field, mode 2 shows the static result text, and mode 0 hides
        // the search container and brings back the toggle.
        final BackHandleEditText search = (BackHandleEditText) findViewById(R.id.activity_search_term);
        RelativeLayout searchContainer = (RelativeLayout) findViewById(R.id.activity_search_container);
        ImageView searchToggle = (ImageView) findViewById(R.id.activity_search_toggle);
        TextView searchText = (TextView) findViewById(R.id.activity_search_result_text);

        boolean searchEnabled = change == 1 || change == 2;

        // The search bar update is run first through handleSearchModeChange.
        handleSearchModeChange(change);

        int toggleVisibility = searchEnabled ? View.GONE : View.VISIBLE,
                containerVisibility = searchEnabled ? View.VISIBLE : View.GONE;

        if (searchEnabled) {
            // Only one of the two search views is visible in an enabled mode.
            search.setVisibility(change == 1 ? View.VISIBLE : View.GONE);
            searchText.setVisibility(change == 2 ? View.VISIBLE : View.GONE);
        }

        float bigGap = dpToPx(32),
                littleGap = dpToPx(16);
        // Measured with unspecified specs, so the natural height is available even before the
        // container has been laid out visibly.
        searchContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        float containerHeight = searchContainer.getMeasuredHeight();
        if (change != 2) {
            // For modes 0 and 1 the container slides between its height plus 32 dp and 16 dp, in
            // on enable and out on disable. Example: a 120 px container at density 1 enters from
            // 152 to 16.
            Animations.y(searchContainer, searchEnabled ? containerHeight + bigGap : littleGap,
                    searchEnabled ? littleGap : containerHeight + bigGap, null, uiTheme.shortAnimTime, uiTheme);
            if (searchEnabled) {
                // The toggle slides up by the container height while search opens; closing snaps
                // it back to 0 and makes it visible.
                Animations.y(searchToggle, 0, -containerHeight, null, uiTheme.shortAnimTime, uiTheme);
            } else {
                searchToggle.setY(0);
                searchToggle.setVisibility(View.VISIBLE);
            }
        } else {
            // Mode 2 sets positions and visibility at once without animation: toggle parked at
            // minus the container height, container at 0.
            searchToggle.setY(-containerHeight);
            searchContainer.setY(0);
            searchToggle.setVisibility(toggleVisibility);
            searchContainer.setVisibility(containerVisibility);
        }
    }

    @Override
    public boolean hasPlaylist() {
        return true;
    }

    @Override
    protected void applyLayout() {
        // Keeps the loading bar tinted like the header, using the resolved default color until a
        // header color has been stored.
        ProgressBar bar = (ProgressBar) findViewById(R.id.hqcp_top_loading);
        if (bar != null) {
            int loadingColor = currentHeaderColor != 0 ? currentHeaderColor : ViewHelper.getColorCompat(getResources(), getDefaultColor());
            ViewHelper.tintProgressBar(bar, loadingColor);
        }
    }

    @Override
    public boolean hasTransparentBars() {
        return true;
    }

    protected abstract int getDefaultColor();

    protected void setChannelColor(int color, boolean isDark) {
        // The color is used by showDisplay's background cross-fade on colored screens; 0 means
        // none, in which case the default color is used at that end. Both values are saved across
        // recreation.
        channelCurrentColor = color;
        channelSchemeIsDark = isDark;
    }

    /**
     * Returned by getAddToPlaylistResult; attached true makes showAddToPlaylist refresh the
     * fragment instead of adding it.
     */
    public class PlaylistFragmentResult {
        final AddToPlaylistFragment fragment;
        final boolean attached;

        public PlaylistFragmentResult(AddToPlaylistFragment frg, boolean attch) {
            fragment = frg;
            attached = attch;
        }
    }

    /**
     * Returned by each screen getter; attached true makes attachFragment reuse the fragment
     * without a new transaction.
     */
    public class FragmentResult {
        final AnimatedTabsFragment fragment;
        final boolean attached;

        public FragmentResult(AnimatedTabsFragment frg, boolean attch) {
            fragment = frg;
            attached = attch;
        }
    }

    @Override
    protected boolean hasTransitions() {
        return true;
    }

    /**
     * launch the requested video player
     *
     * @param playerClass the class to use as the player activity
     * @param video       the video item
     * @param bounds      the video viewing size
     */
    protected void launchPlayer(final Class<?> playerClass, final JsonMapper.VideoItem video, final LayoutUtils.Bounds bounds) {
        // Returns early while a launch is in flight or app reports a transition running, which
        // startPlayerWithTransition sets before starting a transitioned player.
        if (launchingPlayer || app.isTransitionRunning()) {
            return;
        }

        launchingPlayer = true;
        bounds.windowX = bounds.x;
        BaseHQCPPlayerActivity.PlaybackSession playbackSession = new BaseHQCPPlayerActivity.PlaybackSession();
        playbackSession.viewSize = bounds;
        playbackSession.video = video;
        // Stores the current orientation constant from Configuration, 1 for portrait and 2 for
        // landscape.
        playbackSession.playerType = getResources().getConfiguration().orientation;
        playbackSession.url = getThumbnailUrl(video);

        // update app variables
        app.setPlaybackSession(playbackSession, playerClass == YouTubePlayerActivity.class);
        Intent playerIntent = new Intent(this, playerClass);
        playerIntent.putExtra("operation", (byte) 1);

        // The thumbnail transition needs Lollipop or later, app.isEnabled(104) true and a
        // thumbnail url; otherwise the flag is cleared and the player starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && app.isEnabled(104) && playbackSession.url != null) {
            startPlayerTransition(playerIntent, playbackSession);
        } else {
            launchingPlayer = false;
            startActivity(playerIntent);
        }
    }

    /**
     * setup the player thumbnail animation for launching the player
     */
    @SuppressLint("NewApi")
    @TargetApi(21)
    private void setupTransition() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Sets the shared-element reenter transition, which runs when this activity returns to
            // the front; the overlay is hidden once it ends.
            ChangeBounds transition = new ChangeBounds();
            transition.setDuration(uiTheme.shortAnimTime);
            transition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {

                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    hideTransitionOverlay();
                }

                @Override
                public void onTransitionCancel(Transition transition) {

                }

                @Override
                public void onTransitionPause(Transition transition) {

                }

                @Override
                public void onTransitionResume(Transition transition) {

                }
            });
            getWindow().setSharedElementReenterTransition(transition);
        }
    }

    /**
     * completely hide transition ui elements.
     */
    private void hideTransitionOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RelativeLayout container = (RelativeLayout) findViewById(R.id.hqcp_transition_root);
            ImageView background = (ImageView) findViewById(R.id.hqcp_transition_image);

            if (container != null && background != null) {
                // Clears the thumbnail and background and hides the overlay so it does not cover
                // the screens after the player returns.
                background.setImageResource(R.drawable.trans);

                container.setBackgroundColor(ViewHelper.getColorCompat(getResources(), R.color.transparent));
                container.setVisibility(View.GONE);
            }
        }
    }

    /**
     * sets the size and position of the transition layout objects and loads the thumbnail before starting the player.
     */
    @SuppressLint("NewApi")
    @TargetApi(21)
    private void startPlayerTransition(final Intent playerIntent, BaseHQCPPlayerActivity.PlaybackSession playbackSession) {
        RelativeLayout container = (RelativeLayout) findViewById(R.id.hqcp_transition_root);
        final ImageView background = (ImageView) findViewById(R.id.hqcp_transition_image);
        final boolean startNormal;

        // Missing views, bounds or url fall back to a normal start, clearing launchingPlayer
        // first.
        if (playbackSession == null || playbackSession.viewSize == null ||
                container == null || background == null) {
            startNormal = true;
        } else if (playbackSession.url == null) {
            startNormal = true;
        } else {

            setupTransition();

            Resources res = getResources();

            String bgTransitionName = res.getString(R.string.hqcp_transition_background);
            String imgTransitionName = res.getString(R.string.hqcp_transition_image);

            // The container and image are paired with names from resources; a shared element
            // transition only matches when the player activity uses the same names.
            final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                    Pair.create(container, bgTransitionName), Pair.create(background, imgTransitionName));

            // The player is started only once the thumbnail has loaded, and launchingPlayer stays
            // true until then.
            ImageLoader.OnImageLoadedListener imageLoadedListener = new ImageLoader.OnImageLoadedListener() {
                @Override
                public void onImageLoaded(ImageView image, Bitmap bitmap) {
                    startPlayerWithTransition(playerIntent, playbackSession, options);
                }
            };

            int[] screenRes = LayoutUtils.getScreenSize(this, getWindowManager());
            // The thumbnail is loaded 260 dp wide in landscape and at full screen width otherwise.
            int screenWidth = getOrientation() == Configuration.ORIENTATION_LANDSCAPE ? LayoutUtils.dpToPxRes(res, 260) : screenRes[0];

            RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(playbackSession.viewSize.width, playbackSession.viewSize.height);
            RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(playbackSession.viewSize.width, playbackSession.viewSize.height);

            container.setLayoutParams(bgParams);
            background.setLayoutParams(imgParams);

            // The overlay is sized to the video bounds and placed at their x plus 16 dp and their
            // window y, so it covers the tapped item as the transition starts.
            container.setX(playbackSession.viewSize.x + LayoutUtils.dpToPxRes(res, 16));
            container.setY(playbackSession.viewSize.windowY);
            new ImageLoader(this).DisplayImage(playbackSession.url, background, screenWidth, imageLoadedListener, false);

            startNormal = false;
        }

        if (startNormal) {
            launchingPlayer = false;
            startActivity(playerIntent);
        }
    }

    /**
     * Starts the player with the shared element transition once the thumbnail is loaded.
     */
    @TargetApi(21)
    private void startPlayerWithTransition(final Intent playerIntent, BaseHQCPPlayerActivity.PlaybackSession playbackSession, ActivityOptionsCompat options) {
        if (playerIntent != null) {
            // The launch flag is cleared here in both branches; the transition-running flag on app
            // then blocks new launches while the transitioned player starts.
            launchingPlayer = false;
            if (playbackSession != null && options != null) {
                app.setTransitionRunning(true);
                ActivityCompat.startActivity(this, playerIntent, options.toBundle());
            } else {
                startActivity(playerIntent);
            }
        }
    }
}
