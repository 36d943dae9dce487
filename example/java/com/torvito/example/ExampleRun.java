/*
 * Drives the example host through the SDK's launch path under Robolectric and prints what the
 * screen loaded. The host's onCreate starts the offerwall, then the started screen is built from
 * that intent, and its WebView's first request is read back. StandIn.start comes before the host
 * is built, and StandIn.stop sits in finally so it runs even when a lookup or wait throws.
 */
package com.torvito.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.torvito.sdk.R;
import com.torvito.sdk.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs ExampleHostActivity under Robolectric against the backend stand-in and prints what a person
 * would see: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StandIn.start();
        try {
            // setup() runs onCreate, which calls Offerwall.show, so the intent it started is
            // already recorded on the host.
            Activity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
            Intent intent = shadowOf(host).getNextStartedActivity();
            // The screen class is read from the intent's component instead of being named here, so
            // whichever activity show() chose is the one built.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            WebView web = Robolectric.buildActivity(screen, intent).setup().get().findViewById(R.id.web);
            // setup() alone does not record a load, so this polls until the WebView has a last
            // loaded URL.
            StandIn.await(() -> shadowOf(web).getLastLoadedUrl() != null);
            System.out.println("Screen opened: " + screen.getSimpleName());
            System.out.println("Page loaded:   " + shadowOf(web).getLastLoadedUrl());
            System.out.println("App-Key sent:  " + shadowOf(web).getLastAdditionalHttpHeaders().get("App-Key"));
        } finally {
            StandIn.stop();
        }
    }
}
