/*
 * Fills the home screen's guide card from whichever data source is present. bind loads the stored
 * guide if the app has one and reads the device info, then resolves a source label through the
 * app's input-source table. It then fills the channel name and up to four time/title rows, and
 * finishes with one pass that sets every row's visibility. The card and its icon share one click
 * listener that forwards an action to the HomeFragmentListener saved by bind. Until bind runs, or
 * after destroy, that listener is null and clicks do nothing.
 */
package com.brivevio.tvlink.home.card;

import android.content.res.Resources;
import android.graphics.Color;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.connection.protocol.NetworkUtils.DeviceInfo;
import com.brivevio.tvlink.guide.GuideData;
import com.brivevio.tvlink.guide.GuideData.ChannelId;
import com.brivevio.tvlink.guide.GuideData.Program;
import com.brivevio.tvlink.guide.GuideHelper;
import com.brivevio.tvlink.home.base.BaseHomeFragment.HomeFragmentListener;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;

/**
 * Holds views resolved once in the constructor plus the listener from the last bind; it keeps no
 * guide data of its own between binds.
 */
public class GuideFeatureViewHolder extends FeatureViewHolder
{
    /**
     * The item view itself cast to CardView; every other view is looked up inside it.
     */
    private final CardView card;
    private final FloatingActionButton icon;

    /**
     * Channel name line, shown in both the guide mode and the device fallback.
     */
    private final TextView currentChannel;
    /**
     * Paired time/title rows: pair n shows program[n-1] of the guide's current channel, and in the
     * device fallback only the first pair is used.
     */
    private final TextView firstTime;
    private final TextView firstTitle;
    private final TextView secondTime;
    private final TextView secondTitle;
    private final TextView thirdTime;
    private final TextView thirdTitle;
    private final TextView fourthTime;
    private final TextView fourthTitle;

    /**
     * Label of the current input source, resolved from the app's input-source table; it is set on
     * every full bind, even when no listings are available.
     */
    private final TextView currentSource;

    /**
     * Set by bind and cleared by destroy; a null value makes clicks do nothing.
     */
    private HomeFragmentListener actionListener;

    /**
     * One instance is shared by the card and the icon, so both send the same action to the
     * fragment listener.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            if (actionListener != null)
            {
                actionListener.onAction((byte) 2);
            }
        }
    };

    @Override
    public void destroy()
    {
        // Dropping the listener stops this holder from calling back into the fragment after
        // teardown.
        this.actionListener = null;
    }

    @Override
    public boolean useRipple()
    {
        return true;
    }

    /**
     * Constructor.
     */
    public GuideFeatureViewHolder(View itemView)
    {
        super(itemView);
        // itemView must be the CardView root of the card layout; the cast throws
        // ClassCastException otherwise.
        this.card = (CardView) itemView;
        this.icon = (FloatingActionButton) this.card.findViewById(R.id.home_feature_guide_icon);
        this.currentChannel = (TextView) this.card.findViewById(R.id.home_feature_guide_current_channel);
        this.firstTime = (TextView) this.card.findViewById(R.id.home_feature_guide_listings_first_time);
        this.firstTitle = (TextView) this.card.findViewById(R.id.home_feature_guide_listings_first_title);
        this.secondTime = (TextView) this.card.findViewById(R.id.home_feature_guide_listings_second_time);
        this.secondTitle = (TextView) this.card.findViewById(R.id.home_feature_guide_listings_second_title);
        this.thirdTime = (TextView) this.card.findViewById(R.id.home_feature_guide_listings_third_time);
        this.thirdTitle = (TextView) this.card.findViewById(R.id.home_feature_guide_listings_third_title);
        this.fourthTime = (TextView) this.card.findViewById(R.id.home_feature_guide_listings_fourth_time);
        this.fourthTitle = (TextView) this.card.findViewById(R.id.home_feature_guide_listings_fourth_title);

        this.currentSource = (TextView) this.card.findViewById(R.id.home_feature_guide_current_source);
    }

