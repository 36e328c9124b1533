/*
 * A support Fragment where the user types a comment body and hands it back through
 * AddCommentListener. configure should be called before the view is built, because onCreateView
 * only fills the user info, title, colours and click listeners when a ListState is present.
 * onAttach stores the Context that populateViews needs for resources and the ExtendedApp accounts.
 * A typed body survives recreation: onSaveInstanceState writes it under the "body" key and
 * onCreateView reads it back before populating. Post writes the text into the configured ListState
 * and submits that same object, while Back only notifies the listener.
 */
package com.brivevio.tvlink.hqcp.player.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;

public class AddCommentFragment extends Fragment {

    /**
     * Set only by configure. Its mode chooses the account source and header colour, its two flags
     * pick the title, and its text is overwritten on post; while it is null, populateViews is
     * skipped and neither button gets a listener.
     */
    private JsonMapper.ListState comment;
    private AddCommentListener listener;
    private Context context;
    private View rootView;
    /**
     * Zero means no colour was given, so the post button keeps its layout background; any other
     * value is applied as a colour int.
     */
    private int buttonColor;

    /*
        On Back
     */
    private final View.OnClickListener backClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // With no listener configured the back tap is silently ignored.
            if(listener != null)
                listener.onBack();
        }
    };

    /*
        On Post
     */
    private final View.OnClickListener postClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            EditText editText = (EditText) rootView.findViewById(R.id.hqcp_fragment_add_comment_body);
            if(editText != null)
            {
                String commentStr = editText.getText().toString();
                // An empty body, or a missing listener, makes the tap do nothing: no submit and no
                // feedback.
                if(commentStr.length() > 0 && listener != null)
                {
                    // The body is carried in text. The ListState given to configure is
                    // changed in place and the same object is handed to onSubmit.
                    comment.text = commentStr;
                    listener.onSubmit(comment);
                }
            }
        }
    };

    /*
        Configure
     */
    public void configure(JsonMapper.ListState item, AddCommentListener commentListener, int buttonColor)
    {
        // The item is stored by reference, not copied, which is why the post handler's write to
        // text is visible to whoever passed it in.
        this.comment = item;
        this.listener = commentListener;
        this.buttonColor = buttonColor;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // onAttach precedes onCreateView in the fragment lifecycle, so populateViews normally
        // finds this set; without it nothing is populated.
        this.context = context;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a non-empty body is saved, under the same "body" key that onCreateView checks when
        // restoring.
        EditText editText = (EditText) rootView.findViewById(R.id.hqcp_fragment_add_comment_body);
        if(editText != null)
        {
            String commentStr = editText.getText().toString();
            if(commentStr.length() > 0)
                outState.putString("body", commentStr);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        // inflate
        rootView = inflater.inflate(R.layout.hqcp_fragment_add_comment, container, false);

        // restore
        if(bundle != null && bundle.containsKey("body"))
        {
            String str = bundle.getString("body");
            // A missing or empty saved string leaves the field as inflated.
            if(str != null && str.length() > 0)
            {
                EditText editText = (EditText) rootView.findViewById(R.id.hqcp_fragment_add_comment_body);
                editText.setText(str);
            }
        }

        // Header styling depends only on the API level, so it runs even when no comment was
        // configured.
        applyHeaderStyle();

        // display views
        if(comment != null)
            populateViews();

        return rootView;
    }

    /*
        Populate Views
     */
    private void populateViews()
    {
        if(context != null)
        {
            final Resources res = context.getResources();
            final ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            final CircleImageView userImageView = (CircleImageView) rootView.findViewById(R.id.hqcp_fragment_add_comment_user_image);
            final TextView userNameView = (TextView) rootView.findViewById(R.id.hqcp_fragment_add_comment_user_name);

            // The user image and name are optional together; if either view is absent the account
            // lookup is skipped but the rest still populates.
            if(userImageView != null && userNameView != null)
            {
                // mode 0 takes the YouTube account from ExtendedApp; any other value uses the
                // Vimeo user. The YouTube branch skips empty strings, the Vimeo branch only nulls.
                if(comment.mode == 0)
                {
                    final ChannelJsonCodec.AccountInfo accountInfo = app.getYouTubeProfile();
                    if(accountInfo != null)
                    {
                        if(accountInfo.imageUrl != null && accountInfo.imageUrl.length() > 0)
                            new ImageLoader(context).DisplayImage(accountInfo.imageUrl, userImageView, false);

                        if(accountInfo.displayName != null && accountInfo.displayName.length() > 0)
                            userNameView.setText(accountInfo.displayName);
                    }
                }
                else
                {
                    final VimeoJson.BrandedUser vimeoUser = app.getVimeoAccount();
                    if(vimeoUser != null && vimeoUser.user != null)
                    {
                        if(vimeoUser.user.portrait != null)
                            new ImageLoader(context).DisplayImage(vimeoUser.user.portrait, userImageView, false);

                        if(vimeoUser.user.name != null)
                            userNameView.setText(vimeoUser.user.name);
                    }
                }
            }

            // Unlike the user views, these five are used without null checks, so the layout must
            // provide every one of these ids.
            final ImageView backImageView = (ImageView) rootView.findViewById(R.id.hqcp_fragment_add_comment_back_button);
            final TextView headerTitle = (TextView) rootView.findViewById(R.id.hqcp_fragment_add_comment_header_title);
            final EditText bodyEditText = (EditText) rootView.findViewById(R.id.hqcp_fragment_add_comment_body);
            final Button postButton = (Button) rootView.findViewById(R.id.hqcp_fragment_add_comment_post_button);
            final RelativeLayout header = (RelativeLayout) rootView.findViewById(R.id.hqcp_fragment_add_comment_header);

            // title
            final String title =
                    comment.primaryFlag ? res.getString(R.string.editing_comment) :
                            (comment.secondaryFlag ? res.getString(R.string.add_a_comment) : res.getString(R.string.reply_to_comment));

            // header color
            int headerColor = comment.mode == 0 ?
                    R.color.primary_red :
                    R.color.primary_vimeo;

            // Same mode split as the user info: 0 gives the red header, anything else the
            // Vimeo colour.
            header.setBackgroundColor(ViewHelper.getColorCompat(res, headerColor));

            // set listeners / text
            backImageView.setOnClickListener(backClickListener);
            // Title priority: primaryFlag gives the editing title, else secondaryFlag gives the
            // add title, else the reply title.
            headerTitle.setText(title);
            postButton.setOnClickListener(postClickListener);
            // Focus goes to the body so typing can start immediately.
            bodyEditText.requestFocus();

            // Applied after the header colour, so a configured colour overrides only the post
            // button, never the header.
            if(buttonColor != 0)
                postButton.setBackgroundColor(buttonColor);
        }
    }

    /*
        Apply Lollipop Changes.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyHeaderStyle()
    {
        // From Lollipop on the header gets real elevation and the fake shadow view is hidden; on
        // older versions the fake shadow stays visible and no elevation is set.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            final View mockShadow = rootView.findViewById(R.id.fragment_mock_top_shadow);
            if(mockShadow != null)
                mockShadow.setVisibility(View.GONE);

            // shadow / elevation
            final RelativeLayout header = (RelativeLayout) rootView.findViewById(R.id.hqcp_fragment_add_comment_header);
            ViewHelper.setElevationCompat(header, 16.0F);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if(rootView != null)
        {
            try
            {
                // Clears every child of the container that held rootView, not just rootView; any
                // exception, such as a parent that is not a ViewGroup, is swallowed so teardown
                // carries on.
                ViewGroup group = (ViewGroup) rootView.getParent();
                if(group != null)
                    group.removeAllViews();
            }
            catch(Exception ignored)
            {

            }
        }
    }

    /*
        Add Comment Listener
     */
    public interface AddCommentListener
    {
        /**
         * Back button.
         */
        void onBack();

        /**
         * Submit comment.
         *
         * @param comment the comment to submit
         */
        void onSubmit(JsonMapper.ListState comment);
    }
}
