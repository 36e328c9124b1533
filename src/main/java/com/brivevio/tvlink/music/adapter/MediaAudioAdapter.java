/*
 * Shows a list of audio items in a RecyclerView, using one of several row layouts, and gives each
 * row a colour scheme taken from its album art. The items come from MediaQuery or from the caller.
 * prepareItems then sizes the per-row arrays and marks favourites. bindHolder first fills in a
 * missing album id, then binds the holder for the row's view type. It takes row colours from
 * itemStates, from the stored "icp" JSON cache, or from an ArtworkLoader run on the thread pool,
 * whose result itemCallback stores back on the UI thread. viewHolderListener sends row clicks and
 * shortcut actions to the listener given to the constructor, and shutdown should be called when
 * the adapter is discarded to stop the loader and the pool.
 */
package com.brivevio.tvlink.music.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.music.MusicBrowseFragment;
import com.brivevio.tvlink.music.holders.MusicColorViewHolder;
import com.brivevio.tvlink.music.holders.MusicDurationViewHolder;
import com.brivevio.tvlink.music.holders.MusicMediaViewHolder;
import com.brivevio.tvlink.music.holders.MusicNowPlayingViewHolder;
import com.brivevio.tvlink.music.holders.MusicTitleViewHolder;
import com.brivevio.tvlink.music.holders.MusicTrackViewHolder;
import com.brivevio.tvlink.music.list.AudioItemViews;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.music.list.MediaQuery.MediaItem;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * items, itemStates and overflowStates are all indexed by adapter position, so whatever replaces
 * items must also resize the other two arrays; prepareItems does this. An itemStates entry stays
 * null until a palette is found for that row.
 */
public class MediaAudioAdapter extends RecyclerView.Adapter {
    /**
     * Returned by setHeader; calling it rebinds row 0 with headerRefreshed set, but only once a
     * header has been set.
     */
    public interface HeaderListener {
        public void onHeaderRefresh();
    }

    /**
     * Colour and bookkeeping for one row, built in bindHolder from the stored palette cache or by
     * ArtworkLoader, and handed to listeners as the row's style.
     */
    public static final class ItemState {
        public int index;
        public long albumId;
        public int primaryColor;
        public int positiveColor;
        public int accentColor;
        public byte style;
        /**
         * True when the palette's iconBase is 0; the default blue grey colours always leave it
         * false.
         */
        public boolean hasArtwork;
        /**
         * Copied from bindHolder's hasArtwork; itemCallback redraws the row only when it is true,
         * so a list row's colours are stored without an immediate redraw.
         */
        public boolean selected;
    }

    private final Context context;
    private final Resources resources;
    private final boolean isLandscape;
    private final LayoutInflater inflater;
    private final CacheStore cacheStore;
    private final ImageLoader imageLoader;
    private final ExtendedApp extendedApp;
    private final com.brivevio.tvlink.base.ExtendedApp.AnimationConfig appSettings;

    /**
     * Null until loaded or passed in; getItemCount then reports 0, so no row is bound.
     */
    private MediaItem[] items;
    /**
     * Columns per grid row, used only to find the last visual row; 1 in the click-listener
     * constructor.
     */
    private final int spanCount;
    private byte listType;
    private byte viewStyle;
    private long playlistId;
    private int columnCount;

    private boolean headerVisible = false;
    private boolean headerRefreshed = false;
    private int headerColor;
    private int headerSize;
    private String headerImagePath;
    private String headerTitle;
    private String headerSubtitle;
    private boolean headerDark;

    /**
     * The item at this index is marked visible when the list is prepared; out-of-range values mark
     * nothing.
     */
    private int startIndex;
    /**
     * Per-row flag reported by holders through onOverflowStateChange and passed back into
     * bindItem, so the flag survives a rebind.
     */
    private boolean[] overflowStates;
    /**
     * Null in the click-listener constructor, which turns off all palette work in bindHolder for
     * that adapter.
     */
    private ItemState[] itemStates;
    private int selectedIndex;
    private boolean selectionActive = false;
    private boolean playbackActive = false;
    private boolean playbackPaused = false;
    /**
     * Set when a transition starts while feature 103 is enabled, and cleared by setItemHighlight
     * for a valid index; while set, item clicks and action shortcuts are ignored, though
     * simpleClickListener still receives clicks.
     */
    private boolean clickLocked = false;

    private MusicBrowseFragment.MusicEventListener actionListener;
    private MusicBrowseFragment.TransitionCallback itemClickListener;
    private BaseViewHolder.SimpleItemClickListener simpleClickListener;
    /**
     * Runs ArtworkLoader tasks; bindHolder creates a new pool if shutdown has stopped this one.
     */
    private ExecutorService executor;



