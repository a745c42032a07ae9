// Stand-in for ics-openvpn's de.blinkt.openvpn.core.ConnectionStatus: the levels VpnStatus reports.
package de.blinkt.openvpn.core;

/**
 * The library also has LEVEL_VPNPAUSED, LEVEL_AUTH_FAILED, LEVEL_NONETWORK and UNKNOWN_LEVEL.
 */
public enum ConnectionStatus {
    LEVEL_START,
    LEVEL_WAITING_FOR_USER_INPUT,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED
}
