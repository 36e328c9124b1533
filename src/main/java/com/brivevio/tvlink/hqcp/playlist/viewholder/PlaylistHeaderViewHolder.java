/*
 * Shows a playlist's name and video count as a header with edit and delete actions, and lets the
 * user edit the name, description and privacy inline. bind stores the context, playlist, callback
 * and privacy option bytes, fills the labels and spinner, registers the four click listeners and
 * returns the count listener that the caller uses to refresh the count label. Edit slides the
 * button row off screen and grows the edit panel, and cancel reverses that; okay runs saveEdits
 * first, which reports the new values through ItemCallback.onItemEdited, and then closes the
 * panel. After destroy, each click and count update does nothing, because every path checks the
 * cleared context or callback.
 */
package com.brivevio.tvlink.hqcp.playlist.viewholder;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.callbacks2.ItemCallback;
import com.brivevio.tvlink.hqcp.model.JsonMapper.VideoItem;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

public class PlaylistHeaderViewHolder extends BaseViewHolder {
	
	//listener for notifying listening fragment when video count changes
	public interface VideoCountListener {
	
		public void onCountChanged(int count);
	
	}
	
	/**
	 * Shared animation timings; shortAnimTime drives both the button slide and the panel resize,
	 * and the whole config is passed on to the Animations helpers.
	 */
	private final ExtendedApp.AnimationConfig durations;
	private final RelativeLayout rootLayout, buttonsContainer, editContainer;
	private final TextView nameText, secondaryText;
	private final ImageView editButton, deleteButton, cancelButton, okayButton;
	private final EditText nameEdit, descriptionEdit;
	private final Spinner statusSpinner;
	private VideoItem playlist;
	private byte[] privacyOptions; //stored to sync spinner postion with values
	private Context context;
	private ItemCallback editListener;
	
	//returned to the caller so it can report video count changes
	private final VideoCountListener countListener = new VideoCountListener() {
		
		// Does nothing until bind has set context and playlist, and again after destroy has
		// cleared context. Otherwise it updates the label; the removal counts the video in the
		// shared item (adjustMyPlaylistCount).
		@Override
		public void onCountChanged(int count) {
		
			final Resources res;
		
			// Before the first bind and after destroy, one of these is null and the update is
			// dropped.
			if (context != null && secondaryText != null && playlist != null) {
			
				//update the disply
				res = context.getResources();
				// For example, onCountChanged(5) formats "5" into the count_videos string.
				secondaryText.setText(res.getString(R.string.count_videos, Integer.toString(count)));
			
			}
		
		}
	
	};
	
	@Override
	public void setInitialDisplay(int position) {
	}

	@Override
	public void bindInvalidDataSet() {
	}

	//clears references
	@Override
	public void destroy() {
		// Only the callback and context are cleared. The playlist and privacy options stay until
		// the next bind replaces them.
		this.editListener = null;
		this.context = null;
	}
	
