/*
 * Handles the broadcast Android sends when the user unlocks the device: it logs the lock state,
 * notifies the activity's presence handler, clears the lock controller's locked flag, then
 * refreshes the presence monitor, all through the MainActivity passed in.
 */
package de.vellenix.fully.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.vellenix.fully.Logger;
import de.vellenix.fully.MainActivity;
import de.vellenix.fully.ScreenState;

public class UserPresentReceiver extends BroadcastReceiver {

    private static final String TAG = "UserPresentReceiver";

    private final MainActivity activity;

    public UserPresentReceiver(MainActivity mainActivity) {
        activity = mainActivity;
    }


    @Override
    public void onReceive(Context context, final Intent intent) {
        // Null intents and any other action are ignored.
        if (intent != null && intent.getAction() != null && Intent.ACTION_USER_PRESENT.equals(intent.getAction())){
            Logger.log(TAG, "Received User Present Intent screenLocked:" + ScreenState.isScreenLocked(activity) + " active:" + activity.isActive);

            activity.presenceHandler.onUserPresent();

            activity.lockStateController.setLocked(false);

            // Runs last, after the handler and lock controller have been updated.
            activity.presenceMonitor.update();
        }
    }
}
