/*
 * Handles the system screen-off broadcast for the main activity. When screen-off interception and
 * keep-screen-on are both enabled, the screen is still marked on, and the activity's interceptor
 * is active, it turns the screen straight back on. Otherwise it records the screen as off, with an
 * optional toast. Either way it then dispatches a "screenOff" event when an activity was supplied.
 * The static ScreenState.isScreenOn flag is shared with the screen-on receiver.
 */
package de.vellenix.fully.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import de.vellenix.fully.AppConfig;
import de.vellenix.fully.MainActivity;
import de.vellenix.fully.MyApplication;
import de.vellenix.fully.ScreenState;
import de.vellenix.fully.Logger;

public class OnScreenOffReceiver extends BroadcastReceiver {

	private static String TAG = OnScreenOffReceiver.class.getSimpleName();

	private MainActivity mainActivity = null;

	public OnScreenOffReceiver(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || intent.getAction() == null || !Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			return;
		}
		
		Logger.log(TAG, "Received Screen Off Intent");
		MyApplication application = (MyApplication) context.getApplicationContext();
		AppConfig appConfig = new AppConfig(application);

		// Turn the screen back on when screen off is intercepted
		if (appConfig.isScreenOffInterceptEnabled() && appConfig.isKeepScreenOnEnabled() == true && ScreenState.isScreenOn && mainActivity != null && mainActivity.screenOffInterceptor.isActive()) {
			// This branch requires the flag to already be true, so setting it again keeps it true
			// and no toast is shown.
			ScreenState.turnScreenOn(application);
			ScreenState.isScreenOn = true;
		}
		else {
			if (appConfig.isScreenToastEnabled()) {
				Toast.makeText(application, "Screen off", Toast.LENGTH_SHORT).show();
			}
			// Any failed condition lands here and marks the screen off, including a null activity
			// or an inactive interceptor.
			ScreenState.isScreenOn = false;
		}

		// Dispatch the screen off event
		if (mainActivity != null){
			mainActivity.eventDispatcher.dispatch("screenOff");
		}
	}
}