	private final View.OnClickListener editClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			animateEditMode(true);
		
		}
	
	};
	
	private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
	
			// This only forwards the request; the header itself does not change.
			if (editListener != null) {
			
				//request delete action from parent fragment
				editListener.onRemoveRequested(playlist);
			
			}
		
		}
	
	};
	
	private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
		
			animateEditMode(false);
		
		}
	
	};
	
	private final View.OnClickListener saveClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
		
			// The values are read and sent while the fields still hold them. If editListener is
			// null, saveEdits returns without sending anything and the panel still closes.
			saveEdits();
			animateEditMode(false);
		
		}
	
	};
	
	@Override
	public boolean useRipple() {
		return false;
	}

	//initialize class and views
	public PlaylistHeaderViewHolder(RelativeLayout layout, ExtendedApp.AnimationConfig durations) {
		// The views are looked up once here. bind and animateEditMode use most of them without
		// null checks, so the layout must contain these ids.
		super(layout);
		
		this.rootLayout = layout;
		this.buttonsContainer = (RelativeLayout) layout.findViewById(R.id.hqcp_playlist_management_header_buttons_container);
		this.editContainer = (RelativeLayout) layout.findViewById(R.id.hqcp_playlist_management_header_edit_container);
		this.nameText = (TextView) layout.findViewById(R.id.hqcp_playlist_management_header_name);
		this.secondaryText = (TextView) layout.findViewById(R.id.hqcp_playlist_management_header_secondary);
		this.editButton = (ImageView) layout.findViewById(R.id.hqcp_playlist_management_action_edit);
		this.deleteButton = (ImageView) layout.findViewById(R.id.hqcp_playlist_management_action_delete);
		this.nameEdit = (EditText) layout.findViewById(R.id.hqcp_playlist_management_header_edit_name_edittext);
		this.descriptionEdit = (EditText) layout.findViewById(R.id.hqcp_playlist_management_header_edit_description_edittext);
		this.statusSpinner = (Spinner) layout.findViewById(R.id.hqcp_playlist_management_header_edit_status_spinner);
		this.cancelButton = (ImageView) layout.findViewById(R.id.hqcp_playlist_management_header_edit_cancel);
		this.okayButton = (ImageView) layout.findViewById(R.id.hqcp_playlist_management_header_edit_okay);
		this.durations = durations;
		
	}
	
	/**
	 * Returns countListener even when the guard below skips binding; in that case the fields keep
	 * the values from any earlier bind.
	 */
	public VideoCountListener bind(final Context context, final VideoItem item, final Resources res,
	                               final ItemCallback callback, final int backgroundColorId, final byte[] options) {
	
		final ArrayAdapter<String> adapter;
		int index, i;
	
		// Nothing is bound without an item, a root layout and a context, because the label strings
		// and the spinner adapter need them.
		if (item != null && this.rootLayout != null && context != null) {
			
			//assign for use in other methods
			this.context = context;
			this.editListener = callback;
			this.playlist = item;
			this.privacyOptions = options;
			
			//apply backgground?
			if (backgroundColorId != 0) {
				
				//apply bg color
				this.rootLayout.setBackgroundColor(ViewHelper.getColorCompat(res, backgroundColorId));
				
			}
			
			//set name and video count
			this.nameText.setText((item.title != null) ? item.title : "");
			// For example, a playlistItemCount of 12 shows as count_videos with "12".
			this.secondaryText.setText(res.getString(R.string.count_videos, Integer.toString(item.playlistItemCount)));
		
			//set edit fields initial values
			if (item.title != null) {
				
				// A null title or description leaves whatever text the edit field already holds.
				this.nameEdit.setText(item.title);
				
			}
			if (item.description != null) {
				
				this.descriptionEdit.setText(item.description);
				
			}
			
			//load adapter
			if (this.statusSpinner != null && options != null) {
				
				// A new adapter is built on each bind, so labels from a previous playlist are not
				// carried over.
				adapter = new ArrayAdapter<>(context, R.layout.dropdown_container_item_darkbg);
				index = -1;
				
				// Labels are added in option order, so for values 0 to 3 spinner position i stands
				// for options[i], the mapping saveEdits relies on. If several options equal the
				// playlist's privacy, the last one wins.
				for (i = 0; i < options.length; i++) {
					
					if (item.privacy == options[i]) {
						
						index = i;
						
					}
					
					//apply label based on value
					switch (options[i]) {
					
						case 0:
							adapter.add(res.getString(R.string.privacy_default));
							break;
						case 1:
							adapter.add(res.getString(R.string.privacy_public));
							break;
						case 2:
							adapter.add(res.getString(R.string.privacy_private));
							break;
						case 3:
							adapter.add(res.getString(R.string.privacy_unlisted));
							break;
							
					}
					
				}
				
				//setup adapter
				adapter.setDropDownViewResource(R.layout.dropdown_item);
				this.statusSpinner.setAdapter(adapter);
				// When no option matches, index stays -1 and the spinner keeps the adapter's first
				// entry.
				if (index >= 0) {
					
					//select the playlist's current privacy
					this.statusSpinner.setSelection(index);
					
				}
				
			}
		
			//register click listeners
			this.editButton.setOnClickListener(this.editClickListener);
			// These are fixed listener instances that read the current fields, so registering them
			// again on each bind does not stack handlers.
			this.deleteButton.setOnClickListener(this.deleteClickListener);
			this.cancelButton.setOnClickListener(this.cancelClickListener);
			this.okayButton.setOnClickListener(this.saveClickListener);
		
		}
		
		return this.countListener;
	
	}
	
	/**
	 * With open true, on a 1080px-wide screen where 16dp is 32px, the buttons move from x 32 to
	 * 1080 and the edit panel grows from 0 to its measured height. Closing swaps both ranges, so
	 * the buttons return to 32 and the panel shrinks to 0.
	 */
	private void animateEditMode(boolean open) {
	
		final Resources res;
		final InputMethodManager imm;
		final float pWidth, fromX, toX;
		final int pDimen, fromHeight, toHeight, newH;
	
		//show/hide appropriate layout
		if (this.buttonsContainer != null && this.editContainer != null && this.context != null) {
			
			//get dimensions
			res = context.getResources();
			pWidth = res.getDisplayMetrics().widthPixels;
			pDimen = LayoutUtils.dpToPxRes(res, 16);
			
			//calc x positions
			fromX = (open) ? pDimen : pWidth;
			toX = (open == false) ? pDimen : pWidth;
			
			//get height to animate to
			this.editContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			// Measuring with both specs unspecified gives the panel's natural height even while it
			// is collapsed to 0.
			newH = this.editContainer.getMeasuredHeight();
			
			//get heights
			fromHeight = (open) ? 0 : newH;
			toHeight = (open) ? newH : 0;
			
			//slide buttons and resize edit panel
			Animations.x(this.buttonsContainer, fromX, toX, null, durations.shortAnimTime, durations);
			Animations.height(this.editContainer, fromHeight, toHeight, null,
					durations.shortAnimTime, newH, durations);
			
			//show or hide keyboard
			imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			
			if (open) {
				
				// Focus has to be on the name field before showSoftInput, otherwise the keyboard
				// request has no target.
				this.nameEdit.requestFocus();
				imm.showSoftInput(this.nameEdit, InputMethodManager.SHOW_IMPLICIT);
			
			} else {
				
				imm.hideSoftInputFromWindow(this.nameEdit.getWindowToken(), 0);
				
			}
			
		}
	
	}
	
	private void saveEdits() {
	
		final String name, description;
		final int method;
		byte newPrivacy;
	
		if (this.nameEdit != null && this.descriptionEdit != null && this.statusSpinner != null &&
				this.editListener != null && this.privacyOptions != null) {
		
			//get the values from the edit fields
			name = this.nameEdit.getText().toString();
			description = this.descriptionEdit.getText().toString();
			method = this.statusSpinner.getSelectedItemPosition();
			// getSelectedItemPosition returns -1 when nothing is selected, which falls back to
			// privacy 0. Otherwise, for example, position 1 with options {0, 1, 2} gives 1.
			newPrivacy = (method >= 0 && method < this.privacyOptions.length) ? this.privacyOptions[method] : 0;
			
			//notify listener of the edits
			this.editListener.onItemEdited(this.playlist, name, newPrivacy, description);
	
			//save locally
			if (this.nameText != null) {
			
				// Only the name label is updated here; the count label is unaffected, and
				// description and privacy are not shown in the header.
				this.nameText.setText(name);
			
			}
		
		}
	
	}

}
