package com.brivevio.tvlink.youtube.player.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentManager;

import com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.tvlink.hqcp.player.adapters.SectionPagerAdapter;
import com.brivevio.tvlink.hqcp.player.fragments.LoadableMultiPageFragment;
import com.brivevio.tvlink.hqcp.player.fragments.LoadablePageFragment;
import com.brivevio.tvlink.youtube.player.fragments.YoutubeMultiPageFragment;
import com.brivevio.tvlink.youtube.player.fragments.YoutubePageFragment;

import java.util.concurrent.ExecutorService;

/**
 * class responsible for loading
 * each section
 */
public class YoutubeSectionPagerAdapter extends SectionPagerAdapter {

    /**
     * constructor
     */
    public YoutubeSectionPagerAdapter(final ExecutorService executor,
                                      final Handler handler,
                                      final Context context,
                                      final FragmentManager manager,
                                      final BaseHQCPPlayerActivity.PageInfo[] pageInfos,
                                      final BaseHQCPPlayerActivity.NowPlaying nowPlaying,
                                      final BaseHQCPPlayerActivity.PlayerControls controls) {

        // All shared state goes to the base adapter, and this class only picks fragment types.
        super(executor, handler, context, manager, pageInfos, nowPlaying, controls);
    }

    /**
     * method that creates the
     * video fragment
     *
     * @return fragment instance
     */
    @Override
    protected LoadableMultiPageFragment createVideoFragment() {
        // Video and live pages use the same comments fragment type. Each call builds a new
        // instance, so no fragment is shared between pages.
        return new YoutubeMultiPageFragment();
    }

    /**
     * method that creates the
     * live fragment
     *
     * @return fragment instance
     */
    @Override
    protected LoadableMultiPageFragment createLiveFragment() {
        // Same type as the video page but a separate instance.
        return new YoutubeMultiPageFragment();
    }

    /**
     * method that creates the
     * info fragment
     *
     * @return fragment instance
     */
    @Override
    protected LoadablePageFragment createInfoFragment() {
        // Info, episodes and related all use YoutubePageFragment, and each call returns a fresh
        // one.
        return new YoutubePageFragment();
    }

    /**
     * method that creates the
     * episodes fragment
     *
     * @return fragment instance
     */
    @Override
    protected LoadablePageFragment createEpisodesFragment() {
        // A new instance per call, even though the type matches the info page.
        return new YoutubePageFragment();
    }

    /**
     * method that creates the
     * related fragment
     *
     * @return fragment instance
     */
    @Override
    protected LoadablePageFragment createRelatedFragment() {
        // A new instance per call, even though the type matches the info page.
        return new YoutubePageFragment();
    }
}
