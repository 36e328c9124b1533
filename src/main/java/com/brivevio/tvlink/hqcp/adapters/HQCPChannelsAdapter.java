package com.brivevio.tvlink.hqcp.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.model.FeedTitles;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.viewholders.HQCPChannelHeaderViewHolder;
import com.brivevio.tvlink.hqcp.viewholders.HQCPChannelsViewHolder;
import com.brivevio.tvlink.hqcp.viewholders.HQCPLiveEventsViewHolder;
import com.brivevio.tvlink.hqcp.viewholders.HQCPPlaylistsViewHolder;
import com.brivevio.tvlink.hqcp.viewholders.HQCPVideosViewHolder;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

import java.util.ArrayList;

/**
 * Abstract list of channel sections. Adapter position 0 is the channel header, and positions 1 and
 * up are sections. The items list and the overflowStates array are indexed by adapter position, so
 * subclasses get section positions and pass them back unchanged.
 */
public abstract class HQCPChannelsAdapter extends RecyclerView.Adapter {

    private final JsonMapper.ChannelInfo header;
    private final ArrayList<JsonMapper.Section> items;
    private Context context;
    private BaseHqcpFragment.ContentListener actionListener;
    private ImageLoader imageLoader;
    private LayoutInflater inflater;
    /**
     * While true, binding shows rows without starting fetches. resume() then loads the visible
     * range.
     */
    private boolean paused;
    private final Resources resources;
    /**
     * One entry per adapter row, each holding 3 overflow flags.
     */
    private OverflowState overflowStates[];

    // Display state variables
    private final boolean tablet;
    private final int densityDpi;
    /**
     * Captured once at construction, so it reflects the orientation at that time.
     */
    private final boolean landscapeTablet;
    private ExtendedApp.AnimationConfig session;

    // Set a header layer listener for interaction events
    private final BaseViewHolder.HeaderViewHolderEventListener headerListener = new BaseViewHolder.HeaderViewHolderEventListener() {

        // The listener only accepts a VideoItem, so the channel header is repackaged as one.
        // Returns false, meaning no animation, when the listener or header is missing.
        @Override
        public boolean onSubscriptionToggle() {

            // Whether or not to animate the header
            boolean animate = false;

            // Check the current state of the interface and pass the change to the listener
            if (actionListener != null && header != null) {

                // Build an object that can be understood by the callback
                JsonMapper.VideoItem video = new JsonMapper.VideoItem();
                video.channelId = header.id;
                video.channelName = header.title;
                video.description = header.description;
                // All three thumbnail sizes reuse the single HD channel icon.
                video.defaultThumb = header.channelIconHD;
                video.mediumThumb = header.channelIconHD;
                video.largeThumb = header.channelIconHD;

                // Return the result of the attempted action
                animate = actionListener.toggleChannelSubscription(video);
            }

            // Return whether or not to animate the current change
            return animate;
        }

        // Sign-out events are ignored by this adapter.
        @Override
        public void onSignout() {

        }
    };

