package com.brivevio.tvlink.messages;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.favorites.PlaylistStore;
import com.brivevio.tvlink.messages.adapters.AddToPlaylistAdapter;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.SupportRecyclerView;
import com.brivevio.tvlink.ui.UnifiedListItem;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;

/**
 * Fragment for adding an item to a local playlist.
 *
 */
public final class AddToLocalPlaylistFragment extends Fragment {

	// common view references
	private View rootView;
	private Context context;

	// config settings
	private ExtendedApp.AnimationConfig appSettings;

	// item to add to a playlist
	private MediaItem playlistItem;

	// custom callback for close events
	private AddToPlaylistFragment.PlaylistCallback callback;

	// callback to respond when ready for interaction
	private AddToPlaylistFragment.ReadyListener readyListener;

	// alternate listener to notify on playlist change
	private PlaylistAddListener resultListener;

	// image loader
	private ImageLoader imageLoader;

	// playlists loaded on attach
	private PlaylistStore.Playlist[] playlists;

	// adapter for recyclerview
	private AddToPlaylistAdapter adapter;

	// type of media currently used for the view
	private byte mediaType;

	// selected new playlist type (0 singular, 1 mixed)
	private byte selectedType = 0;

	// state of currently visible panel
	private byte panelState = 0;

	/* Listeners */
	private final AddToPlaylistAdapter.PlaylistSelectionListener adapterListener = new AddToPlaylistAdapter.PlaylistSelectionListener() {
		@Override
		public void onPlaylistSelected(int position) {
			// Position indexes the playlists loaded in onAttach; addToExisting drops out-of-range
			// positions without notifying anyone.
			addToExisting(position);
		}

		@Override
		public void onNewPlaylistRequested() {
			switchPanel((byte) 1, true);
		}
	};

