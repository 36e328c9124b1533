/*
 * Builds a sliding "add to playlist" panel for the video that the app reports as selected, with
 * two tabbed pages: a remote playlist page supplied by the subclass and a local playlist page. The
 * sequence is onAttach, then onCreateView, then updateLayout. onAttach captures the context, image
 * loader, selected item and animation settings. onCreateView inflates the root view, and
 * updateLayout sizes it, fills the header and finally calls the subclass hook onLayoutReady.
 * initPages builds the pager adapter and starts a SetupTask, whose post-execute step attaches the
 * adapter through showPages and swaps the progress bar for the pager. Callbacks from both pages
 * reach the host through listenerProxy, so they always go to whichever listener is set at that
 * moment.
 */
package com.brivevio.tvlink.hqcp.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GestureDetectorCompat;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.data.MediaItemHelper;
import com.brivevio.tvlink.messages.AddToLocalPlaylistFragment;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.LockableViewPager;
import com.brivevio.tvlink.ui.SlidingTabLayout;
import com.brivevio.tvlink.util.AspectRatio;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;

import java.util.List;

public abstract class AddToPlaylistFragment extends Fragment {
    /**
     * Holds isLoading() as it was at layout time, so showPages animates the swap from progress bar
     * to pager only if the progress bar was showing first.
     */
    private boolean animateLoading;
    private AddToPlaylistListener listener;
    private ImageLoader imageLoader;
    protected Context context;
    private PlaylistPagerAdapter pagerAdapter;
    private View rootView;
    private MediaItem mediaItem;
    private ExtendedApp.AnimationConfig animation;

    public interface AddToPlaylistListener extends com.brivevio.tvlink.messages.AddToPlaylistFragment.PlaylistCallback {
        void onAddToNewPlaylist(String title, byte mode, String description);
        void onAddToPlaylist(String playlistId, String title);
        void onWatchLaterSelected();
    }

