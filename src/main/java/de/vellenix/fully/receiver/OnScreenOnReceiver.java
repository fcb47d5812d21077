/*
 * Reacts to the system screen-on broadcast. It optionally applies the activity's screen-on action
 * and shows a toast, then sets the shared ScreenState.isScreenOn flag to true. After that it
 * notifies the activity, dispatches a "screenOn" event, calls DeviceHelper, and may send the
 * start-motion-detection action. Each step that touches the activity is skipped when the receiver
 * was built with a null activity, but the flag update and the toast still happen.
 */
package de.vellenix.fully.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import de.vellenix.fully.AppConfig;
import de.vellenix.fully.DeviceHelper;
import de.vellenix.fully.MainActivity;
import de.vellenix.fully.MyApplication;
import de.vellenix.fully.ScreenState;
import de.vellenix.fully.Logger;

public class OnScreenOnReceiver extends BroadcastReceiver {

    private static String TAG = OnScreenOnReceiver.class.getSimpleName();

    private MainActivity mainActivity = null;

    public OnScreenOnReceiver(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Anything other than a screen-on intent returns here, before the config is read.
        if (intent == null || intent.getAction() == null || !Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            return;
        }

        Logger.log(TAG, "Received Screen On Intent");
        MyApplication application = (MyApplication) context.getApplicationContext();
        AppConfig appConfig = new AppConfig(application);

        if (mainActivity != null && appConfig.isScreenOnActionEnabled()) {
            mainActivity.applyScreenOnAction();
        }

        if (appConfig.isScreenToastEnabled()) {
            Toast.makeText(application, "Screen on", Toast.LENGTH_SHORT).show();
        }

        // This is set unconditionally, unlike in the off receiver, which leaves the flag true when
        // it intercepts.
        ScreenState.isScreenOn = true;

        if (mainActivity != null) {
            mainActivity.onScreenOn();

            // Dispatch the screen on event
            mainActivity.eventDispatcher.dispatch("screenOn");
            DeviceHelper.handleScreenOn();
        }

        // Start motion detection
        if (mainActivity != null && appConfig.isMotionDetectionEnabled()) {
            mainActivity.sendAction("de.vellenix.fully.action.start_motion_detection");
        }

    }
}
