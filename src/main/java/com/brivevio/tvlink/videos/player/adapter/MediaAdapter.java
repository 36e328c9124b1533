package com.brivevio.tvlink.videos.player.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.hqcp.viewholders.HQCPPlaylistSlimViewHolder;
import com.brivevio.tvlink.hqcp.viewholders.HQCPVideoSlimViewHolder;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.music.holders.MusicRippleViewHolder;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.videos.slim.VideoSlimViewHolder;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.viewholders.MediaHeaderViewHolder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An implementation of RecyclerView.Adapter to handle several different view types with
 * additional typical media item data.
 *
 * View types: 4 header, 0 video, 1 audio, 2 HQCP video, 3 HQCP playlist.
 */
public class MediaAdapter extends RecyclerView.Adapter
{
    private final Context context;
    private final Resources resources;
    private final ItemClickListener itemClickListener;
    private final MediaItem[] items;
    /**
     * Bound to the looper of the thread that constructs the adapter; lookup results are posted
     * back there before notifyItemChanged runs.
     */
    private final Handler handler = new Handler();
    private ImageLoader imageLoader;
    private ExecutorService executor;
    private final boolean hasHeader;
    private final LayoutInflater inflater;
    private final MediaItem headerItem;
    private MediaHeaderViewHolder.MediaHeaderUpdateEventListener headerListener;
    private final ExtendedApp.AnimationConfig appConfig;
    private boolean buffering;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        // Clears the holder's listener so a recycled row can no longer report clicks.
        destroyHolder((BaseViewHolder) holder);
    }

    /**
     * class constructor, allows setting and creating primary elements required to fulfill
     * class functionality.
     *
     * @param m_context      : the primary managing Context object
     * @param m_items        : a MediaItem array of data for adapter implementation
     * @param m_listener     : an ItemClickListener to handle user click events
     * @param m_hasHeader    : true if the adapter contains a header view
     * @param m_headerItem   : media header item description details
     * @param m_loading      : true if the main video is loading
     */
    public MediaAdapter(final Context m_context,
                        final MediaItem[] m_items,
                        final ItemClickListener m_listener,
                        final boolean m_hasHeader,
                        final MediaItem m_headerItem,
                        final boolean m_loading)
    {
        this.context = m_context;
        this.resources = m_context.getResources();
        this.items = m_items;
        this.itemClickListener = m_listener;
        this.hasHeader = m_hasHeader;
        // At most three background lookups run at once; further ones queue.
        executor = Executors.newFixedThreadPool(3);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(context);
        headerItem = m_headerItem;
        // The application object must be an ExtendedApp, or this cast throws ClassCastException.
        appConfig = ((ExtendedApp) context.getApplicationContext())
                .getScreenConfig(context);
        // Kept so a header bound later starts in the right buffering state.
        buffering = m_loading;
    }

    /**
     * Release resources such as the ImageLoader and the background executor.
     * Call prior to destroying an associated activity to help alleviate possible memory
     * leaks.
     */
    public void release()
    {
        if(imageLoader != null)
        {
            imageLoader.shutdown();
        }
        imageLoader = null;

        if(executor != null)
        {
            // shutdown() still runs already queued lookups but refuses new ones; bindHolder builds
            // a fresh pool if rows are bound afterwards.
            executor.shutdown();
        }
    }

    /**
     * @return : the size of the current source data set
     */
    @Override
    public int getItemCount()
    {
        // The header adds one row: five items with a header give six. Null items give zero rows,
        // header included.
        return items != null ? items.length + (hasHeader ? 1 : 0) : 0;
    }

    /**
     * @param position : current position to check within the Adapter
     * @return : the integer type parameter to base class represent a ViewHolder implementation.
     */
    @Override
    public int getItemViewType(final int position)
    {
        // Out-of-range positions fall back to the header type when there is no data, otherwise to
        // the video type.
        if(items == null || position < 0 || position >= getItemCount())
        {
            if(items == null || items.length == 0)
            {
                return 4;
            }
            else
            {
                return 0;
            }
        }
        if(hasHeader && position == 0)
        {
            return 4;
        } else
        {
            // Item types map to view types: 0 and 1 to video, 2 to 6 to audio, 7 and 12 to HQCP
            // video, 8 and 16 to HQCP playlist; any other type falls through to video.
            int offset = hasHeader ? position - 1 : position;
            if (items[offset].type == 0 ||
                    items[offset].type == 1)
            {
                return 0;
            } else if (items[offset].type == 3 ||
                    items[offset].type == 2 ||
                    items[offset].type == 4 ||
                    items[offset].type == 6 ||
                    items[offset].type == 5)
            {
                return 1;
            } else if (items[offset].type == 12 ||
                    items[offset].type == 7)
            {
                return 2;
            } else if (items[offset].type == 8 ||
                    items[offset].type == 16)
            {
                return 3;
            }
        }
        return 0;
    }

    /**
     * release resources associated with a ViewHolder, aids in alleviating possible memory leaks.
     */
    public void destroyHolder(BaseViewHolder holder)
    {
        if(holder != null)
        {
            holder.destroy();
        }
    }

    /**
     * @param m_buffering : true if the main video is currently loading
     */
    public void setBuffering(final boolean m_buffering,
                             final boolean m_animate)
    {
        buffering = m_buffering;
        // The header can only be updated after it has been bound, since its bindData supplies
        // headerListener.
        if(context != null && headerListener != null)
        {
            headerListener.setBufferingState(resources, appConfig, buffering, m_animate);
        }
    }

    /**
     * creates a ViewHolder instance.
     *
     * @param parent   : the parent ViewGroup to add the ViewHolder to.
     * @param viewType : the integer type the image should represent.
     * @return : an instance of RecyclerView.ViewHolder as a BaseViewHolder implementation
     */
    public BaseViewHolder createHolder(final ViewGroup parent, final int viewType)
    {
        // Stays null for an unknown view type; getItemViewType only returns 0 to 4.
        BaseViewHolder result = null;
        if(viewType == 4)
        {
            final View headerHolderView = inflater.inflate(R.layout.media_header_view_holder, parent, false);
            result = new MediaHeaderViewHolder(headerHolderView);
        }
        else if(viewType == 0)
        {
            final View videoHolderView = inflater.inflate(R.layout.media_video_slim_view_holder, parent, false);
            result = new VideoSlimViewHolder(videoHolderView);
        }
        else if (viewType == 1)
        {
            final View musicHolderView = inflater.inflate(R.layout.media_audio_slim_view_holder, parent, false);
            result = new MusicRippleViewHolder(musicHolderView);
        }
        else if(viewType == 2)
        {
            final View hqcpVideoSlimView = inflater.inflate(R.layout.hqcp_video_slim_view_holder, parent, false);
            result = new HQCPVideoSlimViewHolder(hqcpVideoSlimView);
        }
        else if(viewType == 3)
        {
            final View hqcpPlaylistSlimView = inflater.inflate(R.layout.hqcp_playlist_slim_view_holder, parent, false);
            result = new HQCPPlaylistSlimViewHolder(hqcpPlaylistSlimView);
        }
        return result;
    }

    /**
     * binds data to a RecyclerView.ViewHolder implementation.
     *
     * @param holder : the BaseViewHolder instance to be used and data-bound
     * @param position   : the current position within the RecyclerView to bind data to.
     */
    public void bindHolder(final BaseViewHolder holder, int position)
    {
        int type = getItemViewType(position);

        if(type == 4 && holder instanceof MediaHeaderViewHolder)
        {
            // The header's returned listener is kept so setBuffering can reach the bound header.
            headerListener = ((MediaHeaderViewHolder) holder).bindData(resources,
                    appConfig, headerItem, buffering);
        } else
        {
            // From here position indexes items: adapter position 3 with a header reads items[2],
            // and that index is what the holders report on click.
            position = hasHeader ? position - 1 : position;
            if (items != null && position >= 0 && position < items.length)
            {
                if (type == 0 && holder instanceof VideoSlimViewHolder)
                {
                    ((VideoSlimViewHolder) holder).bindData(resources, position, imageLoader,
                            items[position], itemListener);
                } else if(type == 1 && holder instanceof MusicRippleViewHolder)
                {
                    MusicRippleViewHolder musicRippleViewHolder = (MusicRippleViewHolder) holder;
                    musicRippleViewHolder.bindItem(position, items[position], itemListener);

                    // Pairs with the lock in updateListener, which writes the resolved thumb into
                    // the same array.
                    synchronized (items)
                    {
                        if (items[position].thumb != null)
                        {
                            musicRippleViewHolder.bindThumb(resources, items[position].thumb, imageLoader);
                        } else
                        {
                            // expanded marks that a lookup has already been started for this item.
                            // When it finishes without art, thumb stays null and the rebind lands
                            // here, showing the default thumbnail instead of starting another
                            // lookup.
                            if (items[position].expanded)
                            {
                                musicRippleViewHolder.bindThumb(resources, null, null);
                            } else
                            {
                                // Set before submitting so rebinding while the lookup is pending
                                // does not queue a duplicate.
                                items[position].expanded = true;
                                ItemUpdate update = new ItemUpdate();
                                update.position = position;
                                DurationLoader loader = new DurationLoader(context, handler, update, items[position], updateListener);
                                // release() may have shut the pool down, and submitting to it
                                // would throw RejectedExecutionException.
                                if(executor.isShutdown())
                                {
                                    executor = Executors.newFixedThreadPool(3);
                                }
                                executor.submit(loader);
                            }
                        }
                    }
                } else if(type == 2 && holder instanceof HQCPVideoSlimViewHolder)
                {
                    ((HQCPVideoSlimViewHolder) holder).bindData(position, imageLoader,
                            items[position], itemListener);
                } else if(type == 3 && holder instanceof HQCPPlaylistSlimViewHolder)
                {
                    ((HQCPPlaylistSlimViewHolder) holder).bindData(position, imageLoader,
                            items[position], itemListener);
                }
            }
        }
    }

    private final BaseViewHolder.SingleViewHolderEventListener itemListener = new BaseViewHolder.SingleViewHolderEventListener()
    {
        @Override
        public boolean onHandleItemClick(int position)
        {
            return false;
        }

        @Override
        public void onItemClick(int position)
        {
            // Every click variant ends here and reports the items index, without the header
            // offset.
            if(itemClickListener != null)
            {
                itemClickListener.onItemClick(position);
            }
        }

        @Override
        public void onItemClick(int position, LayoutUtils.Bounds bounds)
        {
            onItemClick(position);
        }

        @Override
        public boolean onItemClick(int position, LayoutUtils.Bounds bounds, BaseViewHolder.TransitionReadyListener readyListener)
        {
            onItemClick(position);
            return false;
        }

        @Override
        public void onOverflowStateChange(boolean expanded, int position)
        {
        }

        @Override
        public void onActionClick(byte action, int pos)
        {
        }
    };

    private final UpdateListener updateListener = new UpdateListener()
    {
        @Override
        public void onUpdate(ItemUpdate item)
        {
            // A null albumArtPath means no art was found; it is stored anyway, and the rebind then takes
            // the default-thumbnail path.
            if(items != null && (item.position >= 0 && item.position < items.length))
            {
                synchronized (items)
                {
                    items[item.position].thumb = item.albumArtPath;
                    // Converts the items index back to an adapter position: index 2 with a header
                    // refreshes row 3.
                    notifyItemChanged(hasHeader ? item.position + 1 : item.position);
                }
            }
        }
    };

    /**
     * A listener interface to allow click and touch action communication between the hosting
     * Fragment and this Adapter class.
     */
    public interface ItemClickListener
    {
        void onItemClick(final int pos);
    }

    /**
     * An interface to describe a method called upon notifying that an item has
     * been updated/changed.
     */
    private interface UpdateListener
    {
        void onUpdate(ItemUpdate item);
    }

    /**
     * A class representing an item that has been updated/changed.
     */
    private class ItemUpdate
    {
        /**
         * Album art reference that onUpdate stores as the item's thumb; null when none was found.
         */
        public String albumArtPath;
        /**
         * Index into items, without the header offset.
         */
        public int position;
    }

    /**
     * A Runnable class that resolves the id associated with a media item in the background
     * and looks up its album art on the UI thread.
     */
    private static class DurationLoader implements Runnable
    {
        private final Context context;
        private final Handler handler;
        private final ItemUpdate update;
        private final MediaItem item;
        private final UpdateListener listener;

        /**
         * default class constructor, allows setting required class details and dependancies.
         *
         * @param m_context  : the primary managing Context
         * @param m_handler  : the handler to be used to re-enter back to the UI thread.
         * @param m_update   : an ItemUpdate instance to be used if this entry encounters
         *                   changes for rebinding purposes.
         * @param m_item     : a MediaItem instance representing the entry to be resolved.
         * @param m_listener : the UpdateListener to notify upon asynchronous completion.
         */
        public DurationLoader(final Context m_context,
                              final Handler m_handler,
                              final ItemUpdate m_update,
                              final MediaItem m_item,
                              final UpdateListener m_listener)
        {
            this.context = m_context;
            this.handler = m_handler;
            this.update = m_update;
            this.item = m_item;
            this.listener = m_listener;
        }

        /**
         * resolves the associated id and, back on the UI thread, looks up the album art
         * when an id was found and then invokes the managing listener to instantiate a rebind action.
         */
        @Override
        public void run()
        {
            // Runs on an executor thread; only the id lookup happens here, while the album art
            // lookup and the listener call are posted to the handler's thread.
            final int albumId = (int) MediaQuery.firstAlbumIdOf(context, item, true);

            if(listener != null && handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // -1 means no id was found; update.albumArtPath then stays null and the listener
                        // is still called so the row rebinds.
                        if(albumId != -1)
                        {
                            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
                            update.albumArtPath = app.findAlbumArt(albumId);
                        }
                        listener.onUpdate(update);
                    }
                });
            }
        }
    }
}
