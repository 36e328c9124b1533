/*
 * Shows one playlist row with a circular thumbnail, or a styled fallback button when there is no
 * thumbnail, plus a title and secondary text. bind tags the root, thumbnail and fallback views
 * with a RefTag that holds the row index, and attaches one shared click listener to all three. A
 * tap on any of them reports that index to the SimpleItemClickListener given in bind. After
 * destroy clears that listener, taps are ignored.
 */
package com.brivevio.tvlink.hqcp.playlist.viewholder;

import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

//displys a single playlist in a list
public class RemotePlaylistViewHolder extends BaseViewHolder {

	private final View rootView;
	private final CircleImageView thumb;
	private final FloatingActionButton fallbackIcon;
	private final TextView titleText, subtitleText;
	/**
	 * Set on each bind; it is null before the first bind and after destroy.
	 */
	private SimpleItemClickListener itemClickListener;
	
	//caputres clicks for fragment to react upon
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			final Object viewTag;
			final RefTag tag;
			
			if (v != null && itemClickListener != null) {
				
				//get data stored in layout
				viewTag = v.getTag();
				if (viewTag != null && viewTag instanceof RefTag) {
					
					//notify listener
					tag = (RefTag) viewTag;
					// Only the stored row index reaches the listener. For example, a row bound at
					// index 4 reports 4 from any of its three views.
					itemClickListener.onClick(tag.pos);
					
				}
				
			}
			
		}
		
	};
	
	@Override
	public void setInitialDisplay(int position) {
	}

	@Override
	public void bindInvalidDataSet() {
	}

	@Override
	public void destroy() {
		this.itemClickListener = null;
	}
	
	@Override
	public boolean useRipple() {
		return true;
	}
	
	//initialize class and views
	public RemotePlaylistViewHolder(View view) {
		super(view);
		
		this.rootView = view;
		this.thumb = (CircleImageView) view.findViewById(R.id.remote_playlist_thumb);
		this.fallbackIcon = (FloatingActionButton) view.findViewById(R.id.remote_playlist_fallback_icon);
		this.titleText = (TextView) view.findViewById(R.id.remote_playlist_title);
		this.subtitleText = (TextView) view.findViewById(R.id.remote_playlist_secondary);
		
	}
	
	//binds playlist data for user to see
	public void bind(Resources res, ImageLoader imgLoader, MediaItem video, int index, SimpleItemClickListener clickListener) {
		
		final RefTag tag;
		
		// If the loader or item is null, nothing changes and the views keep the previous content,
		// tags and listener.
		if (imgLoader != null && video != null) {
			
			//assign click listener
			this.itemClickListener = clickListener;

			//load image
			if (video.thumb != null && video.thumb.length() > 0) {
				
				//load thumbnail
				imgLoader.DisplayImage(video.thumb, this.thumb, false);
				
				//toggle views
				this.thumb.setVisibility(View.VISIBLE);
				// Visibility is set both ways because bind can run again on the same holder with
				// an item of the other kind.
				this.fallbackIcon.setVisibility(View.GONE);
				
			} else {
				
				this.thumb.setVisibility(View.GONE);
				
				//style fallback
				ViewHelper.styleButton(fallbackIcon,
						new int[] {ViewHelper.getColorCompat(res, R.color.primary_deep_grey),
								ViewHelper.getColorCompat(res, R.color.negative_deep_grey),
								ViewHelper.getColorCompat(res, R.color.primary_deep_grey)}, null, null);
				
				this.fallbackIcon.setVisibility(View.VISIBLE);
				
			}
			
			//bind title
			if (this.titleText != null) {
			
				this.titleText.setText(video.displayName);
			
			}
			
			//bind secondary
			if (this.subtitleText != null) {
				
				this.subtitleText.setText(video.secondary);
			
			}
			
			//bind position to class
			tag = new RefTag(index, 0);
			this.rootView.setTag(tag);
			this.thumb.setTag(tag);
			this.fallbackIcon.setTag(tag);
			
			//register clickers
			this.rootView.setOnClickListener(this.clickListener);
			this.thumb.setOnClickListener(this.clickListener);
			this.fallbackIcon.setOnClickListener(this.clickListener);
			
		}
	
	}

}
