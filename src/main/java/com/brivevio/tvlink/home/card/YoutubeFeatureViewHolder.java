/*
 * Card view holder for the YouTube feature on the home page, bound in two steps. bindHeader stores
 * the host listener, styles the card and sends clicks on the icon and top container to the browse
 * handler. bindRecords later fills up to three record rows from a VideoItem array, hides the rows
 * it has no item for, then reveals the rows container either with a height animation plus a
 * cross-fade from loading bar to browse button, or at once. A row click maps the row's RefTag
 * position back into the stored array and passes that item to onYouTubeVideoSelected. destroy
 * clears the listener, so clicks after it do nothing.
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
import com.brivevio.tvlink.home.base.BaseHomeFragment.HomeFragmentListener;
import com.brivevio.tvlink.hqcp.model.JsonMapper.VideoItem;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

public class YoutubeFeatureViewHolder extends FeatureViewHolder {

    private final CardView card;
    private final FloatingActionButton youtubeIcon;
    private final RelativeLayout topContainer;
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
    private final ProgressBar loadingBar;
    private final TextView secondaryText;
    private final RelativeLayout recordsContainer;
    private final TextView browseButton;

    /**
     * Kept so recordClickListener can turn a row's tag position back into its item; only replaced
     * by a non-empty array in bindRecords.
     */
    private VideoItem[] records;
    /**
     * Set in bindHeader, so clicks only reach the host after bindHeader has run; cleared in
     * destroy.
     */
    private HomeFragmentListener listener;

    @Override
    public void destroy() {

        listener = null;
    }

    /**
     * Returns false; the ripples are instead applied to the top container and each record row in
     * the bind methods.
     */
    @Override
    public boolean useRipple() {

        return false;
    }

    /**
     * The root view must be a CardView or the cast throws; every child is looked up inside that
     * card by its id.
     */
    public YoutubeFeatureViewHolder(final View v) {
        super(v);
        this.card = (CardView)v;
        this.youtubeIcon = (FloatingActionButton)this.card.findViewById(R.id.home_feature_youtube_icon);
        this.topContainer = (RelativeLayout)this.card.findViewById(R.id.home_feature_youtube_top_container);
        this.firstRecordContainer = (RelativeLayout)this.card.findViewById(R.id.home_feature_youtube_first_record_container);
        this.secondRecordContainer = (RelativeLayout)this.card.findViewById(R.id.home_feature_youtube_second_record_container);
        this.thirdRecordContainer = (RelativeLayout)this.card.findViewById(R.id.home_feature_youtube_third_record_container);
        this.firstRecordThumb = (ImageView)this.card.findViewById(R.id.home_feature_youtube_first_record_thumb);
        this.secondRecordThumb = (ImageView)this.card.findViewById(R.id.home_feature_youtube_second_record_thumb);
        this.thirdRecordThumb = (ImageView)this.card.findViewById(R.id.home_feature_youtube_third_record_thumb);
        this.firstRecordLength = (TextView)this.card.findViewById(R.id.home_feature_youtube_first_record_length);
        this.secondRecordLength = (TextView)this.card.findViewById(R.id.home_feature_youtube_second_record_length);
        this.thirdRecordLength = (TextView)this.card.findViewById(R.id.home_feature_youtube_third_record_length);
        this.firstRecordTitle = (TextView)this.card.findViewById(R.id.home_feature_youtube_first_record_title);
        this.secondRecordTitle = (TextView)this.card.findViewById(R.id.home_feature_youtube_second_record_title);
        this.thirdRecordTitle = (TextView)this.card.findViewById(R.id.home_feature_youtube_third_record_title);
        this.firstRecordSecondary = (TextView)this.card.findViewById(R.id.home_feature_youtube_first_record_secondary);
        this.secondRecordSecondary = (TextView)this.card.findViewById(R.id.home_feature_youtube_second_record_secondary);
        this.thirdRecordSecondary = (TextView)this.card.findViewById(R.id.home_feature_youtube_third_record_secondary);
        this.loadingBar = (ProgressBar)this.card.findViewById(R.id.home_feature_youtube_loading);
        this.secondaryText = (TextView)this.card.findViewById(R.id.home_feature_youtube_secondary);
        this.recordsContainer = (RelativeLayout)this.card.findViewById(R.id.home_feature_youtube_records_container);
        this.browseButton = (TextView)this.card.findViewById(R.id.home_feature_youtube_browse_button);
    }

    /**
     * Left empty: this card has no invalid-data or initial-display handling.
     */
    @Override
    public void bindInvalidDataSet() {}

    @Override
    public void setInitialDisplay(final int displayType) {}

    /**
     * Completes binding the initial portion of the view holder without populating the video list.
     */
    public void bindHeader(final Resources resources, final String secondary, final HomeFragmentListener callback) {

        // Does nothing when resources is null, which also leaves the listener unset.
        if (this.card != null && resources != null) {
            this.listener = callback;

            this.tintLoadingBar(resources);

            ViewHelper.styleCard(this.card, LayoutUtils.dpToPxRes(resources, 2), Color.WHITE, 2.0f);

            if (this.youtubeIcon != null) {

                // The same red is passed for all three entries of the color array.
                final int youtubeColor = ViewHelper.getColorCompat(resources, R.color.primary_red);
                ViewHelper.styleButton(this.youtubeIcon, new int[] {youtubeColor, youtubeColor, youtubeColor}, null, this.browseClickListener);
            }

            this.topContainer.setOnClickListener(this.browseClickListener);
            ViewHelper.applyDefaultRipple(this.topContainer);

            // A null secondary keeps whatever text the view already has.
            if (this.secondaryText != null && secondary != null) {
                this.secondaryText.setText(secondary);
            }
        }
    }

    /**
     * Fills one record row and does nothing if any argument is null. The thumbnail uses
     * mediumThumb and falls back to defaultThumb.
     */
    private void bindRecord(final VideoItem record, final int pos, final ImageLoader loader, final ImageView thumb, final TextView lengthView,
                            final TextView primary, final TextView secondary, final RelativeLayout container) {

        if (record != null && loader != null && thumb != null && lengthView != null &&
                primary != null && secondary != null && container != null) {
            loader.DisplayImage(record.mediumThumb != null ? record.mediumThumb : record.defaultThumb, thumb, false);

            // The length badge shows only for a non-empty duration other than "00:00"; e.g.
            // "04:12" is shown, while null, "" and "00:00" hide it.
            if (record.duration != null && record.duration.length() > 0 && !record.duration.equals("00:00")) {
                lengthView.setVisibility(View.VISIBLE);
                lengthView.setText(record.duration);

            } else {
                lengthView.setVisibility(View.GONE);
            }

            // Null title or channel becomes empty text, so a reused row does not keep the previous
            // item's text.
            primary.setText(record.title != null ? record.title : "");
            secondary.setText(record.channelName != null ? record.channelName : "");

            // The tag holds the row's index into records; recordClickListener reads its pos field.
            container.setTag(new BaseViewHolder.RefTag(pos, 0));
            container.setOnClickListener(this.recordClickListener);
            ViewHelper.applyDefaultRipple(container);
        }
    }

    /**
     * Completes binding of the records portion of the youtube card.  The reveal can
     * optionally be animated.
     */
    public void bindRecords(final ImageLoader loader, final VideoItem[] records, final boolean animate,
                            final ExtendedApp.AnimationConfig appState) {

        // A null or empty array is ignored, leaving the earlier records and rows in place. Items
        // past the third are stored but not shown.
        if (records != null && records.length > 0 && this.card != null) {
            this.records = records;

            // The first row is always bound and its visibility is not changed here.
            this.bindRecord(records[0], 0, loader, this.firstRecordThumb, this.firstRecordLength,
                    this.firstRecordTitle, this.firstRecordSecondary, this.firstRecordContainer);

            // E.g. length 2 shows the second row and hides the third; length 1 hides both.
            if (records.length > 1) {
                this.secondRecordContainer.setVisibility(View.VISIBLE);
                this.bindRecord(records[1], 1, loader, this.secondRecordThumb, this.secondRecordLength,
                        this.secondRecordTitle, this.secondRecordSecondary, this.secondRecordContainer);

                if (records.length > 2) {
                    this.thirdRecordContainer.setVisibility(View.VISIBLE);
                    this.bindRecord(records[2], 2, loader, this.thirdRecordThumb, this.thirdRecordLength,
                            this.thirdRecordTitle, this.thirdRecordSecondary, this.thirdRecordContainer);

                } else {
                    this.thirdRecordContainer.setVisibility(View.GONE);
                }

            } else {
                this.secondRecordContainer.setVisibility(View.GONE);
                this.thirdRecordContainer.setVisibility(View.GONE);
            }

            if (animate) {

                // Measuring with UNSPECIFIED specs gives the container's natural height, which is
                // the end value of the height animation.
                this.recordsContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                // Grows the container from 0 to its measured height over shortAnimTime.
                Animations.height(this.recordsContainer, 0, this.recordsContainer.getMeasuredHeight(),
                        null, appState.shortAnimTime, this.recordsContainer.getMeasuredHeight(), appState);

                // Fades the loading bar out and the browse button in, in step with the reveal.
                this.updateLoadingState(true, appState);

            } else {
                // Without animation the bar is hidden and the button shown at once, then the rows
                // become visible.
                this.updateLoadingState(false, appState);
                this.recordsContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only runs when the loading bar exists. With animate true it fades the bar from 1 to 0 and
     * the browse button from 0 to 1; otherwise it sets their visibility directly.
     */
    private void updateLoadingState(final boolean animate, final ExtendedApp.AnimationConfig appState) {

        if (this.loadingBar != null) {

            if (animate) {
                Animations.alpha(this.loadingBar, 1.0f, 0.0f, null, appState.shortAnimTime, appState);
                Animations.alpha(this.browseButton, 0.0f, 1.0f, null, appState.shortAnimTime, appState);

            } else {
                this.loadingBar.setVisibility(View.GONE);
                this.browseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(21)
    private void tintLoadingBar(final Resources resources) {

        // Tinting runs only on API 21 and above; the annotations silence lint for the call made
        // behind this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && resources != null) {
            ViewHelper.tintProgressBar(this.loadingBar, ViewHelper.getColorCompat(resources, R.color.primary_red));
        }
    }

    /**
     * Ignores the click unless the listener is set, records is non-empty, the tag is a RefTag and
     * its pos lies inside records. E.g. a tag with pos 2 while records has length 2 is dropped.
     */
    private final View.OnClickListener recordClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            if (v != null && listener != null && records != null && records.length > 0) {
                final Object tag = v.getTag();

                if (tag != null && tag instanceof BaseViewHolder.RefTag) {
                    final BaseViewHolder.RefTag holder = (BaseViewHolder.RefTag)tag;

                    if (holder.pos >= 0 && holder.pos < records.length) {
                        listener.onYouTubeVideoSelected(records[holder.pos]);
                    }
                }
            }
        }
    };

    /**
     * Used by the YouTube icon and the top container; it sends the fixed action code 3 to the host
     * when a listener is set.
     */
    private final View.OnClickListener browseClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            if (listener != null) {
                listener.onAction((byte) 3);
            }
        }
    };
}
