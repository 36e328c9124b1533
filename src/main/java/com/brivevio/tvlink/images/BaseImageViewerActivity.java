package com.brivevio.tvlink.images;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.BaseActivity;
import com.brivevio.tvlink.connection.protocol.ControlSender;
import com.brivevio.tvlink.gallery.GalleryLoader.ImageItem;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.Animations;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared pager-based image viewer. Subclasses supply the items (loadGalleryItems), load a page's image
 * (loadImageAt) and decide what to send when a page is selected (showImageOnTv).
 */
public abstract class BaseImageViewerActivity extends BaseActivity {

    /**
     * Null until setItems receives data, so every index into it is range-checked first.
     */
    private ImageItem[] items; //original items data

    private ImageViewerAdapter pagerAdapter;
    /**
     * Has one slot per item, and all slots start null. Its length is the bound onImageSelected
     * checks before it also indexes items.
     */
    private String[] itemPaths; //paths handed to the pager adapter
    private int currentPosition;

    //indicate if package has been sent to remote
    private boolean imageSetSent = false;

    //toggles full screen view of images
    private boolean fullScreen = false;

    protected abstract void loadGalleryItems();
    protected abstract boolean showsLoadingIndicator();
    protected abstract boolean isRemote();
    protected abstract void loadImageAt(int position, ImageView imageView, ProgressBar progressBar);
    protected abstract void showImageOnTv(int position);


    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        //set content view here
        setContentView(R.layout.image_viewer);

        //get full screen preference.
        PreferenceStore prefs = new PreferenceStore(this);
        // Read before the viewer is set up, because computeViewSize and applyScreenMode both
        // depend on this flag.
        fullScreen = prefs.getBoolean("image_is_full_screen", false);

        //setup command sender
        commandSender = new ControlSender("IMAGE", app);

        //restore data
        if(savedInstance != null) {
            // Restored so a recreated activity does not send the image set to the remote a second
            // time.
            imageSetSent = savedInstance.getBoolean("imageSetSent");
        }

        //set current position
        currentPosition = app.getGalleryIndex();

        //set up the viewer
        setUpViewer();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        //save state
        state.putBoolean("imageSetSent", imageSetSent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //shutdown pager adapter if it exists
        if(pagerAdapter != null) {
            // The adapter stays null when no items or no screen size were ever available.
            pagerAdapter.shutdown();
        }
    }

    /**
     * Returns {width, height} in px for an image: the screen minus dpToPx(32) and the system bars,
     * and minus the action bar unless full screen. For example, at density 2 on a 1080x1920 screen
     * with no nav bar, a 48px status bar and a 112px action bar: {1016, 1696}. Returns null when
     * the screen size is unusable, and callers then skip building or resizing.
     */
    private int[] computeViewSize() {
        int[] targetViewSize;

        //get display size
        int[] screenSize = LayoutUtils.getScreenSize(this, getWindowManager());

        //resize view
        if(screenSize != null && screenSize.length == 2) {
            //compute scaler width and height
            int targetViewWidth = screenSize[0] - dpToPx(32) - getNavBarWidth();
            int targetViewHeight = screenSize[1] - dpToPx(32) - getNavBarHeight() - getStatusBarHeight();

            //if not full screen, the action bar height needs subtracted
            if(!fullScreen) {
                // Measured with UNSPECIFIED specs so its natural height is known even before
                // layout.
                RelativeLayout actionBar = (RelativeLayout) findViewById(R.id.activity_action_container);
                actionBar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                //subtract action bar from computed scaler height
                targetViewHeight -= actionBar.getMeasuredHeight();
            }
            targetViewSize = new int[] {
                targetViewWidth,
                targetViewHeight
            };

        } else {
            //there was a problem, force to null and return
            targetViewSize = null;
        }

        return targetViewSize;
    }

