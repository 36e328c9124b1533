package com.brivevio.tvlink.videos;

import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.util.TimeUtils;

/**
 * Class is just a container for converting between two similar object arrays
 */

public final class VideoMapper {

    /**
     * converts Video item array from VideoQuery results to MediaItem array
     * @param source input
     * @return MediaItem[] output
     */
    public static MediaItem[] convert(final VideoQuery.VideoItem[] source) {
        // source must not be null; an empty array gives an empty result.
        int i = 0, num = source.length;
        MediaItem[] media = new MediaItem[num];
        for (;i < num; i++) {
            media[i] = new MediaItem();
            media[i].type = 0;
            media[i].thumb = source[i].thumbnailPath;
            media[i].displayName = source[i].fileName;
            media[i].path = source[i].path;
            media[i].sourceType = source[i].mediaType;
            media[i].subtitle = source[i].label;
            media[i].caption = source[i].caption;
            media[i].id = source[i].id;
            // A duration of zero or less leaves the text empty instead of formatting it.
            media[i].duration = source[i].duration > 0 ? TimeUtils.formatSeconds(source[i].duration) : "";
            if (source[i].width != 0) {
                // A width of zero leaves secondary unset. For example, 1920 by 1080 gives
                // "1920x1080 - ".
                media[i].secondary = Integer.toString(source[i].width) + "x" + Integer.toString(source[i].height) + " - ";
            }
        }
        return media;
    }
}
