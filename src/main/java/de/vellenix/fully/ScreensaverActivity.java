/*
 * Shows the screensaver layout as the whole content and closes itself on a tap.
 */
package de.vellenix.fully;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The screensaver that the daydream hands the display over to.
 */
public class ScreensaverActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without a parent, so the root's XML layout parameters are ignored.
        // setContentView then makes it the content view's only child.
        View view = getLayoutInflater().inflate(R.layout.screensaver, null);
        // A tap ends the screensaver.
        view.setOnClickListener(v -> finish());
        setContentView(view);
    }
}