    // Set listeners for mutli actions like expanding lists, etc.
    private final BaseViewHolder.MultiViewHolderEventListener itemListener = new BaseViewHolder.MultiViewHolderEventListener() {

        // The header row at 0 is excluded. Subclass header text is indexed from 0 for the first
        // section, hence position - 1.
        @Override
        public void onHeadClick(int position) {

            // Verify the selected item is of a valid range
            if (items != null) {

                // View is valid. Gain a lock on the adapters
                synchronized (items) {

                    // Verify the size, the first item is the header
                    if (position >= 1 && position < items.size()) {

                        // Resolve the title and pass the section container to the activity
                        JsonMapper.Section section = items.get(position);
                        // Replaces the section's stored title with the subclass header text before
                        // it is handed to the listener.
                        section.title = getHeaderText(position - 1);
                        actionListener.openCategory(section);
                    }
                }
            }
        }

        @Override
        public void onItemClick(int section, int position, LayoutUtils.Bounds bounds) {

            // View is valid. Gain a lock on the adapters
            synchronized (items) {

                // Check the size
                boolean actionReady = false;
                if (section >= 0 && section < items.size()) {

                    // Item is valid, get the item count for this section
                    JsonMapper.Section wrapper = items.get(section);
                    // A click is forwarded only once the section was requested (isExpanded) and
                    // its items arrived (isCollapsed).
                    if (wrapper.items != null && position >= 0 && position < wrapper.items.length) {

                        // Notify the ready state
                        actionReady = wrapper.isExpanded && wrapper.isCollapsed;
                    }
                }

                // Check the ready state and notify the listener
                if (actionReady && actionListener != null) {

                    // Call back to the listener, which opens a channel's or a playlist's screen
                    // and a video in the player
                    actionListener.openItem(items.get(section).items[position], bounds);
                }
            }
        }

        // Action codes: 4 openAddToPlaylist, 2 addToQueue, 0 addFavourite and 1 removeFavourite.
        // Any other code is ignored.
        @Override
        public void onActionClick(byte type, int section, int position) {

            // Verify the selected item is of a valid range
            synchronized (items) {

                // A stale row's section may have no items yet, or fewer than the position
                if (section < 0 || section >= items.size() || items.get(section).items == null
                        || position < 0 || position >= items.get(section).items.length) {
                    return;
                }

                // Verify the listener is valid
                if (actionListener != null) {

                    // Check the action type and proxy the event to the host activity
                    if (type == 4) {

                        // Open the add to playlist panel using the video object
                        actionListener.openAddToPlaylist(items.get(section).items[position]);

                    } else if (type == 2) {

                        // Add the item to the queue
                        actionListener.addToQueue(items.get(section).items[position]);

                    } else if (type == 0) {

                        // Add the item to the favourites
                        actionListener.addFavourite(items.get(section).items[position]);

                    } else if (type == 1) {

                        // Remove the item from the favourites
                        actionListener.removeFavourite(items.get(section).items[position]);
                    }
                }
            }
        }

        // Records whether an item's overflow menu is open. Each section tracks only 3 items, so
        // positions 3 and up, or a bad section, are ignored.
        @Override
        public void onOverflowStateChange(boolean expanded, int section, int position) {

            // Verify the state is valid
            if (overflowStates != null && section >= 0 && section < overflowStates.length) {

                // State is valid. Verify the state array isn't null
                if (overflowStates[section].overflow != null && position >= 0 && position < overflowStates[section].overflow.length) {

                    // State is valid, update the status
                    overflowStates[section].overflow[position] = expanded;
                }
            }
        }
    };

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Proxy the bind action
        bindHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Proxy the call to construct a holder
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {

        // Proxy the recycle method
        recycleHolder((BaseViewHolder) holder);
    }

