/*
 * Callback that a server list fragment uses to ask its host screen to close.
 */
package com.free.vpn.main.servers;

public interface ServerListCloseListener {
    void onCloseRequested();
}
