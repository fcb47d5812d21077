/*
 * Owns the kiosk's helpers and three screen broadcast receivers. The receivers are registered in
 * onCreate and unregistered in onDestroy, so they live exactly as long as the activity. The
 * helpers share this activity: they read isActive, which onResume and onPause toggle, and they
 * call back into sendAction and applyScreenOnAction. A static flag in AppUtil tells other
 * components whether the app is closing. It is cleared on create and set only when the activity is
 * really finishing.
 */
package de.vellenix.fully;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import de.vellenix.fully.receiver.OnScreenOffReceiver;
import de.vellenix.fully.receiver.OnScreenOnReceiver;
import de.vellenix.fully.receiver.UserPresentReceiver;
import util.AppUtil;

/**
 * The kiosk's screen, which the launcher opens.
 */
public class MainActivity extends Activity {

    /** True while the activity is in the foreground. */
    public boolean isActive = false;

    /**
     * These are built during construction with this activity and only keep the reference. Window
     * calls happen later, through PresenceMonitor.update.
     */
    public final EventDispatcher eventDispatcher = new EventDispatcher(this);
    public final ScreenOffInterceptor screenOffInterceptor = new ScreenOffInterceptor(this);
    public final PresenceHandler presenceHandler = new PresenceHandler(this);
    public final LockStateController lockStateController = new LockStateController();
    public final PresenceMonitor presenceMonitor = new PresenceMonitor(this);

    private OnScreenOffReceiver onScreenOffReceiver;
    private OnScreenOnReceiver onScreenOnReceiver;
    private UserPresentReceiver userPresentReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears a true value left by an earlier instance that finished, so other components don't
        // treat this new instance as closing.
        AppUtil.setShouldFinish(false);

        onScreenOffReceiver = new OnScreenOffReceiver(this);
        registerReceiver(onScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        onScreenOnReceiver = new OnScreenOnReceiver(this);
        registerReceiver(onScreenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        userPresentReceiver = new UserPresentReceiver(this);
        registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));

        // Applies the keep-screen-on flag for the current settings at start, before any screen or
        // presence broadcast arrives.
        presenceMonitor.update();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(onScreenOffReceiver);
        unregisterReceiver(onScreenOnReceiver);
        unregisterReceiver(userPresentReceiver);
        // Separates a real close from a destroy for recreation, such as a configuration change,
        // which must not mark the app as closing.
        if (isFinishing()) {
            AppUtil.setShouldFinish(true);
        }
        super.onDestroy();
    }

    /**
     * Sends the action as a broadcast within this app.
     */
    public void sendAction(String action) {
        // setPackage keeps the broadcast to this app's own receivers.
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    /**
     * Brings this activity back to the front, closing a ScreensaverActivity above it.
     */
    public void applyScreenOnAction() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP closes the activities above this one in the task. SINGLE_TOP hands the intent
        // to the existing instance instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void onScreenOn() {
        // Reapplies keep-screen-on, since the setting or the lock flag may have changed while the
        // screen was off.
        presenceMonitor.update();
    }
}
