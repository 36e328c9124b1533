package com.brivevio.tvlink.connection.pager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.connection.protocol.NetworkUtils;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.MaterialAdapter;
import com.brivevio.tvlink.ui.RobotoText;
import com.brivevio.tvlink.ui.UnifiedListItem;
import com.brivevio.tvlink.util.ViewHelper;

/**
 *
 *     Pager adapter presenting the list of known devices and a connection information page.
 *
 */
public class DevicePagerAdapter extends PagerAdapter {

    // interface for connection activation
    public interface DeviceSelectListener {

        // nested callback for device selection
        void onDeviceSelected(NetworkUtils.DeviceProfile device);
    }

    // external reference to the context & callback
    private final Context context;
    /**
     * May be null; the click handler checks it before notifying.
     */
    private final DeviceSelectListener listener;

    // internal
    private View pageView;
    private MaterialAdapter deviceAdapter;
    /**
     * True while the loading indicator is visible. It starts true, so a freshly inflated device
     * page keeps its indicator until setLoadingVisible(false, ...) runs.
     */
    private boolean loadingShown = true;

    // basic adapter
    public DevicePagerAdapter(Context context, DeviceSelectListener handler) {

        // assign external object
        this.context = context;
        this.listener = handler;
    }

    /**
     * Fills the device grid with the devices known to the application.
     */
    public void populateDevices() {

        // ensure the context isn't null
        if (this.context == null || this.pageView == null) return;

        // determine if there are any devices
        final ExtendedApp app = ((ExtendedApp) context.getApplicationContext());
        // With no connections the grid is left untouched, so any adapter set by an earlier call
        // stays in place.
        final int connectionCount = app.getConnectionCount();
        if (connectionCount > 0) {

            // convert to friendly objects
            final NetworkUtils.DeviceProfile[] devices = app.getConnections();
            // The array length drives the loop, not connectionCount, so the two may differ without
            // overrunning the array.
            final int length = devices.length;
            final UnifiedListItem[] mAdapterItems = new UnifiedListItem[length];
            final Resources res = this.context.getResources();

            // iterate and convert
            for (int i = 0; i < length; i++) {
                mAdapterItems[i] = new UnifiedListItem();
                // The reference is the key the click handler passes back to getConnection, so it
                // must match the application's own device key.
                mAdapterItems[i].refStr = devices[i].reference;
                mAdapterItems[i].drawableId = devices[i].bluRay ? R.drawable.bluray : R.drawable.source_tv;
                mAdapterItems[i].colorRef = devices[i].bluRay ? (byte) 9 : (byte) 18;
                mAdapterItems[i].displayText = devices[i].bluRay ? res.getString(R.string.remote_device_samsung_bluray) :
                                                                    res.getString(R.string.remote_device_samsung_tv);
                mAdapterItems[i].secondary = devices[i].detail;
            }

            // create options and set display types for the adapter
            final MaterialAdapter.MaterialOptions listOptions = new MaterialAdapter.MaterialOptions();
            listOptions.displayGroup = 1;
            listOptions.displayType = 3;
            listOptions.imageType = 2;

            // configure grid and adapter
            final GridView grid = ((GridView) this.pageView.findViewById(R.id.connection_devices_gridview));
            // Each call replaces the previous adapter. The click handler reads this field, so
            // clicks resolve against the latest items.
            this.deviceAdapter = new MaterialAdapter(this.context, mAdapterItems, listOptions, grid);
            grid.setOnItemClickListener(itemClickListener);
            grid.setAdapter(this.deviceAdapter);
        }
    }

    /**
     * Swaps between the loading indicator and the device grid.
     *
     * @param loadingShown - true shows the loading indicator, false shows the device grid
     * @param animate - if the states should be swapped using an animation
     */
    public void setLoadingVisible(boolean loadingShown, boolean animate) {

        // ensure the context isn't null and object instantiated
        if (this.pageView != null && this.context != null) {

            // grab the animation configuration
            final ExtendedApp.AnimationConfig config = (
                    (ExtendedApp) this.context.getApplicationContext()).getScreenConfig(
                            this.context);

            // reference our layout objects
            final RelativeLayout loadingRoot = (RelativeLayout) this.pageView.findViewById(R.id.connection_devices_loading);
            final GridView gridview = (GridView) this.pageView.findViewById(R.id.connection_devices_gridview);

            // animate or take a direct approach?
            if (animate) {

                // perform the basic fade on each object
                Animations.alpha(loadingRoot, loadingShown ? 0.0f : 1.0f, loadingShown ? 1.0f : 0.0f, null,
                        config.shortAnimTime, true, config, false);

                // The grid fades opposite to the loading root, so one fades in while the other
                // fades out.
                Animations.alpha(gridview, loadingShown ? 1.0f : 0.0f, loadingShown ? 0.0f : 1.0f, null,
                        config.shortAnimTime, true, config, false);
            } else {

                // states applied to the layout views directly
                loadingRoot.setVisibility(loadingShown ? View.VISIBLE : View.GONE);
                // Alpha is reset along with visibility so a later animated swap starts from the
                // same alpha values the animation expects.
                loadingRoot.setAlpha(loadingShown ? 1.0f : 0.0f);
                gridview.setVisibility(!loadingShown ? View.VISIBLE : View.GONE);
                gridview.setAlpha(!loadingShown ? 1.0f : 0.0f);
            }
        }

        // assign for retained visibility consistency
        this.loadingShown = loadingShown;
    }

