/*
 * Binds the general settings page: each option is a row container plus a checkbox, both wired to
 * one click listener, and each listener flips a numbered flag in the application object and then
 * sets the box to the new value. bindSettings must run once after construction to tint the boxes,
 * load their state and attach listeners; until then the rows do not react to clicks. The simple
 * animation option depends on the complex one: while flag 103 is on, flag 102 is kept on and its
 * box is disabled. Below Lollipop the complex animation, transition and bar adjustment rows are
 * hidden.
 */
package com.brivevio.tvlink.settings.pages;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

public class GeneralSettingsHolder extends BaseViewHolder {
    private final RelativeLayout adjustNavigationContainer;
    private final CheckBox adjustNavigationCheckBox;
    private final RelativeLayout adjustStatusContainer;
    private final CheckBox adjustStatusCheckBox;
    private final RelativeLayout volumeBindContainer;
    private final CheckBox volumeBindCheckBox;
    private final RelativeLayout nowPlayingContainer;
    private final CheckBox nowPlayingCheckBox;
    private final RelativeLayout nowPlayingActivitiesContainer;
    private final CheckBox nowPlayingActivitiesCheckBox;
    private final RelativeLayout animationSimpleContainer;
    private final CheckBox animationSimpleCheckBox;
    private final RelativeLayout animationComplexContainer;
    private final CheckBox animationComplexCheckBox;
    private final RelativeLayout animationTransitionContainer;
    private final CheckBox animationTransitionCheckBox;
    private final ScrollView root;
    private final ExtendedApp app;

    /**
     * The inflated page's root must be a ScrollView, or the cast throws. All views are looked up
     * once here and reused by bindSettings and the listeners.
     */
    public GeneralSettingsHolder(View view, ExtendedApp app) {
        super(view);

        root = (ScrollView) view;
        this.app = app;
        volumeBindContainer = (RelativeLayout) view.findViewById(R.id.settings_general_volume_bind_container);
        volumeBindCheckBox = (CheckBox) view.findViewById(R.id.settings_general_volume_bind_checkbox);
        nowPlayingContainer = (RelativeLayout) view.findViewById(R.id.settings_general_now_playing_widget_container);
        nowPlayingCheckBox = (CheckBox) view.findViewById(R.id.settings_general_now_playing_widget_checkbox);
        nowPlayingActivitiesContainer = (RelativeLayout) view.findViewById(R.id.settings_general_now_playing_widget_in_activities_container);
        nowPlayingActivitiesCheckBox = (CheckBox) view.findViewById(R.id.settings_general_now_playing_widget_in_activities_checkbox);
        adjustStatusContainer = (RelativeLayout) view.findViewById(R.id.settings_general_adjust_status_container);
        adjustStatusCheckBox = (CheckBox) view.findViewById(R.id.settings_general_adjust_status_checkbox);
        adjustNavigationContainer = (RelativeLayout) view.findViewById(R.id.settings_general_adjust_navigation_container);
        adjustNavigationCheckBox = (CheckBox) view.findViewById(R.id.settings_general_adjust_navigation_checkbox);
        animationSimpleContainer = (RelativeLayout) view.findViewById(R.id.settings_general_animation_simple_container);
        animationSimpleCheckBox = (CheckBox) view.findViewById(R.id.settings_general_animation_simple_checkbox);
        animationComplexContainer = (RelativeLayout) view.findViewById(R.id.settings_general_animation_complex_container);
        animationComplexCheckBox = (CheckBox) view.findViewById(R.id.settings_general_animation_complex_checkbox);
        animationTransitionContainer = (RelativeLayout) view.findViewById(R.id.settings_general_animation_transition_container);
        animationTransitionCheckBox = (CheckBox) view.findViewById(R.id.settings_general_animation_transition_checkbox);
    }

