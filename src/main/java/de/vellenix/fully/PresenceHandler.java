/*
 * Forwards the user-present signal as the userPresent event through the activity's
 * EventDispatcher.
 */
package de.vellenix.fully;

public class PresenceHandler {

    private final MainActivity activity;

    public PresenceHandler(MainActivity activity) {
        this.activity = activity;
    }

    public void onUserPresent() {
        activity.eventDispatcher.dispatch("userPresent");
    }
}
