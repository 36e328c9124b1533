/*
 * Supplies the two settings pages to the pager: position 0 is the general page and position 1 the
 * notices page, and the titles follow the same order. Each page's holder is inflated, added to the
 * container and bound to the stored settings the first time its position is requested, then kept
 * in a field and reused on later requests. Both holders receive the application object, through
 * which they read and write the options they show.
 */
package com.brivevio.tvlink.settings;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.settings.pages.GeneralSettingsHolder;
import com.brivevio.tvlink.settings.pages.NoticesSettingsHolder;

class SettingsPagerAdapter extends PagerAdapter {
    private final ExtendedApp app;
    private final LayoutInflater inflater;
    private final Resources resources;

    /**
     * Each holder is created lazily in instantiateItem and kept for the adapter's lifetime.
     */
    private GeneralSettingsHolder generalHolder;
    private NoticesSettingsHolder noticesHolder;

    @Override
    public CharSequence getPageTitle(int position) {
        return getTitle(position);
    }

    public SettingsPagerAdapter(final Context context, final Resources resources) {
        this.resources = resources;
        app = (ExtendedApp) context.getApplicationContext();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Gives an empty title for any position other than 0 or 1, or when no resources were passed
     * in.
     */
    public String getTitle(int position) {
        if (resources != null) {
            switch (position) {
                case 0:
                    return resources.getString(R.string.general);
                case 1:
                    return resources.getString(R.string.notices);
            }
        }
        return "";
    }

    @Override
    public int getCount() {
        // Must match the positions handled in getTitle and instantiateItem; any other position
        // would yield a blank title and a null page.
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;

        // Pages are inflated with attach set to false and added by hand, since a PagerAdapter must
        // put its page view into the container itself.
        switch (position) {
            case 0:
                if (generalHolder == null) {
                    generalHolder = new GeneralSettingsHolder(
                        inflater.inflate(R.layout.settings_general, container, false),
                        app);
                    container.addView(generalHolder.getView());
                    generalHolder.bindSettings(resources);
                }
                view = generalHolder.getView();
                break;
            case 1:
                if (noticesHolder == null) {
                    noticesHolder = new NoticesSettingsHolder(
                        inflater.inflate(R.layout.settings_notices, container, false),
                        app);
                    container.addView(noticesHolder.getRoot());
                    noticesHolder.bindSettings(resources);
                }
                view = noticesHolder.getRoot();
                break;
        }

        // The page view doubles as the page key; isViewFromObject compares the two by identity.
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        if (view instanceof RelativeLayout) {
            container.removeView((RelativeLayout) view);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