    /**
     * Builds the adapter from a MediaQuery list of type TypeOfList, optionally filtered by
     * PlaylistId. Every field that loadItems and prepareItems read (context, listType, playlistId,
     * startIndex) is set before loadItems runs.
     */
    public MediaAudioAdapter(final Context AppContext, final byte TypeOfList, final byte PrimaryViewStyle, final long PlaylistId, final int Columns, final MusicBrowseFragment.MusicEventListener PlaybackController, final MusicBrowseFragment.TransitionCallback ItemClickListener, final int GridSpanCount, final int PrimaryPosition) {
        super();

        context = AppContext;
        resources = AppContext.getResources();
        isLandscape = (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        viewStyle = PrimaryViewStyle;
        listType = TypeOfList;
        playlistId = PlaylistId;
        itemClickListener = ItemClickListener;
        columnCount = Columns;

        executor = Executors.newFixedThreadPool(6);
        actionListener = PlaybackController;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(AppContext);
        extendedApp = (ExtendedApp) AppContext.getApplicationContext();
        appSettings = extendedApp.getScreenConfig(AppContext);
        spanCount = GridSpanCount;
        cacheStore = new CacheStore(AppContext, "audio", true, (byte) 0);
        startIndex = PrimaryPosition;
        // Must run last: prepareItems needs startIndex, and the favourite lookup needs listType
        // and context.
        loadItems();
    }

    /**
     * Uses a caller-supplied item array. listType keeps its default of 0, so rows act as audio
     * tracks on click and no favourite records are read.
     */
    public MediaAudioAdapter(final Context AppContext, final MediaItem[] ListItems, final byte PrimaryViewStyle, final int columns, final MusicBrowseFragment.MusicEventListener PlaybackController, final int GridSpanCount, final int PrimaryPosition) {
        super();

        context = AppContext;
        resources = AppContext.getResources();
        isLandscape = (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        items = ListItems;
        startIndex = PrimaryPosition;
        // startIndex is assigned just above so that prepareItems can mark the start item visible;
        // false skips the favourite lookup.
        prepareItems(false);
        viewStyle = PrimaryViewStyle;
        columnCount = columns;

        executor = Executors.newFixedThreadPool(6);
        actionListener = PlaybackController;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(AppContext);
        extendedApp = (ExtendedApp) AppContext.getApplicationContext();
        appSettings = extendedApp.getScreenConfig(AppContext);
        cacheStore = new CacheStore(AppContext, "audio", true, (byte) 0);
        spanCount = GridSpanCount;
    }

    /**
     * Plain list whose clicks all go to ClickListener. prepareItems is not called, so itemStates
     * stays null and bindHolder never queues palette work here; bottom-row detection is also
     * skipped because simpleClickListener is set.
     */
    public MediaAudioAdapter(final Context AppContext, final MediaItem[] ListItems, final byte PrimaryViewStyle, final BaseViewHolder.SimpleItemClickListener ClickListener) {
        super();

        context = AppContext;
        resources = AppContext.getResources();
        isLandscape = (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        items = ListItems;
        spanCount = 1;
        viewStyle = PrimaryViewStyle;
        simpleClickListener = ClickListener;
        // Sized directly because prepareItems is not run for this constructor.
        overflowStates = (items != null) ? new boolean[items.length] : null;

        imageLoader = new ImageLoader(AppContext);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        extendedApp = (ExtendedApp) AppContext.getApplicationContext();
        appSettings = extendedApp.getScreenConfig(AppContext);
        cacheStore = new CacheStore(AppContext, "audio", true, (byte) 0);
    }

    /**
     * Stores the header values and switches the header row (view type 3) to the fixed colour
     * layout. It does not redraw anything itself; updateHeader or the returned listener do that.
     */
    public HeaderListener setHeader(final int Color, final String ImagePath, final int Size, final boolean Dark, final String Title, final String Subtitle) {
        headerVisible = true;
        headerColor = Color;
        headerSize = Size;
        headerImagePath = ImagePath;
        headerDark = Dark;
        headerTitle = Title;
        headerSubtitle = Subtitle;

        // The same listener instance is returned on every call, so holding an old one stays valid.
        return headerListener;
    }

    /**
     * setHeader followed by a redraw of row 0, where the header is drawn.
     */
    public void updateHeader(final int Color, final String ImagePath, final int Size, final boolean Dark, final String Title, final String Subtitle) {
        setHeader(Color, ImagePath, Size, Dark, Title, Subtitle);
        notifyItemChanged(0);
    }

    /**
     * The flags change even when NowPlayingRow is negative; a negative value only skips the
     * redraw, so the new state shows on the next bind.
     */
    public void setPlaybackState(final boolean IsActive, final boolean Paused, final int NowPlayingRow) {
        playbackActive = IsActive;
        playbackPaused = Paused;

        if (NowPlayingRow >= 0) {
            notifyItemChanged(NowPlayingRow);
        }
    }

    public void setSelection(final int Index, final boolean Active, final boolean Paused) {
        selectionActive = true;
        // Read before overwriting so both the previous and the new row can be redrawn.
        final int OldIndex = selectedIndex;
        selectedIndex = Index;
        playbackPaused = Paused;

        // selectionActive and selectedIndex change even when Active is false. Rows are redrawn
        // only when the previous index is still inside the list; in landscape the selected track
        // row sits one position after the index, as in bindHolder.
        if (Active) {
            if ((OldIndex >= 0) && (OldIndex < items.length)) {
                final int Shift = isLandscape ? 1 : 0;
                notifyItemChanged(OldIndex + Shift);
                notifyItemChanged(selectedIndex + Shift);
            }
        }
    }

    /**
     * Stops background colour loading; a later bind that needs a palette starts a new pool.
     */
    public void shutdown() {
        if (imageLoader != null) {
            imageLoader.shutdown();
        }

        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * For an index inside the list this always releases the click lock. With TrueForHighlight it
     * also clears that item's visible flag and redraws the row. An out-of-range index changes
     * nothing, so the lock stays set.
     */
    public void setItemHighlight(final int Index, final boolean TrueForHighlight) {
        if ((items != null) && (Index >= 0) && (Index < items.length)) {
            clickLocked = false;

            if (TrueForHighlight) {
                items[Index].visible = false;
                notifyItemChanged(Index);
            }
        }
    }

    /**
     * Clears the visible flag on every item and redraws only the rows where it was set.
     */
    public void clearHighlights() {
        if (items != null) {
            final int Length = items.length;

            for (int Index = 0; Index < Length; Index++) {
                if (items[Index].visible) {
                    items[Index].visible = false;
                    notifyItemChanged(Index);
                }
            }
        }
    }

    /**
     * Loads items for listType and playlistId, then sizes the per-row arrays and marks favourites.
     */
    private void loadItems() {
        items = MediaQuery.loadItems(context, listType, playlistId, true);
        prepareItems(true);

        // List types 6, 7 and 8 always use view type 2, which createHolder maps to the text layout
        // with now-playing state, whatever style the caller asked for.
        if ((listType == 6) || (listType == 7) || (listType == 8)) {
            viewStyle = 2;
        }
    }

    /**
     * Resets itemStates to nulls and overflowStates to false, one entry per item, so old colours
     * or flags never carry over to a new array. A null items array leaves both arrays as they
     * were.
     */
    private void prepareItems(final boolean AppendFavorites) {
        if (items != null) {
            final int Length = items.length;
            itemStates = new ItemState[Length];

            for (int Index = 0; Index < Length; Index++) {
                itemStates[Index] = null;
            }

            overflowStates = new boolean[Length];

            for (int Index = 0; Index < Length; Index++) {
                overflowStates[Index] = false;
            }

            // Marks the start item so its holder can show it as the focused one.
            if ((startIndex >= 0) && (startIndex < Length)) {
                items[startIndex].visible = true;
            }

            // Each list type reads a different record kind: 2 reads 3, 1 reads 4, 3 reads 6, 4
            // reads 5, and any other type reads 2.
            if (AppendFavorites) {
                com.brivevio.tvlink.data.MediaItem[] matchedItems;

                if (listType == 2) {
                    matchedItems = com.brivevio.tvlink.favorites.RecordStore.getRecords(context, (byte) 3, false);
                } else {
                    if (listType == 1) {
                        matchedItems = com.brivevio.tvlink.favorites.RecordStore.getRecords(context, (byte) 4, false);
                    } else {
                        if (listType == 3) {
                            matchedItems = com.brivevio.tvlink.favorites.RecordStore.getRecords(context, (byte) 6, false);
                        } else {
                            if (listType == 4) {
                                matchedItems = com.brivevio.tvlink.favorites.RecordStore.getRecords(context, (byte) 5, false);
                            } else {
                                matchedItems = com.brivevio.tvlink.favorites.RecordStore.getRecords(context, (byte) 2, false);
                            }
                        }
                    }
                }

                // Items whose id appears in the records get checked = true; nothing here sets
                // checked back to false.
                for (final MediaItem Item : items) {
                    if (com.brivevio.tvlink.favorites.RecordStore.containsRecordId(matchedItems, Item.id)) {
                        Item.checked = true;
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        int Count = 0;

        if (items != null) {
            Count = items.length;
        }

        return (Count);
    }

    /**
     * Describes row 0 for a listener: returns null when there are no items. When row 0 has no
     * palette yet, it falls back to a style-1 blue grey scheme tied to that item's album.
     */
    public com.brivevio.tvlink.music.list.AudioItemViews.LayoutSpec getFirstItemDetails() {
        final com.brivevio.tvlink.music.list.AudioItemViews.LayoutSpec Spec;

        if ((items != null) && (items.length > 0) && (resources != null)) {
            Spec = new com.brivevio.tvlink.music.list.AudioItemViews.LayoutSpec();
            Spec.item = items[0];
            Spec.items = items;
            Spec.secondaryStyle = (itemStates != null) ? itemStates[0] : null;

            // itemStates can be missing (click-listener constructor) or its entry still unset
            // before the first palette arrives.
            if (Spec.secondaryStyle == null) {
                Spec.secondaryStyle = new ItemState();
                Spec.secondaryStyle.style = 1;
                Spec.secondaryStyle.primaryColor = ViewHelper.getColorCompat(resources, R.color.primary_blue_grey);
                Spec.secondaryStyle.positiveColor = ViewHelper.getColorCompat(resources, R.color.positive_blue_grey);
                Spec.secondaryStyle.hasArtwork = false;
                Spec.secondaryStyle.albumId = items[0].albumId;
            }

            Spec.viewType = viewStyle;
            Spec.orientation = resources.getConfiguration().orientation;
        } else {
            Spec = null;
        }

        return (Spec);
    }

    /**
     * An enabled item always becomes a header-type row, whatever the list's view style is.
     */
    @Override
    public int getItemViewType(final int Position) {
        final int Type;

        // View type 3 is the header row
        if ((items == null) || (!items[Position].enabled)) {
            Type = viewStyle;
        } else {
            Type = 3;
        }

        return Type;
    }

    /**
     * Inflates the layout for the view type: 3 is the header (colour or title variant), 1 list, 0
     * grid, 2 text with playback state, 4 text only. Any other type returns a null holder.
     */
    public BaseViewHolder createHolder(final ViewGroup group, final int viewType) {
        BaseViewHolder holder = null;
        View view = null;
        // The extended holder mode needs both a non-zero list type and feature 103.
        final boolean isExtendedFeature = (listType != 0) && (extendedApp != null) && (extendedApp.isEnabled(103));

        // The colour header layout is used only after setHeader; otherwise header rows show the
        // item title.
        if (viewType == 3) {
            if (headerVisible) {
                view = inflater.inflate(R.layout.media_audio_fixed_header_view_holder, group, false);
                holder = new MusicColorViewHolder(view);
            } else {
                view = inflater.inflate(R.layout.media_audio_header_view_holder, group, false);
                holder = new MusicTitleViewHolder(view);
            }
        } else if (viewType == 1) {
            view = inflater.inflate(R.layout.media_audio_list_view_holder, group, false);
            holder = new MusicDurationViewHolder(view, appSettings, isExtendedFeature);
        } else if (viewType == 0) {
            view = inflater.inflate(R.layout.media_audio_grid_view_holder, group, false);
            holder = new MusicMediaViewHolder(view, appSettings, columnCount, isExtendedFeature);
        } else if (viewType == 2) {
            view = inflater.inflate(R.layout.media_audio_text_view_holder, group, false);
            holder = new MusicNowPlayingViewHolder(view, appSettings);
        } else if (viewType == 4) {
            view = inflater.inflate(R.layout.media_audio_text_only_view_holder, group, false);
            holder = new MusicTrackViewHolder(view);
        }

        return (holder);
    }

    /**
     * Binds one row and decides whether its colours must be computed in the background. Colours
     * come from the cached ItemState first, then from the stored "icp" JSON cache; only when both
     * miss is an ArtworkLoader queued.
     */
    public void bindHolder(final BaseViewHolder holder, final int Position) {
        // Runs first so the palette lookups below see the album id chosen from artwork.
        resolveAlbumId(Position);

        boolean needsPaletteInfo = false;
        boolean hasArtwork = false;
        boolean isBottomItem = false;

        if (items != null) {
            // Finds the last visual row. For example, 10 items with 3 columns give 10 % 3 = 1, so
            // only position 9 is a bottom item; 9 items give 0, which means a full last row, so
            // positions 6 to 8 are bottom items.
            if ((items.length > 0) && (spanCount > 0) && (simpleClickListener == null)) {
                final int Modulus = (items.length % spanCount);
                int Size = Modulus;

                if (Modulus == 0) {
                    Size = spanCount;
                }

                isBottomItem = (Position >= (items.length - Size));
            }

            // Header rows never trigger palette work; hasArtwork is only recorded for them.
            if (holder instanceof MusicColorViewHolder) {
                final MusicColorViewHolder ColorViewHolder = (MusicColorViewHolder) holder;
                ColorViewHolder.bindColorItem(resources, imageLoader, headerColor, headerDark, headerSize, headerImagePath, headerTitle, headerSubtitle, headerRefreshed);
                hasArtwork = true;
            } else {
                if (holder instanceof MusicTitleViewHolder) {
                    hasArtwork = true;
                    final MusicTitleViewHolder TitleView = (MusicTitleViewHolder) holder;
                    TitleView.bindItem(items[Position]);
                } else {
                    if (holder instanceof MusicDurationViewHolder) {
                        final MusicDurationViewHolder ItemView = (MusicDurationViewHolder)holder;
                        // List rows take no colours from the stored cache; a missing state always
                        // goes straight to the background loader.
                        ItemView.bindItem(context, imageLoader, 160, Position, items[Position], isBottomItem, overflowStates[Position], viewHolderListener);

                        // hasArtwork stays false for list rows, so when the loaded state comes
                        // back it is stored but the row is not redrawn.
                        if ((itemStates != null) && (itemStates[Position] == null)) {
                            needsPaletteInfo = true;
                        }
                    } else {
                        if (holder instanceof MusicMediaViewHolder) {
                            hasArtwork = true;
                            final MusicMediaViewHolder MediaView = (MusicMediaViewHolder) holder;
                            MediaView.bindItem(context, imageLoader, 160, Position, items[Position], isBottomItem, overflowStates[Position], viewHolderListener);

                            // The bounds check guards against itemStates being a different length
                            // from the position being bound.
                            if ((itemStates != null) && (Position >= 0) && (Position < itemStates.length)) {
                                String AlbumArt = null;

                                // A cached state is reused, so each row is looked up only once
                                // after it succeeds.
                                if (itemStates[Position] != null) {
                                    MediaView.setColorScheme(context, itemStates[Position].primaryColor, itemStates[Position].hasArtwork);
                                } else {
                                    if (extendedApp != null) {
                                        // An album id without artwork returns no path here, and
                                        // the row gets the default scheme instead.
                                        AlbumArt = extendedApp.getAlbumArtPath(items[Position].albumId);
                                    }

                                    if (AlbumArt != null) {
                                        // Look up previously extracted colours in the stored cache
                                        final String Store = cacheStore.getString("icp", true);
                                        // A missing or empty stored cache is replaced by "{}" so
                                        // that findEntryInJson always gets a JSON object to search.
                                        final JSONObject Palette = ThumbnailCache.findEntryInJson(((Store == null) || (Store.length() == 0)) ? "{}" : Store, AlbumArt, (byte) 1);

                                        // Found in the stored cache: the state is built on the UI
                                        // thread at once, and no background task runs. If parsing
                                        // throws, the row is left as bindItem drew it and the
                                        // entry stays null, so the next bind tries again.
                                        if (Palette != null) {
                                            try {
                                                final ThumbnailCache.PaletteInfo PaletteData = ThumbnailCache.fromJson(Palette);

                                                if (PaletteData != null) {
                                                    final ItemState State = new ItemState();
                                                    State.albumId = items[Position].albumId;
                                                    State.index = Position;
                                                    State.primaryColor = PaletteData.average;
                                                    State.positiveColor = PaletteData.primary;

                                                    final com.brivevio.tvlink.util.ThumbnailCache.ColorScheme Scheme = ThumbnailCache.paletteFor(resources, PaletteData.group);
                                                    State.style = Scheme.accentGroup;
                                                    State.accentColor = Scheme.positiveColor;
                                                    // Scheme.accentGroup becomes the row style, while
                                                    // the accent colour is the scheme's positive colour.
                                                    State.hasArtwork = PaletteData.iconBase == 0;
                                                    itemStates[Position] = State;

                                                    MediaView.setColorScheme(context, itemStates[Position].primaryColor, itemStates[Position].hasArtwork);
                                                }
                                            } catch (final Exception EmptyCache) {

                                            }
                                        } else {
                                            // Not in the stored cache: ArtworkLoader reads the
                                            // palette through ThumbnailCache.getCachedInfo
                                            // instead.
                                            needsPaletteInfo = true;
                                        }
                                    } else {
                                        // No artwork: itemStates is left null, so the next bind of
                                        // this row repeats the lookup.
                                        MediaView.setDefaultColorScheme(context);
                                    }
                                }
                            }
                        } else {
                            if (holder instanceof MusicNowPlayingViewHolder) {
                                final MusicNowPlayingViewHolder NowPlayingView = (MusicNowPlayingViewHolder) holder;
                                // Highlighted only while a selection is active and this position
                                // is the selected index.
                                NowPlayingView.bindItem(context, Position, items[Position], isBottomItem, overflowStates[Position], ((Position == selectedIndex) && (selectionActive)), playbackActive, playbackPaused, viewHolderListener);
                                hasArtwork = true;
                            } else {
                                if (holder instanceof MusicTrackViewHolder) {
                                    final MusicTrackViewHolder ArtistView = (MusicTrackViewHolder) holder;
                                    // In landscape the selected index is shifted by one, matching
                                    // the rows that setSelection redraws; the first position is
                                    // flagged separately.
                                    ArtistView.bindItem(context, Position, items[Position], Position == 0, isBottomItem, true, headerVisible, ((Position == (selectedIndex + (isLandscape ? 1 : 0))) && (selectionActive)), playbackActive, playbackPaused, viewHolderListener);
                                }
                                // Also applies when the holder matches none of the known types.
                                hasArtwork = true;
                            }
                        }
                    }
                }
            }

            // needsPaletteInfo is only set when itemStates exists, so the length check here can
            // read it.
            if ((needsPaletteInfo) && (Position >= 0) && (Position < itemStates.length)) {
                final ItemState State = new ItemState();
                State.albumId = items[Position].albumId;
                State.index = Position;
                // Records whether itemCallback should redraw this row once the colours arrive.
                State.selected = hasArtwork;

                // Binding after shutdown() creates a new pool of 6 threads instead of submitting
                // to a stopped one.
                if (executor.isShutdown()) {
                    executor = Executors.newFixedThreadPool(6);
                }

                // The state object is filled in by the worker thread and then handed to
                // itemCallback on the UI thread.
                executor.submit(new ArtworkLoader(context, resources, State, itemCallback));
            }
        }
    }

    /**
     * Lets the holder release its resources when RecyclerView recycles it.
     */
    public void releaseHolder(final BaseViewHolder holder) {
        if (holder != null) {
            holder.destroy();
        }
    }

    /**
     * For artist (1), playlist (4) and genre (3) lists, an item without an album (albumId -1)
     * takes the first included album that has artwork. For example, album ids [12, 15] where only
     * 15 has a path set the item's albumId to 15. When none has artwork the item keeps -1, and
     * other list types are never changed.
     */
    private void resolveAlbumId(final int Position) {
        final long[] IncludedIds;

        if (listType == 1) {
            IncludedIds = MediaQuery.albumIdsByArtist(context, items[Position].id, true);
        } else {
            if (listType == 4) {
                IncludedIds = MediaQuery.albumIdsInPlaylist(context, items[Position].id, true);
            } else {
                if (listType == 3) {
                    IncludedIds = MediaQuery.albumIdsInGenre(context, items[Position].id, true);
                } else {
                    IncludedIds = null;
                }
            }
        }

        // Items without an album take the first included album that has artwork
        if ((IncludedIds != null) && (context != null) && (items[Position].albumId == -1L)) {
            final com.brivevio.tvlink.base.ExtendedApp App = (com.brivevio.tvlink.base.ExtendedApp) context.getApplicationContext();

            if ((App != null) && (IncludedIds.length > 0)) {
                String Path = "";
                long AlbumId = -1L;

                // Path holds the last lookup, so the check below also needs AlbumId to confirm
                // that a match was found rather than just the last id tried.
                for (final long Id : IncludedIds) {
                    Path = App.getAlbumArtPath(Id);

                    if ((Path != null) && (Path.length() > 0)) {
                        AlbumId = Id;
                        break;
                    }
                }

                if ((Path != null) && (Path.length() > 0) && (AlbumId != -1L)) {
                    items[Position].albumId = AlbumId;
                }
            }
        }
    }

    /**
     * The RecyclerView callbacks only cast and delegate, so every holder must extend
     * BaseViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return(createHolder(parent, viewType));
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        releaseHolder((BaseViewHolder) holder);
    }

    /**
     * Does nothing until setHeader has made the header visible; afterwards headerRefreshed stays
     * true for every later bind of row 0.
     */
    private final HeaderListener headerListener = new HeaderListener() {
        @Override
        public void onHeaderRefresh() {
            if (headerVisible) {
                headerRefreshed = true;
                notifyItemChanged(0);
            }
        }
    };

    /**
     * Receives events from every holder, with the row position they were bound to.
     */
    private final BaseViewHolder.SingleViewHolderEventListener viewHolderListener = new BaseViewHolder.SingleViewHolderEventListener() {
        @Override
        public void onItemClick(final int Position) {
            onItemClick(Position, null);
        }

        @Override
        public void onActionClick(final byte Shortcut, final int Position) {
            // Shortcuts are ignored while a transition holds the click lock or when the position
            // is outside the list.
            if ((items != null) && (!clickLocked) && (Position >= 0) && (Position < items.length)) {
                // Any action first records the row's overflow flag as closed, so a rebind shows it
                // closed.
                onOverflowStateChange(false, Position);

                // Shortcut 4 adds to a playlist, 2 queues, 0 adds and 1 removes a favourite. Any other
                // value does nothing.
                if (Shortcut == 4) {
                    if (actionListener != null) {
                        actionListener.onItemAddedToPlaylist(items[Position]);
                    }
                } else {
                    if (Shortcut == 2) {
                        if (actionListener != null) {
                            actionListener.onItemQueued(items[Position]);
                        }
                    } else {
                        if (Shortcut == 0) {
                            if (actionListener != null) {
                                actionListener.onItemFavouriteAdded(items[Position]);
                            }
                        } else {
                            if (Shortcut == 1) {
                                if (actionListener != null) {
                                    actionListener.onItemFavouriteRemoved(items[Position]);
                                }
                            }
                        }
                    }
                }
            }
        }

        // The shorter click forms pass null bounds and a null ready listener down to the full
        // handler.
        @Override
        public void onItemClick(int Position, LayoutUtils.Bounds anchorBounds) {
            onItemClick(Position, anchorBounds, null);
        }

        // Out-of-range positions, or an adapter without overflowStates, are ignored.
        @Override
        public void onOverflowStateChange(final boolean IsActive, final int Position) {
            if ((overflowStates != null) && (Position >= 0) && (Position < overflowStates.length)) {
                overflowStates[Position] = IsActive;
            }
        }

        // Returns true only when the transition listener reports that it handled the click;
        // simple-listener clicks and audio-track clicks return false.
        @Override
        public boolean onItemClick(final int Position, final LayoutUtils.Bounds anchorBounds, final BaseViewHolder.TransitionReadyListener ReadyListener) {
            boolean Handled = false;

            // The simple listener takes every click, even while the click lock is set.
            if (simpleClickListener != null) {
                simpleClickListener.onClick(Position);
            } else {
                if (!clickLocked) {
                    // List types 0, 6, 7 and 8 hold playable tracks; the other types open a browse
                    // transition instead.
                    final boolean IsAudioTrack = ((listType == 0) ||
                                                  (listType == 6) ||
                                                  (listType == 7) ||
                                                  (listType == 8));

                    if ((itemClickListener != null) && (!IsAudioTrack)) {
                        // With feature 103, further clicks are blocked and the item is marked
                        // visible until setItemHighlight releases the lock.
                        if ((extendedApp != null) && (extendedApp.isEnabled(103))) {
                            clickLocked = true;
                            items[Position].visible = true;
                        }

                        final byte SelectorLayout;

                        // Only list type 5 keeps the adapter's own view style for the next screen;
                        // every other type asks for view type 2.
                        if (listType == 5) {
                            SelectorLayout = viewStyle;
                        } else {
                            SelectorLayout = 2;
                        }

                        // Without itemStates no transition is requested and the click is reported
                        // as not handled.
                        if (itemStates != null) {
                            Handled = itemClickListener.onTransitionRequested(items[Position], itemStates[Position], anchorBounds, listType, SelectorLayout, Position, ReadyListener);
                        }
                    } else {
                        if ((IsAudioTrack) && (actionListener != null)) {
                            // A non-zero searchSection opens the detail view for this one item. Otherwise
                            // the whole list is handed over along with the clicked position.
                            if (items[Position].searchSection != 0) {
                                final AudioItemViews.StyleSpec Spec = new AudioItemViews.StyleSpec();
                                Spec.orientation = resources.getConfiguration().orientation;
                                Spec.kind = viewStyle;
                                Spec.item = items[Position];
                                Spec.mediaType = listType;
                                // A row whose palette has not arrived yet gets the same style-1
                                // blue grey default used by getFirstItemDetails.
                                Spec.style = itemStates[Position];

                                if (Spec.style == null) {
                                    Spec.style = new ItemState();
                                    Spec.style.style = 1;
                                    Spec.style.primaryColor = ViewHelper.getColorCompat(resources, R.color.primary_blue_grey);
                                    Spec.style.positiveColor = ViewHelper.getColorCompat(resources, R.color.positive_blue_grey);
                                    Spec.style.hasArtwork = false;
                                    Spec.style.albumId = Spec.item.albumId;
                                }

                                // Null when the click came through a form that passes no bounds.
                                Spec.size = anchorBounds;
                                actionListener.onItemDetailSelected(items[Position], Spec);
                            } else {
                                final AudioItemViews.LayoutSpec Spec = new AudioItemViews.LayoutSpec();
                                Spec.item = items[Position];
                                Spec.secondaryStyle = itemStates[Position];
                                Spec.thumbSize = anchorBounds;

                                if (Spec.secondaryStyle == null) {
                                    Spec.secondaryStyle = new ItemState();
                                    Spec.secondaryStyle.style = 1;
                                    Spec.secondaryStyle.primaryColor = ViewHelper.getColorCompat(resources, R.color.primary_blue_grey);
                                    Spec.secondaryStyle.positiveColor = ViewHelper.getColorCompat(resources, R.color.positive_blue_grey);
                                    Spec.secondaryStyle.hasArtwork = false;
                                    Spec.secondaryStyle.albumId = items[Position].albumId;
                                }

                                Spec.viewType = viewStyle;
                                Spec.orientation = resources.getConfiguration().orientation;
                                actionListener.onItemsSelected(items, Position, Spec);
                            }
                        }
                    }
                }
            }

            return (Handled);
        }

        // Always false, so this listener never claims clicks at this level.
        @Override
        public boolean onHandleItemClick(final int Position) {
            return false;
        }
    };

    /**
     * Carries a finished ItemState from ArtworkLoader back to the adapter on the UI thread.
     */
    private interface ItemCallback {
        public void onItemUpdated(ItemState State);
    }

    /**
     * Fills one ItemState with palette colours on a pool thread. The context must be an Activity,
     * because the result is posted with runOnUiThread.
     */
    private static class ArtworkLoader implements Runnable {
        private final Context context;
        private final Resources resources;
        private final ItemState state;
        private final ItemCallback callback;

        public ArtworkLoader(final Context AppContext, final Resources AppResources, final ItemState ItemInfo, final ItemCallback Callback) {
            super();

            context = AppContext;
            resources = AppResources;
            state = ItemInfo;
            callback = Callback;
        }

        @Override
        public void run() {
            boolean DefaultColors = true;
            // Reads the artwork path for the album id that bindHolder recorded, not for the item's
            // current value.
            String AlbumArt = ((ExtendedApp) context.getApplicationContext()).getAlbumArtPath(state.albumId);

            // An empty path and a missing palette both fall through to the default blue grey
            // colours, with hasArtwork false.
            if ((AlbumArt != null) && (AlbumArt.length() > 0)) {
                final ThumbnailCache.PaletteInfo Palette = ThumbnailCache.getCachedInfo(context, "audio", AlbumArt, (byte) 1);

                if (Palette != null) {
                    DefaultColors = false;

                    state.primaryColor = Palette.average;
                    state.positiveColor = Palette.primary;

                    final ThumbnailCache.ColorScheme Scheme = ThumbnailCache.paletteFor(resources, Palette.group);
                    state.accentColor = Scheme.positiveColor;
                    state.hasArtwork = Palette.iconBase == 0;
                }
            }

            // style is not set on this path, so it keeps its default value.
            if (DefaultColors) {
                state.primaryColor = ViewHelper.getColorCompat(resources, R.color.primary_blue_grey);
                state.positiveColor = ViewHelper.getColorCompat(resources, R.color.positive_blue_grey);
                state.accentColor = ViewHelper.getColorCompat(resources, R.color.positive_blue_grey);
                state.hasArtwork = false;
            }

            // The callback always runs on the UI thread, so itemStates is only written there.
            if (callback != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onItemUpdated(state);
                    }
                });
            }
        }
    }

    /**
     * Stores the loaded state at its row index and redraws that row when the state asks for it.
     */
    private final ItemCallback itemCallback = new ItemCallback() {
        @Override
        public void onItemUpdated(final ItemState Item) {
            // The index check rejects results for positions past the end of the current itemStates
            // array.
            if ((Item != null) && (itemStates != null) && (Item.index >= 0) && (Item.index < itemStates.length)) {
                itemStates[Item.index] = Item;

                // selected came from bindHolder's hasArtwork, so list rows store their colours
                // without a redraw and pick them up on the next bind.
                if (Item.selected) {
                    notifyItemChanged(Item.index);
                }
            }
        }
    };
}
