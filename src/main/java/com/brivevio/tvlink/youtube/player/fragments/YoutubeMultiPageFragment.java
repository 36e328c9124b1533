package com.brivevio.tvlink.youtube.player.fragments;

import android.content.Context;
import android.os.Handler;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.adapters.HQCPCommentsAdapter.CommentListener;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.tvlink.hqcp.player.fragments.LoadableMultiPageFragment;
import com.brivevio.tvlink.hqcp.player.views.PlayerHeaderViewHolder.ImageCallback;
import com.brivevio.tvlink.hqcp.player.views.PlayerHeaderViewHolder.PlayerHeaderListener;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.FavouriteIds;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.FeedPage;
import com.brivevio.tvlink.youtube.player.adapters.YoutubeCommentsAdapter;
import com.brivevio.tvlink.youtube.request.YoutubeFeedLoader;

import java.util.concurrent.ExecutorService;

/**
 * override that enables us to display comments from youtube
 */
public class YoutubeMultiPageFragment extends LoadableMultiPageFragment {

    private CacheStore cache;
    private FavouriteIds favouriteIds;
    private int accentColor;
    private JsonMapper.Comment selectedComment;
    /**
     * This adapter holds the top-level comments, and the reply adapter is kept next to it. Keeping
     * both lets initialize hand them the listener again.
     */
    private YoutubeCommentsAdapter commentsAdapter;
    private YoutubeCommentsAdapter repliesAdapter;
    /**
     * Header clicks are dropped while no activity callback is set.
     */
    private final PlayerHeaderListener playbackListener = new PlayerHeaderListener() {
        @Override
        public void onLikeClick() {
            if (activityCallback != null) {
                activityCallback.onLikeClicked();
            }
        }

        @Override
        public void onDislikeClick() {
            if (activityCallback != null) {
                activityCallback.onDislikeClicked();
            }
        }

        @Override
        public void onSubscribeClick() {
            if (activityCallback != null) {
                activityCallback.onSubscribeClicked();
            }
        }

        @Override
        public void loadChannelImage(final String channelId,
                                     final ImageCallback callback) {
            // The channel image is looked up through a channel feed request.
            fetchChannelImage(channelId, callback);
        }
    };
    /**
     * Selecting a comment starts loading its replies.
     */
    private final CommentListener loaderListener = new CommentListener() {
        @Override
        public void onCommentSelected(final JsonMapper.Comment video) {
            loadReplies(video);
        }

        @Override
        public void onRefresh() {
            if (activityCallback != null) {
                activityCallback.onRelatedClicked();
            }
        }
    };
    /**
     * Failure passes null, which showComments ignores, so the current list stays shown.
     */
    private final YoutubeFeedLoader.Listener videoListener = new YoutubeFeedLoader.Listener() {
        @Override
        public void onLoaded(final FeedPage feedPage) {
            showComments(feedPage);
        }

        @Override
        public void onFailure() {
            showComments(null);
        }
    };
    /**
     * Failure passes null, which makes showReplies drop the pending selection.
     */
    private final YoutubeFeedLoader.Listener detailListener = new YoutubeFeedLoader.Listener() {
        @Override
        public void onLoaded(final FeedPage feedPage) {
            showReplies(feedPage);
        }

        @Override
        public void onFailure() {
            showReplies(null);
        }
    };

    /**
     * method that gives the child class
     * a chance to provide needed parameters
     *
     * @param context current context
     */
    @Override
    public void onAttach(final Context context) {
        // The base is attached first, and the application context must be an ExtendedApp.
        super.onAttach(context);
        final ExtendedApp api = (ExtendedApp) context.getApplicationContext();
        this.cache = api.getYouTubeCacheStore();
        this.favouriteIds = api.getYouTubeFavourites();
        this.accentColor = ViewHelper.getColorCompat(context.getResources(),
                R.color.primary_red);
    }

    /**
     * method invoked to set up the initial values
     *
     * @param context       app context reference
     * @param playerControl player controls
     */
    @Override
    public void initialize(final Context context, final BaseHQCPPlayerActivity.PlayerControls playerControl,
                           final ExecutorService executor,
                           final Handler handler) {

        // Adapters built before this call get the listener again, so their selections and
        // refreshes reach this fragment.
        super.initialize(context, playerControl, executor, handler);
        if (this.commentsAdapter != null) {
            this.commentsAdapter.setListener(this.loaderListener);
        }
        if (this.repliesAdapter != null) {
            this.repliesAdapter.setListener(this.loaderListener);
        }
    }

    /**
     * method invoked to load the first
     * comments page of the given item
     *
     * @param config now playing item
     */
    @Override
    protected void loadPage(final BaseHQCPPlayerActivity.NowPlaying config) {
        // This needs an attached context. The item's subtitle is used as the video id without a
        // null check here.
        if (this.context != null && config != null) {
            final String videoId = config.subtitle;
            final YoutubeFeedLoader loader;
            loader = new YoutubeFeedLoader(this.context, this.videoListener);
            // A null token and no previous page request the first page.
            loader.startLoad(this.cache, (byte) 26,
                    videoId, 28, null,
                    null, false, this.favouriteIds, true, this.executor, this.handler);
        }
    }

