/*
 * Keeps process-wide screen state in static fields: the last known screen-on flag, and the wake
 * lock used to wake the display, which DeviceHelper releases. It also asks the keyguard whether
 * the device is locked.
 */
package de.vellenix.fully;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

public class ScreenState {

    /**
     * Starts true. Because it is static, it outlives any activity and carries over between uses.
     */
    public static boolean isScreenOn = true;

    /** Released by DeviceHelper.handleScreenOn once the screen is on. */
    static PowerManager.WakeLock wakeLock = null;

    /** So that a wake lock never stays held. */
    private static final long WAKE_LOCK_TIMEOUT = 10000;

    public static void turnScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the display on at acquire time instead of only keeping it
        // on. Each call replaces the static reference, so only the latest lock can be released
        // through it.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ScreenState:turnScreenOn");
        // The timeout is in milliseconds, so the lock lapses on its own after ten seconds if
        // handleScreenOn never runs.
        wakeLock.acquire(WAKE_LOCK_TIMEOUT);
    }

    public static boolean isScreenLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // True while the system keyguard is locked, whatever this app's own lock flag says.
        return keyguardManager.isKeyguardLocked();
    }
}