    /**
     * A null argument changes nothing. The image set is sent to the remote at most once per
     * activity (the flag survives recreation), and only when isRemote is false.
     */
    void setItems(ImageItem[] allItems) {
        items = allItems;

        if(items != null) {
            //see if we haven't sent image list to remote, and if it's not the now playing view
            if(!imageSetSent && !isRemote()) {
                sendImageSet();
                // Set right after sending so later calls do not resend.
                imageSetSent = true;
            }

            //set item paths
            int size = items.length;
            itemPaths = new String[size];

            //add paths
            for(int x = 0; x < size; x ++) {
                itemPaths[x] = null;
            }

            //build the pager
            createPagerAdapter();

            //show the name of the current image
            showImageName(currentPosition);
        }
    }

    /**
     * Ignored when no adapter exists, e.g. when no view size was available.
     */
    void loadImage(int index, String path, ImageView imageView, ProgressBar progressView) {
        //check if adapter exists
        if(pagerAdapter != null) {
            //give image info to adapter
            pagerAdapter.setImage(index, path, imageView, progressView);
        }
    }

    /**
     * Builds a new ImageViewerAdapter from computeViewSize and attaches it to the pager, shutting
     * down any previous adapter first. Does nothing when the size is null.
     */
    private void createPagerAdapter() {
        //try to resize the viewer
        int[] viewSize = computeViewSize();

        //resize now if possible
        if(viewSize != null) {
            //shut down old pager
            if(pagerAdapter != null) {
                pagerAdapter.shutdown();
            }

            //create new adapter
            pagerAdapter = new ImageViewerAdapter(this, itemPaths, viewSize[0], viewSize[1], showsLoadingIndicator(), loadListener, uiTheme);

            //find view pager
            ViewPager pager = (ViewPager) findViewById(R.id.image_viewer_pager);
            pager.setAdapter(pagerAdapter);

            //clear listeners
            pager.clearOnPageChangeListeners();

            //add on page change listener
            pager.addOnPageChangeListener(pageChangeListener);

            //set the current item
            pager.setCurrentItem(currentPosition);
        }
    }

    /**
     * Tells the app whether this gallery is remote, applies the screen mode, then asks the
     * subclass to load the items.
     */
    private void setUpViewer() {
        //tell the app whether the gallery is remote
        app.setGalleryRemote(isRemote());

        //apply the screen size mode
        applyScreenMode();

        //load the gallery items
        loadGalleryItems();
    }

    /**
     * Applies the current fullScreen mode to the action bar colour, pager size and top padding.
     * Runs on create and on every toggle.
     */
    private void applyScreenMode() {
        //find action bar and content view
        RelativeLayout actionBar = (RelativeLayout) findViewById(R.id.activity_action_container);
        ViewPager pager = (ViewPager) findViewById(R.id.image_viewer_pager);

        //resize content view
        if(pager != null && actionBar != null) {
            //set the background color of the container
            actionBar.setBackgroundColor(ViewHelper.getColorCompat(getResources(),
                    (fullScreen) ? R.color.alt_nearly_transparent_dark_bg : R.color.full_black));

            //check for a pager adapter
            if(pagerAdapter == null) {
                //try to resize the viewer
                createPagerAdapter();
            } else {
                //try to resize the viewer
                int[] viewSize = computeViewSize();

                //resize now if possible
                if(viewSize != null) {
                    //check and set full screen view
                    try {
                        // Any exception from resize is swallowed, and the padding animation below
                        // still runs.
                        pagerAdapter.resize(pager.getCurrentItem(), viewSize[0], viewSize[1], true);
                    } catch (Exception e) {
                        //do nothing for now
                    }
                }
            }

            //animate the pager to the new offset
            Animations.paddingTop(pager, ((fullScreen) ? 0 : LayoutUtils.dpToPxRes(getResources(), 56)),
                    uiTheme.shortAnimTime, uiTheme);
        }
    }

    /**
     * Out-of-range indexes leave the header unchanged; a null or empty path shows empty text.
     */
    private void showImageName(int index) {
        //make sure we are in range
        if(items != null && index >= 0 && index < items.length) {
            //find header text
            TextView headText = (TextView) findViewById(R.id.image_viewer_head_text);

            //show the file name of the image
            headText.setText((items[index].path != null && items[index].path.length() > 0) ?
                    new File(items[index].path).getName() : "");
        }
    }

