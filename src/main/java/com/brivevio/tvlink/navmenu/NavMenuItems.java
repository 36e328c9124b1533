/*
 * Turns a menu id into the title and icon for its row. createItem looks the id up in a switch over
 * the listener's byte constants, resolves the title string from the given Resources, and wraps id,
 * title and drawable id in an immutable NavMenuItem. An id with no case yields null, which the
 * adapter and view holder both skip when binding.
 */
package com.brivevio.tvlink.navmenu;

import android.content.res.Resources;

import com.brivevio.tvlink.R;

/**
 * helper class for nav menu items
 */
public final class NavMenuItems {

    /**
     * creates the requested menu item
     * @param res resources for string lookup
     * @param id id of the item to create
     */
    public static NavMenuItem createItem(Resources res, byte id) {

        // Starting at null means an id outside the switch falls through and the method returns
        // null.
        NavMenuItem item = null;

        // map ID to the title and icon of the requested item
        switch (id) {

            // Case labels must be compile-time constants, which is why the ids are static final
            // bytes in the listener interface.
            case NavMenuAdapter.OnNavItemSelectedListener.HOME:
                // The title is resolved now, so a locale change needs the items created again;
                // getString throws Resources.NotFoundException if the string id is missing.
                item = new NavMenuItem(id, res.getString(R.string.home), R.drawable.nav_home);
                break;
            case NavMenuAdapter.OnNavItemSelectedListener.GUIDE:
                item = new NavMenuItem(id, res.getString(R.string.guide), R.drawable.nav_guide);
                break;
            case NavMenuAdapter.OnNavItemSelectedListener.AUDIO:
                item = new NavMenuItem(id, res.getString(R.string.home_item_music), R.drawable.nav_audio);
                break;
            case NavMenuAdapter.OnNavItemSelectedListener.VIDEO:
                item = new NavMenuItem(id, res.getString(R.string.videos), R.drawable.nav_video);
                break;
            case NavMenuAdapter.OnNavItemSelectedListener.YOUTUBE:
                item = new NavMenuItem(id, res.getString(R.string.home_item_youtube), R.drawable.nav_youtube);
                break;
            case NavMenuAdapter.OnNavItemSelectedListener.VIMEO:
                item = new NavMenuItem(id, res.getString(R.string.home_item_vimeo), R.drawable.nav_vimeo);
                break;
            case NavMenuAdapter.OnNavItemSelectedListener.IMAGE:
                item = new NavMenuItem(id, res.getString(R.string.home_item_gallery), R.drawable.nav_gallery);
                break;
            case NavMenuAdapter.OnNavItemSelectedListener.DLNA:
                // DLNA is the only entry whose icon takes a general network drawable rather than
                // one named after the entry.
                item = new NavMenuItem(id, res.getString(R.string.home_item_dlna), R.drawable.nav_network);
                break;
            case NavMenuAdapter.OnNavItemSelectedListener.USB:
                item = new NavMenuItem(id, res.getString(R.string.home_item_usb), R.drawable.nav_usb);
                break;
            case NavMenuAdapter.OnNavItemSelectedListener.CLOUD_BROWSER:
                item = new NavMenuItem(id, res.getString(R.string.home_item_cloud), R.drawable.nav_cloud);
                break;
            case NavMenuAdapter.OnNavItemSelectedListener.MAPS:
                item = new NavMenuItem(id, res.getString(R.string.home_item_maps), R.drawable.nav_maps);
                break;
            case NavMenuAdapter.OnNavItemSelectedListener.SLIDESHOW:
                item = new NavMenuItem(id, res.getString(R.string.home_item_slideshow), R.drawable.nav_slideshow);
                break;
            case NavMenuAdapter.OnNavItemSelectedListener.CAMERA:
                item = new NavMenuItem(id, res.getString(R.string.home_item_camera), R.drawable.nav_camera);
                break;
            case NavMenuAdapter.OnNavItemSelectedListener.PURCHASE:
                // Only reached when the adapter's license check shows the app is unlicensed.
                item = new NavMenuItem(id, res.getString(R.string.purchase_license), R.drawable.nav_purchase);
                break;
            case NavMenuAdapter.OnNavItemSelectedListener.SETTINGS:
                item = new NavMenuItem(id, res.getString(R.string.settings), R.drawable.nav_settings);
                break;
            case NavMenuAdapter.OnNavItemSelectedListener.PRIVACY:
                item = new NavMenuItem(id, res.getString(R.string.privacy), R.drawable.nav_privacy);
                break;
        }

        // Returns a new instance on each call; equal ids do not share objects.
        return item;
    }

    /**
     * represents a nav menu item (data not view)
     */
    public static final class NavMenuItem {

        /**
         * Compared with the adapter's selected id for highlighting and passed to the listener on a
         * click.
         */
        public final byte id;
        public final String title;
        /**
         * A drawable resource id, which the view holder passes to setImageResource.
         */
        public final int iconRes;

        /**
         * All fields are final and set only here, so an item never changes after creation.
         */
        public NavMenuItem(byte id, String title, int iconRes) {

            this.id = id;
            this.title = title;
            this.iconRes = iconRes;
        }
    }
}
