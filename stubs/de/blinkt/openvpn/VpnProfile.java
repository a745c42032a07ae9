// Stand-in for ics-openvpn's de.blinkt.openvpn.VpnProfile: the connection profile the app builds
// (ext.vpn.openvpn.ProfileHelper) and hands to VPNLaunchHelper. Only the fields the app fills.
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.HashSet;
import java.util.UUID;

public class VpnProfile implements Serializable {
    public String mName;
    public String mUsername;
    public String mPassword;
    public Connection[] mConnections = new Connection[0];
    /** The apps that bypass the tunnel (ics-openvpn treats this set as disallowed by default). */
    public HashSet<String> mAllowedAppsVpn = new HashSet<>();
    private final String uuid = UUID.randomUUID().toString();

    public VpnProfile(String name) {
        mName = name;
    }

    public String getUUIDString() {
        return uuid;
    }

    /** One remote: host, port and transport, tried in order. */
    public static class Connection implements Serializable {
        public String mServerName;
        public String mServerPort;
        public boolean mUseUdp;

        /**
         * The library's Connection has only a no-argument constructor, its fields set one by one.
         */
        public Connection(String serverName, String serverPort, boolean useUdp) {
            mServerName = serverName;
            mServerPort = serverPort;
            mUseUdp = useUdp;
        }
    }
}
