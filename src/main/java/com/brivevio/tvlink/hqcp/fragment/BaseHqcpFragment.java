package com.brivevio.tvlink.hqcp.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.model.JsonMapper.ChannelInfo;
import com.brivevio.tvlink.hqcp.model.JsonMapper.ListState;
import com.brivevio.tvlink.hqcp.model.JsonMapper.Section;
import com.brivevio.tvlink.hqcp.model.JsonMapper.VideoItem;
import com.brivevio.tvlink.ui.GroupAnimation;
import com.brivevio.tvlink.util.LayoutUtils.Bounds;
import com.brivevio.tvlink.vimeo.api.VimeoJson.Channel;
import com.brivevio.tvlink.vimeo.api.VimeoJson.Group;
import com.brivevio.tvlink.vimeo.api.VimeoJson.User;

/**
 * Base for the hqcp screens. It holds the content callback, the caller's bottom padding and
 * animation durations that are set in onAttach.
 */
public abstract class BaseHqcpFragment extends Fragment {
    
    //callback for content interaction
    public interface ContentListener {
	
	    //event on category selection
	    public void openCategory(Section category);
    
        //posts a comment
        public void postComment(ListState item);
	
	    public void applyChannelBranding(ChannelInfo folder, GroupAnimation heroAnimation);
	
	    //opens the add to playlist panel
	    public void openAddToPlaylist(VideoItem playlist);
	
	    //plays a video
	    public void openVideo(VideoItem playItem, Bounds bounds);
	
	    //opens the add comment screen
	    public void openAddComment(VideoItem channel, VideoItem video);
	
	    //save a new playlist
	    public void savePlaylist(VideoItem playlist, String title, String description, byte privacy);
	
        //opens an item by its type
        public void openItem(VideoItem playItem, Bounds bounds);

        //plays a list of album videos from the given item
        public void playAlbumVideos(VideoItem[] playlists, VideoItem target, Bounds bounds);

        //plays a list of videos from the given item
        public void playVideos(VideoItem[] playlists, VideoItem target, Bounds bounds);
	
	    //deletes a playlist
	    public void deletePlaylist(VideoItem playItem);
	
	    //pin a playlist
	    public void pinPlaylist(VideoItem playItem);
	
	    //unpin a playlist
	    public void unpinPlaylist(VideoItem playItem);
	
	    //signs out
        public void signOut();

        //requests selection clear
        public void clearSelection();

        //adds an item to the queue
        public void addToQueue(VideoItem playItem);

        //unsubscribes from the item's channel
        public void unsubscribe(VideoItem playItem);
	
	    //removes a favourite
	    public void removeFavourite(VideoItem playItem);
	
	    //opens a playlist
	    public void showPlaylist(VideoItem playItem);
	
	    //adds a favourite
	    public void addFavourite(VideoItem playItem);
	
	    //removes a video from a playlist
	    public void removeFromPlaylist(VideoItem source, VideoItem target);
	
	    //opens a channel
	    public void showChannel(VideoItem playItem);
	
	    //toggles the channel subscription, returns whether it succeeded
	    public boolean toggleChannelSubscription(VideoItem existingList);
	
	    //deletes an album
	    public void deleteAlbum(Channel channel);
	
	    //removes a video from an album
	    public void removeAlbumVideo(Channel channel, VideoItem playItem);
	
	    //updates an album's name and description
	    public void updateAlbum(Channel existingChannel, String name, String desc);
        
        //opens a category
	    public void showCategory(String error);
	
	    //handles request for search
	    public void search(String terms);
	
	    //requests a refresh
	    public void refresh();
	
	    //toggles a group subscription
	    public boolean toggleGroupSubscription(Group item);
	
	    //toggles following a user
	    public boolean toggleUserFollow(User item);
	
	    //leaves a group
	    public void leaveGroup(Group item);
	
	    //opens a user
	    public void showUser(User collection);
	
	    //opens a group
	    public void showGroup(Group video);
	