    /**
     * Shows up to four listings of the current guide channel, or the connected device's
     * current channel when no guide is available.
     */
    public void bind(final ExtendedApp app, final Resources resources,
                     final HomeFragmentListener listener)
    {
        // With a null app or resources nothing is bound, so the views keep whatever the previous
        // bind set.
        if (this.card != null && app != null && resources != null)
        {
            this.actionListener = listener;

            ViewHelper.styleCard(this.card, LayoutUtils.dpToPxRes(resources, 2),
                    Color.WHITE, 2.0F);

            if (this.icon != null)
            {
                final int color = ViewHelper.getColorCompat(resources, R.color.primary_green);
                // Passes the same green in all three array slots and registers the shared click
                // listener on the icon.
                ViewHelper.styleButton(this.icon, new int[] { color, color, color }, null, this.clickListener);
            }

            // Without a stored guide this stays null, which sends the listing logic to the device
            // fallback.
            final GuideData guide = app.hasStoredGuide() ? GuideHelper.loadGuide(app) : null;
            final DeviceInfo device = app.getDeviceInfo();
            String sourceName = "";
            // Stays false unless a matching input-source entry is found, and decides below whether
            // a label is shown.
            boolean exists = false;

            // The source id comes from the guide when there is one, otherwise from the device's
            // currentSource. It is then looked up in guideKey to get the label to show.
            if (guide != null)
            {
                sourceName = guide.currentSource;
            }
            else if (device != null)
            {
                sourceName = device.currentSource;
            }

            // Each entry pairs an id (first) with a display label (second); for example, a source
            // "A" with an entry ("A", "Game") displays "Game".
            final ChannelId[] guideKey = app.getInputSources();

            // A null or empty source id skips the lookup, so exists stays false and the label ends
            // up empty.
            if (guideKey != null && sourceName != null && sourceName.length() > 0)
            {
                for (ChannelId item : guideKey)
                {
                    // Null entries are skipped and the first matching id wins, so later duplicates
                    // of the same id are ignored.
                    if (item != null && item.first != null && item.first.equals(sourceName))
                    {
                        sourceName = item.second;
                        exists = true;
                        break;
                    }
                }
            }

            // An id with no entry in guideKey shows as an empty label rather than as the raw id.
            if (!exists)
            {
                sourceName = null;
            }

            // A matched entry whose label is null also ends up as an empty string here.
            this.currentSource.setText(sourceName != null ? sourceName : "");

            this.card.setOnClickListener(this.clickListener);

            // count picks the mode (0 no data, 2 device fallback, 3 guide), and listingCount is
            // how many rows have data; only the visibility pass reads them.
            int count = 0;
            int listingCount = 0;

            // The checks run left to right, so the index is range-checked before
            // channels[currentIndex] is read; if any check fails, control falls to the device
            // branch.
            if (guide != null && guide.channels != null && guide.currentIndex >= 0 &&
                    guide.currentIndex < guide.channels.length &&
                    guide.channels[guide.currentIndex].name != null &&
                    guide.channels[guide.currentIndex].programs != null &&
                    guide.channels[guide.currentIndex].programs.length > 0)
            {
                count = 3;
                Program[] program = guide.channels[guide.currentIndex].programs;
                // May exceed four; for example, with 6 programs only rows one to four are filled,
                // and listingCount > 3 makes all four visible.
                listingCount = program.length;
                this.currentChannel.setText(guide.channels[guide.currentIndex].name);
                this.firstTime.setText(GuideHelper.formatTime((int) program[0].start, guide.timezone));
                this.firstTitle.setText(program[0].title);

                // Each nested check keeps the array index within length; with 2 programs only the
                // first two rows are filled.
                if (listingCount > 1)
                {
                    this.secondTime.setText(GuideHelper.formatTime((int) program[1].start, guide.timezone));
                    this.secondTitle.setText(program[1].title);

                    if (listingCount > 2)
                    {
                        this.thirdTime.setText(GuideHelper.formatTime((int) program[2].start, guide.timezone));
                        this.thirdTitle.setText(program[2].title);

                        if (listingCount > 3)
                        {
                            this.fourthTime.setText(GuideHelper.formatTime((int) program[3].start, guide.timezone));
                            this.fourthTitle.setText(program[3].title);
                        }
                    }
                }
            }
            else if (device != null &&
                    device.channelCount > 0 &&
                    device.currentChannel != null &&
                    device.currentShow != null)
            {
                // The device fallback needs a channel count above 0 plus the TV's current
                // channel and show. It fills only the channel and the first row,
                // with the "now" string and the show; a show of "-1" (none) leaves the row hidden.
                count = 2;
                listingCount = device.currentShow.equals("-1") ? 0 : 1;
                this.currentChannel.setText(device.currentChannel);
                this.firstTime.setText(resources.getString(R.string.now));
                this.firstTitle.setText(device.currentShow);
            }

            // Rows not filled in this bind keep older text but are hidden here. In the fallback
            // (count 2, listingCount 1) only the channel and first row show. With no data (count
            // 0) every listing view is hidden.
            this.currentChannel.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
            this.firstTime.setVisibility(count > 1 && listingCount > 0 ? View.VISIBLE : View.GONE);
            this.firstTitle.setVisibility(count > 1 && listingCount > 0 ? View.VISIBLE : View.GONE);
            // Rows two to four require count == 3, so the device fallback can never show them.
            this.secondTime.setVisibility(count == 3 && listingCount > 1 ? View.VISIBLE : View.GONE);
            this.secondTitle.setVisibility(count == 3 && listingCount > 1 ? View.VISIBLE : View.GONE);
            this.thirdTime.setVisibility(count == 3 && listingCount > 2 ? View.VISIBLE : View.GONE);
            this.thirdTitle.setVisibility(count == 3 && listingCount > 2 ? View.VISIBLE : View.GONE);
            this.fourthTime.setVisibility(count == 3 && listingCount > 3 ? View.VISIBLE : View.GONE);
            this.fourthTitle.setVisibility(count == 3 && listingCount > 3 ? View.VISIBLE : View.GONE);
        }
    }

    /* (non-Javadoc)
     * @see FeatureViewHolder#bindInvalidDataSet()
     */
    @Override
    public void bindInvalidDataSet()
    {
        // NA
    }

    /* (non-Javadoc)
     * @see FeatureViewHolder#setInitialDisplay(int)
     */
    @Override
    public void setInitialDisplay(int state)
    {
        // NA
    }
}
