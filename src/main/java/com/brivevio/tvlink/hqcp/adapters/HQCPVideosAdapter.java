/*
 * Shows a list of sections, each one a row with a header and a group of VideoItems loaded on
 * demand. A section is requested through the subclass's requestSection when its row is bound or
 * when loadRange covers it, but suspend stops requests that come from binding. The subclass
 * answers through updateSection, which stores the items or marks the section invalid and refreshes
 * that row, and the first stored section also fires the ActionCallback once. Header, item and
 * action clicks from the row holders arrive through headerListener and become ContentListener
 * calls, and section state is read and written while the sections array is locked.
 */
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
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment.ActionCallback;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment.ContentListener;
import com.brivevio.tvlink.hqcp.model.JsonMapper.VideoItem;
import com.brivevio.tvlink.hqcp.viewholders.HQCPVideosViewHolder;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

public abstract class HQCPVideosAdapter extends RecyclerView.Adapter<HQCPVideosViewHolder> {

    /**
     * Section descriptors supplied by the caller; the array is the lock for every state change,
     * and its length is the row count.
     */
    private final SectionData[] sections;
    /**
     * One overflow record per section, each with room for three item flags; it stays null when no
     * sections were given.
     */
    private OverflowState[] states;
    /**
     * Makes dataListener.onAction fire only for the first section that loads.
     */
    private boolean notified = false;
    /**
     * While true, binding an unrequested section shows the loading display without requesting
     * data; loadRange clears it.
     */
    private boolean suspended;

    private ContentListener listener;
    private ActionCallback dataListener;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private final int thumbnailDensity;
    private ExtendedApp.AnimationConfig settings;

    private final Resources resources;
    private final boolean tabletLandscape;