    public void bindSettings(Resources resources) {
        // Without a root or application object nothing is bound, so the boxes keep their layout
        // state and have no listeners.
        if (root == null || app == null) return;

        tintCheckBoxes(resources);

        volumeBindContainer.setOnClickListener(volumeBindClickListener);
        volumeBindCheckBox.setOnClickListener(volumeBindClickListener);
        // Each box is checked from its flag; the row and the box share one listener, so a tap
        // anywhere on the row toggles the option.
        volumeBindCheckBox.setChecked(app.isEnabled(100));

        nowPlayingContainer.setOnClickListener(nowPlayingClickListener);
        nowPlayingCheckBox.setOnClickListener(nowPlayingClickListener);
        nowPlayingCheckBox.setChecked(app.isEnabled(101));

        nowPlayingActivitiesContainer.setOnClickListener(nowPlayingActivitiesClickListener);
        nowPlayingActivitiesCheckBox.setOnClickListener(nowPlayingActivitiesClickListener);
        nowPlayingActivitiesCheckBox.setChecked(app.isEnabled(107));

        animationSimpleContainer.setOnClickListener(animationSimpleClickListener);
        animationSimpleCheckBox.setOnClickListener(animationSimpleClickListener);

        // Complex animations imply simple ones, so the simple option is locked on
        if (app.isEnabled(103)) {
            animationSimpleCheckBox.setEnabled(false);
            animationSimpleCheckBox.setChecked(true);
        } else {
            animationSimpleCheckBox.setEnabled(true);
            animationSimpleCheckBox.setChecked(app.isEnabled(102));
        }

        animationComplexContainer.setOnClickListener(animationComplexClickListener);
        animationComplexCheckBox.setOnClickListener(animationComplexClickListener);
        // This box gets its state and listener on every API level, though below Lollipop its row
        // is hidden further down.
        animationComplexCheckBox.setChecked(app.isEnabled(103));

        // The status, navigation and transition rows are wired only on API 21 and up; below it
        // they are hidden along with the complex animation row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            adjustStatusContainer.setOnClickListener(adjustStatusClickListener);
            adjustStatusCheckBox.setOnClickListener(adjustStatusClickListener);
            adjustStatusCheckBox.setChecked(app.isEnabled(105));

            adjustNavigationContainer.setOnClickListener(adjustNavigationClickListener);
            adjustNavigationCheckBox.setOnClickListener(adjustNavigationClickListener);
            adjustNavigationCheckBox.setChecked(app.isEnabled(106));

            animationTransitionContainer.setOnClickListener(animationTransitionClickListener);
            animationTransitionCheckBox.setOnClickListener(animationTransitionClickListener);
            animationTransitionCheckBox.setChecked(app.isEnabled(104));
        } else {
            animationComplexContainer.setVisibility(View.GONE);
            animationTransitionContainer.setVisibility(View.GONE);
            adjustStatusContainer.setVisibility(View.GONE);
            adjustNavigationContainer.setVisibility(View.GONE);
        }
    }

    public View getView() {
        return root;
    }

    /**
     * Toggles flag 105. The stored flag, not the box, decides the new value, because a tap on the
     * box itself has already flipped it; the box is then set to match. For example, flag off:
     * enabled is false, true is stored and the box is checked.
     */
    private final View.OnClickListener adjustStatusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same guard as in bindSettings, repeated in every listener.
            if (root == null || app == null) return;

            boolean enabled = app.isEnabled(105);
            app.setEnabled(app, 105, !enabled);
            adjustStatusCheckBox.setChecked(!enabled);
        }
    };

    /**
     * Same toggle as the status option, for flag 106 and the navigation box.
     */
    private final View.OnClickListener adjustNavigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (root == null || app == null) return;

            boolean enabled = app.isEnabled(106);
            app.setEnabled(app, 106, !enabled);
            adjustNavigationCheckBox.setChecked(!enabled);
        }
    };

    /**
     * Same toggle, for flag 100 and the volume bind box.
     */
    private final View.OnClickListener volumeBindClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (root == null || app == null) return;

            boolean enabled = app.isEnabled(100);
            app.setEnabled(app, 100, !enabled);
            volumeBindCheckBox.setChecked(!enabled);
        }
    };

    /**
     * Same toggle, for flag 101 and the now playing box.
     */
    private final View.OnClickListener nowPlayingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (root == null || app == null) return;

            boolean enabled = app.isEnabled(101);
            app.setEnabled(app, 101, !enabled);
            nowPlayingCheckBox.setChecked(!enabled);
        }
    };

    /**
     * Same toggle, for flag 107 and the now playing in activities box.
     */
    private final View.OnClickListener nowPlayingActivitiesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (root == null || app == null) return;

            boolean enabled = app.isEnabled(107);
            app.setEnabled(app, 107, !enabled);
            nowPlayingActivitiesCheckBox.setChecked(!enabled);
        }
    };

    /**
     * While flag 103 is on, a tap on the row changes nothing, so flag 102 stays on; the box itself
     * is disabled in that state and cannot be tapped.
     */
    private final View.OnClickListener animationSimpleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (root == null || app == null) return;

            if (!app.isEnabled(103)) {
                boolean enabled = app.isEnabled(102);
                app.setEnabled(app, 102, !enabled);
                animationSimpleCheckBox.setChecked(!enabled);
            }
        }
    };

    /**
     * Toggles flag 103 and then keeps the simple option in line with it.
     */
    private final View.OnClickListener animationComplexClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (root == null || app == null) return;

            boolean enabled = app.isEnabled(103);
            app.setEnabled(app, 103, !enabled);
            animationComplexCheckBox.setChecked(!enabled);

            // Turning complex on stores flag 102 as on and locks its box. Turning it off only
            // unlocks the box and leaves flag 102 on, so simple animations stay enabled until the
            // user unticks them.
            if (!enabled) {
                animationSimpleCheckBox.setChecked(true);
                app.setEnabled(app, 102, true);
                animationSimpleCheckBox.setEnabled(false);
            } else {
                animationSimpleCheckBox.setEnabled(true);
            }
        }
    };

    private final View.OnClickListener animationTransitionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (root == null || app == null) return;

            boolean enabled = app.isEnabled(104);
            app.setEnabled(app, 104, !enabled);
            animationTransitionCheckBox.setChecked(!enabled);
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

    /**
     * Gives the boxes one shared tint on API 21 and up, the level where setButtonTintList first
     * exists; on older devices the boxes keep their default look.
     */
    @TargetApi(21)
    private void tintCheckBoxes(final Resources resources) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && volumeBindCheckBox != null &&
            nowPlayingCheckBox != null && animationSimpleCheckBox != null && animationComplexCheckBox != null &&
            animationTransitionCheckBox != null) {

            // The colour is read once and wrapped in a separate ColorStateList for each box.
            int pbc = ViewHelper.getColorCompat(resources, R.color.primary_black);

            volumeBindCheckBox.setButtonTintList(ColorStateList.valueOf(pbc));
            nowPlayingCheckBox.setButtonTintList(ColorStateList.valueOf(pbc));
            animationSimpleCheckBox.setButtonTintList(ColorStateList.valueOf(pbc));
            animationComplexCheckBox.setButtonTintList(ColorStateList.valueOf(pbc));
            animationTransitionCheckBox.setButtonTintList(ColorStateList.valueOf(pbc));
            adjustStatusCheckBox.setButtonTintList(ColorStateList.valueOf(pbc));
            adjustNavigationCheckBox.setButtonTintList(ColorStateList.valueOf(pbc));
            nowPlayingActivitiesCheckBox.setButtonTintList(ColorStateList.valueOf(pbc));
        }
    }
}
