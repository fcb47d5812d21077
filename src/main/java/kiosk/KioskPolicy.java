/*
 * Exposes the kioskMode switch, off unless set, read from the shared SettingsStore. The store
 * itself is public so callers can read other keys.
 */
package kiosk;

import android.content.Context;

import prefs.SettingsStore;

public class KioskPolicy {

    public final SettingsStore preferences;

    public KioskPolicy(Context context, int version) {
        preferences = new SettingsStore(context);
    }

    public boolean isKioskEnabled() {
        return preferences.getBoolean("kioskMode", false);
    }
}
