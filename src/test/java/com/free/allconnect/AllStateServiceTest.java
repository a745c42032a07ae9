/*
 * Checks how AllStateService merges the strongSwan and OpenVPN state reports into one
 * ConnectState, tells its listeners, posts a ConnectionEvent on the bus, and keeps notification
 * 199 in step with the state and with network changes. Listener calls and bus events land in the
 * one told list, so the order between them can be asserted. Engine reports are injected through
 * Sandbox, and network changes through a shadowed active network plus a connectivity broadcast.
 */
package com.free.allconnect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.free.allconnect.event.ConnectionEvent;
import com.free.allconnect.service.AllConnectService;
import com.free.allconnect.service.AllStateService;
import com.free.vpn.Host;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.strongswan.android.logic.VpnStateService.ErrorState;
import org.strongswan.android.logic.VpnStateService.State;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import de.blinkt.openvpn.core.ConnectionStatus;

@RunWith(RobolectricTestRunner.class)
public class AllStateServiceTest {
    /**
     * Written by both the UI listener and the bus subscriber, so it records how the two
     * interleave.
     */
    private final List<String> told = new ArrayList<>();
    private Application app;
    private AllStateService states;

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
        app = RuntimeEnvironment.getApplication();
        states = Host.service(AllStateService.class);
        EventBus.getDefault().register(this);   // Host.freshProcess drops the bus of the last test
    }

    @Subscribe
    public void onEvent(ConnectionEvent event) {
        told.add("event " + event.connectState);
    }

    @Test
    public void bothEnginesMergeIntoOneStateToldInOrder() {
        // The UI listener is added before AllConnectService, which must still be told first.
        AllConnectService connect = Host.service(AllConnectService.class);
        // Re-adding AllConnectService after the UI listener shows that the service is still told
        // first, whatever the order listeners were added in.
        states.removeListener(connect);
        // Records the state the UI sees. The +stop suffix means a service start was already
        // queued, i.e. AllConnectService acted first.
        states.addListener(() -> told.add("ui " + ConnectManager.getInstance().getConnectState()
                + (shadowOf(app).peekNextStartedService() != null ? " +stop" : "")));
        states.addListener(connect);

        Sandbox.ike(State.CONNECTING, null);
        Sandbox.ike(State.CONNECTING, ErrorState.AUTH_FAILED);
        // Connected: AllConnectService (first) finds the signature gate shut and stops both engines.
        Sandbox.open(ConnectionStatus.LEVEL_CONNECTED);
        // An IKEv2 error after OpenVPN reported connected still moves the merged state to
        // DISABLED.
        Sandbox.ike(State.CONNECTING, ErrorState.UNREACHABLE);

        assertEquals(Arrays.asList("ui CONNECTING", "event CONNECTING", "ui AUTH_ERROR", "event AUTH_ERROR",
                "ui CONNECTED +stop", "event CONNECTED", "ui DISABLED +stop", "event DISABLED"), told);
        assertEquals(AllStateService.ConnectState.DISABLED, states.getConnectState());
    }

    @Test
    public void notificationFollowsStateAndNetworkChanges() {
        // The foreground notice exists from creation and carries the off title.
        String off = note(Notification.EXTRA_TITLE);   // the foreground notice
        assertEquals(app.getString(com.free.base.R.string.notify_is_off_title, app.getString(R.string.app_name)), off);
        network(ConnectivityManager.TYPE_WIFI);
        // Switching to wifi leaves the title as it was. Switching to mobile retitles it to
        // "Network changed".
        assertEquals(off, note(Notification.EXTRA_TITLE));
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals("Network changed", note(Notification.EXTRA_TITLE));

        Sandbox.open(ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        assertEquals(app.getString(R.string.vpn_state_connecting), note(Notification.EXTRA_TEXT));
        Sandbox.open(ConnectionStatus.LEVEL_CONNECTED);
        assertEquals(app.getString(R.string.vpn_state_connected), note(Notification.EXTRA_TEXT));
        // A second later the traffic sample shows instead; network changes are ignored while connected.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(app.getString(R.string.network_speed_and_data, "0 B", "0 B", "0 B/s", "0 B/s"), note(Notification.EXTRA_TEXT));
        Sandbox.open(ConnectionStatus.LEVEL_NOTCONNECTED);
        // Null here means notification 199 was removed, because note() turns a missing extra into
        // the string "null", not into null.
        assertNull(note(Notification.EXTRA_TEXT));
    }

    private void network(int type) {
        // Sets the active network that the service reads when the broadcast arrives.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is handled on the main looper, so it is idled before the notice is read.
        ShadowLooper.idleMainLooper();
    }

    private String note(String key) {
        // 199 is the id the service posts its notice under. It returns null when no such notice is
        // showing.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(199);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(key));
    }
}