	// listener to start new playlist creation with singular media type
	private final View.OnClickListener singularClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectType((byte) 0);
		}
	};

	// listener to start new playlist creation with mixed media type
	private final View.OnClickListener mixedClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectType((byte) 1);
		}
	};

	// listener to create a new playlist
	private final View.OnClickListener createClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			createPlaylist();
		}
	};

	// listener to cancel new playlist creation (and return to previous pane)
	private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switchPanel((byte) 0, true);
		}
	};

	/**
	 * Indicate if the back button press is handled or not.
	 *
	 * @return True if switched panels, otherwise false.
	 */
	public boolean handleBack() {

		// if the user is on the new playlist panel and has existing
		// playlists - cancel back to the existing playlist panel.
		if (panelState == 1 && playlists != null && playlists.length > 0) {
			// Returning false leaves the back press to the caller, which is the only outcome when
			// there are no playlists, since the new-playlist panel then has nowhere to go back to.
			switchPanel((byte) 0, true);
			return true;
		}

		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// free image loading resources
		if (imageLoader != null) {
			imageLoader.shutdown();
		}

		// Drop listener and data references so a destroyed fragment cannot call back into its
		// host.
		context = null;
		callback = null;
		resultListener = null;
		readyListener = null;
		playlists = null;

		// free adapter
		if (adapter != null) {
			adapter.release();
		}
		adapter = null;

		// release the recycler view data configuration
		final SupportRecyclerView existingList = (SupportRecyclerView) rootView.findViewById(R.id.add_to_local_playlist_existing_list);
		if (existingList != null) {
			existingList.flush();
		}

	}

	/**
	 * Setup fragment with an item to add to the playlist and the callbacks to notify.
	 *
	 * @param type               Type of media.
	 * @param item               Item to add.
	 * @param customCallback     Custom callback for close events (or null).
	 * @param customAddListener  Alternate callback to notify on playlist change (or null).
	 */
	public void setup(byte type, MediaItem item, AddToPlaylistFragment.PlaylistCallback customCallback, PlaylistAddListener customAddListener) {
		// Must run before the fragment is attached, because onAttach loads playlists filtered by
		// this media type. Until then mediaType is still 0.
		mediaType = type;
		playlistItem = item;
		callback = customCallback;
		resultListener = customAddListener;
	}

	/**
	 * Set listener for when the fragment has completed data population and is ready for user interaction.
	 *
	 * @param listener Listener.
	 */
	public void setReadyListener(AddToPlaylistFragment.ReadyListener listener) {
		readyListener = listener;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// load playlists
		context = activity;
		imageLoader = new ImageLoader(context);
		// Uses the mediaType given to setup; update() reloads this array when the type changes
		// later.
		playlists = PlaylistStore.loadAll(context, mediaType, true);
		appSettings = ((ExtendedApp) activity.getApplicationContext()).getScreenConfig(activity);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// setup view references
		rootView = inflater.inflate(R.layout.add_to_local_playlist_fragment, container, false);
		setupViews();

		return rootView;
	}

	/**
	 * Setup view elements, bind content, and listeners.
	 */
	private void setupViews() {

		// make sure activity and context references are available
		if (getActivity() == null || context == null) {
			// Without an activity or context nothing is bound, so the panels keep their layout
			// defaults and no listener is attached.
			return;
		}

		// consume touches on the root view
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming every touch keeps taps inside this panel from reaching views behind
				// it.
				return true;
			}
		});

		// retrieve the current fragment configuration
		final Resources res = getResources();
		final int[] screenSize = LayoutUtils.getScreenSize(context, getActivity().getWindowManager());

		// make sure the screen size is valid
		if (screenSize == null || screenSize.length != 2) {
			return;
		}

		// determine if landscape or portrait mode
		boolean landscapeMode = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		boolean isTablet = res.getBoolean(R.bool.isTablet);

		// calculate layout settings based on orientation
		int layoutWidth = (landscapeMode) ? Math.round(screenSize[0] * ((isTablet) ? 0.4f : 0.6f)) : ViewGroup.LayoutParams.MATCH_PARENT;
		int layoutHeight = (landscapeMode) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;

		// bind layout changes to the main layout
		rootView.setLayoutParams(new RelativeLayout.LayoutParams(layoutWidth, layoutHeight));

		// start on the new playlist panel when there are no playlists
		boolean noPlaylists = false;
		// With no playlists to pick from, the fragment opens straight on the new-playlist panel
		// and skips list population.
		if (playlists == null || playlists.length == 0) {
			noPlaylists = true;
		}

		// apply layout settings to the lists and auxiliary elements (texts, icons, etc.)
		final SupportRecyclerView existingList = (SupportRecyclerView) rootView.findViewById(R.id.add_to_local_playlist_existing_list);
		existingList.getLayoutParams().height = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
		final TextView newTypeSingularText = (TextView) rootView.findViewById(R.id.add_to_local_playlist_new_type_singular_text);

		final TextView newTypeMixedText = (TextView) rootView.findViewById(R.id.add_to_local_playlist_new_type_mixed_text);
		final TextView cancelCreateText = (TextView) rootView.findViewById(R.id.add_to_local_playlist_cancel_create_new);
		final TextView createNewText = (TextView) rootView.findViewById(R.id.add_to_local_playlist_new_add_button);
		final RelativeLayout newTypeSingular = (RelativeLayout) rootView.findViewById(R.id.add_to_local_playlist_new_type_singular);
		final RelativeLayout newTypeMixed = (RelativeLayout) rootView.findViewById(R.id.add_to_local_playlist_new_type_mixed);
		final EditText newPlaylistName = (EditText) rootView.findViewById(R.id.add_to_local_playlist_new_name_edittext);
		if (newPlaylistName != null) {
			newPlaylistName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

					// create the new playlist when done is pressed
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						createPlaylist();
					}

					// Returning false leaves the action unconsumed, so the editor's default done
					// handling still runs after the playlist is created.
					return false;
				}
			});
		}

		// attach a layout manager for list layout
		existingList.setLayoutManager(new LinearLayoutManager(context));

		// bind text captions based on type
		int resourceId = 0;
		// Media types 1 to 4 map to a caption. Any other type leaves the singular text as set in
		// the layout.
		if (mediaType == 1) {
			resourceId = R.string.home_item_music;
		} else if (mediaType == 2) {
			resourceId = R.string.video_ucf;
		} else if (mediaType == 3) {
			resourceId = R.string.home_item_vimeo;
		} else if (mediaType == 4) {
			resourceId = R.string.home_item_youtube;
		}
		if (resourceId != 0) {
			newTypeSingularText.setText(res.getString(R.string.name_playlist, res.getString(resourceId)));
		}
		newTypeMixedText.setText(res.getString(R.string.name_playlist, res.getString(R.string.mixed)));

		// determine what the default starting panel will be (new/edit or existing)
		switchPanel((noPlaylists) ? (byte) 1 : (byte) 0, false);

		// populate data into lists if appropriate
		if (!noPlaylists) {
			// When the list is populated, the ready callback fires from populateList after layout.
			// Otherwise it fires here straight away, so the host is told exactly once per setup.
			populateList();
		} else if (readyListener != null) {
			readyListener.onReady();
		}

		// bind listeners to action elements
		createNewText.setOnClickListener(createClickListener);
		newTypeSingular.setOnClickListener(singularClickListener);
		newTypeMixed.setOnClickListener(mixedClickListener);

		if (playlists != null && playlists.length > 0) {

			// only assign the cancel button when existing playlists are available
			cancelCreateText.setOnClickListener(cancelClickListener);

		} else {
			cancelCreateText.setVisibility(View.GONE);
		}

		/*
		Handle panel swipe on empty areas as a back gesture.
		 */
		final GestureDetectorCompat gestures = new GestureDetectorCompat(context, new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent motionEvent) {
				// Returning true claims the down event so the detector goes on to see the rest of
				// the gesture, including the fling.
				return true;
			}

			@Override
			public void onShowPress(MotionEvent motionEvent) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent motionEvent) {
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent motionEvent) {
			}

			@Override
			public boolean onFling(MotionEvent fromEvent, MotionEvent toEvent, float velocityX, float velocityY) {

				// A null event skips the vertical check and makes the next test throw; the catch
				// turns that into an ignored fling.
				try {

					// handle horizontal events only while ignoring vertical events
					if (fromEvent != null && toEvent != null && Math.abs(fromEvent.getY() - toEvent.getY()) > 200) {
						return false;
					}

					// handle a right swipe as an interpreted back gesture
					else if (toEvent.getX() - fromEvent.getX() > 200 && Math.abs(velocityX) > 200) {

						if (resultListener != null) {
							resultListener.onResult(null);
						}

					}

				} catch (Exception e) {
				}

				// Every path reports the fling as unhandled, so the touched view still gets its
				// own handling.
				return false;
			}
		});
		View.OnTouchListener touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The same detector serves both panels, so the swipe-back works on whichever one
				// is visible.
				return gestures.onTouchEvent(event);
			}
		};
		final NestedScrollView newPlaylistScroll = (NestedScrollView) rootView.findViewById(R.id.add_to_local_playlist_new_playlist);
		existingList.setOnTouchListener(touchListener);
		newPlaylistScroll.setOnTouchListener(touchListener);
	}

	/**
	 * Populate the existing list.
	 */
	private void populateList() {

		// bind existing playlists if available
		if (playlists != null && playlists.length > 0) {

			// populate a data model from the existing playlists (used for the list data)
			UnifiedListItem[] listData = new UnifiedListItem[playlists.length];
			// Playlist types 1 to 4 use the same numbering as the media types above, and 0 is
			// mixed. Any other type leaves the icon and color unset.
			for (int i = 0; i < playlists.length; i++) {
				listData[i] = new UnifiedListItem();
				listData[i].displayText = playlists[i].name;
				listData[i].secondary = context.getResources().getString(R.string.count_items, Integer.toString(playlists[i].itemCount));

				// assign display icon based on playlist
				if (playlists[i].type == 1) {
					listData[i].colorRef = 5;
					listData[i].drawableId = R.drawable.songs;
				} else if (playlists[i].type == 2) {
					listData[i].colorRef = 19;
					listData[i].drawableId = R.drawable.video_large_inverted;
				} else if (playlists[i].type == 3) {
					listData[i].colorRef = 19;
					listData[i].drawableId = R.drawable.vimeo;
				} else if (playlists[i].type == 4) {
					listData[i].colorRef = 0;
					listData[i].drawableId = R.drawable.youtube;
				} else if (playlists[i].type == 0) {
					listData[i].colorRef = 9;
					listData[i].drawableId = R.drawable.mixed;
				}
			}

			// create the adapter for the recycler view
			final SupportRecyclerView existingList = (SupportRecyclerView) rootView.findViewById(R.id.add_to_local_playlist_existing_list);
			if (adapter != null) {
				adapter.release();
			}
			adapter = new AddToPlaylistAdapter(context, listData, adapterListener, true);

			// listen for layout completion to notify that the fragment is ready
			ViewTreeObserver observer = existingList.getViewTreeObserver();
			// The listener removes itself after the first layout pass, so onReady fires only once
			// per population.
			if (observer.isAlive()) {
				observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {

						// notify the parent to animate in if possible
						if (readyListener != null) {
							readyListener.onReady();
						}

						// remove the listener from the tree observer
						ViewHelper.removeLayoutListener(existingList, this);

					}
				});
			} else if (readyListener != null) {
				// A dead observer would never report layout, so readiness is signalled immediately
				// instead.
				readyListener.onReady();
			}

			// apply vertical padding to the list
			final int padding = LayoutUtils.dpToPx(context, 8);
			existingList.setTopPadding(padding);
			existingList.setBottomPadding(padding);

			// attach a layout manager for list layout
			existingList.setLayoutManager(new LinearLayoutManager(context));
			existingList.setAdapter(adapter);

		}
	}

	/**
	 * Switch the currently visible panel view between new and existing playlist.
	 *
	 * @param targetState 0 for existing playlist panel and 1 for new playlist panel.
	 * @param animate     True if animate switching - else false.
	 */
	private void switchPanel(byte targetState, boolean animate) {

		// prevent switching to the existing panel when there are not playlists to display
		if (targetState == 0 && (playlists == null || playlists.length == 0)) {
			// An empty playlist set forces the new-playlist panel and skips the animation, since
			// there is no list to slide in.
			targetState = 1;
			animate = false;
		}

		// retrieve view references
		final NestedScrollView newPlaylist = (NestedScrollView) rootView.findViewById(R.id.add_to_local_playlist_new_playlist);
		final SupportRecyclerView existingList = (SupportRecyclerView) rootView.findViewById(R.id.add_to_local_playlist_existing_list);

		// apply panel switch based on target state - animating if needed
		if (targetState == 0) {
			if (animate) {
				// The new-playlist panel slides out to the right while the list comes in from the
				// left. Animations.x makes both views visible before moving them.
				Animations.x(newPlaylist, 0.0f, newPlaylist.getWidth(), null, appSettings.shortAnimTime, appSettings);
				Animations.x(existingList, -newPlaylist.getWidth(), 0.0f, null, appSettings.shortAnimTime, appSettings);
			} else {
				existingList.setVisibility(View.VISIBLE);
				newPlaylist.setVisibility(View.GONE);
			}
		} else {
			if (animate) {
				// The new-playlist panel enters from the right while the list slides out to the
				// left.
				Animations.x(newPlaylist, existingList.getWidth(), 0.0f, null, appSettings.shortAnimTime, appSettings);
				Animations.x(existingList, 0.0f, -existingList.getWidth(), null, appSettings.shortAnimTime, appSettings);
			} else {
				existingList.setVisibility(View.GONE);
				newPlaylist.setVisibility(View.VISIBLE);
			}
		}

		// change state to the new panel state
		panelState = targetState;

	}

	/**
	 * Select a playlist type to create.
	 *
	 * @param type Type to create (0 for singular, the same as the media type, 1 for mixed).
	 */
	private void selectType(byte type) {

		// switch the selected state and update UI accordingly
		selectedType = type;
		final ImageView singularIcon = (ImageView) rootView.findViewById(R.id.add_to_local_playlist_new_type_singular_icon);
		final ImageView mixedIcon = (ImageView) rootView.findViewById(R.id.add_to_local_playlist_new_type_mixed_icon);
		// Only one radio icon shows as selected; selectedType stays the source of truth.
		singularIcon.setImageResource((type == 0) ? R.drawable.radio_on_dark : R.drawable.radio_off_dark);
		mixedIcon.setImageResource((type == 1) ? R.drawable.radio_on_dark : R.drawable.radio_off_dark);

	}

	/**
	 * Update data with new parameters and redraw.
	 *
	 * @param type Type of media.
	 * @param item Item to add.
	 */
	public void update(byte type, MediaItem item) {
		// Rebinds the views for the new item. Listeners are attached again, and the ready callback
		// fires again.
		playlistItem = item;
		mediaType = type;
		if (context != null) {
			playlists = PlaylistStore.loadAll(context, mediaType, true);
		}
		setupViews();
	}

	/**
	 * Create a new playlist with the data from the UI.
	 */
	private void createPlaylist() {

		// construct a new playlist with the entered data
		final EditText newPlaylistName = (EditText) rootView.findViewById(R.id.add_to_local_playlist_new_name_edittext);
		String message = null;
		if (newPlaylistName != null && playlistItem != null && context != null) {

			// retrieve parameters for media add
			Resources res = context.getResources();
			String playlistName = newPlaylistName.getText().toString();
			// An empty name falls back to the default playlist name; a whitespace-only name is
			// kept as entered.
			if (playlistName.length() == 0) {
				playlistName = getResources().getString(R.string.new_playlist);
			}

			// select the correct type based on selected content (0 is mixed)
			byte itemType = (selectedType == 0) ? mediaType : (byte) 0;

			// create the playlist and add the selected item to it
			PlaylistStore.createWithEntry(context, playlistName, playlistItem, itemType);

			// construct message based on the added content
			if (playlistItem.displayName != null) {
				message = res.getString(R.string.resource_added_to_name, playlistItem.displayName, playlistName);
			}

		}

		// notify the listener if available - give priority to the sub result listener
		if (resultListener != null) {
			resultListener.onResult(message);
		} else if (callback != null) {
			callback.onPlaylistAdded(message);
		}

	}

	/**
	 * Add the currently selected item to an existing playlist.
	 *
	 * @param position Position of the playlist in data-model.
	 */
	private void addToExisting(int position) {

		// verify data model
		if (context == null || playlists == null || position < 0 || position >= playlists.length || playlistItem == null) {
			return;
		}

		// retrieve the selected playlist
		String message = null;
		// The playlist is loaded again by id. The entry is added only when that load succeeds and
		// both names are present; otherwise the message stays null and listeners still hear about
		// it.
		String playlistId = playlists[position].id;
		if (playlistId != null) {
			PlaylistStore.Playlist playlist = PlaylistStore.load(context, playlistId, false);
			if (playlist != null && playlistItem.displayName != null && playlist.name != null) {
				message = context.getResources().getString(R.string.resource_added_to_name, playlistItem.displayName, playlist.name);
				PlaylistStore.addEntry(context, playlist, playlistItem);
			}
		}

		// notify the listener if available - give priority to the sub result listener
		if (resultListener != null) {
			resultListener.onResult(message);
		} else if (callback != null) {
			callback.onPlaylistAdded(message);
		}

	}

	/**
	 * Listener to handle notification of when the playlist has been added to.
	 */
	public interface PlaylistAddListener {

		/**
		 * Playlist added callback.
		 *
		 * @param message Result to display.
		 */
		void onResult(String message);

	}

}
