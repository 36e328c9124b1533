/*
 * Backs a RecyclerView of video results that can grow page by page. The constructor and
 * updateItems replace the list through setItems, which appends a placeholder row when a next-page
 * token is present. Binding that placeholder calls the subclass's applyMode once, and the loading
 * flag stays set until updateItems clears it. Taps on a result row come back through
 * clickListener, which finds the row's index by thumbnail. It then hands the index, or a copy of
 * the whole list, to the PlayerControls method chosen by mode and, for mode 1, by resolveMode.
 */
package com.brivevio.tvlink.hqcp.player.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.tvlink.hqcp.player.views.SectionViewHolder;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.viewholders.LoadingViewHolder;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("ALL")
abstract public class ResultListAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * Guarded by synchronized blocks in setItems, getItemViewType and getItemCount; it may end
     * with one placeholder entry that is not a real result.
     */
    private final ArrayList<JsonMapper.VideoItem> items = new ArrayList<>();
    private final LayoutInflater inflater;
    private final ImageLoader imageLoader;
    private final BaseHQCPPlayerActivity.PlayerControls callback;
    private final Context context;
    private final int densityDpi;
    private final int loadingColor;
    /**
     * Selects which PlayerControls method a tap calls in clickListener, and is passed back to
     * applyMode when the placeholder row is bound.
     */
    private final byte mode;

    /**
     * Set when the placeholder row is bound, so applyMode runs once per load; only updateItems
     * clears it, whether or not the new items were accepted.
     */
    private boolean loading = false;

    protected ResultListAdapter(Context context, byte mode, JsonMapper.VideoItem[] items, String nextPageToken,
                                int loadingColor, BaseHQCPPlayerActivity.PlayerControls callback) {
        this.context = context;
        this.mode = mode;
        this.callback = callback;
        this.loadingColor = loadingColor;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = new ImageLoader(context);
        this.densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        setItems(items, nextPageToken);
    }

    /**
     * The new array is accepted only if the current list is non-empty and the array is longer than
     * the current size minus one. Example: 10 results plus a placeholder give size 11, so an array
     * of 11 or more replaces the list and one of 10 or fewer is ignored. A null array is also
     * ignored.
     */
    protected void updateItems(JsonMapper.VideoItem[] newItems, String nextToken) {
        if (newItems != null) {
            if (this.items != null && this.items.size() > 0) {
                if (newItems.length > this.items.size() - 1) {
                    setItems(newItems, nextToken);
                    notifyDataSetChanged();
                }
            }
        }
        this.loading = false;
    }

    /**
     * Clears and refills the list rather than appending, so callers pass the full result set each
     * time; null input leaves the list unchanged.
     */
    private void setItems(JsonMapper.VideoItem[] newItems, String nextToken) {
        if (newItems != null && this.items != null) {
            // check to see if another page is supported
            final boolean hasNextPage = nextToken != null && nextToken.length() > 0;
            // add the items
            synchronized (items) {
                items.clear();
                items.addAll(Arrays.asList(newItems).subList(0, newItems.length));
                // add the empty loading item as the last item
                if (hasNextPage) {
                    JsonMapper.VideoItem item = new JsonMapper.VideoItem();
                    // isPending is the marker getItemViewType maps to type 1, so any item with
                    // isPending true is shown as a loading row.
                    item.isPending = true;
                    items.add(item);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        int ret = 0;
        if (items != null) {
            synchronized (items) {
                if (position >= 0 && position < items.size()) {
                    if (items.get(position).isPending) {
                        // return next page view type
                        ret = 1;
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than 0 or 1 yields null; getItemViewType only produces those two.
        BaseViewHolder ret = null;
        View root;
        if (viewType == 0) {
            root = inflater.inflate(R.layout.hqcp_video_no_actions_view_holder, parent, false);
            ret = new SectionViewHolder(root);
        } else if (viewType == 1) {
            root = inflater.inflate(R.layout.hqcp_section_item_loading, parent, false);
            ret = new LoadingViewHolder(root);
        }
        return ret;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // The type is recomputed from the item rather than read from the holder, and the
        // instanceof checks keep a recycled holder of the other kind from being bound.
        int type = getItemViewType(position);
        if (type == 0 && holder instanceof SectionViewHolder) {
            ((SectionViewHolder) holder).bindItem(context, position, imageLoader, items.get(position), densityDpi, clickListener);
        } else if (type == 1 && holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).setColor(loadingColor);
            if (!loading) {
                loading = true;
                applyMode(mode);
            }
        }
    }

    @Override
    public int getItemCount() {
        int ret = 0;
        if (items != null) {
            synchronized (items) {
                ret = items.size();
            }
        }
        return ret;
    }

    /**
     * Matches by defaultThumb string equality and returns the first hit. It returns -1 when the
     * entry or its thumbnail is null or nothing matches; two results with the same thumbnail
     * resolve to the lower index.
     */
    private int indexOfEntry(JsonMapper.VideoItem entry) {
        int ret = -1;
        if (entry != null && items != null && entry.defaultThumb != null) {
            final int size = items.size();
            JsonMapper.VideoItem item;
            for (int i = 0; i < size; i++) {
                item = items.get(i);
                if (item != null && item.defaultThumb != null) {
                    if (item.defaultThumb.equals(entry.defaultThumb)) {
                        ret = i;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    private final BaseViewHolder.HQCPResultClickListener clickListener = new BaseViewHolder.HQCPResultClickListener() {
        @Override
        public void onClick(JsonMapper.VideoItem item) {
            if (callback != null && items != null && item != null) {
                final int index = indexOfEntry(item);
                if (index >= 0 && index < items.size()) {
                    // For mode 1 the app-wide value from resolveMode decides: 0 passes the full
                    // list and the index to set a new queue, and any other value only selects the
                    // position.
                    if (mode == 1) {
                        final ExtendedApp app = (ExtendedApp) context.getApplicationContext();
                        if (resolveMode(app) == 0) {
                            final int size = items.size();
                            // Copies every entry of items, in order, into a new array, so later
                            // setItems calls do not change the array the callback received.
                            final JsonMapper.VideoItem[] videos = new JsonMapper.VideoItem[size];
                            for (int i = 0; i < size; i++) {
                                videos[i] = items.get(i);
                            }
                            callback.onQueueSet(videos, index);
                        } else {
                            callback.onPositionSelected(index);
                        }
                    } else if (mode == 0) {
                        callback.onSeekRequested(index);
                    } else if (mode == 2) {
                        final int size = items.size();
                        final JsonMapper.VideoItem[] videos = new JsonMapper.VideoItem[size];
                        for (int i = 0; i < size; i++) {
                            videos[i] = items.get(i);
                        }
                        callback.onQueueSelected(videos, index);
                    }
                }
            }
        }
    };

    /**
     * Lets the subclass read the app-wide value that chooses between onQueueSet and
     * onPositionSelected in mode 1.
     */
    abstract protected byte resolveMode(ExtendedApp app);
    /**
     * Called with this adapter's mode once each time the placeholder row is bound while no load is
     * marked in progress.
     */
    abstract protected void applyMode(byte mode);
}
