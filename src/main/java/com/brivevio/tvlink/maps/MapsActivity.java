package com.brivevio.tvlink.maps;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.BaseActivity;
import com.brivevio.tvlink.connection.protocol.ControlSender;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.BackHandleEditText;
import com.brivevio.tvlink.ui.MaterialAdapter;
import com.brivevio.tvlink.ui.UnifiedListItem;
import com.brivevio.tvlink.ui.VerticalSeekBar;
import com.brivevio.tvlink.util.ViewHelper;

import org.json.JSONException;
import org.json.JSONObject;

// class that handles map layout and control
public class MapsActivity extends BaseActivity {

	private boolean sendInput = false;
	private boolean isForStreetView = false;
	private boolean isLayersOpen = false;
	private boolean layerTraffic = false;
	private boolean layerWeather = false;
	private boolean layerBicycling = false;
	private boolean layerClouds = false;
	private boolean selectionExpanded;
	private boolean streetViewEnabled = false;
	private boolean isLoading = false;
	private byte controlState = 0;
	private byte mainState = 0;
	private byte mapType;
	private byte layerState;
	private long lastScaleEndTime = 0;
	private boolean isScaling = false;
	private int zoom = 0;
	private ScaleGestureDetector scaleDetector;
	private MapPanController mapController;
	private MapPanController.AddressResult[] searchResults;
	private MaterialAdapter searchAdapter;

