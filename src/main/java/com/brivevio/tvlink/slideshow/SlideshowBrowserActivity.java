/*
 * Lets the user pick whole albums or single images from the device gallery for a slideshow, set
 * speed, effect and repeat, and then start the player. onCreate restores the view flags and calls
 * setUpViews. That builds the settings spinners and the start button, then buildListItems, which
 * loads albums through GalleryLoader, turns them or the open album's images into UnifiedListItem
 * rows, and hands them to buildAdapter for layout. Rows with no thumbnail on disk go to
 * ThumbnailTask, which fills them in later. All selection state lives in the selected flags of the
 * album and image objects, which the listeners, the mass toggle, onSaveInstanceState and
 * startSlideshow all read or write.
 */
package com.brivevio.tvlink.slideshow;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.CursorLoader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.BaseActivity;
import com.brivevio.tvlink.connection.protocol.ControlSender;
import com.brivevio.tvlink.gallery.GalleryLoader;
import com.brivevio.tvlink.messages.ToastHelper;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.SlideInRecyclerView;
import com.brivevio.tvlink.ui.UnifiedListItem;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ViewHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is responsible for providing a UI where users can choose photos and albums to
 * include in their slideshow.
 */
public class SlideshowBrowserActivity extends BaseActivity {
    /**
     * Replaced with a new instance on every buildAdapter run, and shut down and set to null by
     * onTrimMemory and onDestroy.
     */
    private ImageLoader imageLoader;
    /**
     * The rows on screen: one per album while albumOpen is false, otherwise one per image of
     * albums[albumIndex]. buildListItems rebuilds it and buildAdapter reads it.
     */
    private UnifiedListItem[] listItems;
    private SlideshowAdapter adapter;
    /**
     * Loaded once, lazily, in buildListItems and then reused, so opening and closing albums keeps
     * the selected flags on these same objects.
     */
    private GalleryLoader.Album[] albums;
    /**
     * Position of the open album in albums. onItemClick sets it, and it survives recreation
     * through the "index" bundle key.
     */
    private int albumIndex;
    /**
     * Either 0 or 1. onChangeDisplayType flips it and saves it under "slideshow_display_type". It
     * picks the column table in buildAdapter and the icon in updateDisplayToggle.
     */
    private byte displayType;
    private boolean albumOpen = false;
    private boolean settingsOpen = false;
    /**
     * Value last applied by onMassItemToggle, which flips it on each tap. Opening or closing an
     * album does not reset it, so it carries over between the album list and an album.
     */
    private boolean allSelected = false;
    /**
     * Set when onCreate gets a saved bundle. buildListItems clears it after copying the selection
     * saved in app back onto the albums, so the restore runs once.
     */
    private boolean stateRestored = false;
    /**
     * Bound to the floating start button by setUpStartButton.
     */
    private final View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startSlideshow();
        }
    };
    /**
     * A row tap opens an album. The primary action marks items as chosen and the secondary action
     * clears them. The meaning of the index depends on albumOpen.
     */
    private final SlideshowAdapter.ItemClickListener itemSelectionListener = new SlideshowAdapter.ItemClickListener() {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onItemClick(int pos) {
            // Taps only open an album from the album list. Inside an album, a tap on an image
            // changes nothing here.
            if(!albumOpen) {
                albumIndex = pos;
                albumOpen = true;
                buildListItems(false);
            }
        }
        @Override
        public void onPrimaryActionClick(int index) {
            int size2;
            // The same guard runs in both modes. In the album list the tapped position is index,
            // not albumIndex.
            if(albums != null && albumIndex >= 0 && albumIndex < albums.length) {
                if(albumOpen) {
                    // Inside an album only the image flag is set. The album flag stays as it is,
                    // and rows show as chosen when either flag is set.
                    if(albums[albumIndex].images != null && index >= 0 && index < albums[albumIndex].images.length) {
                        albums[albumIndex].images[index].selected = true;
                    }
                } else {
                    // Choosing an album from the album list cascades the flag to each of its
                    // images. startSlideshow reads only the image flags, so without the cascade an album
                    // pick would add nothing to the slideshow.
                    albums[index].selected = true;
                    size2 = albums[index].images == null ? 0 : albums[index].images.length;
                    if(size2 > 0) {
                        for(int a = 0; a < size2; a++) {
                            albums[index].images[a].selected = true;
                        }
                    }
                }
            }
        }
        @Override
        public void onSecondaryActionClick(int index) {
            // Mirror of onPrimaryActionClick, clearing flags instead of setting them.
            int size2;
            if(albums != null && albumIndex >= 0 && albumIndex < albums.length) {
                if(albumOpen) {
                    // The album flag must drop when one image is cleared, because buildListItems
                    // shows every image as chosen while the album flag is set. Example: a chosen
                    // album with images 0–4; clearing image 2 clears the album flag, images 0, 1,
                    // 3 and 4 stay chosen, and row 2 then shows unchosen.
                    if(albums[albumIndex].selected) {
                        albums[albumIndex].selected = false;
                    }
                    if(albums[albumIndex].images != null && index >= 0 && index < albums[albumIndex].images.length) {
                        albums[albumIndex].images[index].selected = false;
                    }
                } else {
                    // Clearing an album in the list clears the album and every one of its images.
                    albums[index].selected = false;
                    size2 = albums[index].images == null ? 0 : albums[index].images.length;
                    if(size2 > 0) {
                        for(int a = 0; a < size2; a++) {
                            albums[index].images[a].selected = false;
                        }
                    }
                }
            }
        }
    };
    private final View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)  {
            // Bound to the dimmed settings background, so a tap outside the panel closes it with
            // animation.
            settingsOpen = false;
            updateSettingsPanel(true);
        }
    };
    private final View.OnClickListener speedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The three row listeners let a tap anywhere on a settings row open that row's spinner
            // dropdown.
            Spinner spinner = (Spinner)findViewById(R.id.slideshow_speed_items);
            if(spinner != null) {
                spinner.performClick();
            }
        }
    };
    private final View.OnClickListener effectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Spinner spinner = (Spinner)findViewById(R.id.slideshow_effect_items);
            if(spinner != null) {
                spinner.performClick();
            }
        }
    };
    private final View.OnClickListener repeatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Spinner spinner = (Spinner)findViewById(R.id.slideshow_repeat_items);
            if(spinner != null) {
                spinner.performClick();
            }
        }
    };

    @Override
    public void onServiceEvent(int type, Intent intent) {
        // The handled event brings a raw string of effect names in the "param" extra. Once it is
        // parsed and saved to app, populateEffects can fill the effect spinner, which it skips
        // while app.getEffects() is null.
        switch (type) {
            case 1048:
                String raw = intent.getStringExtra("param");
                EffectNameMapper mapper = new EffectNameMapper(this);
                app.saveEffects(mapper.parseEffectNames(raw));
                populateEffects();
                break;
        }
    }

    public void onChangeDisplayType(View v) {
        // Flips between 0 and 1. listItems is left unchanged, so only the column count and the
        // layout manager change in buildAdapter.
        displayType =  (displayType == 0 ? (byte) 1 : (byte) 0);
        new PreferenceStore(this).putInt("slideshow_display_type", displayType);
        updateDisplayToggle();
        buildAdapter(false);
    }

    public void onMassItemToggle(View v) {
        int size;

        if(albums != null && albums.length > 0) {
            // allSelected flips first and becomes the value written to every flag below, so
            // repeated taps alternate between choosing all and clearing all.
            allSelected = !allSelected;
            if (albumOpen) {
                if (albumIndex >= 0 && albumIndex < albums.length) {
                    // In an open album every image gets the new value. The album's own flag is
                    // only ever cleared here, never set.
                    size = albums[albumIndex].images.length;
                    for (int a = 0; a < size; a++) {
                        albums[albumIndex].images[a].selected = allSelected;
                    }
                    if (!allSelected && albums[albumIndex].selected) {
                        albums[albumIndex].selected = false;
                    }
                }
            } else {
                // In the album list every album and all of its images get the new value, the same
                // cascade the primary and secondary actions do for one album.
                size = albums.length;
                int icSize;
                for (int x = 0; x < size; x++) {
                    albums[x].selected = allSelected;
                    icSize = albums[x].images == null ? 0 : albums[x].images.length;
                    if (icSize > 0) {
                        for (int d = 0; d < icSize; d++) {
                            albums[x].images[d].selected = allSelected;
                        }
                    }
                }
            }
            if (adapter != null) {
                adapter.applyFavourite(allSelected);
            }
            ImageView testImg = (ImageView) findViewById(R.id.slideshow_mass_item_toggle);
            if (testImg != null) {
                // Shows the cancel icon while everything is chosen, so the next tap clears, and
                // the accept icon otherwise.
                testImg.setImageResource(allSelected ? R.drawable.cancel : R.drawable.accept);
            }
        }
    }

    public void onSettingsToggle(View v) {
        // Toggles the panel with animation. onBackPressed and a tap on the background also close
        // it.
        settingsOpen = !settingsOpen;
        updateSettingsPanel(true);
    }

    private void startSlideshow() {
        SlideshowData slideshowData = new SlideshowData();
        ArrayList<GalleryLoader.ImageItem> imagesList = new ArrayList<>();
        // Walks the albums in order and each album's images in order, keeping the selected images.
        // Album flags are not read, so a chosen album only counts through the flags cascaded onto
        // its images. Example: album A has 3 images with 0 and 2 chosen, album B has 2 images with
        // 1 chosen; the slideshow is A0, A2, B1.
        final int alSize = albums == null ? 0 : albums.length;
        int size;

        if(alSize > 0) {
            for(int a = 0; a < alSize; a++) {
                size = albums[a].images == null ? 0 : albums[a].images.length;
                if(size > 0) {
                    for(int x = 0; x < size; x++) {
                        if(albums[a].images[x].selected) {
                            imagesList.add(albums[a].images[x]);
                        }
                    }
                }
            }
        }
        size = imagesList.size();
        // With nothing chosen, no SlideshowData is stored and a toast is shown instead of starting
        // the player.
        if(size > 0) {
            slideshowData.images = new GalleryLoader.ImageItem[size];
            for(int i = 0; i < size; i++) {
                slideshowData.images[i] = imagesList.get(i);
            }
            // The index is reset to 0 so playback starts with the first collected image.
            app.setSlideshowIndex(0);
            app.setSlideshow(slideshowData);
            Spinner spinner = (Spinner)findViewById(R.id.slideshow_effect_items);
            EffectNameMapper mapper = new EffectNameMapper(this);
            // The effect is stored as the index that EffectNameMapper gives for the chosen name,
            // the speed as the chosen label text, and repeat as true only when the chosen label
            // equals the slideshow_on string.
            slideshowData.effect = mapper.indexOfEffect((String)spinner.getSelectedItem());

            spinner = (Spinner)findViewById(R.id.slideshow_speed_items);
            slideshowData.speed = (String)spinner.getSelectedItem();
            spinner = (Spinner)findViewById(R.id.slideshow_repeat_items);
            String repeat = (String)spinner.getSelectedItem();
            slideshowData.repeat = repeat.equals(getResources().getString(R.string.slideshow_on));
            Intent intent = new Intent(this, SlideshowPlayerActivity.class);
            intent.putExtra("operation", (byte) 1);
            startActivity(intent);
        } else {
            ToastHelper.show(this, getResources().getString(R.string.slideshow_no_items), getNavBarHeight(), 0.4F);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the first open layer in this order: the drawer, then the settings panel,
        // then the open album, which returns to the album list with animation. Only after that
        // does it leave the activity.
        if(isDrawerOpen()) {
            closeDrawer();
        } else {
            if (settingsOpen) {
                settingsOpen = false;
                updateSettingsPanel(true);
            } else if (albumOpen) {
                albumOpen = false;
                buildListItems(true);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases the adapter and stops the image loader after the base class teardown.
        super.onDestroy();
        if(adapter != null) {
            adapter.release();
        }
        if(imageLoader != null) {
            imageLoader.shutdown();
            imageLoader = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent navigation flag is set on the window before setContentView.
        setTranslucentNavigation();
        PreferenceStore prefs = new PreferenceStore(this);
        // The display type saved by onChangeDisplayType is read back, with 0 as the default.
        displayType = (byte)prefs.getInt("slideshow_display_type", 0);
        // View state is read back before the layout is built, so setUpViews sees
        // the restored album and settings flags.
        if(savedInstanceState != null) {
            albumOpen = savedInstanceState.getBoolean("album_open");
            albumIndex = savedInstanceState.getInt("index");
            settingsOpen = savedInstanceState.getBoolean("display_settings");
            stateRestored = true;
        }
        setContentView(R.layout.slideshow);
        // applyBarInsets looks up views, so it must run after setContentView.
        applyBarInsets();
        commandSender = new ControlSender("SLIDESHOW", app);
        // Effects are requested only when app holds none. The reply arrives through
        // onServiceEvent.
        if(app.getEffects() == null) {
            commandSender.sendCommand("GET_EFFECTS");
        }
        // setUpViews comes last so the restored albumOpen, albumIndex and settingsOpen are in
        // place when the panel and list are first built.
        setUpViews();
    }

    @Override
    public void onTrimMemory(int level) {
        // The loader is dropped here and recreated the next time buildAdapter runs.
        if(imageLoader != null) {
            imageLoader.shutdown();
            imageLoader = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The flags go into the bundle, but the per-image selection goes to app as a SavedState
        // array with one entry per album by position. buildListItems copies it back when
        // stateRestored is set. Nothing is saved to app when albums is null or empty.
        bundle.putBoolean("album_open", albumOpen);
        bundle.putInt("index", albumIndex);
        bundle.putBoolean("display_settings", settingsOpen);
        int size = albums == null ? 0 : albums.length;
        if(size > 0) {
            SavedState[] savedState = new SavedState[size];
            int size2;
            for(int r = 0; r < size; r++) {
                savedState[r] = new SavedState();
                savedState[r].albumSelected = albums[r].selected;
                size2 = albums[r].images == null ? 0 : albums[r].images.length;
                savedState[r].itemChecked = new boolean[size2];
                if(size2 > 0) {
                    for(int k = 0; k < size2; k++) {
                        savedState[r].itemChecked[k] = albums[r].images[k].selected;
                    }
                }
            }
            app.saveState(savedState);
        }
    }

    /**
     * Builds the adapter and layout manager for the current list items.
     * @param animate flag to indicate that any adj. should be animated.
     */
    private void buildAdapter(boolean animate) {
        // Column table, with displayType 1 giving one column fewer than 0 in each case. For
        // displayType 0: navBarMode 1 gives 3 columns in portrait and 4 otherwise; any other
        // navBarMode gives 3 in landscape and 2 otherwise. So displayType 1 with navBarMode not 1
        // in portrait gives a single column. The default of 3 is used only when listItems is
        // empty.
        int colCount = 3;
        int size = listItems == null ? 0 : listItems.length;
        if(size > 0) {
            SlideInRecyclerView recycler = (SlideInRecyclerView)findViewById(R.id.slideshow_recycler_view);
            if(displayType == 0) {
                if(navBarMode == 1) {
                    colCount = getOrientation() == Configuration.ORIENTATION_PORTRAIT ? 3 : 4;
                } else {
                    colCount = getOrientation() == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
                }
            } else {
                if(navBarMode == 1) {
                    colCount = getOrientation() == Configuration.ORIENTATION_PORTRAIT ? 2 : 3;
                } else {
                    colCount = getOrientation() == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
                }
            }
            int margin = dpToPx(8);
            int totalMargin = (colCount - 1) * margin;
            int[] screen = LayoutUtils.getScreenSize(this, getWindowManager());
            if(screen != null && screen.length == 2) {
                // Item width is the first screen value minus an 8dp margin on each side and an 8dp
                // gap between columns, split evenly. Example: at 24px per 8dp, 1080 and 3 columns
                // give (1080 − 48 − 48) / 3 = 328.
                int offset = Math.round((float)(screen[0] - (margin * 2) - totalMargin) / colCount);
                // Before the old adapter is released, the first fully visible position is read
                // from the current layout manager so the new layout opens at the same place. For a
                // staggered grid the first span's value is used.
                int layoutPosition = 0;
                if(adapter != null) {
                    RecyclerView.LayoutManager lm = recycler.getCurrentLayoutManager();
                    if(lm != null) {
                        if(lm instanceof StaggeredGridLayoutManager) {
                            int[] buffer = ((StaggeredGridLayoutManager) lm).findFirstCompletelyVisibleItemPositions(null);
                            layoutPosition = buffer == null || buffer.length <= 0 ? 0 : buffer[0];
                        } else if(lm instanceof LinearLayoutManager) {
                            layoutPosition = ((LinearLayoutManager)lm).findFirstCompletelyVisibleItemPosition();
                        }
                    }
                    adapter.release();
                }
                int arraySize = listItems.length;
                SlideshowAdapter.ItemState[] itemArray = new SlideshowAdapter.ItemState[arraySize];
                // Colours cached per thumbnail are read from the "icp" JSON string in the gallery
                // CacheStore. A missing or empty string becomes an empty object, and unparseable
                // JSON leaves mainObj null, so every row keeps no ItemState.
                CacheStore cache = new CacheStore(this, "gallery", true, (byte) 0);
                String testStr = cache.getString("icp", false);
                if(testStr == null || testStr.length() == 0) {
                    testStr = "{}";
                }
                JSONObject mainObj;
                try {
                    mainObj = new JSONObject(testStr);
                } catch(JSONException ex) {
                    mainObj = null;
                }
                // Every slot starts null. Only rows whose displayImage has a cached palette entry
                // get an ItemState holding its average and primary colours.
                for(int n = 0; n < arraySize; n++) {
                    itemArray[n] = null;
                }
                if(mainObj != null) {
                    for (int c = 0; c < arraySize; c++) {
                        if(listItems[c] != null && listItems[c].displayImage != null) {
                            JSONObject itemObj = ThumbnailCache.findEntry(mainObj, listItems[c].displayImage, (byte) 1);
                            if(itemObj != null) {
                                ThumbnailCache.PaletteInfo palInfo = ThumbnailCache.fromJson(itemObj);
                                if(palInfo != null) {
                                    itemArray[c] = new SlideshowAdapter.ItemState();
                                    itemArray[c].imageUrl = listItems[c].displayImage;
                                    itemArray[c].position = c;
                                    itemArray[c].primaryColor = palInfo.average;
                                    // The light background flag is true only when the cached
                                    // iconBase is 0.
                                    itemArray[c].lightBackground = palInfo.iconBase == 0;
                                    itemArray[c].statusColor = palInfo.primary;
                                }
                            }
                        }
                    }
                }
                // The previous loader is stopped before its replacement is created.
                if(imageLoader != null) {
                    imageLoader.shutdown();
                }
                imageLoader = new ImageLoader(this);
                adapter = new SlideshowAdapter(
                        this, listItems, itemArray, displayType, itemSelectionListener, offset, colCount, !albumOpen);
                recycler.setRightPadding(LayoutUtils.dpToPxRes(getResources(), 8));
                // Nav bar height is added only on API 19+ in portrait, where setTranslucentNavigation
                // makes the nav bar translucent. It goes on top of a fixed 72dp.
                int bottomPadding = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? 0 : (getOrientation() == Configuration.ORIENTATION_PORTRAIT ? getNavBarHeight() : 0);
                recycler.setBottomPadding(bottomPadding + LayoutUtils.dpToPxRes(getResources(),72));
                // One column uses a LinearLayoutManager and more use a vertical
                // StaggeredGridLayoutManager. The saved scroll position and the animate flag are
                // passed along.
                recycler.swapAdapter(
                        adapter,
                        colCount > 1 ? new StaggeredGridLayoutManager(colCount, StaggeredGridLayoutManager.VERTICAL) :
                                new LinearLayoutManager(this),
                        null, animate, 0, layoutPosition);
            }
        }
    }

    /**
     * Updates the display type toggle icon.
     */
    private void updateDisplayToggle() {
        // 0 shows the display_list icon and 1 the display_grid_3 icon. Any other value leaves the
        // icon unchanged.
        int iconRes = displayType == 0 ? R.drawable.display_list : (displayType == 1 ? R.drawable.display_grid_3 : -1);
        if(iconRes != -1) {
            ((ImageView)findViewById(R.id.slideshow_toggle_display)).setImageResource(iconRes);
        }
    }

    /**
     * Shows or hides the slideshow settings panel.
     * @param animate flag to indicate that any adj. should be animated.
     */
    private void updateSettingsPanel(boolean animate) {
        View volume = findViewById(R.id.slideshow_settings_background);
        RelativeLayout settings = (RelativeLayout)findViewById(R.id.slideshow_settings_container);
        ImageView settingsButton = (ImageView)findViewById(R.id.slideshow_settings_button);

        // The animated path is used for user toggles. The direct path sets final visibility and
        // alpha at once and is used from setUpViews to apply a restored settingsOpen.
        if(animate) {
            Animations.alpha(volume, settingsOpen ? 0.0F : 1.0F, settingsOpen ? 1.0F : 0.0F, null, uiTheme.shortAnimTime, uiTheme);
            // Opening grows the container from 0 to 168dp. Closing shrinks it from its current
            // height to 0.
            int startY = settingsOpen ? 0 : settings.getHeight();
            int endY = settingsOpen ? LayoutUtils.dpToPxRes(getResources(),168) : 0;
            Animations.height(settings, startY, endY, null, uiTheme.shortAnimTime, endY, uiTheme);
            float start = dpToPx(16);
            float end = -settingsButton.getHeight();
            // When open, the settings button slides from 16dp to minus its own height, above the
            // top. Closing reverses this.
            Animations.y(settingsButton, settingsOpen ? start : end, !settingsOpen ? start : end, null, uiTheme.shortAnimTime, uiTheme);
        } else {
            volume.setAlpha(!settingsOpen ? 0.0F : 1.0F);
            volume.setVisibility(settingsOpen ? View.VISIBLE : View.GONE);
            settings.setVisibility(settingsOpen ? View.VISIBLE : View.GONE);
            settingsButton.setVisibility(!settingsOpen ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets up the slideshow settings controls.
     */
    private void setUpSettings() {
        // A tap on the dimmed background closes the panel through settingsClickListener.
        findViewById(R.id.slideshow_settings_background).setOnClickListener(settingsClickListener);
        Spinner spinner = (Spinner) findViewById(R.id.slideshow_speed_items);
        ArrayAdapter speedAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_container_item);
        Resources res = getResources();
        RelativeLayout speed = (RelativeLayout) findViewById(R.id.slideshow_settings_speed);
        RelativeLayout effect = (RelativeLayout) findViewById(R.id.slideshow_settings_effect);
        RelativeLayout repeat = (RelativeLayout) findViewById(R.id.slideshow_settings_repeat);
        speed.setOnClickListener(speedClickListener);
        effect.setOnClickListener(effectClickListener);
        repeat.setOnClickListener(repeatClickListener);

        // startSlideshow stores these label texts and compares the repeat label with slideshow_on,
        // so the labels and their order are part of what the player receives.
        speedAdapter.add(res.getString(R.string.slideshow_speed_slow));
        speedAdapter.add(res.getString(R.string.slideshow_speed_normal));
        speedAdapter.add(res.getString(R.string.slideshow_speed_fast));
        speedAdapter.setDropDownViewResource(R.layout.dropdown_item);

        spinner.setAdapter(speedAdapter);
        // Speed defaults to the middle entry, normal, and repeat to the first entry, off.
        spinner.setSelection(1);

        spinner = (Spinner) findViewById(R.id.slideshow_repeat_items);
        ArrayAdapter repeatAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_container_item);
        repeatAdapter.add(res.getString(R.string.slideshow_off));
        repeatAdapter.add(res.getString(R.string.slideshow_on));
        repeatAdapter.setDropDownViewResource(R.layout.dropdown_item);
        spinner.setAdapter(repeatAdapter);
        spinner.setSelection(0);

        // Fills the effect spinner only if effects are already known. Otherwise onServiceEvent
        // fills it when they arrive.
        populateEffects();
    }

    private void populateEffects() {
        // Each call builds a new adapter and selects the first effect, so an effect list arriving
        // later resets any earlier choice. With no effects the spinner is left untouched.
        String[] effects = app.getEffects();
        if(effects != null) {
            Spinner spinner = (Spinner) findViewById(R.id.slideshow_effect_items);
            ArrayAdapter effectAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_container_item);
            for (String effect1 : effects) {
                effectAdapter.add(effect1);
            }
            effectAdapter.setDropDownViewResource(R.layout.dropdown_item);
            spinner.setAdapter(effectAdapter);
            spinner.setSelection(0);
        }
    }

    /**
     * Builds the list items for the album list, or for the images of the open album, that the
     * user can choose as part of their slideshow.
     * @param animate flag to indicate that any adj. should be animated.
     */
    @SuppressWarnings("ConstantConditions")
    private void buildListItems(boolean animate) {
        ArrayList<UnifiedListItem> queue = new ArrayList<>();
        Resources res = getResources();
        // GalleryLoader is called only while albums is null. Later calls reuse the loaded objects
        // and their selected flags.
        if (albums == null) {
            albums = GalleryLoader.getAlbums(this, null, true);
        }

        if (albums != null) {
            // The saved selection is applied by position. Saved album a is used only if albums has
            // an entry a, and saved image b only if that album still has an image b. Example: 3
            // saved entries and 2 current albums means the third entry is ignored.
            if(stateRestored) {
                stateRestored = false;
                SavedState[] savedState = app.getSavedState();
                if(savedState != null) {
                    int size = savedState.length;
                    int size2;
                    if(size > 0) {
                        for(int a  = 0; a < size; a++) {
                            if(a < albums.length) {
                                albums[a].selected = savedState[a].albumSelected;
                                size2 = savedState[a].itemChecked == null ? 0 : savedState[a].itemChecked.length;
                                if(size2 > 0) {
                                    for(int b = 0; b < size2; b++) {
                                        if(b < albums[a].images.length) {
                                            albums[a].images[b].selected = savedState[a].itemChecked[b];
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            int size = 0;
            if (!albumOpen) {
                // Each album row takes its id, thumbnail and size from the album's first image and
                // is tagged "ALB". Its subtitle is the image count.
                size = albums.length;
                listItems = new UnifiedListItem[size];
                for (int i = 0; i < size; i++) {
                    listItems[i] = new UnifiedListItem();
                    listItems[i].refID = albums[i].images[0].id;
                    listItems[i].displayImage = albums[i].images[0].thumbnailPath;
                    listItems[i].displayText = albums[i].name;
                    listItems[i].secondary = res.getString(R.string.count_images, Integer.toString(albums[i].images.length));
                    listItems[i].refStr = "ALB";
                    listItems[i].isFavourite = albums[i].selected;
                    listItems[i].width = albums[i].images[0].width;
                    listItems[i].height = albums[i].images[0].height;

                    // A row whose thumbnail path is empty or points to no file is queued for
                    // ThumbnailTask.
                    if(listItems[i].displayImage == null || listItems[i].displayImage.length() == 0 ||
                            !(new File(listItems[i].displayImage).exists())) {
                        queue.add(listItems[i]);
                    }
                }
            } else {
                // Image rows carry the file path in refStr and the file name as their text.
                GalleryLoader.ImageItem[] images = albums[albumIndex].images;
                size = images.length;
                listItems = new UnifiedListItem[size];
                for (int i = 0; i < size; i++) {
                    listItems[i] = new UnifiedListItem();
                    listItems[i].refID = images[i].id;
                    listItems[i].displayText = (new File(images[i].path)).getName();
                    listItems[i].displayImage = images[i].thumbnailPath;
                    listItems[i].refStr = images[i].path;
                    listItems[i].width = images[i].width;
                    listItems[i].height = images[i].height;
                    // An image row shows as chosen when the image or its whole album is chosen.
                    listItems[i].isFavourite = albums[albumIndex].images[i].selected || albums[albumIndex].selected;

                    // The image date is used as milliseconds since the epoch. The subtitle is the
                    // short month name in the default locale followed by the year.
                    Date date = new Date(images[i].date);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    String month = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + cal.get(Calendar.YEAR);
                    listItems[i].secondary = month;

                    if(listItems[i].displayImage == null || listItems[i].displayImage.length() == 0 ||
                            !(new File(listItems[i].displayImage).exists())) {
                        queue.add(listItems[i]);
                    }
                }
            }
            int waitSize;
            // The adapter is built before the thumbnail task starts, so loadThumbnail has a live
            // adapter to update.
            buildAdapter(animate);
            waitSize = queue.size();
            if (waitSize > 0) {
                // The queue is copied into an ItemHolder so it passes as a single AsyncTask
                // argument.
                ItemHolder holder = new ItemHolder();
                holder.items = new UnifiedListItem[waitSize];
                for (int i = 0; i < waitSize; i++) {
                    holder.items[i] = queue.get(i);
                }
                new ThumbnailTask().execute(holder);
            }
        }
    }

    /**
     * Sets up the settings panel, start button, display toggle and content.
     */
    private void setUpViews() {
        // The spinners are set up before the list is built. updateSettingsPanel(false) then
        // applies any restored panel state without animation.
        setUpSettings();
        setUpStartButton();
        updateDisplayToggle();
        updateSettingsPanel(false);
        buildListItems(false);
    }

    /**
     * Styles the start button and attaches its click listener.
     */
    private void setUpStartButton() {
        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.slideshow_start_button);
        Resources res = getResources();
        // Styles the start button with the deep orange colour set and attaches startClickListener.
        ViewHelper.styleButton(fab, new int[] {ViewHelper.getColorCompat(res, R.color.primary_deep_orange),
                ViewHelper.getColorCompat(res, R.color.status_deep_orange), ViewHelper.getColorCompat(res,  R.color.positive_deep_orange)}, null,
                startClickListener);
    }

    /**
     * Loads an image thumbnail from the system content <code>Provider</code>.
     * @param item item to load the image to.
     */
    private void loadThumbnail(UnifiedListItem item) {
        // Looks up the path in the MediaStore thumbnails table where IMAGE_ID equals the row's
        // refID. It runs on the UI thread from ThumbnailTask.onProgressUpdate. On a non-empty path
        // it updates displayImage and asks the adapter to redraw that row. Any exception is
        // swallowed and the row is left as it was.
        final String[] projection = { MediaStore.Images.Thumbnails.DATA };
        final String selection = MediaStore.Images.Thumbnails.IMAGE_ID + " = " + Long.toString(item.refID);
        CursorLoader loader = new CursorLoader(this, MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, selection, null, null);
        Cursor cursor = loader.loadInBackground();
        boolean loaded = false;
        try {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA);
                String thumb = cursor.getString(columnIndex);
                if (thumb != null && thumb.length() > 0) {
                    item.displayImage = thumb;
                    loaded = true;
                }
            }
        } catch (Exception ex) {
            //do nothing
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if(loaded) {
            if(adapter != null) {
                adapter.updateItem(item);
            }
        }
    }

    @Override
    public boolean handleSearchModeChange(byte engineType) {
        return false;
    }

    @Override
    protected boolean isLocked() {
        return false;
    }

    @Override
    public boolean isActivityReady() {
        return false;
    }

    @Override
    public boolean hasPlaylist() {
        return true;
    }

    @Override
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void applyLayout() {
        // setElevation exists from API 21, so older versions skip this. The FAB gets a higher
        // elevation than the settings panel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.slideshow_start_button);
            RelativeLayout settings = (RelativeLayout)findViewById(R.id.slideshow_settings_container);
            settings.setElevation(10.0F);
            fab.setElevation(16.0F);
        }
    }

    @Override
    public boolean hasTransparentBars() {
        return false;
    }

    private void setTranslucentNavigation() {
        // Translucent navigation is set only on API 19+ in portrait. applyBarInsets and the
        // list bottom padding use the same condition to clear the nav bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            Window w = getWindow();
            if (w != null) {
                w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }
    }

    private void applyBarInsets() {
        // On API 19+ in portrait, the action container moves down by the status bar height and the
        // start button moves up to 16dp above the nav bar. Each change happens only when that bar
        // height is above 0 and the view's params are RelativeLayout params.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout drawerContainer = (RelativeLayout)findViewById(R.id.activity_action_container);
            FloatingActionButton button = (FloatingActionButton)findViewById(R.id.slideshow_start_button);
            int bottomMargin = getNavBarHeight();
            int topMargin = getStatusBarHeight();
            if(topMargin > 0) {
                if(drawerContainer.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)drawerContainer.getLayoutParams();
                    params.topMargin = topMargin;
                    drawerContainer.setLayoutParams(params);
                }
            }
            if(bottomMargin > 0) {
                if(button.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)button.getLayoutParams();
                    params.bottomMargin = LayoutUtils.dpToPxRes(getResources(), 16) + bottomMargin;
                    button.setLayoutParams(params);
                }
            }
        }
    }

    @Override
    public float getFragmentX() {
        // A fixed 16dp from the left edge.
        return LayoutUtils.dpToPxRes(getResources(), 16);
    }

    @Override
    public int getFragmentWidth() {
        int[] screen = LayoutUtils.getScreenSize(this, getWindowManager());
        // The first screen value minus 104dp, or 0 when the size is unavailable. Example: 1080 at
        // 3px per dp gives 1080 − 312 = 768.
        return screen != null && screen.length == 2 && screen[0] > 0 ?
                screen[0] - LayoutUtils.dpToPxRes(getResources(), 104) : 0;
    }

    @Override
    public boolean canShowQueue() {
        return false;
    }

    @Override
    public int getNavInset() {
        // The nav bar height counts only outside landscape. 8dp is always added.
        int cBottom = getOrientation() == Configuration.ORIENTATION_LANDSCAPE ? 0 : getNavBarHeight();
        return cBottom + LayoutUtils.dpToPx(this, 8);
    }

    @Override
    public int getPrimaryColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.status_teal);
    }

    @Override
    protected int getNavColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.primary_black);
    }

    @Override
    public String getScreenTitle() {
        return getResources().getString(R.string.home_item_slideshow);
    }

    @Override
    public int getIconRes() {
        return R.drawable.slideshow_large;
    }

    @Override
    protected boolean hasTransitions() {
        return false;
    }

    @Override
    protected boolean hasDrawer() {
        return true;
    }

    @Override
    protected boolean usesStatusBarInset() {
        return true;
    }

    @Override
    protected byte getSectionId() {
        return 11;
    }

    /**
     * Per-album snapshot used across recreation. itemChecked has one entry per image the album
     * held at save time.
     */
    public static final class SavedState {
        public boolean albumSelected;
        public boolean[] itemChecked;
    }

    private class ItemHolder {
        /**
         * Wraps the queued rows so they pass to ThumbnailTask as one parameter.
         */
        UnifiedListItem[] items;
    }

    /**
     * For each queued row, asks MediaStore for a MINI_KIND thumbnail by refID on a background
     * thread, which the platform creates if it does not exist yet. The bitmap is only checked for
     * null. On success the row goes to the UI thread, where loadThumbnail finds the thumbnail's
     * path. Rows whose thumbnail comes back null are never updated.
     */
    private class ThumbnailTask extends AsyncTask<SlideshowBrowserActivity.ItemHolder, UnifiedListItem, Void> {

        @Override
        protected Void doInBackground(ItemHolder... array) {
            // Only the first holder is read. buildListItems always passes exactly one.
            int size = array[0].items.length;
            ContentResolver resolver = getContentResolver();
            long id;
            Bitmap bitmap;
            for(int i = 0; i < size; i++) {
                id = array[0].items[i].refID;
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                        resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                if(bitmap != null) {
                    publishProgress(array[0].items[i]);
                }
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(UnifiedListItem... item) {
            addItem(item);
        }
        /**
         * publishProgress sends one row per call, so only the first element is handled.
         */
        protected void addItem(UnifiedListItem... item) {
            loadThumbnail(item[0]);
        }
    }
}
