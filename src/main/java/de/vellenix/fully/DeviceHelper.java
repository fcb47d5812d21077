/*
 * Handles the screen-on side of ScreenState's wake-up by reading its package-private static wake
 * lock directly.
 */
package de.vellenix.fully;

public class DeviceHelper {

    /**
     * The screen is on: the wake lock that ScreenState.turnScreenOn took is no longer needed.
     */
    public static void handleScreenOn() {
        // The lock is null when turnScreenOn never ran, and not held once its timeout lapsed or it
        // was already released. Releasing an unheld lock throws.
        if (ScreenState.wakeLock != null && ScreenState.wakeLock.isHeld()) {
            ScreenState.wakeLock.release();
        }
    }
}
