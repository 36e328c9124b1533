/*
 * Displays a channel home page in one of two modes, picked each time the view is built: a
 * sectioned playlist list loaded in the background, or a grid built at once from the feed data in
 * settings. In list mode an AsyncTask collects the first playlist id of each type-14 section in
 * settings. It fetches those playlists from the cache or the network and hands the result back on
 * the UI thread, where the list adapter is built. Both modes share the RecyclerView, progress bar
 * and bottom padding, and each calls the page listener once per loaded flag. Adapters receive
 * whatever executor and handler are set at the moment they are built.
 */
package com.brivevio.tvlink.youtube.channel;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.hqcp.model.JsonMapper.Section;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment.ActionCallback;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment.ContentListener;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.SupportRecyclerView;
import com.brivevio.tvlink.youtube.loader.PlaylistGridAdapter;
import com.brivevio.tvlink.youtube.loader.PlaylistListAdapter;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.FavouriteIds;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.AppSettings;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.FeedPage;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.FeedQuery;
import com.brivevio.tvlink.youtube.request.YoutubeFeedLoader;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Shows a channel's home page as either playlist sections or a plain grid, chosen by
 * settings.channel.showBrowseView each time the view is created.
 */
public class ChannelHomeFragment extends BaseHqcpFragment {

    // view
    private View rootView;

    // executors
    private ExecutorService executor;
    private Handler handler;

	// adapters
	private PlaylistListAdapter secondaryAdapter;
	/**
	 * Grid-mode adapter. The list-mode adapter above is the one the scroll listener pauses and
	 * resumes. Each is released before it is replaced, and again in onDestroy.
	 */
	private PlaylistGridAdapter adapter;

    // cache
    private CacheStore cache;

    // configuration values
    private FavouriteIds favouriteIds;

    /**
     * Guards the one-time pageListener.onAction call. It is reset when the view is recreated from
     * saved state, so the callback fires again for the new view.
     */
    private boolean loaded = false;
    private Context context;
    private ActionCallback pageListener;
    /**
     * Kept so that onDestroy can cancel a load still in flight.
     */
    private PlaylistLoadTask playlistTask;
	
    // scrolling positions
    private LinearLayoutManager layoutManager;
    /**
     * Last scroll state seen, so pause and resume run only on real transitions.
     */
    private int scrollState;
    
