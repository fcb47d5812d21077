/*
 * Each test builds MainActivity through setup, so its receivers are registered and isActive is
 * true. It then stores settings and delivers system broadcasts through the application, idling the
 * main looper. Effects are read from shadows and shared state: ScreenState's static fields, shown
 * toasts, recorded broadcasts including the app's own events, started activities, the latest wake
 * lock and the window's keep-screen-on bit. Receivers are also called directly, with a null
 * activity or an unrelated action, to check which effects depend on the activity and on the
 * action.
 */
package de.vellenix.fully;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import de.vellenix.fully.receiver.OnScreenOffReceiver;
import de.vellenix.fully.receiver.OnScreenOnReceiver;
import de.vellenix.fully.receiver.UserPresentReceiver;

/** Start, screen off, screen on and user present, as the system's broadcasts reach MainActivity's receivers. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Static, so a test that turned the screen off would otherwise leave it false for the next
        // test.
        ScreenState.isScreenOn = true;
        // setup runs create, start and resume, so the receivers are registered and isActive is
        // true.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void set(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    private void send(String action) {
        // Sent without a package, like a system broadcast. Idling the main looper then delivers it
        // to the registered receivers.
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean sent(String action) {
        // Checks every broadcast the shadow recorded, including those the app sent through
        // sendAction.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> action.equals(intent.getAction()));
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void launcherStartsMainActivityWithItsReceivers() {
        // The manifest's launcher entry must resolve to MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(app instanceof MyApplication);
        // Destroys the instance from setUp first, so its receivers don't add to the counts below.
        controller.destroy();
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();

        Object[][] receivers = {
                {Intent.ACTION_SCREEN_OFF, OnScreenOffReceiver.class},
                {Intent.ACTION_SCREEN_ON, OnScreenOnReceiver.class},
                {Intent.ACTION_USER_PRESENT, UserPresentReceiver.class}};
        for (Object[] receiver : receivers) {
            // Exactly one receiver per action, of the expected class, shows that onCreate
            // registered each one once.
            List<?> registered = shadowOf(app).getReceiversForIntent(new Intent((String) receiver[0]));
            assertEquals(1, registered.size());
            assertEquals(receiver[1], registered.get(0).getClass());
        }
        // After destroy, no receiver for these actions may remain.
        controller.destroy();
        for (Object[] receiver : receivers) {
            assertTrue(shadowOf(app).getReceiversForIntent(new Intent((String) receiver[0])).isEmpty());
        }
    }

    @Test
    public void screenOffIsInterceptedOnlyWhenSetAndActive() {
        set("screenToast", true);
        // With only screenToast set, the screen-off goes through: no wake lock is taken, the
        // screen is recorded as off, a toast shows and the event is sent.
        send(Intent.ACTION_SCREEN_OFF);
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertFalse(ScreenState.isScreenOn);
        assertTrue(ShadowToast.showedToast("Screen off"));
        assertTrue(sent("de.vellenix.fully.event.screenOff"));

        set("screenOffIntercept", true);
        set("keepScreenOn", true);
        // Reset so the next assertion can show that an intercepted screen-off leaves it true.
        ScreenState.isScreenOn = true;
        // Cleared so the next sent check sees only the second screen-off's event.
        shadowOf(app).clearBroadcastIntents();
        send(Intent.ACTION_SCREEN_OFF);
        // Intercepted: a wake lock is taken and held, the state stays on and no second toast
        // appears, but the event is still sent.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(ScreenState.isScreenOn);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(sent("de.vellenix.fully.event.screenOff"));

        // After onPause, isActive is false, so the screen-off is no longer intercepted.
        controller.pause();
        send(Intent.ACTION_SCREEN_OFF);
        assertFalse(ScreenState.isScreenOn);
    }

    @Test
    public void screenOnRunsTheActionsThatAreSet() {
        set("screenToast", true);
        set("screenOnAction", true);
        set("motionDetection", true);
        set("keepScreenOn", true);
        ScreenState.isScreenOn = false;
        // Takes a held wake lock first, so the test can show that screen-on releases it.
        ScreenState.turnScreenOn(app);
        send(Intent.ACTION_SCREEN_ON);

        // Every action that is set runs: the toast, the event, the lock release, MainActivity
        // brought back with CLEAR_TOP, the motion detection action and keep-screen-on.
        assertTrue(ScreenState.isScreenOn);
        assertTrue(ShadowToast.showedToast("Screen on"));
        assertTrue(sent("de.vellenix.fully.event.screenOn"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(sent("de.vellenix.fully.action.start_motion_detection"));
        assertTrue(keepsScreenOn());
    }

    @Test
    public void screenOnWithoutSettingsOnlyRecordsTheScreen() {
        ScreenState.isScreenOn = false;
        // With no setting stored, each AppConfig getter falls back to false.
        send(Intent.ACTION_SCREEN_ON);

        // Only the state and the event change: no toast, no activity start, no motion action and
        // no window flag.
        assertTrue(ScreenState.isScreenOn);
        assertTrue(sent("de.vellenix.fully.event.screenOn"));
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(sent("de.vellenix.fully.action.start_motion_detection"));
        assertFalse(keepsScreenOn());
    }

    @Test
    public void screenReceiversWithoutActivityOnlyRecordTheScreen() {
        set("motionDetection", true);
        set("screenOffIntercept", true);
        set("keepScreenOn", true);
        ScreenState.isScreenOn = false;
        // A null activity must not stop the receivers from recording the screen state. Even with
        // the settings on, they then skip every action that needs the activity.
        new OnScreenOnReceiver(null).onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(ScreenState.isScreenOn);
        new OnScreenOffReceiver(null).onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(ScreenState.isScreenOn);
        // No wake lock is taken, even though screenOffIntercept and keepScreenOn are set.
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void userPresentClearsTheLockAndKeepsTheScreenOnWhenSet() {
        set("keepScreenOn", true);
        // Locked with keepScreenOn set, so update must clear the flag.
        activity.lockStateController.setLocked(true);
        activity.presenceMonitor.update();
        assertFalse(keepsScreenOn());

        // User present must send the event and clear the lock. With keepScreenOn still set, it
        // must also add the flag.
        send(Intent.ACTION_USER_PRESENT);
        assertTrue(sent("de.vellenix.fully.event.userPresent"));
        assertFalse(activity.lockStateController.isLocked());
        assertTrue(keepsScreenOn());

        set("keepScreenOn", false);
        // Settings are read again, so this user present clears the flag.
        send(Intent.ACTION_USER_PRESENT);
        assertFalse(keepsScreenOn());
    }

    @Test
    public void receiversIgnoreOtherActions() {
        set("screenToast", true);
        set("screenOnAction", true);
        // An action that none of the three receivers handles.
        Intent other = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new OnScreenOffReceiver(activity).onReceive(app, other);
        assertTrue(ScreenState.isScreenOn);
        // Set false so that a wrongly handled screen-on would show up as true.
        ScreenState.isScreenOn = false;
        new OnScreenOnReceiver(activity).onReceive(app, other);
        assertFalse(ScreenState.isScreenOn);
        // Locked first so that a wrongly handled user present would unlock it.
        activity.lockStateController.setLocked(true);
        new UserPresentReceiver(activity).onReceive(app, other);
        assertTrue(activity.lockStateController.isLocked());

        // Runs anything the receivers might have posted before checking that nothing was sent,
        // started or shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
