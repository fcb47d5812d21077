/*
 * Brings the kiosk's MainActivity to the front from any context, but only when asked both to
 * enable kiosk mode and to come to the front.
 */
package kiosk;

import android.content.Context;
import android.content.Intent;

import de.vellenix.fully.MainActivity;

public class KioskMode {

    /**
     * Reapplies kiosk mode from any context: the kiosk's screen must be the one in front.
     */
    public static void applyKioskMode(Context context, boolean enable, boolean toFront) {
        // Nothing happens unless both flags are true.
        if (enable && toFront) {
            Intent intent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed to start an activity from a context that is not an activity.
            // REORDER_TO_FRONT moves an existing MainActivity forward instead of creating another.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        }
    }
}
