/*
 * Binds a home-screen card with a Vimeo header and up to three video rows. Binding happens in two
 * steps. bindHeader stores the listener, tints the progress spinner, styles the icon and makes the
 * header open browsing with action code 4. bindRecords later fills the rows from a VideoItem array
 * and keeps that array for click lookup. It then reveals the rows and swaps the spinner for the
 * browse button, with or without animation. Tapping a row sends the item at its RefTag position to
 * onVimeoVideoSelected.
 */
package com.brivevio.tvlink.home.card;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.home.base.BaseHomeFragment;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

public class VimeoCardHolder extends FeatureViewHolder {
    private final CardView card;
    private final FloatingActionButton icon;
    private final RelativeLayout topContainer;
    private final ProgressBar loading;
    private final TextView browseButton;
    private final TextView secondary;
    private final RelativeLayout recordsContainer;
    private final RelativeLayout firstRecordContainer;
    private final RelativeLayout secondRecordContainer;
    private final RelativeLayout thirdRecordContainer;
    private final ImageView firstRecordThumb;
    private final ImageView secondRecordThumb;
    private final ImageView thirdRecordThumb;
    private final TextView firstRecordLength;
    private final TextView secondRecordLength;
    private final TextView thirdRecordLength;
    private final TextView firstRecordTitle;
    private final TextView secondRecordTitle;
    private final TextView thirdRecordTitle;
    private final TextView firstRecordSecondary;
    private final TextView secondRecordSecondary;
    private final TextView thirdRecordSecondary;
    private BaseHomeFragment.HomeFragmentListener listener;
    /**
     * Set only by bindRecords when it gets a non-empty array. While it is null, row clicks are
     * ignored.
     */
    private JsonMapper.VideoItem[] items;

