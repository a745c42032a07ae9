// Stand-in for ics-openvpn's de.blinkt.openvpn.core.OpenVPNService, the OpenVPN engine. A tunnel is
// a device this stand-in does not open: it reports the states the engine reports through
// VpnStatus. A start goes START, then CONNECTING; a profile whose gateway host resolves then goes
// CONNECTED, one whose host does not ends NOTCONNECTED. DISCONNECT_VPN ends a running session
// with NOTCONNECTED.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;

import java.net.InetAddress;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";
    public static final String EXTRA_PROFILE = "de.blinkt.openvpn.PROFILE";

    private int session;
    private boolean active;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && DISCONNECT_VPN.equals(intent.getAction())) {
            disconnect();
            stopSelf();
            return START_NOT_STICKY;
        }
        VpnProfile profile = intent == null ? null : (VpnProfile) intent.getSerializableExtra(EXTRA_PROFILE);
        if (profile == null) {
            return START_NOT_STICKY;
        }
        final int id;
        synchronized (this) {
            id = ++session;
            active = true;
            VpnStatus.updateStateString("VPN_GENERATE_CONFIG", "", 0, ConnectionStatus.LEVEL_START);
        }
        new Thread(() -> connect(profile, id), "OpenVPNService").start();
        return START_NOT_STICKY;
    }

    private void connect(VpnProfile profile, int id) {
        report(id, "CONNECTING", "", ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, false);
        String host = null;
        for (VpnProfile.Connection connection : profile.mConnections) {
            host = connection.mServerName;
            try {
                // A DNS lookup alone stands for the connection: no packet reaches the server, so
                // mUsername and mPassword are never checked, unlike the real engine.
                InetAddress address = InetAddress.getByName(host);
                report(id, "CONNECTED", "SUCCESS," + address.getHostAddress() + ","
                        + connection.mServerPort + (connection.mUseUdp ? ",udp" : ",tcp"),
                        ConnectionStatus.LEVEL_CONNECTED, false);
                VpnStatus.setConnectedVPN(profile.getUUIDString());
                return;
            } catch (Exception e) {
                VpnStatus.logInfo("Cannot resolve host address: " + host);
            }
        }
        report(id, "NOPROCESS", "Cannot resolve host address: " + host,
                ConnectionStatus.LEVEL_NOTCONNECTED, true);
    }

    /** Reports only while session {@code id} is still the current one. */
    private synchronized void report(int id, String state, String message, ConnectionStatus level, boolean end) {
        if (id != session || !active) {
            return;
        }
        if (end) {
            active = false;
        }
        VpnStatus.updateStateString(state, message, 0, level);
    }

    private synchronized void disconnect() {
        if (!active) {
            return;
        }
        session++;
        active = false;
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
    }
}
