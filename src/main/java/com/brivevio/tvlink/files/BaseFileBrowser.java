package com.brivevio.tvlink.files;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.BaseActivity;
import com.brivevio.tvlink.gallery.GalleryLoader;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.SlideInRecyclerView;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.util.TimeUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.videos.VideoQuery;

import java.util.ArrayList;
import java.util.Collections;

/**
 * An activity that shows a list of devices, then the folders of the chosen device, with a
 * breadcrumb trail that mirrors the path history. Subclasses supply the loading and playback.
 */
public abstract class BaseFileBrowser extends BaseActivity
{
	//trackers
	private boolean showLogout = false;
	
	//flag to track whether items are loading
	private boolean loading, loaderShown = false, secondaryLoaderShown = false, stateRestored = false;
	
	//navigation
	private boolean navigable = true;
	
	//display types
	private byte displayMode = 1, renderState = -1; //0 = devices list, 1 = folder items
	
	private boolean currentIsRoot = false;
	
	//search box
	private boolean searchBoxOpen = false;
	
	//holds filenames and other data for display
	private FileAdapter fileAdapter;
	private ArrayList<FileEntry> pathHistory = new ArrayList<>(); //no entries by default
	private FileEntry[] entries;
	private Device[] devices;
	private ImageLoader imageLoader;
	
	//trackers
	protected byte mediaType;
	
	protected String preferencePrefix = "abs";
	
	private int deviceIndex;
	
	/**
	 * Holds list of currently displayed breadcrumbs
	 */
	private ArrayList<BreadcrumbItem> breadcrumbs = new ArrayList<>();
	
