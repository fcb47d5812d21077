/*
 * Holds a plain in-memory flag, false at start. Only setLocked changes it, and
 * PresenceMonitor.update reads it each time it runs.
 */
package de.vellenix.fully;

/**
 * The app's own locked flag, which the presence monitor reads.
 */
public class LockStateController {

    private boolean locked = false;

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }
}