    private final BaseViewHolder.MultiViewHolderEventListener headerListener = new BaseViewHolder.MultiViewHolderEventListener() {
        @Override
        public void onHeadClick(int position) {
            synchronized (sections) {
                if (position >= 0 && position < sections.length) {
                    // Header clicks act only on sections that were both requested and loaded.
                    if (listener != null && sections[position].loaded && sections[position].requested) {
                        // Section type 0 opens a channel built from the section: summary becomes
                        // the thumbnail, title the channel name and imageUrl the channel id. Type
                        // 1 runs search with the url, types 3, 4 and 5 run searchFor with it, and
                        // other types do nothing.
                        if (sections[position].type == 0) {
                            VideoItem item = new VideoItem();
                            item.defaultThumb = sections[position].summary;
                            item.channelName = sections[position].title;
                            item.channelId = sections[position].imageUrl;
                            listener.showChannel(item);
                        } else if (sections[position].type == 1) {
                            listener.search(sections[position].url);
                        } else if (sections[position].type == 4 || sections[position].type == 5 || sections[position].type == 3) {
                            listener.searchFor(sections[position].url);
                        }
                    }
                }
            }
        }

        @Override
        public void onItemClick(int sectionPosition, int position, LayoutUtils.Bounds bounds) {
            VideoItem item;

            synchronized (sections) {
                if (sectionPosition >= 0 && sectionPosition < sections.length && sections[sectionPosition].items != null && sections[sectionPosition].items.length >= 1) {
                    // The video opens only when the section is loaded and requested and position
                    // falls within its items.
                    if (position >= 0 && sections[sectionPosition].loaded && sections[sectionPosition].requested) {
                        if (sections[sectionPosition].items != null && sections[sectionPosition].items.length > 0 && position < sections[sectionPosition].items.length) {
                            if (listener != null) {
                                item = sections[sectionPosition].items[position];
                                listener.openVideo(item, bounds);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onActionClick(byte action, int sectionPosition, int position) {
            // user has issued an action on an item of a section
            synchronized (sections) {
                // Action codes match the base adapter: 4 openAddToPlaylist, 2 addToQueue, 0
                // addFavourite, 1 removeFavourite. Other values are ignored.
                if (sectionPosition < 0 || sectionPosition >= sections.length || sections[sectionPosition].items == null
                        || position < 0 || position >= sections[sectionPosition].items.length) {
                    // Out-of-range section or item positions, or a section without items, stop
                    // here before any lookup.
                    return;
                }
                if (action == 4) {
                    if (listener != null) {
                        listener.openAddToPlaylist(sections[sectionPosition].items[position]);
                    }
                } else if (action == 2) {
                    if (listener != null) {
                        listener.addToQueue(sections[sectionPosition].items[position]);
                    }
                } else if (action == 0) {
                    if (listener != null) {
                        listener.addFavourite(sections[sectionPosition].items[position]);
                    }
                } else if (action == 1) {
                    if (listener != null) {
                        listener.removeFavourite(sections[sectionPosition].items[position]);
                    }
                }
            }
        }

        @Override
        public void onOverflowStateChange(boolean isOverflowing, int sectionPosition, int position) {
            // reflect the overflow state
            if(states != null && sectionPosition >= 0 && sectionPosition < states.length) {
                // Positions beyond the three flags given to each section are dropped.
                if (states[sectionPosition].overflow != null && position >= 0 && position < states[sectionPosition].overflow.length) {
                    states[sectionPosition].overflow[position] = isOverflowing;
                }
            }
        }
    };

    /**
     * Initialize the adapter with the required data and a listener.
     *
     * @param data Data set to initialize with.
     * @param events Event listener.
     */
    protected HQCPVideosAdapter(Context context, final SectionData[] data, final ContentListener events, final ActionCallback commands) {
        // The caller's array reference is kept, so the loaded, requested and items values set here
        // show up in the caller's descriptors too.
        sections = data;
        resources = context.getResources();

        // initialize overflow states
        if(sections != null) {
            final int size = sections.length;
            states = new OverflowState[size];
            for(int i=0; i < size; i++) {
                states[i] = new OverflowState();
                // Each section gets three overflow flags, all false, so items at position 3 and
                // above have no flag.
                states[i].overflow = new boolean[3];
            }
        }

        listener = events;
        dataListener = commands;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(context);
        thumbnailDensity = resources.getDisplayMetrics().densityDpi;
        settings = ((ExtendedApp)context.getApplicationContext()).getScreenConfig(context);

        // Tablet landscape needs both landscape orientation and a true isTablet resource; it is
        // fixed for the adapter's lifetime.
        tabletLandscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && resources.getBoolean(R.bool.isTablet);
    }

    /**
     * Release the resources held by the adapter.
     */
    public void release() {
        // After release no section can be bound with an image loader, and section results no
        // longer reach either listener.
        if(imageLoader != null) {
            imageLoader.shutdown();
        }

        imageLoader = null;
        settings = null;
        listener = null;
        dataListener = null;
        inflater = null;
    }

    public void setListener(ContentListener listeners) {
        this.listener = listeners;
    }

    public void suspend() {
        this.suspended = true;
    }

    /**
     * Requests every not-yet-requested section from start to end inclusive, so start 2 and end 4
     * cover sections 2, 3 and 4. Both bounds must lie within the array, and start above end loads
     * nothing; the call lifts suspension in every case.
     */
    public void loadRange(final int start, final int end) {
        int position = start;

        this.suspended = false;

        synchronized (sections) {
            if(start >= 0 && start < sections.length && end >= 0 && end < sections.length) {
                while (position < (end + 1)) {
                    loadSection(position);
                    position++;
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        int type = 0;

        if(sections != null) {
            synchronized (sections) {
                if (position >= 0 && position < sections.length) {
                    // Only section type 0, whose header opens a channel, gets view type 1, which
                    // the holder receives as a flag; all other sections use 0.
                    if (sections[position].type == 0) {
                        type = 1;
                    }
                }
            }
        }

        return type;
    }

    @Override
    public HQCPVideosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.hqcp_videos_view_holder, parent, false);
        return new HQCPVideosViewHolder(view, viewType == 1);
    }

    @Override
    public int getItemCount() {
        return sections.length;
    }

    @Override
    public void onBindViewHolder(HQCPVideosViewHolder holder, int position) {
        boolean active = true;

        synchronized (sections) {
            // determine if request has been made
            if(sections[position].items == null && !sections[position].loaded
                    && !sections[position].requested) {
                // A section is inactive only when it has no items, is not loaded and was never
                // requested; any one of these being set makes it active.
                active = false;
            }

            // bind the header everytime
            holder.setHeaderText(position, sections[position].title);

            // Unrequested sections show the loading display and may be requested. Loaded or invalid
            // ones show their items or the invalid view. Requested but unloaded ones keep just the
            // header.
            if (!active) {
                // indicate that it is loading the initial data set
                holder.setInitialDisplay(position);

                // A suspended bind leaves requested false, so the section is requested by a later
                // bind or by loadRange.
                if(!suspended) {
                    // mark as requested
                    sections[position].requested = true;

                    // request the section data
                    requestSection(position, sections[position]);
                }
            } else if (sections[position].invalid || (sections[position].items != null && sections[position].loaded)) {
                // The invalid flag takes precedence over any loaded items.
                if(sections[position].invalid) {
                   holder.bindInvalidDataSet();
                } else {
                    bindSection(position, holder);
                }
            }
        }

    }

    /**
     * Request the data of a section if it has not been requested yet.
     *
     * @param position
     */
    private void loadSection(final int position) {
        // Applies the same inactive test as onBindViewHolder but ignores suspension and touches no
        // view.
        boolean active = true;

        synchronized (sections) {
            if(position >= 0 && position < sections.length) {
                // determine if request has been made
                if (sections[position].items == null && !sections[position].loaded
                        && !sections[position].requested) {
                    active = false;
                }

                if (!active) {
                    // mark as requested
                    sections[position].requested = true;

                    // request the section data
                    requestSection(position, sections[position]);
                }
            }
        }
    }

    /**
     * Bind a particular section to the view holder.
     *
     * @param position
     * @param holder
     */
    private void bindSection(final int position, final HQCPVideosViewHolder holder) {
        if(holder != null) {
            // Passes the section's own overflow array, so flags set through headerListener persist
            // across rebinds.
            holder.bindData(settings, resources, thumbnailDensity, position, sections[position].summary, imageLoader,
                    sections[position].items, states[position].overflow, headerListener, tabletLandscape);
        }
    }

    /**
     * Store the loaded items of a section and refresh it.
     *
     * @param position Position of the section.
     * @param items Loaded items of the section.
     */
    private void setSectionItems(final int position, final VideoItem[] items) {
        synchronized (sections) {
            if (position >= 0 && position < sections.length) {
                // loaded and items are set together before the row refresh, so the rebind takes
                // the bindSection branch.
                sections[position].loaded = true;
                sections[position].items = items;

                notifySectionsReady();

                notifyItemChanged(position);
            }
        }
    }

    private void notifySectionsReady() {
        if(!notified && dataListener != null) {
            notified = true;
            dataListener.onAction();
        }
    }

    private void markSectionInvalid(final int position) {
        synchronized (sections) {
            if (position >= 0 && position < sections.length) {
                // An invalid section shows the invalid view on every later bind.
                sections[position].invalid = true;

                notifyItemChanged(position);
            }
        }
    }

    /**
     * Apply loaded items to a section, or mark it invalid when none were returned.
     *
     * @param position Position of the section.
     * @param items Loaded items of the section.
     */
    protected void updateSection(int position, final VideoItem[] items) {
        // Null or empty results mark the section invalid, so a response with zero items shows the
        // invalid view rather than an empty row.
        if(items == null || items.length < 1) {
            markSectionInvalid(position);
        } else {
            setSectionItems(position, items);
        }
    }

    /**
     * Request the data of a section.
     *
     * @param position
     * @param data
     */
    protected abstract void requestSection(final int position, final SectionData data);

    /**
     * Mutable holder for a section's per-item overflow flags.
     */
    private static class OverflowState {
        boolean[] overflow;
    }

    /**
     * Section descriptor: type picks the header action and the view type, while loaded, requested
     * and invalid decide between the loading, bound and invalid displays.
     */
    public final static class SectionData {
        public byte type;
        public String title;
        public String summary;
        public String url;
        public String imageUrl;
        public VideoItem[] items;

        public boolean loaded = false;
        public boolean requested = false;
        public boolean invalid = false;
    }

}
