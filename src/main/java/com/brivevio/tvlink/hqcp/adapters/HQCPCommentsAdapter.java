package com.brivevio.tvlink.hqcp.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.tvlink.hqcp.player.views.PlayerHeaderViewHolder;
import com.brivevio.tvlink.hqcp.viewholders.HQCPAddCommentViewHolder;
import com.brivevio.tvlink.hqcp.viewholders.HQCPCommentChannelHeaderViewHolder;
import com.brivevio.tvlink.hqcp.viewholders.HQCPCommentViewHolder;
import com.brivevio.tvlink.hqcp.viewholders.HQCPParentCommentViewHolder;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.viewholders.LoadingViewHolder;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Abstract comment list. Rows in order: an optional top header, a "new comment" row when there is
 * no channel header, the comments, and a loading row when more can be fetched. Placeholder rows
 * are blank Comment objects marked through the isMarked and isPending flags.
 */
public abstract class HQCPCommentsAdapter extends RecyclerView.Adapter {

    /**
     * Returned for row 0 when hasTopHeader is set. It must be a type createHolder handles.
     */
    private final int headerType;
    private final JsonMapper.ChannelInfo channel;
    private final ArrayList<JsonMapper.Comment> comments;
    private ImageLoader imageLoader;
    private LayoutInflater inflater;
    private CommentListener commentListener;
    private PlayerHeaderViewHolder.PlayerHeaderListener playerListener;
    private final BaseHQCPPlayerActivity.NowPlaying playerArgs;
    private Resources resources;
    /**
     * Parallel to the comments list and sized only when the list is rebuilt.
     */
    private boolean expanded[] = new boolean[0];
    /**
     * Blocks repeated loadMore calls until updateComments delivers the next page.
     */
    private boolean loadRequested = false;
    private boolean allowReply = false;
    private final boolean hasChannelHeader;
    private final int loadingColor;
    private final boolean hasTopHeader;
    /**
     * Passed to the parent comment holder as the comment being replied to.
     */
    private JsonMapper.Comment selected;

    // Define an interface that will be used to notify host activities of
    // various fetch events
    public interface CommentListener {

        // Function is fired when the supplied comment is selected by the user
        void onCommentSelected(JsonMapper.Comment comment);

        // Function called when the more button is triggered
        void onRefresh();
    }

    public interface RowListener {

        // Function used to notify when an item's expanded state changes
        void onExpandedChange(int position, boolean expanded);

        // Function called when a comment is selected by the user
        void onCommentClick(int position);

        // Function called when the view has a "more" event triggered
        void onLoadMore();
    }

    // Define listeners to handle events related to comments
    private final RowListener callbacks = new RowListener() {

        // Out-of-range positions are ignored.
        @Override
        public void onExpandedChange(int position, boolean e) {

            // Update the expanded list status
            if (expanded != null && position >= 0 && position < expanded.length) {

                // Position is valid, update the state
                expanded[position] = e;
            }
        }

        @Override
        public void onCommentClick(int position) {

            // Check the object for validity
            if (comments != null) {

                // Verify the position is within range
                synchronized (comments) {

                    // Verify the position is good and the listener is set
                    if (commentListener != null && position >= 0 && position < comments.size()) {

                        // Notify the listener
                        commentListener.onCommentSelected(comments.get(position));
                    }
                }
            }
        }

        @Override
        public void onLoadMore() {

            // Notify the listener
            if (commentListener != null) {

                // Listener is ready, notify the instance
                commentListener.onRefresh();
            }
        }
    };

