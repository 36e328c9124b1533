package com.brivevio.tvlink.messages;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.data.MediaItemHelper;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;

/**
 * Parent fragment for handling new/add to playlist features that hosts a child fragment to drive the add and new modes.
 *
 */
public final class AddToPlaylistFragment extends Fragment {

	// common view references
	private View rootView;
	private Context context;
	private ExtendedApp app;

	// config settings
	private ExtendedApp.AnimationConfig settings;

	// custom callback for close events
	private PlaylistCallback listener;

	// loads playlist artwork
	private ImageLoader imageLoader;

	// item this pane is bound to
	private MediaItem playlistItem;

	// stores computed type
	private byte mediaType;

	// image path after type is located
	private String imageUrl;

	// displays add/edit related features
	private com.brivevio.tvlink.messages.AddToLocalPlaylistFragment subFragment;

	// used store if the subfragment is applied to the fragment manager or not
	private boolean subFragmentAttached = false;

	// animate in once the sub fragment is ready
	private final AddToPlaylistFragment.ReadyListener readyCallback = new AddToPlaylistFragment.ReadyListener() {
		@Override
		public void onReady() {
			// The panel animates in only after the child fragment has finished populating, so it
			// does not appear empty.
			animateIn();
		}
	};

	// sub fragment callback to dismiss this fragment with a result message
	private final com.brivevio.tvlink.messages.AddToLocalPlaylistFragment.PlaylistAddListener subListener = new com.brivevio.tvlink.messages.AddToLocalPlaylistFragment.PlaylistAddListener() {
		@Override
		public void onResult(String message) {
			// Any result from the child, including null from a swipe-back, closes this panel
			// animated. The message reaches the callback only when the animation finishes.
			dismiss(true, message);
		}
	};

	// listener for close view display
	private final View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			dismiss(true, null);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

		// free image loading resources
		if (imageLoader != null) {
			imageLoader.shutdown();
		}

		// reset listener and context reference
		imageLoader = null;
		context = null;
		app = null;
		listener = null;

		// destroy references in sub fragments
		if (subFragment != null) {
			try {
				// A commit after state has been saved throws, and the exception is swallowed; in
				// that case the fields below are not reset.
				getChildFragmentManager().beginTransaction().remove(subFragment).commit();
				subFragment = null;
				subFragmentAttached = false;
			} catch (Exception e) {
			}
		}

	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// store reference to the context for view creation
		context = activity;
		app = (ExtendedApp) activity.getApplicationContext();

		// initialize the image loader
		imageLoader = new ImageLoader(context);

		// retrieve the playlist item
		playlistItem = app.getSelectedVideo();

		// retrieve the current configuration from the application
		settings = app.getScreenConfig(activity);

