/*
 * Holds eight boolean feature switches for the app, cached in fields and persisted through a
 * PreferenceStore. Each int setting id is turned into a preference key by getPreferenceKey.
 * isEnabled loads all eight values on its first call and afterwards answers from the cached
 * fields. setEnabled writes the store and the field, then for colour and animation settings passes
 * an event code to the given ExtendedApp.
 */
package com.brivevio.tvlink.base;

import android.app.Application;
import android.os.Build;

import com.brivevio.tvlink.util.PreferenceStore;

public abstract class AppSettingsState extends Application {

    /**
     * Setting ids are private to the class, so callers outside it pass the raw values 100 to 107;
     * each id maps to one key in getPreferenceKey and to one cached field below.
     */
    private static final int REDIRECT_DEVICE_VOLUME  = 100;
    private static final int NOW_PLAYING_FEATURES    = 101;
    private static final int ANIMATE_SIMPLE          = 102;
    private static final int ANIMATE_COMPLEX         = 103;
    private static final int ANIMATE_TRANSITION      = 104;
    private static final int ADJUST_STATUS_COLOR     = 105;
    private static final int ADJUST_NAVIGATION_COLOR = 106;
    private static final int NOW_PLAYING_ACTIVITIES  = 107;

    private       boolean redirectVolume;
    private       boolean nowPlayingInFeatures;
    private       boolean animateSimple;
    private       boolean animateComplex;
    private       boolean animateTransition;
    private       boolean adjustStatusColor;
    private       boolean adjustNavigationColor;
    private       boolean nowPlayingInActivities;

    /**
     * Set once all eight fields have been read; after that, values written to the store by
     * anything other than setEnabled are not seen by this instance.
     */
    private       boolean loaded = false;

    /**
     * Reads every setting in one pass on first use, with true passed as the default for each key.
     */
    private void loadSettings() {

        if (!this.loaded) {

            final PreferenceStore prefs = new PreferenceStore(this);
            this.redirectVolume        = prefs.getBoolean(getPreferenceKey(REDIRECT_DEVICE_VOLUME), true);
            this.nowPlayingInFeatures  = prefs.getBoolean(getPreferenceKey(NOW_PLAYING_FEATURES), true);
            this.animateSimple         = prefs.getBoolean(getPreferenceKey(ANIMATE_SIMPLE), true);
            this.animateComplex        = prefs.getBoolean(getPreferenceKey(ANIMATE_COMPLEX), true);
            this.animateTransition     = prefs.getBoolean(getPreferenceKey(ANIMATE_TRANSITION), true);
            this.adjustStatusColor     = prefs.getBoolean(getPreferenceKey(ADJUST_STATUS_COLOR), true);
            this.adjustNavigationColor = prefs.getBoolean(getPreferenceKey(ADJUST_NAVIGATION_COLOR), true);
            this.nowPlayingInActivities = prefs.getBoolean(getPreferenceKey(NOW_PLAYING_ACTIVITIES), true);

            this.loaded = true;

        }

    }

    /**
     * Determines if the provided feature ID is currently enabled
     *
     * @param settingId id to check
     * @return true if the feature is enabled, otherwise false.
     */
    public boolean isEnabled(final int settingId) {

        // Fills the fields on the first call, so the switch below never returns Java's default of
        // false for a field that was never loaded.
        this.loadSettings();

        switch (settingId) {

            case ADJUST_NAVIGATION_COLOR:
                return this.adjustNavigationColor;

            case ADJUST_STATUS_COLOR:
                return this.adjustStatusColor;

            case ANIMATE_SIMPLE:
                return this.animateSimple;

            case ANIMATE_COMPLEX:
                // Complex animation reports off below API level 21 even when the stored value is
                // true; e.g. SDK 19 with a stored true gives false.
                return Build.VERSION.SDK_INT >= 21 && this.animateComplex;

            case ANIMATE_TRANSITION:
                return this.animateTransition;

            case NOW_PLAYING_ACTIVITIES:
                return this.nowPlayingInActivities;
                
            case NOW_PLAYING_FEATURES:
                return this.nowPlayingInFeatures;

            case REDIRECT_DEVICE_VOLUME:
                return this.redirectVolume;

        }

        // Any id outside 100 to 107 counts as disabled.
        return false;

    }

    /**
     * Sets the enabled state of the feature represented by the provided id.
     *
     * @param settingId   id of the feature to toggle
     * @param enabled state
     */
    public void setEnabled(final ExtendedApp app, final int settingId, final boolean enabled) {

        // Event code 0 means no notification: colour settings raise 2 and animation settings raise
        // 1, while the now-playing and volume settings raise none.
        final int NO_EVENT = 0;
        final String preferenceKey = getPreferenceKey(settingId);
        int event = 0;

        // An unknown id has no key, so nothing is stored, no field changes and event stays 0,
        // which skips the notification.
        if (preferenceKey != null) {

            // The store is written even if loadSettings has not run yet; a later first load then
            // reads the same value back, so the field and the store agree.
            new PreferenceStore(this).putBoolean(preferenceKey, enabled);

            switch (settingId) {

                case ADJUST_NAVIGATION_COLOR:
                    this.adjustNavigationColor = enabled;
                    event = 2;
                    break;

                case ADJUST_STATUS_COLOR:
                    this.adjustStatusColor = enabled;
                    event = 2;
                    break;

                case ANIMATE_SIMPLE:
                    this.animateSimple = enabled;
                    event = 1;
                    break;

                case ANIMATE_COMPLEX:
                    this.animateComplex = enabled;
                    event = 1;
                    break;

                case ANIMATE_TRANSITION:
                    this.animateTransition = enabled;
                    event = 1;
                    break;

                case NOW_PLAYING_ACTIVITIES:
                    this.nowPlayingInActivities = enabled;
                    break;

                case NOW_PLAYING_FEATURES:
                    this.nowPlayingInFeatures = enabled;
                    break;

                case REDIRECT_DEVICE_VOLUME:
                    this.redirectVolume = enabled;
                    break;

            }

        }

        // The app is passed as both receiver and argument; with a null app the setting is still
        // stored and only the notification is skipped.
        if (app != null && event != NO_EVENT) {
            app.handleEvent(app, event);
        }

    }

    private String getPreferenceKey(final int settingId) {

        switch (settingId) {

            case ADJUST_NAVIGATION_COLOR:
                return "general_adjust_navigation_color";

            case ADJUST_STATUS_COLOR:
                return "general_adjust_status_color";

            case ANIMATE_COMPLEX:
                return "general_animate_complex";

            case ANIMATE_SIMPLE:
                return "general_animate_simple";

            case ANIMATE_TRANSITION:
                return "general_animate_transition";

            case NOW_PLAYING_ACTIVITIES:
                return "general_now_playing_in_activities";

            case NOW_PLAYING_FEATURES:
                return "general_now_playing_in_features";

            case REDIRECT_DEVICE_VOLUME:
                return "general_redirect_volume";

        }

        // Null tells setEnabled that the id is unknown; loadSettings only ever passes known ids.
        return null;

    }

}
