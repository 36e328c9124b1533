/*
 * Binds an array of UnifiedListItem to cells of a GridView shown as a list or a grid. The
 * constructor turns MaterialOptions into a layout resource and a set of flags, and getView uses
 * them to inflate or recycle cells and fill in text, images, action buttons and the open or closed
 * overflow state. For each cell with an image, ImageLoader loads it, and uncached images are
 * queued. A thread pool then reads palette colors through ThumbnailCache and posts them back
 * through a Handler to onMaterialProcessed, which tints visible cells and caches the color by
 * image path. Button clicks go through one shared listener to OnViewEventsListener, and itemStates
 * keeps each position's overflow state across view recycling.
 */
package com.brivevio.tvlink.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every per-position array is sized to data.length in the constructor. The data array is final and
 * only its elements are ever replaced, so these arrays stay in step with getCount.
 */
public class MaterialAdapter extends BaseAdapter
{

	/**
	 * Action modes are compared against actionsType only by equality. Each constant family is
	 * checked against its own field, so a value shared across families (for example
	 * DISPLAY_GROUP_GRID and DISPLAY_IMAGE_TEXT_CONTROLS, both 0) never collides.
	 */
	public static final byte ACTIONS_NONE = 0;
	public static final byte ACTIONS_FULL = 2;
	public static final byte ACTIONS_RESTORE_ONLY = 4;

	/**
	 * These modes are private, but MaterialOptions.actionType is a plain byte, so a caller can
	 * still select them by passing the raw value.
	 */
	private static final byte ACTIONS_FAV_ONLY = 3;
	private static final byte ACTIONS_INHERIT = 5;
	private static final byte ACTIONS_SLIM = 1;
	private static final byte DISPLAY_GROUP_GRID = 0;
	private static final byte DISPLAY_IMAGE_TEXT_CONTROLS = 0;
	private static final byte IMAGE_TYPE_BOX = 1;
	private static final byte IMAGE_TYPE_CIRCLE_IMAGE = 3;

	/**
	 * The two item view types returned by getItemViewType. BaseAdapter requires view types from 0
	 * up to getViewTypeCount() minus one, so these must stay 0 and 1 while getViewTypeCount
	 * returns 2.
	 */
	private static final byte ITEM_REGULAR = 0;

	/**
	 * Values stored per position in itemStates; STATE_OVERFLOW means the action container is open
	 * and the overflow button is rotated by 90 degrees.
	 */
	private static final byte STATE_DEFAULT = 0;
	private static final byte STATE_OVERFLOW = 1;
	/**
	 * Size of each fixed pool that processMaterial submits palette batches to, including a pool
	 * recreated after shutdown.
	 */
	private static final int THREAD_COUNT = 5;

	// view display types
	public static final byte DISPLAY_GROUP_LIST = 1;
	public static final byte DISPLAY_TEXT_CONTROLS = 1;
	public static final byte DISPLAY_CIRCLE_TEXT_CONTROLS = 2;
	public static final byte DISPLAY_IMAGE_TEXT = 3;
	public static final byte DISPLAY_IMAGE_TEXT_SINGLE_CONTROL = 4;
	public static final byte DISPLAY_TEXT_ONLY = 5;
	
	// image types
	public static final byte IMAGE_TYPE_CIRCLE_VIEW = 2;
	public static final byte IMAGE_TYPE_ICON = 4;
	private static final byte IMAGE_TYPE_WIDE = 0;
	public static final byte ITEM_SUB_HEADER = 1;

	// general members
	private final ExtendedApp.AnimationConfig ANIM;
	private final Context context;
	private final GridView parent;
	/**
	 * Maps an image path to its palette. It is written only in addToColorCache, from the
	 * Handler-posted callback, and is read before queuing, so each path is queued for processing
	 * only until its first result arrives.
	 */
	private final HashMap<String, ThumbnailCache.PaletteInfo> colorCache;
	private final byte actionsType;
	private final byte displayGroup;
	private final byte displayType;
	private final byte imageAspect;
	/**
	 * Holds the overflow state per adapter position rather than per view, so getView can reapply
	 * an open overflow after the cell's view has been recycled.
	 */
	private final byte itemStates[];
	/**
	 * Holds the last palette average per position, starting as opaque grey 0xFFC3C3C3. getView
	 * repaints the color container from it so a recycled view never keeps the previous item's
	 * color.
	 */
	private final int colorSet[];
	/**
	 * Per position, records whether the palette's iconBase was 0 when its color arrived.
	 */
	private final boolean isDarkSet[];
	/**
	 * Positions of sub-header items in ascending order, filled once in the constructor; headerHas
	 * scans it for each getItemViewType call.
	 */
	private final int headerItems[];
	private final int playlistPageIndexSet[];
	private final LayoutInflater inflater;
	private final UnifiedListItem[] data;
	/**
	 * Images waiting for palette processing. processMaterial hands the current list to a batch and
	 * replaces it with a new one, so later additions never change an array already given to a
	 * ColorProcessor.
	 */
	private ArrayList<MaterialImage> materialProcessorQueue;
	
	// activity callback
	private MaterialAdapter.OnViewEventsListener actionListener;
	
	// custom image loader
	private final ImageLoader imageLoader;
	/**
	 * When true, getView never calls DisplayImage; the caller loads images itself and can feed
	 * colors in through processMaterialImage.
	 */
	private boolean customImageLoader;
	
	// threading
	private final Handler threadHandler;
	/**
	 * Not final because processMaterial replaces the pool if shutdown() has already stopped it.
	 */
	private ExecutorService threadPool;
	
	/**
	 * Passed through to ThumbnailCache.getCachedInfo with every palette lookup.
	 */
	private String groupTag;
	
	// layout controls
	private int fallbackDrawable;
	private int fallbackContainerColor;
	private int minimumPrimaryImageHeightGrid;
	/**
	 * A non-zero options.forceLayout is set before resolveLayoutConditions runs. That method fills
	 * this field only while it is still 0, so a forced layout always wins over the computed one.
	 */
	private int resolvedLayoutID;
	private int fallbackColor;
	private boolean transparentBackground;
	private boolean extendGetView;
	private boolean hidePrimaryTextOnOverflow;
	
	// logic flags
	private boolean setImage; // primary image
	private boolean setDrawable; // drawable instead of image loader/cache
	private boolean setCircle; // show circle fab
	private boolean setContainerColor; // set color for bg of group layout header item
	private boolean setPrimaryText; // set primary text
	private final boolean fallbackSchemeIsDark;
	
