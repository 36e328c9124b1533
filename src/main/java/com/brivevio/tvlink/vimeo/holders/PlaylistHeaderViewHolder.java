/*
 * Drives the header of a playlist screen. It shows the playlist name and video count and toggles
 * an inline panel for editing the name and description. bind() stores the Channel, Context and
 * PlaylistCallback, fills both the labels and the edit fields, wires four buttons, and returns a
 * CountListener for later count updates. Edit slides the action buttons off screen while the edit
 * panel grows to its measured height and the keyboard opens. Cancel reverses this, and okay first
 * sends the new texts through saveEdit() and then reverses it. After destroy() clears the callback
 * and context, every handler and the edit animation do nothing.
 */
package com.brivevio.tvlink.vimeo.holders;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp.AnimationConfig;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.vimeo.api.VimeoJson.Channel;
import com.brivevio.tvlink.vimeo.listing.AccountPlaylistsFragment.PlaylistCallback;

public class PlaylistHeaderViewHolder extends BaseViewHolder {

    /**
     * bind() hands this to the caller so it can push a new video count. It writes the count into
     * the label only; the removal counts the video in the shared Channel (adjustVimeoCount).
     */
    private final CountListener countListener = new CountListener() {

        @Override
        public void onCountChanged(int newCount) {

            // update field
            if(context != null && secondaryView != null && playlist != null) {

                // update view
                Resources resources = context.getResources();
                // newCount is turned into decimal text, so 12 becomes "12", matching the format
                // bind() uses for item.videoCount.
                secondaryView.setText(resources.getString(R.string.count_videos, Integer.toString(newCount)));
            }
        }
    };

