/*
 * Shows one playlist's header: an icon coloured by playlist type, the name, how long ago it was
 * created, and rename and delete buttons. bind stores the context, callbacks and playlist that the
 * click listeners later depend on. Tapping rename calls animateHeader, which slides the button row
 * off to the left and the rename row in from the right. Cancel slides them back; okay first writes
 * the typed name through commitRename. destroy clears the context and callbacks, so later slides
 * do nothing and renames or delete taps are no longer reported.
 */
package com.brivevio.tvlink.home.listitems;

import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.favorites.PlaylistStore.Playlist;
import com.brivevio.tvlink.home.base.PlaylistFragment.PlaylistCallbacks;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.BackHandleEditText;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.TimeUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

@SuppressWarnings("ConstantConditions")
public class SinglePlaylistHeaderViewHolder extends BaseViewHolder {

    /**
     * The button row and the rename row share the header and are swapped by moving them
     * horizontally, never by changing visibility.
     */
    private final RelativeLayout buttonsContainer;
    private final RelativeLayout renameContainer;
    private final FloatingActionButton icon;
    private final TextView nameView;
    private final TextView secondaryView;
    private final ImageView renameButton;
    private final ImageView deleteButton;
    private final BackHandleEditText renameEditText;
    private final ImageView renameCancelButton;
    private final ImageView renameOkayButton;
    /**
     * Supplies the duration and settings for both slides in animateHeader.
     */
    private final ExtendedApp.AnimationConfig animationSettings;
    private final View.OnClickListener renameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            animateHeader(true);
        }
    };
    /**
     * Deletion is not done here; it asks the host to show a remove notice, and does nothing before
     * bind or after destroy.
     */
    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (callbacks != null) {
                callbacks.onRemoveNoticeRequested();
            }
        }
    };
    private final View.OnClickListener cancelRenameListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            animateHeader(false);
        }
    };
    /**
     * The name is committed before sliding back, so the header already shows the new text as it
     * returns. An empty entry leaves the name unchanged but still closes the rename row.
     */
    private final View.OnClickListener okRenameListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            commitRename();
            animateHeader(false);
        }
    };
    /**
     * Set only by bind. destroy clears callbacks and context but keeps playlist, so commitRename
     * can still change the name with no one notified.
     */
    private PlaylistCallbacks callbacks;
    private Context context;
    private Playlist playlist;

    /**
     * With context null, animateHeader's guard fails and neither the slide nor the keyboard change
     * happens.
     */
    @Override
    public void destroy() {
        this.callbacks = null;
        this.context = null;
    }

    @Override
    public boolean useRipple() {
        return false;
    }

    /**
     * Looks up every child by id inside parent, so parent must be the inflated header layout with
     * those views of the cast types.
     */
    public SinglePlaylistHeaderViewHolder(RelativeLayout parent, ExtendedApp.AnimationConfig settings) {
        super(parent);
        this.buttonsContainer = (RelativeLayout) parent.findViewById(R.id.single_playlist_management_header_buttons_container);
        this.renameContainer = (RelativeLayout) parent.findViewById(R.id.single_playlist_management_header_rename_container);
        this.icon = (FloatingActionButton) parent.findViewById(R.id.single_playlist_management_header_icon);
        this.nameView = (TextView) parent.findViewById(R.id.single_playlist_management_header_name);
        this.secondaryView = (TextView) parent.findViewById(R.id.single_playlist_management_header_secondary);
        this.renameButton = (ImageView) parent.findViewById(R.id.single_playlist_management_action_rename);
        this.deleteButton = (ImageView) parent.findViewById(R.id.single_playlist_management_action_delete);
        this.renameEditText = (BackHandleEditText) parent.findViewById(R.id.single_playlist_management_header_rename_edittext);
        this.renameCancelButton = (ImageView) parent.findViewById(R.id.single_playlist_management_header_rename_cancel);
        this.renameOkayButton = (ImageView) parent.findViewById(R.id.single_playlist_management_header_rename_okay);
        this.animationSettings = settings;
    }

    @Override
    public void setInitialDisplay(int position) {}

    /**
     * Does nothing at all if playlist, its entries or the icon is missing, so the views keep
     * whatever an earlier bind left in them.
     */
    public void bind(Context context, Playlist playlist, Resources resources, PlaylistCallbacks callbacks) {
        if (playlist != null && playlist.entries != null && this.icon != null) {
            this.context = context;
            this.callbacks = callbacks;
            this.playlist = playlist;
            // A type outside 0 to 4 leaves both ids at 0, so the icon image and colour stay as
            // they were.
            int resId = 0;
            int iconId = 0;
            // the playlist type selects the header icon and its colour
            switch (playlist.type) {
                case 0:
                    iconId = R.drawable.mixed;
                    resId = R.color.primary_green;
                    break;
                case 1:
                    iconId = R.drawable.songs;
                    resId = R.color.primary_blue;
                    break;
                case 2:
                    iconId = R.drawable.video_large_inverted;
                    resId = R.color.primary_near_black;
                    break;
                case 3:
                    iconId = R.drawable.vimeo;
                    resId = R.color.primary_vimeo;
                    break;
                case 4:
                    iconId = R.drawable.youtube;
                    resId = R.color.primary_red;
                    break;
            }
            if (iconId != 0) {
                icon.setImageResource(iconId);
            }
            if (resId != 0) {
                int color = ViewHelper.getColorCompat(resources, resId);
                // The one colour fills all three slots of the array handed to styleButton.
                final int[] colors = new int[] { color, color, color };
                ViewHelper.styleButton(icon, colors, null, null);
            }
            this.nameView.setText(playlist.name != null ? playlist.name : "");
            // Elapsed milliseconds since creation are turned into seconds for formatElapsed. For
            // example, created 90,000 ms ago gives 90.
            final long current = System.currentTimeMillis() - playlist.createdAt;
            final String relative = TimeUtils.formatElapsed(resources, (current / 1000));
            final String formatted = resources.getString(R.string.created_time_ago, relative);
            this.secondaryView.setText(formatted);
            // The same listener instances are attached on every bind, so rebinding never stacks
            // extra handlers.
            this.renameButton.setOnClickListener(renameClickListener);
            this.deleteButton.setOnClickListener(deleteClickListener);
            this.renameCancelButton.setOnClickListener(cancelRenameListener);
            this.renameOkayButton.setOnClickListener(okRenameListener);
        }
    }

    @Override
    public void bindInvalidDataSet() {}

    /**
     * Opening moves the buttons from 0 to minus the screen width and the rename row from the
     * screen width to a 16dp margin; closing runs the reverse. For example, on a 1080px-wide
     * screen where 16dp comes to 48px, the rename row moves from 1080 to 48.
     */
    private void animateHeader(boolean isEditing) {
        if (this.buttonsContainer != null && this.renameContainer != null && this.context != null) {
            final Resources resources = this.context.getResources();
            final float margin = (float)LayoutUtils.dpToPxRes(resources, 16);
            final float pxWidth = (float)resources.getDisplayMetrics().widthPixels;
            final float fromLeft = isEditing ? 0.0f : -pxWidth;
            final float toLeft = isEditing ? -pxWidth : 0.0f;
            final float fromRight = isEditing ? pxWidth : margin;
            final float toRight = isEditing ? margin : pxWidth;
            Animations.x(this.buttonsContainer, fromLeft, toLeft, null, this.animationSettings.shortAnimTime, this.animationSettings);
            Animations.x(this.renameContainer, fromRight, toRight, null, this.animationSettings.shortAnimTime, this.animationSettings);
            final InputMethodManager manager = (InputMethodManager)this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (isEditing) {
                // The edit text is focused first because the soft keyboard is requested for that
                // view.
                this.renameEditText.requestFocus();
                manager.showSoftInput(this.renameEditText, InputMethodManager.SHOW_IMPLICIT);
            } else {
                // Hiding uses the edit text's window token, so the keyboard closes even if focus
                // has moved elsewhere.
                manager.hideSoftInputFromWindow(this.renameEditText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Updates the playlist object in place, then the visible name, then the host. Text of length
     * zero is ignored.
     */
    private void commitRename() {
        if (this.renameEditText != null && this.playlist != null) {
            final String value = this.renameEditText.getText().toString();
            if (value.length() > 0) {
                this.playlist.name = value;
                this.nameView.setText(value);
                if (this.callbacks != null) {
                    this.callbacks.onNameChanged(value);
                }
            }
        }
    }

}
