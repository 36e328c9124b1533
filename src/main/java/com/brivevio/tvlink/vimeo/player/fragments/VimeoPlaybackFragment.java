/*
 * Shows the comments for the playing Vimeo item and, when one comment is picked, a second list
 * loaded for it. loadPage requests the first comments page; commentPageListener posts the reply to
 * the handler's thread, where startFullLoader builds fullLoader and sets it as the adapter.
 * Picking a comment goes through commentListener to loadSelection. That method records selection,
 * requests data keyed by the comment id and, if that comment is still the latest pick, has
 * startAlternateLoader build alternateLoader and swap it in. The header's buttons forward to
 * activityCallback, and its channel image comes from loadThumbnail.
 */
package com.brivevio.tvlink.vimeo.player.fragments;

import android.content.Context;
import android.os.Handler;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.adapters.HQCPCommentsAdapter;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.tvlink.hqcp.player.fragments.LoadableMultiPageFragment;
import com.brivevio.tvlink.hqcp.player.views.PlayerHeaderViewHolder;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.api2.VimeoRequest;
import com.brivevio.tvlink.vimeo.player.adapters.VimeoStreamLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VimeoPlaybackFragment extends LoadableMultiPageFragment {
    /**
     * Main comments adapter, replaced on each successful first-page load.
     */
    private VimeoStreamLoader fullLoader;
    /**
     * Adapter for the picked comment's list, built only while selection is set.
     */
    private VimeoStreamLoader alternateLoader;
    /**
     * The latest picked comment; replies for any other comment are ignored by an identity
     * comparison.
     */
    private JsonMapper.Comment selection;
    private VimeoJson.Pair2 repository;
    private CacheStore storage;
    private int color;

    @Override
    public void initialize(Context context, BaseHQCPPlayerActivity.PlayerControls listener,
                           ExecutorService executor, Handler handler) {
        super.initialize(context, listener, executor, handler);
        // Loaders built before this call get commentListener again, so a re-initialised fragment
        // keeps receiving their refresh and selection events.
        if(this.fullLoader != null) {
            this.fullLoader.setListener(this.commentListener);
        }
        if(this.alternateLoader != null) {
            this.alternateLoader.setListener(this.commentListener);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        this.storage = app.getVimeoCacheStore();
        this.repository = app.getVimeoFavourites();
        // The one color value feeds both getAccentColor and the loaders built here.
        this.color = ViewHelper.getColorCompat(context.getResources(), R.color.primary_vimeo);
    }

    @Override
    protected void loadPage(BaseHQCPPlayerActivity.NowPlaying item) {
        // Without a subtitle there is nothing to key the request on, so nothing loads.
        if(this.context != null && item != null && item.subtitle != null) {
            VimeoRequest task = new VimeoRequest(this.context);
            // Kind 30 with no token and no prior page requests the first page; its last argument
            // is false here, while the loader's later page requests pass true.
            task.configure(this.storage, (byte) 30, item.subtitle,
                    null, null, false);
            Runnable runnable = task.createTask(this.storage, this.commentPageListener, repository);
            if(this.executor != null) {
                executor.execute(runnable);
            } else {
                ExecutorService single = Executors.newSingleThreadExecutor();
                single.execute(runnable);
                single.shutdown();
            }
        }
    }

    /**
     * @return default color to apply to views corresponding to this fragments
     */
    @Override
    protected int getAccentColor() {
        return this.color;
    }

    private void startFullLoader(VimeoJson.ApiResult result) {
        // A null result, which onLoadFailed also sends, leaves the current adapter in place.
        if(result != null) {
            // Header click handling and clickability are both tied to ready: before ready is set,
            // the header gets no listener.
            this.fullLoader = new VimeoStreamLoader(this.executor,
                    this.handler, this.context, result, result.nextPage,
                    this.nowPlaying, 2, false,
                    this.color, false, null ,
                    this.commentListener, this.ready ? headerListener : null, this.ready);
            // This list is set directly, whereas the alternate list goes through
            // swapAdapterDeferred.
            this.setAdapter(this.fullLoader);
        }
    }

    private void startAlternateLoader(VimeoJson.ApiResult result) {
        // A failed reply, or a selection already cleared, leaves the adapter as it is and clears
        // selection.
        if(result != null && selection != null) {
            this.alternateLoader = new VimeoStreamLoader(this.executor,
                    this.handler, this.context, result, result.nextPage,
                    this.nowPlaying, 3, false,
                    this.color, false, null ,
                    this.commentListener, null, false);
            // Marks the picked comment inside the new list before it is shown.
            this.alternateLoader.setSelected(selection);
            this.swapAdapterDeferred(this.alternateLoader);
        } else {
            selection = null;
        }
    }

    private void loadSelection(JsonMapper.Comment comment) {
        if(this.context != null && comment != null && comment.commentId != null) {
            // Set before the request so startAlternateLoader can mark it. A later pick overwrites
            // it, and a reply for an earlier pick is then dropped.
            selection = comment;
            // Captured so the reply can check, by identity, that no later pick replaced it.
            final JsonMapper.Comment picked = comment;
            VimeoRequest task = new VimeoRequest(this.context);
            // Kind 31 is keyed by the comment id rather than by the playing item's subtitle.
            task.configure(this.storage, (byte) 31, comment.commentId,
                    null, null, true);
            Runnable runnable = task.createTask(this.storage, new HqcpCallbacks.VimeoCallback() {
                @Override
                public void onVimeoLoaded(final VimeoJson.ApiResult result) {
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(selection == picked) {
                                    startAlternateLoader(result);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onLoadFailed() {
                    // A failed load clears the selection, unless a later pick replaced it.
                    onVimeoLoaded(null);
                }
            }, repository);
            if(this.executor != null) {
                this.executor.execute(runnable);
            } else {
                ExecutorService single = Executors.newSingleThreadExecutor();
                single.execute(runnable);
                single.shutdown();
            }
        }
    }

    /**
     * activityCallback is checked at each click, so clicks while it is null do nothing.
     */
    private final PlayerHeaderViewHolder.PlayerHeaderListener headerListener =
            new PlayerHeaderViewHolder.PlayerHeaderListener() {
        @Override
        public void onLikeClick() {
            if(activityCallback != null) {
                activityCallback.onLikeClicked();
            }
        }

        @Override
        public void onDislikeClick() {
            if(activityCallback != null) {
                activityCallback.onDislikeClicked();
            }
        }

        @Override
        public void onSubscribeClick() {
            if(activityCallback != null) {
                activityCallback.onSubscribeClicked();
            }
        }

        @Override
        public void loadChannelImage(final String id,
                                     final PlayerHeaderViewHolder.ImageCallback callback) {
            // Channel images come from a request rather than from the header data.
            loadThumbnail(id, callback);
        }
    };

    private final HQCPCommentsAdapter.CommentListener commentListener =
            new HQCPCommentsAdapter.CommentListener() {

        // onRefresh on the comments list is forwarded as a related-page click.
        @Override
        public void onRefresh() {
            if(activityCallback != null) {
                activityCallback.onRelatedClicked();
            }
        }

        @Override
        public void onCommentSelected(JsonMapper.Comment item) {
            loadSelection(item);
        }
    };

    /**
     * Both outcomes post to the handler's thread; a failure reaches startFullLoader as null and so
     * changes nothing.
     */
    private final HqcpCallbacks.VimeoCallback commentPageListener = new HqcpCallbacks.VimeoCallback() {
        @Override
        public void onVimeoLoaded(final VimeoJson.ApiResult result) {
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startFullLoader(result);
                    }
                });
            }
        }

        @Override
        public void onLoadFailed() {
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startFullLoader(null);
                    }
                });
            }
        }
    };

    private void loadThumbnail(final String channelId, final PlayerHeaderViewHolder.ImageCallback callback) {
        if(channelId != null && this.context != null) {
            VimeoRequest task = new VimeoRequest(this.context);
            // Kind 14 is keyed by the channel id, and the reply's first user supplies the
            // portrait.
            task.configure(this.storage, (byte) 14, channelId,
                    null, null, true);
            Runnable runnable = task.createTask(this.storage, new HqcpCallbacks.VimeoCallback() {
                @Override
                public void onVimeoLoaded(final VimeoJson.ApiResult result) {
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(callback != null) {
                                    showThumbnail(result, callback);
                                }
                            }
                        });
                    }
                }

                // Failure is silent: the image callback is never called.
                @Override
                public void onLoadFailed() {
                }
            }, repository);
            // Created before the task starts because the reply reads this field to post back. new
            // Handler() binds to the calling thread's looper, so this must run on a thread that
            // has one.
            if(this.handler == null) {
                this.handler = new Handler();
            }
            if(this.executor != null) {
                this.executor.execute(runnable);
            } else {
                ExecutorService single = Executors.newSingleThreadExecutor();
                single.execute(runnable);
                single.shutdown();
            }
        }
    }

    private void showThumbnail(final VimeoJson.ApiResult result,
                               final PlayerHeaderViewHolder.ImageCallback callback) {
        // Only the first user is used; an empty or missing users array shows nothing.
        if(result != null && callback != null && result.users != null && result.users.length > 0) {
            VimeoJson.User user = result.users[0];
            if(user != null && this.context != null) {
                try {
                    ExtendedApp app = (ExtendedApp) this.context.getApplicationContext();
                    // Caches the portrait under the user id; any failure here is swallowed, so the
                    // image is still shown.
                    app.putStoredValue(user.id, user.portrait);
                } catch (Exception e) {
                }
                callback.displayImage(user.portrait, new ImageLoader(this.context));
            }
        }
    }
}