    /**
     * @return accent color
     */
    @Override
    protected int getAccentColor() {
        // The value returned is the accent color resolved in onAttach.
        return this.accentColor;
    }

    /**
     * method that loads the replies
     * of the selected comment
     *
     * @param comment selected comment from list
     */
    private void loadReplies(final JsonMapper.Comment comment) {
        if (this.context != null && comment != null) {
            final String commentId = comment.commentId;
            // The selection is stored before the request, and a reply result is applied only while
            // its comment is still the selected one.
            this.selectedComment = comment;
            final YoutubeFeedLoader loader;
            loader = new YoutubeFeedLoader(this.context, new YoutubeFeedLoader.Listener() {
                @Override
                public void onLoaded(final FeedPage feedPage) {
                    if (YoutubeMultiPageFragment.this.selectedComment == comment) {
                        detailListener.onLoaded(feedPage);
                    }
                }

                @Override
                public void onFailure() {
                    if (YoutubeMultiPageFragment.this.selectedComment == comment) {
                        detailListener.onFailure();
                    }
                }
            });
            // Replies are requested by comment id with type 25 and limit 29.
            loader.startLoad(this.cache, (byte) 25,
                    commentId, 29, null,
                    null, false, this.favouriteIds, true, this.executor, this.handler);
        }
    }

    /**
     * method that creates the adapter for the
     * replies of the selected comment
     *
     * @param formatFeed format data to set
     */
    private void showReplies(final FeedPage formatFeed) {
        // A page is shown only while a selection exists. A null page drops the selection and keeps
        // the current list.
        if (formatFeed != null && this.selectedComment != null) {
            // The reply list has no header listener and no ads.
            this.repliesAdapter = new YoutubeCommentsAdapter(this.executor, this.handler,
                    this.context, formatFeed, formatFeed.nextPageToken, this.nowPlaying,
                    3,
                    false, this.accentColor, false, null, this.loaderListener,
                    null, false);
            this.repliesAdapter.setSelected(this.selectedComment);
            super.swapAdapterDeferred(this.repliesAdapter);
        } else {
            this.selectedComment = null;
        }
    }

    /**
     * method that creates the adapter
     * for the loaded comments
     *
     * @param indexFeed index data to set
     */
    private void showComments(final FeedPage indexFeed) {
        // A null page leaves the current list in place.
        if (indexFeed != null) {
            this.commentsAdapter = new YoutubeCommentsAdapter(this.executor, this.handler,
                    this.context, indexFeed, indexFeed.nextPageToken, this.nowPlaying,
                    2,
                    false, this.accentColor, false, null, this.loaderListener,
                    this.ready ? playbackListener : null, this.ready);
            setAdapter(this.commentsAdapter);
        }
    }

    /**
     * method invoked to retrieve a channel object from
     * an arbitrary id
     *
     * @param channelId arbitrary id to load channel from
     */
    private void fetchChannelImage(final String channelId,
                                 final ImageCallback callback) {

        // On failure the callback is never called, so the header keeps whatever image it had.
        if (channelId != null && callback != null && this.context != null) {
            final YoutubeFeedLoader loader = new YoutubeFeedLoader(this.context, new YoutubeFeedLoader.Listener() {
                @Override
                public void onLoaded(final FeedPage feedPage) {
                    applyThumbnail(feedPage, callback);
                }

                @Override
                public void onFailure() {
                    // no-op
                }
            });
            loader.startLoad(this.cache, (byte) 6, channelId,
                    7, null, null, false,
                    this.favouriteIds, true, this.executor, this.handler);
        }
    }

    /**
     * method invoked to apply the thumbnail image
     * to the callback
     *
     * @param data     feed page containing the video items
     * @param callback callback to apply the image to
     */
    private void applyThumbnail(final FeedPage data,
                                final ImageCallback callback) {

        // Only the first item of the channel feed is used.
        if (data != null && data.items != null && data.items.length > 0 && callback != null) {
            final JsonMapper.VideoItem video = data.items[0];
            if (video != null && video.defaultThumb != null && this.context != null) {
                // The thumbnail is kept in the session under the channel id. Any error there is
                // ignored so the image still gets displayed.
                try {
                    ((ExtendedApp) this.context.getApplicationContext())
                            .putChannelThumbnail(video.channelId, video.defaultThumb);
                } catch (Exception e) {
                    // ignored
                }
                // A new ImageLoader is created for each lookup.
                final ImageLoader loader = new ImageLoader(this.context);
                callback.displayImage(video.defaultThumb, loader);
            }
        }
    }
}
