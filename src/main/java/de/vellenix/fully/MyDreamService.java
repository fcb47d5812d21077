/*
 * Runs as an Android daydream that passes the screen to ScreensaverActivity. When dreaming starts,
 * it checks the kiosk policy. If kiosk mode is on and advanced protection is off, it logs,
 * reapplies kiosk mode and ends the dream; otherwise it launches the activity. Taps on its
 * transparent screensaver view rerun this start logic.
 */
package de.vellenix.fully;

import android.content.Intent;
import android.service.dreams.DreamService;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import kiosk.KioskMode;
import kiosk.KioskPolicy;
import util.AppUtil;

public class MyDreamService extends DreamService {

    public static final int INITIAL_VALUE = 0;

    @Override
    public final void onDreamingStarted() {
        super.onDreamingStarted();

        KioskPolicy kioskPolicy = new KioskPolicy(this, 26);
        // In kiosk mode the daydream is only allowed with advanced kiosk protection
        if (kioskPolicy.isKioskEnabled() && !kioskPolicy.preferences.getBoolean("advancedKioskProtection", true)) {
            // The preference defaults to true, so only an explicit false reaches this branch.
            AppUtil.logMessage(1, this, "Using Fully Screensaver as Daydream in Kiosk Mode requires Advanced Kiosk Protection to be enabled");
            KioskMode.applyKioskMode(this, true, true);
            finish();
        } else {
            if (AppUtil.shouldFinish()) {
                finish();
            }

            try {
                Intent intent = new Intent(this, ScreensaverActivity.class);
                // NEW_TASK is required because a service, not an activity, starts it; CLEAR_TOP
                // clears any activities above an existing instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Interactive mode keeps touches from ending the dream, so the click listener below
        // receives them.
        setInteractive(true);
        setFullscreen(true);
        setScreenBright(false);

        LayoutInflater localInflater = LayoutInflater.from(new ContextThemeWrapper(this, R.style.FullyTransparent));
        FrameLayout frameLayout = (FrameLayout) localInflater.inflate(R.layout.screensaver, null);
        frameLayout.setOnClickListener(v -> onDreamingStarted());

        setContentView(frameLayout);
    }
}
