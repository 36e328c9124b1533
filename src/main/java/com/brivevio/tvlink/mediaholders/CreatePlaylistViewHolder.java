/*
 * Binds a single list row that asks a PlaylistSelectionListener for a new playlist when either the
 * row or its round add button is tapped; the row's label is built from a string resource supplied
 * by the caller.
 */
package com.brivevio.tvlink.mediaholders;

import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.messages.adapters.AddToPlaylistAdapter.PlaylistSelectionListener;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * Holds the minimal view for creating a new playlist
 */
public class CreatePlaylistViewHolder extends BaseViewHolder {

    private final View        itemView;
    private final FloatingActionButton addIcon;
    private final TextView    addText;

    private PlaylistSelectionListener listener;

    public CreatePlaylistViewHolder(final View itemView) {

        super(itemView);
        this.itemView = itemView;
        this.addIcon  = (FloatingActionButton) itemView.findViewById(R.id.add_to_local_playlist_create_new_icon);
        this.addText  = (TextView)itemView.findViewById(R.id.add_to_local_playlist_create_new_text);

    }

    @Override
    public void setInitialDisplay(final int viewType) {}

    public void bind(final Resources resources, final PlaylistSelectionListener listener, final int addingTextRef) {

        // If any argument is null the row is left untouched, including any listener kept from an
        // earlier bind.
        if (listener != null && this.itemView != null && resources != null) {

            this.listener = listener;
            this.itemView.setOnClickListener(this.clickListener);

            if (this.addIcon != null) {

                // All three colour slots passed to styleButton get the same primary cyan.
                final int addColor = ViewHelper.getColorCompat(resources, R.color.primary_cyan);
                ViewHelper.styleButton(this.addIcon,
                            new int[] {addColor, addColor, addColor},
                            null,
                            this.clickListener);

            }

            // A reference of 0 keeps the layout's own text; otherwise the referenced string is
            // inserted as the argument of add_to_name.
            if (this.addText != null && addingTextRef != 0) {
                this.addText.setText(resources.getString(R.string.add_to_name, resources.getString(addingTextRef)));
            }

        }

    }

    @Override
    public void bindInvalidDataSet() {}

    @Override
    public void destroy() {}

    @Override
    public boolean useRipple() {
        return true;
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Reads the field at tap time, so rebinding with another listener redirects taps
            // without registering the click listener again.
            if (listener != null) {
                listener.onNewPlaylistRequested();
            }
        }
    };

}
