/*
 * Lists Vimeo groups in a RecyclerView one page at a time, ending with a loading row when a next
 * page exists. The constructor fills the list through setGroups. Binding the loading row calls
 * fetchGroups, which runs a loader task on a background executor, and its callback posts back
 * through the handler to onGroupDataChanged, which replaces the list and notifies the view. Taps
 * and leave requests from each row arrive at groupCallback, which forwards them to the
 * ContentListener and, for a leave, also removes the row. The loadRequested flag keeps at most one
 * page fetch pending.
 */
package com.brivevio.tvlink.vimeo.adapter2;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.hqcp.playlist.viewholder.GroupViewHolder;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.viewholders.LoadingViewHolder;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.api.VimeoJson.ApiResult;
import com.brivevio.tvlink.vimeo.api.VimeoJson.Group;
import com.brivevio.tvlink.vimeo.http.VimeoRequestLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GroupAdapter extends RecyclerView.Adapter{

    /**
     * Set when the loading row starts a fetch and cleared only in onGroupDataChanged after
     * non-null data, so a failed load leaves it set and the loading row does not fetch again.
     */
    private boolean loadRequested;
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Display rows; a trailing blank Group with selected set stands for the loading row when more
     * pages exist.
     */
    private final ArrayList<VimeoJson.Group> groups;
    /**
     * Bound to the constructing thread's Looper; callbacks from the loader thread post through it
     * so that list changes and notifications run on that thread.
     */
    private final Handler handler;

    /**
     * Last page result, passed to the loader's prepare call in fetchGroups and overwritten by each
     * successful load.
     */
    private VimeoJson.ApiResult groupData;
    private String nextPage;

    private BaseHqcpFragment.ContentListener listener;

    private final ImageLoader imageLoader;

    private final int accentColor;


    /**
     * callback handler for paginated groups
     */
    private final HqcpCallbacks.VimeoCallback loadCallback = new HqcpCallbacks.VimeoCallback() {

        // Called on the loader's thread; groupData is set immediately, while the list update is
        // posted to the handler.
        @Override
        public void onVimeoLoaded(final ApiResult data) {

            groupData = data;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onGroupDataChanged(data.nextPage, data);
                    }
                });
            }
        }

        // Failure posts null data, which onGroupDataChanged discards.
        @Override
        public void onLoadFailed() {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onGroupDataChanged(null, null);
                    }
                });
            }
        }
    };

    /**
     * callback for group actions (viewing or leaving the group)
    */
    private final GroupViewHolder.GroupActionListener groupCallback = new GroupViewHolder.GroupActionListener() {
        // Row taps are forwarded only when a listener is set and the group is non-null.
        @Override
        public void onGroupClick(final VimeoJson.Group group) {
            if(listener != null && group != null){
                listener.showGroup(group);
            }
        }

        @Override
        public void onLeaveGroupClick(final VimeoJson.Group group) {
            // Calls the listener's leaveGroup first, then drops the group from the list. The
            // position comes from Group.equals, and with no header row the list index is the
            // adapter position.
            if(listener != null && group != null){
                listener.leaveGroup(group);
                final int index = indexOfGroup(group);
                if(index >= 0){
                    synchronized (groups){
                        groups.remove(index);
                        GroupAdapter.this.notifyItemRemoved(index);
                    }
                }
            }

        }
    };

    public GroupAdapter(final Context context,
                        final String nextPage,
                        final VimeoJson.ApiResult groupData,
                        final BaseHqcpFragment.ContentListener listener,
                        final int accentColor){
        this.loadRequested = false;
        this.handler = new Handler();
        this.groups = new ArrayList<>();
        // setGroups touches only groups and nextPage, and groups is assigned just above; groupData
        // must be non-null.
        this.setGroups(nextPage, groupData.groups);
        this.context = context;
        this.groupData = groupData;
        this.imageLoader = new ImageLoader(context);
        this.listener = listener;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.accentColor = accentColor;
    }

    public void setListener(final BaseHqcpFragment.ContentListener listener){
        this.listener = listener;
    }

    /**
     * The parameter shadows the field, hence the GroupAdapter.this.groups qualifier for the list.
     * Null or empty input clears the list, and any non-null array updates nextPage, even an empty
     * one. Two groups with next "p3" leave three entries, the last being a placeholder of view
     * type 1.
     */
    private void setGroups(String next, VimeoJson.Group[] groups){
        boolean invalid = groups == null || GroupAdapter.this.groups == null;
        if(!invalid){
            final int size = groups.length;
            final boolean hasNext = null != next && next.length() > 0;
            this.nextPage = next;
            if(size > 0) {
                synchronized (GroupAdapter.this.groups) {
                    GroupAdapter.this.groups.clear();
                    Collections.addAll(GroupAdapter.this.groups, groups);
                    if(hasNext){
                        Group h = new Group();
                        h.selected = true;
                        GroupAdapter.this.groups.add(h);
                    }
                }
            }else{
                invalid = true;
            }
        }
        if(invalid && GroupAdapter.this.groups != null){
            //  reset or clear the list
            synchronized (GroupAdapter.this.groups){
                GroupAdapter.this.groups.clear();
            }
        }
    }

    @Override
    public int getItemCount(){
        int outgoing = 0;
        if(groups != null){
            synchronized (groups){
                outgoing = groups.size();
            }
        }
        return outgoing;
    }

    /**
     * Type 1 marks the loading placeholder by its selected flag; every other row is type 0, a
     * GroupViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        int outgoing = 0;
        if(groups != null){
            synchronized (groups){
                outgoing = groups.get(position).selected ? 1 : 0;
            }
        }
        return outgoing;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindItem((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder) {
       releaseViewHolder((BaseViewHolder) holder);
    }

    /**
     * loads the data for "more"
    */
    private void fetchGroups(String nextKey){
        // Uses the app-wide cache store and favourites. The task runs on a fresh single-thread
        // executor that is shut down right after submission, so its thread exits when the task
        // completes, and the result returns through loadCallback.
        if(context != null) {
            final ExtendedApp c = ((ExtendedApp) context.getApplicationContext());
            final VimeoRequestLoader l = new VimeoRequestLoader(context);
            l.prepare(c.getVimeoCacheStore(), (byte) 5, null, nextKey, groupData, true);
            final Runnable r = l.createTask(c.getVimeoCacheStore(), loadCallback, c.getVimeoFavourites());
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(r);
            executor.shutdown();
        }
    }

    public void bindItem(final BaseViewHolder h, final int _pos){
        // The range check runs before the lock is taken; getItemViewType takes the same lock
        // again, which Java's reentrant monitors allow.
        if(groups != null && _pos >= 0 && _pos < groups.size()) {
            synchronized (groups) {
                final int port = getItemViewType(_pos);
                final VimeoJson.Group c = groups.get(_pos);
                if (port == 0) {
                    //  bind the group holder
                    final GroupViewHolder vh = (GroupViewHolder) h;
                    vh.bindGroup(imageLoader, c, groupCallback);
                } else if (port == 1) {
                    //  bind the loading holder
                    final LoadingViewHolder lh = (LoadingViewHolder) h;
                    lh.setColor(accentColor);
                    // Binding the placeholder is what triggers the next page; the flag prevents a
                    // second request while one is pending.
                    if (!loadRequested) {
                        loadRequested = true;
                        fetchGroups(nextPage);
                    }
                }
            }
        }
    }

    /**
     * Only view types 0 and 1 are built; any other value returns null.
     */
    public BaseViewHolder createItemHolder(final ViewGroup parent, final int viewType){
        BaseViewHolder out = null;
        View itemView;

        if(viewType == 0){
            //  normal view
            itemView = inflater.inflate(R.layout.hqcp_auth_group_view_holder, parent, false);
            out = new GroupViewHolder(itemView);

        }else if(viewType == 1){
            //  loading view
            itemView = inflater.inflate(R.layout.hqcp_section_item_loading, parent, false);
            out = new LoadingViewHolder(itemView);
        }
        return out;
    }

    /**
     * releases the data associated with a viewholder
     *
     * @param h the holder
    */
    public void releaseViewHolder(final BaseViewHolder h){
        if(h != null){
            h.destroy();
        }
    }

    /**
     * Linear search by Group.equals under the list lock; returns the first match, or -1 for a null
     * group or no match.
     */
    private int indexOfGroup(final VimeoJson.Group group){
        int outgoing = -1;
        if(group != null && groups != null){
            synchronized (groups){
                final int size = groups.size();
                for(int i = 0; i < size; i++){
                    if(group.equals(groups.get(i))){
                        outgoing = i;
                        break;
                    }
                }
            }
        }
        return outgoing;
    }

    /**
     * Null data from a failed load returns early. Otherwise the new page replaces the list rather
     * than extending it, and the flag is cleared so the next loading row can fetch again.
     */
    private void onGroupDataChanged(String nextPage, ApiResult data){
        if (data == null) {
            return;
        }
        GroupAdapter.this.groupData = data;
        synchronized (groups) {
            setGroups(nextPage, data.groups);
            GroupAdapter.this.notifyDataSetChanged();
        }
        loadRequested = false;
    }
}
