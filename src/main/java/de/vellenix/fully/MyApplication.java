package de.vellenix.fully;

import android.app.Application;

/**
 * The app's Application; the receivers cast the application context to it.
 */
public class MyApplication extends Application {
}
