/*
 * Shows the home screen as a RecyclerView of sections, whose order comes from a list of byte type
 * codes, and fills it with data that HomeLoader gathers in the background. onAttach reads the
 * display type and works out the item width and column count. onCreateView inflates the view,
 * builds the type codes, and either reuses a HomeState the app already holds or starts a
 * HomeLoader. The loader runs five jobs in parallel and, once all have reported, posts one
 * HomeState through the main handler to loadCallback, which stores it and calls rebuildAdapter.
 * Scroll positions pass through saveState and applyState, with a pending slot for state that
 * arrives before the view exists, and adapter events go through gridCallbacks to the base class's
 * listener.
 */
package com.brivevio.tvlink.home.loader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.connection.protocol.NetworkUtils;
import com.brivevio.tvlink.dlna.DlnaBrowseHelper;
import com.brivevio.tvlink.gallery.GalleryLoader;
import com.brivevio.tvlink.home.base.BaseHomeFragment;
import com.brivevio.tvlink.home.adapter2.HomeFeedAdapter;
import com.brivevio.tvlink.home.adapter2.HomeItemAdapter;
import com.brivevio.tvlink.home.card.NowPlayingHolder;
import com.brivevio.tvlink.home.collage.CollageBuilder;
import com.brivevio.tvlink.home.collage.GalleryCollageTask;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.data.MediaItemHelper;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.favorites.PlaylistStore;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.SupportRecyclerView;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.videos.VideoQuery;
import com.brivevio.tvlink.vimeo.api.ClientAuthTask;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.youtube.api.CategoryLoader;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HomeFragment extends BaseHomeFragment {

    /**
     * Pixel width handed to the adapters and, capped, to HomeLoader. Set in onAttach to the screen
     * width, or in landscape to the width per column minus one gap.
     */
    private int itemWidth;
    /**
     * 2 in landscape and 1 otherwise. A value above 1 selects the two-column type-code order and a
     * grid or staggered layout manager.
     */
    private int spanCount;
    private RelativeLayout root;
    private HomeItemAdapter listAdapter;
    private HomeFeedAdapter gridAdapter;
    private LayoutInflater inflater;
    private Resources resources;
    /**
     * Last HomeState delivered to loadCallback; rebuildAdapter does nothing while it is null.
     */
    private HomeState cachedData;
    /**
     * State handed to applyState before the view existed; onCreateView replays it together with
     * pendingReload and then clears both.
     */
    private BaseHomeFragment.DisplayState pendingState;
    /**
     * Adapter position to scroll to, or -1 for none; restoreScrollPosition and rebuildAdapter both
     * reset it to -1.
     */
    private int scrollPosition;
    /**
     * 2 picks HomeFeedAdapter and the card ordering in buildTypeCodes, while 1 picks
     * HomeItemAdapter. It is read from the home_display_type preference, with 2 as the default.
     */
    private byte displayType = 2;
    private boolean pendingReload = false;
    /**
     * True from onCreateView until the next rebuildAdapter. While it is set, applyState only marks
     * needsRebuild instead of touching the list.
     */
    private boolean viewCreated = false;
    /**
     * Becomes true after the first rebuildAdapter, after which applyState can restore the scroll
     * position without rebuilding.
     */
    private boolean layoutReady = false;
    /**
     * Forces the next rebuildAdapter to create a new adapter instead of updating the existing one;
     * rebuildAdapter clears it.
     */
    private boolean needsRebuild = false;

    /**
     * Bound to the looper of the thread that constructs the fragment; HomeLoader posts its single
     * result through it.
     */
    private final Handler mainHandler = new Handler();
    private final LoadCallback loadCallback = new LoadCallback() {

        @Override
        public void onLoaded(final HomeState results, boolean firstPass) {
            // Only a fresh load is saved into the app. A state replayed from the app in
            // onCreateView arrives with firstPass false and is not saved again.
            if (firstPass && context != null) {
                // The copy takes every field except the collage bitmap, so the app keeps the
                // paths, counts and colors but not the bitmap.
                HomeState copy = new HomeState();
                copy.musicCount = results.musicCount;
                copy.galleryCount = results.galleryCount;
                copy.videoCount = results.videoCount;
                copy.videos = results.videos;
                copy.collagePath = results.collagePath;
                copy.galleryPath = results.galleryPath;
                copy.videoIndex = results.videoIndex;
                copy.accentColor = results.accentColor;
                copy.lightText = results.lightText;
                ((ExtendedApp)context.getApplicationContext()).saveHomeState(copy);
            }
            cachedData = results;
            // true makes rebuildAdapter reset the list's margin and padding and fade from the
            // spinner to the list.
            rebuildAdapter(true);
        }
    };

    /**
     * Lets the grid adapter report YouTube or Vimeo videos that arrived for the section at a given
     * adapter position.
     */
    public interface ItemChangeListener {
        void onYouTubeVideosLoaded(final JsonMapper.VideoItem[] items, int position);
        void onVimeoVideosLoaded(final JsonMapper.VideoItem[] items, int position);
    }

    /**
     * Passed only to HomeFeedAdapter. It forwards to the private handlers at the end of the class,
     * which save the items in the app and refresh one row.
     */
    private final ItemChangeListener itemChangeListener = new ItemChangeListener() {
        @Override
        public void onYouTubeVideosLoaded(final JsonMapper.VideoItem[] items, int position) {
            HomeFragment.this.onYouTubeVideosLoaded(items, position);
        }

        @Override
        public void onVimeoVideosLoaded(final JsonMapper.VideoItem[] items, int position) {
            HomeFragment.this.onVimeoVideosLoaded(items, position);
        }
    };

    /**
     * Gathers what the home screen needs off the main thread. It first takes counts of music,
     * images and videos, then starts five asynchronous jobs: album collage, gallery collage,
     * thumbnail accent color, YouTube home data and Vimeo categories. Each job's listener fills
     * part of state and sets its done flag. checkAllLoaded posts state once, after all five flags
     * are set.
     */
    private static class HomeLoader implements Runnable {

        private final Context context;
        private final Resources resources;
        private final HomeState state;
        /**
         * Child fragment manager of the fragment, passed only to the Vimeo auth task.
         */
        private final FragmentManager fragmentManager;

        /**
         * One flag per job started in run; all five must be true before checkAllLoaded delivers
         * the result.
         */
        private boolean albumCollageDone = false;
        private boolean galleryCollageDone = false;
        private boolean accentColorDone = false;
        private boolean youtubeDone = false;
        private boolean vimeoDone = false;

        private final int maxSize;
        /**
         * Keeps the result from being posted a second time if a listener fires again after
         * delivery.
         */
        private boolean delivered = false;

        /**
         * Given to every job started in run for its results. It binds to the looper of the thread
         * that builds the loader, which here is onCreateView's.
         */
        private final Handler handler = new Handler();
        /**
         * The fragment's mainHandler; the final result is posted through it, so loadCallback runs
         * on that handler's thread.
         */
        private final Handler callbackHandler;
        private final LoadCallback callback;

        /**
         * @param context        Context used by the loaders
         * @param callback       LoadCallback to receive loaded items.
         */
        public HomeLoader(Context context, final Handler callbackHandler, final FragmentManager fragmentManager,
                          final LoadCallback callback, int expectedWidth) {
            this.callbackHandler = callbackHandler;
            this.fragmentManager = fragmentManager;
            this.callback = callback;
            this.context = context;
            this.resources = context.getResources();
            this.state = new HomeState();
            // Caps the width handed to the collage and thumbnail jobs; see run for the limits.
            maxSize = expectedWidth;
        }

        @Override
        public void run() {
            // If any of these is missing the load is abandoned silently: no callback fires and the
            // spinner shown by onCreateView stays.
            if (callback == null || resources == null || callbackHandler == null || context == null) {
                return;
            }

            // These queries run synchronously on the loader's own thread, before any job starts.
            // itemsMusic only yields musicCount, while itemsImage also feeds the gallery collage.
            final MediaQuery.MediaItem[] itemsMusic = MediaQuery.loadItems(context, (byte) 0, 0L, false);
            final GalleryLoader.ImageItem[] itemsImage = GalleryLoader.getImages(context, false);
            // Each label is treated as a file path, and only entries whose file exists are kept. A
            // null list from the app yields a null artImages for CollageBuilder.
            final MediaQuery.CountLabel[] artImages1 = ((ExtendedApp)context.getApplicationContext()).getAlbumArts();

            String[] artImages;
            if (artImages1 != null) {
                ArrayList<String> valid = new ArrayList<>();
                for (MediaQuery.CountLabel temp : artImages1) {
                    if (temp != null && temp.label != null) {
                        try {
                            File f = new File(temp.label);
                            if (f.exists()) {
                                valid.add(temp.label);
                            }
                        } catch (Exception ignore) {}
                    }
                }
                // Example: with three labels where one file is gone, count is 2 and artImages
                // holds the two remaining paths in their original order.
                int count = valid.size();
                artImages = new String[count];
                for (int i = 0; i < count; ++i) {
                    artImages[i] = valid.get(i);
                }
            }
            else {
                artImages = null;
            }

            // The video list is kept whole in state, unlike music and images, which only
            // contribute counts.
            state.videos = VideoQuery.getVideos(context, false);
            state.musicCount = (itemsMusic != null) ? itemsMusic.length : 0;
            state.videoCount = (state.videos != null) ? state.videos.length : 0;
            state.galleryCount = (itemsImage != null) ? itemsImage.length : 0;

            // Out-of-range widths fall back to 1080. An itemWidth of 720 stays 720, while 1440 or
            // 0 becomes 1080.
            int maxWidth = (maxSize <= 0 || maxSize > 1080) ? 1080 : maxSize;

            // Picks one video at random, with an index from 0 to length − 1, whose thumbnail
            // supplies the accent color. With no videos, videoIndex keeps its default of 0 and
            // thumbnailPath is null.
            if (state != null && state.videos != null && state.videos.length > 0) {
                Random random = new Random();
                state.videoIndex = random.nextInt(state.videos.length);
            }
            String thumbnailPath = state != null
                    && state.videos != null && state.videos.length > 0
                    && state.videoIndex >= 0 && state.videoIndex < state.videos.length
                    ? state.videos[state.videoIndex].thumbnailPath
                    : null;
            ThumbnailCache.BitmapLoadTask task = new ThumbnailCache.BitmapLoadTask(context, handler, thumbnailListener,
                    thumbnailPath, maxWidth, 0, (byte) 1);

            GalleryCollageTask gallery = new GalleryCollageTask(context, maxWidth, itemsImage, handler, galleryListener);

            CollageBuilder builder = new CollageBuilder(context, maxWidth, artImages, handler,
                    collageListener, (byte) 4);

            CategoryLoader youtubeLoader = new CategoryLoader(context, handler, youtubeListener);

            ClientAuthTask vimeoLoader = new ClientAuthTask(context, handler, fragmentManager, vimeoListener);

            // One thread per job, so all five run at once. shutdown stops new submissions but lets
            // the five queued jobs finish.
            ExecutorService service = Executors.newFixedThreadPool(5);
            service.execute(builder);
            service.execute(gallery);
            service.execute(task);
            service.execute(youtubeLoader);
            service.execute(vimeoLoader);
            service.shutdown();
        }

        /**
         * Posts the loaded state to the callback once, after every loader has finished.
         */
        private void checkAllLoaded() {
            // Delivery needs all five flags. For example, if the album collage, gallery, accent
            // color and YouTube jobs are done but Vimeo is not, nothing is posted until Vimeo's
            // listener calls in. delivered is set before posting, so a later call cannot post
            // again.
            if (albumCollageDone && galleryCollageDone && accentColorDone && youtubeDone && vimeoDone && callbackHandler != null && !delivered) {
                delivered = true;
                callbackHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onLoaded(state, true);
                        }
                    }
                });
            }
        }

        /**
         * Hands the YouTube home data, even if null, to the app, then marks the job done.
         * gridCallbacks.onAction later reads it back through getYouTubeHome before letting action
         * type 3 through.
         */
        private final CategoryLoader.LoadCallback youtubeListener = new CategoryLoader.LoadCallback() {
            @Override
            public void onResult(ChannelJsonCodec.HomeData results) {
                Context c1 = context.getApplicationContext();
                if (c1 != null && c1 instanceof ExtendedApp) {
                    ((ExtendedApp)c1).setYouTubeHome(results);
                }
                youtubeDone = true;
                checkAllLoaded();
            }
        };

        /**
         * Stores the path of the gallery collage once it is ready.
         */
        private final CollageBuilder.ResultListener galleryListener = new CollageBuilder.ResultListener() {

            @Override
            public void onCollageReady(String path, Bitmap bitmap) {
                if (state != null) {
                    // The collage and color listeners write their fields and run the delivery
                    // check under the state lock, one at a time.
                    synchronized (state) {
                        state.galleryPath = path;
                        galleryCollageDone = true;
                        checkAllLoaded();
                    }
                }
            }
        };

        /**
         * Stores the collage built from the album art images once it is ready.
         */
        private final CollageBuilder.ResultListener collageListener = new CollageBuilder.ResultListener() {

            @Override
            public void onCollageReady(String path, Bitmap bitmap) {
                if (state != null) {
                    synchronized (state) {
                        // The album collage keeps both the bitmap and its path; loadCallback
                        // leaves the bitmap out of the copy it saves in the app.
                        state.collage = bitmap;
                        state.collagePath = path;
                        albumCollageDone = true;
                        checkAllLoaded();
                    }
                }
            }
        };

        /**
         * The thumbnail is only wanted for its colors. onLoaded recycles the bitmap at once, so
         * only accentColor and lightText reach state.
         */
        private final ThumbnailCache.Listener thumbnailListener = new ThumbnailCache.Listener() {

            @Override
            public void onFailed() {
                if (state != null) {
                    synchronized (state) {
                        if (resources != null) {
                            // On failure the accent falls back to the primary_black color with
                            // lightText false. The flag is set only when resources exist, which
                            // run already checked.
                            state.accentColor = ViewHelper.getColorCompat(resources, R.color.primary_black);
                            state.lightText = false;
                            accentColorDone = true;
                            checkAllLoaded();
                        }
                    }
                }
            }

            @Override
            public void onLoaded(Bitmap bitmap, int accentColor, boolean lightText) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                if (state != null) {
                    synchronized (state) {
                        state.accentColor = accentColor;
                        state.lightText = lightText;
                        accentColorDone = true;
                        checkAllLoaded();
                    }
                }
            }
        };

        /**
         * Same as youtubeListener, for the Vimeo category list that onAction checks before letting
         * action type 4 through.
         */
        private final ClientAuthTask.AuthCallback vimeoListener = new ClientAuthTask.AuthCallback() {
            @Override
            public void onAuthResult(VimeoJson.CategoryList list) {
                Context c1 = context.getApplicationContext();
                if (c1 != null && c1 instanceof ExtendedApp) {
                    ((ExtendedApp)c1).setVimeoCategoryList(list);
                }
                vimeoDone = true;
                checkAllLoaded();
            }
        };
    }

    /**
     * Result of one HomeLoader pass: the video list and chosen index, item counts, collage paths
     * and bitmap, and the accent color with its lightText flag. The app keeps a copy without the
     * bitmap, which onCreateView reuses instead of loading again.
     */
    public static class HomeState {
        public VideoQuery.VideoItem[] videos;
        public String galleryPath;
        public String collagePath;
        public Bitmap collage;
        public int accentColor;
        public int videoIndex;
        public int musicCount;
        public int videoCount;
        public int galleryCount;
        public boolean lightText;
    }

    private interface LoadCallback {
        /**
         * firstPass is true for a result from HomeLoader and false for a state replayed from the
         * app.
         */
        void onLoaded(HomeState results, boolean firstPass);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        inflater = null;
        // Either adapter may exist, depending on the display types used while the fragment lived,
        // so both are released.
        if (gridAdapter != null) {
            gridAdapter.release();
        }
        if (listAdapter != null) {
            listAdapter.release();
        }
    }

    /**
     * Ordered section codes for the home screen, produced by buildTypeCodes. Null until
     * setDisplayType or rebuildTypeCodes runs.
     */
    private byte[] typeCodes;

    /**
     * True only when the current section list holds code 8, which buildTypeCodes adds only when
     * isNowPlayingActive held.
     */
    public boolean hasNowPlayingCard() {
        boolean contains = false;
        if (typeCodes != null) {
            for (byte displayType : typeCodes) {
                if (displayType == 8) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * Builds the ordered list of section types shown on the home screen.
     */
    private static byte[] buildTypeCodes(boolean cardLayout, boolean twoColumn, boolean hasSource, boolean hasNowPlaying) {
        List<Byte> content = new ArrayList<>();

        // Code 7 always leads, followed by 8 when now-playing is active. Every layout then adds
        // the same thirteen other codes in its own order, plus 2 when hasSource, so a list holds
        // 14 to 16 codes.
        content.add((byte) 7);
        if (hasNowPlaying) {
            content.add((byte) 8);
        }
        // The two card orders differ only in where 4 sits: after 10 with two columns, and right
        // after 14 with one. For example, card layout with one column, a source and no now-playing
        // gives 7, 2, 3, 1, 14, 4, 0, 13, 10, 6, 5, 11, 12, 15, 9.
        if (cardLayout) {
            if (twoColumn) {
                if (hasSource) {
                    content.add((byte) 2);
                }
                content.add((byte) 3);
                content.add((byte) 1);
                content.add((byte) 14);
                content.add((byte) 0);
                content.add((byte) 13);
                content.add((byte) 10);
                content.add((byte) 4);
                content.add((byte) 6);
                content.add((byte) 5);
                content.add((byte) 11);
                content.add((byte) 12);
                content.add((byte) 15);
                content.add((byte) 9);
            }
            else {
                if (hasSource) {
                    content.add((byte) 2);
                }
                content.add((byte) 3);
                content.add((byte) 1);
                content.add((byte) 14);
                content.add((byte) 4);
                content.add((byte) 0);
                content.add((byte) 13);
                content.add((byte) 10);
                content.add((byte) 6);
                content.add((byte) 5);
                content.add((byte) 11);
                content.add((byte) 12);
                content.add((byte) 15);
                content.add((byte) 9);
            }
        }
        else {
            // Outside card layout, 1 comes first and 2, when present, follows it instead of
            // leading.
            content.add((byte) 1);
            if (hasSource) {
                content.add((byte) 2);
            }
            content.add((byte) 0);
            content.add((byte) 3);
            content.add((byte) 14);
            content.add((byte) 4);
            content.add((byte) 13);
            content.add((byte) 5);
            content.add((byte) 6);
            content.add((byte) 10);
            content.add((byte) 11);
            content.add((byte) 12);
            content.add((byte) 15);
            content.add((byte) 9);
        }

        byte[] contentList;
        int count = content.size();

        contentList = new byte[count];
        for(int i = 0; i < count; i++) {
            contentList[i] = content.get(i);
        }
        return contentList;
    }

    /**
     * Needs an attached context. hasSource here comes only from isGuideAvailable, without the
     * Blu-ray current-show check that rebuildTypeCodes makes.
     */
    public void setDisplayType(byte type) {
        // The type is stored before the codes are built, because the card layout flag is read from
        // displayType.
        displayType = type;
        ExtendedApp app = ((ExtendedApp)context.getApplicationContext());
        boolean hasNowPlaying = isNowPlayingActive(app);
        typeCodes = buildTypeCodes(displayType == 2, spanCount > 1, app.isGuideAvailable(), hasNowPlaying);
        // rebuildAdapter returns at once while cachedData is null, so before the first load
        // finishes this only sets the codes.
        rebuildAdapter(false);
    }

    public void onDeviceAdded(DlnaBrowseHelper.DeviceInfo device) {
        // Device changes reach only HomeFeedAdapter; nothing happens before it exists or for a
        // null device.
        if (gridAdapter != null && device != null) {
            gridAdapter.onDeviceAdded(device);
        }
    }

    public void onDeviceRemoved(DlnaBrowseHelper.DeviceInfo device) {
        if (gridAdapter != null && device != null) {
            gridAdapter.onDeviceRemoved(device);
        }
    }

    @Override
    public BaseHomeFragment.DisplayState saveState() {
        // Returns null before the view exists. GridLayoutManager extends LinearLayoutManager, so
        // grid and linear layouts record the first fully visible position, or -1 when no item is
        // fully visible. With the staggered grid, scrollOffset is left unset.
        BaseHomeFragment.DisplayState state = null;
        if (root != null) {
            state = new BaseHomeFragment.DisplayState();
            SupportRecyclerView recyclerView = (SupportRecyclerView)root.findViewById(R.id.fragment_recyclerview);
            if (recyclerView != null) {
                RecyclerView.LayoutManager layout = recyclerView.getLayoutManager();
                if (layout != null && layout instanceof LinearLayoutManager) {
                    state.scrollOffset = ((LinearLayoutManager)layout).findFirstCompletelyVisibleItemPosition();
                }
            }
        }
        return state;
    }

    @Override
    public void applyState(BaseHomeFragment.DisplayState state, boolean resync) {
        // A null state, or one arriving before onCreateView, is parked in pendingState. A null
        // state also clears whatever was parked before.
        if (state == null || root == null) {
            pendingState = state;
            pendingReload = resync;
            return;
        }
        SupportRecyclerView recyclerView = (SupportRecyclerView)root.findViewById(R.id.fragment_recyclerview);
        boolean update = false;
        if (recyclerView != null) {
            RecyclerView.LayoutManager layout = recyclerView.getLayoutManager();
            if (layout != null && layout instanceof LinearLayoutManager) {
                // Only a position that differs from the current first fully visible item counts as
                // an update. For example, a saved 12 while 12 is already at the top changes
                // nothing unless resync is set.
                if (((LinearLayoutManager)layout).findFirstCompletelyVisibleItemPosition() != state.scrollOffset) {
                    scrollPosition = state.scrollOffset;
                    update = true;
                }
            }
        }
        // While viewCreated is set, the adapter has not been built since onCreateView, so the work
        // is deferred through needsRebuild. Otherwise the codes are rebuilt now.
        if ((update || resync) && !viewCreated) {
            if (context != null) {
                rebuildTypeCodes(((ExtendedApp)context.getApplicationContext()));
            }
            if (resync) {
                needsRebuild = true;
            }
            // With a list already laid out and no resync, only the scroll position is restored. A
            // resync or a first layout rebuilds the adapter instead, and on resync needsRebuild
            // forces new adapters.
            if (layoutReady && !resync) {
                restoreScrollPosition();
            }
            else {
                rebuildAdapter(false);
            }
        }
        else if (update || resync) {
            needsRebuild = true;
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // context is the base class field that every other method reads; later code casts its
        // application context to ExtendedApp.
        context = activity;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resources = activity.getResources();
        PreferenceStore pref = new PreferenceStore(activity);
        displayType = (byte)pref.getInt("home_display_type", 2);
        final int[] screenSize = LayoutUtils.getScreenSize(activity, getActivity() != null
                ? getActivity().getWindowManager() : null);
        itemWidth = screenSize[0];
        // Example: in landscape a width of 1920 gives spanCount 2 and itemWidth 960 minus one gap
        // of dpToPxRes(resources, 8); if that returns 16, itemWidth is 944. In portrait, itemWidth
        // is the full screen width.
        spanCount = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
        if (spanCount > 1) {
            itemWidth = Math.round(itemWidth / spanCount) - ((spanCount - 1) * LayoutUtils.dpToPxRes(resources, 8));
        }
    }

    private void rebuildTypeCodes(ExtendedApp app) {
        // Reads the current displayType and spanCount, so onAttach must have run first.
        final boolean hasNowPlaying = isNowPlayingActive(app);
        final boolean twoColumn = spanCount > 1;
        boolean hasSource;
        if (app.isBluRay()) {
            final NetworkUtils.DeviceInfo info = app.getDeviceInfo();
            // On a Blu-ray player, a source exists only when the device reports a current show other than
            // "-1". Otherwise, isGuideAvailable decides.
            hasSource = info != null && info.currentShow != null && !info.currentShow.equals("-1");
        }
        else {
            hasSource = app.isGuideAvailable();
        }
        // The card layout flag is true only for displayType 2.
        typeCodes = buildTypeCodes(displayType == 2, twoColumn, hasSource, hasNowPlaying);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        root = (RelativeLayout)inflater.inflate(R.layout.fragment_loadable_recyclerview, parent, false);
        root.setBackgroundColor(resources != null
                ? ViewHelper.getColorCompat(resources, R.color.near_full_white) : -1118482);
        // Set before pendingState is replayed, so applyState only marks needsRebuild instead of
        // touching the list, which is still empty.
        viewCreated = true;
        if (pendingState != null) {
            applyState(pendingState, pendingReload);
            pendingState = null;
            pendingReload = false;
        }
        // displayType is read again from preferences, replacing any value setDisplayType stored
        // while the view was gone.
        PreferenceStore pref = new PreferenceStore(context);
        displayType = (byte)pref.getInt("home_display_type", 2);
        final ExtendedApp app = (ExtendedApp)context.getApplicationContext();
        // The codes must exist before the adapter is built, which can happen synchronously a few
        // lines below.
        rebuildTypeCodes(app);
        tintProgressBar();
        // Initial layout manager for the empty list; rebuildAdapter replaces it once data is
        // delivered.
        configureLayoutManager();
        HomeState state = app.getHomeState();
        // A state kept by the app is replayed at once with firstPass false, so no loader runs and
        // rebuildAdapter runs before this method returns.
        if (state != null) {
            if (loadCallback != null) {
                loadCallback.onLoaded(state, false);
            }
        }
        else {
            // Otherwise the spinner is shown without animation and HomeLoader runs on a single
            // background thread; its result returns through mainHandler.
            setLoadingVisible(true, false);
            HomeLoader loader = new HomeLoader(context, mainHandler, getChildFragmentManager(), loadCallback, itemWidth);
            ExecutorService service = Executors.newSingleThreadExecutor();
            service.execute(loader);
            service.shutdown();
        }
        return root;
    }

    private void restoreScrollPosition() {
        // Scrolls only for a value of 0 or more and always resets the value to -1 afterwards, so a
        // saved position is applied at most once.
        if (context != null && root != null && scrollPosition >= 0) {
            SupportRecyclerView recyclerView = (SupportRecyclerView)root.findViewById(R.id.fragment_recyclerview);
            if (recyclerView != null) {
                recyclerView.scrollToPosition(scrollPosition);
            }
        }
        scrollPosition = -1;
    }

    private void rebuildAdapter(boolean animateView) {
        // Returns silently until the view, loaded data and an Activity context all exist, so calls
        // made before the first load finishes do nothing.
        if (root == null || cachedData == null || context == null || !(context instanceof Activity)) {
            return;
        }
        SupportRecyclerView recyclerView = (SupportRecyclerView)root.findViewById(R.id.fragment_recyclerview);
        if (recyclerView == null) {
            return;
        }
        // Only calls from loadCallback pass true. These adjust the margin and padding, turn off
        // item animations and fade out the spinner.
        if (animateView) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)recyclerView.getLayoutParams();
            params.rightMargin = 0;
            recyclerView.setLayoutParams(params);
            int padding = (int)resources.getDimension(R.dimen.item_spacing);
            recyclerView.setBottomPadding(padding);
            recyclerView.setRightPadding(padding);
            recyclerView.setItemAnimator(null);
        }
        ExtendedApp app = ((ExtendedApp)context.getApplicationContext());
        Activity activity = (Activity)context;
        RecyclerView.LayoutManager layout;
        // Two columns use a staggered grid for displayType 2 and a regular grid otherwise; one
        // column always uses a linear layout.
        if (spanCount > 1) {
            if (displayType == 2) {
                layout = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
            }
            else {
                layout = new GridLayoutManager(context, spanCount);
            }
        }
        else {
            layout = new LinearLayoutManager(context);
        }
        // An existing adapter gets the current context objects and callbacks unless needsRebuild
        // asks for a fresh one built from the current typeCodes and cachedData.
        if (displayType == 2) {
            if (gridAdapter == null || needsRebuild) {
               gridAdapter = new HomeFeedAdapter(activity, app.getConnectionInfo(), animationConfig,
                       itemWidth, typeCodes, cachedData, resources, inflater, gridCallbacks, itemChangeListener);
            }
            else {
                gridAdapter.update(activity, resources, inflater, gridCallbacks, itemChangeListener);
            }
        }
        else if (displayType == 1) {
            if (listAdapter == null || needsRebuild) {
                listAdapter = new HomeItemAdapter(context, app, app.getConnectionInfo(), inflater,
                        typeCodes, resources, animationConfig, gridCallbacks);
            }
            else {
                listAdapter.update(context, app, inflater, resources, gridCallbacks);
            }
        }

        // For a displayType other than 1 or 2, neither adapter is touched and listAdapter,
        // possibly null, is set.
        RecyclerView.Adapter adapter = displayType == 2 ? gridAdapter : listAdapter;
        recyclerView.setLayoutManager(layout);
        recyclerView.setAdapter(adapter);
        if (animateView) {
            setLoadingVisible(false, true);
        }
        // Resets the bookkeeping applyState relies on: no pending scroll, view no longer freshly
        // created, layout ready, rebuild done.
        scrollPosition = -1;
        viewCreated = false;
        layoutReady = true;
        needsRebuild = false;
    }

    /**
     * Media types 1–4, 6 and 7 give true, while the now-playing setting (101) is on. Any other
     * value, including 5, gives false. The result decides whether section code 8 is shown.
     */
    private boolean isNowPlayingActive(ExtendedApp app) {
        boolean mediaActive;
        switch (app.getMediaType()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
                mediaActive = true;
                break;
            default:
                mediaActive = false;
        }
        return mediaActive && app.isEnabled(101);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (root != null) {
            // Detaches root by clearing every child of its parent. Any exception thrown here, such
            // as a parent that is not a ViewGroup, is ignored.
            try {
                final ViewGroup parent = (ViewGroup)root.getParent();
                if (parent != null) {
                    parent.removeAllViews();
                }
            }
            catch (Exception ignore) {}
        }
    }

    private void setLoadingVisible(final boolean show, boolean animate) {
        // show true hides the list and shows the progress bar. The animated path fades the two
        // views in opposite directions using animationConfig. Neither lookup is null-checked, so
        // both ids must exist in the layout.
        if (root != null) {
            SupportRecyclerView recyclerView = (SupportRecyclerView)root.findViewById(R.id.fragment_recyclerview);
            ProgressBar loader = (ProgressBar)root.findViewById(R.id.fragment_recyclerview_loading);
            if (animate) {
                Animations.alpha(recyclerView, show ? 1.0f : 0.0f, show ? 0.0f : 1.0f, null, animationConfig.shortAnimTime, animationConfig);
                Animations.alpha(loader, show ? 0.0f : 1.0f, show ? 1.0f : 0.0f, null, animationConfig.shortAnimTime, animationConfig);
            }
            else {
                recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
                loader.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void configureLayoutManager() {
        // Uses root without a null check, so it may only run after onCreateView has inflated it.
        SupportRecyclerView recyclerView = (SupportRecyclerView)root.findViewById(R.id.fragment_recyclerview);
        if (recyclerView == null) {
            return;
        }
        final RecyclerView.LayoutManager layout;
        if (spanCount > 1) {
            // Turns off the staggered grid's gap handling, so items are not moved between columns
            // after layout.
            layout = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
            ((StaggeredGridLayoutManager)layout).setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        }
        else {
            layout = new LinearLayoutManager(context);
        }
        recyclerView.setLayoutManager(layout);
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void tintProgressBar() {
        // Tints only on Lollipop and later; older versions keep the progress bar's default color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && root != null && resources != null) {
            ProgressBar progressBar = (ProgressBar)root.findViewById(R.id.fragment_recyclerview_loading);
            if (progressBar != null) {
                ViewHelper.tintProgressBar(progressBar,
                        ViewHelper.getColorCompat(resources, R.color.positive_blue_grey));
            }
        }
    }

    /**
     * Passed to both adapters. Each method forwards to the base class's listener when one is set
     * and drops the event otherwise.
     */
    private final BaseHomeFragment.HomeFragmentListener gridCallbacks = new BaseHomeFragment.HomeFragmentListener() {

        @Override
        public void onPlayPause() {
            if (listener != null) {
                listener.onPlayPause();
            }
        }

        @Override
        public void onNext() {
            if (listener != null) {
                listener.onNext();
            }
        }

        @Override
        public void onPrevious() {
            if (listener != null) {
                listener.onPrevious();
            }
        }

        @Override
        public void onSeek(int position) {
            if (listener != null) {
                listener.onSeek(position);
            }
        }

        @Override
        public void onPowerOff() {
            if (listener != null) {
                listener.onPowerOff();
            }
        }

        @Override
        public void onAction(byte type) {
            // Action types 4 and 3 are held back while the app still lacks the Vimeo category list
            // or the YouTube home data that HomeLoader fetches. An exception during the check
            // leaves sign false, so the action goes through.
            boolean sign = false;
            if (type == 4) {
                if (context != null) {
                    try {
                        final ExtendedApp app = (ExtendedApp) context.getApplicationContext();
                        if (app != null) {
                            sign = app.getVimeoCategoryList() == null;
                        }
                    }
                    catch (Exception ignore) {}
                }
            }
            else if (type == 3) {
                if (context != null) {
                    try {
                        final ExtendedApp app = (ExtendedApp)context.getApplicationContext();
                        if (app != null) {
                            sign = app.getYouTubeHome() == null;
                        }
                    }
                    catch (Exception ignore) {}
                }
            }
            if (listener != null && !sign) {
                listener.onAction(type);
            }
        }

        @Override
        public void onPlaylistSelected(PlaylistStore.Playlist playlist, int position) {
            if (listener != null) {
                listener.onPlaylistSelected(playlist, position);
            }
        }

        @Override
        public void onQueueItemSelected(int position) {
            if (listener != null) {
                listener.onQueueItemSelected(position);
            }
        }

        @Override
        public void onYouTubeVideoSelected(JsonMapper.VideoItem item) {
            if (listener != null) {
                listener.onYouTubeVideoSelected(item);
            }
        }

        @Override
        public void onVimeoVideoSelected(JsonMapper.VideoItem item) {
            if (listener != null) {
                listener.onVimeoVideoSelected(item);
            }
        }

        @Override
        public void onFeatureSelected(MediaItemHelper.MediaItemGroup group, int position) {
            if (listener != null) {
                listener.onFeatureSelected(group, position);
            }
        }

        @Override
        public void onFavouriteSelected(MediaItemHelper.MediaItemGroup group, int position) {
            if (listener != null) {
                listener.onFavouriteSelected(group, position);
            }
        }

        @Override
        public void onUsbDeviceSelected(String device) {
            if (listener != null) {
                listener.onUsbDeviceSelected(device);
            }
        }

        @Override
        public void onDlnaHostSelected(String host) {
            if (listener != null) {
                listener.onDlnaHostSelected(host);
            }
        }

        @Override
        public void onCloudProviderSelected(byte type) {
            if (listener != null) {
                listener.onCloudProviderSelected(type);
            }
        }

        @Override
        public void onQueueCleared() {
            if (listener != null) {
                listener.onQueueCleared();
            }
        }

        @Override
        public void onSectionsChanged() {
            if (listener != null) {
                listener.onSectionsChanged();
            }
        }

        @Override
        public void onContentChanged() {
            if (listener != null) {
                listener.onContentChanged();
            }
        }

        @Override
        public void onCreatePlaylist(String title) {
            if (listener != null) {
                listener.onCreatePlaylist(title);
            }
        }

        @Override
        public void onProgressCallback(NowPlayingHolder.ProgressCallback callback) {
            if (listener != null) {
                listener.onProgressCallback(callback);
            }
        }

        @Override
        public void onColorSchemeCleared() {
            if (listener != null) {
                listener.onColorSchemeCleared();
            }
        }

        @Override
        public void onColorSchemeChanged(ThumbnailCache.ColorScheme scheme) {
            if (listener != null) {
                listener.onColorSchemeChanged(scheme);
            }
        }

        @Override
        public void onFavouritesSubStateChanged(boolean open) {
            if (listener != null) {
                listener.onFavouritesSubStateChanged(open);
            }
        }
    };

    /**
     * position is an adapter position. The videos are always stored in the app, but a position
     * outside the grid adapter's range skips the refresh.
     */
    private void onYouTubeVideosLoaded(final JsonMapper.VideoItem[] videos, int position) {
        if (context != null) {
            ((ExtendedApp)context.getApplicationContext()).setHomeYouTubeItems(videos);
            // Example: with 15 items, a position of 15 or -1 skips the refresh, while the items
            // are still saved in the app.
            if (gridAdapter != null && position >= 0 && position < gridAdapter.getItemCount()) {
                gridAdapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Same as onYouTubeVideosLoaded, for the Vimeo items.
     */
    private void onVimeoVideosLoaded(final JsonMapper.VideoItem[] videos, int position) {
        if (context != null) {
            ((ExtendedApp)context.getApplicationContext()).setHomeVimeoItems(videos);
            if (gridAdapter != null && position >= 0 && position < gridAdapter.getItemCount()) {
                gridAdapter.notifyItemChanged(position);
            }
        }
    }
}
