/*
 * Tests the report screens around a VPN session. connect() opens home, loads servers and reports a
 * connected state to VpnStatus; home then starts the connection report. The tests check its server
 * name, host, flag and traffic, the rate fragment, and a live duration that keeps running across
 * stop and restart. They also check sharing and the ad shown on close. The last test posts a
 * connection-failed event and checks each tip on the failed screen: one opens the Wi-Fi settings,
 * others the server list or nothing, and each closes the screen.
 */
package com.free.vpn.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.free.allconnect.ConnectManager;
import com.free.allconnect.bean.ServerBean;
import com.free.allconnect.event.ConnectionFailedEvent;
import com.free.base.rate.fragment.RateFragment;
import com.free.vpn.Host;
import com.free.vpn.main.servers.ServerListTabActivity;
import com.free.vpn.secure.proxy.R;
import com.google.android.gms.ads.AdActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

/** The connection report home opens once connected, and the connection-failed screen. */
public class ConnReportActivityTest extends Start {
    private ActivityController<MainActivity> home;
    private ActivityController<ConnReportActivity> report;

    private void connect() throws Exception {
        home = home();
        // Servers load first so the report has a current server to show.
        serversLoaded();
        // The engine reports a session (no engine starts behind the signature gate).
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        Host.idle(1);
        report = follow(home);
    }

    private String text(int id) {
        return ((TextView) report.get().findViewById(id)).getText().toString();
    }

    @Test
    public void showsServerLiveDurationTrafficAndRateFragment() throws Exception {
        connect();
        ServerBean server = ConnectManager.getInstance().getCurrentServer();
        assertEquals(server.getAliaName(), text(R.id.tv_country_name));
        assertEquals(server.getHost(), text(R.id.tv_server_ip));
        ImageView flag = report.get().findViewById(R.id.ivCurrentCountryFlag);
        // getCreatedFromResId gives the resource the flag drawable was loaded from.
        assertEquals(R.drawable.default_flag, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertTrue(report.get().getSupportFragmentManager().findFragmentById(R.id.rateLayout) instanceof RateFragment);
        // Traffic text is read only after one idle round has updated it.
        Host.idle(1);
        assertEquals("Download: 0 B", text(R.id.tv_data_download));
        assertEquals("Upload: 0 B", text(R.id.tv_data_upload));

        // Live duration, also after the report was left and came back (its tick ran while hidden).
        // It counts on the wall clock, hence the one real second.
        String duration = text(R.id.tv_connect_time);
        // Just after connecting the duration is under ten seconds, so it matches "00:00:0" plus
        // one digit.
        assertTrue(duration, duration.matches("00:00:0\\d"));
        // Stopped and restarted to check the timer picks up again rather than freezing on its old
        // text.
        report.pause().stop();
        Host.idle(2);
        report.restart().resume();
        // Idling the main looper does not move the wall clock, so a real second must pass for the
        // text to change.
        Thread.sleep(1000);
        Host.idle(1);
        assertNotEquals(duration, text(R.id.tv_connect_time));
    }

    @Test
    public void shareAndTheCloseAd() throws Exception {
        connect();
        report.get().findViewById(R.id.btnShare).performClick();
        // Share starts a chooser; the share intent itself is its EXTRA_INTENT.
        Intent share = last().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"));
        report.get().onBackPressed();
        assertTrue(report.get().isFinishing());
        // Leaving the report both finishes it and starts the ad activity.
        assertEquals(AdActivity.class.getName(), last().getComponent().getClassName());
    }

    @Test
    public void eachConnectionFailedTipDoesWhatItSays() throws Exception {
        home = home();
        EventBus.getDefault().post(new ConnectionFailedEvent());
        Host.idle(1);
        // The failed screen is started for a result, so it is read from that queue and not through
        // last().
        Intent failed = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        assertEquals(ConnFailedActivity.class.getName(), failed.getComponent().getClassName());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, tap(failed, R.id.tv_dialog_tips1).getAction());
        String list = ServerListTabActivity.class.getName();
        assertEquals(list, tap(failed, R.id.tv_dialog_tips2).getComponent().getClassName());
        assertEquals(list, tap(failed, R.id.btnSwitchServer).getComponent().getClassName());
        // Tip 3 and back-to-home close without starting anything, so tap returns null.
        assertNull(tap(failed, R.id.tv_dialog_tips3));
        assertNull(tap(failed, R.id.btnBackToHome));
    }

    /** Taps the view on a new failed screen, which closes; gives what it opened, if anything. */
    private static Intent tap(Intent screen, int view) {
        // Called first so that what is collected afterwards comes only from this tap.
        started();
        // Each tap needs a new screen, because the tapped one finishes.
        Activity failed = Robolectric.buildActivity(ConnFailedActivity.class, screen).setup().get();
        failed.findViewById(view).performClick();
        assertTrue(failed.isFinishing());
        return last();
    }
}
