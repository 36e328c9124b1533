/*
 * Supplies the Vimeo page fragments for the shared section pager. The constructor hands every
 * argument unchanged to SectionPagerAdapter, and the five factory overrides only choose which
 * fragment class backs each page. The video and live pages get a VimeoPlaybackFragment, which
 * loads comments. The info, episodes and related pages get a VimeoControlsFragment, which loads
 * video lists.
 */
package com.brivevio.tvlink.vimeo.player.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentManager;

import com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.tvlink.hqcp.player.adapters.SectionPagerAdapter;
import com.brivevio.tvlink.hqcp.player.fragments.LoadableMultiPageFragment;
import com.brivevio.tvlink.hqcp.player.fragments.LoadablePageFragment;
import com.brivevio.tvlink.vimeo.player.fragments.VimeoControlsFragment;
import com.brivevio.tvlink.vimeo.player.fragments.VimeoPlaybackFragment;

import java.util.concurrent.ExecutorService;

public class VimeoPlayerFactory extends SectionPagerAdapter {
    public VimeoPlayerFactory(ExecutorService executor, Handler handler,
                              Context context, FragmentManager supportFragment,
                              BaseHQCPPlayerActivity.PageInfo[] pages,
                              BaseHQCPPlayerActivity.NowPlaying subtitle,
                              BaseHQCPPlayerActivity.PlayerControls listener) {
        super(executor, handler, context, supportFragment, pages, subtitle, listener);
    }

    @Override
    protected LoadableMultiPageFragment createVideoFragment() {
        // A new fragment is built on every call, so the video and live pages share a class but
        // never an instance.
        return new VimeoPlaybackFragment();
    }

    @Override
    protected LoadableMultiPageFragment createLiveFragment() {
        return new VimeoPlaybackFragment();
    }

    @Override
    protected LoadablePageFragment createInfoFragment() {
        // Info, episodes and related all return this same class, so the fragment type alone does
        // not tell those pages apart.
        return new VimeoControlsFragment();
    }

    @Override
    protected LoadablePageFragment createEpisodesFragment() {
        return new VimeoControlsFragment();
    }

    @Override
    protected LoadablePageFragment createRelatedFragment() {
        return new VimeoControlsFragment();
    }
}