	// listeners
	private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
	    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Only state changes act. While any scroll is in progress the list adapter is paused,
            // and when the list settles it resumes for the visible rows only, e.g. positions 3 to
            // 8 if a fling stops there. setupPlaylistContent sets layoutManager and attaches this
            // listener.
            if (newState != scrollState) {
                scrollState = newState;
                if (secondaryAdapter != null) {
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                        secondaryAdapter.pause();
                    } else if (layoutManager != null) {
                        int firstVisible = layoutManager.findFirstVisibleItemPosition();
                        int lastVisible = layoutManager.findLastVisibleItemPosition();
                        secondaryAdapter.resume(firstVisible, lastVisible);
                    }
                }
            }
		}
	};

    /**
     * Stores the padding so the setup methods can apply it later, and applies it to the
     * RecyclerView at once if the view already exists.
     */
    public void setBottomPadding(int padding) {
        bottomPadding = padding;
        if (rootView != null) {
            SupportRecyclerView rec = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            if (rec != null) {
                rec.setBottomPadding(bottomPadding);
            }
        }
    }

    /**
     * Keeps the context and takes the cache store and favourites from the application object.
     * onCreateView builds no content unless the context was set here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        ExtendedApp app = (ExtendedApp)context.getApplicationContext();
        this.cache = app.getYouTubeCacheStore();
        this.favouriteIds = app.getYouTubeFavourites();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A load still running builds no adapter after the adapters are released.
        if (playlistTask != null) {
            // With false, a running doInBackground is not interrupted but allowed to finish;
            // AsyncTask then skips onPostExecute for a cancelled task.
            playlistTask.cancel(false);
        }

        if (adapter != null) {
            adapter.release();
        }

        if (secondaryAdapter != null) {
            secondaryAdapter.release();
        }
    }

	/**
	 * Only adapters built after this call receive the new executor and handler; adapters that
	 * already exist keep the old ones.
	 */
	public void setExecutorAndHandler(ExecutorService executor, Handler handler) {
		this.executor = executor;
		this.handler = handler;
	}

    @Override
    public void setListener(ContentListener listener, int position) {
        // Pushes the new listener into any adapter already built. Adapters built later pick up the
        // inherited listener field instead.
        super.setListener(listener, position);

        if (adapter != null) {
            adapter.setActionListener(listener);
        }

        if (secondaryAdapter != null) {
            secondaryAdapter.setActionListener(listener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.hqcp_fragment_loadable_page, container, false);

        // A recreated view has a new RecyclerView, so the load callback must fire again for it.
        if (savedInstanceState != null) {
            loaded = false;
        }

        // setup
        if (context != null) {
            AppSettings settings = ((ExtendedApp)context.getApplicationContext()).getYouTubeChannel();
            if (settings != null && settings.channel != null) {
                setProgressColor(settings.channel.profileColor);

                // Browse view loads asynchronously and shows the progress bar in the meantime; the
                // grid is built synchronously from settings.
                if (settings.channel.showBrowseView) {
                    loadPlaylists();
                } else {
                    setupGridContent();
                }
            }
        }

        return rootView;
    }

    public void setPageListener(ActionCallback callback) {
        this.pageListener = callback;
    }

    /**
     * Runs fetchPlaylists off the UI thread and delivers the filled result back on the UI thread.
     */
    private class PlaylistLoadTask extends AsyncTask<PlaylistLoadResult, Void, PlaylistLoadResult> {
        @Override
        protected PlaylistLoadResult doInBackground(PlaylistLoadResult[] params) {
            return fetchPlaylists(params);
        }

        @Override
        public void onPostExecute(PlaylistLoadResult result) {
            deliverResult(result);
        }

        /**
         * Fills result[0].playlists in place and returns the same object. It collects ids, caps
         * them at 50, joins them with commas, and tries the cache by key. It falls back to the
         * network and then copies the id and title of each feed item.
         */
        protected PlaylistLoadResult fetchPlaylists(PlaylistLoadResult... result) {
            ArrayList<String> ids = new ArrayList<>();
            PlaylistLoadResult r = result[0];
            Section section;

            // collect the first playlist id of each playlist section
            int aLen = r.items.length;
            // Only sections of type 14 that hold at least one playlist contribute their first id;
            // all other sections are skipped, so ids may end up empty.
            for (int i = 0; i < aLen; i++) {
                section = r.items[i];
                if (section.type == 14 && section.playlists != null && section.playlists.length > 0) {
                    ids.add(section.playlists[0]);
                }
            }

            // limit and join playlist ids
            int count = ids.size();
            // Ids beyond the first 50 are dropped, not paged; the loader below is also limited to
            // 50 results.
            if (count > 50) {
                count = 50;
            }

            String idSet = "";

            // With no ids nothing is fetched, and playlists stays null.
            if (count > 0) {
                // Joins without a trailing comma: ids A, B, C give "A,B,C", and a single id A
                // gives "A".
                for (int i = 0; i < count-1; i++) {
                    idSet += ids.get(i) + ",";
                }

                idSet += ids.get(count-1);

                if (idSet.length() > 0) {

                    // load feed
                    boolean cacheSuccess = false;
                    FeedPage feed = null;
                    String cacheJson;
                    FeedQuery query;
                    YoutubeFeedLoader loader;

                    // load from cache
                    if (cache != null && cache.getString("chan_home_playlists_" + idSet, true) != null) {
                        // The cache key embeds the whole joined id list, so a different set or
                        // order of sections misses the cache. Only a parsed, non-null feed counts
                        // as a hit; any failure along the way falls through to the network.
                        cacheJson = cache.getString("chan_home_playlists_" + idSet, true);
                        if (cacheJson != null) {
                            query = ChannelJsonCodec.fromJson(cacheJson);
                            if (query != null) {
                                feed = YoutubeFeedLoader.parseCachedFeed(context, query, favouriteIds);
                                if (feed != null) {
                                    cacheSuccess = true;
                                }
                            }
                        }
                    }

                    // load from online
                    if (!cacheSuccess) {
                        // Online path: the loader builds the query for the comma-joined ids, and
                        // fetchFeed runs that query asking for 50 results.
                        loader = new YoutubeFeedLoader(context, null);
                        loader.setMaxResults(50);
                        loader.startLoad(cache, (byte) 3, idSet, 0, null, null, true, favouriteIds, false, null, null);
                        query = loader.getQuery();
                        feed = YoutubeFeedLoader.fetchFeed(context, cache, query, null, "50", favouriteIds, true);

                        // cache the feed query for the next load
                        if (feed != null && feed.items != null && feed.items.length > 0) {
                            // Only non-empty feeds are cached, so an empty answer is retried on
                            // the next load. The stored value is the query JSON, which the cache
                            // path above parses back into a feed.
                            cacheJson = ChannelJsonCodec.toJson(feed.query);
                            cache.putString("chan_home_playlists_" + idSet, cacheJson, -3L);
                        }
                    }

                    // When the feed is null or empty, r.playlists stays null.
                    if (feed != null) {
                        if (feed.items != null && feed.items.length > 0) {
                            int len = feed.items.length;
                            // One entry per feed item, in feed order, holding only the playlist id
                            // and title.
                            r.playlists = new PlaylistEntry[len];
                            for (int i = 0; i < len; i++) {
                                r.playlists[i] = new PlaylistEntry();
                                r.playlists[i].playlistId = feed.items[i].playlistId;
                                r.playlists[i].title = feed.items[i].title;
                            }
                        }
                    }
                }
            }

            return r;
        }

        /**
         * Called from onPostExecute on the UI thread, so setupPlaylistContent may touch views.
         */
        public void deliverResult(PlaylistLoadResult result) {
            setupPlaylistContent(result);
        }
    }

    /**
     * Seeds the task with settings.primaryItems and starts it. The progress bar shows, without
     * animation, until the result arrives.
     */
    private void loadPlaylists() {
        if (context != null) {
            AppSettings settings = ((ExtendedApp)context.getApplicationContext()).getYouTubeChannel();
            if (settings != null) {
                showLoading(true, false);
                PlaylistLoadResult result = new PlaylistLoadResult();
                result.items = settings.primaryItems;
                playlistTask = new PlaylistLoadTask();
                playlistTask.execute(result);
            }
        }
    }

	/**
	 * Builds the grid synchronously. It uses context and rootView without null checks and is
	 * called only from onCreateView, after that method has checked context.
	 */
	private void setupGridContent() {
        SupportRecyclerView rec = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        rec.setBottomPadding(bottomPadding);

        LinearLayoutManager llm = createLayoutManager(context);
        Resources resources = context.getResources();

        // first item spans wider in grid layouts
        if (isTabletLandscapeGrid(llm, resources)) {
            // Span lookup: position 0 takes 3 columns on extra-large screens and 2 otherwise;
            // every other item takes 1. The cast relies on isTabletLandscapeGrid having reported a
            // grid manager.
            final boolean extraLarge = resources.getBoolean(R.bool.isExtraLarge);
            GridLayoutManager glm = (GridLayoutManager)llm;
            glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int i) {
                    return i == 0 ? (extraLarge ? 3 : 2) : 1;
                }
            });
        }

        rec.setLayoutManager(llm);

		// The previous grid adapter is released before a new one replaces it when the view is
		// rebuilt.
		if (adapter != null) {
			adapter.release();
		}

        // configure grid adapter
        if (context != null) {
            AppSettings settings = ((ExtendedApp)context.getApplicationContext()).getYouTubeChannel();
            if (settings != null && settings.feed != null && settings.secondaryItems != null) {
                // The adapter is built only when feed data and secondary items are both present;
                // otherwise no adapter is set and the loading state is left as it is.
                adapter = new PlaylistGridAdapter(this.executor, this.handler, this.context, settings.feed, settings.secondaryItems, listener, settings.channel, favouriteIds, cache);
                rec.setAdapter(adapter);
                // Notifies the page listener at most once while loaded stays true.
                if (!loaded && pageListener != null) {
                    loaded = true;
                    pageListener.onAction();
                }
                showLoading(false, false);
            }
        }
	}

    /**
     * Builds the list from the task result on the UI thread. The layout manager is kept in a field
     * so the scroll listener can read visible positions from it.
     */
    private void setupPlaylistContent(PlaylistLoadResult result) {
        SupportRecyclerView rec = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        rec.setBottomPadding(bottomPadding);

        layoutManager = createLayoutManager(context);
        Resources resources = context.getResources();

        if (isTabletLandscapeGrid(layoutManager, resources)) {
            final boolean extraLarge = resources.getBoolean(R.bool.isExtraLarge);
            GridLayoutManager glm = (GridLayoutManager)layoutManager;
            glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int i) {
                    return i == 0 ? (extraLarge ? 3 : 2) : 1;
                }
            });
        }

        rec.setLayoutManager(layoutManager);

        if (secondaryAdapter != null) {
            secondaryAdapter.release();
        }

        // configure list adapter
        if (context != null) {
            AppSettings settings = ((ExtendedApp)context.getApplicationContext()).getYouTubeChannel();
            if (settings != null && settings.channel != null) {
                secondaryAdapter = new PlaylistListAdapter(this.executor, this.handler, this.context, result.items, result, listener, settings.channel, cache, favouriteIds);
                // Clearing first leaves exactly one scroll listener when the content is rebuilt.
                rec.clearOnScrollListeners();
                rec.addOnScrollListener(scrollListener);
                rec.setAdapter(secondaryAdapter);
                if (!loaded && pageListener != null) {
                    loaded = true;
                    pageListener.onAction();
                }
                // Animated cross-fade from progress bar to list, unlike the grid path, which
                // switches instantly.
                showLoading(false, true);
            }
        }
    }

    private void setProgressColor(int color) {
        ViewHelper.tintProgressBar((ProgressBar)rootView.findViewById(R.id.hqcp_fragment_page_loading), color);
    }

    /**
     * In animated mode the progress bar and list fade in opposite directions: hiding the loader
     * fades it from 1 to 0 while the list goes from 0 to 1. Otherwise visibility switches at once
     * between VISIBLE and GONE.
     */
    private void showLoading(boolean showLoading, boolean animate) {
        ProgressBar loading = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
        RecyclerView rec = (RecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        if (animate) {
            Animations.alpha(loading, showLoading ? 0.0f : 1.0f, showLoading ? 1.0f : 0.0f, null, animationDurations.shortAnimTime, animationDurations);
            Animations.alpha(rec, showLoading ? 1.0f : 0.0f, showLoading ? 0.0f : 1.0f, null, animationDurations.shortAnimTime, animationDurations);
        } else {
            loading.setVisibility(showLoading ? View.VISIBLE : View.GONE);
            rec.setVisibility(showLoading ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * items carries the settings sections into the task, and playlists carries the fetched playlist
     * entries back.
     */
    public class PlaylistLoadResult {
        public Section[] items;
        public PlaylistEntry[] playlists;
    }

    /**
     * One fetched playlist, with its id and title copied from a feed item.
     */
    public class PlaylistEntry {
        public String playlistId;
        public String title;
    }

    /**
     * Detaches the inflated view by removing every child of its parent; any exception thrown while
     * doing so is ignored.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            try {
                ViewGroup group = (ViewGroup)rootView.getParent();
                if (group != null) {
                    group.removeAllViews();
                }
            } catch (Exception e) {

            }
        }
    }
}
