/*
 * Supplies a two-page ViewPager: page 0 is a transparent full-size spacer and page 1 is one
 * recycler view listing the collection's audio items through a MediaAudioAdapter. The recycler
 * view and its layout manager are built once in the constructor and reused whenever page 1 is
 * instantiated. setConfig swaps in a new list adapter, and selection and playback calls are
 * forwarded to whichever adapter is current.
 */
package com.brivevio.tvlink.music.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.ui.SupportRecyclerView;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

public class MusicPagerAdapter extends PagerAdapter {
    private final Context context;
    private final LinearLayoutManager layoutManager;
    private final SupportRecyclerView recyclerView;
    private final BaseViewHolder.SimpleItemClickListener itemClickListener;
    private MediaAudioAdapter adapter;
    /**
     * Starts at -1, the same value as MATCH_PARENT, so page 1 fills the pager until setPageHeight
     * supplies a pixel height.
     */
    private int pageHeight = -1;

    public MusicPagerAdapter(final Context context, MediaQuery.Collection config,
                             BaseViewHolder.SimpleItemClickListener itemClickListener) {

        this.context = context;
        this.itemClickListener = itemClickListener;

        // The adapter is not attached to the recycler view here; instantiateItem attaches it when
        // page 1 is first created.
        this.adapter = new MediaAudioAdapter(this.context, config.items,
                (byte) 4, this.itemClickListener);

        this.layoutManager = new LinearLayoutManager(context);
        this.recyclerView = new SupportRecyclerView(this.context);
        this.recyclerView.setLayoutManager(this.layoutManager);

    }

    /**
     * A null config is ignored and the previous adapter stays. Attaching at once matters because
     * page 1 may already be showing.
     */
    public void setConfig(MediaQuery.Collection config){

        if (config != null){
            this.adapter = new MediaAudioAdapter(this.context, config.items,
                    (byte) 4, this.itemClickListener);
            this.recyclerView.setAdapter(this.adapter);
        }
    }

    /**
     * Only the current adapter is shut down.
     */
    public void shutdown(){
        this.adapter.shutdown();
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Also applied to the existing view at once, so a visible page resizes without being
     * instantiated again.
     */
    public void setPageHeight(int height){
        this.pageHeight = height;

        if (this.recyclerView != null){
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.width = ViewPager.LayoutParams.MATCH_PARENT;
            params.height = this.pageHeight;
            this.recyclerView.setLayoutParams(params);
        }
    }

    /**
     * The position is an item index in the list, not a pager page. Selection always reaches the
     * adapter, but the list only scrolls to the item when smoothScroll is true.
     */
    public void selectPage(int position, boolean smoothScroll, boolean paused){
        this.adapter.setSelection(position, smoothScroll, paused);

        if (smoothScroll && this.layoutManager != null && this.recyclerView != null){
            this.layoutManager.smoothScrollToPosition(this.recyclerView, null, position);
        }
    }

    public void setState(boolean playing, boolean paused, int position){
        this.adapter.setPlaybackState(playing, paused, position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object obj;

        if (position == 0){
            // first page is an empty transparent spacer
            RelativeLayout layout = new RelativeLayout(this.context);
            layout.setBackgroundColor(Color.TRANSPARENT);
            layout.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            // Index 0 puts the page first in the container's child order.
            container.addView(layout, 0);
            obj = layout;
        }else{
            // Because the same recycler view is reused, each instantiation reapplies its height,
            // the 8dp bottom padding (converted to pixels) and the adapter.
            Resources res = this.context.getResources();

            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.width = ViewPager.LayoutParams.MATCH_PARENT;
            params.height = this.pageHeight;
            this.recyclerView.setLayoutParams(params);
            int bottomPadding = LayoutUtils.dpToPxRes(res, 8);
            this.recyclerView.setBackgroundColor(Color.WHITE);
            this.recyclerView.setBottomPadding(bottomPadding);
            this.recyclerView.setAdapter(this.adapter);
            // A null item animator turns off change animations when rows update.
            this.recyclerView.setItemAnimator(null);
            container.addView(this.recyclerView, 0);
            obj = this.recyclerView;
        }

        return obj;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Each page object is the view itself, so removal can go by type, and isViewFromObject can
        // compare by identity.
        if (object instanceof RelativeLayout){
            container.removeView((RelativeLayout)object);
        }else if (object instanceof SupportRecyclerView){
            container.removeView((SupportRecyclerView) object);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
