/*
 * Lists users in a RecyclerView one page at a time, with a loading row at the end while a
 * next-page cursor exists. setItems rebuilds the shared items list, and getItemViewType marks the
 * loading row as type 1 through the user's selected flag. Binding that row calls loadNextPage,
 * which runs a VimeoRequestLoader task on a background thread using actionType as the request
 * kind. loadListener posts the result to onDataLoaded on the handler's thread. Row actions go
 * through itemListener to the ContentListener, and an unfollow also removes the row locally.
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
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment.ContentListener;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks.VimeoCallback;
import com.brivevio.tvlink.hqcp.playlist.viewholder.UserViewHolder;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.viewholders.LoadingViewHolder;
import com.brivevio.tvlink.vimeo.api.VimeoJson.ApiResult;
import com.brivevio.tvlink.vimeo.api.VimeoJson.User;
import com.brivevio.tvlink.vimeo.http.VimeoRequestLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UserListAdapter extends RecyclerView.Adapter {

    /**
     * Current page of users plus an optional trailing loading row; it is also the lock for every
     * list access.
     */
    private final ArrayList<User> items;
    /**
     * Bound to the constructing thread's Looper; load results are posted to it before they touch
     * the list.
     */
    private final Handler handler;
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Passed unchanged to the loader as the request kind for every further page.
     */
    private final byte actionType;
    private final ImageLoader imageLoader;
    private final int color;

    private ContentListener actionCallback;
    /**
     * Last ApiResult, set by loadListener and sent with the next page request.
     */
    private ApiResult pageData;
    private String cursor;
    /**
     * Prevents a second page request while one is pending; it is set on bind and cleared in
     * onDataLoaded.
     */
    private boolean loading;

    public UserListAdapter(final Context context, final byte actionType,
                           final String cursor, final ApiResult pageData,
                           final ContentListener actionCallback, final int color) {

        //containers
        this.items = new ArrayList<>();
        this.handler = new Handler();
        this.loading = false;

        //setup
        this.pageData = pageData;
        // The first page's users fill the list, and the cursor decides whether a loading row
        // follows them.
        setItems(cursor, pageData.users);
        this.context = context;
        this.imageLoader = new ImageLoader(context);
        this.actionCallback = actionCallback;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.color = color;
        this.actionType = actionType;

    }

    public void setActionCallback(final ContentListener actionCallback) {

        this.actionCallback = actionCallback;

    }

    /**
     * Clears the list and adds the page, appending a loading row if the cursor is non-empty. For
     * example, 20 users with an empty cursor give 20 rows and no loading row. A null or
     * zero-length page leaves the list empty; only a non-null page updates the stored cursor.
     */
    private void setItems(final String cursor, final User[] collection) {

        boolean empty = true;

        if(collection != null && items != null) {

            final int total = collection.length;
            empty = false;
            boolean hasMoreItems = false;

            if(cursor != null && cursor.length() > 0) {

                hasMoreItems = true;

            }

            this.cursor = cursor;

            if(total > 0) {

                synchronized (items) {

                    items.clear();
                    Collections.addAll(this.items, collection);

                    if(hasMoreItems) {

                        // A blank User with selected set acts as the loading row, which
                        // getItemViewType reports as type 1.
                        final User loadingItem = new User();
                        loadingItem.selected = true;
                        this.items.add(loadingItem);

                    }

                }

            } else {

                empty = true;

            }

        }

        // Covers a null page and a zero-length page alike.
        if(empty) {

            if(items != null) {

                synchronized (items) {

                    items.clear();

                }

            }

        }

    }

    /**
     * Type 1 is the loading row and type 0 is a user row. Position must be within the list, or
     * ArrayList.get throws.
     */
    @Override
    public int getItemViewType(int position) {

        int result = 0;

        if(items != null) {

            synchronized (items) {

                final User user = items.get(position);

                if(user.selected) {

                    result = 1;

                }

            }

        }

        return result;

    }

    /**
     * Builds a loader for the page after cursor and runs it on a one-off single-thread executor;
     * shutdown lets that one task finish before the thread ends.
     */
    private void loadNextPage(final String cursor) {

        if(this.context != null) {

            // Requires the application class to be ExtendedApp, which provides the cache store and
            // favourites.
            final ExtendedApp application = (ExtendedApp) this.context.getApplicationContext();

            final VimeoRequestLoader loader =
                    new VimeoRequestLoader(this.context);

            loader.prepare(application.getVimeoCacheStore(),
                    this.actionType, null, cursor, this.pageData,
                    true);

            final Runnable task =
                    loader.createTask(application.getVimeoCacheStore(),
                            this.loadListener, application.getVimeoFavourites());

            final ExecutorService executor = Executors.newSingleThreadExecutor();

            executor.execute(task);
            executor.shutdown();

        }

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        return this.buildViewHolder(parent, viewType);

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        this.bindViewHolder((BaseViewHolder) holder, position);

    }

    @Override
    public int getItemCount() {

        int total = 0;

        if(this.items != null) {

            synchronized (this.items) {

                total = this.items.size();

            }

        }

        return total;

    }


    /**
     * Type 0 binds a user row with itemListener. Type 1 tints the loading row and starts the next
     * page once. Positions out of range are ignored.
     */
    public void bindViewHolder(final BaseViewHolder holder, final int position) {

        if(this.items != null) {

            if(position >= 0 && position < this.items.size()) {

                final int type;
                synchronized (this.items) {

                    type = this.getItemViewType(position);
                    final User user = this.items.get(position);

                    if(type == 0) {

                        final UserViewHolder userView = (UserViewHolder) holder;

                        userView.bindUser(this.imageLoader, user, itemListener);

                    } else if(type == 1) {

                        final LoadingViewHolder loadingView =
                                (LoadingViewHolder) holder;

                        loadingView.setColor(this.color);

                        // Rebinding the loading row while a request is pending must not start a
                        // second one.
                        if(!this.loading) {

                            this.loading = true;
                            this.loadNextPage(this.cursor);

                        }

                    }

                }

            }

        }

    }


    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder) {

        this.recycleViewHolder((BaseViewHolder) holder);

    }

    public void recycleViewHolder(final BaseViewHolder holder) {

        if(holder != null) {

            holder.destroy();

        }

    }


    /**
     * Replaces the rows with the new page instead of appending to them; pageData has already been
     * stored by loadListener. A null cursor and null users, as sent on failure, empty the list.
     */
    private void onDataLoaded(final String cursor, final User[] users) {

        this.setItems(cursor, users);
        this.notifyDataSetChanged();
        this.loading = false;

    }

    /**
     * Linear search under the lock, using User.equals. It returns the first matching index, or -1
     * for a null user or no match.
     */
    private int indexOfItem(final User user) {

        int result = -1;

        if(user != null) {

            if(items != null) {

                synchronized (items) {

                    final int total = items.size();

                    for(int index = 0; index < total; index++) {

                        final User target = items.get(index);

                        if(user.equals(target)) {

                            result = index;

                            break;

                        }

                    }

                }

            }

        }

        return result;

    }


    /**
     * Type 0 inflates a user row into a UserViewHolder and type 1 inflates the loading row. Other
     * types give null.
     */
    public BaseViewHolder buildViewHolder(final ViewGroup parent, final int viewType) {

        BaseViewHolder holder = null;
        final View rootView;

        if(viewType == 0) {

            rootView = this.inflater.inflate(R.layout.hqcp_auth_user_view_holder,
                    parent, false);

            holder = new UserViewHolder(rootView);

        } else if(viewType == 1) {

            rootView = this.inflater.inflate(R.layout.hqcp_section_item_loading,
                    parent, false);

            holder = new LoadingViewHolder(rootView);

        }

        return holder;

    }


    /**
     * Invoked on the loader's thread; the list update is posted to the handler so it runs on the
     * adapter's thread.
     */
    private final VimeoCallback loadListener =
            new VimeoCallback() {

                @Override
                public void onVimeoLoaded(final ApiResult result) {

                    pageData = result;

                    if(handler != null) {

                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                onDataLoaded(result.nextPage, result.users);

                            }

                        });

                    }

                }

                // Failure is posted as an empty load, which clears the list.
                @Override
                public void onLoadFailed() {

                    if(handler != null) {

                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                onDataLoaded(null, null);

                            }

                        });

                    }

                }

            };


    /**
     * Forwards row actions to actionCallback; null users, or the absence of a callback, are
     * ignored.
     */
    private final UserViewHolder.UserActionListener itemListener =
            new UserViewHolder.UserActionListener() {

                @Override
                public void onUserClick(final User user) {

                    if(actionCallback != null) {

                        if(user != null) {

                            actionCallback.showUser(user);

                        }

                    }

                }

                // After asking the callback to unfollow, the row is removed at once. For example,
                // removing the user at index 2 shifts later rows up by one and lowers getItemCount
                // by one. notifyItemRemoved updates just that row, not the whole list.
                @Override
                public void onStopFollowingClick(final User user) {

                    if(actionCallback != null) {

                        if(user != null) {

                            actionCallback.unfollowUser(user);
                            final int index = indexOfItem(user);

                            // A user no longer in the list gives -1 and nothing is removed.
                            if(index >= 0) {

                                synchronized(items) {

                                    items.remove(index);
                                    notifyItemRemoved(index);

                                }

                            }

                        }

                    }

                }

            };


}
