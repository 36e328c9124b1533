/*
 * Builds the side navigation menu and supplies it to a RecyclerView. The constructor fills a fixed
 * array of menu items once, choosing the optional guide, USB and purchase entries from the
 * application's state at that moment. onCreateViewHolder inflates a nav_menu_item row into a
 * NavMenuViewHolder, and onBindViewHolder hands it the item, whether its id matches the selected
 * id, and the shared listener. The byte ids in the listener interface link this list, the switch
 * in NavMenuItems.createItem and the id reported back on a click.
 */
package com.brivevio.tvlink.navmenu;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.connection.protocol.NetworkUtils;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

import java.util.ArrayList;

public class NavMenuAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * Created in the constructor from the context's layout inflater service and reused for every
     * row.
     */
    private final LayoutInflater inflater;

    // items to display
    private NavMenuItems.NavMenuItem[] items;

    // id of selected item
    private final byte selectedId;

    // context for use with retrieving resources
    private final Context context;

    // listener for user selections
    private final OnNavItemSelectedListener listener;

    /**
     * The context must be assigned first because both the inflater lookup and loadItems read
     * this.context.
     */
    public NavMenuAdapter(Context ctx, OnNavItemSelectedListener listener, byte selected) {

        this.context = ctx;
        this.listener = listener;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selectedId = selected;
        // Runs only here, so the list reflects guide, connection and license state at construction
        // time; nothing in this class rebuilds it or changes selectedId, so a change needs a new
        // adapter.
        this.loadItems();
    }

    /**
     * loads the menu items in to the adapter
     */
    private void loadItems() {

        Resources res = context.getResources();
        // The cast throws ClassCastException unless the application object is an ExtendedApp.
        ExtendedApp app = (ExtendedApp) context.getApplicationContext();

        ArrayList<NavMenuItems.NavMenuItem> list = new ArrayList<>();

        // always add home
        list.add(NavMenuItems.createItem(res, NavMenuAdapter.OnNavItemSelectedListener.HOME));

        // add guide
        if (app.isGuideAvailable()) {

            list.add(NavMenuItems.createItem(res, NavMenuAdapter.OnNavItemSelectedListener.GUIDE));
        }

        // add the remaining "core" items
        list.add(NavMenuItems.createItem(res, NavMenuAdapter.OnNavItemSelectedListener.AUDIO));
        list.add(NavMenuItems.createItem(res, NavMenuAdapter.OnNavItemSelectedListener.VIDEO));
        list.add(NavMenuItems.createItem(res, NavMenuAdapter.OnNavItemSelectedListener.YOUTUBE));
        list.add(NavMenuItems.createItem(res, NavMenuAdapter.OnNavItemSelectedListener.VIMEO));
        list.add(NavMenuItems.createItem(res, NavMenuAdapter.OnNavItemSelectedListener.IMAGE));
        list.add(NavMenuItems.createItem(res, NavMenuAdapter.OnNavItemSelectedListener.DLNA));

        // USB entry only when the connected device reports browser entries
        final NetworkUtils.DeviceProfile device = app.getConnectionInfo();
        // A missing profile, a null array and an empty array all hide the USB entry.
        if (device != null && device.browserEntries != null && device.browserEntries.length > 0) {

            list.add(NavMenuItems.createItem(res, NavMenuAdapter.OnNavItemSelectedListener.USB));
        }

        list.add(NavMenuItems.createItem(res, OnNavItemSelectedListener.CLOUD_BROWSER));
        list.add(NavMenuItems.createItem(res, NavMenuAdapter.OnNavItemSelectedListener.MAPS));
        list.add(NavMenuItems.createItem(res, NavMenuAdapter.OnNavItemSelectedListener.SLIDESHOW));
        list.add(NavMenuItems.createItem(res, NavMenuAdapter.OnNavItemSelectedListener.CAMERA));

        // offer the purchase option only while unlicensed
        if (!app.isLicensed()) {

            list.add(NavMenuItems.createItem(res, NavMenuAdapter.OnNavItemSelectedListener.PURCHASE));
        }

        list.add(NavMenuItems.createItem(res, NavMenuAdapter.OnNavItemSelectedListener.SETTINGS));
        list.add(NavMenuItems.createItem(res, NavMenuAdapter.OnNavItemSelectedListener.PRIVACY));

        // convert values to items
        final int size = list.size();
        // The list size runs from 13 (no guide, no USB, licensed) to 16. Positions differ from ids
        // once an optional entry is missing: without the guide, AUDIO (id 2) sits at position 1.
        this.items = new NavMenuItems.NavMenuItem[size];
        for (int c = 0; c < size; c++) {

            this.items[c] = list.get(c);
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Passing the parent with attachToRoot false gives the row the parent's layout params and
        // leaves attaching to the RecyclerView.
        View view = this.inflater.inflate(R.layout.nav_menu_item, parent, false);
        return new NavMenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder viewHolder, int position) {
        // Guards against a null array, out-of-range positions and foreign holder types; any such
        // bind is skipped and the row keeps its old content.
        if (this.items != null && position >= 0 && position < this.items.length && viewHolder != null
                && viewHolder instanceof NavMenuViewHolder) {

            final NavMenuItems.NavMenuItem item = this.items[position];

            // bind the data
            ((NavMenuViewHolder) viewHolder).bind(item, item != null && item.id == this.selectedId, this.listener);
        }
    }

    @Override
    public int getItemCount() {
        // Reports zero rather than failing when no items are loaded.
        return this.items != null ? this.items.length : 0;
    }

    /**
     * callback for item selection
     */
    public interface OnNavItemSelectedListener {

        /**
         * Each constant is a distinct byte from 0 to 15 and also serves as a case label in
         * NavMenuItems.createItem; a new entry needs a constant here, a case there and an add in
         * loadItems.
         */
        final static byte HOME = 0;
        final static byte GUIDE = 1;
        final static byte AUDIO = 2;
        final static byte VIDEO = 3;
        final static byte YOUTUBE = 4;
        final static byte VIMEO = 5;
        final static byte IMAGE = 6;
        final static byte DLNA = 7;
        final static byte USB = 8;
        final static byte CLOUD_BROWSER = 9;
        final static byte MAPS = 10;
        final static byte SLIDESHOW = 11;
        final static byte CAMERA = 12;
        final static byte PURCHASE = 13;
        final static byte SETTINGS = 14;
        final static byte PRIVACY = 15;

        /**
         * Called from NavMenuViewHolder's click listener with the id of the bound item.
         */
        void onItemSelected(byte id);
    }
}
