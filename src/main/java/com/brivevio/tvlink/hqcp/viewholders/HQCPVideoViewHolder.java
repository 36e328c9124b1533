/*
 * Shows one video in a list row and reports taps on it. bindData fills the thumbnail, duration,
 * title, channel and a details line, tags the row with a RefTag holding its list position, and
 * attaches itemClick. itemClick reads that tag and sends the position and the thumbnail's bounds
 * to the single-item listener. currentState links the steps: setInitialDisplay sets it to 0,
 * bindData sets it to 1 last, and taps are ignored unless it is 1. A null video hides the row
 * instead.
 */
package com.brivevio.tvlink.hqcp.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

public class HQCPVideoViewHolder extends HQCPActionViewHolder {

  private final View rootView;

  private final ImageView thumb;

  private final TextView duration;
  private final TextView title;
  private final TextView channel;
  private final TextView details;

  /**
   * Set on each successful bindData and cleared in destroy, so taps after destroy reach no one.
   */
  private BaseViewHolder.SingleViewHolderEventListener eventListener;

  /**
   * Handles taps on the whole row. The position comes from the RefTag on rootView, not from a
   * captured field, so the same listener stays correct after the holder is rebound to another
   * position.
   */
  private final View.OnClickListener itemClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (currentState == 1 && eventListener != null && v != null &&
          thumb != null) {
        Object tag = v.getTag();
        if (tag != null && tag instanceof RefTag) {
          RefTag ref = (RefTag) tag;
          // The thumbnail's bounds go with the position, so the listener knows where the image
          // sits on screen.
          LayoutUtils.Bounds b = LayoutUtils.getBounds(thumb, null, false);
          eventListener.onItemClick(ref.pos, b);
        }
      }
    }
  };

  public HQCPVideoViewHolder(final View rootView) {
    super(rootView, 1, true);
    this.rootView = rootView;
    thumb =
        (ImageView) this.rootView.findViewById(R.id.hqcp_section_thumb);
    duration =
        (TextView) this.rootView.findViewById(R.id.hqcp_section_length);
    title =
        (TextView) this.rootView.findViewById(R.id.hqcp_section_title);
    channel =
        (TextView) this.rootView.findViewById(R.id.hqcp_section_channel);
    details =
        (TextView) this.rootView.findViewById(R.id.hqcp_section_details);
  }

  @Override
  public boolean useRipple() {
    return false;
  }

  @Override
  public void destroy() {
    super.destroy();
    eventListener = null;
  }

  @Override
  public void setInitialDisplay(final int listPosition) {
    // State 0 makes itemClick drop taps until bindData finishes. The transparent drawable clears
    // any thumbnail left from an earlier bind, and INVISIBLE keeps the row's layout space while it
    // waits for data.
    currentState = 0;
    thumb.setImageResource(R.drawable.trans);
    rootView.setVisibility(View.INVISIBLE);
  }

  @Override
  public void  bindInvalidDataSet() {
    if (rootView != null) {
      // GONE removes the row from layout entirely, unlike the INVISIBLE used while waiting for
      // data.
      rootView.setVisibility(View.GONE);
    }
  }

  public void bindData(final ExtendedApp.AnimationConfig animConfig,
                       final int listPosition,
                       final ImageLoader imageLoader,
                       final JsonMapper.VideoItem video,
                       final int imageRes,
                       final boolean[] overflowFlags,
                       final BaseViewHolder
                           .SingleViewHolderEventListener eventListener) {
    super.bindData(animConfig);
    if (video != null) {
      this.eventListener = eventListener;
      onHaveEventListener(this.eventListener);
      // The URL depends on imageRes. When it is null or empty, no load starts and the thumb keeps
      // its current drawable, which is the transparent one after setInitialDisplay.
      final String imageUrl = JsonMapper.thumbnailUrl(imageRes, video);
      if (imageUrl != null && imageUrl.length() > 0) {
        imageLoader.DisplayImage(imageUrl, thumb, false);
      }
      if (duration != null) {
        if (video.duration != null && video.duration.length() > 0) {
          duration.setText(video.duration);
          duration.setVisibility(View.VISIBLE);
        } else {
          duration.setVisibility(View.GONE);
        }
      }
      title.setText(video.title != null ? video.title : "");
      if (video.channelName != null && video.channelName.length() > 0) {
        channel.setText(video.channelName);
        channel.setVisibility(View.VISIBLE);
      } else {
        channel.setVisibility(View.GONE);
      }
      // Details falls back in order: viewCount, then userName, then an empty string. Example:
      // viewCount "" and userName "abc" show "abc"; both null shows "".
      String display = video.viewCount;
      if ((display == null || display.length() == 0) && video.userName != null) {
        display = video.userName;
      }
      if (display != null) {
        details.setText(display);
      } else {
        details.setText("");
      }
      // overflowFlags must hold at least one entry, because only index 0 is read here.
      setOverflowDisplayState(0, overflowFlags[0], false);
      rootView.setVisibility(View.VISIBLE);
      rootView.setTag(new RefTag(listPosition, 0));
      rootView.setOnClickListener(itemClick);
      actionClickAssignments(listPosition);
      // Set last, so a tap is accepted only after the tag and listener above are in place.
      currentState = 1;
    } else {
      bindInvalidDataSet();
    }
  }
}
