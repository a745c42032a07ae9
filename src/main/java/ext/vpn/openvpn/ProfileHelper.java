/*
 * Builds an OpenVPN profile for one server from the connect bundle, or returns null when there is
 * nothing to connect to. createProfile turns the priority into an ordered list of connections,
 * filling it through addConnections, and hands that list to a new VpnProfile along with the
 * password and the apps list. The class holds no state besides its lazily created singleton.
 */
package ext.vpn.openvpn;

import android.os.Bundle;
import android.text.TextUtils;

import com.free.base.utils.StringListUtils;

import de.blinkt.openvpn.VpnProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the OpenVPN profile for one server from the connect bundle (bundle_host, bundle_pwd,
 * bundle_country_name, bundle_udp_ports, bundle_tcp_ports). The priority picks the transports:
 * 0 (OPEN) every UDP port then every TCP port, 1 (UDP) the UDP ports, 2 (TCP) the TCP ports.
 * The apps chosen on the proxy-apps screen, and the app itself, bypass the tunnel.
 */
public class ProfileHelper {
    private static ProfileHelper instance;

    private ProfileHelper() {
    }

    /**
     * Lazy singleton, created on first use; synchronized so that two callers racing here still get
     * one instance.
     */
    public static synchronized ProfileHelper getInstance() {
        if (instance == null) {
            instance = new ProfileHelper();
        }
        return instance;
    }

    /**
     * Returns null when the bundle names no host or the priority leaves no port to try.
     */
    public VpnProfile createProfile(Bundle extras, int priority) {
        // A missing bundle and an empty host both stop here, before any port list is read.
        if (extras == null || TextUtils.isEmpty(extras.getString("bundle_host"))) {
            return null;
        }
        String host = extras.getString("bundle_host");
        List<VpnProfile.Connection> connections = new ArrayList<>();
        // UDP is appended before TCP, so with priority 0 the profile tries every UDP port first.
        // Any priority other than 0, 1 or 2 adds nothing and ends in the null return below.
        if (priority == 0 || priority == 1) {
            addConnections(connections, host, extras.getIntegerArrayList("bundle_udp_ports"), true);
        }
        if (priority == 0 || priority == 2) {
            addConnections(connections, host, extras.getIntegerArrayList("bundle_tcp_ports"), false);
        }
        // Reached when the chosen port lists are absent or empty, e.g. priority 2 with no
        // bundle_tcp_ports.
        if (connections.isEmpty()) {
            return null;
        }
        VpnProfile profile = new VpnProfile("VPN - " + extras.getString("bundle_country_name"));
        profile.mUsername = "myvpn";
        profile.mPassword = extras.getString("bundle_pwd");
        // The profile takes the connections as an array, in the same order they were added.
        profile.mConnections = connections.toArray(new VpnProfile.Connection[0]);
        // Adds to the profile's existing allowed-apps set rather than replacing it.
        profile.mAllowedAppsVpn.addAll(StringListUtils.getList());
        return profile;
    }

    private void addConnections(List<VpnProfile.Connection> connections, String host,
                                List<Integer> ports, boolean udp) {
        // A missing list adds nothing, so the other transport can still fill the profile.
        if (ports == null) {
            return;
        }
        for (Integer port : ports) {
            // The port goes in as its decimal string, e.g. 1194 becomes "1194".
            connections.add(new VpnProfile.Connection(host, String.valueOf(port), udp));
        }
    }
}
