/*
 * Binds the notices page: two options, auto-disconnect and auto-power-off, each stored as the text
 * "true" or "false" under its own key in a PreferenceStore built over the given settings state.
 * bindSettings tints the boxes, sets each box from its key, and attaches one listener to both the
 * row and the box. Each listener reads its key, writes the opposite text and updates its box. The
 * rows respond to clicks only after bindSettings has run.
 */
package com.brivevio.tvlink.settings.pages;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.AppSettingsState;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

public class NoticesSettingsHolder extends BaseViewHolder {
    private final RelativeLayout root;
    private final RelativeLayout disconnectContainer;
    private final CheckBox disconnectCheckBox;
    private final RelativeLayout powerOffContainer;
    private final CheckBox powerOffCheckBox;
    private final AppSettingsState settings;

    /**
     * The adapter passes the application object in as the settings state; the page root must be a
     * RelativeLayout, or the cast throws.
     */
    public NoticesSettingsHolder(View view, AppSettingsState settings) {
        super(view);

        root = (RelativeLayout) view;
        this.settings = settings;
        disconnectContainer = (RelativeLayout) view.findViewById(R.id.settings_notices_disconnect_from_tv_container);
        powerOffContainer = (RelativeLayout) view.findViewById(R.id.settings_notices_power_off_tv_container);
        disconnectCheckBox = (CheckBox) view.findViewById(R.id.settings_notices_disconnect_from_tv_checkbox);
        powerOffCheckBox = (CheckBox) view.findViewById(R.id.settings_notices_power_off_tv_checkbox);
    }

    public void bindSettings(final Resources resources) {
        // If any of the three is missing, the boxes keep their layout state and no listeners are
        // attached.
        if (root == null || resources == null || settings == null) return;

        tintCheckBoxes(resources);

        // A new store is made for each call over the same settings state; the holder keeps no
        // store of its own.
        final PreferenceStore store = new PreferenceStore(settings);

        // Only the exact text "true" counts as on, so a key that was never written reads as off.
        disconnectCheckBox.setChecked(store.getString("home_auto_disconnect", "").equals("true"));
        powerOffCheckBox.setChecked(store.getString("home_auto_power_off", "").equals("true"));

        disconnectContainer.setOnClickListener(onDisconnectClickListener);
        disconnectCheckBox.setOnClickListener(onDisconnectClickListener);
        powerOffContainer.setOnClickListener(onPowerOffClickListener);
        powerOffCheckBox.setOnClickListener(onPowerOffClickListener);
    }

    public RelativeLayout getRoot() {
        return root;
    }

    private final View.OnClickListener onDisconnectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final PreferenceStore store = new PreferenceStore(settings);

            // The stored value, not the box, decides: a tap on the box itself has already
            // toggled it. The inverse is written and the box set to show it.
            final boolean enabled = store.getString("home_auto_disconnect", "").equals("true");
            // The value is written as text so that it matches the string comparison used when
            // reading. For example, with the key absent, enabled is false, "true" is written and
            // the box is checked.
            store.putString(
                "home_auto_disconnect",
                enabled ? "false" : "true"
            );

            disconnectCheckBox.setChecked(!enabled);
        }
    };

    private final View.OnClickListener onPowerOffClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final PreferenceStore store = new PreferenceStore(settings);

            // Same as the disconnect option, under its own key.
            final boolean enabled = store.getString("home_auto_power_off", "").equals("true");
            store.putString(
                "home_auto_power_off",
                enabled ? "false" : "true"
            );

            powerOffCheckBox.setChecked(!enabled);
        }
    };

    @Override
    public void setInitialDisplay(final int position) {

    }

    @Override
    public void bindInvalidDataSet() {

    }

    @Override
    public void destroy() {

    }

    @Override
    public boolean useRipple() {
        return false;
    }

    @TargetApi(21)
    private void tintCheckBoxes(final Resources resources) {
        // Checks resources itself, unlike its caller's later steps, and tints both boxes only on
        // API 21 and up, where setButtonTintList exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && disconnectCheckBox != null &&
            powerOffCheckBox != null && resources != null) {
            int pbc = ViewHelper.getColorCompat(resources, R.color.primary_black);

            disconnectCheckBox.setButtonTintList(ColorStateList.valueOf(pbc));
            powerOffCheckBox.setButtonTintList(ColorStateList.valueOf(pbc));
        }
    }
}