    /**
     * Page 0 is stored in pageView, so populateDevices and setLoadingVisible do nothing until page
     * 0 has been instantiated. Positions above 1 return null.
     */
    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        // ensure the view and context objects exist!
        if (collection == null || this.context == null || position > 1) return null;

        // determine which page to display.  0 is the device list, 1 is the information page
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The pager may re-create page 0, so the stored loadingShown state is reapplied to each
        // new inflation.
        if (position == 0) {

            // inflate and apply tint if supported
            this.pageView = inflater.inflate(R.layout.connection_devices_page, collection, false);
            // This must follow the assignment of pageView, since tintProgressBar looks the bar up
            // inside it.
            tintProgressBar();

            // add to collection and return
            collection.addView(this.pageView);

            // is the loading indicator hidden?
            if (!this.loadingShown) {

                // show the grid instead of the loading indicator
                setLoadingVisible(false, false);

                // load the devices
                populateDevices();
            }
            return this.pageView;
        } else if (position == 1) {

            // information page
            View infoPage = inflater.inflate(R.layout.connection_info_page, collection, false);
            // The information page is not kept in a field, so nothing else in this adapter can
            // reach it.
            collection.addView(infoPage);

            // assign onclick listener
            ((RobotoText) infoPage.findViewById(R.id.connection_help_privacy)).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // fire intent
                        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/privacy.html"));
                        context.startActivity(view);
                    }
                }
            );
            return infoPage;
        }

        // reached only for negative positions
        return null;
    }

    // tints the indeterminate progress bar with the secondary black color on Lollipop and later
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void tintProgressBar() {

        // can we even proceed?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this.pageView != null && this.context != null) {

            // find the loading bar
            final ProgressBar bar = (ProgressBar) this.pageView.findViewById(R.id.connection_devices_loading_bar);
            // The bar may be absent from the layout, in which case tinting is skipped.
            if (bar != null) {
                ViewHelper.tintProgressBar(bar, ViewHelper.getColorCompat(
                        context.getResources(), R.color.secondary_black));
            }
        }
    }

    /**
     * Only RelativeLayout instances are removed, and any exception from removal is swallowed.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // remove the layout from the panel
        if (object instanceof RelativeLayout) {
            try {
                container.removeView((RelativeLayout) object);
            } catch (Exception ex) {
                return;
            }
        }
    }

    @Override
    public int getCount() {
        // Fixed at two pages, matching the positions handled by instantiateItem and getPageTitle.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // ensure the context objects exists
        if (this.context == null) return null;

        // acquire string values and return
        if (position == 0) {
            return this.context.getResources().getString(R.string.pairing);
        } else if (position == 1) {
            return this.context.getResources().getString(R.string.initial_info_install);
        }

        // no title for other positions
        return null;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the inflated view itself as
        // the page key.
        return (view == object);
    }

    // local item click handler
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View viewItem, int position, long id) {

            // null check then continue
            if (deviceAdapter != null && context != null) {

                // look up the device behind the clicked item
                final ExtendedApp app = ((ExtendedApp) context.getApplicationContext());
                // The position indexes the adapter built in populateDevices.
                final UnifiedListItem item = deviceAdapter.getItemAtIndex(position);
                if (item != null) {

                    // acquire the device
                    final NetworkUtils.DeviceProfile device = app.getConnection(item.refStr);
                    // A null device means the reference is no longer known to the application, so
                    // the grid is rebuilt from the current connections instead of notifying.
                    if (device != null) {

                        // notify the listener
                        if (listener != null) listener.onDeviceSelected(device);
                    } else {

                        // device no longer known, refresh the grid
                        populateDevices();
                    }
                }
            }
        }
    };

}