    /**
     * Order matters here: options are copied before resolveLayoutConditions, because that method
     * reads setDrawable, the display fields and resolvedLayoutID. The per-position arrays are
     * built after it from data.length, so a null data array throws here.
     */
    public MaterialAdapter(final Context context, final UnifiedListItem[] data, MaterialOptions options, final GridView parent)
    {
    	super();

    	// This default is overwritten below with options.groupTag even when that value is null.
    	this.groupTag = "undef";
    	
    	this.resolvedLayoutID = 0;
    	this.fallbackColor = R.color.primary_cyan;
    	this.minimumPrimaryImageHeightGrid = 0;
    	
    	this.customImageLoader = false;
    	
    	this.transparentBackground = false;
    	
    	this.extendGetView = false;
    	
    	this.hidePrimaryTextOnOverflow = true;
    	
		this.setImage = false;
		this.setDrawable = false;
		this.setCircle = false;
		this.setContainerColor = false;
		this.setPrimaryText = false;

		this.context = context;
    	this.ANIM = ((ExtendedApp) context.getApplicationContext()).getScreenConfig(context);
    	
		this.parent = parent;
		
		// resolve properties from options
		this.groupTag = options.groupTag;
		this.displayType = options.displayType;
		this.displayGroup = options.displayGroup;
    	this.imageAspect = options.imageType;
    	this.actionsType = options.actionType;
    	this.setDrawable = options.imageDrawables;
    	this.hidePrimaryTextOnOverflow = options.hidePrimaryTextOnOverflow;
    	this.extendGetView = options.extendGetView;
    	// Zero in an option means keep the default; for example a zero fallbackBackgroundColor
    	// leaves R.color.primary_cyan in place.
    	if (options.fallbackBackgroundColor != 0)
    	{
    		this.fallbackColor = options.fallbackBackgroundColor;
    	}
    	if (options.fallbackDrawable != 0)
    	{
    		this.fallbackDrawable = options.fallbackDrawable;
    	}
    	this.fallbackSchemeIsDark = options.fallbackSchemeIsDark;
    	// Unlike the options above, the container color and the minimum height are taken only when
    	// positive.
    	if (options.fallbackContainerColor > 0)
    	{
    		this.fallbackContainerColor = options.fallbackContainerColor;
    	}
    	if (options.minimumPrimaryImageHeightGrid > 0)
    	{
    		this.minimumPrimaryImageHeightGrid = options.minimumPrimaryImageHeightGrid;
    	}
    	if (options.forceLayout != 0)
    	{
    		this.resolvedLayoutID = options.forceLayout;
    	}
    	this.transparentBackground = options.transparentBackground;
    	
    	// build color cache
    	this.colorCache = new HashMap<>();
    	this.customImageLoader = options.customImageLoader;
    	this.materialProcessorQueue = new ArrayList<>();

	    this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// setup our data
		this.data = data;
		this.imageLoader = new ImageLoader(context);

		// resolve layout conditions
		this.resolveLayoutConditions();
		
		// build color set
		this.colorSet = new int[data.length];
		for (int i = 0; i < (colorSet.length); ++i)
		{
			this.colorSet[i] = 0xFFC3C3C3;
		}
		
		// isDarkSet, itemStates and playlistPageIndexSet are explicitly set to false,
		// STATE_DEFAULT and 0, which are also the values Java gives new arrays.
		this.isDarkSet = new boolean[data.length];
		for (int i = 0; i < (isDarkSet.length); ++i)
		{
			this.isDarkSet[i] = false;
		}
		
		// resolve list item states
        this.itemStates = new byte[data.length];
        for (int i=0; i<itemStates.length; ++i)
        {
        	itemStates[i] = STATE_DEFAULT;
        }
        
        this.playlistPageIndexSet = new int[data.length];
        for (int i=0; i<playlistPageIndexSet.length; ++i)
        {
        	playlistPageIndexSet[i] = 0;
        }
        
		// see if we have headers
		ArrayList<Integer> headerTemp = new ArrayList<Integer>();
		
		for (int i=0; i<data.length; ++i)
		{
			if (data[i].itemType == ITEM_SUB_HEADER)
			{
				headerTemp.add(i);
			}
		}
		
		this.headerItems = new int[headerTemp.size()];
		for (int i=0; i<headerItems.length; ++i)
		{
			headerItems[i] = headerTemp.get(i);
		}
		
		// Each adapter owns its own pool and Handler; shutdown() stops this pool.
		this.threadPool = Executors.newFixedThreadPool(THREAD_COUNT);
		this.threadHandler = new Handler();
		
    }
    
    public void setMaterialActionListener(final MaterialAdapter.OnViewEventsListener listener)
    {
    	this.actionListener = listener;
    }
    
    /**
     * Stops the image loader and the palette pool. The pool is locked on the same object that
     * processMaterial locks, and processMaterial recreates it on the next batch, so binding views
     * after shutdown still starts palette work again.
     */
    public void shutdown()
    {
		// shutdown image loading thread
		imageLoader.shutdown();
		if (threadPool != null)
		{
			synchronized(threadPool)
			{
				threadPool.shutdown();
			}
		}
    }

    /**
     * A linear scan of headerItems per call; position 3 with headerItems {0,3} returns
     * ITEM_SUB_HEADER.
     */
    @Override
    public int getItemViewType(int position)
    {
    	return ((headerHas(position)) ? ITEM_SUB_HEADER : ITEM_REGULAR);
    }
    
    @Override
    public int getViewTypeCount()
    {
    	return 2;
    }
    
	/**
	 * Delegates to the image loader; palette colors in colorCache and colorSet are kept.
	 */
	public void flushMemory()
	{
		if (imageLoader != null)
		{
			imageLoader.clearCache();
		}
	}
    
	// image, aspect, display type
	private void resolveLayoutConditions()
	{
		int tempLayout = 0;
		
		// standard list
		if (displayGroup == DISPLAY_GROUP_LIST)
		{
			// text only
			if (displayType == DISPLAY_TEXT_ONLY)
			{
				tempLayout = R.layout.material_list_text_only;
				
				setImage = false;
				setCircle = false;
			}
			// we are only showing text and a single action button
			else if (displayType == DISPLAY_IMAGE_TEXT_SINGLE_CONTROL)
			{
				// Only the circle-view aspect picks a layout here; any other aspect with a single
				// control leaves tempLayout at 0.
				if (imageAspect == IMAGE_TYPE_CIRCLE_VIEW)
				{
					tempLayout = R.layout.material_list_image_text_restore_only;
					setImage = false;
					setCircle = true;
				}
			}
			// we are showing images with controls
			else if (displayType == DISPLAY_IMAGE_TEXT_CONTROLS)
			{
				// circle image
				if (imageAspect == IMAGE_TYPE_CIRCLE_IMAGE)
				{
					tempLayout = R.layout.material_list_image_circle_text_controls;
				}
				// in box
				else if (imageAspect == IMAGE_TYPE_BOX)
				{
					tempLayout = R.layout.material_list_image_box_text_controls;
				}
				// wide (16:9 style)
				else
				{
					tempLayout = R.layout.material_list_image_text_controls;
				}
				setImage = true;
			}
			// we are showing text and drawables
			else if (displayType == DISPLAY_IMAGE_TEXT)
			{
				// circle
				if (imageAspect == IMAGE_TYPE_CIRCLE_IMAGE)
				{
					tempLayout = R.layout.material_list_image_circle_text;
					setImage = true;
					setCircle = false;
				}
				// circle icon
				else if (imageAspect == IMAGE_TYPE_CIRCLE_VIEW)
				{
					tempLayout = R.layout.material_list_circleicon_text;
					setImage = false;
					setCircle = true;
				}
				// other image types use the loaded image
				else if (imageAspect != IMAGE_TYPE_ICON)
				{
					setImage = true;
				}
				// image only with text
				else if (transparentBackground)
				{
					tempLayout = R.layout.material_list_drawable_text_transbg;
				}
			}
			else if (displayType == DISPLAY_TEXT_CONTROLS)
			{
				tempLayout = R.layout.material_list_text_controls;
			}
			else if (displayType == DISPLAY_CIRCLE_TEXT_CONTROLS)
			{
				setContainerColor = false;
				if (imageAspect == IMAGE_TYPE_CIRCLE_IMAGE)
				{
					tempLayout = R.layout.material_list_image_circle_text_controls;
					setImage = true;
					setCircle = false;
				}
				else
				{
					setImage = false;
					setCircle = true;
					tempLayout = R.layout.material_list_circleicon_text_controls;
				}
			}
			// Every list branch ends with primary text on and container coloring off, so palette
			// results are never painted onto list cells.
			setPrimaryText = true;
			setContainerColor = false;
		}
		// grid
		else if (displayGroup == DISPLAY_GROUP_GRID)
		{
			// we are using circle icons
			if (imageAspect == IMAGE_TYPE_CIRCLE_IMAGE)
			{
				tempLayout = R.layout.material_grid_image_circle_text_controls_full;
				setImage = true;
				setPrimaryText = true;
				setDrawable = false;
				setContainerColor = false;
			}
			else
			{
				setImage = true;
				setPrimaryText = true;
				setContainerColor = true;
				// Among the actions types, only FULL and FAV_ONLY have grid layouts of their own;
				// NONE, SLIM, RESTORE_ONLY and INHERIT all share the slim layout.
				if (actionsType == ACTIONS_FULL)
				{
					tempLayout = R.layout.media_video_land_grid_view_holder;
				}
				else if (actionsType == ACTIONS_FAV_ONLY)
				{
					tempLayout = R.layout.material_grid_image_text_controls_fav_only;
				}
				else
				{
					tempLayout = R.layout.material_grid_image_text_controls_slim;
				}
			}
		}
		
		// Drawable mode always wins over loading images, whatever branch set setImage.
		if (setDrawable)
		{
			setImage = false;
		}
		
		if (resolvedLayoutID == 0)
		{
			resolvedLayoutID = tempLayout;
		}
	}
	
