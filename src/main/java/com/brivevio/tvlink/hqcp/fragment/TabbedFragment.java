package com.brivevio.tvlink.hqcp.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.hqcp.adapters.HqcpPagerAdapter;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.GroupAnimation;
import com.brivevio.tvlink.ui.LockableViewPager;
import com.brivevio.tvlink.ui.SlidingTabLayout;
import com.brivevio.tvlink.util.ViewHelper;

//abstracts tab setup so that other HqcpFragment classes can simply override items
//from this to perform a very basic implementation.  this class also wraps the pager
//so extending classes do not have to deal with any cleanup on their own.
public abstract class TabbedFragment extends AnimatedTabsFragment {
	
	//displays and manages tabs and fragments
	private View rootView;
	protected Context context;
	private HqcpPagerAdapter pagerAdapter;
	private LockableViewPager viewPager;
	private SlidingTabLayout tabLayout;
	/**
	 * When true, any state event unlocks the pager. When false, only state 0 does.
	 */
	private boolean restoring;
	private int currentPage;
	
	//listens to data state events for items that require handling
	protected final BaseHqcpFragment.StateListener stateListener = new BaseHqcpFragment.StateListener() {
			
		@Override
		public void onStateChanged(byte newState) {
		
			//unlock pager and notify extending class
			if (restoring || newState == 0) {
				
				((LockableViewPager)rootView.findViewById(R.id.hqcp_fragment_tabbed_view_pager)).setIsLocked(false);
				onContentReady();
			}
			
		}
	
	};

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float offset, int offsetPx) {

            // A positive offset means the view is between position and position + 1. For example,
            // with 3 pages at position 2, page 3 does not exist and nothing is primed.
            if (offset > 0 && pagerAdapter != null && position + 1 < pagerAdapter.getCount()) {

                //prime the next page
                pagerAdapter.primePage(position + 1);

            }

        }

        @Override
        public void onPageSelected(int position) {

            if (pagerAdapter != null) {

                //notify adapter of the selected page
                pagerAdapter.selectPage(position);

            }

        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		//assign context
		this.context = context;
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		//persist current page index
		if (rootView != null) {
			
			// The page is read from the pager because the user may have swiped since the field was
			// last set.
			this.currentPage = ((LockableViewPager)rootView.findViewById(R.id.hqcp_fragment_tabbed_view_pager)).getCurrentItem();
			savedInstanceState.putInt("currentPage", this.currentPage);
			
		}
		
	}

    public void setPosition(int position) {

        this.bottomPadding = position;

        //pass position to adapter
        if (pagerAdapter != null) {

            // The position is also kept in the field for when the adapter is not created yet.
            pagerAdapter.setCurrentIndex(position);

        }

    }
	
	//slides in tabs view
	private void showTabs() {
		
		final SlidingTabLayout tabs;
		final int height, newHeight;
		
		if (rootView != null) {
			
			tabs = (SlidingTabLayout) rootView.findViewById(R.id.hqcp_fragment_tabbed_tabs);
			tabs.measure(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			// The tabs grow from zero height, and the pager is shown only when that animation
			// ends.
			height = 0;
			newHeight = tabs.getMeasuredHeight();
			
			//slide the tabs in, then show the pager
			Animations.height(tabs, height, newHeight, new Animations.AnimationEventListener() {
				
				public void onAnimationFinished() {
					
					((LockableViewPager)rootView.findViewById(R.id.hqcp_fragment_tabbed_view_pager)).setVisibility(View.VISIBLE);
					
				}
				
			}, this.animationDurations.shortAnimTime, ViewGroup.LayoutParams.WRAP_CONTENT, this.animationDurations);
			
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		this.rootView = inflater.inflate(R.layout.hqcp_fragment_tabbed, container, false);
		
		// A missing key restores to the first page.
		if (savedInstanceState != null) {
			
			//fragment restoring
			this.restoring = true;
			
			if (savedInstanceState.containsKey("currentPage")) {
				
				this.currentPage = savedInstanceState.getInt("currentPage");
				
			} else {
				
				this.currentPage = 0;
				
			}
		
		} else {
			
			//check for startup lock
			this.restoring = isLockedOnStart();
			
		}
		
		//create adapter
		this.viewPager = (LockableViewPager) this.rootView.findViewById(R.id.hqcp_fragment_tabbed_view_pager);
		this.tabLayout = (SlidingTabLayout) this.rootView.findViewById(R.id.hqcp_fragment_tabbed_tabs);
		this.pagerAdapter = createAdapter(this.getChildFragmentManager(), this.stateListener, this.listener);
		
		//prepare viewpager
		this.viewPager.setIsLocked(true);
		this.tabLayout.setBackgroundColor(getBackgroundColor());
		
		//set up pager asynchronously
		new LoadPagesTask().execute();
		
		return this.rootView;
		
	}
	
	//applies elevation for this device version
	private void applyElevation() {
		
		// Elevation is only applied on API 21 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			
			ViewHelper.setElevationCompat(this.tabLayout, 16f);
			
		}
		
	}
	
	/**
	 * Returns 0 before the view exists or before the tabs are laid out.
	 */
	public int getTabHeight() {
		
		final SlidingTabLayout tabs;
		
		if (this.rootView != null) {
			
			tabs = (SlidingTabLayout) this.rootView.findViewById(R.id.hqcp_fragment_tabbed_tabs);
			
			if (tabs != null) {
				
				return tabs.getHeight();
				
			} else {
				
				return 0;
				
			}
			
		} else {
			
			return 0;
			
		}
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		//remove all views
		if (this.rootView != null) {
			
			// This clears every child of the container, not only this fragment's root. A missing
			// parent throws, and that exception is ignored.
			try {
				
				((ViewGroup)this.rootView.getParent()).removeAllViews();
			
			} catch (Exception e) {
			}
			
		}
		
	}
	
	/**
	 * Animates the tabs from this fragment's color to newBgColor. A null animation, or no view
	 * yet, returns the argument as it was.
	 */
	@Override
	public GroupAnimation animateBackground(int newBgColor, GroupAnimation animation) {
		
		final SlidingTabLayout tabs;
		
		if (this.rootView != null) {
			
			tabs = (SlidingTabLayout) this.rootView.findViewById(R.id.hqcp_fragment_tabbed_tabs);
			
			if (tabs != null && animation != null) {
				
				animation.setCurrentView(tabs);
				animation.backgroundColor(getBackgroundColor(), newBgColor);
				
			}
			
		}
		
		return animation;
		
	}
	
	@Override
	public GroupAnimation animateBackgroundTransition(int currentColor, int newColor, GroupAnimation animation) {
		
		final SlidingTabLayout tabs;
		
		if (this.rootView != null) {
			
			tabs = (SlidingTabLayout) this.rootView.findViewById(R.id.hqcp_fragment_tabbed_tabs);
			
			if (tabs != null && animation != null) {
				
				animation.setCurrentView(tabs);
				animation.backgroundColor(currentColor, newColor);
				
			}
			
		}
		
		return animation;
		
	}
	
	//sets up the pager after a background pass
	private class LoadPagesTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			
			return loadData(params);
			
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			setupPager(result);
			
		}
		
		protected Void loadData(Void... params) {
			
			return null;
			
		}
		
		//runs on UI thread to set up the pager
		protected void setupPager(Void result) {
			
			//attach adapter and forge link between viewpager and sliding tabs
			viewPager.setOffscreenPageLimit(3);
			viewPager.setAdapter(pagerAdapter);
			tabLayout.setViewPager(viewPager);

            if (pagerAdapter != null) {

                // The restored page is primed directly, because primePage otherwise runs only
                // while scrolling toward a page.
                pagerAdapter.primePage(currentPage);

            }

            //select page and register callback
			viewPager.setCurrentItem(currentPage);
			tabLayout.setOnPageChangeListener(pageChangeListener);
			
			//push out tab layout
			applyElevation();
			showTabs();
			
		}
		
	}
	
	//creates PagerAdapter's implementation.  this method allows an extending class to forge its own
	//instance without having to worry about rendering the view
	protected abstract HqcpPagerAdapter createAdapter(FragmentManager childFragmentManager, BaseHqcpFragment.StateListener stateListener,
			BaseHqcpFragment.ContentListener listener);
	
	//gets whether the pager unlocks on any state change
	protected abstract boolean isLockedOnStart();
    
    //should return the color for tabs and background
    protected abstract int getBackgroundColor();

    //alerts child classes when pages can be rendered in full
    protected abstract void onContentReady();

}
