package com.brivevio.tvlink.hqcp.model;

import com.brivevio.tvlink.vimeo.api.VimeoJson.ApiResult;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.FeedPage;

/**
 * Holds HQCP callback interfaces.
 *
 */
public class HqcpCallbacks {

    /**
     * Vimeo feed results callback.
     */
    public interface VimeoCallback {

        void onLoadFailed();

        void onVimeoLoaded(ApiResult result);

    }

    /**
     * YouTube feed results callback.
     */
    public interface YoutubeCallback {

        /**
         * Same shape as VimeoCallback: a load-failure notification plus a method that receives the
         * loaded YouTube feed page.
         */
        void onLoadFailed();

        void onYoutubeLoaded(FeedPage feed);

    }

}
