/*
 * Shows a row with an optional header and up to three video slots, and reports taps on them.
 * bindData fills each slot through handleItem. Each call returns a pending thumbnail load or null,
 * and these loads, together with the header image, go to the image loader in a single
 * DisplayImageSet call. clickAssignments then tags the header and slots with RefTags, giving the
 * slots subPos 0 to 2. The shared click handlers read these tags and report the list position, the
 * slot index and the tapped slot's thumbnail bounds. As in the single-item holder, handlers act
 * only while currentState is 1, which setInitialDisplay clears and bindData sets.
 */
package com.brivevio.tvlink.hqcp.viewholders;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

import java.util.ArrayList;

public class HQCPVideosViewHolder extends HQCPActionViewHolder {

  private final View rootView;

  private final RelativeLayout headContainer;
  private final CircleImageView headThumb;
  private final TextView headText;

  private final RelativeLayout itemContainer1;
  private final ImageView thumb1;
  private final TextView length1;
  private final TextView title1;
  private final TextView channel1;
  private final TextView details1;

  private final RelativeLayout itemContainer2;
  private final ImageView thumb2;
  private final TextView length2;
  private final TextView title2;
  private final TextView channel2;
  private final TextView details2;

  private final RelativeLayout itemContainer3;
  private final ImageView thumb3;
  private final TextView length3;
  private final TextView title3;
  private final TextView channel3;
  private final TextView details3;

  /**
   * Assigned in bindData and cleared in destroy; both click handlers check it for null before use.
   */
  private BaseViewHolder.MultiViewHolderEventListener eventListener;

