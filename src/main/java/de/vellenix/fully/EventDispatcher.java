/*
 * Turns a short event name into an in-app broadcast through MainActivity.sendAction, logging it
 * first. For example, userPresent becomes one action string the app's receivers can match.
 */
package de.vellenix.fully;

public class EventDispatcher {

    private static final String TAG = "EventDispatcher";

    private final MainActivity activity;

    public EventDispatcher(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Sends the event to the app as the action de.vellenix.fully.event.EVENT.
     */
    public void dispatch(String event) {
        Logger.log(TAG, "Event " + event);
        activity.sendAction("de.vellenix.fully.event." + event);
    }
}