	/**
	 * Used when a color is already cached for the path: it builds a one-item set from colorCache
	 * and applies it at once, with cacheColors false so nothing is written again. It does nothing
	 * unless container coloring is on.
	 */
	private void processCachedMaterial(final String imagePath, final int index, final View root)
	{
		if (setContainerColor)
		{
			MaterialProcessSet tempSet = new MaterialProcessSet();
			tempSet.context = context;
			tempSet.items = new MaterialImage[]{new MaterialImage()};
			tempSet.items[0].imagePath = imagePath;
			tempSet.items[0].index = index;
			tempSet.items[0].root = root;
			tempSet.results = new ThumbnailCache.PaletteInfo[]{colorCache.get(imagePath)};
			onMaterialProcessed(tempSet, false);
		}
	}
	
	// batch processing material
	private void processMaterial()
	{
		// Drains the whole queue into one batch. It is called from each image-loaded callback and
		// again at the end of onMaterialProcessed, so batches chain. For example, if three cells
		// queue images, the first finished load sends all three in one batch and the next two
		// loads find the queue empty.
		if (setContainerColor && materialProcessorQueue != null && materialProcessorQueue.size() > 0)
		{
			MaterialProcessSet tempSet = new MaterialProcessSet();
			tempSet.context = context;
			tempSet.items = new MaterialImage[materialProcessorQueue.size()];
			for (int i = 0; i < (tempSet.items.length); ++i)
			{
				tempSet.items[i] = materialProcessorQueue.get(i);
			}
			
			// A fresh list rather than clear(), because tempSet.items was copied from the old list
			// and later additions belong to the next batch.
			materialProcessorQueue = new ArrayList<>();
			
			if (threadPool != null)
			{
				// Locked on the current pool object, the same object shutdown() locks on, so a
				// stopped pool is swapped before submit.
				synchronized (threadPool)
				{
					// recreate the pool if it was shut down
					if (threadPool.isShutdown())
					{
						threadPool = Executors.newFixedThreadPool(THREAD_COUNT);
					}
					threadPool.submit(new ColorProcessor(tempSet));
				}
			}
		}
	}
	
	/**
	 * contains() uses identity here, because MaterialImage does not override equals. Two cells
	 * that show the same image path are therefore both queued.
	 */
	private void addToProcessingQueue(final MaterialImage mi)
	{
		if (!materialProcessorQueue.contains(mi))
		{
			materialProcessorQueue.add(mi);
		}
	}
	
	// cache colors
	private void addToColorCache(final MaterialProcessSet set)
	{
		for (int i = 0, c = set.items.length; i < c; ++i)
		{
			if (!colorCache.containsKey(set.items[i].imagePath))
			{
				colorCache.put(set.items[i].imagePath, set.results[i]);
			}
		}
	}
	
	/**
	 * Applies a batch of palette results to cells, and to the cache when cacheColors is true. Each
	 * item uses its stored root view if it has one, otherwise the visible child at its index.
	 * Items scrolled off screen are skipped, and their colors reach them only through the cache on
	 * a later bind.
	 */
	private void onMaterialProcessed(final MaterialProcessSet set, final boolean cacheColors)
	{
		ViewHolder holder;
		RelativeLayout layout;
		boolean isRStyleText;
		int i, c = set.items.length;
		
		if (cacheColors)
		{
			addToColorCache(set);
		}

		for (i = 0; i < c; ++i)
		{
			if (set.items[i].root != null)
			{
				layout = (RelativeLayout) set.items[i].root;
			}
			else
			{
				layout = getRootAtIndex(set.items[i].index);
			}
			
			if (layout != null && set.results != null && i >= 0 && i < set.results.length)
			{
				holder = getViewHolder(layout);
				// A blank item takes the fallback scheme. Otherwise a palette whose iconBase is 0
				// is treated as dark, so text and icons use the dark variants.
				isRStyleText = (set.items[i].blankFlag) ? fallbackSchemeIsDark : set.results[i].iconBase == 0;
				
				if (!set.items[i].blankFlag && holder.colorContainer != null)
				{
					holder.colorContainer.setBackgroundColor(set.results[i].average);
					
					// Recorded per position so a later getView for this position repaints the same
					// color even if the view was recycled.
					colorSet[set.items[i].index] = set.results[i].average;
					isDarkSet[set.items[i].index] = set.results[i].iconBase == 0;
				}
				
				constructContainerItem(holder, isRStyleText, set.items[i].index);
			}
		}
		
		// continue processing next batch if it exists
		processMaterial();
	}
	
	/**
	 * Styles text and the overflow button for light or dark contrast. For example, isDark true
	 * gives secondary_black text and, under FULL or SLIM, the overflow_dark icon plus action icons
	 * through assignActions. ACTIONS_NONE and ACTIONS_INHERIT leave the overflow button as it is.
	 */
	private void constructContainerItem(final ViewHolder holder, final boolean isDark, final int pos)
	{
		final Resources r = context.getResources();
		final int tColor;
		int cRes;
		
		// text
		tColor = (isDark) ? R.color.secondary_black : R.color.primary_white;
		holder.primaryText.setTextColor(r.getColor(tColor));
		
		// icon display
		if (holder.overflowButton != null)
		{
			if (actionsType == ACTIONS_FULL || actionsType == ACTIONS_SLIM)
			{
				cRes = (isDark) ? R.drawable.overflow_dark : R.drawable.overflow;
				holder.overflowButton.setImageDrawable(r.getDrawable(cRes));
				holder.overflowButton.setVisibility(View.VISIBLE);
				holder.overflowButton.setIsDark(isDark);
				
				// assign icons for action container
				assignActions(holder, pos, isDark);
			}
			else if (actionsType == ACTIONS_FAV_ONLY || actionsType == ACTIONS_RESTORE_ONLY)
			{
				// set icon image resource
				if (actionsType == ACTIONS_FAV_ONLY)
				{
					// The icon follows the item's current favourite flag, so a liked item on a
					// dark scheme shows favourite_marked_dark.
					if (data[pos].isFavourite)
					{
						cRes = (isDark) ? R.drawable.favourite_marked_dark : R.drawable.favourite_marked;
					}
					else
					{
						cRes = (isDark) ? R.drawable.favourite_dark : R.drawable.favourite;
					}
				}
				else
				{
					cRes = R.drawable.visible_dark;
				}
				// set drawable from resource
				holder.overflowButton.setImageDrawable(r.getDrawable(cRes));
				// enable button
				holder.overflowButton.setVisibility(View.VISIBLE);
				// restore buttons are always dark
				holder.overflowButton.setIsDark((actionsType == ACTIONS_FAV_ONLY && isDark) || (actionsType != ACTIONS_FAV_ONLY));
			}
		}
	}
	
	// handles icon drawable resolution according to actionType and isDark
	private Drawable getActionIcon(final byte actionType, final boolean isDark)
	{
		final Resources r = context.getResources();
		int cRes = 0;
		
		if (actionType == ActionButton.ACTION_LIKE)
		{
			cRes = (isDark) ? R.drawable.favourite_dark : R.drawable.favourite;
		}
		else if (actionType == ActionButton.ACTION_UNLIKE)
		{
			cRes = (isDark) ? R.drawable.favourite_marked_dark : R.drawable.favourite_marked;
		}
		else if (actionType == ActionButton.ACTION_QUEUE)
		{
			cRes = (isDark) ? R.drawable.add_to_queue_dark : R.drawable.add_to_queue;
		}
		else if (actionType == ActionButton.ACTION_UNQUEUE)
		{
			cRes = (isDark) ? R.drawable.remove_from_queue_dark : R.drawable.remove_from_queue;
		}
		else if (actionType == ActionButton.ACTION_ADD_TO_PLAYLIST)
		{
			cRes = (isDark) ? R.drawable.playlist_add_dark : R.drawable.playlist_add;
		}
		else if (actionType == ActionButton.ACTION_IGNORE)
		{
			cRes = (isDark) ? R.drawable.hidden_dark : R.drawable.hidden;
		}
		else if (actionType == ActionButton.ACTION_SCHEDULE)
		{
			cRes = (isDark) ? R.drawable.sort_time_dark : R.drawable.sort_time;
		}
		else if (actionType == ActionButton.ACTION_RESTORE)
		{
			cRes = (isDark) ? R.drawable.visible_dark : R.drawable.visible;
		}
		
		// resolve resource
		return (cRes != 0) ? r.getDrawable(cRes) : r.getDrawable(R.drawable.trans);
	}
	
