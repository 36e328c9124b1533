/*
 * Shows a list row that offers to create a new playlist. The constructor looks up the add button
 * and the label. bind stores the RemotePlaylistListener and wires both the row and the button to
 * one shared click handler, which calls onNewPlaylistRequested. Nothing is reported until bind has
 * run with a non-null listener, because the handler checks the stored listener first.
 */
package com.brivevio.tvlink.hqcp.playlist.viewholder;

import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.hqcp.fragment.RemotePlaylistFragment;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * class used to show the "new playlist" entry
 */
public class CreatePlaylistViewHolder extends BaseViewHolder
{
    /**
     * Set only by bind and never cleared, since destroy does nothing.
     */
    private RemotePlaylistFragment.RemotePlaylistListener listener;

    // view references
    private final View rootView;
    private final FloatingActionButton addButton;
    private final TextView labelView;


    @Override
    public void destroy()
    {

    }

    @Override
    public boolean useRipple()
    {
        return true;
    }

    public CreatePlaylistViewHolder(View itemView)
    {
        super(itemView);
        rootView = itemView;
        addButton = (FloatingActionButton)itemView.findViewById(R.id.add_to_local_playlist_create_new_icon);
        labelView = (TextView)itemView.findViewById(R.id.add_to_local_playlist_create_new_text);
    }

    public void bind(Context context, RemotePlaylistFragment.RemotePlaylistListener listener)
    {
        // All three are needed: without a listener, row view or context, nothing is wired or
        // styled and the row stays as it was.
        if (listener != null && rootView != null && context != null)
        {
            this.listener = listener;
            rootView.setOnClickListener(clickListener);
            if (addButton != null && labelView != null)
            {
                final Resources res = context.getResources();
                final String newPlaylistString = res.getString(R.string.new_playlist);
                // The label is add_to_name formatted with the new_playlist string as its argument.
                labelView.setText(res.getString(R.string.add_to_name, newPlaylistString));
                final int fabButton = ViewHelper.getColorCompat(res, R.color.primary_cyan);
                addButton.setOnClickListener(clickListener);
                // The same cyan color is passed for all three entries of the array, and the shared
                // clickListener is handed over as well.
                ViewHelper.styleButton(addButton, new int[]{fabButton, fabButton, fabButton}, null,
                                       clickListener);
            }
        }
    }

    @Override
    public void setInitialDisplay(int pos)
    {

    }

    @Override
    public void bindInvalidDataSet()
    {

    }

    /**
     * click event for the new playlist entry
     */
    private final View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (listener != null)
            {
                listener.onNewPlaylistRequested();
            }
        }
    };
}
