/*
 * Shows Vimeo albums as a playlist tab and keeps the album list on the application object, so the
 * list outlives this fragment. When the layout is ready, a stored list is applied at once.
 * Otherwise a one-off worker thread pages through the albums and posts the result back through the
 * handler, which stores it and rebuilds the pages. The source returned by getRemoteFragment reads
 * that same stored list and converts each album into a generic playlist item. isLoading keeps
 * reporting loading until a list, even an empty one, has been stored.
 */
package com.brivevio.tvlink.vimeo.listing;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.fragment.AddToPlaylistFragment;
import com.brivevio.tvlink.hqcp.fragment.RemotePlaylistFragment;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.http.VimeoRequestLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlbumsTabFragment extends AddToPlaylistFragment
{
    private RemotePlaylistFragment dataSource;
    /**
     * Created with the looper of the thread that builds the fragment, so work posted here from the
     * fetch thread runs back on that thread instead of the worker.
     */
    private final Handler handler = new Handler();

    @Override
    public byte getListType()
    {
        return 3;
    }

    @Override
    public int getThemeColor()
    {
        return R.color.primary_vimeo;
    }

    @Override
    public String getTitle(Resources res)
    {
        return res.getString(R.string.vimeo_album);
    }

    @Override
    public void onLayoutReady()
    {
        if(context != null)
        {
            final ExtendedApp app = (ExtendedApp)context.getApplicationContext();
            VimeoJson.Channel[] albums = app.getVimeoAlbums();

            if(albums != null)
            {
                applyAlbums(albums, false);
            }
            else
            {
                // A fresh executor is made on each call, so every onLayoutReady that finds no
                // stored list starts another fetch. shutdown only refuses further tasks; the
                // queued fetch still runs and the thread then ends.
                final Runnable runnable = createAlbumFetchTask();
                final ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(runnable);
                executor.shutdown();
            }
        }
    }

    /**
     * save is false when the albums were read from the application and true for a fresh fetch. A
     * fetch that produced null stores null, so isLoading stays true afterwards. Pages are rebuilt
     * in both branches.
     */
    private void applyAlbums(VimeoJson.Channel[] albums, boolean save)
    {
        if(context != null)
        {
            final ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            if (albums != null)
            {
                if(save)
                {
                    app.setVimeoAlbums(albums);
                }

                initPages();
            }
            else
            {
                if(save)
                {
                    app.setVimeoAlbums(null);
                }

                initPages();
            }
        }
    }

    /**
     * True while app.getVimeoAlbums() is null. False when there is no context.
     */
    @Override
    public boolean isLoading()
    {
        if(context != null)
        {
            final ExtendedApp app = (ExtendedApp)context.getApplicationContext();
            return app.getVimeoAlbums() == null;
        }
        else
        {
            return false;
        }
    }

    /**
     * Never returns null. Example: albums [a, null, b] skips the null and yields two items in the
     * order a, b, while null or all-null input yields an empty array. The medium and large
     * thumbnails both take the channel's largeLink.
     */
    private static JsonMapper.VideoItem[] toItems(VimeoJson.Channel[] albums)
    {
        JsonMapper.VideoItem[] items = null;
        if(albums != null)
        {
            final ArrayList<JsonMapper.VideoItem> itemList = new ArrayList<>();
            JsonMapper.VideoItem item;

            for(VimeoJson.Channel channel : albums)
            {
                if(channel != null)
                {
                    item = new JsonMapper.VideoItem();
                    item.type = 2;
                    item.playlistId = channel.id;
                    item.title = channel.name;
                    item.playlistItemCount = channel.videoCount;
                    item.defaultThumb = channel.thumbLink;
                    item.mediumThumb = channel.largeLink;
                    item.largeThumb = channel.largeLink;

                    /* add to the list */
                    itemList.add(item);
                }
            }

            if(itemList.size() > 0)
            {
                final int size = itemList.size();
                int counter;

                /* instantiate the array */
                items = new JsonMapper.VideoItem[size];

                for (counter = 0; counter < size; counter++)
                {
                    items[counter] = itemList.get(counter);
                }
            }
        }

        if(items == null)
        {
            return new JsonMapper.VideoItem[0];
        }

        return items;
    }

    @Override
    public RemotePlaylistFragment getRemoteFragment()
    {
        // Built once and cached, so later calls hand back the same source instance.
        if(dataSource == null)
        {
            dataSource = new AlbumsTabSource();
        }

        return dataSource;
    }

    private Runnable createAlbumFetchTask()
    {
        return new Runnable(){
            private VimeoJson.Channel[] fetchAlbums(Context context)
            {
                VimeoJson.Channel[] albums = null;
                if(context != null)
                {
                    final ExtendedApp app = (ExtendedApp)context.getApplicationContext();
                    final CacheStore cache = app.getVimeoCacheStore();
                    final String token = app.getVimeoToken();

                    // Without a non-empty token nothing is requested and null is returned, which
                    // the posted step then stores as null.
                    if(token != null && token.length() > 0)
                    {
                        final VimeoRequestLoader loader = new VimeoRequestLoader(context);
                        loader.setPerPage(50);
                        loader.prepare(cache, (byte) 8, null, null,
                                null, false);

                        /* build the request */
                        VimeoJson.ApiRequest request = loader.getRequest();
                        // If the loader cannot build a request the result stays null. Once a
                        // request exists the result is always an array, empty when no page held
                        // albums, and storing it ends the loading state.
                        if(request != null)
                        {
                            final ArrayList<VimeoJson.Channel> channelList = new ArrayList<>();
                            boolean done = false;
                            int count = 0;

                            do
                            {
                                /* load the result from the path provided */
                                final VimeoJson.ApiResult useResponse = VimeoRequestLoader.loadResponse(context, cache, request, null, "50", null);

                                /* collect the albums of this page if present */
                                if(useResponse != null && !useResponse.done && useResponse.channels != null && useResponse.channels.length > 0)
                                {
                                    // A page is only collected when the response exists, is not
                                    // marked done and holds at least one channel. Anything else
                                    // ends the loop without adding to the list.
                                    final int totalCount = useResponse.channels.length;

                                    /* save the current page */
                                    channelList.addAll(Arrays.asList(useResponse.channels).subList(0, totalCount));

                                    /* fetch the next list if the next page string exists */
                                    if(useResponse.nextPage != null && useResponse.nextPage.length() != 0)
                                    {
                                        // Passing the next-page value to prepare, with the same
                                        // cache and type as the first request, makes getRequest
                                        // return the follow-up request used on the next pass.
                                        loader.prepare(cache, (byte) 8, null, useResponse.nextPage,
                                                null, false);

                                        /* update the request for the next page */
                                        request = loader.getRequest();
                                    }
                                    else
                                    {
                                        /* no more results to fetch */
                                        done = true;
                                    }
                                }
                                else
                                {
                                    /* no albums were found */
                                    done = true;
                                }

                                /* increment the count */
                                count++;

                                /* stop after the page limit */
                                if(count > 9)
                                {
                                    // count grows after every request, so the loop stops after the
                                    // tenth request at most. At 50 per page that is up to about
                                    // 500 albums.
                                    done = true;
                                }
                            }while(!done);

                            /* convert the channel list to an array and return it */
                            final int size = channelList.size();
                            int countValue;

                            /* instantiate the array */
                            albums = new VimeoJson.Channel[size];

                            for (countValue = 0; countValue < size; countValue++)
                            {
                                albums[countValue] = channelList.get(countValue);
                            }
                        }
                    }
                }

                return albums;
            }

            // Runs on the worker thread and reads the fragment's context field at that moment. The
            // result is posted even when it is null, so the stored value is replaced after every
            // completed fetch that still has a context.
            public void run()
            {
                /* fetch the albums on this background thread */
                final VimeoJson.Channel[] albums = fetchAlbums(context);

                if(handler != null)
                {
                    handler.post(new Runnable(){
                        public void run()
                        {
                            /* apply the albums on the main thread */
                            applyAlbums(albums, true);
                        }
                    });
                }
            }
        };
    }

    /**
     * A static class, so it keeps no reference to the fragment. Each loadPlaylists call reads the
     * application's current album list, so it reflects whatever the latest fetch stored.
     */
    public static final class AlbumsTabSource extends RemotePlaylistFragment
    {
        @Override
        public boolean isSelectable()
        {
            return true;
        }

        @Override
        public byte[] getPrivacyTypes()
        {
            return new byte[]{0, 1, 2};
        }

        @Override
        public byte getAdapterMode()
        {
            return 1;
        }

        @Override
        public JsonMapper.VideoItem[] loadPlaylists(Context context)
        {
            JsonMapper.VideoItem[] items = null;
            if(context != null)
            {
                final ExtendedApp app = (ExtendedApp)context.getApplicationContext();
                final VimeoJson.Channel[] videos = app.getVimeoAlbums();

                /* convert to the generic video item type and return */
                items = toItems(videos);
            }

            // Null only when there is no context; otherwise an array, which is empty while the
            // application holds no albums.
            return items;
        }
    }
}