  /**
   * If drawHeadThumb is false, the header thumbnail is hidden here. bindData still makes it
   * visible again whenever it receives a non-empty headerImageUrl.
   */
  public HQCPVideosViewHolder(final View rootView, final boolean drawHeadThumb) {
    super(rootView, 3, true);
    this.rootView = rootView;
    this.headContainer =
        (RelativeLayout) (rootView.findViewById(R.id.hqcp_summary_header));
    this.headThumb =
        (CircleImageView) (rootView.findViewById(R.id.hqcp_summary_header_thumb));
    this.headText =
        (TextView) (rootView.findViewById(R.id.hqcp_summary_header_title));
    this.itemContainer1 =
        (RelativeLayout) (rootView.findViewById(R.id.hqcp_summary_item_1));
    this.thumb1 =
        (ImageView) (rootView.findViewById(R.id.hqcp_summary_item_1_thumb));
    this.length1 =
        (TextView) (rootView.findViewById(R.id.hqcp_summary_item_1_length));
    this.title1 =
        (TextView) (rootView.findViewById(R.id.hqcp_summary_item_1_title));
    this.channel1 =
        (TextView) (rootView.findViewById(R.id.hqcp_summary_item_1_channel));
    this.details1 =
        (TextView) (rootView.findViewById(R.id.hqcp_summary_item_1_details));
    this.itemContainer2 =
        (RelativeLayout) (rootView.findViewById(R.id.hqcp_summary_item_2));
    this.thumb2 =
        (ImageView) (rootView.findViewById(R.id.hqcp_summary_item_2_thumb));
    this.length2 =
        (TextView) (rootView.findViewById(R.id.hqcp_summary_item_2_length));
    this.title2 =
        (TextView) (rootView.findViewById(R.id.hqcp_summary_item_2_title));
    this.channel2 =
        (TextView) (rootView.findViewById(R.id.hqcp_summary_item_2_channel));
    this.details2 =
        (TextView) (rootView.findViewById(R.id.hqcp_summary_item_2_details));
    this.itemContainer3 =
        (RelativeLayout) (rootView.findViewById(R.id.hqcp_summary_item_3));
    this.thumb3 =
        (ImageView) (rootView.findViewById(R.id.hqcp_summary_item_3_thumb));
    this.length3 =
        (TextView) (rootView.findViewById(R.id.hqcp_summary_item_3_length));
    this.title3 =
        (TextView) (rootView.findViewById(R.id.hqcp_summary_item_3_title));
    this.channel3 =
        (TextView) (rootView.findViewById(R.id.hqcp_summary_item_3_channel));
    this.details3 =
        (TextView) (rootView.findViewById(R.id.hqcp_summary_item_3_details));

    // A header tap reports only the list position, taken from the tag that setHeaderText or
    // clickAssignments put on headContainer.
    this.headContainer.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (currentState == 1 && eventListener != null && v != null) {
              final Object tag = v.getTag();
              if (tag != null && tag instanceof RefTag) {
                final RefTag ref = (RefTag) tag;
                eventListener.onHeadClick(ref.pos);
              }
            }
          }
        });

    // One listener serves all three slot containers. The tag's subPos selects the thumbnail whose
    // bounds are measured. For a subPos outside 0 to 2 the bounds stay null, but onItemClick is
    // still called.
    final View.OnClickListener itemClick = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        LayoutUtils.Bounds b = null;
        if (currentState == 1 && eventListener != null && v != null) {
          Object tag = v.getTag();
          if (tag != null && tag instanceof RefTag) {
            RefTag ref = (RefTag) tag;
            ImageView target = null;
            if (ref.subPos == 0) {
              target = thumb1;
            } else if (ref.subPos == 1) {
              target = thumb2;
            } else if (ref.subPos == 2) {
              target = thumb3;
            }
            if (target != null) {
              b = LayoutUtils.getBounds(target, null, false);
            }
            eventListener.onItemClick(ref.pos, ref.subPos, b);
          }
        }
      }
    };
    this.itemContainer1.setOnClickListener(itemClick);
    this.itemContainer2.setOnClickListener(itemClick);
    this.itemContainer3.setOnClickListener(itemClick);

    if (!drawHeadThumb) {
      this.headThumb.setVisibility(View.GONE);
    }
  }

  @Override
  public boolean useRipple() {
    return false;
  }

  @Override
  public void destroy() {
    super.destroy();
    this.eventListener = null;
  }

  @Override
  public void setHeaderText(final int position, final String text) {
    // The header gets its tag here so header taps work even before bindData. clickAssignments
    // later writes a tag of the same form.
    this.headContainer.setTag(new RefTag(position, 0));
    this.headText.setText(text);
  }

  @Override
  public void setInitialDisplay(final int listPosition) {
    // Only the slots are hidden; rootView is left as is. If bindInvalidDataSet set it to GONE
    // earlier, the next successful bindData makes it visible again.
    currentState = 0;
    headThumb.setImageResource(R.drawable.trans);
    itemContainer1.setVisibility(View.INVISIBLE);
    itemContainer2.setVisibility(View.INVISIBLE);
    itemContainer3.setVisibility(View.INVISIBLE);
  }

  @Override
  public void bindInvalidDataSet() {
    if (rootView != null) {
      rootView.setVisibility(View.GONE);
    }
  }

  /**
   * Fills one slot and returns its thumbnail load, or null when the item has no thumbnail URL, in
   * which case the thumbnail view is hidden. The caller collects the loads so that all images
   * start together.
   */
  private static ImageLoader.ImageToLoad handleItem(
                                 final Resources r,
                                 final int imageRes,
                                 final JsonMapper.VideoItem item,
                                 final ImageView thumb,
                                 final TextView length,
                                 final TextView title,
                                 final TextView channel,
                                 final TextView details1,
                                 final RelativeLayout itemContainer) {
    ImageLoader.ImageToLoad load = null;
    String imageUrl = JsonMapper.thumbnailUrl(imageRes, item);
    if (imageUrl != null && imageUrl.length() > 0) {
      thumb.setVisibility(View.VISIBLE);
      load = new ImageLoader.ImageToLoad(imageUrl, thumb, null, false);
    } else {
      thumb.setVisibility(View.GONE);
    }

    if (item.duration != null && !item.duration.equals("")) {
      length.setText(item.duration);
      length.setVisibility(View.VISIBLE);
    } else {
      length.setVisibility(View.GONE);
    }

    title.setText(item.title != null ? item.title : "");

    if (item.channelName != null && item.channelName.length() > 0) {
      channel.setVisibility(View.VISIBLE);
      channel.setText(item.channelName);
    } else {
      channel.setVisibility(View.GONE);
    }

    // The details text depends on item.type. Type 1 shows the channel name, or a subscriber count
    // built from likeCount when the name is empty. Type 2 shows a video count. Type 3 shows
    // viewCount, falling back to userName. Any other type shows an empty string.
    String desc = "";

    if (item.type == 1) {
      desc = item.channelName;
      if (desc == null || desc.length() == 0) {
        if (item.likeCount != null && item.likeCount.length() > 0) {
          desc = r.getString(R.string.count_subscribers, item.likeCount);
        }
      }
    } else if (item.type == 2) {
      // Example: playlistItemCount 12 formats count_videos with the string "12".
      desc = r.getString(R.string.count_videos, Integer.toString(item.playlistItemCount));
    } else if (item.type == 3) {
      desc = item.viewCount;
      if (desc == null || desc.length() == 0) {
        if (item.userName != null) {
          desc = item.userName;
        }
      }
    }

    details1.setText(desc);
    itemContainer.setVisibility(View.VISIBLE);
    return load;
  }

  /**
   * imageQualityPosition is the value passed to thumbnailUrl as the image resolution.
   * isPromotedList decides how unused slots are hidden: INVISIBLE keeps their space so the row
   * keeps its height, while GONE collapses them.
   */
  public void  bindData(final ExtendedApp.AnimationConfig animConfig,
                        final Resources r,
                        final int imageQualityPosition,
                        final int listPosition,
                        final String headerImageUrl,
                        final ImageLoader imageLoader,
                        final JsonMapper.VideoItem[] playListItem,
                        final boolean[] overflowFlags,
                        final BaseViewHolder.MultiViewHolderEventListener
                            eventListener, final boolean isPromotedList) {
    super.bindData(animConfig);
    // With a null or empty array, nothing below runs: visibility, listener, tags and currentState
    // all stay as they were.
    if (playListItem != null && playListItem.length > 0 && rootView != null) {
      final int fallback = isPromotedList ? View.INVISIBLE : View.GONE;
      this.eventListener = eventListener;
      onHaveEventListener(this.eventListener);
      rootView.setVisibility(View.VISIBLE);
      final int numItems = playListItem.length;
      ImageLoader.ImageToLoad load1 = null;
      final ArrayList<ImageLoader.ImageToLoad> loads =
          new ArrayList<ImageLoader.ImageToLoad>();

      // The header image is queued first, so it comes first in the array given to DisplayImageSet.
      if (headerImageUrl != null && headerImageUrl.length() > 0) {
        headThumb.setVisibility(View.VISIBLE);
        loads.add(
            new ImageLoader.ImageToLoad(headerImageUrl, headThumb, null, false));
      } else {
        headThumb.setVisibility(View.GONE);
      }

      // Slot 1 is always filled, because the guard above ensures at least one item.
      load1 = handleItem(
          r,
          imageQualityPosition,
          playListItem[ 0 ],
          thumb1,
          length1,
          title1,
          channel1,
          details1,
          itemContainer1);

      if (load1 != null) {
        loads.add(load1);
      }

      // The favourite drawable is set for both cases, but setIsFavourite1 is called only for items
      // marked favourite.
      setFavouriteDrawable(0, (playListItem[0]).isFavourite
          ? R.drawable.favourite_marked_dark : R.drawable.favourite_dark);

      if ((playListItem[ 0 ]).isFavourite) {
        setIsFavourite1();
      }

      // overflowFlags needs an entry for each slot that is filled, at indexes 0 to 2.
      setOverflowDisplayState(0, overflowFlags[0], false);

      // Slots fill in order. Example: two items in a list that is not promoted fill slots 1 and 2,
      // and slot 3 is set to GONE; with one item, slots 2 and 3 both take the fallback.
      if (numItems > 1) {
        load1 = handleItem(
            r,
            imageQualityPosition,
            playListItem[ 1 ],
            thumb2,
            length2,
            title2,
            channel2,
            details2,
            itemContainer2);
        if (load1 != null) {
          loads.add(load1);
        }
        setFavouriteDrawable(1, playListItem[1].isFavourite
            ? R.drawable.favourite_marked_dark : R.drawable.favourite_dark);
        setOverflowDisplayState(1, overflowFlags[1], false);
        if (playListItem[ 1 ].isFavourite) {
          setIsFavourite2();
        }
        if (numItems > 2) {
          load1 = handleItem(
              r,
              imageQualityPosition,
              playListItem[ 2 ],
              thumb3,
              length3,
              title3,
              channel3,
              details3,
              itemContainer3);
          if (load1 != null) {
            loads.add(load1);
          }
          setFavouriteDrawable(2, playListItem[2].isFavourite
              ? R.drawable.favourite_marked_dark : R.drawable.favourite_dark);
          if (playListItem[ 2 ].isFavourite) {
            setIsFavourite3();
          }
          setOverflowDisplayState(2, overflowFlags[2], false);
        } else {
          itemContainer3.setVisibility(fallback);
        }
      } else {
        itemContainer2.setVisibility(fallback);
        itemContainer3.setVisibility(fallback);
      }
      // The list is copied into an array because DisplayImageSet takes an array. When there are no
      // URLs at all, no load is started.
      final int numImagesToLoad = loads.size();
      if (numImagesToLoad > 0) {
        int index = 0;
        final ImageLoader.ImageToLoad[] arr =
            new ImageLoader.ImageToLoad[ numImagesToLoad ];
        for (ImageLoader.ImageToLoad load : loads) {
          arr[ index++ ] = load;
        }
          imageLoader.DisplayImageSet(arr);
      }
      // Taps are accepted from here, and the tags are written just after in clickAssignments. The
      // state is set only on this path, so a row given an empty array keeps the state from
      // setInitialDisplay.
      currentState = 1;
      clickAssignments(listPosition);
    }
  }

  /**
   * Each tag's subPos must match the thumbnail mapping in itemClick (0 for thumb1, 1 for thumb2, 2
   * for thumb3). The header tag uses subPos 0, but headContainer's handler reads only pos.
   */
  private void clickAssignments(final int listPos) {
    headContainer.setTag(new RefTag(listPos, 0));
    itemContainer1.setTag(new RefTag(listPos, 0));
    itemContainer2.setTag(new RefTag(listPos, 1));
    itemContainer3.setTag(new RefTag(listPos, 2));
    actionClickAssignments(listPos);
  }
}
