package com.brivevio.tvlink.vimeo.browse;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.fragment.LoadableMultiPageFragment;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.ui.SlideInRecyclerView;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.vimeo.adapter.VimeoActionLoader;
import com.brivevio.tvlink.vimeo.adapter.VimeoAlbumAdapter;
import com.brivevio.tvlink.vimeo.adapter.VimeoPortfolioAdapter;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.api2.VimeoRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * fragment that lists a user's albums (page type 0) or portfolios (page type 1). selecting
 * an item loads the contents of that item into the same list.
 */

public class VimeoBrowseFragment extends LoadableMultiPageFragment {

	private LoadListener callback;
	private VimeoPortfolioAdapter portfolioAdapter;
	private VimeoAlbumAdapter albumAdapter;
	private VimeoJson.Pair2 dataSource;
	private VimeoActionLoader videoAdapter;
	private boolean pendingReset = false;
	/**
	 * created with the fragment, so it posts to the looper of the thread that built it; the
	 * callbacks below post through it so that views are only touched there
	 */
	private final Handler handler = new Handler();
	private ExecutorService executor;
	/** the executor created by getExecutor, shut down when the fragment is destroyed */
	private ExecutorService ownExecutor;

	public VimeoBrowseFragment() {}

	/**
	 * set the executor service used for data requests and adapters.
	 */
	public void setExecutor(final ExecutorService executor) {
		this.executor = executor;
	}

	/**
	 * created on first use when none was set; a single thread runs the requests one at a time in
	 * the order they are submitted
	 */
	private ExecutorService getExecutor() {
		if(executor == null) {
			ownExecutor = Executors.newSingleThreadExecutor();
			executor = ownExecutor;
		}

		return executor;
	}

	@Override
	public void onDestroy() {
		if(ownExecutor != null) {
			ownExecutor.shutdown();
			if(executor == ownExecutor) {
				executor = null;
			}
			ownExecutor = null;
		}
		super.onDestroy();
	}

	@Override
	public void setListener(final BaseHqcpFragment.ContentListener listener, int airPlayColor) {
		// adapters that already exist keep their old listener unless it is handed to them here
		super.setListener(listener, airPlayColor);
		if(videoAdapter != null) {
			videoAdapter.setEventListener(listener);
		}

		if(selectionListener != null) {
			if(portfolioAdapter != null) {
				portfolioAdapter.setSelectionListener(selectionListener);
			}
			if(albumAdapter != null) {
				albumAdapter.setItemClickListener(selectionListener);
			}
		}
	}

	@Override
	public boolean isSelectable() {
		boolean res = false;
		if(subState != null) {
			// back from a selected item: clearing subState makes the reload below fetch the top
			// list again, and pendingReset is consumed by the next showAlbumList or showPortfolioList;
			// true means the step was handled here, false means no item was open
			pendingReset = true;
			subState = null;

			if(pageType == 0) {
				loadAlbumList();
			}
			else if(pageType == 1) {
				loadPortfolioList();
			}

			res = true;
		}

		return res;
	}

	@Override
	public CacheStore createController(final ExtendedApp app) {
		// the load methods pass dataSource to every request, so it is taken from the app here
		// together with the cache store
		dataSource = app.getVimeoFavourites();
		return app.getVimeoCacheStore();
	}

	public void setLoadListener(final LoadListener listener) {
		this.callback = listener;
	}

	/***************************************************************************
	 * Create & Methods
	 **************************************************************************/

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// without a context nothing is loaded and the root view is returned with no list
		if (context != null) {
			SlideInRecyclerView recyclerView = (SlideInRecyclerView)rootView.findViewById(R.id.hqcp_fragment_recyclerview);

			setLoadingProgress(ViewHelper.getColorCompat(context.getResources(), R.color.primary_vimeo));
			recyclerView.setLayoutManager(createLayoutManager(context));

			if (pageType == 0) {
				loadAlbumList();
			}
			else if (pageType == 1) {
				loadPortfolioList();
			}
		}

