/*
 * Holds a static app-closing flag, which MainActivity clears on create and sets when finishing. It
 * also has a log helper whose tag is the context's simple class name.
 */
package util;

import android.content.Context;
import android.util.Log;

public class AppUtil {

    private static boolean finishing = false;

    /**
     * Writes the message to the Android log at the given level above info (1 is a warning).
     */
    public static void logMessage(int level, Context context, String message) {
        // Example: level 1 gives priority 5, Log.WARN, and level 0 logs at info. With the
        // application context the tag is MyApplication.
        Log.println(Log.INFO + level, context.getClass().getSimpleName(), message);
    }

    /**
     * True while the app is closing.
     */
    public static boolean shouldFinish() {
        return finishing;
    }

    public static void setShouldFinish(boolean value) {
        finishing = value;
    }
}
