package com.brivevio.tvlink.hqcp.fragment;

import com.brivevio.tvlink.ui.GroupAnimation;

/**
 * Base for fragments whose tab background color can be animated.
 */
public abstract class AnimatedTabsFragment extends BaseHqcpFragment {

    /**
     * The implementations in this package add a background color step to the passed animation
     * without playing it, and return it.
     */
    public abstract GroupAnimation animateBackgroundTransition(int color1, int color2, GroupAnimation groupAnimation);
    public abstract GroupAnimation animateBackground(int color, GroupAnimation groupAnimation);
}
