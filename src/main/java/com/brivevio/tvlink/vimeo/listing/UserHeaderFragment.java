package com.brivevio.tvlink.vimeo.listing;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.browse.VimeoProfileFragment;

/**
 * this class is used to display the profile information of a vimeo user: the signed-in user's, or
 * on a browsed user's profile the browsed user's. the follow button is hidden.
 */
public class UserHeaderFragment extends BaseHqcpFragment {

    // private reference to the activity, user folder object, and view of current object
    private Context context;
    /**
     * Read from the application on attach. bindUser does nothing while this object or its inner
     * user is null.
     */
    private VimeoJson.BrandedUser user;
    private View userView;

    /**
     * on attach the user object is retrieved from the main app: the browsed user when a profile
     * page holds this fragment, otherwise the signed-in user.
     * @param activity
     */
    @Override
    public void onAttach(final Context activity) {
        super.onAttach(activity);
        // bindUser checks this context. It stays null until the fragment is attached.
        this.context = activity;

        // get user object from application
        final ExtendedApp app = (ExtendedApp) this.context.getApplicationContext();
        this.user = getParentFragment() instanceof VimeoProfileFragment ? app.getBrandedUser()
                : app.getVimeoAccount();
    }

    /**
     * inflates the user view and binds the user to it.
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // get view
        this.userView = inflater.inflate(R.layout.vimeo_user_view_holder, container, false);

        // bind user item to view
        this.bindUser();

        // return view
        return this.userView;
    }

    /**
     * this will bind the item object to the view so that the user view is updated with
     * the current user item.
     */
    private void bindUser() {
        // The whole bind is skipped, including the listener refresh, when the context, the user or
        // the inner user is missing.
        if(this.context != null && this.user != null && this.user.user != null) {
            // get thumbnail view reference
            final CircleImageView thumb = (CircleImageView)
                    this.userView.findViewById(R.id.vimeo_user_thumb);

            // get views
            final TextView name = (TextView) this.userView.findViewById(R.id.vimeo_user_name);
            final TextView location = (TextView) this.userView.findViewById(R.id.vimeo_user_location);
            final TextView description = (TextView) this.userView.findViewById(R.id.vimeo_user_description);
            final RelativeLayout followButton = (RelativeLayout) this.userView.
                    findViewById(R.id.vimeo_user_follow_button);
            // The follow button is always hidden here, whether or not the other views are found.
            if(followButton != null) {
                followButton.setVisibility(View.GONE);
            }
            if(thumb != null && name != null && location != null && description != null) {
                // create image loader
                final ImageLoader loader = new ImageLoader(this.context);

                // set thumbnail for contact
                if(this.user.user.portraitLarge != null || this.user.user.portrait != null) {
                    // largeThumb is preferred over defaultThumb. With neither, the bundled
                    // default_user_vimeo image is shown.
                    loader.DisplayImage((this.user.user.portraitLarge != null ? this.user.user.portraitLarge :
                            this.user.user.portrait), thumb, false);
                } else {
                    thumb.setImageResource(R.drawable.default_user_vimeo);
                }

                // set the name for the profile
                name.setText((this.user.user.name != null ? this.user.user.name : ""));

                // set the location
                location.setText((this.user.user.location != null ? this.user.user.location : ""));

                // set the description
                description.setText(this.user.user.bio != null && this.user.user.bio.length() > 0
                        && !this.user.user.bio.equals("null") ? this.user.user.bio : "");
            }
            // refresh runs after binding, so the listener sees the filled-in header.
            if(this.listener != null) {
                this.listener.refresh();
            }
        }
    }

    /**
     * removes the user view from its parent.
     */
    @Override
    public void onDestroyView() {

        // super method
        super.onDestroyView();

        // Only userView is removed from the parent. Any exception is swallowed, including a
        // failed ViewGroup cast of the parent.
        if(this.userView != null) {
            try {
                final ViewGroup group = ((ViewGroup) this.userView.getParent());
                if(group != null) {
                    group.removeView(this.userView);
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    }
}
