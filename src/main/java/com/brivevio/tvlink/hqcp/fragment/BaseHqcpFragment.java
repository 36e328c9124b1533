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
 * Base for the hqcp screens. It holds the content callback, the caller's window position and
 * animation durations that are set in onAttach.
 */
public abstract class BaseHqcpFragment extends Fragment {
    
    //callback for content interaction
    public interface ContentListener {
	
	    //event on category selection
	    public void openCategory(Section category);
    
        //event on group selection
        public void postComment(ListState item);
	
	    //event on folder selection
	    public void openFolder(ChannelInfo folder, GroupAnimation heroAnimation);
	
	    //event on playlist selection
	    public void openAddToPlaylist(VideoItem playlist);
	
	    //event on playlist selection
	    public void openVideo(VideoItem playItem, Bounds bounds);
	
	    //add a video to a playlist
	    public void openAddComment(VideoItem playItem, VideoItem video);
	
	    //save a new playlist
	    public void savePlaylist(VideoItem playlist, String title, String description, byte privacy);
	
        //requests confirmation of playlist removal
        public void openItem(VideoItem playItem, Bounds bounds);

        //handle playlist reordering
        public void playAlbumVideos(VideoItem[] playlists, VideoItem target, Bounds bounds);

        //handles moving a playlist within a list of playlists
        public void playVideos(VideoItem[] playlists, VideoItem target, Bounds bounds);
	
	    //follows a playlist
	    public void deletePlaylist(VideoItem playItem);
	
	    //pin a playlist
	    public void pinPlaylist(VideoItem playItem);
	
	    //unpin a playlist
	    public void unpinPlaylist(VideoItem playItem);
	
	    //fires a refresh
        public void signOut();

        //requests selection clear
        public void clearSelection();

        //peroforms a playlist remove action
        public void addToQueue(VideoItem playItem);

        //requests display of playlist info
        public void unsubscribe(VideoItem playItem);
	
	    //request media service to play media
	    public void removeFavourite(VideoItem playItem);
	
	    //request download of playlist media
	    public void showPlaylist(VideoItem playItem);
	
	    //request edit playlist contents screen
	    public void addFavourite(VideoItem playItem);
	
	    //requests confirmation of merge action
	    public void removeFromPlaylist(VideoItem source, VideoItem target);
	
	    //requests share action for playlist
	    public void showChannel(VideoItem playItem);
	
	    //gets whether the playlist can be edited
	    public boolean toggleChannelSubscription(VideoItem existingList);
	
	    //requests opening of a channel
	    public void deleteAlbum(Channel channel);
	
	    //requests a folder to be added from channel to a playlist
	    public void removeAlbumVideo(Channel channel, VideoItem playItem);
	
	    //creates a new vimeo folder (channel)
	    public void updateAlbum(Channel existingChannel, String name, String desc);
        
        //shows a user facing error
	    public void showCategory(String error);
	
	    //handles request for search
	    public void search(String terms);
	
	    //requests a refresh
	    public void refresh();
	
	    //gets value to highlight item when selected from listing
	    public boolean toggleGroupSubscription(Group item);
	
	    //gets value to highlight item when selected from listing
	    public boolean toggleUserFollow(User item);
	
	    //requests saving of a vimeo video
	    public void leaveGroup(Group item);
	
	    //requests open collections details
	    public void showUser(User collection);
	
	    //requests open vimeo video
	    public void showGroup(Group video);
	
	    //requests saving of vimeo resources
	    public void unfollowUser(User collection);
	
	    //requests dismiss / closure of fragment
	    public void dismiss();
	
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
    protected int position;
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

    //sets the selection listener and also the position of the calling window
    public void setListener(ContentListener listener, int position) {

        this.position = position;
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