	// listener that handles maps events
	@Override
	public void onServiceEvent(int eventCode, Intent intent) {

		// 1071 means the map is ready. Taps are only forwarded once sendInput is true.
		if (eventCode == 1071) {

			// set boolean
			sendInput = true;

			// set app variables
			app.setMediaType((byte) 8);

			// hide loading view
			setLoadingVisible(false, true);

		} else if (eventCode == 1072) {

			// hide immediately
			setLoadingVisible(false, true);

			// switch to street view controls
			setControlState((byte) 1);

		} else if (eventCode == 1073) {

			// hide loading view
			setLoadingVisible(false, true);
			onStreetViewFailed();

		} else if (eventCode == 1074) {

			// hide loading view
			onSearchFailed();

		} else if (eventCode == 1075) {

			// hide loading view
			onSearchFailed();

		} else if (eventCode == 1076) {

			// show search results from data passed in intent
			showSearchResults(intent.getStringExtra("data"));

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// run super
		super.onCreate(savedInstanceState);

		// set layout
		setContentView(R.layout.maps);

		// init command sender
		commandSender = new ControlSender("MAPS", app);

		// check saved instance state
		if (savedInstanceState != null) {

			// get variables
			sendInput = savedInstanceState.getBoolean("send_input");
			// Restored before setUpControls runs, because that method reapplies controlState,
			// mainState and zoom to the views.
			isForStreetView = savedInstanceState.getBoolean("is_for_street_view");
			isLayersOpen = savedInstanceState.getBoolean("is_layers_open");
			layerTraffic = savedInstanceState.getBoolean("layer_traffic");
			layerWeather = savedInstanceState.getBoolean("layer_weather");
			layerBicycling = savedInstanceState.getBoolean("layer_bicycling");
			layerClouds = savedInstanceState.getBoolean("layer_clouds");
			controlState = savedInstanceState.getByte("current_control_state");
			mainState = savedInstanceState.getByte("current_main_state");
			mapType = savedInstanceState.getByte("current_map_type");
			layerState = savedInstanceState.getByte("current_layer_state");
			zoom = savedInstanceState.getInt("current_zoom");
			// Search results survive recreation through app rather than the bundle. They are
			// stored in onSaveInstanceState.
			searchResults = app.getMapsSearchResults();

		}

		// set up controller and views
		setUpControls();

		// check if maps were already built
		if (app.getMediaType() != 8) {

			// show loading
			setLoadingVisible(true, false);

			// create post object
			JSONObject postData = new JSONObject();

			// add post property
			try {

				// latitude
				postData.put("initLat", 0f);

				// longitude
				postData.put("initLng", 0f);

				// default zoom
				postData.put("initZoom", 0);

				// map type
				postData.put("initMapType", "default");

			} catch (JSONException e) {

				// failed to embed
			}

			// build maps
			commandSender.sendCommandWithParams("BUILD_MAPS", postData, "");

			// set maps flag
			app.setMediaType((byte) 8);

		} else {

			// hide loading view
			setLoadingVisible(false, false);

			// maps already built, so allow input; a recreated screen keeps its saved flag
			sendInput = savedInstanceState == null || sendInput;

		}

		// set detectors
		setUpTouchInput();

	}

	@Override
	public void onBackPressed() {

		// check if open
		if (isDrawerOpen()) {

			// close drawer
			closeDrawer();

		} else {

			// check main state
			if (mainState == 2) {

				// set main state
				setMainState((byte) 0);

			} else {

				// allow back normal handle
				super.onBackPressed();

			}

		}

	}

	@Override
	public void onResume() {

		// resume super
		super.onResume();

		// check if maps were already built
		if (app.getMediaType() == 8) {

			// hide loading view
			setLoadingVisible(false, false);

		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// run super
		super.onSaveInstanceState(savedInstanceState);

		// set variables
		savedInstanceState.putBoolean("send_input", sendInput);
		savedInstanceState.putBoolean("is_for_street_view", isForStreetView);
		savedInstanceState.putBoolean("is_layers_open", isLayersOpen);
		savedInstanceState.putBoolean("layer_traffic", layerTraffic);
		savedInstanceState.putBoolean("layer_weather", layerWeather);
		savedInstanceState.putBoolean("layer_bicycling", layerBicycling);
		savedInstanceState.putBoolean("layer_clouds", layerClouds);
		savedInstanceState.putBoolean("street_view_enabled", streetViewEnabled);
		savedInstanceState.putByte("current_control_state", controlState);
		savedInstanceState.putByte("current_main_state", mainState);
		savedInstanceState.putByte("current_map_type", mapType);
		savedInstanceState.putByte("current_layer_state", layerState);
		savedInstanceState.putInt("current_zoom", zoom);

		// save search results
		app.setMapsSearchResults(searchResults);

	}

	@Override
	public void onDestroy() {

		// run super
		super.onDestroy();

		// check adapter
		if (searchAdapter != null) {

			// shutdown
			searchAdapter.shutdown();

		}

	}

	private void onStreetViewFailed() {

		// hide loading view
		setLoadingVisible(false, true);

	}

	private void onSearchFailed() {

		// hide loading view
		setLoadingVisible(false, true);

	}

	private void setUpControls() {

		// get current reference
		mapController = new MapPanController(MapsActivity.this);
		mapController.setPanListener(mapGestureListener);

		// get seek bar
		if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {

			// set landscape listener
			VerticalSeekBar seekZoom = (VerticalSeekBar) findViewById(R.id.maps_zoom_bar);
			seekZoom.setOnSeekBarChangeListener(zoomChangeListener);
			// A zoom of 0 leaves the bar at its layout default instead of forcing it to 0.
			if (zoom > 0) {
				seekZoom.setProgress(zoom);
			}
		} else {
			SeekBar seekZoom = (SeekBar) findViewById(R.id.maps_zoom_bar);
			seekZoom.setOnSeekBarChangeListener(zoomChangeListener);
			if (zoom > 0) {
				seekZoom.setProgress(zoom);
			}
		}

		// set control state
		setControlState(controlState);

		// set main state
		setMainState(mainState);

		// show search results if in search state
		if (mainState == 2) {

			// show and load
			fillSearchGrid();

		}

		// init search
		initSearchBar(R.string.home_item_maps);
	}

	/**
	 * Raises the zoom bar by mSpan steps, capped at the bar maximum. Example: progress 18, max 20
	 * and span 3 give 20. There is no lower clamp, so mSpan is expected to be positive.
	 */
	private void zoomInBy(int mSpan) {

		// get seek bar
		SeekBar seekZoom = (SeekBar) findViewById(R.id.maps_zoom_bar);

		// max value
		int maxZoom = seekZoom.getMax();

		// add steps to progress
		int newProgress = seekZoom.getProgress() + mSpan;

		// check max
		newProgress = newProgress <= maxZoom ? newProgress : maxZoom;

		// set progress
		seekZoom.setProgress(newProgress);

		// wait for zoom update
		scheduleZoomUpdate();
	}

	/**
	 * Lowers the zoom bar by mSpan steps, floored at 0. Example: progress 2 and span 5 give 0.
	 */
	private void zoomOutBy(int mSpan) {

		// get seek bar
		SeekBar seekZoom = (SeekBar) findViewById(R.id.maps_zoom_bar);

		// get reduction from progress
		int newProgress = seekZoom.getProgress() - mSpan;

		// check if less than zero
		newProgress = newProgress < 0 ? 0 : newProgress;

		// set progress
		seekZoom.setProgress(newProgress);

		// wait for zoom update
		scheduleZoomUpdate();
	}

	private void scheduleZoomUpdate() {

		// schedule zoom update
		if (handler != null) {
			// The delay lets the bar settle before sendZoom reads and sends its
			// value.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					// send zoom to maps instance
					sendZoom();

				}
			}, zoomDelay);
		}
	}

	private long lastZoomSetTime = 0;
	private final int zoomDelay = 50;
	/**
	 * Throttles zoom commands to at most one every 250 ms. Inside that window a changed value is
	 * retried every zoomDelay (50 ms) until the window passes, so the last bar position is always
	 * sent. Example: a send at t=0 and a change at t=100 is retried at about 150, 200 and 250,
	 * then sent near 300. An unchanged value inside the window is dropped.
	 */
	private void sendZoom() {

		// get seek bar
		SeekBar seekZoom = (SeekBar) findViewById(R.id.maps_zoom_bar);

		// current value
		int newProgress = seekZoom.getProgress();

		// check if enough time passed since last update
		if ((System.currentTimeMillis() - lastZoomSetTime) > 250) {

			// set zoom
			zoom = newProgress;

			// set time
			lastZoomSetTime = System.currentTimeMillis();

			// send zoom
			commandSender.sendCommandWithParam("SET_ZOOM", Integer.toString(zoom));

		} else if (zoom != newProgress) {

			// wait for more updates
			scheduleZoomUpdate();

		}

	}

	// scale detector for cursor controller
	private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
		private float startSpanX;
		private float startSpanY;
		private float baseWidth;
		private float baseHeight;
		private final int threshold = 10;
		private int lastStep = 0;

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {

			// mark scaling
			isScaling = true;

			// set base
			startSpanX = detector.getCurrentSpanX();
			startSpanY = detector.getCurrentSpanY();
			// Steps are measured from the span at gesture start, so the counter restarts with each
			// new pinch.
			lastStep = 0;

			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {

			// set debouncer time
			lastScaleEndTime = System.currentTimeMillis();

			// reset current state
			isScaling = false;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			// get new distances
			float endSpanX = detector.getCurrentSpanX();
			float endSpanY = detector.getCurrentSpanY();

			// check width and height of container
			if (baseWidth == 0) {

				// get relative view
				RelativeLayout mouseContainer = (RelativeLayout) findViewById(R.id.maps_mouse);

				// set values
				baseWidth = mouseContainer.getWidth();
				baseHeight = mouseContainer.getHeight();

			}

			// check change in distance
			float changeX = Math.abs(endSpanX - startSpanX);
			float changeY = Math.abs(endSpanY - startSpanY);

			// check major gesture
			float diffSpan = changeX > changeY ? changeX : changeY;

			// get proportion
			float proportion = (changeX > changeY ? baseWidth : baseHeight);
			// Converts span change into whole zoom steps relative to the container size along the
			// major axis. Example: width 1000 px and a 250 px change give round(250 / 1000 * 10) =
			// 3 steps.
			int currentStep = Math.round(diffSpan / proportion * threshold);

			// check if different
			int movedDown = 0;
			int movedUp = 0;
			// Only the difference from the previous step is applied, so a gesture that moves 3
			// steps and then back 1 zooms by 3 and then by 1, not 3 + 2.
			if (currentStep != lastStep) {

				// compare to base and get move value
				if (currentStep > lastStep) {
					movedUp = currentStep - lastStep;
					lastStep = currentStep;
				} else {
					movedDown = lastStep - currentStep;
					lastStep = currentStep;
				}
			}

			// check whether the span shrank along the major axis
			boolean areCoordinatesReversed = false;
			if (changeX > changeY) {

				// horizontal gesture
				areCoordinatesReversed = endSpanX < startSpanX;

			} else {

				// vertical gesture
				areCoordinatesReversed = endSpanY < startSpanY;

			}

			// check move and call action
			if (movedUp > 0) {

				// zoom out when pinching in, else zoom in
				if (areCoordinatesReversed) {
					zoomOutBy(movedUp);
				} else {
					zoomInBy(movedUp);
				}
			} else if (movedDown > 0) {

				// zoom in when pinching in, else zoom out
				if (areCoordinatesReversed) {
					zoomInBy(movedDown);
				} else {
					zoomOutBy(movedDown);
				}
			}

			return true;
		}
	};

	// gets cursor movements and translates them
	private final View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// check if allowed to pass through first
			if (!isScaling && (System.currentTimeMillis() - lastScaleEndTime) > 128) {

				// check controller
				if (mapController != null) {
					mapController.onTouchEvent(event);
				}
			}

			// check scale detector
			return scaleDetector != null && scaleDetector.onTouchEvent(event);

		}
	};

	// set up the scale detector and touch listener
	private void setUpTouchInput() {

		// set scale detector listener
		scaleDetector = new ScaleGestureDetector(MapsActivity.this, scaleListener);

		// get view
		RelativeLayout mouseContainer = (RelativeLayout) findViewById(R.id.maps_mouse);
		// Skipped when the layout has no maps_mouse container, in which case the map gets no touch
		// input.
		if (mouseContainer != null) {
			mouseContainer.setOnTouchListener(touchListener);
		}

	}

	// hides or shows the close street view button
	private void setControlState(byte position) {

		// save current position
		controlState = position;
		// Control state 1 is street view. Any other value hides the close-street-view button.
		boolean isStreetView = position == 1;

		// update view
		int closeStreetViewStyle = isStreetView ? View.VISIBLE : View.GONE;
		((RelativeLayout) findViewById(R.id.maps_close_street_view)).setVisibility(closeStreetViewStyle);

	}

	private final AdapterView.OnItemClickListener searchItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position matches the index in searchResults because the list items are built in that
			// order.
			commandSender.sendCommandWithParam("SET_BY_SEARCH", Integer.toString(position));
			setMainState((byte) 0);
			onActivityCancelSearch(null);
		}
	};

	private void setMainState(byte position) {

		// save state
		mainState = position;
		GridView searchResults = (GridView) findViewById(R.id.maps_search_gridview);

		// check view
		int mainContainerVisibility = position != 2 ? View.VISIBLE : View.GONE;
		int searchContainerVisbility = position != 2 ? View.GONE : View.VISIBLE;

		// update view
		((RelativeLayout) findViewById(R.id.maps_main_container)).setVisibility(mainContainerVisibility);

		// update second container
		searchResults.setVisibility(searchContainerVisbility);

	}

	// fills the search grid with the current search results
	private void fillSearchGrid() {

		// check size
		if (searchResults != null && searchResults.length > 0) {

			// get list
			GridView moviesList = (GridView) findViewById(R.id.maps_search_gridview);

			// build list items from search results
			int size = searchResults.length;
			UnifiedListItem[] uPlaces = new UnifiedListItem[size];

			for (int i = 0; i < size; i++) {

				// create item
				UnifiedListItem nextItem = new UnifiedListItem();
				nextItem.drawableId = R.drawable.place_marker;
				// Gives values 0 to 18 inclusive. 0 and 18 come up about half as often as the
				// others because of rounding.
				nextItem.colorRef = (byte) Math.round((18 * Math.random()));
				nextItem.displayText = searchResults[i].street;
				nextItem.secondary = searchResults[i].locality;
				uPlaces[i] = nextItem;

			}

			// create options
			MaterialAdapter.MaterialOptions mOptions = new MaterialAdapter.MaterialOptions();
			mOptions.displayType = 3;
			mOptions.actionType = 0;
			mOptions.displayGroup = 1;
			mOptions.imageType = 2;

			// shutdown previous
			if (searchAdapter != null) {
				// The old adapter is shut down before it is replaced. onDestroy does the same for
				// the last one.
				searchAdapter.shutdown();
			}

			// get adapter
			searchAdapter = new MaterialAdapter(MapsActivity.this, uPlaces, mOptions, moviesList);

			// set adapter
			moviesList.setAdapter(searchAdapter);

			// set listener
			moviesList.setOnItemClickListener(searchItemClickListener);

		}

	}

	// shows search results passed from the maps instance
	private void showSearchResults(String placeMarkers) {

		// hide loading view
		setLoadingVisible(false, true);

		// parse search results
		searchResults = mapController.parseAddresses(placeMarkers);

		// fill search grid
		fillSearchGrid();

		// switch to search state
		setMainState((byte) 2);

	}

	// shows or hides the loading view
	private void setLoadingVisible(boolean visible, boolean usesAnimation) {

		// update view
		isLoading = visible;
		int showMessageStyle = isLoading ? View.VISIBLE : View.GONE;
		ProgressBar loadingFiles = (ProgressBar) findViewById(R.id.maps_loading);
		RelativeLayout movieContainer = (RelativeLayout) findViewById(R.id.maps_main_container);
		GridView searchContainer = (GridView) findViewById(R.id.maps_search_gridview);
		// Only the container for the current main state is swapped with the progress bar. The
		// other container keeps its visibility.
		if (mainState == 2) {

			// show search container
			searchContainer.setVisibility(isLoading ? View.GONE : View.VISIBLE);

		} else {

			// show main container
			movieContainer.setVisibility(isLoading ? View.GONE : View.VISIBLE);

		}
		loadingFiles.setVisibility(showMessageStyle);

		// update top buttons
		if (mainState == 0) {

			RelativeLayout topButtons = (RelativeLayout) findViewById(R.id.maps_top_buttons);
			ImageView selectionToggle = (ImageView) findViewById(R.id.maps_toggle_selection_icon);

			// get height
			topButtons.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			// Height is measured with an unspecified height, so a collapsed (0-height) bar still
			// reports its full content height.
			int heightTopButtons = topButtons.getMeasuredHeight();

			// update
			if (usesAnimation) {

				// animate
				Animations.height(topButtons,
						isLoading ? heightTopButtons : 0,
						isLoading ? 0 : heightTopButtons,
						null,
						uiTheme.shortAnimTime,
						!isLoading ? RelativeLayout.LayoutParams.WRAP_CONTENT : 0,
						uiTheme);

				// fade icon
				Animations.alpha(selectionToggle,
						isLoading ? 1 : 0,
						isLoading ? 0 : 1,
						null,
						uiTheme.shortAnimTime,
						uiTheme);

			} else {

				// just set
				topButtons.setVisibility(isLoading ? View.GONE : View.VISIBLE);
				selectionToggle.setVisibility(!isLoading ? View.VISIBLE : View.GONE);

			}
		}
	}

	// on methods as required by the xml click handlers
	public void onCloseStreetView(View view) {

		// update view
		setControlState((byte) 0);

		// update service
		commandSender.sendCommand("CLOSE_STREET_VIEW");

	}

	public void onPegMan(View view) {

		// check if normal view
		if (controlState == 0) {

			// check zoom
			if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
				SeekBar seekZoom = (VerticalSeekBar) findViewById(R.id.maps_zoom_bar);
				// Street view can only be toggled at zoom progress 5 or higher. Below that, the
				// peg man state is left as it is.
				streetViewEnabled = seekZoom.getProgress() >= 5;
			} else {
				SeekBar seekZoom = (SeekBar) findViewById(R.id.maps_zoom_bar);
				streetViewEnabled = seekZoom.getProgress() >= 5;
			}

			// check if enabled
			if (streetViewEnabled) {

				// check drop state
				if (isForStreetView) {

					// reset flag
					isForStreetView = false;

					// hide pegman
					commandSender.sendCommand("HIDE_PEG_MAN");

				} else {

					// show pegman
					commandSender.sendCommand("SHOW_PEG_MAN");

					// set values
					isForStreetView = true;

				}
			}
		}
	}

	private void setMapType(byte type) {

		// check value
		if (controlState != 1) {

			// defaults
			String sendString = null;

			// find type name
			if (type == 0) {

				// default
				sendString = "road";

			} else if (type == 1) {

				// satellite
				sendString = "satellite";

			} else if (type == 2) {

				// hybrid
				sendString = "hybrid";

			} else if (type == 3) {

				// terrain
				sendString = "terrain";

			}

			// check values
			if (sendString != null) {

				// get type
				mapType = type;

				// send
				commandSender.sendCommandWithParam("SET_MAP_TYPE", sendString);

			}

			// close drop selection
			onToggleSelection(null);
		}
	}

	public void onDisplayHybrid(View view) {

		// set hybrid
		setMapType((byte) 2);

	}

	public void onDisplayMap(View view) {

		// set road
		setMapType((byte) 0);

	}

	public void onDisplaySatellite(View view) {

		// set satellite
		setMapType((byte) 1);

	}

	public void onDisplayTerrain(View view) {

		// set terrain
		setMapType((byte) 3);

	}

	// displays menu selector
	public void onToggleSelection(View view) {

		// check flag
		if (!isLoading) {

			// get views
			Animations.flipRotate(findViewById(R.id.maps_toggle_selection_icon), uiTheme.shortAnimTime, uiTheme);
			LinearLayout mSelectionButtons = (LinearLayout) findViewById(R.id.maps_selection_container);

			// check current state and animate
			if (selectionExpanded) {

				// collapse
				Animations.height(mSelectionButtons, mSelectionButtons.getHeight(), 0, null, uiTheme.shortAnimTime, 0, uiTheme);

				// update flag
				selectionExpanded = false;

			} else {

				// get layout height
				mSelectionButtons.measure(RelativeLayout.LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

				// expand
				Animations.height(mSelectionButtons, 0, mSelectionButtons.getMeasuredHeight(), null, uiTheme.shortAnimTime, RelativeLayout.LayoutParams.WRAP_CONTENT, uiTheme);

				// update flag
				selectionExpanded = true;

			}
		}

	}

	/**
	 * Moves the bar by a single step, clamped to the range 0 to max, then sends through the
	 * throttled path.
	 */
	private void stepZoom(boolean newZoomIn) {

		// step the zoom bar for the current orientation
		if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			VerticalSeekBar seekZoom = (VerticalSeekBar) findViewById(R.id.maps_zoom_bar);
			int currentSeek = seekZoom.getProgress();
			if (newZoomIn) {
				if (currentSeek < seekZoom.getMax()) {
					currentSeek++;
				}
			} else {
				if (currentSeek > 0) {
					currentSeek--;
				}
			}
			seekZoom.setProgress(currentSeek);
		} else {
			SeekBar seekZoom = (SeekBar) findViewById(R.id.maps_zoom_bar);
			int currentSeek = seekZoom.getProgress();
			if (newZoomIn) {
				if (currentSeek < seekZoom.getMax()) {
					currentSeek++;
				}
			} else {
				if (currentSeek > 0) {
					currentSeek--;
				}
			}
			seekZoom.setProgress(currentSeek);
		}
		scheduleZoomUpdate();
	}

	// on zoom in
	public void handleZoomIn(View view) {

		// update zoom bar and send command
		stepZoom(true);

	}

	// on zoom out
	public void handleZoomOut(View view) {

		// update zoom bar and send command
		stepZoom(false);

	}

	// listener that handles seek bar events
	private final SeekBar.OnSeekBarChangeListener zoomChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		// Zoom is sent only when a drag ends, not on every progress change.
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

			// wait for more updates
			scheduleZoomUpdate();

		}
	};

	private final Handler handler = new Handler();

	// listener that returns gesture events from the controller class
	private final MapPanController.MapPanListener mapGestureListener = new MapPanController.MapPanListener() {
		@Override
		public void onPan(double x, double y) {

			// init coordinates
			JSONObject coordinates = new JSONObject();
			// Both branches negate y. For example, 3 becomes -3 and -2 becomes 2.
			double panY = y > 0 ? y * -1 : Math.abs(y);

			// add values
			try {
				coordinates.put("x", x);

				// in street view the y direction is reversed
				coordinates.put("y", controlState == 1 ? panY : y);
			} catch (JSONException e) {}

			// send flung values to server
			commandSender.sendCommandWithParams("SET_FLING", coordinates);

		}

		@Override
		public void onPosition(double x, double y) {

			// check for peg man
			if (isForStreetView) {

				// move pegman to location
				JSONObject newPosition = new JSONObject();
				try {
					newPosition.put("x", x);
					newPosition.put("y", y);
				} catch (JSONException e) {
				}

				// send command
				commandSender.sendCommandWithParams("MOVE_PEG_MAN", newPosition, "");

			}
		}

		@Override
		public void onTap() {

			// check bool
			if (sendInput) {

				// check if peg man is enabled
				if(isForStreetView) {

					// drop pegman
					commandSender.sendCommand("SET_PEG_MAN");

					// update status
					isForStreetView = false;

					// update display
					setLoadingVisible(true, true);

				} else {

					// submit tap command to server
					commandSender.sendCommand("HANDLE_CLICK");

				}
			}
		}
	};

	@Override
	public void onSearchSubmitted(String searchTerms) {

		// show loading for new data
		setLoadingVisible(true, true);

		// send search
		commandSender.sendCommandWithParam("DO_SEARCH", searchTerms);

	}

	@Override
	protected boolean handleSearchModeChange(byte type) {

		// check loading state
		if (!isLoading) {

			// set main state
			setMainState(type == 1 || type == 2 ? (byte) 2 : (byte) 0);

		}

		// Always returns false.
		return false;
	}

	@Override
	public String getScreenTitle() {
		return getResources().getString(R.string.home_item_maps);
	}

	@Override
	public int getIconRes() {
		return R.drawable.maps_large;
	}

	@Override
	protected boolean hasDrawer() {
		return true;
	}

	@Override
	protected boolean hasTransitions() {
		return false;
	}

	@Override
	protected boolean usesInlineSearch() {
		return true;
	}

	@Override
	protected int getNavColor() {

		// return color
		return ViewHelper.getColorCompat(getResources(), R.color.positive_green);

	}

	@Override
	protected void onSearchModeChanged(byte searchMode) {

		// get layouts and use actionbar
		BackHandleEditText inputSearch = (BackHandleEditText) findViewById(R.id.activity_search_term);
		RelativeLayout containedSearch = (RelativeLayout) findViewById(R.id.activity_search_container);
		ImageView mToggleSearch = (ImageView) findViewById(R.id.activity_search_toggle);

		// icons
		ImageView toggleQuality = (ImageView) findViewById(R.id.maps_toggle_selection_icon);

		// buttons container
		RelativeLayout mainButtonsContainer = (RelativeLayout) findViewById(R.id.maps_top_buttons);

		// get text views
		TextView searchText = (TextView) findViewById(R.id.activity_search_result_text);
		TextView headerText = (TextView) findViewById(R.id.maps_head_text);

		// check search mode
		boolean isToggle = searchMode == 1 || searchMode == 2;
		// Modes 1 and 2 slide the search bar in. Mode 1 shows the input and mode 2 shows the
		// result text. Any other mode slides it out.
		if (isToggle) {

			// check what to show
			inputSearch.setVisibility(searchMode == 1 ? View.VISIBLE : View.GONE);
			searchText.setVisibility(searchMode == 2 ? View.VISIBLE : View.GONE);
		}

		// get measured height
		containedSearch.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		float sHeight = containedSearch.getMeasuredHeight();
		float mSpace = dpToPx(16);

		// pass values to animations
		Animations.y(containedSearch, isToggle ? sHeight + mSpace : mSpace, isToggle ? mSpace : sHeight + mSpace, null, uiTheme.shortAnimTime, uiTheme);
		Animations.y(mToggleSearch, isToggle ? 0 : -sHeight, isToggle ? -sHeight : 0, null, uiTheme.shortAnimTime, uiTheme);
		Animations.y(mainButtonsContainer, isToggle ? mSpace : -sHeight, isToggle ? -sHeight : mSpace, null, uiTheme.shortAnimTime, uiTheme);
		Animations.y(toggleQuality, isToggle ? 0 : -sHeight, isToggle ? -sHeight : 0, null, uiTheme.shortAnimTime, uiTheme);
		Animations.y(headerText, isToggle ? 0 : -sHeight, isToggle ? -sHeight : 0, null, uiTheme.shortAnimTime, uiTheme);

		// update main state
		handleSearchModeChange(searchMode);
	}

	@Override
	protected byte getSectionId() {
		return 10;
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public boolean isActivityReady() {
		return false;
	}

	@Override
	public boolean hasPlaylist() {
		return false;
	}

	@Override
	protected boolean hasTransparentBars() {
		return false;
	}

	@Override
	public void applyLayout() {

		// get progress circle
		ProgressBar progressCircle = (ProgressBar) findViewById(R.id.maps_loading);
		// Skipped when the layout has no maps_loading view.
		if (progressCircle != null) {

			// update color
			ViewHelper.tintProgressBar(progressCircle, ViewHelper.getColorCompat(getResources(), R.color.primary_green));

		}

	}

	@Override
	public int getPrimaryColor() {

		// get color resource
		return ViewHelper.getColorCompat(getResources(), R.color.status_green);
	}

}