    // Class default constructor
    protected HQCPChannelsAdapter(Context context, JsonMapper.Section[] sections, BaseHqcpFragment.ContentListener mainListener, JsonMapper.ChannelInfo header) {

        // Save the references and build the section list
        this.context = context;
        this.resources = context.getResources();
        this.items = new ArrayList<>();
        // This must run after context is assigned, because each section title is resolved through
        // it. A null sections array throws here.
        setChannels(sections);
        this.actionListener = mainListener;
        this.header = header;

        // Grab the tablet boolean from the host context
        this.tablet = context.getResources().getBoolean(R.bool.isTablet);

        // Create the image loader and the layout inflater
        this.imageLoader = new ImageLoader(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Fetch the current density of this device and save it
        this.densityDpi = this.context.getResources().getDisplayMetrics().densityDpi;

        // Using the context, fetch the screen configuration from the main application object
        ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        // The cast requires the application object to be an ExtendedApp.
        this.session = app.getScreenConfig(context);

        // Check to verify that the device is a tablet and is in landscape
        this.landscapeTablet = this.resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && this.tablet;
    }

    // Function called to release resources from the adapter
    public void release() {

        // Clear all references from the instance variable
        this.context = null;
        // After release, createHolder and image loading have nothing to work with, so call it only
        // once the list no longer binds rows.
        this.inflater = null;
        this.actionListener = null;
        this.session = null;

        // Check to see if the reference is valid
        if (this.imageLoader != null) {

            // Release resources from the loader
            this.imageLoader.shutdown();
        }

        // Clear the container
        this.imageLoader = null;
    }

    // Function used to set a listener
    public void setActionListener(BaseHqcpFragment.ContentListener actionListener) {

        // Simply update the host reference
        this.actionListener = actionListener;
    }

    // Set and initialize the channel items
    private void setChannels(JsonMapper.Section items[]) {

        // Using the contents given, create sections in this array
        int itemCount = items.length;
        // One state per adapter row, including the header. For example, 4 sections give 5 rows and
        // 5 states.
        int overflowCount = itemCount + 1;

        // Clear the current list
        this.items.clear();

        // Create the head section
        JsonMapper.Section container = new JsonMapper.Section();
        // An empty placeholder at index 0 stands for the header, so list indices line up with
        // adapter positions.
        this.items.add(container);

        // Using the root list, parse each section and add it to the
        // root object list. The first object will be the header
        for (JsonMapper.Section section : items) {

            // Resolve the section's title
            section.title = FeedTitles.resolveTitle(context, section.type, section.title);

            // Add this parsed section to the container
            this.items.add(section);
        }

        // Create a container with the same amount
        this.overflowStates = new OverflowState[overflowCount];
        for (int pos = 0; pos < overflowCount; pos++) {

            // Define the item and initialize the default objects
            overflowStates[pos] = new OverflowState();
            // Only the first 3 items of a section keep an overflow state.
            overflowStates[pos].overflow = new boolean[3];
        }
    }

    /**
     * Includes the header row, so an adapter with no sections still reports 1.
     */
    @Override
    public int getItemCount() {

        // Verify the item list is not null
        int count = 0;
        if (items != null) {

            // Check the size while holding the lock
            synchronized (items) {

                // Get the overall count
                count = items.size();
            }
        }

        return count;
    }

    /**
     * Position 0 and out-of-range positions map to 0, the header type. The values must match the
     * createHolder branches: 0 header, 1 playlists, 2 channels, 3 and 5 videos, 4 live events.
     */
    @Override
    public int getItemViewType(int position) {

        // Verify the contents are initialized, position 0 is the header
        int type = 0;
        if (position != 0 && items != null) {

            // The list contents are initialized and the position is not the header
            synchronized (items) {

                // Check the range
                if (position > 0 && position < items.size()) {

                    // Position is within range. Fetch the item and determine its sort type
                    JsonMapper.Section section = items.get(position);
                    type = FeedTitles.mapSortType(section.type);
                }
            }
        }

        return type;
    }

    // Function called to create a viewholder based on the view id
    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {

        // Declare the view and viewholder instances so they can be initialized
        Object viewHolder = null;
        View view;
        int dpi = this.densityDpi;

        // Set the viewtype check using the sort id
        if (viewType == 0) {

            // Inflate the view
            view = this.inflater.inflate(R.layout.hqcp_header_view_holder, parent, false);
            viewHolder = new HQCPChannelHeaderViewHolder(view, this.tablet, R.drawable.subscribe_youtube, R.drawable.unsubscribe_youtube);

        } else if (viewType == 2) {

            // Inflate the view
            view = this.inflater.inflate(R.layout.hqcp_channels_view_holder, parent, false);
            viewHolder = new HQCPChannelsViewHolder(view);

        } else if (viewType == 4) {

            // Inflate the view
            view = this.inflater.inflate(R.layout.hqcp_live_events_view_holder, parent, false);
            viewHolder = new HQCPLiveEventsViewHolder(view, dpi);

        } else if (viewType == 5) {

            // Inflate the view
            view = this.inflater.inflate(R.layout.hqcp_videos_view_holder, parent, false);
            // Types 5 and 3 share the same layout and holder.
            viewHolder = new HQCPVideosViewHolder(view, false);

        } else if (viewType == 1) {

            // Inflate the view
            view = this.inflater.inflate(R.layout.hqcp_playlists_view_holder, parent, false);
            viewHolder = new HQCPPlaylistsViewHolder(view, dpi);

        } else if (viewType == 3) {

            // Inflate the view
            view = this.inflater.inflate(R.layout.hqcp_videos_view_holder, parent, false);
            viewHolder = new HQCPVideosViewHolder(view, false);

        }

        return (BaseViewHolder) viewHolder;
    }

    /**
     * A null holder is ignored.
     */
    public void recycleHolder(BaseViewHolder holder) {

        // Verify the holder is valid
        if (holder != null) {

            // Release resources from the holder
            holder.destroy();
        }
    }

    // Function called to set the header text for a selected item
    private void setHeader(BaseViewHolder baseViewHolder, int position) {

        // The base holder defines the method needed to update the
        // header text. Verify the position is a valid index again
        if (position > 0) {

            // Position is valid, fetch the title from the subclass
            String title = getHeaderText(position - 1);

            // Verify the text is valid
            if (title != null) {

                // Text is valid, send it to the viewholder
                baseViewHolder.setHeaderText(position, title);
            }
        }
    }

    // Function called to update the viewholder with the specified section/item data
    public void bindHolder(BaseViewHolder holder, int position) {

        // Fetch the type of item in the current position and proxy the request
        // to the correct bind function
        int type = getItemViewType(position);

        // Verify the type
        if (type == 0) {

            // Check the instance
            if (holder instanceof HQCPChannelHeaderViewHolder) {

                // Bind the head container to the holder
                ((HQCPChannelHeaderViewHolder) holder).bindData(context, this.header, this.imageLoader, this.headerListener);
            }

        } else {

            // The dataset can change after the above checks occur,
            // so lock the list while binding
            synchronized (items) {

                // Check the boolean result
                JsonMapper.Section container = items.get(position);
                // Section states: untouched means items null and both flags false, so a fetch is
                // requested. In flight means only isExpanded is set, so nothing is bound. Loaded
                // means items are present and isCollapsed is set, so the rows are bound.
                if ((container.items != null || container.isCollapsed || container.isExpanded)) {

                    // Display the cached items and expand the list
                    if (container.hasMore || (container.items != null && container.isCollapsed)) {

                        // Verify the item doesn't need to indicate there is no
                        // data is found for the requested content
                        if (container.hasMore) {

                            // Notify the holder
                            holder.bindInvalidDataSet();

                        } else {

                            // Set the item header first
                            this.setHeader(holder, position);

                            // Update the holder contents
                            this.bindItem(position, holder, type);
                        }
                    }

                } else {

                    // Update the holder's collapsed count
                    holder.setInitialDisplay(position);

                    // Using the position and viewholder, set the text header for this section
                    this.setHeader(holder, position);

                    // Verify the class is in a state of paused
                    if (!this.paused) {

                        // Grab the object, update and expansion status
                        container.isExpanded = true;
                        // isExpanded is set before fetchItems so later binds and loadItem see the
                        // section as requested and do not fetch it again. This runs under the
                        // items lock, and Java monitors are reentrant, so a same-thread
                        // onItemsLoaded can take the lock again.
                        items.set(position, container);

                        // Call the subclass fetch function to load the data
                        fetchItems(position, container);

                    }
                }
            }
        }
    }

    /**
     * The view type and the holder class must agree. If they do not, nothing is bound. Only video
     * and playlist rows get the per-section overflow flags.
     */
    private void bindItem(int position, BaseViewHolder holder, int type) {

        // Check the object
        if (holder != null) {

            // Verify the type
            if ((type == 5 || type == 3) && holder instanceof HQCPVideosViewHolder) {

                // Pass the item container to the subclass
                ((HQCPVideosViewHolder) holder).bindData(this.session, resources, densityDpi, position, null, this.imageLoader, items.get(position).items, overflowStates[position].overflow, itemListener, this.landscapeTablet);

            } else if (type == 1 && holder instanceof HQCPPlaylistsViewHolder) {

                // Pass the item container to the subclass
                ((HQCPPlaylistsViewHolder) holder).bindData(resources, session, position, this.imageLoader, items.get(position).items, overflowStates[position].overflow, itemListener);

            } else if (type == 2 && holder instanceof HQCPChannelsViewHolder) {

                // Pass the item container to the subclass
                ((HQCPChannelsViewHolder) holder).bindData(position, this.imageLoader, null, items.get(position).items, itemListener, this.landscapeTablet);

            } else if (type == 4 && holder instanceof HQCPLiveEventsViewHolder) {

                // Pass the item container to the subclass
                ((HQCPLiveEventsViewHolder) holder).bindData(resources, position, this.imageLoader, items.get(position).items, itemListener);

            }
        }
    }

    // Function used to notify the adapter that the set of items have been loaded
    // for the specified rows
    private void setItemsLoaded(int sectionNumber, JsonMapper.VideoItem items[]) {

        // Check the list for validity
        if (this.items != null) {

            // Prevent changes to the dataset
            synchronized (this.items) {

                // Validate the range
                if (sectionNumber >= 0 && sectionNumber < this.items.size()) {

                    // Fetch the section, update the states and notify the adapter of items
                    // changed in place
                    JsonMapper.Section section = this.items.get(sectionNumber);
                    // isCollapsed marks the section as loaded, so the rebind below goes to
                    // bindItem. The items array is stored as given.
                    section.isCollapsed = true;
                    section.items = items;

                    // Add the item to the container instance and notify subscribers of the changes
                    this.items.set(sectionNumber, section);
                    notifyItemChanged(sectionNumber);
                }
            }
        }
    }

    // Function called to set an item to an invalid state
    private void setItemInvalid(int sectionNumber) {

        // Verify the instance is not null
        if (this.items != null) {

            // Lock the current state of the list
            synchronized (this.items) {

                // Verify the container is valid
                if (sectionNumber >= 0 && sectionNumber < this.items.size()) {

                    // Container is valid, set the retry/busy boolean
                    JsonMapper.Section section = this.items.get(sectionNumber);
                    // The section stays marked as requested (isExpanded), so neither bindHolder
                    // nor loadItem asks for it again.
                    section.hasMore = true;
                    this.items.set(sectionNumber, section);
                    notifyItemChanged(sectionNumber);
                }
            }
        }
    }

    // Function called by subclasses to pass back the finished set of items
    // for a requested section instance
    protected void onItemsLoaded(int sectionNumber, JsonMapper.VideoItem items[]) {

        // Verify the items are not null
        if (items != null && items.length >= 1) {

            // Data is valid, call the update function
            setItemsLoaded(sectionNumber, items);

        } else {

            // Data is not valid, update the adapter with a "busy/retry" viewholder
            setItemInvalid(sectionNumber);
        }
    }

    // Function called to pause adapter attachment
    public void pause() {

        // Simply set the paused flag
        this.paused = true;
    }

    // Function called to resume adapter item updates
    public void resume(int start, int fin) {

        // Unpause the adapter, verify the range
        this.paused = false;
        // The range is inclusive and both ends must be inside the list. For example, resume(1, 3)
        // loads positions 1, 2 and 3. If start is greater than fin, nothing loads.
        if (this.items != null) {

            // Verify the range
            synchronized (this.items) {

                // Verify the range
                if (start >= 0 && start < this.items.size() && fin >= 0 && fin < this.items.size()) {

                    // Range is valid, update the list and expand all lists in the
                    // callback queue if sections are not already expanded
                    for (int pos = start; pos < fin + 1; pos++) {

                        // Call the update function for the specified item
                        loadItem(pos);
                    }
                }
            }
        }
    }

    // Function called to proxy the state of the adapter to update a requested item
    private void loadItem(int position) {

        // Check the current state of the items list
        if (position > 0 && this.items != null) {

            // Gain a block on the dataset
            synchronized (this.items) {

                // Verify the index
                if (position >= 0 && position < this.items.size()) {

                    // Index is valid, locate it and determine whether or not it's valid
                    JsonMapper.Section container = items.get(position);
                    // Same untouched test as bindHolder, so only sections never requested are
                    // fetched.
                    if (container.items == null && !container.isCollapsed && !container.isExpanded) {

                        // Call the overridden function and proxy the call. Save the state
                        container.isExpanded = true;
                        items.set(position, container);
                        fetchItems(position, container);
                    }
                }
            }
        }
    }

    // Function called by the adapter to receive header text for the
    // supplied position
    protected abstract String getHeaderText(int position);

    // Function called by the adapter to request the items for the
    // supplied section
    protected abstract void fetchItems(int section, JsonMapper.Section type);

    // Class defines the sub-item states in a section like videos, live events, etc.
    private static class OverflowState {
        boolean overflow[];
    }
}
