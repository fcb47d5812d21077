/*
 * Sets or clears the window's keep-screen-on flag from the keepScreenOn setting and the lock flag,
 * reading both afresh on every update.
 */
package de.vellenix.fully;

import android.view.WindowManager;

public class PresenceMonitor {

    private final MainActivity activity;

    public PresenceMonitor(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the screen on while the user can use it: keepScreenOn is set and the app is not locked.
     */
    public void update() {
        // Example: with keepScreenOn true and locked true, the flag is cleared. After
        // setLocked(false), the next update adds it again.
        if (new AppConfig(activity).isKeepScreenOnEnabled() && !activity.lockStateController.isLocked()) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
