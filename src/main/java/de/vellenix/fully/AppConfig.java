/*
 * Reads the kiosk's screen switches from the app's SettingsStore, one getter per key. Each call
 * reads the stored value again, so a change written elsewhere shows on the next call.
 */
package de.vellenix.fully;

import android.content.Context;

import prefs.SettingsStore;

/**
 * The screen settings, each false unless set.
 */
public class AppConfig {

    /**
     * Backed by the default SharedPreferences, the same store that KioskPolicy reads and the tests
     * write to.
     */
    private final SettingsStore settings;

    public AppConfig(Context context) {
        settings = new SettingsStore(context);
    }

    public boolean isScreenOffInterceptEnabled() {
        return settings.getBoolean("screenOffIntercept", false);
    }

    public boolean isKeepScreenOnEnabled() {
        return settings.getBoolean("keepScreenOn", false);
    }

    public boolean isScreenToastEnabled() {
        return settings.getBoolean("screenToast", false);
    }

    public boolean isScreenOnActionEnabled() {
        return settings.getBoolean("screenOnAction", false);
    }

    public boolean isMotionDetectionEnabled() {
        return settings.getBoolean("motionDetection", false);
    }
}
