/*
 * Drives MyDreamService through Robolectric as the system would: it is built, bound through its
 * service interface and attached with a proxy dream manager, then the main looper is idled. The
 * tests check three things. The dream window is interactive, fullscreen, and shows a view whose
 * tap starts ScreensaverActivity. Starting the dream hands over to ScreensaverActivity with fixed
 * flags. Kiosk mode with advancedKioskProtection off logs a warning and returns to MainActivity
 * instead. A last check shows the dream finishes while AppUtil reports the app closing. Settings
 * are written straight into the default SharedPreferences that the app reads.
 */
package de.vellenix.fully;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import util.AppUtil;

/** The daydream, started as the system starts it, and the screensaver it hands over to. */
@RunWith(RobolectricTestRunner.class)
public class MyDreamServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Static: a test that closed MainActivity leaves it set.
        AppUtil.setShouldFinish(false);
    }

    /**
     * commit writes synchronously, so the code under test already sees the value on its next read.
     */
    private void set(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    /**
     * Binds and attaches the dream. The host's part: the system's dream manager, which starts
     * DreamActivity for the dream's window; the dream finishes by finishing that activity.
     */
    private MyDreamService startDream() throws Exception {
        MyDreamService dream = Robolectric.buildService(MyDreamService.class).create().get();
        // Stands in for the system dream manager. Only startDreamActivity does anything: it builds
        // and sets up DreamActivity from the given intent. Every other call returns null.
        IDreamManager dreamManager = (IDreamManager) Proxy.newProxyInstance(IDreamManager.class.getClassLoader(),
                new Class<?>[]{IDreamManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("startDreamActivity")) {
                        Robolectric.buildActivity(DreamActivity.class, (Intent) args[0]).setup();
                    }
                    return null;
                });
        // DreamService reaches its manager through this private field, so setting it by reflection
        // routes the dream's calls to the proxy.
        Field field = DreamService.class.getDeclaredField("mDreamManager");
        field.setAccessible(true);
        field.set(dream, dreamManager);
        // Binds as the system does and attaches with a fresh token. The callback ignores its
        // result.
        IDreamService.Stub.asInterface(dream.onBind(new Intent(DreamService.SERVICE_INTERFACE)))
                .attach(new Binder(), false, false, new IRemoteCallback.Stub() {
                    @Override
                    public void sendResult(Bundle data) {
                    }
                });
        // Runs the work that attach posted to the main looper, so the dream window exists and any
        // handover has happened before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return dream;
    }

    private void assertStarted(Class<?> activity, int flags) {
        // Takes the oldest recorded start, so successive calls check starts in order.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), started.getComponent().getClassName());
        // Masks with the expected flags, so extra flags pass. Example: expected NEW_TASK|CLEAR_TOP
        // against an intent with NEW_TASK|CLEAR_TOP|SINGLE_TOP gives equal values.
        assertEquals(flags, started.getFlags() & flags);
    }

    /**
     * All three must be set on each screensaver start, whether it comes from the dream start or
     * from a tap.
     */
    private static final int SCREENSAVER_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;

    @Test
    public void dreamWindowShowsTheScreensaverAndATapStartsItAgain() throws Exception {
        // The dream must accept touches and fill the screen, or the tap below could not reach its
        // view.
        MyDreamService dream = startDream();
        assertTrue(dream.isInteractive());
        assertTrue(dream.isFullscreen());
        ViewGroup content = dream.getWindow().findViewById(android.R.id.content);
        FrameLayout screensaver = (FrameLayout) content.getChildAt(0);

        // Discards the start made during attach, so the assertion sees only the start the tap
        // causes.
        shadowOf(app).clearNextStartedActivities();
        screensaver.performClick();
        assertStarted(ScreensaverActivity.class, SCREENSAVER_FLAGS);
    }

    @Test
    public void dreamStartHandsOverToTheScreensaver() throws Exception {
        // Handing over must leave the dream's activity running.
        assertFalse(startDream().getActivity().isFinishing());
        assertStarted(ScreensaverActivity.class, SCREENSAVER_FLAGS);
    }

    @Test
    public void kioskModeNeedsAdvancedKioskProtection() throws Exception {
        set("kioskMode", true);
        // With kioskMode on but advancedKioskProtection unset, the dream still hands over to the
        // screensaver.
        assertFalse(startDream().getActivity().isFinishing());
        assertStarted(ScreensaverActivity.class, SCREENSAVER_FLAGS);

        set("advancedKioskProtection", false);
        // With the protection explicitly off, the dream must log a warning, bring MainActivity to
        // the front and finish its own activity.
        MyDreamService dream = startDream();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.WARN
                && log.msg.contains("requires Advanced Kiosk Protection")));
        assertStarted(MainActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        assertTrue(dream.getActivity().isFinishing());
    }

    @Test
    public void dreamFinishesWhileTheAppIsClosing() throws Exception {
        // Finishing and then destroying MainActivity makes onDestroy set AppUtil's closing flag,
        // which the dream must honour by finishing.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().finish();
        main.pause().stop().destroy();
        assertTrue(startDream().getActivity().isFinishing());
    }

    @Test
    public void screensaverShowsItsLayoutAndFinishesOnATap() {
        ScreensaverActivity screensaver = Robolectric.buildActivity(ScreensaverActivity.class).setup().get();
        ViewGroup content = screensaver.findViewById(android.R.id.content);
        // The tap goes to the inflated layout, the content view's first child.
        content.getChildAt(0).performClick();
        assertTrue(screensaver.isFinishing());
    }
}