	/**
	 * Runs when a bread crumb is clicked
	 */
	private final View.OnClickListener breadcrumbClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			openBreadcrumb((Integer) v.getTag());
		}
	};
	
	/**
	 * Current navigation header state: 0 = hidden, 1 = devices, 2 = current folder
	 */
	private byte navState = 0;
	
	/**
	 * Handles the back button press.
	 */
	@Override
	public void onBackPressed()
	{
		// The order matters. While a load is in progress (navigable false), back goes to the
		// default handling instead of navigating. After that it tries, in turn, the folder
		// listing, the parent folder, and then the device list.
		if(this.isDrawerOpen())
		{
			this.closeDrawer();
		}
		else if(!this.navigable)
		{
			super.onBackPressed();
		}
		else if(this.renderState == 2)
		{
			showEntries(true);
		}
		else if(this.pathHistory != null && this.pathHistory.size() > 0)
		{
			this.goUp();
		}
		else if(this.renderState != 0)
		{
			this.showDevices();
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	/**
	 * Runs when the activity object is created. Performs basic initialization such as configuring instance
	 * variables.
	 *
	 * @param savedInstanceState Saved instance state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.file_browser);
		
		//setup image loader
		this.imageLoader = new ImageLoader(this);
		
		if(savedInstanceState != null)
		{
			// Only primitives travel in the bundle. The device array and the path history come
			// from BrowserStateHolder; if it has nothing, the device list is shown instead.
			this.renderState = savedInstanceState.getByte("render_state");
			this.navState = savedInstanceState.getByte("current_nav_state");
			this.deviceIndex = savedInstanceState.getInt("device_index");
			this.currentIsRoot = savedInstanceState.getBoolean("current_is_root");
			this.searchBoxOpen = savedInstanceState.getBoolean("search_box_open");
			
			SavedState state = BrowserStateHolder.takeSaved();
			
			if(state != null)
			{
				this.devices = state.devices;
				this.pathHistory = state.entries;
				this.stateRestored = true;
			}
			else
			{
				this.stateRestored = false;
			}
		}
		else
		{
			this.stateRestored = false;
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if(this.imageLoader != null)
		{
			this.imageLoader.shutdown();
		}
		
		if(this.fileAdapter != null)
		{
			this.fileAdapter.release();
		}
		
		final SlideInRecyclerView list = (SlideInRecyclerView) findViewById(R.id.file_browser_recyclerview);
		if(list != null)
		{
			list.flush();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putByte("render_state", this.renderState);
		outState.putByte("current_nav_state", this.navState);
		outState.putInt("device_index", this.deviceIndex);
		outState.putBoolean("current_is_root", this.currentIsRoot);
		outState.putBoolean("search_box_open", this.searchBoxOpen);
		
		// The device array and the path history are handed to the holder, not the bundle, and are
		// read back in onCreate.
		final SavedState state = new SavedState();
		state.devices = this.devices;
		state.entries = this.pathHistory;
		BrowserStateHolder.store(state);
	}
	
	protected abstract void loadDevices();
	
	/**
	 * Apply main load options
	 *
	 * @param options Incoming load options
	 */
	protected void applyLoadOptions(LoadOptions options)
	{
		final int rid = this.getHeaderColorRes();
		final int description = this.getHeaderTextRes();
		
		final RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.activity_top_container);
		final TextView headerText = (TextView) findViewById(R.id.file_browser_head_text);
		
		
		final Resources resources = this.getResources();
		// A zero colour id falls back to black.
		headerLayout.setBackgroundColor(ViewHelper.getColorCompat(resources, rid == 0 ? R.color.primary_black : rid));
		headerText.setText(description != 0 ? resources.getString(description) : "");
		
		// Forcing makes the header match the restored navState without animation, even when the
		// value is unchanged.
		this.setNavState(this.navState, false, true);
		
		//general options
		this.applyDisplayOptions(options);
		
		if(this.stateRestored && this.pathHistory != null)
		{
			final int size = this.pathHistory.size();
			
			if(this.currentIsRoot || (this.pathHistory != null && size > 0))
			{
				// renderState was just reset to 0 in applyDisplayOptions, so the header icon and
				// name must be forced here or they would not be drawn.
				this.updateDeviceHeader(true);
				// A saved root view reopens the device at deviceIndex, so devices must hold that
				// index. Otherwise the crumbs are rebuilt from the whole history and the deepest
				// folder is reopened.
				if(this.currentIsRoot)
				{
					this.openDevice(this.devices[this.deviceIndex]);
				}
				else
				{
					// Crumbs must be added in history order, because each label is tagged with its
					// position at the moment it is added.
					for(int index = 0; index < size; ++index)
					{
						this.addBreadcrumb(this.pathHistory.get(index));
					}
					
					this.openFolder(this.pathHistory.get(size - 1), false);
				}
			}
			else
			{
				this.showDevices();
			}
		}
		else
		{
			this.showDevices();
		}
	}
	
	/**
	 * Apply loading view and display options
	 *
	 * @param options Incoming options
	 */
	private void applyDisplayOptions(LoadOptions options)
	{
		final PreferenceStore preferenceStore = new PreferenceStore(this);
		
		//update display view
		this.displayMode = (byte) preferenceStore.getInt(this.preferencePrefix + "_files_display_type", 1);
		this.updateDisplayToggle();
		
		//loader display
		this.loading = options.loading;
		this.showLogout = options.showLogout;
		
		final ImageView logout = (ImageView) findViewById(R.id.file_browser_logout);
		logout.setVisibility(this.showLogout ? View.VISIBLE : View.GONE);
		
		//update display status
		this.renderState = 0;
	}
	
	/**
	 * Returns the current devices
	 *
	 * @return Device[]
	 */
	protected Device[] getDevices()
	{
		return this.devices;
	}
	
	private void updateDeviceHeader(boolean forceShow)
	{
		// devices must not be null. An out-of-range deviceIndex leaves the header unchanged.
		if((this.renderState == 1 || forceShow) && this.deviceIndex >= 0 && this.deviceIndex < this.devices.length)
		{
			final ImageView deviceImage = (ImageView) findViewById(R.id.file_browser_device_icon);
			final TextView deviceName = (TextView) findViewById(R.id.file_browser_device_name);
			
			//load image icon
			if(this.devices[this.deviceIndex].imageUrl != null && this.devices[this.deviceIndex].imageUrl.length() > 0)
			{
				deviceName.setText(this.devices[this.deviceIndex].name);
				this.imageLoader.DisplayImage(this.devices[this.deviceIndex].imageUrl, deviceImage, true);
			}
			else
			{
				//check for a custom device icon
				final DeviceIcon customIcon = this.getCustomDeviceIcon();
				
				if(customIcon != null)
				{
					deviceImage.setImageResource(customIcon.iconRes);
					deviceName.setText(customIcon.label);
				}
				else
				{
					deviceImage.setImageResource(this.devices[this.deviceIndex].iconRes > 0 ? this.devices[this.deviceIndex].iconRes : this.getDefaultDeviceIcon());
					deviceName.setText(this.devices[this.deviceIndex].name);
				}
			}
		}
	}
	
	/**
	 * Add bread crumb view item
	 *
	 * @param entry Item to add
	 */
	private void addBreadcrumb(FileEntry entry)
	{
		final BreadcrumbItem item = new BreadcrumbItem();
		item.label = new TextView(this);
		item.entry = entry;
		
		item.label.setText(item.entry.name);
		// The tag is the crumb's index in breadcrumbs, read back as an Integer by the click
		// listener.
		item.label.setTag(this.breadcrumbs.size());
		item.label.setOnClickListener(this.breadcrumbClickListener);
		item.label.setClickable(true);
		
		//set text color
		item.label.setTextColor(ViewHelper.getColorCompat(this.getResources(), R.color.primary_white));
		
		final int textSize = this.navBarMode == 1 ? 20 : 18;
		item.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		item.label.setGravity(Gravity.CENTER_VERTICAL);
		
		//set label margins
		final int m = this.dpToPx(8);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(m, 0, m, 0);
		params.gravity = Gravity.CENTER_VERTICAL;
		item.label.setLayoutParams(params);
		
		
		//get instances
		final LinearLayout breadcrumbLayout = (LinearLayout) this.findViewById(R.id.file_browser_breadcrumb_container);
		
		//check existing count
		if(this.breadcrumbs.size() > 0)
		{
			item.arrow = new ImageView(this);
			item.arrow.setImageResource(R.drawable.play);
			
			final int s = this.dpToPx(12);
			final LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(s, s);
			arrowParams.gravity = Gravity.CENTER_VERTICAL;
			item.arrow.setLayoutParams(arrowParams);
			
			//add to view
			breadcrumbLayout.addView(item.arrow);
		}
		
		//add to view
		breadcrumbLayout.addView(item.label);
		
		//add to list
		this.breadcrumbs.add(item);
		this.updateDeviceHeader(false);
	}
	
	/**
	 * Remove the last breadcrumb
	 */
	private void removeLastBreadcrumb()
	{
		// The views are removed before the list entry, because removeBreadcrumbViews finds the crumb by
		// index. An empty list is left as is.
		final int size = this.breadcrumbs.size();
		if(size > 0)
		{
			//remove the last param
			this.removeBreadcrumbViews(size - 1);
			this.breadcrumbs.remove(size - 1);
		}
	}
	
	/**
	 * Remove breadcrumb item from view
	 *
	 * @param index Item index
	 */
	private void removeBreadcrumbViews(int index)
	{
		final int len = this.breadcrumbs.size();
		// Only the views are removed, and out-of-range indexes are ignored. Callers must also drop
		// the list entry.
		if(len > 0 && index >= 0 && index < len)
		{
			//get item
			final BreadcrumbItem item = this.breadcrumbs.get(index);
			
			//get linear layout instance
			final LinearLayout breadcrumbLayout = (LinearLayout) this.findViewById(R.id.file_browser_breadcrumb_container);
			if(breadcrumbLayout != null)
			{
				//remove label
				if(item.label != null)
				{
					try
					{
						breadcrumbLayout.removeView(item.label);
					}
					catch(Exception ignored)
					{
					}
				}
				
				//remove arrow
				if(item.arrow != null)
				{
					try
					{
						breadcrumbLayout.removeView(item.arrow);
					}
					catch(Exception ignored)
					{
					}
				}
			}
		}
	}
	
	/**
	 * Remove breadcrumb links and entries
	 */
	private void clearBreadcrumbs()
	{
		// The views are removed for every crumb, then the list is replaced as a whole.
		final int len = this.breadcrumbs.size();
		
		//unlink list items
		for(int index = 0; index < len; ++index)
		{
			this.removeBreadcrumbViews(index);
		}
		
		//reset collection
		this.breadcrumbs = new ArrayList<>();
	}
	
	/**
	 * Open folder at breadcrumb index
	 *
	 * @param index Clicked item index
	 */
	private void openBreadcrumb(int index)
	{
		final int size = this.breadcrumbs.size();
		
		// Clicking the last crumb, the current folder, does nothing. For example, with 4 crumbs
		// and a click on index 1, crumbs 2 and 3 lose their views, crumbs 0 and 1 are kept,
		// history becomes their two entries, and entry 1 is opened.
		if(index >= 0 && index < size - 1)
		{
			final BreadcrumbItem entry = this.breadcrumbs.get(index);
			
			// After the increment, index is the number of crumbs kept, not a position.
			index++;
			final int len = index;
			
			//remove bread crumbs
			for(int i = index; i < size; ++i)
			{
				this.removeBreadcrumbViews(i);
			}
			
			//create replacement list of breadcrumbs
			final BreadcrumbItem[] order = new BreadcrumbItem[index];
			for(int i = 0; i < index; ++i)
			{
				order[i] = this.breadcrumbs.get(i);
			}
			this.breadcrumbs = new ArrayList<>();
			Collections.addAll(this.breadcrumbs, order);
			
			this.pathHistory = new ArrayList<>();
			for(int i = 0; i < len; ++i)
			{
				this.pathHistory.add(this.breadcrumbs.get(i).entry);
			}
			
			// In simple navigation the subclass receives the kept crumbs instead of this class
			// opening the folder.
			if(this.restoresBreadcrumbsItself())
			{
				this.restoreBreadcrumbs(order);
			}
			else
			{
				this.openFolder(entry.entry, false);
			}
		}
	}
	
	protected abstract boolean restoresBreadcrumbsItself();
	
	protected abstract boolean isDirectBackNavigation();
	
	/**
	 * Open device list
	 */
	private void showDevices()
	{
		//show loader
		if(this.loading)
		{
			this.setMainLoaderVisible(true);
		}
		
		// Navigation stays locked until setDevices runs.
		this.navigable = false;
		
		this.setNavState((byte) 0, true, false);
		this.loadDevices();
	}
	
	/**
	 * Update navigation state
	 *
	 * @param state    New state
	 * @param animated Animate current view to new position
	 * @param force    Force view state
	 */
	private void setNavState(byte state, boolean animated, boolean force)
	{
		final RelativeLayout header = (RelativeLayout) this.findViewById(R.id.activity_action_container);
		final RelativeLayout devices = (RelativeLayout) this.findViewById(R.id.file_browser_devices_container);
		final HorizontalScrollView folder = (HorizontalScrollView) this.findViewById(R.id.file_browser_nav);
		
		//if states match, then leave it
		if(this.navState != state || force)
		{
			if(force)
			{
				animated = false;
			}
			
			if(state != 0)
			{
				//show the header
				if(animated)
				{
					//measure header
					header.measure(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					final int height = header.getMeasuredHeight();
					
					if(this.navState == 0)
					{
						Animations.height(header, 0, height, null, this.uiTheme.shortAnimTime, ViewGroup.LayoutParams.WRAP_CONTENT, this.uiTheme);
					}
					else
					{
						Animations.y(devices, state == 1 ? -height : 0, state == 1 ? 0 : -height, null, this.uiTheme.shortAnimTime, this.uiTheme);
						Animations.y(folder, state == 2 ? height : 0, state == 2 ? 0 : height, null, this.uiTheme.shortAnimTime, this.uiTheme);
					}
				}
				else
				{
					header.setVisibility(View.VISIBLE);
					
					//update values
					devices.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
					folder.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
				}
			}
			else
			{
				if(animated)
				{
					Animations.height(header, header.getHeight(), 0, null, this.uiTheme.shortAnimTime, 0, this.uiTheme);
				}
				else
				{
					header.setVisibility(View.GONE);
				}
			}
			// The state is recorded at once, even while an animation is still running.
			this.navState = state;
		}
	}
	
	/**
	 * Display a device item in the panel
	 *
	 * @param device Item to display
	 */
	private void openDevice(Device device)
	{
		if(this.loading)
		{
			//show progress bar
			this.setSecondaryLoaderVisible(true);
		}
		
		this.setNavState((byte) 1, true, false);
		// Navigation stays locked until the subclass delivers the device's entries.
		this.navigable = false;
		this.openDeviceAt(device, this.deviceIndex, false);
	}
	
	protected abstract void openDeviceAt(Device device, int index, boolean callMethod);
	
	/**
	 * Display a folder item in the panel
	 *
	 * @param entry Item to display
	 */
	private void openFolder(FileEntry entry, boolean scroll)
	{
		if(this.loading)
		{
			//show progress bar
			this.setSecondaryLoaderVisible(true);
		}
		
		this.setNavState((byte) 2, true, false);
		this.navigable = false;
		
		this.openFileOrFolder(entry, scroll);
	}
	
	/**
	 * Go back a folder from remote device
	 */
	private void goUp()
	{
		final int total = this.pathHistory.size();
		
		// The secondary loader shows until one of the show methods or onDeviceLoadFailed hides it.
		this.setSecondaryLoaderVisible(true);
		
		this.navigable = false;
		// With history [A, B, C], total is 3: C is dropped along with its crumb, and B at index 1
		// is reopened. With a single entry, the crumbs and history are cleared and the device root
		// is reloaded with callMethod true. Callers must ensure history is not empty.
		if(total > 1)
		{
			this.pathHistory.remove(total - 1);
			
			//update bar
			this.removeLastBreadcrumb();
			
			if(this.isDirectBackNavigation())
			{
				this.openParentFolder(this.pathHistory.get(total - 2));
			}
			else
			{
				this.openFileOrFolder(this.pathHistory.get(total - 2), false);
			}
		}
		else
		{
			//return to main device root
			this.clearBreadcrumbs();
			this.pathHistory = new ArrayList<>();
			this.setNavState((byte) 1, true, false);
			this.openDeviceAt(this.devices[this.deviceIndex], this.deviceIndex, true);
		}
	}
	
	/**
	 * Collects the files of the selected file's type and passes them on for viewing
	 *
	 * @param index File index in list
	 */
	private void openTappedFile(int index)
	{
		// index must be a valid entry with a non-null location. Only non-folder entries of the
		// tapped entry's type are collected. Types 0, 1 and 2 go to the music, video and gallery
		// lists; any other type is ignored.
		final int size = this.entries.length;
		final String path = this.entries[index].location;
		
		//check for a known type
		if(size > 0 && this.entries[index].type >= 0)
		{
			//get media type
			final byte type = this.entries[index].type;
			
			if(type == 0)
			{
				//create new array list
				final ArrayList<MediaQuery.MediaItem> tempItems = new ArrayList<>();
				int selectedItem = 0;
				
				for(int i = 0; i < size; ++i)
				{
					//skip folders and other types
					if(!this.entries[i].isFolder && this.entries[i].type == type)
					{
						//check for selected item
						selectedItem = (path.equals(this.entries[i].location)) ? tempItems.size() : selectedItem;
						
						//create music item
						MediaQuery.MediaItem item = new MediaQuery.MediaItem();
						item.label = this.entries[i].key;
						item.albumName = this.entries[i].extra;
						item.artistName = this.entries[i].album;
						// For music rows, size is read as seconds. Video rows pass it unformatted.
						item.duration = TimeUtils.formatSeconds(this.entries[i].size);
						item.path = this.entries[i].location;
						item.artwork = this.entries[i].imageUrl;
						item.title = this.entries[i].name;
						item.sourceType = this.mediaType;
						
						tempItems.add(item);
					}
				}
				
				//size new list
				final int songCount = tempItems.size();
				final MediaQuery.MediaItem[] songItems = new MediaQuery.MediaItem[songCount];
				
				//copy items over to correct size
				for(int i = 0; i < songCount; ++i)
				{
					songItems[i] = tempItems.get(i);
				}
				
				//send to music list for viewing
				this.showMusicList(songItems, selectedItem);
			}
			else if(type == 2)
			{
				//create new array list
				final ArrayList<GalleryLoader.ImageItem> tempItems = new ArrayList<>();
				int selectedItem = 0;
				
				for(int i = 0; i < size; ++i)
				{
					if(!this.entries[i].isFolder && this.entries[i].type == type)
					{
						//check for selected item
						selectedItem = (path.equals(this.entries[i].location)) ? tempItems.size() : selectedItem;
						
						//setup object
						GalleryLoader.ImageItem item = new GalleryLoader.ImageItem();
						item.thumbnailPath = this.entries[i].imageUrl;
						item.path = this.entries[i].location;
						
						//add to array list
						tempItems.add(item);
					}
				}
				
				//size new list
				final int songCount = tempItems.size();
				final GalleryLoader.ImageItem[] songItems = new GalleryLoader.ImageItem[songCount];
				
				//copy items over to correct size
				for(int i = 0; i < songCount; ++i)
				{
					songItems[i] = tempItems.get(i);
				}
				
				//send to gallery for viewing
				this.showGalleryList(songItems, selectedItem);
			}
			else if(type == 1)
			{
				//create new array list
				final ArrayList<VideoQuery.VideoItem> tempItems = new ArrayList<>();
				int selectedItem = 0;
				
				for(int i = 0; i < size; ++i)
				{
					if(!this.entries[i].isFolder && this.entries[i].type == type)
					{
						//check for selected item
						selectedItem = (path.equals(this.entries[i].location)) ? tempItems.size() : selectedItem;
						
						//create object
						VideoQuery.VideoItem item = new VideoQuery.VideoItem();
						item.label = this.entries[i].key;
						item.thumbnailPath = this.entries[i].imageUrl;
						item.path = this.entries[i].location;
						item.mediaType = this.mediaType;
						item.fileName = this.entries[i].name;
						item.duration = this.entries[i].size;
						
						//add new object to list
						tempItems.add(item);
					}
				}
				
				//size new list
				final int songCount = tempItems.size();
				final VideoQuery.VideoItem[] songItems = new VideoQuery.VideoItem[songCount];
				
				//copy items over to correct size
				for(int i = 0; i < songCount; ++i)
				{
					songItems[i] = tempItems.get(i);
				}
				
				//send to video list for viewing
				this.showVideoList(songItems, selectedItem);
			}
		}
	}
	
	protected abstract void showMusicList(MediaQuery.MediaItem[] items, int selectedItem);
	
	protected abstract void showGalleryList(GalleryLoader.ImageItem[] items, int selectedItem);
	
	protected abstract void showVideoList(VideoQuery.VideoItem[] items, int selected);
	
	protected void setDevices(Device[] devices, Device restoreDevice)
	{
		boolean show = true;
		// Navigation is re-enabled here and the main loader is hidden, ending the lock set by
		// showDevices.
		this.navigable = true;
		
		//add devices
		this.devices = devices;
		
		//turn off loader if items are loading
		this.setMainLoaderVisible(false);
		
		//check for a device to restore
		if(restoreDevice != null && devices != null && devices.length > 0)
		{
			final int length = devices.length;
			int index = -1;
			
			//check each device index
			for(int i = 0; i < length; ++i)
			{
				// Device does not override equals, so this matches by reference. The loop keeps
				// the last match, which becomes the device index that openDevice passes on.
				if(devices[i] != null && devices[i].equals(restoreDevice))
				{
					index = i;
				}
			}
			
			//check for index to device exists
			if(index >= 0)
			{
				this.deviceIndex = index;
				this.openDevice(restoreDevice);
				show = false;
			}
		}
		
		//show layout
		if(show)
		{
			this.showDeviceList();
		}
	}
	
	/**
	 * Shows the root entries of a device.
	 *
	 * @param network     Entries to display
	 * @param position    Index of the device
	 * @param fromRestore Passed on to the list update
	 */
	protected void showDeviceEntries(FileEntry[] network, int position, boolean fromRestore)
	{
		this.navigable = true;
		this.entries = network;
		this.currentIsRoot = true;
		this.deviceIndex = position;
		this.setSecondaryLoaderVisible(false);
		this.showEntries(fromRestore);
		// This must come after showEntries, which sets renderState to 1 when entries are
		// present; updateDeviceHeader only draws the header in that state.
		this.updateDeviceHeader(false);
	}
	
	protected void onDeviceLoadFailed()
	{
		this.navigable = true;
		this.setSecondaryLoaderVisible(false);
	}
	
	/**
	 * Shows the entries of a subfolder.
	 *
	 * @param network      Entries to display
	 * @param entry        The folder being displayed
	 * @param addToHistory Add the folder to the path history and breadcrumbs
	 */
	protected void showSubfolder(FileEntry[] network, FileEntry entry, boolean addToHistory)
	{
		// addToHistory is false when the folder is already the last history entry. In that case
		// the saved list position is restored instead of starting at the top.
		this.navigable = true;
		this.entries = network;
		this.currentIsRoot = false;
		
		if(addToHistory)
		{
			this.pathHistory.add(entry);
			this.addBreadcrumb(entry);
		}
		
		//overwrite reference list
		this.setSecondaryLoaderVisible(false);
		this.showEntries(!addToHistory);
	}
	
	protected abstract void restoreBreadcrumbs(BreadcrumbItem[] entries);
	
	/**
	 * Re-enables navigation and hides the secondary loader.
	 */
	protected void onFolderLoadFailed()
	{
		this.navigable = true;
		this.setSecondaryLoaderVisible(false);
	}
	
	/**
	 * Updates the image of the entry with the given key.
	 *
	 * @param key Key of the entry to update
	 * @param imageUrl New image value
	 */
	protected void updateEntryImage(String key, String imageUrl)
	{
		if(this.fileAdapter != null)
		{
			//run through list
			final int len = this.entries.length;
			int pos = -1;
			for(int index = 0; index < len; ++index)
			{
				// Matching is on key, not location, and only the first match is updated. entries
				// must be set whenever an adapter exists. An adapter failure is ignored, so the
				// entry field still keeps the new value.
				if(this.entries[index].key.equals(key))
				{
					pos = index;
					break;
				}
			}
			
			//check for index match
			if(pos >= 0)
			{
				//update entry image
				this.entries[pos].imageUrl = imageUrl;
				
				try
				{
					this.fileAdapter.setItemImage(pos, imageUrl);
				}
				catch(Exception ignored)
				{
				}
			}
		}
	}
	
	/**
	 * Shows (true) or hides (false) the main loader in place of the list.
	 *
	 * @param displayLoader Display loader(true) progress bar or remove(false)
	 */
	private void setMainLoaderVisible(boolean displayLoader)
	{
		// This does nothing unless the load options asked for a loader. loaderShown makes repeated
		// calls harmless.
		if(this.loading)
		{
			final SlideInRecyclerView recyclerView = (SlideInRecyclerView) findViewById(R.id.file_browser_recyclerview);
			final ProgressBar loader = (ProgressBar) findViewById(R.id.file_browser_loading);
			
			if(displayLoader)
			{
				if(!this.loaderShown)
				{
					recyclerView.setVisibility(View.GONE);
					loader.setVisibility(View.VISIBLE);
					this.loaderShown = true;
				}
			}
			else
			{
				if(this.loaderShown)
				{
					loader.setVisibility(View.GONE);
					recyclerView.setVisibility(View.VISIBLE);
					this.loaderShown = false;
				}
			}
		}
	}
	
	/**
	 * Fades the secondary loader in or out
	 */
	private void setSecondaryLoaderVisible(boolean show)
	{
		final ProgressBar loader = (ProgressBar) findViewById(R.id.file_browser_secondary_loading);
		
		//apply loading animation
		if(this.secondaryLoaderShown != show)
		{
			final float startAlpha = show ? 0 : 1;
			final float endAlpha = show ? 1 : 0;
			
			Animations.alpha(loader, startAlpha, endAlpha, null, this.uiTheme.shortAnimTime, this.uiTheme);
			
			this.secondaryLoaderShown = show;
		}
	}
	
	/**
	 * Refresh the current view
	 */
	private void refreshView()
	{
		//notify update
		if(this.renderState == 0)
		{
			//return to device list
			this.showDeviceList();
		}
		else if(this.renderState == 2)
		{
			this.onRefreshEmpty();
		}
		else
		{
			//update current content display
			this.showEntries(false);
		}
	}
	
	private void onRefreshEmpty()
	{
	}
	
	protected abstract byte getDeviceRecordType();
	
	protected abstract int getHeaderTextRes();
	
	protected abstract int getDefaultDeviceIcon();
	
	private void onItemAction(FileEntry item, int position, boolean add)
	{
		//reset flag
		int mediaType = -1;
		
		//check position index
		if(this.renderState == 0)
		{
			if(this.devices != null && position >= 0 && position < this.devices.length)
			{
				this.setDeviceFavourite(this.devices[position], add);
			}
		}
		else
		{
			//map entry type to player type
			if(item.type == 0)
			{
				mediaType = 2;
			}
			else if(item.type == 1)
			{
				mediaType = 0;
			}
			else if(item.type == 2)
			{
				mediaType = 21;
			}
			
			if(mediaType >= 0)
			{
				this.setFileFavourite(item, add);
			}
		}
	}
	
	protected abstract void setDeviceFavourite(Device device, boolean add);
	
	protected abstract void setFileFavourite(FileEntry item, boolean add);
	
	/**
	 * Adds the entry to the queue under its player media type
	 */
	private void addEntryToQueue(FileEntry item)
	{
		int mediaType = -1;
		
		//map entry type to player type
		if(item.type == 0)
		{
			mediaType = 2;
		}
		else if(item.type == 1)
		{
			mediaType = 0;
		}
		else if(item.type == 2)
		{
			mediaType = 21;
		}
		
		//check media type
		if(mediaType >= 0)
		{
			this.addFileToQueue((byte) mediaType, item);
		}
	}
	
	protected abstract void addFileToQueue(byte mediaType, FileEntry item);
	
	/**
	 * Adds the entry to a playlist
	 */
	private void addEntryToPlaylist(FileEntry item)
	{
		int mediaType = -1;
		
		//map entry type to player type
		if(item.type == 0)
		{
			mediaType = 2;
		}
		else if(item.type == 1)
		{
			mediaType = 0;
		}
		else if(item.type == 2)
		{
			mediaType = 21;
		}
		
		//check media type
		if(mediaType >= 0)
		{
			this.addFileToPlaylist((byte) mediaType, item);
		}
	}
	
	protected abstract void addFileToPlaylist(byte mediaType, FileEntry item);
	
	/**
	 * Updates the list with the current entries
	 */
	private void showEntries(boolean restoreState)
	{
		// When entries is null, nothing changes, including renderState.
		if(this.entries != null)
		{
			//get current orientation
			final boolean landscape = this.getOrientation() == Configuration.ORIENTATION_LANDSCAPE;
			
			//update track
			this.renderState = 1;
			
			//get list
			final SlideInRecyclerView recyclerView = (SlideInRecyclerView) findViewById(R.id.file_browser_recyclerview);
			
			//release old adapter
			if(this.fileAdapter != null)
			{
				this.fileAdapter.release();
			}
			
			//check directories only
			boolean directoriesOnly = true;
			final int listLength = this.entries.length;
			for(int listIndex = 0; listIndex < listLength; ++listIndex)
			{
				if(!this.entries[listIndex].isFolder)
				{
					directoriesOnly = false;
					break;
				}
			}
			
			final byte recordType = this.getFileRecordType();
			
			//item display type
			final byte displayModel = (byte) (this.displayMode == 2 && !directoriesOnly ? 0 : 1);
			
			//check column count
			final int columns = this.displayMode == 2 && !directoriesOnly ? (landscape ? 3 : 2) : (landscape ? 2 : 1);
			
			//get horizontal layout padding
			final int vPadding = this.dpToPx(8);
			
			//get horizontal padding
			final int hPadding = vPadding * 2;
			final int horizontalPadding = (columns - 1) * vPadding;
			
			//calculate column width
			final int[] screen = LayoutUtils.getScreenSize(this, this.getWindowManager());
			if(screen != null && screen.length == 2)
			{
				// Column width is the screen width minus both outer paddings and the gaps between
				// columns, split evenly. For example, at a density where 8dp is 16px, a 1080px
				// portrait grid has 2 columns: (1080 - 32 - 16) / 2 = 516px.
				final int width = Math.round((float) (screen[0] - hPadding - horizontalPadding) / columns);
				
				//instantiate new object
				this.fileAdapter = new FileAdapter(this, this.entries, recordType, displayModel, width, this.adapterListener, columns, this.hasItemActions());
				
				//set container padding
				recyclerView.setTopPadding(vPadding);
				
				//set adapter
				recyclerView.swapAdapter(this.fileAdapter, (columns > 1) ? new GridLayoutManager(this, columns) : new LinearLayoutManager(this), null, restoreState, 0, 0);
			}
		}
	}
	
	/**
	 * Show the available devices
	 */
	private void showDeviceList()
	{
		//check devices
		if(this.devices != null)
		{
			//update flag
			this.renderState = 0;
			
			final int size = this.devices.length;
			final FileEntry[] files = new FileEntry[size];
			
			//generate list of files
			for(int index = 0; index < size; ++index)
			{
				//add file
				files[index] = new FileEntry();
				
				//set image
				if(this.devices[index].imageUrl != null && this.devices[index].imageUrl.length() > 0)
				{
					files[index].imageUrl = this.devices[index].imageUrl;
				}
				else if(this.devices[index].iconRes != 0)
				{
					files[index].iconRes = this.devices[index].iconRes;
				}
				
				//other values
				files[index].name = this.devices[index].name;
				files[index].key = this.devices[index].path;
				files[index].location = this.devices[index].path;
			}
			
			//get grid view
			final SlideInRecyclerView recyclerView = (SlideInRecyclerView) findViewById(R.id.file_browser_recyclerview);
			
			//release old adapter
			if(this.fileAdapter != null)
			{
				this.fileAdapter.release();
			}
			
			//get horizontal layout padding
			int columns = 1;
			final int vPadding = this.dpToPx(8);
			
			//get horizontal padding
			final int hPadding = vPadding * 2;
			final int horizontalPadding = (columns - 1) * vPadding;
			
			//calculate column width
			final int[] screen = LayoutUtils.getScreenSize(this, this.getWindowManager());
			if(screen != null && screen.length == 2)
			{
				final int width = Math.round((float) (screen[0] - hPadding - horizontalPadding) / columns);
				
				//setup adapter
				this.fileAdapter = new FileAdapter(this, files, this.getDeviceRecordType(), (byte) 2, width, this.adapterListener, columns, this.hasItemActions());
				
				//set container padding
				recyclerView.setTopPadding(vPadding);
				
				//set adapter
				recyclerView.swapAdapter(this.fileAdapter, new LinearLayoutManager(this), null, false, 0, 0);
			}
		}
	}
	
	/**
	 * Callback interface for file adapter
	 */
	private final FileAdapter.ItemListener adapterListener = new FileAdapter.ItemListener()
	{
		@Override
		public void onItemTapped(int position)
		{
			BaseFileBrowser.this.onItemSelected(position);
		}
		
		@Override
		public void onAddFavourite(final FileEntry item, int position)
		{
			BaseFileBrowser.this.onItemAction(item, position, true);
		}
		
		@Override
		public void onRemoveFavourite(FileEntry item, int position)
		{
			BaseFileBrowser.this.onItemAction(item, position, false);
		}
		
		@Override
		public void onAddToQueue(FileEntry item)
		{
			BaseFileBrowser.this.addEntryToQueue(item);
		}
		
		@Override
		public void onAddToPlaylist(final FileEntry item)
		{
			BaseFileBrowser.this.addEntryToPlaylist(item);
		}
	};
	
	/**
	 * Handle item selection event
	 */
	private void onItemSelected(int position)
	{
		//check position index
		if(this.renderState == 0)
		{
			//open device item
			if(position >= 0 && position < this.devices.length)
			{
				// The index is stored first because openDevice passes this field, not the tapped
				// position, to openDeviceAt.
				this.deviceIndex = position;
				this.openDevice(this.devices[position]);
			}
		}
		else
		{
			if(position >= 0 && position < this.entries.length)
			{
				if(this.entries[position].isFolder)
				{
					this.openFolder(this.entries[position], true);
				}
				else
				{
					this.openTappedFile(position);
				}
			}
		}
	}
	
	/**
	 * Applies view padding depending on state of action bar
	 */
	@Override
	public void onBottomBarVisibilityChanged(boolean showActionBar, boolean unused)
	{
		//get layout reference
		final SlideInRecyclerView recyclerView = (SlideInRecyclerView) findViewById(R.id.file_browser_recyclerview);
		
		//check current state and display status
		final int padding = showActionBar && !unused ? this.dpToPx(56) : this.dpToPx(0);
		
		//check current padding
		if(recyclerView.getPaddingBottom() != padding)
		{
			//apply padding
			recyclerView.setBottomPadding(padding);
		}
	}
	
	/**
	 * Apply image tint to loader icons
	 */
	@Override
	public void applyLayout()
	{
		final ProgressBar loader = (ProgressBar) findViewById(R.id.file_browser_loading);
		final ProgressBar secondary = (ProgressBar) findViewById(R.id.file_browser_secondary_loading);
		// The secondary loader is tinted only when the main loader is found.
		if(loader != null)
		{
			final Resources resources = this.getResources();
			
			//set tints
			ViewHelper.tintProgressBar(loader, ViewHelper.getColorCompat(resources, this.getHeaderColorRes()));
			ViewHelper.tintProgressBar(secondary, ViewHelper.getColorCompat(resources, R.color.primary_white));
		}
	}
	
	protected abstract int getHeaderColorRes();
	
	@Override
	protected boolean hasDrawer()
	{
		return true;
	}
	
	protected abstract boolean hasItemActions();
	
	protected abstract DeviceIcon getCustomDeviceIcon();
	
	protected abstract byte getFileRecordType();
	
	protected abstract void openParentFolder(FileEntry entry);
	
	protected abstract void openFileOrFolder(FileEntry entry, boolean fromRestore);
	
	/**
	 * Get current controller section ID.
	 */
	@Override
	protected byte getSectionId()
	{
		return 9;
	}
	
	/**
	 * The View parameter matches the signature an android:onClick attribute requires. This clears
	 * the crumbs and history and reopens the current device.
	 */
	public void onFileNavDeviceClick(View view)
	{
		this.clearBreadcrumbs();
		this.pathHistory = new ArrayList<>();
		this.openDevice(this.devices[this.deviceIndex]);
	}
	
	/**
	 * Updates the display icon state
	 */
	private void updateDisplayToggle()
	{
		final ImageView icon = (ImageView) findViewById(R.id.file_browser_toggle_display);
		icon.setImageResource(this.displayMode == 2 ? R.drawable.display_list : R.drawable.display_grid_2);
	}
	
	/**
	 * Toggles the fragment view type
	 */
	public void onChangeDisplayType(View view)
	{
		//update value
		this.displayMode = this.displayMode == 2 ? (byte) 1 : (byte) 2;
		new PreferenceStore(this).putInt(this.preferencePrefix + "_files_display_type", this.displayMode);
		
		//update icon
		this.updateDisplayToggle();
		
		//refresh with new type
		this.refreshView();
	}
	
	/**
	 * Logout from service
	 *
	 * @param view Originating view
	 */
	public void onLogOut(View view)
	{
		// Logout is handled only when the load options enabled it.
		if(this.showLogout)
		{
			this.onLogoutRequested();
		}
	}
	
	/**
	 * Runs when logout is requested
	 */
	protected abstract void onLogoutRequested();
	
	public class SavedState
	{
		public ArrayList<FileEntry> entries;
		public Device[] devices;
	}
	
	public static final class Device
	{
		public String name;
		public String path;
		public String key;
		/**
		 * A second index within the device (a USB partition), or null.
		 */
		public String subKey;
		public int iconRes;
		
		/**
		 * An empty string counts as no image, because every check also tests the length.
		 */
		public String imageUrl = "";
	}
	
	public class DeviceIcon
	{
		public int iconRes;
		public String label;
	}
	
	public static final class FileEntry
	{
		public boolean isFolder = false;
		public boolean selected = false;
		
		/**
		 * -1 marks an unknown type, which every type switch here ignores.
		 */
		public byte type = -1;
		
		public String name = null;
		public String key = null;
		public String imageUrl = null;
		public int iconRes = 0;
		public String location = null;
		public int size = 0;
		
		public String album = null;
		public String extra = null;
	}
	
	public static final class LoadOptions
	{
		public boolean showLogout = false;
		public boolean loading;
	}
	
	public static final class BreadcrumbItem
	{
		public FileEntry entry;
		public TextView label;
		/**
		 * This is null for the first crumb, which has no separator.
		 */
		public ImageView arrow;
	}
}
