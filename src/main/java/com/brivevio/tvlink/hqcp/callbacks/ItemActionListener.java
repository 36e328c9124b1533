/*
 * Callback for taps on a video item: onItemClick for a plain tap, and onItemClickWithOptions,
 * which also passes layout bounds.
 */
package com.brivevio.tvlink.hqcp.callbacks;

import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.hqcp.model.JsonMapper;

/**
 * callback for view click events
 */
public interface ItemActionListener {
    void onItemClick(JsonMapper.VideoItem item);

    void onItemClickWithOptions(JsonMapper.VideoItem item, LayoutUtils.Bounds bounds);
}
