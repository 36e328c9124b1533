package com.brivevio.tvlink.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.music.adapter.MediaAudioAdapter;
import com.brivevio.tvlink.music.list.AudioItemViews;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.videos.VideoQuery;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Prepares what a player screen starts from when a single track or video is opened outside its
 * browser: the colours of its artwork and the place it opens from (the root view). The listener
 * is called on the thread of the root view.
 */
public final class MediaOpener {

    public interface MusicListener {
        void onMusicSelected(AudioItemViews.LayoutSpec layoutSpec);
    }

    public interface VideoListener {
        void onVideoSelected(VideoQuery.VideoItem videoItem, VideoQuery.VideoSelection selection);
    }

    /**
     * Styles a track by the colours of its album art.
     *
     * @param thumb    The album art path, or null for the default colours
     * @param position The index of the track in its list
     */
    public static void openMusic(final Context context, final String thumb, final MediaQuery.MediaItem item,
                                 final int position, final RelativeLayout root, final MusicListener listener) {
        if (context == null || item == null || root == null) {
            return;
        }
        final Resources res = context.getResources();
        final AudioItemViews.LayoutSpec spec = AudioItemViews.createLayoutSpec(res, item, new MediaQuery.MediaItem[]{item});
        spec.thumbSize = LayoutUtils.getBounds(root, null, false);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (thumb != null && thumb.length() > 0) {
                    ThumbnailCache.PaletteInfo palette = ThumbnailCache.getCachedInfo(context, "audio", thumb, (byte) 1);
                    if (palette != null) {
                        ThumbnailCache.ColorScheme scheme = ThumbnailCache.paletteFor(res, palette.group);
                        applyPalette(spec.primaryStyle, palette, scheme);
                        applyPalette(spec.secondaryStyle, palette, scheme);
                    }
                }
                spec.primaryStyle.index = position;
                spec.secondaryStyle.index = position;
                root.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onMusicSelected(spec);
                        }
                    }
                });
            }
        });
        executor.shutdown();
    }

    private static void applyPalette(MediaAudioAdapter.ItemState state, ThumbnailCache.PaletteInfo palette,
                                     ThumbnailCache.ColorScheme scheme) {
        state.primaryColor = palette.average;
        state.positiveColor = palette.primary;
        state.accentColor = scheme.positiveColor;
        state.hasArtwork = palette.iconBase == 0;
    }

    /**
     * Loads the thumbnail details of a video.
     *
     * @param thumb     The thumbnail path, or the video id when the video has no thumbnail
     * @param mediaItem The video as a media item
     * @param position  The index of the video in its list
     */
    public static void openVideo(final Context context, String thumb, final VideoQuery.VideoItem videoItem,
                                 MediaItem mediaItem, int position, final RelativeLayout root,
                                 final VideoListener listener) {
        if (context == null || videoItem == null || mediaItem == null || root == null || thumb == null) {
            return;
        }
        int[] size = LayoutUtils.getScreenSize(context, (WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        // without a thumbnail the loader looks the video up by its id
        byte mode = mediaItem.thumb != null ? (byte) 0 : (byte) 2;
        new ThumbnailLoader(context, new Handler(), mode, new ThumbnailLoader.ResultListener() {
            @Override
            public void onResult(ThumbnailLoader.ThumbnailInfo results) {
                VideoQuery.VideoSelection selection = new VideoQuery.VideoSelection();
                selection.item = videoItem;
                selection.thumbnailInfo = results;
                selection.bounds = LayoutUtils.getBounds(root, null, false);
                selection.orientation = context.getResources().getConfiguration().orientation;
                if (listener != null) {
                    listener.onVideoSelected(videoItem, selection);
                }
            }
        }, "vid", position, size).requestThumbnail(thumb);
    }
}
