package com.brivevio.tvlink.hqcp.callbacks2;

import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.util.LayoutUtils.Bounds;

/**
 * Receives events for VideoItem entries; onPlayRequested passes the items together with a key
 * item and bounds.
 */
public interface ItemCallback {

    public void onItemSelected(JsonMapper.VideoItem item);

    public void onItemEdited(JsonMapper.VideoItem item, String title, byte privacy, String description);

    public void onPlayRequested(JsonMapper.VideoItem[] item, JsonMapper.VideoItem key, Bounds bounds);

    public void onRemoveRequested(JsonMapper.VideoItem item);

    public void onItemRemoved(JsonMapper.VideoItem item);

}
