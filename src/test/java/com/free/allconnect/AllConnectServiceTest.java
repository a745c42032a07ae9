/*
 * Exercises AllConnectService's start and stop commands and the way it reacts to IKEv2 state
 * reports, all observed through AllStateService's merged state and the services the application
 * was asked to start. setUp gives each test a fresh process and live instances of both services.
 * Intents queued by the static start helpers are fed to onStartCommand by hand, and engine states
 * are injected through Sandbox.
 */
package com.free.allconnect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import com.free.allconnect.service.AllConnectService;
import com.free.allconnect.service.AllStateService;
import com.free.allconnect.service.AllStateService.ConnectState;
import com.free.vpn.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService.ErrorState;
import org.strongswan.android.logic.VpnStateService.State;

import java.util.concurrent.TimeUnit;

import de.blinkt.openvpn.core.OpenVPNService;

@RunWith(RobolectricTestRunner.class)
public class AllConnectServiceTest {
    private ShadowApplication app;
    private AllConnectService connect;
    private AllStateService states;

    @Before
    public void setUp() throws Exception {
        // Resets the process-wide singletons so that a state left by another test cannot leak in.
        Host.freshProcess();
        app = shadowOf(RuntimeEnvironment.getApplication());
        // The live service instances that the intents and Sandbox reports act on.
        connect = Host.service(AllConnectService.class);
        states = Host.service(AllStateService.class);
    }

    @Test
    public void everyModeStartIsShutBySignatureGate() {
        // Only the host is set. The gate stops each mode before the rest of the server data would
        // be read.
        Bundle server = new Bundle();
        server.putString("bundle_host", "localhost");
        for (String mode : new String[]{"IKEv2", "OPEN", "UDP", "TCP", "AUTO"}) {
            // Only queues the start intent. The loop picks it up from the application and delivers
            // it itself.
            AllConnectService.startWithAction(server, mode);
            Intent start = app.getNextStartedService();
            assertEquals(mode, start.getAction());
            // The service asks to be restarted when it is killed, whatever mode it was sent.
            assertEquals(Service.START_STICKY, connect.onStartCommand(start, 0, 1));
            ShadowLooper.idleMainLooper();
            // No Robolectric run carries the listed signature: no engine is started, no attempt is marked.
            assertNull(mode, app.getNextStartedService());
            assertFalse(ConnectManager.getInstance().isConnectingVpn() || ConnectManager.getInstance().isAutoConnecting());
            assertEquals(ConnectState.DISABLED, states.getConnectState());
        }
    }

    @Test
    public void stopsBothEnginesAtOnceOrAfterDelay() {
        AllConnectService.stopVpn(RuntimeEnvironment.getApplication());
        connect.onStartCommand(app.getNextStartedService(), 0, 1);
        // Stopping sends the disconnect action to the strongSwan service first, then to OpenVPN.
        assertEquals(CharonVpnService.DISCONNECT_ACTION, app.getNextStartedService().getAction());
        assertEquals(OpenVPNService.DISCONNECT_VPN, app.getNextStartedService().getAction());

        AllConnectService.stopVpnDelayed(RuntimeEnvironment.getApplication());
        connect.onStartCommand(app.getNextStartedService(), 0, 1);
        ShadowLooper.idleMainLooper();
        // The delayed stop reports DISCONNECTING at once but queues no disconnect until 500 ms of
        // looper time have passed.
        assertEquals(ConnectState.DISCONNECTING, states.getConnectState());
        assertNull(app.peekNextStartedService());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(CharonVpnService.DISCONNECT_ACTION, app.getNextStartedService().getAction());
        assertEquals(OpenVPNService.DISCONNECT_VPN, app.getNextStartedService().getAction());
    }

    @Test
    public void ikeAuthErrorIsRetriedOnceThenEnds() {
        // An auth failure during connecting triggers one retry, and the state shows AUTH_ERROR.
        Sandbox.ike(State.CONNECTING, ErrorState.AUTH_FAILED);
        // The one retry goes through the gate too, so it starts nothing and the error stands.
        assertEquals(ConnectState.AUTH_ERROR, states.getConnectState());
        assertNull(app.peekNextStartedService());
        Sandbox.ike(State.CONNECTING, null);
        // A second auth failure after the retry ends the attempt, both in AllStateService and in
        // ConnectManager.
        Sandbox.ike(State.CONNECTING, ErrorState.PEER_AUTH_FAILED);
        ShadowLooper.idleMainLooper();
        assertEquals(ConnectState.DISABLED, states.getConnectState());
        assertEquals(ConnectState.DISABLED, ConnectManager.getInstance().getConnectState());
    }

    @Test
    public void ikeRetryFailingOtherwiseEndsTheAttempt() {
        // An IKEv2 attempt under way (the gate starts none here, so it is marked as the start would).
        ConnectManager.getInstance().saveConnectMode("IKEv2");
        // Marks the attempt as if the start had run, so the test can check that the flag is
        // cleared.
        ConnectManager.getInstance().setConnectingVpn(true);
        Sandbox.ike(State.CONNECTING, ErrorState.AUTH_FAILED);
        Sandbox.ike(State.CONNECTING, null);
        // Any other error during the retry ends the attempt as well, leaving the state DISABLED
        // and the connecting flag false.
        Sandbox.ike(State.CONNECTING, ErrorState.UNREACHABLE);
        assertEquals(ConnectState.DISABLED, states.getConnectState());
        assertFalse(ConnectManager.getInstance().isConnectingVpn());
    }
}