    /**
     * Sends GALLERY_IMAGE_SET as {"data":[{id,width,height},...],"init_pos":currentPosition}.
     * Requires items to be non-null.
     */
    private void sendImageSet() {
        //create array
        JSONArray array = new JSONArray();
        JSONObject obj;

        //add file data
        for(ImageItem i : items) {
            obj = new JSONObject();

            //create json object
            try {
                obj.put("id", i.id);
                obj.put("width", i.width);
                obj.put("height", i.height);
            } catch (JSONException e) {
                //do nothing
            }

            //add object
            array.put(obj);
        }

        //create command
        obj = new JSONObject();
        try {
            obj.put("data", array);
            obj.put("init_pos", currentPosition);
        } catch (JSONException e) {
            //do nothing
        }

        //send image set to remote
        commandSender.sendCommandWithParams("GALLERY_IMAGE_SET", obj);
    }

    /**
     * Page-selection handler. It checks against itemPaths but indexes items, relying on both
     * having the same length from setItems.
     */
    private void onImageSelected(int position) {
        if(itemPaths != null && position >= 0 && position < itemPaths.length) {
            //set current position
            currentPosition = position;

            //show the name of the current image
            showImageName(currentPosition);

            //set now playing data
            app.setGalleryIndex(position);
            app.setMediaType((byte) 1);
            app.setNowPlayingImage(items[position].thumbnailPath);

            //update size
            int[] size = {
                    items[position].width,
                    items[position].height
            };
            app.setImageSizes(size);

            //update strings in now playing view if it exists.
            app.setNowPlayingTitle(getResources().getString(R.string.home_item_gallery));
            app.setNowPlayingSubtitle(null);

            //notify the remote of the selected image
            showImageOnTv(currentPosition);
        }
    }

    /**
     * Click handler for the screen-size toggle. The saved preference makes the next viewer open in
     * the same mode.
     */
    public void onScreenSizeToggle(View v) {
        //toggle full screen
        fullScreen = !fullScreen;

        //save preference
        PreferenceStore prefs = new PreferenceStore(this);
        prefs.putBoolean("image_is_full_screen", fullScreen);

        //update
        applyScreenMode();
    }


    /**
     * The adapter asks for a page's image. The subclass handles the request and ends by calling
     * loadImage.
     */
    private final ImageViewerAdapter.OnItemLoadListener loadListener = new ImageViewerAdapter.OnItemLoadListener() {
        @Override
        public void onLoadRequested(int position, ImageView view, ProgressBar progressBar) {
            loadImageAt(position, view, progressBar);
        }
    };

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            onImageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    };


    /********************************************************************/
    // Necessary overrides


    @Override
    public boolean isActivityReady() {
        return false;
    }

    @Override
    public boolean handleSearchModeChange(byte clickMode) {
        return false;
    }

    @Override
    public boolean hasPlaylist() {
        return false;
    }

    @Override
    @SuppressLint("NewApi")
    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public void applyLayout() {

    }

    @Override
    public int getPrimaryColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.full_black);
    }

    @Override
    protected int getNavColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.full_black);
    }

    @Override
    public String getScreenTitle() {
        //get title
        String title;

        // Once items exist, the title is the current file name; before that it is the gallery
        // title.
        if(items != null && currentPosition >= 0 && currentPosition < items.length) {
            title = (items[currentPosition].path != null && items[currentPosition].path.length() > 0) ?
                    new File(items[currentPosition].path).getName() : "";
        } else {
            title = getResources().getString(R.string.home_item_gallery);
        }

        return title;
    }

    @Override
    public int getIconRes() {
        return R.drawable.image;
    }

    @Override
    protected boolean hasDrawer() {
        return false;
    }

    @Override
    protected byte getSectionId() {
        return 0;
    }
}