	    //unfollows a user
	    public void unfollowUser(User collection);
	
	    public void resetHeaderStyle();
	
	    //requests a search for the query
	    public void searchFor(String query);
        
    }
    
    public interface ActionCallback {
    
	    public void onAction();
	    
    }
    
    //listens to data load state changes
    public interface StateListener {
    
	    /**
	     * TabbedFragment treats state 0 as content ready, unless it is restoring, in which case
	     * any state counts.
	     */
	    public void onStateChanged(byte state);
    
    }
    
	protected ContentListener listener;
    protected int bottomPadding;
    protected ExtendedApp.AnimationConfig animationDurations;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
        final Resources res;
        final Context ctx;
        
        if (context != null) {
        
	        //load animation durations
	        ctx = context.getApplicationContext();
	        // instanceof is false for null, so only the ExtendedApp case gets durations from the
	        // app.
	        if (ctx != null && (ctx instanceof ExtendedApp)) {
	
		        animationDurations = ((ExtendedApp)ctx).getScreenConfig(context);
	
	        }
	
	        // Falls back to the platform's short, medium and long durations. After onAttach with a
	        // non-null context, animationDurations is never null, and subclasses read it without
	        // checks.
	        if (animationDurations == null) {
	        
		        //animation durations not available from app
		        res = context.getResources();
		
		        animationDurations = new ExtendedApp.AnimationConfig();
		        animationDurations.shortAnimTime = res.getInteger(android.R.integer.config_shortAnimTime);
		        animationDurations.mediumAnimTime = res.getInteger(android.R.integer.config_mediumAnimTime);
		        animationDurations.longAnimTime = res.getInteger(android.R.integer.config_longAnimTime);
		
	        }
	
        }
		
	}
	
	/**
	 * Default does nothing. Subclasses override it to reload their list.
	 */
	public void refresh() {
		
		//override to refresh list items
		
	}

    //override to allow for item selection.  child classes responsible for implementing a selected state
    public boolean isSelectable() {

        return false;

    }

    //sets the selection listener and also the bottom padding of the calling window
    public void setListener(ContentListener listener, int bottomPadding) {

        this.bottomPadding = bottomPadding;
        this.listener = listener;

    }

    //notifies listener that a refresh was requested
    protected void notifyRefresh() {

        if (this.listener != null) {

            this.listener.refresh();

        }

    }
	
	//gets whether you are in landscape tablet grid view
	protected boolean isTabletLandscapeGrid(LinearLayoutManager layoutManager, Resources resources) {
		
		// All conditions must hold: a GridLayoutManager, landscape orientation and the isTablet
		// flag. A plain LinearLayoutManager always gives false.
		return (layoutManager != null &&
				resources != null &&
				(layoutManager instanceof GridLayoutManager) &&
				resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
				resources.getBoolean(R.bool.isTablet));
		
	}
	
	//creates appropriate layout manager based on device size and orientation
	protected LinearLayoutManager createLayoutManager(Context context) {
		
		final boolean useGrid, largeTablet, isTablet;
		final int numColumns;
		final Resources res;
		final LinearLayoutManager layoutManager;
		
		if (context != null) {
			
			res = context.getResources();
			isTablet = res.getBoolean(R.bool.isTablet);
			largeTablet = res.getBoolean(R.bool.isExtraLarge);
			// The grid is only used on a tablet in landscape. An extra-large tablet gets 3
			// columns, another tablet gets 2, and phones or portrait get a single-column list.
			useGrid = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && isTablet;
			numColumns = (largeTablet) ? 3 : 2;
			
			if (useGrid) {
				
				//create linear layout manager with grid configuration
				layoutManager = new GridLayoutManager(context, numColumns);
				
			} else {
				
				//create linear layout
				layoutManager = new LinearLayoutManager(context);
				
			}
			
		} else {
			
			// A null context yields a null manager, which callers must check.
			layoutManager = null;
			
		}
		
		return layoutManager;
		
	}

}