		return rootView;
	}

	/**
	 * perform data request for the video list, or for the contents of the selected
	 * item when one is set.
	 */
	private void loadAlbumList() {
		if (context != null) {
			final VimeoRequest vimeoRequest = new VimeoRequest(context);
			final Runnable request;

			// an open item (subState) is fetched with its own request and callback; otherwise the
			// top list for relevantId is fetched
			if (subState != null) {
				vimeoRequest.configure(controller, (byte) 23, subState, null, null, true);
				request = vimeoRequest.createTask(controller, albumVideosCallback, dataSource);
			}
			else {
				vimeoRequest.configure(controller, (byte) 21, relevantId, null, null, true);
				request = vimeoRequest.createTask(controller, albumListCallback, dataSource);
			}
			// the progress bar is shown before the request is queued, so a callback that posts
			// early cannot be hidden by it afterwards
			showLoading();
			getExecutor().execute(request);
		}
	}

	/**
	 * perform data request for the portfolio list, or for the contents of the selected
	 * portfolio when one is set.
	 */
	private void loadPortfolioList() {
		if (context != null) {
			final VimeoRequest vimeoRequest = new VimeoRequest(context);
			final Runnable request;

			if (subState != null) {
				vimeoRequest.configure(controller, (byte) 24, subState, null, null, true);
				request = vimeoRequest.createTask(controller, portfolioVideosCallback, dataSource);
			}
			else {
				vimeoRequest.configure(controller, (byte) 22, relevantId, null, null, true);
				request = vimeoRequest.createTask(controller, portfolioListCallback, dataSource);
			}
			showLoading();
			getExecutor().execute(request);
		}
	}

	/**
	 * displays the loaded video list in the recyclerview.
	 *
	 * @param data the api result containing the videos
	 */
	private void showAlbumList(final VimeoJson.ApiResult data) {
		if (data != null && context != null) {
			final SlideInRecyclerView recyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
			final Resources res = context.getResources();

			if (recyclerView != null && res != null) {
				this.albumAdapter = new VimeoAlbumAdapter(context, res, (byte) 21, relevantId, data.nextPage,
						data, selectionListener, ViewHelper.getColorCompat(res, R.color.primary_vimeo));

				// pendingReset is only true after isSelectable, so only a return to the top list
				// is swapped with a reset; it is cleared once used
				recyclerView.swapAdapter(albumAdapter, createLayoutManager(context), null, pendingReset, -1, 0);
				pendingReset = false;
			}
		}
		/* guarantee the loading progress bar gets removed if the above null checks fail */
		showContent();
	}

	/**
	 * displays the videos of the selected item in a new adapter
	 * @param data the api result containing the videos
	 */
	private void showAlbumVideos(final VimeoJson.ApiResult data) {
		if(data != null && context != null) {
			final SlideInRecyclerView recyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
			final Resources res = context.getResources();

			if (recyclerView != null && res != null) {
				this.videoAdapter = new VimeoActionLoader(getExecutor(), context, data, listener, (byte)5, subState, controller, dataSource, ViewHelper.getColorCompat(res, R.color.primary_vimeo));
				// the contents of an item are always swapped without a reset
				recyclerView.swapAdapter(videoAdapter, createLayoutManager(context), null, false, -1, 0);
			}
		}
		/* guarantee the loading progress bar gets removed if the above null checks fail */
		showContent();
	}

	/**
	 * displays the loaded portfolio list in the recyclerview.
	 *
	 * @param data the api result containing the portfolios
	 */
	private void showPortfolioList(final VimeoJson.ApiResult data) {
		if(data != null &&  context != null) {
			final SlideInRecyclerView recyclerView = (SlideInRecyclerView)rootView.findViewById(R.id.hqcp_fragment_recyclerview);
			final Resources res = context.getResources();

			if (recyclerView != null && res != null) {
				this.portfolioAdapter = new VimeoPortfolioAdapter(getExecutor(), context, res, (byte)22, relevantId,
						data.nextPage, data, selectionListener, ViewHelper.getColorCompat(res, R.color.primary_vimeo));

				recyclerView.swapAdapter(portfolioAdapter, createLayoutManager(context), null, pendingReset, -1, 0);
				pendingReset = false;
			}
		}
		/* guarantee the loading progress bar gets removed if the above null checks fail */
		showContent();
	}

	/**
	 * displays the contents of the selected portfolio in a new adapter
	 * @param data the api result containing the portfolio contents
	 */
	private void showPortfolioVideos(final VimeoJson.ApiResult data) {
		if(data != null && context != null) {
			final SlideInRecyclerView recyclerView = (SlideInRecyclerView)rootView.findViewById(R.id.hqcp_fragment_recyclerview);
			Resources res = context.getResources();

			if (recyclerView != null && res != null) {
				this.videoAdapter = new VimeoActionLoader(getExecutor(), context, data, listener, (byte)6, subState, controller, dataSource, ViewHelper.getColorCompat(res, R.color.primary_vimeo));
				recyclerView.swapAdapter(videoAdapter, createLayoutManager(context), null, false, -1, 0);
			}
		}
		/* guarantee the loading progress bar gets removed if the above null checks fail */
		showContent();
	}

	/* Selection listener that handles when the user selects an item in the video or
		portfolio list */
	private final SelectionListener selectionListener = new SelectionListener() {
		@Override
		public void onAlbumSelected(final VimeoJson.Channel result) {
			openAlbum(result);
		}

		@Override
		public void onPortfolioSelected(final VimeoJson.Showcase result) {
			openPortfolio(result);
		}
	};

	/**
	 * loads the videos of the selected item and informs the load listener
	 *
	 * @param data the selected item
	 */
	private void openAlbum(final VimeoJson.Channel data) {
		// an item without a uri is ignored, so subState stays as it was and nothing is loaded
		if(data != null && data.id != null) {
			// setting subState before the load makes loadAlbumList take the item branch
			subState = data.id;
			loadAlbumList();

			if(callback != null) {
				// the listener is told as soon as the load is queued, before any data arrives
				callback.onResult(true);
			}
		}
	}

	/**
	 * loads the contents of the selected portfolio and informs the load listener
	 *
	 * @param data the selected portfolio
	 */
	private void openPortfolio(final VimeoJson.Showcase data) {
		if(data != null) {
			// the uri is not checked here; a null uri leaves subState null and loadPortfolioList
			// fetches the top portfolio list again
			subState = data.id;
			loadPortfolioList();

			if(callback != null) {
				callback.onResult(true);
			}
		}
	}

	/* Interface that is used by the adapters to inform when the user has selected an item */
	public interface SelectionListener {
		void onAlbumSelected(final VimeoJson.Channel data);
		void onPortfolioSelected(final VimeoJson.Showcase data);
	}

	/* Request callbacks that handles incoming data from the data request. result is handled
		based on the operation result */
	private final HqcpCallbacks.VimeoCallback albumListCallback = new HqcpCallbacks.VimeoCallback() {
		@Override
		public void onVimeoLoaded(final VimeoJson.ApiResult result) {
			if(handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showAlbumList(result);
					}
				});
			}
		}
		@Override
		public void onLoadFailed() {
			if(handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// with null data showAlbumList skips the list and only runs showContent
						showAlbumList(null);
					}
				});
			}
		}
	};

	private final HqcpCallbacks.VimeoCallback albumVideosCallback = new HqcpCallbacks.VimeoCallback() {
		@Override
		public void onVimeoLoaded(final VimeoJson.ApiResult result) {
			if(handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// unless the user went back to the top list meanwhile
						if(subState != null) {
							showAlbumVideos(result);
						}
					}
				});
			}
		}
		@Override
		public void onLoadFailed() {
			if(handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showAlbumVideos(null);
					}
				});
			}
		}
	};


	private final HqcpCallbacks.VimeoCallback portfolioListCallback = new HqcpCallbacks.VimeoCallback() {
		@Override
		public void onVimeoLoaded(final VimeoJson.ApiResult result) {
			if(handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showPortfolioList(result);
					}
				});
			}
		}
		@Override
		public void onLoadFailed() {
			if(handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showPortfolioList(null);
					}
				});
			}
		}
	};

	private final HqcpCallbacks.VimeoCallback portfolioVideosCallback = new HqcpCallbacks.VimeoCallback() {
		@Override
		public void onVimeoLoaded(final VimeoJson.ApiResult result) {
			if(handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// unless the user went back to the top list meanwhile
						if(subState != null) {
							showPortfolioVideos(result);
						}
					}
				});
			}
		}
		@Override
		public void onLoadFailed() {
			if(handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showPortfolioVideos(null);
					}
				});
			}
		}
	};

}