		// resolve media type and image path
		resolveType();

	}

	/**
	 * Add a playlist listener.
	 *
	 * @param playlistListener Listener to add.
	 */
	public void setListener(AddToPlaylistFragment.PlaylistCallback playlistListener) {
		listener = playlistListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// setup view references
		rootView = inflater.inflate(R.layout.add_to_playlist_main, container, false);
		// The root starts invisible and at zero size; animateIn grows it once the child is ready.
		rootView.setVisibility(View.INVISIBLE);

		// setup sub fragment status
		if (savedInstanceState != null) {
			// A restored child is looked up by tag instead of being added a second time.
			subFragmentAttached = savedInstanceState.getBoolean("subFragmentBound");
		}

		// populate data into views
		populateViews();

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The key must match the one read in onCreateView.
		outState.putBoolean("subFragmentBound", subFragmentAttached);
	}

	/**
	 * Resolve the media type indicating the layout.
	 */
	private void resolveType() {

		// retrieve the current playlist item and resolve image path and media type
		if (playlistItem != null) {

			// assign the image url
			imageUrl = playlistItem.thumb;

			// determine the media type from the item type
			if (playlistItem.type == 0 || playlistItem.type == 1) {

				mediaType = 2;

			} else if (playlistItem.type == 3 || playlistItem.type == 4 || playlistItem.type == 6 || playlistItem.type == 5 || playlistItem.type == 2) {

				imageUrl = app.getAlbumArtPath(playlistItem.albumId);
				mediaType = 1;

			} else if (playlistItem.type == 12) {

				mediaType = 3;

			} else if (playlistItem.type == 8 || playlistItem.type == 7) {

				mediaType = 4;

			}

		}

	}

	/**
	 * Populate background with appropriate data.
	 */
	private void populateViews() {

		// apply elevation for lollipop if needed
		applyElevation();

		// determine if landscape or portrait mode
		Resources res = context.getResources();
		boolean landscapeMode = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		// calculate layout settings based on orientation
		int layoutWidth = (landscapeMode) ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
		int layoutHeight = (landscapeMode) ? ViewGroup.LayoutParams.MATCH_PARENT : 0;

		// bind layout changes to the main layout
		rootView.setLayoutParams(new RelativeLayout.LayoutParams(layoutWidth, layoutHeight));

		// draw the playlist image - use color element as fallback if one is present.
		ImageView primaryImage = (ImageView) rootView.findViewById(R.id.playlist_primary_image);
		FloatingActionButton fallbackImage = (FloatingActionButton) rootView.findViewById(R.id.playlist_fallback_image);
		// The fallback icon is shown only when the style gives both a color and an icon. Otherwise
		// the primary image is hidden and the fallback keeps its layout visibility.
		if (imageUrl != null && imageUrl.length() > 0) {
			imageLoader.DisplayImage(imageUrl, primaryImage, false);
			fallbackImage.setVisibility(View.GONE);
			primaryImage.setVisibility(View.VISIBLE);
		} else {

			// hide any artwork left from a previous item
			primaryImage.setVisibility(View.GONE);

			// retrieve the icon style and apply supported tint settings
			MediaItemHelper.IconStyle iconStyle = MediaItemHelper.iconStyleFor(context, playlistItem);
			if (iconStyle != null && iconStyle.colorRes != 0 && iconStyle.drawableRes != 0) {
				int color = ViewHelper.getColorCompat(res, iconStyle.colorRes);
				fallbackImage.setImageResource(iconStyle.drawableRes);
				ViewHelper.styleButton(fallbackImage, new int[]{color, color, color}, null, null);

				// swap views to put icon into view
				primaryImage.setVisibility(View.GONE);
				fallbackImage.setVisibility(View.VISIBLE);

			}

		}

		// retrieve view references for adding data to
		ImageView close = (ImageView) rootView.findViewById(R.id.playlist_close);
		TextView primaryText = (TextView) rootView.findViewById(R.id.playlist_primary_text);
		TextView secondaryText = (TextView) rootView.findViewById(R.id.playlist_secondary_text);
		RelativeLayout topContainer = (RelativeLayout) rootView.findViewById(R.id.playlist_top_container);

		// bind primary text
		primaryText.setText(playlistItem.displayName);
		secondaryText.setText((playlistItem.subtitle != null) ? playlistItem.subtitle : "");

		// bind listeners
		topContainer.setOnClickListener(closeClickListener);
		close.setOnClickListener(closeClickListener);

		// bind sub fragment if not found
		if (subFragment == null) {

			// retrieve the fragment if attached - otherwise create it
			if (subFragmentAttached) {
				subFragment = (com.brivevio.tvlink.messages.AddToLocalPlaylistFragment) getChildFragmentManager().findFragmentByTag("add_to_playlist_sub_frag");
			} else {
				subFragment = new com.brivevio.tvlink.messages.AddToLocalPlaylistFragment();
			}

			// setup the fragment and add to view if not already
			subFragment.setReadyListener(readyCallback);
			// setup runs before the add transaction, so the child's onAttach sees the resolved
			// mediaType. Because subListener is non-null, the child always reports through it
			// rather than through the callback.
			subFragment.setup(mediaType, playlistItem, listener, subListener);

			// add the sub fragment if needed
			if (!subFragmentAttached) {
				getChildFragmentManager().beginTransaction().add(R.id.playlist_sub_fragment_container, subFragment, "add_to_playlist_sub_frag").commit();
				// Recorded so onSaveInstanceState can tell a recreated fragment to look the child
				// up by tag.
				subFragmentAttached = true;
			}

		} else {

			// update the subfragment data
			subFragment.update(mediaType, playlistItem);

		}

	}

	/**
	 * Animate the sidebar view presentation.
	 */
	private void animateIn() {

		// animate the view in
		if (context != null && rootView != null && settings != null && getActivity() != null) {

			// retrieve the current fragment configuration
			int[] screenSize = LayoutUtils.getScreenSize(context, getActivity().getWindowManager());
			Resources res;

			// make sure all parameters are valid before processing
			if (screenSize != null && screenSize.length == 2) {

				res = context.getResources();
				boolean isLandscape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

				// animate in based on the current screen orientation
				if (isLandscape) {

					// calculate the final width
					final float currentWidth = Math.round(screenSize[0] * ((res.getBoolean(R.bool.isTablet)) ? 0.45f : 0.6f));

					// set the initial value and animate in from the right
					rootView.getLayoutParams().width = (int) currentWidth;
					Animations.x(rootView, currentWidth, 0.0f, null, settings.shortAnimTime, settings);

				} else {

					// calculate the screen height
					final int height = Math.round(res.getDisplayMetrics().heightPixels * 0.6f);

					// handle adjusting the height and animating in
					Animations.height(rootView, 0, height, null, settings.shortAnimTime, height, settings);

				}

			}

		}

	}

	/**
	 * Dismiss the view.
	 *
	 * @param animate True to notify the listener of the dismissal and the result.
	 * @param message Result message passed to the listener (or null).
	 */
	public void dismiss(boolean animate, final String message) {

		// animate the view out
		if (context != null && rootView != null) {

			// retrieve the current fragment configuration
			Resources res = context.getResources();
			Animations.AnimationEventListener closeListener;

			// notify listener if available of animation attempt
			if (listener != null && animate) {
				listener.onDismissStart();
			}

			// prepare animation end listener for close
			if (animate) {

				closeListener = new Animations.AnimationEventListener() {
					@Override
					public void onAnimationFinished() {
						if (listener != null) {
							listener.onPlaylistAdded(message);
						}
					}
				};

			} else {
				closeListener = null;
			}

			// The exit direction matches the orientation used by animateIn.
			if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

				// handle animating the view out in landscape mode
				Animations.x(rootView, 0.0f, rootView.getWidth(), closeListener, settings.shortAnimTime, settings);

			} else {

				// handle animating the view out in portrait
				Animations.height(rootView, rootView.getHeight(), 0, closeListener, settings.shortAnimTime, 0, settings);

			}

		}

	}

	/**
	 * Run the process of refreshing view data and adapter.
	 */
	public void refresh() {

		// retrieve the next playlist item
		playlistItem = app.getSelectedVideo();
		// Re-resolves the type and image for the new selection before the views and child are
		// rebound.
		resolveType();

		// refresh/redraw application data
		populateViews();

	}

	@SuppressLint("NewApi")
	@TargetApi(21)
	private void applyElevation() {

		// bind elevation for lollipop+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			// apply appropriate z-level
			rootView.setElevation(10.0f);

			// remove support shadow drawable - it will be provided by OS
			final View supportShadow = rootView.findViewById(R.id.playlist_mock_shadow);
			supportShadow.setVisibility(View.GONE);

		}
	}

	/**
	 * Listener to notify parent when all sub fragment data has been populated.
	 */
	public interface ReadyListener {
		void onReady();
	}

	/**
	 * Custom callback to notify parent on specific events.
	 */
	public interface PlaylistCallback {

		/**
		 * Notify on intent to close start.
		 */
		void onDismissStart();

		/**
		 * Notify of a playlist addition.
		 *
		 * @param message Message with details related to what and where.
		 */
		void onPlaylistAdded(String message);

	}

}
