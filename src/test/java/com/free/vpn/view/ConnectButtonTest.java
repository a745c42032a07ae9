/*
 * Checks ConnectButton's states and its connected-time counter outside any app screen: each test
 * starts the app's Application fresh, builds a bare Activity and sets a new ConnectButton as its
 * content. shown lists, in a fixed id order, the visible parts of the button, giving a text view's
 * text or else the view's resource name, so one string captures the whole state. Time moves only
 * when a test idles the main looper, which through the instrumented package also drives the
 * connect-time clock. connected stores the start time in ConnectManager before the button is set.
 */
package com.free.vpn.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.free.allconnect.ConnectManager;
import com.free.vpn.app.AppTest;
import com.free.vpn.secure.proxy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import java.util.concurrent.TimeUnit;

/**
 * The connect button as ConnectFragment.updateConnectStatus drives it. TimeUtils' package is
 * instrumented so that its System.currentTimeMillis is the clock the main looper advances.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.free.base.helper.util")
public class ConnectButtonTest {
    private ConnectButton button;
    private TextView time;

    @Before
    public void start() {
        // The Application's onCreate runs before the button is built, as it would in the app.
        AppTest.freshInstall().onCreate();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        button = new ConnectButton(activity);
        activity.setContentView(button);
        time = button.findViewById(R.id.tvConnectTime);
    }

    /** AllStateService on CONNECTED stores the connect time; ConnectFragment then sets the button. */
    private void connected() {
        // ShadowSystem.currentTimeMillis is the looper's clock, the one TimeUtils reads under the
        // instrumented package, so the counter starts from 00:00.
        ConnectManager.getInstance().setConnectTime(ShadowSystem.currentTimeMillis());
        button.setConnected();
    }

    private String shown() {
        StringBuilder sb = new StringBuilder();
        // progress_bar is referenced through de.blinkt.openvpn.R, the others through the app's R.
        for (int id : new int[] {de.blinkt.openvpn.R.id.progress_bar, R.id.progress_bar_reverse, R.id.iv_connect,
                R.id.iv_connect_success, R.id.tvConnectText, R.id.smallTimeView}) {
            View v = button.findViewById(id);
            if (v.isShown()) {
                // Example: while connecting, only the progress bar and the status text are shown,
                // giving "progress_bar;Connecting…;".
                sb.append(v instanceof TextView ? ((TextView) v).getText() : button.getResources().getResourceEntryName(id)).append(';');
            }
        }
        return sb.toString();
    }

    private static void idle(double seconds) {
        // The cast truncates: 0.5 s becomes 500 ms and 2.5 s becomes 2500 ms.
        ShadowLooper.idleMainLooper((long) (seconds * 1000), TimeUnit.MILLISECONDS);
    }

    @Test
    public void followsTheStateAndCountsTheConnectedTime() {
        button.setConnecting();
        assertEquals("progress_bar;Connecting…;", shown());

        connected();
        idle(0.5);
        assertEquals("iv_connect_success;smallTimeView;", shown());
        assertEquals("00:00", time.getText().toString());
        idle(10); // ticks re-arm 1 s after each other, so they may drift a few ms per second
        assertEquals("00:10", time.getText().toString());

        button.setDisconnecting();
        // Disconnecting shows the same "Connecting…" text, but with the reverse progress bar.
        assertEquals("progress_bar_reverse;Connecting…;", shown());
        button.setDefault();
        assertEquals("iv_connect;Tap to connect;", shown());
    }

    @Test
    public void repeatedConnectedTicksOncePerSecondAndDisconnectingStopsIt() {
        // A one-element array, so the anonymous watcher can change the count.
        final int[] ticks = {0};
        time.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ticks[0]++;
            }
        });
        connected();
        idle(2.5);
        button.setConnected(); // the service's ready call and a ConnectionEvent both set CONNECTED
        button.setConnected();
        // The count is reset after the repeated calls, so only the next ten seconds count; if each
        // setConnected started its own timer, three would run and the count would come near 30
        // instead of 9 to 11.
        ticks[0] = 0;
        idle(10);
        assertTrue("ticks in 10 s: " + ticks[0], ticks[0] >= 9 && ticks[0] <= 11);

        button.setDisconnecting();
        // After disconnecting, five seconds bring no text change, so no tick is left scheduled.
        ticks[0] = 0;
        idle(5);
        assertEquals(0, ticks[0]);
    }
}
