/*
 * Decides whether a screen-off may be intercepted by mirroring the activity's isActive flag, which
 * onResume sets and onPause clears.
 */
package de.vellenix.fully;

public class ScreenOffInterceptor {

    private final MainActivity activity;

    public ScreenOffInterceptor(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Screen off is intercepted only while the activity is in the foreground.
     */
    public boolean isActive() {
        return activity.isActive;
    }
}
