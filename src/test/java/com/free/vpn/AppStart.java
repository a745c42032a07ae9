/*
 * Runs the app the way a launch does. It binds the services, builds SplashActivity, and then, up
 * to five times, gives the looper 10 s, prints the screen's visible texts, and follows the
 * activity that screen started. The loop ends as soon as a screen starts nothing. The only check
 * is that some screen was reached; the printed lines show the path taken.
 */
package com.free.vpn;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.free.vpn.main.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the manifest's App, then the launcher SplashActivity, followed to the screen it reaches. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Bound before the splash is built, so bindService calls made during startup find their
        // binders registered.
        Host.bindServices();
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The cap of five keeps screens that start each other from looping forever.
        for (int i = 0; i < 5 && screen != null; i++) {
            Host.idle(10);
            System.out.println("SCREEN " + screen.getClass().getSimpleName() + ": " + Host.texts(screen));
            Activity next = Host.follow(screen);
            // follow gives null when the screen started nothing, or only an implicit intent.
            if (next == null) {
                break;
            }
            screen = next;
        }
        assertNotNull(screen);
    }
}
