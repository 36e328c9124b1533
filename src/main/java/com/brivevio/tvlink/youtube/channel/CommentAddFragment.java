/*
 * Shows a compose screen for writing, editing or replying to a comment, with the signed-in YouTube
 * account's avatar and name under a colored header. The caller hands in the comment model through
 * setComment before the view is created, because onCreateView binds the header, title and click
 * handlers only when that model is set. A typed body survives view recreation through the "body"
 * key, which onSaveInstanceState writes and onCreateView reads back. Posting copies the text into
 * the model and passes it to the listener inherited from AnimatedTabsFragment, and the back button
 * asks that listener to reset the header style.
 */
package com.brivevio.tvlink.youtube.channel;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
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
import com.brivevio.tvlink.hqcp.fragment.AnimatedTabsFragment;
import com.brivevio.tvlink.hqcp.model.JsonMapper.ListState;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.GroupAnimation;
import com.brivevio.tvlink.ui.ImageLoader;

public class CommentAddFragment extends AnimatedTabsFragment {

    private View rootView;
    /**
     * Resolved once in onAttach. It is the header background and the start color of
     * animateBackground.
     */
    private int headerColor;
    private Context context;
    /**
     * Set by setComment. Its flags pick the header title and its text field receives the posted
     * body. While it is null, onCreateView leaves the views unbound and the buttons have no click
     * handlers.
     */
    private ListState comment;

    public void setComment(ListState item) {
        comment = item;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so headerColor and context are ready by the time
        // bindViews reads them.
        headerColor =
                ViewHelper.getColorCompat(context.getResources(), R.color.primary_red);
        this.context = context;
    }

    @Override
    public void onSaveInstanceState(Bundle args) {
        super.onSaveInstanceState(args);
        // keep the typed comment body
        EditText input =
                rootView.findViewById(R.id.hqcp_fragment_add_comment_body);
        if (input != null) {
            String body = input.getText().toString();
            // An empty body is not stored, so a restored view refills the field only when there
            // was text to keep.
            if (body.length() > 0) {
                args.putString("body", body);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.hqcp_fragment_add_comment, container, false);
        // Restoring happens right after inflation, before bindViews requests focus, so the saved
        // text is already in place when the field gets focus.
        if (savedInstanceState != null && savedInstanceState.containsKey("body")) {
            String body = savedInstanceState.getString("body");
            if (body != null && body.length() > 0) {
                EditText input =
                        rootView.findViewById(R.id.hqcp_fragment_add_comment_body);
                input.setText(body);
            }
        }
        // The shadow is handled whether or not a comment model is set.
        hideTopShadow();
        if (comment != null) {
            bindViews();
        }
        return rootView;
    }

    private void bindViews() {
        // The application object must be an ExtendedApp, or this cast throws.
        ExtendedApp application = (ExtendedApp) context.getApplicationContext();
        ChannelJsonCodec.AccountInfo userInfo = application.getYouTubeProfile();
        CircleImageView userImage;
        TextView userName;
        // With no stored profile the avatar and name keep their layout defaults, but the title,
        // color and buttons below are still bound.
        if (userInfo != null) {
            userImage = rootView.findViewById(R.id.hqcp_fragment_add_comment_user_image);
            userName  = rootView.findViewById(R.id.hqcp_fragment_add_comment_user_name);
            if (userInfo.imageUrl != null && userInfo.imageUrl.length() > 0) {
                ImageLoader loader = new ImageLoader(context);
                loader.DisplayImage(userInfo.imageUrl, userImage, false);
            }
            if (userInfo.displayName != null && userInfo.displayName.length() > 0) {
                userName.setText(userInfo.displayName);
            }
        }

        ImageView backButton =
                rootView.findViewById(R.id.hqcp_fragment_add_comment_back_button);
        TextView title =
                rootView.findViewById(R.id.hqcp_fragment_add_comment_header_title);
        EditText input =
                rootView.findViewById(R.id.hqcp_fragment_add_comment_body);
        Button post =
                rootView.findViewById(R.id.hqcp_fragment_add_comment_post_button);
        RelativeLayout header =
                rootView.findViewById(R.id.hqcp_fragment_add_comment_header);

        String headerTitle;
        // primaryFlag (editing) is checked first, so when both flags are set the editing title wins.
        if (comment.primaryFlag) {
            headerTitle = getResources().getString(R.string.editing_comment);
        } else if (comment.secondaryFlag) {
            headerTitle = getResources().getString(R.string.add_a_comment);
        } else {
            headerTitle = getResources().getString(R.string.reply_to_comment);
        }

        header.setBackgroundColor(headerColor);
        backButton.setOnClickListener(backClickListener);
        title.setText(headerTitle);
        post.setOnClickListener(postClickListener);
        // Focus goes to the body field so the user can start typing at once.
        input.requestFocus();
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void hideTopShadow() {
        // On Lollipop and later the drawn shadow view is hidden and the header gets a 16f
        // elevation instead. Older versions keep the shadow view and get no elevation.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // hide shadow
            View shadow =
                    rootView.findViewById(R.id.fragment_mock_top_shadow);
            if (shadow != null) {
                shadow.setVisibility(View.GONE);
            }
            // replace elevation //
            ViewHelper.setElevationCompat((RelativeLayout) rootView.findViewById(R.id.hqcp_fragment_add_comment_header), 16f);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        /*
             clear view heirarchy //
         */
        if (rootView != null) {
            try {
                // Removes every child of the root's parent as well as the root itself. Any
                // exception thrown here is swallowed so that teardown continues.
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null) {
                    parent.removeAllViews();
                }
            } catch (Exception ex) {}
        }
    }

    private final View.OnClickListener backClickListener =
                                                      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // listener is inherited and may be null, in which case the back button does nothing.
            if (listener != null) {
                listener.resetHeaderStyle();
            }
        }
    };

    private final View.OnClickListener postClickListener =
                                              new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText input =
                    rootView.findViewById(R.id.hqcp_fragment_add_comment_body);
            if (input != null) {
                String body = input.getText().toString();
                // An empty body does nothing. The typed text travels in comment.text to
                // listener.postComment.
                if (body.length() > 0 && listener != null) {
                    comment.text = body;
                    listener.postComment(comment);
                }
            }
        }
    };

    @Override
    public GroupAnimation animateBackground(int colorTo, GroupAnimation groupAnimation) {
        // Both animation methods retarget the header and return the same GroupAnimation they were
        // given. This one starts from headerColor, while animateBackgroundTransition takes an
        // explicit start color. With no view or no header, the animation is returned unchanged.
        if (rootView != null && groupAnimation != null) {
            RelativeLayout header = rootView.findViewById(R.id.hqcp_fragment_add_comment_header);
            if (header != null) {
                groupAnimation.setCurrentView(header);
                groupAnimation.backgroundColor(headerColor, colorTo);
            }
        }
        return groupAnimation;
    }

    @Override
    public GroupAnimation animateBackgroundTransition(int colorFrom, int colorTo, GroupAnimation groupAnimation) {
        if (rootView != null && groupAnimation != null) {
            RelativeLayout header = rootView.findViewById(R.id.hqcp_fragment_add_comment_header);
            if (header != null) {
                groupAnimation.setCurrentView(header);
                groupAnimation.backgroundColor(colorFrom, colorTo);
            }
        }
        return groupAnimation;
    }
}
