/*
 * Checks that LoggerActivity shows the OpenVPN engine's state log. The screen is started from a
 * plain activity and built from the intent that was recorded. It shows the empty text first. After
 * two level reports through Sandbox.open and a pause and resume, it shows one line per report.
 */
package com.free.allconnect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.free.allconnect.logger.LoggerActivity;
import com.free.vpn.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.blinkt.openvpn.core.ConnectionStatus;

@RunWith(RobolectricTestRunner.class)
public class LoggerActivityTest {
    @Test
    public void showsEngineLogReadAgainOnResume() throws Exception {
        Host.freshProcess();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();   // the connect button's long press
        LoggerActivity.start(home);
        // Building from the recorded intent passes along whatever extras start put on it.
        ActivityController<LoggerActivity> logger = Robolectric.buildActivity(LoggerActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        TextView log = logger.get().findViewById(R.id.tvLog);
        // A fresh process has no engine reports yet, so the logger_empty string is shown.
        assertEquals(logger.get().getString(R.string.logger_empty), log.getText().toString());

        Sandbox.open(ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        Sandbox.open(ConnectionStatus.LEVEL_CONNECTED);
        // The log is read again on resume, so the two new reports only appear after this cycle.
        logger.pause().resume();
        // Each line is one token with no spaces, a space, and the level name. The lines come in
        // report order, joined by a single newline with none trailing.
        assertTrue(log.getText().toString().matches("\\S+ LEVEL_CONNECTING_NO_SERVER_REPLY_YET\n\\S+ LEVEL_CONNECTED"));
    }
}
