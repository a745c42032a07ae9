// Stand-in for the app's strongSwan fork of org.strongswan.android.logic.CharonVpnService, the
// IKEv2 engine. It takes the profile as extras (gateway, username, obfs, name). A tunnel is a
// device this stand-in does not open: it reports through VpnStateService the states the engine
// reports. A start goes CONNECTING, then CONNECTED when the gateway host resolves, or stays
// CONNECTING with ErrorState LOOKUP_FAILED when it does not. DISCONNECT_ACTION ends the session
// with DISABLED.
package org.strongswan.android.logic;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Start and disconnect requests are queued until the bind to VpnStateService completes, then run
 * in order. Each start bumps a session counter and resolves the gateway on a worker thread. A
 * result is dropped if a later start or a disconnect has bumped the counter since, so only the
 * latest session reports.
 */
public class CharonVpnService extends VpnService {
    public static final String DISCONNECT_ACTION = "org.strongswan.android.CharonVpnService.DISCONNECT";

    private final List<Runnable> pending = new ArrayList<>();
    private VpnStateService stateService;
    private int session;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            stateService = ((VpnStateService.LocalBinder) service).getService();
            for (Runnable r : pending) {
                r.run();
            }
            pending.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            stateService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, VpnStateService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        if (DISCONNECT_ACTION.equals(intent.getAction())) {
            whenBound(this::disconnect);
        } else if (intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            whenBound(() -> connect(extras.getString("gateway")));
        }
        return START_NOT_STICKY;
    }

    private void whenBound(Runnable r) {
        if (stateService != null) {
            r.run();
        } else {
            pending.add(r);
        }
    }

    private void connect(String gateway) {
        final VpnStateService service = stateService;
        final int id;
        synchronized (this) {
            id = ++session;
            service.setState(VpnStateService.State.CONNECTING);
        }
        new Thread(() -> {
            boolean resolved;
            try {
                InetAddress.getByName(gateway);
                resolved = gateway != null && !gateway.isEmpty();
            } catch (Exception e) {
                resolved = false;
            }
            synchronized (CharonVpnService.this) {
                if (id != session) {
                    return;
                }
                if (resolved) {
                    service.setState(VpnStateService.State.CONNECTED);
                } else {
                    service.setError(VpnStateService.ErrorState.LOOKUP_FAILED);
                }
            }
        }, "CharonVpnService").start();
    }

    private synchronized void disconnect() {
        session++;
        if (stateService.getState() != VpnStateService.State.DISABLED) {
            stateService.setState(VpnStateService.State.DISABLED);
        }
    }
}
