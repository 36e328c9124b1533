/*
 * Shows one section of YouTube content as a shelf list under a coloured header. The section comes
 * from setSection, from setSectionWithTitle or from the saved bundle. populate then styles the
 * header, shows the progress bar and starts a YoutubeFeedLoader. The feed kind follows
 * sectionType, or for type 4 the number held in relevantId. The loader reports to loadListener,
 * which hides the progress bar and, when data arrives, builds a ShelfAdapter for the recycler
 * view. The loader and the adapter both get the executor and handler from setExecutorAndHandler,
 * and the cache store and favourites read from the app in onAttach, so these must be in place
 * before the view is created.
 */
package com.brivevio.tvlink.youtube.channel;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.hqcp.fragment.AnimatedTabsFragment;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.GroupAnimation;
import com.brivevio.tvlink.ui.SupportRecyclerView;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.brivevio.tvlink.youtube.loader.ShelfAdapter;
import com.brivevio.tvlink.youtube.request.YoutubeFeedLoader;

import java.util.concurrent.ExecutorService;

public class SectionFragment extends AnimatedTabsFragment {
    /**
     * Cache store from the app, passed to every load and to every adapter.
     */
    private CacheStore dataSource;
    private ShelfAdapter adapter;
    /**
     * 0 to 4 pick the feed in populate. 2, 3 and 8 also change what onItemsLoaded does.
     */
    private byte sectionType;
    /**
     * The feed id for types 0 to 3. For type 4 it is a decimal section number such as "6", which
     * populate parses as a byte.
     */
    private String relevantId;
    private int headerColor;
    private int headerHeight;
    private int headerDrawable;
    private String currentTitle;
    /**
     * Start colour for animateBackground, read from resources in onAttach.
     */
    private int primaryColor = 0;
    /**
     * Makes notifyRefresh run only for the first page that arrives.
     */
    private boolean hasLoaded = false;
    private View rootView;
    private Context context;
    private String channelId;
    private ChannelJsonCodec.FavouriteIds favouriteIds;
    /**
     * For type 4, the section whose channel and playlist ids feed section numbers 6, 7 and 14.
     */
    private JsonMapper.Section categoryData;
    private ExecutorService executor;
    private Handler handler;
    /**
     * Set in onDestroy so that a load finishing afterwards is dropped by onItemsLoaded.
     */
    private boolean destroyed = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.destroyed = false;
        this.context = context;
        Resources appRes = context.getResources();
        this.primaryColor = ViewHelper.getColorCompat(appRes, R.color.primary_red);
        ExtendedApp app = ((ExtendedApp) context.getApplicationContext());
        this.dataSource = app.getYouTubeCacheStore();
        this.favouriteIds = app.getYouTubeFavourites();
    }

    /**
     * Only the section settings are saved. For section type 4, channelId and categoryData are
     * read again from the app in populate, and the feed itself is fetched again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putByte("sectionType", this.sectionType);
        outState.putString("relevantId", this.relevantId);
        outState.putInt("headerColor", this.headerColor);
        outState.putInt("headerHeight", this.headerHeight);
        outState.putInt("headerDrawable", this.headerDrawable);
        outState.putString("currentTitle", this.currentTitle);
    }

    /**
     * Stores the padding in the inherited bottomPadding field so onItemsLoaded can apply it to the
     * list later. It is applied at once only when the view already exists.
     */
    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
        if(this.rootView != null) {
            SupportRecyclerView recyclerView = ((SupportRecyclerView) this.rootView.findViewById(R.id.hqcp_fragment_recyclerview));
            if(recyclerView != null) {
                recyclerView.setBottomPadding(bottomPadding);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set first so any later onLoaded callback returns early. The adapter's resources are
        // released after that.
        this.destroyed = true;

        if(this.adapter != null) {
            this.adapter.release();
        }
    }

    /**
     * Should be called before the view is created, because populate passes these values to the
     * loader and onItemsLoaded passes them to the adapter.
     */
    public void setExecutorAndHandler(ExecutorService executor, Handler handler) {
        this.executor = executor;
        this.handler = handler;
    }

    /**
     * Copies the title and header style into fields without starting a load, unlike
     * setSectionWithTitle.
     */
    public void setSection(byte sectionType, String id, SectionHeaderStyle style) {
        this.sectionType = sectionType;
        this.relevantId = id;
        this.headerColor = style.color;
        this.headerHeight = style.height;
        this.headerDrawable = style.drawable;
        this.currentTitle = style.title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.hqcp_fragment_section, container, false);

        // A restored bundle overrides the fields set by setSection. The executor and handler are
        // not part of it.
        if(savedInstanceState != null) {
            this.sectionType = savedInstanceState.getByte("sectionType");
            this.relevantId = savedInstanceState.getString("relevantId");
            this.headerColor = savedInstanceState.getInt("headerColor");
            this.headerHeight = savedInstanceState.getInt("headerHeight");
            this.headerDrawable = savedInstanceState.getInt("headerDrawable");
            this.currentTitle = savedInstanceState.getString("currentTitle");
        }

        this.populate();

        return this.rootView;
    }

    /**
     * The progress bar takes the header colour so the two match.
     */
    private void tintLoading(int color) {
        ProgressBar loading = ((ProgressBar) this.rootView.findViewById(R.id.hqcp_fragment_section_loading));
        ViewHelper.tintProgressBar(loading, color);
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void hideTopShadow() {
        // Below Lollipop the mock shadow stays visible.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View container = this.rootView.findViewById(R.id.fragment_mock_top_shadow);
            if(container != null) {
                container.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Styles the header, shows the progress bar and starts one load. Without a root view nothing
     * is loaded. For type 4, the channel id and the section data are read from the app first.
     */
    private void populate() {
        ChannelJsonCodec.AppSettings session;

        if(this.sectionType == 4) {
            ExtendedApp app = ((ExtendedApp) this.context.getApplicationContext());
            if(app != null) {
                session = app.getYouTubeChannel();
                this.categoryData = app.getCurrentSection();
                this.channelId = session.channel.id;
            }
        }

        if(this.rootView != null) {
            View header = this.rootView.findViewById(R.id.hqcp_fragment_section_header);

            if(header != null) {
                ((TextView) this.rootView.findViewById(R.id.hqcp_fragment_section_header_title)).setText(this.currentTitle);

                // 0 means no icon, and the icon view is then left as it is. An exception from the
                // lookup or the resource is ignored.
                if(this.headerDrawable != 0) {
                    try {
                        ImageView image = ((ImageView) this.rootView.findViewById(R.id.hqcp_fragment_section_header_icon));
                        image.setImageResource(this.headerDrawable);
                        image.setVisibility(View.VISIBLE);
                    } catch (Exception ignored) {
                    }
                }

                header.setBackgroundColor(this.headerColor);
                // Sets the header to full width and the style's height.
                header.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.headerHeight));
            }

            this.tintLoading(this.headerColor);
            this.hideTopShadow();
            this.showLoading(true);

            YoutubeFeedLoader loader = new YoutubeFeedLoader(this.context, this.loadListener);
            // Every section uses a max-results value of 20.
            loader.setMaxResults(20);

            // the section type selects the kind of feed to request.
            if(this.sectionType == 0) {
                // Mapping: type 0 uses kind 1, type 1 uses kind 5, type 2 uses kind 4 and type 3
                // uses kind 2, each with relevantId and 100. Any other type except 4 starts no
                // load.
                loader.startLoad(this.dataSource, (byte) 1, this.relevantId, 100,
                        null, null, false, this.favouriteIds, true, this.executor, this.handler);
            } else if(this.sectionType == 1) {
                loader.startLoad(this.dataSource, (byte) 5, this.relevantId, 100,
                        null, null, false, this.favouriteIds, true, this.executor, this.handler);
            } else if(this.sectionType == 2) {
                loader.startLoad(this.dataSource, (byte) 4, this.relevantId, 100,
                        null, null, false, this.favouriteIds, true, this.executor, this.handler);
            } else if(this.sectionType == 3) {
                loader.startLoad(this.dataSource, (byte) 2, this.relevantId, 100,
                        null, null, false, this.favouriteIds, true, this.executor, this.handler);
            } else if(this.sectionType == 4) {
                // Byte.parseByte throws NumberFormatException unless relevantId is a decimal
                // number from -128 to 127.
                this.loadSectionById(loader, Byte.parseByte(this.relevantId));
            }
        }
    }

    /**
     * Picks the load for a channel section number. Numbers 1 to 5 use kind 6 with channelId and
     * codes 9 to 13. Numbers 8 to 13 use codes 14 to 19, and 15 and 16 use 21 and 22. Numbers 6, 7
     * and 14 take their ids from categoryData. Any other number starts nothing.
     */
    private void loadSectionById(YoutubeFeedLoader loader, byte sectionId) {
        if(sectionId == 1) {
            loader.startLoad(this.dataSource, (byte) 6, this.channelId, 9,
                    null, null, false, this.favouriteIds, true,
                    this.executor, this.handler);
        } else if(sectionId == 2) {
            loader.startLoad(this.dataSource, (byte) 6, this.channelId, 10,
                    null, null, false, this.favouriteIds, true,
                    this.executor, this.handler);
        } else if(sectionId == 3) {
            loader.startLoad(this.dataSource, (byte) 6, this.channelId, 11,
                    null, null, false, this.favouriteIds, true,
                    this.executor, this.handler);
        } else if(sectionId == 4) {
            loader.startLoad(this.dataSource, (byte) 6, this.channelId, 12,
                    null, null, false, this.favouriteIds, true,
                    this.executor, this.handler);
        } else if(sectionId == 5) {
            loader.startLoad(this.dataSource, (byte) 6, this.channelId, 13,
                    null, null, false, this.favouriteIds, true,
                    this.executor, this.handler);
        } else if(sectionId == 6) {
            // Joins the channel ids with commas. For ["a","b","c"], the loop adds "a," and "b,"
            // and the last line adds "c", giving "a,b,c". A single id skips the loop. An empty or
            // missing list calls onFailure, which hides the progress bar.
            if (this.categoryData != null && this.categoryData.channels != null && this.categoryData.channels.length > 0) {
                int size = this.categoryData.channels.length;
                String ids = "";

                for (int i = 0; i < size - 1; i++) {
                    ids += this.categoryData.channels[i] + ",";
                }

                ids += this.categoryData.channels[size - 1];

                loader.startLoad(this.dataSource, (byte) 6, ids, 7,
                        null, null, false, this.favouriteIds, true,
                        this.executor, this.handler);
            } else if(this.loadListener != null) {
                this.loadListener.onFailure();
            }
        } else if(sectionId == 7) {
            // Same comma join for the playlist ids, loaded as kind 3 with 100.
            if (this.categoryData != null && this.categoryData.playlists != null && this.categoryData.playlists.length > 0) {
                int size = this.categoryData.playlists.length;
                String ids = "";

                for (int i = 0; i < size - 1; i++) {
                    ids += this.categoryData.playlists[i] + ",";
                }

                ids += this.categoryData.playlists[size - 1];

                loader.startLoad(this.dataSource, (byte) 3,
                        ids, 100, null, null,
                        false, this.favouriteIds, true,
                        this.executor, this.handler);
            } else if(this.loadListener != null) {
                this.loadListener.onFailure();
            }
        } else if(sectionId == 8) {
            loader.startLoad(this.dataSource, (byte) 6, this.channelId, 14,
                    null, null, false, this.favouriteIds, true,
                    this.executor, this.handler);
        } else if(sectionId == 9) {
            loader.startLoad(this.dataSource, (byte) 6, this.channelId, 15,
                    null, null, false, this.favouriteIds, true,
                    this.executor, this.handler);
        } else if(sectionId == 10) {
            loader.startLoad(this.dataSource, (byte) 6, this.channelId, 16,
                    null, null, false, this.favouriteIds, true,
                    this.executor, this.handler);
        } else if(sectionId == 11) {
            loader.startLoad(this.dataSource, (byte) 6, this.channelId, 17,
                    null, null, false, this.favouriteIds, true,
                    this.executor, this.handler);
        } else if(sectionId == 12) {
            loader.startLoad(this.dataSource, (byte) 6, this.channelId, 18,
                    null, null, false, this.favouriteIds, true,
                    this.executor, this.handler);
        } else if (sectionId == 13) {
            loader.startLoad(this.dataSource, (byte) 6, this.channelId, 19,
                    null, null, false, this.favouriteIds, true,
                    this.executor, this.handler);
        } else if(sectionId == 14) {
            // Uses only the first playlist. Without one, no load starts.
            if(this.categoryData != null && this.categoryData.playlists != null && this.categoryData.playlists.length > 0) {
                loader.startLoad(this.dataSource, (byte) 4, this.categoryData.playlists[0], 100,
                        null, null, false, this.favouriteIds, true,
                        this.executor, this.handler);
            }
        } else if(sectionId == 15) {
            loader.startLoad(this.dataSource, (byte) 6, this.channelId, 21,
                    null, null, false, this.favouriteIds, true,
                    this.executor, this.handler);
        } else if(sectionId == 16) {
            loader.startLoad(this.dataSource, (byte) 6, this.channelId, 22,
                    null, null, false, this.favouriteIds, true,
                    this.executor, this.handler);
        }
    }

    /**
     * Needs both views to be present. The list and the progress bar always end up with opposite
     * visibility.
     */
    private void showLoading(boolean loading) {
        RecyclerView recyclerView = ((RecyclerView) this.rootView.findViewById(R.id.hqcp_fragment_recyclerview));
        ProgressBar loadingProgress = ((ProgressBar) this.rootView.findViewById(R.id.hqcp_fragment_section_loading));

        if(recyclerView != null && loadingProgress != null) {
            // adjust visibility of controls.
            recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
            loadingProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Takes the title separately from the style and reloads at once. populate updates the header
     * and loads only if the view exists, and for type 4 it needs the context.
     */
    public void setSectionWithTitle(byte section, String id, String title, SectionHeaderStyle styleResource) {
        this.sectionType = section;
        this.relevantId = id;
        this.currentTitle = title;

        this.headerColor = styleResource.color;
        this.headerHeight = styleResource.height;
        this.headerDrawable = styleResource.drawable;

        this.populate();
    }

    /**
     * Used for every load started by populate and loadSectionById.
     */
    private final YoutubeFeedLoader.Listener loadListener = new YoutubeFeedLoader.Listener() {
        @Override
        public void onLoaded(ChannelJsonCodec.FeedPage page) {
            SectionFragment.this.onItemsLoaded(page);
        }

        @Override
        public void onFailure() {
            // A failure only hides the progress bar. The list becomes visible with whatever
            // adapter it already had.
            SectionFragment.this.showLoading(false);
        }
    };

    /**
     * Builds a fresh adapter for each page. The progress bar is hidden even for a null page, but
     * the list is replaced only when the page has an items array.
     */
    private void onItemsLoaded(ChannelJsonCodec.FeedPage page) {
        if(this.destroyed) {
            return;
        }

        this.showLoading(false);

        if(!this.hasLoaded) {
            // hasLoaded is never reset, so notifyRefresh runs once per fragment instance.
            this.notifyRefresh();
            this.hasLoaded = true;
        }

        SupportRecyclerView recyclerView = ((SupportRecyclerView) this.rootView.findViewById(R.id.hqcp_fragment_recyclerview));

        if(page != null && page.items != null) {
            // Type 2 pages are stored on the app under relevantId, together with the next page
            // token.
            if(this.sectionType == 2 && this.context != null) {
                ((ExtendedApp) this.context.getApplicationContext()).cacheSectionItems(this.relevantId, page.items, page.nextPageToken);
            }

            if(this.adapter != null) {
                // The old adapter is released before it is replaced.
                this.adapter.release();
            }

            // Types 3 and 8 record each item's channel thumbnail on the app. Items without a
            // channel id or a thumbnail are skipped.
            if((this.sectionType == 3 || this.sectionType == 8) &&
                    this.context != null && page.items.length > 0) {
                ExtendedApp app = (ExtendedApp) this.context.getApplicationContext();
                for(JsonMapper.VideoItem item : page.items) {
                    if (item != null && item.channelId != null && item.defaultThumb != null) {
                        app.putChannelThumbnail(item.channelId, item.defaultThumb);
                    }
                }
            }

            this.adapter = new ShelfAdapter(this.context, page, this.listener,
                    this.sectionType, this.relevantId, this.dataSource,
                    this.favouriteIds, this.headerColor,
                    this.executor, this.handler);

            // bottomPadding is applied here because setBottomPadding may have run before the list
            // existed.
            recyclerView.setBottomPadding(this.bottomPadding);
            recyclerView.setLayoutManager(this.createLayoutManager(this.context));
            recyclerView.setAdapter(this.adapter);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(this.rootView != null) {
            try {
                // Removes every child of the root view's parent, not only the root view. Any
                // exception is ignored.
                ViewGroup object = ((ViewGroup) this.rootView.getParent());
                if (object != null) {
                    object.removeAllViews();
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public GroupAnimation animateBackground(int currentColor, GroupAnimation animation) {
        if(this.rootView != null && animation != null) {
            RelativeLayout header = (RelativeLayout) this.rootView.findViewById(R.id.hqcp_fragment_section_header);

            if(header != null) {
                animation.setCurrentView(header);
                animation.backgroundColor(this.primaryColor, currentColor);
            }
        }

        return animation;
    }

    @Override
    public GroupAnimation animateBackgroundTransition(int from, int to, GroupAnimation group) {
        if(this.rootView != null && group != null) {
            RelativeLayout header = (RelativeLayout) this.rootView.findViewById(R.id.hqcp_fragment_section_header);

            if(header != null) {
                group.backgroundColor(from, to);
            }
        }

        return group;
    }

    /**
     * Header settings for setSection and setSectionWithTitle. color and height go straight onto
     * the header view, and drawable 0 means no icon.
     */
    public static final class SectionHeaderStyle {
        public int color;
        public int height;
        public int drawable;
        public String title;
    }
}