	// assign action buttons their icons
	private void assignActions(final ViewHolder holder, final int pos, final boolean isDark)
	{
		if (holder != null && holder.actionContainer != null)
		{
			if (actionsType != ACTIONS_NONE && actionsType != ACTIONS_FAV_ONLY && actionsType != ACTIONS_RESTORE_ONLY)
			{
				if (holder.addToPlaylist != null)
				{
					holder.addToPlaylist.setImageDrawable(getActionIcon(ActionButton.ACTION_ADD_TO_PLAYLIST, isDark));
				}
				if (holder.addToQueue != null)
				{
					holder.addToQueue.setImageDrawable(getActionIcon(ActionButton.ACTION_QUEUE, isDark));
				}
				if (holder.favourite != null)
				{
					holder.favourite.setImageDrawable(getActionIcon(holder.favourite.getAction(), isDark));
				}
				if (holder.ignore != null)
				{
					holder.ignore.setImageDrawable(getActionIcon(ActionButton.ACTION_IGNORE, isDark));
				}
				if (holder.schedule != null)
				{
					holder.schedule.setImageDrawable(getActionIcon(ActionButton.ACTION_SCHEDULE, isDark));
				}
				
				holder.actionContainer.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.actionContainer.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Looks up the child views once per inflated view and stores the holder in the view's tag, so
	 * later calls cost only getTag. Ids missing from a layout leave null fields, which is why
	 * callers check each field; a null view gives a null holder.
	 */
	private ViewHolder getViewHolder(final View v)
	{
		ViewHolder holder = null;
		if (v != null)
		{
			holder = (ViewHolder) v.getTag();
	
			if (holder == null)
			{
				holder = new ViewHolder();
				
				holder.primaryImage = (ImageView) v.findViewById(R.id.material_primary_image);
				holder.fallbackImage = (ImageView) v.findViewById(R.id.material_fallback_image);
				
				holder.overflowButton = (ActionButton) v.findViewById(R.id.material_control_button);
	            holder.primaryText = (TextView) v.findViewById(R.id.material_primary_text);
	            holder.secondaryText = (TextView) v.findViewById(R.id.material_secondary_text);

	            holder.colorContainer = (RelativeLayout) v.findViewById(R.id.material_color_container);
	            holder.materialContainer = (RelativeLayout) v.findViewById(R.id.material_container);
	            holder.imageContainer = (RelativeLayout) v.findViewById(R.id.material_image_container);
	            
	            holder.actionContainer = (RelativeLayout) v.findViewById(R.id.material_actions);
	            holder.addToPlaylist = (ActionButton) v.findViewById(R.id.material_add_to_playlist);
	            holder.addToQueue = (ActionButton) v.findViewById(R.id.material_add_to_queue);
	            holder.favourite = (ActionButton) v.findViewById(R.id.material_favourite);
	            holder.ignore = (ActionButton) v.findViewById(R.id.material_ignore);
	            holder.schedule = (ActionButton) v.findViewById(R.id.material_schedule);

	            v.setTag(holder);
			}
		}
		
        return holder;
	}

	// update index to image path. Will update the item to use the new image path and notify the adapter of the change. All
	// existing visible views will be updated when this is used
	public void setImagesByPath(final Map<String, String> imagePaths)
	{
		int i, c = data.length;
		boolean updated = false;

		for (final Iterator<Map.Entry<String, String>> it = imagePaths.entrySet().iterator(); it.hasNext();)
		{
			try
			{
				final Map.Entry<String, String> entry = it.next();
	
				for (i = 0; i < c; i++)
				{
					if (data[i].refStr.equals(entry.getKey()))
					{
						data[i].displayImage = entry.getValue();
						updated = true;
					}
				}
			}
			catch (Exception ex)
			{
				// error caught, not that bad, just can't set the images it needs to
			}
		}
		
		if (updated)
		{
			notifyDataSetChanged();
		}
	}
	
	// updates an item from a given index (non-visible allowed)
	public void updateItemByIndex(final UnifiedListItem item, final int index)
	{
		if (data != null && index >= 0 && index < (data.length))
		{
			data[index] = item;
			
			// update views
			notifyDataSetChanged();
		}
	}
	
	// update item by refId
	public void updateItemByRefId(final UnifiedListItem item)
	{
		for (int i = 0,c = (data.length); i < c; ++i)
		{
			if (data[i].refID == item.refID)
			{
				data[i] = item;
				
				// update views
				notifyDataSetChanged();
				
				// end search
				break;
			}
		}
	}

	// retrieve the item by the index position
	public final UnifiedListItem getItemAtIndex(final int index)
	{
        return (data != null && index >= 0 && index < (data.length)) ? data[index] : null;
	}
	
	// get the parent of the view by index
	private RelativeLayout getRootAtIndex(final int index)
	{
		final int first = parent.getFirstVisiblePosition();
		final int last = parent.getLastVisiblePosition();

		if (index >= first && index <= last)
		{
		    return (RelativeLayout) parent.getChildAt(index - first);
		}
		else
		{
			// we don't do anything if the view isn't visible
		    return null;
		}
	}
	
	// reveal hidden actions or compress them (open/closed states)
	private void setOverflowState(final RelativeLayout layout, final int pos, final boolean isOpen, final boolean animate)
	{
		if (layout != null)
		{
			final ViewHolder holder = getViewHolder(layout);
			
			if (isOpen)
			{
				if (holder.addToQueue != null) {holder.addToQueue.setVisibility(View.VISIBLE);}
				if (holder.addToPlaylist != null) {holder.addToPlaylist.setVisibility(View.VISIBLE);}
				if (holder.favourite != null) {holder.favourite.setVisibility(View.VISIBLE);}
				if (holder.ignore != null) {holder.ignore.setVisibility(View.VISIBLE);}
				if (holder.schedule != null) {holder.schedule.setVisibility(View.VISIBLE);}
				
				if (animate)
				{
					// The overflow button rotates to 90 degrees as the action container fades in
					// from alpha 0.
					Animations.rightAngleRotation(holder.overflowButton, 90, ANIM.shortAnimTime, ANIM);
					holder.actionContainer.setAlpha(0);
					holder.actionContainer.setVisibility(View.VISIBLE);
					
					if (displayGroup == DISPLAY_GROUP_GRID)
					{
						Animations.alpha(holder.primaryText, 1, 0, null, ANIM.shortAnimTime, ANIM);
					}
					else if (displayGroup == DISPLAY_GROUP_LIST)
					{
						if (displayType == DISPLAY_TEXT_CONTROLS)
						{
							// With hidePrimaryTextOnOverflow, the texts are set to GONE only after
							// the fade finishes, so they stay visible while they fade.
							Animations.AnimationEventListener listener = null;
							if (hidePrimaryTextOnOverflow)
							{
								listener = new Animations.AnimationEventListener()
								{
									@Override
									public void onAnimationFinished()
									{
										holder.primaryText.setVisibility(View.GONE);
										if (holder.secondaryText != null)
										{
											holder.secondaryText.setVisibility(View.GONE);
										}
									}
								};
							}
							if (holder.materialContainer != null)
							{
								Animations.alpha(holder.materialContainer, 1, 0, listener, ANIM.shortAnimTime, ANIM);
							}
						}
						else if (displayType == DISPLAY_CIRCLE_TEXT_CONTROLS)
						{
							if (hidePrimaryTextOnOverflow && holder.primaryText != null)
							{
								Animations.alpha(holder.primaryText, 1, 0, null, ANIM.shortAnimTime, ANIM);
							}
						}
					}
					
					Animations.alpha(holder.actionContainer, 0, 1, null, ANIM.shortAnimTime, ANIM);
				}
				else
				{
					// set rotation
					ViewHelper.setRotationCompat(holder.overflowButton, 90);
					holder.actionContainer.setVisibility(View.VISIBLE);
					
					if (displayGroup == DISPLAY_GROUP_GRID)
					{
						holder.primaryText.setVisibility(View.GONE);
					}
					else if (displayGroup == DISPLAY_GROUP_LIST)
					{
						if (displayType == DISPLAY_TEXT_CONTROLS)
						{
							if (holder.materialContainer != null)
							{
								holder.materialContainer.setVisibility(View.GONE);
							}
						}
					}
					else if (displayType == DISPLAY_CIRCLE_TEXT_CONTROLS)
					{
						if (hidePrimaryTextOnOverflow && holder.primaryText != null)
						{
							holder.primaryText.setVisibility(View.GONE);
						}
					}
				}
			}
			else
			{
				// The closing path hides each action button right away, whether or not it
				// animates.
				if (holder.addToQueue != null) {holder.addToQueue.setVisibility(View.GONE);}
				if (holder.addToPlaylist != null) {holder.addToPlaylist.setVisibility(View.GONE);}
				if (holder.favourite != null) {holder.favourite.setVisibility(View.GONE);}
				if (holder.ignore != null) {holder.ignore.setVisibility(View.GONE);}
				if (holder.schedule != null) {holder.schedule.setVisibility(View.GONE);}
				
				if (animate)
				{
					if (displayGroup == DISPLAY_GROUP_GRID)
					{
						Animations.alpha(holder.primaryText, 0, 1, null, ANIM.shortAnimTime, ANIM);
					}
					else if (displayGroup == DISPLAY_GROUP_LIST)
					{
						if (displayType == DISPLAY_TEXT_CONTROLS)
						{
							// reset alpha
							holder.primaryText.setVisibility(View.VISIBLE);
							// Visibility and alpha are reset first because the opening path may
							// have left the text GONE or at alpha 0.
							holder.primaryText.setAlpha(1);
							
							if (holder.materialContainer != null)
							{
								holder.materialContainer.setVisibility(View.VISIBLE);
								if (holder.secondaryText != null)
								{
									holder.secondaryText.setVisibility(View.VISIBLE);
								}
								Animations.alpha(holder.materialContainer, 0, 1, null, ANIM.shortAnimTime, ANIM);
							}
						}
						else if (displayType == DISPLAY_CIRCLE_TEXT_CONTROLS)
						{
							if (holder.primaryText != null && hidePrimaryTextOnOverflow)
							{
								Animations.alpha(holder.primaryText, 0, 1, null, ANIM.shortAnimTime, ANIM);
							}
						}
					}
					
					Animations.alpha(holder.actionContainer, 1, 0, null, ANIM.shortAnimTime, ANIM);
					// Passes 90 as when opening; what the call does with the button's current
					// angle is up to Animations.rightAngleRotation.
					Animations.rightAngleRotation(holder.overflowButton, 90, ANIM.shortAnimTime, ANIM);
				}
				else
				{
					// hide all actions
					if (holder.actionContainer != null)
					{
						holder.actionContainer.setVisibility(View.GONE);
					}
					
					// reset primary text
					holder.primaryText.setVisibility(View.VISIBLE);
					
					// set rotation
					ViewHelper.setRotationCompat(holder.overflowButton, 0);

					// reveal primary text and other components
					if (displayGroup == DISPLAY_GROUP_LIST)
					{
						if (displayType == DISPLAY_TEXT_CONTROLS)
						{
							if (holder.materialContainer != null)
							{
								holder.materialContainer.setVisibility(View.VISIBLE);
								if (holder.secondaryText != null)
								{
									holder.secondaryText.setVisibility(View.VISIBLE);
								}
							}
						}
						else if (displayType == DISPLAY_CIRCLE_TEXT_CONTROLS)
						{
							if (holder.primaryText != null && hidePrimaryTextOnOverflow)
							{
								holder.primaryText.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
		}
	}
	
	// sets the favourite button state, updates flag in data, updates button drawable
	private void setFavouriteState(final boolean isMarked, final ActionButton button)
	{
		final int cRes;

		if (isMarked)
		{
			cRes = (button.getIsDark()) ? R.drawable.favourite_marked_dark : R.drawable.favourite_marked;
			button.setAction(ActionButton.ACTION_UNLIKE);
		}
		else
		{
			cRes = (button.getIsDark()) ? R.drawable.favourite_dark : R.drawable.favourite;
			button.setAction(ActionButton.ACTION_LIKE);
		}
		
		final int i = button.getIndex();
		if (i >= 0 && i < (data.length))
		{
			data[i].isFavourite = isMarked;
		}
		
		// assign new drawable
		button.setImageDrawable(context.getResources().getDrawable(cRes));
	}
    
	/**
	 * Returns true when the position is listed in headerItems; an empty array gives false for
	 * every position.
	 */
	private boolean headerHas(int position)
	{
		boolean ret = false;
		if (headerItems != null)
		{
			for (int i=0, c=headerItems.length; i<c; ++i)
			{
				if (headerItems[i] == position)
				{
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	// process material colors (adds to queue and loads the image)
	public void processMaterialImage(final MaterialImage image, final ImageView primaryImage,  final int pos, final View root)
	{
		if (image != null)
		{
			boolean pr = true;
			if (colorCache != null && colorCache.containsKey(image.imagePath))
			{
				// already have the cached color, no need to process
				pr = false;
			}
			if (pr)
			{
				addToProcessingQueue(image);
			}
			
			final boolean processColors = pr;
			
			// begin loading image to view
			imageLoader.DisplayImage(image.imagePath, primaryImage, new ImageLoader.OnImageLoadedListener()
			{
				@Override
				public void onImageLoaded(final ImageView view, final Bitmap b)
				{
					if (processColors)
					{
						processMaterial();
					}
					else
					{
						processCachedMaterial(image.imagePath, pos, root);
					}
				}
			}, false);
		}
	}

	/**
	 * Null text shows as empty, and the view is always made visible, which undoes an earlier GONE
	 * on a recycled view.
	 */
	private static void setText(final TextView view, final String text)
	{
		if (view != null)
		{
            view.setText(((text == null) ? "" : text));
            view.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public long getItemId(int position)
	{
		// Every position reports id 0, so items cannot be told apart by id.
		return 0;
	}

	@Override
	public Object getItem(int position)
	{
		// Array access with no bounds check, so an out-of-range position throws.
		return data[position];
	}

	@Override
	public int getCount()
	{
		return data.length;
	}
	
	/**
	 * Binds one cell. It inflates only when there is no view to recycle, then fills image path,
	 * circle icon, container color, texts, action buttons, overflow state, layout params and image
	 * sizing, and then loads the image or applies a fallback. Each step resets what a recycled
	 * view may have kept from another position.
	 */
	@Override
	public View getView(final int position, View v, final ViewGroup parent)
	{
		final int type = getItemViewType(position);
		
        if (v == null)
        {
        	final int targetRes;
        	
            if (type == ITEM_REGULAR)
            {
	           	targetRes = resolvedLayoutID;
	            // Regular cells are inflated from the layout chosen in the constructor;
	            // sub-headers use a fixed layout.
	            v = inflater.inflate(targetRes, null);
	            
            }
            else if (type == ITEM_SUB_HEADER)
            {
	            v = inflater.inflate(R.layout.material_sub_header, parent, false);
            }
        }
        
        // resolve viewholder
        final ViewHolder holder = getViewHolder(v);
        
        final UnifiedListItem item = data[position];
        
        boolean isDarkText = true;
        
        if (type == ITEM_REGULAR)
        {
        	// A new MaterialImage per bind, so the queue and callbacks keep the position this call
        	// was made for.
        	final MaterialImage mi = new MaterialImage();
        	mi.index = position;
        	
        	// set material image path
        	if (setImage && !setDrawable)
        	{
            	// Only this case sets imagePath; otherwise it stays null and the loading step
            	// later skips the image.
            	mi.imagePath = item.displayImage;
            	
            	// handle fixed image height
            	if (minimumPrimaryImageHeightGrid > 0 && displayGroup == DISPLAY_GROUP_GRID)
            	{
            		if (holder.imageContainer != null)
            		{
            			holder.imageContainer.setMinimumHeight(minimumPrimaryImageHeightGrid);
            		}
            		if (holder.primaryImage != null)
            		{
            			holder.primaryImage.setMinimumHeight(minimumPrimaryImageHeightGrid);
            		}
            	}
        	}
        	
        	// set circle icon
        	if (setCircle)
        	{
        		final FloatingActionButton fab;
        		
        		fab = (FloatingActionButton) v.findViewById(R.id.material_circle_icon);
        		
        		if (fab != null)
        		{
            		// Opaque grey used when no palette is found or the lookup throws.
            		int accentColor = 0xFF666666;
            		
            		try
            		{
            			if (context != null)
            			{
		            		// resolve default color
		            		ThumbnailCache.ColorScheme colorSet = ThumbnailCache.paletteFor(context.getResources(), data[position].colorRef);
		            		if (colorSet != null)
		            		{
		                		accentColor = colorSet.primaryColor;
		            		}
            			}
            		}
            		catch (Exception ex)
            		{
            			// gracefully ignore
            		}
            		
            		if (data[position].drawableId != 0)
            		{
                		fab.setImageResource(data[position].drawableId);
            		}

            		// resolve click listener
            		View.OnClickListener listener = null;
            		
            		if (actionListener != null)
            		{
            			listener = new View.OnClickListener()
            			{
							@Override
							public void onClick(View view)
							{
				    			if (actionListener != null && view != null)
				    			{
				                	final Object tag = view.getTag();
				                	// The FAB's tag is the RefTag set by styleButton below, so the
				                	// click reports the position this view was bound for.
				                	if (tag != null && tag instanceof BaseViewHolder.RefTag)
				                	{
				                		final BaseViewHolder.RefTag tagRef = (BaseViewHolder.RefTag) tag;
				                		actionListener.onClick(tagRef.pos);
				                	}
				    			}
							}
            			};
            		}
            		// style button
            		ViewHelper.styleButton(
            			fab,
            			new int[]{accentColor, accentColor, accentColor},
            			new BaseViewHolder.RefTag(position, 0),
            			listener);
            		
            		if (holder.materialContainer != null)
        			{
            			holder.materialContainer.requestLayout();
        			}
        		}
        	}
        	
        	// use color container
        	if (setContainerColor && holder.colorContainer != null)
        	{
        		// Paints the stored color for this position, grey until a palette arrives.
        		holder.colorContainer.setBackgroundColor(colorSet[position]);
        	}
        	
        	// set primary text
        	if (setPrimaryText && holder.primaryText != null)
            {
            	setText(holder.primaryText, item.displayText);
            }
            
            // we show secondary text if it's available
            if (holder.secondaryText != null && item.secondary != null && item.secondary.length() > 0)
            {
            	setText(holder.secondaryText, item.secondary);
            }
            else if (holder.secondaryText != null)
            {
            	// hide the secondary text control if we aren't using it
            	holder.secondaryText.setVisibility(View.GONE);
            }

            // setup overflow button and action buttons
            if (holder.overflowButton != null)
            {
            	if (actionsType == ACTIONS_NONE)
            	{
            		// hide the button
            		holder.overflowButton.setVisibility(View.GONE);
            	}
            	else
            	{
            		// show button
            		holder.overflowButton.setVisibility(View.VISIBLE);
            		
            		// Multi-action modes set up the overflow toggle and every action button; the
            		// single-action modes reuse the overflow button as their one control.
            		if (actionsType != ACTIONS_FAV_ONLY && actionsType != ACTIONS_RESTORE_ONLY)
            		{
            			// this sets light or dark icons/assets
                		if (displayGroup == DISPLAY_GROUP_LIST ||
							(displayGroup == DISPLAY_GROUP_GRID && imageAspect == IMAGE_TYPE_CIRCLE_IMAGE))
                		{
                			isDarkText = true;
                		}
                		else
                		{
                			isDarkText = false;
                		}
                		
                		// overflow toggle
                		holder.overflowButton.setAction(ActionButton.ACTION_OVERFLOW);
                		// Each button stores its position and action so that the shared
                		// actionClickListener can tell which item and which operation was clicked.
                		holder.overflowButton.setIndex(position);
                		holder.overflowButton.setIsDark(isDarkText);
                		holder.overflowButton.setOnClickListener(actionClickListener);
                		
                		// setup control container buttons
                		if (holder.addToPlaylist != null)
                		{
                    		holder.addToPlaylist.setAction(ActionButton.ACTION_ADD_TO_PLAYLIST);
                    		holder.addToPlaylist.setIndex(position);
                    		holder.addToPlaylist.setIsDark(isDarkText);
                    		holder.addToPlaylist.setOnClickListener(actionClickListener);
                		}
                		if (holder.addToQueue != null)
                		{
                    		holder.addToQueue.setAction(ActionButton.ACTION_QUEUE);
                    		holder.addToQueue.setIndex(position);
                    		holder.addToQueue.setIsDark(isDarkText);
                    		holder.addToQueue.setOnClickListener(actionClickListener);
                		}
                		if (holder.ignore != null)
                		{
                    		holder.ignore.setAction(ActionButton.ACTION_IGNORE);
                    		holder.ignore.setIndex(position);
                    		holder.ignore.setIsDark(isDarkText);
                    		holder.ignore.setOnClickListener(actionClickListener);
                		}
                		if (holder.schedule != null)
                		{
                    		holder.schedule.setAction(ActionButton.ACTION_SCHEDULE);
                    		holder.schedule.setIndex(position);
                    		holder.schedule.setIsDark(isDarkText);
                    		holder.schedule.setOnClickListener(actionClickListener);
                		}
                		if (holder.favourite != null)
                		{
                			// The favourite button starts as unlike for a favourite item and like
                			// otherwise, so one click toggles the flag.
                			final byte action;
                			if (data[position].isFavourite)
                			{
                				action = ActionButton.ACTION_UNLIKE;
                			}
                			else
                			{
                				action = ActionButton.ACTION_LIKE;
                			}
                    		holder.favourite.setAction(action);
                    		holder.favourite.setIndex(position);
                    		holder.favourite.setIsDark(isDarkText);
                    		holder.favourite.setOnClickListener(actionClickListener);
                		}
                		
                		// handle not using drawables & image
                		if (displayGroup == DISPLAY_GROUP_GRID && imageAspect == IMAGE_TYPE_CIRCLE_IMAGE)
                		{
                			// Grid circle cells get no container color, so their contrast is set
                			// here with dark styling and not by a palette.
                			constructContainerItem(holder, true, position);
                		}
            		}
            		else
            		{
            			byte singleAction = 0;
            			
            			// we need to resolve a couple things in order to determine what we should be setting here
                		if (actionsType == ACTIONS_FAV_ONLY)
                		{
                			// determine if this is favourite and set the icon accordingly
                			if (data[position].isFavourite)
                			{
                				singleAction = ActionButton.ACTION_UNLIKE;
                			}
                			else
                			{
                				singleAction = ActionButton.ACTION_LIKE;
                			}
                		}
                		else if (actionsType == ACTIONS_RESTORE_ONLY)
                		{
                			// restore from hidden list
                			singleAction = ActionButton.ACTION_RESTORE;
                		}
                		holder.overflowButton.setAction(singleAction);
                		holder.overflowButton.setIndex(position);
                		// dark button in list mode
                		holder.overflowButton.setIsDark(displayGroup == DISPLAY_GROUP_LIST);
                		holder.overflowButton.setOnClickListener(actionClickListener);
                		
                		// handle not using drawables & image
                		if (actionsType == ACTIONS_RESTORE_ONLY || !setImage)
                		{
                			constructContainerItem(holder, true, position);
                		}
            		}
            	}
            }
            
	        // resolve action container state and overflow rotation
            int tr = 0;
            if (actionsType != ACTIONS_NONE && actionsType != ACTIONS_FAV_ONLY && actionsType != ACTIONS_RESTORE_ONLY && holder.actionContainer != null)
            {
            	// switch overflow icon
            	if (displayGroup == DISPLAY_GROUP_LIST)
            	{
            		holder.overflowButton.setImageDrawable(context.getResources().getDrawable(R.drawable.overflow_dark));
            	}
            	
            	// Undoes any open state a recycled view may have kept before showing a closed
            	// cell.
            	if (itemStates[position] == STATE_DEFAULT)
            	{
            		holder.actionContainer.setVisibility(View.GONE);
            		holder.actionContainer.setAlpha(0);
            		holder.primaryText.setVisibility(View.VISIBLE);
            		holder.primaryText.setAlpha(1);
            		if (holder.secondaryText != null)
            		{
                		holder.secondaryText.setVisibility(View.VISIBLE);
            		}
            		if (displayGroup == DISPLAY_GROUP_LIST && holder.materialContainer != null)
            		{
                		holder.materialContainer.setAlpha(1);
                		holder.materialContainer.setVisibility(View.VISIBLE);
            		}
            	}
    	    	else if (itemStates[position] == STATE_OVERFLOW)
        		{
    	    		tr = 90;
            		// reset
            		holder.actionContainer.setVisibility(View.VISIBLE);
            		holder.actionContainer.setAlpha(1);
            		
            		// Only list text-controls and grid cells hide their text while open, and only
            		// when hidePrimaryTextOnOverflow is set.
            		if ((displayGroup == DISPLAY_GROUP_LIST && displayType == DISPLAY_TEXT_CONTROLS) ||
            			displayGroup == DISPLAY_GROUP_GRID)
            		{
            			if (hidePrimaryTextOnOverflow)
            			{
                    		holder.primaryText.setVisibility(View.GONE);
                    		holder.primaryText.setAlpha(0);
            			}
                		if (holder.secondaryText != null)
                		{
                			if (hidePrimaryTextOnOverflow)
                			{
	                    		holder.secondaryText.setVisibility(View.GONE);
                			}
                		}
                		
                		if (displayGroup == DISPLAY_GROUP_LIST && holder.materialContainer != null)
                		{
                			if (hidePrimaryTextOnOverflow)
                			{
	                    		holder.materialContainer.setVisibility(View.GONE);
                			}
                		}
            		}
        		}
            }
    		else if (holder.actionContainer != null)
    		{
        		holder.actionContainer.setVisibility(View.GONE);
    		}

        	// set the overflow rotation
        	ViewHelper.setRotationCompat(holder.overflowButton, tr);
        	
        	RelativeLayout.LayoutParams layout = null;
        	
        	// we could handle different layout params for our layouts here
        	if (displayGroup == DISPLAY_GROUP_GRID)
        	{
        		layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        		layout.addRule(RelativeLayout.LEFT_OF, R.id.material_control_button);
        	}
        	else if (displayGroup == DISPLAY_GROUP_LIST)
        	{
        		// if we are not in overflow mode we set the action icons
        		if (itemStates[position] != STATE_OVERFLOW)
        		{
        			assignActions(holder, position, true);
        		}
        		
        		// set layout params
        		layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        		if (displayType == DISPLAY_TEXT_CONTROLS) // text and controls
        		{
        			layout.addRule(RelativeLayout.LEFT_OF, R.id.material_control_pad);
            		layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            		layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        		}
        		else if (displayType == DISPLAY_IMAGE_TEXT_CONTROLS) // display type
        		{
        			layout.addRule(RelativeLayout.LEFT_OF, R.id.material_image_container);
            		layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            		layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        		}
        		else if (displayType == DISPLAY_CIRCLE_TEXT_CONTROLS) // display, 2 is circle view
        		{
        			layout.addRule(RelativeLayout.LEFT_OF, R.id.material_control_pad);
            		layout.addRule(RelativeLayout.RIGHT_OF, R.id.material_circle_icon);
            		layout.addRule(RelativeLayout.CENTER_VERTICAL);
            		layout.leftMargin = LayoutUtils.dpToPx(context, 16);
        		}
        	}
        	// set layout update
        	if (holder.materialContainer != null && layout != null)
        	{
        		holder.materialContainer.setLayoutParams(layout);
        	}

        	
        	// handle image sizing/layout
        	boolean showImageContainer = true;
        	// List circle-image cells with circle text controls are left out here; the next branch
        	// handles them with a fallback image.
        	if (setImage && !setDrawable && holder.primaryImage != null && !(displayType == DISPLAY_CIRCLE_TEXT_CONTROLS && displayGroup == DISPLAY_GROUP_LIST && imageAspect == IMAGE_TYPE_CIRCLE_IMAGE))
        	{
        		if (displayGroup == DISPLAY_GROUP_LIST)
        		{
            		if (imageAspect == IMAGE_TYPE_WIDE)
            		{
                		final Resources r = context.getResources();
                		final int height = r.getDimensionPixelSize(R.dimen.material_image_wide_height);
                		// A 16:9 box: a wide-height dimension of 90 px gives width round(90 ×
                		// 1.7777778) = 160 px, and the container gets the same size aligned right.
                		final int width = Math.round(height * 1.7777778f);
                		RelativeLayout.LayoutParams primLayout = new RelativeLayout.LayoutParams(width, height);
                		holder.primaryImage.setLayoutParams(primLayout);
                		// setup parent
                		if (holder.imageContainer != null)
                		{
                    		RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(width, height);
                    		containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    		holder.imageContainer.setLayoutParams(containerLayoutParams);
                		}
                		holder.primaryImage.requestLayout();
            		}
        		}
        		else if (displayGroup == DISPLAY_GROUP_GRID)
        		{
        			// hide fallback image if it's visible
        			if (holder.fallbackImage != null)
        			{
            			holder.fallbackImage.setVisibility(View.GONE);
        			}
        			// handle layout params
        			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
        				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        			holder.primaryImage.setLayoutParams(rp);
        		}
        		// display image container
        		if (holder.imageContainer != null && showImageContainer)
        		{
        			holder.imageContainer.setVisibility(View.VISIBLE);
            	}
        		// display image
        		holder.primaryImage.setVisibility(View.VISIBLE);
        	}
        	else if (setImage && !setDrawable && displayGroup == DISPLAY_GROUP_LIST && displayType == DISPLAY_CIRCLE_TEXT_CONTROLS && imageAspect == IMAGE_TYPE_CIRCLE_IMAGE)
        	{
        		// we need to determine if we need to use the fallback image
        		if ((item.displayImage == null || item.displayImage.equals("")) && holder.primaryImage != null && holder.fallbackImage != null)
        		{
                	// set fallback image to the set drawable
            		holder.fallbackImage.setImageResource(data[position].drawableId);
            		holder.primaryImage.setVisibility(View.GONE);
            		holder.fallbackImage.setVisibility(View.VISIBLE);
                	// flag for no image
                	showImageContainer = false;
        		}
        	}
        	
        	if (showImageContainer && holder.primaryImage != null && holder.fallbackImage != null)
        	{
        		holder.fallbackImage.setVisibility(View.GONE);
        	}
        	
        	// resolve primary image and container color
        	if (setDrawable)
        	{
        		// Drawable ids 0 and -1 both mean no drawable, and the view keeps what it had.
        		if (holder.primaryImage != null && data[position].drawableId != -1 && data[position].drawableId != 0)
        		{
	        		holder.primaryImage.setImageDrawable(context.getResources().getDrawable(data[position].drawableId));
        		}
        	}
        	else
        	{
        		// pr is true when this path has no cached color, which means it needs palette
        		// processing after load.
        		boolean pr = true;
        		if (colorCache != null && colorCache.containsKey(mi.imagePath))
        		{
        			// already have the cached color, no need to process
        			pr = false;
        		}
    			// uncached colors are queued for processing once the image is loaded
        		
        		// load image unless a custom loader is used
        		if (!customImageLoader && setImage)
        		{
        			// An empty or null path skips loading and goes straight to the static fallback
        			// styling.
        			if (mi.imagePath != null && mi.imagePath.length() > 0)
        			{
                		if (pr)
            			{
            				addToProcessingQueue(mi);
            			}
            			
                		final boolean processColors = pr;
                		// The view as bound now, handed to the cached-color step once the image
                		// finishes loading.
                		final View rootRef = v;
                		
            			// begin loading image to view
            			imageLoader.DisplayImage(mi.imagePath, holder.primaryImage, new ImageLoader.OnImageLoadedListener()
            			{
            				@Override
            				public void onImageLoaded(final ImageView view, final Bitmap b)
            				{
            					if (processColors)
            					{
		        					processMaterial();
            					}
            					else
            					{
            						processCachedMaterial(mi.imagePath, position, rootRef);
            					}
            				}
            			}, false);
        			}
        			else
        			{
        				// LAST RESORT (static/default color)
        				handleFallback(v, holder, position);
        			}
        		}
        	}
        	

        	// resolve actions reveal state
        	if (actionsType != ACTIONS_NONE && actionsType != ACTIONS_FAV_ONLY && actionsType != ACTIONS_RESTORE_ONLY)
        	{
	        	// Reapplies the stored state without animation, so a recycled view matches its
	        	// position at once.
	        	if (itemStates[position] == STATE_OVERFLOW)
	        	{
	    			// we show the reveal options
            		setOverflowState((RelativeLayout) v, position, true, false);
            	}
            	else
            	{
            		setOverflowState((RelativeLayout) v, position, false, false);
            	}
        	}
        	
        }
        else if (type == ITEM_SUB_HEADER)
        {
        	setText(holder.primaryText, item.displayText);
        	setText(holder.secondaryText, item.secondary);
        }
        
        // extendView is empty here; subclasses override it to adjust each cell after it is bound.
        if (extendGetView)
        {
        	extendView(v, position);
        }
        
        return v;
	}
	
	/**
	 * Styles a cell that has no image. The container gets the fallback color (except list
	 * circle-controls cells), and when a fallback drawable is set the image is centred at 72 dp in
	 * a grid or 52 dp in a list. Grid cells also get the fallback container color and
	 * fallbackSchemeIsDark contrast; list cells get a 90 dp tall container that is 134 dp wide for
	 * the wide aspect and 90 dp otherwise.
	 */
	private void handleFallback(final View v, final ViewHolder holder, final int position)
	{
		final Resources r;
		
		if (holder.imageContainer != null)
		{
			// The fallback color is applied only when positive, and the list circle-controls
			// layout is skipped.
			if (fallbackColor > 0 && !(displayGroup == DISPLAY_GROUP_LIST && displayType == DISPLAY_CIRCLE_TEXT_CONTROLS))
			{
				holder.imageContainer.setBackgroundColor(context.getResources().getColor(fallbackColor));
			}
			if (fallbackDrawable > 0)
			{
				r = context.getResources();
				int dps;
				
				if (displayGroup == DISPLAY_GROUP_GRID)
				{
					dps = LayoutUtils.dpToPx(context, 72);
				}
				else
				{
					dps = LayoutUtils.dpToPx(context, 52);
				}
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dps, dps);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				holder.primaryImage.setLayoutParams(lp);
				holder.primaryImage.setImageDrawable(r.getDrawable(fallbackDrawable));
				
				if (displayGroup == DISPLAY_GROUP_GRID)
				{
					if (fallbackContainerColor > 0 && holder.colorContainer != null)
					{
						holder.colorContainer.setBackgroundColor(r.getColor(fallbackContainerColor));
					}
					
					// construct text
					constructContainerItem(holder, fallbackSchemeIsDark, position);
				}
				else if (displayGroup == DISPLAY_GROUP_LIST)
				{
					int cWidth;
					if (imageAspect == IMAGE_TYPE_WIDE)
					{
						cWidth = LayoutUtils.dpToPx(context, 134);
					}
					else
					{
						cWidth = LayoutUtils.dpToPx(context, 90);
					}
					
					RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(cWidth, LayoutUtils.dpToPx(context, 90));
            		containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            		holder.imageContainer.setLayoutParams(containerLayoutParams);
				}
			}
		}
	}

	/**
	 * Hook called at the end of getView only when options.extendGetView is true.
	 */
	public void extendView(final View v, final int position)
	{
		
	}
	
	// resolves palette colors for a batch of images off the UI thread
	private class ColorProcessor implements Runnable
	{
		private final MaterialProcessSet item;
		
		public ColorProcessor(final MaterialProcessSet item)
		{
			this.item = item;
		}
		
		@Override
		public void run()
		{
			// resolve color from bitmap cache
			try
			{
				int i, c = item.items.length;
				// Results line up by index with items, which is what onMaterialProcessed and
				// addToColorCache rely on.
				item.results = new ThumbnailCache.PaletteInfo[c];
				
				for (i = 0; i < c; ++i)
				{
					if (!item.items[i].blankFlag)
					{
						item.results[i] = ThumbnailCache.getCachedInfo(item.context, groupTag, item.items[i].imagePath, (byte) 1);
					}
				}
				
				threadHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						onMaterialProcessed(item, true);
					}
				});
			}
			catch (Exception ex)
			{
				// ignored
			}
			catch (Throwable t)
			{
				// ignored
			}
		}
	}
	
	// view holder
    public class ViewHolder
    {
    	public RelativeLayout actionContainer;
    	public RelativeLayout colorContainer;
    	public RelativeLayout imageContainer;
    	public RelativeLayout materialContainer;
    	
    	public ActionButton favourite;
    	public ActionButton ignore;
    	
        public ActionButton addToPlaylist;
        public ActionButton addToQueue;
        public ActionButton overflowButton;
        
        public ActionButton schedule; // time based sort
        
        public ImageView fallbackImage;
        public ImageView primaryImage;

        public TextView primaryText;
        public TextView secondaryText;
    }
    
    // struct
    private static final class MaterialProcessSet
    {
    	public Context context;
    	public MaterialImage items[];
    	public ThumbnailCache.PaletteInfo results[];
    }
    
    // for palette parsing
    public static final class MaterialImage
    {
    	public boolean blankFlag;
    	public int index;
    	public String imagePath;
    	public View root; // only set for cached material
    }
    
    /**
     * Callbacks for item actions; every index is the adapter position stored on the clicked button
     * or tag.
     */
    public interface OnViewEventsListener
    {
    	public abstract void onActionFavourite(final int index);
    	public abstract void onActionUnfavourite(final int index);
    	
    	public abstract void onActionAddToQueue(final int index);
    	public abstract void onActionAddToPlaylist(final int index);
    	public abstract void onActionIgnore(final int index);
    	public abstract void onActionRestore(final int index);
    	public abstract void onActionSchedule(final int index);
    	
    	public abstract void onClick(final int index);
    }
    
    /**
     * Configuration read once by the constructor. A zero int field keeps the adapter's default,
     * and the byte fields take the public ACTIONS_, DISPLAY_ and IMAGE_TYPE_ constants.
     */
    public static final class MaterialOptions
    {
    	public boolean customImageLoader;
    	public boolean imageDrawables;
    	public boolean transparentBackground;
    	public boolean extendGetView = false;
    	public boolean fallbackSchemeIsDark;
    	public boolean hidePrimaryTextOnOverflow = true;
    	public int fallbackBackgroundColor;
    	public int fallbackContainerColor;
    	public int fallbackDrawable;
    	public int forceLayout;
    	public int minimumPrimaryImageHeightGrid;
    	public String groupTag;
    	public byte actionType;
    	public byte displayGroup;
    	public byte displayType;
    	public byte imageType;
    }
    
   
    // dispatches action button clicks by the button's action code
    private final View.OnClickListener actionClickListener=new View.OnClickListener() 
    {        
        @Override
        public void onClick(final View v) 
        {
        	if (actionListener != null)
        	{
        		final ActionButton ab = (ActionButton)v;
        		final byte action = ab.getAction();
        		final int index = ab.getIndex();
        		if (action == ActionButton.ACTION_LIKE)
        		{
        			setFavouriteState(true, ab);
        			actionListener.onActionFavourite(index);
        		}
        		else if (action == ActionButton.ACTION_UNLIKE)
        		{
        			setFavouriteState(false, ab);
        			actionListener.onActionUnfavourite(index);
        		}
        		else if (action == ActionButton.ACTION_QUEUE)
        		{
        			itemStates[index] = STATE_DEFAULT;
        			setOverflowState(getRootAtIndex(index), index, false, true);
        			actionListener.onActionAddToQueue(index);
        		}
        		else if (action == ActionButton.ACTION_IGNORE)
        		{
        			itemStates[index] = STATE_DEFAULT;
        			setOverflowState(getRootAtIndex(index), index, false, true);
        			actionListener.onActionIgnore(index);
        		}
        		else if (action == ActionButton.ACTION_RESTORE)
        		{
        			actionListener.onActionRestore(index);
        		}
        		else if (action == ActionButton.ACTION_SCHEDULE)
        		{
        			itemStates[index] = STATE_DEFAULT;
        			setOverflowState(getRootAtIndex(index), index, false, true);
        			actionListener.onActionSchedule(index);
        		}
        		else if (action == ActionButton.ACTION_ADD_TO_PLAYLIST)
        		{
        			itemStates[index] = STATE_DEFAULT;
        			setOverflowState(getRootAtIndex(index), index, false, true);
        			actionListener.onActionAddToPlaylist(index);
        		}
        		// toggle
        		else if (action == ActionButton.ACTION_OVERFLOW)
        		{
        			// The toggle animates from the current state and then flips it; for example,
        			// STATE_DEFAULT opens the cell and leaves STATE_OVERFLOW.
        			if (itemStates[index] == STATE_OVERFLOW)
        			{
        				setOverflowState(getRootAtIndex(index), index, false, true);
        			}
        			else
        			{
        				setOverflowState(getRootAtIndex(index), index, true, true);
        			}
        			itemStates[index] = ((itemStates[index] == STATE_DEFAULT) ? STATE_OVERFLOW : STATE_DEFAULT);
        		}
        	}
        }
    };
}
