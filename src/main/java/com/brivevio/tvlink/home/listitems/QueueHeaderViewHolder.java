/*
 * Drives the header row of the media queue: it shows the item count, a clear button and a
 * save-to-playlist flow. The save flow switches a buttons container for a name entry container,
 * either instantly or by sliding both horizontally. configure stores the animation config,
 * Resources and QueueCallbacks, forces the starting layout, sets the count, attaches the four
 * click listeners, and returns a CountListener that the caller uses to push later count changes.
 * Each change of save visibility and each non-empty submitted name is reported to QueueCallbacks.
 */
package com.brivevio.tvlink.home.listitems;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.home.base.QueueFragment.QueueCallbacks;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.BackHandleEditText;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * View holder for the queue header in the Media Queue view.
 */
public class QueueHeaderViewHolder extends BaseViewHolder {

    private final TextView countText;
    private final TextView clearButton;
    private final TextView saveToPlaylistButton;
    private final RelativeLayout buttonsContainer;
    private final RelativeLayout saveContainer;
    private final BackHandleEditText saveEditText;
    private final ImageView cancelButton;
    private final ImageView okButton;

    /**
     * Supplies the short animation time for the slide between the buttons and the save entry.
     */
    private ExtendedApp.AnimationConfig animationConfig;
    private Resources resources;
    /**
     * The save state currently shown. setSaveVisible compares against it to skip calls that change
     * nothing.
     */
    private boolean saveVisible = false;
    private QueueCallbacks queueListener;

    public QueueHeaderViewHolder(View itemView) {
        super(itemView);

        //find references
        this.countText = (TextView) itemView.findViewById(R.id.home_queue_header_secondary);
        this.clearButton = (TextView) itemView.findViewById(R.id.home_queue_header_clear_button);
        this.saveToPlaylistButton = (TextView) itemView.findViewById(R.id.home_queue_header_save_to_playlist_button);
        this.buttonsContainer = (RelativeLayout) itemView.findViewById(R.id.home_queue_header_buttons_container);
        this.saveContainer = (RelativeLayout) itemView.findViewById(R.id.home_queue_header_save_to_playlist_container);
        this.saveEditText = (BackHandleEditText) itemView.findViewById(R.id.home_queue_header_save_to_playlist_edittext);
        this.cancelButton = (ImageView) itemView.findViewById(R.id.home_queue_header_save_to_playlist_cancel);
        this.okButton = (ImageView) itemView.findViewById(R.id.home_queue_header_save_to_playlist_okay);
    }

    public CountListener configure(final ExtendedApp.AnimationConfig animationConfig,
                                   final Resources resources,
                                   final int currentCount,
                                   final QueueCallbacks queueCallbacks,
                                   final boolean showSave){

        if(animationConfig == null || resources == null || queueCallbacks == null){
            // With a missing argument, nothing is stored and no listener is attached, but the
            // count listener is still returned. Its updates do nothing until resources are set.
            return this.countListener;
        }

        this.animationConfig = animationConfig;
        this.resources = resources;
        this.queueListener = queueCallbacks;
        // saveVisible already equals showSave here, so the call below goes ahead only because
        // force is true and resources were just set.
        this.saveVisible = showSave;

        //set initial non animated state
        setSaveVisible(showSave, false, true);

        //set count
        updateCount(currentCount);

        //set listeners
        this.clearButton.setOnClickListener(this.clearClickListener);
        this.saveToPlaylistButton.setOnClickListener(this.saveClickListener);
        this.okButton.setOnClickListener(this.okClickListener);
        this.cancelButton.setOnClickListener(this.cancelClickListener);

        return this.countListener;
    }

    private void updateCount(final int count){

        // Before configure sets resources, count updates are dropped.
        if(this.countText != null && this.resources != null){
            this.countText.setText(this.resources.getString(R.string.count_items, Integer.toString(count)));
        }
    }

    private void setSaveVisible(final boolean visible, final boolean animate, final boolean force){

        // Skips a call that would not change the state, unless it is forced after resources are
        // set, as on the first layout in configure.
        if(visible == this.saveVisible && !(force && this.resources != null)){

            //already in this state, nothing to do
            return;
        }

        //animate?
        if(force){

            // A forced change swaps the two containers at once, so the starting layout never
            // animates.
            this.buttonsContainer.setVisibility(visible ? View.GONE : View.VISIBLE);
            this.saveContainer.setVisibility(visible ? View.VISIBLE : View.GONE);

        }else if(animate){

            //display save to playlist
            final int containerWidth = this.buttonsContainer.getWidth();
            final float offset = LayoutUtils.dpToPxRes(this.resources, 16);
            // For example, with a 300px container and a 32px offset, showing save slides the
            // buttons from 32 to -300 and the save container from 332 to 32. Hiding runs both in
            // reverse.
            Animations.x(this.buttonsContainer, visible ? offset : -containerWidth, visible ? -containerWidth : offset, null, this.animationConfig.shortAnimTime, this.animationConfig);
            Animations.x(this.saveContainer, visible ? containerWidth + offset : offset, visible ? offset : containerWidth + offset, null, this.animationConfig.shortAnimTime, this.animationConfig);

        }else{

            this.buttonsContainer.setVisibility(visible ? View.GONE : View.VISIBLE);
            this.saveContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        //keep track of visibility
        this.saveVisible = visible;

        //notify queue listener
        if(this.queueListener != null){

            // Called on every change that gets this far, including the first forced layout.
            this.queueListener.onSaveVisibleChanged(visible);
        }
    }

    private void submitSave(){

        //check state
        if(this.saveEditText == null || this.queueListener == null) {

            // Once destroy has cleared the listener, submitting does nothing and the save entry
            // stays open.
            return;
        }

        //get the text and notify
        final String enteredText = this.saveEditText.getText().toString();
        // An empty name is not reported, but the save entry is still closed below. The typed text
        // is never cleared here.
        if(enteredText.length() > 0){

            // The entered playlist name is passed through onSaveAsPlaylist.
            this.queueListener.onSaveAsPlaylist(enteredText);
        }

        //hide the save ui
        setSaveVisible(false, true, false);
    }

    //** BEGIN LISTENER DEFINITIONS **

    public interface CountListener {

        void onCountChanged(int count);
    }

    /**
     * Returned by configure, so the owner can refresh the count label without binding the whole
     * header again.
     */
    private final CountListener countListener = new CountListener() {
        @Override
        public void onCountChanged(int count) {
            updateCount(count);
        }
    };

    private final View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(QueueHeaderViewHolder.this.queueListener != null){
                // The clear button is reported as onClearClicked. The header itself changes
                // nothing.
                QueueHeaderViewHolder.this.queueListener.onClearClicked();
            }
        }
    };

    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opening the save entry always animates; only configure places it without animation.
            setSaveVisible(true, true, false);
        }
    };

    private final View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            submitSave();
        }
    };

    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancelling hides the entry with the same animation and does not clear the typed
            // name.
            setSaveVisible(false, true, false);
        }
    };

    //** END LISTENER DEFINITIONS **

    @Override
    public void setInitialDisplay(int duration) {

    }

    @Override
    public void bindInvalidDataSet() {

    }

    @Override
    public boolean useRipple(){
        return false;
    }

    @Override
    public void destroy() {
        // Only the callbacks are dropped. Resources and the animation config stay, so count
        // updates still work.
        this.queueListener = null;
    }
}