    private final View.OnClickListener editClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            animateEditMode(true);
        }
    };

    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(callback != null) {
                // This handler is attached only inside bind(), after playlist has been set, so the
                // Channel passed on is the one bound last.
                callback.onPlaylistRemoved(playlist);
            }
        }
    };

    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            animateEditMode(false);
        }
    };

    private final View.OnClickListener okayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Saving runs before the collapse, so the name label already shows the new text when
            // the buttons slide back.
            saveEdit();
            animateEditMode(false);
        }
    };

    private final RelativeLayout root;
    private final RelativeLayout buttonsContainer;
    private final RelativeLayout editContainer;
    private final RelativeLayout editStatus;

    private final TextView nameView;
    private final TextView secondaryView;
    private final ImageView editButton;
    private final ImageView deleteButton;

    private final EditText nameEdit;
    private final EditText descriptionEdit;
    private final Spinner statusSpinner;
    private final ImageView cancelButton;
    private final ImageView okayButton;

    /**
     * Supplies the short animation duration and is passed to both animation helpers.
     */
    private final AnimationConfig appState;

    private Channel playlist;
    private Context context;
    private PlaylistCallback callback;

    @Override
    public void destroy() {
        callback = null;
        context = null;
    }

    @Override
    public boolean useRipple() {
        return false;
    }

    public PlaylistHeaderViewHolder(RelativeLayout layout, AnimationConfig state) {
        super(layout);
        root = layout;
        buttonsContainer = (RelativeLayout) layout.findViewById(R.id.hqcp_playlist_management_header_buttons_container);
        editContainer = (RelativeLayout) layout.findViewById(R.id.hqcp_playlist_management_header_edit_container);
        editStatus = (RelativeLayout) layout.findViewById(R.id.hqcp_playlist_management_header_edit_status);
        nameView = (TextView) layout.findViewById(R.id.hqcp_playlist_management_header_name);
        secondaryView = (TextView) layout.findViewById(R.id.hqcp_playlist_management_header_secondary);
        editButton = (ImageView) layout.findViewById(R.id.hqcp_playlist_management_action_edit);
        deleteButton = (ImageView) layout.findViewById(R.id.hqcp_playlist_management_action_delete);
        nameEdit = (EditText) layout.findViewById(R.id.hqcp_playlist_management_header_edit_name_edittext);
        descriptionEdit = (EditText) layout.findViewById(R.id.hqcp_playlist_management_header_edit_description_edittext);
        statusSpinner = (Spinner) layout.findViewById(R.id.hqcp_playlist_management_header_edit_status_spinner);
        cancelButton = (ImageView) layout.findViewById(R.id.hqcp_playlist_management_header_edit_cancel);
        okayButton = (ImageView) layout.findViewById(R.id.hqcp_playlist_management_header_edit_okay);
        appState = state;
    }

    /**
     * Whenever item, root and context are non-null, resources must be non-null too, because it is
     * used without a check. The CountListener is returned even when validation fails. It does
     * nothing unless some bind has succeeded and destroy() has not run since.
     */
    public CountListener bind(Context context, Channel item, Resources resources, PlaylistCallback callback, int backgroundColorResId) {

        // validate
        if (item != null && root != null && context != null) {

            // store reference
            this.context = context;
            this.callback = callback;

            // set data field
            playlist = item;

            // bake background color
            if (backgroundColorResId != 0) {
                // A zero id keeps the current background, so a recycled header keeps whatever
                // color it had.
                root.setBackgroundColor(ViewHelper.getColorCompat(resources, backgroundColorResId));
            }

            // regular view items
            nameView.setText((item.name != null ? item.name : ""));
            secondaryView.setText(resources.getString(R.string.count_videos, Integer.toString(item.videoCount)));

            // edit items
            if (item.name != null) {
                // A null name or description leaves that edit field's previous text in place.
                nameEdit.setText(item.name);
            }
            if (item.description != null) {
                descriptionEdit.setText(item.description);
            }

            // hide status views
            if (editStatus != null) {
                // The status row and its spinner are hidden on every bind, and saveEdit() sends
                // only name and description.
                editStatus.setVisibility(View.GONE);
            }
            if (statusSpinner != null) {
                statusSpinner.setVisibility(View.GONE);
            }

            // assign listeners
            editButton.setOnClickListener(editClickListener);
            deleteButton.setOnClickListener(deleteClickListener);
            cancelButton.setOnClickListener(cancelClickListener);
            okayButton.setOnClickListener(okayClickListener);
        }

        return countListener;
    }

    private void animateEditMode(boolean show) {

        // validate
        if (buttonsContainer != null && editContainer != null && context != null) {

            // config
            float animFromX, animToX;
            int animFromY, animToY;
            int rightMargin;

            // resources
            Resources resources = context.getResources();

            // calculate the transition start and end X positions
            DisplayMetrics metrics = resources.getDisplayMetrics();
            int width = metrics.widthPixels;
            // rightMargin is the resting X of the button container. If it comes out as 48 on a
            // 1080-pixel-wide screen, showing slides the buttons from 48 to 1080 and hiding slides
            // them from 1080 back to 48.
            rightMargin = LayoutUtils.dpToPxRes(resources, 16);

            animFromX = (show ? rightMargin : width);
            animToX = (show ? width : rightMargin);

            // measure the edit view and calculate the change that will be applied to its height
            editContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int editContainerHeight = editContainer.getMeasuredHeight();
            animFromY = (show ? 0 : editContainerHeight);
            animToY = (show ? editContainerHeight : 0);

            // start animations
            Animations.x(buttonsContainer, animFromX, animToX, null, appState.shortAnimTime, appState);
            Animations.height(editContainer, animFromY, animToY, null, appState.shortAnimTime, editContainerHeight, appState);

            // show or hide keyboard
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (show) {
                // Focus is requested before showSoftInput so the keyboard opens for the name
                // field. Hiding uses that field's window token.
                nameEdit.requestFocus();
                inputManager.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);
            }
            else {
                inputManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
            }
        }
    }

    private void saveEdit() {

        // validate
        if(nameEdit != null && descriptionEdit != null && callback != null) {

            // get text values
            String newName = nameEdit.getText().toString();
            String newDescription = descriptionEdit.getText().toString();

            // update
            callback.onPlaylistRenamed(playlist, newName, newDescription);

            // update main view
            if(nameView != null) {
                nameView.setText(newName);
            }
        }
    }

    @Override
    public void setInitialDisplay(int viewType) {

    }

    @Override
    public void bindInvalidDataSet() {

    }

    /**
     * Returned by bind() so the owner can refresh the header's video count without binding the
     * header again.
     */
    public static interface CountListener {
        public void onCountChanged(int newCount);
    }
}