    public VimeoCardHolder(View view) {
        super(view);

        card = (CardView) view;
        icon = (FloatingActionButton) card.findViewById(R.id.home_feature_vimeo_icon);
        topContainer = (RelativeLayout) card.findViewById(R.id.home_feature_vimeo_top_container);
        loading = (ProgressBar) card.findViewById(R.id.home_feature_vimeo_loading);
        secondary = (TextView) card.findViewById(R.id.home_feature_vimeo_secondary);
        recordsContainer = (RelativeLayout) card.findViewById(R.id.home_feature_vimeo_records_container);
        firstRecordContainer = (RelativeLayout) card.findViewById(R.id.home_feature_vimeo_first_record_container);
        secondRecordContainer = (RelativeLayout) card.findViewById(R.id.home_feature_vimeo_second_record_container);
        thirdRecordContainer = (RelativeLayout) card.findViewById(R.id.home_feature_vimeo_third_record_container);
        firstRecordThumb = (ImageView) card.findViewById(R.id.home_feature_vimeo_first_record_thumb);
        secondRecordThumb = (ImageView) card.findViewById(R.id.home_feature_vimeo_second_record_thumb);
        thirdRecordThumb = (ImageView) card.findViewById(R.id.home_feature_vimeo_third_record_thumb);
        firstRecordLength = (TextView) card.findViewById(R.id.home_feature_vimeo_first_record_length);
        secondRecordLength = (TextView) card.findViewById(R.id.home_feature_vimeo_second_record_length);
        thirdRecordLength = (TextView) card.findViewById(R.id.home_feature_vimeo_third_record_length);
        firstRecordTitle = (TextView) card.findViewById(R.id.home_feature_vimeo_first_record_title);
        secondRecordTitle = (TextView) card.findViewById(R.id.home_feature_vimeo_second_record_title);
        thirdRecordTitle = (TextView) card.findViewById(R.id.home_feature_vimeo_third_record_title);
        firstRecordSecondary = (TextView) card.findViewById(R.id.home_feature_vimeo_first_record_secondary);
        secondRecordSecondary = (TextView) card.findViewById(R.id.home_feature_vimeo_second_record_secondary);
        thirdRecordSecondary = (TextView) card.findViewById(R.id.home_feature_vimeo_third_record_secondary);
        browseButton = (TextView) view.findViewById(R.id.home_feature_vimeo_browse_button);
    }

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Row clicks need both a listener from bindHeader and items from bindRecords. Either
            // one missing makes the click do nothing.
            if (v != null && listener != null && items != null && items.length > 0) {
                Object tag = v.getTag();
                if (tag != null && tag instanceof BaseViewHolder.RefTag) {
                    BaseViewHolder.RefTag rTag = (BaseViewHolder.RefTag) tag;
                    if (rTag.pos >= 0 && rTag.pos < items.length) {
                        listener.onVimeoVideoSelected(items[rTag.pos]);
                    }
                }
            }
        }
    };

    private final View.OnClickListener browseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Used by both the header area and the icon, so either one requests the same browse
            // action.
            if (listener != null) {
                listener.onAction((byte) 4);
            }
        }
    };

    /**
     * userName is shown as given. A null name leaves the previous text in place.
     */
    public void bindHeader(final Resources resources, final String userName,
                           final BaseHomeFragment.HomeFragmentListener listener) {
        // With a null card or null resources the header is left untouched, including the
        // previously stored listener.
        if (card != null && resources != null) {
            this.listener = listener;

            // Has an effect only on API 21 and above, so older devices keep the default spinner
            // colour.
            tintLoading(resources);

            if (icon != null) {
                int color = ViewHelper.getColorCompat(resources, R.color.primary_vimeo);
                ViewHelper.styleButton(icon, new int[]{color, color, color}, null, browseClickListener);
            }

            ViewHelper.styleCard(card, LayoutUtils.dpToPxRes(resources, 2), Color.WHITE, 2f);

            topContainer.setOnClickListener(browseClickListener);
            ViewHelper.applyDefaultRipple(topContainer);

            if (secondary != null && userName != null) {
                secondary.setText(userName);
            }
        }
    }

    /**
     * A null or empty array leaves the card as it was, with the spinner still showing and the
     * records still hidden. The loader is used without a null check. config is read only when
     * animate is true.
     */
    public void bindRecords(ImageLoader loader, JsonMapper.VideoItem[] items, boolean animate, ExtendedApp.AnimationConfig config) {
        if (items != null && items.length > 0 && card != null) {
            this.items = items;

            // The medium thumbnail is preferred and the default one is the fallback.
            loader.DisplayImage((items[0].mediumThumb != null ? items[0].mediumThumb : items[0].defaultThumb), firstRecordThumb, false);

            // Null, empty or "00:00" durations hide the length label instead of showing an empty
            // or zero time.
            if (items[0].duration != null && items[0].duration.length() > 0 && !items[0].duration.equals("00:00")) {
                firstRecordLength.setVisibility(View.VISIBLE);
                firstRecordLength.setText(items[0].duration);
            } else {
                firstRecordLength.setVisibility(View.GONE);
            }

            firstRecordTitle.setText((items[0].title != null ? items[0].title : ""));
            firstRecordSecondary.setText((items[0].userName != null ? items[0].userName : ""));

            // The first row's visibility is not changed here, so it keeps its state from the
            // layout.
            firstRecordContainer.setTag(new BaseViewHolder.RefTag(0, 0));
            firstRecordContainer.setOnClickListener(itemClickListener);
            ViewHelper.applyDefaultRipple(firstRecordContainer);

            // For example, two items show rows one and two and hide row three, while one item
            // hides both later rows.
            if (items.length > 1) {
                secondRecordContainer.setVisibility(View.VISIBLE);
                loader.DisplayImage((items[1].mediumThumb != null ? items[1].mediumThumb : items[1].defaultThumb), secondRecordThumb, false);

                if (items[1].duration != null && items[1].duration.length() > 0 && !items[1].duration.equals("00:00")) {
                    secondRecordLength.setVisibility(View.VISIBLE);
                    secondRecordLength.setText(items[1].duration);
                } else {
                    secondRecordLength.setVisibility(View.GONE);
                }

                secondRecordTitle.setText((items[1].title != null ? items[1].title : ""));
                secondRecordSecondary.setText((items[1].userName != null ? items[1].userName : ""));

                secondRecordContainer.setTag(new BaseViewHolder.RefTag(1, 0));
                secondRecordContainer.setOnClickListener(itemClickListener);
                ViewHelper.applyDefaultRipple(secondRecordContainer);

                if (items.length > 2) {
                    thirdRecordContainer.setVisibility(View.VISIBLE);
                    loader.DisplayImage((items[2].mediumThumb != null ? items[2].mediumThumb : items[2].defaultThumb), thirdRecordThumb, false);

                    if (items[2].duration != null && items[2].duration.length() > 0 && !items[2].duration.equals("00:00")) {
                        thirdRecordLength.setVisibility(View.VISIBLE);
                        thirdRecordLength.setText(items[2].duration);
                    } else {
                        thirdRecordLength.setVisibility(View.GONE);
                    }

                    thirdRecordTitle.setText((items[2].title != null ? items[2].title : ""));
                    thirdRecordSecondary.setText((items[2].userName != null ? items[2].userName : ""));

                    thirdRecordContainer.setTag(new BaseViewHolder.RefTag(2, 0));
                    thirdRecordContainer.setOnClickListener(itemClickListener);
                    ViewHelper.applyDefaultRipple(thirdRecordContainer);
                } else {
                    thirdRecordContainer.setVisibility(View.GONE);
                }
            } else {
                secondRecordContainer.setVisibility(View.GONE);
                thirdRecordContainer.setVisibility(View.GONE);
            }

            if (animate) {
                // Measuring with UNSPECIFIED specs gives the container its natural height with the
                // rows just bound. That height is the target of the grow animation from 0.
                recordsContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                Animations.height(recordsContainer, 0, recordsContainer.getMeasuredHeight(),
                        null, config.shortAnimTime, recordsContainer.getMeasuredHeight(), config);

                // The spinner fades out while the browse button fades in over the same short
                // duration.
                hideLoading(true, config);

            } else {
                hideLoading(false, config);

                // Without animation the spinner is hidden and the browse button shown at once,
                // then the records container is made visible directly.
                recordsContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideLoading(boolean animate, ExtendedApp.AnimationConfig config) {
        // If the layout has no spinner, the browse button is not revealed by either path.
        if (loading != null) {
            if (animate) {
                Animations.alpha(loading, 1f, 0f, null, config.shortAnimTime, config);
                Animations.alpha(browseButton, 0f, 1f, null, config.shortAnimTime, config);
            } else {
                loading.setVisibility(View.GONE);
                browseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean useRipple() {
        // Unlike the other feature cards this one returns false, and bindHeader adds ripples to
        // the header and rows itself.
        return false;
    }

    @Override
    public void setInitialDisplay(int displayDestination) {}

    @Override
    public void bindInvalidDataSet() {}

    @Override
    public void destroy() {
        // Only the listener is dropped, so later clicks do nothing while items stays in place.
        listener = null;
    }

    @SuppressLint("NewApi")
    @TargetApi(21)
    private void tintLoading(Resources res) {
        // The version check guards the API-21 tinting call, which is why the lint warning is
        // suppressed on this method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && res != null) {
            int color = ViewHelper.getColorCompat(res, R.color.primary_vimeo);
            ViewHelper.tintProgressBar(this.loading, color);
        }
    }
}
