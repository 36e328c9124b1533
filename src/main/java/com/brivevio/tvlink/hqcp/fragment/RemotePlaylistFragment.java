/*
 * Lets the user pick one of the playlists returned by the subclass's loadPlaylists, or fill in a
 * form to create a new one, and reports either choice to the AddToPlaylistListener given by
 * setListener. Playlists load in onAttach, before onCreateView calls initViews, which chooses the
 * starting panel: the list when there are playlists, otherwise only the create form. The state
 * field records the visible panel (0 for the list, 1 for the form), and switchPanel is the only
 * place where it changes after initViews. Events raised before setListener is called are dropped.
 */
package com.brivevio.tvlink.hqcp.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.adapters.AddToPlaylistAdapter;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.SupportRecyclerView;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;

public abstract class RemotePlaylistFragment extends Fragment {
    private AddToPlaylistFragment.AddToPlaylistListener listener;
    private JsonMapper.VideoItem[] playlists;
    private View rootView;
    private Context context;
    private byte state = 0;
    private ImageLoader imageLoader;
    private ExtendedApp.AnimationConfig animation;


    public interface RemotePlaylistListener {
        void onPlaylistSelected(int position);
        void onWatchLaterSelected();
        void onNewPlaylistRequested();
    }

    /**
     * Cancel on the form slides back to the list. It is wired only when there is a list to return
     * to.
     */
    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switchPanel((byte)0, true, false);
        }
    };

    /**
     * Submitting does nothing until a listener is set. Checks on the form fields happen in
     * addPlaylist.
     */
    private final View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(listener != null) {
                addPlaylist();
            }
        }
    };

    private final RemotePlaylistListener itemListener2 = new RemotePlaylistListener() {
        @Override
        public void onPlaylistSelected(int position) {
            // The adapter position is checked against the loaded array. For a valid index, that
            // entry's id and title go to onAddToPlaylist.
            if(listener != null && playlists != null && position >= 0 && position < playlists.length) {
                String playlistId = playlists[position].playlistId;
                String title = playlists[position].title;

                listener.onAddToPlaylist(playlistId, title);
            }
        }

        @Override
        public void onWatchLaterSelected() {
            if(listener != null) {
                listener.onWatchLaterSelected();
            }
        }

        @Override
        public void onNewPlaylistRequested() {
            switchPanel((byte)1, true, false);
        }
    };

    public boolean handleBack() {
        // Back is consumed only on the form, and only when there is a list to return to. With no
        // playlists the form is the only panel, so the host handles the press.
        if(state == 1 && playlists != null && playlists.length > 0) {
            switchPanel((byte)0, true, false);
            return true;
        }

        return false;
    }

    //region Fragment
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.imageLoader = new ImageLoader(context);
        // Loading here, before the view is created, lets initViews choose the starting panel from
        // the result.
        this.playlists = loadPlaylists(context);


        ExtendedApp app = (ExtendedApp)context.getApplicationContext();
        animation = app.getScreenConfig(context);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onDestroy() {
        super.onDestroy();
        imageLoader.shutdown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.add_to_remote_playlist_fragment, container, false);
        initViews();
        return rootView;
    }
    //endregion

    //region Abstract
    public abstract JsonMapper.VideoItem[] loadPlaylists(Context context);
    public abstract byte[] getPrivacyTypes();
    public abstract byte getAdapterMode();
    public abstract boolean isSelectable();
    //endregion

    public void setListener(AddToPlaylistFragment.AddToPlaylistListener listener) {
        this.listener = listener;
    }

    //region Setup
    private void initViews() {
        if(playlists == null || playlists.length == 0) {
            // An empty or missing list starts on the create form, and the list view is never given
            // an adapter.
            state = 1;
        }
        else {
            state = 0;
            setupExistingList();
        }

        setupCreateForm();
        // Forced, because state was just assigned and would otherwise match the current state and
        // return early. Forcing also turns off the animation, so visibility is set directly.
        switchPanel(state, false, true);
    }

    private void addPlaylist() {
        EditText editText = (EditText)rootView.findViewById(R.id.add_to_remote_playlist_new_name_edittext);
        if(editText != null) {
            String text = editText.getText().toString();
            // An empty name sends nothing and instead flashes the field red, fading to transparent
            // over 1000 ms.
            if(text.length() > 0) {
                Spinner spinner = (Spinner)rootView.findViewById(R.id.add_to_remote_playlist_new_privacy_status_type);
                EditText description = (EditText)rootView.findViewById(R.id.add_to_remote_playlist_new_description_edittext);

                if(spinner != null && description != null) {
                    byte[] types = getPrivacyTypes();
                    int position = spinner.getSelectedItemPosition();

                    // The spinner position is used as an index into getPrivacyTypes(). For
                    // example, with types {0, 2, 3} and position 2 the byte sent is 3. A position
                    // outside the array sends nothing.
                    if(position >= 0 && position < types.length) {
                        String desc = description.getText() != null ? description.getText().toString() : "";

                        if(listener != null) {
                            listener.onAddToNewPlaylist(text, types[position], desc);
                        }
                    }
                }
            }
            else {
                Resources resources = getResources();
                Animations.backgroundColor(editText, ViewHelper.getColorCompat(resources, R.color.primary_red), ViewHelper.getColorCompat(resources, R.color.transparent), 1000, animation);
            }
        }
    }

    private void setupCreateForm() {
        if(rootView != null && context != null) {
            Spinner spinner = (Spinner)rootView.findViewById(R.id.add_to_remote_playlist_new_privacy_status_type);
            TextView cancel = (TextView)rootView.findViewById(R.id.add_to_remote_playlist_cancel_create_new);
            TextView add = (TextView)rootView.findViewById(R.id.add_to_remote_playlist_new_add_button);

            if(cancel != null) {
                // Without existing playlists there is nothing to cancel back to, so the cancel
                // button is hidden.
                if(playlists == null || playlists.length == 0) {
                    cancel.setVisibility(View.GONE);
                }
                else {
                    cancel.setVisibility(View.VISIBLE);
                    cancel.setOnClickListener(cancelClickListener);
                }
            }

            if(add != null) {
                add.setOnClickListener(addClickListener);
            }

            if(spinner != null) {
                // create adapter
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.dropdown_container_item);
                byte[] types = getPrivacyTypes();

                if(types != null) {
                    Resources resources = context.getResources();

                    // Each privacy byte gets a label: 0 default, 1 public, 2 private, 3 unlisted.
                    // Any other value adds no entry.
                    for(byte type : types) {
                        switch(type) {
                            case 0:
                                adapter.add(resources.getString(R.string.privacy_default));
                                break;
                            case 2:
                                adapter.add(resources.getString(R.string.privacy_private));
                                break;
                            case 1:
                                adapter.add(resources.getString(R.string.privacy_public));
                                break;
                            case 3:
                                adapter.add(resources.getString(R.string.privacy_unlisted));
                                break;
                            default:
                                // bad value
                                break;
                        }
                    }

                    adapter.setDropDownViewResource(R.layout.dropdown_item);
                    spinner.setAdapter(adapter);
                }
            }
        }
    }

    private void setupExistingList() {
        if(rootView != null && context != null) {
            final int padding = 8;

            SupportRecyclerView existingPlaylists = (SupportRecyclerView)rootView.findViewById(R.id.add_to_remote_playlist_existing_list);
            if(existingPlaylists != null) {
                AddToPlaylistAdapter adapter = new AddToPlaylistAdapter(context, playlists, itemListener2, getAdapterMode(), isSelectable());

                existingPlaylists.setLayoutManager(new LinearLayoutManager(context));
                // 8 dp above and below the list, converted to pixels with the context's resources.
                int paddingPx = LayoutUtils.dpToPxRes(context.getResources(), padding);
                existingPlaylists.setTopPadding(paddingPx);
                existingPlaylists.setBottomPadding(paddingPx);
                existingPlaylists.setAdapter(adapter);
            }
        }
    }
    //endregion

    private void switchPanel(byte state, boolean animate, boolean force) {
        // A repeated request for the current state is ignored unless forced, and so is any request
        // made before the view and context exist.
        if((state == this.state) && !force || rootView == null || context == null) {
            return;
        }

        if(force) {
            animate = false;
        }

        RelativeLayout newPlaylistPanel = (RelativeLayout)rootView.findViewById(R.id.add_to_remote_playlist_new_playlist);
        SupportRecyclerView playlistListPanel = (SupportRecyclerView)rootView.findViewById(R.id.add_to_remote_playlist_existing_list);

        // state 0 brings in the list and pushes out the form, and state 1 does the reverse.
        boolean showNew = state == 0;
        if(animate) {
            // The slide distance is the width of the panel being pushed out. For example, with 600
            // px and state 0, the list moves from −600 to 0 and the form from 0 to 600. State 1
            // reverses both moves.
            float width = showNew ? newPlaylistPanel.getWidth() : playlistListPanel.getWidth();
            Animations.x(playlistListPanel, showNew ? -width : 0f, showNew ? 0f : -width, null, animation.shortAnimTime, animation);
            Animations.x(newPlaylistPanel, showNew ? 0f : width, showNew ? width : 0f, null, animation.shortAnimTime, animation);
        }
        else {
            newPlaylistPanel.setVisibility(showNew ? View.GONE : View.VISIBLE);
            playlistListPanel.setVisibility(showNew ? View.VISIBLE : View.GONE);
        }

        // The new state is recorded even though the animated path changes only positions, so
        // handleBack and the next call see the panel that was asked for.
        this.state = state;
    }
}