    private final View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            close();
        }
    };

    /**
     * Turns a page's local playlist result into onPlaylistAdded on the host listener. The fling
     * handler also calls it with a null id.
     */
    private final AddToLocalPlaylistFragment.PlaylistAddListener selectionProxy = new AddToLocalPlaylistFragment.PlaylistAddListener() {
        @Override
        public void onResult(String playlistId) {
            if(listener != null) {
                listener.onPlaylistAdded(playlistId);
            }
        }
    };

    private GestureDetectorCompat gestureDetector;

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true here is what lets the detector follow the gesture and later report
            // onFling.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        // Reads a horizontal swipe to the right as a dismissal request. For example, a fling from
        // x=100 to x=400 that drifts 50 px vertically at 800 px/s passes every check and sends
        // onResult(null).
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            try {
                if (event1 != null && event2 != null) {
                    float yDiff = Math.abs(event1.getY() - event2.getY());

                    // Any movement of more than 200 px vertically is left to the page's own
                    // scrolling.
                    if(yDiff > 200) {
                        // ignore, scroll swipe
                    }
                    else {
                        float xDiff = event2.getX() - event1.getX();
                        if(xDiff > 200 && Math.abs(velocityX) > 200 && selectionProxy != null) {
                            selectionProxy.onResult(null);
                        }
                    }
                }
            } catch (Exception e) {
            }
            // Always returns false, and any exception above is swallowed, so the touch is never
            // reported as consumed.
            return false;
        }
    };

    /**
     * Passes a back press to the current page.
     * @return Whether or not the input has been consumed.
     */
    public boolean handleBack() {
        // Routes a back press to whichever pager page is visible. It returns false before
        // initPages has created the adapter, and for a position outside the adapter's two pages.
        if(pagerAdapter != null) {
            LockableViewPager pager = (LockableViewPager)rootView.findViewById(R.id.hqcp_add_to_playlist_view_pager);
            if(pager != null) {
                int position = pager.getCurrentItem();
                if(position >= 0 && position < pagerAdapter.getCount()) {
                    return pagerAdapter.handleBack(position);
                }
            }
        }

        return false;
    }

    public void refresh() {
        updateLayout();
    }

    public void setListener(AddToPlaylistListener listener) {
        this.listener = listener;
    }

    //region Listener Proxy
    private final AddToPlaylistListener listenerProxy = new AddToPlaylistListener() {
        // Each call in listenerProxy checks the current listener. A null listener silently drops
        // the event, and a later setListener takes effect for adapters that were already built.
        @Override
        public void onAddToNewPlaylist(String title, byte mode, String description) {
            if(listener != null) {
                listener.onAddToNewPlaylist(title, mode, description);
            }
        }

        @Override
        public void onAddToPlaylist(String playlistId, String title) {
            if(listener != null) {
                listener.onAddToPlaylist(playlistId, title);
            }
        }

        @Override
        public void onWatchLaterSelected() {
            if(listener != null) {
                listener.onWatchLaterSelected();
            }
        }

        @Override
        public void onPlaylistAdded(String localPlaylistId) {
            if(listener != null) {
                listener.onPlaylistAdded(localPlaylistId);
            }
        }

        @Override
        public void onDismissStart() {
            if(listener != null) {
                listener.onDismissStart();
            }
        }
    };
    //endregion

    //region Fragment
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is stored for every later layout step, and updateLayout and close return
        // early while it is null.
        this.context = context;
        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        imageLoader = new ImageLoader(context);
        ExtendedApp app = (ExtendedApp)context.getApplicationContext();
        // The selected video is read once here for the pager adapter. updateLayout reads it again
        // on every call.
        mediaItem = app.getSelectedVideo();
        animation = app.getScreenConfig(context);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader is shut down here. updateLayout builds a new one if it finds the loader
        // invalidated.
        imageLoader.shutdown();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(rootView != null) {
            try {
                // Every child of the container that holds rootView is removed, not only rootView.
                // Failures, such as a parent that is not a ViewGroup, are ignored.
                ViewParent parent = rootView.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeAllViews();
                }
            }
            catch (Exception e) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, and the fragment manager
        // adds it later.
        rootView = inflater.inflate(R.layout.hqcp_add_to_playlist, container, false);
        updateLayout();

        return rootView;
    }
    //endregion

    @SuppressWarnings("ConstantConditions")
    private void updateLayout() {
        // refresh() can run before onAttach or onCreateView, so both must exist first.
        if(context == null || rootView == null) {
            return;
        }

        final Resources resources = context.getResources();
        final ExtendedApp app = (ExtendedApp)context.getApplicationContext();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        final boolean isLandscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        final boolean isTablet = resources.getBoolean(R.bool.isTablet);

        // set layout params
        if(isLandscape) {
            // In landscape the panel takes a share of the screen width. For example, a 1920 px
            // wide phone screen gives round(0.6 × 1920) = 1152 px, and a tablet gives 0.4 × 1920 =
            // 768 px.
            float scale = isTablet ? 0.4f : 0.6f;
            rootView.getLayoutParams().width = Math.round(scale * metrics.widthPixels);
        }
        else {
            // In portrait the panel takes 60% of the screen height. For example, 1280 px gives 768
            // px.
            rootView.getLayoutParams().height = Math.round(0.6f * metrics.heightPixels);
        }

        // apply elevation
        applyElevation();

        // Without a selected video the header, touch handling and onLayoutReady are all skipped,
        // leaving only the size and elevation applied.
        MediaItem mediaItem = app.getSelectedVideo();
        if(mediaItem != null) {

            // top area menu
            RelativeLayout topContainer = (RelativeLayout) rootView.findViewById(R.id.hqcp_add_to_playlist_top_container);
            ImageView closeItem = (ImageView) rootView.findViewById(R.id.hqcp_add_to_playlist_close);
            TextView primaryText = (TextView) rootView.findViewById(R.id.hqcp_add_to_playlist_primary_text);
            TextView secondaryText = (TextView) rootView.findViewById(R.id.hqcp_add_to_playlist_secondary_text);
            ImageView primaryImage = (ImageView) rootView.findViewById(R.id.hqcp_add_to_playlist_primary_image);

            // A new loader is created when the old one has been shut down by onDestroy, or was
            // never made.
            if(imageLoader == null || imageLoader.invalidated()) {
                imageLoader = new ImageLoader(context);
            }

            String thumbnail = mediaItem.thumb;
            if(thumbnail != null && thumbnail.length() > 0 && primaryImage != null) {
                imageLoader.DisplayImage(thumbnail, primaryImage, new ImageLoader.OnImageLoadedListener() {
                    @Override
                    public void onImageLoaded(ImageView imageView, Bitmap result) {
                        if (result != null && imageView != null) {
                            // The thumbnail box is always 40 dp tall. Its width depends on the
                            // aspect class: 40 dp for class 2, 28 dp for class 0, and 72 dp for
                            // any other class.
                            byte aspect = AspectRatio.classify(result.getWidth(), result.getHeight());

                            int height = LayoutUtils.dpToPxRes(resources, 40);
                            int width = LayoutUtils.dpToPxRes(resources, 72);

                            if (aspect == 2) {
                                width = LayoutUtils.dpToPxRes(resources, 40);
                            }
                            else if (aspect == 0) {
                                width = LayoutUtils.dpToPxRes(resources, 28);
                            }

                            imageView.getLayoutParams().height = height;
                            imageView.getLayoutParams().width = width;
                        }
                    }
                }, false);
            }
            else if(primaryImage != null) {
                // With no thumbnail, a type icon from MediaItemHelper is shown instead, in a
                // square 40 dp box.
                MediaItemHelper.IconStyle iconStyle = MediaItemHelper.iconStyleFor(context, mediaItem);
                if(iconStyle != null) {
                    primaryImage.setImageResource(iconStyle.drawableRes);
                }

                // set size
                int height = LayoutUtils.dpToPxRes(resources, 40);
                int width = height;

                primaryImage.getLayoutParams().width = width;
                primaryImage.getLayoutParams().height = height;
            }

            if(!isLandscape) {
                int bottomBarHeight = LayoutUtils.getNavigationBarHeight(context);
                // 8 dp are removed from the navigation bar height before it is used as bottom
                // padding. For example, a 96 px bar at density 2 gives 96 − 16 = 80 px of padding.
                // A result of zero or less leaves the padding as it is.
                bottomBarHeight = bottomBarHeight - LayoutUtils.dpToPx(context, 8);

                if(bottomBarHeight > 0) {
                    rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), bottomBarHeight);
                }
            }

            primaryText.setText(mediaItem.displayName);
            secondaryText.setText(mediaItem.subtitle != null ? mediaItem.subtitle : "");
            closeItem.setOnClickListener(closeListener);
            topContainer.setBackgroundColor(context != null ? ViewHelper.getColorCompat(context.getResources(), getThemeColor()) : Color.BLACK);

            // The loading state is captured before it is applied, so the later call in showPages
            // knows whether to cross-fade.
            animateLoading = isLoading();
            // Applied without animation, so the first frame already shows either the progress bar
            // or the pager.
            setLoading(isLoading(), false);

            setupTouch();
            // This hook runs last, after the header, loading state and touch listener are in
            // place.
            onLayoutReady();
        }
    }

    private void close() {
        if(context == null || rootView == null) {
            return;
        }

        final Resources resources = context.getResources();
        final int orientation = resources.getConfiguration().orientation;
        final boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

        // The host is told, so it takes the panel as closed.
        listenerProxy.onDismissStart();

        // The panel leaves in a way that matches how it was sized. In landscape it slides right by
        // its own width. In portrait its height animates down to 0.
        if(isLandscape) {
            int right = rootView.getWidth();
            Animations.x(rootView, 0, right, null, animation.shortAnimTime, animation);
        }
        else {
            int height = rootView.getHeight();
            Animations.height(rootView, height, 0, null, animation.shortAnimTime, 0, animation);
        }
    }

    /**
     * The subclass supplies the page content and styling through these hooks. getRemoteFragment
     * and getListType are read only by initPages, and getThemeColor colours the header, the tabs
     * and the progress bar.
     */
    protected abstract void onLayoutReady();
    protected abstract byte getListType();
    protected abstract RemotePlaylistFragment getRemoteFragment();
    protected abstract boolean isLoading();
    protected abstract int getThemeColor();
    protected abstract String getTitle(final Resources resources);

    //region Setup
    protected void initPages() {
        if(context != null) {
            Resources resources = context.getResources();
            String title = getTitle(resources);

            // The adapter receives the proxies instead of the raw listener, so it keeps working
            // after the listener is replaced.
            pagerAdapter = new PlaylistPagerAdapter(resources, title, getChildFragmentManager(), getRemoteFragment(), getListType(), mediaItem, listenerProxy, selectionProxy);
            // The pager is not attached here. SetupTask's post-execute step calls showPages on the
            // main thread once the background step returns.
            new SetupTask().execute();
        }
    }

    private void setupTouch() {
        if(rootView != null) {
            View.OnTouchListener touchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Every touch on the panel root goes to the gesture detector, which is how the
                    // right-swipe in onFling is seen.
                    return gestureDetector.onTouchEvent(motionEvent);
                }
            };

            rootView.setOnTouchListener(touchListener);
        }
    }

    private void showPages() {
        if(rootView != null) {
            final SlidingTabLayout tabLayout = (SlidingTabLayout)rootView.findViewById(R.id.hqcp_add_to_playlist_tabs);
            final LockableViewPager viewPager = (LockableViewPager)rootView.findViewById(R.id.hqcp_add_to_playlist_view_pager);

            if(tabLayout != null && viewPager != null) {
                // A limit of 2 covers both pages, so neither page fragment is destroyed while the
                // user moves between tabs.
                viewPager.setOffscreenPageLimit(2);
                viewPager.setAdapter(pagerAdapter);

                tabLayout.setBackgroundColor(context != null ? ViewHelper.getColorCompat(context.getResources(), getThemeColor()) : Color.BLACK);
                tabLayout.setViewPager(viewPager);
                // The loading state always ends as false here. It animates only if the progress
                // bar was visible at layout time.
                setLoading(false, animateLoading);
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @SuppressLint("NewApi")
    @TargetApi(21)
    private void applyElevation() {
        // Elevation exists only on API 21 and above. Older versions keep the drawn mock shadow and
        // the untinted progress bar.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && rootView != null && context != null) {
            // setElevation takes pixels, so 24 is used as a pixel value, not dp.
            final int defaultElevation = 24;
            rootView.setElevation(defaultElevation);

            // hide the mock shadow
            rootView.findViewById(R.id.fragment_mock_top_shadow).setVisibility(View.GONE);

            // tint progress bar
            ViewHelper.tintProgressBar((ProgressBar) rootView.findViewById(R.id.hqcp_add_to_playlist_loading), ViewHelper.getColorCompat(context.getResources(), getThemeColor()));
        }
    }
    //endregion

    private void setLoading(boolean loading, boolean animate) {
        if(rootView != null) {
            ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.hqcp_add_to_playlist_loading);
            LockableViewPager pager = (LockableViewPager)rootView.findViewById(R.id.hqcp_add_to_playlist_view_pager);

            if(progressBar != null && pager != null) {
                // The animated path cross-fades only alpha: the progress bar goes 0→1 and the
                // pager 1→0 when loading, and the reverse when not. The direct path also sets
                // visibility, so the hidden view takes no space.
                if(animate) {
                    Animations.alpha(progressBar, loading ? 0f : 1f, loading ? 1f : 0f, null, animation.shortAnimTime, animation);
                    Animations.alpha(pager, loading ? 1f : 0f, loading ? 0f : 1f, null, animation.shortAnimTime, animation);
                }
                else {
                    progressBar.setAlpha(loading ? 1f : 0f);
                    pager.setAlpha(!loading ? 1f : 0f);
                    progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
                    pager.setVisibility(loading ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * Page adapter
     */
    private static class PlaylistPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The two page fragments are created lazily or restored, and kept so that back presses can
         * reach them. Every other field is fixed at construction.
         */
        private final Resources resources;
        private final String title;
        private final AddToPlaylistListener listener;
        private final AddToLocalPlaylistFragment.PlaylistAddListener selectionListener;
        private RemotePlaylistFragment remoteFragment;
        private AddToLocalPlaylistFragment playlistFragment;
        private final FragmentManager fragmentManager;
        private final MediaItem mediaItem;
        private final byte listType;

        public PlaylistPagerAdapter(final Resources resources, final String title, FragmentManager fm, RemotePlaylistFragment remoteFragment, byte listType, MediaItem mediaItem, AddToPlaylistListener listener, AddToLocalPlaylistFragment.PlaylistAddListener selectionListener) {
            super(fm);
            this.resources = resources;
            this.title = title;
            this.fragmentManager = fm;
            this.remoteFragment = remoteFragment;
            this.listener = listener;
            this.selectionListener = selectionListener;
            this.mediaItem = mediaItem;
            this.listType = listType;
        }

        public boolean handleBack(int currentPosition) {
            // Position 0 is the remote page and position 1 the local page. A page that has not
            // been created yet does not consume the back press.
            if(currentPosition == 0 && remoteFragment != null) {
                return remoteFragment.handleBack();
            }
            else if(currentPosition == 1 && playlistFragment != null) {
                return playlistFragment.handleBack();
            }

            return false;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public Fragment getItem(int position) {
            // Page 0 reuses the fragment supplied by the subclass, and page 1 creates the local
            // fragment once. Both get the listeners again every time they are requested.
            if(position == 0) {
                if(remoteFragment != null) {
                    remoteFragment.setListener(listener);
                    return remoteFragment;
                }
            }
            else if(position == 1) {
                if(playlistFragment == null) {
                    playlistFragment = new AddToLocalPlaylistFragment();
                }

                playlistFragment.setup(listType, mediaItem, listener, selectionListener);
                return playlistFragment;
            }

            return null;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After state restore the pager can hand back fragment instances that getItem never
            // created, so the cached references and their listeners are bound again here.
            Object object = super.instantiateItem(container, position);
            if(position == 0 && object instanceof RemotePlaylistFragment) {
                remoteFragment = (RemotePlaylistFragment)object;
                remoteFragment.setListener(listener);
            }
            else if(position == 1 && object instanceof AddToLocalPlaylistFragment) {
                playlistFragment = (AddToLocalPlaylistFragment)object;
                playlistFragment.setup(listType, mediaItem, listener, selectionListener);
            }

            return object;
        }

        @Override
        public int getCount() {
            // Fixed at two pages, which matches the offscreen limit set in showPages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titleFor(position);
        }

        public String titleFor(int position) {
            int stringId = 0;
            String output;

            // Page 0 uses the subclass title, and page 1 uses the local_playlist string. Any other
            // position, and page 0 with a null title, gives an empty title.
            if(position == 0 && title != null) {
                output = title;
            }
            else if(position == 1) {
                stringId = R.string.local_playlist;
                output = stringId != 0 && resources != null ? resources.getString(stringId) : "";
            }
            else {
                output = "";
            }

            return output;
        }

        @Override
        public Parcelable saveState() {
            // With no fragments in the manager nothing is saved. Any exception thrown by the
            // default save is also turned into no saved state.
            if(fragmentManager != null) {
                List<Fragment> fragments = fragmentManager.getFragments();
                if(fragments == null || fragments.size() == 0) {
                    return null;
                }
            }

            try {
                return super.saveState();
            }
            catch (Exception e) {
                return null;
            }
        }
    }

    private class SetupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void[] voids) {
            // The background step does nothing and returns null. The task only delays showPages
            // until after a round trip through the task, back on the main thread.
            return prepareInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onPrepared(aVoid);
        }

        protected Void prepareInBackground(Void[] voids) {
            return null;
        }

        protected void onPrepared(Void result) {
            showPages();
        }
    }
}