    // Replace the comments and reset the load request state
    public void updateComments(JsonMapper.Comment items[], String overflow) {

        // Verify the objects are valid
        if (items != null && comments != null) {

            // Verify the list integrity
            synchronized (comments) {

                // Pass the objects to the rebuild method
                rebuildList(items, overflow);

                // Update the adapter data set
                this.notifyDataSetChanged();

                // Set the request state
                loadRequested = false;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Proxy the bind action
        bindHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Proxy the call to construct a holder
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {

        // Proxy the recycle method
        recycleHolder((BaseViewHolder) holder);
    }

    // Class default constructor
    protected HQCPCommentsAdapter(Context context, JsonMapper.Comment items[], String overflow, BaseHQCPPlayerActivity.NowPlaying playerArgs, int headerType, boolean channelHeader, int loadingColor, boolean allowReply, JsonMapper.ChannelInfo channelInfo, boolean topHeader) {

        // Create the container and pass the objects
        this.comments = new ArrayList<>();
        this.channel = channelInfo;
        this.playerArgs = playerArgs;
        this.resources = context.getResources();

        // Save the allowance and call the overflow update function
        this.allowReply = allowReply;
        this.headerType = headerType;

        // Create the image loader and the layout inflater
        this.imageLoader = new ImageLoader(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Set the channel boolean and the loading color
        this.hasChannelHeader = channelHeader;
        this.loadingColor = loadingColor;
        // Both header flags must be set before rebuildList below, which reads them to add the
        // placeholder rows.
        this.hasTopHeader = topHeader;

        // Verify the list is valid
        if (items != null) {

            // List is valid, call the overflow update function
            this.rebuildList(items, overflow);
        }
    }

    // Function called to fully release the object from memory and object chains
    public void release() {

        // Release the inflater reference
        this.inflater = null;

        // Verify the object is not null
        if (this.imageLoader != null) {

            // Shut down the image loader
            this.imageLoader.shutdown();
        }

        // Release the object reference
        this.imageLoader = null;
        this.resources = null;
        this.commentListener = null;
    }

    // Function called to update the selected state object
    public void setSelected(JsonMapper.Comment replyTo) {

        // Update the host object reference
        this.selected = replyTo;
    }

    // Function called to set the listener for the player header
    protected void setPlayerListener(PlayerHeaderViewHolder.PlayerHeaderListener listener) {

        // Simply update the reference object
        this.playerListener = listener;
    }

    // Function called by subclasses to set the listener for comment interaction
    protected void setCommentListener(CommentListener listener) {

        // Simply update the reference object
        this.commentListener = listener;
    }

    // Function used to add a comment to the list
    public void addComment(JsonMapper.Comment comment) {

        // Verify the object and the list are valid
        if (comment != null && comments != null) {

            // Gain a lock on the dataset and parse through it to identify if
            // the comment is already in the list. If there was no match in
            // the dataset, simply insert the new comment into the adapter data set
            boolean additionNeeded = true;
            // A comment with a known commentId replaces the existing row in place. Otherwise it is
            // inserted as a new row.
            synchronized (comments) {

                // Fetch the size of the list
                int size = comments.size();

                // Check the ids first, verify the id of the base item isn't null
                if (comment.commentId != null) {

                    // ID is good, loop through each value
                    for (int index = 0; index < size; index++) {

                        // Fetch the item
                        JsonMapper.Comment item = comments.get(index);

                        // Verify the item and check the ID
                        if (item != null && item.commentId != null && comment.commentId.equals(item.commentId)) {

                            // Ids match, replace the existing item with the new data
                            comments.set(index, comment);
                            notifyItemChanged(index);
                            additionNeeded = false;
                            break;
                        }
                    }
                }

                // Check the status in order to perform the logic
                if (additionNeeded) {

                    // No comment has been found yet. Choose where to insert the item
                    int pos = (this.hasTopHeader ? 1 : 0) + (this.hasChannelHeader ? 0 : 1);
                    // Inserts just below the header rows: the top header and the "new comment" row
                    // when present. A shorter list gets the comment appended instead.
                    if (pos < comments.size()) {

                        // Add the comment to the specified position
                        comments.add(pos, comment);
                        notifyItemInserted(pos);

                    } else {

                        // Comment needs to be placed at the end of the list
                        comments.add(comment);
                        notifyItemInserted(comments.size() - 1);
                    }

                    // The new row gets its expanded flag (false), so there is still one per row
                    boolean[] flags = new boolean[comments.size()];
                    int row = comments.indexOf(comment);
                    System.arraycopy(expanded, 0, flags, 0, row);
                    System.arraycopy(expanded, row, flags, row + 1, expanded.length - row);
                    expanded = flags;
                }
            }
        }
    }

    // Function called to set the listener for comment interaction
    public void setListener(CommentListener comments) {

        // Simply the reference object
        commentListener = comments;
    }

    // Function used to rebuild the comment list
    private void rebuildList(JsonMapper.Comment items[], String overflow) {

        // Verify the items are valid and the list is valid
        boolean hasOverflow = (overflow != null && overflow.length() > 0);
        // Without a channel header, a "new comment" row is added and every comment shifts down by
        // one.
        boolean hasOffset = !this.hasChannelHeader;
        if (this.comments != null) {

            // Verify the items are good
            synchronized (this.comments) {

                // Empty the list
                comments.clear();

                // Verify the items are good
                if (items != null) {

                    // Add all items to the comment list
                    if(hasTopHeader) {
                        comments.add(new JsonMapper.Comment());
                    }

                    // If there is no channel header, add a "new comment" row
                    if (hasOffset) {

                        // Create the item and add it to the array
                        JsonMapper.Comment self = new JsonMapper.Comment();
                        // isMarked marks this placeholder as the "new comment" row, view type 4.
                        self.isMarked = true;
                        comments.add(self);
                    }

                    Collections.addAll(comments, items);

                    // If the overflow package has something that indicates it
                    // has more to load, create a loading item
                    if(hasOverflow) {

                        // YES. Create a loading item and set the flag that
                        // indicates to the adapter that we must load items
                        JsonMapper.Comment loadingItem = new JsonMapper.Comment();
                        // isPending marks this placeholder as the loading row, view type 5.
                        loadingItem.isPending = true;
                        comments.add(loadingItem);
                    }
                }

                // Create an array var
                int size = comments.size();
                // One flag per row, placeholders included, all false after each rebuild. A null
                // items array leaves the list empty and the array zero-length.
                expanded = new boolean[size];
                for (int index = 0; index < size; index++) {

                    // Initialize the reference
                    expanded[index] = false;
                }
            }
        }
    }

    /**
     * The count includes the header, new-comment and loading placeholder rows.
     */
    @Override
    public int getItemCount() {

        // Verify the object is not null
        int count = 0;
        if (comments != null) {

            // Verify the list is good and count
            // the size
            synchronized (comments) {

                // Get the size
                count = comments.size();
            }
        }

        // Return the count to the requestor
        return count;
    }

    /**
     * Order matters. Row 0 with a top header is a blank Comment, so it is checked first. isMarked
     * (new comment, 4) wins over isPending (loading, 5), and anything else is a comment (0). Types 1
     * to 3 only arise through headerType.
     */
    @Override
    public int getItemViewType(int position) {

        // Verify the list is not null
        if (comments != null) {

            // Lock the adapter so no changes can occur while
            // types are set
            synchronized (comments) {

                // Check the position
                if(position == 0 && hasTopHeader) {

                    // Return the video header
                    return this.headerType;

                } else if (this.comments.get(position).isMarked) {

                    // This item is a "new comment" item
                    return 4;

                } else if(this.comments.get(position).isPending) {

                    // This item is a "loading item"
                    return 5;
                }
            }
        }

        // This item must be a comment
        return 0;
    }

    public void recycleHolder(BaseViewHolder holder) {

        // Proxy the call to release resources to the holders
        if (holder != null) {

            // Release resources from the base holder
            holder.destroy();
        }
    }

    /**
     * Returns null for any view type without a branch below.
     */
    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {

        // Build the viewholder variable and parent view reference
        Object holder = null;
        View inflatedView;

        // Determine the type that needs to be built
        if (viewType == 0) {

            // Build a normal comment viewholder
            inflatedView = inflater.inflate(R.layout.hqcp_comment_view_holder, parent, false);
            holder = new HQCPCommentViewHolder(inflatedView);

        } else if (viewType == 1) {

            // Build a channel header holder
            inflatedView = inflater.inflate(R.layout.hqcp_comment_channel_header_view_holder, parent, false);
            holder = new HQCPCommentChannelHeaderViewHolder(inflatedView);

        } else if (viewType == 2) {

            // Construct a video header
            inflatedView = inflater.inflate(R.layout.hqcp_player_video_header_view_holder, parent, false);
            holder = new PlayerHeaderViewHolder(inflatedView);

        } else if (viewType == 3) {

            // Construct a parent comment view holder
            inflatedView = inflater.inflate(R.layout.hqcp_parent_comment_view_holder, parent, false);
            holder = new HQCPParentCommentViewHolder(inflatedView);

        } else if (viewType == 4) {

            // Construct an add comment holder
            inflatedView = inflater.inflate(R.layout.hqcp_add_comment_view_holder, parent, false);
            holder = new HQCPAddCommentViewHolder(inflatedView);

        } else if (viewType == 5) {

            // Construct a loading holder
            inflatedView = inflater.inflate(R.layout.hqcp_section_item_loading, parent, false);
            holder = new LoadingViewHolder(inflatedView);
        }

        // Return the final object
        return (BaseViewHolder) holder;
    }

    /**
     * pos skips the top header and "new comment" rows. For example, with both present, adapter
     * position 2 gives pos 0, the first comment. The list and expanded flags hold those rows too, so
     * they and the holders' callbacks use the raw position.
     */
    public void bindHolder(BaseViewHolder holder, int position) {

        // Using the position, fetch the type and bind the holders based
        // on the type parameter
        int type = getItemViewType(position);

        // Offset past the add comment row and the top header; a negative value marks those rows
        int pos = (position - (this.hasChannelHeader ? 0 : 1) - (this.hasTopHeader ? 1 : 0));

        // Verify the current state of the handler
        if (type == 0 && holder instanceof HQCPCommentViewHolder) {

            // Initialize the object and ensure the current object is valid
            HQCPCommentViewHolder comment = (HQCPCommentViewHolder) holder;

            // Verify the list instance is valid
            if (this.comments != null) {

                // Gain a lock on the list and fetch the comment at the
                // current list position
                synchronized (this.comments) {

                    // Validate the index
                    if (pos >= 0 && pos < comments.size()) {

                        // Fetch the item from the list and bind this comment holder
                        // with the current instance;
                        comment.bindData(position, this.imageLoader, comments.get(position), expanded[position], allowReply, callbacks);
                    }
                }
            }

        } else if (type == 1 && holder instanceof HQCPCommentChannelHeaderViewHolder) {

            // Verify the object is valid
            HQCPCommentChannelHeaderViewHolder header = (HQCPCommentChannelHeaderViewHolder) holder;
            if (channel != null) {

                // Object is valid, update the current holder
                header.bindData(this.channel, this.imageLoader);
            }

        } else if (type == 2 && holder instanceof PlayerHeaderViewHolder) {

            // Construct the video header view and update the object
            ((PlayerHeaderViewHolder) holder).bind(this.resources, this.imageLoader, this.playerArgs, this.playerListener);

        } else if (type == 3 && holder instanceof HQCPParentCommentViewHolder) {

            // Construct the parent comment view holder with the current
            // position and expanded state
            ((HQCPParentCommentViewHolder) holder).bindData(position, this.imageLoader, this.selected, this.expanded[position], callbacks);

        } else if (type == 4) {

            // Bind the add comment viewholder
            ((HQCPAddCommentViewHolder) holder).bindData(this.resources, callbacks);

        } else if (type == 5 && holder instanceof LoadingViewHolder) {

            // Construct a remote loading viewholder
            ((LoadingViewHolder) holder).setColor(this.loadingColor);

            // Check the load state. The load flag is only reset by the
            // "updateComments" method, so this won't produce repeated loads
            if (!this.loadRequested && this.commentListener != null) {

                // Set the flag and call the abstract load method
                // defined by the subclass
                this.loadRequested = true;
                // Runs at most once until updateComments clears loadRequested, and never without a
                // listener, so rebinding the loading row does not request pages twice.
                this.loadMore();
            }
        }
    }

    // Function called to support "load more" events
    protected abstract void loadMore();
}
